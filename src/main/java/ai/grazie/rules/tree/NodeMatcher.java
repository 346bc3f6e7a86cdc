package ai.grazie.rules.tree;

import org.jspecify.annotations.Nullable;

/**
 * A condition on a node that may extend the match built so far.
 */
@FunctionalInterface
public interface NodeMatcher {
  /**
   * @return the (possibly extended) match if the node satisfies this condition, {@code null} if it doesn't,
   * or a match with {@link NodeMatch#preventedBy} set if it would match but something explicitly prevents it
   */
  @Nullable NodeMatch matchWithPrevention(Node node, NodeMatch match);
}
