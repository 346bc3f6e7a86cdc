/*
 * Detects English word-order problems over a dependency tree and proposes reorderings. The
 * problems covered are misplaced frequency and manner adverbs, 'a bit', 'very much' and 'more', a
 * pronoun after a phrasal-verb particle, a subject after its predicate, inverted embedded
 * questions, and top-level questions without inversion. Each rule is a NodePattern chain: earlier
 * steps mark nodes by name ("adverb", "Verb", "Subj", "Pred", "Aux", "Head", "Wh"), and the later
 * custom lambdas read those marks to build correctors. Most correctors are a removal joined with
 * an insertion elsewhere, so a marker must be set earlier in the chain than the lambda that reads
 * it.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.questionMark;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.tree.NodeCorrector.inflect;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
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

/**
 * Holds only static patterns and helpers; the package-level entry points are unexpectedWordOrder,
 * adverbWordOrder, inversion, fixMissingAux and the two pattern fields.
 */
class WordOrder {
/**
 * Matches a wh-word attached to its head as obj, iobj or obl, and marks that head "Head";
 * inversion's embedded rule uses it as one of the alternatives that must supply "Head" for its
 * corrector lambda.
 */
static final NodePattern headlessWhCopulaClause = Questions.whWord.withHead("i?obj|obl", N.markAs("Head"));

/**
 * Fixed user-facing messages; each rule below attaches one of these, or an inline string, through
 * message().
 */
private static final String A_BIT_MSG = "The position of 'a bit' seems incorrect";
private static final String GENERAL_MSG = "The position of the adverb seems incorrect";
private static final String INVERSION_MESSAGE = "In embedded questions, subjects go before verbs";
private static final String INCORRECT_HAVE_QUESTION_MESSAGE = "Using 'have' as the main verb in questions might seem too formal";
private static final String PARTICLE_PRONOUN_MSG = "Pronouns should go between phrasal verb parts";

/**
 * Matches a root sentence ending in a question mark whose first word, or first-phrase dependent,
 * is a wh-item ("Wh"). A subject placed before its head ("Subj") must follow "Wh" as its next
 * sibling or directly after it. That subject must not itself be a wh-phrase, and it is either
 * followed by a non-"be" cop/aux sibling ("Aux") or governed by a non-"have" head that has no aux.
 * Example: "What you did?".
 */
static final NodePattern topLevelInvertedQuestion = ROOT.and(CommonPatterns.withQuestionMark)
  .andOr(CommonPatterns.firstWord.and(Questions.whWord).markAs("Wh"),
         N.withDependent(".*", CommonPatterns.firstPhrase.and(Questions.whPhrase).markAs("Wh")))
  .and(markedNodeMatches("Wh", or(
    N.withNextSibling(N.beforeHead().withHeadRelation("nsubj.*|expl").markAs("Subj")),
    N.directlyBefore(N.beforeHead().withHeadRelation("nsubj.*|expl").markAs("Subj")))))
  .and(markedNodeMatches("Subj", not(Questions.whPhrase)
    .andOr(N.withNextSibling(N.withHeadRelation("cop|aux|aux:pass").noForm("be").markAs("Aux")),
           N.withHead(N.noLemma("have").noDependents("cop|aux|aux:pass")))));

/**
 * Either alternative matching is enough; each carries its own message and corrector.
 */
static NodePattern unexpectedWordOrder() {
  return or(unexpectedSubjectPosition(),
            particleBeforePronounObject());
}

/**
 * Groups every adverb-placement rule; the first five each build their own correctors, and
 * drunkDrive uses a fixed replacement.
 */
static NodePattern adverbWordOrder() {
  return or(adverbPattern(),
            aBit(), veryMuch(), more(),
            adverbBeforeDirectObject(),
            drunkDrive());
}

/**
 * Matches a particle directly before a pronoun object, as in "take off it", while excluding the
 * sequence "take on me".
 */
private static NodePattern particleBeforePronounObject() {
  //"Take it off"
  return N.withHeadRelation("compound:prt")
          .directlyBefore(EnglishTreePatterns.pronounToPlaceBeforeParticle.withHeadRelation("obj"))
          .andNot(N.inFormSequence(1, "take", "on", "me"))
          .message(PARTICLE_PRONOUN_MSG).and((prt, match) -> {
      // directlyBefore guarantees that the next node is the pronoun; the range from particle
      // through pronoun is replaced by the swapped pair, turning "off it" into "it off".
      Node pronoun = prt.neighbor(1);
      return match.withCorrector(replaceNodes(prt, pronoun, pronoun.form() + " " + prt.form()));
    });
}

/**
 * Handles always, seldom, rarely, never, hardly, ever, often, sometimes and usually, each allowed
 * only in some of the start, middle and end positions defined below. Every match is repaired by
 * fixAdverbPosition.
 */
private static NodePattern adverbPattern() {
  // Marks the adverb "adverb"; the before("adverb") and after("adverb") tests in the patterns
  // below resolve against this mark, so it must be set first.
  NodePattern adverb = N.pos("RB").markAs("adverb").includeIntoReport()
          .noDependents("conj|advcl|cc|case|mark")
          .andNot(CommonPatterns.insideQuotes)
          .andNot(beforeSkipping(CommonPatterns.comma, N.form("if").withHead("mark", N.pos("RB.*")))); // "If not required"
  NodePattern subjectAfterAux = N.markAs("subj")
    .withHead("nsubj(:pass|:outer)?|csubj(:pass)?", N.withDependent("cop|aux|aux:pass", N.before("subj")));
  // Requires a secondary auxiliary before the adverb and marks it "SecondAux" so that
  // middlePosition can inspect its spelling.
  NodePattern afterSecondAux = N.withDependent("cop|aux|aux:pass", SubjectVerbAgreement.secondaryAux().before("adverb").markAs("SecondAux"));
  // Adverb before the verb it modifies, with the clause subject after the adverb and not inverted,
  // or a subjectless conjunct verb that has a second auxiliary before the adverb; no wh-phrase or
  // mark may lie between adverb and head.
  NodePattern startPosition = N.beforeHead()
    .withHead("advmod", N.andOr(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.after("adverb").andNot(subjectAfterAux)),
                                N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").withHeadRelation("conj").and(afterSecondAux))
              .noDependents(or(Questions.whPhrase, N.withHeadRelation("mark")).after("adverb").beforeHead()))
    .andNot(N.directlyBefore(or(N.withHeadRelation("advmod"), N.pos("VBG"), CommonPatterns.colon))); // "Habitually, becoming directly"
  NodePattern beforeIn = N.directlyBefore(N.lemma("in")); // ever in my life...
  NodePattern beforeTo = N.directlyBefore(N.lemma("to").withHead("mark", N.withHeadRelation("[xc]comp"))); // "ever to have done"
  NodePattern beforeEnough = N.directlyBefore(N.form("enough"));
  NodePattern afterHead = N.afterHead();
  // Scans every node of the tree for another token with the same spelling that follows its own
  // head; cost grows with sentence length on each check.
  NodePattern repeatedUsage = custom(adv -> adv.tree().nodes().stream().anyMatch(n -> n != adv && n.form().equals(adv.form()) && afterHead.matches(n)));
  // True when the head's phrase ends right at the adverb and a non-punctuation token follows, so
  // the adverb may belong to the following material instead.
  NodePattern advAttachingAmbiguity = N.withPhraseEnd(N.alreadyMarkedAs("adverb").directlyBefore(not(N.withHeadRelation("punct"))));
  // Detects a second clause after the adverb (a "so" clause, a parataxis adverb right after it, or
  // a conjoined clause with a coordinator) where the end position is a normal reading.
  NodePattern secondClauseAfter = N.withHead("advmod", or(N.withDependent("parataxis|advcl", N.withDependent("advmod|mark", N.form("so")).after("adverb")),
                                                          N.withDependent("parataxis", N.withDependent("advmod", N.directlyAfter("adverb"))),
                                                          N.withDependent("conj", EnglishTreePatterns.verbalClause.withDependent("cc").after("adverb"))));
  // "It is clear to me that never had I seen anything so beautiful"; "... and apparently never was shown a convincing proof"
  NodePattern clausalComplement = N.withHead("advmod", N.lemma("be").withDependent("[xc]comp", EnglishTreePatterns.withToMark.after("adverb")));
  // Adverb after a verb that has a subject, where the verb is not an expletive construction, not
  // "say" and not ambiguous. The adverb must not repeat, must have no advmod of its own, and must
  // have no preceding comma dependent.
  NodePattern endPosition = N.withHead("advmod", N.before("adverb").markAs("AdvHead")
      .andNot(EnglishTreePatterns.withSyntacticExpletive()) // "it just happens often"
      .noLemma("say") // "apparently often said"
      .andNot(advAttachingAmbiguity) // "happens precisely everywhere where..."
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")) // "as he often said"
    .andNot(repeatedUsage) // "and words that rarely..., rarely fulfill" 
    .noDependents("advmod")
    .noDependents("punct", CommonPatterns.comma.before("adverb")); // "The real eyesore, however"
  // Adverb before its head with the subject before it and an auxiliary after a secondary
  // auxiliary, e.g. "has been always". It is excluded after "not" modifiers, after
  // "would/might/may have", and when the second auxiliary is a contraction such as "'s".
  NodePattern middlePosition = N.withHead("advmod", N.after("adverb")
    .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.before("adverb"))
    .withDependent("cop|aux|aux:pass").noDependents("advmod", N.lemma("not"))
    .andNot(N.pos("RB").noDependents("aux.*"))
    .and(afterSecondAux.andNot(N.withDependent("aux", N.form("would|might|may").directlyBefore(N.lemma("have"))))
                       .andNot(markedNodeMatches("SecondAux", EnglishTreePatterns.startsWithApostrophe)))
  );
  NodePattern beforeBe = N.withHead(N.withDependent("cop|aux|aux:pass", N.form("be|being").after("adverb"))); // "It is always silence"
  NodePattern beforeComma = N.directlyBefore(CommonPatterns.comma); // "It’s absolutely, fundamentally monolingual"
  NodePattern negated = N.withHead(EnglishTreePatterns.negated);

  // Lets a following obl dependent of the adverb block "often", so "often next year" is not moved.
  NodePattern beforeDependentObl = N.withDependent("obl", N.afterHead()); // "always a member" or "often next year", but not "always in a year"

  // Branches by spelling, and each branch lists which positions count. "Always" and "seldom" count
  // at the end only when the clause is negated, "rarely" in start position not before a comma,
  // "ever" only at the start, and "often", "sometimes" and "usually" never at the start.
  return adverb.andOr(
                  N.form("always|seldom").andNot(beforeBe)
                    .andNot(N.form("always").withNextSiblingIncludingOtherSide(N.withHeadRelation("conj").afterHead()
                                                                                .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                                                                                .withDependent("cc", N.form("but|or"))
                                                                                .withDependent("advmod"))) // always have..., but never
                    .andNot(CommonPatterns.phraseEndsWithComma.withDependent("advmod"))
                    .andOr(startPosition, middlePosition, endPosition.and(negated)),
                  N.form("rarely").andNot(beforeBe).andNot(beforeEnough).andOr(startPosition.andNot(beforeComma), middlePosition,
                                                                               endPosition.andNot(secondClauseAfter).andNot(clausalComplement).andNot(CommonPatterns.lastWord)),
                  N.form("never").andNot(beforeIn).andNot(beforeTo).andNot(N.directlyAfter(N.form("so")))
                    .andNot(N.inFormSequence(0, "never", "you", "mind")) // never you mind what I said
                    .andOr(startPosition, middlePosition, endPosition),
                  N.form("hardly").andNot(N.directlyBefore(N.form("a|any.*")))
                    .andNot(N.withHead(N.withDependent("advcl")))
                    .andNot(N.withHead(N.withDependent("aux", N.pos("MD"))))
                    .andNot(N.withHead(negated))
                    .andNot(N.withHead(N.lemma("speak").withDependent("obl", N.withDependent("case", N.form("of")))))
                    .andOr(startPosition, middlePosition, endPosition),
                  //TODO linked ever ... since
                  //TODO ever +  ... wh-word
                  N.form("ever").andNot(N.directlyBefore(N.lemma("since"))).andNot(N.directlyAfter(Questions.whWord)).and(startPosition),
                  N.form("often").andNot(beforeEnough).andNot(negated).andNot(beforeIn).andNot(N.directlyAfter(N.form("more")))
                    .andOr(middlePosition, endPosition.andNot(clausalComplement).andNot(CommonPatterns.lastWord))
                    .andNot(secondClauseAfter).andNot(beforeDependentObl),
                  N.form("sometimes").andNot(negated) // "it has sometimes been the case, sometimes there is no point"
                    .andOr(middlePosition, endPosition.withNextSibling(N.withHeadRelation("advcl|xcomp|obl"))),
                  // TODO reduce false alerts, then treat "usually" the same as sometimes above
                  N.form("usually").andNot(beforeTo) // "a cuisine that usually has sugar in it"
                    .andOr(middlePosition, endPosition))
          .andNot(N.withHead(EnglishTreePatterns.severalSubjects)) // "In the past, sometimes I..."
          .message(GENERAL_MSG)
          .and(fixAdverbPosition());
  // TODO handle REALLY + verb (adverb)
}

/**
 * Rewrites "drunk drive" as "drive drunk". In both alternatives the drive verb is the node right
 * after "drunk", so the corrector empties "drunk" and inserts " drunk" after neighbor(1).
 */
private static NodePattern drunkDrive() {
  return N.form("drunk").andOr(
    N.directlyBeforeHead().withHead("advmod|amod", EnglishTreePatterns.clause.lemma("drive").markAs("Drive")),
    ROOT.withDependent("advcl", N.lemma("drive").directlyAfterHead().markAs("Drive"))
  ).message("Did you mean '$Drive drunk'?").correct(replace("").join(insertAfter(neighbor(1), " drunk")));
}

/**
 * Matches "a bit" followed by a word that is not comparative, gerund or plain adjective (or is
 * "other"), inside the phrase of an object that comes after "bit" and whose head verb comes before
 * it.
 */
private static NodePattern aBit() {
  //"Drive a bit carefully", "Move it a bit further", "Turn a bit to the left"
  return EnglishTreePatterns.aBit
    .markAs("Bit")
    .reportEverythingTouched()
    .directlyBefore(
      or(N.noPos("JJR.*|RBR.*|VBG|JJ"), N.form("other"))
        .inPhrase(N.after("Bit").withHead("obj", N.before("Bit")).markAs("Obj")))
    .andNot(N.withHead("compound", N.potentialLemma("mask")))  // "Turn a bit mask" - no way
    .message(A_BIT_MSG)
    .and((bit, match) -> {
      // Takes the preceding node as the article; requireNonNull throws if "bit" has no
      // predecessor.
      Node a = Objects.requireNonNull(bit.prevNode());
      // If the phrase of "bit" starts before the article, moving only "a bit" would strand its
      // modifiers, so null is returned instead of a match.
      if (bit.phraseStart().isBefore(a)) return null;
      NodeCorrector remove = replaceNodes(a, bit, "");
      NodeCorrector insert = insertAfter(match.getMarkedNode("Obj").phraseEnd(), " " + a.form() + " " + bit.form());
      // Two alternative corrections: move "a bit" after the object phrase end, or keep it and
      // insert " of" ("a bit of cake").
      return match.withCorrector(insert.join(remove)).withCorrector(insertAfter(bit, " of"));
    });
}

/**
 * Anchors on "much" (index 1 of the sequence), so neighbor(-1) is "very". The two words are
 * removed and " very much" is inserted after the object marked "Object", which is either modified
 * by "much" or is its next sibling.
 */
private static NodePattern veryMuch() {
  return N.inFormSequence(1, "very", "much").reportEverythingTouched()
          .andOr(
                  N.beforeHead().withHead("amod|advmod", N.withHeadRelation("obj").markAs("Object")),
                  N.afterHead().withNextSibling(N.withHeadRelation("obj").markAs("Object")))
          .correct(replaceNodes(neighbor(-1), anchor(), "").join(insertAfter(marked("Object"), " very much")))
          .message("Consider placing 'very much' after the direct object");
}

/**
 * Handles "more" after its head. In a negative clause it becomes "anymore", or, with a negation
 * that has no aux, "more" is dropped and the negation becomes "no longer". Before a multi-syllable
 * adjective it is moved in front of it: "is beautiful more" becomes "is more beautiful".
 */
private static NodePattern more() {
  //"I need more help", "We need to talk anymore"...
  NodePattern suggestMovingMore = N.pos("JJ")
    .andNot(custom(node -> ComparativeSuperlative.hasSingleSyllable(node.lowForm())))
    .correct(
      replace(marked("More"), "")
        .join(insertBefore("more ")));
  // "more" may have no dependents except "right" directly before its head, and must not be the
  // last token.
  return N.form("more").markAs("More").afterHead().withHead("advmod|xcomp",
    N.withDependent("cop|aux|aux:pass").andOr(
      NegativePhrases.negativeClause
        .andOptionally(N.withDependent("aux").and(suggestMovingMore))
        .correct(replace(marked("More"), "anymore"))
        .andOptionally(EnglishTreePatterns.negated.noDependents("aux")
          .correct(replace(marked("More"), "")
            .join(replace(marked("Negation"), "no longer")))),
      suggestMovingMore)
  ).withOnlyDependents(N.form("right").directlyBeforeHead()).andNot(CommonPatterns.lastToken)
    .message("The position of 'more' seems incorrect");
}

/**
 * Finds an adverb standing between a verb and its direct object. Each adverb family picks where to
 * move: before the verb or after its first auxiliary (fixAdverbPosition), after the object phrase,
 * or before the subject.
 */
private static NodePattern adverbBeforeDirectObject() {
  //"The movie inspired them greatly", "He spoke loudly"...

  NodePattern frequencyAdverb = Semantics.frequencyAdverb
    .andNot(N.inFormSequence(0, "always", "the", "truth|same")) //would be a bit formal
    .andNot(N.form("always").withHead("advmod", N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"))) // "He always secures the items"
    .and(fixAdverbPosition());
  // Certainty adverbs always use the verb-side move.
  NodePattern certaintyAdverb = N.form("definitely|surely|probably|certainly|possibly|already")
    .and(fixAdverbPosition());
  // For "later", "once" and "yet" the whole phrase up to its end is reported and moved after the
  // object phrase.
  NodePattern timePointsOverriding = N.form("later|once|yet")
    .withPhraseEnd(N.markAs("Phrase End"))
    .reportRangeTo("Phrase End")
    .and(placeAdverbAfterObjectPhrase());
  NodePattern timePoints = Semantics.timePoints.and(placeAdverbAfterObjectPhrase()).andOptionally(placeAdverbBeforeSubject()); // "I will ask him tomorrow", "Tomorrow I will ask him"
  // "now" attached to a verb with a subject also gets the verb-side fix, and in every case the
  // after-object fix is offered.
  NodePattern now = N.form("now").andOptionally(N.withHead("advmod", N.withDependent("nsubj")).and(fixAdverbPosition())).and(placeAdverbAfterObjectPhrase());
  // Anchors on "ever" of "hardly ever" and reports from the phrase start, so both words are
  // highlighted.
  NodePattern hardlyEver = N.inFormSequence(1, "hardly", "ever")
    .withPhraseStart(N.markAs("Start")).reportRangeTo("Start")
    .and(fixAdverbPosition());
  // An adverb with its own modifier, or with an "every" determiner, is moved as a whole phrase
  // after the object.
  NodePattern modifiedAdverb = N.noDependents("case") // to avoid "Over time" and the like
    .andOr(
      N.withDependent("amod|advmod", not(N.directlyAfter(PUNCT))), // "More rebellious gun", "more funny![exclamation]"
      N.withDependent("det", N.form("every")) // synchronously moved every module
    ).withPhraseStart(N.markAs("Start")).reportRangeTo("Start")
    .and(placeAdverbAfterObjectPhrase());
  // "even" is moved toward the verb, not after the object.
  NodePattern even = N.form("even")
    .and(fixAdverbPosition());
  // TODO Separate treatment of special types
  NodePattern general = N.form(".{3,}ly")
    .noForm("literally") // "I literally my own CPU" 
    .anyPos()
    .andNot(CommonPatterns.capitalizedMiddle)
    .andNot(N.directlyBefore(N.form("any.*"))) //"Well anyway"
    // Make sure we don't consider cases where -ly word is better tagged as nominal
    .andOptionally(N.withNextSibling(N.directlyAfter("Adv").pos("NNS?")) // "He cooperated daily relations"
      .and(AdverbAdjectiveConfusion.fixClauseAdvToAdj)) // ... reporting, fixing
    .andOptionally(fixAdverbPosition().andNot(N.form("seriously").withHead("advmod", N.lemma("take"))))
    .andOptionally(N.withNextSibling(N.noDependents("nmod", N.withDependent("case"))) // no prepositional obj
      .and(placeAdverbAfterObjectPhrase())); // TODO this may cause a SO
  //TODO adjustment phrases (much more technical -ly...)
  //TODO zero adverb preference (obviously, likely...)
  NodePattern simpleObject = CommonPatterns.letterWord
    .withHeadRelation("obj")
    .withPhraseEnd(N.markAs("ObjectEnd"))
    .noDependents("punct") // "You to stop everything" - awkward construction
    .noDependents("case", N.beforeHead()) // "behaviour towards me"
    .andNot(EnglishTreePatterns.clause)
    .andNot(possiblySkipDown("nmod", N.withDependent("(advcl|acl):relcl|acl|appos|conj").afterHead()))
    .andNot(N.withDependent("amod").withDependent("det", N.form("the"))); // "The quick loved it"
  // Marks the governing verb "Verb"; placeAdverbAfterObjectPhrase and placeAdverbBeforeSubject
  // look this mark up and return null without it.
  NodePattern verbalHead = EnglishTreePatterns.verbalClause.markAs("Verb").noDependents("aux:pass");
  // Excludes objects whose adjective has a "rather than" conjunct, where the object phrase is a
  // contrast.
  NodePattern withRatherThanAmod = N.withDependent("amod", N.withDependent("conj", N.withDependent("cc", N.inFormSequence(0, "rather", "than"))));
  // Three shapes: an adverb or time noun on the verb followed by a simple object, a time point
  // misattached as a compound of a determiner-less object, and "even" attached to a determined
  // object. after("Verb") then keeps only adverbs placed after the verb.
  return or(
    N.markAs("Adv")
      .withHead("advmod|obl:tmod", verbalHead.noDependents("parataxis", N.after("Adv")))
      .withNextSibling(simpleObject.andNot(withRatherThanAmod))
      .andOr(hardlyEver, modifiedAdverb, frequencyAdverb, certaintyAdverb, now, timePointsOverriding, timePoints, general, even),
    N.withHead("compound", simpleObject.noDependents("det").withHead(verbalHead)).and(timePoints),
    N.withHead("advmod", simpleObject.noPos("RP").withDependent("det").withHead(verbalHead.noDependents("aux", N.pos("MD")).andNot(EnglishTreePatterns.withToMark))).and(even) // "Drive somewhat carefully"
  ).after("Verb").includeIntoReport()
    .message("An adverb may not occur between a verb and its direct object");
}

/**
 * Moves the adverb phrase before the second cop/aux of its predicate, or, with fewer than two,
 * before the predicate's first case/compound/det dependent or the predicate itself. Example: "has
 * been always late" becomes "has always been late", and "has eaten often" becomes "has often
 * eaten".
 */
private static NodePattern fixAdverbPosition() {
  return custom((adverb, match) -> {
    // requireNonNull throws if the adverb is the tree root.
    Node predicate = Objects.requireNonNull(adverb.head());
    // An adverb attached to an object noun is placed relative to the verb governing that object.
    if (predicate.hasHeadRelation("obj")) // "To feed pets often"
      predicate = Objects.requireNonNull(predicate.head());
    // A predicate that starts with an apostrophe, such as a contraction, gets no correction.
    if (EnglishTreePatterns.startsWithApostrophe.matches(predicate)) return null; // someone's been seriously lying
    // if aux/cop exist, the first one on the right goes before the adverb even if neither is directly related to the adverb
    Node target = EnglishTreePatterns.copAuxDependents(predicate).skip(1).findFirst()
                                                     .orElse(predicate.findDependents("case|compound|det").stream().findFirst().orElse(predicate));
    // If the adverb would land where it already is, null is returned instead of a correction.
    if (target == adverb.nextNode()) return null;
    if (predicate.isBefore(adverb) && predicate.nextUntil(adverb).anyMatch(CommonPatterns.ellipsis::matches))
      // "I was going to spray foam insulation ... into small places, but that started to go badly"
      // TODO treat as highlight adverb, but consider like the dash itself when there are dashes
      return null;
    // The whole adverb phrase is deleted and reinserted with commas stripped and a lowercased
    // first letter, so a sentence-initial "Usually," reads correctly mid-clause.
    NodeCorrector remove = replaceNodes(adverb.phraseStart(), adverb.phraseEnd(), "");
    String adverbPhraseNoComma = adverb.phraseText().replaceAll(",", "");
    NodeCorrector insert = insertBefore(target, StringTools.lowercaseFirstChar(adverbPhraseNoComma) + " ");
    return match.withCorrector(insert.join(remove));
  });
}

/**
 * Matches a predicate with an obl "at a time", which is treated as a parse error rather than a
 * real adverbial.
 */
private static final NodePattern withNmodMisparsedAsObl = N.withDependent("obl", N.inFormSequence(2, "at", "a", "time"));

/**
 * Moves the adverb phrase to just after the phrase end of the single obj dependent of the "Verb"
 * mark; without the mark or the object it returns null.
 */
private static NodePattern placeAdverbAfterObjectPhrase() {
  return custom((adverb, match) -> {
    Node predicate = match.findMarkedNode("Verb");
    if (predicate == null) return null;
    Node object = predicate.findSingleDependent("obj");
    if (object == null) return null;
    // Returns the match without a corrector, so the problem is still reported but no rewrite is
    // offered.
    if (withNmodMisparsedAsObl.matches(predicate)) return match; // "They are able to keep up at a time"
    NodeCorrector remove = replaceNodes(adverb.phraseStart(), adverb.phraseEnd(), "");
    NodeCorrector insert = insertAfter(object.phraseEnd(), StringTools.lowercaseFirstChar(" " + adverb.phraseText()));
    return match.withCorrector(insert.join(remove));
  });
}

/**
 * Alternative placement: moves the adverb phrase in front of the phrase start of the "Verb" node's
 * nsubj, returning null when either is absent.
 */
private static NodePattern placeAdverbBeforeSubject() {
  return custom((adverb, match) -> {
    Node predicate = match.findMarkedNode("Verb");
    if (predicate == null) return null;
    Node subject = predicate.findSingleDependent("nsubj");
    if (subject == null) return null;
    NodeCorrector remove = replaceNodes(adverb.phraseStart(), adverb.phraseEnd(), "");
    NodeCorrector insert = insertBefore(subject.phraseStart(), StringTools.lowercaseFirstChar(adverb.phraseText() + " "));
    return match.withCorrector(insert.join(remove));
  });
}

/**
 * Two cases of a subject after its predicate: an adjective with a preceding copula and a trailing
 * subject ("was important the meeting"), and "exist" without an expletive. Both are skipped when
 * the predicate is a conjunct.
 */
private static NodePattern unexpectedSubjectPosition() {
  //TODO there is no police
  //"This was already been present there.", "There was did have a policeman"
  NodePattern subjAfterAdjectivePredicate = EnglishTreePatterns.adjInPredicativePosition
    .markAs("Pred")
    .withDependent("cop", N.beforeHead())
    .withDependent("nsubj",
                   N.anyPos().noDependents("conj").afterHead().andNot(EnglishTreePatterns.unlikelyToBeNoun).markAs("Subj")
                     .and(placeSubjectBeforePredicate())
    ).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", not(N.alreadyMarkedAs("Subj")));

  // For "exist" the base fix inserts "there " before it; when the trailing subject has no relative
  // clause, moving the subject in front is also offered.
  NodePattern subjAfterExist = N.lemma("exist").markAs("Pred").noDependents("expl")
    .andNot(N.directlyAfter(EnglishTreePatterns.tHere)) // "At the top of the tree there exists..."
    .correct(insertBefore("there "))
    .withDependent("nsubj", N.anyPos().afterHead()
      .andOptionally(
        N.noDependents("acl:relcl").noDependents("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N.withDependent("acl:relcl"))
          .and(placeSubjectBeforePredicate())));
  // noHeadRelation("conj") applies to both alternatives, keeping conjuncts out.
  return or(subjAfterAdjectivePredicate, subjAfterExist).noHeadRelation("conj")
                                                          .message("Unexpected word order");
}

/**
 * Requires a "Pred" mark; getMarkedNode is used, so the enclosing pattern must set it.
 */
private static NodePattern placeSubjectBeforePredicate() {
  return custom((subj, match) -> {
    Node predicate = match.getMarkedNode("Pred");
    NodeCorrector removeSubject = replaceNodes(subj.phraseStart(), subj.phraseEnd(), "");

    // If the predicate is itself a question, the subject goes right before it; otherwise it goes
    // before the first cop/aux, as in "was important the meeting" → "the meeting was important".
    Node anchor = Questions.question.matches(predicate) ? predicate :
                  predicate.findDependents("cop|aux|aux:pass").stream().findFirst().orElse(predicate);

    NodeCorrector insertSubjectBeforePredicate = insertBefore(anchor, StringTools.lowercaseFirstChar(subj.phraseText() + " "));
    return match.withCorrector(insertSubjectBeforePredicate.join(removeSubject));
  });
}

//"took place", "you release"
static NodePattern fixMissingAux() {
  // Inserts a missing "be" or "do" before the subject phrase of an uninverted question; it
  // requires a "Subj" mark and reads an optional "Wh".
  return custom((predicate, match) -> {
    Node subj = match.getMarkedNode("Subj");
    Node subjStart = subj.phraseStart();
    Node wh = match.findMarkedNode("Wh");
    // The wh-word is highlighted only when none of its dependents follow it; otherwise the subject
    // is reported.
    boolean highlightWh = wh == null ? false : wh.allDependents().stream().noneMatch(n -> n.isAfter(wh));
    // Progressive predicate: a matching "be" form is inserted, e.g. "What you doing?" → "What are
    // you doing?".
    if (predicate.hasPos("VBG")) {
      // Generate be-form for present participle
      String beForm = VerbInflectionNumber.from(predicate, subj).past(false).inflectBe();
      return match.withCorrector(insertBefore(subjStart, beForm + " "))
        .withReportedNode(highlightWh ? wh : subj);
    }
    // Non-present participle form
    NodeCorrector corrector = insertBefore(subjStart, VerbInflectionNumber.from(predicate, subj).past(false).inflectDo() + " ");
    // The "VBP?" regex covers VB and VBP; other forms are reset to base, e.g. "What you did?" →
    // "What did you do?".
    if (!predicate.hasPos("VBP?")) {
      // VB and VBP forms are kept as they are
      corrector = corrector.join(inflect(predicate, "VB.*", "VB"));
    }
    return match.withCorrector(corrector).withReportedNode(highlightWh ? wh : subj);
  });
}

static NodePattern inversion() {
  NodePattern possiblyIntro = EnglishTreePatterns.imperativeVB.withHeadRelation("root|acl").trace("possiblyIntro: listen, what did I say to you?");
  // Marks the final "?" either as the phrase end itself or as the token right after the phrase
  // end.
  NodePattern withQuestionMark = N.withPhraseEnd(or(questionMark.markAs("QuestionMark"), N.directlyBefore(questionMark.markAs("QuestionMark"))));
  // The question phrase must start at a comma or right after one; both comma and "?" are marked so
  // the corrector can rewrite them.
  NodePattern commaDelimitedQuestion = withQuestionMark
    .and(N.withPhraseStart(or(comma.markAs("Comma"), N.directlyAfter(comma.markAs("Comma")))))
    .reportEverythingTouched();
  //"Know what I mean?"
  NodePattern embedded = Questions.question.markAs("Predicate")
    .withDependent("cop|aux|aux:pass", N.markAs("Aux").reportRangeTo("Predicate"))
    .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", N.after("Aux").andNot(Questions.whPhrase).markAs("Subj"))
    .andOr(headlessWhCopulaClause,
           Questions.whWord.withHead("ccomp", N.markAs("Head").andNot(withQuestionMark)), // "And what I also remember is ..." (spelled correctly because we cannot write ccomp-sub for "what")
           N.after("Subj").withDependent(".*", Questions.whPhrase.markAs("WhPhrase"))
             .and(markedNodeMatches("Aux", N.beforeHead()))
             .andOr(possiblyConj(N.afterHead().withHead("acl|ccomp", N.anyPos().markAs("Head"))
                       .andNot(Commas.commaStartingPhrase.withHead(possiblyIntro))),  //"...which had been used in Leo's Act, and for what reason."
                    N.withHead("parataxis", N.lemma("understand").withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").markAs("Head"))
                     .andNot(beforeSkipping(comma, N.withHead("cop|aux|aux:pass", withQuestionMark.alreadyMarkedAs("Head"))))
                     .andNot(possiblySkipUp("parataxis", N.withDependent("punct", N.before("Aux"))))))
    .andOptionally(commaDelimitedQuestion.trace("commaDelimitedQuestion"))
    .andOptionally(N.withPhraseStart(skipForward(comma, CommonPatterns.capitalized.markAs("ToLower"))))
    .and((predicate, match) -> {
      // Collects the nodes between the head and the predicate in either order; quotation marks or
      // a colon there indicate direct speech, and null is returned.
      Node head = match.getMarkedNode("Head");
      StreamEx<Node> between = (head.isBefore(predicate) ? head : predicate).nextUntil(head.isBefore(predicate) ? predicate : head);
      if (between.anyMatch(n -> EnglishTreePatterns.quotations.matches(n) || n.hasForm(":"))) return null;
      Node aux = match.getMarkedNode("Aux");
      Node next = aux.nextNode();
      // A negation right after the auxiliary is treated as part of it, so removal covers both
      // "does not".
      boolean negated = EnglishTreePatterns.negation.matches(next);
      Node comma = match.findMarkedNode("Comma");
      Node questionMark = match.findMarkedNode("QuestionMark");
      Node toLower = match.findMarkedNode("ToLower");
      NodeCorrector removeAux = replaceNodes(aux, negated ? next : aux, "");
      NodeCorrector questionMarkToPeriod = questionMark != null ? replace(questionMark, ".") : null;
      NodeCorrector removeComma = comma != null ? replace(comma, "") : null;
      NodeCorrector fixCase = toLower == null ? null : CommonPatterns.lowercaseNode(toLower);
      // Reports the aux, the negation if present, and the predicate.
      match = match.withReportedNodes(aux, negated ? next : null, predicate);
      // Un-negated "do" is dropped instead of moved, and its tense passes to the verb: "does"
      // gives VBZ, "do" gives VBP, anything else VBD. Example: "what does he want?" → "what he
      // wants."
      if (aux.hasLemma("do") && !negated) {
        // For a comma-set question an extra alternative keeps it as a direct question: the comma
        // becomes a colon and the next word is capitalized.
        if (commaDelimitedQuestion.matches(predicate) && comma != null) {
          match = match.withCorrector(replace(comma, ":").join(CommonPatterns.capitalizeNode(comma.nextNode())));
        }

        match = match.withReportedNodes(aux.prevNode());
        // The predicate is retagged on its own; only a base-form verb is inflected, others are
        // left as written.
        if (predicate.tagIndependently().hasPos("VB")) {
          // "We did talk about it"
          String targetPos = aux.hasForm("does") ? "VBZ" : aux.hasForm("do") ? "VBP" : "VBD";
          return match.withCorrector(removeAux
                                       .join(inflect(predicate, "VB.*", targetPos))
                                       .join(removeComma)
                                       .join(fixCase)
                                       .join(questionMarkToPeriod));
        } else {
          return match.withCorrector(removeAux
                                       .join(removeComma)
                                       .join(fixCase)
                                       .join(questionMarkToPeriod));
        }
      }
      // Any other auxiliary moves to right after the subject phrase, with one corrector per
      // spelling from prepareAuxMovement (e.g. contracted and full forms).
      Node subjEnd = match.getMarkedNode("Subj").phraseEnd();
      return match.withCorrectors(prepareAuxMovement(aux).stream().map(a ->
                                    removeAux.join(insertAfter(subjEnd, " " + a)).join(removeComma).join(questionMarkToPeriod)
                                  ).toList());
    }).message(INVERSION_MESSAGE);

  // "Stay here will you?"
  NodePattern topLevel = topLevelInvertedQuestion.and(markedNodeMatches("Wh", N.noDependents("cop|aux|aux:pass")))
    .message("In top-level questions, the verb should be placed before the subject")
    .andOr(
      N.noDependents("cop|aux|aux:pass")
        .andNot(N.alreadyMarkedAs("Wh"))
        .and(fixMissingAux())
        .trace("missing aux"),
      custom((predicate, match) -> {
        // Handles an auxiliary placed after the subject, as in "What you will do?", by moving it,
        // plus any following negation, before the subject.
        Node subjStart = match.getMarkedNode("Subj").phraseStart();
        Node aux = match.findMarkedNode("Aux");
        if (aux == null) return null;
        //"Anna will have arrived"
        Node next = aux.nextNode();
        NodeCorrector removeAux = replaceNodes(aux, EnglishTreePatterns.negation.matches(next) ? next : aux, "");
        return match.withCorrectors(prepareAuxMovement(aux).stream().map(a -> removeAux.join(insertBefore(subjStart, a + " "))).toList());
      }).trace("misplaced aux")
    );

  // Matches root "have" in a question with no auxiliary and no preceding "if". The subject must
  // not be a wh-word and must either sit right after the first word ("Have you a pen?") or follow
  // a wh-word before the verb.
  NodePattern incorrectHaveQuestion = ROOT
    .lemma("have")
    .and(withQuestionMark)
    .noDependents("mark", N.form("if").beforeHead()) // "if you happened to have"
    .noDependents("aux") // "have had"
    .noDependents("ccomp", N.pos("VBD")) //"have been has"? - a reported question 
    .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl|iobj", N.noPos("W.*").markAs("Subj"))
    .andOr(
      CommonPatterns.firstWord.directlyBefore(N.alreadyMarkedAs("Subj")),
      N.withDependent(".*", Questions.whWord.beforeHead().noDependents("case").markAs("Question Word"))
    ) // ...|listen, what have we got?
    .andNot(N.withDependent("obj", N.withDependent("det", N.form("no")))) // "anywhere without access"
    .message(INCORRECT_HAVE_QUESTION_MESSAGE)
    .and((have, match) -> {
      Node subj = match.getMarkedNode("Subj");
      // The "do" form agrees with "have" and the subject, e.g. "has" with "he" gives "does".
      String auxVerb = VerbInflectionNumber.inflectDo(have, subj);
      Node questionWord = match.findMarkedNode("Question Word");
      // Without a question word two alternatives are offered: "Do you have a pen?" and "Have you
      // got a pen?".
      if (questionWord == null) {
        //"The earth does it?", "You do it?"
        return match
          .withCorrector(replace(have, auxVerb).join(insertAfter(subj, " have")))
          .withCorrector(insertAfter(subj, " got"));
      }
      else {
        //"who do they have?", "what do they have?"
        return match.withCorrector(insertAfter(questionWord, " " + auxVerb).join(replace(have, "have")));
      }
    });

  // Each alternative sets its own message, so the reported text depends on which one matched.
  return or(embedded, topLevel, incorrectHaveQuestion);
}

/**
 * Returns the text variants to reinsert when moving an auxiliary. With a following negation there
 * is a single string cut from the sentence text between the two tokens' offsets, which keeps the
 * original spacing, e.g. "will not".
 */
private static List<String> prepareAuxMovement(Node aux) {
  // a following negation moves together with the auxiliary
  if (EnglishTreePatterns.negation.matches(aux.nextNode())) {
    return List.of(aux.tree().text().substring(aux.startOffset(), aux.neighbor(1).endOffset()));
  }
  // Without negation, the alternatives come from the contraction handling, one per spelling of the
  // auxiliary.
  return ToggleContraction.decontractVerb(aux);
}
}
