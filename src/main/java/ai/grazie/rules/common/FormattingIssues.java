package ai.grazie.rules.common;

import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Parameter;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.nonWordPunct;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Language-independent patterns of misformatted text: spaces around punctuation, quotes, hyphens and brackets,
 * repeated or misplaced punctuation, glued words and numbers.
 */
public class FormattingIssues {

  // ---- spaces around punctuation

  /** A colon attached to the previous word and followed by a space, like in "Note: text" */
  public static final NodePattern properlySpacedColon = colon.noSpaceBefore().spaceAfter();

  /** A colon belonging to a named emoji written in colons, like ":smile:" */
  public static final NodePattern namedEmojiInColons = colon.andOr(
    N.noSpaceAfter().directlyBefore(N.form("[a-z_\\d+-]+").noSpaceAfter().directlyBefore(colon)),
    N.noSpaceBefore().directlyAfter(N.form("[a-z_\\d+-]+").noSpaceBefore().directlyAfter(colon)));

  /** Punctuation that is attached to the previous word and followed by a space */
  private static final String SPACED_AFTER_PUNCT = "[,;:]";

  /**
   * A comma, semicolon or colon with a space before it, or glued to the next word.
   * The correction removes the space before and leaves a single space after.
   * Marks between digits ("10:30", "1,5") and marks followed by other punctuation are not reported.
   *
   * @param message the message computed from the match (whose anchor is the punctuation mark)
   */
  public static NodePattern punctWhitespace(Function<NodeMatch, String> message) {
    return N.form(SPACED_AFTER_PUNCT).and((node, match) -> {
      Node prev = node.prevNode();
      Node next = node.nextNode();
      // The next node must contain a letter or digit, so marks followed by other punctuation are
      // skipped. A previous node that is bare punctuation, like ")", is skipped too.
      if (prev == null || next == null || PUNCT.matches(prev) && !isWordLike(prev) || !isWordLike(next)) return null;
      // Any gap between the two nodes counts as a space.
      boolean spaceBefore = prev.endOffset() < node.startOffset();
      boolean noSpaceAfter = node.endOffset() == next.startOffset();
      // A mark attached before and spaced after is already correct.
      if (!spaceBefore && !noSpaceAfter) return null;
      // Digits on both sides with no space before, like "10:30" or "1,5", form a number or time.
      // "10 :30" is still reported.
      if (!spaceBefore && startsWithDigit(next.form()) && endsWithDigit(prev.form())) return null;
      // A line break in the gap is left alone rather than joining lines.
      if (containsLineBreak(node.tree().text(), prev.endOffset(), next.startOffset())) return null;

      // The replaced range spans the mark and both gaps, so "word ,next" becomes "word, next".
      match = match.withReportedRange(prev.startOffset(), next.endOffset(), node.tree())
        .withCorrector(NodeCorrector.rawReplace(prev.endOffset(), next.startOffset(), node.form() + " "));
      // The message is computed last so the function sees the final reported range and corrector.
      return match.withMessage(message.apply(match));
    });
  }

  /**
   * A sentence-ending mark ("." "!" "?") separated from the previous word by a space, like "Done ."
   * The correction removes the space.
   */
  public static NodePattern endWhitespace(Function<NodeMatch, String> message) {
    // The form is a single mark or a run of two or more "!" and "?", like "?!".
    return N.form("[.!?]|[!?]{2,}").spaceBefore().and((node, match) -> {
      Node prev = node.prevNode();
      // A line break before the mark is not treated as a misplaced space.
      if (prev == null || !isWordLike(prev) || containsLineBreak(node.tree().text(), prev.endOffset(), node.startOffset())) return null;
      // only at the end of the sentence, maybe followed by closing quotes or brackets
      if (node.forward().skip(1).anyMatch(n -> !nonWordPunct.matches(n) || CommonPatterns.dot.matches(n))) return null;

      // Only the gap is removed, so "Done ." becomes "Done.".
      match = match.withReportedRange(prev.startOffset(), node.endOffset(), node.tree())
        .withCorrector(NodeCorrector.rawReplace(prev.endOffset(), node.startOffset(), ""));
      return match.withMessage(message.apply(match));
    });
  }

  /**
   * A quotation mark with a missing space on its outer side (like {@code word"quote"}) or an extra space on its inner side
   * (like {@code " quote"}). Whether the mark opens or closes a quotation is decided from the language's quotes or, for ambiguous marks,
   * from the number of the same marks around.
   */
  public static NodePattern quoteWhitespace(String missingSpaceMessage, String unnecessarySpaceMessage) {
    return N.form("[\"“”„«»‹›]").and((node, match) -> {
      // Null means the role couldn't be decided, and then nothing is reported.
      PairedPunctuation kind = quoteKind(node);
      if (kind == null) return null;
      Tree tree = node.tree();
      Node prev = node.prevNode();
      Node next = node.nextNode();
      int start = node.startOffset(), end = node.endOffset();
      boolean opening = kind == PairedPunctuation.Opening;
      // The inner neighbor faces the quoted text, and the outer one faces away from it.
      Node inner = opening ? next : prev;
      Node outer = opening ? prev : next;
      if (inner == null) return null;

      // For an opening mark the inner gap follows it; for a closing mark it precedes it.
      int innerGapStart = opening ? end : inner.endOffset();
      int innerGapEnd = opening ? inner.startOffset() : start;
      // An extra inner space takes precedence, so at most one issue is reported per mark.
      if (innerGapStart < innerGapEnd) {
        // A space before a non-word inner node, like a quote followed by " ,", is not reported.
        if (!isWordLike(inner) || containsLineBreak(tree.text(), innerGapStart, innerGapEnd)) return null;
        return match.withMessage(unnecessarySpaceMessage)
          .withReportedRange(Math.min(start, inner.startOffset()), Math.max(end, inner.endOffset()), tree)
          .withCorrector(NodeCorrector.rawReplace(innerGapStart, innerGapEnd, ""));
      }
      // The outer word must touch the mark with no gap on that side.
      if (outer != null && isWordLike(outer) && (opening ? outer.endOffset() == start : end == outer.startOffset())) {
        // For an opening mark a space is inserted before it; for a closing mark, after it.
        return match.withMessage(missingSpaceMessage)
          .withReportedRange(Math.min(start, outer.startOffset()), Math.max(end, outer.endOffset()), tree)
          .withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(opening ? start : end, 0), " "));
      }
      return null;
    });
  }

  private static @Nullable PairedPunctuation quoteKind(Node quote) {
    Quotes quotes = quote.tree().treeSupport().getAllQuotes();
    boolean canOpen = quotes.canBeOpeningQuote(quote.form());
    boolean canClose = quotes.canBeClosingQuote(quote.form());
    // The language's quotes settle the role when the mark can only open or only close.
    if (canOpen != canClose) return canOpen ? PairedPunctuation.Opening : PairedPunctuation.Closing;
    // Marks that can do both, or neither, are guessed from the marks around them.
    return PairedPunctuation.guessMisformattedQuoteKind(quote);
  }

  /**
   * Two or more spaces between words (not at line breaks). The correction leaves a single space.
   */
  public static NodePattern multiWhiteSpace(String message) {
    return NodePattern.custom((node, match) -> {
      Node next = node.nextNode();
      // The last node has no following gap.
      if (next == null) return null;
      String gap = node.tree().text().substring(node.endOffset(), next.startOffset());
      // At least two characters of space, no-break space or tab only. Any other character, such as
      // a line break, stops the report, so "a  b" becomes "a b".
      if (gap.length() < 2 || !gap.chars().allMatch(c -> c == ' ' || c == '\u00A0' || c == '\t')) return null;
      return match.withMessage(message)
        .withReportedRange(node.endOffset(), next.startOffset(), node.tree())
        .withCorrector(NodeCorrector.rawReplace(node.endOffset(), next.startOffset(), " "));
    });
  }

  /**
   * A missing space after a closing bracket glued to the next word, like "(like this)text", or before an opening bracket
   * glued to the previous word when the bracketed text has several words, like "text(like this)".
   * Function calls and other code-like things ("f(x)") are left alone.
   */
  public static NodePattern noSpaceWithBrackets(String message) {
    // Opening branch: the previous word has at least two letters and isn't glued after "." or "_",
    // as in "obj.call(". A space inside the brackets separates "text(like this)" from "f(x)".
    // Closing branch: unpaired ")" is skipped.
    return or(
      CommonPatterns.openingParen.noSpaceBefore().noSpaceAfter()
        .directlyAfter(N.form("\\p{L}{2,}").andNot(N.noSpaceBefore().directlyAfter(N.form("[._]"))))
        .directlyBefore(letterWord)
        .and(paren -> bracketedText(paren).contains(" "))
        .and((paren, match) -> match.withReportedRange(paren.prevNode().startOffset(), paren.endOffset(), paren.tree())
          .withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(paren.startOffset(), 0), " "))),
      CommonPatterns.closingParen.noSpaceBefore().noSpaceAfter()
        .directlyBefore(N.form("\\p{L}{2,}"))
        .and(paren -> !CommonPatterns.unpairedClosingParen.matches(paren))
        .and((paren, match) -> match.withReportedRange(paren.startOffset(), paren.nextNode().endOffset(), paren.tree())
          .withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(paren.endOffset(), 0), " ")))
    ).message(message);
  }

  /** The text after the opening parenthesis up to the matching closing one, or to the sentence end */
  private static String bracketedText(Node openingParen) {
    // Depth counts nested "(" so their ")" is not taken as the match.
    int depth = 0;
    String text = openingParen.tree().text();
    // The post-decrement tests depth before lowering it. In "(a (b) c)" the first ")" brings depth
    // from 1 to 0, and the second one, at 0, returns "a (b) c".
    for (Node n : openingParen.forward().skip(1)) {
      if ("(".equals(n.form())) depth++;
      else if (")".equals(n.form()) && depth-- == 0) return text.substring(openingParen.endOffset(), n.startOffset());
    }
    // With no matching ")", the rest of the tree text is returned.
    return text.substring(openingParen.endOffset());
  }

  // ---- punctuation marks

  /**
   * An opening parenthesis used where a closing one is expected: attached to the previous word, after an unclosed "(",
   * with no ")" later in the sentence, like "text (note( more". The correction is ")".
   */
  public static final NodePattern unpairedParentheses = CommonPatterns.openingParen.noSpaceBefore()
    .directlyAfter(N.form(".*[\\p{L}\\d].*"))
    .and(paren -> {
      // More "(" than ")" before this one means an earlier parenthesis is still open. For "text
      // (note( more" that is 1 opened and 0 closed.
      long opened = paren.back().skip(1).filter(CommonPatterns.openingParen::matches).count();
      long closed = paren.back().skip(1).filter(CommonPatterns.closingParen::matches).count();
      return opened > closed && paren.forward().skip(1).noneMatch(CommonPatterns.closingParen::matches);
    })
    .correct(NodeCorrector.replace(")"))
    .and(CommonPatterns.reportWithPrevWord);

  /**
   * A comma, semicolon, colon or dot right after another one of them, like "word,." or "end.."; the correction removes it.
   */
  public static final NodePattern doublePunctuation = N.form("[,;:.]")
    .directlyAfter(N.form("[,;:.]"))
    .andNot(dot.andOr(N.directlyBefore(dot), N.directlyAfter(dot.directlyAfter(dot))))
    .andNot(colon.directlyAfter(colon))
    .and(CommonPatterns.reportWithPrevWord)
    .correct(NodeCorrector.replace(""));

  /**
   * A sentence starting with a comma, semicolon, colon or a single dot. The correction removes it together with the following spaces.
   */
  public static NodePattern sentenceStartingPunctuation(String message) {
    // The form is a single character, so "..." at the start doesn't match. Removal runs up to the
    // next node, taking the spaces with it.
    return N.form("[,;:.]").and(CommonPatterns.firstToken)
      .directlyBefore(N.form(".*[\\p{L}\\d].*"))
      .and((node, match) -> match
        .withSuppressableKind(NodeMatch.SuppressableKind.UNLIKELY_OPENING_PUNCTUATION)
        .withReportedRange(node.startOffset(), node.nextNode().endOffset(), node.tree())
        .withCorrector(NodeCorrector.rawReplace(node.startOffset(), node.nextNode().startOffset(), "")))
      .message(message);
  }

  /**
   * A sentence ending with a comma, like "Thanks for the help,", whose main clause matches the given pattern.
   * The correction replaces the comma with a dot.
   */
  public static NodePattern trailingComma(NodePattern clause, String message) {
    // The comma must attach by the "punct" relation to a head matching the clause pattern.
    return comma.and(CommonPatterns.lastToken)
      .withHead("punct", clause)
      .and((node, match) -> match.withSuppressableKind(NodeMatch.SuppressableKind.UNFINISHED_SENTENCE))
      .and(CommonPatterns.reportWithPrevWord)
      .correct(NodeCorrector.replace("."))
      .message(message);
  }

  /** An ellipsis of more than three dots, like "....."; the correction is a proper ellipsis */
  public static NodePattern excessiveEllipsis(String message) {
    // The pattern covers "....", "……", "…." and "..…". Any "…" in the form gives "…", otherwise
    // "..." is used, so "....." becomes "...".
    return N.form("\\.{4,}|…[.…]+|\\.+…")
      .and((node, match) -> match.withCorrector(NodeCorrector.replace(node, node.form().contains("…") ? "…" : "...")))
      .and(CommonPatterns.reportWithPrevWord)
      .message(message);
  }

  /**
   * List items written on the same line after a colon, like "Options: - one - two".
   * The correction starts the first item on a new line.
   */
  public static NodePattern colonDash(String message) {
    // Item marks need a space on both sides.
    NodePattern itemMark = N.form("[-–—*•]").spaceAround();
    // Another identical spaced mark later makes it a list. The gap after the colon becomes a line
    // break: "Options: - one - two" turns into "Options:\n- one - two".
    return itemMark.directlyAfter(properlySpacedColon)
      .and(mark -> mark.forward().skip(1).anyMatch(n -> n.form().equals(mark.form()) && itemMark.matches(n)))
      .and((mark, match) -> match
        .withReportedRange(mark.prevNode().startOffset(), mark.endOffset(), mark.tree())
        .withCorrector(NodeCorrector.rawReplace(mark.prevNode().endOffset(), mark.startOffset(), "\n")))
      .message(message);
  }

  // ---- punctuation and quotes

  /** A punctuation mark attached to the closing quote after it */
  private static final NodePattern beforeClosingQuote = N.noSpaceAfter().directlyBefore(Quotes.ANY.and(Quotes.closingPosition));

  /** A sentence-ending mark after which the sentence has only closing quotes and brackets */
  private static final NodePattern sentenceEndMark = N.form("[.!?]+|…|\\.\\.\\.")
    .and(node -> node.forward().skip(1).allMatch(n -> Quotes.ANY.matches(n) || CommonPatterns.closingParen.matches(n)));

  /**
   * A punctuation mark before a closing quote, with another sentence-ending mark after the quote at the sentence end,
   * like {@code "Stop!".} or {@code «прекрасно.».}. The neighbor(2) of the match is the mark after the quote.
   */
  public static final NodePattern punctQuoteSentenceEnd = N.form("[.!?;:,]|[!?]{2,}|…|\\.\\.\\.")
    .and(beforeClosingQuote)
    .withNeighbor(2, sentenceEndMark.noSpaceBefore())
    .reportEverythingTouched();

  /**
   * A dot ending an abbreviation (as found by the given pattern) or a name initial, like "etc." or "J."
   */
  public static NodePattern abbrOrNameDot(Pattern abbreviations) {
    return N.form(".*\\.").and(node -> {
      // A token that already contains its dot, like "etc.", is checked only as an abbreviation.
      if (!dot.matches(node)) {
        // an abbreviation token with its dot
        return endsAbbreviation(node, abbreviations);
      }
      Node prev = node.prevNode();
      // A bare dot must be glued to the previous node, which is either one uppercase letter (an
      // initial like "J.") or the end of an abbreviation.
      return prev != null && prev.endOffset() == node.startOffset() &&
             (prev.form().matches("\\p{Lu}") || endsAbbreviation(node, abbreviations));
    });
  }

  private static boolean endsAbbreviation(Node dotNode, Pattern abbreviations) {
    String text = dotNode.tree().text();
    // The abbreviation found in the tree text must end exactly at the dot and start before the
    // last character, so a match of just the dot doesn't count.
    return abbreviations.find(text).stream().anyMatch(r -> r.getEndExclusive() == dotNode.endOffset() && r.getStart() < dotNode.endOffset() - 1);
  }

  /**
   * A punctuation mark before a closing quote, except for a dot ending an abbreviation or an initial, like "word.»"
   */
  public static NodePattern punctBeforeQuote(Pattern abbreviations) {
    // A mark before a closing quote that ends an abbreviation or initial stays in place.
    return N.form("[.,;:!?…]|[!?]{2,}|\\.\\.\\.").and(beforeClosingQuote).andNot(abbrOrNameDot(abbreviations));
  }

  /**
   * A sentence ending with a quotation whose last word is an abbreviation with a dot, like «... н. е.», without the sentence dot after the quote.
   * The correction adds the dot after the quote.
   */
  public static NodePattern missingSentenceDotAfterQuotedAbbreviation(Pattern abbreviations) {
    return abbrOrNameDot(abbreviations).and(beforeClosingQuote)
      .withNeighbor(1, CommonPatterns.lastToken)
      .and((node, match) -> {
        // The node after is the closing quote required by beforeClosingQuote.
        Node quote = node.nextNode();
        return match.withReportedRange(node.startOffset(), quote.endOffset(), node.tree())
          .withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(quote.endOffset(), 0), "."));
      });
  }

  /**
   * A punctuation mark before a closing quote that isn't followed by other punctuation, like "word."» or "Is it "fine?"".
   * The correction moves the mark after the quote. Dots of abbreviations are not reported.
   */
  public static NodePattern movePunctAfterQuote(Pattern abbreviations) {
    // The quote must end the sentence or be followed by a word or non-punctuation. When a mark
    // already follows, punctQuoteSentenceEnd covers the case.
    return punctBeforeQuote(abbreviations)
      .withNeighbor(1, N.noForm("[)\\]]").and(quote -> quote.nextNode() == null || !PUNCT.matches(quote.nextNode()) || isWordLike(quote.nextNode())))
      .and((node, match) -> {
        Node quote = node.nextNode();
        return match.withReportedRange(node.startOffset(), quote.endOffset(), node.tree())
          .withCorrector(NodeCorrector.rawReplace(node.startOffset(), quote.endOffset(), quote.form() + node.form()));
      });
  }

  /**
   * A punctuation mark right after a closing quote; the correction moves it before the quote, like {@code "word",} to {@code "word,"}.
   */
  public static final NodePattern movePunctBeforeQuote = N.form("[.,;:!?…]|[!?]{2,}|\\.\\.\\.").noSpaceBefore()
    .directlyAfter(Quotes.ANY.and(Quotes.closingPosition))
    .and((node, match) -> {
      // This is the reverse swap, so "»," becomes ",»".
      Node quote = node.prevNode();
      return match.withReportedRange(quote.startOffset(), node.endOffset(), node.tree())
        .withCorrector(NodeCorrector.rawReplace(quote.startOffset(), node.endOffset(), node.form() + quote.form()));
    });

  // ---- hyphens

  /** A named entity or a capitalized word inside a sentence */
  private static final NodePattern entity = or(N.label(".+"), CommonPatterns.capitalizedMiddle);

  /** A hyphen between two named entities, like "Paris -London" */
  public static final NodePattern twoEntities = N.directlyAfter(entity).directlyBefore(entity);

  /** A hyphen starting a highlighted text, like "-this-" in "see -this- here" */
  public static final NodePattern hyphenTextHighlightingStart = HYPHEN_NODE.spaceBefore().noSpaceAfter()
    .directlyBefore(N.form(".*[\\p{L}\\d].*"))
    .and(hyphen -> hyphen.forward().skip(2).anyMatch(n -> HYPHEN_NODE.matches(n) && n.prevNode().endOffset() == n.startOffset() &&
                                                           (n.nextNode() == null || n.endOffset() < n.nextNode().startOffset() || nonWordPunct.matches(n.nextNode()))));

  /**
   * A hyphen joining two parts of a word that is written solid, like "sub-optimal" or "sub- optimal" (a space left after it):
   * the solid word is known to the spellchecker and the hyphenated one isn't. The correction joins the parts.
   */
  public static NodePattern wordSplittingHyphen(String message) {
    return CommonPatterns.HYPHEN_NODE.noSpaceBefore()
      .directlyAfter(N.form("\\p{L}+"))
      .directlyBefore(N.form("\\p{L}+"))
      .and((hyphen, match) -> {
        Node prev = hyphen.prevNode();
        Node next = hyphen.nextNode();
        TreeSupport support = hyphen.tree().treeSupport();
        String solid = prev.form() + next.form();
        // Mixed-case forms are skipped. The solid word must be known and the hyphenated one
        // unknown; if both are known, nothing is reported.
        if (CommonPatterns.isCustomCase(solid) || !support.isAcceptedBySpellchecker(solid) ||
            support.isAcceptedBySpellchecker(prev.form() + "-" + next.form())) {
          return null;
        }
        // Both words are replaced, so a space after the hyphen, as in "sub- optimal", goes too.
        return match.withTouchedNodes(prev, next).withReportedRange(prev.startOffset(), next.endOffset(), hyphen.tree())
          .withCorrector(NodeCorrector.replaceNodes(prev, next, solid));
      })
      .message(message);
  }

  /**
   * A hyphen glued to the start of a known word in the middle of a sentence, like "the -word"; the correction removes it.
   * List item marks, negative numbers and command-line options are not reported.
   */
  public static NodePattern leadingHyphen(String message) {
    // Requiring a word before the hyphen skips list marks at the start. Requiring two or more
    // lowercase letters after it skips numbers and one-letter options.
    return HYPHEN_NODE.spaceBefore().noSpaceAfter()
      .directlyAfter(N.form(".*[\\p{L}\\d].*"))
      .directlyBefore(N.formCaseSensitive("\\p{Ll}{2,}"))
      .andNot(hyphenTextHighlightingStart)
      .and((hyphen, match) -> {
        Node next = hyphen.nextNode();
        // Only a hyphen before a word the spellchecker knows is reported.
        if (!hyphen.tree().treeSupport().isAcceptedBySpellchecker(next.form())) return null;
        // Only the hyphen is removed; the space before it stays.
        return match.withReportedRange(hyphen.startOffset(), next.endOffset(), hyphen.tree())
          .withCorrector(NodeCorrector.replace(hyphen, ""));
      })
      .message(message);
  }

  /**
   * A hyphen between two words with a space on one side only, like "well- known" or "this -that".
   * By default the space is reported as unnecessary (the words are joined by the hyphen, like "well-known");
   * where the "missing" pattern matches the hyphen, the other space is reported as missing instead (the hyphen is spaced as a dash,
   * like "colors - red, green and blue"); where the "no report" pattern matches, nothing is reported.
   *
   * @param noReportBefore for a hyphen with a space only before it: when not to report
   * @param missingBefore for a hyphen with a space only before it: when the space after it is missing
   * @param missingAfter for a hyphen with a space only after it: when the space before it is missing
   * @param noReportAfter for a hyphen with a space only after it: when not to report
   */
  public static NodePattern singleHyphenWhitespace(String unnecessarySpaceMessage, String missingSpaceMessage,
                                                   NodePattern noReportBefore, NodePattern missingBefore,
                                                   NodePattern missingAfter, NodePattern noReportAfter) {
    return HYPHEN_NODE
      .directlyAfter(N.form(".*[\\p{L}\\d]"))
      .directlyBefore(N.form("[\\p{L}\\d].*"))
      .and((hyphen, match) -> {
        Node prev = hyphen.prevNode();
        Node next = hyphen.nextNode();
        boolean spaceBefore = prev.endOffset() < hyphen.startOffset();
        boolean spaceAfter = hyphen.endOffset() < next.startOffset();
        // A space on both sides or on neither isn't this case, and neither is a line break around
        // the hyphen.
        if (spaceBefore == spaceAfter || containsLineBreak(hyphen.tree().text(), prev.endOffset(), next.startOffset())) return null;
        // The no-report pattern is checked first, so it wins over the missing-space one.
        if ((spaceBefore ? noReportBefore : noReportAfter).matches(hyphen)) return null;

        match = match.withReportedRange(prev.startOffset(), next.endOffset(), hyphen.tree());
        if ((spaceBefore ? missingBefore : missingAfter).matches(hyphen)) {
          // The space is inserted on the unspaced side: "colors -red" becomes "colors - red".
          int insertAt = spaceBefore ? hyphen.endOffset() : hyphen.startOffset();
          return match.withMessage(missingSpaceMessage).withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(insertAt, 0), " "));
        }
        // The single gap is removed: "well- known" becomes "well-known".
        TextRange gap = spaceBefore ? new TextRange(prev.endOffset(), hyphen.startOffset()) : new TextRange(hyphen.endOffset(), next.startOffset());
        return match.withMessage(unnecessarySpaceMessage).withCorrector(NodeCorrector.rawReplace(gap, ""));
      });
  }

  // ---- words and numbers

  /** The word after a dot in a "Word.Word" sequence written without spaces, like in "ASP.Net" */
  public static final NodePattern capitalizedDotCapitalized = capitalized.noSpaceBefore()
    .directlyAfter(dot.noSpaceBefore().directlyAfter(capitalized));

  /** The middle part of a three-part dotted sequence without spaces, like "b" in "a.b.c" */
  public static final NodePattern possiblyChainedReference3 = N.form("[\\p{L}\\d_]+").noSpaceAround()
    .directlyAfter(dot.noSpaceBefore().directlyAfter(N.form("[\\p{L}\\d_]+")))
    .directlyBefore(dot.noSpaceAfter().directlyBefore(N.form("[\\p{L}\\d_]+")));

  /**
   * A word glued to the previous word by a punctuation mark without a space, like "end.Next" or "one,two".
   * The anchor is the word after the mark, or the whole token when the tokenizer kept them together.
   * After a dot, only a capitalized word (an undecorated sentence boundary) or a word matching {@code conjunctions} is reported,
   * to leave file names and web addresses alone. The correction inserts a space after the mark.
   *
   * @param conjunctions a regular expression of lowercase words that continue the sentence after a dot, like "and|but"; may be empty
   */
  public static NodePattern wordInternalPunctuation(String message, @Language("RegExp") String conjunctions) {
    // An empty conjunctions string switches continuation words off; missesSpace gets that as a
    // flag.
    java.util.regex.Pattern continuation = java.util.regex.Pattern.compile(conjunctions, java.util.regex.Pattern.CASE_INSENSITIVE);
    // Groups: the word before (at least two letters), the mark, and the word after.
    java.util.regex.Pattern inToken = java.util.regex.Pattern.compile("(\\p{L}{2,})([.,;!?])(\\p{L}+)");
    return or(
      // the mark is a node of its own: the word after it is the anchor
      N.form("\\p{L}+").noSpaceBefore()
        .directlyAfter(N.form("[.,;!?]").noSpaceBefore().directlyAfter(N.form(".*\\p{L}{2,}")))
        .and((word, match) -> {
          Node punct = word.prevNode();
          Node before = punct.prevNode();
          if (!missesSpace(before.form(), punct.form(), word.form(), continuation, conjunctions.isEmpty())) return null;
          return reportMissingSpace(match, word.tree(), punct.form(), word.form(), punct.endOffset(), before.startOffset(), word.endOffset(), message);
        }),
      // the words and the mark are one token, like "late.Then"
      N.form("\\p{L}{2,}[.,;!?]\\p{L}+").and((token, match) -> {
        Matcher m = inToken.matcher(token.form());
        if (!m.matches() || !missesSpace(m.group(1), m.group(2), m.group(3), continuation, conjunctions.isEmpty())) return null;
        // The space goes after the mark: for "late.Then" that is the token start plus 5.
        return reportMissingSpace(match, token.tree(), m.group(2), m.group(3), token.startOffset() + m.end(2), token.startOffset(), token.endOffset(), message);
      })
    );
  }

  /**
   * After a dot, only a capitalized word (unless it looks like an identifier, like "ASP.NET") or a continuation word is a missing space.
   */
  private static boolean missesSpace(String before, String mark, String word, java.util.regex.Pattern continuation, boolean noContinuations) {
    // After a comma, semicolon, "!" or "?" a missing space is always reported.
    if (!".".equals(mark)) return true;
    if (Character.isUpperCase(word.charAt(0))) {
      // A one-character word before the dot is skipped. A second uppercase letter marks an
      // identifier, so "end.Next" is reported and "ASP.NET" is not.
      return before.length() >= 2 && !(word.length() > 1 && Character.isUpperCase(word.charAt(1)));
    }
    // Lowercase after a dot counts only for continuation words: "end.and" is reported, "file.txt"
    // is not.
    return !noContinuations && continuation.matcher(word).matches();
  }

  private static NodeMatch reportMissingSpace(NodeMatch match, Tree tree, String mark, String word, int insertAt, int reportStart, int reportEnd, String message) {
    // A capitalized word after ".", "!" or "?" gets its own suppressable kind; commas and
    // semicolons don't.
    if (!",".equals(mark) && !";".equals(mark) && Character.isUpperCase(word.charAt(0))) {
      match = match.withSuppressableKind(NodeMatch.SuppressableKind.UNDECORATED_SENTENCE_SEPARATION);
    }
    return match.withMessage(message)
      .withReportedRange(reportStart, reportEnd, tree)
      .withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(insertAt, 0), " "));
  }

  /**
   * A number glued to a word, like "10apples" or "and10" (one token or two nodes), when the word satisfies the condition
   * and isn't a proper noun; the correction inserts a space.
   *
   * @param properNounPos a regular expression of the proper noun POS tags
   */
  public static NodePattern joinedNumberWord(String message, @Language("RegExp") String properNounPos, Predicate<Node> wordCondition) {
    NodePattern number = N.form("\\d+([.,]\\d+)?");
    NodePattern word = N.form("\\p{L}+").noPos(properNounPos).and(wordCondition);
    // These exclude longer glued runs like "a1b2", where the two nodes touch further nodes.
    NodePattern gluedBefore = N.noSpaceBefore().directlyAfter(N.form(".*[\\p{L}\\d]"));
    NodePattern gluedAfter = N.noSpaceAfter().directlyBefore(N.form("[\\p{L}\\d].*"));
    // Groups 1 and 2 match number then word; groups 3 and 4 match word then number.
    java.util.regex.Pattern inToken = java.util.regex.Pattern.compile("(\\d+(?:[.,]\\d+)?)(\\p{L}+)|(\\p{L}+)(\\d+(?:[.,]\\d+)?)");
    return or(
      // the number and the word are separate nodes
      or(
        number.noSpaceAfter().andNot(gluedBefore).directlyBefore(word.andNot(gluedAfter)),
        word.noSpaceAfter().andNot(gluedBefore).directlyBefore(number.andNot(gluedAfter))
      ).and((first, match) -> match.withReportedRange(first.startOffset(), first.nextNode().endOffset(), first.tree())
        .withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(first.endOffset(), 0), " "))),
      // one token, like "10apples"
      N.form("\\d.*\\p{L}|\\p{L}.*\\d").and((token, match) -> {
        Matcher m = inToken.matcher(token.form());
        if (!m.matches()) return null;
        String wordPart = m.group(2) != null ? m.group(2) : m.group(3);
        // The word part alone is checked for the proper-noun POS and the condition.
        Node wordNode = token.copyWithForm(wordPart);
        if (wordNode.hasPos(properNounPos) || !wordCondition.test(wordNode)) return null;
        // The split falls between number and word: "10apples" at start plus 2, "and10" at start
        // plus 3.
        int split = token.startOffset() + (m.group(2) != null ? m.end(1) : m.end(3));
        return match.withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(split, 0), " "));
      })
    ).message(message);
  }

  /**
   * A number with a unit of measurement glued to it, like "2mg"; the correction inserts a non-breaking space between them.
   *
   * @param unitRegexes regular expressions of the units
   * @param ignoreCase whether the units are matched ignoring case
   */
  public static NodePattern spacesAfterNumbers(List<String> unitRegexes, String message, boolean ignoreCase) {
    // Each unit is wrapped in its own group so alternatives inside it stay local: ["mg", "k?m"]
    // gives "(?:mg)|(?:k?m)".
    String units = StreamEx.of(unitRegexes).map(r -> "(?:" + r + ")").joining("|");
    java.util.regex.Pattern numberWithUnit = java.util.regex.Pattern.compile(
      "(\\d+(?:[.,]\\d+)?)(" + units + ")", ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0);
    return N.form("\\d.*").and((node, match) -> {
      Matcher m = numberWithUnit.matcher(node.form());
      // The whole form must be a number plus a unit; "2mg" is split after "2".
      if (!m.matches()) return null;
      int split = node.startOffset() + m.end(1);
      return match.withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(split, 0), "\u00A0"));
    }).message(message);
  }

  /**
   * Name initials followed by a surname, like "J.W.Lennon", that are spaced not as the parameter says:
   * "useSpaces" wants a non-breaking space after each initial ("J. W. Lennon"), "noSpaces" wants the initials written together
   * and a non-breaking space before the surname ("J.W. Lennon"). Other values report nothing.
   *
   * @param exceptions dotted abbreviations that are not initials, matched against the nodes of the initials
   */
  public static NodePattern spacesWithNameInitials(Parameter parameter, String useSpacesMessage, String noSpacesMessage, NodePattern exceptions) {
    // One to three initials, each followed by an optional space or no-break space, then a
    // capitalized surname.
    java.util.regex.Pattern initials = java.util.regex.Pattern.compile("((?:\\p{Lu}\\.[ \u00A0]?){1,3})(\\p{Lu}\\p{Ll}+)");
    return N.formCaseSensitive("\\p{Lu}.*").and((node, match) -> {
      String value = parameter.getValue(node.tree());
      boolean useSpaces = "useSpaces".equals(value);
      // The parameter is read per tree; any other value reports nothing.
      if (!useSpaces && !"noSpaces".equals(value)) return null;

      String text = node.tree().text();
      int start = node.startOffset();
      // the initials start at the node, not in the middle of a word or of other initials
      if (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || text.substring(0, start).matches("(?s).*\\p{Lu}\\.[ \u00A0]?"))) return null;
      // lookingAt anchors the match at the node start but not at the text end.
      Matcher m = initials.matcher(text).region(start, text.length());
      // The surname must not run on into further letters or digits.
      if (!m.lookingAt() || m.end() < text.length() && Character.isLetterOrDigit(text.charAt(m.end()))) return null;

      // These are the nodes starting inside the matched initials and surname.
      List<Node> covered = node.forward().takeWhile(n -> n.startOffset() < m.end()).toList();
      if (covered.stream().anyMatch(exceptions::matches)) return null;

      String letters = m.group(1).replaceAll("[ \u00A0]", "");
      // With useSpaces, "J.W.Lennon" gives "J. W. Lennon" with no-break spaces. With noSpaces, it
      // gives "J.W. Lennon", with one no-break space.
      String expected = (useSpaces ? letters.replace(".", ".\u00A0") : letters + "\u00A0") + m.group(2);
      // Text already spaced as expected is not reported.
      if (expected.equals(m.group())) return null;
      TextRange range = new TextRange(start, m.end());
      return match.withMessage(useSpaces ? useSpacesMessage : noSpacesMessage)
        .withReportedRange(range, node.tree())
        .withCorrector(NodeCorrector.rawReplace(range, expected));
    });
  }

  /**
   * An IBAN written without grouping, like "DE89123447624758123400"; the correction splits it into groups of four characters
   * separated by non-breaking spaces.
   */
  public static NodePattern ibanFormatting(String message) {
    // Two uppercase letters, two digits and 11 to 30 more characters make 15 to 34 in all;
    // lowercase isn't matched.
    return N.formCaseSensitive("[A-Z]{2}\\d{2}[A-Z\\d]{11,30}").and((node, match) -> {
      // The lookahead leaves no space at the end. "DE89123447624758123400" becomes "DE89 1234 4762
      // 4758 1234 00", with no-break spaces.
      String grouped = node.form().replaceAll("(.{4})(?!$)", "$1\u00A0");
      return match.withCorrector(NodeCorrector.rawReplace(node.textRange(), grouped));
    }).message(message);
  }

  // ---- combining

  /**
   * Matches like the disjunction of the patterns, but when the corrections at adjacent nodes touch each other
   * (like removing the spaces inside "( word )"), they are joined into the match of the first node, and the next node isn't reported.
   */
  public static NodePattern joinAdjacentFixes(NodePattern... patterns) {
    NodePattern any = or(patterns);
    return NodePattern.custom((node, match) -> {
      NodeMatch result = any.match(node, match);
      // Matches with no corrector are returned as they are and never joined.
      if (result == null || result.correctors().isEmpty()) return result;
      // Only the first corrector of each match takes part in joining.
      TextRange range = result.correctors().getFirst().calcChangeRange();

      Node prev = node.prevNode();
      NodeMatch prevMatch = prev == null ? null : any.match(prev);
      // The previous node's match already took this correction in, so this node reports nothing.
      if (prevMatch != null && !prevMatch.correctors().isEmpty() && prevMatch.correctors().getFirst().calcChangeRange().touches(range)) {
        return null;
      }

      Node next = node.nextNode();
      NodeMatch nextMatch = next == null ? null : any.match(next);
      if (nextMatch != null && !nextMatch.correctors().isEmpty() && nextMatch.correctors().getFirst().calcChangeRange().touches(range)) {
        // Both changes become one corrector, and both reported ranges are kept below.
        NodeCorrector joined = result.correctors().getFirst().join(nextMatch.correctors().getFirst());
        result = result.withCorrectors(List.of(joined));
        // reported ranges are absolute, withReportedRange takes tree-relative ones
        for (TextRange reported : nextMatch.reportedRanges()) {
          result = result.withReportedRange(reported.shiftLeft(node.tree().startOffset()), node.tree());
        }
      }
      return result;
    });
  }

  // ---- helpers

  private static boolean isWordLike(@Nullable Node node) {
    // Null gives false; one letter or digit anywhere makes a node word-like.
    return node != null && node.form().chars().anyMatch(Character::isLetterOrDigit);
  }

  private static boolean startsWithDigit(String s) {
    return !s.isEmpty() && Character.isDigit(s.charAt(0));
  }

  private static boolean endsWithDigit(String s) {
    return !s.isEmpty() && Character.isDigit(s.charAt(s.length() - 1));
  }

  private static boolean containsLineBreak(String text, int start, int end) {
    for (int i = start; i < end; i++) {
      // "\r" and "\n" each count, so Windows line ends are caught too.
      if (text.charAt(i) == '\n' || text.charAt(i) == '\r') return true;
    }
    return false;
  }
}
