package de.galbevo.common.util;

import java.util.Arrays;

/**
 * This class provides an simple API to implement valid {@link #hashCode() hashCode} methods.
 *
 */
public final class HashCodeBuilder {
  /** The initial hash code value. */
  public static final int DEFAULT_INITIAL_CODE = 17;

  /** The default combination factor. */
  public static final int COMBINATION_FACTOR = 31;

  /**
   * Every append replaces this value with the combined one. int overflow wraps silently.
   */
  private int _hashCode;

  /**
   * Constructor.
   *
   * @param initialCode The initial hash code value.
   */
  public HashCodeBuilder(int initialCode) {
    _hashCode = initialCode;
  }

  /**
   * Constructor with default hash code.
   */
  public HashCodeBuilder() {
    this(DEFAULT_INITIAL_CODE);
  }

  /**
   * @return Returns the current hash code value.
   */
  public int toHashCode() {
    // Returns the running value. It may be read between appends without affecting them.
    return _hashCode;
  }

  /**
   * Adds a <code>boolean</code> value to the hash code.
   * @param bool The new <code>boolean</code> hash code value to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(boolean bool) {
    // Uses 1231/1237 like Boolean.hashCode, so append(true) equals append(Boolean.TRUE).
    _hashCode = hash(_hashCode, bool);
    return this;
  }

  /**
   * Adds a <code>boolean[]</code> array to the hash code.
   * @param bools The new <code>boolean[]</code> array to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(boolean[] bools) {
    _hashCode = hash(_hashCode, bools);
    return this;
  }

  /**
   * Adds an <code>int</code> value to the hash code.
   *
   * @param num The new <code>int</code> hash code value to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(int num) {
    _hashCode = hash(_hashCode, num);
    return this;
  }

  /**
   * Adds an <code>int[]</code> array to the hash code.
   *
   * @param nums The new <code>int[]</code> array to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(int[] nums) {
    // The array is first folded into one value and then combined once. Example: int[]{5} gives
    // Arrays.hashCode 31 * 1 + 5 = 36, and the default builder gives 17 * 31 + 36 = 563.
    _hashCode = hash(_hashCode, nums);
    return this;
  }

  /**
   * Adds a <code>byte</code> value to the hash code.
   *
   * @param num The new <code>byte</code> hash code value to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(byte num) {
    _hashCode = hash(_hashCode, num);
    return this;
  }

  /**
   * Adds a <code>byte[]</code> array to the hash code.
   *
   * @param nums The new <code>byte[]</code> array to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(byte[] nums) {
    _hashCode = hash(_hashCode, nums);
    return this;
  }

  /**
   * Adds a <code>char</code> value to the hash code.
   *
   * @param num The new <code>char</code> hash code value to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(char num) {
    _hashCode = hash(_hashCode, num);
    return this;
  }

  /**
   * Adds a <code>char[]</code> array to the hash code.
   *
   * @param nums The new <code>char[]</code> array to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(char[] nums) {
    _hashCode = hash(_hashCode, nums);
    return this;
  }

  /**
   * Adds a <code>short</code> value to the hash code.
   *
   * @param num The new <code>short</code> hash code value to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(short num) {
    _hashCode = hash(_hashCode, num);
    return this;
  }

  /**
   * Adds a <code>short[]</code> array to the hash code.
   *
   * @param nums The new <code>short[]</code> array to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(short[] nums) {
    _hashCode = hash(_hashCode, nums);
    return this;
  }

  /**
   * Adds a <code>long</code> value to the hash code.
   *
   * @param num The new <code>long</code> hash code value to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(long num) {
    _hashCode = hash(_hashCode, num);
    return this;
  }

  /**
   * Adds a <code>long[]</code> array to the hash code.
   *
   * @param nums The new <code>long[]</code> array to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(long[] nums) {
    _hashCode = hash(_hashCode, nums);
    return this;
  }

  /**
   * Adds a <code>float</code> value to the hash code.
   *
   * @param num The new <code>float</code> hash code value to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(float num) {
    _hashCode = hash(_hashCode, num);
    return this;
  }

  /**
   * Adds a <code>float[]</code> array to the hash code.
   *
   * @param nums The new <code>float[]</code> array to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(float[] nums) {
    _hashCode = hash(_hashCode, nums);
    return this;
  }

  /**
   * Adds a <code>double</code> value to the hash code.
   *
   * @param num The new <code>double</code> hash code value to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(double num) {
    _hashCode = hash(_hashCode, num);
    return this;
  }

  /**
   * Adds a <code>double[]</code> array to the hash code.
   *
   * @param nums The new <code>double[]</code> array to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(double[] nums) {
    _hashCode = hash(_hashCode, nums);
    return this;
  }

  /**
   * Adds an <code>Object</code> value to the hash code.
   *
   * @param obj The new <code>Object</code> hash code value to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(Object obj) {
    // Goes through hash(int, Object), so an array passed statically as Object gives the same
    // result as the typed overload.
    _hashCode = hash(_hashCode, obj);
    return this;
  }

  /**
   * Adds an <code>Object[]</code> array to the hash code.
   *
   * @param objs The new <code>Object[]</code> array to be integrated.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder append(Object[] objs) {
    _hashCode = hash(_hashCode, objs);
    return this;
  }

  /**
   * Appends the given <code>int</code> {@link Object#hashCode() hash code} to this. Useful for combining many hashcode.s
   *
   * @param hashcode Hash code to add to this hashcode.
   *
   * @return Returns itself.
   */
  public HashCodeBuilder appendHashCode(int hashcode) {
    // Same formula as hash(int, int).
    _hashCode = (_hashCode * COMBINATION_FACTOR + hashcode);
    return this;
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param value The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   */
  public static int hash(int hash, int value) {
    // Example: hash(17, 5) = 17 * 31 + 5 = 532.
    return (hash * COMBINATION_FACTOR + value);
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param o The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   */
  public static int hash(int hash, Object o) {
    if (o == null) {
      // Null contributes 0 but still multiplies the running code by 31.
      return hash(hash, 0);
    }

    // Arrays must be caught before o.hashCode(), because an array's own hashCode is identity-based
    // and would differ for equal contents.
    if (o.getClass().isArray()) {
      if (o instanceof boolean[]) {
        return hash(hash, (boolean[])o);
      }
      else if (o instanceof int[]) {
        return hash(hash, (int[])o);
      }
      else if (o instanceof byte[]) {
        return hash(hash, (byte[])o);
      }
      else if (o instanceof char[]) {
        return hash(hash, (char[])o);
      }
      else if (o instanceof short[]) {
        return hash(hash, (short[])o);
      }
      else if (o instanceof long[]) {
        return hash(hash, (long[])o);
      }
      else if (o instanceof float[]) {
        return hash(hash, (float[])o);
      }
      else if (o instanceof double[]) {
        return hash(hash, (double[])o);
      }

      // The remaining arrays have reference components, so the cast holds. deepHashCode also
      // recurses into nested arrays.
      return hash(hash, (Object[])o);
    }

    return hash(hash, o.hashCode());
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param value The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   */
  public static int hash(int hash, long value) {
    // XOR-folds the two halves, giving the same contribution as Long.hashCode(value).
    return hash(hash, (int)((value) ^ (value >>> 32)));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param value The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   */
  public static int hash(int hash, double value) {
    // NaNs collapse to one value, and 0.0 and -0.0 hash differently, consistent with
    // Double.equals.
    return hash(hash, Double.doubleToLongBits(value));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param value The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Float#hashCode()
   * @see Float#floatToIntBits(float)
   */
  public static int hash(int hash, float value) {
    // Contributes the same value as Float.hashCode(value).
    return hash(hash, Float.floatToIntBits(value));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param value The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Boolean#hashCode()
   */
  public static int hash(int hash, boolean value) {
    // Same constants as Boolean.hashCode, so this matches hash(hash, Boolean.valueOf(value)).
    return hash(hash, value ? 1231 : 1237);
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param values The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see java.util.Arrays#deepHashCode(Object[])
   */
  public static int hash(int hash, Object[] values) {
    // Arrays.deepHashCode returns 0 for a null array, so null needs no special case here.
    return hash(hash, Arrays.deepHashCode(values));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param values The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Arrays#hashCode(boolean[])
   */
  public static int hash(int hash, boolean[] values) {
    return hash(hash, Arrays.hashCode(values));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param values The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Arrays#hashCode(int[])
   */
  public static int hash(int hash, int[] values) {
    return hash(hash, Arrays.hashCode(values));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param values The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Arrays#hashCode(char[])
   */
  public static int hash(int hash, char[] values) {
    return hash(hash, Arrays.hashCode(values));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param values The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Arrays#hashCode(double[])
   */
  public static int hash(int hash, double[] values) {
    return hash(hash, Arrays.hashCode(values));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param values The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Arrays#hashCode(float[])
   */
  public static int hash(int hash, float[] values) {
    return hash(hash, Arrays.hashCode(values));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param values The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Arrays#hashCode(long[])
   */
  public static int hash(int hash, long[] values) {
    return hash(hash, Arrays.hashCode(values));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param values The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Arrays#hashCode(short[])
   */
  public static int hash(int hash, short[] values) {
    return hash(hash, Arrays.hashCode(values));
  }

  /**
   * Creates a new <code>int</code> hash code value based on a given initial <code>hash</code> value and the additional value.
   *
   * @param hash The initial hash code value.
   * @param values The hash code seed to be incorporated.
   *
   * @return Returns the incorporated <code>int</code> hash code.
   *
   * @see Arrays#hashCode(byte[])
   */
  public static int hash(int hash, byte[] values) {
    return hash(hash, Arrays.hashCode(values));
  }
}
