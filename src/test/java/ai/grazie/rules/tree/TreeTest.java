/*
 * Tests Tree and NodePattern on flat trees built with the en-US LanguageTool tagger and no parser:
 * one node per token, the first labelled "root", words "flat_dep" and punctuation "punct". Pattern
 * tests combine regex matches on form, lemma and tag with or, andNot, neighbour conditions and
 * form sequences. Further tests check tag synthesis and that a serialized tree reads back equal to
 * the original.
 */
package ai.grazie.rules.tree;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.store.ByteBuffersDataOutput;
import org.junit.jupiter.api.Test;
import org.languagetool.Languages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TreeTest {
  /**
   * One tagger-backed tree support shared by all tests.
   */
  static final TreeSupport english = new TreeSupport(Languages.getLanguageForShortCode("en-US"));

  @Test
  void flatTreeHasTaggerReadingsAndPatternsMatchTheirNode() {
    Tree tree = Tree.createFlatTree(english, "The cat sleeps.");
    assertEquals(List.of("The", "cat", "sleeps", "."), tree.nodes().stream().map(Node::form).toList());
    Node cat = tree.nodes().get(1);
    assertTrue(cat.posReadings().contains("NN"), cat.toString());
    assertEquals(List.of("root", "flat_dep", "flat_dep", "punct"), tree.nodes().stream().map(Node::headRelation).toList());

    // form and pos take regular expressions, so "NN.*" matches the plain NN reading.
    NodePattern pattern = NodePattern.N.form("cat").pos("NN.*");
    assertEquals(List.of(cat), tree.nodes().stream().filter(pattern::matches).toList());
    assertEquals(List.of(), tree.nodes().stream().filter(NodePattern.N.form("cat").pos("JJ.*")::matches).toList());
  }

  static List<String> matching(Tree tree, NodePattern pattern) {
    return tree.nodes().stream().filter(pattern::matches).map(Node::form).toList();
  }

  @Test
  void disjunctionsNegationsAndNeighbours() {
    Tree tree = Tree.createFlatTree(english, "Dogs and cats chase the mice near a horse.");
    NodePattern animals = NodePattern.or(NodePattern.N.form("dogs?"), NodePattern.N.form("cats?"), NodePattern.N.form("mice|mouse"),
                                         NodePattern.N.form("birds?"), NodePattern.N.lemma("horse"));
    // "dogs?" matches "Dogs", so form matching ignores case here, while "horse" matches through
    // its lemma.
    assertEquals(List.of("Dogs", "cats", "mice", "horse"), matching(tree, animals));
    assertEquals(List.of("cats", "mice", "horse"), matching(tree, animals.andNot(NodePattern.N.capitalized())));
    // Offset -1 tests the node just before: only "cats" follows "and".
    assertEquals(List.of("cats"), matching(tree, animals.withNeighbor(-1, NodePattern.N.form("and"))));
    assertEquals(List.of("Dogs"), matching(tree, animals.withNeighbor(1, NodePattern.N.form("and"))));
    // "Dogs" matches the form but is the first node, so there is nothing at -1 for even the
    // match-all pattern N.
    assertEquals(List.of(), matching(tree, NodePattern.N.form("dogs").withNeighbor(-1, NodePattern.N)));
    // The index 1 selects the second word of the sequence, "the", in its place between "chase" and
    // "mice".
    assertEquals(List.of("the"), matching(tree, NodePattern.N.inFormSequence(1, "chase", "the", "mice")));
  }

  @Test
  void synthesisReplacesTheWholeMatchedTag() {
    // "V|VBD" fully matches VBD only through its second alternative; the first one matches just a prefix
    assertEquals(List.of("walking"), english.synthesize("walked", "walk", "V|VBD", "VBG"));
  }

  @Test
  void serializedTreeReadsBackEqual() throws IOException {
    Tree tree = Tree.createFlatTree(english, "Colorless green ideas sleep furiously.");
    ByteBuffersDataOutput out = new ByteBuffersDataOutput();
    tree.serialize(out);
    // Reading back needs the tree support and the text again, along with the bytes.
    Tree read = Tree.deserialize(out.toDataInput(), english, tree.text());
    assertEquals(tree.nodes().size(), read.nodes().size());
    for (int i = 0; i < tree.nodes().size(); i++) {
      // Per-node token readings are compared first, so a failure points at the node that differs,
      // before the whole-tree equality check.
      assertEquals(tree.nodes().get(i).tokenReadings(), read.nodes().get(i).tokenReadings());
    }
    assertEquals(tree, read);
  }
}
