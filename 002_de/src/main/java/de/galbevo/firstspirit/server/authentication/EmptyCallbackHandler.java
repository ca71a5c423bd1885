/*
 * Callback handler that refuses every request.
 */
package de.galbevo.firstspirit.server.authentication;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class EmptyCallbackHandler implements CallbackHandler {
  @Override
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    // Reports the first callback as unsupported, so callDefaultCallbacks collects no callbacks
    // from this handler.
    throw new UnsupportedCallbackException(callbacks[0], "no callbacks allowed!");
  }
}
