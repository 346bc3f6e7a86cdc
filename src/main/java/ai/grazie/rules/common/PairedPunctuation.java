package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;

import org.jetbrains.annotations.Nullable;

public enum PairedPunctuation {
  Opening, Closing;

  /** A character or substring of it starting a textsmiley like :) */
  static final NodePattern smileyStart = NodePattern.N.form("[:;]").noSpaceAfter();

  /** The paren of a textsmiley, like ":)" or ";(((" */
  public static final NodePattern smileyParen = NodePattern.or(
    CommonPatterns.parenthesis.directlyAfter(smileyStart),
    NodePattern.N.form(":[()]|[()]:"),
    CommonPatterns.openingParen.noSpaceBefore().directlyAfter(CommonPatterns.openingParen),
    CommonPatterns.unpairedClosingParen);

  /// When a paired punctuation has been recognized, try to guess what it means.
  @Nullable
  static PairedPunctuation guessMisformattedQuoteKind(Node quote) {
    // An opening mark has an even count of the same form before it, so with none before the first
    // occurrence counts as opening; parity is counted in both directions separately.
    boolean opening = quote.back().skip(1).filter(n -> n.form().equals(quote.form())).count() % 2 == 0;
    boolean closing = quote.forward().skip(1).filter(n -> n.form().equals(quote.form())).count() % 2 == 0;
    // Both parities agree exactly when the total number of such marks is odd, so no kind can be
    // chosen.
    if (opening == closing) return null; // neither or both, ambiguous
    return opening ? PairedPunctuation.Opening : PairedPunctuation.Closing;
  }

  /**
   * Reports a missing space on the outer side of this paired punctuation mark
   * and an extra space on its inner side.
   * Textsmileys and some code-like contexts are not reported.
   */
  public NodePattern checkSpace(String missingWsMessage, String extraWsMessage) {
    return NodePattern.custom((node, match) -> {
      Node prev = node.prevNode(), next = node.nextNode();
      int start = node.startOffset(), end = node.endOffset();
      int prevEnd = prev == null ? start : prev.endOffset();
      int nextStart = next == null ? end : next.startOffset();
      boolean opening = this == Opening;

      // a missing space is not reported when other punctuation or an emoji stands next to the mark, like "(!!" or "!!)"
      if ((opening ? (prev != null && prevEnd == start) : (next != null && end == nextStart))
          && !CommonPatterns.punctOrEmoji.matches(prev) && !CommonPatterns.punctOrEmoji.matches(next)) {
        if (opening && "(".equals(node.form())) return null; // allow "GPL(2)"
        // Reached only when prev is non-null, since the opening branch of the condition above
        // requires it.
        if (opening && "(".equals(prev.form())) return null; // allow "show_todo_count((todos"
        if (!opening && ")".equals(node.form())) return null; // allow "Sun))"
        // Reached only when next is non-null, for the same reason on the closing side.
        if (!opening && ")".equals(next.form())) return null; // allow "try (x ())"
        if (!opening && next.form().startsWith(".")) return null; // allow "find(\"abc\").list"
        // An empty range at the outer edge of the mark, so the fix inserts a single space there.
        TextRange range = TextRange.fromLength(opening ? start : end, 0);
        TextRange reported = new TextRange(prev != null ? prev.startOffset() : start, opening ? end : next.endOffset());
        return match.withMessage(missingWsMessage).withReportedRange(reported, node.tree()).withCorrector(
          NodeCorrector.rawReplace(range, " "));
      }
      // Checks for a gap on the inner side: after an opening mark, before a closing one.
      if (opening ? end < nextStart : prevEnd < start) {
        if (smileyParen.matches(prev)) return null; // allow "smiley ;))" or "smiley :)"
        TextRange spaceRange = new TextRange(opening ? end : prevEnd, opening ? nextStart : start);
        // A gap made only of zero-width spaces is not reported as an extra space.
        if (spaceRange.substring(node.tree().text()).chars().allMatch(c -> c == ZeroWidthSpaceRule.ZWSP)) return null;
        // For a closing mark the report starts at the previous word so the removed space is
        // highlighted in context.
        TextRange reportedRange = new TextRange(opening ? start : CommonPatterns.withPrevWord(prev).start(), opening ? next.endOffset() : end);
        return match.withMessage(extraWsMessage).withReportedRange(reportedRange, node.tree()).withCorrector(
          NodeCorrector.rawReplace(spaceRange, ""));
      }
      return null;
    })
      .andNot(smileyParen) // smiley's paren "smiley :)" or "smiley ;)" are allowed here
      .andNot(CommonPatterns.closingParen.directlyAfter(CommonPatterns.comma)) // a closing paren right after a comma is not reported
      .trace("PairedPunctuation.checkSpace");
  }
}
