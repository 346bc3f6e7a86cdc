/*
 * Builds three style rules over dependency parse trees: one for violent idioms, one for terms with
 * racial connotations, and one for condescending wording. Each pattern factory combines
 * NodePattern alternatives with or/andOr/andNot and attaches messages and correctors. Lambdas
 * passed to and(...) receive the matched node and the current match. They read nodes tagged
 * earlier with markAs, by name, and return a match carrying correctors. The tag strings given to
 * markAs and to getMarkedNode/NodePointer.marked must agree, or the lookup finds nothing. rules()
 * wires the factories into PatternRule objects with their examples.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseReplacement;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.EnglishParameters.CONTRACTION_USE;
import static ai.grazie.rules.en.EnglishParameters.VARIANT;
import static ai.grazie.rules.en.EnglishParameters.suggestContractedForms;
import static ai.grazie.rules.en.EnglishParameters.suggestFullForms;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.dashes;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.primaryQuotes;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.removeWithSurroundingPunctuation;
import static ai.grazie.rules.en.EnglishTreePatterns.withModal;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.PolarityItemViolations.without;
import static ai.grazie.rules.en.Semantics.directSpeech;
import static ai.grazie.rules.en.Semantics.saySynonym;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.rawReplace;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.removeNodes;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Rules that suggest more inclusive word choices + diversity-oriented style improvements.
 */
class Inclusivity {
  
  /**
   * Joins derogatory nickname forms, 'oriental' and two split-or-solid compounds into one
   * alternation, where each group keeps its own message.
   */
  private static final NodePattern nationality() {
    // Every nickname shares one message, with "$_" standing for the matched text. For the 'goy'
    // lemma, a dependent determiner 'a' or 'one' selects the noun 'non-Jew'. The unconditioned
    // second branch offers the adjective 'non-Jewish', as in 'a goy family', where 'a' belongs to
    // 'family'.
    NodePattern nicknames = or(
        N.form("gyp(po)?s?|g[iy]ps(y|ies)").correct(replace("Roma", "Romani")),
        N.lemma("goy([iu]m)?").andOr(
            N.withDependent("det", N.form("a|one")).correct(replace("non-Jew")),
            N.correct(replace("non-Jewish"))
        ),
        N.form("hymie").correct(replace("Jew")),
        N.form("japs?").correct(replace("Japanese"))
    ).message(racialMessage("$_"));

    // Singular 'oriental' is flagged only as an adjectival modifier of a human-like noun, possibly
    // reached through a conjunction. The plural is flagged wherever it occurs.
    NodePattern oriental = or(
      N.form("oriental").and(possiblyConj(N.withHead("amod", Semantics.Animacy.humanLike.pattern)))
          .correct(replace("Asian")),
      N.form("orientals").correct(replace("Asians"))
    ).message("'Oriental' carries associations with colonialism and some people consider it offensive");

    return or(
        nicknames,
        oriental,
        compound("sand", "niggers?").message("This phrase is derogatory"),
        compound("towel", "heads?").message(racialMessage("towel head") + "; consider referring to a specific nationality instead")
    );
  }

  /**
   * Matches either a split spelling, where piece1 hangs on piece2 as a compound with an optional
   * hyphen between them and both words reported, or the solid spelling piece1+piece2. Because
   * piece2 is a regex, compound("towel", "heads?") covers 'towel head', 'towel-heads' and
   * 'towelheads'.
   */
  private static NodePattern compound(String piece1, String piece2) {
    return or(
        N.form(piece2).and(afterSkipping(HYPHEN_NODE, N.form(piece1).withHeadRelation("compound")))
            .reportEverythingTouched(),
        N.form(piece1 + piece2)
    );
  }

  /**
   * Pattern for the discriminatory-language rule. Its sub-patterns are alternatives, and any match
   * that sits directly next to a quotation is rejected as reported wording.
   */
  private static NodePattern racialTerms() {
    // Only fires after a possessive pronoun, as in 'my spirit animal'. The two-word phrase
    // starting at the anchor is replaced by lemma, giving 'my favorite', 'my inspiration' and so
    // on.
    NodePattern spiritAnimal = or(
      N.inFormSequence(0, "spirit", "animals?"),
      N.inFormSequence(0, "animal", "spirits?")
    )
        .directlyAfter(N.pos("PRP\\$"))
        .and((node, match) -> EnglishTreePatterns.replaceNominalPhrase(node, node.neighbor(1), match, PhraseReplacement.MatchStrategy.Lemma,
                List.of("favorite", "inspiration", "personal interest", "personality type")))
        .message("Some people may perceive talking about spirit animals as native American cultural appropriation");

    // Marks the last word as "End" so that the corrector can span from 'red' or 'redskin' to it.
    NodePattern red = or(
      N.lemma("redskin").markAs("End"),
      N.form("red").directlyBefore(N.form("indians?").markAs("End"))
    ).and((node, match) -> {
      Node end = match.getMarkedNode("End");
      // A plural ending is carried over: 'red Indians' ends in "indians", giving 'Native
      // Americans'. 'redskin' gives 'Native American'.
      return match.withCorrector(replaceNodes(node, end, "Native American" + (end.lowForm().endsWith("s") ? "s" : "")));
    }).message("Some people consider this term derogatory");

    // Before 'clause' or 'policy' as a compound modifier it becomes 'legacy' or 'deprecation'. As
    // a verb with a 'to' mark, or with a subject and no copula or determiner, its verb lemma
    // changes to 'deprecate'.
    NodePattern grandfathering = N.lemma("grandfather").andOr(
        N.directlyBeforeHead().withHead("compound", N.lemma("clause|policy")).correct(replace("legacy", "deprecation")),
        or(
            withToMark,
            N.withDependent("nsubj.*").noDependents("cop|det")
        ).correct(changeVerbLemma("deprecate"))
    ).message("'Grandfathering' and related terms may evoke negative associations due to their racist origins");

    // 'Indian' may be joined by a hyphen and is marked "Start". Only the noun 'giver' gets a
    // correction, while verb forms of 'give' are just highlighted.
    NodePattern indianGive = N.lemma("giver?").and(afterSkipping(HYPHEN_NODE, N.form("indian").markAs("Start")))
        .reportEverythingTouched()
        .andOptionally(
            N.lemma("giver").and((node, match) -> {
              Node start = match.getMarkedNode("Start");
              // Keeps whatever follows "giver": 'givers' leaves "s", giving 'take-backers'.
              String replacement = "take-backer" + node.lowForm().substring("giver".length());
              // The raw replacement covers the text from 'Indian' through the giver word. The
              // article fix is keyed to 'take', the new first word.
              return match.withCorrector(rawReplace(start.startOffset(), node.endOffset(), replacement)
                .join(Articles.fixArticle(start, "take")));
            })
        )
        .message("'Indian-give' is considered derogatory towards native people");

    // The anchor is 'too' (index 0) and neighbor(6) is 'indians', so the whole seven-word idiom is
    // replaced.
    NodePattern manyChiefs = N.inFormSequence(0, "too", "many", "chiefs", "and", "not", "enough", "indians")
        .message("Referring to native people seems unnecessary and might be considered offensive")
        .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(6),
                  "too many chefs and not enough cooks", "too many cooks in the kitchen", "too many managers and not enough workers"));

    // The anchor is 'pole'. As the object of 'climb', the span from 'totem' to 'pole' becomes
    // 'corporate ladder'. In 'the low man on the totem pole' it skips back past 'the' to 'on',
    // then past 'man' to 'low', marking its determiner if one is present. The span from that start
    // to 'pole' becomes 'the lowest rung on the ladder'.
    NodePattern totemPole = N.inFormSequence(1, "totem", "pole").andOr(
        N.withHead("obj", N.lemma("climb")).correct(replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "corporate ladder")),
        N.withNeighbor(-2, skipBack(N.form("the"),
                                    N.form("on").and(
                                        afterSkipping(N.form("man"), N.form("low").andOr(
                                            N.directlyAfter(N.withHeadRelation("det").markAs("Start")),
                                            N.markAs("Start")))))
        ).correct(replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(), "the lowest rung on the ladder"))
    ).message("Using 'totem pole' in business contexts can be considered a form of cultural appropriation");

    // Each regex keeps the plural: 'tribes' yields 'peoples', 'nations' or 'folks'.
    NodePattern tribe = N.lemma("tribe")
        .correct(regexReplace("tribe(s?)", "people$1"))
        .correct(regexReplace("tribe(s?)", "nation$1"))
        .correct(regexReplace("tribe(s?)", "folk$1"))
        .message("'tribe' can be offensive when referred to a nation of people");

    // These phrases get no corrector, only a highlight, a message and a suggestion to rephrase.
    // Both 'natives' and 'native people' are flagged only as subjects of 'restless' or of
    // become/grow/get with 'restless' as complement.
    NodePattern onlyHighlight = or(
        or(
          N.lemma("circle").directlyBefore(N.inFormSequence(0, "the", "wagons")),
          N.inFormSequence(0, "on", "the", "warpath")
        ).reportEverythingTouched()
            .message("This phrase might evoke racist images of Native Americans; consider using neutral terms like 'defend'")
        ,
        N.inFormSequence(0, "jump|off", "the", "rez|res(ervation)?").reportEverythingTouched()
            .message("This phrase might evoke racist images of Native Americans; consider using neutral terms like 'disobey' or 'oppose'")
        ,
        or(
          N.form("natives"),
          N.inFormSequence(1, "native", "people")
        )
            .withHead("nsubj", or(
                      N.form("restless"),
                      N.lemma("become|grow|get").withDependent("xcomp", N.form("restless"))
            ))
            .reportEverythingTouched()
            .message("This phrase might evoke racist images; consider changing 'native' and 'restless'")
        ,
        N.form("eskimos?").message("'Eskimo' is a derogatory name imposed by non-native colonizers; consider 'Inuit' or 'Yupik'")
    ).suggestActions(ActionSuggestion.REPHRASE);

    return or(
        masterSlave(),
        blackWhiteList(),
        nonWhite(),
        nationality(),
        spiritAnimal,
        onlyHighlight,
        red,
        primitive(),
        grandfathering,
        indianGive,
        manyChiefs,
        totemPole,
        tribe
    ).andNot(N.directlyAfter(quotations)
    ).andNot(N.directlyBefore(quotations));
  }

  /**
   * Flags 'primitive', 'savage' and 'stone age' when they describe people, cultures or
   * civilizations. Matches inside a negative clause are excluded.
   */
  private static NodePattern primitive() {
    NodePattern humanRelated = or(
        Semantics.Animacy.humanLike.pattern,
        N.lemma("culture|civilization")
    );
    // Both branches mark the first word of the term as "Start", while the anchor is the last word:
    // 'age' in 'stone age', and the adjective itself otherwise.
    return or(
      N.form("primitive|savage").markAs("Start").message("Calling people '$_' can be derogatory"),
      N.form("age").and(afterSkipping(HYPHEN_NODE, N.form("stone").markAs("Start")))
        .message("Using 'stone age' with people can be derogatory")
    ).and((end, match) -> {
      Node start = match.getMarkedNode("Start");
      StreamEx<String> sug = StreamEx.of("simple", "native", "indigenous");
      // Offers three single-word replacements for the Start…anchor span, each joined with an
      // article fix for that word. 'a stone-age culture' can become 'a simple culture'.
      return match.withCorrectors(sug.map(s -> replaceNodes(start, end, s).join(Articles.fixArticle(start, s))).toList());
    }).andOr(
        possiblyConj(N.withHead("amod|compound", humanRelated).markAs("AdjLike"))
            .correct(replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(), "hunter-gatherer")),
        N.withDependent("nsubj", humanRelated)
    ).andNot(N.inPhrase(NegativePhrases.negativeClause));
  }

  private static NodePattern nonWhite() {
    // Deletes the span from the "Non" node to the "White" node and is shared by both spelling
    // variants below.
    NodeCorrector.Relative removeNonWhite = replaceNodes(NodePointer.marked("Non"), NodePointer.marked("White"), "");

    // The GB variants, AU and CA take British spelling. An empty variant satisfies both branches
    // and so receives both spellings.
    NodePattern ourVariant = VARIANT.withValue("GB.*|AU|CA");
    NodePattern noVariant = VARIANT.withValue("");

    // A solid 'nonwhite' is marked as both "Non" and "White", so the removal covers one word. For
    // 'non-white', 'non' and 'white' are marked separately. 'non-white people' becomes 'people of
    // color' or 'people of colour'.
    return N.lemma("person").withDependent("amod", or(
            N.form("nonwhite").markAs("Non"),
            N.form("white").and(afterSkipping(HYPHEN_NODE, N.form("non").markAs("Non")))
    ).markAs("White")).andOptionally(
      or(noVariant, not(ourVariant)).correct(removeNonWhite.join(NodeCorrector.insertAfter( " of color")))
    ).andOptionally(
      or(noVariant, ourVariant).correct(removeNonWhite.join(NodeCorrector.insertAfter( " of colour")))
    ).message(racialMessage("non-white"));
  }

  /**
   * Handles solid 'blacklist'/'whitelist' forms and split 'black list'/'white list'. Either way
   * the colour word is marked "Colored" and the anchor is the list word.
   */
  private static NodePattern blackWhiteList() {
    return or(
        N.lemma("(white|black)list").markAs("Colored").message(racialMessage("$_")),
        N.lemma("list").directlyAfter(N.form("white|black").markAs("Colored")).message(racialMessage("$Colored $_"))
    ).and((list, match) -> {
      Node colored = match.getMarkedNode("Colored");
      // The marked word's start decides the colour, which works for both 'blacklisted' and a bare
      // 'black'.
      String color = colored.lowForm().startsWith("black") ? "black" : "white";
      List<String> neutral = color.equals("black") ? List.of("block", "ban", "deny") : List.of("allow");
      // Keeps the inflection after "list". 'blacklisted' has "list" at index 5, so the suffix
      // starts at 9 and is "ed", giving 'blocklisted', 'banlisted' and 'denylisted'. A split
      // 'black list' has an empty suffix.
      String suffix = list.lowForm().substring(list.lowForm().indexOf("list") + 4);
      List<String> replacements = neutral.stream().map(n -> n + "list" + suffix).toList();
      // Replaces from the colour word through the list word, which is a single node in the solid
      // spelling.
      return match.withCorrector(replaceNodes(colored, list, () -> replacements));
    });
  }

  private static NodePattern masterSlave() {
    // Corrector that keeps the term but wraps it in the quote characters the text uses, giving
    // "master".
    NodePattern quoteWord = NodePattern.custom( (node, match) -> {
      Pair<Character, Character> quotes = primaryQuotes(node);
      return match.withCorrector(replace(node, quotes.getFirst() + "master" + quotes.getSecond()));
    });

    // The compound branch marks the modified noun as "Head". Heads 'class' and 'morality' are
    // skipped.
    return or(
        // master/slave as a compound modifier of a noun
        possiblyConj(N.withHead("compound", N.noLemma("class|morality").markAs("Head"))).andOr(
            N.form("master").noLabel(".*")
                .andNot(N.directlyBefore(N.lemma("theorem")))
                .andNot(N.withNeighbor(2, N.form("servant|subordinate")))
                .andNot(N.inFormSequence(2, "remote", "/", ".*"))
                .andNot(N.inFormSequence(0, ".*", "data", "management"))
                .andNot(N.directlyAfter(N.form("to")).directlyBefore(or(N.pos("NN.*"), N.noPos())))
                .andNot(capitalizedMiddle)

                // used as a degree or a title
                .andNot(markedNodeMatches("Head", or(
                    N.lemma("degree|qualification|diploma|certificate|program(me)?|thesis|art(work)?|work|painting|sculpture|piece|artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee|farmer|soldier|student|teacher|admin(istrator)?|professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|careerist|governor|warden|principal|harbormaster|conductor|officer|captain|superintendent|senior|official|philosopher|logician|scientist|architect|dean|mayor|specialist|analyst|notary|registrar|clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|lecturer|representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador|nurse|midwife|secretary|master|bachelor|associate"),
                    N.withDependent("obj"),
                    skipUp("compound", N.withHeadRelation("appos|root").noDependents("det|nmod:poss|case"))
                )))
                .andOr(
                    markedNodeMatches("Head", N.lemma("branch")).correct(replace("main")).and(quoteWord),
                    markedNodeMatches("Head", N.lemma("page")).correct(replace("parent")),
                    markedNodeMatches("Head", N.lemma("election")).correct(replace("leader")),
                    N.inFormSequence(0, "master", "plan").correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "grand scheme", "guiding principles")),
                    N.directlyBefore(N.lemma("copy|key").correct(replace(NodePointer.neighbor(-1), "pass").join(ChangeLemma.to("key"))))
                        .correct(replace("original")),
                    N.correct(replace("primary", "default", "principal", "reference")).and(quoteWord)
                ),
            N.form("slave").andNot(markedNodeMatches("Head", N.lemma("labou?r(er)?|trader?")))
                .correct(replace("secondary", "subordinate", "peripheral", "replica"))
        ),

        // master the art of
        N.inFormSequence(0, "master(ed|ing|s)?", "the", "art", "of")
            .correct(changeVerbLemma("become").join(replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(3), "skilled in"))),

        // master of ceremonies
        N.inFormSequence(0, "masters?", "of", "ceremonies")
            .correct(ChangeLemma.to("emcee").join(removeNodes(NodePointer.neighbor(1), NodePointer.neighbor(2))))
            .correct(ChangeLemma.to("moderator").join(removeNodes(NodePointer.neighbor(1), NodePointer.neighbor(2))))
            .correct(ChangeLemma.to("convenor").join(removeNodes(NodePointer.neighbor(1), NodePointer.neighbor(2))))
    ).message("Some people may perceive '$_' here as insensitive");
  }

  private static String racialMessage(String term) {
    return "Some people may perceive '" + term + "' as racially offensive";
  }

  /**
   * Pattern for the non-violent language rule. It combines a table loaded from a word list with
   * hand-written idioms, and all of them share one message.
   */
  private static NodePattern useNonViolentExpression() {
    // Parses the word list into phrase replacements, keyed by a lemma or form that can start a
    // phrase.
    Map<String, List<PhraseReplacement>> rules = PhraseReplacement.parseLines(WordSet.loadLines("en/words/violent_expressions.txt"));

    Set<String> words = rules.keySet();

    // A verb tag with no copula dependent, which leaves out adjectival uses where 'be' is
    // attached.
    NodePattern definitelyVerb = N.pos("VB.*").noDependents("cop");
    // A candidate node is tried by Form first, then by Lemma, and the first rule found builds the
    // replacement. When neither strategy finds a rule, the lambda yields null.
    NodePattern fromFile = or(
        N.lemma(words), N.form(words)
    ).and((node, match) -> {
      for (PhraseReplacement.MatchStrategy strategy : List.of(PhraseReplacement.MatchStrategy.Form, PhraseReplacement.MatchStrategy.Lemma)) {
        PhraseReplacement phrase = strategy.findRule(node, rules);
        if (phrase != null) return EnglishTreePatterns.replaceNominalPhrase(node, match, phrase, strategy);
      }
      return null;
    });

    // 'kill it' or 'nail it', with 'it' directly after its verb. 'kill' is skipped when a process
    // or program is attached anywhere in its conjunction chain.
    NodePattern killIt = N.lemma("kill|nail").directlyBefore(N.form("it").markAs("It").directlyAfterHead())
        .andNot(N.lemma("kill").and(skipConjUp(
            N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N.lemma("process|program(me)?"))
        )))
        .andOr(
            or(
                skipConjUp(ROOT.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")),
                skipUp("[xc]comp", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
                    .withDependent("obl", N.withDependent("case")),
                N.withHead("[xc]comp", ROOT.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").withDependent("advmod",
                                               Semantics.frequencyAdverb))
              ).andOptionally(N.withDependent("advmod", Semantics.intensifier.markAs("Intensifier")))
                  .and((verb, match) -> {
                    // "It" is always marked by the pattern, while "Intensifier" is optional, hence
                    // find rather than get.
                    Node it = match.getMarkedNode("It");
                    Node intensifier = match.findMarkedNode("Intensifier");
                    // 'You’re killing it' becomes 'You’re doing really well' or 'You’re doing a
                    // great job'. Any intensifier phrase is removed so that it does not dangle.
                    NodeCorrector corrector = changeVerbLemma("do").corrector(verb).join(
                        replace(it, List.of("really well", "a great job")));
                    if (intensifier != null) {
                      corrector = corrector.join(replaceNodes(intensifier.phraseStart(), intensifier.phraseEnd(), ""));
                    }
                    return match.withCorrector(corrector);
                  }),
            N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").noHeadRelation("parataxis")
        );

    NodePattern shotTarget = or(Semantics.animalPattern, N.form("target"));
    // 'take a stab at' and 'take/have a shot at' are flagged, except when aimed at an animal or a
    // 'target', or used with a 'with' phrase. For 'give someone a shot', 'shot' becomes 'try', and
    // 'chance' is also offered when 'a' precedes it.
    NodePattern shotsOrStabs = or(
        or(
            N.lemma("take|have|make").withDependent("obj", N.inFormSequence(1, "a", "stab", "at").markAs("Obj")),
            N.lemma("take|have").withDependent("obj", N.inFormSequence(0, "shots?", "at")
                                                          .noDependents("nmod", shotTarget)
                                                          .markAs("Obj"))
                .noDependents("obl", N.withDependent("case", N.form("with")))
                .noDependents("obl", shotTarget),
            N.lemma("give").withDependent("iobj")
                .withDependent("obj", N.form("shot").markAs("Obj").correct(replace("try"))
                                           .andOptionally(N.inFormSequence(1, "a", "shot").correct(replace("chance"))))
      ).reportRangeTo("Obj"),
      N.inFormSequence(0, "shot", "in", "the", "dark")
          .withDependent("det", N.form("an?").markAs("Det"))
          .withDependent("cop")
          .correct(replaceNodes(NodePointer.marked("Det"), NodePointer.neighbor(3), "a random guess")));

    // The anchor is 'me', and it must precede a wh-word: 'it beats me why' becomes 'I don’t
    // understand why'.
    NodePattern itBeatsMe = N.inFormSequence(2, "it", "beats", "me").directlyBefore(Questions.whWord)
        .correct(replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "I don’t understand"));

    // The verb 'target' needs its object directly after it and no 'at' phrase. As a present
    // participle modifying a noun, with a product or organization object, it gets 'built for' or
    // 'compatible with'. Otherwise it becomes 'focus on', as in 'We target beginners' → 'We focus
    // on beginners'.
    NodePattern target = or(
      definitelyVerb.lemma("target").markAs("Target")
          .withDependent("obj", N.directlyAfterHead().markAs("Obj"))
          .noDependents("obl", N.withDependent("case", N.form("at")))
          .andOr(
              N.withHeadRelation("acl").pos("VBG").noDependents("mark").and(
                    markedNodeMatches("Obj", possiblySkipDown("compound", N.label("PRODUCT|ORGANIZATION"))))
                    .correct(replace("built for", "compatible with")),
              N.correct(changeVerbLemma("focus").join(insertAfter(" on")))
          ),
      N.inFormSequence(2, "a|the", "moving", "target").reportEverythingTouched().withHeadRelation("root|xcomp")
    );

    // Only the base form 'bite the bullet' gets the two rewrites, and other forms are highlighted.
    // 'am sweating bullets' (VBG with an auxiliary) becomes 'am nervous'.
    NodePattern bullet = or(
        definitelyVerb.lemma("bite").directlyBefore(N.inFormSequence(0, "the", "bullet"))
            .andOptionally(
                N.pos("VB")
                    .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "give it a go"))
                    .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "get it done"))
            ),
        definitelyVerb.lemma("sweat").directlyBefore(N.form("bullets").markAs("Obj")).reportRangeTo("Obj")
            .andOptionally(
                N.pos("VBG").withDependent("aux")
                    .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "nervous")))
    );

    // Nouns for software, devices and browser names that can 'hang'. 'IDEA' and 'Windows' must
    // match case.
    NodePattern itHangs = or(
        N.lemma("screen|program|phone|window|panel|app(lication)?|process|computer|" +
            "device|system|UI|IDE|display|editor|tab|page|browser|Chrome|Safari|Firefox"),
        N.formCaseSensitive("IDEA|Windows")
    );

    // Skips 'hang' before a preposition or with a following particle. 'The app hangs' gets
    // 'freezes' or 'stops responding'. With such a noun as object or as a preceding subject/object
    // sibling, and no human subject, only 'freeze' is offered.
    NodePattern hang = N.lemma("hang").andNot(N.directlyBefore(N.pos("IN")))
        .andNot(N.withDependent("compound:prt", N.afterHead()))
        .andOr(
            N.withDependent("nsubj", itHangs)
              .correct(changeVerbLemma("freeze"))
              .correct(changeVerbLemma("stop").join(insertAfter(" responding"))),
    
            or(
                N.withDependent("obj", itHangs),
                N.withPrevSibling(itHangs.withHeadRelation("obj|nsubj"))
            ).andNot(N.withDependent("nsubj", Semantics.humanLikePattern))
             .correct(changeVerbLemma("freeze"))
        );

    return or(
        fromFile,
        killIt,
        shotsOrStabs,
        itBeatsMe,
        target,
        bullet,
        hang,
        N.inFormSequence(2, "under", "the", "gun").reportEverythingTouched().withDependent("cop"),

        N.inFormSequence(0, "rally", "the", "troops")
            .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "encourage people"))
            .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "urge everyone to work harder")),
        N.lemma("blow").withDependent("compound:prt", N.form("up"))
            .withDependent("obl", N.form("face").markAs("Obj").withDependent("nmod:poss")
                                   .withDependent("case", N.form("in"))).reportRangeTo("Obj")
    ).message("This expression has violent associations for some people; consider using a more neutral alternative");
  }

  private static final String USE_LESS_VIOLENT_EXPRESSION = "This expression has violent associations for some people; consider using a more neutral alternative";
  private static final String FOLLOWING_INSTRUCTION_SUFFIX = " might sound dismissive or oversimplify what readers consider a complex task";
  private static final String REDUNDANT_OBVIOUS_SUFFIX = " might sound dismissive if the readers find the logic not obvious";
  private static final String EVERYONE_KNOWS_MSG = "Readers might be alienated if they don’t know this";

  /**
   * Registers three rules, each with an id, a title, a description, a reference, a pattern factory
   * and examples. The first two carry the inclusivity flavor and are off by default. The third
   * carries the tone flavor, accepts odd parses and covers the rule id IT_IS_OBVIOUS.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
        new Rule.PatternRule("Style.NONVIOLENT_LANGUAGE", "Avoid violent language", """
                Using non-violent language promotes peaceful and respectful communication.
                Language that might implicitly promote physical power or dominance, including military associations,
                can be offensive or alienating to readers.
                """, "https://www.opendemocracy.net/en/transformation/how-everyday-use-of-militaristic-jargon-makes-us-more-combative/",
            Inclusivity::useNonViolentExpression,
            new Example("You’re <b>killing it</b>!", "You’re <b>doing really well</b>!", "You’re <b>doing a great job</b>!")
        ).styleFlavor(StyleFlavor.Inclusivity).disableByDefault(),

        new Rule.PatternRule("Style.DISCRIMINATORY_LANGUAGE", "Avoid words with racial connotations or undertones", """
                Inclusive language ensures that all individuals feel valued and understood,
                regardless of their race, religion, nationality, origin, or other characteristics.
                """, "https://en.wikipedia.org/wiki/Linguistic_discrimination",
            Inclusivity::racialTerms,
            new Example("The <b>master</b> database is the authoritative source.",
                "The <b>primary</b> database is the authoritative source.",
                "The <b>default</b> database is the authoritative source.",
                "The <b>principal</b> database is the authoritative source.",
                "The <b>reference</b> database is the authoritative source.",
                "The <b>\"master\"</b> database is the authoritative source."),
            new Example("She has <b>blacklisted</b> him.", 
                "She has <b>blocklisted</b> him.", 
                "She has <b>banlisted</b> him.", 
                "She has <b>denylisted</b> him."),
            new Example("He is from a <b>goy</b> family.", 
                "He is from a <b>non-Jewish</b> family.")
        ).styleFlavor(StyleFlavor.Inclusivity).disableByDefault(),

        new Rule.PatternRule("Style.CONDESCENDING", "Avoid condescending language", """
                Some words don’t add anything to the sentence meaning, and also can be perceived as condescending.
                The text can state that something is obvious or simple or known, but that might not be true for the readers,
                who then might feel alienated or unintelligent at a vulnerable moment.
                """, "https://css-tricks.com/words-avoid-educational-writing/",
            Inclusivity::condescending,
            new Example("You can <b>just</b> build a particle accelerator.",
                List.of("You <b>can build</b> a particle accelerator.",
                        "<b>It’s enough to build</b> a particle accelerator."),
                Map.of(CONTRACTION_USE, "always")),
            new Example("<b>Obviously,</b> the Fermat’s theorem can be easily proved.", "<b>The</b> Fermat’s theorem can be easily proved."),
            new Example("<b>Everyone knows that</b> Fomalhaut lies 25 light-years away.", "<b>Fomalhaut</b> lies 25 light-years away.")
        ).styleFlavor(StyleFlavor.Tone).honorCrazyParses().coveringLTRules("IT_IS_OBVIOUS")
    );
  }

  /**
   * Shared by the first condescending branch and by suggestEnough, which also removes sibling
   * adverbs from this set.
   */
  private static final NodePattern justSimplyBasicallyEasily = N.form("just|simply|basically|easily");

  private static final NodePattern you = N.form("you");

  /**
   * Four branches: a dismissive adverb before a verb, sentence adverbs 'obviously'/'clearly',
   * predicate 'obvious'/'simple', and 'everyone knows'. Any match inside quotes, or where a node
   * reached through back() is a direct-speech clause, is dropped.
   */
  static NodePattern condescending() {
    // 'just' that only stresses a negation, such as 'just can't', including a negation or
    // 'without' phrase in an attached clause.
    NodePattern negationAccentedByJust = or(
        NegativePhrases.negativeClause,
        N.withDependent("conj|parataxis|advcl|obl",
            or(
                NegativePhrases.negativeClause,
                possiblySkipDown("obl", N.withDependent("case|mark", without))
            ))
    );

    NodePattern conditionalClause = N.withDependent("mark", N.form("if|when"));
    // 'just' right after a comma or dash, in a clause attached as parataxis or conj to an
    // imperative or to a modal clause with subject 'you'. The imperative must have no conjunct
    // after that clause.
    NodePattern conditionalJust = N.directlyAfter(or(comma, dashes)).and(markedNodeMatches("Clause",
        N.withHead("parataxis|conj",
            or(
                imperativeVB.noDependents("conj", N.after("Clause")),
                withModal.withDependent("nsubj", you)
            )
        )
    ));

    // 'just' is kept in a negative, conditional or say-like clause, in 'just
    // to/like/so/in/because/imagine', after 'like', in the comma case above and after 'or'.
    NodePattern justExceptions = N.form("just").andOr(
        markedNodeMatches("Clause", or(negationAccentedByJust, conditionalClause, saySynonym)),
        N.directlyBefore(N.form("to|like|so|in|because|imagine")),
        N.directlyAfter(N.lemma("like")),
        conditionalJust,
        N.directlyAfter(N.form("or"))
    );

    // A colon, a because/since/for clause or a 'reason' oblique means that the claim of simplicity
    // is explained and not dismissive.
    NodePattern hasExplanation = or(
        N.withDependent("punct", colon),
        N.withDependent("advcl", N.withDependent("mark", N.form("because|since|for"))),
        N.withDependent("obl", N.lemma("reason"))
    );

    // Verbs that make 'simple to X' an instruction. 'go' counts unless it has an adjective
    // complement.
    NodePattern actionVerbs = or(
        N.lemma("create|add|delete|remove|play|follow|implement|see|achieve|provide|deploy|write|read|please|manage|crack|" +
            "remember|remind|test|consume|walk|run|look|catch|set|grasp|understand|use|utilize|invite|keep|get|traverse|" +
            "clean|profile|debug|execute|stop|launch|start|find|replace|deal|handle|process|edit|copy|integrate|differentiate|" +
            "solve|share|support|rearrange|return|call|invoke|rename|move|refactor|put|configure|track|do|release|press|control|" +
            "migrate|develop|encode|decode|decipher|(dis)?(assemble|connect)|interpret|deliver|buy|make|grab|comprehend|maintain|" +
            "build|compile|analyze|decompose|structure"),
        // "you go sit down" etc.
        N.lemma("go").noDependents("xcomp", N.pos("JJ.*"))
    );

    NodePattern byAccident = or(
        N.withDependent("obl", N.form("accident|chance|mistake").withDependent("case", N.form("by"))),
        N.withDependent("advmod", N.form("accidentally|unintentionally|unwittingly|mistakenly|conincidentally"))
    );

    // The adverb must come before a base-form verb that is neither 'want' nor 'wish'. Either the
    // verb has no subject and no auxiliary or copula other than 'do' (imperative), or its subject
    // is 'you' outside a condition clause.
    return or(
      // "just"/"simply"/... before a verb that is imperative or has "you" as its subject
      justSimplyBasicallyEasily.and(
          possiblyConj(N.beforeHead().withHead(
              "advmod",
              N.pos("VB")
                  .noLemma("want|wish")
                  .andOr(
                      not(possiblyConj(or(
                          N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"),
                          N.withDependent("cop|aux|aux:pass", N.noLemma("do"))
                      ))),
                      possiblyConj(N.withDependent("nsubj", you).andNot(PolarityItemViolations.conditionClause))
                  ).andNot(possiblyConj(N.withHeadRelation("xcomp")))
                  .noDependents("mark", N.form("to|like|as"))
                  .andNot(N.withHeadRelation("acl").potentialPos("VBN"))
                  .markAs("Clause")
          ))
      ).andOr(
          N.withDependent("cc", N.markAs("CC")).noDependents(not(N.alreadyMarkedAs("CC")))
            .correct(replaceNodes(NodePointer.marked("CC"), NodePointer.anchor(), "")),
          N.noDependents().correct(replace(""))
      ).includeIntoReport().andOptionally(suggestEnough()).andNot(justExceptions)
       .andNot(N.form("easily").and(markedNodeMatches("Clause", N.withDependent("advcl", conditionalClause))))
       .message("'$_' might sound dismissive or oversimplify what readers consider a complex task"),

      N.form("obviously|clearly").beforeHead().andNot(N.directlyBeforeHead())
          .withHead("advmod", N.noDependents("mark", N.form("to")))
          .includeIntoReport().noDependents(not(PUNCT))
          .and((node, match) -> removeWithSurroundingPunctuation(node, node, match))
          .message("'$_' might sound dismissive if the readers find the logic not obvious"),

      N.form("obvious|simple")
          .and(possiblyConj(N.withDependent("cop").noHeadRelation("ccomp").noDependents("mark", N.form("(al)?though"))))
          .andNot(possiblyConj(or(N.withDependent("aux", N.lemma("should|can|might|may")), hasExplanation)))
          .andOr(
              N.noDependents("csubj|xcomp|ccomp", withToMark),
              N.withDependent("csubj|xcomp|ccomp", withToMark.and(actionVerbs)
                .noDependents("advcl", N.pos("VBG").withDependent("mark", N.form("by")))
                .noDependents("xcomp", N.pos("VBN").withNextSibling(N.pos("VBG").withHeadRelation("advcl")))
                .andNot(byAccident))
          )
          .andNot(N.inFormSequence(1, "past|present|future", "simple"))
          .andNot(N.withDependent("cop").withDependent("expl").noDependents("ccomp|xcomp|csubj", clause))
          .andNot(N.withDependent("cop").and(skipUp("xcomp", possiblySkipDown("cop|aux|aux:pass", N.pos("VBD")))))
          .andNot(possiblySkipDown("csubj|xcomp|ccomp", N.withDependent("obl|nsubj", N.inFormSequence(1, "for|to", "me|us"))))
          .andNot(N.inPhrase(or(NegativePhrases.negativeClause, Questions.possiblyQuestion, conditionalClause)))
          .andNot(N.inSentenceWith(N.lemma("difficult|hard|complex|complicated|sophisticated")).trace("contrasting"))
          .andNot(N.directlyBefore(N.pos("RB")))
          .noDependents("advmod", N.directlyBeforeHead().noForm("pretty"))
          .message("Avoid using '$_', as you may underestimate the reader’s effort and accidentally sound condescending; it’s also often a redundant filler")
          .andOptionally(or(
              N.form("obvious").correct(replace("clear")),
              N.correct(replace("straightforward")))
          )
          .suggestActions(ActionSuggestion.REPHRASE),

      or(
          N.inFormSequence(1, "everyone|everybody", "knows"),
          N.inFormSequence(2, "we", "all", "know")
      ).reportEverythingTouched().markAs("Know")
          .withDependent("nsubj", N.markAs("Subj"))
          .andOr(
              N.withHeadRelation("advcl").withDependent("mark", N.form("as").directlyBefore("Subj").includeIntoReport())
                  .noDependents(not(PUNCT).afterHead())
                  .correct(replaceNodes(NodePointer.neighbor("Subj", -1), NodePointer.anchor(), "")),
              N.withDependent("ccomp", N.withPhraseStart(N.directlyAfter("Know")))
                  .andOr(
                      N.directlyBefore(N.form("that").withHeadRelation("mark").includeIntoReport())
                          .correct(replaceNodes(NodePointer.marked("Subj"), NodePointer.neighbor(1), "")),
                      N.correct(replaceNodes(NodePointer.marked("Subj"), NodePointer.anchor(), ""))
                  )
          )
          .message("Readers might be alienated if they don’t know this")

    ).andNot(insideQuotes).andNot(NodePattern.custom(n -> n.back().anyMatch(directSpeech.and(clause)::matches)));
  }

  /**
   * Adds 'enough' rewrites for 'you can just X' and 'you just need to X', turning the subject
   * 'you' into 'it’s', 'it is' or 'it was'.
   */
  private static NodePattern suggestEnough() {
    return N.form("just").withHead("advmod", 
        N.withDependent("nsubj", you.markAs("You")).andOr(
            N.withDependent("aux", N.lemma("can").markAs("Aux")),
            N.lemma("need").directlyBefore(N.form("to")).markAs("NeedTo")
        ).noDependents("cop|aux|aux:pass", not(N.alreadyMarkedAs("Aux")))
         .noDependents("cc", N.form("or"))
    ).and((just, match) -> {
      Node you = match.getMarkedNode("You");
      Node need = match.findMarkedNode("NeedTo");
      // Without 'need', 'just' becomes 'enough to'. With 'need to', 'need' becomes 'enough' and
      // 'just' is dropped, so 'to' stays.
      NodeCorrector corrector = need == null ? 
          replace(just, "enough to") :
          replace(need, "enough").join(replace(just, ""));

      Node aux = match.findMarkedNode("Aux");
      // 'need' keeps the present tense, while 'needed' is past. With an auxiliary, only 'can' is
      // present: 'you could just use' gives 'it was enough to use'.
      boolean present = need != null ? need.hasForm("need") : (aux == null || aux.hasForm("can"));
      if (aux != null) {
        corrector = corrector.join(replace(aux, ""));
      }

      // The head exists because the pattern matched 'just' through withHead. Sibling adverbs from
      // the same set, as in 'just simply', are removed and reported too.
      for (Node adv : Objects.requireNonNull(just.head()).findDependents("advmod")) {
        if (adv != just && justSimplyBasicallyEasily.matches(adv)) {
          corrector = corrector.join(replace(adv, ""));
          match = match.withReportedNode(adv);
        }
      }

      // The contracted form is offered only in the present and when the parameter allows it. The
      // full form is offered for the past or when allowed, so both may be attached. When neither
      // applies, 'just' is still reported but gets no corrector.
      if (present && suggestContractedForms.matches(just)) {
        match = match.withCorrector(corrector.join(replace(you, "it’s")));
      }

      if (!present || suggestFullForms.matches(just)) {
        match = match.withCorrector(corrector.join(replace(you, "it " + (present ? "is" : "was"))));
      }

      return match.withReportedNode(just);
    });
  }
}
