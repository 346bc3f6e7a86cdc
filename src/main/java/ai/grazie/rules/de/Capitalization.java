/*
 * Detects German capitalization errors on dependency trees in three directions: lowercase words
 * used as nouns (plain nouns, substantivized verbs and adjectives, parts of fixed names and
 * phrases), capitalized words that should be lowercase (verbs, adjectives, adverbs, conjunctions,
 * number words, prepositions, pronouns), and mixed capitalization of the informal "du" pronouns
 * across a document. Every check is a NodePattern built from static constants and private factory
 * methods, and rule() joins the top-level factories with NodePattern.or. Matches get correctors
 * either through capitalizeAndSetMessage, which may suggest joining two words into one noun, or
 * through lambdas that build lowercase replacements after asking the tagger and spellchecker. The
 * du path records a DuStyle per pronoun in a shared ConsistencyChecker, which checkDocument then
 * evaluates per document fragment.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.document.ConsistencyChecker;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeCache;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.SOFT_HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.beforeSlashOrParenth;
import static ai.grazie.rules.common.CommonPatterns.capitalize;
import static ai.grazie.rules.common.CommonPatterns.capitalizeNode;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedHasPos;
import static ai.grazie.rules.common.CommonPatterns.closestDepToHead;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.de.GermanTreePatterns.clause;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.whWord;
import static ai.grazie.rules.de.SemanticRules.timeUnit;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds only static patterns and pattern factories and is never instantiated; rule() is the entry
 * point, and members without private are visible to the rest of the package.
 */
class Capitalization {

  /**
   * Word forms treated as nouns even without a tagger reading: fraction words such as drittel,
   * fünftel or tausendstel, großtat, drüber plus one of five verbs, and coden. It stands in
   * wherever a capitalized noun reading is required, so these forms can still be capitalized.
   */
  private static final NodePattern noMorphoNoun =
    N.form("(drit|vier|f(ü|ue)nf|sechs|sieb|ach|neun|zehn|elf|zwölf|hunderts|tausends)tel" +
           "|großtat" +
           "|drüber(lesen|steigen|fahren|schauen|streuen)" +
           "|coden");
  /**
   * True when the capitalized form has a noun reading or is in noMorphoNoun, e.g. lowercase
   * 'tisch' qualifies because 'Tisch' is tagged SUB; used as evidence that a lowercase token is a
   * noun.
   */
  private static final NodePattern looksLowerCaseNoun = NodePattern.or(capitalizedHasPos("SUB.*"), noMorphoNoun);
  private static final String CAPITALIZATION_MSG = "Substantive werden großgeschrieben";
  /**
   * Starts with a space because callers prepend the word class, giving e.g. "Verben werden
   * normalerweise kleingeschrieben".
   */
  private static final String DECAPITALIZATION_MSG = " werden normalerweise kleingeschrieben";
  private static final String DECAPITALIZATION_SIE_MSG = "Wenn es nicht als Anredepronomen dient, wird das Pronomen \u201Esie\u201C kleingeschrieben";
  private static final String ADJ_CAPITALIZATION_MSG = "Substantivierte Adjektive werden großgeschrieben";
  /**
   * Message for the document-level du consistency matches produced in checkDocument, not for any
   * single-node pattern.
   */
  private static final String PRONOUN_COHERENCE_MSG = "Schreiben Sie \u201Edu\u201C, \u201Edir\u201C, \u201Edich\u201C und \u201Edein\u201C einheitlich groß oder klein";
  /**
   * Holds when no node up to the one marked headLowercase attaches as obj, iobj, obl or cc. It
   * depends on the headLowercase mark that only the first branch of withNominalDependent sets, and
   * keeps a determiner separated from the head by verbal arguments from counting as the head's own
   * article.
   */
  private static final NodePattern noInterveningVerbalDeps =
    N.noMatchUntil("headLowercase", N.withHeadRelation("i?obj|obl|cc"));
  /**
   * A head whose only dependents are nummod, one of which is followed directly by a dot without a
   * space, as in '3. punkt'; withNominalDependent rejects such enumerated items so the list number
   * is not taken as nominal evidence.
   */
  private static final NodePattern looksLikeListElement =
    N.withDependent("nummod", N.withDependent("punct", dot.directlyAfterHead().noSpaceBefore()))
      .withOnlyDependents(N.withHeadRelation("nummod"));
  /**
   * Evidence that a node is used as a noun. The first branch marks it headLowercase and needs one
   * of: a case-inflected adjective modifier, a determiner before it without 'gerade' and without a
   * verbal argument in between, a preceding preposition, numeral or possessive, or a following
   * genitive noun with a genitive article. The second takes an article, dep-attached preposition,
   * kein- or manche- form directly before; the third a preceding dep-attached preposition. An
   * advmod directly before the head or a list-item shape rejects every branch, and the mark is
   * removed again.
   */
  private static final NodePattern withNominalDependent = NodePattern.or(
    N.markAs("headLowercase").andOr(N.withDependent("amod", NodePattern.or(N.onlyPos("ADJ:(NOM|GEN|DAT|AKK).*"),
                                                                          N.pos("ADJ:(NOM|GEN|DAT|AKK).*|PRO:IND:.*")
                                                                            .directlyBeforeHead())),
                                    N.withDependent("det(:poss)?", N.beforeHead().noDependents("advmod", N.form("gerade"))
                                      .and(noInterveningVerbalDeps)),
                                    N.withDependent("case|nummod|nmod:poss",
                                                    N.beforeHead().and(noInterveningVerbalDeps)
                                                      .andOr(N.noHeadRelation("nummod"),
                                                             NodePattern.not(N.directlyBefore(N.form("alt"))))),
                                    N.withDependent("nmod").afterHead().pos("SUB:GEN:.*").withDependent("det", N.pos("ART.*GEN.*"))
    ).unmark("headLowercase"),
    N.withDependent(".*", NodePattern.or(
      N.pos("ART.*").noPos("ADJ.*").andOr(NodePattern.not(N.withHeadRelation("nsubj")),
                                          N.withHead("nsubj", N.withDependent("nmod"))),
      N.pos("PRP.*").withHeadRelation("dep"),
      N.form("kein.*"),
      N.form("manche[rn]?"))
      .directlyBeforeHead()
      .noDependents("advmod")),
    N.directlyAfter(N.pos("PRP.*").withHeadRelation("dep")))
    .noDependents("advmod", N.directlyBeforeHead())
    .andNot(looksLikeListElement);
  /**
   * Second half of a compound written with a separate '-' token, e.g. 'Auto-reifen': the node is a
   * noun attached as flat to a noun or to an untagged capitalized word with any entity label, that
   * head is marked Head, and the hyphen must sit directly after that same node.
   */
  private static final NodePattern hyphenatedCompoundNoun =
    N.pos("SUB:.*").withHead("flat", NodePattern.or(N.pos("SUB.*"),
                                                    capitalized.label(".*").noPos()).markAs("Head"))
      .directlyAfter(N.form("-").directlyAfter(N.alreadyMarkedAs("Head")));
  /**
   * Strong noun evidence: a singular noun with a gender tag, any noun with nominal dependents, or
   * the second half of a hyphenated compound; the two conj patterns below let one coordinated noun
   * vouch for the other.
   */
  private static final NodePattern trueNoun = NodePattern.or(N.pos("SUB:.*SIN:(MAS|FEM|NEU)"),
                                                             N.pos("SUB:.*").and(withNominalDependent),
                                                             hyphenatedCompoundNoun);
  /**
   * First conjunct whose conj dependent is a trueNoun with its own coordinator other than '&' and
   * no adjective, so in 'häuser und Garten' the word 'häuser' gains noun evidence from 'Garten';
   * heads attached as parataxis are skipped.
   */
  private static final NodePattern conjBeforeTrueNoun = N
    .withDependent("conj", trueNoun.withDependent("cc", N.noForm("&")).noDependents("amod"))
    .noHeadRelation("parataxis");
  private static final NodePattern withCopula = N.withDependent("cop");
  /**
   * Mirror of conjBeforeTrueNoun for the later conjunct: the node is conj of a trueNoun that is
   * neither a copula predicate nor a hyphen compound under one, has a non-'&' coordinator, and has
   * no mark or cop, so a coordinated clause is not mistaken for a coordinated noun.
   */
  private static final NodePattern conjAfterTrueNoun = N
    .withHead("conj", trueNoun.andNot(withCopula).andNot(hyphenatedCompoundNoun.withHead(withCopula)))
    .withDependent("cc", N.noForm("&")).noDependents("mark|cop");
  /**
   * Capitalized form tagged as a noun with a gender, used to check that capitalizing yields a real
   * noun rather than, say, a plural-only or adjective reading.
   */
  private static final NodePattern capitalizedHasTrueNounMorpho = capitalizedHasPos("SUB:.*(MAS|FEM|NEU)");
  /**
   * An adjective without its own amod that stands among other bare adjectives: a previous or next
   * sibling tagged only ADJ that is not directly before the head and not advmod, a next sibling
   * with an amod, or a phrase starting directly after another node with an amod that does not
   * govern this node. Several paths reject it so one adjective in a chain is not treated as
   * substantivized.
   */
  private static final NodePattern adjBeforeAfterAdj = N.pos("ADJ:.*").noDependents("amod")
    .andOr(N.withPrevSibling(N.onlyPos("ADJ:.*").andNot(N.directlyBeforeHead()).noHeadRelation("advmod")),
           N.withNextSibling(NodePattern.or(N.onlyPos("ADJ:.*").andNot(N.directlyBeforeHead()).noHeadRelation("advmod"),
                                            N.withDependent("amod"))),
           N.markAs("adjNP").withPhraseStart(
             N.directlyAfter(N.withDependent("amod").andNot(N.withDependent(".*", N.alreadyMarkedAs("adjNP"))))));
  /**
   * Ordinal stems up to twelve followed by 'te' and at most one more character, e.g. 'dritte',
   * 'dritten', 'zwoelfte'; 'erste' comes from the stem 'ers'.
   */
  final static NodePattern ordinalToTwelve = N.form(
    "(ers|zwei|drit|vier|fünf|sechs|sieb|ach|neun|zehn|elf|zw(ö|oe)lf)te.?");
  /**
   * Cardinals two to twelve including 'zwo', with an optional 'e' or 'en' ending, e.g. 'zwei',
   * 'zweien', 'elfe'.
   */
  final static NodePattern cardinal =
    N.form("(zw(ei|o|ölf)|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf)(en?)?");
  /**
   * Words kept lowercase despite other noun evidence: possible adjectives that are ordinals,
   * subjects inside a coordinated clause, appositions, or copula predicates without nominal
   * evidence and without a preposition-bearing case or nmod; plus weltmeister/gleichen and any
   * form ending in '-ische' or '-farben'.
   */
  private static final NodePattern excludeAdj = NodePattern.or(N.potentialPos("ADJ.*").andOr(
      NodePattern.or(ordinalToTwelve, SpellingRules.ordinalAfterTwelve),
      N.withHead("nsubj", N.withHeadRelation("conj")),
      N.withHeadRelation("appos"),
      NodePattern.not(withNominalDependent).withDependent("cop")
        .noDependents("case|nmod", N.noDependents("case"))),
    N.form("welt?meister|gleichen"),
      N.form(".+ische.?"),
      N.form(".+farben(en?)?"));
  /**
   * Quotation-mark nodes of a tree, computed once per tree under the key "quotes" and reused by
   * the inside-quotes exclusion in nounCapitalization.
   */
  final private static TreeCache<List<Node>> treeQuotes =
    new TreeCache<>("quotes", t -> t.nodes().stream().filter(GermanTreePatterns.anyQuotation::matches).toList());
  /**
   * Quantifiers that precede substantivized adjectives, as in 'etwas neues' → 'etwas Neues' or
   * 'nichts gutes'; the optional prefixes also cover 'was', 'sowas' and 'irgendwas'.
   */
  final static NodePattern etwasNichtsVielWenig =
    N.form("(et|so)?was|irgend(et)?was|ni(chts|x)|viel|wenig|nur|(kein|all)erlei|einiges");
  /**
   * A node whose amod is glued to a hyphen that is glued to the node marked LowerCase; it relies
   * on the LowerCase mark set at the start of nounCapitalization and rejects adjective-hyphen
   * compounds there.
   */
  private static final NodePattern compoundWithAdj =
    N.withDependent("amod", N.noSpaceAfter()
                             .directlyBefore(HYPHEN_LIKE_NODE.noSpaceAfter().directlyBefore("LowerCase")));
  /**
   * The idiom 'bis zum geht nicht mehr', with spaces or hyphens: the matched node is 'geht' at
   * position 0, the next words are marked Middle and End, and 'bis zum' must attach to it as case
   * or dep; nounCapitalization excludes it so 'geht' is not capitalized as a verb noun.
   */
  final static NodePattern bisZumGehtNichtMehr =
    NodePattern.or(N.inFormSequence(0, "geht", "nicht", "mehr").withNeighbor(1, N.markAs("Middle"))
                     .withNeighbor(2, N.markAs("End")),
                   N.inFormSequence(0, "geht", "-", "nicht", "-", "mehr").withNeighbor(2, N.markAs("Middle"))
                     .withNeighbor(4, N.markAs("End")))
      .withDependent("case|dep", N.inFormSequence(1, "bis", "zum"));
  /**
   * 'handvoll' directly after ein, eine, einer, die or der, or after 'ein paar'; listed among the
   * capitalized fixed phrases, giving 'eine Handvoll'.
   */
  final static NodePattern eineHandvoll = N.form("handvoll")
    .directlyAfter(NodePattern.or(N.form("einer?|d(ie|er)"), N.inFormSequence(1, "ein", "paar")));
  /**
   * A 'folgend' form that is subject or oblique of a head attached as parataxis; both
   * capitalizeAdj and capitalizeNounBySyntacticRole exclude it.
   */
  private static final NodePattern folgendWithHeadParataxis = N.lemma("folgend")
    .withHead("nsubj|obl", N.withHeadRelation("parataxis"));

  /**
   * Builds the document rule: a supplier joins all sentence-level checks with NodePattern.or, and
   * the overridden checkDocument adds the cross-sentence du consistency matches. The examples show
   * a noun, a verb and a 'Sie' case.
   */
  static Rule.PatternRule rule() {
    // specialAdjCapitalization is limited to lowercase words here because decapitalizeAdj also
    // uses it as an exclusion, where correct capitals must match; without the filter 'das Rote
    // Meer' would be flagged although already right.
    return new DocumentRule.PatternRule(
      "Grammar.COMMON_CAPITALIZATION",
      "Großschreibung von Substantiven",
      "Substantive und substantivierte Adjektive oder Verben" +
      " werden großgeschrieben.",
      "https://www.abiweb.de/deutsch-crashkurs/die-deutsche-rechtschreibung/die-gross-und-kleinschreibung/die-grossschreibung-im-deutschen.html",
      () -> NodePattern.or(wrongCapitalization(),
                           derWievielteNoun(),
                           nounCapitalization(),
                           decapitalization(),
                           specialAdjCapitalization().and(lowerCase),
                           specialAbbrCapitalization(),
                           pronounCoherence(),
                           decapitalizeSonntagabends()),
      new Example("Das ist ein <b>tisch</b>.", "Das ist ein <b>Tisch</b>."),
      new Example("Ich <b>Schlafe</b> gerne.", "Ich <b>schlafe</b> gerne."),
      new Example("Morgens geht <b>Sie</b> üblich zur Arbeit",
                  "Morgens geht <b>sie</b> üblich zur Arbeit")) {

      // Returns only the du-consistency matches: sentences are filtered to domains where
      // consistency checking is enabled, split into fragments, and each fragment is checked
      // against the styles pronounCoherence recorded.
      @Override
      public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
        List<RuleMatch> result = new ArrayList<>();
        for (var fragment : DocumentSentence.fragments(ConsistencyChecker.onlyConsistencyEnabledDomains(sentences))) {
          result.addAll(consistency.checkConsistency(fragment, this, PRONOUN_COHERENCE_MSG));
        }
        return MatchingResult.from(result);
      }
    }
      .honorCrazyParses();
  }

  /**
   * A capitalized, not fully uppercase word whose capital could be wrong. Excluded are capitalized
   * sentence starts; the capitalized first word of a parataxis phrase or root conjunct when not
   * after punctuation; and words right after tokens that license a capital: tokens without
   * lowercase letters (except a comma not following a PERSON entity, and a glued hyphen after a
   * number as in '3-Zimmer'), dotted abbreviations such as 'z.B.', tokens with a dot followed by
   * non-lowercase characters, and apostrophes after a comma, colon or another apostrophe.
   */
  private static final NodePattern canBeLowercased =
    capitalized
      .andNot(custom(node -> TreeSupport.isCapitalizedSentenceStart(node)))
      .andNot(N.markAs("Capitalized").inPhrase(
        NodePattern.or(N.withHeadRelation("parataxis"), N.withHead("conj", ROOT))
          .withPhraseStart(N.alreadyMarkedAs("Capitalized")))
                .directlyAfter(NodePattern.not(PUNCT)))
      .andNot(upperCase)
      .andNot(N.directlyAfter(NodePattern.or(N.form(
          "[^a-zäöüß’`´]+")
                .andNot(comma.andNot(N.directlyAfter(N.label("PERSON"))))
                .andNot(HYPHEN_LIKE_NODE.noSpaceAfter().noSpaceBefore()
                          .directlyAfter(withNumberLikeForm)),
              N.form("(\\p{L}+\\.)+"),
              N.form(".+\\.[^a-zäöüß]+"),
              N.form("['`´’]+").directlyAfter(NodePattern.or(N.form("[,:]"), N.form("['`´’]+"))))));

  /**
   * The two du spellings the checker compares: all lowercase, or first letter uppercase.
   */
  private enum DuStyle { low, upper }
  /**
   * Shared static checker: pronounCoherence records one DuStyle per matched pronoun, checkDocument
   * asks it for inconsistencies, and these overrides build the fix and its label for the chosen
   * style.
   */
  private static final ConsistencyChecker<DuStyle> consistency = new ConsistencyChecker<>(DuStyle.class, GermanMetadata.duCapitalization) {
    @Override
    protected SingleFix correctStyle(DuStyle style, Node node) {
      // Node ranges are relative to their tree; adding the tree's start offset turns the range
      // into document coordinates, which the fix needs because a fragment can span several
      // sentences.
      TextRange range = node.textRange().shiftRight(node.tree().startOffset());
      // The replacement always starts from the lowercase form, so 'Dich' becomes 'dich' for low
      // and 'dich' becomes 'Dich' for upper, replacing the whole token.
      TextChange change = TextChange.replace(range,
                                             style == DuStyle.low ? node.lowForm()
                                                                  : StringTools.uppercaseFirstChar(node.lowForm()));
      return new SingleFix(change, range);
    }
    @Override
    protected String quickFixMessage(DuStyle style) {
      return style == DuStyle.low ? "\u201Edu\u201C kleinschreiben" : "\u201Edu\u201C großschreiben";
    }
  };

  /**
   * Matches each du form (du, dich, dir, dein-, deinesgleichen, deinerseits, deinetwegen) not
   * directly before a hyphen-like token. A lowercase form records low; a capitalized form records
   * upper only when canBeLowercased holds, so a sentence-initial 'Du' records nothing and cannot
   * make a document look inconsistent. Recording is a side effect of matching; the pattern sets no
   * message or corrector itself.
   */
  private static NodePattern pronounCoherence() {
    return N.form("du|di(ch|r)|dein(e[rsmn]?)?|deinesgleichen|deinerseits|deinetwegen")
      .andNot(N.directlyBefore(HYPHEN_LIKE_NODE).noSpaceAfter())
      .andOr(lowerCase.and(consistency.record(DuStyle.low)),
             canBeLowercased.and(consistency.record(DuStyle.upper)));
  }

  /**
   * 'mio' or 'mrd' with a number directly before, e.g. '5 mio'; a glued dot after it is marked Dot
   * if present. It matches when the word is lowercase or the dot is missing, and the corrector
   * capitalizes and builds a dot insertion only when no Dot was marked, so '5 mio' becomes '5
   * Mio.' and '5 Mrd' becomes '5 Mrd.'.
   */
  private static NodePattern specialAbbrCapitalization() {
    return N.form("m(io|rd)")
      .withDependent("nummod", N.directlyBeforeHead())
      .andOptionally(N.directlyBefore(dot.noSpaceBefore()).markAs("Dot"))
      .andOr(lowerCase,
             NodePattern.not(markedNodeMatches("Dot", N)))
      .and(custom((n, match) -> match.withCorrector(
        capitalizeNode(n)
          .join(match.findMarkedNode("Dot") == null ? NodeCorrector.insertAfter(n, ".") : null))))
      .message("Diese Abkürzung wird groß und mit Punkt geschrieben");
  }

  /**
   * Adjectives that belong to fixed proper names such as 'Heiliger Abend', 'Rotes Meer',
   * 'Europäische Union' or 'Erster Weltkrieg'. Each alternative ties the adjective's lemma or form
   * to specific head nouns, sometimes with a required article or second adjective; in the word
   * sequences the integer is the matched word's position, e.g. 'deutschen' in 'tag der deutschen
   * einheit'. All share capitalizeAndSetMessage, so a preceding compound part can turn the fix
   * into a join suggestion.
   */
  private static NodePattern specialAdjCapitalization() {
    // A definite article with lemma 'der' or a preposition matched by
    // AdjDeclination.anyFusedPreposition; required for names that only count with a definite
    // article, such as 'das Rote Meer'.
    NodePattern withDefArticle =
      NodePattern.or(N.withDependent("det", N.lemma("der")),
                     N.withDependent("case", AdjDeclination.anyFusedPreposition));
    return NodePattern.or(
      NodePattern.or(N.lemma("heilig"), N.form("hl"))
        .markAs("Heilig").withHead("amod",
                                   NodePattern.or(N.lemma("Abend|Allianz|Dreifaltigkeit|Familie|Geist|Grab|Jungfrau" +
                                                          "|Land|Nacht|Schrift|Stadt|Vater").noDependents("nmod"),
                                                  N.inFormSequence(1, "Römische(mns)?", "Reich(e?s)?"),
                                                  N.inFormSequence(1, "drei", "Königen?"))),
      N.inFormSequence(2, "tage?s?", "der", "deutschen", "einheit"),
      N.inFormSequence(0, "wei(ß|ss)e[rn]", "sonntage?s?"),
      N.form("vier").withHead("nummod", N.form("Jahreszeiten").andOr(withDefArticle, N.withHead("appos", N.lemma("hotel")))),
      N.lemma("rot").withHead("amod", N.lemma("armee|bee?te|milan")),
      N.lemma("schwarz").withHead("amod", N.lemma("Witwe|Mamba")),
      N.lemma("a(frikan|siat)isch|indisch").withHead("amod", N.lemma("elefant")),
      N.lemma("hoch").withHead("amod", N.form("tatra")),
      N.lemma("(pu|tro[ji]a)nisch|drei(ß|ss)igjährig").withHead("amod", N.lemma("krieg")),
      N.lemma("erst|zweit").withHead("amod", NodePattern.or(N.lemma("weltkrieg"),
                                                            N.lemma("fernsehen").withDependent("amod",
                                                                                               N.lemma("deutsche?")))),
      N.lemma("zehn").withHead("nummod", N.lemma("gebot")),
      N.lemma("wilhelminisch").withHead("amod", N.lemma("zeitalter")),
      N.lemma("chinesisch").withHead("amod", N.lemma("mauer")),
      N.lemma("(franzö|rus)sisch").withHead("amod", N.lemma("Revolution")),
      N.lemma("holsteinisch|fränkisch").withHead("amod", N.lemma("Saale|Schweiz")),
      N.lemma("sächsisch").withHead("amod", N.lemma("Schweiz")),
      N.lemma("englisch").withHead("amod", N.form("garten").withDependent("det", N.lemma("der"))),
      N.lemma("hängend").withHead("amod", N.form("gärten").withDependent("det", N.lemma("der"))),
      N.lemma("groß|klein").withHead("amod", N.lemma("Walachei|Belt")),
      N.lemma("groß|klein").withHead("amod", N.lemma("Bär|Wagen")
        .andOr(N.withHead("appos|nsubj(:pass)?", N.lemma("sternbild")),
               N.withHead("xcomp", N.withDependent("nsubj(:pass)?", N.lemma("sternbild"))))
      ),
      N.lemma("transsibirisch").withHead("amod", N.lemma("Eisenbahn")),
      N.lemma("nah|mittler|fern|weit").withHead("amod", N.lemma("Osten")),
      N.lemma("statistisch").withHead("amod", N.lemma("(Bund|Land)esamt")),
      N.lemma("unbefleckt").withHead("amod", N.lemma("Empfängnis")),
      N.lemma("königlich").withHead("amod", N.lemma("Hoheit")),
      N.lemma("(inter)?national").withHead("amod", N.lemma("Komitee").withDependent("amod", N.lemma("olympische?"))),
      N.lemma("olympisch").withHead("amod", N.lemma("Komitee").withDependent("amod",
                                                                             N.lemma("(inter)?nationale?")
      )),
      N.lemma("europäisch").withHead("amod", N.lemma(
          "Charta|Union|Parlament|Gerichtshof|Patentamt|Wirtschaftsgemeinschaft|Wirtschaftsraum|Kommission|Rat" +
          "|Zentralbank|Volkspartei|Währungsunion|Währungsfonds|Rechnungshof" +
          "|Datenschutzgrundverordnung|Investitionsbank")),
      N.lemma("vereinigt").withHead("amod", N.form("staaten").withDependent("det")),
      N.lemma("ewig").withHead("amod", N.lemma("Stadt")),
      N.lemma("pazifisch|indisch|atlantisch|still").withHead("amod", N.lemma("Ozean")),
      N.lemma("rot|schwarz").withHead("amod", N.lemma("Johannisbeere")),
      N.lemma("römisch").withHead("amod", N.lemma("reich").withDependent("amod", N.lemma("heilige?"))),
      N.lemma("gelb").withHead("amod",
                               NodePattern.or(N.lemma("engel"), N.form("fluss(es)?|seiten")).and(withDefArticle)
      ),
      N.form("wiener").withHead("amod", N.lemma("Kongress").withDependent("det", N.lemma("der"))),
      N.lemma("tot|rot|schwarz").withHead("amod", N.lemma("meer").and(withDefArticle)),
      N.inFormSequence(2, "kaps?", "der", "guten", "hoffnung"),
      N.form("deutsche[mnsr]?").withHead("amod",
                                         NodePattern.or(N.lemma("Ba(hn|nk)|Bundes(rat|tag)|Gewerkschaftsbund|Fu(ss|ß)ball-Bund|Sportpferd|" +
                                                                "Meister"),
                                                        N.lemma("Fernsehen").withDependent("amod", N.lemma("erste?|zweite?")),
                                                        N.lemma("Bund").and(withDefArticle),
                                                        N.inFormSequence(3, "römisch.+", "reich(e?s)?", "deutscher", "nation")
                                         )
      ),
      N.lemma("bayerisch").withHead("amod", N.lemma(
          "Fernsehen|Fu(ß|ss)ballverband|Landesamt|Motorenwerke|Rhön|Rundfunk|Staatskanzlei" +
          "|Verwaltungsgericht(shof)?|Verfassung|Wald")),
      N.lemma("(dominikan|tschech|türk)isch").withHead("amod", N.lemma("Republik")),
      N.lemma("schief").withHead("amod", N.lemma("Turm").withDependent("nmod", N.form(
        "Pisa|Dausenau|Thorn|Ząbkowice|Frankenstein"))),
      N.lemma("demokratisch|islamisch").withHead("amod", N.lemma("(Volks)?republik").withDependent("appos", N.lemma(
        "Timor.*|Kongo|Sri|Algerien|Korea|Laos|Iran|Mauretanien|Pakistan").directlyAfterHead())),
      N.lemma("erst").withHead("amod", N.lemma("mai").andOr(N.withDependent("case", N.form("vom")),
                                                            N.withDependent("det")).noDependents(N.afterHead()))
    ).and(capitalizeAndSetMessage("Dieses Wort wird als Teil eines Eigennamens großgeschrieben"));
  }

  /**
   * Matches one case-sensitive misspelling of a brand name and leaves message and fix to
   * SpellingRules.typoReplacement.
   */
  private static NodePattern wrongCapitalization() {
    return N.formCaseSensitive("[Ww]hatsapp").and(SpellingRules.typoReplacement("WhatsApp"));
  }

  /**
   * Wraps a capitalization match with a corrector and message. Optionally, for an unlabeled word
   * with a case or determiner dependent (itself or via its conj head) and not in 'messers
   * schneide', it marks a word directly before it as CompoundStart: either a lettered compound
   * dependent that is no ordinal, group word, herr/frau/groß-, or proper noun and has only
   * determiner dependents, or a ZUS particle. The lambda then prefers joining both words into one
   * noun over capitalizing alone.
   */
  private static NodePattern capitalizeAndSetMessage(String defaultMessage) {
    return (N.andOptionally(
      N.noLabel(".*")
        .andNot(N.inFormSequence(1, "messers", "schneide"))
        .andOr(N.withDependent("case|det(:poss)?"),
               N.withHead("conj", N.withDependent("case|det(:poss)?")))
        .andOr(
          N.withDependent("compound", N.form(".*\\p{L}.*")
                                         .andNot(or(ordinalToTwelve, SemanticRules.group))
                                         .noForm("herr|frau|gr[oö]ß.*")
                                         .noPos("EIG.*")
                                         .withOnlyDependents(N.withHeadRelation("det"))
                                         .directlyBeforeHead().markAs("CompoundStart")),
          N.withDependent("advmod", N.pos("ZUS").directlyBeforeHead().markAs("CompoundStart"))
        )))
    .and((n, match) -> {
      // Set only when the optional compound branch matched; otherwise the node is simply
      // capitalized.
      var compoundStart = match.findMarkedNode("CompoundStart");
      if (compoundStart != null) {
        var w1 = compoundStart.lowForm();
        var w2 = n.lowForm();
        // Tries the plain join, the join with a linking 's', and for a first word ending in 'ens'
        // its stem plus 's'. For 'haus' and 'tür' that is 'Haustür' then 'Hausstür'; for 'lebens'
        // and 'freude' it is 'Lebensfreude', 'Lebenssfreude', 'Lebsfreude'. The null appended for
        // other stems is dropped by nonNull, and every candidate gets a capital first letter.
        var candidates =
          StreamEx.of(w1 + w2, w1 + "s" + w2)
            .append(w1.endsWith("ens") ? w1.substring(0, w1.length() - 3) + "s" + w2 : null)
            .nonNull()
            .map(StringTools::uppercaseFirstChar);
        var support = n.tree().treeSupport();
        // The first candidate that has some tagger reading and passes the spellchecker wins and
        // replaces the span from CompoundStart through this node; the order makes the plain join
        // preferred.
        for (var candidate : candidates) {
          if (support.tagToken(candidate).hasPos(".*") && support.isAcceptedBySpellchecker(candidate)) {
            return match
              .withCorrector(NodeCorrector.replaceNodes(compoundStart, n, candidate))
              .withMessage("Sollten diese Wörter zusammengeschrieben werden?");
          }
        }
        // No joined spelling was accepted, so the match falls back to capitalizing this node alone
        // with the default message.
        return match.withCorrector(capitalizeNode(n)).withMessage(defaultMessage);
      }
      return match.withCorrector(capitalizeNode(n)).withMessage(defaultMessage);
    });
  }

  /**
   * Lowercase 'wievielte' with optional r, s, m or n, used as subject, object, oblique or root
   * with a determiner or preposition directly before, e.g. 'der wievielte' → 'der Wievielte'; the
   * regex replacement keeps the ending and only uppercases the first letter.
   */
  private static NodePattern derWievielteNoun() {
    return N.formCaseSensitive("wievielt(e[rsmn]?)").withHeadRelation("nsubj|ob[lj]|root")
      .withDependent("det|case", N.directlyBeforeHead())
      .message(
          "\u201EWievielte\u201C ersetzt ein ausgelassenes Nomen (z.\u00A0B. Tag, Person) und wird deshalb großgeschrieben")
      .correct(NodeCorrector.regexReplace("w(ievielt.*)", "W$1"));
  }

  /**
   * 'am' directly before the head as case or mark, as in 'am laufen'; capitalizeVerb accepts it
   * alone as evidence, and nounCapitalization lets it override the auxiliary restriction.
   */
  final static NodePattern withDependentAm =
    N.withDependent("case|mark", N.form("am").directlyBeforeHead());

  /**
   * Core noun check on tokens made only of lowercase letters, each marked LowerCase for later
   * adjacency tests. The main branch first applies exclusions, then needs one of four evidence
   * patterns or a syntactic-role match, filtered further and required to have a known capitalized
   * reading; the other five alternatives are self-contained special cases. Finally 'recht' after
   * 'zu' governed by a zurecht- verb is dropped.
   */
  private static NodePattern nounCapitalization() {
    // Ensures the corrector's capitalized form is a word the tagger knows, or one of noMorphoNoun.
    NodePattern capitalizedHasMorpho = NodePattern.or(capitalizedHasPos(".*"), noMorphoNoun);
    // Tokens next to a glued soft hyphen are pieces of one word, so they are not judged on their
    // own.
    NodePattern nextToSoftHyphen = NodePattern.or(
      N.directlyBefore(N.form("\u00AD").noSpaceBefore()),
      N.directlyAfter(N.form("\u00AD").noSpaceAfter()));
    // 'ja' and 'nein' are excluded later unless they have a determiner, case or adjective
    // dependent, or coordinate with one that does.
    NodePattern jaNein = N.form("ja|nein");
    // Main-branch exclusions: lemmas like andere, erste or zurück; phrases
    // decapitalizeSpecificPhrases wants lowercase; number words unless an indefinite article makes
    // them nouns ('eine zwei' → 'Zwei'); possible articles; bare pronouns; '2 mal'; several
    // idioms; local or temporal adverbs; words inside quotes; and some product-labelled words. The
    // evidence is then screened for coordination, verbal arguments, auxiliaries, compounds, and
    // 'als' or punctuation before the word, and must show an -es/-em adjective ending, a
    // determiner or fused preposition, or a noun reading.
    return
      N.formCaseSensitive("[a-zäöüß]+").markAs("LowerCase")
        .andNot(nextToSoftHyphen)
        .andOr(
          N.noLemma("andere|letzte|erste|meist|wenig|einig|einzeln|solch|gleich|zurück").andNot(
            decapitalizeSpecificPhrases()
          ).andOr(N.noPos("ZAL").andNot(cardinal), N.pos("ZAL").withDependent("det(:poss)?", N.pos("ART:IND.*")))
            .noPotentialPos("ART.*")
            .andNot(
              N.pos("PRO:IND.*").withHead(N.pos("ADJ:PRD:GRU"))
            )
            .andNot(N.pos("PRO.*").noDependents("det.*").noDependents("amod"))
            .andNot(
              N.lemma("mal")
                .withDependent("nummod", N.directlyBeforeHead())
            )
            .andNot(bisZumGehtNichtMehr)
            .andNot(WordSeparation.compoundNounWithInFrage)
            .andNot(
              N.inFormSequence(1, "ein", "paarmal")
            )
            .andNot(
              N.inFormSequence(1, "zu", "viel|wenig").withDependent("det")
            )
            .andNot(
              N.onlyPos("ADV:(LOK|TMP)")
                .andOr(N.form(".*s").noDependents("det"),
                       N.withDependent("case", NodePattern.not(AdjDeclination.anyFusedPreposition)))
            )
            .andNot(
              custom(n -> {
                // Counts quotation marks after the node: with balanced quotes an odd count means
                // the node lies between an opening and a closing mark. In 'er sagte „komm her“
                // laut' both 'komm' and 'her' see one mark after them and are skipped, while
                // 'laut' sees none; a tree without quotes never excludes.
                List<Node> quotes = n.tree().getCached(treeQuotes);
                return (!quotes.isEmpty() && quotes.stream().filter(i -> i.isAfter(n)).count() % 2 != 0);
              }))
            .noForm("paar|hunderten?|tausenden?|dutzenden?")
            .andNot(RecommendedSpelling.mithilfe.noDependents("det.*|amod"))
            .andNot(N.directlyAfter(closingParen.noSpaceAround().directlyAfterHead()
                                      .withHead(N.directlyAfter(openingParen))))
            .andNot(N.formCaseSensitive("pandas")
                      .andOr(N.withDependent("appos|flat", N.form("\\d.*")),
                             N.label("PRODUCT")))
            .andNot(N.formCaseSensitive("kind").label("PRODUCT"))
            .andOr(
              NodePattern.or(
                capitalizeVerb(),
                capitalizeAdj(),
                capitalizeNounByDependents(),
                capitalizeFoodItemsNoDependents())
                .andNot(N.withDependent("conj")
                          .andOr(N.withDependent("flat|appos"),
                                 N.withDependent("punct",
                                                 NodePattern.or(GermanTreePatterns.anyQuotation, N.form("[({})]"))),
                                 N.pos("PA2.*"),
                                 N.pos("ADJ.*").noDependents("det", etwasNichtsVielWenig)
                                   .withDependent("conj", N.withDependent("amod"))))
                .andOr(N.noDependents("i?obj|obl"),
                       withNominalDependent.withDependent("i?obj|obl"),
                       N.beforeHead())
                .andOr(withDependentAm,
                       N.noDependents("aux.*"),
                       withCopula,
                       N.noPos("VER:([123]|INF|PA2).*"),
                       N.pos("ADJ.*").withDependent("case", AdjDeclination.anyFusedPreposition))
                .andOr(
                  N.noDependents("compound"),
                  N.withDependent("compound", withNumberLikeForm),
                  NodePattern.not(N.directlyAfter(NodePattern.or(HYPHEN_NODE,
                                                                 SOFT_HYPHEN_NODE,
                                                                 GermanTreePatterns.englishWord)))
                )
                .noDependents("case|det",
                              NodePattern.or(
                                N.form("als").andNot(N.withHead("case", NodePattern.or(
                                  N.withHead("nmod", N.pos("SUB:.*")),
                                  N.withHeadRelation("obl"),
                                  N.form("vielfaches")
                                ))),
                                N.anyMatchUntil("LowerCase",
                                                PUNCT.andNot(HYPHEN_LIKE_NODE))
                              ))
                .andNot(
                  N.pos("VER:INF.*")
                    .andOr(N.withDependent("case", N.form("au(ß|ss)er|statt|ohne")),
                           N.withDependent("obj", N.directlyBeforeHead()))
                )
                .andNot(N.pos("ADV.*").withHeadRelation("advmod").noDependents("amod|case"))
                .andNot(
                  N.withHeadRelation("conj")
                    .andOr(N.withDependent("punct", HYPHEN_LIKE_NODE.directlyBeforeHead()),
                           NodePattern.or(N.withDependent("xcomp"),
                                          N.withDependent("conj", N.form("Tags?"))),
                           N.pos("PA2.*").withDependent("nmod", N.pos("ADJ:PRD:GRU")))
                )
                .andNot(N.noPos("(SUB|ADJ).*").withHead("conj", N.withHeadRelation("amod")))
                .andNot(N.directlyAfter(N.inFormSequence(1, "wie", "lange")))
                .andNot(N.withHead("conj", N.withDependent("list", lowerCase)))
                .andNot(beforeSlashOrParenth)
                .andOr(N.pos("(PA[12]|ADJ).*").form(".+e[sm]"),
                       NodePattern.or(N.anyPos(), noMorphoNoun).noPos("(PRO|PRP).*")
                         .andOr(N.withDependent("det.*"),
                                N.withDependent("case", AdjDeclination.anyFusedPreposition)),
                       looksLowerCaseNoun).and(capitalizedHasMorpho),
              capitalizeNounBySyntacticRole().and(capitalizedHasMorpho))
            .andNot(
              N.withHead("conj", N.onlyPos("ADV.*").withDependent("case", N.directlyBeforeHead()))
            )
            .andNot(
              jaNein.andNot(WordSeparation.withDependentsDetCaseAmod)
                .andNot(N.withHead("conj", jaNein.and(WordSeparation.withDependentsDetCaseAmod)))
            )
            .andNot(
              N.form("weg")
                .withDependent("advmod", N.form("etwas").directlyBeforeHead())
                .withDependent("nmod", N.withDependent("case", N.form("vo[nm]")))
            )
            .andNot(
              N.directlyAfter(WordSeparation.bekanntGeben)
            ),
          capitalizeCopulaHead(),
          capitalizeSpecificPhrases(),
          capitalizeSie(),
          capitalizeIhnen(),
          capitalizePaar()
        )

        .andNot(N.form("recht")
                  .directlyAfter(SpellingRules.zu)
                  .withHead(WordSeparation.verbsWithPrefixZurecht));
  }

  /**
   * Infinitives used as nouns, e.g. 'das laufen' or 'beim essen'. Evidence is a neuter singular
   * determiner, a fused preposition, 'mit' or 'am', a possessive-like nmod, the pair 'lügen
   * gestraft', or a strong-singular adjective or pronoun modifier. A conjunction or adverb as mark
   * or an adjective-hyphen compound cancels it, and a root verb also needs a copula or indefinite
   * article; 'am' before the head suffices on its own.
   */
  private static NodePattern capitalizeVerb() {
    return N.pos("VER:INF.*")
      .andOr(
        NodePattern.or(
          N.withDependent("det(:poss)?", N.pos(".*SIN:NEU.*")),
          N.withDependent("case|advmod", AdjDeclination.anyFusedPreposition).andNot(ordinalToTwelve),
          N.withDependent("case", N.form("mit")),
          withDependentAm,
          N.withDependent(
            "nmod", CommonPatterns.firstChildPhrase.and(GermanTreePatterns.possessiveLikePronounForm)),
          N.inFormSequence(0, "l(ü|ue)gen", "(ge)straf.*"),
          N.withDependent("amod", N.pos("ADJ.*:SIN:.*SOL|PRO:.*"))

        ).andNot(N.withDependent("mark", N.pos("KON:UNT|ADV:.*")))
          .andNot(compoundWithAdj)
          .andOr(
            NodePattern.not(ROOT),
            withCopula,
            N.withDependent("det", N.pos("ART:IND.*"))),
        withDependentAm)
      .and(capitalizeAndSetMessage("Substantivierte Verben werden großgeschrieben"));
  }

  /**
   * Substantivized adjectives, e.g. 'etwas neues' → 'etwas Neues'. Beyond the quantifier contexts,
   * the branches cover forms after das, manches or alles, copula clauses, superlatives in subject
   * or object role, vocatives, and positive or comparative adjectives with nominal dependents
   * whose capitalized form has noun morphology; adjective chains, excludeAdj words, nächst- forms
   * and a few fixed uses are removed.
   */
  private static NodePattern capitalizeAdj() {
    // Adjective or participle forms ending in -es or -em, the neuter or dative endings typical
    // after etwas and nichts.
    final NodePattern adjNeutral =
      N.pos("(PA[12]|ADJ).*(SIN|PLU).*").form(".+e[sm]");
    // An -es/-em form not modifying a noun that is an object or xcomp with nothing before it,
    // directly after a bare quantifier (but not as a preceding amod), governed by a quantifier
    // determiner, or third in 'nichts/etwas ganz/allzu X'.
    final NodePattern etwasAdj = adjNeutral
      .andNot(N.withHead("amod", N.pos("(SUB|EIG).*")))
      .andOr(
        N.withHeadRelation("obj|xcomp").noDependents(N.beforeHead()),
        N.directlyAfter(etwasNichtsVielWenig.noDependents("det(:poss)?"))
          .andNot(N.withHeadRelation("amod").beforeHead()),
        N.withDependent("det", etwasNichtsVielWenig),
        N.inFormSequence(2, "ni(chts|x)|etwas", "allzu|ganz", ".*"));
    // The second alternative extends etwasAdj to a later conjunct, as in 'etwas neues und
    // schönes', where 'schönes' is conj of 'neues'.
    return NodePattern.or(
      etwasAdj,
      adjNeutral.withHead("conj", etwasAdj),
      N.pos("ADJ.*").form("vielfaches").withDependent("det|case", N.directlyBeforeHead()),
      N.form("folgendes").withHeadRelation("nsubj"),
      N.inFormSequence(1, "mit", "folgendem").withHeadRelation("obl"),
      N.pos("(ADJ|PA2).*").andOr(
        N.form(".+e").withDependent("det", N.form("manches|alles")),
        N.form(".+e")
          .withDependent("det", N.form("das"))
          .andOr(withCopula.withDependent("nsubj",
                                          NodePattern.or(
                                            N.afterHead(),
                                            N.form("das|es"),
                                            SpellingRules.noun.noPos(".*NEU.*")
                                          )),
                 N.form(".*(fach|bar)e|ganze|wichtige|schöne|schlimme"),
                 N.form("richtige").withHead("obj", N.lemma("machen|tun")),
                 N.form("innere").withDependent("nmod"),
                 N.inFormSequence(0, "blaue", "vom", "himmel"),
                 N.pos(".*SUP.*")
                   .noDependents("nmod", N.pos(".*NEU.*"))
                   .withHeadRelation("nsubj.*|obj")),
        N.withHead("a(dv)?mod", N.form("alles")).directlyAfterHead().noPos(".*PRD.*"),
        N.form(".+e")
          .directlyAfter(N.form("das|manches|alles"))
          .withHead("amod", N.pos("PA2:PRD.*")),
        N.withHeadRelation("vocative"),
        N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
          .withDependent("compound|nummod", withNumberLikeForm.beforeHead().noSpaceAfter()
                           .directlyBefore(HYPHEN_LIKE_NODE)),
        ROOT.withDependent("det", N.pos("(ART:DEF|PRO:POS).*").directlyBeforeHead().markAs("Article"))
          .withDependent("cop")
          .withDependent("nsubj", N.pos("ART:DEF.*")),
        N.pos("PA2.*").form(".+es").withDependent("case", N.directlyBeforeHead()),
        N.withHead("nsubj", N.pos("VER.*")
          .noPos(".*(SUB|AUX).*")
          .noHeadRelation("conj")
          .noDependents("ob[jl]"))
          .withDependent("det", N.pos("ART:DEF.*").directlyBeforeHead())
          .noDependents(N.afterHead())
      ),
      N.pos("ADJ.*(GRU|KOM).*").noPos("VER:.*").noPos(".*:PRD:.*")
        .andOr(
          NodePattern.or(
            N.withHead("ob[lj]|nsubj.*", NodePattern.not(
              N.withHeadRelation("conj"))),
            ROOT)
            .and(withNominalDependent)
            .noDependents("det", N.form("das|manches|alles"))
            .noDependents("case", N.form("als"))
            .and(capitalizedHasTrueNounMorpho),
          N.form("(viel|mehr|zig)faches").withDependent("det"),
          N.withDependent("case", AdjDeclination.anyFusedPreposition)
            .andOr(ROOT,
                   N.noDependents(N.pos(".*:PLU:.*").afterHead())
                     .andNot(N.withHead(ROOT.andNot(GermanTreePatterns.clause)).directlyBeforeHead())
                     .andNot(N.withNextSibling(GermanTreePatterns.headInQuotes)))
        )
        .andNot(adjBeforeAfterAdj)
        .noDependents("flat|conj")
        .andNot(excludeAdj)
        .andNot(ROOT.noDependents("aux|cop"))
        .andNot(N.form("fett").withHead(N.lemma("f(ü|ue)gen"))
        )
        .noForm("nächst.*")
    ).andNot(folgendWithHeadParataxis)
    .and(capitalizeAndSetMessage(ADJ_CAPITALIZATION_MSG));
  }

  /**
   * The sequence 'zu Mal' with the node as its second word; capitalizeNounByDependents excludes it
   * unless the word two before is 'Mal', as in 'von Mal zu Mal', while
   * capitalizeNounBySyntacticRole excludes it outright.
   */
  final private static NodePattern zumal = N.inFormSequence(1, "zu", "Mal");
  /**
   * 'zeitlang' is excluded from both noun capitalization paths.
   */
  final static NodePattern zeitlang = N.form("zeitlang");

  /**
   * Noun evidence from the node's own dependents and its coordination: finite verbs with a copula,
   * adjective-like forms, nominal dependents or auxiliaries, objects or nmods with adjectives or
   * compounds, subjects without nominal dependents, and coordination with a true noun. The chain
   * then rejects color words with a preposition, personal pronouns, English words lacking strong
   * nominal cues, part-of-speech and role conflicts, clause-like verbs, hyphen compounds,
   * wh-words, inflected number words and several fixed phrases.
   */
  private static NodePattern capitalizeNounByDependents() {
    // A number word, or an -e/-en form whose stem is one: 'dreien' gives 'drei' and 'zehne' gives
    // 'zehn', both tagged ZAL; the '.+' in the regex guarantees the stem is not empty.
    NodePattern inflectedNumber = NodePattern.or(N.pos("ZAL"), N.form(".+en?").and(n -> {
      var form = n.lowForm();
      // Cuts two characters for an -en ending and otherwise one, the trailing 'e' the regex
      // requires.
      var base = form.substring(0, form.length() - (form.endsWith("en") ? 2 : 1));
      return n.tree().treeSupport().tagToken(base).hasPos("ZAL");
    }));
    // Rejects halves of hyphen compounds: a hyphen glued on either side.
    NodePattern notInCompound =
      NodePattern.not(N.directlyBefore(HYPHEN_LIKE_NODE.noSpaceBefore()))
        .andNot(N.directlyAfter(HYPHEN_LIKE_NODE.noSpaceAfter()));
    // An oblique with another oblique sibling on either side, used to reject words inside a chain
    // of adverbials.
    NodePattern oneOfOblArguments = N.withHeadRelation("obl")
      .andOr(N.withPrevSibling(N.withHeadRelation("obl")),
             N.withNextSiblingIncludingOtherSide(N.withHeadRelation("obl")));
    // Conditions under which a participle may be capitalized: a possessive determiner, the article
    // 'das', a fused preposition, or a capitalized form with noun gender.
    NodePattern ptcpCanBeCapitalized = NodePattern.or(
      N.withDependent("det:poss").pos(".*PA2.*"),
      N.withDependent("det", N.form("das")),
      N.withDependent("case", AdjDeclination.anyFusedPreposition),
      capitalizedHasTrueNounMorpho);
    // Adjective-like forms with enough nominal context: the lemmas neugeboren and alternativ,
    // 'beste' or a superlative of 'jung' as copula predicates with a determiner, 'tropfen' after
    // letzte, kein or einzige, 'gewissen' with a determiner or modifier, and non-graded adjectives
    // or participles in object role whose only dependents are numerals.
    NodePattern capitalizeAdjLike =
      NodePattern.or(N.lemma("neugeboren|alternativ"),
                     N.form("beste").withDependent("det").withDependent("cop")
                       .noDependents("nsubj", N.noPos("PRO:PER.*"))
                       .andNot(N.withHead("xcomp", N.withDependent("nsubj"))),
                     N.lemma("jung").pos(".*SUP.*").withDependent("det").withDependent("cop")
                       .noDependents("nmod"),
                     N.form("tropfen").withHeadRelation("amod").directlyAfter(N.form("letzte[rn]|kein(en)?|" +
                                                                                     "einzige[rn]")),
                     N.form("gewissen").withDependent("det(:poss)?|amod"),
                     N.pos(".*(ADJ|PA2).*").noPos(".*(KOM|SUP).*")
                       .withHeadRelation("obj").withDependent("nummod")
                       .withOnlyDependents(N.withHeadRelation("nummod")));
    // Alternatives are collected first, then every filter must hold. An English word counts only
    // with a determiner, adjective, compound, fused preposition, acl, plain case dependent or
    // coordination with a true noun, and never under an apposition, as parataxis or right after
    // another untagged English word. The POS block rejects inflected adjectives, superlatives,
    // abbreviations, prepositions and words in adverbial chains unless they look like nouns. The
    // last block keeps verbs outside clause roles and adjectives with a determiner or modifier
    // directly before.
    return NodePattern.or(
      N.onlyPos("VER:[123].*").withDependent("cop"),
      capitalizeAdjLike,
      NodePattern.or(withNominalDependent
                       .andOr(N.noPos("ADJ.*")
                                .andOr(N.noPos(".*PA2.*"),
                                       N.withDependent("det(:poss)?", N.pos(".*SIN:NEU.*")),
                                       N.withDependent("case", AdjDeclination.anyFusedPreposition.form(".+s"))),
                              capitalizedHasPos("SUB.*(MAS|NEU|FEM|INF|PLU:NOG)"))
                  .andNot(N.pos("VER:INF.*").withOnlyDependents(N.withHeadRelation("amod"))),
                N.withDependent("aux.*"))
                 .andNot(excludeAdj),
      N.withHeadRelation("obj|nmod").andOr(
        N.withDependent("amod", NodePattern.or(N.pos("ADJ:[^P].+|ADV:MOD"), N.noPos())),
        N.withDependent("compound")
      ),
      NodePattern.not(withNominalDependent).withHeadRelation("nsubj.*"),
      conjAfterTrueNoun,
      conjBeforeTrueNoun)
      .andNot(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)"
                     +"|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
                .withDependent("case")
                .noForm("dunkel"))
      .noPos("PRO:PER.*")
      .andOr(N.form("tradition(en)?"),
             NodePattern.not(englishWord).noForm("helle[mnrs]?"),
             englishWord.andOr(N.withDependent("det.*", N.pos("PRO.*|ART.*")).noDependents("flat"),
                               N.withDependent("amod", NodePattern.or(N.pos("ADJ.*"), N.noPos())),
                               N.withDependent("compound", N.beforeHead()),
                               N.withDependent("case", AdjDeclination.anyFusedPreposition),
                               N.withDependent("acl"),
                               N.anyPos().withDependent("case", N.anyPos().noDependents()),
                               conjAfterTrueNoun, conjBeforeTrueNoun)
               .andNot(N.withHead(N.withHeadRelation("appos")))
               .noHeadRelation("parataxis")
               .andNot(N.directlyAfter(N.noPos().and(englishWord)))
      )
      .andOr(
        N.noPos(),
        N.pos("VER.*"),
        N.form("jenseits|zeit").noHeadRelation("nmod"),
        NodePattern.or(N.noPos("(ADJ:.*:(SIN|PLU).*|.*:SUP:.*|ABK.*)"), capitalizeAdjLike)
          .andOr(
            NodePattern.not(N.onlyPos("PRP:.*")),
            looksLowerCaseNoun.noForm("wegen")
          )
          .andOr(
            N.noPos("PA[12]:.*"),
            ptcpCanBeCapitalized)
          .noForm("mehr|weniger|dpa")
          .andOr(
            N.noPos("ADJ:PRD:GRU"),
            NodePattern.not(N.directlyAfter(N.form("als|f(ü|ue)r")))
          )
          .noDependents("flat", N.directlyAfterHead())
          .andNot(oneOfOblArguments)
          .andNot(skipConjUp(N.withHeadRelation("amod|appos|mark")))
          .andOr(
            NodePattern.not(skipConjUp(N.withHeadRelation("nmod"))),
            conjBeforeTrueNoun
          )
          .andOr(
            NodePattern.not(skipConjUp(N.withHeadRelation("advmod"))),
            N.withDependent("det.*").withDependent("amod|case")
          )
      )
      .andOr(
        NodePattern.not(ROOT.withDependent("nsubj|conj")).pos("VER.*")
          .noPotentialPos("(PA2|ADJ).*")
          .noDependents("mark")
          .andOr(NodePattern.not(N.withHeadRelation("xcomp")),
                 N.withDependent("det.*|(a|num)mod|case", N.directlyBeforeHead())),
        N.pos("(ADJ|PA2):.*")
          .withDependent("det.*|(a|num)mod|case", N.directlyBeforeHead())
          .andOr(N.noPos(".*:PRD:.*"), looksLowerCaseNoun)
          .andOr(N.noPos(".*(PA2).*"), N.noDependents("cop|aux(:pass)?")),
        NodePattern.or(
          NodePattern.not(
            skipConjUp(NodePattern.or(N.withHeadRelation("advcl|[xc]comp|parataxis"), ROOT))),
          withNominalDependent.andNot(N.withHeadRelation("xcomp").withDependent("obj"))
        ).noPos("VER:.*PRT:SFT|ADJ.*")
      )
      .andNot(N.pos("VER:INF.*")
                .withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                .noHeadRelation("xcomp")
                .noDependents("cop|case")
                .andNot(N.withPhraseStart(N.withHeadRelation("case")))
                .andOr(N.withDependent("det(:poss)?", N.noPos(".*NEU.*")),
                       N.withDependent("amod", N.withDependent("det(:poss)?", N.noPos(".*SIN:NEU"))))
      )
      .and(notInCompound)
      .andNot(compoundWithAdj)
      .andNot(whWord)
      .andNot(N.pos("PA2:PRD.*").inFormSequence(2, "das", "mögliche", ".+"))
      .noDependents("punct", N.form("\""))
      .andNot(N.withDependent("mark", N.form("zu").directlyBeforeHead())
                .pos(".*INF.*"))
      .andNot(N.withDependent("nsubj(:pass)?").noDependents("cop|nmod"))
      .andNot(N.withHeadRelation("nsubj(:pass)?").withDependent("obl").noDependents("cop"))
      .noHeadRelation("acl|discourse")
      .andNot(N.noDependents("cop").noDependents("det(:poss)?", N.directlyBeforeHead())
                .withHead("conj", GermanTreePatterns.clause.withHeadRelation("root|a(dv)?cl|ccomp")
                  .withDependent("nsubj(:pass)?|ob[jl]|iobj")))
      .andNot(N.withHeadRelation("xcomp").withDependent("i?obj|obl"))
      .andNot(N.withHead("compound", N.pos("ZAL")))
      .andNot(inflectedNumber)
      .andNot(N.inFormSequence(1, "zu", "Folge"))
      .andNot(zumal.andNot(N.withNeighbor(-2, N.form("Mal"))))
      .andNot(zeitlang)
      .andNot(WordSeparation.mass
                .directlyBefore(NodePattern.or(WordSeparation.wordsStartingWithMass, WordSeparation.halten)))
      .andNot(WordSeparation.alleNaselang)
      .and(capitalizeAndSetMessage(CAPITALIZATION_MSG));
  }

  /**
   * Food words without determiner, case or adjective and not used as compound parts, capitalized
   * with the plain noun message.
   */
  private static NodePattern capitalizeFoodItemsNoDependents() {
    return SemanticRules.food.andNot(WordSeparation.withDependentsDetCaseAmod).noHeadRelation("compound")
      .and(capitalizeAndSetMessage(CAPITALIZATION_MSG));
  }

  /**
   * Noun evidence from the node's role: verb argument, nmod, subject with nominal evidence,
   * oblique with a determiner, a root with a preposition or article, or a conjunct of such a node.
   * Color words around a case word, hyphen-glued words, adjective chains and words with compound
   * or flat dependents are removed, and the node must be tagged outside adjective, adverb,
   * pronoun, particle, preposition and conjunction classes or show strong determiner or adjective
   * context.
   */
  private static NodePattern capitalizeNounBySyntacticRole() {
    // Argument of a verb that is not a conjunction or auxiliary. Color words after 'nach' are
    // skipped; infinitive forms count only when the governing verb is not lieben, mögen or
    // wünschen and there is no 'statt'. Adverbs, modals, 'fett' and prepositions need a
    // determiner, fused preposition or ein/kein dependent; the node must govern no further
    // arguments or mark, and capitalized adjective readings, infinitives after 'zu' and lowercase
    // VER:EIZ:SFT readings are excluded.
    NodePattern verbObject = N.withHead("ob[jl]|iobj", N.pos("VER.*")).noPos("(KON|VER:AUX).*")
                                .andNot(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
                                          .withDependent("case", N.form("nach")))
                                .andOr(N.noPos("VER:(INF|EIZ):.*"),
                                       N.withHead(
                                         N.noLemma("lieben|mögen|wünschen")).noDependents("case", N.form("statt")))
                                .andOr(N.noForm("fett").noPos("(ADV|VER:MOD).*")
                                         .andOr(N.noPos("PRP.*"), N.form("zeit").noDependents())
                                         .andNot(N.pos("ADJ:PRD.*").andOr(N.withDependent("case", N.form("als")),
                                                                          N.withDependent("advmod"))),
                                       N.withDependent("det.*"),
                                       N.withDependent("case", AdjDeclination.anyFusedPreposition),
                                       N.withDependent(".*", N.form("k?ein(e[rmns]?)?")))
                                .noDependents("fixed|ob[jl]|iobj|nsubj|mark")
                                .andNot(
                                  closestDepToHead.withDependent("case", N.form("statt"))
                                )
                                .andNot(
                                  capitalizedHasPos(".*ADJ")
                                )
                                .andNot(
                                  lowercasedHasPos("VER:EIZ:SFT")
                                )
                                .andNot(N.pos("VER:INF.*").directlyAfter(SpellingRules.zu));
    // nmod with a preposition other than 'bis' or a comparison word, or with a genitive article
    // des/der and a genitive noun reading, or tagged as indefinite pronoun; rejected when a
    // previous nmod sibling has 'ein' or an adjective.
    NodePattern nmod = N.withHeadRelation("nmod")
                         .andOr(N.withDependent("case",
                                                NodePattern.not(SpellingRules.comparisonNotNounHead).noForm("bis"))
                                  .noDependents("advmod")
                                  .andOr(N.noPos("ADJ:.*"),
                                         N.noDependents("conj"))
                                  .andNot(N.form("wegen")
                                            .withOnlyDependents(N.withHeadRelation("case")))
                                  .noForm("bar")
                                  .anyPos().noPos("VER:INF.*"),
                                N.withDependent("det", N.form("de[sr]"))
                                  .and(capitalizedHasPos("SUB:GEN:.*")),
                                N.pos("PRO:IND.*"))
                         .andNot(N.withPrevSibling(N.withHeadRelation("nmod")
                                                     .withDependent("det|amod",
                                                                    NodePattern.or(N.lemma("ein"),
                                                                                   N.pos("ADJ.*")))));
    // Subject with nominal dependents; if its capitalized form has an adjective reading it also
    // needs conjBeforeTrueNoun.
    NodePattern nsubj = withNominalDependent.withHeadRelation("nsubj.*")
                          .andOr(conjBeforeTrueNoun, NodePattern.not(capitalizedHasPos(".*ADJ")));
    // Oblique with a determiner whose dependents are only determiners, modifiers or a preposition,
    // and which is not tagged only as an adjective.
    NodePattern obl = N.withHeadRelation("obl")
                        .withDependent("det(:poss)?")
                        .withOnlyDependents(N.withHeadRelation("det(:poss)?|[an]mod|case"))
                        .andNot(N.onlyPos("ADJ.*"));
    // The conj alternative lets a conjunct with only cc, det, amod or nmod dependents borrow the
    // argument role of its head, as with 'frau' in 'den Mann und frau'. The color filters drop
    // spans like 'von rot bis grün', where two color words surround a case word.
    return NodePattern.or(verbObject,
                          nmod,
                          nsubj,
                          obl,
                          ROOT.andOr(N.withDependent("case|det(:poss)?",
                                                     N.pos("(PRP|ART|PRO:(RIN|POS)).*")
                                       )
                                       .noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound")
                                       .noPos("(ADJ|PRP).*")
                                       .noLemma("schonen"),
                                     N.withDependent("det(:poss)?")
                                       .withDependent("cop")
                                       .noPos("(ADJ|PRP|VER:INF).*")
                         ),
                          N.withOnlyDependents(N.withHeadRelation("cc|det|amod|nmod"))
                            .withDependent(".*")
                            .andOr(N.withHead("conj",
                                              NodePattern.or(
                                                NodePattern.or(capitalized, N.pos("PRO:PER.*"))
                                                  .withHeadRelation("(ob[jl]|iobj|nsubj.*)"),
                                                nsubj,
                                                nmod,
                                                verbObject)),
                                   N.withHead("conj", N.pos("VER:.*"))
                                     .withPhraseStart(N.directlyAfter(N.withHeadRelation("obj")))
                                     .and(looksLowerCaseNoun.pos("VER:INF:SFT")))
                            .andNot(N.onlyPos("ADJ:PRD:GRU").noDependents("det|[an]mod")
                                      .noForm(
                                        "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|" +
                                        "gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
                                      .andNot(SemanticRules.languageName)))
      .andNot(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)"+
                     "|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
                .directlyAfter(
                  N.withHeadRelation("case")
                    .directlyAfter(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)"+
                      "|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"
                ))))
      .andNot(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)"
                       +"|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
                .directlyBefore(
                  N.withHeadRelation("case")
                    .directlyBefore(N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)"
                                           +"|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"
                    ))))
      .andNot(N.directlyAfter(HYPHEN_LIKE_NODE))
      .andNot(beforeHyphen)
      .andNot(adjBeforeAfterAdj)
      .noDependents("compound|flat")
      .noDependents("punct", N.form("[(){}\\[\\]]"))
      .andNot(GermanTreePatterns.englishWord.withDependent("punct", GermanTreePatterns.anyQuotation))
      .noPos("(PA[12]|ABK|INJ|NEG).*")
      .andOr(N.anyPos().noPos("(ADJ|ADV|PRO|ZUS|PRP|KON).*"),
             N.noPos("(ADJ|PRO:DEM).*")
               .andOr(N.withDependent("det.*", N.beforeHead())
                        .withDependent("amod", N.beforeHead()),
                      N.withDependent("case", AdjDeclination.anyFusedPreposition.markAs("Prep"))
                        .noDependents("advmod", N.after("Prep")),
                      looksLowerCaseNoun
                        .noForm("(erst|zwei|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf|zwölf|dutzend|zwanzig" +
                                "|hundert|tausend|paar)mal|mitten")
                        .noForm("all")),
             N.pos("ADJ.*")
                .andOr(N.form("folgendes").andOr(N.withDependent("det.*"), N.noDependents()),
                       N.form("((ü|ue)brig|best)es").withDependent("det.*"),
                       N.form("ersteres|letzteres|folgendes|neues|altes")
                        .withDependent("case", N.form("um")),
                       capitalizedHasTrueNounMorpho),
             N.lemma("(nie|je)mand").withDependent("det").noHeadRelation("iobj"))
      .andNot(zumal)
      .andNot(N.inFormSequence(1, "an", "Hand")
                .directlyBefore(WordSeparation.vonOrGen))
      .andNot(zeitlang)
      .andNot(WordSeparation.mass
                .directlyBefore(NodePattern.or(WordSeparation.wordsStartingWithMass, WordSeparation.halten)))
      .andNot(WordSeparation.alleNaselang)
      .andNot(folgendWithHeadParataxis)
      .and(capitalizeAndSetMessage(CAPITALIZATION_MSG));
  }

  /**
   * Predicate noun of a copula clause, e.g. 'er ist lehrer' → 'Lehrer': subject and copula
   * dependents, no preposition or object, no punctuation or mark directly before, not a number,
   * article, adjective or participle, and a capitalized form with noun gender.
   */
  private static NodePattern capitalizeCopulaHead() {
    return N.pos("(SUB|VER).*").noPos("(ZAL|ART|ADJ|.*PA).*")
      .withDependent("nsubj")
      .withDependent("cop")
      .noDependents("case|obj")
      .noDependents("punct|mark", N.directlyBeforeHead())
      .and(capitalizedHasTrueNounMorpho)
      .and(capitalizeAndSetMessage(CAPITALIZATION_MSG));
  }

  /**
   * 'im großen und ganzen' unless a noun directly follows the phrase; capitalized in
   * capitalizeSpecificPhrases and excluded from adjective lowercasing.
   */
  private final static NodePattern imGrossenUndGanzen =
    N.inFormSequence(1, 3, "im", "gro(ss|ß)en", "und", "ganzen")
      .withPhraseEnd(
        NodePattern.not(N
                          .directlyBefore(N.pos("(SUB|EIG).*"))));
  /**
   * 'am' plus an -en word whose lowercase form is a predicative superlative, e.g. 'am schönsten';
   * decapitalizeAdj lowercases it and capitalizeSpecificPhrases keeps it out of substantivized
   * adjectives.
   */
  private final static NodePattern amSuperlative = N.inFormSequence(1, "am", ".+en")
    .withHeadRelation("obl|root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
    .and(lowercasedHasPos("ADJ:PRD:SUP"));

  /**
   * Fixed phrases whose noun part is capitalized with the plain noun message: times of day after
   * heute, morgen or gestern ('heute Abend'), job nouns in argument roles, language names in noun
   * use ('vom Englischen'), color nouns, idioms such as 'in Acht nehmen', 'Angst und Bange
   * machen', 'im Recht sein' or 'Abstand halten', and many more. decapitalization excludes the
   * same set, so the two directions never fight over one word.
   */
  private static NodePattern capitalizeSpecificPhrases() {
    // Adverbial of a clause head that is not a participle; the color alternative uses it.
    NodePattern clauseAdv =
      N.withHead("advmod", clause.noPos("PA2.*"));
    // Inside a noun phrase whose adjective takes an nmod or obl introduced by the node marked Aus,
    // 'aus' is a preposition rather than the noun 'Aus'; it needs the Aus mark set by the 'aus'
    // alternative.
    NodePattern npWithAusStart =
      N.withHead("case|det",
                 N.withDependent("amod",
                                 N.withDependent("nmod|obl",
                                                 N.withDependent("case", N.alreadyMarkedAs("Aus")))));
    // Directly after an article, adjective or demonstrative attached as det, amod or nsubj, as in
    // 'das auf und ab'.
    NodePattern afterArticlePronomenOrAdj =
      N.directlyAfter(N.pos("(ART:(DEF|IND)|ADJ|PRO:DEM).*").withHeadRelation("det|amod|nsubj"));
    // Root nouns for interpreters and translators; a language name after one, or after its
    // conjunct, is a noun.
    NodePattern dolmetscher = ROOT.lemma("Dolmetscher|Übersetzer|Sprachmittler");
    // In each word sequence the integer is the matched word's position, so the first alternative
    // flags 'abend' in 'heute abend'.
    return NodePattern.or(
      N.inFormSequence(1,
                       "((über)?morgen|heute|(vor)?gestern)",
                       "((nach|vor)?mittag|abend|nacht|morgen)"),
      SemanticRules.job.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|xcomp"),
      N.form("weg").withNextSibling(N.withHeadRelation("obl").withDependent("case", N.form("vorm?"))),
      eineHandvoll,
      N.pos("PRO:POS.*").withDependent("det", N.form("das")),
      N.form("acht").withDependent("case", N.form("in")).withHead("obl", N.lemma("nehmen")),
      N.form("((.*deutsch|(alt)?irisch|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|indones|isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|malai|maltes|mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|slowak|slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|walis)isch))en").withDependent("case", N.form("vom")),
      NodePattern.or(SemanticRules.languageName, SemanticRules.germanDialect).andOr(
        N.withHead("advmod|obj", N.lemma("sprechen|lernen")),
        skipConjUp(N.withDependent("case").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")),
        ROOT.withDependent("cop").withDependent("nsubj", N.form(".*sprache")),
        N.withDependent("amod"),
        NodePattern.or(
          N.withHeadRelation("dep|advmod").directlyAfter(N.lemma(".*(Stunde|Fach)")),
          N.withHead("appos", SpellingRules.noun).directlyAfterHead(),
          N.withHeadRelation("nsubj(:pass)?"),
          N.withHead("xcomp", N.lemma("machen|lehren")),
          N.withHead("advmod", N.lemma("geben")),
          N.withHead("compound", SpellingRules.noun),
          N.withHead(dolmetscher).afterHead(),
          N.withHead("conj", N.withHead(dolmetscher)).afterHead())
          .andNot(
            WordSeparation.withDependentsDetCaseAmod
          )
      ),
      N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
        .andOr(N.withHead("appos", N.form(
          "farbe")),
               clauseAdv.withDependent("conj", N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")),
               N.withHead(
                 "conj", N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)").and(clauseAdv)
             )),
      N.form("liebe[sr]?")
        .withHead("appos|advmod", N.form("ciao|gr(ue|ü)zi|h(allo|i|ey)|na|moin|servus|morgen|abend|nacht|mittag"))
        .directlyAfterHead(),
      N.form("grad").withDependent("nummod"),
      imGrossenUndGanzen,
      N.inFormSequence(2, "eine", "menge", ".+es"),
      N.inFormSequence(1, "eines", "besseren")
        .withHead("obj", N.lemma("belehren")),
      N.inFormSequence(2, "aus", "dem", "vollen")
        .withHead("obl", N.lemma("schöpfen")),
      N.inFormSequence(2, "(Karl|Alexander|Friedrich)s?", "de[rs]", "großen?").withDependent("det")
        .withOnlyDependents(N.withHeadRelation("det")),
      N.inFormSequence(2, "(Karl|Alexander|Friedrich)s", "des", "großen")
        .andNot(N.directlyBefore(N.pos("SUB:GEN:SIN:(MAS|NEU).*"))),
      N.form("weitere?n|öftere?n").withDependent("det", N.form("des")),
      N.form("ernst").withDependent(".*", N.pos("PRO:POS.*")),
      N.lemma("inner").withDependent("amod", N.lemma("tief")),
      N.form("oder").withHead("conj|dep", N.lemma("frankfurt")),
      N.form("besten").withDependent("case", N.form("zum")).withHead("obl", N.lemma("geben")),
      N.form("fr(ü|ue)he?").withDependent("case", N.form("in")).withDependent("det"),
      N.form("(lebend|tot)en").withDependent("case", N.form("unter")).withDependent("det"),
      N.form("grüßen").withDependent("case", N.form("mit")).withDependent("a(dv)?mod", N.directlyBeforeHead()),
      N.form("(aller)?schärfste").withDependent("case", N.form("aufs?")).withHead("obl", N.lemma("verurteilen")),
      N.form("trockenen").withDependent("case", N.form("im")).withDependent("cop"),
      N.form("guten")
        .andOr(N.withDependent("case", N.form("von")).withHead("nmod", N.form("eine[sr]?")),
               N.withDependent("case", N.form("zu"))
                 .withHead("obl|xcomp", N.lemma("gehören")))
        .withDependent("det"),
      N.form("schlimmsten?")
        .andOr(N.withDependent("det"), N.withDependent("case", AdjDeclination.anyFusedPreposition))
        .withHead("obl|xcomp",
                  NodePattern.or(N.lemma("vorbereiten"),
                                 N.lemma("rechnen"),
                                 N.lemma("bereiten").withDependent("compound:prt", N.form("vor")),
                                 N.lemma("gehen").withDependent("compound:prt", N.form("aus")),
                                 N.lemma("ausgehen")
                  )),
      N.form("gr(ö|oe)bsten?").withDependent("det").withDependent("case", N.form("durch|mit")),
      N.form("pfeife|schlampe|hure|zicke").withDependent("nsubj", N.form("du")),
      N.form("trockenen").withDependent("det", N.form("dem")),
      N.form("frische").withDependent("amod", N.lemma("alt")),
      N.inFormSequence(2, "gl(ü|ue)ck", "de[rs]", "t(ü|ue)chtigen"),
      N.form("weil").directlyBefore(N.form("am").directlyBefore(N.form("rhein").markAs("Head")))
        .withHead(N.alreadyMarkedAs("Head")),
      N.inFormSequence(1, "zu", "schaden").withHead(N.lemma("kommen")),
      N.inFormSequence(0, "angst", "und", "bange").withHead(N.lemma("machen")),
      N.inFormSequence(2, "angst", "und", "bange").withHead("conj", N.withHead(N.lemma("machen"))),
      N.inFormSequence(1, "als", "nächstes")
        .withHead(NodePattern.or(N.form("machen|tun"),
                                 N.form("nehmen").withDependent("obl", N.inFormSequence(1, "in", "angriff")))),
      N.directlyAfter(skipBack(PUNCT, N.form("vorsicht"))).directlyBefore(N.form("!")),
      N.inFormSequence(1, "aufs", "gleiche").noHeadRelation("amod"),
      N.inFormSequence(2, "auf", "dem", "laufenden").noHeadRelation("amod"),
      N.form("verbleibenden?").withDependent("det", N.form("allen?")).directlyBefore(N.pos("VER:.*")),
      N.inFormSequence(1, "bei", "rot|gr(ü|ue)n|gelb")
        .andNot(N.directlyBefore(N.pos("PA2:(AKK|DAT):.*"))),
      AgreementSet.wasFuer.withDependent("det", N.directlyBeforeHead()),
      N.form("dank")
        .andOr(N.withHead(N.form("sei")),
               N.inFormSequence(2, "gott", "sei", "dank"),
               N.directlyAfter(N.form("vielen"))),
      N.form("leid").withDependent("amod", N.directlyBeforeHead()),
      N.form("m(ü|ue)he").withHead(N.lemma("geben")),
      N.form("ernst").withHead("xcomp", N.lemma("machen")),
      N.form("schmiere").withHead("advmod|xcomp", N.lemma("stehen")),
      N.form("schnupfen").withDependent("aux", N.lemma("haben")),
      N.form("nachts").withDependent("det", N.form("(d|ein)es")),
      N.form("grü(ss|ß)e.*").withDependent("amod"),
      N.form("nutzen").andOr(N.withHead(N.lemma("ziehen")),
                             N.withDependent("case", N.form("von")).withDependent("cop"),
                             N.directlyAfter(N.lemma("ziehen"))
        )
        .andNot(N.withHeadRelation("xcomp").withDependent("mark", SpellingRules.zu))
        .noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound"),
      N.form("falten").withHead(N.lemma("werfen")),
      N.form("wache").withHead(N.lemma("halten")),
      N.form("kürzeren").withHead(N.lemma("ziehen")),
      N.form("muss").withDependent("det"),
      N.form("zurück").withDependent("nmod", N.form("kein.*")),
      N.form("recht").andOr(N.withHeadRelation("advmod").withDependent(".*", N.form("zu")),
                            N.withDependent("case", N.form("im")).withDependent("cop")),
      N.form("zack").withDependent("case", N.form("auf")),
      N.form("wert").withHead(N.lemma("legen")),
      N.form("köpfe").withHead(N.lemma("rollen")),
      N.form("nichts").andOr(N.withDependent("case", AdjDeclination.anyFusedPreposition),
                             N.withDependent("det")),
      N.inFormSequence(1, "das|im|ins", "heute").directlyBefore(PUNCT)
        .andNot(N.withNeighbor(-2, N.withHeadRelation("cop"))),
      N.inFormSequence(1, "zu", "kreuze").withHead(N.lemma("kriechen")),
      N.form("abstand").withHead(N.lemma("nehmen|halten")),
      AgreementSet.substantivizedAdj.and(withNominalDependent)
        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .andNot(amSuperlative),
      N.form("quatsch").andOr(N.withHead(N.lemma("machen")),
                              N.withOnlyDependents(N.withHeadRelation("det"))),
      N.form("schuld").andOr(N.withHead(N.lemma("tragen|schieben|weisen|haben|geben"))
                               .noDependents("cop"),
                             N.withDependent("case", N.directlyBeforeHead()),
                             N.withDependent("nmod", N.pos("PRO:RIN.*").directlyBeforeHead()),
                             N.inFormSequence(1, "keiner", ".*", "bewusst")),
      N.form("grünen?").withDependent("det").andOr(N.withHead("obj", N.lemma("wählen")),
                                                   N.withHead("iobj", N.lemma("geben"))),
      N.form("klügere")
        .withHead(NodePattern.or(N.lemma("geben").withDependent("compound:prt", N.form("nach")),
                                 N.lemma("nachgeben"))),
      N.form("(ä|ae)rger").withHead(N.lemma("machen").noDependents("obj")),
      N.inFormSequence(0, "milde", "walten").withHead(N.lemma("lassen")),
      N.form("ende")
        .andOr(N.withHeadRelation("ob[jl]|a(dv)?mod").noDependents(),
               ROOT.withDependent("nmod", N.onlyPos(".*GEN.*")).noDependents("nsubj.*")),
      N.inFormSequence(1, "zu", "grabe").withHead(N.lemma("tragen")),
      N.inFormSequence(2, "in", "(man|sol)che[rn]?", ".*")
        .andNot(N.withHeadRelation("a(dv)?mod")),
      N.form("übel").directlyAfter(N.pos("ADJ.*"))
        .withNeighbor(-2, N.pos("ART.*")),
      N.form("nötigsten").withDependent("case", N.form("a[mn]")),
      N.form("aus").markAs("Aus")
        .andOr(
          N.directlyAfter(
            N.form("i(m|ns)")
              .andNot(npWithAusStart)
              .andNot(N.directlyAfter(HYPHEN_LIKE_NODE).noSpaceBefore())),
          N.directlyAfter(
            N.form("geplante|besiegelte")
          ),
          N.directlyAfter(
            N.form("das|de[smn]|([mds]ein|ihr|unser|eue?r)(e[ms]?)?")
              .andNot(npWithAusStart)
          ).directlyBefore(NodePattern.or(
            N.withHeadRelation("case"),
            N.withHeadRelation("advmod"),
            N.pos("PRO:POS:GEN.*").withHead("det(:poss)?", N.lemma("Mannschaft"))
          ))
        )
        .andNot(N.withHead("compound:prt", N.lemma("sehen")))
        .andNot(N.directlyAfterHead().withHead("fixed", N.withDependent(
          "case", N.form("vo[nm]")))),
      N.lemma("dritte").withDependent("amod", N.lemma("lachend")),
      N.inFormSequence(1, "an", "dritte"),
      N.inFormSequence(1, "Rechte", "dritter"),
      N.lemma("dritte").withDependent("det", N.form("der")).withHead("nsubj", N.lemma("freuen")),
      NodePattern.or(N.lemma("letzte|einzig"), ordinalToTwelve).and(skipConjUp(
        NodePattern.or(
          NodePattern.or(N.withHeadRelation("nsubj"),
                         ROOT.withDependent("cop").withDependent("nsubj", N.noDependents("det(:poss)?")))
            .withDependent("det", N.pos(".*DEF.*"))
            .withDependent("acl")
            .noDependents("nmod"),
          N.withHeadRelation("xcomp").noDependents(),
          N.form(".+en").withDependent("case", N.form("am"))))),
      N.inFormSequence(0, 2, "lug", "und", "trug"),
      N.inFormSequence(0, "hin", "und", "her").withDependent(
        "det|amod"),
      N.inFormSequence(2, "hin", "und", "her").withHead("conj",
                                                        N.withDependent("det|amod")),
      N.form("std").withDependent("nummod").directlyBefore(
        dot.noSpaceBefore()),
      N.inFormSequence(0, "auf", "und", "ab").and(afterArticlePronomenOrAdj),
      N.inFormSequence(2, "auf", "und", "ab").withHead("conj", afterArticlePronomenOrAdj),
      N.inFormSequence(0, "ein", "und", "alles").withNeighbor(2, N.markAs("Conj"))
        .withDependent("conj", N.alreadyMarkedAs("Conj")),
      N.inFormSequence(2, "ein", "und", "alles").withNeighbor(-2, N.markAs("Head"))
        .withHead("conj", N.alreadyMarkedAs("Head")),
      N.form("bescheid")
        .withHead("compound:prt|obj", N.lemma("wissen|sagen|geben|erhalten|tun")),
      N.inFormSequence(0, 2, "hören", "und", "sehen")
        .and(possiblyConj(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")))
    )
      .and(capitalize)
      .message(CAPITALIZATION_MSG);
  }

  /**
   * Polite 'Sie' written lowercase: the subject of an infinitive-tagged root as in 'kommen sie
   * herein', or of a conjunct whose clause already uses a non-initial 'Sie', with a verb other
   * than haben, sind or werden. The verb may have only later dependents or discourse, punctuation
   * and coordinators, a question mark only directly after 'sie' as last token, or instead an aux
   * such as könnten or würden opening the phrase. 'sie' under a discourse-attached head is covered
   * too.
   */
  private static NodePattern capitalizeSie() {
    // A capitalized 'Sie' that is not the first token, since a sentence-initial capital says
    // nothing about the polite form.
    NodePattern capitalizedSie =
      N.formCaseSensitive("Sie").andNot(firstToken);
    return N.form("sie").markAs("Sie")
      .andOr(
        N.withHead("nsubj.*",
                   NodePattern.or(
                     ROOT,
                     N.withHead("conj", N.withDependent("nsubj", capitalizedSie))
                   )
                     .andOr(
                       N.withOnlyDependents(
                         NodePattern.or(
                           N.afterHead(),
                           N.withHeadRelation("discourse|punct|cc"),
                           N.form("so").withHead(N.withPhraseEnd(N.form("[!?]"))),
                           N.withHeadRelation("advcl|parataxis").withDependent("nsubj", capitalizedSie))
                       ).andOr(N.noDependents("punct", N.form("\\?")),
                               markedNodeMatches("Sie",
                                                 N.directlyBefore(
                                                   lastToken.form("\\?"))
                               )),
                       N.withDependent("aux",
                                       firstInPhraseAfterCommasOrConj
                                         .form("(könnt|möcht|hätt|würd)en")
                       ))
                     .pos("VER:INF.*")
                     .noForm("haben|sind|werden")
                     .noHeadRelation("advcl")
                     .andNot(N.withDependent("obj", N.pos("PRO:IND.*NOM.*")))
                     .noDependents("conj", N.noDependents("nsubj", capitalizedSie))
        ),
        N.withHead(
          N.withHeadRelation("discourse"))
      )
      .and(capitalize)
      .message("Die Anrede \u201ESie\u201C wird großgeschrieben");
  }

  /**
   * 'ihnen' after 'darf/dürfte/kann/könnte ich' in a question whose infinitive root has that modal
   * as first word or right after an opening wh-phrase and ends in '?', e.g. 'Kann ich ihnen
   * helfen?' → 'Ihnen'.
   */
  private static NodePattern capitalizeIhnen() {
    return
      N.inFormSequence(2, "darf|dürfte|kann|könnte", "ich", "ihnen")
        .withHead(ROOT.pos(".*INF.*")
                    .withDependent("aux",
                                   or(CommonPatterns.firstWord,
                                      N.directlyAfter(CommonPatterns.firstWord.and(GermanTreePatterns.whPhrase))))
                    .directlyBefore(CommonPatterns.lastToken.form("\\?")))
        .and(capitalize)
        .message("Die Anrede \u201EIhnen\u201C wird hier großgeschrieben");
  }

  /**
   * 'paar' in the sense of exactly two: after a numeral ('zwei paar'), with an adjective and
   * indefinite determiner ('ein neues paar'), or attached as det or nmod to footwear nouns.
   */
  private static NodePattern capitalizePaar() {
    return N.form("paar")
      .andOr(
        N.directlyAfter(N.withHeadRelation("nummod")),
        N.withDependent("amod").withDependent("det", N.pos(".*IND.*")),
        N.withHead("det|nmod", N.lemma(".*(schuh|socke|strumpf|stiefel|sandale)"))
      )
      .and(capitalize)
      .message(
          "\u201EPaar\u201C wird großgeschrieben, wenn es um genau zwei Dinge oder Personen geht");
  }

  /**
   * Blocks lowercasing only when the spellchecker accepts the word as written but not in
   * lowercase; if both or neither spelling is accepted, the check passes.
   */
  private static NodePattern lowercasedAcceptedBySpeller() {
    return custom(n -> {
      var support = n.tree().treeSupport();
      return support.isAcceptedBySpellchecker(n.lowForm()) || !support.isAcceptedBySpellchecker(n.form());
    });
  }

  /**
   * Directly before a hyphen-like token, as in the first half of a suspended compound such as
   * 'Wasser- und'.
   */
  final static NodePattern beforeHyphen = N.directlyBefore(HYPHEN_LIKE_NODE);
  /**
   * Linking-element alternatives; seemsCompoundAdj uses them as a prefix test and to strip the
   * first one found.
   */
  final static String linkingElement = "(e|s|ens?|er|es)";

  /**
   * Lowercasing check: a word that canBeLowercased must match one word-class pattern (verb,
   * adjective, conjunction, number, adverb, preposition, pronoun) or a fixed lowercase phrase.
   * Adverb, preposition and pronoun hits are dropped at the start of a named entity other than
   * time words, and word-class hits need the speller to accept the lowercase form, an English word
   * or a conj dependent. Fixed capitalized phrases, words with only punctuation in node.back()
   * after its first element, and quoted or labelled words inside quotes are then excluded.
   */
  private static NodePattern decapitalization() {
    return canBeLowercased.andOr(NodePattern.or(decapitalizeVerb(),
                                                decapitalizeAdj(),
                                                decapitalizeConjunction(),
                                                decapitalizedCardinalNumbers(),
                                                NodePattern.or(decapitalizeAdverb(),
                                                               decapitalizePreposition(),
                                                               decapitalizePronoun())
                                                  .andNot(N.label(".*")
                                                            .noForm("((über)?morgen|heute|(vor)?gestern)")
                                                            .andOr(
                                                              N.directlyAfter(N.noLabel(".*")),
                                                              custom(node -> {
                                                                // Entity start: there is no previous node, or its
                                                                // NER label differs from this node's.
                                                                Node prevNode = node.prevNode();
                                                                return prevNode == null || node.nerLabel() != prevNode.nerLabel();
                                                              }))))
                                   .andOr(lowercasedAcceptedBySpeller(),
                                          GermanTreePatterns.englishWord,
                                          N.withDependent("conj")),
                       decapitalizeSpecificPhrases()
    )

    .andNot(capitalizeSpecificPhrases())

      .andNot(
        custom(node ->
                node.back()
                  .skip(1)
                  .allMatch(n -> PUNCT.matches(n)))

      ).andNot(insideQuotes.andOr(N.directlyAfter(NodePattern.or(GermanTreePatterns.anyQuotation, N.form(","))),
                                  N.label(".*")))

      // Map a node to a corrector
      .and(
        (compoundPrefix, match) -> {
          // A NominalHead mark, when a pattern set one, takes priority over the syntactic head;
          // the head only serves to skip pairs where both prefix and head are English words, which
          // yield null instead of a match.
          Node head = match.findMarkedNode("NominalHead");
          if (head == null) {
            head = compoundPrefix.head();
          }
          Node possibleCompoundAdj = match.findMarkedNode("possibleCompoundAdj");
          if (GermanTreePatterns.englishWord.matches(compoundPrefix) && GermanTreePatterns.englishWord.matches(head)) {
            return null;
          }

          // Default correction: the node's text is replaced by its lowercase form.
          var decapitalizeCompoundPrefix = NodeCorrector.rawReplace(compoundPrefix.textRange(), compoundPrefix.lowForm());

          // possibleCompoundAdj is marked by compoundAdjectivesWithCoordinatingParts on the
          // coordinated word after a suspended compound. With a linking element both words are
          // lowercased, for a pure compound only the prefix, and when seemsCompoundAdj finds no
          // compound the lambda returns null.
          if (possibleCompoundAdj != null) {
            CompoundAdjKind adjKind = seemsCompoundAdj(compoundPrefix, possibleCompoundAdj);
            if (adjKind == CompoundAdjKind.withLinkingElement) {
              return match.withCorrector(decapitalizeCompoundPrefix.join(NodeCorrector.rawReplace(possibleCompoundAdj.textRange(), possibleCompoundAdj.lowForm())));
            } else if (adjKind == CompoundAdjKind.pure) {
              return match.withCorrector(decapitalizeCompoundPrefix);
            }

            return null;
          }

          return match.withCorrector(decapitalizeCompoundPrefix);
        });
  }
  /**
   * Outcomes of seemsCompoundAdj; a null return stands for no compound.
   */
  private enum CompoundAdjKind {
    pure,
    withLinkingElement,
  }
  /**
   * Looks for a split of the adjective into a first part of at least two letters tagged noun,
   * adjective or verb and a remainder of at least three letters, then accepts if the remainder
   * minus a linking element is an adjective, or if prefix plus remainder is an adjective or known
   * word. For 'Zeit- und arbeitsintensiv', if 'Arbeit' is the first accepted split, 'sintensiv'
   * loses 's' to give 'intensiv' and the result is withLinkingElement. Adjectives of four letters
   * or fewer return null at once.
   */
  private @Nullable static CompoundAdjKind seemsCompoundAdj(Node compoundPrefix, Node possibleCompoundAdj) {
    var adj = possibleCompoundAdj.lowForm();
    TreeSupport support = compoundPrefix.tree().treeSupport();

    // try each split of the adjective into a known first part and a remainder
    for (int i = 2; i < adj.length() - 2; i++) {
      var potentialNounPart = adj.substring(0, i);
      // The part is tagged with a capital first letter so a noun spelling can be recognised.
      var capitalized = StringTools.uppercaseFirstChar(potentialNounPart);

      var tag = support.tagToken(capitalized);
      if (!tag.hasPos("(SUB|ADJ|VER).*")) {
        continue;
      }

      var word2ndPart = adj.substring(potentialNounPart.length());

      // Replaces the found first part by the prefix, e.g. prefix 'wasser' with 'staubdicht' split
      // at 'staub' gives 'wasserdicht'.
      var newCompound = compoundPrefix.lowForm() + word2ndPart;
      // the remainder may be a linking element followed by an adjective
      if (word2ndPart.matches(linkingElement + ".*")) {
        // replaceFirst removes the alternative that matches first at position 0 in written order,
        // so a remainder starting with 'ens' or 'er' loses only its 'e'.
        var newAdj = word2ndPart.replaceFirst(linkingElement, "");

        var tagToken = support.tagToken(newAdj);
        if (tagToken.hasPos("ADJ.*")) {
          return CompoundAdjKind.withLinkingElement;
        }
      }

      // The joined word counts if tagged adjective or merely accepted by the spellchecker;
      // otherwise the loop tries a longer first part.
      var newCompoundTag = support.tagToken(newCompound);
      if (newCompoundTag.hasPos("ADJ.*") || support.isAcceptedBySpellchecker(newCompound)) {
        return CompoundAdjKind.pure;
      }
    }

    // No split of the adjective fitted either test.
    return null;
  }

  /**
   * 'zum Anderen' or 'zum Andern' as an oblique or nmod, possibly through coordination;
   * decapitalizeSpecificPhrases lowercases it when a 'zum Einen' precedes it.
   */
  final static NodePattern zumAnderen =
    N.inFormSequence(1, "zum", "Andere?n")
      .and(possiblyConj(N.withHeadRelation("obl|nmod")));
  /**
   * Parts of day with an adverbial -s: 'mittags', 'vormittags', 'nachmittags', 'abends', 'nachts',
   * 'morgens'.
   */
  final static String partsOfDayAdv = "((nach|vor)?mittag|abend|nacht|morgen)s";

  /**
   * Contexts where a noun-like word must be lowercase: 'mir ist angst', 'mir ist recht', separated
   * verb parts such as 'nimmt teil', adjectives of common terms ('englischer Rasen', 'schwarzer
   * Tee', 'rechter Winkel'), 'zum einen ... zum anderen', 'ein bisschen', 'in bar', and language
   * names used adverbially ('typisch deutsch', 'klingt englisch'). nounCapitalization excludes the
   * same set, and all alternatives share one message.
   */
  private static NodePattern decapitalizeSpecificPhrases() {
    // An object or indirect object tagged dative.
    NodePattern withDativeDependent =
      N.withDependent("i?obj", N.pos(".*:DAT:.*"));
    // 'angst' as subject of werden or sein with a dative argument ('mir wird angst'), or as copula
    // predicate with one; a coordinated 'bange' follows it.
    NodePattern angstWithIObj =
      N.form("angst").andOr(
        N.withHead("nsubj", withDativeDependent.lemma("werden|sein")),
        withDativeDependent.withDependent("cop"));
    // 'zum Einen', marked ZumEinen, as an oblique of a head that has no other oblique, or as amod,
    // and without an acl; it must later precede zumAnderen under a verb or copula predicate.
    NodePattern zumEinen =
      N.inFormSequence(1, "zum", "Einen")
        .markAs("ZumEinen")
        .andOr(N.withHead("obl",
                          N.noDependents("obl", NodePattern.not(N.alreadyMarkedAs("ZumEinen")))),
               N.withHeadRelation("amod"))
        .noDependents(N.withHeadRelation("acl"));
    return NodePattern.or(
      angstWithIObj,
      WordSeparation.nullkommanichts.andNot(WordSeparation.withImBeforeHead),
      N.inFormSequence(1, "herzlich", "willkommen"),
      N.inFormSequence(1, "auf", "ewig").withHead("obl", clause),
      N.form("spanisch").withHead("xcomp",
                                  NodePattern.or(N.lemma("vorkommen"),
                                                 N.lemma("kommen")
                                                   .withDependent("compound:prt", N.form("vor"))
                                  )),
      N.form("viertel|halb").withDependent("appos", N.pos("ZAL").directlyAfterHead()),
      N.inFormSequence(1, "k?ein", "bi(ss|ß)chen"),
      N.inFormSequence(1, "in", "bar"),
      N.inFormSequence(1, "zu", "gute").directlyBefore(N.lemma("kommen")),
      N.inFormSequence(1, "mit", "freundlichen", "grü(ss|ß)e.*"),
      N.form("willen").andOr(N.withDependent("case", N.form("um")).andOr(
                               N.withDependent("nmod", N.beforeHead()),
                               N.withDependent("det(:poss)?", N.form(".+er"))),
                             N.withDependent("nmod", N.beforeHead().withDependent("case", N.form("um")))),
      N.form("englisch.+").withHead("amod", N.lemma("Rasen")),
      N.form("(schwarz|grün).+").withHead("amod", N.lemma("Tee")),
      N.form("(klein|groß).+").withHead("amod", N.lemma("Einmaleins")),
      N.form("recht.+").withHead("amod", N.lemma("Winkel")),
      N.form("elektrisch.+").withHead("amod", N.lemma("Feld(stärke|konstante)")),
      N.form("mittler.+").withHead("amod", N.lemma("(Bildungs|Schul)abschluss")),
      N.form("olympisch.+").withHead("amod", N.lemma("Gedanke|Feuer|Eid")),
      N.form("offen.+").withHead("amod", N.lemma("Tür").withHead("nmod", N.lemma("Tag"))),
      N.form("ernst").noDependents().withHead("obj", N.lemma("nehmend?")),
      N.form("wohl").withHead(N.lemma("leben")),
      N.form("wurst").noDependents("det(:poss)?").withDependent("cop"),
      N.form("teil").noDependents().withHead(N.lemma("nehmen")).andNot(N.directlyBeforeHead()),
      N.form("kopf").noDependents().withHead(N.lemma("stehen")),
      N.form("freund").withDependent("cop").andOr(N.noDependents("det(:poss)?|[an]mod"),
                                                  N.withDependent("det", N.onlyPos(".*DAT.*"))),
      N.form("preis").withHead(N.lemma("geben")).noDependents(".*"),
      N.form("bange").withHead("conj", angstWithIObj),
      N.form("mal").withHead(N.pos("VER:(INF|IMP).*").noDependents("aux(:pass)?")).withOnlyDependents(
        N.withHeadRelation("det").form("das")),
      SpellingRules.paarIndeclinable,
      N.form("leid").noDependents().withHead("obj", N.lemma("tun")).andNot(N.directlyBeforeHead()),
      N.formCaseSensitive("Schuld").withDependent("cop").noDependents("det.*|case|amod"),
      N.form("recht|gram").withDependent("cop").andOr(N.withDependent("iobj|csubj"),
                                                      N.withDependent("det:poss|nmod", N.pos("PRO.*DAT.*")),
                                                      N.withDependent("conj", N.pos("ADJ:PRD.*"))).noDependents("case"),
      N.form("recht").withHead("xcomp|nsubj|obj", N.lemma("machen|geschehen"))
        .noDependents("case").noDependents("det.*", N.pos("PRO:POS.*")),
      N.form("rechten?").withHead("amod", N.form("zeit|ort")).directlyAfter(
        NodePattern.or(AdjDeclination.anyFusedPreposition, N.withHeadRelation("det"))
      ),
      N.form("lachen|reden").withDependent("amod", N.form("gut")).withHead("obj", N.lemma("haben")),
      N.form("eigen").directlyAfter(N.form("zu").markAs("Zu"))
        .andOr(N.withHead("xcomp", N.lemma("machen")),
               markedNodeMatches("Zu", N.withHead("xcomp", N.lemma("machen")))),
      N.form("neune").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root").withDependent("det|nmod",
                                                                                                   N.form("alle").directlyBeforeHead()),
      zumEinen.before(zumAnderen).andNot(N.withHead(N.noPos("VER.*").noDependents("cop"))),
      zumAnderen.after(zumEinen),
      N.label("LANGUAGE").andNot(N.withDependent("det(:poss)?|amod|case|nmod", N.noForm("als")))
        .andOr(N.directlyAfter(N.form("typisch")),
               N.withDependent("nsubj(:pass)?", N.lemma("Staatsangehörigkeit|.*Pass")),
               N.withHead(N.lemma("klingen")).noHeadRelation("nsubj(:pass)?"),
               N.withHead("ob[jl]", N.lemma("schreiben")).noDependents()
                 .andNot(N.directlyAfter(N.form("nicht"))),
               N.withHead(N.lemma("unterhalten").withDependent("obj|expl:pv", N.pos("PRO:REF.*"))),
               N.withHead("advmod", N.lemma("singen|vortragen|deklamieren"))))
      .message("In solchen Kontexten wird \u201E$_\u201C kleingeschrieben");
  }

  /**
   * Adverbs like 'sonntagabends' or 'sonntags abends'. The day names come from GermanDateChecker
   * plus 'sonnabend'; the first branch takes a dependency-free word made of day, optional 's' and
   * part of day, the second a part-of-day adverb whose only dependent is a day with 's' directly
   * before it.
   */
  private static NodePattern decapitalizeSonntagabends() {
    String dayOfWeek = String.join("|", GermanDateChecker.INSTANCE.dayNames);
    return canBeLowercased.andOr(
        N.form("(" + dayOfWeek + "|sonnabend)s?" + partsOfDayAdv)
          .noDependents(),
        N.form(partsOfDayAdv).withOnlyDependents(
          N.form("(" + dayOfWeek + "|sonnabend)s").directlyBeforeHead()))
      .message("Das Adverb \u201E$_\u201C wird kleingeschrieben")
      .and((node, match) -> {
        // The corrector lowercases and drops a linking 's' between day and part of day: for
        // 'Sonntagsabends' the lowercase form minus 'sabends' leaves 'sonntag', and appending the
        // rest after skipping one character gives 'sonntagabends'. 'Sonntagabends' has no such 's'
        // and is only lowercased.
        String replacement = node.lowForm();
        if (node.hasForm(".+s" + partsOfDayAdv)) {
          var firstPart = node
            .lowForm()
            .replaceAll("s" + partsOfDayAdv, "");
          replacement = firstPart + node.lowForm().substring(firstPart.length() + 1);
        }
        return match.withCorrector(NodeCorrector.rawReplace(node.textRange(), replacement));
      });
  }

  /**
   * Capitalized words used as verbs, as in 'Ich Schlafe gerne'. The first group needs clause
   * structure: a non-adjective subject next to it or a clause relation, an imperative with
   * discourse, a conj with objects, auxiliaries, 'zu', or an aux or cop role; it must lack nominal
   * dependents and its lowercase form must be a person-tagged or infinitive verb. The second
   * catches infinitives with 'zu' under geben or bekommen, under modals, or under gehen; the third
   * participles with a subject or object.
   */
  private static NodePattern decapitalizeVerb() {
    return NodePattern.or(
      NodePattern.or(
        N.withDependent("nsubj.*",
                        NodePattern.not(lowercasedHasPos("ADJ:.*")))
          .andOr(
            N.directlyBefore(N.withHeadRelation("nsubj")),
            N.directlyAfter(N.withHeadRelation("nsubj")),
            N.withHeadRelation("a(dv)?cl|[xc]comp|parataxis"),
            ROOT.withDependent("i?obj|obl")
          ),
        N.pos("VER:IMP.*").withDependent(
          "discourse"),
        N.withDependent("ob[jl]")
          .withHeadRelation("conj")
          .andNot(
            /* Do not decapitalize Solar Wind, Solar Flare */
            englishWord.directlyBefore(englishWord.and(capitalized))
          ),
        N.withDependent("aux(:pass)?"),
        N.withDependent("obj", N.pos("VER:MOD.*").lemma("müssen")),
        N.withDependent("mark", N.form("zu").directlyBeforeHead()),
        N.withHead("obj", N.lemma("müssen").pos("VER:MOD.*")
          .noDependents(".*", N.pos("VER.*"))
          .noDependents("mark")),
      N.withHeadRelation("aux|cop"))
        .noDependents("case|det(:poss)?",
                      NodePattern.not(N.directlyBefore(N.withHeadRelation("nsubj.*"))))
        .noDependents("amod", N.pos("ADJ.*"))
        .noDependents("cop|nmod|appos")
        .and(lowercasedHasPos("VER:((MOD|AUX):)?([123]|INF).*")),
      NodePattern.or(
        N.withDependent("case", N.form("zu"))
          .noDependents("[an]mod|det")
          .withHead(N.lemma("geben|bekommen")),
        N.withHead("obj", N.pos("VER:MOD.*").noLemma("lassen"))
          .noDependents("[an]mod|det:poss")
          .andOr(N.withHead(N.withDependent("iobj")),
                 N.noDependents("det")),
        N.noDependents().withHead("xcomp|dep|obj", N.lemma("gehen"))
      ).and(lowercasedHasPos("VER:INF.*")),
      N.withDependent("nsubj.*|obj")
        .noDependents("det|case")
        .and(lowercasedHasPos("VER:PA2:.*"))
        .andNot(N.withHead("nmod|appos", N.withDependent("det(:poss)?")).beforeHead())
    )
    .andNot(lowercasedHasPos("ADJ:.*").withDependent("cop"))
    .andNot(N.withHead("conj", N.withHeadRelation("nmod")).noDependents("mark|nsubj.*"))
    .message("Verben" + DECAPITALIZATION_MSG);
  }

  /**
   * Capitalized adjectives that should be lowercase, e.g. 'ein Großes Haus'. Branches: suspended
   * compounds, 'folgend' modifiers, adjectives under vocatives or as marks, 'unter anderem', 'am
   * schönsten', 'so recht', modifiers of ordinary nouns in argument roles, predicative adjectives,
   * and untagged copula predicates. Proper-name adjectives, organization heads, terms such as
   * 'Runder Tisch' or 'Gelbe Karte', language and color words, and events keep their capitals.
   */
  private static NodePattern decapitalizeAdj() {
    // The modifier branch marks the adjective Adj so later tests can refer to it; for
    // PRODUCT-labelled heads it needs matching labelled adjectives, and it refuses heads like
    // 'etwas', committees, offices, councils or secretaries.
    return NodePattern.or(
      compoundAdjectivesWithCoordinatingParts(),
      N.form("folgend(e[rnsm]?)?").withHeadRelation("amod"),
      N.withHead("amod", N.withHeadRelation("vocative")),
      N.withHeadRelation("mark").and(lowercasedHasPos("ADJ.*")),
      N.inFormSequence(1, "unter", "andere?m"),
      amSuperlative,
      N.form("recht").withHeadRelation("obj")
        .andOr(
          N.directlyAfter(N.withHeadRelation("advmod").form("so|völlig|vollkommen")).noDependents(),
          N.directlyAfter(N.form("wie").directlyBeforeHead()))
        .noLabel(".*"),
      NodePattern.or(
        N.markAs("Adj")
          .andOr(
            N.withHeadRelation("compound")
              .directlyAfter(N.withHeadRelation("det").form("ein.*"))
              .noLabel("PRODUCT"),
            N.withHead("amod",
                       NodePattern.or(
                         NodePattern.or(
                           N.noLabel(".*"),
                           N.label("PRODUCT")
                             .andOr(
                               N.withDependent("amod", N.label("PRODUCT")
                                 .form(".+e[mnsr]")),
                               N.noDependents("amod", N.label(".*"))
                                 .noDependents("nmod", capitalized))
                         )
                           .andOr(
                             NodePattern.or(N.pos(".*(NOM|AKK).*"), N.noPos())
                               .withHeadRelation("nsubj(:pass)?"),
                             skipConjUp(N.withHeadRelation("root|i?obj|obl|appos")
                               .andNot(N.withHead(
                                 "appos",
                                 N.form("bereich|thema")))),
                             skipConjUp(N.withHead(
                               "nmod",
                               NodePattern
                                 .not(SemanticRules.job)
                                 .noLemma("professor|komitee|ausschuss|abteilung")))
                           )
                           .andNot(N.withPrevSibling(N.label(".*")))
                           .andOr(
                             N.noDependents("det"),
                             N.label("PRODUCT")
                               .noDependents("amod",N.label(".*")),
                             markedNodeMatches("Adj",
                                               NodePattern.or(
                                                 N.label("LANGUAGE"),
                                                 N.withDependent("compound", N.form("\\d+")))))
                           .noDependents("case", AdjDeclination.anyFusedPreposition)
                           .noDependents("nmod", N.label(".*")),
                         // Ein Wasserfahrzeug
                         N.withDependent("det", N.form("ein.*")),
                         timeUnit.andNot(N.inFormSequence(1, "frei", "tag"))
                       )
                         .andNot(etwasNichtsVielWenig)
                         .andNot(N.directlyBefore(HYPHEN_LIKE_NODE)))
              .noLabel("(EVENT|MISC|ORGANIZATION|GEO_POLITICAL_ENTITY)"))
          .andNot(
            englishWord.withHead(englishWord)
          )
          .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE))
          .withHead(
            N.noLemma("(et)?was|.*(versammlung|komitee|ausschuss|abteilung|büro)|hochzeit")
              .noForm("(ober|unter)?(rät(in|e)|rat(e?s)?|sekretär(in|e|s)?)")
              .noDependents("appos", N.noPos())
          )
          .andNot(
            N.inPhrase(
              N.lemma(".*(versammlung|komitee|ausschuss|abteilung|büro)")))
          .andNot(
            specialAdjCapitalization())
          .andNot(
            NodePattern.or(
              N.inFormSequence(0, "runde.*", "tisch.*"),
              N.inFormSequence(0, "klein.*", "waffenschein.*"),
              N.inFormSequence(0, "groß.*", "preis"),
              N.inFormSequence(0, "(gelb|rot)e.*", "karten?"),
              N.inFormSequence(0, "alte.*", "runen"),
              N.inFormSequence(0, "maschinelle.*", "lernen"),
              N.inFormSequence(0, "unverzeihlich.*", "fluch")
            )
          ),
        N.withHead("nsubj", N.lemma("sein"))
          .noDependents().andNot(N.form(".*es")
            .directlyAfter(etwasNichtsVielWenig)),
        lowercasedHasPos("ADJ:PRD:GRU")
          .and(
            skipConjUp(
              N.noDependents("det|flat(:name)?|acl")
                .noDependents("nmod", AgreementSet.possibleGenitiveDependent)
                .andNot(N.directlyAfter(N.withHeadRelation("det"))
                )
                .andOr(
                  NodePattern.or(
                    withCopula.markAs("Adj")
                      .withDependent("nsubj",
                                     N.pos("PRO:.*")
                                       .andOr(
                                         markedNodeMatches("Adj",
                                                           N.noForm("stolz")),
                                         N.noForm("es|das")
                                       )),
                    N.withHead("xcomp", N.noPos(".*AUX.*")))
                    .andNot(withNominalDependent),
                  N.withHead("obl", N.lemma("erklären").withDependent("obj"))
                    .withDependent("case", N.form("für").directlyBeforeHead()))))
          .andOr(N.withHead("conj", lowercasedHasPos("ADJ:PRD:GRU|ADV.*")),
                 N.noHeadRelation("conj")),
        N.noPos().withDependent("cop").noDependents("det(:poss)?|flat")
          .noDependents("nmod", N.lemma("kein")),
        N.pos("ADJ.*")
          .noPos("SUB.*|.*(NOM|GEN|DAT|AKK).*")
          .withHeadRelation("amod|xcomp|root|ccomp|a(dv)?cl|csubj|parataxis")
          .noLabel(".*")
          .noDependents("det(:poss)?|nmod")
          .andNot(conjAfterTrueNoun)
      )
        .noDependents("amod", etwasNichtsVielWenig)
        .and(lowercasedHasPos("ADJ.*"))
    )
      .andNot(N.formCaseSensitive("C\\+\\+-[a-zäöüß]+")
                .and(possiblyConj(N.withHeadRelation("amod")))
      )
      .andNot(
        N.withHead(N.withHead("appos", N.label(".*")))
      )
      .andNot(
        NodePattern.or(
          SemanticRules.languageName,
          SemanticRules.germanDialect,
          N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)"),
          imGrossenUndGanzen,
          N.label("EVENT")
        )
      )
      .andNot(
        N.form("Recht")
          .withHead("xcomp", N.withDependent("nsubj", N.form("Recht")))
      )
      .message(
          "Adjektive" + DECAPITALIZATION_MSG);
  }

  /**
   * Suspended compounds with a hyphen before a coordinator, e.g. 'Wasser- und staubdicht'. Several
   * branches mark the coordinated word possibleCompoundAdj for the corrector in decapitalization,
   * and one branch builds its own corrector when prefix plus adjective is tagged adjective. A noun
   * whose conj is an '-los' adjective is excluded when the noun plus its compound head forms a
   * known noun.
   */
  private static NodePattern compoundAdjectivesWithCoordinatingParts() {
    // Node in a nominal argument role or the root.
    NodePattern nominalHeadsLikeNode =
        N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root");
    return NodePattern.or(
      // Klassische Höhen- und Tiefdruckgebiete
      N.withHead("conj",
                 N.withHead("amod", nominalHeadsLikeNode.noLabel(
                   "MISC"))
                   .beforeHead()
                   .noLabel("EVENT|MISC"))
        .and(lowercasedHasPos(
          "ADJ.*")),
      N.withHead("compound", NodePattern.or(
          nominalHeadsLikeNode, N.pos("ADJ.*").markAs("Head")))
        .and(beforeHyphen)
        .withDependent("conj", NodePattern.or(
            N.markAs("possibleCompoundAdj")
              .directlyBefore(
                nominalHeadsLikeNode),
            englishWord.directlyBefore(HYPHEN_LIKE_NODE.noSpaceAround().directlyBefore(
              N.alreadyMarkedAs("Head"))).noPos("SUB.*")
        )),
      beforeHyphen.withDependent("conj", N.markAs("possibleCompoundAdj").noPos("SUB.*")).andOr(

        markedNodeMatches("possibleCompoundAdj",
                          NodePattern.or(
                            lowercasedHasPos("ADJ.*"),
                            N.form(".+historisch(e[rnsm]?)?")
                          )),
        // lowercase the prefix if it forms an adjective together with the coordinated part
        N.noPos().and((compoundPrefix, match) -> {
            // Joins prefix and marked word, e.g. 'Schmutz' and 'abweisend' give
            // 'schmutzabweisend'; without an adjective reading the lambda returns null, otherwise
            // only the prefix is lowercased in place.
            String joinedAdj = compoundPrefix.lowForm() + match.getMarkedNode("possibleCompoundAdj").lowForm();
            if (!compoundPrefix.tree().treeSupport().tagToken(joinedAdj).hasPos("ADJ.*")) {
              return null;
            }

            return match.withCorrector(
              NodeCorrector.replace(compoundPrefix,
                                    compoundPrefix.lowForm()));
          }

        )
      )
        ,
      N.withHead("conj", N
        .withHead("compound|amod", NodePattern
          .or(nominalHeadsLikeNode, N.withHeadRelation("amod")
          )).and(beforeHyphen)
      )
        // Low- und hybrid-fähig
        .andOr(
            NodePattern.or(lowercasedHasPos("ADJ.*"), N.form(".+spezifisch(e[rnsm]?)?"))
              .andOr(NodePattern.not(beforeHyphen),
                N.withNextSibling(N.markAs("possibleCompoundAdj"))),
            N.pos("SUB.*").and(beforeHyphen)
              .withNextSibling(
                N.withHeadRelation("conj").andNot(beforeHyphen)
                  .markAs("possibleCompoundAdj")),
            N.directlyBefore(
              HYPHEN_LIKE_NODE.noSpaceAround().directlyBefore(N.pos("ADJ.*")))
              .and(englishWord)
              .noPos()
        ),
      N.noPos("SUB.*").withHead("conj", beforeHyphen.withDependent("cop").noDependents("det(:poss)?|amod")).noDependents("conj",
        N.markAs("possibleCompoundAdj").pos("SUB.*")
      )
    ).noDependents("flat|amod").andNot(
      N.pos("SUB.*")
        .withDependent("conj", N.lemma(".+los").pos("ADJ.*"))
        .withHead("compound", N.pos("SUB.*"))
        .and(n ->
          n.tree()
            .treeSupport()
            .tagToken(n.form() + n.head().lowForm())
            .hasPos("SUB.*"))
    );
  }

  /**
   * Capitalized adverbs: advmod words not under a capitalized amod or an appos, bare obliques,
   * time words before a part of day, time words with only a plain preposition, -s parts of day
   * without determiner or adjective, 'Extra' with agreement issues, and 'Links'/'Rechts' with
   * direction verbs. 'Morgen' is kept after 'gegen', under verbs tagged PRT or PA2:NON, and beside
   * a nominal oblique. The lowercase form must be tagged adverb, predicative adjective or
   * conjunction.
   */
  private static NodePattern decapitalizeAdverb() {
    return NodePattern.or(
      N.withHead("advmod",
                 NodePattern.not(capitalized.withHeadRelation("amod")).noHeadRelation(
                   "appos"))
        .andNot(N
                  .inFormSequence(1, "((über)?morgen|heute|(vor)?gestern)", "früh")),
      N.withHeadRelation("obl")
        .noDependents(),
      N.inFormSequence(0,
                       "((über)?morgen|heute|(vor)?gestern)",
                       "((nach|vor)?mittag|abend|nacht|morgen)"),
      N.form("((über)?morgen|heute|(vor)?gestern)")
        .withOnlyDependents(
          N.withHeadRelation("case")
            .directlyBeforeHead()
            .andNot(AdjDeclination.anyFusedPreposition)
        )
        .withHeadRelation("nmod|obl|root")
        .andNot(
          N.form("Morgen")
            .andOr(N.directlyAfter(N.form("gegen")),
                   N.withHead(N.pos("VER:(.*PRT.*|PA2:NON)")),
                   N.withHeadRelation("obl")
                     .withNextSibling(
                       SpellingRules.noun
                         .withHeadRelation("obl")
                         .withDependent("case")))
        ),
      N.form("(spät|früh)?((nach|vor)?mittag|abend|nacht|morgen)s")
        .noDependents("det(:poss)?|amod")
        .andNot(
          N.withHead("conj",
                     N.withDependent("det(:poss)?|amod"))),
      N.formCaseSensitive("Extra").and(
        AgreementSet.agreementIssues),
      N.form("links|rechts")
        .andOr(
          N.withHead("obl",
                     N.lemma("(ab)?(driften|fahren"
                             + "|rutschen)|ausscheren|biegen|blicken|drehen|gehen|gucken|kippen|kommen|laufen"
                             + "|orientieren|schauen|schreiben|swipen")
          ).withDependent("case", N.form("nach|vo[nr]|mit"))
          .noDependents("det(:poss)?|[an]mod"),
          N.withDependent("case", N.form("mit"))
          .withHead("obl", N.lemma("machen|meistern")),
          N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.lemma("abbiegen"))
        ).noDependents("conj", N
          .pos("SUB.*"))).andNot(beforeHyphen)
      .andNot(SemanticRules.dayOfWeek
        .noForm(".*s"))
      .andNot(
        N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|" +
               "gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")
          .andNot(N.withHead("advmod", N.lemma("färben|unterstreichen")
          ))
      )

      .and(lowercasedHasPos("ADV:.*|ADJ:PRD:GRU|KON:.*"))
      .message("Adverbien werden normalerweise kleingeschrieben");
  }
  /**
   * Capitalized subordinating conjunctions as advmod or mark after a coordinator, mark or adverb,
   * or before their head; and 'Mal' in arithmetic, e.g. '3 Mal 4' → '3 mal 4', where 'Mal' has a
   * number directly before and hangs off a number or a word matched by WordSeparation.zahlOrEin.
   */
  private static NodePattern decapitalizeConjunction() {
    return NodePattern.or(
      N.withHeadRelation("advmod|mark")
        .andOr(
          N.directlyAfter(N.withHeadRelation("cc|mark|advmod")),
          N.withHead(N.afterHead())
        )
        .and(lowercasedHasPos("KON:UNT"))
        .message("Konjunktionen werden normalerweise kleingeschrieben"),
      N.formCaseSensitive("Mal")
        .withHead("nmod", NodePattern.or(N.form("\\d+"), WordSeparation.zahlOrEin))
        .withDependent("nummod", N.directlyBeforeHead())
        .message("In mathematischen Ausdrücken wird \u201Emal\u201C kleingeschrieben")
    );
  }
  /**
   * Number words: compounds ending in -zig, -hundert or -tausend, zwanzig, dreißig, null, hundert,
   * tausend, plus the cardinals two to twelve.
   */
  private static final NodePattern cardinalNumbers =
    NodePattern.or(
      N
        .form("(ein|zwei"
              + "|(drei|vier|fünf|sechs|sieb(en)?|acht|neun)(zehn)?)"
              + ".*(zig|hundert|tausend)"
              + "|(zwanz|drei(ß|ss))ig"
              + "|null|hundert|tausend"),
      Capitalization.cardinal);

  /**
   * Capitalized number words used as numbers: 'null' directly before its head, under verbs or math
   * words, with a demonstrative, as copula roots, next to other numbers or 'Komma', or with
   * 'weniger' or 'mehr'. Noun uses are excluded: with articles or adjectives, as bare subjects, in
   * hyphen compounds, 'außer Acht lassen', and 'null' or 'elf' in several further contexts unless
   * they are numerals of a noun.
   */
  private static NodePattern decapitalizedCardinalNumbers() {
    // Heads like Ziffer, Zahl, Zahlwort or Wert; a number attached to them names a digit and is
    // not lowercased.
    NodePattern zifferOrZahlOrWert =
      N.lemma(".*(Ziffer|Zahl(wort)?|Wert)");

    // 'Komma' of a spoken decimal such as 'drei Komma fünf'.
    NodePattern komma = N.form("Komma");
    NodePattern numericNull = N.form("null");
    // 'acht' after 'außer' or 'in', or after a three-token spelling split at a literal '?', under
    // lassen or nehmen: the noun in 'außer Acht lassen'.
    NodePattern ausserAcht = N.form("acht")
      .directlyAfter(or(
        N.form("au(ß|ss)er|in"),
        N.inFormSequence(2, "au", "\\?", "er")))
      .withHead(N.lemma("lassen|nehmen"));
    return cardinalNumbers
      .and(capitalized).markAs("Anchor").andOr(
        numericNull.withHeadRelation("n(um)?mod").directlyBeforeHead(),
        N.withHead(NodePattern.or(
          N.pos("VER.*"),
          N.form("Division|Teilbarkeit|konvergier(t?en|te?|t)|teilbar")
        ))
          .andNot(withCopula),
        N.withDependent("det", N
          .pos("PRO:DEM.*").directlyBeforeHead()),
        ROOT.and(withCopula),
        N.withDependent("nmod", cardinalNumbers),
        N.withHead("nmod", cardinalNumbers),
        N.withHead("conj", N.withDependent("appos", cardinalNumbers)),
        N.directlyAfterHead()
          .withHead(
            "appos|flat", NodePattern.not(zifferOrZahlOrWert)),
        NodePattern.or(
          N.directlyAfter(komma),
          N.directlyBefore(komma)),
        N.withHead(
          "obl", N.withHeadRelation("amod").onlyPos("(ADJ|PA2).*")),
        N.withHeadRelation("nmod")
          .afterHead().noForm("null"),
        N.withDependent("advmod", N.form("weniger|mehr"))
      )
      .noDependents("amod")
      .andNot(
        N.form("null|elf")
          .andNot(
            N.withHeadRelation("nummod"))
          .andNot(
            N.directlyBefore(
              N.inFormSequence(
                0, "und", "nichtig")))
          .andNot(N
                    .withDependent("case",
                                   N.directlyBeforeHead())
                    .directlyBefore(
                      N.withHead("case",
                                 cardinalNumbers)))
          .andNot(N.withHead(
            "obj", N.lemma("sein")
              .withDependent("nsubj",
                             cardinalNumbers)))
          .andNot(
            ROOT.withDependent("cop")
              .withDependent("nsubj", N.beforeHead()))
          .andNot(
            N.withHead(
               "appos",
               NodePattern.not(zifferOrZahlOrWert))
              .directlyAfterHead())
          .andNot(
            N.withHeadRelation("obl")
              .andNot(
                N.withHead(N
                             .lemma("(über)?prüfen|testen")))
              .noDependents("case",
                            N.form("bei")))
          .andNot(numericNull
                    .noDependents()
                    .withHead("obj",
                              N.withNextSibling(N
                                                  .withDependent(
                                                    "obj",
                                                    N.form("Phase")
                                                      .noDependents())))
          )
      )
      .andNot(
        N.inFormSequence(0, "null", "und", "phase"))
      .andNot(N
                .withHeadRelation("nsubj")
                .andOr(N.noDependents(),
                       N.withOnlyDependents(
                         N.withHeadRelation("conj"))))
      .andNot(
        N.inFormSequence(0, "null", "Komma", "Josef"))
      .andNot(
        N.withHead(
          zifferOrZahlOrWert
            .withDependent(".*", cardinalNumbers.noDependents("case"))))
      .andNot(N
                .withDependent("det",
                               N.pos("ART.*").andNot(
                                 N.inFormSequence(
                                   1, "an", "die"))))
      .andNot(
        NodePattern.or(
          N.directlyAfter(HYPHEN_LIKE_NODE),
          N.directlyBefore(HYPHEN_LIKE_NODE)))
      .andNot(
        ausserAcht)
      .noDependents("nmod", NodePattern.not(cardinalNumbers))
      .andNot(N
                .withDependent("flat",
                               englishWord.andNot(
                                 cardinalNumbers)))
      .andNot(
        N.directlyAfter(N.form("Sauberwisch")))
      .noDependents("det",
                    N.pos("(PRO:IND|ART:(IND|DEF)).*")
                      .andNot(
                        N.inFormSequence(1, "an", "die"))
      )
      .message(
          "Zahlwörter werden normalerweise kleingeschrieben");
  }

  /**
   * Capitalized prepositions: 'Namens' before a name, case words unless their nmod head after them
   * is an apposition or a street noun, nmod or mark relations, 'an Eides statt', 'samt und
   * sonders', and 'Kraft'/'Zeit' as obliques with later dependents only. The word must lack its
   * own determiners and modifiers, must not be followed by a hyphen or 'mithilfe', and its
   * lowercase form must be a preposition unless it is 'namens'.
   */
  private static NodePattern decapitalizePreposition() {
    return NodePattern.or(N.form("namens").withHead("case|compound",
                                                    NodePattern.or(N.pos("EIG.*"), N.noPos())).directlyBeforeHead(),
                          N.withHead("case", NodePattern
                                       .not(N.withHead("nmod",
                                                       NodePattern.or(N.withHeadRelation("appos"),
                                                                      N.form("Stra(ss|ß)e")))
                                              .afterHead())),
                          N.withHeadRelation("nmod|mark"),
                          N.inFormSequence(2, "an", "eides", "statt"),
                          N.inFormSequence(0, "samt", "und", "sonders"),
                          N.form("kraft|zeit").withHeadRelation("obl").noDependents("case").withOnlyDependents(
                            N.afterHead()).andNot(N.noDependents()))
      .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE))
      .noDependents("amod|det(:poss)?|nmod:poss|case|nummod")
      .andOr(lowercasedHasPos("PRP:.*"), N.form("namens"))
      .andNot(N.directlyBefore(RecommendedSpelling.mithilfe))
      .message("Präpositionen werden normalerweise kleingeschrieben");
  }

  /**
   * Capitalized pronouns and a misused 'Sie'. The first part covers possessives, indefinites and
   * personal or reflexive pronouns in argument roles and 'ein bisschen', excluding 'man' with
   * dependents, a few fixed names and the du forms handled by pronounCoherence; article-like cases
   * get their own message. The 'sie' part lowercases 'Sie' as an object or as a non-clausal
   * subject whose verb does not look third person plural, where the polite form is ruled out.
   */
  private static NodePattern decapitalizePronoun() {
    // Forms ending in -en, -hn or 'n, 'ham', or lowercase readings tagged third person plural;
    // 'Sie' as subject of such a verb could be the polite form, so it is left alone.
    NodePattern looksLike3PLVerb = NodePattern.or(
      N.form(".*[eh']n|ham"), lowercasedHasPos("VER(:(MOD|AUX))?:3:PLU.*")
    );
    // A lowercase 'sie' before or after the node; without one, a first-place polite 'Sie' in the
    // clause keeps this subject capitalized.
    NodePattern sieLowercased = N.formCaseSensitive("sie");
    // The outer andOr picks the message: an indefinite pronoun as amod or a definite article as
    // det gets the article message, everything else the pronoun message.
    return NodePattern.or(
      NodePattern.or(
          N.form("(mein|unse?r)(e[mnsr]?)?")
            .withHeadRelation("det:poss"),
          N.form("jedermanns?|einiges"),
      or(possiblyConj(
            N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root" +
                               "|appos|det|advmod|amod|nmod:poss|dep")
          )
          .noDependents("det")
          .noDependents("case", AdjDeclination.anyFusedPreposition)
        .andNot(N.inFormSequence(0, "Selbst", "Achtung")
                  .directlyAfter(NodePattern.or(
                    N.pos("PRO:IND.*"),
                    N.withHeadRelation("det(:poss)?")
                  ))),
        N.form("bi(ss|ß)chen").withDependent("det", N.form("(ei|.*')?n"))
      ).andOr(
        N.form("ich|mi(r|ch)|wir|uns")
          .andNot(withNominalDependent),
        N.form("sich"),
        or(N.noPos(), N.pos("(PRO|SUB):.*"))
          .and(lowercasedHasPos("PRO:[^(PER|POS)].*"))
      ).andNot(
        N.form("man")
          .andOr(NodePattern.not(N.withHeadRelation("nsubj.*")),
                 N.withDependent(".*")))
        .andNot(
          N.inFormSequence(1, "partei", "die", "linke"))
        .andNot(
          // ein und alles
          N.inFormSequence(0, 2, "ein", "und", "alles"))
        .andNot(
          // hat den Haag
          N.inFormSequence(0, "den", "haag"))
        .andNot(
          N.inFormSequence(0, "selber", "w(ö|oe)lfen?"))
        .andNot(
          N.inFormSequence(0, "Selbst", "Check", "in"))
        .noForm("du|di(ch|r)|dein(e[rsmn]?)?|deinesgleichen|deinerseits|deinetwegen")
    ).andOr(
      or(
        lowercasedHasPos("PRO:IND.*").withHeadRelation("amod"),
        lowercasedHasPos("ART:DEF.*").withHeadRelation("det")
      ).message("Artikel und Zahlwörter werden normalerweise kleingeschrieben"),
      N.message(
          "Pronomina werden normalerweise kleingeschrieben")
    ),
      N.form("sie").andOr(skipConjUp(
                            N.withHead("obj",
                                       Case.mayHaveArg("A:Inanim")
                                         .noLemma("führen|kosten")
                                         .andNot(N.lemma("sagen").withDependent("ccomp")))),
                          not(skipConjUp(N.withHeadRelation("obj|dep|parataxis"))))
        .andNot(ROOT).noDependents("case|mark")
        .andNot(N
                  .withHead(
                    "nsubj.*", or(
                      severalDependents("csubj|nsubj"),
                      trueNoun.noDependents("aux(:pass)?|cop"),
                      looksLike3PLVerb.noDependents("aux(:pass)?|cop"),
                      N.withDependent("aux(:pass)?|cop|conj", looksLike3PLVerb).noDependents(
                        "aux(:pass)?|cop", not(looksLike3PLVerb).pos("VER.*:[123].*")),
                      N.withHeadRelation("xcomp|discourse"),
                      // Sei Ihr guter Engel.
                      N.withDependent("obl",
                                      N.withDependent("det:poss",
                                                      N.lemmaCaseSensitive("Ihr"))),
                      N.withDependent("flat",
                                      N.withDependent("aux(:pass)?|cop|conj",
                                                      looksLike3PLVerb))
                    ))
        )
        .andNot(
          skipConjUp(
            N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")))
        .message(DECAPITALIZATION_SIE_MSG))
      .andNot(
        N.withHead("nsubj.*", N
          .withHead(
            N.withDependent(
              "nsubj.*", GermanTreePatterns.firstPlaceClauseConstituent
                .formCaseSensitive("Sie"))))
          .andNot(
              or(N.before(sieLowercased),
                 N.after(sieLowercased))))
      .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE))


      .andNot(N.withHead(N
                           .withHeadRelation("case|aux.*|expl")
      ))
      .noHeadRelation("flat.*")
      .andNot(N.withHead("appos", N.noPos("PRO:PER.*")))
      .noDependents("appos|flat.*");
  }
}
