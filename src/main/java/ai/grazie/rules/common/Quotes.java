package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * A set of paired quotation marks, e.g. "“” ‘’": pairs separated by spaces, each pair being the opening mark followed by the closing one
 * (both may be the same character, like in {@code ""}).
 */
public class Quotes {
  /** All quote-like characters */
  static final String ALL_QUOTE_CHARS = "\"'“”„‟«»‹›‘’‚‛`";

  /** A node consisting of a single quote-like character */
  public static final NodePattern ANY = NodePattern.N.form("[" + ALL_QUOTE_CHARS + "]");

  /**
   * A node attached to the previous token and separated from the next one (or ending the sentence, or followed by punctuation),
   * like a closing quote: {@code word" next}.
   */
  public static final NodePattern closingPosition = NodePattern.custom(node -> {
    Node prev = node.prevNode();
    // The node must be glued to the previous token, as in {@code word"}.
    if (prev == null || prev.endOffset() != node.startOffset()) return false;
    Node next = node.nextNode();
    // After it there is a space, nothing, or a non-word token such as punctuation.
    return next == null || next.startOffset() > node.endOffset() || !isWordLike(next);
  });

  /**
   * A node attached to the next token and separated from the previous one (or starting the sentence, or preceded by punctuation),
   * like an opening quote: {@code prev "word}.
   */
  public static final NodePattern openingPosition = NodePattern.custom(node -> {
    Node next = node.nextNode();
    if (next == null || node.endOffset() != next.startOffset()) return false;
    Node prev = node.prevNode();
    // Before it there is a space, nothing, or a non-word token.
    return prev == null || prev.endOffset() < node.startOffset() || !isWordLike(prev);
  });

  /**
   * Punctuation that may stand before a closing quote, like {@code "Stop!"} or {@code "Why?"} or (in some variants) {@code "end."}
   */
  public static final NodePattern punctAllowedBeforeClosingQuote = NodePattern.N.form("[.!?,…]|\\.\\.\\.|[!?]{2,}");

  private final String openingChars;
  private final String closingChars;

  public Quotes(String pairs) {
    StringBuilder opening = new StringBuilder();
    StringBuilder closing = new StringBuilder();
    // Repeated spaces yield empty pieces, which are skipped; every other piece must be exactly two
    // characters.
    for (String pair : pairs.split(" ")) {
      if (pair.isEmpty()) continue;
      if (pair.length() != 2) throw new IllegalArgumentException("Expected pairs of quotes separated by spaces: " + pairs);
      opening.append(pair.charAt(0));
      closing.append(pair.charAt(1));
    }
    this.openingChars = opening.toString();
    this.closingChars = closing.toString();
  }

  public boolean canBeOpeningQuote(String s) {
    // Only single-character strings can be quote marks.
    return s.length() == 1 && openingChars.indexOf(s.charAt(0)) >= 0;
  }

  public boolean canBeClosingQuote(String s) {
    return s.length() == 1 && closingChars.indexOf(s.charAt(0)) >= 0;
  }

  /** A node being one of the closing marks */
  public NodePattern closing() {
    return NodePattern.custom(node -> canBeClosingQuote(node.form()));
  }

  /**
   * Reports a mark from {@code wrongMarks} that pairs with a mark of this set but differs from its counterpart,
   * e.g. with "“” ‘’": the closing {@code "} in {@code “word"} or the opening {@code ”} in {@code ”word”}.
   * The correction is the proper counterpart.
   */
  public NodePattern asymmetricalRule(Set<String> wrongMarks) {
    // Wrong marks are quoted so they match literally.
    return NodePattern.N.form(StreamEx.of(wrongMarks).map(Pattern::quote).joining("|")).and((node, match) -> {
      String correct = properCounterpart(node);
      // There is no verdict when no counterpart is found or the mark already is the counterpart.
      return correct == null || correct.equals(node.form()) ? null : match.withCorrector(NodeCorrector.replace(node, correct));
    });
  }

  private @Nullable String properCounterpart(Node node) {
    if (closingPosition.matches(node)) {
      // the nearest quote-like node before, if it's an opening mark of this set, defines the closing one
      Node prevQuote = node.back().skip(1).filter(ANY::matches).findFirst().orElse(null);
      if (prevQuote != null && openingPosition.matches(prevQuote) && canBeOpeningQuote(prevQuote.form())) {
        // The opening mark's index picks the closing mark at the same index: with "“” ‘’", ‘ gives
        // ’.
        return String.valueOf(closingChars.charAt(openingChars.indexOf(prevQuote.form().charAt(0))));
      }
    }
    // This is checked after the closing side, so a node in both positions takes the closing-side
    // answer when there is one.
    if (openingPosition.matches(node)) {
      Node nextQuote = node.forward().skip(1).filter(ANY::matches).findFirst().orElse(null);
      if (nextQuote != null && closingPosition.matches(nextQuote) && canBeClosingQuote(nextQuote.form())) {
        char closing = nextQuote.form().charAt(0);
        // for ambiguous closing marks (the same char closes several pairs) the first pair wins
        return String.valueOf(openingChars.charAt(closingChars.indexOf(closing)));
      }
    }
    return null;
  }

  private static boolean isWordLike(Node node) {
    String form = node.form();
    for (int i = 0; i < form.length(); i++) {
      // A single letter or digit makes the token word-like; pure punctuation is not.
      if (Character.isLetterOrDigit(form.charAt(i))) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "Quotes(" + openingChars + ", " + closingChars + ")";
  }
}
