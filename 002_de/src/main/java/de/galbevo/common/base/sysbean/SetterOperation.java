package de.galbevo.common.base.sysbean;

/**
 * Sys bean operation setting one value.
 */
public abstract class SetterOperation<T> extends AbstractOperation {

  private final Class<T> _type;

  public SetterOperation(final String name, final String description, final Class<T> type) {
    // Declares one parameter and no result.
    super(name, description, void.class, type);
    _type = type;
  }

  protected abstract void set(T value);

  @Override
  public Object invoke(final Object... params) {
    // After this check params[0] exists; a value of the wrong type fails the cast below with
    // ClassCastException.
    checkParameterCount(params);
    set(_type.cast(params[0]));
    return null;
  }
}
