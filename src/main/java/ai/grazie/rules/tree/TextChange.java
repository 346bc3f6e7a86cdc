package ai.grazie.rules.tree;

import ai.grazie.gec.model.problem.ProblemFix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A set of replacements applied together to a text, sorted by their start and not overlapping.
 * The offsets are tree-relative or absolute, as the producer decides.
 */
@NullMarked
public record TextChange(List<Replacement> changes) {
  public static final TextChange EMPTY = new TextChange(List.of());

  /** When set, intersecting replacements throw instead of being silently dropped. */
  @VisibleForTesting
  public static boolean diagnoseIntersections = false;

  public TextChange {
    // The copy is unmodifiable and rejects nulls; this constructor doesn't sort or check overlaps,
    // only mergeReplacements does.
    changes = List.copyOf(changes);
  }

  public TextChange(Replacement replacement) {
    this(List.of(replacement));
  }

  public static TextChange replace(TextRange range, String replacement) {
    return new TextChange(new Replacement(range, replacement));
  }

  public static TextChange replace(int start, int end, String replacement) {
    return replace(new TextRange(start, end), replacement);
  }

  public static TextChange insert(int offset, String insertion) {
    return replace(offset, offset, insertion);
  }

  /**
   * Both changes together. Insertions at the same offset keep their order: this change's text comes first.
   */
  public TextChange and(TextChange other) {
    if (other.changes.isEmpty()) return this;
    if (changes.isEmpty()) return other;
    // This change's replacements come first, and the stable sort keeps them before the other's at
    // equal ranges.
    return mergeReplacements(null, StreamEx.of(changes).append(other.changes));
  }

  /**
   * Sorts the replacements by their range (stably, so insertions at one offset keep their order),
   * drops the ones intersecting an earlier one, and glues the adjacent ones together.
   * With the text given, replacements that leave their range as it was are dropped too.
   */
  static TextChange mergeReplacements(@Nullable String text, Stream<Replacement> replacements) {
    // Stream.sorted is stable for this ordered stream, which keeps insertions at one offset in
    // input order.
    List<Replacement> sorted = replacements
      .sorted(Comparator.comparingInt((Replacement r) -> r.range().start()).thenComparingInt(r -> r.range().end()))
      .toList();
    List<Replacement> result = new ArrayList<>();
    for (Replacement next : sorted) {
      // No-op replacements are dropped before the overlap check, so they can't block a real
      // change.
      if (text != null && next.range().substring(text).equals(next.replacement())) continue;

      if (!result.isEmpty()) {
        Replacement prev = result.getLast();
        // Ranges must share a character to overlap. Example: inserting "x" at 5 and replacing
        // (5,7) with "y" sort as (5,5) then (5,7); they don't overlap, are adjacent, and are glued
        // below into (5,7)->"xy".
        if (prev.range().overlaps(next.range())) {
          if (diagnoseIntersections) {
            throw new IllegalArgumentException("Intersecting changes: " + prev + " and " + next + (text == null ? "" : "; text='" + text + "'"));
          }
          continue;
        }
        // Gluing adjacent ones keeps every pair in the result apart by at least one character.
        if (prev.range().end() == next.range().start()) {
          result.set(result.size() - 1, new Replacement(TextRange.span(prev.range(), next.range()), prev.replacement() + next.replacement()));
          continue;
        }
      }
      result.add(next);
    }
    return new TextChange(result);
  }

  /** The smallest range covering all replacements. */
  public TextRange changedRange() {
    return TextRange.spanRanges(changes.stream().map(Replacement::range));
  }

  /** Whether applying this change to the text gives a different text. */
  public boolean changesAnything(String text) {
    // An empty change changes nothing.
    return changes.stream().anyMatch(r -> !r.range().substring(text).equals(r.replacement()));
  }

  public TextChange mapOffsets(IntUnaryOperator mapping) {
    // The result is neither re-sorted nor merged. A mapping moving a start past its end fails
    // TextRange's assertion when assertions are enabled.
    return new TextChange(changes.stream()
                            .map(r -> new Replacement(new TextRange(mapping.applyAsInt(r.range().start()), mapping.applyAsInt(r.range().end())),
                                                      r.replacement()))
                            .toList());
  }

  /**
   * The text of {@code range} after this change is applied to the text; the replacements are expected to lie inside the range.
   */
  public String performOnRange(String text, TextRange range) {
    StringBuilder result = new StringBuilder();
    int pos = range.start();
    for (Replacement r : changes) {
      // Replacements outside the range are skipped whole. pos only moves forward because the
      // replacements are sorted. Example: "hello world", range (0,5), (1,2)->"a" gives "hallo".
      if (!range.containsInclusive(r.range())) continue;
      result.append(text, pos, r.range().start()).append(r.replacement());
      pos = r.range().end();
    }
    return result.append(text, pos, range.end()).toString();
  }

  public record Replacement(TextRange range, String replacement) {
    public Replacement withString(String replacement) {
      return new Replacement(range, replacement);
    }

    /** The same replacement over a range moved at its start by {@code deltaStart} and at its end by {@code deltaEnd}. */
    public Replacement growRange(int deltaStart, int deltaEnd) {
      // Deltas may be negative, e.g. (-1, 0) extends the range one character to the left.
      return new Replacement(new TextRange(range.start() + deltaStart, range.end() + deltaEnd), replacement);
    }

    public ProblemFix.Part toProblemChange() {
      // Same offsets, in the problem model's own TextRange type.
      return new ProblemFix.Part.Change(new ai.grazie.text.TextRange(range.start(), range.end()), replacement);
    }

    @Override
    public String toString() {
      return range + "->'" + replacement + "'";
    }
  }
}
