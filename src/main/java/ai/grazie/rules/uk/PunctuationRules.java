/*
 * Builds the Ukrainian punctuation and typography checks as tree patterns and wraps them in Rule
 * objects, which priorityRules, rules and hyphenToDashRule return. The static NodePattern fields
 * are built once, when the class loads, and several factories reuse them: separatesRange,
 * numberOrCount and compHyphen feed both the hyphen-to-dash rule and the dash-spacing checks, so a
 * change to one of them shifts several rules at once. Most rule bodies are passed as method
 * references or lambdas, so the rule builds its patterns, not the list-building method. The comma
 * checks for introductory words and vocatives both go through surroundWithCommas, which decides
 * what already counts as a comma.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Every member is static, so the class only holds pattern constants and rule factories; its
 * package-private access limits the factories to callers in this package.
 */
class PunctuationRules {

  /**
   * A token that ends a sentence. It has a space after it, it comes right before a capitalized
   * word, and it is a closing paren glued to a preceding ".", "!" or "?", an arrow, or any form
   * ending in a dot. Example: in "він.) Потім" the ")" follows "." with no space, has a space
   * after it and precedes "Потім", so it matches.
   */
  static final NodePattern sentenceBoundary = NodePattern.N.spaceAfter()
      .directlyBefore(CommonPatterns.capitalized)
      .andOr(
          CommonPatterns.closingParen.directlyAfter(NodePattern.N.form("[.!?]").noSpaceAfter()),
          CommonPatterns.arrow,
          NodePattern.N.form(".*\\.")
      );

  /**
   * Left boundaries that count as an existing separator before a construction. Java runs static
   * initializers in textual order, so sentenceBoundary must stay declared above this field, or
   * this field would capture null.
   */
  static final NodePattern commaOrOpening = NodePattern.or(
      UkrainianTreePatterns.commaOrStronger, UkrainianTreePatterns.openingQuotations, NodePattern.N.form("[(<\\[]"), UkrainianTreePatterns.dashes,
      sentenceBoundary
  );
  /**
   * The right-boundary counterpart. It has closing brackets instead of opening ones and no dashes;
   * surroundWithCommas adds dashes only when its caller allows a dash after the construction.
   */
  static final NodePattern commaOrClosing = NodePattern.or(UkrainianTreePatterns.commaOrStronger, UkrainianTreePatterns.closingQuotations, NodePattern.N.form("[)>\\]]"), sentenceBoundary);

  /**
   * Ukrainian messages that the patterns below attach through message(...).
   */
  private static final String HYPHEN_TO_DASH_MSG = "Використовуйте тире між членами речення";
  private static final String HYPHEN_IN_COMPOUND_MESSAGE = "Дефіс у складних словах має бути без пропусків";
  private static final String DASH_SPACES = "Навколо тире повинні бути пропуски";
  private static final String COMMA_BEFORE_DASH = "Ставте кому перед тире";
  private static final String DOUBLE_PUNCTUATION = "Зайвий розділовий знак?";
  private static final String FIX_SPACES = "Виправити пропуски?";
  private static final String EXTRA_HYPHEN = "Зайвий дефіс?";
  private static final String WRONG_APOSTROPHE = "Невірний символ апострофа?";
  private static final String VOCATIVE_COMMA = "Після звертання потрібна кома";
  private static final String BEFORE_INTRODUCTORY_COMMA = "Потрібна кома перед вставною конструкцією";
  private static final String AFTER_INTRODUCTORY_COMMA = "Потрібна кома після вставної конструкції";
  private static final String AROUND_INTRODUCTORY_COMMA = "Потрібні коми навколо вставної конструкції";

  // Hyphens that join the parts of a compound word or expression
  private static final NodePattern compHyphen =
      NodePattern.N.markAs("Dash").andOr(
          NodePattern.N.inFormSequence(1, "і?з", ".*", "за|під"),
          NodePattern.N.inFormSequence(1, "сьогодні", ".*", "завтра"),
          NodePattern.N.inFormSequence(1, "день", ".*", "другий"),

          NodePattern.N.directlyAfter(NodePattern.N.andNot(CommonPatterns.latin).withHead("compound", NodePattern.N.directlyAfter("Dash"))).directlyBefore(NodePattern.N.withHeadRelation("amod|xcomp.*")),
          NodePattern.N.directlyAfter(CommonPatterns.withNumberLikeForm).directlyBefore(NodePattern.N.form("([вртм]?(і([ймх]|ми)|[аеєю]|о?(го|му|ї)|и?([ймх]|ми)|ьо(го|му|ї))|т[иіуа])")),
          // indefinite pronouns such as «будь-який»
          NodePattern.N.directlyAfter(NodePattern.N.form("казна|хтозна|(не)?будь|невідь")).directlyBefore(
              NodePattern.or(
                  NodePattern.N.lemma("який|чий|хто|що|какой|что|где|когда|чей|сколько"),
                  NodePattern.N.form("небудь"))
          )
      );

  /**
   * Message for range fixes: use a dash with no spaces between the digits. toDashInRange attaches
   * it.
   */
  private static final String RANGE_MSG = "Між цифрами для позначення діапазонів ставимо тире без відступів між знаками";

  /**
   * A token that starts with a digit, optionally after "~". Forms that contain "=", "x" or "×" and
   * one specific form are excluded. So "25" and "~30" match, but "3x4" does not.
   */
  private static final NodePattern numberOrCount = NodePattern.N.form("~?\\d+.*").andNot(NodePattern.N.form("(.*[=x×].*|1С)"));
  /**
   * Heads whose attached numbers are identifiers rather than ranges: a listed lemma, a
   * named-entity label, or a flat relation to its own head. For example, a number under the lemma
   * "закон" is not read as a range.
   */
  private static final NodePattern notRangeHead = NodePattern.or(
      NodePattern.N.lemma("ISO|літак|Boeing|Airbus|Bombardier|сесія|дзвінок|закон|законопроєкт|стаття"),
      NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT"),
      NodePattern.N.withHeadRelation("flat.*")
  );

  // Hyphen inside addresses and other appositive constructions
  private static final NodePattern postalHyphen = CommonPatterns.HYPHEN_NODE
      .andOr(
          // Hongtaishan-district
          NodePattern.N.directlyAfter(
              NodePattern.or(
                  NodePattern.N.withHeadRelation("root").withDependent("appos"),
                  NodePattern.N.withHead("appos", NodePattern.N.withHeadRelation("root")),
                  NodePattern.N.withHead(
                      "appos|compound",
                      NodePattern.or(
                          CommonPatterns.capitalized,
                          NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.dot)
                      ).withHeadRelation("appos")
                  ),
                  NodePattern.N.withHeadRelation("appos").directlyAfter(NodePattern.N.withHeadRelation("appos")),
                  NodePattern.N.withHead("flat:title", NodePattern.N.withHeadRelation("appos"))
              )),
          NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.withHeadRelation("appos"), NodePattern.N.directlyBefore(CommonPatterns.latin.and(CommonPatterns.capitalizedMiddle))))
      );

  /**
   * Matches a node whose head has the form "с", "ст", "с." or "ст.". separatesRange uses it to
   * reject numbers after such abbreviations unless CommonPatterns.ascendingRange also holds.
   */
  private static final NodePattern pageOrArticle = NodePattern.N.withHead(NodePattern.N.form("ст?\\.?"));

  /**
   * A hyphen between two numbers, or between two Roman numerals, that is not a postal hyphen. The
   * number on the right must not be followed by another hyphen, so chains are rejected. Trace for
   * "1-2-3": at the first hyphen, "2" precedes a hyphen; at the second hyphen, "2" follows a
   * hyphen; neither hyphen matches. The number on the left must not be a subject, must not sit
   * under a notRangeHead (also through conj chains), must not follow a hyphen or a notRangeHead,
   * and must not be under a page or article abbreviation unless the range ascends.
   */
  private static final NodePattern separatesRange = NodePattern.not(postalHyphen).andOr(
      NodePattern.N.directlyBefore(numberOrCount.andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE)).noHeadRelation("flat:title")
          .andNot(NodePattern.N.inFormSequence(0, "\\d\\d?", ",", "\\d+", "(KO|КО)"))
      ).directlyAfter(numberOrCount
          .noHeadRelation("nsubj")
          .andNot(CommonPatterns.skipUp("conj", NodePattern.N.withHead("nummod|compound|flat:title|list", notRangeHead)))
          .andNot(NodePattern.N.directlyAfter(NodePattern.or(CommonPatterns.HYPHEN_NODE, notRangeHead)))
          .andNot(pageOrArticle.andNot(CommonPatterns.ascendingRange))
      ),
      NodePattern.N.directlyBefore(CommonPatterns.romanNumeral).directlyAfter(CommonPatterns.romanNumeral)
  );

  /**
   * Reports the hyphen with both neighbours and replaces it with an en dash through
   * replaceWithWhitespace. For example, the rule's own example turns "25-30" into "25–30".
   */
  private static final NodePattern toDashInRange = CommonPatterns.reportWithNext.
      directlyAfter(NodePattern.N.includeIntoReport()).
      and((t, m) -> m.withCorrector(CommonPatterns.replaceWithWhitespace(t, "–"))).
      message(RANGE_MSG);

  static List<Rule> priorityRules() {
    return List.of(new ZeroWidthSpaceRule("Пропуски нульової ширини",
        "Пошук та заміна пропусків нульової ширини Unicode у словах.",
        null,
        "Це слово містить невидимі пропуски нульової ширини, видалити?",
        "Дуже <b>про\u200bсто</b>."
    ));
  }

  /**
   * The FORMATTING_ISSUES entry joins formattingIssues and quoteToApostrophe under one rule id.
   * quotePunctuation builds its own PatternRule, so it is called here rather than passed as a
   * reference.
   */
  static List<Rule> rules() {
    return List.of(
        new Rule.PatternRule("Punctuation.INTRODUCTORY_COMMAS", "Кома після вставної конструкції",
            "Якщо вставні слова й конструкції знаходяться на початку речення, після них ставиться кома.",
            null,
            PunctuationRules::introductoryComma,
            new Example("Буває, що наукові дослідження <b>випереджають</b><i> так би </i><b>мовити</b> навчальний план і навчальні програми.",
                "Буває, що наукові дослідження <b>випереджають,</b><i> так би </i><b>мовити,</b> навчальний план і навчальні програми.")
        ),
        new Rule.PatternRule("Punctuation.VOCATIVE_COMMA", "Кома після звертання",
            "Якщо звертання знаходиться на початку речення, після нього ставиться кома.",
            null,
            PunctuationRules::vocativeComma,
            new Example("Пані <b>Катерино</b> розкажіть нашим читачам про крафтовий ринок.",
                "Пані <b>Катерино,</b> розкажіть нашим читачам про крафтовий ринок.")
        ),
        new Rule.PatternRule("Punctuation.EXCESSIVE_COMMA", "Зайві коми",
            "Пошук зайвих ком, не обумовлених жодними правилами.",
            "https://answiki.org.ua/1320-chy-potribna-koma-pered-toscho.html",
            PunctuationRules::excessiveComma,
            new Example("Сервіс, <b>новини, тощо</b>.",
                "Сервіс, <b>новини тощо</b>.")
        ),

        new Rule.PatternRule("Punctuation.HYPHEN_VS_DASH", "Оформлення тире та дефісів",
            "У складних словах уживається дефіс, а не тире. Навколо тире між членами пропозиції мають бути пропуски. Коми ставляться перед тире, а не після.",
            null,
            PunctuationRules::hyphenVsDash,

            new Example("Варто сонцю зайти, от і я стану вмить <b>фіолетово - чорним</b>.",
                "Варто сонцю зайти, от і я стану вмить <b>фіолетово-чорним</b>."),
            new Example("<b>Ніч—це</b> світ прекрасних мрій.",
                "<b>Ніч — це</b> світ прекрасних мрій."),
            new Example("«Ну це вже зовсім цікавий <b>фон» -, прокоментував</b> він і став перед афішею співачки.",
                "«Ну це вже зовсім цікавий <b>фон», — прокоментував</b> він і став перед афішею співачки.")
        ),
        new Rule.PatternRule("Punctuation.FORMATTING_ISSUES", "Пропуски та розділові знаки",
            "Проблеми з неправильною розстановкою пропусків і неможливі поєднання розділових знаків.",
            null,
            () -> NodePattern.or(formattingIssues(), quoteToApostrophe()),

            new Example("<b>Наприклад,,</b> собака.",
                "Наприклад<b>,</b> собака."),
            new Example("<b>Наприклад ,</b> собака.",
                "Наприклад<b>,</b> собака."),
            new Example("Танці з <b>зі- рками</b>.",
                "Танці з <b>зірками</b>."),

            new Example("Ось і настав час <b>з\"явитися</b> на вулиці у сарафанчику.",
                "Ось і настав час <b>з'явитися</b> на вулиці у сарафанчику.")
        ),
        quotePunctuation()
    );
  }

  /**
   * Returned on its own, so callers decide whether the dash typography rule is active. Its two
   * examples cover both branches of hyphenToDash: a spaced hyphen becomes an em dash, and an
   * unspaced range becomes an en dash.
   */
  static Rule.PatternRule hyphenToDashRule() {
    return new Rule.PatternRule("Typography.HYPHEN_TO_DASH", "Дефіс замість тире",
        "Для поділу членів речення використовується тире.",
        "http://newpravopys.mova.info/pravopys.aspx?SectionID=4339",
        PunctuationRules::hyphenToDash,

        new Example("<b>Ми - за</b> мир", "<b>Ми — за</b> мир"),
        new Example("Запікати протягом <b>25-30</b> хв.", "Запікати протягом <b>25–30</b> хв.")
    ).coveringLTRules("short_vs_long_dash");
  }

  private static NodePattern introductoryComma() {
    return NodePattern.custom((t, m) -> {
      // Licences are checked in the order analyze returns them.
      for (CommaLicense commas : IntroductoryConstructions.analyze(t)) {
        // Only obligatory licences are acted on. The first one returns at once, even if
        // surroundWithCommas yields null, so any later licences are not examined.
        if (commas.obligatory) {
          // The start and end are compared by reference. They are equal only when the construction
          // is one node, which selects the single-word wording of the messages.
          boolean isWord = commas.start == commas.end;
          return surroundWithCommas(m, commas.start, commas.end, true,
              isWord ? "Потрібна кома перед вставним словом" : BEFORE_INTRODUCTORY_COMMA,
              isWord ? "Потрібна кома після вставного слова" : AFTER_INTRODUCTORY_COMMA,
              isWord ? "Потрібні коми навколо вставного слова" : AROUND_INTRODUCTORY_COMMA);
        }
      }
      // Null here means no obligatory introductory construction was found in the tree.
      return null;
    });
  }

  /**
   * Two alternatives. The first takes a vocative noun directly before an imperative, or before
   * "не" plus an imperative, and inserts a comma after it. For example, in "Пані Катерино
   * розкажіть", "Катерино" precedes the imperative "розкажіть". The second takes a vocative
   * dependent of a non-vocative head and asks surroundWithCommas for commas around the whole
   * phrase. It skips parataxis, a phrase followed by another vocative sibling, and a phrase that
   * already has a punct dependent after its head.
   */
  private static NodePattern vocativeComma() {
    NodePattern imperative = NodePattern.N.pos("verb.*impr.*");
    // Excludes the interjection in set phrases, where "боже" or "господи" comes second after words
    // like "прости" or first before words like "помилуй".
    final NodePattern neProstiGospodi =
        NodePattern.not(NodePattern.N.inFormSequence(1, "боронь|бережи|дай|ой|прости|помилуй", "боже|господи"))
            .andNot(NodePattern.N.inFormSequence(0, "боже|господи", "поможи|прости|помилуй"));
    return NodePattern.or(
        neProstiGospodi.onlyPos("noun.*v_kly.*").directlyBefore(NodePattern.or(imperative, NodePattern.N.form("не").directlyBefore(imperative))).
            correct(NodeCorrector.insertAfter(",")).message("Після звертання потрібна кома"),
        NodePattern.N.pos(".+").noPos(".*:v_kly").andNot(NodePattern.N.withHeadRelation("parataxis")).withDependent("vocative",
            neProstiGospodi.andOr(
                NodePattern.N.pos("noun.*:(v_kly|prop:.name)"),
                NodePattern.N.potentialPos("noun:anim.*:(v_kly|prop:.name)")
            )
                .andNot(NodePattern.N.withDependent("parataxis"))
                .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("parataxis")))
                .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.withNextSibling(NodePattern.N.pos(".*v_kly:.*"))))
                .noDependents("punct", NodePattern.N.afterHead()).
                and((anchor, match) -> surroundWithCommas(match, anchor.phraseStart(), anchor.phraseEnd(), false,
                    "Перед звертанням потрібна кома",
                    "Після звертання потрібна кома",
                    "Навколо звертання потрібні коми")
                ))
    );
  }

  /**
   * Flags a comma directly before "тощо" and replaces it with nothing; the report stretches back
   * to the previous word. For example, "новини, тощо" becomes "новини тощо".
   */
  private static NodePattern excessiveComma() {
    return CommonPatterns.comma.directlyBefore(NodePattern.N.form("тощо")).reportEverythingTouched().
        and(CommonPatterns.reportWithPrevWord).
        message("Зайва кома перед «тощо»?").correct(NodeCorrector.replace(""));
  }

  private static NodePattern hyphenToDash() {
    // Two branches. A hyphen with spaces on both sides that does not separate a range becomes an
    // em dash and is auto-fixed. A range hyphen missing a space on at least one side goes to
    // toDashInRange. For example, "25-30" has no space before the hyphen, so it becomes "25–30".
    return CommonPatterns.dashLikeHyphens.andOr(
        NodePattern.N.spaceAround().andNot(separatesRange).and(CommonPatterns.reportWithPrevWord).and(CommonPatterns.reportWithNext).message(HYPHEN_TO_DASH_MSG).and((n, m) -> {
          // When the previous node is a properly spaced colon, the hyphen starts a new line with
          // "— " instead of taking an inline dash.
          NodeCorrector c = FormattingIssues.properlySpacedColon.matches(n.prevNode()) ?
              CommonPatterns.replaceWithWhitespace(n, "\n— ") :
              NodeCorrector.replace(n, "—");
          // The batch id groups these corrections so that they can be applied together.
          return m.withCorrector(c.batchCapable("hyphenToDash")).enableAutoFix();
        }),
        separatesRange.andOr(NodePattern.N.noSpaceBefore(), NodePattern.N.noSpaceAfter()).and(toDashInRange)
    );
  }

  private static NodePattern hyphenVsDash() {
    // Four alternatives, then a shared tail. The first turns an unspaced dash right after an
    // opening quote into a hyphen. The second turns a spaced dash or hyphen between Roman
    // numerals, between years, or in a spaced ascending dash range into an unspaced en dash. The
    // third adds spaces around a dash that lacks them, unless it is a compound hyphen or a
    // flat:range joiner between non-numbers; "Ніч—це" becomes "Ніч — це". The fourth fixes a comma
    // after a dash or restores a compound hyphen, so "фіолетово - чорним" becomes
    // "фіолетово-чорним". The tail widens the report: to the surrounding whitespace when the dash
    // is spaced, otherwise to both neighbours.
    return NodePattern.or(
        CommonPatterns.DASH_NODE.noSpaceAround().directlyAfter(UkrainianTreePatterns.openingQuotations).directlyBefore(NodePattern.not(NodePattern.PUNCT)).correct(NodeCorrector.replace("-")).
            message("Перед частинами слів ставиться дефіс"),
        NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE).andNot(NodePattern.N.noSpaceAround())
            .andOr(
                NodePattern.N.directlyBefore(CommonPatterns.romanNumeral).directlyAfter(CommonPatterns.romanNumeral),
                NodePattern.N.directlyBefore(DateChecker.year).directlyAfter(DateChecker.year),
                separatesRange.and(CommonPatterns.DASH_NODE).andOr(NodePattern.N.spaceBefore(), NodePattern.N.spaceAfter())
                    .and(NodePattern.N.directlyAfter(CommonPatterns.ascendingRange))
            ).and(toDashInRange),
        CommonPatterns.DASH_NODE.andNot(NodePattern.N.spaceAround()).
            andNot(compHyphen).
            andNot(NodePattern.N.noSpaceAround().directlyBefore(NodePattern.N.withHeadRelation("flat:range"))
                .andNot(NodePattern.N.directlyAfter(numberOrCount))
                .andNot(NodePattern.N.directlyBefore(numberOrCount))).
            and(toSpacedDash("AddDashSpaces")).
            message(DASH_SPACES),
        NodePattern.or(CommonPatterns.DASH_NODE, CommonPatterns.HYPHEN_NODE.andOr(NodePattern.N.spaceAfter(), NodePattern.N.spaceBefore()))
            .andOr(
                NodePattern.N.directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.markAs("Next"))).directlyAfter(NodePattern.N.markAs("Prev")).
                    and(CommonPatterns.reportWithPrevWord).
                    and((n, m) -> {
                      // Prev and Next are the words marked around the "dash, comma" pair.
                      Node next = m.getMarkedNode("Next");
                      int prevEnd = m.getMarkedNode("Prev").endOffset();
                      int nextStart = next.startOffset();
                      // Everything between the end of Prev and the start of Next is rewritten as
                      // one unit. For example, "фон» -, прокоментував" becomes "фон», —
                      // прокоментував", with the spaces, dash and comma replaced together.
                      return m.withReportedNodes(n.nextNode(), next).withCorrector(NodeCorrector.rawReplace(prevEnd, nextStart, ", — ").batchCapable("CommaBeforeDash"));
                    }).message(COMMA_BEFORE_DASH),
                compHyphen.and((n, m) -> m.withCorrector(CommonPatterns.replaceWithWhitespace(n, "-"))).includeIntoReport().
                    directlyAfter(NodePattern.N.includeIntoReport()).
                    directlyBefore(NodePattern.N.includeIntoReport()).
                    andOr(
                        CommonPatterns.DASH_NODE.message("Використовуйте дефіс у складних словах"),
                        CommonPatterns.HYPHEN_NODE.message(HYPHEN_IN_COMPOUND_MESSAGE)
                    )
            )
    ).
        andOr(
            NodePattern.N.spaceAround().and((n, m) -> m.withReportedRange(CommonPatterns.includeSurroundingWhitespace(n), n.tree())),
            NodePattern.N.includeIntoReport().directlyBefore(NodePattern.N.includeIntoReport()).directlyAfter(NodePattern.N.includeIntoReport())
        );
  }

  /**
   * Marks the dash as "Hyphen" so that the inner pattern can refer back to it. A match needs the
   * dash to separate a head from its dependent, except for an appos after the dash whose head is
   * an nmod, or to not follow a compound. It is skipped between two numbers, written in digits or
   * as words, and before ">" or a flat:title number. The fix replaces the dash with " — " under
   * the batch id the caller passes; only "AddDashSpaces" is passed here.
   */
  private static NodePattern toSpacedDash(String batchId) {
    NodePattern textNumber = NodePattern.N.pos("num.*");
    return
        NodePattern.N.markAs("Hyphen")
            .andOr(
                CommonPatterns.separatesHeadDependent(NodePattern.not(NodePattern.N.directlyAfter("Hyphen").withHead("appos", NodePattern.N.withHeadRelation("nmod")))),
                NodePattern.N.directlyAfter(NodePattern.not(NodePattern.N.withHeadRelation("compound")))
            ).andNot(NodePattern.N.directlyBefore(NodePattern.or(numberOrCount, textNumber)).directlyAfter(NodePattern.or(numberOrCount, textNumber)))
            .andNot(NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.form(">"), NodePattern.N.withHeadRelation("flat:title").pos("number"))))
            .and(CommonPatterns.reportWithPrevWord)
            .and((n, m) -> m.withCorrector(CommonPatterns.replaceWithWhitespace(n, " — ").batchCapable(batchId)).enableAutoFix());
  }

  /**
   * Builds the formatting checks from FormattingIssues, adding local exceptions.
   * Punctuation-spacing fixes skip colons next to Latin text or numbers, and commas between them,
   * so "10:30" and "1,5" are left alone. Closing-bracket spacing is skipped before "*".
   * Trailing-comma reports skip number-like clauses and greeting and thanks lemmas. Word-splitting
   * hyphens are allowed when quotes enclose the two word parts. Hyphen spacing is checked between
   * proper nouns, but not before a conjunction or two tokens after the lemma "префікс".
   */
  private static NodePattern formattingIssues() {
    // hyphen between two proper names
    var hyphenPattern = NodePattern.N.directlyAfter(NodePattern.N.pos(".*prop.*")).directlyBefore(NodePattern.N.pos(".*prop.*"));
    return NodePattern.or(
        FormattingIssues.unpairedParentheses.message("Ви мали на увазі закриту дужку?"),
        FormattingIssues.doublePunctuation.message(DOUBLE_PUNCTUATION),
        FormattingIssues.punctWhitespace(match -> FIX_SPACES).andNot(CommonPatterns.colon.directlyAfter(CommonPatterns.latinOrNumber)).andNot(
            CommonPatterns.colon.directlyBefore(CommonPatterns.latinOrNumber)).andNot(
            CommonPatterns.comma.directlyAfter(CommonPatterns.latinOrNumber).directlyBefore(CommonPatterns.latinOrNumber)),

        FormattingIssues.endWhitespace(m -> {
          // The message names the offending mark. "." is named in words, and any other form is
          // quoted as it stands, so "слово !" reports "'!'".
          String form = m.anchor().form();
          return "Зайвий пропуск перед " + (form.equals(".") ? "крапкою" : "'" + form + "'");
        }),
        FormattingIssues.quoteWhitespace("Немає пропуску?", "Зайвий пропуск?").
            andOr(NodePattern.N.directlyAfter(NodePattern.N.pos(".*")), NodePattern.N.directlyBefore(NodePattern.N.pos(".*"))),
        UkrainianTreePatterns.quotes.asymmetricalRule(Set.of("\"", "'")).message("Невірна лапка?"),

        FormattingIssues.joinAdjacentFixes(
            NodePattern.or(
                CommonPatterns.openingParen,
                UkrainianTreePatterns.definitelyOpeningQuotations.directlyBefore(NodePattern.not(UkrainianTreePatterns.anyQuotation))
            ).and(PairedPunctuation.Opening.checkSpace("Немає пропуску", "Зайвий пропуск")),
            NodePattern.or(
                CommonPatterns.closingParen,
                UkrainianTreePatterns.definitelyClosingQuotations.directlyAfter(NodePattern.not(UkrainianTreePatterns.anyQuotation))
            ).andNot(NodePattern.N.directlyBefore(NodePattern.N.form("\\*"))).
                and(PairedPunctuation.Closing.checkSpace("Немає пропуску", "Зайвий пропуск"))
        ),
        FormattingIssues.multiWhiteSpace("Повтор пропуску"),
        FormattingIssues.trailingComma(UkrainianTreePatterns.clause.andNot(CommonPatterns.withNumberLikeForm).noLemma("вітати|бажати|дякувати|бути|чекати"), "Незакінчене речення?"),
        FormattingIssues.wordSplittingHyphen(EXTRA_HYPHEN).andNot(NodePattern.N.directlyAfter(NodePattern.N.directlyAfter(UkrainianTreePatterns.openingQuotations)).directlyBefore(NodePattern.N.directlyBefore(UkrainianTreePatterns.closingQuotations))),
        FormattingIssues.leadingHyphen(EXTRA_HYPHEN),
        FormattingIssues.singleHyphenWhitespace("Зайвий пропуск?", "Немає пропуску?", NodePattern.or(), NodePattern.or(), hyphenPattern, NodePattern.or()).directlyBefore(NodePattern.not(NodePattern.N.pos("conj.*"))).andNot(NodePattern.N.withNeighbor(-2, NodePattern.N.lemma("префікс"))),

        FormattingIssues.sentenceStartingPunctuation("Зайвий розділовий знак на початку речення?"),
        FormattingIssues.wordInternalPunctuation("Немає пропуску?", "").andNot(FormattingIssues.capitalizedDotCapitalized),
        FormattingIssues.joinedNumberWord(
            "Немає пропуску?",
            "noun:.*prop.*",
            w -> w.form().length() >= 4 || (w.form().length() >= 2 && w.hasPos("conj.*|prep"))),
        FormattingIssues.noSpaceWithBrackets("Немає пропуску?"),
        FormattingIssues.excessiveEllipsis("Занадто багато крапок")
    );
  }

  /**
   * Four alternatives. The first removes ".,;:" or a dash inside quotes when "?" or "!" follows
   * two tokens later, and removes a repeated "?" or "!" after the quote. The second removes a dot
   * inside quotes that has punctuation two tokens on. The third adds a sentence dot after a quoted
   * abbreviation, so "е.»" becomes "е.».". The fourth moves ".,;:" or a dash outside the closing
   * quote, so "прекрасно.»" becomes "прекрасно».". Hyphens with no space before them and marks
   * after Latin text are not moved.
   */
  private static Rule.PatternRule quotePunctuation() {
    String plainMsg = "Розділові знаки слід ставити поза лапками";
    String abbrDotMsg = "Після лапок, що закриваються, ставиться крапка, якщо перед ними вона вжита як частина скорочення";
    return new Rule.PatternRule("Punctuation.QUOTE_PUNCTUATION", "Лапки та інші розділові знаки",
        " Крапка, кома, крапка з комою, двокрапка й тире, ніколи не ставимо перед закритими лапками, а тільки після них.\n" +
            " <p>\n" +
            " Знак питання, знак оклику й три крапки ставимо або перед закритими лапками, якщо вони стосуються лише слів, поставлених у лапки, або після лапок, якщо ці розділові знаки стосуються всього речення.\n" +
            " Якщо знак питання, знак оклику й три крапки стоять перед закритими лапками, то після лапок у кінці речення ті самі знаки не повторюються.\n" +
            " Неоднакові ж знаки можемо, залежно від змісту, ставити водночас і перед закритими лапками, і після них.\n" +
            " <p>\n" +
            " Якщо за характером речення в його кінці має стояти крапка, вона зберігається і в тому разі, коли речення закінчується фрагментом у лапках з наявністю перед закритими лапками цих розділових знаків.\n",
        "https://dyskurs.net/lapky-ridshe/",
        () -> {
          // The marks that must follow the closing quote; "?", "!" and ellipses are not among
          // them.
          NodePattern moveOutside = NodePattern.or(NodePattern.N.form("[.,;:]"), UkrainianTreePatterns.dashes);
          // A case-sensitive abbreviation pattern; the three quote checks that take an
          // abbreviation argument share it.
          Pattern abbrPattern = AbbreviationPatterns.withPunctCaseSensitive(Language.UKRAINIAN);

          return NodePattern.or(
              FormattingIssues.punctQuoteSentenceEnd.
                  andOr(
                      moveOutside.withNeighbor(2,
                          NodePattern.N.form("[?!]").message("Зайвий розділовий знак перед «$_» усередині лапок")).correct(NodeCorrector.replace("")),
                      NodePattern.N.form("[?!]").
                          withNeighbor(2, NodePattern.N.sameWordAs(-2).correct(NodeCorrector.replace(""))).
                          message("Знак «$_» не має повторюватися")
                  ),
              FormattingIssues.punctBeforeQuote(abbrPattern).and(CommonPatterns.dot).withNeighbor(2, NodePattern.PUNCT).correct(NodeCorrector.replace("")).message("Зайва крапка в лапках?"),
              FormattingIssues.missingSentenceDotAfterQuotedAbbreviation(abbrPattern).message(abbrDotMsg),
              FormattingIssues.movePunctAfterQuote(abbrPattern).and(moveOutside).andNot(NodePattern.N.directlyAfter(CommonPatterns.latin)).andNot(CommonPatterns.HYPHEN_NODE.noSpaceBefore()).message(plainMsg)
          );
        },
        new Example("Я сказав «<b>прекрасно.»</b>", "Я сказав «<b>прекрасно».</b>"),
        new Example("Це сталося «80 р. н. <b>е.»</b>", "Це сталося «80 р. н. <b>е.».</b>")
    );
  }

  /**
   * The first alternative takes a backtick or quote mark between a word and a lowercase word. It
   * reports only when the text joined with the found mark, through its string conversion, is
   * unknown to the tagger and the text joined with "'" is known. For example, in "з\"явитися" the
   * form "з'явитися" is tagged, so the three nodes become one word. The message depends on
   * spacing. The second alternative rewrites one token that holds a backtick, acute accent, left
   * single quote or "ъ" between other characters.
   */
  public static NodePattern quoteToApostrophe() {
    return NodePattern.or(
        NodePattern.or(NodePattern.N.form("`"), UkrainianTreePatterns.anyQuotation)
            .markAs("Apostrophe").
            directlyAfter(NodePattern.N.markAs("Prev").andNot(NodePattern.N.directlyAfter(UkrainianTreePatterns.anyQuotation))).
            directlyBefore(NodePattern.N.formCaseSensitive("\\p{Ll}.*").markAs("Next")
                .andNot(NodePattern.N.directlyBefore(UkrainianTreePatterns.anyQuotation))
            ).and((n, m) -> {
          Node prev = m.getMarkedNode("Prev");
          Node apo = m.getMarkedNode("Apostrophe");
          Node next = m.getMarkedNode("Next");
          TreeSupport ts = n.tree().treeSupport();
          String concat = prev.form() + "'" + next.form();
          // If the word is already known with its original mark, nothing is reported.
          if (ts.tagToken(prev.form() + apo + next.form()).hasPos(".*")) {
            return null;
          }
          if (ts.tagToken(concat).hasPos(".*")) {
            // Replaces the whole span from prev to next, which drops any spaces around the mark.
            return m.withCorrector(NodeCorrector.replaceNodes(prev, next, concat));
          }
          return null;
        }).andOr(
            NodePattern.N.noSpaceAround().message(WRONG_APOSTROPHE),
            NodePattern.N.message("Видалити пропуск?")
        ),
        NodePattern.N.form(".+[`´‘ъ].+")
            .correct(NodeCorrector.regexReplace("(.*)[ъ`‘´](.*)", "$1'$2"))
            .message(WRONG_APOSTROPHE)
    );
  }

  @Nullable
  private static NodeMatch surroundWithCommas(NodeMatch match, Node start, Node end, boolean allowDashAfter, String missingBeforeMsg, String missingAfterMsg, String missingBothMsg) {
    return CommaLicense.surroundWithCommas(match, start, end,
        missingBeforeMsg, missingAfterMsg, missingBothMsg,
        commaOrOpening, allowDashAfter ? NodePattern.or(commaOrClosing, UkrainianTreePatterns.dashes) : commaOrClosing
    );
  }
}
