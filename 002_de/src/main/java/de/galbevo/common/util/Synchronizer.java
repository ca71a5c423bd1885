/*
 * Holds a fixed array of freshly created lock objects, so callers synchronize on the object chosen
 * for a key rather than on the key itself. Each get overload reduces its argument to an int hash,
 * which picks an array slot.
 */
package de.galbevo.common.util;

import java.lang.reflect.Array;
import java.util.Arrays;

public final class Synchronizer<T> {
  private final T[] _syncs;

  public static Synchronizer<Object> create() {
    return create(Object.class);
  }

  public static Synchronizer<Object> create(final int size) {
    return new Synchronizer<>(size, Object.class);
  }

  public static <T> Synchronizer<T> create(final Class<T> type) {
    return new Synchronizer<>(15, type);
  }

  public static <T> Synchronizer<T> create(final int size, final Class<T> type) {
    return new Synchronizer<>(size, type);
  }

  @SuppressWarnings({"unchecked"})
  private Synchronizer(final int size, final Class<T> type) {
    if(size < 1) {
      throw new IllegalArgumentException(Integer.toString(size));
    }

    // type needs an accessible no-argument constructor; any failure is rethrown as an
    // IllegalArgumentException naming the type.
    try {
      _syncs = (T[]) Array.newInstance(type, size);

      for(int i = 0; i < _syncs.length; i++) {
        _syncs[i] = type.newInstance();
      }
    } catch (final Exception e) {
      throw new IllegalArgumentException(type.getName(), e);
    }
  }

  public int getSize() {
    return _syncs.length;
  }
  
  public T get(final Object mon) {
    return get(mon.hashCode());
  }

  public T get(final Object... mons) {
    return get(Arrays.deepHashCode(mons));
  }

  public T get(final int monHash) {
    // Masking the sign bit keeps the index non-negative even for Integer.MIN_VALUE: hash -7 with
    // 15 slots gives 2147483641 % 15 = 1.
    return _syncs[(monHash & 0x7FFFFFFF) % _syncs.length];
  }

  public T get(final long monHash) {
    return get((int)(monHash ^ (monHash >>> 32)));
  }
}
