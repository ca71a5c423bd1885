/*
 * Keeps a sub session's attributes in its own thread-safe map, and borrows the servlet context and
 * the max inactive interval from the parent http session held by the control. touch() records an
 * access and clears the new flag. validate() measures the time since the last access against the
 * parent's interval and invalidates the sub session on timeout. invalidate() marks the session
 * invalid, sends valueUnbound to listener attributes, empties the map and asks the control to drop
 * this sub session. setAttribute and removeAttribute notify values that implement
 * HttpSessionBindingListener.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.CollectionUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * A child session.
 * <p>
 * {@link HttpSubSession} objects are sub sessions of the "real" http session and are managed by the
 * {@link HttpSubSessionControl}.
 */
public class HttpSubSession implements HttpSession
{
	private static final Class<HttpSubSession> LOGGER = HttpSubSession.class;

	private final String _id;
	private final long _creationTime;
	private final HttpSubSessionControl _control;
	/**
	 * Starts equal to the creation time and changes only in touch(), so the timeout in validate()
	 * counts from the last lookup through the control.
	 */
	private long _lastAccessedTime;
	private final Map<String, Object> _attributes;
	private boolean _invalid;
	private boolean _new;

	public HttpSubSession(String id, HttpSubSessionControl control)
	{
		_creationTime = System.currentTimeMillis();
		_attributes = CollectionUtil.createThreadSafeMap();
		_lastAccessedTime = _creationTime;
		_new = true;

		_control = control;
		_id = id;
	}

	public void touch()
	{
		_lastAccessedTime = System.currentTimeMillis();
		_new = false;
	}

	/**
	 * Tests if this sub session has timed out and invalidates it if needed.
	 *
	 * @return true if this session has been invalidated, else false
	 */
	public boolean validate()
	{
		if(!_invalid)
		{
			try
			{
				final int maxInactiveInterval = getMaxInactiveInterval();
				// A zero or negative interval disables the timeout. Example: with an interval of
				// 1800 seconds, a sub session last touched at time T expires once the clock passes
				// T + 1,800,000 ms.
				if(maxInactiveInterval > 0 && _lastAccessedTime + maxInactiveInterval*1000 < System.currentTimeMillis())
				{
					Logging.logDebug("[http: " + _control.getSessionId() + ", sub: " + _id + "] Timeout detected", LOGGER);
					invalidate();
				}
			}
			catch(final Exception e)
			{
				// just to be sure
				Logging.logError("[http: " + _control.getSessionId() + ", sub: " + _id + "] Validation failed", e, LOGGER);
				// Any failure invalidates the sub session. One example is the
				// IllegalStateException from the control once its http session is gone.
				invalidate();
			}
		}

		// Returns true both for a sub session invalidated just now and for one that was already
		// invalid.
		return _invalid;
	}

	public boolean isValid()
	{
		return !_invalid;
	}

	@Override
	public long getCreationTime()
	{
		return _creationTime;
	}

	@Override
	public String getId()
	{
		return _id;
	}

	@Override
	public long getLastAccessedTime()
	{
		return _lastAccessedTime;
	}

	@Override
	public ServletContext getServletContext()
	{
		return _control.getSession().getServletContext();
	}

	@Override
	public void setMaxInactiveInterval(final int maxInactiveInterval)
	{
		// The interval always comes from the parent http session, so it cannot be set per sub
		// session.
		throw new UnsupportedOperationException("Not supported for HttpSubSessions");
	}

	@Override
	public int getMaxInactiveInterval()
	{
		return _control.getSession().getMaxInactiveInterval();
	}

	@Override
	public HttpSessionContext getSessionContext()
	{
		return new EmptyHttpSessionContext();
	}

	@Override
	public Object getAttribute(final String name)
	{
		return _attributes.get(name);
	}

	@Override
	public Object getValue(final String name)
	{
		return getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames()
	{
		return Collections.enumeration(_attributes.keySet());
	}

	@Override
	public String[] getValueNames()
	{
		return _attributes.keySet().toArray(new String[_attributes.size()]);
	}

	@Override
	public void setAttribute(final String name, final Object value)
	{
		// put returns the previous value, which is unbound before the new one is bound. Re-setting
		// the same listener object therefore makes it receive valueUnbound and then valueBound.
		valueUnbound(name, _attributes.put(name, value));
		valueBound(name, value);
	}

	private void valueBound(final String name, final Object value)
	{
		if(value instanceof HttpSessionBindingListener)
		{
			((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
		}
	}

	@Override
	public void putValue(final String name, final Object value)
	{
		setAttribute(name, value);
	}

	@Override
	public void removeAttribute(final String name)
	{
		valueUnbound(name, _attributes.remove(name));
	}

	private void valueUnbound(final String name, final Object value)
	{
		if(value instanceof HttpSessionBindingListener)
		{
			((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(this, name, value));
		}
	}

	@Override
	public void removeValue(final String name)
	{
		removeAttribute(name);
	}

	@Override
	public void invalidate()
	{
		Logging.logDebug("[http: " + _control.getSessionId() + ", sub: " + _id + "] Invalidate", LOGGER);
		// The flag is set before listeners are notified, so isValid() already reports false inside
		// their valueUnbound callbacks.
		_invalid = true;

		for(final Map.Entry<String, Object> entry : _attributes.entrySet())
		{
			valueUnbound(entry.getKey(), entry.getValue());
		}

		_attributes.clear();
		// Removing the last sub session may also invalidate the parent http session. This does not
		// happen while the control is cleaning up expired sub sessions.
		_control.removeSubSession(this);
	}

	@Override
	public boolean isNew()
	{
		return _new;
	}

	/**
	 * Returned by getSessionContext(): it finds no session for any ID and lists no IDs.
	 */
	private static class EmptyHttpSessionContext implements HttpSessionContext
	{
		@Override
		public HttpSession getSession(final String s)
		{
			return null;
		}

		@Override
		public Enumeration<String> getIds()
		{
			return Collections.enumeration(Collections.<String>emptyList());
		}
	}
}
