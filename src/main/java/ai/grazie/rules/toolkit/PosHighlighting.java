package ai.grazie.rules.toolkit;

import ai.grazie.rules.tree.TextRange;

import java.util.List;

/**
 * The parts of a sentence to highlight by their part of speech or role: each range (relative to the
 * sentence) with the name of its kind, in text order.
 */
public record PosHighlighting(List<Span> spans) {
  public PosHighlighting {
    // Copied so later changes to the caller's list don't show here; null spans are rejected.
    spans = List.copyOf(spans);
  }

  public record Span(TextRange range, String kind) {}
}
