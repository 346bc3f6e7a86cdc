package ai.grazie.rules.tree;

import ai.grazie.text.exclusions.Exclusion;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * A sentence whose excluded parts (code, titles, ...) are replaced by stub tokens, parsed into {@link #tree}.
 * Complex patterns can consult it to see what the sentence looks like with the excluded parts in place.
 *
 * @param sentence the sentence text as checked, with the places of its exclusions
 * @param tree     the tree of the stubbed text
 */
@NullMarked
public record StubbedSentence(Sentence sentence, Tree tree) {
  /**
   * @param exclusions the places in {@code text} where something was left out
   */
  public record Sentence(String text, List<Exclusion> exclusions) {
    public List<Exclusion> getExclusions() {
      return exclusions;
    }
  }

  public StubbedSentence withStartOffset(int startOffset) {
    // Only the tree is shifted; the sentence text and its exclusions keep their offsets.
    return new StubbedSentence(sentence, tree.withStartOffset(startOffset));
  }

  /**
   * Finds the node of {@link #tree} that stands for the given node of the normal tree.
   * The trees' tokens are aligned in text order by their forms; tokens found only in the stubbed tree are the stubs.
   *
   * @return the equivalent node, or {@code null} if the node has none (e.g. it's part of what the stubs replaced)
   */
  public @Nullable Node findStubbedEquivalent(Node node) {
    List<Node> normal = node.tree().nodes();
    List<Node> stubbedNodes = tree.nodes();
    // The first stubbed node not yet aligned; alignment only moves forward.
    int j = 0;
    // Every token up to the node is aligned, since each match fixes where the search for the next
    // one starts. Example: normal "a b c" and stubbed "a X c": b has no counterpart, j stays 1,
    // and c aligns at 2.
    for (int i = 0; i <= node.index; i++) {
      String form = normal.get(i).form();
      int k = j;
      while (k < stubbedNodes.size() && !stubbedNodes.get(k).form().equals(form)) k++;
      if (k == stubbedNodes.size()) {
        // no counterpart for this token: it doesn't exist in the stubbed text
        if (i == node.index) return null;
        // An unmatched token doesn't advance j, so the next token searches from the same place.
        continue;
      }
      if (i == node.index) return stubbedNodes.get(k);
      j = k + 1;
    }
    return null;
  }
}
