package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * A correction suggested by a rule: one or several alternative sets of edits of a tree's text.
 * The edits are tree-relative; replacements of nodes are later fitted to the surrounding text by {@link Formatter},
 * raw replacements are taken as they are.
 * Correctors combine with {@link #join} (all edits together, each alternative of one with each of the other)
 * and {@link #or} (the alternatives of both).
 */
@NullMarked
public final class NodeCorrector {
  private final Edits edits;
  private final @Nullable String batchId;

  private NodeCorrector(Edits edits, @Nullable String batchId) {
    this.edits = edits;
    this.batchId = batchId;
  }

  private NodeCorrector(Edits edits) {
    this(edits, null);
  }

  // ---- correctors of concrete nodes and ranges

  /** Replaces the node's text with one of the given alternatives. */
  public static NodeCorrector replace(Node node, String... replacements) {
    return replace(node, Arrays.asList(replacements));
  }

  public static NodeCorrector replace(Node node, List<String> replacements) {
    return replace(node.textRange(), replacements);
  }

  private static NodeCorrector replace(TextRange range, List<String> replacements) {
    // The list is copied, so later changes to the caller's list don't affect the corrector.
    return new NodeCorrector(new Fixed(range, true, List.copyOf(replacements)));
  }

  /** Replaces the text from the start of {@code start} to the end of {@code end} with one of the given alternatives. */
  public static NodeCorrector replaceNodes(Node start, Node end, String... replacements) {
    return new NodeCorrector(new Fixed(nodesRange(start, end), true, List.of(replacements)));
  }

  /** Like {@link #replaceNodes(Node, Node, String...)}, with the alternatives computed only when the suggestions are needed. */
  public static NodeCorrector replaceNodes(Node start, Node end, Supplier<? extends List<String>> replacements) {
    return new NodeCorrector(new Lazy(nodesRange(start, end), replacements));
  }

  /**
   * Replaces the node's text with its form where the first match of the regex (found case-insensitively) is replaced;
   * the replacement may refer to the regex's groups.
   */
  public static NodeCorrector regexReplace(Node node, String regex, String replacement) {
    Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // If the regex doesn't match, the form is suggested unchanged. In the replacement, $ and
    // backslash are special and must be escaped to appear literally.
    return replace(node, pattern.matcher(node.form()).replaceFirst(replacement));
  }

  /** Replaces a tree-relative range with the text as given, without fitting its spacing or case. */
  public static NodeCorrector rawReplace(TextRange range, String replacement) {
    return new NodeCorrector(new Fixed(range, false, List.of(replacement)));
  }

  public static NodeCorrector rawReplace(int start, int end, String replacement) {
    return rawReplace(new TextRange(start, end), replacement);
  }

  public static NodeCorrector removeNode(Node node) {
    return replace(node, "");
  }

  public static NodeCorrector insertBefore(Node node, String insertion) {
    // A zero-length range at the node's start; it is still fitted to the surrounding text.
    return new NodeCorrector(new Fixed(TextRange.fromLength(node.startOffset(), 0), true, List.of(insertion)));
  }

  public static NodeCorrector insertAfter(Node node, String insertion) {
    return new NodeCorrector(new Fixed(TextRange.fromLength(node.endOffset(), 0), true, List.of(insertion)));
  }

  /**
   * Replaces the node by its other forms: for each reading whose PoS matches {@code fromPos},
   * the forms of its lemma with the PoS {@code toPos} (which may refer to the groups of {@code fromPos}).
   */
  public static NodeCorrector inflect(Node node, String fromPos, String toPos) {
    return new NodeCorrector(new Inflection(node, fromPos, toPos));
  }

  /** Ready-made alternative changes of the tree text, taken as they are. */
  public static NodeCorrector fromChanges(List<TextChange> changes) {
    return new NodeCorrector(new Changes(List.copyOf(changes)));
  }

  /** All the given correctors joined, or null if there are none. */
  public static @Nullable NodeCorrector joinAll(Collection<? extends @Nullable NodeCorrector> correctors) {
    // Null entries are skipped, since a null result takes the next corrector and join(null) keeps
    // the result. An empty collection gives null.
    NodeCorrector result = null;
    for (NodeCorrector corrector : correctors) {
      result = result == null ? corrector : result.join(corrector);
    }
    return result;
  }

  /**
   * Each corrector of the first list joined with each of the second one. A null list means "no change there" and gives the other list.
   */
  public static @Nullable List<NodeCorrector> joinCorrectors(@Nullable List<? extends NodeCorrector> first,
                                                             @Nullable List<? extends NodeCorrector> second) {
    // A null list and an empty list differ. Null keeps the other list, while an empty list makes
    // the result empty. Lists of two and three give six correctors.
    if (first == null) return second == null ? null : List.copyOf(second);
    if (second == null) return List.copyOf(first);
    List<NodeCorrector> result = new ArrayList<>();
    for (NodeCorrector c1 : first) {
      for (NodeCorrector c2 : second) {
        result.add(c1.join(c2));
      }
    }
    return result;
  }

  private static TextRange nodesRange(Node start, Node end) {
    return new TextRange(start.startOffset(), end.endOffset());
  }

  // ---- combination

  /** Both corrections applied together; for several alternatives, each of this one with each of the other one. */
  public NodeCorrector join(@Nullable NodeCorrector other) {
    if (other == null) return this;
    // This corrector's batch id wins; the other's is used only if this one has none.
    return new NodeCorrector(new Product(List.of(edits, other.edits)), batchId != null ? batchId : other.batchId);
  }

  /** The alternatives of this corrector followed by those of the other one. */
  public NodeCorrector or(NodeCorrector other) {
    return new NodeCorrector(new Union(List.of(edits, other.edits)), batchId != null ? batchId : other.batchId);
  }

  /** Marks the correction as one that may be applied to all similar problems at once, in a batch with the given id. */
  public NodeCorrector batchCapable(String batchId) {
    return new NodeCorrector(edits, batchId);
  }

  // ---- results

  /**
   * The alternative suggestions, before formatting. Alternatives missing a part (e.g. a form that couldn't be synthesized) are omitted.
   */
  public List<UnformattedChange> calcSuggestions(String text) {
    // Only edits marked for formatting pass their ranges on for fitting; raw ones are applied as
    // written. Equal alternatives, e.g. from an or of equal correctors, are kept once.
    return StreamEx.of(edits.alternatives())
      .map(alternative -> new UnformattedChange(
        StreamEx.of(alternative).filter(Edit::format).map(Edit::range).toList(),
        StreamEx.of(alternative).map(e -> new TextChange.Replacement(e.range(), e.text())).toList()))
      .distinct()
      .toList();
  }

  /** The tree-relative range covering everything this corrector may change. */
  public TextRange calcChangeRange() {
    // Spans the ranges of all alternatives together, not just one of them.
    return TextRange.spanRanges(edits.ranges());
  }

  /** The id of the batch of similar fixes this one may be applied with, if it was marked {@link #batchCapable}. */
  public @Nullable String getBatchId(Tree tree) {
    return batchId;
  }

  /** The name to show for the fix instead of its text; the correctors built here have none. */
  public @Nullable String getCustomDisplayName() {
    return null;
  }

  @Override
  public boolean equals(Object o) {
    // Compares how the correctors were built, not their suggestions, so two correctors giving the
    // same text by different calls are unequal. Lazy parts are equal only if their suppliers are.
    return this == o || o instanceof NodeCorrector that && edits.equals(that.edits) && Objects.equals(batchId, that.batchId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(edits, batchId);
  }

  @Override
  public String toString() {
    return "NodeCorrector{" + edits + (batchId == null ? "" : ", batch=" + batchId) + "}";
  }

  // ---- the edits

  private record Edit(TextRange range, String text, boolean format) {}

  private sealed interface Edits permits Fixed, Lazy, Inflection, Changes, Product, Union {
    /** Each alternative is a list of edits made together. */
    List<List<Edit>> alternatives();

    Stream<TextRange> ranges();
  }

  private record Fixed(TextRange range, boolean format, List<String> texts) implements Edits {
    @Override
    public List<List<Edit>> alternatives() {
      // Repeated texts give one alternative; an empty list gives none, and so no suggestion.
      return StreamEx.of(texts).distinct().map(t -> List.of(new Edit(range, t, format))).toList();
    }

    @Override
    public Stream<TextRange> ranges() {
      return Stream.of(range);
    }
  }

  private record Lazy(TextRange range, Supplier<? extends List<String>> texts) implements Edits {
    @Override
    public List<List<Edit>> alternatives() {
      // The supplier is called anew on each call of alternatives(), never for calcChangeRange.
      return new Fixed(range, true, texts.get()).alternatives();
    }

    @Override
    public Stream<TextRange> ranges() {
      return Stream.of(range);
    }
  }

  private record Inflection(Node node, String fromPos, String toPos) implements Edits {
    @Override
    public List<List<Edit>> alternatives() {
      // Forms are synthesized on each call; when there are none, this part has no alternatives.
      return new Fixed(node.textRange(), true, node.tree().treeSupport().inflectNode(node, fromPos, toPos)).alternatives();
    }

    @Override
    public Stream<TextRange> ranges() {
      return Stream.of(node.textRange());
    }
  }

  private record Changes(List<TextChange> changes) implements Edits {
    @Override
    public List<List<Edit>> alternatives() {
      // Each change is one alternative with all its replacements made together, none formatted.
      return StreamEx.of(changes)
        .map(c -> StreamEx.of(c.changes()).map(r -> new Edit(r.range(), r.replacement(), false)).toList())
        .toList();
    }

    @Override
    public Stream<TextRange> ranges() {
      return changes.stream().flatMap(c -> c.changes().stream()).map(TextChange.Replacement::range);
    }
  }

  private record Product(List<Edits> parts) implements Edits {
    @Override
    public List<List<Edit>> alternatives() {
      // Starts with one empty alternative so the first part's alternatives are taken as they are.
      // A part with no alternatives empties the whole product, so a joined correction gives no
      // suggestion if any part gives none. Two alternatives joined with three give six, each
      // keeping this part's edits before the other's.
      List<List<Edit>> result = List.of(List.of());
      for (Edits part : parts) {
        List<List<Edit>> partAlternatives = part.alternatives();
        List<List<Edit>> next = new ArrayList<>();
        for (List<Edit> prefix : result) {
          for (List<Edit> alternative : partAlternatives) {
            next.add(StreamEx.of(prefix).append(alternative).toList());
          }
        }
        result = next;
      }
      return result;
    }

    @Override
    public Stream<TextRange> ranges() {
      return parts.stream().flatMap(Edits::ranges);
    }
  }

  private record Union(List<Edits> options) implements Edits {
    @Override
    public List<List<Edit>> alternatives() {
      // This corrector's alternatives come first, then the other's.
      return StreamEx.of(options).flatCollection(Edits::alternatives).toList();
    }

    @Override
    public Stream<TextRange> ranges() {
      return options.stream().flatMap(Edits::ranges);
    }
  }

  // ---- correctors relative to a pattern match

  /**
   * A corrector computed from a match, e.g. for the matched node or a node marked in the match; null means no correction.
   */
  @FunctionalInterface
  public interface Relative {
    @Nullable NodeCorrector eval(NodeMatch match);

    /** Both corrections together; a missing one is left out. */
    default Relative join(@Nullable Relative other) {
      if (other == null) return this;
      return match -> {
        NodeCorrector c1 = eval(match);
        NodeCorrector c2 = other.eval(match);
        // Both are evaluated. If only one gives a correction, it is used alone, and if neither
        // does, the result is null.
        return c1 == null ? c2 : c1.join(c2);
      };
    }

    default Relative batchCapable(String batchId) {
      return match -> {
        NodeCorrector corrector = eval(match);
        return corrector == null ? null : corrector.batchCapable(batchId);
      };
    }
  }

  private static Relative onNode(NodePointer pointer, Function<Node, @Nullable NodeCorrector> corrector) {
    return match -> {
      Node node = pointer.findNode(match);
      return node == null ? null : corrector.apply(node);
    };
  }

  private static Relative onNodes(NodePointer start, NodePointer end, BiFunction<Node, Node, NodeCorrector> corrector) {
    return match -> {
      Node s = start.findNode(match);
      Node e = end.findNode(match);
      return s == null || e == null ? null : corrector.apply(s, e);
    };
  }

  /** Replaces the matched node with one of the alternatives. */
  public static Relative replace(String... replacements) {
    return replace(NodePointer.anchor(), replacements);
  }

  public static Relative replace(NodePointer pointer, String... replacements) {
    return onNode(pointer, node -> replace(node, replacements));
  }

  public static Relative replaceNodes(NodePointer start, NodePointer end, String... replacements) {
    return onNodes(start, end, (s, e) -> replaceNodes(s, e, replacements));
  }

  /** Replaces the nodes with one of the alternatives computed from the match. */
  public static Relative replaceNodes(NodePointer start, NodePointer end, Function<NodeMatch, ? extends List<String>> replacements) {
    return match -> {
      Node s = start.findNode(match);
      Node e = end.findNode(match);
      // The replacements are computed only when both nodes are found.
      return s == null || e == null ? null : replace(nodesRange(s, e), replacements.apply(match));
    };
  }

  public static Relative removeNodes(NodePointer start, NodePointer end) {
    return replaceNodes(start, end, "");
  }

  public static Relative regexReplace(String regex, String replacement) {
    return regexReplace(NodePointer.anchor(), regex, replacement);
  }

  public static Relative regexReplace(NodePointer pointer, String regex, String replacement) {
    return onNode(pointer, node -> regexReplace(node, regex, replacement));
  }

  public static Relative insertBefore(String insertion) {
    return insertBefore(NodePointer.anchor(), insertion);
  }

  public static Relative insertBefore(NodePointer pointer, String insertion) {
    return onNode(pointer, node -> insertBefore(node, insertion));
  }

  public static Relative insertAfter(String insertion) {
    return insertAfter(NodePointer.anchor(), insertion);
  }

  public static Relative insertAfter(NodePointer pointer, String insertion) {
    return onNode(pointer, node -> insertAfter(node, insertion));
  }

  /** Inserts before the phrase of the matched node. */
  public static Relative insertBeforePhrase(String insertion) {
    return match -> insertBefore(match.anchor().phraseStart(), insertion);
  }

  /** Inserts after the node preceding the matched one. */
  public static Relative insertAfterPrevious(String insertion) {
    return match -> {
      Node prev = match.anchor().prevNode();
      // The first node has no previous one, so no correction is given.
      return prev == null ? null : insertAfter(prev, insertion);
    };
  }

  /** Inflects the matched node into the given PoS, whatever its reading. */
  public static Relative inflect(String toPos) {
    // Matches any non-empty PoS.
    return inflect(".+", toPos);
  }

  public static Relative inflect(String fromPos, String toPos) {
    return inflect(NodePointer.anchor(), fromPos, toPos);
  }

  public static Relative inflect(NodePointer pointer, String fromPos, String toPos) {
    return onNode(pointer, node -> inflect(node, fromPos, toPos));
  }

  /** Joins the matched node and the node {@code delta} positions away, with everything between, into one word. */
  public static Concatenation concatenate(int delta) {
    return concatenate(NodePointer.neighbor(delta));
  }

  public static Concatenation concatenate(NodePointer other) {
    return new Concatenation(other, false, null);
  }

  /**
   * Writes the nodes from the matched one to another one as one word. Unless the case is preserved, the words after the first one
   * are lowercased. Nodes between them matching {@code skipped} are dropped.
   */
  public record Concatenation(NodePointer other, boolean preserveCase, @Nullable NodePattern skipped) implements Relative {
    public Concatenation preservingCase() {
      return new Concatenation(other, true, skipped);
    }

    public Concatenation skipping(NodePattern skipped) {
      return new Concatenation(other, preserveCase, skipped);
    }

    @Override
    public @Nullable NodeCorrector eval(NodeMatch match) {
      Node anchor = match.anchor();
      Node node = other.findNode(match);
      // A node can't be concatenated with itself.
      if (node == null || node == anchor) return null;
      // The pointer may point before or after the anchor; the text is always joined in tree order.
      Node first = node.isBefore(anchor) ? node : anchor;
      Node last = node.isBefore(anchor) ? anchor : node;
      // The end index is exclusive, hence the +1 to include the last node.
      List<Node> nodes = anchor.tree().nodes().subList(first.index, last.index + 1);
      StringBuilder joined = new StringBuilder();
      for (int i = 0; i < nodes.size(); i++) {
        Node each = nodes.get(i);
        // Only nodes strictly between the first and last can be skipped.
        if (i > 0 && i < nodes.size() - 1 && skipped != null && skipped.matches(each)) continue;
        // The pieces are joined with no separator, and the first keeps its case. With default
        // settings, "Data" and "Base" give "Database", and with preservingCase() "DataBase".
        joined.append(i == 0 || preserveCase ? each.form() : each.lowForm());
      }
      // The whole stretch from the first to the last node is replaced, so the spaces between the
      // words disappear.
      return replaceNodes(first, last, joined.toString());
    }
  }
}
