/*
 * Writes transfer items out as files in the system temporary directory so they can be dragged as a
 * file list or URI list. The constructor collects each item's name, extension and input stream,
 * then copies every stream into a file of that name and records the files and streams for cleanup.
 * close starts a low-priority daemon thread that waits, closes leftover streams and deletes the
 * files.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the export to file based drag-and-drop (e.g. URIList, FileList).
 *
 * Internal api for easier and more efficient transferdata access.
 * @exclude
 */

public final class FileBasedDragExporter implements DragExporter {

	private final List<File> _tempFiles = new ArrayList<File>();
	/**
	 * Streams are kept so close can later close any that still report unread data.
	 */
	private final List<InputStream> _inputStreams = new ArrayList<InputStream>();
	private static String _tmpdir;

	public FileBasedDragExporter(final List<? extends TransferDataItem<?>> dataItems) {
		Map<String, InputStream> map = createExportMap(dataItems);
		init(map);

	}

	private void init(Map<String, InputStream> map) {
		try {
			// An IOException from the export loop is only logged at debug level. Entries after the
			// failing one are not written, and the failing file is deleted but stays in the list.
			initDragExport(map);
		} catch (IOException e) {
			Logging.logDebug("drag export failed", e, FileBasedDragExporter.class);
		}
	}

	@findbugs.SuppressWarnings("RV_RETURN_VALUE_IGNORED")
	private void initDragExport(final Map<String, InputStream> exportMap) throws IOException {
		for (Map.Entry<String, InputStream> entry : exportMap.entrySet()) {
			// The file name is the map key as it stands, so an existing file of that name in the
			// temp directory is overwritten.
			File tempFile = createTempfile(entry.getKey());
			_tempFiles.add(tempFile);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
			InputStream in = entry.getValue();
			try {
				// A null stream still leaves an empty file, because the output file is opened
				// before this check.
				if (in != null) {
					_inputStreams.add(in);
					IoUtil.copyStream(in, out, true);
				}
			} catch (IOException e) {
				tempFile.delete();
				throw e;
			} catch (RuntimeException e) {
				tempFile.delete();
				throw e;
			} catch (Error e) {
				tempFile.delete();
				throw e;
			} finally {
				// Both streams go to IoUtil.saveClose in every outcome, including a successful
				// copy.
				IoUtil.saveClose(in);
				IoUtil.saveClose(out);
			}
		}
	}

	@Override
	public UriList getUriList() {
		UriList result = new UriList();
		for (File tmpFile : _tempFiles) {
			result.add(tmpFile);
		}
		return result;
	}

	@Override
	public List<File> getFileList() {
		List<File> result = new ArrayList<File>();
		for (File tmpFile : _tempFiles) {
			result.add(tmpFile);
		}
		return result;
	}

	@Override
	public void close() {
		// delete files
		final Runnable delayedDelete = new Runnable() {
			@Override
			public void run() {
				try {
					/*
					 * Max 8 Sec Einlesezeit pro Datei (sollte ausreichend sein),
					 * zur Not müsste man es vielleicht später nochmal versuchen.
					 */
					Thread.sleep(8000L * _tempFiles.size()); // 8 sec per file
					for (InputStream in : _inputStreams) {
						// Only streams that still report available bytes are closed here; others
						// are skipped.
						if (in != null && in.available() > 0) {
							IoUtil.safeClose(in);
						}
					}
					for (File tmpFile : _tempFiles) {
						if (tmpFile.exists()) {
							// Each file that still exists gets a one-second pause before it is
							// deleted.
							Thread.sleep(1000);
							if (!tmpFile.delete()) {
								Logging.logDebug("Deleting temp-file failed. file=" + tmpFile, FileBasedDragExporter.class);
							}
						}
					}
					Thread.currentThread().interrupt();
				} catch (IOException e) {
					// ignored
				} catch (InterruptedException ignore) {
					Thread.currentThread().interrupt();
				}
			}
		};
		// Cleanup runs on a daemon thread at minimum priority, so close returns at once and the
		// thread does not keep the JVM alive.
		final Thread delayedDeleteThread = new Thread(delayedDelete);
		delayedDeleteThread.setName("FileBasedDragExporter - DelayedDeleteThread");
		delayedDeleteThread.setDaemon(true);
		delayedDeleteThread.setPriority(Thread.MIN_PRIORITY);
		delayedDeleteThread.start();
	}

	private Map<String, InputStream> createExportMap(List<? extends TransferDataItem<?>> dataItems) {
		Map<String, InputStream> result = new HashMap<String, InputStream>();
		for (TransferDataItem<?> item : dataItems) {
			try {
				final StringBuilder filename = new StringBuilder();
				filename.append(item.getFilename());
				filename.append(".");
				filename.append(item.getExtension());
				// Keys are name plus '.' plus extension, so two items with the same key leave only
				// the last stream in the map. An item whose stream cannot be fetched is left out.
				result.put(filename.toString(), item.getInputStream());
			} catch (IOException e) {
				Logging.logDebug("couldn't fetch inputStream for (" + item.getFilename() + ")", e,
						FileBasedDragExporter.class);
			}
		}
		return result;
	}

	private static String getTempDir() {
		if (_tmpdir == null) {
			// The temp directory path is resolved once and cached statically with a trailing
			// separator.
			_tmpdir = IoUtil.getTempDir().getAbsolutePath() + File.separatorChar;
		}
		return _tmpdir;
	}

	private File createTempfile(String filename) {
		String tmpDir = getTempDir();
		return new File(tmpDir + filename);
	}
}
