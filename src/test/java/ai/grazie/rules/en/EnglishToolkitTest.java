/*
 * Exercises EnglishToolkit's parts directly on parsed sentences, without the command-line path:
 * settings groups, part-of-speech highlighting, phrase selection, tagger readings, one published
 * rule and structural line wrapping. parse runs the dependency parser with named entities and
 * builds a Tree with the toolkit's own tree support. node and root pick nodes from that tree, and
 * apply replays a fix's changes on the text, so a rule's result can be checked as the corrected
 * sentence.
 */
package ai.grazie.rules.en;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;
import ai.grazie.tree.parser.DependencyParser;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnglishToolkitTest {
  /**
   * One shared toolkit for all tests.
   */
  static final EnglishToolkit toolkit = EnglishToolkit.INSTANCE;

  static Tree parse(String text) {
    DependencyParser.Parsed parsed = DependencyParser.parseWithEntities("en", text);
    return Tree.build(toolkit.treeSupport(), parsed.tree(), parsed.entities(), null);
  }

  /**
   * Returns the first node, in tree order, whose form equals the string exactly. If none does,
   * orElseThrow throws NoSuchElementException, which fails the test.
   */
  static Node node(Tree tree, String form) {
    return StreamEx.of(tree.nodes()).findFirst(n -> n.form().equals(form)).orElseThrow();
  }

  /**
   * Picks the node with no head. Each test parses one sentence, so there is one such node.
   */
  static Node root(Tree tree) {
    return StreamEx.of(tree.nodes()).findFirst(n -> n.head() == null).orElseThrow();
  }

  @Test
  void settingsOfFullyCapableClientHoldVariantAndContractionParameters() {
    List<SettingGroup> groups = toolkit.getSettings(RuleClient.FullyCapable);
    // The "General" group is expected to come first in the returned list.
    SettingGroup general = groups.getFirst();
    assertEquals("General", general.name());
    assertTrue(general.settings().contains(EnglishParameters.VARIANT), general.toString());
    // Only the RuleSetting entries are kept, and the one for the contraction rule must be tied to
    // the CONTRACTION_USE parameter.
    LanguageToolkit.RuleSetting contractions = StreamEx.of(general.settings()).select(LanguageToolkit.RuleSetting.class)
      .findFirst(s -> s.rule().id.equals("Style.ENFORCE_CONTRACTION_USE")).orElseThrow();
    assertEquals(EnglishParameters.CONTRACTION_USE, contractions.parameter());
  }

  @Test
  void posHighlightNamesContentWordsByTheirRole() {
    Tree tree = parse("The old dog runs quickly.");
    PosHighlighting highlighting = Objects.requireNonNull(toolkit.posHighlight(root(tree)));
    // "The" and the period get no span, and the spans come in text order as word:kind.
    assertEquals(List.of("old:adjective", "dog:noun", "runs:verb", "quickly:adverb"),
                 StreamEx.of(highlighting.spans()).map(s -> s.range().substring(tree.text()) + ":" + s.kind()).toList());
  }

  @Test
  void selectionerExtendsToThePhraseWithoutItsEdgePunctuation() {
    Tree tree = parse("He called the book \"a masterpiece\" yesterday.");
    EnglishSelectioner selectioner = (EnglishSelectioner) toolkit.selectioner();
    // For the verb the phrase is the whole clause, with the final period dropped.
    assertEquals("He called the book \"a masterpiece\" yesterday", selectioner.phraseRange(node(tree, "called")).substring(tree.text()));
    // the closing quote stays with its opening one
    assertEquals("the book \"a masterpiece\"", selectioner.phraseRange(node(tree, "book")).substring(tree.text()));
  }

  @Test
  void taggerGivesTheTagsTheRulesMatch() {
    Tree tree = parse("In 2010 the water cost 1,000 dollars.");
    // Numbers get only the CD tag, including "1,000" with its thousands comma.
    assertEquals(List.of("CD"), node(tree, "2010").posReadings());
    assertEquals(List.of("CD"), node(tree, "1,000").posReadings());
    assertTrue(node(tree, "water").posReadings().contains("NN"), node(tree, "water").toString());
    // No reading anywhere carries a suffix after "NN:".
    assertTrue(StreamEx.of(tree.nodes()).flatCollection(Node::posReadings).noneMatch(p -> p.startsWith("NN:")));
    // the synthesizer still finds uncountable singulars by their "NN"
    assertEquals(List.of("water"), toolkit.treeSupport().synthesize("waters", "water", "NNS", "NN"));
  }

  @Test
  void wordSeparationSplitsPhrasalVerbWrittenAsOneWord() {
    // "backup" written as one word, used as a verb after "should".
    Tree tree = parse("You should backup the database.");
    assertTrue(WordSeparation.pattern().matches(node(tree, "backup")));
    Rule rule = StreamEx.of(toolkit.publishedRules()).findFirst(r -> r.id.equals("Spelling.WORD_SEPARATION")).orElseThrow();
    List<RuleMatch> matches = rule.match(tree).matches();
    // Exactly one match is found in the sentence, and its fixes are applied to the whole text.
    assertEquals(1, matches.size(), matches.toString());
    assertEquals(List.of("You should back up the database."),
                 StreamEx.of(matches.getFirst().problemFixes()).map(f -> apply(f, tree.text())).toList());
  }

  @Test
  void structuralWrapperBreaksAfterCommasAndBeforeClauses() {
    // Expected breaks come after each comma and before the "because" clause.
    Tree tree = parse("Yesterday, I wrote to Anna, who lives in Berlin, because I missed her.");
    List<Integer> breaks = Objects.requireNonNull(toolkit.getStructuralWrapper()).lineBreakOffsets(root(tree));
    // The offsets are where each new line starts. Adding 0 and the text length, then pairing
    // neighbours, gives the lines; for example, "Yesterday, " is 11 characters, so the first
    // offset is 11.
    assertEquals(List.of("Yesterday, ", "I wrote to Anna, ", "who lives in Berlin, ", "because I missed her."),
                 StreamEx.of(breaks).prepend(0).append(tree.text().length()).pairMap((a, b) -> tree.text().substring(a, b)).toList());
    Tree simple = parse("He is a doctor.");
    // A sentence with no commas or subordinate clauses gets no breaks.
    assertEquals(List.of(), toolkit.getStructuralWrapper().lineBreakOffsets(root(simple)));
  }

  /**
   * Applies only the Change parts; Context and Skip parts are ignored. Changes are applied from
   * the latest start to the earliest, so a replacement that alters the length doesn't shift the
   * offsets of changes not yet applied. This assumes the ranges don't overlap.
   */
  static String apply(ProblemFix fix, String text) {
    StringBuilder result = new StringBuilder(text);
    StreamEx.of(fix.getParts()).select(ProblemFix.Part.Change.class).reverseSorted(Comparator.comparingInt(c -> c.getRange().getStart()))
      .forEach(c -> result.replace(c.getRange().getStart(), c.getRange().getEndExclusive(), c.getText()));
    return result.toString();
  }
}
