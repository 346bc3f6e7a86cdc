/*
 * For every style of a fully capable client, isRuleEnabled must return true for the style's
 * enabled rules and false for its disabled ones, whatever the fallback supplier says. For a rule
 * on neither list it must return the supplier's answer.
 */
package ai.grazie.rules.settings;

import ai.grazie.rules.RuleClient;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextStyleTest {
  @Test
  void stylesAnswerAsTheirEnableAndDisableListsSay() {
    List<TextStyle> styles = TextStyle.styles(RuleClient.FullyCapable);
    // Ensures the loops below aren't vacuous: some style has to enable a rule, and some style has
    // to disable one.
    assertTrue(styles.stream().anyMatch(s -> !s.enabledRules().isEmpty()) && styles.stream().anyMatch(s -> !s.disabledRules().isEmpty()));
    for (TextStyle style : styles) {
      for (String id : style.enabledRules()) {
        assertTrue(style.isRuleEnabled(id, () -> false), style.id() + " " + id);
      }
      for (String id : style.disabledRules()) {
        assertFalse(style.isRuleEnabled(id, () -> true), style.id() + " " + id);
      }
      // This made-up id is on neither list, so the supplier's value decides.
      assertTrue(style.isRuleEnabled("Grazie.RuleEngine.En.Unlisted", () -> true));
      assertFalse(style.isRuleEnabled("Grazie.RuleEngine.En.Unlisted", () -> false));
    }
  }
}
