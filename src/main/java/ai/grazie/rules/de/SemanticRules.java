/*
 * Defines reusable semantic node patterns for German words (people, animals, units, time words,
 * colours, language names, cities) and builds four pattern rules from them: absolute and relative
 * date checks, commonly confused words, and mismatches between verb tense and time adverbs. The
 * confused-words rule combines many private builders with or(); each matches a node in a
 * dependency tree and attaches a message and one or more corrections. The tense rule finds a word
 * such as „gestern“ or „morgen“ attached to a verb of the wrong tense, then a final lambda
 * inflects the verb and, where it can, builds a perfect or future form, using
 * findFinalVerbPosition to place the participle or infinitive. All pattern fields are static and
 * built when the class loads, including word lists read from resources, while the rules receive
 * lambdas, so the rule patterns are built only when those lambdas run.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import com.google.common.collect.Lists;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class SemanticRules {
  /**
   * Regex alternation of unit prefixes spliced into units and timeUnit, so a lemma like
   * „Kilometer“ matches „(Kilo|…)meter“ and „Millisekunde“ matches the time-unit pattern.
   */
  private static final String unitPrefix = "Yokto|Zepto|Atto|Femto|Piko|Nano|Mikro|Milli|Zenti|Dezi|Deka|Hekto|Kilo|Mega|Giga|Tera|Peta|Exa|Zetta|Yotta";

  /**
   * The trailing .* also admits compounds that start with a season, such as „Sommerferien“ or
   * „Winterreifen“.
   */
  static final NodePattern seasoned = NodePattern.N.lemma("(Winter|Frühling|Sommer|Herbst).*");
  /**
   * Optional prefixes stack, so „Urgroßmutter“ matches (Ur)?(Groß)?(Mutter) and „Stiefschwester“
   * matches (Stief)?(Schwester); bare forms such as „Onkel“ match too.
   */
  static final NodePattern familyMembers = NodePattern.N.lemma(
    "(Paten)?(Tante|Onkel)|(Stief|Halb)?(Schwester|Bruder)|Cousine?|Schw[aä]ger(in)?|Nichte|Neffe|Kind|Baby|(Schwieger|Adoptiv|Pflege)?(Sohn|Tochter|Eltern)|(Ur)?(Groß|Schwieger|Stief|Adoptiv|Pflege)?(Mutter|Vater|Mama|Papa|O[mp]a|Enkel(in)?|Eltern)");
  /**
   * The leading .* lets compounds count as human, e.g. „Hausbesitzer“ or „Kinobesucher“; family
   * members are added as a second alternative.
   */
  static final NodePattern humanLike = or(
    NodePattern.N.lemma(".*(Besitzer|Besucher|Freund|Gast|Mensch|Person|Leute|Dame|Herr|Frau|Mann|Extremist|Erzähler|Teufel|Gott|Krimineller|(Ver|Ein)brecher|Flüchtige|Wesen|Bewohner|Konkurrent|Verdächtige|Demonstrant|Rowdy|Täter|Dieb|Räuber|Händler|Schmuggler|Betrüger|Mörder|Randalierer|Teilnehmer|Jährige|Patient|Kunde)"),
    familyMembers
  );
  static final NodePattern humanLikeGroup = NodePattern.N.lemma("Familie");
  static final NodePattern animals = NodePattern.N.lemma(
    ".*(Hund|Katze|Pferd|Vogel|Kuh|Schwein|Schaf|Hase|Bär|Löwe|Elefant|Tiger|Fuchs|Wolf|Huhn|Gans|Fisch|Maus|Affe|Eule|Pinguin|Krokodil|Delfin|Wal|Nashorn|Zebra|Giraffe|Känguru|Igel|Krabbe|Schmetterling|Spinne|Ameise|Biene|Esel|Rentier|Schlange|Frosch|Schildkröte|Oktopus|Dachs|Robbe|Adler)");

  /**
   * Word list of job titles read from a resource when the class is initialised; job below searches
   * it.
   */
  static final WordSet jobs = WordSet.loadResource("de/berufeUndStellen.txt");

  /**
   * A node counts as a job when its lowercase form ends with a listed word, or does so after
   * dropping one trailing „in“ (so „lehrerin“ is checked as „lehrer“), or ends with
   * „angestellten“. Adjective readings with no noun reading are excluded, as are nodes that have
   * flat dependents.
   */
  static final NodePattern job = NodePattern.custom(n -> {
    var lowForm = n.lowForm();
    var lowFormWithoutFemSuffix = n.lowForm().replaceFirst("in$", "");
    return jobs.words.stream().anyMatch(word -> lowForm.endsWith(word) || lowFormWithoutFemSuffix.endsWith(word) || lowForm.endsWith("angestellten"));
  }).andNot(NodePattern.N.pos("ADJ.*").noPos("SUB.*")).noDependents("flat");


  /**
   * Union of everything treated as a living referent: people, groups, animals, jobs, personal and
   * indefinite pronouns, capitalised „Sie“ unless CommonPatterns.firstPhrase matches it, person or
   * nationality entities except the form „Schieber“, and heads with a flat PERSON dependent, which
   * covers multi-word names.
   */
  static final NodePattern animate = or(
    humanLike,
    humanLikeGroup,
    animals,
    job,
    NodePattern.N.form("ich|mir|mich|du|dir|dich|wir|uns|euch|(nie|je)mand(e[mn]?)|jede([rmn])?"),
    NodePattern.N.formCaseSensitive("Sie").andNot(CommonPatterns.firstPhrase),
    NodePattern.N.label("PERSON|NATIONALITY_OR_GROUP").noForm("Schieber"),
    NodePattern.N.lemma("Verstorbene"),
    NodePattern.N.withDependent("flat.*", NodePattern.N.label("PERSON"))
  );
  /**
   * Lemmas of measurement units, e.g. „Quadratmeter“, „Prozentpunkt“, „Maß“ or „Stück“ with either
   * spelling.
   */
  static final NodePattern units = NodePattern.N.lemma(
    ("(" + unitPrefix + "|Quadrat|Kubik)meter|Meter|Grad|Prozent(punkt)?|Ma(ss|ß)|Gla(ss|ß)|Kilo|(Kilo)?gramm|St(ü|ue)ck|Zoll|Liter|Tonne|Knoten")
  );
  /**
   * Form suffixes for drinks and food, e.g. „Weißbier“ or „Leberwürsten“; verb readings are
   * excluded.
   */
  static final NodePattern food = NodePattern.N.formSuffix("bier(s|en?)?|wasser[sn]?|(wurst|würst(en?)?)|curry|kaffees?").noPos("VER.*");
  /**
   * Case-sensitive, so „(.*t|T)ag“ accepts „Tag“ or a compound like „Feiertag“; „Landtag“ and
   * „Bundestag“ are removed afterwards because they end in „tag“ but are not time units.
   */
  static final NodePattern timeUnit = NodePattern.N.lemmaCaseSensitive(
    "(" + unitPrefix + ")sekunde|Sekunde|(.*m|M)inute|(.*s|S)tunde|(.*t|T)ag|(.*w|W)oche|(.*m|M)onat|(.*j|J)ahr(zehnt|hundert|tausend)?")
    .noLemma("(Land|Bundes)tag");

  /**
   * Quantity nouns that denote a part of a set; „Teil“ qualifies only when it has an nmod
   * dependent after it, and any form ending in „gruppe“ or a fraction in „-undzwanzigstel“
   * qualifies as well.
   */
  static final NodePattern group =
    or(
      NodePattern.N.form("Mehrheit|Hälfte|Reihe|Menge|(An|Mehr|Viel)zahl|Fülle|Bandbreite|Drittel|Viertel|Fünftel|Sechstel|Siebtel|Achtel|Neuntel|Zehntel|Zwölftel|Zwanzigstel|Hundertstel|Tausendstel|Prozentsatz"),
      NodePattern.N.form("Teil").withDependent("nmod", CommonPatterns.closestDepToHead.afterHead()),
      NodePattern.N.form(".*(undzwanzigstel|gruppe)")
    );

  /**
   * Colour regex as a plain string, with optional shade prefixes, e.g. „dunkelblau“, „kupferrot“
   * or „tiefschwarz“.
   */
  static final String color = "((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)";
  static final NodePattern currencyName = NodePattern.N.form("(Reichs)?mark|Euro|Dollar|Pfund|Taler|Yuan|USD|Cent");
  /**
   * Built from the day names of GermanDateChecker plus „sonnabend“, each with an optional „e“ or
   * „en“ ending, e.g. „Montagen“.
   */
  static final NodePattern dayOfWeek = NodePattern.N.form("(" + String.join("|", GermanDateChecker.INSTANCE.dayNames) + "|sonnabend)(en?)?");
  /**
   * Case-sensitive so that ordinary words with the same letters in lower case do not match.
   */
  static final NodePattern daysOfWeekAbbr = NodePattern.N.formCaseSensitive("Mo|Di|Mi|Do|Fr|Sa|So");

  static final String partsOfDay = "((nach|vor)?mittag|abend|nacht|morgen)";
  /**
   * Nouns that name a span of time: units, „Weile“, weekdays, months and seasons.
   */
  static final NodePattern durableNoun = or(timeUnit, NodePattern.N.lemma("Weile"), dayOfWeek, GermanDateChecker.monthName,
    SemanticRules.seasoned);

  /**
   * Verbs that can introduce direct speech; „stellen“ counts only with the object „Frage“ or
   * „Fragen“.
   */
  static final NodePattern directSpeechVerb =
    or(
      NodePattern.N.lemma("((s|fr)ag|beton|erwähn|behaupt|überleg|erklär|mein|denk|glaub|heiß|antwort|ruf|schrei|zisch|laut|konfrontier|les)en|(erläuter|flüster|erwider)n"),
      NodePattern.N.lemma("stellen").withDependent("obj", NodePattern.N.form("Fragen?"))
    );

  /**
   * Language adjectives ending in „isch“, e.g. „franz“+„ös“+„isch“, with „ae“/„oe“/„ue“ accepted
   * for umlauts; any form ending in „deutsch“ is also included.
   */
  static final String languageNameStr = "(.*deutsch|(alt)?irisch|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|indones|isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|malai|maltes|mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|slowak|slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|walis)isch)";
  static final NodePattern languageName = NodePattern.N.form(languageNameStr);

  /**
   * Dialect adjectives such as „schwäbisch“ or „kölsch“, plus any form ending in „pommersch“.
   */
  static final NodePattern germanDialect =
    or(
      NodePattern.N.form("(alemann|ba(i|ye)r|boar|berliner|els(ä|ae)ss|fr(ä|ae)nk|hess|luxemburg|mecklenburg|m(ü|ue)nchner|nassau|oberpf(ä|ae)lz|ostfries|pf(ä|ae)lz|rhein|schweizer|schw(ä|ae)b|s(ä|ae)chs|th(ü|ue)ring|(ö|oe)sterreich)isch|k(ö|oe)lsch"),
      NodePattern.N.form(".*pommersch")
    );

  /**
   * Nouns treated as things rather than living referents: money, time, food, units and seasons.
   */
  static final NodePattern inanimate = or(
    currencyName,
    dayOfWeek,
    durableNoun,
    timeUnit,
    food,
    units,
    SemanticRules.seasoned
  );


  /**
   * City lemmas from a resource list, plus multi-word names matched when the node is the first
   * word of the sequence (index 0), e.g. „New“ in „New York“.
   */
  static final NodePattern cityName = or(
    WordSet.loadResource("de/staedte.txt").lemmaPattern,
    NodePattern.N.inFormSequence(0, "San", "Francisco"),
    NodePattern.N.inFormSequence(0, "Addis", "Abeba"),
    NodePattern.N.inFormSequence(0, "Sankt", "Petersburg"),
    NodePattern.N.inFormSequence(0, "Belo", "Horizonte"),
    NodePattern.N.inFormSequence(0, "Kuala", "Lumpur"),
    NodePattern.N.inFormSequence(0, "Rio", "de", "Janeiro"),
    NodePattern.N.inFormSequence(0, "Los", "Angeles"),
    NodePattern.N.inFormSequence(0, "Buenos", "Aires"),
    NodePattern.N.inFormSequence(0, "New", "York"),
    NodePattern.N.inFormSequence(0, "São", "Paulo"),
    NodePattern.N.inFormSequence(0, "St.", "Gallen")
  );

  /**
   * Abbreviations such as „kWh“, „MiB“, „kt“ or „km²“.
   */
  static final String uomAbbreviations = "[Kk][GgMmTt]|[Kk][Ww][Hh]|[Mk]t|[kKmMgGTPEZY]i?[Bb]|g|k?m[²³]";

  /**
   * Only the last rule carries a style flavour and lists the LanguageTool rule IDs it covers.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule("Semantics.ABSOLUTE_DATE_ISSUES", "Datumsprobleme (absolut)",
                           "Datumsangaben müssen gültig sein, und Wochentage müssen mit den Data übereinstimmen.",
                           null,
                           () -> GermanDateChecker.INSTANCE.absolutePattern(),
                           GermanDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.absolute),
                           new Example("Ein Beispiel für ein falsches Datum ist <b>31. April</b>")),
      new Rule.PatternRule("Semantics.RELATIVE_DATE_ISSUES", "Datumsprobleme (relativ)",
                           """
                           Logische Fehler, wenn der Text abhängig vom heutigen Datum interpretiert wird:
                           <ul>
                           <li>Ein Verb in Vergangenheitsform ist mit einem zukünftigen Datum kombiniert.
                           <li>Ein verdächtiges Datum mit dem vorherigen Jahr, am Jahresanfang geschrieben.
                           <li>Ein Datum ohne Jahreszahl (also wahrscheinlich aus diesem Jahr) mit falschem Wochentag.
                           </ul>
                           """,
                           null,
                           () -> GermanDateChecker.INSTANCE.relativePattern(),
                           new Example("Wir haben das im <b>2053</b> gemacht")),
      new Rule.PatternRule("Semantics.COMMONLY_CONFUSED_WORDS", "Leicht verwechselbare Wörter",
                           "Wörter mit ähnlicher Bedeutung, Schreibweise oder Aussprache können leicht verwechselt werden.",
                           null,
                           () -> commonlyConfusedWords(),
                           new Example("Ich <b>weiß</b> diese Person.", "Ich <b>kenne</b> diese Person."),
                           new Example("Das Kind ist sehr <b>nach</b> zu mir.", "Das Kind ist sehr <b>nah</b> zu mir.")),
      new Rule.PatternRule("Semantics.TENSE_ADVERBIAL_MISMATCH", "Unstimmigkeit zwischen Zeitform und Adverbialbestimmung",
                           "Zeitform und Zeitangabe stimmen nicht überein.",
                           null,
                           () -> gesternMitPraesens(),
                           new Example("Letzten Sommer <b>sieht</b> er sie plötzlich.", "Letzten Sommer <b>sah</b> er sie plötzlich.", "Letzten Sommer <b>hat er sie plötzlich gesehen</b>."))
        .styleFlavor(StyleFlavor.Formality).coveringLTRules("GESTERN_MIT_PRAESENS", "MORGEN_MIT_VERGANGENHEIT"));
  }

  /**
   * Flags „bekommen“ where a form of „werden“ is meant, e.g. „Er bekommt Lehrer“: the object is a
   * person or job without a determiner and is not „Kind“, „Baby“, „Tochter“ or „Sohn“ (where
   * „bekommen“ is correct), or there is no object but an xcomp without object. The infinitive or
   * participle form „bekommen“ becomes „geworden“ after an auxiliary, otherwise „werden“; every
   * other form gets the lemma changed to „werden“.
   */
  private static NodePattern bekommenWerden() {
    return
      N
        .lemma("bekommen")
        .andOr(
          N.withDependent("obj", or(job, humanLike).noLemma("Kind|Baby|Tochter|Sohn").noDependents("det(:poss)?")),
          N.noDependents("obj").withDependent("xcomp", N.noDependents("obj"))
        )
        .andOr(
          N.form("bekommen")
            .andOr(
              N.withDependent("aux(:pass)?", or(N.lemma("haben").markAs("Aux"), N.lemma("sein")))
                .and((node, match) -> {
                  // Only a „haben“ auxiliary is marked, so „hat Lehrer bekommen“ gets the extra
                  // haben-to-sein change and becomes „ist Lehrer geworden“, while a „sein“
                  // auxiliary is left as it is.
                  var resultCorrector = NodeCorrector.replace(node, "geworden");
                  var aux = match.findMarkedNode("Aux");
                  return match.withCorrector(aux == null ? resultCorrector : resultCorrector.join(GrammarRules.habenToSein(aux)));
                }),
              N.correct(NodeCorrector.replace("werden"))
            ),
          N.correct(LemmaChanges.changeOwnVerbLemma("werden"))
        )
        .message("Meinten Sie eine Form von „werden“?");
  }

  /**
   * Language level codes: A1, B2, C1.2 and A0; the optional decimal part is only 1 or 2.
   */
  static final NodePattern languageLevels = NodePattern.N.form("[ABC]([12](\\.[12])?)|A0");

  /**
   * Replaces „Level“ or „Ebene“ with „Niveau“ when it refers to a language level.
   */
  private static NodePattern languageLevel() {
    // Nouns that typically take a level, e.g. „Sprachkurs“ or „Hörverständnisfähigkeit“ through
    // the leading .*.
    var nounsWithLanguageLevels = NodePattern.N.lemma(".*(Kurs|Test|Prüfung|Sprechen|Schreiben|Hören|Lesen|Zertifikat|Nachweis|Voraussetzung|Sprache|Kenntnis|Wissen|Grammatik|Wortschatz|F(äh|ert)igkeit)");
    // Two triggers: the word is linked through an argument relation to a node with a
    // LANGUAGE-labelled dependent, or it is the flat dependent of a level code (possibly with a
    // hyphen between them) and a language name or course noun occurs before or after. If the word
    // directly follows the code, code and word are replaced together, e.g. „B2 Level“ →
    // „B2-Niveau“; otherwise a regex swap keeps any suffix, e.g. „Levels“ → „Niveaus“.
    return NodePattern.N.lemma("Level|Ebene").andOr(
      NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.N.label("LANGUAGE"))),
      NodePattern.N.withHead("flat", NodePattern.N.markAs("Head")).directlyAfter(CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, languageLevels.alreadyMarkedAs("Head")))
        .andOr(
          NodePattern.N.after(or(languageName, nounsWithLanguageLevels)),
          NodePattern.N.before(or(languageName, nounsWithLanguageLevels))
        )
    )
      .andOr(
        NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("Head")).message("Meinten Sie „Niveau“?")
          .correct(NodeCorrector.replaceNodes(NodePointer.marked("Head"), NodePointer.anchor(), m -> List.of(m.anchor().neighbor(-1).form() + "-Niveau"))),
        NodePattern.N.lemma("Ebene").and(SpellingRules.typoRegexReplacement("Ebene(.*)", "Niveau$1")),
        SpellingRules.typoRegexReplacement("Level(.*)", "Niveau$1")
      );
  }

  /**
   * „mehrmalig“ is an adjective; used as an adverbial modifier, or in a conjunction whose head is
   * one, it is replaced by the adverb „mehrmals“.
   */
  private static NodePattern mehrmaligMehrmals() {
    return NodePattern.N
      .form("mehrmalig")
      .andOr(
        NodePattern.N.withHeadRelation("advmod"),
        NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("advmod|nummod"))
      )
      .message("Wenn Sie meinen, wie oft etwas passiert, verwenden Sie „mehrmals“")
      .correct(NodeCorrector.replace("mehrmals"));
  }


  /**
   * Matches only when „notwendig“ modifies a form of „haben“, as in „etwas notwendig haben“.
   */
  private static NodePattern noetigNotwendig() {
    return NodePattern.N.form("notwendig")
      .withHead("advmod|xcomp", NodePattern.N.lemma("haben"))
      .message("In Verbindung mit „haben“ wird standardsprachlich nur „nötig“ verwendet")
      .correct(NodeCorrector.replace("nötig"));
  }

  /**
   * A relative pronoun „welch“ or „wer“ that is subject of a clause attached to „niemand“ is
   * replaced by a form of „der“. Gender comes from the optional marked subject of „niemand“.
   */
  private static NodePattern niemandDer() {
    return NodePattern.N.lemma("welch|wer").withHead("nsubj", NodePattern.N.withHead("acl", NodePattern.N.form("niemand").withOptionalDependent("nsubj", NodePattern.N.markAs("Subject"))))
      .and((node, match) -> {
        var subject = match.findMarkedNode("Subject");
        // Feminine singular or plural subject → „die“, neuter singular → „das“, anything else or
        // no subject → „der“; e.g. a subject tagged SIN:NEU yields „das“.
        String pronomen = subject != null && (subject.hasPos(".*SIN:FEM.*") || subject.hasPos(".*PLU.*")) ? "die" :
                          subject != null && subject.hasPos(".*SIN:NEU.*") ? "das" : "der";

        return match.withCorrector(NodeCorrector.replace(node, pronomen)).withMessage("Verwenden Sie „" + pronomen + "“, wenn sich das Relativpronomen auf „niemand“ bezieht");
      });
  }

  /**
   * Two cases: „manches“/„mancherlei“ with a relative „das“ or „welches“ become „was“, and „manch“
   * with a relative „welch“ object becomes a form of „der“.
   */
  private static NodePattern mancherDer() {
    // Requires the head to have a second subject that is not the „manch“ word; that subject is
    // marked ReferenceWord and supplies the gender for the replacement pronoun.
    var headWithSecondSubject = NodePattern.N.withHead(
      NodePattern.N.withDependent("nsubj", not(NodePattern.N.alreadyMarkedAs("Manches")).markAs("ReferenceWord")));

    // Relative clause whose subject „das“ or „welches“ is corrected to „was“.
    var relClauseWithDasWelchesToWas = NodePattern.N.withDependent("acl",
                                                                   NodePattern.N.withDependent("nsubj", NodePattern.N.form("das|welches").correct(NodeCorrector.replace("was"))));
    // The first group is excluded when a second subject exists, because then „manches“ refers to
    // something definite and the second branch applies instead.
    return or(
      or(
        NodePattern.N.form("manches").and(relClauseWithDasWelchesToWas).message("Verwenden Sie „was“, wenn „$_“ auf etwas Unbestimmtes verweist"),
        NodePattern.N.form("mancherlei").withHead(relClauseWithDasWelchesToWas)
          .message("Das empfohlene Relativpronomen ist „was“, wenn es um etwas Unbestimmtes oder Allgemeines geht")
      ).markAs("Manches").andNot(headWithSecondSubject),

      NodePattern.N.lemma("manch").and(headWithSecondSubject).markAs("Manches")
        .withDependent("acl",
                       NodePattern.N.withDependent("obj", NodePattern.N.lemma("welch").and((node, match) -> {
                         // getMarkedNode is used because this branch already required
                         // headWithSecondSubject, which marks ReferenceWord.
                         var referenceWord = match.getMarkedNode("ReferenceWord");
                         // Same gender choice as in niemandDer: feminine or plural → „die“, neuter
                         // → „das“, otherwise „der“.
                         String pronomen = referenceWord.hasPos(".*SIN:FEM.*") || referenceWord.hasPos(".*PLU.*")
                                           ? "die" : referenceWord.hasPos(".*SIN:NEU.*") ? "das" : "der";
                         return match.withCorrector(NodeCorrector.replace(node, pronomen));
                       })))
        .message("Verwenden Sie ein anderes Pronomen, wenn „manche“ auf etwas Bestimmtes verweist")
    );
  }

  /**
   * Swaps „wissen“ and „kennen“ in both directions, depending on what the verb governs.
   */
  private static NodePattern wissenKennen() {
    // Objects that call for „kennen“: living referents, named entities, proper nouns and a few
    // nouns such as „Problem“ or „Gesicht“, including compounds.
    var kennenObj = or(
      animate,
      NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|LANGUAGE|NATIONALITY_OR_GROUP|EVENT"),
      NodePattern.N.pos("EIG.*"),
      NodePattern.N.lemma("(P|.*p)roblem|(G|.*g)(esicht|rund)|(M|.*m)eter|(V|.*v)ariante")
    );
    // „weiß“ becomes „kenne“ with subject „ich“, else „kennt“; „wisse“ becomes „kenne“ if it has a
    // subject, else „kenn“; other „wissen“ forms change lemma. This applies when the object (or
    // reflexive subject, or relative head) fits kennenObj, or with „es/das … an sich“; xcomp
    // dependents and phrases like „an seiner Seite“ block it.
    return or(
      or(
        NodePattern.N.form("wei(ß|ss)")
          .andOr(
            NodePattern.N.withDependent("nsubj", NodePattern.N.form("ich")).correct(NodeCorrector.replace("kenne")),
            NodePattern.N.correct(NodeCorrector.replace("kennt"))
          ),
        NodePattern.N.form("wisse")
          .andOr(
            NodePattern.N.withDependent("nsubj").correct(NodeCorrector.replace("kenne")),
            NodePattern.N.correct(NodeCorrector.replace("kenn"))
          ),
        NodePattern.N.lemma("wissen").noForm("wei(ß|ss)").correct(ChangeLemma.to("kennen"))
      ).andOr(
        or(
          NodePattern.N.withDependent("obj", kennenObj.markAs("Obj")).andNot(NodePattern.N.withHead("xcomp", NodePattern.N.pos("VER:MOD.*")))
            .noDependents("obj", not(NodePattern.N.alreadyMarkedAs("Obj"))),
          NodePattern.N.withDependent("nsubj", kennenObj.markAs("Obj")).withDependent("obj", ReflexivePronouns.accReflexivPronomen),
          NodePattern.N.withHead("acl", kennenObj.markAs("Obj")).withDependent("obj", NodePattern.N.form("den|die|das"))
        ).message("Mit „$Obj“ wird normalerweise „kennen“ benutzt"),
        NodePattern.N.withDependent("obl", NodePattern.N.inFormSequence(1, "an", "sich"))
          .withDependent("obj", NodePattern.N.form("es|das"))
          .message("Mit „an sich“ wird normalerweise „kennen“ benutzt")
      ).noDependents("xcomp").andNot(
        NodePattern.N.withDependent(
          "obl",
          NodePattern.N.inFormSequence(2, "a(n|uf)", ".*", "Seite").withNeighbor(-1, NodePattern.N.pos("PRO:POS:DAT.*"))
        )
      ),
      or(
        NodePattern.N.form("kennt").andOr(
          NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr")).correct(NodeCorrector.replace("wisst")),
          NodePattern.N.correct(NodeCorrector.replace("weiß"))
        ),
        NodePattern.N.lemma("kennen").noForm("kennt").correct(ChangeLemma.to("wissen"))
      ).withDependent("ccomp", NodePattern.N.withDependent("mark")).message("Mit Nebensätzen wird normalerweise „wissen“ benutzt")
    );
  }

  /**
   * Only „statisch“ as an adjective on „Bundesamt“ is changed, e.g. „Statisches Bundesamt“ →
   * „Statistisches Bundesamt“.
   */
  private static NodePattern statischStatistisch() {
    return NodePattern.N.form("statisch.*").withHead("amod", NodePattern.N.lemma("Bundesamt"))
      .and(SpellingRules.typoRegexReplacement("statisch(.*)", "Statistisch$1"));
  }

  /**
   * Left alone when the adjective modifies a campaign-like noun, where „antialkoholisch“ means
   * “against alcohol”.
   */
  private static NodePattern antialkoholischAlkoholfrei() {
    var antiAlcoholTerms = NodePattern.N.lemma(".*(Propaganda|Bewegung|Initiative|Aktion|Offensive|Kampagne|Programm|Agenda|Strategie|Ideologie|Lehre|Doktrin|Werbung|Ver(band|einigung)|Gemeinschaft|Netzwerk|Ma(ss|ß)nahme)");
    // Two alternative corrections: „antialkoholische“ gives $1=„alkohol“, $2=„e“ → „alkoholfreie“,
    // and also „nicht alkoholische“.
    return NodePattern.N.form("antialkoholisch(e[rnsm]?)?").andNot(NodePattern.N.withHead(antiAlcoholTerms))
      .message("Im Sinne von „kein Alkohol enthalten“ verwenden Sie „alkoholfrei“ oder „nicht alkoholisch“")
      .correct(NodeCorrector.regexReplace("anti(alkohol)isch(.*)", "$1frei$2"))
      .correct(NodeCorrector.regexReplace("anti(alkoholisch.*)", "nicht $1"));
  }

  /**
   * „nach“ becomes „nah“ when coordinated with „Fern…“ or directly before a preposition such as
   * „zu“ that heads an argument, e.g. „sehr nach zu mir“; it is skipped as a case marker or
   * separable particle. Conversely, „nah“ used as a case marker of a non-STD word becomes „nach“.
   */
  private static NodePattern nachNah() {
    return or(
      NodePattern.N.form("nach").andOr(
        NodePattern.N.withDependent("conj", NodePattern.N.form("Fern.*")),
        NodePattern.N.directlyBefore(
          NodePattern.N.form("an|bei|zu|neben").withHead("case", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
        ).andNot(NodePattern.N.withHead("conj", NodePattern.N.form("nach").withHeadRelation("advmod")))
      ).noHeadRelation("case|compound:prt").correct(NodeCorrector.replace("nah")),
      NodePattern.N.form("nah").withHead("case", NodePattern.N.noPos(".*STD")).correct(NodeCorrector.replace("nach"))
    )
      .message("Die Präposition „nach“ gibt eine Richtung an, während das Adjektiv „nah“ die Nähe beschreibt");
  }

  /**
   * Nouns that „personal“ may modify in its own sense, e.g. „Sozialkompetenz“.
   */
  static final NodePattern nounsCanBePersonal = NodePattern.N.lemma("(.*)?Kompetenz|Autonomie|Gleichheit|Bindung|Vermittlung|Medizin|Identität|Einheit|Ansatz");

  /**
   * Shared check that a noun has no possessive determiner.
   */
  private static final NodePattern withoutPossessivePronoun = NodePattern.N.noDependents("det:poss");

  /**
   * „personal“ before a noun is flagged unless the noun is human-like or in nounsCanBePersonal and
   * has no possessive; a possessive makes the flag apply again, e.g. „meine personale Identität“.
   * English word pairs are skipped.
   */
  static final NodePattern personalToPersoenlich = NodePattern.N.lemma("personal")
    .withHeadRelation("amod|root")
    .directlyBefore(
      NodePattern.N
        .pos("SUB.*")
        .andNot(SemanticRules.humanLike.and(withoutPossessivePronoun))
        .andNot(SemanticRules.nounsCanBePersonal.and(withoutPossessivePronoun))
    )
    .andNot(GermanTreePatterns.englishWord.directlyBefore(GermanTreePatterns.englishWord));

  /**
   * The replacement takes the ending that fits the following noun, via StyleRules.getAdjLikeForm.
   */
  private static NodePattern personalPersoenlich() {
    return personalToPersoenlich
      .message("Verwenden Sie „persönlich“, um etwas Individuelles oder Direktes zu beschreiben")
      .and(NodePattern.custom((node, match) -> match.withCorrector(NodeCorrector.replace(node, StyleRules.getAdjLikeForm("persönlich", node.nextNode())))));
  }

  /**
   * „sehr“ directly before a predicative comparative, e.g. „sehr größer“, offers „viel“,
   * „wesentlich“ and „deutlich“; the match is skipped when the comparative modifies a noun or
   * product or its head is in quotes.
   */
  private static NodePattern sehrComparativeAdj() {
    return NodePattern.N.form("sehr").directlyBeforeHead().withHead("advmod",
                                                                    NodePattern.N.pos("ADJ:PRD:KOM").andNot(NodePattern.N.withHead("amod|root", or(NodePattern.N.pos("SUB.*"), NodePattern.N.noPos().label("PRODUCT")))).andNot(GermanTreePatterns.headInQuotes))
      .correct(NodeCorrector.replace("viel", "wesentlich", "deutlich"))
      .message("Verwenden Sie statt „sehr“ ein anderes Wort zur Verstärkung des Komparativs");
  }

  /**
   * Each builder is independent; or() makes the rule match when any one of them does.
   */
  private static NodePattern commonlyConfusedWords() {
    return or(wissenKennen(),
              bekommenWerden(),
              nachNah(),
              personalPersoenlich(),
              sehrComparativeAdj(),
              oekumenischeMesse(),
              enVsUng(),
              antialkoholischAlkoholfrei(),
              statischStatistisch(),
              languageLevel(),
              mehrmaligMehrmals(),
              noetigNotwendig(),
              niemandDer(),
              mancherDer(),
              ortStelle(),
              laessigLaesslich()
    );
  }

  /**
   * „lässige Sünde“ becomes „lässliche Sünde“; the regex keeps the inflection ending.
   */
  private static NodePattern laessigLaesslich() {
    return N.lemma("lässig").withHead("amod", N.lemma("Sünde|Vergehen")).and(SpellingRules.typoRegexReplacement("lässig(.+)", "lässlich$1"));
  }

  /**
   * „an meinem Ort“ becomes „an meiner Stelle“, since „Stelle“ is feminine and the possessive must
   * change with it.
   */
  private static NodePattern ortStelle() {
    // Index 2 means the node itself is „Ort“, the third word of the sequence.
    return N.inFormSequence(2, "an", "([mds]ein|unser|eue?r|ihr)(e[mnsr]?)", "Ort").and((node, match) -> {
      Node neighbour = node.prevNode();
      // Trace: „meinem“ matches „mein“ plus „em“ and becomes „mein“+„er“ = „meiner“; a form
      // already ending in „er“ needs no change, so the corrector stays null.
      NodeCorrector fixPossessive = neighbour.form().endsWith("er")
                                    ? null
                                    : NodeCorrector.replace(neighbour,
                                                            neighbour.form().replaceFirst("([mds]ein|unser|eue?r|ihr).+",
                                                                                          "$1er"));

      return match
        .withCorrector(NodeCorrector.replace(node, "Stelle").join(fixPossessive))
        .withMessage("Meinten Sie „Stelle“?");
    });
  }

  /**
   * „zuweisen“ used as a noun with a feminine determiner becomes „Zuweisung“; „kleinschreiben“ and
   * similar become „kleinschreibung“ via (.+)en → $1ung.
   */
  private static NodePattern enVsUng() {
    return or(
      N.form("zuweisen").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
        .andOr(
          N.withDependent("det(:poss)?", N.pos(".*SIN:FEM.*")),
          N.withDependent("dep", N.pos("ART.*SIN:FEM.*"))
        )
        .and(SpellingRules.typoReplacement("Zuweisung")),
      N.form("(klein|gro(ß|ss)|zusammen|getrennt)schreiben").and(SpellingRules.typoRegexReplacement("(.+)en", "$1ung"))
    );
  }

  /**
   * Replacing with an empty string deletes „ökumenisch“ before any noun ending in „messe“.
   */
  private static NodePattern oekumenischeMesse() {
    return N.lemma("ökumenisch").withHead("amod", N.lemma(".*messe"))
      .correct(NodeCorrector.replace(""))
      .message("Zur Messe gehört auch das Abendmahl, welches nicht auf ökumenische Weise gefeiert wird");
  }


  /**
   * Matches „gestern“, „vorgestern“ and „vorvorgestern“.
   */
  static final NodePattern gesternLike = NodePattern.N.form("(vor){0,2}?gestern");

  /**
   * Past-time words with a present verb, or future-time words with a past verb, are flagged; the
   * verb is inflected or rebuilt into perfect or future.
   */
  private static NodePattern gesternMitPraesens() {
    // Past-tense verb with a subject; both the verb and the subject are marked for the final
    // lambda.
    var verbInPastTense = N
      .pos("VER.*PRT.*")
      .withDependent("nsubj", N.markAs("Subj"))
      .includeIntoReport()
      .markAs("Verb");
    // Present-tense verb not in an xcomp. If a present modal auxiliary exists, the modal is marked
    // Verb; otherwise the verb itself, but only without a „haben“ or past-modal auxiliary, since
    // those forms already mark the past.
    var verbInPresentTense = N
      .pos("VER.*PRÄ.*")
      .noHeadRelation("xcomp")
      .withDependent("nsubj", N.markAs("Subj"))
      .andOr(
        N.withDependent("aux", N.pos("VER:MOD.*PRÄ").markAs("Verb").includeIntoReport()),
        N.noDependents("aux", or(N.lemma("haben"), N.pos("VER:MOD.*PRT"))).markAs("Verb").includeIntoReport()
      );
    // Verbs that form their perfect with „sein“; all other verbs get „haben“.
    var seinVerb = WordSet.loadResource("de/sein_verben.txt").lemmaPattern;
    // „seit gestern“ or „auf morgen“ do not set a time point, so these are excluded.
    var withoutPreposition = N.noDependents("case", N.form(("seit|auf")));
    var temporalDetails = or(SemanticRules.dayOfWeek,
                             GermanDateChecker.monthName,
                             N.lemma("Woche(nende)?|Monat|Sommer|Herbst|Winter|Frühling"));
    var withoutArticle = N.noDependents("det");
    var morgenLike = N.form("(über){0,2}morgen");
    var anyTemporal = or(gesternLike, morgenLike, temporalDetails);
    // Verbs in conj or ccomp that have no temporal word of their own; these share the mismatch and
    // are reported instead of corrected.
    var relatedMismatchedTenseVerb = N
      .pos("VER.*(PRT|PRÄ).*")
      .noDependents("advmod|nsubj(:pass)?|i?obj|obl|nmod|compound", anyTemporal);
    // First branch: „nächst“ on a time noun without article, or temporal-adverb „morgen“ on a past
    // verb outside a „wenn“ clause. Second branch: „letzte“, „gestrig“, „vorig“ or „gestern“ with
    // a present verb, skipped when the head has „seit“ or „ab“.
    return or(
      or(
        N.lemma("nächst")
          .withHead("amod|obl", temporalDetails.withHead("i?obj|obl", verbInPastTense).and(withoutArticle)),
        morgenLike.pos("ADV:TMP").and(withoutPreposition).markAs("Morgen")
          .withHead("advmod|obl", verbInPastTense.noDependents("mark", N.form("wenn"))).includeIntoReport()
      ),
      or(
        N.lemma("(vor){0,2}letzte|gestrig|vorig"),
        gesternLike.and(withoutPreposition).includeIntoReport()
      ).andOr(
        N.withHead("advmod", CommonPatterns.possiblySkipUp("i?obj|obl", verbInPresentTense)),
        N.withHead("amod", temporalDetails.and(withoutArticle).and(withoutPreposition.withHead("i?obj|obl", verbInPresentTense)))
      ).andNot(
        N.withHead(N.withDependent("case", N.form("seit|ab")))
      )
    ).and((node, match) -> {
      // Verb and Subj are marked by both verb patterns, while Morgen only by one branch, hence
      // findMarkedNode there.
      var verb = match.getMarkedNode("Verb");
      var subj = match.getMarkedNode("Subj");
      var morgen = match.findMarkedNode("Morgen");
      var subjLowForm = subj.lowForm();
      // Number: „wir“/„ihr“ → PLU, „ich“/„du“ → SIN, no tag, nominative singular or a named entity
      // → SIN, nominative plural → PLU, else any. E.g. a subject „Maria“ with an entity label
      // gives SIN with person 3.
      String number = subjLowForm.equals("wir") || subjLowForm.equals("ihr") ? "PLU" :
                      (subjLowForm.equals("ich") || subjLowForm.equals("du")) ? "SIN" :
                      (!subj.hasPos(".*") || subj.hasPos(".*NOM:SIN.*") || subj.nerLabel() != null) ? "SIN" :
                      subj.hasPos(".*NOM:PLU.*") ? "PLU" : ".*";
      String person = subjLowForm.equals("ich") || subjLowForm.equals("wir")
                      ? "1"
                      : subjLowForm.equals("du") || subjLowForm.equals("ihr") ? "2" : "3";

      // E.g. in „Gestern geht er heim und isst“, „isst“ is a conj dependent without its own time
      // word, so it is collected; conj dependents of collected nodes are added too.
      List<Node> filteredDependents = StreamEx.of(verb.findDependents("conj|ccomp")).filter(relatedMismatchedTenseVerb::matches)
        .flatMap(dep -> StreamEx.of(dep).append(dep.findDependents("conj")).filter(relatedMismatchedTenseVerb::matches))
        .toList();

      // Present verb → past or perfect: aux „sein“ or „haben“ plus participle. Past verb → future:
      // aux „werden“ plus infinitive, with the verb reinflected to present.
      boolean isVerbPrae = verb.hasPos("VER.*PRÄ.*");
      String auxVerb = isVerbPrae ? seinVerb.matches(verb) ? "sein" : "haben" : "werden";
      String partOrInf = isVerbPrae ? "VER:PA2:(SFT|NON)" : "VER:INF.*";
      String inflVerb = isVerbPrae ? ":PRT(.*)?" : ":PRÄ(.*)?";
      TreeSupport treeSupport = verb.tree().treeSupport();
      List<String> participleOrInfinitive = treeSupport.inflectNode(verb, "VER:.*", partOrInf);
      // The auxiliary is synthesised in present tense for the computed person and number, e.g.
      // person 3, SIN.
      List<String> aux = treeSupport.synthesize(auxVerb, auxVerb, "VER.*", "VER:%s:%s:.*PRÄ:(SFT|NON)".formatted(person, number));
      List<String> inflectedVerb = treeSupport.inflectNode(verb, "VER:.*", "VER:(MOD:)?" + person + ":" + number + inflVerb);

      String basisMsg = "Wählen Sie eine passende Zeitform, da das Ergebnis in der %s liegt";
      // With related verbs the message asks to adjust both time word and verb; otherwise it names
      // the time the verb should express.
      String msg = !filteredDependents.isEmpty() ? "Passen Sie die zeitliche Angabe und die Verbform an" :
                   verb.hasPos("VER.*PRT.*") ? String.format(basisMsg, "Zukunft") : String.format(basisMsg, "Vergangenheit");

      // A simple reinflection is offered only when no related verbs were found.
      if (filteredDependents.isEmpty()) {
        match = match.withCorrector(NodeCorrector.replace(verb, inflectedVerb));
      }
      // Modals keep only the reinflection; the periphrastic form needs a clause end and a
      // participle or infinitive, and without either the lambda returns null.
      if (!verb.hasPos("VER:MOD.*") && filteredDependents.isEmpty()) {
        var clauseEnd = findFinalVerbPosition(verb);
        if (clauseEnd == null) return null;
        if (participleOrInfinitive.isEmpty()) return null;

        // E.g. „Gestern geht er nach Hause“: „geht“ becomes the synthesised auxiliary and the
        // participle is inserted after „Hause“.
        var verbToPerfectOrFutureForm = NodeCorrector.replace(verb, aux).join(
          NodeCorrector.insertAfter(clauseEnd, " " + participleOrInfinitive.getFirst()));
        match = match.withCorrector(verbToPerfectOrFutureForm);
        // Here the verb stays past, so „morgen“ is rewritten as „am Morgen“ (in the morning)
        // instead of tomorrow.
        if (morgen != null && morgen.hasForm("morgen")) {
          match = match.withCorrector(NodeCorrector.replace(morgen, "am Morgen"));
        }
      }
      return match.withMessage(msg)
        .withReportedNodes(filteredDependents);
    });
  }

  // Finds the node after which a participle or infinitive can be inserted at the end of the verb's clause
  private static @Nullable Node findFinalVerbPosition(Node verb) {
    // Walks the dependents in reverse order and decides at the first non-punctuation dependent
    // that follows the verb.
    for (Node dep : Lists.reverse(verb.allDependents())) {
      // A dependent before the verb means nothing follows it, so the method returns null.
      if (dep.isBefore(verb)) {
        break;
      } else if (dep.hasHeadRelation("punct")) {
        continue;
      } else if (dep.hasHeadRelation("parataxis|conj|csubj|[cx]comp|a(dv)?cl")) {
        return dep.phraseStart().prevNode();
      } else if (dep.hasHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")) {
        // An argument that carries its own clause also ends before that clause.
        var subClause = dep.findSingleDependent("[cx]comp|acl");
        if (subClause != null) {
          return subClause.phraseStart().prevNode();
        }
      }
      // Otherwise the end of the last dependent's phrase, e.g. „Hause“ in „geht er nach Hause“.
      return dep.phraseEnd();
    }
    // Reached when the verb has no dependents or only punctuation follows it.
    return null;
  }
}
