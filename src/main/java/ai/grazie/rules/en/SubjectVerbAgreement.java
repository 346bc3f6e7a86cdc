/*
 * Detects English subject-verb agreement errors on a dependency tree and builds the corrections
 * offered for them. The main entry, errorPattern, starts from a subject node (or a possible
 * vocative) and calls checkAgreement on its head. checkAgreement compares Number.verbNumber of the
 * finite verb with subjectNumber, which handles coordination, relative pronouns and many misparse
 * shapes. Only on a conflict does it build correctors, and the vetoes in shouldCheckAgreement run
 * after that. Separate patterns handle 'I' with non-first-person verb forms (iDisagreement) and
 * compound subjects joined by or/nor (orAgreement). subjectNumber and errorPattern call each other
 * for relative-clause hosts.
 */
package ai.grazie.rules.en;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state: every field and method is static, so all patterns are built once when
 * the class is initialized and are shared by every check.
 */
class SubjectVerbAgreement {
  /**
   * A personal pronoun with a determiner or adjective before it, such as 'you' in 'the real you'.
   * Such a pronoun makes npNumberWithoutConjuncts return ambiguous and blocks iDisagreement.
   */
  private static final NodePattern modifiedPronoun = NodePattern.N.pos("PRP").andOr(
    NodePattern.N.withDependent("det|amod", NodePattern.N.beforeHead()),
    NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("det|amod")));

  /**
   * Shared by several branches of irrealisVP, which look for 'if'/'though' as a marker, inside
   * 'only if', in a fixed 'as if/as though', or directly before the subject.
   */
  private static final NodePattern ifThough = NodePattern.N.lemma("if|though");

  /**
   * A counterfactual 'were' clause ('if it were', 'as though they were', 'only if he were') or a
   * complement of the verb 'wish'; possiblyConj also accepts conjuncts of such a clause. Heads
   * with lemma 'check'/'see' are excluded. Matching predicates skip the agreement check, and 'I'
   * in them is not flagged.
   */
  private static final NodePattern irrealisVP =
    CommonPatterns.possiblyConj(NodePattern.or(NodePattern.or(NodePattern.N.withDependent("mark", ifThough),
                                               NodePattern.N.withDependent("advmod", NodePattern.N.form("only").withDependent("mark", ifThough)),
                                               NodePattern.N.withDependent("mark", NodePattern.N.form("as").withDependent("fixed", ifThough)),
                                               NodePattern.N.withDependent("nsubj", NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(ifThough))))
                                  .and(NodePattern.or(NodePattern.N.form("were"), NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.form("were"))))
                                  .andNot(NodePattern.N.withHead(NodePattern.N.lemma("check|see"))),
                                NodePattern.N.withHead("ccomp", NodePattern.N.pos("VB.*").lemma("wish"))));

  /**
   * A two-item 'X and Y' coordination: the head has one conj marked Second that carries 'and', and
   * noDependents rejects any other conj. So 'A and B' matches and 'A, B and C' does not.
   */
  private static final NodePattern xAndYConj =
    NodePattern.N.withDependent("conj", NodePattern.N.markAs("Second").withDependent("cc", NodePattern.N.form("and")))
      .noDependents("conj", NodePattern.not(NodePattern.N.alreadyMarkedAs("Second")));
  /**
   * Requires y to be the word exactly two tokens after x, so only the adjacent 'x and y' form
   * matches. 'fish and fresh chips' fails because neighbor 2 is 'fresh'.
   */
  private static NodePattern xAndY(String x, String y) {
    return xAndYConj.form(x).withNeighbor(2, NodePattern.N.form(y));
  }
  /**
   * Coordinations read as one unit and given singular number by getConjNumber: who/what with a
   * conjunct, a hyphenated 'X-and-' sequence, and the fixed pairs below.
   */
  private static final NodePattern xAndYSingular = NodePattern.or(
    NodePattern.N.form("who|what").withDependent("conj"),
    NodePattern.N.inFormSequence(0, ".*", "-", "and", "-"),
    xAndY("fish", "chips"),
    xAndY("sausage", "mash"),
    xAndY("bread", "butter"),
    xAndY("day", "night"),
    xAndY("night", "day"),
    xAndY("doom", "gloom"),
    xAndY("nook", "cranny"),
    xAndY("mover", "shaker"),
    xAndY("sweat", "tears"),
    xAndY("part", "parcel"),
    xAndY("heart", "soul"),
    xAndY("carrot", "stick"),
    xAndY("ball", "chain"),
    xAndY("cut", "thrust"),
    xAndY("hustle", "bustle"),
    xAndY("spit", "polish"),
    xAndY("food", "drink"),
    xAndY("plug", "play"),
    xAndY("rock", "roll"),
    xAndY("wear", "tear"),
    xAndY("show", "tell"),
    xAndY("drag", "drop")
    );

  /**
   * Reads the resource line by line, skips blank lines, lowercases with Locale.ROOT and splits on
   * ' and '. Only lines with exactly two parts are kept, so a line with two ' and 's is ignored.
   * The first word maps to a list of its partners, and repeated keys add to the list. For example,
   * the lines 'a and b' and 'a and c' give a → [b, c].
   */
  private static Map<String, List<String>> XAndYAmbList() {
    Map<String, List<String>> x2y = new LinkedHashMap<>();
    for (String str : WordSet.loadLines("en/x_and_y_ambiguous.txt")) {
      if (str.isBlank()) continue;
      String[] parts = str.toLowerCase(Locale.ROOT).split(" and ");
      if (parts.length == 2) {
        x2y.computeIfAbsent(parts[0], __ -> new ArrayList<>()).add(parts[1]);
      }
    }
    return x2y;
  }

  /**
   * Filled once at class initialization. getConjNumber looks up the head's lowercase form and
   * compares it with the word two tokens later.
   */
  private static final Map<String, List<String>> xToYAmbiguous = XAndYAmbList();

  /**
   * Either a syntactic expletive construction or a predicate whose copula follows it, so the
   * subject stands after 'be'. For 'and' subjects in this position, getConjNumber does not force
   * plural.
   */
  private static final NodePattern subjectAfterBe = NodePattern.or(
    EnglishTreePatterns.withSyntacticExpletive(),
    NodePattern.N.markAs("Predicate").withDependent("cop", NodePattern.N.after("Predicate")));
  /**
   * A predicate that may really be a plural noun: either a potential NNS root whose only
   * dependents are subjects, or such a relative clause with a plural noun subject just before it,
   * followed by a clause with a 'by' phrase. checkAgreement drops the error when this matches and
   * the subject is plural.
   */
  private static final NodePattern notVerb =
    NodePattern.N.potentialPos("NNS")
      .andOr(NodePattern.ROOT.withOnlyDependents(NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")),
             NodePattern.N.withHeadRelation("acl:relcl")
               .withDependent("nsubj", NodePattern.N.pos("NNS").directlyBeforeHead())
               .directlyBefore(NodePattern.N.withHeadRelation("acl|advcl|xcomp")
                                 .withDependent("obl", EnglishTreePatterns.byPP)));
  /**
   * A subject with a gerund acl before it that is not definitely intransitive. The subject may
   * then be a gerund clause, so a singular verb is accepted.
   */
  private static final NodePattern possibleCsubj =
    NodePattern.N.withDependent("acl", NodePattern.N.potentialPos("VBG").beforeHead().andNot(EnglishValences.definitelyIntransitive));

  /**
   * 'i' followed with no space by a letter word. The two tokens likely form one word, so
   * iDisagreement ignores this 'i'.
   */
  static final NodePattern misparsedId = NodePattern.N.inFormSequence(0, "i", "\\p{L}+").noSpaceAfter();

  /** an adjective predicate with an omitted copula, parsed as a verb */
  private static final NodePattern misparsedAdjCopula =
    NodePattern.N.pos("VB").potentialPos("JJ")
      .withDependent("nsubj", NodePattern.N.form("s?he|it").noDependents("conj|appos")
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cop|aux|aux:pass"))))
      .andNot(Semantics.attributiveOnlyAdj)
      .andNot(Semantics.unlikelyToBeAdj)
      .noDependents("compound:prt|xcomp|cop|aux|aux:pass");

  /**
   * A VB/VBP predicate that is a misparsed adjective copula or whose closest obl is a 'by' phrase.
   * checkAgreement keeps the match but concedes it to other grammar checkers.
   */
  private static final NodePattern shouldConcede =
    NodePattern.N.pos("VBP?").andOr(
      misparsedAdjCopula,
      NodePattern.N.withDependent("obl.*", EnglishTreePatterns.byPP.and(CommonPatterns.closestDepToHead))
    );

  /** a noun phrase before its head that may rather belong to a preceding verb or preposition */
  static final NodePattern possiblyMisattachedNP = NodePattern.N.beforeHead().andOr(
    NodePattern.N.markAs("CouldBeObj").noForm("I|s?he|we").andNot(Questions.whPhrase).withPhraseStart(NodePattern.N.directlyAfter(
      NodePattern.N.pos("VB.*").andOr(
      NodePattern.N.withHeadRelation("acl.*|advcl|[cx]comp"), NodePattern.ROOT.withDependent(".*", Questions.whPhrase),
      NodePattern.ROOT.and(ClausalComplements.verb_NPToInf_Gerund).noDependents("obj"))
      // 'call it man' is unlikely to mean 'man, call it!'
      .andNot(NodePattern.N.withDependent(".*", NodePattern.N.form("it")).and(NodePattern.markedNodeMatches("CouldBeObj", NodePattern.N.form("it")))))),
    NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(NodePattern.N.pos("IN").directlyAfter(NodePattern.N.pos("NN.*")))),
    // (a or an) (adjective) X, imperative
    NodePattern.N.markAs("Subj").withDependent("det", NodePattern.N.form("a|an").beforeHead()).withDependent("amod", NodePattern.N.beforeHead())
      .withHead("nsubj", EnglishTreePatterns.imperativePossible.withHeadRelation("root").markAs("ROOT"))
      .withDependent("punct", CommonPatterns.comma.between("Subj", "ROOT")));


  /**
   * A predicate with copula 'is' that is a determined or possessed noun, a comparative-modified
   * adjective, or a determiner, and whose subject is not a personal pronoun or 'these'. The
   * singular 'is' may then agree with the predicate rather than the subject, so subjectNumber
   * returns ambiguous.
   */
  private static final NodePattern singularCopulaAllowed =
    // "This is my programming career: Write OOP code, play with graphs and trees" or 'The predictable bug for today: Throwing ArrayIndexOutOfBoundsException'
    NodePattern.N.withDependent("cop", NodePattern.N.form("is"))
    .andOr(NodePattern.N.pos("NN.*").withDependent("det|nmod:poss"), NodePattern.N.pos("JJ.*").withDependent("nsubj", NodePattern.N.withDependent("amod", NodePattern.N.pos("JJR"))),
           NodePattern.N.pos("DT"))
    .noDependents("nsubj", NodePattern.N.form("these|I|you|s?he|we|they"));

  /**
   * 'eats' and 'collects' are excluded from this verb reading. The pattern is tried on the token
   * right after a subject in hasClauseCompoundAmbiguity.
   */
  private static final NodePattern couldBeNnsVb =
    // a plural noun directly followed by its own advmod/obj may actually be a verb
    NodePattern.N.potentialPos("NNS").noForm("eats|collects")
      .withDependent("advmod|obj", NodePattern.N.directlyAfterHead().potentialPos("VB"));


  /**
   * 'these is' is most likely a misspelt 'there is', so checkAgreement offers to replace the
   * subject with 'there'.
   */
  private static final NodePattern theseIs = NodePattern.N.inFormSequence(0, "these", "is");
  /**
   * A time noun opened by a determiner or adjective that is its first child phrase. A root like
   * this is not taken as the host of a relative clause in realRelCl.
   */
  private static final NodePattern leadingTheseDays =
    NodePattern.or(Semantics.timeUnits, NodePattern.N.lemma("time")).withDependent("det|amod", CommonPatterns.firstChildPhrase.directlyBeforeHead()); // these are early days

  /**
   * A relative clause attached to a noun that is not an advmod. It is not used under a
   * leadingTheseDays root or inside a 'when' root clause. isRelativizer needs this before it
   * treats who/which/that as a relative pronoun.
   */
  private static final NodePattern realRelCl =
    NodePattern.N.withHead("acl:relcl", NodePattern.N.pos("NN.*").noHeadRelation("advmod"))
      .andNot(NodePattern.N.withHead(NodePattern.ROOT.and(leadingTheseDays)))
      // "When the levels drop, and nuclear is a massive pain" and the like
      .andNot(NodePattern.N.inPhrase(NodePattern.ROOT.withDependent("mark", NodePattern.N.form("when"))));

  /**
   * A head with an nmod or number after it and a conj after that, as in 'list of X and Y'. The
   * conjunct may belong to the modifier rather than the head, so getConjNumber returns ambiguous.
   */
  private static final NodePattern modConjAmbiguity =
    NodePattern.N.withDependent("nmod|nummod", NodePattern.N.afterHead().markAs("Nmod"))
      .withDependent("conj", NodePattern.N.after("Nmod"));

  /**
   * Only the word right after a sentence-initial 'dear' matches.
   */
  private static final NodePattern likelyVocative =
    // "Dear X: This is to inform ..."
    NodePattern.N.directlyAfter(CommonPatterns.firstWord.form("dear"));
  /**
   * A sentence-initial proper noun, everybody-type pronoun (no-words excluded), informal address
   * or word after 'Dear' that hangs as subject or vocative of a possible imperative. It is an
   * entry point of errorPattern, and a match makes checkAgreement offer a comma after the subject
   * phrase.
   */
  private static final NodePattern possiblyVocative =
    NodePattern.or(
        CommonPatterns.firstWord.andOr(
          NodePattern.N.pos("NNP"),
          EnglishTreePatterns.someAnyEveryNoAnimate.noForm("no.*"), // "everybody a'moving"
          StyleRules.informalAddressing), // "man, get out of here!"
        likelyVocative)
      .markAs("Subj").withHead("nsubj|vocative",
                               NodePattern.N.pos("VBP?").noMatchUntil("Subj", NodePattern.N.noHeadRelation("advmod")) // immediately attached to the imperative without adverbials
                                 .andNot(Semantics.neverImperative));

  /**
   * The Conj mark must already be set by the enclosing pattern. The argument must come after that
   * conjunct and start with of/from/for.
   */
  private static final NodePattern unitingNmod =
    NodePattern.N.withDependent("nmod|obl", NodePattern.N.after("Conj").withDependent("case", NodePattern.N.form("of|from|for")));

  /**
   * Coordinations that may act as one unit with a shared argument or label. These include a shared
   * of/from/for argument after the last conjunct, and a capitalized head with an uncapitalized
   * conjunct that has capitalized modifiers. Also included are 'this X and Y' with a common-noun
   * conjunct, and a possessed or adjective-modified head that is a group or not human or animal.
   * getConjNumber returns ambiguous for any of them.
   */
  private static final NodePattern possiblyUnitingSharedArgument = // eg "Java, Python and C++ COMPETE for his heart"
    NodePattern.N.pos("NNP?|VBG").withDependent("conj", NodePattern.N.withDependent("cc", NodePattern.N.form("and")).markAs("Conj"))
    .andOr(
      unitingNmod,
      NodePattern.markedNodeMatches("Conj", unitingNmod),
      CommonPatterns.capitalized.and(NodePattern.markedNodeMatches("Conj", NodePattern.not(CommonPatterns.capitalized)
        .withDependent("compound|nmod:poss", CommonPatterns.capitalized))),
      NodePattern.N.withDependent("det", NodePattern.N.form("this|that").beforeHead())
        .withOnlyDependents(NodePattern.N.withHeadRelation("conj|det")).and(NodePattern.markedNodeMatches("Conj", NodePattern.N.pos("NN"))),
      NodePattern.N.withDependent("nmod:poss|amod").noDependents("nummod")
        .andOr(
          Semantics.anyGroup,
          NodePattern.custom(
            n -> {
              // Only heads whose animacy is neither human-like nor animal pass this branch, so 'my
              // car and bike' is ambiguous and 'my son and daughter' is not.
              Semantics.Animacy animacy = Semantics.animacy(n);
              return animacy != Semantics.Animacy.humanLike && animacy != Semantics.Animacy.animal;
            })));

  /**
   * A plural currency, time or measure noun with a number before it, such as 'five minutes'. The
   * amount can take a singular verb, so npNumberWithoutConjuncts returns ambiguous.
   */
  private static final NodePattern possiblySingleUnit =
    // "X minutes gone in a flash"
    NodePattern.or(Semantics.currencyPattern, Semantics.timeUnits, Semantics.uomPattern)
      .pos("NNS")
      .withDependent("nummod").beforeHead();

  /**
   * An adjective without its own copula that is conjoined, possibly through an xcomp, to an
   * earlier adjective or gerund. The shared copula is far away, so the predicate is not checked.
   */
  private static final NodePattern copXcompEllipsis =
    // This is small and beautiful and easy to poorly express
    NodePattern.N.potentialPos("JJ.*").noDependents("cop|aux|aux:pass")
      .markAs("AdjConj")
      .withHead("conj", CommonPatterns.possiblySkipDown("xcomp",
                                         NodePattern.N.before("AdjConj").potentialPos("JJ.*|VBG"))).trace("copXcompEllipsis");

  /**
   * A 'which' with no punctuation before it that is subject of a possibly sentential relative
   * clause with a VBZ verb or copula. checkAgreement then asks PunctuationRules for commas around
   * that clause.
   */
  private static final NodePattern addCommaBeforeWhich =
    NodePattern.N.form("which").directlyAfter(NodePattern.not(NodePattern.PUNCT))
      .withHead("nsubj", RelativeClauses.possiblySententialRelativeBasicPattern.and(
        CommonPatterns.possiblySkipDown("cop|aux|aux:pass", NodePattern.N.pos("VBZ"))));

  /**
   * getConjNumber uses this when every conjunct is capitalized, to tell several named things
   * (plural) from one multi-word name.
   */
  private static final NodePattern namedEntityLike = NodePattern.or(Semantics.needsCapitalization, NodePattern.N.label("PRODUCT"));

  /**
   * A base-form verb without its own auxiliary, conjoined to a verb that has a base auxiliary
   * other than 'do' or a clitic. findElidedAux returns that auxiliary so checkAgreement can insert
   * it after the subject.
   */
  private static final NodePattern auxEllipsis =
    // I can't agree more and have loads of exciting work opportunities -> I can't agree more and [I] have loads of exciting work opportunities
    NodePattern.N.pos("VB").noDependents("cop|aux|aux:pass").withHead("conj",
      NodePattern.N.withDependent("aux",
                                  EnglishTreePatterns.baseAux.noLemma("do")
                                    .andNot(EnglishTreePatterns.startsWithApostrophe) // 'm
                                    .markAs("ElidedAux"))
        .andNot(EnglishTreePatterns.negated));

  /**
   * An or/nor/slash coordinator on a subject's conjunct. It marks the subject, its predicate and
   * the last conjunct; a flat word right after the conjunct counts as that conjunct. Any later
   * conj fails the match, so the coordinator must belong to the final conjunct, and subjects with
   * an adjective are left out.
   */
  static final NodePattern orInCompoundSubject =
    NodePattern.N.form("n?or|/")
      .withHead("cc", NodePattern.N.withHead("conj", NodePattern.N.withHead("nsubj(:pass)?", NodePattern.N.markAs("Predicate"))
                                               .noDependents("amod") // "the red or green house"
                                               .markAs("Subj"))
                  .andOr(NodePattern.N.withDependent("flat", NodePattern.N.directlyAfterHead().markAs("LastConj")),
                         NodePattern.N.markAs("LastConj"))
                  .noDependents("conj", NodePattern.N.after("LastConj")));

  /**
   * The closest conjunct is the first one when the verb comes before the subject, otherwise
   * LastConj. For 'the cat or the dogs is', 'is' follows 'cat', so 'dogs' is checked; if it reads
   * plural, the singular 'is' conflicts and a match is built. The match is dropped when
   * errorPattern already fires on the subject, so one problem is not reported twice.
   */
  static NodePattern orAgreement() {
    return orInCompoundSubject.and(NodePattern.custom((or, match) -> {
      Node subject = match.getMarkedNode("Subj");
      Node predicate = match.getMarkedNode("Predicate");
      // the conjunct closest to the verb decides the number
      Node closest = subject.isAfter(EnglishTreePatterns.findFiniteVerb(predicate)) ? subject : match.getMarkedNode("LastConj");
      match = checkAgreement(predicate, match, closest);
      return match != null && !errorPattern.matches(subject) ? match : null;
    })).message("In formal writing, verbs usually agree with the closest nouns in compound subjects joined by '$_'");
  }

  /**
   * Returns a match with correctors only when the subject's number conflicts with the finite
   * verb's number, otherwise null. After the fixes are built, several late vetoes can still cancel
   * them.
   */
  private static @Nullable NodeMatch checkAgreement(Node predicate, NodeMatch match, Node subject) {
    Node finite = EnglishTreePatterns.findFiniteVerb(predicate);
    Number verbNumber = Number.verbNumber(finite);
    // A verb form that shows no number (ambiguous) cannot disagree, so nothing is checked.
    if (verbNumber == Number.ambiguous) return null;

    // The subject's number is computed once here and reused by both the duplicate check and the
    // general conflict check.
    Number subjectNumber = subjectNumber(subject, predicate);

    // a duplicated verb: remove the one that disagrees
    Node neighbor = findDuplicateNeighbor(finite);
    // If both copies have the same part of speech, there is nothing to tell them apart, so no fix
    // is offered. The neighbor is tested first, so a disagreeing neighbor is removed before the
    // finite verb. If neither copy conflicts, the check at the conflict test below also finds no
    // conflict and returns null.
    if (neighbor != null) {
      if (CommonPatterns.haveSamePos(neighbor, finite)) return null;
      if (subjectNumber.conflictsWith(Number.verbNumber(neighbor))) {
        return match.withCorrector(NodeCorrector.replace(neighbor, ""));
      }
      if (subjectNumber.conflictsWith(verbNumber)) {
        return match.withCorrector(NodeCorrector.replace(finite, ""));
      }
    }

    if (subjectNumber.conflictsWith(verbNumber)) {
      // The finite verb, predicate, subject and the subject's 'of' modifier (if any) are recorded
      // as touched by the match.
      match = match.withTouchedNodes(finite, predicate, subject, Number.findOfNmod(subject));
      // For a relative pronoun subject, the correction targets the host noun, but only when
      // exactly one host candidate exists; otherwise relHost stays null.
      boolean relativizer = isRelativizer(subject, predicate);
      Node relHost = null;
      if (relativizer) {
        List<Node> candidates = EnglishTreePatterns.findRelativeClauseHostCandidates(subject, predicate);
        if (candidates.size() == 1) {
          relHost = candidates.getFirst();
        }
      }

      Node subjEnd = subject.phraseEnd();
      // The vocative comma is computed once and attached twice. For a 'Dear X' opening it is added
      // at once, before any number fix; for any possible vocative it is added again at the end,
      // with the report moved to the subject's end.
      NodeCorrector addVocativeComma = possiblyVocative.matches(subject) ? NodeCorrector.insertAfter(subjEnd, ",") : null;
      if (likelyVocative.matches(subject)) {
        match = match.withCorrector(addVocativeComma);
      }
      if (theseIs.matches(subject)) {
        match = match.withCorrector(NodeCorrector.replace(subject, "there"));
      }
      // Only for a subject directly before its verb: the verb may agree with a noun before the
      // subject, with a preposition missing between them.
      if (subject.nextNode() == predicate) {
        match = suggestMissingPrepositions(predicate, subject, verbNumber, match);
      }

      // With a single known host, the host noun and its own predicate (via
      // AgreementSet.subjectHead) replace the relative pronoun and clause verb as the phrase to
      // change.
      Node npHead = relHost != null ? relHost : subject;
      Node npPredicate = relHost == null ? predicate : AgreementSet.subjectHead(npHead);
      match = new AgreementSet(npHead, subjectNumber, npPredicate).changeNumber(match);
      // changeNumber runs with the subject's number and then with the verb's number. The second
      // pass is skipped only for a relative pronoun whose host is unknown.
      if (!relativizer || relHost != null) {
        match = new AgreementSet(npHead, verbNumber, npPredicate).changeNumber(match);
      }

      if (addVocativeComma != null) {
        match = match.withCorrector(addVocativeComma).withReportedNode(subjEnd);
      }

      if (addCommaBeforeWhich.matches(subject)) {
        PhraseCommaChange change = PunctuationRules.addCommasQuoteAware(predicate, CommaLicense.NeedCommas.around);
        if (change != null) {
          match = match.withCorrector(change.correct()).withReportedNode(subject);
        }
      }

      // A contracted 'n't' on the predicate is reported together with the finite verb, so the
      // report covers 'doesn't' as a whole.
      Node negation = StreamEx.of(predicate.findDependents("advmod"))
        .findFirst(EnglishTreePatterns.contractedNot::matches).orElse(null);
      match = match.withReportedNodes(negation, finite);
      // For relative pronouns, every node above the subject is touched, since the host noun's
      // number decides the result.
      if (relativizer) {
        match = match.withTouchedNodes(subject.hierarchy());
      }

      Node elidedAux = findElidedAux(predicate);
      if (elidedAux != null) {
        // The restored auxiliary goes right after the subject phrase, with a leading space, so the
        // bare verb gets its auxiliary back.
        match = match.withCorrector(NodeCorrector.insertAfter(subjEnd, " " + elidedAux.lowForm()));
      }

      // These vetoes run after the correctors are built and discard the whole match. A plural
      // subject with a verb that may be a noun, or a singular verb with a possible gerund subject,
      // is not reported.
      if (subjectNumber == Number.plural && notVerb.matches(predicate)) return null;
      if (verbNumber == Number.singular && possibleCsubj.matches(subject)) return null;

      // For a plural-looking verb that is really an adjective after he/she/it, inserting ' is'
      // after the subject is offered as a correction.
      if (verbNumber == Number.plural && misparsedAdjCopula.matches(predicate)) {
        match = match.withReportedNode(subject).withCorrector(NodeCorrector.insertAfter(subject, " is"));
      }
      if (shouldConcede.matches(predicate)) {
        match = match.concedingToOtherGrammarCheckers();
      }
      // Every match returned goes through this, so an unterminated sentence also marks its last
      // token as touched.
      return touchSuspiciousSentenceBounds(match, predicate.tree());
    }
    return null;
  }

  /**
   * Returns an adjacent copy of the finite verb with the same lemma, or null. The previous token
   * qualifies when it was parsed as a subject duplicate or as a dep; the next token qualifies
   * under checkNextVerbDuplication. For 'the dogs is are', the previous 'is' can be found for
   * finite 'are'.
   */
  private static @Nullable Node findDuplicateNeighbor(Node finite) {
    Node prev = finite.prevNode();
    if (prev != null && CommonPatterns.haveSameLemma(prev, finite) &&
        (EnglishTreePatterns.duplicateVerbParsedAsSubj.matches(prev) || prev.hasHeadRelation("dep"))) {
      return prev;
    }
    Node next = finite.nextNode();
    if (next != null && CommonPatterns.haveSameLemma(next, finite) && checkNextVerbDuplication(finite, next)) {
      return next;
    }
    return null;
  }

  /**
   * If the next token is the finite verb's head, the pair counts only when the finite verb hangs
   * by 'dep'. A finite copula or auxiliary needs the next word to have the same relation;
   * otherwise the next word must be an xcomp or ccomp.
   */
  private static boolean checkNextVerbDuplication(Node finite, Node next) {
    if (finite.head() == next) {
      return finite.hasHeadRelation("dep");
    }
    return finite.hasHeadRelation("cop|aux|aux:pass") ? next.hasHeadRelation(finite.headRelation()) : next.hasHeadRelation("[xc]comp");
  }

  /**
   * A common-noun subject whose closest preceding non-adjective word is a possible noun, marked
   * NmodHead. Adjectives between them are skipped, as in 'access new users'.
   */
  private static final NodePattern findPotentialNmodHead =
    NodePattern.N.pos("NN.*")
      .and(CommonPatterns.afterSkipping(NodePattern.N.withHeadRelation("amod"), NodePattern.N.potentialPos("NN.*").markAs("NmodHead")));

  /** suggests a preposition after a preceding noun when the verb agrees with that noun instead */
  private static NodeMatch suggestMissingPrepositions(Node predicate, Node subject, Number verbNumber, NodeMatch match) {
    // No preceding noun means the match is returned unchanged.
    NodeMatch found = findPotentialNmodHead.match(subject);
    if (found == null) return match;

    Node prev = found.getMarkedNode("NmodHead");
    // Prepositions are suggested only when the verb agrees with the preceding noun, which suggests
    // the subject is really that noun's complement.
    if (!verbNumber.conflictsWith(subjectNumber(prev, predicate))) {
      // Collects the distinct prepositions of the noun's nominal valence arguments, without 'of'
      // and without those SemCompatibility rejects for the subject. If two remain, such as 'in'
      // and 'for', two separate insertion correctors are offered after the preceding noun.
      List<String> prepositions = StreamEx.of(EnglishValences.potentialValences(prev))
        .flatCollection(v -> v.arguments).distinct()
        .select(EnglishValences.NominalArgument.class)
        .map(a -> a.preposition)
        .filter(p -> p != null && !p.equals("of") && SemCompatibility.isPrepositionApplicable(p, subject))
        .toList();
      if (!prepositions.isEmpty()) {
        return match.withReportedNode(prev)
          .withCorrectors(prepositions.stream().map(p -> NodeCorrector.insertAfter(prev, " " + p)).toList());
      }
    }
    return match;
  }

  /**
   * A 'since' clause inside a relative clause on a non-clausal root; the root is likely a
   * misparsed sentence, so agreement is not checked.
   */
  private static final NodePattern rootMisparsedAsRelativeSubClause =
    NodePattern.N.withDependent("mark", NodePattern.N.form("since"))
      .inPhrase(NodePattern.N.withHead("acl:relcl", NodePattern.ROOT.andNot(EnglishTreePatterns.clause)));

  /**
   * The verb of 'that entails/means/implies' as a relative clause with nothing after the verb.
   * 'that' may point to a whole earlier statement, whose number cannot be read.
   */
  private static final NodePattern sententialThatClause =
    NodePattern.N.inFormSequence(1, "that", "entails|means|implies").withHeadRelation("acl:relcl")
      .noDependents(NodePattern.N.afterHead());

  /**
   * A subject with no dependents that may be a base verb and is followed by a space, then a quote
   * glued to a verb. This is more likely an imperative with a quoted object.
   */
  private static final NodePattern imperativeWithQuotedObject =
    NodePattern.N.noDependents().spaceAfter()
      .directlyBefore(EnglishTreePatterns.aposOrQuote.noSpaceAfter().directlyBefore(NodePattern.N.pos("VB.*")))
      .potentialPos("VB");

  /**
   * A verb directly followed by a glued 's, which is unlikely after a verb.
   */
  private static final NodePattern typoApostropheS =
    NodePattern.N.pos("VB.*").directlyBefore(EnglishTreePatterns.apostropheS.noSpaceBefore());

  /**
   * A word right after '=' is treated as code, not prose.
   */
  private static final NodePattern looksLikeCode = NodePattern.N.directlyAfter(NodePattern.N.form("=")).trace("looksLikeCode");

  /**
   * Predicate shapes for which agreement is never checked. They include subjects the spellchecker
   * does not accept, 'I' (handled by iDisagreement) and 'dear', clauses with two copulas around
   * the subject, inverted questions, counterfactuals and 'let's'. Also included are duplicated
   * passive auxiliaries, code-like text and several common misparses.
   */
  private static final NodePattern noVerbAgreementCheck = NodePattern.or(
    NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.or(
      NodePattern.N.pos("NNS?").andNot(NodePattern.custom(node -> node.tree().treeSupport().isAcceptedBySpellchecker(node.form()))),
      NodePattern.N.form("I|dear"),
      NodePattern.N.pos("NN").withDependent("amod", NodePattern.N.withDependent("conj", NodePattern.N.withDependent("cc", NodePattern.N.form("and")))).trace("ambiguous subject"),
      NodePattern.N.potentialPos("VBZ").form("controls|checks").noDependents("det", NodePattern.N.onlyPos("DT")),
      imperativeWithQuotedObject
    )),
    NodePattern.N.withHeadRelation("csubj|acl:relcl|advcl:relcl")
      .withDependent("cop", CommonPatterns.firstChildPhrase)
      .trace("misattached cop"),
    NodePattern.N.withDependent("csubj:pass", NodePattern.N.afterHead()),
    NodePattern.N.withDependent("case").noDependents("cop").trace("misparsed NP"),
    sententialThatClause,
    NodePattern.N.withDependent("cop", NodePattern.N.markAs("Cop1")).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.after("Cop1").markAs("Subj")).withDependent("cop", NodePattern.N.after("Subj")).trace("two cops around subj"),
    WordOrder.topLevelInvertedQuestion,
    Questions.questionWithOmittedAux.withDependent("nsubj|obj", NodePattern.N.form("any(one|body|thing)")),
    EnglishTreePatterns.unlikelyToBeVerb.noDependents("cop"),
    NodePattern.N.pos("NN.*").withDependent("nsubj", NodePattern.or(Semantics.timePoints, Semantics.timeUnits.noDependents("det|nmod:poss"))).withDependent("cop",
      NodePattern.custom(cop ->  !Number.verbNumber(cop).conflictsWith(subjectNumber(cop.head(), cop)))),
    //  "as it were"
    NodePattern.N.inFormSequence(2, "as", "it", "were"),
    NodePattern.N.withDependent("advmod", EnglishTreePatterns.negation.noSpaceBefore().directlyAfter(CommonPatterns.letterWord.noPos())),
    NodePattern.N.withDependent("cop", NodePattern.N.markAs("Cop")).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.after("Cop")).withDependent("advcl:relcl", NodePattern.N.before("Cop")).trace("csubj:outer misparsed as advcl:relcl"),
    NodePattern.N.inFormSequence(1, "batch", "changes?").trace("batch changes?"),
    irrealisVP,
    copXcompEllipsis,
    looksLikeCode,
    NodePattern.N.withDependent("mark", NodePattern.N.form("with")),
    rootMisparsedAsRelativeSubClause,
    //  "let's engage his team"
    EnglishTreePatterns.letS,
    typoApostropheS,
    CommonPatterns.severalDependents("aux:pass").trace("several aux:pass"),
    NodePattern.N.withDependent("mark", NodePattern.N.form("than"))
      .withHead("advcl", NodePattern.N.pos("VBG").noDependents("cop|aux|aux:pass"))
      .trace("misparsed 'anyone going faster than you is a maniac'")
  );

  /**
   * The vetoes run after checkAgreement in errorPattern. Each of them must fail for the match to
   * stand: predicate misparses, a single separator before the predicate, word-confusion typos, a
   * missing verb, or a subject that may belong to a preceding verb or preposition.
   */
  private static boolean shouldCheckAgreement(Node predicate, Node subject) {
    return !noVerbAgreementCheck.matches(predicate) &&
           !maybeIntroMisclassifiedAsSubject(subject, predicate) &&
           !WordConfusion.wheyThey.matches(subject) && !WordConfusion.inIt.matches(subject) &&
           !WordConfusion.myMayTypo.matches(predicate.prevNode()) &&
           !MissingVerb.pattern.matches(predicate) &&
           !possiblyMisattachedNP.matches(subject);
  }

  /**
   * A sentence not ending in '.', '?' or '!' may continue, so its last token is also marked as
   * touched.
   */
  private static NodeMatch touchSuspiciousSentenceBounds(NodeMatch match, Tree tree) {
    Node lastNode = tree.nodes().getLast();
    if (!lastNode.hasForm("[.?!]")) {
      match = match.withTouchedNode(lastNode);
    }
    return match;
  }

  /**
   * A dash with spaces around it (a no-space hyphen does not count), or a comma or parenthesis.
   */
  private static final NodePattern introSeparator =
    NodePattern.or(
      EnglishTreePatterns.dashes.andNot(CommonPatterns.noSpaceHyphen), NodePattern.N.form("[,()]"));

  /**
   * Exactly one separator means the 'subject' may be an introductory phrase. 'Users, in general
   * are' has one comma and is skipped; 'Users, in general, are' has two, reads as a closed aside,
   * and is still checked.
   */
  private static boolean maybeIntroMisclassifiedAsSubject(Node subject, Node predicate) {
    return subject.nextUntil(predicate).filter(introSeparator::matches).count() == 1;
  }

  /**
   * A closing parenthesis right before a noun modifier, or an adjective of one, so a bracketed
   * aside sits inside the subject phrase.
   */
  private static final NodePattern closingBracket =
    CommonPatterns.closingParen.directlyBefore(NodePattern.or(NodePattern.N.withHeadRelation("nmod"),
                                                              NodePattern.N.withHead("amod", NodePattern.N.withHeadRelation("nmod"))));

  /**
   * A sentence-initial VBD/VBG adjective, or an unlikely-noun first word, under a subject that may
   * be a noun. The sentence may lack a subject, and the verb is likely misread.
   */
  private static final NodePattern misparsedSubjectlessSentence =
    NodePattern.or(NodePattern.N.withDependent("amod", CommonPatterns.firstWord.potentialPos("VB[DG]")),
                   CommonPatterns.firstWord.and(EnglishTreePatterns.unlikelyToBeNoun)
    ).withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
               NodePattern.N.potentialPos("NN.*").andNot(EnglishTreePatterns.unlikelyToBeNoun));

  /**
   * A proper noun under another proper noun that is a compound of a non-proper noun.
   * possiblyMisparsedSubject does not count such a conjunct as suspect.
   */
  private static final NodePattern nnpConjCompound =
    NodePattern.N.pos("NNP").withHead(NodePattern.N.pos("NNP").withHead("compound", NodePattern.N.noPos("NNP")));

  /**
   * Subject shapes that suggest a broken parse: 'auto' glued before the verb, a case word after an
   * unknown word, and conjoined compounds or modifiers. Also included are 'after/before'
   * modifiers, 're-' gerund adjectives, 'typing assist', a bracket inside the subject and
   * adjective-like lemmas. subjectNumber gives them ambiguous number.
   */
  private static final NodePattern possiblyMisparsedSubject =
    NodePattern.or(
      NodePattern.N.form("auto").directlyBeforeHead().noDependents(),
      NodePattern.N.withDependent("case", EnglishTreePatterns.caseAfterUnknown.directlyAfter(NodePattern.N.withDependent("cop"))),
      NodePattern.N.withDependent("nmod|compound", NodePattern.N.withDependent("conj", NodePattern.not(nnpConjCompound))),
      NodePattern.N.withDependent("conj", NodePattern.N.withDependent("cc").withDependent("compound").noDependents("cop")),
      misparsedSubjectlessSentence,
      NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("after|before"))),
      NodePattern.N.withDependent("amod", NodePattern.N.inFormSequence(2, "re", "-", ".*ing")).directlyBeforeHead(), // re-authentication
      NodePattern.N.inPhrase(NodePattern.N.inFormSequence(1, "typing", "assists?")),
      NodePattern.N.directlyBefore(CommonPatterns.openingParen.before(closingBracket)),
      NodePattern.N.lemma(EnglishTreePatterns.adjectiveUnlikelyToBeNounLemmas)
    );

  /**
   * A subject phrase that opens or closes with a glued quote, is wrapped in quotes, or has a quote
   * as punctuation. The quoted text may be a title or a name, whose number is not grammatical.
   */
  private static final NodePattern quotedSubject = NodePattern.or(
    NodePattern.N.withPhraseStart(EnglishTreePatterns.aposOrQuote.noSpaceAfter()),
    NodePattern.N.withPhraseEnd(EnglishTreePatterns.aposOrQuote.noSpaceBefore()),
    NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(EnglishTreePatterns.aposOrQuote.noSpaceAfter()))
                 .withPhraseEnd(NodePattern.N.directlyBefore(EnglishTreePatterns.aposOrQuote.noSpaceBefore())),
    NodePattern.N.withDependent("punct", EnglishTreePatterns.aposOrQuote));

  /**
   * A host noun attached as nmod with a human or animal possessor. The relative clause may belong
   * to this noun or to the one it modifies.
   */
  private static final NodePattern oneOfMy =
    NodePattern.N.withHeadRelation("nmod").withDependent("nmod:poss", NodePattern.or(Semantics.Animacy.humanLike.pattern, Semantics.Animacy.animal.pattern));

  /**
   * Within the first branch, checkAgreement runs before shouldCheckAgreement. The match and its
   * correctors are built first and then vetoed. Possible vocatives are tried as subjects too, and
   * iDisagreement is an independent branch under the same message.
   */
  final static NodePattern errorPattern = NodePattern.or(
    NodePattern.or(
      EnglishTreePatterns.subject, possiblyVocative
    ).and((subj, match) ->
            checkAgreement(subj.head(), match, subj))
      .and(subj -> shouldCheckAgreement(subj.head(), subj)),
    iDisagreement()
  ).message("Subject-verb agreement seems to be violated");


  /**
   * Returns singular, plural or ambiguous; predicate may be null, which skips the quote and
   * relative-pronoun checks. The checks run in order and the first decisive one wins. A clausal
   * subject is singular only when singularCsubj matches. Coordination can decide the number
   * outright, and a null from getConjNumber falls through to the later checks.
   */
  static @NotNull Number subjectNumber(Node subject, @Nullable Node predicate) {
    if (brokenSubj.matches(subject)) return Number.ambiguous;
    if (predicate != null && quotedSubject.matches(subject)) return Number.ambiguous;
    if (subject.headRelation().startsWith("csubj")) return singularCsubj.matches(subject) ? Number.singular : Number.ambiguous;

    List<Node> conjs = subject.findDependents("conj");
    if (!conjs.isEmpty()) {
      Number coordinated = getConjNumber(subject, predicate, conjs);
      if (coordinated != null) return coordinated;
    }

    // "dosage, method of administration and availability all vary widely" and the like
    List<Node> appositives = subject.findDependents("appos");
    // Besides two or more appositions, one plural-noun apposition right after the subject also
    // makes the number unclear, since the two nouns may form a list.
    if (appositives.size() > 1 || (appositives.size() == 1 && appositives.getFirst().prevNode() == subject && appositives.getFirst().hasPos("NNS?"))) return Number.ambiguous;

    if (possiblyMisparsedSubject.matches(subject)) return Number.ambiguous;

    // A subject right before a slash or parenthesis may be one of alternatives.
    if (CommonPatterns.beforeSlashOrParenth.matches(subject)) return Number.ambiguous;

    // For a singular 'is' with a noun predicate, the verb may agree with the predicate instead.
    if (singularCopulaAllowed.matches(predicate)) return Number.ambiguous;

    if (predicate != null && isRelativizer(subject, predicate)) {
      List<Node> hosts = EnglishTreePatterns.findRelativeClauseHostCandidates(subject, predicate);
      // A host that is itself coordinated, is a conjunct, has a possessed nmod, looks misparsed or
      // quoted, comes before a slash or bracket, or already has its own agreement error gives
      // ambiguous.
      if (hosts.stream().anyMatch(n -> n.findDependents("conj").stream().anyMatch(c -> c.isBefore(subject))
                          || n.hasHeadRelation("conj")
                          || oneOfMy.matches(n)
                          || possiblyMisparsedSubject.matches(n)
                          || errorPattern.matches(n)
                          || quotedSubject.matches(n)
                          || CommonPatterns.beforeSlashOrParenth.matches(n))) return Number.ambiguous;
      // the number is known only if all host candidates agree on it
      Set<Number> possibilities = StreamEx.of(hosts).map(h -> npNumberWithoutConjuncts(h)).toSet();
      // Hosts reading {singular, plural} give a two-element set and so ambiguous; no hosts gives
      // an empty set, also ambiguous.
      return possibilities.size() == 1 ? possibilities.iterator().next() : Number.ambiguous;
    }

    Number number = npNumberWithoutConjuncts(subject);
    // A singular head is downgraded when conj dependents were left undecided, or when any 'and'
    // lies between subject and predicate.
    if (number == Number.singular && (!conjs.isEmpty() || predicate != null && hasPossibleConjAmbiguityBetween(subject, predicate))) {
      // "really like PHP and Perl is pretty"
      return Number.ambiguous;
    }
    return number;
  }

  /**
   * Returns a number for a coordinated subject, or null when coordination settles nothing and
   * subjectNumber must continue. Fixed pairs give singular; most 'and' coordinations give plural.
   */
  private static @Nullable Number getConjNumber(Node subject, @Nullable Node predicate, List<Node> conjs) {
    if (possiblyUnitingSharedArgument.matches(subject) || Number.theAdjCoordination.matches(subject)
        || gerundObjMisparsedAsCompound.matches(subject)) return Number.ambiguous;

    // Uses the word two tokens after the head, which under xAndYConj is the second conjunct. If
    // the list maps 'a' to [b], the subject 'a and b' is ambiguous.
    if (xAndYConj.matches(subject) &&
        xToYAmbiguous.getOrDefault(subject.lowForm(), List.of()).contains(subject.neighbor(2).lowForm()))
      return Number.ambiguous;

    if (xAndYSingular.matches(subject)) return Number.singular;

    // A parenthesis between the head and its first conjunct may enclose the second item, so the
    // grouping is unclear.
    if (subject.nextUntil(conjs.getFirst()).anyMatch(n -> n.hasForm("\\("))) return Number.ambiguous;

    if (modConjAmbiguity.matches(subject) ||
        // one of the conjuncts is a clause
        conjs.stream().anyMatch(EnglishTreePatterns.clause::matches)) return Number.ambiguous;

    List<Node> allConjs = StreamEx.of(subject).append(conjs).toList();
    // Conjuncts that may describe one entity, or two similar opposites, can take either verb form.
    if (Semantics.canDescribeSameEntity(allConjs)) return Number.ambiguous;
    if (allConjs.size() == 2 && Semantics.areSimilarOpposites(allConjs.get(0), allConjs.get(1))) {
      return Number.ambiguous;
    }

    // finite stays null without a predicate, which skips the or/nor branch.
    Node finite = predicate == null ? null : EnglishTreePatterns.findFiniteVerb(predicate);

    Node last = conjs.getLast();
    Node cc = last.findSingleDependent("cc");

    // With or/nor, both ends must agree for a decision. With the verb after the subject, 'cats or
    // dogs' is plural and 'cats or a dog' is ambiguous. With the verb as first word, both must be
    // singular to yield singular.
    if (orInCompoundSubject.matches(cc) && finite != null) {
      if (finite.isAfter(subject)) {
        return conjunctNumber(subject) == Number.plural && conjunctNumber(last) == Number.plural ? Number.plural : Number.ambiguous;
      }
      if (CommonPatterns.firstWord.matches(finite)) {
        return conjunctNumber(subject) == Number.singular && conjunctNumber(last) == Number.singular ? Number.singular : Number.ambiguous;
      }
    }
    // An 'and' coordination of two items whose second starts with a comma or dash is treated as
    // ambiguous.
    if (cc != null && cc.hasForm("and")) {
      if (allConjs.size() == 2 &&
          (CommonPatterns.comma.matches(allConjs.get(1).phraseStart()) || CommonPatterns.HYPHEN_LIKE_NODE.matches(allConjs.get(1).phraseStart()))) {
        return Number.ambiguous;
      }
      // not "no pigs and cows live here", "X and not Y"
      if (!NodePattern.N.withDependent("det", NodePattern.N.lemma("no|each|every")).matches(subject)
          && !subject.hasDependent("appos")
          && !allConjs.stream().allMatch(CommonPatterns.capitalized::matches)
          && !subjectAfterBe.matches(predicate)
          && (!cc.isAfter(subject) || cc.nextNode() == null || !cc.nextNode().hasForm("not"))) {
        // Plural is the default for 'and' unless 'no/each/every' is used, an apposition is
        // present, every conjunct is capitalized, the subject follows 'be', or the form is 'X and
        // not Y'.
        return Number.plural;
      }
      // All-capitalized conjuncts are plural only when they are all name-like and do not form a
      // single entity. With more than two conjuncts plus an apposition, the grouping is unclear.
      if (allConjs.stream().allMatch(namedEntityLike::matches)
          && !isSingleNamedEntity(allConjs.get(0), allConjs.getLast())) {
        if (allConjs.size() > 2 && subject.hasDependent("appos")) {
          return Number.ambiguous;
        }
        return Number.plural;
      }
    }
    return null;
  }

  /**
   * 'I' counts as plural here, since it takes the same plain verb forms as plural subjects ('I
   * go', 'they go').
   */
  private static Number conjunctNumber(Node conjunct) {
    return conjunct.hasForm("I") ? Number.plural : npNumberWithoutConjuncts(conjunct);
  }

  /**
   * One multi-word name either fits the customs-and-border-protection pattern with node2 three
   * tokens after node1, or both ends carry an equal NER annotation. A missing annotation on the
   * first node gives false.
   */
  private static boolean isSingleNamedEntity(Node node1, Node node2) {
    if (Semantics.customsAndBorderProtection.matches(node1) && node2 == node1.neighbor(3)) {
      return true;
    }
    SentenceWithNERAnnotations.Annotation ner1 = node1.nerAnnotation();
    return ner1 != null && ner1.equals(node2.nerAnnotation());
  }

  /**
   * True when an 'and' lies between start and end, unless a 'between' comes before that 'and'.
   * 'choosing between X and Y is' stays unambiguous, since its 'and' pairs with 'between'.
   */
  private static boolean hasPossibleConjAmbiguityBetween(Node start, @NotNull Node end) {
    return start.nextUntil(end)
            .anyMatch(cc -> cc.hasForm("and") &&
                            start.nextUntil(cc).noneMatch(n -> n.hasForm("between")));
  }

  /**
   * Both the clause and the pronoun must pass: the clause must be a real relative clause, and the
   * pronoun must be who, or which/that in the definite sense.
   */
  private static boolean isRelativizer(Node subject, Node predicate) {
    return realRelCl.matches(predicate) && definitelyRelativizer.matches(subject);
  }

  /**
   * Number of a noun phrase, ignoring conjuncts. The words some/the/that/none, counted amounts and
   * modified we/they/you are ambiguous; he/she/it/one/I are singular. Otherwise every specifier
   * number and the noun's own group-aware number are put into one set.
   */
  private static @NotNull Number npNumberWithoutConjuncts(Node noun) {
    if (noun.hasLemma("some|the|that|none")) {
      return Number.ambiguous;
    }
    if (possiblySingleUnit.matches(noun)) {
      return Number.ambiguous;
    }
    if (noun.hasForm("we|they|you")) {
      return modifiedPronoun.matches(noun) ? Number.ambiguous : Number.plural;
    }
    if (noun.hasForm("s?he|it|one|I")) {
      return Number.singular;
    }

    if (hasClauseCompoundAmbiguity.matches(noun) || QuantifierNounCompatibility.groupNumberIssue.matches(noun))
      return Number.ambiguous;
    Set<Number> numbers = new HashSet<>();
    List<Node> specifiers = getSpecifiers(noun);
    for (Node det : specifiers) {
      Number number = Number.specifierNumber(det);
      if (number != null) {
        numbers.add(number);
      }
    }

    numbers.add(Number.npNumberGroupAware(noun));

    // With 'these book', a plural specifier and a singular noun put both values in the set, so the
    // result is ambiguous. A set with neither value is also ambiguous.
    if (numbers.contains(Number.singular) == numbers.contains(Number.plural)) {
      // both or neither
      return Number.ambiguous;
    }
    return numbers.contains(Number.singular) ? Number.singular : Number.plural;
  }

  /**
   * Skips a leading "that" determiner when the noun's head is a ccomp/xcomp, where "that" is likely a misparsed complementizer.
   */
  private static List<Node> getSpecifiers(Node noun) {
    Node head = noun.head();
    // Adjectives count as specifiers too. Only a leading 'that' is dropped, and the result is then
    // a subList view of the dependent list.
    List<Node> specifiers = noun.findDependents("det|amod");
    if (!specifiers.isEmpty() && specifiers.getFirst().hasForm("that") && (head != null) && head.hasHeadRelation("ccomp|xcomp")) {
      return specifiers.subList(1, specifiers.size());
    }
    return specifiers;
  }

  /**
   * Subjects that are likely results of a broken parse.
   */
  private static final NodePattern brokenSubj =
    NodePattern.or(NodePattern.N.withHeadRelation("csubj").pos("VB"),
                   NodePattern.N.withHeadRelation("nsubj").andOr(
      NodePattern.N.pos("NN.*")
        .withHead(NodePattern.N.withHead("ccomp", EnglishTreePatterns.possiblyImperativeVB.noDependents("obj")).noDependents("mark")),
      NodePattern.N.pos("NN.*")
        .and(CommonPatterns.afterSkipping(CommonPatterns.comma, NodePattern.N.pos("NN.*").withHead(NodePattern.N.withHeadRelation("xcomp"))))
        .withHead(NodePattern.N.withHead("parataxis", EnglishTreePatterns.possiblyImperativeVB)),
      NodePattern.N.beforeHead().withDependent("amod", EnglishTreePatterns.possiblyImperativeVB)
        .withHead(NodePattern.N.potentialPos("NN.*"))
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.beforeHead())),
      NodePattern.N.withHead(NodePattern.ROOT.withDependent("case").noDependents("cop|aux|aux:pass").potentialPos("NN.*"))
        .trace("nmod misparsed as a root clause"),
      NodePattern.N.directlyAfterHead()
        .withHead(NodePattern.N.pos("VB.*").withHeadRelation("conj").noDependents("expl").noLemma("be"))
        .trace("misparsed obj in 'and helps you do something'"),
      NodePattern.N.withDependent("acl", NodePattern.N.pos("VBG").withDependent("mark", NodePattern.N.form("for")).noDependents(NodePattern.N.afterHead()))
        .message("oversplit 'option for sorting include directives'"),
      NodePattern.N.withPrevSibling(NodePattern.N.form("part|half|third|quarter").withHeadRelation("obl"))),
                   NodePattern.N.withHeadRelation("nsubj(:pass)?").andOr(
      NodePattern.N.withPrevSibling(NodePattern.N.form("hey")).trace("misparsed vocative"),
      NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("cc")).markAs("Subj")
        .andOr(NodePattern.N.withNeighbor(-2, NodePattern.N.pos("VBG").withDependent("case", NodePattern.N.form("before|after|since|until"))).noDependents(NodePattern.N.beforeHead()),
        NodePattern.N.withHead(NodePattern.N.withHead("conj|parataxis", NodePattern.ROOT.withDependent("conj", NodePattern.N.before("Subj")))))),
                   NodePattern.N.withDependent("dep|mark").trace("dep|mark"),
                   NodePattern.N.beforeHead().withDependent("appos", CommonPatterns.phraseStartsWithComma.andNot(CommonPatterns.phraseEndsWithComma)).trace("suspicious single-comma appos"));

  /**
   * A possible-verb first word followed by a root verb that could be a noun, then a noun, so the
   * opening may be a verb with a compound object rather than subject and verb.
   */
  private static final NodePattern couldBe_vb_compound_obj =
    CommonPatterns.firstWord.potentialPos("VB.*")
      .withNeighbor(1, NodePattern.ROOT.pos("VB").potentialPos("NN").directlyBefore(NodePattern.N.pos("NN.*")))
      .withNeighbor(2, NodePattern.N.pos("NN.*"));

  /**
   * Either a noun with a preposition marker right after a noun subject that sits just before its
   * head, or a noun object right after a gerund or noun clausal subject.
   */
  private static final NodePattern compoundMisparsedAsClause = // "calling parties"
    NodePattern.or(
      NodePattern.N.pos("NN").withDependent("mark", NodePattern.N.pos("IN")).directlyAfter(
        NodePattern.N.directlyBeforeHead().withHeadRelation("nsubj").potentialPos("NN.*")),
      NodePattern.N.directlyAfterHead()
        .withHead("obj", NodePattern.N.pos("NN|VBG").withHeadRelation("csubj"))
        .trace("modernizing development"));

  /**
   * A subject before its head whose first child phrase is a possible gerund, directly or through a
   * compound, so the gerund may govern the noun. getConjNumber and hasClauseCompoundAmbiguity
   * treat this as ambiguous.
   */
  private static final NodePattern gerundObjMisparsedAsCompound =
    NodePattern.N.beforeHead()
      .andOr(
        NodePattern.N.withDependent("amod", CommonPatterns.firstChildPhrase.potentialPos("VBG")).trace("following redirects"),
        NodePattern.N.withDependent("compound", CommonPatterns.firstChildPhrase.withDependent("compound", CommonPatterns.firstChildPhrase.pos("VBG")))
          .trace("Debugging method chains")
      );

  /**
   * A 'which' before a noun with a noun object whose chain ends in a relative clause; this 'which'
   * is read as a determiner, not a relative pronoun.
   */
  private static final NodePattern misparsedGenitiveWhich =
    // "use of global variables, functions which object1 and object2 (share)"
    NodePattern.N.form("which").directlyBeforeHead()
    .directlyBefore(NodePattern.N.potentialPos("NN.*").withDependent("obj", NodePattern.N.pos("NN.*").directlyAfterHead().and(
      CommonPatterns.possiblySkipDown("conj", NodePattern.N.withDependent("acl:relcl")))));

  /**
   * Only a 'which' or 'that' with no comma before it counts; 'who' counts always. None of them may
   * have dependents of its own.
   */
  private static final NodePattern definitelyRelativizer =
    NodePattern.or(
      NodePattern.N.form("who"),
      NodePattern.N.form("which|that")
        .andNot(misparsedGenitiveWhich)
        .andNot(NodePattern.N.directlyAfter(CommonPatterns.comma))
    ).noDependents();

  /**
   * Subject noun phrases where a compound-noun reading and a clause reading are easily confused.
   */
  static final NodePattern hasClauseCompoundAmbiguity = NodePattern.or(
    NodePattern.N.potentialPos("VB").directlyBefore(CommonPatterns.capitalized.directlyBefore(CommonPatterns.capitalized)).trace("Search Include Patterns"),
    couldBe_vb_compound_obj.trace("could be verb + compound obj"),
    NodePattern.N.withHeadRelation("csubj")
      .andOr(
        NodePattern.N.withDependent("det"),
      NodePattern.N.noDependents("mark").withHead(NodePattern.N.pos("VBP?"))
        .withDependent("obj", NodePattern.N.pos("NNS").withDependent("compound")
          .noDependents("det|amod")))
    .trace("csubj clause compound ambiguity"),
    NodePattern.N.withDependent("acl", NodePattern.N.pos("VBG").noDependents("case|mark")).beforeHead().withHead("nsubj", NodePattern.N.noDependents("cop")).trace("numbers staying the same means X"),
    // 'Auto-update readjusts'
    NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen).withNeighbor(2, NodePattern.N.markAs("Next")).withHead("nsubj", NodePattern.N.alreadyMarkedAs("Next")).trace("auto-update parsed as subject+predicate"),
    NodePattern.N.directlyBeforeHead().directlyBefore(NodePattern.or(
      couldBeNnsVb.trace("couldBeNnsVb"),
      NodePattern.N.inFormSequence(1, "space", "cloud"),
      NodePattern.N.inFormSequence(1, "octopus", "deploy"),
      Semantics.dockerCompose,
      Semantics.composeForX,
      NodePattern.N.inFormSequence(0, "start", "offset"),
      NodePattern.N.inFormSequence(1, "pull", "request"), // "create a pull request"
      NodePattern.N.inFormSequence(0, "return", "type"),
      NodePattern.N.inFormSequence(0, "focus", "border"),
      NodePattern.N.inFormSequence(0, "foreground|background", "color"),
      NodePattern.N.inFormSequence(0, "query", "language"), // 'query language is responsible for'
      NodePattern.N.inFormSequence(0, "build|compose", "artifacts?"), // 'build artifacts are'
      NodePattern.N.form("ready|instance|bar|lists?")
    )).trace("subj directly before verb-compound ambiguity"),
    NodePattern.N.directlyAfter(NodePattern.N.directlyBeforeHead().withHeadRelation("compound").pos("NNS")).pos("NN")
      .potentialPos("VBN").trace("misparsed VBN"),
    NodePattern.N.directlyBeforeHead().withHead("nsubj", NodePattern.N.potentialPos("NNS?"))
      .withNextSiblingIncludingOtherSide(NodePattern.N.withHeadRelation("obl").withNextSibling(
        NodePattern.N.withHeadRelation("advcl").withPhraseStart(NodePattern.N.form("as").directlyAfter(NodePattern.N.pos("NNS?")))))
      .trace("'[Compound Subj Nmod as Nmod] Verb' misparsed as 'Subj Verb Obl [as Subj Verb]'"),
    NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(NodePattern.ROOT.pos("NN").markAs("MisattachedCompound")))
      .withHead("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.withHead("conj", NodePattern.N.alreadyMarkedAs("MisattachedCompound")))
      .trace("'Root X and Y are OK' misparsed as ROOT + 'X and Y are OK' conj clause"),
    compoundMisparsedAsClause.trace("compoundMisparsedAsClause"),
    //  'and git reset works fine'
    NodePattern.N.inFormSequence(0, "git", "push|pull|reset|add|commit|log|clean|clone|fetch|merge|rebase|revert").directlyBeforeHead()
      .trace("git command"),
    gerundObjMisparsedAsCompound,
    NodePattern.N.withHead("nsubj", NodePattern.N.potentialPos("NN").markAs("Noun").withDependent("xcomp", NodePattern.N.pos("NN.*").and(CommonPatterns.closestDepToHead)))
      .withDependent("nmod", NodePattern.N.directlyBefore("Noun")).trace("misparsed missing verb: increase of X number (is) something"),
    NodePattern.N.beforeHead().markAs("Subj").withHead("nsubj.*",
                                                       NodePattern.ROOT.andOr(
                                                         // "X and Y it works"
                                                         NodePattern.N.potentialPos("NN.*").directlyAfter(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Subj"))).andOr(
                                                         CommonPatterns.lastWord,
                                                         NodePattern.N.directlyBefore(CommonPatterns.lastWord.pos("NN.*")),
                                                         NodePattern.N.withOnlyDependents(NodePattern.or(NodePattern.N.beforeHead(), NodePattern.N.withHeadRelation("punct|advcl")))),
                                                         // Run node frame
                                                         NodePattern.N.pos("VB").directlyBefore(EnglishTreePatterns.verbAsCompoundToleratingHead).directlyAfter(NodePattern.N.pos("VB.*")),
                                                         // Software stack trace
                                                         NodePattern.N.inFormSequence(1, "stack", "trace")
                                                       ).noDependents("obj", NodePattern.N.before("Subj"))
      .trace("misparsed root NP"))
  );

  /**
   * Clausal subjects that may be read as clauses without a copula or conjunct on the head, and
   * that have no coordinated object or oblique and no compound-reading ambiguity. Other clausal
   * subjects get ambiguous number.
   */
  private static final NodePattern singularCsubj =
    // 'how I do things is wrong', 'having a big plan is important', 'what you get is simple'
    NodePattern.N.withHead("csubj.*", NodePattern.N.noDependents("cop").noHeadRelation("conj"))
      .andNot(CommonPatterns.possiblySkipDown("i?obj|obl", NodePattern.N.withDependent("conj")))
      .andNot(hasClauseCompoundAmbiguity);

  private static NodePattern iDisagreement() {
    NodePattern disagreement1Sg = NodePattern.or(
      NodePattern.N.form("were").correct(NodeCorrector.replace("was")),
      NodePattern.N.form("are").andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("not"))).correct(NodeCorrector.replace("am", "ate")), // "I are" > "I ate"
      NodePattern.N.lemma("be")
        .noForm("am|['’`‘][ms]|was|ai").andNot(NodePattern.N.inFormSequence(0, new String[]{"are", EnglishTreePatterns.contractedNot.getFormRegex(), "I"}))
        .and((node, match) -> {
          // Handles other 'be' forms. When 'not' follows, both tokens are replaced together by 'am
          // not'. A clitic form such as "'re" gets ' am' with a leading space, and the report
          // moves to the word before it, so "I're" becomes 'I am'.
          Node next = node.nextNode();
          boolean negated = next != null && next.hasLemma("not");
          boolean contracted = EnglishTreePatterns.startsWithApostrophe.matches(node);
          String replacement = (contracted ? " " : "") + "am" + (negated ? " not" : "");
          if (contracted) {
            match = match.withReportedNode(node.prevNode());
          }
          return match.withCorrector(NodeCorrector.replaceNodes(node, negated ? next : node, replacement));
        }),
      NodePattern.N.form("does").correct(NodeCorrector.replace("do")),
      NodePattern.N.pos("VBZ").andNot(EnglishTreePatterns.apostropheS).correct(NodeCorrector.inflect("VBP"))
    );
    // 'I' must match by both form and lemma, so lowercase 'i' is never taken here.
    return NodePattern.N.form("I").lemma("I").withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
                                                       NodePattern.or(
                                                         NodePattern.N.noDependents("cop|aux|aux:pass").markAs("Verb"),
                                                         NodePattern.N.pos("JJ|VB[NDP]?|NN.*").withDependent("cop|aux|aux:pass", NodePattern.N.markAs("Verb")).andNot(
                                                           CommonPatterns.severalDependents("cop|aux|aux:pass"))
                                                       ).andNot(CommonPatterns.possiblyConj(irrealisVP)).and(NodePattern.markedNodeMatches("Verb", disagreement1Sg.includeIntoReport()))
                                                         .withOptionalDependent("advmod", EnglishTreePatterns.contractedNot.includeIntoReport()).andNot(EnglishTreePatterns.severalSubjects)
                                                         // "I'm rather"
                                                       .noDependents("advmod", NodePattern.N.lemma("rather")))
      .andNot(misparsedId)
      .noDependents("conj|nummod")
      .andNot(possiblyMisattachedNP)
      .andNot(quotedSubject)
      .andNot(modifiedPronoun);
  }

  /**
   * Matches a cop/aux that is not the first cop/aux of its head, e.g. 'is' in 'There is fish that has risen to the surface and is singing'
   */
  static NodePattern secondaryAux() {
    // The regex is compiled once per call to secondaryAux and shared by every match of the
    // returned pattern.
    Pattern pattern = Pattern.compile("cop|aux|aux:pass");
    return NodePattern.custom(n -> {
      if (pattern.matcher(n.headRelation()).matches()) {
        // A node with a copula or auxiliary relation always has a head here; requireNonNull throws
        // if one is missing. The node counts as secondary only when the head's first copula or
        // auxiliary comes before it.
        Node firstAux = EnglishTreePatterns.findFirstCopAux(Objects.requireNonNull(n.head()));
        return firstAux != null && firstAux.isBefore(n);
      }
      return false;
    });
  }

  /**
   * Returns the auxiliary marked by auxEllipsis when the predicate matches, otherwise null.
   */
  static @Nullable Node findElidedAux(Node predicate) {
    NodeMatch match = auxEllipsis.match(predicate);
    return match == null ? null : match.getMarkedNode("ElidedAux");
  }
}
