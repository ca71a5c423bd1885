/*
 * Wraps a BaseContext and passes each call, with its arguments and result unchanged, to that
 * delegate, so a subclass can override single methods and leave the rest to the wrapped context.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.agency.SpecialistType;

public class DelegatingBaseContextImpl implements BaseContext {
  /**
   * Set only in the constructor; a null delegate is accepted but makes every later call throw
   * NullPointerException.
   */
  private BaseContext _delegate;

  public DelegatingBaseContextImpl(BaseContext delegate) {
    _delegate = delegate;
  }

  @Override
  public void logDebug(String message) {
    _delegate.logDebug(message);
  }

  @Override
  public void logInfo(String message) {
    _delegate.logInfo(message);
  }

  @Override
  public void logWarning(String message) {
    _delegate.logWarning(message);
  }

  @Override
  public void logError(String message) {
    _delegate.logError(message);
  }

  @Override
  public void logError(String message, Throwable exc) {
    _delegate.logError(message, exc);
  }

  @Override
  public boolean is(final Env env) {
    return _delegate.is(env);
  }

  @Override
  public <S> S requestSpecialist(final SpecialistType<S> stype) {
    return _delegate.requestSpecialist(stype);
  }

  @Override
  public <S> S requireSpecialist(final SpecialistType<S> stype) throws IllegalStateException {
    // Any IllegalStateException comes from the delegate, unchanged.
    return _delegate.requireSpecialist(stype);
  }
}
