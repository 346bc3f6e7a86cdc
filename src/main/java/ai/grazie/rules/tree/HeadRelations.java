package ai.grazie.rules.tree;

import ai.grazie.rules.util.regex.Regex;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * Interns dependency relation names (such as "nsubj" or "acl:relcl") to short ids.
 * <p>
 * The known relations get fixed ids from 1 to {@link #maxKnownId()}: {@link Tree#serialize} writes these ids as they are,
 * so the table may only grow at its end. Any other relation gets a dynamic id above that range when it is first seen;
 * dynamic ids may differ between processes.
 */
@NullMarked
public final class HeadRelations {
  /**
   * Universal Dependencies relations (with the subtypes the parsers produce), plus "flat_dep" used by flat trees.
   * Never reorder or remove: the position (plus one) is the serialized id.
   */
  private static final String[] KNOWN = {
    "root", "punct", "flat_dep",
    "acl", "acl:relcl", "advcl", "advmod", "amod", "appos", "aux", "aux:pass", "case", "cc", "cc:preconj",
    "ccomp", "clf", "compound", "compound:prt", "conj", "cop", "csubj", "csubj:pass", "dep", "det", "det:poss",
    "det:predet", "discourse", "dislocated", "expl", "expl:pv", "fixed", "flat", "flat:name", "flat:foreign",
    "goeswith", "iobj", "list", "mark", "nmod", "nmod:poss", "nmod:tmod", "nmod:npmod", "nsubj", "nsubj:pass",
    "nummod", "obj", "obl", "obl:tmod", "obl:npmod", "obl:agent", "orphan", "parataxis", "reparandum", "vocative",
    "xcomp",
  };

  private static final Map<String, Short> ids = new ConcurrentHashMap<>();
  /** Index = id; index 0 is unused, as 0 marks a relation written by name in serialized trees. */
  private static volatile String[] names;

  static {
    // Index 0 stays null, so id 0 never resolves to a name.
    String[] table = new String[KNOWN.length + 1];
    for (int i = 0; i < KNOWN.length; i++) {
      table[i + 1] = KNOWN[i];
      // Known ids run from 1 to KNOWN.length: "root" is 1, "punct" 2, "flat_dep" 3.
      ids.put(KNOWN[i], (short)(i + 1));
    }
    names = table;
  }

  private static final Map<String, Matcher> matchers = new ConcurrentHashMap<>();

  private HeadRelations() {
  }

  public static short maxKnownId() {
    return (short)KNOWN.length;
  }

  /**
   * @return the fixed id of a known relation
   * @throws IllegalArgumentException if the relation isn't in the known table
   */
  public static short internKnown(String relation) {
    Short id = ids.get(relation);
    // Dynamic ids lie above maxKnownId and are rejected like unseen names.
    if (id == null || id > maxKnownId()) throw new IllegalArgumentException("Unknown head relation: " + relation);
    return id;
  }

  /**
   * @return the id of any relation, assigning a new dynamic id if it hasn't been seen yet
   */
  public static short internDynamic(String relation) {
    // The lock-free lookup serves every relation that is already interned.
    Short id = ids.get(relation);
    return id != null ? id : addDynamic(relation);
  }

  private static synchronized short addDynamic(String relation) {
    Short id = ids.get(relation);
    // Rechecked under the lock, since another thread may have added the relation after the
    // unlocked lookup.
    if (id != null) return id;

    String[] table = names;
    // Ids are shorts: the last id handed out is Short.MAX_VALUE, after which this throws instead
    // of overflowing.
    if (table.length > Short.MAX_VALUE) throw new IllegalStateException("Too many head relations");
    // Copy-on-write: readers holding the old array still see a consistent table.
    String[] newTable = new String[table.length + 1];
    System.arraycopy(table, 0, newTable, 0, table.length);
    // The new id is the old table length, one above the current highest id.
    short newId = (short)table.length;
    newTable[newId] = relation;
    // publish the name before the id, so that whoever sees the id can also resolve it
    names = newTable;
    ids.put(relation, newId);
    return newId;
  }

  public static String byId(short id) {
    String[] table = names;
    // Rejects 0, negative ids and ids not yet assigned.
    if (id <= 0 || id >= table.length) throw new IllegalArgumentException("Unknown head relation id: " + id);
    return table[id];
  }

  /**
   * @return a matcher of the relations fully matching the given regular expression, shared between callers
   */
  public static Matcher matcher(@Language("RegExp") String regex) {
    // One matcher per regex string, so its cache is shared by every caller.
    return matchers.computeIfAbsent(regex, Matcher::new);
  }

  public static final class Matcher {
    private final Pattern pattern;
    /** All relation names that the regex can match, or {@code null} if they can't be enumerated. */
    public final @Nullable Set<String> possibleRelations;
    /** Per relation id: 0 = not computed yet, 1 = no match, 2 = match. Grown as dynamic ids appear. */
    private volatile byte[] cache = new byte[0];

    private Matcher(String regex) {
      this.pattern = Pattern.compile(regex);
      // possibleRelations is null when the regex's values can't be listed.
      this.possibleRelations = Regex.parse(regex).possibleValues();
    }

    public boolean matches(Node node) {
      return matches(node.headRel);
    }

    boolean matches(short id) {
      // The volatile field is read once, so the whole call works on one array.
      byte[] cache = this.cache;
      if (id < cache.length) {
        byte cached = cache[id];
        if (cached != 0) return cached == 2;
      }
      boolean result = pattern.matcher(byId(id)).matches();
      if (id >= cache.length) {
        // Grows at least to the current number of names, so ids seen later don't each force
        // another copy.
        byte[] grown = new byte[Math.max(names.length, id + 1)];
        System.arraycopy(cache, 0, grown, 0, cache.length);
        cache = grown;
      }
      // racing writers store the same value, so a lost update only means recomputing later
      cache[id] = (byte)(result ? 2 : 1);
      this.cache = cache;
      return result;
    }

    @Override
    public String toString() {
      return pattern.pattern();
    }
  }
}
