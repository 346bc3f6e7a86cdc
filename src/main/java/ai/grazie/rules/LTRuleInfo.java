package ai.grazie.rules;

import ai.grazie.rules.tree.Parameter;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * A LanguageTool rule that a rule of this engine covers, so LanguageTool's one is not needed beside it.
 * With a parameter, the LanguageTool rule is covered only when the parameter has the given value
 * (e.g. LanguageTool's "SERIAL_COMMA_ON" corresponds to the serial comma setting "always").
 */
@NullMarked
public record LTRuleInfo(String id, @Nullable Parameter parameter, @Nullable String parameterValue) {
  /** A LanguageTool rule covered whatever the parameters are. */
  public LTRuleInfo(String id) {
    // Both null: the coverage sets no condition on any parameter.
    this(id, null, null);
  }
}
