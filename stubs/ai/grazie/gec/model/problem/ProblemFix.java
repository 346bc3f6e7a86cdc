// Stand-in for the maker's correction model, which can't be had: one way to fix a reported
// problem, as the rules build it.
package ai.grazie.gec.model.problem;

import ai.grazie.text.TextRange;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * A fix as a sequence of parts: unchanged context text, changes (a range of the text and its
 * replacement) and skips over text that the fix leaves out of its display.
 */
@NullMarked
public final class ProblemFix {
  private final Part[] parts;
  private final @Nullable String batchId;
  private final @Nullable String customDisplayName;

  public ProblemFix(Part[] parts, @Nullable String batchId, @Nullable String customDisplayName) {
    this.parts = parts;
    this.batchId = batchId;
    this.customDisplayName = customDisplayName;
  }

  public Part[] getParts() {
    return parts;
  }

  @Override
  public String toString() {
    return Arrays.toString(parts) + (customDisplayName == null ? "" : " (" + customDisplayName + ")");
  }

  public sealed interface Part {
    /** Text that stays as it is. */
    final class Context implements Part {
      private final String text;

      public Context(String text) {
        this.text = text;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof Context c && c.text.equals(text);
      }

      @Override
      public int hashCode() {
        return text.hashCode();
      }

      @Override
      public String toString() {
        return "Context(" + text + ")";
      }
    }

    /** Text between two contexts that the fix neither changes nor shows. */
    final class Skip implements Part {
      @Override
      public boolean equals(Object o) {
        return o instanceof Skip;
      }

      @Override
      public int hashCode() {
        return 1;
      }

      @Override
      public String toString() {
        return "Skip";
      }
    }

    /** The text in the range (offsets in the document) replaced with the given text. */
    final class Change implements Part {
      private final TextRange range;
      private final String text;

      public Change(TextRange range, String text) {
        this.range = range;
        this.text = text;
      }

      public TextRange getRange() {
        return range;
      }

      public String getText() {
        return text;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof Change c && c.range.equals(range) && c.text.equals(text);
      }

      @Override
      public int hashCode() {
        return range.hashCode() * 31 + text.hashCode();
      }

      @Override
      public String toString() {
        return "Change(" + range + " -> " + text + ")";
      }
    }
  }
}
