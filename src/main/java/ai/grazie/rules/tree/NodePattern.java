/*
 * Builds immutable, chainable patterns over parsed sentence-tree nodes and matches them against a
 * node. Each builder call returns a new NodePattern made of four things: a bitmask of node flags
 * that must all be set, an array of NodeMatcher conditions, a PatternHint describing what a
 * matching node looks like, and a lazily built description. Matching first checks the bitmask,
 * then passes one NodeMatch through the conditions in order. Each condition returns an extended
 * match, null for failure, or a match carrying a prevention reason. Conditions that inspect other
 * nodes (head, dependents, neighbours, marked nodes) run nested patterns with the same match, so a
 * mark set earlier in the chain is visible to later conditions.
 */
package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.util.regex.Regex;
import ai.grazie.rules.util.regex.RegexMatcher;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Implements NodeMatcher itself, so a whole pattern can serve as one condition inside another: as
 * an or() disjunct, or wrapped by costCenter().
 */
public final class NodePattern implements NodeMatcher {
  /**
   * The empty pattern: no flags, no conditions and an ALLOW_ANYTHING hint, so it matches every
   * node. Builders never mutate a pattern, so this shared instance can be the start of every
   * chain.
   */
  public static final NodePattern N = new NodePattern(0, new NodeMatcher[0], PatternHint.ALLOW_ANYTHING, () -> "N", null);
  public static final NodePattern ROOT = N.withHeadRelation("root");
  public static final NodePattern PUNCT = N.withHeadRelation("punct");

  /**
   * Caps passed to Regex enumeration when a form regex is turned into a set of exact values or
   * substrings for hints and fast lookups.
   */
  private static final int MAX_FORM_POSSIBLE_VALUES = 1000;
  private static final int MAX_FORM_POSSIBLE_SUBSTRINGS = 200;

  /**
   * Prepended to prevention reasons: the trace prefix by andNot and noDependents, the crazy-parse
   * prefix by nonCrazy.
   */
  @ApiStatus.Internal public static final String TRACE_PREVENTION_PREFIX = "trace ";
  @ApiStatus.Internal public static final String CRAZY_PARSE_PREVENTION_PREFIX = "crazy-parse ";
  @ApiStatus.Internal public static final String NO_STUBBED_EQUIVALENT = "No equivalent in the stubbed tree";

  /**
   * Bits that the node's flags() must all contain; 0 means no flag requirement.
   */
  private final int flags;
  /**
   * Run in array order on every match; builders copy the array before appending, so existing
   * patterns keep their conditions.
   */
  private final NodeMatcher[] conditions;
  /**
   * Evaluated only when toString() is called, so description strings are built only on demand.
   */
  private final Supplier<String> toString;
  /**
   * The first form regex attached to the chain; withFormRegex never overwrites it, and or() and
   * costCenter() do not carry it.
   */
  @Nullable private final String formRegex;
  @ApiStatus.Internal public final PatternHint hint;

  @Override
  public String toString() {
    return toString.get();
  }

  private NodePattern(int flags, NodeMatcher[] conditions, PatternHint hint, Supplier<String> toString, @Nullable String formRegex) {
    this.flags = flags;
    this.conditions = conditions;
    this.hint = hint;
    this.toString = toString;
    this.formRegex = formRegex;
  }

  /**
   * Throws rather than returning null when no form(), formCaseSensitive() or similar call set a
   * regex.
   */
  @NotNull
  public String getFormRegex() {
    if (formRegex == null) {
      throw new UnsupportedOperationException("No form was specified");
    }
    return formRegex;
  }

  /**
   * Null-safe boolean check that starts from EMPTY_NO_TOUCHING instead of EMPTY; any result that
   * isVisible does not accept counts as no match.
   */
  public boolean matches(@Nullable Node node) {
    return node != null && match(node, NodeMatch.EMPTY_NO_TOUCHING) != null;
  }

  @Nullable
  public NodeMatch match(@NotNull Node node) {
    return match(node, NodeMatch.EMPTY);
  }

  /**
   * Results that NodeMatch.isVisible rejects, including prevented ones, are reported to callers as
   * null.
   */
  public NodeMatch match(@NotNull Node node, @NotNull NodeMatch match) {
    NodeMatch result = matchWithPrevention(node, match);
    return NodeMatch.isVisible(result) ? result : null;
  }

  @Override
  @Nullable
  public NodeMatch matchWithPrevention(Node node, NodeMatch match) {
    NodeMatch result = matchNoTouch(node, match);
    return result == null ? null : result.withTouchedNode(node).withAnchor(node);
  }

  @Nullable
  NodeMatch matchNoTouch(Node node, NodeMatch match) {
    // All required bits must be present. Example: flags HAS_POS|ROOT rejects a node with only
    // HAS_POS. The flags != 0 test skips the bit check for flag-free patterns such as N.
    if (flags != 0 && (flags & node.flags()) != flags) return null;

    for (NodeMatcher condition : conditions) {
      match = condition.matchWithPrevention(node, match);
      // Stops at the first non-visible result. That result is returned instead of null so a
      // prevention reason reaches the caller.
      if (!NodeMatch.isVisible(match)) return match;
    }

    return match;
  }

  /**
   * Runs pattern on the node previously marked id rather than on the current node, and fails when
   * nothing carries that mark. matchNoTouch leaves the marked node out of the touched set and the
   * anchor unchanged.
   */
  public static NodePattern markedNodeMatches(String id, NodePattern pattern) {
    return custom((node, match) -> {
      Node marked = match.findMarkedNode(id);
      return marked == null ? null : pattern.matchNoTouch(marked, match);
    }).withHint(PatternHint.ALLOW_ANYTHING.withAnotherNode(pattern.hint));
  }

  public static NodePattern custom(Predicate<Node> condition) {
    // Wraps a plain predicate: it keeps the incoming match on true and fails on false.
    return N.with(() -> "custom(" + condition + ")", (node, match) -> condition.test(node) ? match : null);
  }

  public static NodePattern custom(NodeMatcher matcher) {
    // NodePattern arguments are rejected; those are combined with and() instead. The anchor is set
    // to the node before the matcher runs.
    if (matcher instanceof NodePattern) throw new AssertionError("Excessive custom()");
    return N.with(() -> "custom(" + matcher + ")", (node, match) -> matcher.matchWithPrevention(node, match.withAnchor(node)));
  }

  /**
   * Copies this pattern with one more condition and an extended description. Flags, hint and
   * formRegex carry over unchanged.
   */
  private NodePattern with(Supplier<String> toString, NodeMatcher matcher) {
    return new NodePattern(flags, appendCondition(matcher), hint, appendToString(toString), formRegex);
  }

  private NodePattern withFlag(int flag, String toString) {
    return new NodePattern(flags|flag, conditions, hint, appendToString(() -> toString), formRegex);
  }

  /**
   * Produces chained descriptions such as N.pos("...").markAs("x") by joining the previous and new
   * parts with a dot.
   */
  private Supplier<String> appendToString(Supplier<String> toString) {
    Supplier<String> prevToString = this.toString;
    return () -> prevToString.get() + "." + toString.get();
  }

  private NodePattern withHint(@NotNull PatternHint hint) {
    return new NodePattern(flags, conditions, hint, toString, formRegex);
  }

  /**
   * Allocates a new array, so the source pattern's conditions are never changed even when many
   * chains share a prefix such as N.
   */
  private NodeMatcher[] appendCondition(NodeMatcher matcher) {
    NodeMatcher[] newConditions = new NodeMatcher[conditions.length + 1];
    System.arraycopy(conditions, 0, newConditions, 0, conditions.length);
    newConditions[conditions.length] = matcher;
    return newConditions;
  }

  public NodePattern potentialPos(@Language("RegExp") String regex) {
    return with(() -> "withPotentialPos(\"" + regex + "\")", PosMatcher.create(regex, true));
  }

  /**
   * Tests lemma readings from node.tagIndependently() rather than the node's own lemma readings,
   * case-sensitively.
   */
  public NodePattern potentialLemma(@Language("RegExp") String regex) {
    RegexMatcher matcher = Regex.parse(regex).caseSensitiveMatcher();
    return with(() -> "potentialLemma(\"" + regex + "\")", (node, match) ->
      anyMatch(matcher, node.tagIndependently().lemmaReadings()) ? match : null);
  }

  public NodePattern noPos(@Language("RegExp") String regex) {
    // The ".*" case becomes the NO_POS flag bit. Any other regex is the negation of pos(regex).
    return regex.equals(".*") ? withFlag(Node.NO_POS, "noPos()") : andNot(N.pos(regex));
  }

  public NodePattern noPos() {
    return noPos(".*");
  }

  public NodePattern noPotentialPos(@Language("RegExp") String regex) {
    return andNot(N.potentialPos(regex));
  }

  public NodePattern anyPos() {
    return pos(".*");
  }

  public NodePattern pos(@Language("RegExp") String regex) {
    // ".*" means only "has a part of speech", which the HAS_POS flag answers without running a
    // regex.
    if (regex.equals(".*")) {
      return withFlag(Node.HAS_POS, "pos()");
    }

    return with(() -> "pos(\"" + regex + "\")", PosMatcher.create(regex, false));
  }

  /**
   * Index loop over the readings; it returns on the first reading the matcher accepts.
   */
  private static boolean anyMatch(RegexMatcher matcher, List<String> readings) {
    for (int i = 0; i < readings.size(); i++) {
      if (matcher.matches(readings.get(i))) return true;
    }
    return false;
  }

  public NodePattern onlyPos(@Language("RegExp") String regex) {
    RegexMatcher matcher = Regex.parse(regex).caseSensitiveMatcher();
    // pos(regex) is applied first. The extra predicate then fails if any token reading has a null
    // POS or a POS the regex rejects. Example: readings NN and VB with regex "NN" fail because of
    // the VB reading.
    return pos(regex).and(n -> n.tokenReadings().stream().noneMatch(r -> r.pos() == null || !matcher.matches(r.pos())));
  }

  /**
   * Nodes without an NER label fail; otherwise the label's toString() must match case-sensitively.
   */
  public NodePattern label(@Language("RegExp") String regex) {
    RegexMatcher matcher = Regex.parse(regex).caseSensitiveMatcher();
    return with(() -> "label(\"" + regex + "\")", (node, match) -> {
      SentenceWithNERAnnotations.Annotation.Label label = node.nerLabel();
      return label != null && matcher.matches(label.toString()) ? match : null;
    });
  }

  /**
   * The inverse of label: nodes without an NER label pass, and so do nodes whose label the regex
   * rejects.
   */
  public NodePattern noLabel(@Language("RegExp") String regex) {
    RegexMatcher matcher = Regex.parse(regex).caseSensitiveMatcher();
    return with(() -> "noLabel(\"" + regex + "\")", (node, match) -> {
      SentenceWithNERAnnotations.Annotation.Label label = node.nerLabel();
      return label != null && matcher.matches(label.toString()) ? null : match;
    });
  }

  /**
   * Compares forms case-insensitively with the node marked id. getMarkedNode throws
   * NullPointerException if id was not marked earlier in the chain.
   */
  public NodePattern sameWordAs(String id) {
    Supplier<String> toString = () -> "sameFormAs(\"" + id + "\")";
    return with(toString, (node, match) -> {
      String marked = getMarkedNode(id, match, toString).form();
      return node.form().equalsIgnoreCase(marked) ? match : null;
    });
  }

  public NodePattern sameWordAs(int indexDelta) {
    assert indexDelta != 0;
    // The bounds check runs before neighbor() is called. Example: index 0 with delta -1 gives -1
    // and fails. On success the neighbour joins the touched nodes.
    return with(() -> "sameFormAs(\"" + indexDelta + "\")", (node, match) -> {
      final int index = node.index + indexDelta;
      if (index < 0 || index >= node.tree().nodes().size()) return null;
      Node neighbor = node.neighbor(indexDelta);
      return node.form().equalsIgnoreCase(neighbor.form()) ? match.withTouchedNode(neighbor) : null;
    });
  }

  /**
   * Forms must already be lowercase because they are compared with lowForm(). The check is an
   * assert, so it only runs with assertions enabled.
   */
  public NodePattern form(Set<String> forms) {
    List<String> nonLowerCase = forms.stream().filter(f -> !f.toLowerCase(Locale.ROOT).equals(f)).toList();
    assert nonLowerCase.isEmpty() : "Expected lowercase forms, but found " + nonLowerCase;
    return with(() -> "form(" + forms + ")", (node, match) -> forms.contains(node.lowForm()) ? match : null)
      .withHint(hint.withNodeForms(forms));
  }

  public NodePattern formSuffix(@Language("RegExp") String regex) {
    // The regex must describe a finite set of lowercase suffixes; both conditions are only
    // asserted.
    Set<String> suffixes = Regex.parse(regex).possibleValues();
    assert suffixes != null : "Couldn't enumerate the possible values from: " + regex;
    assert StreamEx.of(suffixes).allMatch(f -> f.toLowerCase(Locale.ROOT).equals(f));
    return formSuffix(suffixes);
  }

  /**
   * One suffix uses endsWith. Several suffixes try every tail whose length lies between the
   * shortest and longest suffix. Example: {ing, ed} and "walked" (length 6) try
   * substring(3)="ked", then substring(4)="ed", which matches. A form shorter than every suffix
   * skips the loop and fails.
   */
  private NodePattern formSuffix(Set<String> suffixes) {
    NodeMatcher matcher;
    if (suffixes.size() == 1) {
      String suffix = suffixes.iterator().next();
      matcher = (node, match) -> node.lowForm().endsWith(suffix) ? match : null;
    } else {
      int maxLength = StreamEx.of(suffixes).mapToInt(String::length).max().orElseThrow();
      int minLength = StreamEx.of(suffixes).mapToInt(String::length).min().orElseThrow();
      matcher = (node, match) -> {
        String form = node.lowForm();
        for (int i = Math.max(0, form.length() - maxLength); i <= form.length() - minLength; i++) {
          if (suffixes.contains(form.substring(i))) {
            return match;
          }
        }
        return null;
      };
    }
    return with(() -> "formSuffix(" + String.join(",", suffixes) + ")", matcher)
      .withHint(hint.withNodeSubstrings(suffixes.toArray(new String[0])));
  }

  /**
   * Case-insensitive form match that rejects over-broad or uppercase-bearing regexes first. A
   * leading ".*" whose remainder enumerates to at most 1000 lowercase values becomes a suffix
   * check. Example: ".*(ing|ed)" runs as formSuffix({ing, ed}). Otherwise the regex runs through
   * ciPredicate.
   */
  public NodePattern form(@Language("RegExp") String regex) {
    checkRegexpSanity(regex);

    if (regex.startsWith(".*")) {
      Set<String> values = Regex.parse(regex.substring(2)).possibleValues(MAX_FORM_POSSIBLE_VALUES);
      if (values != null && values.stream().allMatch(s -> s.equals(s.toLowerCase(Locale.ROOT)))) {
        return formSuffix(values).withFormRegex(regex);
      }
    }

    Regex parsed = Regex.parse(regex);
    RegexMatcher matcher = RegexMatcher.create(parsed, false, MAX_FORM_POSSIBLE_VALUES);
    Predicate<Node> predicate = ciPredicate(matcher);
    return with(() -> "form(\"" + regex + "\")", (node, match) -> predicate.test(node) ? match : null)
      .withHint(formHint(parsed, matcher)).withFormRegex(regex);
  }

  /**
   * A full value set becomes a forms hint. Failing that, up to 200 possible substrings become a
   * lowercase substrings hint. If neither is available the hint is unchanged.
   */
  private PatternHint formHint(Regex parsed, RegexMatcher matcher) {
    Set<String> possibleValues = matcher.possibleValues();
    if (possibleValues != null) {
      return hint.withNodeForms(possibleValues);
    }

    Set<String> substrings = parsed.possibleSubstrings(MAX_FORM_POSSIBLE_SUBSTRINGS);
    // no substring hint if any of the substrings is a single letter
    if (substrings != null && !substrings.stream().anyMatch(s -> s.length() == 1 && Character.isLetter(s.charAt(0)))) {
      return hint.withNodeSubstrings(substrings.stream().map(s -> s.toLowerCase(Locale.ROOT)).toArray(String[]::new));
    }
    return hint;
  }

  public NodePattern noForm(@Language("RegExp") String regex) {
    return andNot(N.form(regex));
  }

  /**
   * Rejects ".*" and ".+", any \p{Lu}, and a first character above 'z' that is uppercase. ASCII
   * uppercase first letters therefore pass. An empty regex fails at charAt(0) with
   * StringIndexOutOfBoundsException.
   */
  private static void checkRegexpSanity(@Language("RegExp") String regex) {
    if (".*".equals(regex) || ".+".equals(regex)) {
      throw new IllegalArgumentException("A useless form regex " + regex + " that accepts everything");
    }
    char first = regex.charAt(0);
    // uppercase expectations in a case-insensitive form pattern are likely a misuse
    if (regex.contains("\\p{Lu}") || first > 'z' && Character.isUpperCase(first)) {
      throw new IllegalArgumentException("The pattern contains Unicode uppercase expectations, " +
                                         "it may match unexpectedly on some Java versions." +
                                         "Did you mean to call *FormCaseSensitive(\"" + regex + "\")?");
    }
  }

  /**
   * Matches the original form, not lowForm(), and skips checkRegexpSanity, so uppercase
   * expectations are allowed here.
   */
  public NodePattern formCaseSensitive(@Language("RegExp") String regex) {
    Regex parsed = Regex.parse(regex);
    RegexMatcher matcher = RegexMatcher.create(parsed, true, MAX_FORM_POSSIBLE_VALUES);
    return with(() -> "formCaseSensitive(\"" + regex + "\")", (node, match) -> matcher.matches(node.form()) ? match : null)
      .withHint(formHint(parsed, matcher)).withFormRegex(regex);
  }

  /**
   * The first regex wins, so in chains like form(a).form(b) getFormRegex returns a.
   */
  private NodePattern withFormRegex(String formRegex) {
    if (this.formRegex != null) return this;

    return new NodePattern(flags, conditions, hint, toString, formRegex);
  }

  public NodePattern noFormCaseSensitive(@Language("RegExp") String regex) {
    return andNot(N.formCaseSensitive(regex));
  }

  /**
   * Exact, case-sensitive membership test of each lemma reading against the given set.
   */
  public NodePattern lemma(Set<String> lemmas) {
    return with(() -> "lemma(" + lemmas + ")", (node, match) ->
      node.lemmaReadings().stream().anyMatch(lemmas::contains) ? match : null).withHint(hint.withNodeLemmas(lemmas));
  }

  /**
   * Case-insensitive regex over the lemma readings. The hint receives whatever possibleValues()
   * the matcher reports.
   */
  public NodePattern lemma(@Language("RegExp") String regex) {
    Regex parsed = Regex.parse(regex);
    RegexMatcher matcher = parsed.caseInsensitiveMatcher();
    return with(() -> "lemma(\"" + regex + "\")", (node, match) ->
      anyMatch(matcher, node.lemmaReadings()) ? match : null).withHint(hint.withNodeLemmas(matcher.possibleValues()));
  }

  public NodePattern lemmaCaseSensitive(@Language("RegExp") String regex) {
    Regex parsed = Regex.parse(regex);
    RegexMatcher matcher = parsed.caseSensitiveMatcher();
    return with(() -> "lemmaCaseSensitive(\"" + regex + "\")", (node, match) ->
      anyMatch(matcher, node.lemmaReadings()) ? match : null).withHint(hint.withNodeLemmas(matcher.possibleValues()));
  }

  public NodePattern noLemma(@Language("RegExp") String regex) {
    return andNot(N.lemma(regex));
  }

  public NodePattern noLemmaCaseSensitive(@Language("RegExp") String regex) {
    return andNot(N.lemmaCaseSensitive(regex));
  }

  @NotNull
  private static Predicate<Node> ciPredicate(RegexMatcher matcher) {
    Set<String> possibleValues = matcher.possibleValues();
    if (possibleValues != null) {
      if (possibleValues.size() == 1) {
        String single = possibleValues.iterator().next().toLowerCase(Locale.ROOT);
        return n -> n.lowForm().equals(single);
      }
      Set<String> lowSet = StreamEx.of(possibleValues).map(s -> s.toLowerCase(Locale.ROOT)).toCollection(ObjectOpenHashSet::new);
      return n -> lowSet.contains(n.lowForm());
    }

    return n -> matcher.matches(n.form());
  }

  public NodePattern includeIntoReport() {
    return includeIntoReport(ReportingKind.Always);
  }

  public NodePattern includeIntoReport(ReportingKind kind) {
    // Adds the current node to the reported nodes with the given kind; the match itself never
    // fails here.
    return with(() -> "includeIntoReport()", (node, match) -> match.withReportedNode(node, kind));
  }

  public NodePattern reportRangeTo(String id) {
    return reportRangeTo(id, ReportingKind.Always);
  }

  /**
   * Reports the text from the start of the earlier of the two nodes to the end of the later one.
   * Example: the current node spans 10–14 and the marked node 20–25, giving 10–25. The id must be
   * marked earlier in the chain, and both nodes must belong to the same tree (asserted).
   */
  public NodePattern reportRangeTo(String id, ReportingKind kind) {
    Supplier<String> toString = () -> "reportRangeTo(" + id + ")";
    return with(toString, (node, match) -> {
      Node marked = getMarkedNode(id, match, toString);
      var tree = node.tree();
      assert marked.tree() == tree;
      var range = new TextRange((node.isBefore(marked) ? node : marked).startOffset(), (node.isBefore(marked) ? marked : node).endOffset());
      return match.withReportedRange(range, tree, kind);
    });
  }

  /**
   * Turns a missing mark into a NullPointerException whose message includes the description of the
   * condition that needed it.
   */
  private static Node getMarkedNode(String id, NodeMatch match, Supplier<String> source) {
    Node node = match.findMarkedNode(id);
    if (node == null) {
      throw new NullPointerException("Cannot find node marked " + id + " in " + source.get());
    }
    return node;
  }

  public NodePattern withHeadRelation(@Language("RegExp") String relations) {
    var matcher = HeadRelations.matcher(relations);
    // The hint records the possible relations for all three branches below, including the
    // flag-based ones.
    PatternHint hint = this.hint.withHeadRelations(matcher.possibleRelations);
    // "root" and "punct" are mapped to the flag bits ROOT and PUNCT; every other relation regex runs the
    // HeadRelations matcher.
    if (relations.equals("root")) {
      return withFlag(Node.ROOT, "ROOT").withHint(hint);
    }
    if (relations.equals("punct")) {
      return withFlag(Node.PUNCT, "PUNCT").withHint(hint);
    }
    return with(() -> "withHeadRelation(\"" + relations + "\")", (node, match) ->
      matcher.matches(node) ? match : null).withHint(hint);
  }

  public NodePattern noHeadRelation(@Language("RegExp") String relations) {
    return andNot(N.withHeadRelation(relations));
  }

  public NodePattern withHead(@Language("RegExp") String relations, NodePattern headPattern) {
    // The relation check runs on this node first; the head pattern runs afterwards.
    return withHeadRelation(relations).withHead(headPattern);
  }

  public NodePattern withHead(NodePattern headPattern) {
    // A node without a head fails. The head pattern runs with matchWithPrevention, so the head
    // becomes touched and anchored.
    return with(() -> "withHead(...)", (node, context) -> {
      Node head = node.head();
      return head == null ? null : headPattern.matchWithPrevention(head, context);
    }).withHint(hint.withAnotherNode(headPattern.hint));
  }

  public NodePattern withOptionalDependent(@NotNull @Language("RegExp") String relations, @NotNull NodePattern depPattern) {
    // The N disjunct lets the node match even without such a dependent.
    return and(or(N.withDependent(relations, depPattern), N));
  }

  public NodePattern withDependent(@NotNull @Language("RegExp") String relations) {
    return withDependent(relations, N);
  }

  public NodePattern withDependent(@NotNull @Language("RegExp") String relations, @NotNull NodePattern depPattern) {
    // The HeadRelations matcher is built once here, not on every match.
    var matcher = HeadRelations.matcher(relations);
    // HAS_DEPENDENTS is added along with the condition, so the bitmask can reject a node before the
    // dependents are scanned.
    return new NodePattern(flags|Node.HAS_DEPENDENTS, appendCondition((node, match) -> {
      List<Node> dependents = node.dependents;
      String preventedBy = null;
      for (int i = 0; i < dependents.size(); i++) {
        Node dep = dependents.get(i);
        if (matcher.matches(dep)) {
          // The first dependent that matches without prevention wins at once. Prevented results
          // are only collected, so a later clean match can still succeed.
          NodeMatch eachMatch = depPattern.matchWithPrevention(dep, match);
          if (eachMatch != null) {
            if (eachMatch.preventedBy == null) {
              return eachMatch;
            }
            preventedBy = NodeMatch.appendPrevention(preventedBy, eachMatch);
          }
        }
      }
      // If only prevented matches were found, the original match comes back with their joined
      // reasons; if nothing matched at all, null.
      return preventedBy == null ? null : match.preventedBy(preventedBy);
    }), hint.withAnotherNode(depPattern.hint).withDependentRelations(matcher.possibleRelations),
                          appendToString(() -> "withDependent(\"" + relations + "\", ...)"), formRegex);
  }

  public NodePattern noDependents() {
    return noDependents(".*");
  }

  public NodePattern noDependents(@NotNull @Language("RegExp") String relations) {
    // The ".*" case is the flag bit NO_DEPENDENTS instead of a scan over the dependents.
    return relations.equals(".*") ? withFlag(Node.NO_DEPENDENTS, "noDependents()") : noDependents(relations, N);
  }

  /**
   * Any dependent that depPattern accepts fails the node; no dependents means a pass. matchNoTouch
   * keeps dependents out of the touched set.
   */
  public NodePattern noDependents(@NotNull NodePattern depPattern) {
    return with(() -> "noDependents(...)", (node, match) -> {
      List<Node> dependents = node.dependents;
      for (int i = 0; i < dependents.size(); i++) {
        Node dep = dependents.get(i);
        NodeMatch depMatch = depPattern.matchNoTouch(dep, match);
        if (NodeMatch.isVisible(depMatch)) {
          // If the dependent's match grew the trace log, a trace-prefixed prevention replaces the
          // plain failure so the trace is kept.
          if (depMatch.traceLog.length() > match.traceLog.length()) {
            return match.preventedBy(TRACE_PREVENTION_PREFIX + depMatch.traceLog);
          }
          return null;
        }
      }
      return match;
    });
  }

  /**
   * Like noDependents(pattern), but only dependents whose relation matches are tested against
   * depPattern.
   */
  public NodePattern noDependents(@NotNull @Language("RegExp") String relations, @NotNull NodePattern depPattern) {
    var matcher = HeadRelations.matcher(relations);
    return with(() -> "noDependents(\"" + relations + "\", ...)", (node, match) -> {
      List<Node> dependents = node.dependents;
      for (int i = 0; i < dependents.size(); i++) {
        Node dep = dependents.get(i);
        if (matcher.matches(dep)) {
          NodeMatch depMatch = depPattern.matchNoTouch(dep, match);
          if (NodeMatch.isVisible(depMatch)) {
            if (depMatch.traceLog.length() > match.traceLog.length()) {
              return match.preventedBy(TRACE_PREVENTION_PREFIX + depMatch.traceLog);
            }
            return null;
          }
        }
      }
      return match;
    });
  }

  public NodePattern withOnlyDependents(NodePattern pattern) {
    // Every dependent must match pattern, because none may match its negation. A node without
    // dependents passes.
    return noDependents(not(pattern));
  }

  public NodePattern withPhraseStart(@NotNull NodePattern startPattern) {
    // The start and end patterns run on node.phraseStart() and node.phraseEnd(), which are not
    // null-checked here.
    return with(() -> "withPhraseStart(" + startPattern + ")",
                (node, match) -> startPattern.matchWithPrevention(node.phraseStart(), match)).withHint(hint.withAnotherNode(startPattern.hint));
  }

  public NodePattern withPhraseEnd(@NotNull NodePattern endPattern) {
    return with(() -> "withPhraseEnd(" + endPattern + ")",
                (node, match) -> endPattern.matchWithPrevention(node.phraseEnd(), match)).withHint(hint.withAnotherNode(endPattern.hint));
  }

  public NodePattern inPhrase(NodePattern headPattern) {
    // Succeeds when headPattern matches any node from node.hierarchy(), using the same
    // first-clean-match rule as matchAnyNode.
    return with(() -> "inPhrase(" + headPattern + ")",
      (node, match) -> matchAnyNode(headPattern, match, node.hierarchy())
    ).withHint(hint.withAnotherNode(headPattern.hint));
  }

  @Nullable
  private static NodeMatch matchAnyNode(NodePattern pattern, NodeMatch match, Iterable<Node> nodes) {
    String preventedBy = null;
    for (Node each : nodes) {
      NodeMatch eachMatch = pattern.matchWithPrevention(each, match);
      if (eachMatch != null) {
        if (eachMatch.preventedBy == null) {
          return eachMatch;
        }
        preventedBy = NodeMatch.appendPrevention(preventedBy, eachMatch);
      }
    }
    return preventedBy == null ? null : match.preventedBy(preventedBy);
  }

  public NodePattern markAs(@NotNull String id) {
    // Later conditions, nested patterns and message placeholders can look the node up by this id.
    // unmark maps the id to null instead.
    return with(() -> "markAs(\"" + id + "\")", (node, match) -> match.withMarkedNode(id, node));
  }

  public NodePattern unmark(@NotNull String id) {
    return with(() -> "unmark(\"" + id + "\")", (node, match) -> match.withMarkedNode(id, null));
  }

  public NodePattern alreadyMarkedAs(String mark) {
    // An unmarked id yields null, which equals() never accepts, so the condition fails.
    return with(() -> "alreadyMarkedAs(\"" + mark + "\")", (node, match) -> node.equals(match.findMarkedNode(mark)) ? match : null);
  }

  public NodePattern correct(@NotNull NodeCorrector.Relative corrector) {
    // The corrector is evaluated with the current node as anchor, and its result is stored in the
    // match.
    return with(() -> "correct(...)", (node, match) -> match.withCorrector(corrector.eval(match.withAnchor(node))));
  }

  public NodePattern directlyBefore(@NotNull String id) {
    return directlyBefore(N.alreadyMarkedAs(id));
  }

  /**
   * Fails at the last node, where nextNode() is null. directlyAfter does the same with prevNode()
   * at the first node.
   */
  public NodePattern directlyBefore(NodePattern nextPattern) {
    return with(() -> "directlyBefore(" + nextPattern + ")", (node, match) -> {
      Node nextNode = node.nextNode();
      return nextNode == null ? null : nextPattern.matchWithPrevention(nextNode, match);
    }).withHint(hint.withAnotherNode(nextPattern.hint));
  }

  public NodePattern directlyAfter(@NotNull String id) {
    return directlyAfter(N.alreadyMarkedAs(id));
  }

  public NodePattern directlyAfter(NodePattern prevPattern) {
    return with(() -> "directlyAfter(" + prevPattern + ")", (node, match) -> {
      Node prevNode = node.prevNode();
      return prevNode == null ? null : prevPattern.matchWithPrevention(prevNode, match);
    }).withHint(hint.withAnotherNode(prevPattern.hint));
  }

  public NodePattern before(NodePattern pattern) {
    // skip(1) drops the node itself, so only strictly later nodes (or strictly earlier ones in
    // after()) are tried.
    return with(() -> "before(" + pattern + ")",
                (node, match) -> matchAnyNode(pattern, match, node.forward().skip(1))).withHint(hint.withAnotherNode(pattern.hint));
  }

  public NodePattern after(NodePattern pattern) {
    return with(() -> "after(" + pattern + ")",
                (node, match) -> matchAnyNode(pattern, match, node.back().skip(1))).withHint(hint.withAnotherNode(pattern.hint));
  }

  public NodePattern inSentenceWith(NodePattern pattern) {
    // Matches if pattern fits any other node on either side; the node itself is never tried.
    return or(before(pattern), after(pattern));
  }

  public NodePattern before(@NotNull String id) {
    Supplier<String> toString = () -> "before(\"" + id + "\")";
    // Compares positions with the node marked id, which must exist or getMarkedNode throws.
    return with(toString, (node, match) -> node.isBefore(getMarkedNode(id, match, toString)) ? match : null);
  }

  /**
   * Position relative to the head is read from precomputed node flag bits, not from a scan.
   */
  public NodePattern directlyBeforeHead() {
    return withFlag(Node.DIRECTLY_BEFORE_HEAD, "directlyBeforeHead()");
  }

  public NodePattern beforeHead() {
    return withFlag(Node.BEFORE_HEAD, "beforeHead()");
  }

  public NodePattern directlyAfterHead() {
    return withFlag(Node.DIRECTLY_AFTER_HEAD, "directlyAfterHead()");
  }

  public NodePattern afterHead() {
    return withFlag(Node.AFTER_HEAD, "afterHead()");
  }

  public NodePattern after(@NotNull String id) {
    Supplier<String> toString = () -> "after(\"" + id + "\")";
    return with(toString, (node, match) -> getMarkedNode(id, match, toString).isBefore(node) ? match : null);
  }

  public NodePattern between(@NotNull String idBefore, @NotNull String idAfter) {
    // Both ids must be marked earlier in the chain; the node must lie after idBefore and before
    // idAfter.
    return after(idBefore).before(idAfter);
  }

  public NodePattern andNot(@NotNull NodePattern not) {
    return with(() -> "andNot(" + not + ")", (node, match) -> {
      // The negated pattern runs on a copy without the message and with matchNoTouch, and its
      // result is thrown away. Marks, touches and messages set inside it therefore never leak into
      // the outer match.
      NodeMatch negMatch = not.matchNoTouch(node, match.withoutMessage());
      if (NodeMatch.isVisible(negMatch)) {
        if (negMatch.traceLog.length() > match.traceLog.length()) {
          return match.preventedBy(TRACE_PREVENTION_PREFIX + negMatch.traceLog);
        }
        return null;
      }
      // A null or prevented negated result counts as "not matched", so the node passes with the
      // match unchanged.
      return match;
    });
  }

  public NodePattern andNot(Predicate<Node> predicate) {
    return andNot(custom(predicate));
  }

  /**
   * Finds placeholders such as $subj. $_ stands for the current node; any other name must be a
   * marked id.
   */
  private static final Pattern msgInjection = Pattern.compile("\\$([\\w_]+)");

  public NodePattern message(@NotNull String message) {
    Supplier<String> toString = () -> "message(\"" + message + "\")";
    return with(toString, (node, match) -> {
      String actual = message;
      int offset = 0;
      // Replaces placeholders left to right. The search resumes after the inserted text, so a $
      // inside inserted text is not expanded. Example: "Use $x, not $_" substitutes node x, then
      // the current node. An unknown id throws through getMarkedNode.
      while (true) {
        Matcher matcher = msgInjection.matcher(actual);
        if (!matcher.find(offset)) {
          return match.withMessage(actual);
        }

        String id = matcher.group(1);
        Node toInsert = "_".equals(id) ? node : getMarkedNode(id, match, toString);
        actual = actual.substring(0, matcher.start()) + toInsert.presentableText() + actual.substring(matcher.end());
        offset = matcher.start() + toInsert.presentableText().length();
      }
    });
  }

  public NodePattern inFlatTree() {
    return with(() -> "inFlatTree()", (node, match) -> node.tree().isFlat() ? match : null);
  }

  public NodePattern inCloudTree() {
    // Negation of inFlatTree.
    return andNot(N.inFlatTree());
  }

  public NodePattern spaceAfter() {
    return withFlag(Node.SPACE_AFTER, "spaceAfter()");
  }

  public NodePattern spaceBefore() {
    return withFlag(Node.SPACE_BEFORE, "spaceBefore()");
  }

  /**
   * Needs both SPACE_BEFORE and SPACE_AFTER bits; noSpaceAround likewise needs both NO_SPACE bits.
   */
  public NodePattern spaceAround() {
    return spaceBefore().spaceAfter();
  }

  public NodePattern noSpaceAfter() {
    return withFlag(Node.NO_SPACE_AFTER, "noSpaceAfter()");
  }

  public NodePattern noSpaceBefore() {
    return withFlag(Node.NO_SPACE_BEFORE, "noSpaceBefore()");
  }

  public NodePattern noSpaceAround() {
    return noSpaceBefore().noSpaceAfter();
  }

  public static NodePattern not(@NotNull NodePattern negated) {
    // A pattern that accepts any node the negated pattern rejects, built on N.
    return N.andNot(negated);
  }

  /** @see NodePattern#or(NodePattern...)
   * @deprecated this makes no sense, use the single-disjunct pattern directly
   */
  @Deprecated
  public static NodePattern or(@NotNull NodePattern singleDisjunct) {
    return singleDisjunct;
  }

  /**
   * Matches when at least one disjunct matches.
   */
  public static NodePattern or(@NotNull NodePattern @NotNull ... disjuncts) {
    // A single disjunct is returned as is. A disjunct with no flags and exactly one OrCondition
    // has its branches and per-branch hints spliced in, so or(or(a, b), c) becomes one OrCondition
    // over a, b and c.
    if (disjuncts.length == 1) return disjuncts[0];
    List<NodePattern> flatConditions = new ArrayList<>();
    List<PatternHint> flatHints = new ArrayList<>();
    for (NodePattern part : disjuncts) {
      NodeMatcher[] conditions = part.conditions;
      if (part.flags == 0 && conditions.length == 1 && conditions[0] instanceof OrCondition or) {
        Collections.addAll(flatConditions, or.disjuncts());
        for (DisjunctIndex index = or.index(); index != null; index = index.next()) {
          flatHints.addAll(index.ownHints());
        }
      } else {
        flatConditions.add(part);
        flatHints.add(part.hint);
      }
    }
    // Keeps only the flag bits every branch requires, so the outer bitmask can reject a node
    // before any branch runs. Example: HAS_POS|ROOT and HAS_POS give HAS_POS.
    int flags = -1;
    for (NodePattern condition : flatConditions) {
      flags &= condition.flags;
    }
    // The resulting pattern has no formRegex, and its hint is the or() of the flattened branch
    // hints.
    OrCondition condition = new OrCondition(flatConditions.toArray(NodePattern[]::new), DisjunctIndex.build(flatHints));
    return new NodePattern(flags, new NodeMatcher[]{condition}, PatternHint.or(flatHints),
                           () -> "or(" + StreamEx.of(disjuncts).map(p -> "\n  " + p + ",").joining() + "\n)", null);
  }

  /** @deprecated this makes no sense, use the single-disjunct pattern directly */
  @Deprecated
  public NodePattern andOr(NodePattern singleDisjunct) {
    return and(singleDisjunct);
  }

  public NodePattern andOr(NodePattern... disjuncts) {
    return and(or(disjuncts));
  }

  public NodePattern andOptionally(NodePattern pattern) {
    // Or with N makes the extra pattern optional: the node matches whether or not pattern fits.
    return and(or(pattern, N));
  }

  public NodePattern and(NodeMatcher matcher) {
    // Overload resolution sends NodePattern arguments to and(NodePattern), so custom() here only
    // receives other matchers.
    return and(custom(matcher));
  }

  public NodePattern and(Predicate<Node> predicate) {
    return and(custom(predicate));
  }

  public NodePattern and(NodePattern pattern) {
    // Flags are OR-ed, and the other pattern's conditions are appended after this one's so they
    // see its marks. Hints are combined with PatternHint.and.
    return new NodePattern(flags | pattern.flags, appendConditions(pattern.conditions), hint.and(pattern.hint),
                           appendToString(() -> "and(" + pattern + ")"),
                           // Prefer formRegex of this pattern
                           this.formRegex != null ? this.formRegex : pattern.formRegex);
  }

  private NodeMatcher[] appendConditions(NodeMatcher[] appended) {
    NodeMatcher[] newConditions = new NodeMatcher[conditions.length + appended.length];
    System.arraycopy(conditions, 0, newConditions, 0, conditions.length);
    System.arraycopy(appended, 0, newConditions, conditions.length, appended.length);
    return newConditions;
  }

  public NodePattern withPrevSibling(NodePattern pattern) {
    // Each sibling variant fails when the sibling accessor returns null, for example at the edge
    // of the sibling list.
    return with(() -> "withPrevSibling(" + pattern + ")", (node, match) -> {
      Node prev = node.prevSibling();
      return prev == null ? null : pattern.matchWithPrevention(prev, match);
    }).withHint(hint.withAnotherNode(pattern.hint));
  }

  public NodePattern withPrevSiblingIncludingOtherSide(NodePattern pattern) {
    return with(() -> "withPrevSiblingIncludingOtherSide(" + pattern + ")", (node, match) -> {
      Node prev = node.prevSiblingIncludingOtherSide();
      return prev == null ? null : pattern.matchWithPrevention(prev, match);
    }).withHint(hint.withAnotherNode(pattern.hint));
  }

  public NodePattern withNextSibling(NodePattern pattern) {
    return with(() -> "withNextSibling(" + pattern + ")", (node, match) -> {
      Node next = node.nextSibling();
      return next == null ? null : pattern.matchWithPrevention(next, match);
    }).withHint(hint.withAnotherNode(pattern.hint));
  }

  public NodePattern withNextSiblingIncludingOtherSide(NodePattern pattern) {
    return with(() -> "withNextSiblingIncludingOtherSide(" + pattern + ")", (node, match) -> {
      Node next = node.nextSiblingIncludingOtherSide();
      return next == null ? null : pattern.matchWithPrevention(next, match);
    }).withHint(hint.withAnotherNode(pattern.hint));
  }
  
  /**
   * headIndex is the current node's position within the run of consecutive forms. Example:
   * headIndex 1, three forms and node index 5 give nodes 4–6. A run that would cross a sentence
   * edge fails, and on success every node of the run is touched.
   */
  public NodePattern inFormSequence(int headIndex, @Language("RegExp") String... forms) {
    assert headIndex >= 0 && headIndex < forms.length;

    List<Regex> parsed = Arrays.stream(forms).map(Regex::parse).toList();
    List<RegexMatcher> matchers = parsed.stream().map(Regex::caseInsensitiveMatcher).toList();
    Predicate<Node>[] patterns = matchers.stream().map(NodePattern::ciPredicate).toArray(Predicate[]::new);
    // This node gets the forms hint of forms[headIndex]; each other position adds a separate
    // other-node hint.
    PatternHint hint = this.hint.withNodeForms(matchers.get(headIndex).possibleValues());
    for (int i = 0; i < patterns.length; i++) {
      if (i != headIndex) {
        hint = hint.withAnotherNode(PatternHint.ALLOW_ANYTHING.withNodeForms(matchers.get(i).possibleValues()));
      }
    }

    return with(() -> "formSequence(" + headIndex + ", " + List.of(forms) + ")", (node, match) -> {
      List<Node> nodes = node.tree().nodes();
      int start = node.index - headIndex;
      int end = node.index + patterns.length - headIndex;
      if (start < 0 || end > nodes.size()) return null;

      for (int i = start; i < end; i++) {
        if (!patterns[i - start].test(nodes.get(i))) return null;
      }

      return match.withTouchedNodes(nodes.subList(start, end));
    }).withHint(hint);
  }

  public NodePattern inFormSequence(int headIndex, int orAnotherHeadIndex, @Language("RegExp") String... forms) {
    // Either position may be the current node, for example a two-word expression anchored on
    // either word.
    return or(inFormSequence(headIndex, forms), inFormSequence(orAnotherHeadIndex, forms));
  }
  
  public NodePattern reportEverythingTouched() {
    return reportEverythingTouched(ReportingKind.Always);
  }
  
  public NodePattern reportEverythingTouched(ReportingKind kind) {
    // The current node is appended because it joins the touched set only after all conditions have
    // run.
    return with(() -> "reportEverythingTouched", (node, match) ->
      match.withReportedNodes(StreamEx.of(match.allTouchedNodes()).append(node), kind));
  }

  public NodePattern withNeighbor(int indexDelta, NodePattern neighborPattern) {
    assert indexDelta != 0;
    return with(() -> "withNeighbor(" + indexDelta + ", " + neighborPattern + ")", (node, match) -> {
      // The index is checked against the tree size before neighbor() is called, so an out-of-range
      // delta fails instead of reaching neighbor().
      final int index = node.index + indexDelta;
      if (index < 0 || index >= node.tree().nodes().size()) return null;

      return neighborPattern.matchWithPrevention(node.neighbor(indexDelta), match);
    }).withHint(hint.withAnotherNode(neighborPattern.hint));
  }

  public NodePattern anyMatchUntil(String untilLabel, NodePattern intermediateNode) {
    Supplier<String> toString = () -> "anyMatchUntil(" + untilLabel + ", " + intermediateNode + ")";
    return with(toString, (node, match) -> {
      Node target = getMarkedNode(untilLabel, match, toString);
      // Fails when the marked node is the current node. Otherwise the nodes from nextUntil, walked
      // from the earlier of the two towards the later, are tried with matchAnyNode.
      if (target == node) {
        return null;
      }
      StreamEx<Node> stream = target.isBefore(node) ? target.nextUntil(node) : node.nextUntil(target);
      return matchAnyNode(intermediateNode, match, stream);
    }).withHint(hint.withAnotherNode(intermediateNode.hint));
  }

  public NodePattern noMatchUntil(String untilLabel, NodePattern intermediateNode) {
    return andNot(N.anyMatchUntil(untilLabel, intermediateNode));
  }

  public NodePattern suggestActions(ActionSuggestion... suggestions) {
    // Attaches the given action suggestions to the match unconditionally.
    return with(() -> "suggest(" + List.of(suggestions) + ")", (node, match) -> match.withActions(suggestions));
  }

  /**
   * A shortcut for {@link #withSubstringHint(Set)}, allowing regular expressions.
   */
  public NodePattern withSubstringHint(@Language("RegExp") String regex) {
    // The regex must enumerate to a finite set; this is only asserted.
    Set<String> values = Regex.parse(regex).possibleValues();
    assert values != null : "Couldn't enumerate the possible values from: " + regex;
    return withSubstringHint(values);
  }

  /**
   * Adds a one-node hint based on the given substrings,
   * and requires the lowercased node form to contain at least one of them.
   * Fails if substring hints were already inferred automatically.
   */
  public NodePattern withSubstringHint(Set<String> possibleNodeSubstrings) {
    // Lowercases and removes duplicates. When every disjunct already has an automatic substring or
    // form hint, PatternHint.Disjunct.areAllLonger must accept the new substrings against those,
    // or construction throws. A disjunct with neither hint turns the check off.
    String[] low = possibleNodeSubstrings.stream().map(s -> s.toLowerCase(Locale.ROOT)).distinct().toArray(String[]::new);

    List<PatternHint.Disjunct> disjuncts = hint.disjuncts();
    Set<String> auto = new HashSet<>();
    for (PatternHint.Disjunct disjunct : disjuncts) {
      var autoSubstrings = disjunct.nodeSubstring();
      if (autoSubstrings == null) autoSubstrings = disjunct.nodeForm();
      if (autoSubstrings == null) {
        auto = null;
        continue;
      }
      if (auto != null) {
        Collections.addAll(auto, autoSubstrings);
      }
    }
    if (auto != null && !PatternHint.Disjunct.areAllLonger(low, auto.toArray(new String[0]))) {
      throw new RuntimeException("Substring hints were inferred automatically: " + auto);
    }

    // The Aho–Corasick trie finds any of the substrings inside lowForm() in one pass; a non-null
    // findFirst means at least one occurs.
    var trie = new AhoCorasickDoubleArrayTrie<Boolean>();
    trie.build(StreamEx.of(low).mapToEntry(__ -> true).toMap());
    return withHint(hint.withNodeSubstrings(low))
      .with(() -> "withSubstringHint(" + List.of(possibleNodeSubstrings) + ")",
      (node, match) -> trie.findFirst(node.lowForm()) != null ? match : null);
  }

  /** Transforms the pattern wrapped by {@link #costCenter(String)} */
  @VisibleForTesting
  public static BiFunction<String, NodePattern, NodeMatcher> costCenterTransform = (__, pattern) -> pattern;

  public NodePattern costCenter(String name) {
    // This whole pattern becomes one condition of a fresh N, described only by name. The hint is
    // kept; flags and formRegex are not copied to the outer pattern.
    return N.with(() -> name, costCenterTransform.apply(name, this)).withHint(hint);
  }

  public NodePattern trace(String name) {
    // match.trace(name) extends the trace log, whose length andNot and noDependents compare to
    // decide whether to keep a trace prevention.
    return with(() -> name, (node, match) -> match.trace(name));
  }

  public NodePattern nonCrazy() {
    return with(() -> "nonCrazy()", (node, match) -> {
      // Already-prevented matches pass through unchanged, so the first prevention reason stays.
      if (match.preventedBy != null) return match;
      StreamEx<Node> allTouched = StreamEx.of(match.allTouchedNodes()).append(node);
      // Touched nodes plus the current one are checked in document order (tree start offset plus
      // node start offset). The first crazy-parse message becomes the prevention reason.
      for (Node n : allTouched.sortedByInt(n -> n.tree().startOffset() + n.startOffset())) {
        String msg = n.tree().crazyParseNodes().getCrazyMessage(n);
        if (msg != null) {
          return match.preventedBy(CRAZY_PARSE_PREVENTION_PREFIX + msg);
        }
      }
      return match;
    });
  }

  public NodePattern onlyWithSuggestions() {
    // Fails when the corrections collected so far produce no changes.
    return with(() -> "onlyWithSuggestions()", (node, match) -> match.calcCorrectionChanges().isEmpty() ? null : match);
  }

  public NodePattern letterWord() {
    // Letter-only words and capitalization are read from precomputed node flag bits.
    return withFlag(Node.LETTER_WORD, "letterWord()");
  }

  public NodePattern capitalized() {
    return withFlag(Node.CAPITALIZED, "capitalized()");
  }

}
