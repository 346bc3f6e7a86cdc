package ai.grazie.rules.ru;

import ai.grazie.rules.tree.Node;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * The Russian grammatical cases that prepositions govern, named as in the tagger's tags (e.g. "NN:Inanim:Fem:Sin:R"):
 * genitive (R), dative (D), accusative (V), instrumental (T), prepositional (P).
 */
enum Case {
  /**
   * The constant names must equal the case letters of the tags, since they are read as those
   * letters.
   */
  R, D, V, T, P;

  /** The cases each preposition governs, by its lower-case form (the "-о" variants included). */
  private static final Map<String, Set<Case>> prepositionCases = EntryStream.<String, Set<Case>>of(
    "без безо для до из изо из-за из-под от ото у среди около после кроме вокруг вместо против ради возле сверх", EnumSet.of(R),
    "к ко благодаря вопреки согласно навстречу", EnumSet.of(D),
    "про через сквозь", EnumSet.of(V),
    "над надо перед передо", EnumSet.of(T),
    "при", EnumSet.of(P),
    "в во на о об обо", EnumSet.of(V, P),
    "за под подо", EnumSet.of(V, T),
    "между", EnumSet.of(R, T),
    "по", EnumSet.of(D, V, P),
    "с со", EnumSet.of(R, V, T)
  ).flatMapKeys(forms -> StreamEx.split(forms, ' ')).toImmutableMap();

  /**
   * The cases that the given preposition governs, or null when it's not a known preposition.
   */
  static @Nullable Set<Case> getPrepositionCases(Node prep) {
    // The lookup uses the lowercase form, so "В" and "в" both find the entry. Null for any word
    // not in the table.
    return prepositionCases.get(prep.lowForm());
  }
}
