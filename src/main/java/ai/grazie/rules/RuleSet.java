package ai.grazie.rules;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.code.CodeDetector;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.AccessedParameters;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * The rules that check a language's texts, run together over a document.
 */
@NullMarked
public class RuleSet {
  private static final String CODE_PREVENTION = "Code-like fragment";
  private static final String SUPPRESSION_PREVENTION = "Suppressed";

  private final List<Rule> rules;

  /** The rules, all of which then check texts in the given language. */
  public RuleSet(Language language, List<? extends Rule> rules) {
    // Binding comes first: a rule already bound to another language throws before the set is
    // built.
    for (Rule rule : rules) {
      rule.bindLanguage(language);
    }
    this.rules = List.copyOf(rules);
  }

  /**
   * Checks the document: each rule checks each sentence of its language that has a tree (only the rules supporting
   * flat trees if the tree is flat); then the {@link DocumentRule}s check all the sentences, given the metadata that
   * the rules noted in each. The result holds no metadata, that is per sentence.
   * Matches in fragments looking like code (for rules that {@link Rule#shouldSuppressInCodeLikeFragments()}) or on
   * a sentence's suppressed ranges are prevented.
   */
  public MatchingResult checkDocument(List<DocumentSentence.Parsed> doc) {
    List<RuleMatch> matches = new ArrayList<>();
    List<RuleMatch> prevented = new ArrayList<>();
    List<DocumentSentence.Analyzed> analyzed = new ArrayList<>();
    List<Supplier<List<TextRange>>> codeFragments = new ArrayList<>();

    for (DocumentSentence.Parsed sentence : doc) {
      Tree tree = sentence.tree;
      // Sentences without a tree still go to the document rules, with empty metadata, so those
      // rules see every sentence in order.
      if (tree == null) {
        analyzed.add(sentence.withMetadata(Metadata.EMPTY));
        continue;
      }
      // Lazy: code detection runs at most once per sentence, and only if an overlap is asked
      // about; document rules reuse it.
      Supplier<List<TextRange>> code = codeFragments(tree);
      codeFragments.add(code);

      MatchingResult sentenceResult = MatchingResult.EMPTY;
      for (Rule rule : rules) {
        // All rules were bound in the constructor, so language() doesn't throw here.
        if (rule.language() != sentence.language || tree.isFlat() && !rule.supportsFlatTrees()) continue;
        sentenceResult = sentenceResult.plus(withRuleId(rule, () -> rule.match(tree)));
      }
      // This metadata includes what matches noted that are prevented below for suppression or
      // code.
      analyzed.add(sentence.withMetadata(sentenceResult.metadata()));

      prevented.addAll(sentenceResult.prevented());
      for (RuleMatch match : sentenceResult.matches()) {
        // Suppression is checked first, so a match that is both suppressed and in code gets the
        // suppression reason.
        String reason = isSuppressed(match, sentence, tree) ? SUPPRESSION_PREVENTION :
                        match.rule().shouldSuppressInCodeLikeFragments() && overlapsAny(match, code.get()) ? CODE_PREVENTION :
                        null;
        (reason == null ? matches : prevented).add(reason == null ? match : prevent(match, reason));
      }
    }

    // Document rules run after all sentences, so they see the whole analyzed list.
    for (Rule rule : rules) {
      if (!(rule instanceof DocumentRule documentRule)) continue;
      MatchingResult result = withRuleId(rule, () -> documentRule.checkDocument(analyzed));
      prevented.addAll(result.prevented());
      for (RuleMatch match : result.matches()) {
        // Document matches are checked against the code fragments of every sentence, not against
        // suppressions.
        boolean inCode = rule.shouldSuppressInCodeLikeFragments() &&
                         StreamEx.of(codeFragments).anyMatch(code -> overlapsAny(match, code.get()));
        if (inCode) {
          prevented.add(prevent(match, CODE_PREVENTION));
        } else {
          matches.add(match);
        }
      }
    }
    // Metadata is per sentence and was already passed to the document rules, so the result holds
    // none.
    return new MatchingResult(matches, prevented, Metadata.EMPTY);
  }

  /** Runs the rule's check with the rule's id published to the parameter access tracking, as {@code NodeMatch.matchAll} does. */
  private static MatchingResult withRuleId(Rule rule, Supplier<MatchingResult> check) {
    AccessedParameters current = AccessedParameters.current();
    // The previous id is restored even if the check throws; without tracking nothing is set.
    String prevId = current == null ? null : current.ruleId;
    if (current != null) current.ruleId = rule.id;
    try {
      return check.get();
    } finally {
      if (current != null) current.ruleId = prevId;
    }
  }

  /** The fragments of the tree's text that look like code, in absolute offsets, found on first request. */
  private static Supplier<List<TextRange>> codeFragments(Tree tree) {
    return new Supplier<>() {
      // Cached on first get(); ranges are shifted from tree-relative to absolute, e.g. 3..7 in a
      // sentence starting at 100 becomes 103..107.
      private @Nullable List<TextRange> fragments;

      @Override
      public List<TextRange> get() {
        if (fragments == null) {
          fragments = StreamEx.of(CodeDetector.findCodeFragments(tree.text())).map(r -> r.shiftRight(tree.startOffset())).toList();
        }
        return fragments;
      }
    };
  }

  private static boolean overlapsAny(RuleMatch match, List<TextRange> fragments) {
    // With no fragments it returns early, without computing the reported ranges.
    return !fragments.isEmpty() && match.reportedRanges().stream().anyMatch(r -> fragments.stream().anyMatch(r::overlaps));
  }

  /** Whether the match reports exactly a range that the sentence suppresses. */
  private static boolean isSuppressed(RuleMatch match, DocumentSentence sentence, Tree tree) {
    // Suppressions are relative to the sentence, so reported ranges are shifted back and must
    // equal one exactly; partial overlap doesn't count.
    return !sentence.suppressions.isEmpty() &&
           match.reportedRanges().stream().anyMatch(r -> sentence.suppressions.contains(r.shiftLeft(tree.startOffset())));
  }

  private static RuleMatch prevent(RuleMatch match, String reason) {
    // Only a NodeRuleMatch can record the reason; other matches are returned unchanged but still
    // end up in the prevented list.
    return match instanceof NodeRuleMatch nodeMatch ? nodeMatch.prevent(reason) : match;
  }
}
