/*
 * Builds the Files.txt index of the other global files: a header line, then one line per file with
 * its mime type, internal flag and path name, written through FilesFileInfo.writeSimpleFileInfo.
 * The file's last-modified stamp is the newest stamp among the listed files.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Export/Import info for the other global files. (Files.txt)
 *
 */
public class GlobalFilesInfo extends BufferedFileInfo {

	private final List<GlobalFileInfo> _globalFiles;

	public GlobalFilesInfo(final List<GlobalFileInfo> globalFiles) {
		super("Files.txt", true, getMaxLastModified(globalFiles), "text/plain");
		_globalFiles = globalFiles;
	}

	@SuppressWarnings("javadoc")
	@Override
	public void loadContent(final FileBufferedOutputStream outputStream) throws IOException {
		// The TreeMap sorts the lines by path name. If two infos share a path name, only the later
		// one in the list is kept.
		final SortedMap<String, GlobalFileInfo> files = new TreeMap<String, GlobalFileInfo>();
		for (final GlobalFileInfo i : _globalFiles) {
			files.put(ExportUtil.getPathName(i.getPath(), i.getName()), i);
		}
		Writer osw = null;
		try {
			osw = new OutputStreamWriter(outputStream, "UTF-8");
			osw.write("# mimeType        name");
			osw.write('\n');
			for (final Map.Entry<String, GlobalFileInfo> i : files.entrySet()) {
				final String pathName = i.getKey();
				final GlobalFileInfo info = i.getValue();
				FilesFileInfo.writeSimpleFileInfo(osw,  info.getMimeType(), info.isInternal(), pathName);
			}
		} finally {
			// Closing the writer flushes the encoded characters into the buffer. Without this, the
			// tail of the index could stay in the writer.
			IoUtil.safeClose(osw);
		}
	}

	/**
	 * @param fileSet the global files
	 * @return max lastModified
	 */
	private static long getMaxLastModified(final List<GlobalFileInfo> fileSet) {
		// Starting at -1 makes an empty list yield -1. Stamps 5 and 9 yield 9.
		long lastModified = -1L;
		for (final GlobalFileInfo i : fileSet) {
			lastModified = Math.max(i.getLastModified(), lastModified);
		}
		return lastModified;
	}

}
