package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.IOException;

/**
 * Interface for handlers for export of certain object types of a project.
 */
public interface ExportHandler {

    /**
     * Export handlers export data to a specified output stream.
     * The {@link ProjectExporter} instance that is exported
     * provides access to all the parts that may be needed for export.
     *
     * @param exporter the ProjectExporter instance
     * @param tgzOut   the tgz file output stream
     * @throws IOException if IO errors occur during the export
     */
    void transfer(ProjectExporter exporter, TgzOutputStream tgzOut) throws IOException;

}
