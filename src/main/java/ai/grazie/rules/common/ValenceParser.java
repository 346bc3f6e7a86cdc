package ai.grazie.rules.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads valence files. Each line is {@code word: arg1 arg2 ...}, one valence per line (a word may have several lines,
 * and a line without arguments gives an empty valence); arguments are separated by spaces.
 * An argument name is resolved to a predefined argument with that presentable name, or else created by {@link #arg(String)}.
 */
public abstract class ValenceParser {
  private final Map<String, Argument> predefined = new HashMap<>();

  protected ValenceParser(Argument... predefined) {
    for (Argument argument : predefined) {
      this.predefined.put(argument.presentable, argument);
    }
  }

  /** Creates an argument from its name in a valence file */
  public abstract Argument arg(String arg);

  public Map<String, List<Valence>> fromResource(String path) {
    return parse(WordSet.loadLines(path));
  }

  private Map<String, List<Valence>> parse(List<String> lines) {
    // Predefined arguments seed the cache, so their names never reach arg(). Every other name is
    // created once per parse and shared by all lines.
    Map<String, Argument> cache = new HashMap<>(predefined);
    Map<String, List<Valence>> result = new LinkedHashMap<>();
    for (String line : lines) {
      int colon = line.indexOf(':');
      // A missing colon, or a colon at the start (an empty word), is rejected.
      if (colon <= 0) throw new IllegalArgumentException("Expected 'word: arguments' but got: " + line);
      String word = line.substring(0, colon).strip();
      List<Argument> arguments = new ArrayList<>();
      // An empty argument part splits into one empty string, which is skipped, giving an empty
      // valence.
      for (String name : line.substring(colon + 1).strip().split("\\s+")) {
        if (!name.isEmpty()) {
          arguments.add(cache.computeIfAbsent(name, this::arg));
        }
      }
      List<Valence> valences = result.computeIfAbsent(word, __ -> new ArrayList<>());
      Valence valence = new Valence(arguments);
      // A line that repeats a word's valence is kept once, in order of first appearance.
      if (!valences.contains(valence)) valences.add(valence);
    }
    return result;
  }
}
