// Stand-in for the maker's pattern library, which can't be had: something that finds ranges of a
// text, with the combinators that the rules call.
package ai.grazie.nlp.patterns;

import ai.grazie.text.TextRange;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.Regex;

import org.jspecify.annotations.NullMarked;

/**
 * Finds ranges of a text, such as URLs or abbreviations.
 */
@NullMarked
public interface Pattern {
  /** All ranges of the text that this pattern matches, in text order. */
  List<TextRange> find(CharSequence text);

  /** Whether the whole text is one match of this pattern. */
  default boolean matches(CharSequence text) {
    return find(text).stream().anyMatch(r -> r.getStart() == 0 && r.getEndExclusive() == text.length());
  }

  /** This pattern without the matches that overlap a match of {@code other}. */
  default Pattern exclude(Pattern other) {
    Pattern base = this;
    return text -> {
      List<TextRange> excluded = other.find(text);
      return base.find(text).stream()
        .filter(r -> excluded.stream().noneMatch(e -> e.getStart() < r.getEndExclusive() && r.getStart() < e.getEndExclusive()))
        .toList();
    };
  }

  /**
   * This pattern's matches that are preceded by text matching {@code before}, each widened to the
   * left to take that text in. {@code before} is matched backwards: against the characters before
   * the match read from right to left, starting at the match, so that {@code " *(\n|$)"} means
   * "only spaces between the line start (or the text start) and the match".
   */
  default Pattern expandBack(Regex before) {
    Pattern base = this;
    java.util.regex.Pattern regex = before.toPattern();
    return text -> {
      List<TextRange> result = new ArrayList<>();
      for (TextRange r : base.find(text)) {
        var m = regex.matcher(new Reversed(text, r.getStart()));
        if (m.lookingAt()) {
          result.add(new TextRange(r.getStart() - m.end(), r.getEndExclusive()));
        }
      }
      return result;
    };
  }

  /** This pattern's matches that neither start nor end inside a word. */
  default Pattern withWordBoundariesAround() {
    Pattern base = this;
    return text -> base.find(text).stream()
      .filter(r -> isWordBoundaryBefore(text, r.getStart()) && isWordBoundaryBefore(text, r.getEndExclusive()))
      .toList();
  }

  /**
   * Whether position {@code i} of the text is not inside a word: it is a text edge, or a word
   * character isn't on both sides of it. Letters, digits, combining marks and '_' are word
   * characters, and so is an apostrophe between two of them, as in "don't".
   */
  static boolean isWordBoundaryBefore(CharSequence text, int i) {
    if (i <= 0 || i >= text.length()) return true;
    return !(isWordChar(text, i - 1) && isWordChar(text, i));
  }

  private static boolean isWordChar(CharSequence text, int i) {
    char c = text.charAt(i);
    if (isLetterLike(c)) return true;
    return (c == '\'' || c == '\u2019' || c == '\u02BC') &&
           i > 0 && i + 1 < text.length() && isLetterLike(text.charAt(i - 1)) && isLetterLike(text.charAt(i + 1));
  }

  private static boolean isLetterLike(char c) {
    if (Character.isLetterOrDigit(c) || c == '_') return true;
    int type = Character.getType(c);
    return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK;
  }
}

/** The first {@code length} characters of a text, read from right to left. */
record Reversed(CharSequence text, int length) implements CharSequence {
  @Override
  public int length() {
    return length;
  }

  @Override
  public char charAt(int index) {
    return text.charAt(length - 1 - index);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return new StringBuilder(this).substring(start, end);
  }

  @Override
  public String toString() {
    return new StringBuilder(this).toString();
  }
}
