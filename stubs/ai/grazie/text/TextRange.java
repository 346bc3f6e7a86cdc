// Stand-in for the maker's text library, which can't be had: a range of characters in a text,
// written from what the rules call on it.
package ai.grazie.text;

import org.jspecify.annotations.NullMarked;

/**
 * Characters from {@code start} (inclusive) to {@code endExclusive} (exclusive).
 */
@NullMarked
public final class TextRange {
  private final int start;
  private final int endExclusive;

  public TextRange(int start, int endExclusive) {
    if (start < 0 || endExclusive < start) {
      throw new IllegalArgumentException("Invalid range: " + start + ".." + endExclusive);
    }
    this.start = start;
    this.endExclusive = endExclusive;
  }

  public int getStart() {
    return start;
  }

  public int getEndExclusive() {
    return endExclusive;
  }

  /** The same range moved by {@code delta} characters (to the left when negative). */
  public TextRange shift(int delta) {
    return delta == 0 ? this : new TextRange(start + delta, endExclusive + delta);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange r && r.start == start && r.endExclusive == endExclusive;
  }

  @Override
  public int hashCode() {
    return 31 * start + endExclusive;
  }

  @Override
  public String toString() {
    return "[" + start + ", " + endExclusive + ")";
  }
}
