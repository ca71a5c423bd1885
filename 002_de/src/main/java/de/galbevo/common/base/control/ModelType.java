package de.galbevo.common.base.control;

import java.io.Serializable;

/**
 * Type of a model; owners provide and listeners observe models of a type. Types are told apart by name.
 */
public class ModelType implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String _name;

  public ModelType(final String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  @Override
  public boolean equals(final Object o) {
    // Equality and the hash depend only on the name. A null name makes equals and hashCode throw
    // NullPointerException.
    return this == o || o instanceof ModelType && _name.equals(((ModelType) o)._name);
  }

  @Override
  public int hashCode() {
    return _name.hashCode();
  }

  @Override
  public String toString() {
    return _name;
  }
}
