/*
 * Recognizes web.xml files inside a WEB-INF directory and returns a performer that writes the
 * server's HOST and SOCKET_PORT properties into them. Any other path yields null, so
 * UpdateProvider moves on to its next registered factory.
 */
package de.galbevo.firstspirit.common.update;

import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.File;
import java.io.IOException;

/**
 * Creates an UpdatePerformer for WEB-INF/web.xml files that adjusts the host and port values.
 */
public class WebUpdateFactory extends AbstractUpdateFactory {

    @Override
    public UpdatePerformer createPerformer(final ManagerProvider host, final String contextPath, final String relativePath)
                                throws MustNotUpdateException, NumberFormatException, IOException {
        // UpdateProvider passes paths with '/' separators, and the leading slash means a bare
        // "WEB-INF/web.xml" with no directory before it does not match.
        if (relativePath.endsWith("/WEB-INF/web.xml")) {
            final ServerManager serverMgr = host.getManager(ServerManager.class);
            final String hostName = serverMgr.getProperty("HOST");
            final String socketPort = serverMgr.getProperty("SOCKET_PORT");
            return new AdjustHostAndPortInWebXml(hostName, socketPort, new File(contextPath, relativePath));
        }
        return null;
    }
}
