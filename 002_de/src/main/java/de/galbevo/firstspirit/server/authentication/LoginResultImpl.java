/*
 * Carries the outcome of one login step, the shared state map, the subject and the commit or abort
 * return code, holding the given references without copying, and exposes them through the
 * LoginResult interface.
 */
package de.galbevo.firstspirit.server.authentication;

import java.io.Serializable;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * internal
 */
class LoginResultImpl implements ServerAuthenticationManager.LoginResult, Serializable {

	private static final long serialVersionUID = 0;

	private final Map<String, Object> _state;
	private final Subject _subject;

	/**
	 * true  -> LoginModule.commit returned true
	 * false -> LoginModule.abort  returned true
	 */
	private final boolean _returnCode;

	LoginResultImpl(final Map<String, Object> state, final Subject subject, final boolean returnCode) {
		_state = state;
		_subject = subject;
		_returnCode = returnCode;
	}

	@Override
	public Map<String, Object> getState() {
		return _state;
	}

	@Override
	public Subject getSubject() {
		return _subject;
	}

	@Override
	public boolean getReturnCode() {
		return _returnCode;
	}

}
