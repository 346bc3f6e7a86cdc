package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * An apostrophe before the "s" of a plural or a genitive ("Auto's", "Andrea's") or of a fused preposition ("auf's"),
 * where German writes none. After verbs and pronouns ("geht's", "wie's") the apostrophe stands for "es" and is kept.
 */
final class WrongApostrophe {
  private WrongApostrophe() {
  }

  /** A word that takes an "s" ending without an apostrophe: a noun, a name, an unknown word or a preposition */
  private static final NodePattern sTakingWord = NodePattern.or(
    N.pos("SUB.*|EIG.*").noPos("VER.*|PRO.*|KON.*"),
    N.noPos().formCaseSensitive("\\p{Lu}\\p{L}+"),
    N.form("auf|an|durch|für|hinter|über|um|unter|vor")
  ).noForm(".*[sßxz]")
    // official names like "McDonald's"
    .noLabel("ORGANIZATION|PRODUCT|MISC").andNot(N.formCaseSensitive(".*\\p{Ll}\\p{Lu}.*"));

  private static NodePattern apostropheS() {
    return NodePattern.or(
      N.form("['’`´]s").noSpaceBefore(),
      GermanTreePatterns.apos.noSpaceBefore().noSpaceAfter().directlyBefore(N.form("s").noSpaceBefore())
    ).directlyAfter(sTakingWord.markAs("Word"))
      .and((apos, match) -> {
        Node word = match.getMarkedNode("Word");
        // The report ends at the "'s" token, or at the separate "s" token after the apostrophe.
        Node end = apos.form().length() > 1 ? apos : apos.neighbor(1);
        // Only the first character, the apostrophe itself, is removed: "Auto's" becomes "Autos".
        return match.withReportedRange(word.startOffset(), end.endOffset(), apos.tree())
          .withCorrector(NodeCorrector.rawReplace(apos.startOffset(), apos.startOffset() + 1, ""));
      });
  }

  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.WRONG_APOSTROPHE", "Falscher Apostroph",
      "Vor dem „s“ des Plurals und des Genitivs steht im Deutschen kein Apostroph.",
      "https://www.duden.de/sprachwissen/sprachratgeber/Apostroph",
      () -> apostropheS().message("Hier steht kein Apostroph"),
      new Example("Wir verkaufen gebrauchte <b>Auto's</b>.", "Wir verkaufen gebrauchte <b>Autos</b>."));
  }
}
