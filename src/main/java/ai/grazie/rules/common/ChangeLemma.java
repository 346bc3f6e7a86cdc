package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

/**
 * Replaces a word with the form of another lemma that has the same grammatical features (POS tags),
 * e.g. "said" with lemma "deny" gives "denied".
 */
public class ChangeLemma implements NodeCorrector.Relative {
  private final String lemma;
  private final BiFunction<Node, List<String>, Stream<PosMapping>> posMapping;

  private ChangeLemma(String lemma, BiFunction<Node, List<String>, Stream<PosMapping>> posMapping) {
    this.lemma = lemma;
    this.posMapping = posMapping;
  }

  /** Change the anchor's lemma to the given one, keeping each of its POS tags */
  public static ChangeLemma to(String newLemma) {
    // Identity mapping: each POS tag maps to itself.
    return new ChangeLemma(newLemma, (node, tags) -> tags.stream().map(PosMapping::new));
  }

  /**
   * @param mapping for the node and its POS tags, gives which tags the new forms should have; null mappings are skipped
   */
  public ChangeLemma withPos(BiFunction<Node, List<String>, Stream<PosMapping>> mapping) {
    // Keeps the lemma and replaces only the mapping, in a new instance; this one is unchanged.
    return new ChangeLemma(lemma, mapping);
  }

  @Override
  public NodeCorrector eval(NodeMatch match) {
    return corrector(match.anchor());
  }

  /** Replaces the node with the new lemma's forms having the mapped POS tags */
  public NodeCorrector corrector(Node node) {
    TreeSupport support = node.tree().treeSupport();
    // Mappings are deduplicated before synthesis, and forms after it, since different tags may
    // give the same word; quoting passes the tags as literal text where a regex and a replacement
    // string are expected.
    List<String> forms = StreamEx.of(posMapping.apply(node, node.posReadings()))
      .filter(Objects::nonNull)
      .distinct()
      .flatCollection(m -> support.synthesize(node.form(), lemma, Pattern.quote(m.src()), Matcher.quoteReplacement(m.target())))
      .distinct()
      .toList();
    return NodeCorrector.replace(node, forms);
  }

  @Override
  public String toString() {
    return "ChangeLemma(" + lemma + ")";
  }

  /**
   * A POS tag of the original word and the tag of the new lemma's form replacing it
   */
  public record PosMapping(String src, String target) {
    /** The new form has the same tag as the original one */
    public PosMapping(String src) {
      this(src, src);
    }
  }
}
