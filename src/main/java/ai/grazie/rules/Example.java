package ai.grazie.rules;

import ai.grazie.rules.tree.Parameter;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NullMarked;

/**
 * An example of a rule: a text the rule reports, with the corrected variants of it (none if the rule suggests no fix),
 * under the given parameter values. Texts mark the reported parts with {@code <b>} and the related context with {@code <i>}.
 */
@NullMarked
public record Example(String incorrectText, List<String> correctTexts, Map<Parameter, String> parameters) {
  /**
   * List.copyOf and Map.copyOf make the record immutable and throw on null elements, keys or
   * values.
   */
  public Example {
    correctTexts = List.copyOf(correctTexts);
    parameters = Map.copyOf(parameters);
  }

  /**
   * With no parameters; no correct texts means the rule suggests no fix.
   */
  public Example(String incorrectText, String... correctTexts) {
    this(incorrectText, List.of(correctTexts), Map.of());
  }
}
