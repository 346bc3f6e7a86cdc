/*
 * Builds English grammar-check patterns over a dependency parse tree. Each static method returns a
 * NodePattern that chains conditions on tokens (form, lemma, POS tag, head relation, dependents,
 * neighbours) with exclusions for misparses and idioms, then adds correctors and a message. Nodes
 * tagged with markAs early in a chain ("Subj", "Verb", "Be", "Conj", "Second" and so on) are read
 * back later through getMarkedNode, alreadyMarkedAs, markedNodeMatches or between. A mark must
 * therefore be set before the step that reads it. Shared patterns such as withWill, endsWithS and
 * removePluralInProperName are reused across rules, and the tense rewrites are handed to
 * TenseChanges helpers.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.nerPerson;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.personMentionEnd;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.repeatedPhrase;
import static ai.grazie.rules.common.CommonPatterns.repeatedWord;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.en.EnglishParameters.CONTRACTION_USE;
import static ai.grazie.rules.en.EnglishParameters.suggestContractedForms;
import static ai.grazie.rules.en.EnglishParameters.suggestFullForms;
import static ai.grazie.rules.en.EnglishTreePatterns.afterAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.beforeAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.ensureWordBefore;
import static ai.grazie.rules.en.EnglishTreePatterns.letS;
import static ai.grazie.rules.en.EnglishTreePatterns.onlyApos;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.singleYearCD;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoAnimate;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoX;
import static ai.grazie.rules.en.EnglishTreePatterns.verbsMissingNounPosTags;
import static ai.grazie.rules.en.EnglishTreePatterns.withoutSubject;
import static ai.grazie.rules.en.EnglishValences.isArgument;
import static ai.grazie.rules.en.Number.mistypedClauseNegation;
import static ai.grazie.rules.en.PluralsInCompounds.toRegularSingular;
import static ai.grazie.rules.en.Questions.question;
import static ai.grazie.rules.en.Questions.whPhrase;
import static ai.grazie.rules.en.Semantics.generalTruth;
import static ai.grazie.rules.en.Semantics.singleActionInThePast;
import static ai.grazie.rules.en.Semantics.timeUnits;
import static ai.grazie.rules.en.SubjectVerbAgreement.subjectNumber;
import static ai.grazie.rules.en.TenseChanges.simpleToProgressive;
import static ai.grazie.rules.en.ToggleContraction.CONTRACTION_SUFFIXES;
import static ai.grazie.rules.en.VerbInflectionNumber.inflectDo;
import static ai.grazie.rules.en.VerbInflectionNumber.inflectHave;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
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

/**
 * Holds no state. Every member is a constant or a static factory, so each call builds a fresh
 * pattern tree from the same shared sub-patterns.
 */
public class GrammarRules {

  /**
   * Messages passed to message(...) or withMessage. Which of the three conditional messages
   * appears depends on the branch of conditional() that matches.
   */
  private static final String CONDITIONAL_ISSUES_MESSAGE = "Consider using the present tense in a conditional clause";
  private static final String SECOND_CONDITIONAL_ISSUES_MESSAGE = "Consider using Past Simple in a hypothetical condition";
  private static final String THIRD_CONDITIONAL_ISSUES_MESSAGE = "Consider using Past Perfect in an expired condition";
  private static final String AUXILIARY_VERB_MISSING = "Is the auxiliary verb missing?";
  private static final String WHAT_WHICH_CONFUSION = "Use 'which' to refer to an option from a limited list";
  private static final String LETS_MESSAGE = "Did you mean \"let’s\", as in \"let us\"?";
  private static final String FUTURE_IN_SUBORDINATE_MESSAGE = "In subordinate clauses, use present tense to refer to the future";
  private static final String DID_YOU_FORGET_THE_IT_SUBJECT = "Did you forget the 'it' subject?";
  private static final String HOW_WHAT_LOOK_LIKE_CONFUSION = "'Look like what' or 'look how'?";
  private static final String PHRASE_REPETITION_MSG = "Did you accidentally repeat a phrase?";

  /**
   * A node with a "will"-lemma auxiliary whose spelling does not end in d. This keeps "will" and
   * "’ll" but drops "would" and "’d", so only plain future forms count as "with will".
   */
  static final NodePattern withWill = N.withDependent("aux", N.lemma("will").noForm(".+d"));

  /**
   * The message for sequenceOfTenses, where a present-tense verb depends on a past-tense main
   * verb.
   */
  private static final String PAST_TENSE_SEQUENCE_MSG = "When the main verb has past tense, other verbs often also express a past viewpoint";
  /**
   * Walks the tokens from the node's phrase start up to its phrase end and fails if any of them is
   * a comma. It keeps missingSubject's oblique-phrase case to short phrases without commas.
   */
  private static final NodePattern noCommasInside = NodePattern.custom(n -> n.phraseStart().nextUntil(n.phraseEnd()).noneMatch(comma::matches));
  /**
   * Used by the missingSubject branches where the missing subject is not "it", such as the
   * are/were and the contracted-auxiliary cases.
   */
  private static final String FORGET_SUBJECT_MSG = "Did you forget the subject?";
  /**
   * Head nouns "disease" or "law" that are not labelled PERSON. They are used to spot a name used
   * as a possessor, as in "Charles disease".
   */
  private static final NodePattern diseaseLaw = N.lemma("disease|law").noLabel("PERSON");
  /**
   * Prepositions or adverbs that tie "born" to a specific place or moment, so "born" reads as a
   * single past event rather than a general state.
   */
  private static final NodePattern bornWhere = N.form("before|after|in|at|near|next");

  /**
   * Flags a present-tense "be" before "born" when a specific place or time follows, as in "He is
   * born in Paris", and offers the past form of "be".
   */
  static NodePattern isBorn() {
    // Accepts either an oblique dependent whose case marker is one of bornWhere ("born in Paris"),
    // or an adverbial dependent that is "far from" or one of those words.
    NodePattern withSpecificTimePlace = NodePattern.or(
      N.withDependent("obl", N.withDependent("case", bornWhere)),
      N.withDependent("advmod", NodePattern.or(N.inFormSequence(0, "far", "from"), bornWhere))
    );

    // The present-tense "be" (VBZ or VBP) and the passive subject are marked so the custom step
    // below can read them. Any obl:tmod before "born" rules out a match.
    return N.form("born")
      .withDependent("aux:pass", N.lemma("be").pos("VB[ZP]").markAs("Be"))
      .withDependent("nsubj:pass", N.markAs("Subj"))
      .and(withSpecificTimePlace)
      .noDependents("obl:tmod", N.beforeHead())
      .includeIntoReport(ReportingKind.Hover)
      .and(
        NodePattern.custom((born, match) -> {
          // Subj and Be are always set at this point, because the withDependent steps that mark
          // them must already have matched.
          Node subj = match.getMarkedNode("Subj");
          // The replacement is the past form of "be", inflected from the number shared by "born"
          // and its subject, so a plural subject gets a plural past form.
          String past = VerbInflectionNumber.from(born, subj).past(true).inflectBe();
          Node be = match.getMarkedNode("Be");
          // A contracted "be" such as the "’s" in "he’s born" has no space before it. The
          // replacement therefore gets a leading space, so the result is "he was born" rather than
          // "hewas born".
          String space = EnglishTreePatterns.startsWithApostrophe.matches(be) ? " " : "";
          // The message repeats the chosen past form, for example "use '<form> born'", matching
          // the suggested replacement.
          return match.withCorrector(NodeCorrector.replace(be, space + past))
            .withMessage("When talking about the past, use '" + past + " born'");
        })
      );
  }

  /**
   * Catches three confusions around "let": "lets" used for "let’s", "let’s us" with a redundant
   * pronoun, and "let’s" used for third-person "lets".
   */
  static NodePattern letsConfusion() {
    // The start of a verb phrase: a base-form verb, or an adverb or determiner attached to one, or
    // one followed by a sibling base verb that is an xcomp.
    NodePattern vpStart = NodePattern.or(N.pos("VB"), N.pos("RB|DT").andOr(
      N.withHead(N.pos("VB")), N.withNextSibling(N.pos("VB").withHeadRelation("xcomp"))
    ));
    // An imperative-like "let": it has no subject, no coordinating conjunction after it, and is
    // not part of a compound. Here "let us" is the likely reading.
    var letUsContext = N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                        .noDependents("cc", N.afterHead())
                        .noHeadRelation("compound");
    // In the second branch, neighbour 1 is the "’s" and neighbour 2 is "us". The two correctors
    // give separate fixes: dropping "’s" leaves "let us go", and dropping "us" leaves "let’s go".
    // In the third branch a singular, non-person subject turns "let’s" into "lets" or "let".
    return NodePattern.or(
      N.form("lets")
        .and(letUsContext)
        .directlyBefore(vpStart)
        .correct(replace("let’s"))
        .message(LETS_MESSAGE),
      letS.withNeighbor(2, N.form("us"))
        .withNeighbor(3, vpStart)
        .and(letUsContext)
        .correct(replace(NodePointer.neighbor(1), ""))
        .correct(replace(NodePointer.neighbor(2), ""))
        .message(LETS_MESSAGE),
      letS.reportEverythingTouched()
        .andNot(N.directlyAfter(PUNCT))
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", custom(n -> subjectNumber(n, n.head()) == Number.singular).andNot(personMentionEnd))
        .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "lets", "let"))
        .message("Did you mean third-person singular \"lets\"?")
    );
  }

  /**
   * Finds accidental repetition of a word, of a phrase, or of "to" around an adverb. Each branch
   * filters out parse shapes and idioms where the repetition is grammatical.
   */
  static NodePattern repetition() {
    // For phrase repeats starting with "as": a modifier three tokens on, or a verb or modal four
    // tokens on, marks a legitimate "as X as" comparison.
    NodePattern allowedAsX = NodePattern.or(N.withNeighbor(3, N.withHeadRelation("amod")),
      N.withNeighbor(4, N.pos("VB.*|MD")));

    // An adjective with an "as" marker three tokens on, which is a comparison frame rather than a
    // repeat.
    NodePattern allowedXAs = N.pos("JJ.*").withNeighbor(3, N.form("as").beforeHead().withHeadRelation("mark"));

    // A lowercase word right after a capitalised word, between a comma or parenthesis and another
    // comma or parenthesis. This matches typed parameter lists such as "(Node node, ...", where a
    // type and a name repeat.
    NodePattern javaParameter = N.formCaseSensitive("[a-z]+")
      .directlyAfter(N.formCaseSensitive("[A-Z][a-z]*"))
      .directlyBefore(NodePattern.or(comma, closingParen))
      .withNeighbor(-2, NodePattern.or(comma, openingParen));

    // "that" as a clause marker, placed right before the subject of a relative clause that has its
    // own object. Its repetition is treated as an error.
    NodePattern excessiveThat = N.form("that").withHeadRelation("mark")
      .directlyBefore(
        N.withHead("nsubj", N.withHeadRelation("acl:relcl").withDependent("obj"))
      );

    // An oblique followed by another oblique whose preposition comes first and is not an adjunct,
    // excluding "for". Both obliques may then be arguments of required prepositions, and a repeat
    // across them counts as a duplicate.
    NodePattern withArgument = N.withHeadRelation("obl")
      .withNextSibling(N.withHeadRelation("obl").withDependent("case", N.beforeHead()).andNot(EnglishValences.adjunct))
      .noForm("for")
      .trace("argument with non-adjunct");

    // Parse shapes that a genuine duplicate often gets. The repeatedWord predicate below accepts a
    // repeat if both tokens share a relation, both are determiners, or the first token fits one of
    // these shapes.
    NodePattern duplicateWord = NodePattern.or(
      // frequent punctuation-related cases
      N.withHeadRelation("dep|goeswith|punct"),

      // duplicate following a word
      N.directlyBeforeHead().withHeadRelation("compound|nmod:npmod"),
      N.directlyBefore(NodePattern.or(
        N.withHeadRelation("dep|aux.*"),
        N.directlyAfterHead().withHeadRelation("ccomp|xcomp|conj|parataxis|advcl")
      )),
      excessiveThat,

      // the man man
      N.pos("DT").withHeadRelation("case").directlyBefore(N.withHeadRelation("det")),

      // for for, in in, ...
      // particle language/verb discrepancies
      N.pos("IN").andOr(
        N.withHead("obl.*", not(EnglishTreePatterns.withToMark))
          .directlyBefore(N.withHeadRelation("case"))
          .andNot(N.noDependents().withHead("obl", N.withHeadRelation("acl:relcl"))), // for start2 to end2 start3 to end3 for any
        N.withHeadRelation("nmod").directlyBefore(N.withHeadRelation("mark"))
      ),

      // avoid duplicating arguments of required prepositions with grammatical relation "obl" ("He loves to go to the park to [for time is required as argument]...")
      withArgument
    );

    // "to ADVERB to VERB", as in "need to quickly to leave". The adverb excludes nouns, verbs and
    // "early/late/here/there". The two "to" tokens are marked To1 and To2 so that each can be
    // removed by its own corrector.
    NodePattern excessiveTo = N.form("to").markAs("To1")
      .directlyBefore(
        N.pos("RB").noPos("VB.*|NN.*").noForm("early|late|t?here") // there may be more adverbs applicable.
          .directlyBefore(N.form("to").markAs("To2").directlyBefore(N.pos("VB.*")))
      )
      .andNot(
        // "I had to just to avoid falling" has different reading
        N.withNeighbor(1, N.form("just")).and(afterSkipping(N.pos("PR.*"), N.pos("VB.*")))
          .trace("I had to just to avoid falling")
      )
      .andNot(
        // "setting color to blue now to set size"
        N.withNeighbor(1, skipUp("advmod", N.withHead("obl|advcl", N.form("set(ting)?")).trace("set x to y to do smth")))
      );

    // Three alternatives: a repeated word, a repeated phrase, and the doubled "to". The final step
    // sends every match through concedingToOtherGrammarCheckers.
    return NodePattern.or(
      repeatedWord(
        (n1, n2) -> n1.headRelation().equalsIgnoreCase(n2.headRelation()) ||
                    n1.headRelation().startsWith("det") && n2.headRelation().startsWith("det") ||
                    duplicateWord.matches(n1))
        .andNot(N.form("for").withPrevSibling(N.form("for").withHeadRelation("case")).withHead("case", N.withHead("obl", EnglishValences.mayHaveArgument("for"))))
        .noPos("CD")
        .andNot(capitalizedMiddle)
        .noPos("RB|UH")
        .andNot(javaParameter) // enforceInheritValue(value: bool, defaultMsg: str|None = None)
        .andNot(N.directlyBefore(quotations))
        .andNot(N.withNeighbor(-2, quotations))
        .andNot(N.directlyBefore(N.sameWordAs(1)))
        .andNot(N.markAs("Second").directlyAfter(N.pos("WP").withDependent(".*:relcl", N.withDependent(".*", N.alreadyMarkedAs("Second")))))
        .andNot(
          // say that that X is nice
          N.form("that").withNextSibling(N.pos("NNP?").withHeadRelation("nsubj.*").noDependents("det|nmod:poss"))
            .trace("say that that X is nice")
        )
        .andNot(
          // All That Ends Ends Well
          N.markAs("Second")
            .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
            .withDependent("nsubj", N.withDependent("acl:relcl", N.directlyBefore("Second")))
            .trace("all that ends ends well")
        )
        .message("Did you accidentally repeat '$_'?"),

      repeatedPhrase()
        .noPos("CC")
        .andNot(N.directlyBefore(N.pos("CC"))) // temptations and ambitions
        .noPos("CD")
        .andNot(N.form("as").and(allowedAsX))
        .andNot(allowedXAs)
        .andNot(N.withNeighbor(2, N.withDependent("case"))) // day by day
        .andNot(N.inFormSequence(0, "an?", ".*", "an?").directlyAfter(N.lemma("call"))) // call an a spade a spade
        .andNot(N.directlyAfter(N.form("if|when"))) // if when
        .andNot(
          // every type of ... every type of ...
          N.directlyBefore(N.pos("VB.?")).andOr(
            N.withNeighbor(-2, N.form("every|any|no")),
            N.directlyAfter(N.form("(every|any|no).*"))
          )
        )
        .andNot(upperCase.directlyBefore(upperCase))
        .message(PHRASE_REPETITION_MSG),

      excessiveTo
        .correct(replace(NodePointer.marked("To1"), ""))
        .correct(replace(NodePointer.marked("To2"), ""))
        .message("Did you accidentally repeat 'to'?")
    ).and((s, m) -> m.concedingToOtherGrammarCheckers());
  }

  /**
   * Reports clauses without a subject: "looks/seems/sounds" without "it", a copular adjective
   * after a fronted oblique phrase ("In this case is obvious"), and a contracted auxiliary glued
   * to "and" or "but". Matches with an apostrophe or quote before the head are all dropped.
   */
  static NodePattern missingSubject() {
    // The oblique before the copula is marked Obl so that the later noDependents step can allow it
    // as the only subject-like dependent. Without that mark the misparsed oblique would block the
    // match.
    return NodePattern.or(
      // Check for missing it subject
      StyleRules.looksSeemsSounds.noDependents("nsubj.*|expl")
        .andNot(StyleRules.beforeLike)
        .message(DID_YOU_FORGET_THE_IT_SUBJECT),

      N.pos("JJ.*").withDependent("cop", N.beforeHead().noDependents()
        .withPrevSibling(N
          .withHeadRelation("obl|nsubj")
          .withDependent("case", N
            .beforeHead()
            .noForm("as|after")
            .markAs("Prep"))
          .noDependents("acl(:relcl)?|appos")
          .noDependents("compound", or(
            N.before("Prep"),
            N.withNextSibling(N.withHeadRelation("amod"))
          ))
          .andNot(whPhrase)
          .and(noCommasInside)
          .markAs("Obl")
        )
        .andOr(
          // This seems obvious
          N.form("is|was")
            .includeIntoReport()
            .and(ensureWordBefore("it"))
            .message(DID_YOU_FORGET_THE_IT_SUBJECT),

          // These seem obvious
          N.form("are|were")
            .includeIntoReport()
            .and(ensureWordBefore("they"))
            .message(FORGET_SUBJECT_MSG)
        )
      )
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", not(N.alreadyMarkedAs("Obl")).andNot(N.afterHead().withHeadRelation("csubj")))
        .trace("missing cop subject after obl"),

      // `it's good but I don't like it`
      // `good but don't keep your hopes up`
      withoutSubject.withDependent("aux",
        N.inFormSequence(1, "and|but", "['’`‘](ll|ve|d)")
          .noSpaceBefore()
          // suggest both I and we
          .correct(insertBefore(" I"))
          .correct(insertBefore(" we"))
          .message(FORGET_SUBJECT_MSG)
      )
    ).noDependents(".*", N.beforeHead()
      .andOr(beforeAposOrQuote, afterAposOrQuote)
    );
  }

  /**
   * Reports a verb that needs an object but has none in the parse, and suggests inserting " it". A
   * long list of exclusions covers parses where the object exists but was attached elsewhere.
   */
  static NodePattern missingObject() {
    // An object misparsed as an oblique: no preposition, a preposition after the head, or a
    // preposition that follows the noun's compound modifier.
    NodePattern objMisparsedAsObl = N.withHeadRelation("obl").andOr(
      N.noDependents("case"),
      N.withDependent("case", N.afterHead()),
      N.withDependent("compound", N.markAs("Compound"))
        .withDependent("case", N.after("Compound"))
    );

    // A word that could be a gerund or a noun by its potential tags. It feeds the subclause check
    // below.
    NodePattern couldBeObj = N.potentialPos("VBG|NN.*");
    // A complement with no dependent before it except adverbs, that is or could begin with a noun,
    // gerund or participle noun phrase. Such a complement is likely the real object.
    NodePattern objMisparsedAsSubclause = N.noDependents(N.beforeHead().noHeadRelation("advmod"))
      .andOr(
        couldBeObj,
        N.potentialPos("JJ|VBN").directlyBefore(couldBeObj)
      );

    // A root whose subject is a word right before it that could be a verb. The "subject" is then
    // likely the verb and the root its object.
    NodePattern objMisparsedAsPredicate = NodePattern.ROOT.withDependent("nsubj", N.directlyBeforeHead().potentialPos("VB.*"));

    // A wh-phrase with a relative clause. When it sits under an oblique, it is an indirect
    // question serving as the object.
    NodePattern misparsedCcomp = whPhrase.withDependent("acl:relcl");
    NodePattern whObject = whPhrase.withHeadRelation("obj");
    // Scans every earlier node for a wh-word that is an object ("what did you buy"), since the
    // object then lies before the verb.
    NodePattern longDistanceObject = NodePattern.custom(n -> n.back().anyMatch(whObject::matches));

    // An oblique noun with a determiner before the verb. The verb is then likely inside a
    // misparsed relative clause whose object is that noun.
    NodePattern misparsedRelcl = N.withDependent("obl", N.beforeHead().pos("NN.*").withDependent("det"));

    // An object written in quotes that was attached as an adverbial or complement, or that follows
    // a childless complement as a sibling.
    NodePattern objInQuotes = NodePattern.or(
      N.withDependent("advmod|xcomp|ccomp", insideQuotes.afterHead()),
      N.withHeadRelation("ccomp").noDependents(N.afterHead()).withNextSibling(insideQuotes.afterHead())
    );

    // A one- or two-letter word ending in "o", other than "to", attached to a base verb.
    NodePattern toTypo = N.form("[^t]?o").withHead(N.pos("VB"));

    // A complement introduced by "that" after the verb, so the object is spelled out later in the
    // sentence.
    NodePattern objListedLater = N.withDependent("mark", N.form("that").afterHead());

    // Candidate verbs are complement or parataxis clauses, non-noun roots, and xcomp of
    // non-adjectives. Conjuncts go through possiblyConj. If the verb already takes a "to" xcomp,
    // it is only reported; otherwise " it" is offered. The optional step also offers deleting a
    // preposition right after the verb when it heads that verb's oblique noun: "discuss about the
    // plan" becomes "discuss the plan".
    return possiblyConj(NodePattern.or(
      N.withHeadRelation("ccomp|parataxis"),
      NodePattern.ROOT.noPos("NN.*").noPotentialPos("JJ|VBN"),
      N.withHead("xcomp",  N.noPos("JJ.*|VBG"))
    ))
      .noDependents("nsubj:pass|aux:pass|cop|conj|i?obj|flat|goeswith|list")
      .noDependents("obl", NodePattern.or(objMisparsedAsObl, misparsedCcomp))
      .noDependents("xcomp|ccomp|advcl", NodePattern.or(
        objMisparsedAsSubclause,
        N.withDependent("mark", firstChildPhrase.and(quotedWord))
      ))
      .noDependents("advmod", N.afterHead().form("more|less")) // car which cost more much
      .withDependent(".*", not(PUNCT))
      .andNot(objMisparsedAsPredicate)
      .noPos("VBN")
      .andNot(N.pos("VBG").noDependents("cop|aux|aux:pass")) // standing
      .andNot(N.withPrevSibling(whPhrase.withHeadRelation("i?obj"))) // which X could Y
      .noHeadRelation("conj")
      .andNot(N.withHeadRelation("xcomp").potentialPos("JJ.*")) // he told me he's going to be back in much less than 15 minutes
      .noDependents("nsubj", whPhrase.pos("NNS?")) // what books sell the most copies
      .andNot(N.withPrevSibling(N.withHead("nsubj", N.withDependent("i?obj", whPhrase.pos("NNS?"))))) // how much wine can I drink
      .withOnlyDependents(N.pos(".*"))
      .andNot(N.inPhrase(NodePattern.or(N.withHeadRelation("acl:relcl|advcl"), question)))
      .andNot(N.directlyBefore(NodePattern.or(colon, N.form("all"), capitalizedMiddle, toTypo)))
      .andNot(EnglishTreePatterns.withToMark
        .pos("VB")
        .withHeadRelation("ccomp")
        // Let one treat fearing of mistakes like something they believe need to be done,  not just the way
      )
      .andNot(lastToken)
      .andNot(SemiModal.possiblyModalNeed)
      .and(EnglishValences::needsObject)
      .andNot(verbsMissingNounPosTags.andOr(
        firstWord.withDependent("nmod"), // start with definition
        N.withDependent("amod") // start presentation
      ))
      .andNot(N.inFormSequence(0, "rename", "refactoring")) // Rename it to something more rename it to something much better
      .andNot(objInQuotes)
      .andNot(longDistanceObject)
      .andNot(misparsedRelcl)
      .andNot(capitalizedMiddle)
      .andNot(N.directlyAfter(N.form("#.*")))  // #todo
      .andNot(objListedLater)
      .includeIntoReport()
      .andOr(
        N.withDependent("xcomp", EnglishTreePatterns.withToMark),
        N.correct(insertAfter(" it"))
      )
      // also offer removing a superfluous preposition right after the verb
      .andOptionally(N.markAs("Verb")
        .directlyBefore(N
          .withHead("case", N
            .pos("NN.*")
            .noPos("RB.*")
            .withHead("obl", N.alreadyMarkedAs("Verb")))
          .correct(replace("")))
      )
      .message("Did you forget the object of '$_'?");
  }

  /**
   * Either a "not" used without its auxiliary, or "not any" after a form of "be".
   */
  static NodePattern clauseNegation() {
    return NodePattern.or(missingNegationAux(), notAny());
  }

  /**
   * Flags "not any" attached to "be". It can replace "not any" with "no" when "any" is a
   * determiner before its noun, and can contract the preceding is/are/was/were unless contractions
   * are set to "never". Reporting is limited to matches that carry a suggestion.
   */
  private static NodePattern notAny() {
    return N.inFormSequence(0, "not", "any")
      .withHead("advmod", N.lemma("be"))
      .andOptionally(N.directlyBefore(N
        .beforeHead()
        .withHeadRelation("det"))
        .correct(replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "no"))
      )
      .andOptionally(N
        .directlyAfter(N
          .form("is|are|were|was")
          .andNot(CONTRACTION_USE.withValue("never"))
          .and(ToggleContraction.contractNot))
      )
      .onlyWithSuggestions()
      .message("Don’t use 'not any'");
  }

  /**
   * "He not go": "not" modifies a verb that has no auxiliary, copula or "be". A subject is found
   * either on the root or through a parataxis or acl head. The lambda then proposes auxiliary
   * insertions that fit the verb's tag and the subject's number.
   */
  private static NodePattern missingNegationAux() {
    // "He not go."
    return N.form("not")
      .includeIntoReport()
      .withHead("advmod", N
        .pos("VB[ZDN]?")
        .includeIntoReport()
        .markAs("Verb")
        .noLemma("be")
        .noDependents("cop|aux|aux:pass", NodePattern.N)
        .andOr(
          NodePattern.ROOT.withDependent("nsubj.*", N.markAs("Subj")),
          N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").withHead("parataxis|acl", possiblySkipUp("obj",
            NodePattern.ROOT.potentialPos("NN")
              .noDependents("nsubj.*|cop|det")
              .andNot(someAnyEveryNoX)
              .markAs("Subj")))
        )
        .andNot(N
          .form("found")
          .directlyAfter(N.form("not").directlyAfter(N.markAs("Something")))
          .noDependents("nsubj", NodePattern.not(N.alreadyMarkedAs("Something")))
          .noDependents(".*", N.afterHead().andNot(PUNCT))
        )
        .noMatchUntil("Subj", PUNCT)
        .andOptionally(N.pos("VB").includeIntoReport())
      )
      .andNot(N.directlyBefore(N.form("to")).directlyAfter(N.form("to"))) // "to not to"
      .andNot(N.directlyBefore(N.form("only"))) // "not only"
      .andNot(mistypedClauseNegation)
      .between("Subj", "Verb")
      .message(AUXILIARY_VERB_MISSING)
      .directlyAfter(N.includeIntoReport())
      .and((not, match) -> {
        // Verb and Subj are set by the markAs calls in the withHead chain above, so both are
        // present whenever this step runs.
        Node verb = match.getMarkedNode("Verb");
        Node subj = match.getMarkedNode("Subj");
        // Each auxiliary form is inflected from the verb and subject together. A singular subject
        // gets the singular do/have/be forms, and so on.
        String doForm = inflectDo(verb, subj);
        String haveForm = inflectHave(verb, subj);
        String beFormPresent = VerbInflectionNumber.from(verb, subj).past(false).inflectBe();
        String beFormPast = VerbInflectionNumber.from(verb, subj).past(true).inflectBe();
        // These two flags come from user parameters checked on the subject. Either may be true, or
        // both, and then full and contracted suggestions are both added.
        boolean contracted = suggestContractedForms.matches(subj);
        boolean full = suggestFullForms.matches(subj);

        // Re-inflects the verb to base form. It is joined to the do-support fixes, so "He not
        // goes" becomes "He does not go" in one suggestion.
        NodeCorrector toBase = NodeCorrector.inflect(verb, "VB.*", "VB");
        // An adjective-tagged head needs "be": "He not ready" becomes "He is not ready" or "He
        // isn’t ready".
        if (verb.hasPos("JJ")) {
          if (full) {
            match = match.withCorrector(insertBefore(not, beFormPresent + " "));
          }
          if (contracted) {
            match = match.withCorrector(replace(not, beFormPresent + "n’t"));
          }
        }
        // A participle with no object, or with a passive subject, gets three alternatives: present
        // be, past be, and have + "been". For example, "He not caught" becomes "is not caught",
        // "was not caught" or "has not been caught".
        if (verb.hasPos("VBN") && (!verb.hasDependent("obj") || subj.hasHeadRelation("nsubj:pass"))) {
          // "He not caught" / "*He not bought milk" / "the loveliest girl not loved"
          if (full) {
            match = match.withCorrector(insertBefore(not, beFormPresent + " "))
              .withCorrector(insertBefore(not, beFormPast + " "))
              .withCorrector(insertBefore(not, haveForm + " ").join(insertAfter(not, " been")));
          }
          if (contracted) {
            match = match.withCorrector(replace(not, beFormPresent + "n’t", beFormPast + "n’t", haveForm + "n’t been"));
          }
        }
        // The head can be null when the verb is the tree root. Do-support is skipped when the head
        // is an object, or when the subject is passive.
        Node head = verb.head();
        // For a singular subject, "He not go" becomes "<does> not go" with the verb set back to
        // base form.
        if (full && !subj.hasHeadRelation("nsubj:pass") && (head == null || !head.hasHeadRelation("obj"))) {
          // "He not go" => "He does not go"
          match = match.withCorrector(insertBefore(not, doForm + " ").join(toBase));

          // A participle also gets the perfect reading: "He not gone" becomes "He has not gone".
          if (verb.hasPos("VBN")) {
            // "He not gone" => "He has not gone"
            match = match.withCorrector(insertBefore(not, haveForm + " "));
          }
        }
        // The contracted counterpart replaces "not" itself with the auxiliary plus "n’t", so "He
        // not go" becomes "He doesn’t go".
        if (contracted && !subj.hasHeadRelation("nsubj:pass") && (head == null || !head.hasHeadRelation("obj"))) {
          match = match.withCorrector(replace(not, doForm + "n’t").join(toBase));
          if (verb.hasPos("VBN")) {
            match = match.withCorrector(replace(not, haveForm + "n’t"));
          }
        }
        // All correctors added above stay on the match as separate suggestions. When no branch
        // applies, the match is returned with no suggestion.
        return match;
      });
  }

  /**
   * The regex needs at least one character before the final s. This keeps the substring taken in
   * removePluralInProperName from ever being empty.
   */
  static final NodePattern endsWithS = N.form(".+s");

  /**
   * Drops a final s from a name and adds "’s", as in "Johns cathedral" to "John’s cathedral". This
   * happens only if the shortened form tags as a proper noun.
   */
  static final NodePattern removePluralInProperName = NodePattern.custom((node, match) -> {
    // Removes the last character, so "Charles" becomes "Charle" and "Johns" becomes "John".
    String sgName = node.form().substring(0, node.form().length() - 1);
    // The shortened form is re-tagged on its own. If it is not tagged NNP, the lambda returns null
    // and the pattern does not match.
    if (!node.tree().treeSupport().tagToken(sgName).hasPos("NNP")) return null;
    // Replacement and insertion are joined into one suggestion, so the name and its new "’s"
    // change together.
    return match.withCorrector(NodeCorrector.replace(node, sgName)
      .join(NodeCorrector.insertAfter(node, "’s")));
  });

  /**
   * Finds possessive spelling errors: a stray space around an apostrophe, a missing apostrophe in
   * noun-noun compounds, and "’s" added to a regular plural.
   */
  static NodePattern possessiveIssues() {
    // A token with no space after it. It is used both to find a glued apostrophe earlier in the
    // sentence and to require "boys’s" to be written as one unit.
    var noTrailingWs = N.noSpaceAfter();
    NodePattern anyApostrophe = onlyApos;

    // `users'` => `user's`
    NodeCorrector.Relative insertApostropheS = NodeCorrector.insertAfter(NodePointer.anchor(), "’s");

    // Always offers "’s". For a word ending in s it also offers a bare "’", so "Charles idea" gets
    // both "Charles’" and "Charles’s".
    NodePattern fixSingularPossessor = N
      .andOptionally(endsWithS.correct(insertAfter("’")))
      .correct(insertApostropheS);

    // Turns a plural into its singular and then adds "’s": "bachelors program" becomes "bachelor’s
    // program".
    NodeCorrector.Relative pluralToSingularPossessor = NodeCorrector.inflect("NN").join(insertApostropheS);

    // Saint and holiday names used as compounds, such as "Valentines day" or "St Johns cathedral".
    // A final s is moved into a possessive; otherwise "’s" is appended.
    NodePattern saintAsCompound = NodePattern.or(
      N.label("EVENT")
        .formCaseSensitive("Valentines?")
        .withHeadRelation("compound"),
      N.withHeadRelation("compound|flat")
        .directlyAfter(N.formCaseSensitive("St\\.?|Saint").withHeadRelation("compound"))
        .directlyBefore(N.form("day|cathedral|church"))
        .andNot(endsWithS.pos("NNP"))
    ).andOr(endsWithS.and(removePluralInProperName), N.correct(insertApostropheS));

    // A capitalised name next to its head or inside a flat name, used as a compound. It is fixed
    // as a saint name, as a person owning an uncountable noun or an idea ("Mel idea"), or as a
    // name before "disease" or "law".
    NodePattern personalNameAsCompound = capitalized.andOr(
      N.directlyBeforeHead().noDependents(".*", N.afterHead()),
      N.withDependent("flat", N.directlyAfterHead()),
      N.withHeadRelation("flat").directlyAfterHead()
    ).andOr(
      // Saint Stephen's cathedral
      saintAsCompound,

      // Mel's idea
      nerPerson.pos("NNP").noPotentialPos("JJ|NNS")
        .withHead("compound", NodePattern.or(Semantics.definitelyUncountableNoun, N.form("idea"))
          .noDependents("nmod:poss", N.withDependent("case"))
          .andNot(capitalized))
        .and(fixSingularPossessor),

      // Charles' disease
      // Nazi law
      // New England disease
      NodePattern.or(
        N.directlyBeforeHead().withHead("compound|nmod(:poss)?", diseaseLaw.noHeadRelation("compound")),
        N.withDependent("flat", diseaseLaw.directlyAfterHead())
      ).noDependents("compound").andOr(
        endsWithS.and(removePluralInProperName),
        N.pos("NNP").andOr(N.noPotentialPos("JJ"), N.formCaseSensitive("Graham")).noForm("labou?r").andNot(endsWithS)
          .correct(insertApostropheS)
      )
    ).trace("personalNameAsCompound");

    // "bachelors's program"
    NodePattern academicDegreeAsCompound = N.lemma("master|bachelor|associate")
      .andOr(
        endsWithS.andOr(
          N.withDependent("det", N.form("an?")),
          possiblyConj(N.withHead("compound", N.lemma("degree|qualification|diploma|certificate|program(me)?")))
        ).correct(pluralToSingularPossessor),
        N.pos("NNP?|JJ").and(possiblyConj(N.withHead("compound", N.lemma("degree|qualification|diploma|certificate|program(me)?")))).correct(insertApostropheS)
      );

    // Degree words ("bachelor", "master") and person nouns modifying "guide" or "block". A
    // singular gets "’s", except "admin" and "developer"; a plural is singularised and then gets
    // "’s".
    NodePattern humanLikeNounAsCompound = NodePattern.or(
      academicDegreeAsCompound,

      // "developer guide" => "developer's guide"
      N.lemma("artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee|farmer|soldier|student|teacher|admin(istrator)?|" +
              "professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|" +
              "writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|" +
              "golfer|worker|researcher|careerist|" +
              "governor|warden|principal|harbormaster|conductor|officer|captain|superintendent|senior|official|" +
              "philosopher|logician|scientist|architect|dean|mayor|specialist|analyst|notary|registrar|clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|" +
              "lecturer|representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador|nurse|midwife|" +
              "secretary|" +
              "master|bachelor|associate|" +
              "beginner|amateur|" +
              "woman|girl(friend)?|dudette|lady|princess|" +
              "man|boy(friend)?|dude|guy|" +
              "(lord|prince)(ling)?")
        .directlyBeforeHead()
        .withHead("compound", N.lemma("guide|block"))
        .andOr(
          N.noForm("admin(istrator)?|developer").pos("NNP?").and(fixSingularPossessor),
          N.pos("NNS").correct(pluralToSingularPossessor))
    ).trace("humanLikeNounAsCompound");

    // "everyone’s property", "any one’s or thing’s capabilities", "nothing’s problem", "else’s money"
    NodePattern pronounAsCompound = NodePattern.or(
      N.form("(some|every|any|no)(thing|body|one)s").and(skipConjUp(N.beforeHead().withHead("nmod:poss", N.pos("NN.*")))),
      N.form("elses")
        .directlyAfter(
          NodePattern.or(
            someAnyEveryNoAnimate,
            N.inFormSequence(1, "some|any|every|no", "one|body")
          )
        ).directlyBefore(N.pos("NN.*")),
      N.form("ones").withHeadRelation("nmod:poss|compound")
    )
      .correct(regexReplace("(.+)s", "$1’s"))
      .trace("pronounAsCompound");

    // Three groups: apostrophe spacing, missing possessives in compounds, and "’s" after a regular
    // plural. The last rewrites "boys’s" into a plural possessive with only an apostrophe.
    return NodePattern.or(
      // an apostrophe with an extra space before it
      // something’ s
      anyApostrophe
        .spaceAfter()
        .noSpaceBefore()
        .includeIntoReport()
        .directlyAfter(N.pos("NN.*").includeIntoReport())
        .andOr(
          // “fruit ’ should”
          N.directlyAfter(N.beforeHead().andNot(endsWithS))
            .andNot(custom(s -> s.back().skip(1).anyMatch(n -> anyApostrophe.matches(n) && noTrailingWs.matches(n))))
            .andNot(N.directlyBefore(N.form(CONTRACTION_SUFFIXES).withHeadRelation("cop|aux|aux:pass"))).noLabel(".*")
            // U. S . Federal
            .andNot(N.directlyAfter(capitalized).directlyBefore(capitalized))
            .andNot(N.directlyBefore(N.noPos()))
            // "events ’over the past two years"
            .andNot(TreeMigration.revise("is the apostrophe tokenization fixed?", N.after(N.form(".+['’`‘].+"))))
            // “button ’s”
            .andOr(
              N.directlyBefore(N.form("s"))
              .and((node, m) -> {
                // Joins the apostrophe and the detached "s" after it into ’s, so "button ’ s"
                // becomes "button ’s".
                String nodeForm = node.form();
                // The anchor is the apostrophe token. Dropping its last character and appending
                // "’s" turns a lone "’" into "’s", which then replaces both that token and the
                // following "s".
                String replacement = nodeForm.substring(0, nodeForm.length() - 1) + "’s";
                return m.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), replacement))
                .withMessage("An extra space before 's'?");
              }),
              N.message("Unmatched apostrophe?")
                .correct(replace("", "’s"))
            ),

          // "a bean’ s stalk"
          N.directlyAfter(N.pos("NNS")
              .withHeadRelation("nmod:poss")
              .andOr(
                N.withDependent("det", AgreementSet.sgRequiringDet),
                N.withDependent("nummod", Number.one1).andNot(Number.withOneOfNummod)
              )
          ).and((apos, match) -> {
            // The apostrophe's left neighbour is the plural noun. A singular determiner or the
            // number one shows that it should be singular.
            Node noun = apos.neighbor(-1);
            // When no regular singular exists, the lambda returns null and this branch does not
            // match.
            String singular = toRegularSingular(noun);
            // Otherwise the noun and apostrophe are replaced by the singular plus "’s": "a beans’
            // stalk" becomes "a bean’s stalk".
            if (singular == null) return null;
            return match.withMessage("Did you mean a single '" + singular + "'?")
              .withCorrector(NodeCorrector.replaceNodes(noun, apos, singular + "’s"));
          })
        ),
      NodePattern.or(
        personalNameAsCompound, 
        humanLikeNounAsCompound,
        pronounAsCompound
      ).noDependents("case", N.afterHead())
        // "two boys one good leg" => "two boys' one good leg"
        .andNot(N.directlyBefore(apostropheS))
        .message("Missing a possessive apostrophe?"),

      // boys
      apostropheS
        .directlyAfter(noTrailingWs.pos("NNS")
          .and(endsWithS)
          .noPos("NNP?")
          .andNot(nerPerson))
        .message("Plural possessive is formed with an apostrophe only")
        .directlyAfter(N.correct(NodeCorrector.inflect("NNS", "NN")))
        .correct(NodeCorrector.replace("’"))
    );
  }

  /**
   * "since 2010 to 2015" becomes "from 2010 to 2015". It needs two single-year numbers joined by
   * "to" or "till", with "since" as the first year's preposition.
   */
  static NodePattern sinceCDtoCD() {
    return singleYearCD.withDependent("case", N.form("since").correct(replace("from")))
      .directlyBefore(N.form("to|till").directlyBefore(singleYearCD))
      .message("Use 'from' because the time period is finished");
  }

  /**
   * Flags "will" or "would" inside an if-clause. A root clause or an ordinary adverbial clause
   * gets "will" turned into present tense. An if-clause under a main clause with "would" gets the
   * second-conditional message, or the third-conditional one when "would have" appears, and a
   * past-tense rewrite.
   */
  static NodePattern conditional() {
    // Polite formulas such as "if you would be so kind", "if you would prefer" or "would rather",
    // where "would" inside "if" is idiomatic.
    NodePattern polite = NodePattern.or(
      N.inFormSequence(2, "be", "so", "kind"),
      N.lemma("prefer").withDependent("nsubj", N.form("you")),
      N.withDependent("advmod", N.form("rather"))
    );

    // "if" must be the clause marker, not in "as if", "if only", or a final "if:" that introduces
    // a list. Reporting verbs ("ask if", "know if") and "sure if" are also excluded, since there
    // "if" means "whether".
    return N.form("if")
      .andNot(N.directlyAfter(N.form("as")))
      .andNot(N.directlyBefore(N.form("only")))
      .andNot(N.directlyBefore(colon.and(lastToken)).trace("if-clauses listed in the next sentences"))
      .withHead("mark", N
        .anyPos()
        .noForm("like")
        // if you would not mind. / if only it were possible.
        .withDependent("aux", N
          .lemma("will")
          .andNot(N.inFormSequence(0, "would", "otherwise", "be")))
        .andOr(
         NodePattern.ROOT
           .message(CONDITIONAL_ISSUES_MESSAGE)
           .and(TenseChanges::willToPresent),
         N.withHead("advcl", N
           .noForm("like|appreciate") // "if you would like"
           .noDependents("aux", N.form(".+ll").lemma("will"))
           .and(possiblySkipDown("ccomp", N
             .withDependent("aux", N.form(".+d").lemma("will"))
             .andOr(
               N.noDependents("aux", N.form("have")).message(SECOND_CONDITIONAL_ISSUES_MESSAGE),
               N.withDependent("aux", N.form("have")).message(THIRD_CONDITIONAL_ISSUES_MESSAGE)
             )
           ))
         ).and(TenseChanges::nonPastToPast),
         N.withHeadRelation("advcl")
           .andNot(N
             .inFormSequence(3, "you", "would", "n[o'’`‘]t", ".*")
             .withHead("advcl", EnglishTreePatterns.imperativeVB)) // "I didn't quite catch it, would you repeat..."
           .message(CONDITIONAL_ISSUES_MESSAGE)
           .and(TenseChanges::willToPresent)
       ))
      .andNot(N.withHead(or(
        N.lemma("tell|say|see|wonder|ask|know|decide|determine"),
        N.form("idk|dunno"),
        N.pos("JJ").directlyBefore(N.form("if")).noDependents("aux.*")) // I'm sure / unsure if
      ))
      .andNot(N.afterHead().withHead("advcl", EnglishTreePatterns.imperativeVB)) // If it is raining you take the umbrella.
      .andNot(isArgument.trace("isArgument")) // Ability can be any quality that makes you suitable in a particular field.
      .andNot(polite)
      .andNot(N.withDependent("nsubj.*", N.form("you")).withHead(N.withDependent("aux")));
  }

  /**
   * "what of the options is best" becomes "which of the options is best". It needs "what" to
   * govern an "of" phrase with a plural noun or pronoun and to serve under a finite verb whose
   * number is singular.
   */
  static NodePattern whatOfConfusion() {
    return N.form("what")
      .correct(replace("which"))
      .withDependent("nmod", N.pos("NNS|PRP_O3P").withDependent("case", N.form("of")))
      .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
        NodePattern.custom(n -> Number.verbNumber(EnglishTreePatterns.findFiniteVerb(n)) == Number.singular))
      .message(WHAT_WHICH_CONFUSION);
  }

  /**
   * "how it looks like" is flagged when "how" attaches to "look" or its xcomp chain. Two changes
   * are offered: "how" becomes "what", and the "like" oblique is deleted. Both tokens are added to
   * the report.
   */
  static NodePattern howWhatLookLikeConfusion() {
    return N.lemma("look").and(
      CommonPatterns.skipUp("xcomp", or(
        N.withDependent("mark|advmod|obl", N.form("how").markAs("How")),
        N.withHead("advcl:relcl", N.form("how").markAs("How"))))
    )
      .and(markedNodeMatches("How", N.includeIntoReport().correct(replace("what"))))
      .withDependent("obl", N.form("like").includeIntoReport().correct(replace("")))
      // How you look who you were with
      // Just tell him you look how you feel. tired, and beat down
      // tap if you look bitchy
      // What exactly does 'look how do you feel' mean?
      // just gets it, how she looked seven months and seemed as though
      // how am I supposed to look like what they want me to look like?!?!
      // Why would he not want me to know what he looks like? now all of a sudden after a decade of being with each other,
      // How do we look like to the outside world
      // like how they look like
      // what does it look like how similar to the given one it is
      // I don't care what they look like how they look bad
      // You should try and take photos of yourself and play about with the lighting so that you can see what you look like how they'll see you
      .message(HOW_WHAT_LOOK_LIKE_CONFUSION);
  }

  /**
   * Flags future "will" in a subordinate time clause and simple past after "while" where an
   * ongoing action is meant.
   */
  static NodePattern temporalClauses() {
    // "when/until/before/after/once/as soon as" is marked Conj and attached to a "will" clause.
    // That clause must depend on another "will" clause without a time unit before Conj, or on a
    // subjectless base-form root (an imperative). The second part handles "by the time" or "the
    // time when" plus a relative clause with "will".
    NodePattern futureToPresent = NodePattern.or(or(N.form("when|until|before|after|once"), N.inFormSequence(2, "as", "soon", "as"))
      .markAs("Conj")
      .withHead("mark|advmod", withWill.withHead("advcl",
        or(CommonPatterns.skipUp("advmod", withWill.noDependents("obl", timeUnits.afterHead().before("Conj"))),
           ROOT.pos("VB").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")))
        .and(TenseChanges::willToPresent)),
      // main clause: will _by the time_ you do ...
      // main clause: will _the time when_ I begin
      or(timeUnits.withDependent("det", N.form("the")), N.inFormSequence(2, "by", "the", "time"))
        .withHead("obl.*", withWill)
        .withDependent("acl:relcl", withWill.and(TenseChanges::willToPresent)))
      .message(FUTURE_IN_SUBORDINATE_MESSAGE);

    // A past-tense verb from the listed activity lemmas, introduced by "while" with no comma
    // before it. It must be placed after a main clause that is a single past action or a past verb
    // with a particle. The rewrite to progressive goes to simpleToProgressive.
    NodePattern whileWithProgressive = N.pos("VBD")
      .lemma("go|walk|drive|sleep|live|work|store|expand|run|study|practice|research|prepare|clean|pack|paint|play|fix|repair|install|download|upload|keep|save|watch|avoid|recommend|learn|store|sit|stand|lie|lean|hunch|kneel|crouch")
      .noDependents("cop|aux|aux:pass")
      .withDependent("mark", N
        .form("while")
        .andNot(N.directlyAfter(comma))
        .includeIntoReport(ReportingKind.Hover)
      )
      .afterHead()
      .withHead("advcl", N
        .noDependents("cop|aux|aux:pass")
        .andOr(
          singleActionInThePast,
          N.pos("VBD").withDependent("advmod|compound:prt", N.pos("RB").directlyAfterHead()) // You can create a table while you sit down
        ))
      .and((f, m) -> simpleToProgressive(f, m))
      .message("Use Past Progressive with 'while' to denote an ongoing action in the past");

    // Either temporal rule may match, and each carries its own message.
    return NodePattern.or(
      futureToPresent,
      whileWithProgressive
    );
  }

  /**
   * "Anyone who will stand" becomes "Anyone who stands". This applies when the relative clause
   * hangs on any-/every- words or on a noun with "any/every", and the outer clause is itself
   * future or an adjective with a copula. A "what" relative is excluded.
   */
  static NodePattern universalRelativeClause() {
    // Anyone who will stand in our way...
    // Anything that will give you the edge
    // Anything that you will do to make your rides more special
    return withWill.withHead("acl:relcl",
      or(
        N.form("(any|every)(one|body|thing)"),
        N.withDependent("det", N.form("(any|every)"))
      )
        .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
          or(withWill, N.pos("JJ").withDependent("cop", N.pos("VB[ZP]?"))))
    )
      .withDependent("nsubj|obj", N.pos("WP").noForm("what"))
      .and(TenseChanges::willToPresent)
      .message(FUTURE_IN_SUBORDINATE_MESSAGE);
  }

  static NodePattern sequenceOfTenses() {
    // Present tags VBZ and VBP, or modal spellings "can", "ca", "wo", "will" and contracted "’ll".
    var presentVerb = NodePattern.or(N.pos("VB[ZP]"), N.form("can?|wo|will|['’`‘]ll"));
    // The past verb must be VBD. "found" is also accepted when it has a subject.
    var pastVerb = N.pos("VBD").andOr(// know -> knew
      N.noPos("VBP?|MD"), // match except of "had sat"
      N.form("found").withDependent("nsubj") // future perfect with "found" is impossible
    );
    // The main clause root has one of the listed lemmas with a past verb, possibly with a negation
    // glued after it. It is marked MainClause so that noMatchUntil can stop the rule when
    // quotation marks lie between the two clauses.
    var mainClause = ROOT.lemma("know|aware|think|believe|wish|hope|allege")
      .and(EnglishTreePatterns.addAuxVerbs(
        pastVerb
          .markAs("Past")
          .includeIntoReport(ReportingKind.Hover)
          .andOptionally(N.noSpaceAfter().directlyBefore(EnglishTreePatterns.negation.includeIntoReport(ReportingKind.Hover)))))
      .andNot(N.inFormSequence(2, "did", "you", "know"))
      .markAs("MainClause");
    // The present verb must be a ccomp with its own subject, or a relative clause on a wh-word
    // object of the main clause. The rule is skipped after a colon or dash, for general truths,
    // and for universally quantified subjects.
    return EnglishTreePatterns.addAuxVerbs(presentVerb.markAs("Present"))
      // subordinate clause: she doesn't know today's date is July 1st.
      // relative clause: ...do about the strategic disk operating system that is stored in the controller firmware.
      .andOr(
        N.afterHead().withHead("ccomp", mainClause).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"),
        N.withHead("acl:relcl", N.pos("WP").withHead("i?obj|obl", mainClause))
      )
      .noMatchUntil("MainClause", EnglishTreePatterns.quotations) // She asked, 'Won't he be there?'
      .noDependents("mark", N.form("to"))
      .andNot(N.withPhraseStart(N.directlyAfter(or(colon, EnglishTreePatterns.dashes))))
      .andOr(
         markedNodeMatches("Present", NodePattern.or(
           
           N.form("will|wo").correct(replace("would")),// You told her she would.
           N.form(".ll").correct(regexReplace("(.)ll", "$1d"))// I wonder if he'd tried it again, and I wondered, too.
         )),
        // A forgotten feeling is often manifested in a dream.
        custom(TenseChanges::nonPastToPast)
      )
      .andNot(generalTruth)
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.withDependent("det|amod", N.form("any|every|no|all")))
      .message(PAST_TENSE_SEQUENCE_MSG);
  }
}
