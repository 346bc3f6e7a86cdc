/*
 * Builds dependency-tree patterns that find English verbs in the wrong form inside clausal
 * complements: a participle where a 'to'-infinitive belongs, a base form where a gerund belongs, a
 * missing 'to' before an infinitive, and an inflected verb after 'to'. Each factory method chains
 * filters on one candidate verb and attaches messages and correctors to it. Nodes stored under
 * names such as "Head", "To" or "GerundHead" are read back later in the same chain, so a pattern
 * that reads a name appears after the one that sets it. gerundVsInfinitive combines useGerund and
 * useInfinitive; missingInfinitiveTo and toFinite stand alone.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Locale;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.en.AdverbAdjectiveConfusion.adjAllowingVerbs;
import static ai.grazie.rules.en.AdverbAdjectiveConfusion.adjRequiringVerbs;
import static ai.grazie.rules.en.EnglishTreePatterns.build;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.contractedNot;
import static ai.grazie.rules.en.EnglishTreePatterns.negated;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.possibleDoubleXComp;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeNoun;
import static ai.grazie.rules.en.EnglishTreePatterns.verbsMissingNounPosTags;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.Semantics.possiblyUncountableLemma;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds only static patterns and lemma alternations; nothing here keeps state between matches.
 */
class ClausalComplements {
  /**
   * A pipe-separated alternation passed to N.lemma. useInfinitive uses it as is for most heads and
   * prefixed with "eager|" for the branch where 'to' is already present.
   */
  static final String infinitiveRequiringVerbs =
    "agree|appear|arrange|ask|attempt|beg|afford|care|chance|choose|claim|consent|dare|decide|demand|deserve|" +
    "determine|elect|endeavor|expect|fail|guarantee|hesitate|hope|hurry|incline|manage|neglect|offer|plan|prepare|pretend|" +
    "proceed|profess|promise|prove|refuse|request|resolve|seek|shudder|strive|struggle|swear|tend|threaten|venture|volunteer|wait|wish|yearn";

  /**
   * Used twice in useGerund: as a gerund-taking head only when it has no object, and in the
   * correction lambda to offer inserting " you" or " one" after the head instead.
   */
  static final NodePattern verb_NPToInf_Gerund = N.lemma("advise|encourage|require|tell|allow");

  static NodePattern useInfinitive() {
    // Inflects to base form and prepends "to ", e.g. "going" becomes "to go".
    var toToInfinitive = inflect("VB").join(insertBefore("to "));
    // If the verb already has a 'to' mark, only the verb is inflected ("decided to going" to
    // "decided to go"); otherwise 'to' is also inserted ("decided going" to "decided to go").
    var correctToInfinitive = or(withToMark.correct(inflect("VB")), N.correct(toToInfinitive));
    NodePattern addMessage = N.withHead(N.message("'$_' requires a base verb form"));
    // Covers a participle used as an adjective before a noun, as in "want used cars"; the want,
    // advise and remind branches skip it so the noun phrase is not turned into an infinitive.
    NodePattern possiblyAdjNoun = N.potentialPos("JJ").directlyBefore(N.pos("NN.*"));
    // The candidate must be a participle or gerund that cannot also be a base verb. It must follow
    // its head, have no copula or auxiliary, and have no punctuation between the head and itself.
    // Six alternatives pick the governing word; e.g. "agreed helping" becomes "agreed to help".
    // For 'help' without a 'to' mark, a plain base form ("help clean") is offered unless the verb
    // is negated. The 'remind' branch yields both "remind __________ to buy" and a lemma change of
    // 'remind' to 'remember'.
    NodePattern mainPattern =
      N.potentialPos("VB[NG]").noPotentialPos("VB")
        .afterHead()
        .noDependents("cop|aux|aux:pass")
        .withHead(not(N.pos("NN.*")).markAs("Head")).noMatchUntil("Head", PUNCT)
        .andNot(capitalizedMiddle)
        .andOr(N.withHead("xcomp|acl", N.lemma(infinitiveRequiringVerbs).noDependents("obj"))
                 .noPos("VBN")
                 .andNot(N.potentialPos("JJ").withHead("xcomp", N.lemma("prove|appear")))
                 .andNot(N.withHeadRelation("xcomp").onlyPos("VBG").noDependents("obj"))
                 .and(addMessage)
                 .and(correctToInfinitive),

               N.withHead("xcomp", N.lemma("want").noHeadRelation("acl:relcl").noDependents("i?obj"))
                 .andNot(possiblyAdjNoun)
                 .withDependent("obj|obl")
                 .and(addMessage)
                 .and(correctToInfinitive),

               N.withHead("xcomp", N.lemma("advise|remind").withDependent("obj").noDependents("ccomp"))
                 .andNot(possiblyAdjNoun)
                 .and(addMessage)
                 .and(correctToInfinitive),

               N.withHead("xcomp|advcl", N.lemma("eager|" + infinitiveRequiringVerbs)).withDependent("mark", N.form("to").directlyAfter("Head"))
                 .and(addMessage)
                 .correct(inflect("VB")),

               N.withHead(N.lemma("help").noDependents("aux", N.lemma("can")).noDependents("obj", N.pos("NN.*")))
                 .andOr(N.withHeadRelation("[xc]comp"),
                        N.withHeadRelation("advcl").andOr(withToMark, negated, N.noDependents(N.beforeHead())))
                 .andNot(N.pos("NN").and(possiblyUncountableLemma.withHead(N.noDependents("obj"))
                                           .trace("misparsed obj of 'help'")))
                 .and(addMessage)
                 .and(or(negated, N.correct(inflect("VB"))))
                 .and(correctToInfinitive),

               N.withHead("xcomp", N.lemma("remind").noDependents("obj|ccomp").markAs("Remind"))
                 .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").andNot(possiblyAdjNoun)
                 .and(addMessage)
                 .correct(inflect("VB").join(insertBefore("__________ to ")))
                 .and(markedNodeMatches("Remind",
                                        N.correct(changeVerbLemma("remember")))));

    // Handles 'possible' as a complement followed by an -ing word: "made possible doing it"
    // becomes "made it possible to do it". "it " is inserted before the stored 'possible' node,
    // and the next word gets 'to' plus the base form.
    NodePattern possible =
      N.form("possible").withHeadRelation("xcomp").markAs("Possible").directlyBefore(N.potentialPos("VBG")).andOr(
          possibleDoubleXComp.directlyBefore(N.withHead("xcomp", N.noDependents("obj"))),
        N.directlyBefore(N.withHead("amod", N.withHeadRelation("obj").withPrevSibling(N.alreadyMarkedAs("Possible")))))
        .directlyBefore(N.correct(insertBefore(NodePointer.marked("Possible"), "it ").join(toToInfinitive)))
        .message("'possible' requires 'to' with the base verb form");
    // Either pattern may match, but the word "sharing" is excluded from both.
    return or(possible, mainPattern)
      .noForm("sharing");
  }

  /**
   * Reports a base or present-tense verb after a head that needs an -ing form. The lambda builds
   * the gerund replacement, decides whether a preceding 'to' is dropped or required, and picks the
   * message; an optional last step adds a form of 'be'.
   */
  static NodePattern useGerund() {
    String gerundRequiringVerbs =
      "abhor|acknowledge|admit|anticipate|appreciate|avoid|celebrate|confess|consider|defend|delay|detest|discontinue|discuss|" +
      "dislike|dispute|dread|endure|enjoy|escape|evade|fancy|fear|feign|finish|forgive|mention|mind|miss|necessitate|omit|permit|" +
      "picture|postpone|practice|prevent|recall|recollect|recommend|report|resent|resist|resume|risk|shirk|shun|suggest|support|tolerate|urge|warrant";
    
    // Nominal heads: "is worth", "have difficulty/problem/fun", "have a good/hard time", and
    // "time" with a possessive after 'spend' or 'waste' ("spent my time read").
    NodePattern gerundRequiringNominals =
      or(N.form("worth").withDependent("cop"),
       N.lemma("difficulty|problem|fun").withHead("obj", N.lemma("have")),
       N.form("time").andOr(
         N.inFormSequence(2, "an?", "good|hard|difficult|easy", "time").withHead("obj", N.lemma("have")),
         N.withDependent("nmod:poss").withHead(N.lemma("spend|waste"))
       ));

    // A subjectless past participle (not conjoined to a clause with a subject) may be adjectival
    // rather than the verb that governs the complement, so it is rejected as a gerund-taking head.
    NodePattern possiblyParticiple = N.pos("VBN").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                                      .andNot(N.withHead("conj", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")));
    // Verbs from the list, or advise-type verbs only without an object or passive auxiliary, since
    // "advise him to go" is correct. Heads that are gerunds, possible participles, or (directly or
    // through a conjunct) carry an object, auxiliary, copula, compound, or 'for'/'to' oblique are
    // all rejected.
    NodePattern gerundRequiringHead =
      or(N.lemma(gerundRequiringVerbs),
        verb_NPToInf_Gerund.noDependents("i?obj|aux:pass")
           .andNot(N.pos("VBD").withDependent("aux", N.lemma("will")))
           .andNot(N.withHeadRelation("acl:relcl").noDependents("nsubj", N.form("which")))
           .andNot(N.withHeadRelation("parataxis").withPrevSibling(N.afterHead().pos("NN.*"))))
        .noPos("VBG")
        .andNot(possiblyParticiple)
        .andNot(possiblyConj(or(N.withDependent("i?obj|aux:pass|cop|compound"), N.withDependent("obl", N.withDependent("case", N.form("for|to"))))));
    NodePattern toGerundRequiringHead =
      or(N.form("accustomed").withDependent("cop|aux:pass"),
        N.form("used").withDependent("cop|aux:pass").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.lemma("I|we|s?he")),
        N.form("look").withDependent("advmod", N.form("forward")).noDependents("obl", N.withDependent("case", N.form("to"))));
    // The verb must follow its head. Matches are dropped when the verb is next to quotation marks,
    // is marked by for/how/as, has a wh-dependent or a subject, or is an adjectival xcomp. The
    // optional "SubjTypo" node is a dependent-free first phrase child followed by the stored 'to'.
    return N.pos("VBP?").afterHead().andOr(
      N.withHead("xcomp|advcl", toGerundRequiringHead.markAs("ToGerundHead")),
      N.withHead("ccomp|xcomp", gerundRequiringHead.markAs("GerundHead"))
        .andNot(N.directlyAfterHead().sameWordAs("GerundHead"))
        .noMatchUntil("GerundHead", PUNCT),
      N.withHead("acl|csubj", gerundRequiringNominals.markAs("GerundHead")).andOr(
        N.withDependent("obj|[xc]comp|advcl"),
        N.withHead(or(negated, N.withDependent("det", N.form("no")))))
    ).andNot(N.directlyBefore(quotations)).andNot(N.directlyAfter(quotations))
        .andNot(N.withDependent("mark", N.form("for|how|as")))
        .andNot(N.withDependent("i?obj|mark|advmod", N.pos("W.*")))
        .noDependents("i?obj", N.beforeHead().trace("subject misparsed as iobj"))
        .andNot(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
        .andNot(N.withHeadRelation("xcomp").pos("JJ.*"))
        .andNot(verbsMissingNounPosTags.noForm("do"))
        .andOptionally(N.withDependent("mark", N.form("to").markAs("To")))
        .andOptionally(N.withDependent(".*", firstChildPhrase.noDependents().markAs("SubjTypo").and(markedNodeMatches("To", N.after("SubjTypo")))))
        .and((verb, match) -> {
          Node to = match.findMarkedNode("To");
          // Gerund candidates from the tree's inflector; with none, the match is dropped by
          // returning null.
          List<String> gerunds = verb.tree().treeSupport().inflectNode(verb, "VB.*", "VBG");
          if (gerunds.isEmpty()) return null;
          NodeCorrector corrector = replace(verb, gerunds);
          match = match.withReportedNode(verb);
          Node toGerundHead = match.findMarkedNode("ToGerundHead");
          // After a "used to"/"look forward to" head, the verb is reported only if 'to' is
          // present. "to" stays in place because it is a preposition there.
          if (toGerundHead != null) {
            return to == null ? null :
                   match.withCorrector(corrector).withMessage(toGerundHead.quotedPresentableText() + " requires an -ing form");
          }

          Node head = match.getMarkedNode("GerundHead");
          if (to != null) {
            // Only adverbs may stand between 'to' and the verb: "avoid to quickly finish"
            // qualifies, while any other intervening word cancels the report.
            if (to.nextUntil(verb).anyMatch(n -> !n.hasHeadRelation("advmod"))) {
              return null;
            }
            // The gerund replacement also removes 'to', and the report widens to start at it:
            // "avoid to go" becomes "avoid going".
            corrector = corrector.join(removeNode(to));
            match = match.withReportedNode(to);
          }
          String useGerundMessage = "Use gerund '" + gerunds.getFirst().toLowerCase(Locale.ROOT) + "'";
          // Nominal heads such as 'worth' or 'time' get a plain gerund message naming the head.
          if (!head.hasPos("VB.*")) {
            return match.withCorrector(corrector).withMessage(useGerundMessage + " after " + head.quotedPresentableText());
          }
          // An advise-type head followed by 'to', unless it is a participle with an auxiliary,
          // could instead lack an object: "advise to go" gets three separate fixes, "advise
          // going", "advise you to go" and "advise one to go".
          if (verb_NPToInf_Gerund.matches(head) && to != null && (!head.hasPos("VBN") || !head.hasDependent("aux"))) {
            Node subjTypo = match.findMarkedNode("SubjTypo");
            if (subjTypo != null) {
              // The first pronoun within one Damerau-Levenshtein edit of the word before 'to'
              // wins, e.g. "yu" gives "you" (one insertion). That word is then reported as a typo
              // instead.
              String fix = StreamEx.of("me", "you", "him", "her", "it", "us", "them", "one")
                .findFirst(sug -> Levenshtein.WithDamerau.distance(sug, subjTypo.lowForm()) == 1)
                .orElse(null);
              if (fix != null) {
                return EnglishTreePatterns.typoReplacement(fix).match(subjTypo, match.withReportedNode(subjTypo));
              }
            }
            return match.withCorrectors(List.of(corrector,
                                                insertAfter(head, " you"), insertAfter(head, " one")))
              .withMessage(useGerundMessage + " or add a noun/pronoun after " + head.quotedPresentableText());
          }
          // Other verb heads get only the gerund fix, but the message also mentions adding an
          // object.
          return match.withCorrector(corrector).withMessage(useGerundMessage + " or add a noun/pronoun after " + head.quotedPresentableText());
        })
        .andOptionally(markedNodeMatches("GerundHead",
               verb_NPToInf_Gerund
               .potentialPos("VBN").directlyBefore(N.form("to"))
               .withDependent("nsubj(:pass)?", N.markAs("Subj")).noDependents("cop|aux|aux:pass")
               .directlyAfter(N.includeIntoReport())
               .and((node, match) -> {
                 // Any other past-tense word in the sentence makes the inserted 'be' past.
                 boolean hasPast = node.tree().nodes().stream().anyMatch(n -> n != node && n.hasPos("VBD"));
                 // Chooses the 'be' form from the head and its subject: "You advised to go"
                 // becomes "You are advised to go".
                 String be = VerbInflectionNumber.from(node, match.getMarkedNode("Subj")).past(hasPast).inflectBe();
                 return match.withCorrector(insertBefore(node, be + " "));
               })
             ));
  }

  /**
   * Heads whose infinitive complement lacks its own subject; missingInfinitiveTo accepts them
   * without an object, or with one that precedes the verb.
   */
  static final NodePattern requiringCompSubject = N.lemma("afford|aim|allow|bother|care|condescend|consent|endeavour|fail|hasten|hesitate|learn|long|manage|offer|prepare|" +
      "proceed|refuse|seek|strive|tend|trouble|undertake|volunteer|accustom|aid|appoint|assist|cause|challenge|defy|drive|empower|enable|" +
      "encourage|entice|entitle|entreat|force|get|incite|induce|inspire|invite|lead|leave|oblige|prompt|provoke|stimulate|summon|teach|tell|" +
      "tempt|elect|want|command|direct|implore|instruct|order|persuade|remind|require|warn|ask|beg|desire|expect|request");

  static NodePattern missingInfinitiveTo() {
    // Excludes modal-like 'need' and a head directly before a contracted 'not'. E.g. "decided go"
    // becomes "decided to go".
    NodePattern implyingCompSubject = N.lemma("agree|appear|arrange|claim|decide|demand|determine|guarantee|happen|hope|like|love|need|pretend|promise|resolve|seem|swear|threaten|vow")
                                        .andNot(SemiModal.possiblyModalNeed)
                                        .andNot(N.directlyBefore(contractedNot));
    // These heads may take an object plus infinitive or a 'that' clause, so they also get a "that"
    // insertion and are skipped when I/we/they is the complement's subject.
    String objCompSubjectPossibleAmbiguity = "remind|learn|warn";

    NodePattern objAfterXcompAdj = N.withDependent("obj").potentialPos("JJ.*")
      .and(markedNodeMatches("Head", or(adjRequiringVerbs, adjAllowingVerbs)))
      .trace("misattached obj placed after the misparsed xcomp");

    // Five alternatives keyed on the stored "Head" lemma, each traced: subjectless complements of
    // implying verbs, requiring verbs without objects, requiring verbs whose object is the verb's
    // previous sibling, 'dare' with an object, and 'wish'.
    NodePattern withTransitiveHead = or(
          markedNodeMatches("Head", implyingCompSubject)
                .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").trace("implyingCompSubject"),
          markedNodeMatches("Head", requiringCompSubject.noDependents("i?obj"))
                .noDependents("nsubj", N.form("that|I|we|they|s?he"))
                .andNot(objAfterXcompAdj).trace("requiringCompSubject no obj"),
          N.withPrevSibling(N.markAs("Prev"))
                .and(markedNodeMatches("Head", requiringCompSubject.withDependent("i?obj", N.alreadyMarkedAs("Prev"))))
                .noDependents("nsubj").trace("requiringCompSubject with obj"),
          markedNodeMatches("Head", N.lemma("dare").withDependent("obj"))
                .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").trace("dare"),
          N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").and(markedNodeMatches("Head", N.lemma("wish"))).trace("wish"));
    // Verbs that also allow a gerund, provided no object stands right before the candidate.
    NodePattern withIntransitiveHead = N.withHead(N.lemma("start|begin|stop|try|remember|forget"))
      .andNot(N.withPrevSibling(N.withHeadRelation("i?obj"))).trace("withIntransitiveHead");

    // a short word right before the verb is treated as a typo of "to"
    NodePattern insertTo =
      N.withPhraseStart(or(N.form("so|t[a-z]").correct(replace("to")).includeIntoReport(),
                           N.correct(insertBefore("to ")))
                        .includeIntoReport());

    // Candidates that may really be nouns ("need help") are rejected by the final return. This
    // covers noun-capable tags, 'advise', and verbs lacking noun tags, unless they carry objects
    // or particles.
    NodePattern couldBeNoun = or(N.potentialPos("NN.*"),
        N.form("advise"),
        verbsMissingNounPosTags)
      .andOr(
        or(N.noDependents("obj|advmod|compound:prt").noDependents("obl", N.pos("NN.*|PRP")),
          N.withHeadRelation("xcomp").withDependent("obj", N.directlyAfterHead().pos("NNS?")),
          N.pos("NN").directlyBefore(N.form("of"))).andNot(unlikelyToBeNoun),
        build.directlyBefore(N.pos("NN.*"))
      );

    // A head parsed as a relative clause of a copula-free root may be misattached, so it is not
    // taken as "Head".
    NodePattern root_vs_relclComp_ambiguity = N.withHead("acl:relcl", ROOT.noDependents("cop"));

    // A "that" subject under a participle right after a noun is likely a misparsed relative
    // clause.
    NodePattern misparsedRelCl = N.withDependent("nsubj.*", N.form("that")).withHead("ccomp", N.pos("VBN").directlyAfter(N.pos("NN.*")));
    // Finds "Head" in four ways: the clausal head, 'try'/'need' with the verb as object, a
    // copula-bearing head directly before the verb, or a preceding verb sibling. Left dependents
    // may only be subjects or adverbs. After the exclusions, three correction branches follow. For
    // transitive heads, "to" goes right after the subject phrase ("told him go" to "told him to
    // go"), optionally plus "that". Intransitive heads get "to" or a gerund, but no gerund after
    // an -ing head. Copular adjectives get "to" ("happy help").
    NodePattern headedPattern = 
      N.afterHead().noDependents(not(N.anyPos().withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|advmod")).beforeHead())
        .noDependents("cop|aux|aux:pass").noDependents(Questions.whPhrase).noDependents("advmod", negation.afterHead())
        .andOr(
          N.withHead("xcomp|ccomp", not(root_vs_relclComp_ambiguity).noPos("NNS").markAs("Head")),
          N.withHead("obj", N.lemma("try|need").markAs("Head")),
          N.directlyAfterHead().withHead(N.withDependent("cop|aux:pass").markAs("Head")),
          N.directlyAfter(N.pos("VB.*").markAs("Head")).withPrevSibling(N.alreadyMarkedAs("Head")))
        .andNot(N.pos("JJ.*"))
        .andNot(N.pos("VBN").directlyAfterHead().withHead(N.lemma("seem")).noDependents("i?obj|obl.*"))
        .andNot(N.withHead("xcomp|ccomp", N.lemma("afraid|remember")).withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
        .andNot(N.withHead("ccomp", N.lemma(objCompSubjectPossibleAmbiguity))
                  .withDependent("nsubj", N.form("I|we|they"))
                  .trace("definitely subjects of ccomp"))
        .andNot(N.pos("VBN").andOr(markedNodeMatches("Head", N.lemma("get")), N.withPrevSibling(N.withHeadRelation("obj"))))
        .andNot(N.withHeadRelation("ccomp").withPrevSibling(or(CommonPatterns.comma, CommonPatterns.colon)))
        .andNot(N.inFormSequence(2, "if", "needs?", "be"))
        .andNot(N.form("be").withHead("[xc]comp", N.lemma("leave").withDependent("obj")))
        .andNot(N.pos("NN.*").withHead("xcomp", N.form("allowed")))
        .andNot(N.directlyAfter(quotations))
        .andNot(WordSeparation.doItYourself)
        .andNot(N.formCaseSensitive("Go"))
        .andNot(misparsedRelCl)
        .andNot(CommonPatterns.repeatedWord((w1, w2) -> true))
        .andNot(capitalizedMiddle)
        .includeIntoReport()
        .andOptionally(N.directlyAfter(N.alreadyMarkedAs("Head").includeIntoReport()))
        .message("Use 'to' with the base verb form after '$Head'")
        .andOr(
          withTransitiveHead.andOr(
                  N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                                            N.beforeHead()
                                              .withPhraseEnd(N.directlyBefore(N.includeIntoReport().correct(insertBefore("to "))))
                                              .andOptionally(
                                                markedNodeMatches("Head", N.lemma(objCompSubjectPossibleAmbiguity))
                                                  .andNot(N.onlyPos("NN"))
                                                  .noForm("it|this|that")
                                                  .withHead(not(negated))
                                                  .includeIntoReport()
                                                  .withPhraseStart(N.correct(insertBefore("that "))))),
          insertTo),
          withIntransitiveHead.and(insertTo).andOr(
          N.withHead(N.pos("VBG")),
          N.correct(inflect("VBG"))
        ),
          N.withHead("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", N.pos("JJ.*").withDependent("cop|aux:pass"))
            .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
            .andNot(negated)
            .andNot(N.withPrevSibling(N.afterHead().withHeadRelation("csubj")))
            .andOptionally(or(N.form("thank|leave").withHead(N.correct(insertAfter(","))),
                              N.withHead(N.form("sorry").correct(insertAfter(",")))))
            .and(insertTo).trace("adjective copula")
      );

    NodePattern discourseLike = N.directlyAfter(N.form("like").withHeadRelation("discourse").directlyBeforeHead())
      .message("Use 'to' with the base verb form after 'like'")
      .correct(insertBefore("to "))
      .trace("discourseLike");
    
    // Both alternatives share the noun check, so a noun-capable word is never reported here.
    return N.pos("VBP?").andOr(headedPattern, discourseLike)
            .andNot(couldBeNoun.trace("couldBeNoun"));
  }

  /**
   * useGerund and the 'possible' branch have no capitalization check of their own, so this outer
   * filter is the one that covers them.
   */
  static NodePattern gerundVsInfinitive() {
    // Mid-sentence capitalized words are never reported.
    return or(useGerund(), useInfinitive()).andNot(capitalizedMiddle);
  }

  /**
   * Reports a third-person or past form after 'to': "to goes" becomes "to go". The verb must head
   * a clause, possibly through a conjunct. It must have no verbal auxiliary, and its 'to' must not
   * follow 'prior' or precede a wh-word or quotation.
   */
  static NodePattern toFinite() {
    // A plural noun parsed as a complement whose 'to' is really a preposition; it reuses the "To"
    // node stored further down the chain.
    NodePattern oblMisparsedAsXcomp =
      N.pos("NNS").withHeadRelation("xcomp")
       .andOr(N.withPrevSibling(N.withHeadRelation("obj")).withOnlyDependents(N.alreadyMarkedAs("To")),
              N.withDependent("compound", N.beforeHead()).withDependent("mark", N.alreadyMarkedAs("To")));
    NodePattern withFrom = N.withDependent("case", N.form("from"));
    // "from X to Y" constructions, where the word after 'to' is the second end of a range and not
    // a verb.
    NodePattern fromToEllipsis =
      or(N.potentialPos("VBN").withHead("advcl", N.pos("VBN").andOr(N.withHead("acl", withFrom), N.withPrevSibling(withFrom))),
        N.withHead("obl|nmod", withFrom));
    // Any later 'mark' after 'to' means the 'to' is not the infinitive marker, so such matches are
    // dropped.
    return N.potentialPos("VB[ZD]").noPotentialPos("VB")
            .and(possiblyConj(N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")))
            .noDependents("cop|aux|aux:pass", N.pos("VB[GN]?"))
            .andNot(capitalizedMiddle)
            .withDependent("mark", N.form("to").beforeHead().markAs("To")
                                      .andNot(N.directlyAfter(N.form("prior")))
                                      .andNot(N.directlyBefore(or(Questions.whWord, quotations))))
            .noDependents("mark", N.after("To"))
            .andNot(N.withHead("advcl", or(N.withDependent(".*", Questions.whPhrase), N.withHeadRelation("acl:relcl"))))
            .andNot(N.potentialPos("NN.*").withHead(N.lemma("ask")))
            .andNot(N.withHead("advcl", N.pos("VB.*")).potentialPos("VBN").directlyBefore(N.pos("JJ.*|NN.*")))
            .andNot(fromToEllipsis)
            .andNot(oblMisparsedAsXcomp)
            .correct(inflect("VB"))
            .message("'to' requires a base verb form");
  }
}
