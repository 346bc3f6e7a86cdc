package ai.grazie.rules.util.regex;

import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * Tells whether a whole string matches a {@link Regex}, with exactly the result of {@link Pattern#matches}
 * (case-insensitive: with {@link Pattern#CASE_INSENSITIVE} and {@link Pattern#UNICODE_CASE}).
 * A regex with few possible values is matched by a set lookup instead of running the regex.
 */
@NullMarked
public final class RegexMatcher {
  private final Regex regex;
  private final boolean caseSensitive;
  private final @Nullable Set<String> values;
  /** The values, case-folded for a case-insensitive matcher. */
  private final @Nullable Set<String> lookup;
  private final boolean asciiValues;
  private volatile @Nullable Pattern pattern;

  private RegexMatcher(Regex regex, boolean caseSensitive, @Nullable Set<String> values) {
    this.regex = regex;
    this.caseSensitive = caseSensitive;
    this.values = values;
    // For a case-insensitive matcher, the folded input is looked up among the folded values; a
    // case-sensitive one compares the values as they are.
    this.lookup = values == null || caseSensitive ? values : StreamEx.of(values).map(RegexMatcher::fold).toImmutableSet();
    // When both the values and the input are ASCII, folding agrees with Pattern, so the lookup
    // alone can decide.
    this.asciiValues = values != null && StreamEx.of(values).allMatch(RegexMatcher::isAscii);
    if (values == null) pattern(); // compiled at once when it's the only way to match
  }

  /** A matcher that enumerates the regex's values for a set lookup when there are at most {@code maxPossibleValues} of them. */
  public static RegexMatcher create(Regex regex, boolean caseSensitive, int maxPossibleValues) {
    return new RegexMatcher(regex, caseSensitive, regex.possibleValues(maxPossibleValues));
  }

  /**
   * All the strings this matcher accepts, as the regex spells them (a case-insensitive matcher accepts their other
   * casings too), or null if they are infinite or too many.
   */
  public @Nullable Set<String> possibleValues() {
    return values;
  }

  public boolean matches(CharSequence text) {
    if (lookup == null) return pattern().matcher(text).matches();
    // The values are exactly the full matches, so this lookup gives the same result as
    // Pattern.matches.
    if (caseSensitive) return lookup.contains(text.toString());
    // Folding each code point as Pattern does (lower case of the upper case) never loses a match. Only a non-ASCII
    // character can match under the folding but not in Pattern (e.g. 'ſ' against [a-z]), so only then Pattern decides.
    if (!lookup.contains(fold(text))) return false;
    return asciiValues && isAscii(text) || pattern().matcher(text).matches();
  }

  private Pattern pattern() {
    // The field is read once into a local. Two threads may both compile, which only wastes work,
    // since either Pattern matches alike.
    Pattern result = pattern;
    if (result == null) {
      pattern = result = Pattern.compile(regex.source(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
    return result;
  }

  private static String fold(CharSequence text) {
    StringBuilder sb = new StringBuilder(text.length());
    // Upper then lower case brings 'S', 's' and 'ſ' all to 's', so every casing Pattern accepts
    // lands on the same folded value.
    text.codePoints().forEach(cp -> sb.appendCodePoint(Character.toLowerCase(Character.toUpperCase(cp))));
    return sb.toString();
  }

  private static boolean isAscii(CharSequence text) {
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) >= 128) return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return regex + (caseSensitive ? "" : " (case-insensitive)");
  }
}
