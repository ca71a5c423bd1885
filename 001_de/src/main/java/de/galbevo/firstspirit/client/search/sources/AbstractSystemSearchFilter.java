/*
 * Holds a named filter value of any type; the name is fixed at construction, and the value starts
 * null and can be replaced.
 */
package de.galbevo.firstspirit.client.search.sources;

public class AbstractSystemSearchFilter<T> implements SystemSearchFilter<T> {
  private final String _name;
  private T _value;

  public AbstractSystemSearchFilter(String name) {
    _name = name;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public T get() {
    return _value;
  }

  @Override
  public void set(T value) {
    _value = value;
  }
}
