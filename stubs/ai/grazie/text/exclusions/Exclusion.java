// Stand-in for the maker's text library, which can't be had: a piece of the original text left out
// of a sentence (markup, code, ...), with only what the rules read from it.
package ai.grazie.text.exclusions;

import org.jspecify.annotations.NullMarked;

/**
 * A place in the sentence text where something of the original text was left out.
 */
@NullMarked
public final class Exclusion {
  /** What was left out. The rules only tell apart pieces of unknown kind. */
  public enum Kind {
    Unknown
  }

  private final int offset;
  private final Kind kind;

  public Exclusion(int offset, Kind kind) {
    this.offset = offset;
    this.kind = kind;
  }

  /** The position in the sentence text where the excluded piece stood. */
  public int getOffset() {
    return offset;
  }

  public Kind getKind() {
    return kind;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Exclusion e && e.offset == offset && e.kind == kind;
  }

  @Override
  public int hashCode() {
    return 31 * offset + kind.hashCode();
  }

  @Override
  public String toString() {
    return kind + "@" + offset;
  }
}
