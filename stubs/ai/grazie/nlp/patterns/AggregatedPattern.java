// Stand-in for the maker's pattern library, which can't be had: several patterns as one.
package ai.grazie.nlp.patterns;

import ai.grazie.text.TextRange;

import java.util.Comparator;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/**
 * Finds the matches of all its patterns, sorted by start (and then by end), each range once.
 */
@NullMarked
public class AggregatedPattern implements Pattern {
  private final Pattern[] patterns;

  public AggregatedPattern(Pattern[] patterns) {
    this.patterns = patterns;
  }

  @Override
  public List<TextRange> find(CharSequence text) {
    return StreamEx.of(patterns)
      .flatCollection(p -> p.find(text))
      .distinct()
      .sorted(Comparator.comparingInt(TextRange::getStart).thenComparingInt(TextRange::getEndExclusive))
      .toList();
  }

  @Override
  public boolean matches(CharSequence text) {
    return StreamEx.of(patterns).anyMatch(p -> p.matches(text));
  }
}
