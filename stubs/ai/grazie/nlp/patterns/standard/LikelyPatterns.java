// Stand-in for the maker's pattern library, which can't be had: patterns for text that is likely
// not prose, with the ones that the rules call.
package ai.grazie.nlp.patterns.standard;

import ai.grazie.nlp.patterns.RegexPattern;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class LikelyPatterns {
  private LikelyPatterns() {
  }

  private static final String urlChar = "[^\\s<>\"'`{}|\\\\^]";
  /** The last character of a URL: not a punctuation mark that more likely ends the sentence. */
  private static final String urlEnd = "[^\\s<>\"'`{}|\\\\^.,;:!?)\\]]";
  private static final String tld =
    "com|org|net|edu|gov|mil|int|info|biz|io|ai|app|dev|co|me|tv|ly|eu|us|uk|de|at|ch|fr|it|es|nl|be|pl|cz|se|no|fi|dk|ru|ua|ca|au|jp|cn|in|br";

  /**
   * URLs: with a scheme ("https://example.com/a?b=c"), starting with "www." or a lowercase host name
   * with a common top-level domain ("example.com/path"). A final dot, comma, bracket etc. is left out.
   */
  public static final RegexPattern IsURL = new RegexPattern(
    "(?:(?i:https?|ftps?|file)://|(?i:www)\\.)" + "(?:" + urlChar + "*" + urlEnd + ")" +
    "|(?<![\\w@.-])(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+(?:" + tld + ")(?::[0-9]{1,5})?" +
    "(?:/(?:" + urlChar + "*" + urlEnd + ")?)?(?![\\w@-])"
  );

  private static final String cellRange = "\\$?[A-Z]{1,3}\\$?[0-9]{1,7}(?::\\$?[A-Z]{1,3}\\$?[0-9]{1,7})?";
  private static final String function = "[A-Z][A-Z0-9]*(?:\\.[A-Z0-9]+)*\\([^()\\n]*(?:\\([^()\\n]*\\)[^()\\n]*)*\\)";
  private static final String operand = "(?:" + function + "|" + cellRange + "|[0-9]+(?:\\.[0-9]+)?%?|\"[^\"\\n]*\")";

  /**
   * Spreadsheet formulas: "=" and a function call or a cell reference, then maybe more operands,
   * as in "=SUM(A1:A10)", "=IF(B2>0, \"yes\", \"no\")" or "=A1*$B$2+1".
   */
  public static final RegexPattern IsExcelFormula = new RegexPattern(
    "(?<![=!<>])= ?(?:" + function + "|" + cellRange + ")(?: ?(?:[-+*/^&]|[<>]=?|<>|=) ?" + operand + ")*"
  );
}
