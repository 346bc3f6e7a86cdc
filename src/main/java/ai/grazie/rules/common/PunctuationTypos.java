package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * Letters mistyped as a neighboring punctuation key, e.g. "a[ples" for "apples" or "au?er" for "außer".
 */
public class PunctuationTypos {
  /**
   * Finds a word written without spaces that contains one of the given symbols between letters,
   * where putting the symbol's letter instead gives a word known to the spellchecker, while the word as written is unknown.
   * The word may be one token or several tokens glued together around the symbol.
   *
   * @param msgFormat message with one {@code %s} for the corrected word
   * @param symbolToLetter the mistyped symbols and the letters they stand for
   * @param languageCode the language of the words, for case conversions (null for a language-neutral one)
   */
  public static NodePattern findCommonTypos(String msgFormat, Map<String, String> symbolToLetter, @Nullable String languageCode) {
    // The locale is only used to uppercase a substituted letter.
    Locale locale = languageCode == null ? Locale.ROOT : Locale.forLanguageTag(languageCode);
    // Each symbol is quoted, so characters such as '[' or '?' are taken literally.
    String symbolClass = StreamEx.of(symbolToLetter.keySet()).map(Pattern::quote).joining("|");
    // This needs letters, then one or more groups of a symbol followed by letters: "a[ples"
    // matches, but "[ples" and "a[" don't.
    Pattern typoInWord = Pattern.compile("\\p{L}+((" + symbolClass + ")\\p{L}+)+");
    NodePattern letters = NodePattern.N.form(".*\\p{L}.*");
    return NodePattern.custom((node, match) -> {
      // the glued run of tokens starting at the node: it must start with letters at a space or the sentence start
      Node prev = node.prevNode();
      // Only the first node of a glued run is examined, so each run is checked once, and it must
      // contain a letter.
      if (prev != null && prev.endOffset() == node.startOffset() || !letters.matches(node)) return null;
      Node end = node;
      // The run extends across tokens with no gap between them.
      while (end.nextNode() != null && end.nextNode().startOffset() == end.endOffset()) {
        end = end.nextNode();
      }
      String text = node.tree().text();
      String word = text.substring(node.startOffset(), end.endOffset());
      var m = typoInWord.matcher(word);
      // the typo word must take the glued run from its start, possibly followed by trailing punctuation
      if (!m.lookingAt() || word.substring(m.end()).chars().anyMatch(Character::isLetterOrDigit)) {
        return null;
      }
      String typo = m.group();
      TreeSupport support = node.tree().treeSupport();
      // A word the spellchecker already knows is not treated as a typo.
      if (support.isAcceptedBySpellchecker(typo)) return null;

      List<String> candidates = new ArrayList<>();
      collectFixes(typo, 0, symbolToLetter, locale, candidates);
      List<String> accepted = StreamEx.of(candidates).filter(support::isAcceptedBySpellchecker).distinct().toList();
      // There is no report unless some corrected spelling is known to the spellchecker.
      if (accepted.isEmpty()) return null;

      Node last = node;
      while (last.endOffset() < node.startOffset() + typo.length()) last = last.nextNode();
      return match.withCorrector(NodeCorrector.replaceNodes(node, last, accepted.toArray(new String[0])))
        .withReportedRange(node.startOffset(), node.startOffset() + typo.length(), node.tree())
        .withMessage(msgFormat.formatted(accepted.getFirst()));
    });
  }

  /** All variants of the word with each symbol occurrence (starting from the index) replaced by its letter */
  private static void collectFixes(String word, int from, Map<String, String> symbolToLetter, Locale locale, List<String> result) {
    for (int i = from; i < word.length(); i++) {
      // Symbols are looked up one char at a time, so only single-character keys are ever replaced.
      String symbol = String.valueOf(word.charAt(i));
      String letter = symbolToLetter.get(symbol);
      if (letter != null) {
        // a letter after an uppercase one is uppercase too, like in "GR+N"
        boolean upper = i > 0 && Character.isUpperCase(word.charAt(i - 1)) && (i + 1 >= word.length() || Character.isUpperCase(word.charAt(i + 1)));
        String fixed = word.substring(0, i) + (upper ? letter.toUpperCase(locale) : letter) + word.substring(i + 1);
        if (fixed.chars().noneMatch(c -> symbolToLetter.containsKey(String.valueOf((char) c)))) {
          result.add(fixed);
        } else {
          // Scanning resumes after the substituted letter, so each symbol occurrence is replaced
          // once, from left to right.
          collectFixes(fixed, i + 1, symbolToLetter, locale, result);
        }
        return;
      }
    }
    // When no symbol occurs from the index onward, the word is added unchanged.
    result.add(word);
  }
}
