package ai.grazie.rules.document;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.code.CodeDetector;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * Checks that a document uses one of several styles (e.g. contracted or full forms) consistently.
 * The rule's pattern {@link #record}s which style each place uses into the sentence metadata;
 * {@link #checkConsistency} then reports the places of the less used styles, offering to use one style everywhere.
 *
 * @param <E> the styles
 */
@NullMarked
public abstract class ConsistencyChecker<E extends Enum<E>> {
  private final Class<E> styleClass;
  private final E[] styles;
  private final Metadata.Key<List<Occurrence>> key;

  /** A place using a style: the style's ordinal and the index of the node in its tree. */
  private record Occurrence(int style, int nodeIndex) {}

  /**
   * @param keyName the name of the metadata key under which the styles are recorded
   */
  protected ConsistencyChecker(Class<E> styleClass, String keyName) {
    this.styleClass = styleClass;
    // Indexed by the ordinals stored in Occurrence.
    styles = styleClass.getEnumConstants();
    // Metadata.Key throws on a duplicate name, so only one checker may be constructed per keyName.
    key = new Metadata.Key<>(keyName) {
      @Override
      protected void serialize(DataOutput out, List<Occurrence> value) throws IOException {
        // Format: the count, then each style ordinal and node index as VInts.
        out.writeVInt(value.size());
        for (Occurrence each : value) {
          out.writeVInt(each.style);
          out.writeVInt(each.nodeIndex);
        }
      }

      @Override
      protected List<Occurrence> deserialize(DataInput in) throws IOException {
        int size = in.readVInt();
        List<Occurrence> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
          result.add(new Occurrence(in.readVInt(), in.readVInt()));
        }
        return result;
      }

      @Override
      protected List<Occurrence> mergeValues(List<Occurrence> t1, List<Occurrence> t2) {
        // Values from the same sentence are concatenated in order, with duplicates dropped.
        return StreamEx.of(t1).append(t2).distinct().toList();
      }

      @Override
      protected int fingerprint() {
        // the styles are stored by their ordinals
        return Arrays.stream(styles).map(Enum::name).toList().hashCode();
      }
    };
  }

  /** The fix making the place found at the node use the given style, or null if there's none. */
  protected abstract @Nullable SingleFix correctStyle(E style, Node node);

  /** The name of the fix making the whole text use the given style. */
  protected abstract String quickFixMessage(E style);

  /** A pattern noting in the metadata that the matched node uses the given style. */
  public NodePattern record(E style) {
    // A one-element list. Several records in one sentence are combined by mergeValues.
    return NodePattern.custom((node, match) -> match.withMetadata(key, List.of(new Occurrence(style.ordinal(), node.index))));
  }

  /**
   * If the sentences use more than one style, reports the places using a less frequent style (all places, when no style
   * is the most frequent one). Each match offers to use one of the styles everywhere, the most frequent one first.
   */
  public List<RuleMatch> checkConsistency(List<DocumentSentence.Analyzed> sentences, Rule rule, String message) {
    Map<E, List<Node>> byStyle = new EnumMap<>(styleClass);
    for (DocumentSentence.Analyzed sentence : sentences) {
      List<Occurrence> occurrences = sentence.metadata.get(key);
      Tree tree = sentence.tree;
      // Sentences without recorded styles or without a tree are skipped. Node indexes are only
      // valid in the tree they were recorded in.
      if (occurrences == null || tree == null) continue;
      for (Occurrence occurrence : occurrences) {
        byStyle.computeIfAbsent(styles[occurrence.style], __ -> new ArrayList<>()).add(tree.nodes().get(occurrence.nodeIndex));
      }
    }
    // A single style, or none, is consistent.
    if (byStyle.size() < 2) return List.of();

    // Most used first, ties broken by ordinal. For example, with counts A=3, B=3 and C=1 the order
    // is A, B, C and there is no dominant style.
    List<E> targets = StreamEx.ofKeys(byStyle)
      .sorted(Comparator.comparingInt((E style) -> -byStyle.get(style).size()).thenComparingInt(Enum::ordinal))
      .toList();
    // At least two targets exist here, because of the check above.
    boolean hasDominant = byStyle.get(targets.get(0)).size() > byStyle.get(targets.get(1)).size();

    // the fixes of each place to each other style, computed once
    Map<Node, Map<E, SingleFix>> fixes = new LinkedHashMap<>();
    // Places already in a style get no correction to that style. A place whose correctStyle
    // returns null gets no entry for that target.
    byStyle.forEach((style, nodes) -> {
      for (Node node : nodes) {
        Map<E, SingleFix> nodeFixes = new EnumMap<>(styleClass);
        for (E target : targets) {
          if (target == style) continue;
          SingleFix fix = correctStyle(target, node);
          if (fix != null) nodeFixes.put(target, fix);
        }
        fixes.put(node, nodeFixes);
      }
    });

    List<ProblemFix> everywhereFixes = new ArrayList<>();
    for (E target : targets) {
      // All places' corrections to one target joined into one change. When no place can be changed
      // to a target, no text-wide option is offered for it.
      TextChange change = StreamEx.ofValues(fixes).map(m -> m.get(target)).nonNull()
        .map(SingleFix::change).foldLeft(TextChange.EMPTY, TextChange::and);
      if (!change.changes().isEmpty()) {
        ProblemFix.Part[] parts = change.changes().stream().map(TextChange.Replacement::toProblemChange).toArray(ProblemFix.Part[]::new);
        everywhereFixes.add(new ProblemFix(parts, null, quickFixMessage(target)));
      }
    }

    // The first correction of each place, in ordinal order, so that hovering over one report
    // highlights every inconsistent place.
    List<TextRange> allRanges = StreamEx.ofValues(fixes).flatMap(m -> StreamEx.ofValues(m).limit(1))
      .flatCollection(SingleFix::reportedRanges).toList();

    List<RuleMatch> result = new ArrayList<>();
    for (E style : targets) {
      // With a dominant style, its places are never reported.
      if (hasDominant && style == targets.getFirst()) continue;
      for (Node node : byStyle.get(style)) {
        SingleFix own = StreamEx.ofValues(fixes.get(node)).findFirst().orElse(null);
        List<TextRange> reported = own != null ? own.reportedRanges()
                                               : List.of(node.textRange().shiftRight(node.tree().startOffset()));
        // Overlapping ranges are merged into one.
        List<TextRange> hover = TextRange.mergeConditionally(
          StreamEx.of(reported).append(own != null ? own.hoverRanges() : List.of()).append(allRanges).distinct(),
          TextRange::overlaps);
        result.add(new ConsistencyMatch(rule, message, reported, hover, everywhereFixes));
      }
    }
    // Matches with no reported range sort as if they started at 0.
    result.sort(Comparator.comparingInt(m -> m.reportedRanges().isEmpty() ? 0 : m.reportedRanges().getFirst().start()));
    return result;
  }

  /**
   * The sentences to check for consistency: those of prose, leaving out the ones that look like code,
   * where the writing conventions of the text don't apply.
   */
  public static List<DocumentSentence.Analyzed> onlyConsistencyEnabledDomains(List<DocumentSentence.Analyzed> sentences) {
    return StreamEx.of(sentences).remove(s -> CodeDetector.looksLikeCode(s.text)).toList();
  }

  /**
   * The fix of one place (absolute ranges): the change, the ranges to report and to highlight on hover, other actions.
   */
  public record SingleFix(TextChange change, List<TextRange> reportedRanges, List<TextRange> hoverRanges,
                          List<ActionSuggestion> actions) {
    public SingleFix(TextChange change, TextRange range) {
      this(change, List.of(range), List.of(range), List.of());
    }

    /** The first correction of the match, with its reported ranges; null without a match or a correction. */
    public static @Nullable SingleFix from(@Nullable NodeMatch match) {
      if (match == null) return null;
      List<TextChange> changes = match.calcCorrectionChanges();
      if (changes.isEmpty()) return null;
      // Only the first correction change is kept.
      return new SingleFix(changes.getFirst(), match.reportedRanges(), match.hoverReportedRanges(), match.actions);
    }
  }

  private static class ConsistencyMatch extends RuleMatch {
    private final List<TextRange> reportedRanges;
    private final List<TextRange> hoverRanges;
    private final List<ProblemFix> fixes;

    ConsistencyMatch(Rule rule, String message, List<TextRange> reportedRanges, List<TextRange> hoverRanges,
                     List<ProblemFix> fixes) {
      super(rule, message);
      this.reportedRanges = reportedRanges;
      this.hoverRanges = hoverRanges;
      this.fixes = fixes;
    }

    @Override
    public List<TextRange> reportedRanges() {
      return reportedRanges;
    }

    @Override
    public List<TextRange> hoverReportedRanges() {
      return hoverRanges;
    }

    @Override
    public List<ProblemFix> problemFixes() {
      return fixes;
    }
  }
}
