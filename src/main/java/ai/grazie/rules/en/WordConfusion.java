package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.highlightPlusOneChar;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.CommonPatterns.withQuestionMark;
import static ai.grazie.rules.common.TreeMigration.revise;
import static ai.grazie.rules.en.AdverbAdjectiveConfusion.suggestAdjAnd;
import static ai.grazie.rules.en.EnglishParameters.VARIANT;
import static ai.grazie.rules.en.EnglishParameters.suggestContractedForms;
import static ai.grazie.rules.en.EnglishTreePatterns.addAuxVerbs;
import static ai.grazie.rules.en.EnglishTreePatterns.anyPercent;
import static ai.grazie.rules.en.EnglishTreePatterns.byPP;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.compound;
import static ai.grazie.rules.en.EnglishTreePatterns.demonstratives;
import static ai.grazie.rules.en.EnglishTreePatterns.localUnk;
import static ai.grazie.rules.en.EnglishTreePatterns.misparsedObl;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.tHere;
import static ai.grazie.rules.en.EnglishTreePatterns.typoReplacement;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.PolarityItemViolations.preventLexicalNegation;
import static ai.grazie.rules.en.Questions.question;
import static ai.grazie.rules.en.Questions.whPhrase;
import static ai.grazie.rules.en.Questions.whWord;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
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

class WordConfusion {
  /**
   * Collects the rules for words mixed up with similar-looking or similar-sounding ones. Any match
   * inside a quoted single word is dropped, so words mentioned in quotes are never flagged.
   */
  static NodePattern similarWordConfusion() {
    return or(
      principalPrinciple(),
      aBut(),
      loose(),
      stuff(),
      proofProve(),
      thank(),
      capitalizeI(),
      wheyThey(),
      oSpaceClock(),
      nrNo(),
      EnglishTreePatterns.doSoTypo.and(typoReplacement("so")),
      whetherWeather(),
      youYour(),
      ofHave(),
      lifeLive(),
      affectEffect(),
      outOur(),
      copHeadTypo,
      onOne(),
      liveLoveLike(),
      mans(),
      varyVery(),
      seeSea(),
      illWill(),
      webSight(),
      expandExpend(),
      whichWitch(),
      thinkThing(),
      markTypo(),
      isIt(),
      inIt(),
      heartHeard(),
      deThe(),
      noNot(),
      atAl(),
      aPart(),
      intransitiveToTransitive(),
      transitiveToIntransitive(),
      wanderWonder(),
      quietQuite(),
      defenseDefend(),
      supper(),
      wereWeTypo,
      fromWereWhere,
      wontWant,
      myMayTypo,
      mustMost(),
      feedFood(),
      cannonCannot(),
      piecePeace(),
      economyEconomics(),
      exitExist()
    ).andNot(quotedWord);
  }

  /**
   * "there exits" -> "exist"/"exists": the verb agrees with the subject, plural (NNS) or singular
   * (NN). A subject with any other tag gives no suggestion.
   */
  private static NodePattern exitExist() {
    return N.form("exits").withDependent("expl", tHere).withDependent("nsubj", N.markAs("Subj")).andOr(
      markedNodeMatches("Subj", N.pos("NNS")).and(typoReplacement("exist")),
      markedNodeMatches("Subj", N.pos("NN")).and(typoReplacement("exists")));
  }

  private static NodePattern economyEconomics() {
    return N.form("economy").withHead("obj", N.lemma("study|like|pass|fail")).and(typoReplacement("economics"));
  }

  /**
   * Works both ways. "piece" becomes "peace" in "peace and quiet", "peace talks", "piece of mind"
   * and "symbol of peace". "peace of" becomes "piece of" only when the following noun is in the
   * listed set of things that come in pieces.
   */
  private static NodePattern piecePeace() {
    return or(
      N.form("piece")
        .andOr(
          N.withDependent("conj", N.form("quiet")),
          N.directlyBefore(
            or(
              N.lemma("talk|symbol"),
              N.inFormSequence(0, "of", "mind"))),
          N.directlyAfter(N.inFormSequence(1, "symbols?", "of")))
        .and(typoReplacement("peace")),
      N.inFormSequence(0, "peace", "of").directlyBefore(
        N.withHead("case", N.form(
          "ground|cake|info(rmation)?|art(work)?|work|paper|eight|perspective|water|junk|someone|string|puzzle|literature|music|equipment|data|proposal|advice|project|inventory|feedback|campaign|contract|presentation|storytelling|analysis|content|report|model|plan(ning)?|allocation|agreement|timeline|manual|article|design|process|findings|dynamics|branding|chocolate|furniture|pizza|bread|fruit|jewelry|clothing|clothes|technology|(work)?load|innovation|communication|documentation|software|evidence|sustainability|overhead|training|breakdown|budget|publicity|product(ion)?|success|failure|criticism|creativity|passion|dedication|gold|silver|bronze|plastic|metal|wood|glass|fabric|leather"))).and(typoReplacement("piece")));
  }

  private static NodePattern cannonCannot() {
    return N.form("cannon")
      .directlyBefore(baseVerb)
      .directlyAfter(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))
      .and(typoReplacement("cannot"));
  }

  private static NodePattern feedFood() {
    return N.form("feed").withHead("obj", N.lemma("eat")).and(typoReplacement("food"));
  }

  /**
   * Two directions. "must" at the start of a sentence before a subject that is not a question, or
   * in "must of X", becomes "most". "most" used as an adverb or auxiliary right before a base verb
   * whose subject comes earlier becomes "must". Relative clauses are left out.
   */
  private static NodePattern mustMost() {
    return or(
      N.form("must").andOr(
          firstWord.withNextSibling(N.withHead("nsubj.*", not(withQuestionMark))),
          N.markAs("Must").directlyBefore(N.form("of").withHead("case", N.withHead("nmod", N.alreadyMarkedAs("Must")))))
        .and(typoReplacement("most")),
      N.form("most")
        .markAs("Most")
        .withHeadRelation("advmod|aux")
        .directlyBefore(
          baseVerb.markAs("BaseVerb")
            .and(possiblySkipUp("cop|aux|aux:pass",
              N.withDependent("nsubj", N.before("Most").andNot(whPhrase)).noDependents("cop|aux|aux:pass", N.before("Most")))))
        .andNot(N.inPhrase(N.withHeadRelation("acl:relcl")))
        .and(typoReplacement("must"))
        .andOptionally(N.directlyBefore(clause).correct(replace("mostly")))
        // moves "most" after the verb
        .andOptionally(N.directlyBefore(clause.noDependents("obj"))
          .correct(replace("").join(insertAfter(marked("BaseVerb"), " most"))))
    );
  }

  /**
   * "Nr." before a number: British English replaces both "Nr" and the dot with "No"; other
   * variants replace only "Nr" and keep the dot, giving "No.".
   */
  private static NodePattern nrNo() {
    return N.inFormSequence(0, "Nr", "\\.").withNeighbor(2, withNumberLikeForm)
      .andOr(
        VARIANT.withValue("GB.*")
          .correct(replaceNodes(anchor(), neighbor(1), "No")),
        N.correct(replace("No"))
      )
      .message("Did you mean the abbreviation for 'number'?");
  }

  /**
   * Intransitive verbs used with a direct object: "proceed the data" -> "process" or "proceed
   * with", "rise prices" -> "raise". Percentages after "rise" are left alone.
   */
  private static NodePattern intransitiveToTransitive() {
    // A capitalized word after "(" is probably a citation, not an object.
    NodePattern citation = capitalized.directlyAfter(openingParen);
    NodePattern misparsedObl = N.withPhraseStart(N.pos("IN").before("Obj"));
    NodePattern misparsedAdvmod = or(
      N.inFormSequence(1, "a", "bit|little"),
      N.noDependents().and(n -> n.tree().treeSupport().tagToken(n.lowForm() + "ly").hasPos("RB")));
    return verbalClause.withDependent("obj",
        N.pos("NN.*|PRP").andNot(citation).andNot(misparsedAdvmod).markAs("Obj").andNot(misparsedObl))
      .andOr(
        N.lemma("proceed").and(verbLemmaReplacement("process")).correct(insertBefore(marked("Obj"), "with ")),
        N.lemma("rise").andNot(markedNodeMatches("Obj", anyPercent))
          .andOr(
            markedNodeMatches("Obj", N.form("health")).and(verbLemmaReplacement("improve")),
            verbLemmaReplacement("raise")));
  }

  /**
   * "raise" without an object followed by a prepositional or time phrase, or "raise up to", is
   * offered as "rise". Passives, indirect objects and some clause heads are left out because there
   * "raise" is transitive.
   */
  private static NodePattern transitiveToIntransitive() {
    return N.lemma("raise").andOr(
        N.withDependent("obl.*",
          N.afterHead().andOr(N.withDependent("case"), N.withHeadRelation("obl:tmod")))
          .andNot(possiblyConj(or(
            N.withDependent("i?obj|nsubj:pass|aux:pass"),
            N.withHeadRelation("acl|xcomp"),
            N.withHeadRelation("acl:relcl").noDependents("mark|advmod", N.beforeHead())))
          )
          // excludes "fund raise"
          .andNot(N.directlyAfter(N.form("fund"))),
        N.directlyBefore(N.inFormSequence(0, "up", "to")))
      .and(verbLemmaReplacement("rise"));
  }

  /**
   * Changes the lemma but keeps the inflection, and names the new verb in the message.
   */
  private static NodePattern verbLemmaReplacement(String newLemma) {
    return N.correct(changeVerbLemma(newLemma)).message("Did you mean 'to " + newLemma + "'?");
  }

  /**
   * "mans" outside a clause, or used with a copula, becomes "man’s" when it is a compound modifier
   * and "men" otherwise. Capitalized words in mid-sentence (likely names) are skipped.
   */
  private static NodePattern mans() {
    return N.form("mans")
      .andOr(
        not(clause),
        N.withDependent("cop"))
      .andNot(capitalizedMiddle)
      .andOr(
        compound.and(typoReplacement("man’s")),
        typoReplacement("men"));
  }

  final static NodePattern itDirectlyBeforeHead = N.formCaseSensitive("[Ii]t").directlyBeforeHead();

  /**
   * isToIt turns "is" into "it" when the next word is a modal or a 3rd-person verb and "is" seems
   * to fill the subject slot. itToIs turns "it" into "is" when it sits right before an adjective
   * or noun-like head with no copula, or is itself parsed as a copula or auxiliary.
   */
  private static NodePattern isIt() {
    NodePattern isToIt = N.form("is").directlyBefore(N.pos("MD|VBZ")).reportEverythingTouched()
      .andOr(
        N.withHead("nsubj|expl", not(N.pos("VBP?|MD").noDependents("cop|aux|aux:pass")).andNot(severalDependents("expl"))),
        N.withHead("cop|aux|aux:pass", N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl",
          not(N.alreadyMarkedAs("Is")).noDependents("case"))))
      .andNot(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl").noDependents("mark"))
      .and(typoReplacement("it"));
    NodePattern itToIs = or(
      itDirectlyBeforeHead.withHead("nsubj", or(
          N.pos("JJ.*|VBG").noPos("VBD"),
          N.onlyPos("NN.*").noHeadRelation("conj")
            .andOr(N.withHeadRelation("amod").afterHead(), N.noForm("worth").withHeadRelation("acl(:relcl)?|conj")))
          .noDependents("cop|aux|aux:pass|xcomp")
          .and(skipConjUp(
            N.noDependents("mark", N.noForm("that"))))),
      N.form("it").withHeadRelation("cop|aux|aux:pass"))
      .and(typoReplacement("is"));
    return or(isToIt, itToIs);
  }

  /**
   * Fixes the first word of a fronted clause: "is" -> "if" and "were" -> "where", when the clause
   * already has its own subject and a finite auxiliary after it. Questions are excluded because
   * inverted "Is it..." is correct there.
   */
  private static NodePattern markTypo() {
    return firstChildPhrase.andOr(
        N.withHead("cop|aux|aux:pass|advcl", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", N.markAs("Subj"))
          .withDependent("cop|aux|aux:pass", N.after("Subj").pos("MD|VB[ZDP]"))
          // don't scare with questions
          .andNot(ROOT.and(withQuestionMark))
          .noHeadRelation("csubj|acl:relcl|parataxis")),
        N.withHeadRelation("advmod"))
      .andNot(N.directlyAfter(N.noLemma(".*")))
      .andNot(N.directlyBefore(N.pos("WDT|IN")))
      .noDependents(N.beforeHead())
      .andOr(
        N.form("is").and(typoReplacement("if")),
        N.form("were").and(typoReplacement("where")));
  }

  /**
   * "witch" used as a subject or clause marker with no dependents of its own reads as the relative
   * pronoun "which".
   */
  private static NodePattern whichWitch() {
    return N.form("witch")
      .withHeadRelation("mark|nsubj(:pass)?")
      .noDependents()
      .and(typoReplacement("which"));
  }

  /**
   * "think(s)" used as a noun (with a determiner, an adjective or a possessive, or after an
   * adjective root) becomes "thing(s)". "thinks" also gets "thoughts". A clause with "you"/"u" is
   * skipped, as in "can you think of it".
   */
  private static NodePattern thinkThing() {
    return N.form("thinks?")
      .andOr(
        N.withDependent("amod|det|nmod:poss"),
        N.directlyBefore(N.form("like")).withDependent("acl|advcl|nmod", insideQuotes),
        N.directlyAfter(ROOT.onlyPos("JJ")),
        ROOT.directlyAfter(N.pos("DT"))
          // "my think is"
          .noDependents("cop|aux|aux:pass").directlyBefore(N.withHeadRelation("cop"))
      )
      // "can you think of it"
      .noDependents(".*", N.form("you|u"))
      .correct(regexReplace("think(s)?", "thing$1"))
      .andOptionally(N.form("thinks").correct(replace("thoughts")))
      .message("Did you mean another word?");
  }

  private static NodePattern liveLoveLike() {
    return N.inFormSequence(0, "live", "to")
      .directlyAfter(N.lemma("will").form(".+d"))
      .correct(replace("like", "love"))
      .message("Did you mean 'like' or 'love'?");
  }

  /**
   * "on of" -> "one of", except after a hyphen written with no space.
   */
  private static NodePattern onOne() {
    return N.inFormSequence(0, "on", "of").andNot(N.directlyAfter(noSpaceHyphen)).and(typoReplacement("one"));
  }

  /**
   * A base-form or present non-3rd-person verb that heads a clause or is a copula/auxiliary.
   */
  private final static NodePattern baseVerb = N.pos("VBP?")
    .andOr(clause, N.withHeadRelation("cop|aux|aux:pass"));

  /**
   * Matches "of" right after a modal, as in "should of". It is not matched when the modal already
   * serves as the auxiliary of a later verb whose form ends away from "of", as in "Would take
   * you".
   */
  private final static NodePattern ofAfterModal =
    N.form("of").noDependents(N.afterHead()).markAs("Of")
      .directlyAfter(N.form("should|could|would|might|must|will|may").noPos("NN.*").markAs("Modal")
        // "Would take you"
        .andNot(N.withHead("cop|aux|aux:pass", possiblySkipDown("cop|aux|aux:pass",
          baseVerb.after("Of").andNot(N.directlyAfter("Of")))))
      );

  private final static NodePattern XApart = N.lemma(
    "fall|tear|be|break|set|take|come|stand|drift|grow|tell|split|blow|keep|move|cut|tease");
  /**
   * "a part" that should be "apart": after verbs like "fall" or "tear", as a predicate after "be"
   * with nothing after it, or "a part from" near the start of a sentence.
   */
  final static NodePattern aPart =
    N.inFormSequence(1, "a", "part")
      .andOr(
        // "to fall a part"
        N.withHead("advmod|obj|xcomp", XApart).andNot(N.directlyBefore(N.withHeadRelation("case"))),
        N.withHeadRelation("root|ccomp").withDependent("cop", N.lemma("be")).noDependents(N.afterHead().noHeadRelation("punct")),
        // a part from the event, a part from him
        N.inFormSequence(1, "a", "part", "from")
          .andOr(
            N.withNeighbor(-1, firstWord),
            N.withNeighbor(-2, firstWord.withHeadRelation("cc|punct")))
      );

  static final String IN_PRINCIPLE_MSG = "Did you mean 'in principle'?";
  private final static String LOOSE_MSG = "Did you mean 'lose' (no longer have something, or fail in a game or competition)?";
  private final static String STAFF_MSG = "Did you mean 'stuff' (things, material)?";
  private final static String I_MSG = "Did you mean the 'I' pronoun?";
  /**
   * "were" with a preposition dependent reads as "where", as in "from were".
   */
  private final static NodePattern fromWereWhere =
    N.form("were").withDependent("case").and(EnglishTreePatterns.typoReplacement("where"));
  /**
   * "were" parsed as a subject, or as an auxiliary of a verb with no subject, before a present
   * verb or modal becomes "we". A following negation is excluded, as in "were we not".
   */
  final static NodePattern wereWeTypo = N.form("were")
    .directlyBefore(not(negation))
    .andOr(
      N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
      N.withHead("aux.*", N.noDependents("nsubj.*")))
    // "were we not at the ball"
    .markAs("Were").withHead(or(N.withDependent("cop|aux|aux:pass", N.after("Were").markAs("Next")), N.markAs("Next")))
    .and(markedNodeMatches("Next", N.potentialPos("VBP|MD"))).noDependents().and(typoReplacement("we"));
  /**
   * "won't"/"wont" followed by a to-infinitive or a noun/pronoun head becomes "want"; the
   * replacement covers both "wo" and "n't".
   */
  final static NodePattern wontWant =
    or(N.form("wo").directlyBefore(revise("CONTRACTED_NOT might be enough",
      N.form("n['’`‘]?t").markAs("End"))),
      N.form("wont").markAs("End"))
      .andOr(
        N.withDependent("xcomp", withToMark)
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.withDependent("case").trace("case on subject")),
        N.markAs("Wo").withHead("aux|dep",
          or(N.pos("NN.*|PRP").noPotentialPos("VBP?").noDependents("cop|aux|aux:pass", N.beforeHead().after("Wo")),
            N.withDependent("mark", N.form("to").after("Wo")))))
      .correct(replaceNodes(anchor(), marked("End"), "want"))
      .message("Did you mean 'want'?");
  /**
   * "my" used as a wish or question modal, "may".
   */
  final static NodePattern myMayTypo = N.form("my")
    .andOr(
      // may my question
      N.withHeadRelation("aux|discourse").andNot(lastWord),
      // may all my questions
      N.and(beforeSkipping(N.pos("PDT"), N.onlyPos("PRP.*"))),
      // may my dog eat dinner, may his wife give birth
      N.directlyBefore(or(
        N.potentialPos("VB").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").noDependents("cop|aux|aux:pass").noHeadRelation("advcl")
          // excluding "with my motive in mind"
          .noForm("motive"), N.form("the|be"), N.formCaseSensitive("a").spaceAfter())))
    .and(typoReplacement("may"));

  private static NodePattern ofHave() {
    return ofAfterModal.reportEverythingTouched().andNot(N.directlyBefore(N.pos("PRP")))
      .and((of, match) -> {
        // "Modal" is always set here because ofAfterModal marks it unconditionally; getMarkedNode
        // would otherwise have nothing to return.
        final Node modal = match.getMarkedNode("Modal");
        final boolean contracted = suggestContractedForms.matches(of);
        // "will of" -> "will have", not "will've"
        final String have = contracted && !modal.hasForm("will") ? "’ve" : " have";
        // Deletes "of" and attaches the new text right after the modal, so "could of done" becomes
        // "could have done" (or "could’ve done") without leaving a doubled space.
        return match.withCorrector(NodeCorrector.replace(of, "").join(insertAfter(modal, have)));
      }).message("'Of' does not typically follow '$Modal'");
  }

  /**
   * "whether" parsed as a noun argument, or marking a prepositional or non-verbal adverbial
   * phrase, becomes "weather". Phrases that contain "or" ("whether or not") are skipped.
   */
  private static NodePattern whetherWeather() {
    return N.form("whether")
      .andOr(
        N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"),
        N.withHead("mark|case", or(
          N.withHeadRelation("obl.*"),
          N.withHeadRelation("advcl").noPos("VB.*").noDependents("cop|aux|aux:pass"))))
      .withHead(N.withPhraseEnd(not(beforeSkipping(comma, N.form("or"))).markAs("End")))
      // exclude from NP parts like "whether or not"
      .noMatchUntil("End", N.form("or"))
      .and(typoReplacement("weather"));
  }

  /**
   * "affect" as a noun becomes "effect"; "effect" as a verb with a non-"change" object, or in a
   * passive without a "by" agent, becomes "affect". Psychology terms like "flat affect", and
   * sentences mentioning patients, are kept.
   */
  private static NodePattern affectEffect() {
    NodePattern effectedNoun = N.lemma("change|will");
    return or(
      N.lemma("affect").onlyPos("NNS?")
        .noHeadRelation("compound")
        .noDependents("obj")
        // exclude titles, e.g. "Obesity: A focus on"
        .noDependents("punct", colon)
        // "Flat affect" is standard accepted term for lack of emotion
        .andNot(N.inFormSequence(1, "facial|flat|blunted|constricted|restricted|labile|inappropriate", "affects?"))
        .inPhrase(ROOT.withPhraseStart(N.markAs("Sent start")))
        .noMatchUntil("Sent start", N.lemma("patient|interpersonal"))
        .message("Did you mean 'effect' (consequence, result)?")
        .correct(regexReplace("affect(.*)", "effect$1")),
      // effect change may mean "to influence" too
      N.lemma("effect").onlyPos("VB[^G]?")
        .andOr(
          N.withDependent("obj", not(effectedNoun)),
          N.withDependent("aux:pass").andNot(N.withHead(effectedNoun)))
        .noDependents("obl", N.withDependent("case", N.form("by")))
        .message("Did you mean the verb 'affect' (to influence)?")
        .correct(regexReplace("effect(.*)", "affect$1")))
      .andNot(capitalizedMiddle);
  }

  /**
   * "life" in a compound with an animal or an event that is watched or attended becomes "live", as
   * in "watch life birds".
   */
  private static NodePattern lifeLive() {
    NodePattern animalClassPattern = N.lemma("animal|pet|insect|predator|bird|mammal|creature|bug|reptile|amphibian|carnivore|primate");
    return N.form("life")
      .withHead("compound", possiblySkipUp("compound",
        or(Semantics.animalPattern, animalClassPattern, Semantics.liveEvent)
          .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N.lemma("see|watch|observe|look|hear|listen|attend|participate|come"))))
      .noDependents()
      .and(typoReplacement("live"));
  }

  /**
   * "out" used as a determiner-like modifier of a noun with no other determiner becomes "our";
   * "out of", "in/out" and technical uses such as "out port" are excluded.
   */
  private static NodePattern outOur() {
    return N.form("out").markAs("Out")
      .withHead("case|compound|amod|nmod:poss|dep",
        N.pos("NNS?").noHeadRelation("compound|obj")
          .noDependents("cop|aux|aux:pass|nmod:poss|det", not(N.alreadyMarkedAs("Out")))
          .noDependents("case", N.after("Out"))
          .noDependents("amod|compound", N.before("Out"))
          .noDependents("compound", N.noPos())
      )
      .withOnlyDependents(N.withHeadRelation("flat"))
      // "out of" part is exempt from mistakes; "out/our" and other out cases are too varied to exclude
      .andNot(N.directlyBefore(or(PUNCT, N.form("/"), N.lemma("variable|parameter|port|of|channel"))))
      .and(typoReplacement("our"));
  }

  /**
   * "you" right after a copula and before an inanimate noun, as in "is you favorite", needs a
   * letter word two tokens back.
   */
  static final NodePattern youYourTypo = N.form("you")
    .directlyBefore(N.pos("NN.*").noHeadRelation("obl:tmod").andNot(localUnk)
      .and(Semantics.Animacy.inanimate.pattern))
    .directlyAfter(N.withHeadRelation("cop"))
    .withNeighbor(-2, letterWord);

  /**
   * "your" used where a subject or copula is expected becomes "you" or "you’re"; "you" right
   * before a noun becomes "your". "your" inside a verb complement, such as "will be your next
   * destination", is kept.
   */
  private static NodePattern youYour() {
    NodePattern misparsedNP = N.pos("VBG").andOr(N.withHeadRelation("ccomp"), N.withHead("acl", N.pos("NN.?")));
    NodePattern your = N.form("your").andOr(
        N.withHead("nsubj", N.potentialPos("VBP")).directlyBeforeHead().and(typoReplacement("you")),
        // "look at your"
        N.withHeadRelation("obl").withDependent("case").message("Is there a noun missing after 'your'?"),
        or(
          N.withHead("nsubj", N.potentialPos("VB[NG]|JJ.*|NN.*|PRP").andNot(misparsedObl).andNot(misparsedNP)),
          N.withNextSibling(N.beforeHead().withHead("det", N.noDependents("case")).andNot(capitalizedMiddle)),
          N.withHead("nmod:poss",
            ROOT.pos("JJ").andOr(
              N.noPos("NN"),
              N.pos("NN").withDependent("advmod", N.directlyBeforeHead()),
              N.inFormSequence(0, "one", "of")
            ).noDependents("case")
          ),
          N.withHeadRelation("cop|aux|aux:pass")
        ).and(typoReplacement("you’re"))
      )
      .markAs("Your")
      // In "Australia will be your next destination" "your" is part of VC
      .andNot(N.withHead(or(
        N.withDependent("cop|aux|aux:pass", not(N.alreadyMarkedAs("Your"))),
        N.withHeadRelation("xcomp"),
        N.withHeadRelation("ccomp").withDependent("mark", N.form("that")))));
    // "you favorite thing" -> "your favorite thing", sometimes grammatically possible
    NodePattern you = youYourTypo.and(typoReplacement("your"));
    return or(your, you);
  }

  /**
   * Joins the spaced forms "o ’ clock" or "o’ clock" into one token by replacing all three nodes.
   */
  private static NodePattern oSpaceClock() {
    return N.inFormSequence(0, "o", "['’`‘]", "clock")
      .andOr(N.spaceAfter(), N.withNeighbor(1, N.spaceAfter()))
      .message("'o’clock' is written without spaces")
      .correct(replaceNodes(anchor(), neighbor(2), "o’clock"));
  }

  static final NodePattern wheyThey = N.form("whey").withHead("nsubj.*", addAuxVerbs(N.pos("VBP?")));

  private static NodePattern wheyThey() {
    return wheyThey.and(typoReplacement("they"));
  }

  final static NodePattern inIt = N.form("in").withHead("nsubj.*", addAuxVerbs(N.pos("VBP?")));

  /**
   * Only reported when no other grammar checker covers the same span.
   */
  private static NodePattern inIt() {
    return inIt.and(typoReplacement("it")).and((node, match) -> match.concedingToOtherGrammarCheckers());
  }

  final static NodePattern copHeadTypo =
    N.withDependent("cop|aux:pass", N.directlyBeforeHead()).andOr(
        N.form("sh[ou]re").and(typoReplacement("sure")),
        N.form("seem").and(typoReplacement("seen")));

  /**
   * "vary" before an adjective or noun it modifies, or in "is vary different", becomes "very".
   */
  private static NodePattern varyVery() {
    return N.form("vary").andOr(
        N.beforeHead().andOr(
          N.withHead("advmod", N.pos("JJ")),
          N.directlyAfter(N.form("the")).withHead("amod|compound", N.pos("NN.*")),
          N.withHead("amod", N.pos("NN.*")).withNextSibling(N.withHeadRelation("amod"))),
        // is vary different
        N.withDependent("cop|aux:pass", N.lemma("be")).directlyBefore(N.pos("JJ"))
      ).and(typoReplacement("very"));
  }

  /**
   * "see" as a noun after a preposition becomes "sea" ("Holy See" kept). A subjectless "see" after
   * "at"/"for" becomes "seeing", and "for" in an adjectival clause becomes "to".
   */
  private static NodePattern seeSea() {
    return N.form("see")
      .andNot(capitalizedMiddle)
      .andOr(
        N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").afterHead()
          .withDependent("case", N.pos("IN"))
          .noDependents("amod|compound", N.form("holy"))
          .and(typoReplacement("sea")),
        N.withHeadRelation("advcl|acl").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
          .withDependent("mark", N.form("at|for").directlyBeforeHead().markAs("Prep"))
          .and(typoReplacement("seeing"))
          .andOptionally(N.withHeadRelation("acl").correct(replace(marked("Prep"), "to"))));
  }

  static final NodePattern lowercaseI = N.formCaseSensitive("i").andNot(SubjectVerbAgreement.misparsedId);

  /**
   * Lowercase "i" as the subject of a finite verb becomes "I". Adjective+noun sequences and letter
   * lists like "a, b and i" are excluded.
   */
  private static NodePattern capitalizeI() {
    NodePattern compatibleFiniteVerb = or(N.pos("VB[PD]|MD"), N.form("will|have"));
    NodePattern possiblyMisparsedCompound =
      N.directlyAfter(N.pos("JJ").withDependent("det")).directlyBefore(N.potentialPos("NN.*"));
    NodePattern misparsedLetterSequence =
      N.directlyAfter(N.withHeadRelation("cc").and(afterSkipping(comma, N.form("[a-z]"))));

    return lowercaseI.noDependents()
      .withHead("nsubj.*|flat", or(
          compatibleFiniteVerb.noDependents("cop|aux|aux:pass"),
          N.withDependent("cop|aux|aux:pass", compatibleFiniteVerb)
            // "I am is good" vs "I am sorry"
            .noDependents("cop|aux|aux:pass", N.pos("VBZ"))
        )
      )
      .andNot(N.directlyAfter(N.anyPos().withHeadRelation("nsubj")))
      .andNot(possiblyMisparsedCompound)
      .andNot(misparsedLetterSequence)
      .correct(replace("I"))
      .and(highlightPlusOneChar)
      .message(I_MSG);
  }

  /**
   * "proof" used as a verb becomes "prove"; "prove" used as a noun (with a determiner, modifier or
   * "of") becomes "proof".
   */
  private static NodePattern proofProve() {
    return or(
      N.lemma("proof").and(verbalClause).andOr(
        N.withDependent("advmod", N.form("mathematically|logically")),
        N.withDependent("obj|nsubj:pass", N.lemma("theorem|lemma")),
        N.withDependent("obj", N.form(".+sel(f|ves)")),
        N.withDependent("ccomp"),
        N.withDependent("xcomp", N.withDependent("mark", N.form("to"))))
      .correct(changeVerbLemma("prove")).message("Did you mean 'prove'?"),
      N.form("prove").andOr(
        N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case"),
        N.withHeadRelation("xcomp").withDependent("obl", N.withDependent("case", N.form("of")))
      )
      .correct(replace("proof")).message("Did you mean the noun 'proof'?")
    );
  }

  /**
   * "staff" in contexts that describe things ("other staff", "store staff") becomes "stuff",
   * unless it has a "who" relative clause, which marks people.
   */
  private static NodePattern stuff() {
    NodePattern stuffVerbs = N.lemma("hide|store|bring|deliver|do|lose").noDependents("compound:prt");
    NodePattern stuffNouns = N.lemma("box");
    return N.form("staff")
      .andOr(
        N.withDependent("amod", N.form("different|lost|related|other")), // other staff
        N.withDependent("compound", N.form("work")), // work staff
        N.withDependent("nmod", N.withDependent("case", N.form("like"))).noDependents("compound"), // staff like ..
        N.withHead("obj", or(
          stuffVerbs,
          N.withDependent("xcomp", stuffVerbs.potentialPos("VBN")))),
        N.withHead("nmod", stuffNouns))
      .andNot(N.withDependent("acl:relcl", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.form("who"))))
      .correct(replace("stuff"))
      .message(STAFF_MSG);
  }

  /**
   * "loose" as a verb, or "loosing" with a losing-type noun, becomes "lose"/"losing"; the regex
   * keeps the suffix.
   */
  private static NodePattern loose() {
    NodePattern losingNoun = N.lemma("effort|record|season|mind|job|money|wallet");
    return or(
      loseLoose.correct(regexReplace("loose(.*)", "lose$1")),
      N.form("loosing")
        .correct(replace("losing"))
        .andOr(
          N.withDependent("obj", losingNoun),
          N.withHead("compound|amod", losingNoun))
    ).message(LOOSE_MSG);
  }

  static final NodePattern loseLoose = N.form("looses?")
    .andOr(
      // "I loose him" -> "lose"
      clause.and(possiblySkipDown("conj", N.withDependent("obj"))),
      N.directlyAfter(negation).directlyBefore(N.pos("NN.*|PRP.*|DT"))); // usually "no/not loose"

  /**
   * "a but" becomes "a bit" except at the start of a sentence or after a question word.
   */
  private static NodePattern aBut() {
    return N.formCaseSensitive("but")
      .directlyAfter(N.formCaseSensitive("a")
        .andNot(N.directlyAfter(whWord))
        .andNot(firstWord))
      .and(typoReplacement("bit"));
  }

  /**
   * Handles "in principal", "principals" used as rules, and "principle" used as a person
   * ("principle investigator").
   */
  private static NodePattern principalPrinciple() {
    return or(
      N.inFormSequence(1, "in", "principal").reportEverythingTouched()
        .withHeadRelation("obl").correct(replace("principle")).message("Did you mean 'in principle'?"),
      N.form("principals")
        .andOr(
          N.withDependent("amod", N.form("basic|general")),
          N.withDependent("case", N.form("against")),
          N.withHead("obj", N.lemma("violate")),
          N.withDependent("case", N.form("to")).withHead("obl", N.lemma("stick")))
        .and(typoReplacement("principles")),
      N.form("principle")
        .andOr(
          N.withHead("amod", N.lemma("activity|investigator")),
          N.withDependent("compound", N.form("school")))
        .and(typoReplacement("principal")));
  }

  /**
   * "thank" before punctuation or "for/to" becomes "thanks", except after "to"; "thanks you"
   * becomes "thank you".
   */
  private static NodePattern thank() {
    return or(
      N.form("thank").directlyBefore(or(PUNCT.andNot(HYPHEN_LIKE_NODE), N.form("for|to")))
        // "to thank"
        .andNot(N.directlyAfter(N.form("to")))
        .and(typoReplacement("thanks")),
      N.form("thanks").andOr(
        N.directlyBefore(N.form("you")).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"),
        N.withDependent("cop|aux|aux:pass").directlyBefore(N.withHeadRelation("obj")))
        .and(typoReplacement("thank"))
    );
  }

  private static NodePattern illWill() {
    return N.form("ill").andOr(
        N.directlyAfter(N.withHeadRelation("nsubj")).directlyBefore(N.pos("VB")),
        N.withHead("aux", N.pos("VB")))
      .and(typoReplacement("will"));
  }

  // web sight / web site -> website
  private static NodePattern webSight() {
    // Matches "sight", "sights", "sit" and "sits" only right after "web", so the neighbor at -1
    // used below is always that "web" token.
    return N.form("(sight|sit)s?")
      .directlyAfter(N.form("web"))
      .message("Did you mean 'website'?")
      .and((node, match) -> match.withCorrector(
        replaceNodes(
          node.neighbor(-1),
          node,
          "web" + node.lowForm().replace("t", "te").replace("gh", "")))
      );
  }

  /**
   * "expand" with resources as the object becomes "expend"; "expend" with collectives, "into", or
   * no object becomes "expand".
   */
  private static NodePattern expandExpend() {
    NodePattern expandable =
      or(
        N.lemma("horizon|business|knowledge|mind|vocabulary|carp|committee|service|family|company|team|pair|club|offensive|crowd|squad|generation|government|parliament|firm|elite|school|group|army|herd|class|union|jury|assembly|audience|flock|manis|colony|authority|gang"),
        Semantics.possiblyCountableCollective);
    return or(
      N.lemma("expand").noDependents("csubj")
        .withDependent("obj|nsubj:pass", // not "I barely expanded" etc cases
          possiblySkipDown("nmod", Semantics.resourcesSynonyms.noDependents("compound|amod"))
        )
        .correct(changeVerbLemma("expend"))
        .message("'Expand' means 'to increase in size'; did you mean 'expend' (to spend, use)?"),
      N.lemma("expend").andOr(
        N.withDependent("obj|nsubj:pass", expandable),
        N.withHead("amod", expandable),
        N.withDependent("obj").withDependent("obl", N.withDependent("case", N.form("into"))),
        clause.noHeadRelation("acl(:relcl)?|advcl").noDependents("obj|nsubj:pass"))
        .correct(changeVerbLemma("expand"))
        .message("'Expend' means 'to spend'; did you mean 'expand' (to increase in size)?"));
  }

  /**
   * "heart/herd" after "have" or before a clause becomes "heard"; "heart of" becomes "heard of"
   * only with idioms like "heart of gold" excluded.
   */
  private static NodePattern heartHeard() {
    return or(
      N.form("heart|herd").andOr(
        N.withDependent("aux", N.lemma("have")),
        N.directlyBefore(N.withHead("mark", N.withDependent("nsubj.*")))),
      N.inFormSequence(0, "heart", "of")
        .withHead("obj", N.lemma("have"))
        .andNot(N.withNeighbor(2, N.form("gold|stone|oak|hearts|palm|darkness")))
    ).noDependents("det|nmod:poss")
    .and(typoReplacement("heard"));
  }

  private static NodePattern wanderWonder() {
    return N.pos("VB.?").andOr(
      // "wander if" -> "wonder"
      N.lemma("wander").directlyBefore(N.form("if|whether|why|how|what|who|that|which"))
        .correct(regexReplace("wander", "wonder")).message("Did you mean 'wonder'?"),
      // "wondering around" -> "wandering"
      N.lemma("wonder")
        .directlyBefore(N.form("around|through|into|down|over|from|away|out|up|back|along|aimlessly|round|far|by|freely|among|across|outside|onto|alone"))
        .correct(regexReplace("wonder", "wander")).message("Did you mean 'wander'?")
    );
  }

  /**
   * "quiet" used as an intensifier becomes "quite"; when its role is ambiguous "quietly" is
   * offered as well. "quite" used as an adjective becomes "quiet".
   */
  private static NodePattern quietQuite() {
    NodePattern quiteANoun = N.withDependent("det", N.form("an?").directlyAfter("Quiet"));
    NodePattern suggestOnlyQuite =
      skipUp("advmod|amod",
        or(N.withDependent("cop").andNot(question),
          N.withHead("xcomp", AdverbAdjectiveConfusion.adjRequiringVerbs.andNot(question)),
          quiteANoun));
    return or(
      N.form("quiet").markAs("Quiet").andOr(
          N.withHead(quiteANoun),
          N.directlyBeforeHead().withHead("advmod|amod", N.pos("JJ")),
          N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
            .directlyBefore(N.pos("JJ").noPotentialPos("RB")))
        .andOr(
          suggestOnlyQuite.correct(replace("quite")),
          N.withHead(N.pos("JJ").noPos("NN.*").noHeadRelation(
            "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))
            .correct(replace("quite", "quietly")).andOptionally(suggestAdjAnd.correct(replace("quiet and")))
        ).message("Did you mean 'quite'?"),
      N.form("quite").andOr(
          N.withHead("amod", N.noPos("JJ")),
          N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
            .withDependent("cop", EnglishTreePatterns.imperativeVB))
          .andOptionally(N.withHead(Articles.nounWithoutDeterminer.onlyPos("NN")
            .andOr(Semantics.possiblyUncountableLemma, Semantics.definitelyUncountableNoun).correct(insertBefore("a lot of ")))
          )
          .correct(replace("quiet")).message("Did you mean 'quiet'?"));

  }

  /**
   * "defense" used as a verb with an object becomes "defend", except for sports objects or
   * organisations.
   */
  private static NodePattern defenseDefend() {
    NodePattern sportNouns = N.lemma("(corner|quarter|half|full)back|pass");
    NodePattern sportOrganization = capitalizedMiddle.pos("NN.*").label("ORGANIZATION");
    return N.form("defens(e[ds]?|ing)").noHeadRelation("amod")
      .withDependent("obj", not(sportNouns).andNot(sportOrganization))
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", sportOrganization)
      .andNot(skipConjUp(N.withDependent("obj", sportNouns)))
      .correct(regexReplace("defens(?:e(?!d)|(?=ed)|(?=ing))", "defend"))
      .message("Did you mean 'defend'?");
  }

  /**
   * "super" as a standalone noun becomes "supper", except in hyphenated forms.
   */
  private static NodePattern supper() {
    return N.form("super")
      .pos("NN").noHeadRelation("compound|root|appos")
      .andNot(quotedWord)
      // see e.g. "super-upset"
      .andNot(N.directlyBefore(noSpaceHyphen))
      .noDependents("punct")
      .and(typoReplacement("supper"));
  }

  /**
   * The foreign article "de" before a noun becomes "the", except in phrases like "chef de
   * mission".
   */
  static NodePattern deThe() {
    String relations = "compound|nmod:poss|amod";
    return N.form("de").andOr(
        N.directlyBeforeHead().withHeadRelation(relations).noDependents("compound")
          .markAs("De")
          .directlyBefore(N.pos("NNS?")
            .andNot(withToMark)
            .noDependents("det|nmod:poss", N.beforeHead().andNot(N.alreadyMarkedAs("De")))
            .andNot(N.withHead("obj", severalDependents("obj")))
            .andNot(capitalizedMiddle))
          // excluding "chef de mission"
          .andNot(N.inFormSequence(1, "chef", "de", "mission"))
          .andNot(N.withPrevSibling(N.withHeadRelation(relations))),
        N.withHeadRelation("det")
      )
      .and(typoReplacement("the"));
  }

  /**
   * "not" after a verb and before a bare noun becomes "no"; "no" after an auxiliary becomes "not",
   * except in set phrases like "no longer".
   */
  private static NodePattern noNot() {
    return or(
      N.lemma("not").markAs("Not").directlyAfter(
        N.lemma("have|do|be|can|should|would").withDependent("obj|nsubj",
          N.pos("NN.?").afterHead().noLemma("lot|enough|(any|every|no|some).*|one")
            .withOnlyDependents(or(
              N.beforeHead().withHeadRelation("amod|compound").noPos("RB|DT").noForm("enough|sufficient").noDependents(),
              N.alreadyMarkedAs("Not"),
              N.afterHead()))
            .markAs("Noun"))
          .noDependents(not(N.alreadyMarkedAs("Not")).pos("RB").before("Noun").afterHead()))
        .andOr(
          N.form("not").and(typoReplacement("no")),
          typoReplacement(" no")),
      N.form("no").directlyAfter(
        N.withHeadRelation("cop|aux|aux:pass").andNot(firstWord.form("may"))).withHead("advmod", N.noForm("longer|more|less|different|doubt|other"))
        .and(typoReplacement("not")));
  }

  /**
   * Collects the rules for commonly confused words; matches inside a quoted word are dropped.
   */
  static NodePattern commonlyConfusedWords() {
    return or(
        borrowLend(),
        veryReally(),
        workJob(),
        besideBesides(),
        rememberRemind(),
        percent(),
        whileWhen(),
        layLie(),
        sayTell(),
        bringTake(),
        wellSuitting(),
        littleSmall(),
        compriseComposeConsist(),
        neededNecessary(),
        lessMoreLowerHigher(),
        soSuch(),
        handy(),
        itIsSure(),
        womanWife(),
        asWellAsAnd())
      .andNot(quotedWord);
  }

  /**
   * "both X as well as Y" becomes "both X and Y", only with exactly one conjunct.
   */
  private static NodePattern asWellAsAnd() {
    return N.inFormSequence(0, "as", "well", "as")
      .withHead("cc",
        N.withHead("conj", N.withDependent("cc:preconj",
          N.form("both").includeIntoReport(ReportingKind.Hover)
        ).andNot(severalDependents("conj"))
        )
      ).correct(replaceNodes(anchor(), neighbor(2), "and"))
      .message("'both' and 'as well as' are not typically used together");
  }

  private static NodePattern itIsSure() {
    return N.form("sure").withDependent("cop", N.lemma("be"))
      .withDependent("nsubj|expl", N.form("it"))
      .withDependent("ccomp", clause)
      .correct(replace("certain"))
      .message("'It is sure' is uncommon");
  }

  private static NodePattern womanWife() {
    return N.form("wom[ae]n")
      .withDependent("nmod:poss", N.form("my|your|his").markAs("Poss"))
      .andNot(N.directlyBefore(quotations))
      .message("'$Poss woman' can sound objectifying in modern English")
      .andOr(
        N.form("woman").correct(replace("wife", "girlfriend")),
        N.correct(replace("wives", "girlfriends"))
      );
  }

  private static NodePattern handy() {
    return N.form("handys?").andOr(
        N.withDependent("det|nmod:poss", N.noForm("its").andNot(N.directlyAfter(N.form("in")))),
        N.withDependent("case", N.form("by"))
      ).correct(regexReplace("handy(s?)", "phone$1"))
      .message("Did you mean 'phone'?");
  }

  /**
   * "so" before a noun phrase becomes "such"; "such" before an adjective or quantifier becomes
   * "so".
   */
  private static NodePattern soSuch() {
    NodePattern quantifier = N.form("few|many|little|much");
    NodePattern noun = N.pos("NN.*").markAs("Noun")
      .andOr(
        N.withDependent("cop").noPos("JJ|VB.*"),
        N.withHeadRelation("root|nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
        .noDependents("cop").noPotentialPos("JJ"))
      .noDependents("det|case|nmod:poss", N.after("So"))
      // "thank so much" and "so much apologies"
      .andNot(Semantics.thanksApologies);
    NodePattern clauseStartingSo = N.inPhrase(clause.markAs("Clause"))
      .and(markedNodeMatches("Clause", N.withPhraseStart(
        skipForward(PUNCT, skipForward(N.withHeadRelation("cc.*"), N.alreadyMarkedAs("So"))))));
    return or(
      N.form("so").directlyBeforeHead().markAs("So").withHead("advmod", or(
          noun.noPotentialPos("JJ"),
          N.pos("JJ").beforeHead().withHead("amod", noun).andNot(quantifier)
            .andNot(WordSeparation.soCalled)))
        .noDependents()
        .andNot(N.withPrevSibling(EnglishTreePatterns.negation))
        .andNot(clauseStartingSo)
        .and((so, match) -> {
          // The previous node may be null when "so" opens the text, hence the null check before
          // reading its form.
          Node prev = so.prevNode();
          // "a so complicated book"
          if (prev != null && prev.hasForm("a")) {
            // Replaces both "a" and "so" in one step, so "a so complicated book" becomes "such a
            // complicated book"; the article is recomputed from the word after "so" rather than
            // reusing "a", so "a so awful" yields "such an awful".
            return match.withCorrector(NodeCorrector.replaceNodes(prev, so,
              "such " + Articles.getIndefiniteArticle(so.neighbor(1))
            ));
          }
          // "was so kind police officer"
          Node headNoun = match.getMarkedNode("Noun");
          // A singular countable noun with no determiner needs an article after "such": "was so
          // kind police officer" -> "such a kind police officer". Plural or uncountable nouns get
          // plain "such".
          if (Articles.singularCountableNoun.matches(headNoun) && Articles.nounWithoutDeterminer.matches(headNoun)) {
            return match.withCorrector(replace(so, "such " + Articles.getIndefiniteArticle(so.neighbor(1))));
          }
          return match.withCorrector(replace(so, "such"));
        })
        .message("Use 'such' with noun phrases"),
      N.form("such").beforeHead().markAs("Such").andOr(
          // "such rough treaty", "such well written stories"
          N.withHead("advmod|amod|det", N.potentialPos("JJ.*|RB.*").andOr(
            // "such smarter frogs"
            N.withDependent("cop").noDependents("det", N.before("Such")),
            N.withHeadRelation("advmod"))),
          // "the metal melted such fast" -> "so fast"
          N.withHeadRelation("advmod|amod").directlyBefore(quantifier))
        .correct(replace("so"))
        .message("Use 'so' with adjectives or adverbs"));
  }

  final static NodePattern lowerHigherNoun = N.form("level|score|temperature|rate|number|amount|rank|cost|price|altitude|volume|pressure|risk|speed|density|performance|attendance|priority|frequency");
  /**
   * "less/more" used with level-like nouns becomes "lower/higher"; "twice more than" becomes
   * "twice as high as". Number comparisons like "less than 9" are excluded.
   */
  private static NodePattern lessMoreLowerHigher() {
    // "that time is twice more than another" -> "twice as high as"
    NodePattern twiceMoreLessThan = N.withDependent("advmod", N.form("twice|thrice").directlyBeforeHead())
      .directlyBefore(N.form("than").withHeadRelation("case|mark"));
    return or(
      N.directlyBeforeHead().withHead("amod", lowerHigherNoun.markAs("Noun")),
      N.withDependent("cop").noDependents("advmod|obl:npmod", N.form("half"))
        .noDependents("obl:npmod", N.beforeHead().withDependent("nummod"))
        // "more than one house"
        .andNot(N.directlyBefore(N.form("than").withHead("case", N.withDependent("nummod"))))
        .andNot(N.directlyBefore(N.form("than").withHead("case|mark", N.pos("CD")))
          .trace("less than 9"))
        .andNot(N.directlyBefore(N.form("than")
            // excludes `than what I like`
            .andNot(N.withHead("case|mark", N.form("number|amount|that|what"))))
          .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.form("number|amount"))
          .noDependents(N.form("much"))
          .andNot(twiceMoreLessThan))
        .and(skipUp("xcomp",
          // "his speed should be faster than a car's speed"
          N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", lowerHigherNoun.markAs("Noun"))))
    ).andOr(
      N.form("less|fewer").andOr(
          twiceMoreLessThan.correct(replaceNodes(anchor(), neighbor(1), "as low as"))
            .message("Use 'low' with nouns implying levels, such as '$Noun'"),
          N.correct(replace("lower")).message("Use 'lower' with nouns implying levels, such as '$Noun'")),
      N.form("more").andOr(
          twiceMoreLessThan.correct(replaceNodes(anchor(), neighbor(1), "as high as"))
            .message("Use 'high' with nouns implying levels, such as '$Noun'"),
          N.andNot(N.directlyAfter(N.withHeadRelation("nummod").beforeHead())).correct(replace("higher", "greater"))
            .message("Use 'higher' or 'greater' with nouns implying levels, such as '$Noun'"))
    ).noDependents("conj")
      .andNot(N.directlyBefore(N.form("than")).withHead(
        // "40% higher than"
        possiblySkipDown("compound", N.withHeadRelation("nummod"))));
  }

  /**
   * The attributive or impersonal "needed" becomes "necessary", and "not needed" becomes
   * "unnecessary".
   */
  private static NodePattern neededNecessary() {
    // see e.g. "the needed adjustments"
    return N.form("needed").andNot(N.directlyAfter(noSpaceHyphen)).andOr(
      N.beforeHead().withHeadRelation("amod"),
      N.withDependent("cop|aux:pass").withDependent("expl|nsubj:pass", N.form("it")))
      .andNot(insideQuotes)
      .includeIntoReport()
      .withOptionalDependent("obl", N.withDependent("case", N.form("by").markAs("By")))
      .andNot(N.withDependent("obl", N.withDependent("case", N.form("for")))
        .and(markedNodeMatches("By", N)))
      .andNot(N.directlyAfter(N.form("much")))
      .andOptionally(N.directlyAfter(N.form("not").markAs("Not").includeIntoReport())
        .andNot(preventLexicalNegation)
      ).and((needed, match) -> {
        // "Not" and "By" are optional marks, so findMarkedNode is used and may return null.
        Node not = match.findMarkedNode("Not");
        // With a preceding "not", the two words merge into one: "not needed" -> "unnecessary";
        // otherwise only "needed" -> "necessary".
        NodeCorrector corrector = not != null ? replaceNodes(not, needed, "unnecessary") : replace(needed, "necessary");
        Node by = match.findMarkedNode("By");
        // Joining with null adds nothing, so the "by" -> "for" change is only added when an agent
        // phrase with "by" was found.
        corrector = corrector.join(by == null ? null : replace(by, "for"));
        return match.withCorrector(corrector);
      })
      .message("'needed' as a participle seems unnatural");
  }

  /**
   * The passive "was said that" with a personal subject becomes "told"; the auxiliary may be
   * dropped.
   */
  private static NodePattern sayTell() {
    return N.form("said").withDependent("aux:pass", N.markAs("Aux")).withDependent("ccomp")
      .withDependent("nsubj:pass", N.pos("PRP").noForm("it"))
      .and(typoReplacement("told"))
      // not necessary in passive
      .andOptionally(N.noDependents("cop|aux").correct(replace(marked("Aux"), "")));
  }

  /**
   * Builds the corrected verb in the same person/tense as the removed "be" auxiliary, e.g. "was
   * comprised" -> "consisted" by synthesizing "consist" as VBN tagged like "was". Only the first
   * POS reading of "be" is used; if synthesis yields nothing, the bare new lemma is inserted
   * instead.
   */
  private static NodeCorrector changeLemmaInflectLikeBe(Node node, Node be, String newLemma) {
    String bePos = be.posReadings().get(0);
    List<String> verbFormList = node.tree().treeSupport().synthesize(newLemma, newLemma, "VBN", bePos);
    // Falls back to the lemma itself so the corrector never gets an empty replacement when the tag
    // set has no matching form.
    String verbForm = verbFormList.isEmpty() ? newLemma : verbFormList.get(0);
    // The auxiliary is removed in the same corrector, so the verb replacement and the removal are
    // applied together as one suggestion.
    return replace(node, verbForm).join(removeNode(be));
  }

  /**
   * Deals with misuse of "comprise of", passive "comprise/consist", and reversed part/whole
   * subjects.
   */
  private static NodePattern compriseComposeConsist() {
    NodePattern withCaseOf = N.withDependent("case", N.form("of").markAs("Of"));
    NodePattern possiblyParts = not(Semantics.possiblePluralNN)
      // exclusions on possible collective nouns
      .noLemma("carp|committee|service|family|company|team|pair|club|offensive|crowd|squad|generation|government|parliament|firm|elite|school|group|army|herd|class|union|jury|assembly|audience|flock|manis|colony|authority|gang")
      .andNot(Semantics.Animacy.humanLike.pattern)
      .andOr(
        // three laws of motion
        N.pos("NNS").withDependent("nummod", N.noLabel(".*").beforeHead()).andNot(anyPercent)
          .noDependents("advmod"),
        N.withDependent("nmod", withCaseOf.withDependent("conj")),
        Semantics.numberDelegatingGroup,
        N.lemma("two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eightteen|nineteen|twenty|thirty|fourty|fifty|sixty|seventy|eighty|ninety|dozen|hundred|thousand|million|billion|(ga)?zillion")
          .directlyBefore(N.form("of"))
      );
    return or(
      N.lemma("comprise")
        .withDependent("obl", withCaseOf)
        .noDependents("cop|aux|aux:pass")
        .andOr(
          N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
            .withHeadRelation("acl|amod|advcl").afterHead().andOr(
              N.form("comprised").correct(replace("comprising").join(replace(marked("Of"), "")))
                .correct(changeVerbLemma("compose")),
              N.form("comprising").correct(replace(marked("Of"), ""))
            ).correct(replace("consisting")),
          N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").correct(replace(marked("Of"), ""))
            .correct(changeVerbLemma("consist"))
        )
        .message("'To comprise' is usually used without 'of'. Did you mean another word?"),
      N.form("comprised|consisted").withDependent("obl", withCaseOf).withDependent("aux:pass|cop", N.lemma("be").markAs("Be"))
        .and(custom((node, match) -> {
          // Both marks are required by this branch ("Be" by the aux/cop dependent, "Of" by
          // withCaseOf), so getMarkedNode returns nodes here.
          final Node be = match.getMarkedNode("Be");
          final Node of = match.getMarkedNode("Of");
          // Offers three alternatives in this order: "consisted of", "comprised" with "of"
          // dropped, and "composed of"; the message takes the first lemma reading of the matched
          // verb.
          return match.withCorrector(changeLemmaInflectLikeBe(node, be, "consist"))
            .withCorrector(changeLemmaInflectLikeBe(node, be, "comprise").join(removeNode(of)))
            .withCorrector(changeVerbLemma("compose").corrector(node))
            .withMessage("'To " + node.lemmaReadings().get(0) + "' is not usually used in the passive voice. Did you mean another word?");
        })),
      N.lemma("comprise").andOr(
          N.withDependent("obj", not(possiblyParts))
            .withDependent("nsubj", possiblyParts.noDependents("conj"))
            .correct(changeVerbLemma("compose"))
            .correct(changeVerbLemma("constitute"))
            .correct(changeVerbLemma("form")),
          N.withDependent("obl",
              withCaseOf.lemma("carp|committee|service|family|company|team|pair|club|offensive|crowd|squad|generation|government|parliament|firm|elite|school|group|army|herd|class|union|jury|assembly|audience|flock|manis|colony|authority|gang"))
            .withDependent("nsubj", not(possiblyParts))
            .correct(changeVerbLemma("compose").join(replace(NodePointer.marked("Of"), "")))
            .correct(changeVerbLemma("constitute").join(replace(NodePointer.marked("Of"), "")))
            .correct(changeVerbLemma("form").join(replace(NodePointer.marked("Of"), ""))))
        .message("'To comprise' typically means 'to include'. Did you mean another word?"),
      N.lemma("compose").withDependent("obj", possiblyParts)
        .withDependent("nsubj", not(possiblyParts).andNot(Semantics.Animacy.humanLike.pattern).markAs("Subj"))
        .correct(changeVerbLemma("comprise"))
        .correct(changeVerbLemma("consist").join(insertAfter(" of")))
        .and(custom((node, match) -> {
          // "Subj" is always marked by the nsubj dependent required just above.
          final Node subj = match.getMarkedNode("Subj");
          final boolean past = node.hasPos("VBD");
          // "be" agrees with the subject and keeps the tense of the original verb, e.g. "The team
          // composes five people" -> "is composed of", "composed" -> "was composed of".
          String be = VerbInflectionNumber.from(node, subj).past(past).inflectBe();
          // Inserts the auxiliary before the verb and turns the verb itself into "composed of",
          // giving the passive form in a single suggestion.
          return match.withCorrector(insertBefore(node, be + " ").join(replace(node, "composed of")));
        }))
        .message("If you mean 'to include', consider using a different verb")
    );
  }

  /**
   * "lay" used intransitively becomes "lie"; the participle "lain" in a passive becomes "laid".
   */
  private static NodePattern layLie() {
    return or(
      N.lemma("lay").directlyBefore(N.form("around|low|on|ahead"))
        .noDependents("obj|aux:pass")
        .message("Did you mean 'to lie' (to recline)?")
        .andOr(
          N.form("laying").correct(replace("lying")),
          N.form("laid").correct(replace("lay")),
          N.form("lay").andNot(possiblyConj(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").noDependents("cop")))
            .correct(replace("lie")),
          N.form("lays").withDependent("nsubj").noDependents("cop").correct(replace("lies"))
        ),
      N.form("lain").withDependent("aux:pass").correct(replace("laid"))
        .message("Did you mean 'to lay' (to put something down)?")
    );
  }

  private static NodePattern percent() {
    return EnglishTreePatterns.percentConfusedWithPercentage
      .correct(regexReplace("percent(s?)", "percentage$1"))
      .message("Use 'percentage' for a general relationship rather than a specific measure");
  }

  /**
   * "borrow" with a recipient becomes "lend"; "lend from" becomes "lend to" or "borrow".
   */
  private static NodePattern borrowLend() {
    NodePattern withToArgument = N.withDependent("obl", N.withDependent("case",
      N.form("to").markAs("To").includeIntoReport()
        .andNot(N.directlyAfter(N.withHeadRelation("case")))));
    NodePattern withPossibleToArgument = N.withDependent("advcl", withToMark);
    return or(
      N.lemma("borrow").includeIntoReport()
        .andOr(
          N.withDependent("iobj").message("Did you mean 'lend'?"),
          withToArgument.correct(replace(marked("To"), "from"))
            .message("If you meant 'borrow' (to receive something), use the preposition 'from'. Otherwise, 'lend' should be used"))
        .correct(changeVerbLemma("lend")),
      N.lemma("lend").includeIntoReport().noDependents("iobj").andOr(
        N.withDependent("obl", N.withDependent("case", N.form("from").includeIntoReport()
          .correct(replace(anchor(), "to"))
          .message("If you meant 'lend' (to give something), use the preposition 'to'. Otherwise, 'borrow' should be used")
        )),
        N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
          .withDependent("obj", N.noForm("hand|advice|support|moisture|(it|them)sel(f|ves)"))
          .noHeadRelation("acl:relcl").message("Did you mean 'borrow'?")
      ).andNot(possiblySkipDown("advmod", or(withToArgument, withPossibleToArgument)))
        .andNot(N.withHeadRelation("acl:relcl|ccomp").withDependent("obj", N.pos("PRP.*")))
        .correct(changeVerbLemma("borrow")));
  }

  /**
   * "take me X" becomes "bring"; "bring X away/out" becomes "take".
   */
  private static NodePattern bringTake() {
    return or(
      N.lemma("take")
        .withDependent("iobj", N.form("me|us").markAs("IObj").includeIntoReport(ReportingKind.Hover))
        .withDependent("obj", N.withDependent("det").after("IObj") // excluded bare nouns
          .noPotentialPos("IN")
          .andNot(possiblySkipDown("nmod", or(Semantics.progressUnit, Semantics.attemptSynonyms, Semantics.timeUnits, N.form("time")))))
        .message("You don’t usually 'take' things towards you; did you mean 'bring'?")
        .correct(changeVerbLemma("bring")),
      N.lemma("bring")
        .withDependent("advmod|compound:prt", or(
          N.form("away").noDependents().andNot(N.directlyBefore(N.form("from"))),
          lastChildPhrase.form("out")
        ).markAs("Particle").includeIntoReport(ReportingKind.Hover))
        .withDependent("obj", N.before("Particle"))
        .message("You don’t usually 'bring' things $Particle; did you mean 'take'?")
        .correct(changeVerbLemma("take")));
  }

  /**
   * "well" plus a hyphen plus a present participle or "-able" word becomes a past participle, as
   * in "well-suiting" -> "well-suited".
   */
  private static NodePattern wellSuitting() {
    NodePattern ing = N.pos("VBG").noForm("being")
      .andOr(
        N.withDependent("obj|obl", N.afterHead()).andNot(N.directlyBefore(N.pos("IN")))
          .correct(inflect("VBD").join(insertAfter(" to"))),
        N.correct(inflect("VBD")));
    NodePattern able = N.form(".*able")
      // e.g. respectable is not VBN
      .and(node -> node.tree().treeSupport().tagToken(node.form().replace("able", "ed")).hasPos("VBD"))
      .correct(regexReplace("able", "ed"));
    return N.form("well").noPos("NN").andNot(N.inFormSequence(2, "river", "and|or", "well"))
      .includeIntoReport()
      .and(beforeSkipping(noSpaceHyphen.includeIntoReport(), or(ing, able).includeIntoReport()))
      .message("Use past participles in compound adjectives with the word 'well'");
  }

  /**
   * Predicative "little" for a thing becomes "small"; "small" before a person noun becomes
   * "little".
   */
  private static NodePattern littleSmall() {
    NodePattern thing = Semantics.Animacy.inanimate.pattern;
    NodePattern little = N.form("little").andOr(
      EnglishTreePatterns.adjInPredicativePosition.noHeadRelation("amod")
        .andOr(
          N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", thing),
          N.withHead("acl:relcl", thing)
        ).andNot(
          N.directlyAfter(N.form("too|as").markAs("Advmod"))
            .directlyBefore(skipForward(comma, N.sameWordAs("Advmod")))
        )
        .message("'Little' is usually used before nouns. Did you mean 'small'?"),
      N.withDependent("advmod", N.form("quite|rather|very").markAs("Adv").includeIntoReport(ReportingKind.Hover))
        .withHead("amod", thing.andNot(Semantics.possiblyUncountableForm))
        .message("Use 'small' with grading adverbs like '$Adv'")
    );
    NodePattern small = N.form("small").withHead("amod",
        or(
          N.lemma("woman|girl(friend)?|dudette|lady|princess|man|boy(friend)?|dude|guy|(lord|prince)(ling)?|artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee|farmer|soldier|student|teacher|admin(istrator)?|professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|careerist|governor|warden|principal|harbormaster|conductor|officer|captain|superintendent|senior|official|philosopher|logician|scientist|architect|dean|mayor|specialist|analyst|notary|registrar|clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|lecturer|representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador|nurse|midwife|secretary|master|bachelor|associate"),
          Semantics.kindredRelation)
      ).message("'Small' usually refers to physical size. Did you mean 'little'?");
    return or(
      little.correct(replace("small")),
      small.correct(replace("little")));
  }

  /**
   * "very" before a verb becomes "really" or "very much".
   */
  private static NodePattern veryReally() {
    return N.form("very").directlyBefore(
        verbalClause.noPos("JJ|VBN|NN")
          .andNot(skipUp("xcomp", N.withDependent("cop|aux|aux:pass")).pos("VB")
          ))
      .correct(replace("really")).correct(insertAfter(" much")).message("Use 'really' or 'very much' to modify a verb");
  }

  /**
   * "work" as a countable job becomes "job" and drops its "a"; "before/after job" becomes "work".
   */
  private static NodePattern workJob() {
    NodePattern jobCondition = or(
      N.withHead("obl", N.lemma("look|apply")).afterHead(),
      N.withHead("obj", N.lemma("find|get|lose|change|quit|give|offer|land|take|leave")).afterHead(),
      ROOT.withDependent("cop", N.pos("VB[PZ]")).withDependent("det", N.form("an?")).noDependents("nmod", byPP))
      .andNot(N.inFormSequence(0, "works?", "of"))
      .andNot(N.inFormSequence(0, "works?", "in", "progress"))
      .andNot(N.inFormSequence(0, "works?", "-", "in", "-", "progress"))
      ;
    return or(
      N.form("work").and(jobCondition).correct(replace("job"))
        .withDependent("det", N.form("an?").correct(replace(""))).message("Did you mean 'job' (a specific role, position)?"),
      N.form("works").onlyPos("NNS").and(jobCondition)
        .andOr(
          N.withDependent("amod", N.pos("DT").noForm("such")).correct(replace("jobs")).message("Did you mean 'jobs' (specific roles, positions)?"),
          N.noDependents(N.beforeHead()).and(typoReplacement("work"))),
      N.inFormSequence(1, "before|after", "job").correct(replace("work")).and(typoReplacement("work")));
  }

  /**
   * Swaps "beside" and "besides" depending on whether the context is about location or about
   * addition.
   */
  private static NodePattern besideBesides() {
    NodePattern actionWithLocation =
      N.lemma("sit|stand|lie|lean|hunch|kneel|crouch|put|place|lay|locate|position|bury|leave|step|stomp|park|stack|go|walk|drive|sleep|live|work|store|expand|run");
    return or(
      N.form("beside").markAs("Beside").andOr(
        N.withHeadRelation("advmod").andNot(N.withHead(actionWithLocation)),
        N.withHead("mark", N.withHeadRelation("advcl")),
        N.withHead("case", N.andOr(
          N.withHead("obl", N.andNot(N.noDependents("expl").withDependent("nsubj", N.afterHead()))).beforeHead(),
          N.withHead("obl", N.lemma("have").withDependent("obj", N.before("Beside").withDependent("det|amod", N.beforeHead()))),
          N.withHead("nmod", N.withHeadRelation("obj").before("Beside").withDependent("det|amod", N.beforeHead()))
            .and(Semantics.Animacy.humanLike.pattern),
          N.withHeadRelation("nmod").directlyBefore(comma).beforeHead(),
          N.withHead("nmod", N.withDependent("nummod").withDependent("acl:relcl"))))
      ).correct(replace("besides")).message("Did you mean 'besides' ('in addition to', 'apart from')?"),
      N.form("besides").markAs("Besides").andOr(
        N.directlyBefore(N.form(".+(self|selves)").andOr(
          N.withDependent("cop"),
          N.withHead("obl", N.lemma("be")))
        ),
        N.directlyAfter(N.lemma("pale").potentialPos("VB.*")),
        N.inFormSequence(0, "besides", "each", "other"),
        N.inFormSequence(0, "besides", "the", "point"),
        N.withHead("advmod|obl", actionWithLocation).noDependents(".*").afterHead(),
        N.withHead("case", N.afterHead().noDependents("punct").andOr(
          N.noLemma("one|few")
            .withHead("nmod", N.beforeHead()
              .withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")
              .andNot(Semantics.withContrastMarker))
            .andNot(N.withDependent("nmod:poss").withHead(N.withDependent("det", or(N.form("all|any|no|every|each|some|both"), demonstratives)))),
          N.withHead("obl", verbalClause.andOr(
            actionWithLocation.noDependents("obj", Semantics.withContrastMarker),
            N.pos("VBN").withDependent("aux:pass"),
            N.pos("VBG").withDependent("aux"))))
        )
      ).correct(replace("beside")).message("Did you mean 'beside' ('next to')?"));
  }

  /**
   * "remember someone of/to" becomes "remind"; before an xcomp the object may be dropped.
   */
  private static NodePattern rememberRemind() {
    return N.lemma("remember").withDependent("i?obj", N.markAs("IObj").noDependents(".*"))
      .andOr(
        // remember of
        N.withDependent("obl", N.withDependent("case", N.form("of"))),
        revise("tree-en", N.withDependent("advcl", N.withDependent("mark", whWord))),
        N.withDependent("obj", whWord.withDependent("advcl:relcl")),
        N.withDependent("[xc]comp", N.withDependent("mark"))
      )
      .correct(EnglishTreePatterns.changeVerbLemma("remind"))
      .andOptionally(N.withDependent("xcomp").correct(replace(marked("IObj"), "")))
      .message("Did you mean 'remind'?");
  }

  /**
   * "while" with a single completed past action becomes "when".
   */
  private static NodePattern whileWhen() {
    NodePattern continuousAction = N.lemma("go|walk|drive|sleep|live|work|store|expand|run|study|practice|research|prepare|clean|pack|paint|play|fix|repair|install|download|upload|keep|save|watch|avoid|recommend|learn|store|sit|stand|lie|lean|hunch|kneel|crouch");
    return N.form("while").markAs("While")
      .withHead("mark",
        N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.beforeHead()).andOr(
          N.pos("NN.*|CD")
            .withHead("advcl", continuousAction.pos("VBD").noDependents("aux")),
          Semantics.singleActionInThePast
            .withHead("advcl", N.pos("VBG").withDependent("aux", N.form("was|were")))
        )
      )
      .and(typoReplacement("when"));
  }

  /**
   * "at al." after a capitalized name becomes "et al."; after a lowercase word it becomes "at
   * all".
   */
  private static NodePattern atAl() {
    return N.form("at").directlyBefore(N.form("al").directlyBefore(dot))
      .andOr(
        // "X at al." -> "et al."
        afterSkipping(comma, capitalized).correct(replace("et")).message("Did you mean an abbreviation for 'et alii'?"),
        N.directlyAfter(lowerCase).correct(replace(neighbor(1), "all")).message("Did you mean 'at all'?")
      ).reportEverythingTouched();
  }

  /**
   * "apart of" becomes "a part of" or "apart from"; "a part" becomes "apart" and replaces both
   * tokens.
   */
  private static NodePattern aPart() {
    return or(
      N.form("apart").directlyBefore(N.form("of"))
        .andOr(
          // to fall apart and such
          N.withHead("advmod", XApart).afterHead().correct(replace(neighbor(1), "from")).message("Did you mean 'apart from'?"),
          // he is only a part of an ape
          or(
            N.withPhraseEnd(N.directlyBefore(clause)),
            ROOT.withDependent("cop", N.afterHead())
          ).correct(replace("a part")).message("Did you mean 'a part of'?"),
          N.correct(replace("a part")).correct(replace(neighbor(1), "from")).message("Did you mean 'a part of' or 'apart from'?")
        ),
      // he ate cake a part from icing -> he ate cake apart from icing
      aPart.correct(replaceNodes(neighbor(-1), anchor(), "apart")).message("Did you mean 'apart'?")
    ).reportEverythingTouched();
  }
}
