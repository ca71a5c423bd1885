package de.galbevo.firstspirit.client.dialog.search;

/**
 * Holds a name fixed at construction and a single value; the value is null until set is called,
 * and subclasses set their own initial value in their constructors.
 */
public abstract class AbstractSearchFilter<T> implements SearchFilter<T>
{
  /**
   * The name of this filter.
   */
  private String _name;

  /**
   * The value as set by {@link #set(Object)}.
   */
  private T _value;

  /**
   * Creates a new filter instance with the given name.
   * @param name The name of this filter.
   */
  public AbstractSearchFilter(final String name)
  {
    _name = name;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public T get()
  {
    return _value;
  }

  @Override
  public void set(final T value)
  {
    this._value = value;
  }
}
