/*
 * Detects near-misspellings of known multi-word phrases and suggests the listed spelling. The
 * constructor reads every phrase from the KnownPhrases files and indexes it in byHash under hashes
 * of its first key characters. For each tree, the matches cache tries every valid start node:
 * matchFrom gathers candidate phrases by the same hashes, then grows the range word by word, with
 * PhraseMatcher tracking the edit distance to each candidate. Close matches are filtered by where
 * significant typos fall, then by named-entity checks and popular-typo reduction. The public
 * pattern methods look up a start node in that cached map and turn the Match into a corrector and
 * a message, while popularTypo and allowTypoFixes change state that later matching reads.
 */
package ai.grazie.rules.common;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.nlp.langs.alphabet.Alphabet;
import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.tree.Formatter;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeCache;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.rules.util.TransformingCharSequence;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.punctForm;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.slash;
import static ai.grazie.rules.common.Diacritics.isDiacritic;
import static ai.grazie.rules.common.Diacritics.removeDiacritics;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.util.CharUtil.isAnySpace;
import static java.lang.Character.LINE_SEPARATOR;
import static java.lang.Character.PARAGRAPH_SEPARATOR;
import static java.lang.Math.min;

/**
 * Finds misspelled multi-word phrases in the text and suggests their known spelling.
 */
public class MultiWordSpelling {
  /**
   * Starting value of allowTypoFixes; allowTypoFixes only wraps it in a wider or(), so these cases
   * stay allowed after any configuration.
   */
  private static final NodePattern
    DEFAULT_ALLOW_TYPO_FIXES = or(HYPHEN_NODE, not(PUNCT).andOr(N.noPos(), N.noLemma(".*")));

  /**
   * Only checked by an assertion in the constructor.
   */
  private static final int MIN_KEY_LENGTH = 3;
  /**
   * Count of leading key characters hashed by startHashes and size of its hash array; start words
   * whose form is longer than this are also pruned with canBePrefix in candidatePhrases.
   */
  private static final int HASHING_START_LENGTH = 5;
  /**
   * Checked per phrase by an assertion, and added to maxKeyLength in matchFrom as slack for
   * separators, because that loop bound counts text offsets rather than key characters.
   */
  private static final int MAX_WORDS = 6;

  /**
   * Maps each of a phrase's start hashes to the phrases having it; if two of a phrase's hashes
   * coincide, the phrase is listed twice under that hash, which candidatePhrases removes with a
   * set.
   */
  private final Int2ObjectMap<List<Phrase>> byHash = new Int2ObjectOpenHashMap<>();
  /**
   * Length of the longest key among all indexed phrases; matchFrom stops growing a range once its
   * key would exceed it.
   */
  private final int maxKeyLength;
  private final KnownPhrases knownPhrases;

  private NodePattern allowTypoFixes = DEFAULT_ALLOW_TYPO_FIXES;
  /**
   * Consulted in order by reduceSignificance; the constructor registers the first entry.
   */
  private final List<PopularTypo> popularTypos = new ArrayList<>();

  public MultiWordSpelling(KnownPhrases knownPhrases) {
    this.knownPhrases = knownPhrases;
    Set<Phrase> added = new HashSet<>();
    for (String file : knownPhrases.multiWordFiles()) {
      for (KnownPhrases.Phrase pair : knownPhrases.phrasesFromFile(file)) {
        String phrase = pair.phrase();
        String line = pair.source();

        String[] words = splitWords(phrase);
        assert words.length <= MAX_WORDS : "Phrases of more than " + MAX_WORDS + " are not yet supported: '" + phrase + "' in line " + line;

        // Phrases from a file named multi-word-no-typos.txt may only match when their keys are
        // equal, as enforced in Phrase.isFullMatch.
        Phrase p = new Phrase(phrase, multiWordKey(phrase), !file.endsWith("multi-word-no-typos.txt"), normalizeForDistance(phrase));
        // Record equality covers all four components, so the same text read with different typo
        // flags counts as two phrases here.
        if (!added.add(p)) {
          throw new AssertionError("Duplicate phrase: '" + phrase + "' in " + line);
        }
        assert p.key.length() >= MIN_KEY_LENGTH : "Phrases should be long enough: '" + phrase + "' in line " + line;

        // A null result means some non-skipped character is not a letter or digit; the assertion
        // reports it before the loop would fail.
        int[] hashes = startHashes(phrase, 0);
        assert hashes != null : "Disallowed non-word character in '" + phrase + "' in line " + line;
        for (int hash : hashes) {
          byHash.computeIfAbsent(hash, __ -> new ArrayList<>()).add(p);
        }
      }
    }
    // Throws when no phrase was read, since max() of an empty stream has no value.
    maxKeyLength = StreamEx.of(byHash.values()).flatCollection(Function.identity()).mapToInt(s -> s.key.length()).max().orElseThrow();
    // Runs of two or more spaces in the text against one space in the phrase count as a popular
    // typo, so extra spaces alone do not make a difference too big.
    popularTypo("  +", " ");
  }

  /**
   * Both regexes are matched by PhraseDiff.Span.reduce against the actual and expected texts;
   * returns this so calls can be chained.
   */
  public MultiWordSpelling popularTypo(@Language("RegExp") String actualRegex, @Language("RegExp") String expectedRegex) {
    popularTypos.add(new PopularTypo(Pattern.compile(actualRegex), Pattern.compile(expectedRegex)));
    return this;
  }

  /**
   * Only used to count words for the MAX_WORDS assertion.
   */
  private static String[] splitWords(String phrase) {
    return phrase.split("[- ]");
  }

  /**
   * Turns hyphens, spaces and line or paragraph separators into one space, drops apostrophe-like
   * characters and strips diacritics; the builder is only created at the first changed character,
   * so unchanged text is returned as is. Example: "rock-’n’-roll" becomes "rock n roll", because
   * the removed apostrophes do not reset prev and the second hyphen follows "n".
   */
  private static String normalizeForDistance(String text) {
    StringBuilder result = null;
    char prev = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      char normal = normalizeForDistance(c);
      if (normal == ' ' && prev == ' ') {
        normal = 0; // collapse consecutive separators into a single space
      }
      if (normal != 0) {
        prev = normal;
      }
      if (normal != c && result == null) {
        result = new StringBuilder(text.substring(0, i));
      }
      if (result != null && normal != 0) {
        result.append(normal);
      }
    }
    return result == null ? text : result.toString();
  }

  /**
   * Returning 0 marks a character to drop; the caller does not append it.
   */
  private static char normalizeForDistance(char c) {
    return c != '-' && !isAnySpace(c) && !isSeparator(Character.getType(c)) 
           ? (aposLike.indexOf(c) >= 0 ? 0 : Diacritics.removeDiacritic(c))
           : ' ';
  }

  /**
   * Like normalizeForDistance(char), but apostrophe-like characters become one canonical
   * apostrophe instead of being dropped, letters of the language's alphabet keep their diacritics,
   * and everything is lowercased.
   */
  private char normalizeForBigChangeCheck(char c) {
    return c != '-' && !isAnySpace(c) && !isSeparator(Character.getType(c))
           ? (aposLike.indexOf(c) >= 0
              ? '\u2019'
              : Character.toLowerCase(knownPhrases.language.getAlphabet().matchEntire(String.valueOf(c)) ? c : Diacritics.removeDiacritic(c)))
           : ' ';
  }

  private static boolean isSeparator(int type) {
    return type == LINE_SEPARATOR || type == PARAGRAPH_SEPARATOR;
  }

  /**
   * Allow fixing typos in a range when all nodes covered by it match one of the given patterns,
   * in addition to the default ones (hyphens, and non-punctuation without a part of speech or a lemma).
   */
  public MultiWordSpelling allowTypoFixes(NodePattern... patterns) {
    // Appends to the current pattern, so repeated calls accumulate.
    allowTypoFixes = or(StreamEx.of(allowTypoFixes).append(patterns).toArray(NodePattern[]::new));
    return this;
  }

  /**
   * Create a pattern out of the given message patterns about typos and smaller changes.
   * The pattern is active when a multiword phrase is about to be changed. 
   */
  public NodePattern pattern(String typoMsgPattern, String minorMsgPattern) {
    return custom((start, match) -> {
      // Null when no match begins at this node, which is every node that failed validStart or
      // matchFrom.
      Match result = start.tree().getCached(matches).get(start);
      if (result == null) return null;

      Phrase sug = result.suggestions.getFirst();
      // Only the first suggestion decides the message and fills the %s-style placeholder, though
      // the corrector offers all suggestions.
      String msg = rangeWithSignificantTypos(start, result.end, sug) != null ? typoMsgPattern : minorMsgPattern;
      return match
        .withCorrector(result.corrector())
        .withMessage(msg.formatted(sug.original));
    });
  }

  /**
   * Create a pattern that matches if the suggested phrase changes the diacritics.
   */
  public NodePattern diacriticPattern(String wordMsg, String phraseMsg) {
    return custom((start, match) -> {
      Match result = start.tree().getCached(matches).get(start);
      // start == end means the match covers one node, which selects the word message.
      return result == null || !result.changesDiacritics() ? null : match
        .withCorrector(result.corrector())
        .withMessage(result.start == result.end ? wordMsg : phraseMsg);
    });
  }

  /**
   * Produce a pattern for all non-diacritic changes and ignore diacritic-only ones (they're covered by {@link #diacriticPattern(String, String)}).
   */
  public NodePattern nonDiacriticPattern(String typoMsgPattern, String minorMsgPattern) {
    return custom((start, match) -> {
      Match result = start.tree().getCached(matches).get(start);
      if (result == null || result.isDiacriticOnlyDifference()) return null;

      Phrase sug = result.suggestions.getFirst();
      String msg = rangeWithSignificantTypos(start, result.end, sug) != null ? typoMsgPattern : minorMsgPattern;
      return match
        .withCorrector(result.corrector())
        .withMessage(msg.formatted(sug.original));
    });
  }

  /**
   * A match may only start at a word beginning with a letter or digit and not glued to a preceding
   * hyphen, so no match begins inside a hyphenated compound.
   */
  private static final NodePattern validStart = N.form("[\\p{L}\\d].*").andNot(PUNCT).andNot(N.directlyAfter(noSpaceHyphen));

  /**
   * Grows the range one word at a time and returns the last accepted range, so a longer phrase
   * replaces a shorter one found earlier from the same start.
   */
  private @Nullable Match matchFrom(Node start) {
    List<PhraseMatcher> candidates = candidatePhrases(start);
    if (candidates.isEmpty()) return null;

    String sentence = start.tree().text();
    int startOffset = start.startOffset();
    Node lastSuggestionEnd = null;
    Match longestResult = null;
    // Offsets include separators, so MAX_WORDS of slack is added; the key-length check below gives
    // the exact stop.
    for (Node end = start; end != null && end.endOffset() - startOffset <= maxKeyLength + MAX_WORDS; end = nextWord(end)) {
      String phrase = sentence.substring(startOffset, end.endOffset());
      String key = multiWordKey(phrase);
      if (key.length() > maxKeyLength) break;

      Phrase actual = new Phrase(phrase, key, false, normalizeForDistance(phrase));
      List<PhraseMatcher> suggestions = new ArrayList<>();
      List<PhraseMatcher> toContinue = new ArrayList<>();
      for (PhraseMatcher c : candidates) {
        // Candidates reported as Incompatible are dropped for good; CloseMatch ones are
        // suggestions for this end, NeedExpansion ones wait for more words.
        AppendResult result = c.updatePrefix(key, actual, end);
        if (result != AppendResult.Incompatible) {
          (result == AppendResult.CloseMatch ? suggestions : toContinue).add(c);
        }
      }

      if (!suggestions.isEmpty() && !isRangeCoveredByValidPhrase(start, end)) {
        // Suggestions are put back into the candidates and lastSuggestionEnd is left unchanged, so
        // the range can continue past the hyphen.
        if (beforeHyphen.matches(end)) {
          // the range ends right before a hyphen: skip it and hope for more words after the hyphen
          candidates = StreamEx.of(toContinue).append(suggestions).toList();
          continue;
        }
        List<Phrase> filtered = filterSignificantTypos(start, end, suggestions, actual);
        if (!filtered.isEmpty()) {
          // An excluded start word cancels every range from this start, including a shorter result
          // already found.
          if (globalExclusions.matches(start)) return null;

          if (lastSuggestionEnd == null || allowExpansion(start, lastSuggestionEnd, end)) {
            longestResult = new Match(start, end, getClosestSuggestions(filtered, actual));
          }
        }
      }
      // Candidates that were close matches here are not tried on longer ranges.
      candidates = toContinue;
      if (candidates.isEmpty()) return longestResult;
      if (!suggestions.isEmpty()) {
        lastSuggestionEnd = end;
      }
    }
    return longestResult;
  }

  /**
   * Whether a match may be expanded to a longer range after a shorter range has already produced suggestions.
   * Subclasses can override it to restrict such expansions.
   */
  protected boolean allowExpansion(Node start, Node lastSuggestionEnd, Node expandedEnd) {
    return true;
  }

  /**
   * Only valid-phrase ranges without stripped diacritics that fully contain the text range
   * suppress a suggestion.
   */
  private boolean isRangeCoveredByValidPhrase(Node start, Node end) {
    return knownPhrases.validPhrases(start.tree()).stream().anyMatch(tr ->
      !tr.strippedDiacritics() && tr.start() <= start.startOffset() && end.endOffset() <= tr.end());
  }

  /**
   * Checked only after a suggestion survives filtering; a match against any alternative makes
   * matchFrom return null for that start node.
   */
  private static final NodePattern globalExclusions = or(
    N.form("watches|macros|phone"),
    or(
        N.noSpaceAfter().directlyBefore(or(slash, N.form("[_:]").noSpaceAfter())),
        N.noSpaceBefore().directlyAfter(or(slash, N.form("[_:]").noSpaceBefore())),
        N.noSpaceAround().andNot(firstToken).andNot(lastToken)
        // probably an email address or code-like item if there are uppercase characters
    ).andNot(capitalizedMiddle.andNot(quotedWord)),
    N.directlyAfter(N.form("#").noSpaceAfter()), // e.g. channel name
    N.formCaseSensitive("FOX"),
    N.formCaseSensitive("unicode").noSpaceAfter().directlyBefore(openingParen),
    N.formCaseSensitive("[A-Z]?(jetbrains|youtrack)").inFlatTree(),
    N.anyPos().directlyBefore(N.form("hub")).noForm("git"),
    lowerCase.inFormSequence(0, "intellij", "-", "idea", "-").withNeighbor(2, lowerCase).withNeighbor(4, lowerCase),
    N.formCaseSensitive("youtrack").directlyBefore(N.form("configure|start"))
  );

  private static final NodePattern hasLetterOrDigit = N.form(".*[\\p{L}\\d].*");
  /**
   * True when taking the following word as well brings the text closer to the suggestion, so
   * updatePrefix reports NeedExpansion instead of a close match.
   */
  private static boolean expandForBetterMatch(Node start, Node end, Phrase sug, Phrase actual) {
    Node next = nextWord(end);
    if (!hasLetterOrDigit.matches(next) && !dot.matches(next)) return false;

    String sentence = start.tree().text();
    return sug.matchDistance(normalizeForDistance(sentence.substring(start.startOffset(), next.endOffset())), false) <
           sug.matchDistance(actual.matchDistanceKey, false);
  }

  /**
   * Dots, backticks, apostrophes and quotes attached to the previous word, which nextWord does not
   * treat as phrase ends.
   */
  private static final NodePattern innerEntityPunct = N.form("[.`\u2019'\"]").noSpaceBefore();

  /**
   * Punctuation that ends a phrase, a slash, or a dotted word with letters on both sides of a dot.
   */
  private static final NodePattern matchEnd = or(
    PUNCT.andNot(innerEntityPunct).andNot(dot),
    slash, N.form("\\p{L}.+\\.\\p{L}.+"));

  /**
   * Steps over one hyphen-like node when a non-punctuation node follows it; returns null at the
   * tree end or at a matchEnd node, which ends the matchFrom loop.
   */
  private static @Nullable Node nextWord(Node node) {
    Node next = node.nextNode();
    if (HYPHEN_LIKE_NODE.matches(next) && !PUNCT.matches(next.nextNode())) {
      next = next.nextNode();
    }
    return next == null || matchEnd.matches(next) ? null : next;
  }

  private List<PhraseMatcher> candidatePhrases(Node start) {
    int[] hashes = startHashes(start.tree().text(), start.startOffset());
    if (hashes == null) return List.of();

    Set<Phrase> candidates = null;
    // A one-character start word skips the hash that leaves out the first key character, so
    // candidates must agree with the text on that character.
    boolean mustIncludeFirstChar = start.form().length() == 1;
    for (int i = mustIncludeFirstChar ? 1 : 0; i < hashes.length; i++) {
      int hash = hashes[i];
      List<Phrase> each = byHash.get(hash);
      if (each != null) {
        if (candidates == null) {
          // The linked set keeps candidates in hash order and removes phrases found under several
          // hashes.
          candidates = new LinkedHashSet<>(each);
        } else {
          candidates.addAll(each);
        }
      }
    }
    if (candidates == null) return List.of();

    // Pruning is applied only to start words longer than the hashed length, where the word alone
    // is enough to rule a phrase out.
    String key = start.form().length() <= HASHING_START_LENGTH ? null : multiWordKey(start.form());
    List<PhraseMatcher> matchers = new ArrayList<>();
    for (Phrase phrase : candidates) {
      // check that matching at least the start still makes sense
      if (key != null && !phrase.canBePrefix(key)) continue;
      matchers.add(new PhraseMatcher(phrase, start));
    }
    return matchers;
  }

  /**
   * Returns only the suggestions that differ from the text in case, diacritics or skipped
   * characters when there are any; otherwise, the ones whose typo range is allowed by a named
   * entity or by allowTypoFixes and whose differences are not too big.
   */
  private List<Phrase> filterSignificantTypos(Node start, Node end, List<PhraseMatcher> suggestions, Phrase actual) {
    List<Phrase> insignificant = new ArrayList<>();
    List<Phrase> allowedSignificant = new ArrayList<>();
    for (PhraseMatcher suggestion : suggestions) {
      TextRange range = rangeWithSignificantTypos(start, end, suggestion.phrase);
      if (range == null) {
        insignificant.add(suggestion.phrase);
        continue;
      }

      if (spansExactNamedEntity(start, end) || nodesInRange(start, range).allMatch(allowTypoFixes::matches)) {
        if (!hasTooBigDifferences(suggestion.phrase, actual)) {
          allowedSignificant.add(suggestion.phrase);
        }
      }
    }
    return insignificant.isEmpty() ? allowedSignificant : insignificant;
  }

  /**
   * Both sides are normalized per character, diffed, and the spans that consist only of popular
   * typos are removed before hasBigDifferences decides.
   */
  private boolean hasTooBigDifferences(Phrase expected, Phrase actual) {
    String actualNorm = new TransformingCharSequence(actual.original, this::normalizeForBigChangeCheck).toString();
    String expectedNorm = new TransformingCharSequence(expected.original, this::normalizeForBigChangeCheck).toString();
    PhraseDiff raw = PhraseDiff.build(expectedNorm, actualNorm);
    List<PhraseDiff.Span> reduced = StreamEx.of(raw.spans()).map(r -> reduceSignificance(raw, r)).nonNull().toList();
    return new PhraseDiff(raw.expected(), raw.actual(), reduced).hasBigDifferences();
  }

  /**
   * Reduces the given difference span by the popular typos registered via {@link #popularTypo(String, String)}.
   *
   * @return null if the span turns out to consist of popular typos only; otherwise, return the span (maybe also unchanged).
   */
  private PhraseDiff.@Nullable Span reduceSignificance(PhraseDiff diff, PhraseDiff.Span span) {
    // When a typo changes the span, the loop index is reset so the reduced span is tried against
    // the list again.
    for (int i = 0; i < popularTypos.size(); i++) {
      PopularTypo typo = popularTypos.get(i);
      PhraseDiff.Span changed = span.reduce(diff.actual(), diff.expected(), typo.inActual, typo.inExpected);
      if (changed == null) return null;
      if (!span.equals(changed)) {
        span = changed;
        i = 0;
      }
    }
    return span;
  }

  /**
   * The NER check needs several nodes and an annotation whose range matches the text range exactly
   * at both ends.
   */
  private static boolean spansExactNamedEntity(Node start, Node end) {
    if (isCapitalizedInNonCapitalizedContext(start, end)) {
      return true;
    }

    SentenceWithNERAnnotations.Annotation ner = start.nerAnnotation();
    return start != end && ner != null && ner.getRange().getStart() == start.startOffset() && ner.getRange().getEndExclusive() == end.endOffset();
  }

  private static boolean isCapitalizedInNonCapitalizedContext(Node start, Node end) {
    if (start != end && capitalized.matches(start) && capitalized.matches(end)) {
      // a capitalized word sequence surrounded by non-capitalized text is likely a named entity
      Node prev = start.prevNode();
      Node next = end.nextNode();
      // The words around the run must not be capitalized, must not both be punctuation, and
      // everything inside must be punctuation, capitalized words or lowercase name parts.
      return !capitalizedMiddle.matches(prev) && !capitalized.matches(next) &&
             (!punctForm.matches(prev) || !punctForm.matches(next)) &&
             start.nextUntil(end).allMatch(or(PUNCT, capitalized, lowercaseNamePart)::matches);
    }
    return false;
  }

  /**
   * Lowercase particles allowed inside a capitalized name when a capitalized word follows, or the
   * two-word sequence "ob der".
   */
  private static final NodePattern
    lowercaseNamePart = or(N.form("von|zu|de|фон|цу|де").directlyBefore(capitalized), N.inFormSequence(0, 1, "ob", "der"));
  /**
   * A word followed directly by a hyphen with no space, as at the end of a hyphenated compound's
   * first part.
   */
  private static final NodePattern
    beforeHyphen = N.noSpaceAfter().directlyBefore(HYPHEN_NODE);

  private static Stream<Node> nodesInRange(Node start, TextRange range) {
    List<Node> overlapping = start.forward().dropWhile(n -> n.endOffset() <= range.start()).takeWhile(n -> n.startOffset() < range.end()).toList();
    if (!overlapping.isEmpty()) {
      return overlapping.stream();
    }

    // no node overlaps the range (e.g. only punctuation between nodes is fixed), so take the nodes touching it
    return start.forward().dropWhile(n -> n.endOffset() < range.start()).takeWhile(n -> n.startOffset() < range.end());
  }

  private record MatchingPrefix(int prefixEnd, boolean fullMatch) {}

  /**
   * Walks the text and the key together, skipping skipKeyChar characters in the text; prefixEnd is
   * the offset just after the last matching character, and fullMatch is whether the whole key was
   * consumed.
   */
  private static MatchingPrefix matchPrefix(Phrase suggestion, int start, int end, String sentence) {
    int keyIndex = 0;
    while (start < end && keyIndex < suggestion.key.length()) {
      int significant = start;
      while (significant < end && skipKeyChar(sentence.charAt(significant))) {
        significant++;
      }
      if (significant == end || normalizeKeyChar(sentence.charAt(significant)) != suggestion.key.charAt(keyIndex++)) {
        break;
      }
      start = significant + 1;
    }

    return new MatchingPrefix(start, keyIndex == suggestion.key.length());
  }

  /**
   * Null when the text equals the key after skipping and normalizing characters; otherwise, the
   * span left after trimming the matching prefix and suffix. Example: key "email", text "emial":
   * the prefix stops after "em", the suffix "l" matches, "a" does not, so the range is "ia",
   * offsets 2 to 4.
   */
  private static @Nullable TextRange rangeWithSignificantTypos(Node startNode, Node endNode, Phrase suggestion) {
    String sentence = startNode.tree().text();
    int start = startNode.startOffset();
    int end = endNode.endOffset();

    MatchingPrefix mp = matchPrefix(suggestion, start, end, sentence);
    if (mp.prefixEnd == end && mp.fullMatch) return null;

    int keyIndex = suggestion.key.length();
    // Stops while at least one character remains after prefixEnd; skipped characters are trimmed
    // without using up a key character.
    while (end - 1 > mp.prefixEnd) {
      char c = sentence.charAt(end - 1);
      if (skipKeyChar(c) || normalizeKeyChar(c) == suggestion.key.charAt(--keyIndex)) {
        end--;
        continue;
      }
      break;
    }
    return new TextRange(mp.prefixEnd, end);
  }

  /**
   * Ranks by case-insensitive distance then length; only when several tie is case used to break
   * the tie.
   */
  private static List<Phrase> getClosestSuggestions(List<Phrase> suggestions, Phrase actual) {
    Comparator<Phrase> caseInsensitiveComparator = createComparator(actual, false);
    Comparator<Phrase> caseSensitiveComparator = createComparator(actual, true);

    List<Phrase> sortedList = StreamEx.of(suggestions).sorted(caseInsensitiveComparator).toList();
    List<Phrase> closestMatches = findClosestMatches(sortedList, caseInsensitiveComparator);

    if (closestMatches.size() > 1) {
      sortedList = StreamEx.of(suggestions).sorted(caseSensitiveComparator).toList();
      closestMatches = findClosestMatches(sortedList, caseSensitiveComparator);
    }

    return filterByCapitalization(closestMatches);
  }

  /**
   * Ties need equal distance and equal original length, since findClosestMatches keeps only
   * elements comparing equal to the first.
   */
  private static Comparator<Phrase> createComparator(Phrase phrase, boolean considerCase) {
    return Comparator.<Phrase>comparingInt(sug -> sug.matchDistance(phrase.matchDistanceKey, considerCase))
      .thenComparing(sug -> sug.original.length());
  }

  /**
   * The list must not be empty, because getFirst would throw; callers pass filtered lists that are
   * non-empty.
   */
  private static List<Phrase> findClosestMatches(List<Phrase> sortedList, Comparator<Phrase> comparator) {
    Phrase firstMatch = sortedList.getFirst();
    return sortedList.stream().takeWhile(sug -> comparator.compare(firstMatch, sug) == 0).collect(Collectors.toList());
  }

  /**
   * Drops the capitalized form of a phrase when its lowercase form is also present, e.g. "Web
   * site" when "web site" is listed.
   */
  private static List<Phrase> filterByCapitalization(List<Phrase> phrases) {
    Set<String> capitalizedSet = phrases.stream()
      .filter(i -> Character.isLowerCase(i.original.charAt(0)))
      .map(i -> i.original.substring(0, 1).toUpperCase(Locale.ROOT) + i.original.substring(1))
      .collect(Collectors.toSet());

    return phrases.stream()
      .filter(i -> !capitalizedSet.contains(i.original))
      .toList();
  }

  /**
   * Tracks one candidate phrase over the growing ranges of a single matchFrom call; the distance
   * it remembers makes it stateful, so each start node gets new instances.
   */
  private static class PhraseMatcher {
    final Phrase phrase;
    final Node start;
    /**
     * Starts at the maximum so the first updatePrefix never fails the distance check.
     */
    private int lastDistance = Integer.MAX_VALUE;

    PhraseMatcher(Phrase phrase, Node start) {
      this.phrase = phrase;
      this.start = start;
    }

    AppendResult updatePrefix(String key, Phrase actual, Node end) {
      if (!phrase.canBePrefix(key)) return AppendResult.Incompatible;
      
      // Distance to the whole phrase key, not to its prefix, so it shrinks while the text
      // approaches the phrase; for key "email", "em" gives 3 and "emial" gives 1, counting the
      // transposition as one edit.
      int distance = Levenshtein.WithDamerau.distance(phrase.key, key);
      // Equal distance is still accepted; only a growing distance ends the candidate.
      if (distance > lastDistance) return AppendResult.Incompatible;

      lastDistance = distance;
      if (phrase.isFullMatch(actual, distance)) {
        // A close match that gets closer with the next word is held back as NeedExpansion.
        return expandForBetterMatch(start, end, phrase, actual) ? AppendResult.NeedExpansion : AppendResult.CloseMatch;
      }
      return AppendResult.NeedExpansion;
    }

    @Override
    public String toString() {
      return phrase.original;
    }
  }

  private enum AppendResult { CloseMatch, NeedExpansion, Incompatible }

  /**
   * @return null if phrase has disallowed characters
   */
  private static int @Nullable [] startHashes(String phrase, int offset) {
    // Each non-skipped character is added to every hash except the one at its own key position, so
    // hashes[k] covers the first five key characters without the k-th; one changed, missing or
    // extra character among them leaves some hash equal to one of the phrase's.
    int keyIndex = 0;
    int[] hashes = new int[HASHING_START_LENGTH];
    for (int i = offset; i < phrase.length() && keyIndex < hashes.length; i++) {
      char c = phrase.charAt(i);
      if (!skipKeyChar(c)) {
        if (!Character.isLetterOrDigit(c)) return null;

        int norm = normalizeKeyChar(c);
        for (int hashIndex = 0; hashIndex < hashes.length; hashIndex++) {
          if (hashIndex != keyIndex) {
            hashes[hashIndex] = hashes[hashIndex] * 239 + norm;
          }
        }
        keyIndex++;
      }
    }
    return hashes;
  }

  /**
   * Removes skipped characters and lowercases without diacritics, so "E-mail" and "email" get the
   * same key.
   */
  private static String multiWordKey(String phrase) {
    StringBuilder sb = new StringBuilder(phrase.length());
    for (int i = 0; i < phrase.length(); i++) {
      char c = phrase.charAt(i);
      if (!skipKeyChar(c)) {
        sb.append(normalizeKeyChar(c));
      }
    }
    return sb.toString();
  }

  private static char normalizeKeyChar(char c) {
    return Character.toLowerCase(Diacritics.removeDiacritic(c));
  }

  private static final String aposLike = "`’'\"";

  /**
   * Hyphen, dot, en dash, apostrophe-like characters and spaces are ignored in keys and hashes.
   */
  private static boolean skipKeyChar(char c) {
    return c == '-' || c == '.' || c == '–' || CharUtil.isAnyOf(aposLike, c) || isAnySpace(c);
  }

  /**
   * original is the listed text, key its multiWordKey, and matchDistanceKey its
   * normalizeForDistance form used for ranking.
   */
  private record Phrase(String original, String key, boolean allowSignificantTypos, String matchDistanceKey) {
    private static final int ALLOWED_MISTAKE_RATE = 5;

    private boolean isFullMatch(Phrase actual, int matchDistance) {
      // One edit is allowed per five characters of the distance key, rounded down; under five
      // characters no edit is allowed.
      if (matchDistance > matchDistanceKey.length() / ALLOWED_MISTAKE_RATE) return false;

      return allowSignificantTypos || actual.key.equals(key);
    }

    private int matchDistance(String actualMatchDistanceKey, boolean preserveCase) {
      String norm1 = actualMatchDistanceKey;
      String norm2 = this.matchDistanceKey;
      if (!preserveCase) {
        norm1 = norm1.toLowerCase(Locale.ROOT);
        norm2 = norm2.toLowerCase(Locale.ROOT);
      }
      return Levenshtein.WithDamerau.distance(norm1, norm2);
    }

    private boolean canBePrefix(String keyPrefix) {
      // besides the same-length key prefix, also compare with one character more or less
      // when the last character of the input occurs at that position of the key
      int baseLen = min(key.length(), keyPrefix.length());
      char lastKeyChar = keyPrefix.charAt(keyPrefix.length() - 1);
      // Example: key "email", input "emi": baseLen 3, "ema" is one edit away, within 3 / 5 + 1 =
      // 1, so the phrase stays a candidate.
      return hasAllowedMistakeRate(keyPrefix, key.substring(0, baseLen)) ||
             baseLen < key.length() && key.charAt(baseLen) == lastKeyChar && hasAllowedMistakeRate(keyPrefix, key.substring(0, baseLen + 1)) ||
             baseLen > 1 && key.charAt(baseLen - 2) == lastKeyChar && hasAllowedMistakeRate(keyPrefix, key.substring(0, baseLen - 1));
    }

    /**
     * Allows one edit more than isFullMatch, since a prefix may end in the middle of a typo.
     */
    private static boolean hasAllowedMistakeRate(String inputKeyPrefix, String phraseKeyPrefix) {
      return Levenshtein.WithDamerau.distance(phraseKeyPrefix, inputKeyPrefix) <= (phraseKeyPrefix.length() / ALLOWED_MISTAKE_RATE) + 1;
    }
  }

  private record Match(Node start, Node end, List<Phrase> suggestions) {
    NodeCorrector corrector() {
      // Replaces the nodes from start to end with all suggestions as alternatives.
      return NodeCorrector.replaceNodes(start, end, suggestions.stream().map(Phrase::original).toArray(String[]::new));
    }

    /**
     * True only when every suggestion, with diacritics removed and case adjusted to the text,
     * equals the text without diacritics.
     */
    boolean isDiacriticOnlyDifference() {
      Alphabet alphabet = start.tree().treeSupport().getGrazieLanguage().getAlphabet();
      String actual = removeDiacritics(start.tree().text().substring(start.startOffset(), end.endOffset()), alphabet);
      return suggestions.stream().allMatch(sug -> 
        Formatter.adjustReplacementCase(start, end, removeDiacritics(sug.original, alphabet)).equals(actual));
    }

    /**
     * Compares only the lowercased diacritic characters outside the language alphabet, in order;
     * true when no suggestion has the text's sequence.
     */
    boolean changesDiacritics() {
      String actual = extractDiacritics(start.tree().text().substring(start.startOffset(), end.endOffset()));
      return suggestions.stream().noneMatch(sug -> actual.equals(extractDiacritics(sug.original)));
    }

    private String extractDiacritics(String s) {
      Alphabet alphabet = start.tree().treeSupport().getGrazieLanguage().getAlphabet();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
        char c = Character.toLowerCase(s.charAt(i));
        if (!isDiacritic(c) || alphabet.matchEntire(String.valueOf(c))) continue;

        sb.append(c);
      }
      return sb.toString();
    }
  }

  /**
   * Computed per tree: each node passing validStart is tried, and only starts with a match are
   * stored, so lookups for other nodes yield null.
   */
  private final TreeCache<Map<Node, Match>> matches = new TreeCache<>("multiWord", tree -> {
    Map<Node, Match> results = new HashMap<>();
    for (Node start : tree.nodes()) {
      if (validStart.matches(start)) {
        Match result = matchFrom(start);
        if (result != null) {
          results.put(start, result);
        }
      }
    }
    return results;
  });

  /**
   * A pair of regexes for text found in the actual phrase and in the expected one, applied by
   * reduceSignificance.
   */
  private record PopularTypo(Pattern inActual, Pattern inExpected) {}
}
