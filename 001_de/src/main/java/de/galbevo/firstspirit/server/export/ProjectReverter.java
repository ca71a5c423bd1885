/*
 * Reverts a project to an earlier revision as a server action. call() first collects the writable
 * schemas from the template store and deactivates the project. It then reverts each schema's
 * temporal content to the max timestamp, deletes repository files whose revision ID is above the
 * max revision ID, resets the stores and reactivates the project. Finally it records the cleanup
 * minimum revision and starts a reindex. Status and log lines go into one ImportProgressImpl
 * guarded by _logSync, and getProgress swaps in a new instance so that readers take finished
 * snapshots while call() keeps writing. A failing schema revert is only logged, but any other
 * throwable ends the run with FALSE and is stored in the progress.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.or.ORException;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implementation of the {@link ServerAction} to revert a project to
 * a certain revision.
 */
public class ProjectReverter implements ServerAction<ImportProgress, Boolean>, Callable<Boolean> {

	/**
	 * Class object handed to Logging.logError as the logging source; it is not a logger instance.
	 */
	private static final Class<ProjectReverter> LOGGER = ProjectReverter.class;
	
	private final ProjectDTO _project;
	private final long _maxRevisionId;
	private final long _maxTimeStamp;
	
	private final ManagerHost _host;
	/**
	 * Single monitor for every write to _progress and for the swap in getProgress, so no status or
	 * log line falls between the returned instance and its replacement.
	 */
	private final Object _logSync;
	private boolean _running;
	private ImportProgressImpl _progress;
	private long _finishedTime;
	private long _startTime;
	
	/**
	 * Kept as a field because the anonymous FileListener in call() cannot assign to a local
	 * variable of the enclosing method.
	 */
	private long _deletedFiles;
	

	public ProjectReverter(final ManagerHost host, final ProjectDTO project, final long maxRevisionId, final long maxTimeStamp) {
		_host = host;
		_project = project;
		_maxRevisionId = maxRevisionId;
		_maxTimeStamp = maxTimeStamp;
		_logSync = new Object();
		_progress = new ImportProgressImpl();
		// -1 means "not yet recorded" until call() sets the start time and its finally block sets
		// the finish time.
		_finishedTime = -1;
		_startTime = -1;
		_deletedFiles = 0L;
	}
	
	@Override
	public String getActionName() {
		return "Project revert (" + _project.getName() + " ID=" + _project.getID() + ")";
	}

	@Override
	public Callable<Boolean> getCallable() {
		return this;
	}

	@Override
	public ImportProgress getProgress() {
		final ImportProgress result;
		
		// The caller gets the current instance, and later setStatus/log calls write into the new
		// one built from it, so the returned object stops changing.
		synchronized (_logSync) {
			result = _progress;
			_progress = new ImportProgressImpl(result);
		}
		
		return result;
	}

	@Override
	public boolean isRunning() {
		return _running;
	}

	public long getStartTime() {
		return _startTime;
	}

	@Override
	public long getFinishedTime() {
		return _finishedTime;
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public Boolean call() throws Exception {
		_startTime = System.currentTimeMillis();
		_running = true;
		Throwable importError = null;
		
		final ProjectManager projectManager = _host.getManager(ProjectManager.class);
		
		try {
			// get all schemas to be able to revert the content
			final Map<Long, String> schemaId2Uid = new HashMap<Long, String>(); 
			final ServerStoreManager storeManager = _host.getManager(ServerStoreManager.class);
			final TemplateStoreRoot templateStore = (TemplateStoreRoot)storeManager.getAccessStore(_project.getID(), Store.Type.TEMPLATESTORE.getName(), false);
			for (final SchemaImpl schema : templateStore.getChildren(SchemaImpl.class, true)) {
				// Read-only schemas are left out of the map, so their temporal content is never
				// reverted below.
				if (!schema.isReadOnly()) {
					schemaId2Uid.put(schema.getId(), schema.getUid());
				}
			}
			
			// deactivate project to be able to go directly into the storage
			projectManager.deactivateProject(_project.getID(), -1);
			setStatus("Project deactivated", true);
			
			// revert the temporal content data of each schema to the max timestamp
			setStatus("Deleting all temporal content data newer than " + StringUtil.getDateString(_maxTimeStamp), true);
			final ContentManager contentManager = _host.getManager(ContentManager.class);
			for (final Map.Entry<Long, String> id2Uid : schemaId2Uid.entrySet()) {
				try {
					final SessionHandlerIdentifier identifier = new SessionHandlerIdentifier(_project.getID(), id2Uid.getKey(), id2Uid.getValue(), false); 
					contentManager.revertTemporalData(identifier, _maxTimeStamp);
				} catch (final ORException e) {
					// The cause is logged when present so that the message shows the underlying
					// error. Catching per schema lets the remaining schemas and the file deletion
					// still run.
					final Throwable t;
					if (e.getCause() != null) {
						t = e.getCause();
					} else {
						t = e;
					}
					final String message = "Error: Unable to revert temporal content data - " + t;
					
					final String stackTrace = de.galbevo.common.StringUtil.stackTraceToStringWithVersionInfo(t);
					log(message);
					log(stackTrace);
				}
			}
			// iterate over all files and delete them if their revision ID is greater than maxRevisionId
			setStatus("Deleting all files with revision " + _maxRevisionId + " and newer...", true);
			final ServerRepositoryManager repositoryManager = _host.getManager(ServerRepositoryManager.class);
			repositoryManager.iterateAllFiles(_project.getID(), null, new FileListener() {
				@Override
				public boolean nextFile(final File file) throws IOException {
					// The comparison is strict, so with _maxRevisionId 500 a file at revision 500
					// is kept and one at 501 is deleted.
					if (file.getRevisionId() > _maxRevisionId) {
						repositoryManager.deleteFile(_project.getID(), file);
						_deletedFiles++;
					}
					// Returning true tells the iteration to continue, so every file of the project
					// is visited.
					return true;
				}
			});
			log("Deleted " + _deletedFiles + " files");
			
			
			// reset the project stores
			storeManager.resetProjectStores(_project.getID());
			
			// activate project again
			projectManager.activateProject(_project.getID());
			setStatus("Project activated", true);

			// set cleanup minimum revision value
			setStatus("Setting min complete revision to " + _maxRevisionId, true);
			final Map<String, String> properties = new HashMap<String, String>();
			properties.put("CleanUpMinRevision", String.valueOf(_maxRevisionId));
			projectManager.setProperty(_project.getID(), -1, "ProjectCleanUp", properties);
			
			// start the index rebuild
			setStatus("Search index rebuild started...", true);
			_host.getManager(SearchManager.class).reindex(_project.getID());
			
			synchronized (_logSync) {
				// Progress reaches 100 only on this success path; a failure leaves whatever value
				// was set before.
				_progress.setProgress(100);
			}
			
			log("Project revert of " + _project.getName() + " finished in " + StringUtil.getDurationString(System.currentTimeMillis() - _startTime));
			setStatus("Project revert finished", false);
			return Boolean.TRUE;
		} catch (final Throwable t) {
			final String message = "Error reverting project " + _project.getName() + " - " + t;
			final String stacktrace = de.galbevo.common.StringUtil.stackTraceToStringWithVersionInfo(t);
			
			log(message);
			log(stacktrace);
			Logging.logError(message, t, LOGGER);
			importError = t;
		} finally {
			// This runs on success too, so setThrowable receives null and the progress is marked
			// finished whichever way call() ends.
			_finishedTime = System.currentTimeMillis();
			_running = false;
			synchronized (_logSync) {
				_progress.setThrowable(importError);
				_progress.setFinished(true);
			}
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * The status always replaces the current one, while the timestamped line is appended to the
	 * log only when writeStatusToLog is true.
	 */
	public void setStatus(final String status, final boolean writeStatusToLog) {
		final String line = de.galbevo.common.StringUtil.getDateString() + ' ' + status + '\n';
		synchronized (_logSync) {
			_progress.setStatus(status);
			if (writeStatusToLog) {
				_progress.log(line);
			}
		}
	}

	public void log(final String message) {
		// Each line is prefixed with the current date string and ends with a newline, so that
		// concatenated log output stays one entry per line.
		final String line = de.galbevo.common.StringUtil.getDateString() + ' ' + message + '\n';
		synchronized (_logSync) {
			_progress.log(line);
		}
	}

}
