// Stand-in for the maker's tokenizer library, which can't be had: tokenizers that join back
// together what another tokenizer has cut apart, with the one that the rules call.
package ai.grazie.nlp.tokenizer.retokenizer.pattern;

import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.standard.LikelyPatterns;
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer;
import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.text.TextRange;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kotlin.ranges.IntRange;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class PatternRetokenizers {
  private PatternRetokenizers() {
  }

  /**
   * Makes each match of the pattern one token: the tokens inside it are joined, and a token that
   * sticks out of it is cut at its edge. The tokens must cover the text without gaps.
   */
  private static List<Tokenizer.Token> retokenize(Pattern pattern, String text, List<Tokenizer.Token> tokens) {
    List<TextRange> matches = pattern.find(text);
    if (matches.isEmpty() || tokens.isEmpty()) return tokens;

    TreeSet<Integer> cuts = new TreeSet<>();
    for (Tokenizer.Token token : tokens) {
      cuts.add(token.getRange().getFirst());
      cuts.add(token.getRange().getLast() + 1);
    }
    int first = cuts.first(), last = cuts.last();
    for (TextRange match : matches) {
      if (match.getStart() < first || match.getEndExclusive() > last) continue;
      cuts.subSet(match.getStart(), false, match.getEndExclusive(), false).clear();
      cuts.add(match.getStart());
      cuts.add(match.getEndExclusive());
    }

    List<Tokenizer.Token> result = new ArrayList<>(cuts.size());
    Integer prev = null;
    for (int cut : cuts) {
      if (prev != null) result.add(token(text, prev, cut));
      prev = cut;
    }
    return result;
  }

  private static Tokenizer.Token token(String text, int start, int endExclusive) {
    return new Tokenizer.Token(text.substring(start, endExclusive), new IntRange(start, endExclusive - 1));
  }

  /** Keeps each URL ({@link LikelyPatterns#IsURL}) in one token. */
  public static final class URL implements NonDestructiveTokenizer {
    private final NonDestructiveTokenizer tokenizer;

    public URL(NonDestructiveTokenizer tokenizer) {
      this.tokenizer = tokenizer;
    }

    @Override
    public List<Tokenizer.Token> tokenize(String text) {
      return retokenize(LikelyPatterns.IsURL, text, tokenizer.tokenize(text));
    }
  }
}
