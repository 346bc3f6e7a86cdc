package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * What a node must look like for a {@link NodePattern} to match it: a disjunction of {@link Disjunct}s,
 * each a conjunction of cheap necessary conditions on the node (its lowercased form, substrings of it, its lemmas,
 * its head relation, its dependents' relations). A hint may be weaker than its pattern but never stricter,
 * so it can be used to skip patterns that can't match a node.
 */
@ApiStatus.Internal
@NullMarked
public final class PatternHint {
  /** Above this many disjuncts, a conjunction of two hints is approximated by one of them. */
  private static final int MAX_DISJUNCTS = 64;

  /**
   * Its one disjunct has no conditions, so every node may match; and() and or() recognize this
   * constant by reference.
   */
  public static final PatternHint ALLOW_ANYTHING = new PatternHint(List.of(Disjunct.ANYTHING));

  private final List<Disjunct> disjuncts;

  private PatternHint(List<Disjunct> disjuncts) {
    this.disjuncts = disjuncts;
  }

  public List<Disjunct> disjuncts() {
    return disjuncts;
  }

  /** Whether some disjunct allows the node. */
  boolean mayMatch(Node node) {
    for (Disjunct disjunct : disjuncts) {
      if (disjunct.mayMatch(node)) return true;
    }
    return false;
  }

  boolean allowsAnything() {
    // Uses Disjunct.equals, so any disjunct with all conditions null counts, not just the
    // constant.
    return disjuncts.contains(Disjunct.ANYTHING);
  }

  /**
   * The hint of a pattern that also requires another node (a head, dependent, neighbor...) to match a pattern with the given hint.
   * Only the current node is described by hints, so this is the same hint.
   */
  public PatternHint withAnotherNode(PatternHint another) {
    // Dropping the other node's conditions only weakens the hint, which keeps it valid.
    return this;
  }

  /** Also requires the lowercased form to be one of the given ones (null means any). */
  public PatternHint withNodeForms(@Nullable Set<String> forms) {
    if (forms == null) return this;
    // map() drops disjuncts that become unsatisfiable, so the result may have no disjuncts and
    // then mayMatch is false for every node.
    return map(new Disjunct(lowerCase(forms), null, null, null, null));
  }

  /** Also requires the lowercased form to contain one of the given lowercase substrings. */
  public PatternHint withNodeSubstrings(String[] substrings) {
    // The substrings are used as given, not lowercased. An empty array lets no node through.
    return map(new Disjunct(null, distinct(Arrays.asList(substrings)), null, null, null));
  }

  /** Also requires a lemma (compared case-insensitively) to be one of the given ones (null means any). */
  public PatternHint withNodeLemmas(@Nullable Set<String> lemmas) {
    if (lemmas == null) return this;
    // Node lemmas are folded the same way in mayMatch, so both sides compare alike.
    return map(new Disjunct(null, null, distinct(lemmas.stream().map(PatternHint::fold).toList()), null, null));
  }

  /** Also requires the head relation to be one of the given ones (null means any). */
  public PatternHint withHeadRelations(@Nullable Set<String> relations) {
    if (relations == null) return this;
    return map(new Disjunct(null, null, null, distinct(relations), null));
  }

  /** Also requires a dependent with one of the given relations (null means any). */
  public PatternHint withDependentRelations(@Nullable Set<String> relations) {
    if (relations == null) return this;
    return map(new Disjunct(null, null, null, null, distinct(relations)));
  }

  /**
   * Keeps the first occurrence of equal disjuncts and their order.
   */
  private PatternHint map(Disjunct condition) {
    List<Disjunct> result = new ArrayList<>(disjuncts.size());
    for (Disjunct disjunct : disjuncts) {
      Disjunct combined = disjunct.and(condition);
      if (combined != null && !result.contains(combined)) result.add(combined);
    }
    return new PatternHint(result);
  }

  /** Both hints hold for the same node. */
  public PatternHint and(PatternHint other) {
    // Only reference checks: an equal but distinct hint is combined in full.
    if (other == ALLOW_ANYTHING || other == this) return this;
    if (this == ALLOW_ANYTHING) return other;
    // The product is taken in long to avoid overflow. With 8 and 8 disjuncts all 64 combinations
    // are built; with 9 and 8 (72) the 8-disjunct hint is returned.
    if ((long) disjuncts.size() * other.disjuncts.size() > MAX_DISJUNCTS) {
      // either hint alone is weaker than both together, so it's still a valid hint
      return disjuncts.size() <= other.disjuncts.size() ? this : other;
    }
    // The cross product of both disjunct lists, each pair ANDed.
    List<Disjunct> result = new ArrayList<>();
    for (Disjunct d1 : disjuncts) {
      for (Disjunct d2 : other.disjuncts) {
        Disjunct combined = d1.and(d2);
        if (combined != null && !result.contains(combined)) result.add(combined);
      }
    }
    return new PatternHint(result);
  }

  /** Any of the hints holds. */
  public static PatternHint or(List<PatternHint> hints) {
    List<Disjunct> result = new ArrayList<>();
    for (PatternHint hint : hints) {
      // One unconditional disjunct makes the whole disjunction unconditional. An empty list gives
      // a hint with no disjuncts, which allows no node.
      if (hint.allowsAnything()) return ALLOW_ANYTHING;
      for (Disjunct disjunct : hint.disjuncts) {
        if (!result.contains(disjunct)) result.add(disjunct);
      }
    }
    return new PatternHint(result);
  }

  @Override
  public String toString() {
    return disjuncts.toString();
  }

  private static String[] lowerCase(Set<String> strings) {
    // Locale.ROOT keeps the result independent of the default locale, which changes lowercasing
    // (e.g. Turkish dotted and dotless i).
    return distinct(strings.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList());
  }

  /** Case folding as in case-insensitive regex matching: the lower case of the upper case of each character. */
  private static String fold(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    // Works per code point, so surrogate pairs stay intact. Example: the long s 'ſ' uppercases to
    // 'S' and folds to 's'.
    s.codePoints().forEach(cp -> sb.appendCodePoint(Character.toLowerCase(Character.toUpperCase(cp))));
    return sb.toString();
  }

  private static String[] distinct(Iterable<String> strings) {
    Set<String> set = new LinkedHashSet<>();
    strings.forEach(set::add);
    // Keeps first-occurrence order; Disjunct.equals compares arrays in order, so the same input
    // order gives equal disjuncts.
    return set.toArray(new String[0]);
  }

  /**
   * Conditions on one node, all of which must hold; a null array means no condition of its kind.
   * @param nodeForm the possible lowercased forms
   * @param nodeSubstring lowercase strings of which the lowercased form contains at least one
   * @param nodeLemma the possible lemmas, case-folded
   * @param headRelation the possible head relations
   * @param dependentRelation relations of which the node has a dependent with at least one
   */
  public record Disjunct(String @Nullable [] nodeForm,
                         String @Nullable [] nodeSubstring,
                         String @Nullable [] nodeLemma,
                         String @Nullable [] headRelation,
                         String @Nullable [] dependentRelation) {
    static final Disjunct ANYTHING = new Disjunct(null, null, null, null, null);

    /**
     * Whether each of the {@code low} strings is longer than every one of the {@code auto} ones, i.e. is a more specific substring hint.
     */
    public static boolean areAllLonger(String[] low, String[] auto) {
      // With no auto strings the maximum is 0, so any non-empty low strings count as longer; with
      // no low strings the result is true.
      int maxAuto = Arrays.stream(auto).mapToInt(String::length).max().orElse(0);
      return Arrays.stream(low).allMatch(s -> s.length() > maxAuto);
    }

    boolean mayMatch(Node node) {
      // The lowercased form is computed only when a form or substring condition needs it.
      if (nodeForm != null || nodeSubstring != null) {
        String form = node.lowForm();
        if (nodeForm != null && !contains(nodeForm, form)) return false;
        if (nodeSubstring != null && !containsSubstring(form, nodeSubstring)) return false;
      }
      // One lemma reading is enough; a node without lemma readings fails this condition.
      if (nodeLemma != null && node.lemmaReadings().stream().noneMatch(l -> contains(nodeLemma, fold(l)))) {
        return false;
      }
      if (headRelation != null && !contains(headRelation, node.headRelation())) return false;
      // One dependent with a listed relation is enough; a node without dependents fails.
      if (dependentRelation != null && node.dependents.stream().noneMatch(d -> contains(dependentRelation, d.headRelation()))) {
        return false;
      }
      return true;
    }

    /** Both disjuncts together, or null if nothing can satisfy them. */
    @Nullable Disjunct and(Disjunct other) {
      // A null side is unconstrained and yields the other side; an empty intersection means no
      // node satisfies both.
      String[] forms = intersect(nodeForm, other.nodeForm);
      String[] lemmas = intersect(nodeLemma, other.nodeLemma);
      String[] heads = intersect(headRelation, other.headRelation);
      if (forms != null && forms.length == 0 || lemmas != null && lemmas.length == 0 || heads != null && heads.length == 0) return null;

      // two substring conditions can't be kept in one array: keep the more specific one, which is still a necessary condition
      String[] substrings = nodeSubstring == null ? other.nodeSubstring :
                            other.nodeSubstring == null ? nodeSubstring :
                            minLength(other.nodeSubstring) > minLength(nodeSubstring) ? other.nodeSubstring : nodeSubstring;
      // With the forms known, the substring condition is applied to them now. Example: forms {cat,
      // dog} and substrings {at} leave forms {cat} and no substring array.
      if (forms != null && substrings != null) {
        String[] finalSubstrings = substrings;
        forms = Arrays.stream(forms).filter(f -> containsSubstring(f, finalSubstrings)).toArray(String[]::new);
        if (forms.length == 0) return null;
        substrings = null;
      }
      // Two dependent conditions can't be merged either; the shorter array is kept (this one on a
      // tie), which is still a necessary condition.
      String[] dependents = dependentRelation == null ? other.dependentRelation :
                            other.dependentRelation == null ? dependentRelation :
                            other.dependentRelation.length < dependentRelation.length ? other.dependentRelation : dependentRelation;
      return new Disjunct(forms, substrings, lemmas, heads, dependents);
    }

    private static String @Nullable [] intersect(String @Nullable [] a1, String @Nullable [] a2) {
      if (a1 == null) return a2;
      if (a2 == null) return a1;
      // Keeps a1's order.
      return Arrays.stream(a1).filter(s -> contains(a2, s)).toArray(String[]::new);
    }

    private static int minLength(String[] strings) {
      return Arrays.stream(strings).mapToInt(String::length).min().orElse(0);
    }

    private static boolean contains(String[] array, String s) {
      for (String each : array) {
        if (each.equals(s)) return true;
      }
      return false;
    }

    private static boolean containsSubstring(String s, String[] substrings) {
      for (String each : substrings) {
        if (s.contains(each)) return true;
      }
      return false;
    }

    @Override
    public boolean equals(Object o) {
      // Compares the arrays by content; the record default would compare them by reference, and
      // contains() in map() and and() relies on this to drop duplicates.
      return o == this || o instanceof Disjunct d &&
                          Arrays.equals(nodeForm, d.nodeForm) && Arrays.equals(nodeSubstring, d.nodeSubstring) &&
                          Arrays.equals(nodeLemma, d.nodeLemma) && Arrays.equals(headRelation, d.headRelation) &&
                          Arrays.equals(dependentRelation, d.dependentRelation);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(new Object[]{nodeForm, nodeSubstring, nodeLemma, headRelation, dependentRelation});
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("{");
      append(sb, "form", nodeForm);
      append(sb, "substring", nodeSubstring);
      append(sb, "lemma", nodeLemma);
      append(sb, "head", headRelation);
      append(sb, "dependent", dependentRelation);
      return sb.append("}").toString();
    }

    private static void append(StringBuilder sb, String name, String @Nullable [] values) {
      if (values == null) return;
      if (sb.length() > 1) sb.append(", ");
      // Arrays longer than 10 are shown as a count to keep hint dumps short.
      sb.append(name).append("=").append(values.length > 10 ? values.length + " values" : Arrays.toString(values));
    }
  }
}
