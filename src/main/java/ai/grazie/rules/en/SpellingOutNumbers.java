/*
 * Builds the English tree patterns that suggest writing digit numerals as words, with the
 * thresholds taken from the SPELL_OUT_NUMERALS parameter. generalPattern joins the cardinal,
 * ordinal and run-on patterns, while the sentence-start and large-round-number patterns are
 * exposed on their own. Each pattern first picks a candidate token by its form and marks it. It
 * then narrows the match by syntactic position and rules out contexts such as measurements, dates,
 * labels, ranges and bigger numbers nearby. Last, a custom matcher parses the form and attaches a
 * replacement corrector; a form that does not parse or cannot be spelled out yields no match.
 * Shared static patterns such as numberTooBigToSpellOut, measurements and prohibitedInSentence
 * keep these exclusions consistent across the patterns.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.highlightPlusOneChar;
import static ai.grazie.rules.common.CommonPatterns.inAllCapitalizedSentence;
import static ai.grazie.rules.common.CommonPatterns.inParentheses;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.parenthesis;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.DateChecker.year;
import static ai.grazie.rules.en.EnglishTreePatterns.anyPercent;
import static ai.grazie.rules.en.Semantics.addressWord;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;

/**
 * Patterns suggesting to write numbers in words, depending on the configured numeral style.
 */
class SpellingOutNumbers {

  /**
   * The cardinal and ordinal patterns use this message; the other messages go with the
   * sentence-start, round-number and run-on patterns.
   */
  private static final String SPELL_OUT_NUMBER_MSG = "Consider spelling out the number";
  private static final String SPELL_OUT_START_SMALL_NUMBER = "Consider spelling out the number at the beginning of the sentence";
  private static final String SPELL_OUT_START_LARGE_NUMBER = "Consider rewording the sentence or spelling out the number";
  private static final String SPELL_OUT_LARGE_ROUND_NUMBER_MSG = "Consider using words for large round numbers for better readability";
  private static final String SPELL_OUT_RUN_ON_NUMBERS_MSG =
    "Writing one of the two numbers in words can enhance readability";

  /**
   * Indexed directly by value, so positions 0 to 19 hold the words for 0 to 19.
   */
  private static final String[] singleWordSmallNumbers = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
    "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
  /**
   * Indexed by tens digit minus two: 20 maps to index 0 and 90 to index 7.
   */
  private static final String[] tens = {"twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
  /**
   * Parallel to singleWordSmallNumbers, indexed directly by the value 0 to 19.
   */
  private static final String[] singleWordSmallOrdinalNumbers = {"zeroth", "first", "second", "third", "fourth", "fifth", "sixth", "seventh",
    "eighth", "ninth", "tenth", "eleventh", "twelfth", "thirteenth", "fourteenth", "fifteenth", "sixteenth", "seventeenth", "eighteenth",
    "nineteenth"};
  /**
   * Parallel to tens and indexed the same way, used only for exact multiples of ten such as 40,
   * which gives "fortieth".
   */
  private static final String[] tensOrdinal =
    {"twentieth", "thirtieth", "fortieth", "fiftieth", "sixtieth", "seventieth", "eightieth", "ninetieth"};
  /**
   * Each word carries a leading space so it can be appended straight after digits or words, as in
   * "3" + " million". The keys must equal the bases that largeRoundNumbers passes in.
   */
  private static final Map<Long, String> largeRoundNumbers =
    Map.of(1000L, " thousand", 1000000L, " million", 1000000000L, " billion");

  /**
   * Serves both to strip the suffix before parsing and to build the ordinal form regexes;
   * replaceAll removes every occurrence, not only a trailing one.
   */
  static final String ordinalEnding = "(st|nd|rd|th)";

  // units of measurement and their abbreviations
  private static final NodePattern uomOrAbbr = N.form(
    "(foot|inch|mile|ounce|pound|degree|gallon)|" +
    "(kilo|deci|centi|milli|nano)?(meter|metre|liter|litre|gram(me)?|hertz|watt)|" +
    "(mega|giga)?(tonne|pixel|hertz|watt)|" +
    "((da|[QRYZEPTGMkhdcmμnf])?" +
    "(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mp[gh]|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy])");

  /**
   * Any one of the three alternatives matching is enough.
   */
  static NodePattern generalPattern() {
    return NodePattern.or(spellingOutNumbers(), spellingOutOrdinalNumbers(), spellingOutRunOnNumbers());
  }

  /**
   * For 23, last is 3 and the tens word is unused, so the result is "twenty" + "-" + "third". For
   * 40, the result is tensOrdinal[2], "fortieth". Values of 100 or more, and negative values,
   * return null, which the caller treats as no suggestion.
   */
  private static @Nullable String spellOutOrdinalBelowHundred(int number) {
    if (number < 0) return null;
    if (number < 20) return singleWordSmallOrdinalNumbers[number];
    if (number < 100) {
      int last = number % 10;
      String first = tens[number / 10 - 2];
      return last == 0 ? tensOrdinal[number / 10 - 2] : first + "-" + singleWordSmallOrdinalNumbers[last];
    }
    return null;
  }

  /**
   * For 47, the tens word is tens[2], "forty", and the unit word is "seven", giving "forty-seven".
   * For 60 the result is just "sixty". Values outside 0 to 99 give null.
   */
  private static @Nullable String spellOutBelowHundred(int number) {
    if (number < 0) return null;
    if (number < 20) return singleWordSmallNumbers[number];
    if (number < 100) {
      String first = tens[number / 10 - 2];
      int last = number % 10;
      return last == 0 ? first : first + "-" + singleWordSmallNumbers[last];
    }
    return null;
  }

  /**
   * Spells the hundreds digit and the last two digits. For inputs of 1000 or more, hundreds is
   * reduced modulo 10 so only the hundreds digit of the larger number is used: 12,345 gives "three
   * hundred forty-five". When both parts are zero, as for 5000, it returns an empty string, so
   * spellOut appends nothing after " thousand ".
   */
  private static @Nullable String spellOutBelowThousand(int number) {
    int last = number % 100;
    int hundreds = number / 100;
    if (number >= 1000) hundreds %= 10;
    if (hundreds == 0 && last == 0) return "";
    String hundredsSpelledOut = singleWordSmallNumbers[hundreds] + " hundred";
    return (hundreds == 0)
           ? spellOutBelowHundred(last)
           : (last == 0)
             ? hundredsSpelledOut
             : hundredsSpelledOut + " " + spellOutBelowHundred(last);
  }

  /**
   * Handles 0 to 99,999 and returns null for 100,000 or more and for negative values. For 21,500,
   * thousands is 21, which gives "twenty-one" + " thousand " + "five hundred".
   */
  private static @Nullable String spellOut(int number) {
    if (number < 100) return spellOutBelowHundred(number);
    if (number < 1000) return spellOutBelowThousand(number);
    if (number < 100_000) {
      int thousands = number / 1000;
      return spellOutBelowHundred(thousands) + " thousand " + spellOutBelowThousand(number);
    }
    return null;
  }

  /**
   * Produces a one-decimal form only when the number is a whole multiple of a tenth of the base:
   * 1,500,000 with base 1,000,000 gives "1.5 million", while 1,250,000 returns null. The separator
   * is forced to '.' and the digits come from the root locale, so the default locale changes neither.
   */
  private static String mixedNumeral(long number, long base, String baseWord) {
    // The bases passed in are 1000, one million and one billion, so base / 10 is never zero.
    if (number % (base / 10) == 0) {
      double decimal = (double)number / base;
      DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
      symbols.setDecimalSeparator('.');
      // The "#.#" pattern shows at most one fractional digit and drops it when it is zero. Because
      // of the tenth check above, the shown digit is exact: 7,200,000 over 1,000,000 prints "7.2".
      return new DecimalFormat("#.#", symbols).format(decimal) + baseWord;
    }
    return null;
  }

  /**
   * matches() needs a full match, so spellOutDouble holds only for "single+double+large", and
   * spellOutSingle only for an empty value or "single+large"; a plain "single" sets neither. With
   * exact multiples, 3,000,000 gives "three million" under either flag, 45,000,000 gives
   * "forty-five million" only under the double setting, and 450,000,000 stays "450 million". Any
   * other value goes to mixedNumeral, so 250,500 with base 1000 gives "250.5 thousand", and a
   * value with no one-decimal form gives null.
   */
  private static String largeRoundNumberToWord(long number, long base, String spellOutParameter) {
    boolean spellOutDouble = spellOutParameter.matches("single\\+double\\+large");
    boolean spellOutSingle = spellOutParameter.matches("|single\\+large");
    String baseWord = largeRoundNumbers.get(base);
    long units = number / base;
    if (number % base == 0) {
      if (number < 10 * base && (spellOutDouble || spellOutSingle)) return singleWordSmallNumbers[(int)units] + baseWord;
      if (number < 100 * base && spellOutDouble) return spellOutBelowHundred((int)units) + baseWord;
      return (units) + baseWord;
    }
    return mixedNumeral(number, base, baseWord);
  }

  /**
   * Picks the base by magnitude so that the unit count stays below 1000: 7,200,000 uses the
   * million base. Values of one trillion or more return null.
   */
  private static @Nullable String largeRoundNumbers(long number, String spellOutParameter) {
    if (number < 1_000_000) return largeRoundNumberToWord(number, 1000, spellOutParameter);
    if (number < 1_000_000_000) return largeRoundNumberToWord(number, 1_000_000, spellOutParameter);
    if (number < 1_000_000_000_000L) return largeRoundNumberToWord(number, 1_000_000_000, spellOutParameter);
    return null; // larger
  }

  /**
   * Strips the suffix and parses what is left, so "21st" becomes 21 and then "twenty-first".
   * Leftover non-digits or int overflow raise NumberFormatException, which means no match.
   * Correctors share the batch id "SpellOutOrdinalNumber".
   */
  private static NodePattern spellOutOrdinalNumber() {
    return custom((node, match) -> {
      String number = node.form().replaceAll(ordinalEnding, "");
      try {
        String spelled = spellOutOrdinalBelowHundred(Integer.parseInt(number));
        return (spelled == null) ? null : match.withCorrector(replace(node, spelled).batchCapable("SpellOutOrdinalNumber"));
      }
      catch (NumberFormatException e) {
        return null; // number too large, no spellout
      }
    });
  }

  /**
   * Parses the whole form, so forms with separators such as "1,000" fail to parse and give no
   * match. A null batchId gives a plain replacement, and any other value makes the correction
   * batch-capable under that id.
   */
  private static NodePattern spellOutNumber(@Nullable String batchId) {
    return custom((node, match) -> {
      try {
        String spelled = spellOut(Integer.parseInt(node.form()));
        return (spelled == null)
               ? null
               : match.withCorrector(
                 batchId == null ? replace(node, spelled) : replace(node, spelled).batchCapable(batchId));
      }
      catch (NumberFormatException e) {
        return null; // number too large, no spellout
      }
    });
  }

  /**
   * Reads the numeral style from the node's tree and drops commas, so "1,200,000" parses as
   * 1200000. Only values from 100,000 up to one trillion that are multiples of 100 are handled.
   * When the result starts with "one ", such as "one million", two alternatives are offered, "one
   * million" and "a million", and that corrector is not made batch-capable.
   */
  private static NodePattern spellOutRoundNumber(@NotNull String batchId) {
    return custom((node, match) -> {
      String spellOutParameter = EnglishParameters.SPELL_OUT_NUMERALS.getValue(node.tree());
      String numberForm = node.form().replaceAll(",", "");
      try {
        long number = Long.parseLong(numberForm);
        if (100_000 <= number && number < 1_000_000_000_000L && number % 100 == 0) {
          String spelled = largeRoundNumbers(number, spellOutParameter);
          if (spelled == null) return null;
          if (spelled.startsWith("one ")) {
            return match.withCorrector(
              replace(node, List.of(spelled, "a " + spelled.substring(4))));
          }
          return match.withCorrector(replace(node, spelled).batchCapable(batchId));
        }
        return null; // number outside supported range
      }
      catch (NumberFormatException e) {
        return null; // number too large, no spellout
      }
    });
  }

  /**
   * Shared by the sentence-start, cardinal and ordinal patterns to keep month names and
   * month-related numbers out.
   */
  private static final NodePattern month = EnglishDateChecker.INSTANCE.month;

  /**
   * Each alternative pairs a form with its message, and all three share one batch id. Because
   * spellOut returns null from 100,000 up, larger numbers never match. The candidate must be the
   * first token and be followed by a space. It must not be a subject, carry number dependents, sit
   * under a month, precede punctuation, a capitalized word, a unit abbreviation or a time-of-day
   * marker, or be a year with a non-plural head or any dependent. It must also not appear in an
   * all-caps sentence or in a sentence that contains a prohibitedInSentence match.
   */
  static NodePattern spellingOutNumbersSentStart() {
    String batchId = "SpellOutSentenceStartNumber";
    return NodePattern.or(
        N.form("[1-9]")
          .and(spellOutNumber(batchId))
          .and(highlightPlusOneChar)
          .message(SPELL_OUT_START_SMALL_NUMBER),
        N.form("[1-9]\\d")
          .and(spellOutNumber(batchId))
          .message(SPELL_OUT_START_SMALL_NUMBER),
        N.form("[1-9]\\d+")
          .and(spellOutNumber(batchId))
          .message(SPELL_OUT_START_LARGE_NUMBER)
      )
      .and(firstToken)
      .spaceAfter()
      .andNot(NodePattern.or(
        N.withHead(Semantics.actionWithNumbers),
        N.withDependent("acl.*", Semantics.actionWithNumbers)
      ))
      .noHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")
      .noDependents("nmod", possiblySkipDown("nummod", withNumberLikeForm))
      .andNot(N.withHead(month))
      .andNot(N.directlyBefore(NodePattern.or(PUNCT,
                                              capitalizedMiddle,
                                              N.form(
                                                "((da|[QRYZEPTGMkhdcmμnf])?" +
                                                "(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|" +
                                                "rad|grad|pt|mp[gh]|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy])" +
                                                "|pm|am|a\\.m\\.?|p\\.m\\.?|o['’`‘]clock"
                                              ))))
      .andNot(year.andOr(N.withHead(N.noPos("NNS")),
                          N.withDependent(".*")))
      .andNot(CommonPatterns.inAllCapitalizedSentence)
      .andNot(prohibitedInSentence)
      .andNot(N.inSentenceWith(prohibitedInSentence));
  }

  /**
   * Matches forms like "3.5", ".5" and ",5", whatever the numeral style.
   */
  private static final NodePattern decimalNumber = N.form("\\d*[.,]\\d+");
  /**
   * Exactly two digits, with no sign or separator.
   */
  private static final NodePattern twoDigitNumber = N.form("\\d{2}");
  /**
   * Years are left out so that a nearby year does not count as a number too big to spell out.
   */
  private static final NodePattern threePlusDigitNumber = N.form("\\d{3,}").andNot(DateChecker.year);

  /**
   * Decides which numbers remain digits under the current style. With "single+double+large", only
   * decimals and numbers of three or more digits count. With an empty value, "single" or
   * "single+large", two-digit numbers count too. Other patterns use this to spot such numbers near
   * a candidate.
   */
  private static final NodePattern numberTooBigToSpellOut = NodePattern.or(
    EnglishParameters.SPELL_OUT_NUMERALS.withValue("single\\+double\\+large")
      .andOr(decimalNumber, threePlusDigitNumber),
    EnglishParameters.SPELL_OUT_NUMERALS.withValue("|single(\\+large)?")
      .andOr(decimalNumber, twoDigitNumber, threePlusDigitNumber)
  );

  /**
   * A nummod number outside parentheses that is followed by a parenthesized nummod sibling or has
   * a parenthesized appositive, as in "3200 (3500)".
   */
  private static final NodePattern followedByNumberInParentheses = N.withHeadRelation("nummod")
    .andNot(inParentheses)
    .andOr(N.withNextSibling(inParentheses.withHeadRelation("nummod")),
           N.withDependent("appos", inParentheses));

  /**
   * A number-like token directly before a unit abbreviation or "=", or directly after "=", "+" or
   * "^". The cardinal and sentence-start patterns reject both a token that matches this and any
   * token in a sentence that contains such a match.
   */
  private static final NodePattern prohibitedInSentence =
    withNumberLikeForm.andOr(
      N.directlyBefore(NodePattern.or(
        uomOrAbbr,
        N.form("=")
      )),
      N.directlyAfter(N.form("[=+^]")));

  /**
   * Covers currency and unit lemmas, also when reached through an nmod child, time and progress
   * units, currency symbols and codes, words such as "age" and "per", percentages, and time-of-day
   * markers. The case-sensitive abbreviation branch needs the node marked "Number", so it can
   * match only inside patterns that set that mark.
   */
  private static final NodePattern measurements = NodePattern.or(
    CommonPatterns.possiblySkipDown("nmod", N.lemma(
      "baht|dollar|euro|pound|ruble|ether|bitcoin|rupee|peso|yen|yuan|franc|krone|zloty|forint|koruna|leu|naira|shilling|" +
      "lira|rupiah|taka|dong|dram|lari|hryvnia|hryvna|dirham|dinar|" +
      "(foot|inch|mile|ounce|pound|degree|gallon)|" +
      "(kilo|deci|centi|milli|nano)?(meter|metre|liter|litre|gram(me)?|hertz|watt)|" +
      "(mega|giga)?(tonne|pixel|hertz|watt)")),
    Semantics.timeUnits,
    Semantics.progressUnit,
    N.form("[$£€¥₽]|RUB|EUR|USD|GBP|BTC|ETH"),
    N.lemma("age|percentage|per|point"),
    anyPercent,
    N.formCaseSensitive(
      "((da|[QRYZEPTGMkhdcmμnf])?" +
      "(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|" +
      "rad|grad|pt|mp[gh]|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy])")
      .directlyAfter("Number"),
    N.form("pm|am|a\\.m\\.?|p\\.m\\.?|o['’`‘]clock")
  );

  /**
   * The main cardinal pattern: single digits always, and two-digit numbers only under the
   * "single+double+large" style.
   */
  private static NodePattern spellingOutNumbers() {
    // A node with a dependent, in one of these relations, that must stay in digits.
    NodePattern withNumberTooBigToSpellOut = N.withDependent(
      "nummod|compound|nmod|obl|conj|xcomp", numberTooBigToSpellOut);
    // Nouns that label an item with a number, such as "Article 1", "No. 1", proper names and type
    // words, where the digit acts as an identifier and is not a count.
    NodePattern enumeratedNoun = NodePattern.or(
      N.withHeadRelation("goeswith"), // Marco Rubio
      N.withDependent("goeswith", capitalized), // Marco Rubio
      N.lemma(
        "act|action|activity|operation|plan|reaction|response|deed|move|article|version|instance|number"),
      // Article 1
      N.inFormSequence(1, "no", "\\."),
      // Number 1
      N.withDependent("nummod", N.directlyAfterHead()),
      N.onlyPos("NNP?").noPotentialPos("IN"), // Grammar test 1
      N.label(".*"),
      EnglishTreePatterns.typeSynonyms, // exam 1
      capitalizedMiddle,
      EnglishTreePatterns.verbAsCompoundToleratingHead
    );
    // The first branch finds a number that must stay in digits in a structure linked to the
    // candidate and marks its node "NumberHead". The match is dropped if that marked node is a
    // measurement, as in "5 feet". The second branch covers candidates under a non-measurement
    // "hundred", "million" or similar word whose phrase holds such a bigger number.
    NodePattern biggerNumbersNearby = NodePattern.or(
      N.inPhrase(NodePattern.or(
        withNumberTooBigToSpellOut.markAs("NumberHead"),
        N.withHeadRelation("parataxis").withDependent(
          "conj|obl",
          withNumberTooBigToSpellOut.markAs("NumberHead")),
        // 5 and 6 feet
        N.withDependent("conj",
                        possiblySkipDown("nummod|compound|obl", withNumberTooBigToSpellOut.markAs(
                          "NumberHead").noDependents("nummod", N.afterHead())))
          .noDependents("[xc]comp"),
        // 5 feet and 6 inches
        N.withHead("conj",
                   possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|nummod",
                                    possiblySkipDown(".*", numberTooBigToSpellOut).markAs("NumberHead"))
        ),
        // more than 5 games
        N.withDependent("obl", N.withDependent("nummod",
                                               withNumberTooBigToSpellOut.markAs("NumberHead"))
          .withDependent("case")),
        // two of 100 students sleep
        N.withDependent("obj|nmod",
                        withNumberTooBigToSpellOut.markAs("NumberHead")),
        // three pairs of 50 shoes
        N.withDependent("obl|nmod|nummod",
                        possiblySkipDown(
                          "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|nummod",
                          possiblySkipDown(".*", numberTooBigToSpellOut))
                          .withDependent("case").markAs("NumberHead"))
      )).andNot(N.markedNodeMatches("NumberHead", measurements))
      ,
      N.withHead(
        N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion")
          .andNot(measurements)
          .inPhrase(NodePattern.or(
            ROOT.and(possiblySkipDown(
              "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|parataxis",
              withNumberTooBigToSpellOut.andOr(
                N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion"),
                not(measurements)))),
            N.withDependent("nmod", N.withDependent("nummod",
                                                    N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion")
                                                      .and(withNumberTooBigToSpellOut)))
          ))
      )
    );
    // Age contexts such as a copular "is 5" with nothing after the head, "at 5", prepositional
    // phrases about people, and obliques under "age".
    NodePattern age = NodePattern.or(
      N.withDependent("cop", N.lemma("be"))
        .noDependents(N.afterHead().noHeadRelation("conj")),
      N.withDependent("case", N.form("at|between|from|to|over"))
        .inPhrase(N.withHead("nmod", NodePattern.or(
          N.form("people|generation|child"),
          N.lemma("woman|girl(friend)?|dudette|lady|princess|man|boy(friend)?|dude|guy|(lord|prince)(ling)?")))),
      N.withHeadRelation("obl")
        .directlyAfter(N.form("at")),
      N.withHead("obl", possiblySkipDown(
        "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
        N.lemma("age"))));
    // A digits, hyphen-like, digits form sequence around the node, as in "5-6".
    NodePattern range = N.inFormSequence(
      0, 2, "\\d+", CommonPatterns.HYPHEN_LIKE_NODE.getFormRegex(), "\\d+");
    // One or two digits with an optional leading 1 or 2, so forms like "9", "12" and "23" match.
    String timePattern = "[12]?\\d";
    // An "N to M" sequence whose phrase attaches to a noun via compound or nummod, to a
    // measurement, or to an orphan or conjunct number. Such a sequence reads as a numeric span and
    // is left in digits.
    NodePattern xToY = N.inFormSequence(0, 2, timePattern, "to", timePattern)
      .and(skipUp("nmod", NodePattern.or(
        N.withHead("compound", N.pos("NN").noPos("CD")),
        N.withHead("nummod", N.pos("NN").noPos("CD")),
        N.withDependent("nmod", measurements),
        N.withHeadRelation("conj").withDependent("orphan",
                                                 withNumberLikeForm.afterHead().withDependent("case")),
        skipConjUp(withNumberLikeForm.withDependent("case").withDependent("nmod", N.afterHead()))
      )));
    // A case-marked node with a numeral dependent, used to find a sibling phrase such as "between
    // 5 and 10" that holds another number.
    NodePattern prepWithNumericDependent = N.withDependent("case").withDependent(
      "compound|nummod", N.pos("CD"));
    // Preceded by a non-year number, with punctuation allowed between them, as in "100, 12".
    NodePattern afterAnotherNumber = afterSkipping(PUNCT, withNumberLikeForm.andNot(year))
      .trace("afterAnotherNumber");
    // The digits 1 to 4 directly before a numbered book name, as in "1 Samuel", where the digit is
    // part of the name.
    NodePattern numberedBibleBookName = N.form("[1234]").directlyBefore(N.form(
      "Samuel|Kings|Chronicles|Maccabees|Corinthians|Thessalonians|Timothy|Peter|John"));

    // The mark "Number" is set first because later steps read it through measurements,
    // markedNodeMatches and before("Number"). Position, context and spacing checks come next, then
    // the exclusions, and spellOutNumber runs last, so spelling is attempted only on survivors.
    // When a sentence-initial digit is directly followed by a capitalized non-numeral, an extra
    // correction that inserts "." after the digit is attached as well.
    return NodePattern.or(
        N.form("[0-9]{2}").and(EnglishParameters.SPELL_OUT_NUMERALS.withValue("single\\+double\\+large")),
        N.form("[0-9]").and(highlightPlusOneChar)
      ).markAs("Number")
      .andOr(N.beforeHead(),
             N.withHead("conj", N.pos("CD")),
             N.withDependent(".*", N.afterHead()),
             N.withHead("nmod", possiblySkipDown("nummod", N.pos("CD"))),
             N.withDependent("case")
               .andOr(N.withNextSibling(prepWithNumericDependent),
                      N.withPrevSibling(prepWithNumericDependent)))
      .andOr(
        ROOT.noDependents("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
                          NodePattern.or(measurements, month))
          .andNot(lastWord)
          .noDependents(NodePattern.or(Semantics.ageRelatedWords, Semantics.timeRelatedWords)),
        N.withHeadRelation("nsubj|obj")
          .andOr(N.withDependent("nmod", possiblySkipDown("nummod", N.withDependent("case"))),
                 N.noDependents("conj")
                   .withHead(EnglishTreePatterns.clause.withHead("conj", N.withDependent("nsubj", N.withDependent("nummod")))
                               .noPos("CD"))),
        N.withHeadRelation("obl.*|nmod")
          .andOr(N.directlyBefore(N.withHead("case", N.withDependent("compound|nummod",
                                                                     withNumberLikeForm.andNot(N.alreadyMarkedAs("Number"))).anyPos()
            .andNot(measurements))),
                 N.withPrevSibling(N.withHeadRelation("obl")
                                     .withDependent("compound|nummod", withNumberLikeForm)
                                     .andNot(month)),
                 N.withDependent("advmod", N.form("above|below").afterHead())),
        N.withHead("nummod|nmod|compound|conj", NodePattern.or(
          letterWord.anyPos().andNot(measurements)
            .andNot(upperCase)
            .andNot(month) // could be both month and year
            .andNot(capitalized.pos("NNP?").and(markedNodeMatches("Number", N.noForm("1")))) // maybe name
            .andNot(addressWord.inPhrase(N.label("LOCATION")))
            .andNot(N.withHead("conj",
                               possiblySkipDown("nummod", withNumberLikeForm.and(afterAnotherNumber))))
            .andNot(skipUp("conj|nmod", N.withHead("nummod", NodePattern.or(
              measurements,
              enumeratedNoun.before("Number"))))) // two runners 100 meters in the air
            .andNot(
              skipUp("nmod",
                     skipUp("obl|obj|nmod", Semantics.actionWithNumbers)
                       .withDependent(".*", N.afterHead()))),
          withNumberLikeForm
            .andOr(N.withHead("nummod", N.pos("NN.*"))
                     .beforeHead(), // one student gets 21 years
                   not(N.directlyAfter(N.withHeadRelation("case"))) // three employees without 22 days of vacation
                     .withDependent("nmod")) // number as modifier
            .andNot(N.withHead(NodePattern.or(Semantics.ageRelatedWords, measurements)))
            .andNot(N.withPrevSibling(Semantics.timeUnits))
            .andNot(
              skipUp("obl",
                     possiblySkipDown(
                       "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
                       Semantics.ageRelatedWords)))
        )))
      .andOr(
        N.spaceAfter(),
        N.withNeighbor(1, PUNCT.noForm("\\+").spaceAfter()).withNeighbor(-1, not(PUNCT)),
        lastToken)
      .andNot(EnglishParameters.SPELL_OUT_NUMERALS.withValue("single").directlyBefore(
        N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion")))
      .noDependents("goeswith|appos")
      .andNot(skipConjUp(age))
      .andNot(
        N.withHead("nmod", skipBack(withNumberLikeForm, NodePattern.or(
          enumeratedNoun, month
        ))).noDependents("acl", N.directlyAfterHead())
      ) //  Number 1
      .andNot(range) // 5- or 6-dimensional
      .andNot(N.directlyAfter(NodePattern.or(
        measurements,
        enumeratedNoun, // Chapter I
        PUNCT.andNot(parenthesis).noSpaceAfter(),
        slash,
        N.form("top")))) // Generation 1/3
      .andNot(afterAnotherNumber) // 100 12
      .andNot(N.directlyBefore(
        NodePattern.or(
          N.pos("CD").pos("JJ").withHeadRelation("nummod|compound"), // eight-packs
          N.pos("ORD")))) //one fortysomething
      .andNot(N.withHeadRelation("obl|nmod")
                .withDependent("conj|nmod",
                               withNumberLikeForm.and(lastWord))) //3 feet and 4 inches, 3 years 4 months old
      .noDependents(PUNCT.andNot(lastToken))
      .noDependents("case", N.noLemma(".*"))
      .andNot(N.withDependent("case", N.form("than"))
                .withHead("obl", N.pos("JJR"))
      ) //more than one
      .andNot(skipConjUp(enumeratedNoun))
      .andNot(N.directlyBefore(NodePattern.or(
        measurements,
        withNumberLikeForm))) //910 cents
      .andNot(prohibitedInSentence)
      .andNot(N.inSentenceWith(prohibitedInSentence))
      .andNot(biggerNumbersNearby.trace("biggerNumbersNearby"))
      .andNot(xToY.trace("xToY"))
      .andNot(followedByNumberInParentheses)
      .andNot(inAllCapitalizedSentence)
      .andNot(N.directlyBefore(N.form("x"))) // 6x4
      .andNot(numberedBibleBookName) // 1 Samuel
      .and(spellOutNumber("SpellOutNumber"))
      .andOptionally(
        firstToken.form("[0-9]").spaceAfter().directlyBefore(capitalized.noPos("CD"))
          .correct(NodeCorrector.insertAfter(".")))
      .message(SPELL_OUT_NUMBER_MSG);
  }

  /**
   * Ordinals follow the same thresholds as cardinals: "21st" qualifies under the double style, and
   * otherwise only a single digit such as "3rd" does.
   */
  private static NodePattern spellingOutOrdinalNumbers() {
    NodePattern spellOutDouble = EnglishParameters.SPELL_OUT_NUMERALS.withValue("single\\+double\\+large");
    // Ordinals past the candidate threshold: three or more digits under the double style, two or
    // more otherwise. Under the "single" style, "3rd" is left alone when its phrase also holds
    // "15th".
    NodePattern biggerOrdinal = NodePattern.or(
      N.form("\\d{3,}" + ordinalEnding).and(spellOutDouble),
      N.form("\\d{2,}" + ordinalEnding).andNot(spellOutDouble));
    NodePattern biggerNumbersNearby = NodePattern.or(
      N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", biggerOrdinal),
      skipConjUp(N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
                            N.withDependent("advmod", biggerOrdinal))),
      possiblySkipDown("conj", N.withDependent("conj", biggerOrdinal)),
      N.inPhrase(N.withDependent("conj", possiblySkipDown("amod|advmod|orphan", biggerOrdinal)))
    );
    NodePattern dayNames = EnglishDateChecker.INSTANCE.dayOfWeek;
    // Links the ordinal to a month or weekday, or to "of"/"on" phrasing, as in "the 3rd of May" or
    // "on the 3rd".
    NodePattern date = NodePattern.or(
      N.withHead(NodePattern.or(month, dayNames)),
      N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|nmod:tmod",
                      NodePattern.or(month, dayNames, N.noLemma(".*"))),
      N.directlyAfter(NodePattern.or(month, dayNames)),
      skipUp("nmod", N.withPrevSibling(month)),
      N.withHead("nmod", N.pos("NNS?")).withDependent("case", N.form("of")),
      N.withDependent("case", N.form("on")));
    // Further exclusions cover "Jane the first", ordinals directly after a numeral, and addresses
    // in a LOCATION-labeled phrase.
    return NodePattern.or(
        spellOutDouble.form("\\d\\d?" + ordinalEnding),
        not(spellOutDouble).form("\\d" + ordinalEnding))
      .andNot(N.withHeadRelation("appos|advmod")
                .withDependent("det")) // Jane the first
      .andNot(date)
      .andNot(N.withHead(N.noPos().noForm("\\d+" + ordinalEnding)))
      .andNot(N.directlyAfter(N.pos("CD")))
      .andNot(N.withHead(addressWord.inPhrase(N.label("LOCATION"))))
      .andNot(biggerNumbersNearby)
      .and(spellOutOrdinalNumber())
      .message(SPELL_OUT_NUMBER_MSG);
  }

  /**
   * Finds a one- or two-digit number placed directly next to another digit token, so that one of
   * the two can be written in words.
   */
  private static NodePattern spellingOutRunOnNumbers() {
    NodePattern numberBelowHundred = N.form("[0-9]{1,2}");
    // Applies the same threshold as the other patterns. Under the "single" style it also skips
    // numbers before a hyphen and a word such as "hundred". With a null batch id, its corrections
    // are not batch-capable.
    NodePattern spellOutNumberBelowThreshold = not(numberTooBigToSpellOut)
      .andNot(EnglishParameters.SPELL_OUT_NUMERALS.withValue("single").and(
        beforeSkipping(CommonPatterns.HYPHEN_LIKE_NODE, N.lemma(
          "dozen|hundred|thousand|million|billion|(ga)?zillion"))))
      .and(spellOutNumber(null));
    // Ties to the "AnotherNumber" node through siblings, adjacent heads or dependents, or
    // compound, goeswith or nummod relations, as in "1 900", mean the two numbers belong together.
    NodePattern probablyRelatedNumbers = NodePattern.or(
      N.withPrevSibling(possiblySkipDown("nmod", N.alreadyMarkedAs(
        "AnotherNumber").noHeadRelation("compound"))), //3.5 miles, 900 feet
      N.withNextSibling(N.alreadyMarkedAs("AnotherNumber").noHeadRelation("compound")),
      N.directlyBeforeHead().withHead(N.alreadyMarkedAs("AnotherNumber")),
      N.withDependent(".*", N.alreadyMarkedAs("AnotherNumber").directlyBeforeHead()),
      N.withHead("compound|goeswith|nummod", N.alreadyMarkedAs("AnotherNumber")),
      // 1 900
      N.withDependent("compound|goeswith|nummod", N.alreadyMarkedAs("AnotherNumber"))
    );
    // Must be matched before probablyRelatedNumbers and reportRangeTo, because both read the
    // "AnotherNumber" mark. A spelled form for this number is attached too when it is within the
    // threshold.
    NodePattern anotherNumber = N.form("\\d+")
      .andNot(year)
      .markAs("AnotherNumber")
      //7 horse-power is ok, 7 52
      .andNot(N.directlyBefore(measurements))
      .andOptionally(spellOutNumberBelowThreshold);
    // The form check skips "0" and "00". A digit token two places away, as in "4.6 to 6.5", also
    // cancels the match. The reported range runs to the other number.
    return numberBelowHundred
      .noForm("0+")
      .andOr(N.directlyBefore(anotherNumber),
             N.directlyAfter(anotherNumber))
      .noDependents("case")
      .andNot(probablyRelatedNumbers.trace("probablyRelatedNumbers")) // 6 to 20 feet number relation
      .andNot(NodePattern.or(N.withNeighbor(2, N.form("\\d+")), N.withNeighbor(
        -2, N.form("\\d+")))) // 4.6 to 6.5
      .and(spellOutNumberBelowThreshold)
      .reportRangeTo("AnotherNumber")
      .message(SPELL_OUT_RUN_ON_NUMBERS_MSG);
  }

  /**
   * Round numbers of at least 100,000 are turned into "N thousand/million/billion" forms.
   */
  static NodePattern spellingOutRoundNumbers() {
    String batchId = "SpellOutRoundNumber";
    // Matches plain digits ending in "00", or comma groups such as "1,200,000", where "1," and
    // "200," are followed by "0" and the final "00". The token must have a head and a space before
    // it. It must not modify a unit, a number word or another number. Years count only as a nummod
    // directly before their head, as in "1200 people". The numeric range check happens in
    // spellOutRoundNumber.
    return N.form("(\\d+|\\d{0,3},(\\d{3},)*\\d)00").markAs("Number")
      .spaceBefore()
      .withHead(N.pos(".*"))
      .andNot(N.withHead(NodePattern.or(
        possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", NodePattern.or(
          uomOrAbbr,
          N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion"),
          withNumberLikeForm)),
        N.withDependent("conj", possiblySkipDown("conj", withNumberLikeForm)))))
      .andNot(year
                .andNot(N.withHeadRelation("nummod").directlyBeforeHead())) //maybe 1200 people!
      .andNot(followedByNumberInParentheses) //3200 (3500)
      .and(spellOutRoundNumber(batchId))
      .message(SPELL_OUT_LARGE_ROUND_NUMBER_MSG);
  }
}
