/*
 * Runs CodeDetector.findCodeFragments on a sentence holding a method call, which some range must
 * cover, and on plain prose, which must yield no ranges.
 */
package ai.grazie.rules.code;

import ai.grazie.rules.tree.TextRange;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CodeDetectorTest {
  @Test
  void findsCodeInASentenceAndNothingInProse() {
    String text = "To print it, call System.out.println(x + 1) in the loop.";
    List<TextRange> fragments = CodeDetector.findCodeFragments(text);
    // Only containment is asserted, so a range wider than the call still passes.
    assertTrue(fragments.stream().anyMatch(r -> r.substring(text).contains("System.out.println(x + 1)")), fragments.toString());
    assertEquals(List.of(), CodeDetector.findCodeFragments("The weather was nice, so we went for a walk in the park."));
  }
}
