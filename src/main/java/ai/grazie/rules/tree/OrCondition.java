package ai.grazie.rules.tree;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * The condition of {@link NodePattern#or}: the first disjunct that matches the node visibly wins.
 * Like the conditions added by {@link NodePattern#and(NodePattern)}, the disjuncts are checked on the node without touching it;
 * the pattern owning this condition does that.
 * Disjuncts whose hints exclude the node are not tried. If no disjunct matches visibly but some were prevented,
 * the result is the incoming match prevented by all their reasons.
 */
@NullMarked
record OrCondition(NodePattern[] disjuncts, DisjunctIndex index) implements NodeMatcher {
  @Override
  public @Nullable NodeMatch matchWithPrevention(Node node, NodeMatch match) {
    // Collects the reasons of every prevented disjunct; it stays null while none has been
    // prevented.
    String preventedBy = null;
    for (DisjunctIndex segment = index; segment != null; segment = segment.next()) {
      for (int i : segment.candidates(node)) {
        // Each index segment numbers its candidates from zero, so the segment's offset turns a
        // candidate into a position in disjuncts.
        NodeMatch result = disjuncts[segment.offset + i].matchNoTouch(node, match);
        if (result != null) {
          // The first visible match returns at once, so later disjuncts are never tried.
          if (result.preventedBy == null) return result;
          preventedBy = NodeMatch.appendPrevention(preventedBy, result);
        }
      }
    }
    // Null when no disjunct matched at all, prevented or not.
    return preventedBy == null ? null : match.preventedBy(preventedBy);
  }

  @Override
  public String toString() {
    return "or(" + disjuncts.length + " disjuncts)";
  }
}
