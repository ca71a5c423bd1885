/*
 * JAAS login module that authenticates a ticket. initialize takes the session and user managers
 * from the "FS.ManagerHost" option. login requests the ticket, type and invalidate properties
 * through the callback handler, validates the ticket and prepares user, parent-session,
 * session-type and ticket principals. commit adds each principal to the Subject only if no
 * principal of its class is there yet; logout removes them, and abort clears the user principal so
 * that a later commit fails.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.auth.FSParentSessionPrincipal;
import de.galbevo.firstspirit.access.auth.FSSessionTypePrincipal;
import de.galbevo.firstspirit.access.auth.FSTicketPrincipal;
import de.galbevo.firstspirit.access.auth.FSUserPrincipal;
import de.galbevo.firstspirit.access.auth.PropertyCallback;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.sessionmanagement.InvalidTicketException;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.spi.LoginModule;

@SingleSignOnModule
public class FSTicketLoginModule implements LoginModule {

	private CallbackHandler _cbHandler;

	private SessionManager _sessionMgr;
	private UserManager _userMgr;

	/**
	 * Prepared in login and held until commit adds them to the Subject or logout removes them.
	 */
	private FSUserPrincipal _userPrincipal;
	private FSParentSessionPrincipal _parentSessionPrincipal;
	private FSSessionTypePrincipal _sessionTypePrincipal;
	private FSTicketPrincipal _ticketPrincipal;

	private Subject _subject;

	@Override
	public void initialize(final Subject subject, CallbackHandler cbHandler, Map<String, ?> state, Map<String, ?> options) {
		_subject = subject;
		_cbHandler = cbHandler;
		// Put into the options by the authentication manager when the context is created; without
		// it, initialize throws IllegalArgumentException.
		final ManagerProvider managerProvider = (ManagerProvider) options.get("FS.ManagerHost");
		if (managerProvider == null) {
			throw new IllegalArgumentException("couldn't initialize login-module without manager host!");
		}
		_sessionMgr = (SessionManager) managerProvider.getManager("SessionManager");
		_userMgr = (UserManager) managerProvider.getManager("UserManager");
	}

	@Override
	public boolean login() {
		try {
			// After handle returns, values are read back from cbs, since a handler may replace the
			// elements. A RequestCallbackException from the handler is not caught here and leaves
			// login.
			final Callback[] cbs = new Callback[3];
			cbs[0] = new PropertyCallback("ticket");
			cbs[1] = new PropertyCallback("type");
			cbs[2] = new PropertyCallback("invalidate");

			_cbHandler.handle(cbs);
			final String ticket = (String) ((PropertyCallback) cbs[0]).getPropertyValue();
			final String type = (String) ((PropertyCallback) cbs[1]).getPropertyValue();
			final String invalidate = (String) ((PropertyCallback) cbs[2]).getPropertyValue();

			if (ticket != null) {
				// Invalidation happens when the property is missing or exactly "true"; "false" or
				// "TRUE" keep the ticket valid.
				final SessionManager.TicketInfo ticketInfo = _sessionMgr.validateTicket(ticket, (invalidate == null) || "true".equals(invalidate));
				final long sessionId = ticketInfo.getSessionId();
				final long userId = ticketInfo.getUserId();
				final UserDTO user = _userMgr.getUserByID(userId);
				if (user != null) {
					_userPrincipal = new FSUserPrincipal(user);
					// The parent-session principal is only created while the session still exists.
					if (_sessionMgr.getSession(sessionId) != null) {
						_parentSessionPrincipal = new FSParentSessionPrincipal(sessionId);
					}
					if (type != null) {
						// valueOf needs an exact constant name; any other text throws
						// IllegalArgumentException, which is not caught here.
						_sessionTypePrincipal = new FSSessionTypePrincipal(Session.Type.valueOf(type));
					}
					_ticketPrincipal = new FSTicketPrincipal(ticket);
					if (Logging.isDebugEnabled(FSTicketLoginModule.class)) {
						Logging.logDebug("user '" + user.getLoginName() + "' successful logged in.", FSTicketLoginModule.class);
					}
					return true;
				}
				// A valid ticket whose user id is unknown ends in a false return.
				Logging.logInfo("ticket user not found: " + userId, FSTicketLoginModule.class);
			}
			else if (Logging.isDebugEnabled(FSTicketLoginModule.class)) {
				Logging.logDebug("ticket not found!", FSTicketLoginModule.class);
			}
		} catch (IOException e) {
			Logging.logError("login failed!", e, FSTicketLoginModule.class);
		} catch (UnsupportedCallbackException e) {
			if (Logging.isDebugEnabled(FSTicketLoginModule.class)) {
				Logging.logDebug("ticket not found!", FSTicketLoginModule.class);
			}
		} catch (InvalidTicketException e) {
			Logging.logInfo(e.getMessage(), FSTicketLoginModule.class);
		}

		return false;
	}

	@Override
	public boolean commit() {
		// Everything depends on login having set the user principal. Principals already present
		// from another module win; commit still returns true if some are skipped.
		if (_userPrincipal != null) {
			final Set<Principal> principals = _subject.getPrincipals();
			if (_subject.getPrincipals(FSUserPrincipal.class).isEmpty()) {
				principals.add(_userPrincipal);
			}
			if ((_ticketPrincipal != null) && _subject.getPrincipals(FSTicketPrincipal.class).isEmpty()) {
				principals.add(_ticketPrincipal);
			}
			if ((_parentSessionPrincipal != null) && _subject.getPrincipals(FSParentSessionPrincipal.class).isEmpty()) {
				principals.add(_parentSessionPrincipal);
			}
			if ((_sessionTypePrincipal != null) && _subject.getPrincipals(FSSessionTypePrincipal.class).isEmpty()) {
				principals.add(_sessionTypePrincipal);
			}
			if (Logging.isDebugEnabled(FSTicketLoginModule.class)) {
				Logging.logDebug("commit successful.", FSTicketLoginModule.class);
			}
			return true;
		}
		else {
			if (Logging.isDebugEnabled(FSTicketLoginModule.class)) {
				Logging.logDebug("commit failed.", FSTicketLoginModule.class);
			}
			return false;
		}
	}

	@Override
	public boolean abort() {
		if (Logging.isDebugEnabled(FSTicketLoginModule.class)) {
			Logging.logDebug("aborting...", FSTicketLoginModule.class);
		}
		_userPrincipal = null;
		return true;
	}

	@Override
	public boolean logout() {
		if (Logging.isDebugEnabled(FSTicketLoginModule.class)) {
			Logging.logDebug("logout...", FSTicketLoginModule.class);
		}
		// Removes the principals this module holds, then clears all four fields, so a second
		// logout removes nothing.
		final Set<Principal> principals = _subject.getPrincipals();
		if (_userPrincipal != null) {
			principals.remove(_userPrincipal);
		}
		if (_ticketPrincipal != null) {
			principals.remove(_ticketPrincipal);
		}
		if (_parentSessionPrincipal != null) {
			principals.remove(_parentSessionPrincipal);
		}
		if (_sessionTypePrincipal != null) {
			principals.remove(_sessionTypePrincipal);
		}
		_userPrincipal = null;
		_ticketPrincipal = null;
		_parentSessionPrincipal = null;
		_sessionTypePrincipal = null;
		return true;
	}
}
