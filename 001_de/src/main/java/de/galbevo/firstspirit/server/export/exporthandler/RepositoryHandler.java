/*
 * Chooses how repository content is exported: snapshot exports go to a SnapshotRepositoryHandler
 * and all others to an ExportRepositoryHandler, both created once per instance of this class. The
 * static helpers provide the entry naming and the stats entry under repository/ for use by those
 * handlers.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.storage.Type;

import java.io.IOException;

/**
 * Transfers the repository content using the snapshot or the export repository handler,
 * depending on the export type.
 */
public class RepositoryHandler implements ExportHandler {

	public static final String ENTRY_PREFIX = "repository/";
	public static final String STATS_FILE = "stats.txt";

	private final ExportRepositoryHandler _exportHandler = new ExportRepositoryHandler();
	private final SnapshotRepositoryHandler _snapshotHandler = new SnapshotRepositoryHandler();

	/**
	 * Delegates to the snapshot or the export repository handler depending on the export type.
	 */
	@Override
	public void transfer(final ProjectExporter projectExporter, final TgzOutputStream tarOutputStream) throws IOException {
		if (projectExporter.getExportParameters().isSnapshot()) {
			_snapshotHandler.transfer(projectExporter, tarOutputStream);
		} else {
			_exportHandler.transfer(projectExporter, tarOutputStream);
		}
	}

	/**
	 * Slashes in the type name become '$', so each type is one directory level; e.g. type a/b, id
	 * 3, revision 9 give repository/a$b/3_9.
	 */
	public static String createEntryName(final Type type, final long id, final long revisionId) {
		return ENTRY_PREFIX + type.toString().replace('/', '$') + '/' + id + '_' + revisionId;
	}

	/**
	 * Writes repository/stats.txt with two lines; e.g. 2 files of 512 bytes in total give files=2
	 * and bytes=512.
	 */
	public static void writeStatsFile(final TgzOutputStream out, final long fileCount, final long byteCount) throws IOException {
		final StringBuilder sb = new StringBuilder();
		sb.append("files=").append(fileCount).append('\n');
		sb.append("bytes=").append(byteCount).append('\n');
		ExportUtil.writeExportEntry(out, ENTRY_PREFIX + STATS_FILE, sb.toString());
	}

}
