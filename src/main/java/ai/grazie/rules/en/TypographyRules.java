/*
 * Builds English typography checks as node patterns over a parsed sentence tree. One pattern finds
 * straight apostrophes in verb contractions, possessives, "let's", "o'clock" and "n't" and
 * rewrites them to a curly apostrophe with auto-fix enabled. The other finds long plain integers
 * outside address, coordinate, hyphenated or document-number contexts and proposes a digit-grouped
 * form whose separator comes from the tree's number-formatting parameter.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.or;

class TypographyRules {
  private static final String USE_SMART_APOSTROPHE = "Use a smart apostrophe";
  static final String NBSP_IBAN = "For better readability, split the IBAN by non-breaking spaces after every fourth character";
  private static final String NUMBER_GROUPING =
    "Consider dividing the number into groups of three digits for better readability";
  static final String NBSP_NUMBER_UNIT = "There should be a space between the number and the unit of measurement";

  /**
   * The optional step adds a token written directly before the apostrophe to the report, so "don"
   * + "'t" is corrected as one span; the greedy regex swaps the last straight apostrophe, e.g.
   * "'s" becomes "’s".
   */
  static NodePattern smartApostrophe() {
    return or(
      N.form("'.+").noSpaceBefore().withHeadRelation("cop|aux|aux:pass"),
      N.form("'s?").noSpaceBefore().withHead("case", N.noHeadRelation("cop|aux|aux:pass")),
      N.inFormSequence(1, "let", "'s").noSpaceBefore(),
      N.form("o'clock|n't")
    ).includeIntoReport()
      .andOptionally(N.noSpaceBefore().directlyAfter(N.includeIntoReport()))
      .correct(NodeCorrector.regexReplace("(.*)'(.*)", "$1\u2019$2").batchCapable(
          "UseSmartApostrophe"))
      .message(USE_SMART_APOSTROPHE)
      .and((node, match) -> match.enableAutoFix());
  }

  static NodePattern numberFormatting() {
    // No leading zero and at least five digits: "12345" matches, while "1234" and "01234" do not.
    NodePattern number = N.form("[1-9]\\d{4,}");
    NodePattern possiblyAddress = or(N.withHeadRelation("list|fixed|<unk>|obl:tmod"),
                                     possiblySkipDown("appos", N.label("GEO_POLITICAL_ENTITY|LOCATION|MISC")));
    NodePattern documentName = N.form("no|number|data|sample|passport|document|certificate|registration");
    NodePattern possiblyDocumentNumber = or(N.inPhrase(documentName), ROOT.withDependent("nsubj", documentName));
    // Numbers that are direct objects are skipped, and each later exclusion drops a context where
    // the digits are likely an identifier rather than a quantity, such as "12345 N" before a
    // compass letter or a number joined by a hyphen with no spaces.
    return number.noHeadRelation("obj")
      .andNot(or(N.withHead(possiblyAddress),
                 possiblySkipDown(".*", possiblyAddress),
                 N.inSentenceWith(Semantics.addressWord)))
      .andNot(N.directlyBefore(N.formCaseSensitive("[NSEW]")))
      .andNot(skipConjUp(N.withHead("appos|parataxis", or(N.pos("NNP"), N.noPos(),
                                                          N.withHeadRelation("parataxis")))))
      .andNot(N.withHeadRelation("nummod|nmod").noDependents("case").afterHead())
      .andNot(N.withHeadRelation("appos").directlyAfterHead())
      .andNot(N.directlyBefore(CommonPatterns.noSpaceHyphen))
      .andNot(N.directlyAfter(CommonPatterns.noSpaceHyphen))
      .andNot(possiblyDocumentNumber)
      .and((node, match) -> {
        // Group separator depends on the configured number formatting style
        String formattingParameter = EnglishParameters.NUMBER_FORMATTING.getValue(node.tree());
        // The pattern sets groups of three digits.
        DecimalFormat df = new DecimalFormat("#,###");
        // Only the grouping separator is overridden; any other symbol comes from the root
        // locale, so the digits stay ASCII.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        // "narrowNbsp" yields U+202F as separator; any other value yields a comma, e.g. "1234567"
        // becomes "1,234,567".
        symbols.setGroupingSeparator(formattingParameter.equals("narrowNbsp") ? '\u202F' : ',');
        df.setDecimalFormatSymbols(symbols);
        // BigInteger parses numbers of any length, and the form regex guarantees digits only.
        BigInteger numberParsed = new BigInteger(node.form());
        String formatted = df.format(numberParsed);
        return match.withCorrector(NodeCorrector.replace(node, formatted));
      })
      .message(NUMBER_GROUPING);
  }
}
