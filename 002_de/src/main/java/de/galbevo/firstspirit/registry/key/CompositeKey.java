/*
 * Key whose values are CompositeValue tuples, with a fixed list of component classes taken from
 * eight supported types. Ordering and equality compare a bracketed, comma-joined list of component
 * class names instead of the single value class, then the key name. The check method tests a tuple
 * against that list.
 */
package de.galbevo.firstspirit.registry.key;

import de.galbevo.firstspirit.registry.Key;

import java.util.Arrays;
import java.util.UUID;

public class CompositeKey extends AbstractKey<CompositeValue>
{
  private static final long serialVersionUID = 1L;
  private final Class<?>[] _types;

  public CompositeKey(String name, Class<?>... types)
  {
    super(name, CompositeValue.class);
    // Rejects any class other than the six wrappers, String and UUID; an empty list passes, and a
    // null entry throws NullPointerException.
    for (Class<?> type : types)
    {
      if (!type.equals(Boolean.class) && !type.equals(Character.class) && !type.equals(Float.class) &&
        !type.equals(Double.class) && !type.equals(Integer.class) && !type.equals(Long.class) &&
        !type.equals(UUID.class) && !type.equals(String.class))
      {
        throw new IllegalArgumentException("Unsupported key type: " + type.getName());
      }
    }
    _types = types;
  }

  public Class<?>[] getTypes()
  {
    return _types;
  }

  public Class<?> getType(int index)
  {
    return _types[index];
  }

  public int getCount()
  {
    return _types.length;
  }

  public void check(CompositeValue value)
  {
    // Fails first on a length mismatch, then at the first index whose value is not an instance of
    // the declared class.
    if (_types.length != value.getCount())
    {
      throw new IllegalArgumentException("Wrong value count: " + _types.length + " != " + value.getCount());
    }
    for (int i = 0; i < _types.length; i++)
    {
      if (!_types[i].isInstance(value.getValue(i)))
      {
        throw new IllegalArgumentException("Wrong value type for index " + i + ": " + value.getValue(i) + " (" + _types[i].getName() + " != " + value.getValue(i).getClass().getName()
          + ')');
      }
    }
  }

  public int compareTo(Key<?> key)
  {
    String type;
    // A plain key contributes a bare class name such as "java.lang.String", compared against this
    // key's form such as "[java.lang.Long,java.util.UUID]".
    if (key instanceof CompositeKey)
    {
      type = ((CompositeKey) key).getTypeNames();
    }
    else
    {
      type = key.getType().getName();
    }

    int i = getTypeNames().compareTo(type);
    if (i != 0)
    {
      return i;
    }
    return getName().compareTo(key.getName());
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof Key<?>)
    {
      String type;
      if (obj instanceof CompositeKey)
      {
        type = ((CompositeKey) obj).getTypeNames();
      }
      else
      {
        type = ((Key<?>) obj).getType().getName();
      }

      return getTypeNames().equals(type) && getName().equals(((Key<?>) obj).getName());
    }
    else
    {
      return false;
    }
  }

  public int hashCode()
  {
    // Hashes the component classes and the name, the same data equals compares through the joined
    // class names.
    return Arrays.deepHashCode(_types) ^ getName().hashCode();
  }

  private String getTypeNames()
  {
    // Builds e.g. "[java.lang.Integer,java.lang.String]" for two components and "[]" for none.
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (int i = 0; i < _types.length; i++)
    {
      if (i > 0)
      {
        sb.append(',');
      }
      sb.append(_types[i].getName());
    }
    sb.append(']');
    return sb.toString();
  }
}
