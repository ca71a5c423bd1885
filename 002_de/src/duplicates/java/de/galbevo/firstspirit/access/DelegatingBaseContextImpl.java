/*
 * Implements BaseContext by forwarding every call unchanged to a wrapped context and returning its
 * result; exceptions from that context pass straight through. This covers the five logging
 * methods, the environment check and both specialist lookups. Because the class is not final, a
 * subclass can override single methods and leave the rest delegated.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.agency.SpecialistType;

public class DelegatingBaseContextImpl implements BaseContext {

	/**
	 * Set only in the constructor and never null-checked, so a null delegate fails with
	 * NullPointerException on the first forwarded call.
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
	public void logError(String message, Throwable ex) {
		_delegate.logError(message, ex);
	}

	@Override
	public boolean is(Env env) {
		return _delegate.is(env);
	}

	@Override
	public <S> S requestSpecialist(SpecialistType<S> type) {
		return _delegate.requestSpecialist(type);
	}

	@Override
	public <S> S requireSpecialist(SpecialistType<S> type) throws IllegalStateException {
		return _delegate.requireSpecialist(type);
	}

}
