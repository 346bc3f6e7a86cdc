/*
 * Detects German words that are written apart but belong together, written together but belong
 * apart, or lack a hyphen, and offers the corrected spelling. rule() merges the output of several
 * dozen private factory methods into one Rule.PatternRule. Each factory returns a NodePattern that
 * matches a dependency-tree token by form, lemma, POS tag, entity label, neighbors, head and
 * dependents, then adds a message and one or more NodeCorrector edits. Nodes named with markAs
 * earlier in a chain are read later by custom lambdas through getMarkedNode or findMarkedNode.
 * Many lambdas ask the TreeSupport spellchecker or tagger whether the result exists, and return
 * null to drop the match when it does not.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tagging.en.EnglishTagger;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalizeNode;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedHasPos;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.hyphenateNeighbors;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.toLowerCase;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.headInQuotes;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.verbalClause;
import static ai.grazie.rules.de.SpellingRules.noun;
import static ai.grazie.rules.tree.NodeCorrector.rawReplace;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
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
 * Patterns for verbs with prefixes written apart that belong together, and the reverse. Several
 * lists are shared between the separable and inseparable rules, so they must stay consistent.
 * <p>
 * German word-separation rules, among them verbs used in figurative meanings, verbs with "zurecht"
 * and "drum/herum", and compounds starting with "maß".
 * <p>
 * These are German patterns for words written apart that should be joined or hyphenated. Every
 * correction is offered only through the spellchecker-gated or hyphenating correctors.
 * <p>
 * Patterns for German words that are written apart but belong together, or the reverse, each with
 * its correction and message.
 * <p>
 * Patterns for German adjective compounds that should be written as one word, joined with a
 * hyphen, or written apart.
 * <p>
 * Patterns for German words that are written together or apart,
 * such as "so viel", "soweit", "zurzeit" and similar forms.
 * <p>
 * This holds rules for German coordinations that leave out a shared word part, such as "Hin- und
 * Rückfahrt".
 * <p>
 * German word-separation rules: patterns that decide when words are written apart,
 * joined, or hyphenated, together with their correctors.
 * <p>
 * German word separation rules that decide when words are written together, joined with a hyphen, or split apart.
 */
class WordSeparation {
  private static final String IN_DEM_MASSEN_MSG = "Im Sinne von \u201ein demselben Ma\u00dfe\u201c wird ";
  /**
   * Lemmas helfen, lehren and lernen count as zu-infinitive heads only in a longer construction.
   * verbZuInf removes them from the Case.mayHaveArg branch and accepts them only when their xcomp
   * has a dependent before its own head and is not kennen or spielen. A bare infinitive, as in
   * "schwimmen lernen", therefore does not make "lernen" a zu-infinitive head.
   */
  private static final NodePattern zuOnlyWithComplexInfinitives = N.lemma("helfen|lehren|lernen");

  /**
   * Heads that can govern a zu-infinitive, used as the xcomp/acl/csubj head test inside
   * infinitiveWithZuPhraseHead. The alternatives are: any verb for which Case.mayHaveArg("zuInf")
   * holds, except the three lemmas above; those three only in their complex form; "haben" with an
   * object such as Absicht, Angst, Lust, Problem, Spaß or Zeit ("Zeit haben, etwas aufzuräumen");
   * and predicative adjectives like bereit, gewohnt or wichtig that carry a copula ("es ist
   * wichtig, … zu …").
   */
  private static final NodePattern verbZuInf = NodePattern.or(
    Case.mayHaveArg("zuInf").andNot(zuOnlyWithComplexInfinitives),
    zuOnlyWithComplexInfinitives.withDependent("xcomp", N.withDependent(".*", N.beforeHead()).noForm("kennen|spielen")),
    N.lemma("haben").withDependent("obj", N.form("absicht|angst|lust|problem|spa\u00df|zeit")),
    N.form("bereit|entschlossen|erlaubt|erstaunt|falsch|gesund|gewohnt|gut|leicht|richtig|(\u00fc|ue)berzeugt|verboten|wichtig|freude").withDependent("cop")
  );
  static final NodePattern withDependentEs = N.withDependent("expl|nsubj", N.form("es"));

  static final NodePattern csubjWithDependentEs = N.withHead("csubj|acl", withDependentEs);

  // clause subject without an expletive "es", followed by punctuation or by nothing
  static final NodePattern csubjWithMissingDependentEs = N.withHead("csubj",
      NodePattern.not(withDependentEs).pos("ADJ:PRD:GRU"))
      .andOr(N.withNextSibling(NodePattern.PUNCT), NodePattern.not(N.withNextSibling(N)));
  static final NodePattern withBitte = N.withDependent("discourse", N.form("bitte"));

  /**
   * Matches the head word of an infinitive phrase: a VER:INF token that is not a participle, or an
   * untagged last word ending in "-en" attached as xcomp. Forms starting with "zuteil", or with
   * "zu" after the first letter, are excluded. The word must not stand directly after "zu", no
   * conjunct may have an aux directly after "zu", and the word must not be inside quotes. A csubj
   * head needs the expletive "es" or must be followed by punctuation or nothing.
   */
  static final NodePattern infinitiveWithZuPhraseHead = NodePattern.or(
      N.pos("VER:INF.*").noPos("VER:PA2.*"),
      N.noPos().form(".+en").withHeadRelation("xcomp").noForm("zuteil.+|.+zu.+").and(CommonPatterns.lastWord)
    ).andNot(N.directlyAfter(SpellingRules.zu))
     .noDependents("conj", N.withDependent("aux", N.directlyAfter(SpellingRules.zu)))
     .andNot(CommonPatterns.insideQuotes)
     .andOr(
       csubjWithDependentEs,
       csubjWithMissingDependentEs,
       NodePattern.not(N.withHeadRelation("csubj")))
     .andOr(
       N.withHead("conj", N.noDependents("nsubj.*|cop").andNot(N.withHead(N.withDependent("aux", N.pos("VER:MOD.*"))))),
       NodePattern.not(N.withHeadRelation("conj")))
     .andOr(
         ROOT.withDependent("cop|aux", N.lemma("sein|haben")).andOr(
             withBitte,
             N.withDependent("aux", N.lemma("haben").markAs("Aux")).noDependents("aux", NodePattern.not(N.alreadyMarkedAs("Aux"))).withDependent("ob[lj]",
                 N.lemma("zeit").noDependents("case|amod").noDependents("det(:poss)?", N.pos(".*DE[FM].*")))
         ),
         N.noDependents("nsubj.*|flat|cop|aux").and(
              CommonPatterns.skipUp("conj|cop",
                  NodePattern.or(
                      N.inFormSequence(1, new String[]{"teuer", "zustehen"}).withHead(N.lemma("kommen")),
                      N.withHeadRelation("nsubj").withDependent("det", N.form("das").directlyBeforeHead()).withHead(withDependentEs),
                      N.withHead("xcomp|acl|csubj",
                              NodePattern.or(
                               verbZuInf,
                               N.pos("ADJ:PRD:GRU").withDependent("cop"),
                               ROOT.lemma("sein").onlyPos("VER.*").and(withDependentEs)).andNot(N.form("bitte").noDependents("nsubj.*"))).afterHead(),
                      N.afterHead().withHead("acl",
                          SpellingRules.noun.withHead("obj|nsubj", NodePattern.not(N.lemma("sehen|h\u00f6ren|helfen|gehen|fahren|kommen|bleiben|le(rn|hr)en")))).andNot(N.directlyAfter(N.form("zum"))).andNot(N.noDependents())
                              .andNot(N.withDependent("obj", CommonPatterns.firstChildPhrase.pos("ART:DEF.*"))),
                      N.withHead("mark", N.withHeadRelation("xcomp").pos("PA2.*")).directlyAfterHead(),
                      csubjWithDependentEs,
                      N.withDependent("mark|case", N.form("um|ohne|au(\u00df|ss)er|(an)?statt")).andOr(
                          N.withHeadRelation("advcl"),
                          N.withHeadRelation("obl").withDependent("ob[jl]|iobj", N.beforeHead()) //Statt zu schlafen, arbeite ich.
                      ).andNot(N.withHead(N.pos("VER:MOD.*"))),
                      N.withDependent("mark", N.form("als")).withHead("advcl", NodePattern.or(
                          CommonPatterns.lowercasedHasPos(".*KOM.*"),
                          N.lemma("machern|tun").withDependent("obj", N.form("nichts"))
                      ))
                  ).noDependents("aux.*", N.afterHead()))
             )
            );
  private static final NodePattern drauflosVerb = N.lemma("reden|gehen|arbeiten|fabulieren|feuern|schwatzen|fahren|reiten|schie(\u00df|ss)en|rennen|schwimmen|schimpfen|laufen|schlagen|bauen|f\u00fchren|sprechen|h\u00e4mmern|watscheln|wirtschaften|raten|starten|klicken|posten|schreiben|malen|plappern");

  static final NodePattern grobVorstellung = GermanTreePatterns.lemmaAfterForm("Vorstellung", "grob");

  static final String questionWords = "(wer|wen|wem|wann|wie|wo(hin|her)?|welch)";

  static final NodePattern verbsWithPrefixZurecht =
    N.lemma("(zu)?(kommen|biegen|finden|legen|machen|schneiden|weisen|sitzen|schieben|r\u00fccken|richten)");

  private static final NodePattern wordsMakeCompoundWithErsteHilfe = N.lemma(
      "Kurs|(Ausbild|Schul|Ausr\u00fcst|Anleit)ung|Dienst|Station|Punkt|" +
      "Ma(ss|\u00df)nahme|Leitfaden|Set|Kasten|Tasche|Koffer|Rucksack|Box|Pass|App");

  static final NodePattern abbrAsPartOfCompound = N.formCaseSensitive("[A-Z\u00c4\u00d6\u00dc]{2,5}[a-z\u00e4\u00f6\u00fc\u00df]*(s|[A-Z\u00c4\u00d6\u00dc])?|[A-Z\u00c4\u00d6\u00dc]{1,5}[a-z\u00e4\u00f6\u00fc\u00df][A-Z\u00c4\u00d6\u00dc].*");

  static final String relativeDays = "((\u00fcber)?morgen|heute|(vor)?gestern)";

  private static final NodePattern withFusedPrepOrArticle = NodePattern.or(
    NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition),
    NodePattern.N.withDependent("det(:poss)?"));
  private static final String kasko = "(Teil|Voll)?kasko";

  private static final NodePattern withLabelMisc = NodePattern.N.label("MISC");

  static final NodePattern severalMisc = withLabelMisc.directlyBeforeHead().withHead(withLabelMisc.withHead(withLabelMisc));

  static final NodePattern bekanntGeben = NodePattern.or(
      N.inFormSequence(0, new String[]{"bekannt", "geben|werden|machen"}),
      N.inFormSequence(0, new String[]{"verloren", "geben|gehen"}))
      .withHead("(n|adv)mod|mark", N.withDependent("det.*|case|amod")).directlyBeforeHead();

  private static final NodePattern headWithArticle = N.withHead(N.withDependent("det.*"));

  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
        "Spelling.WORD_SEPARATION",
        "Getrennt- und Zusammenschreibung",
        "Wortgruppen werden getrennt geschrieben, Zusammensetzungen werden zusammengeschrieben. " +
            "Trennbare Verben werden in Infinitivs\u00e4tzen zusammengeschrieben.",
        "https://dict.leo.org/grammatik/deutsch/Rechtschreibung/Regeln/Getrennt-zusammen",
        () ->
            NodePattern.or(
                nounSeparation(),
                compoundsContainAbbr(),
                verbPrefixSeparation(),
                adverbSeparation(),
                adjectiveSeparation(),
                soSeparation("bald"),
                soSeparation("sehr"),
                nachDemSeparation(),
                soWeitSeparation(),
                soVielSeparation(),
                sowenigSeparation(),
                sooft(),
                stattdessen(),
                daMitSeparation(),
                sowiesoSeparation(),
                emailSeparation(),
                miscSeparation(),
                coordinatedCompoundPartsPattern(),
                hyphenRequiringCompound(),
                pronomenSeparation(),
                numberSeparation(),
                dankeSchoen(),
                einEntwederOder(),
                trotzAlledem(),
                zumalSeparation(),
                ringsUm(),
                demZuFolge(),
                colorBasedVerbsPattern(),
                bescheidVerbs(),
                beiseite(),
                imVorhinein(),
                desWeiteren(),
                vornHerein(),
                infolgedessen(),
                irgendCompound(),
                jeUmSo(),
                wieSoAdverb(),
                vielMehr(),
                lebenLang(),
                ausAnderen(),
                anhand(),
                ebensoGenauso(),
                colorCompounds(),
                hinZu(),
                amSonsten(),
                englishElementCompoundNoun(),
                jahreLang(),
                wirGefuehl(),
                wordsStartingWithMass(),
                multiKulti(),
                alleNaselang(),
                compoundSplittingIntoPhrase(),
                soLange(),
                germanizedAnglicismsWithHyphenPattern(),
                denWegLaufen(),
                superGAU(),
                topNoun(),
                zurZeit(),
                naja(),
                zigSeparation(),
                teilweiseSeparation(),
                missingSpace()),
        new Example("Ein <b>Antigen Test</b>.", "Ein <b>Antigentest</b>."),
        new Example("Hier ein paar <b>vorher nachher Effekte</b>.", "Hier ein paar <b>Vorher-Nachher-Effekte</b>."),
        new Example("Ein stilisierter Baum ziert die <b>2 Euro M\u00fcnzen</b> Frankreichs.", "Ein stilisierter Baum ziert die <b>2-Euro-M\u00fcnzen</b> Frankreichs."),
        new Example("<b>7 Liter-Motor</b>.", "<b>7-Liter-Motor</b>.")
        ).honorCrazyParses();
  }

  static final NodePattern wordsStartingWithMass = NodePattern.or(N.lemma("regeln|schneidern"),
      N.lemma("ge(schneidert|recht|fertigt|arbeitet|bend)"), N.form("geblich"));

  static final NodePattern alleNaselang =
      N.inFormSequence(1, new String[]{"alle", "nas(en?)?", "lang"});
  static final String JOIN_WORDS_MSG = "Sollten diese W\u00f6rter zusammengeschrieben werden?";
  private static final String HYPHEN_CAPITALIZE_MSG = "Schreiben Sie gegens\u00e4tzliche Begriffe gro\u00df und mit Bindestrichen";
  private static final String HYPHEN_SHORTED_VERBS_MSG = "Verbinden Sie verk\u00fcrzte Verben mit Bindestrich, um Handlungen zu verkn\u00fcpfen";
  private static final String HYPHEN_SHORTED_NOUNS_MSG = "Schreiben Sie Teile zusammengesetzter Nomen gro\u00df und mit Bindestrichen";
  private static final String HYPHEN_SHORTED_ADJ_MSG = "Schreiben Sie Teile zusammengesetzter Adjektive mit Bindestrichen";
  private static final String HYPHEN_MSG = "Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen";
  private static final String ADV_SPELLED_TOGETHER_MSG = "Dieses Adverb wird zusammengeschrieben";
  private static final String ADJ_SPELLED_TOGETHER_MSG = "Dieses Adjektiv wird zusammengeschrieben";
  private static final String MISSING_HYPHEN_MSG = "Fehlt ein Bindestrich?";
  private static final String WORD_IS_COMPOUND_MSG = "Dieses Wort wird zusammengeschrieben";

  private static final String SUBORDINATE_INTRO_MSG = "wird nur dann zusammengeschrieben, wenn es einen Nebensatz einleitet";
  public static final String INFINITIVE_WITH_ZU_MSG = "Trennbare Verben werden in Infinitivs\u00e4tzen zusammengeschrieben";

  private static NodePattern secondPartInComplexPreposition(String first, String second) {
    return N.form(second).afterHead().withHead(N.withDependent("case", N.form(first).beforeHead()));
  }

  private static NodePattern directlyBeforeOrWithHead(String lemma) {
    return NodePattern.or(N.withHead(N.lemma(lemma)), N.directlyBefore(N.lemma(lemma)));
  }

  static final NodePattern directlyAfterIntensifier =
    NodePattern.N.directlyAfter(NodePattern.N.form("ganz|so|zu|sehr|extrem|richtig|wirklich|echt|total|dementsprechend|äußerst|stark"));

  static final NodePattern inseparableVerbsWithUnter = NodePattern.or(
    NodePattern.N.lemma("scheiden|stützen|brechen|drücken|lassen|richten|suchen|schreiben|fertigen"),
    NodePattern.N.lemma("halten").withDependent("det:poss", NodePattern.N.lemma("sich"))
  );

  static final NodePattern inseparableVerbsWithWider = NodePattern.or(
    NodePattern.N.lemma("sprechen|rufen"),
    NodePattern.N.lemma("setzen").withDependent("det:poss", NodePattern.N.lemma("sich"))
  );

  static final NodePattern inseparableVerbsWithUm = NodePattern.or(
    NodePattern.N.lemma("geben|kreisen|ringen"),
    NodePattern.N.form("arm(en?|s?t|te(st|t|n)?)")
  );

  static final NodePattern inseparableVerbsWithHinter = NodePattern.or(
    NodePattern.N.lemma("gehen|fragen"),
    NodePattern.N.form("gangen")
  );

  static final NodePattern inseparableVerbsWithDurch = NodePattern.or(
    NodePattern.N.lemma("leben|suchen|schauen"),
    NodePattern.N.form("quer(en?|s?t|te(st|t|n)?)")
  );

  static final String zuVerb = "(" +
    "(arbeit|bau|bei(\u00df|ss)|bekomm|bereit|betonier|billig|bind|bring|deck|denk|dien|" +
      "diktier|dreh|dr\u00fcck|eign|erkenn|fall|fax|flieg|flie(\u00df|ss)|frier|f\u00fcg|f\u00fchr|ge[bh]|(ge)?h\u00f6r|gesell|gesteh|" +
      "gie(\u00df|ss)|greif|hak|halt|h\u00e4ng|hau|heil|jauchz|kauf|kehr|kiff|kleb|klink|klapp|knall|kn\u00f6pf|komm|kork|krieg|lach|lad|lang|lass|lauf|" +
      "leg|leit|l\u00f6t|mach|mess|misch|mut|n\u00e4h|nehm|neig|ordn|pack|park|pfropf|" +
      "prost|rat|raun|rechn|red|reich|reit|richt|roll|ruf|r\u00fcst|" +
      "sag|schal[tz]|schau|schick|schieb|schl?ie(ss|\u00df)|schlag|schmei(\u00df|ss)|schmier|schnall|" +
      "schnapp|schneid|schn\u00fcr|schraub|schreib?|sch\u00fctt|schwell|s\u00e4g|seh|send|setz|" +
      "sperr|spiel|spitz|sprech|spring|stec[hk]|steh|stell|stimm|stopf|sto(\u00df|ss)|streb|str\u00f6m|st\u00fcrz|" +
      "text|teil|trag|trau|treff|trink|wachs|wart|weis|werf|wink|zieh)en|" +
    "zurren|(sich|fl\u00fcst)ern" +
    ")";

  static final NodePattern zuNotAdvmod =
    NodePattern.N.form("zu").noHeadRelation("advmod");

  private static final String gehenOrLaufen = "(gehen|laufen)";

  private static final NodePattern inseparableVerbsWithUeber = NodePattern.or(
      N.lemma("zeugen|blicken|leben|fallen|raschen|setzen|treiben|weisen|sehen|dehnen|lappen|lagern|k\u00e4mmen|winden"),
      N.lemma("geben").andOr(N.withDependent("obj", N.pos("PRO:REF.*")),
                             N.withDependent("expl:pv")));

  private static final NodePattern ziehenTreten =
    NodePattern.N.lemma("ziehen|treten");

  private static final NodePattern securityForces = NodePattern.N.lemma(".*(Poliz(ei|ist)|Beamte|Militär)"
    + "|Sicherheits(dienst|kraft)|(Ordnungs|Kriminal)amt|(Euro|Inter)pol");

  private static final NodePattern withAnimateOrReflOrName = NodePattern.N.withDependent("obj",
    NodePattern.or(NodePattern.N.pos("(PRO:REF|EIG).*"), SemanticRules.animate));

  private static final NodePattern withPartsOfDayOrTime = NodePattern.N.withDependent("obl",
    NodePattern.N.lemma(SemanticRules.timeUnit + "|((nach|vor)?mittag|abend|nacht|morgen)"));

  static final NodePattern withDependentsDetCaseAmod = NodePattern.N.withDependent("det(:poss)?|case|amod",
    NodePattern.N.beforeHead().andNot(NodePattern.N.onlyPos("ADV:MOD")));

  private static final NodePattern anAbAuf = NodePattern.N.form("a(n|b|uf)");

  private static final NodePattern berg = NodePattern.N.form("Berg");
  static final NodePattern fest = NodePattern.N.form("fest");

  static final NodePattern withDependentAnAm = NodePattern.N.withDependent("case", NodePattern.N.form("a[nm]"));

  // Verbs with prefixes that are written apart but belong together, and some word groups written together that belong apart
  private static NodePattern verbPrefixSeparation() {
    NodePattern zuPrefix = zuNotAdvmod.directlyBefore(
      NodePattern.N.lemma("((arbeit|bau|bei(ß|ss)|bekomm|bereit|betonier|billig|bind|bring|deck|denk|dien|diktier|dreh" +
        "|drück|eign|erkenn|fall|fax|flieg|flie(ß|ss)|frier|füg|führ|ge[bh]|(ge)?hör|gesell|gesteh|gie(ß|ss)|greif" +
        "|hak|halt|häng|hau|heil|jauchz|kauf|kehr|kiff|kleb|klink|klapp|knall|knöpf|komm|kork|krieg|lach|lad|lang|lass" +
        "|lauf|leg|leit|löt|mach|mess|misch|mut|näh|nehm|neig|ordn|pack|park|pfropf|prost|rat|raun|rechn|red|reich|reit" +
        "|richt|roll|ruf|rüst|sag|schal[tz]|schau|schick|schieb|schl?ie(ss|ß)|schlag|schmei(ß|ss)|schmier|schnall|schnapp" +
        "|schneid|schnür|schraub|schreib?|schütt|schwell|säg|seh|send|setz|sperr|spiel|spitz|sprech|spring|stec[hk]|steh" +
        "|stell|stimm|stopf|sto(ß|ss)|streb|ström|stürz|text|teil|trag|trau|treff|trink|wachs|wart|weis|werf|wink|zieh)en" +
        "|zurren|(sich|flüst)ern)")
      .noPos(".*ZUS")
    ).andNot(NodePattern.N.withHead("mark",
      NodePattern.or(
        NodePattern.N.withDependent("xcomp|dep"),
        NodePattern.N.withHeadRelation("conj"),
        NodePattern.N.withHead(NodePattern.N.withDependent("mark", NodePattern.N.form("zu"))),
        CommonPatterns.skipConjUp(NodePattern.N.withDependent("mark|case", NodePattern.N.form("ohne|um|als|für|statt"))),
        CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("csubj.*|ccomp|acl")),
        NodePattern.N.withDependent("advmod", NodePattern.N.form("da|hier")),
        NodePattern.N.noPos("PA2.*").withDependent("aux", NodePattern.N.lemma("haben")),
        NodePattern.N.withDependent("cop|aux(:pass)?", NodePattern.or(NodePattern.N.lemma("sein"), NodePattern.N.form("waer(en?|s?t)"))),
        NodePattern.N.withHeadRelation("xcomp").noDependents("aux").andNot(NodePattern.N.withHead(NodePattern.N.lemma("lassen"))),
        NodePattern.N.withHeadRelation("parataxis").withDependent("aux"),
        NodePattern.N.withHeadRelation("advcl").noDependents("nsubj"),
        NodePattern.N.lemma("schauen").withDependent("obj", NodePattern.not(NodePattern.N.pos(".*DAT.*")))
      )
    ))
      .andNot(NodePattern.N.withHeadRelation("case").directlyBefore(NodePattern.N.lemma("gehen")))
      .andNot(NodePattern.N.inFormSequence(1, new String[]{"wieder", "zu", "sehen"}))
      .andNot(NodePattern.N.inFormSequence(2, new String[]{"ab", "und", "zu"}));

    String verbsStartingWithHoch = "schalten|rechnen|stapeln|steigen|fahren|gehen|" +
      "biegen|blicken|bringen|drehen|pusc?hen|gucken|halten|heben|kurbeln|werfen|ziehen|" +
      "bekommen|binden|dienen|fliegen|holen|hopsen|jagen|jubeln|kommen|kraxeln|langen|leben|nehmen|peitschen|ragen|rappeln|päppeln|rei(ß|ss)en|schaukeln|" +
      "scheuchen|schicken|schieben|schnellen|schrauben|schrecken|sehen|" +
      "senden|spielen|springen|stecken|stemmen|tragen|treiben|wölben|wuchten|arbeiten|" +
      "klettern|krempeln||schleppen|preisen|stehen|stellen|stilisieren|winden|wirbeln|" +
      "bocken|branden|brechen|drücken|dürfen|hüpfen|kämmen|klappen|kochen|" +
      "können|kriechen|kriegen|schauen|schichten|schie(ß|ss)en|schlagen|schleichen|schleudern|" +
      "schürzen|schwingen|scrollen|sollen|spülen|streben|strecken|streifen|stülpen|türmen|" +
      "lagern|wischen|kämpfen|krabbeln|laden|laufen|pumpen|legen|rutschen|stechen|tragen";

    NodePattern bedienen = NodePattern.N.lemma("bedienen");

    NodePattern separablePrefix = NodePattern.or(
      NodePattern.N.form("a[nb]|abhanden|anheim|au[fs]|dar|ein(her)?|ent(gegen|zwei)|fehl|fort|her(an|aus|bei|ein|nieder|unter|um|über|vor)?|hin(ein|über|weg)|inne|nieder|umh(er|in)|unter|weg|wider|überhand")
        .andNot(anAbAuf.directlyAfter(berg.andNot(withDependentsDetCaseAmod)))

        .andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("sein")))
        .andNot(NodePattern.N.form("weg").withHead(NodePattern.N.lemma("beobachten")))
        .andNot(NodePattern.N.form("unter").withHead(inseparableVerbsWithUnter))
        .andNot(NodePattern.N.form("wider").withHead(inseparableVerbsWithWider))
        .andNot(NodePattern.N.form("her").directlyAfterHead()
          .withHead("case", NodePattern.N.withHeadRelation("obl").withDependent("case", NodePattern.N.form("von").beforeHead())))
        .noHeadRelation("nsubj(:pass)?"),

      NodePattern.N.form("(zu)?rück")
        .noHeadRelation("mark")
        .withHead(NodePattern.N.pos("(VER|PA2).*")
          .noLemma("sein|wissen")
          .noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("Weg|Pfad|Strecke|Stra(ß|ss)e|Bahn|Bus|Zug"))),

      NodePattern.N.form("bei").withHead(NodePattern.N.lemma("behalten|bringen|geben|legen|pflichten|setzen|springen|steuern|tragen|treten|wohnen")),
      NodePattern.N.form("beisammen")
        .andNot(directlyBeforeOrWithHead("sein")),
      NodePattern.N.form("vorbei")
        .andNot(NodePattern.N.withHead(NodePattern.N.lemma("abfälschen|einen|enttäuschen|führen|scheinen|sein|verlaufen|werden"))),
      NodePattern.N.form("aufrecht").withHead(NodePattern.N.lemma("erhalten")),
      NodePattern.N.form("daneben").withHead(NodePattern.N.lemma("benehmen").withDependent("expl:pv|obj", NodePattern.N.pos("PRO:REF.*"))),
      NodePattern.N.form("auseinander").withHead(NodePattern.N.noLemma("sein|folgen|ergeben|hervorgehen|zwingen"))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("weit"))),
      NodePattern.N.form("heilig").withHead(NodePattern.N.lemma("sprechen|halten")),
      NodePattern.N.form("hops").withHead(NodePattern.N.lemma("gehen|nehmen")),
      NodePattern.N.form("krank").withHead(NodePattern.N.lemma("schreiben|melden|feiern|lachen|schießen")),
      NodePattern.N.form("klein").withHead(NodePattern.N.lemma("reden|kriegen|bekommen")),
      NodePattern.N.form("kürzer").withHead(NodePattern.N.lemma("treten")),
      NodePattern.N.form("drauflos").withHead(drauflosVerb),
      NodePattern.N.form("durch").withHead(NodePattern.N.lemma(
          "boxen|schauen|starten|kreuzen|steigen|stehen|spielen|sprechen|st(ö|oe)bern|se?uchen|" +
            "graben|atmen|bei(ß|ss)en|beissen|bekommen|checken|denken|drehen|fahren|fallen|fegen|feiern|(gehen|laufen)|halten|impfen|jagen|" +
            "kauen|kämpfen|kitzeln|klettern|lassen|wachsen|leben|machen|mischen|nehmen|nummerieren|n(ä|ae)ssen|pauken|planen|rauschen|rechnen|testen|tasten|" +
            "v(ö|oe)geln|setzen|fluten|flie(ß|ss)en|bohren|winken|schleudern|sickern|w(ü|ue)hlen|leuchten|düsen|" +
            "lesen|ziehen|probieren|blicken|ficken|greifen|schneiden|brechen|wechseln")),
      NodePattern.N.form("raus|rein|ru(nter|m)|rüber").directlyBefore(NodePattern.N.lemma("lassen")),
      NodePattern.N.form("rum").and(directlyBeforeOrWithHead("albern")),
      NodePattern.N.form("vor").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("außen|aussen")))
        .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("aux", NodePattern.N.lemma("haben").beforeHead())))
      ,
      NodePattern.N.form("los").andNot(NodePattern.N.withHead(NodePattern.N.lemma("sein")))
        .andNot(NodePattern.N.inFormSequence(0, new String[]{"los", "geht", "'s"})),
      NodePattern.N.form("leid").and(directlyBeforeOrWithHead("tun")),
      NodePattern.N.form("bereit").and(directlyBeforeOrWithHead("halten|li?egen|ste(h|ll)en")),
      NodePattern.or(
        fest.andOr(directlyBeforeOrWithHead("nageln|halten|stellen|legen|setzen"),
          NodePattern.N.withHead(NodePattern.N.lemma("binden").andOr(
            NodePattern.N.withDependent("obj|nsubj:pass", NodePattern.or(NodePattern.N.pos("PRO:PER.*"), SemanticRules.animate, NodePattern.N.lemma("Haar"))
              .andNot(NodePattern.N.lemma("Schleife|Band(age)?|Verband|Schnürsenkel|Seil|Leine|Schnur|.*Gummi"))),
            NodePattern.N.withDependent("obl", SpellingRules.noun.withDependent("case", NodePattern.N.form("mit|a[nm]|unterm?")))
          )),
          NodePattern.N.withHead("compound:prt", NodePattern.or(
            NodePattern.N.lemma("drücken").withDependent("obj", NodePattern.not(SemanticRules.animate)),
            NodePattern.N.lemma("nehmen").andOr(
              NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", securityForces),
              NodePattern.N.withDependent("obj|nsubj:pass", SemanticRules.animate
                .andNot(SemanticRules.familyMembers)
                .andNot(NodePattern.N.lemma("Leiter").withDependent("det(:poss)?", NodePattern.N.pos("ART:.*:FEM")))
              )
            ).noDependents("obl", withDependentAnAm),
            NodePattern.N.lemma("stehen|gestanden").withDependent("expl|nsubj(:pass)?", NodePattern.N.form("d(ie|a)s|es"))
          ))
        ),
        NodePattern.N.form("sch(ö|oe)n").and(directlyBeforeOrWithHead("reden")),
        NodePattern.N.form("dicht").withHead(NodePattern.N.lemma("machen").noDependents("obj")),
        NodePattern.N.form("drüber").and(directlyBeforeOrWithHead("lesen|steigen|fahren|schauen|streuen")
          .andNot(NodePattern.N.withNeighbor(1, NodePattern.N.form("gelesen")))),
        NodePattern.N.form("stark|irre?").and(directlyBeforeOrWithHead("machen")),
        NodePattern.N.form("sicher").and(directlyBeforeOrWithHead("stellen")),
        NodePattern.N.form("satt").and(directlyBeforeOrWithHead("haben")),
        NodePattern.N.form("statt").and(directlyBeforeOrWithHead("finden|geben|haben")),
        NodePattern.N.form("kaputt").and(directlyBeforeOrWithHead("lachen|freuen|reden|rei(ß|ss)en|trampeln|arbeiten|gehen|hauen|beißen|sparen|schneiden|schmei(ß|ss)en")),
        NodePattern.N.form("tot").and(directlyBeforeOrWithHead("lachen|weinen|reden|reiten|treten|trinken|trampeln|fallen|fahren|gehen|hetzen|kriegen|laufen|machen|beißen|schlagen")),
        NodePattern.N.form("hoch").and(directlyBeforeOrWithHead(verbsStartingWithHoch))
          .andNot(NodePattern.N.withHead("advmod",
            NodePattern.N.lemma("legen").withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("(Mess)?Latte")))),
        NodePattern.N.form("zufrieden").and(directlyBeforeOrWithHead("lassen"))
      )
      .andNot(directlyAfterIntensifier),
      NodePattern.N.form("allein").directlyBefore(NodePattern.N.lemma("lassen").withHead(NodePattern.N.lemma("fühlen"))),
      NodePattern.N.form("stand").and(directlyBeforeOrWithHead("halten")),
      NodePattern.N.form("teil").and(directlyBeforeOrWithHead("haben")),
      NodePattern.N.form("fern").and(directlyBeforeOrWithHead("sehen|gucken|schauen|bleiben|trauen|sprechen|stehen|steuern|lenken|halten|heizen|kopieren|liegen|zünden"))
        .andNot(NodePattern.N.withHead(bedienen)),
      NodePattern.N.form("preis").and(directlyBeforeOrWithHead("geben")),
      NodePattern.N.form("(vo|he)?raus|vonstatten").and(directlyBeforeOrWithHead("gehen")),
      NodePattern.N.form("gegen").and(directlyBeforeOrWithHead("checken|prüfen")),
      NodePattern.N.form("gro(ß|ss)").and(directlyBeforeOrWithHead("tun|ziehen")),
      NodePattern.N.form("zusammen")
        .withHead("advmod", NodePattern.N.lemma("schreiben").withDependent("nsubj(:pass)?", NodePattern.not(SemanticRules.animate))),
      NodePattern.N.form("um").withHeadRelation("compound:prt").andNot(NodePattern.N.withHead(inseparableVerbsWithUm)),
      NodePattern.N.form("voll").and(directlyBeforeOrWithHead("dröhnen")),
      NodePattern.N.form("hin").and(directlyBeforeOrWithHead("bringen|weisen|deuten|fahren")),
      NodePattern.N.form("hinunter").and(directlyBeforeOrWithHead("ziehen")),
      NodePattern.N.form("vorlieb|teil|vorweg").and(directlyBeforeOrWithHead("nehmen")),
      NodePattern.N.form("vorwärts").and(directlyBeforeOrWithHead("drängen")),
      NodePattern.N.form("wert").and(directlyBeforeOrWithHead("schätzen")),
      NodePattern.N.form("zuteil").and(directlyBeforeOrWithHead("werden")),
      NodePattern.N.form("zufrieden").andOr(
        directlyBeforeOrWithHead("lassen"),
        directlyBeforeOrWithHead("geben").and(NodePattern.N.withHead(NodePattern.N.withDependent("expl:pv")))
      ),
      NodePattern.N.form("dazu").and(directlyBeforeOrWithHead("verdienen")),
      NodePattern.N.form("mit").and(directlyBeforeOrWithHead(
        "arbeiten|bauen|bekommen|benutzen|bestimmen|bieten|bringen|denken|empfinden|" +
          "erleben|essen|fahren|feiern|fiebern|finanzieren|fliegen|fühlen|führen|geben|gehen|helfen|" +
          "hören|kommen|kriegen|kämpfen|laufen|leiden|lernen|machen|marschieren|nehmen|pfeifen|rauchen|" +
          "rechnen|reden|regieren|reisen|rei(ß|ss)en|schicken|singen|spielen|sprechen|stimmen|teilen|" +
          "tragen|tun|verdienen|vollziehen|wirken|wollen|ziehen|zählen|reden")),
      NodePattern.N.form("nach").and(directlyBeforeOrWithHead("vollziehen|holen|geben|fassen")),
      NodePattern.N.form("kurz").and(directlyBeforeOrWithHead("fassen")),
      NodePattern.N.form("hinter").and(directlyBeforeOrWithHead(
        "bleiben|bringen|fangen|füllen|haken|kippen|laufen|mauern|schlucken|sinnen|treiben|schlingen|ziehen|" +
          "her(rennen|werfen|tragen|rufen|schauen|gehen|fahren|kommen|laufen|hinken|jagen|blicken|kleckern|" +
          "schicken|hecheln|schreien|telefonieren|spionieren)"))
        .andNot(NodePattern.N.withHead(inseparableVerbsWithHinter)),
      NodePattern.N.form("hintereinander").and(directlyBeforeOrWithHead("(gehen|laufen)")),
      NodePattern.N.form("hinterher").and(directlyBeforeOrWithHead(
        "blicken|fahren|gehen|hecheln|hinken|jagen|kleckern|kommen|laufen|" +
          "rennen|rufen|schauen|schicken|schreien|spionieren|telefonieren|tragen|werfen")),

      NodePattern.N.form("drauf").and(directlyBeforeOrWithHead(
        "gehen|gucken|halten|hauen|hämmern|klicken|knallen|kritzeln|legen|malen|packen|satteln|schauen|schlagen|schrauben|schreiben|springen|stehen|zahlen")),

      NodePattern.N.form("über").withHeadRelation("dep|compound:prt|fixed")
        .directlyBefore(NodePattern.N.pos("VER.*").andNot(NodePattern.or(inseparableVerbsWithUeber, ziehenTreten)))
    )
      .andNot(NodePattern.N.inFormSequence(1, new String[]{"verkehrt", "herum"}))
      .andNot(NodePattern.N.inFormSequence(2, new String[]{"nach", "wie", "vor"}))
      .andNot(NodePattern.N.inFormSequence(2, new String[]{"hin", "und", "her"}))
      .andNot(secondPartInComplexPreposition("ins?", "hinein").andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("fressen"))))
      .andNot(secondPartInComplexPreposition("vo[nm]", "an|aus|auf"))
      .andNot(secondPartInComplexPreposition("vor", "her"))
      .andNot(secondPartInComplexPreposition("a[mn]", "vorbei"))
      .andNot(secondPartInComplexPreposition("aus", "heraus"))
      .andNot(secondPartInComplexPreposition("ums?", "her(um)?"))
      .andNot(secondPartInComplexPreposition("durch|(ü|ue)bers?", "hinweg"))
      .andNot(NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.HYPHEN_NODE))
      .noHeadRelation("flat:name")
      .andNot(NodePattern.N.withDependent("det.*|case|[an]mod|cc|mark").noForm("gut"))
      .andNot(NodePattern.N.withHeadRelation("conj").withDependent("nsubj.*"));

    NodePattern noCase = NodePattern.N.noHeadRelation("case");
    NodePattern separableInseparablePrefix = NodePattern.or(
        NodePattern.N.form("um|über").withHead(NodePattern.N.lemma("fahren")),
        NodePattern.N.form("unter").withHead(NodePattern.N.lemma("halten")),
        NodePattern.N.form("wieder").withHead(NodePattern.N.lemma("holen")),
        NodePattern.N.form("über").withHead(ziehenTreten),
        NodePattern.N.form("hinter").withHead(NodePattern.N.lemma("lassen|legen|gehen")),
        NodePattern.N.form("wieder")
          .withHead(NodePattern.N.lemma("wählen").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("zu[rm]?|als"))))
      )
      .and(noCase);

    NodePattern alwaysInseparableVerbs = NodePattern.or(
        inseparableVerbsWithDurch.directlyAfter(NodePattern.N.form("durch")),
        inseparableVerbsWithUnter.directlyAfter(NodePattern.N.form("unter")),
        inseparableVerbsWithWider.directlyAfter(NodePattern.N.form("wider")),
        inseparableVerbsWithHinter.directlyAfter(NodePattern.N.form("hinter")),
        inseparableVerbsWithUm.directlyAfter(NodePattern.N.form("um")),
        inseparableVerbsWithUeber.directlyAfter(NodePattern.N.form("über")),
        bedienen.directlyAfter(NodePattern.N.form("fern")),
        NodePattern.N.lemma("wandeln")
          .directlyAfter(CommonPatterns.lowerCase.form("schlaf").noDependents("case|det(:poss)?")),

        NodePattern.N.pos("VER.*").directlyAfter(NodePattern.N.form("ver|be|emp|ent|miss|zer")),
        NodePattern.N.lemma("lingen").directlyAfter(NodePattern.N.form("ge"))
      )
      .directlyAfter(NodePattern.N.noHeadRelation("det"))
      .andNot(NodePattern.N.withDependent("case", NodePattern.N.beforeHead())
        .noForm("gangen"))
      ;

    NodePattern letter = NodePattern.N.form("[a-zäöüß]");
    NodePattern lastWordOrBeforeComma = NodePattern.or(
      CommonPatterns.lastWord,
      NodePattern.N.directlyBefore(CommonPatterns.comma));

    NodePattern prevAdvmod = NodePattern.N.withNeighbor(-1, NodePattern.N.withHeadRelation("advmod"));

    return NodePattern.or(
      infinitiveWithPrefixBeforeZu(separablePrefix),
      NodePattern.or(
        NodePattern.N.pos("VER:IMP.*").noDependents("nsubj"),
        NodePattern.N.pos("VER.*")
          .andNot(CommonPatterns.skipConjUp(NodePattern.ROOT).noDependents("cop|aux").noLemma("streuen").andOr(
            NodePattern.N.onlyPos(".*PA2.*").noDependents("aux(:pass)?"),
            NodePattern.not(NodePattern.N.onlyPos(".*PA2.*")).noDependents("aux(:pass)?", NodePattern.N.lemma("werden")).noLemma("gestanden")
          ))
      )
        .noForm("einen?").noPos(".*NEB|ZAL|.*EIZ.*")
        .directlyAfter(
          NodePattern.or(separablePrefix, separableInseparablePrefix, zuPrefix)
            .noHeadRelation("det").markAs("Prefix")
            .andNot(NodePattern.N.inFormSequence(1, new String[]{"bis", "her"}))
            .andNot(NodePattern.N.inFormSequence(1, new String[]{"anders", "herum"}).withNeighbor(-1, NodePattern.N.directlyBeforeHead()))
            .andNot(NodePattern.N.inFormSequence(1, new String[]{"rings", "herum|umher"}).and(prevAdvmod))
            .andNot(NodePattern.N.inFormSequence(1, new String[]{"rund", "her(um|aus)"}).and(prevAdvmod))
        ).andOr(
          NodePattern.N.withHeadRelation("root|a(dv)?cl|[cx]comp|csubj|parataxis"),
          NodePattern.N.withHeadRelation("conj").directlyAfter(NodePattern.N.alreadyMarkedAs("Prefix").directlyBeforeHead().noHeadRelation("case|cc"))
        )
        .andNot(NodePattern.N.inFormSequence(2, new String[]{"nichts?", "zu", "sagen"}))
        .andNot(NodePattern.N.pos("VER:[123].*").directlyBeforeHead().andOr(
          NodePattern.N.withHead(NodePattern.N.pos("VER:[123].*").noPos("VER:MOD.*")),
          NodePattern.N.noPos("VER:INF.*")))
        .andOr(
          NodePattern.not(NodePattern.N.lemma("treffen").directlyAfter(NodePattern.N.form("zu"))),
          NodePattern.not(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj", NodePattern.N.form("ich|du|wir|ihr")))
          )
        )
        .andNot(infinitiveWithZuPhraseHead)
        .andNot(Redundancy.antworten.withDependent("compound:prt|advmod", Redundancy.zurueck))
        .andNot(NodePattern.N.inFormSequence(1, new String[]{"auf", "fällt|fiel"})
          .withDependent("csubj").withNeighbor(-1, CommonPatterns.firstWord.directlyBeforeHead())
          .noDependents("nsubj.*"))
        .and((verb, match) -> {
          Node prefix = match.getMarkedNode("Prefix");
          // keep the prefix's capitalization only at the start of the text
          String concat = (CommonPatterns.firstToken.matches(prefix) ? prefix.form() : prefix.lowForm()) + verb.lowForm();
          return match.withCorrector(NodeCorrector.rawReplace(prefix.startOffset(), verb.endOffset(), concat));
        })
        .message("Verben werden im Infinitiv, am Ende eines Nebensatzes und als Partizip zusammengeschrieben"),

      NodePattern.or(
        NodePattern.N.form("dazu").directlyBefore(NodePattern.or(
          NodePattern.N.lemma("verdienen|stellen").withDependent("expl:pv"),
          NodePattern.N.lemma("kommen").noDependents("advcl|[xc]comp|csubj:pass", NodePattern.N.withDependent("mark", NodePattern.N.form("zu|da(ss|ß)|weil")))
            .noDependents("aux", NodePattern.N.lemma("werden")),
          NodePattern.N.lemma("tun").withDependent("obj", NodePattern.N.pos("SUB:AKK:.*")),
          NodePattern.N.lemma("schreiben").withDependent("obj", NodePattern.N.lemma("Zeile"))
        )),
        NodePattern.N.form("hier(hin|her)").directlyBefore(NodePattern.or(
          NodePattern.N.lemma("rufen|bemühen|bitten|blicken|fahren|fliegen|führen|gehören|gelangen|holen|schicken|nehmen|kriegen|legen|locken|laufen|setzen|schauen|treiben|ziehen|wagen|schleppen"),
          NodePattern.N.lemma("kommen").withDependent("advmod", NodePattern.N.form("denn|mal"))
        ))
      )
        .andNot(NodePattern.N.withHead("advmod", NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.N.afterHead())))
        .withNeighbor(1, NodePattern.or(NodePattern.N.pos("VER:INF:(NON|SFT)|VER:PA2.*"), NodePattern.N.noPos()).markAs("Verb"))
        .message("Das Verb \u201E$_$Verb\u201C wird zusammengeschrieben")
        .and(joinWithNextNode()),

      NodePattern.N.form("dichtmachen").withDependent("obj")
        .correct(NodeCorrector.replace("dicht machen"))
        .message("Im Sinne von \u201Eabdichten\u201C wird \u201Edicht machen\u201C getrennt geschrieben"),

      NodePattern.or(NodePattern.N.form("fest(steht|stand)|auf(fällt|fiel)")
      .andOr(
        NodePattern.N.withDependent("c(comp|subj)"),
        NodePattern.N.directlyBefore(CommonPatterns.colon)

        ).noDependents("nsubj.*"),
          NodePattern.N.lemma("teilnehmen|(schwarz|(vor|rück)wärts|weg).+")
            .withDependent("nsubj.*", NodePattern.N.directlyAfterHead())
        ).pos("VER.*").noPos("PA[12].*")
        .and(CommonPatterns.firstWord).and(NodePattern.ROOT)
        .andOr(
          NodePattern.N.form("auf.+")
            .message("\u201EAuf fällt, dass …\u201C wird getrennt geschrieben; gebräuchlicher sind \u201EAuffällig ist\u201C oder \u201EEs fällt auf\u201C")
            .andOr(
              NodePattern.N.pos(".*PRÄ.*").correct(NodeCorrector.replace("Auffälli"+ "g ist")),
              NodePattern.N.correct(NodeCorrector.replace("Auffällig war"))
            ).correct(NodeCorrector.regexReplace("auf(.*)", "auf $1")),
          NodePattern.N.correct(NodeCorrector.regexReplace(
            "(fest|teil|schwarz|vorwärts|rückwärts)(.*)", "$1 $2"))
            .message("Am Satzanfang steht das Präfix immer getrennt und betont")

        ),
      NodePattern.N.lemma("näher((zu|ge)?(kommen|stehen|treten|rücken)|gestanden)")
        .andOr(
          NodePattern.N.pos("VER:EIZ:.*").correct(NodeCorrector.regexReplace("näherzu(.*)", "näher zu $1")),
          NodePattern.N.pos("(VER:INF|.*PA2).*").correct(NodeCorrector.regexReplace("näher(.*)", "näher $1"))
        )
        .noDependents("advmod",  NodePattern.N.form("wieder|früher").directlyBeforeHead())
        .andNot(NodePattern.N.withDependent("iobj",
          NodePattern.or(NodePattern.N.pos("PRO:PER.*"), SemanticRules.animate,
             NodePattern.N.form("einander")
          )).noDependents("advmod",  NodePattern.N.directlyBeforeHead()))
        .message("Schreiben Sie Verbindungen von \u201Enäher\u201C und einem Verb getrennt, wenn eine geringere örtliche oder zeitliche Distanz gemeint ist"),

      NodePattern.N.form("wach(ge|zu)?halten").andOr(withAnimateOrReflOrName, withPartsOfDayOrTime)
        .correct(NodeCorrector.regexReplace("wach(ge|zu)?(halten)", "wach $1$2"))
        .message("Im Sinne von \u201Emunter\u201C wird \u201Ewach\u201C getrennt geschrieben"),

      NodePattern.N.form("gro(ß|ss)|klein")
        .directlyBefore(NodePattern.N.lemma("schreiben")
        .noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.or(NodePattern.N.lemma("Buchstabe|.+Wort"), letter))
          .andNot(NodePattern.N.withHead("acl", NodePattern.N.withHead("xcomp", NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", letter))))
        ).noDependents("advmod")
        .message("Wenn die Groß- oder Kleinschreibung von Wörtern gemeint ist, nicht bezogen auf die Schriftgröße, schreiben Sie beide Wörter zusammen")
        .and(joinWithNextNode()),

      NodePattern.N.form("fu(ss|ß)((zu)?fassen|gefasst)")
        .andOr(
        NodePattern.N.form(".+zufassen").correct(NodeCorrector.regexReplace("fu(.+)zu(fassen)", "Fu$1 zu $2")),
          NodePattern.N.correct(NodeCorrector.regexReplace("fu(.+)(fassen|gefasst)", "Fu$1 $2")))
        .andNot(withDependentsDetCaseAmod)
        .message("Schreiben Sie \u201EFuß fassen\u201C getrennt"),

      verbsWithDrumHerum(),
      verbsWithZurecht(),
      verbsInFigurativeMeaning(),

      NodePattern.N.lemma("vorlassen").directlyAfter(NodePattern.N.form("außen")).and((node, match) -> {
        String replacement = "außen vor " + node.lowForm().substring(3);
        return match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node, replacement))
          .withMessage("Im Sinne von \u201Ejemanden ausschließen / nicht beteiligen / nicht informieren\u201C wird \u201Eaußen vor lassen\u201C getrennt geschrieben");
      }),

      NodePattern.or(
          NodePattern.N.inFormSequence(1, new String[]{"von", "statten"}).withHead(NodePattern.N.lemma("gehen")),
          NodePattern.N.inFormSequence(1, new String[]{"zu", "teil"}))
        .withNeighbor(-1, NodePattern.N.markAs("Start"))
        .andOr(
          NodePattern.N.form("teil").andNot(lastWordOrBeforeComma)
            .andNot(NodePattern.N.withHead(NodePattern.N.lemma("werden|geworden")))
            .andNot(NodePattern.N.withDependent("appos", NodePattern.or(Capitalization.cardinal, NodePattern.N.form("[0-9]"))))
            .correct(NodeCorrector.replace(NodePointer.neighbor(-1), "zum"))
            .message("Meinten Sie \u201Ezum Teil\u201C?"),
          NodePattern.N.directlyBeforeHead().and((middle, match) -> {
            Node start = match.getMarkedNode("Start");
            String replacement = start.lowForm() + middle.lowForm() + middle.neighbor(1).lowForm();
            return match.withCorrector(NodeCorrector.replaceNodes(start, middle.neighbor(1), replacement))
              .withMessage("Das Verb \u201E" + replacement + "\u201C wird zusammengeschrieben");
          }),
          NodePattern.N.directlyBefore(NodePattern.N.form("zu").directlyBeforeHead()).and((middle, match) -> {
            Node start = match.getMarkedNode("Start");
            String replacement = start.lowForm() + middle.lowForm() + "zu" + middle.neighbor(2).lowForm();
            return match.withCorrector(NodeCorrector.replaceNodes(start, middle.neighbor(2), replacement))
              .withMessage("Trennbare Verben werden in Infinitivsätzen zusammengeschrieben");
          }),
          lastWordOrBeforeComma.message("Meinten Sie das Verbpräfix \u201E$Start$_\u201C?")
            .and(CommonPatterns.forceConcatWithPrev)
        ),

      NodePattern.N.lemma("kommen|halten").directlyAfter(
        NodePattern.or(
          NodePattern.N.form("gute").directlyAfter(NodePattern.N.form("zu").markAs("Start")),
          NodePattern.N.form("zugute").markAs("Start")
        )).and((node, match) -> {
          Node start = match.getMarkedNode("Start");
          String replacement = "zugute" + node.lowForm();
          return match.withCorrector(NodeCorrector.replaceNodes(start, node, replacement))
            .withMessage("Das Verb \u201E" + replacement + "\u201C wird zusammengeschrieben");
        }),

      NodePattern.or(
          alwaysInseparableVerbs.message("Untrennbare Verben werden immer zusammengeschrieben"),
          NodePattern.N.pos("VER:INF:NON|VER:IMP:PLU:SFT").directlyAfter(NodePattern.N.form("ge")).message("Beim Partizip Perfekt wird \u201Ege-\u201C zusammengeschrieben")
        ).and(CommonPatterns.forceConcatWithPrev),
      NodePattern.or(
          NodePattern.ROOT,
          NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
        ).noLemma("abfälschen|einen|enttäuschen|führen|scheinen|sein|verlaufen|werden")
        .directlyAfter(NodePattern.N.form("bei").directlyAfter(NodePattern.N.form("vor")
          .andNot(NodePattern.N.afterHead().withHead(NodePattern.N.withDependent("case", NodePattern.N.form("a[mn]"))))
          .markAs("Start")))
        .and((node, match) -> {
          Node start = match.getMarkedNode("Start");
          String replacement = "vorbei" + node.lowForm();
          return match.withCorrector(NodeCorrector.replaceNodes(start, node, replacement))
            .withMessage("Das Verb \u201E" + replacement + "\u201C wird zusammengeschrieben");
        }),

      NodePattern.N.lemma("machen").directlyAfter(
        NodePattern.or(
          NodePattern.N.form("nichte").directlyAfter(NodePattern.N.form("zu").markAs("Start")),
          NodePattern.N.form("zunichte").markAs("Start"))).and((node, match) -> {
            Node start = match.getMarkedNode("Start");
            String replacement = "zunichte" + node.lowForm();
            return match.withCorrector(NodeCorrector.replaceNodes(start, node, replacement))
              .withMessage("Das Verb \u201E" + replacement + "\u201C wird zusammengeschrieben");
          }
        ),

        NodePattern.N.form("daraufhin").withHead(NodePattern.N.lemma("weisen|deuten").withDependent("ccomp").markAs("HeadVerb"))
          .andOr(
            NodePattern.not(NodePattern.N.directlyBefore(NodePattern.N.alreadyMarkedAs("HeadVerb")))
              .correct(NodeCorrector.replace("darauf hin"))
              .and((node, match) -> {
                Node headVerb = match.getMarkedNode("HeadVerb");
                return match.withMessage("\u201EHin\u201C ist ein trennbares Präfix von \u201E"
                  + headVerb.lowForm() + "\u201C");
              }),
            NodePattern.N.directlyBefore(NodePattern.N.alreadyMarkedAs("HeadVerb"))
              .and((node, match) -> {
                Node headVerb = match.findMarkedNode("HeadVerb");
                if (headVerb == null) return null;
                return match.withCorrector(NodeCorrector.replaceNodes(node, headVerb, "darauf hin" + headVerb.lowForm()))
                  .withMessage("Mit \u201Ehin" + headVerb.lowForm() + "\u201C muss \u201Edarauf\u201C getrennt geschrieben werden");
              })
          )
        , drauflosVerb.andOr(
          NodePattern.N.directlyAfter(NodePattern.N.form("zu").directlyAfter(NodePattern.N.form("los").directlyAfter(NodePattern.N.form("drauf").markAs("Start")))),
          NodePattern.N.directlyAfter(NodePattern.N.form("los").directlyAfter(NodePattern.N.form("drauf").markAs("Start")))
        ).and((node, match) -> {
        Node start = match.getMarkedNode("Start");
        String replacement = "draufloszu" + node.lowForm();
        return match.withCorrector(NodeCorrector.replaceNodes(start, node, replacement))
          .withMessage("Das Verb \u201E" + replacement + "\u201C wird zusammengeschrieben");
      }),

      NodePattern.N.form("(gut)(hab(en?|t)|has?t|gehaben|hatte(n|s?t))")
        .withDependent("nsubj").noDependents("obj", NodePattern.N.noForm("es"))
        .correct(NodeCorrector.regexReplace("gut(.+)", "gut $1"))
        .message("Im Sinne von \u201Ees geht jmdm. gut\u201C wird \u201Ees gut haben\u201C getrennt geschrieben"),

      NodePattern.N.form("zulange").andOr(
          NodePattern.N.withHeadRelation("advmod"),
          NodePattern.N.withDependent("cop"),
          NodePattern.ROOT)
        .correct(NodeCorrector.replace("zu lange"))
        .message("Das Adverb \u201Elange\u201C muss mit \u201Ezu\u201C getrennt geschrieben werden"),


      NodePattern.or(
        infinitiveWithZuPhraseHead
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("zu")))
          .andNot(NodePattern.custom(node -> GermanValences.get(node).stream().anyMatch(as -> as.hasAllObligatoryArguments(node)))),
        NodePattern.N.withHead("xcomp", NodePattern.N.withDependent("cop")).noDependents().afterHead()
      )
      .form("zu.+").noForm("zu(recht|sammen|rück).+")
      .correct(NodeCorrector.regexReplace("zu(.+)", "zu $1"))
        .message("\u201EZu\u201C mit Infinitiven wird in Infinitivgruppen getrennt geschrieben"),


      NodePattern.N.inFormSequence(1, new String[]{"zu", "er"})
        .withNeighbor(1, NodePattern.N.pos("VER:INF.*").markAs("Verb"))
        .and((node, match) -> {
          String concat = node.form() + node.neighbor(1).form();
          if (node.tree().treeSupport().tagToken(concat).hasPos("VER.*"))
            return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), concat));
          return null;
        }).message("Meinten Sie das Verb \u201E$_$Verb\u201C?")
    ).andNot(GermanTreePatterns.headInQuotes.andNot(GermanTreePatterns.clause.withOnlyDependents(
      NodePattern.or(CommonPatterns.insideQuotes, NodePattern.PUNCT)))
    );
  }

  static final NodePattern einanderGegenseitig = N.form("einander|gegenseitig");

  private static NodePattern verbsInFigurativeMeaning() {
    NodePattern personalPronInDative = N.pos("PRO:PER:DAT.*");
    NodePattern noIobj = N.noDependents("i?obj");
    NodePattern withIntensifierZu = N.withDependent("advmod", or(N.inFormSequence(0, "viel", "zu"), N.form("(all)?zu")));
    return
      or(
        N.form("wach").withHead(
          N.lemma("halten").markAs("Verb")
            .andNot(withAnimateOrReflOrName)
            .andNot(withPartsOfDayOrTime)
        ),
        N.form("nahe").withHead(
          N.lemma("treten|stehen|gehen|bringen").markAs("Verb")
            .withDependent("i?obj", or(SemanticRules.animate, N.form("Bantu"), N.pos("PRO:(POS|PER).*"),
                                       N.pos("EIG.*"), einanderGegenseitig))
        ).andNot(withIntensifierZu),
        N.form("schief")
          .withHead(N.lemma("(gehen|laufen)|lachen|liegen").markAs("Verb"))
          .and(N.noDependents("advmod")),
        N.form("schwer")
          .withHead(
            N.lemma("fallen|tun").markAs("Verb")
              .andOr(N.withDependent("i?obj", or(SemanticRules.animate, personalPronInDative,
                                                 N.pos("PRO:REF.*"))), noIobj)
              .noDependents("obl", N.withDependent("case", N.form("vo[nm]|aus|nach")))
          ).andNot(withIntensifierZu),
        N.form("klar")
          .withHead(
            N.lemma("machen").markAs("Verb")
              .andOr(N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("Schiff|Leine")),
                     N.withDependent("i?obj", or(personalPronInDative, SemanticRules.animate, N.pos("(ART:DEF|PRO:PER):AKK.*"))),
                     noIobj)
          ).noDependents("nsubj"),
        N.form("kalt")
          .withHead(N.lemma("stellen|lassen").markAs("Verb")
                      .andOr(N.withDependent("obj", or(N.pos(".*AKK.*").and(SemanticRules.animate), N.pos("PRO:PER:AKK.*")))
                               .andNot(N.withHead(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").andNot(SemanticRules.animate)))
                               .andNot(CommonPatterns.possiblyConj(N.withHead(N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.not(SemanticRules.animate))))),
                             N.withDependent("obj", or(N.pos("PRO:REF:AKK.*"), N.lemma("Konkurrenz"))),
                             N.withDependent("advmod", einanderGegenseitig)
                             )),
        N.form("gut")
          .andOr(N.withHead(N.lemma("hei(ss|ß)en").markAs("Verb"))
                   .withHead(N.withDependent("obj", or(N.pos(".*AKK.*"), N.form("etwas")))),
                 N.withHead(N.lemma("schreiben|haben").markAs("Verb")
                              .withDependent("i?obj|obl", or(N.lemma("(.*)(Betrag|Konto|Provision|Gebühr|Summe|Geld|Kosten" +
                                                                     "|Punkt|Goal|Guthaben|Bonus|Rabatt|Zins|Zahlung" +
                                                                     "|Ver(gütung|mögen)|Entschädigung|Prämie|Rechnung" +
                                                                     "|Gewinn|Zuschuss|Erstattung|Gut(schrift|haben)" +
                                                                     "|Kredit|Rückstand|Mittel|Dividende|Überweisung" +
                                                                     "|(Gegen)?wert|(Geld)?menge|Nachlass|Bestand|Kaution)" +
                                                                     "|[$£€¥₽]"),
                                                             N.pos("PRO:REF.*").noDependents("case"),
                                                             N.form("Touchdowns?"), SemanticRules.currencyName))),
                 N.withHead(N.lemma("sagen").markAs("Verb").withDependent("obl", N.withDependent("case", N.form("für")))),
                 N.withHead(N.lemma("sprechen").markAs("Verb")
                              .and(CommonPatterns.possiblyConj(or(N.withDependent("i?obj", einanderGegenseitig),
                                                                  N.withDependent("iobj", N.pos(".*DAT.*")))))
                              .andNot(CommonPatterns.possiblyConj(N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.label("LANGUAGE")))))),
        N.form("glatt")
          .withHead(or(N.lemma("(gehen|laufen)|stellen"),
                       N.lemma("machen").withDependent("obj", N.lemma("Rechnung|(Geld)?schuld"))).markAs("Verb"))
        ).andOr(N.directlyBefore(N.form("zu"))
                  .withNeighbor(2, N.alreadyMarkedAs("Verb")).and(joinThreeNodes()),
                N.directlyBeforeHead()
                  .andOr(N.directlyAfter(N.form("für"))
                           .directlyBefore(N.form("hei(ss|ß)en"))
                           .and((node, match) -> {
                             String replacement = node.form() + node.neighbor(1).form();
                             return match.withCorrector(replaceNodes(node.neighbor(-1), node.neighbor(1), replacement));
                           }),
                         joinWithNextNode()))
        .andNot(N.withHead(N.withHeadRelation("nsubj")))
        .message("In übertragener Bedeutung schreiben Sie „$_$Verb“ zusammen");
  }

  private static NodePattern verbsWithZurecht() {
    NodePattern beforeZu = N.directlyBefore(N.form("zu"));
    NodePattern zurecht = N.form("zurecht");
    return
      or(
        zurecht.withHeadRelation("advmod")
          .message("Meinten Sie „zu Recht“ (im Sinne von „berechtigterweise“)?")
          .correct(replace("zu Recht")),
        or(
          zurecht.withHeadRelation("compound:prt|mark").markAs("Start")
            .andOr(N.directlyBeforeHead().and(joinWithNextNode()),
                   beforeZu.and(joinThreeNodes())),
          N.formCaseSensitive("recht").directlyAfter(SpellingRules.zu.markAs("Start"))
            .andOr(N.directlyBeforeHead().and(markedNodeMatches("Start", joinThreeNodes())),
                   markedNodeMatches("Start", joinWithNextNode()).correct(replace("Recht")))
        ).withHead(verbsWithPrefixZurecht.markAs("End"))
        .message("Meinten Sie das Verbpräfix „zurecht“ oder „zu Recht“ (im Sinne von „berechtigterweise“)?")
        .andOptionally(
          or(N.directlyBeforeHead(), beforeZu)
            .andNot(N.withHead(N.lemma("kommen").withDependent("obl", N.withDependent("case", N.form("mit")))))
            .and((node, match) -> {
              Node start = match.getMarkedNode("Start");
              Node end = match.getMarkedNode("End");
              String verb = node.neighbor(1).hasForm("zu.+") ? "zu " + end.form().substring("zu".length()) : node.neighbor(1).hasForm("zu") ? "zu " + end.form() : end.form();
              return match.withCorrector(replaceNodes(start, end, "zu Recht " + verb));
            })
        )
      );
  }

  private static NodePattern infinitiveWithPrefixBeforeZu(NodePattern separablePrefix) {
    return
      zuNotAdvmod
        .andOr(N.directlyBefore(N.lemma("zu((arbeit|bau|bei(ß|ss)|bekomm|bereit" +
                                        "|betonier|billig" +
                                        "|bind|bring|deck|denk|dien|diktier|dreh|drück" +
                                        "|eign|erkenn" +
                                        "|fall|fax|flieg|flie(ß|ss)|frier|füg|führ" +
                                        "|ge[bh]|(ge)?hör|gesell|gesteh|gie(ß|ss)|greif" +
                                        "|hak|halt|häng|hau|heil|jauchz" +
                                        "|kauf|kehr|kiff|kleb|klink|klapp|knall|knöpf|komm|kork|krieg" +
                                        "|lach|lad|lang|lass|lauf|leg|leit|löt" +
                                        "|mach|mess|misch|mut" +
                                        "|näh|nehm|neig" +
                                        "|ordn" +
                                        "|pack|park|pfropf|prost" +
                                        "|rat|raun|rechn|red|reich|reit|richt|roll|ruf|rüst" +
                                        "|sag|schal[tz]|schau|schick|schieb|schl?ie(ss|ß)|schlag|schmei(ß|ss)|schmier|schnall|schnapp|schneid|schnür|schraub|schreib?|schütt|schwell|säg|seh|send|setz|sperr|spiel|spitz|sprech|spring|stec[hk]|steh|stell|stimm|stopf|sto(ß|ss)|streb|ström|stürz" +
                                        "|text|teil|trag|trau|treff|trink" +
                                        "|wachs|wart|weis|werf|wink" +
                                        "|zieh)en" +
                                        "|zurren" +
                                        "|(sich|flüst)ern)"))
              .and(joinWithNextNode()),
            N.directlyBefore(N.pos("VER:INF:.*")
                               .andNot(N.form("sein").andNot(N.inFormSequence(2, "los", "zu", ".*")))
                               .markAs("Verb"))
              .directlyAfter(or(N.withHead(N.alreadyMarkedAs("Verb")), N.inFormSequence(0, "hinweg", "zu", "kommen"))
                               .andOr(separablePrefix, N.form("zu"), N.inFormSequence(0, "sicher", "zu", "gehen")).markAs("Prefix"))
              .and((zu, match) -> {
                Node prefix = match.getMarkedNode("Prefix");
                Node verb = match.getMarkedNode("Verb");

                String concat =
                  (firstToken.matches(prefix) ? prefix.form() : prefix.lowForm()) // todo: what if the prefix starts with uppercase and is not at the beginning?
                  + "zu" + verb.lowForm();
                if (!zu.tree().treeSupport().isAcceptedBySpellchecker(concat)) return null;

                return match.withCorrector(rawReplace(prefix.startOffset(), verb.endOffset(), concat));
              }))
        .message("Trennbare Verben werden in Infinitivsätzen zusammengeschrieben");
  }

  private static NodePattern verbsWithDrumHerum() {
    return
      or(
        N.form("da?rumherum").directlyBefore(N.pos("VER:(INF|PA2):(SFT|NON)")
                                               .noLemma("sein|entstehen"))
          .and((node, match) -> {
            String concat = "herum" + node.neighbor(1).form();
            if (node.tree().treeSupport().tagToken(concat).hasPos("VER.*")) {
              String adv = node.hasForm("darum.+") ? "darum" : "drum";
              return match.withCorrector(replace(node.neighbor(1), adv + " herum" + node.neighbor(1).form())
                                           .join(removeNode(node)));
            } else {
              return null;
            }
          }),
        N.form("da?rumherum.+").noPos().correct(regexReplace("d(a)?rum(.*)", "d$1rum $2"))
      ).andNot(withDependentsDetCaseAmod)
        .andNot(N.withHeadRelation("advmod").afterHead())
        .message("„D(a)rum“ wird getrennt geschrieben, „herum“ ist ein Verbpräfix");
  }

  static final NodePattern mass = N.form("ma(ß|ss)");
  static final NodePattern halten = N.lemma("haltend?");

  private static NodePattern wordsStartingWithMass() {
    return
      or(mass.directlyBefore(wordsStartingWithMass.message("Das Wort „maß$_“ wird zusammengeschrieben"))
           .noDependents(withDependentsDetCaseAmod),
         N.formCaseSensitive("ma(ß|ss)")
           .directlyBefore(halten.message("Die empfohlene Schreibung ist „maß$_“")))
        .and(joinWithNextNodeBothLowForm());
  }

  private static final String langTimeUnits = "((sekund|minut|stund|woch)en|(jahr(zehnt|hundert|tausend)?|monat|tag|abend|nächt)en?)";

  // Rabattcodes
  private static final NodePattern rabattCode = NodePattern.N.inFormSequence(0, "Rabatt", "Codes?");

  // nonstop-Flug
  private static final NodePattern nonstopFlugOrKino = NodePattern.N.inFormSequence(0, "nonstop", "(Fl(ug(e?s)?|ügen?)|Kinos?)");

  static final NodePattern compoundNounWithInFrage =
    N.inFormSequence(2, "in", "frage", "(stehen|kommen|stellen)s?|stellung(en)?")
      .and(possiblyConj(withDependentsDetCaseAmod))
      .noDependents("obj");

  private static final NodePattern masterBachelorCompound =
    withLabelMisc.andOr(SpellingRules.noun, upperCase)
      .directlyBefore(
          N.form("(Master|Bachelor)(s|studi(ums?|engang(e?s)?)|(abschluss|zeugnis)(es)?)?").label("MISC")
      )
      .andOr(N.directlyBeforeHead(), N.withNeighbor(1, N.directlyAfterHead()));

  private static final NodePattern englishWordsInSequence = GermanTreePatterns.englishWord.directlyBefore(GermanTreePatterns.englishWord);

  private static final NodeMatcher hyphenateNeighbors = (node, match) ->
  match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)));
  private static final NodePattern makeCompoundWithNext = NodePattern.custom((node, match) -> {
    String compound = makeCompoundWithNext(node);
    return compound == null ? null : match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), compound));
  });

  static NodePattern nounSeparation() {
    String singleWord =
      "(Bachelor|Master)(abschluss|studium)"
        + "|Fragezeichens?"
        + "|Pflege(fall(e?s)?|fällen?)"
        + "|Studentenwohnheim(e?s|en?)?"
        + "|Fu(ss|ß)ballspieler(in(nen)?|[sn])?"
        + "|Weltkriege?s?"
        + "|Deutschkurs(es?)?"
        + "|Tagesreisen?"
        + "|(Abend|Mittag)essens?"
        + "|Präsidentenmaschinen?"
        + "|Praxisfähigkeit(en?)"
        + "|Heckmeck"
        + "|Tabellenende"
      ;

    NodePattern candidateWithDependentFlat = NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").withDependent("flat",
        NodePattern.N.directlyAfterHead().noDependents("punct", CommonPatterns.HYPHEN_NODE).noPos("ZAL").noLabel("EVENT|PERSON|GEO_POLITICAL_ENTITY")
      ).andNot(CommonPatterns.lowercasedHasPos("Adj.*").andNot(NodePattern.N.noPos(".*PRD:GRU")))
      .noLabel("PERSON").noDependents("punct", CommonPatterns.HYPHEN_NODE).andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation));

    NodePattern labels = NodePattern.N.label("PERSON|ORGANIZATION");
    NodePattern location = NodePattern.N.label("LOCATION");
    NodePattern formStartsWithTwoCapitalLetters = NodePattern.N.formCaseSensitive("[A-Z]{2}.*");
    NodePattern noSpaceNumNoun = NodePattern.N.form("\\d(Zimmer|Tage|Sterne|Zoll|Stunden|Farben|Minuten|Gänge|Jahres|Länder|Klassen|Seiten)"); // 2Zimmer

    NodePattern riesenDank = NodePattern.N.inFormSequence(1, "Riesen", "Dank");
    NodePattern willenOrMail = NodePattern.N.form("Willen|Mail");
    NodePattern product = NodePattern.N.label("PRODUCT");
    NodePattern ersteHilfeTerms = NodePattern.N.inFormSequence(1, "Erste", "Hilfe").withNeighbor(-1, NodePattern.N.markAs("Start")).directlyBefore(wordsMakeCompoundWithErsteHilfe.markAs("End"));

    return NodePattern.or(
      threeWordCompoundNoun(), // Vorsätze-Konflikte-Forum
      nounsStartingWithRiesen(), // Riesenkonzert - Rieseinkaufszentrum
      compoundNounsFormedByAdjOrAdverbAndNouns(), // guten Welterfolg
      NodePattern.or(
        // Computer hilfe forum → Computerhilfeforum, Kopfschmerzen Mittel → Kopfschmerzenmittel
        candidateWithDependentFlat,
        NodePattern.N.directlyBeforeHead().withHead("compound", SpellingRules.noun.andNot(labels).andNot(willenOrMail).andNot(riesenDank).andNot(formStartsWithTwoCapitalLetters))
      ).noDependents("nummod").andNot(englishWordsInSequence).andOr(
        SemanticRules.units,
        NodePattern.custom(first -> {
          AgreementSet headSet = AgreementSet.createRelaxed(Objects.requireNonNull(first.head()));
          if (headSet == null) return false;
          AgreementSet firstSet = headSet.withMain(first);
          if (firstSet == null) return false;
          return firstSet.hasGovernmentIssue() || firstSet.hasAgreementIssue();
        }),
        noSpaceNumNoun // 2Zimmer, 5Stunden
      ).and((node, match) -> {
        Node next = node.neighbor(1);
        Node prev = node.prevNode();
        if (prev == null || prev.prevNode() == null) return makeCompoundWithNext.match(node, match);
        // 2Zimmer Wohnung -> 2-Zimmer-Wohnung
        if (noSpaceNumNoun.matches(node)) {
          return match.withCorrector(NodeCorrector.replaceNodes(node, next,
            node.form().charAt(0) + "-" + node.form().substring(1) + "-" + next.form()));
        }

        String firstPartHyphenSecondPart = node.form() + "-" + next.form();

        // after a hyphen (but not after "anti-"), join both parts with a hyphen
        if (prev.hasForm("-") && !prev.prevNode().hasForm("anti")) {
          return match.withCorrector(NodeCorrector.replaceNodes(node, next, firstPartHyphenSecondPart));
        }
        return makeCompoundWithNext.match(node, match);
      }),
      NodePattern.or(
        // Computer hilfe forum → Computerhilfeforum, Kopfschmerzen Mittel → Kopfschmerzenmittel
        candidateWithDependentFlat,
        NodePattern.N.directlyBeforeHead().withHead("compound|nmod",
          NodePattern.or(SpellingRules.noun, NodePattern.N.noPos()).noHeadRelation("amod").andNot(labels).andNot(willenOrMail).andNot(riesenDank).andNot(formStartsWithTwoCapitalLetters)
        ).andOr(
          // Buch von Anna -> Arbeitsamt von Köln, Tag aller Länder
          NodePattern.N.withDependent("case", NodePattern.N.form("von")), NodePattern.N.withDependent("det", NodePattern.N.form("alle")),
          NodePattern.N.noDependents().andNot(SemanticRules.dayOfWeek.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)")))
        ).andNot(NodePattern.N.noLabel(".*").directlyBefore(NodePattern.N.label("GEO_POLITICAL_ENTITY"))),
        NodePattern.N.label("MISC").withHead("amod", NodePattern.N.label("MISC")).directlyBeforeHead().and(CommonPatterns.lowercasedHasPos("ADJ:PRD:GRU"))
      ).andOr(
        NodePattern.not(englishWordsInSequence),
        NodePattern.N.inFormSequence(0, "Bade?", "Zimmer"), // Bad Zimmer
        NodePattern.N.inFormSequence(0, "Bar", "Geld") // Bar Geld
      )
        .andNot(NodePattern.N.inFormSequence(1, "ein", "zimmer", "wohnung(en)?")) // ein zimmer wohnung
        .noLabel("PERSON|GEO_POLITICAL_ENTITY|ORGANIZATION|NATIONALITY_OR_GROUP")
        .andNot(NodePattern.N.label("MISC").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")) // engl Zoo, UN Sitzung
          .andNot(location.noForm("Süd|Nord").andNot(NodePattern.N.withHead(location)))// afrikanische Kontinent
          .noForm("Anfang|Mitte|Ende|Herr|Frau|Unions|menge|trans")
        .andNot(NodePattern.N.inFormSequence(0, "Blick", "Kick")) // Blick-Kick
        .andNot(
          NodePattern.N.inFormSequence(0, "((über)?morgen|heute|(vor)?gestern)", "((nach|vor)?mittag|abend|nacht|morgen)")
        )  // heute abend, morgen nachmittag
        .andNot(NodePattern.N.inFormSequence(0, "Arbeite", "Reis")) // arbeitereis
        .andNot(NodePattern.N.inFormSequence(0, "Laut", "Musik")) // Laut - Musik
        .andNot(NodePattern.N.inFormSequence(0, "Herren", "Wohnungsamt")) //  Herren Wohnungsamt
        .andNot(NodePattern.N.inFormSequence(0, "Tagesbuch", "Format")) // Tagesbuch Format
        .andNot(NodePattern.N.inFormSequence(0, "Gaste|Größe", ".*").withNeighbor(1, CommonPatterns.capitalizedHasPos("SUB.*"))) // Gaste preisliste, Größe grafik
        .andNot(NodePattern.N.label("LANGUAGE").pos("SUB.*SIN:NEU").directlyBefore(NodePattern.N.lemma("Sprache"))) // alte ägyptisches Sprache
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.noPos().withHeadRelation("compound|case"))) // Stinkbomben anschlag (GEO_POLITICAL_ENTITY)
        .andNot(Capitalization.cardinal.and(CommonPatterns.capitalized).directlyBefore(NodePattern.N.lemma("Besen|Kaiser|König|Zwerg|Apostel|Gebot")))
        .andNot(NodePattern.N.inFormSequence(0, "Echtzeit", ".+erkennung")) // Echtzeit spracherkennung
        .and(makeCompoundWithNext),
      // capitalized word before an infinitive
      CommonPatterns.capitalized.markAs("First").noDependents()
        .directlyBefore(
          NodePattern.N.markAs("Second")
            .pos("VER:INF.*").noDependents("punct", GermanTreePatterns.anyQuotation).noDependents("aux|nsubj")
            .andNot(NodePattern.N.withHead("conj", NodePattern.N.withDependent("aux|nsubj")))
            .noDependents("nmod", NodePattern.N.beforeHead())
        ).withHead("compound|obj", NodePattern.N.alreadyMarkedAs("Second").withDependent("case", NodePattern.N.before("First")))
        .and((first, match) -> {
          Node second = match.getMarkedNode("Second");
          String concat = first.form() + second.lowForm();
          if (AgreementSet.prohibitedCompounds.contains(concat)) return null;
          return match.withCorrector(NodeCorrector.replaceNodes(first, second, concat)).withReportedNodes(first, second);
        }),
      // Frage-Zeichen → Fragezeichen
      CommonPatterns.capitalized.and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")))
        .directlyBefore(
          CommonPatterns.skipForward(
            CommonPatterns.HYPHEN_LIKE_NODE, CommonPatterns.capitalized.and(CommonPatterns.possiblyConj(
              NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|dep|appos|flat")
            )).markAs("Second")
          )
        ).and(NodePattern.custom((first, match) -> {
          Node second = match.getMarkedNode("Second");
          String concat = first.form() + second.lowForm();
          if (!concat.matches(singleWord)) return null;
          if (AgreementSet.prohibitedCompounds.contains(concat)) return null;
          return match.withCorrector(NodeCorrector.replaceNodes(first, second, concat))
            .withReportedRange(first.startOffset(), second.endOffset(), first.tree());
        })),
      NodePattern.or(
        CommonPatterns.capitalized.directlyBefore(CommonPatterns.capitalized.markAs("Second")).andOr(
            NodePattern.N.inFormSequence(0, "PCR|Antigen", "Tests?"), // pcr Antigentest
            NodePattern.N.form("PCR").withDependent("appos", SpellingRules.noun), // PCR Test
            NodePattern.N.form("HNO").andOr(
            NodePattern.N.withHead("compound", SpellingRules.noun).directlyBeforeHead(),
            NodePattern.N.withDependent("flat", NodePattern.N.directlyAfterHead())
          ), // HNO Arzt, HNO-Arzt
          // Mittwochs Sitz, EU Richtlinie
          SpellingRules.noun.withDependent("case", NodePattern.N.directlyBeforeHead().noForm("pro")).directlyBeforeHead()
            .withHead("nmod", SpellingRules.noun.withHeadRelation("nmod").noDependents("case")),
          NodePattern.N.inFormSequence(0, "Krypto", "M[aä]rkt.*"), // aus dem Krypto Markt
          NodePattern.N.form("Support").withDependent("appos|flat", SpellingRules.noun.directlyAfterHead()).noHeadRelation("appos|flat"),
          NodePattern.or(
            NodePattern.or(
              NodePattern.N.label("MISC|ORGANIZATION|PRODUCT"),
              SpellingRules.noun.label("EVENT|NATIONALITY_OR_GROUP"),
              NodePattern.N.noPos().label("GEO_POLITICAL_ENTITY")
            ).andOr(AgreementSet.agreementIssues,
              NodePattern.N.form("(Libre|Open|Star)Office|(Teil|Voll)?kasko"),
              Case.hasMisparsedFlatHeadDependent.andNot(NodePattern.N.withOnlyDependents(NodePattern.or(NodePattern.N.withHeadRelation("nummod"), NodePattern.N.afterHead())))
            ).andNot(NodePattern.N.withDependent("flat", NodePattern.N.label("PERSON")))
              .andNot(NodePattern.N.onlyPos("SUB:GEN:SIN.*"))
              .andNot(NodePattern.N.inFormSequence(0, "Governance", "Kodex")) // corporate Governance Kodex
              .andNot(NodePattern.N.inFormSequence(0, "Deutschlandfunk", "Kultur")) // Deutschlandfunk Kultur
              .andNot(NodePattern.N.inFormSequence(1, "roten?", "Armee", "Fraktion")) // Rote - Armee Fraktion
              .andNot(NodePattern.N.pos("EIG.*STD")) // ver.di Bund
            , NodePattern.N.pos("SUB:GEN:PLU.*").noPos("SUB:.*SIN.*").withDependent("amod").withDependent("det").directlyBefore(SpellingRules.noun),
            NodePattern.N.noPos().directlyBefore(NodePattern.N.form("Lizenz|Konfiguration"))
          )
            .withDependent("appos|flat",
              SpellingRules.noun.alreadyMarkedAs("Second").andNot(NodePattern.N.formCaseSensitive("[A-ZÄÖÜ][a-zäöüß]*[A-ZÄÖÜ]")).andNot(GermanTreePatterns.englishWord)
                .noDependents(NodePattern.N.label("PERSON")).noDependents(NodePattern.N.withHeadRelation("appos|flat").andNot(product))
                .andNot(NodePattern.N.label("GEO_POLITICAL_ENTITY"))
                .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE)) // Analyse-Expertin
            )
            // Dollar pro Tonne
            .andNot(SemanticRules.currencyName)
            .andNot(NodePattern.N.withHeadRelation("obl").andNot(NodePattern.N.label("NATIONALITY_OR_GROUP|GEO_POLITICAL_ENTITY|PRODUCT")))
            // der Doppelspiel-PlayStation Chef
            .andNot(NodePattern.N.label("PRODUCT").directlyBefore(NodePattern.N.label("PRODUCT")).noDependents("det|amod"))
            ,
          GermanTreePatterns.englishCompoundEmbeddingToHyphenate.andNot(NodePattern.N.withHead("obl", Case.definitelyTransitive.noDependents("obj")))
        ).andOr(
          NodePattern.not(SemanticRules.units).and(NodePattern.N.noForm("Menge")),
          NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE)
        )
          // aufwirft Beschäftigungswachstum
          .andNot(NodePattern.N.withHead("nsubj", Case.definitelyTransitive.andOr(
            NodePattern.N.noDependents("obj"), NodePattern.N.withDependent("obj", NodePattern.N.withDependent("case"))
          )))
          // Im größten Teil Bremens
          .andNot(NodePattern.N.label("GEO_POLITICAL_ENTITY").directlyBefore(NodePattern.N.label("LOCATION")))
          .andNot(NodePattern.N.directlyBefore(CommonPatterns.lowercasedHasPos("ZAL.*")))
          .noForm("Visual") // Visual basic
          .noDependents("nummod")
          .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)) // der kampf "Häuser gegen Waisenkinder"
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("Studio"))) // DVD Studio, TV Studio
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("ADJ:PRD:GRU"))) // Weitere dynamische Tanzfunktionen
        ,
        // FC Barcelona
        NodePattern.N.label("PRODUCT|ORGANIZATION").withDependent("case", NodePattern.N.pos(".*GEN.*"))
          .withDependent("appos", NodePattern.N.pos("SUB:GEN:.*").directlyAfterHead().noLabel("PRODUCT").markAs("Second"))
      ).andOr(makeCompoundWithNext, NodePattern.custom(hyphenateNeighbors)),

      // content detail, E Mail, E-Mail
      NodePattern.or(
        NodePattern.N.form("content|e|WLAN|Bluetooth").withDependent("flat|appos", NodePattern.N.directlyAfterHead().noForm("Mail.*")).withDependent("case|det(:poss)?|amod"),

        GermanTreePatterns.englishWord.withDependent("flat", GermanTreePatterns.englishWord.directlyAfterHead().directlyBefore(CommonPatterns.HYPHEN_NODE.markAs("Hyphen").noSpaceBefore())) // Customer-Journey
          .withDependent("flat", NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("Hyphen")).noLabel("PERSON").andNot(NodePattern.N.directlyBefore(GermanTreePatterns.englishWord.withHeadRelation("flat")))) // Customer-Expert
          .andNot(NodePattern.N.inFormSequence(0, "git", "filter", "-", "repo").withHead(NodePattern.N.lemma("ausführen"))) // git filter-repo ausführte
          .noForm("#|[$£€¥₽]").noPos("P(RP|KT).*")
          .andNot(product.directlyBefore(product)) // Play Station 3
          .andNot(NodePattern.N.inFormSequence(0, "Single", "Sign", "-", "On"))
          .andNot(NodePattern.N.inFormSequence(0, "Channel", "space", "-", "insiders"))
          .noDependents("amod", NodePattern.N.withDependent("compound", product))
          .andNot(NodePattern.N.withHead("nsubj", NodePattern.N.pos("VER.*").and(Case.definitelyTransitive).noDependents("i?obj")))
        , CommonPatterns.capitalizedHasPos("SUB:GEN:SIN.*").markAs("FirstCompound")
          .withHead("compound", NodePattern.N.withDependent("compound", CommonPatterns.possiblySkipDown("compound", GermanTreePatterns.englishWord.directlyAfter(NodePattern.N.alreadyMarkedAs("FirstCompound")))))
          .andNot(GermanTreePatterns.englishWord)
      ).andNot(NodePattern.N.directlyBefore(NodePattern.N.form("['`´’]s"))) // Android’s
      .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)) // hatte "Android" gekauft
      .andOr(
        NodePattern.markedNodeMatches("FirstCompound",
          NodePattern.custom((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), StringTools.uppercaseFirstChar(node.form()) + '-' + node.neighbor(1).form())))),
        NodePattern.custom(hyphenateNeighbors)
      ),

      // dolce far niente → Dolcefarniente
      NodePattern.N.inFormSequence(0, "dolce", "far", "niente").and(withDependentsDetCaseAmod).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), "Dolcefarniente")),

      // Mittwoch morgen
      SemanticRules.dayOfWeek.markAs("FirstDayOfWeek").andOr(
        NodePattern.or(
          // Montag abend
          NodePattern.N.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)").and(withDependentsDetCaseAmod)),
          withDependentsDetCaseAmod.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)"))).and(makeCompoundWithNext),
        // Dienstagabend, Mittwoch, Donnerstag and Freitagmorgen
        withDependentsDetCaseAmod.markAs("Start")
          .andOptionally(NodePattern.N.withDependent("conj", SemanticRules.dayOfWeek.andNot(NodePattern.N.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)"))).markAs("Middle")))
          .withDependent("conj", SemanticRules.dayOfWeek.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)"))
            .and((node, match) -> {
              String compound = node.form() + node.neighbor(1).lowForm();
              Node start = match.getMarkedNode("Start");
              Node middle = match.findMarkedNode("Middle");
              return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), compound)
                .join(middle != null && SemanticRules.dayOfWeek.matches(start.neighbor(1)) ? NodeCorrector.insertAfter(start, "-,") : NodeCorrector.insertAfter(start, "-"))
                .join(middle != null ? NodeCorrector.insertAfter(middle, "-") : null));
            })
        ),
        // Mittwoch- und Donnerstagabend
        withDependentsDetCaseAmod.markAs("Start")
          .directlyBefore(SemanticRules.dayOfWeek.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)"))
            .and((node, match) -> {
              String compound = node.form() + node.neighbor(1).lowForm();
              return match.withCorrector(
                NodeCorrector.replaceNodes(node, node.neighbor(1), compound)
                  .join(NodeCorrector.insertAfter(match.getMarkedNode("Start"), "-,"))
              );
            })
          )
      ),
      NodePattern.or(
        NodePattern.N.inFormSequence(0, "Reihen", "Folgen?").andNot(NodePattern.N.withNeighbor(1, NodePattern.ROOT)),
        NodePattern.N.inFormSequence(0, "Boulevard", "Pressen?"), // Boulevard-Presse
        withLabelMisc.withHead("compound", NodePattern.N.lemma("Pflanze")),
        NodePattern.N.inFormSequence(0, "Bruder", "Stuhls?|Stühlen?"), // Bruderstuhl
        // Krypto Insider
        NodePattern.N.form("Krypto").directlyBeforeHead().withHead("compound", SpellingRules.noun),
        NodePattern.N.inFormSequence(0, "Task", "Forces?").noLabel("ORGANIZATION"),

        // Nach Lässigkeit → Nachlässigkeit
        NodePattern.N.inFormSequence(0, "Nach", "Lässigkeit").andOr(
          NodePattern.N.withNeighbor(1, NodePattern.N.afterHead().withHead("nmod", NodePattern.N.withHeadRelation("nsubj").pos("ADJ.*").withDependent("det(:poss)?", NodePattern.N.beforeHead()))),
          NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.withHeadRelation("case"), NodePattern.N.pos("PRO:(DEM|POS).*"))),
          NodePattern.N.withNeighbor(1, NodePattern.N.withHead("obl", NodePattern.or(NodePattern.N.noDependents("nsubj(:pass)?"), NodePattern.N.withDependent("nsubj", NodePattern.N.form("etwas"))))),
          NodePattern.N.withNeighbor(1, NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("nsubj(:pass)?")))
        ),
        // sieben Sachen → Siebensachen
        NodePattern.N.inFormSequence(0, "sieben", "Sachen").withNeighbor(1, withDependentsDetCaseAmod),
        // zur Verfügungstellung konsequent
        NodePattern.N.inFormSequence(0, "zur", "Verfügungstell(ung|en)"),
        // Schnick - Schnack
        NodePattern.N.inFormSequence(0, "Schnick", "Schnack(e?s)?"),
        // seit bekannt werden
        NodePattern.N.inFormSequence(0, "bekannt", "werden").directlyAfter(NodePattern.N.form("seit|nach")),
        NodePattern.N.inFormSequence(0, "Eins", "sein").and(withDependentsDetCaseAmod).withNeighbor(1, NodePattern.N.pos("VER.*")),
        NodePattern.N.inFormSequence(0, "Style", "Guides").and(withDependentsDetCaseAmod),

        withLabelMisc.pos("SUB.*").directlyBeforeHead().withHead("compound", withLabelMisc.noPos())

      ).and(makeCompoundWithNext),
      // Biker Boots → Biker-Boots
      NodePattern.N.inFormSequence(0, "Biker", "Boots?").and(hyphenateNeighbors),
      // Universitäts studiumabschluss → Universitätsabschluss
      NodePattern.N.inFormSequence(1, "Universitäts?", "studiumabschl(u(ss|ß)(es)?|ü(ss|ß)en?)").correct(NodeCorrector.regexReplace("studium(.*)", "Universitäts$1").join(NodeCorrector.replace(NodePointer.neighbor(-1), "")))
    ).andNot(NodePattern.or(nonstopFlugOrKino, rabattCode))
      .noPos("PRO:IND.*")
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.label("PERSON")))
      .andNot(NodePattern.N.inFormSequence(0, "komplett", "Spektrum"))
      .andNot(GermanTreePatterns.englishWord.form(".+ed").noPos())
      .andNot(NodePattern.N.inFormSequence(0, "steil", "Berg").withNeighbor(2, anAbAuf))
      .andNot(NodePattern.N.inFormSequence(0, "Menge", "Firma"))
      // Traditionen des Heimatlandes
      .andNot(NodePattern.N.inFormSequence(0, "Heimatlandes", "Traditionen"))
      // Im Interesse der Frauen
      .andNot(NodePattern.N.inFormSequence(0, "Interesse", "Frauen"))
      // Gottes Wort
      .andNot(NodePattern.N.inFormSequence(0, "Gottes", "Wort|Nähe|Wege|Freund.*"))
      // schöne Grüße
      .andNot(NodePattern.N.inFormSequence(0, "schön", "Gr[üu]ß(en?)?|Tage?"))
      // Ticket für Teufels Küche
      .andNot(NodePattern.N.inFormSequence(0, "Teufels", "Küche").label("LOCATION"))
      // der Fußfassen
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("Fußfassen")))
      // e-mails
      .andNot(NodePattern.or(
        NodePattern.N.form("emails?"), NodePattern.N.inFormSequence(0, "e", "-", "mails?"), NodePattern.N.inFormSequence(0, "e", "mails?")
      ))
      .andNot(NodePattern.N.withHead(
        NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").pos("VER:INF.*")
          .withDependent("conj", NodePattern.N.onlyPos("VER.*")))
      )
      // Erste Hilfe Kurs
      .andNot(ersteHilfeTerms)
      // eine Handvoll Versuche
      .andNot(Capitalization.eineHandvoll.withDependent("flat", NodePattern.N.directlyAfterHead()))
      .andNot(abbrAsPartOfCompound)
      .andNot(masterBachelorCompound)
      .andNot(severalMisc)
      .message("Sollten diese Wörter zusammengeschrieben werden?")

      ;
  }

  private static NodePattern compoundsContainAbbr() {
    NodePattern organisation = NodePattern.N.label("ORGANIZATION");

    NodePattern nounAfterHead = SpellingRules.noun.form("[a-zäöüß]+").directlyAfterHead()
      .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("flat|appos")))
      .noDependents("flat|appos");

    NodePattern beforeHyphen = NodePattern.N.directlyBefore(NodePattern.N.alreadyMarkedAs("Hyphen"));

    return abbrAsPartOfCompound.andOr(
      NodePattern.or(
        // untagged names, e.g. Old South Africa, Princess Angeline, Interior Ministers Meeting, Istrian Regional Council
        NodePattern.N.noPos().andOr(
          NodePattern.N.label("GEO_POLITICAL_ENTITY|MISC|EVENT|ORGANIZATION").withDependent("flat|appos", SpellingRules.noun.directlyAfterHead().noLabel(".*"))
            .andOr(NodePattern.N.withHead("appos", NodePattern.N.pos("EIG.*")),
                   NodePattern.or(CommonPatterns.possiblyConj(withDependentsDetCaseAmod), NodePattern.N.directlyBefore(SemanticRules.job)).noForm("RR")),
          NodePattern.N.label("PRODUCT").and(withFusedPrepOrArticle)
            .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
            .withDependent("flat", nounAfterHead.andOr(NodePattern.not(GermanTreePatterns.englishWord).label("PRODUCT"), NodePattern.N.noLabel(".*"))),
          // custom compounds
          NodePattern.N.label(".*").directlyBeforeHead()
            .withHead("compound", SpellingRules.noun.andOr(withDependentsDetCaseAmod, SemanticRules.job).andNot(NodePattern.N.withDependent("case", NodePattern.N.noPos(".*")))),
          NodePattern.N.noLabel(".*")
            // custom compounds
            .withDependent("flat", nounAfterHead).withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
            .andOr(
              // require a prepositional phrase or an article
              // making sure that "Foundation" is not included, as seen in "DBS Vickers Securities Foundation"
              withFusedPrepOrArticle.andNot(NodePattern.not(GermanTreePatterns.clause).directlyBefore(NodePattern.N.form("Foundation"))),
              // or that all dependents are non-English "flat" ones
              NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("flat").andNot(GermanTreePatterns.englishWord))
            )
        )
          .andNot(SemanticRules.currencyName) // Singapore Dollar
          .andNot(NodePattern.N.withDependent("flat", NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("flat")))) // Deustche Bank Foundation
          .andNot(organisation.directlyBefore(organisation)), // Telekom Deutschland
        SpellingRules.noun.andOr(
          NodePattern.N.label("PRODUCT").withDependent("flat", nounAfterHead.label("PRODUCT").andNot(GermanTreePatterns.englishWord)),
          NodePattern.N.label("ORGANIZATION").withDependent("flat|appos", nounAfterHead.noPos("EIG.*").andNot(GermanTreePatterns.englishWord).noDependents("flat|appos"))
            // DB ist rund um die Uhr für dich da
            .andNot(NodePattern.N.onlyPos("SUB:GEN.*")).noForm("FC|TSV").andNot(organisation.directlyBefore(organisation.andOr(NodePattern.N.pos("EIG.*"), NodePattern.N.form("Schweiz")))),
          NodePattern.N.andOr(NodePattern.N.label("GEO_POLITICAL_ENTITY|EVENT|MISC|LOCATION|LAW"), NodePattern.N.noLabel(".*"))
            .withDependent("appos|flat", SpellingRules.noun.directlyAfterHead().andNot(withLabelMisc.withDependent("nmod", withLabelMisc)))
            // Little France Pecs Gallery
            .andNot(GermanTreePatterns.englishWord.directlyBefore(GermanTreePatterns.englishWord)
                      // Ralfa Trading Deutschland GmbH
                      .andOr(NodePattern.N.withDependent("case", NodePattern.N.pos(".*DAT\\+AKK")), NodePattern.N.noDependents("det(:poss)?"))),
          NodePattern.N.directlyBeforeHead().withHead("compound", SpellingRules.noun) // e.g. "Medialplaner"
        ).andOr(withDependentsDetCaseAmod,
                NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE.markAs("Hyphen"))
                  .andOr(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("compound").and(beforeHyphen)),
                         NodePattern.N.withDependent("compound", beforeHyphen))),
        NodePattern.N.form("E(U|DV)").withDependent("appos", SpellingRules.noun.directlyAfterHead())
        // UK News -> UK-News
      ).andNot(NodePattern.N.formCaseSensitive(".+s")).and(hyphenateNeighbors),
      // a first part ending in "s" directly before a noun, and "Kabel TV"
      NodePattern.or(
        SpellingRules.noun.withDependent("appos|flat|compound", NodePattern.N.form(".+s").directlyBeforeHead().noDependents("compound")),
        NodePattern.N.inFormSequence(1, new String[]{"Kabel", "TV"})
          .andOr(NodePattern.N.directlyAfterHead(),
                 NodePattern.N.withNeighbor(-1, NodePattern.N.directlyBeforeHead()))
      ).withNeighbor(-1, NodePattern.N.and(hyphenateNeighbors))
    ).message("Sollten diese Wörter zusammengeschrieben werden?");
  }

  private static NodePattern compoundNounsFormedByAdjOrAdverbAndNouns() {
    NodePattern einOrDas = NodePattern.N.form("ein(e[sm])?|d[ae]s|dem");
    return NodePattern.or(
      NodePattern.or(
        bekanntGeben,
        NodePattern.N.pos("ADJ:PRD:GRU").noPos("ADV.*MOD").noPos("ADJ.*(SOL|DEF|IND)").noForm("kühl|einfach").markAs("FirstPart").directlyBeforeHead()
          .withHead("amod|advmod|compound", NodePattern.or(SpellingRules.noun, NodePattern.N.noPos()).and(CommonPatterns.capitalized)
                      .andNot(NodePattern.N.withDependent("case", NodePattern.not(NodePattern.N.form("als").directlyBefore(NodePattern.N.alreadyMarkedAs("FirstPart")))))
                      .andNot(NodePattern.N.withDependent("det(:poss)?", NodePattern.not(NodePattern.N.form("viel").directlyBefore(NodePattern.N.alreadyMarkedAs("FirstPart")))))
                      .andNot(NodePattern.N.withDependent(".*", NodePattern.N.pos("PRO:IND.*").noLemma("viel")))
                      .noDependents("conj")
                      .andNot(withLabelMisc.noPos()))
          .noDependents()
          .andNot(englishWordsInSequence.label("PRODUCT"))
          .noLabel("ORGANIZATION|LOCATION")
          .andNot(NodePattern.N.form("halb").andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("Schwester|Bruder|Geschwister"))))
          .andNot(NodePattern.N.inFormSequence(0, new String[]{"tief", "Luft"}))
          .andNot(NodePattern.N.inFormSequence(0, new String[]{"dick", "Butter"}))
          .andNot(NodePattern.N.inFormSequence(0, new String[]{"voll", "Wut|Groll"}))
          .andNot(NodePattern.N.inFormSequence(0, new String[]{"teilbar", "Kaffeelöffel"}))
          .andNot(NodePattern.N.inFormSequence(0, new String[]{"schnell", "Geschichte"}))
          .andNot(NodePattern.N.inFormSequence(0, new String[]{"lang", "Zeit"}))
          // NonRandom New Media
          .andNot(GermanTreePatterns.englishWord.directlyBefore(GermanTreePatterns.englishWord.withOnlyDependents(NodePattern.N.withHeadRelation("amod"))))
          // Nicht zusammenschreiben, wenn es um Prozess geht: leise fließender Temperatursensorwert
          .andNot(GermanTreePatterns.positivProzess),
        NodePattern.or(NodePattern.N.onlyPos("ADV:MOD").withHeadRelation("advmod")
                         .andNot(NodePattern.N.inFormSequence(0, new String[]{"mehr", "Schuld"})),
                       NodePattern.N.noPos().form("mindest|best|kleinst|lieblings")).directlyBeforeHead()
          .withHead(withDependentsDetCaseAmod),
        NodePattern.or(NodePattern.N.form("Doppel|(zwei|drei)?((drit|vier|fünf|sechs|ach|zehn)tel)"), NodePattern.N.formCaseSensitive("Halb"))
          .andOr(NodePattern.N.withDependent("flat", SpellingRules.noun.directlyAfterHead()),
                 NodePattern.N.withHead("amod", SpellingRules.noun).directlyBeforeHead()),
        NodePattern.N.form("selbst").directlyBeforeHead().withHead("advmod", NodePattern.N.pos("ADJ.*SUP.*").withDependent("det(:poss)?"))
      ).andNot(NodePattern.N.inFormSequence(0, new String[]{"groß", ".*zimmer"}))
      .and((node, match) -> {
        Node next = node.neighbor(1);
        String replacement = StringTools.uppercaseFirstChar(node.form() + next.lowForm());
        TreeSupport support = node.tree().treeSupport();
        if (support.isAcceptedBySpellchecker(replacement) && !AgreementSet.prohibitedCompounds.contains(replacement)) {
          return match.withCorrector(NodeCorrector.replaceNodes(node, next, replacement));
        }
        return null;
      }),
      NodePattern.or(
        GermanTreePatterns.freiTag.andOr(NodePattern.N.directlyAfter(NodePattern.or(CommonPatterns.capitalized, NodePattern.N.directlyAfter(NodePattern.N.form("bis")))),
                                  NodePattern.N.directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)")),
                                  NodePattern.N.withDependent("appos", GermanDateChecker.monthName),
                                  NodePattern.N.pos(".*SIN.*").noDependents("det(:poss)?")
                                    .andNot(NodePattern.N.directlyAfter(NodePattern.N.directlyAfter(NodePattern.N.pos("PRO:IND.*")))),
                                  withLabelMisc,
                                  NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                                         NodePattern.N.lemma("nehmen").withDependent("mark", NodePattern.N.form("frei")))),
        GermanTreePatterns.grossRolle.andOr(
          NodePattern.N.directlyAfter(CommonPatterns.capitalized),
          NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound|root",
                                 NodePattern.or(CommonPatterns.possiblySkipDown("root", NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("Volumen|Länge|Breite|teuer|billig|günstig"))),
                                                CommonPatterns.possiblySkipDown("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("kaufen|be(sorgen|stellen|nutzen|nötigen)|anschaffen|wechseln|ver(wenden|legen)|aufwickeln|reichen|(aus)?schneiden|herstellen")))),
          NodePattern.N.withDependent("det", NodePattern.N.pos("PRO:DEM.*")).withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("Haushalt"))),
          NodePattern.N.pos(".*SIN.*").noDependents("det"),
          NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.form("[mc]?m")),
          NodePattern.N.withDependent("amod", NodePattern.or(NodePattern.N.lemma("(.*)(lagig|weiß)|transparent|universal|grob"), NodePattern.N.form("naturfarbenen?"))),
          NodePattern.N.withDependent("appos", NodePattern.N.lemma("(Toiletten)?papier|(.*)?(Krepp|Folie|Vlies|Band|Tapete|Rasen|Marke|Heu)|(Hand)?tuch|Alu(minium)?|(rauh?)faser"))
        ),
        NodePattern.or(
          GermanTreePatterns.lemmaAfterForm("Oma|Opa|Vater|Mutter|Tante|Onkel", "((ur){0,2})?groß|ur"),
          GermanTreePatterns.lemmaAfterForm("Medizin(er)?|Arzt", "allgemein"),
          GermanTreePatterns.lemmaAfterForm("Mail", "rund"),
          GermanTreePatterns.lemmaAfterForm("Schwester|Bruder|Geschwister", "halb"),
          GermanTreePatterns.lemmaAfterForm("Bewerbung", "initiativ"),
          GermanTreePatterns.lemmaAfterForm("Lage", "nieder"),
          GermanTreePatterns.lemmaAfterForm("Bild|Foto", "nackt"),
          GermanTreePatterns.lemmaAfterForm("Station|Medizin|Kurs|Zimmer|Bett|Patient", "intensiv"),
          GermanTreePatterns.lemmaAfterForm("Zeit", "echt"),
          GermanTreePatterns.lemmaAfterForm("Idee", "spitzen"),
          GermanTreePatterns.lemmaAfterForm("Teig", "mürbe"),
          GermanTreePatterns.lemmaAfterForm("Wunsch|Klasse|Sitzung", "extra|sonder"),
          GermanTreePatterns.lemmaAfterForm("Parkplatz|Rat|Sport(ler)?|Recht|Verband|(.*)?dienst|beauftragte|beirat", "behinderten")
        ).reportEverythingTouched()
          .andOr(NodePattern.N.withDependent("det(:poss)?|case"),
                 NodePattern.N.withDependent(".*", NodePattern.N.pos("PRO:IND.*")),
                 NodePattern.N.withDependent("amod", NodePattern.N.lemma("viel|wenig").directlyBefore(NodePattern.N.alreadyMarkedAs("Form"))),
                 NodePattern.N.withHeadRelation("appos").withDependent("punct", NodePattern.N.beforeHead())
          ),
        GermanTreePatterns.lemmaAfterForm("Weile", "lange"),
        GermanTreePatterns.lemmaAfterForm("Start|Kauf|Jahr|Lese|Aufsteher|Aussiedler|Stadium|Sommer|Herbst|Winter|Frühling", "spät|früh"),
        GermanTreePatterns.lemmaAfterForm("Schicht", "spät|früh").directlyAfter(NodePattern.N.noDependents()),
        GermanTreePatterns.lemmaAfterForm("Akquise|Wasser.+|Getränk|Speise|(Lauf)?Phase|Herzigkeit|Winter(.*)?|Start|Ton", "kalt|warm"),
        GermanTreePatterns.lemmaAfterForm("Beton|Kunststoff|Seife|Dünger|Extraktion|Kleber|Gas(.*)?|Kapsel|Nahrung|Waschmittel", "flüssig|hart"),
        GermanTreePatterns.lemmaAfterForm("Extraktion|Waschmittel", "flüssig"),
        GermanTreePatterns.lemmaAfterForm("Dünken", "gut"),
        GermanTreePatterns.positivProzess.andOr(NodePattern.N.withDependent(".*", NodePattern.N.lemma("analog|mittels")),
                                                NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("(nach)?belichten|abdunkeln|unterziehen|verzerren"))),
        GermanTreePatterns.lemmaAfterForm("Krieg", "groß").andNot(NodePattern.N.directlyAfter(NodePattern.N.label("EVENT"))),
        grobVorstellung.andOr(NodePattern.N.withDependent("nmod"),
                              NodePattern.N.withHead("nmod", SpellingRules.noun),
                              NodePattern.N.noDependents(NodePattern.N.withHeadRelation("det(:poss)?"))),
        GermanTreePatterns.lemmaAfterForm("Kompetenz|Ausweis", "personal"),
        // aktive Rauchern
        NodePattern.N.form("Raucher([sn]|in(nen)?)?").directlyAfter(NodePattern.N.form("passiv|aktiv")),
        // mit freidenkenden Berufler
        NodePattern.N.form("(Denker|Berufler)([sn]|in(nen)?)?").directlyAfter(NodePattern.N.form("frei")),
        // 2. Falls Excel zu viel Zeit braucht:
        NodePattern.N.inFormSequence(1, new String[]{"zu", "(viel|wenig)s?"})
          .withNeighbor(-1, NodePattern.N.directlyBeforeHead())
          .andOr(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                   .withNeighbor(-2, einOrDas),
                 NodePattern.N.withHead("conj", NodePattern.N.withDependent("det|nsubj", einOrDas)))
      ).and((node, match) -> {
        Node prev = node.neighbor(-1);
        String replacement = StringTools.uppercaseFirstChar(prev.form() + node.lowForm());
        if (node.tree().treeSupport().isAcceptedBySpellchecker(replacement) && !AgreementSet.prohibitedCompounds.contains(replacement)) {
          return match.withCorrector(NodeCorrector.replaceNodes(prev, node, replacement));
        }
        return null;
      })
    );
  }

  // Merges the node with its right neighbor, both in lower case
  private static NodePattern joinWithNextNodeLowerCaseNoun() { 
    return NodePattern.custom((node, match) ->
      match.withCorrector(
        NodeCorrector.rawReplace(node.textRange(), node.lowForm() + node.neighbor(1).lowForm())
          .join(NodeCorrector.removeNode(node.neighbor(1))))
    );
  }

  // Merges the node with its right neighbor, both in lower case; unlike joinWithNextNodeLowerCaseNoun, the joined word
  // gets the case the text needs there (e.g. a capital at the sentence start)
  private static NodePattern joinWithNextNodeBothLowForm() {
    return NodePattern.custom((node, match) -> {
      Node next = node.nextNode();
      return next == null ? null : match.withCorrector(NodeCorrector.replaceNodes(node, next, node.lowForm() + next.lowForm()));
    });
  }

  /** "nullkommanichts" (in no time), an adverb written in lower case */
  static final NodePattern nullkommanichts = N.form("nullkommani(chts|x)");
  /** A noun after "im": "im Nullkommanichts" is a noun phrase */
  static final NodePattern withImBeforeHead = N.withDependent("case|det", N.form("im").beforeHead());

  /**
   * The node and its right neighbor written as one word, if the spellchecker knows the compound (also with a linking "s")
   * and it's not a prohibited one: "Antigen Test" gives "Antigentest"; null if there's no such compound
   */
  private static @Nullable String makeCompoundWithNext(Node node) {
    Node next = node.nextNode();
    if (next == null) return null;
    TreeSupport support = node.tree().treeSupport();
    String first = CommonPatterns.capitalized.matches(next) ? StringTools.uppercaseFirstChar(node.form()) : node.form();
    for (String candidate : List.of(first + next.lowForm(), first + "s" + next.lowForm())) {
      if (support.isAcceptedBySpellchecker(candidate) && !AgreementSet.prohibitedCompounds.contains(candidate)) {
        return candidate;
      }
    }
    return null;
  }

  /** Three nouns written apart that form one compound: "Vorsätze Konflikte Forum" gives "Vorsätze-Konflikte-Forum" */
  private static NodePattern threeWordCompoundNoun() {
    NodePattern part = noun.and(capitalized).noLabel("PERSON|ORGANIZATION|GEO_POLITICAL_ENTITY|LOCATION");
    return part.spaceAfter()
      .withNeighbor(1, part.spaceAfter())
      .withNeighbor(2, part)
      .and(NodePattern.custom((first, match) -> {
        Node second = first.neighbor(1);
        Node third = first.neighbor(2);
        List<Node> parts = List.of(first, second, third);
        // two of the words hang on the third one (or on each other) as parts of one name, with nothing else attached
        long attached = parts.stream()
          .filter(p -> p.head() != null && parts.contains(p.head()) && p.hasHeadRelation("compound|flat|nmod|appos"))
          .count();
        if (attached != 2 || parts.stream().anyMatch(p -> p.dependents.stream().anyMatch(d -> !parts.contains(d) && d.isAfter(first) && d.isBefore(third)))) {
          return null;
        }
        if (parts.stream().anyMatch(p -> p.hasDependent("det.*|case") && !p.findDependents("det.*|case").stream().allMatch(d -> d.isBefore(first)))) {
          return null;
        }
        String joined = first.form() + second.lowForm() + third.lowForm();
        String hyphenated = first.form() + "-" + second.form() + "-" + third.form();
        TreeSupport support = first.tree().treeSupport();
        List<String> suggestions = support.isAcceptedBySpellchecker(joined) ? List.of(hyphenated, joined) : List.of(hyphenated);
        return match.withCorrector(NodeCorrector.replaceNodes(first, third, suggestions.toArray(String[]::new)));
      }));
  }

  /** "Riesen" written apart from its noun: "Riesen Konzert" gives "Riesenkonzert" */
  private static NodePattern nounsStartingWithRiesen() {
    return N.formCaseSensitive("Riesen").spaceAfter().noDependents("det.*|nummod")
      .directlyBefore(noun.and(capitalized).noLabel(".+").markAs("Noun"))
      .andOr(N.directlyBeforeHead().withHeadRelation("compound|flat|amod|nmod"),
             N.withDependent("flat|compound|appos", N.directlyAfterHead()))
      .and(NodePattern.custom((riesen, match) -> {
        Node noun = match.getMarkedNode("Noun");
        return match.withCorrector(NodeCorrector.replaceNodes(riesen, noun, "Riesen" + noun.lowForm()));
      }));
  }

  /** Three foreign words and a noun written apart: "Do it yourself Projekt" gives "Do-it-yourself-Projekt" */
  private static final String[][] fourWordCompoundStarts = {
    {"do", "it", "yourself"}, {"learning", "by", "doing"}, {"plug", "and", "play"}, {"bed", "and", "breakfast"},
    {"point", "of", "sale"}, {"just", "in", "time"}, {"made", "in", "germany"}, {"work", "life", "balance"},
    {"peer", "to", "peer"}, {"end", "to", "end"}, {"face", "to", "face"}
  };

  private static NodePattern fourWordCompoundNounPattern() {
    NodePattern sequences = NodePattern.or(Arrays.stream(fourWordCompoundStarts)
                                             .map(words -> N.inFormSequence(0, words))
                                             .toArray(NodePattern[]::new));
    return sequences
      .withNeighbor(3, or(noun, N.noPos()).and(capitalized).andNot(HYPHEN_LIKE_NODE))
      .and(NodePattern.custom((first, match) -> {
        Node end = first.neighbor(3);
        if (first.nextUntil(end).anyMatch(HYPHEN_LIKE_NODE::matches)) return null;
        StringBuilder result = new StringBuilder(StringTools.uppercaseFirstChar(first.form()));
        for (int i = 1; i < 3; i++) {
          String middle = first.neighbor(i).form();
          result.append('-').append(lowerCaseMiddleCompoundParts.contains(middle.toLowerCase(Locale.ROOT)) ? middle.toLowerCase(Locale.ROOT) : middle);
        }
        result.append('-').append(StringTools.uppercaseFirstChar(end.form()));
        return match.withCorrector(NodeCorrector.replaceNodes(first, end, result.toString()));
      }));
  }

  /** Closed adverbs and conjunctions wrongly split into words: "des halb", "nichts desto trotz" */
  private static final Set<String> splitCompounds = Set.of(
    "nichtsdestotrotz", "nichtsdestoweniger", "deshalb", "weshalb", "deswegen", "weswegen", "jedenfalls", "mittlerweile",
    "überhaupt", "nachher", "vorher", "trotzdem", "beziehungsweise", "beispielsweise", "möglicherweise", "normalerweise",
    "glücklicherweise", "letztendlich", "schließlich", "dementsprechend", "irgendwann", "zwischendurch");

  private static NodePattern compoundSplittingIntoPhrase() {
    return N.formCaseSensitive("\\p{L}+").spaceAfter()
      .and(NodePattern.custom((first, match) -> {
        StringBuilder joined = new StringBuilder(first.lowForm());
        Node last = first;
        for (int i = 0; i < 2; i++) {
          Node next = last.nextNode();
          if (next == null || !next.form().matches("\\p{Ll}+") || next.startOffset() == last.endOffset()) return null;
          joined.append(next.lowForm());
          last = next;
          if (splitCompounds.contains(joined.toString())) {
            return match.withCorrector(NodeCorrector.replaceNodes(first, last, joined.toString()))
              .withReportedRange(first.startOffset(), last.endOffset(), first.tree());
          }
        }
        return null;
      }))
      .message("Dieses Wort wird zusammengeschrieben");
  }

  static NodePattern joinWithNextNode() {
    return NodePattern.N.correct(NodeCorrector.concatenate(1).preservingCase());
  }

  static NodePattern joinThreeNodes() {
    return NodePattern.N.correct(NodeCorrector.concatenate(2).preservingCase());
  }

  private static NodePattern superGAU() {
    return NodePattern.N.form("super").and(
      CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("gaus?").markAs("Gau"))
    )
    .andNot(
      NodePattern.N.formCaseSensitive("Super").directlyBefore(CommonPatterns.noSpaceHyphen)
      .withNeighbor(2, NodePattern.N.formCaseSensitive("G(au|AU)s?"))
    )
    .and(NodePattern.custom((sup, match) -> {
      Node gau = match.getMarkedNode("Gau");
      String hyphenated = "Super-" + StringTools.uppercaseFirstChar(gau.form());
      return match.withCorrector(NodeCorrector.replaceNodes(sup, gau, hyphenated, "Super" + gau.lowForm()));
    }))
    .message("Meinten Sie eine Katastrophe?");
  }

  static final String adjEndings = "(e[rnsm]?)?";

  // Adverbs that are wrongly written as two or three separate words
  private static NodePattern adverbSeparation() {
    String zuAllerAdverbs = "(erst|letzt|oberst|unterst|meist)";
    return NodePattern.or(
      NodePattern.or(
      NodePattern.or(NodePattern.N.inFormSequence(0, "drauf", "los").andNot(NodePattern.N.withHead(drauflosVerb)),
        NodePattern.N.form("wohl").noDependents(".*").directlyBefore(NodePattern.N.form("gemerkt").noDependents("aux")),
        NodePattern.N.inFormSequence(0, "mit", "einander"),
        NodePattern.N.form("höchst").directlyBeforeHead()
          .withHead(NodePattern.N.pos("(ADV|ADJ:PRD).*").directlyBefore(NodePattern.N.withHeadRelation("advmod|xcomp")))
      ).and(joinWithNextNode()),
      NodePattern.or(NodePattern.N.inFormSequence(0, "mit", "ein", "ander").withNeighbor(2, NodePattern.N.noHeadRelation("amod")),
        NodePattern.N.inFormSequence(0, "in", "wie", "weit|fern"),
        NodePattern.N.inFormSequence(0, "so", "zu", "sagen").withNeighbor(2, NodePattern.or(NodePattern.N.withHeadRelation("parataxis"), NodePattern.N.withHeadRelation("acl|xcomp").andNot(CommonPatterns.lastChildPhrase)))
      ).and(joinThreeNodes()),
      NodePattern.N.directlyBefore(NodePattern.N.form("seits")).and((node, match) -> {
        String newWord = node.form() + node.neighbor(1).form();
        if ((node.hasPos("ADJ.*") && node.hasForm(".+er")) || node.tree().treeSupport().tagToken(newWord).hasPos("ADV.*|PRP.*LOK:GEN")) {
          return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), newWord));
        }
        return null;
      }),
      NodePattern.N.withHeadRelation("case").directlyBefore(NodePattern.N.form("einander")).andOr(NodePattern.N.form("fuer").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "füreinander")),
        joinWithNextNode()),
      NodePattern.N.inFormSequence(1,
          "bis|von|ab",
          "früh|spät",
          "((nach|vor)?mittag|abend|nacht|morgen)")
        .withNeighbor(1, NodePattern.N.markAs("PartsOfDay"))
        .and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), node.lowForm()+node.neighbor(1).lowForm()+"s"))),
      NodePattern.or(NodePattern.or(NodePattern.N.form("früh|spät"), SemanticRules.dayOfWeek).directlyBefore(NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)s"))
        , NodePattern.N.form("weit").withDependent("case", NodePattern.N.form("aus").directlyAfterHead())
        , twoWordAdverbs("jede[rn]", "Zeit|Falls").withNeighbor(1, NodePattern.N.noDependents("case", NodePattern.N.beforeHead()))
        , twoWordAdverbs("nach|vor", "mittags")
        , twoWordAdverbs("vor|zu", "erst").andNot(NodePattern.N.withNeighbor(1, NodePattern.N.withHead("advmod", NodePattern.N.withHeadRelation("nummod"))))
        , twoWordAdverbs("viel", "leicht").andNot(NodePattern.N.withNeighbor(1, NodePattern.N.withHead("advmod", NodePattern.N.withHeadRelation("amod"))))
        , twoWordAdverbs("außer", "ordentlich").withNeighbor(1, NodePattern.N.withHeadRelation("advmod")).andNot(NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("obl").pos("VER:INF:SFT")))
        , twoWordAdverbs("dies", "mal").noHeadRelation("nsubj(:pass)?")
        , twoWordAdverbs("ge?rade", "heraus").andOr(
            NodePattern.N.withNeighbor(1, NodePattern.N.withHead("advmod", NodePattern.N.withDependent("compound:prt"))),
            NodePattern.N.withHead("advmod", NodePattern.N.lemma("sagen|(aus)?sprechen|reden|antworten|erklären|zugeben|be(schreiben|kennen|richten)|erwidern")),
            NodePattern.N.withDependent("advmod", NodePattern.N.directlyAfterHead())
          )
        , twoWordAdverbs("nebeneinander", "her")
        , twoWordAdverbs(".+er", "ma(ss|ß)en").pos("(PA2|ADJ).*")
        , twoWordAdverbs("bei", "leibe").withNeighbor(1, CommonPatterns.beforeSkipping(NodePattern.N.withHeadRelation("advmod"), NodePattern.N.form("nicht|keine?")))
        , twoWordAdverbs("trotz", "dem").andNot(NodePattern.N.withNeighbor(1, NodePattern.N.withHead("det", NodePattern.not(NodePattern.N.onlyPos("SUB:GEN:SIN:.+"))))).correct(NodeCorrector.replace(NodePointer.neighbor(1), "des"))
        , twoWordAdverbs("des", "wegen")
        , twoWordAdverbs("selbst", "redend")
        , twoWordAdverbs("aller|andere?n|manche[rn]", "orts").withNeighbor(1, NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("det|amod")))
        , twoWordAdverbs("so", "eben").andNot(NodePattern.N.withNeighbor(1, NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("advmod"))))
        , twoWordAdverbs("hin", "weg").directlyAfterHead().andOr(NodePattern.N.withHead("advmod|case|fixed", NodePattern.N.withDependent("case", NodePattern.N.form("über|von"))), NodePattern.N.withHead("advmod", NodePattern.N.form("da(rüber|von)")))
        , twoWordAdverbs("bei", "Zeiten").directlyBefore(NodePattern.N.withOnlyDependents(NodePattern.N.directlyBeforeHead()))
        , twoWordAdverbs("einst", "weilen").andNot(NodePattern.N.directlyBefore(NodePattern.ROOT))
        , twoWordAdverbs("bei", "Leibe").withNeighbor(2, NodePattern.N.form("nicht")).andNot(NodePattern.N.withNeighbor(1, NodePattern.N.withHead(NodePattern.or(NodePattern.N.withDependent("nsubj", NodePattern.or(SemanticRules.animate, NodePattern.N.pos("PRO:PER.*"))).withDependent("cop"), NodePattern.N.lemma("fühlen").withDependent("obj", NodePattern.N.pos("PRO:REF.*"))))))
        , twoWordAdverbs("bis", "her|lang").andOr(NodePattern.N.directlyBeforeHead().withHead("case", NodePattern.N.withHeadRelation("advmod|obl")),
            NodePattern.N.withDependent("fixed", NodePattern.N.directlyAfterHead())).andNot(NodePattern.N.withNeighbor(2, NodePattern.N.form("nach")))
        , twoWordAdverbs("nahe", "zu").withNeighbor(1, NodePattern.or(NodePattern.N.withHeadRelation("advmod"), NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("nummod"))))
        , twoWordAdverbs("dutzend", "mal").noDependents("det")
        , twoWordAdverbs("wo", "anders").andNot(NodePattern.N.withNeighbor(2, NodePattern.N.form("als")))
        , twoWordAdverbs("rund", "um").withNeighbor(1, NodePattern.not(NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("conj"))))
        , twoWordAdverbs("scheiß", "egal").noDependents()
        , twoWordAdverbs("schluss", "endlich").noDependents()
        , twoWordAdverbs("von", "Nöten").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "notwendig"))
        , twoWordAdverbs("nirgends?", "wo|her|hin")
        , twoWordAdverbs("nirgend", "wo?(her|hin)")
        , twoWordAdverbs("aller", "dings")
        , NodePattern.or(twoWordAdverbs("keines|eben|gleich|gegebenen|andere?n|allen", "Falls"), twoWordAdverbs("keines|halb", "Wegs")).withNeighbor(1, NodePattern.or(NodePattern.ROOT, NodePattern.N.withHead(NodePattern.N.pos("(VER|ADJ).*"))).noDependents("case"))
        , twoWordAdverbs("zeit", "lebens").withOnlyDependents(NodePattern.N.form("lebens"))
        , NodePattern.N.directlyBeforeHead().withHead("compound", NodePattern.N.form("a(u[fs]|b)wärts")).and(CommonPatterns.capitalizedHasPos("SUB.*")).andNot(withDependentsDetCaseAmod)
        , berg.directlyBefore(anAbAuf).andOr(NodePattern.not(withDependentsDetCaseAmod), NodePattern.N.withOnlyDependents(NodePattern.N.form("steil").directlyBeforeHead()))
      ).and(joinWithNextNodeBothLowForm())
      , NodePattern.or(
        NodePattern.N.inFormSequence(0, "zu", "aller").markAs("Start").withNeighbor(2, 
        NodePattern.or(
          NodePattern.N.form(zuAllerAdverbs).correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(), match -> List.of("zualler" + match.anchor().form())))
          , NodePattern.N.inFormSequence(0, "aller", zuAllerAdverbs).withNeighbor(1, NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.anchor(), match -> List.of("zualleraller" + match.anchor().form()))))
        ))
      , NodePattern.N.inFormSequence(0, "zu", "nächst|gleich|(aller){0,2}"+zuAllerAdverbs).andNot(NodePattern.N.withNeighbor(1, NodePattern.N.withHead("advmod", NodePattern.N.withHeadRelation("det")))).and(joinWithNextNodeBothLowForm())
      )
      ).message("Dieses Adverb wird zusammengeschrieben")
      , NodePattern.N.inFormSequence(0, "aller", "Hand").withNeighbor(1, NodePattern.N.noDependents("det:poss|case"))
        .message("Das Wort „allerhand“ wird zusammengeschrieben").and(joinWithNextNode())
      , // "hinaus" wrongly written together with the following verb or unknown word
        NodePattern.N.form("hinaus.+")
            .andOr(NodePattern.N.pos("VER.*"), NodePattern.N.noPos(".*"))
            .noLemma("hinaus(gehen|kommen|reichen|sollen)")
            .andOr(
          NodePattern.N.directlyAfter(NodePattern.N.form("darüber")).correct(NodeCorrector.regexReplace("hinaus(.*)", "hinaus $1")),
          NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("über")).directlyBeforeHead()).and((node, match) -> {
            if (node.tree().treeSupport().isAcceptedBySpellchecker(node.form())) return null;
            return match.withCorrector(NodeCorrector.replace(node, "hinaus " + node.form().substring(6)));
          })
        ).message("„Hinaus“ ist ein Adverb (kein Präfix) und wird getrennt geschrieben"),
      NodePattern.N.inFormSequence(0, "(all|manch)er", "Orten").directlyBeforeHead().markAs("Det")
        .withNeighbor(1, NodePattern.or( 
          NodePattern.N.withHeadRelation("iobj|obl").noDependents(NodePattern.not(NodePattern.N.alreadyMarkedAs("Det")).beforeHead()).message("Dieses Adverb wird zusammengeschrieben").and(NodePattern.N.withNeighbor(-1, joinWithNextNodeBothLowForm())),
          NodePattern.N.withHeadRelation("nmod").withNeighbor(-1, NodePattern.or(
            NodePattern.N.form("aller").message("Meinten Sie das Adverb „allerorten“?"),
            NodePattern.N.message("Meinten Sie das Adverb „mancherorten“?")
          ).and(joinWithNextNodeBothLowForm())).andOr(
            NodePattern.N.afterHead().correct(NodeCorrector.replace("Orte")),
            NodePattern.N.withNeighbor(-1, NodePattern.N.correct(NodeCorrector.regexReplace("(.*e)r", "$1n")))
          )
        ))
    );
  }

  private static NodePattern twoWordAdverbs(String word1, String word2) {
    return NodePattern.N.form(word1).directlyBefore(NodePattern.N.form(word2).andNot(NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noForm("nirgends?|des"))));
  }

  static final NodePattern abbrOrNoPos = NodePattern.or(NodePattern.N.form("([A-ZÄÖÜ]([a-zäöüß]+)?[A-ZÄÖÜ]+|[A-ZÄÖÜ])").noPos(), NodePattern.N.pos("ABK.*"));

  private final static String gross = "gro(ß|ss)";

  private static final NodePattern cc = NodePattern.N.withHeadRelation("cc|punct").form("und|oder|/|sowie|plus|bzw|beziehungsweise|&");

  // Adjective compounds that are written together, with a hyphen or apart
  private static NodePattern adjectiveSeparation() {
    String prozentigLike =
      "(fach|armig|bändig|geschossig|eckig|jährig|köpfig|lagig|malig|minütig|monatig|prozentig|räumig|schichtig|seitig|" +
      "sekündig|spurig|stellig|stöckig|stündig|teilig|zeilig|tägig|türig|wöchig|zäh" + "nig)(e[rsnm]?)?";
    NodePattern nummod = N.withHeadRelation("nummod");
    String einOrMehr = "ein|mehr";
    NodePattern adjStartingWithHoch = N.lemma("qualitativ|wirksam|wertig|wachsend|wohlgeboren|explosiv|elegant|effizient|" +
                     "effektiv|empfindlich|energetisch|erfreulich|erhoben|rangig|räde?rig|technologisch|tönend|trabend|" +
                     "tourig|tonig|ungesättigt|integriert|interessant|intelligent|ohmig|offiziell|politisch|preisig|produktiv|" +
                     "profitabel|prozentig|achtbar|ade?lig|aktiv|aktuell|altrig|dramatisch|deutsch|differenziert|deckend|" +
                     "dekoriert|frequent|fest|fein|florig|gemut|gelehrt|geistig|gefährlich|gebildet|modern|modisch|mögend|" +
                     "molekular|mütig|näsig|nobel|kultiviert|notpeinlich|versichert|vornehm|auflösend|riskant|professionell|" +
                     "verfügbar|verdient|sensibel|komplex|befriedigt|läufig|beinig|bejahrt|beladen|bepackt|berühmt|betagt|" +
                     "verzinslich|verräterisch|verehrt(est)?|verdichtet|chinesisch|zufrieden|zivilisiert|zeitlich|" +
                     "(wohl?)löblich|leistungsfähig|lehnig|ländisch|klassig|klappbar|karätig|kantig|herzig|herrschaftlich|" +
                     "heilig|hackig|glänzend|sprachlich|gradig|wüchsig|mechanisiert|willkommen|achtungsvoll|busig|brüstig|" +
                     "geboren|geschlossen|befähig" + "t|gestimmt|gezüchtet|schulte?rig|würdig(st)?|acht(end|ungsvoll)|feudal|" +
                     "geschürzt|gesinnt|glanzpoliert|");
    NodePattern superlative = N.pos("ADJ:.+:SUP.*");
    String fromZweitToZwoelftNoErstSiebtAcht = "zweit|dritt|viert|fünft|sechst|neunt|zehnt|elft|zwölft";
    String mehrOrViel = "mehr|viel";
    String kurzOrLang = "kurz|lang";
    String condition = "blass|bleich|kupfer|derb";
    String dickOrDuenn = "dick|dünn";

    var formEndsWithEsNoPos = N.form(".+s").noPos();
    var abbrOrLabel = or(N.formCaseSensitive("[A-Z]{2,}"), N.label("ORGANIZATION|PRODUCT")
        .andOr(N.pos("EIG.*"), N.noPos()));

    return or(or(or(
      or(
        N.label("LANGUAGE"), SpellingRules.zal, N.form(einOrMehr + "|viel|fremd"))
          .directlyBefore(or(N.lemma("stämmig"), N.form("sprachig(e[rnsm]?)?"))),                     // ein deutschsprachiges
        N.inFormSequence(0,
          "obdach|zweifel", "los.*"),                                                                   // obdachlos
        N.inFormSequence(0,
          "erst", "klassig.*"),                                                                         // erstklassige
        N.inFormSequence(0,
          "schwer",
          "(f(ä|ae)llig|fl(ü|ue)(cht|ss)ig|g(ä|ae)ngig|h(ö|oe)rig|gewichtig|reich).*"),                 // schwerfällig
        or(SpellingRules.zal, N.form(einOrMehr)).and(nummod).directlyBefore(N.form(prozentigLike)),     // einprozentige
        N.form("hoch").directlyBeforeHead().withHead("advmod", adjStartingWithHoch
          .andOr(N.pos("(ADJ|PA1).*"), N.pos("PA2.*(GRU|SUP):.*:VER")
            .andNot(N.withNeighbor(-1, directlyAfterIntensifier)))),                                    // hochpreisig
        N.form("aller|" + fromZweitToZwoelftNoErstSiebtAcht + "|siebt")
          .directlyBefore(superlative).directlyAfter(
            CommonPatterns.skipBack(N.withHeadRelation("advmod"), N.withHeadRelation("det(:poss)?|case"))   // allerbeste, vierthöchste
          ),
        N.form(fromZweitToZwoelftNoErstSiebtAcht).directlyBefore(superlative),                          // zweitbeste/drittbeste
        N.withHeadRelation("advmod|compound").directlyBefore(N.lemma("technisch|mäßig|reich"))          // verfahrenstechnisch
          .andOr(CommonPatterns.capitalizedHasPos("SUB.*"), N.form(".+s").andNot(CommonPatterns.capitalizedHasPos(".*")))
          .noPos("PRO.*"),
        N.directlyBeforeHead().noPos("ADJ.*").withHead(                                                      // kostenorientiert
          "compound|obj|advmod",
          N.lemma("ge(richtet|recht)|orientiert|führend|(in)?tolerant|kräftig").andNot(ReflexivePronouns.reflexiveVerb)
        ).and(CommonPatterns.capitalizedHasPos("SUB.*")).andNot(withDependentsDetCaseAmod).noDependents("advmod"),
        N.inFormSequence(0,
          "hilf", "reich(e[rsnm]?)?"),                                                                  // hilfreiche
        N.form("über").withHeadRelation("advmod").directlyBefore(N.form(                                     // überzeugende
        "(flüssig|wiegend|glücklich|zeugend|rasch" + "end|fällig|empfindlich|durchschnittlich|mäßig|sichlich|schaubar|treffbar|wältigend|gewichtig|tragbar|" +
            "fallsartig|greifend|erregbar|lappend|quellend)(e[rnsm]?)?")),
        N.form("außer").directlyBefore(N.lemma("ordentlich").withHead("amod",                         // außerordentliche
          not(N.withHead("obl", N.withDependent("obj")))
        )),
        N.form("(nord|süd)?(west|ost)|nord|süd").directlyBefore(N.lemma(
          "(.*deutsch|(alt)?irisch|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|" +
                   "estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|" +
                   "indones|isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|" +
                   "malai|maltes|mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|" +
                   "slowak|slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|" +
                   "walis)isch)|asiatisch|europäisch|afrikanisch|(latein)?amerikanisch|australisch|friesisch|germanisch")
        ),                                                                                              // nordasiatische
        or(
          N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"),
          N.form("tulpen|apfel|pfirsich|breit|schmal|rund|frisch|hohl|dick|rosen|fett|voll|" + condition)
        ).directlyBefore(N.form("wangig(e[rnsm]?)?")),                                                 // rotwangig
        or(
          N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"),
          N.form(condition + "|" + dickOrDuenn + "|glatt|weich|trocken")
        ).directlyBefore(N.form("häutig(e[rnsm]?)?")),                                                 // dickhäutig
        or(
          N.form(mehrOrViel),
          SpellingRules.zal,
          N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
        ).directlyBefore(N.form("äugig(e[rnsm]?)?")),                                                  // ein tiefbraunäugiges
        or(
          N.form(kurzOrLang + "|" + dickOrDuenn + "|glatt|silber|blond|rau|stichel"),
          N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
        ).directlyBefore(N.form("haarig(e[rnsm]?)?")),                                                 // langhaarig
        or(
          N.form(
            kurzOrLang + "|" + mehrOrViel + "" + "|dick|quer|st(ur|arr)|janus|gro(ss|ß)" + "" +
                     "|flach|glatz|kahl|wirr|brause"),
          SpellingRules.zal,
          N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
        ).directlyBefore(N.form("köpfig(e[rnsm]?)?")),                                                 // dickköpfig
        N.form("best").directlyBeforeHead().withHead("advmod", N.withHeadRelation("amod")),             // bestbezahlt
        N.form("dem").directlyBeforeHead().withHead(N.form("entsprechend|gemä(ß|ss)(e[rnsm]?)?")),      // dementsprechend
        N.form("meist").directlyBefore(N.form("(ge(lesen|hört|kauft|sucht|fragt|nannt|braucht|übt|stellt|googelt|klic" +
                   "kt|streamt|likt)|belastet|konsumiert|empfohlen|gebräuchlich|ver(kauft|breitet)|be(sucht|günstigt|t" +
                   "eiligt)|(ge|be)nutzt|eingesetzt|diskutiert)(e[rnsm]?)?").withHeadRelation("amod")),                               // meistgelesen
        N.form("e?in").directlyBefore(N.lemma("begriffen").noDependents("nmod",N.withDependent("case", N.form("wie|von")))  // inbegriffen
          .andNot(N.withHead("conj", N.withDependent("case", N.form("in"))))),
        N.inFormSequence(0,
          "größen", "wahnsinnig(e[rnsm]?)?").directlyBeforeHead(),                                      // Größenwahnsinnige
        or(
          N.inFormSequence(0,
             "(Sekund|Minut|Stund|Woch)en|(Tag|Monat)e|Jahr(zehnt|hundert|tausend)e",
             "lang(e[rnsm]?)?"),                                                                        // monatelang
          N.inFormSequence(0,
            "Jahr(zehnt|hundert|tausend)e", "alt(e[rnsm]?)?")                                           // jahrzehntealt
        )
        .withNeighbor(1, N.markAs("Amod"))
        .andOr(N.noDependents(), N.withOnlyDependents(N.alreadyMarkedAs("Amod"))),
        SpellingRules.noun
          .noForm("(Jahr|Monat|Tag|Woch)en?")
          .directlyBefore(
            N.form("haft(e[rnsm]?)?").noLabel("PERSON"))
          .andNot(N.withNeighbor(
            1, N.pos("VER.*")))
          .noLabel("GEO_POLITICAL_ENTITY|PERSON"), // beispielhaft
        fest.directlyBefore(or(                                                                         // festgesetzte
          N.lemma("ge(setzt|legt|halten|bunden|stellt|nagelt|drückt)"),
          N.lemma("genommen").withHead(SemanticRules.animate).andOptionally(N.withDependent("obl|nmod",
              or(securityForces, withDependentAnAm)))
        ).withHeadRelation("amod")).andNot(directlyAfterIntensifier),                                   // but not after an intensifier: sehr fest
        RecommendedSpelling.vielsagend.directlyAfter(N.withHeadRelation("advmod")).withNeighbor(1, headWithArticle),  // vielsagend
        N.form("selbst").directlyBeforeHead().withHead("advmod", or(N.pos("PA1.*"),                     // selbstverfasst
          N.form("verfasst|vergessen|verantwortet|bezogen|mordgefährdet(e[rnsm]?)?"))
            .withHeadRelation("a(dv)?mod")).andNot(N.directlyBefore(N.form("redend.*"))),              // but not selbst redend
        N.inFormSequence(0,
          "Fieber|Blutdruck|Cholesterin", "senkend(e[rnsm]?)?"),                                        // fiebersenkend
        N.inFormSequence(0, "Fieber", "(glänz|glüh)end(e[rnsm]?)?"),                                    // fieberglänzend
        N.directlyBefore(
          N.lemma("frei|fähig")).andOr(N.withHead("compound",                                                          // zahlungsfähig
            N.withHeadRelation("amod|ccomp|advcl|root")).directlyBeforeHead().noDependents(),
          N.withDependent(
            "amod", N.directlyAfterHead()).noDependents(N.beforeHead())),
        N.form("schluss").withHead("compound", N.lemma("endlich")).directlyBeforeHead().noDependents(),   // schlussendlich
        seitenlang,
        N.form("bitter").directlyBeforeHead().withHead(N.pos("ADJ.*")).and(node -> node.tree().treeSupport()
            .isAcceptedBySpellchecker(node.lowForm() + node.neighbor(1).lowForm()))
      ).and(joinWithNextNodeBothLowForm()),
      N.form("gro(ß|ss)").directlyBefore(N.form("m[uü]tig(e[rnsm]?)?").correct(
              NodeCorrector.regexReplace("m[uü]tig(.*)", "großmütig$1").join(NodeCorrector.replace(NodePointer.neighbor(-1), "")))), // großmütig
      N.inFormSequence(0,
        "wie", "[vf]ielt.*").withNeighbor(1, N.noDependents("nsubj"))
        .correct(NodeCorrector.regexReplace(NodePointer.neighbor(1), "[vf]ielt(.*)", "wievielt$1").join(NodeCorrector.replace(NodePointer.anchor(), ""))),  // wievielte
      N.form("die?s").directlyBefore(N.form("bezüglich(e[rnsm]?)?").andNot(N.beforeHead().withHeadRelation("case")).correct(
        NodeCorrector.regexReplace("(bezüglich.*)", "dies$1").join(NodeCorrector.replace(NodePointer.neighbor(-1), "")))), // diesbezüglich
      N.inFormSequence(0,
        "super", "-").markAs("Super")
        .withHead("compound", N.pos("ADJ.*").withNeighbor(-2, N.alreadyMarkedAs("Super")))
        .reportEverythingTouched()
        .withNeighbor(1, N.correct(NodeCorrector.replace(""))),
      N.inFormSequence(
          1, "tipp?", "topp?(e[rnsm]?)?").correct(NodeCorrector.regexReplace("topp?(.*)", "tipptopp$1")
          .join(NodeCorrector.replace(NodePointer.neighbor(-1), ""))),                                  // tipptopp
      N.inFormSequence(0,                                                                               // vollkaskoversichert
        "(Teil|Voll)?kasko", "versichert(e[rnsm]?)?"
      ).noDependents().and(joinWithNextNodeLowerCaseNoun()),
      compoundAdjEndsWithBasiertBezogen(abbrOrLabel, formEndsWithEsNoPos),                              // ahnungsbasierte
      or(or(
        N.form("mit").withHead("advmod|compound:prt", N.pos("(PA1|ADJ).*")),                            // mitbegründet
        N.form("selbst|eigen").withHead("advmod",                                                       // selbstständig/eigenständige
          N.withHeadRelation("a(dv)?mod|root").pos("ADJ.*").noDependents("det(:poss)?")
        ),
        or(
          N.pos("SUB.*"), CommonPatterns.capitalizedHasPos("SUB.*").noPos(".*")).withHead("obj|advmod", N.pos("(PA1|ADJ).*")
        ).and(directlyAfterIntensifier),                                                                // sehr umweltschädlich
        CommonPatterns.capitalizedHasPos("SUB.*").noPos(".*").noForm(".+haft.*").withHead(
          "obj|compound|advmod",
          N.pos("(PA1|ADJ).*").andOr(N.withHeadRelation("amod|xcomp"), ROOT.withDependent("cop"))       // umweltschädlich sein
        ),
        N.withHead("compound", N.form("los(e[rnsm]?)?").withHeadRelation("amod"))
      ).directlyBeforeHead(),
      N.directlyBefore(N.form("los").withHeadRelation("mark")).withHeadRelation("dep").noDependents()
    ).and((node, match) -> {                                                                            // only if the joined form is a known adjective
          String concat = node.lowForm() + node.neighbor(1).form();
          if (node.tree().treeSupport().tagToken(concat).hasPos("(ADJ|PA1).*")) {
            return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), concat));
          }
          return null;
        }
      )).message("Dieses Adjektiv wird zusammengeschrieben"),

      or(N.form("\\d+" + prozentigLike).and((node, match) -> {
        String firstPart = node.form().replaceAll("(\\d+)(\\D+)", "$1");
        String lastPart = node.form().substring(firstPart.length()).toLowerCase(Locale.ROOT);
        return match.withCorrector(NodeCorrector.replace(node, firstPart + "-" + lastPart));
      }),
        N.form("\\d{1,3}"
        ).andOr(N.directlyBefore(N.form(prozentigLike)).and((node, match) -> match.withCorrector(hyphenateNeighborsLastLowForm(node))),
          N.inFormSequence(
              0, "\\d+", "oder|und|bis|,", "\\d+", prozentigLike
            ).and((node, match) -> match.withCorrector(hyphenateNeighborsLastLowForm(node.neighbor(2)).join(NodeCorrector.insertAfter(node, "-"))))
        ),
        or(N.inFormSequence(0, "\\d+", "tlg"),
          abbrOrNoPos.label("ORGANIZATION").directlyBefore(N.lemma("geprüft|zertifiziert")).noHeadRelation("nsubj").andNot(withDependentsDetCaseAmod)
        ).andOr(
          N.form("tüv").and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(
            node, node.neighbor(1), "TÜV-" + node.neighbor(1).form()))),   // TÜV-geprüft
          custom((node, match) -> match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1))))
        ),
      SemanticRules.languageName.withHead("compound|advmod", N.form(
        "(.*deutsch|(alt)?irisch|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|" +
                 "estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|" +
                 "indones|isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|" +
                 "malai|maltes|mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|" +
                 "slowak|slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|" +
                 "walis)isch)(e[rnsm]?)?").withHeadRelation("amod")               // deutsch-französische
      ).directlyBeforeHead().noDependents().and((node, match) -> match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1))))).message("Fehlt ein Bindestrich?"),
      N.form("freiverkäuflich(e[rnsm]?)?").message("Schreiben Sie „frei verkäuflich“ getrennt").correct(NodeCorrector.regexReplace("frei(.*)", "frei $1"))
    ).andNot(N.directlyBefore(N.lemma("eckig").withHead("amod", N.pos(".*PLU.*"))));
  }

  static final NodePattern seitenlang = N.inFormSequence(0, "Seiten", "lang(e[rnsm]?)?")
    .andOr(N.withHead("obl", N.withHeadRelation("amod")).directlyBeforeHead(),
      N.withDependent("case", N.directlyAfterHead()))
    .noDependents("nummod|amod")
    .noDependents("det(:poss)?", not(N.pos("ART.*SIN.*")));

  private static NodePattern compoundAdjEndsWithBasiertBezogen(NodePattern abbrOrLabel,
                                                               NodePattern formEndsWithEsNoPos) {
    return N.directlyBefore(skipForward(HYPHEN_NODE, N.lemma("basiert|bedingt|orientiert|bezogen").markAs("Adj")))
      .withHeadRelation("compound|ob[jl]|amod")
      .andNot(withDependentsDetCaseAmod)
      .andOr(
        abbrOrLabel.directlyBeforeHead().andNot(N.directlyBefore(HYPHEN_NODE)) // XHTML-basiert
          .and((node, match) -> match.withCorrector(hyphenateNeighbors(node, node.neighbor(1)))),
        formEndsWithEsNoPos.directlyBeforeHead().and(joinWithNextNodeLowerCaseNoun()), // Windowsbasiert
        capitalizedHasPos("SUB.*").andNot(abbrOrLabel).and((node, match) -> {
          Node adj = match.getMarkedNode("Adj");
          String concat = node.lowForm() + adj.lowForm();
          TreeSupport support = node.tree().treeSupport();
          if (support.tagToken(concat).hasPos("(PA2|ADJ).*") &&
            support.isAcceptedBySpellchecker(concat) &&
            !concat.matches("(performanceorientiert|blockchainbasiert).*")) {

            return match.withCorrector(NodeCorrector.replaceNodes(node, adj, concat));
          }
          return null;
        })
      );
  }

  @NotNull
  private static NodeCorrector hyphenateNeighborsLastLowForm(Node node) {
    return NodeCorrector.replaceNodes(node, node.neighbor(1), node.form() + "-" + node.neighbor(1).lowForm());
  }

  private static NodePattern soSeparation(String word) {

    return NodePattern.or(
      firstChildPhrase
        .inFormSequence(1, new String[]{"so", word})
        .andNot(N.directlyBeforeHead()) // so super, dass
        .andNot(N.directlyBefore(N.withHeadRelation("cop|aux(:pass)?"))) // so endlos vorkommen
        .andNot(N.inFormSequence(0, "bald", "wie", "möglich")) // so bald wie möglich
        .correct(NodeCorrector.replaceNodes(neighbor(-1), anchor(), "so" + word))
        .message("Die Konjunktion „so" + word + "“ wird zusammengeschrieben"),

      N.form("so" + word)
        .andNot(or(
          firstChildPhrase,
          N.directlyAfter(comma))
          .withHead("advmod|mark", N.withHeadRelation("root|advcl|[cx]comp"))
        )
        .noDependents(N.beforeHead())
        .correct(NodeCorrector.replace("so " + word))
        .message("Meinten Sie „so " + word + "“?"),

      N.lemma("sogenannt")
        .withHeadRelation("amod")
        .directlyAfter(N.withHeadRelation("advmod")).and(headWithArticle)
        .message("Schreiben Sie ein durch ein Adverb betontes „so“ getrennt")
        .correct(NodeCorrector.regexReplace("so(.*)", "so $1"))
    );
  }

  private static NodePattern ringsUm() {
    return or(
      N.inFormSequence(0, "rings", "um")
        .withNeighbor(1, or(N.withHeadRelation("advmod"),
          N.withHead(N.form("ni(chts|x)")).directlyBeforeHead() // nichts ringsum, nix ringsum
        ))
        .message("Meinen Sie „ringsum“ im Sinne von „überall“?")
        .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "ringsum")),
      N.form("ringsum")
        .withHeadRelation("case")
        .message("Schreiben Sie „rings um“ getrennt, wenn es sich auf ein Nomen bezieht")
        .correct(NodeCorrector.replace("rings um"))
    );
  }

  private static NodePattern zumalSeparation() {
    String allzumalMsg = "Das Adverb „allzumal“ wird zusammengeschrieben";
    return or(
      N.form("all")
        .directlyBefore(or(
          N.form("zu")
            .andNot(N.withHead("advmod", N.pos("ADJ:PRD:GRU")))
            .andNot(N.directlyBefore(N.form("mal")))
            .message("Das Adverb „allzu“ wird zusammengeschrieben"),
          N.form("zumal").noHeadRelation("nsubj").message(allzumalMsg)
        )).noPos("SUB.*")
        .and(joinWithNextNode()),
      N.inFormSequence(0, "zu", "mal")
        .andNot(N.directlyAfter(or(N.form("Mal"), N.inFormSequence(1, "ab", "und"))))
        .andOr(
          N.directlyAfter(N.form("all").message(allzumalMsg)
            .and(joinThreeNodes())
          ),
          N.message("Die Konjunktion sowie die Präposition „zumal“ werden zusammengeschrieben")
            .and(joinWithNextNodeBothLowForm())
        )
    );
  }

  private static NodePattern demZuFolge() {
    NodePattern acl = N.withHeadRelation("acl");
    return or(
      N.inFormSequence(0, "zu", "folge")
        .andNot(N.directlyAfter(N.inFormSequence(1, "von", "Folge")))
        .andNot(N.withNeighbor(1, or(N.withDependent("flat"), N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("haben")))))
        .andOr(
          N.directlyAfter(N.form("dem").and(joinThreeNodes()).message("Das Adverb „demzufolge“ wird zusammengeschrieben"))
            .andNot(N.withNeighbor(1, N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", acl))),
          N.message("Die Präposition „zufolge“ wird zusammengeschrieben").and(joinWithNextNodeBothLowForm())
        ),
      // "demzufolge" after a comma introducing a relative clause -> "dem zufolge"
      N.form("demzufolge").directlyAfter(comma).withHead("advmod", acl)
        .message("Meinten Sie das Relativpronomen „dem“ und die Präposition „zufolge“?")
        .correct(NodeCorrector.replace("dem zufolge"))
    );
  }

  private static NodePattern daMitSeparation() {
    return or(
      N.form("mit").message("Die Konjunktion „damit“ wird zusammengeschrieben"),
      N.form("durch").message("Das Adverb „dadurch“ wird zusammengeschrieben")
    ).markAs("Anchor")
      .directlyAfter(N.form("da").and(joinWithNextNode()))
      .andNot(N.withHead(N.lemma("sein").pos(".*AUX.*")))
      .withHead(N.markAs("Head").noDependents("punct", N.between("Head", "Anchor")))
      .andNot(N.withHeadRelation("case").beforeHead());
  }

  private static NodePattern nachDemSeparation() {
    NodePattern seit = N.form("seit")
      .message("Die Konjunktion „seitdem“ wird zusammengeschrieben")
      .correct(NodeCorrector.removeNodes(neighbor(1), neighbor(1)));
    NodePattern je = N.form("je");
    NodePattern nach = N.form("nach")
      .andOr(N.directlyAfter(je).message("Häufiger Fehler: Im Sinne von „Es kommt darauf an“ schreiben " +
          "Sie „je nachdem“"),
      N.message("Die Konjunktion „nachdem“ wird zusammengeschrieben"));
    NodePattern noCommaBeforeSeitNach = N.directlyAfter(not(comma).noHeadRelation("advmod"));
    NodePattern seitOrNach = or(seit, nach)
      .and((seitNach, match) -> match.withCorrector(
        NodeCorrector.replaceNodes(seitNach, seitNach.neighbor(1), seitNach.lowForm() + "dem")
          .join(noCommaBeforeSeitNach.matches(seitNach) ? NodeCorrector.insertAfter(seitNach.neighbor(-1), ",") : null)));
    return or(
      // "seit dem" / "nach dem" used as a conjunction
      or(firstChildPhrase.withDependent("case", N.beforeHead().and(seitOrNach)),
        N.directlyAfter(seitOrNach))
        .form("dem").markAs("Dem")
        .andOr(
          N.withHead("obl|mark|nmod", or(N.withHeadRelation("advcl"),
            N.noPos("SUB.*")
              .andOr(N.withHead("acl", N.noPos("(SUB|EIG).*").noDependents("i?obj|obl", not(N.after("Dem")))),
                N.withHead("acl|ccomp", possiblySkipUp("i?obj|obl", N.pos("VER:IMP:SIN.*").noDependents("nsubj")))
              ).noDependents("ccomp"))
          ),
          N.withHeadRelation("obl").withNeighbor(-2, je).withDependent("acl"),
          N.withHeadRelation("root"),
          lastWord,
          N.directlyBefore(skipForward(comma, N.withHeadRelation("mark|advmod"))).withDependent("ccomp|acl")
        ),

      // nachdem, seitdem, außerdem used where a preposition is meant
      N.form("(nach|seit|au(ß|ss)er)dem").andOr(
        N.withHead("case", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noPos("VER.*")),
        N.withHead("advmod", N.withOnlyDependents(N.withHeadRelation("advmod"))))
        .noDependents()
        .andOr(
          N.withHead(N.noDependents("det(:poss)?")) // seit dem Jahr der Gründung
            .correct(NodeCorrector.regexReplace("(.+)dem", "$1 dem"))
            .message("Präposition und Artikel werden getrennt geschrieben"),
          N.correct(NodeCorrector.regexReplace("(.+)dem", "$1"))
            .message("Die Präposition passt hier besser als die Konjunktion")),

      // seidher
      N.form("sei[dt]").withHeadRelation("advmod").directlyBefore(N.form("her"))
        .message("Meinten Sie das Adverb „seither“ (= seitdem)?")
        .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "seither"))
    );
  }

  private static NodePattern soVielSeparation() {
    return or(
      N.form("soviel")
        .andOr(
          N.markAs("Soviel").withDependent("nmod",
            N.withDependent("case", N.form("wie").directlyAfter("Soviel"))) // soviel Stillstand wie heutzutage
            .andNot(N.withHead("obj", N.lemma("bedeuten|heißen"))),
          N.noDependents().withHeadRelation("obj"))
        .andNot(firstChildPhrase.withHead(N.withHeadRelation("a(dv)?cl")))
        .andNot(headInQuotes)
        .and(SpellingRules.typoReplacement("so viel")),

      firstChildPhrase.inFormSequence(1, "so", "viel").withHead("advmod", N.withHeadRelation("a(dv)?cl"))
        .correct(NodeCorrector.replaceNodes(neighbor(-1), anchor(), "soviel"))
        .message("Die Konjunktion „soviel“ wird zusammengeschrieben"),

      N.form("soviele[mnsr]?").withHeadRelation("amod|det").and(SpellingRules.typoRegexReplacement("(so)(v.+)", "$1 $2"))
    );
  }

  private static NodePattern soWeitSeparation() {
    return or(
      N.form("soweit")
        .andOr(N.withHead("mark", N.lemma("reichen")),
          N.noHeadRelation("cc|mark")
          .andNot(N.withHeadRelation("advmod").andOr(N.withHead(N.withHeadRelation("advmod|advcl")).directlyBeforeHead(),
              N.directlyBefore(N.withHeadRelation("nsubj").andOr(N.directlyBeforeHead(), N.directlyBefore(N.withHeadRelation("aux(:pass)?|cop")))))))
        .correct(NodeCorrector.replace("so weit"))
        .message("„$_“ wird nur dann zusammengeschrieben, wenn es einen Nebensatz einleitet"),
      firstChildPhrase.form("weit").withDependent("advmod", N.form("so"))
        .withHead("advmod", or(N.withHeadRelation("ccomp"), N.lemma("wissen|verstehen|einschätzen|beurteilen").withHeadRelation("a(dv)?cl")))
        .noDependents("advcl")
        .andNot(N.directlyBeforeHead())
        .correct(NodeCorrector.replaceNodes(neighbor(-1), anchor(), "soweit"))
        .message("Die Konjunktion „soweit“ wird zusammengeschrieben")
    ).andNot(headInQuotes);
  }

  private static NodePattern sowenigSeparation() {
    return or(
      N.inFormSequence(0, "so", "wenig").directlyBeforeHead()
        .withNeighbor(1, firstChildPhrase.withHead(N.withHeadRelation("advcl|root")
          .andNot(N.withHead(
              N.withDependent("advmod", N.withDependent("advmod", firstInPhraseAfterCommasOrConj.form("so").directlyBeforeHead()))))))
        .message("Die Konjunktion „sowenig“ wird zusammengeschrieben")
        .and(joinWithNextNode()),
      N.form("sowenig").withHeadRelation("det|advmod|obj")
        .message("„$_“ wird nur dann zusammengeschrieben, wenn es einen Nebensatz einleitet")
        .correct(NodeCorrector.replace("so wenig"))
    );
  }

  private static NodePattern sooft() {
    return or(
      N.inFormSequence(0, "so", "oft")
        .and(firstWord) // so oft er das kann
        .withNeighbor(1, N.withHead(N.withHeadRelation("advcl")))
        .message("Die Konjunktion „sooft“ wird zusammengeschrieben")
        .and(joinWithNextNode()),
      N.form("sooft").withHeadRelation("advmod")
        .andOr(
          not(N.withNextSibling(verbalClause)),
          N.withHead(N.withDependent("ccomp", N.withDependent("mark", N.form("dass"))))) // so oft, dass
        .message("„$_“ wird nur dann zusammengeschrieben, wenn es einen Nebensatz einleitet")
        .correct(NodeCorrector.replace("so oft"))
    );
  }

  private static NodePattern zurZeit() {
    NodePattern von = N.form("von");
    NodePattern nounOrName = N.pos("(SUB|EIG).*");
    return or(
      N.form("zurzeit")
        .andOr(
          N.beforeHead().withHead("advmod", N.onlyPos("SUB:GEN.*")),
          N.directlyBefore(von.withHead("case", nounOrName.andNot(N.withHead("obl", N.withDependent("aux:pass"))))))
        .message("Meinten Sie „zur Zeit“ (einen Zeitabschnitt)?")
        .correct(NodeCorrector.replace("zur Zeit")),

      N.inFormSequence(1, "zur", "Zeit").withOnlyDependents(N.withHeadRelation("case").directlyBeforeHead())
        .andNot(N.directlyBefore(von.withHead("case", nounOrName.withHead("obl", N.withDependent("compound:prt", N.form("weg"))))))
        .message("Meinten Sie „zurzeit“ im Sinne von „momentan“?")
        .correct(NodeCorrector.replaceNodes(neighbor(-1), anchor(), "zurzeit"))
    );
  }

  private static NodePattern emailSeparation() {
    NodePattern verbsWithEmail =
      NodePattern.N.lemma("(ver)?(schicken"
        +"|senden"
        +"|fassen"
        +")"
        +"|erhalten"
        +"|bekommen"
        +"|empfangen"
        +"|schreiben"
        +"|lesen"
        +"|entwerfen"
        +"|archivieren"
        +"|organisieren"
        +"|sortieren"
        +"|(weiter)?leiten"
        +"|speichern"
        +"|löschen"
        +"|blockieren"
        +"|(be)?antworten"
        +"|überprüfen"
        +"|öffnen"
        +"|verschlüsseln"
        +"|abonnieren"
        +"|zurückrufen");
    NodePattern nominalHeadOrRoot =
      NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|appos|flat|conj")
        .noDependents("aux")
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE));
    NodePattern e = NodePattern.N.form("e");
    NodePattern mail = NodePattern.N.form("mail");
    NodePattern email = NodePattern.N.form("email");
    NodePattern start = NodePattern.N.markAs("Start");
    return NodePattern.or(
      nominalHeadOrRoot
        .andNot(verbsWithEmail)
        .andOr(
          NodePattern.N.directlyAfter(email.and(start)),
          NodePattern.N.directlyAfter(
            CommonPatterns.HYPHEN_LIKE_NODE.andOr(
              NodePattern.N.directlyAfter(email.and(start)),
              NodePattern.N.directlyAfter(mail.directlyAfter(e.and(start))),
              NodePattern.N.directlyAfter(
                NodePattern.N.formCaseSensitive("mail").directlyAfter(
                  CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, e.and(start))
                )
              )
            )
          ),
          NodePattern.N.directlyAfter(mail.directlyAfter(CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, e.and(start))))
        )
        .andOr(SpellingRules.noun, NodePattern.N.noPos().and(CommonPatterns.capitalizedHasPos("SUB.*")))
        .andNot(GermanTreePatterns.englishWord.withHead(
          "obl|flat", GermanTreePatterns.englishWord.andNot(NodePattern.N.alreadyMarkedAs("Start"))))
        .andNot(NodePattern.N.withNextSibling(GermanTreePatterns.englishWord.withDependent(".*", GermanTreePatterns.englishWord)))
        .correct(NodeCorrector.replaceNodes(
          NodePointer.marked("Start"), NodePointer.anchor(),
          m -> List.of("E-Mail-" + StringTools.uppercaseFirstChar(m.anchor().form())))),
      NodePattern.N.form("E?mailing").andOr(
        NodePattern.N.directlyAfter(e).correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1),
          NodePointer.anchor(), "E-Mailing")),
        NodePattern.N.form("e.*").correct(NodeCorrector.replace("E-Mailing"))
      ),
      NodePattern.N.form("mail.{3,}").noForm("mailing").and(
          CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_LIKE_NODE, e.and(start)))
        .and((node, match) -> {
          Node eAsStart = match.getMarkedNode("Start");
          String secondPart = StringTools.uppercaseFirstChar(node.lowForm().substring("mail".length()));
          return match.withCorrector(NodeCorrector.replaceNodes(
            eAsStart, node, "E-Mail-" + secondPart
          ));
        }),
      NodePattern.N.formCaseSensitive("mails?").directlyAfter(
        CommonPatterns.HYPHEN_LIKE_NODE.directlyAfter(e)).andOr(
        NodePattern.N.form(".*s").correct(
          NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "E-Mails")),
        NodePattern.N.correct(
          NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "E-Mail"))
      ),
      NodePattern.N.form("mails?").directlyAfter(e)
        .andNot(NodePattern.N.directlyBefore(nominalHeadOrRoot.andNot(verbsWithEmail)))
        .andOr(
          NodePattern.N.form(".*s").correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "E-Mails")),
          NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "E-Mail"))
        ),
      NodePattern.N.form("emails?").andNot(
        NodePattern.N.noSpaceBefore().directlyAfter(NodePattern.N.form("[{]"))
      ).andOr(
        NodePattern.N.withDependent(".*", NodePattern.N.label("EMAIL")),
        NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", verbsWithEmail),
        NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE)
          .withHead("compound", NodePattern.not(nominalHeadOrRoot)),
        NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE).withDependent("compound", NodePattern.N)
      ).correct(NodeCorrector.regexReplace("email(s)?", "E-Mail$1"))
    ).message("„E-Mail“ und davon abgeleitete Wörter werden mit Bindestrich geschrieben, " +
    "alle Wortteile werden großgeschrieben");
  }

  private static NodePattern sowiesoSeparation() {
    NodePattern adverbOnAdjOrAdv =
      NodePattern.N.withHead("advmod", NodePattern.not(NodePattern.ROOT)
        .pos("(ADV|ADJ:PRD).*")
        .withDependent("advcl|amod", NodePattern.N.afterHead())
      ).directlyBeforeHead();
    return NodePattern.or(
      NodePattern.or(
        NodePattern.N.form("so").directlyAfter(
          NodePattern.N.form("wie").directlyAfter(NodePattern.N.form("so").markAs("Begin"))
        ),
        NodePattern.N.form("wieso").directlyAfter(NodePattern.N.form("so").markAs("Begin")),
        NodePattern.N.form("so").directlyAfter(NodePattern.N.form("sowie").markAs("Begin"))
      ).andNot(adverbOnAdjOrAdv)
        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Begin"), NodePointer.anchor(), "sowieso"))
        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Begin"), NodePointer.anchor(), "ohnehin"))
        .message("Im Sinne von „ohnehin“ wird „sowieso“ zusammengeschrieben"),
      NodePattern.or(
        NodePattern.N.form("sowieso").correct(NodeCorrector.replace("sowie so")),
        NodePattern.or(
          NodePattern.N.form("so").directlyAfter(
            NodePattern.N.form("wie").directlyAfter(NodePattern.N.form("so").markAs("Begin"))
          ),
          NodePattern.N.form("wieso").directlyAfter(
            NodePattern.N.form("so").markAs("Begin")
          )
        ).correct(NodeCorrector.replaceNodes(NodePointer.marked("Begin"), NodePointer.anchor(), "sowie so"))
      ).and(adverbOnAdjOrAdv).message(
        "Die Konjunktion „sowie“ wird getrennt von einem folgenden Adverb „so“ geschrieben")
    );
  }

  private static NodePattern miscSeparation() {
    return NodePattern.or(
      NodePattern.N.form("ausversehen").withHeadRelation("advmod").and(SpellingRules.typoReplacement("aus Versehen")),
      NodePattern.N.formCaseSensitive("EBook").noDependents("flat|appos")
        .correct(NodeCorrector.replace("E-Book"))
        .message("Die Standardschreibweise ist „E-Book“"),
      NodePattern.N.form("zurfolge").correct(NodeCorrector.replace("zur Folge"))
        .message("Das Substantiv „Folge“ wird mit einer vorangestellten Präposition getrennt geschrieben"),
      NodePattern.N.form("sofern").andNot(NodePattern.N.directlyAfter(
          CommonPatterns.skipBack(NodePattern.not(CommonPatterns.letterWord), NodePattern.N.form("in")))
      ).andNot(NodePattern.or(
        CommonPatterns.firstChildPhrase.withHead(NodePattern.N.withHeadRelation(
          "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")),
        NodePattern.N.withHeadRelation("mark"),
        GermanTreePatterns.headInQuotes
      )).correct(NodeCorrector.replace("so fern"))
        .message("„Sofern“ wird nur als Konjunktion zusammengeschrieben"),
      NodePattern.N.form("(viel)?zu(viel|wenig)(e[rn]?)?").noDependents("det(:poss)?")
        .andNot(NodePattern.N.withHead("conj", NodePattern.N.withDependent("det(:poss)?")))
        .andOr(
          NodePattern.N.form("zu.+").correct(NodeCorrector.regexReplace("zu(.+)", "zu $1")),
          NodePattern.N.correct(NodeCorrector.regexReplace("vielzu(.*)", "viel zu $1"))
        )
        .message("„Zu“ wird mit nachgestelltem Adjektiv oder Adverb auseinandergeschrieben"),
      NodePattern.N.form("jedesmal").correct(NodeCorrector.replace("jedes Mal"))
        .message("„Jedesmal“ ist eine veraltete Schreibweise"),
      NodePattern.N.form("letztenmal").correct(NodeCorrector.replace("letzten Mal"))
        .message("„Letztenmal“ ist eine veraltete Schreibweise"),
      NodePattern.N.formCaseSensitive("fach")
        .withDependent("de[pt]", NodePattern.N.form("ein").directlyBeforeHead())
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "einfach", "ein Fach"))
        .message("Meinten Sie „einfach“ oder „ein Fach“?"),
      NodePattern.N.form("inder")
        .withHeadRelation("case")
        .and(SpellingRules.typoReplacement("in der")),
      NodePattern.or(
        NodePattern.N.form("tun|hause")
          .directlyAfter(
            NodePattern.N.form("zu").directlyAfter(
                CommonPatterns.skipBack(
                  NodePattern.N.withHeadRelation("amod"),
                  NodePattern.N.pos("PRO:POS.*")
                )
              )
              .correct(NodeCorrector.replaceNodes(
                NodePointer.anchor(), NodePointer.neighbor(1), m ->
                  List.of("Zu" + m.anchor().neighbor(1).lowForm())))),
        NodePattern.N.inFormSequence(2, "zum", "bei", "spiel")
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "Beispiel")),
        NodePattern.N.inFormSequence(2, "zum|beim|ans|fürs", "selber", "machen")
          .noDependents("aux|nsubj")
          .noDependents("nmod", NodePattern.N.beforeHead())
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "Selbermachen")),
        NodePattern.N.inFormSequence(2, "zum", "abend|mittag", "essen")
          .noDependents("aux|nsubj")
          .noDependents("nmod", NodePattern.N.beforeHead())
          .directlyAfter(joinWithNextNode()),
        NodePattern.or(
            NodePattern.N.inFormSequence(0, "best",
              "(bezahlt|bekannt|ge(hasst|kleidet)|m(ö|oe)glich|renommiert).*"),
            NodePattern.N.inFormSequence(0, "weitest", "m(ö|oe)glich.*"),
            NodePattern.N.inFormSequence(0, "n(ä|ae)chst", "(möglich|gelegen|liegend|besser|folgend).*"),
            NodePattern.N.inFormSequence(0, "letzt",
              "(möglich" +
                "|endlich" +
                "|malig" +
                "|genannt" +
                "|geboren" +
                "|händig" +
                "|instanzlich" +
                "|jährig" +
                "|platziert" +
                "|verbindlich" +
                "|wöchig" +
                "|willig).*")
          ).withHeadRelation("advmod")
          .directlyBefore(NodePattern.N.withHeadRelation("a(dv)?mod|root"))
          .and(joinWithNextNode()),
        NodePattern.N.form("da").markAs("Da")
          .directlyBefore(NodePattern.N.form("bei|für|gegen|hin|nach|neben|ra(uf|n)|runter|vor")
            .andNot(NodePattern.N.withHead("case", NodePattern.not(NodePattern.N.alreadyMarkedAs("Da")))))
          .andNot(NodePattern.N.withHead(
            NodePattern.or(
              NodePattern.N.pos(".*IMP.*").noDependents("nsubj"),
              NodePattern.N.pos(".*INF.*").withDependent("nsubj", NodePattern.N.form("sie"))
            )).afterHead())
          .and(joinWithNextNode()),
        NodePattern.N.form("wo").markAs("Wo")
          .directlyBefore(NodePattern.N.form("von")
            .andNot(NodePattern.N.withHead("case", NodePattern.not(NodePattern.N.alreadyMarkedAs("Wo")))))
          .and(joinWithNextNode()),
        NodePattern.N.form("durch").directlyBefore(NodePattern.N.form("aus").noHeadRelation("case|compound:prt"))
          .and(joinWithNextNode()),
        NodePattern.N.form("ge?rade").directlyBefore(NodePattern.N.form("aus").noHeadRelation("case"))
          .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "geradeaus")),
        GermanTreePatterns.firstInPhraseAfterCommasOrConj.form("zu").directlyBefore(
          NodePattern.N.form("dem").noHeadRelation("det").noDependents("acl")
            .withHead(NodePattern.ROOT.noDependents("acl")))
          .and(joinWithNextNode()),
        NodePattern.N.form("zwischen").directlyBefore(NodePattern.N.form("durch").noHeadRelation("case|compound:prt"))
          .and(joinWithNextNode()),
        NodePattern.N.form("so").directlyBefore(NodePattern.N.form("wohl")).andNot(NodePattern.N.directlyBeforeHead())
          .and(joinWithNextNode()),
        NodePattern.N.form("mit").directlyBefore(NodePattern.N.form("unter").noHeadRelation("case|compound:prt"))
          .and(joinWithNextNode()),
        NodePattern.N.form("hier").directlyBefore(NodePattern.N.form("f(ü|ue)r|bei").noHeadRelation("case|compound:prt"))
          .and(joinWithNextNode()),
        NodePattern.N.form("an").directlyBefore(
            NodePattern.N.form("statt").noHeadRelation("compound:prt"))
          .and(joinWithNextNode()),
        NodePattern.N.form("so").directlyBefore(
          CommonPatterns.firstChildPhrase.form("fern").withHead(NodePattern.N.withHeadRelation(
            "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")))
          .and(joinWithNextNode()),
        NodePattern.N.form("immer")
          .directlyBefore(NodePattern.N.form("hin").noDependents().noHeadRelation("compound:prt")
            .andNot(NodePattern.N.directlyBeforeHead()))
          .and(joinWithNextNode()),
        NodePattern.N.form("hier|so")
          .directlyBefore(NodePattern.N.form("mit").noHeadRelation("compound:prt").andOr(
            NodePattern.N.noHeadRelation("case"),
            NodePattern.N.withHeadRelation("case").directlyBefore(
              NodePattern.N.withHeadRelation("det(:poss)?").noPos(".*DAT.*"))
          ))
          .and(joinWithNextNode()),
        NodePattern.N.form("zu")
          .andOr(
            NodePattern.N.directlyBefore(NodePattern.or(
              NodePattern.N.form("gute").withHead(NodePattern.N.lemma("halten|kommen")),
              NodePattern.N.form("nichte").withHead(
                CommonPatterns.skipUp("xcomp", NodePattern.N.lemma("machen"))),
              NodePattern.N.form("liebe").withHead(NodePattern.N.lemma("tun")),
              NodePattern.N.formCaseSensitive("nutze").withHead(NodePattern.N.lemma("machen"))
                .correct(NodeCorrector.replaceNodes(
                  NodePointer.neighbor(-1), NodePointer.anchor(), "zu Nutze")))
              .andNot(NodePattern.N.directlyBeforeHead())),
            NodePattern.N.withHead("case", NodePattern.N.form("folge").withHead(
              "nmod", NodePattern.N.pos("(SUB|EIG).*")).afterHead()
                .withOnlyDependents(NodePattern.N.directlyBeforeHead()))
          ).and(joinWithNextNode()),
        NodePattern.N.lemma("der")
          .withHead(NodePattern.N.form("jenige[mnsr]?"))
          .directlyBeforeHead().and(joinWithNextNode()),
        NodePattern.N.form("zahl").withDependent("amod", NodePattern.N.form("viel").correct(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "Vielzahl"))
        ).withDependent("det(:poss)?")
      ).message("Dieses Wort wird zusammengeschrieben")
    );
  }

  private static NodePattern stattdessen() {
    NodePattern nounSinNeuMas =
      NodePattern.N.pos("SUB.*SIN:(NEU|MAS)").noPos(".*(AKK|NOM):PLU.*");
    NodePattern verb = NodePattern.N.pos("VER.*");
    return NodePattern.or(
      NodePattern.N.form("stattdessen").and(
          CommonPatterns.possiblySkipDown("cc",
            GermanTreePatterns.firstInPhraseAfterCommasOrConj.andOr(
              NodePattern.N.withHead(NodePattern.N.withHead(
                "acl", nounSinNeuMas)),
              NodePattern.N.withHead(NodePattern.N.withHeadRelation("conj")
                .withPrevSibling(SpellingRules.noun
                  .withDependent("nmod", nounSinNeuMas.afterHead())))
            )))
        .message("Im Sinne von „für den“ wird „statt dessen“ getrennt geschrieben")
        .correct(NodeCorrector.replace("statt dessen")),
      NodePattern.N.form("statt").directlyBefore(NodePattern.N.form("dessen"))
        .andOr(
          NodePattern.N.withNeighbor(1, NodePattern.N.withHead(
            "obl", verb.andOr(
              NodePattern.N.withHeadRelation("root"),
              NodePattern.N.withHead(
                "conj|parataxis|ccomp",
                verb.noDependents(
                  "nsubj(:pass)?|i?obj|obl|nmod|compound",
                  NodePattern.N.afterHead()))
            )
          )),
          CommonPatterns.firstWord)
        .message("Im Sinne von „ersatzweise“ wird „stattdessen“ zusammengeschrieben")
        .and(joinWithNextNode())
    );
  }

  static final NodePattern zahlOrEin = NodePattern.or(SpellingRules.zal, NodePattern.N.form("ein"));

  static final String predicativeAdj = "(ADJ|PA2):PRD:GRU.*";
  
  private static NodePattern numberSeparation() {
    NodePattern und = NodePattern.N.form("und");
    NodePattern dozens = NodePattern.N.form(".+(z|ss|ß)ig");
    NodePattern eins = NodePattern.N.form("eins");
    NodePattern compoundTeen = NodePattern.N.form(".+zehn");
    final String hundertOrTausend = "hundert|tausend";
    
    // Joins the nodes from the "Start" mark up to and including the "End" mark into one lower-case word
    NodePattern concatenateDigits = NodePattern.custom((node, match) -> {
      Node start = match.getMarkedNode("Start");
      Node end = match.getMarkedNode("End");
      return match.withCorrector(NodeCorrector.replaceNodes(start, end, start.forward().takeWhileInclusive(t -> t != end).map(Node::lowForm).joining("")));
    });
    NodePattern beforeZalMarkedAsEnd = NodePattern.N.directlyBefore(SpellingRules.zal.markAs("End"));
    NodePattern beforeZahlOrDigit = NodePattern.N.directlyBefore
      (NodePattern.or(SpellingRules.zal, NodePattern.N.form("\\d+"))
         .andNot(CommonPatterns.possiblyConj(NodePattern.N.withHead("nummod", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").andNot(SemanticRules.units)))));
    NodeCorrector.Relative separateAndCapitalizeMal = NodeCorrector.regexReplace("(.*)mal", "$1 Mal");
    NodePattern withHeadDigit = NodePattern.N.withHead("advmod|compound|nmod", NodePattern.or(NodePattern.N.pos("ZAL"), NodePattern.N.withHeadRelation("nummod"), NodePattern.N.form("\\d+")));
    NodePattern mal = NodePattern.N.formCaseSensitive("mal");
    return NodePattern.or(
      NodePattern.N.withHeadRelation("nummod|det|compound|obj|root")
        .markAs("Start")
        .andOr(
          zahlOrEin
            .andOr(
              NodePattern.N.directlyBefore(SpellingRules.zal.markAs("SecondNum").andOptionally(beforeZalMarkedAsEnd)),
              NodePattern.N.directlyBefore(NodePattern.N.form("hundert").markAs("SecondNum").andOptionally(beforeZalMarkedAsEnd)))
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.directlyBefore(und)))
            .andNot(NodePattern.N.withNeighbor(2, NodePattern.N.form("mal")))
            .andOr(
              NodePattern.markedNodeMatches("End", concatenateDigits),
              NodePattern.custom((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), node.form() + StringTools.lowercaseFirstChar(node.neighbor(1).form()))))),
          SpellingRules.zal
            .directlyBefore(und.directlyBefore(
              SpellingRules.zal.markAs("SecondNum").andOptionally(NodePattern.N.directlyBefore(SpellingRules.zal.markAs("End")))))
            .andOr(
              NodePattern.N.directlyAfter(SpellingRules.zal)
                .and((node, match) -> match.withCorrector(
                  NodeCorrector.replaceNodes(node.neighbor(-1), node.neighbor(2), node.neighbor(-1).form() + node.form() + "und" + node.neighbor(2).form()))),
              NodePattern.markedNodeMatches(
                "End",
                concatenateDigits),
              NodePattern.custom((node, match) -> match.withCorrector(
                NodeCorrector.replaceNodes(node, node.neighbor(2), node.form() + "und" + node.neighbor(2).form())))))
        .andOr(
          NodePattern.or(Capitalization.cardinal, NodePattern.N.form("sieb"))
            .directlyBefore(NodePattern.N.form("zehn"))
            .andNot(NodePattern.N.form("zw(ei|o|ölf)|sieben|zehn|elf")),
          NodePattern.or(Capitalization.cardinal, NodePattern.N.form("ein"), dozens)
            .directlyBefore(NodePattern.N.form(hundertOrTausend))
            .andNot(
              dozens.directlyBefore(NodePattern.N.form("hundert"))),
          NodePattern.or(NodePattern.N.form("ein"), Capitalization.cardinal)
            .directlyBefore(und.directlyBefore(dozens))
            .andNot(NodePattern.N.form("zw(ölf|o)|zehn|elf")),
          NodePattern.N.form(".*(" + hundertOrTausend + ")")
            .andOr(
              NodePattern.N.directlyBefore(NodePattern.or(Capitalization.cardinal, dozens, eins, compoundTeen)),
              NodePattern.N.directlyBefore(NodePattern.N.form("und").directlyBefore(NodePattern.or(Capitalization.cardinal, dozens, eins, compoundTeen)))),
          dozens
            .directlyBefore(NodePattern.N.form("tausend.*")))
        .andNot(NodePattern.N.withHead("det", NodePattern.N.withDependent("amod")))
        .andNot(NodePattern.N.withHead("nummod", NodePattern.N.withDependent("case")))
        .andNot(NodePattern.N.withHead("nummod", NodePattern.N.withHead("nummod", NodePattern.N.withHead("nmod", NodePattern.N.withHeadRelation("amod")))))
        .andNot(NodePattern.N.withHead("nsubj", NodePattern.or(NodePattern.N.lemma("ergeben|machen"), NodePattern.N.pos("ZAL").withDependent("cop"))))
        .noDependents("case")
        .andNot(NodePattern.N.withHead("obj", NodePattern.N.lemma("zusammen(rechnen|zählen)|addieren").withDependent("nsubj", NodePattern.N.form("man"))))
        .message("Schreiben Sie Zahlen unter einer Million zusammen"),
      
      zahlOrEin
        .andOr(
          NodePattern.N.directlyBefore(NodePattern.N.form("einhalb")).and(joinWithNextNode()),
          NodePattern.N.directlyBefore(NodePattern.N.inFormSequence(0, new String[]{"(a|ei)n", "halb"}))
            .and((node, match) ->
              match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), node.form() + "einhalb"))))
        .message("Zahlwörter auf „-einhalb“ werden zusammengeschrieben"),
      
      NodePattern.N.inFormSequence(0, new String[]{"\\d{0,3}", "er"})
        .andOr(NodePattern.N.withNeighbor(1, NodePattern.N.directlyBeforeHead().withHead(SpellingRules.noun.noLabel("PRODUCT")))
                 .and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), node.form() + "er-" + node.neighbor(2).form()))),
               joinWithNextNode())
        .message("Hängen Sie die Endung bei Zahlen direkt an"),
      
      NodePattern.or(
        NodePattern.or(
          NodePattern.N.form("\\d+mal")
            .andOr(
              NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("nummod"))
                .directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE)
                .correct(separateAndCapitalizeMal.join(NodeCorrector.replace(NodePointer.neighbor(-1), "bis"))),
              NodePattern.N.correct(NodeCorrector.regexReplace("(.*)mal", "$1-mal")).correct(separateAndCapitalizeMal)),
          NodePattern.N.form("\\d+")
            .directlyBeforeHead()
            .withHead("nummod", mal.andNot(withHeadDigit))
            .andNot(NodePattern.N.form("[123][0-9]{3}"))
            .andOptionally(
              NodePattern.N.noDependents("nummod", NodePattern.N.directlyBeforeHead())
                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), m -> List.of(m.anchor().form() + "-mal"))))
            .correct(NodeCorrector.replace(NodePointer.neighbor(1), "Mal")))
          .message("Schreiben Sie „mal“ mit Bindestrich oder groß"),
        
        zahlOrEin
          .directlyBeforeHead()
          .withHead("nummod|det", mal.andNot(withHeadDigit))
          .message("Dieses Adverb wird zusammengeschrieben")
          .andOr(
            NodePattern.N.withNeighbor(-1, zahlOrEin.and(joinThreeNodes())),
            joinWithNextNode()),
        
        NodePattern.N.form(".+mal")
          .and(t -> t.tree().treeSupport().tagToken(t.form().replaceAll("(.+)mal", "$1")).hasPos("ZAL"))
          .andOr(
            NodePattern.N.directlyAfter(zahlOrEin.directlyBeforeHead().and(joinWithNextNode()))
              .message("Dieses Adverb wird zusammengeschrieben"),
            beforeZahlOrDigit
              .message("In mathematischen Ausdrücken wird „mal“ getrennt geschrieben")
              .correct(NodeCorrector.regexReplace("(.*)(mal)", "$1 $2")))));
  }

  private static final Set<String> validCompoundsWithoutPos = Set.of(
    "Schokokuchen",
    "Knotenchart",
    "Regenerierungsplan",
    "Zurverfügungstellung", "Zurverfügungstellen",
    "Fußballtore",
    "Schwarzbär", "Schwarzbären"
  );

  private static NodePattern coordinatedCompoundPartsPattern() {
    NodePattern nachher = N.form("nachher").markAs("Nachher");
    NodePattern vorher = N.form("vorher").markAs("Vorher");
    NodePattern beforeHyphen = N.noSpaceAfter().and(N.directlyBefore(HYPHEN_LIKE_NODE).markAs("Hyphen"));

    NodePattern hin = N.form("hin").markAs("Hin");
    String nonVerbPrefixes = "rück|durch|über|um|unter|wider|hinter|ober|ver|in|im|ex|be|ent|(vor|rück)wärts";
    String allSeparablePrefixes = "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|" +
                                  "fehl|fern|fest|fort|frei|gegenüber|gleich|heim|" +
                                  "her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|" +
                                  "mit|nach|nebenher|nieder|statt|" +
                                  "vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?)|" + nonVerbPrefixes;

    NodePattern baseWithPrefix = N.form("((r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|" +
                                        "fehl|fern|fest|fort|frei|gegenüber|gleich|heim|" +
                                        "her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|" +
                                        "mit|nach|nebenher|nieder|statt|" +
                                        "vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?)|" + nonVerbPrefixes + ").{3,}");
    NodePattern insertHyphenBeforePrefix = N.correct(NodeCorrector.insertAfter(NodePointer.marked("FirstPrefix"), "-"));

    NodePattern directlyAfterFirstPrefix = N.directlyAfter(N.alreadyMarkedAs("FirstPrefix"));
    NodePattern insertHyphenBeforeFirstPrefixInCompoundVerb =
      N.pos("VER(:PA2.*|.*NON)").withDependent("cc", directlyAfterFirstPrefix).markAs("ShortedVerb")
       .message("Verbinden Sie verkürzte Verben mit Bindestrich, um Handlungen zu verknüpfen")
       .and(insertHyphenBeforePrefix);

    NodePattern dependentVerWithZu = N.withDependent("conj|xcomp", N.pos("VER:EIZ.*").and(baseWithPrefix));
    String separatedPrefix = "compound:prt";
    String roomTypesAndWellness = "Bade|Schlaf|Wohn|Ess|Arbeits|Dusch|Kinder|Körper|Yoga|Peeling|Erlebnis|" +
                                  "Hand|Sauna|Strand|Pflege|Massage|Brause|Freizeit";
    NodePattern rechtschreibSchwäche = N.lemma("Rechtschreib(schwäche|störung)");
    NodeCorrector.Relative removeTagUnd = replaceNodes(marked("Tag"), marked("Und"), "");
    return or(coordinatedCompoundParts("(Rüstungs|Raumfahrt|Luft(fahrt)?)", "(Rüstung|(Raum|Luft)fahrt)s?(technologie|konzern|industrie|branche|unternehmen).*"),
              coordinatedCompoundParts("(Natur|Umwelt)(schutz)?", "(Natur|Umwelt).+").noLabel("ORGANIZATION"),
              coordinatedCompoundParts("Preis|Leistungs|Kosten", "(Leistungs|Preis|Kosten).+|Fahrplanausk[uü]nft.*"),
              coordinatedCompoundParts("Grund|Mittel|Gemeinschafts|Ober|Haupt", "(Grund|Mittel|Gemeinschafts|Ober|Haupt)schule.*"),
              coordinatedCompoundParts("Wohnungs|Hof|Haus", "(Badeordnung|(Wohnungs|Hof|Haus).+|Grund(besitzer|stück).*)"),
              coordinatedCompoundParts("Sport|Spiel|Fitness", "(Sport|Spiel|Fitness).+|.+zentrum|.+hotel.*"),
              coordinatedCompoundParts("Maul", "Klauenseuche"),
              coordinatedCompoundParts("Ober|Unter"),
              coordinatedCompoundParts("Einzel|Gruppe|Paar|Mannschafts|Doppel|Gesamt|Regel|Geschwister"),
              coordinatedCompoundParts("Neu|Bestands|Alt|Gebraucht"),
              coordinatedCompoundParts("Stand|H([äa])nge"),
              coordinatedCompoundParts("Gefrier|W[äa]rm|Kühl"),
              coordinatedCompoundParts("Groß|Klein"),
              coordinatedCompoundParts("Damen|Herren"),
              coordinatedCompoundParts("Gewinn|Verlust"),
              coordinatedCompoundParts("Stil|Grammatik"),
              coordinatedCompoundParts("Tag|Nacht"),
              coordinatedCompoundParts("Lese|Rechtschreib").andNot(N.withNeighbor(2, rechtschreibSchwäche)),
              N.form("Tag").markAs("Tag").directlyBefore(skipForward(HYPHEN_LIKE_NODE,
                N.inFormSequence(0, new String[]{"und", "Nachtgleiche"}).markAs("Und").withNeighbor(1,
                  N.correct(regexReplace("Nachtgleiche(.*)", "Tagundnachtgleiche$1").join(removeTagUnd))
                   .correct(regexReplace("Nachtgleiche(.*)", "Tag-und-Nacht-Gleiche$1").join(removeTagUnd)))
                            ))
               .message("Schreiben Sie dieses Wort zusammen oder mit Bindestrichen"),
              rechtschreibSchwäche.afterHead().withHead("conj", N.form("Lese")
                        .directlyBefore(skipForward(HYPHEN_LIKE_NODE, N.withHeadRelation("cc").directlyBeforeHead())))
               .and((node, match) -> {
                 String schwaeche = StringTools.uppercaseFirstChar(node.form().substring(12));
                 return match
                      .withCorrector(NodeCorrector.replaceNodes(node.neighbor(-2), node, "Lese-Rechtschreib-" + schwaeche))
                      .withMessage("Meinten Sie „Lese-Rechtschreib-" + schwaeche + "“?");
               }),
              coordinatedCompoundParts("Nah|Fern"),
              coordinatedCompoundParts("Sonn|Feier"),
              coordinatedCompoundParts("Lohn|Gehalts"),
              coordinatedCompoundParts("Hotel|Gaststätten"),
              coordinatedCompoundParts("Industrie", "Handelskammer.*"),
              coordinatedCompoundParts(roomTypesAndWellness,
                "(" + roomTypesAndWellness + ")" +
                "(zimmer|seife|gel|(pflege)?set|pflege|produkt|creme|tuch|salz|welt|tuch|wanne|anlage|öl|liege|schutz|armatur|hose|kabine)"),
              coordinatedCompoundParts("Frist|Form"),
              coordinatedCompoundParts("Start|Lande"),
              coordinatedCompoundParts("Hieb|Stich"),
              coordinatedCompoundParts("Garten|Landschafts"),
              coordinatedCompoundParts("(Rechts)?anwalts|Notar"),
              coordinatedCompoundParts("Hals|Mast", "(Bein|Schot)bruch"),
              coordinatedCompoundParts("Bu(ß|ss)", "Bettag"),
              coordinatedCompoundParts("Voll|Teil"),
              or(N.form("Hals|Mast").directlyBefore(N.form("und|oder|/|sowie|plus|bzw|beziehungsweise|&").directlyBefore(N.form("(Bein|Schot)bruch"))),
                 N.formCaseSensitive("Öl").withDependent("conj", N.form("(Gas|Schmier|Fett).+")),
                 N.form("Summen").withDependent("conj", N.form("Saldenlisten?")),
                 N.form("Antigen").withDependent("conj", N.form("PCR").and(beforeSkipping(HYPHEN_LIKE_NODE, N.lemma("Test")))))
               .andNot(N.directlyBefore(HYPHEN_NODE))
               .message("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen")
               .correct(NodeCorrector.insertAfter(anchor(), "-")),
              or(N.pos("ADJ.*"), N.noPos())
                .directlyAfter(cc.markAs("CC"))
                .andOr(N.withHead("conj", N.withHeadRelation("amod|advmod|acl").markAs("FirstPrefix").andNot(beforeHyphen)
                         .noPos("(ADJ|PA2|VER:INF).*").noForm(".*weise")),
                       N.withHead("amod", noun
                         .withHead("conj", N.withHeadRelation("obj").markAs("FirstPrefix").directlyBefore(N.alreadyMarkedAs("CC"))
                                   .noPos().andNot(beforeHyphen))))
                .and((node, match) -> {
                  Node firstPrefix = match.getMarkedNode("FirstPrefix");
                  for (int i = node.form().length() - 1; i >= 1; i--) {
                    String substring = node.lowForm().substring(i);
                    if (node.tree().treeSupport().tagToken(substring).hasPos("(ADJ|ADV).*")) {
                      String newAdj = firstPrefix.lowForm() + substring;
                      if (node.tree().treeSupport().isAcceptedBySpellchecker(newAdj) ||
                          node.tree().treeSupport().tagToken(newAdj).hasPos("ADJ.*") ||
                          newAdj.matches("sanglos|nietfest")) {
                        return match.withCorrector(NodeCorrector.insertAfter(firstPrefix, "-"));
                      }
                    }
                  }
                  return null;
                })
                .message("Schreiben Sie Teile zusammengesetzter Adjektive mit Bindestrichen"),
              N.inFormSequence(0, new String[]{"hin", "und", "her", "gerissen"})
               .reportEverythingTouched().correct(replaceNodes(anchor(), neighbor(3), "hin- und hergerissen"))
               .message("Die feste Redewendung „hin- und hergerissen“ wird mit einem Bindestrich und zusammen geschrieben"),
              N.form(allSeparablePrefixes).andOr(
                or(N.withHeadRelation(separatedPrefix).and(dependentVerWithZu),
                   N.withHead(separatedPrefix, or(dependentVerWithZu, N.withHeadRelation("conj|xcomp").pos("VER:EIZ.*").and(baseWithPrefix)))
                    .noDependents("conj", N.pos("ADV:LOK")),
                   N.withHeadRelation("xcomp").pos("(ADV:LOK|ADJ:PRD:GRU)").and(dependentVerWithZu),
                   ROOT.withDependent("conj", N.pos("(VER|PA2).*").directlyAfter(cc).afterHead()).noDependents("case")
                 ).message("Verbinden Sie verkürzte Verben mit Bindestrich, um Handlungen zu verknüpfen"),
                N.withHead("case|det|advmod|amod", not(N.pos("VER:AUX.*"))).form(allSeparablePrefixes)
                 .withDependent("conj", or(N.pos("(PA1.*|(ADJ|PA2):PRD:GRU.*)").noPos("PRP.*"), N.noPos()).and(baseWithPrefix))
                 .message("Schreiben Sie Teile zusammengesetzter Adjektive mit Bindestrichen")
              ).directlyBefore(cc).andNot(beforeHyphen).correct(NodeCorrector.insertAfter(anchor(), "-")),
              or(lowercasedHasPos("VER:IMP:SIN.*").andNot(N.directlyBefore(N.form("/"))).noPos("SUB.*"),
                 N.form(".+(e|s|ens?|er|es)").noPos("SUB.*INF"),
                 N.pos("(ADJ|PA2):PRD:GRU.*")
              ).markAs("FirstPrefix").directlyBefore(cc.markAs("CC")).withDependent("conj", or(N.pos("SUB.*"), N.noPos().andNot(lowercasedHasPos("ADJ.*")))
                                                        .directlyAfter(N.alreadyMarkedAs("CC"))
                                                        .and((node, match) -> {
                  Node firstPrefix = match.getMarkedNode("FirstPrefix");
                  // try each ending of the conjunct, shortest first, as the shared last noun
                  for (int i = node.form().length() - 1; i > 1; i--) {
                    String lastPartInCompound = StringTools.uppercaseFirstChar(node.lowForm().substring(i));
                    TreeSupport support = node.tree().treeSupport();
                    if (support.tagToken(lastPartInCompound).hasPos("SUB.*")) {
                      String lowercasedLastPartInCompound = lastPartInCompound.toLowerCase(Locale.ROOT);
                      String newNoun = StringTools.uppercaseFirstChar(firstPrefix.form() + lowercasedLastPartInCompound);

                      String prefixNoLinkingElement = firstPrefix.form().replaceAll("(e|s|ens?|er|es)$", "");

                      String firstPartInCompound = node.form().substring(lastPartInCompound.length());
                      if ((support.isAcceptedBySpellchecker(newNoun) || validCompoundsWithoutPos.contains(newNoun)) &&
                          !AgreementSet.prohibitedCompounds.contains(newNoun) &&
                          !firstPrefix.lowForm().endsWith(lowercasedLastPartInCompound) &&
                          !firstPrefix.lowForm().startsWith(firstPartInCompound.toLowerCase(Locale.ROOT)) &&
                          !node.hasForm(".*spezifisch") &&
                          !node.lowForm().equals(firstPrefix.lowForm()) &&
                          (support.tagToken(firstPrefix.lowForm()).hasPos("(ADJ|PA2):PRD:GRU.*|VER:IMP.*") && !support.tagToken(firstPrefix.form()).hasPos("SUB.*") ||
                           support.isAcceptedBySpellchecker(prefixNoLinkingElement) && support.tagToken(prefixNoLinkingElement).hasPos("SUB.*") && firstPrefix.hasPos("SUB:GEN:SIN.*") && !firstPrefix.hasPos("SUB.*PLU.*")
                          )) {
                        return match.withCorrector(NodeCorrector.insertAfter(firstPrefix, "-").join(capitalizeNode(firstPrefix)))
                                    .withMessage("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen");
                      }
                    }
                  }
                  return null;
                  })
              ),
              N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|root|compound:prt|xcomp|mark").markAs("FirstPrefix").noDependents("cop")
               .andOr(or(N.withDependent("compound", vorher.withDependent("flat|conj", nachher.noDependents("det"))),
                         N.withDependent("advmod", vorher.directlyBefore(nachher)),
                         N.withDependent("amod", nachher.withDependent("advmod", vorher)))
                       .message("Schreiben Sie gegensätzliche Begriffe groß und mit Bindestrichen")
                       .correct(replaceNodes(marked("Vorher"), anchor(), m -> List.of("Vorher-Nachher-" + StringTools.uppercaseFirstChar(m.anchor().form())))),
                      N.withDependent("compound", vorher.withDependent("flat|conj", nachher.withDependent("det")).andNot(beforeHyphen))
                       .correct(replace(marked("Vorher"), "Vorher-").join(replaceNodes(marked("Nachher"), anchor(), m -> List.of("Nachher-" + StringTools.uppercaseFirstChar(m.anchor().form())))))
                       .message("Schreiben Sie gegensätzliche Begriffe groß und mit Bindestrichen"),
                      N.withDependent("compound", hin.withDependent("conj", N.form("Rück").markAs("Rueck")).andNot(beforeHyphen))
                       .correct(replace(marked("Hin"), "Hin-").join(replaceNodes(marked("Rueck"), anchor(), m -> List.of("Rück" + StringTools.lowercaseFirstChar(m.anchor().form())))))
                       .message("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen"),
              or(N.form(allSeparablePrefixes).andNot(beforeHyphen),
                 N.formCaseSensitive(allSeparablePrefixes).and(beforeHyphen)
              ).andOr(N.withDependent("conj", baseWithPrefix.noPos("VER:EIZ.*").andOr(
                insertHyphenBeforeFirstPrefixInCompoundVerb,
                N.noPos("(PRO|PA[12])(.*)").withDependent("cc", N.directlyBeforeHead()).andOr(
                  N.withHead("conj", N.withDependent("det(:poss)?|case")),
                  N.noPos("(ADV|PRP|KON).*").noPos("VER(.*NON|:INF).*").noPos("(ADJ|PA2):PRD:GRU.*")
                   .noDependents("det(:poss)?|case")
                ).markAs("Compound").and((node, match) -> {
                  Node firstPrefix = match.getMarkedNode("FirstPrefix");
                  String capitalizedPrefix = StringTools.uppercaseFirstChar(firstPrefix.form());
                  String replacement = beforeHyphen.matches(firstPrefix) ? capitalizedPrefix : capitalizedPrefix + "-";
                  return match.withCorrector(capitalizeNode(node).join(replace(firstPrefix, replacement)));
                }).message("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen")
              )),
                N.withHead("compound:prt", baseWithPrefix.and(insertHyphenBeforeFirstPrefixInCompoundVerb))
              ).andNot(ROOT.noDependents("nsubj.*|expl").andNot(withDependentsDetCaseAmod))
               ).noLabel("LOCATION|ORGANIZATION"));
  }

  private static NodePattern coordinatedCompoundParts(String prefix) {
    return coordinatedCompoundParts(prefix, "(" + prefix + ").+");
  }
    
  private static NodePattern coordinatedCompoundParts(String firstPart, String secondPart) {
    NodePattern secondPartPosSub = NodePattern.N.lemma(secondPart).and(SpellingRules.noun).andNot(NodePattern.N.alreadyMarkedAs("Start"));
    return NodePattern.N.form(firstPart).markAs("Start").andOr(SpellingRules.noun, NodePattern.N.noPos())
                        .andOr(NodePattern.N.withDependent("conj", secondPartPosSub.afterHead().noDependents("det(:poss)?")), 
                               NodePattern.N.beforeHead().withHead("compound|amod", secondPartPosSub.noDependents("det(:poss)?", NodePattern.N.after("Start"))))
                        .markAs("FirstPrefix")
                        .and((node, match) -> match.withCorrector(NodeCorrector.insertAfter(node, "-").join(CommonPatterns.capitalizeNode(node))).withMessage("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen"))
                        .andNot(Capitalization.beforeHyphen)
                        .noDependents("compound")
                        .noLabel("GEO_POLITICAL_ENTITY");
  }

  private static final NodePattern currencyOrPercent = NodePattern.or(NodePattern.N.form("[$£€¥₽]|Prozent|%"), SemanticRules.currencyName);

  private static final NodePattern directlyBeforeLastCompoundPart = NodePattern.N.directlyBefore(
    CommonPatterns.skipForward(
      CommonPatterns.HYPHEN_LIKE_NODE,
      SpellingRules.noun.andOr(
        NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Start")),
        NodePattern.N.withDependent("amod", NodePattern.N.alreadyMarkedAs("Start"))
      ).andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("flat"))).markAs("End")
    )
  );

  private static final NodePattern surroundedByHyphen = NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE);

  private static final NodePattern covid19compounds = NodePattern.N.form("covid(19)?").markAs("Start").andOr(
    NodePattern.N.form(".+19").and(directlyBeforeLastCompoundPart),
    NodePattern.N.directlyBefore(
      CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form("19").and(directlyBeforeLastCompoundPart).andNot(surroundedByHyphen))
    )
  ).and((node, match) -> {
    String covid = node.form().contains("19") ? node.form().substring(0, 5) : node.form();
    Node end = match.getMarkedNode("End");
    return match.withCorrector(
      NodeCorrector.replaceNodes(node, end, StringTools.uppercaseFirstChar(covid) + "-19-" + end.form())
    );
  });

  private static final String gaenge = "Gänge";

  private static NodePattern hyphenRequiringCompound() {

    String msgSpellingTogether = "Schreiben Sie beide Wörter zusammen";

    return NodePattern.or(NodePattern.or(twoWordCompoundNounWithHyphenBothCapitalized(),
                                         fourWordCompoundNounPattern(),
                                         NodePattern.or(threeWordCompoundWithHyphen(),
                                                        threeWordCompoundWithUnitsAndHyphens(),
                                                        threeWordCompoundWithCurrencyOrPercentAndHyphens()).andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE)
                                                                                                                                .directlyAfter(CommonPatterns.HYPHEN_NODE))
                                                                                                           .and(hyphenateThreeCompoundParts()),
                                         NodePattern.N.withHead("nummod", NodePattern.N.lemma(".+(takt|intervall|rhythmus)")).directlyBeforeHead().noPos()
                                                      .and((node, match) -> match.withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)))),
                                         NodePattern.N.inFormSequence(0, new String[]{"rund", "um", "die", "Uhr"})
                                                      .markAs("Start")
                                                      .withNeighbor(3, NodePattern.N.directlyBeforeHead().withHead("nmod",
                                                        SpellingRules.noun.correct(
                                                          NodeCorrector.replaceNodes(
                                                            NodePointer.marked("Start"),
                                                            NodePointer.anchor(),
                                                            m -> List.of("Rund-um-die-Uhr-" + StringTools.uppercaseFirstChar(m.anchor().form()))
                                                          )
                                                        )
                                                      )),
                                         covid19compounds
                          ).message("Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen"),
                          // Teiler erstes/zweites ...
                          NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").form("Teilers?").withDependent("dep|det|nummod", NodePattern.N.pos("ART.*"))
                                       .andOr(
                                         // er fand seinen Teiler zwei
                                          NodePattern.N.directlyAfter(
                                           NodePattern.N.withHeadRelation("nummod").noForm(".*,.*").andOr(NodePattern.N.pos("ZAL|ART.*").message(msgSpellingTogether),
                                                                                                          NodePattern.N.message("Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen"))
                                         ),
                                         // er fand seinen Teiler ein
                                         NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("det").form("ein").message(msgSpellingTogether))
                                       )
                                       .and((teiler, match) -> {
                                         Node numeral = teiler.neighbor(-1);
                                         String numeralForm = numeral.form();
                                         String replacement = (numeral.hasPos("ZAL") || numeral.hasForm("ein") ? StringTools.uppercaseFirstChar(numeralForm) + teiler.lowForm() : numeralForm + "-" + teiler.form());
                                         return match.withCorrector(NodeCorrector.replaceNodes(numeral, teiler, replacement));
                                       }),
                          NodePattern.N.inFormSequence(0, new String[]{"Gefällt", "mir"})
                                       .withNeighbor(1, NodePattern.N.markAs("Mir"))
                                       .withHead(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
                                                              .directlyAfter(CommonPatterns.skipBack(GermanTreePatterns.closingQuotation, NodePattern.N.alreadyMarkedAs("Mir"))))
                                       .andOr(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)
                                                           .withNeighbor(2, GermanTreePatterns.closingQuotation.and((node, match) ->
                                                             match
                                                               .withCorrector(CommonPatterns.hyphenateNeighbors(node, node.neighbor(1)))
                                                               .withMessage("Fehlt ein Bindestrich?")
                                                           )),
                           NodePattern.custom(((node, match) -> {
                             String secondNeighbor = node.neighbor(2).form();
                             Pair<Character, Character> quotes = GermanTreePatterns.primaryQuotes(node);
                             String replacement = quotes.getFirst() + "Gefällt mir" + quotes.getSecond() + "-" + secondNeighbor;

                             return match
                               .withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), replacement))
                               .withMessage("Fügen Sie einen Bindestrich ein und setzen Sie „Gefällt mir“ in Anführungszeichen, um es als spezifischen Text zu kennzeichnen");
                           } 
                       ))
    ));

  }

  private static NodePattern threeWordCompoundWithCurrencyOrPercentAndHyphens() {
    NodePattern markNummodStart = NodePattern.N.markAs("Nummod").includeIntoReport().markAs("Start");
    return currencyOrPercent.includeIntoReport()
                            .markAs("Middle")
                            .noDependents("punct", CommonPatterns.HYPHEN_LIKE_NODE.label("MISC"))
                            .noDependents("case")
                            .andOr(NodePattern.N.directlyBeforeHead().withHead("compound", SpellingRules.noun.includeIntoReport().markAs("End"))
                                                                     .withDependent("nummod", markNummodStart.withOptionalDependent("punct", CommonPatterns.HYPHEN_LIKE_NODE.directlyAfterHead())),
                                   NodePattern.N.withDependent("nummod", markNummodStart.directlyBeforeHead())
                                                .withDependent("flat|appos", NodePattern.N.markAs("Flat").directlyAfterHead()
                                                                                                            .noForm("[$£€¥₽]")
                                                                                                            .includeIntoReport()
                                                                                                            .markAs("End"))
                                                .andOr(NodePattern.N.withDependent("det"), NodePattern.markedNodeMatches("Flat", NodePattern.N.withDependent("det")))
                            ).andNot(NodePattern.N.form("%").directlyBeforeHead().withHead(NodePattern.N.noDependents("det.*")));
  }

  private static NodePattern threeWordCompoundWithUnitsAndHyphens() {

    NodePattern withDetOrAmod = NodePattern.N.withDependent("det(:poss)?|amod");
    NodePattern withBeimOrIm = NodePattern.N.withDependent("case", NodePattern.N.form("beim?|i[nm]"));

    return NodePattern.or(
        NodePattern.N.form("liter|m?l").directlyBefore(
            CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
                                       NodePattern.N.lemma(".*(flasche|motor|topf|kanister|eimer|tank|krug|becher|behälter|rucksack|kühler|kanne|fass|schrank|karaffe|tasse|wanne|getränkekarton|aquarium|form|box|kocher|staubsauger|presse|kompressor|koffer|kasserolle|tasche|tonne|bidon|pool|bad|teich|speicher|bottich|hub(raum|volumen))")
                                                    .markAs("End")
            )
        ),
        NodePattern.N.form("Kilo|k?g").directlyBefore(
            CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
                                       NodePattern.N.lemma(".*(schale|s[aä]ck(chen)?|becher|pa(ket|ckung)|trommel|beutel|tüte|dose|glas|karton|kiste|schachtel|box)")
                                                    .markAs("End")
            )
        ),
        NodePattern.N.form("(Kilo)?Meter|m").directlyBefore(
            CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
                                       NodePattern.N.lemma(".*(fläche|brett|bau)")
                                                    .markAs("End")
            )
        ),
        NodePattern.N.form("Tonnen|t").directlyBefore(
            CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
                                       NodePattern.N.lemma("Lkw")
                                                    .markAs("End")
            )
        ),
        NodePattern.N.form("Zoll").directlyBefore(
            CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
                                       NodePattern.N.lemma(".*(rad|reifen|bildschirm|display|monitor|fernseher|laptop|handy|phone|tablett?|leinwand|pergament|klinge)")
                                                    .markAs("End")
            )
        ),
        SemanticRules.timeUnit.andOr(NodePattern.N.directlyBeforeHead().withHead("nmod|compound", NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.pos("VER.*")).markAs("End")
                                                                                                              .andOr(withBeimOrIm, withDetOrAmod, NodePattern.N.withDependent("nmod", NodePattern.N.lemma("kein"))))
                                                                           .noDependents("case"),
                                     NodePattern.N.withDependent("appos", NodePattern.N.directlyAfterHead().markAs("End"))
                                                  .andOr(withBeimOrIm, withDetOrAmod)
      )
    )
    .markAs("Middle")
    .withDependent(
      "nummod", NodePattern.N.markAs("Start")
                             .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.alreadyMarkedAs("Middle")))
                             .andNot(NodePattern.N.withDependent("advmod", NodePattern.N.pos("PRP.*")))
    );

  }

  private static NodePattern threeWordCompoundWithHyphen() {
    return NodePattern.or(
                          NodePattern.N.inFormSequence(1, new String[]{"Erste", "Hilfe"})
                                       .withNeighbor(-1, NodePattern.N.markAs("Start"))
                                       .directlyBefore(wordsMakeCompoundWithErsteHilfe.markAs("End")),

                          NodePattern.N.form("Initializr")
                                       .directlyAfter(CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form("Spring").markAs("Start")))
                                       .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, SpellingRules.noun.withHead(NodePattern.N.alreadyMarkedAs("Start"))
                                                                                                                                    .markAs("End")
                                       )),

                          NodePattern.N.form("Ort|hoc")
                                       .directlyAfter(CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form("vor|ad").markAs("Start")))
                                       .andOr(NodePattern.N.directlyBeforeHead().withHead("compound|nmod", NodePattern.N.pos("SUB.*").markAs("End")),
                                              NodePattern.N.directlyBefore(NodePattern.N.pos("SUB.*").markAs("End")).noHeadRelation("obl|obj")
                                       ),

                          // On/Off - switch
                          NodePattern.N.form("Off")
                                       .directlyAfter(CommonPatterns.skipBack(NodePattern.N.form("/"), NodePattern.N.form("on").markAs("Start")))
                                       .directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, SpellingRules.noun.markAs("End")
                                                                                                                                    .withDependent("compound", NodePattern.N.alreadyMarkedAs("Start"))
                                       )),

                          NodePattern.N.inFormSequence(1, new String[]{"Pay", "per"})
                                       .withNeighbor(-1, NodePattern.N.markAs("Start"))
                                       .withNeighbor(1, NodePattern.or(SpellingRules.noun, GermanTreePatterns.englishWord).markAs("End").withHead("nmod|flat|appos", NodePattern.N.alreadyMarkedAs("Start"))),

                          NodePattern.N.inFormSequence(1, new String[]{"Public", "private", "Partnerships?"})
                                       .withNeighbor(-1, NodePattern.N.markAs("Start"))
                                       .withNeighbor(1, NodePattern.N.markAs("End")),

                          SpellingRules.noun.markAs("Middle")
                                            .andOr(
                                              NodePattern.N.withDependent(
                                                "appos", SpellingRules.noun.directlyAfterHead().markAs("End")
                                                                           .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
                                                                           .noDependents("flat")
                                              ).and(withDependentsDetCaseAmod)
                                               .noDependents("conj")
                                               .andNot(NodePattern.or(NodePattern.N.lemma("(Kilo)?(gramm|meter)|Liter|Tonne|Zoll|(Zenti|Quadrat)?meter|Meile|Prozent|Paar|Zeile"),
                                                                      SemanticRules.timeUnit, SemanticRules.currencyName
                                               ))
                                               .andNot(NodePattern.or(NodePattern.N.inFormSequence(0, new String[]{"Stimmen", "(Mehr|Minder)heit"}),
                                                                       NodePattern.N.inFormSequence(0, new String[]{"Knoten", ".*Geschwindigkeit"})))
                                            ,
                                            NodePattern.N.directlyBeforeHead().withHead("compound",
                                                                                        SpellingRules.noun.markAs("End")
                                                                                                          .and(withDependentsDetCaseAmod))
                          )
                          .withDependent("nummod", NodePattern.N.noDependents(NodePattern.N.afterHead().andNot(CommonPatterns.HYPHEN_LIKE_NODE))
                                                                .markAs("Start")
                          )
    );
  }

  private static NodeMatcher hyphenateThreeCompoundParts() {
    return (middleElement, match) -> {
      Node start = match.getMarkedNode("Start");
      Node end = match.getMarkedNode("End");
      String capitalizedEnd = StringTools.uppercaseFirstChar(end.form());
      if (middleElement.hasForm(gaenge) || middleElement.hasForm("Klassen")) {
        String spelledNumber = Objects.requireNonNull(SpellingRules.spellOut(Integer.parseInt(start.form())));
        if (middleElement.hasForm(gaenge)) {
          String replacement = StringTools.uppercaseFirstChar(spelledNumber) + "-" + middleElement.form() + "-" + end.form();
          match = match.withCorrector(NodeCorrector.replaceNodes(start, end, replacement));
        }
        return match.withCorrector(numberToWordAndJoinNodes(middleElement, start, end, spelledNumber));

      } else {
        String middleForm = middleElement.tree().treeSupport()
                                                   .synthesize(middleElement.form(), middleElement.lemmaReadings().stream().findFirst().orElse(middleElement.form()), "SUB.*", "SUB:NOM:PLU.*")
                                                   .stream().findFirst().orElse(null);
        if (middleForm == null || middleForm.matches("[Oo]rte|Prozente|Privaten|Kilos|[Gg]os|Hilfen")) { // synthesizer errors
          middleForm = middleElement.form();
        }
        List<String> middleElements = middleElement.hasForm("€") ? List.of("Euro")
                                                                 : middleElement.hasForm("%") ? List.of("%", "Prozent") : List.of(StringTools.uppercaseFirstChar(middleForm));
        for (String middle : middleElements) {
          String modifiedForm = constructModifiedForm(start, middle, capitalizedEnd);
          match = match.withCorrectors(List.of(NodeCorrector.replaceNodes(start, end, modifiedForm)));
        }
        return match;
      }
    };
  }

  private static NodeCorrector numberToWordAndJoinNodes(Node middleElement, Node start, Node end, String spelledNumber) {
    return NodeCorrector.replaceNodes(start, end, StringTools.uppercaseFirstChar(spelledNumber) + middleElement.lowForm() + end.lowForm());
  }

  private static NodePattern twoWordCompoundNounWithHyphenBothCapitalized() {
    return NodePattern.or(
      NodePattern.or(
        NodePattern.N.form("Netflix|Insta(gram)?|Threads|Spotify|Twitter|WhatsApp|Facebook|YouTube|TikTok|Snapchat|Twitch|Vimeo|SoundCloud|Pinterest|Reddit|Clubhouse|Telegram|Discord|BeReal|Tumblr|Singleton"),
        NodePattern.N.formCaseSensitive("X").directlyBefore(NodePattern.or(
          NodePattern.N.lemma("Kanal|Konto|Video|Story|Beitrag|Umfrage|Bild|Foto|.*Nachricht|Kommentar"),
          NodePattern.N.form("Stories|Posts?")
        ))
      ).andOr(withDependentsDetCaseAmod, NodePattern.N.withDependent("nummod"))
        .withDependent("flat|appos", SpellingRules.noun.directlyAfterHead()),
      nonstopFlugOrKino,
      rabattCode,
      masterBachelorCompound,
      NodePattern.N.form("[0-9]+(er|s?tel)").directlyBeforeHead().withHead("nummod|amod", SpellingRules.noun.noForm("Jahren?"))
    ).and((node, match) -> {
      String replacement = StringTools.uppercaseFirstChar(node.form() + "-" + StringTools.uppercaseFirstChar(node.neighbor(1).form()));
      return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), replacement));
    });
  }

  private static final Set<String> lowerCaseMiddleCompoundParts = Set.of("ml", "l", "g", "kg", "m", "t",
    "how", "hoc", "off", "per", "private", "up", "on", "go", "out", "down", "of", "in", "it", "together",
    "have", "over", "even", "by", "away", "back");

  // Joins three parts with hyphens; known units and function words stay lowercase in the middle
  private static String constructModifiedForm(Node start, String middleElement, String capitalizedEnd) {
    String capitalizedStart = StringTools.uppercaseFirstChar(start.form());
    String middle = lowerCaseMiddleCompoundParts.contains(middleElement.toLowerCase(Locale.ROOT))
                    ? StringTools.lowercaseFirstChar(middleElement)
                    : StringTools.uppercaseFirstChar(middleElement);
    return capitalizedStart + "-" + middle + "-" + capitalizedEnd;
  }

  private static NodePattern imVorhinein() {
    return NodePattern.N.inFormSequence(1, "im", "vor|nach", "hinein")
      .message("Schreiben Sie die Substantive „Vorhinein“ und „Nachhinein“ zusammen")
      .and((node, match) ->
             match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), StringTools.uppercaseFirstChar(node.form()) + "hinein")));
  }

  private static NodePattern pronomenSeparation() {
    NodePattern joinWithArticle = NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), m -> List.of(m.anchor().neighbor(-1).lowForm() + m.anchor().lowForm())));
    String selb = "selb(en)?";
    return NodePattern.or(
      NodePattern.N.form("selben?").directlyAfter(NodePattern.N.lemma("der")).and(joinWithArticle).andOptionally(
        NodePattern.or(
          NodePattern.N.withHead(NodePattern.N.noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|det"))
            .correct(NodeCorrector.regexReplace(selb, "Gleich$1")),
          NodePattern.N.noHeadRelation("conj").noDependents("det").correct(NodeCorrector.regexReplace(selb, "gleich$1")))
      ).message("Meinen Sie das Demonstrativpronomen „derselbe“ oder das Adjektiv „gleich“?"),
      NodePattern.N.form("([smd]ein|ihr)es|(unsere?|unsere)s").withHead("det:poss", NodePattern.N.form("gleichen")).directlyBeforeHead()
        .message("Dieses Pronomen wird zusammengeschrieben")
        .and(joinWithNextNode())
    );
  }

  private static NodePattern dankeSchoen() {
    Function<NodeMatch, List<String>> compound = m -> List.of(StringTools.uppercaseFirstChar(m.anchor().form() + "schön"));
    return NodePattern.or(
      NodePattern.N.form("danke|bitte").withDependent("advmod", NodePattern.N.form("schön").directlyAfterHead())
        .and(CommonPatterns.possiblyConj(withDependentsDetCaseAmod))
        .andOr(
          NodePattern.N.form("danke").message("Das Nomen „Dankeschön“ wird zusammengeschrieben"),
          NodePattern.N.message("Das Nomen „Bitteschön“ wird zusammengeschrieben")
        ).andOr(
          NodePattern.N
            .directlyAfter(GermanTreePatterns.openingQuotation).directlyBefore(NodePattern.N.directlyBefore(GermanTreePatterns.closingQuotation))
            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(2), compound)),
          NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), compound))
        ),
      NodePattern.N.form("(danke|bitte)(schön|sehr)")
        .andOr(
          NodePattern.N.withHeadRelation("obj|mark").noDependents(),
          NodePattern.ROOT.andNot(withDependentsDetCaseAmod),
          NodePattern.N.withHeadRelation("discourse|advmod").withDependent("punct")
        ).andOr(
          NodePattern.N.form("Danke.+").message("Bei der Danksagung schreiben Sie beide Wörter getrennt"),
          NodePattern.N.message("Bei der Höflichkeitsformel schreiben Sie beide Wörter getrennt")
        ).correct(NodeCorrector.regexReplace("(.+)(schön|sehr)", "$1 $2"))
    );
  }

  private static NodePattern einEntwederOder() {
    NodePattern hyphenWithSpaceAround = CommonPatterns.HYPHEN_LIKE_NODE.spaceAround();
    return NodePattern.or(
      NodePattern.N.form("Entweder").markAs("Start").and(withDependentsDetCaseAmod)
        .directlyBefore(CommonPatterns.skipForward(hyphenWithSpaceAround, NodePattern.N.form("oder").markAs("End")))
        .message("Schreiben Sie das Nomen „Entweder-oder“ groß und mit Bindestrich")
        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.marked("End"), "Entweder-oder")),
      NodePattern.N.form("Sowohl").markAs("Start").and(withDependentsDetCaseAmod)
        .directlyBefore(CommonPatterns.skipForward(hyphenWithSpaceAround, NodePattern.N.form("als").directlyBefore(CommonPatterns.skipForward(hyphenWithSpaceAround, NodePattern.N.form("auch").markAs("End")))))
        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"), NodePointer.marked("End"), "Sowohl-als-auch"))
        .andOptionally(NodePattern.N.withDependent("det(:poss)?", NodePattern.N.reportRangeTo("End")))
        .message("Schreiben Sie das Nomen „Sowohl-als-auch“ groß und mit Bindestrich")
    );
  }

  private static NodePattern trotzAlledem() {
    return NodePattern.N.inFormSequence(1, "bei|trotz|nach|von|hinter|mit|aus|zu", "alle?", "dem")
      .withNeighbor(1, NodePattern.or(
        NodePattern.N.withHeadRelation("obl|nmod"),
        NodePattern.N.withHead("det", NodePattern.N.pos("PRO:IND:DAT:SIN.*"))
      ).noDependents("acl"))
      .message("Schreiben Sie „all(e)dem“ in Verbindung mit einer Präposition zusammen")
      .and(joinWithNextNode());
  }

  private static NodePattern colorBasedVerbsPattern() {
    NodePattern verbWithColoredDependent = NodePattern.N.withNeighbor(1, NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("Bild|Papier|Ecke|Bildschirm")));
    return NodePattern.or(
      colorBasedVerbs("schwarz", "fahren|arbeiten|gehen|hören|kopieren|brennen|schlachten", "außerhalb legaler ethischer Grenzen handeln"),
      colorBasedVerbs("wei(ß|ss)", "waschen", "sich von einer Schuld befreien"),
      NodePattern.or(
        colorBasedVerbs("schwarz", "sehen|malen", "etwas pessimistisch erwarten"),
        colorBasedVerbs("rot", "sehen", "keinen Ausweg sehen"),
        colorBasedVerbs("blau", "machen", "schwänzen")
      ).andNot(verbWithColoredDependent)
    );
  }

  private static NodePattern bescheidVerbs() {
    NodePattern withDependentNsubj = NodePattern.N.withDependent("nsubj(:pass)?");
    return NodePattern.N.form("bescheid.{5,10}").andOr(
      withDependentNsubj,
      NodePattern.or(NodePattern.ROOT, NodePattern.N.withHeadRelation("parataxis")).andNot(withDependentNsubj.andOr(CommonPatterns.firstChildPhrase, CommonPatterns.lastWord)),
      NodePattern.N.noDependents()
    ).message("„Bescheid“ wird in Verbindungen immer groß und getrennt geschrieben").and((node, match) -> {
      String verb = node.form().substring(8);
      TreeSupport support = node.tree().treeSupport();
      if (!support.tagToken(verb).hasPos("VER.*")) return null;

      String verbWithoutZu = verb.substring(2);
      String replacement = support.tagToken(verb).form().startsWith("zu") && support.tagToken(verbWithoutZu).hasPos("VER.*")
                           ? "Bescheid zu " + verbWithoutZu
                           : "Bescheid " + verb;

      return match.withCorrector(NodeCorrector.replace(node, replacement));
    });
  }

  private static NodePattern beiseite() {
    return NodePattern.N.inFormSequence(1, "bei", "Seite")
      .noDependents(".*", NodePattern.N.form("\\d+"))
      .andOr(
        NodePattern.N.directlyBeforeHead().withHead(
          NodePattern.N.pos("VER.*")
            .andNot(NodePattern.N.form(
              "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).+")
            )
            .and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-2), node, "beiseite" + node.form())))
        ),
        NodePattern.N.withNeighbor(-1, joinWithNextNodeBothLowForm())
      ).message("„Beiseite“ wird zusammengeschrieben");
  }

  private static NodePattern colorBasedVerbs(String color, String verb, String msg) {
    return NodePattern.N.form(color).markAs("Start")
      .directlyBefore(CommonPatterns.skipForward(NodePattern.N.form("zu"), NodePattern.N.lemma(verb).markAs("End").andNot(
        NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("Start")).withHeadRelation("root").noPos(".*PA[12].*").withDependent("nsubj", NodePattern.N.afterHead())
      ))).noDependents().noHeadRelation("nsubj").noLabel("PERSON")
      .andNot(NodePattern.N.withHead("appos", NodePattern.N.lemma(".*Farbe")))
      .andNot(NodePattern.N.withHead("conj", NodePattern.N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"))
      ).message("Im Sinne von „" + msg + "“ schreiben Sie das Verb zusammen")
      .and((node, match) -> {
        Node end = match.getMarkedNode("End");
        String replacement = node.neighbor(1).hasForm("zu") ? node.form() + "zu" + end.lowForm() : node.form() + end.lowForm();
        return match.withCorrector(NodeCorrector.replaceNodes(node, end, replacement));
      });
  }

  private static NodePattern desWeiteren() {
    return NodePattern.N.form("desweitere?n")
      .message("Das Wort „Weiteren“ wird im Ausdruck „des Weiteren“ groß- und getrenntgeschrieben")
      .correct(NodeCorrector.replace("des Weiteren"));
  }

  private static NodePattern vornHerein() {
    NodePattern afterVon = NodePattern.N.directlyAfter(NodePattern.N.form("von"));
    return NodePattern.or(
      NodePattern.N.inFormSequence(0, "vorne?", "herein").and(afterVon)
        .message("Das Wort „vorn(e)herein“ im Ausdruck „von vorn(e)herein“ wird zusammengeschrieben")
        .and(joinWithNextNode()).correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), " Anfang an")),
      NodePattern.N.form("vorne?herein").withHeadRelation("advmod").andNot(afterVon)
        .correct(NodeCorrector.regexReplace("(.*)herein", "$1 herein"))
        .message("Meinten Sie das Adverb „vorn(e)“ und das Verbpräfix „herein“?")
    );
  }

  private static NodePattern infolgedessen() {
    NodePattern afterComma = NodePattern.N.directlyAfter(CommonPatterns.comma);
    NodePattern withReferenceToNoun = NodePattern.N.withHead("acl", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"));
    NodePattern inFolgeDessenInSequence = NodePattern.N.inFormSequence(0, "in", "folge", "dessen");
    return NodePattern.or(
      NodePattern.or(
        NodePattern.N.form("infolgedessen").and(afterComma).withHead("advmod", withReferenceToNoun).correct(NodeCorrector.replace("infolge dessen")),
        NodePattern.or(
          NodePattern.N.inFormSequence(0, "infolge", "dessen").andNot(afterComma.withNeighbor(1, NodePattern.N.withHead("obl", withReferenceToNoun))),
          inFolgeDessenInSequence.and(afterComma.withNeighbor(1, NodePattern.N.withHead("obl", withReferenceToNoun)))
        ).and(joinWithNextNodeBothLowForm())
      ).message("Schreiben Sie „infolge dessen“ getrennt, wenn sich „dessen“ auf ein Substantiv bezieht"),
      inFolgeDessenInSequence.message("Das Adverb „infolgedessen“ wird zusammengeschrieben, wenn es im Sinne von „deshalb“ verwendet wird")
        .and(joinThreeNodes())
    ).andNot(CommonPatterns.insideQuotes);
  }

  private static NodePattern irgendCompound() {
    return NodePattern.N.form("irgend").directlyBefore(NodePattern.N.form(
        "(et)?was|jemand(e[smn])?|ein(e[rsnm]?|s|mal)?|(wer|wen|wem|wann|wie|wo(hin|her)?|welch)(e[rnsm]?)?").markAs("End")
      ).message("Das Wort „$_$End“ wird zusammengeschrieben")
      .and(joinWithNextNodeBothLowForm());
  }

  private static NodePattern wieSoAdverb() {
    NodePattern withQuestionLikePunctuation = NodePattern.N.withDependent("punct", NodePattern.or(CommonPatterns.ellipsis, NodePattern.N.form("[!?].*")));
    return NodePattern.or(
      NodePattern.N.inFormSequence(0, "wie", "so").andOr(
        NodePattern.or(
          CommonPatterns.possiblySkipDown("nsubj", withQuestionLikePunctuation),
          NodePattern.N.withHead("advmod", withQuestionLikePunctuation.andNot(NodePattern.N.pos("ADJ.*")))
        ),
        NodePattern.N.withHead("advmod|mark", NodePattern.N.withHeadRelation("ccomp|acl")).andNot(NodePattern.N.withNeighbor(1,
          NodePattern.N.directlyBeforeHead().withHead("advmod", NodePattern.N.withHeadRelation("nsubj(:pass)?"))
        ))
      ).message("„Wieso“ im Sinne von „warum“ wird zusammengeschrieben")
        .and(joinWithNextNode()),
      NodePattern.N.form("wieso").directlyBeforeHead().withHead("advmod",
        NodePattern.N.withHeadRelation("advmod").andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("nsubj(:pass)?")))
      ).message("„Wie so“ wird getrennt geschrieben, wenn es nicht als Fragewort verwendet wird")
        .correct(NodeCorrector.replace("wie so"))
    );
  }

  private static NodePattern jeUmSo() {
    return NodePattern.N.inFormSequence(0, "um", "so").withNeighbor(2,
      NodePattern.N.pos("(ADJ.*|ADV:MOD)").andNot(NodePattern.N.withHead("advmod|amod|obj|advcl", CommonPatterns.possiblySkipUp("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.or(
        NodePattern.N.pos("VER:EIZ:SFT"), NodePattern.N.pos("VER:INF:.*").directlyAfter(NodePattern.N.form("zu")))
      )))
    ).message("Die Konjunktion „umso“ wird zusammengeschrieben")
      .and(joinWithNextNode());
  }

    private static NodePattern lebenLang() {
        return NodePattern.or(
                NodePattern.N.form("lebenlang").withDependent("det(:poss)?").message("„Leben lang“ wird getrennt geschrieben"),
                Capitalization.zeitlang
                        .withDependent("amod|det", NodePattern.N.pos("ADJ.*"))
                        .message("„Zeit lang“ wird nach Adjektiven getrennt geschrieben"),
                NodePattern.N.formCaseSensitive("zeitlang")
                        .withDependent("det", NodePattern.or(NodePattern.N.pos("ART:IND.*"), NodePattern.N.form("ne")))
                        .message("Die empfohlene Schreibung ist „Zeit lang“")
        ).and((node, match) -> {
            String noun = StringTools.uppercaseFirstChar(node.form().substring(0, node.form().length() - 4));
            return match.withCorrector(NodeCorrector.replace(node, noun + " lang"));
        });
    }

    private static NodePattern vielMehr() {
        return NodePattern.or(
            NodePattern.N.form("vielmehr")
                .andOr(
                    NodePattern.ROOT,
                    NodePattern.N.directlyBefore(NodePattern.N.form("als")),
                    NodePattern.N.withDependent("advmod")
                )
                .andNot(NodePattern.N.after(NodePattern.N.form("sondern")))
                .message("Vor dem Komparativ „mehr“ wird das Gradadverb „viel“ getrennt geschrieben")
                .correct(NodeCorrector.replace("viel mehr")),

            NodePattern.N.inFormSequence(0, "viel", "mehr")
                .andOr(
                    CommonPatterns.afterSkipping(NodePattern.N.form("sondern"), CommonPatterns.comma)
                        .andOr(
                            NodePattern.N.withNeighbor(1,
                                NodePattern.N.withHead("advmod", NodePattern.N.withHeadRelation("conj").pos("VER.*"))),
                            NodePattern.N.withNeighbor(2, CommonPatterns.possiblySkipUp("det(:poss)?|case|amod",
                                NodePattern.N.pos("(SUB|PRO|ADJ|EIG).*")
                                    .withHead("nsubj(:pass)?|appos|conj", 
                                        NodePattern.not(NodePattern.N.directlyAfter(NodePattern.N.inFormSequence(1, "viel", "mehr"))))
                                    .andNot(NodePattern.N.before(NodePattern.N.form("als"))))
                                )
                        ),
                    NodePattern.N.withNeighbor(2, NodePattern.N.withHeadRelation("det|case")
                            .noForm("als"))
                        .and(NodePattern.N.inPhrase(NodePattern.ROOT.withPhraseEnd(NodePattern.N.form("[.!?:;].*"))))
                        .andNot(NodePattern.N.withNeighbor(1, NodePattern.N.withHeadRelation("obj|nsubj")))
                        .andNot(NodePattern.N.after(NodePattern.N.form("weniger")))
                    )
                .message("Das Adverb sowie die Konjunktion „vielmehr“ werden zusammengeschrieben")
                .and(joinWithNextNode())
        );
    }

    private static NodePattern ausAnderen() {
        return NodePattern.N.inFormSequence(0, "an", "(de?re[rnms]?|der[nm])")
                .directlyAfter(NodePattern.or(Case.accPreposition, Case.accDatPreposition, Case.datPreposition, Case.genPreposition))
                .andNot(NodePattern.N.withHeadRelation("case").directlyAfter(NodePattern.N.withHeadRelation("case")))
                .andNot(NodePattern.N.withNeighbor(-1, NodePattern.N.form("um").withHead("mark", NodePattern.N.withHeadRelation("advcl")))) // „Um an andere Nutzer heranzukommen, benötigst du ISBNs.“ – no error
                .message("Meinten Sie das Pronomen „andere“?")
                .and(joinWithNextNode());
    }

    static final NodePattern vonOrGen = NodePattern.or(NodePattern.N.form("von"), NodePattern.N.pos(".*:GEN:.*"));

    private static NodePattern anhand() {
        return NodePattern.N.inFormSequence(0, "an", "hand")
                .withNeighbor(2, vonOrGen)
                .message("Die Präposition „anhand“ wird zusammengeschrieben")
                .and(joinWithNextNodeBothLowForm());
    }

    private static NodePattern hinZu() {
        return NodePattern.N.form("hinzu")
                .andOr(
                        NodePattern.N.beforeHead().withHead("case|advmod", NodePattern.N.pos("(SUB|PRO:PER).*")),
                        NodePattern.N.directlyAfter(NodePattern.N.pos("PRO:REF.*").withDependent("case", NodePattern.N.directlyBeforeHead().form("vor")))
                )
                .noHeadRelation("compound:prt") // not as a separable verb particle
                .and(SpellingRules.typoReplacement("hin zu"));
    }

    private static NodePattern colorCompounds() {
        return NodePattern.N.inFormSequence(0,
                        "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)",
                        "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)",
                        "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)(e[rnsm]?)?|Gold|Silber")
                .and((node, match) -> {
                    final Node lastNeighbor = node.neighbor(2);
                    String concat;
                    // adjectival use keeps lower case, otherwise the compound is a noun
                    if (lastNeighbor.hasHeadRelation("amod") ||
                            (lastNeighbor.hasHeadRelation("root") && lastNeighbor.hasPos("ADJ:PRD:GRU"))) {
                        concat = node.form() + "-" + node.neighbor(1).form() + "-" + lastNeighbor.form();
                    } else {
                        concat = StringTools.uppercaseFirstChar(node.form()) + "-" + StringTools.uppercaseFirstChar(node.neighbor(1).form()) + "-" + StringTools.uppercaseFirstChar(lastNeighbor.form());
                    }
                    return match.withCorrector(NodeCorrector.replaceNodes(node, lastNeighbor, concat)).withMessage("Fehlt ein Bindestrich?");
                });
    }

    private static NodePattern ebensoGenauso() {
        NodeCorrector.Relative advEndsSovielmal = NodeCorrector.regexReplace(NodePointer.neighbor(-2), "(.+)", "$1sovielmal");
        NodePattern withAdvcl = NodePattern.N.withDependent("advcl");
        NodePattern oblWithCase = NodePattern.N.withHeadRelation("obl").withDependent("case", NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("So")));
        return NodePattern.or(
                NodePattern.N.inFormSequence(0,
                        "eben|genau",
                        "so"
                )
                .withNeighbor(1, NodePattern.N.markAs("So"))
                .withNeighbor(1, NodePattern.or(
                        NodePattern.N.directlyBeforeHead()
                            .withHead("advmod", NodePattern.or(
                                NodePattern.or(
                                        NodePattern.N.pos("(ADV|ADJ).*")
                                                .noForm("wie|viel(mal)?")
                                                .andNot(NodePattern.N.withHeadRelation("conj|root").and(withAdvcl)),
                                        NodePattern.N.lemma("viel")
                                                .pos("(PRO:IND|ADV).*")
                                                .andNot(NodePattern.N.withHead("amod", CommonPatterns.possiblySkipUp("obj", withAdvcl)))
                                                .andOptionally(NodePattern.N.directlyBefore(NodePattern.N.form("Mal")).correct(
                                                        advEndsSovielmal.join(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1), ""))))
                                    )
                                    .correct(NodeCorrector.regexReplace(NodePointer.neighbor(-2), "(.+)", "$1so").join(NodeCorrector.replace(NodePointer.neighbor(-1), ""))),
                                    NodePattern.N.form("vielmal").correct(
                                            advEndsSovielmal.join(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), ""))))),
                        NodePattern.or(
                                NodePattern.N.withNextSibling(
                                        oblWithCase
                                            .andNot(SemanticRules.timeUnit
                                                    .withDependent("case", NodePattern.N.form("über")) // «Genau so über die Hälfte…» ≠ «genauso über…» — no error
                                            )),
                                NodePattern.N.withHead("advmod", oblWithCase),
                                NodePattern.N.directlyBefore(NodePattern.N.form("leid"))
                        ).correct(
                                NodeCorrector.regexReplace(NodePointer.neighbor(-1), "(.+)", "$1so")
                                        .join(NodeCorrector.replace(NodePointer.anchor(), ""))
                        )
                    )
                )
                .andOr(
                        NodePattern.N.form("genau")
                                .message("Im Sinne von „in demselben Maße“ wird „genauso“ zusammengeschrieben"),
                        NodePattern.N.form("eben")
                                .andNot(NodePattern.N.withNeighbor(2, NodePattern.N.form("vielmal")))
                                .message("Im Sinne von „in demselben Maße“ wird „ebenso“ zusammengeschrieben"),
                        NodePattern.N.message("Das Adverb „ebensovielmal“ wird zusammengeschrieben")
                ),

                // «ebensoviel» and such: split only when the rest is an adjective or adverb
                NodePattern.N.form("ebenso.+").withHeadRelation("det|a(dv)?mod").noPos().noForm("ebensovielmal")
                    .message("Schreiben Sie „ebenso“ von einem folgenden Adverb oder Adjektiv getrennt")
                    .and((node, match) -> {
                        String lastPart = node.form().replaceAll("ebenso(.*)", "$1");
                        if (!node.tree().treeSupport().tagToken(lastPart).hasPos("(ADJ|ADV).*")) return null;
                        return match.withCorrector(NodeCorrector.replace(node, "ebenso " + lastPart));
                    })
        );
    }

    private static NodePattern amSonsten() {
        return NodePattern.N.inFormSequence(0, "a[nm]", "sonn?sten")
                .message("Meinten Sie „ansonsten“?")
                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "ansonsten"));
    }

    private static NodePattern englishElementCompoundNoun() {
        final NodePattern flatOrAppos = NodePattern.N.withHeadRelation("flat|appos");
        return NodePattern.or(
                properNameCompoundNouns(),

                // Social Media
                NodePattern.N.inFormSequence(0, "sozial(e[rn]?)?", "Media").markAs("Sozial")
                    .andOr(
                      NodePattern.N.withNeighbor(2, NodePattern.or(flatOrAppos,
                              NodePattern.N.withDependent("amod", NodePattern.N.alreadyMarkedAs("Sozial"))))
                          .message("Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen")
                          .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), m -> List.of("Social-Media-" + StringTools.uppercaseFirstChar(m.anchor().neighbor(2).form()))))
                    ,
                      NodePattern.N.correct(NodeCorrector.replace("Social"))
                              .message("Meinten Sie „Social Media“?")
                ),

                // Landing Page, Home Office, online ...
                NodePattern.or(
                        NodePattern.N.inFormSequence(0, "Landing", "Page"),
                        NodePattern.N.inFormSequence(0, "Home", "(office|learning|schooling|sitter|shopping|trainer|run|base|plate|banking|computer|care|land|fighter|story|spun|page)s?|sitterin(nen)?|rule|dress(e[sn]?)?"),
                    NodePattern.N.form("online")
                )
                .withDependent("flat|appos", NodePattern.N.directlyAfterHead())
                .andOptionally(
                        NodePattern.N.withNeighbor(1, flatOrAppos)
                        .withNeighbor(2, flatOrAppos.markAs("LastWord"))
                ).and((node, match) -> {
                    final Node compoundLastWord = match.findMarkedNode("LastWord");
                    String compound = makeCompoundWithNext(node);
                    final Node next = node.neighbor(1);

                    if (compoundLastWord != null) {
                        if (compound == null) compound = StringTools.uppercaseFirstChar(node.form()) + "-" + StringTools.uppercaseFirstChar(next.form());
                        final String concat = compound + "-" + node.neighbor(2).form();
                        return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), concat))
                                .withMessage("Meinten Sie „" + concat + "“?");
                    } else {
                        if (compound == null) return null;
                        return match.withCorrector(NodeCorrector.replaceNodes(node, next, compound))
                                .withMessage("Meinten Sie „" + compound + "“?");
                    }
                })
        );
    }

    private static NodePattern properNameCompoundNouns() {
        return NodePattern.or(NodePattern.N.formCaseSensitive("X|JetBrains"),
                        NodePattern.N.label("PRODUCT|ORGANIZATION").noPos(),
                        NodePattern.N.pos("EIG.*(NOA|PER)")
                        )
                .and(withDependentsDetCaseAmod)
                .withDependent("flat|appos", CommonPatterns.capitalized.pos("SUB.*").directlyAfterHead()
                        .andOr(
                                NodePattern.N.formCaseSensitive("Standards"), // e.g. Java-Standards
                                NodePattern.not(GermanTreePatterns.englishWord)
                        )
                        .noLabel(".*")
                        .andNot(NodePattern.N.directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.withHeadRelation("flat")))) // "X-Ray-Scan eines Rohrs"
                )
                .noForm("Kokaine")
                .andNot(NodePattern.N.formCaseSensitive("[A-Z]{2,}s?")) // OS-Programm
                .andNot(NodePattern.N.inFormSequence(0, "Google", "Tabellen?"))
                .andNot(NodePattern.N.inFormSequence(0, "Java", "S[ck]ripts?"))
                .andNot(NodePattern.N.inFormSequence(0, "Bhan", "Fahrkarten?"))
                .message("Schreiben Sie aufeinanderfolgende Begriffe mit Bindestrichen")
                .and(hyphenateNeighbors);
    }

    // e.g. <numeral> Tage lang, Stunden lang
    private static NodePattern jahreLang() {
        return NodePattern.or(
            NodePattern.N.form("((sekund|minut|stund|woch)en|(jahr(zehnt|hundert|tausend)?|monat|tag|abend|nächt)en?)lang")
                .andOr(
                    NodePattern.N.withDependent("nummod", NodePattern.N.directlyBeforeHead()),
                    // e.g. 2 Stunden; mehrere Minuten; ein paar Stunden; etliche Stunden
                    NodePattern.N.directlyAfter(
                        NodePattern.or(NodePattern.N.form("([2-9]|[1-9][0-9]{1,3}|10000)|(viel|mehrer|einig|etlich|gewiss)e"), NodePattern.N.pos("ZAL"), NodePattern.N.inFormSequence(1, "ein", "Paar"))
                        .andOr(
                            NodePattern.N.withHeadRelation("ob[lj]"),
                            NodePattern.N.withHeadRelation("de[pt]|amod").directlyBeforeHead()
                        )
                    )
                ).and((node, match) -> {
                    String noun = StringTools.uppercaseFirstChar(node.form().substring(0, node.form().length() - "lang".length()));
                    return match.withCorrector(NodeCorrector.replace(node, noun + " lang"))
                            .withMessage("Schreiben Sie „" + noun + " lang“ getrennt, wenn sich ein Zahlwort auf „" + noun + "“ bezieht");
                }),

            NodePattern.N.inFormSequence(0,
                        "((sekund|minut|stund|woch)en|(jahr(zehnt|hundert|tausend)?|monat|tag|abend|nächt)en?)",
                        "lang(e[rmsn]?)?")
                    .withNeighbor(1, NodePattern.N.markAs("Lang"))
                    .andOr(
                            NodePattern.N.withNeighbor(1, NodePattern.N.form("lang"))
                                .andOr(
                                    NodePattern.N.directlyBeforeHead().noDependents(),
                                    NodePattern.N.withOnlyDependents(NodePattern.N.directlyAfterHead())
                                )
                                .message("Dieses Adverb wird zusammengeschrieben"),
                            NodePattern.N.withNeighbor(1, NodePattern.N.withHeadRelation("amod"))
                                .andOr(
                                    NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("case").directlyAfterHead()),
                                    NodePattern.N.withDependent("conj", NodePattern.N.withDependent("amod", NodePattern.N.alreadyMarkedAs("Lang"))
                                            .noDependents("cc|punct")))
                                .message("Dieses Adjektiv wird zusammengeschrieben")
                    )
                    .and(node -> node.tree().treeSupport().isAcceptedBySpellchecker(node.lowForm() + node.neighbor(1).lowForm()))
                    .and(joinWithNextNodeBothLowForm())
        );
    }

    private static NodePattern wirGefuehl() {
        NodeMatcher hyphenateNeighborsUpperCasePronoun =
                (node, match) -> match.withCorrector(
                        NodeCorrector.replaceNodes(node, node.neighbor(1),
                                StringTools.uppercaseFirstChar(node.form()) + "-" + node.neighbor(1).form()));

        return NodePattern.N.inFormSequence(0, "wir|ich", "gefühl(e?s?)?")
                .andOr(
                        NodePattern.N.form("ich").and(hyphenateNeighborsUpperCasePronoun).message("Die empfohlene Schreibung ist mit Bindestrich"),
                        joinWithNextNode()
                                .and(hyphenateNeighborsUpperCasePronoun)
                                .message("Schreiben Sie „Wirgefühl“ zusammen oder mit Bindestrich")
                )
                .andOr(
                        withDependentsDetCaseAmod,
                        NodePattern.N.withNeighbor(1, withDependentsDetCaseAmod)
                );
    }

    private static NodePattern multiKulti() {
        return NodePattern.N.form("multi").directlyBefore(
                CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form("kulti").markAs("End"))
            )
                .andOr(
                        NodePattern.or(
                                NodePattern.N.withHeadRelation("amod"),
                                NodePattern.N.withHeadRelation("nsubj").withNeighbor(2, SpellingRules.noun.afterHead())
                            )
                                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "multikulti")),
                        NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("End"), "Multikulti"))
                    )
                .message("Dieses Wort wird zusammengeschrieben");
    }

    private static NodePattern alleNaselang() {
      return or(
        alleNaselang.and((node, match) ->
          match.withCorrector(NodeCorrector.rawReplace(
            node.startOffset(), node.neighbor(1).endOffset(), node.lowForm() + "lang"))),
        N.formCaseSensitive("Nas(en?)?lang").directlyAfter(N.form("alle")).and(toLowerCase)
      ).message("Schreiben Sie „alle naselang“");
    }
  
    private static final String verbsWithUps = "pop|make|push|stand|line|close";

    static final String naJaWords = "(ja{1,4}|gut|also|bitte|prima|super|toll|klasse|klar|und|schön)";

    private static NodePattern germanizedAnglicismsWithHyphenPattern() {
      return or(
        germanizedAnglicismsWithHyphen(verbsWithUps + "|start|follow|check|back|sit|mash|pi(ck|n)|scale|round|trading|cover|warm|lock", "ups?"),
        germanizedAnglicismsWithHyphen("add", "ons?"),
        germanizedAnglicismsWithHyphen("(dri|lo)ve|(che|smo)ck|call|teach|fade|phone|tie|go|sit", "ins?"),
        germanizedAnglicismsWithHyphen("post", "its?"),
        germanizedAnglicismsWithHyphen("no", "gos?"),
        germanizedAnglicismsWithHyphen("know", "hows?"),
        germanizedAnglicismsWithHyphen("check|buy|drop", "(out|in)s?"),
        germanizedAnglicismsWithHyphen("get", "togethers?"),
        germanizedAnglicismsWithHyphen("making|best", "ofs?"),
        germanizedAnglicismsWithHyphen("must", "haves?"),
        germanizedAnglicismsWithHyphen("burn|bore|fade|blow|chill|(qu|s)ick|(act|com|s)ing|sell|flame|pay|log|work|time|opt", "outs?"),
        germanizedAnglicismsWithHyphen("kick|cool|come|pull|button", "downs?"),
        germanizedAnglicismsWithHyphen("fly|take", "overs?"),
        germanizedAnglicismsWithHyphen("break", "evens?"),
        germanizedAnglicismsWithHyphen("fly|swing", "bys?"),
        germanizedAnglicismsWithHyphen("give", "aways?"),
        germanizedAnglicismsWithHyphen("kick", "backs?"),
        germanizedAnglicismsWithHyphen("roll", "(back|out|over|up)s?"),
        germanizedAnglicismsWithHyphen("take", "(off|out|over|away)s?"),
        germanizedAnglicismsWithHyphen("kick|play|spin", "offs?"),
        germanizedAnglicismsWithHyphen("log", "ins?").afterHead()
          .withHead("flat", N.form("log").andNot(N.withHead("ob[jl]", N.lemma("klicken|drücken"))))
          .noDependents(N.form("to")),
        germanizedAnglicismsWithHyphen("plug", "ins?")
          .andNot(N.withHead(N.directlyAfter(openingQuotation)))
          .andNot(N.directlyAfter(HYPHEN_NODE)),
        or(
          N.form("(pop|make|push|stand|line|close)ups?|addons?"),
          N.formCaseSensitive("FollowUps?"),
          N.form("Plugins?")
            .withHeadRelation("flat|compound|appos")
            .andOr(N.directlyBeforeHead(), N.directlyAfterHead().andNot(N.withHead(or(N.label("PRODUCT"), N.lemma("Seite"), N.withHeadRelation("appos"))))),

          // VCS commands
          N.form("checkins?").andNot(N.inFormSequence(2, new String[]{"VCS", "-", "Checkins?"})),
          N.form("checkouts?")
            .noLabel("PRODUCT|ORGANIZATION")
            .andNot(N.withHead(N.form("(Ak|Op)tion(en)?|Git")))
            .andNot(N.directlyBefore(or(HYPHEN_NODE, N.form("auf|feature"))))
            .andNot(N.withDependent("nmod", or(N.withDependent("case", N.form("auf").beforeHead()), N.form("Repositorys?|Commits?"))))
            .andNot(N.directlyAfter(or(N.form("git"), N.inFormSequence(1, new String[]{"Self", "-"}))))
            .noDependents("case|flat|appos", or(englishWord.noPos(), N.form("v?[0-9].*"))),

          N.form("((best|making)of|drivein|buy(out|in))s?")
        )
          .andNot(N.directlyAfter(openingQuotation))
          .markAs("Start")
          .andOptionally(or(
            N.withDependent("flat|appos", N.directlyAfterHead().and(noun.markAs("End"))),
            N.directlyBefore(skipForward(HYPHEN_LIKE_NODE, noun.markAs("End")))))

          .andOptionally(N.directlyAfterHead().withHead("appos", noun.markAs("Prev")))
          .andOptionally(N.withDependent("compound", N.directlyBeforeHead().markAs("Prev")))
          .andNot(N.noDependents().withHead(englishWord.andNot(withDependentsDetCaseAmod)))
          .and((start, match) -> {
            var end = match.findMarkedNode("End");
            var prev = match.findMarkedNode("Prev");
            var secondPart = start.lowForm().replaceFirst("(pop|make|push|stand|line|close|add|follow|plug|start|check|best|making|drive|buy)", "");
            var firstPart = StringTools.uppercaseFirstChar(start.lowForm().replaceFirst(secondPart, ""));
            var concat = firstPart + "-" + secondPart;

            if (prev != null) {
              match = match.withCorrector(NodeCorrector.replaceNodes(prev, start, prev.form() + "-" + concat));
              if (start.hasForm("Plugins?")) {
                match = match.withCorrector(NodeCorrector.replaceNodes(prev, start, prev.form() + "-" + start.form()));
              }
              return match;
            }

            if (end != null) {
              match = match.withCorrector(NodeCorrector.replaceNodes(start, end, concat + "-" + end.form()));
              if (start.hasForm("Plugins?")) {
                match = match.withCorrector(NodeCorrector.replaceNodes(start, end, start.form() + "-" + end.form()));
              }
              return match;
            }

            return match.withCorrector(NodeCorrector.replace(start, concat));
          })
          .message("Fehlt ein Bindestrich?")
      );
    }

    private static NodePattern germanizedAnglicismsWithHyphen(String form1, String form2) {
      var nounEnd = noun.directlyAfter("Middle").markAs("End");
      var markedMiddle = N.alreadyMarkedAs("Middle");
      return N.form(form2).noHeadRelation("case").markAs("Middle")
        .directlyAfter(skipBack(HYPHEN_LIKE_NODE, N.form(form1)
          .andNot(N.directlyAfter(openingQuotation))
          .markAs("Start")))
        .andOr(markedNodeMatches("Start", or(
          // check-out date
          N.withHead("compound", nounEnd),

          // Pop-Ups
          N.withDependent("appos|flat", N.directlyAfter("Middle")
            .and(capitalizedHasPos("SUB.*"))
            .noDependents(englishWord)
            .markAs("End"))
            .andNot(N.withHead("compound|nmod", N.withHeadRelation("obl").andOr(N.onlyPos("VER.*"), N.lemma("Symbol"))))
            .andNot(N.withDependent("flat", or(
              N.noPos().andNot(capitalizedHasPos("SUB.*")).andNot(markedMiddle.noPos()),

              // Check In: Die Anreise ist ab 15 Uhr. Check In 17 Uhr.
              N.label("EVENT").directlyAfter(markedMiddle)
            )))
        )).and(hyphenateThreeCompoundParts()),

        markedNodeMatches("Start", or(
          or(
            // Travel App
            N.withHead("appos|flat", noun).directlyAfterHead(),
            N.withDependent("compound|flat", noun.directlyBeforeHead()),
            N.inFormSequence(1, new String[]{"Selbst", "check"}).withNeighbor(-1, N)
          )
            .directlyBefore(skipForward(HYPHEN_LIKE_NODE, N.markAs("End")))
            .and((node, match) -> {
              var end = match.getMarkedNode("End");

              var concat = node.neighbor(-1).form() + "-" + StringTools.uppercaseFirstChar(node.form()) + "-" + end.lowForm();
              return match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), end, concat));
            }),

          or(
            N.directlyBefore(HYPHEN_NODE.directlyBefore(capitalized.markAs("End")))
              .noFormCaseSensitive("[A-Z]{2,}")
              .noForm("No"), // Retail No Gos
            or(withDependentsDetCaseAmod, N.withDependent("nummod"))
              .andNot(N.directlyBefore(HYPHEN_NODE))
              .directlyBefore(N.markAs("End")))
            .and((node, match) -> {
              var end = match.getMarkedNode("End");
              var lastPart = end.hasForm("Go") ? StringTools.uppercaseFirstChar(end.form()) : end.lowForm();
              return match.withCorrector(NodeCorrector.replaceNodes(node, end, StringTools.uppercaseFirstChar(node.form()) + "-" + lastPart));
            })
        ))
      ).message("Fehlt ein Bindestrich?");
    }

    private static NodePattern soLange() {
      //"solange" sollte von "so lange" bzw. "so lange wie" unterschieden werden.

      NodePattern withDepAdvcl = N.withDependent("advcl", N.pos("VER.*"));
      NodePattern advcl = N.withHeadRelation("advcl");
      return or(
        // Ich warte so lange(,) bis du kommst
        N.form("solange?")
          .andOr(
            N.withHead("advmod",
              or(
                advcl,
                withDepAdvcl,
                N.withHead("xcomp", withDepAdvcl),
                ROOT.andOr(not(withDepAdvcl), N.withDependent("advcl", N.pos("ADJ.*")))
              )
            ),
            withDepAdvcl
          )
          .andNot(N.directlyBefore(skipForward(comma, N.form("als"))))
          .message("Schreiben Sie die adverbiale Fügung „so lang(e)“ getrennt")
          .correct(NodeCorrector.regexReplace("solang(.*)", "so lang$1")),

        // 'so lange' als Konjunktion
        N
          .inFormSequence(0, new String[]{"so", "lange?"})
          .andOr(or(CommonPatterns.firstWord, N.directlyAfter(comma)).withNeighbor(1, N.withHead(advcl)),
            N.withNeighbor(1, N.withHead(N.withHeadRelation("parataxis|conj").noDependents("acl|ccomp")).noDependents("advcl")))
          .andNot(N.withNeighbor(2, N.form("her")))
          .message("Die Konjunktion sowie das Adverb „solang(e)“ werden zusammengeschrieben")
          .and(joinWithNextNode()));
    }

    private static NodePattern denWegLaufen() {
      return N.lemma("weg(gehen|laufen)")
        .withDependent("obl|det", N.form("de[nm]").beforeHead())
        .andNot(N.withHead("nmod", N.withHeadRelation("nsubj(:pass)?")))
        .message("In dieser Redewendung ist „Weg“ ein Nomen und wird getrennt geschrieben")
        .correct(NodeCorrector.regexReplace("weg(.*)", "Weg $1"));
    }

    private static NodePattern topNoun() {
      var top = N.formCaseSensitive("Top");
      return top
        .andOr(
          or(
            N.directlyBeforeHead().withHead("compound", noun.andNot(lowercasedHasPos("ADJ.*"))),
            N.withDependent("appos|flat", noun.directlyAfterHead())
          ).andNot(N.withNeighbor(1, or(N.form("Sites"), N.label("ORGANIZATION")))),
          N.inFormSequence(3, new String[]{"Germany", "['`´’]s", "next", "Top", "Model"}).markAs("Gntm"))
        .message("Schreiben Sie „Top“ im zusammengesetzten Nomen zusammen oder mit Bindestrich. Als Adjektiv wird „top“ kleingeschrieben.")
        .and((node, match) -> {
          var gntm = match.findMarkedNode("Gntm");
          var topCompound = node.form() + node.neighbor(1).lowForm();
          if (node.tree().treeSupport().tagToken(topCompound).hasPos("SUB.*")) {
            match = match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), topCompound));
          }

          if (gntm == null) {
            match = match.withCorrector(hyphenateNeighbors(node, node.neighbor(1)))
            .withCorrector(NodeCorrector.replace(node, "top"));
          }

          return match;
        });
    }

    private static NodePattern naja() {
      return N.form("na" + naJaWords)
        .withHeadRelation("discourse|dep|root|nsubj|advmod")
        .noLabel(".*")
        .andNot(withDependentsDetCaseAmod)
        .andOr(
          N.form("naja").message("Häufiger Fehler: Der Ausdruck „na ja“ wird getrennt geschrieben"),
          N.message("Dieser Ausdruck wird getrennt geschrieben"))
        .correct(NodeCorrector.regexReplace("na(.*)", "na $1"));
    }

    static final NodePattern zigfach = N.inFormSequence(0, new String[]{"zig", "(fach|hundert|tausend)(e[rnsm]?)?"});

    private static NodePattern zigSeparation() {
      var amod = N.withHeadRelation("amod");
      return or(
        zigfach
          .andOr(N.directlyBeforeHead(), amod.directlyBefore(amod))
          .andOr(
            N.withNeighbor(1, N.withDependent("det")).and((node, match) -> {
              var next = node.neighbor(1);
              return match.withCorrector(NodeCorrector.replaceNodes(node, next, StringTools.uppercaseFirstChar(node.form()) + next.lowForm()));
            }),
            joinWithNextNode()
          )
          .message("Dieses Wort wird zusammengeschrieben"),
        N.form("mal").directlyAfter(or(
          N.form("x").message("Fehlt ein Bindestrich?").and((node, match) -> match.withCorrector(hyphenateNeighborsLastLowForm(node))),
          N.form("zig").message("Dieses Adverb wird zusammengeschrieben").and(joinWithNextNode()))));
      }

    private static NodePattern teilweiseSeparation() {
      return N.form("weise[rsmn]?")
          .andOr(
            N.withDependent("a(dv)?mod", N.form(".+(er|s)")
              .andOr(N.pos("(ADJ|PA2).*"), N.noPos())
                .directlyBeforeHead()),
            N.withDependent("advmod|compound", capitalizedHasPos("SUB.*").directlyBeforeHead()),
            N.directlyAfterHead().withHead(N.withOnlyDependents(N.withHeadRelation("advmod")))
          )
          // only if the joined word is a known adjective or adverb
          .and(node -> node.tree().treeSupport().tagToken(node.neighbor(-1).form() + node.form()).hasPos("(ADJ|ADV).*"))
          .noDependents("det.*|case")
          .andOr(
            N.form("weise").message("Dieses Adverb wird zusammengeschrieben"),
            N.message("Dieses Adjektiv wird zusammengeschrieben")
          ).and(N.withNeighbor(-1, joinWithNextNodeBothLowForm()));
    }

    private static NodePattern missingSpace() {
      return N.noPos().formCaseSensitive(".*\\p{Ll}\\p{Lu}.*").noLabel(".*")
        .withSubstringHint("[a-zäöüß][A-ZÖÄÜ]")
        .andNot(CommonPatterns.insideQuotes)
        .andNot(N.inFormSequence(1, 3, new String[]{"/", ".+", "/", ".+"}))
        .and(((node, match) -> {
          TreeSupport support = node.tree().treeSupport();
          String form = node.form();
          if (support.isAcceptedBySpellchecker(form.toLowerCase(Locale.ROOT))) return null;

          String[] parts = form.split("(?<=[\\p{Ll}])(?=[\\p{Lu}])");
          EnglishTagger engTagger = EnglishTagger.INSTANCE;

          if (Arrays.stream(parts).anyMatch(part ->
            part.length() < 2 ||
              part.matches("In(nen)?") ||
              !support.isAcceptedBySpellchecker(part) || // all parts must be words
              part.matches("\\p{Lu}\\p{Ll}+") && !engTagger.tag(List.of(part)).stream().allMatch(t -> t.isPosTagUnknown()))) {
            return null;
          }

          return match.withCorrector(NodeCorrector.replace(node, String.join(" ", parts)));
        }))
        .message("Fehlendes Leerzeichen");
    }
}
