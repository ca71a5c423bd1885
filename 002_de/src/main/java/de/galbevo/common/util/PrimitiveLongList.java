package de.galbevo.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * List of longs held in a primitive array (no object per element); null elements are not allowed.
 */
public class PrimitiveLongList extends AbstractList<Long> implements RandomAccess, Serializable {

  private static final long serialVersionUID = 1L;

  private long[] _values;
  private int _size;

  public PrimitiveLongList(final Collection<Long> values) {
    // At least 4 slots so that doubling in add always grows the array: an empty collection gives
    // 4, then 8, 16. A null element throws NullPointerException on unboxing.
    _values = new long[Math.max(4, values.size())];
    for (final Long value : values) {
      _values[_size++] = value.longValue();
    }
  }

  @Override
  public Long get(final int index) {
    checkIndex(index, _size);
    return Long.valueOf(_values[index]);
  }

  @Override
  public int size() {
    return _size;
  }

  @Override
  public Long set(final int index, final Long element) {
    checkIndex(index, _size);
    final long old = _values[index];
    _values[index] = element.longValue();
    return Long.valueOf(old);
  }

  @Override
  public void add(final int index, final Long element) {
    // Size + 1 as bound allows index == size, which appends.
    checkIndex(index, _size + 1);
    if (_size == _values.length) {
      _values = Arrays.copyOf(_values, _size * 2);
    }
    System.arraycopy(_values, index, _values, index + 1, _size - index);
    _values[index] = element.longValue();
    _size++;
    // modCount lets the iterators of AbstractList fail fast; set leaves it alone because the
    // structure stays.
    modCount++;
  }

  @Override
  public Long remove(final int index) {
    checkIndex(index, _size);
    final long old = _values[index];
    // Shifts the tail left by one; the old last slot keeps its value but lies beyond _size.
    System.arraycopy(_values, index + 1, _values, index, _size - index - 1);
    _size--;
    modCount++;
    return Long.valueOf(old);
  }

  @Override
  public boolean contains(final Object o) {
    return indexOf(o) >= 0;
  }

  @Override
  public int indexOf(final Object o) {
    // Only a Long matches: Integer 5 is not found even if 5L is stored.
    if (o instanceof Long) {
      final long value = ((Long) o).longValue();
      for (int i = 0; i < _size; i++) {
        if (_values[i] == value) {
          return i;
        }
      }
    }
    return -1;
  }

  private static void checkIndex(final int index, final int size) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
    }
  }
}
