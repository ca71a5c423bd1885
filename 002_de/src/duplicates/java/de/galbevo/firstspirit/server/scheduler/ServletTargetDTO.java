package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.crypto.PasswordUtil;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

/**
 * Serializable POJO for a servlet deployment target.
 */
public class ServletTargetDTO extends DeployTargetDTO implements XMLSerializerHook {
	// all fields have to be either serializable or transient
	private static final long serialVersionUID = 0;

	/**
	 * The servlet access URL.
	 */
	private String _servletUrl;

	/**
	 * The timeout.
	 */
	private long _timeout;

	/**
	 * The login to use.
	 */
	private String _login;

	/**
	 * The password, used for de-/serialization.
	 */
	private String _password;

	/**
	 * The obfuscated password.
	 */
	private String _oPassword;

	/**
	 * Whether to use a http proxy.
	 */
	private boolean _useHttpProxy = false;

	/**
	 * The http proxy host.
	 */
	private String _httpProxyHost;

	/**
	 * The http proxy port.
	 */
	private int _httpProxyPort;

	/**
	 * The http proxy login.
	 */
	private String _httpProxyLogin;

	/**
	 * The http proxy password, used for de-/serialization.
	 */
	private String _httpProxyPassword;

	/**
	 * The obfuscated http proxy password.
	 */
	private String _oHttpProxyPassword;

	/**
	 * The webserver configuration.
	 */
	private WebServerConfigurationDTO _configuration;

	/**
	 * The superclass copy is shallow: the clone shares the same WebServerConfigurationDTO
	 * instance.
	 */
	@Override
	public ServletTargetDTO clone() {
		return (ServletTargetDTO) super.clone();
	}

	/**
	 * Returns the servlet URL used for webserver deployment.
	 *
	 * @return the servlet url.
	 */
	public String getServletUrl() {
		return _servletUrl;
	}

	/**
	 * Sets the servlet URL used for webserver deployment.
	 *
	 * @param value the new servlet url.
	 */
	public void setServletUrl(final String value) {
		_servletUrl = value;
	}

	/**
	 * Returns the timeout parameter for the servlet deployment.
	 *
	 * @return the timeout parameter for the servlet deployment
	 */
	public long getTimeout() {
		return _timeout;
	}

	/**
	 * Sets the timeout parameter for the servlet deployment.
	 *
	 * @param value the new timeout for the servlet deployment
	 */
	public void setTimeout(final long value) {
		_timeout = value;
	}

	/**
	 * Returns the login to use when accessing the servlet.
	 *
	 * @return the login to use when accessing the servlet
	 */
	public String getLogin() {
		return _login;
	}

	/**
	 * Sets the login to use when accessing the servlet.
	 *
	 * @param value the new login to use when accessing the servlet.
	 */
	public void setLogin(final String value) {
		_login = value;
	}

	/**
	 * Returns the password to use when accessing the servlet.
	 *
	 * @return the password to use when accessing the servlet.
	 */
	public String getPassword() {
		// A plain value loaded by deserialization wins. Otherwise the stored form is converted
		// back; null means no password was ever set.
		if (_password != null) {
			return _password;
		} else if (_oPassword != null) {
			return new String(PasswordUtil.deObfuscatePassword(_oPassword));
		} else {
			return null;
		}
	}

	/**
	 * Sets the password to use when accessing the servlet.
	 *
	 * @param value the new password to use when accessing the servlet.
	 */
	public void setPassword(final String value) {
		// The value must not be null, since toCharArray is called on it. Only the converted form
		// is kept and the plain field is cleared, so getPassword reads it back.
		_oPassword = PasswordUtil.obfuscatePassword(value.toCharArray());
		_password = null;
	}

	/**
	 * Returns whether to use a http proxy.
	 *
	 * @return {@code true} if to use a http proxy
	 */
	public boolean getUseHttpProxy() {
		return _useHttpProxy;
	}

	/**
	 * Set whether to use a http proxy.
	 *
	 * @param value {@code true} if to use a http proxy
	 */
	public void setUseHttpProxy(final boolean value) {
		_useHttpProxy = value;
	}

	/**
	 * Returns the host name or ip of the http proxy.
	 *
	 * @return the host name or ip of the http proxy
	 */
	public String getHttpProxyHost() {
		return _httpProxyHost;
	}

	/**
	 * Set the host name or ip of the http proxy.
	 *
	 * @param value the host name or ip of the http proxy
	 */
	public void setHttpProxyHost(final String value) {
		_httpProxyHost = value;
	}

	/**
	 * Returns the http proxy port.
	 *
	 * @return the http proxy port
	 */
	public int getHttpProxyPort() {
		return _httpProxyPort;
	}

	/**
	 * Set the http proxy port.
	 *
	 * @param value the http proxy port
	 */
	public void setHttpProxyPort(final int value) {
		_httpProxyPort = value;
	}

	/**
	 * Return the http proxy login user name
	 *
	 * @return the user name
	 */
	public String getHttpProxyLogin() {
		return _httpProxyLogin;
	}

	/**
	 * Set the http proxy login user name.
	 *
	 * @param value the user name
	 */
	public void setHttpProxyLogin(final String value) {
		_httpProxyLogin = value;
	}

	/**
	 * Returns the http proxy login password.
	 *
	 * @return the password
	 */
	public String getHttpProxyPassword() {
		// Same lookup order as getPassword: plain deserialized value, then stored form, then null.
		if (_httpProxyPassword != null) {
			return _httpProxyPassword;
		} else if (_oHttpProxyPassword != null) {
			return new String(PasswordUtil.deObfuscatePassword(_oHttpProxyPassword));
		} else {
			return null;
		}
	}

	/**
	 * Set the http proxy login password.
	 *
	 * @param value the password
	 */
	public void setHttpProxyPassword(final String value) {
		// The value must not be null. After this call only the converted form is held.
		_oHttpProxyPassword = PasswordUtil.obfuscatePassword(value.toCharArray());
		_httpProxyPassword = null;
	}

	/**
	 * Returns the webserver configuration.
	 *
	 * @return the webserver configuration
	 */
	public WebServerConfigurationDTO getWebServerConfigurationDto() {
		return _configuration;
	}

	/**
	 * Sets the webserver configuration.
	 *
	 * @param dto the webserver configuration
	 */
	public void setWebServerConfigurationDto(final WebServerConfigurationDTO dto) {
		_configuration = dto;
	}

	@Override
	public void beforeSave() {
	}

	/**
	 * Leaves only the converted form in memory after loading. The getters still return the plain
	 * text for either form.
	 */
	@Override
	public void afterLoad() {
		// replace plain passwords from deserialization by their obfuscated form
		if (_password != null) {
			_oPassword = PasswordUtil.obfuscatePassword(_password.toCharArray());
			_password = null;
		}

		if (_httpProxyPassword != null) {
			_oHttpProxyPassword = PasswordUtil.obfuscatePassword(_httpProxyPassword.toCharArray());
			_httpProxyPassword = null;
		}
	}
}
