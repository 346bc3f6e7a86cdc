// Stand-in for the maker's tokenizer library, which can't be had: a tokenizer that loses nothing.
package ai.grazie.nlp.tokenizer;

import org.jspecify.annotations.NullMarked;

/**
 * A tokenizer whose tokens, whitespace included, put together in order give back the whole text.
 */
@NullMarked
public interface NonDestructiveTokenizer extends Tokenizer {
}
