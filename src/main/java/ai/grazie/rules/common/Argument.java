package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A slot of a {@link Valence}: a kind of dependent that a word may take, e.g. a direct object or a phrase with a certain preposition.
 */
public class Argument {
  /** The argument's name as written in valence files and shown to users, e.g. "obj" or "with" */
  public final String presentable;
  /** Matches a dependent filling this slot, syntactically */
  public final NodePattern pattern;

  public Argument(String presentable, NodePattern pattern) {
    this.presentable = presentable;
    this.pattern = pattern;
  }

  /** Whether a word having a valence with this argument needs the argument to be present */
  public boolean isObligatory() {
    // Optional by default; subclasses override this to make the slot obligatory.
    return false;
  }

  /** Additional word-level conditions on the dependent (e.g. animacy), checked after the syntactic {@link #pattern} */
  public boolean matchesLexically(Node node) {
    // Accepts any node by default, so only the syntactic pattern decides.
    return true;
  }

  /** Whether the given dependent fills this slot */
  public boolean matches(Node dependent) {
    // The pattern goes first, so lexical checks only see dependents that fit syntactically.
    return pattern.matches(dependent) && matchesLexically(dependent);
  }

  /** @return the first dependent of the head filling this slot, or null if there's none */
  public @Nullable Node findOn(Node head) {
    return head.allDependents().stream().filter(this::matches).findFirst().orElse(null);
  }

  @Override
  public boolean equals(Object o) {
    // Equal by class and name only, the pattern is ignored: two same-class arguments with one name
    // are equal.
    return this == o || o != null && o.getClass() == getClass() && presentable.equals(((Argument) o).presentable);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), presentable);
  }

  @Override
  public String toString() {
    return presentable;
  }
}
