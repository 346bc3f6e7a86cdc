/*
 * Runs the German checker end to end. Each text is written to a file in a temporary directory, and
 * its path goes with the language code and an optional style to CheckTextTest.check, which returns
 * the program's output. One shared run over one sentence per rule list happens before all tests,
 * and three tests read their findings from it; the other tests make their own runs. The assertions
 * look for a rule id together with the corrected sentence, or for the closing summary line that
 * counts problems and sentences.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.example.CheckTextTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ai.grazie.rules.example.CheckTextTest.assertFix;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** German texts checked through the start program, as a user runs it: one sentence for each German rule list. */
class GermanCheckTextTest {
  /**
   * The field is static, so JUnit creates the directory before the BeforeAll method writes into
   * it, and every file of the class lands there.
   */
  @TempDir static Path dir;
  /**
   * The output of the shared run, filled once and then only read.
   */
  private static String output;

  /**
   * Builds the arguments "de" and the file path, then adds "--style" with the first style value
   * when one is given; further style values are ignored.
   */
  static String check(String name, String text, String... style) throws IOException {
    Path file = Files.writeString(dir.resolve(name), text);
    return CheckTextTest.check(style.length == 0 ? new String[]{"de", file.toString()} : new String[]{"de", file.toString(), "--style", style[0]});
  }

  @BeforeAll
  static void checkOneSentencePerList() throws IOException {
    // Fifteen sentences joined by single spaces make one file, so one program run covers every
    // list; the trailing comments name the list each sentence aims at.
    output = check("lists.txt", String.join(" ",
      "Peter sieht, das die Geldbörse fast leer ist.",      // GrammarRules
      "Das ist ein tisch.",                                 // Capitalization
      "Ich gebe ihm es.",                                   // GrammarRules (a dative argument)
      "Ich mag es, mir stilvoll zu kleiden.",               // ReflexivePronouns
      "Wann hörst du die Arbeit auf?",                      // PrepositionIssues
      "Danach kannst du es anpasse.",                       // VerbFormChoice
      "Sie ist eine Ärztin.",                               // Articles
      "Wir verkaufen gebrauchte Auto's.",                   // WrongApostrophe
      "Er ist seid letzte Woche bei uns.",                  // SpellingRules
      "Ich weiß, daß er kommt.",                            // OldSpelling
      "Der Kinder Garten ist heute geschlossen.",           // WordSeparation
      "Auf dem Flughafen war es sehr warm.",                // StyleRules
      "Das ist eine potentielle Gefahr.",                   // RecommendedSpelling
      "Das ist ein weißer Schimmel.",                       // Redundancy
      "Ich weiß diese Person."));                           // SemanticRules
  }

  @Test
  void grammarRules() {
    // The rule ids follow their prefix, not the list comments, so the capitalization, reflexive,
    // preposition, verb-form, article and apostrophe sentences are all checked under Grammar ids.
    assertFix(output, "Grammar.DAS_DASS", "Peter sieht, dass die Geldbörse fast leer ist.");
    assertFix(output, "Grammar.COMMON_CAPITALIZATION", "Das ist ein Tisch.");
    assertFix(output, "Grammar.ARGUMENT_ORDER", "Ich gebe es ihm.");
    assertFix(output, "Grammar.REFLEXIVE_PRONOUN_ISSUES", "Ich mag es, mich stilvoll zu kleiden.");
    assertFix(output, "Grammar.PREPOSITION_ISSUES", "Wann hörst du mit der Arbeit auf?");
    assertFix(output, "Grammar.VERB_FORM_CHOICE", "Danach kannst du es anpassen.");
    assertFix(output, "Grammar.ARTICLE_ISSUES", "Sie ist Ärztin.");
    assertFix(output, "Grammar.WRONG_APOSTROPHE", "Wir verkaufen gebrauchte Autos.");
  }

  @Test
  void spellingRules() {
    // The Spelling ids cover the confused word, the pre-reform spelling and the split compound.
    assertFix(output, "Spelling.SIMILAR_WORD_CONFUSION", "Er ist seit letzte Woche bei uns.");
    assertFix(output, "Spelling.OLD_SPELLING", "Ich weiß, dass er kommt.");
    assertFix(output, "Spelling.WORD_SEPARATION", "Der Kindergarten ist heute geschlossen.");
  }

  @Test
  void styleAndSemanticRules() {
    assertFix(output, "Style.SEHR_RULE", "Auf dem Flughafen war es heiß.");
    assertFix(output, "Style.RECOMMENDED_SPELLING", "Das ist eine potenzielle Gefahr.");
    assertFix(output, "Style.PLEONASM", "Das ist ein Schimmel.");
    assertFix(output, "Semantics.COMMONLY_CONFUSED_WORDS", "Ich kenne diese Person.");
  }

  @Test
  void genderRulesRunInThePublicStyleAndAskForOneSpellingAcrossSentences() throws IOException {
    // The Public style is passed so that the gender rules run, and the text uses the asterisk and
    // colon forms in different sentences.
    String gender = check("gender.txt", "Viele Feuerwehrmänner waren im Einsatz. Alle Besucher*innen haben Folgendes zu beachten. " +
                                        "Die Mitarbeiter:innen helfen gern.", "Public");
    assertFix(gender, "Style.GROUP_DESCRIPTIONS", "Viele Feuerwehrleute waren im Einsatz.");
    // Each mixed form is offered the other one, so either spelling can become the one used
    // throughout.
    assertFix(gender, "Style.GENDERN_STYLE", "Die Mitarbeiter*innen helfen gern.");
    assertFix(gender, "Style.GENDERN_STYLE", "Alle Besucher:innen haben Folgendes zu beachten.");
  }

  @Test
  void anglicismFixJoinsEditsInTextOrderAndKeepsTheAdjectiveLowercase() throws IOException {
    // One sentence yields two alternative fixes under the same rule id, each a whole rewritten
    // sentence.
    String sinn = check("sinn.txt", "Das würde Sinn machen.");
    assertFix(sinn, "Style.ANGLICISMS", "Das ergäbe Sinn.");
    assertFix(sinn, "Style.ANGLICISMS", "Das wäre sinnvoll.");
  }

  @Test
  void correctSentencesGiveNoFindings() throws IOException {
    // "im" belongs to "Großen", not to "Idee"; "fühlen" is reflexive only with a predicative adjective
    String correct = check("correct.txt", "Letztendlich ist das im Großen und Ganzen eine gute Idee. Ich fühle, dass es regnet.");
    // The summary line, with its trailing newline, must report zero problems for the two
    // sentences.
    assertTrue(correct.endsWith("0 problem(s) found in 2 sentence(s)\n"), correct);
  }

  @Test
  void correctSentencesAreNotReportedWhileFaultyOnesStay() throws IOException {
    // Eighteen sentences in all: three, one, three, one, three, four and three per joined string.
    // Dates, numbers, names and indefinite articles occur both in accepted and in faulty use.
    String out = check("ordinary.txt", String.join(" ",
      "Er erzählte einen Witz. Der Verein stellt sein neues Programm am Samstag vor. Die Helfer haben großartige Arbeit geleistet.",
      "Die Belle Époque endete mit dem Ersten Weltkrieg.",
      "Der Vertrag wurde bis 2030 verlängert. Die Eröffnung wurde auf 2028 verschoben. Gestern kamen 2050 Besucher.",
      "Das ist eine über 300 Jahre alte Tradition.",
      "Wir haben ein Interesse an einer schnellen Lösung. Das Kind bekam einen Husten. Das Kind bekam einen Schnupfen.",
      "Ich helfe den Mann. Viele Bauten der Belle Epoche zerfallen. Das Spiel fand 2030 statt. Wir haben das im Jahr 2053 gemacht.",
      "Das ist ein weißer Schimmel. Es regnete, aber trotzdem gingen wir spazieren. Ich habe einen Durst."));
    assertFix(out, "Grammar.AGREEMENT", "Ich helfe dem Mann.");
    assertFix(out, "Spelling.MISSING_DIACRITICS", "Viele Bauten der Belle Époche zerfallen.");
    assertTrue(out.contains("RELATIVE_DATE_ISSUES: \"2030\"") && out.contains("RELATIVE_DATE_ISSUES: \"2053\""), out);
    assertFix(out, "Style.PLEONASM", "Das ist ein Schimmel.");
    assertFix(out, "Style.PLEONASM", "Es regnete, trotzdem gingen wir spazieren.");
    assertFix(out, "Grammar.ARTICLE_ISSUES", "Ich habe Durst.");
    // 7 = 1 agreement + 1 diacritics + 2 dates + 2 pleonasms + 1 article finding, so any report on
    // an accepted sentence would raise the count.
    assertTrue(out.endsWith("7 problem(s) found in 18 sentence(s)\n"), out);
  }

  @Test
  void fixesGiveTheWordTheRuleMeans() throws IOException {
    // Seven one-sentence cases, each expecting the fix to carry the specific word its rule stands
    // for.
    String out = check("fixes.txt", String.join(" ",
      "Die ¨Ubung war schwer.", "Er war überschwenglich vor Freude.", "Bekanntgeben wollen wir das nicht.",
      "Ihr kennt, dass er kommt.", "Wir schicken ein Gif an alle.", "Man freut dich darauf.", "Wir treffen uns am Dienstagabends."));
    // The spacing diaeresis before "Ubung" must be merged into a single "Ü".
    assertFix(out, "Spelling.DIGRAPH_NORMALIZATION", "Die Übung war schwer.");
    assertFix(out, "Spelling.OLD_SPELLING", "Er war überschwänglich vor Freude.");
    assertFix(out, "Style.RECOMMENDED_SPELLING", "Bekannt geben wollen wir das nicht.");
    assertFix(out, "Semantics.COMMONLY_CONFUSED_WORDS", "Ihr wisst, dass er kommt.");
    assertFix(out, "Spelling.PROPER_NAMES", "Wir schicken ein GIF an alle.");
    assertFix(out, "Grammar.REFLEXIVE_PRONOUN_ISSUES", "Man freut sich darauf.");
    assertFix(out, "Grammar.PREPOSITION_ISSUES", "Wir treffen uns Dienstagabends.");
  }

  @Test
  void konjunktivIsAllowedInReportedSpeechButNotWithDu() throws IOException {
    // Konjunktiv in reported speech after "sagte" and "erzählte" is accepted, and only the form
    // with "du" is reported, as the count of one problem in three sentences confirms.
    String speech = check("konjunktiv.txt", "Er sagte, er gehe nach Hause. Der Fahrer erzählte uns, er habe sich schon vor 20 Jahren " +
                                            "in die Stadt verliebt. Er sagte, du gehest nach Hause.");
    assertFix(speech, "Style.UNLIKELY_FORMS", "Er sagte, du gehst nach Hause.");
    assertTrue(speech.endsWith("1 problem(s) found in 3 sentence(s)\n"), speech);
  }

  @Test
  void digraphsAreReplacedOnlyWhereTheDocumentUsesEszett() throws IOException {
    // With "Straße" in the document, each digraph word gets its own fix, and "Begruessung" becomes
    // "Begrüßung" with the eszett.
    String withEszett = check("digraph1.txt", "Wir trafen uns anlaesslich einer Begruessung. Danach gingen wir die Straße entlang.");
    assertFix(withEszett, "Spelling.DIGRAPH_NORMALIZATION", "Wir trafen uns anlässlich einer Begruessung.");
    assertFix(withEszett, "Spelling.DIGRAPH_NORMALIZATION", "Wir trafen uns anlaesslich einer Begrüßung.");
    // The same text spelled with "Strasse" still gets "ä" for "anlaesslich", but no output
    // anywhere may contain "Begrüßung".
    String withoutEszett = check("digraph2.txt", "Wir trafen uns anlaesslich einer Begruessung. Danach gingen wir die Strasse entlang.");
    assertFix(withoutEszett, "Spelling.DIGRAPH_NORMALIZATION", "Wir trafen uns anlässlich einer Begruessung.");
    assertFalse(withoutEszett.contains("Begrüßung"), withoutEszett);
  }

  @Test
  void exampleFileShowsFiveFindings() {
    // The bundled example file is passed by its relative path instead of through the temporary
    // directory.
    String example = CheckTextTest.check("de", "examples/german.txt");
    assertFix(example, "Grammar.DAS_DASS", "Peter sieht, dass die Geldbörse fast leer ist.");
    assertFix(example, "Spelling.WORD_SEPARATION", "Der Kindergarten ist heute geschlossen.");
    assertFix(example, "Grammar.COMMON_CAPITALIZATION", "Wir kaufen ein altes Haus.");
    assertFix(example, "Grammar.AGREEMENT", "Ich sehe den Mann und das Kind.");
    assertFix(example, "Style.ANGLICISMS", "Das wäre sinnvoll.");
  }
}
