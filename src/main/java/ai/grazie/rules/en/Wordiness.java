/*
 * Builds three English style rules that flag wordy phrasing in a dependency parse tree and suggest
 * shorter rewrites: redundant 'of', reducible relative clauses, and a wide set of wordy
 * expressions together with needless intensifiers. Each pattern is a chain of NodePattern
 * conditions around an anchor token. markAs names a node so that later steps in the same chain can
 * read it through getMarkedNode, findMarkedNode, marked(...), markedNodeMatches or
 * alreadyMarkedAs, so a mark must be set before the step that reads it. Correctors produce the
 * replacement text, and custom lambdas drop a match by returning null. suggestCan is shared by the
 * 'available to be' and 'have the ability to' patterns to choose between can and could forms.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstPhrase;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.EnglishTreePatterns.addAuxVerbs;
import static ai.grazie.rules.en.EnglishTreePatterns.adverbRel;
import static ai.grazie.rules.en.EnglishTreePatterns.baseAux;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.contractedNot;
import static ai.grazie.rules.en.EnglishTreePatterns.copAdjOne;
import static ai.grazie.rules.en.EnglishTreePatterns.demonstratives;
import static ai.grazie.rules.en.EnglishTreePatterns.findRelativeClauseHostCandidates;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.namedITPlace;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.removeWithSurroundingPunctuation;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoX;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.EnglishTreePatterns.typeSynonyms;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.MissingVerb.nounsToVerbs;
import static ai.grazie.rules.en.NegativePhrases.negativeClause;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.removeNodes;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Holds only static pattern factories; rules() is the single entry point, and every other method
 * feeds a pattern into one of its three rules.
 */
class Wordiness {
  /**
   * Report messages. SHORTER_VERB_MSG and SHORTER_EXPRESSION_MSG are each used by two patterns;
   * the others are used by one.
   */
  private final static String WHETHER_MSG = "'whether' is enough";
  private final static String STUDENT_BODY_MSG = "'student body' is too wordy";
  private final static String ONE_MSG = "'one' seems unnecessary";
  private final static String SHORTER_VERB_MSG = "Use a shorter verb?";
  private final static String SHORTER_EXPRESSION_MSG = "Use a shorter expression?";
  private static final String REDUNDANT_OF_MSG = "Consider removing 'of' to be more concise";

  /**
   * Returns three rules in a fixed order. Each pattern factory is handed over as a method
   * reference or lambda rather than built here. The Example pairs show the expected before and
   * after text, and coveringLTRules lists the rule ids that each rule corresponds to.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule("Style.REDUNDANT_OF", "Avoid “of” when redundant",
        "There are many situations where the preposition <i>of</i> can be removed without changing the meaning of the phrase.",
        null,
        Wordiness::redundantOf,
          new Example("I’ve heard his office is <b>inside of</b> that building.", "I’ve heard his office is <b>inside</b> that building."),
          new Example("She is partially responsible for <b>all of the</b> wonderful things.", "She is partially responsible for <b>all" +
                                                                                              " the</b> wonderful things.")
      ).styleFlavor(StyleFlavor.Readability).coveringLTRules("OUTSIDE_OF", "SOME_OF_THE", "ALL_OF_THE"),

      new Rule.PatternRule("Style.REDUCIBLE_RELATIVE_CLAUSE", "Shorten relative clauses",
        """
        You can often remove relative clauses starting with <i>that is</i>, <i>who were</i>, or similar expressions
        without changing the meaning of the sentence.
        This only applies to restrictive (defining) relative clauses
        where the predicate is a verb in the continuous form, in the passive voice, or a prepositional phrase.
        """,
        "https://centralschool.ie/english-grammar/reduced-relative-clauses/",
        Wordiness::reduceRelativeClause,
        new Example("The man <b>who is</b> driving the Fiat is my uncle.", "The <b>man driving</b> the Fiat is my uncle.")
      ).styleFlavor(StyleFlavor.Readability).honorCrazyParses(),

      new Rule.PatternRule("Style.WORDINESS", "Avoid wordiness",
        """
          Make your text more concise.
          Replace wordy expressions with shorter and clearer alternatives.
          Remove words that don’t contribute to the meaning of the sentence.
        """,
        "https://advice.writing.utoronto.ca/revising/wordiness/",
        () -> NodePattern.or(wordyExpressions(), unnecessaryIntensifiers()),
        new Example("The stress caused a chain reaction of political <b>nature</b>.", "The stress caused a chain <b>political reaction</b>."),
          new Example("<b>Members of the student body</b> arrived.", "<b>Students</b> arrived."),
          new Example("<b>As to whether or not</b> this will happen remains unclear.", "<b>Whether</b> this will happen remains unclear."),
          new Example("This book is <b>a good one</b>.", "This book is <b>good</b>.")
      ).styleFlavor(StyleFlavor.Readability).honorCrazyParses().coveringLTRules(
        "WHETHER", "EVERY_NOW_AND_THEN", "IN_ORDER_TO", "DUE_TO_THE_FACT", "HAVE_A_TENDENCY", "BE_A_X_ONE", "BY_MEANS_OF", "BASIS_ON_A",
        "FOR_THE_PURPOSE_OF", "HAVE_THE_ABILITY_TO", "EACH_AND_EVERY_NOUN", "WITH_THE_EXCEPTION_OF", "BECAUSE", "DESPITE_THE_FACT",
        "AS_A_MATTER_OF_FACT", "ALONG_THE_LINES_OF", "IN_A_MANNER_OF_SPEAKING", "FIRST_OF_ALL", "IN_A_X_MANNER")
    );
  }

  /**
   * Flags 'who is' or 'that was' right after a noun when the relative clause can shrink to its
   * participle or prepositional phrase. The anchor is the relativizer, and the fix deletes the
   * relativizer and the be form: in 'The man who is driving the Fiat' the anchor is 'who', its
   * neighbor(1) is 'is', and removing both gives 'The man driving the Fiat'.
   */
  private static NodePattern reduceRelativeClause() {
    // A root noun that is not a clause and has no case dependent cannot serve as the NP before the
    // relativizer; the check is applied through andNot on the NP marked below.
    NodePattern rootNP = ROOT.pos("NN.*").andNot(clause).noDependents("case");
    // Relative clauses inside the phrase of a subject whose predicate has an expletive dependent
    // (such as 'there') are skipped, because the inline note says such clauses could be
    // non-restrictive even without a comma.
    NodePattern possiblyNonRestrictiveWithoutComma = N.inPhrase(N.withHead("nsubj", N.withDependent("expl")));

    // Matches a node whose head is a relative clause predicate that has a subject or expletive
    // dependent starting with the form sequence 'it' followed by 'is' or an apostrophe-s form. It
    // is used only to exclude noun predicates below.
    var itIsAThatIsB = N.withHead("acl:relcl", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", N.inFormSequence(0, "it", "['’`‘i]s")));

    // The only relativizers accepted are 'that' and 'who'; this same pattern is also the anchor of
    // the returned rule.
    var relativizer = N.form("that|who");
    // Describes a coordinated clause carrying its own aux or copula that either has no subject of
    // its own or has a relativizer dependent. A relative clause followed by such a sibling is
    // rejected below, so coordinated clauses like 'who is X and is Y' are not shortened in only
    // one half.
    var relclConj = N.withHeadRelation("conj").withDependent("aux(:pass)?|cop").andOr(
      N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl"),
      N.withDependent(".*", relativizer)
    );
    // The relative clause predicate must be one of two kinds. The first is a VBN/VBG participle
    // with at least one non-negated modifier or object, where either some dependent follows the
    // participle or it attaches to a some/any/every/no-X word. The second is a noun introduced by
    // one of the listed prepositions or 'out of'. A physical or IT place after 'in' or 'at' is
    // excluded. No cop or aux may come after the marked be form, so removing that single be form
    // leaves no stray auxiliary behind.
    var relcl = N.withHeadRelation("acl:relcl").andOr(
      N.pos("VB[NG]")
        .withDependent("advmod|i?obj|obl.*|nmod|advcl|xcomp", not(negation))
        .andOr(
          N.withDependent(".*", N.afterHead()),
          N.withHead(someAnyEveryNoX))
        .noDependents("conj").andNot(N.form("going").withDependent("xcomp"))
        .andNot(possiblySkipUp("acl:relcl", N.withNextSibling(relclConj)))
        .noForm("set").noForm("raced|caught"),
      N.pos("NN.*")
        .withDependent("case", N.beforeHead().markAs("Prep"))
        .andOr(
          markedNodeMatches("Prep", or(N.form("beside|without|about|before|of|in|at"), N.inFormSequence(0, "out", "of"))),
          N.withHead(someAnyEveryNoX)
        )
        .noDependents("advcl.*|obl")
        .andNot(markedNodeMatches("Prep", N.form("in|at")).andOr(Semantics.physicalPlace, namedITPlace))
        .andNot(itIsAThatIsB)
    ).noDependents("cop|aux|aux:pass", N.after("Be"))
      .andNot(possiblyNonRestrictiveWithoutComma) //could be non-restrictive
      .andNot(N.withPrevSibling(N.withHeadRelation("nmod").alreadyMarkedAs("Prev")));

    // The chain's order matters. The NP and Be marks set here are read by the host check and the
    // message lambda further down. 'Be' must be an 'is'/'was'-type form (VBZ or VBD) preceding its
    // head. The relativizer must sit directly between the noun and that be form, and the '... fact
    // that' sequence is excluded.
    return relativizer.directlyAfter(N.pos("NN.*").markAs("NP").andNot(rootNP).noForm("one").noDependents("det", demonstratives))
      .directlyBefore(
        N.lemma("be").pos("VB[ZD]").beforeHead().markAs("Be")
          .withHead("cop|aux|aux:pass", relcl.markAs("RelCl"))
          .andNot(N.form(".s").withHead(N.pos("VBN").withDependent("obj"))) // 's has been
          .andNot(N.pos("VBD").withHead(N.inPhrase(addAuxVerbs(N.pos("VBP"))))))
      .andNot(N.inFormSequence(1, "fact", "that"))
      .and((node, match) -> {
        // Asks the tree which nodes the relative clause could modify. The match is kept only when
        // that list is non-empty and every candidate is the NP itself, or the NP's head when the
        // NP is a conj. This prevents removing 'who is' when the clause might attach to a
        // different noun.
        List<Node> hosts = findRelativeClauseHostCandidates(node, match.getMarkedNode("RelCl"));
        Node np = match.getMarkedNode("NP");
        return !hosts.isEmpty() && hosts.stream().allMatch(n -> n == np || n == np.head() && np.hasHeadRelation("conj")) ? match : null;
      })
      .andNot(SubjectVerbAgreement.errorPattern)
      .and(custom((node, match) -> {
        // Builds a message quoting the exact words that will be removed.
        var be = match.getMarkedNode("Be");
        // A contracted be form already carries its apostrophe, so no space is inserted: 'who' +
        // "'s" reads "'who's' seems unnecessary", while 'who' + 'is' reads "'who is' seems
        // unnecessary".
        String infix = startsWithApostrophe.matches(be) ? "" : " ";
        var msg = "'" + node.presentableText() + infix + be.presentableText() + "' seems unnecessary";
        return match.withMessage(msg);
      }))
      .andOr(
        N.withNeighbor(2, contractedNot).correct(replaceNodes(anchor(), neighbor(2), "not")),
        N.correct(removeNodes(anchor(), neighbor(1)))
      );
  }

  /**
   * Suggests dropping 'of' in two families. With 'inside of' or 'outside of', only 'of'
   * (neighbor(1)) is removed. With 'some of the' or 'all of the' followed by a plural or possibly
   * uncountable noun other than 'time', 'all of the wonderful things' loses only 'of' and becomes
   * 'all the wonderful things'. 'some of the books' loses 'of the', neighbor(1) through
   * neighbor(2), and becomes 'some books'.
   */
  private static NodePattern redundantOf() {
    // POS filter used only for the 'outside of' exclusions: a determiner or a common noun
    // (singular or plural), so proper nouns do not trigger them.
    NodePattern demonstrativePronounOrNonProperNoun = N.pos("DT|NNS?");
    return or(
      N.inFormSequence(0, "inside|outside", "of")
        .withHeadRelation("advmod|case|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
        .andNot(N.directlyAfter(quotations)) // it's inside "of data".
        .andNot(
          N.form("outside").andOr(
            N.withHead("case", N.withDependent("cc", N.form("but").withPrevSibling(comma))), // outside of, but nothing within
            EnglishParameters.VARIANT
              .withValue("|US")
              .andOr(
                // "outside of four o'clock"
                N.withHead("advmod", not(imperativeVB)).withDependent("obl|nmod", demonstrativePronounOrNonProperNoun),
                N.withHead("case",
                  or(
                    // "outside of them"
                    demonstrativePronounOrNonProperNoun.withHeadRelation("obl"),
                    // "outside of the greater Boston area"
                    N.withHead("nmod", N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").pos("NNS?"))
                  )
                ))
              )
        )
        .reportEverythingTouched()
        .correct(replace(neighbor(1), "")),
      N.inFormSequence(0, "some|all", "of", "the")
        .reportEverythingTouched().markAs("Det")
        .withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
        .withNeighbor(2,
          N.withHead("det", or(N.pos("NNS"), Semantics.possiblyUncountableForm).noLemma("time").withHead("nmod", N.alreadyMarkedAs("Det")).markAs("Noun"))
        )
        .andOr(
          N.form("all").correct(replace(neighbor(1), "")),
          N.form("some").withNeighbor(3,
                                      N
                                        .alreadyMarkedAs("Noun")
                                        .noDependents("acl.*")
                                        .andNot(N.directlyBefore(
                                          skipForward(
                                            comma,
                                            N.form("that")
                                          )
                                        ))
          ).correct(replaceNodes(neighbor(1), neighbor(2), ""))
        )
    ).message(REDUNDANT_OF_MSG);
  }

  /**
   * Removes 'absolutely' when it modifies essential, certain, guaranteed, sure or necessary. The
   * match is skipped if that adjective's head has an 'if' or 'unless' mark.
   */
  private static NodePattern unnecessaryIntensifiers() {
    return adverbRel("absolutely", N.form("essential|certain|guaranteed|sure|necessary"))
      .withHead(N.noDependents("mark", N.form("if|unless")))
      .correct(replace(""))
      .message("An adverb '$_' is unnecessary and can be removed from the sentence");
  }

  /**
   * Collects many independent wordy-expression patterns into one alternation. Each branch carries
   * its own message and correctors, and several build their replacement from offsets around the
   * anchor of a fixed form sequence.
   */
  private static NodePattern wordyExpressions() {
    // Matches 'available to be' preceded by an is/are/was form, optionally skipping a negation
    // marked Not. The be form is marked FirstBe so the lambda below can read it.
    var availableToUse = N.inFormSequence(0, "available", "to", "be").and(
      afterSkipping(
        negation.markAs("Not"),
        N.lemma("be").pos("VB[PDZ]").markAs("FirstBe")
      )
    ).and((node, match) -> {
      // The replacement spans from the be form through 'to', keeping 'be' and the verb after it.
      // 'is available to be used' therefore becomes 'can be used', and a negation in between is
      // replaced along with it, giving forms such as "can't be used".
      var be = match.getMarkedNode("FirstBe");
      var replacements = suggestCan(be, match.findMarkedNode("Not"), false);
      // When the be form is contracted, as in "it's available to be", removing it would glue the
      // suggestion to the previous word, so each replacement gets a leading space.
      String space = startsWithApostrophe.matches(be) ? " " : "";
      return match.withCorrector(
        replaceNodes(be, node.neighbor(1), () -> replacements.stream().map(s -> space + s).toList())
      );
    }).message("'available to be' may be too wordy");

    // Anchored at 'have' (index 2 of 'if they have it'). Requires an adjective two tokens later
    // that is the xcomp of 'have'. The fix removes the pronoun, 'have' and 'it' (neighbor(-1)
    // through neighbor(1)), turning 'if they have it necessary' into 'if necessary'.
    var ifYouHaveItAdjective = N.inFormSequence(2, "if", "they|you|s?he|we", "have|has", "it")
      .withHead("advcl", clause)
      .markAs("Have")
      .withNeighbor(2,
                    N.pos("JJ").withHead("xcomp", N.alreadyMarkedAs("Have"))
      )
      .message(SHORTER_EXPRESSION_MSG)
      .correct(
        removeNodes( // if they have it necessary
          neighbor(-1),
          neighbor(1)
        )
      );
    /*
     * An action of nature/quality/sort in 'some terms' may be too wordy.
     */
    var actOfNature =
      N.lemma("act|action|activity|operation|plan|reaction|response|deed|move").markAs("NOUN")
        .withDependent(
          "nmod", N.form("nature|character|essence|quality|type|sort|description|aspect|kind|tone|caliber")
            .markAs("RedNoun").includeIntoReport()
            .message("'$_' is redundant")
            .withDependent("case", N.form("of").markAs("RedOf"))
            .withDependent("amod", N.pos("JJ").markAs("ADJ"))
        ).and((node, match) -> {
        // Moves the adjective in front of the action noun and drops the 'of ... nature' phrase: in
        // 'a chain reaction of political nature', the span from 'of' to 'nature', including
        // 'political', is deleted and 'political ' is inserted before 'reaction', giving 'a chain
        // political reaction'.
        Node noun = match.getMarkedNode("NOUN");
        String adjText = match.getMarkedNode("ADJ").phraseText();
        NodeCorrector corrector =
          NodeCorrector.replaceNodes(match.getMarkedNode("RedOf"), match.getMarkedNode("RedNoun"), "")
            .join(NodeCorrector.insertBefore(noun, adjText + " "));
        // Joins the article correction from Articles.fixArticle, which receives the noun and the
        // inserted adjective text, so the determiner is checked against the new first word.
        return match.withCorrector(corrector.join(Articles.fixArticle(noun, adjText)));
      });

    //  on or in  an or a  <adjective>  basis or manner

    var replaceWithAdverb =
      N.pos("JJ").markAs("Adj")
        .andOr(
          N.inFormSequence(2, "on", "an?", ".+", "basis"),
          N.inFormSequence(2, "in", "an?", ".+", "manner|way")
        )
        .reportEverythingTouched()
        .andNot(N.withNeighbor(-3, N.form(".+ly").withHeadRelation("advmod")))
        .directlyAfter(N.markAs("Det"))
        .andNot(capitalizedMiddle)
        .withHead("amod",
                  N.andOr(
                    N.form("basis")
                      .withHead(clause.markAs("NounHead"))
                      .message("'on $Det $Adj $_' may be too wordy"),
                    N.form("manner|way")
                      .withHead(verbalClause.noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").markAs("NounHead"))
                      .message("'in $Det $Adj $_' may be too wordy")
                  )
        )
        .andOr(
          N.form("daily").correct(replaceNodes(neighbor(-2), neighbor(1), "daily", "every day")), // in a daily manner -> on a daily basis -> daily
          N.form("annual").correct(replaceNodes(neighbor(-2), neighbor(1), "annually", "every year")), // on an annual basis -> annually is also fine
          N.form("nightly|weekly|monthly|quarterly|yearly|hourly").and((node, match) -> {
            // Derives the 'every X' alternative by deleting 'ly' from the form: 'monthly' gives
            // 'every month' and 'quarterly' gives 'every quarter'. The adjective itself is offered
            // first, replacing the span 'on'/'in' through 'basis'/'manner' (neighbor(-2) to
            // neighbor(1)).
            String everyX = "every " + node.form().replace("ly", "");
            return match.withCorrectors(List.of(
              NodeCorrector.replaceNodes(node.neighbor(-2), node.neighbor(1), node.form()), // in a monthly manner -> on a monthly basis -> monthly
              NodeCorrector.replaceNodes(node.neighbor(-2), node.neighbor(1), everyX)
            ));
          }),
          N.noPotentialPos("VBG")
            .noForm("competitive|conditional|ordinary|particular|certain|specific|right|simple|traditional|tricky|modern|reasonable")
            .andNot(N.form("experimental").and(markedNodeMatches("NounHead", N.withDependent("aux:pass")))) // experimental method
            // in bad ways to think -> *in badly ways to think
            .andNot(N.inFormSequence(0, "good|bad", "way").and(
              markedNodeMatches("NounHead", N.lemma("show|see|change|think"))))
            .and((node, match) -> {
              // General case for other adjectives. The adjective is turned into an adverb by
              // AdverbAdjectiveConfusion.adjToAdv, and 'in a quick manner' becomes that adverb
              // alone when it passes both checks below.
              String adv = AdverbAdjectiveConfusion.adjToAdv(node.form());
              // Returning null drops the match when the derived word is not tagged as an adverb.
              if (!node.tree().treeSupport().tagToken(adv).hasPos("RB")) return null;
              // The derived adverb must also be accepted by the spellchecker. Otherwise null is
              // returned and the adjective gets no suggestion.
              if (node.tree().treeSupport().isAcceptedBySpellchecker(adv)) {
                return match.withCorrector(replaceNodes(node.neighbor(-2), node.neighbor(1), adv));
              }
              return null;
            })
        )
        .andOptionally(
          N.withHead(N.form("basis"))
            .withNeighbor(-3,
                          N.pos("NN.*").withHeadRelation("obj").noDependents(N.beforeHead()).markAs("Obj")
                            .includeIntoReport()
            ).and((adj, match) -> {
              // Optional extra fix for 'basis' when the word before 'on' is an object noun with no
              // dependents before it. The adjective is moved in front of that object and the 'on a
              // X basis' span is removed, so for 'check emails on a daily basis' the result is
              // 'check daily emails'.
              return match.withCorrector(
                insertBefore(
                  match.getMarkedNode("Obj"), adj.form() + " "
                ).join(replaceNodes(
                  adj.neighbor(-2), adj.neighbor(1), ""
                )));
            })
        );


    // Shrinks framing around 'whether'. End is the 'not' of a following 'or not', or else
    // 'whether' itself. Start is the first word of 'the question as to', 'as to', 'the question'
    // or 'the question of' before it, or else 'whether' itself. When both fall back to 'whether'
    // there is nothing to shorten, so that case is excluded. For 'As to whether or not', Start is
    // 'As', End is 'not', and the span becomes 'whether'.
    var whetherOrNot =
      N.form("whether")
        .andOr(
          N.directlyBefore(N.inFormSequence(0, "or", "not")).withNeighbor(2, N.markAs("End")),
          N.markAs("End")
        )
        .andOr(
          N.directlyAfter(
            or(
              N.inFormSequence(3, "the", "question", "as", "to").withNeighbor(-3, N.markAs("Start")),
              N.inFormSequence(1, "as", "to").withNeighbor(-1, N.markAs("Start")),
              N.inFormSequence(1, "the", "question").withNeighbor(-1, N.markAs("Start")),
              N.inFormSequence(2, "the", "question", "of").withNeighbor(-2, N.markAs("Start"))
            )
          ),
          N.markAs("Start")
        )
        .andNot(N.alreadyMarkedAs("Start").alreadyMarkedAs("End"))
        .andNot(firstChildPhrase.withHead("mark", N.withHeadRelation("advcl")))    // whether or not to as a condition
        .correct(replaceNodes(marked("Start"), marked("End"), "whether"))
        .message(WHETHER_MSG);

    // Handles 'student body'. In 'Members of the student body', the member word is regex-rewritten
    // to 'student' keeping its plural 's', and everything from the following 'of' through 'body'
    // is removed, giving 'Students'. Otherwise, unless the head is 'president' or the phrase is
    // quoted, 'student body' is replaced with 'students' and the sentence is made plural.
    NodePattern studentBody = N.form("body").directlyAfter(
      N.form("student").markAs("Student")
    ).message(STUDENT_BODY_MSG)
      .andOr(
        N.withDependent("case", N.form("of").beforeHead())
          .withHead("nmod", N.form("members?").markAs("Member"))
          .correct(
            regexReplace(marked("Member"), "member(s?)", "student$1")
              .join(
                removeNodes(
                  neighbor("Member", 1),
                  anchor()
                )
              )
          )
        ,
        N.withHead(N.noForm("president")).and((body, match) -> {
          // In 'most of the student body' or 'the rest of the student body' the quantity word
          // governs the number, so the plural change is applied to body's head instead of to
          // 'body'.
          var main = N.withHead("nmod", N.lemma("part|half|third|quarter|most|rest|majority|minority")).matches(body) ? Objects.requireNonNull(body.head()) : body;
          // Takes the list of number-change correctors that AgreementSet produces for making main
          // plural.
          List<NodeCorrector> toPlural = new AgreementSet(main, Number.plural).changeNumber(Set.of(main)).getLeft();
          NodeCorrector toStudents = replaceNodes(match.getMarkedNode("Student"), body, "students");

          // With no number changes needed, the plain word replacement is the only suggestion.
          // Otherwise each plural corrector is joined with it, so every suggestion changes the
          // words and the agreement together.
          if (toPlural.isEmpty()) return match.withCorrector(toStudents);
          return match.withCorrectors(StreamEx.of(toPlural).map(c -> c.join(toStudents)).toList());
        }))
      .andNot(N.directlyBefore(quotations).withNeighbor(-2, quotations));

    // Used to stop 'by reason of' and 'in view of' from firing on 'the fact that', which the
    // theFactThat branches handle instead.
    NodePattern theFactThatSequence = N.inFormSequence(1, "the", "fact", "that");
    // Anchored on 'fact', which needs an acl clause with a subject. neighbor(1) is then 'that', so
    // most spans end after 'that'. For 'in view of the fact that' the span ends at the anchor,
    // keeping 'that': the result is 'given that' or 'considering that'.
    NodePattern theFactThat = N.withDependent("acl", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .andOr(
        // owing to the fact that -> because
        N.inFormSequence(3, "owing|due", "to", "the", "fact", "that")
          .and(replaceFactWithBecauseSince(neighbor(-3), neighbor(1))),

        // in light of the fact that
        N.inFormSequence(4, "in", "light", "of", "the", "fact", "that")
          .and(replaceFactWithBecauseSince(neighbor(-4), neighbor(1))),

        // by reason of the fact that
        N.inFormSequence(4, "by", "reason", "of", "the", "fact", "that")
          .and(replaceFactWithBecauseSince(neighbor(-4), neighbor(1))),

        N.inFormSequence(2, "despite", "the", "fact", "that")
          .correct(replaceNodes(neighbor(-2), neighbor(1), "although", "even though", "though")),

        N.inFormSequence(4, "in", "spite", "of", "the", "fact", "that")
          .correct(replaceNodes(neighbor(-4), neighbor(1), "although", "even though", "though")),

        N.inFormSequence(4, "in", "view", "of", "the", "fact", "that")
          .correct(replaceNodes(neighbor(-4), anchor(), "given", "considering"))
      )
      .message(SHORTER_EXPRESSION_MSG);

    // Only applies when 'prior to' marks a gerund adverbial clause, so 'prior to leaving' becomes
    // 'before leaving'.
    NodePattern priorTo = N.inFormSequence(0, "prior", "to")
      .withHead("mark", N.pos("VBG").withHeadRelation("advcl"))
      .correct(replaceNodes(anchor(), neighbor(1), "before"))
      .message("'prior to' may be too wordy");

    // Adjectives that are attributive only, plus 'default', would not read well as a predicate, so
    // 'something' is not removed before them.
    var unlikelyPredicativeAdj = or(Semantics.attributiveOnlyAdj, N.form("default"));
    // Targets 'X is someone/somebody/something ...' where the copula directly precedes the
    // some-word and the subject has no 'a'/'an' determiner. With 'someone' or 'somebody', a
    // subject of 'it' is excluded. The three branches below either remove the relative clause
    // framing or remove the some-word before an adjective, so 'It is something special' becomes
    // 'It is special'.
    var isSomebodyWho = N.form("some(one|body|thing)").markAs("SomeX")
      .withDependent("cop", N.directlyBeforeHead())
      .noDependents("appos", N.sameWordAs("SomeX"))
      .and(skipUp("xcomp", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.noDependents("det", N.form("an?")).markAs("Subj"))))
      .andNot(N.form("some(one|body)").and(markedNodeMatches("Subj", N.form("it")) ))
      .andOr(
        N.withDependent("acl:relcl", N.withDependent("nsubj", or(N.pos("WP"), N.form("that")).directlyAfter("SomeX")))
          .andOr(
            // "John is someone who is good"
            N.withDependent("cop|aux|aux:pass", N.lemma("be").noForm("be").markAs("Be"))
              .andNot(N.withDependent("aux", N.lemma("have")).andNot(severalDependents("aux"))) // "John is someone who has been teaching" -> "is" might give unnecessary suggestion
              .and(custom((node, match) -> {
                // For 'John is someone who is good', deletes from 'someone' through the inner
                // 'is', giving 'John is good'.
                var be = match.getMarkedNode("Be");
                var someX = match.getMarkedNode("SomeX");
                return match.withCorrector(replaceNodes(someX, be, ""));
              })),
            // "John is someone who disappointed Mary"
            markedNodeMatches("SomeX", custom((node, match) -> {
            // For 'John is someone who disappointed Mary', deletes from the outer copula through
            // 'who' (the some-word's neighbor(1)), giving 'John disappointed Mary'. The dependent
            // list is not empty, because the pattern already required a cop dependent.
            var firstCopAux = node.findDependents("cop|aux|aux:pass").getFirst();
            return match.withCorrector(replaceNodes(firstCopAux, node.neighbor(1), ""));
          }))
          ).message("Consider removing an unnecessary relative clause"),

        N.withDependent("amod", N.markAs("Adj").noForm("else").andNot(unlikelyPredicativeAdj).afterHead())
          .noDependents("acl(:relcl)?" , N.after("Adj"))
          .correct(replace("")).message("'$_' seems unnecessary")
      );

    // Alternatives with no match fall through to the next one. Several are built inline: 'for the
    // purpose of testing' becomes 'to test', and otherwise 'for' is kept and 'the purpose of' is
    // dropped. 'in close proximity to' becomes 'close to' or 'near'. 'as a matter of fact' and 'in
    // a manner of speaking' are removed with their surrounding punctuation. 'in order to' loses
    // 'in order' unless a preceding 'to' or the listed verbs block it. 'in the near future'
    // becomes 'anytime soon' inside a negative clause and 'soon' otherwise. 'first of all' becomes
    // 'mainly', 'first,' or 'first' depending on what follows.
    return or(
      availableToUse,
      ifYouHaveItAdjective,
      actOfNature,
      studentBody,
      whetherOrNot,
      theFactThat,
      priorTo,
      isSomebodyWho,
      replaceWithAdverb,
      haveAbstractNoun(),
      giveAbstractNounTo(),
      forNounOf(),
      makeAdj(),
      N.inFormSequence(2, "for", "the", "purposes?", "of")
        .andOptionally(
          N.withDependent("acl",
                          N.pos("VBG").markAs("Gerund")
          ).correct(
            replaceNodes(neighbor(-2), neighbor(1), "to ")
              .join(inflect(marked("Gerund"), "VBG", "VB"))
          )
        )
        .correct(replaceNodes(neighbor(-1), neighbor(1), ""))
        .message("'for the $_ of' may be too wordy"),
      N.form("proximity")
        .withDependent("case",
                       N.form("(with)?in").markAs("In"))
        .andOr(
          lastChildPhrase // in proximity
            .noDependents(N.afterHead())
            .correct(
               replaceNodes(marked("In"), anchor(), "nearby", "near", "close")
            )
            .message("'$In proximity' may be too wordy"),
          N.directlyBefore(N.form("to|with")
                             .markAs("Prep")
                             .withHeadRelation("case")
          ).andOr(
            // in proximity to
            // in proximity with
            N.noDependents("amod|compound")
              .correct(replaceNodes(marked("In"), marked("Prep"), "close to", "near"))
              .message("'$In proximity $Prep' may be too wordy"),
            N.withDependent("amod", N.form("close"))
               // in close proximity to
              .correct(
                // in close proximity to -> close to
                replace(marked("In"), "").join(replaceNodes(
                  anchor(),
                  marked("Prep"),
                  "to"
                ))
              )
              .correct(replaceNodes(marked("In"), marked("Prep"), "near"))
              .message("'$In close proximity $Prep' may be too wordy")
          )
        ),
      N.inFormSequence(2, "along", "the", "lines", "of")
        .andOr(
          N.withDependent("nmod")
            .correct(replaceNodes(neighbor(-2), neighbor(1), "like", "similar to")),
             //along the lines of -> like
          N.withDependent("acl")
            .correct(replaceNodes(neighbor(-2), neighbor(1), "like", "such as")) // ≠ acl:relcl
        )
        .message("'along the lines of' may be too wordy"),
      N.inFormSequence(2, "as", "a", "matter", "of", "fact")
        .and((node, match) -> removeWithSurroundingPunctuation(node.neighbor(-2), node.neighbor(2), match)
      ).message("'as a matter of fact' may be too wordy"),
      N.inFormSequence(0, "any", "and", "all")
        .correct(replaceNodes(anchor(), neighbor(2), "any", "all")) // any and all -> all
        .message("'any and all' may be too wordy"),
      N.inFormSequence(0, "each", "and", "every").beforeHead()
        .correct(replaceNodes(anchor(), neighbor(2), "every", "each")) // each and every -> every
        .message("'each and every' may be too wordy"),
      N.inFormSequence(0, "in", "a", "manner", "of", "speaking")
        .and((node, match) -> removeWithSurroundingPunctuation(node, node.neighbor(4), match)
      ).message("'in a manner of speaking' may be too wordy"),
      N.inFormSequence(0, "every", "now", "and", "then")
        .correct(replace(""))
        .correct(replaceNodes(anchor(), neighbor(3), "sometimes", "occasionally", "sporadically"))
        .message("Consider removing 'every' or using a less wordy alternative"),
      N.inFormSequence(1, "every", "time", "when")
        .and(firstPhrase).withDependent("acl:relcl")
        .correct(replaceNodes(neighbor(-1), neighbor(1), "whenever"))
        .message("'every time when' may be too wordy"),

      N.inFormSequence(0, "to", "be")
        .reportEverythingTouched()
        .directlyAfter(
          N.lemma("seem").markAs("Raising").includeIntoReport(ReportingKind.Hover))
        .withNeighbor(2,
                         skipUp("advmod",
                                N.noForm("more|none").pos("JJ.*").noPos("CD")
                                  .withHead("xcomp", N.alreadyMarkedAs("Raising"))).noPos("VBG")
        )
        .message("'to be' seems redundant")
        .correct(removeNodes(anchor(), neighbor(1))),
      N.inFormSequence(0, "in", "order", "to")
        .reportEverythingTouched()
        .andNot(N.withNeighbor(3, N.pos("VB")).withNeighbor(-1, withToMark.sameWordAs(4)))
        .andNot(N.directlyAfter(N.form("to"))) // in order to shop!
        .andNot(N.withNeighbor(3, N.form("scale|date|go").noDependents(N.afterHead()))) // in order to scale
        .message("'in order to' may be wordy")
        .correct(removeNodes(anchor(), neighbor(1))),
      N.inFormSequence(1, "by", "means", "of")
        .reportEverythingTouched()
        .message("'by means of' may be wordy")
        .correct(removeNodes(anchor(), neighbor(1)))
        .andOr(
          N.withDependent("acl", N.markAs("Acl")).andOptionally(
                                                             markedNodeMatches("Acl", N.form("using")).correct(
                                                                     removeNodes(
                                                                             neighbor(-1),
                                                                             neighbor(1)
                                                                     ) // by means of using the peculiar rules -> using the peculiar rules
                                                             )
          ),
          N.withDependent("nmod", not(capitalizedMiddle)).correct(replaceNodes(neighbor(-1), neighbor(1), "through", "with"))
        ),
      N.inFormSequence(1, "by", "reason", "of")
        .reportEverythingTouched()
        .withDependent("nmod", not(theFactThatSequence))
        .correct(replaceNodes(neighbor(-1), anchor(), "because"))
        .message("'by reason of' may be wordy"),
      N.inFormSequence(1, "in", "view", "of")
        .reportEverythingTouched()
        .withDependent("nmod", not(theFactThatSequence))
        .andOr(
          N.beforeHead().correct(
            replaceNodes(neighbor(-1), neighbor(1), "given", "considering")
          ), // “In view of the ruling, we’ll wait.” -> “Given the ruling, we’ll wait.”
          N.correct(replaceNodes(neighbor(-1), neighbor(1), "because of", "due to"))
        )
        .message("'in view of' may be wordy"),
      N.inFormSequence(2, "with", "the", "exception", "of").withDependent("nmod")
        .andOptionally(
          N.afterHead().correct(
            replaceNodes(neighbor(-2), neighbor(1), "except")
          )
        )
        .correct(replaceNodes(neighbor(-2), neighbor(1), "except for"))
        .message("'with the exception of' may be wordy"),
      N.inFormSequence(3, "in", "the", "near", "future")
        .andOr(
          firstPhrase.directlyBefore(comma.markAs("End")), // In the near future, we will
          N.markAs("End")
        )
        .andOr(
          N.inPhrase(clause.markAs("Clause"))
          .markAs("Future")
          .and(
            markedNodeMatches(
              "Clause",
              possiblySkipUp("ccomp", negativeClause.before("Future"))
            )
          )
          .correct(replaceNodes(neighbor(-3), marked("End"), "anytime soon")),

          N
            .correct(replaceNodes(neighbor(-3), marked("End"), "soon"))
        )
        .message("'in the near future' may be wordy"),
      N.inFormSequence(2, "during", "the", "course", "of").withDependent("nmod",
                                                                         N.afterHead()
      ).correct(
        replaceNodes(neighbor(-1), neighbor(1), "")
      ).message("'during the course of' may be wordy"), // during the course of maintenance -> during maintenance

      N.inFormSequence(4, "at", "the", "top|bottom", "of", "it|them")
        .correct(replaceNodes(
          neighbor(-1), anchor(), ""
        )).message("'of $_' seems redundant"),
      // a bad one
      copAdjOne
        .withDependent("det", N.form("an?").markAs("An"))
        .reportRangeTo("An")
        .correct(replace(marked("An"), "").join(
          replace("")
        )).message(ONE_MSG),
      // first of all
      N.inFormSequence(0, "first", "of", "all")
        .noDependents("det|cop")
        .withNeighbor(2, N.afterHead())
        .andOr(
          N.directlyAfterHead().withNextSibling(N.withHeadRelation("i?obj|obl")).correct(replaceNodes(anchor(), neighbor(2), "mainly")), // Mostly he's interested in neutron stars.
          N.withNeighbor(3, N.pos("NNP?S")).correct(replaceNodes(anchor(), neighbor(2), "first,")),
          N.correct(replaceNodes(anchor(), neighbor(2), "first"))
        )
        .andNot(insideQuotes)
        .message("'first of all' may be too wordy")
    );
  }

  /**
   * Rewrites 'for <noun> of' as 'to <verb>' when the noun has an entry in nounsToVerbs, attaches
   * to a verb as obl, and its nmod's 'of' comes directly after it. Nouns whose nmod is, possibly
   * through compounds, a type synonym are skipped.
   */
  private static NodePattern forNounOf() {
    return N.form(nounsToVerbs.keySet()).directlyAfter(N.form("for"))
      .withHead("obl", N.pos("V.*")).markAs("Noun")
      // for verification of -> to verify
      .withDependent("nmod",
                     N.withDependent("case", N.form("of").directlyAfter("Noun"))
                       .andNot(possiblySkipDown("compound", typeSynonyms)) // To provide documentation and access to our publicly available specs.
      ).and((noun, match) ->
              {
                // Calls withCorrector once for each verb listed for the noun. Each call replaces
                // 'for' through 'of' (neighbor(-1) to neighbor(1)), so 'for verification of'
                // becomes 'to verify'.
                for (String verb : nounsToVerbs.get(noun.lowForm())) {
                  match = match.withCorrector(replaceNodes(
                    noun.neighbor(-1), noun.neighbor(1), "to " + verb
                  ));
                }
                return match;
              }).message("Use a verb instead of '$_'?");
  }

  /**
   * Replaces 'make ... <adjective>' with the verb built from that adjective. 'make it simpler'
   * becomes 'simplify it', and 'make the text more complicated' becomes 'complicate the text'. The
   * adjective must be comparative, or a plain adjective modified by 'more'.
   */
  private static NodePattern makeAdj() {
    // Only adjectives whose lemma is a key here can match, and the value is the new lemma given to
    // 'make'.
    Map<String, String> map = new HashMap<>();
    map.put("broad", "broaden");
    map.put("clear", "clarify");
    map.put("complicated", "complicate");
    map.put("deep", "deepen");
    map.put("diverse", "diversify");
    map.put("intense", "intensify");
    map.put("short", "shorten");
    map.put("simple", "simplify");
    map.put("soft", "soften");
    map.put("weak", "weaken");
    map.put("wide", "widen");

    // An adjective or 'make' with a subordinate clause introduced by a mark or by 'where' is
    // rejected, both on the adjective and again on 'make'. The trace label names this check for
    // debugging output.
    var withMarkedSubclause = N.withDependent("advcl|ccomp",
                                              or(
                                                N.withDependent("mark"), // make it more precise that linear regression assumes a continuous outcome
                                                N.withDependent("advmod", N.form("where")) // making case for why the Lunchroom is closed...
                                              )
    ).trace("withMarkedSubclause");
    // The object is marked Obj, either a real obj or an expletive directly after 'make'. The
    // lambda later reads it to decide whether a leading 'it' should be removed.
    return N.lemma("make").markAs("Make")
      .noDependents("parataxis")
      // make it more precise
      // make difference more complicated
      .andOr(
        N.withDependent("obj", N.markAs("Obj")),
        N.withDependent("expl", N.directlyAfterHead().markAs("Obj")) // make more precise
      )
      .withDependent(
        "xcomp|advmod",
        N.lemma(map.keySet()).andOr(
          N.pos("JJR"),
          N.pos("JJ").withDependent("amod|advmod", N.form("more").markAs("More"))
        ).noDependents("conj")
          .andNot(withMarkedSubclause)
          .noDependents(N.beforeHead().noForm("more")) // no more complicated
          .andNot(N.directlyBefore(HYPHEN_NODE)) //not self-explanatory
          .and(custom((adj, match) -> {
            var make = match.getMarkedNode("Make");
            var more = match.findMarkedNode("More");
            // Uses the lemma of the first reading tagged JJ or JJR. The xcomp or advmod word may
            // have several readings, and the map is keyed by adjective lemma.
            var adjLemma = StreamEx.of(adj.tokenReadings())
              .findFirst(r -> r.hasPos("JJR?"))
              .map(r -> r.lemma());
            var obj = match.getMarkedNode("Obj");
            // Only an expletive 'it' whose adjective governs a ccomp is deleted, so 'make it clear
            // that X' loses the 'it' while 'make it clearer' keeps it.
            NodeCorrector removeExpletive = obj.hasForm("it") && adj.hasDependent("ccomp") ? NodeCorrector.replace(obj, "") : null;
            // Replaces 'more' plus the adjective, or the adjective alone, re-lemmatizes 'make' to
            // the mapped verb, and joins the expletive removal. When no reading yields a mapped
            // lemma, null drops the match.
            if (adjLemma.isPresent() && map.containsKey(adjLemma.get())) {
              NodeCorrector replaceMakeByTable =
                changeVerbLemma(map.get(adjLemma.get())).corrector(make);
              return match.withCorrector(
                (more != null
                 ? NodeCorrector.replaceNodes(more, adj, "") // more complicated -> complicated
                 : NodeCorrector.removeNode(adj))
                  .join(replaceMakeByTable).join(
                    removeExpletive
                  )
              );
            }
            return null;
          }))
      )
      .andNot(withMarkedSubclause)
      .message("Use a shorter expression?");
  }

  /**
   * At the sentence root the only suggestion is 'because'. Elsewhere 'since' is suggested, and
   * 'because' as well when the anchor follows its head. start and end are pointers relative to the
   * caller's anchor, so one helper serves phrases of different lengths.
   */
  private static NodePattern replaceFactWithBecauseSince(NodePointer start, NodePointer end) {
    return or(
      ROOT.correct(replaceNodes(start, end, "because")),
      N.andOptionally(
        N.afterHead().correct(
          replaceNodes(start, end, "because")
        )
      ).correct(replaceNodes(start, end, "since"))
    );
  }

  /**
   * Handles 'have an/the/no option/ability to'. When 'have' is infinitival or sits under a
   * non-'do' auxiliary or a modal, 'have' through the noun becomes 'be able', or 'not be able'
   * after 'no': 'will have the ability to swim' becomes 'will be able to swim'. Otherwise the
   * finite verb through 'to' is replaced with a can/could form from suggestCan.
   */
  private static NodePattern haveOptionAbility() {
    return N.inFormSequence(0, "has|have|had", "an|the|no", "option|ability", "to")
      .reportEverythingTouched()
      // do not have to, my options are none but to
      // have them able to do that
      .andOr(
        or(
          withToMark,
          skipConjUp(N.withDependent("aux", or(baseAux.noLemma("do"), capitalized.potentialPos("MD")))))
          .andOr(
            N.withNeighbor(1, N.form("no")).correct(replaceNodes(
              anchor(), neighbor(2), "not be able"
            )),
            N.correct(replaceNodes(anchor(), neighbor(2), "be able"))
          ),
        or(
          N.withDependent("aux", N.lemma("do|have").markAs("Finite")).reportRangeTo("Finite")
            .andOptionally(
              N.directlyAfter(negation.markAs("Negation"))
            ),
          N.markAs("Finite")
        ).and((node, match) -> {
          // Finite is the 'do' or 'have' auxiliary when there is one, so the reported range starts
          // there. Otherwise it is 'have' itself.
          Node finite = match.getMarkedNode("Finite");
          Node not = match.findMarkedNode("Negation");
          // 'has no ability to' is treated as negated even without a 'not' token, which is why
          // suggestCan receives this flag.
          var negatedByNo = node.neighbor(1).hasForm("no"); // no option
          Node prev = finite.prevNode();
          // An adverb modifying the finite verb directly before it is moved after the modal. In
          // 'She usually has the ability to swim' the replacement starts at 'usually' and reads
          // 'can usually', giving 'She can usually swim'.
          boolean moveAdv = prev != null && prev.hasHeadRelation("advmod") && prev.head() == finite;
          String suffix = moveAdv ? " " + prev.phraseText() : "";
          var replacementStart = moveAdv ? prev.phraseStart() : finite;
          List<String> replacements = suggestCan(finite, not, negatedByNo);
          return match.withCorrector(
            replaceNodes(replacementStart, node.neighbor(3), () -> replacements.stream().map(r -> r + suffix).toList())
          ).withReportedNode(moveAdv ? prev : null);
        })
      );
  }

  /**
   * Chooses the modal text that replaces a finite verb. Tense comes from the finite verb, and
   * contracted or full negative forms are chosen to match the source and the variant parameters.
   * With no negation it returns one form. With negation it may return zero, one or two forms.
   */
  private static List<String> suggestCan(Node finite, @Nullable Node not, boolean customNegation) {
    // Past tense VBD, and a perfect 'have' auxiliary, both give 'could'. 'She has had the ability
    // to swim' therefore becomes 'She could swim'.
    boolean present = !finite.hasPos("VBD") && (!finite.hasHeadRelation("aux") || !finite.hasLemma("have"));

    // Forms beginning with an apostrophe are contracted. Past results then get a leading space so
    // that "she'd" becomes 'she could' rather than joining the pronoun.
    boolean finiteContracted = ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe.matches(finite);
    if (not == null && !customNegation) {
      return List.of(present ? "can" : finiteContracted ? " could" : "could");
    }
    // A negation whose form is not 'not' counts as contracted.
    boolean notContracted = not != null && !not.hasForm("not");
    List<String> replacements = new ArrayList<>();
    // For 'does not have the ability to': finite 'does' is present, the negation is an
    // uncontracted 'not', and so 'cannot' is added if the full-forms parameter matches.
    if (!finiteContracted && (not == null || !notContracted) && ai.grazie.rules.en.EnglishParameters.suggestFullForms.matches(finite)) {
      replacements.add(present ? "cannot" : "could not");
    }
    // The contracted form is added when the source already used a contraction, or when there is no
    // negation token (the 'no' case) and the contracted-forms parameter matches. 'has no ability
    // to' can therefore yield 'cannot' and "can’t".
    if (finiteContracted || notContracted ||
        not == null &&
        ai.grazie.rules.en.EnglishParameters.suggestContractedForms.matches(finite)) {
      // Copies the apostrophe character the writer used: the second character of the contracted
      // negation, else the first character of the contracted verb, else a typographic apostrophe.
      // 'ca' + 'n' + apostrophe + 't' yields "can’t".
      char apos = notContracted ? not.form().charAt(1) : finiteContracted ? finite.form().charAt(0) : '’';
      replacements.add((present ? "ca" : "could") + "n" + apos + "t");
    }
    return replacements;
  }

  /**
   * Rewrites 'give <someone> permission/ability to do' as a single verb. Each verb listed for the
   * noun becomes one suggestion that re-lemmatizes 'give' and deletes the noun phrase from its
   * first word through the noun. 'gave users the ability to edit' becomes 'allowed users to edit'.
   */
  private static NodePattern giveAbstractNounTo() {
    // Keyed by the noun's lowercase form. The pattern only accepts 'permission' or 'ability', so
    // the lookup below always finds a list.
    Map<String, List<String>> map = new HashMap<>();
    map.put("ability", List.of("allow"));
    map.put("permission", List.of("permit", "allow"));
    // give permission to do -> permit
    // give them permission to do -> allow
    return N.lemma("give").withDependent("iobj")
      .withDependent("obj",
                     N.form("permission|ability").markAs("Noun")
                       .withDependent(
                         "acl",
                         N.withDependent("mark", N.form("to").directlyAfter("Noun"))
                       )
      )
      .and((node, match) -> {
        Node noun = match.getMarkedNode("Noun");
        List<String> suggestions = map.get(noun.lowForm());
        List<NodeCorrector> correctors =
          StreamEx.of(suggestions)
            .map(s -> changeVerbLemma(s).corrector(node)
              .join(replaceNodes(noun.phraseStart(), noun, ""))
                   )
            .toList();
        return match.withCorrectors(correctors);
      }).message(SHORTER_VERB_MSG);
  }

  /**
   * Combines the option/ability pattern with 'have a tendency/inclination to' and 'have an effect
   * on/upon'. 'have' gets the verb from the map, and the noun phrase through the noun, or through
   * the preposition for 'effect', is deleted. 'have a tendency to exaggerate' becomes 'tend to
   * exaggerate'.
   */
  private static NodePattern haveAbstractNoun() {
    // Only the have-noun branch reads this map, and the noun's lowercase form is looked up.
    Map<String, String> map = new HashMap<>();
    map.put("tendency", "tend");
    map.put("inclination", "incline");
    map.put("effect", "affect");
    return or(
      haveOptionAbility(),
      N.lemma("have").withDependent("obj",
        // have an inclination
                                                      N.andOr(
        N.form("tendency|inclination")
          .withDependent(
            "acl", withToMark
          ),
        N.lemma("effect")
          // have a substantial/significant effect
          .noDependents("amod", N.noForm("substantial|significant|great|strong"))
          .withDependent("nmod",
                         N.withDependent("case", N.form("upon|on").markAs("Prep"))
          )
      ).markAs("haveAbstractNoun")
        .withDependent("det", N.form("an?")) // have those effects
    ).and((node, match) -> {
      // Prep is only marked in the 'effect' branch. It is null for 'tendency' and 'inclination',
      // so their deletion stops at the noun and the following 'to' clause is kept.
      Node noun = match.getMarkedNode("haveAbstractNoun");
      Node prep = match.findMarkedNode("Prep");
      // The determiner must be 'a' or 'an', and the nouns have no listed plural forms, so the
      // lowercase form matches a key: 'has a significant effect on sales' becomes 'affects sales'.
      String replacement = map.get(noun.lowForm());
      return match.withCorrector(
        changeVerbLemma(replacement).corrector(node)
          .join(replaceNodes(noun.phraseStart(), prep == null ? noun : prep, ""))
      );
    })).message(SHORTER_VERB_MSG);
  }
}
