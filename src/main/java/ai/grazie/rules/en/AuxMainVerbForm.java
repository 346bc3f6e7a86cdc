/*
 * Finds English clauses whose chain of auxiliaries and main verb has incompatible forms, such as a
 * modal before a finite verb, "be" before a base form or "have" before a non-participle, and
 * attaches messages and corrections to the match. The entry point is pattern(), which tries five
 * independent detectors. The largest, auxCompatibility, filters candidate predicates through many
 * antipatterns and then builds one AuxMainVerbForm per predicate. That object walks each auxiliary
 * together with the word that follows it in the chain, classifies the auxiliary and delegates to
 * the corrector builders. The builders share the auxiliary list, the predicate and the subject,
 * and some of them call back into checkAux for the next auxiliary, so that fixes for a whole chain
 * can be joined.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;

/**
 * Holds one predicate with its cop/aux dependents and its resolved subject, so that checkAux and
 * the corrector builders can look at neighbours in the chain without searching the tree again.
 */
class AuxMainVerbForm {
  /**
   * A word that may carry a finite VBP, VBZ or VBD reading. Such a word is taken as already
   * finite, which makes removing "be" a reasonable fix.
   */
  private static final NodePattern possiblyFinite = N.potentialPos("VB[PZD]");
  private static final NodePattern surpriseThat = N.lemma("surprise").withDependent("ccomp");
  /**
   * "go" directly followed by "to", as in "is going to", where dropping "be" would change the
   * meaning.
   */
  private static final NodePattern goingTo = N.lemma("go").directlyBefore(N.form("to"));
  /**
   * An auxiliary glued to a following negation token, as in the "do" of "don't". Correctors use it
   * to decide whether the "n't" must be moved or removed together with the auxiliary.
   */
  private static final NodePattern beforeContractedNot = N.noSpaceAfter().directlyBefore(
    EnglishTreePatterns.negation
  );
  /**
   * Coordinated auxiliaries such as "can and will go", with a cc after the first auxiliary and a
   * second auxiliary after that cc. These are excluded, because each auxiliary then governs the
   * verb on its own.
   */
  private static final NodePattern auxCcAux = N.and(CommonPatterns.possiblySkipDown(
    "advmod", N.withDependent("cc", N.after("FirstAux").markAs("CC")))
  ).withDependent("cop|aux|aux:pass", N.after("CC"));

  /**
   * A base-form predicate with a pronoun or proper-noun subject that directly follows
   * "have/has/had" and has no should/must. For this case auxCorrectors adds "to", turning "He has
   * go" into "He has to go".
   */
  private static final NodePattern suggestHaveTo = N.pos("VB").markAs("Predicate")
    .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("PRP|NNP"))
    .withDependent("aux", N.form("have|has|had").directlyBefore("Predicate"))
    .noDependents("aux", N.lemma("should|must"));
  /**
   * A word that can be a base verb or a modal and has no noun-like dependents. It is used to tell
   * whether the word after an auxiliary can stand on its own as the verb.
   */
  private static final NodePattern baseFormVerb = N.potentialPos("VB|MD")
    .noDependents("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case");
  /**
   * Letters, punctuation, letters, excluding apostrophe contractions, so that tokens like "e.g" or
   * "and/or" are kept out of the auxiliary chain.
   */
  private static final NodePattern wordInternalPunctuation = N.form("\\p{L}+\\p{P}+\\p{L}+").noForm("\\p{L}+['’`‘]+\\p{L}+");
  /**
   * "wend" with a subject, directly or through a conjunct. beCorrectors offers "went" for it.
   */
  private static final NodePattern wendWentTypo = N.form("wend")
    .and(CommonPatterns.possiblyConj(N.withDependent("nsubj.*")));
  /**
   * Predicates whose arguments fit only a passive reading. For these, the be-removal and gerund
   * suggestions in beCorrectors are skipped.
   */
  private static final NodePattern suggestOnlyPassive = NodePattern.or(
    PassiveToActive.hasPassiveLikeArguments,
    N.withDependent("nsubj:pass").withDependent("aux:pass").and(CommonPatterns.possiblySkipDown(
      "aux:pass", N.withDependent("aux")
    )),
    N.withDependent("conj", N.pos("VBN").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl|cop|aux|aux:pass"))
  );
  /**
   * Next words for which inflecting to the base form is not offered: "will", transitive verbs
   * lacking an object, and participles that fit only a passive reading.
   */
  private static final NodePattern skipBaseFormSuggestion = NodePattern.or(
    N.lemma("will"), EnglishValences.definitelyTransitive.noDependents("obj"), suggestOnlyPassive.pos("VBN")
  );

  /**
   * "have" used as a main verb, with an object or a to-infinitive. When an auxiliary "have" stands
   * directly before it, checkAux suggests dropping the auxiliary.
   */
  private static final NodePattern mainHaveVerb = N.form("have").andOr(
    N.withDependent("obj"),
    N.withDependent("xcomp", EnglishTreePatterns.withToMark)
  );

  /**
   * A word one edit away from "be" in an auxiliary-like position that is not tagged as a verb.
   * "he" and "we" are excluded unless they directly follow "will".
   */
  private static final NodePattern beTypo =
    N.withHeadRelation("cop|aux:pass|mark|nsubj").noPos("VB.*")
      .andNot(N.form("[hw]e").andNot(N.directlyAfter(N.form("will"))))
      .and(n -> Levenshtein.INSTANCE.distance(n.lowForm(), "be") == 1);

  /**
   * A non-verb word one edit away from "been", in an auxiliary or object position or under an
   * auxiliary "have".
   */
  private static final NodePattern beenTypo =
    NodePattern.or(N.withHeadRelation("cop|aux.*|obj"), N.withDependent("aux", N.lemma("have")))
      .noPos("VB.*")
      .and(n -> Levenshtein.INSTANCE.distance(n.lowForm(), "been") == 1);

  /**
   * Nouns that often take an infinitive after the copula, as in "the solution is reduce costs". In
   * auxCompatibility they block the report unless avoidActive holds.
   */
  private static final NodePattern toCopulaSubject = N.form("solution|option|strategy|tactics|approach|idea|thing|step");

  /**
   * A gerund is suggested after "be" unless the next word is itself a form of "be" whose head is
   * not a participle.
   */
  private static final NodePattern suggestGerundAfterBe = NodePattern.or(
    N.noLemma("be"),
    N.form("be.*").withHead("cop|aux|aux:pass", N.pos("VBN"))
  );

  /**
   * Shared message text for most reports from this class and its callers.
   */
  static final String INCOMPATIBLE_VERB_FORMS = "Incompatible verb forms";
  /**
   * A passive subject that repeats the object word. beCorrectors offers to turn the verb into a
   * participle and delete the object phrase.
   */
  private static final NodePattern subjectObjectDuplication =
    N.withDependent("obj", N.markAs("Obj")).withDependent("nsubj:pass", N.sameWordAs("Obj"));
  /**
   * Auxiliaries in the order findDependents returns them, which next() takes as sentence order.
   */
  private final List<Node> auxVerbs;
  /**
   * Position of every auxiliary in auxVerbs, plus the predicate mapped to auxVerbs.size().
   */
  private final Map<Node, Integer> indices = new HashMap<>();
  private final Node predicate;
  /**
   * May be null when no subject is found, even through a conjunct head. Several corrector builders
   * then offer fewer fixes.
   */
  private final @Nullable Node subject;

  AuxMainVerbForm(List<Node> auxVerbs, Node predicate) {
    this.auxVerbs = auxVerbs;
    this.predicate = predicate;

    // A predicate that is a conjunct without its own subject borrows the subject of its head, so
    // "He came and gone" still gets a subject.
    Node subject = EnglishTreePatterns.findSubject(predicate);
    this.subject = subject != null ? subject : predicate.hasHeadRelation("conj")
      ? EnglishTreePatterns.findSubject(Objects.requireNonNull(predicate.head()))
      : null;

    for (int i = 0; i < auxVerbs.size(); i++) {
      indices.put(auxVerbs.get(i), i);
    }
    // The predicate gets the index just past the last auxiliary, so every chain member has an
    // entry.
    indices.put(predicate, auxVerbs.size());
  }

  /**
   * Given auxVerbs [will, have, been] and predicate "going", next(have) is "been" and next(been)
   * is "going". Callers pass only members of auxVerbs.
   */
  private Node next(Node aux) {
    int index = indices.get(aux);
    return index == auxVerbs.size() - 1 ? predicate : auxVerbs.get(index + 1);
  }

  /**
   * Each alternative is traced under its own name. The first one that matches supplies the report.
   */
  static NodePattern pattern() {
    return NodePattern.or(
      auxCompatibility().trace("auxCompatibility"),
      haveComp().trace("haveComp"),
      haveBee().trace("haveBee"),
      beVb().trace("beVB"),
      canHas().trace("canHas")
    );
  }

  /**
   * Catches a noun predicate that is really a verb after a stray "be", as in "they will be crash".
   * The lambda keeps the match only when the noun reading is semantically unlikely with the
   * subject and the verb reading is likely. The fix deletes the marked "be".
   */
  private static NodePattern beVb() {
    return N.pos("NN").potentialPos("VB")
      .withDependent("cop", N.form("be").directlyBeforeHead().includeIntoReport().markAs("Be"))
      .withDependent("aux", EnglishTreePatterns.baseAux.markAs("Aux"))
      .noDependents("aux", N.after("Aux"))
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", N.markAs("Subj"))
      .and((pred, match) -> {
        Node subj = match.getMarkedNode("Subj");
        // The copy has only a VB reading, so the same subject can be tested against the verb
        // interpretation.
        Node vbPred = pred.copyWithForm(pred.form(), List.of(new Tree.Reading("VB", pred.lowForm())));
        return SemCompatibility.forSubject(pred, subj) == SemCompatibility.Unlikely &&
          SemCompatibility.forSubject(vbPred, subj) == SemCompatibility.Likely
          ? match : null;
      })
      .includeIntoReport()
      .correct(NodeCorrector.replace(NodePointer.marked("Be"), ""))
      .message(INCOMPATIBLE_VERB_FORMS);
  }

  /**
   * Finds "have" followed by a word one edit from "been", either as its direct object right after
   * it or as the word it serves as auxiliary for. The replacement comes from
   * typoReplacement("been") applied to the marked word.
   */
  private static NodePattern haveBee() {
    return N.lemma("have")
      .andOr(
        N.withDependent("obj", N.directlyAfterHead().and(beenTypo).markAs("Been")),
        N.withHead("aux", beenTypo.markAs("Been").noDependents("case|nmod.*|det"))
      )
      .and(NodePattern.markedNodeMatches("Been", EnglishTreePatterns.typoReplacement("been")));
  }

  /**
   * Flags a finite VBZ, VBD or VBN verb directly after a modal, as in "can has". It excludes "must
   * needs", a modal after a determiner, the name "May" and capitalized middles. "can have to"
   * loses "have to". Otherwise the verb is inflected to VBP, and a participle with no object also
   * gets "be " inserted, so "can broken" becomes "can be broken".
   */
  private static NodePattern canHas() {
    return NodePattern.or(
        N.pos("VBZ")
          .noHeadRelation("discourse")
          .andNot(N.inFormSequence(1, "must", "needs")),
        N.pos("VB[DN]").noPotentialPos("VB")
          .noHeadRelation("amod|advcl")
      ).noHeadRelation("cop|aux|aux:pass")
      .directlyAfter(N.form("can|could|may|might|will|would|shall|should|must")
        .andOr(
          N.pos("VB.?"),
          N.pos("MD").noPos("NN")
        )
        .andNot(N.directlyAfter(N.pos("DT")))
        .andNot(EnglishTreePatterns.mayName)
        .andNot(CommonPatterns.capitalizedMiddle))
      .andOr(
        N.lemma("have").directlyBefore(N.form("to")).directlyAfter(N.form("can"))
          .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1))),
        N.correct(NodeCorrector.inflect("VBP"))
          .andOptionally(N.pos("VBN")
            .andOr(
              N.noDependents("i?obj|obl")
                .andNot(N.withHead("acl:relcl", N.withHeadRelation("obl"))),
              N.withDependent("aux:pass")
            ).correct(NodeCorrector.insertBefore("be "))
          )
      )
      .message(INCOMPATIBLE_VERB_FORMS);
  }

  /**
   * The last auxiliary of the predicate begins with an apostrophe, as in "'ve" or "'s".
   */
  private static final NodePattern
    withLastAuxContracted = N.withDependent("aux", EnglishTreePatterns.startsWithApostrophe.markAs("Contracted"))
    .noDependents("aux", N.after("Contracted"));

  /**
   * Shapes where the main verb may be elided or misparsed: "so/neither/than" constructions,
   * subjectless conjuncts, comparative or "do" adverbial clauses, plural nouns parsed as verbs,
   * and trailing participles in "as", relative or adverbial clauses. A match stops NeedsBase
   * classification.
   */
  private static final NodePattern possibleVerbEllipsis = NodePattern.or(
    N.withDependent(".*", N.form("so|neither|than")),
    N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").withHeadRelation("conj"),
    N.withHeadRelation("advcl").andOr(
      N.withDependent("mark", N.form("than")),
      N.lemma("do")
    ),
    N.withDependent("aux").potentialPos("NNS")
      .withHead(N.withHeadRelation("obl")
        .withPrevSibling(N.withHeadRelation("obj"))
      ),
    N.pos("VB[GN]").afterHead()
      .andOr(
        N.withDependent("mark", N.form("as")),
        N.withHeadRelation("acl:relcl"),
        N.withHeadRelation("advcl").withPrevSibling(N.pos("NN.*"))
      ).andNot(withLastAuxContracted)
      .andNot(N.pos("VBD").withDependent("aux", N.form("do")).noDependents("mark", N.form("as")))
  );
  /**
   * Any match makes classify return null for base-requiring auxiliaries. This covers ellipsis,
   * "wont/want" confusion, "must needs" before a verb, and a subject determiner followed by a
   * clausal complement.
   */
  private static final NodePattern baseAntipatterns = NodePattern.or(
    possibleVerbEllipsis,
    N.withDependent("aux", NodePattern.or(
      WordConfusion.wontWant,
      N.inFormSequence(0, "must", "needs").withNeighbor(2, N.pos("VB"))
    )),
    N.directlyAfter(N.pos("DT").withHeadRelation("nsubj")).withDependent("ccomp")
  );

  /**
   * A word that can be a passive participle, excluding forms like "come"/"been" that are identical
   * in other tenses.
   */
  private static final NodePattern couldBePassiveParticiple =
    N.potentialPos("VBN").noForm("come|become|been")
      .andNot(N.form("overcome").withDependent("obj"));

  /**
   * An adjective, adverb or noun that may be the head of a copula rather than a verb.
   */
  private static final NodePattern possibleCopulaHead = N.potentialPos("NN.*|JJ.*|RB.*")
    .andNot(EnglishTreePatterns.unlikelyToBeNoun)
    .andNot(PassiveToActive.hasPassiveLikeArguments.form("cause"))
    .noDependents("advmod", N.form("recently|completely|yet"));

  /**
   * Subjects like "all that glitters" or "everything you need", after which a bare verb is
   * grammatical. Without this, those verbs would be reported.
   */
  private static final NodePattern withImperativeAllowingSubject = N.withDependent(
    "nsubj(:pass|:outer)?|csubj(:pass)?",
    NodePattern.or(
      NodePattern.or(
        N.form("all|what|(any|every)?thing"),
        N.noPos()
      ).withDependent("acl:relcl"),
      N.pos("NNP?").withDependent("det", N.form("all"))
    )
  );
  /**
   * Evaluated on the word after a "be" auxiliary, with that auxiliary marked as "Aux". Any match
   * suppresses the be-branch report in checkAux.
   */
  private static final NodePattern beAntipatterns = NodePattern.or(
    withImperativeAllowingSubject,
    N.lemma("be").withHead("cop", withImperativeAllowingSubject),
    EnglishTreePatterns.itsConfusion,
    EnglishTreePatterns.imperativePossible,
    EnglishTreePatterns.vbAposS,
    couldBePassiveParticiple.withDependent("cop|aux|aux:pass"),
    N.withDependent("case"),
    possibleCopulaHead.noDependents("advmod", EnglishTreePatterns.negation.before("Aux")),
    EnglishTreePatterns.unlikelyToBeVerb,
    NodePattern.markedNodeMatches("Aux", NodePattern.or(
      N.directlyAfter(CommonPatterns.noSpaceHyphen),
      WordSeparation.mayBe,
      EnglishTreePatterns.clausalCopula,
      // The result's wonderful
      EnglishTreePatterns.startsWithApostrophe.and(ToggleContraction.possiblyContractedDoes),
      WordConfusion.wereWeTypo,
      CommonPatterns.firstChildPhrase.withHead("cop", NodePattern.or(
        N.withHeadRelation("parataxis|ccomp|csubj"),
        N.withHeadRelation("acl:relcl").and(CommonPatterns.severalDependents("cop"))
      )).trace("misattached cop")
    ))
  );

  /**
   * Evaluated on a modal after "be", with "be" marked. It covers hyphens, determiners or adjective
   * modifiers after "be", and clausal copulas, where "is may" or "be can" are likely misparses.
   */
  private static final NodePattern beModalAntipatterns = NodePattern.or(
    N.directlyBefore(CommonPatterns.HYPHEN_NODE),
    N.withHeadRelation("cop|aux|aux:pass").and(NodePattern.markedNodeMatches("Be", N.directlyBefore(N.withHeadRelation("det")))),
    NodePattern.markedNodeMatches("Be", NodePattern.or(
      N.directlyBefore(N.pos("JJ.*").withHeadRelation("amod")),
      EnglishTreePatterns.clausalCopula
    ))
  );

  /**
   * A gerund-like noun directly before a noun that is its head, which the parser may have read as
   * a verb.
   */
  private static final NodePattern misparsedCompound =
    WordSeparation.nounLikeGerund
      .directlyBefore(N.pos("NN.*").directlyAfterHead());

  /**
   * Evaluated on the word after "have" with "Aux" marked. A match stops classify from returning
   * Have, covering "to have", "have to", "have somebody do", relative-clause attachments and other
   * misparses.
   */
  private static final NodePattern haveAntipatterns = NodePattern.or(
    N.withHead("cop|aux|aux:pass",
               N.withDependent("aux", N.form("have|has|had"))
                 .noDependents("cop|aux|aux:pass", N.before("Aux"))
                 .withHeadRelation("acl:relcl")
                 .withDependent("nsubj")
                 .noDependents("i?obj")
    ),
    N.directlyAfter(N.form("to")), //continue to have lived
    NodePattern.markedNodeMatches("Aux", N.directlyBefore(N.form("to"))), //have to want to
    N.withHead("acl:relcl", ROOT.andNot(EnglishTreePatterns.clause)),
    N.potentialPos("JJ").noDependents("obj").directlyAfter("Aux"), //this will have outdated typing
    N.pos("VBP?")
      .andOr(
        N.directlyAfter(N.pos("NN.*")).trace("have somebody do something"),
        N.markAs("Base").withHead("cop|aux|aux:pass", N.withDependent("mark", N.form("to").between("Aux", "Base"))).trace("Y have to be VBed")
      ),
    N.potentialPos("JJR").withDependent("obj"),
    N.form("ringed"),
    misparsedCompound,
    EnglishTreePatterns.verbsMissingNounPosTags.noForm("do").noDependents("obj"),
    N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.form("that|who|which")),
    N.withDependent("advmod", N.form("better")),
    N.potentialPos("NN.*").directlyBefore(N.pos("CD")),
    N.markAs("Next").withDependent("discourse", N.between("Aux", "Next")),
    N.withHead("cop|aux|aux:pass", withImperativeAllowingSubject),
    N.inFormSequence(0, "double", "the")
  );

  /**
   * Cases where "be" followed by "do" is not an error, such as "may be", wh-questions and clausal
   * copulas.
   */
  private static final NodePattern beDoAntiPatterns = NodePattern.or(
    WordSeparation.mayBe,
    N.withHead("cop|aux|aux:pass", N.withDependent(".*",
                                                                                Questions.whWord)),
    EnglishTreePatterns.clausalCopula
  );

  /**
   * "'s" right after an uppercase token, possibly a plural like "CD's" rather than "is" or "has".
   */
  private static final NodePattern possiblePlural = EnglishTreePatterns.apostropheS.directlyAfter(CommonPatterns.upperCase);

  /**
   * Collects every predicate with at least one cop/aux dependent, marking the first as "FirstAux".
   * It drops the predicate if any auxiliary is quoted, capitalized, slashed, after its head, or
   * cannot be a verb. After many other antipatterns, the lambda runs the per-auxiliary checks.
   */
  private static NodePattern auxCompatibility() {
    // "do" that may be a main verb before a noun or gerund, as in "we do research". Then the
    // predicate is not a verb needing a base form.
    NodePattern possiblyMainDo = N
      .markAs("Finite")
      .withDependent("aux", N.lemma("do").markAs("Do"))
      .noDependents("nsubj", N.between("Do", "Finite"))
      .noDependents("advmod", EnglishTreePatterns.negation)
      .noDependents("xcomp")
      .andOr(
        N.withDependent("advmod", N.pos("RB.*").between("Do", "Finite")),
        N.noDependents("i?obj", N.afterHead()),
        N.withHead("acl:relcl", CommonPatterns.skipUp("nmod", ROOT))
      ).potentialPos("NN.*|VBG");

    // The "will" of "at will", which is a noun.
    NodePattern willAmbiguity = N.inFormSequence(1, "at", "will");
    return N.withDependent("cop|aux|aux:pass", N.markAs("FirstAux"))
      .noDependents("cop|aux|aux:pass", NodePattern.or(
        CommonPatterns.capitalizedMiddle,
        EnglishTreePatterns.wordSlashWord,
        CommonPatterns.quotedWord,
        willAmbiguity,
        N.afterHead(),
        EnglishTreePatterns.afterAposOrQuote,
        EnglishTreePatterns.beforeAposOrQuote,
        N.noPotentialPos("VB.*|MD").noForm("ca|wo")
          .andNot(beTypo).andNot(beenTypo)
      ))
      .andNot(auxCcAux)
      .andOr(
        N.noPos("VB.*"),
        NodePattern.not(CommonPatterns.capitalizedMiddle)
      )
      .andNot(possiblyMainDo)
      .noDependents("acl:relcl|compound|nummod")
      .andNot(N.pos("VBN").withDependent("obl:npmod", N.potentialPos("VBP?")).directlyBefore(N.pos("NN.*")))
      .andNot(N.inFormSequence(0, "fed", "ex"))
      .andNot(N.withDependent("expl").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
        .and(CommonPatterns.severalDependents("cop")))
      .andNot(N.pos("VBG").andOr(
        NodePattern.not(CommonPatterns.possiblyConj(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))),
        N.anyMatchUntil("FirstAux", CommonPatterns.comma)
      )).noForm("thanks|bollocks")
      .noMatchUntil("FirstAux", NodePattern.or(wordInternalPunctuation, N.withHeadRelation("advmod").noPos()))
      .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
      .andNot(N.noSpaceBefore().directlyAfter(CommonPatterns.HYPHEN_NODE))
      .andNot(ROOT.directlyAfter(CommonPatterns.ellipsis))
      .noDependents("det|advmod", N.form("no"))
      .noDependents("csubj", N.beforeHead().withDependent("nsubj", Questions.whWord))
      .and((predicate, match) -> {
        // A fresh sequence is built per match, so subject and index state never leak between
        // predicates. Auxiliaries are checked in order and the first one that reports wins. All
        // auxiliaries are recorded as touched.
        List<Node> auxVerbs = predicate.findDependents("cop|aux|aux:pass");
        AuxMainVerbForm sequence = new AuxMainVerbForm(auxVerbs, predicate);
        for (Node verb : auxVerbs) {
          NodeMatch result = sequence.checkAux(verb, match);
          if (result != null) {
            return result.withTouchedNodes(auxVerbs);
          }
        }
        return null;
      })
      .andNot(CommonPatterns.beforeSlashOrParenth)
      .noDependents("advcl", EnglishTreePatterns.argumentParsedAsAdvcl)
      .noDependents(N.beforeHead().after("FirstAux").form("since|when").trace("misparsed mark"))
      .andNot(N.form("do").withDependent("cop").withDependent("nsubj", N.lemma("note")).trace("the note Do"))
      .andNot(CommonPatterns.possiblySkipUp("cop|aux|aux:pass",
        EnglishTreePatterns.apostropheS.noSpaceBefore().directlyAfter(PUNCT)
      ).trace("possibly possessive 's"))
      .andNot(N.pos("VBG").and(NodePattern.markedNodeMatches("FirstAux", N.form("is|was")))
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("NN.*").noDependents("det", N.noForm("the")))
        .noDependents("cop|aux|aux:pass", NodePattern.not(N.alreadyMarkedAs("FirstAux")))
        .trace("seeing is believing")) // seeing is believing -> seeing is be living
      .andNot(N.potentialPos("VB")
        .withDependent("cop|aux|aux:pass", N.lemma("be"))
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", toCopulaSubject)
          .andNot(avoidActive)
          .trace("missing infinitive to")
      );
  }

  /**
   * NeedsBase is for auxiliaries that take a bare verb (modals, "do"), Be needs a participle or
   * gerund, and Have needs a past participle.
   */
  private enum AuxKind { NeedsBase, Be, Have }

  /**
   * Returns null when the auxiliary should not be checked at all, either because a matching
   * antipattern says the construction is likely fine or because the auxiliary fits none of the
   * kinds.
   */
  @Nullable
  private AuxKind classify(Node aux, Node next) {
    if (EnglishTreePatterns.baseAux.matches(aux)) {
      return baseAntipatterns.matches(predicate) ? null : AuxKind.NeedsBase;
    }
    if (possiblePlural.matches(aux)) return null;
    if (aux.hasLemma("be")) return AuxKind.Be;
    // A token that also has a "will" lemma reading is not treated as "have". haveAntipatterns is
    // matched on the next word with this auxiliary marked as "Aux".
    if (aux.hasLemma("have") && !aux.hasLemma("will") && haveAntipatterns.match(next, NodeMatch.EMPTY.withMarkedNode("Aux", aux)) == null) {
      return AuxKind.Have;
    }
    return null;
  }

  /**
   * Returns the match enriched with a message, reported nodes and correctors when the pair (aux,
   * next) is incompatible, or null when it is acceptable. The guards come first, and each returns
   * null to skip the pair.
   */
  @Nullable
  private NodeMatch checkAux(Node aux, NodeMatch match) {
    Node next = next(aux);

    // "can" or "will" whose subject is not a noun, pronoun or verb is skipped, because the
    // auxiliary itself may be misread.
    if (aux.hasForm("can|will") && subject != null && !subject.hasPos("NN.*|PRP|VB.*")) {
      return null;
    }

    // "may be" two words after the auxiliary makes the following verb ambiguous.
    if (WordSeparation.mayBe.matches(next.nextNode())) {
      return null;
    }

    // They all have lead.
    if (next.posReadings().isEmpty()) return null;

    // A non-verb predicate is reported only in the "do" + adjective case, for example "They don't
    // ready".
    if (next == predicate) {
      if (EnglishTreePatterns.afterAposOrQuote.matches(next)) return null;

      if (!next.hasPos("VB.*")) {
        if (!isNonBeCopula(aux, next)) return null;
      }
    }

    AuxKind kind = classify(aux, next);
    if (kind == null) return null;

    // A base-requiring auxiliary is followed by something that is not a bare verb when tagged in
    // isolation, by a modal that is not the predicate ("will can go"), or by "will".
    if (kind == AuxKind.NeedsBase && (
      !next.tagIndependently().hasPos("VB")
      || (next.hasPos("MD") && next != predicate) || next.hasForm("will")
    )) {
      // "do" whose adjective head follows it gets the "be" suggestion, and the report spans from
      // the auxiliary to the adjective.
      if (isNonBeCopula(aux, next)) {
        return match
          .withMessage("Did you mean the verb 'be'?")
          .withCorrectors(finiteAuxToBe(aux))
          .withReportedRange(aux.startOffset(), next.endOffset(), aux.tree());
      }
      match = match.withMessage(INCOMPATIBLE_VERB_FORMS).withReportedNode(next, ReportingKind.Hover);
      // "can have to go" becomes "can go" by deleting "have" and "to" together.
      if (aux.hasForm("can") && next.hasLemma("have") && next.nextNode() != null && next.nextNode().hasForm("to")) {
        return match.withCorrector(NodeCorrector.replaceNodes(next, next.neighbor(1), ""));
      }
      // "do be" is merged into a single inflected "be". "do" before a later modal adopts the
      // modal, as in "did can" to "could".
      if (aux.hasLemma("do")) {
        if (next.hasLemma("be")) {
          return match.withCorrector(doBeCorrector(aux, next));
        }
        // Requires at least one token between "do" and the modal, such as the "n't" of "don't
        // can".
        if (next != aux.nextNode() && baseFormVerb.matches(next)) {
          match = replaceDoWithNext(match, aux, next);
        }
      }
      return match.withCorrectors(baseFormCorrectors(aux, next));
    }

    if (kind == AuxKind.Be) {
      // "is doing" used as an auxiliary pair. The predicate is offered with "be" removed or
      // inflected as a gerund, unless it is a non-progressive verb.
      if (isBeDo(aux, next) && !beDoAntiPatterns.matches(aux)) {
        return match.withCorrector(subject != null && predicate.hasPos("VB") ? removeBe(aux, next) : null)
          .withCorrectors(NonProgressive.noSuggestions.matches(predicate) ? List.of() : auxCorrectors(aux, next, "VBG"))
          .withMessage("Auxiliary 'do' should not be placed after auxiliary 'be'");
      }
      // Verbs that reject the progressive, like "is knowing", are fixed by removing "be".
      if (next == predicate && NonProgressive.prohibit.matches(next)) {
        return match.withCorrector(removeBe(aux, next))
          .withMessage("'" + next.lemmaReadings().getFirst() + "' is usually not used in '-ing' form");
      }
      // "be" before a modal, as in "is can". The fix deletes "be" and also a directly following
      // negation token.
      if (next != predicate && next.hasPos("MD") && beModalAntipatterns.match(next,
        match.withMarkedNode("Be", aux)) == null) {
        return match.withMessage("Excessive " + aux.quotedPresentableText() + "?")
          .withCorrector(NodeCorrector.replaceNodes(aux,
            EnglishTreePatterns.negation.matches(aux.nextNode()) ? aux.nextNode() : aux, ""));
      }
      // Reports "be" followed by a non-gerund that is not adjective-like. "'s" before a participle
      // is excluded because it may be "has".
      if (!next.hasPos("VBG") && !EnglishTreePatterns.verbsMissingAdjPosTags.matches(next) &&
        !(next.hasPos("VBN") && EnglishTreePatterns.apostropheS.matches(aux)) &&
        beAntipatterns.match(next, match.withMarkedNode("Aux", aux)) == null) {
        List<NodeCorrector> correctors = beCorrectors(aux, next);
        match = match.withCorrectors(correctors);
        // A glued "'s" that already lies in a reported range gets its report widened to every
        // change range and to the word it is attached to, so the highlight covers what the fixes
        // rewrite.
        if (EnglishTreePatterns.startsWithApostrophe.noSpaceBefore().matches(aux)
          && match.withAnchor(predicate).reportedRanges().stream()
          .anyMatch(r -> r.containsInclusive(aux.startOffset()))) {
          for (NodeCorrector corrector : correctors) {
            match = match.withReportedRange(corrector.calcChangeRange(), aux.tree());
          }
          match = match.withReportedNode(aux.prevNode());
        }
        return match.withMessage(INCOMPATIBLE_VERB_FORMS).withReportedNode(next, ReportingKind.Hover);
      }
    }

    // "have" followed by anything but a past participle. Doubled "have have" with an object also
    // gets "remove the auxiliary".
    if (kind == AuxKind.Have && !next.hasPos("VBN")) {
      if (next == aux.nextNode() && mainHaveVerb.matches(next)) {
        match = match.withCorrector(NodeCorrector.removeNode(aux));
      }
      return match
        .withMessage(INCOMPATIBLE_VERB_FORMS)
        .withCorrectors(auxCorrectors(aux, next, "VBN"))
        .withReportedNode(next, ReportingKind.Hover);
    }

    return null;
  }

  /**
   * Replaces "do" with the "be" form that agrees with the subject in the tense of the existing
   * "be", then deletes the old "be". A negation glued after that "be" moves onto the new form.
   * Returns null unless a subject is known and "do" opens the chain.
   */
  @Nullable
  private NodeCorrector doBeCorrector(Node auxDo, Node auxBe) {
    if (subject != null && auxDo == auxVerbs.getFirst()) {
      Node nt = beforeContractedNot.matches(auxBe) ? auxBe.neighbor(1) : null;
      String be = VerbInflectionNumber.from(predicate, subject).sameTense(auxBe).inflectBe();
      return NodeCorrector.replace(auxDo, be + (nt != null ? nt.lowForm() : ""))
        .join(NodeCorrector.replaceNodes(auxBe, nt != null ? nt : auxBe, ""));
    } else {
      return null;
    }
  }

  /**
   * "be" directly followed in the chain by an auxiliary "do", as in "is do".
   */
  private boolean isBeDo(Node aux, Node next) {
    return next.hasLemma("do") && next != predicate && aux.hasLemma("be");
  }

  private static NodePattern haveComp() {
    NodePattern havePattern = N.lemma("have").pos("VB[ZPD]?").noLemma("will");
    return N.pos("VBG?").noPos("VBN")
      .andOr(
        N.withHeadRelation("ccomp|xcomp")
          .directlyAfter(havePattern.withHeadRelation("root|ccomp").noDependents("obj")),
        ROOT.withDependent("aux", havePattern.directlyBeforeHead())
      )
      .andNot(misparsedCompound)
      .andNot(EnglishTreePatterns.unlikelyToBeVerb)
      .and((node, match) -> {
        // Both alternatives require "have" right before the node, so the previous token is that
        // "have".
        Node have = node.neighbor(-1);
        return match.withCorrectors(new AuxMainVerbForm(List.of(have), node).auxCorrectors(have, node, "VBN"));
      })
      .andOptionally(N.pos("VB").correct(NodeCorrector.insertBefore("to ")))
      .and((node, match) -> match.withMessage(INCOMPATIBLE_VERB_FORMS));
  }

  /**
   * Reports both words and rewrites "do" as the modal that follows it, deleting the modal. Past
   * "did" plus "can" yields "could". "don't can" becomes "can’t", with the negation token replaced
   * as well.
   */
  private static NodeMatch replaceDoWithNext(NodeMatch match, Node aux, Node next) {
    match = match.withReportedNodes(aux, next);
    String replacement = aux.hasPos("VBD") && next.hasLemma("can") ? "could" : next.lowForm();
    if (beforeContractedNot.matches(aux)) {
      match = match.withReportedNode(aux.nextNode());
      if ("can".equals(replacement)) {
        return match.withCorrector(
          NodeCorrector.replaceNodes(aux, aux.neighbor(1), "can’t")
            .join(NodeCorrector.removeNode(next))
        );
      }
    }
    return match.withCorrector(NodeCorrector.replace(aux, replacement)
      .join(NodeCorrector.removeNode(next)));
  }

  /**
   * "do" whose head is the following adjective rather than a verb, which means "be" was intended.
   */
  private static boolean isNonBeCopula(Node aux, Node next) {
    return next == aux.head() && !next.hasPos("VB.*") && next.hasPos("JJ.*") && aux.hasLemma("do");
  }

  /**
   * Builds fixes for a base-requiring auxiliary followed by a wrong form. Typo shortcuts come
   * first. Then come the base-form inflection (joined to any fixes for later auxiliaries),
   * "be"/"have" insertion or "be" replacement, and removal of a redundant middle auxiliary.
   * "wish"/"become" for "will" is the last resort.
   */
  private List<NodeCorrector> baseFormCorrectors(Node aux, Node next) {
    // "will becoming" becomes "will be coming".
    if (next.lowForm().equals("becoming")) {
      return List.of(NodeCorrector.replace(next, "be coming"));
    }

    Node afterAux = aux.nextNode();
    if (beTypo.matches(afterAux)) {
      // The be-typo directly after the auxiliary is corrected in preference to any inflection.
      return List.of(NodeCorrector.replace(afterAux, "be"));
    }
    if (next != afterAux && beTypo.matches(next)) {
      return List.of(NodeCorrector.replace(next, "be"));
    }

    // Checks next as an auxiliary of its own, so that fixes later in the chain can be combined
    // with this one.
    List<NodeCorrector> nextCorrectors = next == predicate ? List.of() : nextAuxCorrectors(next);

    List<NodeCorrector> result = new ArrayList<>();
    if (!skipBaseFormSuggestion.matches(next)) {
      // Only fixes starting at or after the end of next are joined, so they cannot overlap the
      // inflection of next.
      result.addAll(joinWithNextFixes(NodeCorrector.inflect(next, "VB.*", "VB"), filterAfter(nextCorrectors, next.endOffset())));
    }
    if (predicate == next && !next.hasLemma("please")) {
      if (aux.hasLemma("do")) {
        // For "do" before the predicate, "be" is offered unless the verb is non-progressive and
        // cannot be read as a participle.
        if (!NonProgressive.noSuggestions.matches(next) || next.tagIndependently().hasPos("VBN")) {
          result.addAll(finiteAuxToBe(aux));
        }
      } else if (next.tagIndependently().hasPos("VB[NG]")) {
        result.addAll(insertBeOrHave(aux, next));
      }
    }

    // With three chain members where the third is a usable base verb, as in "will can go", the
    // middle one can be dropped. If the first auxiliary follows the subject, it can be dropped
    // instead.
    if (next != predicate) {
      Node overNext = next(next);
      if (baseFormVerb.matches(overNext)) {
        boolean isNextNegated = beforeContractedNot.matches(next);
        if (!isNextNegated) {
          result.add(NodeCorrector.removeNode(next));
        }
        if (subject != null && aux.isAfter(subject) && baseFormVerb.matches(aux) && !EnglishTreePatterns.negation.matches(afterAux)) {
          result.addAll(joinWithNextFixes(NodeCorrector.removeNode(aux), filterAfter(nextCorrectors, next.startOffset())));
        }
        // A middle auxiliary with glued "n't" is removed together with its negation, which moves
        // to the first auxiliary.
        if (isNextNegated) {
          result.add(removeNegatedNext(aux, next));
        }
      }
    }

    if (result.isEmpty() && next.hasForm("will")) {
      return List.of(NodeCorrector.replace(next, next == predicate ? "wish" : "become"));
    }

    return result;
  }

  /**
   * Deletes the next auxiliary and its negation token and, when ToggleContraction gives a
   * contracted negative form for the first auxiliary, replaces the first auxiliary with it. An
   * auxiliary already glued to a negation is left unchanged.
   */
  private static NodeCorrector removeNegatedNext(Node aux, Node next) {
    NodeCorrector removeNext = NodeCorrector.removeNode(next)
      .join(NodeCorrector.removeNode(next.neighbor(1)));
    String contracted = ToggleContraction.contractNegation(aux.lowForm());
    if (contracted != null && !beforeContractedNot.matches(aux)) {
      removeNext = removeNext.join(NodeCorrector.replace(aux, contracted));
    }
    return removeNext;
  }

  /**
   * Keeps correctors whose change starts at or after offset.
   */
  private static List<NodeCorrector> filterAfter(List<NodeCorrector> correctors, int offset) {
    return correctors.stream().filter(c -> c.calcChangeRange().start() >= offset).toList();
  }

  /**
   * With fixes [f1, f2] for later words, the result is [c+f1, c+f2]. With none, it is just [c].
   */
  private static List<NodeCorrector> joinWithNextFixes(NodeCorrector corrector, List<NodeCorrector> fixesForNext) {
    return fixesForNext.isEmpty() ? List.of(corrector) :
      fixesForNext.stream().map(c -> corrector.join(c)).toList();
  }

  /**
   * Reuses checkAux with an empty match. The recursion moves one step toward the predicate per
   * call, so it ends within the chain length.
   */
  private List<NodeCorrector> nextAuxCorrectors(Node next) {
    NodeMatch match = checkAux(next, NodeMatch.EMPTY);
    if (match == null) return List.of();
    return match.correctors();
  }

  /**
   * A gerund, or a participle without objects after an auxiliary other than "may/might", takes
   * "be". A participle with an object, or any participle after "may/might", takes "have". For
   * example "can done" becomes "can be done" and "might seen it" becomes "might have seen it".
   * "can" with "have" gets no suggestion.
   */
  private static List<NodeCorrector> insertBeOrHave(Node aux, Node next) {
    String toInsert = next.hasPos("VBG") || !next.hasDependent("i?obj") && !aux.hasForm("may|might")
      ? "be" : "have";
    if ("have".equals(toInsert) && aux.hasLemma("can")) return List.of();

    // When a subject or "never" sits between auxiliary and verb, as in "can it done", the word
    // goes right before the verb. Otherwise it goes after the auxiliary or its glued negation.
    if (next.hasPos("VBG") || aux.nextUntil(next).anyMatch(n -> n.hasForm("never")
                                                                || n.hasHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))) {
      return List.of(NodeCorrector.insertBefore(next, toInsert + " "));
    }

    return List.of(NodeCorrector.insertAfter(
      EnglishTreePatterns.negation.matches(aux.nextNode()) ? Objects.requireNonNull(aux.nextNode()) : aux,
      " " + toInsert
    ));
  }

  /**
   * Swaps a finite "do" for the form of "be" that agrees with the subject, in the tense of "do".
   * This applies only when the predicate is a gerund/adjective or a transitive participle. The
   * contracted form for "am" is "am not", replacing both tokens.
   */
  private List<NodeCorrector> finiteAuxToBe(Node aux) {
    if (subject != null && aux.hasPos("VB[ZDP]") && suggestBeAux.matches(predicate)) {
      String be = VerbInflectionNumber.from(predicate, subject).sameTense(aux).inflectBe();
      if (beforeContractedNot.matches(aux) && "am".equals(be)) {
        return List.of(NodeCorrector.replaceNodes(aux, aux.neighbor(1), "am not"));
      }
      return List.of(NodeCorrector.replace(aux, be));
    } else {
      return List.of();
    }
  }

  /**
   * Verbs that normally are not passive. This blocks the participle suggestion after "be" and
   * favours removing "be" for singular subjects.
   */
  static final NodePattern nonPassive = NodePattern.or(
    N.lemma("go|seem|keep|try|occur|happen|arise|exist|result|belong|differ|talk"),
    N.lemma("lack|suffer"),
    N.lemma("disappear|work"),
    N.lemma("begin"),
    N.lemma("consist").withDependent("obl", N.withDependent("case", N.form("of"))),
    N.lemma("depend").noDependents("obl", N.form("(up)?on").noDependents()),
    N.lemma("agree").noDependents("nsubj.*", N.form("it")),
    N.lemma("know").noDependents("nsubj.*|expl", N.form("it"))
      .noDependents("obl")
      .noDependents("xcomp|advcl", EnglishTreePatterns.withToMark),
    N.lemma("forget|tend").withDependent("advcl|xcomp", EnglishTreePatterns.withToMark)
  );

  /**
   * Predicates for which dropping "be" to make an active finite verb is not suggested, because
   * meaning or valency would change or the subject fits poorly.
   */
  private static final NodePattern avoidActive = NodePattern.or(
    goingTo,
    N.lemma("know|seem").noDependents("ccomp|obj|expl"),
    surpriseThat, Semantics.useSupposeTo, Semantics.rareIntransitiveMeaning,
    NonProgressive.useFor,
    EnglishValences.lacksObligatoryArguments,
    N.withDependent("nsubj:pass", N.markAs("Subj")).and(SemCompatibility.Unlikely
      .between(SemCompatibility.Relation.Subject, NodePointer.anchor(), NodePointer.marked("Subj")))
  );

  /**
   * Predicates after which "do" is likely a mistaken "be": gerunds and adjectives, except when a
   * conjunct is of a different kind, and transitive participles.
   */
  private static final NodePattern suggestBeAux = NodePattern.or(
    N.pos("VBG|JJ.*").noDependents("conj", N.noPos("VBG|JJ.*")),
    N.potentialPos("VBN").and(EnglishValences.definitelyTransitive)
  );

  /**
   * A verb carrying noun-like dependents. Noun replacements are offered for it.
   */
  private static final NodePattern suggestNounCopulaHeads = N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case")
    .noDependents("obj");

  /**
   * When any adjective or noun replacement exists, these predicates get only those and no
   * verb-form fixes.
   */
  private static final NodePattern onlyCopulaSuggestions = NodePattern.or(
    EnglishTreePatterns.unlikelyToBeVerb,
    N.withDependent("obl", N.withDependent("case", N.form("than"))),
    N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case")
  );
  /**
   * Keyed by lemma, and looked up through replaceByMap.
   */
  static final Map<String, List<String>> verbsToAdjectives =
    WordSet.multiValueMap(WordSet.loadLines("en/words/verbs_to_adjectives.txt"));

  /**
   * Collects every alternative fix for "be" followed by a wrong form. fixAgreement is appended to
   * changes that leave the first auxiliary carrying the agreement, and the order of additions is
   * the order of suggestions.
   */
  private List<NodeCorrector> beCorrectors(Node be, Node next) {
    NodeCorrector fixAgreement = fixAgreement(be);

    //bees and pasta be delicious
    List<NodeCorrector> result = new ArrayList<>();

    if (next == predicate) {
      if (wendWentTypo.matches(next)) {
        // "is wend" becomes "went", dropping "be".
        result.add(NodeCorrector.replace(next, "went").join(NodeCorrector.removeNode(be)));
      }
      result.addAll(replaceByMap(next, verbsToAdjectives));
      if (suggestNounCopulaHeads.matches(next)) {
        result.addAll(replaceByMap(next, UnexpectedVerb.verbsToNouns));
      }
      if (!result.isEmpty() && onlyCopulaSuggestions.matches(next)) {
        return result;
      }
      // "It was bought it" offers the participle plus deletion of the repeated object phrase.
      NodeMatch match = subjectObjectDuplication.match(next);
      if (match != null) {
        Node obj = match.getMarkedNode("Obj");
        result.add(NodeCorrector.inflect(next, "VB.*", "VBN").join(fixAgreement)
          .join(NodeCorrector.replaceNodes(obj.phraseStart(), obj.phraseEnd(), "")));
      }
    }
    if (next.tagIndependently().hasPos("VB") && EnglishTreePatterns.apostropheS.matches(be)) {
      // A contracted "'s" before a bare verb becomes "'d", keeping the original apostrophe
      // character, so "He's go" becomes "He'd go".
      result.add(NodeCorrector.replace(be, be.form().charAt(0) + "d"));
    }
    // A next word glued to "n't" is not inflected or removed by itself, since that would split the
    // contraction.
    boolean mayChangeNext = !beforeContractedNot.matches(next);
    boolean suggestVbn = suggestVbn(next, be) && !nonPassive.matches(next);
    if (suggestVbn && mayChangeNext) {
      result.add(NodeCorrector.inflect(next, "VB.*", "VBN").join(fixAgreement));
    }
    boolean doubleBe = next.hasLemma("be");
    if (next != predicate || !suggestOnlyPassive.matches(predicate)) {
      if (!NonProgressive.noSuggestions.matches(next)) {
        if (doubleBe) {
          // "being" plus another "be" with no subject gets no suggestions at all.
          if (be.hasForm("being") && !predicate.hasDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")) {
            return List.of();
          }
          // Adjacent present and past, as in "is was", keep the second verb.
          boolean presentPast = be.nextNode() == next && be.hasPos("VB[PZD]") && next.hasPos("VBD");
          // The first "be" is dropped for non-adjacent "be ... be", when next cannot change, or
          // for present-past pairs.
          if (be.hasForm("be") && next.hasForm("be") && be.nextNode() != next || !mayChangeNext || presentPast) {
            result.add(NodeCorrector.removeNode(be));
          }
          if (mayChangeNext && !presentPast) {
            result.add(NodeCorrector.removeNode(next).join(fixAgreement));
          }
        }
        if (mayChangeNext && be.hasPos("VB[ZPDN]") && suggestGerundAfterBe.matches(next)) {
          result.add(NodeCorrector.inflect(next, "VB.*", "VBG").join(fixAgreement));
        }
      }
      // Turning the predicate into a finite verb without "be" is offered only for single "be" and
      // when the predicate is not in avoidActive.
      if (!doubleBe && suggestRemovingBe(be, next) && !avoidActive.matches(next)) {
        NodeCorrector toFinite = removeBe(be, next);
        if (toFinite != null) {
          result.add(toFinite);
        }
      }
    }

    // "be" before a participle may be a present perfect. 'm/'re become 've, am/are become have, is
    // becomes has, were becomes have with agreement, and was becomes have for I, you or plural
    // subjects and has otherwise.
    if (next.hasPos("VBN")) {
      if (be.hasForm("['’`‘](m|re)")) {
        result.add(NodeCorrector.replace(be, be.form().charAt(0) + "ve"));
      } else if (be.hasForm("am|are")) {
        result.add(NodeCorrector.replace(be, "have"));
      } else if (be.hasForm("is")) {
        result.add(NodeCorrector.replace(be, "has"));
      } else if (be.hasForm("were")) {
        result.add(NodeCorrector.replace(be, "have").join(fixAgreement));
      } else if (be.hasForm("was")) {
        if (subject != null && (subject.hasForm("I|you") || subject.hasPos("NNS"))) {
          result.add(NodeCorrector.replace(be, "have"));
        } else {
          result.add(NodeCorrector.replace(be, "has"));
        }
      }
    }
    if (suggestVbn && next == predicate) {
      // Offers at most one similar-looking participle whose lemma differs from every lemma of
      // next.
      Set<String> nextLemmas = new HashSet<>(next.lemmaReadings());
      // a participle of a different verb
      result.add(NodeCorrector.replace(next, next.similarWordsOfPos("VBN")
        .filter(s -> next.tree().treeSupport().tagToken(s).lemmaReadings().stream()
          .noneMatch(nextLemmas::contains))
        .limit(1)
        .toList()));
    }
    return result;
  }

  /**
   * Returns a number-agreement fix only for the first auxiliary with a known subject whose number
   * conflicts with it. Of the fixes AgreementSet returns, the first is used. Otherwise null, which
   * the callers join.
   */
  @Nullable
  private NodeCorrector fixAgreement(Node aux) {
    if (aux == auxVerbs.getFirst() && subject != null) {
      Number subjectNumber = SubjectVerbAgreement.subjectNumber(subject, predicate);
      if (subjectNumber.conflictsWith(Number.verbNumber(aux))) {
        List<NodeCorrector> correctors =
          new AgreementSet(subject, subjectNumber).changeVerbNumber(aux, false);
        return correctors == null || correctors.isEmpty() ? null : correctors.getFirst();
      }
    }
    return null;
  }

  /**
   * For each lemma of node present in the map, adds one corrector offering that lemma's list.
   * Lemmas absent from the map are dropped.
   */
  static List<NodeCorrector> replaceByMap(Node node, Map<String, List<String>> map) {
    return StreamEx.of(node.lemmaReadings())
      .map(map::get)
      .nonNull()
      .map(suggestions -> NodeCorrector.replace(node, suggestions))
      .toList();
  }

  /**
   * Builds the fix that removes "be" and makes next carry the tense. Returns null when "be" has
   * dependents, when no likely number is found, or in question order unless next repeats "be".
   */
  @Nullable
  private NodeCorrector removeBe(Node be, Node next) {
    if (be.hasDependent(".*")) return null;

    if (subject != null && be.isBefore(subject)) {
      // In inverted order, "is it is" only loses the duplicate second word.
      return next.lowForm().equals(be.lowForm()) ? NodeCorrector.replace(next, "") : null;
    }

    // "to be go" becomes "to go".
    if (isToBeVB(be, next)) {
      return NodeCorrector.replace(be, "");
    }

    // next takes the form the removed "be" had: "been" gives a participle, "being" a gerund, and
    // otherwise the base form unless next is already VB or VBP.
    NodeCorrector inflectNext = be.hasPos("VBN") ? NodeCorrector.inflect(next, "VB.*", "VBN") :
      be.hasPos("VBG") ? NodeCorrector.inflect(next, "VB.*", "VBG") :
      !next.hasPos("VBP?") ? NodeCorrector.inflect(next, "VB.*", "VB") : null;

    VerbInflectionNumber number = VerbInflectionNumber.fromLikely(predicate, subject);
    if (number == null) return null;
    // A simple past next stays past. Otherwise the tense follows "be".
    VerbInflectionNumber.Inflector inflector = next.hasPos("VBD") && !next.hasPos("VBN") ?
      number.past(true) : number.sameTense(be);
    boolean negated = EnglishTreePatterns.negation.matches(be.nextNode());
    if (be == auxVerbs.getFirst()) {
      if (negated && next.hasLemma("be")) return null;
      // For a negated first "be", the verb becomes do-support, as in "isn't go" to "doesn't go". A
      // contracted "be" gets a leading space, because its replacement is a separate word.
      return negated
        ? NodeCorrector.replace(be, (EnglishTreePatterns.startsWithApostrophe.matches(be) ? " " : "") + inflector.inflectDo()).join(inflectNext)
        : NodeCorrector.replace(be, "").join(inflector.inflectFinite(next));
    } else {
      return negated
        ? inflectNext
        : NodeCorrector.replace(be, "").join(inflectNext);
    }
  }

  /**
   * Without a subject, removal is only for "to be VB". Otherwise it is suggested after a
   * base-requiring first auxiliary with a bare verb, for "being" before the predicate, when next
   * may already be finite, or for singular non-passive verbs.
   */
  private boolean suggestRemovingBe(Node be, Node next) {
    if (subject == null) {
      return isToBeVB(be, next);
    }
    Node firstAux = auxVerbs.getFirst();
    return EnglishTreePatterns.baseAux.matches(firstAux) && next.hasPos("VB")
      || next == predicate && be.hasForm("being")
      || (be == firstAux && possiblyFinite.matches(next))
      || (be == firstAux && nonPassive.matches(predicate)
          && SubjectVerbAgreement.subjectNumber(subject, predicate) == Number.singular);
  }

  /**
   * "be" right after "to" with a bare verb that is not a copula-head typo.
   */
  private static boolean isToBeVB(Node be, Node next) {
    return be.prevNode() != null && "to".equals(be.prevNode().lowForm()) &&
      next.hasPos("VB") && !WordConfusion.copHeadTypo.matches(next);
  }

  /**
   * No noun xcomp and no object after the verb, directly or under an oblique. A "what/which"
   * object of a non-passive head also counts as an object.
   */
  private static final NodePattern noDirectObject =
    N.noDependents("xcomp", N.pos("NN.*").andNot(EnglishTreePatterns.clause))
      .andNot(CommonPatterns.possiblySkipDown("obl", N.withDependent("i?obj",
                                                                                        NodePattern.or(
                                                                                          N.afterHead(),
                                                                                          N.form("what|which").withHead(N.noDependents("nsubj:pass"))
                                                                                        ))));
  /**
   * A predicate with a copula, sitting between an adverb and an object noun.
   */
  private static final NodePattern toAmodCopula = N.directlyBefore(N.pos("NN.*").withHeadRelation("i?obj"))
    .directlyAfter(N.withHeadRelation("advmod"))
    .withDependent("cop");

  /**
   * Participle suggestion after "be". For the predicate, it depends on objects. For another "be",
   * it applies only after "'s" with a "be"-spelled form. A possibly finite word gets none, and
   * otherwise it follows whether the predicate is a participle.
   */
  private boolean suggestVbn(Node next, Node be) {
    if (next == predicate) {
      return noDirectObject.matches(predicate)
        || EnglishValences.mayHaveTwoObjects.matches(predicate)
        || toAmodCopula.matches(predicate);
    }
    if (next.hasLemma("be")) return EnglishTreePatterns.apostropheS.matches(be) && next.lowForm().startsWith("be");

    if (possiblyFinite.matches(next)) {
      return false;
    }
    return predicate.hasPos("VBN");
  }

  /**
   * basePosReplacement is the form the predicate should take: VBN after "have", VBG after "be do".
   */
  List<NodeCorrector> auxCorrectors(Node aux, Node next, String basePosReplacement) {
    // A next auxiliary glued to "n't" leads to two fixes. The first drops the outer auxiliary and
    // reuses next's own base-form fixes. The second drops the auxiliary, expands next's
    // contraction and inflects the predicate.
    if (beforeContractedNot.matches(next)) {
      List<String> fullAux = ToggleContraction.decontractVerb(aux);
      NodeCorrector removeAux = NodeCorrector.replace(aux, "");
      List<NodeCorrector> result = new ArrayList<>();
      if (!isBeDo(aux, next) || !predicate.hasPos("VB")) {
        result.addAll(StreamEx.of(baseFormCorrectors(next, predicate)).map(removeAux::join).toList());
      }
      result.add(removeAux.join(NodeCorrector.replace(next, fullAux))
        .join(NodeCorrector.inflect(predicate, "VB.*", basePosReplacement)));
      return result;
    } else {
      List<NodeCorrector> result = new ArrayList<>();
      // A next word followed by negation is not inflected here, since the "n't" belongs to it.
      if (!EnglishTreePatterns.negation.matches(next.nextNode())) {
        if (beenTypo.matches(next)) {
          result.add(NodeCorrector.replace(next, "been"));
        }
        result.add(NodeCorrector.inflect(next, "VB.*", "VBN"));
      }
      if (next == predicate) {
        // A base, present or gerund predicate can also become perfect progressive, as in "have
        // working" to "have been working".
        if (next.hasPos("VB[ZPG]?") && !next.hasPos("VB[DP]")) {
          result.add(NodeCorrector.insertBefore(next, "been ")
            .join(NodeCorrector.inflect(next, "VB.*", "VBG")));
        }
      }
      // "has go" with a pronoun or name subject also gets "has to go".
      if (suggestHaveTo.matches(next)) {
        result.add(NodeCorrector.insertBefore(next, "to "));
      }
      return result;
    }
  }
}
