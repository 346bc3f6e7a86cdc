/*
 * Checks the English rules end to end, as a user runs them: each text is written to a temporary
 * file and passed to the command-line checker through CheckTextTest.check, and the test then
 * searches the printed report. Assertions rely on the report's shape: a "RuleId:" line, then "  ->
 * " lines with whole corrected sentences, and finally a "N problem(s) found in M sentence(s)"
 * line. Some tests run the same text under the default style and under "Formal", because the
 * contraction rule reports only in the second.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.example.CheckTextTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ai.grazie.rules.example.CheckTextTest.assertFix;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** English texts checked through the start program, as a user runs it. */
class EnglishCheckTextTest {
  /**
   * JUnit gives each test a fresh directory, and check rewrites the same input.txt in it, so each
   * call in a test sees only its own text.
   */
  @TempDir Path dir;

  /**
   * Only the first style is used. With no style the arguments are just "en" and the path, so the
   * checker's default style applies.
   */
  String check(String text, String... style) throws IOException {
    Path file = Files.writeString(dir.resolve("input.txt"), text);
    return CheckTextTest.check(style.length == 0 ? new String[]{"en", file.toString()} : new String[]{"en", file.toString(), "--style", style[0]});
  }

  @Test
  void sampleFileReportsItsMistakes() {
    // The path is relative, so it resolves against the working directory, which must be the
    // project root.
    String plain = CheckTextTest.check("en", "examples/english.txt");
    assertFix(plain, "Grammar.SUBJECT_VERB_AGREEMENT", "He has a cat.");
    assertFix(plain, "Grammar.WORD_REPETITION", "We went to the store and ordered a cafe au lait.");
    // The "the the" repetition is still in this fix, so each fix changes only its own span of the
    // original sentence and leaves the other mistakes alone.
    assertFix(plain, "Spelling.MISSING_DIACRITICS", "We went to the the store and ordered a café au lait.");
    assertFix(plain, "Spelling.SIMILAR_WORD_CONFUSION", "I'm losing my mind.");
    assertFix(plain, "Typography.HYPHEN_TO_DASH", "The plan — if it works - will save us time.");
    assertTrue(!plain.contains("Style.ENFORCE_CONTRACTION_USE"), plain);

    String formal = CheckTextTest.check("en", "examples/english.txt", "--style", "Formal");
    // The same independence holds here: expanding the contraction keeps "loosing", which only the
    // similar-word fix corrects.
    assertFix(formal, "Style.ENFORCE_CONTRACTION_USE", "I am loosing my mind.");
  }

  @Test
  void oneMistakeOfEachRuleGroup() throws IOException {
    // One sentence per rule group, checked in the Formal style so that "can't" is reported twice:
    // once for the apostrophe and once for the contraction.
    String output = check("I love cafe au lait. He have a cat. Leave the door open please. " +
                          "Can you borrow me a shopping bag? The plan - if it works - will save us time. I can't go there.", "Formal");
    assertFix(output, "Spelling.MISSING_DIACRITICS", "I love café au lait.");
    assertFix(output, "Grammar.SUBJECT_VERB_AGREEMENT", "He has a cat.");
    assertFix(output, "Punctuation.POLITE_COMMA", "Leave the door open, please.");
    assertFix(output, "Semantics.COMMONLY_CONFUSED_WORDS", "Can you lend me a shopping bag?");
    assertFix(output, "Typography.SMART_APOSTROPHE", "I can’t go there.");
    assertFix(output, "Style.ENFORCE_CONTRACTION_USE", "I cannot go there.");
    // "door" is the subject of the small clause "the door open", whose verb reading isn't finite
    assertTrue(!output.contains("\"door open\""), output);
  }

  @Test
  void serialCommaIsKeptConsistentAcrossSentences() throws IOException {
    // The first list uses the serial comma and the second doesn't. The rule reports both lists and
    // offers a fix in each direction, and the first match's text is "pears,".
    String output = check("I bought apples, pears, and plums. We saw cats, dogs and birds.");
    assertTrue(output.contains("Style.SERIAL_COMMA: \"pears,\""), output);
    assertFix(output, "Style.SERIAL_COMMA", "We saw cats, dogs, and birds.");
    assertFix(output, "Style.SERIAL_COMMA", "I bought apples, pears and plums.");

    // When both lists agree on omitting the comma, nothing is reported.
    String consistent = check("I bought apples, pears and plums. We saw cats, dogs and birds.");
    assertTrue(!consistent.contains("Style.SERIAL_COMMA"), consistent);
  }

  @Test
  void missingDotIsReportedForAFalseQuestionAndAnUnendedStatement() throws IOException {
    // A statement that ends with "?" gets a dot as its fix. The third sentence of the text is a
    // plain, correct one.
    String output = check("The meeting starts at noon. He is a doctor? We will meet him tomorrow.");
    assertFix(output, "Punctuation.MISSING_DOT", "He is a doctor.");
    assertFix(check("The report is ready. It covers the whole year"), "Punctuation.MISSING_DOT", "It covers the whole year.");
    // the first sentence may be a heading
    assertTrue(!check("Annual report").contains("Punctuation.MISSING_DOT"));
  }

  @Test
  void fixesKeepTheWordsFormAndCase() throws IOException {
    // "defensed" becomes "defended", so the past tense is kept, and the stray "(" is dropped to
    // give "Files".
    String output = check("They defensed the castle. File(s are attached.");
    assertFix(output, "Spelling.SIMILAR_WORD_CONFUSION", "They defended the castle.");
    assertFix(output, "Punctuation.FORMATTING_ISSUES", "Files are attached.");
  }

  @Test
  void correctSentencesAreNotReported() throws IOException {
    // Sixteen correct sentences, each of which looks close to a mistake that another test reports
    // (for example "he take" after "suggest that" versus "know that").
    String output = check("She was known for her kindness. I was concerned about the cost. You are supposed to wear a helmet. " +
                          "She put the keys on the table yesterday. It cost a lot. I suggest that he take a break. " +
                          "The first innings was very long. A few of them were late. A couple of friends are coming over. " +
                          "We do not have electricity in the cabin. It was chaos at the station. Fewer people came. " +
                          "Let me explain in more detail. She gave generously. " +
                          "The deadline was moved to 2030. The contract was extended until 2028.");
    // The summary must be the last line of the output, with its newline, and show no problems for
    // all 16 sentences.
    assertTrue(output.endsWith("0 problem(s) found in 16 sentence(s)\n"), output);

    // The same kinds of construction, written wrongly. Note that 2048 is reported here, while 2030
    // and 2028 above are not.
    String wrong = check("She is knowing the answer. I know that he take the bus. A lot of people is here. It was in 2048.");
    assertFix(wrong, "Grammar.AUX_MAIN_VERB_FORM", "She knows the answer.");
    assertFix(wrong, "Grammar.SUBJECT_VERB_AGREEMENT", "I know that he takes the bus.");
    assertFix(wrong, "Grammar.SUBJECT_VERB_AGREEMENT", "A lot of people are here.");
    assertTrue(wrong.contains("Semantics.RELATIVE_DATE_ISSUES: \"2048\""), wrong);
  }
}
