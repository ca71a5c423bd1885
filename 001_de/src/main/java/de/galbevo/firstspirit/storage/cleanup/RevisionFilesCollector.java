/*
 * Runs one cleanup pass over a project's historical revision files and reports the deleted bytes,
 * the deleted file count and whether the pass was interrupted. cleanUp registers a JMX bean
 * (Manager) and the RevisionCleaner's own bean. It then takes one of two paths: it walks revision
 * ids one by one through RevisionCleaner.cleanUpRevision, or it iterates every repository file
 * with FullFileListener and hands the collected revision-to-files map to
 * RevisionCleaner.deleteRevisionFiles. cleanUp and the listener write _projectId, _lastRevisionId,
 * _lastFile and _filesProcessed, and Manager reads them for monitoring. Both beans are
 * unregistered in a finally block, whichever path ran.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

/**
 * CleanUpTask implementation for cleaning up historical revision files.
 * It either does a full iteration of all repository files, or
 * only iterates the revision metadata files.
 */
public class RevisionFilesCollector extends CleanUpTask<RevisionTaskParameters>
{
	private static final Class<?> LOGGER = RevisionFilesCollector.class;
	/**
	 * Context variable holding, as a String, the last revision id cleaned in metadata mode; it
	 * lets an interrupted run resume and is removed after a run that completes.
	 */
	private static final String LAST_CLEANED_ID = "LastRevisionCleanerId";
	private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=RevisionFilesCollector";

	/**
	 * Set at the start of cleanUp, before the listener or the bean is created, because both read
	 * it.
	 */
	private CleanUpContext _context = null;

	private long _projectId = 0;
	/**
	 * _filesProcessed and _lastFile are only updated by FullFileListener, so in metadata mode the
	 * bean reports 0 and null for them.
	 */
	private long _filesProcessed = 0;
	private File _lastFile = null;
	/**
	 * Updated per cleaned revision in metadata mode and per added internal file in full mode; read
	 * by Manager.getLastRevision.
	 */
	private long _lastRevisionId = 0;


	/**
	 * Constructor
	 * @param parameters Task parameters
	 */
	public RevisionFilesCollector(final RevisionTaskParameters parameters)
	{
		super(parameters);
	}

	@Override
	public CleanUpTaskResult cleanUp(final CleanUpContext context) throws IOException
	{
		_context = context;
		_projectId = context.getCleanUpParameters().getProjectId();

		final ServerRepositoryManager repositoryManager = context.getManagerProvider().getManager(ServerRepositoryManager.class);
		final RevisionCleaner cleaner = new RevisionCleaner(context);

		// Despite the name, this is the id of the context's minimum revision; both modes only
		// touch revisions strictly below it.
		final long maxRevisonId = context.getMinRevision().getId();

		boolean interrupted = false;

		try
		{
			// The project id is part of the bean name, so runs for different projects register
			// distinct beans; a registration failure is only logged and the cleanup still runs.
			final ObjectName name = new ObjectName(JMX_NAME + ",name=project_" + _projectId);
			final Manager mbean = new Manager();
			ManagementFactory.getPlatformMBeanServer().registerMBean(new DocumentedMBean(mbean, ManagerMBean.class), name);
		}
		catch (final javax.management.InstanceAlreadyExistsException ex)
		{
			Logging.logError("MBean already registerd: " + ex.getMessage(), LOGGER);
		}
		catch (final java.lang.Exception ex)
		{
			Logging.logError("Couldn't register MBean!", ex, LOGGER);
		}
		cleaner.registerMBean();

		try
		{
			if (!getTaskParameters().doFullIteration())
			{
				// only process revision meta files
				long revisionId = 1;
				// Resumes after the last revision an interrupted run recorded: a stored "41" makes
				// the loop start at 42, otherwise it starts at 1.
				if (context.getVariable(LAST_CLEANED_ID) != null)
				{
					revisionId = Long.parseLong((String) context.getVariable(LAST_CLEANED_ID)) + 1;
				}

				Logging.logInfo("starting revision metadata iteration, startRevision=" + revisionId + ", maxRevision=" + maxRevisonId, LOGGER);

				final long throttleTime = _context.getCleanUpParameters().getThrottleTime();

				while (revisionId < maxRevisonId)
				{
					cleaner.cleanUpRevision(revisionId);

					// Recorded after each revision and before the interrupt check, so a stop here
					// still counts this revision as done and the next run continues with the
					// following id.
					context.setVariable(LAST_CLEANED_ID, String.valueOf(revisionId));
					_lastRevisionId = revisionId;

					if (throttleTime > 0)
					{
						// With throttling on, the loop pauses once every 100 revision ids (100,
						// 200, ...), not after every revision.
						if (revisionId % 100 == 0)
						{
							try
							{
								Thread.sleep(throttleTime);
							}
							catch (final InterruptedException ex)
							{
								// Restoring the interrupt flag lets the check just below end the
								// loop.
								Thread.currentThread().interrupt();
							}
						}
					}

					if (context.checkInterrupted() || Thread.currentThread().isInterrupted())
					{
						Logging.logInfo("revision metadata iteration interrupted, lastRevision=" + revisionId, LOGGER);
						interrupted = true;
						break;
					}
					revisionId++;
				}
			}
			else
			{
				// iterate all files and delete revisions below maxRevision which only contain internal files
				try
				{
					Logging.logInfo("starting full repository iteration", LOGGER);

					final FullFileListener listener = new FullFileListener(repositoryManager, _projectId, maxRevisonId);
					// The whole iteration finishes before anything is deleted; if the listener
					// throws InterruptedIOException, deleteRevisionFiles is skipped and this mode
					// removes nothing.
					repositoryManager.iterateAllFiles(_projectId, null, listener);
					cleaner.deleteRevisionFiles(listener.getRevisionFiles());
				}
				catch (final InterruptedIOException ex)
				{
					interrupted = true;
				}
			}
		}
		finally
		{
			// Both beans are removed even when the iteration throws, so a later run for the same
			// project can register under the same name again.
			cleaner.deregisterMBean();

			try
			{
				final ObjectName name = new ObjectName(JMX_NAME + ",name=project_" + _projectId);
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
			}
			catch (final java.lang.Exception ex)
			{
				Logging.logError("Couldn't unregister MBean!", ex, LOGGER);
			}
		}

		if (cleaner.getMissingMetaFiles() > 0)
		{
			Logging.logInfo(cleaner.getMissingMetaFiles() + " missing revision metadata files", LOGGER);
		}

		CleanUpTaskResult result;
		result = new CleanUpTaskResult();
		result.setByteCount(cleaner.getDeletedBytes());
		result.setEntryCount(cleaner.getDeletedFiles());
		result.setInterruped(interrupted);

		// Only a completed run clears the resume point, so the next metadata pass starts again at
		// revision 1.
		if (!interrupted)
		{
			context.removeVariable(LAST_CLEANED_ID);
		}

		return result;
	}

	/**
	 * A file counts as internal if its type is internal or its id is one of File.ALL_FIXED_IDS.
	 */
	private static boolean isInternalFile(final File file)
	{
		return Types.isInternal(file.getType()) || File.ALL_FIXED_IDS.contains(file.getId());
	}


	/**
	 * Collects the internal file handles of each revision below the limit and drops any revision
	 * in which a non-internal file appears, so the final map holds only revisions whose seen files
	 * were all internal.
	 */
	private class FullFileListener implements FileListener
	{
		private final ServerRepositoryManager _repositoryManager;
		private final long _projectId;
		private final long _maxRevision;
		private final Map<Long, Set<FileHandle>> _revisionFiles;
		/**
		 * Revisions already known to contain a data file; once a revision is listed here, later
		 * files of that revision are ignored, so it can never be re-added.
		 */
		private final Set<Long> _dataRevisions;
		private final long _throttleTime;

		private FullFileListener(final ServerRepositoryManager repositoryManager, final long projectId, final long maxRevision)
		{
			_repositoryManager = repositoryManager;
			_projectId = projectId;
			_maxRevision = maxRevision;
			_revisionFiles = new HashMap<Long, Set<FileHandle>>();
			_dataRevisions = new HashSet<Long>();

			_throttleTime = _context.getCleanUpParameters().getThrottleTime();
		}

		Map<Long, Set<FileHandle>> getRevisionFiles()
		{
			return _revisionFiles;
		}

		/**
		 * Creates the revision's set on first use; if the length lookup fails, the file is logged
		 * and left out, but an empty set for the revision can remain in the map.
		 */
		private void add(final Long revisionId, final File file)
		{
			try
			{
				Set<FileHandle> files = _revisionFiles.get(revisionId);
				if (files == null)
				{
					files = new HashSet<FileHandle>();
					_revisionFiles.put(revisionId, files);
				}

				files.add(new FileHandle(file, _repositoryManager.getLength(_projectId, file)));
			}
			catch (final IOException e)
			{
				Logging.logError("Error accessing file - " + e, e, LOGGER);
			}

			_lastRevisionId = revisionId;
		}

		@Override
		public boolean nextFile(final File file) throws IOException
		{
			if (_throttleTime > 0)
			{
				// The counter starts at 0, so with throttling the listener sleeps before the first
				// file and then before every 100th.
				if (_filesProcessed % 100 == 0)
				{
					try
					{
						Thread.sleep(_throttleTime);
					}
					catch (final InterruptedException ex)
					{
						Thread.currentThread().interrupt();
					}
				}
			}

			if (Thread.currentThread().isInterrupted())
			{
				Logging.logInfo("revision file iteration interrupted", LOGGER);
				// Throwing stops the repository iteration and marks the run as interrupted.
				throw new InterruptedIOException("revision file iteration interrupted");
			}

			if (file.getRevisionId() < _maxRevision)
			{
				final Long revision = file.getRevisionId();

				// Example: revision 7 yields internal file A, then data file B, then internal file
				// C; A is added, B marks 7 as data and removes its set, and C is skipped.
				if (!_dataRevisions.contains(revision))
				{
					// collect internal files; a data file excludes the whole revision
					if (isInternalFile(file))
					{
						add(revision, file);
					}
					else
					{
						_dataRevisions.add(revision);
						_revisionFiles.remove(revision);
					}
				}
			}

			_lastFile = file;
			_filesProcessed++;

			// Returning true continues the iteration; it stops only through the exception above.
			return true;
		}

	}


	/**
	 * MBean interface
	 */
	public interface ManagerMBean
	{
		@ApiDoc(comment = "The id of the current project", since = "4.1")
		long getProjectId();

		@ApiDoc(comment = "The minimum revision of files not removed from the repository", since = "4.1")
		long getMinRevision();

		@ApiDoc(comment = "Clean up age parameter", since = "4.1")
		String getCleanUpAge();

		@ApiDoc(comment = "Should a archive file be created", since = "4.1")
		boolean getCreateArchive();

		@ApiDoc(comment = "The last revision processed", since = "4.1")
		long getLastRevision();

		@ApiDoc(comment = "The last file processed", since = "4.1")
		String getLastFile();

		@ApiDoc(comment = "Number of files checked during cleanup process", since = "4.1")
		long getProcessedFiles();

		@ApiDoc(comment = "Peform full repository iteration or only revision metadata iteration", since = "4.1")
		boolean doFullIteration();
	}


	/**
	 * MBean implementation.
	 */
	public class Manager implements ManagerMBean
	{
		@Override
		public long getProjectId()
		{
			return _projectId;
		}

		@Override
		public long getMinRevision()
		{
			return _context.getMinRevision().getId();
		}

		@Override
		public String getCleanUpAge()
		{
			final long cleanUpAgeSeconds = _context.getCleanUpParameters().getCleanUpAgeSeconds();
			// A negative age is reported as "-1"; otherwise the seconds are converted to
			// milliseconds for formatting, so 3600 becomes 3600000.
			if (cleanUpAgeSeconds > -1)
			{
				return StringUtil.getDurationString(_context.getCleanUpParameters().getCleanUpAgeSeconds() * 1000);
			}
			return "-1";
		}

		@Override
		public boolean getCreateArchive()
		{
			return _context.getCleanUpParameters().createArchive();
		}

		@Override
		public long getLastRevision()
		{
			return _lastRevisionId;
		}

		@Override
		public String getLastFile()
		{
			if (_lastFile != null)
			{
				return "id=" + _lastFile.getId() + ", type=" + _lastFile.getType().toDebugString() + ", revision=" + _lastFile.getRevisionId();
			}
			// Stays null until the full iteration has seen a file.
			return null;
		}

		@Override
		public long getProcessedFiles()
		{
			return _filesProcessed;
		}

		@Override
		public boolean doFullIteration()
		{
			return getTaskParameters().doFullIteration();
		}
	}
}
