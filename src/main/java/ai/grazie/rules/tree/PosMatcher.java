package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.util.regex.Regex;
import ai.grazie.rules.util.regex.RegexMatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * Checks whether any PoS reading of a node fully matches a regex.
 * The readings are compared by their {@link PosEnumerator} ids, and the regex result is cached per id,
 * so each distinct tag is matched against the regex only once per language.
 */
@NullMarked
final class PosMatcher implements NodeMatcher {
  private final RegexMatcher matcher;
  private final String regex;
  private final boolean potential;
  /** Per language, per PoS id: 0 = not computed yet, 1 = no match, 2 = match. Grown as new ids appear. */
  private final Map<Language, byte[]> caches = new ConcurrentHashMap<>();

  private PosMatcher(String regex, boolean potential) {
    this.regex = regex;
    // Case-sensitive: tags are matched exactly as the tagset spells them.
    this.matcher = Regex.parse(regex).caseSensitiveMatcher();
    this.potential = potential;
  }

  /**
   * @param potential whether to check the readings the node's word could have out of context ({@link Node#tagIndependently()})
   *                  rather than its readings in the sentence
   */
  static NodeMatcher create(String regex, boolean potential) {
    return new PosMatcher(regex, potential);
  }

  @Override
  public @Nullable NodeMatch matchWithPrevention(Node node, NodeMatch match) {
    Tree.Token token = potential ? node.tagIndependently() : node;
    TreeSupport support = node.tree().treeSupport();
    short[] ids = token.sortedPosIds(support);
    // A node without readings never matches.
    if (ids.length == 0) return null;

    Language language = support.getGrazieLanguage();
    PosEnumerator enumerator = PosEnumerator.forLanguage(language);
    // The default array is stored only if it gets filled, so unseen languages add no map entry on
    // a miss.
    byte[] cache = caches.getOrDefault(language, new byte[0]);
    boolean grown = false;
    boolean found = false;
    for (short id : ids) {
      // enumerate returns a non-positive id only when ids are exhausted; then all readings are
      // matched as strings.
      if (id <= 0) {
        // ids exhausted: no caching possible
        found = token.posReadings().stream().anyMatch(matcher::matches);
        break;
      }
      if (id >= cache.length) {
        // Grows to the larger of id+1 and double the length: length 8 and id 20 give 21.
        byte[] newCache = new byte[Math.max(id + 1, cache.length * 2)];
        System.arraycopy(cache, 0, newCache, 0, cache.length);
        cache = newCache;
        grown = true;
      }
      byte cached = cache[id];
      // Zero means not computed, so a freshly grown array needs no initialization.
      if (cached == 0) {
        cached = (byte)(matcher.matches(enumerator.byId(id)) ? 2 : 1);
        cache[id] = cached;
        grown = true;
      }
      // Stops at the first matching id; later ids are left uncached.
      if (cached == 2) {
        found = true;
        break;
      }
    }
    // racing writers store the same values, so a lost update only means recomputing later
    if (grown) caches.put(language, cache);
    return found ? match : null;
  }

  @Override
  public String toString() {
    return (potential ? "potentialPos(" : "pos(") + regex + ")";
  }
}
