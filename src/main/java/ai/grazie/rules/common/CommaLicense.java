package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodeRange;
import ai.grazie.rules.tree.TextRange;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A range of nodes (usually a phrase) that may (or, if {@link #obligatory}, must) be separated from the rest of the sentence by commas
 * before it, after it, or on both sides.
 */
public class CommaLicense {
  public enum NeedCommas { before, after, around }

  /** The first and the last node of the licensed range; punctuation at the range edges doesn't count as its content */
  public final Node start, end;
  public final NeedCommas need;
  /** Whether the commas are required, not just allowed */
  public final boolean obligatory;

  public CommaLicense(Node start, Node end, NeedCommas need, boolean obligatory) {
    this.start = start;
    this.end = end;
    this.need = need;
    this.obligatory = obligatory;
  }

  /** The phrase of the given head */
  public static CommaLicense forPhrase(Node head, NeedCommas need) {
    return new CommaLicense(head.phraseStart(), head.phraseEnd(), need, false);
  }

  public static CommaLicense forRange(Node start, Node end, NeedCommas need) {
    return new CommaLicense(start, end, need, false);
  }

  /** Only the given node, not its phrase */
  public static CommaLicense forWord(Node node, NeedCommas need) {
    return new CommaLicense(node, node, need, false);
  }

  /**
   * "before" and "around" license a comma before the range; "after" and "around" license one after
   * it.
   */
  private boolean needsBefore() {
    return need != NeedCommas.after;
  }

  private boolean needsAfter() {
    return need != NeedCommas.before;
  }

  private Node firstWord() {
    // The first non-punctuation node from start up to end, or start itself if the range holds only
    // punctuation.
    return Objects.requireNonNullElse(PhraseCommaChange.findNonPunctuation(start.forward().takeWhile(n -> !n.isAfter(end))), start);
  }

  private Node lastWord() {
    // The last non-punctuation node from end back to start, or end itself if there's none.
    return Objects.requireNonNullElse(PhraseCommaChange.findNonPunctuation(end.back().takeWhile(n -> !n.isBefore(start))), end);
  }

  /**
   * Whether the given comma is one of the licensed ones: in the punctuation right before the range's first word (when commas before are licensed)
   * or right after its last word (when commas after are licensed).
   */
  public boolean allows(Node comma) {
    if (!CommonPatterns.comma.matches(comma)) return false;
    if (needsBefore()) {
      Node first = firstWord();
      // forward() begins with the comma itself, hence skip(1); every node between it and the first
      // word must be punctuation, so other punctuation may sit in between, but no word.
      if (comma.isBefore(first) && comma.forward().skip(1).takeWhile(n -> n != first).allMatch(NodePattern.PUNCT::matches)) {
        return true;
      }
    }
    // For "around", this check still runs when the comma wasn't licensed before the range.
    if (needsAfter()) {
      Node last = lastWord();
      return comma.isAfter(last) && comma.back().skip(1).takeWhile(n -> n != last).allMatch(NodePattern.PUNCT::matches);
    }
    return false;
  }

  /**
   * @return the node after which the comma before the range should be inserted,
   * or null if no comma is needed there: it's not licensed, the range starts the sentence, or it's already preceded by {@code commaOrOpening}
   */
  public @Nullable Node firstCommaInsertionPosition(NodePattern commaOrOpening) {
    if (!needsBefore()) return null;
    // Starts from the first word, so leading punctuation inside the range is what gets checked
    // against commaOrOpening.
    Node prev = firstWord().prevNode();
    return prev == null || commaOrOpening.matches(prev) ? null : prev;
  }

  /**
   * @return the node after which the comma after the range should be inserted,
   * or null if no comma is needed there: it's not licensed, the range ends the sentence, or it's already followed by {@code commaOrClosing}
   */
  public @Nullable Node secondCommaInsertionPosition(NodePattern commaOrClosing) {
    if (!needsAfter()) return null;
    Node last = lastWord();
    Node next = last.nextNode();
    // Returns the last word, not the next node: the comma goes right after the last word, before
    // any punctuation that ends the range.
    return next == null || commaOrClosing.matches(next) ? null : last;
  }

  /**
   * @return the insertion of the missing licensed commas, or null if none is missing
   */
  public @Nullable PhraseCommaChange addMissingCommas(NodePattern commaOrOpening, NodePattern commaOrClosing) {
    Node before = firstCommaInsertionPosition(commaOrOpening);
    Node after = secondCommaInsertionPosition(commaOrClosing);
    // Both commas are already present: nothing to add.
    if (before == null && after == null) return null;
    return new PhraseCommaChange(start, end,
                                 before == null ? null : addCommaDirectlyAfter(before),
                                 after == null ? null : addCommaDirectlyAfter(after));
  }

  /** Inserts a comma right after the node, before any space */
  public static NodeCorrector addCommaDirectlyAfter(Node node) {
    // A zero-length range at the node's end makes this a pure insertion, so a following space
    // stays after the comma.
    return NodeCorrector.rawReplace(TextRange.fromLength(node.endOffset(), 0), ",");
  }

  /**
   * @return a comma insertion before the node's phrase, or null if there's nothing before it or it's already preceded by {@code commaOrOpening}
   */
  public static @Nullable NodeCorrector addCommaBefore(Node node, NodePattern commaOrOpening) {
    // Looks before the node's whole phrase, not the node itself.
    Node prev = node.phraseStart().prevNode();
    return prev == null || commaOrOpening.matches(prev) ? null : addCommaDirectlyAfter(prev);
  }

  /**
   * @return the insertion of missing commas around the range, or null if none is missing
   */
  public static @Nullable NodeCorrector getCorrectorForSurroundWithCommas(NodeRange range, NodePattern commaOrOpening, NodePattern commaOrClosing) {
    // A non-obligatory "around" license is used here only to work out both insertions.
    PhraseCommaChange change = forRange(range.start(), range.end(), NeedCommas.around).addMissingCommas(commaOrOpening, commaOrClosing);
    return change == null ? null : change.correct();
  }

  /**
   * Reports missing commas around the given range, with the message depending on which commas are missing.
   * @return the match with the corrections and the message, or null if no comma is missing
   */
  public static @Nullable NodeMatch surroundWithCommas(NodeMatch match, Node start, Node end,
                                                       String missingBeforeMsg, String missingAfterMsg, String missingBothMsg,
                                                       NodePattern commaOrOpening, NodePattern commaOrClosing) {
    PhraseCommaChange change = forRange(start, end, NeedCommas.around).addMissingCommas(commaOrOpening, commaOrClosing);
    if (change == null) return null;
    // The message is chosen by which of the two insertions are present.
    return change.highlightAndCorrect(match).withMessage(change.selectMessage(missingBeforeMsg, missingAfterMsg, missingBothMsg));
  }

  @Override
  public String toString() {
    return "CommaLicense(" + start + ".." + end + ", " + need + (obligatory ? ", obligatory" : "") + ")";
  }
}
