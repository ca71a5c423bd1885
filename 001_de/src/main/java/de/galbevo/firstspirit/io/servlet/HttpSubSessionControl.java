package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A control for managing the sub sessions.
 * <p>
 * This is used only internally
 */
public class HttpSubSessionControl implements HttpSessionBindingListener
{
	private static final Class<HttpSubSessionControl> LOGGER = HttpSubSessionControl.class;

	private static final String SESSION_ATTRIBUTE_SUBSESSIONMAP = HttpSubSessionControl.class.getName();

	private final ConcurrentMap<String, HttpSubSession> _map;
	private HttpSession _session;
	private String _sessionId;
	private final ThreadLocal<Boolean> _cleaningUp = new ThreadLocal<>();

	private HttpSubSessionControl(HttpSession session)
	{
		_map = new ConcurrentHashMap<>();
		_session = session;
		_sessionId = session.getId();
	}

	/**
	 * Returns the sub session control for a HttpSession.
	 *
	 * @param session
	 * 		the http session
	 *
	 * @return the sub session control for the session
	 */
	public static HttpSubSessionControl from(HttpSession session)
	{
		Object map = session.getAttribute(SESSION_ATTRIBUTE_SUBSESSIONMAP);

		// A fresh control is created when none is stored, when its session was unbound, or when
		// the stored one belongs to another session ID, e.g. one carried over after the session ID
		// changed.
		if((!(map instanceof HttpSubSessionControl)) || ((HttpSubSessionControl) map)._session == null || !(session.getId().equals(((HttpSubSessionControl) map)._session.getId())))
		{
			map = new HttpSubSessionControl(session);
			// Storing it triggers valueBound, which sets the session reference and ID again.
			session.setAttribute(SESSION_ATTRIBUTE_SUBSESSIONMAP, map);
		}

		return (HttpSubSessionControl) map;
	}

	HttpSession getSession()
	{
		if(_session == null)
		{
			throw new IllegalStateException("invalid HttpSession");
		}

		return _session;
	}

	String getSessionId()
	{
		return _sessionId;
	}

	/**
	 * Creates a sub session for this session.
	 *
	 * @return the created sub session
	 */
	public HttpSubSession createSubSession()
	{
		if(_session == null)
		{
			throw new IllegalStateException("invalid HttpSession");
		}

		// just to do some cleanup
		validateSubSessions();

		String subSessionId;
		HttpSubSession subSession;

		// IDs are only 4 characters long, so collisions are possible; putIfAbsent retries until an
		// unused ID is registered atomically.
		do
		{
			subSessionId = HttpSubSessionFilter.createSubSessionId();
			subSession = new HttpSubSession(subSessionId, this);
		}
		while(_map.putIfAbsent(subSessionId, subSession) != null);

		Logging.logDebug("[http: " + _sessionId + ", sub: " + subSessionId + "] Created sub session", LOGGER);

		return subSession;
	}

	/**
	 * Returns the sub session with the specified ID or null, if there is no sub session for the specified ID.
	 *
	 * @param ssid
	 * 		the sub session ID
	 *
	 * @return the sub session or null, if the session could not be found
	 */
	public HttpSubSession getSubSession(String ssid)
	{
		if(_session == null)
		{
			throw new IllegalStateException("invalid HttpSession");
		}

		// just to do some cleanup
		validateSubSessions();

		HttpSubSession subSession = _map.get(ssid);
		if(subSession != null)
		{
			// Only a successful lookup counts as access and refreshes the timeout.
			subSession.touch();
			return subSession;
		}
		else
		{
			return null;
		}
	}

	Set<String> getSubSessionIds()
	{
		// A read-only view over the live key set; it reflects later additions and removals.
		return Collections.unmodifiableSet(_map.keySet());
	}

	/**
	 * Removes a sub session and invalidates the http session once no sub session is left, except while
	 * expired sub sessions are cleaned up during a lookup or creation. Called by
	 * {@link HttpSubSession#invalidate()}.
	 *
	 * @param subSession
	 * 		the sub session
	 */
	void removeSubSession(HttpSubSession subSession)
	{
		Logging.logDebug("[http: " + _sessionId + ", sub: " + subSession.getId() + "] Removing sub session", LOGGER);
		// Removing an ID that is not present is harmless, so repeated invalidation is tolerated.
		_map.remove(subSession.getId());

		if(_map.isEmpty() && _session != null && _cleaningUp.get() == null)
		{
			Logging.logDebug("[http: " + _sessionId + "] Invalidating empty http session", LOGGER);
			try
			{
				// Failures are ignored because the session may already be invalidated, e.g. when
				// this runs from valueUnbound during the session's own invalidation.
				_session.invalidate();
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Invalidate all expired sub sessions
	 */
	private void validateSubSessions()
	{
		_cleaningUp.set(Boolean.TRUE);
		try
		{
			for(HttpSubSession subSession : _map.values())
			{
				subSession.validate();
			}
		}
		finally
		{
			_cleaningUp.remove();
		}
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event)
	{
		_session = event.getSession();
		_sessionId = _session.getId();
		Logging.logDebug("[http: " + _sessionId + "] Bound to http session", LOGGER);
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		Logging.logDebug("[http: " + _sessionId + "] Unbound from http session", LOGGER);
		// Each invalidate removes its entry from the map; ConcurrentHashMap iteration tolerates
		// this.
		for(HttpSubSession subSession : _map.values())
		{
			subSession.invalidate();
		}
		_session = null;
	}
}
