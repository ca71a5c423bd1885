/*
 * Tuple of non-null values limited to Boolean, Character, Double, Float, Integer, Long, String and
 * UUID, used as the value of a composite key. Equality and hashing compare the elements deeply.
 * Ordering compares the element counts first, then the elements pairwise through the static
 * compareTo helper.
 */
package de.galbevo.firstspirit.registry.key;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

public class CompositeValue implements Serializable, Comparable<CompositeValue>
{
  private static final long serialVersionUID = 1L;
  private final Object[] _values;

  public CompositeValue(Object... values)
  {
    // Throws at the first null or unsupported element, reporting its index or class.
    for (int i = 0; i < values.length; i++)
    {
      if (values[i] == null)
      {
        throw new IllegalArgumentException("Values " + i + " is null!");
      }
      Class<?> type = values[i].getClass();
      if (!type.equals(Boolean.class) && !type.equals(Character.class) && !type.equals(Double.class) &&
        !type.equals(Float.class) && !type.equals(Integer.class) && !type.equals(Long.class) &&
        !type.equals(String.class) && !type.equals(UUID.class))
      {
        throw new IllegalArgumentException("Unsupported value type: " + type.getName());
      }
    }
    _values = values;
  }

  public Object[] getValues()
  {
    return _values;
  }

  public Object getValue(int index)
  {
    return _values[index];
  }

  public int getCount()
  {
    return _values.length;
  }

  @Override
  public int compareTo(CompositeValue v)
  {
    // Shorter tuples sort first: a 2-element value precedes any 3-element value whatever the
    // contents.
    int i = this.getCount() - v.getCount();
    if (i == 0)
    {
      for (int j = 0; j < this.getCount(); j++)
      {
        Object v1 = _values[j];
        Object v2 = v._values[j];
        Class<?> c1 = v1.getClass();
        Class<?> c2 = v2.getClass();
        // Same-class elements compare by natural order; mismatched classes compare by simple class
        // name, so an Integer element sorts before a String one.
        if (c1.equals(c2))
        {
          i = compareTo(v1, v2);
          if (i != 0)
            return i;
        }
        else
        {
          i = c1.getSimpleName().compareTo(c2.getSimpleName());
          if (i != 0)
            return i;
        }
      }
    }
    // With equal counts, reaching here means every element pair compared equal, so i is 0; two
    // empty tuples also give 0.
    return i;
  }

  public int hashCode()
  {
    return Arrays.deepHashCode(_values);
  }

  public boolean equals(Object obj)
  {
    // Arrays.deepEquals uses element equals, so Integer 1 and Long 1 are unequal.
    return obj instanceof CompositeValue && Arrays.deepEquals(_values, ((CompositeValue) obj)._values);
  }

  public String toString()
  {
    return getClass().getSimpleName() + Arrays.toString(_values);
  }

  static int compareTo(Object o1, Object o2)
  {
    // Dispatches on the first argument's class and casts the second to that class, so both must
    // share one class, as the instance compareTo ensures.
    if (o1 instanceof Boolean)
    {
      return ((Boolean) o1).compareTo((Boolean) o2);
    }
    else if (o1 instanceof Character)
    {
      return ((Character) o1).compareTo((Character) o2);
    }
    else if (o1 instanceof Double)
    {
      return ((Double) o1).compareTo((Double) o2);
    }
    else if (o1 instanceof Float)
    {
      return ((Float) o1).compareTo((Float) o2);
    }
    else if (o1 instanceof Integer)
    {
      return ((Integer) o1).compareTo((Integer) o2);
    }
    else if (o1 instanceof Long)
    {
      return ((Long) o1).compareTo((Long) o2);
    }
    else if (o1 instanceof String)
    {
      return ((String) o1).compareTo((String) o2);
    }
    else if (o1 instanceof UUID)
    {
      return ((UUID) o1).compareTo((UUID) o2);
    }
    else
    {
      // Values that passed the constructor's check never reach this branch.
      throw new IllegalArgumentException("Unsupported value type: " + o1.getClass().getName());
    }
  }
}
