package ai.grazie.rules.toolkit;

import ai.grazie.rules.tree.Node;

/**
 * Finds where a sentence may be broken into lines along its structure: after punctuation, and before
 * the phrases that are clause-like. Each language tells which nodes these are.
 */
public abstract class StructuralWrapper {
  protected abstract boolean isPunctuation(Node root);

  protected abstract boolean isClauseLike(Node clause);
}
