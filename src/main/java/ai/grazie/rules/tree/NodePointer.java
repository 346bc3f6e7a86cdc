package ai.grazie.rules.tree;

import org.jspecify.annotations.NullMarked;

/**
 * Finds a node relative to a match, e.g. the anchor or a node marked by {@link NodePattern#markAs}.
 */
@NullMarked
@FunctionalInterface
public interface NodePointer {
  Node findNode(NodeMatch match);

  static NodePointer anchor() {
    return NodeMatch::anchor;
  }

  static NodePointer marked(String id) {
    return match -> match.getMarkedNode(id);
  }

  /** The node {@code indexDelta} positions away from the anchor. */
  static NodePointer neighbor(int indexDelta) {
    return match -> match.anchor().neighbor(indexDelta);
  }

  /** The node {@code indexDelta} positions away from the node marked as {@code id}. */
  static NodePointer neighbor(String id, int indexDelta) {
    // The node marked as id must be in the match, since the result of getMarkedNode is used
    // directly.
    return match -> match.getMarkedNode(id).neighbor(indexDelta);
  }

  /** The first node of the anchor's phrase. */
  static NodePointer phraseStart() {
    return match -> match.anchor().phraseStart();
  }

  /** The last node of the anchor's phrase. */
  static NodePointer phraseEnd() {
    return phraseEnd(anchor());
  }

  /** The last node of the phrase of the node found by the given pointer. */
  static NodePointer phraseEnd(NodePointer pointer) {
    // The pointer must find a node, since its result is used directly.
    return match -> pointer.findNode(match).phraseEnd();
  }
}
