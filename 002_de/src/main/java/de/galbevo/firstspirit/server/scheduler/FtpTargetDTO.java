/*
 * Holds the settings for an FTP deploy target: host and login, server type, locale and time-format
 * hints, transfer modes, an optional proxy and timeouts. Each password lives in two fields, a
 * plain transient one and an encoded one produced by PasswordUtil. Setters store only the encoded
 * form, while getters prefer a plain value if one is present. afterLoad, the XMLSerializerHook
 * callback, converts any plain password present after loading into the encoded field. Block
 * transfer mode is derived from the server type unless it was set explicitly.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.crypto.PasswordUtil;
import de.galbevo.firstspirit.access.schedule.FtpTarget;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.util.Locale;

public class FtpTargetDTO extends DeployTargetDTO implements XMLSerializerHook {

    /**
     * Marker used as the initial value of both timeouts; the getters return it unchanged, so
     * callers must recognise it.
     */
    public static final int USE_DEFAULT_TIMEOUT = -2;

    private static final long serialVersionUID = 0;
    private static boolean SERIALIZE_SUPER_CLASS = true;

    private String _host;
    private String _login;

    private String _password;       // not saved in storage
    private String _oPassword;      // obfuscated password

    private String _serverType;
    private boolean _localActiveMode = true;
    private String _sourceDirectory;
    private String _serverTimeZoneId;
    private String _serverLanguageLocale;
    private String _defaultTimeFormat;
    private String _fallbackTimeFormat;
    private boolean _useAsciiMode = true;

    private boolean _useProxy = false;
    private String _proxyHost;
    private int _proxyPort;
    private FtpTarget.FtpProxyType _proxyType;
    private String _proxyLogin;

    private String _proxyPassword;  // not saved in storage
    private String _oProxyPassword; // obfuscated proxy password

    private WebServerConfigurationDTO _configuration;

    // timeouts for the remote FTP server
    private long _dataTimeout = USE_DEFAULT_TIMEOUT;
    private long _connectionTimeout = USE_DEFAULT_TIMEOUT;

    /**
     * A Boolean so that null can mean not set; useBlockTransferMode then falls back to a rule
     * based on the server type.
     */
    private Boolean _useBlockTransferMode;


    public String getHost() {
        return _host;
    }
    public void setHost(String value) {
        _host = value;
    }

    public String getLogin() {
        return _login;
    }
    public void setLogin(final String login) {
        _login = login;
    }

    /**
     * Returns the plain password if one is set, otherwise decodes the encoded one into a new
     * String; returns null when neither is set.
     */
    public String getPassword() {
        if (_password != null) {
            return _password;
        } else if (_oPassword != null) {
            return new String(PasswordUtil.deObfuscatePassword(_oPassword));
        } else {
            return _password;
        }
    }
    /**
     * The value must be non-null because toCharArray is called on it. Clearing the plain field
     * makes getPassword return the newly encoded value rather than an older plain one.
     */
    public void setPassword(String value) {
        _oPassword = PasswordUtil.obfuscatePassword(value.toCharArray());

        // null transient password
        _password = null;
    }

    public String getServerType() {
        return _serverType;
    }
    public void setServerType(String value) {
        _serverType = value;
    }

    public boolean getLocalActiveMode() {
        return _localActiveMode;
    }
    public void setLocalActiveMode(boolean value) {
        _localActiveMode = value;
    }

    public String getSourceDirectory() {
        return _sourceDirectory;
    }
    public void setSourceDirectory(String value) {
        _sourceDirectory = value;
    }

    public String getServerTimeZoneId() {
        return _serverTimeZoneId;
    }
    public void setServerTimeZoneId(String value) {
        _serverTimeZoneId = value;
    }

    public String getServerLanguageLocale() {
        return _serverLanguageLocale;
    }
    public void setServerLanguageLocale(String value) {
        _serverLanguageLocale = value;
    }

    public String getDefaultTimeFormat() {
        return _defaultTimeFormat;
    }
    public void setDefaultTimeFormat(String value) {
        _defaultTimeFormat = value;
    }

    public String getFallbackTimeFormat() {
        return _fallbackTimeFormat;
    }
    public void setFallbackTimeFormat(String value) {
        _fallbackTimeFormat = value;
    }

    public boolean getUseAsciiMode() {
        return _useAsciiMode;
    }
    public void setUseAsciiMode(boolean value) {
        _useAsciiMode = value;
    }

    public boolean getUseProxy() {
        return _useProxy;
    }
    public void setUseProxy(boolean value) {
        _useProxy = value;
    }

    public String getProxyHost() {
        return _proxyHost;
    }
    public void setProxyHost(String value) {
        _proxyHost = value;
    }

    public int getProxyPort() {
        return _proxyPort;
    }
    public void setProxyPort(int value) {
        _proxyPort = value;
    }

    public FtpTarget.FtpProxyType getFtpProxyProtocol() {
        return _proxyType;
    }
    public void setFtpProxyProtocol(FtpTarget.FtpProxyType value) {
        _proxyType = value;
    }

    public String getProxyLogin() {
        return _proxyLogin;
    }
    public void setProxyLogin(String value) {
        _proxyLogin = value;
    }

    /**
     * Same order as getPassword: plain value first, then the decoded encoded value, otherwise
     * null.
     */
    public String getProxyPassword() {
        if (_proxyPassword != null) {
            return _proxyPassword;
        } else if (_oProxyPassword != null) {
            return new String(PasswordUtil.deObfuscatePassword(_oProxyPassword));
        } else {
            return null;
        }
    }
    /**
     * Requires a non-null value, and clears the plain field so getProxyPassword reflects the new
     * value.
     */
    public void setProxyPassword(String value) {
        _oProxyPassword = PasswordUtil.obfuscatePassword(value.toCharArray());

        // null transient password
        _proxyPassword = null;
    }

    public WebServerConfigurationDTO getWebServerConfigurationDto() {
        return _configuration;
    }
    public void setWebServerConfigurationDto(final WebServerConfigurationDTO dto) {
        _configuration = dto;
    }

    public long getDataTimeout() {
        return _dataTimeout;
    }
    public void setDataTimeout(long value) {
        _dataTimeout = value;
    }

    public long getConnectionTimeout() {
        return _connectionTimeout;
    }
    public void setConnectionTimeout(long value) {
        _connectionTimeout = value;
    }

    /**
     * With no explicit setting, a null server type gives true, and so does "UNIX". A type such as
     * "AixHost", lower-cased to "aixhost", contains "aix" and gives false. An explicit setting
     * always overrides this rule.
     */
    public boolean useBlockTransferMode() {
        if (_useBlockTransferMode == null) {
            return (_serverType == null) || !_serverType.toLowerCase(Locale.ENGLISH).contains("aix");  // not used by default for AIX servers
        } else {
            return _useBlockTransferMode;
        }
    }
    public void setUseBlockTransferMode(boolean value) {
        _useBlockTransferMode = value;
    }

    /**
     * Nothing to prepare before saving, because the setters and afterLoad already keep passwords
     * in encoded form.
     */
    @Override
    public void beforeSave() {
    }

    /**
     * Any plain password present after loading is encoded and cleared, so afterwards only the
     * encoded fields hold values.
     */
    @Override
    public void afterLoad() {
        if (_password != null) {
            // transient password => store obfuscated
            _oPassword = PasswordUtil.obfuscatePassword(_password.toCharArray());

            // null transient password
            _password = null;
        }
        if (_proxyPassword != null) {
            // transient password => store obfuscated
            _oProxyPassword = PasswordUtil.obfuscatePassword(_proxyPassword.toCharArray());

            // null transient password
            _proxyPassword = null;
        }
    }


    /**
     * Delegates to the superclass clone and narrows the return type.
     */
    @Override
    public FtpTargetDTO clone() {
        return (FtpTargetDTO) super.clone();
    }
}
