package ai.grazie.rules.document;

/**
 * The document structure that precedes a sentence (see {@link DocumentSentence#intro}).
 */
public enum Delimiter {
  /** The sentence starts the first item of a list. */
  listStart,
  /** The sentence starts a list item after another one. */
  listItemBoundary,
  /** The sentence is the first one after a list. */
  listEnd
}
