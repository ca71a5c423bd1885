package de.galbevo.common.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers for arrays.
 */
public final class ArrayUtil {

  /**
   * Arrays of length zero cannot change, so these can be shared by all callers.
   */
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final char[] EMPTY_CHAR_ARRAY = new char[0];


  private ArrayUtil() {
  }


  /** A new string array of the size; the shared empty array for size 0. */
  public static String[] newStringArray(final int size) {
    // Results of size 0 are the same instance. A negative size throws NegativeArraySizeException.
    return size == 0 ? EMPTY_STRING_ARRAY : new String[size];
  }


  /** A new int array of the size; the shared empty array for size 0. */
  public static int[] newIntArray(final int size) {
    return size == 0 ? EMPTY_INT_ARRAY : new int[size];
  }


  /** The elements joined by the delimiter. */
  public static String toString(final Object[] array, final String delimiter) {
    // A null array gives "", as an empty one does; null elements are written as "null".
    if (array == null) {
      return "";
    }
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < array.length; i++) {
      if (i > 0) {
        result.append(delimiter);
      }
      result.append(array[i]);
    }
    return result.toString();
  }


  /** The values joined by ", ". */
  public static String toString(final int[] array) {
    if (array == null) {
      return "";
    }
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < array.length; i++) {
      if (i > 0) {
        result.append(", ");
      }
      result.append(array[i]);
    }
    return result.toString();
  }


  public static boolean contains(final int[] array, final int value) {
    return indexOf(array, value) >= 0;
  }


  /** Whether the array holds an element equal to the object. */
  public static boolean contains(final Object object, final Object[] array) {
    if (array != null) {
      for (final Object element : array) {
        // A null object matches a null element; otherwise the object's equals decides.
        if (object == null ? element == null : object.equals(element)) {
          return true;
        }
      }
    }
    return false;
  }


  /** The first index of the value, or -1. */
  public static int indexOf(final int[] array, final int value) {
    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        if (array[i] == value) {
          return i;
        }
      }
    }
    return -1;
  }


  /** The largest value; Integer.MIN_VALUE for an empty array. */
  public static int max(final int[] array) {
    // A null array throws; an empty one gives MIN_VALUE, the same as an array holding only
    // MIN_VALUE.
    int result = Integer.MIN_VALUE;
    for (final int value : array) {
      result = Math.max(result, value);
    }
    return result;
  }


  /** A new array holding the elements and, at the end, the element. */
  public static <T> T[] append(final T[] array, final T element) {
    // Arrays.copyOf keeps the runtime component type of the input; a null array throws.
    final T[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }


  /** A new array without the element at the index. */
  @SuppressWarnings("unchecked")
  public static <T> T[] remove(final T[] array, final int index) {
    // Built with the component type so a String[] stays a String[]. The index must be within
    // 0..length-1, and an empty array throws.
    final T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
    System.arraycopy(array, 0, result, 0, index);
    System.arraycopy(array, index + 1, result, index, array.length - index - 1);
    return result;
  }


  /** Whether both arrays have the same length and pairwise equal elements by the comparator. */
  public static <T> boolean equals(final T[] a, final T[] b, final Comparator<? super T> comparator) {
    // The same reference, including both null, counts as equal without calling the comparator.
    if (a == b) {
      return true;
    }
    if (a == null || b == null || a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; i++) {
      if (comparator.compare(a[i], b[i]) != 0) {
        return false;
      }
    }
    return true;
  }


  public static <T> T[] copyOf(final T[] array, final int length) {
    return Arrays.copyOf(array, length);
  }


  public static byte[] copyOfRange(final byte[] array, final int from, final int to) {
    return Arrays.copyOfRange(array, from, to);
  }


  /** The sorted union of both arrays without duplicates; either may be null. */
  public static int[] mergeArrays(final int[] a, final int[] b) {
    final int[] all = new int[(a == null ? 0 : a.length) + (b == null ? 0 : b.length)];
    int n = 0;
    if (a != null) {
      System.arraycopy(a, 0, all, 0, a.length);
      n = a.length;
    }
    if (b != null) {
      System.arraycopy(b, 0, all, n, b.length);
    }
    // Sorted, with duplicates dropped, e.g. {3,1} and {1,2} give {1,2,3}. If both are null the
    // result is empty.
    return Arrays.stream(all).sorted().distinct().toArray();
  }
}
