/*
 * Base of the repository cleaners, run as Runnable. A subclass deletes files through deleteFile,
 * which queues each affected revision. It then calls cleanUpRevisions to remove a revision's own
 * revision and meta files once its metadata lists no other existing file. Counts of processed
 * files, deleted files and bytes, and missing metadata files are shown over JMX by the inner
 * Manager bean. The bean is named after the subclass's logger class. All repository calls use
 * project id 0.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataPersistence;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

public abstract class AbstractServerRepositoryCleaner implements Runnable {

	/**
	 * With a logger class FooCleaner, the JMX name becomes
	 * "de.galbevo.firstspirit.manager:type=FooCleaner".
	 */
	static final String JMX_PREFIX = "de.galbevo.firstspirit.manager:type=";

	private final ServerRepositoryCleanerHost _host;
	private final ServerRepositoryManager _repositoryManager;
	/**
	 * A TreeSet, so each queued revision is cleaned once, in ascending order.
	 */
	private final SortedSet<Long> _cleanUpRevisions;

	private long _startTime;
	private long _processedFiles;
	private long _deletedFiles;
	private long _deletedBytes;
	private long _missingMetaFiles;

	AbstractServerRepositoryCleaner(final ServerRepositoryCleanerHost host) {
		_host = host;
		_repositoryManager = host.getManager(ServerRepositoryManager.class);
		_cleanUpRevisions = new TreeSet<>();
		// Stays -1 until touchStartTime is called; getStartTime would then format one millisecond
		// before the epoch.
		_startTime = -1;
		_processedFiles = 0;
		_deletedFiles = 0;
		_deletedBytes = 0;
		_missingMetaFiles = 0;
	}

	abstract Class<?> getLogger();

	String getJmxName() {
		return JMX_PREFIX + getLogger().getSimpleName();
	}

	ServerRepositoryCleanerHost getHost() {
		return _host;
	}

	ServerRepositoryManager getRepositoryManager() {
		return _repositoryManager;
	}

	void touchStartTime() {
		_startTime = System.currentTimeMillis();
	}

	void incrementProcessedFiles() {
		_processedFiles++;
	}

	/**
	 * A second registration under the same name only logs a warning, as happens when two cleaners
	 * share a logger class.
	 */
	public void registerMBean() {
		try {
			ManagementFactory.getPlatformMBeanServer().
					registerMBean(new DocumentedMBean(new Manager(), ManagerMBean.class), new ObjectName(getJmxName()));
		} catch (InstanceAlreadyExistsException e) {
			Logging.logWarning("MBean already registered: " + e.getMessage(), getLogger());
		} catch (Exception e) {
			Logging.logWarning("Couldn't register MBean - " + e, getLogger());
		}
	}

	public void deregisterMBean() {
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(getJmxName()));
		} catch (Exception e) {
			Logging.logWarning("Couldn't unregister MBean - " + e, getLogger());
		}
	}

	void addCleanUpRevision(final long revisionId) {
		_cleanUpRevisions.add(revisionId);
	}

	void cleanUpRevisions() throws IOException {
		// The set is not emptied here, so calling this again goes over the same revisions again.
		for (Long revisionId : _cleanUpRevisions) {
			cleanUpRevision(revisionId);
		}
	}

	void deleteFile(final FileHandle handle) {
		try {
			// The file is looked up again; if it is no longer there, nothing is deleted or
			// counted.
			File file = _repositoryManager.getFile(0, handle.getRevisionId(), handle.getType(), handle.getId());
			if (file != null) {
				_repositoryManager.deleteFile(0, file);

				_deletedFiles++;
				// The byte count comes from the handle's size, not from the repository.
				_deletedBytes += handle.getSize();

				// Queues the deleted file's revision so cleanUpRevisions can later check whether
				// only its own files remain.
				addCleanUpRevision(file.getRevisionId());
			}
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			Logging.logError("Error deleting file - " + e, e, getLogger());
		}
	}

	private void cleanUpRevision(long revisionId) throws IOException {
		// An IOException from this call is not caught, so it ends cleanUpRevisions and skips the
		// revisions still queued.
		final InputStream metaFile = _repositoryManager.getContentStream(0, revisionId, Types.REVISION_META, 1);
		if (metaFile != null) {
			try {
				final RevisionImpl revision = _repositoryManager.getRevision(0, revisionId);
				final RevisionMetaDataImpl metaData = RevisionMetaDataPersistence.loadMetaData(metaFile, revision.getStorageRevision());
				if (metaData != null) {
					Set<File> files = new HashSet<>();
					for (File f : metaData.getFiles()) {
						// Listed files that no longer exist are skipped. Any existing file of
						// another type empties the set and stops the loop, so the revision is
						// kept. Example: revision, meta and an already deleted page file leave
						// only revision and meta, and both are removed.
						File file = _repositoryManager.getFile(0, f.getRevisionId(), f.getType(), f.getId());
						if (file != null) {
							if (Types.REVISION.equals(file.getType()) || Types.REVISION_META.equals(file.getType())) {
								files.add(file);
							} else {
								files.clear();
								break;
							}
						}
					}

					if (!files.isEmpty()) {
						// only revision and revision meta files are left, so the revision itself can be removed
						for (File file : files) {
							try {
								// The length is read before deletion so it can still be added to
								// the byte count.
								long length = _repositoryManager.getLength(0, file);

								_repositoryManager.deleteFile(0, file);

								_deletedFiles++;
								_deletedBytes += length;
							} catch (FileNotFoundException e) {
								// ignore
							}
						}
					}
				}
			} catch (IOException e) {
				// A read or metadata error skips only this revision, and the stream is still
				// closed below.
				Logging.logError("Error reading revision " + revisionId + " files - " + e, e, getLogger());
			} finally {
				IoUtil.safeClose(metaFile);
			}
		} else {
			Logging.logInfo("Missing revision metadata file for revision " + revisionId, getLogger());
			_missingMetaFiles++;
		}
	}

	/// INNER CLASSES ///

	public interface ManagerMBean {

		@ApiDoc(comment = "Number of deleted files", since = "4.1")
		long getDeletedFiles();

		@ApiDoc(comment = "Number of deleted bytes", since = "4.1")
		long getDeletedBytes();

		@ApiDoc(comment = "Number of missing revision metadata files", since = "4.1")
		long getMissingMetaFiles();

		@ApiDoc(comment = "The cleanup start time", since = "4.1")
		String getStartTime();

		@ApiDoc(comment = "The number of processed files", since = "4.1")
		long getProcessedFiles();
	}

	/**
	 * An inner instance class, so its getters read the enclosing cleaner's counters live.
	 */
	public class Manager implements ManagerMBean {

		@Override
		public long getProcessedFiles() {
			return _processedFiles;
		}

		@Override
		public long getDeletedFiles() {
			return _deletedFiles;
		}

		@Override
		public long getDeletedBytes() {
			return _deletedBytes;
		}

		@Override
		public long getMissingMetaFiles() {
			return _missingMetaFiles;
		}

		@Override
		public String getStartTime() {
			return new Date(_startTime).toString();
		}
	}
}
