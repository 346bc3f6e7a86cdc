/*
 * Builds the German style rule set as a stream of PatternRule objects, each pairing an id, texts
 * and examples with a NodePattern that matches nodes of a dependency tree and attaches correctors
 * as suggested replacements. Most patterns chain filters on NodePattern.N (form, lemma, POS tag,
 * head relation, dependents, neighbours) and end in lambdas that read nodes marked earlier in the
 * chain and build corrections. Shared helpers take case, number and gender from AgreementSet and
 * pass them to the tree's TreeSupport.synthesize to inflect replacement words. Sentence
 * capitalization works in two steps: capitalizeFirstWord stores the first word's node index in
 * sentence metadata under key, and the document rule's checkDocument later reads that index back
 * and checks the previous sentence's text before reporting.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.SentenceCapitalizationRule;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalize;
import static ai.grazie.rules.common.CommonPatterns.capitalizeNode;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedHasPos;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.inParentheses;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.de.GermanTreePatterns.apos;
import static ai.grazie.rules.de.GermanTreePatterns.headInQuotes;
import static ai.grazie.rules.de.LemmaChanges.accidentalAuxKonjunktiv;
import static ai.grazie.rules.de.LemmaChanges.changeOwnVerbLemma;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.marked;
import static org.languagetool.tools.StringTools.lowercaseFirstChar;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

/**
 * Every member is static, and rules() is the entry point that hands the finished rules to callers
 * in this package.
 */
class StyleRules {

  /**
   * Used as the message for the exclamation-mark rule's double-exclamation case in
   * expressivePunctuation.
   */
  private static final String MULTI_EXCLAMATION = "Verwenden Sie ein einzelnes Ausrufezeichen";
  private static final String MULTI_PUNCTUATION = "Verwenden Sie ein einzelnes Satzzeichen";
  /**
   * Message for single exclamation marks in the Formality rule built in rules().
   */
  private static final String EXCLAMATION_MARK = "Verwenden Sie beim formellen Schreiben keine Ausrufezeichen";
  private static final String SMILEY_USE_MSG = "Entfernen Sie das Smiley, um den Text formeller zu gestalten";
  private static final String EMOJI_USE_MSG = "Entfernen Sie das Emoji, um den Text formeller zu gestalten";
  /**
   * sinnMachen repeats this exact text as a literal in its own message call.
   */
  private static final String SINN_MACHEN_MSG = "„Sinn machen“ kommt aus dem Englischen und gilt im Deutschen als umgangssprachlich";
  private static final String COLLOQUIAL_SPEECH_MSG = "Verwenden Sie beim formellen Schreiben keine umgangssprachlichen Wörter und Ausdrücke";
  /**
   * Public, unlike most messages here; contractionVerb repeats the same text as a literal.
   */
  public static final String CONTRACTION_MSG = "Vermeiden Sie Kurzformen im formellen Stil";
  /**
   * Applied to the whole first group of offensiveTerms.
   */
  public static final String RACIST_TERMS_MSG = "Verwenden Sie keine rassistischen Wörter und Ausdrücke";
  /**
   * Applied to both alternatives in anonymerName.
   */
  public static final String ANONYMER_NAME_MSG = "Personen bleiben anonym, wenn sie ihren Namen verschweigen, nicht die Namen selbst";
  private static final String OFFICE_BUERO_MSG = "„Office“ könnte als Stilbruch oder unnötiger Fremdwortgebrauch gelten";
  /**
   * Reported by every match of passive().
   */
  private static final String PASSIV_MSG = "Überlegen Sie sich eine aktive Sprache zu benutzen, um den Satz klarer, dynamischer und persönlicher zu gestalten";
  private static final String GUCKEN_TO_NEUTRAL_VERB_MSG = "„$_“ ist umgangssprachlich, stilistisch neutraler sind „schauen“ oder „sehen“";
  /**
   * Shared by both the two-word "so was von" branch and the one-word "sowas von" branch in soWas.
   */
  private static final String SO_WAS_VON_MSG = "„So was von“ ist umgangssprachlich, wählen Sie besser ein neutrales Synonym";

  /**
   * Assembles the rules in a fixed order: sentence capitalization and the "sehr" rule first, then
   * Gender.rules(), then the inline list, then RecommendedSpelling.rule() and Redundancy.rules()
   * at the end. Most patterns are handed over as method references or lambdas, not as finished
   * values. Many rules call disableByDefault and each is grouped by a StyleFlavor (Formality,
   * Inclusivity or Readability), so callers can switch them on or off by that group.
   */
  static StreamEx<PatternRule> rules() {
    // Words after which the exclamation-mark rule stays silent, through its
    // directlyAfter(emotiveExpressions) exclusion. The middle group only counts when the word is
    // the sentence root, so a standalone "Super!" is left alone but "super" as a modifier is not.
    // inFormSequence anchors on the given index, so for the two- and three-word phrases the anchor
    // is the last word, the one right before the "!".
    var emotiveExpressions = NodePattern.or(
        NodePattern.N.form("Congrat(ulations?|s)|Gl(ü|ue)ckw(unsch|wünsche)|Gratul(iere|ation)"),
        NodePattern.or(
            NodePattern.N.form("Chapeau|Respekt"),
            NodePattern.N.form("Gefahr|Vorsicht|Achtung"),
            NodePattern.N.form("Wahnsinn|Spitze|Top"),
            NodePattern.N.form("bravo|super|klasse|toll|Hurra|Juhu")
        ).withHeadRelation("root"),
        NodePattern.N.inFormSequence(1, "Hut", "ab"),
        NodePattern.N.inFormSequence(2, "toi", "toi", "toi")
    );
    // The exclamation rule reports a "!" whose head is not a root wh-phrase, that has no
    // dependents and does not hang off a subject, object or oblique; it also skips a "!" inside a
    // compound name, where one fixed word comes before it and one of a listed set of words follows
    // it, and any "!" right after an emotive expression.
    return StreamEx.of(normalizeSentenceStart(),
        new PatternRule(
          "Style.SEHR_RULE", "Anwendung von „sehr + Adjektiv“",
          "Verwenden Sie prägnantere Wörter anstelle von „sehr + Adjektiv“.",
          "https://storyanalyse.de/blog/macht-der-worte/stumme-woerter/#a5",
          StyleRules::sehrRule,
          new Example("Auf dem Flughafen war es <b>sehr warm</b>.", "Auf dem Flughafen war es <b>heiß</b>.")
    )).append(Gender.rules())
      .append(
        new PatternRule(
          "Style.EXCLAMATION_MARK", "Verwendung von Ausrufezeichen", "Verwenden Sie beim formellen Schreiben keine Ausrufezeichen.",
          "https://www.studysmarter.de/schule/deutsch/rechtschreibregeln/ausrufezeichen/",
          () -> CommonPatterns.exclamationMark(
            EXCLAMATION_MARK,
            NodePattern.N.withHead("punct", ROOT.and(GermanTreePatterns.whPhrase)))
            .noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noDependents()
            .andNot(NodePattern.N.inFormSequence(
              1, "Fritz", "!", "(Box(en)?|Fons?|Powerline|WLAN|DECT|Repeater|App)"))
            .andNot(NodePattern.N.directlyAfter(emotiveExpressions)),
          new Example("Rufen Sie mich bitte <b>an!</b>", "Rufen Sie mich bitte an<b>.</b>")
        ).disableByDefault().styleFlavor(StyleFlavor.Formality),
        new PatternRule(
          "Style.EXPRESSIVE_PUNCTUATION", "Mehrere Satzzeichen", "Verwenden Sie ein einzelnes Satzzeichen.",
          "https://everyday-courtesy.com/de/ist-es-unhoflich-mehrere-fragezeichen-zu-verwenden/",
          CommonPatterns.expressivePunctuation(MULTI_EXCLAMATION, "Verwenden Sie ein einzelnes Fragezeichen", MULTI_PUNCTUATION),
          new Example("Viel <b>Spaß!!</b>", "Viel Spaß<b>!</b>"),
          new Example("Wo ist der <b>Anspitzer?!?</b>", "Wo ist der Anspitzer<b>?</b>")
        ).disableByDefault().styleFlavor(StyleFlavor.Formality).coveringLTRules("DOPPELTES_AUSRUFEZEICHEN"),
        new PatternRule(
          "Style.SMILEY_OR_EMOJI_USE", "Verwendung von Emoticons oder Emojis",
          "Emoticons und Emojis werden üblicherweise mit informeller Kommunikation in Verbindung gebracht. Vermeiden Sie sie in formellen Texten.",
          "https://karrierebibel.de/smileys/",
          () -> NodePattern.or(
            CommonPatterns.smileyUse(SMILEY_USE_MSG),
            CommonPatterns.emojiUse(EMOJI_USE_MSG)),
          new Example("Wir freuen uns sehr darauf <b>:)</b>", "Wir freuen uns sehr <b>darauf</b>"),
          new Example("Danke für das Update, hier ist alles in Ordnung<b>\uD83D\uDC4D</b>",
                      "Danke für das Update, hier ist alles in <b>Ordnung</b>")
        ).disableByDefault().styleFlavor(StyleFlavor.Formality),

        new PatternRule(
          "Style.CONTRACTIONS", "Auslassung", "Beim formellen Schreiben sind Auslassungen am Wort zu vermeiden.",
          "https://www.duden.de/sprachwissen/rechtschreibregeln/apostroph",
          StyleRules::contractionVerb,
          new Example("Ich <b>trink'</b> meinen Kaffee.", "Ich <b>trinke</b> meinen Kaffee.")
        ).styleFlavor(StyleFlavor.Formality).coveringLTRules("ICH_KOENNT", "ICH_WART", "DANK_DANKE_SPELLING_RULE", "ERSTE_PERSON_SIN_OHNE_E"),

        new PatternRule(
          "Style.COLLOQUIAL_SPEECH", "Umgangssprachliche Wörter und Ausdrücke", "Beim formellen Schreiben sind umgangssprachliche Wörter und Ausdrücke zu vermeiden.", null,
          () -> NodePattern.or(
            erstmal(),
            eben(),
            rVerbsOrAdverbs(),
            mergedPrepositions(),
            vorbeikommen(),
            mergedVerbs(),
            informalEndings(),
            wegenMir(),
            prepWas(),
            soWas(),
            einPaar(),
            colloquialVerbs()
          ),
          new Example("<b>Erstmal</b> werden keine Mitarbeiter entlassen.", "<b>Zunächst</b> werden keine Mitarbeiter entlassen.", "<b>Vorerst</b> werden keine Mitarbeiter entlassen.")
        ).disableByDefault().styleFlavor(StyleFlavor.Formality)
          .coveringLTRules("RAN_RUM_RAUF_REIN_RAUS_RUNTER_NEU", "RAN_RUM_RAUF_REIN_RAUS_RUNTER", "MEINSTE", "EUERM_EUERN", "PRP_WAS_WO", "WEGEN_DIR"),
        new PatternRule(
          "Style.VERB_FORMATION_COLLOQUIALISMS", "Umgangssprachliche Verbbildung", "Beim formellen Schreiben sind umgangssprachliche Verbbildungsmuster zu vermeiden.",
          "https://deutsch-coach.com/wuerde-und-waere/",
          StyleRules::wuerdeAuxInf,
          new Example("Auch sie <b>würde froh sein</b>.", "Auch sie <b>wäre froh</b>.")
        ).disableByDefault().styleFlavor(StyleFlavor.Formality),
        new PatternRule("Style.DISCRIMINATORY_LANGUAGE", "Diskriminierende oder rassistische Wörter und Redewendungen", "Diskriminierende oder rassistische Wörter und Redewendungen sind zu vermeiden.",
                        "https://www.wien.gv.at/verwaltung/antidiskriminierung/sprache.html",
                        StyleRules::offensiveTerms,
                        new Example("Kann der <b>Behinderte</b> in der Werkstatt mitarbeiten?", "Kann der <b>Mensch mit Behinderung</b> in der Werkstatt mitarbeiten?")
        ).styleFlavor(StyleFlavor.Inclusivity).disableByDefault(),
        new PatternRule("Style.NAZI_ASSOCIATIONS", "Negative Konnotationen aufgrund der NS-Zeit-Assoziationen",
                        "NS-Zeit-Assoziationen sind zu vermeiden.",
                        "https://renk-magazin.de/ns-wortschatz-sprechen-wir-wie-nazis/",
                        () -> naziAssociations(),
                        new Example("Zu der Schule gehörte auch ein <b>Brausebad</b>.", "Zu der Schule gehörte auch ein <b>Duschbad</b>.")
                        ).styleFlavor(StyleFlavor.Inclusivity),
        new PatternRule("Style.OXYMORON", "Verwendung von gegensätzlichen oder widersprüchlichen Begriffen", "Vermeiden Sie gegensätzliche oder widersprüchliche Begriffe.",
                        "https://www.scribbr.de/wissenschaftliches-schreiben/oxymoron/",
                        () -> anonymerName(),
                        new Example("Er war <b>unter anonymem Namen</b> unterwegs.", "Er war <b>anonym</b> unterwegs.")).styleFlavor(StyleFlavor.Readability),
        new PatternRule("Style.ANGLICISMS", "Verwendung von Anglizismen", "Verwenden Sie einen passenden deutschen Ausdruck anstelle des Anglizismus.",
                        "https://blog.content.de/2014/09/12/die-deutsche-sprache-im-wandel-verfall-oder-relaunch/",
                        () -> NodePattern.or(
                          officeToBuero(),
                          sinnMachen()
                        ),
                        new Example("Kurz nach dem Mittagessen wurden wir ins <b>Office</b> gerufen.", "Kurz nach dem Mittagessen wurden wir ins <b>Büro</b> gerufen."),
                        new Example("<b>Macht</b> es <b>Sinn</b>, dass wir das schon heute erledigen?",
                                    "<b>Ergibt</b> es Sinn, dass wir das schon heute erledigen?",
                                    "<b>Ist</b> es <b>sinnvoll</b>, dass wir das schon heute erledigen?")
        ).styleFlavor(StyleFlavor.Readability),
        new PatternRule("Style.FILLER_WORDS", "Füllwörter und -phrasen",
                        "Vermeiden Sie Füllwörter und -phrasen, die keine konkreten Informationen liefern.",
                        "https://www.stil.de/kommunikations-knigge/sprachunwoerter-die-sie-nicht-mehr-verwenden-sollten-der-gegebene-anlass/",
                        () -> ausGegebenemAnlass(),
                        new Example("<b>Aus gegebenem Anlass</b> rate ich von nichtärztlichen IPL-Enthaarungen ab.")),
        new PatternRule("Style.PASSIVE_VOICE", "Passivsätze mit erkennbaren Handelnden", "Verwenden Sie eine aktive Sprache anstelle des Passivs, um den Satz klarer und direkter zu gestalten.",
                        "https://www.duden.de/sprachwissen/sprachratgeber/Das-Passiv",
                        () -> passive(),
                        new Example("Freitags <b>wird gearbeitet</b>.")).disableByDefault().styleFlavor(StyleFlavor.Readability),
        new PatternRule("Style.UNLIKELY_FORMS", "Unerwartete grammatische Formen",
                        "Einige grammatische Formen sind in manchen Texten unwahrscheinlich.",
                        "https://www.duden.de/sprachwissen/sprachratgeber/konjunktiv-1-oder-2",
                        () -> NodePattern.or(
                          prohibitKonjunktiv(),
                          archaicDatSg()
                        ),
                        new Example("Im <b>Unterschiede</b> dazu <b>gehe</b> es hier um andere Sachen.", "Im <b>Unterschied</b> dazu <b>geht</b> es hier um andere Sachen.")
        ),
        RecommendedSpelling.rule()
      ).append(Redundancy.rules())
      ;
  }

  /**
   * Flags nouns that carry an old dative-singular "e" ending, as in "im Unterschiede", and
   * suggests the form without it. Fixed phrases such as "zu Hause", "im Zuge" or "zu Grunde" and a
   * word two places before "hierzulande" are excluded before the agreement check runs. The final
   * typoRegexReplacement offers the form with its last "e" removed via "(.+)e" to "$1", e.g.
   * "Unterschiede" to "Unterschied".
   */
  private static NodePattern archaicDatSg() {
    return AgreementSet.looksLikeArchaicDatSg
      .withSubstringHint("e")
      .andNot(NodePattern.N.inFormSequence(1, "zu|nach", "Hause"))
      .andNot(NodePattern.N.form("(zug|weg|sinn|lauf|grund|stand)e").withDependent("case", NodePattern.N.form("im")))
      .andNot(NodePattern.N.form("(grund|rand|stand|tod)e").withDependent("case", NodePattern.N.form("zu")))
      .andNot(NodePattern.N.withNeighbor(-2, RecommendedSpelling.hierzulande))
      .and(node -> {
        // createRelaxed can give null when no agreement data is found; the lambda then returns
        // false and the node is not flagged.
        var set = AgreementSet.createRelaxed(node);
        if (set == null) return false;
        // Dative must be the only case left: a set such as {NOM, AKK, DAT} fails, {DAT} passes.
        Set<Case> cases = set.possibleCases.allowed();
        // A null number restriction counts as "could be singular"; only a set pinned to plural is
        // rejected, because a plural dative "-e" is regular and not archaic.
        return cases.equals(Set.of(Case.DAT)) && (set.numberRestriction == null || !set.numberRestriction.equals(AgreementSet.Number.PLU));
      })
      .and(SpellingRules.typoRegexReplacement("(.+)e", "$1"));
  }

  static NodePattern prohibitKonjunktiv() {
    // The three closing alternatives map 2nd singular KJ1 to 2nd singular present, 2nd plural KJ1
    // to 3rd singular present, and 3rd singular KJ1 to 3rd singular present, using
    // NodeCorrector.inflect.
    return NodePattern.N
      .onlyPos(".*(KJ1|IMP|1:SIN:PRÄ).*")
      .pos(".*KJ1.*").form(".+e(s?t)?")
      .and(possiblyConj(skipUp("aux", NodePattern.N.withDependent("nsubj", NodePattern.N.noForm("ich|ihr")
        .pos(".*SIN.*").noDependents("conj").markAs("NSubj")))))
      .andNot(ROOT.withDependent(".*", NodePattern.N.directlyBeforeHead().withPrevSibling(NodePattern.N.alreadyMarkedAs("NSubj"))))
      .andOr(
        not(skipUp("aux", NodePattern.N.withHeadRelation("ccomp"))),
        skipUp("aux", NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr|du"))))
      .andNot(ROOT.directlyAfter(comma.withHead("punct",
        NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))).directlyBefore(NodePattern.N.noForm("man")))
      .andNot(skipUp("aux", NodePattern.N.withHead("conj", or(
        NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr|du")),
        NodePattern.N.pos(".*IMP.*")))))
      .andNot(NodePattern.N.noHeadRelation("aux")
        .withOnlyDependents(or(NodePattern.N.afterHead(), NodePattern.N.withHeadRelation("punct|conj"))))
      .andNot(skipUp("aux", NodePattern.N.noDependents("nsubj").withHead("conj", NodePattern.N.withDependent("cop"))))
      .noDependents("aux(:pass)?|cop|det(:poss)?")

      .noDependents("nsubj", NodePattern.N.form("ich|ihr"))
      .andNot(GermanTreePatterns.firstPlaceClauseConstituent.lemma("sein|mögen").withHeadRelation("aux")
                .before(NodePattern.N.alreadyMarkedAs("NSubj")))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("als"))
                .and(skipConjUp(skipUp("aux", NodePattern.N.withHeadRelation("advcl")))))
      .andOr(
        NodePattern.N.pos("VER.*:2:SIN:KJ1.*").correct(NodeCorrector.inflect("VER.*:2:SIN:PRÄ.*")),
        NodePattern.N.pos("VER.*:2:PLU:KJ1.*").correct(NodeCorrector.inflect("VER.*:3:SIN:PRÄ.*")),
        NodePattern.N.pos("VER.*:3:SIN:KJ1.*").correct(NodeCorrector.inflect("VER.*:3:SIN:PRÄ.*")))
      .message("Eine Konjunktivform ist hier unwahrscheinlich");
  }

  /**
   * Flags colloquial "was" after a preposition, e.g. "auf was", and suggests the pronominal adverb
   * "worauf". "was" must open its phrase after commas or a conjunction, and its case dependent
   * must sit directly before it and not inside quotation marks. Matches are skipped for
   * capitalized "Was", for "was" followed by a hyphen with no space, when "was" has dependents
   * after it, before an adjectival oblique, and under an object or oblique of a relative clause
   * head.
   */
  private static NodePattern prepWas() {
    // withOnlyDependents(beforeHead) keeps "was" from having anything after it in its own subtree,
    // so the two-word span that gets replaced is the whole phrase.
    return GermanTreePatterns.firstInPhraseAfterCommasOrConj
      .form("was").withDependent("case", NodePattern.N.form("au[fs]|an|bei|durch|in|für|mit|nach|neben|um|vo[nr]|zu|über").directlyBeforeHead()
        .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation).withNeighbor(2, GermanTreePatterns.closingQuotation))
        .and((prep, match) -> {
          // Prepositions starting with a, i, u or ü take "wor", the others take "wo": "auf" to
          // "worauf", "über" to "worüber", "in" to "worin", while "mit" to "womit" and "zu" to
          // "wozu".
          String replacement = prep.lowForm().matches("[aiuü].+") ? "wor" + prep.lowForm() : "wo" + prep.lowForm();
          // The preposition is directlyBeforeHead, so prep.neighbor(1) is the "was" itself and the
          // two words "auf was" collapse into the one word "worauf".
          return match.withCorrector(replaceNodes(prep, prep.neighbor(1), replacement));
        }))
      .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
      .andNot(CommonPatterns.upperCase)
      .withOnlyDependents(NodePattern.N.beforeHead())
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("obl").pos("ADJ.*")))
      .andNot(NodePattern.N.withHead("xcomp|ob[lj]", NodePattern.N.withHeadRelation("acl")))
      .message("Der Gebrauch des Pronomens „was“ nach Präpositionen ist in der Standardsprache zu vermeiden");
  }

  /**
   * Matches a node whose very next word is "von"; soWas builds the "so was von" branch on it and
   * it is package-visible.
   */
  static final NodePattern nextIsVon = NodePattern.N.directlyBefore(NodePattern.N.form("von"));

  /**
   * Two spellings are handled. For "so was", with the anchor on "was": before a neuter accusative
   * singular adjective in "-es" the suggestion is "etwas" ("so was Neues" to "so etwas Neues"),
   * and before "von" the SO_WAS_VON_MSG message is reported. For one-word "sowas von" the anchor
   * is "sowas" and every touched node is reported.
   */
  private static NodePattern soWas() {
    // withNeighbor(2) counts from the anchor, so in both "so was von X" (anchor "was") and "sowas
    // von X" (anchor "sowas") it checks X, which must be a predicative base-form adjective, an
    // adverb or a preposition.
    var beforeAdjAdverbPrep = NodePattern.N.withNeighbor(2, NodePattern.N.pos("ADJ:PRD:GRU|(ADV|PRP).*")
    );
    // When X qualifies, the span up to "von" is replaced by either "so" or "dermaßen", the two
    // strings being separate alternatives: "so was von langweilig" becomes "so langweilig" or
    // "dermaßen langweilig".
    return NodePattern.or(NodePattern.N.inFormSequence(1, "so", "was")
                            .andOr(NodePattern.N.withNeighbor(1, NodePattern.N.form(".+es")
                                     .and(lowercasedHasPos("ADJ:AKK:SIN:NEU.*"))).message(
                                             "In formeller Sprache ist „so etwas“ zu bevorzugen")
                                   .correct(NodeCorrector.replace("etwas")),
                                   nextIsVon
                                     .message(SO_WAS_VON_MSG)
                                     .andOptionally(
                                       beforeAdjAdverbPrep.correct(
                                         NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1),
                                                                    "so", "dermaßen")))
            ),
            NodePattern.N.inFormSequence(0, "sowas", "von").reportEverythingTouched().message(SO_WAS_VON_MSG).andOptionally(
              beforeAdjAdverbPrep.correct(
                NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "so", "dermaßen")))
    );
  }

  /**
   * Maps the exact pronoun after "wegen" to its "-wegen" compound; lookups are case-sensitive, so
   * polite "Ihnen" has its own capitalized entry.
   */
  private static final Map<String, String> replacements =
    Map.of("mir", "meinetwegen", "dir", "deinetwegen", "ihr", "ihretwegen", "ihm", "seinetwegen", "Ihnen", "Ihretwegen",
           "ihnen", "ihretwegen", "denen", "derentwegen", "uns", "unseretwegen", "euch", "euretwegen");

  /**
   * Flags "wegen mir" and similar and suggests the one-word compound, e.g. "wegen mir" to
   * "meinetwegen"; pronouns with an appos or conj dependent, as in "wegen mir und dir", are
   * excluded.
   */
  private static NodePattern wegenMir() {
    // Anchored on "wegen" (index 0), so node.neighbor(1) in the lambda is the pronoun.
    return NodePattern.N.inFormSequence(0, "wegen", "[md]ir|ih[rm]|(ihn|den)en|uns|euch")
      .andNot(NodePattern.N.withNeighbor(1, NodePattern.N.withDependent("appos|conj")))
      .and((node, match) -> {
        // The pronoun's surface form, not its lemma, is what gets looked up in replacements.
        String nextForm = node.neighbor(1).form();
        // The form regex and the map cover the same eight pronouns, but the map also needs the
        // exact casing: "Ihnen" has an entry, while a capitalized "Mir" does not.
        if (replacements.containsKey(nextForm)) {
          String replacement = replacements.get(nextForm);
          // One corrector replaces both words, "wegen" and the pronoun, by the compound, and the
          // message quotes that compound.
          return match.withCorrector(replaceNodes(node, node.neighbor(1), replacement))
            .withMessage("In formeller Sprache ist „" + replacement + "“ zu bevorzugen");
        }
        // For a form with no map entry the lambda yields null rather than a match.
        return null;
      });
  }

  /**
   * The first tag found wins in the order MAS, FEM, NEU, so a node tagged both FEM and NEU counts
   * as FEM; with none of the three it falls back to MAS.
   */
  static AgreementSet.Gender pickGender(Node node) {
    return node.hasPos(".*MAS.*") ? AgreementSet.Gender.MAS :
           node.hasPos(".*FEM.*") ? AgreementSet.Gender.FEM :
           node.hasPos(".*NEU.*") ? AgreementSet.Gender.NEU :
           AgreementSet.Gender.MAS;
  }

  /**
   * An explicit number restriction in the agreement set wins; otherwise Gender.isReallyPlural
   * decides between PLU and SIN.
   */
  static AgreementSet.Number pickNumber(Node node, AgreementSet nodeSet) {
    var num = nodeSet.numberRestriction;
    return num != null ? num :
      Gender.isReallyPlural.matches(node) ? AgreementSet.Number.PLU :
      AgreementSet.Number.SIN;
  }

  /**
   * Returns inflected forms of the adjective stem newAdj that fit the node's case, number, gender
   * and declension, or an empty list when no agreement set is found. It synthesizes forms of "gut"
   * and moves their endings onto newAdj, so any regular stem can be inflected without its own
   * dictionary entry.
   */
  static List<String> getAdjLikeForm(String newAdj, Node node) {
    List<String> result = new ArrayList<>();
    var nodeSet = AgreementSet.createRelaxed(node);
    if (nodeSet == null) return result;

    // adjDecl can be null; the target tag then uses ".*" so any declension is accepted.
    var adjDecl = AdjDeclination.fromNPHead(node);
    // Only cases still allowed after the article is taken into account are used, and each can add
    // one or more forms.
    for (Case caze : nodeSet.possibleCasesRestrictedByArticle()) {
      // The target tag looks like "ADJ:DAT:SIN:FEM:GRU:" followed by the declension, with number
      // from pickNumber and gender from pickGender.
      var adjLikeForms = node.tree().treeSupport()
        .synthesize("gut", "gut", "ADJ(:...){3}(.*)(IND|DEF|SOL)(.*)",
                    "ADJ:" + caze.name() + ":" + pickNumber(node, nodeSet) + ":" + pickGender(node) + ":GRU:" + (adjDecl == null ? ".*" : adjDecl));
      // substring(3) drops the three letters of "gut": a synthesized "guten" leaves "en", so
      // newAdj "schwarz" becomes "schwarzen".
      result.addAll(adjLikeForms.stream().map(adj -> newAdj + adj.substring(3)).toList());
    }
    return result;
  }

  /**
   * Gives one corrector that lists every form from getAdjLikeForm with a capital first letter,
   * turning a noun into a nominalized adjective, e.g. "Asylant" into "Asylsuchende" or
   * "Asylsuchender".
   */
  private static NodePattern changeLemmaToAdjLikeNoun(String newLemma) {
    return custom((node, match) ->
      match.withCorrector(NodeCorrector.replace(node, getAdjLikeForm(newLemma, node).stream().map(StringTools::uppercaseFirstChar).toList()))
    );
  }

  /**
   * Swaps the leading oldLemma for newLemma and keeps the rest of the form: "sehgeschädigten" with
   * "sehgeschädigt" to "sehbeeinträchtigt" becomes "sehbeeinträchtigten".
   */
  private static NodePattern changeLemmaToAdj(String oldLemma, String newLemma) {
    return NodePattern.N
      .correct(NodeCorrector.regexReplace(oldLemma + "(.*)", newLemma + "$1"));
  }

  /**
   * Builds one replacement corrector for each case the agreement set allows, each holding newLemma
   * inflected for that case, the node's number and its gender; it returns an empty list when
   * createRelaxed gives null.
   */
  private static List<NodeCorrector> getNounReplacements(String newLemma, Node node) {
    List<NodeCorrector> result = new ArrayList<>();
    var nodeSet = AgreementSet.createRelaxed(node);
    if (nodeSet == null) return result;

    for (Case caze : nodeSet.possibleCases.allowed()) {
        // The source pattern "SUB:NOM:SIN:.*" takes the base form of any gender, and the target is
        // e.g. "SUB:DAT:PLU:MAS".
        List<String> nounFormList = node.tree().treeSupport()
          .synthesize(newLemma, newLemma, "SUB:NOM:SIN:.*", "SUB:" + caze.name() + ":" + pickNumber(node, nodeSet) + ":" + pickGender(node));
        // When synthesis finds nothing the bare lemma is used unchanged, so a corrector is still
        // produced for that case.
        String nounForm = !nounFormList.isEmpty() ? nounFormList.get(0) : newLemma;
        result.add(NodeCorrector.replace(node, nounForm));
    }
    return result;
  }

  /**
   * Replaces a noun by an adjective plus a noun phrase, e.g. "Sonderbehandlung" by "besondere
   * Behandlung": for every allowed case the noun is swapped for nounLemma in that case and the
   * adjective, inflected as in getAdjLikeForm, is inserted in front.
   */
  private static NodePattern replaceWithAdjNounNP(String adjLemma, String nounLemma) {
    return custom((node, match) -> {
      List<NodeCorrector> result = new ArrayList<>();
      var nodeSet = AgreementSet.createRelaxed(node);
      // Without an agreement set the lambda gives null and no suggestion is made.
      if (nodeSet == null) return null;
      
      // Declension, number and gender are worked out once and shared by every case in the loop
      // below.
      var adjDecl = AdjDeclination.fromNPHead(node);
      var number = pickNumber(node, nodeSet);
      var gender = pickGender(node);

      // Unlike getAdjLikeForm this loops over possibleCases.allowed(), not the cases limited by
      // the article.
      for (Case caze : nodeSet.possibleCases.allowed()) {
        // Only the first synthesized "gut" form is used, with the same "gut" ending transfer:
        // "besonderen" comes from "besonder" plus "en".
        String adjForm = node.tree().treeSupport()
          .synthesize("gut", "gut", "ADJ(:...){3}(.*)(IND|DEF|SOL)(.*)",
                      "ADJ:" + caze.name() + ":" + number + ":" + gender + ":GRU:" + (adjDecl == null ? ".*" : adjDecl))
                                          .stream().map(adj -> adjLemma + adj.substring(3)).toList().get(0);
        // The source pattern fixes the gender here ("SUB:NOM:SIN:" plus gender), while
        // getNounReplacements accepts any gender.
        List<String> nounFormList = node.tree().treeSupport()
          .synthesize(nounLemma, nounLemma, "SUB:NOM:SIN:" + gender, "SUB:" + caze.name() + ":" + number + ":" + gender);
        // Falls back to the bare noun lemma when synthesis returns no form.
        String nounForm = !nounFormList.isEmpty() ? nounFormList.get(0) : nounLemma;
        // Both edits are joined into one corrector, so each suggestion both replaces the noun and
        // adds "adjective " before it, giving e.g. "die blinden Menschen".
        result.add(NodeCorrector.replace(node, nounForm).join(NodeCorrector.insertBefore(node, adjForm + " ")));
      }
      // Each case gives one alternative suggestion in the match.
      return match.withCorrectors(result);
    });
  }

  /**
   * Builds suggestions of the kind "Behinderte" to "Menschen mit Behinderung": every per-case noun
   * corrector from getNounReplacements is joined with inserting " " plus prepPhrase after the
   * node.
   */
  private static NodePattern replaceWithNounPrepPhrase(String nounLemma, String prepPhrase) {
    return custom((node, match) -> match.withCorrectors(
      getNounReplacements(nounLemma, node).stream()
        .map(corrector -> corrector.join(NodeCorrector.insertAfter(node, " " + prepPhrase))).toList()
    ));
  }

  /**
   * Collects patterns for discriminating words, each group under its own message. The first group
   * uses RACIST_TERMS_MSG, the second quotes the matched word through "$_", and the entries after
   * them each carry their own message, often naming alternatives without a corrector. Several
   * entries chain more than one correct or and call, and each of those adds a further alternative
   * suggestion.
   */
  private static NodePattern offensiveTerms() {
    // The outer or lets any one of the groups or single patterns below match a node.
    return NodePattern.or(
      NodePattern.or(
      // Neger
      NodePattern.N.lemma("(Neger|Nigger|Mohr)(in)?|Farbiger?").noLabel("PERSON")
        .and(changeLemmaToAdjLikeNoun("schwarz")),
      NodePattern.N.lemma("Schwarzmarkt")
        .and(replaceWithAdjNounNP("illegal", "Handelsplatz")),
      NodePattern.N.form("mohrenschwarz.*")
        .correct(NodeCorrector.regexReplace("mohren(.*)", "$1")),
      NodePattern.N.form("schwarzafrikas?")
        .correct(NodeCorrector.regexReplace("schwarza(.*)", "Subsahara-A$1")),
      NodePattern.N.form("wei(ß|ss)afrikas?")
        .correct(NodeCorrector.regexReplace("wei(ß|ss)(.*)", "Nord$2")),
      NodePattern.or(
        NodePattern.N.form("schwarz").correct(NodeCorrector.replace("Subsahara")),
        NodePattern.N.form("wei(ß|ss)").correct(NodeCorrector.replace("Nord")))
        .noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE)
        .withDependent("conj", NodePattern.N.form(".+afrikas?")),
      NodePattern.N.lemmaCaseSensitive("schwarzfahren")
        .correct(NodeCorrector.regexReplace("schwarzzu(.+)", "zu $1")
                   .join(NodeCorrector.insertBefore("ohne gültige Fahrkarte ")))
        .correct(NodeCorrector.regexReplace("schwarz((ge)?f.+)", "$1")
                   .join(NodeCorrector.insertBefore("ohne gültige Fahrkarte "))),
      NodePattern.N.lemma("Schwarzfahren")
        .and(replaceWithNounPrepPhrase("Fahren", "ohne gültige Fahrkarte")),
      NodePattern.N.lemma("Schwarzfahrer(in)?")
        .and(custom((node, match) -> match.withCorrector(
          NodeCorrector.replace(node, getAdjLikeForm("reisend", node).stream().map(StringTools::uppercaseFirstChar).toList())
          .join(NodeCorrector.insertAfter(node, " ohne gültige Fahrkarte")))
        )),
      NodePattern.N.lemmaCaseSensitive("fahren")
        .withDependent("compound:prt|advmod", NodePattern.N.form("schwarz")
                         .correct(NodeCorrector.replace("ohne gültige Fahrkarte"))),
      NodePattern.N.form("Kanake")
        .correct(
          NodeCorrector.replace("Mensch mit Migrationshintergrund", "Mensch türkischer Herkunft")),
      NodePattern.N.form("Kanaken")
        .correct(
          NodeCorrector.replace("Menschen mit Migrationshintergrund", "Menschen türkischer Herkunft")),
      NodePattern.N.form("Nafri")
        .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation))
        .andOptionally(NodePattern.N.noDependents("flat")
                         .and(replaceWithNounPrepPhrase("Mensch", "nordafrikanischer Herkunft"))
                         .and(replaceWithNounPrepPhrase("Mensch", "aus Nordafrika"))),
      NodePattern.N.form("Nafris")
        .correct(NodeCorrector.replace("Menschen nordafrikanischer Herkunft", "Menschen aus Nordafrika"))
    ).message(RACIST_TERMS_MSG),

        // Behinderung
        NodePattern.or(
          NodePattern.N.lemma("Behinderter?|Invalide")
            .and(replaceWithNounPrepPhrase("Mensch", "mit Behinderung")),
          NodePattern.N.lemma("Schwerbehinderter?")
            .and(replaceWithNounPrepPhrase("Mensch", "mit schwerer Behinderung")),
          NodePattern.N.form("seh(geschädigt|schwach)(e[mnsr]?)?")
            .and(changeLemmaToAdj("sehgeschädigt", "sehbeeinträchtigt"))
            .and(changeLemmaToAdj("sehschwach", "sehbeeinträchtigt")),
          NodePattern.N.lemma("Blinde")
            .and(replaceWithAdjNounNP("blind", "Mensch")),
          NodePattern.N.lemma("Autist")
            .and(replaceWithNounPrepPhrase("Mensch", "mit Autismus")),
          NodePattern.N.lemma("Autistin")
            .and(replaceWithNounPrepPhrase("Frau", "mit Autismus")),
          NodePattern.N.lemma("Epileptiker")
            .and(replaceWithNounPrepPhrase("Mensch", "mit Epilepsie")),
          NodePattern.N.lemma("Epileptikerin")
            .and(replaceWithNounPrepPhrase("Frau", "mit Epilepsie")),
          NodePattern.N.lemma("Diabetiker")
            .and(replaceWithNounPrepPhrase("Mensch", "mit Diabetes")),
          NodePattern.N.lemma("Diabetikerin")
            .and(replaceWithNounPrepPhrase("Frau", "mit Diabetes")),
          NodePattern.N.form("Diabeteseinstellung")
            .correct(NodeCorrector.replace("Diabetesmanagement")),
          NodePattern.N.lemma("Liliputaner|Zwerg")
            .and(replaceWithAdjNounNP("kleinwüchsig", "Mensch")),
          NodePattern.N.lemma("(Liliputaner|Zwerg)in")
            .and(replaceWithAdjNounNP("kleinwüchsig", "Frau")),
          NodePattern.N.form("Mongolismus")
            .correct(
              NodeCorrector.replace("Down-Syndrom")),
          NodePattern.N.form("Downie").andNot(NodePattern.N.noDependents("det(:poss)?").label("PERSON"))
            .and(replaceWithNounPrepPhrase("Mensch", "mit Down-Syndrom")),
          // Flüchtlinge
          NodePattern.or(
            NodePattern.N.lemma("Flüchtling")
              .and(changeLemmaToAdjLikeNoun("geflüchtet")),
            NodePattern.N.form("Flüchtlings.+")
              .andNot(NodePattern.N.lemma(".*lager"))
              .and(custom((node,match) -> {
                // Only the first lemma reading is used; replacing "Flüchtling" keeps the linking
                // "s", so "Flüchtlingspolitik" becomes "Migrationspolitik".
                String migrationLemma = node.lemmaReadings().get(0).replaceFirst("Flüchtling", "Migration");
                // This variant drops the whole "Flüchtlings" including the "s", so the same word
                // becomes "Asylpolitik".
                String asylLemma      = node.lemmaReadings().get(0).replaceFirst("Flüchtlings", "Asyl");
                // Both changes are attached to the same match as two alternative suggestions.
                return match.withCorrector(ChangeLemma.to(migrationLemma).corrector(node))
                  .withCorrector(ChangeLemma.to(asylLemma).corrector(node));
              }))
          ).noLabel("ORGANIZATION").andNot(NodePattern.N.withHead("flat|appos", NodePattern.N.label("ORGANIZATION")))
            .noDependents(NodePattern.N.inFormSequence(0, "e", "\\.", "V", "\\.")),
          NodePattern.N.lemma("Migrant")
            .and(replaceWithNounPrepPhrase("Mensch", "mit Migrationshintergrund")),
          NodePattern.N.lemma("Migrantin")
            .and(replaceWithNounPrepPhrase("Frau", "mit Migrationshintergrund")),
          NodePattern.N.lemma("Asylant(in)?").and(changeLemmaToAdjLikeNoun("asylsuchend")),
          // Indigene
          NodePattern.N.formCaseSensitive("Eingeborene[mnsr]").and(changeLemmaToAdjLikeNoun("indigen")),
          // Roma und Sinti
          NodePattern.N.lemma("Zigeuner(in)?")
            .correct(NodeCorrector.replace("Sinti", "Roma"))
            .andOptionally(Gender.isReallyPlural
                             .correct(NodeCorrector.replace("Sinti und Roma", "Roma und Sinti"))),
          // Ausländer
          NodePattern.N.lemma("Ausländer").and(replaceWithAdjNounNP("ausländisch", "Bürger")),
          NodePattern.N.lemma("Ausländerin").and(replaceWithAdjNounNP("ausländisch", "Bürgerin")),
          NodePattern.N.lemma("Afrikaner")
            .and(replaceWithNounPrepPhrase("Mensch", "aus Afrika")),
          NodePattern.N.lemma("Afrikanerin")
            .and(replaceWithNounPrepPhrase("Frau", "aus Afrika")),
          //Taubheit
          NodePattern.N.lemma("taubstumm|hörgeschädigt")
                 .correct(ChangeLemma.to("gehörlos")),
          NodePattern.N.lemma("Taubstummer|Hörgeschädigter")
            .and(changeLemmaToAdjLikeNoun("gehörlos")),
          //Hautfarbe
          NodePattern.N.form("karamellfarben.*").withHead("amod", NodePattern.N.lemma("Haut"))
            .and(changeLemmaToAdj("karamellfarben", "mittelbraun"))
            .and(changeLemmaToAdj("karamellfarben", "hellbraun")),
          NodePattern.N.form("schokoladenfarben.*").withHead("amod", NodePattern.N.lemma("Haut"))
            .and(changeLemmaToAdj("schokoladenfarben", "dunkelbraun")),
          NodePattern.N.lemma("schokoladenhäutig")
            .and(changeLemmaToAdj("schokoladenhäutig", "dunkelbraunhäutig")),
          //Krankheit
          NodePattern.N.form("trotz").withHead("case", NodePattern.N.lemma("Behinderung|Krankheit"))
            .correct(NodeCorrector.replace("mit")),
          //Merzen
          NodePattern.N.lemma("merzen").withDependent("compound:prt", NodePattern.N.form("aus").markAs("Particle"))
            .correct(ChangeLemma.to("entfernen")
                       .join(NodeCorrector.replace(marked("Particle"), ""))),
          //Entwicklungsland
          NodePattern.N.lemma("Entwicklungsland")
            .and(replaceWithNounPrepPhrase("Land", "des globalen Südens")),
          //Assozial
          NodePattern.N.lemma("asozial")
            .correct(ChangeLemma.to("unsozial")),
          NodePattern.N.formCaseSensitive("Asoziale[rnsm]")
            .and(replaceWithAdjNounNP("unsozial", "Mensch")),
          NodePattern.N.formCaseSensitive("assi")
            .correct(NodeCorrector.replace("unsozial")),
          NodePattern.N.form("Assi")
            .and(replaceWithAdjNounNP("unsozial", "Mensch")),
          //Kanaille
          NodePattern.N.lemma("Kanaille").andNot(NodePattern.N.directlyBefore(NodePattern.N.form("Don"))),
          //Gutmensch
          NodePattern.N.lemma("Gutmensch")
            .correct(LemmaChanges.changeSameGenderNounLemma("Weltverbesserer"))
            .correct(LemmaChanges.changeSameGenderNounLemma("Wohltäter"))
        ).message("Das Wort „$_“ kann als negativ empfunden werden"),

        // Zuschreibungen, die negative Konnotationen haben
        NodePattern.N.lemma("Welt").withDependent("amod", NodePattern.N.form("dritt.+"))
          .reportEverythingTouched().message("Dieser Ausdruck kann als negativ empfunden werden. Ersetzen Sie ihn durch „Globaler Süden“."),
        NodePattern.N.lemma("Abendland")
          .message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „Westen“ oder „Globaler Norden“."),
        NodePattern.N.lemma("Morgenland")
          .message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „Osten“ oder „Orient“."),
        NodePattern.N.lemma("Fernost(en)?")
          .message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „Ostasien“ oder „Südasien“."),
        NodePattern.N.lemma("Ost(en)?").withDependent("amod", NodePattern.N.form("fern.+"))
          .reportEverythingTouched().message(
            "Dieser Ausdruck kann als negativ empfunden werden. Ersetzen Sie ihn durch „Ostasien“ oder „Südasien“."),
        NodePattern.N.form("peter").withDependent("amod", NodePattern.N.form("schwarz.+"))
          .withHead(NodePattern.N.lemma("zus(chieben|pielen)")).reportEverythingTouched().message(
            "Dieser Ausdruck kann als rassistisch empfunden werden. Ersetzen Sie ihn durch „jemanden verantwortlich machen“ oder „die Verantwortung für etwas/die Schuld an etwas jemand anderem zuweisen“."),
        NodePattern.N.lemma("Indianer").message(
          "Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „die indigene Bevölkerung Amerikas“ oder „First Nations“."),
        NodePattern.N.lemma("Eskimo").message(
          "Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch einen spezifischeren Namen (bzw. „Inuit“, „Yupik“, usw.)."),
        NodePattern.N.form("Almans?").message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „stereotypisch Deutsch“."),
        NodePattern.N.lemma("leiden")
          .withDependent("obl|iobj",
                         NodePattern.N.lemma("Behinderung|Diabetes|Epilepsie|Autismus")
                           .withDependent("case", NodePattern.N.form("an|unter"))).message(
            "Dieser Ausdruck kann als negativ empfunden werden. Ersetzen Sie ihn durch „mit einer Behinderung leben“."),
        NodePattern.N.lemma("Überfremdung").message(
          "Dieser Ausdruck kann als rassistisch empfunden werden. Ersetzen Sie ihn z.\u00a0B. durch „Einflussnahme auf“, „kulturelle Veränderung“, „Diversitätszuwachs“."),
        NodePattern.N.lemma("überfremden").message(
          "Dieser Ausdruck kann als rassistisch empfunden werden. Ersetzen Sie ihn z.\u00a0B. durch „eine starke Zunahme an Vielfalt erfahren“"),
        NodePattern.N.lemma("Menschenmasse").markAs("Noun")
          .withDependent("amod", NodePattern.N.lemma("fremd"))
          .message(
            "Verwenden Sie keine rassistischen Ausdrücke. Verwenden Sie stattdessen z.\u00a0B. „Gruppe von Zuwanderern“ oder „neue Bevölkerungsgruppen“"),
        NodePattern.N.form("ver(neger|kanaker)(e|st|t|(e)?n|ung)").message(
          "Verwenden Sie keine rassistischen Ausdrücke. Verwenden Sie stattdessen z.\u00a0B. „zu einer vielfältigeren und inklusiveren Gesellschaft werden“")
      );
  }


  /**
   * Flags colloquial r-prefixed forms such as "raus", "rein" or "rüber" joined to a verb or verbal
   * noun, bare "rum", and a few fixed r-verbs, suggesting standard forms. Listed lemmas that only
   * look like such forms are excluded by noLemma and noLemmaCaseSensitive. After the or, quoted
   * words, words right after an apostrophe or hyphen with no space, phrases starting with a hyphen
   * and any labelled node are dropped.
   */
  private static NodePattern rVerbsOrAdverbs() {
    // The first branch needs a verb or nominalized-infinitive tag, or an all-caps word whose
    // lowercased form can be a verb.
    return or(
      NodePattern.N.form("r(auf|aus|ein|(ü|ue)ber|an|um|unter).+").andOr(
          NodePattern.N.pos("(VER.*|SUB.*INF)"),
          upperCase.and(CommonPatterns.lowercasedHasPos("VER.*")))
        .noLemma("r(aufen|auschen|überkippen|einreden|einigen|ausschlüpfen|ausgucken)")
        .noLemmaCaseSensitive("r(angehen|anhängen|anklotzen|andalieren|angeln|angieren|anken|anzen|ennen|ingen|innen|umoren|umpeln|umsen|umpfheben|unterhauen|unterholen|anmachen)|Ran[gd].+")
        .and((node, match) -> {
          // Drops the leading "r": "rausgehen" becomes "ausgehen"; unless the tagger gives that a
          // verb reading, the lambda returns null.
          String verbWithoutR = node.lowForm().substring(1);
          if (!node.tree().treeSupport().tagToken(verbWithoutR).hasPos("VER.*")) return null;
          // Two candidates are built from the remainder, e.g. "herausgehen" and "hinausgehen".
          String hinVerb = "hin" + verbWithoutR;
          String herVerb = "her" + verbWithoutR;
          // Each candidate is tested against the spellchecker before being offered.
          TreeSupport support = node.tree().treeSupport();
          // Nominalized infinitives such as "Rausgehen" get a capitalized replacement.
          boolean isNoun = node.hasPos("SUB.*INF.*");
          // The "her" form is offered whenever the spellchecker accepts it.
          if (support.isAcceptedBySpellchecker(herVerb)) {
            // This reassigns herVerb, so the spellchecker test in the next condition sees the
            // capitalized form when the node is a noun.
            herVerb = isNoun ? uppercaseFirstChar(herVerb) : herVerb;
            match = match.withCorrector(NodeCorrector.replace(node, herVerb));
          }
          // The "hin" form is offered for a listed set of lemmas, where both directions make
          // sense, or when only the "hin" form is accepted; otherwise only the "her" form is
          // suggested.
          if (node.hasLemma("r(einfallen|aus(gehen|schieben|schauen|bekommen)|überbringen)") ||
              (!support.isAcceptedBySpellchecker(herVerb) && support.isAcceptedBySpellchecker(hinVerb))) {
            hinVerb = isNoun ? uppercaseFirstChar(hinVerb) : hinVerb;
            match = match.withCorrector(NodeCorrector.replace(node, hinVerb));
          }
          // Can return a match with no correctors when neither candidate is accepted, so the
          // message is reported without a suggestion.
          return match;
        }),

      NodePattern.N.form("rum")
        .withHeadRelation("advmod|compound:prt").correct(NodeCorrector.replace("herum")),

      NodePattern.N.lemma("runterhauen")
        .directlyAfter(NodePattern.N.form("eine").markAs("Eine"))
        .correct(LemmaChanges.changeOwnVerbLemma("ohrfeigen").join(NodeCorrector.replace(marked("Eine"), ""))),

      NodePattern.N.lemma("rüberkippen")
        .correct(LemmaChanges.changeOwnVerbLemma("verschütten")),

      NodePattern.N.lemma("reinreden").andOptionally(NodePattern.N
                                                       .withDependent("aux", NodePattern.N.lemma("haben").markAs("HabenAux")))
        .and((node, match) -> {
          // "reinreden" becomes "ins Wort fallen": the verb keeps its own inflection with the
          // lemma "fallen".
          var corrector = LemmaChanges.changeOwnVerbLemma("fallen").corrector(node);
          // HabenAux is an optional mark, so findMarkedNode may return null.
          var habenAux = match.findMarkedNode("HabenAux");
          if (habenAux != null) {
            // "fallen" takes "sein" in the perfect, so "hat reingeredet" has its aux changed as
            // well, toward "ist ins Wort gefallen".
            corrector = corrector.join(LemmaChanges.changeOwnVerbLemma("sein").corrector(habenAux));
          }
          // "ins Wort " is inserted before the verb in the same corrector as the lemma changes.
          return match.withCorrector(corrector.join(NodeCorrector.insertBefore(node, "ins Wort ")));
        })
    ).andNot(CommonPatterns.quotedWord)
      .andNot(
        NodePattern.N.noSpaceBefore()
          .directlyAfter(NodePattern.or(GermanTreePatterns.apos, CommonPatterns.HYPHEN_LIKE_NODE)))
      .andNot(NodePattern.N.withPhraseStart(CommonPatterns.HYPHEN_LIKE_NODE.noSpaceBefore())).noLabel(".*")
      .message("„$_“ ist stark umgangssprachlich. Für neutralen oder formellen Stil erwägen Sie ein Synonym");
  }

  /**
   * Flags "erstmal" or "erst mal" used as an adverbial and suggests "zunächst" or "vorerst".
   * LastNode marks either "erstmal" itself or the "mal" after "erst", so replaceNodes from the
   * anchor to LastNode covers one word or two.
   */
  private static NodePattern erstmal() {
    // In the two-word branch "mal" must have no determiner, and a quoted "erst mal" (opening quote
    // before, closing quote two words on) is excluded.
    return NodePattern
      .or(
        NodePattern.N
          .form("erstmal")
          .andNot(CommonPatterns.quotedWord).markAs("LastNode"),
        NodePattern.N
          .form("erst").directlyBefore(
            NodePattern.N.form("mal")
              .noDependents("det(:poss)?")
              .markAs("LastNode")
          )
          .andNot(
            NodePattern.N
              .directlyAfter(GermanTreePatterns.openingQuotation)
              .withNeighbor(2, GermanTreePatterns.closingQuotation)
          )
      )
      .withHeadRelation("advmod")
      .correct(
        NodeCorrector.replaceNodes(
          NodePointer.anchor(), //! ATTENTION: 2 word here
          NodePointer.marked("LastNode"),
          m -> List.of("zunächst", "vorerst")
        )
      )
      .message(COLLOQUIAL_SPEECH_MSG);
  }

  /**
   * Flags the colloquial "ebend" or "ebent". After "so", and not before an adverbial modifier, "so
   * ebend" is replaced as one word "soeben"; the other alternative offers plain "eben" for the
   * word alone.
   */
  private static NodePattern eben() {
    // Quoted words are excluded before either alternative is tried.
    return NodePattern.N
      .form("eben[dt]")
      .andNot(CommonPatterns.quotedWord)
      .message("„$_“ ist eine umgangssprachliche Variante von „eben“")
      .andOr(
        NodePattern.N
          .directlyAfter(NodePattern.N.form("so"))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("advmod")))
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "soeben")),
        NodePattern.N.correct(NodeCorrector.replace(NodePointer.anchor(), "eben"))
      );

  }

  /**
   * Flags "vorbeikommen", joined or with a separate particle, and suggests "zu Besuch kommen" or
   * "kommen", changing "bei"/"beim" to "zu"/"zum" when the visit has a "bei" phrase. It is skipped
   * when the verb has an adverbial "da", "dort" or "hier".
   */
  private static NodePattern vorbeikommen() {
    // Used with joined forms, so "vorbeikommen" can become "zu Besuch kommen".
    NodeCorrector.Relative insertZuBesuch = NodeCorrector.insertBefore("zu Besuch ");
    // Strips the particle from a joined form: "vorbeigekommen" to "gekommen".
    NodeCorrector.Relative vorbeikommenToKommen = NodeCorrector.regexReplace("vorbei(.*)", "$1");
    // Acts on the node marked Bei and keeps a trailing "m": "bei" to "zu", "beim" to "zum".
    NodeCorrector.Relative beiToZu = NodeCorrector.regexReplace(marked("Bei"), "bei(m?)", "zu$1");
    // For a separated particle, "vorbei" becomes either "zu Besuch" or nothing, as two
    // alternatives.
    NodeCorrector.Relative vorbeiToZuBesuchOrRemove = NodeCorrector.replace(marked("Vorbei"), "zu Besuch", "");
    // The anchor's own form starts with "vorbei" only for the joined spelling; the
    // separate-particle case falls to the plain N alternatives.
    NodePattern vorbei = NodePattern.N.form("vorbei.*");
    // Object-like relations used to check that the verb has no other objects.
    String object = "i?obj|obl|nmod";
    // With a "bei" phrase and no accusative-marked object, "bei Oma vorbeikommen" becomes "zu Oma
    // zu Besuch kommen" or "zu Oma kommen"; without any object only the verb and particle change.
    return NodePattern
      .or(
        NodePattern.N
          .lemma("vorbeikommen")
          .andNot(CommonPatterns.quotedWord),
        NodePattern.N
          .lemma("kommen")
          .withDependent("compound:prt", NodePattern.N.form("vorbei").markAs("Vorbei"))
      )
      .andOr(
        NodePattern.N
          .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
                         NodePattern.N.withDependent("case", NodePattern.N.form("beim?").markAs("Bei")))
          .and(NodePattern.N.noDependents(object,
                                          NodePattern.N.withDependent("case", NodePattern.N.pos(".*AKK"))))
          .andOr(
            vorbei
              .correct(insertZuBesuch.join(vorbeikommenToKommen).join(beiToZu))
              .correct(vorbeikommenToKommen.join(beiToZu)),
            NodePattern.N.correct(vorbeiToZuBesuchOrRemove.join(beiToZu))
          ),
        NodePattern.N
          .noDependents(object)
          .andOr(
            vorbei.correct(insertZuBesuch.join(vorbeikommenToKommen)).correct(vorbeikommenToKommen),
            NodePattern.N.correct(vorbeiToZuBesuchOrRemove)
          )
      )
      .noDependents("advmod", NodePattern.N.form("da|dort|hier"))
      .message(COLLOQUIAL_SPEECH_MSG);
  }

  /**
   * Flags "würde" plus sein, haben, können, werden, müssen or wollen and suggests the Konjunktiv
   * II form of that verb, e.g. "würde froh sein" to "wäre froh". The verb is marked Verb either as
   * the head of "würde" or as a cop/aux dependent of that head. Skipped are quoted heads, "würde"
   * opening a phrase after commas or a conjunction, a root head with no clause dependent that is
   * not an adjective, heads with "bald", "nie", "je" or "dann", and sentences holding a
   * future-in-the-past marker.
   */
  private static NodePattern wuerdeAuxInf() {
    // Relations of subordinate and side clauses, used both for the inversion test and for the root
    // exclusion.
    String clause = "ccomp|csubj|a(dv)?cl|parataxis";
    // True when "würde" stands right before a head that is a subordinate clause with more than one
    // aux dependent; the correction is then placed at the verb's position and not at "würde".
    NodePattern needInversion = NodePattern.N
      .withHead(NodePattern.N.withHeadRelation(clause).and(severalDependents("aux(:pass)?")))
      .directlyBeforeHead();
    // Any word with a lemma ending in "verlauf" or a past-tense "drohen" in the sentence turns the
    // whole rule off for that sentence.
    NodePattern futureInThePastIndicator =
      NodePattern.or(
        NodePattern.N.lemma(".*verlauf"),
        NodePattern.N.lemma("drohen").pos("VER:.*:PRT.*")
      );
    // Only forms starting with "würde" are anchors, so "würden" and "würdest" are covered too.
    return NodePattern.N
      .form("würde.*")
      .withHead("aux",
                NodePattern.or(
                    NodePattern.N.form("sein|haben|können|werden|müssen|wollen").markAs("Verb"),
                    NodePattern.N.withDependent("cop|aux(:pass)?", NodePattern.N.form("sein|haben|können|werden|müssen|wollen").markAs("Verb")))
                  .andNot(headInQuotes))
      .andNot(GermanTreePatterns.firstInPhraseAfterCommasOrConj)
      .andNot(NodePattern.N.withHead(ROOT.noDependents(clause).noPos("ADJ.*")))
      .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("advmod", NodePattern.N.form("bald|nie|je|dann"))))
      .andNot(NodePattern.N.inSentenceWith(futureInThePastIndicator))
      .and((node, match) -> {
        // Verb is a required mark here, so getMarkedNode is used without a null check.
        var verb = match.getMarkedNode("Verb");
        String newLemma = verb.lemmaReadings().get(0);
        // Maps the first lemma reading to its Konjunktiv II form; anything not listed, which can
        // only be "wollen", falls to "wollte", and "werden" maps back to "würde".
        String replacement =
          newLemma.equals("sein") ? "wäre" :
          newLemma.equals("haben") ? "hätte" :
          newLemma.equals("können") ? "könnte" :
          newLemma.equals("werden") ? "würde" :
          newLemma.equals("müssen") ? "müsste" :
          "wollte";
        // The suffix after "würde" is kept: "würden" with "sein" becomes "wären", "würdest"
        // becomes "wärest".
        String newVerb = node.form().replaceFirst("würde(.*)", replacement + "$1");
        String message = "Es ist bevorzugt, „" + replacement + "“ anstelle von „würde " + verb.lowForm() + "“ zu verwenden";
        // Under inversion "würde" is blanked and the verb takes the new form; otherwise "würde"
        // takes the new form and the verb is blanked, so "würde immer so sein" becomes "wäre immer
        // so".
        var corrector = needInversion.matches(node) ?
                        NodeCorrector.replace(node, "").join(NodeCorrector.replace(verb, newVerb)) : //Wenn das Wetter gut wäre,
                        NodeCorrector.replace(node, newVerb).join(NodeCorrector.replace(verb, "")); //In dem Alter würde immer so sein
        // The message built above, naming both the suggestion and the replaced words, replaces any
        // earlier one.
        return match.withCorrector(corrector).withMessage(message);
      });

  }

  /*
   * Try to replace "very" + adjective construction with a single more meaningful adjective
   */
  private static NodePattern sehrRule() {
    // Maps an adjective or adverb lemma to one or more single-word replacements, loaded from the
    // "de/sehr_rule.txt" resource each time sehrRule is called.
    var map = WordSet.multiValueMap(WordSet.loadLines("de/sehr_rule.txt"));
    // "sehr" must stand directly before its adjective or adverb head, not after "nicht";
    // comparatives, modifiers of "…kenntnis", "gut" in a root without a copula, modifiers of
    // "verstehen"/"passen" and quoted phrases are excluded.
    return NodePattern
      .N.form("sehr")
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("nicht")))
      .directlyBeforeHead()
      .withHead(
        "advmod",
        NodePattern.N
          .pos("AD[JV].*")
          .andNot(NodePattern.N.onlyPos(".*KOM.*"))
          .markAs("Adj")
          .andNot(NodePattern.N.withHead("amod", NodePattern.N.lemma(".*kenntnis")))
          .andNot(NodePattern.N.form("gut").and(ROOT.noDependents("cop")))
          .andNot(NodePattern.N.withHead("advmod", NodePattern.N.lemma("verstehen|passen")))
      ).andNot(NodePattern.N.after(GermanTreePatterns.openingQuotation)
                 .withNeighbor(2, GermanTreePatterns.closingQuotation))
      .message("Anstelle von „sehr $Adj“ könnte ein spezifischeres Wort verwendet werden")
      .and((sehr, match) -> {
        // Adj is a required mark of the head, so no null check is needed.
        Node adj = match.getMarkedNode("Adj");
        // Removes the lemma text from the form to get the inflection: "warmen" with lemma "warm"
        // leaves "en".
        var noLemmaChars = adj.lowForm().replace(adj.lemmaReadings().get(0), "");
        // A rest of up to two letters is used as the ending; a longer rest, when the lemma is not
        // a plain prefix of the form, is replaced by the regex that keeps only a final "e", "em",
        // "en", "es" or "er", or nothing.
        String end = noLemmaChars.length() <= 2 ? noLemmaChars : adj.lowForm().replaceFirst(".+?(e[mnsr]?)?$", "$1");
        // Lemmas with no entry in the resource give null here and the lambda returns null.
        var suggestions = map.get(adj.lemmaReadings().get(0));
        if (suggestions == null) return null;

        // For the Swiss variant every "ß" in a suggestion becomes "ss".
        boolean swiss = "CH".equals(GermanParameters.VARIANT.getValue(adj.tree()));
        // Each suggestion gives its own corrector that replaces "sehr" through the adjective by
        // suggestion plus ending: "sehr warmen" becomes "heißen".
        var correctors = StreamEx.of(suggestions).map(s -> swiss ? s.replaceAll("ß", "ss") : s)
          .map(s -> NodeCorrector.replaceNodes(sehr, adj, s + end)).toList();
        // The match is also tagged with the REPHRASE action.
        return match.withCorrectors(correctors).withActions(ActionSuggestion.REPHRASE);
      });
  }

  /*
   * "E" + direct before `'`
   */
  private static NodePattern directBeforeAposReplace(String replace) {
    // Matches a word followed directly by an apostrophe with no space in between; the apostrophe
    // is added to the report and replaced by the given letter, so "trink'" becomes "trinke".
    return
      NodePattern.N
        .directlyBefore(apos
                          .noSpaceBefore()
                          .includeIntoReport()
                          .correct(NodeCorrector.replace(replace)));
  }

  /**
   * Flags verb forms missing their final "e", such as "trink'" or "hätt", and suggests adding it
   * back. A subject must exist (marked Subj). The candidates are forms agreeing with "ich", 3rd
   * singular present forms right before an apostrophe and outside quotes, 3rd singular Konjunktiv
   * II forms, or a listed set of shortened stems. The verb is marked Verb and rejected if a clause
   * dependent lies between Subj and Verb; adding "e" must give a 1st or 3rd singular present or
   * Konjunktiv II form, and the letter replaces an apostrophe when one follows or is appended
   * otherwise, as "E" for words that match upperCase.
   */
  private static NodePattern contractionVerb() {
    // Forms tagged as both 1st and 3rd singular present are left out of the tag-based branch.
    NodePattern sameForm13SgPraes = NodePattern.N
      .pos("VER(:MOD)?:1:SIN:PRÄ.*")
      .pos("VER(:MOD)?:3:SIN:PRÄ.*");
    // Nodes counted as quotation-like when deciding whether a word is inside quotes: any quotation
    // mark, or a comma with no space after it.
    NodePattern anyQuotationLike = or(GermanTreePatterns.anyQuotation, comma.noSpaceAfter());
    // Counts the quotation-like nodes among the earlier nodes from back(), leaving out the first
    // two it yields; an odd count means a quote was opened and not yet closed.
    NodePattern hasOpeningQuoteBehind = custom(n -> n
      .back().skip(2).filter(anyQuotationLike::matches).count()%2 != 0
    );
    // hasSubject() sets the Subj mark that markedNodeMatches and between("Subj", "Verb") read
    // further down.
    return GermanTreePatterns.hasSubject()
      .andOr(
        possiblyConj(NodePattern.N.withHeadRelation(
          "aux|cop|aux:pass|root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"
        )).andOr(
          NodePattern.N.pos(".*(IMP:SIN|2:PLU:PR[ÄT]|1:SIN:(PRÄ|KJ2)).*")
            .and(markedNodeMatches("Subj", NodePattern.N.form("ich").noDependents("conj"))),
          NodePattern.N.pos("VER:3:SIN:PRÄ.*")
            .directlyBefore(apos.noSpaceBefore()).andNot(hasOpeningQuoteBehind),
          NodePattern.N.pos("VER:3:SIN:KJ2.*")
        ).noForm(".*e").andNot(sameForm13SgPraes).noPos("ADJ.*").noHeadRelation("compound:prt"),
        NodePattern.N.form("zweifl|wechsl|bastl|handl|klingl|bettl|samml|lächl|kribbl|trödl|schwindl|schaukl|bündl|grübl|rätsl|wedl|möcht|fänd|hätt")
      )
      .markAs("Verb").andNot(NodePattern.N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", NodePattern.N.between("Subj", "Verb")))
      .noDependents("aux(:pass)?|cop").includeIntoReport()
      .andNot(GermanTreePatterns.afterOpeningApos).andNot(NodePattern.N.directlyAfter(apos))
      .message("Vermeiden Sie Kurzformen im formellen Stil")
      .and(CommonPatterns.replacementProduces("(.+)", "$1e", "VER(:MOD)?:[13]:SIN:(PRÄ|KJ2).*"))
      .andOr(
        upperCase.and(directBeforeAposReplace("E")),
        directBeforeAposReplace("e"),
        upperCase.correct(NodeCorrector.insertAfter("E")),
        NodePattern.N.correct(NodeCorrector.insertAfter("e"))
      );
  }

  /**
   * Flags "Sinn machen" in its variants and suggests "Sinn ergeben" or a "sein" phrase with
   * "sinnvoll", "sinnlos" or "nicht sinnvoll". "Sinn" must be the object of a "machen" verb;
   * optional marks record "keinen", "einen", "mehr", "viel", "nicht", an aux "haben" and a
   * Konjunktiv "würde". The first lambda builds the "ergeben" suggestions and the second the
   * "sein" suggestions, so one match can carry both; a quoted "sinn machen" is excluded.
   */
  private static NodePattern sinnMachen() {
    // "würde" is a Konjunktiv form of "werden" as aux of "machen", filtered by
    // accidentalAuxKonjunktiv and marked Wuerde.
    var withWuerdeKonjunktiv =
      NodePattern.N.withDependent("aux",
                                  NodePattern.N.lemma("werden").pos(".*KJ.*")
                                    .andNot(accidentalAuxKonjunktiv).markAs("Wuerde")
      );
    // "Sinn" and "machen" are both included in the report, so the highlighted range covers both
    // words.
    return NodePattern
      .N.form("Sinn").includeIntoReport().markAs("Sinn")
      .withOptionalDependent("det|nmod", NodePattern.N.form("keinen").markAs("Keinen"))
      .withOptionalDependent("det", NodePattern.N.form("einen").markAs("Einen"))
      .withOptionalDependent("det", NodePattern.N.form("mehr").markAs("Mehr"))
      .withOptionalDependent("amod", NodePattern.N.form("viel").markAs("Viel"))
      .withHead("obj",
                NodePattern.N.pos(".*VER.*")
                  .lemma("machen").markAs("Machen")
                  .includeIntoReport()
                  .withOptionalDependent("advmod", NodePattern.N.form("nicht").markAs("Nicht"))
                  .withOptionalDependent("aux", NodePattern.N.lemma("haben").markAs("Haben"))
                  .andOptionally(withWuerdeKonjunktiv).and(custom((machen, match) -> {
                    // Mark lookups here return null for optional parts that did not match.
                    var wuerde = match.findMarkedNode("Wuerde");
                    if (wuerde != null) {
                      var haben = match.findMarkedNode("Haben");
                      // With "würde" and "haben", "haben" takes the lemma "ergeben", "machen" is
                      // removed and "würde" takes the lemma "haben", and the lambda returns at
                      // once with this single corrector.
                      if (haben != null) {
                        return match.withCorrector(
                          changeOwnVerbLemma("ergeben").corrector(haben)
                            .join(removeNode(machen))
                            .join(changeOwnVerbLemma("haben").corrector(wuerde)));
                      } else {
                        // Without "haben", "würde" takes the lemma "ergeben" and "machen" is
                        // removed; control then falls through, so a second corrector is added
                        // below.
                        match = match.withCorrector(
                          changeOwnVerbLemma("ergeben").corrector(wuerde)
                            .join(removeNode(machen)));
                      }
                    }
                    // The plain case changes "machen" itself to "ergeben", e.g. "macht Sinn" to
                    // "ergibt Sinn".
                    return match.withCorrector(
                      changeOwnVerbLemma("ergeben").from("machen").corrector(machen));
                  }))).and((anchor, match) -> {

        // Machen and Sinn are required marks; the remaining lookups are optional and may be null.
        var machen = match.getMarkedNode("Machen");
        var sinn = match.getMarkedNode("Sinn");
        var keinen = match.findMarkedNode("Keinen");
        var einen = match.findMarkedNode("Einen");
        var mehr = match.findMarkedNode("Mehr");
        var viel = match.findMarkedNode("Viel");
        var haben = match.findMarkedNode("Haben");
        var wuerde = match.findMarkedNode("Wuerde");
        var nicht = match.findMarkedNode("Nicht");

        // toSein holds the edits that turn the verb group into "sein", and each final suggestion
        // joins it with the change to "Sinn".
        NodeCorrector toSein;
        if (wuerde != null) {
          // With "würde", that aux takes the lemma "sein" and "machen" is removed; an aux "haben"
          // becomes "gewesen".
          toSein = LemmaChanges.changeOwnVerbLemma("sein").corrector(wuerde).join(removeNode(machen));
          if (haben != null) {
            toSein = toSein.join(NodeCorrector.replace(haben, "gewesen"));
          }
        } else {
          // Without "würde", "machen" takes the lemma "sein", and an aux "haben" does so too.
          toSein = LemmaChanges.changeOwnVerbLemma("sein").from("machen").corrector(machen);
          if (haben != null) {
            toSein = toSein.join(LemmaChanges.changeOwnVerbLemma("sein").from("haben").corrector(haben));
          }
        }
        // A "?" dependent or a conditional means "nicht" may belong to the question or condition
        // and not to "Sinn".
        var condOrQuest = or(NodePattern.N.withDependent("punct", NodePattern.N.form("\\?")), LemmaChanges.inConditional);
        // Negated forms are "keinen Sinn", or "nicht" directly before "Sinn" outside a question or
        // conditional: "macht keinen Sinn" gives "ist sinnlos" and "ist nicht sinnvoll", the
        // negation word being removed.
        if (keinen != null || (nicht != null && nicht.nextNode() == sinn && !condOrQuest.matches(machen))) {
          var removeNegation = removeNode(keinen != null ? keinen : nicht);
          var toSinnlos = replace(sinn, "sinnlos").join(removeNegation);
          var toNichtSinnvoll = replace(sinn, "nicht sinnvoll").join(removeNegation);
          return match.withCorrector(toSein.join(toSinnlos)).withCorrector(toSein.join(toNichtSinnvoll));
        } else {
          // "mehr Sinn" becomes "sinnvoller"; otherwise "sinnvoll", with "einen" removed and
          // "viel" turned into "besonders", so "macht viel Sinn" becomes "ist besonders sinnvoll".
          var toSinnvoll = mehr != null ?
                           replace(sinn, "sinnvoller").join(removeNode(mehr)) :
                           replace(sinn, "sinnvoll").join(einen != null ? removeNode(einen) : null).join(
                             viel != null ? replace(viel, "besonders") : null);
          // The positive case gives exactly one "sein" suggestion.
          return match.withCorrector(toSein.join(toSinnvoll));
        }
      }).andNot(NodePattern.N.inFormSequence(0, "sinn", "machen")
                  .directlyAfter(GermanTreePatterns.openingQuotation)
                  .withNeighbor(2, GermanTreePatterns.closingQuotation)).message("„Sinn machen“ kommt aus dem Englischen und gilt im Deutschen als umgangssprachlich");
  }

  /**
   * Groups words and phrases with associations to the Nazi era under several messages:
   * inappropriate comparisons, single words with replacements, fixed phrases, terms for expert
   * contexts only, "Blut und Boden", historically loaded terms, "Anschluss" for political unions,
   * and camp names for refugees. Many entries skip quoted uses and offer several alternatives
   * through chained correct calls.
   */
  private static NodePattern naziAssociations() {
    // Shared by the "Anschluss" branches: directly after "politisch", or on a node whose head is
    // modified by "politisch".
    var politisch = NodePattern.N.lemma("politisch");
    // Detects compounds written with a punctuation mark inside them, used for the compound
    // spellings of the comparison terms.
    var compoundWithPunctBefore = NodePattern.N.withDependent("compound", NodePattern.N.directlyBefore(NodePattern.PUNCT));
    // Verb forms without the "EIZ" tag; those forms get a lemma change, while "EIZ" forms get a
    // literal "zu …" replacement.
    var verbNoPosEIZ = NodePattern.N.pos("VER.*").noPos(".*EIZ.*");
    // Each inner or carries one message, so the message depends on which group matched.
    return or(
      or(
        NodePattern.N.form(".*(holocaust|gestapo)").lemma(".*(holocaust|gestapo)")
                .andOr(compoundWithPunctBefore,
                       NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen),
                       NodePattern.N.noLemma("Holocaust|Gestapo"))
          .noLemma("(Lager|Bundes|Stasi|Westzonen|Heimat)gestapo"),
        NodePattern.N.inFormSequence(0, "Gestapo", "-", "Methoden?"),
        NodePattern.N.lemma("Gestapomethode"),
        NodePattern.N.inFormSequence(3, "wie", "in", "einem", "Konzentrationslager|KZ")
      ).message("Vermeiden Sie unangemessene Vergleiche und NS-Zeit-Assoziationen"),
      or(
        NodePattern.N.lemma("Brausebad")
          .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation))
          .correct(LemmaChanges.changeSameGenderNounLemma("Duschbad")),
        not(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation))
          .andOr(
           NodePattern.N.lemma("(Kinder|Erholungs)lager")
             .andOptionally(NodePattern.N.lemma("Kinder.*")
                              .correct(LemmaChanges.changeSameGenderNounLemma("Kinderferienlager")))
             .correct(LemmaChanges.changeSameGenderNounLemma("Ferienlager"))
             .correct(LemmaChanges.changeSameGenderNounLemma("Feriencamp")),
           NodePattern.N.lemma("Jugendlager")
             .correct(LemmaChanges.changeSameGenderNounLemma("Jugendcamp"))
             .and(replaceWithNounPrepPhrase("Ferienlager", "für Jugendliche")),
           NodePattern.N.lemma("Integrationslager")
             .correct(LemmaChanges.changeSameGenderNounLemma("Integrationscamp"))
             .correct(LemmaChanges.changeSameGenderNounLemma("Integrationsprogramm"))
             .and(replaceWithAdjNounNP("sozial", "Integrationsprojekt")),
           NodePattern.N.lemma("Überlebenslager")
             .correct(LemmaChanges.changeSameGenderNounLemma("Wildnistraining"))
          ),
        NodePattern.N.lemma("Sonderbehandlung")
          .and(replaceWithAdjNounNP("besonder", "Behandlung")),
        NodePattern.N.lemma("Endlösung")
          .and(replaceWithAdjNounNP("endgültig", "Lösung")),
        NodePattern.N.lemma("Fremdarbeiter(in)?").andNot(GermanParameters.VARIANT.withValue("CH"))
          .andOr(
            NodePattern.N.lemma(".*in")
              .correct(LemmaChanges.changeSameGenderNounLemma("Gastarbeiterin")),
            NodePattern.N.correct(LemmaChanges.changeSameGenderNounLemma("Gastarbeiter"))),
        NodePattern.N.lemma("Mischehe").andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation))
          .and(replaceWithAdjNounNP("interkonfessionell", "Partnerschaft"))
          .and(replaceWithNounPrepPhrase("Partnerschaft",  "aus unterschiedlichen Kulturen")),
        NodePattern.N.lemma("ausrott(en|ung)").andOr(
          NodePattern.N.lemma("Ausrottung").correct(LemmaChanges.changeSameGenderNounLemma("Dezimierung")),
          NodePattern.N.lemma("Ausrotten").pos("SUB.*").correct(LemmaChanges.changeSameGenderNounLemma("Dezimieren")),
          verbNoPosEIZ.noPos("SUB.*").correct(ChangeLemma.to("dezimieren")),
          NodePattern.N.pos("VER:EIZ.*").correct(NodeCorrector.replace("zu dezimieren"))
        ),
        NodePattern.N.lemma("[aA]usmerzen").andOr(
          NodePattern.N.lemma("Ausmerzen").pos("SUB.*").correct(replace("Eliminieren", "Entfernen", "Beseitigen")),
          verbNoPosEIZ.noPos("SUB.*").correct(ChangeLemma.to("entfernen")),
          NodePattern.N.pos("VER:EIZ.*").correct(NodeCorrector.replace("zu entfernen"))
        ),
        NodePattern.N.form("Ausmerzung").correct(replace("Eliminierung", "Entfernung", "Beseitigung")),
        NodePattern.N.lemma("artfremd").and(changeLemmaToAdj("artfremd", "andersartig")),
        NodePattern.N.form("artecht(e[rnms])?").and(changeLemmaToAdj("artecht", "arttypisch")).
                   and(changeLemmaToAdj("artecht", "sortenrein")),
        NodePattern.N.lemma("entart(ung|e[tn])"),
        NodePattern.N.lemma("Machtergreifung|Achsenmacht|Westachse")
      ).message("Das Wort „$_“ birgt wegen seiner NS-Zeit-Assoziationen negative Konnotationen"),
      or(
        //Verben
        NodePattern.N.lemmaCaseSensitive("machen")
          .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound")
          .withDependent("xcomp|compound:prt", NodePattern.N.form("frei").markAs("Frei"))
          .correct(LemmaChanges.changeOwnVerbLemma("befreien").join(NodeCorrector.replace(marked("Frei"), "")))
          .correct(LemmaChanges.changeOwnVerbLemma("schaffen").join(NodeCorrector.replace(marked("Frei"), "Freiheit"))),
        NodePattern.N.inFormSequence(2, "bis", "zu[mr]", "Vergas(en|ung)")
          .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation))
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(),
                                              "unzählige Male", "übermäßig oft", "bis zur Erschöpfung")),
        NodePattern.N.inFormSequence(3, "durch", "den", "Rost", "fallen"),

        NodePattern.N.inFormSequence(0, "jedem", "das", "Seine"),
        NodePattern.N.form("heißt")
          .withDependent("nsubj", NodePattern.N.form("Ehre").withDependent("det:poss|nmod"))
          .withDependent("xcomp", NodePattern.N.form("Treue"))
          .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)),
        NodePattern.N.inFormSequence(1, "die", "Festung", "Europa"),
        NodePattern.N.inFormSequence(0, "Achse", "der", "Willigen")
      ).message("Die Phrase birgt wegen ihrer NS-Zeit-Assoziationen negative Konnotationen"),
      or(
        NodePattern.N.form("artbewusst(e[rnms])?"),
        NodePattern.N.lemma("Artbewusstsein"),
        NodePattern.N.lemma("Volksgemeinschaft")
          .and(custom((node,match) -> match.withCorrector(
            NodeCorrector.replace(node,uppercaseFirstChar(node.form().substring(5))))
          )),
        NodePattern.N.lemma("lebensunwert|Herrenvolk|Herrenrasse|Untermensch|Ahnenpass|Volksverräter(in)?|Rassenschande|Kriegsweihnachtenvölkisch|umvolk(ung|en)|Volksgenoss(e|in)|blutrein|Gegenrasse|großdeutsch(land|e(r)?)?|Führerwille|Blutschande|Geburtenschlacht|Blutfahne|Frontgau"),
        NodePattern.N.form("rassisch").withHead("advmod", NodePattern.N.lemma("(un)?geeignet")),
        NodePattern.N.form("gottgläubig.*").and((node, match) ->
          node.hasLemma("gottgläubig") ?
          match.withCorrector(NodeCorrector.replace(node, node.lowForm().substring(4))) :
          match.withCorrector(NodeCorrector.replace(node, uppercaseFirstChar(node.form().substring(4))))
        ),
        // Euthanasie
        NodePattern.N.lemma("Euthanasie").correct(LemmaChanges.changeSameGenderNounLemma("Sterbehilfe")),
        // Gleichschaltung
        NodePattern.N.lemma("gleich(ge)?schalt(ung|e[nt](werden)?)").andOr(
          NodePattern.N.lemma("Gleichschaltung").correct(LemmaChanges.changeSameGenderNounLemma("Angleichung")),
          NodePattern.N.pos("PA2.*").withHeadRelation("advmod").correct(replace("einheitlich")),
          verbNoPosEIZ.correct(ChangeLemma.to("angleichen")),
          NodePattern.N.pos("VER.*").noPos("PA2.*").correct(NodeCorrector.replace("anzugleichen")),
          NodePattern.N
        ),
        // Führername
        NodePattern.N.lemma("Führer").directlyAfter(NodePattern.N.pos("(PRO:POS|ART:DEF).*SIN:MAS"))
          .noDependents("nmod"),
        NodePattern.N.inFormSequence(2, "mit", "deutschem", "Gruß")
      ).message("Vermeiden Sie den Begriff „$_“ außerhalb von Fachkontexten, da es als Begriff mit NS-Prägung gekennzeichnet ist"),
      NodePattern.N.lemma("Blut")
        .withDependent("conj", NodePattern.N.lemma("Boden")
          .withDependent("cc", NodePattern.N.form("und")))
        .reportEverythingTouched()
        .message("Vermeiden Sie den Ausdruck „Blut und Boden“ außerhalb von Fachkontexten wegen NS-Prägung"),
      or(
        NodePattern.N.lemma("Arier|(nicht?)arisch|Rasse")
          .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)),
        NodePattern.N.lemma("Rassen(anlage|bewusstsein|ehre|hass|frage|kampf|mischung|reinheit)?")
      ).message("Der Begriff „$_“ ist historisch belastet und ist nur in Fachkontexten akzeptabel"),


      // Politik
      NodePattern.N.lemma("Anschluss").andOr(
        NodePattern.N.directlyAfter(politisch),
        NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.withDependent("advmod", politisch)),
        CommonPatterns.possiblySkipDown("nmod", NodePattern.N.withDependent("nmod", NodePattern.N.pos("EIG.*").andOptionally(
      NodePattern.N.label("EVENT|LOCATION"))))
      ).message("Vermeiden Sie „$_“ für politische Unionen. Nutzen Sie stattdessen z.\u00a0B. „Eingliederung“ oder „Vereinigung“"),
        or(
          NodePattern.N.lemma("(Flüchtlings|Vertriebenen|Migranten)lager")
            .correct(LemmaChanges.changeSameGenderNounLemma("Asylzentrum"))
            .correct(LemmaChanges.changeSameGenderNounLemma("Aufnahmezentrum"))
            .correct(LemmaChanges.changeSameGenderNounLemma("Aufnahmelager")),
          NodePattern.N.inFormSequence(0, "Lager", "für", "Flüchtlinge|Vertriebene|Migranten")
            .correct(LemmaChanges.changeSameGenderNounLemma("Asylzentrum").join(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), "")))
            .correct(LemmaChanges.changeSameGenderNounLemma("Aufnahmezentrum").join(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), "")))
            .correct(LemmaChanges.changeSameGenderNounLemma("Aufnahmelager").join(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), "")))
        ).message("Der Begriff „$_“ kann negative Assoziationen hervorrufen")
    );
  }

  /**
   * Flags the contradiction of an "anonymous name". "unter anonymem Namen" is replaced as a
   * three-word span by "anonym"; "anonymer Name" becomes "geheimer Name" with the ending kept, and
   * "der Name bleibt anonym" gets "geheim" or "unbenannt".
   */
  private static NodePattern anonymerName() {
    // Shared by both "Name" branches and always added to the report, so the highlight spans noun
    // and adjective.
    NodePattern anonym = NodePattern.N.lemma("anonym").includeIntoReport();

    // The first branch anchors on "Namen" (index 2), so neighbor(-2) is "unter".
    return NodePattern.or(
      NodePattern.N.inFormSequence(2, "unter", "anonymem", "Namen")
        .reportEverythingTouched()
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "anonym")),

      NodePattern.N.lemma("Name").includeIntoReport()
        .andOr(
          NodePattern.N.withDependent("amod",
                                      anonym
                                        .correct(
                                          NodeCorrector.regexReplace("anonym(.*)", "geheim$1"))),
          NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.lemma("bleiben|sein").withDependent("xcomp", anonym
                                                                   .correct(NodeCorrector.replace("geheim", "unbenannt")))))
    ).message(ANONYMER_NAME_MSG);
  }

  /**
   * Suggests "Büro" for "Office" with the same grammatical gender, unless it is labelled as a
   * product, attached to an English word (except "Garderobe") by flat, appos or compound, has a
   * product-labelled appos or flat dependent, stands before a location label, or follows a "Home"
   * plus "-" sibling.
   */
  private static NodePattern officeToBuero() {
    // LemmaChanges.changeSameGenderNounLemma supplies the replacement, so inflection follows the
    // matched word.
    return NodePattern.N
      .lemma("Office")
      .noLabel("PRODUCT")
      .includeIntoReport()
      .andNot(
        NodePattern.or(
          NodePattern.N.withHead("flat(.*)|appos|compound", GermanTreePatterns.englishWord.andNot(NodePattern.N.lemma("Garderobe"))),
          NodePattern.N.withDependent("appos|flat", NodePattern.N.label("PRODUCT")),
          NodePattern.N.directlyBefore(NodePattern.N.label("LOCATION")),
          NodePattern.N.withPrevSibling(NodePattern.N.form("Home").directlyBefore(NodePattern.N.form("-"))))
      )
      .message(OFFICE_BUERO_MSG)
      .correct(LemmaChanges.changeSameGenderNounLemma("Büro"));
  }

  /**
   * Flags "gucken"/"kucken", with or without a colloquial r-prefix, and "…guckste", and suggests
   * forms of "schauen". Forms starting with "r" get a message about prefixes; all others use
   * GUCKEN_TO_NEUTRAL_VERB_MSG.
   */
  private static NodePattern colloquialVerbs() {
    // Group 1 captures the whole prefix including its "r", e.g. "raus" or "runter".
    String prefix = "(r(au[sf]|unter|ein|an))";
    return NodePattern.or(
      NodePattern.N.lemma(prefix + "?[gk]ucken").pos("VER.*").and((node, match) -> {
        // Prefixed forms need their own handling because the colloquial prefix must become "her…"
        // or "hin…".
        if (node.lowForm().startsWith("r")) {
          // Keeps only the prefix and drops its "r": "rausgucken" gives "raus" and then "aus".
          String prefixWithoutR = node.lowForm().replaceFirst(prefix + ".*", "$1").substring(1);
          // The lemma change yields inflected "schauen" forms; only the first is used.
          var schauen = LemmaChanges.changeOwnVerbLemma("schauen").suggestions(node);
          if (schauen.isEmpty()) {
            // With no "schauen" form the match is returned without a corrector.
            return match;
          }
          // Builds the "her" and "hin" candidates from the bare prefix plus that form, e.g. "her"
          // plus "aus" plus the "schauen" form.
          String herVerb = "her" + prefixWithoutR + schauen.get(0);
          String hinVerb = "hin" + prefixWithoutR + schauen.get(0);
          TreeSupport support = node.tree().treeSupport();
          // Each candidate is offered only when the spellchecker accepts it, so a match can end
          // with two, one or no suggestions.
          if (support.isAcceptedBySpellchecker(herVerb)) {
            match = match.withCorrector(NodeCorrector.replace(node, herVerb));
          }
          if (support.isAcceptedBySpellchecker(hinVerb)) {
            match = match.withCorrector(NodeCorrector.replace(node, hinVerb));
          }
          return match;
        }
        // Without a prefix, the verb's lemma is simply changed to "schauen".
        return match.withCorrector(LemmaChanges.changeOwnVerbLemma("schauen").corrector(node));
      }),
      NodePattern.N.form(".*guckste")
        .correct(NodeCorrector.regexReplace("(.*)guckste", "$1schaust du"))
    ).andNot(CommonPatterns.quotedWord)
      .andOr(NodePattern.N.form("r.+").message(
        "„$_“ ist umgangssprachlich, stilistisch neutraler sind „schauen“ oder „sehen“ in Verbindung mit Präfixen"),
        NodePattern.N.message(GUCKEN_TO_NEUTRAL_VERB_MSG));
  }

  /**
   * Flags "aus gegebenem Anlass" as a filler phrase with a message and no correction. The noun
   * "Anlass"/"Anlaß" needs the modifier "gegeben" and the case word "aus"; nodes labelled MISC and
   * phrases under an album or title noun are excluded. reportRangeTo("Aus") stretches the report
   * from the noun back to "aus".
   */
  private static NodePattern ausGegebenemAnlass() {
    return NodePattern.N.lemma("Anla(ss|ß)")
      .withDependent("amod", NodePattern.N.lemma("gegeben"))
      .withDependent("case", NodePattern.N.form("aus").markAs("Aus"))
      .noLabel("MISC")
      .andNot(NodePattern.N.withHead("nmod", NodePattern.N.lemma("(.*)?(album|titel)")))
      .reportRangeTo("Aus")
      .message("„Aus gegebenem Anlass“ ist oft überflüssig und sollte in professionellen Texten vermieden werden");
  }

  /**
   * Colloquial fusions of a preposition and an article such as "aufm", "ausm", "aufn", "hinters",
   * "übern", "unterm", "vors".
   */
  static final NodePattern mergedPreposition = NodePattern.N.form("au[fs]m|aufn|(hinter|über|unter|vor)[smn]");
  /**
   * Message of the document-level capitalization matches added in checkDocument.
   */
  private static final String SENT_START_MSG = "Das erste Wort im Satz wird großgeschrieben";

  /**
   * Splits a fused preposition back into preposition and article when it acts as a case marker and
   * is not quoted.
   */
  private static NodePattern mergedPrepositions() {
    // Forms ending in "m" or "n" get "dem"/"den": "aufm" to "auf dem", "übern" to "über den"; the
    // "s" regex turns "hinters" into "hinter das".
    return mergedPreposition.withHeadRelation("case").andNot(CommonPatterns.quotedWord)
      .correct(NodeCorrector.regexReplace("(.+)([mn])$", "$1 de$2"))
      .correct(NodeCorrector.regexReplace("(.+)s$", "$1 das"))
      .message("Vermeiden Sie umgangssprachliche Verschmelzungsformen im formellen Stil");
  }

  /**
   * Flags passive clauses built on a participle with aux:pass "werden", reporting all touched
   * nodes. The subject must be a passive subject without acl, an expletive, or missing. At least
   * one trigger must hold, such as an agent with "durch"/"von", a ccomp without oblique, a listed
   * participle, or a modal or auxiliary plus passive subject. A long list of exclusions then
   * removes relative or infinitive clauses, "man" constructions, words with no space before them
   * and listed participles.
   */
  private static NodePattern passive() {
    // An agent oblique introduced by "durch", "von" or "vom", not counting "von allein(e)" or "von
    // neuem"; the participle itself must have no acl dependent.
    NodePattern oblWithDurchOrVon =
      NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("durch|vo[nm]")).noForm(
        "alleine?|neuem"))
        .noDependents("acl");
    // A reporting verb with its own subject in an acl under the participle excludes the match.
    NodePattern reportingVerbs = NodePattern.N.lemma("berichten|melden|informieren|verkünden|mitteilen|bekanntgeben|offenbaren|schildern|erläutern|erzählen|enthüllen|erklären");
    // andOptionally lets an extra aux, such as a perfect "sein", be part of the report without
    // being required.
    return NodePattern.N
      .pos("VER:PA2.*")
      .withDependent("aux:pass", NodePattern.N.lemma("werden"))
      .andOptionally(NodePattern.N.withDependent("aux"))
      .reportEverythingTouched()
      .andOr(
        NodePattern.N.withDependent("nsubj:pass", NodePattern.N.noDependents("acl")), // der leistungsstarke LKW wurde gestohlen
        NodePattern.N.withDependent("expl"), //es wurde getanzt
        NodePattern.N.noDependents("nsubj:pass|nsubj") //intransitive verbs or didn't extracted subject
      )
      .andOr(
        oblWithDurchOrVon.noDependents("conj", NodePattern.N.noPos("VER:PA2.*")),
        NodePattern.N.withDependent("ccomp").noDependents("obl"),
        NodePattern.N.form("geschlossen|geöffnet|genehmigt|abgelehnt|akzeptiert").noDependents("advcl|xcomp", NodePattern.N.withDependent("cop|aux:pass")),
        NodePattern.N.withDependent("nsubj:pass")
          .withDependent("aux", NodePattern.N.pos("VER:(MOD|AUX).*")
                        .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("mark").form("als")))) //Als etwas gestohlen wurde
          .andNot(NodePattern.N.withHead("ccomp", NodePattern.N.pos("VER:IMP.*")))
          .noDependents("advcl|xcomp"),
        NodePattern.N.withDependent("nsubj:pass", or(
          NodePattern.N.pos("PRO:PER.*").formCaseSensitive("Sie|Ihr|[Dd]u"),
          NodePattern.N.withDependent("det", NodePattern.N.pos("PRO:POS.*"))
        )),
        NodePattern.N.withDependent("obl|iobj", NodePattern.N.pos("PRO:PER.*")),
        NodePattern.N.noDependents("nsubj:pass").andNot(NodePattern.N.withHead("conj", NodePattern.N.noDependents("nsubj:pass"))),
        NodePattern.N.form("präsentiert|dargelegt|vorgestellt|aufgezeigt|demonstriert").withDependent("nsubj:pass",
                                                                                                      NodePattern.N.lemma(
                                                                                                        ".*(Ergebnis|Datum|Fakt|Befund|Erkenntnis)"))
      )
      .andNot(NodePattern.N.withDependent("acl", reportingVerbs.withDependent("nsubj")))
      .noDependents("nsubj")
      .noHeadRelation("acl|csubj|xcomp")
      .andNot(NodePattern.N.withDependent("csubj:pass", NodePattern.N.withDependent("nsubj", NodePattern.N.form("man"))))
      .andNot(NodePattern.N.noSpaceBefore())
      .noForm("geraten|beherrscht|gezwungen|entlassen")
      .andNot(NodePattern.N.form("verlegt").andNot(oblWithDurchOrVon))
      .andNot(NodePattern.N.form("getroffen|verdunkelt|markiert").and(possiblySkipDown("obl", NodePattern.N.withDependent("case", NodePattern.N.form("mit|von|durch")))))
      .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("wie").beforeHead()))
      .andNot(NodePattern.N.withHead("advcl", NodePattern.N.withDependent("nsubj")))
      .message(PASSIV_MSG);
  }

  /**
   * Flags fused verb plus "du" forms such as "haste" and suggests "hast du". The word must end in
   * "ste", have no POS tag, be rejected by the spellchecker, and turn into an accepted word once
   * its final "e" is dropped. It is skipped for "guckste", quoted words, and verbs with cop, aux
   * or determiner dependents or with a nominal or labelled subject.
   */
  private static NodePattern mergedVerbs() {
    // The andOr of three negations matches unless the word is all caps and both its lowercased and
    // capitalized forms have tags.
    return NodePattern.N
      .form(".+ste").noPos()
      .andOr(not(upperCase), not(lowercasedHasPos(".*")), not(capitalizedHasPos(".*")))
      .noForm("guckste") //handled by other rule
      .andNot(CommonPatterns.quotedWord)
      .and(possiblyConj(NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")))
      .andNot(node -> node.tree().treeSupport().isAcceptedBySpellchecker(node.form()))
      .andNot(possiblyConj(or(
        NodePattern.N.withDependent("cop|aux(:pass)?|det(:poss)?"),
        NodePattern.N.withDependent("nsubj", or(
          NodePattern.N.pos("(SUB|EIG|PRO:PER).*"),
          NodePattern.N.label(".*")
        ))
      )))
      .and(node -> node.tree().treeSupport().isAcceptedBySpellchecker(node.form().toLowerCase(Locale.ROOT).substring(0, node.form().length() - 1)))
      .correct(NodeCorrector.regexReplace("(?i)(.+st)e", "$1 du"))
      .message(COLLOQUIAL_SPEECH_MSG);
  }

  /**
   * Flags "euerm" and "euern" and offers two spellings each: "euerem"/"eueren" and
   * "eurem"/"euren".
   */
  private static NodePattern informalEndings() {
    // Both regex correctors use the same pattern, so every match gets exactly two suggestions.
    return NodePattern.N.form("euer[mn]")
      .andNot(CommonPatterns.quotedWord)
      .correct(NodeCorrector.regexReplace("(euer)([mn])", "$1e$2"))
      .correct(NodeCorrector.regexReplace("(euer)([mn])", "eure$2"))
      .message(COLLOQUIAL_SPEECH_MSG);
  }


  /**
   * Metadata entry holding the node index of a sentence's first word that needs a capital;
   * capitalizeFirstWord writes it and checkDocument reads it.
   */
  private final static Metadata.Key<Integer> key = new Metadata.Key<>(GermanMetadata.sentenceCapitalization) {
    @Override
    protected void serialize(DataOutput out, Integer value) throws IOException {
      // Lucene's variable-length int uses one byte for each 7 bits, so an index below 128 takes
      // one byte.
      out.writeVInt(value);
    }
    @Override
    protected Integer deserialize(DataInput in) throws IOException {
      // Reads back exactly what serialize wrote.
      return in.readVInt();
    }

    @Override protected int fingerprint() { return 0; }

  };

  /**
   * Combines a tree pattern with a document-level pass. The pattern suggests capitals after a
   * colon, lowercase after an opening bracket, and records the first lowercase word of a sentence
   * in metadata. checkDocument then reports those recorded words sentence by sentence, so the
   * decision can look at the sentence before.
   */
  private static PatternRule normalizeSentenceStart() {
    // The pattern ORs the capitalization and the bracket rules; the first-word case only records
    // metadata and creates its match in checkDocument.
    return new DocumentRule.PatternRule(
      "Style.SENTENCE_CAPITALIZATION", "Groß- und Kleinschreibung am Satzanfang",
      "Schreiben Sie das erste Wort am Satzanfang groß, in Klammern oder im Satzverlauf klein.",
      "https://www.abiweb.de/deutsch-crashkurs/die-deutsche-rechtschreibung/die-gross-und-kleinschreibung/die-grossschreibung-im-deutschen.html",
      () -> NodePattern.or(capitalizeFirstWord(), decapitalizeFirstWordInBrackets()),
      new Example("<b>wir</b> sind im Urlaub.", "<b>Wir</b> sind im Urlaub.")
    ) {
      // Runs over the analyzed sentences in order and builds one match per sentence that has a
      // stored index and passes the checks.
      @Override
      public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
        List<RuleMatch> matches = new ArrayList<>();
        for (int i = 0; i < sentences.size(); i++) {
          DocumentSentence.Analyzed sentence = sentences.get(i);
          // null means capitalizeFirstWord did not record a word for this sentence.
          Integer nodeIndex = sentence.metadata.get(key);
          // The first sentence has no predecessor and uses the empty string.
          String prevText = i > 0 ? sentences.get(i - 1).text.trim() : "";
          // A previous sentence ending in a comma means this one continues it, so a lowercase
          // start is kept.
          if (nodeIndex != null && (i == 0 || !prevText.endsWith(","))) {
            // treeOrThrow is safe to call here because the index was stored from this sentence's
            // tree.
            Node word = sentence.treeOrThrow().nodes().get(nodeIndex);
            // After a "!", an auxiliary infinitive is left lowercase; exclusions known to
            // SentenceCapitalizationRule before the word's offset also suppress the report.
            if ((!prevText.endsWith("!") || !word.hasPos("VER:AUX:INF")) &&
                !SentenceCapitalizationRule.hasUnknownExclusionsBefore(sentence, word.startOffset())) {
              // Anchors the match on the word, capitalizes its first letter and tags it so it can
              // be suppressed as an uppercase-sentence-start kind.
              matches.add(new NodeRuleMatch(
                this, NodeMatch.EMPTY.withAnchor(word)
                .withMessage(SENT_START_MSG)
                .withCorrector(capitalizeNode(word))
                .withSuppressableKind(NodeMatch.SuppressableKind.UPPERCASE_SENTENCE_START)
              ));
            }
          }
        }
        // An empty list is fine here when no sentence needs a capital.
        return MatchingResult.from(matches);
      }
    };
  }

  /**
   * Matches a lowercase word that should be capitalized. As the first word of a clause, or of a
   * sentence that has one, it only records its index under key for checkDocument. After a colon
   * and space it must start an independent clause with its own subject, and it gets a capitalizing
   * correction and message. The sentence must contain some capitalized word, and the exclusions
   * drop roman numerals, command options, function calls, words in parentheses or braces, quoted
   * heads and words after an ellipsis or hyphen.
   */
  private static NodePattern capitalizeFirstWord() {
    // One to four roman-numeral letters with no POS tag, such as "iv" or "xii".
    NodePattern looksLikeRomanNumber = NodePattern.N.form("[ivxlmcd]{1,4}").noPos();
    // A word glued to a preceding "--", as in a command-line option.
    NodePattern looksLikeCommandParameter = NodePattern.N.directlyAfter(NodePattern.N.form("--").noSpaceAfter());
    // A word followed without spaces by "()", as in a call "foo()".
    NodePattern looksLikeFunctionCall = NodePattern.N.directlyBefore(
      NodePattern.N.inFormSequence(0, "\\(", "\\)").noSpaceAfter()).noSpaceAfter();
    // The anchor is the middle word between "{" and "}".
    NodePattern inBraces = NodePattern.N.inFormSequence(1, "\\{", ".*", "}");
    // lowerCase is required first, so both alternatives only ever apply to words that start in
    // lowercase.
    return lowerCase.andOr(
      firstWord.andOr(
        GermanTreePatterns.clause,
        NodePattern.N.inSentenceWith(GermanTreePatterns.clause)
      ).and((node, match) -> match.withMetadata(key, node.index)),
      NodePattern.N
        .directlyAfter(colon.spaceAfter().markAs("Colon").andOr(
          NodePattern.N.inSentenceWith(ROOT.and(GermanTreePatterns.clause).after("Colon")
                           .withDependent("nsubj(:pass)?|expl|cop|aux(:pass)?", NodePattern.N.after("Colon"))),
          NodePattern.N.withHead("punct", GermanTreePatterns.clause
                         .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                         .withDependent("nsubj(:pass)?|expl").withPhraseStart(NodePattern.N.alreadyMarkedAs("Colon")))
                       .andNot(NodePattern.N.withNextSibling(
                         or(NodePattern.N.withHeadRelation("mark"), NodePattern.N.form("weil|da(ss|ß)|denn")))),
          NodePattern.N.directlyBefore(GermanTreePatterns.whPhrase.withHead(NodePattern.N.withHeadRelation("appos")))
        )
        .andNot(NodePattern.N.withPrevSibling(firstWord.withHeadRelation("case")))
        .andNot(insideQuotes.inPhrase(not(insideQuotes))))
        .and(capitalize).message("Nach einem Doppelpunkt wird das erste Wort eines selbstständigen Satzes großgeschrieben")
    ).andNot(looksLikeFunctionCall).inSentenceWith(capitalized).andNot(NodePattern.N.directlyAfter(or(ellipsis, HYPHEN_LIKE_NODE)))
     .andNot(headInQuotes).andNot(NodePattern.N.label(".*").noPos()).andNot(
        NodePattern.N.withHeadRelation("det").directlyAfter(apos.noSpaceAfter()))
      .andNot(looksLikeRomanNumber).andNot(looksLikeCommandParameter).andNot(inParentheses).andNot(inBraces);
  }

  /**
   * Suggests a lowercase first letter for a capitalized word right after "(" with no space, when
   * the bracket follows a person name, a non-English word with a determiner, case or modifier, or
   * a first word in a minor role. The word must be a determiner, modifier, case marker, number or
   * dep, or a pronoun or article subject, and its head's phrase must end in ")" with no space.
   * English words without a lowercase reading and labelled words are excluded; only the first
   * character is changed.
   */
  private static NodePattern decapitalizeFirstWordInBrackets() {
    // capitalized restricts the check to words that start with a capital letter.
    return capitalized
      .andOr(
        NodePattern.N.withHeadRelation("det(:poss)?|a(dv)?mod|case|nummod|dep"),
        NodePattern.N.withHeadRelation("nsubj.*").and(lowercasedHasPos("(PRO|ART).*")))
      .withHead(NodePattern.N.inPhrase(GermanTreePatterns.clause).noLabel(".*").andNot( // (German portion of a sentence)
        GermanTreePatterns.englishWord.withDependent("flat|amod|appos", GermanTreePatterns.englishWord).noDependents("det(:poss)?")))
      .directlyAfter(openingParen.noSpaceAfter().directlyAfter(or(
        NodePattern.N.label("PERSON"),
        not(GermanTreePatterns.englishWord).andOr(
          WordSeparation.withDependentsDetCaseAmod.noLabel(".*"),
          NodePattern.N.withHeadRelation("det(:poss)?|amod|case")),
        firstWord.noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|appos|flat|root|parataxis")
      )).withHead(NodePattern.N.withPhraseEnd(closingParen.noSpaceBefore())))
      .andNot(GermanTreePatterns.englishWord.andNot(CommonPatterns.lowercasedHasPos(".*")))
      .noLabel(".*").message("Das erste Wort in Klammern wird kleingeschrieben")
      .and((node, match) -> match.withCorrector(NodeCorrector.replace(node, lowercaseFirstChar(node.form()))));
  }

  /**
   * Flags a bare "paar" used as "a few" and inserts "ein " before it: "paar Tage" becomes "ein
   * paar Tage".
   */
  private static NodePattern einPaar() {
    // paar is reused in not(paar), so "paar" itself does not count as another determiner of the
    // head.
    NodePattern paar = NodePattern.N.form("paar");
    // "paar" must have no dependents; its head must have no other determiner and no case word
    // ending in an apostrophe plus "n".
    return paar.noDependents()
      .withHead("det|amod", NodePattern.N
        .noDependents("det", not(paar))
        .noDependents("case", NodePattern.N.form(".+['`´’]n")))
      .message("Im Sinne von „einige“ wird „$_“ gewöhnlich in Verbindung mit „ein“ verwendet")
      .correct(NodeCorrector.insertBefore("ein "));
  }

}
