package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * One argument structure of a word: the set of arguments it may take together, e.g. "give: obj iobj".
 */
public class Valence {
  public final List<Argument> arguments;

  public Valence(List<Argument> arguments) {
    // This is an unmodifiable copy, so later changes to the caller's list don't affect this
    // valence.
    this.arguments = List.copyOf(arguments);
  }

  /** Whether there's an argument with the given presentable name */
  public boolean has(String presentable) {
    return any(a -> a.presentable.equals(presentable));
  }

  /** Whether there's an argument with any of the given presentable names */
  public boolean hasAnyArgument(Set<String> presentables) {
    return any(a -> presentables.contains(a.presentable));
  }

  /** Whether some argument is filled on the head by a dependent matching the given pattern */
  public boolean hasAnyArgument(Node head, NodePattern dependentPattern) {
    // Both conditions must hold for the same dependent.
    return any(a -> head.allDependents().stream().anyMatch(d -> a.matches(d) && dependentPattern.matches(d)));
  }

  /** Whether every argument, obligatory or not, is present on the head */
  public boolean hasAllArguments(Node head) {
    // An empty valence always passes, because allMatch on no arguments is true.
    return all(a -> a.findOn(head) != null);
  }

  /** Whether all obligatory arguments are present on the head */
  public boolean hasAllObligatoryArguments(Node head) {
    return all(a -> !a.isObligatory() || a.findOn(head) != null);
  }

  /** Whether all obligatory arguments except the given one are present on the head */
  public boolean hasAllObligatoryArguments(Node head, Argument except) {
    // The excepted argument is recognized by equals, so an equal argument instance is skipped as
    // well.
    return all(a -> !a.isObligatory() || a.equals(except) || a.findOn(head) != null);
  }

  /** Whether the dependent fills one of the arguments */
  public boolean recognizesArgument(Node dependent) {
    return any(a -> a.matches(dependent));
  }

  public boolean any(Predicate<Argument> condition) {
    return arguments.stream().anyMatch(condition);
  }

  public boolean all(Predicate<Argument> condition) {
    return arguments.stream().allMatch(condition);
  }

  @Override
  public boolean equals(Object o) {
    // Equality depends on argument order; ValenceParser relies on it to drop duplicate lines.
    return this == o || o instanceof Valence v && arguments.equals(v.arguments);
  }

  @Override
  public int hashCode() {
    return arguments.hashCode();
  }

  @Override
  public String toString() {
    return arguments.toString();
  }
}
