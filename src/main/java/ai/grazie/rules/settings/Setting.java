package ai.grazie.rules.settings;

/**
 * Something a user can configure in a toolkit's settings (a rule or a parameter of the rules).
 */
public interface Setting {
  /** One of the values a setting can take. */
  interface Value {
    /**
     * Identifies this value among the values of its setting.
     */
    String id();
  }
}
