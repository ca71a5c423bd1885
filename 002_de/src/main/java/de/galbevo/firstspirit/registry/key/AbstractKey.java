/*
 * Base for registry keys made of a name and a value class. Ordering, equality and hashing in this
 * class all use both fields, so two keys with one name but different classes are distinct.
 */
package de.galbevo.firstspirit.registry.key;

import de.galbevo.firstspirit.registry.Key;

public abstract class AbstractKey<T> implements Key<T>
{
  private static final long serialVersionUID = 1L;
  private final String _name;
  private final Class<T> _type;

  public AbstractKey(String name, Class<T> type)
  {
    _name = name;
    _type = type;
  }

  public String getName()
  {
    return _name;
  }

  public Class<T> getType()
  {
    return _type;
  }

  public int compareTo(Key<?> key)
  {
    // Orders by full class name first, then by key name; e.g. any java.lang.Long key sorts before
    // any java.lang.String key.
    int i = _type.getName().compareTo(key.getType().getName());
    if (i != 0)
    {
      return i;
    }
    return _name.compareTo(key.getName());
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof AbstractKey<?>)
    {
      AbstractKey<?> key = (AbstractKey<?>) obj;
      // Matches only AbstractKey instances, and hashCode mixes the same two fields so equal keys
      // hash alike.
      return _type.equals(key.getType()) && _name.equals(key.getName());
    }
    else
    {
      return false;
    }
  }

  public int hashCode()
  {
    return _type.hashCode() ^ _name.hashCode();
  }
}
