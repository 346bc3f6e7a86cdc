package ai.grazie.rules.util.regex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * A regular expression in {@link Pattern} syntax, parsed into a small tree that tells which strings it can match.
 * Matching (always a full match) is left to {@link RegexMatcher}. Constructs the parser doesn't know
 * (lookarounds, back references, inline flags, ...) only make {@link #possibleValues} and
 * {@link #possibleSubstrings} answer {@code null}.
 */
@NullMarked
public final class Regex {
  static final int DEFAULT_MAX_VALUES = 10_000;

  private final String source;
  private final @Nullable Node root; // null when the parser didn't understand the regex

  private Regex(String source, @Nullable Node root) {
    this.source = source;
    this.root = root;
  }

  /** @throws PatternSyntaxException if the regex is not valid for {@link Pattern} */
  public static Regex parse(@Language("RegExp") String regex) {
    Node root;
    try {
      root = new Parser(regex).parseAll();
    } catch (Unsupported e) {
      Pattern.compile(regex); // an invalid regex fails here, as it would in Pattern
      root = null;
    }
    return new Regex(regex, root);
  }

  String source() {
    return source;
  }

  public RegexMatcher caseSensitiveMatcher() {
    return RegexMatcher.create(this, true, DEFAULT_MAX_VALUES);
  }

  public RegexMatcher caseInsensitiveMatcher() {
    return RegexMatcher.create(this, false, DEFAULT_MAX_VALUES);
  }

  /** All the strings the regex matches (case-sensitively), or null if they are infinite or too many. */
  public @Nullable Set<String> possibleValues() {
    return possibleValues(DEFAULT_MAX_VALUES);
  }

  /** All the strings the regex matches (case-sensitively), or null if they are infinite or more than {@code max}. */
  public @Nullable Set<String> possibleValues(int max) {
    Set<String> values = root == null ? null : values(root, max);
    return values == null ? null : Collections.unmodifiableSet(values);
  }

  /**
   * At most {@code max} non-empty strings such that every match of the regex contains at least one of them,
   * e.g. {foo, baz} for "foo.*bar|baz"; null if there are none such or too many.
   */
  public @Nullable Set<String> possibleSubstrings(int max) {
    Set<String> required = root == null ? null : required(root, max);
    return required == null ? null : Collections.unmodifiableSet(required);
  }

  @Override
  public String toString() {
    return source;
  }

  // --- the tree ---

  private sealed interface Node permits Chars, Seq, Alt, Repeat {}

  /** One character out of {@code codePoints}, or out of an unbounded/unknown set when it's null (e.g. '.', [^a]). */
  private record Chars(@Nullable int[] codePoints) implements Node {}

  private record Seq(List<Node> items) implements Node {}

  private record Alt(List<Node> options) implements Node {}

  /** {@code max < 0}: unbounded. */
  private record Repeat(Node node, int min, int max) implements Node {}

  private static final Chars ANY = new Chars(null);
  private static final int MAX_CLASS_SIZE = 10_000;

  // --- enumeration ---

  private static @Nullable Set<String> values(Node node, int max) {
    switch (node) {
      case Chars c -> {
        if (c.codePoints == null || c.codePoints.length > max) return null;
        Set<String> result = new LinkedHashSet<>();
        for (int cp : c.codePoints) result.add(Character.toString(cp));
        return result;
      }
      case Seq seq -> {
        Set<String> result = Set.of("");
        for (Node item : seq.items) {
          Set<String> itemValues = values(item, max);
          result = itemValues == null ? null : product(result, itemValues, max);
          if (result == null) return null;
        }
        return result;
      }
      case Alt alt -> {
        Set<String> result = new LinkedHashSet<>();
        for (Node option : alt.options) {
          Set<String> optionValues = values(option, max);
          if (optionValues == null) return null;
          result.addAll(optionValues);
          if (result.size() > max) return null;
        }
        return result;
      }
      case Repeat r -> {
        Set<String> once = r.max < 0 ? null : values(r.node, max);
        if (once == null) return null;
        Set<String> result = new LinkedHashSet<>();
        Set<String> power = Set.of(""); // the values of k repetitions
        for (int k = 0; k <= r.max; k++) {
          if (k >= r.min) result.addAll(power);
          if (result.size() > max) return null;
          if (k < r.max && (power = product(power, once, max)) == null) return null;
        }
        return result;
      }
    }
  }

  private static @Nullable Set<String> product(Set<String> prefixes, Set<String> suffixes, int max) {
    Set<String> result = new LinkedHashSet<>();
    for (String prefix : prefixes) {
      for (String suffix : suffixes) {
        result.add(prefix + suffix);
        if (result.size() > max) return null;
      }
    }
    return result;
  }

  /** Non-empty strings one of which every match of the node contains, or null. */
  private static @Nullable Set<String> required(Node node, int max) {
    Set<String> exact = values(node, max);
    if (exact != null) return exact.contains("") ? null : exact;
    switch (node) {
      case Chars c -> {
        return null;
      }
      case Repeat r -> {
        return r.min > 0 ? required(r.node, max) : null;
      }
      case Alt alt -> {
        Set<String> result = new LinkedHashSet<>();
        for (Node option : alt.options) {
          Set<String> optionRequired = required(option, max);
          if (optionRequired == null) return null;
          result.addAll(optionRequired);
          if (result.size() > max) return null;
        }
        return result;
      }
      case Seq seq -> {
        // candidates: runs of adjacent enumerable items (their concatenations), and what each item itself requires
        List<Set<String>> candidates = new ArrayList<>();
        Set<String> run = Set.of("");
        for (Node item : seq.items) {
          Set<String> itemValues = values(item, max);
          Set<String> longer = itemValues == null ? null : product(run, itemValues, max);
          if (longer != null) {
            run = longer;
            continue;
          }
          candidates.add(run);
          run = itemValues != null ? itemValues : Set.of("");
          if (itemValues == null) candidates.add(required(item, max));
        }
        candidates.add(run);
        return candidates.stream()
          .filter(c -> c != null && !c.contains(""))
          .max(Comparator.<Set<String>>comparingInt(c -> c.stream().mapToInt(String::length).min().orElse(0))
                 .thenComparingInt(c -> -c.size()))
          .orElse(null);
      }
    }
  }

  // --- parsing ---

  private static final class Unsupported extends RuntimeException {
    Unsupported() {
      super(null, null, false, false);
    }
  }

  private static final class Parser {
    private final String s;
    private int pos;

    Parser(String s) {
      this.s = s;
    }

    Node parseAll() {
      Node node = alternatives(0);
      if (pos < s.length()) throw new Unsupported(); // e.g. an unbalanced ')'
      return node;
    }

    private Node alternatives(int depth) {
      List<Node> options = new ArrayList<>();
      options.add(sequence(depth));
      while (pos < s.length() && s.charAt(pos) == '|') {
        pos++;
        options.add(sequence(depth));
      }
      return options.size() == 1 ? options.getFirst() : new Alt(options);
    }

    private Node sequence(int depth) {
      List<Node> items = new ArrayList<>();
      while (pos < s.length()) {
        char c = s.charAt(pos);
        if (c == '|' || c == ')') break;
        // in a full match, anchors are no-ops at the very start or end of a top-level alternative
        if (c == '^' && depth == 0 && items.isEmpty() ||
            c == '$' && depth == 0 && (pos + 1 == s.length() || s.charAt(pos + 1) == '|')) {
          pos++;
          continue;
        }
        items.add(quantified(atom(depth)));
      }
      return items.size() == 1 ? items.getFirst() : new Seq(items);
    }

    private Node quantified(Node atom) {
      if (pos >= s.length()) return atom;
      int min, max;
      switch (s.charAt(pos)) {
        case '?' -> { min = 0; max = 1; pos++; }
        case '*' -> { min = 0; max = -1; pos++; }
        case '+' -> { min = 1; max = -1; pos++; }
        case '{' -> {
          pos++;
          min = number();
          max = min;
          if (pos < s.length() && s.charAt(pos) == ',') {
            pos++;
            max = pos < s.length() && s.charAt(pos) == '}' ? -1 : number();
          }
          if (pos >= s.length() || s.charAt(pos) != '}' || max >= 0 && max < min) throw new Unsupported();
          pos++;
        }
        default -> {
          return atom;
        }
      }
      if (pos < s.length() && s.charAt(pos) == '+') throw new Unsupported(); // possessive: matches less
      if (pos < s.length() && s.charAt(pos) == '?') pos++; // reluctant: the same full matches
      return new Repeat(atom, min, max);
    }

    private int number() {
      int start = pos;
      while (pos < s.length() && pos - start < 6 && Character.isDigit(s.charAt(pos)) && s.charAt(pos) < 128) pos++;
      if (pos == start) throw new Unsupported();
      return Integer.parseInt(s.substring(start, pos));
    }

    private Node atom(int depth) {
      int c = s.codePointAt(pos);
      pos += Character.charCount(c);
      return switch (c) {
        case '(' -> {
          if (s.startsWith("?:", pos)) pos += 2;
          else if (s.startsWith("?", pos)) throw new Unsupported(); // lookaround, flags, named or atomic group
          Node group = alternatives(depth + 1);
          if (pos >= s.length() || s.charAt(pos) != ')') throw new Unsupported();
          pos++;
          yield group;
        }
        case '[' -> charClass();
        case '.' -> ANY;
        case '\\' -> escape();
        case '*', '+', '?', '{', '^', '$' -> throw new Unsupported();
        default -> chars(c);
      };
    }

    private Chars charClass() {
      boolean negated = s.startsWith("^", pos);
      if (negated) pos++;
      Set<Integer> set = new TreeSet<>();
      boolean unbounded = false;
      for (boolean first = true; ; first = false) {
        if (pos >= s.length()) throw new Unsupported();
        int c = s.codePointAt(pos);
        if (c == ']' && !first) {
          pos++;
          break;
        }
        if (c == '[' || c == ']' || s.startsWith("&&", pos)) throw new Unsupported(); // nested classes, intersections
        pos += Character.charCount(c);
        int[] from = c == '\\' ? escape().codePoints : new int[]{c};
        boolean range = s.startsWith("-", pos) && pos + 1 < s.length() && s.charAt(pos + 1) != ']';
        if (range) {
          pos++;
          int c2 = s.codePointAt(pos);
          if (c2 == '[') throw new Unsupported();
          pos += Character.charCount(c2);
          int[] to = c2 == '\\' ? escape().codePoints : new int[]{c2};
          if (from == null || to == null || from.length != 1 || to.length != 1 || from[0] > to[0]) throw new Unsupported();
          if (to[0] - from[0] >= MAX_CLASS_SIZE) unbounded = true;
          else for (int i = from[0]; i <= to[0]; i++) set.add(i);
        } else if (from == null) {
          unbounded = true;
        } else {
          for (int cp : from) set.add(cp);
        }
      }
      if (negated || unbounded || set.size() > MAX_CLASS_SIZE) return ANY;
      return new Chars(set.stream().mapToInt(Integer::intValue).toArray());
    }

    private Chars escape() {
      if (pos >= s.length()) throw new Unsupported();
      int c = s.codePointAt(pos);
      pos += Character.charCount(c);
      return switch (c) {
        case 't' -> chars('\t');
        case 'n' -> chars('\n');
        case 'r' -> chars('\r');
        case 'f' -> chars('\f');
        case 'a' -> chars('\u0007');
        case 'e' -> chars('\u001B');
        case 'd' -> chars("0123456789");
        case 's' -> chars(" \t\n\u000B\f\r");
        case 'w' -> chars("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789");
        case 'D', 'S', 'W' -> ANY;
        case 'p', 'P' -> property(c);
        case 'x' -> chars(hex(2));
        case 'u' -> {
          int cp = hex(4);
          if (Character.isSurrogate((char) cp)) throw new Unsupported();
          yield chars(cp);
        }
        default -> {
          // an escaped letter or digit is a construct the parser doesn't know (\b, \Q, \1, ...); anything else is literal
          if (c < 128 && Character.isLetterOrDigit(c)) throw new Unsupported();
          yield chars(c);
        }
      };
    }

    /** A \p{..}/\P{..} class: unbounded for the enumeration, but checked to be one that {@link Pattern} knows. */
    private Chars property(int p) {
      int start = pos;
      if (s.startsWith("{", pos)) {
        int end = s.indexOf('}', pos);
        if (end < 0) throw new Unsupported();
        pos = end + 1;
      } else {
        if (pos >= s.length()) throw new Unsupported();
        pos++;
      }
      try {
        Pattern.compile("\\" + Character.toString(p) + s.substring(start, pos));
      } catch (PatternSyntaxException e) {
        throw new Unsupported();
      }
      return ANY;
    }

    private int hex(int digits) {
      if (pos + digits > s.length()) throw new Unsupported();
      String hex = s.substring(pos, pos + digits);
      if (!hex.chars().allMatch(ch -> Character.digit(ch, 16) >= 0 && ch < 128)) throw new Unsupported();
      pos += digits;
      return Integer.parseInt(hex, 16);
    }

    private static Chars chars(int codePoint) {
      return new Chars(new int[]{codePoint});
    }

    private static Chars chars(String all) {
      return new Chars(all.codePoints().toArray());
    }
  }
}
