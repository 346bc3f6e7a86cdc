/*
 * Collects the words that must agree with one German noun phrase head and suggests corrected forms
 * when they do not. The head ("main"), its own determiner, preposition, pre-head modifiers,
 * relative pronouns, conjuncts and the finite verbs it is subject of are gathered by
 * createRelaxed. Each word's possible readings are stored as InflectedForm sets, and
 * calcPossibleCases derives the cases the context allows. check asks hasGovernmentIssue and
 * hasAgreementIssue, which unify readings through commonFeatures. It then lists candidate forms
 * with possibleInflections and turns each into NodeCorrectors with imposeFeatures before building
 * a German message. The many static NodePattern tables hold exception constructions plus lexical
 * case, number and gender hints used at every stage; create rejects any head matching nonMain or
 * nonAdj.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.FeatureUtil;
import ai.grazie.rules.common.MessageUtil;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.beforeSlashOrParenth;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closestDepToHead;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.punctOrEmoji;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.common.CommonPatterns.touchHierarchy;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.de.AdjDeclination.DEF;
import static ai.grazie.rules.de.AdjDeclination.IND;
import static ai.grazie.rules.de.AdjDeclination.SOL;
import static ai.grazie.rules.de.AdjDeclination.anyFusedPreposition;
import static ai.grazie.rules.de.AdjDeclination.datFusedPreposition;
import static ai.grazie.rules.de.AgreementSet.Gender.ALG;
import static ai.grazie.rules.de.AgreementSet.Gender.FEM;
import static ai.grazie.rules.de.AgreementSet.Gender.MAS;
import static ai.grazie.rules.de.AgreementSet.Gender.NEU;
import static ai.grazie.rules.de.Case.misparsedFlatHead;
import static ai.grazie.rules.de.Case.possiblyMisshapedSubject;
import static ai.grazie.rules.de.GermanParameters.VARIANT;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.englishCompoundEmbeddingToHyphenate;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.firstPlaceClauseConstituent;
import static ai.grazie.rules.de.GermanTreePatterns.headInQuotes;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.possiblyProperName;
import static ai.grazie.rules.de.SpellingRules.noun;
import static ai.grazie.rules.de.StyleRules.mergedPreposition;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Node patterns for German case, agreement and phrase constructions that the agreement rules match against.
 * <p>
 * Holds the exception patterns that suppress German agreement findings; nonMain combines them, and
 * a node matching any one of them is left to rules other than the main agreement checks.
 */
@SuppressWarnings("HardcodedFileSeparator")
class AgreementSet {
  /**
   * Matches a noun in a "was für" construction. The noun needs a "für"/"fuer" case dependent,
   * marked Fuer. "was" must either stand directly before that marker, or occur before it as a
   * dependent of the noun's copula construction or of its obl head, or be the nmod head that
   * carries a copula. nonMain lists it, so create yields no set for such a noun.
   */
  static final NodePattern wasFuer = N
    .withDependent("case", N.form("f(ue|ü)r").markAs("Fuer"))
    .andOr(
      markedNodeMatches("Fuer", N.directlyAfter(N.form("was"))),
      N.withDependent("cop").withDependent(".*", N.before("Fuer").form("was")),
      N.withHead("obl", N.withDependent(".*", N.before("Fuer").form("was"))),
      N.withHead("nmod", N.before("Fuer").form("was").withDependent("cop"))
    );

  /**
   * Matches a noun after "ohne" that opens an infinitive clause: either its obl head has a "zu"
   * mark or an EIZ verb reading, or the noun itself has a "zu" mark after it. Listed in nonMain,
   * so such nouns are not checked as phrase heads.
   */
  private static final NodePattern ohneZu = 
    N.withDependent("case", N.form("ohne")).andOr(
      N.withHead("obl", or(
        N.withDependent("mark", N.form("zu")),
        N.pos("VER:EIZ.*"))),
      N.withDependent("mark", N.afterHead().form("zu")));

  /**
   * Nouns that may stand uninflected in the nominative singular. Title-like forms qualify when
   * they have no amod or determiner, or when a PERSON-labelled appos or flat follows.
   * "-abgeordnete", nouns with a PERSON appos, and nouns right after "trotz", "laut" or
   * "inklusive" with the case word just before them qualify only without amod or determiner.
   */
  private static final NodePattern allowedUninflectedNoun = 
    N.potentialPos("SUB:NOM:SIN.*").andOr(
      N.form(".*(präsident|senator|fürst|professor|kosmonaut|könig|pilot)").andOr(
          N.noDependents("amod|det.*"),
          N.withDependent("appos|flat", N.label("PERSON"))
      ),
      or(
        N.form(".*abgeordnete"),
        N.withDependent("appos|flat", N.label("PERSON")),
        N.withDependent("case", N.directlyBeforeHead()).directlyAfter(N.form("trotz|laut|inklusive"))
      ).noDependents("amod|det.*")
    );

  /**
   * Conjuncts whose attachment point is unclear, e.g. under one of two sibling iobj nodes, under
   * an nmod without a case word, or under a neuter personal pronoun. calcPossibleCases then does
   * not copy the head's cases to the conjunct, and hasAnyCompatibleWord accepts every candidate
   * form for such a main.
   */
  private static final NodePattern conjAttachmentAmbiguity =
    N.withHeadRelation("conj").andOr(
      N.withHead(N.withHeadRelation("iobj").withNextSibling(N.withHeadRelation("iobj"))),
      N.withHead(N.withHeadRelation("nmod")).noDependents("case")
       .andNot(N.withDependent("cc").noDependents("det.*").withPrevSibling(N.withHeadRelation("conj"))),
      N.withHead(N.withHeadRelation("conj")),
      N.withPrevSibling(N.withHeadRelation("nmod").withDependent("conj")),
      N.withDependent("cc", N.form("aber")).withHead("conj", N.withDependent("case")),
      N.withHead(N.onlyPos("PRO:PER.*NEU")).pos("SUB.*"),
      N.withDependent("nmod", N.withDependent("case").beforeHead()),
      N.withPrevSibling(N.withHeadRelation("conj")).withHead(N.withDependent("nmod", N.withDependent("conj")))
    );

  /**
   * Any node attached as obj, iobj or obl; misparsedClauseEllipsis uses it for both the conjunct's
   * head and its siblings.
   */
  private static final NodePattern verbalArg = N.withHeadRelation("i?obj|obl");

  /**
   * A conjunct of a verbal argument (the argument's head is marked Verb) that is probably an
   * elided second clause. It qualifies when a following conj sibling has a case word, when a later
   * nmod with a case word combines with a verbal-argument sibling of the verb or of the head, or
   * when an object after it has a determiner.
   */
  private static final NodePattern misparsedClauseEllipsis =
    N.withHead("conj", verbalArg.withHead(N.markAs("Verb"))).andOr(
      N.withNextSibling(N.withHeadRelation("conj").withDependent("case")),
      N.withDependent("nmod", N.afterHead().withDependent("case")).andOr(
        markedNodeMatches("Verb", N.withPrevSibling(verbalArg)),
        N.withDependent("cc").withHead(N.withPrevSibling(verbalArg))
      ),
      N.withDependent("i?obj", N.afterHead().withDependent("det"))
    );

  /**
   * Pronouns tagged with an explicit case. numeral excludes them, so such nummod pronouns still
   * count as modifiers that must agree.
   */
  private static final NodePattern inflectablePronoun = N.pos("PRO.*(NOM|GEN|AKK|DAT).*");

  /**
   * An adjective or pronoun whose next sibling is a conjunct with its own amod or determiner, so
   * the modifier's own noun is left out. Listed in nonMain.
   */
  private static final NodePattern modifierEllipsis =
    N.pos("ADJ.*|PRO.*").withNextSibling(N.withHeadRelation("conj").withDependent("amod|det.*"));

  /**
   * A word written directly before a hyphen, such as the first part of a hyphenated compound,
   * unless the hyphen precedes a misparsed flat head. It is excluded as a main (nonMain) and as a
   * modifier (nonAdj and fixablePredicativeAdj).
   */
  private static final NodePattern beforeHyphen =
    N.noSpaceAfter().directlyBefore(HYPHEN_NODE.andNot(N.directlyBefore(misparsedFlatHead)));

  /**
   * Title abbreviations "Dr" and "Prof", with or without the dot. They are kept from counting as
   * English appositions in foreignEmbedding and from the number-like appos exception in nonMain.
   */
  private static final NodePattern abbreviationVocative = N.form("(Dr|Prof)\\.?");

  /**
   * A noun after its head with a "bis" or "statt" case word and its own nummod, attached as nmod
   * to a number-like word, a ZAL word or "ein". createRelaxed returns null for such a main before
   * doing any other work.
   */
  private static final NodePattern misparsedCaseCombination =
    N.afterHead().withDependent("case", N.form("bis|statt"))
      .withDependent("nummod")
      .withHead("nmod", or(withNumberLikeForm, N.pos("ZAL"), N.lemma("ein")));

  /**
   * Words taken from foreign text. These are English words that have a following English appos or
   * compound (not a title abbreviation), are quoted on both sides, or follow "the". Also included
   * are adjective-only words directly before an untagged token, and a few fixed forms such as
   * "Produkt" with an English appos or "Template" after a hyphen.
   */
  private static final NodePattern foreignEmbedding = or(
    or(
      N.withDependent("appos|compound", englishWord.andNot(abbreviationVocative).afterHead()),
      N.withDependent("punct", anyQuotation.beforeHead())
       .withDependent("punct", anyQuotation.afterHead()),
      N.inFormSequence(1, "the", ".*")
    ).and(englishWord),
    N.onlyPos("ADJ.*").directlyBefore(N.noPos()),
    N.form("Agent|Kinds"),
    N.form("Produkt").withDependent("appos", englishWord),
    N.form("Template").directlyAfter(HYPHEN_NODE)
  );

  /**
   * Singular nouns for which calcNumberRestriction returns null, so both singular and plural
   * candidates stay open even with a numeral.
   */
  private static final NodePattern sgWithNummodAllowed = NodePattern.or(
    N.form("Ferrari"), // "die Ferrari" is also acceptable
    N.form("Mann").withDependent("nummod", N.form("\\d+")) // singular "Mann" after a numeral
  );

  /**
   * An accusative time-unit noun used adverbially. It has no case word and either no amod or no
   * "ein" determiner, and it hangs (possibly through conj) under the root with a relation other
   * than a subject or nmod. calcPossibleCases restricts it to AKK, and prepAccusativePhrase
   * excludes it from the "einziehen in" case.
   */
  private static final NodePattern timeUnit =
    SemanticRules.timeUnit.pos("SUB:AKK:.*").noDependents("case").andOr(
      N.noDependents("amod"),
      N.noDependents("det", N.lemma("ein"))
    ).and(possiblyConj(N.withHead(ROOT).noHeadRelation("nsubj.*|nmod(:poss)?")));

  /**
   * Greeting formulas: a "grüß-" word right after "lieb-", "viel-", "herzlich-" and similar words,
   * with no preposition. It is counted as an accusative phrase, fromNode drops its INF readings,
   * and nonAdj does not apply its misparsed-advmod test to modifiers under it.
   */
  private static final NodePattern gruesse =
    N.inFormSequence(1, "(lieb|viel|schön|best|herzlich|freundlich).*", "grüß.*")
      .noDependents("case");

  /**
   * "auf diese/solche Weise": the lemma "weise" with "auf" and a "dies" or "solch" determiner.
   * Through feminineAmbiguous, calcPossibleGenders returns only FEM for it.
   */
  private static final NodePattern aufDieseWeise = NodePattern.N
    .lemma("weise")
    .withDependent("case", NodePattern.N.form("auf"))
    .withDependent("det", NodePattern.N.lemma("dies|solch"));
  /**
   * "auf jeden Fall" with any "jede-" form; counted as a singular accusative prepositional idiom.
   */
  private static final NodePattern aufJedenFall =
    N.form("fall").withDependent("case", N.form("auf")).withDependent("det", N.form("jede[mnsr]?"));
  /**
   * Fixed singular prepositional idioms whose noun is accusative whatever the preposition's own
   * cases are. accusativePhrase (AKK) and lexicallySingular (SIN) both include this pattern.
   */
  private static final NodePattern sgPrepAccusativePhrase = or(
    aufDieseWeise,
    aufJedenFall,
    N.lemma("Punkt").withDependent("case", N.form("auf")).withHead("obl", N.lemma("bringen")),
    N.lemma("Teppich").withDependent("case", N.form("unter")).withHead("obl", N.lemma("kehren")),
    N.lemma("Geist|Wecker|Senkel|Zeiger").withDependent("case", N.form("auf")).withHead("obl", N.lemma("gehen"))
  );

  /**
   * Prepositional phrases whose noun must be accusative. Besides the singular idioms it covers
   * "in" with "integrieren" (no copula or sein-passive, no second obl, no modal passive, not "in
   * der Regel") and "in" with "einziehen" (no time units, not "in ... Folge/Moment"). It also
   * covers "als" conjuncts of an accusative-only head. A match makes calcPossibleCases skip the
   * preposition's cases.
   */
  private static final NodePattern prepAccusativePhrase = or(
    sgPrepAccusativePhrase,
    noun.markAs("Noun").withDependent("case", N.form("in")).withHead("obl", N.lemma("integrieren")
        .noDependents("cop|aux:pass", N.lemma("sein"))
        .noDependents("obl", not(N.alreadyMarkedAs("Noun")))
        .andNot(N.withDependent("aux:pass").withDependent("aux", N.pos("VER:MOD.*")))
      )
      .andNot(N.inFormSequence(2, "in", "der", "Regel")),
    N.withHead("obl", N.lemma("ziehen").withDependent("compound:prt", N.form("ein")))
      .withDependent("case", N.form("in")).andNot(timeUnit).andNot(N.inFormSequence(2, "in", ".*", "Folge|Moment")),
    N.withHead("conj", N.onlyPos(".*:AKK.*").withDependent("case", N.onlyPos(".*:AKK.*")))
      .withDependent("case", N.form("als"))
  );

  /**
   * Singular accusative formulas. These are congratulations, thanks and wishes such as
   * "gut-/schön-" plus a time word, all without copula or determiner. Also included are "Bescheid"
   * as object of "sagen" and "mal" as obj/obl with a determiner and a modifier, where every
   * dependent precedes it.
   */
  private static final NodePattern sgAccPhrase = or(
    or(
      N.inFormSequence(1, "herzlich.*", "glückwunsch"),
      N.inFormSequence(1, "(viel|herzlich).*", "dank(en?)?"),
      N.inFormSequence(1, "(gut|schön).*", "((feier)?tag|morgen|abend|nacht|rutsch|wochenend)(en?)?")
    ).noDependents("cop|det"),
    N.lemma("Bescheid").withHead("obj", N.lemma("sagen")),
    N.form("mal").withHeadRelation("ob[lj]").withDependent("det").withDependent("a(dv)?mod")
      .noDependents("case").withOnlyDependents(N.beforeHead())
  );

  /**
   * A plural time unit with an "all" or "jed" determiner and a numeral directly before the noun.
   * It is accusative through accusativePhrase and is excluded from possibleGenitiveDependent.
   */
  static final NodePattern alleXtimeUnit = SemanticRules.timeUnit.pos(".*PLU.*").withDependent("det", N.lemma("all|jed"))
    .withDependent("nummod", N.directlyBeforeHead());
  /**
   * All accusative formulas. calcPossibleCases restricts them to AKK, and possibleInflections
   * keeps the context cases for them instead of falling back to NOM for a headless phrase.
   */
  static final NodePattern accusativePhrase = or(
    sgAccPhrase,
    gruesse,
    prepAccusativePhrase,
    alleXtimeUnit
  );
  /**
   * "aus dem Vollen" with the determiner directly before "Vollen". dativePhrase, lexicallySingular
   * and masculineAmbiguous include it, so it is dative, singular and masculine.
   */
  static final NodePattern ausDemVollen = NodePattern.N
    .form("Vollen")
    .withDependent("case", NodePattern.N.form("aus"))
    .withDependent("det", NodePattern.N.directlyBeforeHead());

  /**
   * Constructions whose noun is dative whatever the preposition or verb frame gives. Examples are
   * "Folge leisten", "zwischen" under relation nouns, "in manchen Fällen", "in einem" plus a time
   * unit, language levels with "Niveau", and "in" with holiday-planning verbs. A match skips the
   * preposition logic and restricts to DAT; a dative subject also turns off verb agreement in
   * noVerbAgreementCheck.
   */
  static final NodePattern dativePhrase = or(
    N.withHead("iobj", N.lemma("leisten").withDependent("nsubj", N.form("Folge").noDependents())),
    N.lemma("Interesse").withHead("obj", N.lemma("nützen")),
    N.form("Fällen?").withDependent("case", N.form("in")).withDependent("det|amod", N.lemma("manch|viel|solch|dies|meist")),
    ausDemVollen,
    SemanticRules.timeUnit.withDependent("case", N.form("in")).withDependent("det", N.lemma("ein").directlyBeforeHead()),
    SemanticRules.languageLevels.withDependent("flat", N.lemma("Niveau")).withHead(N.lemma("sprechen|schreiben|hören|lesen")),
    N.withHead("nmod", N.lemma("Verhältnis|(Un)?gleichheit|Beziehung|Problem")).withDependent("case", N.form("zwischen")),
    N.withHead("nmod", N.form("Achtung")).withDependent("case", N.form("vor")),
    N.withHead("obl", N.lemma("buchen|genießen|machen|planen|verbringen").withDependent("obj", N.form("Urlaub")))
      .withDependent("case", N.form("in")),
    N.form("sprache").withDependent("amod", N.label("LANGUAGE")).withDependent("case", N.form("in"))
      .withHead("obl", N.lemma("(kommunizier|sprech|schreib)en"))
  );

  /**
   * "Tag" with "gut", "schön", "ganz" or "schlecht"; fromNode drops its neuter readings.
   */
  private static final NodePattern tagAsDay = N.lemma("Tag").withDependent("amod", N.lemma("gut|schön|ganz|schlecht"));

  /**
   * "viel-" or "wenig-" followed by an ending. With an uncountable main, imposeFeatures cuts such
   * a modifier back to "viel" or "wenig", and inflectPro replaces a singular "viel-" determiner by
   * "viel".
   */
  private static final NodePattern possibleMisparsedAdverb = N.form("(viel|wenig).+");
  /**
   * A "jeder" determiner without a numeral. calcNumberRestriction forces singular for it once
   * determiner or verb evidence is present.
   */
  private static final NodePattern singularOnlyDependent =
    N.withDependent("det", N.lemma("jeder")).noDependents("nummod");

  /**
   * A determiner-less noun object whose preceding sibling is a nominative definite article
   * attached as subject, likely a relative pronoun taken as the subject. Listed in nonMain.
   */
  private static final NodePattern possibleMisparsedDetAsRelativeSubj = N.pos("SUB.*")
    .withHeadRelation("obj")
    .noDependents("det")
    .withPrevSibling(N.withHeadRelation("nsubj.*").pos("ART:DEF:NOM.*"));

  /**
   * Expletive or demonstrative subjects of a copula or of "sein"/"werden", and "es" with "geben".
   * These verbs may agree with something other than such a subject.
   */
  private static final NodePattern expletiveSubj = or(
    N.form("es|dies|das|welches").withHead(or(
      N.withDependent("cop"),
      N.lemma("sein|werden")
    )),
    N.form("es").withHead(N.lemma("geben"))
  );

  /**
   * Subjects whose parse is doubtful; createRelaxed adds no verb for a main matching this. Covered
   * are verbs that also have a misshapen-subject iobj, sentence-initial imperatives with an
   * accusative "subject" after them, and PA2 heads with only this accusative noun and punctuation.
   * Also covered are accusative time units with a nominative or named nmod, nouns with an article
   * appos or any case word, genitive pronouns, and the misparses shown in the examples.
   */
  static final NodePattern possiblyIncorrectSubj = or(
    N.markAs("Nsubj").withHead("nsubj.*", or(
      N.withDependent("iobj", possiblyMisshapedSubject),
      N.pos("VER:IMP.*").andOr(
        firstToken, N.directlyAfter(PUNCT)
      ).withDependent("nsubj", N.pos(".*:AKK.*").noFormCaseSensitive("Sie").afterHead()).noDependents("aux|cop"),
      N.withOnlyDependents(
        or(N.alreadyMarkedAs("Nsubj").onlyPos("SUB:AKK:.*"), PUNCT)
      ).pos("VER:PA2.*")
    )),

    SemanticRules.timeUnit.pos("SUB:AKK:.*").noDependents("case").withDependent("det").withDependent("nmod",
      N.withDependent("case").andOr(
        N.pos(".*NOM.*"),
        N.withDependent("flat|appos")
      )
    ),

    // Die Ursprünge der deutschen Industrie liegen im Mittelalter.
    // Die Bedienfehler des Assistenten führten zum Unfall.
    // Die späteren Bücher von Kohut
    // besondere Interesse eines aufdringlichen deutschen Sängers
    N.withDependent("appos", N.pos("ART.*")),

    // Das Team besteht aus vier Mitgliedern.
    // Kullback geht zu Hardy

    // Die Abstammung des Wappens ist bis heute ungeklärt.
    // heterogene Zusammensetzung der Komponente
    N.withDependent("case"),

    // Es handelt sich seiner Entstehung nach um
    N.onlyPos("PRO:(DEM|PER):GEN.*"),

    // Aktiv ist das Modul "signalisieren, dass keine Berge eingestellt werden".
    firstPlaceClauseConstituent.pos("ART:DEF.*").form("das").withHead("nsubj", N.withHeadRelation("acl"))
                               .directlyBefore(N.pos("PRO:PER.*").withHeadRelation("obj")),

    // Die Cyrus Krebszentrum betreut…
    // Er übermittelte Diana Aufnahmen …
    capitalized.label("PERSON").pos("SUB.*PLU.*"),

    N.directlyBeforeHead().withHead("nsubj", N.pos("ADJ.*").withDependent("cop"))
     .directlyAfter(N.form("so"))
  );

  /**
   * Pronoun-only words with both singular and plural readings, except "jed"; calcNumberRestriction
   * returns null for them.
   */
  private static final NodePattern ambiguousNumberPronoun = N.onlyPos("PRO:.*").pos(".*SIN.*").pos(".*PLU.*").noLemma("jed");

  /**
   * A predicate noun with a non-plural copula whose verb number follows the predicate instead of
   * the subject. Either the subject is expletive or "er/sie/es", or the noun is tagged NOG. Case,
   * appos, aux, conj and "voll" amods exclude it. When main is not a subject, createRelaxed uses
   * this to add the copula to verbs.
   */
  private static final NodePattern verbAgreementWithObjAfterCopula = N.pos("SUB.*")
    .withDependent("cop",  N.noPos(".*PLU.*"))
    .andOr(
      N.withDependent("nsubj|expl", or(expletiveSubj, N.form("er|sie|es"))),
      N.pos(".*NOG")
    )
    .noDependents("amod", N.withDependent("advmod", N.form("voll")))
    .noDependents("case|appos|aux|conj");

  /**
   * Forms of address: nodes attached as vocative, or names and Dame/Frau/Herr forms with a "lieb-"
   * or "geehrt-" amod. calcPossibleCases restricts them to NOM, and nonMain's proper-name
   * exception does not cover them.
   */
  static final NodePattern vocative = or(
    N.withHeadRelation("vocative"),
    or(
      N.pos("EIG:.*"),
      N.withDependent("flat.*", N.pos("EIG.*")),
      N.form("Damen?|(Frau|Herr)(en)?")
    ).withDependent("amod", N.form("(lieb|geehrt).*"))
  );

  /**
   * "Damen und Herren" in either attachment order, allowing misspelled forms of "Herren". It is
   * nominative in calcPossibleCases, plural in calcNumberRestriction, and accepted by
   * hasAnyCompatibleWord.
   */
  static final NodePattern pluralVocative = or(
    N.form("Hee?rr?e?n?").withHead("conj", N.form("Damen?")),
    N.form("Damen?").withDependent("conj", N.form("Hee?rr?e?n?"))
  );

  /**
   * A noun, name or predicative adjective acting as a predicate: it has a subject or expletive
   * plus either a copula or a clausal relation, while not being a verb and having no aux. A
   * capitalized word after a colon that lowercased reads as a verb is excluded.
   */
  static final NodePattern copulaHead =
    N.pos("(SUB|EIG|ADJ:PRD).*")
     .withDependent("nsubj(:pass)?|expl").andOr(
       N.withDependent("cop"),
       N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
        .noPos("VER.*").noDependents("aux(:pass)?")
     ).andNot(
       capitalizedMiddle.directlyAfter(colon).and(lowercasedHasPos("VER.*")));

  /**
   * Predicate nouns that can form genitive predicates when they have a determiner or amod ("der
   * Meinung sein" and similar). nomCopulaArgument excludes them, so they are not forced into NOM.
   */
  private static final NodePattern possibleGenitiveCopula =
    copulaHead.form("Meinung|Ansicht|Auffassung|Überzeugung|Hoffnung|Glaubens|Mute?s|Laune|Abstammung|Ursprunge?s|Blute?s|Dauer|Datums|Alters|Art|Teufels|Herrn|Schlage?s|Amte?s")
              .withDependent("det.*|amod");

  /**
   * Predicate nouns that must be nominative. Predicative adjectives, genitive predicates, and
   * nouns whose amod carries a "voll" advmod while lacking a determiner are excluded.
   */
  private static final NodePattern nomCopulaArgument =
    copulaHead.noPos("ADJ:PRD.*").andNot(possibleGenitiveCopula)
              .andNot(N.withDependent("amod", N.withDependent("advmod", N.form("voll"))).noDependents("det"));

  /**
   * Has an article as determiner. fromNode uses this with substantivizedAdj to keep only readings
   * that carry a declination type.
   */
  private static final NodePattern withArticle = N.withDependent("det", N.pos("ART.*"));

  // substantivized adjectives that denote people
  private static final NodePattern animateSubstantivizedAdj =
    N.form("(abgeordnet|angestellt|auszubildend|jugendlich|lernend|obdachlos|prostituiert|studierend|verbündet|verdächtig|verrückt|verurteilt|überlebend)e[nrm]?")
     .withHeadRelation("nsubj(:pass)?|ob[lj]|iobj|nmod");

  /**
   * Adjectives used as nouns: SUB readings marked ADJ with no fixed gender (not "ideale(n)"),
   * "wievielt-" or "-intolerant-" forms with a det or case word, and the person nouns above. Words
   * whose lowercase form reads as a pronoun are excluded.
   */
  static final NodePattern substantivizedAdj =
    or(
      N.pos("SUB:.*ADJ").noPos("SUB.*(MAS|FEM|NEU|INF)").noForm("idealen?"),
      N.form("(wievielt|.+intolerant).+").withDependent("det|case"),
      animateSubstantivizedAdj
    ).andNot(lowercasedHasPos("PRO:.*"));

  // "einem paar" where the head isn't something that comes in pairs
  private static final NodePattern einPaarAkk = N.formCaseSensitive("paar")
    .directlyAfter(N.form("einem"))
    .withHead("det|nmod", N.noLemma("(.*)(schuh|socke|strumpf|stiefel|sandale|hose|auge|ohr|hand|faust|fäustling|fuß|brust|ohrring|handschelle)"));

  /**
   * Body-part lemmas; vorbeugenDat uses them to leave out bare body-part objects of "vorbeugen".
   */
  static final NodePattern bodyParts = N.lemma("Kopf|Gesicht|Rumpf|(Ober)?körper|Nacken|Hals|Brust|Hand(gelenk)?|Arm|Rücken|Schulter|Knie|Hüfte|(Vorder|Hinter)?Bein|Auge|Ohr|Nase|Mund|Finger|Zeh|Bauch|Fu(ß|ss)|Wirbelsäule|Ellbogen|(Ober|Unter)schenkel");

  /**
   * Noun object of "vorbeugen", restricted to DAT in calcPossibleCases, except body-part nouns
   * without an amod.
   */
  private static final NodePattern vorbeugenDat = noun.withHead("obj", N.lemma("vorbeugen")).andNot(bodyParts.noDependents("amod"));

  /**
   * A noun with a numeral directly before it, where the numeral does not follow "§".
   */
  private static final NodePattern nounWithNummodBeforeHead =
    noun.withDependent("nummod", N.directlyBeforeHead().andNot(N.directlyAfter(N.form("§"))));

  /**
   * Directly before a noun attached by conj or nmod to the node marked Head; closes a three-part
   * hyphenated compound.
   */
  private static final NodePattern beforeCompoundEnd =
    N.directlyBefore(noun.withHead("conj|nmod", N.alreadyMarkedAs("Head")));
  
  /**
   * Three-part compounds split by the parser into number-plus-noun pieces linked through conj or
   * nmod, with the piece marked Head tying them together. Listed in nonMain.
   */
  private static final NodePattern pairedHyphenatedThreeWordCompound =
    nounWithNummodBeforeHead.andOr(
      WordSeparation.withDependentsDetCaseAmod.andOr(
        N.markAs("Head").withDependent("conj", nounWithNummodBeforeHead.and(beforeCompoundEnd)),
        N.withDependent(
          "conj", or(
            nounWithNummodBeforeHead.withDependent("flat", N.directlyAfterHead()),
            noun.markAs("Head").withDependent("nmod", nounWithNummodBeforeHead.and(beforeCompoundEnd))
          )
        )
      ),
      noun.withHead("conj", nounWithNummodBeforeHead.markAs("Head")).and(beforeCompoundEnd)
    );

  /**
   * A numeral-preceded noun, with only the dependents withDependentsDetCaseAmod allows, that is
   * the compound dependent directly before its noun head. Listed in nonMain.
   */
  private static final NodePattern singleHyphenatedThreeWordCompound = AgreementSet.nounWithNummodBeforeHead
    .and(WordSeparation.withDependentsDetCaseAmod)
    .withHead("compound", SpellingRules.noun)
    .directlyBeforeHead();

  /**
   * A nominalized infinitive directly after an elliptical possessive determiner, both inside an
   * infinitive object before "nicht". The verb's other object must sit directly before it and
   * carry a possessive or "eigen" modifier.
   */
  private static final NodePattern possessiveWithOmittedHead = N.pos("SUB:.*INF").markAs("Obj")
    .directlyAfter(N.withHeadRelation("det.*").pos("PRO:POS.*").markAs("PossessiveElliptical"))
    .withHead("conj|obj", N.pos("VER:INF:(SFT|NON)")
      .directlyBefore(skipForward(comma, N.form("nicht")))
      .withDependent("obj", N.directlyBeforeHead().withDependent("det.*|amod", or(N.pos("PRO:POS.*"), N.lemma("eigen"))
        .and((possessiveWithHead, match) -> {
          // Reads the elliptical possessive marked earlier in this match. The match survives only
          // if both possessives share some number:gender reading, so the omitted noun is likely
          // the same one.
          Node possessiveElliptical = match.getMarkedNode("PossessiveElliptical");
          if (nodesHaveSameGenderNumber(possessiveWithHead, possessiveElliptical)) return match;
          return null;
        })))
      .noDependents(N.afterHead().andNot(N.alreadyMarkedAs("Obj")).andNot(N.PUNCT)));

  /**
   * A determiner with dative readings and no accusative ones.
   */
  private static final NodePattern withDetInDative =
    N.withDependent("det.*", N.pos(".*DAT.*").noPos(".*AKK.*"));

  // exceptions that are not checked by the main agreement rules
  private static final NodePattern nonMain = or(AgreementSet.misparsedClauseEllipsis, modifierEllipsis,
    AgreementSet.foreignEmbedding,
    singleHyphenatedThreeWordCompound,
    AgreementSet.pairedHyphenatedThreeWordCompound,
    // “die Krankenschwester, von der wir im letzten Abschnitt geredet haben”
    N.withHead("nsubj", N.withDependent("aux", N.withDependent("xcomp", N.withDependent("nsubj")))),
    N.withHead("obl", N.withDependent("obj", N.lemma("jen")).withDependent("acl")),
    possiblyConj(N.markAs("Obj")
      .withHead("obj", N.withDependent("compound:prt", N.pos("PRP.*").before("Obj")))),
    // "nicht in Gesamtdeutschland"
    N.withDependent("nummod|det", N.withDependent("advmod", N.directlyBeforeHead().inFormSequence(1, "in", "gesamt"))
      .andNot(N.directlyAfter(N.form("§")))),
    // "3: Ein Element kann mehrfach auftreten"
    N.withDependent("nummod", N.directlyAfter(colon).afterHead()),
    N.withDependent("amod", N.form("ausreichend")
      .directlyBeforeHead()
      .directlyAfter(
        N.withHeadRelation("case").andNot(mergedPreposition)))
      .and(N.pos("SUB:NOM:SIN.*")).andNot(N.withDependent("nmod", N.onlyPos("SUB:GEN.*"))),
    // “Ein-Klick-Kauf”
    N.directlyAfter(N.inFormSequence(3, "Ein", "-", "Klick", "-")).noSpaceBefore().withHeadRelation("appos"),
    // “Bitte schön” / “danke schön”
    N.inFormSequence(0, "Bitte|Danke", "schön").and(WordSeparation.withDependentsDetCaseAmod),
    // words with a capital letter inside
    not(Case.hasMisparsedFlatHeadDependent)
      .withOnlyDependents(or(N.withHeadRelation("case|cc|det"), N.afterHead())).formCaseSensitive(".*\\p{Ll}\\p{Lu}.*"),

    N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withHead("case|aux.*|expl", N)).and(touchHierarchy),
    // “Mehr-Mensch-Produktion”
    beforeHyphen,
    possiblyConj(N.withHead(N.lemma("befinden").withDependent("nsubj.*", N.form("sic")))),
    // “Mutes” / “Banns”
    N.form("(Mute|Bann)s").and(possiblyConj(N.withHeadRelation("obl|nmod|root"))),
    // “Alles | Übrige”
    N.directlyBefore(N.form("\\|")),
    SemanticRules.units.potentialPos("SUB:NOM:SIN:.*"),
    // likely missed “eine Handvoll” or similar
    RecommendedSpelling.handvoll,
    N.markAs("Word")
      .withDependent("case", N.markAs("Case").directlyAfter(N.sameWordAs("Word").noDependents()))
      .noDependents(not(N.alreadyMarkedAs("Case"))),
    N.withDependent("case", N.form("mit").withNextSibling(N.withHeadRelation("det.*").withNextSibling(N.pos(".*SUP.*")))),
    N.inFormSequence(1, "kein", ".*ball").withHead(N.lemma("spielen")),

    // “zum goldenen Hirschen”
    N.inFormSequence(2, "zum", "goldenen", "hirschen"),
    N.inFormSequence(0, "Heroic|Héroïc", "-", "Albums"),
    N.inFormSequence(2, "die|der", "deutschen?", "leasing"), // “die Deutsche Leasing”
    N.inFormSequence(2, "die", "deutsche", "wohnen"), // “die Deutsche Wohnen”
    // “de Morgan’sche Regeln”
    N.inFormSequence(2, "de", "morgansch.*", "gesetz(en?)?|regeln?"),
    N.inFormSequence(1, "(ei|['`´’])?n", "paar"), // “ein paar”, “'n paar”
    N.inFormSequence(1, new String[]{"so|immer", "weiter"}),
    N.inFormSequence(2, "in", "beider", ".*").pos("SUB.*PLU.*"),
    N.inFormSequence(1, "von", "Rechts|wegen"),
    // “Wer wird Millionär?”
    N.inFormSequence(0, "Wer", "wird", "Million(ae|ä)r"),
    // “Ärzte ohne Grenzen”
    N.inFormSequence(0, "(Ae|Ä)rzte", "ohne", "Grenzen"),
    // “aller Anfang”
    N.inFormSequence(1, "aller", "Anfang"),
    // “bei die Fische”
    N.inFormSequence(2, "bei", "die", "Fische"),
    // “Art Nouveau”
    N.inFormSequence(0, "Art", "Nouveau"),
    N.inFormSequence(2, "\\d+", "-", "Fach(e.?)?"),
    N.inFormSequence(2, "wegen", "viel", ".*"), // “wegen vielen Unfällen”
    N.inFormSequence(2, "in", "mehrerer", "Hinsicht"),
    // “in aller Munde”
    N.inFormSequence(2, "in", "aller", "Munde"),
    // “Code-Insight”
    N.inFormSequence(2, "Code", "-", "Insight"),
    // “Benzin und Diesel”
    N.inFormSequence(0, "benzin", "und", "diesel.*"),

    N.withPhraseStart(N.directlyAfter(N.withHeadRelation("nummod").withDependent("case"))),
    N.form(".*aufgaben").noPos(".*(NOM|AKK):PLU.*"),
    N.formCaseSensitive("Aufkommen").noPos(".*PLU.*"),
    N.formCaseSensitive("Nichts"), N.form("herze"), N.form("[234]D"),
    SpellingRules.unlikelyCafeKaffee,
    possessiveWithOmittedHead,

    N.withHeadRelation("obj").withPrevSibling(SpellingRules.zu.withHeadRelation("mark")),
    N.form("Email").noPos(".*FEM.*"),
    N.form("Demo").noPos(".*NEU.*"),
    N.form("Copilot").onlyPos(".*NOM.*"),
    N.form("(Recht|Senior|Grad|Indexe)s").noPos("SUB:.*:PLU:.*"),
    // "Xamarins Android" -> "Xamarins"
    or(englishWord.form(".+s").label("PRODUCT"), N.formCaseSensitive("\\p{Lu}+s")).onlyPos("SUB:GEN:SIN:(MAS|NEU)"),

    N.form("Kugeln").noPos("SUB:(NOM|AKK):PLU:FEM").message("Kugeln without Nom/Akk plural morphology"),
    N.lemma("API").noPos(".*NEU.*"),
    N.form("Graph").noPos(".*AKK:SIN:MAS.*"),
    N.form(".*(layer|trick)s").noPos(".*PLU.*"),
    N.form("Silvester").onlyPos(".*MAS.*"),
    N.form("Top|Lauer"),
    N.form("Anspiel(en?)?|Ungarn?"),

    N.form(".+namen?").noDependents("amod|det(:poss)?"),
    N.form("beide[rmns]?").withDependent("det", N.lemma("all")),
    N.form("Variablen").message("Variablen"),
    N.form("(.*)gebaren|unwesen").onlyPos(".*SIN.*"),
    N.form("leasing").withDependent("amod", N.form("deutsche")),

    N.form("wetter").withDependent("amod", N.lemma("schlagend|böse|giftig|frisch")),
    N.form(".+weise").noPos(),
    N.inFormSequence(0, "films?", "noirs?"),
    N.lemma("ad.*|marketing|web.*|design.*|app.*|ticket.*|layout.*|media.*|consult.*|blockchain.*|homepage.*|rock.*|metal.*|coach.*")
      .withDependent("amod", N.form("mobile|responsive|progressive|native|agile")),
    N.withDependent("aux(:pass)?").noDependents("cop"),
    N.withDependent("flat", not(Case.misparsedFlatHead).noLabel("PERSON"))
      .andOr(N.noDependents("conj"), englishWord),
    N.withDependent("flat|dep", N.noPos()),
    N.withDependent("case", N.form("mit").markAs("Mit")).inPhrase(N.lemma("helfen").before("Mit")),

    N.withDependent("det", N.withDependent("conj")).andNot(
      N.withDependent("case").withDependent("det", N.noLemma("(irgend)?ein").noDependents("conj", N.lemma("derselbe|mehrer|andere")))),

    N.withDependent("nummod", N.withDependent("conj")),
    N.withDependent("nummod", N.withDependent("advmod", N.pos("PRP.*"))),
    N.withPhraseStart(N.withHeadRelation("nummod").form("1")).withDependent("amod"),

    // noise reduction
    possiblySkipDown("det|nummod|amod", beforeSlashOrParenth),
    N.withDependent("nummod", N.directlyAfter(N.form("§"))),
    N.directlyAfter(slash), // “von/vom”
    N.directlyBefore(colon.noSpaceAfter()),
    N.pos("ADJ:PRD:KOM").directlyAfter(N.form("oder")),
    N.onlyPos("PRO:POS:.*"),

    N.pos("ART:IND.*"),
    N.pos(".*ABK.*"),
    // “das Sollen”
    capitalized
      .directlyAfter(N.form("das"))
      .noPos("SUB:.*:SIN:NEU.*")
      .andOr(lowercasedHasPos("VER.*INF.*"), N.form(".*[elr]n")),

    // “all meine Fotos”
    // “alle zehn Fragen”
    N.noDependents("det.*").withPhraseStart(N.directlyAfter(N.form("all(e.?)?"))),

    possiblyProperName.noLemma("Bild").andNot(AgreementSet.vocative)
      .andNot(upperCase.label("EVENT").withDependent("appos|flat")) // "Thrills für Alle"
      .andNot(N.label("PERSON").withOnlyDependents(N.withHeadRelation("conj|cc"))),
    AgreementSet.allowedUninflectedNoun,
    // “alle fanatischen”
    N.pos("SUB.*ADJ").withDependent("det", N.lemma("alle")),
    N.withDependent("case").beforeHead().withHead("nmod", or(
      N.beforeHead().withHead("amod", N.pos("SUB.*")), N.withHeadRelation("appos"))),
    // “so was von”
    N.withDependent("case", or(N.withDependent("conj|case"),
      N.inFormSequence(2, "so", "was", "von"), N.inFormSequence(0, "bis", "zu"),
      N.inFormSequence(1, "es|das", "zu")
        .withNeighbor(-1, N.withHead("obj", N.lemma("lassen"))),
      N.inFormSequence(2, "an", ".+er", "statt"),
      N.inFormSequence(0, "mit", ".*", ".*ste"),
      N.form("zu").directlyBefore(N.pos("ADJ:GEN.*SOL"))
    )),

    AgreementSet.wasFuer, AgreementSet.ohneZu,
    AgreementSet.substantivizedAdj.withDependent("amod").noDependents("det"),
    // "-igen" forms that can be tagged as adjectives
    N.form(".*igen").and(node -> node.tree().treeSupport().tagToken(node.lowForm()).hasPos("ADJ.*")),
    N.withDependent("appos", or(withNumberLikeForm, N.withDependent("flat"))
      .andNot(abbreviationVocative)),
    N.withDependent("appos", N.markAs("Appos")).withDependent("conj", N.before("Appos")),

    possibleMisparsedDetAsRelativeSubj,
    N.withDependent("amod", N.pos("SUB.*").noPos("(ADJ|PA).*")
      .andNot(englishCompoundEmbeddingToHyphenate)
      // “Die einzige riesen Gefahr”
      .noForm("riesen").andNot(lowercasedHasPos("(ADJ|PA).*"))),
    N.withHeadRelation("compound").withDependent("det|nummod"),
    N.withHeadRelation("dep").withDependent("nummod"),
    SpellingRules.noun.withDependent("appos", N.formCaseSensitive("[A-ZÄÖÜ]{2,}").directlyAfterHead()), // “die Band OK Kids”
    // “Ihren Personalverantwortlichen”
    N.withDependent("amod", N.form("Personalverantwortlichen?")),
    capitalizedMiddle.and(lowercasedHasPos("PRO.*")).withDependent("compound"),
    N.withHeadRelation("obj").directlyBefore(N.withHeadRelation("obj")),
    N.withHeadRelation("nmod").markAs("Nmod").withNextSibling(N.withHeadRelation("nmod").directlyAfter("Nmod")),
    N.withHeadRelation("iobj").withPhraseStart(N.withHeadRelation("det").form("des").directlyAfter(N.pos("SUB.*"))),
    N.withHead("nsubj.*", N.withDependent("csubj.*")),
    possiblySkipDown("conj", N.withDependent("cc", N.form("\\+"))), // “Portas + Schmidt”
    severalDependents("det").noDependents("det", or(
      N.inFormSequence(1, "ein", "paar"), N.lemma("beid"),
      N.inFormSequence(0, "ein(e[mnsr]?)?", "ander(e[mnsr]?)?"),
      N.inFormSequence(0, "diese[mnsr]?", "eine[mnsr]?")
    )),
    N.withDependent("det(:poss)?", not(capitalized).noPos().noForm("paar").markAs("Det"))
      .noDependents("det(:poss)?", not(N.alreadyMarkedAs("Det"))),

    N.withDependent("det(:poss)?|amod|case",
      N.form("\\p{L}+[^\\p{L}]+\\p{L}+")
        .andNot(N.directlyBefore(PUNCT.directlyAfterHead()))),

    N.withDependent("det",
      N.form("das").directlyAfter(N.withHeadRelation("aux|aux:pass|root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noPos("SUB.*")
        .noDependents("mark", N.form("zu"))
        .andOr(N.noPos(".*IMP.*"), firstInPhraseAfterCommasOrConj).and(
          skipUp("aux(:pass)?", N.noDependents("dep|expl|[cn]subj(:pass)?")).andNot(N.withHead("conj", N.withDependent("expl|[cn]subj(:pass)?")))))),

    N.label(".*").andOr(
      N.withDependent("det", capitalizedMiddle.directlyAfter(letterWord).and(lowercasedHasPos("ART:DEF.*"))),
      N.withDependent("det", N.markAs("Det")).withDependent("punct", anyQuotation.after("Det"))),

    SemanticRules.personalToPersoenlich, WordSeparation.seitenlang,
    headInQuotes
      .andOr(
        ROOT, N.noDependents(not(insideQuotes)).noDependents("det(:poss)?"),
        N.onlyPos(".*PA[12].*").noPos(".*PRD.*").withDependent("amod"),
        or(capitalized.noPos(), N.onlyPos("SUB.*")).withOnlyDependents(
          or(
            PUNCT, not(insideQuotes).withHeadRelation("det(:poss)?|cc")
          )
        )
      ),


    // Der IL-2 Typ Sturmovik
    N.markAs("Labelled").pos("(SUB|EIG).*").label(".+").noDependents(N.beforeHead())
      .directlyAfter(N.label(".+"))
      .andNot(N.directlyAfterHead())
      .andNot(N.withPrevSibling(N.directlyBefore("Labelled")))
      .and(node -> node.nerLabel() == node.neighbor(-1).nerLabel()),

    N.onlyPos("ADJ:PRD:GRU").withDependent("det"),
    firstInPhraseAfterCommasOrConj.form("we[nm]").withHead(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")),
    SpellingRules.noun.withHead("obj", N.withHeadRelation("acl").noDependents("mark", SpellingRules.zu))
      .withDependent("det", firstChildPhrase.directlyBeforeHead().pos("ART:DEF.*")
        .andNot(N.directlyAfter(firstChildPhrase.withHeadRelation("nsubj(:pass)?")))),
    firstChildPhrase.withDependent("det", N.form("das"))
      .withHead(N.withHeadRelation("acl").noDependents("mark")),
    N.withHeadRelation("obj").withPhraseEnd(HYPHEN_LIKE_NODE).withNextSibling(N.withHeadRelation("obj")),

    N.withDependent("amod|compound", N.withDependent("det(:poss)?").beforeHead()),
    N.inFormSequence(1, "analog", "devices?"),
    N.withHead("conj",
      N.withDependent("case", N.pos(".*AKK.*").noPos(".*DAT.*")))
      .and(withDetInDative).withPrevSibling(
      N.withHeadRelation("conj")
        .and(withDetInDative)
        .withPrevSibling(N.withHeadRelation("nmod")
          .and(withDetInDative)
          .withDependent("nmod", N.withDependent("case", N.pos(".*DAT.*")))
        )
      ));

  /**
   * Gender tags as written in POS strings. ALG acts as a wildcard in unify and
   * isGenderCompatibleWithContext, so an ALG reading fits any gender.
   */
  enum Gender {
    MAS,
    FEM,
    NEU,
    ALG;
    /**
     * German word for the gender used in messages; FEM gives "weiblich", to which agreementMessage
     * adds "en". ALG has no word and throws, which is why agreementMessage checks for ALG first.
     */
    String presentable() {
      return switch (this) {
        case MAS -> "m\u00e4nnlich";
        case FEM -> "weiblich";
        case NEU -> "neutral";
        default -> throw new UnsupportedOperationException();
      };
    }
  }

  /**
   * Number tags, matched by name against POS parts in doCreate and in nodesHaveSameGenderNumber.
   */
  enum Number {
    SIN,
    PLU
  }

  // true if both nodes share at least one number:gender POS combination
  private static boolean nodesHaveSameGenderNumber(Node n1, Node n2) {
    // Tries each number:gender pair, eight in all including ALG. For SIN and FEM the regex is
    // ".*SIN:FEM.*", and the nodes agree if both have a reading matching the same regex.
    for (Number number : Number.values()) {
      for (Gender gender : Gender.values()) {
        String pattern = ".*" + number + ":" + gender + ".*";
        if (n1.hasPos(pattern) && n2.hasPos(pattern)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Post-head modifiers that are not plain attributive adjectives, such as members of a "sowohl"
   * coordination or amods under "alles", "vieles", "manches". createRelaxed drops them from
   * adjectives.
   */
  private static final NodePattern ambiguousAdj = N.afterHead().andOr(
    N.withDependent("cc", N.form("sowohl")).withDependent("conj"),
    N.withHead("amod", N.form("alles|vieles|manches")));

  /**
   * Dependents that look like modifiers but are probably misparsed: conj nouns, "-e" forms under a
   * bare singular head with a conj, words with their own determiner, and genitive words right
   * after a noun in its phrase. Dropped from adjectives.
   */
  private static final NodePattern misparsedConjAdj = NodePattern.or(
      N.withHeadRelation("conj").onlyPos("SUB.*"),
      N.form(".+e").noForm("viele").withHead("amod", N.noDependents("det(:poss)?").onlyPos(".*SIN.*")
                                                       .withDependent("conj", CommonPatterns.closestDepToHead.noDependents("amod|det(:poss)?|case|compound"))),
      N.withDependent("det(:poss)?"),
      N.directlyAfter(N.onlyPos("SUB.*").markAs("Head")).pos(".*GEN.*").withHead(N.inPhrase(N.alreadyMarkedAs("Head"))).withDependent("conj", N.withDependent("cc"))
  );

  /**
   * nummod dependents other than case-inflected pronouns; createRelaxed excludes them from
   * adjectives.
   */
  private static final NodePattern numeral = N.withHeadRelation("nummod").andNot(inflectablePronoun);

  /**
   * Singular indefinite pronouns ending in "-en", used as amod or as article det of a masculine or
   * neuter noun with a fused preposition. fromNode gives them no readings when the head has DEF or
   * IND declination, so they drop out of node2Features.
   */
  private static final NodePattern singularAdjPronounInEn = N.pos("PRO:IND:.*:SIN.*")
    .andOr(N.withHeadRelation("amod"), N.pos("ART:.*").withHeadRelation("det").withHead(N.onlyPos(".*(MAS|NEU).*").withDependent("case", anyFusedPreposition)))
    .form(".*en");
  /**
   * An advmod directly before its gendered noun head with a definite or demonstrative det before
   * it, i.e. placed between article and noun.
   */
  private static final NodePattern betweenDetAndNoun = N.withHead("advmod", N.onlyPos("SUB.*(MAS|FEM|NEU)")).directlyBeforeHead().withPrevSibling(N.withHeadRelation("det").pos(".*(DEF|DEM).*"));
  /**
   * Adjectives that nonAdj excludes when they modify "Mutes" or "Banns" as obj, root or subject.
   */
  private static final NodePattern banOrMuteAdjectives = N.lemma("temporär|weltweit|streng|komplett|vorübergehend|dauerhaft|politisch|(wirtschaft|staat)lich");

  /**
   * Words not to be checked as agreeing adjectives. create returns null when main matches, and
   * createRelaxed filters matching nodes out of adjectives. This covers genitive possessive names,
   * adverbial and prepositional words, fixed phrases such as "vor lauter" or "für lau",
   * superlatives with "am", pre-hyphen words, amods with their own det or copula, and "beide"
   * under another determiner.
   */
  private static final NodePattern nonAdj = NodePattern.or(
    skipConjUp(N.withHeadRelation("det:poss")).pos("(SUB|EIG):GEN:SIN:MAS.*"),
    N.withHead("amod", severalDependents("amod").noDependents("det").withDependent("amod", N.form(".*em").markAs("FirstAmod")).noDependents("amod", N.before("FirstAmod"))),
    N.withHeadRelation("a(dv)?mod").withDependent("punct", colon.directlyAfterHead()),
    N.withHead("advmod", N.onlyPos(".*INF|VER.*")),
    N.withHeadRelation("advmod").andOr(N.noPos(), N.pos("ADV.*").noPos("ADJ.*")),
    N.withHead("amod", N.onlyPos("(PRO|ART).*").noForm("man")),
    lowercasedHasPos("ADV.*").onlyPos("SUB.*").withHeadRelation("advmod"),
    N.withHeadRelation("advmod").markAs("MisparsedAmod")
      .andNot(N.withPrevSibling(N.withHeadRelation("nmod").pos("PRO:.*")))
      .andNot(betweenDetAndNoun)
      .andNot(N.withHead(N.pos("SUB.*").noDependents(NodePattern.not(N.alreadyMarkedAs("MisparsedAmod")))))
      .andNot(N.withHead(gruesse)),
    banOrMuteAdjectives.withHead("amod", N.form("(Mute|Bann)s").withHeadRelation("obj|root|nsubj.*")),
    N.form("gleich|einzig|kistenweise|weniger|erst|(ex|in)klusive").andNot(betweenDetAndNoun),
    N.form("besser|lieber").withHead("amod", N.noDependents("det(:poss)?").withDependent("nmod", N.withDependent("case", N.form("als")))),
    N.form("viele").withPrevSibling(NodePattern.or(N.withHeadRelation("det"), anyFusedPreposition.withHeadRelation("case"))).onlyPos(".*:B/S"),
    N.form("später").andNot(N.withPrevSibling(N.withHeadRelation("det|case"))),
    N.inFormSequence(0, "halb|viertel", "eins|zw(ei|o|ölf)|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf"),
    N.inFormSequence(0, "geistig|psychisch", "behinderte.*|gestörte.*|kranke.*"),
    N.inFormSequence(1, "auf", "gut", "deutsch|glück"),
    N.inFormSequence(1, "mit", "ordentlich", "holz|kraft"),
    N.inFormSequence(1, "mit", "ausschlie(ß|ss)lich|doppelt|dreifach|zweifach"),
    N.inFormSequence(1, "vor", "lauter"),
    N.inFormSequence(1, "für", "lau"),
    N.inFormSequence(1, "als", ".*", "qualifiziert.*"),
    N.onlyPos("VER:.*"),
    N.withHeadRelation("amod").andOr(N.onlyPos("EIG.*"), N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE)),
    N.pos("PRP.*").noPos("ADJ:PRD.*"),
    N.pos("ADV.*").withDependent("case", N.form("f(ü|ue)r")).withHeadRelation("obl"),
    or(N.pos("ADJ:.*SUP.*"), N.form("meisten")).withDependent("advmod|case", N.form("am")),
    N.pos("ADJ:PRD.*").directlyBefore(N.withHeadRelation("amod")),
    N.pos("ADJ:PRD:KOM").withHead("amod", N.noDependents("case").afterHead().withHeadRelation("i?obj")),
    N.markAs("misplacedAdj").withHead("amod", N.withDependent("case", N.after("misplacedAdj"))),
    N.withHeadRelation("amod").withDependent("det"),
    N.withDependent("nummod", N.withDependent("punct", N.form("-"))),
    N.withHeadRelation("amod").withDependent("det(:poss)?|cop"),
    N.withHeadRelation("amod").withDependent("mark", N.form("zu").andNot(N.withPrevSibling(N))),
    CommonPatterns.possiblyConj(N.withHeadRelation("amod").form("ein(e.?)?")),

    beforeHyphen,

    N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").withDependent("conj", closestDepToHead.withPhraseStart(CommonPatterns.HYPHEN_LIKE_NODE).afterHead()),
    N.form("beide").markAs("Beide").withHead("det", N.noDependents("det", NodePattern.not(N.alreadyMarkedAs("Beide"))))
  );

  /**
   * Adjective readings ending in "e"/"en" carry little agreement information. hasGovernmentIssue
   * and hasAnyCompatibleWord ignore such nodes, except main in hasGovernmentIssue.
   */
  private static final NodePattern meaninglessAdjForm = N.pos("ADJ.*").form(".*en?");
  /**
   * A preposition written apart from a preceding "wo", e.g. "wo mit"; check then offers the joined
   * form "womit" when some common form exists.
   */
  private static final NodePattern woPrep = N.form("mit|durch|f(ue|ü)r|gegen|nach|zu|von|bei|vor").directlyAfter(N.form("wo"));

  /**
   * A noun with a digit ordinal such as "5." as amod or nummod; possibleInflections tries only
   * singular for it.
   */
  private static final NodePattern withOrderNumeral = N.withDependent("amod|nummod", N.form("\\d+").noSpaceAfter().directlyBefore(N.form(".")));
  /**
   * A noun with a "manch" determiner; possibleInflections tries only plural when numberRestriction
   * is null.
   */
  private static final NodePattern preferPlural = N.withDependent("det", N.lemma("manch"));

  /**
   * Predicative-only adjectives placed before their head inside the phrase, marked Adj, in one of
   * several contexts such as a case word directly before the head or an advmod directly before.
   * commonFeatures reports no common form when such a node has no readings, and imposeFeatures
   * then inflects it through inflectPredicative.
   */
  private static final NodePattern fixablePredicativeAdj = or(
      N.pos("(PA2|ADJ):PRD.*"),
      N.form("viel").noDependents().withHead("amod", N.onlyPos(".*PLU.*")),
      lowercasedHasPos("(PA2|ADJ):PRD.*").noForm(".+e[smnr]?")
  ).andNot(beforeHyphen).noForm("wenig").andNot(N.inFormSequence(1, "bis", "halb", "mittag|lunch|(mittags)?pause"))
  .andOr(
    N.noForm("selbstständig"),
    N.withHead(N.noPos("SUB:.*ADJ"))
  )
  .beforeHead().markAs("Adj")
  .andOr(
    N.withDependent("case", N.directlyBeforeHead()),
    N.form("lieb|geehrt").withHead(N.withDependent("flat|appos")),
    N.lemma("fantastisch").withHeadRelation("amod"),
    N.withHead("amod|advmod", or(
      N.withDependent("nmod", N.before("Adj").pos("PRO:IND.*")),
      N.withDependent("case|det.*", N.before("Adj")))),
    N.withDependent("advmod", N.directlyBeforeHead()).noDependents("punct"),
    firstToken.withHead("a(dv)?mod", or(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"),
                                        N.ROOT.noDependents("cop")))
      .noPos("PRP.*")
  );

  /**
   * Numerals that force plural: ZAL tags and number-like forms, except "1", "0" and "null". Also
   * excluded are leading-zero codes, numbers under place names, 4–10 digit numbers at the phrase
   * start directly before the head (possible postal codes), and numbers touching punctuation.
   */
  private static final NodePattern pluralNumber = NodePattern.or(
    N.pos("ZAL"),
    CommonPatterns.withNumberLikeForm
      .andNot(N.directlyAfter(PUNCT))
      .andNot(N.form("0.+").noDependents("nummod", N.beforeHead()))
      .andNot(N.withHead(N.label("GEO_POLITICAL_ENTITY|LOCATION")))
      .andNot(N.form("\\d{4,10}").markAs("MaybeZipCode").directlyBeforeHead().withHead(N.withPhraseStart(N.alreadyMarkedAs("MaybeZipCode"))))
    , lowercasedHasPos("ZAL")).noForm("1|0|null").andNot(N.directlyBefore(or(PUNCT, dot.noSpaceBefore())));

  /**
   * Mark name for the word that makes a phrase plural; governmentMessage quotes the marked word.
   */
  private final static String PLURAL_QUANTIFIER = "PluralQuantifier";

  /**
   * Nouns that stay singular after plural numerals, such as "Prozent", "Uhr", month names and
   * singular food nouns. calcNumberRestriction leaves their number open, and a plural numeral
   * allows plural modifiers on them.
   */
  private final static NodePattern sgNounGoingWithPluralNumerals = NodePattern.or(
    N.form("Prozent|Uhr|Mal|Paar|Fu(ß|ss)"),
    GermanDateChecker.monthName,
    SemanticRules.food.pos("SUB:NOM:SIN.*")
  );

  /**
   * Quantifiers that need a plural noun; also used to catch them on singular nouns in
   * lexicallyPlural.
   */
  static final NodePattern detWithPlural = N.form("viele|etliche|einige|mehrere|zahlreiche");

  /**
   * Lexical proofs of plural, each marking the responsible word as PluralQuantifier. Covered are
   * plural or singular nouns with plural quantifiers or "alle" (not "-heit/-keit/-ung" with det),
   * "beid", "verschieden" with a determiner, plural numerals, "Vielzahl/Reihe/Fülle von", "ein
   * paar", plain "zwischen" phrases, "Vereinigte Staaten" and decade expressions.
   */
  static final NodePattern lexicallyPlural = NodePattern.or(
    NodePattern.not(GermanTreePatterns.uncountableNoun).andOr(
      N.pos("SUB.*:PLU:.*").withDependent("amod|det", N.form("(viele|etliche|einige|mehrere|zahlreiche|meiste).?|mehr|weniger").markAs(PLURAL_QUANTIFIER)),
      N.pos("SUB.*:PLU:.*").withDependent("det", N.lemma("alle?").pos("PRO:(IND|DEM).*").markAs(PLURAL_QUANTIFIER)
        .andNot(N.withHead(N.lemma("Regel|Hinsicht")))
        .andNot(N.directlyAfter(N.pos("(PRO|SUB).*PLU.*"))))
      ,
      N.pos(".*:SIN.*").andOr(
        N.withDependent("amod", detWithPlural.markAs(PLURAL_QUANTIFIER)).noDependents("det"),
        N.withDependent("det", detWithPlural.markAs(PLURAL_QUANTIFIER)).noForm(".+([hk]eit|ung)")
      )
    )
    ,
    N.withDependent("amod|det", N.lemma("beid").markAs(PLURAL_QUANTIFIER)).noDependents("conj"),
    N.withDependent("amod", N.lemma("verschieden").markAs(PLURAL_QUANTIFIER)).withDependent("det(:poss)?", N.noForm("ein.?|viel|wenig")),
    N.pos("SUB.*").andOr(N.noLabel(".*"), N.label("MISC"))
      .withDependent("nummod", pluralNumber.beforeHead().markAs(PLURAL_QUANTIFIER))
      .andNot(severalDependents("nummod.*")),
    N.withHead("nmod", N.form("vielzahl|reihe|fülle").markAs(PLURAL_QUANTIFIER)).withDependent("case", N.form("von")),
    GermanTreePatterns.englishWord.form(".+ers").withHead("nmod", N.form("vielzahl|reihe|fülle|auswahl").markAs(PLURAL_QUANTIFIER)),
    N.withDependent("det", N.inFormSequence(1, "ein", "paar").markAs(PLURAL_QUANTIFIER)),
    N.inFormSequence(2, "mit", "freundlich.*", "gr(ü|ue)(ß|ss).*"),
    N.form("beide").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noDependents(),
    N.inFormSequence(1, "Vereinigten?", "Staaten").label("GEO_POLITICAL_ENTITY"),
    N.withHeadRelation("nmod|obl").withDependent("case", N.form("zwischen").beforeHead()).withDependent("det(:poss)?|amod", N.noDependents("conj")).noDependents("conj")
      .andOr(
        N.pos("SUB.*PLU.*"),
        N.pos("SUB.*SIN.*").withOnlyDependents(N.withHeadRelation("det(:poss)?|amod|case").noDependents("conj"))),
    Case.XXerJahre,
    N.withHead("nmod", N.form("meisten")).withDependent("case", N.form("von"))
  );

  /**
   * A noun whose nmod, possibly through nested nmods, has a nominative or untagged conjunct,
   * leaving it unclear which noun is coordinated.
   */
  private static final NodePattern nmodConjAmbiguity = N.withDependent("nmod", possiblySkipDown("nmod",
    N.withDependent("conj", or(N.pos(".*NOM.*"), N.noPos()).andNot(possiblyProperName.withHead(possiblyProperName))))
  );

  /**
   * Words ending in the plain or plural forms of "Million", "Billion", "Milliarde" and
   * "Billiarde".
   */
  private static final NodePattern millionMilliardeEtc = N.formSuffix("[mb]illion(en)?|[mb]illiarden?");

  /**
   * A nummod or million-type word under a subject or object; calcPossibleCases gives it its head's
   * cases.
   */
  private static final NodePattern nummodOnArgument = N.withHead(N.withHeadRelation("nsubj(:pass)?|ob[jl]|iobj")).andOr(
    N.withHeadRelation("nummod"), millionMilliardeEtc
  );

  /**
   * A dotted date used as an appos, which takes its head's case, except a "den" date under an "am"
   * appos.
   */
  private static final NodePattern declinedAppos = NodePattern.or(GermanDateChecker.dottedDateNode, GermanDateChecker.numDotMonth)
    .withHeadRelation("appos").andNot(N.withDependent("det", N.form("den")).withHead("appos", N.withDependent("case", N.form("am"))));

  /**
   * Finite-verb readings with no third-person plural and no entity label.
   */
  private static final NodePattern singularFiniteVerb = N.pos("VER.*").andNot(N.onlyPos(".*PA2.*")).noPos("VER.*3:PLU.*").noLabel(".*");

  /**
   * A noun subject "A und B" followed by a singular finite verb, copula or aux; in the verb and
   * aux branches both nouns need a determiner. calcNumberRestriction then forces PLU, check drops
   * the government finding, and imposeFeatures only corrects the verbs.
   */
  private static final NodePattern incorrectConjSubjectAgreement =
    N.markAs("Subj").onlyPos("SUB.*")
      .withDependent("conj", N.onlyPos("SUB.*").withDependent("cc", N.form("und"))
        .noDependents("appos|nmod|advmod").markAs("Conj"))
      .withHead("nsubj", NodePattern.or(
          N.withDependent("cop", N.onlyPos(".*SIN.*").after("Subj").markAs("Finite")),
          or(
            singularFiniteVerb.noDependents("cop|aux").after("Subj").markAs("Finite"),
            N.pos("SUB.*").withDependent("aux(:pass)?", singularFiniteVerb.after("Subj").markAs("Finite"))
          ).and(markedNodeMatches("Subj", N.withDependent("det(:poss)?")
            .and(markedNodeMatches("Conj", N.withDependent("det(:poss)?")))))
        )
          .noDependents("conj", N.before("Finite").after("Subj"))
          .noDependents("dep")
          .andNot(severalDependents("[nc]subj"))
      )
      .noDependents("appos|nmod")
      .noDependents("punct", anyQuotation)
    ;

  /**
   * Grammatical person; toString strips the "P", so P3 prints "3", the digit inflectVerb puts into
   * verb POS regexes.
   */
  enum Person {
    P1,
    P2,
    P3;

    @Override
    public String toString() {
      return name().substring(1);
    }
  }

  /**
   * Verb-subject pairs where the parse or meaning makes number agreement unreliable. Examples are
   * expletives, conjoined or numbered subjects, "kein" subjects, group nouns whose conjoined verbs
   * differ in number, and English "-s" plurals. Others are "-a" plurals of "-um" nouns, several
   * subjects, "das heißt", "weder ... noch", "ich find"-type forms and aux or cop verbs with their
   * own subject.
   */
  private static final NodePattern misparsedPredicate = NodePattern.or(
    NodePattern.N.withDependent("expl|nsubj.*", NodePattern.or(
      expletiveSubj,
      NodePattern.N.withHead("nsubj", NodePattern.N
                                                .pos("VER:IMP:PLU.*")
                                                .and(CommonPatterns.firstWord)
                                                .withOnlyDependents(NodePattern.N.withHeadRelation("nsubj|punct"))).withDependent("flat", NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE)),
      NodePattern.N.withDependent("conj|nummod").andNot(AgreementSet.incorrectConjSubjectAgreement).andNot(NodePattern.N.withDependent("cc", NodePattern.N.form("entweder"))),
      NodePattern.N
        .onlyPos(".*SIN.*")
        .withDependent("amod", NodePattern.N.withDependent("conj")),
      NodePattern.N.withDependent("det", NodePattern.N.lemma("kein")),
      AgreementSet.nmodConjAmbiguity,
      NodePattern.N.potentialPos("ZAL"),
      SemanticRules.group.andNot(NodePattern.N.withHead("nsubj",
                                                        NodePattern.N.markAs("Pred")
                                                                     .andOr(NodePattern.N
                                                                              .withDependent("conj", NodePattern.N.pos("VER:.*3:PLU.*").noDependents("nsubj(:pass)?"))
                                                                              .and(NodePattern.markedNodeMatches("Pred", NodePattern.N.pos("VER:.*3:SIN.*"))),
                                                                            NodePattern.N.withDependent("conj", NodePattern.N.pos("VER:.*3:SIN.*").noDependents("nsubj(:pass)?|expl"))
                                                                                         .and(NodePattern.markedNodeMatches("Pred", NodePattern.N.pos("VER:.*3:PLU.*")))
                                                                     )
                                  )),
      NodePattern.N.withDependent("compound", SemanticRules.group.beforeHead()),
      NodePattern.N.withDependent("nmod", NodePattern.N
        .pos(".*:PLU.*")
        .withDependent("case", NodePattern.N.form("von"))),
      Case.possibleSubjectObjectAmbiguity,
      // a lone noun whose head has nothing else but punctuation
      NodePattern.N.onlyPos("SUB.*").markAs("MisparsedSubj").noDependents().withHead(NodePattern.N.withOnlyDependents(NodePattern.or(NodePattern.PUNCT, NodePattern.N.alreadyMarkedAs("MisparsedSubj")))),
      NodePattern.N.withHead("nsubj:pass", NodePattern.N.pos(".*PA2.*").noDependents("cop|aux.*")),
      NodePattern.N
                    .anyMatchUntil("FiniteVerb",
                                   GermanTreePatterns.anyQuotation
                    ),
      NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE),
      NodePattern.N.form(".*e").pos("SUB:.*:ADJ").noDependents("det"), // "die Inhaber = Besitzende"
      // English plurals in "-s"
      CommonPatterns.capitalized.form(".*s").pos(".*NOM:PLU:.*").and(GermanTreePatterns.englishWord),
      // plurals in "-a" of nouns in "-um"
      NodePattern.N.form(".*a").lemma(".*um"),
      CommonPatterns.phraseStartsWithComma.and(CommonPatterns.phraseEndsWithComma)
    )),
    CommonPatterns.severalDependents("csubj|nsubj.*"),
    // "das heißt"
    NodePattern.N.inFormSequence(1, "das|es", "hei(ß|ss)t"),
    // "weder ... noch"
    NodePattern.N.withDependent("cc", NodePattern.N.form("weder"))
                 .withDependent("conj", NodePattern.N.withDependent("cc", NodePattern.N.form("noch"))),
    NodePattern.N.pos("PA2.*").withDependent("nsubj.*").withDependent("cop|aux.*")
               .withDependent("conj", NodePattern.N.withDependent("nsubj.*")
                                                   .pos("PA2.*")
                                                   .noDependents("cop|aux.*")),
    NodePattern.N.withHeadRelation("xcomp|discourse"),  // "gesehen zu haben"
    NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).noSpaceAfter(), // Mercedes-Fahrer
    NodePattern.N.directlyAfter(NodePattern.N.form("zu")).withDependent("nsubj(:pass)?").noDependents("cop|aux(:pass)?"),
    // "ich" with a form lacking the final "e", e.g. "ich find"
    NodePattern.N.pos(".*(IMP:SIN|2:PLU:PR[ÄT]|[13]:SIN:(PRÄ|KJ2)).*")
                 .and(CommonPatterns.replacementProduces("(.+)", "$1e", "VER(:MOD)?:[13]:SIN:(PRÄ|KJ2).*"))
                 .withDependent("nsubj", NodePattern.N.form("ich"))
                 .noDependents("cop|aux(:pass)?")
    ,
    NodePattern.N.withHeadRelation("aux(:pass)?|cop").withDependent("nsubj(:pass)?")
  );

  /**
   * A node with an aux carrying person.
   */
  private static final NodePattern withModalAuxVerb = NodePattern.N.withDependent("aux(:pass)?", NodePattern.N.pos("VER.*:[123]:.*"));

  /**
   * Finite verbs, marked FiniteVerb, whose agreement with the subject is not checked;
   * createRelaxed then adds no verb. The patterns cover misparsedPredicate directly or through
   * cop/aux, place-name subjects without det, verbs after "zu", plural predicate nouns and MISC
   * subjects. They also cover English roots, colloquial forms, infinitives conjoined under modals,
   * and dative, clausal or "mit"-modified subjects.
   */
  private static final NodePattern noVerbAgreementCheck = NodePattern.N
    .markAs("FiniteVerb")
    .andOr(AgreementSet.misparsedPredicate, CommonPatterns
             .skipUp(
               "cop|aux.*",
               NodePattern.N.withDependent(
                 "dep",
                 NodePattern.or(
                   NodePattern.N.pos("PRO:PER.*NOM.*").noPos("ART.*"),
                   // in case the subject has been misparsed as a kind of modifier
                   GermanTreePatterns.firstPlaceClauseConstituent.directlyBefore("FiniteVerb").withDependent("det(:poss)?").withHead(NodePattern.N.withDependent("nsubj(:pass)?"))
                 )
               )
             ),
           CommonPatterns.skipUp(
             "cop|aux.*",
             NodePattern.N.withDependent("nsubj", NodePattern.N.label("GEO_POLITICAL_ENTITY").noDependents("det"))
           ),
           NodePattern.N.directlyAfter(NodePattern.N.form("zu").withHeadRelation("mark")),
           // a plural predicative noun with a singular subject
           NodePattern.N.withHead("cop", NodePattern.N
                                                    .pos("(SUB|EIG).*")
                                                    .andOr(NodePattern.N.onlyPos(".*PLU.*"), NodePattern.N.withDependent("flat|appos"))
                                                    .withDependent("nsubj", NodePattern.N.onlyPos(".*SIN.*"))),
           // movie names, book names. "Love actually is a good movie"
           NodePattern.N.withHead("cop", NodePattern.N.withDependent("nsubj", NodePattern.N.label("MISC"))),
           CommonPatterns.skipUp("cop|aux.*", misparsedPredicate),
           // an English root word
           NodePattern.N.withHead("cop",
                                  (NodePattern.ROOT.noPos()
                                                   .noDependents("punct", GermanTreePatterns.anyQuotation)
                                                   .and(GermanTreePatterns.englishWord))
                                 ),
           NodePattern.N.pos("PA2:PRD.*").andOr(
             NodePattern.N.withHeadRelation("acl").noDependents(NodePattern.N.pos("ART:DEF.*")),
             NodePattern.N.withDependent("conj", NodePattern.N.lemma("haben").noDependents("aux"))
           ),
           NodePattern.N.pos("VER:.*PLU.*").withHead("cop",
                                                     NodePattern.N.pos("SUB.*PLU.*").withDependent("nsubj", NodePattern.N.noPos("PRO:.*"))),
           // a form in "t" followed by an apostrophe
           NodePattern.N.inFormSequence(0, ".*t", "'"),
           NodePattern.N.form("m[üu]sst|wollt|k[öo]nnt").noPos("VER:MOD:[13]:SIN.*"),
           // colloquial "sehn"
           NodePattern.N.form("sehn").withDependent("nsubj", NodePattern.or(NodePattern.N.pos(".*PLU.*"), NodePattern.N.form("sie"))),
           // an infinitive conjoined to a verb with a modal or auxiliary verb
           NodePattern.N
             .pos("VER.*:INF.*")
             .markAs("Conj")
             .andOr(NodePattern.N
                      .withHead("conj", NodePattern.ROOT.pos("VER:INF.*").and(withModalAuxVerb).andOr(
                              (NodePattern.N.noDependents("a(dv)?cl|ccomp")),
                              (NodePattern.N.withDependent("advcl").and(NodePattern.markedNodeMatches("Conj", CommonPatterns.lastWord)))
                            )
                      ),
                    NodePattern.N.withHead("aux:pass", NodePattern.N.withHead("conj", ((NodePattern.ROOT.pos(".*PA2.*")).and(withModalAuxVerb)))))
             .afterHead(),
           NodePattern.N.pos("VER:INF.*").withHead("conj", NodePattern.N.withHeadRelation("xcomp").and(withModalAuxVerb)),
           NodePattern.N.withHead(NodePattern.N.withDependent("aux(:pass)?", NodePattern.not(
             NodePattern.N.alreadyMarkedAs("FiniteVerb")).noPos()
           )),
           NodePattern.N.withHead("cop", NodePattern.N.pos("SUB.*INF")),
           // a subject with a "mit" modifier
           CommonPatterns
             .skipUp("aux.*", NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.N
               .withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("mit")))))
             .andNot(NodePattern.N.pos("VER:AUX.*").noHeadRelation("aux(:pass)?|cop"))
           ,
           // an imperative of a transitive verb with an accusative "subject" right after it
           Case.definitelyTransitive.withDependent("nsubj", NodePattern.N.pos(".*AKK.*").directlyAfterHead())
               .noDependents("aux(:pass)?|cop").pos(".*IMP.*"),
           // dative, "es geht" or clausal subjects
           NodePattern.N.withDependent("nsubj", NodePattern.or(AgreementSet.dativePhrase, Case.esGehtArg, NodePattern.N.withDependent("mark"))),
           // "Art und Weise" as the subject
           NodePattern.N.withHead("cop", NodePattern.N.withDependent("nsubj", NodePattern.N.inFormSequence(0, "Art", "und", "Weise"))),
           CommonPatterns.skipUp("aux(:pass)?|cop", NodePattern.N
             .withDependent("mark", NodePattern.or(GermanTreePatterns.whPhrase, NodePattern.N.form("wenn")).markAs("Mark"))
           ).before("Mark"),
           // acl with a definite article as the subject and a gender-starred indirect object
           CommonPatterns.skipUp("aux(:pass)?|cop", NodePattern.N
             .withHeadRelation("acl")
             .withDependent("nsubj", NodePattern.N.pos("ART:DEF.*"))
             .withDependent("iobj", CommonPatterns.possiblySkipDown("flat", NodePattern.N.form(".+\\*innen")))
           ),
           NodePattern.N
             .withHead("acl", NodePattern.N.withHeadRelation("obl"))
             .withPrevSibling(NodePattern.N.withHeadRelation("xcomp").withDependent("obj"))
    );

  /**
   * A noun with a PERSON appos that has its own conjunct, so the real subject is a coordination.
   */
  private static final NodePattern hasHiddenConjDependent =
    // "Zum Beispiel Zeus, Poseidon und Hades kamen von den Titanen"
    NodePattern.N.withDependent("appos", NodePattern.N.label("PERSON")
                                                      .and(CommonPatterns.possiblySkipDown("appos", NodePattern.N.withDependent("conj"))));

  /**
   * Singular nouns that accept plural modifiers: with a det, a conj and a possibly plural amod, or
   * unit nouns with a plural numeral. commonFeatures adds plural copies of main's readings for
   * them.
   */
  private static final NodePattern allowPluralAdjOnSingularNoun = NodePattern.or(
    NodePattern.N
      .withDependent("det(:poss)?")
      .withDependent("conj")
      .withDependent("amod", NodePattern.N
        .potentialPos(".*PLU.*")),
    sgNounGoingWithPluralNumerals.withDependent("nummod", AgreementSet.pluralNumber)
  );

  /**
   * A singular noun lacking a "sein" possessive, conjoined with a noun that has one, with nothing
   * after it but that conjunct.
   */
  private static final NodePattern singularByDependentPossessive = NodePattern.N
    .pos(".*SIN.*")
    .noDependents("det:poss", NodePattern.N.lemma("sein"))
    .withDependent("conj", NodePattern.N.withDependent("det:poss", NodePattern.N.lemma("sein")).markAs("Conj"))
    .noDependents(NodePattern.N.afterHead().andNot(NodePattern.N.alreadyMarkedAs("Conj")));

  /**
   * Signals of singular: a bare "1" or "ein-" numeral as the only nummod (not with "bis"), numeral
   * or million words with "ein-" or "halb-", an "ein-" amod not before a hyphen, and "Jahrhundert"
   * with a "-zigst-" ordinal.
   */
  private static final NodePattern singularByDependentNummod = NodePattern.or(
    NodePattern.N.withDependent("nummod", NodePattern.N.form("1|ein(e[mnsr]?)?")
                                                        .noDependents()
                                                        .markAs("NummodDep"))
                 .noDependents("nummod", NodePattern.not(NodePattern.N.alreadyMarkedAs("NummodDep"))) // not 1 Mark und 8 Pfennig

                 .noDependents(NodePattern.N.withDependent("case", NodePattern.N.form("bis"))),

    // "eine Million", "eine halbe Million"
    NodePattern.or(NodePattern.N.withHeadRelation("nummod"), millionMilliardeEtc)
               .andOr(
                 NodePattern.N.withDependent("det", NodePattern.N.form("ein(e[mnsr]?)?")),
                 NodePattern.N.withDependent("amod", NodePattern.N.form("halbe[mnrs]?"))
               ),
    NodePattern.N.withDependent(
      "amod",
      NodePattern.N.form("ein(e.?)?").andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceBefore()))
    ),
    // "im zwanzigsten Jahrhundert"
    NodePattern.N.lemma("Jahrhundert").withDependent("amod", NodePattern.N.form(".+zigsten?"))
  );

  /**
   * Patterns that make calcNumberRestriction return SIN before any plural evidence is checked.
   */
  private static final NodePattern lexicallySingular = NodePattern.or(
    NodePattern.N
      .withDependent("det", NodePattern.N.lemma("jed"))
      .noDependents("nummod"), // "zu jedem 5. Mal"
    NodePattern.N.lemma("jed"),
    SemanticRules.dayOfWeek.withDependent("case", NodePattern.N.form("ab|am|seit")),
    NodePattern.N.form("herzen").withDependent("amod", NodePattern.N.lemma("schwer")),
    singularByDependentNummod,
    singularByDependentPossessive,
    GermanTreePatterns.onlySingular,
    AgreementSet.sgAccPhrase,
    ausDemVollen,
    AgreementSet.sgPrepAccusativePhrase
  );
  /**
   * A capitalized noun with a capitalized appos; commonFeatures adds genitive copies of its
   * readings.
   */
  private static final NodePattern allowGenInterpretationsOfProperNoun =
    CommonPatterns.capitalized.withDependent("appos", CommonPatterns.capitalized);

  /**
   * "auf Grund"; used for genitive dependents of adjectives and in possibleGenitiveDependent.
   */
  private static final NodePattern aufGrund = NodePattern.N.inFormSequence(1, "auf", "Grund");

  /**
   * A genitive attribute: an nmod after its (non-flat) head. Its phrase either starts right after
   * the head with a det or a lone genitive amod, or starts with an article-like form, or the head
   * is "auf Grund" or a "welche-" form. The phrase must follow a noun, pronoun, numeral or
   * untagged word and lack a case word; labelled appos and several time or date expressions are
   * excluded.
   */
  static final NodePattern possibleGenitiveDependent = NodePattern.N
    .withHead("nmod", NodePattern.N
      .markAs("Head")
      .andNot(NodePattern.N.withHeadRelation("flat")) // don't check the genitivity for Chicken Nuggets and Hard Rock Cafe
    )
    .andOr(
      NodePattern.N.afterHead()
                   .withPhraseStart(NodePattern.or(
                     NodePattern.N.withHeadRelation("det(:poss)?"), NodePattern.N.withHead("amod",NodePattern.not(CommonPatterns.severalDependents("amod"))).pos(".*GEN.*").noDependents()
                   ).directlyAfter(NodePattern.N.alreadyMarkedAs("Head")))
                   .andNot(SemanticRules.timeUnit.pos("SUB:AKK:.*").noDependents("case").withDependent("det", NodePattern.N.pos(".*AKK.*"))),
      NodePattern.N
        .withPhraseStart(NodePattern.N.form("(d|[mdsk]?ein|ihr|uns|eu)e[rs]")), // this also captures relative pronouns
      // "dient einem avantgardistischen Funktionalismus aufgrund seiner Bildsamkeit" or "Das Linger kommt aufgrund seiner weitverzweigten Tentakel vorwärts"
      NodePattern.markedNodeMatches("Head", NodePattern.or(aufGrund, NodePattern.N.form("welche[rmns]?")))
    )
    .withPhraseStart(NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.pos("(SUB|PRO:(IND|RIN)|ZAL).*"), NodePattern.N.noPos())))
    .noDependents("case")
    .andNot(NodePattern.N.withDependent("appos", NodePattern.N.label(".*")))
    .andNot(NodePattern.N.withDependent("det", NodePattern.N.lemma("all").directlyBefore(CommonPatterns.withNumberLikeForm)))
    .andNot(NodePattern.N.inFormSequence(2, "aller", "\\d+", "Monate")) // "Aller 6 Monate" = "every 6 months"
    .andNot(GermanDateChecker.monthName.withDependent("nummod", CommonPatterns.withNumberLikeForm))
    .andNot(alleXtimeUnit);

  /**
   * Nouns whose every reading is plural; used to pick the number of a superlative's subject.
   */
  private static final NodePattern onlyPlural = NodePattern.N.onlyPos(".*PLU.*");

  private static final String FEHLERHAFTE_BEUGUNG = "Fehlerhafte Beugung";
  private static final NodePattern looksLikeKJ1 = NodePattern.or(
    NodePattern.N.withDependent("conj", NodePattern.N.pos(".*3:SIN:KJ1.*")),
    NodePattern.N.withHead("conj", NodePattern.N.pos(".*3:SIN:KJ1.*")),
    NodePattern.N.form("sei(en)?")
  );

  /**
   * "welche der" plus a masculine or neuter plural without numerals or "beid";
   * calcNumberRestriction forces plural.
   */
  private static final NodePattern welcheDerPlural = NodePattern.N.form("welche")
                                                                  .withDependent("nmod",
                                                                                 NodePattern.N.pos("SUB.*PLU:(MAS|NEU).*")
                                                                                              .withDependent("det",
                                                                                                             NodePattern.N.form("der"))
                                                                                              .noDependents("nummod")
                                                                                              .noDependents("det|amod", NodePattern.N.lemma("beid"))
                                                                                 );

  /**
   * "meist", "einig" or "ein" with a partitive nmod (a "der" genitive or "von"); forced plural.
   */
  private static final NodePattern inPartitivePhrase =
    NodePattern.N.lemma("meist|einig|ein")
                 .withDependent(
                   "nmod",
                   NodePattern.or(NodePattern.N.withDependent("det", NodePattern.N.form("der")),
                                  NodePattern.N.withDependent("case", NodePattern.N.form("von")))
                 );

  /**
   * The head reported and inflected. createRelaxed may gather dependents from its flat head
   * instead, so main and the tree node can differ.
   */
  private final Node main;
  /**
   * The phrase's own determiner, or null.
   */
  private final @Nullable Node det;
  /**
   * Pre-head modifiers that survived createRelaxed's filter, plus a flat adjective of a preceding
   * compound; post-head appositions appear only for "jemand"-type heads.
   */
  private final List<Node> adjectives;
  /**
   * Finite verbs that must agree with main: its own verb, conjoined verbs and the verbs of its
   * relative clauses.
   */
  private final List<Node> verbs;

  /**
   * Preposition of the phrase, plain or fused with an article; null when none.
   */
  @Nullable
  private final Node prep;
  /**
   * Relative pronouns opening relative clauses after main.
   */
  private final List<Node> relatives;
  /**
   * Conjuncts of the tree head. createRelaxed does not put them into node2Features, so
   * commonFeatures only tests them with fixablePredicativeAdj.
   */
  private final List<Node> conj;
  /**
   * Cases the context allows, with the reason used in messages.
   */
  final FeatureRestriction<Case> possibleCases;
  /**
   * Readings per node in insertion order; nodes without readings are left out.
   */
  private final Map<Node, LinkedHashSet<AgreementSet.InflectedForm>> node2Features;
  /**
   * Genders main can take; an empty set imposes no restriction.
   */
  private final Set<Gender> possibleGenders;

  /**
   * The single person of main's readings, defaulting to third person.
   */
  private final @NotNull Person mainPerson;
  /**
   * Forced number, or null when the context does not decide it.
   */
  final Number numberRestriction;
  /**
   * Declination type implied by the phrase's determiner, or null.
   */
  final @Nullable AdjDeclination adjDeclination;

  /**
   * Field assignments must precede the derived values, since calcPossibleGenders reads main, verbs
   * and prep, and calcNumberRestriction reads possibleCases, det, verbs and node2Features.
   */
  private AgreementSet(
    Node main, @Nullable Node det, List<Node> adjectives, List<Node> verbs, @Nullable Node prep, List<Node> relatives, List<Node> conj,
    Map<Node, LinkedHashSet<AgreementSet.InflectedForm>> node2Features, @Nullable FeatureRestriction<Case> possibleCases, @Nullable AdjDeclination declination
  ) {
    this.main = main;
    this.det = det;
    this.adjectives = adjectives;
    this.verbs = verbs;
    this.prep = prep;
    this.relatives = relatives;
    this.conj = conj;
    this.node2Features = node2Features;
    adjDeclination = declination;
    this.possibleCases = possibleCases;

    possibleGenders = calcPossibleGenders();
    // Collects the distinct non-null persons of main's readings. If exactly one remains, e.g. only
    // P1 for "ich", it is used; none or several give P3.
    mainPerson = FeatureUtil.singleOrNull(
      StreamEx.of(mainFeatures()).map(f -> f.person).filter(Objects::nonNull).toSet()
    ) instanceof Person p ? p : Person.P3;
    numberRestriction = calcNumberRestriction();
  }

  /**
   * Main's readings, or an empty set when main has no entry.
   */
  private LinkedHashSet<InflectedForm> mainFeatures() {
    return node2Features.getOrDefault(main, new LinkedHashSet<>(List.of()));
  }

  /**
   * A superlative-only adjective as predicate, with a non-"das" determiner, a copula and exactly
   * one noun or name subject. Its number and gender come from that subject.
   */
  private static final NodePattern predicativeSuperlativeAdj =
    NodePattern.N
      .onlyPos("ADJ.*SUP.*")
      .withDependent("det", NodePattern.N.noForm("das")) // "das ist das teuerste"
      .withDependent("cop")
      .withDependent("nsubj", NodePattern.N.pos("(SUB|EIG).*"))
      .andNot(CommonPatterns.severalDependents("nsubj"));
  /**
   * A subject whose head is such a superlative predicate; calcNumberRestriction gives it the
   * number of its own readings.
   */
  private static final NodePattern subjectOfSuperlative =
    NodePattern.N.withHead("nsubj", predicativeSuperlativeAdj);

  /**
   * "derselbe" either as subject or as a predicate over a "das"/"es" subject without acl;
   * calcPossibleGenders gives it NEU only.
   */
  private static final NodePattern neutralPronoun = NodePattern.N.lemma("derselbe").andOr(
    NodePattern.N.withDependent("cop").withDependent("nsubj", NodePattern.N.form("das|es")).noDependents("acl"),
    NodePattern.N.withHeadRelation("nsubj")
  );

  /**
   * Words whose gender calcPossibleGenders fixes to MAS: "Wagen" as object or subject of vehicle
   * verbs, protective "-schild" compounds and "aus dem Vollen".
   */
  private static final NodePattern masculineAmbiguous =
    NodePattern.or(
      NodePattern.N.lemma("wagen").andOr(
        NodePattern.N.withHead("obj|nsubj:pass", NodePattern.N
          .lemma("(an)?halten|bestellen|bewegen|blockieren|fahren|kaufen|nehmen|stehlen|steigen|stoppen|verlassen|ziehen")),
        NodePattern.N
          .withHead("nsubj", NodePattern.N
            .lemma("drehen|fahren|kehren|stoppen|halten"))),
      NodePattern.N.lemma(".*(abfang|abwehr|schutz)schild"),
      ausDemVollen
    );

  /**
   * Phrases with fixed feminine gender; currently "auf diese Weise".
   */
  private static final NodePattern feminineAmbiguous =
    aufDieseWeise;

  /**
   * Sign-type "-schild" compounds, fixed to NEU.
   */
  private static final NodePattern neutralAmbiguous =
    NodePattern.N.lemma(".*(hinweis|namens|verkehrs|verbots|warn)schild");

  // a dative singular form in "-e" that can also be read as plural
  private static final NodePattern avoidDatInE = NodePattern.N
    .form(".+e")
    .pos("SUB:DAT:SIN:(MAS|NEU)")
    .pos(".*PLU.*")
    .and(n -> n.form().equals(n.lemmaReadings().stream().findFirst().orElse("") + "e"))
    .andOr(NodePattern.N.withHead("conj", NodePattern.N.onlyPos(".*PLU.*")), SemanticRules.dayOfWeek)
    .noDependents("case", AdjDeclination.datFusedPreposition);
  /**
   * A "-e" form with a masculine or neuter dative singular reading. hasAnyCompatibleWord accepts
   * all candidates for such a main when DAT is allowed.
   */
  private static final NodePattern dativeSgMNFormInE = NodePattern.N
    .form(".+e")
    .pos(".*DAT:SIN:(MAS|NEU).*");
  /**
   * A form equal to its first lemma plus "e", e.g. lemma "Tag" with form "Tage"; words without
   * lemmas never match.
   */
  private static final NodePattern formInE = NodePattern.N
    .form(".+e")
    .and(n -> {
      if (n.lemmaReadings().isEmpty()) return false;
      String lemma = n.lemmaReadings().getFirst();
      return n.form().equals(lemma + "e");
    });

  /**
   * "jemand"/"niemand" with an adjective directly after it as appos or amod; createRelaxed then
   * accepts that post-head adjective.
   */
  private static final NodePattern pronounWithApposAdj = N.lemma("(je|nie)mand").withDependent(
    "appos|amod", N.pos("ADJ.*").directlyAfterHead()
  );

  /**
   * Returns fixed sets for special words, checked in order: "etwas" and the neuter patterns give
   * NEU, "jemanden"-type forms with a following adjective give MAS, plain "jemand"/"niemand" give
   * NEU and MAS. Then come the fixed feminine and masculine phrases. Otherwise the genders are
   * collected from the readings, and a readingless main gives an empty set, meaning unrestricted.
   */
  Set<Gender> calcPossibleGenders() {
    if (main.lowForm().equals("etwas") || neutralPronoun.matches(main) || neutralAmbiguous.matches(main)) {
      return Set.of(Gender.NEU);
    }
    if (main.lowForm().matches("(je|nie)mande[msn]") && pronounWithApposAdj.matches(main)) {
      return Set.of(Gender.MAS);
    }
    if (main.lowForm().matches("(je|nie)mand")) {
      return Set.of(Gender.NEU, Gender.MAS);
    }
    if (feminineAmbiguous.matches(main)) {
      return Set.of(Gender.FEM);
    }
    if (masculineAmbiguous.matches(main)) {
      return Set.of(Gender.MAS);
    }

    // For a superlative predicate, gender is read from its subject's readings, computed here with
    // the phrase's verbs and preposition.
    var subjOfPredicative = predicativeSuperlativeAdj.matches(main) ? main.findSingleDependent("nsubj") : null;
    var features = subjOfPredicative != null ?
      StreamEx.of(InflectedForm.fromNode(subjOfPredicative, null, verbs, prep)) :
      StreamEx.of(mainFeatures());

    return features
      .map(InflectedForm::gender).nonNull()
      .toSet();
  }

  /**
   * A noun with a singular copula before it and a determiner, no hyphen between copula and noun,
   * and no case, appos, aux, conj or nummod dependents. Without the predicate-number exception,
   * calcNumberRestriction makes it singular.
   */
  private static final NodePattern sgByDependentCop = N.onlyPos("SUB.*").noPos(".*NOG.*")
    .withDependent("cop", N.onlyPos(".*SIN.*").beforeHead().markAs("Cop"))
    .withDependent("det(:poss)?")
    .noDependents("punct", CommonPatterns.HYPHEN_LIKE_NODE.after("Cop").beforeHead())
    .noDependents("case|appos|aux|conj|nummod")
    .andNot(AgreementSet.verbAgreementWithObjAfterCopula);

  /**
   * A bare noun read as a neuter singular infinitive or as a gendered plural, but not as a
   * gendered singular, whose verb is plural only. calcNumberRestriction picks plural for it.
   */
  private static final NodePattern ambiguousInfNoun =
    N.noDependents().noPos(".+SIN:(MAS|FEM|NEU)").pos(".+SIN:NEU:INF")
      .pos(".+PLU:(MAS|FEM|NEU)").withHead("nsubj", NodePattern.or(
        N.pos(".*PLU.*").noPos(".*SIN.*").noDependents("aux(:pass)?|cop"),
        N.withDependent("aux(:pass)?|cop", N.pos(".*PLU.*").noPos(".*SIN.*"))
      ));
  /**
   * A nominative predicate whose non-expletive singular subject has no conj or flat and is not
   * "Sie", with a singular finite copula. It must have no case word and no "kein".
   */
  private static final NodePattern shouldAgreeWithSgCopula = nomCopulaArgument.withDependent("nsubj",
    NodePattern.not(expletiveSubj).noDependents("conj|flat").noFormCaseSensitive("Sie").onlyPos(".*SIN.*")
  ).withDependent("cop", N.pos("VER:AUX:[123].*SIN.*")).noDependents("case").noDependents("det|nmod", N.lemma("kein"));
  /**
   * A subject whose copula is plural only; calcNumberRestriction forces plural.
   */
  private static final NodePattern shouldAgreeWithPlCopula = N.withHeadRelation("nsubj")
    .withDependent("cop", N.onlyPos(".*PLU.*"));

  /**
   * Ordered checks where the first hit wins and null means open. Lexical evidence comes first,
   * then main's own number when no determiner readings or verbs exist (unless it is a singular
   * "-e" form). Next come det- or verb-dependent rules, and last the readings of determiner, main
   * and verbs pooled together.
   */
  @Nullable
  private Number calcNumberRestriction() {
    // The superlative takes its subject's number: plural only when every subject reading is
    // plural.
    if (predicativeSuperlativeAdj.matches(main)) {
      var nsubj = main.findSingleDependent("nsubj");
      return onlyPlural.matches(nsubj) ? Number.PLU : Number.SIN;
    }
    if (subjectOfSuperlative.matches(main)) {
      return onlyPlural.matches(main) ? Number.PLU : Number.SIN;
    }
    if (welcheDerPlural.matches(main) || inPartitivePhrase.matches(main)) {
      return Number.PLU;
    }
    // The && binds first, so currency names count here only when they have a numeral.
    if (ambiguousNumberPronoun.matches(main) || sgWithNummodAllowed.matches(main) ||
        SemanticRules.currencyName.matches(main) && main.hasDependent("nummod")) {
      return null;
    }
    if (lexicallySingular.matches(main) || GermanDateChecker.monthName.matches(main) || sgByDependentCop.matches(main)) {
      return Number.SIN;
    }
    if (lexicallyPlural.matches(main)) {
      // "3 Prozent" and similar keep their singular noun, so plural evidence is ignored for them.
      return sgNounGoingWithPluralNumerals.matches(main) ? null : Number.PLU;
    }
    if (InflectedForm.truePluralNotVerbalNouns.matches(main)  || pluralVocative.matches(main) || shouldAgreeWithPlCopula.matches(main)) {
      return Number.PLU;
    }
    // A coordinated subject with a singular verb forces plural only when the verb was kept.
    if (incorrectConjSubjectAgreement.matches(main) && !verbs.isEmpty()) {
      return Number.PLU;
    }

    // Number of main's readings whose case fits the context. For "Frau" with readings in all four
    // cases, all singular, this gives SIN; mixed numbers give null.
    var mainNumber = singleNumber(StreamEx.of(mainFeatures()).filter(f -> f.matchesCase(possibleCases.allowed())));
    // No determiner readings and no verbs: main decides alone, except for "-e" singular forms,
    // which may hide a plural and go on to the later checks.
    if (!node2Features.containsKey(det) && verbs.isEmpty() && (mainNumber != Number.SIN || !formInE.matches(main))) {
      return mainNumber;
    }
    if (singularOnlyDependent.matches(main)) {
      return Number.SIN;
    }
    if (ambiguousInfNoun.matches(main)) {
      return Number.PLU;
    }
    if (shouldAgreeWithSgCopula.matches(main)) {
      return Number.SIN;
    }

    // Pools rather than intersects the readings. If the determiner has a plural reading while main
    // is singular, the set becomes {SIN, PLU} and the result is null; main's readings are left out
    // when its own number was undecided.
    return singleNumber(StreamEx.of(det).append(mainNumber == null ? null : main).append(verbs).
      flatCollection(n -> node2Features.getOrDefault(n, new LinkedHashSet<>())));
  }

  /**
   * The one number shared by all forms, or null for no or several numbers; forms without a number
   * are skipped.
   */
  @Nullable
  private static Number singleNumber(StreamEx<InflectedForm> forms) {
    return FeatureUtil.singleOrNull(forms.map(i -> i.number).nonNull().toSet());
  }

  @Override
  public String toString() {
    return "AgreementSet{main=" + main + "}";
  }

  /**
   * Has an adjective whose nmod is "auf Grund"; restricted to GEN.
   */
  private static final NodePattern withDependentAufGrund = N.withDependent("amod", N.withDependent("nmod", aufGrund));
  /**
   * Has a "halb" amod with a determiner after it; restricted to GEN.
   */
  private static final NodePattern withDependentHalb = N.withDependent("amod", N.form("halb").markAs("Halb"))
    .withDependent("det(:poss)?", N.after("Halb"));
  /**
   * A "wie" comparison, with a single case word, under a subject or object noun without case word;
   * allowed in NOM or AKK.
   */
  private static final NodePattern wieNmod = N.withDependent("case", N.form("wie"))
    .andNot(CommonPatterns.severalDependents("case"))
    .withHead("nmod", N.pos("SUB.*").withHeadRelation("nsubj(:pass)?|obj").noDependents("case"));
  /**
   * A "wie" comparison, with a single case word, under a root or ccomp verb with an accusative
   * reflexive object; restricted to NOM.
   */
  private static final NodePattern wieObl = N.withDependent("case", N.form("wie"))
    .andNot(CommonPatterns.severalDependents("case"))
    .withHead("obl", N.withHeadRelation("root|ccomp").withDependent("obj", ReflexivePronouns.accReflexivPronomen));

  /**
   * Cascade of case sources, first hit wins: "wie" comparisons, then the preposition (unless an
   * idiom overrides it), then cases shared with the head for conjuncts, dates and numerals. After
   * that come the fixed genitive, dative, accusative and nominative constructions, and last the
   * direct-argument cases.
   */
  @NotNull
  static FeatureRestriction<Case> calcPossibleCases(Node node) {
    // The reason node shown in messages is the head, or the node itself at the root.
    var reason = Objects.requireNonNullElse(node.head(), node);
    if (wieNmod.matches(node)) {
      return FeatureRestriction.restricted(reason, Case.NOM, Case.AKK);
    }
    if (wieObl.matches(node)) {
      return FeatureRestriction.restricted(reason, Case.NOM);
    }

    Node prep = GermanTreePatterns.findPreposition(node);
    if (prep != null && !prepAccusativePhrase.matches(node) && !dativePhrase.matches(node)) {
      return Case.calcPrepositionCases(prep, node);
    }

    // Conjuncts, date appositions and argument numerals take their head's cases, unless the conj
    // attachment is ambiguous.
    if (!conjAttachmentAmbiguity.matches(node) && (AdjDeclination.featureSharingConj.matches(node) ||
                                                   declinedAppos.matches(node) || nummodOnArgument.matches(node))) {
      // The matched patterns attach the node to a head, so head is expected to exist here.
      var head = Objects.requireNonNull(node.head());
      var fromHead = calcConjHeadCases(head);
      if (fromHead.isRestricted()) {
        var cases = new LinkedHashSet<>(fromHead.allowed());
        // Cases of prepositions of nmods between head and node are added. If the head allows {DAT}
        // and such an nmod's preposition allows {AKK}, the result is {DAT, AKK}, because the node
        // may belong to either.
        for (Node nmod : head.findDependents("nmod")) {
          if (nmod.isAfter(head) && nmod.isBefore(node)) {
            var anotherPrep = GermanTreePatterns.findPreposition(nmod);
            if (anotherPrep != null) {
              cases.addAll(Case.calcPrepositionCases(anotherPrep, node).allowed());
            }
          }
        }

        // An unrestricted head result falls through to the checks below instead.
        return fromHead.derive(cases);
      }
    }

    if (possibleGenitiveDependent.matches(node) || withDependentAufGrund.matches(node) || withDependentHalb.matches(node)) {
      return FeatureRestriction.restricted(reason, Case.GEN);
    }
    if (dativePhrase.matches(node) || vorbeugenDat.matches(node)) {
      return FeatureRestriction.restricted(reason, Case.DAT);
    }
    if (timeUnit.matches(node) || accusativePhrase.matches(node) || einPaarAkk.matches(node)) {
      return FeatureRestriction.restricted(reason, Case.AKK);
    }
    // Unlike the branches above, the node itself is the reason here, not its head.
    if (vocative.matches(node) || pluralVocative.matches(node) || nomCopulaArgument.matches(node) || predicativeSuperlativeAdj.matches(node)) {
      return FeatureRestriction.restricted(node, Case.NOM);
    }

    // Nothing special matched, so the node's own relation decides its cases.
    return Case.calcDirectArgumentCases(node);
  }

  /**
   * Calls calcPossibleCases on the head, which may come back here for the head's own head, so
   * recursion climbs the tree. The result is narrowed to the cases in which the head's phrase
   * actually unifies.
   */
  @NotNull
  private static FeatureRestriction<Case> calcConjHeadCases(Node head) {
    FeatureRestriction<Case> fromHead = calcPossibleCases(head);

    var headRestrictions = new LinkedHashSet<>(fromHead.allowed());
    var headSet = create(head);
    if (headSet != null) {
      // Cases present in the head phrase's common forms, e.g. {DAT} when its determiner and noun
      // agree only in dative; forms without a case are ignored.
      var actualCases = StreamEx.of(headSet.commonFeatures(headRestrictions)).map(InflectedForm::caze).nonNull().toSet();
      // If no case unifies, the wider allowed set is kept instead of an empty one.
      if (!actualCases.isEmpty()) {
        headRestrictions.retainAll(actualCases);
      }
    }

    // An unrestricted head result becomes restricted with "Der Kontext" as its reason.
    return fromHead.isRestricted() ? fromHead.derive(headRestrictions) :
           new FeatureRestriction<>("Der Kontext", headRestrictions);
  }

  /**
   * Allowed cases narrowed by the readings of the determiner or, without one, of a fused
   * preposition; a holder without readings leaves the set unchanged.
   */
  Set<Case> possibleCasesRestrictedByArticle() {
    var result = new LinkedHashSet<>(possibleCases.allowed());
    var caseHolder = det != null ? det : AdjDeclination.anyFusedPreposition.matches(prep) ? prep : null;
    var caseFeatures = node2Features.get(caseHolder);
    if (caseFeatures != null) {
      result.retainAll(StreamEx.of(caseFeatures).map(InflectedForm::caze).nonNull().toSet());
    }
    return result;
  }

  /**
   * Applies the exception tables to main; createRelaxed and agreementIssues skip these.
   */
  @Nullable
  static AgreementSet create(Node main) {
    return nonMain.matches(main) || nonAdj.matches(main) ? null : createRelaxed(main);
  }

  /**
   * Conjuncts that are not parallel finite verbs sharing main as subject: those with their own
   * subject, aux mismatches, modals, imperatives with their own cc, "gibt" or "geht" frames,
   * nominalized infinitives and similar. findAllConjVerbs stops at the first one.
   */
  private static final NodePattern badConjVerb = NodePattern.or(
    N.pos(".*INF.*").noDependents("aux").withHead("conj", N.withHead("ccomp", N.pos(".*INF.*").withDependent("aux")).withDependent("mark")),
    N.noPos(".*KJ2.*").withHead("conj", N.pos(".*KJ2.*").withHeadRelation("ccomp")),
    N.form("sprich").withOnlyDependents(NodePattern.or(N.afterHead(), NodePattern.PUNCT)),
    N.withDependent("[nc]subj(:pass)?|expl"),
    N.noDependents("aux(:pass)?").withHead("conj", N.withDependent("aux(:pass)?")),
    N.withHead("conj", NodePattern.or(GermanTreePatterns.infinitive, N.form(".+[elr]n")).withDependent("aux", N.pos(".*KJ2.*"))),
    N.withHead(N.withDependent("csubj|xcomp")),
    N.form("gibt").withDependent("obj").noDependents("iobj"),
    N.form("geht").withDependent("iobj"),
    N.pos("SUB.*INF"),
    N.withDependent("aux:pass").withDependent("aux").withHead("conj", NodePattern.ROOT.noDependents("aux")),
    NodePattern.or(N.pos(".*PA2.*"), N.noDependents("cc")).withHead("conj", N.withDependent("aux(:pass)?|cop")),
    NodePattern.or(N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"), CommonPatterns.severalDependents("conj"))
      .withHead("conj", N.withDependent("aux(:pass)?|cop")),
    N.withDependent("i?obj", N.noPos().noDependents()),
    N.withDependent("ccomp", N.noDependents("mark")),
    N.pos("VER:MOD.*|ADJ:PRD:GRU"),
    N.pos("VER:IMP.*").withDependent("cc").withDependent("conj", N.pos("VER:IMP.*").noDependents("cc")),
    N.markAs("Head").withDependent("obj", N.withDependent("appos", N.withDependent("obj").directlyBefore("Head"))),
    N.withDependent("advmod", N.pos("PRP.*")),
    N.withDependent("mark", N.form("zu").directlyBeforeHead()),
    N.withDependent("aux(:pass)?", N.noPos()),
    N.pos(".*INF.*").noDependents("aux(:pass)?|cop|nsubj(:pass)?|i?obj|obl|nmod|compound").markAs("Inf")
      .withPhraseStart(N.directlyAfter(
        N.withHeadRelation("obl").withNextSibling(N.alreadyMarkedAs("Inf")))));
  private static final String relativeRelations = "ob[lj]|iobj|nsubj(:pass)?|nmod";

  /**
   * Collects finite verbs of the conjuncts of a verb, depth-first. For "kam, sah und siegte" it
   * returns the finite verbs of "sah" and "siegte" in order.
   */
  static List<Node> findAllConjVerbs(Node verb) {
    List<Node> result = new ArrayList<>();
    // aux and cop carry no conj themselves, so their lexical head is used; the relation guarantees
    // a head.
    var conjHead = N.withHeadRelation("aux(:pass)?|cop").matches(verb) ? Objects.requireNonNull(verb.head()) : verb;
    List<Node> conjDependents = conjHead.findDependents("conj");
    for (Node conj : conjDependents) {
      if (badConjVerb.matches(conj)) {
        // Breaks instead of skipping, so later conjuncts are dropped once one is bad.
        break;
      }

      var finiteVerb = Case.findFiniteVerb(conj);
      if (finiteVerb == null) {
        break;
      }
      result.add(finiteVerb);
      // Recursing adds conjuncts attached to conjuncts.
      result.addAll(findAllConjVerbs(finiteVerb));
    }
    return result;
  }

  /**
   * The first non-punctuation dependent of the clause head, kept only if it is a definite-article
   * form not attached as dep, det or mark; returns null otherwise.
   */
  private static Node findRelativePronoun(Node relHead) {
    Node firstChild = relHead.allDependents().stream().filter(NodePattern.not(NodePattern.PUNCT)::matches).findFirst().orElse(null);
    return N.pos("ART:DEF.*").noHeadRelation("de[pt]|mark").matches(firstChild) ? firstChild : null;
  }

  /**
   * Another noun-like argument placed after its head (or after an aux/cop) and before the relative
   * clause; it could own the clause instead.
   */
  private static final NodePattern relativeHeadCandidate = N.pos("(SUB|EIG|PRO:IND).*")
    .andOr(N.afterHead(), N.after(N.withHeadRelation("aux(:pass)?|cop"))).before("RelativeClause");
  /**
   * acl clauses that are probably misparsed: a demonstrative first phrase with a following object
   * plus a conj, or a "zu" mark.
   */
  private static final NodePattern probablyMisparsedRelativeClause = NodePattern.or(
    N.withDependent("nsubj", CommonPatterns.firstChildPhrase.pos("PRO:DEM.*").directlyBefore(N.withHeadRelation("obj")))
      .withDependent("conj"),
    N.withDependent("mark", N.form("zu").andOr(N.directlyBeforeHead().withHead(N.noDependents("cop|aux(:pass)?")),
                                               N.directlyBefore(N.withHeadRelation("cop|aux(:pass)?")))));

  /**
   * Decides whether main owns a relative clause. It needs a single acl (own or on the head), noun
   * or indefinite-pronoun readings with no verb reading or label, no rival argument that could own
   * the clause, and no later nmod, conj or appos dependents. It must also be root or a core
   * argument not under a csubj.
   */
  private static final NodePattern shouldLookForRelatives =
    NodePattern.not(CommonPatterns.severalDependents("acl"))
      .andOr(
        NodePattern.N.withDependent("acl", NodePattern.not(probablyMisparsedRelativeClause).markAs("RelativeClause")),
        NodePattern.N.withHead(
          NodePattern.N.withDependent("acl", NodePattern.not(probablyMisparsedRelativeClause).markAs("RelativeClause"))
        ))
      .pos("(SUB|PRO:IND).*").noPos("VER.*").noLabel(".*").markAs("RelHead")
      .andNot(CommonPatterns.upperCase.withDependent("compound", NodePattern.N.directlyBeforeHead()))
      .andNot(
        NodePattern.N.withHead(NodePattern.N.withDependent("ob[lj]|iobj|nsubj(:pass)?|nmod", relativeHeadCandidate.before("RelHead")))
          .noDependents("punct", NodePattern.N.beforeHead())
      )
      .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("ob[lj]|iobj|nsubj(:pass)?|nmod", relativeHeadCandidate.after("RelHead"))))
      .andNot(NodePattern.N.withDependent("ob[lj]|iobj|nsubj(:pass)?|nmod", relativeHeadCandidate.before("RelHead")))
      .andNot(NodePattern.N.withDependent("ob[lj]|iobj|nsubj(:pass)?|nmod", relativeHeadCandidate.after("RelHead")))
      .andNot(NodePattern.N.inFormSequence(1, "zum", "einen"))
      .andOr(NodePattern.ROOT, NodePattern.N.withHead("ob[lj]|iobj|nsubj(:pass)?", NodePattern.not(NodePattern.N.withHead(CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("csubj"))))))
      .noDependents("nmod|conj|ccomp|appos|flat|compound|advmod", NodePattern.N.afterHead());

  /**
   * A noun whose verb head (without xcomp) has no other noun-like argument, so an acl attached to
   * that verb probably belongs to this noun.
   */
  static final NodePattern misparsedRelHead = NodePattern.N.markAs("MisparsedRelHead")
    .withHead(NodePattern.N.pos("VER.*")
                .noDependents("xcomp")
                .noDependents("advmod", NodePattern.N.withDependent("ob[lj]|iobj|nsubj(:pass)?|nmod"))
                .noDependents("ob[lj]|iobj|nsubj(:pass)?|nmod",
                              NodePattern.not(NodePattern.N.alreadyMarkedAs("MisparsedRelHead"))
                                .andOr(NodePattern.N.onlyPos("(SUB|EIG).*"), NodePattern.N.pos("PRO:IND.*"), NodePattern.N.noPos(), NodePattern.N.withDependent("nmod"))))
    .noDependents("nmod|conj|ccomp|flat|compound|appos|advmod", NodePattern.N.afterHead());

  /**
   * A readingless word with a determiner and an amod that is not all-uppercase nor an untagged
   * lowercase word that is known only capitalized. createRelaxed keeps such a main without
   * readings.
   */
  private static final NodePattern acceptableMainWithoutFeatures = CommonPatterns.letterWord.withDependent("det(:poss)?").withDependent("amod")
    .andNot(CommonPatterns.upperCase)
    .andNot(NodePattern.not(CommonPatterns.capitalized).noPos().and(CommonPatterns.capitalizedHasPos(".*")));

  /**
   * Uses createRelaxed, so nonMain and nonAdj are not consulted when this pattern is matched.
   */
  static final NodePattern agreementIssues = NodePattern.custom(node -> {
    AgreementSet set = createRelaxed(node);
    return set != null && (set.hasGovernmentIssue() || set.hasAgreementIssue());
  });

  /**
   * Builds the set without the exception tables. The steps run in order: choose the tree node,
   * find det and prep, filter modifiers, find relatives, collect verbs, then tag every collected
   * node. It returns null when main gets no readings and acceptableMainWithoutFeatures does not
   * match.
   */
  static @Nullable AgreementSet createRelaxed(@NotNull Node main) {
    if (misparsedCaseCombination.matches(main) || Case.hasMisparsedFlatHeadDependent.matches(main)) return null;

    // A misparsed flat head lends its head as tree node, unless that head is itself an excluded
    // word.
    Node mainInTree = Case.misparsedFlatHead.matches(main) && !nonMain.matches(main.head()) && !nonAdj.matches(main.head()) ? main.head() : main;
    if (mainInTree == null) return null;
    Node det = AdjDeclination.findOwnDet(mainInTree);
    Node prep = GermanTreePatterns.findPreposition(mainInTree);
    // Keeps modifiers after det and prep and before the head (no appos, unless jemand-type). A det
    // dependent counts only when ambiguous as adjective or when it is not the own det. Exception
    // words, numerals and non-letter tokens are left out.
    List<Node> adjectives = StreamEx.of(mainInTree.findDependentsWithConj("advmod|amod|nummod|case|det(:poss)?|appos")).filter(
        a -> (det == null || a.isAfter(det)) && (prep == null || a.isAfter(prep)) &&
             (a.isBefore(mainInTree) && !a.hasHeadRelation("appos") || pronounWithApposAdj.matches(mainInTree)) &&
             (!a.hasHeadRelation("det(:poss)?") || (det == null && AdjDeclination.adjDetAmbiguity.matches(a) || det != null && a != det)) &&
             !nonAdj.matches(a) && !ambiguousAdj.matches(a) && !numeral.matches(a) && !misparsedConjAdj.matches(a) &&
             CommonPatterns.letterWord.matches(a))
      .toMutableList();
    List<Node> conj = mainInTree.findDependents("conj");

    List<Node> relatives = new ArrayList<>();
    if (shouldLookForRelatives.matches(mainInTree)) {
      List<Node> acls = mainInTree.findDependents("acl");
      // With no own acl, a noun taken as misparsed takes the acl clauses of its verb head.
      if (acls.isEmpty() && misparsedRelHead.matches(mainInTree)) {
        acls = Objects.requireNonNull(mainInTree.head()).findDependents("acl");
      }
      relatives = StreamEx.of(acls).filter(r -> r.isAfter(mainInTree))
        .map(AgreementSet::findRelativePronoun).nonNull()
        .toMutableList();
    }
    // A compound before the head can carry a flat adjective; it must agree with the head too.
    Node compound = mainInTree.findSingleDependent("compound");
    if (compound != null && compound.isBefore(mainInTree)) {
      Node flat = compound.findSingleDependent("flat");
      if (flat != null && flat.hasPos("ADJ.*")) {
        adjectives.add(flat);
      }
    }
    List<Node> verbs = new ArrayList<>();
    Node verb;
    // For a subject, the finite verb is the copula's finite verb or that of the head; doubtful
    // subjects or verbs are dropped.
    if (mainInTree.hasHeadRelation("nsubj.*") || Case.possiblyMisshapedSubject.matches(mainInTree)) {
      verb = mainInTree.hasDependent("cop") ? Case.findFiniteVerb(mainInTree) :
             Case.findFiniteVerb(Objects.requireNonNull(mainInTree.head()));
      if (verb != null && !noVerbAgreementCheck.matches(verb) && !possiblyIncorrectSubj.matches(mainInTree) && !hasHiddenConjDependent.matches(mainInTree)) {
        verbs.add(verb);
      }
    }
    else if ((verb = mainInTree.findSingleDependent("cop")) != null && verbAgreementWithObjAfterCopula.matches(mainInTree)) {
      verbs.add(verb);
    }
    // Reached only with a verb, since verbs is empty otherwise. Clausal dependents or a modal verb
    // stop the search for conjoined verbs.
    if (!verbs.isEmpty() && !verb.hasDependent("xcomp|ccomp|csubj|a(dv)?cl|parataxis") && !verb.hasPos("VER:MOD.*")) {
      verbs.addAll(findAllConjVerbs(verb));
    }

    // A relative pronoun that is itself a subject brings the verbs of its clause, which must agree
    // with main too.
    for (Node relative : relatives) {
      AgreementSet relSet = create(relative);
      if (relSet == null) continue;
      verbs.addAll(relSet.verbs);
    }

    Map<Node, LinkedHashSet<InflectedForm>> node2Features = new LinkedHashMap<>();
    // Tagging order is main, det, adjectives, verbs, prep, relatives; null entries are skipped and
    // a repeated node keeps its first position.
    for (Node node : StreamEx.of(main, det).append(adjectives).append(verbs).append(prep).append(relatives).nonNull().toList()) {
      List<InflectedForm> features = InflectedForm.fromNode(node, det, verbs, prep);
      if (features.isEmpty()) {
        // A readingless main ends the whole build, unlike other readingless words, which are only
        // skipped.
        if (node == main && !acceptableMainWithoutFeatures.matches(node)) return null;
        continue;
      }
      node2Features.put(node, new LinkedHashSet<>(features));
    }
    // Cases and declination come from the tree node, while main stays the original node.
    return new AgreementSet(main, det, adjectives, verbs, prep, relatives, conj, node2Features, calcPossibleCases(mainInTree), AdjDeclination.fromNPHead(mainInTree));
  }

  /**
   * Copy of this set for a different head, reusing dependents, cases and declination. Returns null
   * for an excluded head or one without readings. Main's readings are replaced; genders, person
   * and number are recomputed.
   */
  @Nullable AgreementSet withMain(Node anotherMain) {
    if (nonMain.matches(anotherMain)) return null;
    Map<Node, LinkedHashSet<InflectedForm>> node2Features = new LinkedHashMap<>(this.node2Features);
    List<InflectedForm> features = InflectedForm.fromNode(anotherMain, det, verbs, prep);
    if (features.isEmpty()) return null;
    node2Features.remove(main);
    node2Features.put(anotherMain, new LinkedHashSet<>(features));
    return new AgreementSet(anotherMain, det, adjectives, verbs, prep, relatives, conj, node2Features, possibleCases, adjDeclination);
  }

  /**
   * A noun right after a base-form adjective or preposition that could form one compound word with
   * it, excluding several fixed phrases and human nouns. Only the spellchecker test in
   * suggestConcatenation decides whether the joined word is offered.
   */
  private static final NodePattern concatenationCandidateNoun =
    NodePattern.N.pos("SUB.*").and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|xcomp")))
      .directlyAfter(
        NodePattern.N.withHeadRelation("amod|case")
          .and(CommonPatterns.lowercasedHasPos("(ADJ|PA2):PRD:GRU(:VER)?"))
          .andNot(NodePattern.N.form("groß").label("EVENT").directlyBefore(NodePattern.N.form("Krieg").label("EVENT")))
          .noForm("schön|super|.*bar|.*end|gleich")
          .noDependents("advmod|compound"))
      .andNot(SemanticRules.humanLike)
      .andNot(GermanTreePatterns.grobVorstellung.andNot(NodePattern.N.withDependent("nmod")))
      .andNot(GermanTreePatterns.lemmaAfterForm("Arbeit", "neu").withDependent("det(:poss)?|case"))
      .andNot(GermanTreePatterns.freiTag.and(CommonPatterns.capitalized))
      .andNot(GermanTreePatterns.grossRolle)
      .andNot(GermanTreePatterns.positivProzess.andOr(NodePattern.N.withDependent("det", NodePattern.N.pos("ART:IND.*")), NodePattern.N.pos(".*PLU.*")));

  /**
   * Joined words offered even without the spellchecker's approval.
   */
  private static final Set<String> hardcodedConcatenations = Set.of("Paralleluniversum", "Rohzustand", "Großabnehmer", "Alternativmedizin");
  /**
   * Joined words never offered even if the spellchecker accepts them.
   */
  final static WordSet prohibitedCompounds = WordSet.loadResource("de/prohibited_compounds.txt");

  /**
   * Adds alternatives joining the previous word and main. "primär Minister" becomes
   * "Premierminister" and "sorglos Paket" becomes "Rundum-sorglos-Paket"; otherwise the previous
   * form plus main's lowercase form, e.g. "groß" and "Abnehmer" give "Großabnehmer". The joined
   * word is offered when the spellchecker accepts it and it is not prohibited, or when it is
   * hardcoded.
   */
  private static NodeMatch suggestConcatenation(NodeMatch match, Node prevNode, Node main) {
    TreeSupport support = main.tree().treeSupport();
    boolean primaerMinister = prevNode.hasForm("primär") && main.hasLemma("Minister");
    boolean sorglosPaket = prevNode.hasForm("sorglos") && main.hasLemma("Paket");
    if (prevNode.hasForm("schwarzwei(ß|ss)")) {
      // Keeps the written "ß" or "ss" spelling, so "schwarzweiß Katze" becomes
      // "Schwarz-Weiß-Katze".
      String ss = prevNode.lowForm().substring("schwarzwei".length());
      match = match.withCorrector(NodeCorrector.replaceNodes(prevNode, main, "Schwarz-Wei"+ss+"-" + StringTools.uppercaseFirstChar(main.form())));
    }
    String concat = primaerMinister ? "Premierminister" : sorglosPaket ? "Rundum-sorglos-Paket" : StringTools.uppercaseFirstChar(prevNode.form() + main.lowForm());
    if ((support.isAcceptedBySpellchecker(concat) && !prohibitedCompounds.contains(concat)) || hardcodedConcatenations.contains(concat)) {
      return match.withCorrector(NodeCorrector.replaceNodes(prevNode, main, concat));
    }
    return match;
  }

  /**
   * Matches "ein der" plus a genitive plural noun in an apposition to a subject, with a genitive
   * plural adjective two words on. It suggests replacing "ein" by a comma and the genitive
   * indefinite article, and adding a comma after the (second) nmod.
   */
  static NodePattern agreementApposition() {
    return NodePattern.N.inFormSequence(0, "ein", "der").and(CommonPatterns.reportWithPrevWord).afterHead()
      .withHead("appos", NodePattern.N.withHeadRelation("nsubj").includeIntoReport())
      .withNeighbor
        (2, NodePattern.N.withHeadRelation("amod").pos("(PA2:GEN:PLU|ADJ:GEN:PLU.*SUP).*"))
      .withDependent("nmod", NodePattern.N.pos("SUB:GEN:PLU.*").markAs("Nmod").includeIntoReport().withOptionalDependent("nmod", NodePattern.N.afterHead().markAs("SecondNmod")))
      .message("Unpassender Artikel am „$Nmod“ im Genitiv?")
      .and((node, match) -> {
      Node nmod = match.getMarkedNode("Nmod");
      Node secondNmod = match.findMarkedNode("SecondNmod");
      AgreementSet nmodSet = AgreementSet.create(nmod);
      // The genitive plural nmod must itself pass create, otherwise no finding is made.
      if (nmodSet == null) return null;
      // The genitive singular indefinite article takes the nmod's gender; without such a form the
      // match is dropped.
      List<String> einInGenitive = node.tree().treeSupport().inflectNode(node, "ART:IND.*", "ART:IND:GEN:SIN:" + StyleRules.pickGender(nmod));
      if (einInGenitive.isEmpty()) return null;
      NodeCorrector toGenitiveFormAddComma = NodeCorrector.replace(node, ", " + einInGenitive.getFirst());
      Node mod = secondNmod != null ? secondNmod : nmod;
      // A closing comma is inserted only if a non-punctuation word follows the last nmod.
      return mod.nextNode() != null && !mod.nextNode().hasHeadRelation("punct")
        ? match.withCorrector(
        toGenitiveFormAddComma.join(
          NodeCorrector.insertAfter(mod, ",")
        ))
        : match.withCorrector(toGenitiveFormAddComma);
    });
  }

  /**
   * Returns null when no issue exists; otherwise attaches correctors for each candidate form, an
   * optional "wo" join and a message. It also returns null when every reported node is inside
   * quotes while the head is quoted without a determiner.
   */
  @Nullable NodeMatch check(NodeMatch match) {
    // A coordinated subject with a singular verb is a verb problem, so the government finding is
    // dropped when such verbs exist.
    boolean governmentIssue = hasGovernmentIssue() && (!incorrectConjSubjectAgreement.matches(main) || verbs.isEmpty());
    boolean agreementIssue = hasAgreementIssue();
    if (!governmentIssue && !agreementIssue) {
      return null;
    }
    Set<Node> allReported = new HashSet<>();
    List<InflectedForm> toTry = possibleInflections(governmentIssue);
    // For nouns tagged gendered but also as neuter infinitives (without neuter singular), neuter
    // singular candidates are removed.
    if (redundantInfMorpho.matches(main)) {
      toTry = toTry.stream().filter(form -> form.gender == null || !form.gender.equals(Gender.NEU) || !form.number.equals(Number.SIN)).toList();
    }
    // Outside the newspaper-name sense, feminine candidates are not tried for "Bild".
    if (main.hasLemma("Bild") && !GermanTreePatterns.bildNewspaper.matches(main)) {
      toTry = toTry.stream().filter(form -> form.gender == null || !form.gender.equals(Gender.FEM)).toList();
    }
    if (agreementIssue) {
      Node prevNode = main.prevNode();
      if (concatenationCandidateNoun.matches(main) && prevNode != null) {
        match = suggestConcatenation(match, prevNode, main);
      }
    }

    // Each candidate adds one joined corrector. With two candidate forms, the match gets both as
    // alternatives, and allReported is the union of the nodes they touch.
    for (InflectedForm form : toTry) {
      Map<Node, NodeCorrector> correctors = imposeFeatures(form, true);
      allReported.addAll(correctors.keySet());
      match = match.withCorrector(NodeCorrector.joinAll(correctors.values()))
        .withReportedNodes(correctors.keySet());
    }
    if (headInQuotesNoDet.matches(main) && allReported.stream().noneMatch(NodePattern.not(CommonPatterns.insideQuotes)::matches)) {
      return null;
    }
    if (woPrep.matches(prep) && !commonFeatures(EnumSet.allOf(Case.class)).isEmpty()) {
      match = match
        .withCorrector(
          NodeCorrector.replaceNodes(prep.neighbor(-1), prep, "wo"+prep.lowForm()))
        .withReportedNodes(prep);
    }
    // Conjuncts that share features also touch their head, so findings on it can be related.
    if (AdjDeclination.featureSharingConj.matches(main)) match = match.withTouchedNode(main.head());
    return match
      .withTouchedNodes(node2Features.keySet())
      .withMessage(
        governmentIssue ? governmentMessage() : agreementMessage(allReported, toTry));
  }

  /**
   * No form on which main and all dependents unify within the allowed cases.
   */
  boolean hasAgreementIssue() {
    return commonFeatures(possibleCases.allowed()).isEmpty();
  }

  /**
   * True when no node has a reading in the allowed cases; non-main "-e/-en" adjectives count as
   * failing. An empty map gives true.
   */
  boolean hasGovernmentIssue() {
    return EntryStream.of(node2Features)
      .allMatch((n, s) ->
                  n != main && meaninglessAdjForm.matches(n) || filterByContext(s, possibleCases.allowed()).isEmpty());
  }

  private String governmentMessage() {
    // If a plural quantifier matched and main has only singular readings, the message names that
    // quantifier.
    NodeMatch match = lexicallyPlural.match(
      main
    );
    if (match != null && node2Features.containsKey(main) && node2Features.get(main).stream().allMatch(f -> f.number == Number.SIN)) {
      Node reason = match.findMarkedNode("PluralQuantifier");
      return (reason != null ? reason.quotedPresentableText() : "Der Kontext") + " erfordert Plural";
    }
    // Without a case restriction, no case can be named.
    if (!possibleCases.isRestricted()) {
      return "Fehlerhafte Beugung";
    }
    // Gives the reason text, "erfordert" and the case names joined with "oder", e.g. a reason with
    // two allowed cases yields "... erfordert X oder Y".
    return possibleCases.reason() + " erfordert " + MessageUtil.coordinate(StreamEx
        .of(possibleCases.allowed())
        .map(c -> c.presentable).toList(), " oder ", " oder ");
  }

  /**
   * Builds a German message from the one reported word, if there is one. The word's role (article,
   * pronoun, fused preposition, relative pronoun, adjective or noun) picks the opening, and the
   * tried forms add number or gender plus case. A reported verb gets its own question.
   */
  private String agreementMessage(Set<Node> allReported, List<InflectedForm> triedForms) {
    Node singleNode = FeatureUtil.singleOrNull(allReported);
    if (verbs.stream().anyMatch(allReported::contains)) {
      return "Fehlende Übereinstimmung zwischen Nomen und Verb?";
    }

    // Order matters: a demonstrative or indefinite pronoun determiner is checked before the
    // generic article text, and a modifier reads "Adjektivwortendung" only when a determiner
    // exists.
    String msg = singleNode == null ? "Fehlerhafte Beugung"
               : singleNode == det && singleNode.hasPos("PRO:(IND|DEM|RIN).*") && !singleNode.hasPos("ART.*") ?
                 "Unpassendes Pronomen" : singleNode == det ?
                                          "Unpassender Artikel" : singleNode == prep ?
                                                                  "Unpassende verschmolzene Präposition" : relatives.contains(singleNode) ?
                                                                                                           "Unpassendes Relativpronomen"
                                                                                                         : singleNode != main && det != null ?
                                                                                                           "Falsche Adjektivwortendung" : "Falsche Wortendung";
    Case caze = FeatureUtil.singleOrNull(possibleCases.allowed());

    if (singleNode != null) {
      if (singleNode != main && singleNode != det && singleNode != prep && !relatives.contains(singleNode)) {
        // Adjective findings name the article type. No determiner gives "des artikellosen
        // Adjektivs", or "Partizips" for participles.
        msg += det == null ? (" des artikellosen " + (singleNode.hasPos("PA.*") ? "Partizips" : "Adjektivs")) :
          det.hasLemma("der") ? " nach bestimmtem Artikel" :
          det.hasLemma("ein") ? " nach unbestimmtem Artikel" : "";
      }

      Number number = singleNumber(StreamEx.of(triedForms));
      // Gender is named only when the tried forms agree on number and main allows exactly one
      // gender. For FEM with lemma "Katze", a determiner finding reads "Unpassender Artikel am
      // weiblichen Wort „Katze“".
      Gender gender = number == null ? null : FeatureUtil.singleOrNull(possibleGenders);
      if (number == Number.PLU) {
        msg += " an " + main.quotedPresentableText() + " im " + (caze == null ? "" : (caze.presentable + "-"))
               + "Plural";
        // For plural the case is already part of the text, so it is not added again.
        caze = null;
      } else if (gender != null && gender != Gender.ALG) {
        String mainLemma = FeatureUtil.singleOrNull(new HashSet<>(main.lemmaReadings()));
        String article = relatives.contains(singleNode) ? " beim " : " am ";
        msg += article + gender.presentable() + "en " + (mainLemma != null ? ("Wort " + main.tree().treeSupport().quote(mainLemma)) : "Wort");
      }
    }

    // A single allowed case is appended, e.g. " im" plus its presentable name, then "?".
    if (caze != null) {
      msg += " im " + caze.presentable;
    }
    return msg + "?";
  }

  /**
   * Head in quotes without its own determiner; check drops findings that lie only inside the
   * quotes.
   */
  private static final NodePattern headInQuotesNoDet = GermanTreePatterns.headInQuotes.noDependents("det(:poss)?");

  /**
   * Gendered or neuter-plural noun readings that also read as neuter infinitives but not as neuter
   * singular nouns.
   */
  private static final NodePattern redundantInfMorpho = NodePattern.N.pos("SUB.*(MAS|FEM|PLU:NEU)").pos(".*NEU:INF").noPos(".*SIN:NEU");

  /**
   * Starts from main's readings that fit the context (a readingless main uses one ALG third-person
   * form). It adds plural or genitive copies where allowed and unifies in relatives' gender and
   * number only, then adjectives, verbs, det, prep and conjuncts. Each unify step can only keep or
   * shrink the set.
   */
  Set<InflectedForm> commonFeatures(Set<Case> possibleCases) {
    Set<InflectedForm> unified = new HashSet<>(filterByContext(
      node2Features.containsKey(main) ? node2Features.get(main) : List.of(new InflectedForm(Gender.ALG, null, null, null, Person.P3)), possibleCases));
    if (allowPluralAdjOnSingularNoun.matches(main)) {
      unified.addAll(unified.stream().map(f -> f.withNumber(Number.PLU)).toList());
    }
    if (allowGenInterpretationsOfProperNoun.matches(main)) {
      unified.addAll(unified.stream().map(f -> f.withCase(Case.GEN)).toList());
    }
    for (Node node : relatives) {
      if (node2Features.get(node) == null) continue;
      Set<Case> relCases = calcPossibleCases(node).allowed();
      // Relative pronouns have their own case, so only those readings matching it are used, with
      // case, declination and person erased.
      List<InflectedForm> forms = node2Features.get(node).stream().filter(f -> relCases.contains(f.caze))
          .map(f -> new InflectedForm(f.gender, f.number, null, null, null)).toList();
      unified = unifyFeatures(unified, forms);
    }
    for (Node node : StreamEx.of(adjectives).append(verbs).append(det).append(prep).append(conj)) {
      LinkedHashSet<InflectedForm> forms = node2Features.get(node);
      if (forms != null) {
        // Without context filtering, main's filter would be undone; here each dependent is cut to
        // the same context cases.
        unified = unifyFeatures(unified, filterByContext(forms, possibleCases));
      } else if (fixablePredicativeAdj.matches(node)) {
        // A readingless predicative-only adjective before the noun can never agree, so no common
        // form exists.
        return Set.of();
      }
    }
    return unified;
  }

  /**
   * Lists candidate forms over allowed numbers, cases and genders. A candidate is skipped when no
   * word could take it, no common form has its number, no plural-forcing coordination is in play,
   * and main is not the neuter "derselbe" reading.
   */
  private List<InflectedForm> possibleInflections(boolean governmentIssue) {
    List<Gender> genders = StreamEx.of(Gender.values()).filter(f -> possibleGenders.isEmpty() || possibleGenders.contains(f)).toList();
    // If the only candidate gender is ALG, masculine is used for a third-person head so a real
    // form can be generated.
    if (mainPerson.equals(Person.P3) && genders.stream().allMatch(g -> g.equals(Gender.ALG))) {
      genders = List.of(Gender.MAS);
    }
    List<Number> numbers = numberRestriction != null ? List.of(numberRestriction) :
                           withOrderNumeral.matches(main) ? List.of(Number.SIN) :
                           preferPlural.matches(main) ? List.of(Number.PLU) : List.of(Number.values());
    Node prep = GermanTreePatterns.findPreposition(main);
    Node head = main.head();
    Set<Case> cases;
    // A phrase with no head and no preposition is tried only in NOM, a construction with
    // "entsprechend" only in DAT, and accusative formulas keep their context cases.
    if (accusativePhrase.matches(main)) {
      cases = possibleCases.allowed();
    } else if ((head == null || (Case.misparsedFlatHead.matches(main) && head.head() == null)) && prep == null) {
      cases = Set.of(Case.NOM);
    } else if (GermanTreePatterns.entsprechend.matches(prep)) {
      cases = Set.of(Case.DAT);
    } else {
      cases = possibleCases.allowed();
    }
    Set<InflectedForm> common = commonFeatures(EnumSet.allOf(Case.class));
    List<InflectedForm> result = new ArrayList<>();
    for (Number number : numbers) {
      for (Case caze : cases) {
        // Plural candidates carry no gender, so SIN over 2 cases and 1 gender plus PLU over 2
        // cases gives up to 4 forms.
        for (Gender gender : number == Number.SIN ? genders : Collections.singletonList((Gender) null)) {
          // Plural after an indefinite article takes strong endings, since inflectArt removes the
          // article.
          AdjDeclination declination = det != null && det.hasPos("ART:IND.*") && number == Number.PLU ? AdjDeclination.SOL : adjDeclination;
          InflectedForm form = new InflectedForm(gender, number, caze, declination, mainPerson);
          // For a government issue the case must change anyway, so word compatibility is tested
          // without case.
          InflectedForm shouldExist = governmentIssue ? new InflectedForm(gender, number, null, adjDeclination, mainPerson) : form;
          if (!hasAnyCompatibleWord(shouldExist) && (common.stream().noneMatch(f -> f.number == number)
                                                     && (!incorrectConjSubjectAgreement.matches(main) || verbs.isEmpty())
                                                     && !neutralPronoun.matches(main))) continue;
          result.add(form);
        }
      }
    }
    return result;
  }

  /**
   * Some word already has a reading unifying with the form (ignoring "-e/-en" adjectives), or main
   * belongs to a construction where the form is accepted regardless. The dative "-e" alternative
   * holds only when DAT is allowed.
   */
  private boolean hasAnyCompatibleWord(InflectedForm form) {
    return (EntryStream.of(node2Features).anyMatch((node, forms) -> !meaninglessAdjForm.matches(node) &&
                                                                    forms.stream().anyMatch(f -> f.unify(form) != null))
            || form.number == Number.PLU && lexicallyPlural.matches(main) ||
            form.number == Number.SIN && singularByDependentNummod.matches(main) ||
            Case.possiblyMisshapedSubject.matches(main) ||
            pluralVocative.matches(main) ||
            conjAttachmentAmbiguity.matches(main) ||
            predicativeSuperlativeAdj.matches(main) ||
            dativeSgMNFormInE.matches(main) &&
            possibleCases.allowed().contains(Case.DAT) ||
            avoidDatInE.matches(main)
    );
  }

  /**
   * Keeps forms with an allowed or missing case, a compatible gender, and number and declination
   * compatible with the restrictions; null restrictions accept everything.
   */
  private List<InflectedForm> filterByContext(Collection<InflectedForm> forms, Set<Case> cases) {
    return StreamEx.of(forms)
      .filter(f ->
              f.matchesCase(cases) && isGenderCompatibleWithContext(f.gender) &&
              FeatureUtil.areCompatible(numberRestriction, f.number) &&
              FeatureUtil.areCompatible(adjDeclination, f.adjDecl))
      .toList();
  }

  /**
   * Null or ALG genders, unrestricted main genders, or an ALG entry among them accept every
   * gender.
   */
  private boolean isGenderCompatibleWithContext(Gender gender) {
    return gender == null || gender == Gender.ALG || possibleGenders.isEmpty() || possibleGenders.contains(Gender.ALG) ||
           possibleGenders.contains(gender);
  }

  /**
   * A masculine or neuter dative singular in "-e" whose form differs from every lemma, like "dem
   * Tage" for "Tag".
   */
  static final NodePattern looksLikeArchaicDatSg = NodePattern.N.form(".+e").pos("SUB:DAT:SIN:(MAS|NEU)").and(node -> {
    String form = node.lowForm();
    return node.lemmaReadings().stream().noneMatch(lemma -> lemma.toLowerCase(Locale.ROOT).equals(form));
  });

  /**
   * Such archaic "-e" datives are re-inflected even when a reading unifies, so the plain form is
   * offered.
   */
  private static boolean forceInflection(@NotNull InflectedForm form, Node target) {
    return form.caze == Case.DAT && (form.gender == Gender.MAS || form.gender == Gender.NEU) && looksLikeArchaicDatSg.matches(target);
  }

  /**
   * Maps each node needing change to its corrector. Modifiers and nouns are first inflected to the
   * form, then predicative adjectives, relatives and conjunct phrases are added, and last the
   * preposition is normalized. If a word cannot be inflected, an empty map is returned so no
   * partial correction is offered.
   */
  Map<Node, NodeCorrector> imposeFeatures(@NotNull InflectedForm form, Boolean inflectMain) {
    Map<Node, NodeCorrector> result = new LinkedHashMap<>();

    // A fused preposition is split when the form is plural, main is a pronoun or has an
    // indefinite-pronoun amod, or a determiner exists.
    boolean normalizePrep = AdjDeclination.anyFusedPreposition.matches(prep) &&
                            (NodePattern.N.withDependent("amod", NodePattern.N.pos("PRO:IND.*")).matches(main) || form.number == Number.PLU || main.hasPos("PRO.*")
                             || det != null);
    for (Map.Entry<Node, LinkedHashSet<InflectedForm>> entry : node2Features.entrySet()) {
      Node target = entry.getKey();
      // Skips main when not inflecting it, every non-verb in a plural-forcing coordination, and
      // relatives. It also skips words with a reading that unifies with the form, unless archaic,
      // a DEF pronoun with a fused preposition, or a modifier needing strong endings after a split
      // preposition.
      if ((!inflectMain && target.equals(main)) ||
          (incorrectConjSubjectAgreement.matches(main) && !verbs.contains(target)) ||
          relatives.contains(target) ||
          (entry.getValue().stream().anyMatch(f -> f.unify(form) != null) && !forceInflection(form, target) &&
           (!entry.getValue().stream().anyMatch(f -> f.adjDecl == AdjDeclination.DEF) || !target.hasPos("PRO:.*") || !AdjDeclination.anyFusedPreposition.matches(prep)) &&
           (!normalizePrep || !adjectives.contains(target) || det != null))) {
        continue;
      }
      // A fused preposition that disagrees is not inflected; it triggers normalization below.
      if (AdjDeclination.anyFusedPreposition.matches(target)) {
        normalizePrep = true;
        continue;
      }
      var correctors = form.inflect(target, normalizePrep, det);
      if (correctors == null) {
        return Collections.emptyMap();
      }
      result.put(target, correctors);
    }
    for (Node adj : adjectives) {
      // "vielen" with an uncountable noun is reduced to "viel"; the regex only cuts endings after
      // "viel", "wenig" or "ausreichend".
      if (possibleMisparsedAdverb.matches(adj) && GermanTreePatterns.uncountableNoun.matches(main)) {
        result.put(adj, NodeCorrector.regexReplace(adj, "(viel|wenig|ausreichend).+", "$1"));
      }
      // && binds first: readingless predicative adjectives, or any predicative adjective judged
      // semantically unlikely with main, get a predicative-stem inflection.
      if (!node2Features.containsKey(adj) && fixablePredicativeAdj.matches(adj) || predicativeUnlikelyCompatible(adj)) {
        result.put(adj, form.inflectPredicative(adj));
      }
    }
    for (Node relative : relatives) {
      NodeCorrector relCorrector = form.inflectRel(relative);
      if (relCorrector != null) {
        result.put(relative, relCorrector);
      }
    }
    for (Node conj : this.conj) {
      AgreementSet conjSet = AgreementSet.create(conj);
      // Conjuncts with their own issue are corrected too, using their own candidates in the same
      // case.
      if (conjSet != null && (conjSet.hasAgreementIssue() || conjSet.hasGovernmentIssue())) {
        List<InflectedForm> conjForms = conjSet.possibleInflections(false).stream().filter(conjForm -> conjForm.caze == form.caze).toList();
        // With several candidates, only those matching this form's number remain, e.g. plural
        // forms when this form is plural.
        if (conjForms.size() > 1) {
          conjForms = conjForms.stream().filter(conjForm -> conjForm.number == form.number).toList();
        }
        for (var conjForm : conjForms) {
          Map<Node, NodeCorrector> conjResult = conjSet.imposeFeatures(conjForm, true);
          for (Node n : conjResult.keySet()) {
            // Only correctors producing suggestions are added, and putIfAbsent keeps this phrase's
            // own correctors.
            if (!conjResult.get(n).calcSuggestions(n.form()).isEmpty()) {
              result.putIfAbsent(n, conjResult.get(n));
            }
          }
        }
      }
    }

    // Splits the preposition into its normal form, replacing the fused word.
    if (prep != null && normalizePrep) {
      result.put(prep, NodeCorrector.replace(prep, GermanValences.normalizePreposition(prep)));
    }
    return result;
  }

  /**
   * Strips an ending ("roten" gives "rot") and checks that the stem reads as predicative
   * adjective. It is true only when the adjective is also judged unlikely to fit main.
   */
  private boolean predicativeUnlikelyCompatible(Node adj) {
    String basicForm = adj.lowForm().replaceAll("(.*)e[rsmn]?", "$1");
    boolean isPredicative = adj.tree().treeSupport().tagToken(basicForm).hasPos("ADJ:PRD.*");
    return isPredicative && SemCompatibility.getCompatibility(main, adj) == SemCompatibility.Unlikely;
  }

  /**
   * Unifies each pair and drops failures, so 2 by 3 forms give at most 6 results.
   */
  private static Set<InflectedForm> unifyFeatures(Collection<InflectedForm> forms1, Collection<InflectedForm> forms2) {
    return StreamEx.of(forms1).flatMap(f1 -> StreamEx.of(forms2).map(f1::unify).nonNull()).toSet();
  }

  /**
   * One set of inflection features; a null component means unspecified and fits any value.
   */
  record InflectedForm(Gender gender, Number number, Case caze, AdjDeclination adjDecl, Person person) {

    /**
     * Sentinel for POS strings without features, because the cache cannot store null.
     */
    private static final InflectedForm EMPTY = new InflectedForm(null, null, null, null, null);

    /**
     * Forms whose plural reading is real even with a determiner ("Zimmern" after "in", "Firmen"
     * without "das"/"dem").
     */
    private static final NodePattern truePluralNotVerbalNouns = NodePattern.or(
      // "ihr spielt in 24 m² großen Zimmern", not VERBs
      NodePattern.N.formCaseSensitive("Zimmern").withDependent("case", NodePattern.N.form("in")),
      // das Firmen-IT-Team
      NodePattern.N.form("Firmen").noDependents("det", NodePattern.N.form("d(as|em)"))
    );
    /**
     * Capitalized "-punkten" forms, which fromNode treats as masculine plural nouns in any case.
     */
    private static final NodePattern punktenNotNoun = NodePattern.N.formCaseSensitive("\\p{Lu}.+punkten");
    /**
     * Lemmas whose readings are discarded in fromNode.
     */
    private static final Pattern unlikelyLemmas = Pattern.compile("Sitzreihen|\\p{Lu}.+hinweisen|Freunden");
    /**
     * A capitalized finite verb after an opening quote that was tagged without a verb reading;
     * fromNode retags it in lowercase.
     */
    private static final NodePattern probablyFalseNoVerbMorphoAfterQuote =
      capitalized.directlyAfter(openingQuotation).noPos("VER:.*").and(GermanTreePatterns.finiteVerb);

    /**
     * Returns the merged form or null on conflict. Gender conflicts are ignored when either side
     * is ALG.
     */
    @Nullable InflectedForm unify(InflectedForm another) {
      if (!FeatureUtil.areCompatible(caze, another.caze)) return null;
      if (gender != ALG && another.gender != ALG && !FeatureUtil.areCompatible(gender, another.gender)) return null;
      if (!FeatureUtil.areCompatible(number, another.number)) return null;
      if (!FeatureUtil.areCompatible(adjDecl, another.adjDecl)) return null;
      if (!FeatureUtil.areCompatible(person, another.person)) return null;

      // An ALG side takes the other gender, a null side takes the other value, and otherwise this
      // gender wins. FEM with ALG gives FEM, and MAS with null gives MAS.
      Gender commonGender = gender == null ? another.gender : another.gender == null ? gender : gender == ALG ? another.gender : gender;
      return new InflectedForm(commonGender,
                               FeatureUtil.unifyValues(number, another.number),
                               FeatureUtil.unifyValues(caze, another.caze),
                               FeatureUtil.unifyValues(adjDecl, another.adjDecl),
                               FeatureUtil.unifyValues(person, another.person));
    }

    @Override
    public String toString() {
      // Joins the set components with "+", e.g. "FEM+SIN+DAT" when declination and person are
      // null.
      return StreamEx.of(gender, number, caze, adjDecl, person).nonNull().joining("+");
    }

    /**
     * Rewrites the person and number slots of the verb tag. A present third-singular tag with
     * target P3 and PLU becomes "VER...:3:PLU:" plus the rest. Imperatives and KJ1 forms switch to
     * KJ1 or present depending on looksLikeKJ1.
     */
    private NodeCorrector inflectVerb(Node target) {
      String tense = target.hasPos(".*(IMP|[13]:(SIN|PLU):KJ1).*") ? (looksLikeKJ1.matches(target) ? ":KJ1" : ":PRÄ") : ":$4";
      return NodeCorrector.inflect(target, "VER(.*):([123]|IMP):(SIN|PLU):(.*)", "VER$1:" + (person == null ? "[213]" : person) +
                                                                                                ":" + (number == null ? "(SIN|PLU)" : number) + tense + ".*");
    }

    private NodeCorrector inflectNoun(Node target) {
      // "ich" has no plural form; the null makes imposeFeatures give up.
      if (number == Number.PLU && target.hasForm("ich")) return null;
      return NodeCorrector.inflect(target, "SUB.*", "SUB.*:" + caseNumGenderRegexp() + ".*");
    }

    /**
     * "anders" is generated from "andere"; other predicative adjectives are moved to the
     * attributive tag with case, number and gender, keeping degree and ":VER".
     */
    private NodeCorrector inflectPredicative(Node adj) {
      if (adj.form().equals("anders")) {
        return NodeCorrector.replace(adj, adj.tree().treeSupport().synthesize(adj.form(), "andere", ".+", "ADJ:" + caseNumGenderRegexp() + ":GRU:" + adjDecl));
      }
      return NodeCorrector.inflect(adj, "(ADJ|PA2):PRD:(GRU|KOM|SUP)(:VER)?", "$1:" + caseNumGenderRegexp() + ":$2" +
                                                                                       (adjDecl == null ? ".*" : ":" + adjDecl) + "$3.*");
    }

    /**
     * A possessive det after a word that is not a definite article; applyAdjEndings then uses
     * strong endings.
     */
    private static final NodePattern strongDeclension = NodePattern.N.withHeadRelation("det:poss").directlyAfter(
      NodePattern.N.noPos("ART:DEF.*"));

    /**
     * Generates endings of "gut" for the form and puts them on the lemma minus any final "e".
     * "gut" becoming "guten" gives "en", so lemma "rot" gives "roten". Readingless words yield
     * null.
     */
    private NodeCorrector applyAdjEndings(Node target) {
      if (target.lemmaReadings().isEmpty()) return null;
      String lemma = target.lemmaReadings().isEmpty() ? target.form().replaceFirst("(.+)(e[mnsr]?)$", "$1") : target.lemmaReadings().getFirst().replaceFirst("(.+)e$", "$1");
      List<String> forms = target.tree().treeSupport().synthesize("gut", "gut", "ADJ(:...){3}(.*)(IND|DEF|SOL)(.*)", "ADJ:" + caseNumGenderRegexp() + ":GRU:" + (strongDeclension.matches(target) ? "SOL" : adjDecl == null ? ".*" : adjDecl))
                                       .stream().map(adj -> lemma + adj.substring(3)).toList();
      return NodeCorrector.replace(target, forms);
    }

    /**
     * Keeps degree and the rest of the tag while replacing case, number and gender. Declination
     * becomes SOL after a split preposition with no determiner. When synthesis finds nothing and
     * there are no nominal dependents, endings are transplanted instead.
     */
    private NodeCorrector inflectAdjLike(Node target, boolean normalizePrep, Node det) {
      NodeCorrector adjCorrector = NodeCorrector.inflect(target, "(ADJ|PA[12])(:...){3}(.*)(IND|DEF|SOL)(.*)", "$1:" + caseNumGenderRegexp() +
                                                                                                             "$3" + (normalizePrep && det == null ? "SOL" : adjDecl == null ? "$4" : adjDecl) + "$5");
      return adjCorrector.calcSuggestions(target.form()).isEmpty() && !SpellingRules.withNominalDependents.matches(target) ?
             applyAdjEndings(target) : adjCorrector;
    }

    /**
     * Picks an inflector by word class in this order: finite verb, "ein"/possessive/"beid" needing
     * adjective endings, adjective-like, noun, article, pronoun; null for others.
     */
    @Nullable
    NodeCorrector inflect(Node target, boolean normalizePrep, @Nullable Node det) {
      return
        definitelyFiniteVerb.matches(target) ? inflectVerb(target) :
        needAdjEnding.matches(target) ? applyAdjEndings(target) :
        target.hasPos("(ADJ|PA[12]).*") || misparsedCapitalizedAdjective.matches(target) || substantivizedAdj.matches(target) ? inflectAdjLike(target, normalizePrep, det) :
        target.hasPos("SUB.*") && !lowercasedIsPronoun.matches(target) ? inflectNoun(target) :
        target.hasPos("ART.*") || misparsedCapitalizedArticle.matches(target) ? inflectArt(target) :
        target.hasPos("PRO.*") || lowercasedIsPronoun.matches(target) ? inflectPro(target, det) :
        null;
    }

    /**
     * Finite verbs, including misspelled ones, unless capitalized and attached as subject or
     * object.
     */
    private static final NodePattern definitelyFiniteVerb = NodePattern.or(GermanTreePatterns.finiteVerb,
                                                                            GermanTreePatterns.misspelledFiniteVerb)
      .andOr(NodePattern.not(capitalized), NodePattern.not(NodePattern.N.withHeadRelation("nsubj.*|i?obj|obl")));
    private static final NodePattern misparsedCapitalizedArticle = capitalizedMiddle.noPos().and(lowercasedHasPos("ART.*"));
    private static final NodePattern misparsedCapitalizedAdjective = capitalizedMiddle.andOr(NodePattern.N.noPos(),
                                                                                              NodePattern.N.withHeadRelation("amod")).and(lowercasedHasPos("(ADJ|PA[12]).*"));
    /**
     * An amod that is sentence-initial or lowercase; fromNode keeps only adjective, participle and
     * pronoun readings for it.
     */
    private static final NodePattern misparsedSubstantive = NodePattern.N.withHeadRelation("amod").andOr(firstToken, NodePattern.not(capitalized));
    private static final NodePattern lowercasedIsPronoun = lowercasedHasPos("PRO.*");
    /**
     * "ein" or a possessive after another determiner, or "beid"; these take adjective endings.
     */
    private static final NodePattern needAdjEnding = NodePattern.or(NodePattern.or(
      NodePattern.N.lemma("ein"),
      NodePattern.N.pos("PRO:POS.*"))
      .withPrevSibling(NodePattern.N.withHeadRelation("det(:poss)?")),
      // "...der beiden"
      NodePattern.N.lemma("beid")
    );

    NodeCorrector inflectArt(Node target) {
      // There is no plural indefinite article, so it is removed.
      if (target.hasPos("ART:IND.*") && number == Number.PLU) return NodeCorrector.removeNode(target);

      return NodeCorrector.inflect(target, "ART.*", "ART.*:" + caseNumGenderRegexp() + ".*");
    }

    /**
     * Regenerates the relative pronoun from "der" in its own allowed cases and this number and
     * gender. Dative plural uses "denen" instead of "den". Returns null when the current form is
     * already possible.
     */
    NodeCorrector inflectRel(Node target) {
      FeatureRestriction<Case> cases = AgreementSet.calcPossibleCases(target);
      List<String> replacements = target.tree().treeSupport().synthesize(target.form(), "der", "ART.*", "ART.*:(" + StreamEx.of(cases.allowed()).map(Enum::name).joining("|")
                                                                                                        + "):"+numRegex() + ":"+genderRegex()+".*");
      // numRegex gives "PLU" or ".*", and only "PLU" matches, so this applies to explicit plural
      // only.
      if (numRegex().matches(".*PLU.*") && cases.allowed().contains(Case.DAT)) {
        replacements.removeIf(r -> r.equals("den"));
        replacements.add("denen");
      }
      return !replacements.contains(target.form()) ? NodeCorrector.replace(target, replacements) : null;
    }

    NodeCorrector inflectPro(Node target, @Nullable Node det) {
      // "vielen" with a singular uncountable noun becomes "viel".
      if (target == det && possibleMisparsedAdverb.matches(target) && det.hasLemma("viel") && GermanTreePatterns.uncountableNoun.matches(det.head()) && number == Number.SIN) {
        return NodeCorrector.replace(det, "viel");
      }

      String expectedKind = target == det ? "BEG" : "BEG|STV";
      String allowedKinds = (target == det ? "POS|" : "PER|") + "DEM|IND|RIN";
      // Subjects have no kind suffix; other positions allow BEG/STV (BEG only for determiners) or
      // B/S.
      String kindSuffix = target.hasHeadRelation("nsubj.*") ? "" : "(:(" + expectedKind + "|B/S))?";
      // Pronouns with only ALG readings keep ALG instead of taking the form's gender.
      String genderStr = NodePattern.N.onlyPos(".*ALG.*").matches(target) ? "ALG" : gender == null ? ".*" : gender.toString();
      // Number is only part of the target when the lowercased word has number readings.
      String numberStr = CommonPatterns.lowercasedHasPos(".*(SIN|PLU).*").matches(target) ? ":" + numRegex() : "";
      return NodeCorrector.inflect(target, "PRO:(" + allowedKinds +").*(MAS|FEM|NEU|ALG|NOG)(:(BEG|STV|B/S))?(:[123]:B)?",
                             "PRO:(" + allowedKinds +"):" + caseRegex() + numberStr + ":" + genderStr + kindSuffix + "$5");
    }

    /**
     * Builds "CASE:NUM:GENDER" with ".*" for unset parts, e.g. "DAT:SIN:.*" when the gender is
     * null.
     */
    private String caseNumGenderRegexp() {
      return caseRegex() + ":" + numRegex() + ":" + genderRegex();
    }

    private String genderRegex() {
      return gender == null ? ".*" : gender.toString();
    }

    private String numRegex() {
      return number == null ? ".*" : number.toString();
    }

    private String caseRegex() {
      return caze == null ? ".*" : caze.toString();
    }

    /**
     * A form without a case fits any case set.
     */
    boolean matchesCase(Set<Case> cases) {
      return caze == null || cases.contains(caze);
    }

    private InflectedForm withNumber(Number number) {
      return new InflectedForm(gender, number, caze, adjDecl, person);
    }

    private InflectedForm withCase(Case caze) {
      return new InflectedForm(gender, number, caze, adjDecl, person);
    }

    /**
     * Shared by all threads; POS string to form, with EMPTY standing for no features.
     */
    private static final Map<String, InflectedForm> cache = Collections.synchronizedMap(new HashMap<>());

    @Nullable
    static InflectedForm fromPos(String pos) {
      InflectedForm result = cache.computeIfAbsent(pos, InflectedForm::doCreate);
      // Converts the sentinel back to null for callers.
      return result == EMPTY ? null : result;
    }

    /**
     * Splits the tag on ":". "SUB:DAT:SIN:MAS" gives MAS, SIN, DAT with person P3, and
     * "VER:1:SIN:PRÄ" gives SIN with person P1. Declination is read only for adjective and
     * participle tags.
     */
    @NotNull
    private static InflectedForm doCreate(String pos) {
      Set<String> parts = new HashSet<>(Arrays.asList(pos.split(":")));
      Gender gender = FeatureUtil.findEnumConstant(parts, Gender.values());
      Number number = FeatureUtil.findEnumConstant(parts, Number.values());
      Case caze = FeatureUtil.findEnumConstant(parts, Case.values());
      AdjDeclination adjDecl = pos.startsWith("ADJ") || pos.startsWith("PA") ? FeatureUtil.findEnumConstant(parts, AdjDeclination.values()) : null;
      Person person = parts.contains("1") ? Person.P1 :
                      parts.contains("2") ? Person.P2 :
                      parts.contains("3") ? Person.P3 :
                      parts.contains("IMP") ? Person.P2 :
                      parts.contains("SUB") || parts.contains("PRO") ? Person.P3 :
                      null;
      // Tags with none of gender, number, case or person yield EMPTY, even if a declination was
      // found.
      if (gender == null && number == null && caze == null && person == null) return EMPTY;
      return new InflectedForm(gender, number, caze, adjDecl, person);
    }

    /**
     * "beid" after another determiner, or used as modifier or argument; fromNode gives it fixed
     * adjective-style readings.
     */
    private static final NodePattern beideNeedsAdjMorpho = NodePattern.N.lemma("beid").andOr(
      NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("det(:poss)?")),
      NodePattern.N.withHeadRelation("amod|nsubj(:pass)?|i?obj|obl|nmod|compound"));
    /**
     * "ein" after another determiner; fromNode gives it adjective-like readings.
     */
    private static final NodePattern einNeedsAdjMorpho = NodePattern.N.lemma("ein").withPrevSibling(NodePattern.N.withHeadRelation("det(:poss)?"));
    /**
     * Lemma "Lohn"; fromNode drops its feminine readings.
     */
    private static final NodePattern lohnNoFemMorpho = NodePattern.N.lemma("Lohn");
    /**
     * Contexts where a noun is unlikely to be a nominalized infinitive: det or amod without neuter
     * or genitive-pronoun markers, or bare subjects of "stehen" and nouns with an acl.
     */
    private static final NodePattern unlikelyInf = NodePattern.or(
      NodePattern.N.withDependent("det|amod")
        // diese Gelegenheit wäre einzigartig; sein gras ist grün; ein Stück Brot; ihre toten Kinder; den Zahlen nach; beim Essen
        .noDependents("det|amod", NodePattern.or(NodePattern.N.pos(".*SIN:NEU.*|ADV.*"), NodePattern.N.pos("PRO:PER:GEN:(PLU|SIN).*"), NodePattern.N.form(".+es")))
        .noDependents("case", anyFusedPreposition),
      NodePattern.N.noDependents("det(:poss)?|amod|case|nmod").andOr(
        NodePattern.N.withHead("nsubj", NodePattern.N.lemma("stehen")).andNot(headInQuotes),
        NodePattern.N.withDependent("acl")
       )
    );
    /**
     * "Sie" capitalized mid-sentence and not after a colon, punctuation, emoji or quote, read as
     * polite plural.
     */
    private static final NodePattern siePluralAgreement =
      capitalizedMiddle.directlyAfter(NodePattern.not(colon).andNot(punctOrEmoji).andNot(anyQuotation)); // Sie sind ...

    /**
     * Returns a node's readings as forms: first hardcoded lists for special words, then
     * context-specific lists, then independent tagger readings filtered by context. Returns empty
     * when nothing is found.
     */
    static List<InflectedForm> fromNode(Node node, @Nullable Node det, List<Node> verbs, Node prep) {
      String form = node.lowForm();
      switch (form) {
        // Fixed readings for "vielen", adjective-style in three declinations.
        case "vielen" -> { return List.of(
          new InflectedForm(Gender.MAS, Number.SIN, Case.AKK, AdjDeclination.SOL, null),
          new InflectedForm(Gender.MAS, Number.SIN, Case.GEN, AdjDeclination.SOL, null),
          new InflectedForm(Gender.NEU, Number.SIN, Case.GEN, AdjDeclination.SOL, null),
          new InflectedForm(Gender.NEU, Number.PLU, Case.DAT, AdjDeclination.SOL, null),
          new InflectedForm(Gender.MAS, Number.PLU, Case.DAT, AdjDeclination.SOL, null),
          new InflectedForm(Gender.FEM, Number.PLU, Case.DAT, AdjDeclination.SOL, null),
          new InflectedForm(Gender.NEU, Number.SIN, Case.GEN, AdjDeclination.IND, null),
          new InflectedForm(Gender.NEU, Number.SIN, Case.DAT, AdjDeclination.IND, null),
          new InflectedForm(Gender.MAS, Number.SIN, Case.GEN, AdjDeclination.IND, null),
          new InflectedForm(Gender.MAS, Number.SIN, Case.DAT, AdjDeclination.IND, null),
          new InflectedForm(Gender.MAS, Number.SIN, Case.AKK, AdjDeclination.IND, null),
          new InflectedForm(Gender.FEM, Number.SIN, Case.GEN, AdjDeclination.IND, null),
          new InflectedForm(Gender.FEM, Number.SIN, Case.DAT, AdjDeclination.IND, null),
          new InflectedForm(Gender.NEU, Number.SIN, Case.GEN, AdjDeclination.DEF, null),
          new InflectedForm(Gender.NEU, Number.SIN, Case.DAT, AdjDeclination.DEF, null),
          new InflectedForm(Gender.MAS, Number.SIN, Case.GEN, AdjDeclination.DEF, null),
          new InflectedForm(Gender.MAS, Number.SIN, Case.DAT, AdjDeclination.DEF, null),
          new InflectedForm(Gender.MAS, Number.SIN, Case.AKK, AdjDeclination.DEF, null),
          new InflectedForm(Gender.FEM, Number.SIN, Case.GEN, AdjDeclination.DEF, null),
          new InflectedForm(Gender.FEM, Number.SIN, Case.DAT, AdjDeclination.DEF, null),
          new InflectedForm(Gender.NEU, Number.PLU, Case.GEN, AdjDeclination.DEF, null),
          new InflectedForm(Gender.NEU, Number.PLU, Case.DAT, AdjDeclination.DEF, null),
          new InflectedForm(Gender.NEU, Number.PLU, Case.AKK, AdjDeclination.DEF, null),
          new InflectedForm(Gender.NEU, Number.PLU, Case.NOM, AdjDeclination.DEF, null),
          new InflectedForm(Gender.MAS, Number.PLU, Case.GEN, AdjDeclination.DEF, null),
          new InflectedForm(Gender.MAS, Number.PLU, Case.DAT, AdjDeclination.DEF, null),
          new InflectedForm(Gender.MAS, Number.PLU, Case.AKK, AdjDeclination.DEF, null),
          new InflectedForm(Gender.MAS, Number.PLU, Case.NOM, AdjDeclination.DEF, null),
          new InflectedForm(Gender.FEM, Number.PLU, Case.GEN, AdjDeclination.DEF, null),
          new InflectedForm(Gender.FEM, Number.PLU, Case.DAT, AdjDeclination.DEF, null),
          new InflectedForm(Gender.FEM, Number.PLU, Case.AKK, AdjDeclination.DEF, null),
          new InflectedForm(Gender.FEM, Number.PLU, Case.NOM, AdjDeclination.DEF, null),
          new InflectedForm(Gender.NEU, Number.PLU, Case.GEN, AdjDeclination.IND, null),
          new InflectedForm(Gender.NEU, Number.PLU, Case.DAT, AdjDeclination.IND, null),
          new InflectedForm(Gender.NEU, Number.PLU, Case.AKK, AdjDeclination.IND, null),
          new InflectedForm(Gender.NEU, Number.PLU, Case.NOM, AdjDeclination.IND, null),
          new InflectedForm(Gender.MAS, Number.PLU, Case.GEN, AdjDeclination.IND, null),
          new InflectedForm(Gender.MAS, Number.PLU, Case.DAT, AdjDeclination.IND, null),
          new InflectedForm(Gender.MAS, Number.PLU, Case.AKK, AdjDeclination.IND, null),
          new InflectedForm(Gender.MAS, Number.PLU, Case.NOM, AdjDeclination.IND, null),
          new InflectedForm(Gender.FEM, Number.PLU, Case.GEN, AdjDeclination.IND, null),
          new InflectedForm(Gender.FEM, Number.PLU, Case.DAT, AdjDeclination.IND, null),
          new InflectedForm(Gender.FEM, Number.PLU, Case.AKK, AdjDeclination.IND, null),
          new InflectedForm(Gender.FEM, Number.PLU, Case.NOM, AdjDeclination.IND, null)); }
        // Genitive possessive pronouns, with plural genitive plus feminine genitive and dative
        // readings.
        case "seiner", "ihrer", "deiner", "meiner" -> { return List.of(
          new InflectedForm(Gender.ALG, Number.PLU, Case.GEN, null, null),
          new InflectedForm(Gender.FEM, Number.SIN, Case.GEN, null, null),
          new InflectedForm(Gender.FEM, Number.SIN, Case.DAT, null, null)); }
        case "aller" -> { return List.of(
          new InflectedForm(Gender.FEM, Number.SIN, Case.DAT, null, null),
          new InflectedForm(Gender.ALG, Number.PLU, Case.GEN, null, null)); }
        // With a determiner the word is not the pronoun, so it falls through to tagging.
        case "ich" -> {
          if (det != null) break;
          return List.of(new InflectedForm(null, Number.SIN, Case.NOM, null, Person.P1));
        }
        case "wir" -> { return List.of(new InflectedForm(null, Number.PLU, Case.NOM, null, Person.P1)); }
        case "du" -> { return List.of(new InflectedForm(null, Number.SIN, Case.NOM, null, Person.P2)); }
        // Polite "Sie" is plural; other "sie" leaves number open.
        case "sie" -> {
          return siePluralAgreement.matches(node)
                 ? List.of(new InflectedForm(null, Number.PLU, Case.NOM, null, Person.P3), new InflectedForm(null, Number.PLU, Case.AKK, null, Person.P3))
                 : List.of(new InflectedForm(null, null, Case.NOM, null, Person.P3), new InflectedForm(null, null, Case.AKK, null, Person.P3));
        }
        // Words given only third person, so their gender and number stay open.
        case "invalide", "nafri", "assi" -> {
          return List.of(new InflectedForm(null, null, null, null, Person.P3));
        }
        case "pvc" -> { return List.of(new InflectedForm(NEU, null, null, null, null),
                                       new InflectedForm(MAS, null, null, null, null)); }
        case "wehrmacht" -> { return List.of(new InflectedForm(FEM, Number.SIN, Case.NOM, null, Person.P3),
                                             new InflectedForm(FEM, Number.SIN, Case.GEN, null, Person.P3),
                                             new InflectedForm(FEM, Number.SIN, Case.DAT, null, Person.P3),
                                             new InflectedForm(FEM, Number.SIN, Case.AKK, null, Person.P3));
        }
        case "vaterland", "monitoring" -> { return List.of(new InflectedForm(NEU, Number.SIN, Case.NOM, null, Person.P3),
                                             new InflectedForm(NEU, Number.SIN, Case.GEN, null, Person.P3),
                                             new InflectedForm(NEU, Number.SIN, Case.DAT, null, Person.P3),
                                             new InflectedForm(NEU, Number.SIN, Case.AKK, null, Person.P3));
        }
      }

      if (beideNeedsAdjMorpho.matches(node)) {
        switch (form) {
          case "beide" -> { return List.of(new InflectedForm(ALG, Number.PLU, Case.NOM, SOL, null),
                                           new InflectedForm(ALG, Number.PLU, Case.AKK, SOL, null)); }
          case "beider" -> { return List.of(new InflectedForm(ALG, Number.PLU, Case.GEN, SOL, null)); }
          case "beiden" -> { return List.of(new InflectedForm(ALG, Number.PLU, Case.NOM, DEF, null),
                                            new InflectedForm(ALG, Number.PLU, Case.AKK, DEF, null),
                                            new InflectedForm(ALG, Number.PLU, Case.DAT, DEF, null),
                                            new InflectedForm(ALG, Number.PLU, Case.GEN, DEF, null),
                                            new InflectedForm(ALG, Number.PLU, Case.NOM, IND, null),
                                            new InflectedForm(ALG, Number.PLU, Case.AKK, IND, null),
                                            new InflectedForm(ALG, Number.PLU, Case.DAT, IND, null),
                                            new InflectedForm(ALG, Number.PLU, Case.GEN, IND, null),
                                            new InflectedForm(ALG, Number.PLU, Case.DAT, SOL, null)); }
        }
      }
      if (einNeedsAdjMorpho.matches(node)) {
        switch (form) {
          case "eine" -> { return List.of(new InflectedForm(NEU, Number.SIN, Case.NOM, DEF, null),
                                          new InflectedForm(NEU, Number.SIN, Case.AKK, DEF, null),
                                          new InflectedForm(MAS, Number.SIN, Case.NOM, DEF, null),
                                          new InflectedForm(FEM, Number.SIN, Case.NOM, DEF, null),
                                          new InflectedForm(FEM, Number.SIN, Case.AKK, DEF, null)); }
          case "einen" -> { return List.of(new InflectedForm(NEU, Number.SIN, Case.GEN, DEF, null),
                                           new InflectedForm(NEU, Number.SIN, Case.DAT, DEF, null),
                                           new InflectedForm(MAS, Number.SIN, Case.GEN, DEF, null),
                                           new InflectedForm(MAS, Number.SIN, Case.DAT, DEF, null),
                                           new InflectedForm(MAS, Number.SIN, Case.AKK, DEF, null),
                                           new InflectedForm(FEM, Number.SIN, Case.GEN, DEF, null),
                                           new InflectedForm(FEM, Number.SIN, Case.DAT, DEF, null)); }
          case "einem" -> { return List.of(new InflectedForm(NEU, Number.SIN, Case.DAT, SOL, null),
                                           new InflectedForm(MAS, Number.SIN, Case.DAT, SOL, null)); }
          case "einer" -> { return List.of(new InflectedForm(FEM, Number.SIN, Case.GEN, SOL, null),
                                           new InflectedForm(FEM, Number.SIN, Case.DAT, SOL, null)); }
        }
      }
      if (einPaarAkk.matches(node)) {
        return List.of(new InflectedForm(NEU, Number.SIN, Case.NOM, null, Person.P3), new InflectedForm(NEU, Number.SIN, Case.AKK, null, Person.P3));
      }
      if (GermanTreePatterns.noPosNeutralAdj.matches(node)) {
        return List.of(new InflectedForm(NEU, Number.SIN, Case.NOM, null, Person.P3), new InflectedForm(NEU, Number.SIN, Case.AKK, null, Person.P3));
      }
      if (GermanDateChecker.dottedDateNode.matches(node) && node.hasHeadRelation("appos")) {
        return List.of(new InflectedForm(MAS, Number.SIN, Case.NOM, null, Person.P3),
                       new InflectedForm(MAS, Number.SIN, Case.GEN, null, Person.P3),
                       new InflectedForm(MAS, Number.SIN, Case.DAT, null, Person.P3),
                       new InflectedForm(MAS, Number.SIN, Case.AKK, null, Person.P3));
      }
      if (punktenNotNoun.matches(node)) {
        return Arrays.stream(Case.values()).map(c -> new InflectedForm(MAS, Number.PLU, c, null, Person.P3)).toList();
      }
      // With DEF or IND declination the word drops out; otherwise it falls through to tagging.
      if (singularAdjPronounInEn.matches(node)) {
        AdjDeclination decl = AdjDeclination.fromNPHead(node.head());
        if (decl == AdjDeclination.DEF || decl == AdjDeclination.IND) return List.of();
      }
      if (form.equals("downie")) {
        return List.of(new InflectedForm(ALG, null, null, null, Person.P3));
      }
      // "ihr" as subject is second plural, with a feminine accusative plural alternative without
      // person.
      if (form.equals("ihr") && node.hasHeadRelation("nsubj.*")) {
        return List.of(new InflectedForm(null, Number.PLU, Case.NOM, null, Person.P2),
                       new InflectedForm(FEM, Number.PLU, Case.AKK, null, null));
      }
      // Prepositions give only fused-article features. Gender comes from the final letter: "ins"
      // gives NEU, "zur" gives FEM, and "zum" gives none. Case is DAT when datFusedPreposition
      // matches, otherwise AKK.
      if (node == prep) {
        Node head = node.head();
        if (anyFusedPreposition.matches(node) && head != null && head.nerLabel() == null) {
          Case caze = datFusedPreposition.matches(node) ? Case.DAT : Case.AKK;
          Gender gender = node.form().endsWith("s") ? NEU : node.form().endsWith("n") ? MAS : node.form().endsWith("r") ? FEM : null;
          return List.of(new InflectedForm(gender, Number.SIN, caze, DEF, null));
        }
        return List.of();
      }
      boolean missingVerbPos = probablyFalseNoVerbMorphoAfterQuote.matches(node);
      List<Tree.Reading> allReadings =
        missingVerbPos ? node.tagIndependentlyLowForm().tokenReadings() : node.tagIndependently().tokenReadings();
      // In Swiss spelling the first spellchecker-accepted "ß" variant is tagged instead.
      if (allReadings.isEmpty()) {
        if (VARIANT.getValue(node.tree()).equals("CH") && node.form().contains("ss")) {
          TreeSupport support = node.tree().treeSupport();
          String variant = DigraphNormalization.generateCombinations(node.form(), Map.of("ss", "ß")).stream()
            .filter(c -> support.isAcceptedBySpellchecker(c)).findFirst().orElse(null);
          if (variant != null && !variant.equals(node.form())) {
            allReadings = node.tree().treeSupport().tagToken(variant).tokenReadings();
          }
        }
        if (allReadings.isEmpty()) return List.of();
      }
      // First three letters of the current POS readings, e.g. "SUB", "ADJ". Independent readings
      // are kept only in these word classes, plus adjective, participle and, for retagged verbs,
      // verb readings.
      Set<String> kinds = StreamEx.of(node.posReadings())
        .filter(pos -> !pos.isEmpty()).map(s -> s.substring(0, 3)).toSet();
      // "keinen" with an nmod is not read as plural.
      boolean avoidPlural = node.form().equalsIgnoreCase("keinen") && node.hasDependent("nmod");
      boolean avoidInf = allReadings.stream().anyMatch(reading -> reading.pos().matches("SUB.+(MAS|FEM|NEU)$")) && unlikelyInf.matches(node);
      // Applies context filters before mapping each POS string through the cache. Examples are
      // determiners without STV or PER pronoun readings, verbs only with verb readings, and person
      // nouns only masculine or feminine.
      return StreamEx.of(allReadings)
                     .filter(r -> r.lemma() != null && !unlikelyLemmas.matcher(r.lemma()).matches())
                     .map(r -> r.pos()).filter(p -> p != null && !p.isEmpty())
                     .filter(p -> missingVerbPos && p.startsWith("VER") || p.startsWith("PA") || p.startsWith("ADJ") || kinds.contains(p.substring(0, 3)))
                     .filter(p -> !avoidPlural || !p.contains("PLU"))
                     .filter(p -> !misparsedSubstantive.matches(node) || p.startsWith("ADJ") || p.startsWith("PA") || p.startsWith("PRO"))
                     .filter(p -> !substantivizedAdj.matches(node) || !withArticle.matches(node) || p.contains("IND") || p.contains("DEF") || p.contains("SOL"))
                     .filter(p -> !animateSubstantivizedAdj.matches(node) || p.contains("MAS") || p.contains("FEM"))
                     .filter(p -> node != det || !p.startsWith("PRO") || !p.contains("STV") && !p.contains("PER"))
                     .filter(p -> !verbs.contains(node) || p.startsWith("VER"))
                     .filter(p -> !tagAsDay.matches(node) || !p.contains("NEU"))
                     .filter(p -> !gruesse.matches(node) && !avoidInf || !p.endsWith("INF"))
                     .filter(p -> !lohnNoFemMorpho.matches(node) || !p.contains("FEM"))
                     .filter(p -> !p.matches("SUB:DAT:SIN:(MAS|NEU)") || !avoidDatInE.matches(node))
                     .filter(p -> !node.form().equals("Ideale") && !node.form().equals("Idealen") || !p.contains("ADJ"))
                     .map(InflectedForm::fromPos).filter(Objects::nonNull).toList();
    }
  }
}
