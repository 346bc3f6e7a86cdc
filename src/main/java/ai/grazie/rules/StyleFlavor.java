package ai.grazie.rules;

/**
 * The aspect of style that a style rule is about, used to group style rules.
 */
public enum StyleFlavor {
  /**
   * A rule holds at most one of these, or none.
   */
  Formality,
  Readability,
  Inclusivity,
  Tone
}
