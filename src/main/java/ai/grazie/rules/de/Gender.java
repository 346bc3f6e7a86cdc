/*
 * Builds the German inclusive-language style rules as patterns over dependency-parsed sentences,
 * each pairing a match condition with a message and text correctors. rules() wires each pattern
 * method into a rule, and the pattern methods share static building blocks such as
 * nonGenderNeutralPlural, isReallyPlural and the gender-symbol forms. The gender-style rule reads
 * the GENDERN_STYLE parameter: with a concrete style each matched form is rewritten through
 * forceGendernStyle, while the value "consistently" feeds consistency.record patterns of the
 * shared ConsistencyChecker. That checker is used again by the rule's checkDocument over the whole
 * document and builds per-node corrections in correctStyle.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.document.ConsistencyChecker;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Rules related to gendered language
 */
class Gender {
  private static final String IMPERSONAL_PRONOUNS_MESSAGE = "Bevorzugen Sie geschlechtsneutrale Pronomen";
  private static final String MAN_CLAUSE_MESSAGE = "In manchen Stilen gilt „man“ als informell, distanzierend oder nicht inklusiv; bevorzugen Sie konkrete Namen oder neutrale Formulierungen";
  private static final String JOB_TITLES_MESSAGE = "Die Pluralformen „…männer“ und „…frauen“ sind nicht geschlechtsneutral";
  private static final String GROUP_DESCRIPTION_MSG = "Bevorzugen Sie geschlechtsneutrale Schreibweisen";
  private static final String GENDER_RELATED_WORDS_MESSAGE = "Bevorzugen Sie geschlechtsneutrale Begriffe";
  private static final String NON_INCLUSIVE_JOB_DESCRIPTION_MESSAGE = "Verwenden Sie die inklusive Schreibweise „m/w/d“ in Stellenausschreibungen";
  private static final String GENDERN_STYLE_MESSAGE = "Verwenden Sie konsequent eine bestimmte geschlechtsneutrale Schreibweise";
  private static final String FALSE_GENDER_ENDING_MSG = "Dieses Wort ist geschlechtsneutral";

  /**
   * Regex alternation over whole token forms, used in inFormSequence to recognise pairs such as
   * "Feuerwehrmänner und Feuerwehrfrauen"; "/" and "&" are separate tokens, and "bzw" has no
   * period because the period is its own token.
   */
  static final String coordinatingConjunctions = "und|oder|/|sowie|plus|bzw|beziehungsweise|&";
  /**
   * Matches a nominative singular first name by its POS tag, so that "Mädchenname" next to a given
   * name is left alone.
   */
  private static final NodePattern firstNameInNom = NodePattern.N.pos("EIG:NOM:SIN:.+:VOR");
  /**
   * Plurals formed with an umlaut, such as "Ärzte" or "Anwälten"; their lemma lacks the umlaut, so
   * groupDescriptions derives the root from the form instead of the lemma.
   */
  private static final NodePattern umlautFormationNonGenderNeutralPlural
    = NodePattern.N.form("(anw[äa]lt|ärzt|köch)en?");

  /**
   * Nouns with a participle alternative (Besucher → Besuchende); the leading ".*" admits compounds
   * such as "Busfahrer", and the optional "n" admits dative plurals.
   */
  private static final NodePattern possibleGenderNeutralPtcpReplacement
    = NodePattern.N.form(".*(anwender|arbeiter|berater|besucher|bewerber|bewohner|einwohner|erzieher|fahrer|forscher|" +
                         "lehrer|leser|nutzer|pfleger|spieler|teilnehmer|mieter|zu(hörer|schauer)|übersetzer)n?");

  /**
   * Union of every plural the group-description rule may flag: exact forms, suffix lists ending in
   * "-en" or "-er(n)", the umlaut plurals and the participle candidates.
   */
  private static final NodePattern nonGenderNeutralPlural = NodePattern.or(
    NodePattern.N.form("kunden|(ingenieur|sekretär|redakteur|friseur)en?|nachbarn"),
    NodePattern.N.formSuffix("((f|ph)otogra(f|ph)|administrator|aktivist|architekt|artist|assistent|autor|biolog|dozent|ethnolog|expert|jurist|" +
                             "kolleg|komponist|korrespondent|laborant|logopäd|meteorolog|philosoph|politolog|polizist|professor|pädagog|restaurator|" +
                             "student|technolog|therapeut)en|" +
                             "(apotheker|betreuer|bildner|buchhalter|bäcker|bürger|darsteller|designer|dolmetscher|elektroniker|entwickler|gärtner|" +
                             "händler|künstler|manager|mechaniker|physiker|politiker|priester|programmierer|schüler|siedler|sportler|statistiker|" +
                             "sänger|techniker|tänzer|verkäufer|wissenschaftler)n?"
    ),
    umlautFormationNonGenderNeutralPlural, possibleGenderNeutralPtcpReplacement
  );

  /**
   * True when the node has no determiner or possessive dependent; getPtcpGenderCorrector uses this
   * to choose between strong and weak participle endings.
   */
  private static final NodePattern noDet = NodePattern.N.noDependents("det(:poss)?");
  /**
   * Marks the relative pronoun of an attached relative clause by its role (subject, bare object,
   * prepositional object), so falseGenderEnding can re-inflect it to agree with the corrected
   * noun.
   */
  private static final NodePattern relativeClauseDependents = NodePattern.N.withDependent("acl", NodePattern.N.markAs("Relative clause head")
    .andOr(
      // Relative pronoun as subject
      NodePattern.N.withDependent("nsubj.*", NodePattern.N.lemma("der").markAs("Relative clause subject")),
      // Relative pronoun as object without preposition
      NodePattern.N.withDependent("obj", NodePattern.N.lemma("der").noDependents("case").markAs("Relative clause object")),
      // Relative pronoun governed by a preposition
      NodePattern.N.withDependent("obl|iobj", NodePattern.N.lemma("der").withDependent("case").markAs("Relative clause prep object"))
    ));

  /**
   * Turns a singular masculine pronoun into its plural counterpart: "er"/"ihn" → "sie", "ihm" →
   * "ihnen", and possessives keep their ending, e.g. "seinem" → "ihrem", "seine" → "ihre"; other
   * forms come back unchanged because replaceFirst finds nothing.
   */
  private static String replaceAmbiguousNode(Node node) {
    return switch (node.lowForm()) {
      case "er", "ihn" -> "sie";
      case "ihm" -> "ihnen";
      default -> node.lowForm().replaceFirst("sein(e[mnrs]?)?", "ihr$1");
    };
  }

  /**
   * Returns the fixed list of rule objects; each rule gets an id, title, description, a pattern
   * supplier from this class and examples, and MAN_CLAUSES and GROUP_DESCRIPTIONS call
   * disableByDefault.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule("Style.IMPERSONAL_PRONOUNS", "Inklusive Anwendung von geschlechtsbezogenen Indefinitpronomen",
        "Verwenden Sie Indefinitpronomen, die keine Hinweise auf das Geschlecht geben.",
        "https://www.wien.gv.at/medien/service/medienarbeit/richtlinien/leitfaden-gender/praxis-beispiele.html",
        Gender::impersonalPronouns,
        new Example("<b>Keiner</b> kann etwas dafür.", "<b>Niemand</b> kann etwas dafür.")
      ).styleFlavor(StyleFlavor.Inclusivity),

      new Rule.PatternRule("Style.MAN_CLAUSES", "Anwendung von man-Indefinitpronomen",
        "Vermeiden Sie das nicht geschlechtergerechte Indefinitpronomen „man“.",
        "https://www.wien.gv.at/medien/service/medienarbeit/richtlinien/leitfaden-gender/praxis-beispiele.html",
        Gender::manSentences,
        new Example("<b>Man</b> sollte überlegen, ob das neue Gerät wirklich benötigt wird.")
      ).disableByDefault().styleFlavor(StyleFlavor.Inclusivity),


      new Rule.PatternRule("Style.FALSE_GENDER_ENDING", "Falsche Anwendung von geschlechtergerechter Sprache",
        "Geschlechtsneutrale Wörter brauchen keine weibliche Endung.",
        "https://www.duden.de/rechtschreibung/Erstsemester",
        Gender::falseGenderEnding,
        new Example("<b>Die Erstsemesterin</b> war hübsch.", "<b>Das Erstsemester</b> war hübsch.")
      ).styleFlavor(StyleFlavor.Inclusivity),

      new Rule.PatternRule("Style.GROUP_DESCRIPTIONS", "Geschlechtsbezogene Berufs- oder Gruppenbezeichnungen",
        "Verwenden Sie geschlechtsneutrale Berufs- und Gruppenbezeichnungen.",
        "https://www.duden.de/rechtschreibung/Kaufmann",
        Gender::groupDescriptions,
        new Example("Viele <b>Feuerwehrmänner</b> waren im Einsatz.", "Viele <b>Feuerwehrleute</b> waren im Einsatz."),
        new Example("Morgen kommen die <b>Putzfrauen</b>.", "Morgen kommen die <b>Reinigungskräfte</b>."),
        new Example("Alle <b>Besucher</b> haben Folgendes zu beachten.", "Alle <b>Besuchenden</b> haben Folgendes zu beachten.")
      ).disableByDefault().styleFlavor(StyleFlavor.Inclusivity).coveringLTRules(
        "MAENNER_VS_LEUTE", "PUTZFRAU"
      ),

      new DocumentRule.PatternRule("Style.GENDERN_STYLE", "Einheitliche Verwendung von geschlechtsneutralen Formen",
        """
          Verwenden Sie die Genderschreibweise konsequent.
          Das Gendersternchen betont Geschlechtervielfalt.
          Für Screenreader ist der Doppelpunkt am besten geeignet.
          Unabhängig davon, für welche Schreibweise Sie sich entscheiden, sollten Sie ihn durchgängig anwenden.
          """,
        "https://www.duden.de/sprachwissen/sprachratgeber/Geschlechtergerechter-Sprachgebrauch",
        Gender::gendernStyle,
        new Example("Alle <b>BesucherInnen</b> haben Folgendes zu beachten. (Gendersternchen)",
                    List.of("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Gendersternchen)"),
                    Map.of(GermanParameters.GENDERN_STYLE, "star")),
        new Example("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Gender-Gap)",
                    List.of("Alle <b>Besucher_innen</b> haben Folgendes zu beachten. (Gender-Gap)"),
                    Map.of(GermanParameters.GENDERN_STYLE, "gap")),
        new Example("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Doppelpunkt)",
                    List.of("Alle <b>Besucher:innen</b> haben Folgendes zu beachten. (Doppelpunkt)"),
                    Map.of(GermanParameters.GENDERN_STYLE, "colon")),
        new Example("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Binnen-I)",
                    List.of("Alle <b>BesucherInnen</b> haben Folgendes zu beachten. (Binnen-I)"),
                    Map.of(GermanParameters.GENDERN_STYLE, "innerI")),
        new Example("Alle <b>Besucher*innen</b> haben Folgendes zu beachten. (Schrägstrich)",
                    List.of("Alle <b>Besucher/innen</b> haben Folgendes zu beachten. (Schrägstrich)"),
                    Map.of(GermanParameters.GENDERN_STYLE, "slash"))) {
        // Enabled by default only for clients supporting metadata-based document analysis
        @Override
        public boolean isEnabledByDefault(RuleClient client) {
          return client.supportsMetadataBasedDocumentAnalysis();
        }

        @Override
        public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
          // Passes the analyzed sentences, this rule and the message to the shared consistency
          // instance defined below, whose record patterns and correctStyle belong to the same
          // object.
          return MatchingResult.from(consistency.checkConsistency(sentences, this, GENDERN_STYLE_MESSAGE));
        }
      }.styleFlavor(StyleFlavor.Inclusivity).disableByDefault(),

      new Rule.PatternRule("Style.GENDER_RELATED_WORDS", "Anwendung von geschlechtsbezogenen Wörtern",
        "Verwenden Sie geschlechtsneutrale Wörter.",
        "https://www.duden.de/rechtschreibung/Maedchenname",
        Gender::genderRelatedWords,
        new Example("Das dauert geschätzt sechs <b>Mannstunden</b>.", "Das dauert geschätzt sechs <b>Personenstunden</b>."),
        new Example("Der <b>Mädchenname</b> meiner Stiefmutter ist Müller.", "Der <b>Geburtsname</b> meiner Stiefmutter ist Müller.")
      ).styleFlavor(StyleFlavor.Inclusivity),

      new Rule.PatternRule("Style.NON_INCLUSIVE_JOB_DESCRIPTION", "Nicht inclusive Schreibweise",
        "Verwenden Sie inklusive Schreibweisen für Stellenangebote.",
        "https://de.wikipedia.org/wiki/Divers#Genderneutrale_Stellenausschreibung",
        Gender::nonInclusiveDescription,
        new Example("Wir suchen Zimmerer (<b>m/w</b>).", "Wir suchen Zimmerer (<b>m/w/d</b>).")
      ).styleFlavor(StyleFlavor.Inclusivity)
    );
  }

  /**
   * Flags a lone "keiner/keinem/keinen" (→ niemand…) or "jeder/jedem/jeden" (→ alle/allen); the
   * regex "keine[rmn]" needs a final r, m or n, so plain "keine" or "jede" never match.
   */
  private static NodePattern impersonalPronouns() {
    // A form of "sein" used as a possessive: either attached as det/det:poss or itself carrying a
    // determiner.
    NodePattern possessivePronoun = NodePattern.N.form("sein(e[mnrs]?)?")
      .andOr(
        NodePattern.N.withHeadRelation("det(:poss)?"),
        NodePattern.N.withDependent("det")
      );

    // Personal pronouns "er", "ihm", "ihn" that may refer back to the replaced pronoun and then
    // need plural forms too.
    NodePattern possibleCoreferent = NodePattern.N.form("er|ih[mn]");

    // Exclude phrases like _jeder Sekretär_
    // or _jede von Firma X_
    NodePattern lonePronoun = NodePattern.not(NodePattern.N.withHeadRelation("det|nmod|amod|conj"))
      .noDependents("nmod|case|cc|det|conj");

    // Keeps the case of the original pronoun: "keiner" → "niemand", "keinem" → "niemandem", and
    // every other match (only "keinen" reaches here) → "niemanden".
    NodePattern fixCase = NodePattern.custom((pronoun, match) -> {
      String form = pronoun.lowForm();
      String replacement =
        form.equals("keiner") ? "niemand" :
        form.equals("keinem") ? "niemandem" : "niemanden";
      return match.withCorrector(NodeCorrector.replace(pronoun, replacement));
    });

    // jeder -> alle, with agreement of the dependent words in plural
    NodePattern fixCaseAndAgreement = NodePattern.custom((pronoun, match) -> {
      // Case is read from the ending: "jedem" → dative "allen", "jeden" → accusative "alle",
      // "jeder" → nominative "alle".
      String form = pronoun.lowForm();
      String replacement = form.equals("jedem") ? "allen" : "alle";
      Case caze =
        form.equals("jedem") ? Case.DAT :
        form.equals("jeden") ? Case.AKK : Case.NOM;

      // Target features for the pronoun and its agreeing words: masculine plural, third person,
      // the case above, and the declension derived from the pronoun as noun-phrase head.
      AgreementSet.InflectedForm pluralForm
        = new AgreementSet.InflectedForm(AgreementSet.Gender.MAS, AgreementSet.Number.PLU, caze, AdjDeclination.fromNPHead(pronoun), AgreementSet.Person.P3);
      AgreementSet pronounSet = AgreementSet.create(pronoun);
      // Without an agreement set the custom step returns null and offers no correction for this
      // pronoun.
      if (pronounSet == null) return null;
      Map<Node, NodeCorrector> correctors = pronounSet.imposeFeatures(pluralForm, false);

      // The basic correction only swaps the pronoun and applies the plural agreement changes from
      // imposeFeatures.
      NodeCorrector basicCorrector = NodeCorrector.replace(pronoun, replacement).join(NodeCorrector.joinAll(correctors.values()));

      // Additionally try to fix pronouns that may refer to the replaced one
      NodeCorrector facultativeCorrector = basicCorrector;
      // A pronoun without a head gets only the basic correction; otherwise the wider one also
      // rewrites pronouns that may refer to it.
      Node head = pronoun.head();
      if (head != null) {
        // Possessive pronouns in the head's phrase
        List<Node> ambigousNodes = head.phraseStart().forward()
          .filter(possessivePronoun::matches)
          .toList();

        // Each possessive "sein…" in the head's phrase is switched to "ihr…", e.g. "Jeder nimmt
        // seinen Platz" → "Alle nehmen ihren Platz".
        for (Node ambigousNode : ambigousNodes) {
          facultativeCorrector = facultativeCorrector.join(NodeCorrector.replace(ambigousNode, replaceAmbiguousNode(ambigousNode)));
        }

        // Jede hätte ihren_ Kaffee wertgeschätzt
        // Jede Filmschauspielerin freut sich, wenn ihr_ Film ein Erfolg wird
        Node scopeStart = StreamEx.of(head.findDependents("a(dv)?cl|parataxis|ccomp|ob[jl]|iobj|nsubj(:pass)?"))
          .findFirst(dep -> dep.isAfter(pronoun)).orElse(null);
        // Coreferent search starts at the first clause, object or subject dependent of the head
        // that follows the pronoun; takeWhile stops before the head's phraseEnd node and before
        // the next lone kein-/jed- pronoun, which begins a new referent.
        if (scopeStart != null) {
          ambigousNodes = scopeStart.phraseStart().forward()
            // Stop at the next lone kein-/jed- pronoun or at the end of the head's phrase
            .takeWhile(node -> !lonePronoun.form("(kein|jed)e[rmn]").matches(node) &&
                               node != head.phraseEnd())
            .filter(possibleCoreferent::matches)
            .toList();

          for (Node ambigousNode : ambigousNodes) {
            // Put the coreferent personal pronoun into plural
            AgreementSet.InflectedForm pluralNomForm
              = new AgreementSet.InflectedForm(AgreementSet.Gender.MAS, AgreementSet.Number.PLU, Case.NOM, AdjDeclination.fromNPHead(ambigousNode), AgreementSet.Person.P3);
            AgreementSet suspiciousNodeSet = AgreementSet.create(ambigousNode);
            // If any coreferent lacks an agreement set the whole custom step returns null,
            // dropping the basic correction as well.
            if (suspiciousNodeSet == null) return null;
            Map<Node, NodeCorrector> correctorsAmbigNode = suspiciousNodeSet.imposeFeatures(pluralNomForm, false);
            facultativeCorrector = facultativeCorrector.join(NodeCorrector.replace(ambigousNode, replaceAmbiguousNode(ambigousNode))
                                                               .join(NodeCorrector.joinAll(correctorsAmbigNode.values())));
          }
        }
      }
      // Offers the wider correction first and the basic one second; when no possessive or
      // coreferent was found both are the same corrector object.
      return match.withCorrector(facultativeCorrector).withCorrector(basicCorrector);
    });

    return NodePattern.or(
      lonePronoun.form("keine[rmn]").and(fixCase),
      lonePronoun.form("jede[rmn]").and(fixCaseAndAgreement)
    ).message(IMPERSONAL_PRONOUNS_MESSAGE);
  }

  /**
   * Only a bare "man" acting as subject is reported; there is no corrector, only the message.
   */
  private static NodePattern manSentences() {
    return NodePattern.N.form("man").withHeadRelation("nsubj.*").noDependents().message(MAN_CLAUSE_MESSAGE);
  }

  /**
   * Handles words that are already neutral but carry a feminine ending, such as "Erstsemesterin"
   * or "Mitglied*innen", and rewrites the noun, its article, a following adjective and a relative
   * pronoun.
   */
  private static NodePattern falseGenderEnding() {
    NodePattern fixAgreement = NodePattern.custom((word, match) -> {
      // "…in" means singular, while "…innen" ends in "en" and counts as plural; "Mitglied:in" ends
      // in "in" and is therefore singular.
      boolean singular = word.lowForm().endsWith("in");
      Node prep = GermanTreePatterns.findPreposition(word);
      boolean genitivePrep = Case.genPreposition.matches(prep);
      // Genitive is assumed for an nmod without a preposition or with one from
      // Case.genPreposition; dative only for an iobj.
      boolean genitive = word.hasHeadRelation("nmod") && (prep == null || genitivePrep);
      boolean dative = word.hasHeadRelation("iobj");

      // Adds "s" for singular genitive ("des Erstsemesters") and "n" for dative plural ("den
      // Erstsemestern"); every other combination gets no ending.
      String caseEnding = singular && genitive ? "s" : !singular && dative ? "n" : "";
      // Both replacements strip the feminine part case-insensitively: "Erstsemesterinnen" →
      // "Erstsemester", "Mitglied*innen" → "Mitglieder", "Mitgliedin" → "Mitglied"; a form
      // matching neither regex stays unchanged.
      String resultWord = word.form()
        .replaceFirst("(?i)(.*)tsemester.*", "$1tsemester")
        .replaceFirst("(?i)(mitglied)(er)?[*_:]?in(nen)?$", "$1" + (!singular ? "er" : ""));

      NodeCorrector resultCorrector = NodeCorrector.replace(word, resultWord + caseEnding);

      Node relativeSubj = match.findMarkedNode("Relative clause subject");
      Node relativeObj = match.findMarkedNode("Relative clause object");
      Node relativePrepObj = match.findMarkedNode("Relative clause prep object");

      Node determiner = match.findMarkedNode("Determiner");
      if (determiner != null) {
        String form = determiner.lowForm();
        String numStr = singular ? "SIN" : "PLU";
        // The article is re-inflected to neuter because the corrected nouns are neuter; a form
        // ending in "e" (die, eine) counts as nominative, anything else as dative, e.g. singular
        // "eine" becomes "ein" and plural "die" stays "die".
        String caseStr = genitive ? "GEN" : form.endsWith("e") ? "NOM" : "DAT";
        NodeCorrector detAgreement = NodeCorrector.inflect(determiner, "ART:(IND|DEF).*", "ART:$1:" + caseStr + ":" + numStr + ":NEU");
        resultCorrector = resultCorrector.join(detAgreement);

        // After "eine" → "ein" the adjective needs the strong neuter ending, so "s" is appended:
        // "eine kluge Erstsemesterin" → "ein kluges Erstsemester".
        if (form.equals("eine")) {
          // eine kluge Studentin; ein kluges Erstsemester
          for (Node adj : word.findDependents("amod")) {
            resultCorrector = resultCorrector.join(
              NodeCorrector.insertAfter(adj, "s")
            );
          }
        }
      }

      // The relative pronoun is taken from the subject, then the object, then the prepositional
      // object, whichever was marked first in that order.
      Node relativeAntecedent = relativeSubj != null ? relativeSubj :
                                relativeObj != null ? relativeObj : relativePrepObj;
      if (relativeAntecedent != null) {
        String relAntecedentForm = relativeAntecedent.lowForm();
        // A prepositional relative "der" (feminine dative) becomes neuter dative "dem", any other
        // prepositional form "das"; outside a preposition singular gives "das" and plural "die".
        String relReplacement = relativePrepObj != null ? (relAntecedentForm.equals("der") ? "dem" : "das") :
                                (singular ? "das" : "die");
        NodeCorrector relativeClauseAgreement = NodeCorrector.replace(relativeAntecedent, relReplacement);
        resultCorrector = resultCorrector.join(relativeClauseAgreement);
      }

      return match.withCorrector(resultCorrector);
    });

    // Besides plain agreement correction, two sequences cover redundant pairs: "Erstsemesterinnen
    // und Erstsemester" drops the first word and "und" (nodes 0..1), and "Erstsemester und
    // Erstsemesterinnen" drops "und" and the anchor.
    return NodePattern.or(
      NodePattern.N.form("(Ers|Zwei|Drit|Vier|F(ü|ue)nf|Sechs|Sieben|Ach|Neun|Zehn|Elf|Zw(ö|oe)lf)tsemester[*_]?in(nen)?"),
      NodePattern.N.form(".*mitglied(er)?[*_:]?in(nen)?")
    ).andOptionally(relativeClauseDependents)
     .andOptionally(NodePattern.N.withDependent("det", NodePattern.N.markAs("Determiner")))
     .andOr(
       // ein/eine Erst- und Zweitsemester[in]
       NodePattern.N.inFormSequence(0, ".+", "und", ".+semester|.*mitglieder")
         .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "")),
       NodePattern.N.inFormSequence(2, ".+semester|.*mitglieder", "und", ".+")
         .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")),
       fixAgreement
     ).message(FALSE_GENDER_ENDING_MSG);
  }

  /**
   * A verb is taken as third person plural when tagged so, or when it has no POS tag and ends in
   * "en".
   */
  private static final NodePattern looksLike3PlVerb = NodePattern.or(
    CommonPatterns.lowercasedHasPos("VER(:MOD)?:3:PLU.*"),
    NodePattern.N.noPos().form(".+en"));

  /**
   * Filters out singular readings of forms such as "Lehrer", which look the same in singular and
   * plural. Plural is accepted on a quantifier or a case-matching plural determiner ("allen
   * Mietern", "die Lehrer" as subject or object), or without a determiner on a dative "-rn" form,
   * a plural verb, or a suitable adjective. A relative clause must then use die/denen/deren, and
   * indefinite articles, singular-only determiners other than "dessen", and "-e" determiners on
   * nouns tagged feminine singular rule the match out.
   */
  static final NodePattern isReallyPlural = CommonPatterns.skipConjUp(NodePattern.or(
    umlautFormationNonGenderNeutralPlural,
    AgreementSet.lexicallyPlural,
    NodePattern.N.withDependent("det(:poss)?",
      NodePattern.or(
        // alle Mieter; viele Lehrer
        NodePattern.N.form("(all|viel|mehr|wenig|einig).*"),
        NodePattern.N.form(".+er").withHead(CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("nmod"))),
        // Dative plural determiner
        NodePattern.N.form(".+en").withHead(CommonPatterns.skipConjUp(NodePattern.or(
          NodePattern.N.withDependent("case", Case.datPreposition),
          NodePattern.N.onlyPos(".*DAT:PLU.*").withDependent("case", Case.accDatPreposition),
          NodePattern.N.withHeadRelation("iobj")
        ))),
        // Nominative or accusative plural determiner
        NodePattern.N.form(".+e").withHead(CommonPatterns.skipConjUp(NodePattern.or(
          NodePattern.N.withDependent("case", NodePattern.or(Case.accPreposition, Case.accDatPreposition)),
          NodePattern.N.withHeadRelation("obj|nsubj(:pass)?").noDependents("case")
        )))
      ).noForm("(beid|jed).+")
    ),
    // No determiner, or a relative/demonstrative one
    NodePattern.or(NodePattern.N.noDependents("det(:poss)?"),
                   NodePattern.N.withDependent("det(:poss)?", NodePattern.N.form("de(ss|r)en")))
      .andOr(
        // Dative plural: Lehrern
        NodePattern.N.form(".+rn"),
        // Subject of a plural verb: Arbeiter sind ...
        NodePattern.N.withHead("nsubj(:pass)?", NodePattern.or(
          NodePattern.N.noDependents("aux(:pass)?|cop").and(looksLike3PlVerb),
          NodePattern.N.withDependent("aux(:pass)?|cop", looksLike3PlVerb))),
        NodePattern.N.withDependent("amod", NodePattern.N.form(".+er"))
          .withHead("nmod", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")),
        // begeisterte Mieter
        NodePattern.N.noDependents("case").withDependent("amod", NodePattern.N.form(".+e"))
      )
  ))
    // A relative clause must use a plural relative pronoun
    .andOr(NodePattern.N.noDependents("acl"),
           NodePattern.N.withDependent("acl", NodePattern.N.withDependent(".*", GermanTreePatterns.firstInPhraseAfterCommasOrConj.form("die|de[nr]en")))
    )
    .andNot(NodePattern.N.withDependent("det(:poss)?", NodePattern.N.form(".+e")).pos(".*SIN:FEM.*"))
    .noDependents("det(:poss)?", NodePattern.or(NodePattern.N.pos("ART:IND.*"), NodePattern.N.onlyPos(".*SIN.*").noForm("dessen")));

  /**
   * regexpBefore must contain exactly one capturing group so that the optional "n" is group 3.
   * Without a determiner the "n" is kept as found ("Besucher" → "Besuchende", "Besuchern" →
   * "Besuchenden"); after a determiner the weak ending always adds "n" ("die Besucher" → "die
   * Besuchenden").
   */
  private static NodeCorrector getPtcpGenderCorrector(Node node, String regexpBefore, String regexAfter) {
    return noDet.matches(node)
           ? NodeCorrector.regexReplace(node, "(.*)" + regexpBefore + "(n?)", "$1" + regexAfter + "$3")
           : NodeCorrector.regexReplace(node, "(.*)" + regexpBefore + "(n?)", "$1" + regexAfter + "n");
  }

  private static final NodePattern saenger = NodePattern.N.form(".*sängern?");
  private static final NodePattern taenzer = NodePattern.N.form(".*tänzern?");
  private static final NodePattern verkaeufer = NodePattern.N.form(".*verkäufern?");
  /**
   * True when the node is the head of a hyphenated compound: either its compound dependent sits
   * right before a hyphen glued to the head, or it is a flat dependent directly after such a
   * hyphen.
   */
  private static final NodePattern hyphenBefore = NodePattern.or(
    NodePattern.N.markAs("Head").withDependent("compound", NodePattern.N.directlyBefore(
      CommonPatterns.HYPHEN_LIKE_NODE.directlyBefore("Head").noSpaceAfter())),
    NodePattern.N.withHead("flat", NodePattern.N.markAs("Head"))
      .directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE.directlyAfter("Head").noSpaceAfter().noSpaceBefore()));
  /**
   * Endings after a gender symbol: "in", "innen", "e", and "r/m/n/s" with an optional "e",
   * covering forms such as "Kolleg*in", "jede*r" and "eine:n".
   */
  private static final String genderEnding = "(in(nen)?|e?[rmns]|e)";
  
  /**
   * Combines the "…männer"/"Putzfrauen" replacements (skipped when paired with a "…frauen" word or
   * counted) with the general plural check, which needs a subject, object, oblique, nmod, appos,
   * vocative or root role, no existing feminine partner, and isReallyPlural.
   */
  private static NodePattern groupDescriptions() {
    return NodePattern.or(
      NodePattern.or(
        NodePattern.N.form(".+m(ä|ae)nner.*").noForm("(Hinter|Hampel)männer")
          .noDependents("amod", NodePattern.N.form("beiden?"))
          .noDependents("nummod")
          // Skip pairs with a "...frauen" word
          .andNot(NodePattern.N.inFormSequence(0, ".*", coordinatingConjunctions, ".*frauen.*"))
          .andNot(NodePattern.N.inFormSequence(0, ".*", coordinatingConjunctions, "-", "frauen.*"))
          .andNot(NodePattern.N.inFormSequence(2, ".*frauen.*", coordinatingConjunctions, ".*"))
          .andOptionally(NodePattern.N.form(".*fachm(ä|ae)nnern?").correct(
            // Fachmänner -> Fachkräfte
            NodeCorrector.regexReplace("(.*f)achm(ä|ae)nner(n?)", "$1achkräfte$3")))
          .correct(NodeCorrector.regexReplace("m(ä|ae)nner", "leute")),
        NodePattern.N.form("putzfrauen").andOr(
          NodePattern.N.withHeadRelation("iobj").correct(NodeCorrector.replace("Reinigungskräften")),
          NodePattern.N.correct(NodeCorrector.replace("Reinigungskräfte"))
        )
      ).message(JOB_TITLES_MESSAGE),
      // Lehrer und Lehrerinnen; aber Mieter
      nonGenderNeutralPlural
        .and(CommonPatterns.skipUp("flat", CommonPatterns.skipConjUp(
          NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|appos|vocative|root"))))
        // Skip words already paired with a feminine form
        .noDependents("conj", NodePattern.N.form("\\p{L}+in(nen)?"))
        .andNot(NodePattern.N.withHead("conj", NodePattern.N.form("\\p{L}+in(nen)?")))
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("conj").form("\\p{L}+in(nen)?")))
        .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("flat").form("\\p{L}+in(nen)?")))
        // Rettungsassistenten/innen
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("[:/]").noSpaceAround()))
        // First part of a hyphenated compound
        .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
        .andOptionally(NodePattern.or(
          NodePattern.N.form(".*lehrern?").correct(NodeCorrector.regexReplace("(.*l)ehrer(n?)", "$1ehrkräfte$2")),
          NodePattern.N.form(".*betreuern?").correct(NodeCorrector.regexReplace("(.*b)etreuer(n?)", "$1etreuungskräfte$2")),
          NodePattern.N.form(".*arbeitern?").correct(NodeCorrector.regexReplace("(.*a)rbeiter(n?)", "Arbeitskräfte$2"))
        ))
        .and((node, match) -> {
          // The root is the first lemma minus a trailing "e" ("Kollege" → "Kolleg"), or for umlaut
          // plurals the form minus "e"/"en" ("Ärzte" → "Ärzt"); a node without lemma readings
          // yields no correction.
          String root;
          if (!umlautFormationNonGenderNeutralPlural.matches(node)) {
            List<String> lemmas = node.lemmaReadings();
            if (lemmas.isEmpty()) return null;
            String firstLemma = lemmas.getFirst();
            root = firstLemma.endsWith("e") ? firstLemma.substring(0, firstLemma.length() - 1) : firstLemma;
          } else {
            root = node.form().replaceFirst("en?$", "");
          }

          String replacement;
          // The symbol comes from the configured style: "gap" → "_", "colon" → ":", "slash" → "/",
          // any other value → "*"; "innerI" instead appends "Innen" ("LehrerInnen").
          String gendernParameter = GermanParameters.GENDERN_STYLE.getValue(node.tree());
          if (!gendernParameter.equals("innerI")) {
            String gendernSymbol = gendernParameter.equals("gap") ? "_" : 
                                 gendernParameter.equals("colon") ? ":" :
                                 gendernParameter.equals("slash") ? "/" : "*";
            replacement = root + gendernSymbol + "innen";
          } else {
            replacement = root + "Innen";
          }

          // Besucher -> Besuchende
          if (possibleGenderNeutralPtcpReplacement.matches(node)) {
            // Participle candidates return only the participle corrector, so they get no symbol or
            // pair suggestions; the checks that follow cover stems the generic participle regex
            // cannot turn into a participle.
            return match.withCorrector(getPtcpGenderCorrector(node, "(r)", "nde"));
          }
          // Sänger -> Singende
          if (saenger.matches(node)) {
            return match.withCorrector(getPtcpGenderCorrector(node, "(änge)r", "ingende"));
          }
          // Tänzer -> Tanzende
          if (taenzer.matches(node)) {
            return match.withCorrector(getPtcpGenderCorrector(node, "(änze)r", "anzende"));
          }
          // Verkäufer -> Verkaufende
          if (verkaeufer.matches(node)) {
            return match.withCorrector(getPtcpGenderCorrector(node, "(erkäufe)r", "erkaufende"));
          }
          // Studenten -> Studierende
          if (NodePattern.N.form("studenten").matches(node)) {
            return match.withCorrector(getPtcpGenderCorrector(node, "(enten)", "ierende"));
          }

          // Three alternatives are offered, e.g. "Programmierer" → "Programmierer*innen",
          // "Programmiererinnen und Programmierer" and "Programmierer und Programmiererinnen"; in
          // a hyphenated compound the inserted pair repeats the hyphen, as in
          // "Rettungs-Assistentinnen und -Assistenten".
          String optionalHyphen = hyphenBefore.matches(node) ? "-" : "";
          return match.withCorrector(NodeCorrector.replace(node, replacement))
                      .withCorrector(NodeCorrector.insertBefore(node, root + "innen und " + optionalHyphen))
                      .withCorrector(NodeCorrector.insertAfter(node, " und " + optionalHyphen + root + "innen"));
        })
        .suggestActions(changeGenderStyle())
        .and(isReallyPlural)
        .noDependents("det(:poss)?", NodePattern.N.form("beide.+"))
        .noDependents("nummod", Capitalization.cardinal)
        .noDependents("appos|flat(:name)?")
        // exclude wildschweine
        .noDependents("amod", NodePattern.N.lemma("wild"))
        .noDependents("case", AdjDeclination.anyFusedPreposition)
        .message(GROUP_DESCRIPTION_MSG)
    );
  }

  /**
   * Matches singular "Mädchenname" without an indefinite determiner and not tied to a name (→
   * "Geburtsname"), "Mann…" time units (→ "Personen…"), and a singular "Putzfrau" with a
   * determiner, "keine" or "als/wie" (→ "Reinigungskraft").
   */
  private static NodePattern genderRelatedWords() {
    return NodePattern.or(
      NodePattern.N.form("M(ä|ae)dchennamen?").pos(".*:SIN:.*").noDependents("det", NodePattern.N.pos(".*:IND:.*"))
        // Skip when attached to a proper name
        .noDependents(NodePattern.or(firstNameInNom, CommonPatterns.capitalized.noPos()))
        .withHead(NodePattern.not(firstNameInNom).andNot(CommonPatterns.capitalized.noPos()).noDependents(firstNameInNom))
        .correct(NodeCorrector.regexReplace("M(ä|ae)dchen(.*)", "Geburts$2")),
      NodePattern.N.form("Mann(stunde|tage?|wochen?|monate?|jahre?)n?|Mann(tage?s|monats|jahre?s)").correct(NodeCorrector.regexReplace("Mann(.*)", "Personen$1")),
      NodePattern.N.form("putzfrau").andOr(NodePattern.N.withDependent("det(:poss)?"),
                                           NodePattern.N.withDependent("nmod", NodePattern.N.form("kein(e[mnsr]?)?")),
                                           // als Putzfrau; wie eine Putzfrau
                                           NodePattern.N.withDependent("case", NodePattern.N.form("als|wie"))).correct(NodeCorrector.replace("Reinigungskraft"))
    ).message(GENDER_RELATED_WORDS_MESSAGE);
  }

  private static NodePattern nonInclusiveDescription() {
    // The anchor is the "w" in "m / w"; when the token two places after it is x, d, i or a the
    // form is already inclusive, otherwise "/d" is inserted after the "w": "(m/w)" → "(m/w/d)".
    return NodePattern.N.inFormSequence(2, "m", "/", "w")
      .reportEverythingTouched()
      .andNot(NodePattern.N.withNeighbor(2, NodePattern.N.form("[xdia]")))
      .correct(NodeCorrector.insertAfter("/d"))
      .message(NON_INCLUSIVE_JOB_DESCRIPTION_MESSAGE);
  }

  /**
   * A form the tokenizer split into three tokens, e.g. "Lehrer", ":", "innen": the symbol must
   * have no spaces around it, the stem needs at least three letters, and the outer tokens are
   * marked StartNode and EndNode.
   */
  private static final NodePattern threeTokenGendern = NodePattern.N.form("[:/]").noSpaceAround()
    .directlyBefore(NodePattern.N.form(genderEnding).markAs("EndNode"))
    .directlyAfter(NodePattern.N.form("\\p{L}{3,}").markAs("StartNode"));

  /**
   * The same gender forms kept as a single token, e.g. "Besucher*innen" or "Kolleg/in".
   */
  static final NodePattern genderSymbolForm = NodePattern.N.form("\\p{L}{3,}[*_:/]" + genderEnding);

  /**
   * Shared consistency checker for the document-level rule; correctStyle returns a document-wide
   * replacement for one node in a requested style.
   */
  private static final ConsistencyChecker<GermanParameters.GendernStyle> consistency = new ConsistencyChecker<>(GermanParameters.GendernStyle.class, GermanMetadata.genderStyle) {
    @Override
    protected @Nullable ConsistencyChecker.SingleFix correctStyle(GermanParameters.GendernStyle style, Node node) {
      // A form split into three tokens also covers both neighbours
      boolean threeTokens = threeTokenGendern.matches(node);
      // For a three-token form the range spans from the left neighbour to the right one, so the
      // whole word is rewritten, not just the symbol.
      TextRange sentenceRange = new TextRange((threeTokens ? node.neighbor(-1) : node).startOffset(),
                                              (threeTokens ? node.neighbor(1) : node).endOffset());
      String replacement = forceGendernStyle(style.name(), sentenceRange.substring(node.tree().text()));
      // The range is first sentence-relative, since it indexes the sentence text, and is then
      // shifted by the sentence start offset to document coordinates; a null from
      // forceGendernStyle yields no correction.
      TextRange globalRange = sentenceRange.shiftRight(node.tree().startOffset());
      return replacement == null ? null
                                 : new ConsistencyChecker.SingleFix(TextChange.replace(globalRange, replacement),
                                                                    List.of(globalRange), List.of(globalRange), List.of(changeGenderStyle()));
    }

    @Override
    protected String quickFixMessage(GermanParameters.GendernStyle style) {
      // Label of the quick action, e.g. a style display name followed by "überall verwenden".
      return style.displayName + " überall verwenden";
    }
  };

  /**
   * Candidates are three-token forms, single-token symbol forms and case-sensitive Binnen-I forms
   * (a letter, at least two lowercase letters, then "In", "Innen", "E…" or a capital R/M/N/S),
   * excluding "LinkedIn". With "consistently" each form is recorded under the style its symbol
   * shows, and the innerI branch has no form test; any other non-empty value triggers a direct
   * rewrite.
   */
  private static NodePattern gendernStyle() {
    // Sternchen, Gender-Gap, Schrägstrich, Doppelpunkt, Binnen-I
    return NodePattern.or(
      threeTokenGendern,
      genderSymbolForm,
      // Binnen-I: BesucherInnen
      NodePattern.N.formCaseSensitive("\\p{L}\\p{Ll}{2,}(In(nen)?|E[RrMmNnSs]?|[RMNS])")
        .noForm("LinkedIn")
    ).andOr(
      GermanParameters.GENDERN_STYLE.withValue("consistently").andOr(
        NodePattern.N.form(".*:.*").and(consistency.record(GermanParameters.GendernStyle.colon)),
        NodePattern.N.form(".*/.*").and(consistency.record(GermanParameters.GendernStyle.slash)),
        NodePattern.N.form(".*\\*.*").and(consistency.record(GermanParameters.GendernStyle.star)),
        NodePattern.N.form(".*_.*").and(consistency.record(GermanParameters.GendernStyle.gap)),
        consistency.record(GermanParameters.GendernStyle.innerI)
      ),
      GermanParameters.GENDERN_STYLE.withValue(".+").and((node, match) -> {
          // Only threeTokenGendern marks StartNode/EndNode; for single-token forms both default to
          // the node itself.
          Node startNode = Objects.requireNonNullElse(match.findMarkedNode("StartNode"), node);
          Node endNode = Objects.requireNonNullElse(match.findMarkedNode("EndNode"), node);
          // Offsets are sentence-relative, so the text is cut from the sentence tree's own text.
          String originalText = node.tree().text().substring(startNode.startOffset(), endNode.endOffset());

          String style = GermanParameters.GENDERN_STYLE.getValue(node.tree());
          String replacement = forceGendernStyle(style, originalText);
          if (replacement == null) return null;
          // The batch key "Gendern_" plus the style groups all rewrites into the same style so
          // they can be applied together, and enableAutoFix marks the correction for automatic
          // application.
          return match.withCorrector(NodeCorrector.replaceNodes(startNode, endNode, replacement)
                                            .batchCapable("Gendern_" + style))
            .enableAutoFix();
        })
        .message(GENDERN_STYLE_MESSAGE)
        .suggestActions(changeGenderStyle()));
  }

  private static ActionSuggestion.ChangeParameter changeGenderStyle() {
    // The null value opens the parameter for the user to choose rather than setting a particular
    // style.
    return new ActionSuggestion.ChangeParameter(GermanParameters.GENDERN_STYLE, null, "Geschlechtsspezifische Schreibweise konfigurieren");
  }

  /**
   * Rewrites a gender form into the given style, or returns null when it cannot or nothing would
   * change.
   */
  private static @Nullable String forceGendernStyle(String style, String originalText) {
    String replacement;
    if (!style.equals("innerI")) {
      String gendernSymbol = style.equals("gap") ? "_" :
                             style.equals("colon") ? ":" :
                             style.equals("slash") ? "/" : "*";
      // Replaces the first symbol, then turns Binnen-I endings into symbol plus lowercase:
      // "BesucherInnen" with "star" → "Besucher*innen", "Besucher:innen" with "gap" →
      // "Besucher_innen"; the E-endings only match a capital E, so forms already rewritten to
      // "…innen" are not touched again.
      replacement = originalText
        .replaceFirst("[:*_/]", gendernSymbol)
        .replaceFirst("In(nen)?$", gendernSymbol + "in$1")
        .replaceFirst("E$", gendernSymbol + "e")
        .replaceFirst("E[Rr]$", gendernSymbol + "er")
        .replaceFirst("E[Mm]$", gendernSymbol + "em")
        .replaceFirst("E[Nn]$", gendernSymbol + "en")
        .replaceFirst("E[Ss]$", gendernSymbol + "es");
    } else {
      int i = StringUtils.indexOfAny(originalText, ":*_/");
      // No symbol (-1) or a symbol at position 0 leaves no stem to attach to, so no replacement is
      // produced.
      if (i <= 0) return null;
      String suffix = originalText.substring(i + 1);
      // The symbol is dropped and the suffix capitalised: "Besucher*innen" → "BesucherInnen",
      // "jede*r" → "jedeR".
      replacement = originalText.substring(0, i) +
                    (suffix.startsWith("i") ? "I" + suffix.substring(1) : suffix.toUpperCase(Locale.ROOT));
    }
    // A form already in the target style comes back identical, and null tells both callers to
    // offer no correction.
    if (originalText.equals(replacement)) return null;
    return replacement;
  }
}
