/*
 * Set of strings that stores every added value lowercased with the English locale, so membership
 * and removal ignore case. Iteration yields the lowercased forms.
 */
package de.galbevo.firstspirit.common;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

/**
 * Case insensitive string set.
 *
 */
public final class IgnoreCaseStringSet extends HashSet<String>
{

  private static final long serialVersionUID = 0L;

  public IgnoreCaseStringSet()
  {
  }

  public IgnoreCaseStringSet(final Collection<String> allowedFileNameExtensions)
  {
    // HashSet's addAll calls the overridden add, so these values are lowercased too.
    addAll(allowedFileNameExtensions);
  }

  @Override
  public boolean contains(final Object o)
  {
    // Non-String arguments give false instead of failing. For example, contains("TXT") is true
    // after add("txt").
    return o instanceof String && super.contains(((String) o).toLowerCase(Locale.ENGLISH));
  }

  @Override
  public boolean add(final String value)
  {
    // A null value throws NullPointerException from toLowerCase.
    return super.add(value.toLowerCase(Locale.ENGLISH));
  }

  @Override
  public boolean remove(final Object o)
  {
    return o instanceof String && super.remove(((String) o).toLowerCase(Locale.ENGLISH));
  }
}
