package de.galbevo.common.util;

/**
 * Both arguments must be non-null if doCompare is reached; case-insensitive compare may treat
 * differently cased strings as equal.
 */
@Deprecated
public class StringComparator extends AbstractComparator<String> {
  private static final long serialVersionUID = 1152233470352626954L;
  private final boolean _ignoreCase;


  @Deprecated
  public StringComparator() {
    this(false);
  }


  /**
   * If <i>ignoreCase</i> is <i>true</i>, this performs a case insensitve comparison.
   *
   * @param ignoreCase <i>true</i>, if comparison should be case insensitive
   */

  @Deprecated
  public StringComparator(final boolean ignoreCase) {
    _ignoreCase = ignoreCase;
  }


  /**
   * Compares two Strings using <code>String.compareTo()</code>, or
   * <code>String.compareToIgnoreCase()</code> if case is ignored.
   *
   * @param first  the first String
   * @param second the second String
   *
   * @return the result of the comparison
   */
  @Override
  protected int doCompare(final String first, final String second) {
    return _ignoreCase ? first.compareToIgnoreCase(second) : first.compareTo(second);
  }
}
