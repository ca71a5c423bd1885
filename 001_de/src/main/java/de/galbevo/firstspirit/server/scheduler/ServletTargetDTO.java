package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.crypto.PasswordUtil;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

public class ServletTargetDTO extends DeployTargetDTO
	implements XMLSerializerHook {

	private static final long serialVersionUID = 0L;

	private String _servletUrl;
	private long _timeout;
	private String _login;
	private String _password;
	/**
	 * Encoded login password written by setPassword and afterLoad; _password stays null except
	 * between loading older data and afterLoad.
	 */
	private String _oPassword;

	private boolean _useHttpProxy = false;
	private String _httpProxyHost;
	private int _httpProxyPort;
	private String _httpProxyLogin;
	private String _httpProxyPassword;
	/**
	 * Same pairing as the login password: setHttpProxyPassword and afterLoad write this field and
	 * null the plain one.
	 */
	private String _oHttpProxyPassword;

	// Webserver configuration DTO
	private WebServerConfigurationDTO _configuration;

	public ServletTargetDTO() {
		super(null);
	}

	@Override
	public ServletTargetDTO clone() {
		return (ServletTargetDTO) super.clone();
	}

	public String getServletUrl() {
		return _servletUrl;
	}

	public void setServletUrl(String value) {
		_servletUrl = value;
	}

	public long getTimeout() {
		return _timeout;
	}

	public void setTimeout(long value) {
		_timeout = value;
	}

	public String getLogin() {
		return _login;
	}

	public void setLogin(String value) {
		_login = value;
	}

	public String getPassword() {
		// The plain field wins if present, which happens only before afterLoad has converted
		// loaded data; otherwise the encoded value is decoded into a new String, and with neither
		// set the result is null.
		if (_password != null) {
			return _password;
		} else if (_oPassword != null) {
			return new String(PasswordUtil.deObfuscatePassword(_oPassword));
		} else {
			return null;
		}
	}

	public void setPassword(String value) {
		// don't store plain password
		this._oPassword = PasswordUtil.obfuscatePassword(value.toCharArray());
		this._password = null;
	}

	public boolean getUseHttpProxy() {
		return _useHttpProxy;
	}

	public void setUseHttpProxy(boolean value) {
		_useHttpProxy = value;
	}

	public String getHttpProxyHost() {
		return _httpProxyHost;
	}

	public void setHttpProxyHost(String value) {
		_httpProxyHost = value;
	}

	public int getHttpProxyPort() {
		return _httpProxyPort;
	}

	public void setHttpProxyPort(int value) {
		_httpProxyPort = value;
	}

	public String getHttpProxyLogin() {
		return _httpProxyLogin;
	}

	public void setHttpProxyLogin(String value) {
		_httpProxyLogin = value;
	}

	public String getHttpProxyPassword() {
		if (_httpProxyPassword != null) {
			return _httpProxyPassword;
		} else if (_oHttpProxyPassword != null) {
			// Resolves in the same order as getPassword: plain field, then decoded field, then
			// null.
			return new String(PasswordUtil.deObfuscatePassword(_oHttpProxyPassword));
		} else {
			return null;
		}
	}

	public void setHttpProxyPassword(String value) {
		// don't store plain password
		this._oHttpProxyPassword = PasswordUtil.obfuscatePassword(value.toCharArray());
		this._httpProxyPassword = null;
	}

	public WebServerConfigurationDTO getWebServerConfigurationDto() {
		return _configuration;
	}

	public void setWebServerConfigurationDto(WebServerConfigurationDTO dto) {
		_configuration = dto;
	}

	// implements: XMLSerializerHook
	public void beforeSave() {
		// do nothing
	}

	// implements: XMLSerializerHook
	public void afterLoad() {
		// replace old plain passwords by obfuscated ones (backwards compatibility)
		// * password
		if (_password != null) {
			_oPassword = PasswordUtil.obfuscatePassword(_password.toCharArray());
			// Clearing the plain field after copying matters because getPassword prefers it
			// whenever it is non-null.
			_password = null;
		}
		// * http proxy password
		if (_httpProxyPassword != null) {
			// Converted independently of the login password, so either, both or neither may change
			// on one load.
			_oHttpProxyPassword = PasswordUtil.obfuscatePassword(_httpProxyPassword.toCharArray());
			_httpProxyPassword = null;
		}
	}
}
