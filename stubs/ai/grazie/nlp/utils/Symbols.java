// Stand-in for the maker's text utilities, which can't be had: sets of look-alike symbols.
package ai.grazie.nlp.utils;

import java.util.Set;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class Symbols {
  public static final Symbols INSTANCE = new Symbols();

  /** The straight apostrophe and the characters that texts use in its place. */
  private static final Set<Character> apostrophes = Set.of('\'', '\u2019', '\u2018', '\u02BC', '`', '\u00B4', '\u2032');

  private Symbols() {
  }

  public Set<Character> getApostrophes() {
    return apostrophes;
  }
}
