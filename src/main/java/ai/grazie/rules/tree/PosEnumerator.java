package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

/**
 * Enumerates the part-of-speech tags of a language with short ids.
 * <p>
 * The static ids (1 to {@link #maxStaticId()}) come from the tagset that LanguageTool ships for the language,
 * in the order of its file, so they're the same in every process using the same LanguageTool version.
 * A tag not in that table gets a dynamic id above it when first seen; dynamic ids are only valid within a process.
 */
@NullMarked
public final class PosEnumerator {
  /**
   * One enumerator per language, shared by all threads.
   */
  private static final Map<Language, PosEnumerator> instances = new ConcurrentHashMap<>();

  private final Map<String, Short> ids = new ConcurrentHashMap<>();
  /** Index = id; index 0 is unused (it marks "no id"). */
  private volatile String[] tags;
  private final short maxStaticId;

  private PosEnumerator(List<String> staticTags) {
    // One extra slot because id 0 is never assigned.
    String[] table = new String[staticTags.size() + 1];
    for (int i = 0; i < staticTags.size(); i++) {
      table[i + 1] = staticTags.get(i);
      // The tags come from a LinkedHashSet, so each gets exactly one id.
      ids.put(staticTags.get(i), (short)(i + 1));
    }
    tags = table;
    maxStaticId = (short)staticTags.size();
  }

  public static PosEnumerator forLanguage(Language language) {
    // computeIfAbsent loads each language's tagset at most once.
    return instances.computeIfAbsent(language, l -> new PosEnumerator(loadTagset(l)));
  }

  public short maxStaticId() {
    return maxStaticId;
  }

  /**
   * @return the id of the tag, assigning a new dynamic one if needed; non-positive only when the ids are exhausted
   */
  public short enumerate(String pos) {
    // Lock-free lookup; only unknown tags take the lock in addDynamic.
    Short id = ids.get(pos);
    return id != null ? id : addDynamic(pos);
  }

  public short[] enumerate(List<String> posList) {
    short[] result = new short[posList.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = enumerate(posList.get(i));
    }
    return result;
  }

  public String byId(short id) {
    String[] table = tags;
    // The volatile field is read once so the bounds check and the lookup use the same table.
    if (id <= 0 || id >= table.length) throw new IllegalArgumentException("Unknown PoS id: " + id);
    return table[id];
  }

  private synchronized short addDynamic(String pos) {
    // Checked again under the lock: another thread may have added the tag since the lookup in
    // enumerate.
    Short id = ids.get(pos);
    if (id != null) return id;

    String[] table = tags;
    // The next id equals the table length and must fit in a short: length 32767 still gives id
    // 32767, length 32768 gives 0.
    if (table.length > Short.MAX_VALUE) return 0;
    String[] newTable = new String[table.length + 1];
    // Copy-on-write: readers holding the old table keep a consistent array.
    System.arraycopy(table, 0, newTable, 0, table.length);
    short newId = (short)table.length;
    newTable[newId] = pos;
    // The table is published before the id is put in the map, so whoever sees the id finds its tag
    // in byId.
    tags = newTable;
    ids.put(pos, newId);
    return newId;
  }

  /** Tag lines of English tagset.txt: the tag, then whitespace and its description; prose lines contain lowercase letters. */
  private static final Pattern ENGLISH_TAG_LINE = Pattern.compile("([^\\sa-z]+)\\s.*");

  private static List<String> loadTagset(Language language) {
    // No default branch: the switch compiles only while every Language constant has a case.
    return switch (language) {
      case ENGLISH -> readTags("/org/languagetool/resource/en/tagset.txt", ENGLISH_TAG_LINE);
      case GERMAN -> readTags("/org/languagetool/resource/de/german_tags.txt", null);
      case RUSSIAN -> readTags("/org/languagetool/resource/ru/tags_russian.txt", null);
      case UKRAINIAN -> readTags("/org/languagetool/resource/uk/ukrainian_tags.txt", null);
    };
  }

  /**
   * @param linePattern if not null, only lines matching it are tags, taken from its first group; otherwise each non-blank line is a tag
   */
  private static List<String> readTags(String resource, @org.jspecify.annotations.Nullable Pattern linePattern) {
    Set<String> result = new LinkedHashSet<>();
    try (InputStream stream = PosEnumerator.class.getResourceAsStream(resource)) {
      // A missing resource gives an empty tagset, so every tag then gets a dynamic id.
      if (stream == null) return List.of();
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
      String line;
      while ((line = reader.readLine()) != null) {
        if (linePattern != null) {
          Matcher matcher = linePattern.matcher(line);
          if (matcher.matches()) result.add(matcher.group(1));
        }
        else if (!line.isBlank()) {
          // Stripped so surrounding whitespace doesn't make a tag distinct.
          result.add(line.strip());
        }
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new ArrayList<>(result);
  }
}
