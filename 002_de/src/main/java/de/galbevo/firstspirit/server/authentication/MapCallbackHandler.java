package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.auth.PropertyCallback;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A simple map callback handler for use with JAAS LoginModules.
 * Stores all parameters in a map and associates them by the properties name in the {@link de.galbevo.firstspirit.access.auth.PropertyCallback}.
 * {@code PropertyCallback}s are matched first by their "direct" property name, falling back to their
 * {@code "login."+&lt;name&gt;} equivalent, if no "direct" match was found.
 * {@link javax.security.auth.callback.NameCallback}s should simply provide an entry named {@code "user"} or {@code "login"}, while
 * {@link javax.security.auth.callback.PasswordCallback}s should use the key {@code "password"}.
 * Any other callback is responded with {@link UnsupportedCallbackException}.
 */
public class MapCallbackHandler implements CallbackHandler, Serializable {

	private static final long serialVersionUID = 0; 

	private static final String LOGIN_PREFIX = "login.";

	private final Map _params;

	public MapCallbackHandler(final Map params) {
		_params = params;
	}

	@Override
	public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (final Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				final NameCallback nameCallback = (NameCallback) callback;
				// A login entry takes precedence over user when both are present.
				if (_params.containsKey("login")) {
					nameCallback.setName((String) _params.get("login"));
				} else if (_params.containsKey("user")) {
					nameCallback.setName((String) _params.get("user"));
				} else {
					throw new UnsupportedCallbackException(callback, "no username found!");
				}
			} else if (callback instanceof PasswordCallback) {
				final PasswordCallback passwordCallback = (PasswordCallback) callback;
				if (_params.containsKey("password")) {
					// The password value is passed through Objects.toString, so it does not need
					// to be stored as a String.
					passwordCallback.setPassword(Objects.toString(_params.get("password")).toCharArray());
				} else {
					throw new UnsupportedCallbackException(callback, "no password found!");
				}
			} else if (callback instanceof PropertyCallback) {
				final PropertyCallback propertyCallback = (PropertyCallback) callback;
				final String key = propertyCallback.getPropertyName();
				if (_params.containsKey(key)) {
					propertyCallback.setPropertyValue(_params.get(key));
				} else if (_params.containsKey(LOGIN_PREFIX + key)) {
					propertyCallback.setPropertyValue(_params.get(LOGIN_PREFIX + key));
				}
			} else {
				throw new UnsupportedCallbackException(callback, "unsupported callback!");
			}
		}
	}
}
