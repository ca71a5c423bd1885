/*
 * Groups file sizes into fixed ranges. A numeric value is mapped to the first FilesizeRange, in
 * declaration order, whose upper bound is at least that size. The constants are declared with
 * increasing bounds, so each size lands in exactly one range.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

public class FilesizeFacet extends Facet {
  private static final long serialVersionUID = 2271105006358763859L;

  static final FilesizeFacet PROTOTYPE = new FilesizeFacet("");

  /**
   * Creates a new FilesizeFacet for the given field name.
   *
   * @param name The field name.
   */
  public FilesizeFacet(final String name) {
    super(name);
  }

  /**
   * Returns the constant's name, which matches what toFacetValue yields because the enum does not
   * override toString. For example, 500000 gives "MB"; the human-readable label comes from
   * getDisplayText.
   */
  public static String getIndexValue(final long filesize) {
    final FilesizeRange limit = FilesizeRange.bestFit(filesize);
    return limit.name();
  }

  @Override
  public String toFacetValue(final String value) {
    // Values that are empty or do not start with a digit pass through unchanged, including "-5"
    // and range names that are already converted. A value like "12a" throws NumberFormatException.
    if (value.length() > 0 && Character.isDigit(value.charAt(0))) {
      final long size = Long.parseLong(value);
      return FilesizeRange.bestFit(size).toString();
    } else {
      return value;
    }
  }

  @Override
  protected Facet createInstance(final String name, final SearchSettings settings) {
    return new FilesizeFacet(name);
  }

  public enum FilesizeRange {
    EMPTY(0, "empty"),
    KB(1000, "0-1KB"),
    KB100(KB.getMaxSize() * 100, "1-100KB"),
    MB(1000 * 1000, "100KB-1MB"),
    MB10(MB.getMaxSize() * 10, "1-10MB"),
    MB100(MB10.getMaxSize() * 10, "10-100MB"),
    GB(MB100.getMaxSize() * 10, "100MB-1GB"),
    GBP(Long.MAX_VALUE, ">1GB");

    private final static FilesizeRange[] VALUES = values();

    /**
     * Examples: 0 gives EMPTY, 1 gives KB, 1500 gives KB100 (bound 100000), and 100001 gives MB.
     * Any negative size gives EMPTY.
     */
    public static FilesizeRange bestFit(final long filesize) {
      for (final FilesizeRange fileSizeLimit : VALUES) {
        if (filesize <= fileSizeLimit._maxSize) {
          return fileSizeLimit;
        }
      }
      return GBP;
    }

    private final long _maxSize;
    private final String _name;

    private FilesizeRange(final long maxSize, final String name) {
      _maxSize = maxSize;
      _name = name;
    }

    public boolean isInRange(final long size) {
      return size <= _maxSize && size >= getMinSize();
    }

    public long getMaxSize() {
      return _maxSize;
    }

    /**
     * The lower bound is the previous constant's upper bound plus one, so KB100 covers 1001 to
     * 100000 and EMPTY covers only 0.
     */
    public long getMinSize() {
      final int ordinal = ordinal();
      if (ordinal == 0) {
        return 0;
      } else {
        return VALUES[ordinal - 1].getMaxSize() + 1;
      }
    }

    public String getDisplayText() {
      return _name;
    }

  }

}
