/*
 * Finds English words that are split, hyphenated or joined in the wrong way in a dependency-parsed
 * sentence, and attaches a message and one or more correctors to each match. pattern() is the
 * entry point: it combines the builder methods into families for excessive hyphens, extra hyphens
 * or spaces, missing hyphens, missing spaces and phrasal verbs confused with nouns. Most builders
 * share a few custom patterns. hyphenateWithPrev and hyphenateWith2Next build a hyphenated
 * replacement from neighbouring tokens, and concatWithPrev offers a one-word spelling only when
 * the tagger and spellchecker know it. Static fields are initialised in textual order, so the
 * phrasal-verb list must load before the map and patterns derived from it.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSlashOrParenth;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.EnglishParameters.VARIANT;
import static ai.grazie.rules.en.EnglishTreePatterns.aBit;
import static ai.grazie.rules.en.EnglishTreePatterns.aFew;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.compound;
import static ai.grazie.rules.en.EnglishTreePatterns.findFiniteVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.manyFewSeveral;
import static ai.grazie.rules.en.EnglishTreePatterns.number;
import static ai.grazie.rules.en.EnglishTreePatterns.possiblyImperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.rootAfterPlease;
import static ai.grazie.rules.en.EnglishTreePatterns.typoReplacement;
import static ai.grazie.rules.en.Number.verbNumber;
import static ai.grazie.rules.en.Semantics.color;
import static ai.grazie.rules.en.Semantics.timeUnits;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;
import static java.util.Objects.requireNonNull;

/**
 * Holds only static patterns and builder methods and is never instantiated. pattern() and the
 * package-private fields (mayBe, doItYourself, phrasalVerbAsNoun, spacedPhrasalVerbParticle,
 * hardcodedPhrasalParticle, soCalled, nounLikeGerund, hyphPref, adjectiveWithNumber and the public
 * afterOne) are the members reachable from outside the class. Many chains read markers with
 * alreadyMarkedAs or getMarkedNode, so they depend on the markAs call that sets the marker earlier
 * in the same chain.
 */
class WordSeparation {
  private static final String HYPHEN_PARTICIPLES_MESSAGE = "Participles after modifying words are usually written with a hyphen";
  private static final String PHRASAL_VERB_GENERIC_MESSAGE = "Phrasal verbs are spelled with a space";

  /**
   * Offers the one-word spelling of the previous word plus this node. It never rejects a match:
   * when the joined form is unknown it returns the match unchanged, so it can follow another
   * corrector without narrowing the pattern. For "down town" or "down-town" the candidate is
   * "downtown", and the replacement spans from the first word through this node.
   */
  private static final NodePattern concatWithPrev = NodePattern.custom((node, match) -> {
    // Assumes the anchor has a predecessor; for the first token of a sentence requireNonNull would
    // throw a NullPointerException instead of letting the pattern fail.
    var prev = Objects.requireNonNull(node.prevNode());
    // Only one hyphen token is stepped over. neighbor(-1) of that hyphen is the word in front of
    // it, so the replaced range starts there and the hyphen is absent from the result.
    if (prev.hasForm("-")) {
      prev = prev.neighbor(-1);
    }
    // Lower-case forms are joined, so "Down town" is tested and suggested as "downtown".
    var concat = prev.lowForm() + node.lowForm();
    // Both checks must pass: the tagger must give the string some part of speech (the regex ".*"
    // accepts any tag), and the spellchecker must accept it. A word the tagger knows but the
    // spellchecker rejects gets no joined suggestion.
    if (node.tree().treeSupport().tagToken(concat).hasPos(".*") && node.tree().treeSupport().isAcceptedBySpellchecker(concat)) {
      return match.withCorrector(NodeCorrector.replaceNodes(prev, node, concat));
    }
    return match;
  });

  /**
   * Matches the second conjunct of a coordinated modifier, such as "long" in "short and long
   * term". The coordinator sits directly before it or is its previous sibling, and the word two
   * tokens back ("short") is marked "Head". That word may have no non-punctuation dependents
   * before it. The andOr then requires one of the known attachments between the two conjuncts
   * (conj or compound to an NNP, IN or adjective head, nested compounds, or obl:npmod).
   * hyphenateWithPrev uses this to produce the suspended-hyphen form.
   */
  private static final NodePattern secondConjPart = NodePattern.or(
    NodePattern.N.withDependent("cc", NodePattern.N.directlyBeforeHead()),
    NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("cc"))
  ).withNeighbor(-2, NodePattern.N.noDependents(NodePattern.not(NodePattern.PUNCT).beforeHead()).markAs("Head"))
    .andOr(
      NodePattern.N.withHead("conj|compound", NodePattern.N.pos("NNP?|IN|JJ.*").alreadyMarkedAs("Head")),
      EnglishTreePatterns.compound.withPrevSibling(NodePattern.N.alreadyMarkedAs("Head")).withHead(
        NodePattern.N.withDependent("compound", NodePattern.N.alreadyMarkedAs("Head"))
      ),
      NodePattern.N.withHead("compound", NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Head").withHeadRelation("conj"))),
      NodePattern.N.withHead("obl:npmod", NodePattern.or(
        NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Head")),
        NodePattern.N.withHead("conj", EnglishTreePatterns.compound.alreadyMarkedAs("Head")))
      )
    )
    .noDependents(NodePattern.N.afterHead());

  /**
   * Matches the upper end of a range written with "to", such as "three" in "two to three hour".
   * The "to" must be a case dependent directly before it, and the word two tokens back is marked
   * "From" as a compound or nmod. The last alternatives cover parses where the range hangs off an
   * amod head instead of sitting before its head.
   */
  private static final NodePattern secondRangePart = NodePattern.N.directlyAfter(NodePattern.N.form("to").withHeadRelation("case"))
    .withNeighbor(-2, NodePattern.N.markAs("From").withHeadRelation("compound|nmod"))
    .andOr(
      NodePattern.N.withNeighbor(-2, NodePattern.N.beforeHead()),
      NodePattern.N.withHead("obl:npmod|compound", NodePattern.N.withHead("amod", NodePattern.or(
        NodePattern.N.withHead("nmod", NodePattern.N.alreadyMarkedAs("From")),
        NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("From"))
      )))
    );

  /**
   * Matches a word that directly follows a hyphen written without spaces, which itself follows a
   * word, like "y" in "x-y". hyphenateWithPrev checks this on the previous node to widen the
   * report over an already hyphenated first part.
   */
  private static final NodePattern secondCompoundPart = NodePattern.N.directlyAfter(
    CommonPatterns.noSpaceHyphen.directlyAfter(NodePattern.N)
  );

  /**
   * Matches an obl:npmod word directly after a compound word that has no dependents, either
   * directly before its head or a sibling before it. Neither word may be capitalised mid-sentence.
   * The "Oblnpmod" marker lets the second alternative refer back to the anchor.
   */
  private static final NodePattern npModWithCompound = NodePattern.N.withHeadRelation("obl:npmod").markAs("Oblnpmod")
    .directlyAfter(NodePattern.or(
      NodePattern.N.directlyBeforeHead(),
      NodePattern.N.beforeHead().withNextSibling(NodePattern.N.alreadyMarkedAs("Oblnpmod"))
    ).withHeadRelation("compound").noDependents(".*").andNot(CommonPatterns.capitalizedMiddle)
    ).andNot(CommonPatterns.capitalizedMiddle);

  /**
   * Matches a compound directly after another non-NNP compound that sits directly before its head,
   * so three nouns form a chain. The andNot drops the case where the anchor is directly followed
   * by a possible gerund, because the last word may then be a verb rather than part of the
   * modifier.
   */
  private static final NodePattern compoundWithCompound = TreeMigration.revise("delete andNot",
    EnglishTreePatterns.compound
    .directlyAfter(EnglishTreePatterns.compound.noPos("NNP").directlyBeforeHead())
    .andNot(NodePattern.N.directlyBefore(NodePattern.N.potentialPos("VBG")))
  );

  /**
   * Builds the hyphen correction for the previous word and this node. It tests the previous word
   * against the helper patterns in a fixed order and takes the first shape that fits, so a
   * coordinated or range form takes priority over a three-word chain, and a three-word chain takes
   * priority over a plain pair.
   */
  private static final NodePattern hyphenateWithPrev = NodePattern.custom((node, match) -> {
    var prev = Objects.requireNonNull(node.prevNode());
    // Coordinated or range modifiers get the suspended-hyphen form over four tokens. "short and
    // long term" becomes "short- and long-term", and "two to three hour" becomes "two- to
    // three-hour". The reported range is widened to start at the first conjunct.
    if (secondConjPart.matches(prev) || secondRangePart.matches(prev)) {
      var start = prev.neighbor(-2);
      return match.withReportedRange(start.startOffset(), node.endOffset(), node.tree())
        .withCorrector(NodeCorrector.replaceNodes(start, node, start.form() + "- " + prev.neighbor(-1).form()+ " " + prev.form() + "-" + node.form()));
    }
    // For a noun chain x y z with prev = y, the three words are joined as "x-y-z" using their
    // written forms. The reported range stays as the pattern defined it.
    if (npModWithCompound.matches(prev) || compoundWithCompound.matches(prev)) {
      var start = prev.neighbor(-1);
      return match.withCorrector(NodeCorrector.replaceNodes(start, node, start.form() + "-" + prev.form() + "-" + node.form()));
    }
    // When prev already follows a tight hyphen, as in "x-y z", only the reported range is widened
    // back to x. The correction still comes from hyphenateNeighbors on y and z below.
    if (secondCompoundPart.matches(prev)) {
      var start = prev.neighbor(-2);
      match = match.withReportedRange(start.startOffset(), node.endOffset(), node.tree());
    }
    // Default case: the pair prev + node is hyphenated by the shared helper in CommonPatterns.
    return match.withCorrector(CommonPatterns.hyphenateNeighbors(prev, node));
  });

  /**
   * Single-letter prefixes: the letter is upper-cased and hyphenated, so "x ray" becomes "X-ray".
   * The match that already carries this corrector is then passed to concatWithPrev, which may
   * attach the joined spelling as well.
   */
  private static final NodePattern hyphenateWithPrevLetter = NodePattern.custom((node, match) -> {
    var prev = Objects.requireNonNull(node.prevNode());
    return concatWithPrev.match(node, match.withCorrector(NodeCorrector.replaceNodes(prev, node, prev.form().toUpperCase(Locale.ROOT) + "-" + node.form())));
  });

  /**
   * Matches a word in a compound relation whose head is not an xcomp. The head is marked "Head",
   * and noMatchUntil with quotations rules out a quotation mark between them, so quoted terms are
   * not treated as compounds.
   */
  private static final NodePattern realCompound = N.withHead("compound", not(N.withHeadRelation("xcomp")).markAs("Head")).noMatchUntil("Head", EnglishTreePatterns.quotations);

  /**
   * Joins this node and the next two nodes with hyphens: X-Y-Z
   */
  private static final NodePattern hyphenateWith2Next = NodePattern.custom((first, match) -> {
    // The two following tokens are fetched without null checks, so the calling pattern must ensure
    // they exist. Written forms are kept: "one to many" gives "one-to-many", and "Back and Forth"
    // gives "Back-and-Forth".
    Node second = first.neighbor(1);
    Node third = first.neighbor(2);
    return match.withCorrector(NodeCorrector.replaceNodes(first, third, first.form() + "-" + second.form() + "-" + third.form()));
  });

    /**
     * Anchored at index 0 of the sequence, so the matched node is "do"; the doItYourself() method
     * of the same name adds the position checks and the corrector.
     */
    static final NodePattern doItYourself = NodePattern.N.inFormSequence(0, new String[]{"do", "it", "yourself"});

  /**
   * First words that form one-word "…list" terms; shared by blackList and by the hyphen case in
   * hardCodedExcessiveHyphen.
   */
  private static final NodePattern blackListAdj = NodePattern.N.form("black|white|block|ban|allow");
  /**
   * Matches any form of "list" directly after one of those words. It is used to suggest the joined
   * form and to keep modifiedParticiple from hyphenating the pair.
   */
  private static final NodePattern blackList = NodePattern.N.lemma("list").directlyAfter(WordSeparation.blackListAdj);
    /**
     * A possibly imperative base verb, unless the first word of the phrase has a subject
     * dependent, since a verb with a subject is not imperative. Several builders use it so that a
     * sentence-initial command is not read as a modifier.
     */
    private static final NodePattern couldBeImperative = EnglishTreePatterns.possiblyImperativeVB.andNot(CommonPatterns.firstWord.inPhrase(NodePattern.N.withHeadRelation("nsubj.*")));

  /**
   * Matches "be" right after "may" where the pair reads as the adverb "maybe" rather than a modal
   * plus verb. The alternatives accept a sentence-initial "may" whose "be" does not serve a
   * participle, an advcl-bearing head or a root with a case dependent. They also accept a "be"
   * before its head where that head has its subject after "be", or carries another finite
   * auxiliary, or follows a finite "be". The last two alternatives cover ccomp/parataxis before a
   * closing parenthesis and a goeswith attachment.
   */
  static final NodePattern mayBe = NodePattern.N.form("be").markAs("Be").directlyAfter(NodePattern.N.form("may").markAs("May"))
    .andOr(
      NodePattern.markedNodeMatches("May", CommonPatterns.firstWord)
        .andNot(NodePattern.N.withHead("cop|aux|aux:pass", NodePattern.or(
          NodePattern.N.pos("VBN|VBG"),
          NodePattern.N.withDependent("advcl"),
          NodePattern.ROOT.withDependent("case")
        ))).trace("first may"),
      NodePattern.N.beforeHead().withHead("cop|aux|aux:pass", NodePattern.or(
        NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.after("Be")).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.before("Be")),
        NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.pos("VB[PDZ]|MD").andNot(NodePattern.N.alreadyMarkedAs("May")).andNot(NodePattern.N.alreadyMarkedAs("Be")).markAs("CopAux"))
          .noDependents("punct", NodePattern.N.after("Be").before("CopAux")).noDependents("nsubj:outer"),
        NodePattern.N.withDependent(".*", NodePattern.N.lemma("be").pos("VB[PDZ]|MD").directlyBefore("May"))
      )),
      NodePattern.N.withHeadRelation("ccomp|parataxis").directlyBefore(CommonPatterns.closingParen),
      NodePattern.N.withHeadRelation("goeswith").directlyAfterHead()
    );

  private static final String COMPOUND_ADJ_MSG = "Compound adjectives are usually written with a hyphen";

  /**
   * Each line holds a verb and its particle separated by a single space. The list is read once
   * during class initialisation and feeds phrasalVerbAsNoun and verbsByParticle.
   */
  private static final List<String> phrasalVerbs = WordSet.loadLines("en/words/phrasal_verbs.txt");
  /**
   * Removes the space from each listed phrasal verb and allows a plural "s", so a line such as
   * "take off" contributes the forms "takeoff" and "takeoffs". It must stay below phrasalVerbs,
   * because static initialisers run in order.
   */
  static final NodePattern phrasalVerbAsNoun = NodePattern.N.form("(" + StreamEx.of(phrasalVerbs).map(s -> s.replace(" ", "")).joining("|") + ")s?");
  // particle -> lemmas of the verbs that form a phrasal verb with it
  private static final Map<String, Set<String>> particle2PhrasalVerb = verbsByParticle();

  /**
   * Must stay below particle2PhrasalVerb: the builder reads that map, which would still be null if
   * this field were initialised first.
   */
  static final NodePattern spacedPhrasalVerbParticle = spacedPhrasalVerbParticle().trace("spacedPhrasalVerbParticle");

  /**
   * Groups verbs under the particle that follows them: lines "give up" and "set up" yield "up" ->
   * {give, set}. Only the first two space-separated words of a line are used. A line without a
   * space makes parts[1] throw during class initialisation.
   */
  private static Map<String, Set<String>> verbsByParticle() {
    Map<String, Set<String>> particle2Verb = new HashMap<>();
    for (var verb : phrasalVerbs) {
      var parts = verb.split(" ");
      // computeIfAbsent creates each particle's set on first use, and the HashSet drops verbs that
      // are listed twice.
      particle2Verb.computeIfAbsent(parts[1], __ -> new HashSet<>()).add(parts[0]);
    }
    return particle2Verb;
  }

  /**
   * Matches a particle written after a verb that the list pairs it with, as in "set up". The verb
   * node is marked "Verb" for later conditions. The verb's lower-case form, not its lemma, is
   * compared, so only inflections that appear in the list match.
   */
  private static NodePattern spacedPhrasalVerbParticle() {
    // The particle alternatives come from the map keys, and the optional "s" lets plural noun uses
    // such as "setups"-style pairs ("set ups") match.
    var form = Pattern.compile("(" + String.join("|", particle2PhrasalVerb.keySet()) + ")s?");
    return NodePattern.N.form(form.pattern())
      .directlyAfter(NodePattern.custom(n -> {
        // The custom node is the verb, so neighbor(1) is the candidate particle. Rerunning the
        // regex gives group(1) without the plural "s". Because group(1) is always one of the key
        // alternatives, the map lookup below cannot return null.
        var matcher = form.matcher(n.neighbor(1).lowForm());
        return matcher.matches() && particle2PhrasalVerb.get(matcher.group(1)).contains(n.lowForm());
      }).markAs("Verb"));
  }

  /**
   * Matches a base-form verb directly before "you" whose relation suggests the pair is used as a
   * noun or modifier, such as a compound, object or determiner-bearing clause.
   * reportEverythingTouched widens the report to the tokens the match touched. Words that may be
   * nouns and hashtags are excluded.
   */
  private static final NodePattern vbYou = NodePattern.N.pos("VB").directlyBefore(
        NodePattern.N.form("you")).reportEverythingTouched()
      .andOr(
        NodePattern.N.withHeadRelation("compound|i?obj|obl|amod"),
        NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").withDependent("det|nmod:poss")
      ).noPotentialPos("NN.*")
      .andNot(CommonPatterns.hashtag);
    /**
     * Marked "Mother" so that motherInLaw can put the family word into its message through the
     * "$Mother" placeholder.
     */
    private static final NodePattern familyMember = NodePattern.N.lemma("mother|father|sister|brother").markAs("Mother");

  /**
   * Phrasal verbs that the parse does not reveal as nouns. "sign in" or "log in" before "process"
   * or "attempt" is one case. "carve out" and "feed back" after a determiner or possessive two
   * tokens back is the other. The anchor is the particle (sequence index 1).
   */
  static final NodePattern hardcodedPhrasalParticle = NodePattern.or(
    NodePattern.N.inFormSequence(1, new String[]{"sign|log", "in"}).directlyBefore(NodePattern.N.lemma("process|attempt")),
    NodePattern.or(
      NodePattern.N.inFormSequence(1, new String[]{"carve", "outs?"}),
      NodePattern.N.inFormSequence(1, new String[]{"feed", "back?"})
    ).withNeighbor(-2, NodePattern.N.pos("DT|PRP\\$"))
  );

  /**
   * Anchored on "hands" (index 1). modifiedNoun uses it to exclude the idiom from the "all +
   * plural noun" rule and to hyphenate it as a whole in fourWords.
   */
  private static final NodePattern allHandsOnDeck = N.inFormSequence(1, "all", "hands", "on", "deck");

  /**
   * Matches multi-token modifiers, such as:
   * easy to use
   * easy to learn
   */
  private static final NodePattern simpleToUse = N.form("easy|simple").beforeHead().withHeadRelation("amod").directlyBefore(
    N.form("to").directlyBefore(N.pos("VB").noDependents(N.afterHead()))
  );

  /**
   * Matches "old" or "years" of "years old" with an optional hyphen between them, when "at" is
   * attached as a case marker to the word or to the next one, as in "at 5 years old". nYearOld
   * uses it to spot a stray hyphen after the number.
   */
  private static final NodePattern atYearsOld = NodePattern.or(
    NodePattern.N.form("old").and(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("years"))),
    NodePattern.N.form("years").and(CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("old")))
  ).andOr(
    NodePattern.N.withDependent("case", NodePattern.N.form("at")),
    NodePattern.N.directlyBefore(NodePattern.N.withDependent("case", NodePattern.N.form("at")))
  );

  /**
   * A hyphen with no space on either side that is not followed by punctuation. Replacing it with a
   * space keeps the words apart; otherwise the hyphen is simply dropped.
   */
  private static final NodePattern needsSpaceInsteadOfHyphen = NodePattern.N.noSpaceAround()
    .andNot(NodePattern.N.directlyBefore(NodePattern.PUNCT));

  /**
   * Gerunds that act as nouns; modifiedParticiple excludes them from its "word + gerund"
   * hyphenation.
   */
  static final NodePattern nounLikeGerund = N.form("highlighting|provisioning");
    /**
     * Matches any word directly after "one"; used to skip "one story" and "one factor"-like
     * phrases in the number rules.
     */
    public static final NodePattern afterOne = N.directlyAfter(N.form("one"));
    /**
     * Anchored on "only", so the preceding "read" or "write" is neighbour -1 for
     * hyphenateWithPrev.
     */
    private static final NodePattern readOnly = NodePattern.N.inFormSequence(1, new String[]{"read|write", "only"});
  /**
   * Prefixes that are usually joined with a hyphen. The same set excludes prefixed words from
   * extraCompoundHyphen and drives commonlyHyphenatedPrefixes.
   */
  static final NodePattern hyphPref = NodePattern.N.form("pre|pro|anti|non|post|ex|half|self|mid|semi|cross|counter|contra|inter|neo|meta");

  private static final String HYPHEN_WORD_MSG = "This word is usually spelled with a hyphen";

  /**
   * Matches the word after "must" ("have", "haves", "read" and other possible verbs) when the pair
   * works as a noun or modifier. Examples are being a compound, following "a" or "the" two tokens
   * back, having a number subject other than "one", or a directly preceding amod. The "must have"
   * alternative needs an adjective or noun after "a" two tokens back.
   */
  private static final NodePattern mustX = NodePattern.or(
    NodePattern.N.potentialPos("VBZ?"),
    NodePattern.N.form("haves")
  ).directlyAfter(NodePattern.N.form("must"))
    .andOr(
      NodePattern.N.withDependent("compound", NodePattern.N.directlyBeforeHead()),
      NodePattern.N.pos("NN.*").withHeadRelation("compound"),
      NodePattern.N.pos("VB").withNeighbor(-2, NodePattern.N.lemma("a|the")),
      NodePattern.N.withNeighbor(-2, EnglishTreePatterns.number.noForm("one").withHeadRelation("nsubj.*")),
      NodePattern.N.inFormSequence(1, new String[]{"must", "have"})
        .withNeighbor(-2, NodePattern.N.pos("JJ|NNS?").andNot(NodePattern.N.noForm("absolute").withHeadRelation("nsubj|obl"))
          .directlyAfter(NodePattern.N.lemma("a"))),
      NodePattern.N.withHeadRelation("amod").beforeHead()
    );

  /**
   * A plain or plural noun, or a token with no tag, that is not an acl and is not used as a
   * modifier before a noun head. It lets missingSpace split fused words only where they serve as
   * nouns.
   */
  private static final NodePattern nounNotAdj = NodePattern.or(NodePattern.N.pos("NNS?"), NodePattern.N.noPos())
    .noHeadRelation("acl")
    .andNot(NodePattern.N.beforeHead()
      .withHead("amod|compound|appos|nmod", NodePattern.or(NodePattern.N.pos("NNP?S?"), NodePattern.N.noPos())))
    .andNot(NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("amod|compound")));

  private static final String ONE_WORD_MSG = "This word is normally written as one";

  /**
   * An "up" that can start a joined word: it must not follow a tight hyphen or come directly after
   * its head, and it must not follow "head", so phrases like "head up" are left alone.
   */
  private static final NodePattern upPossiblePrefix = NodePattern.N.form("up")
    .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
    .andNot(NodePattern.N.directlyAfterHead())
    .andNot(NodePattern.N.directlyAfter(NodePattern.N.lemma("head")));

  /**
   * Anchored on "called", so hyphenateWithPrev joins it with the preceding "so".
   */
  static final NodePattern soCalled = NodePattern.N.inFormSequence(1, new String[]{"so", "called"});

  // joins with the previous word, also across a hyphen written without spaces
  private static final NodePattern concatWithPrevWord = NodePattern.or(
    NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen)
      .correct(NodeCorrector.concatenate(-2).skipping(CommonPatterns.noSpaceHyphen)),
    NodePattern.N.correct(NodeCorrector.concatenate(-1)));

  static final NodePattern adjectiveWithNumber = adjectiveWithNumber();

  /**
   * Entry point that returns one pattern combining every word-separation check. Each builder
   * attaches its own messages and correctors, so a match carries the fix of the branch that
   * produced it.
   */
  static NodePattern pattern() {
    // Builders that insert hyphens. twoDigitNumbers is left out when the number's head is, or is
    // directly before, an adjectiveWithNumber match. That rule already hyphenates the whole
    // "twenty five year" span, so the shorter fix would overlap it.
    var missingHyphen = NodePattern.or(nYearOld(), upToDate(), nFold(), adjectiveWithNumber,
      twoDigitNumbers()
        .andNot(NodePattern.N.withHead(NodePattern.or(adjectiveWithNumber, NodePattern.N.directlyBefore(adjectiveWithNumber)))),
      modifiedNoun(), frontModifiedAdjective(),
      tailModifiedAdjective(), modifiedParticiple(), modifiedVerb(), verbObjectNoun(), verbPrepObl(),
      commonlyHyphenatedPrefixes(), partiallyHyphenatedModifier(), colors(), directions(), soCalled(),
      zeroDay(), wordWithParticle(), thankYou(), hardcodedHyphenation(), wordsWithLetters(), postItNotes(),
      motherInLaw(), fundRaise(), howTo(), toDo(), noGo(), xYarder(), addOn(), sevenEleven(), mustHaveLike(),
      onCampus());
    // Builders that remove a hyphen, either by replacing it with a space or by joining the words.
    var excessiveHyphen = NodePattern.or(hardCodedExcessiveHyphen(), lyAdverbLike(), hyphenToSpace(),
      extraCompoundHyphen(), nowadays(), www());
    // Builders that join words written apart, whether separated by a space or a hyphen.
    var extraHyphenOrSpace = NodePattern.or(excessiveSpace(), commonlyJoinedCompounds(),
      commonlyJoinedPrefixes(), xWare(), xFul());
    // missingSpace and phrasal-verb confusion are added as separate alternatives next to the three
    // families.
    return NodePattern.or(excessiveHyphen, extraHyphenOrSpace, missingHyphen, missingSpace(),
      phrasalVerbNounConfusion());
  }

  // first parts of compounds mapped to the heads they are usually joined with
  private static NodePattern commonlyJoinedCompounds() {
    // Keys are the first words; values are the heads each one joins with. A key only matches when
    // the head's lemma is one of its listed partners, so "book shop" is joined but "book" before
    // any other noun is not.
    Map<String, List<String>> map = Map.of(
      "ground", List.of("work"),
      "blood", List.of("bath"),
      "book", List.of("shop", "store"),
      "web", List.of("site")
    );
    // A capitalised "Web" inside a sentence is corrected through the raw-offset replacement below
    // instead of replaceNodes.
    var forceDecapitalize = NodePattern.N.formCaseSensitive("Web").and(CommonPatterns.capitalizedMiddle);
    // The first word must be a compound dependent of the marked head and come before it, possibly
    // across a tight hyphen. It must not itself follow a tight hyphen, so longer hyphen chains are
    // skipped.
    return NodePattern.N.form(map.keySet()).withHead("compound", NodePattern.N.markAs("Head"))
      .and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.alreadyMarkedAs("Head")))
      .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
      .and(NodePattern.custom((w1, match) -> {
        var w2 = match.getMarkedNode("Head");
        var heads = map.get(w1.lowForm());
        // Any lemma reading of the head counts. Returning null turns the whole match into a
        // non-match rather than a match without a fix.
        if (w2.lemmaReadings().stream().noneMatch(heads::contains)) {
          return null;
        }
        var concat = w1.lowForm() + w2.lowForm();
        // Only "website" and "websites" get the wording about the now-standard spelling; every
        // other pair gets the generic one-word message.
        var message = concat.matches("websites?")
          ? "The standard spelling is now '" + concat + "'"
          : "'" + concat + "' is usually spelled as one word";
        // rawReplace writes the lower-case concat from the first word's start offset to the head's
        // end offset; otherwise replaceNodes replaces the two nodes.
        NodeCorrector corrector = forceDecapitalize.matches(w1)
          ? NodeCorrector.rawReplace(w1.startOffset(), w2.endOffset(), concat)
          : NodeCorrector.replaceNodes(w1, w2, concat);
        return match.withCorrector(corrector).withMessage(message);
      }));
  }

  /**
   * Reports a tight hyphen between a capitalised proper-noun compound and a lower-case common
   * noun, such as "Berlin-residents", and replaces the hyphen with a space. The noun must be a
   * subject, object, oblique, nmod or copular predicate with no entity label, and the report spans
   * up to that noun. The andNot chain excludes prefixes from hyphPref, fixed terms like
   * "server-side" and "max-age", and hyphens beside quotation marks.
   */
  private static NodePattern extraCompoundHyphen() {
    return CommonPatterns.noSpaceHyphen
      .directlyBefore(NodePattern.N.pos("NNS?")
        .andOr(
          NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod"),
          NodePattern.N.withDependent("cop")
        ).noLabel(".*").andNot(CommonPatterns.capitalized).markAs("Head"))
      .directlyAfter(CommonPatterns.capitalized.pos("NNP")
        .withHead("compound", NodePattern.N.alreadyMarkedAs("Head")).reportRangeTo("Head"))
      .andNot(NodePattern.N.directlyAfter(hyphPref))
      .andNot(NodePattern.N.inFormSequence(1, new String[]{"quick", "-", "fix(es)?"}))
      .andNot(NodePattern.N.inFormSequence(1, new String[]{"server", "-", "side"}))
      .andNot(NodePattern.N.inFormSequence(1, new String[]{"max", "-", "age"}))
      .andNot(NodePattern.N.inFormSequence(1, new String[]{"on", "-", "premises"}).directlyBefore(NodePattern.N.beforeHead()))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("CPU")).directlyBefore(NodePattern.N.form("(hour|second|year|minute)s?")))
      .andNot(NodePattern.N.directlyBefore(Tautology.withAbbreviatedCompound))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("co|meta")))
      .andNot(NodePattern.N.withNeighbor(-2, EnglishTreePatterns.quotations))
      .andNot(NodePattern.N.withNeighbor(2, EnglishTreePatterns.quotations))
      .correct(NodeCorrector.replace(" ")).message("Compound nouns usually need no hyphens");
  }

  /**
   * Joins "sub" or "un" with the next word, across a tight hyphen if there is one, as in
   * "un-happy" -> "unhappy". The next word is marked "Next" and must not be directly after its
   * head or before another hyphen. Case-sensitive "UN", two capitalised words, mid-sentence
   * capitals and "sub-" before a listed set of nouns are skipped.
   */
  private static NodePattern commonlyJoinedPrefixes() {
    return N
      .form("sub|un")
      .and(
        beforeSkipping(noSpaceHyphen, N.markAs("Next")
          .andNot(N.directlyAfterHead())
          .andNot(N.directlyBefore(noSpaceHyphen))))
      .andNot(capitalized.and(markedNodeMatches("Next", capitalized)))
      .noFormCaseSensitive("UN")
      .andNot(capitalizedMiddle)
      .andNot(N.form("sub").directlyBefore(noSpaceHyphen.directlyBefore(N.lemma("scale|tropical|group|committee|section|contractor|division|standard|continent|task|menu|" +
                                                                                "organi[sz]ation"))))
      .and(custom((prefix, match) -> {
        Node next = match.getMarkedNode("Next");
        String concat = prefix.lowForm() + next.lowForm();
        // The joined word must get some tag from the tagger; otherwise null cancels the match, so
        // unknown combinations are never reported.
        if (!next.tree().treeSupport().tagToken(concat).hasPos(".*")) return null;
        
        // replaceNodes spans from the prefix to the next word, so a hyphen between them is removed
        // together with the space.
        return match.withCorrector(NodeCorrector.replaceNodes(prefix, next, concat));
      }))
      .message("The prefix '$_-' is usually spelled without spaces or hyphens");
  }

  /**
   * Matches an obl:npmod word that follows a compound and is directly followed by a tight hyphen,
   * as in "open source-based", where only the last joint has a hyphen. hyphenateWithPrev then
   * hyphenates the first joint too. The listed pairs are left unhyphenated.
   */
  private static NodePattern partiallyHyphenatedModifier() {
    return npModWithCompound
      .directlyBefore(HYPHEN_NODE.noSpaceAfter().noSpaceBefore())
      .andNot(N.inFormSequence(0, "architecture", "-", "based"))
      .andNot(N.inFormSequence(1, "computer", "science"))
      .andNot(N.inFormSequence(1, "machine", "learning"))
      .message("All parts of a compound adjective should be hyphenated")
      .and(hyphenateWithPrev);
  }

  /**
   * Detects phrasal verbs written in the wrong shape for their role in the sentence. A fused or
   * hyphenated form in verb position should be split with a space, and a spaced pair in noun
   * position should be hyphenated or fused. Three local patterns describe noun position, direct
   * verb position, and verb position reached through a conjunct.
   */
  private static NodePattern phrasalVerbNounConfusion() {
    // Noun-like positions: an argument or modifier relation combined with typical noun dependents
    // (possessive, number, adjective, case, or a determiner possibly below a compound). Also an
    // uncapitalised compound, and a copular predicate without an infinitival "to". The andNot
    // exclusions stop "ago" phrases under a gerund and "have her …" from counting as noun
    // positions.
    NodePattern nominalPosition = NodePattern.or(
      N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|ccomp|xcomp|advcl")
        .andOr(
          N.withDependent("nmod:poss|nummod|amod|case"),
          CommonPatterns.possiblySkipDown("compound", N.withDependent("det")))
        .andNot(NodePattern.or(N.withDependent("advmod", N.form("ago")), N.withNextSibling(N.form("ago"))).withHead("obl", N.pos("VBG")))
        .andNot(N.withHead("obj", N.lemma("have")).withDependent("nmod:poss", N.form("her"))),
      compound
        .andNot(capitalized)
        .andNot(N.directlyAfter(quotations)),
      N.withDependent("cop").noDependents("mark", N.form("to").beforeHead())
        .andNot(N.withNextSibling(N.withHeadRelation("conj").pos("VB.")))
        .andNot(N.withDependent("conj", N.pos("VB.")))
    );
    // Positions where a verb is expected: the word has an auxiliary, is the root after "please",
    // is a ccomp or xcomp, is an infinitival advcl/csubj, has a pronoun subject or a
    // non-preposition object. A form ending in "in" after a finite "be", verb-like objects
    // directly after the word, compound dependents and any noun position cancel it.
    NodePattern immediateVerbalPosition = NodePattern.or(
      N.withDependent("aux.*").andNot(beforeSkipping(noSpaceHyphen, N.withHead("case", N.pos("NN.*")))),
      rootAfterPlease,
      N.withHeadRelation("ccomp"),
      N.withHeadRelation("xcomp"),
      N.withHeadRelation("advcl|csubj").withDependent("mark", N.form("to")).andNot(N.onlyPos("NN").noDependents(N.afterHead())),
      N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("PRP|WP")),
      N.withDependent("obj", N.noPos("IN")).andNot(N.pos("VBN").withHeadRelation("amod"))
    )
      .andNot(N.form(".+in").directlyAfter(N.lemma("be").pos("VB[ZPD]")))
      .noDependents("obj", N.directlyAfterHead().potentialPos("VB.*"))
      .noDependents("compound")
      .andNot(nominalPosition);
    // Also counts the last conjunct of a coordination whose first conjunct is in verb position,
    // provided it has its own argument and is not in noun position itself.
    NodePattern verbalPosition =
      NodePattern.or(immediateVerbalPosition,
                     lastChildPhrase.markAs("Start").withHead("conj", CommonPatterns.skipUp("obj", immediateVerbalPosition))
                       .withDependent("i?obj|nsubj.*|obl", N.noPos("IN"))
                       .andNot(nominalPosition));
    // Alternation of all known particles, used as a regex both in the fusion split below and to
    // match a particle after a hyphen.
    String particles = String.join("|", particle2PhrasalVerb.keySet());
    // "sign up" followed by "with"/"without", or as the object of "have", is a noun use and must
    // not be flagged as a spaced phrasal verb.
    NodePattern signThatIsUp = N.inFormSequence(1, "sign", "up")
        .andOr(N.withDependent("case", N.form("with(out)?")), N.withHead("obj", N.lemma("have")));
    // First alternative: a fused phrasal verb in verb position is split with the regex. For
    // "takeoffs", the greedy (.+) backs off until the particle group fits, giving "take", "off"
    // and "s", and the replacement yields "takes off" when "off" is a listed particle. The second
    // alternative replaces a tight hyphen with a space when the verb before it pairs with the
    // particle after it, as in "log-in" used as a verb. The third hyphenates or fuses a spaced
    // pair used as a noun, with fixed choices for some pairs and a language-variant switch for
    // "clean up" and "make up".
    return NodePattern.or(phrasalVerbAsNoun
                            .and(verbalPosition)
                            .andNot(capitalizedMiddle)
                            .message("Phrasal verbs are spelled with a space")
                            .correct(NodeCorrector.regexReplace("(.+)(" + particles + ")(s?)", "$1$3 $2")),
                          noSpaceHyphen.directlyBefore(N.form(particles).markAs("Particle").andNot(N.directlyBefore(noSpaceHyphen)))
                            .directlyAfter(custom(n -> hasCompatiblePhrasalVerbLemma(n, n.neighbor(2).lowForm())))
                            .reportEverythingTouched()
                            .directlyAfter(verbalPosition)
                            .andNot(N.inFormSequence(2, "to", "check", "-", "in"))
                            .message("Verbs with '$Particle' are spelled with a space")
                            .correct(NodeCorrector.replace(" ")),
                          spacedPhrasalVerbParticle.markAs("Particle")
                            .andNot(capitalizedMiddle)
                            .andNot(N.directlyBefore(capitalizedMiddle))
                            .andNot(N.directlyBefore(noSpaceHyphen))
                            .andOr(markedNodeMatches("Verb", N.withHead("compound|amod", N.noDependents("compound", N.after("Verb")).andNot(N.directlyAfter(N.alreadyMarkedAs("Verb")).withDependent("amod", N.form("few").before("Verb")))).andNot(N.directlyBeforeHead().withHead("compound", N.withHead("compound:prt", N.pos("VB.?")))).noDependents("i?obj|obl")),
                              N.directlyAfterHead().withHead("nmod|advmod|amod|compound(:prt)?", nominalPosition.noDependents("advmod", N.after("Particle"))),
                              N.directlyAfterHead().withHeadRelation("flat|goeswith").andNot(capitalized),
                              N.withHeadRelation("nmod").directlyAfter(N.alreadyMarkedAs("Verb").onlyPos("NNS?")),
                              hardcodedPhrasalParticle,
                              N.beforeHead().withHead("case", N.withHead("nmod", N.alreadyMarkedAs("Verb").noPos("NN.*")))
                            ).andNot(markedNodeMatches("Verb", capitalizedMiddle))
                            .andNot(possiblySkipUp("appos", N.withHead("appos", N.lemma("label").directlyBefore(N.form(":")))))
                            .andNot(N.withNeighbor(-2, N.inFormSequence(3, "have|need", "to", "do", "was|is")))
                            .andNot(N.withNeighbor(-2, N.inFormSequence(2, "must|should", "do", "was|is")))
                            .andNot(signThatIsUp)
                            .andNot(N.inFormSequence(1, "call", "back"))
                            .andNot(N.inFormSequence(1, "go", "to", "definition|symbol"))
                            .message("Phrasal verbs used as nouns are spelled with a hyphen or as a single word")
                            .andOr(N.inFormSequence(1, "flash", "backs?").and(concatWithPrev),
                                   N.inFormSequence(1, "take", "aways?").and(concatWithPrev),
                                   N.inFormSequence(1, "feed", "backs?").and(concatWithPrev),
                                   N.inFormSequence(1, "look", "outs?").and(concatWithPrev),
                                   N.inFormSequence(1, "make", "overs?").and(concatWithPrev),
                                   N.inFormSequence(1, "clean|make", "ups?")
                                     .andOptionally(not(VARIANT.withValue("GB.*")).and(concatWithPrev))
                                     .andOptionally(not(VARIANT.withValue("US|CA")).and(hyphenateWithPrev)),
                                   concatWithPrev.and(hyphenateWithPrev)
                            )).andNot(N.directlyAfter(quotations))
      .andNot(N.directlyBefore(quotations));
  }

  /**
   * Tells whether the verb can form a phrasal verb with the given particle. An unlisted particle
   * yields false. Otherwise any lemma reading of the independently re-tagged verb must be among
   * the listed verbs, so inflected forms such as "logged" can match "log".
   */
  private static boolean hasCompatiblePhrasalVerbLemma(Node verb, String particle) {
    Set<String> compatible = particle2PhrasalVerb.get(particle);
    if (compatible == null) return false;
    return verb.tagIndependently().lemmaReadings().stream().anyMatch(compatible::contains);
  }

  /**
   * Matches "ready" in "ready to eat meals" when the phrase modifies a following plain or plural
   * noun that cannot be a verb. The word two ahead must be a base verb, and "ready" may not have
   * dependents before its head. The relation filter on the head excludes "have" with an object and
   * object heads. hyphenateWith2Next turns the three words into "ready-to-eat".
   */
  private static NodePattern tailModifiedAdjective() {
    return N.inFormSequence(0, "ready", "to")
      .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|xcomp|amod",
                not(N.lemma("have").withDependent("obj"))
                  .andNot(N.withHeadRelation("obj")))
      .withNeighbor(2, N.pos("VB").markAs("Verb"))
      .withNeighbor(3, N.pos("NNS?").noPotentialPos("VB"))
      .noDependents(".*", N.beforeHead())
      .and(hyphenateWith2Next)
      .message("Compound adjectives are usually written with a hyphen")
      .trace("tailModifiedAdjective");
  }

  /**
   * Splits words written together that should be apart. "everyday" used as an adverb becomes
   * "every day". The fused operating-system name followed by "x" gets the fixed spelling. Fused or
   * hyphenated noun pairs become spaced words, and "thereto" or "hereto" before a verb becomes
   * "there to" or "here to".
   */
  private static NodePattern missingSpace() {
    // Each fused-form regex replacement targets one stem, for example "highdemand" -> "high
    // demand" via the leading-space replacement of "demand".
    return NodePattern.or(
      N.form("everyday").withHead("advmod|obl:tmod", NodePattern.or(N.noPos("NN.*").noHeadRelation("amod"), N.withHeadRelation("xcomp|root"))).and(typoReplacement("every day")),
      N.form("macos").directlyBefore(N.form("x").markAs("X")).correct(NodeCorrector.replaceNodes(anchor(), marked("X"), "Mac OS X")).message("Did you mean Mac OS X?"),
      or(N.form("hotdogs?|(high|low)demands?|audioguides?")
           .and(nounNotAdj)
           .correct(NodeCorrector.regexReplace("hotdog", "hot dog"))
           .correct(NodeCorrector.regexReplace("demand", " demand"))
           .correct(NodeCorrector.regexReplace("audioguide", "audio guide")),
         HYPHEN_NODE
           .andOr(N.inFormSequence(1, "hot", "-", "dogs?"),
                  N.inFormSequence(1, "audio", "-", "guides?"),
                  N.inFormSequence(1, "high|low", "-")
                    .directlyBefore(N.pos("NN.*")
                                      .noPos("JJ|VBG")
                                      .noForm("risers?|code|risk|reward")
                                      .noHeadRelation("xcomp|compound")
                                      .andNot(N.withDependent("conj", or(N.form("support"), N.pos("NNS"))))
                                      .andNot(N.withHead("conj", ROOT.pos("JJ")))
                                      .andNot(N.withHeadRelation("conj").withDependent("cop"))
                                      .andNot(N.withHeadRelation("advcl|root").withDependent("cop"))
                                      .andNot(N.withHeadRelation("nmod").withDependent("case", N.form("to"))))
                    .and(n -> !n.tree().treeSupport().tagToken(n.neighbor(-1).lowForm() + "-" + n.neighbor(1).lowForm()).hasPos("NN.*")))
           .directlyBefore(nounNotAdj)
           .reportEverythingTouched()
           .correct(NodeCorrector.replace(" "))).message("This word as a noun is spelled with a space"),
      N.form("t?hereto").directlyBefore(N.potentialPos("VBP?").markAs("Verb"))
        .andNot(N.directlyAfterHead())
        .correct(NodeCorrector.regexReplace("(t?here)to", "$1 to")).message("Did you mean 'to $Verb'?")
    );
  }

  /**
   * Hyphenates compound verbs formed by a fixed modifier and verb, such as "double check", "left
   * click" or "peer review". Each start alternative pins both the verb lemma and the modifying
   * word with its possible relations. "cross" and "daisy chain" are matched through the dependent
   * instead.
   */
  private static NodePattern modifiedVerb() {
    NodePattern start = NodePattern.or(
      N.lemma("click|tap|press").directlyAfter(N.form("left|right|mouse|double|single|middle").withHeadRelation("advmod|xcomp|compound|obl:npmod")),
      N.lemma("check").directlyAfter(N.lemma("double|fact").withHeadRelation("advmod|compound|obl:npmod")),
      N.lemma("solve").directlyAfter(N.lemma("problem").withHeadRelation("advmod|compound|obl:npmod")),
      N.lemma("feed").directlyAfter(N.lemma("force").withHeadRelation("advmod|compound|obl:npmod")),
      N.lemma("launch|land").directlyAfter(N.form("soft").withHeadRelation("advmod|compound|obl:npmod")),
      N.lemma("review").directlyAfter(N.form("peer").withHeadRelation("advmod|compound|xcomp|root|obl:npmod")),
      N.lemma("arm").directlyAfter(N.form("strong").withHeadRelation("advmod|xcomp|amod|root|obl:npmod|compound")),
      N.lemma("build|make").directlyAfter(N.form("custom").withHeadRelation("advmod|compound|obl:npmod")),
      N.lemma("start").directlyAfter(N.form("jump").andOr(N.withHeadRelation("advmod|obl:npmod|compound"), N.withDependent("advcl", N.directlyAfterHead()))),
      N.lemma("shame").directlyAfter(N.form("slut").withHeadRelation("advmod|aux|nsubj|compound|obl:npmod")).andNot(N.inFormSequence(0, "shame", "on", "you")),
      N.lemma("treat").directlyAfter(N.form("ill").withHeadRelation("advmod|compound|obl:npmod")),
      N.lemma("skate").directlyAfter(N.form("roller").withHeadRelation("advmod|obl:npmod|xcomp|compound|aux|nsubj")),
      N.lemma("trip(ping)?").directlyAfter(N.form("guilt")).andOr(
        N.pos("VB.?").noPos("NN"),
        N.withDependent("compound", N.directlyBeforeHead())),
      N.lemma("light").directlyAfter(N.form("green").withHeadRelation("advmod|xcomp|compound|obl:npmod")),
      N.withDependent("advmod|compound|obl:npmod", N.directlyBeforeHead().form("cross")),
      N.lemma("chain").withDependent(".*", N.form("daisy").directlyBeforeHead()),
      N.lemma("trade|trading").directlyAfter(N.form("day").withHeadRelation("advmod|xcomp|compound|nsubj|obl:npmod")));
    // The verb must head a clause, sit right after a clause head, be an xcomp after "to" or
    // "let's", or be an acl gerund with a compound directly before it. A copular finite verb is
    // excluded. Both hyphenated and, when known, joined corrections are attached.
    return start.andOr(clause,
                         N.withHead(clause).directlyAfterHead(),
                         N.withHeadRelation("xcomp").withNeighbor(-2, or(N.form("to"), N.inFormSequence(1, "let", "['u]s"))),
                         N.potentialPos("VBG").withHeadRelation("acl").withDependent("compound", N.directlyBeforeHead()))
      .andNot(N.potentialPos("VBP?").withDependent("cop"))
      .and(hyphenateWithPrev).and(concatWithPrev)
      .message("Compound verbs are usually spelled with a hyphen");
  }

  /**
   * Matches "raise" after "fund" when "raise" can be a verb modified by "fund", or when it is the
   * object of a clause headed by "fund". It offers the joined and the hyphenated spelling.
   */
  private static NodePattern fundRaise() {
    return N.lemma("raise")
      .andOr(N.potentialPos("VB.?").directlyAfter(N.form("fund").withHeadRelation("advmod|compound")),
             N.withHeadRelation("obj").directlyAfter(clause.form("fund")))
      .and(concatWithPrev).and(hyphenateWithPrev)
      .message("'fund$_' is usually written together or with a hyphen");
  }

  /**
   * For a pair such as "thank you" used as a noun or adjective, the "you" node carries the
   * hyphenated fix from hyphenateWithPrev. A second corrector offers the quoted, capitalised form:
   * "thank" gives "“Thank You”". Pairs beside quotation marks are skipped because they are already
   * quoted.
   */
  private static NodePattern thankYou() {
    return vbYou.directlyBefore(hyphenateWithPrev.markAs("You"))
      .andNot(N.directlyAfter(quotations))
      .andNot(markedNodeMatches("You", N.directlyBefore(quotations)))
      .correct(NodeCorrector.replaceNodes(anchor(), marked("You"), m -> List.of("“" + StringTools.uppercaseFirstChar(m.anchor().lowForm()) + " You”")))
      .message("If '$_ $You' is used as an adjective or a noun, a hyphen or quotes should be added");
  }

    /**
     * Collects word + particle compounds used as modifiers or nouns. The general branch takes a
     * preposition right after a noun, participle or adjective modifier that is not imperative. The
     * pair must form a listed phrasal verb or be one of a few fixed pairs. The remaining branches
     * handle single idioms with their own checks and messages.
     */
    private static NodePattern wordWithParticle() {
        return NodePattern.or(
            headsUp(),
            NodePattern.N.pos("IN").directlyAfterHead().withHead("compound(:prt)?|case",
                NodePattern.N.pos("NN|VBN|JJ")
                    .withHeadRelation("amod|compound|acl")
                    .beforeHead()
                    .andNot(CommonPatterns.capitalizedMiddle)
                    .andNot(couldBeImperative)
                    .andNot(CommonPatterns.firstWord.withHead(NodePattern.ROOT))
            ).andOr(
                NodePattern.custom(n -> hasCompatiblePhrasalVerbLemma(n.neighbor(-1), n.lowForm())),
                NodePattern.N.inFormSequence(1, new String[]{"drive", "through|thru"}),
                NodePattern.N.inFormSequence(1, new String[]{"built", "in"}),
                NodePattern.N.inFormSequence(1, new String[]{"knock", "on"})
            ).andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.quotations))
                .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("IN")))
                .and(hyphenateWithPrev).and(concatWithPrev).trace("wordWithParticle").message("This word is usually spelled with a hyphen"),
            NodePattern.N.inFormSequence(1, new String[]{"drop", "in"})
                .andOr(
                    NodePattern.N.directlyBeforeHead().withHead("case",
                        NodePattern.N.pos("NN").noForm("share|percentage|number").withDependent("det")),
                    NodePattern.N.withHead("compound", EnglishTreePatterns.compound).directlyAfterHead()
                        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("share")))
                ).and(hyphenateWithPrev)
                .message("'drop-in' adjective is usually spelled with a hyphen"),
            NodePattern.N.inFormSequence(1, new String[]{"run", "on"}).directlyBeforeHead()
                .withHead("case", NodePattern.N.pos("NNS?"))
                .withNeighbor(-2, NodePattern.N.withHeadRelation("det|nmod:poss"))
                .and(hyphenateWithPrev).message("'run-on' adjective is usually spelled with a hyphen"),
            NodePattern.N.inFormSequence(1, new String[]{"laid", "back"})
                .withHeadRelation("advmod").directlyAfterHead()
                .and(hyphenateWithPrev).message("'laid-back' (relaxed) is spelled with a hyphen"),
            NodePattern.N.inFormSequence(1, new String[]{"runners?", "ups?"})
                .andOr(
                    NodePattern.N.withHeadRelation("compound:prt"),
                    NodePattern.N.withDependent("compound", NodePattern.N.directlyBeforeHead()),
                    NodePattern.N.withHead("advmod", NodePattern.N.pos("NNS")).directlyAfterHead()
                ).message("'runner-up' is spelled with a hyphen").and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(1, new String[]{"knees", "ups?"})
                .andOr(
                    NodePattern.N.withDependent("compound", NodePattern.N.directlyBeforeHead()),
                    NodePattern.N.withNeighbor(-2, NodePattern.N.withHeadRelation("det"))
                ).message("'knees-up' (party) is spelled with a hyphen").and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(1, new String[]{"one", "offs?"})
                .directlyAfter(EnglishTreePatterns.compound)
                .message("'one-off' is spelled with a hyphen").and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(1, new String[]{"on|off", "ramps?"})
                .withDependent("compound|case", NodePattern.N.beforeHead())
                .message("This word is usually spelled with a hyphen").and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(1, new String[]{"off", "key"}).withDependent("case",
                NodePattern.N.directlyBeforeHead().andNot(NodePattern.N.withPrevSibling(EnglishTreePatterns.compound)))
                .message("'off-key' adjective or adverb is spelled with a hyphen").and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(1, new String[]{"do", "overs?"})
                .withDependent("compound", NodePattern.N.directlyBeforeHead())
                .and(hyphenateWithPrev).message("The noun 'do-over' is spelled with a hyphen")
        );
    }

    /**
     * Matches "up" as an nmod after "heads" or after "head" followed by an apostrophe-s, and
     * replaces everything from the marked "Heads" token to "up" with "heads-up".
     */
    private static NodePattern headsUp() {
        return NodePattern.N.form("up").withHeadRelation("nmod").directlyAfter(
            NodePattern.or(
                NodePattern.N.form("heads").markAs("Heads"),
                EnglishTreePatterns.apostropheS.directlyAfter(NodePattern.N.form("head").markAs("Heads"))
            )
        ).reportRangeTo("Heads").correct(NodeCorrector.replaceNodes(NodePointer.marked("Heads"), NodePointer.anchor(), "heads-up")).message(
            "Did you mean 'heads-up'?"
        );
    }

    /**
     * Joins a number word with "fold" when the number is an nummod directly before "fold" with no
     * dependents, as in "ten fold" -> "tenfold". Only concatWithPrev supplies the fix, so an
     * unknown joined form yields a match without a correction.
     */
    private static NodePattern nFold() {
        return NodePattern.N.formCaseSensitive("fold").includeIntoReport()
            .directlyAfter(CommonPatterns.letterWord.directlyBeforeHead().withHeadRelation("nummod")
                .noDependents().includeIntoReport())
            .and(concatWithPrev).message("Numbers with 'fold' are usually written as one word");
    }

    /**
     * Hyphenates "so called" unless "called" is the root or a parataxis, where it is a real verb.
     * It also rewrites the fused "socalled" to "so-called".
     */
    private static NodePattern soCalled() {
        return NodePattern.or(
            soCalled.noHeadRelation("root|parataxis").reportEverythingTouched()
                .and(hyphenateWithPrev),
            NodePattern.N.form("socalled").andNot(CommonPatterns.capitalizedMiddle).correct(
                NodeCorrector.replace("so-called")
            )
        ).message("'so-called' adjective is usually spelled with a hyphen");
    }

    /**
     * Hyphenates "zero day(s)" in most attachments. Objects, conjuncts, obliques and lists are
     * allowed only when a compound sits directly before and no non-particle dependent follows. The
     * fused form is rewritten by the regex: "zerodays" -> "zero-days".
     */
    private static NodePattern zeroDay() {
        return NodePattern.or(
            NodePattern.N.inFormSequence(1, new String[]{"zero", "days?"})
                .andOr(
                    NodePattern.N.noHeadRelation("obj|conj|obl|list"),
                    NodePattern.N.noHeadRelation("conj|obl|list")
                        .noDependents(NodePattern.N.afterHead().noPos("RP"))
                        .withDependent("compound", NodePattern.N.directlyBeforeHead())
                ).reportEverythingTouched().and(hyphenateWithPrev),
            NodePattern.N.form("zerodays?").correct(NodeCorrector.regexReplace("zero(.*)", "zero-$1"))
        ).message("'zero-day' is usually spelled with a hyphen");
    }

    /**
     * Hyphenates "post it(s)" before "note(s)", as an object or oblique after another such word,
     * or after a determiner two tokens back.
     */
    private static NodePattern postItNotes() {
        return NodePattern.N.inFormSequence(1, new String[]{"post", "its?"}).andOr(
            NodePattern.N.directlyBefore(NodePattern.N.form("notes?")),
            NodePattern.N.withHeadRelation("obj|obl")
                .directlyAfter(NodePattern.N.withHeadRelation("obj|obl|compound")),
            NodePattern.N.withNeighbor(-2, NodePattern.N.pos("DT"))
        ).reportEverythingTouched().and(hyphenateWithPrev)
            .message("'post-it' is usually spelled with a hyphen");
    }

    /**
     * Hyphenates a tens word followed by a units word, as in "twenty one" -> "twenty-one",
     * reporting both words.
     */
    private static NodePattern twoDigitNumbers() {
        return NodePattern.N.form("one|two|three|four|five|six|seven|eight|nine").includeIntoReport()
            .directlyAfter(NodePattern.N.form("twenty|thirty|forty|fourty|fifty|sixty|seventy|eighty|ninety").includeIntoReport())
            .and(hyphenateWithPrev).message("Two-digit numbers are usually written with a hyphen");
    }

    /**
     * Fixed hyphenations, each with its own context check. Direct replacements handle fused forms
     * such as "lithiumion" and "finetuned" ("finetun" -> "fine-tun"). Three-word sequences go
     * through hyphenateWith2Next, so "end of line characters" yields "end-of-line" ahead of
     * "characters".
     */
    private static NodePattern hardcodedHyphenation() {
        return NodePattern.or(
            CommonPatterns.plainReplace("well", "being", "well-being"),
            CommonPatterns.plainReplace("bare", "bones", "bare-bones").withHeadRelation("compound")
                .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("backend"))),
            CommonPatterns.plainReplace("miami", "dade", "Miami-Dade").withHeadRelation("compound")
                .andNot(NodePattern.N.directlyBefore(NodePattern.N.formCaseSensitive("College"))),
            NodePattern.N.inFormSequence(1, new String[]{"dry", "erase"}).withHeadRelation("compound").and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(0, new String[]{"one|many", "to", "one|many"}).withHeadRelation("amod|compound").and(hyphenateWith2Next),
            NodePattern.N.inFormSequence(0, new String[]{"back", "and", "forth"}).withHeadRelation("amod|compound").and(hyphenateWith2Next),
            NodePattern.N.lemma("pick")
                .directlyAfter(NodePattern.N.form("cherry"))
                .andNot(NodePattern.N.inFormSequence(2, new String[]{"\\(", "cherry", "picked", "from", "commit"}))
                .and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(1, new String[]{"about", "faces?"})
                .withDependent("case|compound|amod", NodePattern.N.directlyBeforeHead())
                .andOr(
                    NodePattern.N.withDependent("acl:relcl", NodePattern.N.lemma("make|do")),
                    CommonPatterns.skipUp("nmod", NodePattern.N.withHead("obj", NodePattern.N.lemma("make|do"))),
                    NodePattern.not(Articles.nounWithoutDeterminer),
                    NodePattern.N.withHead("nmod", NodePattern.N.noPos().label("ORGANIZATION")
                        .withDependent("det", NodePattern.N.beforeHead()))
                ).and(hyphenateWithPrev),
            readOnly.withHeadRelation("advmod").afterHead().and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(1, new String[]{"read", "write"}).and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(1, new String[]{"president", "elect"})
                .withDependent("compound", NodePattern.N.directlyBeforeHead())
                .and(hyphenateWithPrev),
            NodePattern.N.lemma("wisher").withDependent("amod|compound",
                NodePattern.N.form("well").directlyBeforeHead()).and(hyphenateWithPrev),
            NodePattern.N.lemma("wish").pos("NNS?").withDependent("amod|compound",
                NodePattern.N.form("well").directlyBeforeHead()).and(EnglishParameters.VARIANT.withValue("US")).and(hyphenateWithPrev),
            allYouCanEat(),
            doItYourself(),
            bringYourOwnX(),
            NodePattern.N.inFormSequence(0, new String[]{"know", "it", "alls?"})
                .andOr(
                    NodePattern.N.withNeighbor(2, NodePattern.N.form("alls")),
                    NodePattern.N.pos("NN"),
                    NodePattern.N.withHeadRelation("advcl|acl:relcl|appos")
                ).and(hyphenateWith2Next),
            NodePattern.N.inFormSequence(1, new String[]{"know", "alls?"})
                .andOr(
                    NodePattern.N.form("alls"),
                    NodePattern.N.directlyAfterHead().withHead(
                        NodePattern.or(
                            NodePattern.N.pos("NN"),
                            NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")
                        )
                    ),
                    NodePattern.N.directlyAfter(NodePattern.N.pos("NN").beforeHead()),
                    NodePattern.N.directlyBefore(NodePattern.N.pos("NN").noPos("NNS"))
                        .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("VB").withDependent("nsubj", NodePattern.N.pos("NNS"))))
                ).and(hyphenateWithPrev),
            NodePattern.N.lemma("start").directlyAfter(NodePattern.N.form("kick"))
                .andNot(CommonPatterns.capitalizedMiddle).and(hyphenateWithPrev),
            NodePattern.N.form("lithiumion").withHeadRelation("compound").correct(NodeCorrector.replace("lithium-ion")),
            NodePattern.not(CommonPatterns.capitalizedMiddle).form("house").directlyAfter(NodePattern.N.form("in"))
                .andNot(NodePattern.N.withHead("obl",
                    NodePattern.N.lemma("leave|live|stay|die|find|place|trap|reside|hide|raise|locate|sleep|settle|lock|meet")))
                .and(hyphenateWithPrev),
            NodePattern.N.form("finetun(e[ds]?|ing)").correct(NodeCorrector.regexReplace("finetun", "fine-tun")),
            NodePattern.N.lemma("tune").directlyAfter(NodePattern.N.lemma("fine")).noPos("NNS?").and(hyphenateWithPrev),
            NodePattern.N.inFormSequence(0, new String[]{"end", "of", "line", "characters?"}).and(hyphenateWith2Next)
        ).message("This word is usually spelled with a hyphen");
    }

    /**
     * Inserts a hyphen after the leading "on" or "off" in fused modifiers directly before their
     * head, as in "offcampus" -> "off-campus" or "oncall" -> "on-call".
     */
    private static NodePattern onCampus() {
        return NodePattern.N.form("(on|off)(campus|demand|air)|on(time|call)")
            .withHeadRelation("amod|compound").directlyBeforeHead().correct(
                NodeCorrector.regexReplace("(on|off)", "$1-")
            ).message("Compound adjectives are usually written with a hyphen");
    }

    /**
     * Anchored on "all" and marked "All". It rewrites "all in one" (with the listed attachments,
     * or before a plural noun) to "all-in-one". It also rewrites "all you can eat" before a noun
     * to "all-you-can-eat", replacing from "All" to the last word.
     */
    private static NodePattern allYouCanEat() {
        return NodePattern.N.form("all").markAs("All").directlyBefore(
            NodePattern.or(
                NodePattern.N.form("in").directlyBefore(NodePattern.N.form("one").andOr(
                    NodePattern.N.withHead("nmod", NodePattern.N.alreadyMarkedAs("All").andOr(
                        NodePattern.N.withHeadRelation("det|compound"),
                        NodePattern.N.withDependent("det")
                    )),
                    NodePattern.N.directlyBeforeHead().directlyBefore(NodePattern.N.pos("NNS"))
                ).reportRangeTo("All").correct(NodeCorrector.replaceNodes(
                    NodePointer.marked("All"), NodePointer.anchor(), "all-in-one"
                ))),
                NodePattern.N.form("you").directlyBefore(
                    NodePattern.N.form("can").directlyBefore(
                        NodePattern.N.form("eat")
                            .directlyBefore(NodePattern.N.pos("NN.*"))
                            .reportRangeTo("All")
                            .correct(NodeCorrector.replaceNodes(NodePointer.marked("All"), NodePointer.anchor(), "all-you-can-eat"))
                    )
                )
            )
        );
    }

    /**
     * Accepts "do it yourself" as an object or compound, with a noun or gerund dependent after it,
     * or with a determiner before it. "yourself" is marked "Y" so the lambda can find the end of
     * the span.
     */
    private static NodePattern doItYourself() {
        return doItYourself
            .withNeighbor(2, NodePattern.N.markAs("Y"))
            .andOr(
                NodePattern.N.withHeadRelation("obj|compound"),
                NodePattern.N.withDependent("obj|xcomp|advmod", NodePattern.N.pos("NN.*|VBG").after("Y")),
                NodePattern.N.withDependent("det", NodePattern.N.beforeHead())
            )
            .and(NodePattern.custom((d, match) -> {
                Node y = match.getMarkedNode("Y");
                // Capitalisation follows the last word: if "yourself" is written with a capital Y,
                // the title-case form is offered, otherwise the lower-case one.
                return match.withCorrector(NodeCorrector.replaceNodes(
                    d, y, y.form().startsWith("Y") ? "Do-It-Yourself" : "do-it-yourself"));
            }));
    }

    /**
     * Matches "bring your own" followed by two nouns, where the phrase has a determiner or is a
     * compound of a head whose determiner precedes "bring". The first of the two nouns is folded
     * into the hyphenated modifier: "bring your own device policy" gives "bring-your-own-device".
     */
    private static NodePattern bringYourOwnX() {
        return NodePattern.N.inFormSequence(0, new String[]{"bring", "your", "own"}).markAs("Bring")
            .withNeighbor(3, NodePattern.N.pos("NNS?"))
            .withNeighbor(4, NodePattern.N.pos("NNS?"))
            .andOr(
                NodePattern.N.withDependent("det"),
                NodePattern.N.withHead("compound",
                    NodePattern.N.withDependent("det", NodePattern.N.before("Bring")))
            )
            .and(NodePattern.custom((node, match) -> {
                Node x = node.neighbor(3);
                return match.withCorrector(NodeCorrector.replaceNodes(node, x, "bring-your-own-" + x.lowForm()));
            }));
    }

    /**
     * Two repairs: "mother in law" (also "in low") after a family word becomes "<word>-in-law",
     * keeping that word's written form. An already hyphenated "-in-low" only has "low" replaced by
     * "law".
     */
    private static NodePattern motherInLaw() {
        return NodePattern.or(
            NodePattern.N.inFormSequence(1, new String[]{"in", "l[ao]w"})
                .withNeighbor(-2, familyMember)
                .noHeadRelation("amod")
                .and(NodePattern.custom((node, match) -> {
                    Node x = node.neighbor(-2);
                    return match.withCorrector(NodeCorrector.replaceNodes(x, node, x.form() + "-in-law"));
                })),
            NodePattern.N.inFormSequence(3, new String[]{"-", "in", "-", "low"})
                .withNeighbor(-4, familyMember)
                .correct(NodeCorrector.replace("law"))
        ).message("Did you mean '$Mother-in-law'?");
    }

  // Words that are wrongly split by a space or a hyphen
  private static NodePattern excessiveSpace() {
    // "er" and "ers" after "law" mark the split "law yer(s)" case in the lambda further down,
    // where "er" is rewritten to "yer".
    NodePattern er = NodePattern.N.form("ers?");
    // "full" after "law" is rewritten to the suffix "ful" by the same lambda.
    NodePattern full = NodePattern.N.form("full");
    // Tool names that may appear before "js", either as a separate word or fused into one token;
    // the lambda builds the dotted name from them.
    String beforeJS = "(node|express|next|vue|draft)";
    // Verbs after which "a side" means "aside", as in "put a side".
    NodePattern xAside = NodePattern.N.lemma("stand|step|brush|cast|put|set|push|lay|turn|sweep|toss|leave|keep|move|pull|throw|shove|draw");
    // "over" attached before its head as a modifier or passive auxiliary. It starts the "over X"
    // joins and the "over ride" case.
    NodePattern overX = NodePattern.N.form("over").withHeadRelation("amod|advmod|compound|aux:pass").beforeHead();
    // The first part of "X side" must attach to the marked "Side" word. It is skipped after a
    // tight hyphen or after "other", "same", "opposite", "different", "right" or "left" used as an
    // adjective, where "side" is a separate noun.
    NodePattern notOtherXSide = NodePattern.N.withHead("compound|case", NodePattern.N.alreadyMarkedAs("Side"))
      .andNot(NodePattern.N.directlyAfter(NodePattern.or(CommonPatterns.noSpaceHyphen,
                                                          NodePattern.N.form("other|same|opposite|different|right|left").withHeadRelation("amod"))));
    // The first large group lists split compounds (anchor = second part, first part reached across
    // an optional tight hyphen) that share exclusions for mid-sentence capitals, a following
    // hyphen and quotes. It is followed by special adverbs and pronouns ("further more", "can
    // not", "a side", "may be", "a long", "going on", "n't"). That whole group is corrected by
    // concatWithPrevWord. The remaining alternatives build their own replacements, mostly in
    // lambdas that read a marked first word.
    return NodePattern.or(
      NodePattern.or(
        NodePattern.or(
          NodePattern.N.inFormSequence(1, new String[]{"hand", "some|rail|craft"}).noHeadRelation("det")
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.inFormSequence(3, new String[]{"on|from", "the", "one|(an)?other", "hand"})))
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.inFormSequence(2, new String[]{"on|from", "one|(an)?other", "hand"}))),
          // hand write
          NodePattern.N.lemma("write").directlyAfter(NodePattern.N.form("hand").noHeadRelation("obj|nsubj")),
          // hitch hike
          NodePattern.N.lemma("hike").directlyAfter(NodePattern.N.form("hitch")),
          // more over
          NodePattern.N.form("over").markAs("Over")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("more").withHead("advmod", NodePattern.N.alreadyMarkedAs("Over")))),
          // with out
          NodePattern.N.form("out")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("with")))
            .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen)),
          NodePattern.or(NodePattern.N.form("saler?s?|some(ly|ness)?|ness"),
                         NodePattern.N.form("meal").withHead(NodePattern.N.pos("NN.*")).directlyBeforeHead())
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("whole"))),
          NodePattern.or(NodePattern.N.lemma("cast(er|ing)?|master|cam"), NodePattern.N.form("toons?"))
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("web"))),
          NodePattern.N.lemma("chair|base|barrow|wright|spin")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("wheel"))),
          NodePattern.N.lemmaCaseSensitive("yard")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("back|court|vine|grave|ship|lan|junk|dock|barn|farm|church|brick|boat|hal|bone|scrap|lumber|stock|switch|door|ball|steel"))),
          NodePattern.N.lemma("writer")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("song|screen|type|under|copy|ghost|script|speech|teletype|sky|sign"))),
          NodePattern.N.form("wide")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("world")))
            .andNot(NodePattern.N.and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("fund|web")))),

          // worker
          NodePattern.N.lemma("worker").markAs("Worker")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("farm|wood|iron|net|metal|field|mine|tele|home|needle|piece|auto|wage|time|non")
                                                .withHead(NodePattern.N.alreadyMarkedAs("Worker"))
                                                .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("united")))
                                                .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
                                                .andNot(CommonPatterns.capitalizedMiddle.directlyBefore(CommonPatterns.capitalizedMiddle)))),
          // woman
          NodePattern.N.lemma("(wo)?man").markAs("Woman")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form(
              "spokes|congress|business|chair|police|bats?|sales|super|sports|council|horse|washer|country|assembly|service|kins|lay|anchor|committee|char|swords|alder|stunt|news(paper)?|fisher|bonds?|club|crafts|needle|fore|church|freed|camera|air|hench|states|cave|yachts|post|marks|towns|lines|ombuds|clergy|space|tribes|trades|handy|frontiers|gentle|noble|mad|sea|infantry|warehouse|gun|booge[yr]|boge?y|fresh")
                                                .withHead(NodePattern.N.alreadyMarkedAs("Woman"))
                                                .andNot(NodePattern.N.withNeighbor(-2, NodePattern.N.pos("JJ").withHead(NodePattern.N.alreadyMarkedAs("Woman"))))
                                                .andNot(CommonPatterns.capitalizedMiddle.directlyBefore(CommonPatterns.capitalizedMiddle)))),
          NodePattern.N.lemmaCaseSensitive("way").markAs("Way")
            .andOr(
              CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.or(
                NodePattern.N.form("path|high|rail|gate|run|sub|hall|drive|road|water|door|air|walk|speed|motor|mid|express|stair|race|head|lee|passage|cause|fair|entry|tram|belt|arch|colou?r|park|taxi|spill|carriage|route|sky|life|side|free|green")
                  .withHead("compound", NodePattern.N.alreadyMarkedAs("Way")),
                NodePattern.N.form("any").withHead("det", NodePattern.N.alreadyMarkedAs("Way").withHeadRelation("obl:tmod|obl:npmod|vocative")
                  .noDependents(NodePattern.N.afterHead().noHeadRelation("punct"))),
                NodePattern.N.formCaseSensitive("Broad"))),
              NodePattern.N.directlyAfter(NodePattern.N.form("half|mid|alley|side")
                                            .andOr(NodePattern.N.directlyBeforeHead(),
                                                   NodePattern.N.withDependent("goeswith", NodePattern.N.directlyAfterHead())))),
          NodePattern.N.lemmaCaseSensitive("dater?|grade(able)?|per|come|load(er)?|set|hold|ward(ly)?|side|right(ness)?|stream|lift(ment)?|take|rise|hill|beat|scale|heaval|state|bring|holstery|land|root|tick|keep|time|roar|town|end|start|surge|holster|turn|shot|swing|link|market|skill(ing)?|tight|wind|stager?|welling|regulation|trend|sell|draft|draught|gradation|cycle|gradable|pity|rate|vote|braid|most|size|on")
            .markAs("Word").andNot(NodePattern.N.directlyAfterHead().noHeadRelation("goeswith"))
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              upPossiblePrefix.andOr(NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Word")),
                                                                     NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Word")),
                                                                     NodePattern.N.withDependent("goeswith", NodePattern.N.alreadyMarkedAs("Word"))))),
          NodePattern.N.form("river|tempo").directlyAfter(upPossiblePrefix),
          NodePattern.N.form("cover").withHeadRelation("compound").directlyBeforeHead()
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("under"))),
          NodePattern
            .or(NodePattern.N.lemma("stand|taker?|graduate|lie|go|ground|mine|water|score|line|pin|estimate|wear|represent|world|side|state(ment)?|cut|writer?|dog|rate|grad|fund|perform|develop(ment)?|privileged|value|tone|sea|utili[sz]e|whelm|current|sign|study|foot|appreciate|explore|weight|belly|pinning|pass|size|growth|carriage|ling|staff|use|power|pay(ment)?|garment|story|gird|employ(ed|ment)|arm|floor|coat|lay|hand|count|tow|class|insure|brush|estimation|nourish|play|cook|nutrition|body|shirt|achieve(r|ment)?|steer|neath|invest(ment)?|sell|dose|predict(ion)?|throw|clothing|mentioned"),
                NodePattern.N.form("pants|standabl[ey]|mentioned|populat(ed|ion)"))
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("under").markAs("Under")))
            .andNot(CommonPatterns.capitalizedMiddle)
            .andNot(NodePattern.N.form("water").withHead("obl", NodePattern.N.lemma("lay")))
            .andNot(NodePattern.N.form("(stand|take|lie|mine|pin|state|rate|fund|sign|power|pay|gird|play|cook|dose|sell|line)s?|go(es)?").pos("NNS?"))
            .andNot(NodePattern.N.form("graduate|ground|water|score|wear|side|dog|tone|foot|weight|belly|pass|size|arm|floor|hand|tow|class|brush|body|shirt").pos("VB"))
            .andNot(NodePattern.N.form("current").pos("JJ"))
            .andNot(NodePattern.N.pos("VB").withHead("compound", NodePattern.N.pos("NNS?")))
            .andNot(NodePattern.N.pos("NNS?").withDependent("nsubj"))
            .andOr(NodePattern.N.withDependent("case", NodePattern.N.before("Under")),
                   NodePattern.not(NodePattern.N.pos("NN").noPos("NNP").withHeadRelation("nmod"))
                     .andNot(NodePattern.N.form("development").withHeadRelation("advcl|nmod|obl|root|parataxis|conj")))
            .andNot(NodePattern.N.pos("VBG").withHeadRelation("advcl")),
          NodePattern.N.lemma("report|represent").noPos("NNS?").andNot(CommonPatterns.capitalizedMiddle)
            .directlyAfter(NodePattern.N.form("under")),
          // touch point
          NodePattern.N.form("points?")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("touch").withHeadRelation("compound").beforeHead())),
          // bull dog, but not pit bull dog
          NodePattern.N.form("dogs?")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("bull")
                                                .andNot(NodePattern.N.and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                                                                        NodePattern.N.form("pit")))))),
          NodePattern.N.potentialLemma("gater?")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("tail"))),
          NodePattern.N.form("tails?").markAs("Tail")
            .andOr(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("re|de|cock|en|cur|dove|pig|cat|duck")),
                   CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("white|swallow|wag|yellow|cotton|pin|fan|hard|mock|whip")
                     .andOr(EnglishTreePatterns.compound,
                            NodePattern.N.withHead("amod", NodePattern.N.alreadyMarkedAs("Tail").withHeadRelation("compound")),
                            NodePattern.N.withHeadRelation("amod")
                              .withNextSibling(NodePattern.N.alreadyMarkedAs("Tail").withHeadRelation("compound")))),
                   NodePattern.N.directlyAfter(NodePattern.N.form("pony|coat"))),
          // re do
          NodePattern.N.lemma("do")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("re"))),
          // wind breaker | jaw breaker | tie breaker
          NodePattern.N.lemma("breaker").markAs("Breaker").andOr(
            CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                         NodePattern.N.form("wind|jaw|back|ground|jail|house|trail|game|stone|heart")
                                           .withHead(NodePattern.N.alreadyMarkedAs("Breaker"))),
            NodePattern.N.directlyAfter(NodePattern.N.form("tie|law|strike").withHead(NodePattern.N.alreadyMarkedAs("Breaker")))),
          // out break | day break
          NodePattern.N.lemma("break").markAs("Break")
            .andOr(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                NodePattern.N.form("out|wind|day|jail|house|stone|heart")
                                                  .withHead(NodePattern.N.alreadyMarkedAs("Break"))),
                   NodePattern.N.directlyAfter(NodePattern.N.form("tie").withHead(NodePattern.N.alreadyMarkedAs("Break")))),
          // heart breaking | ground breaking
          NodePattern.N.form("breaking(ly)?").markAs("Breaking")
            .andOr(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                NodePattern.N.form("jaw|house|stone|heart|ice|tie|ship|strike")
                                                  .withHead(NodePattern.N.alreadyMarkedAs("Breaking"))),
                   NodePattern.N.directlyAfter(NodePattern.N.form("ground|back|path")
                                                 .withHead(NodePattern.N.alreadyMarkedAs("Breaking")))),

          NodePattern.N.lemma("(grand)?((father|mother)(ly)?|son|daughter|child|parent|mom|dad|kid)|family|sister|brother")
            .directlyAfter(NodePattern.N.form("step")),
          // step ladder
          NodePattern.N.lemma("ladder")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("step"))),
          NodePattern.N.lemma("craft|ship|port|walker|man|faring")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("space")))
            .andNot(NodePattern.N.formCaseSensitive("Port").directlyAfter(NodePattern.N.formCaseSensitive("Space"))),
          NodePattern.N.form("ships?")
            .andNot(CommonPatterns.capitalizedMiddle)
            .noPos("VB[ZP]?")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("relation|leader|partner|member|scholar|father|champion|wor|owner|fellow|intern|friend|citizen|entrepreneur|sponsor|hard|flag|apprentice|town|steward|dealer|dictator|censor|mentor|war|craftsman|space|kin|lord|author|reader|workman|disciple|guardian|battle|companion|rider|premier|star|professor|homeowner|court|chairman|sportsman|air|interrelation|assistant|musician|librarian|viewer|survivor|steam|student|king|(bi)?partisan|proprietor|clerkship|governor|gun|lecture|marksman|extern|director|conservator|showman|trustee|horseman|trainee|ruler|editor|mother|head|seaman|comrade|judge|statesman|penman|light|ally|distributor|lady|preceptor|custodian|gamesman|swordsman|salesman|son|listener|controller"))),
          NodePattern.N.form("times")
            .withHead("obl:tmod", NodePattern.N)
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("some"))),
          // smart watch
          NodePattern.N.form("watch(es)?|weeds?").markAs("First").and(
            CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                         NodePattern.N.form("smart").withHead("amod|compound", NodePattern.N.alreadyMarkedAs("First")))),
          // rain bow | rain fall
          NodePattern.N.form("(bow|fall|forest|drop|storm|coat|maker|bird)s?|water|wear|proof").noPos("VBZ?")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("rain"))),
          // god send
          NodePattern.N.form("sends?").noDependents("i?obj")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("god"))),
          NodePattern.N.lemma("pass")
            .andNot(CommonPatterns.capitalizedMiddle)
            .noHeadRelation("compound")
            .andNot(NodePattern.N.withHead("advcl", NodePattern.N.noLemma("be")))
            .markAs("Pass")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("by").andOr(
                                                NodePattern.N.withHead("advmod|case|mark|compound|dep|obl:npmod", NodePattern.N.alreadyMarkedAs("Pass")),
                                                NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Pass"))))),
          // sky scraper
          NodePattern.not(CommonPatterns.capitalizedMiddle)
            .lemma("line|rocket|scrap(er|ing)|light|ward|writer?|(lark|jack)(er)?|box|hook|way|walk|scape|bridge|sail|cap|clad|borne?")
            .markAs("First")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.not(CommonPatterns.capitalizedMiddle).form("sky")
                                                .withHead(NodePattern.N.alreadyMarkedAs("First")))),
          NodePattern.N.lemma("dive")
            .andNot(NodePattern.N.form("diving").onlyPos("NN"))
            .directlyAfter(NodePattern.N.form("sky")),
          // sea shore | sea food
          NodePattern.not(CommonPatterns.capitalizedMiddle)
            .lemma("son|food|side|weed|water|man|bed|port|gull|farer|board|plane|shore|front|scape|craft")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("sea").noDependents("amod|compound", NodePattern.N.beforeHead()))),
          // out side | out come
          NodePattern.or(NodePattern.N.lemma("sider?|come|put|liner?|stand|door|let|reach|look|break|fit(ter)?|rage|right|ward(ly)?|go|age|date|set|weigh|sourcer?|law|perform|post|skirt|bound|burst|speak|number|lier?|flow|cry|back|pace|lay|cast|grow|board|do|pour|field(er)?|crop|land(er)?|stretch|strip|live|last|growth|score|run|house|size|build|shine|sole|take|wit|smart|class|sell|play|mode|fall|rider?|rank|doorsman|bid|shoot|flank|performance|gun|maneuver|match|work|gas|group|station|with|compete|going")
                           .andNot(NodePattern.N.form("comes?").pos("VBZ?")),
                         NodePattern.N.form("(rageous|landish)(ly|ness)?|ro|standingly|doorsy"))
            .markAs("Second")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("out").andOr(
                                                NodePattern.N.withHead("compound|advmod|mark", NodePattern.N.alreadyMarkedAs("Second")),
                                                NodePattern.N.withDependent("advcl",
                                                                            NodePattern.N.alreadyMarkedAs("Second").andNot(
                                                                              NodePattern.N.withDependent("obj", NodePattern.N.afterHead())
                                                                                .noDependents(NodePattern.not(NodePattern.N.withHeadRelation("obj")))))))),
          NodePattern.N.lemma("patient")
            .directlyAfter(NodePattern.N.form("out").noHeadRelation("compound:prt")),
          // over all | over look | over time
          NodePattern.N.lemma("all|view|come|look|sea|seer?|night|whelm|sight|head|lap|ly|time|flow|load|haul|turn|lay|throw|take|dose|weight|whelming(ly)?|due|size|write|heat|arch|run|shadow|hear|power|state(ment)?|drive|hang|board|rule|crowd|use|do|estimte|kill|grow|work|lord|watch|cast|tone|lie|draft|charge|land|expression|rate|pay(ment?)|clock(er)?|joy|pass|reach|burden|shoot|price|react(ion)?|bear(er)?|winter|step|lock|populat(e|ion)|coat|spend|simplify|cook|growth|supply|active|blow|zealous(ly)?|age|product(ion)?|stay|fish|print|value|stock|play|sell|simplification|emphasize|buy|expose|dub|cautious(ly)|confident(ly)?|confidence|consume|deliver|exaggerate|protection|prediction|protective(ness)?|complicate|think|estimate|wear|stimulate|engineer|emphasi[sz]e|analy[sz]e|book|dependent|bear|privileged|praise|populate|dramatic|invest|investment|promise|produce|focus|current|precise|comer|harvest|train|hype|speciali[zs]e|stretch|wash|protect|sensitive|sleep|achieve|discount|excite|trust|predict|tolerant|consumption|subscribe|water|staff|category|relay|device")
            .markAs("Second")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.or(overX,
                                                             NodePattern.ROOT.form("over").withDependent("advcl:relcl", NodePattern.N.alreadyMarkedAs("Second"))))),
          // override
          NodePattern.N.lemma("ride")
            .directlyAfter(overX),
          // other wise
          NodePattern.N.form("wise")
            .noHeadRelation("amod")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("other"))),
          // sleep walk
          NodePattern.N.lemma("walk(er)?")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("sleep")))
            .andNot(CommonPatterns.capitalizedMiddle),
          NodePattern.N.form("broken(ly)?|felt").markAs("Broken")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("heart").withHead("obl:npmod", NodePattern.N.alreadyMarkedAs("Broken")))),

          // left overs
          NodePattern.N.inFormSequence(1, new String[]{"left", "overs?"})
            .andOr(NodePattern.N.pos("NNS"),
                   NodePattern.N.withHead("compound:prt|advmod", NodePattern.N.withHeadRelation("amod")).directlyAfterHead()),
          // day dream
          NodePattern.N.lemma("dream(er|ing)?").markAs("Dream")
            .directlyAfter(
              NodePattern.N.form("day").andNot(NodePattern.N.withNeighbor(-2, NodePattern.N.form("day")))
                .andOr(NodePattern.N.directlyBeforeHead(),
                       NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Dream")).noDependents())),
          // off hand
          NodePattern.N.form("hand").withHeadRelation("obl|nmod|root|compound")
            .directlyAfter(NodePattern.N.form("off").directlyBeforeHead()),
          NodePattern.N.form("time")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("day|night").noDependents().withHeadRelation("compound")
                                                .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("every|one"))))),
          NodePattern.N.lemma("feeding").directlyBefore(NodePattern.N.form("breast")),
          NodePattern.N.lemma("plate|work")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("breast"))),
          NodePattern.N.form("aches?").noPos("VB.?").andOr(
            CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("ear|back|tooth|must|head")),
            NodePattern.N.directlyAfter(NodePattern.N.form("belly|heart"))),
          NodePattern.N.form("rolls?").andOr(
            CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("pay|bank|blog")),
            NodePattern.N.directlyAfter(NodePattern.N.form("bed"))),
          // hair cut | hair dresser
          NodePattern.or(
            NodePattern.N.form("cuts?|dressers?|lines?|pins?|dressing|dos?|brush(es)|balls?|pieces?|streaks?|bands?|cloths?"),
            NodePattern.N.form("styles?|sprays?|nets?").andNot(EnglishParameters.VARIANT.withValue("US")))
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("hair").andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen)))),
          // play ground | play mate
          NodePattern.not(CommonPatterns.capitalizedMiddle).andOr(
            NodePattern.N.form("grounds?|fields?|wright(ing)?s?|boys?|girls?|houses?|books?|makers?|time|mates?|throughs?|rooms?|things?|groups?|schools?|bills?|pens?"),
            NodePattern.N.lemma("list"))
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("play").beforeHead())),
          // super market | super villain
          NodePattern.N.form("(intendent|market|star|power|stition|nova|computer|structure|car|yacht|model|store|position|natant|villain|food|group|oxide|script(ion)?|highway|cell|giant|set|user|bug|capacitor|bike|ego(ist)?|delegate|computing|fan|star(dom)?|fluid|continent|imposition|tanker|visee|secret|sonic|block|cluster|string|state|intelligence|moon|glue|ordinate|weapon)s?|stitious|visor[sy]?|man|men|vision|annuation|natural(ly|ness)?|human(ly)?|lative(ly)?|critical(ly)?|fine(ness)?|powered|venience|vention|symmetr(y|ic)|nal(ly)?|cilious(ly|ness)?|strong|normal(ly|ity)?|fluit(y|ies)|high|luminal|heaters?|efficient|max|hero(es)?|famil(y|ies)|majorit(y|ies)|intendenc(y|ies)|numerar(y|ies)|(vis|[sc]ed|impos|charg)(es?|ing|ed|ers?)|conduct(s|ed|ing|ors?|ivity)?|intend(s|ed|ing)?|(heat|cool)(s|ed|ing)|(siz|pos|ven|saturat|annuat)(es?|ed|ing)")
            .andNot(NodePattern.N.inFormSequence(2, new String[]{"marvel", "super", "heroes"}))
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("super"))),
          NodePattern.N.form("fast|massive|powerful|minis?|heroine|soft|spreaders?").directlyAfter(NodePattern.N.form("super")),
          // back ground | back yard
          NodePattern.or(
            NodePattern.N.lemma("ground|yard|drop|ward|pack(er)?|bone|lash|log|stage|fire|side|link|fill|space|spin|stab(ber)?|beat|flip|breaker|gammon|slash|hand|stretch|stop|plate|lit|field|splash|hoe|slider?|stroker?"),
            NodePattern.N.form("woods")
          ).markAs("Second").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("back").andOr(
            NodePattern.N.withHead("advmod|amod|compound", NodePattern.N.alreadyMarkedAs("Second")),
            NodePattern.N.withDependent("obj|advcl|dep", NodePattern.N.alreadyMarkedAs("Second")))))
            .andNot(NodePattern.N.inFormSequence(0, new String[]{"hand", "in", "hand"})),
          // back track | back date
          NodePattern.N.lemma("track|date")
            .directlyAfter(NodePattern.N.form("back"))
            .directlyBeforeHead(),
          // in doors | out doors
          NodePattern.N.form("doors?").withHeadRelation("amod|advcl|obl").markAs("Doors")
            .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("in|out").withHead("case", NodePattern.N.alreadyMarkedAs("Doors")))),
          NodePattern.N.lemma("ball(er)?").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                                             NodePattern.N.form("foot|basket|base|volley|soft|fast|eye|pin|meat|fire|snow|hand|paint|net|curve|dodge|hair|speed|low|high|kick|gum").beforeHead())),
          NodePattern.N.form("ball(ing|ed)").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("cannon"))),
          NodePattern.N.form("balls?").directlyAfter(NodePattern.N.form("puff")),
          NodePattern.N.form("na").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("gon|wan"))),
          NodePattern.N.form("no").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("dun"))),
          NodePattern.N.form("ta").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("got|out"))),
          NodePattern.N.form("me").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("lem"))))
          .andNot(CommonPatterns.capitalizedMiddle)
          .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))
          .andNot(CommonPatterns.insideQuotes)
          .reportEverythingTouched()
          .message("This word is normally written as one"),
        NodePattern.N.form("more").noHeadRelation("amod|obj")
          .andNot(NodePattern.N.directlyBeforeHead().withHead(NodePattern.N.withHeadRelation("amod")))
          .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("further")))
          .message("The adverb 'furthermore' is written as one word"),
        NodePattern.N.inFormSequence(1, new String[]{"can", "not"}).spaceBefore()
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("only")))
          .message("The form 'cannot' is more common"),
        NodePattern.or(NodePattern.N.form("time").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                                                   NodePattern.N.form("mean").andOr(
                                                                                     NodePattern.N.withHeadRelation("advmod|nmod"),
                                                                                     NodePattern.N.withHead("compound", NodePattern.N.withHeadRelation("obl(:tmod)?"))))),
                       NodePattern.N.form("while").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("mean").pos("JJ"))))
          .message("As an adverb or noun, this word is usually written as one"),
        NodePattern.N.form("side")
          .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                            NodePattern.N.form("a")))
          .andOr(NodePattern.N.withHead("i?obj|xcomp", NodePattern.or(xAside, NodePattern.N.pos("NN.?"))),
                 NodePattern.N.withNeighbor(-2, xAside),
                 NodePattern.N.directlyBefore(NodePattern.N.form("from")).noDependents("case")
                   .andNot(NodePattern.N.withHead("obj", NodePattern.N.pos("VB.?"))), // "side from that" = "apart from that"
                 NodePattern.N.withHeadRelation("obl:(np|t)mod|advcl"))
          .message("The adverb 'aside' is written as one word"),
        NodePattern.N.form("sides?")
          .directlyAfter(NodePattern.N.form("a").directlyAfter(NodePattern.N.pos("DT")))
          .message("The noun 'aside' is written as one word"),
        mayBe.includeIntoReport()
          .directlyAfter(NodePattern.N.includeIntoReport())
          .message("The adverb 'maybe' is written as one word"),
        NodePattern.N.form("spread|band")
          .noHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|obj|nmod")
          .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("wide")))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("of")))
          .message("The adjective 'wide$_' is usually written as one word"),
        noBodyEtc(),

        NodePattern.N.form("long")
          .markAs("Long")
          .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("a")))
          .andOr(
            CommonPatterns.lastWord,
            NodePattern.N.directlyBefore(
              NodePattern.or(NodePattern.N.withHeadRelation("det|advmod|nmod:poss").beforeHead()
                , NodePattern.N.withHeadRelation("case").noForm("by|in|of|as")
                , CommonPatterns.comma.andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("amod").beforeHead()))
                  .andNot(NodePattern.N.withHead("punct", NodePattern.N.withHead("conj", NodePattern.N.alreadyMarkedAs("Long"))))
                  .andNot(NodePattern.N.directlyAfter(NodePattern.N.withNextSibling(NodePattern.N.withHead("acl|amod",
                                                                                                           NodePattern.N.withDependent("amod", NodePattern.N.alreadyMarkedAs("Long"))))))
                , NodePattern.N.withHead("cc", NodePattern.not(NodePattern.N.withHead("conj", NodePattern.N.alreadyMarkedAs("Long"))))
                , NodePattern.N.form("well")
                , NodePattern.N.pos("DT|VBZ?")
                , NodePattern.N.pos("PRP.*").noForm("one")))
          ).noHeadRelation("nsubj").message("The preposition or adverb 'along' is usually written as one word"),

        // going on -> ongoing
        NodePattern.N.form("going")
          .markAs("Going")
          .andOr(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                              NodePattern.N.form("on").withHead("case|advmod|mark|amod",
                                                                                NodePattern.N.alreadyMarkedAs("Going").andOr(
                                                                                  NodePattern.N.withHeadRelation("amod"),
                                                                                  NodePattern.N.beforeHead().withHeadRelation("advcl").directlyBefore(NodePattern.N.pos("NNS?")),
                                                                                  NodePattern.N.directlyBefore(NodePattern.N.form("correspondence")),
                                                                                  NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen)
                                                                                ))),
                 NodePattern.N.withHeadRelation("goeswith").directlyAfterHead(),
                 NodePattern.N.withHeadRelation("amod").withPrevSibling(NodePattern.N.form("on").withHeadRelation("amod")).beforeHead()
          ).message("The adjective 'ongoing' is usually written as one word"),
        NodePattern.N.form("n['’`‘]t")
          .spaceBefore()
          .directlyAfter(
            NodePattern.or(
              NodePattern.N.lemma("be|do|have|must|might|ought|may|need|dare|should").noForm("am"),
              NodePattern.N.form("wo|sha|ca|ai|[cw]ould")
            ))
          .message("This word is normally written as one"),
        NodePattern.N.form("able").markAs("Able").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                                                   NodePattern.N.form("do")
                                                                                     .withHead("aux|advmod|cop|obl:npmod|parataxis|compound",
                                                                                               NodePattern.N.alreadyMarkedAs("Able").withOnlyDependents(NodePattern.N.beforeHead())))
        ).message("Did you mean the adjective 'doable'?")
      ).and(concatWithPrevWord),
      blackList.and(CommonPatterns.forceConcatWithPrev).message("This word is normally written as one"),
      oneSelf(),
      // there for -> therefore, where for -> wherefore
      NodePattern.N.form("for").markAs("For")
        .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("[tw]here").markAs("There")))
        .andOr(
          NodePattern.N.withHead("fixed|goeswith", NodePattern.N.alreadyMarkedAs("There")),
          NodePattern.N.withHead("obl", NodePattern.N.alreadyMarkedAs("There").withOnlyDependents(NodePattern.N.alreadyMarkedAs("For"))),
          NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("There")).withHeadRelation("mark"),
          NodePattern.N.withHead("mark|case", NodePattern.or(NodePattern.N.pos("VBP?").withNeighbor(-3, NodePattern.N.pos("MD")), NodePattern.N.pos("VBZ"))),
          NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?").noPos("PRP"))
        )
        .and((node, match) -> {
          // "There" is the first word of the split, so the joined form is that word plus "fore":
          // "there for" -> "therefore", "where for" -> "wherefore".
          Node there = match.getMarkedNode("There");
          String replacement = there.lowForm() + "fore";
          return match
            .withCorrector(NodeCorrector.replaceNodes(there, node, replacement))
            .withMessage("Did you mean '" + replacement + "'?");
        }),
      // linked in -> LinkedIn
      NodePattern.N.form("in").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                                NodePattern.N.form("linked").markAs("Linked")
                                                                  .andNot(CommonPatterns.lowerCase.and(CommonPatterns.insideQuotes))))
        .andOr(NodePattern.N.withHead("obl|advmod|compound:prt", NodePattern.N.alreadyMarkedAs("Linked")),
               NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Linked")),
               NodePattern.N.withDependent("amod|compound", NodePattern.N.alreadyMarkedAs("Linked")))
        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Linked"), NodePointer.anchor(), "LinkedIn"))
        .message("Did you mean 'LinkedIn'?"),
      // full fill -> fulfill
      NodePattern.N.form("fill?(s|ed|ing)?").andNot(NodePattern.N.withDependent("det", NodePattern.N.beforeHead()))
        .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("full?").markAs("Ful")))
        .and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(match.getMarkedNode("Ful"), node, "ful" + node.lowForm())))
        .message("This word is normally written as one"),
      // node js -> Node.js
      NodePattern.or(NodePattern.N.form("\\.?js")
                       .and(CommonPatterns.afterSkipping(NodePattern.or(CommonPatterns.dot, CommonPatterns.noSpaceHyphen),
                                                         NodePattern.N.form(beforeJS).markAs("Node"))),
                     NodePattern.N.form(beforeJS + "js").andNot(CommonPatterns.lowerCase).markAs("Node"))
        .and((node, match) -> {
          // "Node" marks either the separate tool word or the fused token itself; in the fused
          // case the replacement covers just that one token.
          Node toolName = match.getMarkedNode("Node");
          // "js" is removed from the tool word, its first letter is upper-cased and ".js" is
          // appended. A pair "x js" and a fused "xjs" both become "X.js".
          String replacement = StringTools.uppercaseFirstChar(toolName.lowForm().replace("js", "")) + ".js";
          return match
            .withCorrector(NodeCorrector.replaceNodes(toolName, node, replacement))
            .withMessage("Did you mean '" + replacement + "'?");
        }),
      NodePattern.N.lemma("lift")
        .andOr(NodePattern.N.noPos("NNS?"),
               // let's dead lift
               NodePattern.or(NodePattern.N.withHeadRelation("root|xcomp"), NodePattern.N.withNeighbor(-3, NodePattern.ROOT.form("let")))
                 .pos("NN").noDependents("det"))
        .directlyAfter(NodePattern.N.form("dead"))
        .and(concatWithPrev)
        .message("The verb 'deadlift' is normally written as one word"),
      NodePattern.N.form("((mak|giv)(er|ing)|y?er|fare|book)s?|(ful|less)(ly|ness)?|full|m[ae]n|like")
        .andNot(CommonPatterns.capitalizedMiddle)
        .andNot(NodePattern.N.form("like|full").beforeHead())
        .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                          NodePattern.N.form("law").andNot(NodePattern.N.afterHead()).markAs("Law")))
        .and((node, match) -> {
          // Picks the second half of the joined word. Forms matching "er" or "ers" become "yer" or
          // "yers" ("law ers" -> "lawyers"), "full" becomes "ful" ("law full" -> "lawful"), and
          // any other form is kept ("law less" -> "lawless").
          String second = er.matches(node) ? node.lowForm().replace("er", "yer") : full.matches(node) ? "ful" : node.lowForm();
          return match
            .withCorrector(NodeCorrector.replaceNodes(match.getMarkedNode("Law"), node, "law" + second))
            .withMessage("Did you mean 'law" + second + "'?");
        }),
      NodePattern.N.form("suite?s?").noPos("VBZ")
        .andOr(
          CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                       NodePattern.N.form("law|swim|jump|body|pant|cat|counter|wing|non|snow|play|skin|sun").markAs("First")),
          NodePattern.N.directlyAfter(NodePattern.N.form("dry").markAs("First"))
        )
        .and((node, match) -> {
          // All letters "e" are removed from the second word, so "swim suite" becomes "swimsuit",
          // "suites" becomes "suits", and an already correct "suit" is unchanged.
          Node first = match.getMarkedNode("First");
          return match.withCorrector(NodeCorrector.replaceNodes(first, node, first.lowForm() + node.lowForm().replace("e", "")));
        })
        .message("This word is normally written as one"),
      // up stairs | down stairs
      NodePattern.N.form("stairs?").markAs("Stairs").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                                                      NodePattern.N.form("up|down").markAs("Up")
                                                                                        .andOr(NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Stairs")),
                                                                                               NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Stairs")))
                                                                                        .andNot(NodePattern.N.spaceAfter().directlyAfter(
                                                                                          NodePattern.custom(n -> hasCompatiblePhrasalVerbLemma(n, n.neighbor(1).lowForm()))))))
        .and((node, match) -> {
          // Joins "up" or "down" with "stairs". The exclusion above skips an "up" written after a
          // verb it forms a phrasal verb with. The replacement always ends in "stairs".
          Node up = match.getMarkedNode("Up");
          return match.withCorrector(NodeCorrector.replaceNodes(up, node, up.lowForm() + "stairs"))
            .withMessage("Did you mean '" + up.lowForm() + "stairs'?");
        }),
      // self ish
      NodePattern.N.form("fish")
        .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("self").markAs("Self")))
        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Self"), NodePointer.anchor(), "selfish"))
        .message("Did you mean 'selfish'?"),

      // mis spell | mis treat | mis manage
      NodePattern.not(CommonPatterns.capitalizedMiddle)
        .lemma("spell(ing)?|take(nly)?|lead|conduct|understand|match|fortune|carriage|place|trust|(represent|interpret|inform)(ation)?|(manage|treat|align)(ment)?|step|read|handle|behave|direct")
        .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                          NodePattern.N.form("miss?").andNot(EnglishTreePatterns.verbalClause.noHeadRelation("appos")).markAs("Miss")))
        .and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(match.getMarkedNode("Miss"), node, "mis" + node.lowForm())))
        .message("Did you mean 'mis$_'?"),
      NodePattern.N.form("sides?").markAs("Side").andOr(
        NodePattern.or(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                    notOtherXSide.form("river|out|in|country|up|down|hill|back|way|grave|broad|wood|fire|pool|mountain|top|track|iron|quay|stream|air|shore")),
                       NodePattern.N.directlyAfter(NodePattern.N.form("off").directlyBeforeHead())
        ).and(concatWithPrevWord)
          .message("This word is normally written as one"),
        CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                     notOtherXSide.form("along|road|bed|under|curb|kerb|lake|state|ring|beach|water|on|dock|near|cliff|court|land")
                                       .markAs("First"))
          .and((node, match) -> {
            // For these first words the node is replaced by the first word plus "side": "road
            // side" -> "roadside".
            Node first = match.getMarkedNode("First");
            return match.withCorrector(NodeCorrector.replaceNodes(first, node, first.lowForm() + "side"))
              .withMessage("Did you mean '" + first.lowForm() + "side'?");
          })
      ),
      // WeAreDevelopers
      CommonPatterns.capitalized.inFormSequence(2, new String[]{"we", "are", "developers"})
        .inPhrase(NodePattern.N.form("conference|event"))
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "WeAreDevelopers"))
        .message("The conference is called 'WeAreDevelopers'"),
      // MacBook
      NodePattern.N.form("books?")
        .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("mac").markAs("Mac")))
        .correct(NodeCorrector.regexReplace("book", "MacBook")
                   .join(NodeCorrector.removeNodes(NodePointer.marked("Mac"), NodePointer.neighbor(-1))))
        .message("Did you mean MacBook?"),
      // nevertheless | nonetheless
      NodePattern.N.form("less")
        .withHeadRelation("advmod|fixed")
        .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                          NodePattern.N.form("the").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
                                                                                                     NodePattern.N.form("never|none").markAs("Never")))))
        .correct(NodeCorrector.concatenate(NodePointer.marked("Never")).skipping(CommonPatterns.noSpaceHyphen))
        .and((node, match) -> match.withMessage("The adverb '" + match.getMarkedNode("Never").lowForm() + "theless' is written as one word")),
      NodePattern.N.form("day")
        .withHead("compound", NodePattern.N.pos("NN.?").markAs("Noun"))
        .directlyAfter(
          NodePattern.N.form("every")
            .beforeHead()
            .directlyAfter(NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Noun")))
        ).and(concatWithPrev)
        .message("Did you mean the adjective 'everyday'?")
    );
  }

  // "my self" -> "myself", "them selves" -> "themselves", etc.
  private static NodePattern oneSelf() {
    // Joins a possessive or object pronoun with a following "self" or "selves" in an argument or
    // modifier role. Each pronoun maps to its fixed reflexive form, so "them self" and "their
    // selves" both give "themselves".
    return NodePattern.N.form("self|selves")
      .and(possiblyConj(NodePattern.N.withHeadRelation("i?obj|obl|nmod(:npmod)?|root|fixed")))
      .directlyAfter(NodePattern.or(
        NodePattern.N.form("my").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "myself")),
        NodePattern.N.form("hi[ms]").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "himself")),
        NodePattern.N.form("hers?").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "herself")),
        NodePattern.N.form("its?").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "itself")),
        NodePattern.N.form("ones?").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "oneself")),
        NodePattern.N.form("ours?").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "ourselves")),
        NodePattern.N.form("them|theirs?").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "themselves")),
        NodePattern.N.form("yours?").correct(NodeCorrector.replace(anchor(), "").join(
          NodeCorrector.regexReplace(neighbor(1),"(.+)", "your$1"))))).message("Pronouns ending with 'self' are written as one word");
  }

  /**
   * Joins "any", "some", "every" and "no" with "one", "thing" or "body" when the compound acts as
   * a pronoun. "one" and "thing" need an argument-like relation and must not start "one of".
   * "body" is joined only when its predicate requires an animate subject or object, including
   * misparsed passives, since "some body" can also be a real noun phrase. Conjuncts, advmod
   * dependents and the noOne agreement case are excluded.
   */
  private static NodePattern noBodyEtc() {
    // Predicates whose subject must be alive; "care" is added by lemma.
    NodePattern needsAnimateSubject = or(SemCompatibility.needsAnimateSubject,
      SemCompatibility.needsHumanSubject, SemCompatibility.prefersAnimalSubject, N.lemma("care"));
    // Raising or control verbs whose xcomp carries the animacy requirement, extended with "need",
    // "try" and "want".
    NodePattern raisingOrControl = or(Semantics.raisingVerb, N.lemma("need|try|want"));
    // A participle of a verb that needs an animate object; as a passive predicate it implies an
    // animate subject.
    NodePattern needsAnimateSubjMisparsedPassive =
      SemCompatibility.needsAnimateObject.pos("VBN");
    // "$Det" in the message is filled from the marked determiner, so "some thing" reports
    // "something".
    return or(
      N.form("one|thing")
        .withHeadRelation("nsubj.*|i?obj|obl|nmod|root|flat|goeswith")
        .andNot(N.inFormSequence(0, "one", "of")),
      N.form("body").andOr(
        ROOT.withDependent("cop"),
        N.withHead("nsubj", or(needsAnimateSubject, raisingOrControl.withDependent("xcomp", needsAnimateSubject))),
        N.withHead("nsubj:pass|obj", SemCompatibility.needsAnimateObject),
        N.withHead("nsubj", needsAnimateSubjMisparsedPassive.withDependent("cop").and(PassiveToActive.hasPassiveLikeArguments)),
        N.withHead("nsubj", raisingOrControl.withDependent("xcomp", needsAnimateSubjMisparsedPassive.withDependent("aux:pass"))))
      ).directlyAfter(N.form("any|some|every|no").noHeadRelation("conj").markAs("Det")).noDependents("advmod").andNot(AgreementSet.noOne)
      .message("The pronoun '$Det$_' is written as one word");
  }

  /**
   * Joins a first word with a following "ware"/"wares", across a tight hyphen if present. The word
   * group of the first part decides how the result is spelled. A split "v m ware" is recognised
   * through the nested afterSkipping, with "v" as the marked first part.
   */
  private static NodePattern xWare() {
    NodePattern soft = N.form("soft|hard|mal|firm|ransom|spy|free|middle|share|glass|silver|cook|ad|table|earthen|stone|kitchen|course|dinner|bloat|flat|" +
      "group|gift|dish|stem|drink|wet|home|scare|china|bar|tin|lacquer|brass|shovel|vapou?r|plastic|granite|crackle|hollow?|wooden|enamel|yellow|" +
      "willow|luster|jasper|red|sea|tea|clay|cane|gr[ae]y|sponge|metal|cream|delft|treen|iron|slip|censor|crap|stalker|spouse|pay|cyber|rogue");
    // Groups with fixed spellings: "house" always gives "housewares", and the tupper and bio
    // groups get an upper-case first letter. The vm group gets a fixed capitalised string.
    NodePattern house = N.form("house");
    NodePattern tupper = N.form("tupper|alien|slack|edg|kit|fire");
    NodePattern bio = N.form("bio|net|lab");
    NodePattern vm = N.form("vm");
    NodePattern v = N.form("v");
    // First parts whose correct partner is "wear" rather than "ware", such as "foot ware" ->
    // "footwear".
    NodePattern under = N.form("under|foot|sports|swim|eye|(wo)?mens|outer|knit");
    NodePattern out = N.form("outs?");
    return N.lemma("[wW]are").and(afterSkipping(noSpaceHyphen,
          or(
            NodePattern.or(soft, house, tupper, bio, vm, under, out).markAs("X"),
            N.form("m").and(afterSkipping(noSpaceHyphen, v.markAs("X"))))))
      .and((post, match) -> {
          Node x = match.getMarkedNode("X");
          String concat = x.lowForm() + post.lowForm();
          // Default for the general group is the plain concatenation: "soft ware" -> "software".
          if (soft.matches(x)) {
            String singular = x.lowForm() + "ware";
            // For the plural "wares", the singular is preferred only when the spellchecker rejects
            // the plural join and accepts the singular one.
            if (post.hasForm("wares") && !x.tree().treeSupport().isAcceptedBySpellchecker(concat) &&
                x.tree().treeSupport().isAcceptedBySpellchecker(singular)) {
              concat = singular;
            }
          } else if (house.matches(x)) {
            concat = "housewares";
          } else if (tupper.matches(x)) {
            concat = StringTools.uppercaseFirstChar(x.lowForm()) + "ware";
          } else if (bio.matches(x)) {
            concat = StringTools.uppercaseFirstChar(x.lowForm()) + "Ware";
          } else if (vm.matches(x) || v.matches(x)) {
            // Both "vm ware" and the split "v m ware" map to the same fixed capitalised string.
            concat = "VMware";
          } else if (under.matches(x)) {
            concat = x.lowForm() + "wear";
          } else if (out.matches(x)) {
            // The "out" group also switches to "wear"; only "wares" turns it into the plural
            // "wears".
            concat = x.lowForm() + "wear";
            if (post.hasForm("wares")) {
              concat = x.lowForm() + "wears";
            } 
          }
          return match.withCorrector(NodeCorrector.replaceNodes(x, post, concat))
            .withMessage("Did you mean '" + concat + "'?");
        }).reportEverythingTouched();
  }

  /**
   * Joins a noun or verb with a following "full", "fully", "fulness" or "fuls", skipping a tight
   * hyphen. The suffix shape is taken from the second token and the stem from the marked first
   * word. The modal "will" with its own subject is excluded, so "he will fully…" is left alone.
   */
  private static NodePattern xFul() {
    NodePattern fully = N.form("full?y");
    NodePattern fulness = N.form("full?ness?");
    NodePattern fuls = N.form("full?s");
    // Stems ending in "y" that change it to "i" before "ful".
    NodePattern beauty = N.form("beauty|plenty|mercy|pity|fancy|bounty|duty");
    return or(
      N.form("full?(y|ness?)?").markAs("Full").and(afterSkipping(noSpaceHyphen, N.form("(un)?(use|power|wonder|care|meaning|peace|pain|harm|law|" +
        "success|help|event|grate|faith|aw|colou?r|thought|hope|mind|insight|play|fear|fruit|youth|" +
        "doubt|joy|cheer|sin|" +
        "impact|dread|wrong|shame|truth|purpose|right|hate|will?|force|waste|skill?|master|fate|watch|" +
        "soul|resource|rest|hurt|wish|flavou?r|bliss|health|deceit|art|" +
        "venge|resent|sorrow|fright|mourn|wist|tear|gain|need|suspecse|prayer|forget|woe|worship|lust|spite|glee|delight|thank|" +
        "(beaut|plent|merc|pit|fanc|bount|dut)[iy])" +
        "|(dis)?(respect|grace|taste)").markAs("X").andNot(N.form("will").withHead("aux", possiblyConj(
        N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))
        .noDependents("cop|aux|aux:pass", N.before("X"))))))
        .andOr(
          N.withHead("advmod|obj|xcomp|amod|goeswith", skipUp("ccomp",
            N.alreadyMarkedAs("X"))).noDependents(),
          N.withPrevSibling(N.alreadyMarkedAs("X"))
           .withHeadRelation("advmod|amod|compound"),
          N.withDependent("obl:npmod|compound", N.alreadyMarkedAs("X"))),
        N.form("full?s?").and(afterSkipping(noSpaceHyphen, N.form("hand|mouth|spoon|hope").noDependents("nmod:poss").markAs("X")))
    ).and((post, match) -> {
        Node x = match.getMarkedNode("X");
        // replace('y','i') applies only to the listed stems: "beauty full" -> "beautiful", "duty
        // full" -> "dutiful".
        String xForm = beauty.matches(x) ? x.lowForm().replace('y', 'i') : x.lowForm();
        // The suffix follows the second token: "care fully" -> "carefully", "care fulness" ->
        // "carefulness", "hand fuls" -> "handfuls", and anything else -> "careful".
        String concat = fully.matches(post) ? xForm + "fully" :
          fulness.matches(post) ? xForm + "fulness" :
            fuls.matches(post) ? xForm + "fuls" :
              xForm + "ful";
        return match.withCorrector(NodeCorrector.replaceNodes(x, post, concat))
          .withMessage("Did you mean '" + concat + "'?");
      });
  }

  /**
   * Replaces hyphens that should be spaces: "double-click" before a noun with a determiner or
   * possessive, and "per-capita". It also rewrites "vice-versa", or a variant with "a" between
   * hyphens, to "vice versa", spelling "vice" correctly.
   */
  private static NodePattern hyphenToSpace() {
    return or(or(CommonPatterns.noSpaceHyphen.inFormSequence(1, new String[]{"double", "-", "click"})
          .reportEverythingTouched()
          .directlyBefore(N.withDependent("det|nmod:poss"))
          .message("'Double click' as a noun is spelled with a space"),
        CommonPatterns.HYPHEN_NODE.inFormSequence(1, new String[]{"per", "-", "capita"}).reportEverythingTouched()
          .message("'per capita' is spelled with a space"))
          .correct(NodeCorrector.replace(" ")),
      N.form("vi[cs]e").andOr(
        N.directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(N.form("versa").markAs("Versa"))),
        N.and(beforeSkipping(HYPHEN_NODE, N.form("a").and(
          beforeSkipping(HYPHEN_NODE, N.form("versa").markAs("Versa")))))
      ).correct(replaceNodes(anchor(), marked("Versa"), "vice versa"))
        .message("'vise versa' is spelled with a space"));
  }

  /**
   * Removes a tight hyphen after "very" or an "-ly" adverb that modifies the following adjective:
   * "highly-rated" -> "highly rated". The message depends on whether the adverb ends in "-ly".
   */
  private static NodePattern lyAdverbLike() {
    // The adverb must not itself follow a tight hyphen, which keeps longer hyphen chains intact.
    return noSpaceHyphen.directlyBefore(N.withHeadRelation("amod").markAs("Head").includeIntoReport())
      .directlyAfter(N.pos("RB").form("very|.+ly").withHead("advmod", N.alreadyMarkedAs("Head"))
        .andNot(N.directlyAfter(noSpaceHyphen)).markAs("Adv")
        .includeIntoReport())
      .and(n ->
        !n.tree().treeSupport().tagToken(n.neighbor(-1).lowForm() + "-" + n.neighbor(1).lowForm()).hasPos(".*")
      ).andNot(N.inFormSequence(1, "very", "-", "large", "-", "scale"))
      .andNot(N.inFormSequence(1, "fully", "-", "featured")).includeIntoReport()
      .correct(NodeCorrector.replace(" "))
      .andOr(
        N.form(".+ly").message("Adverbs ending with 'ly' don’t require hyphens"),
        N.message("The adverb '$Adv' doesn’t require a hyphen")
      );
  }

  /**
   * Replaces a tight hyphen in three fixed pairs with the joined word: "every-day" before a
   * compound, a blacklist-type word before "list", and "high-light(ing)". prev and next are the
   * tokens on either side of the hyphen.
   */
  private static NodePattern hardCodedExcessiveHyphen() {
    return noSpaceHyphen.andOr(
      N.inFormSequence(1, "every", "-", "day").directlyBefore(compound),
      N.directlyAfter(blackListAdj).directlyBefore(N.lemma("list")),
      N.directlyBefore(N.lemma("light(ing)?")).directlyAfter(N.form("high"))
    ).reportEverythingTouched().and(custom((hyphen, match) -> {
      Node prev = Objects.requireNonNull(hyphen.prevNode());
      Node next = Objects.requireNonNull(hyphen.nextNode());
      // The joined form is the lower-case concatenation of the two sides, as in "every-day" ->
      // "everyday".
      String concat = prev.hasForm("wal") ? "Walmart" :
        prev.lowForm() + next.lowForm();
      return match.withCorrector(NodeCorrector.replaceNodes(prev, next, concat))
        .withMessage("'" + concat + "' is normally written as one word");
    }));
  }

  /**
   * Hyphenates words after common prefixes. The first group joins a prefix with a nominal word and
   * offers both the hyphenated and the joined spelling. The last alternative handles suspended
   * prefixes: "pre and post-war" gets a hyphen inserted after "pre".
   */
  private static NodePattern commonlyHyphenatedPrefixes() {
    // Sentences that may be commands are excluded, since a prefix-like word there can be the
    // verb's object rather than a prefix.
    NodePattern possiblyImperative = or(
      ROOT.directlyAfter(EnglishTreePatterns.possiblyImperativeVB),
      N.withHead("conj", N.withHead("obj", EnglishTreePatterns.possiblyImperativeVB))
    );
    // The prefix must sit before its head or be a conjunct of a modifier, without other pre-head
    // dependents. It must not follow a number or hyphen, or be capitalised mid-sentence. "pro"
    // before a listed occupation is excluded. The second word must be able to be a noun or
    // adjective and not a preposition. Numeric cases such as "pre 1990s" or "mid 80s" are accepted
    // through the CD and decade regex branch.
    return or(or(
      possiblyConj(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|root|amod|flat"))
        //default prefix exceptions
        .directlyAfter(
          hyphPref.andNot(N.inFormSequence(0, new String[]{"non", "compos", "mentis"}))
            .andNot(N.inFormSequence(0, new String[]{"non", "new", "relic"}))
            .andNot(N.form("non").directlyBefore(N.noPos()))
            .andNot(N.inFormSequence(1, new String[]{"blog", "post"}))
            .andNot(N.inFormSequence(0, "post", "form"))
            .andNot(N.inFormSequence(3,"more|less", "than", "a", "half"))
            .andOr(or(N.beforeHead(), N.withHead("conj", N.withHeadRelation("case|compound|advmod|obl")))
                .noDependents(N.noHeadRelation("cc|punct|det").beforeHead()),
            ROOT.withDependent("compound|flat", N.directlyAfterHead()))
            .noLabel(".*")
            .andNot(N.directlyAfter(or(N.withHeadRelation("nummod"), N.pos("ORD"), CommonPatterns.HYPHEN_NODE)))
            .noFormCaseSensitive("Pro")
            .andNot(CommonPatterns.capitalizedMiddle)
            .andNot(N.formCaseSensitive("Meta").directlyBefore(N.label("EVENT")))
            .noHeadRelation("nsubj.*")
            .andNot(N.form("pro").inPhrase(N.lemma("artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee" +
              "|farmer|soldier|student|teacher|admin(istrator)?|professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|" +
              "careerist|governor|warden|principal|harbormaster|conductor|officer|captain|superintendent|senior|official|philosopher|logician|scientist|architect|dean|mayor|" +
              "specialist|analyst|notary|registrar|clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|lecturer|representative|librarian|" +
              "commandor|CEO|manager|deputy|executive|agent|ambassador|nurse|midwife|secretary|master|bachelor|associate|ranking|tip|trick|feature|development")))
            .andNot(N.form("pro").directlyBefore(lastWord.form("only")))
            .andNot(N.inFormSequence(0, new String[]{"half", "way|less"}))
            .andNot(N.inFormSequence(0,new String[]{"mid", "vowels?|century"}))
            .markAs("Prefix")
        ).potentialPos("NNP?S?|JJ.*")
            .noPos("IN")
            .andNot(possiblyImperative)
            .andNot(N.lemma("model|office").directlyAfter(N.form("post")))
            .andNot(N.formCaseSensitive("Programming").directlyAfter(N.formCaseSensitive("Meta")).directlyBefore(N.formCaseSensitive("System")))
            .andNot(N.lemma("file|declaration|override|function|issue|tag|modifier").directlyAfter(N.form("meta")))
        ,
        not(CommonPatterns.capitalizedMiddle).form("time")
            .withHeadRelation("compound")
            .directlyAfter(N.form("part").markAs("Prefix")),
        or(N.pos("CD").withHeadRelation("nummod").beforeHead()
          , N.form("(\\d\\d)?\\d0s")).directlyAfter(N.form("pre|post|mid").markAs("Prefix")))
        .and(hyphenateWithPrev)
        .and(concatWithPrev),
      hyphPref.markAs("Prefix").directlyBefore(
        N.form("and|or|to").and(beforeSkipping(N.pos("DT"),
          hyphPref.directlyBefore(noSpaceHyphen)))
      ).correct(NodeCorrector.insertAfter("-"))
    ).message("Words after '$Prefix' are usually written with a hyphen");
  }

  /**
   * Hyphenates two direction words in a row, such as "north east", and adds the joined spelling
   * when the tagger and spellchecker know it.
   */
  private static NodePattern directions() {
    // includeIntoReport on both uses of dir puts both words into the report.
    NodePattern dir = N.form("(north|south|east|west)(ern|ly|wards?)?").andNot(capitalizedMiddle).includeIntoReport();
    return dir.directlyAfter(dir)
        .and(hyphenateWithPrev)
        .and(concatWithPrev)
        .message("Compound directions are usually written with a hyphen");
  }

  /**
   * Hyphenates two-word colours: a colour modifier after another colour, after an oblique noun
   * directly before it, or in "brick red". It also covers "light", "dark" or "snow" before a
   * colour used as a copular predicate.
   */
  private static NodePattern colors() {
    return color.andOr(
      N.withHeadRelation("amod").directlyAfter(or(color, N.pos("NN").withHeadRelation("obl.*").directlyBeforeHead(),
        N.inFormSequence(0, "brick", "red"))),
      N.directlyAfter(N.form("light|dark|snow").includeIntoReport()).withDependent("cop")
    ).and(hyphenateWithPrev)
      .message("Multi-word colors are usually written with a hyphen");
  }

  // Participles preceded by a modifying word that should be joined to them with a hyphen
  private static NodePattern modifiedParticiple() {
    // A participle that is the sentence root and could also be a simple past is likely a finite
    // verb. It is excluded unless it has a copula.
    NodePattern misparsedFiniteClause = ROOT.and(markedNodeMatches("Participle", N.potentialPos("VBD")));
    // Branches, in order: an adjectival participle with a non-adverb modifier directly before it;
    // a participle after specific first words ("well", "much", "clean", nouns in compounds); fixed
    // second words such as "limited", "handed", "based", "shaped", "made", "speaking", "fuelled"
    // and "coloured"; "mass" + gerund; "open source(d)"; adjectival gerunds after an adverb or
    // noun modifier; and "high/low" + gerund. Shared exclusions follow, then both hyphenated and
    // joined corrections are attached.
    return or(N.withHeadRelation("amod").directlyBeforeHead().potentialPos("VBN").withDependent("amod", N
                .directlyBeforeHead().andNot(N.onlyPos("RB")).andNot(couldBeImperative)
                .noForm("public|real|mobile|.+nical|under|custom").noPotentialPos("VBD").trace("amod+VBN")),
              N.beforeHead().markAs("Participle")
                .withHead("amod", or(not(misparsedFiniteClause), N.withDependent("cop"))).potentialPos("VBN")
                .includeIntoReport()
                .directlyAfter(N.markAs("First").beforeHead().noDependents().includeIntoReport()
                                 .andOr(N.form("well|ill|little|above|below|live|primary|secondary").withHeadRelation("amod|advmod")
                                          .andNot(N.directlyAfter(N.form("no[tn]"))),
                                        N.inFormSequence(0, "much", "needed"),
                                        N.inFormSequence(0, "clean", "shave[dn]"),
                                        N.form("long|short").withHead("advmod|compound", N.lemma("live|establish")),
                                        N.inFormSequence(0, "custom", "built|defined"),
                                        N.form("top|bottom|left|right").withHead("advmod|obl:npmod", N.lemma("place|position")),
                                        N.withHeadRelation("amod").pos("NN").noPotentialPos("VBG|JJS?").noForm("default")
                                          .andNot(capitalizedMiddle),
                                        compound.potentialPos("CD"),
                                        N.directlyBeforeHead().pos("NN")
                                          .andOr(compound.noForm("custom").andNot(N.potentialPos("VBP?").directlyAfter(N.form("to")))
                                                   .andNot(N.withPrevSibling(N.directlyBefore("First"))),
                                                 N.withHead("obl:npmod|nummod", N.withHead("amod", or(N.withDependent("amod|case|det", N.before("Participle")),
                                                                                                      N.directlyAfter(N.withHeadRelation("det").beforeHead())))).andNot(aBit)),
                                 capitalizedMiddle.directlyBefore(N.form("born|driven"))))
                .andNot(capitalizedMiddle)
                .andNot(N.directlyBefore(or(HYPHEN_NODE, quotations))).andNot(N.withNeighbor(-2, quotations))
                .noForm("rented|failed|set").andNot(N.inFormSequence(1, "pun", "intended"))
                .andNot(N.inFormSequence(1, "hand", "written")).trace("VBN after specific word"),
              N.form("limited").withHeadRelation("amod").directlyAfter(N.beforeHead().withHeadRelation("compound")),
              N.inFormSequence(1, "even|one|two|right|left|empty|heavy|red|high|single|ham", "handed").withDependent("amod|nummod|advmod", N.directlyBeforeHead()).noDependents("obl.*|nmod", N.withDependent("case", N.form("to|by"))),
              N.form("based").withDependent("obl:npmod|compound", N.directlyBeforeHead().pos("NNP?")),
              N.form("shaped").withDependent("advmod|amod", N.directlyBeforeHead().pos("NN")),
              N.form("made").withDependent("advmod|obl:npmod", N.directlyBeforeHead().potentialPos("NN").noPos("DT"))
                .andOr(N.withDependent("cop|aux:pass").noDependents("xcomp"), N.withHeadRelation("amod"))
                .noDependents(N.withHeadRelation("compound:prt").directlyAfterHead()),
              N.pos("VBG").noPos("NN").includeIntoReport().directlyAfter(N.form("mass").includeIntoReport()),
              N.form("speaking").withHeadRelation("amod").withDependent("compound", capitalized.directlyBeforeHead().label("LANGUAGE")),
              N.form("fuell?ed").withHeadRelation("amod|conj").directlyAfter(N.pos("NN")),
              N.form("colou?red").withHeadRelation("amod").directlyBeforeHead().withDependent("amod|obl:npmod", N.directlyBeforeHead().noDependents()),
              N.lemma("source").pos("VB[NG]").directlyAfter(N.form("open")),
              N.withHeadRelation("amod").potentialPos("VBG").noDependents(not(N.withHeadRelation("conj")).afterHead()).includeIntoReport()
                .directlyAfter(N.directlyBeforeHead().noDependents().includeIntoReport()
                                 .andOr(N.form("all|fast|slow").withHeadRelation("advmod"),
                                        N.potentialPos("NN").andOr(compound.noForm("AI|out"),
                                                                   N.withHead("obl.*", N.directlyBeforeHead().withHead(N.noHeadRelation("nsubj").markAs("Head")
                                                                                                                         .withDependent("det", N.markAs("Det"))))).andNot(couldBeImperative).andNot(aBit),
                                        N.pos("RBR").noForm("more|less")))
                .andNot(nounLikeGerund)
                .andNot(N.inFormSequence(1, "string", "interning"))
                .andNot(N.inFormSequence(1, "core", "underlying"))
                .andNot(N.inFormSequence(1, "coverage", "filtering"))
                .andNot(N.inFormSequence(1, "type", "narrowing"))
                .andNot(N.inFormSequence(1, "code|pattern", "reformatting|matching"))
                .andNot(N.inFormSequence(1, "variable", "holding"))
                .andNot(N.inFormSequence(1, "gradient", "boosting"))
                .trace("VBG participle"),
              N.potentialPos("VBG").potentialPos("JJ").directlyAfter(N.form("high|low").beforeHead())
                .andOr(N.withHead("amod", N.pos("NNS?")).beforeHead(),
                       N.withDependent("conj", N.pos("NNS?").markAs("Noun")).before("Noun"))
                .trace("high-low VBG")
    ).andNot(beforeSlashOrParenth).andNot(blackList)
      .andNot(N.directlyAfter(N.noPos())).andNot(N.directlyAfter(N.form("trough").directlyAfter(N.lemma("go"))))
      .andNot(N.form("paid").directlyAfter(capitalizedMiddle))
      .andNot(N.pos("VBN").directlyAfter(N.form("common|initial")))
      .andNot(N.inFormSequence(1, "free", "limited"))
      .andNot(N.inFormSequence(1, "world", "shared"))
      .andNot(N.inFormSequence(1, "book", "printed", "market"))
      .andNot(N.inFormSequence(0, "coding", "agent"))
      .and(hyphenateWithPrev).and(concatWithPrev)
      .message("Participles after modifying words are usually written with a hyphen")
      .and((node, match) -> match.concedingToOtherGrammarCheckers());
  }

  private static NodePattern modifiedNoun() {
    // Relations that link the first word of a two-word modifier to the second.
    String compPartRel = "amod|compound|det|case|nummod";

    // Two-word modifiers before a noun. The second word is a real compound or an amod directly
    // before its head, with the first word linked directly before it or through a coordination.
    // The pair must be one of the listed shapes ("single" + time unit, "all", "high", "low",
    // "cut", "dual" or "per" + noun, fixed pairs like "long term", and "all" + plural noun). A
    // following slash blocks the match, and hyphenateWithPrev builds the fix.
    NodePattern twoWords =
      or(CommonPatterns.skipConjUp(realCompound),
         N.withHeadRelation("amod").directlyBeforeHead()).andOr(
        N.withDependent(compPartRel, N.directlyBeforeHead()),
        not(N.directlyAfter(HYPHEN_NODE)).andOr(
          N.withPrevSibling(N.withHeadRelation(compPartRel).withDependent("conj")),
          N.withDependent(compPartRel, N.withDependent("conj")))
      ).andOr(
        timeUnits.directlyAfter(N.form("single")),
        N.potentialPos("NN").directlyAfter(
          N.form("all|high|low|cut|dual|per")
            .andNot(CommonPatterns.capitalizedMiddle)
            .andNot(CommonPatterns.inAllCapitalizedSentence)
            .andNot(N.directlyBefore(CommonPatterns.capitalizedMiddle))
            .andNot(N.directlyAfter(HYPHEN_NODE))
        ).noForm("rpm")
               .andNot(N.directlyAfter(N.form("all")).andNot(N.directlyBeforeHead().andNot(N.directlyBefore(N.pos("NNS")))))
               .andNot(N.inFormSequence(1, "high", "school|contrast|education|light|confidence"))
               .andNot(N.inFormSequence(1, "per", "capita"))
               .andNot(N.inFormSequence(1, "per", "cent|build"))
               .andNot(N.inFormSequence(1, "per", "issue", "type"))
               .andNot(N.inFormSequence(1, "per", "code", "review"))
               .andNot(N.inFormSequence(1, "all", "tool", "windows?"))
               .andNot(N.inFormSequence(1, "dual", "user", "accounts?"))
               .andNot(N.directlyAfter(N.form("high|low")).beforeHead().withHead(N.lemma("footprint|value|.*sensitivity|(dis)?satisfaction|deviancy|rate|score|voltage|time|frequency|coverage|usage|requirement|level|limit|output|.+ness|performance|factor|use|consumption|quality|number|speed"))),
      N.inFormSequence(1, "left|right|first|second", "hand"),
      N.inFormSequence(1, "world|first|second|working|upper|middle|low(er)?", "class").andNot(N.directlyBefore(N.onlyPos("VBG").directlyBeforeHead())),
      N.inFormSequence(1, "late|long|short", "term"),
      N.inFormSequence(1, "true", "crime"), // "A true-crime story"
      N.inFormSequence(1, "prime", "time"), // "This sandwich is Prime time"
      N.inFormSequence(1, "write", "protect"), // "The tab is write protected."
      N.inFormSequence(1, "full", "text|screen"), // "These are full text articles", "full screen mode"
      N.inFormSequence(1, "first|second|third", "person"),
      N.inFormSequence(1, "black|white", "hat"),
      N.inFormSequence(1, "same|opposite", "sex"),
      N.inFormSequence(1, "open", "heart|plan"),
      N.inFormSequence(1, "on|off", "page|screen"),
      N.inFormSequence(1, "same|full|current|present|whole|modern|multi", "day").andNot(N.withNeighbor(-3, N.form("in"))), // "The modern day world", but avoid "All that is now retrospective in the present day"
      N.inFormSequence(1, "red", "light").directlyBefore(N.lemma("area|community|district|street|zone")),
      N.inFormSequence(1, "near", "death").withHead(N.lemma("experience")), // the exact form "near-death experience"
      N.form("wheel|duty|edge|look|profit").noDependents("case", N.directlyBeforeHead().directlyAfter(N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")))
                  .andNot(N.formCaseSensitive("Edge"))
                  .andNot(N.inFormSequence(0, "edge", "locations?|cases?")) // "Must consider different edge locations"
                  .andNot(N.inFormSequence(1, "dark|light", "look"))
                  .andNot(N.inFormSequence(1, "mouse|cog", "wheel"))
      , N.pos("NNS").directlyAfter(N.form("all").andNot(CommonPatterns.capitalizedMiddle).andNot(CommonPatterns.inAllCapitalizedSentence))
        .withHead(not(Semantics.allowedCompoundPluralHead))
        .andNot(Semantics.potentiallyNamedCompoundPlural)
        .andNot(allHandsOnDeck),
      N.inFormSequence(1, "work", "life").withHead("compound", N.form("balance|conflict")).andNot(CommonPatterns.capitalizedMiddle),
      N.form("headed").beforeHead(),
      N.inFormSequence(1, "lithium", "ion")
    ).noLemma("customi[sz]ation").directlyBefore(not(CommonPatterns.slash)).and(hyphenateWithPrev).and((n, m) -> m.concedingToOtherGrammarCheckers());

    // Fixed word + particle or word + adjective modifiers such as "top down", "bottom up", "stand
    // alone" and "set top". Also "X only" after a compound. They must modify a following noun,
    // either as a particle or modifier of a pre-head word, as an amod before a noun, or directly
    // before a noun. Both hyphenated and joined fixes are offered.
    NodePattern topDown = or(
      N.inFormSequence(1, "top", "down"),
      N.inFormSequence(1, "bottom|push|toss|stand", "up"),
      N.inFormSequence(1, "mail", "in").directlyBefore(
        N.lemma("ballot|contest|fraud|giveaway|promotion|rebate|survey|sweepstake|vote|voter|voting")
      ),
      N.inFormSequence(1, "money", "back"),
      N.inFormSequence(1, "easy", "going"),
      N.inFormSequence(1, "hard", "working"),
      N.inFormSequence(1, "wide", "screen|mouthed"),
      N.inFormSequence(1, "whole", "hearted(ly)?|grain"),
      N.inFormSequence(1, "hands", "on").withHead("compound:prt", EnglishTreePatterns.compound),
      N.inFormSequence(1, "on", "off"),
      N.inFormSequence(1, "no", "go|fly|fault|haggle").andNot(N.directlyBefore(N.form("away"))),
      N.inFormSequence(1, "set", "top").withHead("amod|compound", N.lemma("box|decoder|device|player|terminal|TV")),
      N.formCaseSensitive("app|ear").directlyAfter(N.form("in")).withHead(N.noDependents("amod", N.form("logged"))),
      N.inFormSequence(1, "stand", "alone"),
      readOnly,
      N
        .form("only")
        .andOr(
          N
            .directlyBeforeHead()
            .directlyAfter(
              EnglishTreePatterns
                .compound
                .noDependents(
                  "amod",
                  N.directlyBeforeHead()
                )
            ),
          N
            .withHead(
              "advmod",
              EnglishTreePatterns
                .compound
            )
            .directlyAfterHead()
        )
        .andNot(
          N
            .directlyAfter(
              CommonPatterns.capitalizedMiddle
            )
        )
    ).andOr(
      // Pattern should also match a noun that is also compound:prt to a verb: "kick off game".
      N.directlyAfterHead().withHead("compound:prt|advmod|compound|obl:npmod", N.beforeHead().withHeadRelation("amod|compound")),
      N.withHead("amod", N.pos("NN.*")).beforeHead(),
      N.directlyBefore(N.pos("NN.*"))
    ).and(hyphenateWithPrev).and(concatWithPrev);

    // The fused "audioguide" used as a modifier before a noun is rewritten to "audio-guide".
    NodePattern oneWordInsertHyphen = N.form("audioguide").withHead("amod|compound", N.pos("NNS?")).beforeHead().correct(NodeCorrector.replace("audio-guide"));

    // The third word of "First connector Third". The connector (cc, case or mark) is a letter word
    // directly before it and directly after the word marked "First", so the three tokens are
    // adjacent.
    NodePattern third = not(CommonPatterns.capitalizedMiddle).markAs("Third")
                                                             .withDependent("cc|case|mark", CommonPatterns.letterWord.directlyBeforeHead().directlyAfter("First"));
    // Three-word modifiers whose first word is the syntactic head, such as "door to door" or "cut
    // and paste". The first word sits before its head with the third word attached to it.
    // Tail-of-range cases like "ratio of … to" and "long by wide" are excluded, and
    // hyphenateWith2Next joins all three.
    NodePattern threeWordsHeadFirst = or(
      realCompound,
      N.withHeadRelation("amod|advmod")).andNot(CommonPatterns.capitalizedMiddle).beforeHead().markAs("First")
      .andOr(
        N.withDependent("conj|nmod|advcl|obl", third),
        N.withNextSibling(third.beforeHead())
      ).noDependents("nummod").noDependents("amod", N.beforeHead()).noDependents("nmod", N.after("Third"))
      .andNot(
        N.directlyBefore(N.form("to"))
          .and(
            CommonPatterns
              .skipUp(
                ".*",
                N.withHead(
                  N.inFormSequence(0, "ratio", "of")
                )
              )
          )
      )
      .andOr(
        N.pos("NN.*").directlyBefore(
          N.form("to|by|over").withHead(
            "case",
            N.pos("NN.*")
              .andNot(
                N.directlyBefore(N.pos("VBN").withHeadRelation("amod"))
              )
              .andNot(N.directlyBefore(NodePattern.ROOT))
          )
        ).noDependents("conj").andNot(N.inFormSequence(0, "long", "by", "wide")),
        N.inFormSequence(0, "end", "of"),
        N.inFormSequence(0, "cut", "and", "paste"),
        N.inFormSequence(0, "down", "and", "out"),
        N.inFormSequence(0, "do", "or", "die"),
        N.inFormSequence(0, "make", "or", "break"),
        N.inFormSequence(0, "mom", "and", "pop"),
        N.inFormSequence(0, "chicken", "and", "egg"),
        N.inFormSequence(0, "up", "and", "coming"),
        N.inFormSequence(0, "head", "to", "head"),
        N.inFormSequence(0, "soon", "to", "be")
      )
      .and(hyphenateWith2Next);

    // Three-word modifiers whose last word is the head. Either a case-marked word followed by a
    // preposition and the "Third" word, as in "out of town", or the fixed shapes "dog eat dog" and
    // "not so/too" + adjective before a noun. Number ranges, "as to", "according to", "such as"
    // and some "out of" uses are excluded.
    NodePattern threeWordsHeadLast = or(
      N.withHead(
        "case",
        N.anyPos()
          .andNot(CommonPatterns.capitalizedMiddle)
          .markAs("Third")
      )
      .andNot(
        N.inFormSequence(
          1,
          "\\d+", ".*", ".*", "\\d+"
        )
      )
      .andNot(N.inFormSequence(0, "as|according", "to"))
      .andNot(N.inFormSequence(0, "such", "as"))
      .andNot(
        N.inFormSequence(0, "out", "of").andOr(
          N.directlyAfter(EnglishTreePatterns.number),
          N.withNeighbor(2, N.pos("PRP")),
          N.inFormSequence(1, ".*", "out", "of", "bounds", "exception")
        )
      ).andNot(
        N.inFormSequence(1, "of", "up", "to").withNeighbor(2, N.pos("CD"))
      )
      .directlyBefore(N.pos("IN"))
      .withNeighbor(2, N.alreadyMarkedAs("Third"))
      .and(
        markedNodeMatches(
          "Third",
          or(
            realCompound,
            N.withHeadRelation("nmod")
              .directlyBefore(
                N.pos("NNS?").noPos("CD")
              )
          )
        )
      ),
      or(
        N.inFormSequence(0, "dog", "eat", "dog"),
        N.inFormSequence(0, "not", "so|too").withNeighbor(2, N.pos("JJ").noPos("DT"))
      )
      .withNeighbor(3, N.pos("NN.*").markAs("Head"))
      .inPhrase(N.alreadyMarkedAs("Head"))
    ).and(hyphenateWith2Next);

    // Four-word idioms. Known ones ("all hands on deck", "state of the art", "out of the
    // box/blue/way") get fixed hyphenated replacements. The general "X out of Y" shape keeps the
    // written forms: a first word "two" with "three" three tokens on gives "two-out-of-three".
    NodePattern fourWords = or(
      or(
        N.withHeadRelation("compound|[an]mod").beforeHead(),
        N.withHead(
          N.withHeadRelation("amod").beforeHead()
        )
      ).andOr(
        allHandsOnDeck.correct(
          NodeCorrector.replaceNodes(
            NodePointer.neighbor(-1),
            NodePointer.neighbor(2),
            "all-hands-on-deck"
          )
        ),
        N.inFormSequence(
          0,
          "state", "of", "the", "art"
        ).correct(
          NodeCorrector.replaceNodes(
            NodePointer.anchor(),
            NodePointer.neighbor(3),
            "state-of-the-art"
          )
        ),
        N.inFormSequence(
          3,
          "out", "of", "the", "blue|box|way"
        ).and(
          (n, m) -> m.withCorrector(
            NodeCorrector.replaceNodes(
              n.neighbor(-3),
              n,
              "out-of-the-" + n.lowForm()
            )
          )
        )
      ),
      N.markAs("Start").andOr(
        N
          .withHeadRelation(
            "compound|[an]mod"
          )
          .beforeHead(),
        N.withHeadRelation(
          "obj"
        )
        .withNextSibling(
          N.withHeadRelation("obj")
        )
      )
      .inFormSequence(
        0,
        ".*",
        "out",
        "of"
      )
      .noDependents(
        N.beforeHead().noHeadRelation(
          "det"
        )
      ).withNeighbor(
        3,
        or(
          N.withHead(N.alreadyMarkedAs("Start")),
          N.potentialPos("NNS?").directlyBeforeHead()
        )
      )
      .and(
        (n, m) -> m.withCorrector(
          NodeCorrector.replaceNodes(
            n,
            n.neighbor(3),
            n.form() + "-out-of-" + n.neighbor(3).form()
          )
        )
      )
    );

    // A "making"/"taking" noun with a compound directly before it, as in "decision making" ->
    // "decision-making".
    NodePattern ingNoun =
      N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").form("making|taking")
        .withDependent("compound", N.directlyBeforeHead())
        .and(hyphenateWithPrev);

    // The gerund-noun case has its own message; every other branch reports it as a compound
    // adjective. The trace labels name each branch.
    return
      or(
        ingNoun.message(
          "This compound noun is usually written with a hyphen"
        ),
        or(
          twoWords.trace("two words"),
          oneWordInsertHyphen.trace("oneWordInsertHyphen"),
          topDown.trace("top down"),
          threeWordsHeadFirst.trace("threeWordsHeadFirst"),
          threeWordsHeadLast.trace("threeWordsHeadLast"),
          fourWords.trace("4 words"),
          simpleToUse.and(hyphenateWith2Next)
        ).message(
          "Compound adjectives are usually written with a hyphen"
        )
      );
  }

  /**
   * Matches a clause verb with a determiner before it and an oblique whose case word lies between
   * them, as in "a stay at home parent". hyphenateWith2Next joins the verb, preposition and noun.
   * Quoted text is skipped.
   */
  private static NodePattern verbPrepObl() {
    return N.withHeadRelation("csubj|acl").beforeHead()
             .andOr(N.withDependent("det"), N.withPrevSibling(N.withHeadRelation("det"))).markAs("First")
             .withDependent("obl", or(N.withDependent("compound", N.directlyBeforeHead().markAs("Third")), N.markAs("Third"))
               .withDependent("case", N.directlyBefore("Third").directlyAfter("First")))
             .potentialPos("VB")
             .andNot(CommonPatterns.insideQuotes)
             .and(hyphenateWith2Next)
             .message("Compound adjectives are usually written with a hyphen");
  }

  /**
   * Matches "all" between a verb-like compound and the noun it modifies, as in "a catch all
   * solution". hyphenateWithPrev joins the verb with "all", and the verb is marked for the
   * "$Verb-all" message.
   */
  private static NodePattern verbObjectNoun() {
    return N
      .form("all")
      .andOr(
        N
          .directlyBeforeHead()
          .withHeadRelation("det"),
        N
          .withHeadRelation("obj")
          .directlyAfterHead()
      )
      .directlyBefore(
        N.pos("NN.*")
          .markAs("Head")
      )
      .directlyAfter(
        N
          .potentialPos("VB")
          .withHead(
            "compound",
            N.alreadyMarkedAs("Head")
          )
          .andNot(CommonPatterns.capitalizedMiddle)
          .markAs("Verb")
      )
      .and(hyphenateWithPrev)
      .message("'$Verb-all' compound adjective is usually written with a hyphen");
  }

    /**
     * Hyphenates a noun followed by a modifying adjective, such as "sugar free" or "time
     * consuming". The adjective is either one of the listed words or an "-able/-ible" word that
     * cannot be a noun. The noun must modify it as obl:npmod or compound and not be a name pair.
     * The adjective must be a copular predicate or modify something. Fixed pairs such as "low
     * key", "hands on" and "first aid" are added as separate alternatives.
     */
    private static NodePattern frontModifiedAdjective() {
        return or(
                or(
                    N.form("free|breaking|friendly|specific|long|first|last|aware|centric|resistant|repellent|critical|bound(ed)?|consuming|limited|dependent|saving|(in)?sensitive")
                        .andNot(CommonPatterns.inAllCapitalizedSentence)
                        .andNot(CommonPatterns.capitalizedMiddle.noForm("specific").directlyAfter(CommonPatterns.capitalizedMiddle))
                        .andNot(N.inFormSequence(1, "AI", "free", "plan|tier")),
                    N.form(".*[ai]ble").noPotentialPos("NN.*").noForm("repeatable|loadable")
                        .noDependents(not(PUNCT).andNot(N.withHeadRelation("conj")).afterHead())
                        .andNot(N.directlyAfter(CommonPatterns.skipConjUp(N.withHeadRelation("nsubj(:pass)?|obj|obl"))))
                        .andNot(N.inFormSequence(2, "no", "longer", ".*"))
                ).directlyAfter(
                    N.potentialPos("NNS?").markAs("Prev")
                        .andOr(
                            N.directlyBeforeHead().withHeadRelation("obl:npmod"),
                            CommonPatterns.skipConjUp(N.beforeHead().withHeadRelation("obl:npmod")),
                            secondConjPart.and(markedNodeMatches("Head", N.pos("NNP?"))).directlyBefore(N.withHeadRelation("amod")),
                            compound.noDependents()
                                .andNot(N.directlyAfter(quotations))
                                .andNot(N.withNeighbor(2, N.withHeadRelation("amod"))).noForm("default")
                                .andNot(N.withNextSibling(compound.beforeHead()))
                        )
                        .andNot(CommonPatterns.capitalized.directlyAfter(CommonPatterns.capitalized))
                        .andNot(CommonPatterns.capitalizedMiddle.directlyBefore(not(CommonPatterns.capitalized)))
                        .and(CommonPatterns.possiblyConj(N.noDependents("amod|nummod|det|case", N.beforeHead())))
                ).andOr(
                    N.withDependent("cop").noPos("VBG"),
                    CommonPatterns.possiblyConj(N.withHead("amod|advmod|advcl", N.markAs("AdjHead")))
                        .noDependents("case")
                        .andNot(markedNodeMatches("Prev", couldBeImperative).and(markedNodeMatches("AdjHead", ROOT))),
                    N.withHead("conj", N.withHead("obl", N.pos("JJ.*").withDependent("cop"))),
                    N.withHead("conj", N.pos("JJ.*").noPos("VBG").withDependent("cop"))
                ).potentialPos("JJ|RB"),
                N.form("engined").directlyAfter(N.pos("JJ").directlyBeforeHead().withHeadRelation("amod|compound")),
                N.form("average|median").beforeHead()
                    .directlyAfter(N.form("above|below").directlyBeforeHead().withHeadRelation("advmod|case")),
                N.inFormSequence(1, "low", "key"),
                N.inFormSequence(1, "drop", "dead").directlyBeforeHead().withHead("advmod|amod", N.pos("JJ")),
                N.inFormSequence(1, "hands", "on")
                    .andOr(N.withDependent("cop"), N.withHeadRelation("goeswith|fixed"), N.withHead("amod|compound", compound)),
                N.inFormSequence(1, "picture|pitch|pixel|postcard|letter|inch|note", "perfect")
                    .withDependent("advmod|obl:npmod|compound", N.directlyBeforeHead()),
                N.inFormSequence(1, "first", "aid")
                    .withHead("amod|compound", N.pos("NNS?")).beforeHead()
                    .andNot(CommonPatterns.capitalizedMiddle)
            ).includeIntoReport()
            .directlyAfter(N.includeIntoReport())
            .message("Compound adjectives are usually written with a hyphen")
            .trace("front modified adjective")
            .and(hyphenateWithPrev);
    }

    private static NodePattern adjectiveWithNumber() {
        // Plural nouns that should become singular after a number; fraction denominators ("two
        // thirds") are excluded.
        NodePattern toSingularize = N.potentialPos("NNS").andNot(Semantics.fractionDenominator);
        // A token directly after a number; used to walk back over multi-word numbers.
        NodePattern afterCD = N.directlyAfter(N.pos("CD"));
        // Matches a noun modifier directly after a number, a number-like word or
        // "many/few/several", so the pair can be hyphenated, as in "ten year plan". The number is
        // marked "Num". Unit abbreviations such as "km", "kg" or "Hz" are excluded by the regex.
        // The attachments and the long andNot list narrow the match to modifier uses and drop
        // lists, product names, versions and similar cases.
        return CommonPatterns.possiblyConj(
                or(
                    realCompound,
                    N.withHeadRelation("amod")
                )
            )
            .directlyAfter(
                or(
                    manyFewSeveral.withHeadRelation("amod")
                        .andNot(
                            aFew.withHead(
                                N.pos("NNS").andNot(compound.andNot(Semantics.timeUnits))
                            )
                        ).andNot(
                            N.directlyBefore(N.withHead("compound", N.pos("NNS")))
                        ),
                    or(
                        number
                            .noForm(".*\\..*")
                            .noDependents(not(CommonPatterns.latinOrNumber).andNot(CommonPatterns.noSpaceHyphen).beforeHead())
                            .andNot(N.directlyAfter(N.form("all"))),
                        N.form("\\d+/\\d+"),
                        N.form("multi[mb]illion")
                    ).withHeadRelation("nummod|compound")
                ).markAs("Num")
            )
            .potentialPos("NNS?")
            .noForm("((da|[QRYZEPTGMkhdcm\u03bcnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|\u03a9|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)" +
                    "|MMBtu|lux|rad|grad|pt|mp[gh]|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy])")
            .andOr(
                markedNodeMatches("Num",
                    or(
                            N.directlyBeforeHead(),
                            N.beforeHead().andOr(
                                N.inFormSequence(0, "one", "stop", "shop"),
                                N.inFormSequence(0, ".*", "years?", "age"),
                                N.directlyBefore(or(
                                    N.form("baht|dollar|euro|pound|ruble|ether|bitcoin|rupee|peso|yen|yuan|franc|krone|zloty|forint|koruna|leu|naira|shilling|lira|rupiah|taka|dong|dram|lari|hryvnia|hryvna|dirham|dinar"),
                                    Semantics.progressUnit
                                ))
                            )
                        )
                ).andOr(
                    N.withHead(
                            N.withDependent(
                                "nmod:poss|det|compound",
                                N.before("Num")
                            ).noPos("NNS")
                    ),
                    N.form("day").withHead(N.lemma(".*week")),
                    N.lemma("bit|star|person|karat"),
                    N.form("baht|dollar|euro|pound|ruble|ether|bitcoin|rupee|peso|yen|yuan|franc|krone|zloty|forint|koruna|leu|naira|shilling|lira|rupiah|taka|dong|dram|lari|hryvnia|hryvna|dirham|dinar"),
                    Semantics.timeUnits
                ),
                N.form("factor|season|line|parameters?").withHeadRelation("compound").andNot(afterOne).andNot(N.inFormSequence(0, "line", "lengths"))
            ) .andNot(N.withHead(or(N.form("NET|worth"), CommonPatterns.possiblySkipDown("compound", N.form("version|window")))))
              .noDependents(N.afterHead().andNot(N.withHeadRelation("conj").withDependent("nummod")))
              .andNot(N.withHead(N.form("survey").and(markedNodeMatches("Num", EnglishTreePatterns.singleYearCD))))
              .andNot(markedNodeMatches("Num", N.label("PRODUCT|MISC").directlyAfter(N.label("PRODUCT|MISC"))))
              .andNot(markedNodeMatches("Num", N.withPrevSibling(EnglishTreePatterns.compound.label("PRODUCT|MISC"))))
              .andNot(N.form("step").directlyBefore(or(Semantics.kindredRelation, N.lemma("dancer")).pos("NNS")))
              .andNot(N.inFormSequence(2, ":", "\\d{1,4}", "connection|link", "ports?"))
              .andNot(N.withNeighbor(-2, N.form("what|which")).directlyBefore(N.withHeadRelation("obj")))
              .andNot(N.directlyBefore(N.form("a").withNeighbor(2, compound)))
              .directlyBefore(
                CommonPatterns.letterWord.noHeadRelation("case")
              ).andNot(CommonPatterns.capitalizedMiddle.directlyAfter(CommonPatterns.capitalizedMiddle))
              .andNot(CommonPatterns.upperCase).andNot(Semantics.definitelyUncountableLemma)
              .andNot(N.withNeighbor(-2, N.form("top")))
              .andNot(N.withNeighbor(-2, N.withHeadRelation("case").beforeHead()).withHead(N.withHeadRelation("nsubj.*")))
              .andNot(N.withDependent("conj|compound", or(N.pos("CD"), N.form("plus|minus")).afterHead()))
              .andNot(N.form("day").directlyAfter(CommonPatterns.firstWord.form("one")))
              .andNot(N.directlyBefore(N.form("plus|minus")))
              .andNot(N.inFormSequence(1, "three", "dots", "icon"))
              .message("Adjectives with numbers are usually written with a hyphen")
              .and(custom((node, match) -> {
                  // num is the token directly before the noun, which the pattern guarantees to be
                  // the marked number word.
                  Node num = node.neighbor(-1);
                  // "times" after a number becomes a "fold" word: "three times" gives "threefold"
                  // when the number is a letter word, while a digit gets a hyphen, as in "3-fold".
                  if (node.hasForm("times?")) {
                      return match.withCorrector(replaceNodes(num, node, num.lowForm() + (CommonPatterns.letterWord.matches(num) ? "" : "-") + "fold"));
                  }

                  Node start = num;
                  // Multi-word numbers are spanned by walking back over at most two more number
                  // tokens, so "twenty five year plan" starts at "twenty".
                  if (num.hasLemma(".*") && afterCD.matches(num)) {
                      start = num.neighbor(-1);
                      if (afterCD.matches(start)) {
                          start = start.neighbor(-1);
                      }
                  }

                  // Plural nouns are singularised through PluralsInCompounds; when that returns
                  // null, the written form is kept.
                  String nounFix = toSingularize.matches(node) ? PluralsInCompounds.toRegularSingular(node) : null;
                  if (nounFix == null) nounFix = node.form();

                  // All tokens from start up to the noun are joined with hyphens, then the noun is
                  // added: "twenty five years" gives "twenty-five-year" when singularisation
                  // succeeds.
                  String replacement = start.forward().takeWhile(s -> s != node).map(Tree.Token::form).joining("-") + "-" + nounFix;
                  return match.withCorrector(replaceNodes(start, node, replacement));
              }));
    }

    /**
     * Single-letter prefixes: "x-rated" gets an upper-case X. The spaced "x ray", "x rated" and "t
     * shirt" go through hyphenateWithPrevLetter, and fused forms like "xray" or "tshirt" get the
     * hyphen inserted by regex.
     */
    private static NodePattern wordsWithLetters() {
        return or(
            N.formCaseSensitive("x").directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(N.form("rated"))).correct(regexReplace("x", "X"))
                .reportEverythingTouched(),
            N.inFormSequence(1, "x", "rated?|rays?").and(hyphenateWithPrevLetter),
            N.inFormSequence(1, "t", "shirts?").and(hyphenateWithPrevLetter),
            N.form("xrated?|xrays?").andNot(N.form("xray").inSentenceWith(N.form("jira"))).correct(regexReplace("[xX](.*)", "X-$1")),
            N.form("tshirts?").correct(regexReplace("[tT](.*)", "T-$1"))
        ).message("Single letter prefixes are usually written with a hyphen");
    }

    /**
     * Hyphenates a number followed by "yarder", "wheeler" or "story" (not after "one"), as in "3
     * wheeler" -> "3-wheeler".
     */
    private static NodePattern xYarder() {
        return or(
            N.form("yarders?|wheelers?"),
            N.form("story").andNot(afterOne)
        ).directlyAfter(N.pos("CD"))
         .message("'-$_' with numbers is usually written with a hyphen")
         .and(hyphenateWithPrev);
    }

    /**
     * Handles "N year(s) old" as a modifier or noun and its common hyphenation mistakes.
     */
    private static NodePattern nYearOld() {
        // "old" is marked "Old". It must be used as a modifier, subject, predicate or plural noun
        // and not be attached to "aged". Appositions, adverbials and conjuncts are excluded.
        NodePattern oldNode = N.lemma("old").markAs("Old")
                .andOr(
                        N.withHeadRelation("amod").beforeHead(),
                        N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
                        N.withHead(N.lemma("year").withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")),
                        N.withHeadRelation("root").withDependent("ccomp"),
                        N.withDependent("obl:npmod|compound", N.lemma("year").withDependent("det", not(N.directlyBefore(N.form("dozen|hundred|thousand|million|billion|(ga)?zillion"))))),
                        N.withDependent("det"),
                        N.form("olds")
                ).andNot(N.withHead(N.form("aged")))
                .andNot(TreeMigration.revise("try to remove this andNot", N.form("old").withDependent("obl")))
                .andNot(N.noForm("olds").withPrevSibling(N.withHeadRelation("nsubj")))
                .noHeadRelation("appos|advmod|advcl|conj");

        // Detects coordinated ages such as "two or three year old": a number two tokens before the
        // marked number, with a connector other than "-" between them.
        NodePattern withFirstNumber = N.withNeighbor(-2, N.pos("CD")).directlyAfter(N.withHeadRelation("cc|case").noForm("-"));
        // Four alternatives: a wrong plural "years" inside "-years-old" is replaced with "year"; a
        // spaced or partly hyphenated "N year old" is rebuilt; a hyphen in "years-old" after the
        // noun becomes a space; a stray hyphen after an age number in an "at … years old" phrase
        // is removed or turned into a space.
        return or(
                    N.form("years")
                        .inFormSequence(1, "-", "years", "-", "olds?")
                        .correct(replace("year"))
                        .message("Replace with 'year'?"),
                    N.lemma("year")
                        .and(beforeSkipping(CommonPatterns.HYPHEN_NODE, oldNode)).markAs("Year")
                        .and(afterSkipping(CommonPatterns.HYPHEN_NODE, N.pos("CD").markAs("Num")))
                        .and(custom((year, match) -> {
                            Node old = match.getMarkedNode("Old");
                            Node num = match.getMarkedNode("Num");

                            String oldForm = old.form();
                            // At least one link must be a direct neighbour. In a fully hyphenated
                            // "5-year-old", both next nodes are hyphens, so null cancels the
                            // match; "5 year-old" still matches.
                            if (num.nextNode() != year && year.nextNode() != old) return null;

                            // If "old" or "year" is a subject whose finite verb is plural, the
                            // noun form "olds" is used.
                            if (
                                old.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?") && verbNumber(findFiniteVerb(requireNonNull(old.head()))) == Number.plural ||
                                    year.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?") && verbNumber(findFiniteVerb(requireNonNull(year.head()))) == Number.plural
                            ) {
                                oldForm = "olds";
                            }

                            // Only the first four letters of the year token are kept, so "years"
                            // gives "year": "five years old" becomes "five-year-old".
                            NodeCorrector corrector = replaceNodes(num, old, num.form() + "-" + year.form().substring(0, 4) + "-" + oldForm);
                            if (withFirstNumber.matches(num)) {
                                // For a coordinated age, a hyphen is also inserted after the first
                                // number: "two or three year old" -> "two- or three-year-old".
                                corrector = corrector.join(insertAfter(num.neighbor(-2), "-"));
                            }

                            return match
                                .withCorrector(corrector)
                                .withMessage("'" + num.lowForm() + "-year-old' is usually written with a hyphen");
                        })),
                    HYPHEN_NODE.directlyAfter(N.form("years"))
                     .directlyBefore(N.lemma("old").noPos("NNS?").andNot(N.withHeadRelation("amod").noDependents("obl").beforeHead())).reportEverythingTouched()
                     .correct(replace(" "))
                     .message("'years old' should not be hyphenated after the noun it describes"),
                    //typo check
                    HYPHEN_NODE.includeIntoReport()
                            .andNot(HyphenVsDash.separatesRange)
                            .directlyAfter(
                        N.pos("CD").includeIntoReport()
                            .andOr(
                                N.withHead(or(atYearsOld, N.withHead(atYearsOld))),
                                N.withDependent("conj", atYearsOld),
                                N.withNextSibling(atYearsOld)
                            ))
                            .andOr(
                                needsSpaceInsteadOfHyphen.correct(replace(" ")),
                                not(needsSpaceInsteadOfHyphen).correct(replace(""))
                            )
                            .message("Extra hyphen?")
                );
    }

    /**
     * Matches "day" or "days" preceded by "a" and "now", each step possibly across a hyphen, and
     * not used as a root or ccomp. When an apostrophe-s follows "day", the replacement extends
     * over it, so "now a day's" also becomes "nowadays".
     */
    private static NodePattern nowadays() {
        return N.form("days?").noHeadRelation("root|ccomp").markAs("Days").and(
            afterSkipping(HYPHEN_NODE,
                N.form("a").and(
                    afterSkipping(noSpaceHyphen, N.form("now").markAs("Now"))
                )
            )
        ).andOr(
            N.directlyBefore(apostropheS.markAs("S")).correct(
                    replaceNodes(marked("Now"), marked("S"), "nowadays")
            ),
            N.correct(
                    replaceNodes(marked("Now"), marked("Days"), "nowadays")
            )
        ).message("Did you mean 'nowadays'?");
    }

  /**
   * "up to date" is hyphenated when it modifies a following noun and unhyphenated when it does
   * not.
   */
  private static NodePattern upToDate() {
    // Conditions under which the phrase modifies a noun: "date" or the phrase is a compound or
    // nmod before its head, follows an amod, is a conjunct of a pre-head modifier, or is attached
    // as fixed to such a modifier.
    NodePattern upToDateHyphenated = or(
      N.withHead("case|compound", N.alreadyMarkedAs("Date").andOr(
        N.withHeadRelation("compound|nmod").andOr(N.beforeHead(), N.withHead("nmod", N.withHeadRelation("amod|compound").beforeHead())),
        N.withHead("obl", N.withHeadRelation("amod").beforeHead())
      )),
      N.withHead("case|compound", not(N.alreadyMarkedAs("Date"))).beforeHead(),
      N.directlyAfter(N.withHeadRelation("amod").beforeHead()),
      N.withHeadRelation("conj").andOr(
        N.withNextSibling(N.alreadyMarkedAs("Date").withHead("conj", N.withHeadRelation("amod|compound").beforeHead())),
        N.withDependent("obl", N.alreadyMarkedAs("Date")).withHead(N.withHeadRelation("amod").beforeHead())
      ),
      N.withDependent("nmod", N.alreadyMarkedAs("Date"))
        .and(skipConjUp(N.withHeadRelation("amod").beforeHead())),
      N.withHeadRelation("amod|compound").beforeHead().withDependent("fixed", N.alreadyMarkedAs("Date"))
    );
    // The first alternative adds hyphens where the modifier reading holds. The second removes
    // hyphens from "up-to-date" when it does not. It is skipped after a determiner, and after a
    // preposition when "date" ends the sentence.
    return or(N.inFormSequence(0, "up", "to")
      .withNeighbor(2, N.form("date").markAs("Date"))
      .reportEverythingTouched()
      .and(upToDateHyphenated)
      .and(hyphenateWith2Next)
      .message("'up-to-date' should be hyphenated before the noun it describes")
      ,
      N.inFormSequence(0, "up", "-", "to", "-")
        .withNeighbor(4, N.form("date").markAs("Date"))
        .andNot(upToDateHyphenated)
        .andNot(N.directlyAfter(N.pos("IN")).withNeighbor(4, lastToken))
        .andNot(N.directlyAfter(N.pos("DT")))
        .correct(NodeCorrector.replaceNodes(anchor(), marked("Date"), "up to date"))
        .message("'up to date' should not be hyphenated when it does not describe the following noun"));
  }

  /**
   * Hyphenates "how to" used as a noun or modifier, as in "a how to guide" -> "a how-to guide". It
   * is skipped before a colon, at the end of the text, or before a verb-capable or phrasal-verb
   * noun. The plural "how tos" is always hyphenated.
   */
  private static NodePattern howTo() {
    return or(
      N.inFormSequence(1, "how", "to").andOr(
        N.withHeadRelation("case|fixed").directlyAfterHead()
          .andNot(N.directlyBefore(colon))
          .andNot(lastToken),
        N.withDependent("compound", N.directlyBeforeHead()),
        N.directlyBefore(N.pos("NNS?")
          .noPotentialPos("VB.*")
          .noDependents("obj")
          .andNot(phrasalVerbAsNoun)
          .andNot(N.withHead(skipUp("obj", clause)))),
        N.directlyAfterHead().withHead("acl", compound)
      ),
      N.inFormSequence(1, "how", "tos")
    ).message("Did you mean 'how-$_'?")
      .and(hyphenateWithPrev);
  }

  /**
   * "to do" followed by an apostrophe-s is rewritten over all three tokens. Before a head or with
   * a noun object it becomes "to-do", otherwise "to-dos". "to dos" and noun uses of "to do" with a
   * determiner or case marker are hyphenated by hyphenateWithPrev.
   */
  private static NodePattern toDo() {
    return or(
      N.inFormSequence(1, "to", "do", apostropheS.getFormRegex()).andOr(
        N.andOr(
          N.beforeHead(),
          N.withDependent("obj", N.pos("NNS?"))
        ).and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node.neighbor(1), node.neighbor(-1).form() + "-" + node.form())))
          .message("Did you mean 'to-do'?"),
        N.andOr(N.afterHead(), ROOT)
          .and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node.neighbor(1),
            node.neighbor(-1).form() + "-" + node.form() + "s")))
          .message("Did you mean 'to-dos'?")
      ),
      or(
        N.inFormSequence(1, "to", "dos")
          .andNot(capitalized.directlyAfter(not(capitalized))),
        N.inFormSequence(1, "to", "do")
          .andOr(
            EnglishTreePatterns.compound.withDependent("case", N.directlyBeforeHead()),
            N.withDependent("det")
          )).message("Did you mean 'to-$_'?")
        .and(hyphenateWithPrev)
    );
  }

  /**
   * Hyphenates "no go(es)" only when it is tagged as a noun and not followed by "away".
   */
  private static NodePattern noGo() {
    return N.inFormSequence(1, "no", "go(es)?")
      .pos("NNS?")
      .andNot(N.directlyBefore(N.form("away")))
      .message("Did you mean 'no-$_'?")
      .and(hyphenateWithPrev);
  }

  /**
   * Hyphenates "add on(s)" when a compound directly precedes it, which marks the noun use.
   */
  private static NodePattern addOn() {
    return N.inFormSequence(1, "add", "ons?")
      .withDependent("compound", N.directlyBeforeHead())
      .message("Did you mean 'add-$_'?")
      .and(hyphenateWithPrev);
  }

  /**
   * Recognises "seven" or "7" with "eleven" or "11" around a hyphen that lacks a space on at least
   * one side. The pair is rewritten to the fixed spelling in the code. Forms already written in
   * the accepted case and the plain "7-11" are skipped.
   */
  private static NodePattern sevenEleven() {
    return N.form("seven|7").markAs("Seven")
      .and(beforeSkipping(HYPHEN_NODE.andOr(N.noSpaceBefore(), N.noSpaceAfter()), N.form("11|eleven").markAs("Eleven")))
      .andNot(N.formCaseSensitive("Seven|SEVEN").directlyBefore(noSpaceHyphen.directlyBefore(N.formCaseSensitive("Eleven|ELEVEN").directlyBefore(N.form("Japan")))))
      .andNot(N.form("7").directlyBefore(noSpaceHyphen.directlyBefore(N.formCaseSensitive("Eleven|ELEVEN"))))
      .andNot(N.inFormSequence(0,"7", "-", "11"))
      .correct(NodeCorrector.replaceNodes(marked("Seven"), marked("Eleven"), "7-Eleven"))
      .message("Did you mean a convenience store chain?");
  }

  /**
   * First alternative: "must have", "must read" and similar nouns get a hyphen via mustX, unless a
   * hyphen already follows. Second alternative: a hyphen between the auxiliary "must" and a verb
   * is replaced with a space.
   */
  private static NodePattern mustHaveLike() {
    return or(
      mustX.andNot(N.directlyBefore(noSpaceHyphen))
        .message("Did you mean 'must-$_'?")
        .and(hyphenateWithPrev),

      noSpaceHyphen.directlyBefore(N.onlyPos("VB"))
        .directlyAfter(N.form("must")
          .withHeadRelation("aux")
          .andNot(N.directlyAfter(N.withHeadRelation("det"))))
        .andNot(insideQuotes)
        .correct(NodeCorrector.replace(" "))
        .reportEverythingTouched()
        .message("Remove hyphen?")
    );
  }

  /**
   * Reorders a reversed "web wide world" sequence, with optional tight hyphens, into the
   * capitalised "World Wide Web". A case-correct sequence, the end of the text and modifier uses
   * before a noun are skipped.
   */
  private static NodePattern www() {
    return N.form("web")
      .and(afterSkipping(noSpaceHyphen, N.form("wide")
        .and(afterSkipping(noSpaceHyphen, N.form("world").markAs("World")))))
      .andNot(N.formCaseSensitive("Web").directlyAfter(N.formCaseSensitive("Wide").directlyAfter(N.formCaseSensitive("World"))))
      .andNot(lastToken)
      .andNot(N.withHead("compound|amod", N.pos("NN.?")).beforeHead())
      .correct(NodeCorrector.replaceNodes(marked("World"), anchor(), "World Wide Web"))
      .message("Did you mean 'World Wide Web'?")
      .reportEverythingTouched();
  }
}
