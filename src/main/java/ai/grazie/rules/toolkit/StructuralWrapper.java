package ai.grazie.rules.toolkit;

import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.TreeSet;

/**
 * Finds where a sentence may be broken into lines along its structure: after punctuation, and before
 * the phrases that are clause-like. Each language tells which nodes these are.
 */
public abstract class StructuralWrapper {
  protected abstract boolean isPunctuation(Node root);

  protected abstract boolean isClauseLike(Node clause);

  /**
   * The offsets (in the tree text) where a new line may start in the phrase of the given sentence root, ascending;
   * never at the phrase's start. A clause-like phrase opened by punctuation breaks after that punctuation.
   */
  public List<Integer> lineBreakOffsets(Node sentence) {
    TreeSet<Integer> result = new TreeSet<>();
    Node first = sentence.phraseStart(), last = sentence.phraseEnd();
    for (Node node : first.forward().takeWhile(n -> !n.isAfter(last))) {
      if (node != last && isPunctuation(node)) {
        result.add(node.neighbor(1).startOffset());
      }
      if (node != sentence && node.isInPhraseOf(sentence) && isClauseLike(node)) {
        Node start = node.phraseStart();
        while (start != node && isPunctuation(start)) start = start.neighbor(1);
        if (start != first) result.add(start.startOffset());
      }
    }
    return List.copyOf(result);
  }
}
