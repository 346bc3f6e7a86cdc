// Stand-in for the maker's language model, which can't be had: the languages the rules know,
// with the members that the rules call.
package ai.grazie.nlp.langs;

import ai.grazie.nlp.langs.alphabet.Alphabet;

import org.jspecify.annotations.NullMarked;

@NullMarked
public enum Language {
  ENGLISH("en", new Alphabet("abcdefghijklmnopqrstuvwxyz")),
  GERMAN("de", new Alphabet("abcdefghijklmnopqrstuvwxyzäöüß")),
  RUSSIAN("ru", new Alphabet("абвгдеёжзийклмнопрстуфхцчшщъыьэюя")),
  UKRAINIAN("uk", new Alphabet("абвгґдеєжзиіїйклмнопрстуфхцчшщьюя"));

  private final String iso;
  private final Alphabet alphabet;

  Language(String iso, Alphabet alphabet) {
    this.iso = iso;
    this.alphabet = alphabet;
  }

  /** The ISO 639-1 code, e.g. "en". */
  public String getIso() {
    return iso;
  }

  /** The letters that the language writes its words with. */
  public Alphabet getAlphabet() {
    return alphabet;
  }
}
