// Stand-in for the maker's parser model, which can't be had: a sentence with its dependency parse,
// as the rules read it (see ai.grazie.tree.parser.DependencyParser for where it comes from here).
package ai.grazie.tree.model;

import ai.grazie.text.TextRange;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * The text of one sentence and its tokens in text order, each with an id, the id of its head
 * ("0" for the root), a Universal Dependencies relation and its character range in the text.
 */
@NullMarked
public final class SentenceWithTreeDependencies {
  private final String text;
  private final Node[] tree;
  private final @Nullable ConfidenceMetrics confidenceMetrics;

  public SentenceWithTreeDependencies(String text, Node[] tree, @Nullable ConfidenceMetrics confidenceMetrics) {
    this.text = text;
    this.tree = tree;
    this.confidenceMetrics = confidenceMetrics;
  }

  public String getText() {
    return text;
  }

  public Node[] getTree() {
    return tree;
  }

  /** How sure the parser was of this tree, or null when it tells nothing. */
  public @Nullable ConfidenceMetrics getConfidenceMetrics() {
    return confidenceMetrics;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("# text = ").append(text);
    for (Node node : tree) {
      sb.append('\n').append(node);
    }
    return sb.toString();
  }

  /** One token: its id, its head's id, its relation to the head and its range in the sentence. */
  public static final class Node {
    private final String id;
    private final String headId;
    private final String dependency;
    private final TextRange range;

    public Node(String id, String headId, String dependency, TextRange range) {
      this.id = id;
      this.headId = headId;
      this.dependency = dependency;
      this.range = range;
    }

    public String getId() {
      return id;
    }

    public String getHeadId() {
      return headId;
    }

    public String getDependency() {
      return dependency;
    }

    public TextRange getRange() {
      return range;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Node n && n.id.equals(id) && n.headId.equals(headId) && n.dependency.equals(dependency) &&
             n.range.equals(range);
    }

    @Override
    public int hashCode() {
      return id.hashCode() * 31 + range.hashCode();
    }

    @Override
    public String toString() {
      return id + "\t" + range + "\t" + headId + "\t" + dependency;
    }
  }

  /**
   * Scores of the parser's certainty about the tree, lowest and mean over its arcs, each between 0
   * and 1.
   */
  public record ConfidenceMetrics(double minArcScore, double meanArcScore) {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SentenceWithTreeDependencies s && s.text.equals(text) && Arrays.equals(s.tree, tree);
  }

  @Override
  public int hashCode() {
    return text.hashCode() * 31 + Arrays.hashCode(tree);
  }
}
