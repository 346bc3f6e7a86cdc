package ai.grazie.rules.de;

import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import org.jspecify.annotations.NullMarked;
import org.languagetool.Language;

/**
 * The German tree support: distrusts parses broken by soft hyphens ({@link GermanCrazyParseDetector})
 * and removes the readings that contradict the tree ({@link GermanTreeDisambiguator}).
 */
@NullMarked
public class GermanTreeSupport extends TreeSupport {
  public GermanTreeSupport(Language language) {
    super(language);
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return GermanCrazyParseDetector.INSTANCE;
  }

  @Override
  public Tree disambiguateWithParameters(Tree tree) {
    return new GermanTreeDisambiguator(super.disambiguateWithParameters(tree)).disambiguateByTree();
  }
}
