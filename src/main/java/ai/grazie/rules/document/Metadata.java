package ai.grazie.rules.document;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * Facts that the rules find in single sentences and keep for the document-wide checks
 * ({@link DocumentRule#checkDocument}), e.g. which contraction style a sentence uses.
 * Immutable; values are stored under {@link Key}s.
 */
@NullMarked
public final class Metadata {
  public static final Metadata EMPTY = new Metadata(Map.of());

  private final Map<Key<?>, Object> values;

  private Metadata(Map<Key<?>, Object> values) {
    this.values = values;
  }

  /** A copy with the value under the key; a value already there is merged with the new one by {@link Key#mergeValues}. */
  public <T> Metadata with(Key<T> key, T value) {
    // Null is rejected because get returns null to mean "no value".
    Objects.requireNonNull(value);
    Map<Key<?>, Object> map = new LinkedHashMap<>(values);
    T prev = get(key);
    // The existing value comes first and the new one second. By default mergeValues keeps the
    // existing value.
    map.put(key, prev == null ? value : key.mergeValues(prev, value));
    // A new instance each time: this one is left unchanged.
    return new Metadata(Collections.unmodifiableMap(map));
  }

  public <T> @Nullable T get(Key<T> key) {
    //noinspection unchecked
    return (T) values.get(key);
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  /** All the values of both, those under the same key merged. */
  public Metadata merge(Metadata other) {
    // Merging with an empty instance returns the other one as is.
    if (other.isEmpty()) return this;
    if (isEmpty()) return other;
    Metadata result = this;
    for (Map.Entry<Key<?>, Object> entry : other.values.entrySet()) {
      // This instance's values come first in each merge, so the default mergeValues keeps them
      // over other's.
      result = result.withUnchecked(entry.getKey(), entry.getValue());
    }
    return result;
  }

  private <T> Metadata withUnchecked(Key<T> key, Object value) {
    //noinspection unchecked
    return with(key, (T) value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Metadata m && values.equals(m.values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Metadata{");
    // "Metadata{" is 9 characters long, so a separator is written only before the second and later
    // entries.
    values.forEach((k, v) -> sb.append(sb.length() > 9 ? ", " : "").append(k.name).append('=').append(v));
    return sb.append('}').toString();
  }

  /**
   * The key of one kind of value. Each key has a unique name; subclasses say how the value is (de)serialized.
   */
  public abstract static class Key<T> {
    private static final Map<String, Key<?>> registry = new ConcurrentHashMap<>();

    private final String name;

    protected Key(String name) {
      this.name = name;
      // The registry is static and global, so each name can be constructed only once per class
      // loader. A second key with the same name throws.
      Key<?> prev = registry.putIfAbsent(name, this);
      if (prev != null) throw new IllegalStateException("Duplicate metadata key " + name);
    }

    protected abstract void serialize(DataOutput out, T value) throws IOException;

    protected abstract T deserialize(DataInput in) throws IOException;

    /** Changes whenever the serialized form changes, so that values stored in an older form are not read. */
    protected abstract int fingerprint();

    /** Combines two values found for this key in the same sentence; by default, the first one is kept. */
    protected T mergeValues(T t1, T t2) {
      return t1;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
