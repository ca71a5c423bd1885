package de.galbevo.common.base.sysbean;

/**
 * Sys bean operation giving a result for one parameter.
 *
 * @param <R> result type
 * @param <P> parameter type
 */
public abstract class GetterOperation<R, P> extends AbstractOperation {

  private final Class<P> _parameterType;

  public GetterOperation(final String name, final String description, final Class<R> returnType, final Class<P> parameterType) {
    // Declares exactly one parameter, so checkParameterCount admits only one-element arrays.
    super(name, description, returnType, parameterType);
    _parameterType = parameterType;
  }

  protected abstract R get(P parameter);

  @Override
  public Object invoke(final Object... params) {
    checkParameterCount(params);
    // Safe to index 0 after the count check; a value of the wrong type throws ClassCastException,
    // and null passes the cast.
    return get(_parameterType.cast(params[0]));
  }
}
