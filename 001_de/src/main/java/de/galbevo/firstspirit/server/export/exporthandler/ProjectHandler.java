/*
 * Writes the project object, serialized as XML, to the project.xml entry of the export archive,
 * after reporting the step in the status.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.IOException;

/**
 * The export handler that exports the project data to the export archive.
 */
public class ProjectHandler implements ExportHandler {

    @Override
    public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException {
        exporter.setStatus("Writing project.xml", true);
        ExportUtil.writeExportEntry(out, "project.xml", XmlSerializer.toXml(exporter.getProject()));
    }

}
