/*
 * Flags German words whose spelling is discouraged and proposes the recommended form, all under
 * one pattern rule. rule() joins nine sub-patterns with NodePattern.or inside a supplier. Each
 * sub-pattern matches dependency-tree nodes by form, lemma, POS, relation or neighbours. Each then
 * attaches a corrector that replaces the node's text, merges it with neighbouring tokens, or
 * splits it with a space, usually with a message. Some patterns are non-private static fields, so
 * other classes in the package can reuse them. Marks set with markAs in one condition are read by
 * later conditions through alreadyMarkedAs or markedNodeMatches, so the order of chained
 * conditions matters there.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;

import org.languagetool.tools.StringTools;

/**
 * Has only static members and keeps no instance state.
 */
class RecommendedSpelling {
  /**
   * The rule is also enabled for flat trees, so every sub-pattern must behave on flat parses too;
   * several of them check inFlatTree explicitly.
   */
  static Rule.PatternRule rule() {
    // The pattern supplier runs after class initialisation, so the static fields declared further
    // down are already set when it builds the patterns.
    return new Rule.PatternRule("Style.RECOMMENDED_SPELLING", "Empfohlene Schreibweisen",
      "Verwenden Sie die vom Duden empfohlene Schreibweise.",
      "https://www.duden.de/sprachwissen/sprachratgeber/beispiele-zur-neuen-rechtschreibung",
      () -> NodePattern.or(separation(), closedCompoundWords(),
                           hyphenatedNouns(),
                           lowercased(),
                           capitalized(),
                phToF(), fToPh(), oxydToOxid(), tToZ()),
      new Example("<b>Sowas</b> kann doch jedem passieren",
                  "<b>So was</b> kann doch jedem passieren"),
      new Example("Die drei <b>Oxyde</b> werden zu einem Granulat vermahlen",
                  "Die drei <b>Oxide</b> werden zu einem Granulat vermahlen"),
      new Example("Das ist eine <b>potentielle</b> Gefahr",
                  "Das ist eine <b>potenzielle</b> Gefahr"),
      // 'photo-' as a first word part
      new Example("Eine natürliche Form der <b>Phototherapie</b> wird bei einer Kur am Toten Meer angewandt",
                  "Eine natürliche Form der <b>Fototherapie</b> wird bei einer Kur am Toten Meer angewandt"))
      .enableInFlatTrees();
  }

  /**
   * Matches forms made of a listed prefix, "graph" and an optional ending. For example
   * "biographie" matches through ".*bi(bli)?o" plus "ie.*", and phToF turns it into "biografie".
   */
  private static final NodePattern graphWords = NodePattern.N.form(
    "(un)?((fluoreszenz)?angio|.*bi(bli)?o|(bau|gebäude|infrarot)?thermo|(bio|human|wirtschafts)?geo|" +
    "(kampf|tanz)?choreo|(computer|kohärenz|kernspin|magnetresonanz|positronenemissions|volumen)?tomo|demo|disko|" +
    "(doppler|duplex|endo|mamma)?sono|echokardio|elasto|elektro(enzephalo|kardio|myo|neuro|thermo)|ethno|" +
    "(farb|foto|chromo|stereo)?litho|(gaschro|[kc]ine|chro)mato|.*porno|hagio|historio|holo|hydro|ikono|kalli|" +
    "kardio(toko)?|karto|(knochen|myokard|schilddrüsen|skelett)?szinti|kosmo|kristallo|(quanten)?krypto|" +
    "(landes)?topo|lexiko|(lo|mam|fil)mo|medio|metallo|(mikro)?typo|(werk)?mono|(morse)?tele|ortho|ozeano|pa(läo|ra)|" +
    "phlebo|poly(somno)?|psycho|radio|repro|se(ismo|ri)|sozio(demo)?|ste(ga)?no|stiefo|strati|szeno|video|xero|" +
    "(foto)?zinko)graph(en|ie.*|in(nen)?|isch(e[srmn]?)?)?");
  /**
   * Matches anything containing a listed prefix followed by "phon". For example "saxophon" matches
   * through ".*saxo" and becomes "saxofon".
   */
  private static final NodePattern phonWords = NodePattern.N.form(
    "(a(dia)?|(ae|quad)ro|(ang|xy)lo|audi|anti|(bab|pol)y|dikta|echo|franko|(i|ra)dio|(g|ster)eo|homo|kathodo|marimba|" +
    "mega|merzi|.*mikro|mono|ortho|oto|.*saxo|sousa|vibra)phon.*");
  /**
   * Only capitalised forms starting with "Photo" plus a listed stem are covered. For example
   * "Phototherapie" has lowForm "phototherapie", which becomes "fototherapie", and preserveCase
   * restores "Fototherapie".
   */
  private static final NodePattern photoWords = NodePattern.N.form(
    "Photo(chemi(e|grafi(e|sch)|sch)|element|effekt|elektr(isch|on|izität)|" +
    "gramm(etri(e|sch))?|lyse|mechanisch|met(er|ri(e|sch))|(bio|physio)logi(e|sch)|" +
    "kopie(ren)?|rezeptor|ph(il|ob(ie)?)|psie|periodismus|chrom|" +
    "trop(isch|ie|ismus)?|satz|sensibilisierung|sphäre|" +
    "synthe(se(leistung|rate)?|tisch)|ta(ktisch|xis)|therapie|typie|zelle|zinkografie).*");
  /**
   * Six alternatives, then shared filters: no ORGANIZATION label and not directly after an opening
   * quotation. The final step rewrites every "ph" in the lower-cased form, so one correction
   * handles words with several occurrences.
   */
  private static NodePattern phToF() {
    // Only mixed spellings are caught here, because forms already written fully with "fotograf" or
    // fully with "photograph" are excluded. For example "fotographie" becomes "fotografie".
    return NodePattern.or(
      NodePattern.N.form(".*(ph|f)otogra(ph|f).*").noForm(".*(fotograf|photograph).*"),
      graphWords
        .andNot(NodePattern.N.form(".*graphische.*").and(CommonPatterns.capitalized).andNot(CommonPatterns.upperCase).inFlatTree())
        .andNot(embeddedEnglishInGerman.inFlatTree())
        // English names like "Belfast Telegraph"
        .andNot(NodePattern.N.inFormSequence(1, "Belfast", "Telegraph"))
        // institute names
        .andNot(NodePattern.N.withHead("nmod", NodePattern.N.lemma("Institut")))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.inFormSequence(1, "Instituts?", "für"))),
      phonWords, photoWords,
      // "delphin" but not inside the Latin phrase "in usum Delphini"
      NodePattern.N.form(".*delphin.*")
        .andNot(NodePattern.N.inFormSequence(2, "(in|ad)", "usum", "Delphini")),
      NodePattern.N.form(".*(Phantasie.*|Phantast(in(nen)?|en|(erei|ik)(en)?|isch(e[rsmn]?)?)?)"),
      // graph-…
      NodePattern.N.form(".*graph(olog.*|i[kt]).*")
        // only in nominal relations
        .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
        // "Graphik Novel(s)"
        .andNot(NodePattern.N.inFormSequence(0, "Graphik", "Novels?"))
        // "graphit" in English or untagged phrases
        .andNot(NodePattern.N.formCaseSensitive("graphit")
          .withHead(NodePattern.or(NodePattern.N.noPos(), GermanTreePatterns.englishWord)))
    )
      .noLabel("ORGANIZATION") // don't correct organization names
      .andNot(NodePattern.N.directlyAfter(GermanTreePatterns.openingQuotation)) // not right after an opening quotation
      .and((node, match) -> {
        // replace "ph" with "f", keeping the original case
        String s = TreeSupport.preserveCase(node.form(), node.lowForm().replace("ph", "f"), node.language());
        // The message quotes the same string s that the corrector inserts, so the suggestion and
        // the text always agree.
        return match.withCorrector(NodeCorrector.replace(node, s)).withMessage("Die Schreibung „" + s + "“ wird empfohlen");
      });
  }

  /**
   * Works in the reverse direction, for words whose recommended spelling keeps "ph". For example
   * "fonetik" becomes "phonetik". The bare form "fon" also fits the first regex, but it is kept
   * only when WordSeparation.withDependentsDetCaseAmod matches it.
   */
  private static NodePattern fToPh() {
    // The second group accepts any mix of ph and f. Forms beginning with "ph" that contain a
    // second "ph" are skipped, because nothing is left to change. For example "phonograf" becomes
    // "phonograph".
    return NodePattern.or(
      // word parts "phon-" and "fon-"
      NodePattern.N.form("fon(at(ion(en)?|orisch.*)|eti(sch.*|k.*)" +
                          "|em(i(sch.*|k)|ati(sch.*|k))?|endoskop.*|isch.*|iat(er([sn]|in(nen))?|ri(e|sch.*))|olog(i(e|n(nen)?|sch.*)|en?)" +
                          "|odiktat.*|ometrisch.*|oger\u00E4t.*|ognomik|ogramm.*|okoffer.*|olith(s|en?|isch.*)?|omet(er.*|ri(e|sch.*))" +
                          "|otax(i(en?|s)|en)|ot(echni|he)k.*|otypist.*|ogen.*|otakti(k|sch.*)|osynt(ax|isch.*)" +
                          "|st(ark.*|\u00E4rken?)|zahl)?")
        .andNot(NodePattern.N.form("fon").andNot(WordSeparation.withDependentsDetCaseAmod)),
      NodePattern.or(
        NodePattern.N.form("(ph|f)on(et)?ogra(ph|f)(s|en?)?"),
        NodePattern.N.form("(ph|f)onogra(ph|f)i(en?|sch(e[rnsm]?)?)"),
        NodePattern.N.form("(ph|f)ono(ph|f)obien?")
      )
        // skip forms that already use "ph" twice
        .noForm("ph.+ph.*")
    )
      .and((node, match) -> {
        // replace "f" with "ph", keeping the original case
        String s = TreeSupport.preserveCase(node.form(), node.lowForm().replace("f", "ph"), node.language());
        // String.replace swaps every "f", not just the first. Inserting "ph" creates no new "f",
        // so the swap terminates with one pass.
        return match.withCorrector(NodeCorrector.replace(node, s)).withMessage("Die Schreibung „" + s + "“ wird empfohlen");
      });
  }

  /**
   * The greedy first group makes regexReplace change only the last "xyd" in the form. For example
   * "Oxyde" becomes "Oxide".
   */
  private static NodePattern oxydToOxid() {
    return NodePattern.N.form(".*oxyd.*")
      .message("Die empfohlene Schreibweise ist mit „-id“")
      .correct(NodeCorrector.regexReplace("(.*)xyd(.*)", "$1xid$2"));
  }

  /**
   * Accepts a node attached by a flat or compound relation, or any node inside a flat tree.
   */
  private static final NodePattern flatOrInFlatTree =
    NodePattern.or(NodePattern.N.withHeadRelation("flat|compound"), NodePattern.N.inFlatTree());
  /**
   * Matches an English-tagged word that has another English word next to it, skipping punctuation
   * in between. In the first branch the following word must be flat, compound or in a flat tree.
   * In the second branch that requirement falls on the current node itself, because the trailing
   * .and applies to the whole directlyAfter pattern.
   */
  static final NodePattern embeddedEnglishInGerman =
    NodePattern.or(
      GermanTreePatterns.englishWord.directlyBefore(
        CommonPatterns.skipForward(NodePattern.PUNCT, GermanTreePatterns.englishWord
          .and(flatOrInFlatTree))),
      GermanTreePatterns.englishWord.directlyAfter(
        CommonPatterns.skipBack(NodePattern.PUNCT, GermanTreePatterns.englishWord)).
                                                           and(flatOrInFlatTree));

  /**
   * The first group turns "-tiell" into "-ziell" wherever the listed stems occur. For example
   * "potentielle" becomes "potenzielle". The second group shares the corrector "(.*)tia(.*)", so
   * "Justitiar" becomes "Justiziar" and "Differentiation" becomes "Differenziation". Each subgroup
   * keeps its own message. The last andNot drops all of these when the node directly follows a
   * head that is attached by flat to an English word without POS.
   */
  private static NodePattern tToZ() {
    return
      NodePattern.or(
        // these always get -ziell
        NodePattern.N.form(".*((sequ|(a|de)m|refer|ess|pot|prud|exist|depend|differ|provid|präfer)en|substan|justi)tiell(e[rnsm]?)?")
          .message("Die empfohlene Schreibweise ist mit „-ziell“")
          .correct(NodeCorrector.regexReplace("(.*)tiell(.*)", "$1ziell$2")),

        NodePattern.or(
          // -tial forms, but not in English usage
          NodePattern.or(
            NodePattern.N.form("(.*essen|existen|(un)?substan|.*differen|.*poten)tial(e[rnsm]?)?")
              // not inside quotes
              .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("punct", GermanTreePatterns.openingQuotation)))
              // "a potential problem"
              .andNot(NodePattern.or(NodePattern.N.directlyAfter(NodePattern.N.form("the|a|full|your|high|low")),
                                     RecommendedSpelling.embeddedEnglishInGerman)),
            NodePattern.N.form("essentiali(en|smus|stisch(e[rnsm]?)?)")
          )
            .message("Die empfohlene Schreibweise ist mit „-zial“"),
          // Justitiar, Pönitentiar
          NodePattern.N.form("(Justi|P(ö|oe)niten)tiar(in(innen)?|s|en?|iat(e?s|en?)?)?")
            .message("Die empfohlene Schreibweise ist mit „-ziar“"),
          // Differentiat, Differentiation, Differentiator(en)
          NodePattern.N.form("Differentiat(or(s|en)?|ion(en)?|[se])?")
            .message("Die empfohlene Schreibweise ist mit „-ziat“")
        )
          .correct(NodeCorrector.regexReplace("(.*)tia(.*)", "$1zia$2"))
      )
        .andNot(NodePattern.N.directlyAfterHead().withHead("flat", GermanTreePatterns.englishWord.noPos()));
  }

  /**
   * Each alternative corrects toward the separated spelling, and one shared message is set at the
   * end. For example, through the regex "Happye(.*)", "Happyends" becomes "Happy Ends".
   */
  private static NodePattern separation() {
    return NodePattern.or(
      NodePattern.N.form("Happyends?")
        .correct(NodeCorrector.regexReplace("Happye(.*)", "Happy E$1")),
      NodePattern.N.form("sowas")
        // "sowas von ..." is left as is
        .andNot(StyleRules.nextIsVon)
        .correct(NodeCorrector.replace("so was")),
      NodePattern.N.form("zuhause")
        .andOr(
          // adverbial use
          NodePattern.N.withHeadRelation("advmod|ob[lj]|xcomp")
            // only prepositions other than "von", "in", "im"
            .withOnlyDependents(NodePattern.N.withHeadRelation("case").noForm("von|i[nm]")
                                  .andNot(StyleRules.mergedPreposition)),
          // alone as a sentence phrase or as a predicate
          NodePattern.ROOT.andOr(NodePattern.N.withDependent("cop").noDependents("amod|det(:poss)?"),
                                 NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("advmod|punct|obl"))))
        // "Wir nennen es Zuhause"
        .andNot(CommonPatterns.capitalized.withHead(NodePattern.N.lemma("nennen|bezeichnen")))
        .noLabel("MISC")
        .correct(NodeCorrector.replace("zu Hause")),
      NodePattern.N.form("neubekehrt")
        .correct(NodeCorrector.regexReplace("neu(.*)", "neu $1")),
      NodePattern.or(
        NodePattern.N.lemma("hilfe(bring|such)end"),
        NodePattern.N.lemma("tief((häng|sitz|blick|dring)end|ge(fühlt|kränkt)|erschüttert|betrübt|bewegt)"),
        NodePattern.N.lemma("hoch(kompliziert|ver(zinst|schuldet)|angesehen|spannend|besteuert)"),
        NodePattern.N.lemma("viel(ge(kauft|braucht|lobt|rühmt|nannt|priesen)|be(schäftigt|sprochen)|zitiert|erörtet|diskutiert|umworben)"),
        NodePattern.N.lemma("frischgebacken"),
        NodePattern.N.lemma("freistehend"))
        .and((node, match) -> {
          // The lemma alternatives above fix the prefix, so its length tells where to split.
          String oldForm = node.form();
          // "hilfe" is always replaced by the literal "Hilfe", which is capitalised because it is
          // a noun. "frisch" takes 6 characters. The other prefixes (tief, hoch, viel, frei) all
          // take 4. For example "hochverschuldet" gives part1 "hoch".
          String part1 = node.lowForm().startsWith("hilfe") ? "Hilfe" : oldForm.substring(0, node.lowForm().startsWith("frisch") ? 6 : 4);
          // The rest is cut from the original form at part1's length. So "hilfesuchend" becomes
          // "Hilfe suchend", and "frischgebacken" becomes "frisch gebacken".
          return match.withCorrector(NodeCorrector.replace(node, part1 + " " + node.form().substring(part1.length())));
        }),
      NodePattern.N.lemma("nichtrostend")
        .correct(NodeCorrector.regexReplace("nicht(.*)", "nicht $1")),
      NodePattern.N.inFormSequence(0, "nicht", "-", "rostend(e[mnsr]?)?")
        .reportEverythingTouched()
        .correct(NodeCorrector.replace(NodePointer.neighbor(1), " ")),
      rotLackiert(),
      // verb compounds that should be written separately
      NodePattern.N.lemma("verlorenge[hb]en|fertig(kochen|bekommen)|bekannt(geben|werden|machen)")
        .andOr(
          // used in a dependent clause or complement
          CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")),
          // with an auxiliary
          NodePattern.N.withDependent("aux.*"),
          // after a noun, verb, predicative adjective, adverb or pronoun
          NodePattern.N.directlyAfter(NodePattern.N.pos("(SUB|VER|ADJ:PRD:GRU|ADV|PRO).*").noPos("PRP.*"))
      )
        // "durch die neue Regel bekannt werden"
        .noDependents("case")
        .and((node, match) -> {
          // split off the prefix
          String oldForm = node.form();
          // The cut lengths match "verloren" (8), "bekannt" (7) and "fertig" (6). The last branch
          // covers both "fertig" lemmas, while prefix keeps the original case.
          String prefix = node.lowForm().startsWith("verloren") ? oldForm.substring(0, 8) :
                          node.lowForm().startsWith("bekannt") ? oldForm.substring(0, 7) :
                          oldForm.substring(0,6);
          // For EIZ forms the dropped two characters are assumed to be the infix "zu" that
          // directly follows the prefix.
          String remainder = node.form().substring(prefix.length());
          // infinitive with "zu": "fertigzukochen" -> "fertig zu kochen"
          remainder = node.hasPos("VER:EIZ.*") ? " zu " + remainder.substring(2) : " " + remainder;
          // Replaces the whole token, so the inserted spaces and "zu" stay inside a single edit.
          return match.withCorrector(NodeCorrector.replace(node, prefix + remainder));
      }))
        .message("Die Getrenntschreibung wird empfohlen");
  }

  /**
   * Prefers "Start-up" unless the hyphenated spelling already appears next to this word. That can
   * be as a head through appos or flat, as a conj dependent, or as a neighbour across a comma. So
   * a text is not flagged for mixing spellings the writer already chose. For example "Startups"
   * becomes "Start-ups".
   */
  private static NodePattern hyphenatedNouns() {
    // Index 0 means the tested node is the first token of the three-token sequence "Start", "-",
    // "up(s)".
    NodePattern startUpHyphenated = NodePattern.N.inFormSequence(0, "Start", "-", "ups?");
    return NodePattern.N.form("Startups?")
      // not when the hyphenated spelling is used nearby
      .andNot(NodePattern.N.withHead("appos|flat", startUpHyphenated))
      .andNot(NodePattern.N.withDependent("conj", startUpHyphenated))
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.skipForward(CommonPatterns.comma, startUpHyphenated)))
      .andNot(NodePattern.N.directlyAfter(CommonPatterns.skipBack(CommonPatterns.comma, startUpHyphenated)))
      .message("Die Schreibung mit Bindestrich wird empfohlen")
      .correct(NodeCorrector.regexReplace("Startup(.*)", "Start-up$1"));
  }

  /**
   * The regex only pre-filters candidates. The lambda then checks with the tagger where the colour
   * ends and whether the rest is a past participle.
   */
  private static NodePattern rotLackiert() {
    // a colour adjective followed by a past participle, e.g. "rotlackiert"
    return NodePattern.N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern).+t(e[smnr]?)")
           .and((node, match) -> {
             // Tries each prefix length in turn, from the first letter up to the whole form.
             for (int i = 1; i <= node.form().length(); i++) {
               // For example "dunkelrotlackierte" skips "dunkel": the tagger may accept it, but
               // the colour regex requires a colour after dunkel/hell. The search therefore goes
               // on to "dunkelrot".
               String part1 = node.lowForm().substring(0, i);
               // The prefix must be tagged as a predicative adjective in base form before the
               // colour list is checked.
               if (node.tree().treeSupport().tagToken(part1).hasPos("ADJ:PRD:GRU")) {
                 // the first part must be one of the listed colours
                 if (part1.matches("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")) {
                   // The remainder starts right after the accepted colour. For "rotlackierte" it
                   // is "lackierte".
                   String part2 = node.lowForm().substring(part1.length());
                   if (!node.tree().treeSupport().tagToken(part2).hasPos("PA2.*VER")) {
                     // The first prefix that passes both colour checks decides the result. If its
                     // remainder is not a past participle, the pattern fails at once without
                     // trying longer prefixes.
                     return null;
                   }
                   // The replacement joins the two lower-cased parts with a space. For example
                   // "rotlackierte" becomes "rot lackierte".
                   return match.withCorrector(NodeCorrector.replace(node, part1 + " " + part2));
                 }
               }
             }
             // Reached when no prefix is both a tagged adjective and a listed colour; null means
             // no match.
             return null;
           });
  }

  /**
   * "Hand voll" is later joined to "Handvoll" by closedCompoundWords. The first andOr finds the
   * quantified noun in one of four configurations and marks it "Nmod". The second andOr needs
   * quantity evidence: an indefinite singular article or a number, together with a head other than
   * geben/haben/strecken or an animate Nmod. It also accepts wenig/viel/mehrer/paar as amod or det
   * instead. Definite articles and possessives rule the whole pattern out.
   */
  static final NodePattern handvoll =
    NodePattern.N.inFormSequence(0, "Hand", "voll")
      .andOr(
        NodePattern.N.withDependent("appos|nmod", NodePattern.N.markAs("Nmod")),
        // "Eine Hand voll Deo"
        NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("obl").withDependent("case").markAs("Nmod")),
        // "Krümel Hand voll"
        NodePattern.N.withNeighbor(1, NodePattern.N.withHead("amod", NodePattern.N.markAs("Nmod")))
                        .withNeighbor( 2, NodePattern.N.alreadyMarkedAs("Nmod")),
        // Sie führte immer eine Hand voll Geld mit sich
        NodePattern.N.withNeighbor(1, NodePattern.N.withDependent("nmod",
                                                                  NodePattern.N.withDependent("case").markAs("Nmod"))))
      .andOr(
        // singular article, or truly quantitative dependent
        NodePattern.or(NodePattern.N.withDependent("det", NodePattern.N.pos("ART:IND.*SIN.*")),
                       NodePattern.N.withDependent("nummod")
        )
          .andOr(
            // head other than "geben", "haben", "strecken"
            NodePattern.N.withHead(NodePattern.not(NodePattern.N.lemma("geben|haben|strecken"))),
            // "einer Hand voll netter Kolleginnen"
            NodePattern.markedNodeMatches("Nmod", SemanticRules.animate)),
        // "ging mit wenigen Hand voll Kleidungsstücken nach Übersee"
        NodePattern.N.withDependent("amod|det", NodePattern.or(NodePattern.N.lemma("wenig|viel|mehrer"),
                                                               NodePattern.N.form("paar"))))
      // but not with a definite article or a possessive
      .noDependents("det(:poss)?", NodePattern.N.pos("(ART:DEF|PRO:POS).*"));


  /**
   * Joined into one word by joinThreeNodes in closedCompoundWords.
   */
  static final NodePattern hierzulande = NodePattern.N.inFormSequence(0, "hier", "zu", "Lande");

  /**
   * Index 1 places the tested node on "Hilfe", which the merge step relies on when it reads the
   * previous token.
   */
  static final NodePattern mithilfe =
    NodePattern.N.inFormSequence(1, "mit", "Hilfe");

  /**
   * Matches "viel" directly before sagend, versprechend or verheißend.
   */
  static final NodePattern vielsagend = NodePattern.N.form("viel")
    .directlyBefore(NodePattern.N.lemma("(sagend|ver(sprech|hei(ss|ß))end)"));
  /**
   * Groups the patterns that merge separate words into one. Two-word phrases matched on their
   * second token go through the custom merge. Others use WordSeparation joins, and "nicht" before
   * a nominalised adjective or participle is rewritten through the marked "Start" node. For
   * example "die nicht Geimpften" yields "Nichtgeimpften". All of them share the closing message.
   */
  private static NodePattern closedCompoundWords() {
    // Reused both as the directly following verb and as the head under "lassen".
    NodePattern kommen = NodePattern.N.lemma("kommen");
    return
      NodePattern.or(
        NodePattern.or(
          NodePattern.or(mithilfe, NodePattern.N.inFormSequence(1, "von", "Seiten"))
            .andOr(NodePattern.N.withDependent("nmod"),
                   NodePattern.N.directlyBefore(CommonPatterns.lowerCase.form("von|.+e[rs]"))),
          // "in Frage", "im Stande", "zu Rande"
          NodePattern.or(NodePattern.N.inFormSequence(1, "in", "Frage|Stand"),
                         NodePattern.N.inFormSequence(1, "im", "Stande"),
                         NodePattern.N.inFormSequence(1, "zu", "Rande|Stande|Rate"))
            // adverbial use, or before a participle, "zu" + infinitive or punctuation
            .andOr(NodePattern.N.withHeadRelation("obl|root").andNot(NodePattern.N.withDependent("flat|appos|n(um)?mod")),
                   NodePattern.N.directlyBefore(NodePattern.or(
                     NodePattern.N.pos("PA[12].*"),
                     // "zu" + infinitive
                     NodePattern.N.form("zu").directlyBefore(NodePattern.N.pos("VER:INF.*")),
                     NodePattern.PUNCT)))
              ,
          // zu Schulden kommen lassen
          NodePattern.N.inFormSequence(1, "zu", "Schulden")
            .andOr(
              NodePattern.N.directlyBefore(kommen),
              NodePattern.N.withHead(kommen.withHead(NodePattern.N.lemma("lassen")))),
          NodePattern.N
            .inFormSequence(1, "zu", "Grunde")
            .andOr(NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("case")),
                   NodePattern.N.withHead(NodePattern.N.withHeadRelation("amod"))
            )
            // not before a genitive article: "zu Grunde des Gesetzes"
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("de[rs]").inFlatTree())))
          .and(NodePattern.custom((node, match) -> {
            // Every sequence above puts the node at index 1, so the token to merge with directly
            // precedes it.
            Node prev = node.neighbor(-1);
            // "Das kommt nicht in Frage" becomes "infrage". A sentence-initial "Mit Hilfe" keeps
            // the case of its first word and becomes "Mithilfe".
            String newForm = // not first word in the sentence or after an opening quotation
              (!CommonPatterns.firstWord.matches(prev) && !GermanTreePatterns.openingQuotation.matches(prev.prevNode()))
              ? prev.lowForm() + node.lowForm()
              // keep the case of the first word
              : prev.form() + node.lowForm();
            // The replacement runs from the start of the previous token to the end of this one, so
            // the space between them is removed too.
            return match.withCorrector(NodeCorrector.rawReplace(prev.startOffset(), node.endOffset(), newForm));
          })),
        // should be merged according to Duden
        NodePattern.or(
          NodePattern.N.inFormSequence(0, "Hard", "Disks?"),
          handvoll,
          compoundAdjectives(),
          NodePattern.N.inFormSequence(0, "so", "dass")
            .withNeighbor(1, NodePattern.N.withHeadRelation("mark"))
            .withHead(NodePattern.N.markAs("Head"))
            .withNeighbor(1, NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Head")))
        )
          .and(WordSeparation.joinWithNextNode()),
        hierzulande.and(WordSeparation.joinThreeNodes()),
        // "die nicht Geimpften" -> "die Nichtgeimpften"
        NodePattern.N.form("nicht")
          // we have to save this word to report it
          .markAs("Start")
          .directlyBefore(
            CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE,
                                       CommonPatterns.capitalized.form(".+e[rsmn]?")
                                         // nominalized adjective or present participle
                                         .andOr(NodePattern.N.pos("SUB.*ADJ"), CommonPatterns.lowercasedHasPos("PA1.*"))
                                         .andOr(NodePattern.N.withDependent("det.*|case"),
                                                NodePattern.markedNodeMatches("Start", NodePattern.N.withNeighbor(-1, NodePattern.N.pos("(ART|PRO:DEM|PRP).*"))),
                                                NodePattern.N.form(".+es"))
                                         // not used as an attribute
                                         .andNot(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("amod")))
                                         .correct(NodeCorrector.replaceNodes(NodePointer.marked("Start"),
                                                                             NodePointer.anchor(),
                                                                             m -> List.of("Nicht" + StringTools.lowercaseFirstChar(m.anchor().form())))))),
        compoundVerbsPattern()
      ).message("Die Zusammenschreibung wird empfohlen");
  }

  /**
   * "frei haben" is merged only when the verb, or the verb after "zu", takes a time expression as
   * object or modifier. The other four pairs are merged under compoundVerbs' conditions alone.
   */
  private static NodePattern compoundVerbsPattern() {
    // Day parts, relative days, weekend, weekday names and abbreviations, and time units.
    NodePattern timeRelatedTerms = NodePattern.or(
      NodePattern.N.form("((nach|vor)?mittag|abend|nacht|morgen)" +
                         "|((über)?morgen|heute|(vor)?gestern)" +
                         "|Wochenenden?"),
      SemanticRules.dayOfWeek,
      SemanticRules.daysOfWeekAbbr,
      SemanticRules.timeUnit);
    // Checked on the verb: it needs a time dependent and either no direct object or a time
    // expression as its object.
    NodePattern timeRelatedNeighbour =
      // a time expression as object or modifier
      NodePattern.N.withDependent("ob[lj]|nmod", timeRelatedTerms).andOr(
        // and no other object
        NodePattern.N.noDependents("obj"),
        // or the object is a time expression
        NodePattern.N.withDependent("obj", timeRelatedTerms));
    // Neighbour 2 covers the infinitive with "zu", where the verb comes after "zu".
    return NodePattern.or(
      compoundVerbs("frei", "haben")
        .andOr(
          NodePattern.N.withNeighbor(1, timeRelatedNeighbour),
          NodePattern.N.withNeighbor(1, SpellingRules.zu).withNeighbor(2, timeRelatedNeighbour)),
      compoundVerbs("wohl", "fühlen"),
      compoundVerbs("kennen", "lernen"),
      compoundVerbs("zufrieden", "stellen"),
      compoundVerbs("fertig", "(stellen|bringen)"));
  }

  /**
   * The particle must match case-sensitively and directly precede the verb lemma, with an optional
   * "zu" skipped. With "zu" all three tokens are joined, so "kennen zu lernen" becomes
   * "kennenzulernen". Otherwise the particle is joined with the next node.
   */
  private static NodePattern compoundVerbs(String particle, String verb) {
    return
      NodePattern.N.formCaseSensitive(particle).directlyBefore(CommonPatterns.skipForward(SpellingRules.zu, NodePattern.N.lemma(verb)))
                   // the particle has no dependents of its own
                   .noDependents()
                   // not after an intensifier
                   .andNot(WordSeparation.directlyAfterIntensifier)
                   .andOr(
                     NodePattern.N.directlyBefore(SpellingRules.zu).and(WordSeparation.joinThreeNodes()),
                     WordSeparation.joinWithNextNode());
  }

  /**
   * Each alternative is joined with the following token by the caller. For example "so genannte"
   * becomes "sogenannte" when the next word is amod or xcomp, or follows an article, a possessive
   * or "ja".
   */
  private static NodePattern compoundAdjectives() {
    // "ja" counts as an allowed left neighbour, although it may be tagged as an adverb and would
    // otherwise trip the adverb exclusion below.
    NodePattern ja = NodePattern.N.form("ja"); // the word can be interpreted as POS = adv
    return
      NodePattern.or(
        // "so genannte"
        // "viel sagend"
        NodePattern.or(
          NodePattern.N.inFormSequence(0, "so", "genannt(e[rnsm]?)?"),
            vielsagend)
          // used attributively or predicatively
          .andOr(NodePattern.N.withNeighbor(1, NodePattern.N.withHeadRelation("amod|xcomp")),
                 NodePattern.N.form("viel").andOr(NodePattern.N.withNeighbor(1, NodePattern.N.withDependent("cop")),
                                                  // after a form of "sein"
                                                  NodePattern.N.directlyAfter(NodePattern.N.lemma("sein")))
                        ,
                 // after an article, a possessive or "ja"
                 NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.pos("(PRO:POS|ART).*"), ja)))
          // not after an adverb: "die waren auch viel ärmer"
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("ADV.*").andNot(ja))),
        NodePattern.N.inFormSequence(0, "echt", "(golden|silbern)(e[rnsm]?)?"),
        NodePattern.N.inFormSequence(0, "zufrieden", "stellend(er)?(e[rnsm]?)?"),
        NodePattern.N.inFormSequence(0, "fertig", "ge(stell|brach)t(e[rnsm]?)?")
      );
  }

  /**
   * Capitalised "Recht" as the object of geben, bekommen, behalten, haben or tun is changed to
   * "recht", and both tokens are included in the report. For example "Du hast Recht" becomes "Du
   * hast recht". The rule does not apply when "Recht" has dependents, when firstChildPhrase
   * matches it, or when it follows "völlig" or an adverbial adverb or conjunction other than
   * "doch".
   */
  private static NodePattern lowercased() {
    return
      NodePattern.N.formCaseSensitive("Recht")
        .includeIntoReport()
        .withHead("obj",
                  NodePattern.N.lemma("geben|be(kommen|halten)|haben|tun")
                    .includeIntoReport()
                    .message("In Verbindung mit „$_“ wird die Schreibung „recht“ empfohlen"))
        // without dependents of its own
        .noDependents()
        .andNot(CommonPatterns.firstChildPhrase)
        .andNot(NodePattern.N.directlyAfter(
          NodePattern.or(NodePattern.N.withHeadRelation("advmod")
                                            .onlyPos("(ADV|KON).*")
                                            .noForm("doch"),
                         NodePattern.N.form("völlig"))))
        .correct(NodeCorrector.replace("recht"));
  }

  /**
   * A lower-case adjective ending in -es or -em, attached as obl or root, whose case dependent is
   * seit, bei, von, ohne or "bis auf", gets its first letter upper-cased. For example "seit
   * langem" becomes "seit Langem".
   */
  private static NodePattern capitalized() {
    return CommonPatterns.lowerCase.form(".+e[sm]")
      .pos("ADJ.*")
      .withHeadRelation("obl|root")
      // only after specific prepositions to avoid false positives like "in der angemieteten Wohnung"
      .withDependent("case", NodePattern.or(NodePattern.N.inFormSequence(1, "bis", "auf"),
                                            NodePattern.N.form("seit|bei|von|ohne")))
      .message("Die Großschreibung wird empfohlen")
      .and((node, match) ->
             match.withCorrector(NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form()))));
  }
}
