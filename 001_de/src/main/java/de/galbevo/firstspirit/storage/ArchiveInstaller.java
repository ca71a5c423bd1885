/*
 * Restores a project's archived data from one gzip-compressed tar stream read across several
 * files. doInstall walks the tar entries and sends each one by its path. Entries under
 * "repository/" become repository file revisions through transfer. Entries under "database/" go to
 * the content manager as table data. "MinRevision.txt" can lower the project's clean-up minimum
 * revision. The host, project id and repository manager are fixed at construction and shared by
 * every step.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.SplitFileInputStream;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectImporter;
import de.galbevo.or.impl.TableDataListener;
import de.galbevo.storage.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class ArchiveInstaller {
	private static final Class<?> LOGGER = ArchiveInstaller.class;

	private final ManagerHost _host;
	private final long _projectId;
	private final List<File> _archiveFiles;
	private final ServerRepositoryManager _repositoryManager;

	/**
	 * The archive files are opened in list order and passed together to SplitFileInputStream.
	 */
	ArchiveInstaller(final ManagerHost host, final long projectId, final List<File> archiveFiles) {
		_host = host;
		_projectId = projectId;
		_archiveFiles = archiveFiles;
		_repositoryManager = host.getManager(ServerRepositoryManager.class);
	}

	/**
	 * The returned pair holds the file count first and the byte count second. Only repository
	 * entries add to the byte count.
	 */
	public Pair<Long, Long> doInstall() throws IOException {
		long byteCount = 0;
		long fileCount = 0;

		TarArchiveInputStream in = null;
		try {
			final List<InputStream> inputStreams = new ArrayList<>(_archiveFiles.size());
			for (File file : _archiveFiles) {
				inputStreams.add(new FileInputStream(file));
			}

			in = new TarArchiveInputStream(
				new GZIPInputStream(
					new SplitFileInputStream(inputStreams)));

			while (true) {
				// Reading from the tar stream yields only the current entry's bytes, so each
				// handler consumes at most one entry before the loop moves on.
				final TarArchiveEntry entry = in.getNextTarEntry();
				if (entry == null) {
					break;
				}
				final String name = ExportUtil.getTarEntryName(entry);
				if (name.startsWith("repository/")) {
					byteCount += transfer(name, new ProjectImporter.NonCloser(in));
					// Each repository entry counts as one file, while a database entry adds the
					// row total that its listener reports.
					fileCount++;
				} else if (name.startsWith("database/")) {
					fileCount += contentTransfer(name, new ProjectImporter.NonCloser(in));
				} else if (name.equals("MinRevision.txt")) {
					final ProjectManager projectManager = _host.getManager(ProjectManager.class);
					final Map<String, String> properties = (Map<String, String>)projectManager.getProperty(_projectId, "ProjectCleanUp");
					// The archive value is read only when the project already has a clean-up
					// minimum, and the smaller of the two is kept. For example, current 500 and
					// archive 300 store 300. Without an existing property the entry is skipped.
					if (properties != null && properties.containsKey("CleanUpMinRevision")) {
						final long currentMinRevision = Long.parseLong(properties.get("CleanUpMinRevision"));
						final long archiveMinRevision = Long.parseLong(ExportUtil.readInputStream(in, "UTF-8"));
						properties.put("CleanUpMinRevision", String.valueOf(Math.min(currentMinRevision, archiveMinRevision)));
						projectManager.setProperty(_projectId, -1L, "ProjectCleanUp", properties);
					}
				}
			}
		} finally {
			if (in != null) {
				// Closing the tar stream also closes the gzip stream it wraps.
				in.close();
			}
		}

		return Pair.create(fileCount, byteCount);
	}

	/**
	 * The text after "database/" must be a numeric schema id, so "database/12" gives 12. A parse
	 * error or IOException is logged and 0 is returned, so the rest of the archive still installs.
	 */
	private long contentTransfer(final String entryName, final ProjectImporter.NonCloser nonCloser) {
		final String name = entryName.substring("database/".length());
		try {
			final long schemeId = Long.parseLong(name);
			final ContentArchiveListener listener = new ContentArchiveListener();
			_host.getManager(ContentManager.class).installContentData(_projectId, schemeId, listener, nonCloser, false);
			return listener.getFileCount();
		} catch (final NumberFormatException e) {
			Logging.logError("error parsing entry name '" + entryName + "' to scheme id" + e, e, LOGGER);
		} catch (final IOException e) {
			Logging.logError("error importing archive data for schema '" + entryName + '\'' + e, e, LOGGER);
		}
		return 0;
	}

	/**
	 * Counts imported rows by adding every total reported through setTotalRows. It returns false
	 * for timestamp and task-id listening and does nothing with those values.
	 */
	private static class ContentArchiveListener implements TableDataListener {
		long _count;

		public void setCurrentTable(final String tableName) {
			Logging.logInfo("importing archive data for table '" + tableName + '\'', LOGGER);
		}

		@Override
		public void setTotalRows(final int totalRows) {
			Logging.logInfo(totalRows + " archive data rows imported", LOGGER);
			_count += totalRows;
		}

		public void setCurrentRow(final int curRow) {
			// ignore this one
		}

		@Override
		public boolean listenToTimeStamps() {
			return false;
		}

		@Override
		public void addTimeStamp(final long timeStamp) {
			// don't need this here (just creating new files)
		}

		@Override
		public boolean listenToTaskIds() {
			return false;
		}

		@Override
		public void addTaskId(final long taskId) {
			// don't need this here (just creating new files)
		}

		@Override
		public void logError(final Throwable e) {
		}

		public long getFileCount() {
			return _count;
		}
	}

	/**
	 * Entry names have the form "repository/<type>/<id>_<revision>", where '$' in the type stands
	 * for '/'. For example, "repository/a$b/42_7" gives type "a/b", id 42 and revision 7. A name
	 * with no '/' or no '_' only logs a warning and returns 0.
	 */
	public long transfer(final String entryName, final InputStream inputStream) throws IOException {
		long byteCount = 0;

		// parse artifact info from entry name:
		String name = entryName.substring("repository/".length());

		int index = name.lastIndexOf('/');
		if (index == -1) {
			Logging.logWarning("Unknown entry name: " + entryName, LOGGER);
		} else {
			final Type type = Type.createType(name.substring(0, index).replace('$', '/'));
			name = name.substring(index + 1);

			index = name.indexOf('_');
			if (index == -1) {
				Logging.logWarning("Unknown entry name: " + entryName, LOGGER);
			} else {
				final long id = Long.parseLong(name.substring(0, index));
				final long revisionId = Long.parseLong(name.substring(index+1));

				try {
					// transfer stream to cache file first; necessary for setContent:
					final FileBufferedOutputStream buffer = new FileBufferedOutputStream();
					// The whole entry is buffered first so that its length is known before
					// setContent, which takes the length and a stream limited to it.
					byteCount += FileUtilities.copyStream(inputStream, buffer);

					// get/create revision info object
					de.galbevo.storage.RevisionImpl revision;
					try {
						revision = _repositoryManager.getRevision(_projectId, revisionId).getStorageRevision();
					} catch (final IllegalArgumentException iae) {
						revision = new de.galbevo.storage.RevisionImpl(revisionId, -1L, null, null, de.galbevo.storage.Revision.State.COMMITTED);
					}

					// create file revision entry (without commit):
					final de.galbevo.storage.File file = _repositoryManager.getCreateFile(_projectId, revision, type, id);

					// now set content!
					_repositoryManager.setContent(_projectId, file, buffer.getLength(), new FixedLengthInputStream(buffer.getLength(), buffer.getInputStream()));
				} catch (final IOException e) {
					// A failed file is logged and the install goes on. Bytes already copied into
					// the buffer stay counted even if a later step fails.
					Logging.logError("Error importing repository file - " + e, e, LOGGER);
				}
			}
		}

		return byteCount;
	}

}
