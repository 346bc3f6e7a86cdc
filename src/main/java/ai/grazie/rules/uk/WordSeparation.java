package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

/**
 * Words written apart that are spelled with a hyphen: indefinite pronouns («будь-який», «що-небудь»)
 * and adverbs with «по-» («по-українськи», «по-новому»).
 */
class WordSeparation {
  private static final String MSG = "Пишеться через дефіс: «%s»";

  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Spelling.WORD_SEPARATION",
      "Написання разом, окремо чи через дефіс",
      "Неозначені займенники з частками «будь-», «казна-», «хтозна-», «бозна-», «-небудь» і прислівники з «по-» пишуться через дефіс.",
      null,
      () -> NodePattern.or(indefinitePronouns(), poAdverbs()),
      new Example("Візьміть <b>будь який</b> зошит.", "Візьміть <b>будь-який</b> зошит."),
      new Example("Чи знає <b>хто небудь</b> відповідь?", "Чи знає <b>хто-небудь</b> відповідь?"),
      new Example("Говоріть <b>по українськи</b>.", "Говоріть <b>по-українськи</b>.")
    );
  }

  /**
   * «будь який», «казна що», «хто небудь»: a pronoun with its particle, when the tagger knows the
   * hyphenated word as an indefinite pronoun (so «будь ласка» stays apart).
   */
  private static NodePattern indefinitePronouns() {
    return NodePattern.or(
      NodePattern.N.form("будь|казна|хтозна|бозна").directlyBefore(NodePattern.N.pos(".*&pron.*")),
      NodePattern.N.pos(".*&pron.*").directlyBefore(NodePattern.N.form("небудь"))
    ).and(hyphenateWithNext(".*&pron:ind.*"));
  }

  /**
   * «по українськи», «по новому»: «по» before a word that doesn't modify a following noun (unlike
   * «по новому мосту»), when the tagger knows the hyphenated word as an adverb.
   */
  private static NodePattern poAdverbs() {
    NodePattern adverbPart = NodePattern.N.form(".*(ськ|цьк|зьк)и|.*(ому|єму)")
      .noHeadRelation("amod|det")
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("noun.*")));
    return NodePattern.N.form("по").directlyBefore(adverbPart).and(hyphenateWithNext("adv.*"));
  }

  /**
   * Joins the node with the next one by a hyphen when they are separated by whitespace only and the
   * joined word has a reading of the given part of speech.
   */
  private static NodePattern hyphenateWithNext(String posOfJoined) {
    return NodePattern.N.spaceAfter().and((node, match) -> {
      Node next = node.nextNode();
      if (next == null) return null;
      String joined = node.form() + "-" + next.form();
      if (!node.tree().treeSupport().tagToken(joined.toLowerCase()).hasPos(posOfJoined)) return null;
      return match.withCorrector(NodeCorrector.replaceNodes(node, next, joined)).withMessage(MSG.formatted(joined));
    });
  }
}
