package ai.grazie.rules.util;

import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

/**
 * Character classes shared by the rules and the tree code.
 */
@NullMarked
public final class CharUtil {
  /** A non-empty string made of punctuation marks only: ASCII punctuation and symbols, and any Unicode punctuation. */
  public static final Pattern onlyPunctuation = Pattern.compile("[\\p{Punct}\\p{IsPunctuation}]+");

  private CharUtil() {}

  /** Whether {@code c} is one of the characters of {@code chars}. */
  public static boolean isAnyOf(String chars, char c) {
    return chars.indexOf(c) >= 0;
  }

  /** Any white space: line breaks, tabs, ordinary and non-breaking spaces of any width. */
  public static boolean isAnySpace(char c) {
    return Character.isWhitespace(c) || Character.isSpaceChar(c);
  }

  /** A space that doesn't break the line: like {@link #isAnySpace} but without line and paragraph breaks. */
  public static boolean isInlineSpace(char c) {
    return isAnySpace(c) && !isLineBreak(c);
  }

  private static boolean isLineBreak(char c) {
    return c == '\n' || c == '\r' || c == '\u000B' || c == '\u000C' || c == '\u0085' || c == '\u2028' || c == '\u2029';
  }
}
