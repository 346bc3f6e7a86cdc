/*
 * Builds German grammar checks as patterns over a dependency parse and returns them, together with
 * rules supplied by sibling classes, from rules(). Private factories compose NodePattern
 * predicates on head relations, regex-matched part-of-speech tags, forms and lemmas. They then
 * attach a message and correctors that rewrite the text around the matched node. Parts of one
 * pattern talk to each other through named marks: markAs tags a node, and later parts read it with
 * alreadyMarkedAs, markedNodeMatches or between, or a closing lambda fetches it with
 * getMarkedNode, so each mark is set before the parts that read it. A closing lambda returns null
 * when it rejects a match.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.Example;
import ai.grazie.rules.LTRuleInfo;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeCorrector.Relative;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.NodeRange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closestDepToHead;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.phraseEndsWithComma;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.questionMark;
import static ai.grazie.rules.common.CommonPatterns.repeatedWord;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.WordSet.loadResource;
import static ai.grazie.rules.de.AdjDeclination.anyFusedPreposition;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.clause;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.finiteVerb;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.firstPlaceClauseConstituent;
import static ai.grazie.rules.de.GermanTreePatterns.infinitive;
import static ai.grazie.rules.de.GermanTreePatterns.whPhrase;
import static ai.grazie.rules.de.GermanTreePatterns.whWord;
import static ai.grazie.rules.de.PunctuationRules.afterIrgend;
import static ai.grazie.rules.de.PunctuationRules.commaOrClosing;
import static ai.grazie.rules.de.PunctuationRules.commaOrOpening;
import static ai.grazie.rules.de.PunctuationRules.commaOrStronger;
import static ai.grazie.rules.de.PunctuationRules.getNodeRangesForSubordinationComma;
import static ai.grazie.rules.de.PunctuationRules.misparsedClauseEndPrev;
import static ai.grazie.rules.de.PunctuationRules.needCoordinationComma;
import static ai.grazie.rules.de.ReflexivePronouns.anyReflexivePronoun;
import static ai.grazie.rules.de.SpellingRules.beforeNounHasAux;
import static ai.grazie.rules.de.SpellingRules.lehr;
import static ai.grazie.rules.de.SpellingRules.reflexiveProEndsWithEs;
import static ai.grazie.rules.de.SpellingRules.secondPlRoot;
import static ai.grazie.rules.de.SpellingRules.typoReplacement;
import static ai.grazie.rules.de.SpellingRules.zu;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Has no state: every member is static, and the rules built here are reached only through rules().
 */
class GrammarRules {

    /**
     * German messages shown to the user and shared by the patterns below. Messages written inline
     * elsewhere use placeholders: "$_" for the form of the matched node and "$Name" for the form
     * of the node marked Name, as in "$Head", "$Word" or "$Conj".
     */
    private static final String VERB_TO_SECOND_PLACE_MESSAGE = "Das Verb muss grundsätzlich an zweiter Stelle stehen";
    private static final String ARGUMENT_ORDER_MSG = "Falsche Reihenfolge der Akkusativ- und Dativargumente";
    private static final String DAS_DASS_MSG = "Überprüfen Sie die Verwendung von „das“ und „dass“";
    private static final String MISSING_ZU = "Haben Sie „zu“ vergessen?";
    private static final String SEPARABLE_VERB_MAIN_CLAUSE = "In einem Hauptsatz muss das Präfix eines trennbaren Verbs am Ende stehen";
    private static final String WANN_WENN_MSG = "In Nebensätzen muss „wenn“ und nicht „wann“ verwendet werden";
    private static final String WENN_WANN_MSG = "In Fragen (auch indirekten) muss „wann“ und nicht „wenn“ verwendet werden";
    private static final String IMMER_WENN_WANN_MSG = "Verwenden Sie „immer wenn“ für „jedes Mal“ oder „wann immer“ für „egal wann“";
    private static final String ALS_WENN_MSG = "Die Konjunktion „als“ wird nicht bei Verben im Futur verwendet";
    private static final String KEIN_NICHT_MSG = "Vor Eigennamen ist „nicht“ zu verwenden";
    private static final String CONJUNCTION_EXPECTED = "Am Anfang eines neuen Satzteils wird eine Konjunktion erwartet";
    private static final String MISSING_EXPL = "Fehlendes Platzhalter-Wort?";
    private static final String MISSING_ES_MSG = "Eine ungewöhnliche Verkürzung macht den Satz unvollständig";
    private static final String COMPARATIVE_FORM_MSG = "Meinten Sie die Komparativform?";
    private static final String ALS_INSTEAD_WIE_MSG = "wird standardsprachlich „als“ und nicht „wie“ verwendet";
    private static final String ALS_COMPARISON_MSG = "Nach einem Komparativ wird standardsprachlich „als“ und nicht „wie“ verwendet";
    private static final String CONJUNCTION_MISMATCH_MSG = "Die Konjunktionen passen nicht zusammen";
    /**
     * Matches a node whose directly preceding token is a bare "mehr" with no dependents of its
     * own. It excludes a "mehr" attached to a noun, or to nicht, nichts, nie, niemand, niemals or
     * vieles, so phrases such as "nie mehr" or "nichts mehr" are not read as the analytic
     * comparative. The comparative checks require this match, and restorePredicativeAdjLikeForm
     * uses it as an exclusion.
     */
    private static final NodePattern directlyAfterMehr = N.directlyAfter(N.form("mehr").noDependents()
            .andNot(N.withHead(N.form("ni(chts?|e(ma(nd|ls)?)?)|vieles")))
            .andNot(N.withHead(N.pos("SUB.*"))));
    /**
     * Matches a node directly after "immer". It is package-visible and is used here for the "immer
     * wann" case of wannWennAlsConfusion.
     */
    static final NodePattern directlyAfterImmer = N.directlyAfter(N.form("immer"));
    /**
     * True when the next sibling is an nmod that is followed by yet another nmod sibling, which
     * itself has an nmod dependent. That is a chain of at least three nominal modifiers.
     * subordinateClauseOrder declines to move a finite verb that matches this.
     */
    private static final NodePattern multipleNmod = N.withNextSibling(N.withHeadRelation("nmod").withNextSibling(N.withHeadRelation("nmod").withDependent("nmod")));

    /**
     * Each call builds the rules afresh. A PatternRule takes an id, a title, a description, an
     * optional reference (null for some rules), a supplier of the pattern, and examples whose bold
     * parts show the flagged text and its accepted corrections. Several ids join alternatives with
     * or(), so the rule reports when any one of them matches. honorCrazyParses and coveringLTRules
     * add settings to the rule they follow.
     */
    static List<Rule> rules() {
        // List.of keeps the order written here, yields an unmodifiable list, and throws if any
        // factory returns null.
        return List.of(
                Capitalization.rule(),

                PrepositionIssues.rule(),

                VerbFormChoice.rule(),

                new Rule.PatternRule("Grammar.DAS_DASS",
                        "Verwechslung von „das“ und „dass“",
                        "„Das“ wird als Artikel oder Pronomen verwendet, während „Dass“ eine Konjunktion ist, " +
                                "die einen Nebensatz einführt.",
                        "https://deutsch.lingolia.com/en/vocabulary/easily-confused-words/das-vs-dass",
                        GrammarRules::dasDassConfusion,
                        new Example("Peter sieht, <b>das</b> die Geldbörse fast leer ist.",
                                "Peter sieht, <b>dass</b> die Geldbörse fast leer ist.")),
                new Rule.PatternRule("Grammar.AGREEMENT", "Kongruenz und Rektion",
                        "Artikel, Adjektive, Substantive und Pronomen in einer Substantivgruppe müssen in Anzahl, Fall und Geschlecht übereinstimmen. Der Fall hängt vom Kontext ab, zum Beispiel von einem Verb oder einer Präposition. Außerdem müssen Subjekt und Prädikat in Person und Anzahl übereinstimmen.",
                        "https://de.wikipedia.org/wiki/Kongruenz_(Grammatik)",
                        () -> or(
                                or(possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root|dep")),
                                        N.withDependent("det(:poss)?|case|amod|cop|nummod"),
                                        Case.misparsedFlatHead,
                                        anyReflexivePronoun.withHeadRelation("expl:pv"),
                                        AdjDeclination.substantivatedNeutralAdj)
                                        .andOr(
                                                N.pos("(SUB|PA|PRO).*"),
                                                AgreementSet.vocative.pos("EIG.*"),
                                                N.pos("ADJ.*").noPos("ADV:.*")
                                                        .andOr(N.noHeadRelation("amod|xcomp"), AdjDeclination.substantivatedNeutralAdj),
                                                N.noPos()
                                        )
                                        .and((node, match) -> {
                                            // A null AgreementSet rejects the node. Otherwise the
                                            // set's check on the current match is the outcome, so
                                            // the agreement logic itself lives in AgreementSet.
                                            AgreementSet set = AgreementSet.create(node);
                                            return set == null ? null : set.check(match);
                                        }).andNot(WordSeparation.nounSeparation()),
                                restorePredicativeAdjLikeForm(),
                                alsSolcheAgreement(),
                                comparativeAfterJeDesto(),
                                AgreementSet.agreementApposition()),
                        new Example("Das ist <b>eine</b> Tisch.", "Das ist <b>ein</b> Tisch."),
                        new Example("Vielen Dank für <b>deine Brief</b>.", "Vielen Dank für <b>deinen Brief</b>.", "Vielen Dank für <b>deine Briefe</b>."),
                        new Example("Ich habe viele <b>Freunden</b>.", "Ich habe viele <b>Freunde</b>."))
                        .honorCrazyParses(),

                new Rule.PatternRule("Grammar.VERB_WORD_ORDER",
                        "Die Position des Verbs im Satz",
                        "In der Grundposition eines Aussagesatzes und einer W-Frage steht das Verb an zweiter Stelle. " +
                                "Trennbare Präfixe, Hilfsverben, Modalverben und feste Präpositionen stehen am Ende. " +
                                "In Nebensätzen steht das Verb am Ende.",
                        "https://deutschegrammatik20.de/wortposition/grundposition-und-satzklammer/",
                        () -> or(
                                verbWordOrder(),
                                verbWordOrderInImperativeClause(),
                                incorrectSubjectPosition()
                        ),
                        new Example("Leider ich <b>habe</b> keinen Hund.", "Leider <b>habe</b> ich keinen Hund."),
                        new Example("Sie sagte, dass man vielen Krankheiten <b>kann</b> vorbeugen.", "Sie sagte, dass man vielen Krankheiten vorbeugen <b>kann</b>."))
                        .honorCrazyParses(),

                new Rule.PatternRule("Grammar.WORD_REPETITION", "Wiederholtes Wort",
                        "Ein wiederholtes Wort (z.\u00a0B. „auch auch“) ist oft ein Fehler.",
                        null,
                        () -> repeatedWord((n1, n2) -> {
                            // A repeated "um" also counts when the second one is a separable
                            // prefix (compound:prt) whose glued form with its head verb is
                            // rejected by the spellchecker. If the head is "fahren" and "umfahren"
                            // is accepted, the flag stays false and the prefix is treated as
                            // genuine. requireNonNull throws if such a prefix node has no head.
                            var um = n2.hasForm("um") && n2.headRelation().equals("compound:prt") && !n1.tree().treeSupport()
                                    .isAcceptedBySpellchecker(n2.form() + Objects.requireNonNull(n2.head()).form());
                            // Two identical neighbouring words are reported when both attach with
                            // the same relation, when the parser gave either one the catch-all
                            // "dep", or in the "um" case above. Repetitions where the words fill
                            // different roles pass this test.
                            return n1.headRelation().equals(n2.headRelation()) || n1.headRelation().equals("dep") || n2.headRelation().equals("dep")
                                    || um;
                        }).andNot(PunctuationRules.repeatedAdv).andOr(not(capitalizedMiddle).andNot(N.directlyAfter(capitalizedMiddle)),
                                N.formCaseSensitive("Sie").directlyAfter(N.formCaseSensitive("Sie")))
                                .andNot(N.directlyBefore(N.form("halb"))).message("Haben Sie versehentlich „$_“ wiederholt?"),
                        new Example("Leider <b>habe habe</b> ich keinen Hund.", "Leider <b>habe</b> ich keinen Hund.")),

                new Rule.PatternRule("Grammar.HABEN_SEIN",
                        "Hilfsverb im Perfekt",
                        "Manche Verben bilden das Perfekt mit „sein“ und manche mit „haben“.", null,
                        GrammarRules::habenSein,
                        new Example("Ich <b>habe</b> gekommen.", "Ich <b>bin</b> gekommen."))
                        .coveringLTRules("HILFSVERB_HABEN_SEIN")
                        .coveringLTRules(new LTRuleInfo("IST_GESTANDEN", GermanParameters.VARIANT, "DE")),

                ReflexivePronouns.rule(),

                new Rule.PatternRule("Grammar.ARGUMENT_ORDER", "Falsche Reihenfolge der Verbargumente",
                        "Akkusativ- und Dativargumente sollten in einem Satz in einer bestimmten Reihenfolge stehen.",
                        "https://deutschegrammatik20.de/wortposition/wortposition-dativ-akkusativ/",
                        GrammarRules::verbArgumentOrder,
                        new Example("Ich gebe <b>ihm es</b>.", "Ich gebe <b>es ihm</b>.")),

                new Rule.PatternRule("Grammar.WANN_WENN_ALS", "Verwechslung von „wann“, „wenn“ und „als“",
                        "„Wann“ wird als Fragewort in Fragen (auch indirekten) verwendet, während „Wenn“ und „Als“ in Nebensätzen verwendet werden. „Als“ wird normalerweise bei Verben im Futur nicht verwendet.",
                        "https://deutsch.lingolia.com/de/wortschatz/wann-wenn-als",
                        GrammarRules::wannWennAlsConfusion,
                        new Example("<b>Wenn</b> ist endlich wieder Sommer?", "<b>Wann</b> ist endlich wieder Sommer?")),

                new Rule.PatternRule("Grammar.SEPARABLE_VERBS", "Falsche Verwendung von trennbaren Verben",
                        "In einem Nebensatz wird der trennbare Teil eines Verbs direkt vor einen Verbstamm angefügt, " +
                                "während er in einem Hauptsatz am Ende des Ausdrucks steht.",
                        "https://de.wiktionary.org/wiki/Hilfe:Haupt-_und_Nebensatzkonjugation",
                        () -> or(
                                prefixedVerbInMainClause(),
                                prefixedInfinitivesWithZu()
                        ),
                        new Example("Der Zug <b>abfährt</b> um 6:44 Uhr vom Aachener Hauptbahnhof.",
                                "Der Zug <b>fährt</b> um 6:44 Uhr vom Aachener Hauptbahnhof ab.")),

                Articles.rule(),

                new Rule.PatternRule("Grammar.ZU_INFINITIVE", "Verwendung von „zu“ in Infinitivsätzen",
                        "Nach bestimmten Verben und Wendungen muss der Infinitiv mit „zu“ verwendet werden.",
                        "https://deutsch.lingolia.com/de/grammatik/verben/infinitiv",
                        () -> or(
                                missingZuWithInfinitive(),
                                incorrectUmZu(),
                                doubleZu()
                        ),
                        new Example("Ich lerne, geduldiger <b>sein</b>.", "Ich lerne, geduldiger <b>zu sein</b>.")),

                new Rule.PatternRule("Grammar.INCOMPLETE_CLAUSE", "Unvollständiger Satz",
                        "Ein Satz ohne Subjekt oder (Hilfs-)Verb ist unvollständig.", null,
                        () -> or(
                                incompleteClause(),
                                missingEsAfterApos(),
                                missingEsSubject(),
                                missingPronominalSubj()
                        ),
                        new Example("Der <b>Umtausch</b> nicht mehr möglich.", "Der <b>Umtausch</b> ist nicht mehr möglich."),
                        new Example("Wie <b>geht'</b> dir?", "Wie <b>geht's</b> dir?", "Wie <b>geht es</b> dir?")),

                new Rule.PatternRule("Grammar.KEIN_NICHT", "Falsche Verwendung von „kein“ und „nicht“",
                        "Verwenden Sie „nicht“ und „kein“ richtig.",
                        "https://deutsch.lingolia.com/de/grammatik/satzbau/verneinung",
                        () -> or(
                                keinNicht(),
                                sondernWithoutNegation()
                        ),
                        new Example("Das ist <b>keine</b> Isabelle.", "Das ist <b>nicht</b> Isabelle.")),

                new Rule.PatternRule("Grammar.INCORRECT_CONJUNCTION", "Falsche Konjunktion",
                        "Konjunktionen müssen korrekt und vollständig verwendet werden.",
                        null,
                        () -> or(
                                missingConjunction(),
                                sowohlAlsAuchMismatch(),
                                zwischenUndVonBisMismatch()
                        ),
                        new Example("Es ist schwieriger, <b>nach</b> man im Gefängnis war.", "Es ist schwieriger, <b>nachdem</b> man im Gefängnis war.")),

                new Rule.PatternRule("Grammar.ALS_WIE_COMPARISON", "Falsche Vergleichspartikel",
                        "„Als“ drückt standardsprachlich Ungleichheit aus, „wie“ dagegen Gleichheit.",
                        "https://www.duden.de/sprachwissen/sprachratgeber/alswie",
                        GrammarRules::alsWie,
                        new Example("Ich habe eine hübschere Katze <b>wie</b> deine.", "Ich habe eine hübschere Katze <b>als</b> deine.")),

                WrongApostrophe.rule(),

                new Rule.PatternRule("Grammar.MISSING_EXPLETIVE", "Fehlendes Korrelat",
                        "Bei manchen Verben sollten Nebensätze durch Korrelate angekündigt werden.",
                        "https://studlib.de/14338/erziehung_sprachen/braucht_korrelate",
                        GrammarRules::missingExpletive,
                        new Example("Ich <b>liebe</b>, wie sie sich kleidet.", "Ich <b>liebe es</b>, wie sie sich kleidet.")),

                new Rule.PatternRule("Grammar.ADJECTIVES_WITHOUT_SUPERLATIVE", "Adjektive ohne Superlativform",
                        "Absolutadjektive können nicht gesteigert werden.",
                        "https://www.duden.de/sprachwissen/sprachratgeber/einzigste",
                        GrammarRules::adjWithoutSuperlative,
                        new Example("Das ist die <b>optimalste</b> Lösung.", "Das ist die <b>optimale</b> Lösung.",
                                "Das ist die <b>beste</b> Lösung.")),

                new Rule.PatternRule("Grammar.GENITIVE_FORM_ISSUES", "Falsche Platzierung der Genitivform",
                        "Die Genitivform sollte nach dem Bezugswort stehen.",
                        "https://www.studysmarter.de/schule/deutsch/grammatik/genitivattribut/",
                        GrammarRules::genitiveFormBeforeHead,
                        new Example("Man sollte die <b>Heimatlandes Traditionen</b> nicht vergessen.", "Man sollte die Traditionen <b>des Heimatlandes</b> nicht vergessen.")),

                new Rule.PatternRule("Grammar.ADJECTIVE_ADVERB_FORM_CHOICE", "Falsche Verwendung von Adjektiv- oder Adverbformen",
                        "Statt der Grundform in Verbindung mit „mehr“ die Komparativform verwenden.",
                        "https://www.duden.de/sprachwissen/sprachratgeber/steigerung-komparation-deutsche-adjektive",
                        () -> or(
                                comparativeInsteadMehrWithAdj(),
                                comparativeInsteadMehrWithAdv()
                        ),
                        new Example("Dieses Buch ist <b>mehr interessant</b>.", "Dieses Buch ist <b>interessanter</b>.",
                                "Dieses Buch ist <b>eher interessant</b>."))

        );
    }

    /**
     * Checks comparison particles in three ways. A "wie" that is the case marker of a comparative
     * phrase, of a pronoun compared with a comparative, or of a modifier of "anders"/"nichts" is
     * deleted when "als" directly precedes it, or is replaced with "als". An "als" tied to an
     * equality marker is deleted before a following "wie", or is replaced with "wie". "ebenso ...
     * als" gets its "als" replaced with "wie".
     */
    private static NodePattern alsWie() {
        // A comparative adjective counts as a real comparison when it is predicative with a
        // copula, or attributive, or an advmod of a clause head that is not an auxiliary and has
        // no advmod of its own.
        NodePattern looksLikeComparative = N.pos("ADJ.*KOM.*").andOr(
                N.withDependent("cop"),
                N.withHead("advmod", N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").noPos(".*AUX.*")).noDependents("advmod"),
                N.withHeadRelation("amod"));

        // Matches a node with a comparative attached as a modifier. It serves the case where the
        // compared word is a pronoun hanging off that node, or standing after it as an obl
        // sibling.
        NodePattern withDependentComparative = N.withDependent("a(dv)?mod", looksLikeComparative);

        // Marks a comparison of equality: a determiner or modifier with the lemma "gleich" or
        // "derselbe", or a modifier carrying "so" or "genauso" as advmod.
        NodePattern withDependentGleichGenauso = N.withDependent("amod|det", or(N.lemma("gleich|derselbe"),
                N.withDependent("advmod", N.form("(genau)?so"))));
        // The head that "als" attaches to must be a base-form predicative adjective or modal
        // adverb with "so"/"genauso", or must carry an equality marker. It must also stand
        // directly before the node marked "AlsWie", so "so groß als" is caught but an "als"
        // further away is not. In the "als wie" branch the same test is run for the "wie" that
        // follows the marked "als".
        NodePattern headHasDependentGenauSo = N.withHead("(adv|n)mod|obl", or(
                N.pos("ADJ:PRD:GRU|ADV:MOD").withDependent("advmod", N.form("(genau)?so")),
                withDependentGleichGenauso
        ).directlyBefore("AlsWie"));

        // Matches any oblique argument. It is reused to find a pronoun or noun that is compared
        // after an equality marker.
        NodePattern obl = N.withHeadRelation("obl");

        // Corrector for the "ebenso" case. The "als" is included in the report, so the highlight
        // covers both words.
        NodePattern alsToWie = N.form("als").includeIntoReport().correct(replace("wie"));
        // The message for the first alternative depends on the head: after "anders" or "nichts" it
        // names that word through "$_", and in all other cases it is ALS_COMPARISON_MSG. The
        // "ebenso" alternative reaches "als" either as the coordinator of a conjunct of the word
        // that "ebenso" modifies, or as the marker of an adverbial clause of that word.
        return or(
                N.form("wie").withHead("case", or(
                        N.withHead("nmod", N.form("anders|nichts").message("Bei Vergleichen nach „$_“ wird standardsprachlich „als“ und nicht „wie“ verwendet")),
                        or(
                                N.withHead("(adv|n)mod|obl", or(
                                        looksLikeComparative,
                                        N.withDependent("obj", CommonPatterns.lowercasedHasPos("ADJ.*KOM.*").withDependent("nmod", N.form("nichts")))
                                )),
                                N.pos("PRO.*").andOr(
                                        N.withHead("(adv|n)mod|obl", withDependentComparative),
                                        obl.withPrevSibling(withDependentComparative)
                                )
                        ).message(ALS_COMPARISON_MSG)
                )).andOr(
                        N.directlyAfter(N.form("als")).correct(replace("")),
                        N.correct(replace("als"))
                ),

                N.form("als").markAs("AlsWie").andOr(
                        N.withHead("case", or(
                                obl.pos("(PRO|SUB).*").withPrevSibling(withDependentGleichGenauso.andNot(obl)),
                                headHasDependentGenauSo
                        )),
                        N.withHeadRelation("dep").directlyBefore(
                                N.form("wie").withHead("case", headHasDependentGenauSo)
                        )
                ).andOr(
                        N.directlyBefore(N.form("wie")).correct(replace("")),
                        N.correct(replace("wie"))
                ).message("Nach der Grundform eines Adjektivs wird standardsprachlich „wie“ und nicht „als“ verwendet"),

                N.form("ebenso").includeIntoReport().withHead("advmod", or(
                        N.withDependent("conj", N.withDependent("cc", alsToWie)),
                        N.withDependent("advcl", N.withDependent("mark", alsToWie))
                )).message("Standardsprachlich wird „ebenso\u00a0… wie“ verwendet")
        );
    }

    /**
     * Matches a base-form predicative adjective that is not also tagged comparative and that heads
     * a clause or is a conjunct of one. It must have "je" or "desto" as advmod directly before it.
     * The correction asks for the ADJ:PRD:KOM form, so "desto schön" is offered the comparative of
     * "schön", and the message names the matched "je" or "desto" through "$_".
     */
    private static NodePattern comparativeAfterJeDesto() {
        return N.pos("ADJ:PRD:GRU").noPos("ADJ:PRD:KOM")
                .and(possiblyConj(N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")))
                .withDependent("advmod", N.form("je|desto").message("Nach „$_“ wird eine Komparativform erwartet").directlyBeforeHead())
                .correct(inflectToComparativeForm());
    }

    /**
     * Catches an analytic comparative such as "mehr interessant". Fixed phrases are skipped: "mehr
     * schlecht als recht", the lemmas gemeinsam and akademisch, "lieb haben", and adjectives whose
     * arguments or head involve "kein" or "keinerlei". The correction depends on shape. A
     * participle is inflected to its comparative and "mehr" is removed. An adjective with its own
     * adjective modifier has "mehr" replaced by "eher". A root with a subject and no ", als" after
     * it gets two corrections. Any other adjective without amod gets the comparative.
     */
    private static NodePattern comparativeInsteadMehrWithAdj() {
        // The lemma "kein" or "keinerlei". Adjectives whose arguments carry it in a determiner or
        // modifier, or that hang off it, are not reported.
        NodePattern kein = N.lemma("kein(erlei)?");
        // Deletes the token directly before the adjective, which directlyAfterMehr guarantees is
        // "mehr".
        Relative removeMehr = replace(neighbor(-1), "");
        // One edit that inflects to the comparative and deletes "mehr", so "mehr interessant"
        // becomes the comparative of "interessant".
        Relative toComparativeRemoveMehr = inflectToComparativeForm().join(removeMehr);
        // Keeps the adjective and turns "mehr" into "eher", giving "eher interessant". This is the
        // second correction in the root case and the only one when the adjective has its own
        // adjective modifier.
        Relative replaceMehrToEher = replace(neighbor(-1), "eher");
        // Candidates are any adjective, or a participle that is also tagged as a finite verb and
        // has a copula. Either one must head a clause or be its adverbial modifier, possibly as a
        // conjunct.
        return or(
                N.pos("ADJ.*"),
                N.pos("PA2:PRD:GRU:VER").pos("VER:[23].*").withDependent("cop"))
                .and(directlyAfterMehr).and(possiblyConj(N.withHeadRelation("root|advmod|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))).noLemma("gemeinsam|akademisch")
                .andNot(N.inFormSequence(1, "mehr", "schlecht", "als", "recht"))
                .andNot(N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withDependent("nmod|det", kein)))
                .andNot(N.withHead(kein)).andNot(N.lemma("lieb").withHead("xcomp", N.lemma("haben")))
                .message(COMPARATIVE_FORM_MSG).andOr(
                        N.pos("PA2:.*").correct(inflect("PA2.*", "PA2:PRD:KOM:VER").join(removeMehr)),
                        N.withDependent("amod|nmod", N.pos("ADJ:PRD:GRU")).correct(replaceMehrToEher),
                        ROOT.andNot(N.directlyBefore(skipForward(comma, N.form("als"))))
                                .andNot(N.noDependents("nsubj(:pass)?"))
                                .correct(toComparativeRemoveMehr)
                                .correct(inflect("ADJ:.*", "ADJ:PRD:GRU").join(replaceMehrToEher)),
                        N.noDependents("amod").correct(toComparativeRemoveMehr)
                );
    }

    /**
     * Handles "mehr" before oft, sehr, bald, gern or gerne, when "mehr" is the adverb's only
     * dependent, stands directly before it and has no dependents of its own.
     */
    private static NodePattern comparativeInsteadMehrWithAdv() {
        NodePattern mehr = N.form("mehr");
        // The regex "gerne?" covers both "gern" and "gerne". Both fall through to the last branch
        // of the replacement choice below.
        return N.form("oft|sehr|bald|gerne?")
                .withDependent("advmod", mehr.directlyBeforeHead().noDependents())
                .withOnlyDependents(mehr).message(COMPARATIVE_FORM_MSG)
                .and((node, match) -> {
                    // Picks a one-word replacement: "oft" gives "öfter", "sehr" gives "mehr",
                    // "bald" gives "eher", and anything else, which can only be gern or gerne,
                    // gives "lieber".
                    var replacement = node.hasForm("oft") ? "öfter" : node.hasForm("sehr") ? "mehr"
                            : (node.hasForm("bald") ? "eher" : "lieber");
                    // Replaces the span from "mehr" (neighbor -1, which the pattern puts directly
                    // before the adverb) through the adverb. So "mehr oft" becomes "öfter" and
                    // "mehr gerne" becomes "lieber".
                    return match.withCorrector(replaceNodes(node.neighbor(-1), node, replacement));
                });
    }

    /**
     * Relative corrector that re-inflects any adjective reading to ADJ:PRD:KOM. The comparative
     * checks share it, so they all ask for the same target tag.
     */
    private static Relative inflectToComparativeForm() {
        return inflect("ADJ:.*", "ADJ:PRD:KOM");
    }

    /**
     * "als solch-" must carry the ending that the determiner of its noun implies. "Solch" marks
     * the solch word, and "Head" marks the noun it modifies, which fills "$Head" in the message.
     * The ending comes from one of three sources: a determiner other than ein-words and
     * possessives, a fused preposition, or the noun's gender when the determiner is an ein-word or
     * a possessive.
     */
    private static NodePattern alsSolcheAgreement() {
        // "$_" is the solch word as written, and "$Head" is the noun marked below.
        String agrMessage = "Wenn das Pronomen „$_“ sich auf das Nomen „$Head“ bezieht, stimmen sie in Numerus, Kasus " +
                "und Genus überein";
        // The solch word must have "als" as its case or mark dependent and be an nmod or obl of
        // the noun.
        return N.lemma("solch").markAs("Solch")
                .withDependent("case|mark", N.form("als"))
                .withHead("nmod|obl", or(
                        N.withDependent("det(:poss)?",
                                N.noForm("[msd]?ein|ihr|unser|euer").and((node, match) -> {
                                    // The ending is read from the last letter of the determiner.
                                    // For "des Landes als solche", "des" ends in s, so the
                                    // expected form is "solches".
                                    var detForm = node.lowForm();
                                    // The letters r, s, m and n give -er, -es, -em and -en; any
                                    // other final letter, such as the a of "diese" after it is
                                    // lowercased, gives -e.
                                    var detEnding = detForm.endsWith("r") ? "er" : (detForm.endsWith("s") ? "es"
                                            : (detForm.endsWith("m") ? "em" : (detForm.endsWith("n") ? "en" : "e")));
                                    // The full expected form, built from the stem and the ending
                                    // just chosen.
                                    var solchForm = "solch" + detEnding;
                                    // "Solch" is marked at the start of the chain, so it is always
                                    // present here.
                                    Node solch = match.getMarkedNode("Solch");
                                    // When the word already has the expected ending there is
                                    // nothing to report, so the lambda rejects the match.
                                    if (solch.lowForm().equals(solchForm)) return null;
                                    // Only the solch word is rewritten; the determiner is left as
                                    // it is.
                                    return match.withCorrector(replace(solch, solchForm));
                                })
                        ),
                        N.withDependent("case",
                                anyFusedPreposition.andOr(
                                        N.form(".+m").and(markedNodeMatches("Solch", N.noForm("solchem").correct(replace("solchem")))),
                                        N.form(".+n").and(markedNodeMatches("Solch", N.noForm("solchen").correct(replace("solchen")))),
                                        N.form(".+r").and(markedNodeMatches("Solch", N.noForm("solcher").correct(replace("solcher"))))
                                )),
                        N.withDependent("det(:poss)?", N.form("[msd]?ein|ihr|unser|euer")).andOr(
                                N.onlyPos(".*MAS.*").and(markedNodeMatches("Solch", N.noForm("solcher").correct(replace("solcher")))),
                                N.onlyPos(".*NEU.*").and(markedNodeMatches("Solch", N.noForm("solches").correct(replace("solches"))))
                        )
                ).markAs("Head")).message(agrMessage);
    }

    /**
     * Reports adjectives used with a verb in an inflected or base form where German needs the
     * uninflected predicative form or a comparative. Candidates are predicates of a "sein" copula
     * or passive auxiliary (marked "Copula") that do not end in -er, or adverbial modifiers of a
     * clause head tagged SOL. "anderes" becomes "anders"; in a comparison context the comparative
     * is requested; otherwise an inflected adjective gets its ADJ:PRD form, and sometimes also its
     * comparative. Nouns, pronouns, forms already predicative, "etwas anderes", forms after
     * "mehr", words with determiners or prepositions, zu-infinitives and quoted words are
     * excluded.
     */
    private static NodePattern restorePredicativeAdjLikeForm() {
        // Comparison contexts are: after je/desto, with a following adverbial introduced by "als",
        // with "viel" directly before, with an "als" phrase right after the word (marked "Comp"),
        // or the advmod "späte". Words modified by mehr or weniger are excluded, and "anders" is
        // never treated as a comparison.
        NodePattern looksLikeComparative = possiblyConj(or(
                N.directlyAfter(N.form("je|desto")),
                N.withDependent("advcl", not(clause).and(closestDepToHead.afterHead()).pos("ADV.*")
                        .withDependent("mark", N.form("als"))),
                N.withDependent("advmod", N.form("viel").directlyBeforeHead().noDependents()),
                N.markAs("Comp").withDependent("obl|nmod",
                        N.withDependent("case", N.form("als").directlyAfter("Comp"))),
                N.withHeadRelation("advmod").form("späte")
        ).noDependents("advmod", N.form("mehr|weniger"))).noForm("anders");
        // The first branch looks for predicative use with sein and skips "lange" with a wh-phrase,
        // as in "wie lange". The second branch looks for adverbial use and skips words with "am".
        // Inside the inflection branch, a form that equals one of its lemma readings is left
        // alone, because it is already the base form.
        return or(
                possiblyConj(skipUp("flat", clause.withDependent("cop|aux:pass", N.lemma("sein").markAs("Copula"))))
                        .andNot(clause.noDependents("cop|aux:pass", N.lemma("sein")))
                        .noForm(".+er").andNot(N.form("lange").withDependent("advmod", whPhrase)),
                possiblyConj(N.withHead("advmod", N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                        .andNot(WordSeparation.withDependentsDetCaseAmod)).noDependents("advmod", N.form("am")))
                        .andOr(
                                N.pos("ADJ:.*:KOM:SOL"),
                                N.pos("ADJ:.*:GRU:SOL").noPos("ADJ:.*:KOM:SOL")
                                        .noForm(".+er|lange|sukzessive|rigide|schicke"))
        ).andNot(N.form("anderes").directlyAfter(N.form("(et)?was")))
                .andOr(
                        N.form("anderes").correct(replace("anders")).message("Meinten Sie „anders“?"),
                        looksLikeComparative.pos("ADJ.*").noPos("ADJ:PRD:KOM.*")
                                .correct(inflect("ADJ.*", "ADJ:PRD:KOM")).message("Hier passt eine Komparativform besser"),
                        N.pos("ADJ:(NOM|GEN|DAT|AKK).*(GRU|KOM).*").noPos("ADJ:PRD.*")
                                .and(node -> node.lemmaReadings().stream().noneMatch(r -> node.form().equals(r)))
                                .correct(inflect("ADJ.*(GRU|KOM).*", "ADJ:PRD:$1"))
                                .andOptionally(N.form(".+e").noPos(".*KOM.*")
                                        .and(CommonPatterns.trueAlsoForConjHead(N.noDependents("advmod", N.form("mehr|so|sehr|wenig|zu"))
                                                .noDependents("obl|nmod", N.withPhraseStart(N.withHeadRelation("nummod")).beforeHead())))
                                        .correct(inflect("ADJ.*GRU.*", "ADJ:PRD:KOM")))
                                .message("In Verbindung mit einem Verb wird das Adjektiv nicht gebeugt")
                ).andNot(directlyAfterMehr)
                .noPos("(SUB|PRO).*|.*PRD.*").markAs("Adj").noForm("spitze|folgende[rs]?|unpräzise|einiges")
                .andNot(N.inFormSequence(1, "und|oder", "(ander|ähnlich)es").withHeadRelation("conj"))
                .andNot(N.form("lange").withDependent("ccomp"))
                .noDependents("det(:poss)?|case")
                .noDependents("nmod", Capitalization.etwasNichtsVielWenig.noDependents("det(:poss)?"))
                .and(CommonPatterns.trueAlsoForConjHead(not(N.withDependent("nsubj|expl", N.form("es"))
                        .and(markedNodeMatches("Copula", N.pos(".*PLU.*"))))))
                .andNot(N.pos(".*INF.*").and(possiblyConj(N.withDependent("mark", N.form("zu")))))
                .andNot(N.noSpaceAfter().directlyBefore(anyQuotation).noSpaceBefore().directlyAfter(anyQuotation));
    }

    /**
     * Finds a verb or predicative adjective whose clausal argument should be announced by an
     * expletive such as "es". The argument is a dass, ob, wenn or wh clause, or a zu-infinitive,
     * after the predicate. "Ich liebe, wie sie sich kleidet" becomes "Ich liebe es, wie ...". The
     * expletive goes after the node marked "Anchor", commas around the argument are added where
     * missing, and the closing lambda decides which expletive fits, mostly from the verb's
     * valences.
     */
    private static NodePattern missingExpletive() {
        // The clause after the verb must be introduced at its start, after commas or a
        // conjunction, by a wh-phrase or a bare wenn, dass or ob. It is marked "Dass", and that
        // mark later selects the "dass" valence type.
        NodePattern dassArg = N.afterHead().withDependent("mark|advmod", firstInPhraseAfterCommasOrConj.andOr(
                whPhrase, N.form("wenn|dass|ob")).noDependents()).markAs("Dass");
        // A zu-infinitive after the verb, either tagged VER:EIZ alone or with "zu" (marked "Zu")
        // directly before it. Infinitives introduced by "um" are excluded. Marked "InfZu".
        NodePattern zuInfArg = N.afterHead().andOr(
                N.onlyPos("VER:EIZ:.*"),
                N.withDependent("mark", N.form("zu").markAs("Zu").directlyBeforeHead())
        ).noDependents("mark", N.form("um")).markAs("InfZu");

        // A third-person singular finite verb, or the head of such an auxiliary, heading a clause
        // with a zu-infinitive xcomp. The clause has no subject and no dep, nothing but
        // punctuation after that xcomp, is not a conjunct, and its head is not sein, werden or
        // scheinen. Such a clause also lacks its subject "es". The mark "AddExpletiveEs" makes the
        // lambda insert it without consulting valences.
        NodePattern missingSubjExplEs = N.pos("VER:3:SIN:.*").noPos(".*(EIZ|[13]:SIN:KJ1).*").and(possiblySkipUp("aux", N.withHeadRelation(
                        "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                .noHeadRelation("xcomp")
                .withDependent("xcomp", N.withDependent("mark", N.form("zu")).markAs("XComp"))
                .noDependents("[cn]subj(:pass)?|dep").noDependents("mark", N.form("zu"))
                .noDependents(N.noHeadRelation("punct").after("XComp")).noHeadRelation("conj")
                .noLemma("sein|werden|scheinen")));

        // The predicate must take a dass/wh or zu-infinitive complement, directly or through a
        // conjunct, without a copula or passive auxiliary. Alternatively it is a predicative
        // adjective with a zu-infinitive subject clause, a non-initial copula and no subject. The
        // anchor is the copula, a reflexive pronoun, the word before the predicate's own "zu", the
        // word directly before a predicate that is itself embedded, has a marker or has an
        // auxiliary, or else the predicate. Predicates that already have a non-reflexive object,
        // es, damit, davon or darauf, or an object with mit/von/auf are skipped.
        return or(
                or(N.withDependent("ccomp", dassArg),
                        N.withHeadRelation("ccomp").withDependent("conj", dassArg),
                        N.withDependent("xcomp", zuInfArg),
                        N.withHeadRelation("xcomp").withDependent("conj", zuInfArg)
                ).noDependents("cop|aux:pass"),
                N.withDependent("csubj", zuInfArg).onlyPos("ADJ:PRD.*").withDependent("cop", not(CommonPatterns.firstChildPhrase).beforeHead()).noDependents("expl|nsubj(:pass)?")
        ).andOr(
                N.withDependent("cop", N.markAs("Anchor")),
                N.withDependent(".*", anyReflexivePronoun.markAs("Anchor")),
                N.withDependent("mark", N.form("zu").directlyAfter(N.markAs("Anchor"))),
                or(
                        N.withHeadRelation("ccomp|a(dv)?cl"),
                        N.withDependent("mark", firstInPhraseAfterCommasOrConj),
                        N.withDependent("aux(:pass)?", N.andOptionally(missingSubjExplEs.markAs("AddExpletiveEs")))
                ).directlyAfter(N.markAs("Anchor")),
                N.markAs("Anchor").andOptionally(missingSubjExplEs.markAs("AddExpletiveEs"))
        ).andOptionally(markedNodeMatches("Dass",
                N.withPhraseStart(
                        not(PUNCT).directlyAfter(N.alreadyMarkedAs("Anchor").markAs("InsertStartComma"))
                )
        )).andOptionally(markedNodeMatches("Dass",
                N.withPhraseEnd(not(lastToken).andNot(PUNCT).andNot(N.directlyBefore(PUNCT)).markAs("InsertEndComma"))
        )).andOptionally(markedNodeMatches("InfZu", N.withPhraseStart(
                not(PUNCT).directlyAfter(N.markAs("InsertStartComma"))))
        ).andOptionally(markedNodeMatches("InfZu", N.withPhraseEnd(
                not(lastToken).andNot(PUNCT).andNot(N.directlyBefore(PUNCT)).markAs("InsertEndComma"))
        )).noDependents("obj", not(anyReflexivePronoun)).noDependents(N.form("es|damit|davon|darauf"))
                .noDependents("ob[lj]", N.withDependent("case", N.form("mit|von|auf")))
                .and((verb, match) -> {
                    // "Anchor" is always set by one of the alternatives. The other marks are
                    // optional and are read with findMarkedNode, which can return null.
                    Node anchor = match.getMarkedNode("Anchor");
                    Node zu = match.findMarkedNode("Zu");
                    Node startCommaAnchor = match.findMarkedNode("InsertStartComma");
                    Node endCommaAnchor = match.findMarkedNode("InsertEndComma");
                    // A start comma goes after the anchor only when the argument clause begins
                    // right after it without punctuation. An end comma goes after the clause's
                    // last word when that word is neither the last token nor followed by
                    // punctuation.
                    NodeCorrector insertStartComma = startCommaAnchor != null ? insertAfter(startCommaAnchor, ",") : null;
                    NodeCorrector insertEndComma = endCommaAnchor != null ? insertAfter(endCommaAnchor, ",") : null;
                    // A subjectless clause that matched missingSubjExplEs always gets " es" after
                    // the anchor, whatever the valence data say.
                    if (match.findMarkedNode("AddExpletiveEs") != null) {
                        return match.withCorrector(insertAfter(anchor, " es").join(insertStartComma).join(insertEndComma));
                    }
                    // Expletive candidates. They are the same forms that the pattern refuses to
                    // find already attached to the predicate.
                    Set<String> expletives = Set.of("es", "damit", "davon", "darauf");
                    if (match.findMarkedNode("InfZu") != null) {
                        // For a zu-infinitive argument, its own relation decides whether "es" can
                        // be inserted directly.
                        String infZuRelation = match.getMarkedNode("InfZu").headRelation();
                        // Full-verb "mögen": the lemma is mögen, the form is not the first-person
                        // subjunctive modal reading, and it is not used as an auxiliary.
                        boolean isMoegenFullVerb = verb.hasLemma("mögen") && !verb.hasPos("VER:MOD:1:.*:KJ[12]") &&
                                !verb.hasHeadRelation("aux.*");
                        // A zu-infinitive that is the subject clause, or the complement of
                        // full-verb "mögen", gets "es" without consulting valences.
                        if (infZuRelation.equals("csubj") || (infZuRelation.equals("xcomp") && isMoegenFullVerb)) {
                            match = match.withCorrector(insertAfter(anchor, " es").join(insertStartComma).join(insertEndComma));
                            // A past form of "mochte" with a separate zu is rewritten. Its first
                            // "mo" becomes "mö", so "mochtest" becomes "möchtest", and the "zu" is
                            // removed, leaving a bare infinitive after the modal form.
                            if (isMoegenFullVerb && verb.hasForm("mochte(s?t|n)?") && zu != null) {
                                match = match.withCorrector(replace(verb,
                                        verb.form().replaceFirst("mo", "mö")).join(removeNode(zu)));
                            }
                            return match;
                        }
                    }
                    // In all other cases the verb's valence frames decide. A verb with no known
                    // frame is not reported.
                    List<Valence> valences = GermanValences.get(verb);
                    if (valences.isEmpty()) return null;

                    // Chooses the clause type to look up: "dass" when the argument was a clause
                    // marked "Dass", otherwise "zuInf".
                    String depClauseType = match.findMarkedNode("Dass") != null ? "dass" : "zuInf";
                    // Keeps only the frames that allow this clause type and list one of the
                    // expletives as an argument.
                    valences = valences.stream().filter(
                            as -> as.has(depClauseType) && as.hasAnyArgument(expletives)
                    ).toList();
                    if (valences.isEmpty()) return null;

                    // Builds one alternative correction per expletive argument found in the kept
                    // frames, each with the same comma insertions. A verb whose frames list both
                    // "es" and "darauf" is offered both.
                    List<NodeCorrector> correctors = valences.stream().flatMap(as -> as.arguments.stream()
                            .filter(arg -> expletives.contains(arg.presentable)))
                            .map(arg -> insertAfter(anchor, " " + arg.presentable).join(insertStartComma).join(insertEndComma))
                            .toList();
                    return match.withCorrectors(correctors);
                })
                .message(MISSING_EXPL);
    }

    /**
     * The prepositions "nach" and "vor", used as clause markers at the start of a clause, are
     * replaced by the conjunctions "nachdem" and "bevor". Clauses that are themselves xcomp
     * complements are skipped. In "Es ist schwieriger, nach man im Gefängnis war", "nach" becomes
     * "nachdem".
     */
    private static NodePattern missingConjunction() {
        return firstInPhraseAfterCommasOrConj.withHeadRelation("mark")
                .andOr(N.form("nach").correct(replace("nachdem")),
                        N.form("vor").correct(replace("bevor")))
                .withHead(not(N.withHeadRelation("xcomp")))
                .message(CONJUNCTION_EXPECTED);
    }

    /**
     * Checks the paired conjunction "sowohl ... als auch". When "als auch" follows "sowohl"
     * directly outside an argument role, all three words become "sowie". When a later conjunct
     * uses "und/oder/aber/sowie auch", the first word of that pair becomes "als", unless an
     * earlier conjunct already has "als auch". A "sowohl" without a partner delegates to
     * typoReplacement for "und" when its head is a conjunct; an adverbial "sowohl" with no
     * conjunct is offered deletion or "auch".
     */
    private static NodePattern sowohlAlsAuchMismatch() {
        // The anchor is "als", the first word of the pair.
        NodePattern alsAuch = N.inFormSequence(0, "als", "auch");
        // A node whose case or coordinator dependent is an "als auch" pair. It is used to check
        // whether an earlier conjunct already has the right partner.
        NodePattern withAlsAuch = N.withDependent("case|cc", alsAuch);
        // The matched "sowohl" is always part of the report. In the "bis hin zu" branch the three
        // words are offered "als auch", while "sowohl" is separately offered "von".
        return N.form("sowohl").includeIntoReport().andOr(
                N.directlyBefore(alsAuch.reportEverythingTouched()).noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                        .message("Meinten Sie „sowie“?")
                        .correct(replaceNodes(anchor(), neighbor(2), "sowie")),
                N.withHead(N.withDependent("conj", N.withDependent("advmod",
                        N.inFormSequence(1, "(und|oder|aber|sowie)", "auch").reportEverythingTouched()
                                .correct(replace(neighbor(-1), "als"))
                                .message(CONJUNCTION_MISMATCH_MSG)
                ).andNot(N.withPrevSibling(N.withHeadRelation("conj").and(withAlsAuch))))),
                or(
                        N.withHead(N.withHeadRelation("conj").noDependents("conj")).andNot(N.before(N.inFormSequence(0, "als", "auch")))
                                .andNot(N.directlyBefore(N.form("als"))).and(typoReplacement("und")),
                        N.withHead("advmod", N.noDependents("conj"))
                                .message("Fügen Sie „als auch“ nach „sowohl“ hinzu oder „sowohl“ ist überflüssig")
                                .correct(replace("", "auch")),
                        N.withHeadRelation("cc").withNextSibling(
                                N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").withNextSibling(
                                        N.withDependent("case", N.inFormSequence(0, "bis", "hin", "zu").reportEverythingTouched()
                                                .message(CONJUNCTION_MISMATCH_MSG)
                                                .correct(replaceNodes(anchor(), neighbor(2), "als auch")))
                                )
                        ).correct(replace("von"))
                )
        );
    }

    /**
     * Fixes mismatched range pairs. In "zwischen ... bis", "bis" is replaced with "und" unless
     * "hin zu" follows it. "seit X bis Y" becomes "zwischen X und Y". Except for a "zwischen"
     * inside a noun modifier, the first word is also offered "von", giving "von ... bis".
     */
    private static NodePattern zwischenUndVonBisMismatch() {
        NodePattern obl = N.withHeadRelation("obl");
        // "Bis" is marked so that the correction for "seit" can reach it through marked("Bis").
        NodePattern withDependentBis = N.withDependent("case", N.form("bis").markAs("Bis"));
        return or(
                N.form("zwischen").withHead("case", N.withDependent("nmod", N.withDependent("case",
                        N.form("bis").andOptionally(not(N.before(N.inFormSequence(0, "hin", "zu"))).correct(replace("und")))
                ))),
                N.form("seit").directlyBeforeHead().withHead("case",
                                or(
                                        obl.withNextSibling(
                                                obl.and(withDependentBis)
                                        ),
                                        N.withDependent("nmod", withDependentBis)
                                )
                        )
                        .correct(replace("zwischen").join(replace(marked("Bis"), "und")))
        ).andOptionally(not(N.form("zwischen").withHead(N.withHeadRelation("nmod")))
                        .correct(replace("von")))
                .message("Die Konjunktionen passen nicht zusammen");
    }

    /**
     * An article "kein", "keine", "keiner", "keinem", "keinen" or "keines" directly before the
     * proper noun it determines is replaced with "nicht", so "Das ist keine Isabelle" becomes "Das
     * ist nicht Isabelle". A name that is directly followed by a hyphen is skipped.
     */
    private static NodePattern keinNicht() {
        return N.form("kein(e[rmns]?)?").directlyBeforeHead().withHead("det", N.pos("EIG.*")
                .andNot(N.directlyBefore(HYPHEN_NODE))).correct(replace("nicht"))
                .message(KEIN_NICHT_MSG);
    }

    /**
     * Reports "sondern" when the phrase of the first conjunct contains no negation. The search
     * looks through dependents of the phrase's nodes down to four levels. The first conjunct is
     * added to the report.
     */
    private static NodePattern sondernWithoutNegation() {
        // Negation is a NEG tag, a word starting with nirgend, kein, nichts, weder, weniger or
        // mitnichten, or the sequence "alles andere als".
        var someNegation = or(N.pos("NEG"),
                N.form("(nirgend|kein|nichts|weder|weniger|mitnichten).*"),
                N.inFormSequence(0, "alles", "andere", "als"));
        return N.form("sondern").withHead("cc", N.withHead("conj",
                not(N.inPhrase(N.withDependent(".*", or(someNegation, N.withDependent(".*", or(someNegation,
                        N.withDependent(".*", or(someNegation, N.withDependent(".*", someNegation))))))))).
                        includeIntoReport()))
                .message("Haben Sie die Verneinung vergessen?");
    }

    /**
     * Verbs that form the perfect with "haben": the lemmas listed in the resource, plus stehen,
     * sitzen and liegen, but those three only when the configured variant is DE.
     */
    private static final NodePattern habenVerb = or(loadResource("de/haben_verben.txt").lemmaPattern,
            N.lemma("stehen|sitzen|liegen").and(GermanParameters.VARIANT.withValue("DE")));

    /**
     * Treats a participle as a haben verb when it is outside the sein and ambivalent lists and is
     * not "gewohnt". It must have a subject and an accusative-only pronoun or noun object without
     * a preposition and without a dative conjunct. It must also have no expletive, no "zu", and no
     * auxiliary except the node already marked "Sein".
     */
    private static NodePattern looksLikeHabenVerb() {
        WordSet seinVerb = loadResource("de/sein_verben.txt");
        WordSet habenVerbWennTransitiv = loadResource("de/transitiv_haben_und_sein_verben.txt");
        return not(seinVerb.lemmaPattern).andNot(habenVerbWennTransitiv.lemmaPattern)
                .noForm("gewohnt")
                .withDependent("obj", N.pos("(SUB|EIG|PRO).*AKK.*").noPos(".*DAT.*").noDependents("case").noDependents("conj", N.pos(".*DAT.*")))
                .withDependent("nsubj(:pass)?")
                .noDependents("expl")
                .noDependents("aux(:pass)?", not(N.alreadyMarkedAs("Sein"))).noDependents("mark", N.form("zu"));
    }

    /**
     * Flags "habe mich", "hast dich" or "habt euch" without a subject. At the start of a clause,
     * after commas or a conjunction, and outside a question, the verb is replaced with pronoun
     * plus verb, so "habe mich" becomes "ich habe mich". Elsewhere the pronoun is inserted after
     * the verb. Nothing is reported after a subject, after a lowercase word tagged as a pronoun,
     * or when the verb is the auxiliary of a conjunct.
     */
    private static NodePattern missingPronominalSubj() {
        // A node inside a phrase that ends in a question mark. In questions the subject follows
        // the verb, so the insert branch is used there.
        NodePattern inQuestion = N.inPhrase(N.withPhraseEnd(questionMark));
        NodePattern subjShouldPrecede = firstInPhraseAfterCommasOrConj.andNot(inQuestion);
        return or(
                N.inFormSequence(0, "habe", "mich").andOr(
                        subjShouldPrecede.correct(replace("ich habe")),
                        N.correct(insertAfter(" ich"))),
                N.inFormSequence(0, "hast", "dich").andOr(
                        subjShouldPrecede.correct(replace("du hast")),
                        N.correct(insertAfter(" du"))),
                N.inFormSequence(0, "habt", "euch").andOr(
                        subjShouldPrecede.correct(replace("ihr habt")),
                        N.correct(insertAfter(" ihr"))))
                .andNot(N.directlyAfter(N.withHeadRelation("nsubj")))
                .andNot(N.directlyAfter(lowercasedHasPos("PRO.*")))
                .andNot(N.withHead("aux", N.withHeadRelation("conj")))
                .message("Fehlendes Subjekt?");
    }

    /**
     * Reports a clause that has a subject-like part but no finite verb, as in "Der Umtausch nicht
     * mehr möglich". The predicate is marked "Anchor", its subject "Subj", and "VerbAnchor" marks
     * the word after which a verb would go. The chain excludes predicates with an auxiliary or
     * copula, finite verb forms, ellipses, colons, text joined by hyphens, labelled entities, and
     * word forms that agree with their subject the way verbs would. The lambda then proposes forms
     * of "sein" or "haben" where it can.
     */
    private static NodePattern incompleteClause() {
        // Nominal markers. A form without them that reads as an imperative or a finite verb is
        // taken to be that verb, and the clause is not reported.
        NodePattern withoutNominalDependents = N.noDependents("det|amod|case");
        // Adjectives and modal adverbs. A predicate that is an object, dep or complement still
        // needs a copula when it is one of these.
        NodePattern adjectiveOrAdverb = N.pos("ADJ.*|ADV:MOD");
        // A predicate needs "sein" unless it has an object or oblique, has a dep that is not a
        // wh-phrase, is itself a non-adjectival object, dep or complement, ends in a coordinator,
        // or is an uncountable or -heit/-keit/-ung noun with a personal-pronoun subject.
        NodePattern needCopula = not(or(N.withDependent("ob[jl]"),
                N.withDependent("dep", not(whPhrase)),
                N.withHeadRelation("obj|dep|ccomp").andNot(adjectiveOrAdverb),
                N.withPhraseEnd(skipBack(PUNCT, N.withHeadRelation("cc"))),
                or(GermanTreePatterns.uncountableNoun, N.form(".+([hk]eit|ung)")).withDependent("nsubj", N.form("ich|du|wir|ihr|er|sie"))));
        // A participle of a haben verb needs "haben" as its auxiliary.
        NodePattern needPerfectHaben = or(habenVerb, looksLikeHabenVerb()).pos(".*PA2.*");
        // Main alternative: the predicate has a nominal subject that is not "was für", "so was
        // von" or "alles"; or it is a participle with a subject and an object; or it is a pronoun
        // or noun root with a directly preceding dep that serves as subject. Second alternative: a
        // second subject after a verb, carrying the verb anchor as its dep.
        return N.anyPos().markAs("Anchor").andOr(
                N.withHeadRelation("parataxis|obj|obl|appos|root|dep|ccomp")
                        .andNot(N.withHeadRelation("obl|ccomp").withDependent("acl"))
                        .andNot(N.withHeadRelation("ccomp").withNextSibling(N.withHeadRelation("ccomp")))
                        .andOr(
                                N.withDependent("nsubj(:pass)?", not(N.inFormSequence(0, "was", "für"))
                                        .andNot(N.inFormSequence(1, "so", "was", "von"))
                                        .andNot(N.form("alles"))
                                        .noPos("VER.*|KON:UNT")
                                        .noDependents(PUNCT)
                                        .markAs("Subj")).noPos("PA2.*")
                                        .andNot(N.withHead("obl", clause.withDependent("obl",
                                                not(N.alreadyMarkedAs("Anchor")))).noDependents("mark").afterHead()),
                                or(
                                        N.withDependent("nsubj", N.anyPos().markAs("Subj")).withDependent("obj"),
                                        N.withDependent("obj", N.pos(".*NOM.*").beforeHead().markAs("Subj"))
                                                .noDependents("nsubj")).pos("PA2.*")
                                        .noDependents("dep")
                                        .noDependents(not(PUNCT).afterHead())
                                        .andNot(N.withOnlyDependents(or(N.alreadyMarkedAs("Subj"), PUNCT, N.pos("NEG")))),
                                ROOT.withOnlyDependents(N.withHeadRelation("dep|punct|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
                                        .onlyPos("(PRO|SUB).*")
                                        .withDependent("dep", N.directlyBeforeHead().pos("(PRO|SUB).*")
                                                .markAs("Subj")))
                        .andOr(
                                N.pos("ADJ:PRD.*").withPhraseStart(whPhrase).markAs("VerbAnchor"),
                                adjectiveOrAdverb.withHeadRelation("ccomp").markAs("VerbAnchor")
                                        .andNot(N.withDependent("advmod", N.afterHead()))
                                        .andNot(N.directlyBefore(N.form("als").directlyBefore(N.withHeadRelation("case"))))
                                        .noDependents("dep", N.pos("VER.*")),
                                N.withHeadRelation("root|parataxis|appos").withDependent(".*", firstInPhraseAfterCommasOrConj.noHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                        .andNot(N.directlyBefore(N.pos("VER:AUX.*"))).andOr(
                                                N.withDependent("mark", CommonPatterns.firstChildPhrase.markAs("VerbAnchor")),
                                                N.withPhraseEnd(N.markAs("VerbAnchor")))),
                                whPhrase.withOnlyDependents(or(N.afterHead(), PUNCT,
                                                N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")))
                                        .markAs("VerbAnchor"),
                                not(CommonPatterns.severalDependents("nsubj"))
                                        .withHead("dep", N.noHeadRelation("dep")).noDependents("mark")
                                        .withDependent("nsubj", N.beforeHead().markAs("VerbAnchor")),
                                N.withPhraseEnd(skipBack(PUNCT, N.withPhraseEnd(N.markAs("VerbAnchor")
                                        .andNot(N.withHead(N.pos("VER.*").noHeadRelation("root|conj|cc"))))))
                        )
                        .andNot(N.withNextSibling(N.withHeadRelation("ccomp").pos("VER.*")))
                        .noPos("(PRO:DEM|ART).*").andNot(N.withDependent("mark", N.form("zu")).withDependent("case")).andOr(
                                ROOT.and(needPerfectHaben).withOnlyDependents(or(N.beforeHead(), PUNCT)).pos(".*PA2:PRD.*").noDependents(whPhrase).noDependents("mark"),
                                not(withoutNominalDependents.andOr(N.pos("VER:IMP.*"), lowercasedHasPos("VER:(MOD:)?([123]|IMP).*")))
                                        .noPos("VER:(MOD:)?[123].*")
                        )
                        .noDependents("aux(:pass)?|cop")
                        .noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|det(:poss)?", N.withDependent("aux(:pass)?|cop"))
                        .noDependents("punct", ellipsis)
                        .noDependents("xcomp", N.between("Subj", "Anchor"))
                        .noDependents("conj", or(N.pos("VER:(MOD:)?[123].*"), N.withDependent("aux(:pass)?|cop")))
                        .andNot(CommonPatterns.severalDependents("conj"))
                        .andNot(N.withOnlyDependents(or(N.afterHead(), N.withHeadRelation("det|amod|case|punct|cc"))))
                        .andNot(N.withOnlyDependents(N.afterHead()))
                        .andNot(N.withPhraseStart(or(comma, N.directlyAfter(comma))).withPhraseEnd(or(comma, N.directlyBefore(comma))))
                        .andNot(N.withHead(N.pos("VER:AUX.*"))).andNot(N.directlyBefore(N.pos("VER:AUX.*")))
                        .noDependents("[an]mod|nsubj(:pass)?", N.withDependent("aux(:pass)?|cop"))
                        .andNot(N.withNextSibling(N.withHeadRelation("aux(:pass)?|cop").andNot(N.withNextSibling(N.withHeadRelation("nsubj(:pass)?")))))
                        .andNot(N.directlyBefore(colon))
                        .noLabel(".*")
                        .andNot(N.form(".*en").noDependents("det|case").and(markedNodeMatches("Subj", closestDepToHead.andOr(
                                N.pos("(SUB|EIG).*"), N.form("wir|sie"))))
                        )
                        .andNot(or(N.form(".*e"), N.pos("SUB.*")).noDependents("det|case").and(markedNodeMatches("Subj", N.form("ich"))))
                        .andNot(N.form(".*st").noDependents("det|case").and(markedNodeMatches("Subj", N.form("du"))))
                        .andNot(N.pos("(ADJ|SUB).*").noDependents("mark").directlyAfter("Subj").and(markedNodeMatches("Subj", N.form("ihr|du"))))
                        .andNot(N.noSpaceBefore().directlyAfter(HYPHEN_LIKE_NODE))
                        .andNot(N.withPhraseEnd(N.directlyBefore(or(N.form("\\.\\.\\.|…"), HYPHEN_LIKE_NODE))))
                        .noForm("bedingt(en?)?")
                        .andNot(markedNodeMatches("VerbAnchor", N.directlyBefore(secondPlRoot.form("seit")))),
                N.afterHead().markAs("Subj").withHead("nsubj(:pass)?",
                                N.pos("VER.*").withDependent("nsubj(:pass)?", not(N.alreadyMarkedAs("Subj"))))
                        .withDependent("dep", N.markAs("VerbAnchor"))
        ).andNot(N.withPhraseEnd(dot.noSpaceBefore().directlyAfter(or(N.form("\\d+"),
                        custom(n -> AbbreviationPatterns.withPunctCaseSensitive(Language.GERMAN).matches(n.form()))))))
                .andNot(VerbFormChoice.deVerbsOnlyParticiple)
                .andNot(N.pos("ADJ:PRD:GRU").withDependent("nsubj", N.form("\\d+")))
                .and((head, match) -> {
                    // The verb goes after "VerbAnchor", but an anchor of one character, such as a
                    // punctuation mark, is replaced by the node before it.
                    Node anchor = match.getMarkedNode("VerbAnchor");
                    if (anchor.form().length() < 2) anchor = anchor.prevNode();
                    // "Subj" is marked in every alternative, so getMarkedNode always finds it.
                    Node subject = match.getMarkedNode("Subj");
                    // needCopula is tested before needPerfectHaben, so a participle that fits both
                    // gets "sein". When neither fits, the clause is still reported, but with no
                    // correction.
                    String verbLemma = needCopula.matches(head) ? "sein" : (needPerfectHaben.matches(head) ? "haben" : null);
                    // calculatePossibleVerbReplacements builds the forms of the chosen lemma to
                    // insert at the anchor.
                    List<NodeCorrector> correctors = verbLemma != null ?
                            VerbFormChoice.calculatePossibleVerbReplacements(head, match, verbLemma, anchor)
                            : List.of();
                    // The highlight spans the subject and the anchor, so the gap where the verb is
                    // missing lies inside it.
                    return match.withCorrectors(correctors)
                            .withMessage("Fehlt ein Verb?").withReportedNodes(subject, anchor);
                });
    }

    /**
     * Maps a form of haben to the sein form with the same person, number, tense and mood, e.g.
     * "hattest" to "warst" and "hätten" to "wären". Any other form gives the empty string.
     */
    private static String getHabenToSeinForm(String haben, boolean ichSubj) {
        return switch (haben) {
            case "hast" -> "bist";
            case "hat" -> "ist";
            // "haben" serves both first and third person plural, which map to "sind".
            case "haben" -> "sind";
            case "habt" -> "seid";
            case "hätte" -> "wäre";
            case "hättest" -> "wärst";
            case "hätten" -> "wären";
            case "hättet" -> "wärt";
            case "hatte" -> "war";
            case "hatten" -> "waren";
            case "hattest" -> "warst";
            case "hattet" -> "wart";
            // "habe" and "hab" can be first-person indicative or subjunctive I. With an "ich"
            // subject they become "bin", otherwise "sei".
            case "habe", "hab" -> ichSubj ? "bin" : "sei";
            default -> "";
        };
    }

    /**
     * Returns a corrector that replaces the haben form in target with its sein counterpart.
     */
    static NodeCorrector habenToSein(Node target) {
        String form = target.lowForm();
        // Looks for an "ich" subject on target's head, i.e. on the participle that the auxiliary
        // belongs to.
        NodePattern ichSubj = N.withHead(N.withDependent("nsubj.*", N.form("ich")));
        return replace(target, getHabenToSeinForm(form, ichSubj.matches(target)));
    }

    /**
     * Chooses the perfect auxiliary in three ways. "haben" as auxiliary of a sein-verb participle
     * becomes the matching sein form, so "Ich habe gekommen" becomes "Ich bin gekommen". A
     * sein-verb participle coordinated after a haben perfect, without its own auxiliary, gets the
     * sein form inserted before the start of its first phrase. "sein" as auxiliary of a haben-verb
     * participle has its lemma changed to haben. Marks: "Conj" for the coordinated participle,
     * "Haben" for the first conjunct's auxiliary, "IchSubj" for an "ich" subject, and "Sein" for
     * the auxiliary.
     */
    private static NodePattern habenSein() {
        WordSet seinVerb = loadResource("de/sein_verben.txt");
        WordSet habenUndSeinVerb = loadResource("de/haben_und_sein_verben.txt");
        // The participle belongs to a sein-verb lemma that is not listed as taking both
        // auxiliaries. It is not "gefallen", not a haben verb, and has no object other than an
        // accusative reflexive.
        NodePattern seinVerbPerfekt = seinVerb.lemmaPattern.pos(".*PA2:PRD.*|VER:PA2.*")
                .andNot(habenUndSeinVerb.lemmaPattern).noLemma("gefallen").andNot(habenVerb)
                .andNot(N.withDependent("obj.*", not(ReflexivePronouns.accReflexivPronomen)));
        // The haben case skips participles that also have a modal auxiliary. The coordinated case
        // requires the first conjunct not to be a sein-verb participle and to have no conjunct
        // other than the marked one. "Sein" is marked before looksLikeHabenVerb runs, which lets
        // that test accept this auxiliary.
        return or(
                N.lemma("haben").withHead("aux", seinVerbPerfekt.noDependents("aux", N.pos("VER:MOD.*"))
                        .message("„$_“ bildet das Perfekt mit „sein“")).and((node, match) -> match.withCorrector(habenToSein(node))),
                seinVerbPerfekt.markAs("Conj").noDependents("aux(:pass)?").afterHead()
                        .withHead("conj", not(seinVerbPerfekt)
                                .withDependent("aux", N.lemma("haben").markAs("Haben")).noDependents(
                                        "conj", not(N.alreadyMarkedAs("Conj"))))
                        .andOptionally(N.withDependent("nsubj.*", N.form("ich").markAs("IchSubj")))
                        .withDependent(".*", firstInPhraseAfterCommasOrConj.and(
                                custom((anchor, match) -> match.withCorrector(insertBefore(anchor.phraseStart(),
                                        getHabenToSeinForm(match.getMarkedNode("Haben").lowForm(),
                                                match.findMarkedNode("IchSubj") != null) + " ")))
                        )).message("„$_“ bildet das Perfekt mit „sein“"),
                N.lemma("sein").markAs("Sein").withHead("aux(:pass)?", or(habenVerb, looksLikeHabenVerb())
                                .pos(".*PA2:PRD.*|VER:PA2.*").message("„$_“ bildet das Perfekt mit „haben“"))
                        .correct(ChangeLemma.to("haben"))
        );
    }

    /**
     * Finds a bare infinitive heading a phrase that needs a zu-infinitive, as in "Ich lerne,
     * geduldiger sein". A "zu" that is the verb's marker but not directly before it is removed and
     * placed correctly, with its own message; otherwise the message asks whether "zu" was
     * forgotten. The check skips forms with "zu" inside, infinitives right after punctuation
     * without a space, infinitives after a "zu", and xcomps of a head matching lehr and
     * beforeNounHasAux.
     */
    private static NodePattern missingZuWithInfinitive() {
        // Optionally marks "BadZuToken": a token before the verb, skipping punctuation, whose form
        // ends in "zu" after a non-letter.
        return WordSeparation.infinitiveWithZuPhraseHead.pos("VER.*")
                .noPos(".*EIZ.*").noForm(".+zu.+")
                .noDependents("case|aux.*|expl", N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound"))
                .noDependents("mark", SpellingRules.to.directlyBeforeHead())
                .andNot(possiblyConj(N.withHead("xcomp",
                        lehr.and(beforeNounHasAux))))
                .andNot(N.directlyAfter(or(PUNCT.noSpaceAfter(),
                        skipBack(PUNCT, zu)))).andOptionally(N.directlyAfter(skipBack(PUNCT, N.form(".*[^\\p{L}]zu").markAs("BadZuToken"))))
                .andOr(
                        N.withDependent("mark", SpellingRules.zu.markAs("Zu").andNot(N.directlyBeforeHead())).message("Setzen Sie „zu“ direkt vor das zugehörige Verb"),
                        N.message(MISSING_ZU)).and((verb, match) -> {
                    // null unless a misplaced marker "zu" was found.
                    Node markZu = match.findMarkedNode("Zu");
                    // Asks the tree support for forms tagged VER:EIZ with the same remaining tag.
                    // When any exist, the first one becomes the replacement.
                    List<String> inflectionList = verb.tree().treeSupport().inflectNode(verb, "VER:INF:(.*)", "VER:EIZ:$1");
                    // Gives up when such a form exists and the verb also has a finite reading not
                    // tagged NEB, or when the spellchecker rejects the word.
                    if ((!inflectionList.isEmpty() && verb.posReadings().stream().anyMatch(pos -> pos.matches("VER:[123].*") && !pos.matches(".*NEB.*"))) || !verb.tree().treeSupport().isAcceptedBySpellchecker(verb.form())) {
                        return null;
                    }
                    // "kennen lernen" is joined: "lernen" becomes "kennenzulernen" and the
                    // "kennen" before it is deleted.
                    boolean kennenLernen = verb.hasForm("lernen") && verb.prevNode() != null && verb.prevNode().hasForm("kennen");
                    // Otherwise the replacement is the EIZ form or, when there is none, "zu " plus
                    // the lowercased verb, so "sein" becomes "zu sein".
                    String replacement = kennenLernen ? "kennenzulernen" : (!inflectionList.isEmpty() ? inflectionList.getFirst() : "zu " + verb.lowForm());
                    NodeCorrector resultCorrector = replace(verb, replacement);
                    // A token such as "...zu" loses its final "zu", so the text does not end up
                    // with a second one next to the inserted form.
                    Node badZuToken = match.findMarkedNode("BadZuToken");
                    if (badZuToken != null) {
                        // replaceFirst with "zu$" removes only the final "zu" of the token.
                        resultCorrector = resultCorrector.join(replace(badZuToken, badZuToken.form().replaceFirst("zu$", "")));
                    }
                    // In the kennenlernen case, the separate "kennen" is removed because the
                    // replacement already contains it.
                    if (kennenLernen) {
                        resultCorrector = resultCorrector.join(removeNode(verb.prevNode()));
                    }
                    // The misplaced marker "zu" is removed because the replacement already carries
                    // "zu".
                    if (markZu != null) {
                        resultCorrector = resultCorrector.join(removeNode(markZu));
                    }
                    // All edits are joined into one correction, so they are applied together.
                    return match.withCorrector(resultCorrector);
                });
    }

    /**
     * In "zu X zu", deletes the first "zu" when it marks a clause head that has a modal auxiliary
     * after it.
     */
    private static NodePattern doubleZu() {
        return N.inFormSequence(0, "zu", ".*", "zu").correct(replace(""))
                .withHead("mark", N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                        .withDependent("aux", N.pos(".*MOD.*").afterHead())
                ).message("Überflüssiges Wort?");
    }

    /**
     * Checks three problems with infinitive clauses. A "für" at the start of an infinitive clause
     * with "zu" and no "um" becomes "um". An "um" before an infinitive attached to Möglichkeit,
     * Chance, Gelegenheit or Lust is deleted, and the message names the noun through "$Word". An
     * "um" clause whose bare infinitive lacks "zu" gets "zu " inserted before the infinitive.
     */
    private static NodePattern incorrectUmZu() {
        // Nouns that take a zu-infinitive without "um".
        NodePattern nounWithoutUmZu = N.lemma("Möglichkeit|Chance|Gelegenheit|Lust");
        // A clause head with an initial "um" marker, no subject, and no "zu" either on itself or
        // on a conjunct.
        NodePattern umZuClauseHead = N.noDependents("nsubj(:pass)?")
                .withDependent("mark", firstInPhraseAfterCommasOrConj.form("um"))
                .noDependents("mark", N.form("zu"))
                .noDependents("conj", N.withDependent("mark", N.form("zu")));
        // In the third alternative, the infinitive is either the clause head or a bare
        // auxiliary-attached infinitive under it. The insertion goes directly before that word.
        return or(
                N.pos("VER.*INF.*").andOr(
                                N.form(".+zu.+").and(node -> node.tree().treeSupport().isAcceptedBySpellchecker(
                                        node.form().replaceFirst("(.+)zu(.+)", "$1$2")
                                )),
                                N.pos(".*EIZ.*"),
                                N.withDependent("mark", N.form("zu").directlyBeforeHead())).noDependents("mark|case", N.form("um"))
                        .noDependents("aux(:pass)?|cop")
                        .withDependent("mark|case", firstPlaceClauseConstituent.form("für")
                                .correct(replace("um")))
                        .message("Normalerweise werden Infinitivgruppen mit „um“ eingeleitet"),
                N.form("um").withHead("mark", N.pos("VER:INF.*").withHead("acl",
                                nounWithoutUmZu.afterHead().markAs("Word"))).correct(replace(""))
                        .message("Normalerweise werden Infinitivgruppen nach „$Word“ ohne „um“ eingeleitet"),
                N.pos("VER.*INF.*").noPos(".*EIZ.*").noForm(".+zu.+").noDependents("aux").andOr(
                                N.noDependents().withHead("aux(:pass)?", umZuClauseHead),
                                umZuClauseHead).correct(insertBefore("zu "))
                        .message("Haben Sie „zu“ vergessen?"));
    }

    /**
     * True for a node after its head when every later sibling is a conjunct, punctuation or
     * clause. That makes it the last non-clausal dependent of a head before it. It is
     * package-visible.
     */
    static final NodePattern lastChildPhraseBeforeClauseEnd = custom(node -> {
        Node head = node.head();
        // A node with no head, or one that comes before its head, fails at once.
        return head != null && head.isBefore(node) && head.allDependents().
                stream().filter(n -> n.isAfter(node)).allMatch(
                        N.withHeadRelation("conj|punct|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")::matches);
    });

    /**
     * Inside a clause that starts with "dass", moves a personal-pronoun subject right after "dass"
     * when it does not already follow it (ignoring punctuation) and is not preceded by "auch". Up
     * to two personal-pronoun objects directly after the subject move with it. Clauses are skipped
     * when they have several subjects, an argument after the finite verb, or dependents that are
     * dep, discourse or clauses.
     */
    private static NodePattern incorrectSubjectPosition() {
        // A personal pronoun used as object or indirect object. It is marked "Second" or "Third"
        // when it follows the subject directly in a chain.
        NodePattern pronominalObjToMove = N.pos("PRO:PER.*").withHeadRelation("i?obj");
        return N.pos("PRO:PER.*").noPos("ART:DEF.*").noDependents()
                .withHead("nsubj(:pass)?", finiteClause().andNot(CommonPatterns.severalDependents("nsubj(:pass)?"))
                        .withHeadRelation("a(dv)?cl|ccomp")
                        .withDependent("mark", CommonPatterns.firstChildPhrase.form("dass").noDependents().markAs("Mark"))
                        .andNot(N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.after("Finite")))
                        .noDependents("dep|discourse|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
                .directlyAfter(skipBack(PUNCT, not(N.alreadyMarkedAs("Mark"))).noForm("auch"))
                .andOptionally(N.directlyBefore(pronominalObjToMove.markAs("Second")
                        .andOptionally(N.directlyBefore(pronominalObjToMove.markAs("Third")))))
                .and((subj, match) -> {
                    // The moved span ends at the last pronoun matched: "Third", else "Second",
                    // else the subject.
                    var last = match.findMarkedNode("Third") != null ? match.getMarkedNode("Third") : (match.findMarkedNode("Second") != null
                            ? match.getMarkedNode("Second") : subj);
                    // The text of the span is copied from the sentence. In "dass morgen er kommt"
                    // the span is "er"; it is deleted and " er" is inserted after "dass", giving
                    // "dass er morgen kommt".
                    String replacement = " " + subj.tree().text().substring(subj.startOffset(), last.endOffset());
                    // The reported range is exactly the span that moves.
                    return match.withCorrector(replaceNodes(subj, last, "")
                                    .join(insertAfter(match.getMarkedNode("Mark"), replacement)))
                            .withReportedRange(subj.startOffset(), last.endOffset(), subj.tree());
                }).message("Ungewöhnliche Wortstellung");
    }

    /**
     * Marks the finite verb as "Finite" and includes it in the report. Either the head is finite
     * and has no copula or auxiliary, or a copula/auxiliary dependent is finite. In the second
     * case, either no other such dependent is finite, or the marked one is a non-infinitive modal
     * whose head also has a finite non-modal copula or auxiliary.
     */
    private static NodePattern finiteClause() {
        NodePattern finite = finiteVerb.markAs("Finite").includeIntoReport();
        return or(
                finite.noDependents("cop|aux.*"),
                N.withDependent("cop|aux.*", finite).andOr(
                        N.noDependents("cop|aux.*", finiteVerb.andNot(N.alreadyMarkedAs("Finite"))),
                        markedNodeMatches("Finite", N.pos(".*MOD.*").noPos("VER.*INF.*")
                                .withHead(N.withDependent("cop|aux.*",
                                        finiteVerb.andNot(N.alreadyMarkedAs("Finite"))
                                                .noPos(".*MOD.*")))
                        )));
    }

    /**
     * Checks a finite clause against three orders: verb-second in a main clause, verb-final in a
     * subordinate clause, and a participle or infinitive in last place. It skips clauses with a
     * subject noun directly after another noun, untagged auxiliaries, a compound directly before
     * the head, parataxis opened by dashes, and heads whose case, aux or expl dependents carry
     * arguments of their own.
     */
    private static NodePattern verbWordOrder() {
        return finiteClause()
                .noDependents("nsubj", SpellingRules.noun.directlyBefore(SpellingRules.noun.withHeadRelation("nsubj").beforeHead()))
                .noDependents("cop|aux.*", N.noPos())
                .noDependents("compound", N.directlyBeforeHead())
                .noDependents("parataxis", N.withPhraseStart(GermanTreePatterns.dashes))
                .noDependents("case|aux.*|expl", N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound")).
                andOr(directClauseOrder(), subordinateClauseOrder(), infPtcpWordOrder());
    }

    /**
     * An imperative clause must start with its verb, except after "bitte". The clause is a root or
     * parataxis, its head is tagged only as a verb, and it has no subject, expletive or complement
     * clause; the verb is marked "Imp". The matched node is the first word (an advmod, discourse
     * or dep) or a clause-initial "bitte" not directly before the verb. It is a personal pronoun
     * or its head has an indirect object (marked "Obj"), and it stands directly before the verb,
     * with possibly an indirect object in between. jetzt, nun, also, dann and danach are excluded.
     */
    private static NodePattern verbWordOrderInImperativeClause() {
        return N.withHeadRelation("advmod|discourse|dep").andOr(
                        CommonPatterns.firstWord,
                        N.form("bitte").and(CommonPatterns.firstChildPhrase))
                .withHead(N.pos(".*(IMP|2:PLU:PRÄ).*")
                        .onlyPos("VER.*").withHeadRelation("root|parataxis")
                        .noDependents("[nc]subj|expl|ccomp").markAs("Imp"))
                .andOr(
                        N.pos("PRO:PER.*"),
                        N.withHead(N.withDependent("iobj", N.markAs("Obj"))))
                .directlyBefore(skipForward(N.withHeadRelation("iobj"),
                        N.alreadyMarkedAs("Imp")))
                .message("In Aufforderungssätzen mit Imperativ steht das Verb in Erstposition, ausgenommen nach „bitte“")
                .noForm("jetzt|nun|also|dan(n|ach)").noLabel(".*").andNot(N.form("bitte").directlyBeforeHead())
                .and((node, match) -> {
                    // "Imp" is always marked by the head test. "Obj" is marked only in the
                    // indirect-object branch.
                    Node imp = match.getMarkedNode("Imp");
                    Node obj = match.findMarkedNode("Obj");
                    NodeCorrector removeImp = removeNode(imp);
                    // After "bitte" the verb moves to right after it, so "Bitte mir gib das"
                    // becomes "Bitte gib mir das".
                    if (node.lowForm().matches("bitte")) {
                        return match.withCorrector(removeImp.join(insertAfter(node, " " + imp.form())));
                    }
                    // When the indirect object stands directly before the verb, both are cut. They
                    // are reinserted before the first word in the order verb then object.
                    if (obj != null && imp == obj.nextNode()) {
                        return match.withCorrector(replaceNodes(obj, imp, "")
                                .join(insertBefore(node, imp.form() + " " + obj.form() + " ")));
                    }
                    // Default: the verb is removed and placed, followed by a space, before the
                    // first word.
                    return match.withCorrector(removeImp.join(insertBefore(node, imp.form() + " ")));
                });
    }

    /**
     * In a clause whose finite auxiliary comes before a participle or infinitive head, moves the
     * head after its last argument phrase. "Ich habe gesehen den Film" becomes "Ich habe den Film
     * gesehen": "gesehen" is deleted, and " gesehen" is inserted after "Film", the end of the
     * phrase marked "LastChild".
     */
    private static NodePattern infPtcpWordOrder() {
        // LastChild must come after the head and carry no clausal or punctuation dependents. It
        // must not be a heavy prepositional phrase, an unlabelled phrase with a preposition, an
        // obl without a preposition, a preposition, or a phrase with an abbreviation or a clausal
        // nmod. No punctuation may lie between the head and LastChild.
        return N.pos(".*(PA2|INF).*").withDependent("cop|aux.*", N.alreadyMarkedAs("Finite").beforeHead()).markAs("Head").includeIntoReport()
                .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
                        lastChildPhraseBeforeClauseEnd.afterHead()
                                .noDependents("punct|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                .andNot(unlikelyAusklammerable()).andNot(N.withDependent("case").noLabel(".*"))
                                .andNot(N.withHeadRelation("obl").noDependents("case"))
                                .noDependents("case|nmod", N.pos("ABK.*")).noDependents("nmod", N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")).noPos("PRP.*").markAs("LastChild").includeIntoReport()
                ).noDependents("punct", ellipsis).noDependents("det(:poss)?|[na]mod|case")
                .noMatchUntil("LastChild", PUNCT)
                .andNot(CommonPatterns.severalDependents("obj"))
                .and((node, match) -> match.withCorrector(replace(node, "").join(insertAfter(match.getMarkedNode("LastChild").phraseEnd(), " " + node.form()))))
                .message("Im Hauptsatz steht ein Infinitiv oder ein Partizip an letzter Stelle");
    }

    /**
     * Checks verb-second order in main clauses, as in "Leider ich habe keinen Hund". "FirstChild"
     * marks the first letter word of the clause. It must be a first-place constituent, with no
     * non-comma punctuation between it and the finite verb. "InterveningChild" marks a later
     * dependent between FirstChild and "Finite" that is not on the allowed list. The lambda moves
     * the finite verb right after FirstChild's phrase.
     */
    private static NodePattern directClauseOrder() {
        // Exempts an infinitive or participle head that has no subject. It also exempts a root
        // head that stands directly before a token containing ? or !, or before a closing
        // quotation (skipping , . ? !). Further exempt roots: those with only punctuation after
        // them and no aux, those with an adverbial or xcomp after them, and those with a conjunct
        // introduced by "noch" or "sondern".
        NodePattern finishingInfinitiveAllowed = N.pos("VER:(MOD:)?INF:.*|PA2.*").andOr(
                ROOT.andOr(N.directlyBefore(N.form(".*[?!].*")),
                        N.directlyBefore(skipForward(N.form("[,.?!]"), closingQuotation)),
                        N.noDependents(not(PUNCT).afterHead()).noDependents("aux"),
                        N.withDependent("advcl|xcomp", N.afterHead()),
                        N.withDependent("conj", N.withDependent("cc", N.form("noch|sondern")))),
                N.noDependents("nsubj.*"));
        // Dependents that may seem to sit between the first constituent and the verb because they
        // were attached to the clause head. These are an adverb after another adverb or a noun, an
        // obl after an adjective, a locative adverb or a number-like obl, flat names, a phrase
        // with a preposition after a noun or pronoun, "darüber hinaus", measure phrases, and an
        // adjective after an adverb.
        NodePattern possibleAttachmentAmbiguity = or(
                N.withHeadRelation("advmod").withPrevSibling(N.pos("(ADV:MOD|SUB).*")),
                N.pos("ADV:.*").withPrevSibling(N.withHeadRelation("advmod").noPos("ADV:CAU")),

                N.withHeadRelation("obl").andOr(
                        N.withPrevSiblingIncludingOtherSide(N.pos("ADJ.*")),
                        N.withDependent("case", N.pos("PRP.*LOK.*")).withPrevSibling(N.withHeadRelation("advmod").pos("ADV:LOK")),
                        withNumberLikeForm.withPrevSibling(N.withHeadRelation("obl"))
                ),

                N.withHeadRelation("flat"),
                N.withDependent("case").withPrevSibling(N.pos("(SUB|PRO).*")),
                N.inFormSequence(1, "dar(ue|ü)ber", "hinaus"),
                // "drei Stunden lang"
                N.pos(".*NOM.*").withDependent("amod|det", N.pos(".*NOM.*")).withPrevSibling(SemanticRules.timeUnit.pos(".*PLU.*")),
                N.pos("ADJ.*").withPrevSibling(N.pos("ADV.*")).noDependents(N.beforeHead())
        );
        // Intervening dependents that do not break verb-second: clauses, punctuation, "&", the
        // ambiguous attachments above, and modal adverbs or ZUS-tagged words. Also allowed: a
        // "der" after a phrase that ends in a comma, "dann"/"unterdessen", the "desto"/"umso" half
        // of a pair when an earlier token in the sentence is "je", and a capitalized untagged
        // phrase start after an adverbial, complement or parataxis clause.
        NodePattern interveningChildAllowed = or(
                clause,
                PUNCT,
                N.form("&"),
                possibleAttachmentAmbiguity,

                N.pos("ADV:MOD|ZUS"),
                N.lemma("der").withPrevSibling(phraseEndsWithComma),
                N.form("dann|unterdessen"),
                or(N.withPhraseStart(N.form("desto|umso")),
                        N.pos("ADJ:PRD:KOM").directlyAfter(N.form("desto|umso")))
                        .and(conj -> conj.back().anyMatch(n -> "je".equalsIgnoreCase(n.form()))),

                N.withPhraseStart(CommonPatterns.capitalized.noPos().and(CommonPatterns.lowercasedHasPos(".*")))
                        .withPrevSibling(N.withHeadRelation("a(dv)?cl|ccomp|parataxis"))
        );
        // A copula clause with no subject or subject clause before the finite verb. Such clauses
        // are excluded from the verb-second check.
        NodePattern invertedCopula = N.withDependent("cop").noDependents("nsubj.*|csubj", N.before("Finite"));
        // FirstChild excludes comma-separated discourse words, adverbs, vocatives and
        // parentheticals; "ja"/"nein"; a bare "gesagt"; a lone definite article under the root; an
        // article with a preposition; wh-phrases with "auch"; obliques introduced by "ob"; "egal
        // ob/wer"; and "soviel auch". The clause must be a root or parataxis, an adverbial clause
        // whose first word is "dann", or an unmarked complement clause whose subject phrase starts
        // the clause. In that last case "das" becomes "dass", or "dass " is inserted, instead of
        // moving the verb.
        return N.withDependent(".*", CommonPatterns.letterWord.markAs("FirstChild").noMatchUntil("Finite", PUNCT.andNot(comma))
                .withPhraseEnd(N.noMatchUntil("Finite", or(
                        comma.withPrevSiblingIncludingOtherSide(N),
                        N.withHeadRelation("dep")))
                )
                .and(firstPlaceClauseConstituent)
                .andNot(N.withHeadRelation("discourse|advmod|parataxis|vocative").and(phraseEndsWithComma))
                .noForm("ja|nein")
                .andNot(N.form("gesagt").noDependents("aux(:pass)?|nsubj"))
                .noHeadRelation("dep")
                .noDependents("dep|discourse")
                .andNot(N.pos("ART:DEF.*").noDependents(".*").withHead(ROOT))
                .andNot(N.pos("ART:.*").withDependent("case"))
                .andNot(N.withPhraseStart(whPhrase.withHead(N.withDependent("advmod", N.form("auch")))))
                .andNot(N.withPhraseStart(N.form("ob")).withHeadRelation("obl"))
                .andNot(N.withPhraseStart(N.form("egal").withHead(or(whPhrase, N.form("ob")))))
                .andNot(N.withPhraseStart(or(N.form("soviel"), N.inFormSequence(0, "so", "viel"))).withDependent("advmod", N.form("auch")))
        ).withDependent(".*", N.between("FirstChild", "Finite").andNot(interveningChildAllowed).markAs("InterveningChild"))
                .andOr(
                        N.withHeadRelation("root|parataxis").andNot(N.noDependents("nsubj.*").pos("VER:IMP:SIN.*")),
                        N.withHeadRelation("advcl").and(markedNodeMatches("FirstChild", N.form("dann"))),
                        N.withHeadRelation("ccomp").noDependents("mark").withDependent("nsubj(:pass)?",
                                CommonPatterns.firstChildPhrase.andOr(N.pos("EIG.*"), N.withDependent("det(:poss)?", N.pos("(ART|PRO:POS):.*").noForm("de([rn]|ss)en")))
                                        .withPhraseStart(N.includeIntoReport().andOr(
                                                N.form("das").markAs("Das").correct(replace("dass")),
                                                N.correct(insertBefore("dass "))))))
                .andNot(finishingInfinitiveAllowed)
                .noDependents("discourse", N.beforeHead())
                .noDependents("advmod|mark", or(
                        N.form("zu"),
                        N.pos("KON:(UNT|NEB)"),
                        CommonPatterns.firstChildPhrase.andOr(N.noPos(),
                                N.directlyBefore(N.pos("ADV.*").directlyBefore(comma)))
                ))
                .noDependents("nsubj", N.withDependent("cop").trace("cop on nsubj"))
                .andNot(N.withDependent("acl", N.markAs("Acl")).withDependent("nmod|obl", N.after("Acl")))
                .noDependents(whPhrase)
                .noDependents("cc", N.between("FirstChild", "Finite").form("aber"))
                .andNot(invertedCopula)
                .noDependents(or(ellipsis, HYPHEN_LIKE_NODE).before("FirstChild").and(skipBack(PUNCT, firstToken)))
                .andNot(N.withDependent("punct", N.form("!"))
                        .withDependent("parataxis", SemanticRules.directSpeechVerb)
                        .and(markedNodeMatches("FirstChild", N.withDependent("punct", comma))))
                .and(markedNodeMatches("Finite", N.noPos(".*NEB.*")))
                .message(VERB_TO_SECOND_PLACE_MESSAGE).and((clause, match) -> {
                    // "das" is already corrected to "dass", so the verb stays in place
                    if (match.findMarkedNode("Das") != null) return match;
                    // Only reached when no "Das" correction was chosen. Both marks are always set
                    // by the pattern at this point.
                    Node anchor = match.getMarkedNode("FirstChild");
                    Node verb = match.getMarkedNode("Finite");

                    // Deletes the verb and reinserts it after the end of FirstChild's phrase. In
                    // "Leider ich habe keinen Hund", "Leider" is FirstChild, so "habe" is removed
                    // and " habe" is inserted after it.
                    return match.withCorrector(replace(verb, "")
                            .join(insertAfter(anchor.phraseEnd(), " " + verb.form())));
                });
    }

    /**
     * Matches prepositional obl phrases that are not expected after the verb. This covers phrases
     * whose head has another object, oblique, advmod or nmod, and phrases that are complex
     * themselves: several adjectives, a coordinated modifier or conjunct, an als/wie/statt
     * preposition, or a dependent after their head. Verb-bound phrases such as "zu Hause" or "zur
     * Seite stehen" are excluded.
     */
    private static NodePattern unlikelyAusklammerable() {
        // Fixed prepositional phrases that belong to the verb, some only with a specific head
        // lemma.
        NodePattern ppVerbPart = or(
                N.inFormSequence(1, "zu|nach", "Hause"),
                N.inFormSequence(1, "zur", "Seite").withHead("obl", N.lemma("stehen")),
                N.inFormSequence(1, "under", "Druck").withHead("obl", N.lemma("geraten")),
                N.inFormSequence(1, "ins", "Rolle").withHead("obl", N.lemma("bringen"))
        );
        // The phrase is marked "Ausklammerable", so that the test on the head's other dependents
        // leaves the phrase itself out.
        return N.markAs("Ausklammerable").withHead("obl", or(N.withDependent("ob[jl]|iobj|advmod|nmod", not(N.alreadyMarkedAs("Ausklammerable"))),
                markedNodeMatches("Ausklammerable", or(
                        CommonPatterns.severalDependents("amod"),
                        N.withDependent("(a(dv)?|n)mod", N.withDependent("conj")),
                        N.withDependent("conj"),
                        N.withDependent("case", N.form("als|wie|statt")),
                        not(N.withOnlyDependents(or(N.beforeHead(), PUNCT)))
                ))
        )).withDependent("case").andNot(ppVerbPart);
    }

    /**
     * Checks that the verb comes last in subordinate clauses. The clause head is marked "Anchor".
     * It must be introduced by weil, dass, als, obwohl, damit, a wh-word, an "und" that continues
     * such a clause, or "welch-"; or it must be a relative clause introduced by der or wo. The
     * introducer is marked "Conj" for the message. A dependent, copula or head must stand after
     * the finite verb without being allowed there, and the lambda moves the verb after the last
     * dependent that has to precede it.
     */
    private static NodePattern subordinateClauseOrder() {
        // An infinitive conjunct that has its own coordinator but no aux, while its conjunct head
        // has one. Such a conjunct shares the head's auxiliary, so it may follow the finite verb.
        NodePattern auxSharingConj = infinitive.noDependents("aux")
                .withDependent("cc").withHead("conj", N.withDependent("aux"));
        // Either the copula/auxiliary or, when there is none, the head itself lies outside
        // quotation marks. This separates quoted material from the clause's own verb.
        NodePattern withFiniteVerbOutsideQuotes = or(
                N.withDependent("cop|aux(:pass)?", not(insideQuotes)),
                not(insideQuotes).noDependents("cop|aux(:pass)?"));
        // Dependents allowed after the finite verb: clauses other than auxiliary-sharing
        // conjuncts, xcomp clauses that are not quoted, als/wie comparisons, heavy prepositional
        // phrases, "oder nicht", "zum Beispiel", and a wh-conjunct followed by "nicht". Also
        // allowed: punctuation other than quotes attached to a verb outside them, and modifiers
        // that carry a comparison word.
        NodePattern ausklammerable = or(
                N.withHeadRelation("advcl|acl|ccomp|csubj|appos|conj|parataxis")
                        .andNot(auxSharingConj),
                clause.withHeadRelation("xcomp").andNot(
                        insideQuotes.withHead("xcomp", withFiniteVerbOutsideQuotes)),
                N.withHeadRelation("nmod|obl").withDependent("case", N.form("als|wie")),
                unlikelyAusklammerable(),
                N.inFormSequence(0, 1, "oder", "nicht"),
                N.inFormSequence(1, "zum?", "beispiel"),
                whPhrase.withHeadRelation("conj").withNextSibling(N.form("nicht")),
                N.form("nicht").withPrevSibling(whPhrase.withHeadRelation("conj")),
                or(N.withPhraseStart(PUNCT), PUNCT)
                        .andNot(anyQuotation.withHead(withFiniteVerbOutsideQuotes)
                                .andNot(N.directlyAfter(dot))),
                N.withHeadRelation("amod").withDependent("case", N.form("als").directlyBeforeHead()),
                N.withHeadRelation("advmod|iobj").withDependent("case", N.form("wie")));

        // An infinitive with an infinitive complement after the finite verb. Clauses with such
        // double infinitives are not reported.
        NodePattern doubleInfinitive = infinitive.withDependent("xcomp", infinitive.after("Finite"));
        // Subjunctive tags. "als" with a subjunctive verb introduces a comparison whose verb stays
        // early, so those clauses are excluded.
        NodePattern konjunktiv = N.pos(".*KJ.*");
        // Directly before a verbal clause head that is not an adjective, or directly before a
        // copula or auxiliary.
        NodePattern beforeVerb = N.directlyBefore(or(GermanTreePatterns.verbalClause.noPos("ADJ.*"), N.withHeadRelation("cop|aux.*")));
        // A separate apostrophe-s token. When the verb before it moves away, it becomes "es".
        NodePattern contractedEs = N.form("['`´’]s");
        // A zu-infinitive with "zu" directly before it. Its head is never moved together with the
        // verb.
        NodePattern zuInf = N.withDependent("mark", N.form("zu").directlyBeforeHead());
        // A form with an inner dot. The lambda gives up when the anchor looks like this.
        NodePattern possibleMisparsedClauseEnd = N.form(".+\\..+");

        // An auxiliary other than the one already marked "Finite".
        NodePattern anotherAux = N.withHeadRelation("aux(:pass)?").andNot(N.alreadyMarkedAs("Finite"));
        // The node carries a clause whose phrase starts right after it. The verb then goes between
        // the node and that clause.
        NodePattern hasDependentClauseAfter = N.markAs("Head").withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
                N.withPhraseStart(N.directlyAfter("Head"))
        );
        // Has a subject or an expletive. For "und" clauses this decides how the continued clause
        // is recognised.
        NodePattern hasSubject = N.withDependent("nsubj(:pass)?|expl");
        // The first alternative covers roots, adverbial, complement and subject clauses, "weil"
        // parataxis and conjuncts starting with a subordinator. It rejects "als" with a
        // subjunctive, root clauses introduced by damit or als, questions introduced by a wh-word
        // or wenn, clauses that govern direct speech, obwohl clauses with an adverbial between
        // conjunction and head, clauses ending in unusual punctuation, and finite verbs before a
        // misparsed clause end or a long nmod chain. The second alternative covers relative
        // clauses.
        return N.markAs("Anchor").andOr(
                or(ROOT, possiblyConj(N.withHeadRelation("a(dv)?cl|ccomp|csubj")),
                        N.withHeadRelation("parataxis").withDependent("mark", N.form("weil")),

                        N.withHead("conj", not(N.withHeadRelation("parataxis"))).withPhraseStart(skipForward(PUNCT, N.pos("KON:UNT")))
                ).andOr(
                        N.withDependent("mark|cc|case|advmod", or(CommonPatterns.firstChildPhrase,
                                N.directlyAfter(comma.inPhrase(N.withHeadRelation("advcl")))).andOr(
                                N.form("weil|dass|daß|wenn|als|obwohl").markAs("Conj"),
                                N.form("damit").markAs("Conj").andNot(N.directlyBefore("Finite")),
                                skipForward(N.form("nur"), whWord.markAs("Conj").withHead(N.alreadyMarkedAs("Anchor"))
                                        .andNot(afterIrgend)
                                        .andOr(
                                                N.noForm("wie"),
                                                beforeVerb.andNot(N.inSentenceWith(N.form("\\?")))
                                        ).andOr(
                                                not(firstToken),
                                                not(N.withHead(ROOT.noDependents("ccomp|parataxis|a(dv)?cl|conj")))
                                        )),
                                N.form("und").markAs("Und").withHead("cc",
                                        N.withHead("conj", N.withDependent("mark", N.markAs("Conj"))).andOr(
                                                not(hasSubject)
                                                        .andNot(N.withPrevSibling(N.afterHead())).and(
                                                                markedNodeMatches("Und", not(N.directlyBeforeHead()))),
                                                hasSubject.withDependent(".*", GermanTreePatterns.verbalClause.afterHead())
                                                        .withNeighbor(-1, N.alreadyMarkedAs("Und"))
                                        ).noDependents("mark", N.form("zu"))
                                                .andNot(CommonPatterns.inParentheses)))),
                        N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withDependent("det",
                                        N.lemma("welch").markAs("Conj").directlyAfter(comma.inPhrase(N.withHeadRelation("ccomp")))))
                                .andNot(N.withDependent("xcomp", N.noDependents("mark", zu)))
                ).andNot(or(konjunktiv, N.withDependent("aux.*|cop", konjunktiv))
                                .and(markedNodeMatches("Conj", N.form("als"))))
                        .andNot(ROOT.and(markedNodeMatches("Conj", N.form("damit|als"))))
                        .andNot(N.withDependent("punct", N.form("[?!]"))
                                .and(markedNodeMatches("Conj", or(GermanTreePatterns.whWord, N.form("wenn")))))
                        .noDependents("parataxis", SemanticRules.directSpeechVerb)
                        .andNot(N.withDependent("advcl", N.between("Conj", "Anchor"))
                                .and(markedNodeMatches("Conj", N.form("obwohl"))))
                        .andNot(N.withNextSibling(N.form("[?!]"))
                                .withDependent("mark|cc|case|advmod", whWord.alreadyMarkedAs("Conj")))
                        .andNot(ROOT.withDependent("mark|cc|case|advmod", whWord.alreadyMarkedAs("Conj").directlyBefore("Finite")).noDependents("ccomp"))
                        .andNot(N.directlyBefore(PUNCT.noForm("[.,?!-]")))
                        .andNot(markedNodeMatches("Finite", or(N.directlyBefore(misparsedClauseEndPrev),
                                multipleNmod)))
                        .noPos(".*ART.*")
                        .message("In einem Nebensatz mit „$Conj“ muss das Verb an letzter Stelle stehen"),
                or(
                        N.withHeadRelation("acl").withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound|det",
                                CommonPatterns.firstChildPhrase.pos("PRO:DEM.*").andNot(N.directlyBefore(N.form("hier")))),
                        N.withHeadRelation("conj").withPhraseStart(N.directlyAfter(N.pos("SUB.*").markAs("NounHead")
                                                .withDependent("det", N.pos(".*:IND:.*")).noDependents(N.afterHead()))
                                        .and(skipForward(PUNCT, skipUp("case|[an]mod", N.markAs("RelativePronoun")))))
                                .and((node, match) -> {
                                    // Both marks come from the conjunct branch. "NounHead" is the
                                    // indefinite noun before the clause, and "RelativePronoun" is
                                    // the word the clause starts with.
                                    var nounHead = match.getMarkedNode("NounHead");
                                    var relativePronoun = match.getMarkedNode("RelativePronoun");
                                    // The number must agree: both singular or both plural.
                                    var numberCompatible = nounHead.hasPos(".*SIN.*") && relativePronoun.hasPos(".*SIN.*")
                                            || nounHead.hasPos(".*PLU.*") && relativePronoun.hasPos(".*PLU.*");
                                    // A relative pronoun that does not agree in number cannot
                                    // refer to this noun, so there is no report.
                                    if (!numberCompatible) return null;
                                    // For plural nouns, number agreement is enough, because gender
                                    // does not show in the plural.
                                    if (nounHead.hasPos(".*PLU.*")) return match;
                                    // A singular noun also needs a shared gender: masculine,
                                    // feminine or neuter on both.
                                    var genderCompatible = (
                                            nounHead.hasPos(".*MAS.*") && relativePronoun.hasPos(".*MAS.*")
                                                    || nounHead.hasPos(".*FEM.*") && relativePronoun.hasPos(".*FEM.*")
                                                    || nounHead.hasPos(".*NEU.*") && relativePronoun.hasPos(".*NEU.*")
                                    );
                                    // Any of the three genders shared is enough; otherwise the
                                    // match is dropped.
                                    return genderCompatible ? match : null;
                                })
                )
                        .withDependent(".*", CommonPatterns.firstChildPhrase.and(N.lemma("der|wo")))
                        .message("In einem Relativsatz muss das Verb an letzter Stelle stehen")
        ).andNot(doubleInfinitive).andOr(
                        N.withDependent(".*", N.after("Finite").andNot(ausklammerable).noHeadRelation("conj")),
                        N.withDependent("cop").after("Finite"),
                        N.after("Finite")
                )
                .andNot(N.withDependent("cc", N.after("Finite")))
                .andNot(N.withDependent("cop").withDependent("case", N.form("wie")))
                .andNot(N.withDependent("advmod", N.withDependent("case", N.form("als")).andNot(N.withNextSibling(N))))
                .andNot(markedNodeMatches("Finite", or(
                        N.noSpaceBefore().directlyAfter(HYPHEN_LIKE_NODE),
                        N.withDependent("punct", anyQuotation))))
                .and((clause, match) -> {
                    // "Finite" was marked by finiteClause earlier in the chain.
                    Node verb = match.getMarkedNode("Finite");
                    // the last dependent that should not follow the finite verb
                    Node anchor = StreamEx.of(Lists.reverse(clause.allDependents()))
                            .findFirst(n -> !ausklammerable.matches(n) || unlikelyAusklammerable().matches(n))
                            .orElse(null);
                    // The anchor may be a heavy prepositional phrase even though ausklammerable
                    // lists such phrases. Without an anchor, or when the anchor carries a trailing
                    // clause whose phrase starts right after the verb, the lambda gives up.
                    if (anchor == null || hasDependentClauseAfter.matches(anchor) && anchor.phraseStart().prevNode() == verb) {
                        return null;
                    }
                    // Picks the insertion point. It is the clause head when the last such
                    // dependent comes before it, the dependent itself when a clause follows it
                    // directly, and otherwise the end of the dependent's phrase.
                    anchor = anchor.isBefore(clause) ? clause : (hasDependentClauseAfter.matches(anchor) ? anchor : anchor.phraseEnd());
                    // Gives up when punctuation lies between the verb and the anchor, or when the
                    // anchor has an inner dot. Quotes, the dot after an abbreviation other than
                    // "z. B.", a dot right after a number, and hyphen-like marks do not count as
                    // punctuation here.
                    if (verb.nextUntil(anchor).anyMatch(PUNCT.andNot(anyQuotation)
                            .andNot(N.directlyAfter(N.pos("ABK.*")
                                    .andNot(N.inFormSequence(0, "z", "\\.", "B", "\\."))))
                            .andNot(dot.directlyAfter(CommonPatterns.withNumberLikeForm).noSpaceBefore())
                            .andNot(HYPHEN_LIKE_NODE)::matches)
                            || possibleMisparsedClauseEnd.matches(anchor))
                        return null;
                    // The verb's old position is emptied; later edits join onto this corrector.
                    NodeCorrector remove = replace(verb, "");
                    // With a clitic "'s" after the verb, removing the verb would leave the clitic
                    // stranded, so the clitic becomes "es".
                    if (contractedEs.matches(verb.nextNode())) remove = remove.join(replace(verb.neighbor(1), "es"));
                    // The text that will be inserted after the anchor; the head or participle may
                    // be put in front of it below.
                    String toInsert = verb.form();
                    // The head carries a participle tag. In that case the head and the finite verb
                    // may have to move as a pair.
                    boolean participle = clause.hasPos("VER:PA2:(SFT|NON)");
                    // A participle head directly before the finite verb moves with it when no
                    // other auxiliary follows the verb. Everything from participle through verb is
                    // cut, and "participle verb" is inserted.
                    if (verb.neighbor(-1).equals(clause) && participle && !anotherAux.matches(verb.neighbor(1))) {
                        toInsert = clause.form() + " " + verb.form();
                        remove = replaceNodes(clause, verb, "");
                    }
                    // In other cases the clause head moves too when it is a separate word, has no
                    // copula, is not a zu-infinitive and is not the anchor. It must also either
                    // have no following auxiliary or auxiliary-sharing conjunct, or be directly
                    // followed by the verb and have an object or oblique after it.
                    if (verb != clause && !clause.hasDependent("cop") && !zuInf.matches(clause) && anchor != clause &&
                            (
                                    clause.allDependents().stream().noneMatch(n -> n.isAfter(clause) && or(auxSharingConj, anotherAux).matches(n))
                                            || clause.nextNode() != null && clause.nextNode().equals(verb) &&
                                            clause.allDependents().stream().anyMatch(n -> n.isAfter(clause) && n.hasHeadRelation("obl|i?obj"))
                            )) {
                        // The head is deleted, placed before the verb in the inserted text, and
                        // added to the report.
                        remove = remove.join(replace(clause, ""));
                        toInsert = clause.form() + " " + toInsert;
                        match = match.withReportedNode(clause);
                    }
                    // No space is added before a separable prefix. In "weil er kommt morgen an"
                    // the anchor is "an", so "kommt" is glued on and the clause reads "weil er
                    // morgen ankommt".
                    if (!anchor.hasHeadRelation("compound:prt")) toInsert = " " + toInsert;
                    // Besides the move, a clause introduced by a wh-word whose phrase ends right
                    // before a verb gets its final "." or "!" replaced with "?".
                    return match.withCorrector(remove.join(insertAfter(anchor, toInsert)));
                }).andOptionally(markedNodeMatches("Conj", whWord.withPhraseEnd(beforeVerb))
                        .and(N.noDependents("parataxis").withDependent("punct", N.form("[.!]").correct(replace("?"))
                                .includeIntoReport().directlyAfter(N.includeIntoReport()))));
    }

    /**
     * Corrects the order of pronoun and noun arguments. The matched node's phrase is moved after
     * the node marked "anchor". For "Ich gebe ihm es" the matched node is "ihm" and the anchor is
     * "es", so the result is "Ich gebe es ihm".
     */
    private static NodePattern verbArgumentOrder() {
        // A dative personal pronoun.
        NodePattern datPronArg = N.pos("PRO:PER:DAT:.*");
        // Runs after every alternative has matched. "anchor" is marked in each alternative.
        NodePattern switchNodes = custom((node, match) -> {
            Node anchor = match.getMarkedNode("anchor");
            // Clears the span from the phrase start to the phrase end of the node, then inserts
            // its text after the anchor, with a space in front.
            return match.withCorrector(replaceNodes(node.phraseStart(), node.phraseEnd(), "")
                    .join(insertAfter(anchor, " " + node.phraseText())));
        });
        // Five cases. An adverb before the dative pronoun object of an imperative. A dative
        // pronoun before an accusative personal pronoun. A demonstrative accusative before a
        // dative pronoun. An indefinite accusative noun before a dative pronoun or a definite
        // dative noun. A dative noun before an accusative personal pronoun.
        return or(
                N.markAs("adverb").includeIntoReport().withHead("advmod", N.onlyPos("VER:IMP.*")
                                .withDependent("obj", datPronArg.directlyAfter(N.alreadyMarkedAs("adverb")).markAs("anchor").includeIntoReport()))
                        .message("Das Personalpronomen steht üblicherweise vor anderen Argumenten"),
                or(
                        datPronArg.markAs("dat").includeIntoReport()
                                .withHead("iobj", N.pos("VER:.*").withDependent("obj", N.pos("PRO:PER:AKK:.*").noPos("PRO:DEM:AKK.*")
                                        .withPrevSibling(N.alreadyMarkedAs("dat")).markAs("anchor").includeIntoReport())),
                        N.pos("PRO:DEM:AKK:.*").directlyAfter(not(PUNCT)).markAs("demAkk").includeIntoReport()
                                .withHead("obj", N.pos("VER:.*").noHeadRelation("acl").withDependent(
                                        "iobj", datPronArg
                                                .withPrevSibling(N.alreadyMarkedAs("demAkk"))
                                                .markAs("anchor").includeIntoReport())),
                        N.pos("SUB:AKK:.*").afterHead().withDependent("det", N.pos("ART:IND:.*")).noDependents(N.afterHead()).markAs("indAkk").includeIntoReport().withHead("obj",
                                N.pos("VER:.*").withDependent("iobj", or(
                                                datPronArg, N.pos("SUB:DAT:.*").afterHead().withDependent("det", N.pos("ART:DEF:.*")))
                                        .withPrevSibling(N.alreadyMarkedAs("indAkk"))
                                        .andNot(N.directlyAfterHead())
                                        .markAs("anchor").includeIntoReport())),
                        N.pos("SUB:DAT:.*").withDependent("det").noDependents(N.afterHead())
                                .markAs("nomDat").includeIntoReport()
                                .withHead("iobj", N.pos("VER:.*").withDependent("obj",
                                        N.pos("PRO:PER:AKK:.*")
                                                .withPrevSibling(N.alreadyMarkedAs("nomDat")).markAs("anchor").includeIntoReport()
                                ))
                ).message(ARGUMENT_ORDER_MSG)
        ).and(switchNodes);
    }

    /**
     * Finds a separable verb left unseparated in a main clause, as in "Der Zug abfährt um 6:44 Uhr
     * ...". The prefix is split off and placed at the end of the clause, and the verb keeps the
     * rest of its form. A final conjunct introduced by a coordinator is handled by
     * correctVerbAndPrefixPlacement.
     */
    private static NodePattern prefixedVerbInMainClause() {
        // A main clause has no wh-phrase, definite article, marker, auxiliary, copula, nmod, appos
        // or dep. It also needs a subject or expletive, or must be a conjunct, or must be a
        // first-person singular present verb with only later or punctuation/discourse/vocative
        // dependents.
        NodePattern looksLikeMainClause = N.noDependents(
                        or(whPhrase, N.pos("ART:DEF.*"), N.withHeadRelation("mark|aux.*|nmod|appos|dep|cop")))
                .andOr(
                        N.withDependent("nsubj(:pass)?|expl"), N.withHeadRelation("conj"),
                        N.pos("VER:1:SIN:PRÄ.*")
                                .withOnlyDependents(or(N.afterHead(),
                                        N.withHeadRelation("punct|discourse|vocative"))));

        // Marks the end of the clause: a clause dependent, or a comma or stronger punctuation.
        NodePattern outsideClauseDependent = or(
                N.withHeadRelation("[cx]comp|csubj|a(dv)?cl|parataxis"), commaOrStronger);
        // The form starts with a separable prefix from the list, followed by at least three more
        // characters. It must be tagged only NEB, or NEB together with an imperative reading, or
        // NEB while being the first token. Participles are excluded.
        return N.form("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).{3,}").includeIntoReport()
                .andOr(
                        N.onlyPos("VER.*NEB"),
                        N.pos("VER.*NEB").andOr(
                                N.pos("VER:IMP.*"),
                                CommonPatterns.firstToken))
                .noPos("PA2:.*")
                .and(CommonPatterns.skipConjUp(looksLikeMainClause.withHeadRelation("parataxis|root")))
                .and(looksLikeMainClause).andOr(N.withDependent("conj", looksLikeMainClause.pos("VER.*")),
                        N.noDependents("conj"))
                .andOr(N.withDependent("nsubj"),
                        N.withHead("conj", N.withDependent("nsubj")),
                        N.pos("VER:1:SIN:PRÄ.*|VER:IMP:SIN"))
                .andNot(N.pos("SUB.*").withDependent("acl").noDependents(
                        "cop|nsubj(:pass)?|i?obj|obl|nmod|compound"))
                .andNot(N.withPrevSibling(N.withHeadRelation("a(dv)?cl|ccomp|csubj")))
                .andNot(N.noDependents(not(PUNCT).afterHead())
                        .withDependent("nsubj", or(N.pos(".*AKK.*"), N.noPos())))
                .andNot(ROOT.withDependent(".*", N.beforeHead().markAs("FirstDependent"))
                        .withDependent(".*", N.beforeHead().andNot(N.alreadyMarkedAs("FirstDependent"))))
                .andNot(insideQuotes).andNot(N.form("hinaus.+").directlyAfter(N.form("darüber")))
                .andNot(
                        ROOT.andOr(
                                N.pos("SUB.*"),
                                CommonPatterns.capitalizedHasPos("SUB.*")
                        ).noDependents()
                ).message(SEPARABLE_VERB_MAIN_CLAUSE).and((verb, match) -> {
                    // Every node of the sentence that comes after the verb.
                    List<Node> nodes = verb.tree().nodes().stream().filter(n -> n.isAfter(verb)).toList();
                    // The first later node that ends the clause, if any.
                    Node clauseEnd = nodes.stream().filter(outsideClauseDependent::matches).findFirst().orElse(null);
                    // With nothing after the verb, the prefix follows the verb directly. With no
                    // boundary found, it goes after the last node. Otherwise it goes after the
                    // node just before the phrase of the boundary.
                    clauseEnd = nodes.isEmpty() ? verb :
                            (clauseEnd == null ? nodes.getLast() : clauseEnd.phraseStart().prevNode());
                    // A boundary phrase with no node before it leaves no place for the prefix.
                    if (clauseEnd == null) return null;

                    // Uses the same regex as the pattern and keeps only its first group. "abfährt"
                    // splits into "ab" and "fährt", so the prefix is "ab".
                    String prefix = verb.lowForm().replaceFirst("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).{3,}", "$1");
                    // Whatever follows the prefix stays on the verb: "fährt".
                    String verbReplacement = verb.lowForm().substring(prefix.length());

                    // A verb that is the last word and a conjunct with its own coordinator takes
                    // the other placement.
                    if (verb.hasHeadRelation("conj") && lastWord.matches(verb) && verb.hasDependent("cc")) {
                        return correctVerbAndPrefixPlacement(verb, match, prefix, verbReplacement);
                    }
                    // The verb loses its prefix, and the prefix is inserted after the clause end.
                    return match.withCorrector(replace(verb, verbReplacement)
                            .join(insertAfter(clauseEnd, " " + prefix)));
                });
    }

    /**
     * Handles the case where the prefix verb is the last word of a coordinated conjunct. It scans
     * forward from the start of the verb's phrase for a coordinator, possibly reached through
     * punctuation, whose next sibling has no conjunct. The verb is replaced by its prefix, and the
     * stem is inserted after that sibling. Returns null when no such coordinator or sibling
     * exists.
     */
    @Nullable
    private static NodeMatch correctVerbAndPrefixPlacement(Node verb, NodeMatch match, String prefix,
                                                           String verbReplacement) {
        // A coordinator whose next sibling has no conjunct, possibly found by going up from a
        // punctuation node.
        NodePattern conjunction = possiblySkipUp(PUNCT, N.withHeadRelation("cc").withNextSibling(N.noDependents("conj")));
        // Only the first matching node from the phrase start onward is used.
        Node ccBoundary = StreamEx.of(verb.phraseStart().forward())
                .filter(conjunction::matches)
                .findFirst()
                .orElse(null);
        // The sibling after the coordinator must exist, because the stem is inserted after it.
        if (ccBoundary != null && ccBoundary.nextSibling() != null) {
            // The verb's position now holds the prefix, and the stem follows the sibling.
            return match.withCorrector(replace(verb, " " + prefix)
                    .join(insertAfter(Objects.requireNonNull(ccBoundary.nextSibling()), " " + verbReplacement))
            );
        }
        // null means the match is dropped.
        return null;
    }

    /**
     * Moves "zu" inside a separable infinitive: "zu aufstehen" becomes "aufzustehen". The
     * infinitive must have "zu" directly before it, must not already contain "zu" or have an
     * auxiliary, and must not start with durch, über, um, unter, voll, wider, hinter, ent or zu.
     */
    private static NodePattern prefixedInfinitivesWithZu() {
        return N.pos("VER.*INF.*").noPos(".*EIZ.*").noForm(".+zu.+")
                .form("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).{3,}")
                .withDependent("mark", zu.directlyBeforeHead())
                .noForm("(durch|über|um|unter|voll|wider|hinter|ent|zu).+").noDependents("aux")
                .message("„Zu“ steht bei Infinitiven mit trennbaren Präfixen zwischen dem Präfix und dem Verbstamm")
                .and((node, match) -> {
                    // The prefix is split off with the same regex as the pattern. "aufstehen"
                    // gives the prefix "auf".
                    String prefix = node.lowForm().replaceFirst("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).{3,}", "$1");
                    // The stem is taken from the original-case form at the prefix length, so it
                    // keeps its original case: "stehen".
                    String stem = node.form().substring(prefix.length());
                    // The stem has to tag as a verb by itself; otherwise the word is not split.
                    if (!node.tree().treeSupport().tagToken(stem).hasPos("VER.*")) return null;
                    // Replaces the span from the preceding "zu" through the verb with prefix +
                    // "zu" + stem.
                    return match.withCorrector(replaceNodes(node.neighbor(-1), node, prefix + "zu" + stem));
                });
    }

    /**
     * Checks wann, wenn and als. "wann" introducing a subordinate clause becomes "wenn". "wenn" in
     * a direct or indirect question becomes "wann". "wenn" for a single past event becomes "als".
     * "als" with a future construction becomes "wenn".
     */
    private static NodePattern wannWennAlsConfusion() {
        // Past forms: a preterite or participle that is not also present or subjunctive II, or an
        // infinitive under a past modal.
        NodePattern pastForm = or(
                N.pos("VER:.*(PRT|PA2).*").noPos(".*(PRÄ|KJ2).*"),
                N.pos("VER:INF:SFT").withDependent("aux", N.pos("VER:MOD.*PRT.*")));
        // Shared corrector for the two cases that turn a word into "wenn".
        Relative toWenn = replace("wenn");
        // "wann" in a relative clause of a noun with "jede/jeder/jedes" becomes "wenn", unless
        // "(auch) immer" follows or the noun's head has a ZUS or wh modifier. "immer wann" gets
        // "wenn", or "wann immer" when "wann" has no conjunct. "wenn" becomes "wann" in a root
        // ending in "?", as the first word of a clause with "?", or under "wissen" in a question.
        // "wenn" becomes "als" for a past adverbial clause with a one-time cue. "als" becomes
        // "wenn" with present "werden" plus an infinitive, except before "ob".
        return or(
                N.form("wann").andOr(
                        N.withHead("mark|advmod", N.withHead("acl", N.withDependent("det", N.form("jede[rs]?")))
                                .andNot(N.withHead(N.withDependent("advmod", or(N.pos("ZUS"), whPhrase))))
                        ).andNot(N.directlyBefore(possiblySkipUp(N.form("auch"), N.form("immer")))).correct(toWenn)
                                .message(WANN_WENN_MSG),
                        directlyAfterImmer.message(IMMER_WENN_WANN_MSG).correct(toWenn)
                                .andOptionally(N.noDependents("conj")
                                        .correct(replaceNodes(neighbor(-1), anchor(), "wann immer")))
                ),
                N.form("wenn")
                        .andOr(
                                or(
                                        ROOT.withPhraseEnd(N.form("\\?")),
                                        firstInPhraseAfterCommasOrConj.withHead("mark|advmod", N.withDependent("punct", N.form("\\?"))).directlyBeforeHead(),
                                        N.withHead("mark", N.withHead("ccomp", ROOT.withPhraseEnd(N.form("\\?")).lemma("wissen"))
                                                        .noDependents("advmod", N.form("nun")))
                                                .andNot(N.directlyAfter(N.withHeadRelation("cc")))
                                ).correct(replace("wann")).message(WENN_WANN_MSG),
                                N.withHead("mark",
                                        or(pastForm,
                                                N.withDependent("cop", pastForm),
                                                N.pos("VER:INF:NON").withDependent("aux", pastForm)
                                        ).withHead("advcl", pastForm)
                                                .andNot(N.withDependent("xcomp", N.directlyAfter(N.form("zu"))))
                                                .noDependents("advmod", N.form("immer"))
                                                .noDependents("aux(:pass)?", N.pos(".*KJ2.*"))
                                                .andOr(
                                                        N.withDependent("obl", or(
                                                                or(SemanticRules.timeUnit, N.form("Uhr|Mal")).withDependent("case", N.form("vor")),
                                                                N.inFormSequence(2, "das", "eine", "Mal"),
                                                                N.withDependent("amod", N.lemma("(aller){0,2}?(erste|letzte)"))
                                                        )),
                                                        N.form("alt").directlyAfter(N.form("Jahre?")),
                                                        N.withDependent("advmod", SemanticRules.gesternLike),
                                                        N.onlyPos("SUB.*").withDependent("cop").withDependent(
                                                                "nsubj", or(
                                                                        N.pos("PRO.*"),
                                                                        N.withDependent("det(:poss)?", N.noPos(".*IND.*"))))
                                                )
                                ).message("Bei einmaligen Ereignissen oder längeren Zeiträumen in der Vergangenheit verwenden Sie „als“")
                                        .correct(replace("als"))
                        ),

                N.form("als").markAs("Als")
                        .withHead("mark", N.pos("VER:INF.*").withDependent("aux", N.lemma("werden").pos("VER.*PRÄ.*"))
                                .withDependent("nsubj")
                                .withHead("advcl", N.noPos("ADV:MOD|ADJ.*KOM.*")))
                        .andNot(N.directlyBefore(N.form("ob"))).correct(toWenn).message(ALS_WENN_MSG)
        );
    }

    /**
     * Distinguishes "das" from "dass" in both directions. A "das" that introduces a clause becomes
     * "dass" (or "sodass" after "so"), with a comma added where needed. In "das dass" the two
     * words are swapped. A "dass" that cannot introduce its clause becomes "das".
     */
    private static NodePattern dasDassConfusion() {
        // A "das" directly after als, statt, kaum, außer, ohne or so. The anchor is "das".
        NodePattern alsDasEtc = N.inFormSequence(1, "als|statt|kaum|außer|ohne|so", "das");
        // A comma goes before a new "dass" unless it is the first token, follows one of the words
        // above, or follows punctuation, an emoji or a coordinator.
        NodePattern needCommaBefore = not(firstToken).andNot(alsDasEtc)
                .andNot(N.directlyAfter(or(CommonPatterns.punctOrEmoji, N.withHeadRelation("cc"))));
        // A first-person predicate, either itself or through its copula or auxiliary. A "dass"
        // clause whose predicate and head are both first person is not turned into "das", and the
        // same holds for the second person.
        NodePattern firstPersonPredicate = or(
                N.pos("VER:(MOD:)?1.*"), N.withDependent("cop|aux.*", N.pos("VER:(MOD:)?1.*")));
        NodePattern secondPersonPredicate = or(
                N.pos("VER:(MOD:)?2.*"), N.withDependent("cop|aux.*", N.pos("VER:(MOD:)?2.*")));
        // "das" becomes "dass" when it is the clause marker. It also does so when it is the
        // subject or object of a relative-like clause after a singular non-neuter noun or a
        // negation, with "Sinn machen/ergeben", after a "da-" adverb, as the determiner of a noun
        // that cannot be neuter singular, or after als, statt and the others. "das dass" becomes
        // "dass das". "dass" becomes "das" in one of two situations. One is that its clause lacks
        // an argument "das" could fill. The other is that "dass" itself is the root or attaches as
        // subject, object, oblique or determiner.
        return or(
                N.form("das").includeIntoReport().markAs("das").andOr(
                        or(
                                firstInPhraseAfterCommasOrConj.andOr(
                                        N.withHead("mark", or(
                                                ROOT,
                                                skipConjUp(N.withHeadRelation("ccomp|csubj")),
                                                N.withHead("conj", N.withHeadRelation("ccomp").withDependent("mark", N.form("dass?"))),
                                                N.withDependent("nsubj.*").withHeadRelation("acl")
                                        ).markAs("Clause")),
                                        N.withHead("obj|nsubj.*", or(
                                                N.withDependent("nsubj.*").andNot(CommonPatterns.severalDependents("nsubj.*"))
                                                        .withHead("acl", or(
                                                                N.pos("NEG"),
                                                                N.pos("SUB.*SIN.*")
                                                                        .noPos(".*:NEU.*")
                                                                        .noDependents("det", N.pos(".*AKK:SIN:NEU.*"))
                                                                        .noDependents("flat|conj")
                                                                        .directlyBefore("das")
                                                        )).markAs("Clause"),
                                                N.withHead("acl", or(
                                                        N.form("Sinn").withHead("nsubj|obj", N.form("macht|ergibt")),
                                                        N.form("macht|ergibt").withDependent("nsubj|obj", N.form("Sinn"))
                                                )).markAs("Clause")
                                        )),
                                        N.withHead(N.markAs("Clause")).directlyAfter(skipBack(PUNCT,
                                                N.form("da.+").pos("ZUS").withHead("advmod", clause
                                                        .withDependent("ccomp|acl", N.alreadyMarkedAs("Clause")))
                                        ))),

                                N.withHead("det", firstInPhraseAfterCommasOrConj.noPos("(SUB|ADJ):(NOM|AKK):SIN:NEU.*").noDependents("case").withHead(or(
                                        N.withHead("conj", N.withHeadRelation("ccomp").withDependent("mark", N.form("dass?"))),
                                        N.withHeadRelation("parataxis|acl|csubj.*")
                                                .withDependent("nsubj.*")
                                                .noPos(".*EIZ.*")
                                                .noDependents("mark")
                                                .noDependents("cop|aux.*", N.beforeHead())
                                                .andOr(N.noDependents(".*", not(N.withHeadRelation("punct|cop|aux.*")).afterHead()).withPhraseStart(or(not(PUNCT), N.form(","))),
                                                        N.withHead(N.withDependent("xcomp", N.pos("ADJ:PRD:GRU"))))
                                ).markAs("Clause"))),

                                alsDasEtc.withHead(
                                        or(
                                                N.withHeadRelation("advcl"),
                                                N.withHead("acl", not(N.pos("SUB.*")))
                                        ).markAs("Clause")
                                ).noHeadRelation("det")
                        ).and((node, match) -> {
                            // The word before "das", checked for "so" further down.
                            Node prev = node.prevNode();
                            // "Clause" is marked in every branch that reaches this lambda.
                            Node dassClause = match.getMarkedNode("Clause");
                            // Stays null when no comma change is needed.
                            NodeCorrector punctuationCorrector = null;
                            // A clause that needs a coordination comma gets one before its start,
                            // but only when no punctuation surrounds that start.
                            if (needCoordinationComma.matches(dassClause)) {
                                Node clauseStart = dassClause.phraseStart();
                                if (PunctuationRules.noPunctAroundBefore.matches(clauseStart)) {
                                    // Chooses between a comma and an opening form through
                                    // commaOrOpening.
                                    punctuationCorrector = CommaLicense.addCommaBefore(clauseStart, commaOrOpening);
                                }
                            } else if (PunctuationRules.needSubordinationComma.matches(dassClause)) {
                                // A clause that needs subordination commas has its first range
                                // wrapped in commas. When neither kind is needed, the comma goes
                                // before "das" if needCommaBefore holds.
                                NodeRange range = getNodeRangesForSubordinationComma(dassClause).getFirst();
                                punctuationCorrector = CommaLicense.getCorrectorForSurroundWithCommas(range,
                                        commaOrOpening, commaOrClosing);
                            } else if (needCommaBefore.matches(node)) {
                                punctuationCorrector = CommaLicense.addCommaBefore(node, commaOrOpening);
                            }
                            // -1 means there is no punctuation change. A text range never contains
                            // a negative offset.
                            int punctChangeStart = punctuationCorrector == null ? -1 : punctuationCorrector.calcChangeRange().start();
                            // "so das" is merged into "sodass" only when the comma edit starts
                            // neither inside nor at an edge of the span from "so" to "das". If a
                            // comma has to go before "das", only "das" becomes "dass".
                            NodeCorrector dassCorrector = prev != null && prev.hasForm("so") &&
                                    !new TextRange(prev.startOffset(), node.endOffset()).containsInclusive(punctChangeStart) ?
                                    replaceNodes(prev, node, "sodass") : replace(node, "dass");

                            // The word change and the comma change form one correction.
                            return match.withCorrector(dassCorrector.join(punctuationCorrector));
                        }),

                        N.directlyBefore(N.form("dass")).correct(replace("dass").join(replace(NodePointer.neighbor(1), "das")))
                ),
                N.form("dass").markAs("Dass")
                        .andOr(
                                N.noDependents(PUNCT),
                                ROOT
                        ).andOr(
                                N.withHead(
                                        or(
                                                N.pos("VER.*"),
                                                N.withDependent(".*", N.pos(".*AUX.*"))
                                        )
                                                .andOr(ROOT, N.withHeadRelation("acl|ccomp|csubj"))
                                                .andOr(
                                                        N.noDependents("nsubj.*", not(N.alreadyMarkedAs("Dass")))
                                                                .noDependents(".*", N.withDependent("nsubj.*"))
                                                                .andOr(
                                                                        not(N.withOnlyDependents(or(N.beforeHead(),
                                                                                PUNCT,
                                                                                N.withHeadRelation("aux(:pass)?")))),
                                                                        N.withDependent("mark", N.form("zu").directlyBeforeHead()),
                                                                        N.withOnlyDependents(N.withHeadRelation("mark|cop(:pass)?|punct")),
                                                                        N.withHead(or(
                                                                                N.pos("(SUB|PRO:DEM).*"),
                                                                                N.withDependent("nsubj(:pass)?|ob[jl]|iobj|nmod", AgreementSet.misparsedRelHead.onlyPos("(SUB|PRO:DEM).*"))
                                                                        ))
                                                                )
                                                                .noDependents("iobj", reflexiveProEndsWithEs)
                                                                .andNot(firstPersonPredicate.withHead(firstPersonPredicate))
                                                                .andNot(secondPersonPredicate.withHead(secondPersonPredicate)),
                                                        N.withDependent("nsubj.*", not(N.alreadyMarkedAs("Dass")).pos("SUB:NOM:SIN:NEU")
                                                                        .directlyAfter("Dass").markAs("NSubj"))
                                                                .noDependents(N.beforeHead()
                                                                        .andNot(or(N.alreadyMarkedAs("Dass"), N.alreadyMarkedAs("NSubj")))),
                                                        N.withHead("acl", ROOT.pos("SUB.*").andNot(clause)
                                                                .directlyBefore(skipForward(PUNCT, N.alreadyMarkedAs("Dass")))),
                                                        N.withDependent(".*", N.pos(".*AUX.*").directlyAfter("Dass"))
                                                                .noDependents("nsubj(:pass)?", N.pos("(SUB|EIG|PRO).*")),
                                                        N.withOnlyDependents(or(N.alreadyMarkedAs("Dass"), PUNCT, N.afterHead())).andOr(
                                                                N.noDependents("nsubj(:pass)?"),
                                                                N.noDependents("obj"),
                                                                N.withDependent("nsubj(:pass)?|obj", N.alreadyMarkedAs("Dass"))
                                                        )
                                                )
                                                .noDependents("csubj|expl|orphan", not(N.alreadyMarkedAs("Dass")))
                                                .noDependents("xcomp", N.withDependent("mark", N.form("zu")))
                                                .noDependents(".*", whPhrase)
                                                .andNot(or(N.noPos(), N.pos("PA2.*"))
                                                        .andOr(
                                                                N.withDependent("aux:pass").noDependents("nsubj:pass", N.alreadyMarkedAs("Dass")),
                                                                N.noDependents("aux.*")
                                                        ))
                                                .andNot(N.withHead(N.withDependent("a(dv)?mod", or(
                                                        N.form("so"),
                                                        N.withDependent("advmod", N.form("so"))))))),
                                N.withHeadRelation("root|nsubj.*|i?obj|obl|det"),
                                N.withHead("mark", or(
                                        N.withHeadRelation("xcomp"),
                                        N.withHead("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
                                                        N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
                                                .noDependents("nsubj(:pass)?|csubj|aux:pass|expl")))
                        ).correct(replace("das"))
        ).message(DAS_DASS_MSG);
    }

    /**
     * An apostrophe stuck to a preceding verb, pronoun or conjunction stands for a missing "es".
     * "Wie geht' dir?" is offered "geht's", with "s" added after the apostrophe, or "geht es",
     * with the apostrophe replaced by " es". Opening apostrophes are excluded, and so are words
     * before it tagged SFT.
     */
    private static NodePattern missingEsAfterApos() {
        // The apostrophe must follow the word without a space.
        return N.form("['`´’]").noSpaceBefore()
                .andNot(GermanTreePatterns.afterOpeningApos)
                .includeIntoReport().directlyAfter(N.pos("(KON|VER|PRO).*")
                        .andOr(
                                ROOT,
                                N.withHead("aux(:pass)?|nsubj|mark", N.withHeadRelation(
                                        "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root"))
                        ).noPos(".*SFT")
                        .includeIntoReport()
                ).andOr(
                        N.withHeadRelation("nsubj|det|obj"),
                        N.withHead("punct", or(
                                N.noDependents("nsubj(:pass)?"),
                                N.withDependent("nsubj", or(
                                        N.directlyBeforeHead(),
                                        N.directlyBefore(N.withHeadRelation("aux"))
                                )))
                        )
                )
                .correct(NodeCorrector.insertAfter("s"))
                .correct(NodeCorrector.replace(" es"))
                .message(MISSING_ES_MSG);
    }

    /**
     * "geht ist" without a subject on "geht": the "ist" (neighbor 1) is replaced with "es", giving
     * "geht es".
     */
    private static NodePattern missingEsSubject() {
        // The sequence is anchored at "geht", so the report and the subject check are on that
        // word.
        return N.inFormSequence(0, "geht", "ist")
                .withNeighbor(1, N.correct(replace("es")))
                .noDependents("nsubj(:pass)?")
                .message("Fehlt ein Subjekt?");
    }

    /**
     * Reports superlatives of adjectives that cannot be compared, such as "optimalste" or
     * "einzigste", and suggests the base form or "best-". One branch covers absolute adjectives
     * from a fixed list. The other covers compounds that start with best, schnellst, meist,
     * geeignet or geringst and end like a superlative. Quoted words are skipped.
     */
    private static NodePattern adjWithoutSuperlative() {
        // Prefixes that already hold a superlative and are joined to a second adjective.
        String prefixes = "best|schnellst|meist|geeignet|geringst";
        // Superlative endings: an optional e, an optional s, then "te" and an optional inflection
        // letter, covering -ste, -este, -sten and -esten.
        String endings = "e?s?te[nmrs]?";
        // Every report includes the adjective. An "am" attached as advmod or case is marked "Am"
        // when present.
        NodePattern common = N.includeIntoReport()
                .withOptionalDependent("advmod|case", N.form("am").markAs("Am"));

        // Branch one needs a listed stem plus an ending, a form ending in einzig or eckig,
        // "erstklassig", or "nächstmöglichst". Verbs and words attached as aux are excluded.
        return or(
                or(
                        N.form("(.*(einzig|eckig)|erstklassig)" + endings),
                        N.form("nächstmöglichst.*"),
                        N.form("(total|perfekt|minimal|entscheidend|ideal|kein|golden|hölzern|stumm|" +
                                "leblos|voll(kommen|endet)|steinreich|mordsschwer|knochentrocken|" +
                                "blitzschnell|butterweich|halb|ganz|schwanger|voll|rund|leichenblass|" +
                                "giftgrün|eiskalt|letzt|optimal|lauwärm|kinderlos|absolut|heutig|dortig|" +
                                "entscheiden|leer|falsch|unnahbar|tot|(schrift|münd|wört)lich|ledig|" +
                                "sterblich|nackt|maximal|unvergleichbar|fertig|gleich)" + endings).and(common)
                ).noPos("VER.*")
                        .noHeadRelation("aux")
                        .and((node, match) -> {
                            // null unless the superlative has an "am".
                            Node am = match.findMarkedNode("Am");
                            // Removes the first "st" or "est" and keeps the ending, so
                            // "optimalste" becomes "optimale". "erstklassig" and "nächstmöglich"
                            // already contain "st", so their patterns remove only the "st" after
                            // "klassig" or "möglich".
                            String basicFormWithEnding = node.hasForm("erstklassig.*") ?
                                    node.lowForm().replaceFirst("(.*klassig)st(.*)", "$1$2")
                                    : (node.hasForm("nächstmöglich.*") ? node.lowForm().replaceFirst("(.*möglich)st(.*)", "$1$2") :
                                    node.lowForm().replaceFirst("e?st(.*)", "$1"));
                            // The greedy group cuts at the last "st": "einzigsten" gives "einzig",
                            // the form used after dropping "am".
                            String basicFormNoEnding = node.lowForm().replaceFirst("(.*)st.*", "$1");
                            // Keeps the ending after the last "st" and prefixes "best":
                            // "optimalste" gives "beste".
                            String optimalToBest = node.lowForm().replaceFirst(".*st(.*)", "best$1");
                            NodeCorrector insertBasicFormWithEnding = replace(node, basicFormWithEnding);
                            NodeCorrector insertBasicFormNoEnding = replace(node, basicFormNoEnding);
                            Node head = node.head();
                            // An attributive "optimal..." on an argument noun or root gets two
                            // corrections: "optimale" and "beste".
                            if (node.hasHeadRelation("amod") && head != null && head.hasHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root") &&
                                    node.hasForm("optimal.*")) {
                                // Both corrections attach to the same match as alternatives.
                                return match.withCorrector(insertBasicFormWithEnding).withCorrector(replace(node, optimalToBest));
                            } else if (node.hasHeadRelation("root|advmod") && am != null) {
                                // Predicative or adverbial use with "am" removes "am" and uses the
                                // bare stem: "am einzigsten" becomes "einzig".
                                match = match.withCorrector(insertBasicFormNoEnding.join(replace(am, "")));
                                // For "optimal", "am" is kept and "besten" is offered, giving "am
                                // besten".
                                if (node.hasForm("optimal.*")) {
                                    // Das ist am optimalsten. -> Das ist am besten
                                    return match.withCorrector(replace(node, optimalToBest));
                                }
                                return match;
                            } else {
                                // Any other use keeps the inflection and drops only the
                                // superlative suffix.
                                return match.withCorrector(insertBasicFormWithEnding);
                            }
                        }),
                N.form("(" + prefixes + ").*(ste?[nmrs]?)$")
                        .and(common)
                        .and((node, match) -> {
                            // Splits off the prefix: in "bestmöglichste" the first part is "best".
                            String firstPart = node.lowForm().replaceFirst("(" + prefixes + ").*", "$1");
                            // The rest after the prefix: "möglichste".
                            String secondPart = node.lowForm().substring(firstPart.length());
                            Node am = match.findMarkedNode("Am");
                            // A single determiner on the adjective, if any. The geeignet case
                            // reuses it.
                            Node det = node.findSingleDependent("det.*");
                            // "geeignet..." is rewritten with "am besten".
                            if (node.hasForm("geeignet.*")) {
                                // With the adjective as root and "am" or a determiner present, the
                                // form is turned into "besten geeignet".
                                if (node.hasHeadRelation("root") && (am != null || det != null)) {
                                    NodeCorrector geeignetToBest = replace(node, " besten " + firstPart);
                                    // With "am" already present, only the word changes. Otherwise
                                    // the determiner becomes "am".
                                    return am != null ? match.withCorrector(geeignetToBest) :
                                            match.withCorrector(geeignetToBest.join(replace(det, "am")));
                                }
                                // The rest with its first "st" removed: "geeignetste" gives
                                // "geeignet" plus "e".
                                String newAdj = firstPart + secondPart.replaceFirst("st(.*)", "$1");
                                // Offered as "am besten geeignete".
                                return match.withCorrector(replace(node, " am besten " + newAdj));
                            }
                            // Removes the first "st", "est", "s" or "es" and everything from
                            // there, keeping what follows. "möglichste" gives "mögliche".
                            String removeSuffix = secondPart.replaceFirst("e?st?(.*)", "$1");
                            // An adjective or adverbial with "am" drops "am" and cuts at the last
                            // "st": "am bestmöglichsten" becomes "bestmöglich".
                            if ((node.hasPos("ADJ.*") || node.hasHeadRelation("advmod")) && am != null) {
                                String newAdj = node.lowForm().replaceFirst("(.*)st.*", "$1");
                                return match.withCorrector(removeNode(am).join(replace(node, newAdj)));
                            } else {
                                // The prefix plus the shortened rest: "bestmöglichste" becomes
                                // "bestmögliche".
                                String newAdvmod = firstPart + removeSuffix;
                                // The joined form is used only if it tags as an adjective.
                                if (node.tree().treeSupport().tagToken(newAdvmod).hasPos("ADJ.*")) {
                                    return match.withCorrector(replace(node, newAdvmod));
                                } else if (node.tree().treeSupport().tagToken(secondPart).hasPos("ADJ.*|PA1.*")) {
                                    String newAdj = secondPart.replaceFirst("st(.*)", "$1");
                                    return match.withCorrector(replace(node, firstPart + newAdj));
                                } else {
                                    // As a last try, the first "s" of the rest is dropped, and the
                                    // result is used only if it tags as a past participle.
                                    String newAdj = secondPart.replaceFirst("s(.*)", "$1");
                                    if (node.tree().treeSupport().tagToken(newAdj).hasPos("PA2.*")) {
                                        return match.withCorrector(replace(node, firstPart + newAdj));
                                    }
                                }
                            }
                            // No candidate tagged as it should, so there is no report.
                            return null;
                        })).andNot(CommonPatterns.quotedWord)
                .message("Der Superlativ „$_“ ist im Standarddeutschen unüblich");
    }

    /**
     * Moves a genitive that stands before its noun after it. For "die Heimatlandes Traditionen",
     * "Heimatlandes" is deleted and the genitive article with "Heimatlandes" is inserted after
     * "Traditionen", giving "die Traditionen des Heimatlandes". Three shapes are matched: a
     * genitive-like form directly before its head, a dative or genitive with a possessive before a
     * second possessive, and an uppercase abbreviation with "s".
     */
    private static NodePattern genitiveFormBeforeHead() {
        // A possessive determiner directly before its noun, marked "PossPron".
        NodePattern withPossessivePronoun = N.withDependent("det:poss", N.directlyBeforeHead().markAs("PossPron"));
        // The first shape needs the genitive-like word to end in "s" and stand directly before its
        // head. Proper-noun idioms, "um ... willen", labelled entities other than MISC, and
        // English word pairs are excluded.
        return or(
                // des Freundes Mutter
                N.form(".*s").directlyBeforeHead().markAs("GenNoun")
                        .withHead(possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")).markAs("Head")
                                .andOptionally(N.withDependent("det", N.directlyBefore(N.alreadyMarkedAs("GenNoun")))))
                        .andOr(
                                N.withHeadRelation("nmod").and(withPossessivePronoun),
                                N.withHeadRelation("compound|nmod").pos("SUB.*GEN.*").noDependents()
                        ).noForm("Gottes|Fangs")
                        .andNot(N.inFormSequence(0, ".*s", "willen"))
                        .andNot(N.label(".*").noLabel("MISC"))
                        .andNot(GermanTreePatterns.englishWord.directlyBefore(GermanTreePatterns.englishWord)),

                or(
                        N.pos(".*GEN.*"),
                        N.onlyPos(".*DAT.*").withNextSibling(N.withHeadRelation("nsubj"))
                )
                        .withHeadRelation("iobj")
                        .and(withPossessivePronoun).markAs("GenNoun")
                        .withNextSibling(N.pos("SUB.*").markAs("Head")
                                .withDependent("det:poss", N.directlyBeforeHead().markAs("SecondPossPron")))
                        .directlyBefore(N.alreadyMarkedAs("SecondPossPron")),

                N.formCaseSensitive("\\p{Lu}+s")
                        .andOr(N.pos("SUB:GEN.*"), N.label("ORGANIZATION|PRODUCT"))
                        .withDependent("appos|flat", N.pos("SUB.*").directlyAfterHead().markAs("Head"))
        ).andNot(WordSeparation.severalMisc).and(
                custom((genNoun, match) -> {
                    // "Head" is marked in every shape. The possessive marks are optional.
                    Node head = match.getMarkedNode("Head");
                    Node possPron = match.findMarkedNode("PossPron");
                    Node secondPossPron = match.findMarkedNode("SecondPossPron");
                    TreeSupport support = genNoun.tree().treeSupport();
                    // Base form of the genitive noun, without its genitive ending.
                    String baseForm = getBaseForm(genNoun);
                    // An all-uppercase base is treated as an abbreviation.
                    if (baseForm.matches("\\p{Lu}+")) return abbrGenitiveConstructions(genNoun, match, baseForm);
                    // The base must tag as a noun.
                    if (!support.tagToken(baseForm).hasPos("SUB.*")) return null;
                    // Agreement data for the head. Without it the match is dropped.
                    AgreementSet headSet = AgreementSet.create(head);
                    if (headSet == null) return null;
                    // Gender and number of the head are chosen by StyleRules. They pick its
                    // definite article.
                    AgreementSet.Gender headGender = StyleRules.pickGender(head);
                    AgreementSet.Number headNumber = StyleRules.pickNumber(head, headSet);

                    // The cases the head can have here. Each one yields one article variant.
                    FeatureRestriction<Case> cases = AgreementSet.calcPossibleCases(head);

                    List<String> articleVariants = new ArrayList<>();
                    for (Case caze : cases.allowed()) {
                        String articleHead = Articles.getDefArticleForm(head, caze, headNumber, headGender);
                        // When any case has no article form, the match is returned without a
                        // correction.
                        if (articleHead == null) return match;
                        articleVariants.add(articleHead);
                    }

                    // A genitive noun with no agreement data and no tag at all, whose base form
                    // tags as feminine singular, goes to the feminine-noun handler.
                    AgreementSet genNounSet = AgreementSet.create(genNoun);
                    if (genNounSet == null && !genNoun.hasPos(".*") && support.tagToken(baseForm).hasPos(".*SIN:FEM")) {
                        return makeGenitiveWithFemaleNouns(genNoun, match, possPron, articleVariants, head, baseForm);
                    }

                    // Other nouns without agreement data are dropped.
                    if (genNounSet == null) return null;
                    AgreementSet.Gender gender = StyleRules.pickGender(genNoun);
                    AgreementSet.Number number = StyleRules.pickNumber(genNoun, genNounSet);

                    // The definite genitive article for the genitive noun, e.g. "des".
                    String genArticle = Articles.getDefArticleForm(genNoun, Case.GEN, number, gender);
                    // Without an article the match is still reported, but without a correction.
                    if (genArticle == null) return match;

                    // A second possessive must fit the possessor: "ihr..." for a feminine or
                    // plural noun, "sein..." for a masculine or neuter one. Otherwise the match is
                    // dropped.
                    if (secondPossPron != null && !(
                            (gender == AgreementSet.Gender.FEM || number == AgreementSet.Number.PLU) && secondPossPron.hasForm("ihr.*")
                                    || (gender == AgreementSet.Gender.MAS || gender == AgreementSet.Gender.NEU) && secondPossPron.hasForm("sein.*")
                    )) return null;

                    // Standard correction: insert " article genitive" after the head and delete
                    // the genitive noun.
                    NodeCorrector insertArticleAndRelocateGenitive = insertAfter(head, " " + genArticle + " " + genNoun.form()).join(removeNode(genNoun));
                    String genitiveAfterHead = "Setzen Sie „" + genNoun.form() + "“ nach „" + head.form() + "“";
                    String obsoletMsg = genitiveAfterHead + ", da die vorangestellte Genitivform veraltet ist";

                    // When the word before the genitive noun is not a det, corrections are built
                    // per article variant.
                    if (genNoun.prevNode() != null && !genNoun.prevNode().hasHeadRelation("det")) {
                        // The genitive form of the base noun, synthesized with the number and
                        // gender chosen above.
                        List<String> genitiveAttribute = support.synthesize(baseForm, baseForm, "SUB.*", "SUB:GEN:" + number + ":" + gender);
                        List<String> synthProns = null;
                        if (possPron != null) {
                            // Base of the possessive: the last "e" and an optional r, s, m or n
                            // are removed, so "meinem" gives "mein".
                            String baseFormPron = possPron.lowForm().replaceAll("(.*)e[rsmn]?", "$1");
                            // Genitive forms of that possessive for the number and gender of the
                            // genitive noun. Without any, the match is returned uncorrected.
                            synthProns = support.synthesize(baseFormPron, baseFormPron, "PRO:POS:.*(BEG|STV)", "PRO:POS:GEN:" + number + ":" + gender + ":.*");
                            if (synthProns.isEmpty()) return match;
                        }
                        for (String variant : articleVariants) {
                            if (possPron != null) {
                                // The article for the head's case goes in, unless a fused
                                // preposition comes right before the possessive; then nothing is
                                // inserted.
                                var articleOrPrep = possPron.prevNode() != null && anyFusedPreposition.matches(possPron.neighbor(-1)) ? "" :
                                        variant;
                                // The span to replace ends at the second possessive when there is
                                // one, otherwise at the genitive noun.
                                var endBoundary = secondPossPron != null ? secondPossPron : genNoun;
                                for (String pron : synthProns) {
                                    // One correction per article variant and synthesized pronoun.
                                    // The span becomes the article, and "pronoun genitive" follows
                                    // the head.
                                    match = match.withCorrector(replaceNodes(possPron, endBoundary, articleOrPrep)
                                            .join(insertAfter(head, " " + pron + " " + genitiveAttribute.getFirst())));
                                }
                            } else {
                                // With no possessive, the article goes before the head and the
                                // standard relocation follows.
                                match = match.withCorrector(insertBefore(head, variant + " ").join(insertArticleAndRelocateGenitive));
                            }
                        }
                        // Animate genitive nouns without a second possessive get the message
                        // calling the preposed genitive outdated. All others get the message
                        // calling it colloquial.
                        String message = SemanticRules.animate.matches(genNoun) && secondPossPron == null ? obsoletMsg :
                                genitiveAfterHead + ", um die umgangssprachliche Genitivform zu vermeiden";
                        return match.withMessage(message);
                    }
                    // After a determiner, only the standard relocation is used, with the outdated
                    // or standard-language message.
                    return match.withCorrector(insertArticleAndRelocateGenitive).withMessage(SemanticRules.animate.matches(genNoun) ?
                            obsoletMsg : genitiveAfterHead + ", um den Satz standardsprachlich zu halten");
                }));
    }
    /**
     * Handles a feminine genitive noun that has a possessive. Its base form is placed after the
     * head with the genitive possessive. The span from the word before the noun through the noun
     * becomes the article. Without a possessive, or with nothing before the noun, it returns null.
     */
    private static NodeMatch makeGenitiveWithFemaleNouns(Node genNoun, NodeMatch match, Node possPron, List<String> articleVariants, Node head, String baseForm) {
        if (possPron != null && genNoun.prevNode() != null) {
            // The possessive base is derived as in the main lambda: "meine" gives "mein".
            String baseFormPron = possPron.lowForm().replaceAll("(.*)e[rsmn]?", "$1");
            // The possessive forms are fixed to feminine singular genitive.
            List<String> synthProns = genNoun.tree().treeSupport().synthesize(baseFormPron, baseFormPron, "PRO:POS:.*(BEG|STV)", "PRO:POS:GEN:SIN:FEM:.*");
            // Without such forms the match is returned uncorrected.
            if (synthProns.isEmpty()) return match;
            // only the first article variant is used
            for (String variant : articleVariants) {
                for (String pron : synthProns) {
                    // The head is followed by "pronoun base". The word before the noun through the
                    // noun become the article.
                    match = match.withCorrector(insertAfter(head, " " + pron + " " + baseForm)
                            .join(replaceNodes(genNoun.prevNode(), genNoun, variant + " ")));
                }
                return match.withMessage("Setzen Sie „" + baseForm + "“ nach „" +
                        head.form() + "“, um die umgangssprachliche Genitivform zu vermeiden");
            }
        }
        return null;
    }

    /**
     * Derives the noun's base form. A final "s" is cut, and an all-uppercase rest is returned at
     * once. If the rest does not tag as a nominative singular noun, one more character is cut.
     * "Heimatlandes" first gives "Heimatlande", and then "Heimatland" unless "Heimatlande" tags as
     * such a noun. Forms without a final "s" come back unchanged.
     */
    private static String getBaseForm(Node genNoun) {
        String baseForm = genNoun.form();
        if (genNoun.form().endsWith("s")) {
            baseForm = genNoun.form().substring(0, genNoun.form().length() - 1);
            if (baseForm.matches("\\p{Lu}+")) return baseForm;
            boolean candidate = genNoun.tree().treeSupport().tagToken(baseForm).hasPos("SUB:NOM:SIN.*");
            // The second cut removes the "e" of an "-es" ending.
            baseForm = candidate ? baseForm : baseForm.substring(0, baseForm.length() - 1);
        }
        return baseForm;
    }

    /**
     * For an uppercase form with "s" before the next token, e.g. "ABCs Tochter", offers "Tochter
     * der ABC" or "Tochter des ABC", plus the compound "ABC-Tochter". The next token is taken as
     * the head.
     */
    private static NodeMatch abbrGenitiveConstructions(Node genNoun, NodeMatch match, String nounWithoutEs) {
        String next = genNoun.neighbor(1).form();
        // Feminine singular or any plural takes "der", and neuter or masculine singular takes
        // "des". With no such tag, no article version is offered.
        String article = genNoun.hasPos(".*SIN:FEM|.*PLU.*") ? "der" : (genNoun.hasPos(".*SIN:(NEU|MAS)") ? "des" : null);
        if (article != null) {
            match = match.withCorrector(replaceNodes(genNoun, genNoun.neighbor(1),
                    next + " " + article + " " + nounWithoutEs));
        }
        // The hyphenated compound is offered in every case, after the article version when there
        // is one.
        return match.withCorrector(replaceNodes(genNoun, genNoun.neighbor(1), nounWithoutEs + "-" + next)).
                withMessage("Verwenden Sie „-“ oder setzen Sie die Genitivform „" +
                        nounWithoutEs + "“ nach „" + next + "“");
    }
}
