package ai.grazie.rules.common;

import ai.grazie.rules.code.CodeDetector;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.NodeRange;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.rules.util.regex.Regex;
import ai.grazie.rules.util.regex.RegexMatcher;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fellbaum.jemoji.EmojiManager;

import one.util.streamex.IntStreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tagging.en.EnglishTagger;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Reusable and/or domain-specific patterns of typos or their parts.
 */
public class CommonPatterns {
  // punctuation

  /** A node whose form contains only symbols belonging to {@link CharUtil#onlyPunctuation}. It denotes either a single punctuation sign, or a sequence of several: "...", "?!", "<![CDATA[]]>" */
  public static final NodePattern punctForm = NodePattern.N.form(CharUtil.onlyPunctuation.pattern());

  /** a dot sign that forms a node on its own, not part of something like "one.two" */
  public static final NodePattern dot = NodePattern.N.form("\\.");
  /** a comma that forms a node on its own, not part of something like "123,456" */
  public static final NodePattern comma = NodePattern.N.form(",");

  /**
   * Nodes whose phrase starts with a comma or directly after a comma, i.e. look like they're joined with the previous phrase by a comma.
   */
  public static final NodePattern phraseStartsWithComma = NodePattern.N.withPhraseStart(NodePattern.or(comma, NodePattern.N.directlyAfter(comma)));

  /** Nodes whose phrase ends with a comma or directly before a comma, i.e. look like a phrase that continues after a comma. */
  public static final NodePattern phraseEndsWithComma = NodePattern.N.withPhraseEnd(NodePattern.or(comma, NodePattern.N.directlyBefore(comma)));

  /** Marks all nodes in the hierarchy of the accepted node as touched */
  public static final NodePattern touchHierarchy = NodePattern.custom((node, match) -> match.withTouchedNodes(node.hierarchy()));

  // hyphens and dashes

  public static final String HYPHEN = "-";
  public static final String SOFT_HYPHEN = "\u00AD";
  public static final char NON_BREAKING_HYPHEN = '\u2011';

  /** A "normal" hyphen sign (U+002D) */
  public static final NodePattern HYPHEN_NODE = NodePattern.N.form(HYPHEN);

  /** a "normal" hyphen that immediately joins two tokens into one, e.g. "one-node" */
  public static final NodePattern noSpaceHyphen = HYPHEN_NODE.noSpaceAround();

  /** a soft hyphen sign (U+00AD) */
  public static final NodePattern SOFT_HYPHEN_NODE = NodePattern.N.form(SOFT_HYPHEN);

  public static final String EN_DASH = "\u2013";
  public static final String EM_DASH = "\u2014";
  /** An en dash or em dash */
  public static final NodePattern DASH_NODE = NodePattern.N.form("[" + EN_DASH + EM_DASH + "]");

  /**
   * Includes the hyphen, both dashes, and the non-breaking hyphen.
   */
  public static final NodePattern HYPHEN_LIKE_NODE = NodePattern.N.form("[" + HYPHEN + "" + EN_DASH + EM_DASH + "" + NON_BREAKING_HYPHEN + "]");

  // punctuation and case

  /** A punctuation node without letters or digits, e.g. "-" but not "4." or "e.g." */
  public static final NodePattern nonWordPunct = NodePattern.PUNCT.noForm(".*[\\p{L}\\d].*");

  /** A word starting with Latin letters, e.g. "helloworld" or "TCP42", but not "123sum" or "ПОЛЬЗОВАТЕЛЬprogrammer" */
  public static final NodePattern latin = NodePattern.N.form("[a-z]+.*");

  /**
   * Roman numerals written with Latin letters or with look-alike Cyrillic letters.
   * Attempt to parse "IV" and "IХ" will return {@code true}
   */
  public static final NodePattern romanNumeral = NodePattern.N.formCaseSensitive("[IVXLCDM\u0406\u0425\u0421\u041c]+");

  /** Either starting with Latin letters or containing digits. I.e. it's some weird word or technical term. */
  public static final NodePattern latinOrNumber = NodePattern.N.form("[a-z]+.*|.*\\d.*");

  /**
   * The first word in sentence, possibly preceded by non-word punctuation.
   */
  public static final NodePattern firstWord = NodePattern.custom(node -> {
    // Skips non-word punctuation backwards; the node is first when nothing but such punctuation
    // precedes it.
    for (node = node.prevNode(); nonWordPunct.matches(node); node = node.prevNode())
      ;
    return node == null;
  });

  /**
   * The first token in sentence, be it a word or punctuation.
   */
  public static final NodePattern firstToken = NodePattern.custom(node -> node.prevNode() == null);

  /**
   * The last word in sentence, possibly followed by non-word punctuation.
   */
  public static final NodePattern lastWord = NodePattern.custom(node -> {
    // Same as firstWord, but forwards: only non-word punctuation may follow.
    for (node = node.nextNode(); nonWordPunct.matches(node); node = node.nextNode())
      ;
    return node == null;
  });

  /**
   * The last token in sentence, be it a word or punctuation.
   */
  public static final NodePattern lastToken = NodePattern.custom(n -> n.nextNode() == null);

  /** A node whose phrase starts with the first word of the sentence */
  public static final NodePattern firstPhrase = NodePattern.N.withPhraseStart(firstWord);

  /**
   * The node is first among all its siblings in the tree (possibly except preceding punct), and its head comes after it
   */
  public static final NodePattern firstChildPhrase = NodePattern.custom(node -> {
    Node head = node.head();
    // Rejects roots and nodes whose head comes first, then requires that every dependent of the
    // head up to this node is punctuation.
    if (head == null || head.isBefore(node)) return false;
    for (Node dep : head.allDependents()) {
      if (dep == node) return true;
      if (!dep.hasHeadRelation("punct")) return false;
    }
    return false;
  });

  /**
   * The node is last among all its siblings in the tree (possibly except trailing punct), and its head comes before it
   */
  public static final NodePattern lastChildPhrase = NodePattern.custom(node -> {
    Node head = node.head();
    // Every sibling after the node must be punctuation.
    return head != null && head.isBefore(node) && head.allDependents().stream().filter(n -> n.isAfter(node)).allMatch(PUNCT::matches);
  });

  public static final NodePattern etAl = NodePattern.N.inFormSequence(0, "et", "al");

  private static final int VARIATION_SELECTOR_MIN = 0xfe00;
  private static final int VARIATION_SELECTOR_MAX = 0xfe0f;
  /** There are several invisible Unicode characters that change the looks of the preceding character, including {@code U+FE0F} which makes a character print as emoji. */
  public static final NodePattern variationSelector = TreeMigration.revise(
    "tree-exp lexer merges variation selectors with preceding tokens",
    NodePattern.N.form(IntStreamEx.rangeClosed(VARIATION_SELECTOR_MIN, VARIATION_SELECTOR_MAX).mapToObj(c -> String.valueOf((char) c)).toSet()));

  public static final NodePattern colon = NodePattern.N.form(":");
  public static final NodePattern semicolon = NodePattern.N.form(";");

  public static final NodePattern insideQuotes = NodePattern.custom(n -> n.tree().treeSupport().isInsideQuotes(n));

  private static final NodePattern emojiCandidate = NodePattern.N.form("\\p{So}+");

  /**
   * A symbol that is a part of an emoji, possibly spanning several adjacent symbol nodes and a trailing variation selector.
   */
  public static final NodePattern EMOJI = emojiCandidate.and(n -> findContainingEmoji(n) != null);

  public static final NodePattern punctOrEmoji = or(PUNCT, EMOJI);

  public static final NodePattern questionMark = NodePattern.N.form("\\?");
  public static final NodePattern withQuestionMark = or(
    N.withDependent("punct", questionMark),
    N.withPhraseEnd(or(questionMark, N.directlyBefore(questionMark)))
  );

  /** some weird number representations that would normally be either digits or digits with decimal separator */
  public static final NodePattern withNumberLikeForm = NodePattern.N.form("~?\\d+([,.]\\d+)*[kmgb]?");

  public static final NodePattern letterWord = NodePattern.N.letterWord();
  /**
   * A word consisting of upper case letters only.
   */
  public static final NodePattern upperCase = NodePattern.N.formCaseSensitive("\\p{Lu}+");
  public static final NodePattern lowerCase = NodePattern.N.formCaseSensitive("\\p{Ll}+");
  public static final NodePattern variableCase = NodePattern.N.formCaseSensitive(".*(\\p{Lu}\\p{Ll}|\\p{Ll}\\p{Lu}).*");
  public static final NodePattern capitalized = NodePattern.N.capitalized();

  /**
   * The text consists only of capitalized tokens, so we consider that every token should be capitalized.
   */
  public static final NodePattern inAllCapitalizedSentence = NodePattern.custom(node -> node.tree().treeSupport().hasAllCapitalizedStyle(node.tree()));
  /**
   * A capitalized token that doesn't start a sentence, in a text not written in all-capitalized style.
   */
  public static final NodePattern capitalizedMiddle = capitalized.andNot(NodePattern.custom(node -> TreeSupport.isCapitalizedSentenceStart(node)))
    .andNot(inAllCapitalizedSentence);

  // mathematical and programming expressions

  /** '=', '>', '<' */
  public static final NodePattern comparisonOperators = NodePattern.N.form("[=<>]");
  /** '-', '−', '+', '*', '/', '%' */
  public static final NodePattern arithmetics = or(NodePattern.N.form("[-\u2212+*/%]"), comparisonOperators);

  public static final NodePattern beforeParenth = NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.form("[(]"));

  public static final NodePattern slash = NodePattern.N.form("/");
  public static final NodePattern backSlash = NodePattern.N.form("\\\\");
  public static final NodePattern anySlash = or(slash, backSlash);
  public static final NodePattern beforeSlash = NodePattern.N.noSpaceAfter().directlyBefore(slash);
  public static final NodePattern beforeSlashOrParenth = or(beforeSlash, beforeParenth);

  public static final NodePattern urlLike = NodePattern.N.form("[a-z]+://.*");

  public static final NodePattern startsLikeListItem = NodePattern.N.inPhrase(ROOT.withPhraseStart(NodePattern.N.form("[-*•○]")));

  // various things

  /**
   * hashtags obviously don't need spaces, special rules for {@code #}
   */
  public static final NodePattern hashtag = NodePattern.N.noSpaceBefore().directlyAfter(NodePattern.N.form("#"));
  public static final NodePattern hardcodedProduct = or(
    NodePattern.N.form("wikileaks|kotlin|cassandra|markdown|gradle"),
    NodePattern.N.inFormSequence(0, "open", "collective"));
  public static final NodePattern hardcodedOrganization = NodePattern.N.form("Monsanto");
  public static final NodePattern nerPerson = NodePattern.N.label("PERSON")
    .andNot(hardcodedProduct)
    .andNot(NodePattern.N.formCaseSensitive("\\p{Lu}{2,}")); // not all-caps
  public static final NodePattern forceConcatWithPrev = NodePattern.N.correct(NodeCorrector.concatenate(-1));

  public static final String nicknameMentionRegex = "@[\\p{L}\\d.]+";
  private static final NodePattern nicknameMention = NodePattern.N.formCaseSensitive(nicknameMentionRegex);
  private static final NodePattern personMentionStart = NodePattern.N.formCaseSensitive("@" + "\\p{Lu}[\\p{L}\\d.]+");
  /**
   * Matches nicknames (starting from '@'), starts of person names (@First removed from @First.Last),
   * and ends of person names (across the dot). Only matches capitalized ends for names.
   */
  public static final NodePattern personMentionEnd = or(
    nicknameMention,
    personMentionStart,
    NodePattern.N.formCaseSensitive("\\p{Lu}[\\p{L}\\d]+").directlyAfter(skipBack(dot.noSpaceAround(), personMentionStart))
  );

  /**
   * Parentheses, regardless of their direction
   */
  public static final NodePattern parenthesis = NodePattern.N.form("[()]");
  public static final NodePattern openingParen = NodePattern.N.form("\\(");
  public static final NodePattern closingParen = NodePattern.N.form("\\)");
  /**
   * Like {@link CommonPatterns#closingParen}, but catches only unpaired closing parentheses
   * <p>
   * TODO: rather rely on paren nesting during text preprocessing?
   */
  static final NodePattern unpairedClosingParen = closingParen.and(node -> {
    List<Node> nodes = node.tree().nodes();
    // Counts parentheses from the start of the tree up to the given node; the count going negative
    // at or before it means a ")" without an earlier "(".
    int nesting = 0;
    for (Node n : nodes) {
      if ("(".equals(n.form())) {
        nesting++;
      } else if (")".equals(n.form())) {
        nesting--;
      }
      // Checked before the break so that the given node itself can be the unmatched one.
      if (nesting < 0) return true;
      if (n == node) break;
    }
    return false;
  });
  /**
   * Only checks that some "(" occurs anywhere before and some ")" anywhere after, not that they
   * enclose the node as a pair.
   */
  public static final NodePattern inParentheses = NodePattern.custom(node -> node.back().anyMatch(openingParen::matches) && node.forward().anyMatch(closingParen::matches));

  /** A node in a phrase enclosed in parentheses, e.g. "(here)" */
  public static final NodePattern parenthesizedPhrase = N.withPhraseEnd(closingParen).withPhraseStart(or(openingParen, N.directlyAfter(openingParen), skipBack(PUNCT, openingParen)));
  /**
   * A word that is directly surrounded with quotes, e.g. "'here'".
   */
  public static final NodePattern quotedWord = N.noSpaceAround().directlyAfter(Quotes.ANY).directlyBefore(Quotes.ANY);

  public static final NodePattern reportWithPrevWord = NodePattern.custom((node, match) -> match.withReportedRange(withPrevWord(node), node.tree()));
  /**
   * When no next node exists, the range covers only the node itself.
   */
  public static final NodePattern reportWithNext = NodePattern.custom((node, match) -> match.withReportedRange(node.startOffset(), (node.nextNode() != null ? node.nextNode() : node).endOffset(), node.tree()));
  public static final NodePattern highlightPlusOneChar = NodePattern.custom((node, match) -> {
    Tree tree = node.tree();
    // Extends the report by one character after the node, or by one before when the node ends the
    // text; Math.max keeps the start at zero when the node also starts the text.
    int nextChar = node.endOffset() + 1;
    int prevChar = node.startOffset() - 1;
    return nextChar <= tree.text().length() ? match.withReportedRange(node.startOffset(), nextChar, tree) : match.withReportedRange(Math.max(0, prevChar), node.endOffset(), tree);
  });

  @Language("RegExp")
  public static final String currencySymbols = "[$£€¥₽]";
  public static final NodePattern ascendingRange = NodePattern.custom(node -> {
    try {
      // Used for ranges like "3-5": the node two positions ahead must parse as a larger integer;
      // any non-integer form gives false.
      return Integer.parseInt(node.form()) < Integer.parseInt(node.neighbor(2).form());
    } catch (NumberFormatException e) {
      return false;
    }
  });

  public static final NodePattern conjBeforeHead = NodePattern.N.beforeHead().withHeadRelation("conj");

  // one to three hyphens used like a dash
  public static final NodePattern dashLikeHyphens = NodePattern.N.form("-{1,3}");

  /** Operator-like "!!" and "??": standing alone, quoted, or attached to surrounding code. */
  private static final NodePattern specialOperator = NodePattern.N.form("!!|\\?\\?")
    .andOr(NodePattern.N.spaceAround(), quotedWord,
      NodePattern.N.noSpaceBefore().andOr(
        NodePattern.N.directlyAfter(closingParen),
        NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.form("[.].*"))));

  public static final NodePattern arrow = NodePattern.N.form("[⇟⇞←→↑↓↘↖⇥⇧⏎↩↵⇩⌫⌦↔]");
  public static final NodePattern ellipsis = NodePattern.N.form("…|\\.\\.\\.");

  public static final NodePattern inCodeContext = NodePattern.custom(n -> {
    List<TextRange> fragments = CodeDetector.findCodeFragments(n.tree().text());
    return fragments.stream().anyMatch(r -> r.encloses(n.textRange()));
  });

  // patterns that process other patterns

  /**
   * A word that occurs two times directly one after another, e.g. "the the".
   * Hyphen-connected repetitions ("well-well") and words without POS having mixed case are not accepted.
   * @param condition extra condition for match (first word, second word) to treat them as unintended repetition (like "came came")
   */
  public static NodePattern repeatedWord(BiPredicate<Node, Node> condition) {
    // The word must repeat the previous one, not be joined to it by a hyphen on either side, and
    // not be a mixed-case token without POS; the correction deletes the second word.
    return letterWord.sameWordAs(-1)
      .directlyAfter(not(N.noSpaceBefore().directlyAfter(HYPHEN_NODE)))
      .andNot(N.noPos().formCaseSensitive(".*\\p{Ll}\\p{Lu}.*"))
      .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_NODE))
      .reportEverythingTouched()
      .and(node -> condition.test(node.neighbor(-1), node))
      .correct(NodeCorrector.replace(""));
  }

  /** An accidentally duplicated two-word phrase: "now is now is the time" -> "now is the time" */
  public static NodePattern repeatedPhrase() {
    // Filters out cases where a lowercase word is followed two words later by a capitalized one,
    // as in names.
    NodePattern lowBeforeCapitalized = not(capitalized).withNeighbor(2, capitalized);
    return letterWord.sameWordAs(2).directlyBefore(letterWord.sameWordAs(2))
      .andNot(lowBeforeCapitalized)
      .andNot(N.directlyBefore(lowBeforeCapitalized))
      .reportEverythingTouched()
      .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), ""));
  }

  /**
   * A variation of the given pattern for conjuncts
   * @return a pattern that is true if the argument is true for the accepted node, or, for a conjunct, for its head
   */
  public static NodePattern possiblyConj(NodePattern pattern) {
    return possiblySkipUp("conj", pattern);
  }

  /** This pattern returns true if the provided pattern is true for the accepted node and, if it's a conjunct, also for its head */
  public static NodePattern trueAlsoForConjHead(NodePattern pattern) {
    return pattern.andOr(N.noHeadRelation("conj"), N.withHead("conj", pattern));
  }

  /**
   * @return if the accepted node is found in conjunction, this pattern instead looks at the conjunction head.
   */
  public static NodePattern skipConjUp(NodePattern pattern) {
    return skipUp("conj", pattern);
  }

  /**
   * @param rel the relation under which the skipping must apply, e.g. "conj"
   * @return true if {@code pattern} matches the accepted node or one of its dependents under {@code rel}
   */
  public static NodePattern possiblySkipDown(String rel, NodePattern pattern) {
    return N.or(pattern, N.withDependent(rel, pattern));
  }


  public static NodePattern possiblySkipUp(String rel, NodePattern pattern) {
    return possiblySkipUp(NodePattern.N.withHeadRelation(rel), pattern);
  }

  public static NodePattern possiblySkipUp(NodePattern toSkip, NodePattern pattern) {
    return or(pattern, toSkip.withHead(pattern));
  }

  public static NodePattern skipUp(String rel, NodePattern pattern) {
    // A conjunct is checked only through its head; any other node is checked directly.
    return or(not(N.withHeadRelation(rel)).and(pattern), N.withHead(rel, pattern));
  }

  /**
   * Matches a node directly after {@code prev}, possibly with a {@code toSkip} node in between.
   */
  public static NodePattern afterSkipping(NodePattern toSkip, NodePattern prev) {
    return N.directlyAfter(skipBack(toSkip, prev));
  }

  /**
   * Matches a node satisfying {@code toMatch}, or a {@code toSkip} node directly after such a node
   * @param toSkip set of tokens to be skipped
   * @param toMatch the pattern to apply to the token or the one before it, if the token should be skipped
   */
  public static NodePattern skipBack(NodePattern toSkip, NodePattern toMatch) {
    // A skippable node is judged by the node before it; any other node is judged directly.
    return or(toSkip.directlyAfter(toMatch), not(toSkip).and(toMatch));
  }

  public static NodePattern beforeSkipping(NodePattern toSkip, NodePattern next) {
    return N.directlyBefore(skipForward(toSkip, next));
  }

  public static NodePattern skipForward(NodePattern toSkip, NodePattern toMatch) {
    return or(toSkip.directlyBefore(toMatch), not(toSkip).and(toMatch));
  }

  // corrections

  /**
   * @return a correction that replaces the reported punctuation node {@code punct} along with all its surrounding spaces with a single {@code replacement} string.
   */
  public static NodeCorrector replaceWithWhitespace(Node punct, String replacement) {
    return NodeCorrector.rawReplace(includeSurroundingWhitespace(punct), replacement);
  }

  /**
   * @return given node's text range expanded so that all adjacent whitespaces are included
   */
  public static TextRange includeSurroundingWhitespace(Node node) {
    Node prev = node.prevNode();
    Node next = node.nextNode();
    // Spans from the end of the previous node to the start of the next one, so the spaces on both
    // sides are included; at the text edges the node's own bounds are used.
    return new TextRange(prev != null ? prev.endOffset() : node.startOffset(), next != null ? next.startOffset() : node.endOffset());
  }

  /**
   * @return matches a node directly before a phrase containing a dependent that follows the node and matches {@code dependentPattern},
   * while the dependent's head comes before the node.
   */
  public static NodePattern separatesHeadDependent(NodePattern dependentPattern) {
    // Marks the node and requires the next phrase to contain a dependent after the mark whose head
    // lies before it, while the previous phrase must not already extend past the mark.
    return N.markAs("Punct")
      .directlyBefore(N.inPhrase(N.after("Punct").withHead(N.before("Punct")).and(dependentPattern)))
      .andNot(N.directlyAfter(N.inPhrase(N.after("Punct"))));
  }

  /** Like {@link #separatesHeadDependent(NodePattern)}, but the dependent comes before the node and its head after it */
  public static NodePattern separatesDependentHead(NodePattern dependentPattern) {
    return N.markAs("Punct")
      .directlyAfter(N.inPhrase(N.before("Punct").withHead(N.after("Punct")).and(dependentPattern)))
      .andNot(N.directlyBefore(N.inPhrase(N.before("Punct"))));
  }

  public static NodePattern highlightWithTrailingSpace() {
    return NodePattern.custom((node, match) -> match.withReportedRange(withTrailingSpace(node), node.tree()));
  }

  public static @NotNull TextRange withTrailingSpace(Node node) {
    Node next = node.nextNode();
    // Without a next node, no trailing space is added.
    return new TextRange(node.startOffset(), next == null ? node.endOffset() : next.startOffset());
  }

  // reporting ranges

  static final NodePattern reportingWordPart = or(not(PUNCT).andNot(punctForm), HYPHEN_LIKE_NODE);
  private static final NodePattern mustIncludePrevWord = or(PUNCT, punctForm)
    .andNot(N.spaceBefore().noSpaceAfter().andOr(Quotes.ANY, N.form("[(\\[<{]")));

  static final String smileyEyes = "[:;=]";
  static final String smileyMouth = "[)\\](\\[/\\\\*opd3\u043e\u0440\u0437><]";

  /**
   * @return place + preceding words in the same phrase bounded by a space, e.g. "severalWords ,"
   */
  public static TextRange withPrevWord(Node place) {
    // Starting from the node itself, drops attached punctuation, then every token glued to the
    // previous one without a space; the first remaining node starts the range, and when none
    // remains the first node of the tree is used.
    Node wordStart = place.back().dropWhile(mustIncludePrevWord::matches).dropWhile(N.noSpaceBefore().directlyAfter(reportingWordPart)::matches).findFirst().orElse(null);
    Tree tree = place.tree();
    // wordStart is null only when the scan reached the beginning of the sentence, in which case
    // the range starts at the first node.
    int start = (wordStart == null ? tree.nodes().getFirst() : wordStart).startOffset();
    int end = place.endOffset();
    // A one-character range is widened by one character when the text allows, so a lone sign like
    // "," still gives a visible highlight; at the end of the text it stays one character.
    if (start == end - 1 && end < tree.text().length()) end++;
    return new TextRange(start, end);
  }

  /** Reports the phrase of the accepted node, leaving out a punctuation node at its start or end */
  public static NodePattern highlightPhrase() {
    // Marks the first non-punctuation token of the phrase as start and reports from it to the last
    // non-punctuation token.
    return N.withPhraseStart(or(NodePattern.not(PUNCT).markAs("PhraseStart"), PUNCT.directlyBefore(N.markAs("PhraseStart"))))
      .withPhraseEnd(or(not(PUNCT).reportRangeTo("PhraseStart"), PUNCT.directlyAfter(N.reportRangeTo("PhraseStart"))));
  }

  // common rule body parts

  public static boolean isCustomCase(String form) {
    // ChoiCe
    return form.chars().skip(1).anyMatch(Character::isUpperCase);
  }

  private static Optional<String> splitToTwoWords(String concat, TreeSupport support, int splitIndex) {
    // Split points at 0 or at the full length would give an empty word, so they produce no
    // suggestion.
    if (splitIndex > 0 && splitIndex < concat.length()) {
      String w1 = concat.substring(0, splitIndex);
      String w2 = concat.substring(splitIndex);
      // Both halves must be known words with a POS, not mixed case, and offered by the
      // spellchecker, e.g. "thisis" split at 4 gives "this is".
      if (isWord(support, w1) && isWord(support, w2) && support.isSuggestedBySpellchecker(w1) && support.isSuggestedBySpellchecker(w2)) {
        return Optional.of(w1 + " " + w2);
      }
    }
    return Optional.empty();
  }

  private static boolean isWord(TreeSupport support, String s) {
    // isCustomCase rules out mixed-case parts like "ChoiCe", which the tagger might still accept.
    return !isCustomCase(s) && support.tagToken(s).tokenReadings().stream().anyMatch(r -> r.pos() != null);
  }

  /**
   * @param ignore must be false for a sequence of nodes to be counted
   * @return 2 consecutive unknown words separated by a space that should be joined, or split at another place
   */
  public static NodePattern misplacedSpace(String msgFormat, NodePattern ignore) {
    return letterWord.spaceAfter().noPos()
      .directlyBefore(letterWord.noPos().andNot(etAl))
      .andNot(N.noSpaceBefore().directlyAfter(letterWord))
      .andNot(N.withNeighbor(2, letterWord.noSpaceBefore()))
      .andNot(NodePattern.custom(n -> n.tree().treeSupport().isAcceptedBySpellchecker(n.form()) && n.tree().treeSupport().isAcceptedBySpellchecker(n.neighbor(1).form())))
      .andNot(ignore)
      .and((n1, match) -> {
        Node n2 = n1.neighbor(1);
        String concat = n1.form() + n2.form();
        List<String> suggestions = new ArrayList<>();
        TreeSupport support = n1.tree().treeSupport();
        // Joining the two words is preferred; splitting elsewhere is tried only when the joined
        // form is not suggested.
        if (!isCustomCase(concat) && support.isSuggestedBySpellchecker(concat)) {
          suggestions.add(concat);
        }
        else {
          // try moving the space one letter to the left or to the right
          splitToTwoWords(concat, support, n1.form().length() - 1).ifPresent(suggestions::add);
          splitToTwoWords(concat, support, n1.form().length() + 1).ifPresent(suggestions::add);
        }
        if (!suggestions.isEmpty()) {
          // The message shows only the first suggestion, while the corrector offers all of them.
          return match.withMessage(String.format(msgFormat, suggestions.getFirst())).withCorrector(NodeCorrector.replaceNodes(n1, n2, () -> suggestions));
        }
        return null;
      });
  }

  public static NodePattern latinCyrillicConfusion(String latText, String cyrText, String msgFormat, String hint, String filterOutPos) {

    // The two strings are aligned by index: each Latin letter maps to the Cyrillic look-alike at
    // the same position, so both must keep the same length.
    String latinChars = "ceoapxyi\u00eb\u00efETIOPAHKXCBM";
    String cyrChars = "\u0441\u0435\u043e\u0430\u0440\u0445\u0443\u0456\u0451\u0457\u0415\u0422\u0406\u041e\u0420\u0410\u041d\u041a\u0425\u0421\u0412\u041c";

    Map<Character, Character> latCyrCorrespondences = new HashMap<>();
    Map<Character, Character> cyrLatCorrespondences = new HashMap<>();
    for (int i = 0; i < latinChars.length(); i++) {
      latCyrCorrespondences.put(latinChars.charAt(i), cyrChars.charAt(i));
      cyrLatCorrespondences.put(cyrChars.charAt(i), latinChars.charAt(i));
    }

    Pattern cyrLat = Pattern.compile(".*(\\p{InCyrillic}\\p{IsLatin}|\\p{IsLatin}\\p{InCyrillic}).*");

    // the node together with the nearest letters around it mixes Latin and Cyrillic
    NodePattern nextToForeignSymbols = NodePattern.custom(node -> {
      String sentence = node.tree().text();
      // Finds the nearest letter before and after the node in the text, ignoring spaces and
      // punctuation, so a one-letter word can be judged by its neighbours.
      String prev = new StringBuilder(sentence.substring(0, node.startOffset())).reverse().toString().chars().mapToObj(c -> (char) c).filter(c -> Character.isAlphabetic(c)).findFirst().map(c -> c + "").orElse("");
      String next = sentence.substring(node.endOffset()).chars().mapToObj(c -> (char) c).filter(c -> Character.isAlphabetic(c)).findFirst().map(c -> c + "").orElse("");
      return cyrLat.matcher(prev + node.form() + next).matches();
    });

    final EnglishTagger engTagger = EnglishTagger.INSTANCE;
    return or(
      NodePattern.N.form(".*(\\p{InCyrillic}\\p{IsLatin}|\\p{IsLatin}\\p{InCyrillic}).*"),
      or(N.spaceBefore(), firstWord).noPos()
        .and(nextToForeignSymbols)
        .andOr(not(upperCase).andNot(variableCase).form("..+"),
          not(capitalizedMiddle).form(".").inCloudTree().andNot(possiblyConj(N.withHeadRelation("appos|flat:foreign").afterHead().andNot(N.withNextSibling(letterWord)))).noDependents())
        .and(NodePattern.custom(node -> node.form().chars().mapToObj(c -> (char) c)
          .allMatch(c -> latCyrCorrespondences.get(c) != null || cyrLatCorrespondences.get(c) != null)))
    ).withSubstringHint(hint)
      .andOr(N.form("..+"), highlightWithTrailingSpace())
      .and((node, match) -> {
        StringBuilder latVariant = new StringBuilder();
        StringBuilder cyrVariant = new StringBuilder();
        for (char c : node.form().toCharArray()) {
          cyrVariant.append(latCyrCorrespondences.getOrDefault(c, c));
          latVariant.append(cyrLatCorrespondences.getOrDefault(c, c));
        }
        // Keeps only variants that no longer mix scripts and that are known words, either to the
        // English tagger or with a POS other than filterOutPos.
        List<String> outputList = Stream.of(latVariant.toString(), cyrVariant.toString()).filter(v -> !cyrLat.matcher(v).matches())
          .filter(v -> !engTagger.tag(List.of(v.toLowerCase(Locale.ROOT))).stream().allMatch(t -> t.isPosTagUnknown()) ||
            !node.tree().treeSupport().tagToken(v).posReadings().stream().filter(r -> filterOutPos == null || !r.matches(filterOutPos)).toList().isEmpty()).toList();
        // Zero or two valid variants make the intended script unclear, so no correction is made.
        if (outputList.size() != 1) return null;
        String output = outputList.getFirst();
        // The first character that differs from the corrected form is reported; when the form
        // already equals the output, there is nothing to correct.
        int diffIndex = Strings.commonPrefix(node.form(), output).length();
        if (diffIndex == output.length()) return null;
        String difference = node.form().charAt(diffIndex) + "";
        // The message prefix depends on the script of the offending character.
        boolean latin = difference.matches("\\p{IsLatin}");
        // The correction is batch-capable under one group name, so several confusions can be fixed
        // together, and it is auto-fixable.
        return match.withCorrector(NodeCorrector.replace(node, output).batchCapable("AlphabetConfusion"))
          .withMessage(String.format((latin ? latText : cyrText) + msgFormat, difference, output)).enableAutoFix();
      });
  }

  public static Supplier<NodePattern> expressivePunctuation(
    String msgMultiExclamation, String msgMultiQuestion, String msgMultiPunctuation) {
    return () -> or(
      N.form("!{2,}")
        .correct(NodeCorrector.replace("!"))
        .message(msgMultiExclamation),
      or(
        N.form("\\?{2,}").message(msgMultiQuestion),
        N.form(".*(\\?!|!\\?).*").message(msgMultiPunctuation)
      ).correct(NodeCorrector.replace("?"))
    ).andNot(specialOperator).and(reportWithPrevWord);
  }

  public static NodePattern exclamationMark(String msgExclamationMark, NodePattern customSuggestions) {
    return or(
      N.form("!")
        .directlyAfter(
          // Yahoo! logo
          N.noForm("Yahoo|Joomla|[/*]")
            // FRITZ!Box
            .andNot(N.form("FRITZ").withNeighbor(2, N.form("Box"))).includeIntoReport()
        )
        .andNot(N.noSpaceAfter().directlyBefore(N.form("=|\\*.*"))) // like "!=" or "*!INSERT*/"
        .andNot(
          N.directlyBefore(N.noHeadRelation("punct").noSpaceBefore())
            .andOr(N.spaceBefore(), N.directlyAfter(Quotes.ANY))
        ).includeIntoReport(),
      N.form("!{2,}").andNot(specialOperator)
    )
      .and(reportWithPrevWord)
      .andOr(
        customSuggestions,
        N.directlyBefore(N.form("[).]")).correct(NodeCorrector.replace("")),
        N.noSpaceAfter().directlyBefore(not(PUNCT)).correct(NodeCorrector.replace(". ")),
        N.correct(NodeCorrector.replace("."))
      )
      .andNot(inCodeContext)
      .andNot(insideQuotes)
      .message(msgExclamationMark);
  }

  public static NodePattern replacementProduces(@Language("RegExp") String regex, String replacement, @Language("RegExp") String posAfterReplacement) {
    Pattern formPattern = Pattern.compile("^" + regex + "$");
    RegexMatcher posMatcher = Regex.parse(posAfterReplacement).caseSensitiveMatcher();
    return NodePattern.custom(node -> {
      // replaceAll on a regex anchored at both ends rewrites the whole form or nothing; a
      // non-matching form is rejected before its replacement is tagged.
      String replaced = formPattern.matcher(node.lowForm()).replaceAll(replacement);
      return formPattern.matcher(node.lowForm()).matches() && node.tree().treeSupport().tagToken(replaced).posReadings().stream().anyMatch(posMatcher::matches);
    });
  }

  /** Smileys: eyes, an optional nose, then a mouth, e.g. ;-), :3, :-<, and some specific ones like <3 or o_o */
  public static NodePattern smileyUse(String msgSmileyUse) {
    // a smiley that is split into several nodes is matched by a separate pattern
    String smileyPossibleMiddle = "'?-?";
    String specificSmileys = "<3|o_o|\\*_\\*|\\^_\\^|\\^-\\^|\\._\\.|>_<|-_-";
    // A parenthesis attached under "punct" to a phrase that it opens or follows is ordinary
    // bracketing, not a mouth.
    NodePattern pairedParen = parenthesis.withHead("punct", or(N.withPhraseStart(parenthesis), N.directlyAfter(openingParen)));
    var star = N.form("\\*");
    // A star counts as paired when some earlier star directly precedes a non-space, as in
    // "*bold*", so the second star is not taken for a smiley mouth.
    NodePattern pairedStar = star.and(n -> n.back().skip(1).anyMatch(star.noSpaceAfter()::matches));
    NodePattern smileySeparatedPattern = N.noSpaceAfter().andOr(
      N.form(smileyEyes)
        .and(beforeSkipping(
          N.form(smileyPossibleMiddle),
          N.form(smileyMouth).noDependents("flat:foreign")
            .andNot(pairedParen).andNot(pairedStar)
            // there might be trailing closing parentheses, they are included into the smiley
            .and((mouthStart, match) -> {
              // Closing parentheses glued after the mouth belong to the smiley, e.g. ":-)))"; they
              // are collected so the removal covers them.
              List<Node> parens = mouthStart.forward().takeWhile(closingParen.noSpaceBefore()::matches).toList();
              int lastParen = parens.size() - 1;
              // If the first trailing parenthesis is paired with an earlier opening one, the last
              // one in the run is assumed to close that parenthesis and is kept out of the
              // removal; with a single paired parenthesis the mouth itself ends the smiley.
              if (!parens.isEmpty() && !unpairedClosingParen.matches(parens.getFirst())) {
                lastParen--; // one of them closes an earlier parenthesis, keep it
              }
              // lastParen becomes -1 when no parenthesis remains, and then the mouth node is the
              // smiley end.
              return match.withMarkedNode("SmileyEnd", lastParen < 0 ? mouthStart : parens.get(lastParen));
            })
        ))
        .andNot(N.inFormSequence(0, "=", ">")) // like "A => B"
        .andNot(N.noSpaceBefore().inFormSequence(1, "[+-]", ":", "\\*"))
        .andNot(colon.noSpaceAround().directlyBefore(N.form("/").noSpaceAfter())), 
      N.inFormSequence(0, "<", "3").directlyBefore(N.markAs("SmileyEnd")),
      N.inFormSequence(0, "\\.", "_", "\\.").withNeighbor(2, N.noSpaceBefore().markAs("SmileyEnd")),
      N.inFormSequence(0, ">", "_", "<").withNeighbor(2, N.noSpaceBefore().markAs("SmileyEnd")),
      N.inFormSequence(0, "-", "_", "-").withNeighbor(2, N.noSpaceBefore().markAs("SmileyEnd")),
      N.inFormSequence(0, "\\*", "_", "\\*").withNeighbor(2, N.noSpaceBefore().markAs("SmileyEnd"))
    );
    return or(
      or(N.form(smileyEyes + smileyPossibleMiddle + smileyMouth), N.form(specificSmileys))
        .spaceBefore()
        .correct(NodeCorrector.replace("")),
      smileySeparatedPattern.correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.marked("SmileyEnd"))))
      .message(msgSmileyUse);
  }

  public static NodePattern emojiUse(String msgEmojiUse) {
    // Matches the word inside ":smile:" written without spaces; the anchor is the middle node, so
    // removal runs from the neighbour before to the one after.
    NodePattern chatEmojiNoWhitespaces = N.noSpaceAround().andNot(capitalized).inFormSequence(1, ":", "\\w+", ":").andNot(N.withNeighbor(2, not(PUNCT).noSpaceBefore()));
    return or(
      NodePattern.custom((node, match) -> {
        NodeRange range = findContainingEmoji(node);
        if (range == null) return null;
        // A single-character emoji gives a highlight too small to see, so the report is widened to
        // include the preceding word.
        if (range.end().endOffset() - range.start().startOffset() == 1) {
          match = match.withReportedRange(withPrevWord(range.end()), node.tree());
        }
        return match.withCorrector(NodeCorrector.replaceNodes(range.start(), range.end(), ""));
      }).noForm("[⌘⌥⌃␣©®™°№◡●♦■○℃]").andNot(arrow),
      // chat emoji like ":smile:"
      chatEmojiNoWhitespaces.correct(NodeCorrector.removeNodes(NodePointer.neighbor(-1), NodePointer.neighbor(1)))
    ).message(msgEmojiUse);
  }

  private static @Nullable NodeRange findContainingEmoji(Node node) {
    if (isEmoji(node.form())) {
      return addVariationSelector(node, node);
    }

    // Only a node whose first code point is an "other symbol" can start or continue a multi-node
    // emoji; anything else is rejected before the costlier range search.
    int cp = node.form().codePointAt(0);
    if (Character.getType(cp) != Character.OTHER_SYMBOL) return null;

    // Walks back over symbol nodes glued to each other and forward the same way; Iterables.getLast
    // falls back to the node itself when nothing is adjacent.
    Node candidateStart = Iterables.getLast(node.back().takeWhile(n -> n == node || emojiCandidate.noSpaceAfter().matches(n)), node);
    Node candidateEnd = Iterables.getLast(node.forward().takeWhile(n -> n == node || emojiCandidate.noSpaceBefore().matches(n)), node);
    // A single symbol node that is not an emoji on its own may still be part of a multi-node
    // emoji, so every start before or at the node is tried against every end at or after it.
    if (candidateStart != node || candidateEnd != node) {
      // check all ranges starting between "candidateStart" and "node" and ending between "node" and "candidateEnd"
      List<Node> starts = candidateStart.forward().takeWhile(n -> !n.isAfter(node)).toList();
      List<Node> ends = node.forward().takeWhile(n -> !n.isAfter(candidateEnd)).toList();
      for (Node start : starts) {
        for (Node end : ends) {
          // The substring is taken from the raw text, so only ranges without spaces between nodes
          // are candidates, because the bounds came from noSpaceBefore and noSpaceAfter checks.
          if (isEmoji(node.tree().text().substring(start.startOffset(), end.endOffset()))) {
            return addVariationSelector(start, end);
          }
        }
      }
    }

    return null;
  }

  private static boolean isEmoji(String form) {
    if (EmojiManager.isEmoji(form)) return true;

    // Strips one trailing variation selector, e.g. a heart symbol followed by U+FE0F, and retries
    // the lookup; a form consisting of the selector alone is rejected by the length check.
    int lastCP = form.codePointBefore(form.length());
    int lastLen = Character.charCount(lastCP);
    return lastCP >= VARIATION_SELECTOR_MIN && lastCP <= VARIATION_SELECTOR_MAX && form.length() > lastLen &&
           EmojiManager.isEmoji(form.substring(0, form.length() - lastLen));
  }

  private static NodeRange addVariationSelector(Node start, Node end) {
    Node next = end.nextNode();
    // The selector is added to the range only when it touches the emoji with no gap, so a
    // separately typed selector after a space is not swallowed.
    if (variationSelector.matches(next) && end.endOffset() == next.startOffset()) {
      return new NodeRange(start, next);
    }
    return new NodeRange(start, end);
  }


  /**
   * @param replacement the text replacing both words
   */
  public static NodePattern plainReplace(String word1, String word2, String replacement) {
    // The anchor is the second word; the replacement spans from the word before it.
    return N.inFormSequence(1, word1, word2).reportEverythingTouched().and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node, replacement)));
  }

  public static NodeCorrector hyphenateNeighbors(Node first, Node second) {
    return NodeCorrector.replaceNodes(first, second, first.form() + "-" + second.form());
  }

  private static boolean areSameFormNeighbors(Node node1, Node node2) {
    return node1.form().equalsIgnoreCase(node2.form()) && node1.nextNode() == node2;
  }

  public static NodePattern severalDependents(String relations) {
    RegexMatcher matcher = Regex.parse(relations).caseSensitiveMatcher();
    return NodePattern.custom((node, match) -> {
      List<Node> dependents = new ArrayList<>();
      for (Node n : node.allDependents()) {
        if (matcher.matches(n.headRelation())) {
          dependents.add(n);
        }
      }
      for (int i = 1; i < dependents.size(); i++) {
        // Two matching dependents that are adjacent tokens with the same form are treated as a
        // repetition typo, not as several dependents.
        if (areSameFormNeighbors(dependents.get(i-1), dependents.get(i))) {
          // like "The same same thing"
          return null;
        }
      }
      // Fewer than two matching dependents give no match.
      return dependents.size() > 1 ? match.withTouchedNodes(dependents) : null;
    });
  }

  /** A dependent with no other dependents of its head located between them. */
  public static final NodePattern closestDepToHead = N.markAs("ClosestDep").withHead(N.markAs("Head").noDependents(N.between("ClosestDep", "Head")).noDependents(N.between("Head", "ClosestDep")).unmark("Head"));

  public static NodePattern capitalizedHasPos(String pos) {
    RegexMatcher matcher = Regex.parse(pos).caseSensitiveMatcher();
    return NodePattern.custom(n -> n.tree().treeSupport().tagToken(StringTools.uppercaseFirstChar(n.form())).posReadings().stream().anyMatch(matcher::matches));
  }

  public static NodePattern lowercasedHasPos(String pos) {
    RegexMatcher matcher = Regex.parse(pos).caseSensitiveMatcher();
    return NodePattern.custom(n -> n.tagIndependentlyLowForm().posReadings().stream().anyMatch(matcher::matches));
  }

  public static NodePattern googleProducts(String msgFormat) {
    return or(
      N.form("googlemaps?").correct(NodeCorrector.replace("Google Maps")).message(String.format(msgFormat, "Google Maps")),
      N.form("google").directlyBefore(or(
        N.form("map").correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "Google Maps")).message(String.format(msgFormat, "Google Maps")),
        N.form("docks").correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "Google Docs")).message(String.format(msgFormat, "Google Docs"))))
    );
  }

  public static boolean haveSameLemma(Node n1, Node n2) {
    return n1.lemmaReadings().stream().anyMatch(n2.lemmaReadings()::contains);
  }

  public static boolean haveSamePos(Node n1, Node n2) {
    return n1.posReadings().stream().anyMatch(n2.posReadings()::contains);
  }

  public static NodeCorrector capitalizeNode(Node node) {
    return NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form()));
  }

  public static NodeCorrector lowercaseNode(Node node) {
    return NodeCorrector.rawReplace(node.textRange(), node.lowForm());
  }

  public static final NodePattern capitalize = NodePattern.custom((n, match) -> match.withCorrector(capitalizeNode(n)));
  public static final NodePattern toLowerCase = NodePattern.custom((n, match) -> match.withCorrector(lowercaseNode(n)));

  public static boolean isInsidePattern(Node node, ai.grazie.nlp.patterns.Pattern pattern) {
    return pattern.find(node.tree().text()).stream().anyMatch(r -> r.getStart() <= node.startOffset() && node.endOffset() <= r.getEndExclusive());
  }
}
