package ai.grazie.rules.tree;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * Finds the disjuncts of an {@link OrCondition} that may match a node, judging by their {@link PatternHint}s.
 * The disjuncts are split into consecutive segments, chained by {@link #next()}, so that their order is kept:
 * in a segment where every disjunct restricts the node's form, the candidates are looked up by the node's lowercased form;
 * in other segments, each disjunct's hint is checked against the node.
 */
@NullMarked
final class DisjunctIndex {
  /** Form-indexed segments shorter than this are checked one by one instead. */
  private static final int MIN_INDEXED = 4;

  /** The index of this segment's first disjunct among all disjuncts. */
  final int offset;
  private final List<PatternHint> ownHints;
  /** Lowercased form to the (ascending) indices in this segment of the disjuncts allowing it; null if the segment isn't indexed. */
  private final @Nullable Map<String, int[]> byForm;
  private final @Nullable DisjunctIndex next;

  private DisjunctIndex(int offset, List<PatternHint> ownHints, @Nullable Map<String, int[]> byForm, @Nullable DisjunctIndex next) {
    this.offset = offset;
    this.ownHints = ownHints;
    this.byForm = byForm;
    this.next = next;
  }

  /**
   * For example, hints F F F F U F F (F form-restricted) give an indexed segment [0,4) and an
   * unindexed one [4,7), since the final run of two F is too short.
   */
  static DisjunctIndex build(List<PatternHint> hints) {
    // segment boundaries: maximal runs of form-restricted hints (if long enough) and everything else
    List<int[]> segments = new ArrayList<>();
    int start = 0;
    while (start < hints.size()) {
      int end = start + formRestrictedRun(hints, start);
      if (end - start >= MIN_INDEXED) {
        segments.add(new int[]{start, end, 1});
      } else {
        end = start + 1;
        // extend the unindexed segment until a long enough form-restricted run begins
        while (end < hints.size() && formRestrictedRun(hints, end) < MIN_INDEXED) end++;
        segments.add(new int[]{start, end, 0});
      }
      start = end;
    }

    DisjunctIndex result = null;
    // Built from the last segment back, so each one can link to the segment after it.
    for (int i = segments.size() - 1; i >= 0; i--) {
      int[] segment = segments.get(i);
      List<PatternHint> own = List.copyOf(hints.subList(segment[0], segment[1]));
      result = new DisjunctIndex(segment[0], own, segment[2] == 1 ? formIndex(own) : null, result);
    }
    // Empty hints still give one empty segment, so callers always get an index.
    if (result == null) {
      result = new DisjunctIndex(0, List.of(), null, null);
    }
    return result;
  }

  private static int formRestrictedRun(List<PatternHint> hints, int start) {
    int end = start;
    while (end < hints.size() && isFormRestricted(hints.get(end))) end++;
    return end - start;
  }

  private static boolean isFormRestricted(PatternHint hint) {
    // A hint with no disjuncts counts as form-restricted, since allMatch holds for none; it then
    // has no forms, so it is never a candidate.
    return hint.disjuncts().stream().allMatch(d -> d.nodeForm() != null);
  }

  private static Map<String, int[]> formIndex(List<PatternHint> hints) {
    Map<String, IntArrayList> map = new HashMap<>();
    for (int i = 0; i < hints.size(); i++) {
      for (PatternHint.Disjunct disjunct : hints.get(i).disjuncts()) {
        // nodeForm is non-null here because only form-restricted segments are indexed. Lookups use
        // the lowercase form, so only lowercase forms can be found.
        for (String form : disjunct.nodeForm()) {
          IntArrayList list = map.computeIfAbsent(form, __ -> new IntArrayList());
          // Skips adding the same hint twice when several of its disjuncts allow the form; since i
          // only grows, every list stays ascending.
          if (list.isEmpty() || list.getInt(list.size() - 1) != i) list.add(i);
        }
      }
    }
    Map<String, int[]> result = new HashMap<>(map.size());
    map.forEach((form, list) -> result.put(form, list.toIntArray()));
    return result;
  }

  /** The next segment, or null if this is the last one. */
  @Nullable DisjunctIndex next() {
    return next;
  }

  /** The hints of this segment's disjuncts, in order. */
  List<PatternHint> ownHints() {
    return ownHints;
  }

  /**
   * @return the indices (in this segment) of the disjuncts that may match the node, ascending
   */
  int[] candidates(Node node) {
    if (byForm != null) {
      int[] result = byForm.get(node.lowForm());
      // The arrays in byForm are shared between calls, so callers must not modify the result.
      return result == null ? new int[0] : result;
    }
    IntArrayList result = new IntArrayList(ownHints.size());
    for (int i = 0; i < ownHints.size(); i++) {
      if (ownHints.get(i).mayMatch(node)) result.add(i);
    }
    return result.toIntArray();
  }
}
