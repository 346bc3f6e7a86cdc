package ai.grazie.rules.de;

import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Distrusts the parse of German words broken by a soft hyphen (U+00AD): the parser sees their parts as separate words.
 */
@NullMarked
final class GermanCrazyParseDetector extends CrazyParseDetector {
  static final GermanCrazyParseDetector INSTANCE = new GermanCrazyParseDetector();

  private static boolean containsSoftHyphen(Node node) {
    // Both forms are checked because the soft hyphen may be present in only one of them.
    return node.form().indexOf('\u00AD') >= 0 || node.rawForm().indexOf('\u00AD') >= 0;
  }

  /** A word containing a soft hyphen, or written without a space next to one */
  static final NodePattern softHyphen = NodePattern.custom(node -> {
    if (containsSoftHyphen(node)) return true;
    Node prev = node.prevNode();
    Node next = node.nextNode();
    // Neighbours count only when glued without a gap, so every part of a split word is flagged,
    // not just the part holding the hyphen.
    return prev != null && prev.endOffset() == node.startOffset() && containsSoftHyphen(prev) ||
           next != null && next.startOffset() == node.endOffset() && containsSoftHyphen(next);
  });

  private GermanCrazyParseDetector() {
  }

  @Override
  protected @Nullable String crazyMessage(Node node) {
    // A null result means the parse of this node is not distrusted.
    return softHyphen.matches(node) ? "word split by a soft hyphen" : null;
  }
}
