/*
 * Builds the German spelling-confusion rules that are matched against the parsed dependency tree
 * of a sentence. rules() lists each PatternRule with an identifier, German title and description,
 * a supplier that builds its NodePattern, and examples. Most factories below combine small
 * patterns with or, andOr and andNot; each part is guarded by head relations, dependents, tags or
 * neighbouring forms and ends in a correction and a message. typoReplacement and
 * typoRegexReplacement supply most of the corrections, and static patterns such as noun,
 * secondPlRoot and numbers are shared between factories. similarWordConfusion gathers the largest
 * group, and spellOut and spellOutOrdinalNumbers serve the number rules.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.common.PunctuationTypos;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.romanNumeral;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.de.Articles.abstractNouns;
import static ai.grazie.rules.de.Case.accDatPreposition;
import static ai.grazie.rules.de.Case.datPreposition;
import static ai.grazie.rules.de.GermanParameters.VARIANT;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.LemmaChanges.changeOwnVerbLemma;
import static ai.grazie.rules.de.LemmaChanges.changeSameGenderNounLemma;
import static ai.grazie.rules.de.RecommendedSpelling.embeddedEnglishInGerman;
import static ai.grazie.rules.de.SemanticRules.animate;
import static ai.grazie.rules.de.SemanticRules.timeUnit;
import static ai.grazie.rules.de.SemanticRules.units;
import static ai.grazie.rules.de.WordSeparation.withDependentsDetCaseAmod;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Defines the patterns of the spelling errors
 * <p>
 * German spelling rules for commonly confused word forms and fixed phrases.
 * <p>
 * Spelling-confusion rules for German. Every pattern here is built once into static constants or
 * assembled per call in similarWordConfusion, and only reads the dependency tree it is matched
 * against.
 * <p>
 * German spelling rules for commonly confused words.
 */
class SpellingRules {
  /**
   * Matches the token "to". similarWordConfusion builds toZuInfinitive from it and suggests "zu"
   * when "to" is the mark of an infinitive that follows it directly.
   */
  static final NodePattern to = NodePattern.N.form("to");

    private static final String USE_OF_CONVENTIONAL_FORM_MSG = "Möchten Sie eine konventionelle Form der Standardsprache verwenden?";
    private static final String ALWAYS_ADVERB_MSG = "ist immer ein Adverb und kann sich nicht auf Sachen oder Personen beziehen";

    /**
     * Matches a dative or accusative pronoun with an s glued on, such as "mirs", "dirs", "euchs"
     * or "sichs". contractionEs accepts it as an object or indirect object, and whether the stem
     * is tagged PRO:REF then decides if "es" goes before or after the pronoun.
     */
    static final NodePattern reflexiveProEndsWithEs =
            NodePattern.N.form("([md]ir|euch|sich)s");

  /**
   * Matches "lehr", "lehre" and "lehren". wrongLetter rewrites them to "leer…" when the word is a
   * copula root not tagged as a noun, an attribute or numeral modifier, or in the beforeNounHasAux
   * position.
   */
  static final NodePattern lehr = NodePattern.N.form("lehr(en?)?");

  /**
   * Any token whose tag starts with SUB. It is reused for head, neighbour and sibling checks in
   * many patterns below.
   */
  static final NodePattern noun = NodePattern.N.pos("SUB.*");

  /**
   * A root that sits directly before a noun, has an auxiliary dependent and has no object. The
   * lehr alternative in wrongLetter uses it as one of its contexts.
   */
  static final NodePattern beforeNounHasAux =
    NodePattern.ROOT.directlyBefore(noun).withDependent("aux").noDependents("obj");

    /**
     * Marks the accusative reflexive pronoun object as "Refl", so later steps such as the lambda
     * in gewohntGewoehnt can remove exactly that node.
     */
    private static final NodePattern withReflexivePronoun = NodePattern.N.withDependent("obj", ReflexivePronouns.accReflexivPronomen.markAs("Refl"));
    /**
     * This and the next pattern look for an "an" complement of the verb, either as the adverb
     * "daran" or as an oblique with the preposition "an". gewohntGewoehnt uses them to choose
     * between "gewohnt" and "gewöhnt".
     */
    private static final NodePattern withDaran = NodePattern.N.withDependent("advmod|dep", NodePattern.N.form("daran"));
    private static final NodePattern withOblWithCaseAn = NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("an")));

    /**
     * Works in two directions. A form of lemma "gewohnen" with a reflexive object plus a particle
     * (ein, ab, an, aus, um), an "an" oblique or "daran" becomes "gewöhn…", so "gewohnt" →
     * "gewöhnt". Bare "gewöhnt" with no zu-infinitive, no "an" complement and no reflexive becomes
     * "gewohnt". A reflexive "gewöhnt" whose auxiliary is "sein" gets two separate corrections
     * from the lambda below.
     */
    private static final NodePattern gewohntGewoehnt = NodePattern.or(
            NodePattern.N.lemma("gewohn(en?|s?t)").and(withReflexivePronoun).andOr(
                    NodePattern.N.withDependent("compound:prt", NodePattern.N.form("ein|a[bn]|aus|um")),
                    withOblWithCaseAn,
                    withDaran
            ).and(typoRegexReplacement("gewohn(.*)", "gewöhn$1")),
            NodePattern.N.form("gewöhnt").andOr(
                    NodePattern.N.noDependents("xcomp", NodePattern.N.withDependent("mark", NodePattern.N.form("zu")))
                            .andNot(withOblWithCaseAn).andNot(withDaran).andNot(withReflexivePronoun)
                            .and(typoReplacement("gewohnt")),
                    withReflexivePronoun.withDependent("aux(:pass)?", NodePattern.N.lemma("sein").and((node, match) -> {
                        // The reflexive was marked by withReflexivePronoun earlier in the same
                        // pattern, so getMarkedNode finds it here. Here node is the "sein"
                        // auxiliary, not the participle.
                        Node refl = match.getMarkedNode("Refl");
                        // Adds two independent correctors: removing the pronoun, for the state
                        // reading, or changing the auxiliary's lemma to "haben" while the pronoun
                        // stays, for the process reading. These match the two halves of the
                        // message.
                        return match.withCorrector(NodeCorrector.removeNode(refl)).withCorrector(LemmaChanges.changeOwnVerbLemma("haben").corrector(node));
                    })).message("Wenn ein Zustand gemeint ist, entfernen Sie „$Refl“; bei einem Prozess wird „haben“ verwendet")
            )
    );

  /**
   * Matches "als" or "wie" whose head's head is not tagged as a noun. The "frühe" → "früher" rule
   * in missingLetter requires it as the case dependent.
   */
  static final NodePattern comparisonNotNounHead = NodePattern.N.form("als|wie").withHead(NodePattern.N.withHead(NodePattern.N.noPos("SUB.*")));

    /**
     * Compounds ending in "bänke" or "bänken" whose first part names a storage or institution
     * sense. bankStorageVsSeat rewrites these to the "banken" plural.
     */
    private static final NodePattern bankStorageCompound = NodePattern.N.form(".*(Daten|(Zentr|Nation)al|(Information|Geschäft|Genossenschaft)s|Kredit|Depot|[KC]ommerz|Reiffeisen|Filial|Noten|Gen|Immobilien|Direkt|Investment|Blut|Gewebe|Organ|Sprach)bänken?");
    /**
     * Compounds ending in "banke" or "banken" whose first part names a seat. For these the plural
     * takes the umlaut.
     */
    private static final NodePattern bankSeatCompound = NodePattern.N.form(".*(Sitz|Fenster|Park|Wald|Garten|Baum|Sonnen|Ruhe|Bier|Schul|Werk|Umkleide|Hocker|Trainer|Spieler|Zuschauer|Mitfahrer|Klapp|Holz|Metall)banken?");

    /**
     * Trace: "Datenbänken" matches the first branch, and regexReplace "(.*)bänken?" → "$1banken"
     * gives "Datenbanken". "Parkbanken" matches a seat compound, and "(.*)banke(.*)" → "$1bänke$2"
     * gives "Parkbänken". Sand, gravel and ballast compounds share the seat correction but carry
     * their own message.
     */
    private static final NodePattern bankStorageVsSeat = NodePattern.or(
            bankStorageCompound.message("Im Sinne von „Speicherort“ lautet der Plural „Banken“; bei Sitzmöbeln dagegen „Bänke“")
                    .correct(NodeCorrector.regexReplace("(.*)bänken?", "$1banken")),

            NodePattern.or(
                    bankSeatCompound.message("Im Sinne von „Sitzmöbel“ lautet der Plural „Bänke“; bei Speicherort dagegen „Banken“"),
                    NodePattern.N.form(".*(Sand|Kies|Schotter)banken?").message("Im Sinne von „Ablagerungen im Wasser“ lautet der Plural „Bänke“")
            ).correct(NodeCorrector.regexReplace("(.*)banke(.*)", "$1bänke$2"))
    );

    /**
     * The lemma of "genießen" in either the ß or the ss spelling. unlikelyCafeKaffee() uses it as
     * the verb head.
     */
    private static final NodePattern geniessen = NodePattern.N.lemma("genie(ß|ss)en");

    /**
     * Covers spellings of both "Café" and "Kaffee": c or k, then "af", then either "é" or an
     * optional f with one or two e. So "cafe", "kaffe", "kafee" and "cafee" all match.
     */
    private static final NodePattern cafeKaffee = NodePattern.N.form("[ck]af(é|f?ee?)");

    /**
     * Marks a "Predicate" node in one of three places: the head for which the word is object or
     * subject, an adjective attached to the word, or, for an "in/im/ins" phrase, the object-less
     * verb it is an oblique of. The final lambda keeps the match only when SemCompatibility rates
     * the word and that predicate as Unlikely. unlikelyCafeKaffee() then checks whether the other
     * word would be rated Likely.
     */
    static final NodePattern unlikelyCafeKaffee = cafeKaffee.andOr(
            NodePattern.N.withHead("obj|nsubj", NodePattern.N.markAs("Predicate")),
            NodePattern.N.withDependent("amod", NodePattern.N.markAs("Predicate")),
            NodePattern.N.withDependent("case", NodePattern.N.form("i(ns?|m)")).and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("obl").withHead(NodePattern.N.noDependents("obj").markAs("Predicate"))))
    ).and((node, match) -> SemCompatibility.getCompatibility(node, match.getMarkedNode("Predicate")) == SemCompatibility.Unlikely ? match : null);

    /**
     * Finds "a" followed by "la", anchored on "a", highlights both tokens and replaces "a" with
     * "à". The match is skipped when the word is a flat dependent of a head that also has a
     * PERSON-labelled flat dependent, that is, when it is part of a name.
     */
    private static final NodePattern aLaPreposition = NodePattern.N.inFormSequence(0, "a", "la").reportEverythingTouched().inCloudTree()
            .andNot(NodePattern.N.withHead("flat", NodePattern.N.withDependent("flat", NodePattern.N.label("PERSON"))))
            .correct(NodeCorrector.replace("à"));

    /**
     * Forms of "ausdrucken", or of "drucken" with the particle "aus", that take a reflexive or
     * "Gefühl" object are read as "ausdrücken". A zu-infinitive becomes "auszudrücken" and a past
     * participle becomes "ausgedrückt". Any other form only swaps "dru" for "drü", so "druckt" →
     * "drückt" in the separated verb.
     */
    private static final NodePattern sichAusdruecken = NodePattern.or(
                    NodePattern.N.lemma("ausdrucken"),
                    NodePattern.N.lemma("drucken").withDependent("compound:prt", NodePattern.N.form("aus"))
            ).withDependent("obj|expl.*", NodePattern.or(ReflexivePronouns.accReflexivPronomen, NodePattern.N.lemma("Gefühl")))
            .message("Meinten Sie „sich ausdrücken“?")
            .andOr(
                    NodePattern.N.pos("VER:EIZ.*").correct(NodeCorrector.replace("auszudrücken")),
                    NodePattern.N.pos("VER:PA2.*").correct(NodeCorrector.replace("ausgedrückt")),
                    NodePattern.N.correct(NodeCorrector.regexReplace("dru(.*)", "drü$1"))
            );

    /**
     * A single MultiWordSpelling over the German known-phrase list, shared by MISSING_DIACRITICS
     * through diacriticPattern and by MULTI_WORD through nonDiacriticPattern. popularTypo
     * registers "zu", "zum" and "zur" against "für". allowTypoFixes receives the listed forms and
     * contexts, including "im/in/ins" only when it does not directly follow a labelled token.
     */
    private static final MultiWordSpelling multiWord = new MultiWordSpelling(KnownPhrases.forLanguage(Language.GERMAN))
            .popularTypo("zu[mr]?", "für")
            .allowTypoFixes(NodePattern.N.form("Beginns|Kantor|Theresas?|Till|Winkel|Mühlheim|Roth?enburg|Stil|Uhrzeiten|Koma|allgemein|zu[mr]?|(halb|gütlich|friedlich)en|für|wieder|Bärbock|Trainer|Adams|Stie?l?le|weite[mn]|Muse|Capuccino"),
                    NodePattern.N.formCaseSensitive("Fick"),
                    NodePattern.N.form("Ressourcen").withDependent("compound|amod", NodePattern.N.form("Human")),
                    NodePattern.N.form("i(m|ns?)").andNot(NodePattern.N.directlyAfter(NodePattern.N.label(".+"))));

    /**
     * Messages handed to multiWord.diacriticPattern: this one for a single word, the next for a
     * phrase.
     */
    private static final String DIACRITIC_WORD_MSG = "Dieses Wort wird mit diakritischen Zeichen geschrieben";
    private static final String DIACRITIC_PHRASE_MSG = "Diese Phrase wird mit diakritischen Zeichen geschrieben";
    
    /**
     * Returns the rules in list order. Each PatternRule gets a supplier, a lambda or method
     * reference, rather than a built pattern, so building the pattern happens when PatternRule
     * calls the supplier. OldSpelling, DigraphNormalization and WordSeparation contribute their
     * own Rule objects to the same list.
     */
    static List<Rule> rules() {
        // List.of gives an unmodifiable list. The Cyrillic rule passes its foreign-letter class as
        // a regex of escaped code points. COMMON_TYPOS maps the keyboard neighbours "+", "?", "#"
        // and "," to "ü", "ß", "ä" and "m", and adds the beta and question-mark checks. MULTI_WORD
        // removes matches on several case-sensitive forms and sequences, such as "au pair" and
        // "einmal in", before reporting. Rules that call enableInFlatTrees are also enabled in
        // flat trees.
        return List.of(
                OldSpelling.rule(),
                new Rule.PatternRule(
                        "Spelling.LATIN_CYRILLIC_CONFUSION",
                        "Verwechslung lateinischer und kyrillischer Buchstaben",
                        "Ein Buchstabe gehört zu einem anderen Alphabet.", null,
                        () -> CommonPatterns.latinCyrillicConfusion("Lateinischer", "Kyrillischer", " Buchstabe „%s“ in „%s“", "[\u0430-\u044f\u0451\u0456\u0457]", null),
                        new Example("<b>I\u0441h</b> habe Hunger.", "<b>Ich</b> habe Hunger.")
                ).enableInFlatTrees(),
                new Rule.PatternRule(
                        "Spelling.MISPLACED_SPACE",
                        "Falsch gesetztes Leerzeichen",
                        "Ein Leerzeichen ist unnötig oder an der falschen Stelle.", null,
                        () -> CommonPatterns.misplacedSpace("Meinten Sie „%s“?", NodePattern.or(
                                GermanTreePatterns.englishWord.andOr(
                                        NodePattern.N.form(".{4,}"),
                                        NodePattern.N.withNextSibling(GermanTreePatterns.englishWord.withNextSibling(GermanTreePatterns.englishWord))
                                ),
                                GermanTreePatterns.nonLatinLetterWord,
                                CommonPatterns.lowercasedHasPos(".*"),
                                WordSeparation.zigfach
                        )),
                        new Example("Auf dem Flughafen <b>wa res</b> warm.", "Auf dem Flughafen <b>war es</b> warm.")
                ).enableInFlatTrees(),
                new Rule.PatternRule(
                        "Spelling.SIMILAR_WORD_CONFUSION",
                        "Leicht verwechselbare Wörter",
                        "Laut- bzw. schriftbildähnliche Wörter werden leicht verwechselt.", null,
                        SpellingRules::similarWordConfusion,
                        new Example("Er ist <b>seid</b> letzte Woche bei uns.", "Er ist <b>seit</b> letzte Woche bei uns.")
                ),
                new DigraphNormalization(),
                new Rule.PatternRule(
                        "Spelling.CONTRACTION_ES",
                        "Auslassen von Buchstaben",
                        "Standardsprachlich gilt die Form mit Apostroph oder die vollständige Form.", null,
                        SpellingRules::contractionEs,
                        new Example("Hier <b>gehts</b> zur Bewerbung.", "Hier <b>geht’s</b> zur Bewerbung.", "Hier <b>geht es</b> zur Bewerbung.")
                ),
                new Rule.PatternRule(
                        "Spelling.MISSING_DIACRITICS",
                        "Diakritische Zeichen in Fremdwörtern",
                        "Einige Fremdwörter behalten im Deutschen ein diakritisches Zeichen.", null,
                        () -> NodePattern.or(phrasesWithDiacritics(), multiWord.diacriticPattern(DIACRITIC_WORD_MSG, DIACRITIC_PHRASE_MSG), wordsWithDiacritics(), aLaPreposition.message("„à la“ wird mit einem diakritischen Zeichen geschrieben")),
                        new Example("Viele Bauten der <b>Belle Epoche</b> zerfallen.", "Viele Bauten der <b>Belle Époche</b> zerfallen.")
                ).enableInFlatTrees(),
                new Rule.PatternRule(
                        "Spelling.COMMON_TYPOS",
                        "Häufige Tippfehler",
                        "Verwechslung von Buchstaben mit anderen Symbolen, die auf der Tastatur nahe beieinander liegen.", null,
                        () -> NodePattern.or(PunctuationTypos.findCommonTypos("Meinten Sie „%s“?", Map.of("+", "ü", "?", "ß", "#", "ä", ",", "m"), "de"), eszettVsBeta(), questionMarkInCompounds()),
                        new Example("Sie müssen nicht <b>au?er</b> Acht gelassen werden.", "Sie müssen nicht <b>außer</b> Acht gelassen werden.")
                ).enableInFlatTrees(),
                new Rule.PatternRule(
                        "Spelling.PROPER_NAMES",
                        "Rechtschreibung von Eigennamen",
                        "Großschreibung- und Tippfehler in Eigennamen.", null,
                        SpellingRules::properNames,
                        new Example("Welche <b>MarkDown</b>-Variante verwenden Sie?", "Welche <b>Markdown</b>-Variante verwenden Sie?"),
                        new Example("Die <b>Kantorsche</b> Paarungsfunktion", "Die <b>Cantorsche</b> Paarungsfunktion")
                ).enableInFlatTrees(),
                WordSeparation.rule(),
                new Rule.PatternRule(
                        "Spelling.MULTI_WORD",
                        "Rechtschreibung bei mehreren Wörtern",
                        "Großschreibung- und Tippfehler in verschiedenen Ausdrücken, die aus mehreren Wörtern bestehen.", null,
                        () -> multiWord.nonDiacriticPattern("Meinten Sie „%s“?", "Die Standardschreibweise ist „%s“")
                                .andNot(NodePattern.N.formCaseSensitive("Cappuccio").andOr(NodePattern.N.label("PERSON"), NodePattern.N.inFlatTree()))
                                .andNot(NodePattern.N.formCaseSensitive("au").directlyBefore(NodePattern.N.formCaseSensitive("pair")))
                                .andNot(NodePattern.N.formCaseSensitive("Apple").directlyBefore(NodePattern.N.formCaseSensitive("Daily")))
                                .noForm("pods?")
                                .andNot(NodePattern.N.formCaseSensitive("Macs|Phone|Watches|[mM]acros"))
                                .andNot(NodePattern.N.inFormSequence(0, 1, "einmal", "in|eine?")),
                        new Example("Ich wohne in <b>Garmisch Partenkirchen</b>.", "Ich wohne in <b>Garmisch-Partenkirchen</b>.")
                ).enableInFlatTrees(),
                new Rule.PatternRule(
                        "Spelling.NUMBERS_AS_COMPOUND_PART",
                        "Ausschreibung von Zahlen in Komposita",
                        "Zahlen in Komposita ausschreiben.", null,
                        () -> NodePattern.or(spellOutNumbersEinhalb(), spellOutOrdinalKlaessler()),
                        new Example("Meine sind jetzt <b>20einhalb</b> Wochen alt.", "Meine sind jetzt <b>20,5</b> Wochen alt."),
                        new Example("Die <b>1.</b> Klässler lernen viel.", "Die <b>Erstklässler</b> lernen viel.")
                )
        );
    }

    /**
     * Replaces a Greek beta typed instead of sharp s. The "ß" candidate is tried first. If the
     * spellchecker rejects it, "ss" is tried, and the match is dropped when that fails too.
     * Example: "Straβe" → "Straße", with a message ending in „ß“.
     */
    private static NodePattern eszettVsBeta() {
        // Capitals, then a beta, then optional capitals. It picks out all-caps words, which get
        // "SS" instead of "ß".
        NodePattern upperCaseWithBeta = NodePattern.N.formCaseSensitive("\\p{Lu}+\u03b2\\p{Lu}*");
        // The form must contain a beta among letters, umlauts or ß. noPos() limits the pattern to
        // tokens the tagger has no tag for.
        return NodePattern.N.form("[ÄÜÖäüöß\u03b2\\w]+\u03b2[ÄÜÖäüöß\u03b2\\w]*").withSubstringHint("\u03b2").noPos().and((node, match) -> {
            String replacement = node.form().replaceAll("\u03b2", "ß");
            String message = "Der griechische Buchstabe „\u03b2“ anstelle von ";
            // A rejected "ß" candidate falls back to the "ss" spelling, and the message is changed
            // to match.
            if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
                replacement = node.form().replaceAll("\u03b2", "ss");
                message += "„ss“";
                // Returning null drops the match, so nothing is suggested when neither candidate
                // is a known word.
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) return null;
            } else if (upperCaseWithBeta.matches(node)) {
                replacement = node.form().replaceAll("\u03b2", "SS");
                message += "„SS“";
                if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) return null;
            } else {
                message += "„ß“";
            }
            // The corrector is created through batchCapable under the key "eszettVsBeta". The
            // message built in the branches above is attached last.
            return match.withCorrector(NodeCorrector.replace(node, replacement).batchCapable("eszettVsBeta"))
                    .enableAutoFix()
                    .withMessage(message);
        });
    }

  /**
   * Finds a question mark with no space on either side, after a noun, adjective, English word or
   * abbreviation and before a letter word, and highlights all touched tokens. In the first
   * alternative, the spellchecker accepts the left part, "ss" and the right part as one word. In
   * the second, the question mark stands for a hyphen: before a lowercase word, or between a
   * compound dependent (or flat head) and its head marked "End".
   */
  private static NodePattern questionMarkInCompounds() {
    NodePattern questionMark = NodePattern.N.form("\\?").noSpaceAround();
    NodePattern leftCompound = NodePattern.or(
      NodePattern.N.pos("(SUB|ADJ).*"),
      GermanTreePatterns.englishWord,
      WordSeparation.abbrAsPartOfCompound
    );

    return questionMark.directlyAfter(leftCompound).directlyBefore(CommonPatterns.letterWord).reportEverythingTouched()
      .andOr(
        NodePattern.custom((node, m) -> {
          // Neighbours -1 and 1 are the parts around the question mark, which the directlyAfter
          // and directlyBefore conditions above guarantee. For parts "L" and "R" the candidate is
          // "LssR".
          String left = node.neighbor(-1).form();
          String right = node.neighbor(1).form();
          String compound = left + "ss" + right;

          // Only an accepted candidate is offered. The three tokens are replaced by the joined
          // word, so the question mark disappears.
          if (node.tree().treeSupport().isAcceptedBySpellchecker(compound))
            return m.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node.neighbor(1), compound))
              .withMessage("Meinten Sie „" + compound + "“?");

          // Null rejects this alternative for the current match.
          return null;
        }),
        NodePattern.or(
          NodePattern.N.directlyBefore(CommonPatterns.lowerCase),
          NodePattern.N
            .directlyAfterHead()
            .directlyAfter(NodePattern.or(
              NodePattern.N.withHead("compound", NodePattern.N.markAs("End")),
              NodePattern.N.withDependent("flat", NodePattern.N.markAs("End"))
            ))
            .directlyBefore(NodePattern.N.alreadyMarkedAs("End"))
        ).and(typoReplacement("-"))
      );
  }

  /**
   * Collects proper-name corrections in two groups. The multi-token group covers scientists,
   * places, two personal names, a company and two brand patterns; the other group covers single
   * words. Inside this method the local multiWord shadows the static field of the same name. Most
   * entries require context, such as neighbouring words, a head relation or a label, before they
   * offer a replacement.
   */
  private static NodePattern properNames() {
    // Scientist surnames misspelled with k, tz or one l. Each is accepted only near a word that
    // points to the person: a preceding "Mathematiker", a following "Medaille", or a head noun
    // such as "Funktion", "Regel", "Gesetz" or "Paradoxon". Trace: "Kantorsche Funktion" → regex
    // "k(.+)" → "C$1" → "Cantorsche".
    NodePattern famousScientists = NodePattern.or(
      NodePattern.or(
        NodePattern.N.lemma("kantor")
          .andOr(NodePattern.N.directlyAfter(NodePattern.N.form("mathematikers?")),
            NodePattern.N.directlyBefore(CommonPatterns.skipForward(NodePattern.PUNCT,
              NodePattern.N.lemma("medaille"))
            )
          ),
        NodePattern.N.form("kantorsche[mnsr]?")
          .directlyBefore(NodePattern.N.lemma(
            "antinomie|diagonal(verfahren|argument)|diskontinuum|.*funktion|menge(nlehre)?|paradoxie"
          ))
      ).and(typoRegexReplacement("k(.+)", "C$1")),

      NodePattern.N.form("leibnitz").andOr(
        NodePattern.N.directlyAfter(NodePattern.N.form("philosoph(en)?")),
        NodePattern.N.directlyBefore(CommonPatterns.skipForward(NodePattern.PUNCT,
          NodePattern.N.lemma(".*keks")
        ))
      ).and(typoReplacement("Leibniz")),

      NodePattern.N.form("leibnitzsche[mnsr]?")
        .and(typoRegexReplacement("leibnitzsch(.+)", "Leibnizsch$1")),

      NodePattern.N.form("lentz").withHead("nmod", NodePattern.N.lemma("regel|gesetz"))
        .and(typoReplacement("lentz", "Lenz")),
      NodePattern.N.form("lentz['`´’]?sche[mnsr]?").withHead("amod", NodePattern.N.lemma("regel|gesetz"))
        .and(typoRegexReplacement("lent(.+)", "Len$1")),

      NodePattern.N.form("ru(sell|ssel)sche[mnsr]?")
        .withHead("amod", NodePattern.N.form("antinomie|paradoxon|analyse|typ(hierachie|entheorie)|klasse"))
        .and(typoRegexReplacement("russ?ell?(.+)", "Russell$1"))
    );

    // Prepositions after which the bare place name should take an article. The node is marked
    // "Preposition" so the Ukraine lambda can read its case tags.
    NodePattern preposition = NodePattern
      .N.form("au[sf]|in|nach|für|mit|gegen(über)?|über|an|um|zwischen|seit|zu(gunsten)?|von")
      .markAs("Preposition");
    // Place-name corrections. "Ukraina" after a preposition with no determiner also gets an
    // article; other "Ukraina…" forms only swap the ending, unless a word like "Wort" or "Name"
    // comes before. "Sud"/"Sued" before a spaceless hyphen and its place head becomes "Süd", and
    // is joined into one word when the token two places on is a country: "Sud-Korea" → "Südkorea".
    // Mexico, Bulgaria, Lybien and Meissener (outside Swiss texts) are respelled in nominal roles.
    // Two town names are corrected only together with their distinguishing neighbour.
    NodePattern toponyms = NodePattern.or(
      // Ukraine
      NodePattern.N.form("Ukraina.*").andOr(
        NodePattern.N.form("Ukraina").andOr(
          NodePattern.N.withDependent("case", preposition).noDependents("det:poss").noDependents("det"),
          NodePattern.N.directlyAfter(preposition)
        )
          .and((node, m) -> {
            // The preposition was marked by the preposition pattern, whether it matched as the
            // case dependent or as the token directly before.
            Node prep = m.getMarkedNode("Preposition");
            // A preposition tagged for dative but not accusative takes " der"; anything else takes
            // " die". If "aus" carries only dative readings, "aus Ukraina" becomes "aus der
            // Ukraine". A preposition with both readings, such as "in", yields "in die Ukraine".
            String article = prep.hasPos(".*DAT.*") && !prep.hasPos(".*AKK.*") ? " der" : " die";

            // A single joined corrector replaces the name and inserts the article after the
            // preposition, so both edits are applied together.
            return m.withCorrector(
              NodeCorrector.replace(node, "Ukraine")
                .join(NodeCorrector.insertAfter(prep, article))
            );
          })
          .message("Die Standardschreibweise ist „Ukraine“"),
        typoRegexReplacement("Ukraina(.*)", "Ukraine$1")
      ).andNot(NodePattern.N.inFormSequence(1, new String[]{"Wort|Begriff|Name|Slava", "Ukraina"})),

      // Süd-
      NodePattern.N.form("Sue?d").withHead("compound",
        NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION")
        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
        .markAs("Head")
      ).directlyBefore(
        CommonPatterns.HYPHEN_LIKE_NODE.noSpaceAround().directlyBefore(
          NodePattern.N.alreadyMarkedAs("Head")
        )
      ).andOr(
        NodePattern.N.withNeighbor(2,
          NodePattern.N.pos("EIG.*COU")
            .message("Meinten Sie „Süd-“?")
            .correct(NodeCorrector.replaceNodes(
              NodePointer.neighbor(-2), NodePointer.anchor(),
              n -> List.of("Süd" + n.anchor().lowForm())
            ))
        ),
        typoReplacement("Süd")
      ),

      // Mexiko
      NodePattern.N.form("Mexicos?")
        .label("GEO_POLITICAL_ENTITY")
        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|appos")
        .noDependents("flat(:name)?|appos|compound")
        .and(typoRegexReplacement("Mexico(.*)", "Mexiko$1")),

      // Bulgarien
      NodePattern.N.form("Bulgarias?")
        .label("GEO_POLITICAL_ENTITY")
        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .andNot(CommonPatterns.quotedWord)
        .andNot(NodePattern.N.withDependent("flat|appos|compound", NodePattern.N.noPos()))
        .andNot(NodePattern.N.withHead("nmod", GermanTreePatterns.englishWord.noPos()))
        .and(typoRegexReplacement("Bulgaria(.*)", "Bulgarien$1")),

      // Mülheim an der Ruhr
      NodePattern
        .N.inFormSequence(0, new String[]{"mühlheim", "/", "ruhr"})
        .and(typoReplacement("Mülheim")),
      // Rotenburg (Wümme)
      NodePattern
        .N.form("rothenburg").withDependent("appos", NodePattern.N.form("wümme"))
        .and(typoReplacement("Rotenburg")),

      // Libyen
      NodePattern
        .N.form("Lybi(ens?|sch(e[rnms]?)?|er([sn]|in(nen)?)?)")
        .and(typoRegexReplacement("Lybi(.*)", "Liby$1")),

      // Meißener
      NodePattern
        .N.form("Meissenern?").andNot(GermanParameters.VARIANT.withValue("CH"))
        .inCloudTree().noHeadRelation("amod")
        .and(typoRegexReplacement("Meissener(.*)", "Meißener$1")),

      // West‑ or Ost-Berlin
      NodePattern
        .N.inFormSequence(0, new String[]{"West|Ost", "Berlins?"})
        .and((node, m) -> {
          String withHyphen = node.form() + "-" + node.neighbor(1).form();     // West-Berlin(s)
          String jointSpelling = node.form() + node.neighbor(1).lowForm();     // Westberlin(s)

          // Offers the joined spelling first and the hyphenated one second, and the message names
          // only the first. For "Ost Berlins", lowercasing the second part gives "Ostberlins", and
          // the hyphenated variant is "Ost-Berlins".
          return m.withCorrector(NodeCorrector.replaceNodes(
              node, node.neighbor(1),
              jointSpelling,
              withHyphen
            ))
            .withMessage("Meinten Sie „" + jointSpelling + "“?");
        })
    );

    // Anchored on the second token. Its regex keeps any trailing s after the surname and puts the
    // full corrected name in its place. The preceding first-name token is replaced with the empty
    // string in the same joined edit, so two tokens become one corrected name.
    NodePattern politicians = NodePattern.N.inFormSequence(1, new String[]{"Manuel", "macrons?"})
      .message("Meinten Sie „Emmanuel Macron“?")
      .correct(
        NodeCorrector.regexReplace("macron(.*)", "Emmanuel Macron$1")
          .join(NodeCorrector.replace(NodePointer.neighbor(-1), ""))
      );

    // Uses the same two-token technique for another name: the surname token carries the whole
    // corrected name, and the first token is emptied.
    NodePattern artists = NodePattern.N.inFormSequence(1, new String[]{"Sofia", "Lorens?"})
      .message("Meinten Sie „Sophia Loren“?")
      .correct(
        NodeCorrector.regexReplace("Loren(.*)", "Sophia Loren$1")
          .join(NodeCorrector.replace(NodePointer.neighbor(-1), ""))
      );

    // Two tokens, the first in one of four spellings allowed by "J?unit[iy]" and the second
    // "Media", are replaced by a single company name.
    NodePattern companies = NodePattern.N.inFormSequence(0, new String[]{"J?unit[iy]", "Media"})
      .message("Meinten Sie „Unitymedia“?")
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "Unitymedia"));

    // Reuses a shared ProperNames pattern and only attaches a German message; the next pattern
    // does the same.
    NodePattern fritzbox = ProperNames.fixFritzProducts.message(
      "Die Produkte der Marke FRITZ! werden mit einem Ausrufezeichen geschrieben"
    );

    NodePattern openAi = ProperNames.openAI.message(
      "Meinen Sie das Unternehmen „OpenAI“?"
    );

    // The local multiWord is the or of all multi-token groups above. It is independent of the
    // static MultiWordSpelling field.
    NodePattern multiWord = NodePattern.or(famousScientists, toponyms, politicians, artists, companies, fritzbox, openAi);

    // Single-token names: two places, a landmark, markup and image format names, a product prefix,
    // Google product names and language names written with "-sprache". Markup names are uppercased
    // only in nominal roles and not next to a slash. Style languages are capitalized only as
    // conjuncts of a markup name. Trace: "gifs" → regex "gif(s)?" → "GIF$1" → "GIFs".
    NodePattern singleWord = NodePattern.or(
      // Jülich
      NodePattern.N.form("Jüchen").and(typoReplacement("Jülich")),

      // Feldherrnhalle
      NodePattern.N.form("Feldherrenhalle").and(typoReplacement("Feldherrnhalle")),

      // Markdown
      NodePattern.N.formCaseSensitive("mark[Dd]own|MarkDown").and(typoReplacement("Markdown")),

      // .NET
      NodePattern.N.formCaseSensitive("\\.Net").and(typoReplacement(" .NET")),
      // Markup and stylesheet languages, GIF
      CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")).andOr(
        NodePattern
          .N.form("html|haml|xml|xsl|css|scss")
          .andNot(NodePattern.N.directlyAfter(CommonPatterns.slash))
          .andNot(NodePattern.N.directlyBefore(CommonPatterns.slash))
          .and(ensureUppercase()),

        NodePattern.N.formCaseSensitive("[Gg]ifs?")
          .and(typoRegexReplacement("gif(s)?", "GIF$1")),

        NodePattern
          .N.form("jade|slim|sass|less|stylus")
          .withHead("conj", NodePattern.N.form("html|haml|xml|xsl|css|scss"))
          .and(ensureCapitalized())
      ),
      // "i-Pad", "i-Pod" instead of "iPad", "iPod"
      NodePattern
        .N.form("i")
        .directlyBefore(
          CommonPatterns.HYPHEN_LIKE_NODE.directlyBefore(
            NodePattern.N.form("p[oa]ds?"))
        )
        .and((node, m) -> {
          // neighbor(2) is the word after the hyphen. Its lowercased form loses its first letter
          // and gets the "iP" prefix, so a plural s is kept. The three tokens, word, hyphen and
          // word, are replaced by that one word.
          String product = "iP" + node.neighbor(2).lowForm().substring(1);

          return m.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), product))
            .withMessage("Meinten Sie „" + product + "“?");
        }),
      // Google products
      CommonPatterns.googleProducts("Meinten Sie „%s“?"),

      // Language names joined with "-sprache"
      NodePattern
        .N.form(".+sch(e|en)?sprache")
        .label("LANGUAGE")
        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .andOptionally(
          NodePattern
            .N.directlyBeforeHead()
            .withHead("compound", NodePattern.N.pos("SUB.*").markAs("HeadOfCompound"))
        )
        .andOptionally(
          NodePattern.N.withDependent("det", NodePattern.N.markAs("Article"))
        )
        .and((node, m) -> {
          // Both markers are optional. "Article" comes from a det dependent, and "HeadOfCompound"
          // from a noun head directly after the word that it is a compound of. Either may be null.
          Node article = m.findMarkedNode("Article");
          Node headOfCompound = m.findMarkedNode("HeadOfCompound");

          // Cuts "sprache" or "Sprache" off the end: "Deutschsprache" gives "Deutsch", and
          // "Englischesprache" gives "Englische".
          String firstPart = node.form().replaceAll("(.+)[Ss]prache", "$1");
          // A first part ending in "sch" is already the language noun ("Deutsch"). An inflected
          // adjective becomes a two-word phrase with its first letter lowercased: "Englische" →
          // "englische Sprache".
          String replacement = firstPart.endsWith("sch")
            ? firstPart
            : StringTools.lowercaseFirstChar(firstPart) + " Sprache";

          // Works on the word's raw text range rather than on the node form.
          NodeCorrector toNounOrNounPhrase = NodeCorrector.rawReplace(node.textRange(), replacement);
          // When a compound head follows, the language part is joined to that head instead: first
          // part "Deutsch" and head "Kurs" give "Deutschkurs". The match is dropped unless the
          // tagger reads that compound as a noun.
          if (headOfCompound != null) {
            String possibleCompound = firstPart + headOfCompound.lowForm();

            if (!node.tree().treeSupport().tagToken(possibleCompound).hasPos("SUB.*"))
              return null;

            // Replaces the language word and its head together with the joined compound.
            m = m.withCorrector(NodeCorrector.replaceNodes(node, headOfCompound, possibleCompound));
          } else m = (article != null && firstPart.endsWith("sch"))
            ? m.withCorrector(toNounOrNounPhrase.join(NodeCorrector.removeNode(article)))
            : m.withCorrector(toNounOrNounPhrase);

          // The message always shows replacement, the bare language part or the phrase, whichever
          // branch produced the corrector.
          return m.withMessage("Meinten Sie „" + replacement + "“?");
        })
    );
    return NodePattern.or(multiWord, singleWord);
  }

  /**
   * Finds a verb, conjunction, adverb or pronoun with "es" glued on as a final s, such as "gehts",
   * and offers the apostrophe form and the full form. Matching contexts are: an untagged clause
   * head with no copula, no "das"/"es" subject, and either no subject or a first-person singular
   * one; a question word plus s; "weils"; a reflexive pronoun plus s as object; a modal plus s
   * whose subject is not second person singular. Quoted words, forms ending in "ss", "betatests"
   * without a reflexive, and words with amod or det dependents are excluded.
   */
  private static NodePattern contractionEs() {
    // Heads that already have "das" or "es" as subject or expletive are excluded, whether directly
    // or through the head their copula attaches to.
    NodePattern withNsubjDasOrEs = NodePattern.N.withDependent("nsubj|expl", NodePattern.N.form("(da|e)s"));
    return NodePattern.N.form(".+s")
      .andOr(
        NodePattern.not(GermanTreePatterns.englishWord),
        NodePattern.N.form("(mag|weil|war|mach|sag)s")
      ).andOr(
        CommonPatterns.skipConjUp(
          NodePattern.N.withHeadRelation("ccomp|root|cop").withOptionalDependent("punct",
            NodePattern.N.form("\\?.*").markAs("QuestionMark"))
        ).noPos()
        .andNot(CommonPatterns.lowercasedHasPos(".*"))
        .andOr(
          NodePattern.N.noDependents("nsubj"),
          NodePattern.N.noDependents("obj", NodePattern.N.noForm("uns|euch")).noDependents("xcomp|ccomp").andOptionally(
            NodePattern
              .N.withDependent("nsubj", NodePattern.N.pos("PRO:PER:NOM:SIN.*").markAs("Ich"))
          )
        )
        .noDependents("cop")
          .andNot(withNsubjDasOrEs)
          .andNot(NodePattern.N.withHead("cop", withNsubjDasOrEs)),
        NodePattern.N.form("(wo(her|hin)?|warum|wer|wem|wenn?|wie)s").withHeadRelation("mark|advmod")
          .markAs("WhWord"),
        NodePattern.N.form("weils").withHeadRelation("mark"),
        reflexiveProEndsWithEs.withHeadRelation("i?obj"),
        NodePattern.N.form("(kann|will|soll|darf)s")
          .withHead("aux", NodePattern.N.noDependents("nsubj", NodePattern.N.pos("PRO:PER:NOM:SIN.*:2.*")))
      ).andNot(CommonPatterns.quotedWord)
      .noForm(".+ss")
      .andNot(NodePattern.N.form("betatests").noDependents(".*", NodePattern.N.pos("PRO:REF.*")))
      .noDependents("amod|det(:poss)?")
      .and((node, m) -> {
        // "Ich" is set only for a first-person singular nominative subject, and "QuestionMark"
        // only for a punct dependent starting with "?". Either may be null.
        Node ich = m.findMarkedNode("Ich");
        Node questionMark = m.findMarkedNode("QuestionMark");
        TreeSupport support = node.tree().treeSupport();

        // Strips the final s from the lowercased form: "Gehts" → "geht".
        String word = node.lowForm().substring(0, node.form().length() - 1);
        // Unless a question word matched, the stem must be tagged as a verb, adverb, conjunction
        // or reflexive pronoun; otherwise the word is left alone.
        if (m.findMarkedNode("WhWord") == null && !support.tagToken(word).hasPos("(VER|ADV|KON|PRO:REF).*")) {
          return null;
        }
        // The first-person singular candidate: "hab" → "habe".
        final String possibleVerbFirstSg = word + "e";
        // "gibs" in a question becomes "gibt es", not "gib es".
        boolean gibInInterrogativeSentence = word.equals("gib") && questionMark != null;

        // Subjunctive forms ending in "-et" are shortened to "-t"
        if (word.endsWith("et") && support.tagToken(word).hasPos(".*KJ1.*")) {
          word = word.replaceFirst("(.+)et", "$1t");
        }
        // && binds tighter than ||, so a stem containing "wär" always takes the -e form, even
        // without "ich": "wärs" → "wäre es". With "ich", the -e form is used only if the tagger
        // knows it as a first-person singular verb, so "habs" with subject "ich" → "habe es".
        // Otherwise the stem itself is used if it is tagged as a verb, adverb, subordinating
        // conjunction or pronoun.
        String verbForm = ich != null && (support.tagToken(possibleVerbFirstSg).hasPos("VER:1:SIN.*"))
                || word.contains("wär")
          ? possibleVerbFirstSg
          : gibInInterrogativeSentence
            ? "gibt"
            : node.tree().treeSupport()
              .tagToken(word)
              .hasPos("(VER|ADV|KON:UNT|PRO|PER).*") ? word : null;
        // A reflexive-pronoun stem puts "es" first, with a leading space: "sichs" → " es sich".
        // Any other stem gives "stem es", for example "geht es".
        String contraction = support.tagToken(word).hasPos("PRO:REF.*")
          ? " es " + verbForm
          : verbForm + " es";
        // The apostrophe variant keeps the stem, "geht’s", except in the question case, which
        // gives "gibt’s".
        String directContraction = gibInInterrogativeSentence ? "gibt’s" : word + "’s";

        // Two separate correctors, the apostrophe form first, so both are offered as alternatives.
        return m
          .withCorrector(NodeCorrector.replace(node, directContraction))
          .withCorrector(NodeCorrector.replace(node, contraction));
      }).message("Möchten Sie eine konventionelle Form der Standardsprache verwenden?");
  }

  /**
   * Builds a custom pattern that adds one replace corrector per argument, in argument order, and
   * names all of them in the message. With "kam" and "kann" the message reads: Meinten Sie „kam“
   * oder „kann“?
   */
  static NodePattern typoReplacement(String... replacements) {
    return NodePattern.custom((node, m) -> {
      // message stays empty until the first replacement. That is how the loop tells the opening
      // "Meinten Sie" apart from each following "oder".
      String message = "";
      List<NodeCorrector> correctors = new ArrayList<>();
      for (String replacement : replacements) {
        correctors.add(NodeCorrector.replace(node, replacement));
        message += message.isEmpty()
          ? "Meinten Sie „" + replacement + "“"
          : " oder „" + replacement + "“";
      }
      return m.withCorrectors(correctors).withMessage(message + "?");
    });
  }

  /**
   * Confusions between single and double consonants and similar pairs: "genant" → "genannt", "sol"
   * → "soll", "wen"/"wem" → "wenn" and back, "den" ↔ "denn", "fasst" → "fast", "biss" → "bis",
   * "mann" → "man", "kamm" → "kam"/"kann". A few related cases sit here too, such as "heer" →
   * "Herr", "Ide" → "Idee" and "weißt" → "weist". Each alternative adds its own dependency and
   * neighbour conditions before it suggests the other word.
   */
  private static NodePattern geminateIssues() {
    // Kongruenz- oder Rektionsproblem am Knoten
    NodePattern hasAgreementIssue = NodePattern.custom(node -> {
      // A null set counts as no problem. The "den" → "denn" branch requires a problem on the
      // word's head, and the "denn" → "den" branch requires its absence. So an article that
      // clashes with its noun is read as "denn", and one that agrees with its noun is read as
      // "den".
      AgreementSet set = AgreementSet.createRelaxed(node);
      return set != null && (set.hasGovernmentIssue() || set.hasAgreementIssue());
    });

    return NodePattern.or(
      NodePattern.N.form("genant.*").withDependent("obj|xcomp")
        .andOr(
          NodePattern.N.withHeadRelation("amod"),
          NodePattern.N.withHead("xcomp", NodePattern.N.lemma("werden")))
        .and(typoRegexReplacement("genant(.*)", "genannt$1")),

      NodePattern.N.form("(durch)?lie(ß|ss)t").and(typoRegexReplacement("(durch)?.+", "$1liest")),
      NodePattern.N.form("sol").andOr(NodePattern.N.withHeadRelation("aux"), NodePattern.ROOT.noDependents("cop")).and(typoReplacement("soll")),
      NodePattern.N.form("wesen").withHeadRelation("amod|det").and(typoReplacement("wessen")),

      NodePattern.N.form("wessen").andOr(NodePattern.N.withDependent("det(:poss)?"), NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition)).withDependent("nmod").and(typoReplacement("Wesen")),

      NodePattern.N.form("gebetet").withDependent("obl", NodePattern.N.form("ruhe").withDependent("case", NodePattern.N.form("zur"))).and(typoReplacement("gebettet")),
      NodePattern.or(
        NodePattern.N.inFormSequence(2, new String[]{"auf", "die", "Wage"}),
        NodePattern.N.inFormSequence(3, new String[]{"Zünglein", "a(n|uf)", "der", "Wage"})).and(typoReplacement("Waage")),

      NodePattern.N.form("komma").withDependent("case", NodePattern.N.form("i(m|ns)")).and(typoReplacement("Koma")),
      NodePattern.N.form("sonnst").withHeadRelation("advmod").and(typoReplacement("sonst")),

      looksLikeNameTitle.form("her").and(typoReplacement("herr")),
      NodePattern.N.form("we[nm]").andOr(
        NodePattern.N.withHeadRelation("cc|mark|advmod"),

        GermanTreePatterns.firstInPhraseAfterCommasOrConj
          .andOr(
            NodePattern.N.withHead(
              "i?obj",

              NodePattern.or(
                CommonPatterns.severalDependents("obj"),
                NodePattern.N.withHeadRelation("ccomp").beforeHead()
              ).noDependents(
                "punct",
                CommonPatterns.questionMark)
            ),

            NodePattern.N.form("wen").withHead(
              "iobj",
              NodePattern.N.beforeHead().noDependents("punct", CommonPatterns.questionMark)
            )
          )
          .noDependents()
          .andNot(NodePattern.N.withHead("i?obj", NodePattern.N.withHeadRelation("csubj")))
      ).and(typoReplacement("wenn")),

      NodePattern.N.form("wenn").withHeadRelation("ob[lj]").andNot(GrammarRules.directlyAfterImmer).and(typoReplacement("wen")),

      NodePattern.N.form("den").andOr(
        NodePattern.N.inFormSequence(2, new String[]{"es", "sei", ".*"}),
        CommonPatterns.firstToken.directlyBefore(NodePattern.N.pos("ART:.*")).noDependents("acl").noHeadRelation("det"),

        NodePattern.N.withHeadRelation("advmod|discourse|cc|case|fixed"),

        NodePattern.N.markAs("Den").noDependents()
          .withHead(NodePattern.N.withDependent("obj", NodePattern.not(NodePattern.N.alreadyMarkedAs("Den")))),

        NodePattern.N.directlyAfter(CommonPatterns.skipBack(NodePattern.N.pos("PRO:.*"), NodePattern.N.pos("VER:AUX:.*").directlyAfter(GermanTreePatterns.whPhrase)))
          .andOr(
            NodePattern.not(NodePattern.N.withHeadRelation("det")),

            NodePattern.N.withHead(hasAgreementIssue),

            NodePattern.N.withHead("det", NodePattern.N.withHeadRelation("advmod"))
          )
      ).and(typoReplacement("denn")),

      NodePattern.N.form("denn").andOr(

        NodePattern.N.withHead("i?obj|obl", Case.definitelyTransitive.noDependents("obj|acl")),

        NodePattern.N.withHead("det", NodePattern.not(hasAgreementIssue)),

        GermanTreePatterns.firstInPhraseAfterCommasOrConj
          .noHeadRelation("cc")
          .andOr(
            NodePattern.N.directlyBeforeHead()
              .withHead(NodePattern.N.withHeadRelation("root|parataxis")),

            NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("aux"))
          )
          .withHead(Case.definitelyTransitive.noDependents("obj"))

      ).and(typoReplacement("den")),

      NodePattern.N.form("fasst").withHeadRelation("advmod").and(typoReplacement("fast")),
      NodePattern.N.form("biss").andOr(
        NodePattern.N.withHeadRelation("case"),
        NodePattern.N.directlyBefore(NodePattern.N.form("bald|jetzt|nachher|später")),
        NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("obl").withDependent("amod", NodePattern.N.form("nächst.*")))
      ).and(typoReplacement("bis")),

      NodePattern.N.inFormSequence(2, new String[]{"Damen?", "und", "Heerr?ee?n?|Heree?n?|Herreen?"}).and(typoReplacement("Herren")),

      // Unterscheidung des Verbs "(ver)lassen" von "(ver)lesen"
      NodePattern.N.form("((ü|ue)ber|ver)?lasen").andOr(
        NodePattern.N.withDependent("aux(:pass)?"),

        NodePattern.N.withHeadRelation("xcomp"),

        NodePattern.N.withDependent("nsubj", NodePattern.N.form("sie").directlyAfterHead()).withDependent("xcomp")
      ).and(typoRegexReplacement("(.+)?lasen", "$1lassen"))
        .andOptionally(NodePattern.N.form("verlasen").correct(NodeCorrector.replace("verlesen"))),

      NodePattern.N.form("mann").withHead("nsubj(:pass)?", NodePattern.N.pos("VER:INF.*").withDependent("aux"))
        .withOnlyDependents(NodePattern.N.withHeadRelation("advmod")).and(typoReplacement("man")),

      NodePattern.N.form("kamm")
        .noDependents("xcomp|csubj|case|[an]mod|det")
        .andOr(
          NodePattern.N.withDependent("iobj").and(typoReplacement("kam")),
          NodePattern.N.noDependents().and(typoReplacement("kann")),

          NodePattern.N.noDependents("xcomp|csubj")
            .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound")
            .and(typoReplacement("kam", "kann"))
        ),

      NodePattern.N.form("heer").andOr(
        NodePattern.N.withHeadRelation("vocative"),
        NodePattern.N.withHead("compound", NodePattern.or(NodePattern.N.label("PERSON"), NodePattern.N.withHeadRelation("vocative"))),
        NodePattern.N.directlyAfter(NodePattern.N.form("geehrter"))
      ).and(typoReplacement("Herr")),

      NodePattern.N.formCaseSensitive("Ide").withDependent("det(:poss)?").and(typoReplacement("Idee")),
      NodePattern.N.form("weißt").andOr(
        NodePattern.N.withDependent("compound:prt", NodePattern.N.form("auf")),
        NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("auf")))
      ).and(typoReplacement("weist"))
    );
  }

  /**
   * Missing or extra umlauts: "spat" → "spät", "wehrend"/"währen" → "während", "schon" ↔ "schön",
   * "nahe" → "Nähe", "lauft" → "läuft", "mohre" → "Möhre", "losung" → "Lösung", "schwul" →
   * "schwül", "fur" → "für", "bewehren" → "bewähren", plus the reverse "Größe" → "große" as an
   * attribute. gewohntGewoehnt and the "Hohle/hole" pair are included. Each alternative is tied to
   * the role the other word would have.
   */
  private static NodePattern umlautIssues() {
    // Lemma endings for nouns such as days, nights, air or weather. The "schwul" alternative needs
    // one of them as its subject or as the noun it modifies.
    NodePattern schwuelSubst = NodePattern.N.lemma(".*(tag|nacht|morgen|abend|luft|wetter|hitze|duft|atmosphäre|pathos)");

    return NodePattern.or(
      NodePattern.N.form("spat").withHeadRelation("advmod").and(typoReplacement("spät")),
      NodePattern.N.form("wehrend|währen").withHeadRelation("case").and(typoReplacement("während")),
      NodePattern.N.form("währen").withDependent("obj|expl:pv", ReflexivePronouns.accReflexivPronomen).and(typoReplacement("wehren")),

      NodePattern.N.form("schon(en?)?")
        .andOr(
          NodePattern.N.withHeadRelation("amod"),
          NodePattern.N.withHeadRelation("advmod").withDependent("advmod", NodePattern.N.form("ganz|wirklich")),
          NodePattern.ROOT.withDependent("cop"),

          NodePattern.N.markAs("Schon")
            .withHead(
              "advmod",
              NodePattern.N.lemma("sein")
                .noDependents("advmod", NodePattern.not(NodePattern.N.alreadyMarkedAs("Schon")))
                .noDependents("compound:prt")
                .noDependents("ob[lj]")
            )
            .noDependents()
        )
        .and(typoRegexReplacement("schon(.*)", "schön$1")),
      NodePattern.N.form("schön(en?)?").withHeadRelation("advmod").directlyBefore(NodePattern.N.form("sehr|recht")).and(typoRegexReplacement("schön(.*)", "schon$1")),
      NodePattern.N.form("nahe").inFormSequence(2, new String[]{"in", "der", ".*"}).and(typoReplacement("Nähe")),

      gewohntGewoehnt,

      NodePattern.N.form("Hohl(en?)?")
        .andOr(
          NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
            .and(typoRegexReplacement("ho(.*)", "hö$1")),

          NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
            .noDependents("cop")
            .and(typoRegexReplacement("hoh(.*)", "ho$1")))
        .andNot(CommonPatterns.insideQuotes),

      NodePattern.not(secondPlRoot).form("lauft").and(typoReplacement("läuft")),

      NodePattern.N.form("mohren?").andOr(
          NodePattern.N.withHead("obj|nsubj:pass", NodePattern.N.lemma("essen|knabbern|kochen|raspeln|rieben|schneiden|schnippeln|schälen|verziehen|waschen")),
          NodePattern.N.withDependent("amod", NodePattern.N.form("(roh|knackig|ge(raspelt|rieben|schabt|schnitten|kocht|waschen)).+")))
        .and(typoRegexReplacement("mohre(n?)", "Möhre$1")),

      NodePattern.or(
        NodePattern.N.form("(alternativ|dauer|end|ersatz|gesamt|ideal|interims|komplett|kompromiss|konflikt|not|null|problem|schein|sicherheits|system|teil|zweistaaten|zwischen|übergangs)losung(en)?")
          .and(typoRegexReplacement("(.*)losung(en)?", "$1lösung$2")),

        // Die schnelle Lösung...
        NodePattern.N.form("losung").andOr(
            NodePattern.N.withDependent("amod", NodePattern.N.lemma("alternativ|einfach|elegant|falsch|glücklich|gut|konkret|optimal|richtig|sauer|schnell|vernünftig")),
            NodePattern.N.withDependent("nmod", NodePattern.N.lemma(".*(problem|rätsel|frage|aufgabe|konflikt|krise|gleichung)")),

            // Wir haben eine Lösung gefunden.
            NodePattern.N.withHead("obj", NodePattern.N.lemma("an(bieten|setzen|streben|wenden)|(aus|er)arbeiten|ausgeben|finden|erreichen|suchen|vorlegen|herbeiführen")))
          .and(typoReplacement("Lösung"))

        ),

      NodePattern.N.form("schwul(e[rmns]?)?")
        .andOr(
          NodePattern.N.withDependent("nsubj", schwuelSubst),
          NodePattern.N.withHead("amod", schwuelSubst))
        .and(typoRegexReplacement("schwul(.*)", "schwül$1")),

      NodePattern.N.form("bewehr(en|t)").withDependent("expl:pv", NodePattern.N.form("sich")).and(typoRegexReplacement("bewehr(.+)", "bewähr$1")),

      NodePattern.N.form("fur").withHeadRelation("case").and(typoReplacement("für")),

      NodePattern.N.lemma("auslosen").withDependent("obj|nsubj(:pass)?", NodePattern.N.lemma(".*alarm")).and(typoRegexReplacement("(.+)los(.+)", "$1lös$2")),

      NodePattern.N.form("Größe").withHeadRelation("amod|compound").and(typoReplacement("große"))
    );
  }

  /**
   * "wies" directly before a verb becomes "wie es". It belongs to the first group of
   * similarWordConfusion.
   */
  private static NodePattern wiesWieEs() {
    return NodePattern.N.form("wies").directlyBefore(NodePattern.N.pos("VER:.*")).and(typoReplacement("wie es"));
  }

  // Ersetzt die Wortform per Regex; ist das Wort großgeschrieben, bleibt der erste Buchstabe groß.
  static NodePattern typoRegexReplacement(String regex, String replacement) {
    // Compiled once per call, outside the lambda, and reused for every matched node.
    // CASE_INSENSITIVE lets a lowercase regex such as "genant(.*)" also match "Genante".
    Pattern compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    return NodePattern.custom((node, match) -> {
      // replaceAll runs over the whole form: with regex "genant(.*)" and replacement "genannt$1",
      // "genante" gives "genannte". If the regex does not match, the form comes back unchanged and
      // the suggestion equals the word.
      String corrected = compiledPattern.matcher(node.form()).replaceAll(replacement);

      // The regex replacement copies the target's case, so "Genant" would come out as "genannt";
      // uppercasing only the first char gives "Genannt" and keeps any inner capitals the pattern
      // produced.
      if (CommonPatterns.capitalized.matches(node)) {
        corrected = StringTools.uppercaseFirstChar(corrected);
      }

      // The message is built from the corrected text after the first letter may have been
      // uppercased, so it shows exactly what the corrector inserts.
      return match
        .withCorrector(NodeCorrector.replace(node, corrected))
        .withMessage("Meinten Sie „" + corrected + "“?");
    });
  }

  /**
   * Applies only to words that are not already capitalized. The lowercased form gets an uppercase
   * first letter: "jade" → "Jade".
   */
  private static NodePattern ensureCapitalized() {
    return NodePattern.not(CommonPatterns.capitalized).and((node, match) -> {
      String fixed = StringTools.uppercaseFirstChar(node.lowForm());
      return match.withCorrector(NodeCorrector.replace(node, fixed)).withMessage("„" + fixed + "“ wird großgeschrieben");
    });
  }

  /**
   * Applies only to words not already all uppercase. Locale.ROOT keeps the result independent of
   * the default locale, so "html" → "HTML" on any system.
   */
  private static NodePattern ensureUppercase() {
    return NodePattern.not(CommonPatterns.upperCase).and((node, match) -> {
      String fixed = node.form().toUpperCase(Locale.ROOT);
      return match.withCorrector(NodeCorrector.replace(node, fixed)).withMessage("„" + fixed + "“ wird in Großbuchstaben geschrieben");
    });
  }

  /**
   * A word with a flat dependent, or one directly before a proper noun, looks like a title before
   * a name. The "her" → "herr" and "freu" → "frau" rules use it.
   */
  private static final NodePattern looksLikeNameTitle = NodePattern.or(NodePattern.N.withDependent("flat.*"), NodePattern.N.directlyBefore(NodePattern.N.pos("EIG.*")));

  /**
   * A node with a determiner, adjective or nominal modifier. "lieb" → "leib" and "sich" → "Sicht"
   * require it, while the "zweifel" rule excludes it.
   */
  static final NodePattern withNominalDependents =
      N.withDependent("det.*|[an]mod");

  /**
   * Subjects that call for a second-person plural verb: "ihr" with any trailing non-letters, a
   * word with an "ihr" dependent, or "du" coordinated with another word.
   */
  private static final NodePattern secondPlSubj = NodePattern.or(
    NodePattern.N.form("ihr[^\\p{L}]*"),
    NodePattern.N.withDependent(".*", NodePattern.N.form("ihr")),
    NodePattern.N.form("du").withDependent("conj"),
    NodePattern.N.withDependent("conj", NodePattern.N.form("du"))
  );

  /**
   * A node with such a subject, or a root or child of such a verb (or of a subjectless
   * second-person plural verb) that has no nsubj of its own. seidSeinSeit uses it, and "lauft" →
   * "läuft" and "schriebt" → "schreibt" are suggested only outside it.
   */
  static final NodePattern secondPlRoot = NodePattern.or(
    NodePattern.N.withDependent("nsubj.*", secondPlSubj),

    NodePattern.or(
      NodePattern.ROOT,
      NodePattern.N.withHead(
        NodePattern.or(
          NodePattern.N.withDependent("nsubj.*", secondPlSubj),

          NodePattern.N.noDependents("nsubj.*").pos("VER:2:PLU.*")
        )
      )
    ).noDependents("nsubj")
  );

  /**
   * Handles "mir" ↔ "mit". "mir" becomes "mit" when it acts as a preposition: as a case dependent,
   * before a sibling phrase marked for dative with no preposition of its own, after "dem"/"den",
   * before a dative- or genitive-only determiner while its head may not take an "A" argument, or
   * before "einrechnen". Objects of "lassen", "geben", "bewusst" or of verbs with the particle
   * "mit" are excluded. "mit" becomes "mir" when it is object, adverb or particle of a verb that
   * may lack a dative argument and has no other indirect object, provided withMitNearby holds.
   */
  private static NodePattern mirMit() {
    // Holds when the node comes directly before the already-marked "mit", possibly skipping an
    // "es", or directly after it where "mit" is the first word of its phrase after commas or
    // conjunctions. It is checked on the verb or on its auxiliary.
    NodePattern withMitNearby = NodePattern.or(
        N.directlyBefore(skipForward(N.form("es"), N.alreadyMarkedAs("Mit"))),
        N.directlyAfter(firstInPhraseAfterCommasOrConj.alreadyMarkedAs("Mit")));
    return
        NodePattern.or(
            N.form("mir").andOr(
                N.withHeadRelation("case"),
                N.withNextSibling(
                    NodePattern.or(
                        N.withHeadRelation("iobj|obl")
                            .noDependents("case")
                            .withDependent("amod|det.*", N.pos(".*:DAT:.*")),
                        N.pos("PRO:RIN:DAT.*"),
                        N.withHeadRelation("amod|det.*").pos(".*:DAT:.*")
                    )
                ),
                N.directlyAfter(N.form("de[mn]")),
                N.directlyBefore(
                    N.withHeadRelation("det.*").onlyPos(".*:(DAT|GEN):.*")
                ).withHead(not(Case.mayHaveArg("A"))),
                N.directlyBefore(N.lemma("einrechnen"))
            ).andNot(N.withHead("i?obj", or(
                N.lemma("lassen|geben"),
                N.form("bewusst"),
                N.withDependent("compound:prt", N.form("mit"))
            ))).noDependents("case")
             .and(typoReplacement("mit")),

            N.form("mit").markAs("Mit").withHead(
                "i?obj|advmod|compound:prt",
                NodePattern.or(
                    Case.mayMissArgInContext("D"),
                    Case.mayMissArgInContext("DRefl"),
                    N.lemma("gefallen")
                ).noDependents("iobj", not(N.alreadyMarkedAs("Mit")))
                .andOr(
                    N.noDependents("aux").and(withMitNearby),
                    N.withDependent("aux", withMitNearby)
                )
            ).and(typoReplacement("mir"))
        );
  }

  /**
   * Handles "wie" ↔ "wir". "wie" or "wird" is read as "wir" when it is the subject of a full verb
   * (not an auxiliary, with no copula other than "sind", "war" or "waren"), an oblique with
   * "wie"/"als", a word quoted on its own, or a dep of a subjectless copula clause, and has no
   * determiner. "wir" is read as "wie" in adverb, marker or case roles, in copula clauses without
   * a "wir" subject, between "nach" and "vor", before a trailing time or place adverb, or as
   * subject of "besprochen" without an object.
   */
  private static NodePattern wieWir() {
    NodePattern wirCondition = or(
        N.withHead("nsubj.*", N.pos("VER.*").noPos("VER:AUX.*").noDependents("cop", N.noForm("sind|ware?n"))),
        N.withHeadRelation("obl").withDependent("case", N.form("wie|als")),
        N.directlyBefore(closingQuotation).directlyAfter(openingQuotation),
        N.withHead("dep", N.withDependent("cop").noDependents("nsubj"))
    ).noDependents("det.*");
    NodePattern wieCondition = or(
        N.withDependent("cop").noDependents("nsubj.*", N.form("wir")),
        skipConjUp(N.withHeadRelation("advmod|mark|case")),
        N.inFormSequence(1, "nach", ".*", "vor"),
        N.withDependent("advmod", N.pos("ADV:(TMP|LOK)").afterHead()),
        N.withHead("nsubj",
            N.form("besprochen").noDependents("obj").noDependents("ccomp", N.withDependent("mark")))
    );
    return NodePattern.or(
        wirCondition.form("wie|wird").and(typoReplacement("wir")),
        wieCondition.form("wir").and(typoReplacement("wie"))
    );
  }

  /**
   * "seit" in a second-person plural context becomes "seid". In the reverse direction, "seid"
   * outside such a context that does not head a clause, or "sein" directly before a plural time
   * unit such as "Jahren", becomes "seit". Neither direction fires on a word with a dep dependent.
   * In the rule's example, "Er ist seid letzte Woche", no "ihr"-type subject is involved, so
   * "seid" is offered as "seit".
   */
  private static NodePattern seidSeinSeit() {
    NodePattern seidCondition = or(N.withHead("cop|aux.*", secondPlRoot), secondPlRoot);
    return or(
        seidCondition.form("seit").and(typoReplacement("seid")),

        not(seidCondition)
            .andNot(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
            .andOr(
                N.form("seid"),
                N.form("sein").directlyBefore(
                    N.form("(sekund|minut|stund|tag|woch|monat|jahr(zent|hundert)?)en")
                )
            )
            .and(typoReplacement("seit"))).noDependents("dep");
  }

  /**
   * "Sylvester", alone, with s or with a longer lowercase tail, is treated as the holiday or a
   * pope's name when it is labelled EVENT, has a determiner, a holiday-like or church subject, a
   * Roman-numeral apposition or a Bischof/Papst compound, or sits under "sein" with
   * "Neujahr"/"Weihnachten". Name structures with flat or compound links are skipped. "heilig" or
   * a Roman numeral selects the pope message, otherwise the 31 December message is used; both
   * rewrite "Sy" to "Si".
   */
  private static NodePattern sylvesterSilvester() {
    // An appositive Roman numeral or "I." directly after the word.
    NodePattern withDependentRomanNum = N.withDependent("appos",
                                                        or(romanNumeral,
                                                           N.form("I."))
                                                            .directlyAfterHead());
    return N.form("Sylvester(s|[a-z]{4,})?")
            .andOr(N.label("EVENT"),
                   N.withDependent("det"),
                   N.withDependent("nsubj",
                                   N.lemma(".*(Tag|Feier|Fest|Tradition|Brauch|Jahreswechsel|" +
                                           "Anlass|Nacht|Ereignis|Zeit|Party|Abend|Waldmann|Papst|Bischof)")),
                   N.form("Sylvester[a-z]{4,}"),
                   N.withDependent("compound", N.lemma("Bischof|Papst")),
                   withDependentRomanNum,
                   N.withHead(
                       N.lemma("sein").withDependent(".*", N.form("Neujahr|Weihnachten"))
                   ))
            .noDependents("flat(:name)?|compound")
            .noHeadRelation("flat(:name)?|compound")
            .andOr(
                NodePattern.or(
                    N.withDependent("amod", N.lemma("heilig")),
                    withDependentRomanNum
                ).message("Meinten Sie den Papst \u201eSilvester\u201c?"),

                N.message("Meinten Sie die Feier am 31.\u00a0Dezember, \u201eSilvester\u201c?"))
            .correct(NodeCorrector.regexReplace("Sy(.*)", "Si$1"));
  }

  /**
   * Adjectives formed with -ig from adverbs, reported with the message that an adverb is needed.
   * "jetzig" → "jetzt", "obig" → "oben", "jeweilig" → "jeweils", and the general alternative drops
   * "ig", e.g. "vorherig" → "vorher", "sonstig" → "sonst". Through the optional parts, "etwaig"
   * also gets "eventuell" and "sofortig" also gets "unmittelbar".
   */
  private static NodePattern adjectiveToAdverb() {
    return N.form("((bis|vor|seit)her|sofort|jetz|ob|jeweil|sonst|einst|etwa)ig")
            .message(
                "Verwenden Sie ein Adverb, um Verben, Adjektive oder andere Adverbien n\u00e4her zu bestimmen")
            .andOptionally(N.form("etwaig").correct(NodeCorrector.replace("eventuell")))
            .andOr(
                N.form("jetzig").correct(NodeCorrector.replace("jetzt")),
                N.form("obig").correct(NodeCorrector.replace("oben")),
                N.form("jeweilig").correct(NodeCorrector.replace("jeweils")),
                N.correct(NodeCorrector.regexReplace("(.*)ig", "$1"))
            )
            .andOptionally(N.form("sofortig").correct(NodeCorrector.replace("unmittelbar")));
  }

  /**
   * "wage" as an adverb of "erinnern", or as an attribute, becomes "vage".
   */
  private static NodePattern vW() {
    return N.form("wage")
            .andOr(
                N.withHead("advmod", N.lemma("erinnern")),
                N.withHeadRelation("amod"))
            .and(typoReplacement("vage"));
  }

  /**
   * Swapped "ei"/"ie" and similar pairs: "Wien" → "Wein" after glass or bottle words, as the
   * object of "trinken"/"gießen" or with a wine adjective; "Vertreibe" → "Vertrieb"; "schient" →
   * "scheint"; "schrieben" → "schreiben" after "zu"; "leibe" → "liebe" and "lieb" → "leib";
   * "Torscheißen" → "Torschießen"; "dien" → "dein"; "Priese" → "Preise". The wine adjective list
   * covers colours, tastes and many origin adjectives ending in -isch.
   */
  private static NodePattern eiIe() {
    return or(
        N.form("Wien")
            .andOr(
                N.directlyAfter(N.form("(halb)?(flasche|schoppen)|glas")),
                N.withHead("obj", N.lemma("trinken|gie\u00dfen")),
                // wine colours, tastes and origins
                N.withDependent("amod", N.lemma("wei(\u00df|ss)|rot|s\u00fc(\u00df|ss)|lieblich|trocken|herb|spritzig|s\u00fcffig|schwer|" +
                                                "(.*deutsch|(alt)?irisch|" +
                                                "" +
                                                ".*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|" +
                                                "engl|estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|" +
                                                "galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|" +
                                                "indones|isl(ä|ae)nd|italien|japan|javan|jidd|" +
                                                "katalan|kirgis|korean|kreol|kurd|" +
                                                "lett|litau|luxembourg|malai|maltes|mazedon|mongol|" +
                                                "niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|" +
                                                "rumän|russ|serb|singhales|slowak|slowen|span|" +
                                                "tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|" +
                                                "uigur|ukrain|ungar|vietnames|walis)isch" +
                                                "" +
                                                ")"))
            ).and(typoReplacement("Wein")),
        N.form("Vertreibe?").withDependent("det(:poss)?")
                              .and(typoRegexReplacement(".+eib(e[ns]?|s)?", "Vertrieb$1")),

        N.form("schient").withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                          .withDependent("xcomp")
                          .and(typoReplacement("scheint")),

        N.formSuffix("schrieben").andNot(N.formSuffix("geschrieben"))
                                  .withDependent("mark", N.form("zu").directlyBeforeHead())
                                  .and(typoRegexReplacement("(.*)schrieben", "$1schreiben")),
        not(secondPlRoot).form("schriebt").and(typoReplacement("schreibt")),

        N.withDependent("case").withHeadRelation("obl")
                                .form("schrieben")
                                .and(typoReplacement("Schreiben")),

        or(
            N.form("leibe[rmns]?")
             .andOr(
                 N.withHeadRelation("amod"),
                 N.withDependent("flat", N.pos("EIG.*"))),
            N.form("leibe")
             .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
             .noDependents("case")
             .noDependents("det(:poss)?", N.pos(".*DAT.*"))
        ).and(typoRegexReplacement("([l])eibe(.*)", "$1iebe$2")),
        N.form("lieb")
            .andOr(
                withNominalDependents,
                N.withDependent("conj", N.pos("SUB:.*")))
            .noDependents("cop") // except for "Ich bin lieb."
            .and(typoReplacement("leib")),

        N.form("(bogen|elfmeter|penalty|sport|(eis)?stock|tor(e|wand))schei(ß|ss)ens?")
                                    .and(typoRegexReplacement("(.+)schei(ß|ss)en(s?)", "$1schie$2en$3")),
        N.form("scheiß(en?|t)").andOr(N.withDependent("obl", N.form("pilze").withDependent("case", N.form("wie"))),
                                       N.withDependent("obj|nsubj", N.lemma("(eigen)?tor")))
                                   .and(typoRegexReplacement("schei(.+)", "schie$1")),
        N.form("Schieße")
            .withDependent("cop")
            .noDependents("det(:poss)?")
            .and(typoReplacement("Scheiße")),
        N.form("dien(en?)?")
            .andOr(N.withHeadRelation("det.*|amod"),
                   N.withHead(N.pos("SUB:.*")).directlyBeforeHead(),
                   N.withHeadRelation("xcomp|dep").pos("VER.*").withDependent("obj", N.directlyAfterHead()))
            .and(typoRegexReplacement("die(.*)", "dei$1")),
        N.form(".*prie?se").andOr(
            N.withDependent("amod", N.lemma("steigend|fallend|hoch|niedrig|moderat")),
            N.withHead("nsubj", N.lemma("steigend?|fallend?|hoch|niedrig|moderat")))
             .and(typoRegexReplacement("(.*p)rie?se", "$1reise")));
  }

  /**
   * "paar" before a time-unit head, directly after an inflected "eine…" that has no case dependent
   * and does not follow a preposition. fixCollocations then suggests uninflected "ein": "einen
   * paar Tage" → "ein paar Tage".
   */
  static final NodePattern paarIndeclinable =
      N.form("paar").withHead(timeUnit).beforeHead()
                    .directlyAfter(N.form("eine[mnsr]?").noDependents("case")
                                                        .andNot(N.directlyAfter(N.withHeadRelation("case"))));

  /**
   * Set expressions with one wrong word: "aus dem ff" → "Effeff", "Zeit verrennt" → "verrinnt",
   * "Freude berieten" → "bereiten", "Gelegenheit macht dieb" → "Diebe", "an/am Herz liegen" → "am
   * Herzen", "aufs Trapez bringen" → "Tapet", "auf den laufenden" → "dem", "ökologischer
   * Gottesdienst" → "ökumenischer", "seit lange" → "seit langem", and "ABC" with a determiner →
   * "Abc".
   */
  private static NodePattern fixCollocations() {
    return or(
        N.form("ff").withDependent("case", N.form("aus")).withDependent("det", N.directlyBeforeHead())
                           .and(typoReplacement("Effeff")),

        N.form("verr?enn?t").withDependent("nsubj", N.form("zeit")).and(typoReplacement("verrinnt")),

        N.inFormSequence(1, "kein", ".+er", "als").and(lowercasedHasPos("ADJ:PRD:KOM"))
            .and(typoRegexReplacement("(.+)$", "$1er")), // kein teuer als
        N.form("berieten").withDependent("obj", N.form("freude")).and(typoReplacement("bereiten")),
        N.form("dieb").noDependents()
            .withHead("obj", N.lemma("machen").withDependent("nsubj", N.form("gelegenheit")))
            .and(typoReplacement("Diebe")),
        N.form("Herze?").withOnlyDependents(N.withHeadRelation("case|det"))
                        .withHead("obl", N.lemma("liegen")).markAs("Herzen")
            .withDependent("case", N.form("a[nm]").correct(
                NodeCorrector.replaceNodes(anchor(), marked("Herzen"), "am Herzen")
            )).message("Meinten Sie den Ausdruck \u201eam Herzen liegen\u201c?"),

      N.inFormSequence(1, "aufs", "Trapez").withHead("obl", N.lemma("bringen")).and(typoReplacement("Tapet")),
      N.form("pferd").noDependents("det(:poss)?").withHead("obj", N.lemma("stehlen")).and(typoReplacement("Pferde")),
      N.form("lernen").withDependent("obj", N.inFormSequence(1, "das", "F\u00fcrchten")).and(typoReplacement("lehren")),

      N.form("(an|hinter|\u00fcber|unter|vor)s").directlyBefore(N.formCaseSensitive("s?ich"))
                                                 .and((node, match) -> {
                // The form without its final s, which is the bare preposition: "übers" → "über".
                var form = node.form().substring(0, node.form().length() - 1);
                // The following "sich"/"ich" token, which exists because of the directlyBefore
                // condition.
                var next = node.neighbor(1);
                // Offers two alternatives over both tokens: the preposition plus "sich", or the
                // contracted form plus the noun "Ich". So "hinters ich" → "hinter sich" or
                // "hinters Ich".
                return match.withCorrector(NodeCorrector.replaceNodes(node, next, form + " sich"))
                            .withCorrector(NodeCorrector.replaceNodes(node, next, node.form() + " Ich"))
                            .withMessage("Meinten Sie \u201e" + form + " sich\u201c oder \u201e" + node.form() + " Ich\u201c?");
            }),
        N.form("den").withHead("det", N.inFormSequence(2, "auf", "den", "laufenden").withHead("obl", N.lemma("halten|bleiben"))).and(typoReplacement("dem")),

        N.lemma("(\u00f6kolog|\u00f6konom)isch").withHead("amod", N.lemma("abendmahl|andacht|.*gebet|.*gottesdienst|kirche|kirchentag|konzil|pilgerweg|taufe|theologie|trauerfeier|trauung|vesper"))
                             .and(typoRegexReplacement("(\u00f6kolog|\u00f6konom)(.+)", "\u00f6kumen$2")),
        N.form("eine[mnsr]?").directlyBefore(paarIndeclinable).and(typoReplacement("ein")),
        N.form("landen").withDependent("case", or(accDatPreposition, datPreposition)).withDependent("amod").and(typoReplacement("L\u00e4ndern")),
        N.form("lange|l\u00e4ngere|kurze").withDependent("case", N.form("seit").directlyBeforeHead()).and(typoRegexReplacement("(.+)", "$1m")),
        N.formCaseSensitive("ABC").withDependent("det").and((node, match) -> match.withCorrector(NodeCorrector.rawReplace(node.startOffset(), node.endOffset(), "Abc")))
            .message("Die Bezeichnung \u201eAbc\u201c f\u00fcr das Alphabet wird nicht in Gro\u00dfbuchstaben geschrieben")
    );
  }

  /**
   * Noun forms with the wrong ending: "fachen" after "manch"/"viel"/"meist" → "Fächern"; an "-ung"
   * noun with a genitive s and an "-es" determiner; wrong plurals of five "schild" compounds in
   * each direction; and truncated "jahrhunde" → "Jahrhundert(s)", where the genitive form is
   * chosen after an "-es" determiner and a number.
   */
  private static NodePattern fixMisshapedNoun() {
    return or(
      // manchen fachen -> manchen Fächern
      N.form("fachen").withDependent("det", N.lemma("manch|viel|meist"))
        .and(typoReplacement("Fächern")),

      // des Zeitungs -> der Zeitung
      N.form(".+ungs")
        .withDependent("det(:poss)?", N.form("(d|[mds]ein|ihr)es").markAs("Det"))
        .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE))
        .and((node, match) -> {
          // Drops the genitive s: "Zeitungs" → "Zeitung".
          String noun = node.form().substring(0, node.form().length() - 1);
          // The match is dropped if any tag reading of the stripped noun lacks FEM, so only nouns
          // read as feminine continue.
          if (node.tree().treeSupport().tagToken(noun).posReadings().stream().anyMatch(pos -> !pos.contains("FEM"))) {
            return null;
          }
          // One joined correction for noun and determiner, whose "es" ending becomes "er". So
          // "ihres Zeitungs" → "ihrer Zeitung" and "des Zeitungs" → "der Zeitung".
          return match.withCorrector(
            NodeCorrector.replace(node, noun).join(NodeCorrector.regexReplace(match.getMarkedNode("Det"), "(d|[mds]ein|ihr)es", "$1er"))
          ).withMessage("Das Substantiv „" + noun + "“ ist feminin");
        }),
    
      // Hinweisschilde(n) -> Hinweisschilder(n)
      N.form("(hinweis|namens|verkehrs|verbots|warn)schilden?")
        .and(typoRegexReplacement("(.+schilde)(n?)", "$1r$2")),
    
      // Abwehrschilder(n) -> Abwehrschilde(n)
      N.form("(abfang|abwehr|schutz)schildern?")
        .and(typoRegexReplacement("(.+schilde)r(n?)", "$1$2")),
    
      // jahrhunde(s) -> Jahrhundert(s)
      N.form("jahrhunde?s?")
        .andOr(
          N.inFormSequence(3, new String[]{"(d|[mds]ein|ihr|unser|eue?r)es", "\\d\\d?", ".", ".+"})
            .and(typoReplacement("Jahrhunderts")),
          N.inFormSequence(2, new String[]{"(d|[mds]ein|ihr|unser|eue?r)es", "\\d\\d?", ".+"})
            .and(typoReplacement("Jahrhunderts")),
          typoReplacement("Jahrhundert")
        )
    );
  }

  /**
   * A word the tagger does not know, even lowercased, heading a clause with a "haben", "werden" or
   * "sein" auxiliary. It is treated as a misshaped participle with three repairs. "-en" is swapped
   * for "-t", or "-t" for "-en", when the result is tagged as a predicative past participle. A
   * "ge…" word has its participle regenerated from the verb's infinitive.
   */
  private static NodePattern fixMisshapedPtcp() {
    return N.noPos().andNot(lowercasedHasPos(".*"))
      .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
      .withDependent("aux(:pass)?", N.lemma("haben|werden|sein"))
      // unknown participle: swap the ending -en/-t, or rebuild a "ge-" form from its infinitive
      .andOr(
        N.form(".+en").and(
          (node) -> node.tree().treeSupport().tagToken(
            node.form().replaceAll("(.+)en", "$1t")
          ).hasPos(".*PA2:PRD.*")
        ).and(typoRegexReplacement("(.+)en", "$1t")),
        N.form(".+t").and(
          (node) -> node.tree().treeSupport().tagToken(
            node.form().replaceAll("(.+)t", "$1en")
          ).hasPos(".*PA2:PRD.*")
        ).and(typoRegexReplacement("(.+)t", "$1en")),
        N.form("ge.+").and((node, match) -> {
          TreeSupport support = node.tree().treeSupport();
          // Strips the "ge" prefix: "gelasen" → "lasen".
          String base = node.form().substring(2);
          String infinitive = base;
          // If the stripped form is not itself tagged as an infinitive, restoreInfinitive guesses
          // one, and a null guess ends the match.
          if (!support.tagToken(base).hasPos("VER.*INF.*")) {
            infinitive = restoreInfinitive(base, support);
            if (infinitive == null) {
              return null;
            }
          }

          // Passes the base and the infinitive to synthesize, asking for forms tagged as past
          // participle. For "gelasen", whose infinitive is restored as "lesen", this can lead to
          // "gelesen".
          List<String> newPtcp = support.synthesize(base, infinitive, "VER.*", "VER.*PA2.*");
          // No synthesized form means no suggestion. Otherwise only the first form is offered and
          // named.
          if (newPtcp.isEmpty()) {
            return null;
          }
          return match.withCorrector(
            NodeCorrector.replace(node, newPtcp.getFirst())
          ).withMessage("Meinten Sie „" + newPtcp.getFirst() + "“?");
        })
      );
  }

  /**
   * Weak past forms of "erschaffen" are replaced by the strong ones, and the ending picks the
   * person: "erschafftest" → "erschufst", "erschafften" → "erschufen", "erschafftet" → "erschuft",
   * "erschaffte" → "erschuf".
   */
  private static NodePattern fixMisshapedPret() {
    return N.form("erschaffte(s?t|n)?")
      .and((node, match) -> {
        String replacement = "erschuf" + (
              node.form().endsWith("test") ? "st" :
              node.form().endsWith("ten") ? "en" :
              node.form().endsWith("tet") ? "t" :
              ""
            );
        return match.withCorrector(
          NodeCorrector.replace(node, replacement)
        ).withMessage("Die korrekte Form lautet „" + replacement + "“");
      });
  }

  /**
   * Guesses an infinitive for a stem that lost its "ge". It removes the leftmost "t" or "en",
   * turns the first "a" into "e" and adds "en". Trace: "lasen" has no t, loses "en" → "las" →
   * "les" → "lesen". The result is null unless something was removed, the stem contains "a", it is
   * not "mark", and the candidate is tagged as an infinitive.
   */
  private static @Nullable String restoreInfinitive(String base, TreeSupport support) {
    String stem = base.replaceFirst("(t|en)", "");
    // Comparing with base shows whether anything was removed. "mark" is excluded explicitly.
    if (!stem.equals(base) && stem.contains("a") && !stem.equals("mark")) {
      String candidate = stem.replaceFirst("a", "e") + "en";
      if (!support.tagToken(candidate).hasPos("VER.*INF.*")) {
        return null;
      }
      return candidate;
    }
    return null;
  }

  /**
   * "all" becomes "alle" in three roles: as a determiner of a subject or object noun that has no
   * other determiner, as a dependent-free subject or object, or as an oblique whose only
   * dependents are case markers and whose preposition is accusative and not fused. The node is
   * marked "All" so that the determiner check can ignore "all" itself. Words directly before an
   * untagged English word are skipped.
   */
  private static NodePattern fixMisshapedDet() {
    return N.form("all").markAs("All").andOr(
      N.withHead("det",
        N.pos("SUB.*").withHeadRelation("obj|nsubj(:pass)?")
          .noDependents("det", not(N.alreadyMarkedAs("All")))
      ),
      N.withHeadRelation("nsubj|obj").noDependents(),
      N.withHeadRelation("obl")
        .withDependent("case", Case.accPreposition.andNot(AdjDeclination.anyFusedPreposition))
        .withOnlyDependents(N.withHeadRelation("case"))
    ).andNot(N.directlyBefore(GermanTreePatterns.englishWord.noPos())).and(typoReplacement("alle"));
  }

  /**
   * Handles a spaced, unlabelled, untagged letter word that the spellchecker rejects but accepts
   * with "en" added, or the form "best". It is treated as an adjective without its ending, chosen
   * from the marked "Det" and "Head". "ein"/"mein"/"dein"/"sein" gives "es" for neuter and "er"
   * for masculine heads; a head with a preposition gives "en" unless the determiner is
   * "das"/"dieses"; any other determiner gives "e". Without a determiner, endings follow gender
   * and preposition case. Example: "ein best Freund" → "bester".
   */
  private static NodePattern fixMisshapedAdj() {
    return CommonPatterns.letterWord.spaceBefore().spaceAfter().markAs("Adj").noPos()
      .andNot(N.directlyBefore(HYPHEN_LIKE_NODE).noSpaceAfter())
      .noLabel(".*")
      .andNot(N.inFormSequence(0, new String[]{"best", "practices?"}))
      .and((node) -> {
        // The spellchecker tests use the lowercased form, so the word's capitalization does not
        // affect the decision.
        TreeSupport support = node.tree().treeSupport();
        String form = node.lowForm();
        return !support.isAcceptedBySpellchecker(form)
          && support.isAcceptedBySpellchecker(form + "en")
          || form.matches("Strassenverkehr|best");
      })
      .andOr(
        N.withHead("amod",
          N.markAs("Head").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
            .andOptionally(N.withDependent("det(:poss)?", N.markAs("Det")))
        ).andOr(
          markedNodeMatches("Det", N.form("[mds]?ein"))
            .andOr(
              markedNodeMatches("Head", N.onlyPos(".*NEU.*")).and(typoRegexReplacement("(.+)", "$1es")),
              markedNodeMatches("Head", N.onlyPos(".*MAS.*")).and(typoRegexReplacement("(.+)", "$1er"))
            ),
          markedNodeMatches("Head", N.withDependent("case"))
            .and(markedNodeMatches("Det", N.noForm("das|dieses")))
            .and(typoRegexReplacement("(.+)", "$1en")),
          typoRegexReplacement("(.+)", "$1e")
            .and(markedNodeMatches("Det", N)),
          markedNodeMatches("Head", N.onlyPos(".*SIN:FEM.*").noDependents(N.alreadyMarkedAs("Det"))).andOr(
            markedNodeMatches("Head", N.withDependent("case", Case.datPreposition))
              .and(typoRegexReplacement("(.+)", "$1er")),
            markedNodeMatches("Head", N.withDependent("case", Case.accPreposition))
              .and(typoRegexReplacement("(.+)", "$1e"))
          ),
          markedNodeMatches("Head", N.noDependents(N.alreadyMarkedAs("Det"))).andOr(
            markedNodeMatches("Head", N.onlyPos(".*SIN:(MAS|NEU).*").withDependent("case", Case.datPreposition))
              .and(typoRegexReplacement("(.+)", "$1em")),
            markedNodeMatches("Head", N.onlyPos(".*SIN:MAS.*").withDependent("case", Case.accPreposition))
              .and(typoRegexReplacement("(.+)", "$1en"))
          )
        ),
        N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").withDependent("cop").withDependent("nsubj").withDependent("det", N.form("das|die|der"))
          .noDependents("case")
          .and(typoRegexReplacement("(.+)", "$1e"))
      );
  }
  
  /**
   * Rebuilds a greeting such as "freundliche Grüße" from a misspelled noun and the adjective
   * marked "Adj" directly before it. The noun follows the variant: Germany and Austria, or a ß
   * spelling, give "Grüße"; Switzerland, or an ss spelling, give "Grüsse"; otherwise the word is
   * only capitalized. Trace: "mit freundliche gruße" in a German text → "freundlichen Grüßen".
   */
  private static NodePattern restoreGreeting(Case caze) {
    return custom((node, match) -> {
      Node adj = match.getMarkedNode("Adj");
      // "en" after "mit", the dative call; "e" for the other call.
      String adjEnding = caze == Case.DAT ? "en" : "e";
      // Strips a final e, em, en, er or es before adding the ending: "herzlichem" → "herzlich" →
      // "herzliche".
      String adjText = adj.form().replaceFirst("^(.+)(e[mnrs]?)$", "$1") + adjEnding;
      String nounText;
      String value = GermanParameters.VARIANT.getValue(node.tree());
      // The variant check comes first, so a German or Austrian text always gets "Grüße", even from
      // a "grüss…" spelling.
      if (value.equals("DE") || value.equals("AT") || node.hasForm("Grüß(es)?|Grußen?")) {
        nounText = "Grüße";
      } else if (value.equals("CH") || node.hasForm("Grüss(es)?|Grussen?")) {
        nounText = "Grüsse";
      } else {
        nounText = StringTools.uppercaseFirstChar(node.form());
      }
      // In the dative, "Grüße" → "Grüßen"; a noun that already ends in n is left as it is.
      if (caze == Case.DAT && !nounText.endsWith("n")) {
        nounText += "n";
      }
      // If neither word changes, there is no match.
      if (nounText.equals(node.form()) && adjText.equals(adj.form())) {
        return null;
      }
      NodeCorrector corrector = NodeCorrector.replace(node, nounText);
      // The adjective is changed only when the new form differs and the spellchecker accepts it.
      // In that case the message shows both words; otherwise it shows only the noun.
      if (!adjText.equals(adj.form()) && node.tree().treeSupport().isAcceptedBySpellchecker(adjText)) {
        corrector = corrector.join(NodeCorrector.replace(adj, adjText));
        nounText = adjText + " " + nounText;
      }
      return match.withCorrector(corrector).withMessage("Meinten Sie „" + nounText + "“?");
    });
  }

  /**
   * Ordinals from thirteen upward: a stem ending in "zehn", or in "zig"/"ßig"/"ssig" plus s,
   * followed by "te". For example, "zwanzigste" splits as "zwan" + "zigs" + "te".
   */
  static final NodePattern ordinalAfterTwelve = NodePattern.N.form(".+((z|ß|ss)igs|zehn)te.*");

  /**
   * Tokens tagged ZAL.
   */
  static final NodePattern zal = NodePattern.N.pos("ZAL");

  /**
   * Any number-like word: a ZAL token, an ordinal up to twelve, or an ordinal above twelve.
   * ordinalNumbers uses it for coordinated number attributes.
   */
  static final NodePattern numbers = NodePattern.or(zal, Capitalization.ordinalToTwelve, ordinalAfterTwelve);

  /**
   * A token attached with the case relation, i.e. used as a preposition.
   */
  static final NodePattern isPrep = NodePattern.N.withHeadRelation("case");

  /**
   * Adjectival forms of adverbs used as attributes. "sogleich…" becomes "sofortig…" before
   * legal-process nouns, and optionally before nouns from canBeSofortigNouns; otherwise it is
   * split into "so gleich…". "bislang…" becomes "bisherig…". "neulich…" becomes bare "neulich"
   * when another attribute follows, otherwise "aktuell…", so "neulicheren" → "aktuellen".
   */
  private static NodePattern adverbOnly() {
    // Legal-process nouns for which "sofortig" is the suggested adjective.
    NodePattern sofortigNounsLaw = or(
      N.lemma("Voll(zug|zieh(ung|barkeit)|streckung)|Freilassung"),
      N.form("Einklagung(en)?")
    );
    // Keeps the ending: "sogleichen" → "sofortigen".
    var toSofortig = NodeCorrector.regexReplace("sogleich(.+)", "sofortig$1");
    return or(
      N.form("sogleich.+(e[rnsm]?)?").withHeadRelation("amod")
        .andOptionally(N.withHead(canBeSofortigNouns().andNot(N.withDependent("nmod", N.withDependent("case", N.form("wie"))))).correct(toSofortig))
        .andOr(
          N.withHead(sofortigNounsLaw).correct(toSofortig),
          N.correct(NodeCorrector.regexReplace("so(gleich.+)", "so $1"))
        )
        .message("„Sogleich“ ist immer ein Adverb und kann sich nicht auf Sachen oder Personen beziehen"),
  
      N.form("bislang.+(e[rnsm]?)?").withHeadRelation("amod")
        .message("„Bislang“ ist immer ein Adverb und kann sich nicht auf Sachen oder Personen beziehen")
        .correct(NodeCorrector.regexReplace("bislang(.+)", "bisherig$1")),
  
      N.form("neulich.+(e[rnsm]?)?").withHeadRelation("amod").andOr(
        N.withNextSibling(N.withHeadRelation("amod"))
          .message("„Neulich“ ist immer ein Adverb und kann sich nicht auf Sachen oder Personen beziehen")
          .correct(NodeCorrector.replace("neulich")),
        or(
          N.form("neulichere[snmr]?").correct(NodeCorrector.regexReplace("neulicher(.+)", "aktuell$1")),
          N.form("neulichste[snmr]?").correct(NodeCorrector.regexReplace("neulichst(.+)", "aktuell$1")),
          N.correct(NodeCorrector.regexReplace("neulich(.+)", "aktuell$1"))
        )
          .message("„Neulich“ ist immer ein Adverb; ergänzen Sie ein Adjektiv (z.\u202fB. neulich stattgefunden) oder verwenden Sie direkt ein Adjektiv")
      )
    );
  }

  /**
   * "nochmalig" and "abermalig" used as adverbs become "nochmals" and "abermals".
   */
  private static NodePattern adjectiveOnly() {
    return N.form("(noch|aber)malig").withHeadRelation("advmod")
      .message("„$_“ kann sich nur auf Sachen beziehen")
      .correct(NodeCorrector.regexReplace("(.+)malig", "$1mals"));
  }
  
  // confusions between words with a similar spelling
  private static NodePattern similarWordConfusion() {
    // Opens similarWordConfusion, whose local patterns are all gathered in the return at its end.
    // trotz feeds the fallback "trotzdessen" → "trotzdem". After it: "währen" as auxiliary or
    // copula becomes "wären", and "…ren" as case or marker becomes "während". "froh…" becomes
    // "freu…" when it has a reflexive object and the result is tagged as a verb. "befindet man"
    // becomes "findet man" unless a predicative adjective follows through xcomp, "als" or "für".
    NodePattern trotz = NodePattern.N.form("trotz.+");

    // “wären” vs “während”
    NodePattern waerenWaehrend = NodePattern.N.lemma("w(ä|ae)hren").noPos("PA2.*")
      .andOr(NodePattern.N.withHeadRelation("aux|cop").and(typoRegexReplacement("(.*)h(.+)", "wä$2")),
             NodePattern.N.form(".+ren").withHeadRelation("case|mark").and(typoReplacement("während")));

    // “frohe” vs “freue”, only if the replacement is a known verb form
    NodePattern froheFreue = NodePattern.N.form("froh?.*")
      .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
      .withDependent("nsubj", NodePattern.N).withDependent("obj", NodePattern.N.pos("PRO:REF.*"))
      .and(node -> node.tree().treeSupport().tagToken(node.form().replaceAll("froh?(.*)", "freu$1")).hasPos("VER.*"))
      .and(typoRegexReplacement("froh?(.*)", "freu$1"));

    // “befindet man” vs “findet man”
    NodePattern befindetMan =
      NodePattern.N.form("be(findet|fand)").withDependent("nsubj", NodePattern.N.form("man"))
        .withDependent("obj").noDependents("xcomp", NodePattern.or(NodePattern.N.pos("(ADJ|PA2):PRD:GRU.*"), NodePattern.N.form("als").withDependent(".*", NodePattern.N.pos("(ADJ|PA2):PRD:GRU.*"))))
        .noDependents("obl", NodePattern.N.pos("(ADJ|PA2):PRD:GRU.*").withDependent("case", NodePattern.N.form("für")))
        .and(typoRegexReplacement("be(.*)", "$1"));

    // "often" becomes "oft". toponymToAdjective, next, turns a place name that has a flat noun
    // after it and an article or merged preposition into its -er adjective.
    NodePattern often = NodePattern.N.form("often").and(typoReplacement("oft"));

    // a toponym before a noun: use the adjective form of the place name
    NodePattern toponymToAdjective = NodePattern.N.pos("EIG.*STD")
      .withDependent("flat", noun.directlyAfterHead().andNot(GermanTreePatterns.englishWord).markAs("Flat"))
      .withDependent("det.*|case", NodePattern.or(NodePattern.N.pos("(ART|PRO:POS).*"), StyleRules.mergedPreposition))
      .andNot(NodePattern.N.label("ORGANIZATION").directlyBefore(NodePattern.N.label("ORGANIZATION")))
      .and((node, match) -> {
        // Appends "er": a place "X" becomes "Xer", kept only if the tagger reads it as a
        // positive-degree adjective.
        String replacement = node.form() + "er";
        if (!node.tree().treeSupport().tagToken(replacement).hasPos("ADJ:.*:GRU.*")) return null;
        return match.withCorrector(NodeCorrector.replace(node, replacement)).withMessage("Verwenden Sie die adjektivische Form des Ortsnamens");
      });

    // The English participle "relaxed" with German endings becomes "relaxt": "relaxede" →
    // "relaxte".
    NodePattern relaxed = NodePattern.N.form("relaxed(est)?e[rsmn]?").and(typoRegexReplacement("(.+)xed(.+)", "$1xt$2"));

    // “danken” takes the dative; only “bedanken” is reflexive
    var sieLowercase = NodePattern.N.formCaseSensitive("sie");
    // Handles "danken" with an accusative pronoun object, which needs a dative: "Sie" → "Ihnen",
    // lowercase "sie" is resolved by the lambda, and other pronouns are inflected to dative. A
    // reflexive object instead suggests "bedanken", so "danke" → "bedanke". When a dative pronoun
    // object is also present, removing the reflexive is offered.
    var dankenBedanken = NodePattern.N.lemma("danken").andOr(
      NodePattern.N.withDependent("nsubj", NodePattern.N.markAs("Subj"))
        .withDependent("obj", NodePattern.N.pos("PRO:PER:AKK.*").noPos(".*DAT.*").andNot(ReflexivePronouns.subjectReflexiveMatch)
          .andOr(NodePattern.N.formCaseSensitive("Sie").correct(NodeCorrector.replace("Ihnen")),
                 sieLowercase.andOr(
                   NodePattern.N.withHead(NodePattern.N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", NodePattern.N.withDependent("nsubj", sieLowercase).markAs("Verb")))
                     .and((node, match) -> {
                       // The verb marked "Verb", a clausal sibling under the same head whose
                       // subject is lowercase "sie".
                       Node verb = match.getMarkedNode("Verb");
                       // A plural verb, or an auxiliary tagged plural, gives "ihnen"; otherwise
                       // the singular "ihr" is used.
                       String replacement = verb.hasPos(".*PLU.*") || verb.findDependents("aux").stream().anyMatch(aux -> aux.hasPos(".*PLU.*")) ? "ihnen" : "ihr";
                       return match.withCorrector(NodeCorrector.replace(node, replacement));
                     }),
                   NodePattern.N.correct(NodeCorrector.replace("ihnen", "ihr"))),
                 NodePattern.N.correct(NodeCorrector.inflect("PRO:PER:DAT.*"))))
        .noDependents("iobj", NodePattern.N.pos("PRO:PER:DAT.*"))
        .message("Das Verb „danken“ erfordert Dativ"),
      NodePattern.N.withDependent("obj", ReflexivePronouns.accReflexivPronomen.markAs("Refl")).andOr(
        NodePattern.or(
          NodePattern.N.inFormSequence(0, "danke", "mich").noDependents("nsubj"),
          NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("beim?"))),
          NodePattern.N.withDependent("nsubj", NodePattern.N.markAs("Subj"))
            .and(NodePattern.markedNodeMatches("Refl", ReflexivePronouns.subjectReflexiveMatch))
            .andOr(
              NodePattern.N.withDependent("obl", NodePattern.N.pos("SUB.*").withDependent("case", NodePattern.N.form("fürs?")))
                .noDependents("iobj"),
              NodePattern.N.noDependents("obl"))
        ).message("Reflexiv ist nur das Verb „bedanken“, nicht „danken“")
          .correct(NodeCorrector.regexReplace(".*dank(.*)", "bedank$1")),
        NodePattern.N.withDependent("iobj", NodePattern.N.pos("PRO:PER:DAT.*"))
          .message("Das Verb „danken“ ist nicht reflexiv")
          .correct(NodeCorrector.replace(NodePointer.marked("Refl"), ""))
      ));

    // "trotzdessen"/"währenddessen" followed by a noun become the preposition plus a possessive,
    // and plain "trotzdessen" elsewhere becomes "trotzdem". A separate "während" that is the case
    // dependent of "dessen" directly after it is joined into "währenddessen", unless that "dessen"
    // heads an acl clause.
    NodePattern dessenWords = NodePattern.or(
      // “trotzdessen” vs “trotzdem” and “trotz seines”
      NodePattern.N.form("(trotz|während)dessen")
        .andOr(
          NodePattern.or(
            NodePattern.N.withHeadRelation("advmod").directlyBefore(noun.withHeadRelation("obj").markAs("Noun")),
            NodePattern.N.withHead("case", noun.markAs("Noun"))
          ).and((node, match) -> {
            // The noun after the word, set by whichever alternative matched.
            Node noun = match.getMarkedNode("Noun");
            // The possessive follows the noun's tag: singular masculine or neuter gives "seines",
            // anything else gives "seiner".
            String pronomen = noun.hasPos(".*SIN:(MAS|NEU)") ? "seines" : "seiner";
            // Reuses the preposition the word started with, "trotz" or "während".
            String prep = node.hasForm("trotz.+") ? "trotz" : "während";
            return match.withCorrector(NodeCorrector.replace(node, prep + " " + pronomen)).withMessage("Verwenden Sie die Präposition „" + prep + "“ und das Possessivpronomen anstelle von „" + node.form() + "“");
          }),
          trotz.and(typoReplacement("trotzdem"))
        ),
      // “während dessen” vs “währenddessen”
      NodePattern.N.form("während").withHead("case", NodePattern.N.form("dessen").andNot(NodePattern.N.withHead(NodePattern.N.withHeadRelation("acl"))))
        .directlyBeforeHead().message("Meinten Sie „währenddessen“?").and(WordSeparation.joinWithNextNode())
    );

    // "kein" outside determiner, modifier and root roles becomes "kann", if it is not the dep of
    // an argument or of a noun root, not the object of a finite verb, not before ":" or "/", and
    // not quoted. After it: "bei" becomes "von" before a PERSON agent of a passive
    // "geschrieben"-type verb; "Passport" becomes "Pass" in passport contexts; English "next…"
    // becomes "nächst…".
    NodePattern keinKann = NodePattern.N.form("kein").anyPos()
      .noHeadRelation("det|[na]mod|root")
      .andNot(NodePattern.N.withHead("dep", NodePattern.or(NodePattern.N.withHeadRelation("ob[jl]|nsubj.*"), NodePattern.ROOT.onlyPos("SUB.*"))))
      .andNot(NodePattern.N.withHead("obj", NodePattern.N.pos("VER:[123].*")))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("[:/]").noSpaceAfter()))  // “Kein: foo” in the beginning of a dialogue line
      .andNot(CommonPatterns.quotedWord)  // speaking of a word “kein”
      .and(typoReplacement("kann"));

    // “geschrieben bei X” vs “geschrieben von X”
    NodePattern beiVon = NodePattern.N.form("bei")
      .withHead(NodePattern.N.label("PERSON")
            .withHead("obl", NodePattern.N.form("ge(schrieben|dreht|malt)|verfasst|erschaffen|komponiert").withDependent("nsubj:pass", noun).withDependent("aux:pass", NodePattern.N.form("wurden?")))
      ).directlyBeforeHead()
      .and(typoReplacement("von"));

    // passports vs passwords
    NodePattern passport = NodePattern.N.form("Passport(s|en?)?")
      .andOr(
        NodePattern.N.withDependent("amod", NodePattern.or(NodePattern.N.label("NATIONALITY_OR_GROUP"),
                                                           NodePattern.N.lemma("gültig|amtlich|zugelassen|vorläufig|gefälscht|neu|aktuell|alt|herkömmlich|national|ausländisch|biometrisch|digital|elektronisch"))),
        NodePattern.N.withHead(NodePattern.or(
          NodePattern.N.lemma("verlängern|beantragen|erneuern|besitzen|ablaufen"),
          NodePattern.N.lemma("laufen").withDependent("compound:prt", NodePattern.N.form("ab"))))
      ).noDependents("compound|flat|appos")
      .noLabel(".*")
      .andOr(NodePattern.N.form("Passport").withOnlyDependents(NodePattern.N.withHeadRelation("det(:poss)?")).withHead(NodePattern.N.lemma("(ab)?laufen|erneuen"))
                             .correct(NodeCorrector.replace("Pass", "Passwort")),
             NodePattern.custom((node, match) ->
                                  match.withCorrector(NodeCorrector.replace(node,
                                                                            node.hasForm("Passport") ? "Pass" : node.hasForm("Passports") ? "Passes" : node.hasForm("Passporte") ? "Pässe" : "Pässen")))
      )
      .message("Meinten Sie „Pass“?");

    // English “next” vs “nächst”
    NodePattern nextNaechst =
      NodePattern.N.form("next.*").withHeadRelation("amod").noLabel(".*")
        .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("appos|flat")))
        .andNot(GermanTreePatterns.englishWord.noDependents("det(:poss)?"))
        .and(typoRegexReplacement("next(.*)", "nächst$1"));

    // "anschließlich" gets two suggestions, "anschließend" and "schließlich", with the Swiss
    // variant offering the ss spellings. Then "in gesamt" → "insgesamt", and "tot"/"Tod" are
    // swapped by role: "tot" with a determiner, case or adjective becomes "Tod", predicative "Tod"
    // becomes "tot", and "tod…" compounds take "tot-".
    NodePattern anschliessend =
      NodePattern.N.form("anschlie(ß|ss)lich").andOr(
        GermanParameters.VARIANT.withValue("CH").and(typoReplacement("anschliessend", "schliesslich")),
        typoReplacement("anschließend", "schließlich")
      );

    // “insgesamt” vs “in gesamt”
    NodePattern insgesamt = NodePattern.N.inFormSequence(1, "in", "gesamt")
      .withHead("advmod", NodePattern.N.pos("ART.*")).directlyBeforeHead()
      .message("Meinten Sie das Adjektiv „insgesamt“?")
      .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "insgesamt"));

    // “tot” vs “Tod”
    NodePattern totTod = NodePattern.or(
      NodePattern.N.form("tot").and(WordSeparation.withDependentsDetCaseAmod)
        .message("Meinten Sie das Substantiv „Tod“?").correct(NodeCorrector.replace("Tod")),
      NodePattern.N.form("Tod").andOr(
          NodePattern.N.withHeadRelation("csubj|root").withDependent("cop"),
          NodePattern.N.withHead("conj", NodePattern.N.pos("ADJ.*|PA2:PRD:GRU:VER").withDependent("cop")),
          NodePattern.N.withHead("iobj", NodePattern.N.lemma("stellen").withDependent("obj|expl:pv", NodePattern.N.pos("PRO:REF.*")))  // sich tot stellen
        ).andNot(WordSeparation.withDependentsDetCaseAmod)
        .message("Meinten Sie das Adjektiv „tot“?").correct(NodeCorrector.replace("tot")),
      NodePattern.N.form("tod(bei(ss|ß)en|stellen|ge(bissen|stellt))")
        .message("Dieses Wort wird mit der Vorsilbe „tot-“ gebildet")
        .correct(NodeCorrector.regexReplace("tod(.*)", "tot$1"))
    );

    // "stets" outside an adverb role, or after "wie", becomes "steht es", so "wie stets?" → "wie
    // steht es?". "stehts" as an adverb becomes "stets".
    NodePattern stetsStehtEs =
      NodePattern.or(
        NodePattern.N.form("stets")
          .andOr(
            NodePattern.not(NodePattern.N.withHeadRelation("advmod")),
            NodePattern.N.directlyAfter(NodePattern.N.form("wie"))
          )
          .andNot(NodePattern.N.withHead(NodePattern.N.withHeadRelation("xcomp")))
          .and(typoReplacement("steht es")),
        NodePattern.N.form("stehts").withHeadRelation("advmod").and(typoReplacement("stets"))
      );

    // “die” vs “du”
    NodePattern verb2sg = NodePattern.N.onlyPos("VER:.*2:SIN.*");
    // "die" becomes "du" in two cases: as subject of a verb tagged only as second person singular,
    // when no noun follows, or directly before an indefinite article as a determiner inside a
    // subjectless second-singular clause. wahrWar, next, gives "wahr…" → "war…" in auxiliary,
    // copula, first-token or question-root roles, and "war" → "wahr" in sequences such as "nicht
    // war?".
    NodePattern dieDu = NodePattern.N.form("die").andOr(
      NodePattern.N.withHead("nsubj.*", verb2sg).andNot(NodePattern.N.directlyBefore(noun)),  // "die" is usually followed by noun
      NodePattern.N.directlyBefore(NodePattern.N.pos("ART:IND.*")).withHead("det", NodePattern.N.withHead(verb2sg.noDependents("nsubj.*")))
    ).and(typoReplacement("du"));

    // wahr vs war
    NodePattern wahrWar = NodePattern.or(
      NodePattern.N.form("wahr(en|s?t)?").andOr(
        NodePattern.N.withHeadRelation("aux.*|cop"),
        CommonPatterns.firstToken.withHead(NodePattern.N.noPos("VER.*")),
        NodePattern.ROOT.withDependent(".*", GermanTreePatterns.whPhrase).noDependents("cop")
      ).and(typoRegexReplacement("wahr(.*)", "war$1")),
      NodePattern.N.form("war").andOr(
        NodePattern.N.inFormSequence(1, "nicht", ".*", "\\?"),
        NodePattern.N.withDependent(".*", NodePattern.N.lemma("sein|werden").noHeadRelation("parataxis|csubj|ccomp|acl|advcl|conj")).noHeadRelation("dep"),
        NodePattern.N.withHead(NodePattern.N.lemma("werden").noPos(".*PA2.*")),
        NodePattern.N.withHead(NodePattern.N.lemma("nehmen")).withNextSibling(
          NodePattern.or(
            NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"),
            NodePattern.PUNCT,
            NodePattern.not(NodePattern.N)
          )
        ).andNot(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("aux(:pass)?|cop|root"))).noDependents(NodePattern.N.afterHead())
      ).and(typoReplacement("wahr"))
    );

    // An adverb modifying an adjective, the usual position of "sehr". The "sehr" → "seht" rule
    // excludes it, and the reverse rule accepts it.
    NodePattern advmodToAdj = NodePattern.N.withHead("advmod", NodePattern.N.pos("ADJ.*"));
    // "das Seine" as in "jedem das Seine". "jede", "jeder" or "jeden" next to it becomes "jedem".
    NodePattern dasSeine = NodePattern.N.form("seine").withDependent("det", NodePattern.N.form("das"));

    // Single wrong letters. Examples: "Beckerei" → "Bäckerei", "Julie" → "Juli" with day numbers,
    // "Ihnen" before a noun → one "Innen…" word, "lehr" → "leer", "einender" → "einander", "haute"
    // → "heute", "keim" → "kein", "merz" → "März", "doller" → "Dollar", "Reflektion" →
    // "Reflexion", instrument "seiten" → "saiten", book "saiten" → "seiten", and "er machs" → "er
    // macht". Each alternative adds its own context conditions.
    NodePattern wrongLetter = NodePattern.or(
      NodePattern.or(NodePattern.N.form("Beckerei(en)?"),
                     NodePattern.N.form("Becker[sn]?")
                       .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                       .andOr(NodePattern.N.withDependent("det"), NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition),
                              NodePattern.N.withHead(NodePattern.N.lemma(".*(Schule|Ausbildung|Studium|Lehre|Arbeit)"))))
        .and(typoRegexReplacement("Be(.*)", "Bä$1")),
      NodePattern.N.form("Juli?e").noLabel("ORGANIZATION")
        .andOr(NodePattern.N.withDependent("(num|a)mod|case",
                                           NodePattern.or(ordinalAfterTwelve, Capitalization.ordinalToTwelve, NodePattern.N.inFormSequence(1, "\\d+", "\\."), NodePattern.N.form("im|ab|seit").directlyBeforeHead())),
               NodePattern.N.withHead("appos", NodePattern.N.form("Monat")))
        .and(typoReplacement("Juli")),
      sichAusdruecken,
      NodePattern.N.form("Ihnen").andOr(
        NodePattern.N.withDependent("flat|appos", noun.directlyAfterHead()),
        NodePattern.N.withHead("compound", noun).directlyBeforeHead())
        .message("Meinten Sie „Innen-“?")
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), m -> List.of("Innen" + m.anchor().neighbor(1).lowForm()))),
      NodePattern.N.form("einender").withHeadRelation("obj").noDependents().and(typoReplacement("einander")),
      lehr.andOr(NodePattern.ROOT.withDependent("cop").noPos("SUB.*"), NodePattern.N.withHeadRelation("amod|nummod"), beforeNounHasAux)
        .and(typoRegexReplacement("lehr(.*)", "leer$1")),
      NodePattern.or(
        NodePattern.N.form("ausbüchst?(e(n|s?t)?|t)"),
        NodePattern.N.form("büchst?(e(n|s?t)?|t)").withDependent("compound:prt", NodePattern.N.form("aus"))
      ).and(typoRegexReplacement("(.*)büchs(.*)", "$1büx$2")),
      NodePattern.or(NodePattern.N.lemma("aufzäunen"), NodePattern.N.lemma("zäunen").withDependent("compound:prt", NodePattern.N.form("auf"))).and(typoRegexReplacement("(.*)zäun(.*)", "$1zäum$2")),
      NodePattern.N.form("(ai?|e)ndruck").withDependent("ccomp", NodePattern.N.withDependent("mark", NodePattern.N.form("dass")))
        .and(typoReplacement("Eindruck")),
      NodePattern.N.form(".+zig").noPos().withHeadRelation("advmod")
        .and(CommonPatterns.replacementProduces("(.+)zig", "$1tig", "(ADV|ADJ:PRD).*"))
        .and(typoRegexReplacement("(.+)zig", "$1tig")),
      NodePattern.N.formCaseSensitive("ee").withHeadRelation("expl|nsubj|dep").and(typoReplacement("es")),
      NodePattern.N.form("anfach").withHeadRelation("advmod").and(typoReplacement("einfach")),
      NodePattern.N.form("gur").withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").withDependent("cop")
        .and(typoReplacement("gut")),
      NodePattern.N.form("ein").withHeadRelation("case").beforeHead().and(typoReplacement("in", "an")),
      NodePattern.N.form("wart").withHead("aux(:pass)?", NodePattern.N.inFormSequence(2, "nicht", "mehr", "gesehen").noDependents("nsubj(:pass)?", NodePattern.N.form("ihr")))
        .and(typoReplacement("ward")),
      NodePattern.or(GermanTreePatterns.firstInPhraseAfterCommasOrConj, NodePattern.ROOT,
                     NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
        .inFormSequence(0, "war", "f(ü|ue)r", "eine?")
        .and(typoReplacement("was")),
      // “jedem das Seine”
      NodePattern.N.form("jede[rn]?")
        .andOr(NodePattern.N.withDependent("appos", dasSeine), NodePattern.N.withHead(dasSeine)).and(typoReplacement("jedem")),
      NodePattern.N.form("sag").and(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj", NodePattern.N.noForm("ich|du"))))
        .withDependent("obj", NodePattern.N.form("[mds]ich")).and(typoReplacement("sah")),
      NodePattern.N.form("mai").formCaseSensitive(".+I").and(typoReplacement("Mal")),
      bankStorageVsSeat,
      NodePattern.N.form("sich")
        .andOr(NodePattern.N.withHeadRelation("aux(:pass)?|cop"),
               NodePattern.N.withHeadRelation("dep").withOnlyDependents(NodePattern.or(NodePattern.N.beforeHead(), NodePattern.PUNCT)).withDependent("mark"))
        .noDependents("aux(:pass)?|cop").and(typoReplacement("sind")),
      NodePattern.N.form("gebeben").withDependent("obj").and(typoReplacement("gegeben")),
      NodePattern.N.form("Füssen").andOr(NodePattern.N.withDependent("det(:poss)?|amod", NodePattern.N.pos(".*DAT:PLU.*")),
                                         NodePattern.N.withHead("obl", NodePattern.N.lemma("treten"))
      ).and(typoReplacement("Füßen")),
      NodePattern.N.form("wichen?").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .and(typoRegexReplacement("wi(.+)", "Wo$1")),
      NodePattern.N.form("cer").noDependents().markAs("Cer")
        .andOr(
          NodePattern.N.withHead("de[pt]", NodePattern.N.noDependents("det", NodePattern.not(NodePattern.N.alreadyMarkedAs("Cer")))),
          NodePattern.N.withHeadRelation("nsubj")
        )
        .and(typoReplacement("der")),
      NodePattern.N.form("auf").withHead("case", NodePattern.N.pos("SUB.*").noForm("Weise|Stelle")
                                           .withHead("obl", NodePattern.N.lemma("entfernen").noDependents("expl:pv", ReflexivePronouns.accReflexivPronomen)))
        .and(typoReplacement("aus")),
      NodePattern.N.form("haute").withHeadRelation("advmod").and(typoReplacement("heute")),
      NodePattern.N.form("entgegen")  // “lass dir das nicht entgegen”
        .andOr(NodePattern.N.withDependent("aux", NodePattern.N.lemma("lassen")),
               NodePattern.N.withHead("compound:prt", NodePattern.N.lemma("lassen")))
        .and(typoReplacement("entgehen")),
      NodePattern.N.form("keim")  // “ich hinder keim Fahrrad”, “mir keim Problem”
        .andOr(NodePattern.N.withHeadRelation("nmod|det").noDependents().beforeHead(), NodePattern.N.withDependent("appos", NodePattern.N.directlyAfterHead().pos("SUB:(NOM:SIN:(NEU|MAS)|AKK:SIN:NEU)")))
        .and(typoReplacement("kein")),
      NodePattern.N.inFormSequence(0, "leben", "und", "tot").andNot(NodePattern.N.withDependent("conj", NodePattern.N.form("tot").withDependent("cop")))
        .and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), "Leben und Tod")).withMessage("Meinten Sie „Leben und Tod“?")),
      NodePattern.N.form("bein").withHeadRelation("case|dep").withNextSibling(NodePattern.N.withHeadRelation("amod").form(".+en"))
        .and(typoReplacement("beim")),
      CommonPatterns.firstChildPhrase.form("ja").directlyBefore(NodePattern.or(NodePattern.N.pos("ADJ:PRD:KOM"), NodePattern.N.form("mehr"))).and(typoReplacement("je")),

      // “er machs” vs “er macht”
      NodePattern.N.form(".+[^st]s").andOr(NodePattern.N.noPos(), NodePattern.N.form("meins"))
        .andNot(CommonPatterns.upperCase)
        .andOr(
          NodePattern.N.withHead("aux(:pass)?", NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.N.form("er"))),
          NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
            .noDependents("aux(:pass)?|cop").withDependent("nsubj", NodePattern.N.form("er")))
        .and(typoRegexReplacement("(.+)s", "$1t")),
      NodePattern.N.form("nach").withNextSibling(
        NodePattern.N.lemma("Tag|Nacht|Monat|Jahr.*").withDependent("case", NodePattern.N.form("am|in|im")).withDependent("det|amod", NodePattern.N.form("(de[mrn])?selben"))
      ).and(typoReplacement("noch")),
      NodePattern.N.form("et").andOr(
        NodePattern.N.withHeadRelation("nsubj(:pass)?|expl"),
        NodePattern.N.withHead("cc", NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noDependents("nsubj(:pass)?|expl"))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.inFormSequence(0, "al|seqq?|pass", "\\.")))
      ).and(typoReplacement("er", "es")),  // “und et pfeift”, “wird et nichts mehr”
      // nach vs mach
      NodePattern.N.form("m?ach").andOr(
        isPrep, NodePattern.N.inFormSequence(2, "viele", "gr(ü|ue)(ß|ss)e", ".+"),
        // “von X mach Y”
        NodePattern.N.directlyBefore(NodePattern.N.label("GEO_POLITICAL_ENTITY")).directlyAfter(NodePattern.N.label("GEO_POLITICAL_ENTITY").withDependent("case", NodePattern.N.form("von"))),
        NodePattern.N.directlyBefore(NodePattern.N.pos("ADV:LOK")).directlyAfter(NodePattern.N.pos("ADV:LOK").withDependent("case", NodePattern.N.form("von")))
      ).and(typoReplacement("nach")),
      // die/dir
      NodePattern.N.form("dir").directlyAfter(NodePattern.N.form("mir"))
        .directlyBefore(NodePattern.or(NodePattern.N.pos("SUB.*SIN:FEM"), NodePattern.N.pos("SUB.*PLU.*")))
        .andNot(NodePattern.N.withHead("iobj", NodePattern.N.withHeadRelation("csubj").withDependent("mark", NodePattern.N.form("zu").directlyBeforeHead())))
        .and(typoReplacement("die")),

      // Saiten vs Seiten
      NodePattern.N.form("(.*(kontrabass(es)?|bratsche|cellos?|harfen?|geigen?|gitarren?|violas?|violinen?)|klavier)seiten?").and(typoRegexReplacement("(.+)seite(n?)", "$1saite$2")),
      NodePattern.N.form(".*(buchs?|lektüre)saiten?").and(typoRegexReplacement("(.+)saite(n?)", "$1seite$2")),

      NodePattern.N.form("such").noDependents().andOr(
        NodePattern.N.withHeadRelation("expl:pv"), NodePattern.N.directlyAfter(NodePattern.N.lemma("lassen"))
      ).and(typoReplacement("sich")),

      // the second-person plural “seht” is very similar to “sehr”
      NodePattern.N.form("sehr").andOr(
        CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr"))),
        NodePattern.N.directlyAfter(NodePattern.N.form("ihr")),
        NodePattern.N.withHead("advmod", NodePattern.N.onlyPos("(SUB|EIG|PRO).*").noDependents("cop")
                                           .and(CommonPatterns.possiblyConj(NodePattern.N.withHead("obj", NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr"))))))
      ).andNot(advmodToAdj).and(typoReplacement("seht")),

      // vice versa
      NodePattern.or(advmodToAdj, NodePattern.or(CommonPatterns.lastChildPhrase, NodePattern.N.withNextSibling(NodePattern.PUNCT.and(CommonPatterns.lastChildPhrase))).withHeadRelation("dep"))
        .form("seht?").and(typoReplacement("sehr")),

      NodePattern.N.form("Reflektion(en)?").and(typoRegexReplacement("reflektion(en)?", "Reflexion$1")),

      NodePattern.N.form("veganisch(e[rnsm]?)?").message("Häufiger Fehler: Die korrekte Schreibweise ist „vegan“")
        .correct(NodeCorrector.regexReplace("(vegan)isch(.*)", "$1$2")),

      // “3 tätig” vs “3-tägig”
      NodePattern.or(NodePattern.N.form("tätig.*").markAs("Head").withDependent("nummod",
                                                                                NodePattern.N.directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.alreadyMarkedAs("Head"))).markAs("Number")),
                     NodePattern.N.form("\\d+tätig.*").markAs("Number"))
        .and((word, match) -> {
          // The number token, marked "Number": either a separate node before the word, optionally
          // with a hyphen in between, or the word itself when digits and "tätig" are written
          // together.
          Node number = match.getMarkedNode("Number");
          // In the joined case, the digits before "tätig"; otherwise the whole number. So
          // "3tätige" → "3".
          String numPart = number.lowForm().contains("tätig") ? number.lowForm().replaceAll("(.+)tätig.*", "$1") : number.lowForm();
          // Turns "tätig" into "tägig" and keeps the ending: "tätigen" → "tägigen".
          String wordPart = word.lowForm().replaceAll(".*tätig(.*)", "tägig$1");
          var replacement = numPart + "-" + wordPart;
          // Replaces the raw text from the start of the number to the end of the word, so "3
          // tätige" and "3-tätige" both become "3-tägige".
          return match.withCorrector(NodeCorrector.rawReplace(number.startOffset(), word.endOffset(), replacement)).withMessage("Meinten Sie „" + replacement + "“?");
        }),

      // "ausklinken" vs "ausklingen"
      NodePattern.N.form("ausklinken").withHead("xcomp", NodePattern.N.lemma("lassen").withDependent("obj", NodePattern.N.form(".*(abend|tag)|urlaub|sommer|frühling"))).and(typoReplacement("ausklingen")),
      NodePattern.N.form("ausklingst").and(typoReplacement("ausklinkst", "ausklingt")),

      NodePattern.N.form("Sichtweise").withDependent("case", NodePattern.N.form("in|au(ss|ß)er")).and(typoReplacement("Sichtweite")),
      NodePattern.N.form("Sichtweite").withDependent("amod", NodePattern.N.lemma("subjektiv")).and(typoReplacement("Sichtweise")),

      // nicht “bedenken”, sondern “bedanken”
      NodePattern.N.lemma("bedenken").withDependent("obj", ReflexivePronouns.accReflexivPronomen).and(typoRegexReplacement("bedenk(.*)", "bedank$1")),

      // “versengt” vs “versenkt”
      NodePattern.N.form("versengt(en?)?")
        .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
                       NodePattern.or(
                         NodePattern.N.lemma(".*(schiff|boot|bohrinsel|see|küste|flotte)|armada|dampfer|flugzeugträger|fluss|fregatte|kreuzer|(kriegs)?marine|meer|ozean|(süd|nord)?atlantik|pazifik|zerstörer"),
                         NodePattern.N.form("ölplattform(en)?"))
        )
        .and(typoRegexReplacement("versengt(en?)?", "versenkt$1")),

      NodePattern.N.form("doller").andOr(
        NodePattern.N.withDependent("nummod"),
        NodePattern.N.directlyAfter(CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form("US")))
      ).and(typoReplacement("Dollar")),

      NodePattern.N.form("merz").andOr(NodePattern.N.noLabel("PERSON"),
                                       NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition),
                                       NodePattern.N.withDependent("flat", GermanDateChecker.monthName),
                                       NodePattern.N.withHead("flat", GermanDateChecker.monthName)
      ).and(typoReplacement("März")),

      // modale vs Module
      NodePattern.N.form("modale?").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .noDependents("appos", NodePattern.N.form("Oberflächen?"))
        .and(typoRegexReplacement(".+l(e)?", "Modul$1")),

      NodePattern.or(NodePattern.N.form("got(en?)?").withHeadRelation("amod").beforeHead().and(typoRegexReplacement("got(.*)", "gut$1")),
                     NodePattern.N.form("got(en?)?|gut(en)?").andOr(
                       NodePattern.N.withHead("amod|appos",
                                              NodePattern.N.form("alles")).directlyAfterHead().and(typoReplacement("Gute")),
                       CommonPatterns.capitalized.withDependent("nsubj", NodePattern.N.form("alles").directlyBeforeHead())
                         .and(typoReplacement("gut", "Gute"))
                     )),

      // Frau
      looksLikeNameTitle.form("freu").and(typoReplacement("frau")),

      // danke vs danks
      NodePattern.N.form("danks").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("(d|ein)es"))).and(typoReplacement("danke")),

      NodePattern.N.form("fiele?").noDependents("nsubj|csubj|ccomp|i?obj|a(dv)?cl")
        .andOr(
          NodePattern.N.noDependents("cc|punct", NodePattern.N.beforeHead()),  // "das fiele" / "aber fiele" / "ja, fiele"
          NodePattern.N.withHead("conj", NodePattern.N.noDependents("nsubj(:pass)?|csubj"))
        )
        .and(typoRegexReplacement("f(.*)", "v$1")),

      // und vs uns
      NodePattern.N.form("und").andOr(
        NodePattern.N.withHeadRelation("ob[jl]"),
        NodePattern.N.withHead("dep", NodePattern.or(Case.mayHaveArg("refl"), Case.mayHaveArg("DRefl"))).directlyAfterHead(),
        NodePattern.N.markAs("Und").directlyAfter(NodePattern.N.lemma("sagen").withDependent("obj|conj", NodePattern.N.form("Bescheid").after("Und")))
      ).and(typoReplacement("uns")),

      NodePattern.N.form("kamm").andOr(
        NodePattern.N.withDependent("xcomp", NodePattern.N.pos("VER:INF.*")),
        NodePattern.N.withDependent("csubj")  // Das kamm...; Was kamm...
      ).and(typoReplacement("kann")),

      NodePattern.N.form("lies").markAs("Lies").withDependent("nsubj", NodePattern.N.noPos(".*PLU.*").
        andOr(
          NodePattern.N.form("du").and(NodePattern.markedNodeMatches("Lies", NodePattern.N.noDependents("xcomp").correct(NodeCorrector.replace("liest")))).message("Meinten Sie eine Form von „lesen“?"),
          NodePattern.N.form("ich").and(NodePattern.markedNodeMatches("Lies", NodePattern.N.correct(NodeCorrector.replace("ließ")))).message("Meinten Sie eine Form von „lassen“?"),
          NodePattern.markedNodeMatches("Lies", NodePattern.N.correct(NodeCorrector.replace("ließ"))
            .andOr(
              NodePattern.N.noDependents("xcomp").correct(NodeCorrector.replace("liest")).message("Meinten Sie eine Form von „lassen“ oder „lesen“?"),
              NodePattern.N.message("Meinten Sie eine Form von „lassen“?")
            )))
      ),

      NodePattern.N.inFormSequence(0, "im", "bezug", "auf").message("Häufiger Fehler: Die Redewendung lautet korrekt „in Bezug auf“").correct(NodeCorrector.replace("in")),

      NodePattern.N.inFormSequence(1, "in", "(alle|de)[mns]", "Regel").and(typoRegexReplacement("(alle|de).", "$1r")),
      NodePattern.N.inFormSequence(0, "letzte[msr]", "endes").and(typoReplacement("letzten")),
      NodePattern.N.inFormSequence(1, "rote", "arme[^e]?", "fraktion").and(typoReplacement("armee"))
    );
    // Any token attached as a copula. It is reused by "zu seien" here and by the "da" → "das"/"es"
    // rule in missingLetter.
    NodePattern copula = NodePattern.N.withHeadRelation("cop");
    // Words with an extra letter or syllable: "etwas dass" → "etwa", "Gesetzt" → "Gesetz",
    // "größter" → "größer" with a copula, "bitter" → "bitte" with "könnt"/"kannst", "zu seien" →
    // "sein" or "seinen", "Freunde" → "Freude" with "große"-type adjectives, "führ" → "für",
    // "bist" → "bis", "ideen des März" → "Iden", "Hacken" → "Haken", "Stiel" → "Stil", "Vornahme"
    // → "Vorname". wiederWiderX() is included as the last alternative.
    NodePattern extraLetter = NodePattern.or(
      NodePattern.N.form("etwas").noDependents().directlyBefore(NodePattern.N.form("dass?").withHeadRelation("mark")).and(typoReplacement("etwa")),
      NodePattern.N.form("abgekartert(e[mnsr]?)?").and(typoRegexReplacement("abgekarter(.+)", "abgekarte$1")),
      // “Ein Gesetzt über”
      NodePattern.N.form("Gesetzte?").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").and(typoRegexReplacement("(.+)t(e?)", "$1$2")),
      NodePattern.N.form("größter").withDependent("cop").and(typoReplacement("größer")),
      // “was bitter tun”
      NodePattern.N.form("bitter").withHead("advmod", NodePattern.N.withDependent("aux", NodePattern.N.form("könnt?en|kannst"))).and(typoReplacement("bitte")),
      NodePattern.N.inFormSequence(2, "in|aus|zu", "der", "zweit").and(typoReplacement("Zeit")),
      NodePattern.N.form("des").withHead("nsubj(:pass)?|expl", NodePattern.N.noHeadRelation("appos"))
        .andOr(NodePattern.N.withHead(NodePattern.N.withHead("acl", NodePattern.N.pos(".*MAS.*"))).and(typoReplacement("der")),
               typoReplacement("es")),
      // “besonderes wichtig” vs “besonders wichtig”
      NodePattern.N.form("besonderes")
        .andOr(NodePattern.N.withHeadRelation("advmod"), NodePattern.N.withHead("amod", NodePattern.N.withHeadRelation("xcomp").onlyPos("AD[JV].*")))
        .and(typoReplacement("besonders")),
      // “zu seien”, “sinnvoll zu seien” “fertig zu seien”, “so glücklich zu seien“
      NodePattern.N.inFormSequence(1, "zu", "seien")
        .andOr(NodePattern.N.withHeadRelation("det:poss").and(typoReplacement("seinen")),
               copula.and(typoReplacement("sein"))),
      NodePattern.N.form("Freunde")
        .withDependent("det(:poss)?", NodePattern.N.form("[msd]?eine|ihre|unsere|eue?re"))
        .withDependent("amod", NodePattern.N.form("gro(ß|ss)e|riesige|(klitze)?kleine|mega"))
        .and(typoReplacement("Freude")),
      NodePattern.N.form("gilbt").withDependent("expl", NodePattern.N.form("es")).and(typoReplacement("gibt", "gilt")),
      NodePattern.N.form("führ").withHeadRelation("case").and(typoReplacement("für")),
      NodePattern.N.form("Entsetzten").withDependent("case", NodePattern.N.form("mit|zu")).and(typoReplacement("Entsetzen")),
      NodePattern.N.form("Beschäftigen").withDependent("det:poss|nummod").and(typoReplacement("Beschäftigten")),
      NodePattern.N.form("bis?t").andOr(
        NodePattern.N.withHeadRelation("case|advmod"),
        NodePattern.N.inFormSequence(2, "von", "\\d+", ".+", "\\d+")  // von 6 bis ...
      ).and(typoReplacement("bis")),
      // “Ideen des März”
      NodePattern.N.form("ideen").withDependent("nmod", GermanDateChecker.monthName).and(typoReplacement("Iden")),
      NodePattern.N.lemma("a[bn]hacken").andOr(
        // "Diese bitte von die liste anhacken"
        NodePattern.N.withDependent("iobj|obl", NodePattern.N.lemma(".*liste")),
        NodePattern.N.directlyAfter(NodePattern.N.form(".*liste"))
      ).and(typoRegexReplacement("(.+)hack(.+)", "$1hak$2")),
      NodePattern.N.form("Hacken").withDependent("det", NodePattern.N.form("eine[mn]")).and(typoReplacement("Haken")),
      NodePattern.or(NodePattern.N.form("Häckchen").and(typoReplacement("Häkchen")), NodePattern.N.form("Hacken").and(typoReplacement("Haken")))
        .andOr(NodePattern.N.withHead("obj", NodePattern.N.lemma("setzen")), NodePattern.N.withDependent("amod", NodePattern.N.lemma("gesetzt"))),

      NodePattern.N.inFormSequence(1, "jetzt", "erste").noHeadRelation("amod").and(typoReplacement("erst")),
      // nicht (mehr) mein Stiel
      NodePattern.N.form("Stiel").andOr(
        NodePattern.N.withDependent("advmod", NodePattern.N.form("nicht")).withDependent("cop"),
        // mein (guter) Stiel
        NodePattern.N.withDependent("amod", NodePattern.N.lemma("gut|schlecht")),
        // in mein großer Stiel
        NodePattern.N.withDependent("case", NodePattern.N.form("i[nm]")).withDependent("amod", NodePattern.N.lemma("groß"))
      ).and(typoReplacement("Stil")),
      // etwa 20 Veranstaltungen
      NodePattern.N.form("etwas").withHead("advmod", NodePattern.or(
        NodePattern.N.withHeadRelation("det").lemma("ein"), NodePattern.N.withHead("nummod", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")))
      ).and(typoReplacement("etwa")),

      // name
      NodePattern.N.form("(vor|nach)nahmen?").andOr(NodePattern.N.withHead("obl", NodePattern.N.lemma("heißen")), NodePattern.N.withHead("nmod", NodePattern.N.pos("EIG.*").withHead("xcomp", NodePattern.N.lemma("heißen"))), NodePattern.N.withDependent("det(:poss)?")).and(typoRegexReplacement("(.+)nahme(n)?", "$1name$2")),
      NodePattern.N.form("nachnamen?").withDependent("case", NodePattern.N.form("per")).and(typoRegexReplacement("(.+)name(n)?", "$1nahme$2")),
      withNominalDependents.form("sich").noDependents("nsubj.*")
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("au(ß|ss)er"))).andNot(NodePattern.N.directlyBefore(NodePattern.N.form("selbst")))
        .andNot(NodePattern.N.withHead("obj", ReflexivePronouns.reflexiveVerb))
        .and(typoReplacement("Sicht")),
      NodePattern.N.form("Halbachtstellung")
        .and(typoReplacement("Habachtstellung")),
      NodePattern.N.form("meistern").withHeadRelation("amod").and(typoReplacement("meisten")),
      // interessante sein -> interessant sein
      NodePattern.N.form("interessante")
        .andNot(CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("amod|dep")))
        .noDependents("amod|det.*")
        .and((n, match) -> match.withCorrector(NodeCorrector.rawReplace(n.textRange(), "interessant"))).message("Meinten Sie „interessant“?"),

      NodePattern.N.inFormSequence(2, "auf", "jeden", "Fall(e|e?s)").withDependent("det", NodePattern.N.directlyBeforeHead()).and(typoReplacement("Fall")),
      NodePattern.N.inFormSequence(2, "in", "aller|der", "Regeln").withDependent("det", NodePattern.N.directlyBeforeHead()).and(typoReplacement("Regel")),
      NodePattern.N.inFormSequence(1, "zum", "vorschein.+").withHead(NodePattern.N.lemma("kommen|bringen")).and(typoReplacement("Vorschein")),
      NodePattern.N.form("im").directlyBefore(NodePattern.N.form("es|mich|dich|sich|euch|sie|ihn").withHead("ob[lj]", Case.mayHaveArg("umA")))
        .and(typoReplacement("um")),

      wiederWiderX()
    );
    // adverbs around “links”/“rechts”
    NodePattern linksRechtsAdv = NodePattern.N.form("hinten|unten|oben|vorne|mehr|weiter|nach|(ein)?mal|also|etwas|dort|da|hier");
    // "Uhr" with a number directly before it. "un" attached to such a head becomes "um", and the
    // "und" alternative excludes it.
    NodePattern numUhr = NodePattern.N.form("Uhr").withDependent("nummod", NodePattern.N.directlyBeforeHead());
    // Words with a missing letter: "frühe als" → "früher", "mache" → "manche", "doppel" →
    // "doppelt", "Phase" → "Phrase" with "hohle", "hole" → "hohe", "ic"/"ch"/"i" → "ich", "un" →
    // "um" or "und", "is" → "ist", "krise" compounds → "kreise", "osten" → "Ostern", "teilname" →
    // "Teilnahme", "ab"/"at" → "hab"/"hat", "du machs" → "du machst". The group also holds wider
    // confusions such as "de" as an article, "schießen" → "schließen" and greeting repairs.
    NodePattern missingLetter = NodePattern.or(
      NodePattern.N.lemma("bereiten").and(CommonPatterns.possiblySkipUp("mark", NodePattern.N.withDependent("obj", NodePattern.N.lemma("Gefangener?|Geisel|Sklav(e|in)|Volk"))))
        .and(typoRegexReplacement("ber(.+)", "befr$1")),
      NodePattern.N.form("frühe").withDependent("case", comparisonNotNounHead)
        .message("Meinten Sie „früher“?").and((node, match) -> match.withCorrector(NodeCorrector.rawReplace(node.textRange(), "früher"))),
      NodePattern.N.form("mach(e[rnsm]?)?")
        .andOr(NodePattern.N.withHead("nsubj", NodePattern.N.withDependent("aux", NodePattern.N.pos("VER:MOD:3:PLU.*"))),
               NodePattern.N.withHeadRelation("det|amod"))
        .and(typoRegexReplacement("ma(.+)", "man$1")),
      NodePattern.N.form("sportartig(e[rnsm]?)?").noHeadRelation("advmod")
        .and(typoRegexReplacement("sportartig(.*)", "sportlich$1")),
      NodePattern.N.form("doppel").withHeadRelation("advmod").and(typoReplacement("doppelt")),
      NodePattern.N.form("Phasen?").withDependent("amod", NodePattern.N.form("(hohl|abgedroschen)e[mnsr]?"))
        .and(typoRegexReplacement("Ph(.+)", "Phr$1")),
      NodePattern.N.form("hole[mnsr]?").withHeadRelation("amod")
        .and(typoRegexReplacement("ho(.+)", "hoh$1")),
      NodePattern.or(NodePattern.N.form("ic|ch"), NodePattern.N.form("i").directlyBefore(CommonPatterns.letterWord).and(CommonPatterns.highlightWithTrailingSpace()))
        .noLabel(".*").noDependents()
        .and(CommonPatterns.possiblySkipUp("conj", NodePattern.N.withHeadRelation("nsubj")))
        .andOr(
          CommonPatterns.firstWord.and(typoReplacement("Ich")),
          typoReplacement("ich")
        ),
      NodePattern.N.form("Herzen").withDependent("amod", NodePattern.N.form("schweren").directlyBeforeHead()).noDependents("case").and(typoReplacement("Herzens")), // "mit schweren herzen"
      NodePattern.N.form("beenden").withDependent("advmod", NodePattern.N.form("dabei")).withHead("xcomp", NodePattern.N.lemma("lassen")).and(typoReplacement("bewenden")),
      NodePattern.N.form("auslad").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .and(typoReplacement("Ausland")),
      NodePattern.N.form("un").andOr(
        NodePattern.N.withHead("mark|cc", NodePattern.N.pos(".*INF.*").andOr(
          NodePattern.N.withDependent("mark", NodePattern.N.form("zu").directlyBeforeHead()),
          NodePattern.N.pos(".*EIZ.*"))
        ).and(typoReplacement("um")),
        NodePattern.not(NodePattern.N.directlyBefore(GermanTreePatterns.apos.noSpaceBefore())).withHead("cc", NodePattern.N.anyPos().andNot(numUhr)).noLabel(".*").and(typoReplacement("und")),
        // um 3 Uhr.
        NodePattern.N.withHead("case|cc", numUhr).and(typoReplacement("um"))),
      NodePattern.N.form("is").andNot(NodePattern.N.directlyBefore(GermanTreePatterns.apos.noSpaceBefore())).withHead("cop", NodePattern.not(GermanTreePatterns.englishWord).pos(".*")).and(typoReplacement("ist")),
      NodePattern.N.form("auto").withHead("nsubj", SemanticRules.directSpeechVerb).withDependent("det", NodePattern.N.pos(".*NOM:SIN:MAS.*")).and(typoReplacement("Autor")),

      NodePattern.N.form("(arbeits|((ausland|bundestag)s|mehrpersonen)?wahl|bibel|(blüten|staub)blatt|dickschichtschalt|drehstrom|fach(arbeits)?|gleichspannungs|gro(ß|ss)|halb|himmels|höllen|innen|korn|land|polar|regel|sammler|schalt|schlüssel|senats|stein|viertel|wechselstrom|widerstands|wissenschaftler)krisen?")
        .and(typoRegexReplacement("(.+)krise(n?)", "$1kreise$2")),
      NodePattern.N.form("B(ü|ue)cken?").withHead("obj", NodePattern.N.lemma("abbrechen|bauen|schlagen|sperren|überqueren")).and(typoRegexReplacement("B(ü|ue)(.+)", "Brü$2")),
      NodePattern.N.form("osten").withDependent("case|amod", NodePattern.N.form("an|frohe|fröhliche|gesegnete|schöne|(be)?vor|zu")).and(typoReplacement("Ostern")),  // zu Ostern
      NodePattern.N.form("bis(s|ch)en").andOr(
        // ein bisschen
        NodePattern.N.withDependent("det", NodePattern.N.form("ein")).and(typoReplacement("bisschen")),
        NodePattern.or(
          NodePattern.N.withHeadRelation("advmod"),
          NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("xcomp"))
        ).and(typoReplacement("ein bisschen"))
      ),
      NodePattern.N.inFormSequence(0, "lieben", "gerne?").and(typoReplacement("liebend")),
      NodePattern.N.form("feien?").andOr(NodePattern.N.withDependent("case", NodePattern.N.form("i(m|ns?)").andOr(
                                           NodePattern.N.directlyBeforeHead(),
                                           // Still want to suggest that on Freie und Hansestadt
                                           NodePattern.N.withHead(NodePattern.N.inFormSequence(0, ".+", "und", "Hansestadt"))
                                         )),
                                         NodePattern.N.withHeadRelation("amod"))
        .and(typoRegexReplacement("f(.+)", "Fr$1")),
      NodePattern.N.form("wenigsten").withHeadRelation("advmod").noDependents().and(typoReplacement("wenigstens", "zumindest")),
      NodePattern.N.form("sonder").withHead("cc", NodePattern.N.noForm("Zweifel|Tadel")).and(typoReplacement("sondern")),
      NodePattern.N.form("(bei|binde|code|droh|(männer)?ehren|eigenschafts|eingabe|erb|fach|frage|fremd|gegensatz|geleit|gru(nd|ß|ss)|hilfs|inhalts|kenn|koffer|kurz|leit|lösungs|macht|merk|misch|mundart|(zufalls)?pass|schlag|.*schlüssel|schluss|stamm|stich|zahl|zeit)orte?s?")
        .and(typoRegexReplacement("(.+)ort(e?s?)", "$1wort$2")),
      NodePattern.N.form("ab(e|en|t)?|ast|at").andOr(
        NodePattern.N.withHeadRelation("aux"), NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").withDependent("obj|nsubj")
      ).and(typoRegexReplacement("(.+)", "h$1")),
      NodePattern.N.form("gesichte").withDependent("det(:poss)?").andOr(
        // meine Gesichte
        NodePattern.N.withDependent("det(:poss)?", NodePattern.N.form("(unser|eue?r|ihr)e")).and(typoReplacement("Gesichter")),
        typoReplacement("Geschichte")),
      NodePattern.N.form("teilname").and(typoReplacement("Teilnahme")),
      NodePattern.or(NodePattern.N.inFormSequence(1, "keine", "wall?"), NodePattern.N.inFormSequence(2, "qual", "der", "wall?")).and(typoReplacement("Wahl")),
      NodePattern.N.form("bereit").withHead("advmod", NodePattern.N.lemma("bestehend")).and(typoReplacement("bereits")),
      NodePattern.N.form("au").spaceAfter().withHeadRelation("case").and(typoReplacement("aus", "auf")),
      NodePattern.N.form("dm")
        .directlyAfter(NodePattern.or(Case.datPreposition, Case.accDatPreposition, Case.genDatPreposition).andNot(AdjDeclination.anyFusedPreposition))
        .directlyBefore(NodePattern.N.pos("SUB:DAT:SIN:(MAS|NEU).*")).and(typoReplacement("dem")),
      NodePattern.N.form("wir").withHeadRelation("cop").and(typoReplacement("wird")),
      NodePattern.N.form("wicht").withDependent("advmod", NodePattern.N.directlyBeforeHead()).and(typoReplacement("wichtig")),
      NodePattern.N.form("er").withHeadRelation("det")
        .andNot(NodePattern.N.noSpaceBefore().directlyAfter(NodePattern.N.form(":")))
        .and(typoReplacement("der")),
      NodePattern.N.form("dan").withDependent("amod", NodePattern.N.form("(viel|herzlich|best|liebst)en").directlyBeforeHead()).and(typoReplacement("Dank")),
      NodePattern.N.form("sprach").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .withDependent("case|det(:poss)?|amod")
        .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
        .andOr(NodePattern.N.withDependent("amod|det", AgreementSet.detWithPlural).and(typoReplacement("Sprachen")),
               typoReplacement("Sprache")),
      NodePattern.N.form("sich").withDependent("cop").and(typoReplacement("sicher")),
      // “du machs” vs “du machst”
      NodePattern.N.form(".+[^st]s").andOr(NodePattern.N.noPos(), NodePattern.N.form("meins|bis"))
        .andNot(CommonPatterns.upperCase)
        .andOr(
          NodePattern.N.withHead("aux(:pass)?", NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.N.form("du"))),
          NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
            .noDependents("aux(:pass)?|cop").withDependent("nsubj", NodePattern.N.form("du")))
        .and(typoRegexReplacement("(.+s)", "$1t")),
      NodePattern.N.form("ich").directlyAfter(CommonPatterns.possiblySkipUp("aux", Case.mayHaveArg("refl")).directlyAfter(NodePattern.N.form("ich")))
        .and(typoReplacement("mich")),
      NodePattern.N.form("genügen").withHead("advmod", NodePattern.N.lemma("geben").withDependent("nsubj|expl", NodePattern.N.form("es")))
        .and(typoReplacement("genügend")),
      NodePattern.N.form("schuss").andOr(
        NodePattern.N.withDependent("cop", NodePattern.N.form("sein")).withDependent("aux", NodePattern.N.lemma("müssen")),
        NodePattern.N.withHead("nsubj", NodePattern.N.form("sein").withDependent("aux", NodePattern.N.lemma("müssen")))
      ).and(typoReplacement("Schluss")),
      NodePattern.N.form("geragt").andOr(
        NodePattern.N.withDependent("obj|aux:pass"),
        NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("nach|um")))
      ).and(typoReplacement("gefragt")),
      NodePattern.N.form("brachs?t")
        .andNot(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr"))))
        .andOr(NodePattern.N.withDependent("xcomp").and(typoRegexReplacement(".+(chs?t)", "brau$1")),
               NodePattern.N.withDependent("obj").andOr(
                 NodePattern.N.noDependents("iobj|compound:prt").and(typoReplacement("braucht", "brachte")),
                 typoReplacement("brachte"))),
      NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl").withDependent("det(:poss)?")
        .andOr(NodePattern.N.form("Plante?").and(typoReplacement("Planet")),
               NodePattern.N.form("Planten").and(typoReplacement("Planeten"))),
      NodePattern.N.form("da").andOr(
        NodePattern.or(
          NodePattern.N.withHeadRelation("det"),
          NodePattern.N.directlyAfter(NodePattern.N.withHead("case", NodePattern.N.pos(".*(NOM|AKK):SIN:NEU.*").markAs("Head")))
            .directlyBefore(CommonPatterns.skipUp("advmod", NodePattern.N.withHead("amod", NodePattern.N.alreadyMarkedAs("Head"))))
        ).message("Meinten Sie „das“?"),
        GermanTreePatterns.firstInPhraseAfterCommasOrConj.noDependents()
          .withHead("advmod", CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root"))
            .withDependent("cop").noHeadRelation("xcomp").noDependents("[cn]subj(:pass)?|expl"))
          .andOr(NodePattern.N.directlyBefore(copula.correct(NodeCorrector.insertAfter(" es"))),
                 NodePattern.N.directlyAfter(copula.correct(NodeCorrector.insertBefore("es "))))
          .message("Fehlt „es“ oder meinten Sie „das“?")
      ).correct(NodeCorrector.replace("das")),
      NodePattern.N.form("breit").withHead("xcomp|advmod", NodePattern.N.lemma("erklären|zeigen")).and(typoReplacement("bereit")),
      NodePattern.N.form("bereit").inFormSequence(2, "lang|weit", "und", ".+").and(typoReplacement("breit")),
      // ich habe iden
      NodePattern.N.form("iden").withDependent("det:poss").and(typoReplacement("Ideen")),
      NodePattern.N.form("entscheiden").withDependent("cop").noDependents("mark").and(typoReplacement("entscheidend", "entschieden")),
      NodePattern.N.form("les|ließ").withDependent("iobj", NodePattern.N.form("dir")).and(typoReplacement("lies")),
      NodePattern.N.form("verendet").withDependent("aux(:pass)?", NodePattern.N.form("w[eou]rden?|wird")).and(typoReplacement("versendet", "verwendet")),
      NodePattern.N.form("geendet").withDependent("aux(:pass)?", NodePattern.N.form("w[eou]rden?|wird")).and(typoReplacement("gesendet", "gewendet")),
      NodePattern.N.form("kaffe|caff?[èéêe]").withHead("obj", NodePattern.N.lemma("trinken|machen|mögen"))
        .andNot(CommonPatterns.possiblySkipDown("conj", NodePattern.N.withDependent("appos|flat")))
        .and(typoReplacement("Kaffee")),
      // "in einem fundamentalen punk ist es unmöglich"
      NodePattern.N.form("punk").andOr(
                                  NodePattern.N.withDependent("amod", NodePattern.N.form("(dunkl|springend|entscheidend|höchst|tiefst|tot|fraglich|grün|wichtig|strittig|schwach|wund|heikl|zentral|neuralgisch)e[mnsr]?")),
                                  NodePattern.N.withDependent("case", NodePattern.N.form("in"))
                                    .withDependent("det")
                                    .directlyBefore(NodePattern.not(CommonPatterns.HYPHEN_LIKE_NODE)),  // but do not warn for "in punk-rock"
                                  NodePattern.N.inFormSequence(0, ".+", "und|,", "komma")  // und punk, Komma
                                )
        .and(typoReplacement("Punkt")),
      NodePattern.N.form("Harz").directlyBefore(NodePattern.N.form("4|IV"))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "Hartz IV"))
        .message("Meinten Sie „Hartz IV“?"),
      NodePattern.N.form("Hartz").andOr(
        NodePattern.N.withDependent("det"),
        NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition)
      ).withOnlyDependents(NodePattern.or(NodePattern.N.beforeHead(), NodePattern.PUNCT))
        .and(typoReplacement("Harz")),
      NodePattern.N.form("rohes").withHead("amod", NodePattern.or(NodePattern.N.form("schaffen|.*fest|weihnachten|wiedersehe?n|beisammensein|miteinander|einleben|neues"),
                                                                  NodePattern.N.form("jahr")))
        .and(typoReplacement("frohes")),
      NodePattern.N.form("erden?").andOr(NodePattern.N.withHeadRelation("aux(:pass)?"), NodePattern.N.directlyAfter(NodePattern.N.withHead("nsubj", NodePattern.N.pos(".*(PA2|INF).*")))).and(typoRegexReplacement("(.+)", "w$1")),
      NodePattern.N.form("(link|recht)").withOnlyDependents(NodePattern.N.withHeadRelation("case|conj|advmod|punct"))
        .andOr(NodePattern.N.withDependent("advmod", linksRechtsAdv),
               NodePattern.N.withHead("advmod", linksRechtsAdv),
               NodePattern.N.withDependent("case", NodePattern.N.form("nach")))
        .and(typoRegexReplacement("(.+[kt])", "$1s"))  // link -> links
        .andOptionally(
          NodePattern.N.withHead("obj", NodePattern.N.lemma("sehen|öffnen|klicken")).noDependents("det(:poss)?")
            .correct(NodeCorrector.replace("den Link"))),
      // “Urzeit” vs “Uhrzeit”
      NodePattern.N.form("urzeit")
        .andOr(
          NodePattern.N.withDependent("conj", NodePattern.N.form("datum|(wochen)?tag")),
          NodePattern.N.withHead("conj", NodePattern.N.form("datum|(wochen)?tag")),
          NodePattern.N.withDependent("amod", NodePattern.N.lemma("genau|exakt|dasselbe")),
          NodePattern.N.withDependent("case", NodePattern.N.form("um|zu")).withDependent("det")
        )
        .and(typoReplacement("Uhrzeit")),
      NodePattern.N.form("eigne[mnsr]?").withHeadRelation("amod").and(typoRegexReplacement("eigne(.?)", "eigene$1")),
      // impflicht vs impfpflicht
      NodePattern.N.form(".*impflicht.*").and(typoRegexReplacement("(.*)mpflicht(.*)", "$1mpfpflicht$2")),
      NodePattern.N.form("im").andNot(isPrep).noDependents(NodePattern.not(isPrep)).andNot(NodePattern.N.directlyBefore(isPrep))
        .withHead(NodePattern.N.pos("VER:.*")).and(typoReplacement("ihm")),
      // Du lebst mich
      NodePattern.N.lemma("leben").withDependent("obj", NodePattern.N.pos("PRO:PER.*").noPos("ART.*"))
        .noDependents("compound:prt")
        .correct(ChangeLemma.to("lieben")).message("Meinten Sie eine Form von „lieben“?"),
      // kleines vs Kein Kätzchen
      NodePattern.N.form("kein(e[mnrs]?)?").andOr(
        NodePattern.N.markAs("Kein")
          .withHead("nmod|det(:poss)?", NodePattern.N.withDependent("det(:poss)?", NodePattern.N.before("Kein"))),
        NodePattern.N.inFormSequence(2, "ein", "paar", ".*")
      ).and(typoRegexReplacement("kein(.*)", "klein$1")),

      // leide / leider
      NodePattern.N.form("leide").withHeadRelation("advmod").and(typoReplacement("leider")),

      // various confusions between schlie(ß|ss)en and schie(ß|ss)en
      NodePattern.or(NodePattern.N.lemma("schie(ß|ss)en").correct(ChangeLemma.to("schließen")).message("Meinten Sie eine Form von „schließen“?"),
                     NodePattern.N.lemma("abschie(ß|ss)en").correct(ChangeLemma.to("abschließen")).message("Meinten Sie eine Form von „abschließen“?"),
                     NodePattern.N.lemma("verschie(ß|ss)en").correct(ChangeLemma.to("verschließen")).message("Meinten Sie eine Form von „verschließen“?"))
        .andOr(NodePattern.N.withDependent("obj|nsubj:pass", NodePattern.N.lemma("Akte|Betrieb|Geschäft|Fenster|Frieden|Lücke|Pforte|(.*t|T)ür|Vertrag")),
               NodePattern.N.withDependent("advmod", NodePattern.N.form("luftdicht")),
               NodePattern.N.lemma("schie.+").withDependent("compound:prt", NodePattern.N.form("zusammen")).withDependent("obj", NodePattern.N.form("sich"))
        ),
      NodePattern.N.lemma("zusammenschie(ß|ss)en").withDependent("obj", NodePattern.N.pos("PRO:REF.*"))
        .correct(ChangeLemma.to("zusammenschließen")).message("Meinten Sie eine Form von „zusammenschließen“?"),
      NodePattern.N.lemma("anschie(ß|ss)end")
        .correct(ChangeLemma.to("anschließen")).message("Meinten Sie eine Form von „anschließen“?"),
      NodePattern.N.lemma("verscho(ß|ss)en")
        .withHead("amod", NodePattern.N.lemma("Tür|Brief(umschlag)?|Dose|Sack|Treppenaufgang|Zimmer|Truhe|Mund|Giftschrank|Herz(kranzgefä(ß|ss))?|Behälter"))
        .correct(ChangeLemma.to("verschlossen")).message("Meinten Sie eine Form von „verschlossen“?"),
      NodePattern.or(NodePattern.N.form("grüß(es)?|grußen?"),
                     // in Switzerland, “grüss”/“grüssen” is fine
                     NodePattern.N.form("grüss(en?)?|grussen?").andNot(GermanParameters.VARIANT.withValue("CH")))
        .withDependent("amod", NodePattern.N.directlyBeforeHead().markAs("Adj"))
        .andOr(NodePattern.N.noDependents("case").and(restoreGreeting(Case.AKK)),
               NodePattern.N.withDependent("case", NodePattern.N.form("mit"))
                 .and(restoreGreeting(Case.DAT))),

      // “Glück wunsch” -> “Glückwunsch”
      NodePattern.N.form("w(ue?|ü)nsc?h")
        .withDependent("obj", NodePattern.N.form("gl(ü|ue?)c?k").directlyBeforeHead())
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "Glückwunsch")).message("Meinten Sie „Glückwunsch“?"),

      // forgetting “e”; beware of “vieles Gute” and “viel Gutes”
      NodePattern.N.form("viel|best").noDependents().withHead("amod|det|dep", NodePattern.N.onlyPos(".*PLU.*").noDependents("case"))
        .correct(NodeCorrector.insertAfter("e")).message("Falsche Adjektivendung?"),

      NodePattern.N.form("machen").andOr(
        NodePattern.N.withHeadRelation("det|[na]mod"),
        NodePattern.N.directlyAfter(isPrep).withHead(NodePattern.N.pos("SUB.*")))
        .and(typoReplacement("manchen")),

      // “de” as a misspelled definite article
      NodePattern.N.form("de").andOr(NodePattern.N.withHead("det", NodePattern.N.markAs("Head")),
                                     NodePattern.N.withHead("nmod", NodePattern.N.markAs("Head")).withPrevSibling(isPrep),
                                     NodePattern.N.withDependent("appos", NodePattern.N.markAs("Head").directlyAfterHead())
      ).noLabel("PERSON")
        .and((art, match) -> {
          // "Head" comes from one of three alternatives: the noun for which "de" is the
          // determiner, a noun modifier with a preposition sibling, or an apposition directly
          // after "de".
          Node head = match.getMarkedNode("Head");
          AgreementSet headAgrSet = AgreementSet.create(head);
          // If the head has no agreement set, there is no match.
          if (headAgrSet == null) return null;
          // Gender comes from the head's tags, checked in the order feminine, masculine, neuter,
          // then ALG. Number is singular when any SIN tag exists, otherwise plural.
          var gender = head.hasPos(".*FEM.*") ? AgreementSet.Gender.FEM : head.hasPos(".*MAS.*") ? AgreementSet.Gender.MAS : head.hasPos(".*NEU.*") ? AgreementSet.Gender.NEU : AgreementSet.Gender.ALG;
          AgreementSet.Number number = head.hasPos(".*SIN.*") ? AgreementSet.Number.SIN : AgreementSet.Number.PLU;
          var cazeList = AgreementSet.calcPossibleCases(head);
          List<String> articleVariants = new ArrayList<>();
          // One article form is collected per case the head allows. If any case has no form, the
          // match is returned unchanged and no replacement list is attached from here.
          for (Case caze : cazeList.allowed()) {
            String variant = Articles.getDefArticleForm(art, caze, number, gender);
            if (variant == null) return match;
            articleVariants.add(variant);
          }
          // The whole list is passed to a single replace call on "de".
          return match.withCorrector(NodeCorrector.replace(art, articleVariants));
        })
        .message("Meinten Sie einen bestimmten Artikel?"),

      // a verb form used as an attribute instead of the participle
      NodePattern.N.withHeadRelation("amod").beforeHead().noDependents()
        .andOr(
          NodePattern.N.form(".*[^t]en?").onlyPos("VER.*").andNot(NodePattern.N.pos("VER:IMP.*").withHead(NodePattern.ROOT))
            .and(node -> node.tree().treeSupport().tagToken(node.form().replaceAll("^(.*[^t])(en?)$", "$1t$2")).hasPos(".*PA2.*"))
            .and(typoRegexReplacement("(.*[^t])(en?)", "$1t$2")),
          NodePattern.N.form(".*test").onlyPos("VER.*").and(typoRegexReplacement("(.*tes)t", "$1"))
        ),
      // "während des letzten enden Zeltlagers"
      NodePattern.N.inFormSequence(1, "letzten", "enden?").and(typoReplacement("endes")),

      NodePattern.N.form("zu[nsr]?").withHead("case",
                                              NodePattern.N.form("vorschein").withHead(
                                                NodePattern.N.lemma("kommen|bringen"))).directlyBeforeHead().and(typoReplacement("zum")),
      NodePattern.N.form("bis").withHeadRelation("aux(:pass)?|cop").and(typoReplacement("bist")), // "Has bis du da"
      NodePattern.N.form("gegen").andOr(
        NodePattern.N.directlyBefore(NodePattern.N.lemma("haben|werden")), NodePattern.N.withHead(NodePattern.N.lemma("haben|werden"))
          .andNot(NodePattern.N.withNextSibling(NodePattern.not(NodePattern.PUNCT)))
      ).and(typoReplacement("gegeben")),
      NodePattern.N.form("nächten?").andOr(NodePattern.N.withHeadRelation("amod"), NodePattern.N.withDependent("appos"))
        .and(typoRegexReplacement("(näch)(.+)", "$1s$2")),
      // a positive adjective before “als” instead of the comparative
      CommonPatterns.lowerCase.form(".+e").pos("ADJ.*").markAs("Adj")
        .andOr(NodePattern.or(NodePattern.ROOT, NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")).withDependent("cop")
                 .withDependent("obl", NodePattern.N.withDependent("case",
                                                                       NodePattern.N.form("als").directlyAfter("Adj"))),
               NodePattern.N.withHeadRelation("advmod")
                 .withDependent("nmod", NodePattern.N.withDependent("case",
                                                                      NodePattern.N.form("als").directlyAfter("Adj"))))
        .and(typoRegexReplacement("(.+)", "$1r")),
      NodePattern.N.form("gets?")
        .and(CommonPatterns.possiblyConj(NodePattern.ROOT))
        .andOr(
          NodePattern.N.form("gets").and(typoReplacement("geht’s", "geht es")),
          NodePattern.or(
            NodePattern.N.withDependent("nsubj"),
            // non-animated subjects sometimes improperly recognized as object
            NodePattern.N.withDependent("obj", NodePattern.N.form("es")).noDependents("nsubj")
          ).and(typoReplacement("geht"))
        )
        // don't complain inside a phrase starting with an opening quotation
        .andNot(NodePattern.N.withPhraseStart(GermanTreePatterns.openingQuotation))
    );
    // A verb with a separable particle dependent. "bereist" counts as "bereits" when it has one,
    // while the "zur Verfügung" rule excludes such verbs.
    NodePattern withPrefix = NodePattern.N.withDependent("compound:prt");
    // Swapped or rotated letters: "zweifel" → "zweifle" in verb roles; "aufgewaschen"/"wusch" →
    // "aufgewachsen"/"wuchs" with "in" plus a place; "hinnen" → "Ihnen"; "ans Herz gewaschen" →
    // "gewachsen"; "du machts" → "machst"; "sei" as subject → "sie"; "bereist" → "bereits";
    // "verwandet" → "verwandte" or "verwandelt"; "wie gehst dir" → "wie geht es dir"; untagged
    // "singel…" → "single…".
    NodePattern wrongLetterOrder = NodePattern.or(
      // “zweifel” vs “zweifle”
      NodePattern.or(
          NodePattern.N.form("zweifel").andOr(
            NodePattern.N.withDependent("compound:prt", NodePattern.N.form("an")),
            NodePattern.N.withDependent("conj", NodePattern.N.onlyPos("VER.*")),
            CommonPatterns.firstWord.withDependent("advmod", NodePattern.N.pos("ADJ:PRD:GRU|NEG").afterHead())),
          NodePattern.N.form("(ver|be)zweifel")
        ).noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .andNot(withNominalDependents).noDependents("cop")
        .and(typoRegexReplacement("(.*)zweifel", "$1zweifle")),
      // letter rotation
      NodePattern.or(
        NodePattern.N.form("aufgewaschen").and(typoReplacement("aufgewachsen")),
        NodePattern.N.form("wusch").and(typoReplacement("wuchs"))
      ).withDependent("nmod|obl", NodePattern.N.label("GEO_POLITICAL_ENTITY").withDependent("case", NodePattern.N.form("in"))),

      Case.esGehtArg.form("hinnen").and(typoReplacement("Ihnen")),
      NodePattern.N.form("gewaschen")
        .withDependent("obl", NodePattern.N.inFormSequence(1, "ans", "Herz")).and(typoReplacement("gewachsen")),
      NodePattern.N.form("du").withHead("nsubj", NodePattern.N.form(".+ts").noPos().and(typoRegexReplacement("(.+)ts", "$1st"))),
      NodePattern.N.form("sei").withHeadRelation("nsubj(:pass)?").and(typoReplacement("sie")),
      // bereits
      NodePattern.N.form("bereist").andOr(NodePattern.N.withHeadRelation("advmod"), withPrefix).and(typoReplacement("bereits")),
      NodePattern.N.form("verwandet").and(typoReplacement("verwandte"))
        .andOptionally(
          NodePattern.N.noDependents("det.*|amod").and(typoReplacement("verwandelt"))),
      NodePattern.N.inFormSequence(1, "wie", "(geh|läuf)st")
        .andOr(NodePattern.N.withDependent("ob[lj]", NodePattern.N.form("dir")),
               NodePattern.N.withDependent("obl", NodePattern.N.inFormSequence(1, "bei", "dir|euch")))
        .andOr(
          NodePattern.N.noDependents("nsubj|expl", NodePattern.N.form("es").directlyAfterHead()).and(typoRegexReplacement("(.+)st", "$1t es")),
          typoRegexReplacement("(.+)st", "$1t")),
      NodePattern.N.form("singel.*").and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")))
        // only words without any known tag
        .noPos(".*")
        .noLabel(".*")
        .and(typoRegexReplacement("singel(.*)", "single$1"))
    );
    // English "-ies" plurals are respelled with "-ys". This applies to capitalized, untagged
    // English words in nominal roles, after excluding compounds or flats with neighbouring English
    // words, labelled names other than two listed ones, a few set words and slash contexts.
    // "agendas" and "albatross" with a determiner or modifier get their German forms.
    NodePattern englishSpellingPlural = NodePattern.or(
      // catch something like “foodies” and propose the German spelling, not English
      NodePattern.N.form(".+ies").noPos().and(GermanTreePatterns.englishWord)
        .and(CommonPatterns.capitalized).and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")))
        .andNot(NodePattern.N.withDependent("compound|flat", GermanTreePatterns.englishWord.andOr(NodePattern.N.directlyBeforeHead(), NodePattern.N.directlyAfterHead())))
        .andNot(NodePattern.N.label(".*").noForm("(Derb|Husk)ies"))
        .noForm("(Cadd|Girl)ies")
        .andNot(NodePattern.N.inFormSequence(2, "grand", "old", "ladies"))
        .andNot(NodePattern.N.form("Stories").withDependent("compound").directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE))
        .andNot(CommonPatterns.beforeSlash)
        .andNot(NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.slash))
        .message("Die korrekte eingedeutschte Pluralform wird mit „-ys“ geschrieben")
        .and((node, match) -> {
          // Drops "ies" and adds "ys": "Foodies" → "Foodys". The match is kept only if the tagger
          // knows the result as a noun.
          String germanWord = node.form().substring(0, node.form().length() - 3) + "ys";
          if (node.tree().treeSupport().tagToken(germanWord).hasPos("SUB.*")) {
            return match
              .withCorrector(NodeCorrector.replace(node, germanWord));
          }
          return null;
        }),
      NodePattern.or(NodePattern.N.form("agendas").and(typoReplacement("Agenden")),
                     NodePattern.N.form("albatross").and(typoReplacement("Albatros")))
        .withDependent("det.*|[an]mod", NodePattern.N.anyPos()));
    // "beschwerd…" with a subject or reflexive object is read as "beschweren": bare "beschwerd" →
    // "beschwert", with a modal auxiliary → "beschweren", otherwise the d is dropped, so
    // "beschwerde" → "beschwere". XXerJahre, next, turns "60ger" into "60er"; there "$10" reads as
    // group 1 followed by "0", because the regex has no tenth group. XXster offers "21sten" or
    // "21." for "21zigsten".
    NodePattern beschwerdenBeschwerde = NodePattern.N.form("beschwerd(en?)?").andOr(
      NodePattern.N.withDependent("nsubj"),
      NodePattern.N.withDependent("obj", ReflexivePronouns.accReflexivPronomen)
    ).andOr(
      // “das beschwerd ihr nicht”
      NodePattern.N.form("beschwerd").and(typoReplacement("beschwert")),
      NodePattern.N.withDependent("aux", NodePattern.N.pos("VER:MOD.*")).and(typoReplacement("beschweren")),
      typoRegexReplacement("beschwerd(.*)", "beschwer$1")
    );

    // “60ger” vs “60er”
    NodePattern XXerJahre = NodePattern.or(
        NodePattern.N.form("(1\\d|20)?[23456789]0g?e[mns]?").and(typoRegexReplacement("(.+)0g?e[mns]?", "$10er")),
        NodePattern.N.form("(1\\d|20)?[23456789]0gern?").and(typoRegexReplacement("(.+)0ger(n?)", "$10er$2"))
    ).andOr(NodePattern.N.withHead("amod", NodePattern.N.form("jahren?")), NodePattern.N.withDependent("det(:poss)?"));

    // “21zigsten” vs “21sten” or “21.”
    NodePattern XXster = NodePattern.N.form("[1-9]\\d+(zi)?gste[mnsr]").withHeadRelation("amod")
      .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1st$2"))
      .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1."))
      .message("Verwenden Sie eine der korrekten Schreibweisen");

    // The noun marked "Head", so the lambda can inflect the ordinal for it.
    NodePattern markedHead = noun.markAs("Head");
    // A cardinal number word tagged ZAL, including "…zig", "…zehn" and "eins", used as an
    // attribute before a noun, directly or coordinated with another number attribute. It is turned
    // into an ordinal adjective that agrees with that noun.
    NodePattern ordinalNumbers = NodePattern.or(Capitalization.cardinal, NodePattern.N.form("(.+zig|.+zehn|eins)"))
      .and(zal)
      .andOr(
        NodePattern.N.withHead("amod", markedHead).beforeHead(),
        NodePattern.N.withHead("conj|dep", NodePattern.or(numbers.withHead("amod", markedHead), markedHead.withDependent("amod", numbers)))
      )
      .and((node, match) -> {
        Node head = match.getMarkedNode("Head");
        // The ordinal stem: "…zig" plus "st" ("zwanzigst"), the irregular "erst", "dritt", "siebt"
        // and "acht", otherwise plus "t" ("vier" → "viert").
        String basicForm =
          node.hasForm(".+zig") ? node.form() + "st" :
          node.hasForm("eins") ? "erst" :
          node.hasForm("drei") ? "dritt" :
          node.hasForm("sieben") ? "siebt" :
          node.hasForm("acht") ? "acht" :
          node.form() + "t";
        // getAdjLikeForm builds the inflected forms for the head. All of them go to the corrector,
        // and the first is named in the message.
        List<String> newAdj = StyleRules.getAdjLikeForm(basicForm, head);
        return match.withCorrector(NodeCorrector.replace(node, newAdj)).withMessage("Meinten Sie „" + newAdj.getFirst() + "“?");
      });

    // A noun that is an oblique of "haben", the "Folge" in "zu Folge haben".
    NodePattern nounWithHeadHaben = NodePattern.N.withHead("obl", NodePattern.N.lemma("haben"));
    String replacement = "zur Folge";
    // "zu folge" followed by such a noun is rewritten as "zur Folge" on the "zu" token, with the
    // empty string on "folge", in one joined edit. "zufolge" as the case marker of such a noun is
    // replaced by "zur Folge" directly.
    NodePattern zurFolge = NodePattern.or(
      // “zu Folge haben”
      NodePattern.N.inFormSequence(0, "zu", "folge").withNeighbor(1, nounWithHeadHaben)
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("dem"))) // "dem zu Folge" is fine
        .message("Meinten Sie „" + replacement + "“?")
        .correct(NodeCorrector.replace(replacement).join(NodeCorrector.replace(NodePointer.neighbor(1), ""))),
      // “zufolge haben”
      NodePattern.N.form("zufolge").withHead("case", nounWithHeadHaben)
        .and(typoReplacement(replacement))
    );

    // "Belle Etage" becomes one word: the second token is rewritten by regex and the first emptied
    // in one joined edit, giving the spelling named in the message.
    NodePattern beletage = NodePattern.N.inFormSequence(1, "Belle", "Etagen?").message("Meinten Sie „Beletage“?")
      .correct(NodeCorrector.regexReplace("e(tage.*)", "Bele$1").join(NodeCorrector.replace(NodePointer.neighbor(-1), "")));

    // English “to” before an infinitive
    NodePattern toZuInfinitive = to.withHead("mark", NodePattern.N.pos("VER:INF.*")).directlyBeforeHead()
      .message("Meinten Sie „zu“?").correct(NodeCorrector.replace("zu"));

    // "zu/zur Verfugung" becomes "zur Verfügung" across both tokens. This applies under a
    // "stehen/stellen/haben/geben" verb or participle without a separable particle, or when the
    // phrase has a copula; modifiers after it block the match. "verfugen über" becomes "verfügen".
    NodePattern zurVerfuegung = NodePattern.or(
      NodePattern.N.inFormSequence(1, "zur?", "Verfugung").noDependents("nmod|appos|flat", NodePattern.N.afterHead())
        .andOr(
          NodePattern.N.withHead(
            NodePattern.or(NodePattern.N.lemma("(ste(h|ll)|hab|geb)end?").andNot(withPrefix),
                           NodePattern.N.withHead("obj", NodePattern.N.lemma("ste(h|ll)en|haben|geben").andNot(withPrefix)))
          ),
          NodePattern.N.withDependent("cop")
        )
        .message("Meinten Sie „zur Verfügung“?")
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "zur Verfügung")),
      // “verfugen über” vs “verfügen über”
      NodePattern.N.lemma("verfugen").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("über")))
        .and(typoRegexReplacement("verfu(.*)", "verfü$1"))
    );

    // Returns two layers. The inner group is dropped when the word has quotation marks on both
    // sides attached to it and no spaced token between them. The patterns after it, such as the
    // misshaped-form repairs, café/Kaffee, number formats and umlauts, are not subject to that
    // quotation check.
    return NodePattern.or(
      NodePattern.or(
        mehrMehrereMeer(), sylvesterSilvester(), adjectiveToAdverb(), toZuInfinitive, zurVerfuegung,
        seidSeinSeit(), mirMit(), befindetMan, often, toponymToAdjective, relaxed, dankenBedanken,
        adverbOnly(), adjectiveOnly(), dessenWords, froheFreue, waerenWaehrend, keinKann, beiVon,
        passport, nextNaechst, anschliessend, insgesamt, totTod, stetsStehtEs,
        wieWir(), wiesWieEs(), wahrWar, dieDu, eiIe(), vW(), geminateIssues(), wrongLetter, extraLetter, wrongLetterOrder, missingLetter,
        weisenWissen(), fixCollocations(), noNr(), liegenLegen(), fuehlenFuellen(), inklusiveInclusive(), sitzenSetzen(), englishSpellingPlural,
        englishWords()
      ).andNot(NodePattern.N.withDependent("punct", GermanTreePatterns.anyQuotation.beforeHead().markAs("LeftQ"))
               .withDependent("punct", GermanTreePatterns.anyQuotation.afterHead().markAs("RightQ"))
               .noDependents(NodePattern.N.between("LeftQ", "RightQ").andOr(NodePattern.N.spaceBefore(), NodePattern.N.spaceAfter())))
      , fixMisshapedAdj(), fixMisshapedNoun(), fixMisshapedDet(), fixMisshapedPtcp(), fixMisshapedPret(), beschwerdenBeschwerde, unlikelyCafeKaffee(), zurFolge, beletage, XXerJahre,
      XXster, ordinalNumbers, umlautIssues()
    );
  }

  /**
   * Handles two cases. With "genießen", the indefinite article's gender points to the word: a
   * "caf…" form with a masculine article is offered as "Kaffee" or with "ein", and a "kaf…" form
   * with a neuter article as "Café" or with "einen". Otherwise, when the static unlikelyCafeKaffee
   * rated the word Unlikely with its predicate, a copy with the other word is rated again, and the
   * swap is suggested only if it is Likely. Words with flat or appos dependents are skipped.
   */
  private static NodePattern unlikelyCafeKaffee() {
    // Relative correctors, applied to whichever node the surrounding pattern matches.
    NodeCorrector.Relative toCafe = NodeCorrector.replace("Café");
    NodeCorrector.Relative toKaffee = NodeCorrector.replace("Kaffee");
    return or(
      cafeKaffee.withHead("obj", geniessen)
        .andOr(
          N.form("caf.+")
            .withDependent("det", N.pos("ART:IND.*SIN:MAS.*").correct(replace("ein")))
            .correct(toKaffee),
          N.form("kaf.+")
            .withDependent("det", N.pos("ART:IND.*SIN:NEU.*").correct(replace("einen")))
            .correct(toCafe)
        )
        .message("Meinten Sie den Ort „Café“ oder das Getränk „Kaffee“?"),
      unlikelyCafeKaffee.andOr(
        N.form("caf.+").and((node, match) -> SemCompatibility.getCompatibility(node.copyWithForm("Kaffee"), match.getMarkedNode("Predicate")) == SemCompatibility.Likely ?
          match : null
        ).message("Meinten Sie das Getränk „Kaffee“?").correct(toKaffee),
        custom((node, match) -> SemCompatibility.getCompatibility(node.copyWithForm("Café"), match.getMarkedNode("Predicate")) == SemCompatibility.Likely ?
          match : null
        ).message("Meinten Sie den Ort „Café“?").correct(toCafe)
      )
    ).noDependents("flat|appos");
  }

  /**
   * Nouns whose lemma ends in one of these may take "sofortig". adverbOnly offers that correction
   * optionally for them.
   */
  private static NodePattern canBeSofortigNouns() {
    return N.lemma(".*(Zahlung|Ma(ß|ss)nahme|Wirk(ung|samkeit)|Sanktion|Ende|Rück(kehr|tritt)|Freigabe|Stopp|Schutz|Bedarf|Reaktion|Beschwerde|Trennung|Handeln|Hilfe|Erledigung)");
  }

  /**
   * Handles "wieder" ↔ "wider". "wieder" as an argument-less adverb of "willen", "erwarten" or
   * "wissen", before "bessere… Wissen", and in "wiederwillig" become "wider…". "wider" as an
   * adverb or marker outside that context becomes "wieder".
   */
  private static NodePattern wiederWiderX() {
    // The "wider Willen/Erwarten/Wissen" shape: the word is an adverb of such a form, and that
    // form has no subject, object or oblique.
    NodePattern widerX = N.withHead("advmod", N.form("(will|erwart)en|wissens?").noDependents("nsubj(:pass)?|i?obj|obl"));
    return or(
      or(
        N.form("wieder").andOr(
          widerX,
          N.inFormSequence(0, ".+", "bessere[ns]", "wissens?")
        ),
        N.form("wiederwill(e|ig.*)")
      ).and(typoRegexReplacement("wieder(.*)", "wider$1")),
      N.form("wider").withHeadRelation("advmod|mark").andNot(widerX).and(typoReplacement("wieder"))
    );
  }

  /**
   * Handles "mehre…" as a determiner or attribute of a noun: "mehren" → "mehreren"; plural heads,
   * "Seiten lang", units, adverbial time units and counted heads → "mehrere"; otherwise "mehr",
   * with "mehre" before a plural also offered as "mehrere". A capitalized "…Mehre" in a nominal
   * role becomes "mehrere" before "davon" or a genitive/"von" phrase, and "Meere" with a
   * determiner.
   */
  private static NodePattern mehrMehrereMeer() {
    // The shared correction for the "mehrere" cases.
    NodePattern toMehrere = typoReplacement("mehrere");
    return N.form("mehre[msrn]?").andOr(
      N.withHead(
        "det|amod",
        N.pos("SUB.*")
      ).andOr(
        N.form("mehren").and(typoReplacement("mehreren")),
        or(
          N.withHeadRelation("amod").withHead(N.pos(".*PLU.*")),
          N.directlyBefore(N.inFormSequence(0, "Seiten", "lang(e[rnsm]?)?")),
          N.directlyBeforeHead()
            .withHead(or(
              units,
              timeUnit.withHead(N.withHeadRelation("advmod")).directlyBeforeHead()
            )),
          N.withHead(N.withDependent("nummod", N.beforeHead()))
        ).and(toMehrere),
        N.andOptionally(
          N.form("mehre").withHead(N.pos(".*PLU.*")).correct(replace("mehrere"))
        ).and(typoReplacement("mehr"))
      ),
      N.form(".*Mehre")
        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .andOr(
          N.noDependents(N.beforeHead()).andOr(
            N.directlyBefore(N.form("davon")),
            N.withDependent("nmod", or(N.onlyPos("SUB:GEN.*"), N.withDependent("case", N.form("von"))))
          ).and(toMehrere),
          N.withDependent("det(:poss)?").and(typoReplacement("Meere"))
        )
    );
  }

  /**
   * Matches "zu". weisenWissen uses it as the zu-infinitive marker.
   */
  static final NodePattern zu = N.form("zu");

  /**
   * Forms of "weis…"/"weisen" that are not names, capitalized, particle verbs, or
   * "hin"/"auf"/"von"/"Weg" constructions of "weisen" are read as "wissen". "wisen" with a
   * singular attribute becomes "Wissen"; "weisen" in verbal roles becomes "wissen"; "weis"/"weist"
   * with "du" becomes "weißt"; "weis" becomes "weiß"; other non-infinitive forms outside
   * Switzerland become "weiß". Swiss texts get the ss spellings.
   */
  private static NodePattern weisenWissen() {
    // Together with es, used to skip "es" objects whose verb has a "werden" auxiliary.
    NodePattern werden = N.lemma("werden");
    NodePattern es = N.form("es");
    return N.form("weis[ts]?|we?isen")
      .noPos("EIG:.*")
      .noLabel("PERSON")
      .noDependents("compound:prt")
      .andNot(CommonPatterns.upperCase)
      .noDependents(
        "ob[lj]",
        N.withDependent("case", N.form("hin").afterHead().andOr(
          lastWord,
          N.directlyBefore(comma)
        ))
      )
      .noDependents("obl", N.withDependent("case", N.form("auf|von")))
      .noDependents("obj", N.withDependent("nmod", N.withDependent("case", N.form("von"))))
      .noDependents("obj", N.form("Weg"))
      .andOr(
        N.form("wisen")
          .withDependent("amod|det(:poss)?", N.onlyPos(".*SIN.*"))
          .and(typoReplacement("Wissen")),
        N.form("we?isen")
          .noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|amod")
          .andOr(
            N.withDependent("aux|ccomp"),
            N.withDependent("mark", zu),
            N.withDependent("obj", es).noDependents(werden)
          )
          .andNot(N.withDependent("obl", N.inFormSequence(2, "in", "die", "Schranken")))
          .andNot(N.withDependent("obj", es).withDependent("aux", werden))
          .and(typoReplacement("wissen")),
        N.form("weist?")
          .withDependent("nsubj", N.form("du"))
          .andOr(
            VARIANT.withValue("CH").and(typoReplacement("weisst")),
            typoReplacement("weißt")
          ),
        N.form("weis")
          .andOr(
            VARIANT.withValue("CH").and(typoReplacement("weiss")),
            typoReplacement("weiß")
          ),
        N.noForm("we?isen")
          .andNot(VARIANT.withValue("CH"))
          .and(typoReplacement("weiß"))
      );
  }

  /**
   * "no" before a number, or before a dot and a number, becomes "Nr.". In the dot case "End" is
   * the dot; otherwise it is "no" itself, so only "no" or "no." is replaced and the number stays.
   * Thus "no. 5" and "no 5" both become "Nr. 5". The match is skipped when the word is a list or
   * appos dependent of a MISC-labelled or non-noun head.
   */
  private static NodePattern noNr() {
    return N.form("no")
      .andOr(
        N.directlyBefore(dot.directlyBefore(withNumberLikeForm).markAs("End")),
        N.directlyBefore(withNumberLikeForm).markAs("End")
      )
    .andNot(N.withHead(
      "list|appos",
      or(N.label("MISC"), not(noun))
    ))
    .and((no, match) -> match.withCorrector(
      NodeCorrector.rawReplace(no.startOffset(), match.getMarkedNode("End").endOffset(), "Nr.")
    ))
    .message("Meinten Sie die Abkürzung für „Nummer“?");
  }

  /**
   * "liegen" with an accusative noun or reflexive object becomes "legen", except with "Herz",
   * "zugrunde", "vor" or "daran". "legen" with a dative-only noun or prepositional pronoun oblique
   * and no object, particle, expletive or passive auxiliary becomes "liegen". Both directions
   * change the verb's own lemma.
   */
  private static NodePattern liegenLegen() {
    return
      or(
        N.lemma("liegen")
          .andOr(
            N.withDependent("obj", N.pos("SUB:AKK.*")),
            N.withDependent("obj", N.pos("PRO:REF:AKK.*")).noDependents("obl", N.lemma("Herz"))
          )
          // "das liegt mir zugrunde", "er liegt vor mir", "es liegt daran"
          .noDependents("compound:prt", N.form("zugrunde|vor"))
          .noDependents("advmod", N.form("daran"))
          .correct(changeOwnVerbLemma("legen").from("liegen")),
        N.lemma("legen")
          .withDependent(
            "obl",
            or(
              N.pos("SUB:DAT.*").noPos(".*AKK.*").noDependents("case", N.form("zu")),
              N.pos("PRO.*").withDependent("case")
            )
          )
          .noDependents("obj|compound:prt|expl:pv|aux:pass")
          .noDependents(N.label("PERSON").withDependent("case", N.form("auf")))
          .correct(changeOwnVerbLemma("liegen").from("legen"))
      ).message("Verwenden Sie „liegen“ zur Beschreibung eines Zustands und „legen“ zur Beschreibung einer aktiven Handlung");
  }

  /**
   * "füllen" becomes "fühlen" with a reflexive or abstract-noun object and an animate subject or
   * dative, with an animate "mit" oblique, or with only a particle. "fühlen" becomes "füllen" with
   * a concrete noun object and an inanimate, unlabelled "in"/"mit" oblique, or with an object
   * carrying a "mit" modifier. Trace of the second: "fühlt" → "füllt".
   */
  private static NodePattern fuehlenFuellen() {
    return or(
      N.lemma("füllen")
        .andOr(
          N.withDependent("obj", or(N.pos("PRO:REF.*"), abstractNouns.lemmaPattern))
            .andOr(
              N.withDependent(
                "nsubj(:pass)?",
                animate
              ),
              N.withHead(
                "csubj",
                N.withDependent("iobj", animate)
              )
            ),
          N.withDependent("obl", animate.withDependent("case", N.form("mit"))).noDependents("obj"),
          N.noDependents("ob[jl]|advmod").withDependent("compound:prt")
        ).and(typoRegexReplacement("fül(.*)", "fühl$1")),
      N.lemma("fühlen")
        .andOr(
          N.withDependent("obj", N.pos("SUB.*").andNot(abstractNouns.lemmaPattern))
            .withDependent("obl", N.withDependent("case", N.form("in|mit")).andNot(animate).noLabel(".*")),
          N.withDependent(
            "obj",
            N.withDependent("nmod", N.withDependent("case", N.form("mit"))).andNot(abstractNouns.lemmaPattern))
        ).and(typoRegexReplacement("füh(.*)", "fül$1"))
    );
  }

  /**
   * "inklusiv" as a preposition before its head, or as an adverb directly after its head (not
   * after "all"), becomes "inklusive". "all inklusive" becomes "All-inclusive" as an adverb, a
   * hyphenated compound with the following noun, or just "inclusive" on the second word.
   */
  private static NodePattern inklusiveInclusive() {
    // A node that is a flat dependent of the marked "Head", the "all" token.
    NodePattern flat = N.withHead("flat", N.alreadyMarkedAs("Head"));
    // Replaces everything from "all" to the anchor noun with two hyphenated spellings of the
    // compound.
    NodePattern makeHyphenatedCompound = N.correct(replaceNodes(
      marked("Head"),
      anchor(),
      m -> {
        // The noun's first letter is uppercased: "urlaub" gives "All-inclusive-Urlaub" and
        // "Alles-inklusive-Urlaub".
        String upperCasedForm = StringTools.uppercaseFirstChar(m.anchor().form());
        return List.of("All-inclusive-" + upperCasedForm, "Alles-inklusive-" + upperCasedForm);
      }
    ));
    return or(
      N.form("inklusiv").andOr(
        N.withHeadRelation("case")
          .beforeHead()
          .andNot(N.directlyBefore(N.withHeadRelation("amod").pos("PA[12]:.*:VER"))),
        N.withHeadRelation("advmod")
          .directlyAfterHead()
          .andNot(N.directlyAfter(N.form("all"))) // "all inclusive"
      ).message("Meinten Sie die Präposition „inklusive“ (im Sinne von „einschließlich“ oder „mit eingeschlossen“)?")
       .correct(replace("inklusive")),
      N.inFormSequence(0, "all", "inklusive?")
        .markAs("Head").andOr(
        withDependentsDetCaseAmod.withNeighbor(1, N.withHeadRelation("advmod").correct(replaceNodes(neighbor(-1), anchor(), "All-inclusive"))),
        N.withNeighbor(1, flat).withNeighbor(2, flat.and(makeHyphenatedCompound)),
        N.withNeighbor(2, N.withDependent("compound", N.alreadyMarkedAs("Head")).and(makeHyphenatedCompound)),
        N.withNeighbor(1, N.correct(replace("inclusive")))
      ).message("Meinten Sie „all inclusive“?")
    );
  }

  /**
   * "sitzen", or "gesitzt", with a personal or reflexive pronoun object, or with both an
   * accusative object and an accusative oblique, is read as "setzen"; a "gegenüber" marker or a
   * dative oblique blocks it. "gesitzt" → "gesetzt", "sitz" → "setz", and other forms change their
   * lemma. With "nebeneinander", removing the pronoun object is offered too.
   */
  private static NodePattern sitzenSetzen() {
    // Any accusative-tagged token.
    NodePattern posAcc = N.pos(".*AKK.*");
    return
      or(
        N.lemma("sitzen"),
        N.form("gesitzt")
      ).andOr(
        N.withDependent("obj", N.pos("PRO:(PER|REF).*").markAs("Obj")),
        N.withDependent("obj", posAcc).withDependent("obl", posAcc)
      )
      .noDependents("mark", N.form("gegenüber")) // "sitzt dir gegenüber"
      .noDependents("obl", N.pos(".*DAT.*"))
      .message("Verwenden Sie „setzen“, wenn es um eine Bewegung oder Handlung geht")
      .andOr(
        N.form("gesitzt").correct(replace("gesetzt")),
        N.form("sitz").correct(replace("setz")),
        N.andOptionally(N.withDependent("advmod", N.form("nebeneinander")).and(markedNodeMatches("Obj", N.correct(replace("")))))
        .correct(changeOwnVerbLemma("setzen").from("sitzen"))
      );
  }

  /**
   * Joins a phrase of word1 and word2, which is marked "End", with optional hyphen tokens skipped
   * in between. Before a noun, the span up to that noun becomes compoundPrefix plus the noun's
   * form. Otherwise "End" is rewritten by regex and the tokens from the anchor to the one before
   * "End" are emptied. Trace: "Deja vu" → "Déjà-vu", and "Deja vu Erlebnis" → "Déjà-vu-Erlebnis".
   */
  private static NodePattern makeThreeWordCompound(String word1, String word2regex, String compoundPrefix, String nounReplacement) {
    NodeCorrector.Relative toRegexNounReplacement = NodeCorrector.regexReplace(marked("End"), word2regex, nounReplacement);
    return
      N.form(word1).and(beforeSkipping(HYPHEN_NODE, N.form(word2regex).markAs("End"))).andOr(
        // a noun follows: join all three words into one compound
        markedNodeMatches("End", N.directlyBefore(N.pos("SUB.*"))).and((node, match) -> {
          // end.neighbor(1) is the noun required by the directlyBefore check on "End".
          Node end = match.getMarkedNode("End");
          return match.withCorrector(replaceNodes(node, end.neighbor(1), compoundPrefix + end.neighbor(1).form()));
        }),
        N.correct(
          toRegexNounReplacement
            .join(replaceNodes(anchor(), neighbor("End", -1), ""))
        )
      );
  }

  /**
   * Loanwords that keep an accent: "Cafe" → "Café"; "Dekollete" by lemma change to "Dekolleté" or
   * "Dekolletee"; "Resume" → "Résumé"/"Resümee"; "Expose"; "Neglige", with an accent on the first
   * e only in Swiss texts; "Crepe"; "Canape" → "Kanapee"/"Canapé"; "Attache" outside
   * file-attachment verbs; "rose" after a masculine article → "Rosé".
   */
  private static NodePattern wordsWithDiacritics() {
    return or(
      N.form(".*cafes?").inCloudTree().noDependents("flat|appos").correct(regexReplace("(.*c)afe(s)?", "$1afé$2")),
      N.lemma("Dekolletes?").correct(LemmaChanges.changeSameGenderNounLemma("Dekolleté")).correct(changeSameGenderNounLemma("Dekolletee")),
      N.form("Resumes?")
        .inCloudTree()
        .noDependents("flat", englishWord).andNot(N.withHead("conj", englishWord))
        .correct(regexReplace("Resume(s)?", "Résumé$1")).correct(regexReplace("Resume(s)?", "Resümee$1")),
      N.form("Exposes?").correct(regexReplace("Expose(s)?", "Exposé$1")).correct(regexReplace("Expose(s)?", "Exposee$1")),
      N.form(".*negliges?").andOr(
        VARIANT.withValue("CH").correct(regexReplace("(.*n)eglige(s)?", "$1égligé$2")),
        N.correct(regexReplace("(.*n)eglige(s)?", "$1egligé$2"))),
      N.form(".*crepes?").noForm("Tenso.*").correct(regexReplace("(.*c)repe(s)?", "$1rêpe$2")),
      N.form(".*creperie([sn])?").correct(regexReplace("(.*c)reperie([sn])?", "$1rêperie$2")),
      N.form(".*(canapee?s?)").correct(regexReplace("(.*)canapee?(s)?", "$1kanapee$2")).correct(regexReplace("(.*)canapee?(s)?", "$1canapé$2")),
      N.form("Charite").correct(replace("Charité")),
      N.form(".*attaches?").andOr(
          N.inCloudTree().noDependents("obj").andNot(N.withHead(N.lemma("(an|bei|hinzu|ein)(hängen|füg(ung|en))|(ver)s[ae]nd(en)?|beig[ae]ben?|übertrag(ung|en)|beil[ae]gen?|(up|down)load(en)?|anlage|import(ieren)|(drauf|an)klicken|öffnen|auswählen"))),
          N.formCaseSensitive("\\p{Lu}.+attaches?")
        ).correct(regexReplace("(.*a)ttache(s)?", "$1ttaché$2")),
      N.form(".*proteges?").correct(regexReplace("(.*p)rotege(s)?", "$1rotegé$2")),
      N.form("Marinieren?").noPos("VER.*").correct(regexReplace("Mariniere(n)?", "Marinière$1")),
      N.form("Frappes?").correct(regexReplace("Frappe(s)?", "Frappé$1")).correct(regexReplace("Frappe(s)?", "Frappee$1")),
      N.form("Boucles?").correct(regexReplace("Boucle(s)?", "Bouclé$1")).correct(regexReplace("Boucle(s)?", "Bouclee$1")),
      N.form("rose").andOr(
        N.withDependent("det", N.pos(".*SIN:MAS.*")),
        N.directlyAfter(N.pos("ART.*SIN:MAS.*"))
      ).correct(replace("Rosé"))
    ).message("Dieses Wort wird mit einem diakritischen Zeichen geschrieben");
  }

  /**
   * Phrases with several accents: "tete a tete", with or without hyphens, after an article or
   * pronoun or with determiners becomes "Tête-à-Tête"; "Deja vu" and "Apres Ski" go through
   * makeThreeWordCompound; "Dejavu" before a noun becomes a "Déjà-vu-" compound.
   */
  private static NodePattern phrasesWithDiacritics() {
    return or(
      N.form("t[êe]te")
        .directlyBefore(skipForward(HYPHEN_NODE, N.form("a")
          .directlyBefore(skipForward(HYPHEN_NODE, N.form("t[êe]tes?").markAs("End")))))
        .reportEverythingTouched()
        .andOr(
          withDependentsDetCaseAmod,
          N.directlyAfter(N.potentialPos("ART.*|PRO:PER.*"))
        ).and((node, match) -> {
          // "End" is the last "tete" token. A final s there gives "Tête-à-Têtes".
          Node end = match.getMarkedNode("End");
          return match.withCorrector(replaceNodes(node, end, "Tête-à-" + (end.hasForm(".+s") ? "Têtes" : "Tête")));
        }),
      makeThreeWordCompound("Deja", "vu(s)?", "Déjà-vu-", "Déjà-vu$1"),
      makeThreeWordCompound("Apres?", "ski", "Après-Ski-", "Après-Ski"),
      N.form("Dejavu(s)?").directlyBefore(N.pos("SUB.*")).and((node, match) -> {
        // The noun after "Dejavu" is appended, so both tokens become one compound.
        return match.withCorrector(replaceNodes(node, node.neighbor(1), "Déjà-vu-" + node.neighbor(1).form()));
      })
    ).message("Diese Phrase wird mit diakritischen Zeichen geschrieben");
  }

  /**
   * English nouns in German text: "Risk(s)" → "Risiko(s)", "Garden" → "Garten", "Gardens" →
   * "Gärten". They are skipped when embeddedEnglishInGerman matches.
   */
  private static NodePattern englishWords() {
    return or(
      N.form("Risks?").and(typoRegexReplacement("Risk(s?)", "Risiko$1")),
      N.form("Garden").and(typoReplacement("Garten")),
      N.form("Gardens").and(typoReplacement("Gärten"))
    ).andNot(embeddedEnglishInGerman);
  }

  /**
   * Numbers 1–100 glued to "einhalb". Every match gets the decimal form, so "20einhalb" → "20,5".
   * For 1–10 the spelled-out form is offered as well: "3einhalb" → "dreieinhalb".
   */
  private static NodePattern spellOutNumbersEinhalb() {
    return N.form("([1-9]|[1-9][0-9]|100)einhalb")
      .andOr(
        N.form("([1-9]|10)einhalb")
          .message("Schreiben Sie die Zahl aus oder in Dezimalform")
          .and((node, match) -> {
            // The digits before "einhalb".
            final String number = node.form().substring(0, node.form().indexOf("einhalb"));
            // requireNonNull cannot fail here, because this branch allows only 1–10, which is
            // inside the 0–12 range of spellOut.
            final String spelledNumber = Objects.requireNonNull(SpellingRules.spellOut(Integer.parseInt(number)));
            return match.withCorrector(NodeCorrector.replace(node, spelledNumber + "einhalb"));
          }),
        N.message("Wandeln Sie das ganze Wort in Dezimalzahl um")
      )
      .correct(regexReplace("(.*)einhalb", "$1,5"));
  }

  /**
   * "N. Klässler" for N from 1 to 12 becomes one word with the ordinal stem: "1. Klässler" →
   * "Erstklässler". The reported range runs from the number to the dot marked "Punct".
   */
  private static NodePattern spellOutOrdinalKlaessler() {
    return N.inFormSequence(0, "[1-9]|1[012]", "\\.", "Klässler[sn]?")
        .withNeighbor(1, N.markAs("Punct"))
        .reportRangeTo("Punct")
        .message("Schreiben Sie die Zahl aus")
        .and((node, match) -> {
          // "3" → "dritt" → "Dritt" plus "klässler" gives "Drittklässler", which replaces the
          // number, the dot and the noun.
          final String spelledNumber = Objects.requireNonNull(SpellingRules.spellOutOrdinalNumbers(Integer.parseInt(node.form())));
          return match.withCorrector(replaceNodes(node, node.neighbor(2), StringTools.uppercaseFirstChar(spelledNumber) + node.neighbor(2).lowForm()));
        });
  }

  /**
   * The index equals the number, so ordinalStems0_12[3] is "dritt".
   */
  private static final String[] ordinalStems0_12 = {
    "nullt", "erst", "zweit", "dritt", "viert", "fünft", "sechst", "siebt", "acht", "neunt", "zehnt", "elft", "zwölft"
  };
  /**
   * The index equals the number. These are the compound-part forms, so 1 is "ein".
   */
  private static final String[] compoundPartNumbers0_12 = {
    "null", "ein", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn", "elf", "zwölf"
  };

  @Nullable
  static String spellOut(int number) {
    // Returns the compound form for 0–12 and null for any other value.
    if (number < 13 && number >= 0) {
      return compoundPartNumbers0_12[number];
    }
    return null;
  }

  @Nullable
  static String spellOutOrdinalNumbers(int number) {
    // Returns the ordinal stem for 1–12. 0 returns null even though the array has an entry at
    // index 0.
    if (number < 13 && number > 0) {
      return ordinalStems0_12[number];
    }
    return null;
  }
}
