/*
 * Manages, for each project, an archive database and the archive files kept under the host base
 * directory in "archive/project_<id>". A project's database is opened on first use and cached in a
 * concurrent map, and each open or close holds that project's synchronizer monitor. A database is
 * registered with the cache size manager while open and is unloaded by a periodic check after
 * three minutes unused, or when the project is deactivated or deleted. A clean-up runs its
 * configured task classes in order, can write removed content into a .tar.gz archive, and records
 * the clean-up revision bound as a project property. The listing methods return an input stream at
 * once while a background job serializes database entries into it.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.BufferedStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.SuspendableThread;
import de.galbevo.common.util.Synchronizer;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.NoProjectsLeftException;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ArchiveDTO;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.CacheSizeManager;
import de.galbevo.firstspirit.manager.ElementEntry;
import de.galbevo.firstspirit.manager.ElementEntryDTO;
import de.galbevo.firstspirit.manager.EntityEntryDTO;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.RevisionEntryDTO;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.storage.cleanup.CleanUpContext;
import de.galbevo.firstspirit.storage.cleanup.CleanUpParameters;
import de.galbevo.firstspirit.storage.cleanup.CleanUpResult;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTask;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTaskParameters;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTaskResult;
import de.galbevo.firstspirit.storage.cleanup.RevertFileArchiver;
import de.galbevo.firstspirit.storage.cleanup.VariableStorage;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.or.impl.schema.EntityInfoImpl;
import de.galbevo.storage.IsNewerFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Stream;

public class ArchiveManagerImpl extends AbstractManager implements ServerArchiveManager, EventListener<ProjectEvent> {

	private static final Class<?> LOGGER = ArchiveManagerImpl.class;

	/**
	 * Period handed to the scheduler for CheckTask, which unloads idle archive databases.
	 */
	private static final int CHECK_CYCLE = 90000;
	/**
	 * Idle limit in milliseconds (three minutes) used by checkArchiveDbs; it is compared against
	 * getLastUsed, which touch() in getArchiveDb refreshes on every access.
	 */
	private static final long ARCHIVE_UNLOAD_LIMIT = 180000;
	private static final int IO_BUFFER_SIZE = 64 * 1024;
	/**
	 * Clean-up variable naming the task in progress; it lets a later clean-up resume at that task
	 * and is removed only when the task loop ends without interruption.
	 */
	private static final String CURRENT_CLEAN_UP_TASK = "CurrentCleanUpTask";
	/**
	 * Database subdirectory inside each project archive folder; siblings named "db2_<epoch
	 * millis>" are deleted by cleanUpRawConversions once older than MAX_RAW_DIR_AGE.
	 */
	static final String DB2_DIR_NAME = "db2";
	static final Duration MAX_RAW_DIR_AGE = Duration.ofDays(30);
	/**
	 * Project property holding a String-to-String map; MIN_REVISION_PROPERTY is its only key read
	 * or written here.
	 */
	public static final String CLEAN_UP_PROPERTY = "ProjectCleanUp";
	public static final String MIN_REVISION_PROPERTY = "CleanUpMinRevision";
	/**
	 * Name of the tar entry that receives the previous stored minimum revision when a clean-up
	 * writes an archive.
	 */
	static final String MIN_REVISION_ENTRY = "MinRevision.txt";

	/**
	 * Cached open databases by project id; puts and removals happen while holding
	 * _archiveSynchronizer.get(projectId), so one project never gets two open databases at once.
	 */
	private final ConcurrentMap<Long, ArchiveDb> _archiveDbs = new ConcurrentHashMap<>();
	/**
	 * Project ids with a clean-up in progress; it is a plain HashSet, so every read and write is
	 * inside synchronized(_runningCleanUps).
	 */
	private final Set<Long> _runningCleanUps;
	/**
	 * get(projectId) yields the object used as monitor whenever a project's database is opened,
	 * closed or unloaded.
	 */
	private final Synchronizer<Object> _archiveSynchronizer = Synchronizer.create();

	private ScheduledFuture<?> _checkTask;

	/**
	 * Read at start-up; when true, getRevisionEntries replaces the editor of entries whose user no
	 * longer exists.
	 */
	private boolean _anonymizeDeletedUsersData;

	public ArchiveManagerImpl() {
		_runningCleanUps = new HashSet<>();
	}

	@Override
	public String getName() {
		return "ArchiveManager";
	}

	@Override
	public Class<?> getManagerInterface() {
		return ArchiveManager.class;
	}

	@Override
	public void startManager() {
		_checkTask = getHost().getManager(ExecutionManager.class).scheduleAtFixedRate(new CheckTask(), "ArchiveManagerTask", CHECK_CYCLE);
		getHost().getManager(EventManager.class).addEventListener(new TypeEventFilter(Event.EventType.PROJECT), this);

		_anonymizeDeletedUsersData = getManager(ServerManager.class).getBooleanProperty("privacy.anonymizeDeletedUsersData");
		super.startManager();

	}

	@Override
	public void stopManager() {
		super.stopManager();
		if (_checkTask != null) {
			_checkTask.cancel(true);
			_checkTask = null;
		}

		getHost().getManager(EventManager.class).removeEventListener(this);

		for (ArchiveDb archive : _archiveDbs.values()) {
			archive.close();
		}

		_archiveDbs.clear();
	}

	@Override
	public Class<ExtendedClientHandler> getClientHandler() {
		return ExtendedClientHandler.class;
	}

	@Override
	public ManagerCallHandler _getServerHandler() {
		return new ExtendedServerHandler(getHost(), this);
	}

	@Override
	public ArchiveDTO getArchive(long projectId, long archiveId) throws IOException {
		final ArchiveDTO result = getArchiveDb(projectId).getArchive(archiveId);
		if (result != null) {
			result.setFileExists(getFileExists(projectId, result));
			return result;
		}
		return null;
	}

	/**
	 * The database record is deleted even when it was not found; files are removed only for a
	 * found record, and a file that cannot be deleted now is scheduled for deletion when the JVM
	 * exits.
	 */
	public void deleteArchive(long projectId, long archiveId) throws IOException {
		final ArchiveDb db = getArchiveDb(projectId);
		final ArchiveDTO archive = db.getArchive(archiveId);
		db.deleteArchive(archiveId);
		if (archive == null) {
			return;
		}

		// Holds the main file, if present, and each consecutive .partN piece.
		final List<File> archiveFiles = getArchiveFiles(projectId, archive.getFilename());
		for (File archiveFile : archiveFiles) {
			if (!archiveFile.delete()) {
				archiveFile.deleteOnExit();
			}
		}
	}

	@Override
	public void setArchive(long projectId, ArchiveDTO archive) throws IOException {
		getArchiveDb(projectId).setArchive(archive);
	}

	@Override
	public ArchiveDTO createArchive(long projectId, String filename, long creationTime) throws IOException {
		final ArchiveDTO result = getArchiveDb(projectId).createArchive(filename, creationTime);
		if (result != null) {
			result.setFileExists(getFileExists(projectId, result));
			return result;
		}
		return null;
	}

	@Override
	public CleanUpResult cleanUp(final VariableStorage variableStorage, final CleanUpParameters cleanUpParameters) throws IOException {
		final CleanUpResult result = new CleanUpResult();

		final long projectId = cleanUpParameters.getProjectId();
		ArchiveDTO archive = null;
		TgzOutputStream archiveOut = null;
		Revision minRevision = null;
		// Totals summed over all task results; in finally they are written to the archive record.
		long resultCount = 0, byteCount = 0;
		// Nur EIN CleanUp gleichzeitig pro Projekt
		synchronized (_runningCleanUps) {
			// The check and add share one lock, and the early return comes before the try, so a
			// rejected call never removes the marker of the clean-up that is running.
			if (_runningCleanUps.contains(cleanUpParameters.getProjectId())) {
				Logging.logWarning("Unable to start cleanup, there is already a cleanup running on project " + cleanUpParameters.getProjectId(), LOGGER);
				return result;
			} else {
				_runningCleanUps.add(cleanUpParameters.getProjectId());
			}
		}
		try {
			Logging.logInfo("starting cleanup [project=" + cleanUpParameters.getProjectId() + ", createArchive=" + cleanUpParameters.createArchive() + ", tasks("
				+ cleanUpParameters.getCleanUpTaskParameters() + ']', LOGGER);

			final long startTime = System.currentTimeMillis();

			final ServerRepositoryManager repoManager = getHost().getManager(ServerRepositoryManager.class);
			// Ermittle "Max-Min-RelId" (aktuellste Revision = minRevision in diesem Clean-Up Vorgang)
			Revision maxRevision = cleanUpParameters.getMaxRevision();
			// The latest revision is written back into the parameters so tasks reading them
			// through the context see the same upper bound.
			if (maxRevision == null) {
				maxRevision = repoManager.getLatestRevision(projectId);
				cleanUpParameters.setMaxRevision(maxRevision);
			}

			final long maxRevisionTime = maxRevision.getCommitOrCreationTime();
			final long cleanUpAgeSeconds = cleanUpParameters.getCleanUpAgeSeconds();

			// Ermittle MinRelId = cleanUp Obergrenze
			minRevision = cleanUpParameters.getMinRevision();
			// An age of -1 disables age-based selection. Example: maxRevisionTime 10,000,000 ms
			// and age 3,600 s give time 10,000,000 − 3,600,000 = 6,400,000 ms. An
			// IllegalArgumentException means no revision is that old; the returned empty result
			// leaves minRevision null, so finally stores no property.
			if (minRevision == null && cleanUpAgeSeconds > -1L) {
				final long time = maxRevisionTime - (cleanUpAgeSeconds * 1000L);
				try {
					minRevision = repoManager.getRevision(projectId, new Date(time));
				}
				catch (IllegalArgumentException e) {
					Logging.logInfo("No revision found for " + new Date(time) + ". Nothing to clean up, all revisions are newer.", LOGGER);
					return new CleanUpResult();
				}
			}
			// no minRevision-timespan selected? Then archive all revisions (= archive selected revisions)
			if (minRevision == null) {
				minRevision = maxRevision;
			}
			Logging.logInfo("using minrevision '" + minRevision.getId() + " - " + new Date(minRevision.getCommitOrCreationTime()), LOGGER);

			final List<CleanUpTaskParameters> tasks = cleanUpParameters.getCleanUpTaskParameters();
			// With an empty task list no archive is created, but finally still stores minRevision
			// in the project property.
			if (!tasks.isEmpty()) {

				long archiveId = -1;
				if (cleanUpParameters.createArchive()) {
					// The file is named after the start time with pattern yyyyMMdd_HHmmss plus
					// ".tar.gz", in the same folder that getArchiveFiles and onEvent use.
					final File archiveDir = new File(getHost().getBaseDir(), "archive/project_" + projectId);
					if (!archiveDir.exists()) {
						if (!archiveDir.mkdirs()) {
							throw new IOException("Unable to create archive directory: " + archiveDir);
						}
					}

					final SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");
					final String fileName = formater.format(new Date(startTime)) + ".tar.gz";
					final File archiveFile = new File(archiveDir, fileName);

					// The database record exists before the stream is opened; its entry and byte
					// counts are filled in only in finally.
					archive = createArchive(projectId, fileName, startTime);
					if (archive == null) {
						throw new IllegalStateException("Unable to create archive");
					}

					archiveId = archive.getId();
					Logging.logInfo("created archive '" + archiveId + '\'', LOGGER);
					result.setArchive(archiveId);
					archiveOut = new TgzOutputStream(archiveFile, 1024L * 1024L * 1024L); // 1GB
				}

				// Tasks get the archive id as -1 and a null stream when no archive is being
				// written.
				final CleanUpContext cleanUpContext = new CleanUpContext(getHost(),
						getHost().getClassLoader(),
						variableStorage,
						cleanUpParameters,
						archiveId,
						archiveOut,
						minRevision,
						startTime);

				// Resumes an interrupted run: when the stored task name matches an entry, the loop
				// starts there, and an unknown name leaves i at 0. Example: tasks [A, B, C] with
				// "B" stored give i = 1, so A is skipped and B runs again.
				int i = 0;
				if (cleanUpContext.getVariable(CURRENT_CLEAN_UP_TASK) != null) {
					final String name = ((String) cleanUpContext.getVariable(CURRENT_CLEAN_UP_TASK));
					for (int j = 0; j < tasks.size(); j++) {
						if (tasks.get(j).getName().equals(name)) {
							i = j;
							break;
						}
					}
				}
				boolean interrupted = false;
				for (; i < tasks.size(); i++) {
					final CleanUpTaskParameters taskParameters = tasks.get(i);
					// Stored before the task runs so that an interruption leaves the name pointing
					// at this task.
					cleanUpContext.setVariable(CURRENT_CLEAN_UP_TASK, taskParameters.getName());
					try {
						// Each task is built reflectively through a public constructor whose
						// single parameter type is exactly the runtime class of its parameters
						// object; if none exists, NoSuchMethodException is logged and the loop
						// goes on with the next task.
						final Class<? extends CleanUpTask<?>> clazz = taskParameters.getCleanUpTask();

						@SuppressWarnings("unchecked") // CleanUpTask implementations must have a constructur with their extending CleanUpTaskParameter class signature
						final Constructor<? extends CleanUpTask<?>> constr = (Constructor<? extends CleanUpTask<?>>) clazz.getConstructor(taskParameters.getClass());

						final CleanUpTask<?> task = constr.newInstance(taskParameters);

						Logging.logInfo("starting cleanup task '" + task + '\'', LOGGER);

						final CleanUpTaskResult taskResult = task.cleanUp(cleanUpContext);

						final long taskEntryCount = taskResult.getEntryCount();
						final long taskByteCount = taskResult.getByteCount();
						Logging.logInfo("finished cleanup task '" + task + "' (entries=" + taskEntryCount + ", bytes=" + taskByteCount + ')', LOGGER);

						// Counts are added even for an interrupted task, so partial work is
						// included in the totals.
						resultCount += taskEntryCount;
						byteCount += taskByteCount;

						result.addTaskResult(taskParameters, taskResult);

						// Stops the loop and keeps CURRENT_CLEAN_UP_TASK set, so the next clean-up
						// with the same variable storage restarts at this task.
						if (taskResult.isInterruped()) {
							Logging.logInfo("cleanup interrupted, current task: "
									+ task.getTaskParameters().getName()
									+ " [project=" + cleanUpParameters.getProjectId()
									+ ", createArchive=" + cleanUpParameters.createArchive()
									+ ", tasks=" + cleanUpParameters.getCleanUpTaskParameters() + ']', LOGGER);
							interrupted = true;
							break;
						}
					}
					catch (final InstantiationException | IllegalAccessException
							| NoSuchMethodException | InvocationTargetException e) {
						// Only reflective failures are logged and skipped; other exceptions from a
						// task leave the loop and reach the finally block.
						Logging.logError("error executing clean up task '" + taskParameters.getName() + "' - " + e, e, LOGGER);
					}
				}

				if (!interrupted) {
					cleanUpContext.removeVariable(CURRENT_CLEAN_UP_TASK);
					Logging.logInfo("finished cleanup [project=" + cleanUpParameters.getProjectId()
							+ ", createArchive=" + cleanUpParameters.createArchive()
							+ ", tasks=" + cleanUpParameters.getCleanUpTaskParameters() + ']', LOGGER);
				}

			} else {
				Logging.logInfo("finished cleanup [project=" + cleanUpParameters.getProjectId() + ", no tasks selected]", LOGGER);
			}

		}
		finally {
			// The result of SuspendableThread.interrupted() is kept so the thread's interrupt
			// status can be set again after all the bookkeeping below has run.
			final boolean wasInterrupted = SuspendableThread.interrupted();
			try {
				// minRevision in Projekt speichern (Marker für clean-Up Obergrenze)
				try {
					// Runs before the stream is closed so that the MinRevision.txt entry still
					// goes into the archive.
					saveMinRevisionProperty(projectId, archiveOut, minRevision);
				} catch (DataAccessException e) {
					Logging.logError("cannot save project properties - " + e, e, LOGGER);
				}

				IoUtil.safeClose(archiveOut);

				synchronized (_runningCleanUps) {
					// Released before the archive record is updated, so isCleanUpRunning already
					// returns false while the totals are saved.
					_runningCleanUps.remove(cleanUpParameters.getProjectId());
				}

				// After the totals are saved, the project's database is closed and dropped from
				// the cache; the next access reopens it.
				if (archive != null) {
					try {
						archive.setEntryCount(resultCount);
						archive.setByteCount(byteCount);
						setArchive(projectId, archive);
						closeArchiveDb(projectId);
					}
					catch (IOException e) {
						Logging.logError("cannot save archive - " + e, e, LOGGER);
					}
				}
			} finally {
				if (wasInterrupted) {
					// restore interrupted flag before leaving
					Thread.currentThread().interrupt();
				}
			}
		}
		return result;
	}


	@Override
	public boolean isCleanUpRunning(final long projectId) {
		// Reads under the same lock that cleanUp uses to add and remove the marker.
		synchronized (_runningCleanUps) {
			return _runningCleanUps.contains(projectId);
		}
	}

	/**
	 * The project stays deactivated throughout, and finally reactivates it even when reverting
	 * fails; a NoProjectsLeftException on reactivation is only logged. With createArchive,
	 * RevertFileArchiver performs the revert into a new archive file. Otherwise files newer than
	 * revisionId are deleted, the repository is closed and the stores are reset, and null is
	 * returned.
	 */
	public ArchiveDTO revertProject(final long projectId, final long revisionId, final boolean createArchive) throws IOException {
		final ProjectManager projectManager = getManager(ProjectManager.class);

		// project must be deactivated
		projectManager.deactivateProject(projectId, -1, false);
		try {
			ArchiveDTO archive = null;
			if (createArchive) {
				long startTime = System.currentTimeMillis();
				File archiveDir = new File(getHost().getBaseDir(), "archive/project_" + projectId);
				if (!archiveDir.exists()) {
					if (!archiveDir.mkdirs()) {
						throw new IOException("Unable to create archive directory: " + archiveDir);
					}
				}
				SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String fileName = formater.format(new Date(startTime)) + ".tar.gz";
				archive = createArchive(projectId, fileName, startTime);
				// Warum kann hier archive null sein?
				if (archive == null) {
					throw new NullPointerException("Archive null: " + fileName);
				}
				Logging.logInfo("created archive '" + archive.getFilename() + '\'', LOGGER);
				RevertFileArchiver archiver = new RevertFileArchiver(getHost(), projectId, revisionId, new File(archiveDir, fileName), archive);
				archiver.revert();
			} else { // only delete from db -> caught by deactivation
				// The true flag and IsNewerFilter select the files newer than revisionId; the two
				// calls after it make repository and stores reload from the remaining data.
				getManager(RepositoryManager.class).deleteFiles(projectId, true, new IsNewerFilter(revisionId));
				getManager(RepositoryManager.class).closeRepository(projectId); // force reinitialization
				getManager(StoreManager.class).resetProjectStores(projectId);
			}
			return archive;
		} finally {
			try {
				projectManager.activateProject(projectId);
			} catch (NoProjectsLeftException e) {
				Logging.logError("Unable to activate project - " + e, LOGGER);
			}
		}
	}

	@Override
	public InputStream getArchives(long projectId) {
		// The stream is returned at once while an ExecutionManager job fills it. The anonymous
		// Filler supplies a listener whose next() sets each archive's fileExists flag before
		// writing it, and wraps write errors in the unchecked IOError.
		final BufferedStream buffer = new BufferedStream(IO_BUFFER_SIZE);
		new Filler<ArchiveDTO>(projectId, ArchiveDb::getArchives, buffer) {
			@Override
			protected ArchiveCallListener<ArchiveDTO> createListener() throws IOException {
				return new ArchiveCallListener<ArchiveDTO>(buffer) {
					@Override
					public boolean next(ArchiveDTO archive) {
						try {
							archive.setFileExists(getFileExists(projectId, archive));
							writeObject(archive);
							return true;
						} catch (IOException e) {
							throw new de.galbevo.firstspirit.common.IOError("Error writing objects - " + e, e);
						}
					}
				};
			}
		}.fillAsync("ArchiveManager.getArchives");
		return buffer.getInputStream();
	}

	/**
	 * Does nothing when minRevision is null. The previous value defaults to 1; it is written as
	 * UTF-8 decimal text into MinRevision.txt when an archive is being written, and the property
	 * only ever rises. Example: stored 500 and new id 420 keep 500, and the archive entry reads
	 * "500".
	 */
	private void saveMinRevisionProperty(long projectId, TgzOutputStream archiveOut, Revision minRevision) {
		if (minRevision != null) {
			final ProjectManager projectManager = getManager(ProjectManager.class);
			//noinspection unchecked
			Map<String, String> properties = (Map<String, String>) projectManager.getProperty(projectId, CLEAN_UP_PROPERTY);
			if (properties == null) {
				properties = new HashMap<>();
			}
			long oldMinRevision = 1;
			if (properties.containsKey(MIN_REVISION_PROPERTY)) {
				oldMinRevision = Long.parseLong(properties.get(MIN_REVISION_PROPERTY));
			}

			if (archiveOut != null) {
				try {
					final byte[] oldMinRevisionBytes = String.valueOf(oldMinRevision).getBytes("UTF-8");
					// The entry length is the byte count of the encoded digits, which the tar
					// header needs before the data is written.
					archiveOut.putNextEntry(MIN_REVISION_ENTRY, oldMinRevisionBytes.length);
					archiveOut.write(oldMinRevisionBytes);
					archiveOut.closeEntry();
				} catch (final IOException e) {
					Logging.logError("cannot write MinRevision.txt archive entry - " + e, e, LOGGER);
				}
			}

			properties.put(MIN_REVISION_PROPERTY, String.valueOf(Math.max(oldMinRevision, minRevision.getId())));
			projectManager.setProperty(projectId, -1, CLEAN_UP_PROPERTY, properties);
		}
	}

	public ElementEntryDTO getElementEntry(long projectId, long entryId) throws IOException {
		return getArchiveDb(projectId).getElementEntry(entryId);
	}

	@Override
	public void deleteElementEntry(long projectId, long entryId) throws IOException {
		getArchiveDb(projectId).deleteElementEntry(entryId);
	}

	@Override
	public void setElementEntry(long projectId, ElementEntryDTO entry) throws IOException {
		getArchiveDb(projectId).setElementEntry(entry);
	}

	@Override
	public ElementEntryDTO createElementEntry(long projectId, long archiveId, ElementInfoImpl elementInfo, ElementEntry.Type type, long[] revisionIds)
			throws IOException {
		return getArchiveDb(projectId).createElementEntry(archiveId, elementInfo, type, revisionIds);
	}

	@Override
	public InputStream getElementEntries(long projectId, final long archiveId) {
		BufferedStream buffer = new BufferedStream(IO_BUFFER_SIZE);
		StreamAdapter<ElementEntryDTO> streamAdapter = (archiveDb, listener) -> archiveDb.getElementEntries(archiveId, listener);
		fillAsync(projectId, buffer, streamAdapter, "ArchiveManager.getElementEntries");
		return buffer.getInputStream();
	}

	/**
	 * Starts a Filler with the default listener, which writes each entry unchanged.
	 */
	private <T extends Serializable> void fillAsync(long projectId, BufferedStream stream, StreamAdapter<T> streamAdapter, String name) {
		new Filler<T>(projectId, streamAdapter, stream).fillAsync(name);
	}

	@Override
	public InputStream getElementEntriesById(final long projectId, final long elementId) {
		BufferedStream buffer = new BufferedStream(IO_BUFFER_SIZE);
		StreamAdapter<ElementEntryDTO> streamAdapter = (archiveDb, listener) -> archiveDb.getElementEntriesById(elementId, listener);
		fillAsync(projectId, buffer, streamAdapter, "ArchiveManager.getElementEntriesById");
		return buffer.getInputStream();
	}

	@Override
	public InputStream getElementEntriesByUid(final long projectId, final String elementUid) {
		BufferedStream buffer = new BufferedStream(IO_BUFFER_SIZE);
		StreamAdapter<ElementEntryDTO> streamAdapter = (archiveDb, listener) -> archiveDb.getElementEntriesByUid(elementUid, listener);
		fillAsync(projectId, buffer, streamAdapter, "ArchiveManager.getElementEntriesByUid");
		return buffer.getInputStream();
	}

	@Override
	public EntityEntryDTO createEntityEntry(long projectId, long archiveId, EntityInfoImpl elementInfo) throws IOException {
		return getArchiveDb(projectId).createEntityEntry(archiveId, elementInfo);
	}

	@Override
	public InputStream getEntityEntries(long projectId, final long archiveId) {
		BufferedStream bufferedOut = new BufferedStream(IO_BUFFER_SIZE);
		StreamAdapter<EntityEntryDTO> streamAdapter = (archiveDb, listener) -> archiveDb.getEntityEntries(archiveId, listener);
		fillAsync(projectId, bufferedOut, streamAdapter, "ArchiveManager.getEntityEntries");
		return bufferedOut.getInputStream();
	}

	@Override
	public RevisionEntryDTO createRevisionEntry(long projectId, long archiveId, Revision revision) throws IOException {
		return getArchiveDb(projectId).createRevisionEntry(archiveId, revision);
	}

	@Override
	public InputStream getRevisionEntries(final long projectId, final long archiveId) {
		BufferedStream bufferedOut = new BufferedStream(IO_BUFFER_SIZE);
		// The flag is checked when the job runs on the background thread, not when the stream is
		// requested.
		StreamAdapter<RevisionEntryDTO> streamAdapter = (archiveDb, listener) -> {
			if (_anonymizeDeletedUsersData) {
				AnonymizingRevisionEntryDTOArchiveDbListener anonymizingListener = new AnonymizingRevisionEntryDTOArchiveDbListener(listener, getManager(UserManager.class));
				archiveDb.getRevisionEntries(archiveId, anonymizingListener);
			} else {
				archiveDb.getRevisionEntries(archiveId, listener);
			}
		};
		fillAsync(projectId, bufferedOut, streamAdapter, "ArchiveManager.getRevisionEntries");
		return bufferedOut.getInputStream();
	}

	@Override
	public long getMinArchivedRevision(final long projectId) {
		final ProjectManager projectManager = getManager(ProjectManager.class);
		//noinspection unchecked
		Map<String, String> properties = (Map<String, String>) projectManager.getProperty(projectId, CLEAN_UP_PROPERTY);
		if (properties != null && properties.containsKey(MIN_REVISION_PROPERTY)) {
			return Long.parseLong(properties.get(MIN_REVISION_PROPERTY));
		}
		return -1;
	}

	@Override
	public void closeArchiveDb(final long projectId) {
		synchronized (_archiveSynchronizer.get(projectId)) {
			final ArchiveDb archive = _archiveDbs.get(projectId);
			if (archive != null) {
				archive.close();
				_archiveDbs.remove(projectId);
				getManager(CacheSizeManager.class).removeSharedCache(archive);
			}
		}
	}

	@Override
	public void onEvent(final ProjectEvent event) {
		// Events are ignored unless the manager is started. Deleting a project closes its database
		// first, then removes the whole project archive folder, database and tar files alike.
		if (isStarted()) {
			if (ProjectEvent.Operation.PROJECT_DEACTIVATED == event.getOperation()) {
				closeArchiveDb(event.getProjectId());
			}
			else if (ProjectEvent.Operation.PROJECT_DELETED == event.getOperation()) {
				closeArchiveDb(event.getProjectId());
				IoUtil.deleteTree(new File(getHost().getBaseDir(), "archive/project_" + event.getProjectId()));
			}
		}
	}

	/**
	 * @param revertRevisionId if > 0, the project is deactivated and files newer than this revision are deleted
	 * before the archive is installed; otherwise the archive is only installed.
	 */
	@Override
	public Pair<Long, Long> installArchive(final long projectId,
										   final long revertRevisionId,
										   final String archiveFileName) throws IOException {
		// Throws FileNotFoundException only when neither the main file nor a .part1 piece exists.
		final List<File> archiveFiles = getArchiveFiles(projectId, archiveFileName);
		if (archiveFiles.isEmpty()) {
			throw new FileNotFoundException("archive/project_" + projectId + '/' + archiveFileName);
		}

		final ArchiveInstaller installer = new ArchiveInstaller(getHost(), projectId, archiveFiles);
		final Pair<Long, Long> result;
		if (revertRevisionId > 0) {
			result = _installArchive(projectId, revertRevisionId, installer);
		} else {
			result = installer.doInstall();
		}
		return result;
	}

	private Pair<Long, Long> _installArchive(final long projectId, final long revertRevisionId, final ArchiveInstaller installer) throws IOException {
		// The project stays deactivated while files newer than revertRevisionId are deleted and
		// the archive is installed; finally reactivates it even if the install throws.
		final ProjectManager projectManager = getManager(ProjectManager.class);
		projectManager.deactivateProject(projectId, -1, false);
		try {
			final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
			if (revertRevisionId > 0) {
				repositoryManager.deleteFiles(projectId, true, new IsNewerFilter(revertRevisionId));
			}
			final Pair<Long, Long> result = installer.doInstall();
			// After the install the repository is closed and the stores reset, so they reload the
			// reverted state.
			if (revertRevisionId > 0) {
				repositoryManager.closeRepository(projectId); // force reinitialization
				getManager(StoreManager.class).resetProjectStores(projectId);
			}
			return result;
		}
		finally {
			try {
				projectManager.activateProject(projectId);
			} catch (NoProjectsLeftException e) {
				Logging.logError("Unable to activate project - " + e, LOGGER);
			}
		}
	}

	private ArchiveDb getArchiveDb(final long projectId) throws IOException {
		// Directories older than 30 days are purged on every call, before and outside the project
		// lock. A new database is opened only while holding that lock, and an interrupted thread
		// gets an InterruptedIOException before any directory or database is created. touch() runs
		// on every call, updating the last-use time that checkArchiveDbs tests.
		cleanUpRawConversions(getHost().getBaseDir().toPath(), projectId);
		synchronized (_archiveSynchronizer.get(projectId)) {
			ArchiveDb archive = _archiveDbs.get(projectId);
			if (archive == null) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedIOException();
				}

				final File archiveDir = new File(getHost().getBaseDir(), "archive/project_" + projectId + '/' + DB2_DIR_NAME);
				if (!archiveDir.exists() && !archiveDir.mkdirs()) {
					throw new IOException("Unable to create archive directory: " + archiveDir);
				}

				archive = FactoryRegistry.getFactory(BerkeleyFactory.class).createArchiveDb(archiveDir);
				archive.open(null);
				_archiveDbs.put(projectId, archive);

				// Registered only when the database is newly opened; closeArchiveDb and
				// checkArchiveDbs unregister it.
				getManager(CacheSizeManager.class).addSharedCache(archive);
			}
			archive.touch();
			return archive;
		}
	}

	static void cleanUpRawConversions(Path basePath, long projectId) throws IOException {
		// Deletes directory entries named "db2_" plus epoch milliseconds that are older than 30
		// days. Example: "db2_1000" (1 second after the epoch) is deleted, while "db2", "db2_x"
		// and any name not starting with the prefix are kept. It returns early when the project
		// folder does not exist.
		final Path projectPath = basePath.resolve("archive").resolve("project_" + projectId);
		if (!Files.isDirectory(projectPath)) {
			return;
		}
		final Instant maxAge = Instant.now().minus(MAX_RAW_DIR_AGE);
		try (Stream<Path> list = Files.list(projectPath)) {
			list.filter(path -> {
				final String fileName = path.getFileName().toString();
				final String prefix = DB2_DIR_NAME + '_';
				if (fileName.startsWith(prefix)) {
					try {
						final Instant time = Instant.ofEpochMilli(Long.parseLong(fileName.substring(prefix.length())));
						return time.isBefore(maxAge);
					} catch (NumberFormatException e) {
						return false;
					}
				} else {
					return false;
				}
			}).forEach(IoUtil::deleteTree);
		}
	}

	private void checkArchiveDbs() {
		// Each entry is tested under its project monitor, and remove(projectId, archive) succeeds
		// only if the map still holds that same instance. Example: lastUsed = now − 200,000 ms is
		// below the limit now − 180,000 ms, so the database is closed and unregistered.
		for (final Map.Entry<Long, ArchiveDb> entry : _archiveDbs.entrySet()) {
			final Long projectId = entry.getKey();

			final long limit = System.currentTimeMillis() - ARCHIVE_UNLOAD_LIMIT;
			synchronized (_archiveSynchronizer.get(projectId)) {
				final ArchiveDb archive = entry.getValue();
				if (archive.getLastUsed() < limit && _archiveDbs.remove(projectId, archive)) {
					Logging.logInfo("unload archive " + projectId + ", last usage was " + StringUtil.getDateString(archive.getLastUsed()), LOGGER);
					archive.close();
					getManager(CacheSizeManager.class).removeSharedCache(archive);
				}
			}
		}
	}

	private List<File> getArchiveFiles(long projectId, final String archiveFileName) {
		// The main file is optional; pieces start at .part1 and must be consecutive. Example:
		// name, name.part1 and name.part2 present with name.part3 missing give three files, and a
		// name.part4 is not found.
		final File archiveDir = new File(getHost().getBaseDir(), "archive/project_" + projectId);
		final List<File> archiveFiles = new ArrayList<>();
		File file = new File(archiveDir, archiveFileName);
		if (file.exists()) {
			archiveFiles.add(file);
		}
		int i = 1;
		while (true) {
			file = new File(archiveDir, archiveFileName + ".part" + i);
			if (file.exists()) {
				archiveFiles.add(file);
			} else {
				return archiveFiles;
			}
			i++;
		}
	}

	private boolean getFileExists(final long projectId, final ArchiveDTO archive) {
		// False for a null archive or when neither the main file nor any part exists.
		return archive != null && !getArchiveFiles(projectId, archive.getFilename()).isEmpty();
	}

	/**
	 * Makes one database query per listing, feeding the results to the given listener.
	 */
	private interface StreamAdapter<T extends Serializable> {
		void call(ArchiveDb archiveDb, ArchiveCallListener<T> listener) throws Exception;
	}

	private class CheckTask implements Runnable {
		@Override
		public void run() {
			try {
				checkArchiveDbs();
			}
			catch (final Exception e) {
				Logging.logError("Error unloading archive - " + e, LOGGER);
			}
		}
	}

	/**
	 * Serializes what the database delivers into the buffer: setCount writes a long, next writes
	 * each object, and finish writes a null marker and closes the stream. Write failures become
	 * the unchecked IOError because these methods declare no IOException.
	 */
	private static class ArchiveCallListener<T extends Serializable> implements ArchiveDbListener<T> {

		private final ObjectOutputStream _oout;

		/**
		 * The ObjectOutputStream constructor writes its stream header into the buffer immediately.
		 */
		private ArchiveCallListener(final BufferedStream buffer) throws IOException {
			_oout = new ObjectOutputStream(buffer.getOutputStream());
		}

		@Override
		public void setCount(long count) {
			try {
				_oout.writeLong(count);
			}
			catch (IOException e) {
				throw new IOError("Error writing objects - " + e, e);
			}
		}

		@Override
		public boolean next(final T entity) {
			try {
				_oout.writeObject(entity);
				return true;
			}
			catch (IOException e) {
				throw new IOError("Error writing objects - " + e, e);
			}
		}

		/**
		 * Lets the listener in getArchives write an object after changing it, without going
		 * through next.
		 */
		void writeObject(Serializable obj) throws IOException {
			_oout.writeObject(obj);
		}

		@Override
		public void finish() {
			try {
				_oout.writeObject(null);
				_oout.close();
			}
			catch (IOException e) {
				throw new IOError("Error writing objects - " + e, e);
			}
		}
	}

	/**
	 * Runs one StreamAdapter query on the ExecutionManager. The listener is created before the
	 * database is opened, and any failure, whether from creating the listener, opening the
	 * database or the query, is handed to the buffer through fail(); exceptions other than
	 * IOException are wrapped in one.
	 */
	private class Filler<T extends Serializable> implements Runnable {

			private final long _projectId;
			private final StreamAdapter<T> _listener;
			private final BufferedStream _bufferedStream;

			Filler(final long projectId, final StreamAdapter<T> listener, final BufferedStream bufferedStream) {
				_projectId = projectId;
				_listener = listener;
				_bufferedStream = bufferedStream;
			}

			void fillAsync(final String name) {
				getManager(ExecutionManager.class).execute(this, name);
			}

			@Override
			public void run() {
				try {
					final ArchiveCallListener<T> listener = createListener();
					_listener.call(getArchiveDb(_projectId), listener);
				}
				catch (final IOException e) {
					_bufferedStream.fail(e);
				} catch (final Exception e) {
					_bufferedStream.fail(new IOException(e));
				}
			}

			/**
			 * Overridden by getArchives to change the objects before they are written.
			 */
			protected ArchiveCallListener<T> createListener() throws IOException {
				return new ArchiveCallListener<>(_bufferedStream);
			}
		}

	/**
	 * Wraps the revision listener: setCount and finish are forwarded unchanged, and next replaces
	 * the editor with "{DELETED_USER}" when editorId is positive and the user manager no longer
	 * knows that user. Entries with editorId 0 or less pass through unchanged.
	 */
	private static class AnonymizingRevisionEntryDTOArchiveDbListener implements ArchiveDbListener<RevisionEntryDTO> {

		private final ArchiveDbListener<RevisionEntryDTO> _delegate;
		private final UserManager _userManager;

		AnonymizingRevisionEntryDTOArchiveDbListener(ArchiveDbListener<RevisionEntryDTO> delegate, UserManager userManager) {
			_delegate = delegate;
			_userManager = userManager;
		}

		@Override
		public void setCount(long count) {
			_delegate.setCount(count);
		}

		@Override
		public boolean next(RevisionEntryDTO entity) {
			if (entity.getEditorId() > 0 && _userManager.getUserByID(entity.getEditorId()) == null) {
				entity.setEditor("{DELETED_USER}");
			}
			return _delegate.next(entity);
		}

		@Override
		public void finish() {
			_delegate.finish();
		}
	}
}
