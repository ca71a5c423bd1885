/*
 * Restores a project from differential and incremental backup files, applied oldest first. The
 * constructor sorts the files, opens import.log and loads the saved layer mapping, merging in the
 * caller's entries. It also checks that every dependent backup is either in the set or named in an
 * earlier "Import" tag. call() deactivates the project and creates database layers for unmapped
 * entries. Each file is then read twice, once for handlers to analyse entries and once to transfer
 * them. Finally the mapping and an "Import" tag are written, the project is reactivated and a
 * search reindex is queued, with progress and log state guarded by _logSync throughout.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.DerbyManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ExportManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.export.importhandler.ImportEntryHandler;
import de.galbevo.firstspirit.server.export.importhandler.SchemaConfigHandler;
import de.galbevo.firstspirit.server.export.io.BufferedStreamContent;
import de.galbevo.firstspirit.server.export.io.ExportFileInputStream;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectManagerImpl;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.storage.Tag;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

/**
 * Serves as the Importer that handlers see through ImportContext, and as the ServerAction whose
 * callable is the object itself, so running the action executes call().
 */
public class BackupImporter implements Importer, ServerAction<ImportProgress, Boolean>, Callable<Boolean> {

  /**
   * Class used as the logging category for the Logging debug and error calls.
   */
  private static final Class LOGGER = BackupImporter.class;

  private final ManagerHost _host;

  /**
   * Lock for _progress, including its replacement in getProgress, and for _lastOperationProgress.
   */
  private final Object _logSync;

  /**
   * Writer on the project's import.log; closed at the end of call() and again by cleanUp.
   */
  private final PrintWriter _logWriter;

  /**
   * Copy of the caller's list, sorted by export date, so the caller's own list is never reordered.
   */
  private final List<ExportFile> _backups;

  /**
   * Maps old layer names to new ones; a null value means call() creates a new database layer and
   * stores its name here.
   */
  private final Map<String, String> _layerMapping;

  private final Map<Long, String> _layerIDMapping;

  private final ImportContext _context;

  private ProjectDTO _project;

  private boolean _running;

  private ImportProgressImpl _progress;

  /**
   * Stays -1 until call() reaches its finally block; _startTime likewise stays -1 until call()
   * starts.
   */
  private long _finishedTime = -1;

  private long _startTime = -1;

  /**
   * Operation progress seen at the previous hasOperationProgressChanged call; starts at 0.
   */
  private float _lastOperationProgress;

  /**
   * Set only when the constructor adds a caller mapping that was not saved yet; call() then
   * persists the merged map.
   */
  private boolean _saveLayerMap;

  /**
   * The log file is opened before any check, so a constructor that throws still leaves import.log
   * created. Checks throw IllegalArgumentException for conflicting mappings or missing
   * dependencies, and IllegalStateException when the saved mapping cannot be loaded.
   */
  public BackupImporter(final ManagerHost host, final ProjectDTO project, final Map<String, String> layerMappings, final List<ExportFile> backups) throws IOException {
    _host = host;
    _logSync = new Object();
    _progress = new ImportProgressImpl();
    _project = project;
    _backups = new ArrayList<ExportFile>(backups);
    _progress.setProjectId(_project.getID());
    // The context must exist before getCustomProperties runs below, because that method reads the
    // project and managers through it.
    _context = new ImportContext(this);
    _layerIDMapping = new HashMap<Long, String>();

    // Oldest export first, so each differential or incremental file is applied on top of the ones
    // before it; equal dates keep their given order because Collections.sort is stable.
    Collections.sort(_backups, new Comparator<ExportFile>() {
      public int compare(final ExportFile f1, final ExportFile f2) {
        return f1.getExportDate().compareTo(f2.getExportDate());
      }
    });

    // Create import.log file
    final ProjectManagerImpl projectManager = (ProjectManagerImpl) host.getManager(ProjectManager.class);
    final File logFile = new File(getManagerHost().getBaseDir(),
                                  projectManager.getProjectPath(_project.getID()) + File.separatorChar + "import.log");
    _logWriter = new PrintWriter(logFile);

    // Load or create layer mapping
    _layerMapping = new HashMap<String, String>();
    // getCustomProperties returns null when loading fails, so the else branch below throws in that
    // case.
    final Map<String, String> layers = getCustomProperties(_context, "ImportLayers");
    if (layers != null) {
      // Initialize mapping with previously saved entries
      _layerMapping.putAll(layers);
      _saveLayerMap = false;

      // Merge rule, with saved {A→X}: caller A→Y throws, caller A→null keeps X, and caller B→Z is
      // added and flags the map for saving. A new caller entry B→null is also added, and call()
      // then creates a layer for it.
      if (layerMappings != null) {
        // Check and fill in new mappings
        for (final Map.Entry<String, String> entry : layerMappings.entrySet()) {
          final String name = entry.getKey();
          final String oldMapping = _layerMapping.get(name);
          final String newMapping = entry.getValue();
          if (oldMapping != null) {
            if (newMapping != null && !newMapping.equals(oldMapping)) {
              throw new IllegalArgumentException("Error mapping layer '" + name + "' to '" + newMapping + "', layer is already mapped to '" + oldMapping + "'!");
            }
          } else {
            _layerMapping.put(name, newMapping);
            _saveLayerMap = true;
          }
        }
      }

      // Check dependent backups
      final Set<String> filenames = new HashSet<String>();
      for (final ExportFile backup : _backups) {
        filenames.add(backup.getName());
      }
      addBackupFilenames(host.getManager(RepositoryManager.class), _project.getID(), filenames);
      final ExportManager exportManager = host.getManager(ExportManager.class);
      for (final ExportFile backup : _backups) {
        final ProjectInfo info = exportManager.getProjectInfo(backup);
        if (info != null) {
          final List<String> dependencies = info.getDependentBackups();
          if (dependencies != null) {
            for (final String name : dependencies) {
              boolean found = false;
              // A comma-separated dependency lists alternatives, and any one present is enough;
              // "a,b" passes if either a or b is known.
              if (name.indexOf(',') != -1) {
                final StringTokenizer st = new StringTokenizer(name, ",");
                while (st.hasMoreTokens()) {
                  final String token = st.nextToken();
                  if (filenames.contains(token)) {
                    found = true;
                    break;
                  }
                }
              } else {
                found = filenames.contains(name);
              }
              if (!found) {
                throw new IllegalArgumentException("Missing dependent backup: " + name);
              }
            }
          }
        }
      }
    } else {
      throw new IllegalStateException("Unable to load layer mapping!");
    }
  }

  public ManagerHost getManagerHost() {
    return _host;
  }

  public String getActionName() {
    return "Backup import (" + _project.getName() + " ID=" + _project.getID() + ')';
  }

  public Callable<Boolean> getCallable() {
    return this;
  }

  public boolean isRunning() {
    return _running;
  }

  public long getFinishedTime() {
    return _finishedTime;
  }

  public void cleanUp() {
    IoUtil.safeClose(_logWriter);
  }

  public long getStartTime() {
    return _startTime;
  }

  /**
   * The status text is always updated, but only reaches the progress log and import.log when
   * writeStatusToLog is true.
   */
  public void setStatus(final String status, final boolean writeStatusToLog) {
    final String line = StringUtil.getDateString() + ' ' + status + '\n';
    synchronized (_logSync) {
      _progress.setStatus(status);
      if (writeStatusToLog) {
        _progress.log(line);
        _logWriter.print(line);
      }
    }
  }

  /**
   * Hands out the current progress object and installs a new one built from it, so later updates
   * go to the new object rather than the returned one.
   */
  @Override
  public ImportProgress getProgress() {
    final ImportProgress result;
    synchronized (_logSync) {
      result = _progress;
      _progress = new ImportProgressImpl(result);
    }
    return result;
  }

  /**
   * Clamps a 0..1 fraction to a whole percentage; 0.456 becomes 46, and -0.2 becomes 0.
   */
  private void setProgress(float progress) {
    synchronized (_logSync) {
      if (progress < 0) {
        _progress.setProgress(0);
      } else if (progress > 1) {
        _progress.setProgress(100);
      } else {
        _progress.setProgress(Math.round(progress * 100));
      }
    }
  }

  /**
   * -1 passes through unchanged as a special value; every other value is clamped to 0..1, so -0.5
   * becomes 0 and 1.3 becomes 1.
   */
  public void setOperationProgress(float progress) {
    synchronized (_logSync) {
      if (progress == -1) {
        _progress.setOperationProgress(-1);
      } else if (progress > 1) {
        _progress.setOperationProgress(1);
      } else if (progress < 0) {
        _progress.setOperationProgress(0);
      } else {
        _progress.setOperationProgress(progress);
      }
    }
  }

  public void log(final String message) {
    final String line = de.galbevo.common.StringUtil.getDateString() + ' ' + message + '\n';
    synchronized (_logSync) {
      _progress.log(line);
    }
    _logWriter.print(line);
  }

  public void log(final String message, final boolean increaseErrorCounter) {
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
   * Same as the other log variants, but the line also carries the throwable's stack trace.
   */
  public void log(final String message, final Throwable throwable, final boolean increaseErrorCounter) {
    final String line = de.galbevo.common.StringUtil.getDateString() + ' ' + message + '\n' + StringUtil.stackTraceToStringWithVersionInfo(throwable) + '\n';
    synchronized (_logSync) {
      _progress.log(line);
      if (increaseErrorCounter) {
        _progress.increaseErrorCount();
      }
    }
    _logWriter.print(line);
  }

  /**
   * Compares against the value stored at the previous call and then stores the current one. A
   * second call with no update in between therefore returns false.
   */
  public boolean hasOperationProgressChanged() {
    final boolean changed;
    synchronized (_logSync) {
      final float progress = _progress.getOperationProgress();
      changed = (_lastOperationProgress != progress);
      _lastOperationProgress = progress;
    }
    return changed;
  }

  private int getErrorCount() {
    final int errorCount;
    synchronized (_logSync) {
      errorCount = _progress.getErrorCount();
    }
    return errorCount;
  }

  public ProjectDTO getProject() {
    return _project;
  }

  public void setProject(final ProjectDTO project) {
    _project = project;
  }

  /**
   * This and the following getters return fixed answers that handlers read through the Importer
   * interface: no new ids, restore the project, activate deployments, a backup rather than a
   * snapshot.
   */
  public boolean getCreateNewIds() {
    return false;
  }

  public boolean getRestoreProject() {
    return true;
  }

  public Map<String, String> getLayerMapping() {
    return _layerMapping;
  }

  public Map<Long, String> getLayerIDMapping() {
    return _layerIDMapping;
  }

  /**
   * Not supported for backup imports; any caller gets an UnsupportedOperationException.
   */
  public Map<Long, Long> getScheduleTaskTemplateMapping() {
    throw new UnsupportedOperationException("getScheduleTaskTemplateMapping");
  }

  public boolean getActivateDeployments() {
    return true;
  }

  public boolean isSnapshot() {
    return false;
  }

  public boolean isBackup() {
    return true;
  }

  public boolean isBackupRestore() {
    return true;
  }

  /**
   * Returns true only if no error was counted. Any throwable is logged and yields false. The
   * finally block closes the log and marks the progress finished, with the throwable or null.
   */
  public Boolean call() throws Exception {
    Throwable importError = null;
    try {
      final long time = System.currentTimeMillis();
      _running = true;
      _startTime = time;
      log("Starting project " + _project.getName() + " backup import");

      final List<ImportEntryHandler> importHandlers = ExportUtil.getBackupImportHandlers();
      final Map<ExportFile, Map<String, String>> backupInfos = new HashMap<ExportFile, Map<String, String>>();

      // get the existing source infos if available
      final Map<String, String> sourceInfos = getCustomProperties(_context, "ImportSourceInfos");
      // Missing project source infos only produce a warning; checkSourceInfos then skips all
      // comparisons.
      if (sourceInfos == null) {
        log("Warning: No project source informations found in project custom properties");
      }

      // Every file is read in two passes, so the total is doubled and both passes together make up
      // the whole progress. The type check here throws before the project is deactivated.
      final double maxBytes = checkBackupFileSet(_backups) * 2; // multiplied by 2 because of a 2-step process
      double counter = 0;

      // Deactivate project
      final ProjectManager projectManager = _host.getManager(ProjectManager.class);
      projectManager.deactivateProject(_project.getID(), -1);
      log("Project deactivated");

      // Create layers
      if(_layerMapping != null) {
        // Replacing the value of an existing key is not a structural change to a HashMap, so
        // writing new layer names during this iteration is allowed.
        for (Map.Entry<String, String> entry : _layerMapping.entrySet()) {
          if (entry.getValue() == null) {
            final String oldLayerName = entry.getKey();
            // Create new database layer
            final DerbyManager derbyManager = (DerbyManager) _context.getManager("DerbyManager");
            final String newLayerName = derbyManager.createDatabase(_project.getID());
            log("Created new database layer: " + newLayerName);
            _layerMapping.put(oldLayerName, newLayerName);
          }
        }
      }

      // Loop over all export files
      for (final ExportFile backup : _backups) {
        log("Importing " + backup.getName() + ", " + backup.getType());

        // Get File
        final File file = ExportUtil.getFirstExportFile(_host, backup);
        // First pass: each entry is offered to the handlers for analysis only.
        ExportFileInputStream in = new ExportFileInputStream(file, backup.getType());

        // Step 1: Analyze content
        try {
          String entry;
          while ((entry = in.getNextEntry()) != null) {
            // Only the first handler whose accept returns true sees an entry; entries no handler
            // accepts are skipped.
            for (final ImportEntryHandler handler : importHandlers) {
              if (handler.accept(entry)) {
                handler.analyse(_context, entry, new ProjectImporter.NonCloser(in));
                break;
              }
            }
            // If no handler updated the operation progress during this entry, it is set back to
            // -1.
            if (!hasOperationProgressChanged()) {
              setOperationProgress(-1);
            }
            counter += (double) in.getBytesRead();
            setProgress((float) (counter / maxBytes));
          }
        } finally {
          IoUtil.safeClose(in);
        }

        // Update latest revision
        _context.setCurrentRevisionToLatest();

        // Step 2: Check source infos and mark backup
        final Map<String, String> infos = checkSourceInfos(_context, backup, sourceInfos);
        if (infos != null) {
          backupInfos.put(backup, infos);
        }

        // Step 3: transfer content
        in = new ExportFileInputStream(file, backup.getType());
        try {
          String entry;
          while ((entry = in.getNextEntry()) != null) {
            for (final ImportEntryHandler handler : importHandlers) {
              if (handler.accept(entry)) {
                // A buffer is built per entry and cleared in finally, even when transfer throws.
                final BufferedStreamContent content = new BufferedStreamContent(new ProjectImporter.NonCloser(in));
                try {
                  handler.transfer(_context, entry, content);
                } finally {
                  content.clear();
                }
                break;
              }
            }
            if (!hasOperationProgressChanged()) {
              setOperationProgress(-1);
            }
            counter += (double) in.getBytesRead();
            setProgress((float) (counter / maxBytes));
          }
        } finally {
          IoUtil.safeClose(in);
        }
      }
      setProgress(1.0f);
      // If the context holds a "MaxTaskId" attribute, the TaskManager's id counter for the project
      // is updated to that value.
      final Long maxTaskId = (Long) _context.getAttribute("MaxTaskId");
      if (maxTaskId != null) {
        final TaskManager taskManager = _host.getManager(TaskManager.class);
        taskManager.updateTaskIdCounter(_project.getID(), maxTaskId);
      }

      // Save layer mapping if necessary
      if (_saveLayerMap) {
        setCustomProperties(_context, "ImportLayers", _layerMapping);
      }

      // Sync schemas with database
      SchemaConfigHandler.syncSchemasWithDB(_context);

      // Reset stores
      final StoreManager storeManager = _host.getManager(StoreManager.class);
      storeManager.resetProjectStores(_project.getID());

      // Create Tag
      final ServerRepositoryManager repositoryManager = _host.getManager(ServerRepositoryManager.class);
      final RevisionImpl revision = repositoryManager.getLatestRevision(_project.getID());
      // The tag comment lists each file as "[name]" followed by its infos. addBackupFilenames
      // later reads those "[name]" lines back to resolve dependencies.
      repositoryManager.createTag(_project.getID(), revision.getId(), "Import", getClass().getSimpleName(), backupInfosToTag(_backups, backupInfos), null);

      // Activate project
      projectManager.activateProject(_project.getID());
      log("Project activated");

      // Fire complete rebuild
      setStatus("Search index rebuild queued...", true);
      // Runs on the execution queue after call() returns. It waits for the ReferenceManager to
      // finish with the project before rebuilding the search index.
      final Runnable rebuild = new Runnable() {
        public void run() {
          final ReferenceManager referenceManager = _host.getManager(ReferenceManager.class);
          // reindex only after the reference manager has finished
          referenceManager.waitUntilFinished(_project.getID());
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Rebuilding search index for project " + _project.getID() + " started...", LOGGER);
          }
          _host.getManager(SearchManager.class).reindexNow(_project.getID());
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Rebuilding search index for project " + _project.getID() + " finished.", LOGGER);
          }
        }
      };
      _host.getManager(ExecutionManager.class).execute(rebuild, "RebuildAfterImport", ExecutionManager.Queue.DEFAULT);

      setProgress(1.0f);
      log("Backup import of " + _project.getName() + " finished in " + StringUtil.getDurationString(System.currentTimeMillis() - time));
      setStatus("Backup import finished", false);

      // Warnings written with plain log() do not raise the error count, so they do not make the
      // result false.
      return getErrorCount() == 0;
    } catch (Throwable t) {
      final String message = "Error importing backup " + _project.getName() + " - " + t;
      final String stacktrace = de.galbevo.common.StringUtil.stackTraceToStringWithVersionInfo(t);
      log(message);
      log(stacktrace);
      Logging.logError(message, t, LOGGER);
      importError = t;
      return false;
    } finally {
      _finishedTime = System.currentTimeMillis();
      IoUtil.safeClose(_logWriter);
      _running = false;
      synchronized (_logSync) {
        _progress.setThrowable(importError);
        _progress.setFinished(true);
      }
    }
  }

  /**
   * Builds sections such as "[a]\nServer=s1\nProjectId=7\n\n[b]\n\n"; a file without infos gets
   * only its header and a blank line.
   */
  private String backupInfosToTag(final List<ExportFile> backups, final Map<ExportFile, Map<String, String>> backupInfos) {
    final StringBuilder sb = new StringBuilder();
    for (final ExportFile backup : backups) {
      sb.append('[').append(backup.getName()).append(']').append('\n');
      if (backupInfos.containsKey(backup)) {
        final Map<String, String> infos = backupInfos.get(backup);
        for (final Map.Entry<String, String> entry : infos.entrySet()) {
          sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  /**
   * Returns a fresh map filled from the named custom property set. An IOException is logged,
   * counted as an error and turned into null.
   */
  private static Map<String, String> getCustomProperties(final ImportContext context, final String name) {
    final Map<String, String> properties = new HashMap<String, String>();
    try {
      // Load data provided by manager
      properties.putAll(ExportUtil.getCustomProperties((RepositoryManager) context.getManager(ServerRepositoryManager.class),
                                                       context.getProject().getID(), -1, name));
    } catch (IOException e) {
      // A load failure is logged and counted as an error, and null is returned.
      context.log("Error loading project custom properties '" + name + "' - " + e, e, true);
      return null;
    }
    return properties;
  }

  /**
   * The IOException is rethrown as IOError, which the method does not declare, so callers get it
   * unchecked.
   */
  private static void setCustomProperties(final ImportContext context, final String name, final Map<String, String> properties) {
    try {
      // Save all custom properties changes
      ExportUtil.setCustomProperties(context.getManager(RepositoryManager.class),
                                     context.getCurrentRevision(), context.getProject().getID(), name, properties);
    } catch (IOException e) {
      throw new IOError("Error setting project custom properties - " + e, e);
    }
  }

  /**
   * With no project source infos, the file infos are returned without comparison. Otherwise
   * Server, ProjectId and ProjectName are compared and mismatches only logged. The file infos,
   * possibly null or empty, are returned in every case.
   */
  private static Map<String, String> checkSourceInfos(final ImportContext context, final ExportFile backup, final Map<String, String> sourceInfos) {
    // get the file's source info
    final Map<String, String> infos = (Map<String, String>) context.getAttribute("backupInfo");

    if (sourceInfos == null) {
      return infos;
    } else if (infos == null || infos.isEmpty()) {
      context.log("Warning: No backup source informations found in file " + backup.getName() + " (" + backup.getType() + ')');
    } else {
      final String server = infos.get("Server");
      if (server == null) {
        context.log("Warning: Missing Server info in file " + backup.getName() + " (" + backup.getType() + ')');
      } else if (!server.equals(sourceInfos.get("Server"))) {
        context.log("Warning: Server mismatch for file " + backup.getName() + " (" + backup.getType() + ")" +
                    ", file server = " + server +
                    ", project server = " + sourceInfos.get("Server"));
      }

      final String projectId = infos.get("ProjectId");
      if (projectId == null) {
        context.log("Warning: Missing ProjectId info in file " + backup.getName() + " (" + backup.getType() + ')');
      } else if (!projectId.equals(sourceInfos.get("ProjectId"))) {
        context.log("Warning: ProjectId mismatch for file " + backup.getName() + " (" + backup.getType() + ")" +
                    ", file ProjectId = " + projectId +
                    ", project ProjectId = " + sourceInfos.get("ProjectId"));
      }

      final String projectName = infos.get("ProjectName");
      if (projectName == null) {
        context.log("Warning: Missing ProjectName info in file " + backup.getName() + " (" + backup.getType() + ')');
      } else if (!projectName.equals(sourceInfos.get("ProjectName"))) {
        context.log("Warning: ProjectName mismatch for file " + backup.getName() + " (" + backup.getType() + ")" +
                    ", file ProjectName = " + projectName +
                    ", project ProjectName = " + sourceInfos.get("ProjectName"));
      }
    }

    return infos;
  }

  /**
   * Returns the summed file lengths, 0 for an empty list. Any file that is neither DIFFERENTIAL
   * nor INCREMENTAL makes it throw.
   */
  private static double checkBackupFileSet(final List<ExportFile> backups) {
    double sizeSum = 0;
    for (final ExportFile backup : backups) {
      // Sum up sizes
      sizeSum += (double) backup.getLength();
      // Check type
      if (backup.getType() != ExportFile.ExportType.DIFFERENTIAL && backup.getType() != ExportFile.ExportType.INCREMENTAL) {
        throw new IllegalArgumentException("Illegal backup file type: " + backup.getName() + " (" + backup.getType() + ')');
      }
    }
    return sizeSum;
  }

  /**
   * Pages through the project's tags 1024 at a time, starting from the largest possible id. Each
   * next bound is one below the last returned tag's id, and paging stops at an empty page or a
   * bound of 0.
   */
  private static void addBackupFilenames(final RepositoryManager repositoryManager, final long projectId, final Set<String> filenames) throws IOException {
    long maxTagId = Long.MAX_VALUE;
    List<Tag> tags;
    while (maxTagId > 0) {
      tags = repositoryManager.getTags(projectId, maxTagId, 1024);
      if (tags.isEmpty()) {
        break;
      }
      for (final Tag tag : tags) {
        if (tag.getName().equals("Import")) {
          final BufferedReader reader = new BufferedReader(new StringReader(tag.getComment()));
          try {
            String line;
            while ((line = reader.readLine()) != null) {
              // Only bracketed lines count: "[full.bak]" adds "full.bak", while key=value and
              // blank lines are ignored.
              if (line.startsWith("[") && line.endsWith("]")) {
                filenames.add(line.substring(1, line.length() - 1));
              }
            }
          } finally {
            reader.close();
          }
        }
      }
      maxTagId = tags.get(tags.size() - 1).getId() - 1;
    }
  }
}
