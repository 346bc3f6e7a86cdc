package ai.grazie.rules.tree;

import org.jspecify.annotations.NullMarked;

/**
 * A contiguous run of nodes of one tree, from {@code start} to {@code end} inclusive.
 */
@NullMarked
public record NodeRange(Node start, Node end) {
  /** The tree-relative text range from the start of the first node to the end of the last one. */
  public TextRange textRange() {
    // Covers any text between the nodes too, not only the nodes themselves.
    return new TextRange(start.startOffset(), end.endOffset());
  }
}
