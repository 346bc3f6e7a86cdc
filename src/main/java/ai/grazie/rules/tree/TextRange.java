package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;

/**
 * A range of characters {@code [start, end)}, either relative to a tree's text or absolute in the checked document.
 */
@NullMarked
public record TextRange(int start, int end) {
  public TextRange {
    // Checked only with assertions enabled; otherwise an inverted range is built silently.
    assert start <= end : "Invalid range: " + start + ".." + end;
  }

  public static TextRange fromLength(int start, int length) {
    return new TextRange(start, start + length);
  }

  /** The smallest range covering both. */
  public static TextRange span(TextRange r1, TextRange r2) {
    return new TextRange(Math.min(r1.start, r2.start), Math.max(r1.end, r2.end));
  }

  /** The smallest range covering all the given ones; there must be at least one. */
  public static TextRange spanRanges(Stream<TextRange> ranges) {
    // span is associative, so the order of the ranges doesn't matter; an empty stream throws.
    return ranges.reduce(TextRange::span).orElseThrow(() -> new IllegalArgumentException("No ranges to span"));
  }

  /**
   * Sorts the ranges by their start and joins each one into the previous result while {@code shouldMerge(previous, next)} holds.
   */
  public static List<TextRange> mergeConditionally(Stream<TextRange> ranges, BiPredicate<TextRange, TextRange> shouldMerge) {
    List<TextRange> result = new ArrayList<>();
    // shouldMerge sees the range merged so far, not the original previous one.
    ranges.sorted(Comparator.comparingInt(TextRange::start).thenComparingInt(TextRange::end)).forEach(next -> {
      if (!result.isEmpty() && shouldMerge.test(result.getLast(), next)) {
        result.set(result.size() - 1, span(result.getLast(), next));
      } else {
        result.add(next);
      }
    });
    return result;
  }

  public int length() {
    return end - start;
  }

  public TextRange shiftRight(int delta) {
    // A zero delta returns this same instance.
    return delta == 0 ? this : new TextRange(start + delta, end + delta);
  }

  public TextRange shiftLeft(int delta) {
    return shiftRight(-delta);
  }

  public String substring(String text) {
    // Throws if the range lies outside the text.
    return text.substring(start, end);
  }

  /** The text with this range of it replaced. */
  public String replace(String text, String replacement) {
    return text.substring(0, start) + replacement + text.substring(end);
  }

  /** Whether the offset lies strictly inside, not at either end. */
  public boolean containsExclusive(int offset) {
    return start < offset && offset < end;
  }

  /** Whether the offset lies inside or at either end. */
  public boolean containsInclusive(int offset) {
    return start <= offset && offset <= end;
  }

  public boolean containsInclusive(TextRange other) {
    return start <= other.start && other.end <= end;
  }

  public boolean encloses(TextRange other) {
    return containsInclusive(other);
  }

  /** Whether the two ranges share at least one character. */
  public boolean overlaps(TextRange other) {
    // Adjacent ranges like (0,5) and (5,8) don't overlap. An empty range overlaps only ranges
    // strictly around it: (3,3) overlaps (0,5), but (5,5) doesn't.
    return start < other.end && other.start < end;
  }

  /** Whether the two ranges overlap or are adjacent. */
  public boolean touches(TextRange other) {
    // Unlike overlaps, adjacent ranges like (0,5) and (5,8) count.
    return start <= other.end && other.start <= end;
  }

  /** The offset moved into this range. */
  public int clamp(int offset) {
    // Example: (3,7) clamps 10 to 7 and 1 to 3.
    return Math.clamp(offset, start, end);
  }

  @Override
  public String toString() {
    return "(" + start + "," + end + ")";
  }
}
