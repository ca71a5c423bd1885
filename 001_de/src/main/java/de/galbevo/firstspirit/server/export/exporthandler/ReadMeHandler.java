/*
 * Builds a small text entry named read.me that records when and from where the export came, and
 * writes it to the archive. It starts with the export time in Date's default string form and the
 * product version. Key=value lines follow for the formatted time, the server version, and the
 * project name and id, and at most one flag line marks a snapshot, incremental or differential
 * export.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.VersionManager;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Transfers a read.me to the Export and shows, from where the export originates.
 *
 */
public class ReadMeHandler implements ExportHandler {

	@Override
	public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException {
		exporter.setStatus("Writing read.me", true);

		final StringBuilder sb = new StringBuilder();

		// The timestamp is the export's maximum revision time, not the current clock, so it names
		// the state the export captures.
		final Date exportStartDate = new Date(exporter.getExportParameters().getMaxRevisionTime());
		sb.append(exportStartDate).append('\n');
		sb.append("exported with version ").append(VersionManager.getVersionWithRevision()).append('\n');

		// Formatting uses the default time zone; e.g. time 0 in a UTC zone prints as 1970-01-01
		// 00:00:00.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sb.append("ExportDate").append('=').append(dateFormat.format(exportStartDate)).append('\n');
		sb.append("ExportVersion").append('=').append(exporter.getManager(ServerManager.class).getServerVersionString()).append('\n');
		sb.append("ProjectName").append('=').append(exporter.getExportParameters().getProjectName()).append('\n');
		sb.append("ProjectId").append('=').append(exporter.getExportParameters().getProjectId()).append('\n');

		// Snapshot takes precedence over the partial flags. A partial export whose backup type is
		// neither incremental nor differential gets no flag line, and neither does an export that
		// is neither partial nor a snapshot.
		if (exporter.getExportParameters().isSnapshot()) {
			sb.append("Snapshot").append('=').append('1').append('\n');
		} else if (exporter.getExportParameters().isPartialExport()) {
			if (BackupType.INCREMENTAL.equals(exporter.getExportParameters().getBackupType())) {
				sb.append("Incremental").append('=').append('1').append('\n');
			} else if (BackupType.DIFFERENTIAL.equals(exporter.getExportParameters().getBackupType())) {
				sb.append("Differential").append('=').append('1').append('\n');
			}
		}

		ExportUtil.writeExportEntry(out, "read.me", sb.toString());
	}

}
