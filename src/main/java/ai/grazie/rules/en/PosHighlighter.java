package ai.grazie.rules.en;

import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.tree.Node;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Highlights the content words of an English sentence by their part of speech: nouns, verbs, adjectives and adverbs.
 * Where a word's tags allow several, its role in the parse decides ("run" as the object of a verb is a noun).
 */
final class PosHighlighter {
  private PosHighlighter() {}

  static final String NOUN = "noun";
  static final String VERB = "verb";
  static final String ADJECTIVE = "adjective";
  static final String ADVERB = "adverb";

  /**
   * @param sentence the root of the sentence
   * @return the content words of the sentence, in text order, or null if there are none
   */
  static @Nullable PosHighlighting posHighlight(Node sentence) {
    List<PosHighlighting.Span> spans = new ArrayList<>();
    for (Node node : sentence.tree().nodes()) {
      String kind = kind(node);
      if (kind != null) spans.add(new PosHighlighting.Span(node.textRange(), kind));
    }
    // An empty result is reported as null, never as an empty highlighting.
    return spans.isEmpty() ? null : new PosHighlighting(spans);
  }

  private static @Nullable String kind(Node node) {
    boolean noun = node.hasPos("NN.*");
    boolean verb = node.hasPos("VB.*|MD");
    boolean adj = node.hasPos("JJ.*");
    boolean adv = node.hasPos("RB.*|WRB");
    if (!noun && !verb && !adj && !adv) return null;
    // the word's role in the sentence picks one of its tags
    if (node.hasHeadRelation("mark|case|cc|det.*|punct|expl|nummod")) return null;
    // Checked before the noun case: a word with its own subject, object, auxiliary or copula is a
    // verb even when it is also tagged as a noun.
    if (verb && (node.hasHeadRelation("aux.*|cop") || node.hasDependent("nsubj.*|aux.*|obj|cop|mark"))) return VERB;
    if (noun && node.hasHeadRelation("nsubj.*|obj|iobj|obl.*|nmod.*|compound|appos")) return NOUN;
    if (adj && node.hasHeadRelation("amod")) return ADJECTIVE;
    if (adv && node.hasHeadRelation("advmod")) return ADVERB;
    if (verb && node.hasHeadRelation("root|xcomp|ccomp|advcl|acl.*|parataxis|csubj.*")) return VERB;
    // Fallback when the role decides nothing: noun over verb over adjective over adverb. At least
    // one flag is set here, so ADVERB is reached only when adv is.
    return noun ? NOUN : verb ? VERB : adj ? ADJECTIVE : ADVERB;
  }
}
