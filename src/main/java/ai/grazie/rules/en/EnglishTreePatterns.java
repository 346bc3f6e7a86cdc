/*
 * Holds the shared English dependency-tree patterns and helper routines that English grammar rules
 * build on. The static NodePattern constants are built from one another in declaration order, so
 * later ones such as itsConfusion, subjunctivePossible or canHostRelativeClause reuse earlier
 * relation regexes and patterns. Nodes tagged with markAs inside a pattern are read back later in
 * the same match through "after", "alreadyMarkedAs" or getMarkedNode. The static helpers walk a
 * predicate's dependents (subjects, copulas, auxiliaries, negation) and choose relative-clause
 * host candidates. Others build NodeCorrector chains that replace noun phrases, remove words
 * together with their commas, remove negation or insert a missing word. The class keeps no mutable
 * state of its own.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseReplacement;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;

@SuppressWarnings({"DuplicatedCode", "FieldCanBeLocal"})
class EnglishTreePatterns {

  // Relation regex covering nsubj, nsubj:pass, nsubj:outer, csubj and csubj:pass; later patterns
  // concatenate it with "|expl" or other alternatives, so it must stay a bare alternation without
  // anchors.
  static final String subjectRelations = "nsubj(:pass|:outer)?|csubj(:pass)?";
  static final NodePattern perCent = N.inFormSequence(1, "per", "cents?");
  // Matches "%", "percent", "percents" or the "cent" of a "per cent" sequence, so callers can
  // treat all spellings of the unit alike.
  static final NodePattern anyPercent = NodePattern.or(N.form("%|percents?"), perCent);
  static final NodePattern severalSubjects = CommonPatterns.severalDependents(subjectRelations).trace("severalSubjects");
  static final String subjectOrExpl = subjectRelations + "|expl";

  // A node with no subject or expletive dependent, used to detect subjectless (for example
  // imperative) predicates.
  static final NodePattern withoutSubject = N.noDependents(subjectOrExpl);
  static final String copAuxRelations = "cop|aux|aux:pass";
  // The marked "Do" must start a phrase, or follow a sibling whose relation starts with "cc" at a
  // phrase start. Its head must also be a predicate that has a cop/aux dependent after "Do" and
  // some subject or expletive, and that is not a question.
  static final NodePattern doSoTypo = N.form("do").andOr(
    CommonPatterns.firstChildPhrase,
    N.withPrevSibling(N.withHeadRelation("cc.*").and(CommonPatterns.firstChildPhrase))
  ).markAs("Do").withHead(
    "aux|obl:npmod",
    N.withDependent(copAuxRelations, N.after("Do")).withDependent(subjectOrExpl).andNot(CommonPatterns.withQuestionMark)
  );
  // A case-sensitive "May" attached as aux to a predicate with no subject; baseAux excludes it, so
  // such a capitalized "May" is not counted as a modal.
  static final NodePattern mayName =
    N.formCaseSensitive("May").withHead("aux", withoutSubject);
  // noLemma("have") keeps "have" out even if a tagger lemma makes it overlap; mayName removes the
  // subjectless capitalized "May" case.
  static final NodePattern baseAux =
    N.lemma("do|shall|will|must|may|might|can|should").noLemma("have").andNot(mayName);
  // Only bare personal pronouns qualify; "all" and "everything" are excluded even when tagged PRP.
  static final NodePattern pronounToPlaceBeforeParticle = N.pos("PRP").noDependents().noForm("all|everything");

  static final String nominalDependents = "nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case"; // also case to exclude "looking up a value"
  static final NodePattern verbalClause =
    NodePattern.or(N.pos("VB[^G]?|MD"), N.pos("VBG").withDependent("aux").noDependents("cop")) // exclude participles like "The going rate"
    .noHeadRelation("amod|cop|aux(:pass)?") // exclude participles and modal verbs with complements, like in "This is going to be great" or "Let me see"
    // don't skip nouns and noun phrases, like in "A bit of a problem"
    .andNot(
      NodePattern.ROOT.pos("NNP?S?").withOnlyDependents(NodePattern.or(
      NodePattern.PUNCT, N.withHeadRelation(nominalDependents)
    ))
  );
  // A node counts as a clause if it is a verbal predicate, carries a copula or auxiliary, or has
  // its own subject.
  static final NodePattern clause = NodePattern.or(verbalClause, N.withDependent(copAuxRelations), N.withDependent(subjectRelations));
  // Catches a noun wrongly attached as advcl under a verbal clause: it is tagged only as a noun,
  // has an object or oblique of its own, and is not itself a clause.
  static final NodePattern argumentParsedAsAdvcl =
    N.withHead("advcl", verbalClause).onlyPos("NN.*")
    .withDependent("i?obj|obl.*").andNot(clause).trace("argumentParsedAsAdvcl");
  // An advcl after its head with a passive "be" auxiliary, whose previous sibling is an object or
  // oblique after the same head and has no subject or expletive.
  static final NodePattern misparsedPassiveAcl =
    N.afterHead().withHeadRelation("advcl").withDependent("aux:pass", N.form("be")).withPrevSibling(
      N.withHead("i?obj|obl", N.afterHead()).noDependents(subjectRelations + "|expl")
    );
  // Case-sensitive, so only 2 to 4 uppercase letters match: "API" does, "Api" does not.
  static final NodePattern abbreviation = N.formCaseSensitive("[A-Z]{2,4}");
  static final NodePattern quote = N.form("\"");
  static final NodePattern noSpaceColon = CommonPatterns.colon.noSpaceAround();
  static final NodePattern compound = N.withHeadRelation("compound");
  static final NodePattern wordSlashWord = N.inFormSequence(2, "[a-z0-9]+", "/", "[a-z0-9]+");

  static final String APOSTROPHES = "'’`‘";
  static final NodePattern apostropheS = N.form("['’`‘]s");
  // The apostrophe and "s" as separate tokens with nothing in between; the noSpaceAfter keeps "'
  // s" apart from a glued possessive.
  static final NodePattern splitApostropheS = N.inFormSequence(0, "['’`‘]", "s").noSpaceAfter();
  static final NodePattern letS = N.inFormSequence(0, "let", apostropheS.getFormRegex()).noSpaceAfter();
  static final NodePattern letUs = N.inFormSequence(0, "let", "us");
  // Detects "it's" used where the predicate suggests a possessive "its": "'s" directly after "it"
  // must be the copula of a noun-tagged head meeting one of the alternatives below. The trailing
  // noDependents exclude heads with a determiner or possessive other than the marked "It", and
  // heads with an advmod after "'s".
  static final NodePattern itsConfusion = apostropheS.markAs("AposS").directlyAfter(N.form("it").markAs("It")).withHead(
    "cop",
    N.pos("NN.*").andOr(
      // "it's a number", but "it's difficult for him to do that" handled below
      N.withDependent("cop", NodePattern.not(N.alreadyMarkedAs("AposS"))),
      // "it's own problem"
      N.withDependent("amod", N.form("own").directlyAfter("AposS")),
      // "it's about to expire", "it's going to be a great movie"
      N.withHead("ccomp", N.lemma("be")).withPhraseStart(N.directlyBefore("AposS")),
      // "it's looking better", but not "it's looking for food"
      N.withHead("ccomp", N.pos("VBG").withHeadRelation("advcl")),
      // don't match "to do and travel in Africa"
      N.withHeadRelation("conj").withPrevSibling(N.afterHead().andOr(
        N.withHeadRelation("i?obj|obl"),
        N.withDependent("i?obj|obl", N.afterHead())
      )).noDependents(".*", N.before("It").noHeadRelation("cc")),
      // "it's hard work to convince him"
      N.withDependent("parataxis|acl", N.directlyAfterHead().andOr(
        N.pos("VBZ"),
        N.pos("VBD").noDependents("obl.*", N.withDependent("case"))
      )),
      // "it's always been like this"
      N.withHeadRelation("acl:relcl").directlyAfter("AposS"),
      // "it's given that", "it's clear that", "it's surprising"
      N.beforeHead().withHead("parataxis", N.noDependents(subjectOrExpl)),
      // "it's as if", "it's similar" but not "it's not as bad as you think", "it's simply as close as that"
      N.withDependent("mark|cc", N.form("as").andOr(
        N.directlyAfter(N.pos("JJ|RB")),
        N.withDependent("fixed", N.form("as").directlyBefore("It"))
      )),
      N.withDependent("mark", N.markAs("Mark")).and(
        NodePattern.custom((node, match) -> {
          // The form of the marked subordinator is passed to EnglishValences, which decides
          // whether the predicate's own head can take an argument introduced by that word; a
          // non-matching head rejects the whole alternative by returning null.
          String markForm = match.getMarkedNode("Mark").form();
          return EnglishValences.mayHaveArgument(markForm).matches(node.head()) ? match : null;
        })
      )
    ).noDependents("det|nmod:poss", NodePattern.not(N.alreadyMarkedAs("It"))).noDependents("advmod", N.after("AposS"))
  );

  static final String QUOTES = "\"“”";
  // Straight double quote or either curly double quote, as a whole token.
  static final NodePattern onlyQuotes = N.form("[" + QUOTES + "]");
  // Any token containing a double quote except the exact form "\")", which is treated as a closing
  // parenthesis sequence rather than a quote.
  static final NodePattern withOnlyQuote = N.form(".*[" + QUOTES + "].*").noForm("\"\\)");
  static final NodePattern onlyApos = N.form("[" + APOSTROPHES + "]");
  static final NodePattern aposOrQuote = N.form("[" + APOSTROPHES + QUOTES + "]");
  static final NodePattern beforeAposOrQuote = N.directlyBefore(aposOrQuote.noSpaceBefore());
  static final NodePattern afterAposOrQuote = N.directlyAfter(aposOrQuote.noSpaceAfter());
  // Curly quote pairs given as opening and closing characters, double pair first, then single
  // pair, separated by a space.
  static final Quotes quotes = new Quotes("“” ‘’");
  // Matches a node inside a phrase that opens with a lone apostrophe (skipping back over a "{"
  // token) and also ends with one.
  static final NodePattern phraseInApostrophes =
    NodePattern.N.inPhrase(N.withPhraseStart(
      CommonPatterns.skipBack(N.form("\\{"), onlyApos)).withPhraseEnd(onlyApos));

  // Ellipsis or any apostrophe or quote character, used as a boundary before a possibly imperative
  // verb.
  static final NodePattern quotations = NodePattern.or(CommonPatterns.ellipsis, N.form("[" + APOSTROPHES + QUOTES + "]"));
  static final NodePattern contractedNot = N.form("n['’`‘]t");
  static final NodePattern startsWithApostrophe = N.form("['’`‘].*");

  // Four-digit cardinals from 1000 to 3999, e.g. "1850"; a conj dependent excludes coordinated
  // number lists.
  static final NodePattern singleYearCD = N.pos("CD").form("[123][0-9]{3}").noDependents("conj");

  static final NodePattern rootAfterPlease = NodePattern.ROOT.directlyAfter(N.form("please"));
  static final NodePattern aBit = N.inFormSequence(1, "a", "bit");

  static final NodePattern caseAfterUnknown = N.withHeadRelation("case").pos("IN").directlyAfter(CommonPatterns.letterWord.noPos());
  // Forms like "11th", "21st", "3d" or "104th". "3D" also fits the pattern case-insensitively, so
  // it is rejected unless the whole sentence is written in capitals.
  static final NodePattern ordinalWithSuffix = N.form("1\\dth|\\d*(1st|2nd|3r?d|[04-9]th)").andNot(N.formCaseSensitive("3D").andNot(CommonPatterns.inAllCapitalizedSentence));
  // The first "possible" and the adjective directly after it must both be xcomp dependents of the
  // same head, which catches duplicated complements such as "possible possible-looking".
  static final NodePattern possibleDoubleXComp = N.form("possible")
    .markAs("First")
    .withHeadRelation("xcomp")
    .directlyBefore(
      N.pos("JJ.*")
      .withHeadRelation("xcomp")
      .withPrevSibling(N.alreadyMarkedAs("First")))
    .trace("possibleDoubleXComp");

  static final NodePattern oblWithoutCase = N.withHeadRelation("obl").noDependents("case");

  // Lemmas that can also be read as verbs; verbOrPluralCompoundToleratingHead below reuses this
  // subset.
  static final NodePattern possiblyVerballyNamedITPlace = N.lemma("method|function|module|field");
  static final NodePattern namedITPlace = NodePattern.or(N.lemma("folder|file|dictionary|class|package"), possiblyVerballyNamedITPlace);
  static final NodePattern degreeAdj = N.form("certain|great|special|strong|weak|small|little|big|large|(in)?significant|long");

  private static final NodePattern subjunctiveLexicalHead =
    N.lemma("advise|insist(ent)?|propose|recommend|suggest|demand|require|ask|intend|order|regret|urge|desire|prefer|request|wish|stipulate|include|imperative");
  // A clause is expected in the subjunctive when it is a ccomp/xcomp of one of the lexical heads
  // above, or follows one as a sibling; a "whether" subordinator cancels this.
  static final NodePattern subjunctiveExpected =
    NodePattern.or(
      N.withHead("[cx]comp", subjunctiveLexicalHead),
      N.withPrevSibling(subjunctiveLexicalHead)
    ).noDependents("mark", N.lemma("whether"));
  // Broader set of subjunctive contexts ("whether", "lest", "that" not inside a ccomp; "as if";
  // clauses on "condition"; plus the expected cases), each also allowed as a conjunct.
  static final NodePattern subjunctivePossible = CommonPatterns.possiblyConj(NodePattern.or(
    N.withDependent("mark", N.lemma("whether|lest|that")).andNot(N.withHead("ccomp", N)),
    CommonPatterns.possiblySkipUp("cop", N.withDependent("mark", N.inFormSequence(0, "as", "if")).noLabel(".*")),
    N.withHead("acl:relcl|acl", N.lemma("condition")),
    N.withHeadRelation("parataxis").withPrevSibling(N.lemma("condition")),
    subjunctiveExpected
  ));

  // Capitalized tokens that carry no POS tag at all.
  static final NodePattern capitalizedUnknown = NodePattern.not(N.pos(".*")).and(CommonPatterns.capitalized);
  static final NodePattern demonstratives = N.form("this|these|that|those");

  static final NodePattern thankYou = N.inFormSequence(0, "thank", "you");
  // Imperative markers: "let's", "let us", and base-form verbs used as in "imagine you are…",
  // "please …", "better …", "everyone stop" (no advmod), and the fixed "take care", "stay safe",
  // "thank you". The fixed phrases are kept only when their head has no subject other than "you".
  static final NodePattern imperativePossible = NodePattern.or(
    letS,
    letUs,
    N.pos("VB").andOr(
      // "imagine you are..." can be a complete sentence
      N.form("imagine").withDependent("obj|ccomp").noDependents(subjectRelations)
       // exclude "imagine, where we will have..."
       .andNot(N.withHead("conj", N.pos("VBP?"))),
      N.withDependent("discourse", N.lemma("please")),
      N.directlyAfter(N.form("better")),
      N.markAs("Verb").withDependent("nsubj", N.before("Verb").form("(every|any)(one|body)")).noDependents("advmod"),
      NodePattern.or(
        N.form("take").directlyBefore(N.form("care")),
        N.form("stay").directlyBefore(N.form("safe")),
        thankYou // "Thank you", but not "I want to thank you"
      ).andNot(N.withHead(N.withDependent(subjectRelations, N.noForm("you"))))
    )
  );

  // Relations that introduce a subordinate or coordinate clause rather than a nominal argument.
  static final String clausalRelations = "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis";
  static final String nominalHeads = "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound";
  // An adjective counts as predicative if it has a copula (except with lemma "exist") or, with no
  // subordinator, is an xcomp after a verbal head that is neither nominal nor carrying a copula or
  // auxiliary.
  static final NodePattern adjInPredicativePosition = N.pos("JJ").andOr(
    N.withDependent("cop").noLemma("exist"),
    N.noDependents("mark").withHead("xcomp", verbalClause.noHeadRelation(nominalHeads).noDependents(copAuxRelations)).afterHead()
  );
  // Sequence "not only" or "cannot only"; TreeMigration.revise wraps it with the note that
  // "cannot" may come as a single token.
  static final NodePattern notOnly = TreeMigration.revise("single token cannot", N.inFormSequence(0, "(can)?not", "only"));
  // Any "not" except the one opening "not only", so additive phrases are not read as negation.
  static final NodePattern negation = N.lemma("not").andNot(notOnly);
  // A "be" copula/auxiliary before its head whose clause holds a nominal subject ahead of it. The
  // first branch handles do-support with negation, where the subject has to be found past "not".
  // The second branch needs either an outer subject before and an inner subject after the copula,
  // or a subordinator between the copula and its head.
  static final NodePattern clausalCopula = N.beforeHead().withHeadRelation(copAuxRelations).lemma("be").markAs("Cop").andOr(
    // in do-support with negation, "do" depends on "not" and on the subject before the copula
    // as in "does not operate with a percentage", we'd need to arrive to the NN.* subject skipping the negation
    N.directlyBefore(N.form("do").directlyBefore(negation)).withHead(N.withDependent("nsubj(:outer)?", N.before("Cop").pos("NN.*"))),
    // the copula depends on a clause head, or a clause head is inside the noun phrase
    N.withHead(NodePattern.or(
      N.withDependent("nsubj:outer", N.before("Cop")).withDependent(subjectOrExpl, N.after("Cop")),
      N.withDependent("mark", N.beforeHead().after("Cop"))
    ))
  ).trace("clausalCopula");

  // A node with "not" before its head as an advmod or cc:preconj dependent.
  static final NodePattern negated = N.withDependent("advmod|cc:preconj", negation.beforeHead());
  static final NodePattern withNegatedAdvmod = N.withDependent("advmod", negated);

  static final NodePattern typeSynonyms = N.lemma("sort|kind|type");
  static final NodePattern kinda = typeSynonyms.pos("NN");

  // Either potentially tagged as a cardinal or shaped like a number, so untagged digits also
  // count.
  static final NodePattern number = NodePattern.or(N.potentialPos("CD"), CommonPatterns.withNumberLikeForm);
  // "percent(s) of" or "percent" with a degree adjective ("a large percent") suggest "percentage".
  // Number phrases such as "forty-two percent" and "50 percent", where a nummod or number
  // precedes, are excluded.
  static final NodePattern percentConfusedWithPercentage =
    NodePattern.or(
      N.inFormSequence(0, "percents?", "of"),
      N.form("percent").andOr(N.withDependent("amod", degreeAdj),
                              N.inFlatTree().after(degreeAdj))
    )
    // this "percent" is a part of a number such as "forty-two percent"
    .andNot(CommonPatterns.possiblySkipDown("compound", N.withDependent("nummod")))
    // this "percent" is a number unit, like in "the number of its photos jumped by 50 percent"
    .andNot(N.directlyAfter(number));

  static final NodePattern someAnyEveryNoAnimate = N.form("(some|any|every|no)(one|body)");
  static final NodePattern someAnyEveryNoThing = N.form("(some|any|every|no)thing");
  static final NodePattern someAnyEveryNoX = NodePattern.or(someAnyEveryNoThing, someAnyEveryNoAnimate);
  static final NodePattern byPP = N.withDependent("case", N.form("by"));

  static final NodePattern build = N.form("build");
  // Lemmas that, once tagged as nouns, are more likely misparsed verbs or adjectives;
  // unlikelyToBeNoun consumes both sets together with a few context-dependent cases.
  static final Set<String> verbUnlikelyToBeNounLemmas = Set.of(
    "have", "know", "blink", "use", "access", "need", "surprise", "go", "expose",
    "find", "scare", "keep", "take", "test", "make", "try", "sit", "mention",
    "give", "hurt", "join", "separate", "kill", "get", "switch", "feel", "want");
  static final Set<String> adjectiveUnlikelyToBeNounLemmas = Set.of(
    "easy", "wrong", "popular", "true", "privy", "high", "full", "possible", "consuming", "general");
  static final NodePattern unlikelyToBeNoun = NodePattern.or(
    N.lemma(verbUnlikelyToBeNounLemmas),
    N.lemma(adjectiveUnlikelyToBeNounLemmas),
    build,
    N.lemma("love").withDependent("obj"),
    N.lemma("talk").withDependent("nsubj"),
    N.form("in").withDependent("compound", N.pos("VB")) // "in the input log"
  );
  static final NodePattern dashes = N.form("[-–—―]+");

  static final NodePattern withToMark = N.withDependent("mark", N.form("to"));
  // Tokens tolerated in a capitalized title-like sentence: punctuation, non-words, capitalized
  // words, determiners and prepositions, and anything that already carries a label.
  private static final NodePattern allowedInCapitalizedSentence =
    NodePattern.or(NodePattern.PUNCT, NodePattern.not(CommonPatterns.letterWord), CommonPatterns.capitalized, N.pos("DT|IN"), N.label(".*"));
  // Looks at the whole tree, not just the node: true only when the sentence has at most 10 tokens
  // and every one is allowed above, e.g. "The Art Of War" qualifies, while a sentence with one
  // lowercase content word does not.
  static final NodePattern inShortCapitalizedSentence =
    NodePattern.custom(n -> {
      List<Node> nodes = n.tree().nodes();
      return nodes.size() <= 10 && nodes.stream().allMatch(allowedInCapitalizedSentence::matches);
    });
  static final String possiblyVowelLetters = "aeiouy";

  static final NodePattern verbOrPluralCompoundToleratingHead =
    NodePattern.or(N.lemma("command|signature|buffer"), possiblyVerballyNamedITPlace);
  // Head nouns that tolerate a verb-like compound modifier before them, extended by the
  // plural-tolerant set above.
  static final NodePattern verbAsCompoundToleratingHead =
    NodePattern.or(N.lemma("bet|phase|stage|link|directive|box|code|operation|laser|character|task|timeout|action|statement|flag|option|screen|symbol"), verbOrPluralCompoundToleratingHead);

  // Matches both "here" and "there".
  static final NodePattern tHere = N.form("t?here");
  static final NodePattern isSubjectOfExpl = N.withHead("nsubj", NodePattern.ROOT.withDependent("expl", tHere));
  // A VBG advcl introduced by "for" whose nsubj sits directly before it, a sign that an oblique
  // was misparsed as a clause.
  static final NodePattern misparsedObl = N.pos("VBG").withHeadRelation("advcl")
    .withDependent("mark", N.form("for")).withDependent("nsubj", N.directlyBeforeHead());

  // An object attached to something that cannot govern one: a root proper or common noun not
  // tagged as a verb and not a clause, or a verb that could be a noun and is introduced by "by".
  static final NodePattern objOnNonVerb = N.withHead("obj", NodePattern.or(
    NodePattern.ROOT.pos("NNP?").noPos("VB.*").andNot(clause),
    N.pos("VB.*").potentialPos("NN.*").withDependent("mark", N.form("by"))
  ));
  static final NodePattern nmodWithoutCase = N.withHeadRelation("nmod").noDependents("case|mark");
  // Word forms for which the tagger may lack the noun reading, so the rules treat them as possible
  // nouns as well.
  static final NodePattern verbsMissingNounPosTags =
      N.form("reload|refactor|lynch(es)?|redeem|munch(es)?|effs?|merges?|remain|vex|do|reparses?|suspend|reprogram|renames?|reinforces?|undersign|dereferences?|mocks?|awaits?|excludes?|includes?|terraform|preorders?|compute|wanders?|deletes?|overwhelm|multitask|errs?");
  static final NodePattern verbsMissingAdjPosTags = N.form("wrong");
  static final NodePattern sentenceBoundary = N.form("[.!?]+");

  static final NodePattern withThatMark = N.withDependent("mark", N.form("that"));
  static final NodePattern withModal = N.withDependent("aux", N.pos("MD"));

  // Requires the node to carry both VBN and VBD readings with no auxiliary, so the past-participle
  // reading is unsupported; changeVerbLemma then drops VBN.
  private static final NodePattern nonVbn = N.pos("VBN").pos("VBD").noDependents("aux.*");

  static final NodePattern auxDo = N.form("did|does|do").withHead("aux", N.pos("VB"));

  static final NodePattern aFew = N.inFormSequence(1, "a", "few");
  static final NodePattern manyFewSeveral = N.form("many|few|several");

  // A base-form verb with no subject or expletive and no "to", i.e. not an infinitive.
  static final NodePattern imperativeVB = N.pos("VB").and(withoutSubject).noDependents("mark", N.form("to"));
  static final NodePattern unlikelyToBeVerb = N.form(
    "war|keyboard|blues?|difference|people|tasks?|details?|full|brave|friends?|holidays?|mouses?"
  );
  // Only a sentence-initial word or one directly after a quote, apostrophe or ellipsis, and not
  // one of the nouns/adjectives listed above.
  static final NodePattern possiblyImperativeVB =
    N.potentialPos("VB").andOr(CommonPatterns.firstWord, N.directlyAfter(quotations)).andNot(unlikelyToBeVerb);

  // A glued verb followed by "'s", optionally with a glued "n't" skipped in between.
  static final NodePattern vbAposS = N.pos("VB").noSpaceAfter().and(
    CommonPatterns.beforeSkipping(contractedNot.noSpaceAfter(), apostropheS)
  );

  static final NodePattern localUnk = N.withHeadRelation("<unk>");
  // "one" as a predicate with a copula and an adjective directly before it, as in "is a good one".
  static final NodePattern copAdjOne = N.form("one").withDependent("amod", N.directlyBeforeHead()).withDependent("cop");
  // The marked "at" lets correctors refer to the preposition of "at all"; an nmod on "all" rules
  // out longer phrases.
  static final NodePattern atAll = N.form("all").withDependent("case", N.form("at").markAs("at")).noDependents("nmod");

  // Marks the node as ExpletiveHead and requires either an expl/advmod "here"/"there" before it,
  // or that the node is itself "here"/"there" with a copula after it.
  static NodePattern withSyntacticExpletive() {
    return N.markAs("ExpletiveHead").and(
      NodePattern.or(
        N.withDependent("expl|advmod", tHere.before("ExpletiveHead")),
        tHere.withDependent("cop", N.after("ExpletiveHead"))
      )
    );
  }

  /// Find the first of the chain of verbal dependents with "cop|aux|aux:pass" relation labels ([predicate] -> ("cop" -> [copula] -> "aux" -> [auxiliary])*).

  @Nullable
  static Node findFirstCopAux(@NotNull Node predicate) {
    // Returns null when the predicate has no copula or auxiliary; findFiniteVerb then falls back
    // to the predicate itself.
    return copAuxDependents(predicate).findFirst().orElse(null);
  }

  /// Find the first of the chain of verbal dependents with "cop|aux|aux:pass" relation labels ([predicate] -> ("cop" -> [copula] -> "aux" -> [auxiliary])*),
  /// appearing after the first <code>mark</code> after the outside subject (<code>nsubj:outer</code>),
  /// if the subject exists and it appears before the first verb from the chain of dependents above.
  ///
  /// Else, return the first of chained dependents.
  ///
  /// You can think of this method as skipping the outside subject + mark prefix if it's located before the first verb.

  @Nullable
  static Node findFirstCopAuxInner(@NotNull Node predicate) {
    // Only a predicate with an outer subject takes the special path; otherwise this is the same as
    // findFirstCopAux.
    Node outerSubj = predicate.findSingleDependent("nsubj:outer");
    if (outerSubj != null) {
      // The first mark that follows the outer subject in the text, in the order findDependents
      // returns them.
      Optional<Node> mark = StreamEx.of(predicate.findDependents("mark")).findFirst(m -> m.isAfter(outerSubj));
      if (mark.isPresent())
        return copAuxDependents(predicate).findFirst(d -> d.isAfter(mark.get())).orElse(null);
    }
    // Reached when there is no outer subject or no mark after it; once such a mark exists the
    // method returns null instead of falling back.
    return findFirstCopAux(predicate);
  }

  /// Stream of verbal dependents with "cop|aux|aux:pass" relation labels ([predicate] -> ("cop" -> [copula] -> "aux" -> [auxiliary])*)

  static StreamEx<Node> copAuxDependents(@NotNull Node predicate) {
    // Prefix tests cover cop, aux and aux:pass and any other relation starting with those letters;
    // order follows allDependents.
    return StreamEx.of(predicate.allDependents()).filter(d -> d.headRelation().startsWith("cop") || d.headRelation().startsWith("aux"));
  }

  // A root common noun with a subject, preceded by a case token and, two tokens back, a copula, as
  // in "… is of interest that …".
  private static final NodePattern copCaseRoot =
    NodePattern.ROOT.pos("NN").withDependent("nsubj")
                    .withNeighbor(-1, N.withHeadRelation("case"))
                    .withNeighbor(-2, N.withHeadRelation("cop"));

  // The first host is found by walking tokens backwards from the relativizer (dropping the walk's
  // first element) up to and including the clause head, skipping leading punctuation. The first
  // token that can host is used, or the clause head if none can. Further candidates are collected
  // by repeatedly applying nextRelativeHost from that noun while staying before the relativizer.
  static List<Node> findRelativeClauseHostCandidates(Node relativizer, Node relClause) {
    Node head = relClause.head();

    // Animate relativizers restrict candidates through canBeAnimate and bypass the number-conflict
    // shortcut below.
    boolean animate = relativizer.hasForm("who|whose|whom");
    Node noun = relativizer.back().skip(1) // need to skip intermediate elements after "look carefully at" in "the photo look carefully at which is a puppy"
                     .takeWhileInclusive(n -> n != head)
                     .dropWhile(NodePattern.PUNCT::matches)
                     .filter(canHostRelativeClause::matches)
                     .findFirst()
                     .orElse(head);

    // Number comes from the first copula/auxiliary of the clause or its head, so "which are"
    // yields plural even when the head verb is a participle.
    Number verbNumber = Number.verbNumber(findFiniteVerb(relClause));
    var headNounNumber = Number.nounNumber(noun);
    // With a verb-number clash on a non-animate relativizer and a copCaseRoot noun, only that
    // noun's subject is offered. The list is empty if the subject cannot host; the subject must
    // exist because copCaseRoot requires it.
    if (verbNumber.conflictsWith(headNounNumber) && !animate && copCaseRoot.matches(noun)) {
      var subj = Objects.requireNonNull(noun.findSingleDependent("nsubj"));
      return canHostRelativeClause.matches(subj) ? List.of(subj) : List.of();
    }

    var list = StreamEx.iterate(noun, Objects::nonNull, n -> {
          // The relative clause is passed in as the marked node "RelCl", so nextRelativeHost can
          // stop at it; the "Next" mark gives the following candidate, and null ends the
          // iteration.
          NodeMatch match = nextRelativeHost.match(n, NodeMatch.EMPTY.withMarkedNode("RelCl", relClause));
          return match != null ? match.getMarkedNode("Next") : null;
        }).takeWhile(n -> n.isBefore(relativizer))
        .filter(n -> canHostRelativeClause.matches(n) && (!animate || canBeAnimate(n, verbNumber)))
        .toList();
    // keep the last occurrence of the same named entity
    return StreamEx.of(list.reversed()).distinct(n -> n.nerAnnotation() != null ? n.nerAnnotation() : new Object()).toList().reversed();
  }

  // First branch: step to the next sibling after the head that is not punctuation or a particle,
  // unless the current node starts with punctuation or is a coordinated clause. Second branch:
  // climb to the head, if that head owns this relative clause or holds neither it nor a later
  // conjunct.
  private static final NodePattern nextRelativeHost = NodePattern.or(
    N.withPrevSibling(N.afterHead().noHeadRelation("punct|compound:prt").markAs("Next"))
      .andNot(N.withPhraseStart(NodePattern.PUNCT))
      .andNot(clause.withHeadRelation("conj")), // in "the magazine fluctuates and are heavily connected to the financial sector", "the magazine" cannot host "the financial sector"
    N.withHead(N.markAs("Next")).andOr(
      // stop at the second of two parallel relative clauses as in "who lives in London and had a fight in the park", "who" should only host "Albert" in "Albert, who lives in London"
      N.withDependent("acl:relcl", N.alreadyMarkedAs("RelCl")),
      N.noDependents(NodePattern.or(N.alreadyMarkedAs("RelCl"), N.after("RelCl").withHeadRelation("conj")))
    )
  );

  // Group nouns are accepted unless the clause verb is singular, since "who are" can refer to a
  // group; other nouns are rejected only when known to be inanimate.
  private static boolean canBeAnimate(Node host, Number verbNumber) {
    if (Semantics.anyGroup.matches(host)) {
      return verbNumber != Number.singular;
    }
    return Semantics.animacy(host) != Semantics.Animacy.inanimate;
  }

  // Candidate hosts: nouns, determiners and numbers (not "this" or fixed parts, and minus the
  // listed exceptions), untagged words in nominal argument positions containing a letter, "%", and
  // capitalized unknown words.
  private static final NodePattern canHostRelativeClause = NodePattern.or(
    N.pos("NN.*|DT|CD").noForm("this").noHeadRelation("fixed").andNot(
      // exclude proper name, such as band names, song titles like "Walk that way"
      // but not nicknames that parser doesn't know how to POS, like "Leggo"
      CommonPatterns.firstWord.pos("NNP").and(CommonPatterns.capitalized).potentialPos("VB").withDependent("obj")
    ).andNot(
      // exclude adjectives and adverbs in "nominal predicate" position with copula verb without further parts to modify, they modify the whole phrase: "That was such a weird year that I didn't believe in one"
      N.pos("JJ.*|RB.*").withDependent("cop").noForm("one").noDependents("det|amod|nmod:poss|compound|acl:relcl")
    ).andNot(
      // exclude verbs in "going to be done", particularly "not going to be the problem"
      N.pos("VB").and(withToMark)
    ),
    N.noPos().withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").form(".*\\p{L}.*"),
    N.form("%"),
    capitalizedUnknown
  );

  // A subject directly before its verb, where the verb also has a subject directly before that
  // duplicate and shares its lemma with the preceding token, a sign of a doubled verb misparsed as
  // subject.
  static final NodePattern duplicateVerbParsedAsSubj =
    N.directlyBeforeHead().markAs("DuplicateSubj").withHead(
      subjectRelations, N.pos("VB.*").withDependent(subjectRelations, N.directlyBefore("DuplicateSubj"))
        .and(pred -> CommonPatterns.haveSameLemma(pred.neighbor(-1), pred))
    );

  // Either an expletive "it" before a head that has no other subject and no "to" (or has a
  // clausal/passive subject after it), or any subject-relation dependent not preceded by an
  // expletive "it". In both cases the head must not have several subjects, unless the node sits
  // directly before a duplicated verb.
  static final NodePattern subject = NodePattern.or(
    N.form("it").beforeHead().markAs("Subj").withHead(
      "expl", NodePattern.or(
        N.noDependents(subjectRelations).andNot(withToMark),
        N.withDependent("csubj.*|nsubj:pass", N.afterHead())
      )
    ).beforeHead(),
    N.markAs("Subj").withHead(
      subjectRelations,
      N.noDependents("expl", N.form("it").before("Subj"))
    )
  ).andOr(
    // reject wrong parsing of something like "towards what would be heaven"
    N.withHead(NodePattern.not(CommonPatterns.severalDependents(subjectRelations))),
    // try excluding frequent cases of wrong "[verb] [wrong noun]" parsing with head like "go home"
    // as in "we did not go home", but don't reject real newspaper phrases such as "Yes goes here"
    N.directlyBefore(duplicateVerbParsedAsSubj)
  );

  @Nullable
  static Node findSubject(Node predicate) {
    // Returns the first dependent in allDependents order that matches subject, so with several
    // candidates the earlier one wins.
    for (Node dep : predicate.allDependents()) {
      if (subject.matches(dep)) {
        return dep;
      }
    }
    return null;
  }

  static Node findFiniteVerb(@NotNull Node predicate) {
    // The first copula/auxiliary carries tense and agreement; without one the predicate is itself
    // the finite verb.
    return Objects.requireNonNullElse(EnglishTreePatterns.findFirstCopAux(predicate), predicate);
  }

  @Nullable
  static Node findNegation(Node predicate) {
    // Only advmod dependents are searched; a "not" under any other relation yields null.
    return StreamEx.of(predicate.findDependents("advmod")).findFirst(n -> n.hasLemma("not")).orElse(null);
  }

  @NotNull
  static NodePattern addAuxVerbs(NodePattern finiteVerb) {
    // Lets a finite-verb pattern match either a verb with no copula or auxiliary, or a predicate
    // whose copula/auxiliary is the finite verb.
    return NodePattern.or(
      finiteVerb.noDependents(copAuxRelations),
      N.withDependent(copAuxRelations, finiteVerb)
    );
  }

  static NodePattern typoReplacement(String replacement) {
    // Builds a pattern whose corrector replaces the matched node and whose message quotes the
    // suggestion.
    return N.correct(NodeCorrector.replace(replacement)).message("Did you mean '" + replacement + "'?");
  }

  static NodeMatch replaceNominalPhrase(
    Node node, NodeMatch match, PhraseReplacement phrase, PhraseReplacement.MatchStrategy strategy
  ) {
    // The phrase covers tokenCount tokens starting at node, so a two-token phrase ends at the next
    // token.
    return replaceNominalPhrase(node, node.neighbor(phrase.tokenCount() - 1), match, strategy, phrase.replacements());
  }

  static NodeMatch replaceNominalPhrase(
    Node first, Node last, NodeMatch match, PhraseReplacement.MatchStrategy strategy, List<String> suggestions
  ) {
    Node main = findNpHead(first, last);
    // Plurality is read from the noun-phrase head, not the first token, so "old files" counts as
    // plural.
    boolean fromPlural = main.hasPos("NNS");

    if (fromPlural && strategy == PhraseReplacement.MatchStrategy.Lemma) {
      // Only lemma-based matches are pluralized; each suggestion may give several plural forms,
      // and duplicates are dropped.
      suggestions = StreamEx.of(suggestions).flatCollection(suggestion -> EnglishTreePatterns.phraseToPlural(first, suggestion)).distinct().toList();
    }

    // Each suggestion gets a corrector that replaces the span, fixes the article and possessive.
    // When agreement must change, that corrector is emitted once per agreement variant instead of
    // once alone.
    List<NodeCorrector> correctors = StreamEx.of(suggestions).flatMap(s -> {
      NodeCorrector corrector = NodeCorrector.replaceNodes(first, last, s).join(Articles.fixArticle(first, s)).join(EnglishTreePatterns.fixPossessive(first, s));
      List<NodeCorrector> changeNumber = fixAgreement(s, main, fromPlural);
      if (!changeNumber.isEmpty()) {
        return changeNumber.stream().map(c -> c.join(corrector));
      }
      return Stream.of(corrector);
    }).toList();

    return match.withCorrectors(correctors);
  }

  private static Node findNpHead(Node node, Node last) {
    Node head = node.head();
    // A modifier at the start is replaced by its head, but only when the head lies within the
    // replaced span, e.g. "big" in "big house" maps to "house".
    return node.hasHeadRelation("amod|compound") && head != null && !head.isAfter(last)
           ? head
           : node;
  }

  private static List<NodeCorrector> fixAgreement(String replacement, Node np, boolean fromPlural) {
    String[] words = replacement.split(" ");
    String replMain = words[npMainIndex(words)];
    Tree.Token tagged = np.tree().treeSupport().tagToken(replMain);
    // "percent" and "per cent" stay ambiguous because they work as both singular and plural;
    // otherwise the tag of the replacement's main word decides.
    Number target =
      replacement.equals("percent") || replacement.equals("per cent") ? Number.ambiguous :
      tagged.hasPos("NNS") ? Number.plural :
      tagged.hasPos("NN") ? Number.singular :
      Number.ambiguous;

    // Agreement is changed only when the target number is known and differs from the original:
    // replacing "files" with "document" needs singular agreement, while "files" to "documents"
    // needs none.
    if (target != Number.ambiguous && fromPlural != (target == Number.plural)) {
      return new AgreementSet(np, target).changeNumber(Set.of(np)).getLeft();
    }
    return List.of();
  }

  /// Double-check removing preceding and/or following comma around [start]..[end]

  static NodeMatch removeWithSurroundingPunctuation(Node start, Node end, NodeMatch match) {
    Node prev = start.prevNode();
    Node next = end.nextNode();
    // A span filling a whole pair of parentheses is removed along with both parentheses, and no
    // comma handling is done.
    if (prev != null && next != null && prev.form().equals("(") && next.form().equals(")")) {
      return match.withCorrector(NodeCorrector.replaceNodes(prev, next, ""));
    }
    NodeCorrector corrector = NodeCorrector.replaceNodes(start, end, "");
    match = match.withReportedRange(start.startOffset(), end.endOffset(), start.tree());
    boolean commaBefore = CommonPatterns.comma.matches(prev);
    boolean commaAfter = CommonPatterns.comma.matches(next);
    // A "stronger" neighbour is an opening or closing mark that is not a comma, which makes the
    // comma on the other side redundant.
    boolean strongerBefore = !commaBefore && PunctuationRules.commaOrOpening.matches(prev);
    boolean strongerAfter = !commaAfter && PunctuationRules.commaOrClosing.matches(next);
    if (commaBefore || commaAfter) {
      // A comma is kept if it has licensors other than the removed span, as decided by Commas.
      boolean leaveComma = commaBefore && Commas.hasLicensorsExcept(prev, start, end) ||
                           commaAfter && Commas.hasLicensorsExcept(next, start, end);
      boolean removeBefore = commaBefore && (!leaveComma || strongerAfter);
      // Traced cases: commas on both sides remove the following comma and keep the preceding one
      // only if licensed. A comma before only is removed unless licensed, or if a closing mark
      // follows. A comma after only is removed unless licensed, or if an opening mark precedes.
      boolean removeAfter = commaBefore && commaAfter || (!leaveComma && !commaBefore) || strongerBefore;
      if (removeBefore) {
        corrector = corrector.join(NodeCorrector.removeNode(prev));
        // The reported range widens to include the word before the comma so the removal is visible
        // in context.
        match = match.withReportedRange(CommonPatterns.withPrevWord(prev), start.tree());
      }
      if (removeAfter) {
        corrector = corrector.join(NodeCorrector.removeNode(next));
        match = match.withReportedNode(next);
      }
    }
    return match.withCorrector(corrector);
  }

  static NodePattern adverbRel(String adv, NodePattern mainWord) {
    // The adverb either depends on the main word (advmod, case or particle) or governs it as
    // advmod; in both cases the main word is marked "MainWord", and coordinated adverbs are
    // excluded.
    return N.form(adv).andOr(
      N.withHead("advmod|case|compound:prt", mainWord.markAs("MainWord")),
      N.withDependent("advmod", mainWord.markAs("MainWord"))
    ).noDependents("conj");
  }

  static NodePattern replacePreposition(String regexp, String replacement) {
    // Targets the node's case dependent matching the regex and includes it in the report.
    return N.withDependent("case", N.form(regexp).correct(NodeCorrector.replace(replacement)).includeIntoReport());
  }

  static NodePattern replacePrepInComplement(String regexp, String replacement) {
    // Like replacePreposition but for an oblique argument, either the preposition itself or the
    // case dependent of the oblique.
    return N.withDependent("obl",
      CommonPatterns.possiblySkipDown("case",
        N.form(regexp).markAs("Prep").correct(NodeCorrector.replace(replacement)).includeIntoReport())
    );
  }

  static NodePattern insertPrepBeforeObject(String insertion) {
    // Skipped when an oblique already has this preposition; otherwise the object, after its head,
    // gets "insertion " before its phrase, so "listen music" with "to" becomes "listen to music".
    return N.noDependents("obl", N.withDependent("case", N.form(insertion))).
      withDependent("obj", CommonPatterns.letterWord.afterHead().markAs("Obj").correct(NodeCorrector.insertBeforePhrase(insertion + " ")));
  }

  private static NodeCorrector fixPossessive(Node noun, String s) {
    Node next = noun.nextNode();
    // When the new noun ends in "s" and a possessive "'s" follows, the "'s" becomes just its
    // apostrophe: "boss's" style becomes "bosses'", keeping the original apostrophe character.
    if (next != null && next.hasPos("POS") && apostropheS.matches(next) && s.endsWith("s")) {
      return NodeCorrector.replace(next, next.form().substring(0, 1));
    }
    return null;
  }

  private static List<String> phraseToPlural(Node noun, String suggestion) {
    String[] words = suggestion.split(" ");
    int mainIndex = npMainIndex(words);
    // Plural forms of the main word are substituted one at a time into the shared array and joined
    // immediately, so "cup of tea" gives "cups of tea".
    return noun.tree().treeSupport().synthesize(words[mainIndex], words[mainIndex], "NN", "NNS")
      .stream()
      .map(pl -> {
        words[mainIndex] = pl;
        return String.join(" ", words);
      })
      .toList();
  }

  private static int npMainIndex(String[] words) {
    // The main word precedes "of" ("cup of tea" gives index 0), except after "percent" or "cent",
    // or when "of" is first or absent; then the last word is used ("ten percent of users" gives
    // 3).
    int ofIndex = Arrays.asList(words).indexOf("of");
    if (ofIndex > 0) {
      String candidate = words[ofIndex - 1];
      if (!candidate.equals("percent") && !candidate.equals("cent")) {
        return ofIndex - 1;
      }
    }
    return words.length - 1;
  }

  static Pair<Character, Character> primaryQuotes(Node node) {
    // String.matches needs a full match, so any variant starting with "GB" counts as British;
    // unknown variants get straight quotes.
    String variant = EnglishParameters.VARIANT.getValue(node.tree());
    if (variant.matches("US|NZ|CA")) return new Pair<>('“', '”');
    if (variant.matches("GB.*|AU")) return new Pair<>('‘', '’');
    return new Pair<>('"', '"');
  }

  static ChangeLemma changeVerbLemma(String newLemma) {
    return ChangeLemma.to(newLemma).withPos((node, srcPosTags) -> {
      // nonVbn means the node's VBN reading is dropped; all other verbal source tags map to
      // themselves and non-verbal tags map to null.
      boolean removeVbn = nonVbn.matches(node);
      return srcPosTags.stream().map(src -> src.startsWith("VB") && (!removeVbn || !src.equals("VBN"))
                                   ? new ChangeLemma.PosMapping(src)
                                   : null);
    });
  }

  static NodeCorrector.Relative removeNegation(NodePointer negationPointer) {
    // Defers node lookup until the match is available, then delegates to the Node overload.
    return match -> removeNegation(negationPointer.findNode(match));
  }

  static NodeCorrector removeNegation(Node negation) {
    Node prev = negation.prevNode();
    // A single-token "cannot" becomes "can", leaving no separate negation token to delete.
    if (NegativePhrases.singleTokenCannot.matches(negation)) {
      return NodeCorrector.replace(negation, "can");
    }
    if (prev == null) {
      return NodeCorrector.replace(negation, "");
    }
    // The decontracted forms are computed before the branches; only the contraction branch uses
    // them.
    List<String> decontracted = ToggleContraction.decontractVerb(prev);
    // Checked before the contraction case, so both "does not" and "doesn't" before a base verb are
    // removed together with "do". The predicate is then inflected like the removed auxiliary, e.g.
    // "does not run" becomes "runs".
    if (auxDo.matches(prev)) {
      Node predicate = Objects.requireNonNull(prev.head());
      return NodeCorrector.replaceNodes(prev, negation, "").join(
        VerbInflectionNumber.Inflector.like(prev).inflectFinite(predicate)
      );
    }
    // A previous word glued to the negation is a contraction: both tokens are replaced by the
    // verb's full forms. A leading space is added when the verb starts with an apostrophe and is
    // glued to the word before it.
    if (prev.endOffset() >= negation.startOffset() && CommonPatterns.letterWord.matches(prev)) { // "don't"
      String prefix = EnglishTreePatterns.startsWithApostrophe.noSpaceBefore().matches(prev) ? " " : "";
      return NodeCorrector.replaceNodes(prev, negation, () -> decontracted.stream().map(s -> prefix+s).toList());
    }
    return NodeCorrector.replace(negation, "");
  }

  static NodePattern ensureWordBefore(String word) {
    return NodePattern.custom((node, match) -> {
      Node prev = node.prevNode();
      String prevForm = prev == null ? null : prev.form();
      // A previous word that already ends with the wanted word (case-insensitively) is split
      // instead of inserting. "inthe" with "the" becomes "in the", and "endThe" becomes "end.
      // The", because a capitalized ending is read as a missing sentence break.
      if (prevForm != null && StringUtils.endsWithIgnoreCase(prevForm, word)) {
        String infix = prevForm.endsWith(StringTools.uppercaseFirstChar(word)) ? ". " : " ";
        int split = prevForm.length() - word.length();
        return match.withReportedNode(prev).withCorrector(NodeCorrector.replace(prev, prevForm.substring(0, split) + infix + prevForm.substring(split)));
      }
      // Otherwise the word and a space are inserted directly before the node.
      return match.withCorrector(NodeCorrector.insertBefore(node, word + " "));
    });
  }
}
