/*
 * Holds the English article rules that run over a dependency parse: wrong "a"/"an" choice,
 * superfluous, doubled or dangling articles, and missing "a", "an", "the" or possessive
 * determiners. incorrectArticlePattern and missingArticlePattern are the two combined entry
 * points; each joins smaller pattern factories with NodePattern.or and drops matches before a
 * slash or parenthesis. Shared static word sets and patterns such as allowMissingArticle and
 * nounWithoutDeterminer are built once and reused by several checks. Fixes that add an article go
 * through forceArticle, which picks the insertion token with findArticlePos. getIndefiniteArticle
 * decides between "a" and "an" from the spelling of the following word.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Diacritics;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.StubbedSentence;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.text.exclusions.Exclusion;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.Pair;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * All members are static, and the pattern fields are built once during class initialization in
 * declaration order. A field initializer can therefore read only fields declared above it, apart
 * from compile-time constants such as Antecedent. The factory methods below build new pattern
 * objects on each call.
 */
public class Articles {
  /**
   * Words that must take "a" whatever their first letter. A leading '*' is stripped from each
   * resource entry, three extra words are appended, and "URL" is removed in any casing, so that
   * word falls through to the letter rules. Both the exact and the lower-cased form are checked,
   * so "unix" and "Unix" both give "a".
   */
  private static final WordSet requiresA = new WordSet((StreamEx.of(WordSet.loadResource("org/languagetool/rules/en/det_a.txt",
      it -> it.startsWith("*") ? it.substring(1) : it).words).append("unibody", "unix", "uv").filter(it -> !it.equalsIgnoreCase("URL")).toSet()));
  /**
   * Words that must take "an", with the same '*' stripping. When a word is in both this set and
   * requiresA, getIndefiniteArticle returns null instead of guessing.
   */
  private static final WordSet requiresAn = WordSet.loadResource("org/languagetool/rules/en/det_an.txt",
      it -> it.startsWith("*") ? it.substring(1) : it);
  /**
   * Nouns that normally need an article. Its form pattern seeds missingGeneralCase and is removed
   * from possiblyUncountableDeverbalNouns, so a listed "-tion" noun is not treated as uncountable.
   */
  static final WordSet requiresArticle = WordSet.loadResource("en/words/need_article.txt");
  static final Map<String, List<String>> adjsToNouns = WordSet.multiValueMap(WordSet.loadLines("en/words/adjs_to_nouns.txt"));

  // vowel letters together with their diacritic variants
  private static final String vowels = IntStreamEx.of("aAeEiIoOuU".chars())
    .mapToObj(c -> (char) c + Diacritics.normal2DiacriticChars.getOrDefault((char) c, ""))
    .joining();
  private static final String definitelySpelledAsVowelUpper = IntStreamEx.of("AEIO".chars())
    .mapToObj(c -> (char) c + Diacritics.normal2DiacriticChars.getOrDefault((char) c, ""))
    .joining();

  /**
   * Position nouns such as "end" or "middle" without a copula dependent. They feed both
   * suggestOnlyThe and suggestOnlySingular.
   */
  private static final NodePattern singularTheNouns = N.form("start|finish|end|beginning|middle|ultimate").noDependents("cop");
  /**
   * An ordinal is a token tagged ORD, the word "first", or a numeral with an ordinal suffix.
   */
  private static final NodePattern ordinal = NodePattern.or(N.pos("ORD"), N.form("first"), EnglishTreePatterns.ordinalWithSuffix);
  /**
   * Nouns for which only "the" is offered, never "a"/"an". Examples are "end", or a noun modified
   * by an ordinal or by "last"/"current"/"next"/"preceding", as in "next chapter". xIsNoun and
   * missingGeneralCase list it beside forceA, so these nouns can pass without the indefinite
   * corrector.
   */
  private static final NodePattern suggestOnlyThe = NodePattern.or(
    singularTheNouns,
    N.withDependent("amod", NodePattern.or(ordinal, N.form("last|current|next|preceding")))
  );

  /**
   * Nouns that are offered only a singular fix. It covers a fixed word list, the position nouns,
   * nouns with an ordinal modifier but no numeral or possessive, possible gerunds outside the
   * listed exceptions, and informal addressing at the first word.
   */
  static final NodePattern suggestOnlySingular = NodePattern.or(
    N.form("world|presence|basis|sharing|education|trust|fiction|support|transport"),
    singularTheNouns,
    N.withDependent("amod", ordinal).noDependents("nummod|nmod:poss"),
    N.potentialPos("VBG").noForm("building|saying|meeting|outing|refactoring|timing|being|killing"),
    StyleRules.informalAddressing.and(CommonPatterns.firstWord)
  );

  /**
   * Geographical names that take "the": listed single names, multiword names matched as form
   * sequences, "Republic" after a capitalized modifier, "Isle of X", and deserts or canals with a
   * proper-noun compound. Single names are excluded when they carry compound/nmod dependents, a
   * nationality modifier, or are the nmod of "republic". Every alternative also drops nouns
   * modified by words such as "northern" or "new", and nouns directly before "v." or "v" ".".
   */
  static final NodePattern geoRequiringThe = N.pos("NN.*").andOr(
    Number.pluralSingularGeoRequiringThe,
    N.form("Alps|Andes|Appalachians|Atlantic|Bahamas|Baltic|Caribbean|Caspian|Caucasus|Comoros|Danube|equator|Euphrates|Gambia|Ganges|Gobi|Himalayas|" +
           "Indus|Kalahari|Maldives|Netherlands|Nile|Ob|Occident|Orient|Orinoco|Philippines|Pyrenees|Rhine|Rhone|Rockies|Sahara|Thames|Tiber|Tigris|UAE|UK|Urals|USA|Volga|Yangtze")
      .noDependents("compound|nmod")
      .noDependents("amod", N.label("NATIONALITY_OR_GROUP"))
      .andNot(N.withHead("nmod", N.form("republic"))),
    N.inFormSequence(1, "Amazon|Colorado|Columbia|Hudson|Lena|Mackenzie|Mekong|Mississippi|Missouri|Niger|Ohio|Seine|Tagus", "River"),
    N.inFormSequence(1, "Atlas|Rocky", "Mountains"),
    N.formCaseSensitive("Republic").directlyAfter(CommonPatterns.capitalized.withHeadRelation("compound|amod").noForm("democratic|islamic")),
    N.inFormSequence(1, "Adriatic|Aegean|Arabian|Baltic|Black|Caribbean|Caspian|Coral", "Sea"),
    N.inFormSequence(1, "Arctic|Atlantic", "Ocean"),
    N.inFormSequence(1, "Ivory", "Coast"),
    N.inFormSequence(0, 1, "Netherlands", "Antilles"),
    N.inFormSequence(0, 1, "Rio", "Grande"),
    N.inFormSequence(1, "Great", "Lakes"),
    N.inFormSequence(1, "United", "States|Kingdom"),
    N.inFormSequence(1, "Far|Middle|Near", "East"),
    N.inFormSequence(1, "South|North", "Pole"),
    N.inFormSequence(0, "Gulf", "of", "Aden|Mexico|Oman"),
    N.formCaseSensitive("Isle").directlyBefore(N.form("of").directlyBefore(CommonPatterns.capitalized)), // Isle of Man
    N.inFormSequence(0, "Tropic", "of", "Cancer|Capricorn"),
    N.form("desert|canal").withDependent("compound", N.pos("NNP"))
  ).noDependents("amod|compound", N.form("southern|northern|eastern|western|new|old|future|past"))
    .andNot(N.directlyBefore(NodePattern.or(N.form("v\\."), N.inFormSequence(0, "v", "\\."))));
  /**
   * A lowercase-insensitive "a" in mid-sentence capitalized position. aPlural uses it to skip an
   * uppercase "A" whenever the sentence contains one.
   */
  private static final NodePattern capitalizedMiddleA = CommonPatterns.capitalizedMiddle.form("a");

  /**
   * A noun with a "from"/"to" case whose obl head has another obl after it, also introduced by
   * "from"/"to". aPlural excludes these parallel from...to phrases.
   */
  private static final NodePattern fromToNounEllipsis =
    N.markAs("FromTo").withDependent("case", N.form("from|to"))
      .withHead("obl", N.withDependent("obl", N.after("FromTo").withDependent("case", N.form("from|to"))));
  /**
   * A root that could be a third-person verb and has an amod that could be a noun. aPlural
   * excludes this parse, because the plural-looking word may be a verb.
   */
  private static final NodePattern adjSubjectAmbiguity = NodePattern.ROOT.potentialPos("VBZ").withDependent("amod", N.potentialPos("NN.*"));

  /**
   * Rejects nouns whose modifier or compound before the head begins with a determiner or
   * possessive, or itself carries one. In such parses the determiner may belong to the whole noun
   * phrase. It also rejects nouns right after a plural determiner sibling, and compounds of a head
   * that already has a determiner.
   */
  static final NodePattern noMisparsedDet = N.noDependents("amod|advmod|compound|nmod|obl:npmod", N.beforeHead().andOr(
    N.withPhraseStart(N.pos("DT|PRP\\$").noForm("such")),
    N.withDependent("nmod:poss|det"),
    N.withDependent("obl", N.pos("DT"))
  ))
    .andNot(
      N.withPrevSibling(Number.pluralDeterminers))
    .andNot(
      N.withHead("compound", N.withDependent("nmod:poss|det")));
  // Sam's car
  private static final NodePattern noDeterminerDependent = noMisparsedDet
      .andNot(EnglishTreePatterns.someAnyEveryNoX)
      .noForm("mine")
      .noDependents("nmod:poss|nummod")
      .noDependents("nmod", N.beforeHead().and(CommonPatterns.possiblySkipDown("flat", N.withDependent("case", EnglishTreePatterns.apostropheS.afterHead())))
      .trace("misparsed nmod:poss"))
      .noDependents("det", N.noForm("such"))
      .noDependents("case", EnglishTreePatterns.apostropheS.directlyAfterHead())
      .andNot(N.withPrevSibling(N.withHeadRelation("dep").noLemma(".*")))
      .andNot(N.withDependent("amod|compound", NodePattern.or(
        N.withPhraseStart(N.withHeadRelation("nummod")),N.withDependent("nummod")).andNot(Semantics.timeUnits)))
      .andNot(N.withDependent("cc:preconj", N.form("n?either")).noDependents("conj"));

  /**
   * The base candidate for missing-article checks: a noun tagged NN.* with no determiner,
   * possessive, numeral, "'s" case, or some/any/every/no-type quantifier before it. In "Sam's
   * car", "car" fails because of its possessive dependent.
   */
  static final NodePattern nounWithoutDeterminer = N.pos("NN.*").and(noDeterminerDependent);
  /**
   * Uppercase initials that decide "a" by their letter name. All-caps "BBC" passes the phonetics
   * check and ends with "a". Title-case vowel-less words starting with these letters are not
   * skipped, so "Pdf" also gets "a".
   */
  private static final String definitelyConsonantsUpper = "BDGKPTV";
  private static final String definitelyConsonantsLower = "bcdfghjklmnpqrstvwxz";
  /**
   * Letters whose spoken name starts with a consonant sound. They are used only when
   * spellFirstLetter says the word is read letter by letter; "u" is here, so such a word starting
   * with "u" gets "a".
   */
  private static final String spelledLettersA =           "bcdgjkpqtuvwyz";
  /**
   * Letters whose spoken name starts with a vowel sound. For example, "f1" matches ".\d*" in
   * spellFirstLetter, and 'f' is in this set, so the result is "an".
   */
  private static final String spelledLettersAn =          "aefhilmnorsx";
  /**
   * Places where forceArticle declines to insert: right after punctuation with no space after it
   * (except "("), after a quotes-only token, inside a quotation, or inside a parenthesis.
   */
  private static final NodePattern articleExcludingQuotation = NodePattern.or(
    N.directlyAfter(NodePattern.or(NodePattern.PUNCT.noSpaceAfter().noForm("\\("), EnglishTreePatterns.onlyQuotes)),
    EnglishTreePatterns.quotations,
    CommonPatterns.parenthesis
  );
  /**
   * A plain singular noun (NN with no plural, proper, verb or other readings) that is countable:
   * listed forms, definitelyCountable nouns, or nouns not known to be possibly uncountable.
   * Hyphenated "how-to" prepositions, to-marked words and nouns quantified by many/much/few/little
   * are removed. This is the gate for the suchANoun/xIsNoun group in missing().
   */
  static final NodePattern singularCountableNoun = N.pos("NN").noPos("NNS|NNP.*|VB.*|CD|DT|PRP.*|RB|CC").andOr(
    N.form("collection"),
    N.form("country").withDependent("amod|det", N.directlyBeforeHead()),
    N.form("form|sense").andOr(N.withDependent("nmod|compound"), N.directlyBefore(N.form("of"))), // "form of the", "sense of belonging", "sense development"
    Semantics.definitelyCountable,
    NodePattern.not(NodePattern.or(
      Semantics.possiblyUncountableForm,
      EnglishTreePatterns.someAnyEveryNoX
    ))
  ).andNot(N.pos("IN").directlyAfter(CommonPatterns.noSpaceHyphen)). // "a feasible how-to guide"
    andNot(EnglishTreePatterns.withToMark).
    noDependents("amod", N.lemma("many|much|few|little"));
  /**
   * Nouns for pieces of text. allowMissingArticle uses them to accept "script" in an "of script"
   * phrase headed by one of them.
   */
  static final NodePattern textUnits =
    N.lemma("page|block|line|passage|column|paragraph|string|range|segment|part|amount|wall|screen|piece|fragment|sample|body");
  static final NodePattern textActions = N.potentialLemma("edit|format|encode|wrap|highlight|search|store|extract|find|replace|click");

  /**
   * Meal names. They drive the meals fix, are accepted bare after "without", and are excluded from
   * negatedPossession.
   */
  private static final NodePattern mealNames = N.form("breakfast|dinner|lunch|supper");
  private static final NodePattern article = N.form("an?|the");
  /**
   * A capitalized word whose lowercase form tags independently as a base verb, in an option-name
   * context. The contexts are: a root before a capitalized word before "Option", having an article
   * dependent, or directly after an article. allowMissingArticle accepts "option" when it follows
   * and depends on such a word.
   */
  private static final NodePattern longOptionName = CommonPatterns.capitalized.andOr(
    NodePattern.ROOT.before(CommonPatterns.capitalized.before("Option")), N.withDependent("det", article), N.directlyAfter(article)
  ).and(node -> node.tagIndependentlyLowForm().hasPos("VB"));
  // "open source", "the source will depend on the goal"
  private static final NodePattern noArticleSource = N.form("source").andOr(
    CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, N.form("from|open|closed")),
    N.withHead("obl|nmod", N.lemma("depend.*")));
  /**
   * A noun repeated around a preposition, as in "step by step". The second "step" matches because
   * the word two tokens back is the same and its case "by" is directly before it. The first "step"
   * matches through the mirrored check two tokens ahead.
   */
  private static final NodePattern xPrepX = NodePattern.or(
    N.sameWordAs(-2).withDependent("case", N.directlyBeforeHead()),
    N.sameWordAs(2).withNeighbor(2, N.withDependent("case", N.directlyBeforeHead())));
  private static final NodePattern withPrepositonAsNmod = N.withDependent("nmod", N.pos("IN"));
  /**
   * A preposition parsed as nmod inside a noun coordination, either under a conjunct whose head
   * has such an nmod, or under a head whose conj directly precedes a preposition. withoutANoun
   * uses it to add "the" before a following "for".
   */
  static final NodePattern prepositionsInNounCoordination = N.pos("IN").withHead("nmod", NodePattern.or(
      N.withHead("conj", withPrepositonAsNmod),
      N.withDependent("conj", N.directlyBefore(N.pos("IN")))));

  /**
   * A time unit modified by last/next/previous/following/upcoming/forthcoming, such as "next
   * week". xIsNoun and theAdjNoun skip these, because they work as adverbials.
   */
  private static final NodePattern possibleTimeIndication = Semantics.timeUnits.withDependent("amod",
    N.form("last|next|previous|following|(up|forth)?coming"));
  /**
   * Bare coordinated singular nouns, such as "salt and pepper". The "and"/"or" must sit directly
   * after the first noun and directly before the second. Neither noun may have an adjective, and
   * the first may have only one conj. Matches are allowed without an article.
   */
  private static final NodePattern bareCoordination = CommonPatterns.possiblyConj(
      nounWithoutDeterminer.pos("NN").markAs("N1").withDependent("conj", nounWithoutDeterminer.pos("NN")
        .withDependent("cc", N.form("and|or").directlyAfter("N1").directlyBeforeHead())
        .noDependents("amod"))
    .andNot(CommonPatterns.severalDependents("conj"))
    .noDependents("amod")).trace("bare coordination");
  /**
   * A noun marked Obj whose obj head looks misparsed. Examples are an acl after a numbered proper
   * noun, a gerund under a determined noun root, a hyphen-glued parataxis, or a root that is the
   * first word and cannot be a verb. Others are a copula-less gerund subject directly before it,
   * or a to-marked advcl whose Obj has a gerund compound. allowMissingArticle accepts these
   * because the head is likely not a verb.
   */
  private static final NodePattern objCompoundAmbiguity = N.markAs("Obj").withHead("obj", NodePattern.or(
    N.withHeadRelation("acl").directlyAfter(N.pos("NNP").withDependent("nummod")),
    N.pos("VBG").withHead("acl|xcomp", N.withHeadRelation("root|ccomp").pos("NN").withDependent("det")),
    N.noSpaceBefore().withHeadRelation("parataxis|appos").noDependents(N.beforeHead()).directlyAfter(CommonPatterns.HYPHEN_NODE),
    NodePattern.ROOT.andOr(
      CommonPatterns.firstWord.noPotentialPos("VB.*"),
      N.withDependent("det"),
      N.withDependent("advmod", N.directlyBeforeHead().pos("NN").noPos("RB")),
      N.potentialPos("NNS").withOnlyDependents(N.withHeadRelation("obj|nsubj|punct")).andNot(EnglishTreePatterns.unlikelyToBeNoun),
      N.potentialPos("NN").and(NodePattern.markedNodeMatches("Obj", N.withDependent("acl", N.directlyAfterHead().pos("VBD").withDependent("obj|xcomp"))))
    ),
    N.directlyBefore("Obj").andOr(
      N.withHeadRelation("csubj").pos("VBG"), // building the house is hard
      N.pos("VBG").withHeadRelation("advcl").directlyAfter(N.pos("IN")).noDependents("xcomp"),
      N.withHeadRelation("parataxis").beforeHead()
    ),
    N.directlyAfterHead().withHead("parataxis", NodePattern.ROOT.pos("NNS?")).potentialPos("NN"),
    EnglishTreePatterns.withToMark.withHeadRelation("advcl").and(NodePattern.markedNodeMatches("Obj", N.withDependent("compound", N.pos("VBG"))))
  ));
  /**
   * e.g. object-oriented
   */
  private static final NodePattern singleCompoundHyphen = CommonPatterns.noSpaceHyphen
    .andOr(N.directlyBeforeHead(), N.directlyAfterHead())
    .directlyAfter(N.anyPos().withHeadRelation("compound").spaceBefore());

  /**
   * A noun followed by a number, optionally after "#" or "№", or one with a number-like appos not
   * preceded by "<", ">" or "=". Such numbered nouns are accepted without an article and excluded
   * from theNounAdvmod.
   */
  private static final NodePattern possiblyNounWithNumber = NodePattern.or(
    CommonPatterns.beforeSkipping(N.form("[#№]"), NodePattern.or(N.potentialPos("CD"), N.form("\\d.*"))),
    N.withDependent("appos", CommonPatterns.withNumberLikeForm.directlyAfter(N.noForm("[<>=]")))
  ); // "Figure 1.1"
  private static final NodePattern lot = N.form("lot");
  /**
   * Contexts where a bare singular noun is accepted, because grammar allows it or the parse is too
   * unreliable. These include dependency roles like compound, appos, conj or flat, code context,
   * first phrases, quotes, hyphen neighbours, set phrases such as "in process" or "out of pocket",
   * lexical pairs like "take account", job titles with a person appos, and misparsed vocatives.
   * Matching any alternative suppresses missingGeneralCase and theBeforeMain; it is also part of
   * allowMissingArticleAfterWithout.
   */
  static final NodePattern allowMissingArticle = NodePattern.or(
    N.withHeadRelation("compound|appos|conj|flat|xcomp|compound:prt|nmod:poss|list|goeswith|vocative|amod|aux(:pass)?|cop|case|dep|discourse"),
    N.withHeadRelation("obl:npmod").andNot(lot),
    N.withHeadRelation("parataxis").andNot(EnglishTreePatterns.clause),
    N.withDependent("conj").withDependent("amod", N.beforeHead().withNextSibling(CommonPatterns.comma.beforeHead())),
    N.withHead("obj", N.withHeadRelation("xcomp")).withDependent("conj", N.pos("NNS").withDependent("amod|compound")),
    bareCoordination,
    CommonPatterns.inCodeContext,
    N.afterHead().withHeadRelation("obj").andOr(
      N.withPrevSibling(N.pos("NN.*|JJ").afterHead().withHeadRelation("conj")),
      N.directlyAfter(N.withHeadRelation("obj"))
    ),
    N.withHead("nmod", N.withDependent("det", N.directlyBeforeHead()).markAs("NmodHead")).withDependent("compound",
      Semantics.possiblyUncountableForm.directlyBeforeHead().withNeighbor(-2, N.alreadyMarkedAs("NmodHead"))
    ).trace("the X of Y assumption"),
    N.withHead("obj", NodePattern.or(
      N.noForm("have").potentialPos("NN").withDependent("nsubj", N.noPos("PRP.*|NNS|WP").directlyBeforeHead()),
      N.withDependent("(nsubj|aux):pass")
    )),
    EnglishTreePatterns.oblWithoutCase.noDependents("compound", N.beforeHead().withDependent("case")),
    EnglishTreePatterns.objOnNonVerb,
    N.withDependent("parataxis", N.beforeHead()),
    N.directlyAfter(N.withHeadRelation("nmod").withDependent("det|nmod:poss")),
    NodePattern.or(CommonPatterns.firstPhrase, EnglishTreePatterns.inShortCapitalizedSentence, N.withHead("obj", CommonPatterns.firstWord.andOr(
      N.potentialPos("NN"),
      CommonPatterns.quotedWord,
      N.pos("VBN").potentialPos("JJ").withPhraseEnd(NodePattern.not(NodePattern.PUNCT))
    ))),
    EnglishTreePatterns.byPP.andNot(
      PassiveToActive.passiveAgent.withHead("obl", N.pos("VBN"))),
    N.withDependent("compound", N.onlyPos("PRP.*").noFormCaseSensitive("IT")),
    N.potentialPos("VB.*").andOr(
      N.withDependent("nsubj.*").noHeadRelation("acl:relcl").
        andOr(N.noDependents("cop"), N.withDependent("aux.*")),
      N.withHeadRelation("obj").withNextSibling(N.withHeadRelation("conj").onlyPos("VB.*"))
        .noDependents("det|nmod.*|compound"),
      N.withHead("obj", N.pos("NN.*")),
      N.withHeadRelation("obl")
        .withDependent("case", N.inFormSequence(0, "instead", "of"))
        .and(CommonPatterns.beforeSkipping(CommonPatterns.comma, CommonPatterns.skipUp("det", N.pos("NN.*"))))
        .trace("work with, instead of challenge, Obj")
    ),
    N.pos("NN.*").withHead("obl", N.withDependent("cop").withDependent("det").potentialPos("JJ.*")),
    N.directlyBefore(CommonPatterns.HYPHEN_NODE), CommonPatterns.insideQuotes,
    CommonPatterns.possiblySkipDown("appos|dep", EnglishTreePatterns.phraseInApostrophes),
    N.withDependent("appos", N.withDependent("punct", N.form("[<>]"))),
    N.withPhraseStart(N.directlyAfter(NodePattern.or(N.form("}"), CommonPatterns.comparisonOperators))),
    CommonPatterns.inParentheses.withDependent("conj").withOnlyDependents(N.withHeadRelation("conj|punct")),
    N.directlyAfter(N.form("[/#]")), N.directlyAfter(CommonPatterns.HYPHEN_NODE.andNot(singleCompoundHyphen)),
    N.withDependent("conj", N.pos("NN.*").and(CommonPatterns.lastChildPhrase).directlyAfter(N.pos("NN.*").withHeadRelation("conj"))),
    N.withHead("obj", N.pos("VBG").directlyAfter(CommonPatterns.noSpaceHyphen).and(CommonPatterns.skipUp("acl", NodePattern.ROOT))),
    N.withHead(EnglishTreePatterns.kinda), EnglishTreePatterns.kinda.withDependent("appos"),
    N.withHead("nmod", Semantics.anyGroup),
    N.directlyBefore(N.pos("NN.*")),
    N.directlyBeforeHead().withHead("advmod", N.pos("JJ")), // "The more / The less"
    N.withDependent("flat"), CommonPatterns.capitalizedMiddle,
    CommonPatterns.beforeSkipping(EnglishTreePatterns.aposOrQuote.noSpaceAfter().spaceBefore(), CommonPatterns.capitalizedMiddle),
    N.withDependent("compound", CommonPatterns.capitalizedMiddle).andOr(
      N.withHead("nmod", CommonPatterns.capitalizedMiddle.withDependent("det")),
      N.withDependent("appos", CommonPatterns.inParentheses)
    ),
    N.directlyAfter(EnglishTreePatterns.apostropheS.withHeadRelation("case")),
    objCompoundAmbiguity,
    N.withPhraseStart(N.form("and").directlyBefore(N.form("["+vowels+"].+"))).withHeadRelation("obj"),
    N.withHead("nsubj", N.withHeadRelation("ccomp|parataxis").withPrevSibling(N.pos("NN.*").withHeadRelation("obj"))),
    possiblyNounWithNumber,
    N.withHeadRelation("acl|advcl").potentialPos("VBN"),
    N.withDependent("nmod", N.form("concept|notion|entity|word|idea").withDependent("case", N.form("as"))).trace("form as a concept"),
    N.withDependent("cc.*", N.directlyBeforeHead()),
    SubjectVerbAgreement.hasClauseCompoundAmbiguity,
    N.withDependent("case", N.noPos()).trace("typo in the preposition"),
    N.withDependent("case", N.inFormSequence(0, "such", "as")).andOr(N.withDependent("conj"), N.noDependents(N.afterHead())),
    N.lemma(EnglishTreePatterns.adjectiveUnlikelyToBeNounLemmas).potentialPos("JJ"),
    N.withDependent("case", N.form("like")).andOr(N.withHead("nmod", EnglishTreePatterns.typeSynonyms), N.withDependent("conj", N.form("others"))),
    N.withDependent("case", N.form("of")).withHead(N.lemma("look|notion|regardless|level|knowledge")),
    N.withDependent("case", N.form("with")).withHead(N.lemma("fill|forceful|act")),
    N.withDependent("case", N.form("without").directlyBefore(N.pos("VBG"))),  // "without using"
    N.withDependent("case", N.form("without")).form("incident|ceremony|cease|fail|let|class|weekend|cause|ado|issue|tuition|mention|question|extension"),
    N.inPhrase(N.withDependent("punct", N.pos("NN.*"))),
    N.withDependent("case", N.form("to")).withHead("obl", N.lemma("prefer|prone|susceptible")),
    N.inFormSequence(1, "than|as|to", "ideal"),
    N.withDependent("amod", N.form("due")),
    N.form("victim").withHead(N.lemma("fall")),
    N.form("case|association|combination|agreement|brief|spirit|opposite|type|consequence|(back|fore)ground")
      .withDependent("case", N.form("in")),
    N.form("type").inSentenceWith(N.form("text")),
    N.form("need").andOr(N.withDependent("case", N.form("in|of")), N.inFormSequence(1, "if", "need", "be")),
    N.form("extension|collection|inauguration|investigation|nomination").withDependent("case", N.form("for").beforeHead()),
    N.form("project|type|version|model|name|client|server|framework|platform|extension").andOr(
      N.withDependent("case", N.form("on")).withHead(N.form("based")),
      N.withDependent("case", N.form("of")).withHead(N.form("choice"))
    ),
    N.inFormSequence(2, "out", "of", "process"),

    N.inFormSequence(2, "up", "to", "standard"),
    N.inFormSequence(1, "in", "process").andNot(EnglishValences.isArgument),
    N.inFormSequence(1, "snake|camel|pascal|kebab|variable|lower|upper|correct.*", "case"),
    N.inFormSequence(1, "in", "sequence"), N.inFormSequence(1, "as", "standard"),
    N.inFormSequence(1, "on", "end"),
    N.inFormSequence(1, "on|in|into|single|Indian|double|close|(un)?broken", "file"),
    N.inFormSequence(2, "end", "of", "file"),
    N.inFormSequence(1, "for", "debate|company"), N.inFormSequence(1, "evolver", "group"), N.inFormSequence(1, "from", "outside|ideal"),
    N.inFormSequence(1, "play", "house"),
    N.inFormSequence(1, "page", "load"),
    N.withHead("obj", N.pos("VBG").withHeadRelation("parataxis").andNot(EnglishTreePatterns.clause)),
    N.directlyAfter(NodePattern.or(WordSeparation.hardcodedPhrasalParticle,
      WordSeparation.spacedPhrasalVerbParticle.directlyAfter(N.withHeadRelation("conj"))
    )), // "The monster sneaks up and eats"
    N.form("scale").andOr(N.directlyAfter(N.form("at|of|with|in")), objectOf(N)),
    N.form(".{4,}tion").withDependent("amod", N.form("mass").beforeHead()),
    N.form("form").withDependent("case", N.form("in|from")).noDependents("case", N.form("of")),
    N.form("form").directlyAfter(N.lemma("take")).andNot(N.inFormSequence(0, "form", "of")),
    N.withHead("nmod", Semantics.timeUnits).withDependent("case", N.form("of")),
    N.inFormSequence(2, "out", "of", "pocket"),
    N.inFormSequence(2, "explanations?", "of", "vote"),
    N.inFormSequence(1, "server", "load"),
    N.inFormSequence(1, "go", "list"),
    N.lemma("minimum|maximum").andOr(
      N.withHead(N.lemma("point")),
      N.directlyAfter(N.form("at")) // "at minimum"
    ),
    N.form("format").andOr(N.withDependent("case", N.beforeHead()), N.withHead("obj", N.pos("VBG"))),
    N.form("section").andOr(
      N.inFormSequence(1, "horizontal|vertical|cross|median", "section"),
      N.directlyBefore(N.pos("CD")),
      N.directlyAfter(N.form("in")).withOnlyDependents(N.form("in")) // "you are still in section"
    ),
    N.form("account").andOr(
      N.withDependent("case", N.form("into")),
      N.inFormSequence(1, "on", "account"), // "this is on account of"
      N.withDependent("case", N.form("to|out")).withHead("obl", N.lemma("hold|turn|leave|bring|call")),
      objectOf(N.lemma("take|give|keep|render")), N.directlyAfter(N.inFormSequence(1, "units?", "of")) // "1000 units of account"
    ), N.form("menu").withDependent("amod|compound").withDependent("case", N.form("via")),
    N.form("economy")
      .andOr(N.noHeadRelation("obj").noDependents("amod|compound|nmod"), N.withDependent("nmod", N.form("effort")),
           N.withHead("obj", N.lemma("get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly"))),
    N.form("grip").withHead("obj", N.lemma("lose")),
    N.form("script").andOr(N.directlyAfter(NodePattern.or(
      NodePattern.not(Semantics.isProgrammingLanguage).label("NATIONALITY_OR_GROUP|LOCATION|LANGUAGE"),
      N.form("off|gothic")
    )), N.directlyAfter(N.form("of")).withHead(textUnits)
    ),
    N.form("type").withDependent("amod", N.form("wooden|move?able")),
    N.form("proportion").andOr(N.withDependent("nmod", N.withDependent("case", N.form("to"))),
            N.withDependent("case", N.form("in")).noDependents("nmod", N.withDependent("case", N.form("of"))),
            N.withHeadRelation("obl.*|nmod").noDependents("nmod")),
    N.form("option").afterHead().markAs("Option").withHead("i?obj|obl", longOptionName),
    noArticleSource, xPrepX,
    N.form("direction|angle").withDependent("case", N.form("in")).noDependents(N.afterHead()),
    N.inFormSequence(1, 3, "from", ".*", "to", ".*"), N.inFormSequence(2, "from", ".*", ".*", "to", ".*").withDependent("compound", N.directlyBeforeHead()),
    N.pos("JJ.*"),
    N.withDependent("case", N.form("per")),
    N.form("road").withDependent("compound"),
    N.form("query").withDependent("compound", Semantics.dataSynonyms),
    N.form("house").withHead("obj", N.lemma("move")), // to move house
    N.form("magazine").withDependent("compound"),
    N.form("collection").withDependent("compound|amod|nmod", NodePattern.or(Semantics.dataSynonyms, Semantics.trashSynonyms, Semantics.feeSynonyms,
        N.lemma("log|dump"))), N.withHead("nmod", N.form("plenty")),
    N.form("background").withDependent("case", N.form("of")),
    N.form("end").directlyBefore(N.pos("VB.*").afterHead().withHead("advcl|parataxis|dep", N.pos("VB.*"))),
    N.inFormSequence(3, "there", "is", "not", ".+"),
    N.inFormSequence(1, "under", "load"), N.inFormSequence(2, "in", "good", "company"),
    N.inFormSequence(2, "of", "such", "period").withHeadRelation("nmod"),
    N.inFormSequence(1, "on", "step|set"),
    N.inFormSequence(2,"letter", "of", "introduction|guarantee|complaint"), N.inFormSequence(2, "age", "of", "majority"),
    N.inFormSequence(1, "in|cognitive|neurological", "deficit"),
    N.form("framework").withHead("obj", N.form("test")),
    N.form("source").andOr(N.withNextSibling(N.pos("NNS").withHeadRelation("conj")), N.withDependent("conj", N.pos("NNS"))),
    N.form("artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee|farmer|soldier|student|teacher|admin(istrator)?|" +
           "professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|" +
           "blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|careerist|governor|warden|" +
           "principal|harbormaster|conductor|officer|captain|superintendent|senior|official|philosopher|logician|scientist|" +
           "architect|dean|mayor|specialist|analyst|notary|registrar|clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|" +
           "lecturer|representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador|nurse|midwife|secretary|master|bachelor|associate"
          ).withDependent("appos", N.label("PERSON")),
    Semantics.humanLikePattern.withHead("obj", CommonPatterns.skipUp("xcomp",
      NodePattern.or(EnglishTreePatterns.imperativeVB, EnglishTreePatterns.possiblyImperativeVB, EnglishTreePatterns.imperativePossible, N.withDependent("nsubj", N.form("you")))))
      .trace("misparsed vocative")
  );
  /**
   * Deverbal nouns that may be uncountable, judged by suffix length, unless listed as needing an
   * article or as countable. "creation" matches ".{3,}[auo]tion" ("cre" plus "ation"). "nation"
   * matches neither "-tion" branch, since only "n" precedes "ation" and only "na" precedes "tion".
   */
  private static final NodePattern possiblyUncountableDeverbalNouns =
    N.form(".{5,}tion|.{3,}[auo]tion|.{4,}sion|.+ment|sharing").andNot(requiresArticle.formPattern).andNot(Semantics.definitelyCountable);
  /**
   * Nouns that may appear bare after "without": a few listed forms, everything in
   * allowMissingArticle, possible gerunds, a lone subjectless NN/NNS root phrase, possible plural
   * nouns, meals and deverbal nouns.
   */
  static final NodePattern allowMissingArticleAfterWithout = NodePattern.or(
    N.form("portfolio|limit|number|compare|pause|pity|reference"),
    allowMissingArticle, N.potentialPos("VBG"), N.inPhrase(NodePattern.ROOT.onlyPos("NNS?").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")),
    N.form("lease").withHead(N.form("push")), Semantics.possiblePluralNN, mealNames, possiblyUncountableDeverbalNouns
  );
  static final String MISSING_ARTICLE = "Missing article?";
  static final String SUPERLATIVE_MSG = "Superlatives normally require 'the'";
  static final String GEO_MSG = "This geographical name requires 'the'";
  static final String NOUNS_WITH_NUMBERS_MSG = "Don’t use articles before nouns with numbers";
  static final String DANGLING_MSG = "Is a noun (or equivalent) missing after this article?";
  static final String WITH_POSSESSIVE_MSG = "Articles can’t be combined with possessive pronouns";

  /**
   * The sequence "the a in". Here "a" names the letter, so aVsAn skips it and twoDeterminers stops
   * scanning at it.
   */
  private static final NodePattern theALetter = N.inFormSequence(1, "the", "a", "in");
  /**
   * The sequence "a"/"an", "r", "#". aVsAn skips it.
   */
  private static final NodePattern rSharp = N.inFormSequence(0, "an?", "r", "#");
  /**
   * Examples: "xml" matches "[xhn]" plus a consonant, and 'x' is read "ex", giving "an"; "pvalue"
   * gives "a" through its letter 'p'.
   */
  private static final Pattern spellFirstLetter = Pattern.compile(".\\d*|[bcdfghjklmnpqrstvwxz]+value|std.*|[xhn][bcdfghjklmnpqrstvwxz].*"); // patterns that require spelling out the letter instead of understanding its pronunciation
  /**
   * An adjective directly after a "so"/"as" that is an advmod or mark of it. Through
   * withComparativeAdj, findArticlePos then returns the noun itself, so "so big problem" becomes
   * "so big a problem".
   */
  private static final NodePattern comparativeAdj = N.directlyAfter(N.directlyBeforeHead().form("so|as").withHeadRelation("advmod|mark")).potentialPos("JJ.*");
  private static final NodePattern withComparativeAdj = N.withDependent("amod", comparativeAdj.directlyBeforeHead());
  private static final NodePattern withThe = N.withDependent("det", N.form("the"));

  /**
   * An unknown lowercase word: no POS, not capitalized, not punctuation, and rejected by the
   * spellchecker.
   */
  private static final NodePattern unknownWord = N.noPos().andNot(CommonPatterns.capitalized)
                                                  .andNot(NodePattern.PUNCT)
                                                  .andNot(NodePattern.custom(n -> n.tree().treeSupport().isAcceptedBySpellchecker(n.form())));
  private static final NodePattern aroundUnknown = NodePattern.or(unknownWord, N.directlyAfter(unknownWord));
  /**
   * Phrase starts where forceArticle gives up. These are "that", a case attached to an amod, or a
   * det/amod/compound child without case or copula that is an unknown word or follows one.
   */
  private static final NodePattern ambiguousPhraseStart =
    NodePattern.or(N.form("that"), N.withHead("case", N.withHeadRelation("amod")), N.withHead("amod|compound|det", N.noDependents("case|cop")).and(aroundUnknown));
  /**
   * A noun with a copula or auxiliary ending in "s" (such as "is" or "was") and no case.
   * missingGeneralCase and suchANoun list it beside toPlural, so a plural fix is not required when
   * the verb is singular.
   */
  private static final NodePattern singularCopulaHead = N.withDependent("cop|aux|aux:pass", N.form(".*s")).noDependents("case");
  private static final NodePattern only = N.form("only");

  /**
   * A node is the object of head when it is head's obj or passive subject, or the subject of
   * "have"/"need" whose xcomp/ccomp is head. For example, "account" in "take account" is the
   * object of the lemma "take".
   */
  private static NodePattern objectOf(NodePattern head) {
    return NodePattern.or(
      N.withHead("obj|nsubj:pass", head),
      N.withHead("nsubj", N.lemma("have|need").withDependent("xcomp|ccomp", head))
    );
  }

  /**
   * The subject of a predicate that has an expletive, as in "there is a ...".
   */
  private static final NodePattern subjectWithExpletive = N.withHead("nsubj.*", N.withDependent("expl"));
  /**
   * Such a subject, with no numeral, inside a clause that licenses negative polarity items. For
   * these, "any" is offered in place of the article.
   */
  private static final NodePattern suggestAny = subjectWithExpletive.withHead(PolarityItemViolations.npiLicensingClause).noDependents("nummod");
  /**
   * Checks "a" versus "an" on determiners. It skips articles before "/" or before a capitalized
   * unknown word that is not all uppercase, after "/", in mid-sentence capitals, and in the letter
   * phrases. The lambda computes the replacement, optionally adds an "any" fix, and highlights the
   * article with its trailing space.
   */
  private static final NodePattern aVsAn = N.form("an?").withHeadRelation("det")
    .andNot(N.directlyBefore(NodePattern.or(N.form("/"), EnglishTreePatterns.capitalizedUnknown.andNot(CommonPatterns.upperCase)))) // a WiFi hotspot
    .andNot(N.directlyAfter(N.form("/"))) // "a/an"
    .andNot(CommonPatterns.capitalizedMiddle)
    .andNot(theALetter)
    .andNot(rSharp)
    .and((article, match) -> {
      // next is the raw following token. It is used for the gap test and as the start of the
      // punctuation skip.
      Node next = article.nextNode();
      // support only a single space after "a" to avoid other false positives with, e.g., quotes "(a "Type II" error)"
      if (next == null || next.startOffset() - article.endOffset() > 1) return null;

      // fixIndefiniteArticle returns null when the word is ambiguous, the article is already
      // right, or the word is not recognized. Then nothing is reported.
      String replacement = fixIndefiniteArticle(article);
      if (replacement == null) return null;

      // The touched node is the word that decides the sound, found past quotes and dashes: in "a
      // 'apple'" it is "apple". rawReplace keeps the case fixIndefiniteArticle chose, and the
      // message names consonant or vowel.
      return match.withTouchedNode(skipPunctuationForward(next))
                  .withCorrector(NodeCorrector.rawReplace(article.textRange(), replacement))
                  .withMessage(aVsAnMessage(replacement));
    })
    .andOptionally(N.withHead(suggestAny).correct(NodeCorrector.replace("any")))
    .and(CommonPatterns.highlightWithTrailingSpace());

  /**
   * "out", "you" and "you're" with several apostrophe forms. A superlative after them is not
   * flagged, and a copula matching them does not start xIsNoun.
   */
  private static final NodePattern mistypedSpecifier = NodePattern.or(N.form("out|you"), N.inFormSequence(1, "you", "['\u2019`\u2018]re"));
  /**
   * "a" used as a symbol rather than an article. This covers "a" next to an arithmetic operator,
   * "a" after its head inside a determined phrase, "a" in an argument role (subject, object, obl,
   * nmod or compound), and "a" followed by a relative "that/who/which". dangling and
   * twoDeterminers skip it.
   */
  private static final NodePattern variableA = N.form("a").andOr(
    N.directlyAfter(CommonPatterns.arithmetics), N.directlyBefore(CommonPatterns.arithmetics),
    N.directlyAfterHead().markAs("A").withHead("appos|det|dep", N.withDependent("det", N.before("A"))),
    N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"),
    N.directlyBefore(N.form("that|who|which").withHead("nsubj(:pass|:outer)?|csubj(:pass)?", N.withHeadRelation("acl:relcl")))
      .directlyAfter(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))
  );
  /**
   * "a" naming a letter or sound: it comes before "letter"/"sound" or is glued to the next token.
   * twoDeterminers skips an article directly before it, as in "the a sound".
   */
  private static final NodePattern letterA = N.form("a").andOr(N.directlyBefore(N.lemma("letter|sound")), N.noSpaceAfter());
  /**
   * "one an only" and "one an the same". andConj turns "an" into "and" here, and twoDeterminers
   * leaves the following "the" alone.
   */
  private static final NodePattern mistypedAndInPhraseWithThe = NodePattern.or(
    N.inFormSequence(1, "one", "an", "only"),
    N.inFormSequence(1, "one", "an", "the", "same")
  );

  /**
   * A word before a comma that repeats, as in "the, the". The word may also repeat three tokens on
   * after a repeated verb, or be followed by a filler such as "you know", "what was" or an
   * interjection. dangling and twoDeterminers skip these.
   */
  private static final NodePattern emphaticRepetition = N.directlyBefore(CommonPatterns.comma).andOr(
    N.sameWordAs(2),
    N.sameWordAs(3).directlyAfter(N.potentialPos("VB.*").sameWordAs(3)),
    N.withNeighbor(2, NodePattern.or(N.inFormSequence(0, "what", "was|were|is"), N.inFormSequence(0, "you", "know"), N.pos("UH")))
  );

  /**
   * A gerund followed by a preposition in a case role and one more token, such as "according to
   * X". findArticlePos then inserts after the preposition: "according to the report".
   */
  private static final NodePattern complexPreposition = N.pos("VBG").withNeighbor(1, N.pos("IN").withHeadRelation("case")).withNeighbor(2, N);

  /**
   * A capitalized case token attached to a head that already has an earlier case dependent.
   * childBeforeArticle ignores it, so it does not push the insertion point.
   */
  private static final NodePattern misparsedSecondCase =
    CommonPatterns.capitalized.markAs("Case").withHead("case", N.withDependent("case", N.before("Case")));

  /**
   * Only "a" in any casing counts as a consonant. "An" gives "Use 'An' before a vowel sound".
   */
  private static String aVsAnMessage(String replacement) {
    return "Use '" + replacement + "' before a " + ("a".equalsIgnoreCase(replacement) ? "consonant" : "vowel") + " sound";
  }

  /**
   * A token glued to a following non-punctuation token or hyphen. forceArticle extends its report
   * over these. For "e-mail", "e" and "-" continue, "mail" stops, and the range covers the whole
   * word.
   */
  private static final NodePattern withCompoundContinuation = N.noSpaceAfter().directlyBefore(NodePattern.or(NodePattern.not(NodePattern.PUNCT), CommonPatterns.HYPHEN_NODE));
  /**
   * Superlatives that call for "the". It excludes words after quotes, dashes, "from/to",
   * capitalized plurals or "="/":", intensifier "most" ("a most unusual hill"), set phrases like
   * "best practice" or "least privilege", hyphen compounds and mid-sentence capitals.
   * includeIntoReport adds the superlative to the highlighted range.
   */
  private static final NodePattern superlative = N.pos("JJS|RBS")
    .andNot(N.directlyAfter(NodePattern.or(
      EnglishTreePatterns.aposOrQuote /*"'the best'"*/, EnglishTreePatterns.dashes,
      mistypedSpecifier, N.form("from|to"), // "up to the best"
      N.formCaseSensitive("\\p{Lu}\\p{Ll}+s"),
      N.form("[=:]")
    )))
    .andNot(N.form("most").andOr(
      N.withHead("amod", N.pos("NN.*")), // "It's actually a most unusual hill"
      N.directlyAfter(N.form("a"))
    ))
    .andNot(N.form("best").withHead("amod", N.lemma("practi[sc]e|friend|boy|man")).trace("set phrase"))
    .andNot(N.inFormSequence(0, "least", "privilege"))
    .andNot(N.inFormSequence(2, "line", "of", "best", "fit"))
    .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
    .andNot(CommonPatterns.capitalizedMiddle)
    .includeIntoReport();

  /**
   * Returns the corrected article only when it differs from the current one. The next word must
   * pass the spellchecker, have some POS, or be one lowercase letter. The next node is non-null
   * here, because getIndefiniteArticle returns null for null. The case of the original first
   * letter is kept: "An book" gives "A".
   */
  @Nullable
  private static String fixIndefiniteArticle(Node article) {
    String replacement = getIndefiniteArticle(article.nextNode());
    if (replacement == null || article.hasForm(replacement)) return null;

    return article.tree().treeSupport().isAcceptedBySpellchecker(Objects.requireNonNull(article.nextNode()).form()) ||
           article.nextNode().hasPos(".*") || article.nextNode().hasForm("[a-z]")
           ? Character.isUpperCase(article.form().charAt(0)) ? StringTools.uppercaseFirstChar(replacement) : replacement
           : null;
  }

  /**
   * Quotes, apostrophes and runs of '-', '<' or '[' that do not affect the sound of the next word.
   */
  private static final NodePattern phoneticallySkippablePunctuation = NodePattern.or(EnglishTreePatterns.aposOrQuote, N.form("[-<\\[]+"));
  /**
   * Moves forward past such punctuation from node itself; null input stays null.
   */
  @Nullable
  private static Node skipPunctuationForward(@Nullable Node node) {
    return node == null ? null : node.skipForward(phoneticallySkippablePunctuation::matches);
  }

  /**
   * Decides a/an from the first word after any skippable punctuation, or returns null when there
   * is none.
   */
  @Nullable
  static String getIndefiniteArticle(@Nullable Node next) {
    Node nextWord = skipPunctuationForward(next);
    return nextWord == null ? null : getIndefiniteArticle(nextWord.form());
  }

  /**
   * Returns "a", "an" or null (unsure). Word lists come first, then abbreviation and casing
   * filters, then letter-by-letter reading, and finally the vowel test on the first letter. Digits
   * and symbols at the start give null.
   */
  @Nullable
  public static String getIndefiniteArticle(String nextText) {
    String nextWord = EnglishTreeSupport.getFirstWord(nextText);
    String lower = nextWord.toLowerCase(Locale.ROOT);
    if (lower.equals("mu")) return null; // ambiguous
    if (lower.equals("sha")) return null; // ambiguous
    // A word starting with "one" needs "a" ("one-time"), but not when it starts with "onE". For
    // "onEvent" neither list applies, and the mixed-case branch below returns null.
    boolean needsA = requiresA.contains(nextWord) || requiresA.contains(lower) || lower.startsWith("one") && !nextWord.startsWith("onE");
    boolean needsAn = requiresAn.contains(nextWord) || requiresAn.contains(lower);

    // a university (sounds like /juː/)
    if (needsA) return needsAn ? null : "a";
    if (needsAn) return "an";

    if (nextWord.contains(".")) return null; // abbreviations seem too ambiguous

    char nextLetter = nextWord.charAt(0);
    // Lowercase or Title-case word. A word of two or more chars with no vowel is probably spelled
    // out, so it passes only when its first char is in the uppercase consonant set. That char is
    // not case-folded, so "sql" gives null while "Pdf" continues and gets "a".
    if (lower.equals(nextWord) || StringTools.isCapitalizedWord(nextWord)) {
      if (nextWord.length() >= 2 && nextWord.chars().noneMatch(c -> CharUtil.isAnyOf(vowels, (char) c)) &&
          !CharUtil.isAnyOf(definitelyConsonantsUpper, nextLetter)) {
        return null;
      }
    } else { // not title case or lower case
      // Mixed or upper case: only all-caps words starting with a clearly consonant or clearly
      // vowel letter name continue. "BBC" gives "a", "IBM" gives "an", and "FBI" or "NASA" give
      // null, since F and N are in neither set.
      boolean hasClearPhonetics = nextWord.equals(nextWord.toUpperCase(Locale.ROOT)) &&
          (CharUtil.isAnyOf(definitelyConsonantsUpper, nextLetter) ||
           CharUtil.isAnyOf(definitelySpelledAsVowelUpper, nextLetter));
      if (!hasClearPhonetics) {
        return null;
      }
    }
    // Non-letters at the start, such as digits, fall through to null.
    if (Character.isLetter(nextLetter)) {
      // The word is read letter by letter, so the first letter's spoken name decides. A letter in
      // neither set gives null.
      if (spellFirstLetter.matcher(lower).matches()) {
        if (CharUtil.isAnyOf(spelledLettersA, Character.toLowerCase(nextLetter))) {
          return "a";
        } else if (CharUtil.isAnyOf(spelledLettersAn, Character.toLowerCase(nextLetter))) {
          return "an";
        } else {
          return null;
        }
      } else {
        // Ordinary words use the first letter: any vowel, including diacritics, gives "an", else
        // "a". Words like "hour" or "user" get the right answer only through the lists above.
        return CharUtil.isAnyOf(vowels, nextLetter) ? "an" : "a";
      }
    }
    return null;
  }

  /**
   * Finds articles that should be removed or changed. Each alternative carries its own message and
   * corrector, and matches before a slash or parenthesis are dropped.
   */
  static NodePattern incorrectArticlePattern() {
    // "have a lunch" or "for the dinner": remove the article, but only when the meal has no nmod,
    // acl or amod.
    NodePattern meals = mealNames
      .and(NodePattern.or(
        N.withHead("obj", N.lemma("have")).noDependents("amod|compound"),
        N.withDependent("case", N.form("for"))
      ))
      .noDependents("nmod|acl.*|amod")
      .and(removeArticle())
      .message("Meal names normally have no articles");
    // "at a first sight": remove the article, unless "first" has the advmod "very".
    NodePattern firstSight = N.form("sight").directlyAfter(N.form("first").noDependents("advmod", N.form("very")))
                              .and(removeArticle())
                              .message("'First sight' is typically used without an article");
    // "go to the bed" or "be in the bed": remove the article, unless "bed" has a relative clause.
    NodePattern bed = N.form("bed")
      .and(NodePattern.or(
        N.withHead("obl", N.lemma("go|stay|be")),
        N.withDependent("case", N.form("in")).withDependent("cop")
      ))
      .noDependents("acl:relcl").and(removeArticle())
      .message("If you mean 'go to sleep', use no article before 'bed'");
    // "the World War II": the article is removed when "War" sits between "World" and a listed
    // numeral, word or Roman.
    NodePattern worldWar = N.withNeighbor(-1, N.formCaseSensitive("World"))
                            .formCaseSensitive("War")
                            .withNeighbor(1, N.formCaseSensitive("I|II|III|1|2|3|One|Two|Three").markAs("Number"))
                            .and(removeArticle())
                            .message("'World War $Number' is usually used without articles");
    // The superlative alternative fires only on an existing "a"/"an" determiner, outside the
    // objects of "have"/"want", and replaces it with "the".
    return NodePattern.or(removeIndefinite(), anTypo(), aToAnd(), andToAn(), anUncountable(), aPlural(), twoDeterminers(), dangling(),
                          worldWar, numberedNouns(), meals,
                          firstSight, bed, aVsAn, plenty(), kindOfA(),
                          addSuperlativeThe(N.withDependent("det", N.form("an?"))
                                              .andNot(N.withHead(N.lemma("have|want")))))
      .andNot(CommonPatterns.beforeSlashOrParenth);
  }

  /**
   * Finds missing articles: geographical names, superlatives on undetermined nouns, "hundred"
   * without "a", and the wide missing() group. Matches before a slash or parenthesis are dropped.
   */
  static NodePattern missingArticlePattern() {
    // Reports every node that formed the name and later inserts "the". It skips names already
    // under "the" or a possessive, copula-less roots, modifier or compound roles, hyphen
    // neighbours, short capitalized sentences, and names followed by another capitalized non-geo
    // word.
    NodePattern geography = geoRequiringThe.reportEverythingTouched().and((node, match) -> {
      // Touched nodes are sorted by offset so "Start" is the leftmost word of the name, e.g.
      // "Gulf" in "Gulf of Mexico". A Start right after a comma-separated number is then excluded.
      List<Node> touched = StreamEx.of(match.touchedNodes()).sortedBy(Tree.Token::startOffset).toList();

      return match.withMarkedNode("Start", touched.getFirst());
    })
      .andNot(CommonPatterns.skipUp("flat", NodePattern.or(
        // "the USA is" vs. "USA people"
        N.withDependent("det", N.form("the")),

        N.withDependent("nmod:poss"),
        NodePattern.ROOT.noDependents("cop"))
      ))
      .andNot(CommonPatterns.possiblyConj(
        N.withHeadRelation("compound|nmod:poss|amod|appos|obl:npmod|list|flat.*|<unk>|dep")
      ))
      .andNot(NodePattern.markedNodeMatches("Start", CommonPatterns.afterSkipping(CommonPatterns.comma, CommonPatterns.withNumberLikeForm)))
      .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
      .andNot(N.directlyAfter(CommonPatterns.noSpaceHyphen))
      .andNot(N.directlyBefore(CommonPatterns.capitalized.andNot(geoRequiringThe)))
      .andNot(EnglishTreePatterns.inShortCapitalizedSentence)
      .message(GEO_MSG)
      .and(forceThe());

    // "hundred people" becomes "a hundred people". The word must be a nummod before a non-compound
    // head with no determiner or possessive. It is rejected after a number, "per", a quotation or
    // another determiner, and when modified by anything other than "about"/"more".
    NodePattern aNummod = N.form("dozen|hundred|thousand|million|billion|(ga)?zillion").beforeHead()
      .withHead("nummod", NodePattern.not(EnglishTreePatterns.compound).and(noMisparsedDet))
      .andNot(CommonPatterns.possiblySkipUp("nummod", N.withDependent("det|nmod:poss")))
      .noDependents("compound|nummod")
      // "a few hundred", "about a hundred"
      .noDependents("amod|advmod", NodePattern.not(N.form("about|more")))
      .andNot(N.directlyAfter(N.withHeadRelation("det|nmod:poss|nummod")))
      .andNot(N.directlyAfter(EnglishTreePatterns.quotations))
      .andNot(N.directlyAfter(N.form("[0-9.,]+")))
      .andNot(N.directlyAfter(N.form("per")))
      .message("Missing indefinite article before a numeral?")
      .and(forceA());
    return NodePattern.or(
      geography,
      addSuperlativeThe(nounWithoutDeterminer.noDependents("cop", EnglishTreePatterns.itsConfusion).noDependents("acl", N.directlyAfterHead())),
      aNummod,
      missing()
    ).andNot(CommonPatterns.beforeSlashOrParenth);
  }

  /**
   * Removes "a"/"an" before a word that can be a base verb when the clause already has a plural
   * subject, as in "The kids an play". Only an article that is not the right one for that word
   * qualifies: "an" before "play", whose article would be "a", matches, while "a" before "play"
   * does not.
   */
  private static NodePattern removeIndefinite() {
    NodePattern pluralSubject = N.pos("NNP?S").noDependents("case");
    return N.form("an?")
      .directlyBefore(NodePattern.custom(node -> !node.neighbor(-1).lowForm().equals(getIndefiniteArticle(node.form())))
                        .andOr(
        N.withDependent("nsubj", pluralSubject).noDependents("cop|aux|aux:pass"),
        NodePattern.ROOT.withDependent("compound", pluralSubject),
        N.noDependents(N.beforeHead().noForm("an?")).andOr(
          N.withHead("parataxis|appos", NodePattern.ROOT.and(pluralSubject).andNot(EnglishTreePatterns.clause)),
          N.withHeadRelation("ccomp").withPrevSibling(pluralSubject.afterHead())
        )
      ).potentialPos("VB"))
      .correct(NodeCorrector.replace(""))
      .message(DANGLING_MSG)
      .trace("remove indefinite");
  }
  
  /**
   * A replacement noun fits only if it keeps the existing article. When the article is directly
   * before the head, a suggestion needing a different one is rejected; "idea" would need "an", so
   * it is dropped after "a".
   */
  private static boolean suggestionAffectsArticle(String suggestion, Node article, Node head) {
    if (article.nextNode() != head) return false;
    String correctArticle = getIndefiniteArticle(suggestion);
    return correctArticle != null && !correctArticle.equals(article.lowForm());
  }

  /**
   * Flags "a"/"an" on uncountable nouns, or on nouns modified by "much". It skips relative
   * clauses, degree adjectives, hyphen contexts and a few listed phrases, and offers article
   * removal, countable synonyms, or a listed replacement.
   */
  private static NodePattern anUncountable() {
    NodePattern allowedAnUncountable = NodePattern.or(
      N.withDependent("acl:relcl"),
      N.withDependent("amod", EnglishTreePatterns.degreeAdj) // "an unseasonably cold weather"
    );
    // Direct word swaps: "a causation" becomes "a cause" through a typo replacement instead of
    // dropping the article.
    Map<String, String> countableReplacements = Map.of("causation", "cause");
    NodePattern withMuch = N.withDependent("amod", N.form("much").beforeHead());
    NodePattern uncountable = NodePattern.or(
      withMuch, Semantics.definitelyUncountableNoun.includeIntoReport()
    )
      .noHeadRelation("compound")
      .noForm("plenty")
      .andNot(Semantics.singularUncountableAllowingArticle)
      .noDependents("conj", NodePattern.not(Semantics.possiblyUncountableForm))
      .andNot(allowedAnUncountable)
      .andNot(N.spaceBefore().directlyAfter(NodePattern.PUNCT))
      .andNot(N.directlyAfter(CommonPatterns.noSpaceHyphen))
      .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE))
      .andNot(N.withHead(N.withDependent("conj", N.withDependent("obj"))))
      .andNot(N.form("precision").and(CommonPatterns.beforeSkipping(N.form("of"), EnglishTreePatterns.number)))
      .andNot(N.form("multiplicity").withDependent("nmod", N.pos("NNS").withDependent("case", N.form("of"))))
      .andNot(N.form("distrust").withDependent("nmod", N.withDependent("case", N.form("of"))))
      .andNot(N.form("terra").withDependent("flat", N.directlyAfterHead().form(".+a")))
      .andNot(N.inFormSequence(5, "tis", "a", "dull", "and", "endless", "strife"));
    // The match starts at the article and reaches its uncountable head through the det relation.
    return N.form("an?")
      // adds a tooltip to show on hover
      .includeIntoReport(ReportingKind.Hover)
      .withHead("det", uncountable
                         .andNot(N.withHeadRelation("conj").directlyBefore(N.pos("NN"))))
      .andNot(N.directlyAfter(comparativeAdj))
      .and((article, match) -> {
        // Never null, since the article matched through its det head.
        Node head = Objects.requireNonNull(article.head());
        String replacement = countableReplacements.get(head.lowForm());
        if (replacement != null) {
          return EnglishTreePatterns.typoReplacement(replacement).match(head, match);
        }

        // Default fix: delete the article together with its trailing space.
        match = match
          .withReportedRange(CommonPatterns.withTrailingSpace(article), article.tree())
          .withCorrector(NodeCorrector.replace(article, ""));

        // For uncountable nouns (not the "much" case), it also offers up to two countable NN
        // synonyms. Synonyms must not be possibly uncountable, adjective-like, capitalized unless
        // the head is, changing the article, or below the frequency floor passed to
        // hasFrequencyAtLeast.
        if (!withMuch.matches(head)) {
          List<String> suggestions = StreamEx.of(head.similarWordsOfPos("NN"))
            .filter(it -> !Semantics.isPossiblyUncountableNoun.test(it))
            .filter(it -> !EnglishTreePatterns.adjectiveUnlikelyToBeNounLemmas.contains(it))
            .filter(it -> !StringTools.startsWithUppercase(it) || StringTools.startsWithUppercase(head.form()))
            .filter(it -> !suggestionAffectsArticle(it, article, head))
            .filter(it -> ((EnglishTreeSupport) article.tree().treeSupport()).hasFrequencyAtLeast(it, 54))
            .limit(2)
            .toList();
          match = match.withCorrector(NodeCorrector.replace(head, suggestions));
        }
        return match.withMessage("Uncountable '" + head.form() + "' shouldn’t have indefinite articles");
      });
  }

  /**
   * "the chapter 5" drops its article. The numeral must follow the noun directly and not be a
   * range ("5-7", "5 to 7"), a single year, or "one". The noun must not be year/number/range,
   * proper, adjective-modified, or labeled as a person, misc entity or capitalized product.
   */
  private static NodePattern numberedNouns() {
    NodePattern range = NodePattern.or(
      N.noSpaceAfter().directlyBefore(N.form("[-–—+].*")),
      N.withDependent("nmod|nummod", N.pos("CD").withDependent("case", N.form("to")))
    );
    NodePattern possiblyTheOnePronoun = withThe.withDependent("nummod|dep", N.form("one"));
    return N.pos("NN.*")
            .withDependent("nummod|dep", N.pos("CD").directlyAfterHead()
                .andNot(range)
                .andNot(EnglishTreePatterns.singleYearCD)
                .noForm("one")
                .noDependents("conj")
            )
            .noDependents("amod")
            .noDependents("conj", N.withDependent("det"))
            .noLemma("year|number|range")
            .noPos("NNP")
            .andNot(CommonPatterns.possiblySkipDown("appos|nummod", N.label("MISC|PERSON")))
            .andNot(N.label("PRODUCT").and(CommonPatterns.possiblySkipDown("compound", CommonPatterns.capitalizedMiddle)))
            .andNot(possiblyTheOnePronoun)
            .and(removeArticle())
            .message(NOUNS_WITH_NUMBERS_MSG);
  }

  /**
   * Shared corrector: delete an a/an/the determiner of the matched noun and highlight it with its
   * trailing space.
   */
  private static NodePattern removeArticle() {
    return N.withDependent("det",
      N.form("an?|the")
        .and(CommonPatterns.highlightWithTrailingSpace())
        .correct(NodeCorrector.replace("")));
  }

  /**
   * Flags "a"/"an" before a plural noun, or before a numeral counting a plural noun. The fixes are
   * a singular noun, "any", a plural or no article, or "of" after a group word. Set phrases,
   * quotes, fractions like "a few", "a great many" and "an X a day" are excluded.
   */
  private static NodePattern aPlural() {
    NodePattern specifiers = N.form("few|little"); // "a few", "a little", cases when "a" stands for "some"
    // The noun counts as quoted when an odd number of quote-only tokens lie between the article
    // and the noun, i.e. a quote opened after the article is still open.
    NodePattern quotedNoun = NodePattern.custom((noun, m) ->
      m.getMarkedNode("Article").nextUntil(noun)
        .filter(EnglishTreePatterns.withOnlyQuote::matches)
        .count() % 2 == 1 ? m : null);

    // The plural noun is judged by noun-phrase number, including numerals, or by listed "-s"
    // subjects like "physics". Excluded are "a few", possessive or compound roles, "couple"/"bit"
    // quantifiers, capitalized nouns right after the article, and set phrases such as "thumbs up".
    NodePattern pluralNoun = NodePattern.or(
        NodePattern.custom(node -> Number.npNumberWithNumerals(node) == Number.plural),
          N.form("sports|physics|maths|arts|mechanics|materials|robotics"))
      .noHeadRelation("nmod:poss|compound")
      .noDependents("amod", specifiers)
      .noDependents("amod", N.withDependent("conj", NodePattern.or(N.pos("DT"), N.withDependent("det"))))
      .noDependents("conj", N.withDependent("compound"))
      .andNot(N.withDependent("amod").withHead("conj", N.pos("JJ.*")))
      .andNot(specifiers)
      .andNot(quotedNoun)
      .andNot(fromToNounEllipsis)
      .andNot(adjSubjectAmbiguity)
      .andNot(CommonPatterns.capitalized.directlyAfter("Article"))
      .noDependents("case", N.pos("POS").afterHead())
      .noDependents("nummod|compound|nmod:npmod", N.form("couple|bit"))
      .andNot(N.withHeadRelation("obl:npmod").directlyBefore(N.withHeadRelation("obl:npmod")))
      .andNot(N.withDependent("compound").withHead("obj", N.withDependent("iobj")))
      .andNot(N.withDependent("acl", N.pos("VBN").directlyBefore(N.form("per"))))
      .noForm("ways").noForm("masters|bachelors|associates").noForm("thanks")
      .andNot(N.inFormSequence(1, "clever", "clogs"))
      .andNot(N.inFormSequence(0, ".*seconds", "since"))
      .andNot(N.inFormSequence(0, "thumbs", "up|down"))
      .andNot(N.withDependent("nummod", N.markAs("Num")).withDependent("amod", N.before("Num")
        .form("impressive|solid|further|excellent|titanic")))
      .markAs("PluralNoun");

    // "an X a day", which is used similarly to "per day"
    NodePattern an_x_a_day = N.afterHead().directlyAfter(N.form("an?")).andOr(
      N.withHead("nmod:(np|t)mod", N.withDependent("det|nummod")),
      N.withHeadRelation("obl:(np|t)mod").withPrevSibling(CommonPatterns.possiblySkipDown("compound", N.withDependent("det|nummod")))
    );

    // The plural or no-article fix is offered only when no singular copula agrees with the noun
    // and the phrase is not "an X a day".
    NodePattern pluralize = N.noDependents("cop", NodePattern.custom(cop -> Number.verbNumber(cop) == Number.singular))
      .andNot(an_x_a_day);

    // A compound with a punctuation dependent other than a glued hyphen, possibly through a conj.
    NodePattern withPunctDep = CommonPatterns.possiblySkipDown("conj", N.withDependent("punct", NodePattern.not(CommonPatterns.noSpaceHyphen)));
    // The article must have a space after it and not follow "worth". The head is the plural noun,
    // a group word before it, or a numeral counting it. Listed compound, nmod and clause misparses
    // are excluded. A marked Group gets the insert-"of" fix; otherwise the lambda adds number
    // fixes.
    return N.form("an?").spaceAfter().markAs("Article")
      // "worth a couple hundred quid"
      .andNot(N.directlyAfter(N.form("worth")))
      .andNot(N.inFormSequence(0, "a", "capp?ella|little|few"))
      .andNot(N.inFormSequence(0, "a", "great|good", "many"))
      .withHead("det", NodePattern.or(
                  pluralNoun.withOptionalDependent("compound", Semantics.numberDelegatingGroup.markAs("Group")),
                  Semantics.numberDelegatingGroup.markAs("Group").withHead("nmod:npmod", pluralNoun),

                  N.pos("CD")
                    .withHead("nummod", pluralNoun)
                    .noLemma("dozen|hundred|thousand|million|billion|(ga)?zillion")
                 )
                  .andNot(N.withDependent("compound", NodePattern.or(withPunctDep,
                                                                     N.withPrevSibling(N.withHeadRelation("amod|compound").and(withPunctDep)),
                                                                     N.withDependent("conj").withPrevSibling(N.withHeadRelation("amod|compound"))
                                                                    )))
                  .andNot(EnglishTreePatterns.nmodWithoutCase.trace("nmod without case|mark"))
                  )
      .andNot(N.directlyBefore(N.pos("JJ|VBN").withHeadRelation("amod"))
                .withHead(NodePattern.or(N.withDependent("nummod"),
                                         N.form("tens"),
              N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion"))))
      .andNot(N.directlyBefore(N.potentialPos("NN").withHeadRelation("compound").withDependent("conj", N.potentialPos("VB")))
                .and(NodePattern.markedNodeMatches("PluralNoun", CommonPatterns.possiblySkipUp("nmod", N.withHead(N.pos("VB")))))
                .trace("clause conj parsed as compound conj"))
      .andNot(N.formCaseSensitive("A").andOr(
        CommonPatterns.capitalizedMiddle,
        N.inSentenceWith(capitalizedMiddleA)))
      .andNot(NodePattern.markedNodeMatches("Group", QuantifierNounCompatibility.quantifiedNpVsCcompAmbiguity))
      .andOr(
        NodePattern.markedNodeMatches("Group",
          N.correct(NodeCorrector.insertAfter(" of"))
            .message("Did you forget 'of' after '$_'?")),
        NodePattern.custom((article, match) -> {
          // Not null, since the article matched through withHead.
          Node head = Objects.requireNonNull(article.head());
          // Corrects the article from the next word. For "a apples", "apples" gives "an", so "an
          // apple" is suggested jointly.
          String fixed = fixIndefiniteArticle(article);
          NodeCorrector toSingular = changeNumber(head, Number.singular);
          if (toSingular != null) {
            match = match.withCorrector(toSingular.join(fixed == null ? null : NodeCorrector.rawReplace(article.textRange(), fixed)));
          }
          // "Are there a problems?" also offers "any" in place of the article.
          if (suggestAny.matches(head) &&
              Objects.requireNonNull(head.head()).hasForm("are|were")) {
            match = match.withCorrector(NodeCorrector.replace(article, "any"));
          }
          // With no singular copula, the plural agreement fix is used, or simple article removal
          // when AgreementSet finds none.
          if (pluralize.matches(head)) {
            NodeCorrector toPlural = changeNumber(head, Number.plural);
            match = match.withCorrector(toPlural != null ? toPlural : NodeCorrector.replace(article, ""));
          }
          return CommonPatterns.highlightWithTrailingSpace().match(article, match);
        })
          .includeIntoReport()
          .and(NodePattern.markedNodeMatches("PluralNoun", N.message("Indefinite articles should not be used with plural nouns like '$_'").includeIntoReport()))
      );
  }

  /**
   * Suggests a possessive or "the" for the object of praise-type verbs. "thank him for help"
   * points to "his help", with the pronoun or human noun after the verb as antecedent. "own"
   * objects like "they sold own house" get the subject's possessive.
   */
  private static NodePattern usePossessiveDeterminer() {
    NodePattern verbsForOblRelatesToObj = N.lemma("thank|praise|commend|respect|applaud|excuse|blame");
    NodePattern verbsOnOblRelatesToObj = N.lemma("congratulate");
    NodePattern possessiveDeterminerFromObj = N.afterHead().onlyPos("NN")
      .andOr(
        N.withHead(verbsForOblRelatesToObj).withDependent("case", N.form("for")),
        N.withHead(verbsOnOblRelatesToObj).withDependent("case", N.form("on")))
      .withHead("obl", N.withDependent("obj", N.afterHead()
        .andOr(N.pos("PRP_.+"), N.pos("NNS?").and(Semantics.Animacy.humanLike.pattern))
        .markAs(Antecedent)))
      .noDependents("amod", CommonPatterns.possiblySkipDown("advmod", N.form("so|such")))
      .noDependents("compound", N.pos("VBG"))
      .andNot(N.withPrevSibling(NodePattern.PUNCT))
      .and(forcePossessive(NodePointer.marked(Antecedent)))
      .and(forceThe())
      .message("A determiner might be missing before '$_'");
    NodePattern itsOwnNoun = N.withDependent("amod", N.form("own"))
      .withHead("obj", CommonPatterns.skipUp("xcomp",
        N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.or(
          N.pos("NNS").withDependent("acl:relcl", N.withDependent("nsubj:pass", N.pos("PRP_S.+").markAs(Antecedent))),
          N.pos("PRP_.+|NNS?").markAs(Antecedent)
        ))
      ))
      .and(forcePossessive(NodePointer.marked(Antecedent)))
      .message("A possessive determiner might be missing before 'own'");
    return NodePattern.or(possessiveDeterminerFromObj, itsOwnNoun);
  }

  /**
   * Marker name shared by the possessive patterns and forcePossessive.
   */
  private static final String Antecedent = "Antecedent";

  /**
   * "He is doctor": a predicate noun after a copula, with a pronoun, proper-noun, letter-word,
   * "this" or salutation subject, gerund subject or expletive. It gets "a"/"an" and "the".
   * Optional fixes cover a past participle, a missing "to" and "it's" to "its". Uncountable nouns,
   * time phrases, possible verbs, capitalized predicates and set phrases are excluded.
   */
  private static NodePattern xIsNoun() {
    // Salutations with optional period; with a capitalized flat name they count as the subject.
    NodePattern salutation = N.form("(mr|mr?s|dr|prof)\\.?");
    NodePattern uncountable = Semantics.possiblyUncountableForm.andNot(Semantics.definitelyCountable);
    // A predicate that is likely a verb: a base verb with an object or a clausal complement with a
    // subject, or a noun that can also be a past-tense verb.
    NodePattern couldBeVerb = NodePattern.or(
      N.potentialPos("VB").andOr(
        N.withDependent("obj"), // "a cupcake tastes"
        N.withDependent("ccomp").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.noForm("it|this"))
      ),
      N.pos("NN").potentialPos("VBD")
    );
    // "lack" or "list" with a present copula like "are"; likely a verb phrase.
    NodePattern unlikelyWithAmAre = N.form("lack|list").withDependent("cop", N.onlyPos("VBP"));
    // Time adverbials such as "next week" (alone or after "as") and "half past".
    NodePattern timeIndication = NodePattern.or(
      possibleTimeIndication.andOr(N.withDependent("mark", N.form("as")), N.noDependents(N.afterHead())),
      N.inFormSequence(0, "half", "past")
    );
    // Two andOr groups follow. The first picks the indefinite article, or only "the" for "only"
    // with a relative clause and for suggestOnlyThe nouns. The second picks "the", unless the noun
    // has a non-ordinal adjective or a comparative "so/as" adjective. With "Most", "a"/"an" is
    // computed from the noun itself and "the" is inserted as well.
    return NodePattern.or(
      N.withDependent("nsubj", NodePattern.or(
                        CommonPatterns.letterWord.noPos(), N.pos("NNP|PRP"), N.form("this"),
                        salutation.withDependent("flat", CommonPatterns.capitalizedMiddle)
                      ).
                      beforeHead()
           ),
      N.withDependent("csubj", N.pos("VBG")),
      N.withDependent("expl")
    )
      .withDependent("cop", NodePattern.not(mistypedSpecifier).beforeHead().andNot(EnglishTreePatterns.clausalCopula).markAs("Cop"))
      .andNot(N.withDependent("amod", CommonPatterns.possiblySkipDown("amod", superlative)))
      .andNot(timeIndication)
      .noDependents("cop", EnglishTreePatterns.itsConfusion)
      .noDependents("amod|compound", NodePattern.or(
        N.directlyAfter(CommonPatterns.HYPHEN_NODE),
        N.directlyBefore(CommonPatterns.HYPHEN_NODE)))
      .noDependents("flat|case")
      .andOr(
        N.withDependent("amod|advmod",
             N.directlyBeforeHead().potentialPos("RB").andOr(
               N.withDependent("advmod", superlative.markAs("Most")),
               only.withHead(N.noPos("JJ.*")).markAs("Only")
             )
        ),
        N.noDependents("advmod", N.noPos("WRB"))
          .andNot(EnglishTreePatterns.unlikelyToBeNoun.potentialPos("JJ|VBG"))
      )
      .andNot(CommonPatterns.capitalizedMiddle.noDependents(N.after("Cop").andNot(NodePattern.PUNCT))) // "she is Catholic"
      .andNot(CommonPatterns.capitalizedMiddle.andOr(
        N.label(".*"),
        N.withDependent("compound", N.label("PERSON")),
        N.withDependent("conj", CommonPatterns.capitalizedMiddle.pos("NNP"))
      ))
      .andNot(noArticleSource)
      // "Water is cold"
      .andNot(uncountable)
      .andNot(N.withNeighbor(1, N.pos("VB[NG]")).withNeighbor(2, uncountable))
      .noForm("president|part|able|family|bout|popular")
      .andNot(couldBeVerb)
      .andNot(N.withHeadRelation("parataxis").directlyAfter(CommonPatterns.noSpaceHyphen))
      .andNot(unlikelyWithAmAre)
      .andNot(bareCoordination)
      .andNot(CommonPatterns.possiblySkipDown("compound", N.withDependent("nummod")))
      .andNot(N.inFormSequence(0, "proof", "against"))
      .andNot(N.inFormSequence(0, "subject", "to"))
      .andNot(N.inFormSequence(0, "neck", "and", "neck"))
      .andNot(N.sameWordAs(2).withNeighbor(2, N.withDependent("case")))
      .andOptionally(
        N.noDependents("acl:relcl").noDependents("nmod", N.withDependent("case", N.form("of")))
          .andNot(EnglishTreePatterns.unlikelyToBeVerb)
          .andNot(EnglishValences.definitelyIntransitive.withDependent("nsubj",
                                                                      N.noForm("it")))
        .and(forcePastParticiple()))
      .andOptionally(
        EnglishTreePatterns.unlikelyToBeNoun.withDependent("amod", N.directlyBeforeHead().noPos("RB|ORD")).correct(NodeCorrector.insertBefore("to "))
                        .markAs("MissingTo")
      )
      .andOptionally(N.withHeadRelation("ccomp")
        .withPhraseStart(N.inFormSequence(0, "it", EnglishTreePatterns.apostropheS.getFormRegex())
          .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "its"))))
      .andOr(
        NodePattern.markedNodeMatches("Most", N).and(NodePattern.custom((noun, m) -> m.withCorrector(NodeCorrector.insertBefore(noun, getIndefiniteArticle(noun.form()) + " ")))),
        NodePattern.markedNodeMatches("Only", N).withDependent("acl:relcl"),
        suggestOnlyThe,
        forceA()
      )
      .andOptionally(
        N.withDependent("amod", N.withDependent("advmod", N.form("quite").and(forceA())))
      )
      .andOr(
        NodePattern.markedNodeMatches("Most", N.correct(NodeCorrector.insertBefore("the "))),
        NodePattern.markedNodeMatches("Only", N.includeIntoReport().correct(NodeCorrector.insertBefore("the "))),
        N.withDependent("amod", N.noPos("ORD|RB"))
          .noDependents("cop", N.pos("VBD")),
        withComparativeAdj,
        forceThe()
      ).trace("X is noun");
  }

  /**
   * Reorders "all of kinds" into "of all kinds". The "all" and "of" marks swap their texts, so
   * "toys all of colors" becomes "toys of all colors". Only a lowercase plural with conj, case and
   * amod dependents qualifies.
   */
  private static NodePattern ofAllKinds() {
    NodePattern allBeforeOf = N.form("all").directlyBefore("Of").includeIntoReport().markAs("All");
    return N.pos("NNS").andNot(CommonPatterns.upperCase).andNot(CommonPatterns.capitalizedMiddle)
      .withDependent("case", N.form("of").markAs("Of").includeIntoReport())
      .andOr(
        N.withHead("nmod|obl.*", allBeforeOf.withHead("dep|nmod|appos", N.pos("NNS"))), // things of all kinds and sizes
        N.withHead("nmod", N.pos("NNS")).withPrevSibling(allBeforeOf)
      )
      .withOnlyDependents(N.withHeadRelation("conj|case|amod"))
      .trace("things of all kinds")
      .correct(NodeCorrector.replace(NodePointer.marked("All"), "of").join(NodeCorrector.replace(NodePointer.marked("Of"), "all")));
  }

  /**
   * "some of students" becomes "some of the students", or drops "of" for "some students". "sudden"
   * gets "a" instead ("all of a sudden"). A quantifier already under "the" is skipped, as are
   * abstract or time nouns after "all"/"most".
   */
  private static NodePattern partitiveOf() {
    NodePattern allowWithoutThe = NodePattern.or(
      N.form("humanity|humankind|mankind|life|creation|civilization|nature|time|space|eternity|reality|existence|heaven|hell|society|history|"+Semantics.disciplines),
      Semantics.sport,
      Semantics.timeUnits.pos("NN").withDependent("amod", N.form("last")),
      N.inFormSequence(1, "high|middle|secondary|primary", "school"), N.form("congress")
    );
    return N.pos("NNS?").andNot(CommonPatterns.upperCase).andNot(CommonPatterns.capitalizedMiddle)
            .withDependent("case", N.form("of").markAs("Of").includeIntoReport())
            .withHead("nmod|obl.*", N.form("several|few|many|most|some|all").directlyBefore("Of").includeIntoReport()
                        .noDependents("det", N.form("the")))
            .noDependents("cc:preconj")
            .noDependents("amod", N.form("such"))
            .noDependents("compound", N.noPos())
            .noPos("CD")
            .andNot(allowWithoutThe.withHead("nmod|obl.*", N.form("all|most").noHeadRelation("obl:tmod")
              .andNot(EnglishTreePatterns.oblWithoutCase)))
            .andOr(N.form("sudden").and(forceA()), forceThe().correct(NodeCorrector.replace(NodePointer.marked("Of"), "")));
  }

  /**
   * "outside of house" and "on outside" take "the". This covers inside/outside with an "of" phrase
   * not naming a place, team or time, adjective-modified singular forms, "on" siblings, and
   * "insides" outside the "with soft insides" patterns. "outside of the box" as an adverb and
   * conjuncts of determined nouns are excluded.
   */
  private static NodePattern insideOutside() {
    NodePattern ofPlaceTime = NodePattern.or(N.label("ORGANIZATION|GEO_POLITICAL_ENTITY"),
                                             Semantics.geographicalRegions,
                                             N.lemma("area|zone|space|project|directory|team|company|class(room)?|school|academ(y|ia)|prison|office|marriage|context|setting|panel|that|network"),
                                             N.form("hours")
                                             );
    NodePattern outsideOfTheBox = N.inFormSequence(0, "outside", "of", "the", "box").withHeadRelation("advmod");
    return N.lemma("(in|out)side").noHeadRelation("ccomp")
      .andOr(
        CommonPatterns.possiblyConj(N.withDependent("obl|nmod", N.withDependent("case", N.form("of"))
            .andNot(ofPlaceTime.trace("unlikely to be a noun"))
            .noForm("it")
            .andNot(EnglishTreePatterns.demonstratives)
            .trace("the outside of X"))
        ).noDependents("cop|aux|aux:pass"),
        QuantifierNounCompatibility.definitelySg.withDependent("amod").trace("shiny outside"),
        N.withPrevSibling(N.form("on")).noDependents().trace("on the outside"),
        N.form("insides").noHeadRelation("advmod|<unk>")
          // "food with soft insides"
          .andNot(CommonPatterns.possiblyConj(N.withDependent("case", N.form("with")).withDependent("amod")).trace("with soft insides"))
          .andNot(N.withPrevSibling(N.withDependent("case", N.form("with")).withDependent("amod"))
                    .trace("foods with hard outsides but soft insides"))
      )
      .andNot(outsideOfTheBox)
      .and(forceThe())
      .andNot(N.withHead("conj", NodePattern.or(NodePattern.not(noDeterminerDependent), N.noPos("NN.*"))));
  }

  /**
   * Nouns that need an article by word list or context, are definitely singular and are not
   * allowed bare. "so"-adjective phrases get their own fix.
   */
  private static NodePattern missingGeneralCase() {
    NodePattern onlyThe = NodePattern.or(
      suggestOnlyThe,
      Semantics.scaleSynonyms.directlyBefore(N.form("of")),
      N.withDependent("amod", NodePattern.or(N.label("NATIONALITY_OR_GROUP"), N.form("same")))
    );
    // Subject of a finite verb tagged singular.
    NodePattern agreesWithSingularVerb = N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
                                                    NodePattern.custom(n -> Number.verbNumber(EnglishTreePatterns.findFiniteVerb(n)) == Number.singular));
    // A job title inside "position/post/duty of", as in "the post of Mayor", may stay bare.
    NodePattern professionalPosition = N.pos("NN").lemma("artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee|farmer|soldier|student|teacher|admin(istrator)?|" +
      "professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|" +
      "blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|careerist|governor|warden|" +
      "principal|harbormaster|conductor|officer|captain|superintendent|senior|official|philosopher|logician|scientist|" +
      "architect|dean|mayor|specialist|analyst|notary|registrar|clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|" +
      "lecturer|representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador|nurse|midwife|secretary|master|bachelor|associate|" +
      "member|head|leader|chief|speaker")
      .withHead("nmod", N.lemma("position|post|duty")).withDependent("case", N.form("of"))
      .trace("the post of Mayor");
    // The andOr groups offer an indefinite article, "the", and a plural form. Alternatives like
    // onlyThe, lot, scaleSynonyms, singularCopulaHead or a singular verb stand beside forceA,
    // forceThe and toPlural, so those nouns pass a group without its corrector. "lot of" becomes
    // "lots".
    return NodePattern.or(requiresArticle.formPattern, Semantics.requiresArticleInContext)
      .and(QuantifierNounCompatibility.definitelySg)
      .andNot(allowMissingArticle)
      .andNot(N.potentialPos("VB").withDependent("aux"))
      .andNot(CommonPatterns.severalDependents("case").withDependent("case", N.noPos()))
      .andNot(lot.directlyAfter(N.pos("JJ")))
      .andNot(N.form("center|centre").withDependent("compound", N.label("GEO_POLITICAL_ENTITY")))
      // "the post of Mayor"
      .andNot(professionalPosition)
      .andOr(soAdjNoun(),
             N.andOptionally(N.withHeadRelation("acl:relcl").and(forcePastParticiple())).andOr(
              onlyThe, forceA()
             ).andOr(
               Semantics.anyGroup.and(EnglishTreePatterns.isSubjectOfExpl.withHead(N.form("are"))),
               lot,
               Semantics.scaleSynonyms.noDependents("nmod"),
               forceThe()
             ).andOr(
               singularCopulaHead, onlyThe,
               lot.directlyBefore(N.form("of")).correct(NodeCorrector.replace("lots")),
               Semantics.scaleSynonyms,
               agreesWithSingularVerb,
               Semantics.possiblyNumberDelegatingGroup.and(Number.withOfNmod),
               toPlural
             )
      );
  }

  /**
   * "so big problem" offers "so big a problem", "such a big problem" and "such big problems".
   */
  private static NodePattern soAdjNoun() {
    return N.withDependent("amod", N.beforeHead().directlyAfter(N.form("so").markAs("So"))
                                    .withPhraseEnd(N.markAs("AdjEnd"))
      ).and((noun, match) -> {
        Node so = match.getMarkedNode("So");
        // Only when the noun is in the hierarchy of "so", i.e. "so" belongs to this noun phrase.
        if (!so.hierarchy().has(noun)) return null;

        Node adjEnd = match.getMarkedNode("AdjEnd");
        // Article for the word after the adjective phrase; inserted after the adjective: "so big a
        // problem".
        String adjEndArticle = getIndefiniteArticle(adjEnd.nextNode());
        if (adjEndArticle != null) {
          match = match.withCorrector(NodeCorrector.insertAfter(adjEnd, " " + adjEndArticle))
                       .withReportedNode(adjEnd.neighbor(1));
        }

        // Article for the word after "so"; "so" becomes "such a": "such a big problem".
        String suchArticle = getIndefiniteArticle(so.nextNode());
        if (suchArticle != null)  {
          match = match.withCorrector(NodeCorrector.replace(so, "such "+suchArticle))
                       .withReportedNode(so);
        }
        // With a plural form, "so" becomes "such" and the noun is pluralized together.
        NodeCorrector toPlural = changeNumber(noun, Number.plural);
        if (toPlural != null) {
          match = match.withCorrector(NodeCorrector.replace(so, "such").join(toPlural))
                       .withReportedNodes(so, noun);
        }
        return match;
      });
  }

  private static final NodePattern toPlural = NodePattern.custom((node, match) -> match.withCorrector(changeNumber(node, Number.plural)));
  /**
   * Joins AgreementSet's alternative number changes with or, or returns null when there are none.
   */
  @Nullable
  private static NodeCorrector changeNumber(Node node, Number to) {
    return StreamEx.of(new AgreementSet(node, to).changeNumber().getLeft()).reduce(NodeCorrector::or).orElse(null);
  }

  /**
   * Collects specific missing-article cases. Most require nounWithoutDeterminer, and
   * countable-only cases also require singularCountableNoun. Decades, "came to rescue" and
   * adjective-as-group nouns are checked separately.
   */
  private static NodePattern missing() {
    // "same" as an argument, as in "at same time", gets "the".
    NodePattern sameNoun = N.form("same")
                            .withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                            .and(forceThe());
    // "main reason" becomes "the main reason". "main" must have no dependents and no earlier
    // modifier; "memory"/"usage" and allowed contexts are excluded.
    NodePattern theBeforeMain = N.pos("NN").
      withDependent("amod", N.form("main").noPos("NNP").noDependents(".*").markAs("Main"))
      .noForm("memory|usage")
      .andNot(allowMissingArticle)
      .noDependents("amod|compound", N.before("Main"))
      .and(forceThe());
    // "in main" becomes "in the main", outside quotes.
    NodePattern inTheMain = N.form("main").withDependent("case", N.form("in"))
                             .andNot(CommonPatterns.insideQuotes)
                             .and(forceThe());
    // "came to rescue" becomes "came to the rescue"; "comes to his rescue" has an obj and is kept.
    NodePattern comeToRescue =
      N.inFormSequence(2, "comes?|coming|came", "to", "rescue").noDependents("obj") // ok, comes to his rescue
        .and(forceThe());
    NodePattern uncountable = NodePattern.or(
      Semantics.possiblyUncountableLemma.andNot(Semantics.definitelyCountable),
      possiblyUncountableDeverbalNouns);
    // Nouns after "above/below", "following/aforementioned", "last/next" with a copula,
    // "appropriate" or "necessary", and "above-mentioned". These get "the", and a plain NN with a
    // "be" copula also gets "a".
    NodePattern theAdjNoun = NodePattern.or(
      NodePattern.or(
        N.withDependent("amod", N.form("below|above").directlyBeforeHead().markAs("Adj")
                          .andNot(CommonPatterns.capitalizedMiddle)
                          .andNot(N.inFormSequence(0, "above", "average"))
                  ).andNot(N.withHead(N.lemma("year"))),
        N.withDependent("amod|acl", N.form("following|aforementioned|aforesaid|foregoing|forenamed")
                          .beforeHead()
                          .markAs("Adj")
                          .andNot(CommonPatterns.capitalizedMiddle)
                 ),
        N.withDependent("amod", N.form("last|next").markAs("Adj"))
          .andNot(possibleTimeIndication)
          .withDependent("cop"),
        N.withDependent("amod", N.form("appropriate").markAs("Adj"))
          .noPos("NNS|VBG")
          .andNot(uncountable),
        N.withDependent("amod", N.form("necessary").markAs("Adj"))
          .withHeadRelation("nsubj(:pass)?|obj")
          .noDependents("compound")
          .andNot(uncountable)
      ).message("'$Adj' usually goes with an article"),
      N.withDependent("amod", N.inFormSequence(2, "above", "-", "mentioned|named").markAs("Adj"))
        .message("'above-$Adj' usually goes with an article")
    ).noLemma("one")
      .andNot(N.directlyAfter(CommonPatterns.HYPHEN_NODE))
      .noDependents("amod", N.form("(an)?other"))
      .andNot(N.withDependent("amod", CommonPatterns.firstWord.pos("NNP")))
      .andNot(N.pos("NNS").withDependent("amod", N.form("following")).withNextSibling(N.pos("VBZ")))
      .andOptionally(N.pos("NN").withDependent("cop", N.lemma("be")).noDependents("amod", N.form("last|next"))
                       .and(forceA()))
      .and(forceThe())
      .trace("the adj noun");
    // "table below" becomes "the table below". "below/above" must follow a plain noun and not be
    // last or before a number. Numbered nouns, conjuncts and objects of imperatives are excluded.
    NodePattern theNounAdvmod =
      N.onlyPos("NNS?").noPotentialPos("RB")
        .withDependent("advmod", N.form("below|above").afterHead()
          .andNot(CommonPatterns.capitalized)
          .andNot(CommonPatterns.lastToken)
          .andNot(CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE.noSpaceAfter(), CommonPatterns.withNumberLikeForm))
        )
        .andNot(Number.withPossibleCcTypo)
        // "Figures 5a and 5b below"
        .andNot(possiblyNounWithNumber.trace("Figures 5a and 5b"))
        .andNot(SubjectVerbAgreement.hasClauseCompoundAmbiguity)
        .noHeadRelation("conj")
        .andNot(CommonPatterns.skipUp("obj", EnglishTreePatterns.imperativeVB))
        .and(forceThe());
    // "without car" becomes "without a car". "the" is also offered when the noun has an of/for
    // nmod or comes before "for".
    NodePattern withoutANoun = NodePattern.or(
      N.withDependent("case", CommonPatterns.possiblySkipDown("conj", N.form("without"))),
      N.directlyAfter(N.form("without").withHeadRelation("mark")).withHeadRelation("nsubj")
    ).andNot(allowMissingArticleAfterWithout)
      .andNot(N.withHead(Semantics.generalTruth).andNot(requiresArticle.formPattern))
      .and(forceA())
      .andOptionally(NodePattern.or(
        N.noForm("lot")
          .withDependent("nmod", N.withDependent("case", N.form("of|for"))),
        N.directlyBefore(N.form("for").andOr(N.withHeadRelation("case"), prepositionsInNounCoordination))
      ).and(forceThe()));
    // "don't have car" or "never had car" gets "a", plus "the" when modified by "necessary".
    NodePattern negatedPossession = N.withHead("obj", NodePattern.or(EnglishTreePatterns.negated.form("have"),
      N.inFormSequence(1, "never", "had|miss(es)?")))
      .andNot(CommonPatterns.capitalizedMiddle)
      .noForm("class|any.*")
      .andNot(mealNames)
      .andNot(possiblyUncountableDeverbalNouns)
      .noDependents("amod", N.form("enough"))
      .andOptionally(N.withDependent("amod", N.form("necessary")).and(forceThe()))
      .and(forceA());
    String suggestIndefiniteObject = "give|provide|see|get|have";
    // "chance to win" gets "a", and also "the" unless it is the object of
    // give/provide/see/get/have. It is skipped under negation.
    NodePattern aChanceTo = N.form("chance")
      .withDependent("acl", EnglishTreePatterns.withToMark)
      .withHead(N.noDependents("advmod", EnglishTreePatterns.negation))
      .and(forceA())
      .andOptionally(NodePattern.not(
        N.withHead("obj", N.lemma(suggestIndefiniteObject))
      ).and(forceThe()));

    // A first-word past participle whose only dependent is this noun; likely an adjective
    // misparsed as the verb.
    NodePattern withAmodMisparsedAsObjHead = N.markAs("Obj")
      .withHead("obj", CommonPatterns.firstWord.pos("VBN").withOnlyDependents(N.alreadyMarkedAs("Obj")));
    // "ability to", "right to" and similar nouns in argument roles with no determiner get "the".
    // "a" is added when the noun is the object of give/provide/see/get/have/miss not negated.
    NodePattern theAbstractNounTo =
      N.form("ability|right|opportunity|power|time|capacity|courage|need")
        .and(CommonPatterns.skipConjUp(N.withHeadRelation("i?obj|obl|nmod").noDependents("det|nmod:poss")))
        .andOr(
          N.withDependent("acl", EnglishTreePatterns.withToMark),
          N.withNextSibling(EnglishTreePatterns.withToMark.withHeadRelation("advcl"))
        )
        .noDependents("case", N.form("of"))
        .andNot(N.directlyAfter(N.lemma("not")))
        .andNot(withAmodMisparsedAsObjHead)
        .andOptionally(N.withHead("obj", N.lemma(suggestIndefiniteObject + "|miss").andNot(EnglishTreePatterns.negated)).and(forceA()))
        .and(forceThe());
    // "participation of X" gets "the". "limitation" with a countable nmod also gets "a", as does a
    // noun under have, a modal or "be".
    NodePattern theDeverbalNounOf = NodePattern.or(
      N.form("participation|provision").noDependents("case", N.form("of|by")),
      N.form("limitation").andOr(N.withDependent("nmod", singularCountableNoun).and(forceA()),
                   EnglishTreePatterns.compound))
      .noHeadRelation("conj")
      .andNot(CommonPatterns.firstPhrase.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .withDependent("nmod", N.withDependent("case", N.form("of")))
      .andOptionally(CommonPatterns.skipUp("compound", N.withHead("nsubj|obj", NodePattern.or(N.lemma("have"), EnglishTreePatterns.withModal,
        N.withDependent("cop|aux|aux:pass", N.lemma("be"))))).and(forceA()))
      .and(forceThe());
    // "help poor" becomes "help the poor". The adjective, possibly conjoined with "poor", must
    // head an argument noun with no earlier determiner or modifier, no entity label and no
    // following unknown word.
    NodePattern theAdjectiveAsGroupNoun =
      Semantics.adjectivesPossiblyDenotingGroups
        .andOr(
          N.form("poor").withHead("conj", N.markAs("Head")),
          N.markAs("Head")
        )
        .and(NodePattern.markedNodeMatches("Head", N.pos("NN").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod")
          .noPos("NNP"))
          .noDependents("case", N.form("as|since"))
          .noDependents("det|nmod:poss|amod", N.beforeHead())
          .noDependents("conj", N.noPos("JJ")))
        .noDependents(N.afterHead().noPos().and(CommonPatterns.letterWord))
        .noLabel(".*")
        .andNot(CommonPatterns.lastToken)
        .andNot(CommonPatterns.capitalizedMiddle)
        .and(forceThe());
    // "means to" as the object of a verb gets "the".
    NodePattern theMeansTo =
      N.form("means").withHead("obj", N.pos("VB.*"))
        .withDependent("acl", EnglishTreePatterns.withToMark)
        .noDependents("amod")
        .and(forceThe());
    // "such problem" becomes "such a problem", or "such problems" when no singular copula agrees.
    // "such as" relatives, set phrases, repeated nouns and deverbal nouns are excluded.
    NodePattern suchANoun = N.pos("NN")
                             .noHeadRelation("nmod:poss")
                             .noForm("text")
                             .and(CommonPatterns.possiblySkipDown("amod", N.withDependent("amod|advmod|det", N.form("such").noDependents("conj"))))
                             .markAs("SuchNoun")
                             .andOr(N.directlyBefore(N.form("as").withHead("case", N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))), forceA())
                             .andOr(
                               singularCopulaHead,
                               toPlural
                             )
                             .andNot(N.withDependent("case", N.form("in")).form("detail|shape"))
                             .andNot(N.withHead(N.withPrevSibling(
                               NodePattern.or(N.sameWordAs("SuchNoun"), N.withPhraseEnd(N.sameWordAs("SuchNoun"))))))
                             .andNot(N.inFormSequence(2, "of", "such", "period"))
                             .andNot(N.withDependent("case", N.form("of")).withHead("nmod",
                                                                                    N.withDependent("nummod")))
                             .andNot(N.directlyBefore(N.inFormSequence(0, "as", "to|that").withHead("mark", EnglishTreePatterns.verbalClause)))
                             .andNot(possiblyUncountableDeverbalNouns);
    // "hit him in face" becomes "in the face". The body part must follow its head with "in/for",
    // or have an "of" phrase with an animate owner, or appear in "with naked eye".
    NodePattern bodyParts = N.lemma("face|arm|leg|hand|head|eye|ear|nose|mouth|lips|teeth|tongue|neck|chest|belly|hip|shoulder|elbow|wrist|finger|thumb|back|spine|heart|stomach|throat|" +
      "forehead|chin|cheek|jaw")
      .andNot(CommonPatterns.capitalizedMiddle)
      .noDependents("case", N.form("as"))
      .andOr(
        N.afterHead()
          .markAs("BodyPart")
          .withDependent("case", N.pos("IN").form("in|for").markAs("Case"))
          .andOr(
            N.withHead("obl", N.pos("VB.*").withDependent("obj|aux:pass")),
            N.withHead("nmod", N.pos("NNS?").withHeadRelation("obj")
              .andNot(N.sameWordAs("BodyPart"))
            ).withOnlyDependents(N.alreadyMarkedAs("Case"))
          ),
        N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:npmod|:tmod)?")
          .withDependent("nmod", N.withDependent("case", N.form("of"))
            .andNot(Semantics.Animacy.inanimate.pattern)),
        N.inFormSequence(2, "with|by|to", "naked", "eye")
      ).trace("body parts")
      .and(forceThe());
    // Optional century digits, a digit, then 0: "1990" matches as "19" plus "90", and "90" alone
    // matches.
    String decadePattern = "([12]\\d)?\\d0";
    // "in 1990s" becomes "in the 1990s"; "90's" and "sixties" also count. Decades are skipped when
    // earned, when the object of a change verb with "to", after a hyphen range, or when already
    // determined.
    NodePattern decades = NodePattern.or(N.formCaseSensitive("(mid-)?" + decadePattern + "s"),
                                         N.form(decadePattern).noSpaceAfter().directlyBefore(EnglishTreePatterns.apostropheS),
                                         N.lemma("twenty|thirty|fou?rty|fifty|sixty|seventy|eighty|ninety").pos("NNS"))
                              .andOr(
                                CommonPatterns.possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl(:npmod|:tmod)?|nmod")),
                                N.withHead("compound", EnglishTreePatterns.apostropheS),
                                 NodePattern.ROOT,
                                N.withHead("nmod:poss", N.lemma("beginning|end")).withDependent("case", N.form("of")).trace("misparsed nmod")
                              )
                              .noDependents("cop|aux|aux:pass", N.directlyBeforeHead())
                              .noLabel(".*")
                              .andNot(N.withHead("obj", N.lemma("earn|gain")))
                              .andNot(N.withDependent("case", N.form("to"))
                                        .withHead(N.lemma("increase|decrease|fluctuate|double|decline|dwindle|shrink|diminish|raise|lower|reduce")))
                              .noDependents("case", CommonPatterns.HYPHEN_LIKE_NODE.trace("1950s - 1960s")) // e.g., "between the 1950s -- 1960s"
                              .andNot(N.directlyBefore(CommonPatterns.noSpaceHyphen))
                              .andNot(CommonPatterns.possiblyConj(N.withDependent("det|nmod:poss")))
                              .and(forceThe());

    // The nounWithoutDeterminer group comes first; decades, rescue and adjective-group patterns
    // follow without that gate.
    return NodePattern.or(nounWithoutDeterminer.andOr(
      theBeforeMain.includeIntoReport().message("'The' seems to be missing before 'main'"),
      insideOutside().includeIntoReport().message("'The' seems to be missing before the '$_'"),
      theAdjNoun,
      usePossessiveDeterminer(),
      theDeverbalNounOf.includeIntoReport().message("An article seems to be missing before '$_ of'"),
      singularCountableNoun.includeIntoReport().andOr(
        suchANoun.message("An article seems to be missing after 'such'"),
        xIsNoun().message(MISSING_ARTICLE),
        sameNoun.message("'The' seems to be missing before 'same'"),
        inTheMain.message("'The' seems to be missing before 'main'"),
        aChanceTo.message("An article seems to be missing before 'chance to'"),
        theAbstractNounTo.message("An article seems to be missing before '$_ to'"),
        withoutANoun.message("'Without' typically requires an article"),
        negatedPossession.message("Negative constructions typically go with an article"),
        missingGeneralCase().message("'$_' usually goes with an article")
      ),
      bodyParts.message(MISSING_ARTICLE),
      theNounAdvmod.message("'The' seems to be missing before the noun"),
      theMeansTo.message("'The' seems to be missing before 'means'"),
      ofAllKinds().message("Use 'of all $_' to describe a diverse group"),
      partitiveOf().withHead(N.message("'The' seems to be missing after '$_ of'"))
    ),
    decades.message("Use 'the' with decades"),
    comeToRescue.message("'The' seems to be missing before 'rescue'"),
    theAdjectiveAsGroupNoun.message("'The' seems to be missing before '$_'"));
  }

  /**
   * Flags articles with no noun following them: before punctuation, before a preposition, before a
   * bare adjective, or "the" for "they/there/then". Many exclusions cover list items, variables,
   * letters, abbreviations, operators and "the more". DANGLING_MSG is set unless a message already
   * exists.
   */
  private static NodePattern dangling() {
    // An "a" that works as a list label, not an article.
    NodePattern aListItem = N.form("a").and(node -> {
      Node next = node.nextNode();
      Node prev = node.prevNode();
      if (next == null) return true; // "..., a"
      if (prev == null && next.hasForm("\\.")) return true; // "a ." as a list item
      // "a)" counts as a label only when something follows the parenthesis.
      return next.hasForm("\\)") ? next.nextNode() != null
                                 : false;
    });
    // An article whose adjective may omit a repeated noun, as in conjunctions, appositions or obl
    // siblings, so "an" before it is fine.
    NodePattern possibleEllipsis = NodePattern.or(
      N.withHeadRelation("conj|appos"),
      N.withHeadRelation("obl|nmod|amod").andOr(
        N.withNextSibling(N.withHeadRelation("obl|amod|cc")),
        N.directlyBeforeHead().withHead(N.withDependent("cop"))
      ),
      N.markAs("Adj").beforeHead().withHead("amod|nmod", N.withDependent("det",
                                                           N.withNextSibling(N.pos("JJ.*").before("Adj")))),
      CommonPatterns.skipUp("nmod",
        N.withHead("obl|appos", N.withHeadRelation("obl|amod"))
      )
    );
    // "?" or "!" that is not the last word.
    NodePattern operator = NodePattern.not(CommonPatterns.lastWord).form("[?!]");
    NodePattern theComparative = N.form("the").directlyBefore(N.potentialPos("JJR"));
    // "the" before a comparative when an earlier token also matches, as in "the more, the better".
    NodePattern misparsedTheComparative = theComparative.and(n -> n.back().anyMatch(theComparative::matches));
    NodePattern symbolNPHead = NodePattern.PUNCT.noForm("[.!?]").andNot(PunctuationRules.commaLike).spaceBefore();
    NodePattern singleLetter = N.form("\\p{L}");
    // Spaced-out letters, counted forward from the node and backward past it. At the second letter
    // of "P A O L A", there are four forward and one backward, 5 > 3.
    NodePattern inSeparateLetterWord = NodePattern.custom(n -> n.forward().takeWhile(singleLetter::matches).count() +
                                                     n.back().skip(1).takeWhile(singleLetter::matches).count() > 3).trace("P A O L A");
    // A token between two colons.
    NodePattern oversplitCode = N.directlyBefore(N.form(":")).directlyAfter(N.form(":")).trace("oversplit code");
    // Skipped when an exclusion of kind Unknown lies strictly between the article's end and the
    // next token's start.
    NodePattern beforeUnknownExclusion = NodePattern.custom(n -> {
      Node next = n.nextNode();
      StubbedSentence stubbed = n.tree().stubbed;
      return next != null && stubbed != null &&
        stubbed.sentence().getExclusions().stream().anyMatch(e ->
          e.getKind() == Exclusion.Kind.Unknown && e.getOffset() > n.endOffset() && e.getOffset() < next.startOffset());
    }).trace("beforeUnknownExclusion");
    // The main alternatives are: "the" for "they/there/then", a non-det article (with removal when
    // it is goeswith/case), a det before a bare adjective, a det before a preposition, and an
    // article before punctuation.
    return N.form("an?|the")
      .andOr(
        theTheyThereThen(),
        N.noHeadRelation("det|amod|root|cc|aux|fixed|appos|compound")
         .andNot(N.withHead(N.pos("NN.?")).directlyBeforeHead())
         .andNot(N.withHead(oversplitCode))
         .andOptionally(N.withHeadRelation("goeswith|case").correct(NodeCorrector.replace(""))),
        N.withHead("det", Adjectives.anAdjectivePattern
                    .andNot(possibleEllipsis)
                    .andNot(CommonPatterns.lastToken)
                    .andOptionally(N.withDependent("cop")
                                    .noDependents("amod|nmod")
                                    .noDependents("obl", N.afterHead()
                                                          .withDependent("case", N.form("of")))
                                    .correct(NodeCorrector.replace(NodePointer.marked("An"), ""))
                    )),
        N.withHead("det", N.pos("IN").noForm("via")
          .noPotentialPos("RB|NN.?")
          .noPos("JJS")
          .noDependents(EnglishTreePatterns.compound.directlyBeforeHead())
          .andNot(CommonPatterns.capitalized)
          .andNot(N.directlyAfter(CommonPatterns.noSpaceHyphen))
        ).trace("det + IN"),
        N.form("an?").beforeHead().withHeadRelation("det")
          .andOr(
            N.directlyBefore(N.withHeadRelation("case")).
              withNextSibling(N.beforeHead().withHeadRelation("nummod")),
            N.withHead(N.pos("JJR")).directlyBefore(N.withHeadRelation("advmod"))
          )
          .correct(NodeCorrector.replace("")),
        N.withHeadRelation("det")
          .directlyBefore(N.form("[,.;!?]").markAs("Punct")
                            .andNot(operator)
                            .andNot(N.spaceBefore().noSpaceAfter())
                            .andOr(NodePattern.not(CommonPatterns.comma), PunctuationRules.unmandatedComma))
          .andOptionally(N.beforeHead().withHead("det", N.pos("NN.*|JJ.*").andNot(EnglishTreePatterns.unlikelyToBeNoun))
                           .correct(NodeCorrector.replace(NodePointer.marked("Punct"), "")).message("Don’t put a comma after '$_'"))
          .andOptionally(N.directlyAfter(N.form("and")).and(NodePattern.markedNodeMatches("Punct", N.form("[.,]").directlyBefore(CommonPatterns.letterWord)))
                           .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("Punct"), "then"))
                           .message("Did you mean 'then'?"))
      )
      .andNot(emphaticRepetition)
      .and((node, match) -> match.message() != null ? match : match.withMessage(DANGLING_MSG))
      .trace("dangling")
      .and(CommonPatterns.highlightWithTrailingSpace())
      .andNot(CommonPatterns.capitalizedMiddle)
      .andNot(N.directlyBefore(CommonPatterns.capitalizedMiddle).withHead(CommonPatterns.capitalizedMiddle.pos("NN.*")))
      .andNot(aListItem)
      .andNot(variableA)
      .andOr(
        N.noPos("SYM"),
        N.withHead("det", N.markAs("Head")).directlyBefore(CommonPatterns.comma)
          .withNeighbor(2, NodePattern.not(EnglishTreePatterns.quotations))
         )
      .andNot(N.directlyAfter(N.form("/"))) // "a/an"
      .andNot(N.directlyBefore(CommonPatterns.beforeSlash))
      .noHeadRelation("conj|flat|mark|nummod|list")
      .noDependents("conj|compound|nmod|fixed|list")
      .andNot(misparsedTheComparative)
      .andNot(inSeparateLetterWord)
      .andNot(N.directlyBefore(N.form("following")))
      .andNot(CommonPatterns.lastWord.withHead("dep|det|list|nmod|appos", CommonPatterns.skipUp("appos", NodePattern.ROOT.pos("NN.*"))))
      .andNot(N.form("the").directlyBeforeHead().withHead("nsubj", N.noPos()))
      .andNot(N.directlyBefore(NodePattern.or(EnglishTreePatterns.quotations, symbolNPHead, N.pos("JJ").directlyBefore(N.pos("ORD")))))
      .andNot(N.inFormSequence(0, "a", "\\.").noSpaceAfter().withNeighbor(2, CommonPatterns.capitalized.noSpaceBefore()).trace("abbreviation-like"))
      // "A: the two values"
      .andNot(N.formCaseSensitive("A").directlyBefore(CommonPatterns.colon))
      .andNot(N.withHead("det", NodePattern.or(
        Adjectives.adjsMissingNounPosTag,
        N.pos("JJ.*").directlyBefore(N.form(".*\\p{L}.*").noPos())
      )))
      .andNot(beforeUnknownExclusion)
      .andNot(N.before(N.withHeadRelation("flat")));
  }

  /**
   * "The are" becomes "They are" or "There are". "the" is the subject of a non-singular finite
   * verb, and "there" is offered when the head is "are/were". toThen turns "the" (with a comma)
   * into "then" before a coordinated clause.
   */
  static NodePattern theTheyThereThen() {
    NodePattern pluralCop = N.form("are|were");
    NodePattern there = N.withHead(NodePattern.or(NodePattern.or(N.pos("NN.*"), N.noPos().potentialPos("NN.*"))
                                        .withDependent("cop", pluralCop)
                                        .noDependents("det", N.form("the")),
                                      pluralCop
                                    ))
                           .correct(NodeCorrector.replace("there"));
    NodePattern toThen = N.beforeHead()
                           .withHead("nsubj|det",
                           EnglishTreePatterns.verbalClause.withHead("conj", EnglishTreePatterns.verbalClause.withDependent("nsubj")))
                           .andOr(
                             N.directlyBefore(CommonPatterns.comma.markAs("ThenEnd")),
                             N.markAs("ThenEnd")
                           )
                           .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("ThenEnd"), "then"));
    return N.form("the").andOr(
      N.withHead("nsubj|expl",
          NodePattern.custom(n -> Number.verbNumber(EnglishTreePatterns.findFiniteVerb(n)) != Number.singular)
            .noForm("need")
            .noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
        )
        .andOptionally(there)
        .correct(NodeCorrector.replace("they"))
        .andOptionally(toThen),
      toThen.message("Did you mean 'then'?")
    ).trace("theTheyThereThen");
  }

  /**
   * Handles "an" that is likely a typo: "and" between clauses or conjuncts, "a" before a
   * consonant-sound noun, or "Xc an" for "X can".
   */
  private static NodePattern anTypo() {
    NodePattern possiblyVerb = N.potentialPos("VB[DPZ]?").andNot(EnglishTreePatterns.unlikelyToBeVerb).noHeadRelation("cop|aux|aux:pass");
    NodePattern pastClause = NodePattern.or(N.potentialPos("VBD"), N.withDependent("cop|aux|aux:pass", N.pos("VBD")));
    // The clause before "an" must pair with the one after it: Verb2 has a subject, both are
    // gerunds, it is an xcomp, or both share tense.
    NodePattern clauseBeforeAn = NodePattern.or(
        possiblyVerb,
        EnglishTreePatterns.clause.noPos("W.*")
      )
      .andOr(
        NodePattern.markedNodeMatches("Verb2", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")),
        N.pos("VBG").and(NodePattern.markedNodeMatches("Verb2", N.pos("VBG"))),
        NodePattern.markedNodeMatches("An", N.directlyBeforeHead().withHead(N.withHeadRelation("xcomp"))),
        NodePattern.not(NodePattern.markedNodeMatches("Verb2", N.withHeadRelation("xcomp")))
        .andNot(pastClause.and(NodePattern.markedNodeMatches("Verb2", NodePattern.not(pastClause))))
        .andNot(NodePattern.not(pastClause).and(NodePattern.markedNodeMatches("Verb2", pastClause)))
      );
    NodePattern canVerb = N.pos("VB").includeIntoReport()
        .and(NodePattern.markedNodeMatches("Prev", N.form(".+c").markAs("C").includeIntoReport()))
        .and((node, match) -> {
          Node c = match.getMarkedNode("C");
          String withoutC = c.form().substring(0, c.form().length()-1);
          if (node.tree().treeSupport().tagToken(withoutC).hasPos(".*")) {
            return match.withCorrector(NodeCorrector.replaceNodes(c, c.neighbor(1), withoutC + " can"));
          }
          return null;
        })
        .message("The verb '$_' doesn’t seem to fit after 'an'");
    // The next word takes "a", and a clause before matches clauseBeforeAn. A noun gets the "a"
    // fix; anything else gets "Did you mean 'and'?" with "and". Both concede to other checkers.
    NodePattern aOrAnd = possiblyVerb.markAs("Verb2")
        .and(node -> "a".equals(getIndefiniteArticle(node.form())))
        .noDependents(N.before("An"))
        .andNot(subjectWithExpletive)
        .withNeighbor(-2, NodePattern.custom((prev, m) ->
          prev.hierarchy().takeWhile(n -> !n.isAfter(prev))
            .map(n -> clauseBeforeAn.match(n, m))
            .findFirst(Objects::nonNull)
            .orElse(null)))
        .includeIntoReport()
        .andOr(
          N.pos("NN").noPos("NNS").noDependents("ccomp|xcomp|advcl")
            .andNot(CommonPatterns.skipConjUp(N.withHeadRelation("xcomp")))
            .andNot(N.withHead("compound", N.pos("NNS")))
            .correct(NodeCorrector.replace(NodePointer.marked("An"), "a"))
            .message(aVsAnMessage("a")),
          N.message("Did you mean 'and'?"))
        .trace("aOrAnd")
        .correct(NodeCorrector.replace(NodePointer.marked("An"), "and"))
        .and((node, match) -> match.concedingToOtherGrammarCheckers());
    // A non-argument word after "an" whose head is a clause before "an".
    NodePattern clauseAfterAn = N.noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
        .markAs("Verb2").withHead(clauseBeforeAn.before("An"));
    NodePattern nounLike = N.pos("NN.*|PDT|PRP");
    NodePattern couldBeSubjectlessClause = NodePattern.ROOT.and(CommonPatterns.firstWord).potentialPos("VB.*");
    // The token before "an" is noun-like and not a first-word root that could be a verb.
    NodePattern npDirectlyBeforeAn =
      nounLike.alreadyMarkedAs("Prev").andNot(couldBeSubjectlessClause);
    // Coordination patterns where "an" sits between like items, as in "on an off" or "once an for
    // all". "an" becomes "and".
    NodePattern andConj = NodePattern.or(
      N.beforeHead().withHead("advmod", clauseAfterAn),
      N.pos("NN.*|CD|PRP.*").andOr(
        CommonPatterns.skipUp("nmod:poss|nummod", N.withHead("conj|appos", npDirectlyBeforeAn.andOr(
          N.withHeadRelation("i?obj|obl|nmod"),
          NodePattern.ROOT.withDependent("cop")
        ))),
        NodePattern.markedNodeMatches("Prev", N.form("this").withHead("nsubj.*", N.noDependents("cop", N.before("Prev"))))
      ),
      N.pos("VB[ZPD]").withHeadRelation("conj|xcomp")
        .and(NodePattern.custom(n -> CommonPatterns.haveSamePos(n, Objects.requireNonNull(n.head())))),
      N.pos("IN")
        .andOr(
          N.noDependents().withHead("case",
                               N.noHeadRelation("compound")
                                 .noDependents("cop|aux|aux:pass", NodePattern.not(N.alreadyMarkedAs("An")))
                                 .and(NodePattern.markedNodeMatches("Prev", N.noPos("IN")))
                              ).andNot(NodePattern.markedNodeMatches("An", NodePattern.or(N.withDependent("punct|cc"), N.withHeadRelation("det").afterHead()))),
          N.withHeadRelation("obl|conj").and(NodePattern.markedNodeMatches("Prev", N.potentialPos("IN|RB"))),
          N.withHeadRelation("advmod").directlyBefore(NodePattern.or(CommonPatterns.withNumberLikeForm, N.pos("CD")))
        ),
      CommonPatterns.skipUp("det", nounLike.withHead("nmod|conj|appos", npDirectlyBeforeAn)),
      only.withHead(N.sameWordAs("Prev")),
      N.form("even").withHead("advmod", NodePattern.or(
        N.withHeadRelation("conj"),
        CommonPatterns.skipUp("amod", NodePattern.or(
          N.withDependent("amod", N.alreadyMarkedAs("Prev")),
          N.withHead(npDirectlyBeforeAn.withDependent("amod"))
        )))),
      NodePattern.markedNodeMatches("An", mistypedAndInPhraseWithThe),
      N.inFormSequence(2, "once", "an", "for", "all"),
      N.inFormSequence(2, "on", "an", "off").withHeadRelation("case")
    ).and(NodePattern.markedNodeMatches("An", EnglishTreePatterns.typoReplacement("and")))
     .and((node, match) -> match.concedingToOtherGrammarCheckers())
     .trace("andConj");
    // "an" must follow a non-copula token and precede a word that is not capitalized mid-sentence.
    return N.form("an").includeIntoReport().markAs("An")
      .directlyAfter(N.noHeadRelation("cop").markAs("Prev"))
      .directlyBefore(NodePattern.not(CommonPatterns.capitalizedMiddle).andOr(aOrAnd, canVerb, andConj));
  }

  /**
   * An "a"/"an" parsed as a coordinating conjunction before a known word becomes "and".
   */
  private static NodePattern aToAnd() {
    return N.form("an?").andNot(N.directlyBefore(N.noPos()))
            .withHeadRelation("cc").correct(NodeCorrector.replace("and"))
            .andOptionally(N.form("a").and(CommonPatterns.highlightWithTrailingSpace()))
            .message("Did you mean 'and'?")
            .trace("aToAnd")
            .and((node, match) -> match.concedingToOtherGrammarCheckers());
  }

  /**
   * "and" before a vowel-initial noun parsed as its cc/det, in a "there is and apple"-like
   * subject, predicate or object position, becomes "an".
   */
  private static NodePattern andToAn() {
    return N.form("and").markAs("And").directlyBefore(N.form("["+vowels+"].+"))
            .withHead("cc|det", N.potentialPos("NN")
                                 .andOr(
                                        N.withHead("nsubj|conj", CommonPatterns.possiblySkipDown("cop", N.directlyBefore("And"))
                                                                   .withDependent("expl", EnglishTreePatterns.tHere)),
                                        NodePattern.ROOT.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
                                            .withDependent("cop", N.directlyBefore("And")),
                                        N.withHead("obj", N.pos("VB.*").directlyBefore("And")).andNot(
                                          NodePattern.custom(node -> node.tagIndependently().posReadings().contains(Objects.requireNonNull(node.head()).posReadings().getFirst())))
                                 ))
            .and(EnglishTreePatterns.typoReplacement("an"));
  }

  /**
   * Finds an article next to another determiner or possessive of the same head: "my the car", "the
   * this", "a the". The article is removed, and other articles are fixed.
   */
  private static NodePattern twoDeterminers() {
    NodePattern beforePreposition = N.directlyBefore(N.withHeadRelation("case"));
    // Dependents that end the scan: amods, quotes, parentheses, mid-sentence capitals, the "the a
    // in" letter phrase and glued hyphen parts.
    NodePattern stopChild = NodePattern.or(
      N.withHeadRelation("amod"),
      EnglishTreePatterns.quotations,
      CommonPatterns.openingParen, N.withDependent("punct", EnglishTreePatterns.quotations),
      CommonPatterns.capitalizedMiddle,
      theALetter,
      N.noSpaceBefore().directlyAfter(CommonPatterns.HYPHEN_NODE)
    );
    // Possessive pronoun as an nmod with no entity label.
    NodePattern possessivePronoun = N.withHeadRelation("nmod.*").pos("PRP\\$").noLabel(".*");
    return N.form("an?|the").andOr(
     N.withHead("det.*|case|goeswith|cc.*", N.markAs("Head")),
     N.withHead("dep", NodePattern.or(
                N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").markAs("Head"),
                N.onlyPos("NN").markAs("Head"),
                N.withHead("advmod", NodePattern.ROOT.pos("NN.*").markAs("Head"))
                ))
     )
      .and(CommonPatterns.highlightWithTrailingSpace())
      .andNot(N.form("the").withHead(N.withDependent("det", mistypedAndInPhraseWithThe)))
      .andNot(emphaticRepetition)
      .andNot(variableA)
      .andNot(N.directlyBefore(letterA))
      .and((article, match) -> {
        Node head = match.getMarkedNode("Head");
        // A possessive right before the article, as in "my the car".
        if (possessivePronoun.matches(article.prevNode())) {
          return correctTwoDeterminers(match, article, article.prevNode()).withMessage(WITH_POSSESSIVE_MSG);
        }
        // Walks the head's dependents in order, stopping at the head or at a stop child after the
        // article.
        for (Node dependent : head.allDependents()) {
          if (dependent.isAfter(head) || dependent.isAfter(article) && stopChild.matches(dependent)) break;
          if (dependent.prevNode() == article || dependent.nextNode() == article) {
            if (possessivePronoun.matches(dependent)) {
              return correctTwoDeterminers(match, article, dependent).withMessage(WITH_POSSESSIVE_MSG);
            }
          }
          // Determiner-like children without punctuation: "this", a later "another", or a second
          // article.
          if (dependent.hasHeadRelation("det|dep|compound") && !dependent.hasDependent("punct")) {
            if (dependent.hasForm("this") || dependent.isAfter(article) && dependent.hasForm("another")) {
              return correctTwoDeterminers(match, article, dependent).withMessage("Articles can’t be combined with other determiners like '" + dependent.lowForm() + "'");
            }
            if (dependent.isAfter(article) && dependent.hasForm("an?|the")) {
              // Skipped before a mid-sentence capital or when the second article precedes a
              // preposition.
              if (CommonPatterns.capitalizedMiddle.matches(article.nextNode())) return null;
              if (beforePreposition.matches(dependent)) return null;
              return correctTwoDeterminers(match, article, dependent).withMessage("Two articles can’t occur together");
            }
          }
        }
      return null;
    });
  }
  /**
   * Always offers removing the article while fixing a preceding "a/an". It also fixes the
   * dependent if that is "a/an". A second fix removes the dependent, unless the article comes
   * before an adverb of a head with no amod, or the two form a plain repetition.
   */
  private static NodeMatch correctTwoDeterminers(NodeMatch match, Node article, Node dependent) {
    NodeCorrector removeArticle = removeAndFixArticle(article);
    if (dependent.hasForm("an?")) {
      String fixed = fixIndefiniteArticle(dependent);
      if (fixed != null) {
        removeArticle = removeArticle.join(NodeCorrector.replace(dependent, fixed));
      }
    }
    match = match.withReportedNodes(article, dependent).withCorrector(removeArticle);

    if ((!N.directlyBefore(N.pos("RB")).matches(article) || Objects.requireNonNull(article.head()).hasDependent("amod"))
      && !isDeterminerRepetition(article, dependent)) {
      match = match.withCorrector(removeAndFixArticle(dependent));
      // For "the a." the report stretches from the single-letter dependent to the next token.
      if (dependent.form().length() == 1) {// "the a."
        if (dependent.nextNode() != null) {
          match = match.withReportedRange(dependent.startOffset(), dependent.nextNode().startOffset(), dependent.tree());
        }
      }
    }
    return match;
  }

  /**
   * Adjacent determiners that are the same or both "a/an", e.g. "a an".
   */
  private static boolean isDeterminerRepetition(Node det1, Node det2) {
    return det1 == det2.prevNode() && (det1.form().equals(det2.form()) || det1.hasForm("an?") && det2.hasForm("an?"));
  }

  /**
   * "most expensive car" gets "the" before the superlative. The noun must be singular or
   * predicative, with no "the", possessive or compound, and a superlative before it, possibly via
   * an adverb or conj. detCondition narrows further.
   */
  private static NodePattern addSuperlativeThe(NodePattern detCondition) {
    NodePattern markedSuperlative = superlative.markAs("Superlative");
    return N.pos("NN.*")
      .andOr(
        N.pos("NN"),
        N.withDependent("cop")
      )
      .noHeadRelation("compound|amod")
      .noDependents("det", N.form("the"))
      .noDependents("nmod:poss|compound")
      .withDependent("amod", NodePattern.or(
        markedSuperlative,
        N.pos("JJ").andNot(N.potentialPos("RB")).withDependent("advmod", markedSuperlative), // "the most expensive art events"
        N.withDependent("conj", N.withDependent("advmod", markedSuperlative)),
        N.withDependent("conj").withDependent("advmod", markedSuperlative)
      ))
      .and(detCondition)
      .markAs("Noun")
      .and(NodePattern.markedNodeMatches("Superlative", N.before("Noun")))
      .andNot(N.withDependent("case", N.form("of"))
                .withHead("nmod", NodePattern.or(withThe, N.withDependent("nmod:poss"), N.form("lists?"))))
      .andNot(NodePattern.not(Semantics.timeUnits).withDependent("nmod", N.withDependent("case", N.form("of"))))
      .andNot(N.withHead("xcomp", N.lemma("vote")))
      .andNot(N.markAs("Conj").withHead("conj|list|appos", NodePattern.or(
        N.withDependent("conj|list|appos", N.after("Conj")),
        N.withDependent("nmod:poss", withThe)
      )))
      .andNot(NodePattern.ROOT.noDependents("cop|acl:relcl"))
      .andNot(EnglishTreePatterns.inShortCapitalizedSentence)
      .message(SUPERLATIVE_MSG)
      .and(forceThe());
  }

  /**
   * "a plenty of" loses "a"; standalone "a plenty" merges into "aplenty".
   */
  private static NodePattern plenty() {
    return N.inFormSequence(1, "a", "plenty").andOr(
      N.directlyBefore(N.form("of")).and(removeArticle())
        .message("'plenty of' goes without an article"),
      N.noDependents("nmod")
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "aplenty"))
        .message("As an adverb 'aplenty' is spelled together"));
  }

  /**
   * "the kind of a" after "be" drops the final article.
   */
  private static NodePattern kindOfA() {
    return N.inFormSequence(0, "kind|sort|type", "of", "an?")
      .reportEverythingTouched(ReportingKind.Hover)
      .withDependent("det", N.form("the|a").directlyBeforeHead())
      .withDependent("cop", N.lemma("be"))
      .correct(NodeCorrector.replace(NodePointer.neighbor(2), ""))
      .message("If '$_ of' refers to a category, the following noun does not require an article");
  }

  static NodePattern forceThe() {
    return forceArticle("the");
  }
  
  /**
   * Picks a possessive from the antecedent. A pronoun maps to its form, plural/conjoined/everyone
   * maps to "their", and a singular noun gets "her", "his", or all three for neutral roles.
   * Otherwise it returns null.
   */
  private static NodePattern forcePossessive(@NotNull NodePointer anchor) {
    NodePattern female = NodePattern.or(Semantics.kindredRelationFemale,
      N.lemma("woman|girl(friend)?|dudette|lady|princess"));
    NodePattern male = NodePattern.or(Semantics.kindredRelationMale,
      N.lemma("man|boy(friend)?|dude|guy|(lord|prince)(ling)?"));
    NodePattern nonGendered = NodePattern.or(Semantics.abstractHuman, Semantics.kindredRelationNonGendered,
      N.lemma("artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee|farmer|soldier|student|teacher|admin(istrator)?|" +
        "professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|" +
        "blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|careerist|governor|warden|" +
        "principal|harbormaster|conductor|officer|captain|superintendent|senior|official|philosopher|logician|scientist|" +
        "architect|dean|mayor|specialist|analyst|notary|registrar|clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|" +
        "lecturer|representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador|nurse|midwife|secretary|master|bachelor|associate|" +
        "client|customer|friend|user|colleague|teammate|groupmate|citizen|nominee|immigrant|emigrant|migrant|refugee|resident|slave|veteran|patient|employee|" +
        "subordinate|chief|superior|superordinate|reportee|underboss|boss|subsidiary|managee|manager|leadee|leader"
      ));
    return NodePattern.custom((node, match) -> {
      Node antecedent = anchor.findNode(match);
      if (antecedent.hasPos("PRP.+")) {
        String pronounLowForm = antecedent.lowForm();
        String possessive = pronounToPossessiveDeterminer(pronounLowForm);
        return forceArticle(possessive).match(node, match);
      }
      if (antecedent.hasPos("NNS") || antecedent.hasDependent("conj") || antecedent.hasForm("(every|any|no)(one|body)")) {
        return forceArticle("their").match(node, match);
      }
      if (antecedent.hasPos("NN")) {
        if (female.matches(antecedent)) {
          return forceArticle("her").match(node, match);
        } else if (male.matches(antecedent)) {
          return forceArticle("his").match(node, match);
        } else if (nonGendered.matches(antecedent)) {
          return forceArticle("their")
            .and(forceArticle("his")).and(forceArticle("her"))
            .match(node, match);
        }
      }
      return null;
    });
  }

  /**
   * Subject and object pronouns map to one determiner: "them" gives "their".
   */
  static String pronounToPossessiveDeterminer(String pronounLowForm) {
    return switch (pronounLowForm) {
      case "i", "me" -> "my";
      case "you" -> "your";
      case "he", "him" -> "his";
      case "she", "her" -> "her";
      case "it" -> "its";
      case "we", "us" -> "our";
      case "they", "them" -> "their";
      default -> "";
    };
  }

  /**
   * A verb after "be" that is not non-passive becomes a past participle.
   */
  private static NodePattern forcePastParticiple() {
    return N.directlyAfter(N.lemma("be"))
            .potentialPos("VB.*")
            .andNot(AuxMainVerbForm.nonPassive)
            .correct(NodeCorrector.inflect("VB.*", "VBN"));
  }

  /**
   * Picks a/an from the word at the insertion point: for "big apple" it is "big", so "a".
   */
  static NodePattern forceA() {
    return NodePattern.custom((node, match) -> {
      String article = getIndefiniteArticle(findArticlePos(node));
      return article == null ? null : forceArticle(article).match(node, match);
    });
  }

  /**
   * Applies the corrector and report range or rejects the match.
   */
  static NodePattern forceArticle(String article) {
    return NodePattern.custom((node, match) -> {
      Pair<NodeCorrector, TextRange> forced = forceArticle(article, node);
      return forced == null ? null : match.withCorrector(forced.getFirst()).withReportedRange(forced.getSecond(), node.tree());
    });
  }

  /**
   * Checks run in order: replace an existing non-"such" determiner, then give up near quotes or
   * ambiguous starts, then split a glued article, then give up after another article or "one",
   * then replace "and", else insert before the anchor.
   */
  @Nullable
  static Pair<NodeCorrector, TextRange> forceArticle(String article, Node npHead) {
    Node existingDet = StreamEx.of(npHead.findDependents("det"))
                                .findFirst(n -> !n.posReadings().isEmpty()).orElse(null);
    if (existingDet != null && !existingDet.lowForm().equals("such")) {
      return new Pair<>(NodeCorrector.replace(existingDet, article), CommonPatterns.withTrailingSpace(existingDet));
    }

    Node anchor = findArticlePos(npHead);
    if (articleExcludingQuotation.matches(anchor)) return null; // not 'the 'new' one'

    // inside an unbalanced quotation
    if (anchor.nextUntil(npHead).filter(EnglishTreePatterns.quotations::matches).count()%2 == 1) {
      return null;
    }

    if (ambiguousPhraseStart.matches(anchor)) return null;

    // the article may be glued to the following word
    if (aroundUnknown.matches(anchor) && anchor.lowForm().startsWith(article)) {
      String suffix = anchor.lowForm().substring(article.length());
      if (npHead.tree().treeSupport().tagToken(suffix).hasPos(".*")) {
        return new Pair<>(NodeCorrector.replace(anchor, article + " " + suffix), anchor.textRange());
      }
    }

    Node prevNode = npHead.prevNode();
    if (prevNode != null && prevNode.hasForm("a|an|the|one")) return null;

    // "and" at the anchor is replaced by the article; for "a" it is recomputed from the next word,
    // so "and apple" becomes "an".
    if (anchor.hasForm("and")) {
      String andReplacement = article, indefinite;
      if (article.startsWith("a") && (indefinite = getIndefiniteArticle(anchor.neighbor(1).form())) != null) {
        andReplacement = indefinite;
      }
      return new Pair<>(NodeCorrector.replace(anchor, andReplacement), CommonPatterns.withTrailingSpace(anchor));
    }

    // Report spans from the anchor to the end of any glued compound.
    Node reportEnd = anchor.forward().dropWhile(withCompoundContinuation::matches).findFirst().orElseThrow();
    return new Pair<>(NodeCorrector.insertBefore(anchor, article + " "),
      new TextRange(anchor.startOffset(), reportEnd.endOffset()));
  }

  /**
   * Dependents before the noun that push the insertion point past them: prepositions,
   * conjunctions, copulas, auxiliaries, adverbs, obl, markers, subjects and punctuation (not
   * quotes or a compound hyphen).
   */
  private static final NodePattern childBeforeArticle = NodePattern.or(
    N.withHeadRelation("case|cc.*|cop|aux.*|advmod|obl|mark|nsubj.*")
      .andNot(misparsedSecondCase),
      NodePattern.PUNCT.andNot(EnglishTreePatterns.aposOrQuote).andNot(singleCompoundHyphen));
  /**
   * Finds the token before which an article should be inserted for the given noun phrase head.
   */
  @NotNull
  private static Node findArticlePos(Node node) {
    // "so big problem" is inserted at the noun.
    if (withComparativeAdj.matches(node)) return node;

    Node anchor = node.phraseStart();
    // Scans dependents before the noun, stopping at the first amod. A compound with quotes moves
    // the anchor to the quote.
    for (Node dependent : node.allDependents()) {
      if (dependent.isAfter(node)) break;
      if (dependent.hasHeadRelation("amod")) break;
      if (dependent.hasHeadRelation("compound")) {
        Node punct = StreamEx.of(dependent.allDependents()).findFirst(EnglishTreePatterns.aposOrQuote::matches).orElse(null);
        if (punct != null) anchor = punct;
      }
      if (childBeforeArticle.matches(dependent)) {
        anchor = Objects.requireNonNull(dependent.phraseEnd().nextNode());
      }
    }

    // A complex preposition anchor moves two ahead: "according to".
    if (anchor.hasHeadRelation("case")) {
      return complexPreposition.matches(anchor) ? anchor.neighbor(2) : anchor;
    }
    // "quite problem" becomes "quite a problem".
    if (anchor.hasForm("only|such|quite|also") && anchor.isBefore(node)) {
      anchor = anchor.neighbor(1);
    }

    return anchor;
  }

  /**
   * Removes the token and fixes a preceding "a/an". "a the apple" becomes "an apple".
   */
  @NotNull
  static NodeCorrector removeAndFixArticle(Node removed) {
    Node next = removed.nextNode();
    return NodeCorrector.replace(removed, "")
      .join(next == null ? null : fixArticle(removed, next.form()));
  }

  /**
   * Changes a det/case "a/an" before the replaced node when the next word needs the other form.
   */
  @Nullable
  static NodeCorrector fixArticle(Node replaced, String nextWord) {
    Node prev = replaced.prevNode();
    if (prev != null && prev.hasForm("an?") && prev.hasHeadRelation("det.*|case")) {
      String fixed = getIndefiniteArticle(nextWord);
      if (fixed != null && !fixed.equalsIgnoreCase(prev.form())) {
        return NodeCorrector.replace(prev, fixed);
      }
    }
    return null;
  }

}
