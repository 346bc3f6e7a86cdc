package ai.grazie.rules.toolkit;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Finds where a sentence may be broken into lines along its structure: after punctuation, and before
 * the phrases that are clause-like. Each language tells which nodes these are.
 */
public abstract class StructuralWrapper {
  protected abstract boolean isPunctuation(Node root);

  protected abstract boolean isClauseLike(Node clause);

  /**
   * The offsets (relative to the sentence) where a new line may start, ascending; never the sentence start.
   */
  public List<Integer> lineBreakOffsets(Tree tree) {
    TreeSet<Integer> result = new TreeSet<>();
    for (Node node : tree.nodes()) {
      Node next = node.nextNode();
      if (next != null && isPunctuation(node)) {
        result.add(next.startOffset());
      }
      // the root's phrase is the whole sentence
      if (node.head() != null && isClauseLike(node)) {
        // a clause opened by punctuation (a comma before it) breaks after that punctuation
        Node start = node.phraseStart();
        while (start != node && isPunctuation(start)) start = Objects.requireNonNull(start.nextNode());
        if (start.prevNode() != null) result.add(start.startOffset());
      }
    }
    return List.copyOf(result);
  }
}
