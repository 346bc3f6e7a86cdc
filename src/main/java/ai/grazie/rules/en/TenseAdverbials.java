/*
 * Builds one tree pattern that flags time adverbials whose governing verb has a tense that does
 * not fit them. It covers three groups: definite-past adverbials that need Past Simple, future
 * adverbials, and 'since', 'for' or 'this is the Nth time' constructions that need Present
 * Perfect. Each group is built in its own method from shared static sub-patterns, and pattern()
 * joins the three with or. Matching starts at the adverbial word and climbs to its head through
 * dependency relations, where a TenseChanges conversion must succeed. Many andNot clauses drop
 * parses in which the adverbial may belong to another word. Nodes marked with markAs feed the
 * $-placeholders in messages and the report ranges.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.time.LocalDateTime;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lastChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.withQuestionMark;
import static ai.grazie.rules.en.EnglishParameters.VARIANT;
import static ai.grazie.rules.en.EnglishTreePatterns.afterAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.aposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.beforeAposOrQuote;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.negated;
import static ai.grazie.rules.en.EnglishTreePatterns.singleYearCD;
import static ai.grazie.rules.en.EnglishTreePatterns.withModal;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.Questions.whPhrase;
import static ai.grazie.rules.en.Semantics.directSpeech;
import static ai.grazie.rules.en.Semantics.event;
import static ai.grazie.rules.en.Semantics.frequencyAdverb;
import static ai.grazie.rules.en.Semantics.raisingVerb;
import static ai.grazie.rules.en.Semantics.toHaveOpinion;
import static ai.grazie.rules.en.TenseChanges.findPerfectHave;
import static ai.grazie.rules.en.TenseChanges.nonPastToPast;
import static ai.grazie.rules.en.TenseChanges.perfectToSimple;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.ReportingKind.Hover;

@SuppressWarnings({"NonAsciiCharacters", "NullableProblems", "SpellCheckingInspection", "DanglingJavadoc"})
class TenseAdverbials {
  // Suffix appended to each future-group message after a quoted adverbial, for example "'tomorrow'
  // typically goes with Future tense".
  private static final String FUTURE_TENSE_MSG = " typically goes with Future tense";
  // Matches a verb that has a 'to' marker, that is, an infinitive; the checks below skip such
  // heads because an infinitive carries no tense to correct.
  private static final NodePattern infinitiveExpected = N.withDependent("mark", N.form("to"));
  // Matches a head with any modal auxiliary except 'can', so 'can' still counts as convertible in
  // the 'ago' and 'yesterday' checks.
  private static final NodePattern withTenselessModal = N.withDependent("aux", N.pos("MD").noLemma("can"));

  // A year token counts as future only when its numeric form is greater than the current year; if
  // the current year is N, "N+1" matches and "N" does not. It is used so that 'from X to Y' is not
  // flagged when Y lies ahead.
  private static final NodePattern futureYear =
    singleYearCD.and(it -> currentYear() < Integer.parseInt(it.form()));

  // Reads the year from the system clock in the default time zone on every call, so the result
  // moves with the calendar rather than staying fixed.
  private static int currentYear() {
    return LocalDateTime.now().getYear();
  }

  // The current year itself never matches, so 'in <current year>' is never reported. Years with an
  // 'of' or 'like' dependent are also skipped. The preposition in, over or between is marked
  // "Prep" for the '$Prep $_' message.
  static final NodePattern inYear = singleYearCD
    .andNot(NodePattern.custom(node -> node.hasForm(String.valueOf(currentYear()))))
    .noDependents(N.lemma("of|like"))
    .withDependent("case", N.form("in|over|between").markAs("Prep"));

  // Matches a predicate that can be rewritten to Past Simple.
  private static final NodePattern anyToPastSimple =
    custom((predicate, match) -> {
      // A perfect auxiliary decides the route: with one, the perfect is collapsed to simple past;
      // without one, a present form is shifted to past.
      Node have = findPerfectHave(predicate);
      return have != null ? perfectToSimple(predicate, match, have) : nonPastToPast(predicate, match);
    })
      .andNot(infinitiveExpected);

  // Like anyToPastSimple, but only for perfect forms. With no perfect 'have' the lambda yields
  // null instead of a conversion, and modal or infinitive heads are excluded.
  private static final NodePattern perfectShouldBePastSimple =
    custom((predicate, match) -> {
      Node have = findPerfectHave(predicate);
      return have != null ? perfectToSimple(predicate, match, have) : null;
    })
      .andNot(withModal)
      .andNot(infinitiveExpected);

  // Suffix shared by every Past Simple message, for example "'ago' requires Past Simple".
  private static final String REQUIRES_PAST_SIMPLE = " requires Past Simple";
  // Matches past perfect: an aux that is 'have' with tag VBD, i.e. 'had'.
  private static final NodePattern pastPerfect = N.withDependent("aux", N.pos("VBD").lemma("have"));

  // Assembles the three future-adverbial checks: 'tomorrow', 'next <unit>' and 'in (the) future'.
  // Each one needs a head that TenseChanges::toFuture can convert.
  private static NodePattern useFuture() {
    // Verbs whose present form, next to a future adverbial, is taken as a tense error. The
    // cognition verbs do not count when an 'about' obl comes before the adverbial. The activity
    // verbs need an object, and for a head with no auxiliaries that is not itself a complement or
    // adverbial clause, a present-to-'going to' check is applied optionally.
    NodePattern headToFuture =
      or(
        N.lemma("see|call|create|try|tell|ask|find|add|offer|happen|" +
                "hear|check|win|lose|identify|encourage|mention|miss|discover|surprise|experience|knock|ring"),
        N.lemma("think|decide|plan|consider|understand|believe|remember|know|realize|feel|miss|" +
                "dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care")
          .noDependents("obl", N.withDependent("case", N.form("about")).before("Adverbial")),
        N.lemma("study|practice|research|prepare|clean|pack|paint|play|fix|" +
                "repair|install|download|upload|keep|save|watch|avoid|recommend|learn|store")
          .withDependent("obj").andOptionally(
            N.noDependents("aux.*")
              .noHeadRelation("[xc]comp|advcl")
              .and(TenseChanges::presentToGoingTo)));

    // Heads for which a non-future verb with a future adverbial is accepted: verbs of wishing or
    // planning, modals, 'need' plus a complement, infinitives, questions, adverbial clauses with a
    // subordinator or 'when', and clausal complements of cognition verbs.
    NodePattern allowNonFuture =
      or(N.lemma("want|wish|intend|plan|envision"),
        withModal,
        N.lemma("need").withDependent("xcomp"),
        infinitiveExpected,
        withQuestionMark,
        N.withHeadRelation("advcl").andOr(
          N.withDependent("mark"), N.withDependent("advmod", firstChildPhrase.form("when"))),
        N.withHead("ccomp", N.lemma("think|decide|plan|consider|understand|believe|remember|know|realize|" +
                                    "feel|miss|dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care")));

    // Drops the match when the preceding sibling carries an infinitival 'to' clause, since the
    // adverbial may belong to that clause rather than to the head.
    NodePattern misattachedNonFuture =
      N.withPrevSibling(N.withDependent("acl", infinitiveExpected));

    // A VBZ/VBP or aux-bearing VB/VBN head must also be in headToFuture, but any VBD head
    // qualifies without it. In every case allowNonFuture must fail and the toFuture conversion
    // must succeed.
    NodePattern tomorrow =
      N.form("tomorrow").markAs("Adverbial")
        .withHead(
          "obl:tmod",
          or(
            N.pos("VB[ZP]").and(headToFuture),
            N.pos("VBN?").withDependent("aux").and(headToFuture),
            N.pos("VBD")).andNot(allowNonFuture)
            .and(TenseChanges::toFuture))
        .message("'tomorrow' typically goes with Future tense");

    NodePattern nextTimeUnit =
      or(Semantics.timeUnits, N.form("time"))
        .afterHead().markAs("Adverbial")
        .withDependent("amod", N.form("next").includeIntoReport(Hover))
        .noDependents("det")
        .withHead("obl:tmod",
                  N.pos("VB[ZP]")
                    .and(headToFuture)
                    .andNot(allowNonFuture)
                    .and(TenseChanges::toFuture))
        .message("'next $Adverbial'" + FUTURE_TENSE_MSG);

    // There are three message shapes: 'in the <adj> future' when 'the' and an adjective are
    // present, plain 'in future', and 'in future <noun>' for plural time nouns or release-like
    // nouns. All of them need an 'in' case dependent, whose span is added to the report range.
    NodePattern inFuture =
      or(
        N.form("future")
          .andOr(
            N.withDependent("det", N.form("the"))
              .withDependent("amod", N.markAs("Adj"))
              .message("'in the $Adj future'" + FUTURE_TENSE_MSG),
            N.message("'in future'" + FUTURE_TENSE_MSG)),
        or(N.form("hours|days|weeks|months|years|decades|ages|eons|yonks"),
           N.lemma("version|release|edition|update|publication").pos("NN.*"))
          .markAs("HeadNoun")
          .withDependent("amod", N.form("future"))
          .message("'in future $HeadNoun'" + FUTURE_TENSE_MSG))
        .withDependent("case", N.form("in").markAs("In"))
        .withHead(
          "obl",
          N.pos("VB[ZP]")
            .andNot(allowNonFuture)
            .noHeadRelation("acl:relcl")
            .andNot(N.lemma("think|decide|plan|consider|understand|believe|remember|know|realize|" +
                            "feel|miss|dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care")
                      .withDependent("[xc]comp|advcl"))
            .noLemma("see|anticipate|expect|envision|occur|happen|transpire|unfold")
            .andNot(N.inFormSequence(0, new String[] { "takes?", "place" }))
            .and(TenseChanges::toFuture))
        .reportRangeTo("In", Hover);

    // The future forms are combined here, each adverbial is included in the hover report, and the
    // misattachment filter is applied once to all of them.
    return or(tomorrow, nextTimeUnit, inFuture)
      .andNot(misattachedNonFuture)
      .includeIntoReport(Hover);
  }

  // Assembles the definite-past checks. Each one requires that the head can be converted by
  // anyToPastSimple or perfectShouldBePastSimple, and most reject parses that are ambiguous about
  // attachment.
  private static NodePattern usePastSimple() {
    // Matches a nominal with a 'for' preposition; it exempts 'had ... for ...' past perfect
    // clauses from the 'in <year>' check.
    NodePattern forNP = N.withDependent("case", N.form("for"));

    // Reports 'in <year>' on a perfect head, for example "have lived there in <year>". Heads
    // modified by 'recent' or 'last' are exempt, and so are years that follow a 'since' phrase
    // placed after the head.
    NodePattern prep =
      inYear
        .reportEverythingTouched(Hover)
        .withHead(perfectShouldBePastSimple
                    .noDependents("amod", N.lemma("recent|last"))
                    .andNot(pastPerfect.withDependent("obl", forNP)))
        .andNot(N.withPrevSibling(N.withDependent("case", N.form("since")).afterHead()))
        .message("'$Prep $_'" + REQUIRES_PAST_SIMPLE);

    // Covers 'at/in the selected year' and 'in year <number>'. The nmod chain is climbed to find
    // the verb, and a head whose first word is 'had' is skipped.
    NodePattern prep_Year =
      N.lemma("year")
        .withDependent("case", N.form("at|in").markAs("Prep"))
        .andOr(N.withDependent("amod", N.form("selected"))
                 .message("'$Prep selected $_'" + REQUIRES_PAST_SIMPLE),
               N.withDependent("nummod", N.pos("CD").afterHead().markAs("Num").includeIntoReport(Hover))
                 .message("'$Prep $_ $Num'" + REQUIRES_PAST_SIMPLE))
        .reportRangeTo("Prep", Hover)
        .and(CommonPatterns.skipUp(
          "nmod", N.withHead(perfectShouldBePastSimple.noDependents(firstWord.form("had")))));

    // Cases where the time phrase may modify a noun or another clause rather than the verb: a
    // preceding modified or event-like nominal argument, a directly preceding adverbial clause, a
    // preceding obl with a particle, or a nominal predicate with a copula. A match on any of them
    // suppresses the report.
    NodePattern attachmentAmbiguity =
      or(
        N.withPrevSiblingIncludingOtherSide(
          N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
            .andOr(
              N.withDependent("amod|nmod.*"),
              event)),
        N.withPrevSibling(N.withHeadRelation("advcl").markAs("Advcl")).withPhraseStart(N.directlyAfter("Advcl")),
        N.withPrevSibling(N.withHeadRelation("obl").withDependent("compound:prt"))
          .trace("misparsed acl 'set up some time ago'"),
        N.withHead(
          "obl:tmod",
          N.pos("NN.*").withDependent("cop")));

    // A preceding nominal argument with a numeric modifier; only the 'last/first <unit>' check
    // rejects it.
    NodePattern nummodAttachmentAmbiguity =
      N.withPrevSibling(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                          .withDependent("nummod"));

    // Host conditions for 'last week'-like adverbials: the unit comes before the head, the verb is
    // intransitive or go/be, it has an object or copula, or an obl/xcomp lies between the head and
    // the unit. It relies on the "TimeUnit" mark set in lastFirstSecondTimePeriod.
    NodePattern lastEtcClause =
      or(markedNodeMatches(
           "TimeUnit",
           N.beforeHead()),
         EnglishValences.definitelyIntransitive,
         N.lemma("go|be"),
         N.withDependent("obj|cop"),
         N.withDependent(
           "obl|xcomp",
           N.afterHead().before("TimeUnit")))
        .and(anyToPastSimple);

    // There are two shapes. One is a singular unit with 'last' or 'initial', no 'the' and no
    // preposition, attached as obl:tmod, or as nmod:tmod under a non-clausal xcomp. The other is
    // 'at/in/during the first/second/third/initial <unit>' attached as obl to a perfect head.
    NodePattern lastFirstSecondTimePeriod =
      Semantics.timeUnits
        .andNot(attachmentAmbiguity)
        .andNot(nummodAttachmentAmbiguity)
        .markAs("TimeUnit")
        .andOr(N.pos("NN")
                 .noDependents("det", N.form("the"))
                 .andOr(N.withHead("obl:tmod", lastEtcClause),
                        N.withHead("nmod:tmod", N.withHead("xcomp", lastEtcClause).andNot(clause)))
                 .noDependents("case")
                 .withDependent("amod", N.lemma("last|initial").markAs("Adj"))
                 .reportRangeTo("Adj", Hover)
                 .message("'$Adj $_'" + REQUIRES_PAST_SIMPLE),
               N.pos("NN.*")
                 .withHead("obl", perfectShouldBePastSimple)
                 .withDependent("amod", N.lemma("first|second|third|initial").markAs("Adj"))
                 .withDependent("case", N.lemma("at|in|during").markAs("Prep"))
                 .reportRangeTo("Prep", Hover)
                 .message("'$Prep $Adj $_'" + REQUIRES_PAST_SIMPLE))
        .noDependents("cop");

    // A relative clause with a 'to'-marked complement that is not a base verb; 'ago' is not
    // reported when its head has this shape.
    NodePattern suspiciousRelCl =
      N.withHeadRelation("acl:relcl")
        .withDependent("xcomp", withToMark.noPos("VB"));
    // 'ago' is not reported inside since/like/than/from phrases, 'as ... ago', or 'less/more/fewer
    // ... ago'. The head must be convertible to past, and no VBD may occur before the marked head.
    // An object sibling overrides the ambiguity filter, and quoted occurrences are skipped.
    NodePattern ago =
      N.lemma("ago")
        .noDependents(possiblySkipDown("case", N.form("since|like|than|from")))
        .andNot(possiblySkipDown("obl:npmod", N.withDependent("mark|case", N.form("as"))))
        .noDependents("obl.*", N.withDependent("advmod", N.form("less|more|fewer")))
        .withHead("advmod", anyToPastSimple.andNot(withTenselessModal).andNot(suspiciousRelCl).markAs("Head"))
        .noMatchUntil("Head", N.pos("VBD"))
        .andOr(N.withPrevSibling(N.withHeadRelation("obj")),
               not(attachmentAmbiguity))
        .andNot(quotedWord)
        .includeIntoReport(Hover)
        .message("'ago'" + REQUIRES_PAST_SIMPLE);

    // Words typical of describing charts or data; the 'from X to Y' check drops its report when
    // these appear.
    NodePattern graphLike = N.lemma("graph|diagram|table|section|period|tendency|chart");
    NodePattern numberLike = N.lemma("number|percentage|proportion|ratio");
    NodePattern changeLike = N.lemma("increase|decrease|change");
    // Also covers subjects that are chart-like or change-like nouns, and comparative adjectives.
    NodePattern withGraphLikeAround =
      or(graphLike,
         numberLike,
         N.withDependent("nsubj.*", or(graphLike, changeLike)),
         N.pos("JJR"));
    NodePattern future = N.withDependent("aux", N.lemma("will|shall"));
    // A subject directly before its head that has no part of speech and is not capitalized; the
    // 'from X to Y' check drops its report when it finds one.
    NodePattern withTyposAround = N.withDependent("nsubj", N.directlyBeforeHead().noPos().andNot(capitalized));

    // Matches '<from|since> Year1 <to|till> Year2' as consecutive tokens where Year2 is not a
    // future year. It climbs nmod links to a past-convertible head or dependent. Future,
    // chart-describing and typo-adjacent contexts are excluded, as are heads that are themselves
    // chart or change nouns.
    NodePattern since_from_to =
      singleYearCD.markAs("Year1")
        .withDependent("case", N.form("from|since").andNot(afterAposOrQuote).markAs("From"))
        .directlyBefore(N.form("to|till").markAs("To")
                          .directlyBefore(singleYearCD.andNot(futureYear).markAs("Year2")))
        .reportEverythingTouched(Hover)
        .and(CommonPatterns.skipUp(
          "nmod",
          or(N.withHead(anyToPastSimple
                          .andNot(future)
                          .andNot(withGraphLikeAround)
                          .andNot(withTyposAround)),
             N.withDependent(".*", anyToPastSimple
               .andNot(N.withHeadRelation("cop|aux|aux:pass"))
               .andNot(withGraphLikeAround)
               .andNot(withTyposAround)))
            .andNot(graphLike).andNot(changeLike)
            .andNot(N.withPrevSibling(graphLike))))
        .andNot(attachmentAmbiguity)
        .message("'$From $Year1 $To $Year2'" + REQUIRES_PAST_SIMPLE);

    // 'yesterday' must be an obl:tmod of a head convertible to past without a tenseless modal;
    // ambiguous attachments and quoted uses are skipped.
    NodePattern yesterday =
      N.form("yesterday")
        .withHead("obl:tmod", anyToPastSimple.andNot(withTenselessModal))
        .andNot(attachmentAmbiguity)
        .andNot(quotedWord)
        .includeIntoReport(Hover)
        .message("'$_'" + REQUIRES_PAST_SIMPLE);

    // The definite-past checks are combined as alternatives; any one of them matching is enough.
    return or(prep, prep_Year, ago, since_from_to, yesterday,
              lastFirstSecondTimePeriod);
  }

  // Assembles the Present Perfect checks. Each one needs a present or simple-past head that
  // TenseChanges::simpleToPerfect can convert.
  private static NodePattern usePresentPerfect() {

    // Skips 'since' when it attaches to a possibly verbal modifier after a compound or possessive,
    // a shape that 'since' as a causal conjunction can produce.
    NodePattern misparsedReason =
      N.withDependent(
        "amod",
        N.potentialPos("VB.*")
          .withPrevSibling(N.withHeadRelation("compound|nmod:poss")))
        .trace("since X returned Y");

    // Position 1 of the sequence means the node must be the 'since' in 'ever since'.
    NodePattern everSince = N.inFormSequence(1, new String[] { "ever", "since" });
    // Uses the 'ever since' message when 'ever' directly precedes; otherwise 'since' must head the
    // first child phrase. A capitalized 'since' in mid-sentence and one before an apostrophe or
    // quote are excluded.
    NodePattern sinceWithMessage =
      N.form("since").includeIntoReport(Hover)
        .andNot(beforeAposOrQuote)
        .andOr(N.directlyAfter(N.form("ever").includeIntoReport(Hover))
                 .message("Use the Present Perfect tense with 'ever since'"),
               firstChildPhrase.message("Use the Present Perfect tense with 'since'"))
        .andNot(capitalizedMiddle);
    // Host for a clause-final adverbial 'since': the root or a conjunct of it, with no auxiliary
    // other than 'do' and no 'been'.
    NodePattern sinceClauseFinalHost =
      possiblyConj(ROOT)
        .noDependents("aux", N.noLemma("do"))
        .noDependents("cop|aux|aux:pass", N.form("been"))
        .and(TenseChanges::simpleToPerfect);

    // Numeric end points, such as a prepositional number two tokens away, mark a range; hosts with
    // one are not reported.
    NodePattern withEndPoint =
      or(N.withNeighbor(2, N.pos("CD").withDependent("case")),
         N.withDependent("nummod", N.withDependent("nmod", N.pos("CD").withDependent("case"))));
    NodePattern firstX = N.withDependent("amod", or(N.form("first|second"), N.pos("ORD"))).trace("first X since Y");
    // Case where the 'since' phrase is a nominal dependent of its host. The host is either a
    // verbal clause without auxiliaries (excluding verbs of containing), or a root reached through
    // xcomp with a non-'been' 'be' or a 'do' auxiliary. Modals, direct speech, later 'after/then'
    // conjuncts, 'from <number>' ranges, intervening clauses and later gerund clauses all block
    // it.
    NodePattern sinceNominalDependent =
      N.withHead(
        "obl|advmod|nmod",
        N.noHeadRelation("advcl").andOr(
          EnglishTreePatterns.verbalClause.noLemma("include|contain|consist|incorporate|constitute|have")
            .noDependents("aux(:pass)?")
            .and(TenseChanges::simpleToPerfect),
          CommonPatterns.skipUp(
            "xcomp",
            ROOT.andOr(
              N.withDependent("cop|aux|aux:pass", N.lemma("be").noForm("been").andNot(apostropheS))
                .andNot(firstX)
                .noDependents("case"),
              N.withDependent("aux", N.lemma("do")))
              .and(TenseChanges::simpleToPerfect)))
          .andNot(withModal)
          .andNot(directSpeech)
          .noDependents("conj", N.after("SinceHost")
            .withDependent("obl", N.withDependent("case", N.form("after|then"))))
          .noDependents("obl", or(N.pos("CD"), N.withDependent("nummod")).withDependent("case", N.form("from")))
          .noDependents(N.afterHead().before("SinceHost").and(clause).andNot(withToMark))
          .noDependents("advcl|acl", N.pos("VBG?").after("SinceHost")));

    // Present-tense clause: VBZ/VBP without auxiliary, 'do/does' plus base verb, or a nominal
    // predicate with a present copula and an adverbial case word.
    NodePattern clausePresentTense =
      clause.andOr(
        N.pos("VB[ZP]").noDependents("aux"),
        N.pos("VB").withDependent("aux", N.lemma("do").pos("VB[ZP]")),
        N.pos("NN.*").withDependent("case", N.pos("RB"))
          .withDependent("cop", N.pos("VB[ZP]")));

    // The node governed by 'since' is marked "SinceHost" for the ordering checks above. It may be
    // a nominal object, a past clause attached as an adverbial to a present clause with no
    // punctuation other than quotes in between, or an 'ever since' clause. British English skips
    // 'it ... <copula> since' heads.
    NodePattern sinceHost =
      N.anyPos().markAs("SinceHost")
        .andOr(sinceNominalDependent
                 .noLemma("version|release|edition|update|publication")
                 .noForm("then")
                 .andNot(whPhrase)
                 .andNot(withEndPoint),
               possiblySkipDown("cop", N.pos("VBD"))
                 .withHead("advcl",
                           clausePresentTense
                             .andNot(N.anyMatchUntil(
                               "SinceHost",
                               PUNCT.andNot(aposOrQuote)))
                             .andNot(toHaveOpinion.withHeadRelation("acl:relcl"))
                             .and(TenseChanges::simpleToPerfect)),
               N.withDependent("mark", everSince)
                 .withHead("advcl",
                           EnglishTreePatterns.verbalClause
                             .noDependents("aux(:pass)?", N.noLemma("do"))
                             .and(TenseChanges::simpleToPerfect)))
        .andNot(misparsedReason)
        .andNot(N.withHead(raisingVerb))
        .andNot(N.withHead(N.withDependent("advmod", N.form("now|currently"))))
        .andNot(N.withPrevSibling(firstX))
        .andNot(VARIANT.withValue("GB.*").withHead(
          N.withDependent("nsubj", N.form("it")).withDependent("cop")));

    // 'since' is reported either as a last child phrase that is not the final token, or as the
    // case/mark word of a valid host.
    NodePattern since =
      sinceWithMessage
        .andOr(lastChildPhrase
                 .andNot(lastToken)
                 .withHead("advmod", sinceClauseFinalHost),
               N.withHead("case|mark", sinceHost));

    NodePattern thisIsNthTime =
      N.inFormSequence(3, new String[] { "['\u2019`\u2018i]s", "the", ".+", "time" })
        .withDependent("nsubj", N.form("this|that|it").markAs("Subj"))
        .withDependent("amod", or(N.pos("ORD"), N.form("first")).directlyBeforeHead().markAs("Ordinal"))
        .andNot(N.inPhrase(N.withDependent("aux", N.lemma("will").form(".+ll"))))
        .withDependent(
          "acl:relcl",
          N.pos("VB[ZP]")
            .noDependents("aux")
            .noDependents("advmod", N.form("ever"))
            .and(TenseChanges::simpleToPerfect))
        .message("Use Present Perfect with '$Subj is the $Ordinal time'");

    // Subjects that refer to something specific: proper nouns, determiners, pronouns, nouns with
    // 'the', or possessed nouns.
    NodePattern specificSubject =
      or(
        N.pos("NNP|DT|PRP"),
        N.withDependent("det", N.form("the")),
        N.withDependent("nmod:poss"));

    // 'for <plural unit>' with nothing after the unit, attached to motion or activity verbs or to
    // negated event verbs with a specific subject. The clause must have no frequency adverb, be
    // present tense, and be convertible both to perfect and to past, which is why the message
    // offers both.
    NodePattern forYears =
      N
        .form("for")
        .withHead(
          "case",
          N
            .form("hours|days|weeks|months|years|decades|ages|eons|yonks")
            .markAs("TimeUnit")
            .noDependents(N.afterHead())
            .withHead(
              "obl",
              or(
                N.lemma("go|walk|drive|sleep|live|work|store|expand|run"),
                negated
                  .lemma("see|call|create|try|tell|ask|find|add|offer|happen|" +
                         "hear|check|win|lose|identify|encourage|mention|miss|discover|surprise|experience|knock|ring|" +
                         "put|place|lay|locate|position|bury|leave|step|stomp|park|stack"))
                .withDependent(
                  "nsubj(:pass|:outer)?|csubj(:pass)?", specificSubject)
                .noDependents(frequencyAdverb)
                .noDependents("advcl", N.after("TimeUnit"))
                .and(
                  clausePresentTense
                    .and(TenseChanges::simpleToPerfect)
                    .and(TenseChanges::nonPastToPast))))
        .reportRangeTo("TimeUnit", Hover)
        .message("Use Present Perfect or Past Simple with 'for $TimeUnit'");

    // The Present Perfect checks are combined as alternatives.
    return or(since, forYears, thisIsNthTime);
  }

  /**
   * Implementation of rules:
   *   <ol>
   *   <li> Past Simple + adverbials of definite past time
   *   {@code 'ago', 'yesterday', 'in [year]', 'from [year] to [year]', 'last week...'}
   *   </li>
   *   <li> Future tense + {@code 'tomorrow', 'next [time unit]', 'in the future'}
   *   </li>
   *   <li> Present Perfect + {@code 'since', 'ever since', 'for [years]', 'this is the first time'}
   *   </li>
   *   </ol>
   * @return pattern for detection of all adverbial time errors
   */
  static NodePattern pattern() {
    // Drops any match whose phrase after the head begins with an opening parenthesis.
    return
      or(usePastSimple(),
         useFuture(),
         usePresentPerfect())
        .andNot(N.afterHead().withPhraseStart(openingParen));
  }
}
