package ai.grazie.rules.ru;

import ai.grazie.rules.tree.NodePattern;

/**
 * Semantic word classes used by the Russian rules.
 */
class SemanticRules {
  /**
   * Joined into the first alternative of the regex, so the prefixes combine only with "метр" (e.g.
   * "километр"), not with the other units.
   */
  private static final String unitPrefix = "нано|микро|милли|санти|деци|дека|гекто|кило|мега";

  /** Units of length, e.g. "метр", "километр", "дюйм". */
  static final NodePattern lengthUnit = NodePattern.N.lemma(
    "(" + unitPrefix + ")?метр|дюйм|фут|ярд|миля|верста|аршин|вершок|сажень|пядь|локоть|парсек|ангстрем");
}
