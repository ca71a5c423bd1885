package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.Serializable;

/**
 * Information about the newly created client connection, which caused the current invocation.
 */
public class CallerInfo implements Serializable {

    private final static long serialVersionUID = 1L;

    private final WebAppType  _webAppType;

    private final String      _webServerFingerprint;

    public CallerInfo(final WebAppType webAppType, final String webServerFingerprint) {
        this._webAppType = webAppType;
        this._webServerFingerprint = webServerFingerprint;
    }

    /**
     * Returns the type of the web application to which a client connected.
     *
     * @return web application type
     */
    public WebAppType getWebAppType() {
        return _webAppType;
    }

    /**
     * Returns the fingerprint of the WebServer instance to which a client connected
     *
     * @return WebServer fingerprint
     */
    public String getWebServerFingerprint() {
        return _webServerFingerprint;
    }

    public boolean isPreviewServer() {
        // A null web app type counts as not a preview server. Both the PREVIEW and WEBEDIT scopes
        // count as preview.
        return _webAppType != null && (_webAppType.getWebScope() == WebEnvironment.WebScope.PREVIEW || _webAppType.getWebScope() == WebEnvironment.WebScope.WEBEDIT);
    }

}
