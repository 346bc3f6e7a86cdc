package ai.grazie.rules.tree;

import org.jspecify.annotations.Nullable;

/**
 * An action offered to the user alongside (or instead of) text fixes.
 */
public sealed interface ActionSuggestion {
  /** The user is advised to rephrase the text by hand. */
  ActionSuggestion REPHRASE = new Predefined("rephrase");
  /** The user is advised to shorten the text by hand. */
  ActionSuggestion SHORTEN = new Predefined("shorten");

  /**
   * Record equality: two Predefined values with the same id are equal.
   */
  record Predefined(String id) implements ActionSuggestion {}

  /**
   * Change a parameter's value (a {@code null} value means: open the parameter's setting).
   */
  record ChangeParameter(Parameter parameter, @Nullable String valueId, String displayName) implements ActionSuggestion {}
}
