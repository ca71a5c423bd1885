package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.nexport.BaseSyncContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileSystem;
import de.galbevo.firstspirit.store.access.nexport.SyncLoggingContext;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Exports the info about the files.
 *
 */
public class FilesInfoExporter {
	
	/**
	 * @param format The base context
	 * @return The name of the export file
	 */
	public static String getName(final BaseSyncContext format) {
		// The name embeds the server project identifier, so projects sharing one target directory
		// each get their own files list.
		return "Files_" + format.getServerProjectIdentifier() + ".txt";
	}

	/**
	 * @param context Context.
	 * @param fileSystem The target file system
	 * @return true if the file was written, false if the written version did not differ from an existing version.
	 * @throws IOException if the file could not be written
	 */
	public static boolean exportFilesInfos(final BaseSyncContext context, final FileSystem<?> fileSystem) throws IOException {
		final String logFileName = getName(context);
		final FileHandle dir;
		// An export file system marks this as an export; any other file system is treated as the
		// import side, which only changes the logged operation and how the directory is obtained.
		if (fileSystem instanceof ExportFileSystem) {
			SyncLoggingContext.get().setCurrentOperation(SyncLoggingContext.Operation.EXPORT_META_FILES, logFileName);
			dir = ((ExportFileSystem) fileSystem).obtainTarget(".FirstSpirit" + FileSystem.SEPARATOR_CHAR);
		} else {
			SyncLoggingContext.get().setCurrentOperation(SyncLoggingContext.Operation.IMPORT_META_FILES, logFileName);
			dir = fileSystem.obtain(".FirstSpirit" + FileSystem.SEPARATOR_CHAR);
		}
		// With no obtainable directory nothing is written and false is returned.
		if (dir != null) {
			if (!dir.exists()) {
				dir.mkDirs();
			}
			final FileBufferedOutputStream buffer = new FileBufferedOutputStream();
			// Content is built completely in memory first, so it can be compared before the
			// existing file is touched.
			writeContent(context, buffer);
			final FileHandle file = dir.getChild(logFileName);
			// Rewriting is skipped when size and crc match, so an unchanged export leaves the file
			// and its timestamp alone.
			if (!sameContent(file, buffer)) {
				return ImportInfoExporter.writeBackFile(buffer, file);
			}
		}
		return false;
	}

	/**
	 * Compares an existing file with the buffered content by size and crc.
	 *
	 * @param file the existing file
	 * @param buffer the new content
	 * @return true if the file exists and has the same size and crc as the buffer
	 * @throws IOException if the file could not be read
	 */
	private static boolean sameContent(final FileHandle file, final FileBufferedOutputStream buffer) throws IOException {
		// A missing file, one without a crc or one of different length can never count as equal,
		// so the cheap checks run before the crc is read.
		if (!file.exists() || !file.hasCrc() || (file.getSize() != buffer.getLength())) {
			return false;
		}
		// most likely equal (up to the very changing info)
		return (file.getCrc() == buffer.getCrc());
	}

	/**
	 * @param context sync context
	 * @param buffer buffer
	 * @throws IOException if the content could not be written
	 */
	private static void writeContent(final BaseSyncContext context, final FileBufferedOutputStream buffer) throws IOException {
		Writer outputstream = null;
		try {
			outputstream = new OutputStreamWriter(buffer, "UTF-8");
			// Order is element infos, then entity infos, then global infos; changing it changes
			// the bytes and defeats the sameContent comparison on the next run.
			for (ElementSourceInfo i : context.getElementSourceInfos()) {
				i.exportFileInfos(outputstream);
			}
			for (ElementSourceInfo i : context.getEntitySourceInfos()) {
				i.exportFileInfos(outputstream);
			}
			for (GlobalExportSourceInfo i : context.getGlobalSourceInfos()) {
				i.exportFileInfos(outputstream);
			}
		} finally {
			// Closing the writer flushes its encoder into the buffer; without it the buffer could
			// miss trailing characters before its length and crc are read.
			IoUtil.safeClose(outputstream);
		}
	}
	
}
