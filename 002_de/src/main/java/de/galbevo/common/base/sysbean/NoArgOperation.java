package de.galbevo.common.base.sysbean;

/**
 * Sys bean operation without parameters and result.
 */
public abstract class NoArgOperation extends AbstractOperation {

  public NoArgOperation(final String name, final String description) {
    // Declares no parameter types, so any non-empty argument array is refused.
    super(name, description, void.class);
  }

  protected abstract void invoke();

  @Override
  public Object invoke(final Object... params) {
    checkParameterCount(params);
    invoke();
    // No result, whatever the subclass does.
    return null;
  }
}
