package ai.grazie.rules.common;

import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

/**
 * A set of words loaded from a classpath resource, with node patterns matching them by form or by lemma.
 * <p>
 * Resource format: one entry per line, UTF-8; blank lines and lines starting with '#' are skipped,
 * surrounding whitespace is trimmed.
 */
public class WordSet {
  public final Set<String> words;
  /** Matches a node whose lowercased form is one of the words (compared lowercased) */
  public final NodePattern formPattern;
  /** Matches a node with a lemma reading equal to one of the words (case-sensitive) */
  public final NodePattern lemmaPattern;

  public WordSet(Set<String> words) {
    // This is an unmodifiable copy of the given words.
    this.words = Set.copyOf(words);
    // Forms are lowercased with the root locale, while the lemma pattern uses the words exactly as
    // written.
    this.formPattern = NodePattern.N.form(StreamEx.of(words).map(w -> w.toLowerCase(Locale.ROOT)).toImmutableSet());
    this.lemmaPattern = NodePattern.N.lemma(this.words);
  }

  /** Exact (case-sensitive) membership */
  public boolean contains(String word) {
    return words.contains(word);
  }

  public static WordSet loadResource(String path) {
    return loadResource(path, Function.identity());
  }

  /**
   * @param transform applied to every loaded line before it becomes a word
   */
  public static WordSet loadResource(String path, Function<String, String> transform) {
    // Lines that become equal after the transform collapse into one word.
    return new WordSet(StreamEx.of(loadLines(path)).map(transform).toCollection(LinkedHashSet::new));
  }

  public static boolean resourceExists(String path) {
    // Class-loader paths are relative to the classpath root, with no leading '/'.
    return WordSet.class.getClassLoader().getResource(path) != null;
  }

  /**
   * @return the non-blank, non-comment lines of the given classpath resource, trimmed
   * @throws IllegalArgumentException if there's no such resource
   */
  public static List<String> loadLines(String path) {
    InputStream stream = WordSet.class.getClassLoader().getResourceAsStream(path);
    if (stream == null) throw new IllegalArgumentException("Resource not found: " + path);

    List<String> result = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are stripped before the '#' test, so indented comment lines are skipped too.
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) continue;
        result.add(line);
      }
    }
    catch (IOException e) {
      // The checked exception is rethrown unchecked so callers, such as static initializers, need
      // no try block.
      throw new UncheckedIOException(e);
    }
    return result;
  }

  /**
   * Parses lines of the form {@code key=value1|value2|...}. Keys repeated on several lines accumulate their values.
   * A line without '=' maps the key to no values.
   */
  public static Map<String, List<String>> multiValueMap(List<String> lines) {
    Map<String, List<String>> result = new LinkedHashMap<>();
    for (String line : lines) {
      int eq = line.indexOf('=');
      // "key" alone maps to an empty list, and "=a" yields the empty key.
      String key = (eq < 0 ? line : line.substring(0, eq)).strip();
      List<String> values = result.computeIfAbsent(key, __ -> new ArrayList<>());
      if (eq >= 0) {
        for (String value : line.substring(eq + 1).split("\\|")) {
          // Values are stripped and kept once each, in order; blank pieces, as in "a||b", are
          // dropped.
          if (!value.isBlank() && !values.contains(value.strip())) {
            values.add(value.strip());
          }
        }
      }
    }
    return result;
  }

  /**
   * A pattern that matches a node whose form is a key of the {@link #multiValueMap} loaded from the given resource
   * (keys compared lowercased) and suggests replacing it with the key's values.
   */
  public static NodePattern replaceByForm(String path) {
    Map<String, List<String>> map = new LinkedHashMap<>();
    // Keys differing only in case merge: "Teh=the" and "teh=the|ten" give teh → [the, ten].
    multiValueMap(loadLines(path)).forEach((key, values) -> map.merge(key.toLowerCase(Locale.ROOT), values, (a, b) -> StreamEx.of(a).append(b).distinct().toList()));
    return NodePattern.N.form(map.keySet()).and((node, match) -> {
      List<String> replacements = map.get(node.lowForm());
      // A key without values still matches the form but produces no verdict.
      return replacements == null || replacements.isEmpty() ? null : match.withCorrector(NodeCorrector.replace(node, replacements));
    });
  }
}
