package ai.grazie.rules.tree;

import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * Finds nodes whose parse is so unlikely that rules honoring crazy parses ({@link NodePattern#nonCrazy})
 * shouldn't report anything touching them. The base detector trusts every parse;
 * language-specific detectors override {@link #crazyMessage}.
 * <p>
 * The detection must not read tree parameters: its result is shared by all {@link Tree#withParameters} copies.
 */
@NullMarked
public class CrazyParseDetector {
  public CrazyParses findCrazyParses(Tree tree) {
    // A TreeMap keeps toString in node order.
    Map<Integer, String> messages = new TreeMap<>();
    for (Node node : tree.nodes()) {
      String message = crazyMessage(node);
      if (message != null) {
        // Keyed by index rather than node, so the result can be looked up from any tree of the
        // same sentence.
        messages.put(node.index, message);
      }
    }
    return new CrazyParses(messages);
  }

  /**
   * @return why the parse around the given node is considered crazy, or {@code null} if it looks sane
   */
  protected @Nullable String crazyMessage(Node node) {
    // The base detector finds every node sane.
    return null;
  }

  /**
   * The crazy nodes of one sentence, by node index (which is the same in all trees of that sentence).
   */
  public static final class CrazyParses {
    private final Map<Integer, String> messages;

    CrazyParses(Map<Integer, String> messages) {
      this.messages = messages;
    }

    public @Nullable String getCrazyMessage(Node node) {
      // The empty check skips the map lookup in the common case where nothing is crazy.
      return messages.isEmpty() ? null : messages.get(node.index);
    }

    @Override
    public String toString() {
      return messages.toString();
    }
  }
}
