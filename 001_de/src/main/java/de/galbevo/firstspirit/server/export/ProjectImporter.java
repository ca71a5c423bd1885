/*
 * Imports a project from an export file into a newly created project that stays deactivated during
 * the import, acting both as the server action and as the Callable that runs it. The constructor
 * creates the target project and opens its import.log. call() reads the export file twice: on each
 * pass the first ImportEntryHandler that accepts an entry first analyses it and later transfers
 * it, with an ImportContext carrying attributes and id mappings between the passes. Afterwards it
 * stores layers, commits revisions, adjusts ids, sets task-index and reference state, and
 * activates or deactivates the project depending on the error count. Status, progress and log
 * updates share the _logSync lock so that callers polling getProgress see consistent values.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.export.ImportParameters;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.NoProjectsLeftException;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.CacheSizeManager;
import de.galbevo.firstspirit.manager.DerbyManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.export.importhandler.ImportEntryHandler;
import de.galbevo.firstspirit.server.export.importhandler.SchemaConfigHandler;
import de.galbevo.firstspirit.server.export.io.BufferedStreamContent;
import de.galbevo.firstspirit.server.export.io.ExportFileInputStream;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectManagerImpl;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.service.ppool.ServerPackageManager;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.storage.Type;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;

/**
 * One instance handles exactly one import; getCallable returns the instance itself, so the
 * executor runs call() on this object.
 */
public class ProjectImporter implements Importer, ServerAction<de.galbevo.firstspirit.access.export.ImportProgress, Boolean>, Callable<Boolean> {

	private final ManagerHost _host;
	private final ImportParameters _importParameters;
	/**
	 * Guards _progress and _lastOperationProgress, and keeps each progress update together with
	 * its log line.
	 */
	private final Object _logSync;
	private final PrintWriter _logWriter;
	private final ImportContext _context;

	private ProjectDTO _project;
	private boolean _running;
	/**
	 * Replaced by a new object on every getProgress call, so it must only be touched while holding
	 * _logSync.
	 */
	private ImportProgressImpl _progress;
	
	/**
	 * The operation progress seen by the last hasOperationProgressChanged call, used to detect
	 * handlers that stopped reporting.
	 */
	private float _lastOperationProgress;
  /**
   * Both timestamps stay -1 until call() sets them, so -1 means "not started" or "not finished".
   */
  private long _finishedTime = -1;
  private long _startTime = -1;
  
  private static final Class<ProjectImporter> LOGGER = ProjectImporter.class;

  public ProjectImporter(ManagerHost host, ImportParameters importParameters) throws NoProjectsLeftException, IOException {
		_host = host;
		_importParameters = importParameters;
    _logSync = new Object();
    _progress = new ImportProgressImpl();

    final ProjectManagerImpl pm = (ProjectManagerImpl) host.getManager("ProjectManager");
		// A restore id of -1 means no id was requested, so the project manager picks the id; any
		// other value recreates the project under that id.
		if (importParameters.getRestoreProjectId() != -1L) {
      setProject(pm.createProject(
        importParameters.getRestoreProjectId(),
        importParameters.getProjectName(),
        importParameters.getProjectDescription()
      ));
    } else {
      setProject(pm.createProject(importParameters.getProjectName(), importParameters.getProjectDescription()));
    }
		//Deactivate project until import is finished
		_project = pm.deactivateProject(_project.getID());
		// The context is built only after _project is set, because it works on the project stored
		// in this importer.
		_context = new ImportContext(this);

		// The log file lives inside the new project's directory under the host base dir, so it can
		// only be opened once the project exists.
		final File logFile = new File(getManagerHost().getBaseDir(), pm.getProjectPath(_project.getID()) + File.separatorChar + "import.log");
		_logWriter = new PrintWriter(logFile);
	}

  public ManagerHost getManagerHost() {
    return _host;
  }

  public ProjectDTO getProject() {
		return _project;
	}

  @Override
  public void setProject(final ProjectDTO project) {
    // With the feature enabled the importer keeps project.clone() rather than the caller's
    // instance; in both cases the progress object is told the project id.
    if (TsFeatures.CORE_10780.isEnabled()) {
      _project = project.clone();
    } else {
      _project = project;
    }
    _progress.setProjectId(_project.getID());
	}

  @Override
	public boolean isRunning() {
		return _running;
	}

	@Override
	public String getActionName() {
		return "Project import (" + _project.getName() + " ID=" + _project.getID() + ')';
	}

  @Override
  public Callable<Boolean> getCallable() {
    return this;
  }

  @Override
  public long getFinishedTime() {
    return _finishedTime;
  }

  @Override
	public void cleanUp() {
		// Also closed in call()'s finally block, so cleanUp covers the case where call() never
		// ran.
		IoUtil.safeClose(_logWriter);
	}

  public long getStartTime() {
    return _startTime;
  }

	@Override
	public boolean isSnapshot() {
		return _importParameters.getProjectInfo().isSnapshot();
	}

	@Override
	public boolean isBackup() {
		// An import is never a backup.
		return false;
	}

	@Override
	public boolean isBackupRestore() {
		return _importParameters.getBackupRestore();
	}

	public boolean getCreateNewIds() {
		return _importParameters.getCreateNewIds();
	}

  @Override
  public boolean getRestoreProject() {
    // Same -1 sentinel that the constructor uses to choose between the two createProject calls.
    return _importParameters.getRestoreProjectId() != -1;
  }

	@Override
	public void setStatus(String status, boolean writeStatusToLog) {
		// The status text is always stored on the progress object; it goes to the progress log and
		// the log file only when writeStatusToLog is true.
		final String line = StringUtil.getDateString() + ' ' + status + '\n';
		synchronized (_logSync) {
			_progress.setStatus(status);
      if (writeStatusToLog) {
        _progress.log(line);
        _logWriter.print(line);
      }
		}
	}

	@Override
	public ImportProgress getProgress() {
		synchronized(_logSync) {
      final ImportProgress progress = _progress;
      _progress = new ImportProgressImpl(_progress);
      return progress;
		}
	}

	/**
	 * Clamps a fraction to 0..1 and turns it into a whole percentage; for example -0.2 gives 0,
	 * 1.3 gives 100 and 0.4955 gives Math.round(49.55) = 50.
	 */
	public void setProgress(float progress) {
    synchronized (_logSync) {
      if (progress < 0f) {
        _progress.setProgress(0);
      } else if (progress > 1f) {
        _progress.setProgress(100);
      } else {
        _progress.setProgress(Math.round(progress * 100));
      }
    }
	}

  @Override
  public void setOperationProgress(final float operationProgress) {
    synchronized (_logSync) {
      if (operationProgress == -1f) {
        _progress.setOperationProgress(operationProgress);
      } else if (operationProgress > 1f) {
        _progress.setOperationProgress(1f);
      } else if (operationProgress < 0f) {
        _progress.setOperationProgress(0f);
      } else {
        _progress.setOperationProgress(operationProgress);
      }
    }
  }

  /**
   * Each call compares against the value seen by the previous call and then records the current
   * value. call() relies on this: if a handler did not update operation progress while processing
   * an entry, it resets the value to -1.
   */
  public boolean hasOperationProgressChanged() {
    synchronized (_logSync) {
      final float operationProgress = _progress.getOperationProgress();
      final boolean changed = _lastOperationProgress != operationProgress;
      _lastOperationProgress = operationProgress;
      return changed;
    }
  }

  /**
   * Adds the line to the progress log under the lock but writes the file outside it; the error
   * counter is not touched.
   */
  public void log(final String message) {
    final String line = de.galbevo.common.StringUtil.getDateString() + ' ' + message + '\n';
    synchronized (_logSync) {
      _progress.log(line);
    }
    _logWriter.print(line);
  }

  public void log(final String message, boolean increaseErrorCounter) {
    final String line = de.galbevo.common.StringUtil.getDateString() + ' ' + message + '\n';
    synchronized (_logSync) {
      _progress.log(line);
      if (increaseErrorCounter) {
        _progress.increaseErrorCount();
      }
    }
    _logWriter.print(line);
  }

  /**
   * The stack trace, with version info, is appended after the message so that both the progress
   * log and import.log hold the full trace.
   */
  public void log(final String message, Throwable throwable, boolean increaseErrorCounter) {
    final String line = StringUtil.getDateString() + ' ' + message + '\n' + StringUtil.stackTraceToStringWithVersionInfo(throwable) + '\n';
    synchronized (_logSync) {
      _progress.log(line);
      if (increaseErrorCounter) {
        _progress.increaseErrorCount();
      }
    }
    _logWriter.print(line);
  }

  /**
   * call() reads this value near the end to decide between deactivating and activating the project
   * and to compute its return value.
   */
  public int getErrorCount() {
    synchronized (_logSync) {
      return _progress.getErrorCount();
    }
  }

  @Override
	public Map<String, String> getLayerMapping() {
		return _importParameters.getLayerMapping();
	}

  @Override
  public Map<Long, String> getLayerIDMapping() {
    return _importParameters.getLayerIDMapping();
  }

  @Override
  public Map<Long, Long> getScheduleTaskTemplateMapping() {
    return _importParameters.getScheduleTaskTemplateMapping();
  }

  @Override
  public boolean getActivateDeployments() {
    return _importParameters.getActivateDeployments();
  }

	@Override
  public Boolean call() throws Exception {
		final ProjectManagerImpl pm = (ProjectManagerImpl) _host.getManager(ProjectManager.class);
    Throwable importError = null;
    ScheduledFuture<?> touchRevisionFuture = null;
    try {
      // Metadata modification for the project is switched off for the whole import and switched
      // back on in the finally block.
      _context.getManager(ServerRepositoryManager.class).toggleMetaDataModification(_project.getID(), false);
      final long time = System.currentTimeMillis();
      _running = true;
      _startTime = time;
			log("Starting project import of " + _project.getName());

			final List<ImportEntryHandler> importHandlers = ExportUtil.getImportEntryHandlers();
			final File importFile = ExportUtil.getFirstExportFile(_host, _importParameters.getExportFile());
			// A mapping entry whose value is null asks for a new database layer. A Derby database
			// is created for the project, and the entry is overwritten in place with its name, so
			// later steps see a concrete layer name.
			final Map<String, String> layerMapping = _importParameters.getLayerMapping();
			if (layerMapping != null) {
				final Set<Map.Entry<String, String>> mappings = layerMapping.entrySet();
				for (Map.Entry<String, String> entry : mappings) {
					if (entry.getValue() == null) {
						final String oldLayerName = entry.getKey();
						final DerbyManager dm = (DerbyManager) _context.getManager("DerbyManager");
						final String newLayerName = dm.createDatabase(_project.getID());
						log("Created new database layer: " + newLayerName);
						layerMapping.put(oldLayerName, newLayerName);
					}
				}
			}

      // touchRevisions runs periodically for the whole import; the future is cancelled in the
      // finally block, including when the import fails.
      final Runnable r = _context::touchRevisions;
      touchRevisionFuture = _context.getManager(ExecutionManager.class).scheduleAtFixedRate(r, "Import.touchRevisions", 30000L);
			
			// A non-null prefix is only logged as a warning here; it is passed to both
			// ExportFileInputStream instances, which use it when reading entry names.
			String entryNamePrefix = ExportUtil.getExportFileEntryPrefix(importFile, _importParameters.getExportFile().getType());
			if (entryNamePrefix != null) {
				log("Warning: Tampered export file found. Trying to fix entry names (prefix='" + entryNamePrefix + "')");
			}
					  
      //first transfer: update ids in model
			ExportFileInputStream in = new ExportFileInputStream(importFile, _importParameters.getExportFile().getType(), entryNamePrefix);
			// The total is twice the file length because the file is read twice; bytesRead
			// restarts with each stream, so the ratio per pass never exceeds 0.5.
			double maxBytes = 2 * in.getLength();
			try {
				while (true) {
					final String entry = in.getNextEntry();
					if (entry == null) {
						break;
					}
					for (ImportEntryHandler handler : importHandlers) {
						if (handler.accept(entry)) {
							// The handler gets a NonCloser wrapper, so if it closes its stream the
							// shared export stream stays open for the entries that follow.
							handler.analyse(_context, entry, new NonCloser(in));
							break;
						}
					}
          if (!hasOperationProgressChanged()) {
            setOperationProgress(-1);
          }
					// The first pass maps to 0..0.495 overall; for example, after 50 of 100 bytes,
					// 0.99 * (50 / 200) is about 0.248, shown as 25 percent.
					setProgress(0.99f * (float) (in.getBytesRead() / maxBytes));            
				}
			} finally {
				IoUtil.safeClose(in);
			}
      // A handler is expected to store "oldProject" during the first pass. Without it the file is
      // rejected, and the exception reaches the outer catch, which deactivates the project.
      final ProjectDTO oldProjectDto = (ProjectDTO) _context.getAttribute("oldProject");
      if (oldProjectDto == null) {
        throw new IllegalStateException("Project information missing in export file! Is this really a project export file?");
      }
			// A major version of "3" marks a legacy export; further down, this triggers writing
			// version "4" into every store's version file.
			final boolean legacyImport = "3".equals(oldProjectDto.getMajorVersion());
			// For snapshots the current revision is moved to the latest one before the second pass
			// writes anything.
			if (isSnapshot()) {
				_context.setCurrentRevisionToLatest();
			}

			//second transfer: write changed entries and move to target location
			in = new ExportFileInputStream(importFile, _importParameters.getExportFile().getType(), entryNamePrefix);
			try {
				while (true) {
					final String entry = in.getNextEntry();
					if (entry == null) {
						break;
					}
					for (ImportEntryHandler handler : importHandlers) {
						if (handler.accept(entry)) {
							final BufferedStreamContent content = new BufferedStreamContent(new NonCloser(in));
							try {
								// A directory entry with no content is only reported as a warning
								// and is not given to the handler. The buffered content is cleared
								// after every matched entry, whether or not it was transferred.
								if (entry.endsWith("/") && content.getLength() == 0) {
									log("Warning: Empty directory entry found: " + entry);
								} else {
									handler.transfer(_context, entry, content);
								}
							} finally {
								content.clear();
							}
							break;
						}
					}
          if (!hasOperationProgressChanged()) {
            setOperationProgress(-1);
          }
					// The second pass maps to 0.5..0.95; for example, halfway through a 100-byte
					// file gives 0.5 + 0.9 * (50 / 200) = 0.725, shown as 73 percent.
					setProgress(0.5f + 0.9f * (float) (in.getBytesRead() / maxBytes));
				}
			} finally {
				IoUtil.safeClose(in);
			}
      // Resets operation progress once both passes are done, so no stale per-handler value
      // remains.
      setOperationProgress(-1);

			// When the export supplied the highest task id, the task id counter for the project is
			// moved up to it.
			final Long maxTaskId = (Long) _context.getAttribute("MaxTaskId");
			if (maxTaskId != null) {
				final TaskManager tm = _host.getManager(TaskManager.class);
				tm.updateTaskIdCounter(_project.getID(), maxTaskId);
			}

			// Layer sets collected by the handlers become the project's lists; a missing attribute
			// gives an empty list rather than null.
			final Set<String> layerNames = (Set<String>) _context.getAttribute("layerNames");
			if (layerNames != null) {
				_project.setLayers(new ArrayList<>(layerNames));
			} else {
				_project.setLayers(new ArrayList<>());
			}
			final Set<String> readOnlyLayers = (Set<String>) _context.getAttribute("readOnlyLayers");
			if (readOnlyLayers != null) {
				_project.setReadOnlyLayers(new ArrayList<>(readOnlyLayers));
			} else {
				_project.setReadOnlyLayers(new ArrayList<>());
			}
			final Set<String> noSchemaSyncLayers = (Set<String>) _context.getAttribute("noSchemaSyncLayers");
			if (noSchemaSyncLayers != null) {
				_project.setNoSchemaSyncLayers(new ArrayList<>(noSchemaSyncLayers));
			} else {
				_project.setNoSchemaSyncLayers(new ArrayList<>());
			}

			setStatus("Saving project...", true);
			// The saved result replaces _project, so later changes build on the stored state.
			_project = pm.saveProjectChanges(_project);

			final ServerRepositoryManager rm = _host.getManager(ServerRepositoryManager.class);

			// Snapshots are not committed, which is also why setCustomProperties writes them to
			// the current revision.
			if (!isSnapshot()) {
				// commit both revisions
				rm.commitRevision(_project.getID(), _context.getCurrentRevision().getId());
				rm.commitRevision(_project.getID(), _context.getReleaseRevision().getId());
			}

			if (legacyImport) {
				// write version "4" into the version file of every store
				for (Store.Type storeType : Store.Type.values()) {
					final de.galbevo.storage.File file = rm.getCreateFile(_project.getID(),
							_context.getReleaseRevision().getId(),
							StoreUtil.getStoreTypes(storeType.getName()).get(StoreUtil.StoreTypes.VERSION),
							0L);
					rm.setContent(_project.getID(), file, "4");
				}
			}

			final StoreManager sm = _host.getManager(StoreManager.class);
			sm.resetProjectStores(_project.getID());

      if (_context.getAttribute("webapps") != null) {
        final List<String> webapps = (List<String>) _context.getAttribute("webapps");
        if (webapps != null && !webapps.isEmpty()) {
          _context.log("=========================\nATTENTION: webapp configs found and imported");
          _context.log("" +
              "Please check the configs in the admin console and save it" +
              "\n=========================");
        }
      }

			// old WebServers - remove
			_project.setActiveWebServer(new HashMap<>());

			log("Writing ImportIds to custom project settings");
			// Each mapped id becomes a string entry; a Long value is written as its number and any
			// other value as an empty string. For example, 17 mapped to 42L gives "17" -> "42",
			// and 17 mapped to something else gives "17" -> "".
			final Map<String, String> map = new HashMap<>(_context.getMappedIds().size());
			for (Map.Entry<Long, Object> entry : _context.getMappedIds().entrySet()) {
				if (entry.getValue() instanceof Long) {
					map.put(entry.getKey().toString(), entry.getValue().toString());
				} else {
					map.put(entry.getKey().toString(), "");
				}
			}

			setCustomProperties(_context, "ImportIds", map);
			setCustomProperties(_context, "ImportLayers", _importParameters.getLayerMapping());
      SchemaConfigHandler.syncSchemasWithDB(_context);

			if (isSnapshot() && _context.getAttribute("snapshotInfo") != null) {
        setCustomProperties(_context, "ImportSourceInfos",
					(Map<String, String>) _context.getAttribute("snapshotInfo"));
			}

			// When old ids are kept, the counter moves past the largest imported id so new ids
			// cannot collide; for example, a maximum old id of 1000 sets it to 1001.
			if (!getCreateNewIds()) {
				// update the id counter; done last when all ids are known
				final IdManager im = getManagerHost().getManager(IdManager.class);
				im.updateIdCounter(_context.getMaxOldId() + 1);
			}

			// check and ok version
			final String check = pm.checkProject(_project.getID());
			if (check != null) {
				_context.log("Project Check:" + check);
			} else {
				pm.updateVersionInfo(_project.getID());
			}

		//Perform a simple consistency check
		pm.checkProject(_project.getID());

    //adopt subscriptions
    try {
      _context.setStatus("adopt subscriptions ..");
      final ServerPackageManager spm = _context.getManager(ServerPackageManager.class);
      spm.adoptSubscriptions(_context.getMappedIds(), _project.getID(), oldProjectDto.getID());

    } catch (ManagerNotFoundException e) {
      // ignore
    } catch (Throwable t) {
      log("failure adopting subscriptions for project '" + _project.getID() + '\'');
    }

		// These attributes are read before clearAttributes runs further down; snapshotInfo and
		// invalidReferences are needed after the context is cleared.
		final String versionMajor = (String) _context.getAttribute("VersionMajor");
		final Map<String, String> snapshotInfo = (Map<String, String>) _context.getAttribute("snapshotInfo");
		final Object invalidReferences = _context.getAttribute("invalidReferences");

		_context.setStatus("Creating task index if necessary...");
		final Integer taskIndexVersion = (Integer) _context.getAttribute("TASK_INDEX");
		// If the export carried no task index version, the stored TASK_INDEX property is removed
		// before checkCreateTaskIndex runs.
		if (taskIndexVersion == null) {
			pm.removeProperty(_project.getID(), -1L, "TASK_INDEX");
		}
		final TaskManager taskManager = _host.getManager(TaskManager.class);
		taskManager.checkCreateTaskIndex(_project.getID());

		// clear maps
		_context.clearAttributes();

		// duplicate ids only for 3.x exports
		if (versionMajor == null || Long.parseLong(versionMajor) < 4) {
			_context.setStatus("Checking for duplicate ids...");
			final DuplicateIdChecker checker = new DuplicateIdChecker(_context);
			checker.doCheck();
			if (checker.hasDuplicateIds()) {
				// With new ids the checker tries to repair duplicates; otherwise it deletes them.
				// In either case the project stores are reset afterwards.
				if (getCreateNewIds()) {
					_context.log("Trying to fix duplicate ids...");
					checker.fixDuplicateIds();
				} else {
					_context.log("Deleting duplicate ids...");
					checker.deleteDuplicateIds();
				}
				sm.resetProjectStores(_project.getID());
			}
			checker.clear();
		}

    final CacheSizeManager csm = _host.getManager(CacheSizeManager.class);
    csm.distributeCacheMemory();

		int majorVersion = Integer.parseInt(_context.getProject().getMajorVersion());
    final RevisionImpl latestRevision = rm.getLatestRevision(_project.getID());

    if (isSnapshot()) {
      _context.setStatus("References calculation for snapshot queued...");
      _host.getManager(ReferenceManager.class).setState(_project.getID(), ReferenceManager.State.NOT_CALCULATED);
    } else {
      // Stored references are kept only for non-snapshot imports from major version 4 or later
      // that did not flag invalid references; all other cases queue a recalculation.
      if (majorVersion >= 4 && !Boolean.TRUE.equals(invalidReferences)) {
        _host.getManager(ReferenceManager.class).setState(_project.getID(), ReferenceManager.State.CALCULATED);
      } else {
        _context.setStatus("References calculation queued...");
        _host.getManager(ReferenceManager.class).setState(_project.getID(), ReferenceManager.State.NOT_CALCULATED);
      }
    }

			_project = pm.saveProjectChanges(_project);

			final int errorCount = getErrorCount();
			// Any logged error leaves the project deactivated and makes call() return false, even
			// though every step completed.
			if (errorCount > 0) {
				pm.deactivateProject(_project.getID());

				final String msg = "Error importing project " + _project.getName() + ", there were " + errorCount + " errors";
				Logging.logError(msg, LOGGER);
        log(msg);
			} else {
				//automatically activate project
				if (_importParameters.getActivateProject()) {
					_project = pm.activateProject(_project.getID());
					log("Project activated.");
				}
			}

			if (isSnapshot() && snapshotInfo != null) {
				String revision = null;
        // MinRevisionTime, if present, is read as milliseconds and turned into the revision at
        // that time. A value that does not parse, or a lookup that throws
        // IllegalArgumentException, falls back to MaxRevision.
        if (snapshotInfo.containsKey("MinRevisionTime")) {
          try {
            final long minRevisionTime = Long.parseLong(snapshotInfo.get("MinRevisionTime"));
            final RevisionImpl minRevision = rm.getRevision(_project.getID(), new Date(minRevisionTime));
            revision = String.valueOf(minRevision.getId());
          } catch (IllegalArgumentException e) {
            // no valid time
          }
        }
        if (revision == null) {
					revision = snapshotInfo.get("MaxRevision");
				}

				_context.setStatus("Setting min complete revision to " + revision, true);
				final Map<String, String> properties = new HashMap<>();
				properties.put("CleanUpMinRevision", revision);
				pm.setProperty(_project.getID(), -1L, "ProjectCleanUp", properties);

				// create tag for imported project
				rm.createTag(_project.getID(), latestRevision.getId(), "Import", getClass().getSimpleName(),
						snapshotInfoToTag(snapshotInfo), null);
			}

			//rebuild search index
			if (_importParameters.getActivateProject()) {
				_context.setStatus("Rebuilding search index queued...");
        // The rebuild runs later on the default queue and waits until the reference manager has
        // finished with the project before reindexing.
        final Runnable rebuild = () -> {
          _host.getManager(ReferenceManager.class).waitUntilFinished(_project.getID());
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("rebuilding search index for project " + _project.getID() + " started...", LOGGER);
          }
          _host.getManager(SearchManager.class).reindexNow(_project.getID());
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("rebuilding search index for project " + _project.getID() + " finished.", LOGGER);
          }
        };
        _host.getManager(ExecutionManager.class).execute(rebuild, "RebuildAfterImport", ExecutionManager.Queue.DEFAULT);
			}

			setProgress(1f);
			log("Import of " + _project.getName() + " finished in " + StringUtil.getDurationString(System.currentTimeMillis() - time));
			setStatus("Import finished", false);
			return errorCount == 0;
		} catch (Throwable t) {
			final String message = "Error importing project " + _project.getName() + " - " + t;
			final String stacktrace = de.galbevo.common.StringUtil.stackTraceToStringWithVersionInfo(t);
			log(message);
			log(stacktrace);
			Logging.logError(message, t, LOGGER);
      importError = t;
			pm.deactivateProject(_project.getID());
			return false;
		} finally {
			// The finish time, running flag, log close, task cancellation and metadata toggle run
			// on every exit path. The throwable and the finished flag are set last and under the
			// lock, so a poller never sees "finished" without the error.
			_finishedTime = System.currentTimeMillis();
			_running = false;
			IoUtil.safeClose(_logWriter);
			if (touchRevisionFuture != null) {
        touchRevisionFuture.cancel(true);
      }
			_context.getManager(ServerRepositoryManager.class).toggleMetaDataModification(_project.getID(), true);
			synchronized (_logSync) {
        _progress.setThrowable(importError);
				_progress.setFinished(true);
			}
		}
	}

	/**
	 * Snapshot imports attach the properties to the current revision, while other imports pass
	 * null. An IOException is rethrown as IOError, which fails the whole import.
	 */
	private void setCustomProperties(final ImportContext context, final String name, final Map<String, String> properties) {
		try {
			RevisionImpl revision = null;
			if (isSnapshot()) {
				// this snapshot project will not be committed and so we have to set the custom properties for current
				// revision otherwise they are not visible.
				revision = context.getCurrentRevision();
			}
			ExportUtil.setCustomProperties(context.getManager(RepositoryManager.class), revision, context.getProject().getID(), name, properties);
		} catch (IOException e) {
			throw new IOError("Error setting project custom properties - " + e, e);
		}
	}

	/**
	 * Builds a header from the export file name followed by one key=value line per entry and a
	 * blank line; for example, {A=1} gives "[name]\nA=1\n\n".
	 */
	private String snapshotInfoToTag(final Map<String, String> snapshotInfo) {
		final StringBuilder sb = new StringBuilder();
		sb.append('[').append(_importParameters.getExportFile().getName()).append(']').append('\n');
		for (Map.Entry<String, String> entry : snapshotInfo.entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		sb.append('\n');
		return sb.toString();
	}

	/**
	 * Lets handlers treat the entry stream as their own and close it, without closing the export
	 * stream that the import loops still read from.
	 */
	public static class NonCloser extends FilterInputStream {

		public NonCloser(InputStream in) {
			super(in);
		}

		@Override
		public void close() throws IOException {
			// keeps the underlying stream open
		}

	}

}
