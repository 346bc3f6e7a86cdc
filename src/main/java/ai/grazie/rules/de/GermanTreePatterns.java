/*
 * Builds reusable dependency-tree matchers for German text checks: clauses, finite verbs, proper
 * names, quotation marks, wh-words, countable nouns and introductory phrases. Most are composed
 * from NodePattern predicates and the shared CommonPatterns helpers. Several patterns feed others:
 * englishWord is used by the hyphenation and proper-name matchers, and intro by
 * firstPlaceClauseConstituent. Some patterns mark a node (Subj, Word2, Prep, Form) so a later part
 * of the same pattern, or the rule using it, can test or read that node. findPreposition and
 * primaryQuotes do more than build patterns: the first finds a node's preposition through a chain
 * of fallbacks, the second picks quote characters from the tree's language variant.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.tagging.en.EnglishTagger;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.phraseEndsWithComma;
import static ai.grazie.rules.common.CommonPatterns.phraseStartsWithComma;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.de.GermanParameters.VARIANT;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class GermanTreePatterns {
  /**
   * Matches a verb-tagged node whose tags do not also read as a singular masculine or neuter noun,
   * or that has a subject; a plain "weiß" also counts when it has a singular subject and no
   * copula.
   */
  static final NodePattern verbalClause = NodePattern.or(
    NodePattern.N.pos("VER.*").andOr(NodePattern.N.noPos("SUB.*(MAS|SIN|NEU)"), firstToken.withDependent("nsubj(:pass)?")),
    NodePattern.N.form("weiß").withDependent("nsubj", NodePattern.N.pos(".*SIN.*")).noDependents("cop")
  );

  /**
   * Widens verbalClause to any node that governs a copula or an auxiliary.
   */
  static final NodePattern clause = NodePattern.or(verbalClause, NodePattern.N.withDependent("cop|aux.*"));
  static final NodePattern dashes = NodePattern.N.form("[-–—]");
  static final NodePattern entsprechend = NodePattern.N.form("entsprechend");
  /**
   * Excluded from englishWord, because the English tagger would otherwise accept it as an English
   * word.
   */
  static final NodePattern germanLoanWord = NodePattern.N.form("verboten");
  /**
   * Tags the lowercased form as one token with the LanguageTool English tagger.
   */
  static final NodePattern englishWord = NodePattern.custom(node -> {
      List<AnalyzedTokenReadings> readings = EnglishTagger.INSTANCE.tag(List.of(node.lowForm()));
      // Accepts only when the tagger returns exactly one token and at least one of its readings
      // has a non-null POS tag.
      return readings.size() == 1 && readings.getFirst().getReadings().stream().anyMatch(t -> t.getPOSTag() != null);
  }).andNot(germanLoanWord);
  /**
   * Matches any form that contains at least one letter outside the Latin script.
   */
  static final NodePattern nonLatinLetterWord = NodePattern.N.form(".*[\\p{L}&&\\P{IsLatin}].*");

  /**
   * Looks for a two-word English term joined by a hyphen to a German noun, for example the tokens
   * Social, Media, -, Kampagne. Offset 1 is the second word, marked Word2, with no space before
   * the hyphen. Offset 2 is the hyphen before a noun, and offset 3 must not be a flat dependent of
   * Word2 or an object or subject. The first word and Word2 must both pass englishWord.
   */
  static final NodePattern englishCompoundEmbeddingToHyphenate = NodePattern.N
    .withHeadRelation("obl|amod|root|nsubj.*").noPos("ADJ.*")
    .withNeighbor(1, NodePattern.N.noSpaceAfter().markAs("Word2"))
    .withNeighbor(2, HYPHEN_NODE.directlyBefore(NodePattern.N.pos("SUB.*")))
    .withNeighbor(3, NodePattern.not(NodePattern.N.withHead("flat", NodePattern.N.alreadyMarkedAs("Word2")))
                            .noHeadRelation("i?obj|nsubj.*"))
    .and(englishWord)
    .and(NodePattern.markedNodeMatches("Word2", englishWord));

  /**
   * The first branch rejects a capitalized verb reading that has a determiner or adjective, since
   * that is more likely a noun. The second branch accepts a capitalized token with no POS or only
   * a name tag if its lowercase form tags as a person-marked verb, for example a verb at sentence
   * start.
   */
  static final NodePattern finiteVerb = NodePattern.or(
    NodePattern.N.pos("VER.*:[123].*").andOr(NodePattern.not(capitalized), NodePattern.N.noDependents("det|amod")),
    capitalized.andOr(NodePattern.N.noPos(), NodePattern.N.pos("EIG.*")).and(n -> n.tagIndependentlyLowForm().hasPos("VER.*:[123].*"))
  );

  /**
   * Each of these matches the noun lemma directly after the given adjective form, with that form
   * marked for the rule that uses it.
   */
  static final NodePattern grobVorstellung = lemmaAfterForm("Vorstellung", "grob");
  static final NodePattern freiTag = lemmaAfterForm("Tag", "frei");
  static final NodePattern grossRolle = lemmaAfterForm("Rolle", "groß");
  static final NodePattern positivProzess = lemmaAfterForm("Prozess", "positiv");
  /**
   * Matches the written-together form only where the parse gives it a copula or attaches it as a
   * mark.
   */
  static final NodePattern zuEnde = NodePattern.N.form("zuende").andOr(NodePattern.N.withDependent("cop"), NodePattern.N.withHead("mark", NodePattern.N));

  /**
   * Builds a fresh pattern on each call, so the Subj mark belongs to the caller's pattern.
   */
  static NodePattern hasSubject() {
    // A subject that has a comma right after it, or is the pronoun "du", is treated as a likely
    // form of address, not a real subject.
    NodePattern looksLikeVocative = NodePattern.or(NodePattern.N.withDependent("punct", comma.directlyAfterHead()), NodePattern.N.form("du"));
    // Climbs over auxiliary and copula relations first, so that the content verb holds the
    // subject. A conjunct inherits the subject of the verb it is joined to, but only when that
    // verb has no auxiliary or copula of its own.
    return skipUp("aux(:pass)?|cop", NodePattern.or(
      NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.not(looksLikeVocative).markAs("Subj")),
      NodePattern.N.withHead("conj", NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.not(looksLikeVocative).markAs("Subj")).noDependents("aux(:pass)?|cop"))
    ));
  }

  /**
   * An imperative-singular verb that still has a subject is taken as a misspelled finite form; an
   * unconjoined "ich" as subject is excluded.
   */
  static final NodePattern misspelledFiniteVerb = NodePattern.N
    .pos("VER:IMP:SIN.*")
    .and(hasSubject())
    .andNot(NodePattern.markedNodeMatches("Subj", NodePattern.N.form("ich").noDependents("conj")));

  static final NodePattern infinitive = NodePattern.N.pos("VER(:MOD)?:INF.*");

  /**
   * Matches an untagged word ending in "es" that has no dependents and whose lowercase form is an
   * adjective.
   */
  static final NodePattern noPosNeutralAdj = NodePattern.N.form(".+es").noPos().and(lowercasedHasPos("ADJ.*")).noDependents();

  /**
   * Each alternative is a separate signal that the node names a person, organization, product or
   * similar entity, such as a flat:name relation, an entity label with a matching dependent, an
   * English word inside a label, or an untagged capitalized word. The last few branches cover
   * single forms case by case.
   */
  static final NodePattern possiblyProperName = NodePattern.or(
    NodePattern.N.label("PERSON").withDependent("compound", NodePattern.N.lemma("Herr|Frau")),
    NodePattern.N.withHeadRelation("flat:name"),
    possiblySkipDown("appos", NodePattern.N.withDependent("flat:name")),
    upperCase.withDependent("nummod"),
    englishWord.andOr(
      NodePattern.N.label(".*").withDependent("flat", englishWord.label(".*")),
      capitalizedMiddle.withDependent("compound", englishWord.and(capitalized)).andOr(NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("compound")), NodePattern.N.label(".*"))
    ),
    NodePattern.N.label("PRODUCT").withDependent("appos", NodePattern.N.label("PRODUCT").directlyAfterHead()),
    upperCase.label("ORGANIZATION|EVENT").noDependents("flat|appos", NodePattern.N.noLabel(".*").noDependents("punct", not(HYPHEN_LIKE_NODE))),
    NodePattern.N.withDependent("amod", capitalizedMiddle.noPos().andNot(lowercasedHasPos("(PA2|ADJ):PRD.*").andNot(englishWord.directlyBefore(englishWord)))),
    NodePattern.N.pos("EIG.*").noDependents("amod", NodePattern.N.noPos("ADJ:PRD.*")),
    capitalized.noPos().andNot(noPosNeutralAdj).noDependents("flat", NodePattern.N.afterHead()).noForm("wehrmacht|vaterland").andNot(lowercasedHasPos("ADJ.*").withDependent("case").directlyAfter(NodePattern.N.form("etwas"))),
    NodePattern.N.potentialPos("SUB:NOM:PLU.*").withDependent("appos", capitalized.noPos()),
    NodePattern.N.directlyAfter(NodePattern.N.inFormSequence(1, ".*familie", "von")),
    NodePattern.N.form("Flores").noDependents("det|amod"),
    NodePattern.N.form("Kicker|Interregio").noDependents("amod")
  );

  /**
   * Lemma regex covering ein, kein, mein, dein, sein and keinerlei.
   */
  static final NodePattern possessiveLikePronounForm = NodePattern.N.lemma("[kmds]?ein|keinerlei");

  static final NodePattern definitelyOpeningQuotation = NodePattern.N.form("[„‚]");
  static final NodePattern definitelyClosingQuotation = NodePattern.N.form("[“’]");
  /**
   * Quote characters that can open or close, including doubled apostrophes used as a quote.
   */
  static final NodePattern ambiguousQuotation = NodePattern.N.form("[\"«»‹›'`‘”´]|[’'][’']");

  /**
   * These combine the ambiguous marks with each definite side, so an ambiguous mark matches both
   * openingQuotation and closingQuotation.
   */
  static final NodePattern anyQuotation = NodePattern.or(ambiguousQuotation, definitelyOpeningQuotation, definitelyClosingQuotation);
  static final NodePattern closingQuotation = NodePattern.or(ambiguousQuotation, definitelyClosingQuotation);
  static final NodePattern openingQuotation = NodePattern.or(ambiguousQuotation, definitelyOpeningQuotation);
  /**
   * Requires one quotation punctuation dependent before the head and another after it.
   */
  static final NodePattern headInQuotes = NodePattern.N.withDependent("punct", anyQuotation.beforeHead()).withDependent("punct", anyQuotation.afterHead());

  /**
   * A node starts its phrase if it is the first child, follows a coordinator that itself follows
   * punctuation or opens the phrase, or follows a leading punctuation sibling. Punctuation and
   * coordinators are never themselves the start.
   */
  static final NodePattern firstInPhraseAfterCommasOrConj = or(
    firstChildPhrase,
    NodePattern.N.beforeHead().withPrevSibling(NodePattern.N.withHeadRelation("cc")
                                                 .andOr(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("punct")), firstChildPhrase)),
    NodePattern.N.beforeHead().withPrevSibling(firstChildPhrase.withHeadRelation("punct"))
  ).noHeadRelation("punct|cc");

  /**
   * Relation regex for clause-level dependents, reused by intro.
   */
  static final String clausalRelations = "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis";

  /**
   * Collects introductory material that does not take the first slot of a clause: conjunctions
   * like "denn", fixed phrases, forms of address, appositions framed by commas, and some
   * subordinate clauses, such as subjunctive "wenn ... nur" clauses or those ending in "nicht".
   */
  private static final NodePattern intro = NodePattern.or(
    NodePattern.or(
      NodePattern.N.pos("KON:NEB"), // denn
      NodePattern.N.directlyAfter(openingQuotation).potentialPos("KON:NEB") // denn
    ),
    NodePattern.N.pos("ABK:Beispiel.*").withDependent("case", NodePattern.N.pos("ABK:wort=zum.*")), // z.B. zum
    NodePattern.N.form("voran").withDependent("advmod"), // voran
    NodePattern.N.inFormSequence(0, "nach", "wie", "vor"), // nach wie vor
    NodePattern.N.inFormSequence(1, "im", "gegenteil"), // im gegenteil
    NodePattern.N.inFormSequence(1, "vor", "allem"), // vor allem
    NodePattern.N.inFormSequence(2, "sehr", "geehrt.*", ".*"), // sehr geehrt*
    NodePattern.N.form("also|bitte|lediglich|bzw"),
    or(NodePattern.N.withHeadRelation("advcl"), NodePattern.N.withHead("ccomp", NodePattern.N.withDependent("obj")))
      .withPhraseStart(NodePattern.N.withHeadRelation("mark").form("ob")), // Ich zweifle, ob (er den Blick senkte und bla)
    NodePattern.N.withHeadRelation("acl")
      .withDependent(".*", firstInPhraseAfterCommasOrConj.andOr(
        NodePattern.N.inFormSequence(0, "w.*", "immer"), NodePattern.N.inFormSequence(0, "w.*", "auch", "immer") // was auch immer
      )),
    NodePattern.N.withHeadRelation("vocative"),
    NodePattern.N.withHeadRelation("acl").inFormSequence(1, "ehrlich", "gesagt"), // am Ende, ehrlich gesagt, geht die Rechnung nicht auf
    NodePattern.N.withHeadRelation("acl|advcl").withDependent("advmod", NodePattern.N.form("egal|wie")), // egal, wie bla bla
    NodePattern.N.withHeadRelation("advcl").andOr( // wenn ... nur (KJ2)
      or(
        NodePattern.N.pos(".*KJ2.*"),
        NodePattern.N.withDependent("aux", NodePattern.N.pos(".*KJ2.*"))
      ).withDependent("mark", NodePattern.N.form("wenn")).withDependent("advmod", NodePattern.N.form("nur")),
      or(
        NodePattern.N.lemma("sein").pos(".*KJ1.*"),
        NodePattern.N.withDependent("cop", NodePattern.N.pos(".*KJ1.*"))
      ), // X sein (mag|möge).
      NodePattern.N.withHead(or(
        NodePattern.N.pos(".*KJ2.*"),
        NodePattern.N.withDependent("aux(:pass)?", NodePattern.N.pos(".*KJ2.*"))
      )).pos(".*KJ2.*").withPhraseStart(NodePattern.N.withHeadRelation("mark").form("ob|wenn"))
    ),
    NodePattern.N.withPhraseStart(
      or(NodePattern.N.withHeadRelation("advmod").form("sosehr"), NodePattern.N.inFormSequence(0, "so", "sehr"))
    ).withHeadRelation("xcomp|advcl"),
    NodePattern.N.form("schon").directlyBefore(NodePattern.N.withHeadRelation("amod")),
    NodePattern.N.withHeadRelation(clausalRelations)
                 .withPhraseEnd(skipBack(PUNCT, NodePattern.N.form("nicht"))), // clause ending with "nicht"
    NodePattern.N.withDependent("appos", phraseStartsWithComma.and(phraseEndsWithComma)) // Berlin, meine Heimat
  );
  /**
   * A node holds the first slot if it is the first child, or its previous sibling is an
   * introductory first child; intro nodes themselves are excluded. For "Also kommt er", "also" is
   * intro, so the next constituent counts as first.
   */
  static final NodePattern firstPlaceClauseConstituent = NodePattern.or(
    firstChildPhrase, NodePattern.N.withPrevSibling(intro.and(firstChildPhrase))
  ).andNot(intro);

  /**
   * Used by findPreposition to reject "nach" in the fixed phrase "nach wie vor".
   */
  private static final NodePattern nachWieVor = NodePattern.N.inFormSequence(0, "nach", "wie", "vor");

  /**
   * Holds the same four characters that apos matches.
   */
  static final String APOSTROPHES = "'`´’";
  static final NodePattern apos = NodePattern.N.form("['`´’]");
  /**
   * Looks for an apostrophe with no space after it anywhere before the previous token. Apostrophes directly
   * before punctuation, or before elided forms such as 'ne, 'nem or 's, do not count as opening
   * quotes.
   */
  static final NodePattern afterOpeningApos = NodePattern.custom(node -> node.back().skip(2)
    .anyMatch(apos.noSpaceAfter().andNot(NodePattern.N.directlyBefore(
      NodePattern.or(PUNCT, NodePattern.N.form("n(e[mnr]?)?|m|s")) // not elisions like 'ne, 'nem, 's
    ))::matches));

  /**
   * Relation regex for noun-like dependents.
   */
  static final String nominalHeads = "nsubj(:pass)?|i?obj|obl|nmod|compound";

  /**
   * Alternations like ä|ae also accept umlaut transliterations; the second alternative takes any
   * form ending in "leben" with at least one character before it.
   */
  static final NodePattern onlySingular = NodePattern.or(NodePattern.N.form("anklang|anstrengung|aufmerksamkeit|aufregung|aufwand|charme|eigenst(ä|ae)ndigkeit|(sprach)?erwerb|essen|funk|geld|gem(ü|ue)tlichkeit|gewicht|glas|gl(ü|ue)ck|gold|gr(ü|ue)n|holz|korruption|kriminalität|lust|luft|l(ä|ae)rm|mitte|mu(ß|ss)e|m(ü|ue)he|m(ü|ue)ll|n(ä|ae)sse|popularit(ä|ae)t|prominenz|regen|reklame|respekt|schaum|schlamms?|schnee|sonne|unklarheit|unsicherheit|unterst(ü|ue)tzung|vergangenheit|vergn(ü|ue)gen|verst(ä|ae)ndnis|verwirrung|wasser|wert|widerstand|wirbel|w(ä|ae)rme|zubeh(ö|oe)r|(ü|ue)bereinkommen|(ö|oe)l|obst|methan"), NodePattern.N.form(".+leben")
  );

  /**
   * Adds nouns used as uncountable, compounds judged by their final part through formSuffix, and
   * nominalized infinitives that have no plural reading.
   */
  static final NodePattern uncountableNoun = NodePattern.or(
    onlySingular,
    NodePattern.N.form("ger(ä|ae)t|genu(ß|ss)|glanz|herz|spott|st(ü|ue)ck|text|tradition|wassers?|wurst|zeit|entfernung|zustimmung|abstand|fracht|alkohol|breite|länge|höhe|tiefe|gewicht|radius|(ü|ue)bel"),
    // compounds
    NodePattern.N.formSuffix(
      "arbeit|bedarf|belichtung|besitz|bier|energie|erfahrung|erfolg|fisch|fläche|freiheit|freude|gef(ü|ue)hl|initiative|inspiration|interesse|ironie|irritation|komfort|kompetenz|kritik|kraft|kunst|leid|leistung|licht|liebe|literatur|milch|musik|mut|rabatt|sicht|stoff|oxid|pflege|platz|potential|power|praxis|ruhe|spa(ß|ss)|spannung|spruch|stil|strom|schaft|wanderung|weiß|witz"
    ),
    NodePattern.N.pos("SUB:.*:NEU:INF").noPos("SUB.*PLU.*") // nominalized infinitives
  );

  /**
   * A token is a wh-word if its lowercase form has an interrogative or relative adverb or pronoun
   * tag, or it is "wo" alone or with one of the listed suffixes.
   */
  static final NodePattern whWord = or(
    lowercasedHasPos("(ADV|PRO):.*(INR|RIN).*"),
    NodePattern.N.form("wo(durch|(hin)?gegen|her|hin|f(ü|ue)r|mit|ran|rauf|von|nach)?")
  );
  /**
   * Extends wh-words to phrases headed by them: a noun with a wh-determiner, one modified by "wie
   * viel", or an adjective or noun preceded by "wie".
   */
  static final NodePattern whPhrase = or(
    whWord,
    NodePattern.N.withDependent("det", whWord),
    NodePattern.N.withDependent("amod", NodePattern.N.inFormSequence(1, "wie", "viel")),
    NodePattern.N.pos("(ADJ|SUB).*").withDependent("advmod", NodePattern.N.form("wie").beforeHead())
  );

  /**
   * Catches a parse where "zu" was attached as an adverb or "mit" as a marker; "zu" after bis, da,
   * hier and similar words is left out.
   */
  private static final NodePattern hasMisparsedPrepAsPrevSibling = NodePattern.N.withPrevSibling(or(
    NodePattern.N.form("zu").withHeadRelation("advmod")
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("bis|da|her|hier|hin|vor|wo|zur(ü|ue)ck"))),
    NodePattern.N.form("mit").withHeadRelation("mark")
  ));

  /**
   * Catches a preposition wrongly attached one level down, under an adjective or under a
   * determiner's nmod; it is marked Prep. For the adjective case it must open the phrase, and "am"
   * before a superlative is excluded.
   */
  private static final NodePattern hasMisparsedPrepAsDependentOfDependent = or(
    NodePattern.N.withDependent("amod", letterWord.withDependent("case", NodePattern.N.markAs("Prep")))
                 .withPhraseStart(NodePattern.N.alreadyMarkedAs("Prep"))
                 .andNot(NodePattern.markedNodeMatches("Prep", NodePattern.N.form("am").withHead(or(NodePattern.N.pos(".*SUP.*"), NodePattern.N.form(".+sten"))))),
    NodePattern.N.withDependent("det", letterWord.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.markAs("Prep"))))
  );

  /**
   * A case dependent counts unless it sits right before a marker, right after an indefinite "ein",
   * or is "zu" or "bis" under an adjective; any token whose only tag is a preposition also counts.
   */
  private static final NodePattern looksLikePreposition = or(
    NodePattern.N.withHeadRelation("case")
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("mark")))
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("det").lemma("ein")))
      .andNot(NodePattern.N.form("zu|bis").withHead("case", NodePattern.N.withHeadRelation("amod"))),
    NodePattern.N.onlyPos("PRP.*")
  );

  /**
   * Returns null when none of the fallbacks finds a preposition.
   */
  static @Nullable Node findPreposition(Node node) {
    // takeWhile keeps only the leading run of dependents placed before the node, so the result
    // depends on the order allDependents yields.
    List<Node> cases = node.allDependents().stream()
                           .takeWhile(n -> n.isBefore(node))
                           .filter(looksLikePreposition::matches)
                           .toList();
    if (!cases.isEmpty()) {
      // The last candidate is the one nearest the node.
      Node caze = cases.getLast();
      // A candidate followed by punctuation is rejected as likely an abbreviation or fragment,
      // except "inkl"; the "nach wie vor" phrase is rejected as well.
      if ((PUNCT.matches(caze.nextNode()) && !caze.form().equals("inkl") || nachWieVor.matches(caze))) return null;
      return caze;
    }
    // For the misparsed sibling case, the preposition is the token right before the phrase.
    if (hasMisparsedPrepAsPrevSibling.matches(node)) return node.phraseStart().prevNode();
    // Here the preposition is the phrase's first token, the one matched as Prep.
    if (hasMisparsedPrepAsDependentOfDependent.matches(node)) return node.phraseStart();
    // As a last resort, the first adverbial "entsprechend" dependent acts as the preposition.
    return StreamEx.of(node.findDependents("advmod")).findFirst(entsprechend::matches).orElse(null);
  }

  static NodePattern lemmaAfterForm(String lemma, String form) {
    // Marks the adjective as Form so a rule can point to it as well as the noun.
    return NodePattern.N.lemma(lemma).directlyAfter(NodePattern.N.form(form).markAs("Form"));
  }

  /**
   * Returns the opening and closing primary quote characters for the tree's language variant.
   */
  static Pair<Character, Character> primaryQuotes(Node node) {
    String variant = VARIANT.getValue(node.tree());
    // String.matches needs the whole value to match, so only the exact values DE and CH are
    // tested; any other variant gets the „“ pair.
    if (variant.matches("DE")) return new Pair<>('„', '“');
    else if (variant.matches("CH")) return new Pair<>('«', '»');
    else return new Pair<>('„', '“');
  }

  /**
   * Reads "Bild" as the newspaper when the exact form has no determiner, is quoted, or is followed
   * by a weekday as nmod.
   */
  static final NodePattern bildNewspaper = NodePattern.N.form("Bild")
    .andOr(
      NodePattern.N.noDependents("det(:poss)?"),
      headInQuotes,
      NodePattern.N.withDependent("nmod", SemanticRules.dayOfWeek)
    );

  /**
   * Reads the lemma as a picture when the form is not exactly "Bild", as with plurals, or when it
   * has an indefinite determiner, or an adjective and no determiner.
   */
  static final NodePattern bildPicture = NodePattern.N.lemma("Bild")
    .andOr(
      NodePattern.N.noForm("Bild"),
      NodePattern.N.withDependent("det", NodePattern.N.pos(".*IND.*")), // ein Bild
      NodePattern.N.withDependent("amod").noDependents("det(:poss)?") // neues Bild
    );

  /**
   * Pipe-separated alternation in the same regex style as the patterns above.
   */
  final static String toProhibitInDictionary = "Strassenverkehr|best";
}
