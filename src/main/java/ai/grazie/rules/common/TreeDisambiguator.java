package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Removes token readings that contradict the dependency tree. Each removal produces a new tree,
 * which is kept in {@link #tree}; nodes are always taken from the current tree.
 */
public abstract class TreeDisambiguator {
  protected Tree tree;

  protected TreeDisambiguator(Tree tree) {
    this.tree = tree;
  }

  /** @return the tree with the contradicting readings removed */
  public abstract Tree disambiguateByTree();

  /**
   * The nodes of the tree in order; each node is taken from the tree as it is when the iteration reaches it,
   * so removals made for earlier nodes are visible.
   */
  protected Iterable<Node> currentNodes() {
    return () -> new Iterator<>() {
      int index = 0;

      @Override
      public boolean hasNext() {
        // The size is read from the current tree on every call, so it follows the latest removal.
        return index < tree.nodes().size();
      }

      @Override
      public Node next() {
        if (!hasNext()) throw new NoSuchElementException();
        // Nodes are fetched lazily by index from the current tree, not from a snapshot taken at
        // the start.
        return tree.nodes().get(index++);
      }
    };
  }

  /**
   * Removes the given readings of the node.
   * @return the node in the updated tree
   */
  protected Node removeReadings(Node node, List<Tree.Reading> readings) {
    // Nothing to remove, so no new tree is built.
    if (readings.isEmpty()) return node;
    tree = tree.withoutReadings(node, readings);
    // The node is looked up again by its index, because the passed Node belongs to the previous
    // tree.
    return tree.nodes().get(node.index);
  }

  /**
   * Removes the readings whose POS matches the regex, unless no reading with a POS would remain.
   * @return the node in the updated tree
   */
  protected Node removeIfPossible(Node node, String posRegex) {
    List<Tree.Reading> toRemove = node.tokenReadings().stream().filter(r -> r.pos() != null && r.hasPos(posRegex)).toList();
    // Readings without a POS don't count. If every POS reading would be removed, nothing is
    // removed.
    boolean anyRemains = node.tokenReadings().stream().anyMatch(r -> r.pos() != null && !toRemove.contains(r));
    return anyRemains ? removeReadings(node, toRemove) : node;
  }
}
