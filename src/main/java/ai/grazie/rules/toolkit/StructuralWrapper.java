package ai.grazie.rules.toolkit;

import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.TreeSet;

/**
 * Finds where a sentence may be broken into lines along its structure: after punctuation, and before
 * the phrases that are clause-like. Each language tells which nodes these are.
 */
public abstract class StructuralWrapper {
  protected abstract boolean isPunctuation(Node node);

  protected abstract boolean isClauseLike(Node clause);

  /**
   * The offsets (in the tree text) where a new line may start in the sentence with the given root, ascending; never
   * at the sentence start. A clause-like phrase opened by punctuation breaks after that punctuation.
   */
  public List<Integer> lineBreakOffsets(Node sentence) {
    TreeSet<Integer> result = new TreeSet<>();
    for (Node node : sentence.tree().nodes()) {
      Node next = node.nextNode();
      // A break after punctuation needs a following node; nothing is added after the last one.
      if (next != null && isPunctuation(node)) {
        result.add(next.startOffset());
      }
      // The sentence's own phrase is skipped, since it starts at the sentence start.
      if (node != sentence && isClauseLike(node)) {
        Node start = node.phraseStart();
        while (start != node && isPunctuation(start)) start = start.neighbor(1);
        // No break at the sentence start; the TreeSet drops duplicates and keeps the offsets
        // ascending.
        if (start.prevNode() != null) result.add(start.startOffset());
      }
    }
    return List.copyOf(result);
  }
}
