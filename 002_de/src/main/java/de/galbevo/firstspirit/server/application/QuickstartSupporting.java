package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.admin.Quickstart;

/**
 * Implemented by applications that can be launched through a quickstart.
 */
public interface QuickstartSupporting {
    /**
     * Liefert die URL über die eine Applikation per Quickstart gestartet werden kann.
     *
     * @param quickstart the quickstart targeted for the application.
     *
     * @return the URL or null, if the application cannot be started with quickstart {@code quickstart}
     */
    String getUrl(Quickstart quickstart);
}
