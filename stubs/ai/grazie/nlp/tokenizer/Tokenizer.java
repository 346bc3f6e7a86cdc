// Stand-in for the maker's tokenizer library, which can't be had: splits a text into tokens.
package ai.grazie.nlp.tokenizer;

import java.util.List;

import kotlin.ranges.IntRange;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface Tokenizer {
  List<Token> tokenize(String text);

  /** A token's text and its range in the tokenized text; the range's end is inclusive. */
  final class Token {
    private final String token;
    private final IntRange range;

    public Token(String token, IntRange range) {
      this.token = token;
      this.range = range;
    }

    public String getToken() {
      return token;
    }

    public IntRange getRange() {
      return range;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Token t && t.token.equals(token) && t.range.equals(range);
    }

    @Override
    public int hashCode() {
      return token.hashCode() * 31 + range.hashCode();
    }

    @Override
    public String toString() {
      return token + range;
    }
  }
}
