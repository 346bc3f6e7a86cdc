/*
 * Checks single English rules from the common package. Each sentence is parsed into a tree through
 * the dependency parser, and each rule is bound to English before matching. The matches are turned
 * back into plain strings by applying every fix to the input on its own, so the assertions compare
 * whole corrected sentences. The document-level rule gets a list of analyzed sentences whose trees
 * are shifted to document offsets.
 */
package ai.grazie.rules.common;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.tree.parser.DependencyParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;
import org.languagetool.Languages;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CommonRulesTest {
  /**
   * One English tree support, built from the LanguageTool language and shared by every parse and
   * flat tree below.
   */
  static final TreeSupport english = new TreeSupport(Languages.getLanguageForShortCode("en"));

  static Tree parse(String text) {
    DependencyParser.Parsed parsed = DependencyParser.parseWithEntities("en", text);
    return Tree.build(english, parsed.tree(), parsed.entities(), null);
  }

  /** The text with each fix of each match made, one text a fix. */
  static List<String> fixed(MatchingResult result, String text) {
    // Yields one string per fix, in match order and then fix order, so a match with two fixes
    // gives two strings with one change each.
    return StreamEx.of(result.matches()).flatCollection(m -> StreamEx.of(m.problemFixes()).map(f -> apply(f, text)).toList()).toList();
  }

  static String apply(ProblemFix fix, String text) {
    StringBuilder result = new StringBuilder(text);
    // Only change parts are applied, and the one with the last start goes first, so a replacement
    // that alters the length never moves a range still waiting; e.g. with changes at 0-3 and
    // 10-12, doing 0-3 first would shift the second.
    StreamEx.of(fix.getParts()).select(ProblemFix.Part.Change.class)
      .reverseSorted(Comparator.comparingInt(c -> c.getRange().getStart()))
      .forEach(c -> result.replace(c.getRange().getStart(), c.getRange().getEndExclusive(), c.getText()));
    return result.toString();
  }

  static <T extends Rule> T english(T rule) {
    // Returns the same instance, so construction and binding fit in one expression.
    rule.bindLanguage(Language.ENGLISH);
    return rule;
  }

  @Test
  void asciiApproximationsSuggestTheirSymbols() {
    AsciiApproximations rule = english(new AsciiApproximations(Language.ENGLISH, "ASCII approximations", "desc", null, "Use '%s'"));
    String text = "Copyright (c) 2024 by ACME, see A -> B for details.";
    assertEquals(List.of("Copyright © 2024 by ACME, see A -> B for details.", "Copyright (c) 2024 by ACME, see A → B for details."),
                 fixed(rule.match(parse(text)), text));
    assertEquals(List.of(), fixed(rule.match(parse("This sentence has no arrows.")), ""));
  }

  @Test
  void sentenceCapitalizationComparesTheDocumentsSentences() {
    SentenceCapitalizationRule rule = english(new SentenceCapitalizationRule("Capitalization", "desc", null, "this is an example.", "Capitalize?", "Capitalize"));
    List<String> texts = List.of("The cat sleeps on the mat. ", "the dog barks at the cat. ", "Then they both rest.");
    List<DocumentSentence.Analyzed> doc = new ArrayList<>();
    for (String text : texts) {
      // Each tree is parsed from the stripped sentence but shifted by the full lengths of the
      // earlier sentences, trailing spaces included, so the second one starts at 27.
      Tree tree = parse(text.strip()).withStartOffset(doc.stream().mapToInt(s -> s.text.length()).sum());
      doc.add(new DocumentSentence(text, Language.ENGLISH).withTree(tree).withMetadata(Metadata.EMPTY));
    }
    // The fix lands in the joined text because the tree ranges are document offsets.
    assertEquals(List.of("The cat sleeps on the mat. The dog barks at the cat. Then they both rest."),
                 fixed(rule.checkDocument(doc), String.join("", texts)));
    // Alone, the lowercase sentence has no other sentences to compare with, and nothing is
    // reported.
    assertEquals(List.of(), rule.checkDocument(doc.subList(1, 2)).matches());
  }

  @Test
  void zeroWidthSpaceInsideAWordIsRemoved() {
    ZeroWidthSpaceRule rule = english(new ZeroWidthSpaceRule("Zero-width space", "desc", null, "Remove?", "Very <b>eas\u200By</b> to use."));
    String text = "It is very eas\u200By to use.";
    assertEquals(List.of("It is very easy to use."), fixed(rule.match(Tree.createFlatTree(english, text)), text));
  }

  @Test
  void multiWordSpellingFromKnownPhrasesCorrectsAPhrase() {
    // The pattern is supplied lazily from the English known phrases, and the hyphenated form must
    // not match again.
    Rule.PatternRule rule = english(new Rule.PatternRule("Spelling.MULTI_WORD", "Multi-word", "desc", null,
      () -> new MultiWordSpelling(KnownPhrases.forLanguage(Language.ENGLISH)).pattern("Did you mean '%s'?", "The standard spelling is '%s'")));
    assertEquals(List.of("I live in Stratford-upon-Avon."), fixed(rule.match(parse("I live in Stratford upon Avon.")), "I live in Stratford upon Avon."));
    assertEquals(List.of(), fixed(rule.match(parse("I live in Stratford-upon-Avon.")), ""));
  }

  @Test
  void joinedAdjacentFixesReportWhereTheSentenceStands() {
    // The opening and closing checks are combined by joinAdjacentFixes, and only the first match's
    // reported range is inspected.
    NodePattern spaces = FormattingIssues.joinAdjacentFixes(
      NodePattern.N.form("\\(").and(PairedPunctuation.Opening.checkSpace("Missing space", "Unnecessary space")),
      NodePattern.N.form("\\)").and(PairedPunctuation.Closing.checkSpace("Missing space", "Unnecessary space")));
    Rule.PatternRule rule = english(new Rule.PatternRule("Typography.SPACES", "Spaces", "desc", null, () -> spaces));
    // "list ( )" at 8-16 of the sentence, which starts at 10 in the document
    assertEquals(List.of(new TextRange(18, 26)), rule.match(parse("See the list ( ) here.").withStartOffset(10)).matches().getFirst().reportedRanges());
  }
}
