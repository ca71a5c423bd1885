package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.manager.AuthenticationManager;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

/**
 * Interface of the ServerAuthenticationManager for communicating with server
 * side authentication services.
 */
@PublicManager
public interface ServerAuthenticationManager extends AuthenticationManager {

	/**
	 * Contains the needed parameters to locate a LoginContext (handle and position),
	 * its state (via LoginResult) and the required callbacks for the current LoginModule.
	 * <p>
	 * Used for {@link #initialize(de.galbevo.firstspirit.server.authentication.ServerAuthenticationManager.LoginParameter)},
	 * {@link #login(de.galbevo.firstspirit.server.authentication.ServerAuthenticationManager.LoginParameter)},
	 * {@link #commit(de.galbevo.firstspirit.server.authentication.ServerAuthenticationManager.LoginParameter)} and
	 * {@link #abort(de.galbevo.firstspirit.server.authentication.ServerAuthenticationManager.LoginParameter)}.
	 */
	interface LoginParameter extends LoginResult {
		/**
		 * @return the handle of the LoginContext.
		 */
		int getHandle();
		/**
		 * @return the position of the LoginContext.
		 */
		int getPosition();

		/**
		 * @return the required callbacks for the current LoginModule.
		 */
		Callback[] getCallbacks();
	}

	/**
	 * Contains the state of the LoginContext.
	 * <p>
	 * Returned by calling
	 * {@link #initialize(de.galbevo.firstspirit.server.authentication.ServerAuthenticationManager.LoginParameter)},
	 * {@link #login(de.galbevo.firstspirit.server.authentication.ServerAuthenticationManager.LoginParameter)},
	 * {@link #commit(de.galbevo.firstspirit.server.authentication.ServerAuthenticationManager.LoginParameter)} and
	 * {@link #abort(de.galbevo.firstspirit.server.authentication.ServerAuthenticationManager.LoginParameter)}.
	 * Can be passed to {@link #login(ServerAuthenticationManager.LoginParameter)},
	 * {@link #commit(ServerAuthenticationManager.LoginParameter)} and
	 * {@link #abort(ServerAuthenticationManager.LoginParameter)}.
	 *
	 */
	interface LoginResult {

		/**
		 * @return the state-map.
		 */
		Map<String, Object> getState();

		/**
		 * @return the subject of the LoginContext.
		 */
		Subject getSubject();

		/**
		 * @return the return code of the {@link javax.security.auth.spi.LoginModule}.
		 * @see javax.security.auth.spi.LoginModule#commit()
		 * @see javax.security.auth.spi.LoginModule#abort()
		 */
		boolean getReturnCode();
	}

	/**
	 * Creates a server side LoginContext for the specified name.
	 * @param name
	 *            the name to reference the LoginContext.
	 * @param callbacks for the first LoginModule.
	 * @return the handle for the server side LoginContext.
	 */
	@NotAuthorized
	int createLoginContext(final String name, final Callback[] callbacks);

	/**
	 * Creates a server side LoginContext for the specified name and returns the
	 * first 'handles' {@link javax.security.auth.callback.Callback}s and the
	 * first state, which can be used as a parameter.
	 *
	 * @see #login(ServerAuthenticationManager.LoginParameter)
	 * @see #commit(ServerAuthenticationManager.LoginParameter)
	 * @see #abort(ServerAuthenticationManager.LoginParameter)
	 * @return the LoginResult-Object.
	 */
	@NotAuthorized
	LoginResult initialize(final LoginParameter param);

	/**
	 * Calls <l>login</l> on the LoginContext with the specified handle.
	 *
	 * @see javax.security.auth.login.LoginContext#login()
	 */
	@NotAuthorized
	LoginResult login(final LoginParameter param) throws RequestCallbackException, LoginException;

	/**
	 * Calls <l>commit</l> on the LoginContext with the specified handle.
	 *
	 * @return the state and the subject of the LoginContext.
	 * @see javax.security.auth.login.LoginContext#commit()
	 */
	@NotAuthorized
	LoginResult commit(final LoginParameter param) throws LoginException;

	/**
	 * Calls <l>abort</l> on the LoginContext with the specified handle.
	 *
	 * @see javax.security.auth.login.LoginContext#abort()
	 */
	@NotAuthorized
	LoginResult abort(final LoginParameter param) throws LoginException;

	/**
	 * Logs out the user by the handle of the {@link javax.security.auth.login.LoginContext}.
	 *
	 * @param param contains a valid handle of a LoginContext
	 * @return the result containing the return code.
	 */
	LoginResult logout(final LoginParameter param) throws LoginException;

	/**
	 * Destroys the LoginContext with the specified handle.
	 */
	void destroyLoginContext(final int handle);
}
