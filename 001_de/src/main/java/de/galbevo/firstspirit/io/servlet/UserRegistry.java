package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.sessionmanagement.JnlpCodebaseKey;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Registry of the active HTTP sessions, used to validate user context keys.
 */
public class UserRegistry implements HttpSessionListener {
	/**
	 * The first registry instance is stored as a context attribute under this name and is the only
	 * one validate() consults.
	 */
	private static final String USER_REGISTRY_NAME = UserRegistry.class.getName();
	/**
	 * Keys are cached per user object, and an entry disappears along with its user.
	 */
	private static final Cache<UserDTO, String> USER_KEY_CACHE = new WeakKeyCache<UserDTO, String>();
	private final Map<String, HttpSession> _sessions = new ConcurrentHashMap<String, HttpSession>();

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		final HttpSession session = event.getSession();
		// Registration happens on the first session, so before any session exists validate() finds
		// no registry.
		initialize(session.getServletContext());
		_sessions.put(session.getId(), session);
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		_sessions.remove(event.getSession().getId());
	}

	/**
	 * Validates webapp context management key
	 *
	 * @param managerProvider Manager-Provider
	 * @param context         Servlet Context
	 * @param key             User key to be validated
	 * @return <code>true</code> if codebasekey matches one of the active user contexts
	 *         or is accepted by the session manager
	 */
	public static boolean validate(ManagerProvider managerProvider, ServletContext context, String key) {
		final UserRegistry registry = (UserRegistry) context.getAttribute(USER_REGISTRY_NAME);
		// Without a registry it returns false straight away and does not ask the session manager.
		if (registry == null) {
			return false;
		}

		final ServerManager serverManager = managerProvider.getManager(ServerManager.class);
		// Each active session is checked in turn. Sessions without an authenticated user are
		// skipped.
		for (HttpSession httpSession : registry._sessions.values()) {
			UserDTO user = WebAuthentication.getUser(httpSession);
			if (user != null) {
				if (getKey(serverManager, user).equals(key)) {
					return true;
				}
			}
		}

		// A key matching no active user is accepted only if the session manager accepts it.
		return managerProvider.getManager(SessionManager.class).validateJnlpCodebaseKey(key);
	}

	/**
	 * Returns context management-key for specified user
	 *
	 * @param serverManager Server-Manager
	 * @param user          User whose key is returned
	 * @return User key
	 */
	public static String getKey(ServerManager serverManager, UserDTO user) {
		String key = USER_KEY_CACHE.get(user);
		if (key == null) {
			key = JnlpCodebaseKey.create(serverManager, user);
			USER_KEY_CACHE.set(user, key);
		}
		return key;
	}

	private void initialize(ServletContext context) {
		if (context.getAttribute(USER_REGISTRY_NAME) == null) {
			context.setAttribute(USER_REGISTRY_NAME, this);
		}
	}
}
