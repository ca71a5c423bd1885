package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.io.ServletUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * A subclass of {@link HttpServletRequestWrapper} returning context path and session path info containing the sub
 * session ID.
 * <p>
 * Objects of this class are passed on by the {@link HttpSubSessionFilter} instead of the original {@link
 * HttpServletRequest}.
 */
public class HttpSubSessionRequest extends HttpServletRequestWrapper
{
	private HttpSubSession _subSession;
	private boolean _subSessionChanged;

	public HttpSubSessionRequest(HttpServletRequest request, HttpSubSession subSession)
	{
		super(request);
		_subSession = subSession;
	}

	@Override
	public String getContextPath()
	{
		// The sub session ID is part of the reported context path, so URLs the application builds
		// keep the client in its sub session. Calling this may create a sub session.
		return super.getContextPath() + '/' + HttpSubSessionFilter.ID_PREFIX + getSession().getId();
	}

	public String getRootContextPath()
	{
		return super.getContextPath();
	}

	public String getRequestURIWithSubSessionId()
	{
		return getContextPath() + ServletUtil.getFullPath(getRequest());
	}

	@Override
	public HttpSubSession getSession(boolean create)
	{
		// An invalidated sub session is dropped and the change recorded, so callers can detect a
		// sub session replaced during the request.
		if((_subSession != null) && (!_subSession.isValid()))
		{
			_subSession = null;
			_subSessionChanged = true;
		}

		if(_subSession == null && create)
		{
			// A replacement is created in the root session's control, creating the root session if
			// needed.
			_subSession = HttpSubSessionControl.from(super.getSession()).createSubSession();
		}

		return _subSession;
	}

	@Override
	public HttpSubSession getSession()
	{
		return getSession(true);
	}

	public boolean hasSubSessionChanged()
	{
		return _subSessionChanged;
	}

	public HttpSession getRootSession(boolean create)
	{
		return super.getSession(create);
	}

	@Override
	public HttpServletRequest getRequest()
	{
		return (HttpServletRequest) super.getRequest();
	}
}
