/*
 * Detects and corrects a number mismatch between one subject node and the words that must agree
 * with it, aiming at a target Number. An instance holds the subject, the target number and an
 * optional predicate, which by default is the head the subject attaches to as a subject.
 * changeNumber gathers correctors for the predicate's finite verbs and same-subject conjuncts,
 * reflexive objects, the subject, its determiners and relative clauses, plus the nodes to
 * highlight. A nominal helper returns null when nothing needs changing and an empty list when a
 * required change is impossible; an empty list makes the whole set return NO_CHANGE. The pattern
 * constants sort nominals into always-plural, always-singular, uninflectable and either-number
 * groups for that helper.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An agreement set handled by {@link SubjectVerbAgreement}. It contains a subject and its predicate, looks for a number mismatch, and tries to correct it.
 */
class AgreementSet {
  /**
   * Matches "use" followed by "to"; changeVerbNumber then also offers a past-tense alternative,
   * since "use to" usually stands for "used to".
   */
  private static final NodePattern useTo = NodePattern.N.inFormSequence(0, "use", "to");
  /**
   * Matches "one" preceded by "no", with an optional hyphen skipped, as in "no one" or "no-one".
   * For a singular target it needs no change; for a plural target it cannot be inflected.
   */
  static final NodePattern noOne = NodePattern.N.form("one").and(CommonPatterns.afterSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("no")));

  /**
   * Nominals whose number is not changed here, so changeNominalNumber returns null for them and
   * does not abort. These are coordinated capitalized nouns or coordinated subjects (with some
   * exclusions), "you", "all", "no" and percentages.
   */
  private static final NodePattern plSgNominal = NodePattern.or(NodePattern.N.withDependent("conj").andOr(CommonPatterns.capitalized.pos("NN.*").label(".*"),
                                                                                            NodePattern.N.withHeadRelation("nsubj.*")
                                                                                                    .noDependents("cop")
                                                                                                    .andNot(NodePattern.N.afterHead()
                                                                                                                    .withHead("nsubj", NodePattern.N.lemma("be").withDependent("expl")))
                                                                                                    .andNot(NodePattern.N.withHeadRelation("nsubj")
                                                                                                                    .withDependent("conj", NodePattern.N.withDependent("cc", SubjectVerbAgreement.orInCompoundSubject)))),
                                                               NodePattern.N.form("you|all|no"),
                                                               EnglishTreePatterns.anyPercent);

  /**
   * Without a determiner, "lots of" is treated as uninflectable, and for a singular target it
   * makes isNominalWithIncompatibleDependent true.
   */
  private static final NodePattern lotsOf = NodePattern.N.inFormSequence(0, "lots", "of").noDependents("det");
  /**
   * Nominals with a fixed form: proper nouns not tagged as common nouns, nouns with an appositive,
   * a fixed word list, and "lots of". Inflecting them yields an empty list, which aborts the set.
   */
  private static final NodePattern nonInflectableNominal = NodePattern.or(NodePattern.N.pos("NNP").andNot(NodePattern.N.pos("NNS?")),
                                                                          NodePattern.N.withDependent("appos"),
                                                                          NodePattern.N.form("(any|some|every|no)body|marketing|mother|father|algae|people|lot|peace|nature|.+fulness"),
                                                                          lotsOf);

  /**
   * Dependents that force their head to be plural: numeric modifiers other than one, "multiple",
   * quantity words on type-synonym or countable heads, and plural determiners except "these" and
   * "those", which inflectBareNominal changes directly.
   */
  private static final NodePattern pluralRequiringDependent = NodePattern.or(NodePattern.N.withHeadRelation("nummod").andNot(Number.one1),
                                                                             NodePattern.N.form("multiple"),
                                                                             CommonPatterns.possiblySkipDown("det:predet", NodePattern.N.form("various|all|more|less|most")).withHead(NodePattern.or(EnglishTreePatterns.typeSynonyms,
                                                                                                                                                                                                                   NodePattern.not(QuantifierNounCompatibility.possiblyUncountable))),
                                                                             Number.pluralDeterminers.noForm("these|those"));

  /**
   * Nominals that cannot become singular; with a singular target they give an empty list and
   * cancel the whole correction.
   */
  private static final NodePattern onlyPluralNominal = NodePattern.or(NodePattern.N.pos("NNS").noDependents(NodePattern.N.beforeHead()),
                                                                      NodePattern.N.pos("CD").andNot(noOne),
                                                                      NodePattern.N.withDependent("nummod|amod|det|nmod", pluralRequiringDependent),
                                                                      NodePattern.N.pos("NNS").withDependent("nmod", NodePattern.N.pos("NNP?").withDependent("case", NodePattern.N.inFormSequence(0, "such", "as"))),
                                                                      NodePattern.N.withHeadRelation("nmod").withDependent("case", NodePattern.N.form("of")).andOr(
                                                                              NodePattern.N.withHead(NodePattern.N.lemma("one|amount|number")),
                                                                              NodePattern.N.withHead(NodePattern.N.form("lot").withHead("nsubj", NodePattern.N.lemma("be").form("..?re"))),
                                                                              NodePattern.N.withHead(NodePattern.N.pos("CD")).andNot(NodePattern.N.inFormSequence(1, "a", "kinds?"))),
                                                                      NodePattern.N.form("these|those").withDependent("acl:relcl"),
                                                                      NodePattern.N.form("we|they|you|jeans|trousers"),
                                                                      Number.numberDelegatingHead.noForm("lots") // treat this one as uninflectable nominal
  );

  static final NodePattern onlySgPronoun = NodePattern.N.form("I|s?he|it");
  /**
   * "each", "every", "either", "neither" or "another" before the head, excluding "every" or
   * "another" followed by a numeral or "few", as in "every few days", which take plural nouns.
   */
  static final NodePattern sgRequiringDet = NodePattern.N.form("each|every|n?either|another").beforeHead().andNot(NodePattern.N.form("every|another").withNextSibling(NodePattern.or(
    NodePattern.N.withHeadRelation("nummod"),
    NodePattern.N.form("few")).beforeHead()
  ));
  /**
   * Nominals that cannot become plural, such as uncountable nouns, singular pronouns, persons and
   * nouns with a singular-only determiner; a plural target on them aborts the set.
   */
  static final NodePattern onlySgNominal = NodePattern.or(Semantics.definitelyUncountableNoun.andNot(Semantics.uncountableOnlyWhenSingular), // avoid "informations"
                                                          Semantics.possiblyUncountableForm.withDependent("amod", NodePattern.N.form("much")),
                                                          onlySgPronoun,
                                                          CommonPatterns.nerPerson,
                                                          NodePattern.N.withDependent("det", sgRequiringDet),
                                                          NodePattern.N.form("one").andOr(NodePattern.N.withDependent("nsubj", onlySgPronoun),
                                                                                          NodePattern.N.withDependent("det", NodePattern.N.form("any"))),
                                                          Articles.suggestOnlySingular);
  private static final NodePattern withAn = NodePattern.N.withDependent("det", NodePattern.N.form("an?"));
  /**
   * Shared empty result; changeNumber(NodeMatch) sees its empty left side and leaves the match
   * untouched.
   */
  private static final Pair<List<NodeCorrector>, List<Node>> NO_CHANGE = new ImmutablePair<>(List.of(), List.of());
  /**
   * A past-tense verb, possibly reached by climbing from a copula or auxiliary, whose clause has a
   * subject before it. An earlier node matching it makes past tense a plausible alternative
   * suggestion.
   */
  private static final NodePattern pastFiniteVerb = NodePattern.N.pos("VBD").and(CommonPatterns.skipUp("cop|aux|aux:pass", NodePattern.N.withDependent("nsubj.*", NodePattern.N.beforeHead())));
  /**
   * A possessive "'s" written without a space before it, not a contracted verb;
   * changeNominalNumber merges it when pluralizing.
   */
  private static final NodePattern caseApostropheS = EnglishTreePatterns.apostropheS.noSpaceBefore().noHeadRelation("cop|aux|aux:pass");
  /**
   * "which" not after a comma under the US variant, so a restrictive relative clause gets "that".
   */
  private static final NodePattern whichToThat = NodePattern.N.form("which")
    .directlyAfter(NodePattern.not(CommonPatterns.comma))
    .and(EnglishParameters.VARIANT.withValue("US"));
  /**
   * "one" with an adjective and no nmod, as in "the red one", inflected to "ones" and back.
   */
  private static final NodePattern inflectableOne = NodePattern.N.lemma("one")
    .withDependent("amod").noDependents("nmod");
  /**
   * A conjunct predicate with no subject of its own, joined by a coordinating word or a comma
   * phrase, so it shares the subject of main.
   */
  private static final NodePattern sameSubjectConj = NodePattern.N
    .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
    .andOr(
      NodePattern.N.withDependent("cc.*"),
      Commas.commaStartingPhrase
    );
  private static final NodePattern sgNamed = CommonPatterns.capitalized.label("PRODUCT").onlyPos("NN");

  private final Node main;
  private final Number to;
  @Nullable
  private final Node predicate;

  /**
   * Derives the predicate with subjectHead, so it is null when main is not a usable subject.
   */
  AgreementSet(Node main, Number to) {
    this(main, to, subjectHead(main));
  }

  AgreementSet(Node main, Number to, @Nullable Node predicate) {
    this.main = main;
    this.to = to;
    this.predicate = predicate;
  }

  /**
   * Returns main's head only when main attaches as nsubj, nsubj:pass or nsubj:outer. It returns
   * null when the head has a clausal copula or auxiliary before main, so no verb agreement is
   * checked then.
   */
  @Nullable
  static Node subjectHead(Node main) {
    Node head = main.head();
    if (main.hasHeadRelation("nsubj(:pass|:outer)?") && head != null) {
      if (head.findDependents("cop|aux|aux:pass").stream()
            .anyMatch(n -> n.isBefore(main) && EnglishTreePatterns.clausalCopula.matches(n))) {
        return null;
      }
      return head;
    }
    return null;
  }

  @NotNull
  NodeMatch changeNumber(NodeMatch match) {
    Pair<List<NodeCorrector>, List<Node>> pair = changeNumber();
    if (pair.getLeft().isEmpty()) return match;

    return match.withCorrectors(pair.getLeft()).withReportedNodes(pair.getRight());
  }

  @NotNull
  Pair<List<NodeCorrector>, List<Node>> changeNumber() {
    return changeNumber(Set.of());
  }

  @NotNull
  Pair<List<NodeCorrector>, List<Node>> changeNumber(Set<Node> skip) {
    if (suppressCopulaChange(main)) return NO_CHANGE;

    // collect to a single list
    List<NodeCorrector> result = null;
    List<Node> toHighlight = new ArrayList<>();
    // Keeps insertion order, so highlights follow the order reflexives, subject, then determiners.
    Map<Node, List<NodeCorrector>> nominalSuggestions = new LinkedHashMap<>();
    if (predicate != null) {
      if (suppressCopulaChange(predicate)) return NO_CHANGE;

      // Additionally include conjuncts sharing the same subject when checking predicate agreement.
      List<Node> allPredicates = StreamEx.of(predicate).append(predicate.findDependents("conj").stream()
          .takeWhile(c -> !suppressCopulaChange(c) && sameSubjectConj.matches(c))).toList();
      List<Node> finiteVerbs = allPredicates.stream().map(p -> EnglishTreePatterns.findFiniteVerb(p)).toList();
      for (Node finite : finiteVerbs) {
        if (skip.contains(finite)) continue;

        List<NodeCorrector> correctors = changeVerbNumber(finite, true);
        result = NodeCorrector.joinCorrectors(result, correctors);
        // A non-null list means the verb's number disagreed, so only then is the verb highlighted.
        if (correctors != null) {
          toHighlight.addAll(reportVerb(finite));
        }
      }
      for (Node p : allPredicates) {
        // Reflexive objects must agree too, e.g. "itself" becomes "themselves". An empty list
        // means it cannot be changed, and the whole set is dropped.
        for (Node child : p.findDependents("i?obj|obl.*")) {
          if (!skip.contains(child) && child.hasForm("itself|themselves")) {
            List<NodeCorrector> suggestions = changeNominalNumber(child, to);
            if (suggestions != null) {
              if (suggestions.isEmpty()) {
                return NO_CHANGE;
              }
              nominalSuggestions.put(child, suggestions);
            }
          }
        }
      }
    }

    if (!skip.contains(main)) {
      // If the subject already has the target number, only its dependents can conflict. For a
      // singular target with a plural-only dependent such as "several", fixing the verb alone
      // would leave a mismatch, so the set is abandoned.
      if (Number.npNumberGroupAware(main) != to) {
        List<NodeCorrector> suggestions = changeNominalNumber(main, to);
        if (suggestions != null) {
          if (suggestions.isEmpty()) return NO_CHANGE;
          nominalSuggestions.put(main, suggestions);
        }
      } else if (isNominalWithIncompatibleDependent(skip)) {
        return NO_CHANGE;
      }
    }

    // Determiners are inflected separately, e.g. "this" becomes "these", or "a" is replaced with
    // the empty string for a plural target.
    for (Node det : main.findDependents("det")) {
      if (!skip.contains(det)) {
        List<NodeCorrector> suggestions = changeNominalNumber(det, to);
        if (suggestions != null) {
          if (suggestions.isEmpty()) return NO_CHANGE;
          nominalSuggestions.put(det, suggestions);
        }
      }
    }

    // Articles are not highlighted, since removing "a" would leave nothing visible to mark.
    toHighlight.addAll(
      nominalSuggestions.keySet()
                        .stream()
                        .filter(x -> !x.hasForm("an?"))
                        .toList()
    );
    // Also highlights the nodes at both ends of each change range. For example, inserting "pieces
    // of " before an adjective marks that adjective; articles are again excluded.
    for (List<NodeCorrector> correctors : nominalSuggestions.values()) {
      for (NodeCorrector corrector : correctors) {
        TextRange range = corrector.calcChangeRange();
        IntStreamEx.of(range.start(), range.end())
          .mapToObj(main.tree()::findBestNodeAt)
          .filter(node -> node != null && !node.hasForm("an?"))
          .forEach(toHighlight::add);
      }
      result = NodeCorrector.joinCorrectors(result, correctors);
    }

    for (Node relcl : main.findDependents("acl:relcl")) {
      result = NodeCorrector.joinCorrectors(result, inflectRelativeClause(skip, toHighlight, relcl));
    }
    // Relative clauses can attach as a following sibling of main rather than as its dependent; the
    // first such sibling is corrected as well.
    Node nextSibling = main.nextSibling();
    while (nextSibling != null && !nextSibling.hasHeadRelation("acl:relcl")) {
      nextSibling = nextSibling.nextSibling();
    }
    if (nextSibling != null && nextSibling.hasHeadRelation("acl:relcl")) {
      result = NodeCorrector.joinCorrectors(result, inflectRelativeClause(skip, toHighlight, nextSibling));
    }

    return result != null ? new ImmutablePair<>(result, toHighlight) : NO_CHANGE;
  }

  /**
   * True only for a singular target when main is "lots of" or has a plural-requiring dependent
   * that is not skipped.
   */
  private boolean isNominalWithIncompatibleDependent(Set<Node> skip) {
    return to == Number.singular &&
           (lotsOf.matches(main) ||
            main.allDependents().stream().anyMatch(d -> !skip.contains(d) && pluralRequiringDependent.matches(d)));
  }

  // Include the preceding word when the verb is a contraction like "'re"
  static List<Node> reportVerb(Node finite) {
    // The preceding node is included only when one exists, so the contracted verb and its host are
    // reported together.
    if (EnglishTreePatterns.startsWithApostrophe.matches(finite) && finite.prevNode() != null) {
      return List.of(finite.prevNode(), finite);
    }

    return List.of(finite);
  }

  @Nullable
  private List<NodeCorrector> inflectRelativeClause(Set<Node> skip, List<Node> toHighlight, Node relcl) {
    // Only who/which/that relatives whose single host candidate is main are handled. Past-tense
    // alternatives are never offered here, and null means nothing changed.
    Node relSubj = relcl.findSingleDependent("nsubj.*");
    Node relFinite = EnglishTreePatterns.findFiniteVerb(relcl);
    if (relSubj == null || !relSubj.hasForm("who|which|that") || skip.contains(relFinite)) return null;

    List<Node> candidates = EnglishTreePatterns.findRelativeClauseHostCandidates(relSubj, relcl);
    if (candidates.size() != 1 || candidates.getFirst() != main) return null;

    NodeCorrector whChange = null;
    if (whichToThat.matches(relSubj)) {
      toHighlight.add(relSubj);
      whChange = NodeCorrector.replace(relSubj, "that");
    }
    List<NodeCorrector> numberChange = null;
    Number relclNumber = Number.verbNumber(relFinite);
    // Verbs of ambiguous number, such as past forms other than was/were, are left alone.
    if (to != relclNumber && relclNumber != Number.ambiguous) {
      toHighlight.addAll(reportVerb(relFinite));
      numberChange = changeVerbNumber(relFinite, false);
    }
    if (whChange != null && numberChange != null) {
      return NodeCorrector.joinCorrectors(List.of(whChange), numberChange);
    }
    return whChange != null ? List.of(whChange) : numberChange;
  }

  /**
   * Article positions where "a" may stay before a plural: as the determiner of a number-delegating
   * head, or directly before "a few".
   */
  static final NodePattern isPluralAOk = NodePattern.or(
    NodePattern.N.withHead("det", Number.numberDelegatingHead),
    NodePattern.N.directlyBefore(EnglishTreePatterns.aFew)
  );

  @Nullable
  private static List<NodeCorrector> changeNominalNumber(Node node, Number to) {
    boolean toPlural = to == Number.plural;
    if (node.hasForm("advice")) {
      return toPlural ? List.of(NodeCorrector.insertBefore(findPieceAnchor(node), "pieces of ")) : null;
    }
    if (NodePattern.N.form("transport").withDependent("cop", NodePattern.N.pos("VBP")).matches(node)) {
      return toPlural ? List.of(NodeCorrector.insertBefore(findPieceAnchor(node), "types of ")) : null;
    }
    if (plSgNominal.matches(node)) return null;
    if (nonInflectableNominal.matches(node)) return List.of();
    if (!toPlural && onlyPluralNominal.matches(node)) return List.of();
    if (toPlural && onlySgNominal.matches(node)) return List.of();
    if (noOne.matches(node)) return toPlural ? List.of() : null;

    List<String> replacements = inflectBareNominal(node, toPlural);
    if (replacements == null) return null;

    // When pluralizing before an attached "'s", a replacement ending in "s" replaces both nodes,
    // so "cat" + "'s" becomes "cats" rather than "cats's".
    Node next = node.nextNode();
    boolean removeApos = caseApostropheS.matches(next);
    return replacements.stream().map(s -> toPlural && removeApos && s.endsWith("s") ? NodeCorrector.replaceNodes(node, next, s) : NodeCorrector.replace(node, s)).toList();
  }

  /**
   * The insertion point is the phrase start of the first preceding adjective or compound other
   * than "many", so "useful advice" becomes "pieces of useful advice".
   */
  private static Node findPieceAnchor(Node noun) {
    return noun.findDependents("amod|compound").stream().filter(n -> n.isBefore(noun) && !n.hasForm("many")).map(n -> n.phraseStart()).findFirst().orElse(noun);
  }

  /**
   * Returns null when no inflection applies, and an empty list for a cardinal number made
   * singular, which changeNominalNumber passes on as impossible. Making "a" plural replaces it
   * with the empty string unless isPluralAOk holds, and "that" is left alone when it opens a
   * subordinate clause.
   */
  @Nullable
  private static List<String> inflectBareNominal(Node node, boolean toPlural) {
    if (inflectableOne.matches(node)) {
      return toPlural ? List.of("ones") : List.of("one");
    }
    if (node.hasPos("CD")) {
      return toPlural ? null : List.of();
    }
    if (node.hasLemma("an?")) {
      return toPlural && !isPluralAOk.matches(node) ? List.of("") : null;
    }
    else if (node.hasLemma("this")) return toPlural ? List.of("these"): null;
    else if (node.hasLemma("that")) return toPlural && !isSubClauseThat.matches(node) ? List.of("those"): null;
    else if (node.hasLemma("these")) return toPlural ? null : List.of("this");
    else if (node.hasLemma("those")) return toPlural ? null : List.of("that");
    // A plural noun is made singular only if it carries no singular noun tag too; NNPS maps to
    // NNP, and NNS to NN.
    if (node.hasForm("itself")) return toPlural ? List.of("themselves") : null;
    else if (node.hasForm("themselves")) return !toPlural ? List.of("itself") : null;
    else if (node.hasPos("NNP?S")) return !toPlural && !node.hasPos("NNP?") ? node.tree().treeSupport().inflectNode(node, "NNP?S", node.hasPos("NNPS") ? "NNP" : "NN") : null;
    else if (node.hasPos("NN")) return toPlural ? node.tree().treeSupport().inflectNode(node, "NN", "NNS") : null;
    return null;
  }

  // "that" which itself starts a non-root subordinate clause
  private static final NodePattern isSubClauseThat = NodePattern.N.form("that").markAs("That").and(
    CommonPatterns.skipUp("det",
      CommonPatterns.skipUp("nsubj.*",
        EnglishTreePatterns.clause
          .andNot(NodePattern.ROOT)
          .withPhraseStart(
            CommonPatterns.skipForward(NodePattern.PUNCT,
              NodePattern.N.alreadyMarkedAs("That"))
        )
      )
    )
  );

  /**
   * Subjects such as "this"/"that" (possibly as a determiner) or unknown capitalized words whose
   * number follows the predicate noun.
   */
  private static final NodePattern copulaSubjectWithFixedNumber =
    NodePattern.or(
      CommonPatterns.possiblySkipDown("det", NodePattern.N.form("this|that")),
      EnglishTreePatterns.capitalizedUnknown
    );
  /**
   * Decides whether a copular noun predicate blocks the correction. A plural target with a
   * singular product name is blocked. A common-noun predicate that disagrees is blocked only for
   * subjects in copulaSubjectWithFixedNumber. Otherwise a proper noun of the opposite number
   * blocks it. Non-copular predicates never do.
   */
  private boolean suppressCopulaChange(Node predicate) {
    if (predicate.hasDependent("cop") && !predicate.hasDependent("case")) {
      if (to == Number.plural && sgNamed.matches(predicate)) {
        return true;
      }
      if (to == Number.singular && predicate.hasPos("NNS") && !withAn.matches(predicate) || to == Number.plural && predicate.hasPos("NN")) {
        Node subj = EnglishTreePatterns.findSubject(predicate);
        return copulaSubjectWithFixedNumber.matches(subj);
      }
      return predicate.hasPos(to == Number.singular ? "NNPS" : "NNP");
    }
    return false;
  }

  @Nullable
  List<NodeCorrector> changeVerbNumber(Node finite, boolean maySuggestPast) {
    List<NodeCorrector> result = new ArrayList<>();
    boolean suggestPast = maySuggestPast &&
                          ((main.hasDependent("acl:relcl") && !main.hasDependent("nmod") && !finite.hasHeadRelation("cop") && finite.hasPos("VBP?")) ||
                           useTo.matches(finite) ||
                           finite.back().anyMatch(pastFiniteVerb::matches));
    if (to == Number.plural) {
      if (Number.verbNumber(finite) != Number.singular) return null;

      result.add(decontract(finite, verbToPlural(finite)));
      if (suggestPast) {
        result.add(toPast(finite, "were"));
      }
    } else {
      if (Number.verbNumber(finite) != Number.plural) return null;

      // "were" becomes "was" without any past alternative, since it is already past.
      if (finite.hasForm("were")) {
        return List.of(decontract(finite, NodeCorrector.replace(finite, "was")));
      }

      result.add(decontract(finite, NodeCorrector.inflect(finite, "VB.*", "VBZ")));
      if (suggestPast) {
        result.add(toPast(finite, "was"));
      }
    }
    return result;
  }

  private static NodeCorrector toPast(Node verb, String beForm) {
    NodeCorrector past = verb.hasLemma("be") ? NodeCorrector.replace(verb, beForm) : NodeCorrector.inflect(verb, "VB.*", "VBD");
    return decontract(verb, past);
  }

  /**
   * was→were, other forms of be→are, has→have; other verbs are inflected to VBP.
   */
  private static NodeCorrector verbToPlural(Node verb) {
    return verb.hasForm("was") ? NodeCorrector.replace(verb, "were") :
           verb.hasLemma("be") ? NodeCorrector.replace(verb, "are") :
           verb.hasLemma("have") ? NodeCorrector.replace(verb, "have") :
           NodeCorrector.inflect(verb, "VB.*", "VBP");
  }

  /**
   * Inserts a space before a contracted verb so the replacement stands alone; for example "they's"
   * becomes "they are".
   */
  private static NodeCorrector decontract(Node verb, NodeCorrector corrector) {
    return EnglishTreePatterns.startsWithApostrophe.matches(verb) ? NodeCorrector.insertBefore(verb, " ").join(corrector) : corrector;
  }

}
