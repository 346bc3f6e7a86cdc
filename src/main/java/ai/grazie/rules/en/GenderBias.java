/*
 * Builds English grammar rules, as tree patterns with correctors, that flag gender-biased wording:
 * generic he/she pronouns, gendered expressions from a word list, and Miss/Mrs before a name. For
 * pronouns, pronounBias anchors on the first candidate pronoun in a sentence and gathers the later
 * ones. Each pronoun's antecedent candidates come from possibleAntecedents, which walks up the
 * dependency tree. The pronoun-to-targets map is closed transitively, and pronouns allowed by
 * isGenderedPronounAllowed are pruned with a fixed-point loop. The survivors get they, she-or-he,
 * he-or-she and sometimes "one" corrections.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseReplacement;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.EntryStream;
import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * All rules are static and stateless; the pattern fields are shared by the pronoun, expression and
 * honorific rules.
 */
class GenderBias {
  private static final NodePattern reflexivePronoun = N.form("himself|herself");
  private static final NodePattern malePronoun = N.form("he|him|his|himself");
  private static final NodePattern femalePronoun = N.form("she|her|herself");
  /**
   * Matches a pronoun that is one half of a mixed-gender pair, joined by conj or by a slash on
   * either side, as in "he or she" or "his/her". It also matches the "he" ending a three-token s,
   * slash-or-parenthesis, he sequence written without spaces.
   */
  private static final NodePattern neutralizedPronoun = or(or(
                                                               N.withDependent("conj", N.markAs("Another")),
                                                               N.withHead("conj", N.markAs("Another")),
                                                               N.directlyBefore(N.form("/").directlyBefore(N.markAs("Another"))),
                                                               N.directlyAfter(N.form("/").directlyAfter(N.markAs("Another"))))
    .andOr(malePronoun.and(NodePattern.markedNodeMatches("Another", femalePronoun)),
           femalePronoun.and(NodePattern.markedNodeMatches("Another", malePronoun))),
                                                          N.inFormSequence(2, "s", "[/)]", "he").directlyAfter(N.noSpaceAround()));
  /**
   * Heads of clauses that read as general statements: conditional or purpose markers, habitual
   * lemmas, "must", copular nouns, relative clauses, "have to" and "let us". It is used only to
   * stop "a <human>" arguments of such clauses from counting as specific people.
   */
  private static final NodePattern generalStatement = or(Semantics.generalTruth,
                                                         N.withDependent("mark", N.form("if|when|where|whether|to|while|whilst|because|since")),
                                                         N.lemma("earn|grow|bear|know|learn|become|try|have|change|transform"),
                                                         N.withDependent("aux", N.form("must")),
                                                         N.pos("NN").withDependent("cop"),
                                                         N.withHeadRelation("acl:relcl"),
                                                         N.pos("VB").withHead("xcomp", N.lemma("have")),
                                                         N.inPhrase(or(EnglishTreePatterns.letUs, EnglishTreePatterns.letS)));
  /**
   * Nouns that likely name one particular person: proper nouns, words capitalized mid-sentence,
   * gendered nouns and kin terms, and "this/that" plus a kin term. Also "a" plus a human-like noun
   * outside a general statement, and arguments of past-tense verbs without each/every. A subject
   * before its head whose clause has a later "he" subject also counts. Geo-political and location
   * entities are excluded.
   */
  private static final NodePattern specificAntecedent = or(CommonPatterns.capitalizedMiddle,
                                                           N.beforeHead().markAs("Antecedent").withHead(N.withDependent("nsubj.*", N.after("Antecedent").form("he"))),
                                                           N.pos("NNP"),
                                                           N.pos("NN").andOr(
                                                             N.lemma("woman|girl(friend)?|dudette|lady|princess|man|boy(friend)?|dude|guy|(lord|prince)(ling)?"),
                                                             Semantics.kindredRelationMale,
                                                             Semantics.kindredRelationFemale,
                                                             Semantics.kindredRelationNonGendered.withDependent("det", N.form("this|that")),
                                                             Semantics.Animacy.humanLike.pattern.withDependent("det", N.form("an?"))
                                                               .withHead("nsubj.*|obj", NodePattern.not(generalStatement))
                                                               .noDependents("det:predet", N.form("such"))
                                                               .noDependents(N.form("certain").beforeHead())),
                                                           N.withHead("nsubj.*|i?obj|obl.*", N.pos("VBD")).noDependents("det", N.form("each|every")))
    .noLabel("GEO_POLITICAL_ENTITY|LOCATION");
  /**
   * Generic antecedents that make a gendered pronoun biased: someone/anyone/everyone-style
   * subjects, non-gendered kin or abstract human nouns, and role nouns with a/an/each/every. Some
   * branches test the marked "Pronoun", so the caller must seed the match with it. Nouns modified
   * by "male" or "female" are excluded.
   */
  private static final NodePattern neutralAntecedent = or(
    EnglishTreePatterns.someAnyEveryNoAnimate.withHeadRelation("nsubj.*").noDependents("amod")
      .andOr(N.withHead(N.withHeadRelation("advcl")),
             NodePattern.markedNodeMatches("Pronoun", or(reflexivePronoun,
                                                         N.withHead("nsubj.*",
                                                                    or(N.withHeadRelation("(acl|advcl):relcl"),
                                                                       N.withHeadRelation("ccomp").withDependent("i?obj|obl", N.form("what")))),
                                                         N.inFormSequence(0, "his|her", "own")))),
    N.potentialPos("NN").andOr(Semantics.kindredRelationNonGendered,
                               Semantics.abstractHuman.noForm("people")),
    N.form("artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee|farmer|soldier|student|teacher|admin(istrator)?" +
           "|professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|blogger|essayist|novelist|" +
           "portraitist|landscapist|scholar|golfer|worker|researcher|careerist|governor|warden|principal|harbormaster|conductor|officer|captain|superintendent|senior|" +
           "official|philosopher|logician|scientist|architect|dean|mayor|specialist|analyst|notary|registrar|clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|" +
           "lecturer|representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador|nurse|midwife|secretary|master|bachelor|associate|client|customer|friend|" +
           "user|colleague|teammate|groupmate|citizen|nominee|immigrant|emigrant|migrant|refugee|resident|slave|veteran|patient|employee|subordinate|chief|superior|superordinate|" +
           "reportee|underboss|boss|subsidiary|managee|manager|leadee|leader")
      .withDependent("det", N.form("an?|each|every"))
      .andOr(N.withHeadRelation("nsubj.*"),
             N.withHead("i?obj|obl",
                        N.withHeadRelation("advcl").markAs("Advcl"))
               .andNot(NodePattern.markedNodeMatches("Pronoun", N.inPhrase(N.alreadyMarkedAs("Advcl"))))))
      .noDependents("amod", N.form("male|female"));
  private static final String PRONOUN_MESSAGE = "Consider using a gender-neutral pronoun";
  private static final String NOUN_MESSAGE = "Consider using a gender-neutral term";
  private static final String HONORIFIC_MESSAGE = "Incorrectly used address may be offensive, consider using neutral options";

  /**
   * Returns true when the pronoun should not be reported, given its (transitively closed)
   * antecedent candidates. No candidates, or no generic candidate, both mean allowed.
   */
  private static boolean isGenderedPronounAllowed(Node pronoun, Set<Node> targets) {
    if (targets.isEmpty()) return true;

    // neutralAntecedent refers to the "Pronoun" mark, so each target is matched against a match
    // that already carries it.
    NodeMatch matchWithPronoun = NodeMatch.EMPTY.withMarkedNode("Pronoun", pronoun);
    List<Node> neutralTargets = targets.stream().filter(node -> neutralAntecedent.match(node, matchWithPronoun) != null).toList();
    if (neutralTargets.isEmpty()) return true;
    // the pronoun is among its own targets and no neutral antecedent precedes it
    if (targets.contains(pronoun) && neutralTargets.stream().noneMatch(t -> t.isBefore(pronoun))) return true;

    // A specific person among the targets excuses the pronoun, unless the sentence already pairs
    // he and she somewhere. In that case the writer is already hedging, so a lone gendered pronoun
    // is still reported.
    if (targets.stream().anyMatch(t -> specificAntecedent.matches(t)) && !sentenceAlreadyHasGenderNeutrality(pronoun)) return true;

    // female pronouns are reported only when referring to stereotypically female occupations
    if (femalePronoun.matches(pronoun) && targets.stream().noneMatch(N.form("nurse|midwife|secretary")::matches)) return true;

    return false;
  }
  /**
   * True when the sentence holds a pronoun of the other gender outside a neutralized pair. Such a
   * sentence is then not reported at all.
   */
  private static boolean hasAnotherGenderInSentence(Node pronoun) {
    NodePattern anotherGender = malePronoun.matches(pronoun) ? femalePronoun : malePronoun;
    return pronoun.tree().nodes().stream().anyMatch(n -> anotherGender.matches(n) && !neutralizedPronoun.matches(n));
  }

  /**
   * Builds the pronoun rule. Each sentence yields at most one report, anchored on its first
   * candidate pronoun and covering every biased pronoun found.
   */
  static NodePattern pronounBias() {
    NodePattern noWh = N.noDependents(Questions.whPhrase);
    NodePattern noCondition = N.noDependents("mark|advmod", N.form("if|when"));
    // A nominative pronoun that is the subject of a ccomp whose head has a someone/everyone-style
    // subject. That head must have no wh-phrase and no if/when condition. Such pronouns are
    // excluded from the nominative branch.
    NodePattern unboundEveryOne = N.withHead("nsubj.*", noWh.withHead("ccomp", noCondition.withDependent("nsubj.*", EnglishTreePatterns.someAnyEveryNoAnimate)));
    NodePattern pattern = or(nominativePronoun.andNot(CommonPatterns.lastToken).andNot(unboundEveryOne),
                             possessivePronoun, accusativePronoun, reflexivePronoun).andNot(neutralizedPronoun);
    // "one" is offered only for British-style variants, and only when there is a single nominative
    // pronoun.
    NodePattern suggestOne = nominativePronoun.and(EnglishParameters.VARIANT.withValue("GB.*"));

    return pattern.and((node, match) -> {
      // Any earlier pronoun matching the same pattern means this node is not the anchor, so later
      // pronouns don't produce duplicate reports.
      if (node.back().skip(1).anyMatch(pattern::matches)) return null;
      if (hasAnotherGenderInSentence(node)) return null;
      // The anchor plus every later candidate are filtered together, because the antecedent links
      // between them decide which are biased.
      List<Node> all = findBiasedPronouns(StreamEx.of(node).append(node.forward().skip(1).filter(pattern::matches)).toList());
      if (all.isEmpty()) return null;

      Node first = all.getFirst();
      // An earlier same-gender pronoun with no noun antecedent in the sentence suggests a known
      // person from context, so nothing is reported.
      if (sentenceRefersToSameGenderPersonFromContext(first)) return null;

      // "they" is suggested only when no he/she pair exists in the sentence. Otherwise only the
      // paired forms are proposed.
      boolean suggestThey = first.tree().nodes().stream().noneMatch(neutralizedPronoun::matches);
      match = match
        .withCorrector(suggestThey ? toThey(all, "themselves") : null)
        .withCorrectors(List.of(toSheOrHe(all, true), toSheOrHe(all, false)))
        .withCorrector(suggestThey && all.stream().anyMatch(reflexivePronoun::matches) ? toThey(all, "themself") : null);
      if (all.size() == 1 && suggestOne.matches(first)) {
        match = match.withCorrector(NodeCorrector.replace(first, "one"));
      }
      return match.withReportedNodes(all);
    }).message(PRONOUN_MESSAGE);
  }
  /**
   * Scans the nodes before the pronoun (back().skip(1)) for a same-gender, unpaired pronoun whose
   * antecedent candidates contain no node tagged NN.
   */
  private static boolean sentenceRefersToSameGenderPersonFromContext(Node pronoun) {
    NodePattern sameGender = (femalePronoun.matches(pronoun) ? femalePronoun : malePronoun).andNot(neutralizedPronoun);
    return pronoun.back().skip(1).anyMatch(p -> sameGender.matches(p) && possibleAntecedents(p).stream().noneMatch(t -> t.hasPos("NN")));
  }
  /**
   * Returns the biased pronouns in input order; the LinkedHashMap keeps that order, so the
   * caller's first element is the earliest one. Empty input gives an empty list.
   */
  private static List<Node> findBiasedPronouns(List<Node> pronouns) {
    Map<Node, Set<Node>> pronounsToTargets = StreamEx.of(pronouns).mapToEntry(p -> possibleAntecedents(p)).toCustomMap(LinkedHashMap::new);
    if (pronounsToTargets.isEmpty()) return List.of();

    addTransitiveTargets(pronounsToTargets);
    removeAllowedPronouns(pronounsToTargets);
    return new ArrayList<>(pronounsToTargets.keySet());
  }
  /**
   * Fixed point: whenever a pronoun's targets include another pronoun key, that pronoun's targets
   * are added too. E.g. his→{he} and he→{student} turns into his→{he, student}. The loop ends
   * because the sets only grow within one sentence's nodes. The target sets come from
   * possibleAntecedents as LinkedHashSets, which is why they can be mutated in place.
   */
  private static void addTransitiveTargets(Map<Node, Set<Node>> pronounsToTargets) {
    boolean changed;
    do {
      changed = false;
      for (Map.Entry<Node, Set<Node>> entry : pronounsToTargets.entrySet()) {
        Set<Node> toAdd = StreamEx.of(entry.getValue()).flatCollection(p -> pronounsToTargets.getOrDefault(p, Set.of())).toSet();
        if (entry.getValue().addAll(toAdd)) {
          changed = true;
        }
      }
    } while (changed);
  }
  private static void removeAllowedPronouns(Map<Node, Set<Node>> pronounsToTargets) {
    // The initial allowed set is computed on the transitive targets, before any removal.
    Set<Node> allowedPronouns = EntryStream.of(pronounsToTargets).filterKeyValue(GenderBias::isGenderedPronounAllowed)
      .keys().toCollection(HashSet::new);

    boolean changed;
    do {
      // Allowed pronouns are dropped as keys and then from every target set. A pronoun that loses
      // a target this way becomes allowed itself. So "his" pointing at an allowed "he" is also
      // dropped, even if it had generic targets, and the loop repeats until nothing changes.
      pronounsToTargets.keySet().removeAll(allowedPronouns);
      changed = false;
      for (Map.Entry<Node, Set<Node>> entry : pronounsToTargets.entrySet()) {
        if (entry.getValue().removeAll(allowedPronouns)) {
          allowedPronouns.add(entry.getKey());
          changed = true;
        }
      }
    } while (changed);
  }

  /**
   * Builds one joined correction over all reported pronouns; reflexives get the given form
   * ("themselves" or "themself").
   */
  private static NodeCorrector toThey(List<Node> pronouns, String reflexive) {
    return NodeCorrector.joinAll(
      pronouns.stream().map(pr -> {
        if (reflexivePronoun.matches(pr)) return NodeCorrector.replace(pr, reflexive);
        if (pr.hasForm("s?he")) {
          return nominativeToThey(pr);
        }
        // Non-reflexive, non-nominative pronouns become "their" when they are nmod:poss and "them"
        // otherwise.
        return NodeCorrector.replace(pr, possessivePronoun.matches(pr) ? "their" : "them");
      }).toList());
  }
  /**
   * Replaces he/she with "they". When the pronoun is a subject, it also joins the verb-number
   * changes for the head's finite verb to plural. Several alternative verb changes are merged with
   * or.
   */
  private static NodeCorrector nominativeToThey(Node node) {
    NodeCorrector they = NodeCorrector.replace(node, "they");
    if (node.hasHeadRelation("nsubj.*")) {
      Node head = Objects.requireNonNull(node.head());
      List<NodeCorrector> changeVerb = new AgreementSet(node, Number.plural)
        .changeVerbNumber(EnglishTreePatterns.findFiniteVerb(head), false);
      if (changeVerb != null && !changeVerb.isEmpty()) {
        return they.join(StreamEx.of(changeVerb).reduce(NodeCorrector::or).orElseThrow());
      }
    }
    return they;
  }

  /**
   * Alternates the order by position so paired forms don't read monotonously. With startWithShe
   * true, [he, his] becomes "she or he" then "his or her"; with false, "he or she" then "her or
   * his".
   */
  private static NodeCorrector toSheOrHe(List<Node> pronouns, boolean startWithShe) {
    return NodeCorrector.joinAll(
      IntStreamEx.ofIndices(pronouns).mapToObj(i -> {
        Node pr = pronouns.get(i);
        boolean she = (i % 2 == 0) == startWithShe;
        if (reflexivePronoun.matches(pr)) return NodeCorrector.replace(pr, she ? "herself or himself" : "himself or herself");
        if (pr.hasForm("s?he")) return NodeCorrector.replace(pr, she ? "she or he" : "he or she");
        if (possessivePronoun.matches(pr)) return NodeCorrector.replace(pr, she ? "her or his" : "his or her");
        return NodeCorrector.replace(pr, she ? "her or him" : "him or her");
      }).toList());
  }

  /**
   * True when any pronoun in the sentence is already part of a he/she pair.
   */
  private static boolean sentenceAlreadyHasGenderNeutrality(Node pronoun) {
    return pronoun.tree().nodes().stream().anyMatch(neutralizedPronoun::matches);
  }

  /**
   * Builds the gendered-expression rule. It combines word-list replacements with hand-written
   * rules for "like a man", "man-made" and the verbs father/mother/man, then applies shared
   * exclusions for named persons, quotes and mid-sentence capitals.
   */
  static NodePattern useGenderNeutralMultiWordExpressions() {
    Map<String, List<PhraseReplacement>> entries = PhraseReplacement.parseLines(WordSet.loadLines("en/words/gendered_expressions.txt"));
    Set<String> keys = entries.keySet();
    NodePattern fromFile = or(N.lemma(keys), N.form(keys)).and((node, match) -> {
      // Exact form is tried before lemma, so a form entry takes precedence over a lemma entry for
      // the same word. If neither finds a rule, the node is rejected.
      for (PhraseReplacement.MatchStrategy strategy : List.of(PhraseReplacement.MatchStrategy.Form, PhraseReplacement.MatchStrategy.Lemma)) {
        PhraseReplacement phrase = strategy.findRule(node, entries);
        if (phrase != null) {
          return EnglishTreePatterns.replaceNominalPhrase(node, match, phrase, strategy);
        }
      }
      return null;
    });
    // a verb that can't be taken for a noun or a copular predicate
    NodePattern definitelyVerb = N.pos("VB.*").andOr(N.noPos("VBP?"), N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|obj|obl")).noDependents("cop");

    NodePattern man = N.lemma("man");
    NodePattern woman = N.lemma("woman");
    // True for man or woman in a sentence that also has the other. Such nouns used as an amod head
    // are excluded, which keeps balanced phrasing unflagged.
    NodePattern manWomanTogether = or(man.inSentenceWith(woman), woman.inSentenceWith(man));
    NodePattern knownSubj = CommonPatterns.possiblyConj(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.form("I|you|s?he").markAs("PronSubj")));
    // Predicate nouns whose subject, possibly through up to two xcomp levels, is I, you, he or
    // she; the gender is then known. A "-man" word (not "-woman") said of "she" is not excused.
    NodePattern aboutSomeoneWithKnownGender = or(
      CommonPatterns.possiblySkipUp("xcomp", CommonPatterns.possiblySkipUp("xcomp", knownSubj)),
      N.withHead("obj", N.withHead("xcomp", knownSubj))
    ).andNot(N.form(".+man").noForm(".+woman").and(NodePattern.markedNodeMatches("PronSubj", N.form("she"))));

    // A node labelled PERSON (possibly through a flat name chain), or an NNP that is not a
    // location.
    NodePattern person = or(CommonPatterns.possiblySkipDown("flat", N.label("PERSON")), N.pos("NNP").noLabel("LOCATION"));
    return or(
      fromFile
        .noForm("alumni")
        .andNot(N.form("postman").and(CommonPatterns.capitalized))
        .andNot(N.withHead("amod", manWomanTogether))
        .andNot(Semantics.maidOfHonor)
        .andNot(N.inFormSequence(1, "on", "average"))
        .andNot(N.inFormSequence(1, "travell?ing", "salesman"))
        .andNot(aboutSomeoneWithKnownGender),
      N.inFormSequence(2, "like", "a", "man").andOr(
        N.withHead("obl", N.noLemma("look")).correct(
          NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "resolutely", "bravely")),
        N.withDependent("cop").correct(
          NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "resolute", "brave"))
      ),
      N.form("made").and(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, N.form("man").markAs("Man")))
        .correct(
          NodeCorrector.replaceNodes(NodePointer.marked("Man"), NodePointer.anchor(),
                                     "artificial", "handmade", "hand-built", "synthetic", "manufactured", "fabricated", "constructed")
        ),
      definitelyVerb.andOr(
        N.lemma("father").correct(EnglishTreePatterns.changeVerbLemma("beget"))
          .correct(EnglishTreePatterns.changeVerbLemma("create"))
          .correct(EnglishTreePatterns.changeVerbLemma("foster"))
          .correct(EnglishTreePatterns.changeVerbLemma("sire")),
        N.lemma("mother")
          .correct(EnglishTreePatterns.changeVerbLemma("care").join(NodeCorrector.insertAfter(" for")))
          .correct(EnglishTreePatterns.changeVerbLemma("nurture")),
        man.correct(EnglishTreePatterns.changeVerbLemma("staff"))
          .correct(EnglishTreePatterns.changeVerbLemma("run"))
          .correct(EnglishTreePatterns.changeVerbLemma("operate"))
      )
    ).andNot(N.withHead(or(person, N.withDependent("<unk>"))))
      .andNot(N.withHead("xcomp|compound", N.withHead(CommonPatterns.skipUp("acl:relcl", person))))
      .andNot(N.withDependent(".*", CommonPatterns.skipForward(N.withHeadRelation("appos"), CommonPatterns.skipForward(CommonPatterns.dot.after(CommonPatterns.capitalized), person))))
      .andNot(N.withDependent("appos", person))
      .andNot(CommonPatterns.possiblyConj(N.withDependent("cop").withDependent("nsubj", person)))
      .andNot(N.withHead("xcomp", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", person)))
      .andNot(N.lemma(".+man").and(n -> n.back().anyMatch(N.lemma("he|his")::matches)))
      .andNot(CommonPatterns.insideQuotes)
      .andNot(CommonPatterns.capitalizedMiddle)
      .message(NOUN_MESSAGE);
  }

  /**
   * Flags Miss/Mrs directly before a person name. The first branch covers the honorific as one
   * token; the second covers it followed by a separate dot token.
   */
  static NodePattern useNeutralHonorific() {
    // These forms are never accepted as the person name for this rule.
    NodePattern femPerson = N.label("PERSON").noForm("Hudson|Dalloway|Dursley|Monique|Marple|Maisel|Denvers");

    return femaleHonorific.andOr(N.directlyBefore(femPerson).correct(NodeCorrector.replace("Ms.", "Mx.")),
                                 N.directlyBefore(CommonPatterns.dot.directlyBefore(femPerson)).correct(NodeCorrector.replace("Ms", "Mx"))
    ).message(HONORIFIC_MESSAGE);
  }

  private static final NodePattern nominativePronoun = N.form("s?he");
  private static final NodePattern possessivePronoun = N.form("his|her").withHeadRelation("nmod:poss");
  private static final NodePattern accusativePronoun = N.form("him|her").withHeadRelation("i?obj|obl|nmod");

  /**
   * "miss" or "mrs" with an optional dot; the verb reading of "miss" is skipped unless the word is
   * capitalized mid-sentence.
   */
  static final NodePattern femaleHonorific = N.form("(miss|mrs)\\.?").andOr(N.noPos("VB"), CommonPatterns.capitalizedMiddle);
  /**
   * A clause boundary for pronoun binding; to-infinitive verbs do not close the domain.
   */
  private static final NodePattern bindingDomainBorder = EnglishTreePatterns.clause.andNot(N.pos("VB").withDependent("mark", N.form("to")));

  /**
   * Collects the nodes a pronoun could refer to. For each node in pronoun.hierarchy(), clause
   * arguments become candidates only once referents are allowed. Advcl dependents placed before
   * the pronoun are always scanned.
   */
  private static Set<Node> possibleAntecedents(Node pronoun) {
    Set<Node> result = new LinkedHashSet<>();
    String prevRelation = null;
    // Reflexive and possessive pronouns may refer within their own clause. Plain he/him start
    // collecting only after a binding-domain border has been passed.
    boolean allowReferents = reflexivePronoun.matches(pronoun) || pronoun.hasHeadRelation("nmod:poss");
    for (Node each : pronoun.hierarchy().toList()) {
      if (allowReferents) {
        // The check runs before the border update below, so for he/him the border clause itself
        // contributes nothing. Arguments count only from the enclosing node upward.
        result.addAll(possibleAntecedents(pronoun, each, "advcl".equals(prevRelation)));
      }
      List<Node> advClauses = each.findDependents("advcl");
      for (Node advcl : advClauses) {
        if (advcl.isBefore(pronoun)) {
          result.addAll(possibleAntecedents(pronoun, advcl, false));
        }
      }
      if (bindingDomainBorder.matches(each)) {
        allowReferents = true;
      }
      // Remembers how this node attaches to its head, so the next ancestor knows whether it was
      // reached from an advcl.
      prevRelation = each.headRelation();
    }
    return result;
  }

  /**
   * Nouns, personal pronouns, or determiner-bearing words that may be nouns. Including PRP lets
   * pronouns target each other for the transitive closure.
   */
  private static final NodePattern np = or(N.pos("NN.*|PRP"), N.withDependent("det").potentialPos("NN"));

  /**
   * Takes noun-like dependents of the clause that precede the pronoun, or any position when
   * allowForwardRef is set. For subjects, it also takes candidates from their relative clause and
   * from relative clauses of their nmods.
   */
  private static List<Node> possibleAntecedents(Node pronoun, Node clause, boolean allowForwardRef) {
    List<Node> list = new ArrayList<>();
    for (Node dep : clause.allDependents()) {
      if (dep.isBefore(pronoun) || allowForwardRef) {
        if (np.matches(dep)) {
          list.add(dep);
          if (dep.headRelation().startsWith("nsubj")) {
            list.addAll(relclAntecedents(pronoun, dep));
            for (Node nmod : dep.findDependents("nmod")) {
              list.addAll(relclAntecedents(pronoun, nmod));
            }
          }
        }
      }
    }
    return list;
  }

  /**
   * Looks into a relative clause only when findSingleDependent returns one; on null there are no
   * extra candidates.
   */
  private static List<Node> relclAntecedents(Node pronoun, Node dep) {
    Node relcl = dep.findSingleDependent("acl:relcl");
    return relcl == null ? List.of() : possibleAntecedents(pronoun, relcl, false);
  }
}
