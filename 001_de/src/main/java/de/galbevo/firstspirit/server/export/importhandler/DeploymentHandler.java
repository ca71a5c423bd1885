/*
 * Claims the deployment_list.xml entry but does nothing with it in either phase, so the entry is
 * accepted and then ignored.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;

import java.io.InputStream;

/**
 * <p>The import handler for the deployment_list.xml file.</p>
 */
public class DeploymentHandler
    implements ImportEntryHandler {

    public boolean accept(final String entryName) {
        // Only that exact name matches; a longer path ending in it does not.
        return entryName.equals("deployment_list.xml");
    }

    public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
        // do nothing
    }

    public void transfer(final ImportContext context, String entryName, final StreamContent streamContent) {
        // do nothing
    }

}
