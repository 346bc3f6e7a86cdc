/*
 * Builds tree-pattern rules that flag English prepositions that don't fit their head word,
 * prepositions that are missing or extra, misspelled prepositions, and a few verb and noun
 * collocations. Each rule carries a message and the replacements it proposes. grammarRule() merges
 * the verb-argument, noun-adjunct and typo groups with many standalone patterns into one
 * alternation and drops matches inside quotes. styleRule() wraps a separate 'advertisement of'
 * check in a named style rule with an example. Parts of a pattern pass nodes to each other through
 * marks such as "Prep", "To" or "Place": one part marks a node, and a later corrector, message
 * placeholder or lambda reads it back.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Package-private holder of static pattern factories with no instance state. Its non-private
 * members are grammarRule(), styleRule() and the inNotAdj field; the other helpers only build
 * sub-patterns for grammarRule().
 */
@SuppressWarnings({"HardcodedFileSeparator", "SpellCheckingInspection"})
class PrepositionIssues {
  // Shared by seven message calls across six patterns ('near' twice, 'close', discuss, consider,
  // mention and watch), so changing this wording changes all of them. The $Prep placeholder has
  // the same name as the "Prep" marks that patterns here set with markAs("Prep").
  private static final String PREPOSITION_AFTER_MSG = "The preposition '$Prep' does not seem to fit after '$_'";
  // Matches 'in' directly followed by 'not', where the token at offset 2 from 'in' may be an
  // adjective and is not 'only'. For example, in "it in not ready" the tokens are in(0), not(1)
  // and ready(2). In typo() it is narrowed further and turned into a suggestion of 'is'.
  static final NodePattern inNotAdj = N.inFormSequence(0, new String[]{"in", "not"})
    .withNeighbor(2, N.potentialPos("JJ").noForm("only"));
  // Matches a head with an aux 'have' or 'has' tagged VB, VBP or VBZ that is either a VBN without
  // a 'be' auxiliary ("has lived") or has a cop/aux dependent 'been' ("have been busy"). The 'be'
  // exclusion keeps "has been built" out of the first branch, but its aux 'been' still satisfies
  // the second. Only the year rule that turns 'from' into 'since' uses it.
  private static final NodePattern presentPerfect = N.withDependent("aux", N.pos("VB|VBP|VBZ").form("have|has"))
    .and(NodePattern.or(N.pos("VBN").noDependents("aux.*", N.lemma("be")),
                        N.withDependent("cop|aux", N.form("been"))));

  // Returns one pattern whose alternatives are, in order, the three grouped helpers and then
  // standalone collocation checks: between…and, alongside, nowadays, near, close, obvious, worry,
  // and since/from/for/ago with time expressions. These are followed by angry, blind, crazy,
  // superior/inferior and anxious. The trailing andNot(insideQuotes) wraps the whole alternation,
  // so none of the alternatives reports inside quotes. Each alternative carries its own message
  // and corrector, so a new case is one more argument to NodePattern.or. Counted time units turn
  // 'since' into 'for' ("since three years" → "for three years"). A past-tense verb with 'before'
  // or 'for' gets 'ago' appended after the time phrase.
  static NodePattern grammarRule() {
    return NodePattern.or(
      verbArgumentPrepositions(),
      nounAdjunctPrepositions(),
      typo(),
      N.form("between")
        .directlyBefore(NodePattern.or(EnglishTreePatterns.singleYearCD,
                                       N.form("two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eightteen|nineteen" +
                                              "|twenty|thirty|fourty|fifty|sixty|seventy|eighty|ninety|dozen|hundred|thousand|million|billion|(ga)?zillion"))
                          .directlyBefore(N.pos("IN").markAs("PREP").includeIntoReport()))
        .andOptionally(N.withNeighbor(4, N.form("years?").markAs("YEAR")))
        .message("'$_' is typically used with 'and' for describing time intervals")
        .and((node, match) -> {
          // PREP is marked in the required chain (between, then a year or number word, then an IN
          // word), so getMarkedNode is used. YEAR comes from andOptionally and may be missing,
          // hence findMarkedNode. Example: in "between 2010 to 2015 years", between is at offset
          // 0, 2010 at 1, 'to' at 2 (PREP), 2015 at 3 and 'years' at 4 (YEAR).
          Node prep = match.getMarkedNode("PREP");
          // A 'year' or 'years' word four tokens after 'between' is marked YEAR by the optional
          // branch; otherwise this is null.
          Node year = match.findMarkedNode("YEAR");
          // Replaces the marked preposition, e.g. 'to' in "between 2010 to 2015", with 'and'.
          NodeCorrector prepToAnd = NodeCorrector.replace(prep, "and");
          // When a YEAR word was found it is deleted, so "between 2010 to 2015 years" becomes
          // "between 2010 and 2015". Otherwise removeYear is null and is passed as such to join.
          NodeCorrector removeYear = year == null ? null : NodeCorrector.replace(year, "");
          // Only the corrector is added here; the message was already set above, with $_ for the
          // matched word.
          return match.withCorrector(prepToAnd.join(removeYear));
        }),
      N.form("alongside").directlyBefore(N.withHead("case", N.withHeadRelation("obl")).beforeHead()
                                           .correct(NodeCorrector.replace("")))
        .message("'Alongside' is typically used without a preposition"),
      N.inFormSequence(0, new String[]{"in", "nowadays"}).correct(NodeCorrector.replace(""))
        .message("'Nowadays' does not require the preposition 'in'"),
      N.form("near").directlyBefore(N.form("from").withHead("case", N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")).markAs("Prep"))
        .andOr(N.withDependent("case", N.form("in").markAs("In"))
                 .correct(NodeCorrector.replaceNodes(NodePointer.marked("In"), NodePointer.neighbor(-1), "")
                            .join(NodeCorrector.replace(NodePointer.marked("Prep"), "")))
                 .message("'Near' does not need prepositions or determiners"),
               N.directlyAfter(N.form("very"))
                 .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to"))
                 .message(PREPOSITION_AFTER_MSG),
               N.correct(NodeCorrector.replace(NodePointer.marked("Prep"), ""))
                 .message(PREPOSITION_AFTER_MSG)),
      N.lemma("close").markAs("Target").withDependent("cop").and(EnglishTreePatterns.replacePrepInComplement("from", "to"))
        .andOptionally(N.correct(NodeCorrector.replace("further")))
        .message(PREPOSITION_AFTER_MSG),
      N.lemma("obvious").noDependents("obl", N.withDependent("case", N.form("to")))
        .withDependent("obl", N.afterHead().and(EnglishTreePatterns.replacePreposition("for", "to")))
        .message("'obvious' typically goes with the preposition 'to'"),
      N.lemma("worry").noDependents("obl", N.withDependent("case", N.form("about")))
        .withDependent("obl", NodePattern.not(Semantics.timeUnits).noForm("time|now").onlyPos("NN.*")
          .and(EnglishTreePatterns.replacePreposition("for", "about")))
        .message("'worry' typically goes with the preposition 'about'"),
      EnglishTreePatterns.singleYearCD.noDependents("nmod")
        .withHead(presentPerfect.noDependents(N.form("more")))
        .and(EnglishTreePatterns.replacePreposition("from", "since"))
        .andNot(N.withPrevSibling(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                                    .withDependent("nmod", N.afterHead())))
        .andNot(N.withNextSibling(N.pos("CD")))
        .message("Use 'since' instead of 'from' with Present Perfect"),
      NodePattern.or(
        N.withHead("obl", N.withDependent("aux", N.noLemma("can").onlyPos("MD")))
          .noDependents("acl|advcl")
          .andNot(N.withPhraseEnd(CommonPatterns.lastToken))
          .noDependents("nummod", N.afterHead()),
        CommonPatterns.skipUp("nmod", Semantics.timeUnits.withHead("obl", N.form("longer").withHead("advmod", N.pos("VB").and(EnglishTreePatterns.withModal)))),
        NodePattern.or(N.form("now"), Semantics.timeUnits.withDependent("amod", N.form("next")))
          .and(EnglishTreePatterns.replacePreposition("since", ""))
      ).and(EnglishTreePatterns.replacePreposition("since", "from"))
        .message("Use 'from' instead of 'since' when referring to present or future events"),
      Semantics.timeUnits.withDependent("nummod", N.beforeHead().noDependents())
        .and(EnglishTreePatterns.replacePreposition("since", "for"))
        .message("Use 'for' instead of 'since' to express duration"),
      Semantics.timeUnits.withHead("obl", N.pos("VBD").noDependents("cop|aux|aux:pass"))
        .withDependent("case",
                       CommonPatterns.firstChildPhrase.andOr(
                         N.form("before").markAs("Prep"),
                         N.form("for").markAs("Prep").and(
                           CommonPatterns.skipUp("case", N.withHead(N.lemma("move|come|arrive").markAs("SinglePastEvent")))))).noDependents(N.afterHead())
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "").join(NodeCorrector.insertAfter(" ago")))
        .andOptionally(N.withHead(N.alreadyMarkedAs("SinglePastEvent").correct(EnglishTreePatterns.changeVerbLemma("live"))))
        .message("Use 'ago' instead of '$Prep' for talking about events in the past"),
      N.lemma("angry").withDependent("obl",
                                     N.withDependent("case", N.form("against|with").markAs("Prep"))
                                       .andOr(
                                         NodePattern.or(Semantics.Animacy.humanLike.pattern, Semantics.Animacy.animal.pattern)
                                           .withDependent("case", N.form("against"))
                                           .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "with", "at"))
                                           .message("'angry' is typically used with the preposition 'with' or 'at'"),
                                         Semantics.Animacy.inanimate.pattern
                                           .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "about"))
                                           .message("'angry' is typically used with the prepositions 'at' or 'about' for inanimate objects"))),
      N.lemma("blind").withDependent("obl", N.withDependent("case", N.form("for").markAs("Prep"))
                       .andNot(NodePattern.or(Semantics.timeUnits, N.lemma("instant|time")))
                     ).correct(NodeCorrector.replace(NodePointer.marked("Prep"), "from"))
        .message("'blind' is typically used with the preposition 'from'"),
      N.lemma("crazy").withHead("advmod|xcomp", N.lemma("make|drive")).directlyBefore(
        N.form("on").markAs("Prep").withHead("case", N.withDependent("det").noLemma("drug|medicine|narcotic|hallucinogen")))
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "with"))
        .message("Use 'crazy with' for causing strong negative emotions"),
      N.lemma("superior|inferior").andNot(N.inFormSequence(2, new String[]{"even", "more|less", ".*"}))
        .andOr(
        N.withDependent("obl", N.withDependent("case", N.form("than").markAs("Than"))
                            .andOptionally(N.withDependent("case", N.form("in|during")).withHead("obl", N.markAs("NoPrep")))),
        N.withDependent("advcl", N.withDependent("mark", N.form("than").markAs("Than"))).markAs("ToWhat")
      ).andOptionally(N.withDependent("advmod", N.form("more").markAs("More")
                                        .andOptionally(N.withDependent("advmod", N.form("much").markAs("Much")))))
        .and((node, match) -> {
          // Both andOr branches mark "Than": the 'than' case of an obl phrase and the 'than' mark
          // of an advcl clause. That makes getMarkedNode usable here, while "More" and "Much" come
          // from andOptionally and may be null.
          Node than = match.getMarkedNode("Than");
          Node more = match.findMarkedNode("More");
          Node much = match.findMarkedNode("Much");
          // A 'more' advmod of the adjective is deleted, since 'superior' and 'inferior' already
          // compare.
          NodeCorrector removeMore = more == null ? null : NodeCorrector.replace(more, "");
          // A 'much' advmod of that 'more' becomes 'far', so "much more superior than others"
          // becomes "far superior to others".
          NodeCorrector muchFar = much == null ? null : NodeCorrector.replace(much, "far");
          String msg;
          NodeCorrector thanCorrector;
          // "NoPrep" is set only through the optional in|during branch, on the head of the 'than'
          // obl phrase, which is this adjective; the identity check confirms that. This test runs
          // before the "ToWhat" test, so it wins when both hold. Example: "superior than in
          // quality" gets 'than' deleted.
          if (match.findMarkedNode("NoPrep") == node) {
            msg = "'than' is not required after " + node.quotedPresentableText() + " before prepositional phrases";
            thanCorrector = NodeCorrector.replace(than, "");
          } else if (match.findMarkedNode("ToWhat") == node) {
            // The advcl branch marks this adjective "ToWhat". Example: "superior than he expected"
            // becomes "superior to what he expected".
            msg = "Use 'to what' after " + node.quotedPresentableText() + " with a dependent clause";
            thanCorrector = NodeCorrector.replace(than, "to what");
          } else {
            // Fallback for a plain 'than' phrase: "inferior than others" becomes "inferior to
            // others".
            msg = "Use 'to' after " + node.quotedPresentableText();
            thanCorrector = NodeCorrector.replace(than, "to");
          }
          // The 'than' fix comes first and is joined with the optional much→far and more-removal
          // correctors; either may be null when that word is absent.
          return match.withMessage(msg).withCorrector(thanCorrector.join(muchFar).join(removeMore));
        }),
      N.lemma("anxious")
        .withDependent("obl", N.withDependent("case", N.form("of").markAs("Prep")
                                                .andNot(N.form("course").noDependents("det|nmod:poss|amod|obl|nmod|acl(:relcl)?"))))
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "about", "for"))
        .message("Use 'anxious about' to express the cause of anxiety and 'anxious for' to express anticipation")
      ).andNot(CommonPatterns.insideQuotes);
  }

  // Builds a separate named style rule from an id, title and description, then null and a supplier
  // of the pattern, and an Example. The pattern proposes 'for' instead of 'of' after
  // 'advertisement' in an obl or nmod phrase. It skips time units, type synonyms and the listed
  // nouns such as duration or quality. The Example pair gives an input and its corrected form,
  // with the changed word wrapped in <b> tags.
  static Rule.PatternRule styleRule() {
    return new Rule.PatternRule(
      "Style.UNCOMMON_PREPOSITION",
      "Uncommon preposition",
      "Some expressions are more commonly used with certain prepositions or without any.", null, () ->
      N.lemma("advertisement")
        .withDependent("obl|nmod", N.withDependent("case", N.form("of").correct(NodeCorrector.replace("for")))
                         .andNot(Semantics.timeUnits).noForm("duration|standing|sorts|quality|character|nature")
                         .andNot(EnglishTreePatterns.typeSynonyms))
        .message("'advertisement' is more commonly used with the preposition 'for'"),
      new Example("Surely you saw an advertisement <b>of</b> the so-called \"anti-cellulite jeans\".",
                  "Surely you saw an advertisement <b>for</b> the so-called \"anti-cellulite jeans\".")
    );
  }

  // Collects fixes for words in preposition position that look misspelled. 'in not/so' before a
  // comma or sentence boundary becomes 'if', and inNotAdj becomes 'is' unless it is an obl case or
  // marks a gerund. 'upto' is split, and 'en' becomes 'in' or 'on'. A general branch asks the
  // speller about any spaced case marker tagged NN or untagged that cannot be RB, IN or JJ. Its
  // long chain of exclusions keeps abbreviations, 'o' between numbers, 'y u no', 'co-', code-like
  // 'if', 'on board', slashes, parentheses, capitalized words and quotes from being flagged.
  private static NodePattern typo() {
    // Candidates the speller might return that are never offered; the filter runs after
    // lowercasing, so capitalized variants are dropped as well.
    Set<String> exclude = Set.of("up", "atop", "ago", "re");
    // Tokens of foreign phrases that are not misspelled prepositions: a five-token sequence
    // starting and ending with 'vis', or 'al' whose head has no POS tag. trace gives this
    // sub-pattern the name "foreignWord".
    NodePattern foreignWord = NodePattern.or(N.inFormSequence(0, new String[]{"vis", "-", ".", "-", "vis"}), N.form("al").withHead(N.noPos()))
      .trace("foreignWord");
    // Tried as one alternation; each branch sets its own corrector and message. The speller branch
    // builds its message in a lambda and may add an 'o'→'or' fix and a highlight that includes a
    // trailing space for '.'.
    return NodePattern.or(
      N.inFormSequence(0, new String[]{"in", "not|so"}).withNeighbor(2, NodePattern.or(CommonPatterns.comma, EnglishTreePatterns.sentenceBoundary))
        .and(EnglishTreePatterns.typoReplacement("if")),
      inNotAdj
        .andNot(N.withHead("case", N.withHeadRelation("obl")))
        .andNot(N.withHead("mark", N.pos("VBG")))
        .and(EnglishTreePatterns.typoReplacement("is")),
      N.form("upto").correct(NodeCorrector.replace("up to"))
        .message("'up to' is spelled separately"),
      N.form("en")
        .andOr(N.withHead("case", N.noForm("route|suite|masse")),
               N.withHeadRelation("advmod").directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceAround()
                                                             .directlyBefore(N.pos("NN.*"))))
        .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceAround())
                  .withNeighbor(2, N.formCaseSensitive("[A-Z]{2}")))
        .correct(NodeCorrector.replace("in", "on")).message("Did you mean another word?"),
      N.withHeadRelation("case").andOr(N.pos("NN"), N.noPos()).noPotentialPos("RB|IN|JJ").noDependents("punct")
        .spaceAround().beforeHead()
        .noForm("en|post|ref|given|courtesy|wich|vs?\\.|x|\\\\.+")
        .noFormCaseSensitive("AI")
        .andNot(N.form("o").andNot(N.directlyBefore(N.pos("CD")).directlyAfter(N.pos("CD"))))
        .andNot(N.inFormSequence(0, new String[]{"y", "u", "no"}))
        .andNot(N.inFormSequence(0, new String[]{"co", "-"}).noSpaceAfter())
        .andNot(foreignWord)
        .andNot(N.form("if")
                  .andOr(N.withHead("case", N.lemma("statement|operator|expression|condition|keyword|what")),
                         N.directlyAfter(NodePattern.or(N.withHeadRelation("case"), N.form("nested|sequential"), N.potentialPos("VB.?"))),
                         N.directlyBefore(NodePattern.or(N.withHeadRelation("case"), N.form("else|-")))))
        .andNot(N.form("board").directlyAfter(N.form("on")))
        .andNot(CommonPatterns.beforeSlashOrParenth)
        .andNot(CommonPatterns.capitalizedMiddle)
        .andNot(N.directlyBefore(EnglishTreePatterns.quotations).noSpaceAfter())
        .and((node, match) -> {
          // A token 'form' maps straight to 'from' without asking the speller. Otherwise, the
          // speller's IN-tagged words are lowercased, and 'abaft' becomes 'about' before the
          // distance check. Excluded words are dropped, and only words within Damerau-Levenshtein
          // distance 2 of the lowercased token stay. After duplicates are removed, at most 3 are
          // kept in the speller's order. Example: for 'fo', 'of' is one transposition away and
          // 'for' one insertion, so both pass if offered.
          List<String> fromSpeller = node.hasForm("form") ? List.of("from") : 
          node.similarWordsOfPos("IN").map(x -> x.equalsIgnoreCase("abaft") ? "about" : x.toLowerCase(Locale.ROOT))
            .filter(w -> !exclude.contains(w))
            .filter(w -> Levenshtein.WithDamerau.distance(w, node.lowForm()) <= 2)
            .distinct().limit(3).toList();
          // Exactly one candidate gives a concrete question such as "Did you mean 'from'?". Zero
          // candidates or two or three candidates give the generic "Did you mean another word?".
          boolean singleSuggestion = fromSpeller.size() == 1;
          String msg = singleSuggestion ? "Did you mean '" + fromSpeller.getFirst() + "'?" : "Did you mean another word?";
          // For zero candidates or for several, the match is marked as conceding to other grammar
          // checkers; a single candidate leaves it unchanged.
          if (!singleSuggestion) match = match.concedingToOtherGrammarCheckers();
          // The replacement lists every remaining candidate, in order; for 'form' that is exactly
          // 'from'.
          return match.withMessage(msg)
            .withCorrector(NodeCorrector.replace(node, fromSpeller));
        }).onlyWithSuggestions()
        .andOptionally(N.form("o.?").correct(NodeCorrector.replace("or")))
        .andOptionally(N.form(".").and(CommonPatterns.highlightWithTrailingSpace()))
    );
  }

  // Gathers checks keyed on the noun or time adverbial that a preposition attaches to, such as 'at
  // first sight', 'in a … way' and 'at the end of'. Others are 'at/in the beginning', extra 'to'
  // before time words, 'in the corner' and 'from my point of view'. 'to home', 'on the island',
  // 'by' for deadlines, 'on the job'/'at work', 'throw a party', 'on time' and 'part of the' are
  // also covered. Transport nouns are delegated to transport(), the last alternative. Several
  // branches mark a node and then edit it through NodePointer.marked. For example, 'job' marks
  // "Job", "Prep" and "Det" so that one match can offer both "on the job" and "at work".
  private static NodePattern nounAdjunctPrepositions() {
    return NodePattern.or(
      N.form("sight").directlyAfter(N.form("first"))
        .withDependent("case", NodePattern.not(N.form("at").beforeHead()).includeIntoReport()
          .correct(NodeCorrector.replace("at")))
        .message("'First sight' is typically used with the preposition 'at'"),
      N.form("way").withDependent("det", N.form("an?|the"))
        .withDependent("amod", N.pos("JJ.*"))
        .noDependents(N.afterHead())
        .noHeadRelation("nmod")
        .andNot(EnglishValences.isArgument)
        .andNot(N.withHead(N.withDependent("compound:prt")))
        .andNot(N.withPrevSibling(EnglishValences.mayHaveArgument("with")))
        .andOptionally(N.directlyBefore(N))
        .and(EnglishTreePatterns.replacePreposition("with|at", "in"))
        .message("'way' is typically used with the preposition 'in'"),
      N.form("end")
        .inFormSequence(0, new String[]{"end", "of"})
        .withDependent("case", N.beforeHead().form("in")
          .andNot(N.directlyAfter(N.lemma("believe|result").pos("V.*")))
          .includeIntoReport()
          .correct(NodeCorrector.replace("at")))
        .withDependent("det", N.form("the").beforeHead())
        .message("'The end of' is typically used with the preposition 'at' unless it means 'finally'"),
      N.form("beginning")
        .withDependent("det", N.form("the").beforeHead())
        .andOr(
          N.inFormSequence(0, new String[]{"beginning", "of"})
            .andNot(N.withHead("obl", N.lemma("usher")))
            .withDependent("case", N.beforeHead().form("in")
              .correct(NodeCorrector.replace("at")))
            .message("'The beginning of' is typically used with the preposition 'at'"),
          CommonPatterns.firstPhrase.noDependents("nmod")
            .withDependent("case", N.beforeHead().form("at")
              .correct(NodeCorrector.replace("in")))
            .andNot(N.withHead(N.withDependent("obl", NodePattern.or(N.form("[123][0-9]{3}"), Semantics.timeUnits).beforeHead())))
            .message("Use 'in the beginning' if you mean 'at first'")
        ),
      Semantics.adverbialTimePoints.andOr(
        N.withHeadRelation("obl:tmod").directlyAfter(N.form("to").correct(NodeCorrector.replace(""))),
        N.withHead("obl", NodePattern.not(CommonPatterns.possiblySkipDown("obl", N.withDependent("case", N.form("from")))))
          .withDependent("case", N.form("to").markAs("To").correct(NodeCorrector.replace("")))
          .noDependents(N.before("To"))
      ).withHead(N.noLemma("similar").noHeadRelation("acl(:relcl)?")
                   .andNot(EnglishValences.mayHaveArgument("to")))
        .andNot(N.withNeighbor(-2, N.form("back|forward")))
        .message("Excessive preposition?"),
      N.form("corner")
        .withDependent("case", N.form("at").beforeHead().correct(NodeCorrector.replace("in")))
        .noDependents("amod|compound", N.form("top|bottom|lower|upper").beforeHead())
        .andNot(N.directlyBefore(N.form("of").directlyBefore(N.label("FACILITY|LOCATION"))))
        .message("'$_' is typically used with the preposition 'in' unless it refers to a crossroads"),
      N.inFormSequence(0, new String[]{"point", "of", "view"})
        .withDependent("case", N.form("in|to").markAs("Prep").includeIntoReport().correct(NodeCorrector.replace("from")))
        .andNot(N.withHead(NodePattern.or(Semantics.differOrSame, EnglishTreePatterns.withToMark.pos("VB"))))
        .noHeadRelation("nmod")
        .withPhraseEnd(CommonPatterns.skipBack(NodePattern.PUNCT, N.markAs("PhraseEnd")))
        .andOr(N.withDependent("nmod:poss")
                 .withHead("obl", N.noPos("VBN"))
                 .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1))
                            .join(NodeCorrector.replace(NodePointer.marked("Prep"), "in")))
                 .and(NodePattern.markedNodeMatches("PhraseEnd", N.reportRangeTo("Prep"))),
               NodePattern.markedNodeMatches("PhraseEnd", N.reportRangeTo("Prep", ReportingKind.Hover)))
        .message("'Point of view' typically goes with the preposition 'from'"),
      N.form("home")
        .withHead("obl", N.noPos("NN").noLemma("close")
                    .and(CommonPatterns.skipUp("advmod", N.pos("VB.*")
                                                 .noDependents("obl", N.withDependent("case", N.form("from"))))))
        .withDependent("case", N.form("to").directlyBeforeHead().correct(NodeCorrector.replace("")))
        .message("'Home' typically goes without the preposition 'to'"),
      N.lemma("meeting")
        .andNot(N.withHead("obl", EnglishValences.mayHaveArgument("on")))
        .withDependent("case", N.form("on").correct(NodeCorrector.replace("in", "at")))
        .message("Use 'in' for being in the meeting process and 'at' for presence at the meeting location"),
      N.lemma("island").withDependent("case", N.form("in").correct(NodeCorrector.replace("on")))
        .andNot(N.withHead("obl", EnglishValences.mayHaveArgument("in")))
        .noLabel("LOCATION")
        .message("'Island' typically goes with the preposition 'on'"),
      N.form("birthday").withDependent("case", N.form("in").correct(NodeCorrector.replace("on")))
        .message("'Birthday' typically goes with the preposition 'on'"),
      N.withDependent("case", N.form("until|till").correct(NodeCorrector.replace("by")))
        .withHead("obl", N.lemma("send|receive|finish|begin|publish|release|launch|create|form|establish|build|develop|renovate|construct|design" +
                                 "|elect|select|appoint")
                    .andOr(EnglishTreePatterns.imperativeVB, EnglishTreePatterns.withModal)
                    .andNot(EnglishTreePatterns.negated))
        .andOptionally(N.inFormSequence(2, new String[]{"until", "the", "time"}).withDependent("acl:relcl")
                         .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "before")))
        .message("Use 'by' if you’re referring to deadlines"),
      N.lemma("analysis").withDependent("obl|nmod", N.withDependent("case", N.form("about").correct(NodeCorrector.replace("of"))))
        .message("'analysis' is typically used with the preposition 'of'"),
      N.lemma("job").markAs("Job")
        .andNot(N.withHead("obl|nmod", NodePattern.or(EnglishValences.mayHaveArgument("at"), N.pos("JJR"))))
        .withDependent("case", N.form("at").markAs("Prep"))
        .noDependents("compound", N.form("time").withDependent("compound|amod", N.form("part|full")))
        .noDependents("amod")
        .andOr(N.withDependent("det", N.form("the|an?").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))),
               N.noDependents("det|nmod:poss")
                 .correct(NodeCorrector.insertBefore("the ").join(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))))
        .andOr(N.withDependent("det", N.form("the|an?").markAs("Det"))
                 .correct(NodeCorrector.replace(NodePointer.marked("Det"), "").join(NodeCorrector.replace(NodePointer.marked("Job"), "work"))),
               N.noDependents("det|nmod:poss")
                 .correct(NodeCorrector.replace(NodePointer.marked("Job"), "work")))
        .message("Did you mean 'on the job' or 'at work'?"),
      N.lemma("invoice").withDependent("nmod", N.withDependent("case", N.form("of").markAs("Prep"))
                                         .andNot(EnglishTreePatterns.typeSynonyms))
        .andOr(N.withDependent("det|nmod:poss"), N.withHead(N.pos("VB.")))
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "for"))
        .message("'invoice' is typically used with the preposition 'for'"),
      N.lemma("pressure").andOr(N.withDependent("case", N.form("in").correct(NodeCorrector.replace("under")))
                                  .andNot(N.withHead("obl|nmod", EnglishValences.mayHaveArgument("in")))
                                  .message("'pressure' is typically used with the preposition 'under'"),
                                N.withDependent("nmod", N.withDependent("case", N.form("by").correct(NodeCorrector.replace("from"))))
                                  .message("'pressure' is typically used with the preposition 'from'")
      ),
      N.lemma("curator").withDependent("nmod",
                                       N.withDependent("det", N.form("the"))
                                         .withDependent("case", N.form("on").correct(NodeCorrector.replace("of")))
                                         .noForm("spot|team|ground|edge|panel"))
        .message("'curator' is typically used with the preposition 'of'"),
      N.lemma("album").withDependent("det|nmod:poss")
        .withDependent("case", N.form("in").markAs("Prep"))
        .noDependents("compound", N.form("photo"))
        .andNot(N.withHead("obl", EnglishValences.mayHaveArgument("in")))
        .andNot(N.inSentenceWith(N.lemma("photo|picture|image"))) // in case some other noun is used for photos
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))
        .message("Use 'on' with music albums and 'in' with photo albums"),
      N.lemma("cover").withDependent("det|nmod:poss")
        .withDependent("case", N.form("in").markAs("Prep"))
        .andNot(N.withHead("obl", EnglishValences.mayHaveArgument("in")))
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))
        .message("'cover' typically goes with the preposition 'on'"),
      Semantics.game.withHead("obj|xcomp", N.lemma("do|go").correct(EnglishTreePatterns.changeVerbLemma("play")))
        .noDependents("conj", NodePattern.not(Semantics.game))
        .message("Use the verb 'play' with games"),
      N.lemma("contribution").withDependent("nmod", N.withDependent("case", N.form("on").markAs("Prep"))
                                              .noLemma("behalf|account|part|basis|topic|subject|theme|aspect|issue|question|matter|range|" +
                                                       "variety|github|wiki(pedia)?|(web)?site|forum|front|night|day|time|level|" +
                                                       "earning|return|salary|wage|tax|deposit|pay|(of|de)fen[sc]e"))
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to"))
        .message("'contribution' is typically used with the preposition 'to'"),
      N.lemma("exception")
        .andOr(N.withDependent("nmod", N.withDependent("case", N.form("of").markAs("Prep"))
                                 .andNot(NodePattern.or(EnglishTreePatterns.typeSynonyms, N.form("nature|character|essence|quality|type|sort|description|aspect|" +
                                                                                                 "kind|tone|caliber|course"))))
                 .noDependents("case", N.form("with"))
                 .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to"))
                 .message("Use 'to' after 'exception' for the general rule"),
               N.withHead("obj", N.lemma("make").withDependent("obl", N.withDependent("case", N.form("to").correct(NodeCorrector.replace("for"))
                                                                                         .message("Use 'for' after 'make an exception' for the beneficiary"))))),
      N.lemma("party").markAs("Party")
        .withHead("obj", N.lemma("make|do")
                    .andOr(CommonPatterns.possiblySkipDown("obj", N.withDependent("obl|nmod", N.withDependent("case", N.form("for"))))
                             .correct(EnglishTreePatterns.changeVerbLemma("throw"))
                             .message("Use 'throw' for organizing a party for someone"),
                           N.form("making|doing").correct(EnglishTreePatterns.changeVerbLemma("throw"))
                             .correct(EnglishTreePatterns.changeVerbLemma("have"))
                             .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("Party"), "partying"))
                             .message("Use 'throw' or 'have' for organizing a party and 'partying' for participating in it"),
                           N.correct(EnglishTreePatterns.changeVerbLemma("throw"))
                             .correct(EnglishTreePatterns.changeVerbLemma("have"))
                             .message("Use 'throw' or 'have' for organizing a party"))
                    .andNot(N.form("make").withDependent("xcomp"))
        ),
      N.inFormSequence(3, new String[]{"at", "the", "first", "time"})
        .reportEverythingTouched()
        .withDependent("acl:relcl").withDependent("case", N.form("at").correct(NodeCorrector.replace(""))
          .message("'The first time' does not require a preposition")),
      N.form("time").withDependent("case", N.form("in").markAs("Prep")).withHead("obl", N.lemma("be"))
        .noDependents(NodePattern.not(N.withHeadRelation("case")))
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))
        .message("Being punctual is usually expressed as 'being on time'"),
      N.form("part").includeIntoReport().withHead("compound|nmod", N.pos("NNS?").markAs("Head")).includeIntoReport()
        .andOr(N.withDependent("det|nmod:poss"), N.withPrevSibling(N.withHeadRelation("det|nmod:poss")))
        .directlyBefore(NodePattern.or(N.withHead("amod|compound", N.alreadyMarkedAs("Head")),
                                       N.alreadyMarkedAs("Head")))
        .andNot(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.or(
          N.pos("CD").trace("two part series"),
          N.form("auto(mobile|motive)?|aircraft|body").trace("auto part exports")
        )))
        .correct(NodeCorrector.insertAfter(" of the")).message("Did you mean 'part of the $Head'?"),
      transport());
  }

  // Gathers checks keyed on a verb or predicative word and the preposition of its argument, from
  // include, listen and call through concentrate, thank, ask and influence. The last alternative
  // delegates to beenInTo(). The three correctors and the message strings are built once per call
  // and shared by the branches that use them. A corrector that targets a mark only edits something
  // in a branch that set that mark.
  private static NodePattern verbArgumentPrepositions() {
    // Deletes the node marked "To"; only the 'suggest' branch sets that mark, on the 'to' of its
    // xcomp verb.
    NodeCorrector.Relative removeTo = NodeCorrector.replace(NodePointer.marked("To"), "");
    // Inserts "that " before the start of the phrase, turning an infinitive complement of
    // 'suggest' into a that-clause once 'to' is removed.
    NodeCorrector.Relative insertThat = NodeCorrector.insertBeforePhrase("that ");
    // A tag matching PRP_O followed by some text X becomes PRP_S followed by the same X, with $1
    // carrying X over. For a pronoun object of 'suggest', joined with removeTo and insertThat,
    // this changes "suggested him to leave" into "suggested that he leave". The optional
    // third-person-singular branch also inflects the verb from VB to VBZ ("that he leaves").
    NodeCorrector.Relative pronounObjToSubj = NodeCorrector.inflect("PRP_O(.+)", "PRP_S$1");

    // Shared by both 'arrive' branches. One replaces 'in' with 'at' for park, restaurant or café;
    // the other replaces 'at' with 'in' for village, town, city, country, state, province or a
    // named place.
    String arriveInAtMsg = "Use 'in' for geographical entities and 'at' for specific points";
    String concentrateOnMsg = "use 'on' when focusing on something";
    String concentrateInMsg = "use 'in' for broad areas or periods of concentration";
    String concentrateAtMsg = "use 'at' for specific places or times of concentration";
    // Combined messages start with a capitalized fragment and append the others with ", ". For
    // example, concentrateInOnMsg reads "Use 'in' for broad areas or periods of concentration, use
    // 'on' when focusing on something". Each combination goes with the replacements offered: 'in'
    // for places and time units, 'at'/'on' for school, work or moment, and 'at'/'in'/'on' for a
    // singular educational institution.
    String concentrateInOnMsg = StringTools.uppercaseFirstChar(concentrateInMsg) + ", " + concentrateOnMsg;
    String concentrateAtOnMsg = StringTools.uppercaseFirstChar(concentrateAtMsg) + ", " + concentrateOnMsg;
    String concentrateAtInOnMsg = StringTools.uppercaseFirstChar(concentrateAtMsg) + ", " + concentrateInMsg + ", " + concentrateOnMsg;

    // Matches a node with a 'to' mark that either has an advcl dependent, or has a noun or 'much'
    // head in a root, nsubj or nmod relation and a noun obl dependent. The 'discuss' and
    // 'consider' branches exclude it, so their removal of 'about' is skipped in these structures.
    NodePattern XtoY = EnglishTreePatterns.withToMark.andOr(
      N.withHead(NodePattern.or(N.pos("NN.*"), N.form("much")).withHeadRelation("root|nsubj|nmod"))
        .and(N.withDependent("obl", N.pos("N.*"))),
      N.withDependent("advcl")
    );
    // Each alternative names a verb lemma (or 'married', 'thank' or 'been') and rewrites, inserts
    // or removes the preposition of its complement. 'listen|reply' insert 'to' before a noun or
    // pronoun object. 'graduate' inserts 'from' except for the US and CA variants. 'open … page'
    // proposes 'at' for GB variants and 'to' otherwise. 'depend' either drops a dangling 'on' or
    // turns 'of|from' into 'on'. Several verbs also propose a different verb, e.g. 'watch at' →
    // 'look at' and 'discuss about' → 'talk about'.
    return NodePattern.or(
      N.lemma("include").and(EnglishTreePatterns.replacePrepInComplement("into", "in"))
        .message("The verb 'include' is typically used with the preposition 'in'"),
      N.lemma("listen|reply").noDependents("obl", CommonPatterns.possiblySkipDown("case", N.form("to|for")))
        .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
        .andOr(
          N.withDependent("obj", N.pos("NN.*|PRP.*|WP").andNot(CommonPatterns.insideQuotes))
            .and(EnglishTreePatterns.insertPrepBeforeObject("to").includeIntoReport(ReportingKind.Hover))
            .noDependents("conj", N.before("Obj")),
          N.withHeadRelation("acl:relcl").correct(NodeCorrector.insertAfter(" to"))
            .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("WP"))
        ).message("The verb '$_' requires the preposition 'to'"),
      N.lemma("call").noHeadRelation("acl(:relcl)?").noDependents("obj|aux:pass|compound:prt")
        .and(EnglishTreePatterns.replacePrepInComplement("to", ""))
        .andNot(N.withDependent("obl", Semantics.humanLikePattern)
                  .andOr(N.withDependent("advcl|xcomp", EnglishTreePatterns.withToMark),
                         N.withDependent("obl", N.potentialPos("VB").withDependent("case", N.form("for")))))
        .noDependents("advmod", N.pos("RB").directlyAfterHead().before("Prep"))
        .andNot(N.withHeadRelation("advcl").withDependent(".*", N.beforeHead().noPos()))
        .andNot(CommonPatterns.possiblyConj(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")))
        .message("The verb 'call' is typically used without a preposition"),
      N.lemma("provide")
        .andNot(N.withHeadRelation("acl:relcl|xcomp")).noDependents("aux:pass|i?obj")
        .withDependent("obl", N.withDependent("case", N.form("with").markAs("With"))).andNot(N.pos("VBN").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"))
        .andOr(EnglishTreePatterns.replacePrepInComplement("to", "").message("The object of 'provide' typically goes without the preposition"),
               N.correct(NodeCorrector.replace(NodePointer.marked("With"), ""))
                 .message("Remove 'with' or add an object after 'provide'")),
      N.lemma("suggest")
          .andOr(N.withDependent("xcomp", N.noDependents("cop|aux|aux:pass|xcomp").markAs("Subordinate")
                               .withDependent("mark", N.form("to").markAs("To")))
                   .withDependent("i?obj", NodePattern.or(N.pos("NN.*")
                                                .andOptionally(N.pos("NNP?").correct(removeTo.join(insertThat)
                                                                                       .join(NodeCorrector.inflect(NodePointer.marked("Subordinate"), "VB", "VBZ"))))
                                                .correct(removeTo.join(insertThat))
                                                .message("'Suggest' is not typically used with a base verb form"),
                                              N.andOptionally(N.pos("PRP_.3S.*").correct(removeTo.join(pronounObjToSubj)
                                                                                           .join(insertThat)
                                                                                           .join(NodeCorrector.inflect(NodePointer.marked("Subordinate"), "VB", "VBZ"))))
                                                .correct(removeTo.join(insertThat).join(pronounObjToSubj))
                                                .message("'Suggest' typically goes without an indirect object"))
                   ),
            N.withDependent("obj", N.markAs("Obj"))
              .withDependent("iobj", N.markAs("IObj")
                               .andOr(N.withNextSibling(N.alreadyMarkedAs("Obj").withDependent("acl.*|advcl|[xc]comp")).correct(NodeCorrector.insertBeforePhrase("to ")),
                                      iobjToObl())
                               .andOptionally(N.pos("PRP.*").correct(NodeCorrector.replace(""))))
              .message("Use the preposition 'to' for the addressee of the suggestion")),
      N.form("married")
        .andOr(N.withDependent("cop", N.lemma("be")), N.withDependent("aux:pass", N.lemma("get")))
        .withDependent("obl", EnglishTreePatterns.replacePreposition("with", "to").noPos("NNS")
          .noLemma("son|daughter|kid|child|toddler|newborn|teenager").andNot(Semantics.plainGroup))
        .message("'Married' is typically used with the preposition 'to'"),
      N.lemma("discuss").noDependents("aux:pass").and(EnglishTreePatterns.replacePrepInComplement("about", ""))
        .andOptionally(N.correct(EnglishTreePatterns.changeVerbLemma("talk")))
        .andNot(XtoY)
        .message(PREPOSITION_AFTER_MSG),
      N.lemma("consider").withDependent("advcl|obl", N.withDependent("mark|case", N.form("about").markAs("Prep").correct(NodeCorrector.replace(""))))
        .andNot(XtoY)
        .message(PREPOSITION_AFTER_MSG),
      N.lemma("mention").noDependents("aux:pass").andOr(
        N.withDependent("advcl", N.withDependent("mark", N.form("about").markAs("Prep").correct(NodeCorrector.replace("that")))),
        EnglishTreePatterns.replacePrepInComplement("about", ""))
        .message(PREPOSITION_AFTER_MSG),
      N.lemma("watch").noDependents("obj")
        .andOr(N.withDependent("obl", N.pos("IN")), N.noHeadRelation("acl:relcl"))
        .and(EnglishTreePatterns.replacePrepInComplement("at", ""))
        .correct(EnglishTreePatterns.changeVerbLemma("look"))
        .message(PREPOSITION_AFTER_MSG),
      N.lemma("travel").withDependent("obl:tmod", Semantics.timeUnits.afterHead()
                                        .noDependents("det|nmod:npmod").noDependents("case", N.form("for"))
                                        .correct(NodeCorrector.insertBeforePhrase("for ")))
        .message("Use 'for' to indicate the duration of the trip"),
      N.lemma("leave").withDependent("obl", N.pos("NNP").label("GEO_POLITICAL_ENTITY|LOCATION")
                                       .and(EnglishTreePatterns.replacePreposition("to", "for")).and(EnglishTreePatterns.replacePreposition("to", "")))
        .message("Use 'for' if you mean the destination"),
      N.lemma("graduate")
        .withDependent("obj", NodePattern.or(Semantics.educationalInstitution, N.pos("NNP").label("ORGANIZATION|LOCATION")))
        .andNot(EnglishParameters.VARIANT.withValue("US|CA"))
        .and(EnglishTreePatterns.insertPrepBeforeObject("from"))
        .message("'Graduate' typically goes with the preposition 'from'"),
      N.lemma("knock").withDependent("obj", N.lemma("door|window|wall|wood"))
        .noDependents("compound:prt", N.afterHead())
        .noDependents("advmod|xcomp", N.afterHead().pos("JJ"))
        .noDependents("obl", N.afterHead().withDependent("case"))
        .and(EnglishTreePatterns.insertPrepBeforeObject("on"))
        .message("The preposition 'on' after 'knock' might be missing"),
      N.lemma("congratulate|congratulation")
        .withDependent("obl|nmod", EnglishTreePatterns.replacePreposition("with|for", "on").noForm("heart"))
        .message("'Congratulate' typically goes with the preposition 'on'"),
      N.lemma("work").noDependents("obl", N.withDependent("case", N.form("at|for|with")))
        .withDependent("obl", N.withDependent("case", N.form("by").markAs("Prep"))
                         .andOr(N.label("ORGANIZATION|PRODUCT").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "for")),
                                N.label("PERSON").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "for", "with"))))
        .andNot(CommonPatterns.possiblyConj(
          NodePattern.or(N.withDependent("(aux|nsubj):pass|cop|compound:prt"), N.withHeadRelation("acl|csubj"))))
        .message("The preposition 'by' doesn’t seem to fit after '$_'"),
      N.lemma("depend").andOr(
          N.withDependent("advmod|obl", N.form("(up)?on").markAs("Prep").directlyAfterHead().noDependents().andNot(CommonPatterns.lastToken)
                     .correct(NodeCorrector.replace("")))
            .noDependents("cop|aux|aux:pass").noDependents("conj|obj")
            .andNot(CommonPatterns.skipUp("[xc]comp", N.withHeadRelation("acl:relcl")))
            .andNot(N.inPhrase(Questions.question))
            .andNot(N.inPhrase(N.withHeadRelation("advcl|[xc]comp|parataxis").withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", Questions.whPhrase))) // whom it depends on
            .andNot(N.withHeadRelation("parataxis").withPhraseStart(N.directlyAfter(N.withHeadRelation("acl:relcl"))))
            .andNot(CommonPatterns.insideQuotes)
            .message("Remove the preposition '$Prep' or add a noun after it"),
        N.noDependents("advmod|obl", CommonPatterns.possiblySkipDown("case", N.form("(up)?on")))
          .andOr(EnglishTreePatterns.replacePrepInComplement("of|from", "on"),
                 NodePattern.or(
                   N.withDependent("ccomp|acl", N.afterHead().withDependent("mark|advmod", Questions.whWord.markAs("InsertPrep"))),
                   N.withDependent("obj", N.markAs("InsertPrep"))
                 ).directlyBefore("InsertPrep").correct(NodeCorrector.insertAfter(" on")))
          .message("The verb 'depend' is typically used with the preposition 'on'")
      ),
      N.lemma("accompany").noDependents("obj")
        .withDependent("obl", EnglishTreePatterns.replacePreposition("with", "by"))
        .message("The verb 'accompany' is typically used with the preposition 'by'"),
      N.lemma("admit").noDependents("obj")
        .withDependent("obl", NodePattern.or(Semantics.educationalInstitution,
                                             N.lemma("hospital|clinic|program(me)?"),
                                             N.pos("NNP").label("ORGANIZATION|LOCATION|GEO_POLITICAL_ENTITY"))
                         .and(EnglishTreePatterns.replacePreposition("at", "to")))
        .message("The verb 'admit' is typically used with the preposition 'to' for educational and medical institutions"),
      N.lemma("apply")
        .withDependent("obl",
                       NodePattern.or(NodePattern.or(Semantics.educationalInstitution,
                                                     N.lemma("company"),
                                                     N.pos("NNP").label("ORGANIZATION|LOCATION|GEO_POLITICAL_ENTITY"))
                                        .and(EnglishTreePatterns.replacePreposition("for", "to")),
                                      N.lemma("benefit|fund(s|ing)?|grant|(citizen|fellow|scholar|member|intern)ship|loan" +
                                              "|status|position|post|visa|permit|passport|card|license|admission|asylum|aid|assistance|welfare")
                                        .and(EnglishTreePatterns.replacePreposition("to", "for"))
                                        .andNot(N.withDependent("case", N.form("to")).after(N.form("up")))
                                        .andNot(N.withHead("obl", NodePattern.or(N.withDependent("nsubj", N.lemma("same")), N.withDependent("obj"))))
                       ))
        .and(CommonPatterns.possiblyConj(N.withDependent("nsubj", Semantics.Animacy.humanLike.pattern)))
        .message("You can apply 'for' a position or benefit, but you apply 'to' an educational institution or company"),
      N.lemma("arrive").withDependent("obl", NodePattern.or(N.withDependent("case", N.form("in").markAs("Prep"))
                                                .andOr(
                                                  N.lemma("downtown|uptown").markAs("$_")
                                                    .andOr(N.withDependent("det", N.form("the|an?").markAs("Det"))
                                                             .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "").join(NodeCorrector.replace(NodePointer.marked("Det"), ""))),
                                                           N.noDependents("det").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "")))
                                                    .message("'$_' does not require a preposition"),
                                                  N.lemma("park|restaurant|caf[e|é]").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at")).message(arriveInAtMsg)),
                                              N.withDependent("case", N.form("at").markAs("Prep"))
                                                .andOr(N.lemma("village|town|city|country|state|province"),
                                                       N.pos("NNP").label("GEO_POLITICAL_ENTITY|LOCATION"))
                                                .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in")).message(arriveInAtMsg)
      )),
      N.lemma("associate")
        .withDependent("obl", N.noForm("extent|degree|close").and(EnglishTreePatterns.replacePreposition("to", "with")))
        .message("The verb 'associate' typically goes with the preposition 'with'"),
      N.lemma("believe")
        .andOr(N.withDependent("obl", N.afterHead().withDependent("case", N.beforeHead().form("to").markAs("Prep"))
                                 .noForm("best")
                                 .andOptionally(NodePattern.or(Semantics.Animacy.humanLike.pattern, N.form("that|this|it|what")).correct(NodeCorrector.replace(NodePointer.marked("Prep"), "")))
                                 .andOptionally(N.noForm("that|this").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in")))
                                 .message("Use 'believe' without a preposition for acceptance of someone’s statements; " +
                                          "use 'believe in' for faith in someone or something")
        ).noDependents("obl", N.withDependent("case", N.form("in"))),
               N.withDependent("advcl", N.pos("VBG").noDependents("aux").withDependent("mark", N.form("to").correct(NodeCorrector.replace("in"))))
                 .message("Use 'believe in' to express faith in something")
        ),
      N.lemma("bring").withDependent("obj", N.pos("PRP"))
        .withDependent("obl", N.withDependent("case", N.form("at|in").markAs("Prep"))
                         .noForm("loop|cash|money|case|line")
                         .noPos("CD")
                         .andOr(
                           Semantics.partsOfBuilding
                             .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to", "into"))
                             .message("The verb 'bring' typically goes with the preposition 'to' or 'into'"),
                           N.correct(NodeCorrector.replace(NodePointer.marked("Prep"), "to"))
                             .message("The verb 'bring' typically goes with the preposition 'to'")
                         ))
        .noDependents("obl", N.withDependent("case", N.form("to|into"))),
      N.lemma("bring").markAs("Verb")
        .withDependent("obl", N.form("agenda").withDependent("case", N.form("to").markAs("Prep")))
        .correct(EnglishTreePatterns.changeVerbLemma("put").join(NodeCorrector.replace(NodePointer.marked("Prep"), "on")))
        .message("Use 'put on' for adding something to an agenda"),
      N.lemma("bring")
        .withDependent("obl", N.form("party").withDependent("case", N.form("at").correct(NodeCorrector.replace("to"))))
        .withDependent("obj")
        .message("The verb 'bring' typically goes with the preposition 'to'"),
      N.lemma("come")
        .andOr(N.withDependent("obl", NodePattern.or(Semantics.partsOfBuilding, Semantics.typesOfBuildings)
                                 .withDependent("case", N.form("in").andNot(N.directlyAfter(N.lemma("once")))
                                                  .correct(NodeCorrector.replace("into", "to"))))
                 .message("The verb 'come' typically goes with the preposition 'into' or 'to'"),
               N.lemma("come").andNot(N.withDependent("mark|advmod", N.form("when")).withDependent("nsubj", N.form("it")).pos("VBZ"))
                 .withDependent("obl|xcomp|advcl", Semantics.isTransport.lemmaPattern.withDependent("case|mark",
                                                                                                    N.form("to").correct(NodeCorrector.replace("by"))))
                 .message("Use 'by' for means of transportation")),
      N.lemma("concentrate")
        .withDependent("obl", N.withDependent("case", N.form("with").markAs("Prep")).andOr(NodePattern.or(Semantics.typesOfBuildings,
                                                            Semantics.partsOfBuilding,
                                                            N.label("GEO_POLITICAL_ENTITY|LOCATION"),
                                                            N.lemma("region|area"))
                                                         .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in")).message(concentrateInOnMsg),
                                                       N.form("school|work|moment").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "on")).message(concentrateAtOnMsg),
                                                       Semantics.educationalInstitution
                                                         .andOr(
                                                           N.pos("NN")
                                                             .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at", "in", "on"))
                                                             .message(concentrateAtInOnMsg),
                                                           N.pos("NNS")
                                                             .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in", "on"))
                                                             .message(concentrateInOnMsg)),
                                                       N.lemma("end|beginning|start|time|night").correct(NodeCorrector.replace(NodePointer.marked("Prep"), "at"))
                                                         .message(concentrateAtOnMsg),
                                                       Semantics.timeUnits.correct(NodeCorrector.replace(NodePointer.marked("Prep"), "in")).message(concentrateInOnMsg),
                                                       N.correct(NodeCorrector.replace(NodePointer.marked("Prep"), "on"))
                                                         .message(StringTools.uppercaseFirstChar(concentrateOnMsg)))),
      N.lemma("cover").noDependents("compound:prt", N.form("up"))
        .withDependent("obl.*", N.lemma("snow|dust|dirt|mud|blood|sweat|paint|fur|hair|oil|graffiti|sand|sauce")
          .withDependent("case", N.form("by").correct(NodeCorrector.replace("in", "with"))))
        .message("Use 'in' or 'with' when referring to a substance that sticks to another or forms a layer"),
      N.lemma("crave").pos("VB.*").withDependent("obl",
                                                 N.withDependent("case", N.form("for").markAs("Prep"))
                                                   .andNot(NodePattern.or(Semantics.timeUnits, N.lemma("time|ages|while|sake|long"))))
        .andNot(N.withHead("obj", N.pos("VBZ")))
        .noDependents("conj", N.pos("JJ"))
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), ""))
        .message("The verb 'crave' is typically used without preposition before its object"),
      N.lemma("thank")
        .andOr(CommonPatterns.firstWord, N.directlyAfter(EnglishTreePatterns.quotations))
        .withDependent("obj", N.withDependent("det", N.form("the")).pos("NN.*").andNot(Semantics.humanLikePattern))
        .noDependents("obl", N.withDependent("case", N.form("for")))
        .andOr(
            N.withDependent("parataxis", NodePattern.not(Semantics.toHaveOpinion))
             .correct(NodeCorrector.replace("Thanks to"))
             .message("Use 'Thanks to' to express cause of something positive"),
            N.correct(NodeCorrector.replace("Thanks for", "Thanks to"))
             .message("Use 'Thanks for' to express gratitude, use 'Thanks to' to express cause of something positive")
        ),
      N.lemma("look").withDependent("advmod|obl", N.form("outside|inside")
                                      .andOr(N.withDependent("case", N.form("at").markAs("Prep")),
                                             N.withPrevSibling(N.form("on").withHead("advmod|compound:prt", N.noHeadRelation("acl|acl:relcl"))
                                                                 .markAs("Prep")))
                                      .noDependents("obl").message("'$_' as an adverb requires no preposition")
      ).andNot(NodePattern.or(N.withHead("advcl", N.form("worth")),
                              N.withPrevSibling(N.form("worth"))))
        .correct(NodeCorrector.replace(NodePointer.marked("Prep"), "")),
      N.lemma("open").withDependent("obj", N.lemma("(text|work)?book"))
        .and(CommonPatterns.possiblySkipDown("obj", N.withDependent("obl|nmod", N.lemma("page")
            .withDependent("case", NodePattern.or(N.form("for|on|to").and(EnglishParameters.VARIANT.withValue("GB.*"))
                .correct(NodeCorrector.replace("at")).message("British English uses 'open at page'"),
              N.form("for|on|at").andNot(EnglishParameters.VARIANT.withValue("GB.*"))
                .correct(NodeCorrector.replace("to")).message("The usual collocation is 'open to page'")
            ))))),
      N.lemma("ask").withDependent("obl",
                                   N.withDependent("case", N.form("to").correct(NodeCorrector.replace(""))
          .message("The verb 'ask' requires no preposition")
          .andNot(TreeMigration.revise("Needed for an FP example fixed in tree-exp", CommonPatterns.firstWord))
          .andNot(N.withPrevSibling(N.withHeadRelation("acl:relcl"))))
        .noLemma("party|dance|prom|meeting")),
      N.lemma("influence").pos("VB.*").withDependent("obl", N.withDependent("case", N.form("on").correct(NodeCorrector.replace(""))
        .message("The verb 'influence' requires no preposition")))
        .noDependents("obj"),
      beenInTo()
    );
  }

  // Chooses between 'been to' and 'been in' with a named place, based on how the clause is
  // modified.
  private static NodePattern beenInTo() {
    // Marking the place lets the clause conditions reach it through markedNodeMatches in both tree
    // shapes, whether 'been' is its copula or its head.
    var place = N.label("GEO_POLITICAL_ENTITY|LOCATION").markAs("Place");
    var clause = NodePattern.or(NodePattern.or(
                                  N.withDependent("obl:tmod", N.form("times?")),
                                  N.withDependent("advmod", N.form("once|twice|never|ever|just|recently|even|before"))
                                ).and(NodePattern.markedNodeMatches("Place", EnglishTreePatterns.replacePreposition("in", "to")))
                                  .message("Use 'been to' if you mean 'visited'"),
                                N.withDependent("obl", Semantics.timeUnits.withDependent("case", N.form("for")))
                                  .and(NodePattern.markedNodeMatches("Place", EnglishTreePatterns.replacePreposition("to", "in")))
                                  .message("Use 'been in' if you mean 'stayed'"))
                        .andNot(EnglishTreePatterns.negated);
    // In the first shape the place is the predicate with 'been' as its cop, and the clause
    // conditions are checked on the place. In the second, 'been' heads the clause with the place
    // as its obl, and the conditions are checked on 'been'.
    return N.form("been").andOr(
      N.withHead("cop", place.and(clause)),
      N.withDependent("obl", place).and(clause));
  }

  // Two groups of vehicle nouns attached to a verbal clause. For bus, train, plane, bike and
  // similar, a determiner or possessive makes 'in' or 'at' become 'on' ("in the bus" → "on the
  // bus"), and after motion verbs 'with' becomes 'on'. A bare NN after a motion verb gets 'by'
  // ("go on bus" → "by bus"), and for 'on' without a conjunct Articles.forceA() is applied as
  // well. For car, taxi, van and similar, 'on'/'at' with a determiner becomes 'in'. 'by' replaces
  // 'in'/'on' only under the shorter motion-verb list, so "sleep in taxi" is not changed.
  private static NodePattern transport() {
    return NodePattern.or(
      N.lemma("bus|train|boat|ferry|ship|(aero|air)?plane|tram|(bi|tri|mono|motor)cycle|skateboard|(motor)?bike|horse")
        .noPos("VB.*")
        .withHead(EnglishTreePatterns.verbalClause.andNot(N.directlyBefore(N.form("at"))))
        .andOr(N.withDependent("det|nmod:poss")
                 .andOr(EnglishTreePatterns.replacePreposition("in|at", "on"),
                        N.withHead(N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly"))
                          .and(EnglishTreePatterns.replacePreposition("with", "on")))
                 .message("Use the preposition 'on' with '$_'"),
               N.pos("NN").noDependents("det|nmod:poss|amod")
                 .and(N.withHead(N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly"))
                        .and(EnglishTreePatterns.replacePreposition("in|at|on|with", "by"))
                        .message("Use the preposition 'by' with '$_'"))
                 .andOptionally(N.withDependent("case", N.form("on")).noDependents("conj").and(Articles.forceA()))
        ),
      N.lemma("car|taxi|truck|(mini)?van|stroller|canoe|kayak")
        .andOr(N.withHead(CommonPatterns.skipUp("xcomp", N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly|sit|sleep|wait|trap|stay|smoke"))),
               N.withDependent("cop", N.lemma("be")))
        .andOr(
          N.withDependent("det|nmod:poss")
            .and(EnglishTreePatterns.replacePreposition("on|at", "in"))
            .message("Use the preposition 'in' with '$_'"),
          N.withHead(CommonPatterns.skipUp("xcomp", N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly")))
            .withOnlyDependents(N.withHeadRelation("case"))
            .and(EnglishTreePatterns.replacePreposition("in|on", "by"))
            .message("Use the preposition 'by' with '$_'")
        ));
  }

  // Builds a corrector that moves an indirect object after the direct object as a 'to' phrase;
  // 'suggest' uses it when the object has no clause dependent that needs 'to' inserted in place.
  private static NodePattern iobjToObl() {
    return NodePattern.custom((iobj, match) -> {
      // An iobj relation implies a head; requireNonNull throws a NullPointerException rather than
      // continuing without one.
      Node predicate = Objects.requireNonNull(iobj.head());
      // The object of the same predicate decides where the moved phrase goes; with no single obj
      // dependent there is no anchor for it.
      Node object = predicate.findSingleDependent("obj");
      // Returning null here means this custom check attaches no corrector.
      if (object == null) return null;
      // Deletes the whole indirect-object phrase from its first to its last token, not only its
      // head word.
      NodeCorrector remove = NodeCorrector.replaceNodes(iobj.phraseStart(), iobj.phraseEnd(), "");
      // Re-adds the phrase text after the end of the object phrase with a leading " to ", so
      // "suggested him a plan" becomes "suggested a plan to him".
      NodeCorrector insert = NodeCorrector.insertAfter(object.phraseEnd(),
                                                       " to " + iobj.phraseText());
      // The insertion and the deletion are joined into one corrector so they form a single
      // suggestion.
      return match.withCorrector(insert.join(remove));
    });
  }
}
