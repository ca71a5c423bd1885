package de.galbevo.firstspirit.common;

import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A {@link TreeSet} of strings that ignores case by storing all values in lower case.
 */
public final class IgnoreCaseStringTreeSet extends TreeSet<String> {

  private static final long serialVersionUID = 0L;

  /**
   * Instantiates a new IgnoreCaseStringTreeSet.
   */
  public IgnoreCaseStringTreeSet() {
    super();
  }

  /**
   * Instantiates a new Ignore case string tree set.
   *
   * @param allowedFileNameExtensions list of allowed file name extensions (case is ignored)
   */
  public IgnoreCaseStringTreeSet(final Collection<String> allowedFileNameExtensions) {
    super();

    // Each element passes through the overridden add, so values from the collection are stored in
    // lower case like any other.
    for (final String extension : allowedFileNameExtensions) {
      add(extension);
    }
  }

  @Override
  public boolean contains(final Object o) {
    if (o instanceof String) {
      // The lookup key is lowered the same way as stored values, so "PDF" finds "pdf". Non-strings
      // always answer false.
      return super.contains(((String) o).toLowerCase(Locale.ENGLISH));
    }

    return false;
  }

  @Override
  public boolean add(final String value) {
    // Lowering with the English locale keeps results stable across default locales. A null value
    // throws NullPointerException here.
    return super.add(value.toLowerCase(Locale.ENGLISH));
  }

  @Override
  public boolean remove(final Object o) {
    if (o instanceof String) {
      return super.remove(((String) o).toLowerCase(Locale.ENGLISH));
    }

    return false;
  }

}
