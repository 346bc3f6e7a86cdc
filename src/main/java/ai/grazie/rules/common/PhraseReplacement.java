package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * A word or a phrase of several words (separated by spaces, one word per node) with its suggested replacements.
 *
 * @param words the lowercased words of the phrase
 * @param replacements suggested replacements of the whole phrase
 */
public record PhraseReplacement(List<String> words, List<String> replacements) {

  /** The number of words (nodes) in the phrase */
  public int tokenCount() {
    return words.size();
  }

  /**
   * Parses lines of the form {@code phrase=replacement1|replacement2}.
   *
   * @return the phrases keyed by their lowercased first word
   */
  public static Map<String, List<PhraseReplacement>> parseLines(List<String> lines) {
    Map<String, List<PhraseReplacement>> result = new LinkedHashMap<>();
    WordSet.multiValueMap(lines).forEach((phrase, replacements) -> {
      // Trimming before the split stops leading whitespace from producing an empty first word,
      // which would become the map key.
      List<String> words = List.of(phrase.toLowerCase(Locale.ROOT).trim().split("\\s+"));
      // Several phrases can share a first word, such as "in" and "in order to", so each key holds
      // a list.
      result.computeIfAbsent(words.getFirst(), __ -> new ArrayList<>()).add(new PhraseReplacement(words, List.copyOf(replacements)));
    });
    return result;
  }

  /** How the words of a phrase are compared with the nodes of the text */
  public enum MatchStrategy {
    /** Every word is compared with a node's form, ignoring case */
    Form,
    /** The last word is compared with a node's lemmas, the preceding words with nodes' forms (both ignoring case) */
    Lemma;

    /**
     * @return the longest phrase of the map starting at the node and matching the following nodes by this strategy, or null if none does
     */
    public @Nullable PhraseReplacement findRule(Node node, Map<String, List<PhraseReplacement>> phrases) {
      // The node's own form is always a lookup key. In Lemma mode lemma keys are added too, which
      // mainly helps one-word phrases, because only the last word is compared with lemmas.
      Set<PhraseReplacement> candidates = new LinkedHashSet<>(phrases.getOrDefault(node.lowForm(), List.of()));
      if (this == Lemma) {
        for (String lemma : node.lemmaReadings()) {
          candidates.addAll(phrases.getOrDefault(lemma.toLowerCase(Locale.ROOT), List.of()));
        }
      }
      // The longest matching phrase wins, so "in order to" is preferred over "in" when both match.
      return StreamEx.of(candidates).filter(p -> matches(p, node))
        .max(Comparator.comparingInt(PhraseReplacement::tokenCount)).orElse(null);
    }

    private boolean matches(PhraseReplacement phrase, Node start) {
      Node node = start;
      for (int i = 0; i < phrase.words.size(); i++) {
        // The phrase runs past the end of the sentence.
        if (node == null) return false;
        String word = phrase.words.get(i);
        boolean last = i == phrase.words.size() - 1;
        // Lemmas need a case-insensitive comparison, while forms are compared through lowForm()
        // against words that parseLines already lowercased.
        boolean ok = this == Lemma && last
                     ? node.lemmaReadings().stream().anyMatch(l -> l.equalsIgnoreCase(word))
                     : node.lowForm().equals(word);
        if (!ok) return false;
        node = node.nextNode();
      }
      return true;
    }
  }
}
