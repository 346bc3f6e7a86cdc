package ai.grazie.rules.common;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for morphological features (case, number, gender, ...) where null means "unknown/any".
 */
public class FeatureUtil {
  /** Two feature values are compatible when either is unknown or they're equal */
  public static <T> boolean areCompatible(@Nullable T v1, @Nullable T v2) {
    // Null acts as a wildcard: it is compatible with any value, including another null.
    return v1 == null || v2 == null || v1.equals(v2);
  }

  /** The more specific of two compatible values: the known one, if any */
  public static <T> @Nullable T unifyValues(@Nullable T v1, @Nullable T v2) {
    // Compatibility is not checked here; if both values are known and differ, v1 wins.
    return v1 != null ? v1 : v2;
  }

  /**
   * @return the constant whose name is among the parts (e.g. of a POS tag split by ':'), or null if none is
   */
  public static <E extends Enum<E>> @Nullable E findEnumConstant(Set<String> parts, E[] values) {
    for (E value : values) {
      // The first constant in declaration order wins when several names are among the parts.
      if (parts.contains(value.name())) return value;
    }
    return null;
  }

  /** The only element of the collection, or null if it's empty or has several elements */
  public static <T> @Nullable T singleOrNull(Collection<T> collection) {
    // Any size other than 1, including 0, gives null.
    return collection.size() == 1 ? collection.iterator().next() : null;
  }
}
