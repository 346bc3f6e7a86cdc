package ai.grazie.rules.document;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * A rule that besides single sentences checks the whole document, e.g. that a style is used consistently.
 * The sentences come with the {@link Metadata} that the rules found in them.
 */
public interface DocumentRule {
  /**
   * The sentences carry the metadata found by the sentence-level checks. The result holds the
   * document-wide matches.
   */
  MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences);

  /**
   * A pattern rule checking the document too: its pattern usually records in the metadata what
   * {@link #checkDocument} then reads.
   */
  abstract class PatternRule extends Rule.PatternRule implements DocumentRule {
    protected PatternRule(String id, String displayName, String description, @Nullable String url,
                          Supplier<NodePattern> pattern, Example... examples) {
      super(id, displayName, description, url, pattern, examples);
    }
  }
}
