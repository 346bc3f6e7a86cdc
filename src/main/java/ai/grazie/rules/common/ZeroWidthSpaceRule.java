package ai.grazie.rules.common;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds zero-width spaces (U+200B) inside words and suggests removing them.
 */
public class ZeroWidthSpaceRule extends Rule {
  static final char ZWSP = '\u200B';
  private final String message;

  /**
   * @param example a text with a zero-width space inside the highlighted word; the corrected example is the same text without it
   */
  public ZeroWidthSpaceRule(String displayName, String description, @Nullable String url, String message, String example) {
    super("Typography.ZERO_WIDTH_SPACE", displayName, description, url,
          new Example(example, example.replace(String.valueOf(ZWSP), "")));
    this.message = message;
  }

  @Override
  public boolean supportsFlatTrees() {
    return true;
  }

  @Override
  public @NotNull MatchingResult match(Tree _tree) {
    // A tree without nodes falls back to its flat tree; if that is empty too, there is no node to
    // anchor a match.
    Tree tree = _tree.nodes().isEmpty() ? _tree.getFlatTree() : _tree;
    if (tree.nodes().isEmpty()) return MatchingResult.EMPTY;

    String text = tree.text();
    List<RuleMatch> result = new ArrayList<>();
    int i = text.indexOf(ZWSP);
    while (i >= 0) {
      // the whole word around the zero-width space(s): letters, digits and zero-width spaces
      int start = i;
      while (start > 0 && isWordPart(text.charAt(start - 1))) start--;
      int end = i;
      while (end < text.length() && isWordPart(text.charAt(end))) end++;

      // Scanning resumes after the whole run, so a word with several zero-width spaces yields one
      // match.
      int next = end;
      // only inside a word: zero-width spaces at the word's edges are left alone
      while (start < end && text.charAt(start) == ZWSP) start++;
      while (end > start && text.charAt(end - 1) == ZWSP) end--;

      String word = text.substring(start, end);
      if (word.indexOf(ZWSP) >= 0) {
        String cleaned = word.replace(String.valueOf(ZWSP), "");
        TextRange range = new TextRange(start, end);
        Node anchor = tree.findBestNodeAt(start);
        // When no node is found at the start, the first node of the tree serves as the anchor.
        NodeMatch match = NodeMatch.EMPTY.withAnchor(anchor != null ? anchor : tree.nodes().getFirst())
          .withMessage(message)
          .withCorrector(NodeCorrector.rawReplace(range, cleaned))
          .withReportedRange(range, tree)
          .enableAutoFix();
        result.add(new NodeRuleMatch(this, match));
      }
      // next is past i because the zero-width space at i is itself a word part, so the loop always
      // advances.
      i = text.indexOf(ZWSP, next);
    }
    return MatchingResult.from(result);
  }

  private static boolean isWordPart(char c) {
    return c == ZWSP || Character.isLetterOrDigit(c);
  }
}
