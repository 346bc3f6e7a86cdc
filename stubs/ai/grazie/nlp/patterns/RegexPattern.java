// Stand-in for the maker's pattern library, which can't be had: a pattern given by a regular
// expression.
package ai.grazie.nlp.patterns;

import ai.grazie.text.TextRange;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import kotlin.text.Regex;

import org.jspecify.annotations.NullMarked;

/**
 * Finds the non-empty, non-overlapping matches of a regular expression, from left to right.
 */
@NullMarked
public class RegexPattern implements Pattern {
  private final Regex regex;

  public RegexPattern(String regex) {
    this(new Regex(regex));
  }

  public RegexPattern(Regex regex) {
    this.regex = regex;
  }

  public Regex getRegex() {
    return regex;
  }

  @Override
  public List<TextRange> find(CharSequence text) {
    List<TextRange> result = new ArrayList<>();
    Matcher m = regex.toPattern().matcher(text);
    while (m.find()) {
      if (m.end() > m.start()) {
        result.add(new TextRange(m.start(), m.end()));
      }
    }
    return result;
  }

  @Override
  public boolean matches(CharSequence text) {
    return !text.isEmpty() && regex.toPattern().matcher(text).matches();
  }

  @Override
  public String toString() {
    return regex.getPattern();
  }
}
