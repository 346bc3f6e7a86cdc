// Stand-in for the maker's language model, which can't be had: the letters of a language's
// alphabet, with the member that the rules call.
package ai.grazie.nlp.langs.alphabet;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class Alphabet {
  private final String letters;

  /** @param lowercaseLetters the alphabet's letters in lowercase; their uppercase forms belong to it as well */
  public Alphabet(String lowercaseLetters) {
    this.letters = lowercaseLetters + lowercaseLetters.toUpperCase(java.util.Locale.ROOT) + (lowercaseLetters.indexOf('ß') >= 0 ? "ẞ" : "");
  }

  /** Whether the text is not empty and every character of it is a letter of this alphabet. */
  public boolean matchEntire(CharSequence text) {
    if (text.isEmpty()) return false;
    for (int i = 0; i < text.length(); i++) {
      if (letters.indexOf(text.charAt(i)) < 0) return false;
    }
    return true;
  }
}
