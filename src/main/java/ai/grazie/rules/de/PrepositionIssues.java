/*
 * Detects German phrases where a preposition is wrong, missing or superfluous, and proposes
 * replacements, insertions or removals as tree corrections. rule() joins the private builders with
 * NodePattern.or, so a sentence is flagged when any one family matches: verb valences, place
 * names, fixed phrases, clock times and weekdays, ranges, seit/ab, a preposition before "es",
 * "statt das", stray fused prepositions, collocations, and superfluous prepositions. Patterns tag
 * helper nodes with markAs ("Prep", "Time", "Head", "Obj" and others). Later parts of the same
 * chain read those tags through alreadyMarkedAs, markedNodeMatches or the match object, so they
 * rely on the tag being set first. Custom lambdas return the match with correctors attached, or
 * null to reject it.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * A rule for German language that concerns improper choice or omission of a preposition.
 */
class PrepositionIssues {
  /**
   * Heads that express travel or moving, by verb or noun lemma. Requiring no "compound:prt"
   * dependent excludes separable forms, so a bare motion verb qualifies but a form with a
   * separated particle does not.
   */
  static final NodePattern goToHead = N.lemma("gehen|fahren|fliegen|reisen|ziehen|Flug|Fahrt|Reisen?")
    .noDependents("compound:prt");
  /**
   * Island-state names that are heads of a travel, camping or living verb and have "in" or "nach"
   * as a case dependent. That preposition is tagged so prepositionChoiceWithToponyms can replace
   * it with "auf".
   */
  static final NodePattern needAufWithIslandCountry = NodePattern.N.form("Bahamas|Far(ö|oe)ern?|Komoren|Malediven|Marshallinseln|Philippinen|Salomonen|Seychellen")
    .withHead(NodePattern.or(goToHead, N.lemma("zelten|wohnen|verbringen")))
    .withDependent("case", N.form("in|nach").markAs("InNachPrepChangeToAuf"));

  /**
   * Shared by every clock-time branch of missingPrepositionWithTime.
   */
  private static final String UM_WITH_TIME_MSG = "Mit Zeitangaben wird normalerweise die Präposition „um“ verwendet";
  /**
   * These lemma groups, together with hair, stomach, clothing and body parts, make up the physical
   * objects that may follow "beschweren" without a preposition in prepositionChoiceWithVerbalHead.
   */
  private static final NodePattern baggageNouns = N.lemma(".*(Tasche|Koffer|Box|Rucksack|Gepäck)");
  private static final NodePattern windDrivenObjects = N.lemma(".*(Ballon|Segel)");
  private static final NodePattern coverings = N.lemma(".*(Dach|Netz|Vorhang|Deckel?)");
  private static final NodePattern communicationNouns = N.lemma(".*(Brief|Plan|Rede)");
  private static final NodePattern paperObjects = N.lemma(".*(Papier|Blatt)");

  /**
   * Builds the rule. Later builders do not shadow earlier ones, because all alternatives are
   * offered to the or, and the example pair shows "aufhören" gaining "mit".
   */
  static Rule.@NotNull PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.PREPOSITION_ISSUES",
      "Falsche Verwendung oder Weglassen einer Präposition",
      "Einige Ausdrücke werden typischerweise mit bestimmten Präpositionen oder ohne diese verwendet.",
      "https://easy-deutsch.com/german-verbs/complements/verbs-with-prepositions/",
      () -> NodePattern.or(
        prepositionChoiceWithVerbalHead(),
        prepositionChoiceWithToponyms(),
        prepositionChoiceInSpecificPhrases(),
        missingPrepositionWithTime(), 
        missingPrepositionInRange(),
        seitAb(), 
        prepEs(),
        stattDas(),
        lonePreposition(),
        fixCollocations(), 
        prepositionMisuse()
      ),
      new Example("Wann hörst du <b>die Arbeit</b> auf?", "Wann hörst du <b>mit der Arbeit</b> auf?")
    );
  }
  
  /**
   * Two fixed-phrase repairs. The first replaces "vom" or "seit" in front of "Anfang"/"Beginn" ...
   * "an" with "von". The second replaces "per" with "pro" after a "...mal" word and before a time
   * unit, for example "dreimal per Woche" becomes "dreimal pro Woche".
   */
  private static NodePattern fixCollocations() {
    return NodePattern.or(
      N.inFormSequence(0, "vom|seit", "anfang|beginn", "an")
        .and(SpellingRules.typoReplacement("von")),
      N.inFormSequence(1, ".+mal", "per")
        .directlyBefore(SemanticRules.timeUnit)
        .and(SpellingRules.typoReplacement("pro"))
    );
  }

  /**
   * Three cases where a preposition should be dropped. The first is "nach" after
   * "Erachtens"/"Wissens" that follows a possessive determiner ("meines Erachtens nach"). The
   * second is "im/am/in/an/ins" in front of an adverbial time form ending in "s" ("am abends").
   * The third is "für" attached to an oblique object of helfen, geben with an object, or "eine
   * Frage stellen", where the person should be dative instead.
   */
  private static NodePattern prepositionMisuse() {
    // Blanks whichever node the chain tagged "Prep", that is the "für" found in the third branch.
    NodeCorrector.Relative removePreposition = NodeCorrector.replace(NodePointer.marked("Prep"), "");
    return NodePattern.or(
      N.inFormSequence(1, "(Eracht|Wiss)ens", "nach")
        .withNeighbor(-1, N.withDependent("det", N.pos("PRO:POS.*")))
        .message("Häufiger Fehler: Die Präposition „nach“ ist überflüssig")
        .correct(NodeCorrector.replace("")),
      N.form("(" + String.join("|", GermanDateChecker.INSTANCE.dayNames) + "|sonnabend|spät|früh)?((nach|vor)?mittag|abend|nacht|morgen)s")
        .withDependent("case", N.form("[ia](ns?|m)").directlyBeforeHead()
          .message("Die Präposition „$_“ ist überflüssig")
          .correct(NodeCorrector.replace("")))
      , N.pos("VER.*").andOr(
            N.lemma("helfen"),
            N.lemma("geben").withDependent("obj"),
            N.lemma("stellen").withDependent("obj", N.lemma("Frage")))
          .noDependents("iobj")
          .noDependents("compound:prt|mark", N.afterHead())
          .noDependents("nsubj(:pass)?|expl", N.form("['`´’e]s"))
          .withDependent("obl", N.withDependent("case", N.form("für").markAs("Prep").beforeHead())
            .andNot(N.withPrevSibling(N.withHeadRelation("obj")))
            .andOr(
              N.pos("PRO:PER:AKK.*").directlyAfter(N.alreadyMarkedAs("Prep"))
                .noDependents("acl", N.afterHead())
                .and((node, match) -> {
                  // Maps the accusative pronoun to its dative. For example "für mich" becomes
                  // "mir", and "für ihn"/"für es" becomes "ihm". Any other form keeps its
                  // spelling.
                  String newPronoun = node.form().equals("Sie") ? "Ihnen" :
                    node.hasForm("mich") ? "mir" :
                      node.hasForm("dich") ? "dir" :
                        node.hasForm("ihn") || node.hasForm("es") ? "ihm" :
                          node.form();
                  // "uns" and "euch" have the same dative form, so only the preceding "für" is
                  // removed. This relies on the pronoun being directly after the tagged
                  // preposition.
                  if (node.hasForm("uns|euch")) {
                    match = match.withCorrector(NodeCorrector.removeNode(node.neighbor(-1)));
                  } else if (node.form().equals("sie")) {
                    // Accusative "sie" may be feminine singular or plural, so both "ihr" and
                    // "ihnen" are passed as replacements for the "für sie" span.
                    match = match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node, "ihr", "ihnen"));
                  } else {
                    // Replaces the two-token span "für" plus pronoun with the single dative
                    // pronoun. "für Sie" becomes "Ihnen" through the capitalised check above.
                    match = match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node, newPronoun));
                  }
                  return match;
                }),
              NodePattern.or(N.pos("EIG.*"), N.noPos(".*").label("PERSON"))
                .correct(removePreposition),
              SemanticRules.animate.andNot(N.withHead(N.lemma("geben")))
                .correct(NodeCorrector.inflect("SUB:DAT.*").join(removePreposition))
            ))
          .message("Die Präposition „für“ ist hier nicht nötig, da „$_“ an dieser Stelle Dativ erfordert")
    );
  }
  
  /**
   * Flags a fused preposition that governs nothing: it has no case relation and no dependents, or
   * it is "im" before "außerhalb"/"innerhalb". It is removed. The exclusions skip adverbial "am",
   * hyphen compounds, positions before a colon, ellipsis or closing quote, sentence-final
   * positions, capitalised tokens, tokens before a noun or number, subordinator uses and the "bis
   * zum Gehtnichtmehr" idiom.
   */
  private static NodePattern lonePreposition() {
    return AdjDeclination.anyFusedPreposition.andOr(N.noHeadRelation("case").noDependents(), N.inFormSequence(0, "im", "(au(ß|ss)|inn)erhalb"))
      .andNot(N.form("am").withHeadRelation("advmod").directlyBeforeHead())
      .andNot(N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
      .andNot(N.directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE).noSpaceBefore())
      .andNot(N.directlyBefore(NodePattern.or(CommonPatterns.colon, CommonPatterns.ellipsis, GermanTreePatterns.closingQuotation)))
      .andNot(CommonPatterns.skipForward(NodePattern.PUNCT, CommonPatterns.lastToken))
      .andNot(CommonPatterns.upperCase)
      .directlyBefore(NodePattern.not(NodePattern.or(N.pos("SUB.*"), CommonPatterns.withNumberLikeForm)))
      .noHeadRelation("mark")
      .andNot(N.withNeighbor(1, Capitalization.bisZumGehtNichtMehr))
      .correct(NodeCorrector.replace(""))
      .message("Diese Präposition scheint keinem Nomen zugeordnet zu sein");
  }

  /**
   * Rewrites a preposition plus "es" into the pronominal adverb. A following hyphen written
   * without a space, and upper-case text, are excluded.
   */
  private static NodePattern prepEs() {
      return N.form("es")
        .withDependent("case", N.form("au[fs]|an|bei|durch|in|für|mit|nach|neben|von|über").directlyBeforeHead()
          .and((prep, match) -> {
            // Prepositions starting with a vowel get the linking "r". For example "auf" becomes
            // "darauf", "in" becomes "darin" and "über" becomes "darüber", while "mit" becomes
            // "damit" and "bei" becomes "dabei".
            String replacement = prep.lowForm().matches("[aiü].+") ? "dar" + prep.lowForm() : "da" + prep.lowForm();
            return match.withCorrector(NodeCorrector.replaceNodes(prep, prep.neighbor(1), replacement));
          })
        )
        .andNot(N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
        .andNot(CommonPatterns.upperCase)
        .message("Das neutrale Personalpronomen „es“ steht normalerweise nicht nach Präpositionen");
  }

  /**
   * "statt" directly before a definite article. If the article opens a phrase that belongs to a
   * relative clause ("acl") on a noun, the pair becomes the relative "statt dessen" or "statt
   * deren". Otherwise it becomes the conjunction "stattdessen".
   */
  private static NodePattern stattDas() {
    return N.form("statt")
      .withHead("case", N.pos("ART:DEF.*").andOr(
          CommonPatterns.firstChildPhrase
            .withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withHead("acl", N.pos("SUB.*").markAs("Head")))
            .andOr(
              NodePattern.markedNodeMatches("Head", N.noPos(".*SIN:(MAS|NEU).*"))
                .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "statt deren")),
              N.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "statt dessen"))
             ).message("Meinten Sie ein Relativpronomen?"),
          NodePattern.not(N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withHeadRelation("acl")))
            .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "stattdessen"))
            .message("Meinten Sie die Konjunktion „stattdessen“?")
        ))
      .directlyBeforeHead();
  }

  /**
   * The node form must be parsable as an integer. It counts as future only when it is strictly
   * greater than the current calendar year.
   */
  private static boolean isFuture(Node node) {
    return Integer.parseInt(node.form()) > DateChecker.now().getYear();
  }

  /**
   * Swaps "seit" and "ab" by time direction. "seit" is replaced by "ab" with future references:
   * next weekday or month, "morgen"/"übermorgen", or a future year when the clause is in present
   * tense. "ab" is replaced by "seit" with past references: last weekday or month, "gestern" and
   * its variants.
   */
  private static NodePattern seitAb() {
    NodePattern inPresentClause = N.withHead(
      NodePattern.or(
        GermanTreePatterns.finiteVerb.noDependents("aux(:pass)?|cop")
          .pos(".*PRÄ.*").noPos(".*PRT.*"),
        N.withDependent("aux(:pass)?|cop", N.pos(".*PRÄ.*").noPos(".*PRT.*")
          .noDependents("aux(:pass)?|cop", N.pos(".*PRT.*")))
      )
      .andNot(N.withHead("conj", NodePattern.or(
        GermanTreePatterns.finiteVerb.pos(".*PRT.*").noDependents("aux(:pass)?|cop"),
        N.withDependent("aux(:pass)?|cop", N.pos(".*PRT.*"))
      )))
    );
    // The present-tense requirement applies only to the year branches. "seit nächstem Montag" is
    // flagged regardless of tense.
    return NodePattern.or(NodePattern.or(
      NodePattern.or(SemanticRules.dayOfWeek, GermanDateChecker.monthName)
        .withDependent("amod", N.lemma("nächst"))
      , N.form("(über)?morgen"),
      NodePattern.or(
        GermanDateChecker.year.and(NodePattern.custom(node -> isFuture(node))),
        N.form("jahr").withDependent("nmod", GermanDateChecker.year.and(NodePattern.custom(node -> isFuture(node))))
      ).and(inPresentClause)
    ).withDependent("case", N.form("seit").correct(NodeCorrector.replace("ab")))
      .message("Die Präposition „seit“ wird normalerweise verwendet, um einen Zeitraum in der Vergangenheit anzuzeigen")
    ,
      NodePattern.or(NodePattern.or(SemanticRules.dayOfWeek, GermanDateChecker.monthName)
            .withDependent("amod", N.lemma("letzte")),
        N.form("((vor)?vor|ehe)?gestern"))
        .withDependent("case", N.form("ab").correct(NodeCorrector.replace("seit")))
        .message("Die Präposition „ab“ wird normalerweise verwendet, um einen Zeitraum in der Zukunft anzuzeigen")
    
    );
  }

  /**
   * Padding spaces are needed because the hyphen is usually written without them. "25-30" becomes
   * "25 bis 30", not "25bis30".
   */
  private static final NodeCorrector.Relative hyphenToBis = NodeCorrector.replace(" bis ");

  /**
   * Fixes prepositions with clock times and weekdays. "in 14:30" becomes "um 14:30". "14 Uhr"
   * without a preposition gets "um " inserted. A hyphen in front of a bare "Uhr" number becomes "
   * bis ". "in Viertel nach drei" becomes "um". "im Montag" or "um Montag" becomes "am".
   */
  private static NodePattern missingPrepositionWithTime() {
    NodePattern wrongTimePrep = N.form("[ia][mn]");
    // Hours 00 to 23 with minutes that are multiples of five or exactly 59. "14:30" matches,
    // "14:32" does not, so only these forms are checked.
    return NodePattern.or(
      NodePattern.or(
        N.form("([01]\\d|2[0123]):([012345][05]|59)")
          .withDependent("case", wrongTimePrep.correct(NodeCorrector.replace("um")))
          .message(UM_WITH_TIME_MSG),

        N.form("uhr").withDependent("nummod", N.noDependents("case").markAs("Time"))
          .andOr(
            NodePattern.or(
              N.withDependent("punct", CommonPatterns.HYPHEN_LIKE_NODE.directlyBefore(N.alreadyMarkedAs("Time")).correct(hyphenToBis)),
              N.noDependents("case")
                .andNot(N.withHead("conj", N.withDependent("case")))
                .andNot(N.directlyBefore(NodePattern.or(CommonPatterns.HYPHEN_LIKE_NODE, N.form("bis"))))
                .correct(NodeCorrector.insertBefore(NodePointer.marked("Time"), "um "))
            ).message("Fehlt eine Präposition vor einer Zeitangabe?"),
            N.withDependent("case", wrongTimePrep.correct(NodeCorrector.replace("um")))
              .message(UM_WITH_TIME_MSG)
          ).andOr(N.noDependents(N.afterHead()), NodePattern.ROOT),

        N.form("viertel").withDependent("case", wrongTimePrep.correct(NodeCorrector.replace("um")))
          .andOr(
            N.inFormSequence(0, ".+", "vor|nach", "\\d\\d?|eins|zwei|drei|vier|fünf|sechs|sieben|acht|neun|zehn|elf|zwölf"),
            N.withDependent("appos", N.pos("ZAL").directlyAfterHead())
          ).message(UM_WITH_TIME_MSG)
      )
        .andOr(
          CommonPatterns.skipConjUp(N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound|dep", GermanTreePatterns.clause)),
          N.withDependent("cop").withDependent("case", N.directlyBefore("Time")),
          N.withHead("nmod|appos", N.withDependent("case", N.form("von").directlyBeforeHead())), // "Die Vorlesung von 12 bis 14 Uhr ist langweillig"
          N.ROOT.form("Uhr").withDependent("case", wrongTimePrep)
        ),
      SemanticRules.dayOfWeek.withHead(GermanTreePatterns.clause)
        .noDependents("appos|flat|[an]mod")
        .withDependent("case", N.form("i[mn]|um").correct(NodeCorrector.replace("am")))
        .message("Mit Wochentagen wird normalerweise die Präposition „am“ verwendet")
    );
  }

  /**
   * Replaces a range hyphen after "von" or "zwischen". "von 25-30" becomes "von 25 bis 30". When
   * the tagged case word is "zwischen", the hyphen becomes " und " instead, as in "zwischen 25 und
   * 30". The hyphen must join single letters, numbers of up to ten digits, or two geo-political
   * names after "zwischen".
   */
  private static NodePattern missingPrepositionInRange() {
    String hyphenOrDash = "[-—–]";
    // Tags the "von"/"zwischen" word as "Case", so the final choice between "und" and "bis" can
    // inspect it.
    NodePattern withDependentVonOrZwischen = N.withDependent("case", N.form("von|zwischen").directlyBeforeHead().markAs("Case"));
    NodePattern geoPoliticalEntity = N.label("GEO_POLITICAL_ENTITY");
    NodePattern messageBis = N.message("Verwenden Sie „bis“, um eine Spanne anzugeben");
    NodePattern zwischen = N.form("zwischen");
    // Matches day-number spans such as "3.-5" at the start of the text after "vom".
    Pattern hyphenPattern = Pattern.compile("\\d{1,2}\\.-\\d{1,2}");
    return NodePattern.or(
      CommonPatterns.HYPHEN_LIKE_NODE.directlyBeforeHead().markAs("Hyphen")
        .withHead(N.withHead("flat|nmod|conj", N.directlyBefore(N.alreadyMarkedAs("Hyphen"))
            .andOr(
              withDependentVonOrZwischen,
              N.directlyAfterHead().withHead("appos", withDependentVonOrZwischen)
            )))
        .andOr(
          N.inFormSequence(1, "[A-Za-z]", hyphenOrDash, "[A-Za-z]"),
          N.inFormSequence(1, "\\d{1,10}", hyphenOrDash, "\\d{1,10}") // "25-30"
            .andOr(
              N.withNeighbor(-1, N.directlyAfterHead()),
              N.withNeighbor(-2, zwischen)
            ),
          NodePattern.or(CommonPatterns.HYPHEN_LIKE_NODE, CommonPatterns.DASH_NODE)
            .directlyBefore(geoPoliticalEntity)
            .directlyAfter(geoPoliticalEntity.directlyAfter(zwischen)) // "Zwischen Bosnien — Herzegowina liegt Kroatien."
        ).andOr(
          NodePattern.markedNodeMatches("Case", zwischen)
            .message("Verwenden Sie „und“, um eine Beziehung zwischen zwei Begriffen auszudrücken")
            .correct(NodeCorrector.replace(" und ")),
          messageBis.correct(hyphenToBis)
        ),
      messageBis.form("vom")
        .directlyBefore(N.form("\\d{1,2}\\.?"))
        .and((node, match) -> {
          // Reads raw text from the token after "vom", because the tokenizer may not split "3.-5."
          // into the tokens the tree patterns expect.
          int start = node.neighbor(1).startOffset();
          String text = node.tree().text().substring(start);
          Matcher matcher = hyphenPattern.matcher(text);
          // lookingAt anchors the match at the first character, so text that does not begin with
          // the span is rejected.
          if (!matcher.lookingAt()) {
            return null;
          }
          int end = matcher.end();
          String hyphenText = text.substring(0, end);
          // Splits at the hyphen. "3.-5" becomes "3. bis 5", and only that many characters are
          // replaced, so a trailing dot stays in the text.
          String hyphenTextClean = hyphenText.replaceAll("(.*)-(.*)", "$1 bis $2");
          return match.withCorrector(NodeCorrector.rawReplace(start, start + end, hyphenTextClean));
        })
    );
  }

  /**
   * Nodes labelled as geo-political entities, used by the genitive and place-name branches.
   */
  static final NodePattern geo = N.label("GEO_POLITICAL_ENTITY");

  /**
   * Corrects prepositions with place names. Island states get "auf". Article-less country or city
   * names get "nach". Countries with a feminine or plural article get "in" plus the article "die".
   * A geo name placed after a person gets "von" or a genitive "s".
   */
  private static NodePattern prepositionChoiceWithToponyms() {
    NodePattern wrongPrepositions = N.form("auf|zu[mr]?");
    // Alternative to "von ": append "s" to form the genitive. When the name has "flat" parts, the
    // last part receives the "s".
    final NodeCorrector.Relative addEs = NodeCorrector.insertAfter("s");
    return NodePattern.or(
      needAufWithIslandCountry.withDependent("det").withDependent("case", N.markAs("Prep")).and((country, match) -> {
        // The case dependent was tagged "Prep" just before this lambda, so getMarkedNode can rely
        // on it.
        Node prep = match.getMarkedNode("Prep");
        // Target features are neuter plural accusative, the form required after directional "auf"
        // with these plural names.
        var form = new AgreementSet.InflectedForm(
          AgreementSet.Gender.NEU, AgreementSet.Number.PLU, Case.AKK, AdjDeclination.fromNPHead(country), AgreementSet.Person.P3);
        AgreementSet objSet = AgreementSet.create(country);
        // When no agreement set can be built for the name, the whole match is rejected instead of
        // offering an uninflected correction.
        if (objSet == null) {
          return null;
        }
        // Collects one corrector per dependent that must change, such as the article, and joins
        // them with the preposition swap.
        Map<Node, NodeCorrector> correctors = objSet.imposeFeatures(form, true);
        return match.withCorrector(NodeCorrector.replace(prep, "auf ").join(NodeCorrector.joinAll(correctors.values())))
          .withReportedNodes(country.phraseStart(), country)
          .withMessage("Mit Namen von Inselstaaten wird normalerweise die Präposition „auf“ verwendet");
      }),
      geo.pos("(EIG|SUB).*").withHead("appos", SemanticRules.animate.noLabel(".*")).directlyAfterHead()
        .message("Bei geografischen Namen ohne Artikel wird der Genitiv durch die Präposition „von“ oder das Anhängen von „-s“ gebildet")
        .correct(NodeCorrector.insertBefore("von "))
        .andOr(
          N.withDependent("flat", CommonPatterns.lastChildPhrase.and(geo).correct(addEs)),
          N.correct(addEs)
        ),
      NodePattern.or(
          Articles.countryNeutralNoArticle.noDependents("amod|det")
           .withDependent("case", NodePattern.or(wrongPrepositions, N.form("i[mn]?")).markAs("Prep").correct(NodeCorrector.replace("nach")))
           .message("Mit dem Namen dieses Landes wird normalerweise die Präposition „nach“ verwendet"),
          NodePattern.or(Articles.countryFeminineArticle,
              Articles.countryPluralArticle.andNot(N.form("Bahamas|Far(ö|oe)ern?|Komoren|Malediven|Marshallinseln|Philippinen|Salomonen|Seychellen")))
           .withDependent("det", N.markAs("Det"))
           .withDependent("case", NodePattern.or(wrongPrepositions, N.form("nach")).markAs("Prep").correct(
             NodeCorrector.replace("in").join(NodeCorrector.replace(NodePointer.marked("Det"), "die"))
           ))
           .message("Mit dem Namen dieses Landes wird normalerweise die Präposition „in“ verwendet"),
          SemanticRules.cityName.withDependent("case", NodePattern.or(wrongPrepositions, N.form("i[mn]?"))
            .markAs("Prep").correct(NodeCorrector.replace("nach")))
            .andOr(
              N.withHead(NodePattern.not(N.lemma("gehen"))),
              NodePattern.markedNodeMatches("Prep", NodePattern.not(N.form("zu[mr]?")))
            ).message("Mit Stadtnamen wird normalerweise die Präposition „nach“ verwendet")
        ).withHead(goToHead.noDependents("xcomp|i?obj")
           .andOr(
             NodePattern.not(CommonPatterns.severalDependents("obl")),
             NodePattern.markedNodeMatches("Prep", NodePattern.not(N.form("i[mn]?")))
           ))
    );
  }

  /**
   * Place types that take "in" rather than "nach": countries with a feminine or plural article,
   * and unlabelled common place nouns.
   */
  private static final NodePattern countryFemOrNoun =
    NodePattern.or(Articles.countryFeminineArticle, GermanValences.ort.pos("SUB.*").noLabel(".*"), Articles.countryPluralArticle);

  /**
   * Inserts or replaces prepositions that the head demands. The first branch uses the head's
   * valence list to add a missing preposition. Further branches cover organisation names with
   * "zu", location arguments without a preposition, "warten auf", "bitten/sich handeln um",
   * "teilnehmen an" and "nach Hause".
   */
  private static NodePattern prepositionChoiceWithVerbalHead() {
    NodePattern an = N.form("a[nm]");
    // Objects that "beschweren" may take directly, excluding it from the missing-preposition
    // branch.
    NodePattern beschwerenPhysicalNouns = NodePattern.or(
        N.lemma(".*(Haar|Magen|Kleidung)"),
        baggageNouns, windDrivenObjects, coverings, communicationNouns, paperObjects, AgreementSet.bodyParts);
    return NodePattern.or(
      // an object that fits no direct argument of the head's valences gets the prepositions of its prepositional arguments
      N.pos("(SUB|EIG|PRO).*").markAs("Obj")
        .andOr(
          N.withHeadRelation("i?obj"),
          N.withHeadRelation("xcomp").noDependents(".*")
        ).noDependents("case")
        .andNot(SemanticRules.durableNoun)
        .withHead(NodePattern.custom((node, match) -> {
          // Valences of the head, the verb whose object is being checked.
          List<Valence> valences = GermanValences.get(node);
          Node obj = match.findMarkedNode("Obj");
          // Without a tagged object no corrector can be built, so the candidate is dropped.
          if (obj == null) {
            return null;
          }
          // Argument codes that the object could already satisfy directly. They are extended below
          // by reflexive and animacy variants, so "sich" or a person is not reported for a verb
          // that lists those codes.
          Set<String> possibleObjArguments = new HashSet<>(Arrays.asList("A", "D"));
          if (ReflexivePronouns.accReflexivPronomen.matches(obj)) {
            possibleObjArguments.add("refl");
          }
          if (ReflexivePronouns.datReflexivPronomen.matches(obj)) {
            possibleObjArguments.add("DRefl");
          }
          // Animacy decides whether the inanimate or the animate variant is accepted. Exactly one
          // of them is added.
          if (!SemanticRules.animate.matches(obj)) {
            possibleObjArguments.add("A:Inanim");
          }
          if (SemanticRules.animate.matches(obj)) {
            possibleObjArguments.add("A:Anim");
          }
          // Reports only when the head has valences and none accepts the object directly. An
          // unknown verb, with an empty list, is never reported.
          if (!valences.isEmpty() && !valences.stream().anyMatch(as -> as.hasAnyArgument(possibleObjArguments))) {
            List<GermanValences.NominalArgument> prepositionalArguments = new ArrayList<>();
            for (Valence as : valences) {
              prepositionalArguments.addAll(
                StreamEx.of(as.arguments).select(GermanValences.NominalArgument.class).filter(arg -> arg.preposition != null).toList());
            }
            // Every valence lacks a prepositional argument, so no suggestion can be made.
            if (prepositionalArguments.isEmpty()) {
              return null;
            }
            // Removes equal arguments that come from different valences, so the same preposition
            // is not offered twice.
            prepositionalArguments = prepositionalArguments.stream().distinct().toList();
            List<NodeCorrector> resultCorrectors = new ArrayList<>();
            for (GermanValences.NominalArgument prepArgument : prepositionalArguments) {
              // Gender, number and person come from the object's POS tag. Gender falls back to ALG
              // and number falls back to plural when no singular tag is present.
              var gender = obj.hasPos(".*FEM.*") ? AgreementSet.Gender.FEM :
                obj.hasPos(".*MAS.*") ? AgreementSet.Gender.MAS :
                obj.hasPos(".*NEU.*") ? AgreementSet.Gender.NEU : AgreementSet.Gender.ALG;
              // The case comes from the valence argument, so the object phrase is re-inflected to
              // the case that the inserted preposition governs.
              var number = obj.hasPos((".*SIN.*")) ? AgreementSet.Number.SIN : AgreementSet.Number.PLU;
              var person = obj.hasPos(".*:1.*") ? AgreementSet.Person.P1 : obj.hasPos(".*:2.*") ? AgreementSet.Person.P2 : AgreementSet.Person.P3;
              var form = new AgreementSet.InflectedForm(gender, number, prepArgument.caze, AdjDeclination.fromNPHead(obj), person);
              // A single object that cannot form an agreement set cancels all suggestions, even
              // those already built.
              AgreementSet objSet = AgreementSet.create(obj);
              if (objSet == null) return null;
              Map<Node, NodeCorrector> correctors = objSet.imposeFeatures(form, true);
              // Inserts at the phrase start, so a determiner or adjectives follow the preposition:
              // "die Arbeit" becomes "mit der Arbeit".
              NodeCorrector prepCorrector = NodeCorrector.insertBefore(obj.phraseStart(), prepArgument.preposition + " ");
              resultCorrectors.add(prepCorrector.join(NodeCorrector.joinAll(correctors.values())));
            }
            // A separable particle is prefixed to name the full verb. "hörst ... auf" with lemma
            // "hören" yields "aufhören".
            var particle = node.findSingleDependent("compound:prt");
            // With zero or several lemma readings, or a head that is not a verb, the message falls
            // back to "Der Kontext".
            String verbLemma = node.hasPos("VER.*") && node.lemmaReadings().size() == 1 ?
              (particle != null ? particle.lowForm() : "") + node.lemmaReadings().get(0) : null;
            String message = (verbLemma != null  ? "Das Verb „" + verbLemma + "“" : "Der Kontext") + " erfordert eine Präposition";
            return match.withCorrectors(resultCorrectors).withReportedNodes(obj.phraseStart(), obj).withMessage(message);
          }
          // The object fits a direct argument of at least one valence, so nothing is reported.
          return null;
        }).andNot(N.withDependent("mark", N.form("zu")).withDependent("aux"))
        .andNot(N.lemma("beschweren").withDependent("obj", NodePattern.or(N.form("nix|es|das|dies"), beschwerenPhysicalNouns))
          .noDependents("obl", N.withDependent("case", N.form("beim?")))
          .noDependents("expl:pv"))
      ),
      N.label("ORGANIZATION").noDependents("det.*").andOr(
          N.withDependent("case", N.form("nach").correct(NodeCorrector.replace("zu"))),
          N.noDependents("case").withHead(N.lemma("gehen").noDependents("obl")).withPhraseStart(N.correct(NodeCorrector.insertBefore("zu ")))
        )
        .withHead("ob[jl]|xcomp", goToHead.noDependents("iobj").and(NodePattern.not(CommonPatterns.severalDependents("obl"))))
        .message("Mit den Namen von Organisationen wird normalerweise die Präposition „zu“ verwendet"),
      NodePattern.or(
        N.pos("VER.*").withDependent("obl|i?obj|dep|xcomp", GermanValences.ort.markAs("Ort")
            .noDependents("case|punct")
            .andNot(N.withDependent("amod", geo.withDependent("case")))
        ).and((node, match) -> {
          // The location argument has neither a preposition nor punctuation. It is tagged "Ort" by
          // the enclosing pattern.
          Node ort = match.getMarkedNode("Ort");
          List<Valence> valences = GermanValences.get(node);
          if (valences.isEmpty()) {
            return null;
          }
          // Only the three location argument codes "nachA:Ort", "ausD:Ort" and "inA:Ort" are
          // looked for.
          boolean hasNach = valences.stream().anyMatch(as -> as.hasAnyArgument(Set.of("nachA:Ort")));
          boolean hasAus = valences.stream().anyMatch(as -> as.hasAnyArgument(Set.of("ausD:Ort")));
          boolean hasIn = valences.stream().anyMatch(as -> as.hasAnyArgument(Set.of("inA:Ort")));
          if (!hasNach && !hasAus && !hasIn) {
            return null;
          }
          List<String> prepositions = new ArrayList<>();
          if (hasNach) {
            // Places of the in-type never get "nach". For them, "in" is added below when the verb
            // also allows it.
            prepositions.add(countryFemOrNoun.matches(ort) ? "" : "nach ");
          }
          if (hasAus) {
            prepositions.add("aus ");
          }
          if (hasIn && countryFemOrNoun.matches(ort)) {
            prepositions.add("in ");
          }
          if (prepositions.isEmpty()) {
            return null;
          }
          // Each candidate preposition is added as a separate corrector, so the user can choose
          // between alternatives such as "nach" and "aus".
          for (String preposition : prepositions) {
            match = match.withCorrector(NodeCorrector.insertBefore(ort.phraseStart(), preposition));
          }
          return match;
        }),
        N.lemma("warten").withDependent("obj", N.noDependents("case").andOr(
            N.lemma("Abend|Ankunft|Antwort|Auftritt|Beginn|Brief|Ende|Fall|Flug|Mal|Morgen|Nacht|Reise|Rettung|Tag|Wieder(kehr|sehen)|.+(keit|ung)"),
            SemanticRules.dayOfWeek,
            GermanDateChecker.monthName
          ).withPhraseStart(N.correct(NodeCorrector.insertBefore("auf "))))
      ).message("Das Verb „$_“ in diesem Kontext erfordert eine Präposition"),
      NodePattern.or(
        N.lemma("handeln")
          .withDependent("nsubj|expl", N.form("es"))
          .withDependent("obj", N.form("sich")),
        N.lemma("bitten").withDependent("obj").noDependents("[xc]comp")
      ).noDependents("ob[lj]", N.withDependent("case", N.form("um")))
        .noDependents("advmod", N.form("darum"))
        .withDependent("obl", N.withDependent("case", N.form("i[mn]").correct(NodeCorrector.replace("um"))))
        .message("Das Verb „$_“ in diesem Kontext erfordert die Präposition „um“"),
      N.lemma("nehmen").withDependent("compound:prt", N.form("teil").markAs("Prefix"))
          .noDependents("ob[lj]", NodePattern.or(N.form("daran"), N.withDependent("case", an)))
        .withDependent("obl", N.before("Prefix").withDependent("case", NodePattern.not(an).includeIntoReport()
          .andOr(
            N.withHead(N.pos("SUB:DAT:SIN:(NEU|MAS)")).correct(NodeCorrector.replace("am")),
            N.correct(NodeCorrector.replace("an"))
    ))).message("Das Verb „teilnehmen“ erfordert die Präposition „an“"),
      N.form("Hause")
        .withHead(
          "obl",
          NodePattern.not(CommonPatterns.severalDependents("obl"))
            .lemma("fahren|kommen|gehen")
            .noDependents("compound:prt")
        )
        .withDependent("case", N.noForm("nach").and(SpellingRules.typoReplacement("nach"))
    )
  );
  }

  /**
   * Fixes three phrase types. "bei(m) Bedarfsfall" offers either "im Bedarfsfall" or "bei Bedarf".
   * "Achtung für" becomes "Achtung vor". "Ausbildung" followed by a job title without a
   * preposition gets "zum" or "zur". "an" with website nouns becomes "auf" under verbs of finding,
   * showing or storing.
   */
  private static NodePattern prepositionChoiceInSpecificPhrases() {
    // A job already preceded by "zu", "zum", "zur" or "als" needs no fix, so such jobs are
    // excluded.
    NodePattern prep = N.withDependent("case", N.form("zu([rm])?|als"));
    // The job node is tagged "Job", and the custom corrector below reads it to choose the
    // contracted article.
    NodePattern jobNoPrep = SemanticRules.job.andNot(prep).markAs("Job");
    // The website noun must be an oblique argument of one of these verbs, or of "verfügbar sein",
    // and have "an" as its case dependent.
    NodePattern withSpecificHeadAndCaseAnCorrectToAuf =
      N.withHead("obl", NodePattern.or(
        N.lemma("finden|suchen|sehen|lesen|stehen|(an)?zeigen|sein|speichern|anlegen|veröffentlichen"),
        N.form("verfügbar").withDependent("cop", N.lemma("sein"))
      )).and(N.withDependent("case", N.form("an").correct(NodeCorrector.replace("auf"))));

    // Both correctors are attached, so the user sees both the singular-case phrase and the general
    // phrase as alternatives.
    return NodePattern.or(
      N.inFormSequence(0, "beim?", "Bedarfsfall")
        .message("Verwenden Sie „im Bedarfsfall“ für Einzelfälle und „bei Bedarf“ für allgemeine Fälle")
        .correct(NodeCorrector.replace("im"))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "bei Bedarf")),

      N.form("Achtung")
        .withDependent("case|det", N.pos("(ART|PRP|ADV:MOD).*"))
        .withDependent("nmod", N.withDependent("case", N.form("für").correct(NodeCorrector.replace("vor"))))
        .message("Standardsprachlich wird nach „$_“ die Präposition „vor“ verwendet"),

      N.form("Ausbildung(s(platz(es)?|stelle))?")
        .andOr(
          N.withHead("compound", jobNoPrep),
          N.withDependent("appos|nmod", NodePattern.or(
            jobNoPrep.noDependents("compound", prep),
            N.inFormSequence(0, "[A-Z]+", "-").withNeighbor(2, jobNoPrep).andNot(prep)
              .andOptionally(N.withNeighbor(-2, N.inFormSequence(0, ".*", "-")
                .withDependent("case", N.markAs("Case"))
                .andNot(prep)))))
        ).message("Berufsbezeichnungen nach „$_“ brauchen die Präposition „zu“")
        .and(NodePattern.custom((node, match) -> {
          // Set only when a hyphenated abbreviation before the job carried a case dependent. It is
          // null otherwise, which findMarkedNode permits.
          Node caseNode = match.findMarkedNode("Case");
          Node job = match.getMarkedNode("Job");
          // A nominalised adjective carries no fixed gender, so both "zur" and "zum" are offered
          // after "Ausbildung".
          if (job.hasPos("SUB:.*ADJ")) {
            return match.withCorrector(NodeCorrector.insertAfter(node, " zur"))
              .withCorrector(NodeCorrector.insertAfter(node, " zum"));
          }
          // Feminine job nouns take "zur". All others take "zum", for example "Ausbildung zum
          // Koch".
          String replacement = job.hasPos("SUB:.*FEM") ? " zur" : " zum";
          // Replaces the wrong existing case word when there is one. Otherwise the contraction is
          // inserted directly after the "Ausbildung" node.
          if (caseNode != null) {
            return match.withCorrector(NodeCorrector.replace(caseNode, replacement));
          }
          return match.withCorrector(NodeCorrector.insertAfter(node, replacement));
        })),

      N.lemma("Webse?ite|Homepage").andOr(
        withSpecificHeadAndCaseAnCorrectToAuf,
        N.directlyAfter(CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, N.markAs("Head")))
          .withHead("appos|flat", N.pos(".*GEN.*").alreadyMarkedAs("Head").and(withSpecificHeadAndCaseAnCorrectToAuf))
      ).message("Verwenden Sie „auf“, wenn es um Inhalte geht")
    );
  }
}
