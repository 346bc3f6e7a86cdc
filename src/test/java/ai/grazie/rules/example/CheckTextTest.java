/*
 * Runs CheckText.check with command-line arguments and captures everything it prints, decoding the
 * output as UTF-8 so that Cyrillic text survives. check and assertFix are public and static so
 * that the language tests can reuse them on the same report format. The tests here cover Russian
 * and Ukrainian plain text, already parsed .conllu input, and the one-line CheckText.Failure
 * errors for an unknown language or an unreadable file.
 */
package ai.grazie.rules.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** CheckText's path; its check and assertFix serve the languages' tests too. */
public class CheckTextTest {
  @TempDir Path dir;

  /**
   * The stream flushes automatically and uses the same charset as the decoding. A failure in
   * CheckText propagates as an exception instead of being printed.
   */
  public static String check(String... args) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CheckText.check(args, new PrintStream(out, true, StandardCharsets.UTF_8));
    return out.toString(StandardCharsets.UTF_8);
  }

  /** Asserts that the output has a match of the rule with a fix giving the corrected sentence. */
  public static void assertFix(String output, String ruleId, String corrected) {
    // Searching for the fix starts at the first report of the rule, so the fix line may appear
    // later, even under another match. A fix printed before the rule's first report is not found.
    int match = output.indexOf(ruleId + ":");
    assertTrue(match >= 0 && output.indexOf("  -> " + corrected + "\n", match) >= 0, ruleId + " -> " + corrected + " in\n" + output);
  }

  /**
   * Each call overwrites input.txt in the test's own temporary directory.
   */
  String checkText(String lang, String text) throws IOException {
    Path file = dir.resolve("input.txt");
    Files.writeString(file, text);
    return check(lang, file.toString());
  }

  @Test
  void russianTextReportsBothMistakesWithFixes() throws IOException {
    // Two sentences with one mistake each, so the summary must count 2 problems in 2 sentences.
    String output = checkText("ru", "Они приехали из Санктпетербурга. Другой вопрос надо продумать, а какова длинна трубы?");
    assertTrue(output.contains("\"Санктпетербурга\"") && output.contains("-> Они приехали из Санкт-Петербурга."), output);
    assertTrue(output.contains("\"длинна\"") && output.contains("-> Другой вопрос надо продумать, а какова длина трубы?"), output);
    assertTrue(output.contains("2 problem(s) found in 2 sentence(s)"), output);
  }

  @Test
  void ukrainianPlainTextAndParsedSentence() throws IOException {
    String plain = checkText("uk", "\n  Я з Іванофранківська.");  // text before the first sentence shifts it
    assertTrue(plain.contains("-> Я з Івано-Франківська."), plain);

    // The checker also reads a sentence that is already parsed, given as a .conllu file.
    String parsed = check("uk", Path.of("src/test/resources/uk/vocative.conllu").toString());
    assertTrue(parsed.contains("-> Пані Катерино, розкажіть нашим читачам про крафтовий ринок."), parsed);
  }

  @Test
  void ukrainianLetterWithCombiningMarkIsReported() {
    String diacritics = check("uk", "src/test/resources/uk/diacritics.conllu");
    assertFix(diacritics, "Spelling.NON_UKRAINIAN_LETTERS", "календар подій");
  }

  @Test
  void ukrainianWordSplitByHyphenAndSpaceIsJoined() {
    String split = check("uk", "src/test/resources/uk/split-word.conllu");
    assertFix(split, "Punctuation.FORMATTING_ISSUES", "Танці з зірками.");
    assertTrue(!split.contains("зі-рками"), split);
  }

  @Test
  void unknownLanguageAndMissingFileEndWithOneLineErrors() {
    // The whole message is pinned, including the list of known languages.
    assertEquals("Unknown language xx; known: de, en, ru, uk",
                 assertThrows(CheckText.Failure.class, () -> check("xx", "any.txt")).getMessage());
    String missing = dir.resolve("missing.txt").toString();
    // Only the prefix with the path is pinned; whatever follows it is not checked.
    assertTrue(assertThrows(CheckText.Failure.class, () -> check("ru", missing)).getMessage().startsWith("Cannot read " + missing));
  }
}
