package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The values a feature (e.g. grammatical case) may take in some context, together with a presentable reason for that restriction,
 * e.g. „mit“ allows only the dative.
 *
 * @param reason presentable text naming what restricts the values, used in messages
 * @param allowed the allowed values
 */
public record FeatureRestriction<T extends Enum<T>>(String reason, Set<T> allowed) {
  public FeatureRestriction {
    // The set is copied in insertion order and wrapped read-only, so later changes to the caller's
    // set don't show in the record.
    allowed = Collections.unmodifiableSet(new LinkedHashSet<>(allowed));
  }

  @SafeVarargs
  public static <T extends Enum<T>> FeatureRestriction<T> restricted(Node reason, T... allowed) {
    return restricted(reason.quotedPresentableText(), allowed);
  }

  @SafeVarargs
  public static <T extends Enum<T>> FeatureRestriction<T> restricted(String reason, T... allowed) {
    return new FeatureRestriction<>(reason, new LinkedHashSet<>(List.of(allowed)));
  }

  /** Whether some values of the feature are not allowed */
  public boolean isRestricted() {
    // An empty set allows nothing, so it counts as restricted; it also has no element to find the
    // enum class from.
    if (allowed.isEmpty()) return true;
    T any = allowed.iterator().next();
    // For example, one allowed value of a four-constant enum is restricted, while all four is not.
    return allowed.size() < any.getDeclaringClass().getEnumConstants().length;
  }

  /** The same reason with other allowed values */
  public FeatureRestriction<T> derive(Set<T> newAllowed) {
    return new FeatureRestriction<>(reason, newAllowed);
  }
}
