/*
 * Exports every repository file of the project custom properties type for the current project into
 * the archive under properties/. transfer hands a listener to the repository manager's file
 * iteration. The listener is called once per file: it reads that revision's content, spools it
 * into a temporary file buffer so its size is known, and then writes a tar entry of that size.
 * nextFile either returns true, so the iteration continues, or throws.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.export.ExportAbortedException;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;

/**
 * Transfers the project specific content of the repository to the export.
 *
 */
public class PropertiesHandler implements ExportHandler {

	public static final String ENTRY_PREFIX = "properties/";

	@Override
	public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException {
		exporter.setStatus("Exporting project properties", true);

		final ServerRepositoryManager repMgr = (ServerRepositoryManager) exporter.getManager("RepositoryManager");
		final ExportFileListener listener = new ExportFileListener(repMgr, exporter, out);
		repMgr.iterateFiles(0L, exporter.getProject().getID(), Types.PROJECT_CUSTOM_PROPERTIES, listener);

		exporter.log("Project properties exported");
	}

	private static class ExportFileListener implements FileListener {
		private final ServerRepositoryManager _repMgr;
		private final ProjectExporter _exporter;
		private final TgzOutputStream _out;
		/**
		 * One buffer is reused for every file and reset before each copy, so this listener holds
		 * state across the files of one iteration.
		 */
		private FileBufferedOutputStream _buffer;

		private ExportFileListener(final ServerRepositoryManager repMgr, final ProjectExporter exporter, final TgzOutputStream out) {
			_repMgr = repMgr;
			_exporter = exporter;
			_out = out;
			_buffer = new FileBufferedOutputStream();
		}

		@Override
		public boolean nextFile(File file) throws IOException {
			// Checking the interrupt flag on each file lets a cancelled export stop between files;
			// the exception leaves iterateFiles and transfer.
			if (Thread.currentThread().isInterrupted()) {
				throw new ExportAbortedException("Project properties export interrupted");
			}

			final Type type = file.getType();
			final long id = file.getId();
			final long revisionId = file.getRevisionId();
			// Slashes in the type name become '$', so the type stays a single path segment; e.g.
			// type a/b, id 12, revision 7 gives properties/a$b/12_7.
			final String entryName = ENTRY_PREFIX + type.toString().replace('/', '$') + '/' + id + '_' + revisionId;

			_exporter.setStatus("Exporting repository file " + entryName, false);
			_buffer.reset(); // to avoid memory problems, buffer the content in a temporary file

			InputStream in = _repMgr.getContentStream(0L, revisionId, type, id);

			if (in != null) {
				try {
					_buffer.reset();
					IoUtil.copyStream(in, _buffer);
					// The tar header needs the entry length before the data, which is why the
					// content is copied completely into the buffer first.
					_out.putNextEntry(entryName, _buffer.size());
					_buffer.writeBack(_out);
				} finally {
					// The content stream is closed even when the copy or the entry write fails.
					IoUtil.saveClose(in);
				}
			}

			return true;
		}

	}
}
