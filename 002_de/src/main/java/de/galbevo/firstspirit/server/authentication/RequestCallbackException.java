/*
 * Unchecked exception carrying an array of JAAS callbacks, kept as given;
 * ServerAuthenticationManager.login declares it.
 */
package de.galbevo.firstspirit.server.authentication;

import javax.security.auth.callback.Callback;

public class RequestCallbackException extends RuntimeException {

    private static final long serialVersionUID = -1;

    private final Callback[] _callbacks;

    public RequestCallbackException(final Callback[] callbacks) {
        _callbacks = callbacks;
    }

    public Callback[] getCallbacks() {
        return _callbacks;
    }

}
