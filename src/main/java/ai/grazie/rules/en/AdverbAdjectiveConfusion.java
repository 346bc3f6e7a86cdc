/*
 * Flags English words that look like an adverb used where an adjective belongs, or an adjective
 * used where an adverb belongs, by matching dependency-tree patterns, and attaches replacement
 * correctors. pattern() merges wrongAdjective() and wrongAdverb() under one message. Each of those
 * builds its pattern afresh on every call. Each also refers to the other only through a
 * NodePattern.custom lambda, so the other pattern is built only when that lambda runs at match
 * time. Marks such as "Adverb", "Adjective", "Head", "Verb" and "Subj" name nodes so that later
 * sub-patterns in the same chain can refer back to them. Suggested words come from the suffix
 * rules in adjToAdv and advToAdj, and the tree support's tagger must confirm their part of speech.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.beforeParenth;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.en.Articles.adjsToNouns;
import static ai.grazie.rules.en.Commas.adverbsToFrontWithComma;
import static ai.grazie.rules.en.EnglishTreePatterns.aposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.compound;
import static ai.grazie.rules.en.EnglishTreePatterns.kinda;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoX;
import static ai.grazie.rules.en.EnglishTreePatterns.vbAposS;
import static ai.grazie.rules.en.EnglishTreePatterns.withThatMark;
import static ai.grazie.rules.en.PunctuationRules.incompleteOptionalPluralParen;
import static ai.grazie.rules.en.Semantics.Animacy.humanLike;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePointer.anchor;

class AdverbAdjectiveConfusion {
  /**
   * Words tagged RB or UH that the tagger never considers a possible adjective or verb, that are
   * not negations, and that are not attached by a noun-like relation (subject, object, obl, nmod,
   * compound).
   */
  private static final NodePattern surelyAdverb = N.pos("RB|UH")
    .andNot(N.potentialPos("JJ.*|VB.*"))
    .andNot(EnglishTreePatterns.negation)
    .noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound");
  /**
   * The -ly subset of surelyAdverb, minus "only" and "likely". It also drops an advmod that opens
   * a phrase before a subject, and "nearly", "barely" or "hardly" when attached to a noun-tagged
   * head.
   */
  static final NodePattern clauseAdjAdverb = surelyAdverb.form(".*ly").noForm("only|likely")
    .andNot(CommonPatterns.firstChildPhrase.beforeHead().withHead("advmod",
      N.beforeHead().withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")))
    .andNot(N.form("nearly|barely|hardly").withHead("advmod", N.pos("NN.*")));
  /**
   * Matches a node with no NN tag, or one the shared English patterns judge unlikely to be a noun.
   */
  private static final NodePattern probablyNonNoun = NodePattern.or(
    N.noPos("NN"), EnglishTreePatterns.unlikelyToBeNoun
  );
  static final NodePattern suggestAdjAnd = N
    .directlyBefore(probablyNonNoun.potentialPos("JJ")
                      .noPos("VB.*"))
    .directlyAfter(NodePattern.not(N.lemma("not")));
  /**
   * Requires a possible JJ reading and no IN, RB or VBG reading. A determiner, possessive or
   * clausal-subject dependent would point to a nominal use, so those nodes are excluded.
   */
  private static final NodePattern surelyAdj = N.potentialPos("JJ")
    .noPotentialPos("IN|RB.*|VBG")
    .noDependents("det|nmod:poss|csubj");
  /**
   * Linking verbs whose complement should be an adjective; an adverb modifying one of these is
   * suspicious.
   */
  static final NodePattern adjRequiringVerbs = N.lemma("remain|seem|become|smell|sound|taste|stay|prove|feel|look");
  /**
   * Verbs that may also take an adjective complement. "go" counts only without an obl dependent
   * and without a preposition-tagged particle or advmod.
   */
  static final NodePattern adjAllowingVerbs = NodePattern.or(
    N.lemma("make|come|grow|start|finish|test|get|label"),
    N.lemma("go").noDependents("obl").noDependents("compound:prt|advmod", N.pos("IN")));
  /**
   * A node attached by a noun-argument relation. Temporal obl:tmod is excluded even though the
   * first regex admits it.
   */
  private static final NodePattern nounPosition = N
    .withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
    .noHeadRelation("obl:tmod");
  private static final NodePattern allNoun = N.form("all").and(nounPosition);
  /**
   * Corrector used by the general -ly branch of wrongAdverb. It skips the listed words and the
   * sequence "finally keyword(s)/block(s)", then replaces the anchor node with the candidate
   * adjectives.
   */
  static final NodePattern fixClauseAdvToAdj = N
    .noForm("exactly|especially|wrinkly|husbandly|firstly|secondly|thirdly|fourthly")
    .andNot(N.inFormSequence(0, "finally", "keywords?|blocks?"))
    .correct(replaceNodes(anchor(), anchor(), m -> {
      // The anchor is the adverb node matched by the clauseAdjAdverb branch.
      var adv = m.anchor();
      // Keeps only the advToAdj candidates that the tagger tags JJ. For "basically" the candidates
      // are "basic" and "basical", and only the JJ-tagged ones remain as suggestions.
      return StreamEx.of(advToAdj(adv.form()))
        .filter(adj -> adv.tree().treeSupport().tagToken(adj).hasPos("JJ"))
        .toList();
    }));


  /**
   * Every match, from either direction, is rejected when the word is capitalized mid-sentence or
   * quoted.
   */
  static NodePattern pattern() {
    return NodePattern.or(wrongAdjective(), wrongAdverb())
      .andNot(CommonPatterns.capitalizedMiddle)
      .andNot(CommonPatterns.quotedWord)
      .message("An adverb possibly confused with an adjective");
  }

  /**
   * A copula head whose POS is not noun, adjective, adverb, pronoun, wh-word, VBN or VBG.
   * definitelyVerbalClause excludes it.
   */
  private static final NodePattern nonCopulaHead = N
    .withDependent("cop").anyPos()
    .noPos("NN.*|JJ.*|RB.*|PRP.*|W.*|VB[NG]");

  /**
   * Finds adverbs that stand in an adjective slot and suggests an adjective form.
   */
  private static NodePattern wrongAdverb() {
    // Words an adverb could itself be modifying. The amod branch below needs none of them between
    // its noun head and the adverb.
    NodePattern advModifiable = N.pos("VB.*|NN.*|JJ.*");
    // Adverbs accepted with a linking verb: "remain indefinitely", "feel strongly/badly" before a
    // clausal complement, feel/stay/look advmods when the verb has an obl or the "Adjective" node
    // is "well", and "looking" with a human-like subject.
    NodePattern allowAdverbWithLinkingVerb = NodePattern.or(
      N.form("indefinitely").withHead(N.lemma("remain")),
      N.form("strongly|badly").withHead(N.form("feel"))
        .and(possiblySkipUp("advmod", N.withDependent("ccomp|advcl"))),
      N.withHead("advmod", NodePattern.or(
        N.lemma("feel|stay|look").andOr(
          N.withDependent("obl"),
          markedNodeMatches("Adjective", N.form("well"))
        ),
        N.form("looking").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", humanLike.pattern)
      )));
    // A head carrying a copula, as in "is X". Excluded are comparative or whether/as subordinate
    // clauses, heads with a possessive, heads modified by "so" or "only", and heads with an
    // adjectival conj that has its own advmod. These are places where the adverb reading is
    // plausible.
    NodePattern copulaClause = N.withDependent("cop", NodePattern.not(N.directlyAfter(incompleteOptionalPluralParen)))
      .noDependents("conj", N.pos("JJ.*").withDependent("advmod"))
      .noDependents("advmod", N.form("so|only"))
      .noDependents("nmod:poss")
      .andNot(N.directlyBefore(NodePattern.or(N.inFormSequence(0, "than", "not"), N.form("@.+"))))
      .andNot(N.withHeadRelation("advcl|acl(:relcl)?|ccomp").withDependent("mark", NodePattern.or(
        N.form("than|as|whether"), N.pos("WRB")
      )).trace("elided copula head with adverb"))
      .andNot(possiblySkipDown("dep", N.withDependent("punct", aposOrQuote)));
    // Marks the candidate "Adverb" and lists the contexts that need an adjective. These are a
    // copula clause or its conj, a conj of a plain amod adjective, "the more/less probably", a
    // special "normally" case, an amod before a noun, and an advmod of a linking verb, of a base
    // verb with "to" and a subject, of "be", or of a noun. The trailing andNot chain drops fronted
    // adverbs with commas, hyphen neighbours, a preceding comma, a following number or "kind of",
    // and a few parse shapes.
    NodePattern nonAdvContext = N
      .markAs("Adverb")
      .andOr(
        copulaClause.trace("copulaClause"),
        N.withHead("conj", copulaClause.markAs("HeadCopula"))
          .withDependent("cc", NodePattern.not(N.inFormSequence(1, ",", "but")))
          .trace("copulaClause conj"),
        N.withHead("conj",
          surelyAdj
            .withHeadRelation("amod")
            .andNot(NodePattern.custom(n -> wrongAdjective().matches(n)))
            .noDependents("obl", N.after("Adverb"))).andNot(N
          .form("preferably")
          .directlyBefore(N.withHeadRelation("case"))),
        N.inFormSequence(2, "the", "more|less", "probably"),
        N.form("normally")
          .withHead("advmod", N.pos("NN.*").andNot(N.pos("JJ.*|RB.*"))
            .withDependent("cop", N.before("Adverb"))
            .withDependent("case", N.after("Adverb")))
          .directlyAfter(N.withHeadRelation("advmod").noForm("very|also")),
        possiblyConj(NodePattern.or(
          N.beforeHead()
            .withHead("amod", N.pos("NN.*")
              .noMatchUntil("Adverb", NodePattern.or(advModifiable, EnglishTreePatterns.quotations))
              .noHeadRelation("obl:npmod")
              .andNot(N.withDependent("conj", N.withDependent("cc", N.form("/")))))
            .andNot(CommonPatterns.firstChildPhrase.withHead(N.withHeadRelation("nsubj.*").beforeHead()))
            .trace("adverb as amod before head"),
          N.withHead(N.markAs("Head"))
            .and(N.withPhraseStart(N.directlyAfter("Head")))
            .withHead("advmod|xcomp", adjRequiringVerbs
              .noDependents("xcomp|obj", N.after("Adverb"))
              .noDependents("mark|advmod", N.form("how"))
              .andNot(N.withHead("advcl:relcl", N.form("how")))
            )
            .andNot(allowAdverbWithLinkingVerb)
            .andNot(N.withNextSibling(N.anyMatchUntil("Adverb", PUNCT)))
            .noForm("well")
            .trace("adverb with adj requiring head"),
          N.withHead("advmod", N.pos("VB")
            .withDependent("mark", N.form("to").after("Adverb"))
            .withDependent("nsubj", N.before("Adverb"))
            .noHeadRelation("ccomp|root"))
            .trace("advmod with base verb head"),
          N.withHead("advmod",
            N.lemma("be").before("Adverb").markAs("Verb")
              .noDependents("xcomp|advcl")
              .noDependents("advmod|expl", N.after("Adverb"))
              .noDependents("ccomp", NodePattern.or(
                N.withDependent(".*", Questions.whPhrase), N.withDependent("mark", N.form("to"))))
              .noDependents("mark", N.form("than|as|like"))
              .noDependents("nsubj", N.after("Verb"))
              .andNot(N.withHead("a(dv)?cl:relcl", NodePattern.or(Questions.whWord, N.form("ones?")))))
            .andNot(beforeSkipping(comma, N.form("that")))
            .trace("advmod with be as head"),
          N.withHead("advmod",
            N.pos("NN.*")
              .noPos("PRP")
              .noPotentialPos("VBN|JJ.*")
              .andNot(someAnyEveryNoX)
              .andOr(nounPosition
                       .directlyAfter("Adverb")
                       .andNot(allNoun)
                       .noHeadRelation("compound")
                       .noDependents(
                         "case",
                         N.directlyBefore(N.form("essentially|basically").alreadyMarkedAs("Adverb"))
                           .trace("with [what are] essentially placeholders")
                       )
                       .andNot(N.label(".*"))
                       .andNot(N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion")
                                 .directlyBefore(N.form("of"))),
                     N.after("Adverb")
                       .withDependent("det", N.before("Adverb"))
                       .andNot(severalDependents("det"))
              )
              .noForm("small"))
            .noForm("mostly")
            .trace("advmod modifying a noun"))))
      .andNot(N.withHead("conj",
        N.beforeHead()
          .withHeadRelation("amod")
          .withNextSibling(N.withHeadRelation("amod").potentialPos("VBN")))
                .trace("misattached adverb (Recent/Recently Edited Files)"))
      .andNot(adverbsToFrontWithComma)
      .andNot(firstWord.directlyBefore(comma))
      .andNot(N.directlyBefore(N.form("no|without|than")))
      .andNot(N.directlyAfter(HYPHEN_NODE))
      .andNot(N.directlyBefore(noSpaceHyphen))
      .andNot(N.directlyAfter(comma))
      .andNot(N.directlyBefore(N.pos("CD")))
      .andNot(N.directlyBefore(kinda.directlyBefore(N.form("of"))))
      .andNot(N.withHead("advmod", N.lemma("look")).withDependent("advmod", N.form("more")))
      .andNot(N.withHead("advmod", nounPosition).directlyBefore(N.withHeadRelation("case")))
      .andNot(N.withHead("advmod", N.withHeadRelation("advcl"))
                .directlyBefore(N.withHeadRelation("mark")));
    // Four routes, each with its own corrector. A general -ly adverb gets adjective candidates.
    // "often" becomes "frequent". "mostly" becomes "most" when it modifies a VBN with a copula and
    // no obl. "well" after a linking verb becomes "good" only if that verb has some dependent
    // after it and no conj.
    return NodePattern.or(
      clauseAdjAdverb
        .and(nonAdvContext)
        .and(fixClauseAdvToAdj),
      N.form("often")
        .and(nonAdvContext)
        .noDependents("advcl|csubj", withThatMark)
        .andNot(N.withHeadRelation("acl:relcl|ccomp").withDependent("nsubj", N.form("which")))
        .correct(replace("frequent")),
      N.form("mostly")
        .withHead("advmod", N.pos("VBN").withDependent("cop").noDependents("obl"))
        .correct(replace("most")),
      N.form("well")
        .and(nonAdvContext)
        .withHead(adjRequiringVerbs
                    .withDependent(".*", N.after("Adverb"))
                    .noDependents("conj"))
        .correct(replace("good"))
    );
  }

  /**
   * Finds adjectives that modify a verb or clause the way an adverb would, and suggests adjToAdv
   * of the word.
   */
  private static NodePattern wrongAdjective() {
    // Verbal clause heads that are not nouns and not attached by a noun-argument relation. Root
    // "select", reduced participle modifiers without a subject ("wide eyed"), clauses before a
    // parenthesis, odd copula heads and a verb with 's are all excluded.
    NodePattern definitelyVerbalClause = EnglishTreePatterns.verbalClause
      .noPos("NN.*")
      .andNot(ROOT.form("select"))
      .noDependents("compound|nummod|nmod.*")
      .andNot(possiblyConj(N.withHeadRelation("acl"))
                .potentialPos("VBN")
                .and(EnglishTreePatterns.withoutSubject)
                .trace("wide eyed"))
      .andNot(beforeParenth)
      .andNot(nonCopulaHead)
      .andNot(vbAposS)
      .noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound");
    // "fresh" and "new" count only directly before a VBN, and the last alternative handles them
    // before participles such as "elected" or "built".
    NodePattern advRequiresParticipleHead = N.form("fresh|new");
    // "human" is skipped unless its head is tagged JJ, JJR or JJS.
    NodePattern advRequiresAdjectiveHead = N.form("human");
    // A node with dependents whose next sibling is a comma before the head, taken as a sign that
    // an adverbial clause was attached wrongly.
    NodePattern misparsedAdvcl = N.withDependent(".*").withNextSibling(comma.beforeHead());
    NodePattern possiblyPostfixAcl = N.directlyBeforeHead()
      .withHead("advmod", N.pos("VBN").withDependent("cop|aux:pass", N.lemma("be")));
    // Starts from surelyAdj marked "Adjective" and removes listed forms, hyphenated words, words
    // ending in "th", labelled nodes and fixed phrases. It then needs one structural alternative,
    // such as an advmod of a verbal clause, an xcomp, an amod before a verbal head, a conj on an
    // adverb, or a copula head with a following advmod. A final lambda builds the corrections.
    return surelyAdj
      .markAs("Adjective")
      .noForm("else|very|first|second|third|prior|front|big|several|old|" +
              "contrary|flat|dead|long|deep|on|even|great|low|able")
      .noForm(".*-.*|.*th")
      .noLabel(".*")
      .andNot(advRequiresParticipleHead.andNot(N.directlyBefore(N.pos("VBN"))))
      .andNot(advRequiresAdjectiveHead.withHead(N.noPos("JJ[RS]?")))
      .andNot(N.directlyBefore(NodePattern.or(N.form("-|born|of"), quotations)))
      .andNot(N.directlyAfter(N.form("oh")))
      .andNot(N.inFormSequence(0, "safe", "delete"))
      .andNot(N.inFormSequence(0, "dynamic", "tables?"))
      .andNot(N.inFormSequence(1, "in", "general"))
      .andNot(N.inFormSequence(0, "sound", "asleep"))
      .andNot(N.directlyAfter(N.form("-|once")))
      .andNot(N.form("reverse|double").withHead("advmod", N.potentialPos("VBN?")))
      .andNot(N.withNextSibling(compound.withDependent("det|compound", N.pos("DT"))))
      .andNot(N.withHead(N.inFormSequence(0, "braces?", "syntax")))
      .andNot(N.directlyBefore(comma).beforeHead().withHead(N.pos("VB[GN]")))
      .noDependents("advcl")
      .andNot(N.form("high").withHeadRelation("advmod").afterHead())
      .andNot(N.form("absent").withDependent("obl"))
      .and(possiblyConj(NodePattern.or(
        N.beforeHead()
          .withHead("advmod", probablyNonNoun.andOr(
            N.withDependent("cop").noDependents("aux", N.lemma("be")),
            N.pos("JJ").withHeadRelation("xcomp")))
          .trace("advmod before head"),
        N.withHead("advmod",
          NodePattern.or(
            definitelyVerbalClause,
            N.pos("VBG").withHead("xcomp", definitelyVerbalClause)
          )
            .noDependents("cop")).andOr(
          // do something in an adverb way
          N.beforeHead().withHead(not(ROOT.pos("VB")
                                        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                                        .noDependents(Questions.whPhrase)))
            .andNot(misparsedAdvcl)
            .andNot(N.withNextSibling(misparsedAdvcl.withHeadRelation("advmod"))),
          // do something horribly
          N.afterHead()
            .directlyAfter(N.withHeadRelation("advmod"))
            .noPos("VBN")
            .withHead(not(adjRequiringVerbs)
                        .andNot(adjAllowingVerbs)
                        .andNot(N.lemma("go")
                                  .noDependents(N
                                                  .afterHead()
                                                  .before("Adjective"))))
            .andNot(N.directlyAfter(N.form("more")).withDependent("conj", N.pos("JJ"))))
          .andNot(N.withDependent("punct", N.beforeHead())
                    .and(N.withHead("advmod", N.withDependent("obj").afterHead()))
                    .trace("possibly misattached advmod"))
          .trace("advmod on definitelyVerbalClause"),
        N.withHead("xcomp", N
          .pos("VBG")
          .withOnlyDependents(N.alreadyMarkedAs("Adjective"))
          .withHead("xcomp", definitelyVerbalClause)
          .directlyAfterHead()
          .andNot(NodePattern.or(adjRequiringVerbs, adjAllowingVerbs)))
          .noDependents(N.afterHead())
          .trace("double xcomp on definitelyVerbalClause"),
        N
          .beforeHead()
          .withHead("amod",
                    NodePattern.or(definitelyVerbalClause, allNoun)
                      .andNot(CommonPatterns.capitalizedMiddle)
                      .andNot(N.withHead("conj", N.pos("NN.*|VBG")))
                      .noDependents("list"))
          .trace("amod before verbal head"),
        N
          .afterHead()
          .withHeadRelation("xcomp|advmod")
          .noDependents()
          .withHead(NodePattern.or(
            N.lemma("work|learn"),
            N.lemma("end").noDependents("compound:prt"),
            N.lemma("play").withDependent("obj", N.noForm("it")),
            N.lemma("spend").withDependent("advcl", N.directlyAfter("Adjective")),
            N.noLemma("go")
              .directlyAfterHead()
              .directlyBefore("Adjective")
              .pos("VBG")
              .withHeadRelation("acl")
              .andNot(adjAllowingVerbs)
              .andNot(adjRequiringVerbs)
              .andNot(markedNodeMatches("Adjective", N.pos("VBN")))))
          .trace("lone xcomp|advmod after head"),
        N
          .afterHead()
          .withHead("amod", N
                      .withHeadRelation("nsubj.*").beforeHead()
                      .markAs("Subj")
                      .andNot(someAnyEveryNoX))
          .noDependents()
          .andOr(markedNodeMatches("Subj", N.pos("PRP")), N.form("real"))
          .trace("post-head subject amod"),
        N.withHead("advmod", allNoun).trace("all advmod"),
        N.noPos("NN.*")
          .andNot(EnglishTreePatterns.clause)
          .directlyAfter(N.noPos("RB.*"))
          .withHead("conj", surelyAdverb.andNot(EnglishTreePatterns.clause)
                              .andNot(NodePattern.custom(n -> wrongAdverb().matches(n)))
          )
          .trace("conj on adverb"),
        N
          .directlyBefore(N.form("every"))
          .andOr(
            N.withHeadRelation("amod"),
            N.withHead("nmod", EnglishTreePatterns.nmodWithoutCase)
          )
          .trace("amod/nmod before every"),
        N.noPotentialPos("V.*")
          .withDependent("xcomp", N
            .directlyAfter("Adjective")
            .pos("VBP?")
            .noPos("JJ.*")
            .andNot(CommonPatterns.capitalizedMiddle)
            .andNot(WordSeparation.doItYourself))
          .trace("non-verb with base verb xcomp"),
        N
          .directlyBeforeHead()
          .withHead("dep", N.withHeadRelation("xcomp").pos("VBP?").noPos("JJ.*"))
          .trace("dep before base verb xcomp"),
        EnglishTreePatterns.possibleDoubleXComp,
        N
          .withDependent("cop")
          .withDependent(
            "advmod",
            N.directlyAfterHead()
              .potentialPos("JJ")
              .andOr(
                N
                  .noPos("RB.*")
                  .noDependents("advmod")
                  .andNot(N.inFormSequence(0, "free", "of", "charge"))
                  .andNot(N.inFormSequence(0, "relative", "to")),
                N.form("down|up")
                  .andNot(N.inFormSequence(0, "up", "until"))
              )
          )
          .trace("with cop and directly before adverb"),
        N.form("real")
          .directlyBefore(N.form("nice|good|bad").withHeadRelation("amod"))
          .trace("real before nice|good|bad"),
        N.form("common|initial|frequent")
          .directlyBefore(N
                            .directlyBeforeHead()
                            .withHead("amod", not(N.form("testing"))).potentialPos("VBN")
                            .noForm("uncovered|mixed"))
          .trace("common|initial|frequent before adverb"),
        advRequiresParticipleHead.withHeadRelation("advmod|amod").beforeHead()
          .directlyBefore(NodePattern
                            .or(
                              N.lemma("elect|select|appoint|create|form|establish|build|develop|renovate|construct|design|publish|release|launch"),
                              N.form("trained|married|washed"))
                            .andOr(N.withHeadRelation("amod"),
                                   skipConjUp(N.pos("JJ"))
                            )
                            .noDependents(N.afterHead())
          )
          .trace("advRequiresParticipleHead")
      )))
      .andNot(N.withHead("conj", NodePattern.not(surelyAdverb)))
      .andNot(N.directlyAfter(N.form("how")))
      .andNot(N.form("dry").withHead("advmod", N.lemma("clean")))
      .andNot(N.directlyBefore(N.form("enough")))
      .andNot(N
                .withHead(N.anyMatchUntil("Adjective", N.form("[:;]"))))
      .andNot(N.noSpaceBefore().directlyAfter(openingParen))
      .and((node, m) -> {
        // For "free", a "for free" replacement is added before the -ly form is considered.
        if (node.hasForm("free")) {
          m = m.withCorrector(replace(node, "for free"));
        }

        // Example: "quick" gives "quickly"; "easy" gives "easily".
        var adv = adjToAdv(node.form());
        // If the tagger does not tag the derived form RB, the lambda returns null rather than the
        // match object. Nothing from this lambda then reaches the caller, not even the "for free"
        // corrector.
        if (!node.tree().treeSupport().tagToken(adv).hasPos("RB")) return null;

        // The main suggestion replaces the adjective with its derived adverb.
        m = m.withCorrector(replace(node, adv));

        // This adds a second corrector for two adjacent adjectives, as described at suggestAdjAnd.
        if (suggestAdjAnd.matches(node)) {
          m = m.withCorrector(insertAfter(node, " and"));
        }

        // adjsToNouns is keyed by lower-case form; a missing key yields null, so no noun
        // suggestion is added.
        if (possiblyPostfixAcl.matches(node)) {
          var adjNouns = adjsToNouns.get(node.lowForm());
          if (adjNouns != null) {
            m = m.withCorrector(replace(node, adjNouns));
          }
        }
        // Each withCorrector result is assigned back to m, so all the correctors added above stay
        // on the returned match.
        return m;
      });
  }
  /**
   * Derives an adverb from an adjective by suffix rules checked in order, with three irregular
   * words first. Without those, "simple" would give "simplely", "full" "fullly" and "good"
   * "goodly".
   */
  static String adjToAdv(String adj) {
    if (adj.equals("simple")) return "simply";
    if (adj.equals("full")) return "fully";
    if (adj.equals("good")) return "well";
    // A final y becomes "ily", e.g. "happy" gives "happily".
    if (adj.endsWith("y")) return adj.substring(0, adj.length() - 1) + "ily";
    // Example: "basic" gives "basically".
    if (adj.endsWith("ic")) return adj + "ally";
    // Drops the final e, e.g. "possible" gives "possibl" plus "y", which is "possibly".
    if (adj.endsWith("ble")) return adj.substring(0, adj.length() - 1) + "y";
    return adj + "ly";
  }

  /**
   * Reverses adjToAdv to give adjective candidates, which fixClauseAdvToAdj filters by tag. It
   * returns an empty list for words without an "ly" ending. The special cases come first: by the
   * rules below, "fully" would give "ful", "simply" would give "simp", and "dramatically" would
   * also give "dramatical".
   */
  private static List<String> advToAdj(String adv) {
    if (adv.equals("dramatically")) return List.of("dramatic");
    if (adv.equals("simply")) return List.of("simple");
    if (adv.equals("fully")) return List.of("full");
    // Example: "happily" takes substring(0, 4), "happ", plus "y", giving "happy".
    if (adv.endsWith("ily")) return List.of(adv.substring(0, adv.length() - 3) + "y");
    // Example: "possibly" takes "possibl" plus "e", giving "possible".
    if (adv.endsWith("bly")) return List.of(adv.substring(0, adv.length() - 1) + "e");
    // Returns both readings, e.g. "basically" (length 9) gives "basic" (first 5 characters) and
    // "basical" (first 7). This check must come before the plain "ly" rule below.
    if (adv.endsWith("ically")) return List.of(adv.substring(0, adv.length() - 4), adv.substring(0, adv.length() - 2));
    // Plain stripping, e.g. "quickly" gives "quick".
    if (adv.endsWith("ly")) return List.of(adv.substring(0, adv.length() - 2));
    return List.of();
  }
}
