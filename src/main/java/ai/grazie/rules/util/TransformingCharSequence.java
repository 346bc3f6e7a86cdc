package ai.grazie.rules.util;

import java.util.Locale;

import org.jspecify.annotations.NullMarked;

/**
 * A view of another character sequence with each character mapped by a function, keeping the length and
 * the offsets unchanged (so ranges found in the view are ranges in the original).
 */
@NullMarked
public final class TransformingCharSequence implements CharSequence {
  /**
   * The view keeps no copy: later changes to the original show through, mapped on each read.
   */
  private final CharSequence original;
  private final CharMapping mapping;

  /** Maps one character to one character. */
  @FunctionalInterface
  public interface CharMapping {
    char map(char c);
  }

  public TransformingCharSequence(CharSequence original, CharMapping mapping) {
    this.original = original;
    this.mapping = mapping;
  }

  /**
   * The sequence with each character lowercased on its own, unlike {@link String#toLowerCase(Locale)}, which may change the length
   * (e.g. for "İ").
   */
  public static TransformingCharSequence lowerCase(CharSequence original) {
    return new TransformingCharSequence(original, Character::toLowerCase);
  }

  @Override
  public int length() {
    return original.length();
  }

  @Override
  public char charAt(int index) {
    // The mapping runs on every read, so toString and repeated scans pay for it again each time.
    return mapping.map(original.charAt(index));
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    // The slice is mapped the same way, and its offsets start again at 0.
    return new TransformingCharSequence(original.subSequence(start, end), mapping);
  }

  @Override
  public String toString() {
    // Built through charAt, so the text is the mapped one, not the original's.
    StringBuilder sb = new StringBuilder(length());
    for (int i = 0; i < length(); i++) {
      sb.append(charAt(i));
    }
    return sb.toString();
  }
}
