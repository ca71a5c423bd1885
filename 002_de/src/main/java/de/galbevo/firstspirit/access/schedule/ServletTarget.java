package de.galbevo.firstspirit.access.schedule;

/**
 * deploy target using HTTP servlet connection for target system
 *
 *
 */
public interface ServletTarget extends DeployTarget {

	/**
	 * getter for the webApp servlet absolute URL (http://localhost/webServer/servlet/...)
	 *
	 * @return valid and reachable servlet URL
	 */
	String getServletUrl();


	/**
	 * setter for the webApp servlet absolute URL (http://localhost/webServer/servlet/...)
	 *
	 * @param _value valid and reachable servlet URL
	 */
	void setServletUrl(String _value);



	/**
	 * returns the timeout for a single connection to a webservlet in seconds
	 *
	 * @return timeout for the webservlet connection ( -1 for maximum wait )
	 */
	long getTimeout();


	/**
	 * sets the timeout for a single connection to a webservlet in seconds
	 *
	 * @param _value the timeout for the webservlet connection ( -1 for maximum wait )
	 */
	void setTimeout(long _value);



	/**
	 * getter for WebApp login configuration
	 *
	 * @return WebApp login
	 */
	String getLogin();


	/**
	 * setter for WebApp login configuration
	 *
	 * @param _value WebApp login
	 */
	void setLogin(String _value);



	/**
	 * getter for WebApp password configuration
	 *
	 * @return WebApp password
	 */
	String getPassword();


	/**
	 * setter for WebApp password configuration
	 *
	 * @param _value WebApp password
	 */
	void setPassword(String _value);



	/**
	 * returns the flag to use a proxy host for the target system
	 *
	 * @return true if a proxy host should be used for deployment
	 */
	boolean getUseHttpProxy();


	/**
	 * sets the flag to use a proxy host for the target system
	 *
	 * @param _value true if a proxy host should be used for deployment
	 */
	void setUseHttpProxy(boolean _value);



	/**
	 * getter for http proxy host name (if used)
	 *
	 * @return http proxy host name
	 */
	String getHttpProxyHost();


	/**
	 * setter for http proxy host name
	 *
	 * @param _value new proxy host name
	 */
	void setHttpProxyHost(String _value);



	/**
	 * getter for http proxy port for a previously set host adress
	 *
	 * @return port number for the proxy host
	 */
	int getHttpProxyPort();


	/**
	 * setter for the http proxy port for a previously set host address
	 *
	 * @param _value port number for the proxy host
	 */
	void setHttpProxyPort(int _value);



	/**
	 * getter for http proxy connection login (if used)
	 *
	 * @return http proxy host login
	 */
	String getHttpProxyLogin();


	/**
	 * setter for http proxy host login
	 *
	 * @param _value new proxy host login
	 */
	void setHttpProxyLogin(String _value);



	/**
	 * getter for http proxy connection password (if used)
	 *
	 * @return http proxy host password
	 */
	String getHttpProxyPassword();


	/**
	 * setter for http proxy host password
	 *
	 * @param _value new proxy host password
	 */
	void setHttpProxyPassword(String _value);
}
