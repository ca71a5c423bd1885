package de.galbevo.common.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This abstract class implements a method to ease the implementation of {@link #hashCode() hashCode()} implementations.
 *
 */
public abstract class HashCode implements Serializable {
  /** The default initial value. */
  public static final int DEFAULT_INITIAL_CODE = 17;

  /** The default internal combination factor. */
  public static final int DEFAULT_COMBINATION_FACTOR = 37;

  private final int _factor;
  private final int _initialCode;
  private int _hashCode;
  /**
   * Stays set while the cached code is stale, and also after a computation that yielded 0.
   */
  private AtomicBoolean _dirty;

  /**
   * Creates and initializes a new instance of this class with the given {@link #_initialCode initial code} and {@link #_factor combination factor}.
   * <br>See the documentation of the {@link #toHashCode()} method for details.
   *
   * @param initialCode The initial code to begin with.
   * @param combinationFactor The factor code values get multiplied with.
   */
  public HashCode(int initialCode, int combinationFactor) {
    _initialCode = initialCode;
    _factor = combinationFactor;
    _dirty = new AtomicBoolean(true);
  }

  /**
   * Creates and initializes a new instance of this class with the given {@link #_initialCode initial code} and an internal
   * {@link #_factor combination factor} of {@link #DEFAULT_COMBINATION_FACTOR}.
   * <br>See the documentation of the {@link #toHashCode()} method for details.
   *
   * @param initialCode The initial code to begin with.
   */
  public HashCode(int initialCode) {
    this(initialCode, DEFAULT_COMBINATION_FACTOR);
  }

  /**
   * Creates and initializes a new instance of this class with the default {@link #_initialCode initial code} and an internal
   * {@link #_factor combination factor} of {@link #DEFAULT_INITIAL_CODE} and {@link #DEFAULT_COMBINATION_FACTOR}.
   *
   * @see #DEFAULT_INITIAL_CODE
   * @see #DEFAULT_COMBINATION_FACTOR
   */
  public HashCode() {
    this(DEFAULT_INITIAL_CODE);
  }

  /**
   * Implementations should <u><strong>not</strong></u> implement the {@link #hashCode()} method itself but call this method
   * to profit from this class's behavior.
   * <br>To combine values one of the {@link #append(boolean) append(&lt;various data types&gt;)} methods should be called during
   * the implementation of the {@link #append()} method.
   *
   * @return Returns the hashCode code.
   */
  public int toHashCode() {
    // The object state has changed since the last call so re-compute the hash code.
    if (_dirty.get()) {
      // computeHashCode returns true only when the result is 0. A hash code of 0 is therefore
      // never cached and is recomputed on every call.
      _dirty.set(computeHashCode());
    }

    return _hashCode;
  }

  private synchronized boolean computeHashCode() {
    // Object state may have changed between this method's invocation scheduling and its execution time. Thus re-check if there's something to do at all.
    if (_dirty.get()) {
      // Starts again from the initial code, so each recomputation is independent of the previous
      // result.
      _hashCode = _initialCode;

      // Example with the defaults: a single append(5) gives 17 * 37 + 5 = 634.
      append();
    }

    return (_hashCode == 0);
  }

  /**
   * Classes may implement a cache to spare re-calculation of the hash code during {@link #toHashCode()} internally.
   * <br>Such a class would use this method to inform this base class that its internal state has changed and that the
   * hash code needs re-calculation.
   */
  public void beDirty() {
    _dirty.set(true);
  }

  /**
   * This method should include all values to build up the <code>hashCode</code> code. Furthermore calls to overridden methods
   * should be done in sub's last line to include all values.
   * <br>Example:
   * <pre>
   * protected void append() {
   *   append(attr1);
   *   append(attr2);
   *
   *   super.append();
   * }
   * </pre>
   *
   * @see #append(boolean)
   * @see #append(Object)
   * @see #append(int)
   * @see #append(byte[])
   * @see #append(long)
   * @see #append(short)
   * @see #append(double)
   * @see #append(float)
   * @see #append(char)
   */
  protected abstract void append();

  /**
   * This method supports sub classes to include primitive values on <code>boolean</code> basis.<br>
   * <em>true = 0, false = 1</em>
   *
   * @param bool The <code>boolean</code> to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(boolean bool) {
    // True contributes 0 and false contributes 1. Swapping them changes every hash code that
    // includes a boolean.
    _hashCode = _hashCode * _factor + (bool ? 0 : 1);
    return this;
  }

  /**
   * This method supports sub classes to include primitive values on <code>boolean[]</code> basis.<br>
   * <em>true = 0, false = 1</em>
   *
   * @param bools The <code>boolean</code> array to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(boolean[] bools) {
    for (boolean b : bools) {
      append(b);
    }

    return this;
  }

  /**
   * This method supports sub classes to include primitive values on <code>int</code> basis.
   *
   * @param num The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(int num) {
    _hashCode = _hashCode * _factor + num;
    return this;
  }

  /**
   * This method supports sub classes to include primitive values on <code>int[]</code> basis.
   *
   * @param nums The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(int[] nums) {
    for (int num : nums) {
      append(num);
    }

    return this;
  }

  /**
   * This method supports sub classes to include primitive values on <code>byte</code> basis.
   *
   * @param num The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(byte num) {
    return append((int)num);
  }

  /**
   * This method supports sub classes to include primitive values on <code>byte[]</code> basis.
   *
   * @param nums The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(byte[] nums) {
    for (byte num : nums) {
      append(num);
    }

    return this;
  }

  /**
   * This method supports sub classes to include primitive values on <code>char</code> basis.
   *
   * @param num The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(char num) {
    return append((int)num);
  }

  /**
   * This method supports sub classes to include primitive values on <code>char[]</code> basis.
   *
   * @param nums The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(char[] nums) {
    for (char num : nums) {
      append(num);
    }

    return this;
  }

  /**
   * This method supports sub classes to include primitive values on <code>short</code> basis.
   *
   * @param num The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(short num) {
    return append((int)num);
  }

  /**
   * This method supports sub classes to include primitive values on <code>short[]</code> basis.
   *
   * @param nums The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(short[] nums) {
    for (short num : nums) {
      append(num);
    }

    return this;
  }

  /**
   * This method supports sub classes to include primitive values on <code>long</code> basis.
   *
   * @param num The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(long num) {
    // Folds the high and low 32 bits by XOR, as Long.hashCode does. For example, 1L << 32
    // contributes 1.
    return append((int)((num ^ (num >>> 32))));
  }

  /**
   * This method supports sub classes to include primitive values on <code>long[]</code> basis.
   *
   * @param nums The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(long[] nums) {
    for (long num : nums) {
      append(num);
    }

    return this;
  }

  /**
   * This method supports sub classes to include primitive values on <code>float</code> basis.
   *
   * @param num The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(float num) {
    return append(Float.floatToIntBits(num));
  }

  /**
   * This method supports sub classes to include primitive values on <code>float[]</code> basis.
   *
   * @param nums The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(float[] nums) {
    for (float num : nums) {
      append(num);
    }

    return this;
  }

  /**
   * This method supports sub classes to include primitive values on <code>double</code> basis.
   *
   * @param num The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(double num) {
    // doubleToLongBits maps every NaN to one value and keeps 0.0 and -0.0 apart, matching
    // Double.equals.
    return append(Double.doubleToLongBits(num));
  }

  /**
   * This method supports sub classes to include primitive values on <code>double[]</code> basis.
   *
   * @param nums The values to be included.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(double[] nums) {
    for (double num : nums) {
      append(num);
    }

    return this;
  }

  /**
   * Generic method to support sub classes to include primitive values on an <code>object</code> basis.
   *
   * @param obj The object to be included into the hash code building process.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(Object obj) {
    if (obj == null) {
      // Null contributes 0 but still shifts the code by the factor, so (null, x) and (x) give
      // different codes.
      _hashCode *= _factor;
    } else if (obj.getClass().isArray()) {
      // Arrays are hashed element by element according to their runtime type. Otherwise they would
      // fall through to Object's identity-based hashCode.
      if (obj instanceof boolean[]) {
        append((boolean[])obj);
      } else if (obj instanceof int[]) {
        append((int[])obj);
      } else if (obj instanceof byte[]) {
        append((byte[])obj);
      } else if (obj instanceof char[]) {
        append((char[])obj);
      } else if (obj instanceof short[]) {
        append((short[])obj);
      } else if (obj instanceof long[]) {
        append((long[])obj);
      } else if (obj instanceof float[]) {
        append((float[])obj);
      } else if (obj instanceof double[]) {
        append((double[])obj);
      } else {
        // All remaining array types have reference components, so the cast holds. Nested arrays
        // recurse through append(Object).
        append((Object[])obj);
      }
    } else {
      _hashCode = (_hashCode * _factor + obj.hashCode());
    }

    return this;
  }

  /**
   * Generic method to support sub classes to include <code>object[]</code> basis.
   *
   * @param objs The object array to be included into the hash code building process.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode append(Object[] objs) {
    if (objs == null) {
      // A null array adds the factor, whereas a null in append(Object) multiplies by it.
      _hashCode += _factor;
    } else {
      for (Object object : objs) {
        append(object);
      }
    }

    return this;
  }

  /**
   * Appends the given hashcode to this. Useful for combining many hashcodes.
   *
   * @param hashcode Hashcode to add to this hashcode.
   *
   * @return Returns itself to support method chains.
   */
  protected HashCode appendHashCode(int hashcode) {
    // Same step as append(int), with the value taken as is.
    _hashCode = (_hashCode * _factor + hashcode);
    return this;
  }
}
