package ai.grazie.rules.toolkit;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Extends an editor's selection along the sentence structure: to the word, then to the phrases that contain it,
 * up to the whole sentence. Languages may refine which phrases count.
 */
public class Selectioner {
  /**
   * The ranges (relative to the sentence) that strictly contain the given selection, smallest first.
   */
  public List<TextRange> expand(Tree tree, TextRange selection) {
    List<TextRange> result = new ArrayList<>();
    // Only the node at the selection's start is considered; with none there, nothing is offered.
    Node word = tree.findBestNodeAt(selection.start());
    if (word == null) return result;
    // The word's own range comes first; each head's phrase contains its dependents', so the ranges
    // only grow from here.
    add(result, word.textRange(), selection);
    // Walks from the word through its heads up to the root.
    for (@Nullable Node node = word; node != null; node = node.head()) {
      add(result, phraseRange(node), selection);
    }
    return result;
  }

  private static void add(List<TextRange> result, TextRange range, TextRange selection) {
    if (range.containsInclusive(selection) && !range.equals(selection) &&
        (result.isEmpty() || !result.getLast().equals(range))) {
      result.add(range);
    }
  }

  /** The range of the phrase that the node heads. */
  protected TextRange phraseRange(Node node) {
    return new TextRange(node.phraseStart().startOffset(), node.phraseEnd().endOffset());
  }
}
