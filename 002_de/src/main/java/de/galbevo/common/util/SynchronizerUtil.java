package de.galbevo.common.util;

import java.math.BigInteger;

public class SynchronizerUtil {
  /**
   * Gets the next smaller prime number based on <code>num</code>.
   */
  public static int getNextSmallerPrimeNumber(final int num) {
    // trivial cases we can get rid of without testing for primality.
    if (num <= 2) {
      return num;
    }

    for (int i=num; i>1; i--) {
      // A certainty of 75 gives an error probability below 2^-75; the input itself is returned if
      // it is prime.
      if (BigInteger.valueOf(i).isProbablePrime(75)) {
        return i;
      }
    }

    return num;
  }

  /**
   * Gets the default size, which is based on the number of cores and the next smaller prime number.
   */
  public static int getDefaultSynchronizerSize() {
    final int cores = Runtime.getRuntime().availableProcessors();
    // e.g. 4 cores gives 32 and then 31; a prime size spreads the striped hash indices more
    // evenly.
    return getNextSmallerPrimeNumber(cores * 8);
  }

  /**
   * Gets the synchronizer size, which is based on
   * <ul>
   *   <li><code>minSize</code></li>
   *   <li>the number of cores</li>
   *   <li>and the next smaller prime number</li>
   * </ul>
   */
  public static int getSynchronizerSize(final int minSize) {
    return Math.max(minSize, getDefaultSynchronizerSize());
  }
}
