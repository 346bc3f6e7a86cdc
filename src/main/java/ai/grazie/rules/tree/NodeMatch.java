/*
 * Represents one immutable pattern match over a sentence tree and derives from it the text ranges
 * to highlight and the fixes to offer. Pattern code builds a match by chaining the with* methods,
 * each returning a new instance or this when nothing changes, so a partial match can be extended
 * in several ways without affecting the others. Reported ranges are stored in absolute offsets,
 * that is shifted by the tree's start offset, while nodes keep tree-relative ranges. The derived
 * values (reported ranges, replacement range, raw fixes, problem fixes) are computed lazily from
 * the anchor's tree and cached per instance, so they need a non-null anchor. matchAll drives a
 * pattern over every node of a tree and wraps the results.
 */
package ai.grazie.rules.tree;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.util.CharUtil;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class NodeMatch {
  /**
   * Starting point for matching; it has no anchor, so any method calling anchor() fails on it
   * until an anchor is set by withAnchor or a touched node.
   */
  public static final NodeMatch EMPTY = new NodeMatch(null, Set.of(), List.of(), Map.of(), List.of(), null, null,
                                                      List.of(), false, false, false, "", null, Metadata.EMPTY);
  // Sentinel set: matches created with it never record touched nodes
  private static final Set<Node> NO_TOUCHING = Collections.unmodifiableSet(new HashSet<>());
  /**
   * Like EMPTY, but withTouchedNode compares the touched set by identity with NO_TOUCHING and
   * returns the match unchanged, so every match derived from this one keeps the same empty set,
   * records no touched nodes and is not re-anchored by touching either.
   */
  static final NodeMatch EMPTY_NO_TOUCHING = new NodeMatch(null, NO_TOUCHING,
                                                           List.of(), Map.of(), List.of(), null, null,
                                                           List.of(), false, false, false, "", null, Metadata.EMPTY);

  @Nullable private final Node anchor;
  /**
   * Nodes the match has looked at; withTouchedNode copies the set before adding, leaving the
   * previous instance's set unchanged.
   */
  private final Set<Node> touchedNodes;
  /**
   * Explicitly reported ranges with their kind, already in absolute offsets (see
   * withReportedRange); reportedRanges() uses the Always ones when present and otherwise falls
   * back to fix or anchor ranges.
   */
  @ApiStatus.Internal public final List<ReportedRange> _reportedRanges;
  /**
   * Named marks set through withMarkedNode; an id maps to at most one node.
   */
  private final Map<String, Node> id2Node;
  /**
   * Correctors whose suggestions become the raw fixes; their order sets the order of the fixes.
   */
  private final List<NodeCorrector> correctors;
  public final Metadata metadata;
  @Nullable private final String message;
  @Nullable public final SuppressableKind suppressableKind;
  public final List<ActionSuggestion> actions;
  public final boolean autoFixCapable;
  public final boolean hasLowConfidence;
  public final boolean concedeToOtherGrammarCheckers;
  /**
   * Comma-separated debug names appended by trace() and shown by toString.
   */
  public final String traceLog;
  /**
   * Non-null means the match was blocked for the given reason; isVisible returns false for such a
   * match, and appendPrevention joins reasons from several matches.
   */
  @Nullable public final String preventedBy;

  /**
   * Takes the collections as given without copying; every with* method passes either a fresh copy
   * or the unchanged collection of this instance.
   */
  NodeMatch(@Nullable Node anchor,
            Set<Node> touchedNodes,
            List<ReportedRange> reportedRanges,
            Map<String, Node> id2Node,
            List<NodeCorrector> correctors,
            @Nullable String message,
            @Nullable SuppressableKind suppressableKind,
            List<ActionSuggestion> actions,
            boolean autoFixCapable,
            boolean hasLowConfidence,
            boolean concedeToOtherGrammarCheckers,
            String traceLog,
            @Nullable String preventedBy,
            Metadata metadata) {
    this.anchor = anchor;
    this.touchedNodes = touchedNodes;
    _reportedRanges = reportedRanges;
    this.id2Node = id2Node;
    this.correctors = correctors;
    this.message = message;
    this.suppressableKind = suppressableKind;
    this.actions = actions;
    this.autoFixCapable = autoFixCapable;
    this.hasLowConfidence = hasLowConfidence;
    this.concedeToOtherGrammarCheckers = concedeToOtherGrammarCheckers;
    this.traceLog = traceLog;
    this.preventedBy = preventedBy;
    this.metadata = metadata;
  }

  /**
   * Same lookup as findMarkedNode for marks a pattern requires; a missing id throws
   * NullPointerException naming the id.
   */
  public Node getMarkedNode(String id) {
    Node node = findMarkedNode(id);
    if (node == null) throw new NullPointerException("Cannot find node marked " + id);
    return node;
  }

  public @Nullable Node findMarkedNode(String id) {
    return id2Node.get(id);
  }

  /**
   * Appends after the existing correctors rather than replacing them; an empty argument returns
   * this, which keeps its cached fixes.
   */
  public NodeMatch withCorrectors(List<? extends NodeCorrector> newCorrectors) {
    if (newCorrectors.isEmpty()) return this;

    List<NodeCorrector> corrs = new ArrayList<>(correctors);
    corrs.addAll(newCorrectors);
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, corrs, message, suppressableKind, actions,
                         autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  public NodeMatch withCorrector(@Nullable NodeCorrector corrector) {
    return corrector == null ? this : withCorrectors(List.of(corrector));
  }

  /**
   * Adds a mark, or removes it when node is null; with assertions on, re-marking an existing id or
   * removing an absent one fails. Works on a copy so this instance's marks stay as they were.
   */
  public NodeMatch withMarkedNode(String id, @Nullable Node node) {
    HashMap<String, Node> map = new HashMap<>(id2Node);
    if (node != null) {
      @Nullable Node prev = map.put(id, node);
      assert prev == null : "There's already a node marked as " + id + ": " + prev + "; can't mark as such " + node;
    } else {
      @Nullable Node prev = map.remove(id);
      assert prev != null : "There's no node marked as " + id;
    }
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, map, correctors, message,
                         suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers,
                         traceLog, preventedBy, metadata);
  }

  /**
   * Identity comparison; returning this for the same node also keeps this instance's cached ranges
   * and fixes.
   */
  public NodeMatch withAnchor(Node node) {
    if (node == anchor) return this;

    return new NodeMatch(node, touchedNodes, _reportedRanges, id2Node, correctors, message,
                         suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers,
                         traceLog, preventedBy, metadata);
  }

  /**
   * Returns this for null, already touched nodes and NO_TOUCHING matches; otherwise the result is
   * also anchored at the newly touched node, so the last node touched becomes the anchor that
   * ranges and fixes are computed from.
   */
  public NodeMatch withTouchedNode(@Nullable Node node) {
    if (node == null || touchedNodes == NO_TOUCHING || touchedNodes.contains(node)) return this;

    Set<Node> set = new HashSet<>(touchedNodes);
    set.add(node);
    return new NodeMatch(node, set, _reportedRanges, id2Node, correctors, message,
                         suppressableKind, actions, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers,
                         traceLog, preventedBy, metadata);
  }

  public NodeMatch withTouchedNodes(@Nullable Node... nodes) {
    return withTouchedNodes(Arrays.asList(nodes));
  }

  /**
   * Folds withTouchedNode over the nodes in order, so with several new nodes the anchor ends on
   * the last one that was not already touched.
   */
  public NodeMatch withTouchedNodes(Iterable<@Nullable Node> nodes) {
    NodeMatch result = this;
    for (Node node : nodes) {
      result = result.withTouchedNode(node);
    }
    return result;
  }

  public NodeMatch withReportedNode(@Nullable Node node) {
    return withReportedNode(node, ReportingKind.Always);
  }

  /**
   * Records the node's tree-relative range, converted to absolute offsets, and then touches it,
   * which also makes it the anchor unless it was touched before or the match ignores touches.
   */
  public NodeMatch withReportedNode(@Nullable Node node, ReportingKind kind) {
    if (node == null) return this;
    return withReportedRange(node.textRange(), node.tree(), kind).withTouchedNode(node);
  }

  public NodeMatch withReportedNodes(@Nullable Node... nodes) {
    return withReportedNodes(Arrays.asList(nodes));
  }

  public NodeMatch withReportedNodes(Iterable<@Nullable Node> nodes) {
    return withReportedNodes(nodes, ReportingKind.Always);
  }
  
  /**
   * Applies withReportedNode per node in order; null entries are skipped.
   */
  public NodeMatch withReportedNodes(Iterable<@Nullable Node> nodes, ReportingKind kind) {
    NodeMatch result = this;
    for (Node node : nodes) {
      result = result.withReportedNode(node, kind);
    }
    return result;
  }

  public NodeMatch withSuppressableKind(SuppressableKind newKind) {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, newKind, actions, autoFixCapable,
                         hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * New actions are appended after existing ones; duplicates by equals are dropped, keeping the
   * first occurrence.
   */
  public NodeMatch withActions(ActionSuggestion... actionSuggestions) {
    List<ActionSuggestion> newList = StreamEx.of(actions).append(actionSuggestions).distinct().toList();
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, suppressableKind,
                         newList, autoFixCapable, hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  public NodeMatch enableAutoFix() {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, suppressableKind, actions, true, 
                         hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  public NodeMatch concedingToOtherGrammarCheckers() {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, suppressableKind, actions, autoFixCapable,
                         hasLowConfidence, true, traceLog, preventedBy, metadata);
  }

  public NodeMatch withLowConfidence() {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, suppressableKind, actions, autoFixCapable,
                         true, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * A message can be set only once and must be non-empty. A trailing comma, colon or semicolon
   * always fails, and a trailing period fails unless another period appears earlier: "Use a
   * comma." throws, while "Use a comma. Or a dash." is accepted.
   */
  public NodeMatch withMessage(String message) {
    if (this.message != null) throw new IllegalStateException("Message already set to " + this.message);

    if (message.isEmpty()) throw new IllegalArgumentException("The message cannot be empty");

    char last = message.charAt(message.length() - 1);
    if (CharUtil.isAnyOf(",.:;", last) && !hasSeveralDots(message)) {
      throw new IllegalArgumentException("Single-sentence messages should not end with " + last + ": " + message);
    }

    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, suppressableKind, actions, autoFixCapable,
                         hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * Builds a comma-separated trail: tracing "a" then "b" gives "a, b".
   */
  NodeMatch trace(String debugName) {
    String trace = traceLog.isEmpty() ? debugName : traceLog + ", " + debugName;
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, suppressableKind, actions, autoFixCapable,
                         hasLowConfidence, concedeToOtherGrammarCheckers, trace, preventedBy, metadata);
  }

  /**
   * Replaces any previous reason instead of joining it; joining is done by appendPrevention.
   */
  NodeMatch preventedBy(@Nullable String reason) {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, suppressableKind, actions, autoFixCapable,
                         hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, reason, metadata);
  }

  /**
   * Metadata is left out of equals and hashCode, so two matches differing only here compare equal.
   */
  public <T> NodeMatch withMetadata(Metadata.Key<T> key, @NotNull T data) {
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, suppressableKind, actions, autoFixCapable,
                         hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata.with(key, data));
  }

  /**
   * True only when the message ends with a period and has at least one more period before it.
   */
  private static boolean hasSeveralDots(String message) {
    return message.endsWith(".") && message.substring(0, message.length() - 1).contains(".");
  }

  /**
   * Allows a new message to be set afterwards, since withMessage refuses to overwrite one.
   */
  NodeMatch withoutMessage() {
    if (message == null) return this;
    return new NodeMatch(anchor, touchedNodes, _reportedRanges, id2Node, correctors, null, suppressableKind, actions, autoFixCapable,
                         hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * Lazily computed caches for the derived values. They are volatile and written without locking,
   * so two threads may both compute a value and the last write wins; the inputs are final fields
   * of this instance.
   */
  private volatile @Nullable List<TextRange> reportedRanges;
  private volatile @Nullable TextRange replacementRange;
  private volatile @Nullable List<RawFix> _rawFixes;
  private volatile @Nullable List<ProblemFix> fixes;

  /**
   * Explicit Always ranges are returned as given. Without them, the ranges of all correction
   * changes, each widened to whole words, are spanned into one range, or the anchor's range is
   * used when there are no changes; that single range is then trimmed of an edge space and widened
   * to whole words again.
   */
  public List<TextRange> reportedRanges() {
    List<TextRange> result = reportedRanges;
    if (result == null) {
      result = explicitlyReportedRanges(ReportingKind.Always);
      if (result.isEmpty()) {
        List<TextRange> changeRanges = changeRanges(calcCorrectionChanges()).toList();
        result = List.of(expandToWholeWord(removeEdgeSpace(
          changeRanges.isEmpty() ? absoluteRange(anchor()) : TextRange.spanRanges(StreamEx.of(changeRanges)))));
      }
      reportedRanges = result;
    }
    return result;
  }

  /**
   * Drops one space at either edge of a range of at least three characters, converting to
   * tree-relative offsets to read the text. Only one side is trimmed: " cat" becomes "cat", while
   * " cat " matches neither pattern and stays as is.
   */
  private TextRange removeEdgeSpace(TextRange range) {
    if (range.length() >= 3) {
      String highlighted = range.shiftLeft(anchor().tree().startOffset()).substring(anchor().tree().text());

      if (highlighted.matches(" \\S.*\\S")) {
        return new TextRange(range.start() + 1, range.end());
      }
      if (highlighted.matches("\\S.*\\S ")) {
        return new TextRange(range.start(), range.end() - 1);
      }
    }

    return range;
  }

  public NodeMatch withReportedRange(int start, int end, Tree tree) { return withReportedRange(new TextRange(start, end), tree); }

  public NodeMatch withReportedRange(TextRange range, Tree tree) {
    return withReportedRange(range, tree, ReportingKind.Always);
  }

  /**
   * The range is tree-relative and stored shifted by the tree's start; an empty range is ignored
   * and returns this. Example: range 3..7 in a tree starting at 100 is stored as 103..107.
   */
  public NodeMatch withReportedRange(TextRange range, Tree tree, ReportingKind kind) {
    if (range.length() == 0) return this;

    ArrayList<ReportedRange> list = new ArrayList<>(_reportedRanges);
    list.add(new ReportedRange(range.shiftRight(tree.startOffset()), kind));
    return new NodeMatch(anchor, touchedNodes, list, id2Node, correctors, message, suppressableKind, actions, autoFixCapable,
                         hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy, metadata);
  }

  /**
   * Absolute-offset variant; an empty or reversed gap returns false, and adjacent ranges are
   * handled by touches in explicitlyReportedRanges.
   */
  private static boolean isWhiteSpaceAway(Tree tree, int start, int end) {
    if (start >= end) return false;

    int treeStart = tree.startOffset();
    return isWhiteSpaceAway(tree.text(), start - treeStart, end - treeStart);
  }

  /**
   * Text-relative check that every character between start and end is some kind of space;
   * out-of-bounds offsets give false instead of an exception.
   */
  public static boolean isWhiteSpaceAway(String text, int start, int end) {
    return start >= 0 && end <= text.length() &&
           text.substring(start, end).chars().allMatch(c -> CharUtil.isAnySpace((char)c));
  }

  /**
   * Converts a node's tree-relative range to absolute offsets.
   */
  private static TextRange absoluteRange(Node node) {
    return node.textRange().shiftRight(node.tree().startOffset());
  }

  public TextRange replacementRange() {
    TextRange result = replacementRange;
    if (result == null) replacementRange = result = calcReplacementRange();
    return result;
  }

  /**
   * With correctors, spans both the raw fix changes, which are already absolute, and each
   * corrector's own change range shifted to absolute, sorted by start, then widens to whole words;
   * without correctors it is the anchor's range widened.
   */
  private TextRange calcReplacementRange() {
    if (!correctors.isEmpty()) {
      return expandToWholeWord(TextRange.spanRanges(
        StreamEx.of(rawFixes()).map(f -> f.change.changedRange())
          .append(correctors.stream().map(c -> c.calcChangeRange().shiftRight(anchor().tree().startOffset())))
          .sortedByInt(TextRange::start)));
    }
    return expandToWholeWord(absoluteRange(anchor()));
  }

  /**
   * Widens a range to word boundaries, working in tree-relative offsets and converting back at the
   * end. An empty range first becomes the bounds of the node findBestNodeAt returns. The start
   * moves to the token's start when it falls inside the token or the token is glued to a following
   * word, then keeps absorbing previous tokens that touch with no gap and contain a letter or
   * digit; the end is treated the same way forward. Example: "can" and "not" written with no space
   * are absorbed together, while a preceding "," stops the walk.
   */
  private TextRange expandToWholeWord(TextRange range) {
    Tree tree = anchor().tree();
    int start = range.start() - tree.startOffset();
    int end = range.end() - tree.startOffset();

    Node token = start == end ? tree.findBestNodeAt(start) : tree.findNodeAt(start);
    if (token != null) {
      if (start == end) {
        start = token.startOffset();
        end = token.endOffset();
      }
      Node next = token.nextNode();
      if (token.textRange().containsExclusive(start) ||
          next != null && formOneWord(token, next)) {
        start = token.startOffset();
      }
      if (start == token.startOffset()) {
        while (true) {
          Node prev = token.prevNode();
          // Stops at a gap, where the previous token ends before this one starts, or at a token
          // with no letters or digits.
          if (prev == null || prev.endOffset() < token.startOffset() || isPunctuation(prev)) break;
          start = (token = prev).startOffset();
        }
      }
    }

    // The end is looked up on its own, so the forward walk starts from the token at the end
    // position, not from where the start walk stopped.
    token = tree.findNodeAt(end);
    if (token != null) {
      if (token.textRange().containsExclusive(end)) {
        end = token.endOffset();
      }
      if (end == token.endOffset()) {
        while (true) {
          Node next = token.nextNode();
          if (next == null || next.startOffset() > token.endOffset() || isPunctuation(next)) break;
          end = (token = next).endOffset();
        }
      }
    }
    return new TextRange(start, end).shiftRight(tree.startOffset());
  }

  /**
   * A node counts as punctuation when its form has no letter or digit, such as "," or "--"; an
   * empty form also counts.
   */
  private static boolean isPunctuation(Node node) {
    return node.form().chars().noneMatch(Character::isLetterOrDigit);
  }

  /**
   * Two nodes form one word when they touch exactly and both contain a letter or digit.
   */
  private static boolean formOneWord(Node n1, Node n2) {
    return n1.endOffset() == n2.startOffset() &&
           n1.form().chars().anyMatch(Character::isLetterOrDigit) &&
           n2.form().chars().anyMatch(Character::isLetterOrDigit);
  }

  /**
   * Span covering everything the match involves: touched nodes, the anchor, reported ranges and
   * the replacement range, all in absolute offsets; needs an anchor.
   */
  public TextRange touchedRange() {
    return TextRange.spanRanges(StreamEx.of(allTouchedNodes())
                        .append(anchor())
                        .map(NodeMatch::absoluteRange)
                        .append(reportedRanges())
                        .append(replacementRange()));
  }

  /**
   * A single correction in absolute offsets, plus the batch id and display name from its
   * corrector.
   */
  @ApiStatus.Internal
  public record RawFix(TextChange change, @Nullable String batchId, @Nullable String customDisplayName) {}

  @ApiStatus.Internal
  public List<RawFix> rawFixes() {
    List<RawFix> result = _rawFixes;
    if (result == null) _rawFixes = result = calcRawFixes();
    return result;
  }

  /**
   * Each corrector's suggestions are formatted against the tree text; changes that leave the text
   * unchanged are dropped and the rest shifted by the tree's start. A batch id is attached only
   * when a corrector produced exactly one change. The LinkedHashSet drops fixes equal to an
   * earlier one while keeping first-seen order.
   */
  private List<RawFix> calcRawFixes() {
    if (correctors.isEmpty()) return List.of();

    Tree tree = anchor().tree();
    int treeStart = tree.startOffset();
    String text = tree.text();
    Set<RawFix> rawFixes = new LinkedHashSet<>();
    for (NodeCorrector corrector : correctors) {
      List<TextChange> changes = new ArrayList<>();
      for (UnformattedChange c : corrector.calcSuggestions(text)) {
        TextChange tc = c.formatChange(tree);
        if (tc.changesAnything(text)) {
          changes.add(treeStart == 0 ? tc : tc.mapOffsets(i -> i + treeStart));
        }
      }
      for (TextChange change : changes) {
        rawFixes.add(new RawFix(change, changes.size() == 1 ? corrector.getBatchId(tree) : null, corrector.getCustomDisplayName()));
      }
    }
    return new ArrayList<>(rawFixes);
  }

  /**
   * Null matches and prevented ones are not visible.
   */
  static boolean isVisible(@Nullable NodeMatch match) {
    return match != null && match.preventedBy == null;
  }

  /**
   * Joins reasons with " && ": a first reason "no verb" and a match prevented by "plural" give "no
   * verb && plural". When the first argument is null, the match must carry a reason.
   */
  static String appendPrevention(@Nullable String preventedBy, NodeMatch match) {
    return preventedBy == null ? Objects.requireNonNull(match.preventedBy) : preventedBy + " && " + match.preventedBy;
  }

  /**
   * Only the text changes of the raw fixes, in the same order.
   */
  public List<TextChange> calcCorrectionChanges() {
    return rawFixes().stream().map(RawFix::change).toList();
  }

  public List<ProblemFix> problemFixes() {
    List<ProblemFix> fixes = this.fixes;
    if (fixes == null) this.fixes = fixes = calcProblemFixes();
    return fixes;
  }

  /**
   * Converts each raw fix into parts showing context text, the changes and Skip markers between
   * separate context regions. The context regions are computed once from all fixes, so every fix
   * shows the same surroundings; each replacement must lie inside one of them, or orElseThrow
   * fails.
   */
  private List<ProblemFix> calcProblemFixes() {
    List<RawFix> rawFixes = rawFixes();
    if (rawFixes.isEmpty()) return List.of();

    Tree tree = anchor().tree();
    int treeStart = tree.startOffset();
    String text = tree.text();
    // Lists.transform gives a view, so RawFix::change is applied on access without building a new
    // list.
    List<TextRange> contextRanges = allContextRanges(Lists.transform(rawFixes, RawFix::change), treeStart, text);
    return rawFixes.stream().map(fix -> {
      // Groups this fix's replacements by the first context range that contains them.
      Map<TextRange, List<TextChange.Replacement>> context2Replacements =
        StreamEx.of(fix.change.changes()).groupingBy(repl -> StreamEx.of(contextRanges).findFirst(cr -> cr.containsInclusive(repl.range()))
          .orElseThrow());

      List<ProblemFix.Part> parts = new ArrayList<>();
      for (int i = 0; i < contextRanges.size(); i++) {
        // Skip separates context regions; a region with no replacement from this fix still
        // contributes its plain text.
        if (i > 0) parts.add(new ProblemFix.Part.Skip());
        TextRange range = contextRanges.get(i);
        parts.addAll(contextFixParts(treeStart, text, range, context2Replacements.getOrDefault(range, List.of())));
      }
      return new ProblemFix(parts.toArray(ProblemFix.Part[]::new), fix.batchId, fix.customDisplayName);
    }).toList();
  }

  /**
   * Walks one context region: text before each replacement becomes a Context part, then the
   * replacement, then text up to the next one, and finally the tail. Offsets are absolute, so
   * treeStart is subtracted to index the sentence. Example: context 10..20 with a replacement at
   * 12..14 gives context 10..12, the change, then context 14..20; empty gaps add no Context part.
   */
  private static List<ProblemFix.Part> contextFixParts(int treeStart,
                                                       String sentence,
                                                       TextRange contextRange,
                                                       List<TextChange.Replacement> replacements) {
    List<ProblemFix.Part> parts = new ArrayList<>();
    var addContext = new IntConsumer() {
      int contextStart = contextRange.start();

      @Override
      public void accept(int end) {
        if (end > contextStart) {
          parts.add(new ProblemFix.Part.Context(sentence.substring(contextStart - treeStart, end - treeStart)));
        }
      }
    };
    for (TextChange.Replacement replacement : replacements) {
      addContext.accept(replacement.range().start());
      parts.add(replacement.toProblemChange());
      addContext.contextStart = replacement.range().end();
    }
    addContext.accept(contextRange.end());
    return parts;
  }

  /**
   * Collects the whole-word change ranges of all fixes and the explicit Always ranges lying in
   * this sentence, then merges neighbours whose gap is at most 10 characters: a range ending at 8
   * joins one starting at 18 but not one starting at 19.
   */
  private List<TextRange> allContextRanges(Collection<TextChange> changes, final int treeStart, final String sentence) {
    TextRange sentenceRange = TextRange.fromLength(treeStart, sentence.length());
    StreamEx<TextRange> relevant = changeRanges(changes)
      .append(explicitlyReportedRanges(ReportingKind.Always).stream().filter(sentenceRange::containsInclusive));
    return TextRange.mergeConditionally(relevant, (prev, next) -> next.start() - prev.end() <= 10);
  }

  /**
   * Each replacement's range widened to whole words, flattened across all changes.
   */
  private StreamEx<TextRange> changeRanges(Collection<TextChange> changes) {
    return StreamEx.of(changes).flatCollection(TextChange::changes)
      .map(r -> expandToWholeWord(r.range()));
  }

  /**
   * Returns the internal set itself, not a copy.
   */
  public Set<Node> allTouchedNodes() { return touchedNodes; }

  /**
   * Pads the sentence with as many spaces as the tree's start offset so absolute ranges index it
   * directly; without an anchor the corrections show as "???".
   */
  @Override
  public String toString() {
    List<String> corrections;
    if (anchor == null) {
      corrections = List.of("???");
    } else {
      String sentence = " ".repeat(anchor.tree().startOffset()) + anchor.tree().text();
      TextRange range = replacementRange();
      corrections = StreamEx.of(calcCorrectionChanges()).map(c -> c.performOnRange(sentence, range)).distinct().toList();
    }
    return "NodeMatch{" +
           "anchor=" + anchor +
           (traceLog.isEmpty() ? "" : ", trace='" + traceLog + "'") +
           (preventedBy == null ? "" : ", overriddenBy='" + preventedBy + "'") +
           ", message='" + message + "'" +
           ", corrections='" + corrections + "'" +
           '}';
  }

  /**
   * The main reported ranges plus explicit Hover ranges, merged where they touch.
   */
  public List<TextRange> hoverReportedRanges() {
    return TextRange.mergeConditionally(StreamEx.of(reportedRanges()).append(explicitlyReportedRanges(ReportingKind.Hover)), TextRange::touches);
  }

  /**
   * Returns explicit ranges of the given kind in absolute offsets. A single range is returned as
   * is; several are merged when they touch or only whitespace lies between them, which needs an
   * anchor to read the tree text. Example: "big" and "dog" in "big dog" become one range spanning
   * both.
   */
  public List<TextRange> explicitlyReportedRanges(ReportingKind kind) {
    if (_reportedRanges.isEmpty()) return List.of();

    List<ReportedRange> filtered = _reportedRanges.stream().filter(r -> r.kind == kind).toList();
    if (filtered.isEmpty()) return List.of();

    if (filtered.size() == 1) return List.of(filtered.getFirst().range);

    Tree tree = anchor().tree();
    return TextRange.mergeConditionally(filtered.stream().map(p -> p.range), (r1, r2) -> r1.touches(r2) || isWhiteSpaceAway(tree, r1.end(), r2.start()));
  }

  /**
   * Tries the pattern with every node of the tree as a start, from the EMPTY match, and runs each
   * hit through checkStubbedEquivalent, so prevented matches are returned too, only flagged. The
   * current rule id is set on the accessed-parameter record for the duration and restored in
   * finally; any error is rethrown with the rule id and tree language.
   */
  public static List<? extends RuleMatch> matchAll(Rule rule, Tree tree, NodePattern pattern) {
    AccessedParameters current = AccessedParameters.current();
    String prevId = current == null ? null : current.ruleId;
    if (current != null) current.ruleId = rule.id;
    try {
      List<NodeRuleMatch> list = new ArrayList<>();
      for (Node token : tree.nodes()) {
        NodeMatch match = pattern.matchWithPrevention(token, EMPTY);
        if (match != null) {
          list.add(new NodeRuleMatch(rule, match.checkStubbedEquivalent(pattern, rule)));
        }
      }
      return list;
    } catch (Throwable t) {
      throw new RuntimeException("While processing " + rule.id + " in " + tree.language(), t);
    } finally {
      if (current != null) current.ruleId = prevId;
    }
  }

  /**
   * When the tree has a stubbed version, the match stays unprevented only if the anchor has an
   * equivalent there that the same pattern also matches; otherwise it is marked prevented rather
   * than dropped. The rule id is swapped in and restored as in matchAll. Without a stubbed tree
   * the match is returned unchanged.
   */
  public NodeMatch checkStubbedEquivalent(NodePattern pattern, Rule rule) {
    Tree tree = anchor().tree();
    StubbedSentence stubbed = tree.stubbed;
    if (stubbed != null) {
      Node equivalent = stubbed.findStubbedEquivalent(anchor);
      AccessedParameters current = AccessedParameters.current();
      String prevId = current == null ? null : current.ruleId;
      if (current != null) current.ruleId = rule.id;
      try {
        if (equivalent == null || pattern.match(equivalent, EMPTY) == null) {
          return preventedBy("No equivalent in the stubbed tree");
        }
      } catch (Throwable t) {
        throw new RuntimeException("While processing " + rule.id + " in " + tree.language(), t);
      } finally {
        if (current != null) current.ruleId = prevId;
      }
    }
    return this;
  }

  /**
   * Fails with NullPointerException on matches without an anchor, such as EMPTY.
   */
  public Node anchor() { return Objects.requireNonNull(anchor); }

  public @Nullable String message() { return message; }

  public List<NodeCorrector> correctors() { return correctors; }

  public Set<Node> touchedNodes() {
    return touchedNodes;
  }

  /**
   * Kinds a match can be tagged with through withSuppressableKind.
   */
  public enum SuppressableKind {
    UPPERCASE_SENTENCE_START,
    INCOMPLETE_SENTENCE,
    UNFINISHED_SENTENCE,
    UNDECORATED_SENTENCE_SEPARATION,
    UNLIKELY_OPENING_PUNCTUATION
  }

  @ApiStatus.Internal
  public record ReportedRange(TextRange range, ReportingKind kind) {}

  /**
   * Compares every field except metadata and the lazy caches, which are derived from the compared
   * fields.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj == null || obj.getClass() != this.getClass()) return false;
    var that = (NodeMatch) obj;
    return Objects.equals(this.anchor, that.anchor) &&
           Objects.equals(this.touchedNodes, that.touchedNodes) &&
           Objects.equals(this._reportedRanges, that._reportedRanges) &&
           Objects.equals(this.id2Node, that.id2Node) &&
           Objects.equals(this.correctors, that.correctors) &&
           Objects.equals(this.message, that.message) &&
           Objects.equals(this.suppressableKind, that.suppressableKind) &&
           Objects.equals(this.actions, that.actions) &&
           Objects.equals(this.traceLog, that.traceLog) &&
           Objects.equals(this.preventedBy, that.preventedBy) &&
           this.hasLowConfidence == that.hasLowConfidence &&
           this.concedeToOtherGrammarCheckers == that.concedeToOtherGrammarCheckers &&
           this.autoFixCapable == that.autoFixCapable;
  }

  /**
   * Uses the same fields as equals, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash(anchor, touchedNodes, _reportedRanges, id2Node, correctors, message, suppressableKind, actions, autoFixCapable,
                        hasLowConfidence, concedeToOtherGrammarCheckers, traceLog, preventedBy);
  }
}
