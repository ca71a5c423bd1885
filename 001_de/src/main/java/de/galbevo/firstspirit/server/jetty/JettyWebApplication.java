/*
 * Holds a web application's context path, directory path and failed flag. Equality, hash code and
 * ordering all use only the context path, so two entries with the same context path but different
 * directories count as equal.
 */
package de.galbevo.firstspirit.server.jetty;

import java.io.Serializable;

public class JettyWebApplication implements Serializable, Comparable<JettyWebApplication> {

	private static final long serialVersionUID = 0;

	private String _contextPath;
	private String _webAppPath;
	private boolean _failed;

	public JettyWebApplication(String contextPath, String webAppPath) {
		super();
		_contextPath = contextPath;
		_webAppPath = webAppPath;
	}

	public String getContextPath() {
		return _contextPath;
	}

	/**
	 * Changing the path while the object sits in a hash or sorted collection breaks lookups there,
	 * because its hash and order change.
	 */
	public void setContextPath(String contextPath) {
		_contextPath = contextPath;
	}

	public String getWebAppPath() {
		return _webAppPath;
	}

	public void setWebAppPath(String webAppPath) {
		_webAppPath = webAppPath;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof JettyWebApplication) {
			JettyWebApplication webApp = (JettyWebApplication)obj;
			// This needs a non-null _contextPath, as hashCode and compareTo do; the web-app path
			// and the failed flag play no part.
			return _contextPath.equals(webApp.getContextPath());
		}
		else {
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		return _contextPath.hashCode();
	}

	@Override
	public int compareTo(JettyWebApplication webApp) {
		return _contextPath.compareTo(webApp.getContextPath());
	}

	public boolean isFailed() {
		return _failed;
	}

	public void setFailed(boolean failed) {
		_failed = failed;
	}
}
