package de.galbevo.firstspirit.common.update;

import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.IOException;

/**
 * Creates an UpdatePerformer object, if desired.
 */
public interface UpdatePerformerFactory {

    /**
     * Creates an UpdatePerformer object, if desired.
     *
     * @param host An object to retrieve information about the host system.
     * @param contextPath The context directory of the runtime.
     * @param relativePath The path from the runtime's context directory to the file to update.
     * @return the created performer-object or <code>null</code>.
     * @throws MustNotUpdateException If no other update performer factory must check the conditions for updating this file.
     * @throws NumberFormatException If an update is desired but the version-file cannot be read.
     * @throws IOException If an update is desired but the version-file cannot be read
     */
    UpdatePerformer createPerformer(final ManagerProvider host, final String contextPath, final String relativePath) 
                                throws MustNotUpdateException, NumberFormatException, IOException;
}
