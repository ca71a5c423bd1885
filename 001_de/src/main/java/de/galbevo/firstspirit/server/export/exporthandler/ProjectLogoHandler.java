/*
 * Copies the project's logo, when one is stored, into the archive as a single entry named logo
 * plus its file extension; a project without a logo adds nothing.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Transfers the project logo to the export.
 *
 */
public class ProjectLogoHandler implements ExportHandler {

	@Override
	public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException {
		ProjectManager projectManager = exporter.getProjectManager();
		// A null stream means no logo is stored, and the whole step is skipped.
		InputStream in = projectManager.getProjectLogo(exporter.getProject().getID());

		if (in != null) {
			String extension = projectManager.getProjectLogoExtension(exporter.getProject().getID());
			// A leading dot is dropped, so both ".png" and "png" give the entry name logo.png
			// rather than logo..png.
			if (extension.startsWith(".")) {
				extension = extension.substring(1);
			}
			String entryName = "logo." + extension;

			exporter.setStatus("Writing " + entryName, true);
			ExportUtil.writeExportEntry(out, entryName, in);
			in.close();
		}
	}
}
