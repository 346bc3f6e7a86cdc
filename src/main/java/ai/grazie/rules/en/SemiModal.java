package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Verbs that may act as modals, taking a bare infinitive and no "-s" or "do"-support: "he need not go", "need I say more?".
 */
final class SemiModal {
  private SemiModal() {}

  /**
   * "need" used as a modal: negated without "do" ("need not", "needn't", "need hardly"), inverted in a question
   * ("Need I say more?"), or with a bare "do" ("all you need do is").
   */
  static final NodePattern possiblyModalNeed = NodePattern.or(
    N.form("needn['’`‘]?t?"),
    N.form("need").andOr(
      N.directlyBefore(N.form("not|n['’`‘]t|never|only|hardly|scarcely|but")),
      CommonPatterns.firstWord.directlyBefore(N.pos("PRP|NNP|DT")),
      N.directlyBefore(N.form("do|say|worry|fear|ask|mention|explain"))
    )
  );
}
