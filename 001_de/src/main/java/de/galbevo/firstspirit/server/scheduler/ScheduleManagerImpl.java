/*
 * Keeps the server's schedule entries, task templates, run statistics and execution history,
 * stores them as XML under data/schedule, and runs entries as jobs on the ExecutionManager.
 * startManager builds the delayed save operations, loads the files, adds any missing server
 * default entries and queues each active entry through addToSchedule. When a queued or started
 * ScheduleRunnable fires, it checks the parallel-execution rule, maintenance mode and project
 * state. It then runs the entry's tasks as TaskCallables and, in its finally block, records
 * statistics and history and queues the entry's next run. _entries and _taskTemplates are guarded
 * by locking on themselves; _schedule maps each execution id to its runnable;
 * _runningScheduleEntries maps an entry id to the execution that holds its non-parallel slot.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.IOBuffer;
import de.galbevo.common.InterruptedError;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.ScheduledFutureWrapper;
import de.galbevo.common.util.SuspendableThread;
import de.galbevo.firstspirit.access.ConcurrentChangeException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.CancelSchedule;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryFailure;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTestResult;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.admin.ScheduleTaskTestResultImpl;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.generate.MediaFileSystem;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.logging.CountingFileLogger;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.logging.audit.AuditLogger;
import de.galbevo.firstspirit.logging.audit.AuditLogging;
import de.galbevo.firstspirit.logging.audit.ProjectDTOLogger;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.ClusterManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ScheduleManagerProxy;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.DelayedOperation;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.PasswordPropertyContext;
import de.galbevo.firstspirit.server.ServerServerManager;
import de.galbevo.firstspirit.server.ServerShuttingDownException;
import de.galbevo.firstspirit.server.backup.ServerBackupListener;
import de.galbevo.firstspirit.server.clustering.NoSlaveFoundException;
import de.galbevo.firstspirit.server.clustering.RemoteExecutor;
import de.galbevo.firstspirit.server.clustering.SlaveNotRegisteredException;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.ScheduleEntryControlEventImpl;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.io.UserServiceFactory;
import de.galbevo.firstspirit.server.module.MutableClassLoader;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * The ScheduleManager implementation.
 */
public final class ScheduleManagerImpl  extends AbstractManager implements ScheduleManager, ServerBackupListener
{
  /**
   * Logging category passed to every Logging call in this class and its inner classes, so all
   * schedule log lines share one source.
   */
  private static final Class<?> LOGGER = ScheduleManagerImpl.class;

  /**
   * File names below resolve against getSchedulerDir(); each one is written only by the matching
   * delayed save task built in startManager and read once by the load methods.
   */
  private static final String ENTRIES_FILENAME = "scheduleEntries.xml"; //$NON-NLS-1$
  private static final String TASK_TEMPLATES_FILENAME = "scheduleTaskTemplates.xml"; //$NON-NLS-1$
  private static final String STATISTIC_FILENAME = "statistic.xml"; //$NON-NLS-1$
  private static final String HISTORY_FILENAME = "history.xml"; //$NON-NLS-1$
  private static final String GENERATE_NAME = "generate"; //$NON-NLS-1$
  private static final String MAILTEXT_FILENAME = "DefaultMailText.txt"; //$NON-NLS-1$
  /**
   * Relative to the server base directory; checkDefaultMailTextFile creates it from the same-named
   * classpath resource when absent, and getDefaultMailText/setDefaultMailText read and replace it.
   */
  private static final String SERVER_MAILTEXT_FILE = "conf" + File.separator + "server" + File.separator + MAILTEXT_FILENAME; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The name of the jmx bean for the ScheduleManager.
   */
  private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ScheduleManager";

  /**
   * Master set of schedule entries; every access that must see a stable set locks on the set
   * itself, and public getters hand out clones so callers cannot change these objects directly.
   */
  private final Set<ScheduleEntryDTO> _entries = new HashSet<ScheduleEntryDTO>();
  /**
   * Master set of task templates, guarded by locking on the set; saveScheduleTaskTemplate may take
   * the _entries lock while holding this one, so templates are locked before entries.
   */
  private final Set<ScheduleTaskTemplateDTO> _taskTemplates = new HashSet<ScheduleTaskTemplateDTO>();
  /**
   * Execution id to runnable for every execution that is queued on a timer or currently running;
   * an id is removed in ScheduleRunnable.run's inner finally, before the entry is queued again.
   */
  private final ConcurrentMap<Long, ScheduleRunnable> _schedule = new ConcurrentHashMap<Long, ScheduleRunnable>();
  /**
   * Run statistic and history both stay null after stopManager; ScheduleRunnable.run checks
   * _statistic for null because an execution can finish after the manager stopped.
   */
  private Statistic _statistic;
  private ScheduleHistory _history;
  /**
   * Deferred XML writers built in startManager with the cyclicSaveTime delay (default 60 seconds);
   * changes call request() so many edits lead to one write, and stopManager runs pending ones
   * before dropping them.
   */
  private DelayedOperation _saveStatistic;
  private DelayedOperation _saveHistory;
  private DelayedOperation _saveEntries;
  private DelayedOperation _saveTaskTemplates;
  /**
   * Entry id to the runnables created for that entry; the lists are plain ArrayLists that
   * addToSchedule, executeEntry, removeQueuedEntry and run() add to and remove from.
   */
  private final ConcurrentMap<Long, List<ScheduleRunnable>> _entryExecutionQueue = new ConcurrentHashMap<Long, List<ScheduleRunnable>>();
  /**
   * Entry id to the execution id holding its non-parallel slot; claimed with putIfAbsent and
   * released with remove(key, value), so only the holding execution can free it.
   */
  private final ConcurrentMap<Long, Long> _runningScheduleEntries = new ConcurrentHashMap<Long, Long>();
  /**
   * DISALLOWED_WAIT starts that are waiting for the running execution, keyed by their own
   * execution id; the future lets awaitTermination wait on them and the control lets
   * getQueuedEntries list them.
   */
  private final ConcurrentMap<Long, Pair<Future<Object>, ScheduleEntryControlDTO>> _waitingScheduleEntries = new ConcurrentHashMap<Long, Pair<Future<Object>, ScheduleEntryControlDTO>>();
  /**
   * Thread priority given to each running schedule thread; startManager reads and clamps it, and
   * run() applies it only when it differs from NORM_PRIORITY.
   */
  private int _threadPriority = Thread.NORM_PRIORITY;
  /**
   * True between backupPrepare and backupDone; getQueue is the only reader and uses it to move
   * admin-started server entries to the HIGH queue.
   */
  private boolean _paused = false;

  /**
   * Map holding the execution information. These information are about the last execution of the task. The previous
   * values will not be kept!
   */
  private final ConcurrentMap<Long, CompositeData> _executionInfo = new ConcurrentHashMap<Long, CompositeData>();
  
  /**
   * Listener instances kept in fields so stopManager can remove exactly the objects it registered.
   */
  private EventListener<ModuleEvent> _moduleEventListener;
  private EventListener<ProjectEvent> _projectEventListener;

  public ScheduleManagerImpl() { super(); }

  @Override
  public String getName() { return "ScheduleManager"; } //$NON-NLS-1$

  /**
   * Base for the XML files, per-entry store.bin files and the working folders of server-wide
   * entries: <base dir>/data/schedule.
   */
  private File getSchedulerDir() {
    return new File(getHost().getBaseDir(), "data" + File.separator + "schedule"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Startup order matters: the save operations must exist before any load may request a save,
   * history must be loaded before runnables are queued because TaskCallable reads it, and event
   * listeners are attached last.
   */
  @Override
  public void startManager() {
    final int saveDelay = getHost().getManager(ServerManager.class).getIntProperty("cyclicSaveTime", 60); //$NON-NLS-1$
    Logging.logInfo("save delay is " + saveDelay + " seconds", LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
    _threadPriority = getManager(ServerManager.class).getIntProperty("schedule.thread_priority", Thread.NORM_PRIORITY); //$NON-NLS-1$
    // Out-of-range values are clamped, for example 15 becomes MAX_PRIORITY (10) and 0 becomes
    // MIN_PRIORITY (1); the info line is logged only when the value is not the default.
    if (_threadPriority != Thread.NORM_PRIORITY) {
      if (_threadPriority < Thread.MIN_PRIORITY) {
        _threadPriority = Thread.MIN_PRIORITY;
      } else if (_threadPriority > Thread.MAX_PRIORITY) {
        _threadPriority = Thread.MAX_PRIORITY;
      }
      Logging.logInfo("thread priority for schedule task is " + _threadPriority + " (default value is "+ Thread.NORM_PRIORITY +", min is " + Thread.MIN_PRIORITY + ", max is " + Thread.MAX_PRIORITY+ ')', LOGGER); //$NON-NLS-1$
    }

    // Creates log/schedule, where ScheduleRunnable and TaskCallable write one log file per
    // execution and per task.
    new File(getHost().getBaseDir(), File.separator + "log" + File.separator + "schedule").mkdirs();

    final Runnable saveStatisticTask = new Runnable() {
      @Override
      public void run() {
        final String filename = getSchedulerDir().getAbsolutePath() + File.separator + STATISTIC_FILENAME;
        try {
          // Written without a lock on _statistic; it runs on whatever thread the DelayedOperation
          // uses.
          saveXml(_statistic, filename);
          if (Logging.isDebugEnabled(LOGGER)) { Logging.logDebug("saved " + filename, LOGGER); } //$NON-NLS-1$
        } catch (IOException e) {
          Logging.logError("saving statistic file '" + filename + "' failed - " + e, e, LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    };
    _saveStatistic = new DelayedOperation(saveStatisticTask, getHost(), saveDelay, TimeUnit.SECONDS);

    final Runnable saveHistoryTask = new Runnable() {
      @Override
      public void run() {
        final String filename = getSchedulerDir().getAbsolutePath() + File.separator + HISTORY_FILENAME;
        try {
          // Filters the list returned by getAll and writes that list, so the history in memory
          // keeps the RUNNING controls.
          final List<ScheduleEntryControlDTO> all = _history.getAll();
          for (Iterator<ScheduleEntryControlDTO> it = all.iterator(); it.hasNext();) {
            final ScheduleEntryControlDTO dto = it.next();
            if (dto.getState() == RunState.RUNNING) {
              // running entries are not persisted
              it.remove();
            }
          }
          saveXml(all, filename);
          if (Logging.isDebugEnabled(LOGGER)) { Logging.logDebug("saved " + filename, LOGGER); } //$NON-NLS-1$
        } catch (IOException e) {
          Logging.logError("saving history file '" + filename + "' failed - " + e, e, LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    };
    _saveHistory = new DelayedOperation(saveHistoryTask, getHost(), saveDelay, TimeUnit.SECONDS);

    final Runnable saveTaskTemplatesTask = new Runnable() {
      @Override
      public void run() {
        final String filename = getSchedulerDir().getAbsolutePath() + File.separator + TASK_TEMPLATES_FILENAME;
        try {
          // Locked so the serializer never walks the set while saveScheduleTaskTemplate or a
          // removal changes it.
          synchronized (_taskTemplates) {
            saveXml(_taskTemplates, filename);
          }
          if (Logging.isDebugEnabled(LOGGER)) { Logging.logDebug("saved " + filename, LOGGER); } //$NON-NLS-1$
        } catch (IOException e) {
          Logging.logError("saving task templates file '" + filename + "' failed - " + e, e, LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    };
    _saveTaskTemplates = new DelayedOperation(saveTaskTemplatesTask, getHost(), saveDelay, TimeUnit.SECONDS);

    // load task templates
    synchronized (_taskTemplates) {
      // Task templates are loaded before entries; the lock is already held here, so
      // loadTaskTemplateList re-enters it.
      loadTaskTemplateList();
      Logging.logInfo("loaded " + _taskTemplates.size() + " schedule task templates", LOGGER); //$NON-NLS-1$
    }

    // create save job must be done before loading entries
    // because loading has to correct values
    final Runnable saveEntriesTask = new Runnable() {
      @Override
      public void run() {
        final String filename = getSchedulerDir().getAbsolutePath() + File.separator + ENTRIES_FILENAME;
        try {
          synchronized (_entries) {
            saveXml(_entries, filename);
          }
          if (Logging.isDebugEnabled(LOGGER)) { Logging.logDebug("saved " + filename, LOGGER); } //$NON-NLS-1$
        } catch (IOException e) {
          Logging.logError("saving entry file '" + filename + "' failed - " + e, e, LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    };
    _saveEntries = new DelayedOperation(saveEntriesTask, getHost(), saveDelay, TimeUnit.SECONDS);

    // If loading throws or the file is absent, _statistic stays null and is replaced by an empty
    // Statistic, so later calls to getStatistic and setLastExecutionTime always have an object.
    final String statisticXml = getSchedulerDir().getAbsolutePath() + File.separator + STATISTIC_FILENAME;
    // Set by loadXml when password properties must be written again; the matching save request is
    // issued near the end of startManager once all state is ready.
    final AtomicBoolean saveStatistic = new AtomicBoolean();
    try {
      _statistic = loadXml(statisticXml, saveStatistic);
    } catch (Exception e) {
      Logging.logError("loading statistic '" + statisticXml+ "' failed - " + e, e, LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (_statistic == null) {
      _statistic = new Statistic();
    }

    synchronized (_entries) {
      // Held under the lock together with createServerStandardSchedule so the server defaults are
      // only created when the freshly loaded set lacks them.
      loadEntryList();
      Logging.logInfo("loaded " + _entries.size() + " schedule entries", LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
      createServerStandardSchedule();
    }

    // Both maps are cleared before queuing, so a restart without stopManager cannot keep runnables
    // from an earlier start.
    _entryExecutionQueue.clear();
    _schedule.clear();
    // History size limit comes from schedule.historySize, default 1000 controls.
    loadHistory(getManager(ServerManager.class).getIntProperty("schedule.historySize", 1000)); //$NON-NLS-1$
    // Iterates _entries without its lock; each entry is cloned so the runnable owns a copy that
    // later edits to _entries cannot change.
    for (ScheduleEntryDTO entry : _entries) {
      addToSchedule(entry.clone());
    }

    super.startManager();

    final EventManager eventManager = getHost().getManager(EventManager.class);
    // Lambdas are stored in fields; stopManager removes the same instances.
    _projectEventListener = event -> onProjectEvent(event);
    eventManager.addEventListener(new TypeEventFilter(Event.EventType.PROJECT),
        _projectEventListener);
    _moduleEventListener = event -> onModuleEvent(event);
    eventManager.addEventListener(new TypeEventFilter(Event.EventType.MODULE),
        _moduleEventListener);
    checkDefaultMailTextFile();
    // The running and waiting maps and the MBean execution info start empty for each start of the
    // manager.
    _runningScheduleEntries.clear();
    _waitingScheduleEntries.clear();
    _executionInfo.clear();

    if (saveStatistic.get()) {
      _saveStatistic.request();
    }

    // Registers this manager so backupPrepare and backupDone can toggle _paused while a backup
    // runs.
    getManager(BackupManager.class).addServerBackupListener(this);

    // MBean registration depends on the named feature switch; a RuntimeException is only logged so
    // startup continues without the bean.
    if (TsFeatures.TS_198971.isEnabled()) {
      try {
        registerMBean(JMX_NAME, ScheduleManagerMBean.class, new ScheduleManagerMBeanImpl());
      } catch (RuntimeException e){
        Logging.logError("failed to register mbean " + JMX_NAME, e, LOGGER);
      }
    }
    
  }
  
  /**
   * Shuts down in reverse: detach from backups, events and JMX, cancel every queued or running
   * execution, write pending saves, then clear the in-memory state.
   */
  @Override
  public void stopManager() {
    
    getManager(BackupManager.class).removeServerBackupListener(this);
    super.stopManager();
    unRegisterMBean(JMX_NAME);
    try {
    final EventManager eventManager = getHost().getManager(EventManager.class);
    if (_projectEventListener != null) {
      eventManager.removeEventListener(_projectEventListener);
    }
    if (_moduleEventListener != null) {
      eventManager.removeEventListener(_moduleEventListener);
    }
    } catch (final Exception e) {
      Logging.logError("cannot detach from event manager - " + e, e, LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // cancel(true) interrupts running executions; the loop then waits up to one second per live
    // thread, so stopping with N running entries can take up to N seconds.
    for (ScheduleRunnable scheduled : _schedule.values()) {
      scheduled._future.cancel(true);
      final Thread t = scheduled._thread;
      if (t != null && t.isAlive()) {
        try {
          t.join(1000);
        }
        catch (final InterruptedException e) {
          // If the stopping thread itself is interrupted while joining, the schedule thread is
          // interrupted again as a last attempt.
          Logging.logError(" error during cancel of schedule '" + scheduled._name + "' - " + e, e, LOGGER); //$NON-NLS-1$
          t.interrupt();
        }
      }
    }

    // Pending saves run before each field is nulled; _statistic is cleared only after its own save
    // has run.
    _saveStatistic.doNowIfRequested();
    _saveStatistic = null;
    _saveHistory.doNowIfRequested();
    _saveHistory = null;
    _saveEntries.doNowIfRequested();
    _saveEntries = null;
    _statistic = null;
    _saveTaskTemplates.doNowIfRequested();
    _saveTaskTemplates = null;
    _schedule.clear();
    _history = null;
    synchronized (_entries) {
      _entries.clear();
    }
    synchronized (_taskTemplates) {
      _taskTemplates.clear();
    }
    _runningScheduleEntries.clear();
    _waitingScheduleEntries.clear();
  }

  /**
   * Runs only when the mail text file is missing; the parent directory is taken by cutting the
   * path at its last separator and created first.
   */
  private synchronized void checkDefaultMailTextFile() {
    final File mailTextFile = new File(getHost().getBaseDir(), SERVER_MAILTEXT_FILE);

    if (!mailTextFile.exists()) {
      try {
        new File(mailTextFile.getPath().substring(0, mailTextFile.getPath().lastIndexOf(File.separator))).mkdirs();
        final InputStream stream = getClass().getResourceAsStream(MAILTEXT_FILENAME);

        // A missing classpath resource is logged as an error and no file is written, so
        // getDefaultMailText will later throw FileNotFoundException.
        if (stream != null) {
          FileUtilities.copyStream(new InputStreamReader(stream), new FileWriter(mailTextFile));
          Logging.logInfo("created default mail text file '" + mailTextFile.getAbsolutePath(), LOGGER); //$NON-NLS-1$
        } else {
          Logging.logError("default mail text file '" + mailTextFile.getAbsolutePath() + "' not found", LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        }
      } catch (IOException e) {
        Logging.logError("saving default mail text file '" + mailTextFile.getAbsolutePath() + "' failed " + e, e, LOGGER); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }
  }

  /**
   * Deletes staging folders of projects that no longer exist: numeric subfolders of the staging
   * path, and sibling folders named with the FS5STAGING id, an underscore and a project id.
   */
  @Override
  public void cleanStagingDirectories() {
    final ProjectManager projectManager = getManager(ProjectManager.class);
    final Set<Long> projectIds = new HashSet<Long>();
    for (final ProjectDTO project : projectManager.getAllProjects()) {
      projectIds.add(Long.valueOf(project.getID()));
    }
    final File stagingDir = new File(AccessImplUtil.getStagingPath(getManager(WebServerManager.class)));
    if (stagingDir.exists()) {
      File[] files = stagingDir.listFiles();
      // listFiles returns null when the directory cannot be read, so that case skips the loop.
      if (files != null) {
        for (File file : files) {
          if (file.isDirectory()) {
            try {
              // Only purely numeric names are treated as project folders; a name such as "tmp"
              // throws NumberFormatException and is left in place.
              final Long id = new Long(file.getName());
              if (!projectIds.contains(id)) {
                Logging.logInfo("Deleting obsolete staging directory: " + file, LOGGER);
                FileUtilities.deleteTree(file);
              }
            } catch (final NumberFormatException e) {
              // ok
            }
          }
        }
      }
      // The second pass looks one level up; for example a folder named prefix + "42" is deleted
      // when no project 42 exists, while prefix + "old" is kept.
      final File webappDir = stagingDir.getParentFile();
      if (webappDir != null) {
        final String prefix = WebAppType.FS5STAGING.getId() + '_';
        files = webappDir.listFiles();
        if (files != null) {
          for (File file : files) {
            if (file.isDirectory() && file.getName().startsWith(prefix)) {
              try {
                final Long id = new Long(file.getName().substring(prefix.length()));
                if (!projectIds.contains(id)) {
                  Logging.logInfo("Deleting obsolete staging directory: " + file, LOGGER);
                  FileUtilities.deleteTree(file);
                }
              } catch (final NumberFormatException e) {
                // ok
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns server-wide entries (project id -1) that contain at least one MaintenanceModeTaskDTO;
   * the break adds each entry once even if it has several such tasks.
   */
  @Override
  public List<ScheduleEntryDTO> getMaintenanceEntries() {
    final List<ScheduleEntryDTO> result = new ArrayList<ScheduleEntryDTO>();
    // Going through getScheduleForProject(-1) also creates missing server default entries as a
    // side effect.
    for (final ScheduleEntryDTO entry : getScheduleForProject(-1)) {
      for (final ScheduleTaskDTO task : entry.getTasks()) {
        if (task instanceof MaintenanceModeTaskDTO) {
          result.add(entry);
          break;
        }
      }
    }
    return result;
  }



  @Override
  public Class<?> getManagerInterface() {
    return ScheduleManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return ScheduleManagerProxy.class;
  }

  @Override
  protected ManagerCallHandler _getServerHandler() {
    return new ExtendedServerHandler(getHost(), this);
  }

  /**
   * Events that arrive before startManager completes or after stop are ignored, since the save
   * operations and history may not exist.
   */
  public void onProjectEvent(final ProjectEvent event) {
    if (!isStarted()) {
      return;
    }
    switch (event.getOperation()) {
      case PROJECT_DEACTIVATED:
      // With the DEACTIVATE_SCHEDULE_ENTRIES attribute set to TRUE the entries are switched off
      // and their queued runs removed; otherwise only running executions of the project are
      // cancelled and the entries stay active.
      if (shouldDeactivateScheduleEntries(event)) {
        projectDeactivated(event.getProjectId(), false);
      }
      else {
        abortRunningEntries(event.getProjectId());
      }
      break;
      case PROJECT_DELETED:
      // Deletion removes the entries from _entries without cancelling queued runnables; such a
      // runnable later fails in checkForDeactivatedProject and is not queued again because
      // getScheduleEntry returns null in run()'s finally.
      projectDeactivated(event.getProjectId(), true);
      break;
      case PROJECT_ACTIVATED:
      // creates missing standard schedule entries for this project
      getScheduleForProject(event.getProjectId());
      break;
      default:
    }
  }

  /**
   * Module changes may add or remove task classes, so entries are written first, keeping unsaved
   * edits, and then read back through the server class loader.
   */
  public void onModuleEvent(final ModuleEvent event) {
    if (!isStarted()) {
      return;
    }
    Logging.logDebug("Module operation received for " + event.getModuleName() + " (" + event.getOperation() + "). Reloading entries.", LOGGER); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    synchronized (_entries) {
      _saveEntries.doNow();
      loadEntryList();
    }
  }

  /**
   * Deactivation and deletion share the scan; only deactivation collects ids, because only then
   * must queued runs be removed here.
   */
  private void projectDeactivated(long projectId, boolean delete) {
    if (Logging.isDebugEnabled(LOGGER)) {
      if (delete) {
        Logging.logDebug("delete schedule entries for project " + projectId, LOGGER); //$NON-NLS-1$
      } else {
        Logging.logDebug("deactivate schedule entries for project " + projectId, LOGGER); //$NON-NLS-1$
      }
    }

    final Set<Long> entriesToStop;
    if (delete) {
      // The immutable empty set is never added to, since the delete branch below removes the entry
      // instead of collecting its id.
      entriesToStop = Collections.emptySet();
    } else {
      entriesToStop = new HashSet<Long>();
    }

    boolean save = false;
    synchronized (_entries) {
      // Snapshot of the entries before the change, handed to the audit logger together with the
      // changed live set.
      final HashSet<ScheduleEntryDTO> oldEntries = cloneScheduleEntryDTOs();
      for (final Iterator<ScheduleEntryDTO> it = _entries.iterator(); it.hasNext();) {
        final ScheduleEntryDTO entry = it.next();
        if (entry.getProjectId() == projectId) {
          save = true;
          if (delete) {
            it.remove();
          } else {
            entriesToStop.add(entry.getId());
            entry.setActive(false);
            // Raising the version makes a later lockScheduleEntry with the client's old version
            // either fail with CHANGED or return this fresh copy.
            entry.setVersion(entry.getVersion() + 1);
          }
        }
      }
      if (save) {
        logScheduleEntryChanges(projectId, oldEntries);
      }
      oldEntries.clear();
    }

    if (save) {
      _saveEntries.request();
    }

    // removeQueuedEntry leaves running executions alone, so a run already in progress for a
    // deactivated entry finishes normally.
    if (!entriesToStop.isEmpty()) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("remove scheduled entries for project " + projectId, LOGGER); //$NON-NLS-1$
      }
      for (final Long entryId : entriesToStop) {
        removeQueuedEntry(entryId);
      }
    }
  }

  /**
   * Only executions with a thread set are cancelled; timer-queued ones for the project stay queued
   * and are stopped later by checkForDeactivatedProject if the project is inactive.
   */
  private void abortRunningEntries(long projectId) {
    if (Logging.isDebugEnabled(LOGGER)) { Logging.logDebug("abort running schedule entries for project " + projectId, LOGGER); } //$NON-NLS-1$
    for (final ScheduleRunnable entry : _schedule.values()) {
      if (entry.getEntry().getProjectId() == projectId) {
        if (entry.isRunning()) {
          entry.cancel();
        }
      }
    }
  }

  /**
   * Adds the four default project entries when no entry of the project has the matching name, so
   * renaming a default entry causes a new one with the default name to be created.
   */
  private void createStandardSchedule(long projectId, List<ScheduleEntryDTO> projectScheduleEntries) {
    boolean createGenerateFull = true;
    boolean createGeneratePartly = true;
    boolean createRepairReferences = true;
    boolean createRebuildSearchIndex = true;

    for (final ScheduleEntryDTO dto : projectScheduleEntries) {
      final String name = dto.getName();
      if ("generate full".equals(name)) {
        createGenerateFull = false;
      } else if ("generate partly".equals(name)) {
        createGeneratePartly = false;
      } else if ("Repair references".equals(name)) {
        createRepairReferences = false;
      } else if ("Rebuild search index".equals(name)) {
        createRebuildSearchIndex = false;
      }
    }

    // Full generation: manual start only, deletes the output directory, creates media files, and
    // cancels the schedule when nothing changed.
    if (createGenerateFull) {
      final ScheduleEntryDTO scheduleEntry = createScheduleEntry(projectId, "generate full");
      final FixedExecutionScheduleDTO executionSchedule = new FixedExecutionScheduleDTO();
      executionSchedule.setManual(true);
      scheduleEntry.setExecutionScheduleDTO(executionSchedule);
      final GenerateTaskDTO task = new GenerateTaskDTO(GENERATE_NAME);
      scheduleEntry.getTasks().add(task);
      scheduleEntry.setSystem(true);
      scheduleEntry.setAllowInteractiveExecution(true);
      task.setType(GenerateTask.Type.Full);
      task.setDeleteDirectory(true);
      task.setCreateMediaFiles(true);
      task.setCancelScheduleWhenNoChanges(true);
      // Enables every template set for every project language; for 2 languages and 3 template sets
      // the map has 2 keys, each mapping 3 set ids to true.
      final Map<String, Map<Long, Boolean>> ltmap = task.getLanguages2TemplateSetsMap();
      final ProjectDTO projectDTO = getHost().getManager(ProjectManager.class).getProject(projectId);
      final List<TemplateSetDTO> templateSetList = projectDTO.getTemplateSets();
      for (final LanguageDTO lang : projectDTO.getLanguages()) {
        final Map<Long, Boolean> tsmap = new HashMap<Long, Boolean>();
        for (final TemplateSetDTO set : templateSetList) {
          tsmap.put(Long.valueOf(set.getId()), true);
        }
        ltmap.put(lang.getAbbreviation(), tsmap);
      }
      // Each new entry is saved through saveScheduleEntry, so it gets a version, is audited and
      // persisted, and is appended to the caller's list so the caller sees it at once.
      saveScheduleEntry(scheduleEntry);
      projectScheduleEntries.add(scheduleEntry);
    }

    // Partial generation differs from full generation only in letting users pick start nodes and
    // keeping the output directory.
    if (createGeneratePartly) {
      final ScheduleEntryDTO scheduleEntry = createScheduleEntry(projectId, "generate partly");
      final FixedExecutionScheduleDTO executionSchedule = new FixedExecutionScheduleDTO();
      executionSchedule.setManual(true);
      scheduleEntry.setExecutionScheduleDTO(executionSchedule);
      final GenerateTaskDTO task = new GenerateTaskDTO(GENERATE_NAME);
      scheduleEntry.getTasks().add(task);
      scheduleEntry.setSystem(true);
      scheduleEntry.setAllowInteractiveExecution(true);
      task.setType(GenerateTask.Type.Partial);
      task.setStartNodeListDefinableByUser(true);
      task.setDeleteDirectory(false);
      task.setCreateMediaFiles(true);
      task.setCancelScheduleWhenNoChanges(true);
      final Map<String, Map<Long, Boolean>> ltmap = task.getLanguages2TemplateSetsMap();
      final ProjectDTO projectDTO = getHost().getManager(ProjectManager.class).getProject(projectId);
      final List<TemplateSetDTO> templateSetList = projectDTO.getTemplateSets();
      for (final LanguageDTO lang : projectDTO.getLanguages()) {
        final Map<Long, Boolean> tsmap = new HashMap<Long, Boolean>();
        for (final TemplateSetDTO set : templateSetList) {
          tsmap.put(Long.valueOf(set.getId()), true);
        }
        ltmap.put(lang.getAbbreviation(), tsmap);
      }
      saveScheduleEntry(scheduleEntry);
      projectScheduleEntries.add(scheduleEntry);
    }

    if (createRepairReferences) {
      final ScheduleEntryDTO scheduleEntry = createScheduleEntry(projectId, "Repair references");
      final FixedExecutionScheduleDTO executionSchedule = new FixedExecutionScheduleDTO();
      executionSchedule.setManual(true);
      scheduleEntry.setExecutionScheduleDTO(executionSchedule);
      final RepairReferencesTaskDTO task = new RepairReferencesTaskDTO("Repair references");
      scheduleEntry.getTasks().add(task);
      scheduleEntry.setSystem(true);
      scheduleEntry.setAllowInteractiveExecution(true);
      saveScheduleEntry(scheduleEntry);
      projectScheduleEntries.add(scheduleEntry);
    }

    // Index rebuild is the only default entry that forbids parallel runs, both through the flag
    // and through the DISALLOWED mode that _start and checkForParallelExecution test.
    if (createRebuildSearchIndex) {
      final ScheduleEntryDTO scheduleEntry = createScheduleEntry(projectId, "Rebuild search index");
      final FixedExecutionScheduleDTO executionSchedule = new FixedExecutionScheduleDTO();
      executionSchedule.setManual(true);
      scheduleEntry.setExecutionScheduleDTO(executionSchedule);
      final RebuildIndexTaskDTO task = new RebuildIndexTaskDTO("Rebuild search index");
      scheduleEntry.getTasks().add(task);
      scheduleEntry.setSystem(true);
      scheduleEntry.setAllowInteractiveExecution(true);
      scheduleEntry.setAllowParallelExecution(false);
      scheduleEntry.setParallelExecutionMode(ScheduleEntry.ParallelExecutionMode.DISALLOWED.ordinal());
      saveScheduleEntry(scheduleEntry);
      projectScheduleEntries.add(scheduleEntry);
    }
  }

  /**
   * Server defaults are detected by task type, not by name, so a renamed clean-up, reporting or
   * update entry still counts as present.
   */
  private void createServerStandardSchedule() {
    boolean createCleanLog = true;
    boolean createReportingTask = true;
    boolean createServerUpdateTask = true;

    final SecureRandom random = CryptoUtilities.getSecureRandom();

    // The break ends the scan of an entry's tasks at its first matching task, so each entry can
    // clear at most one of the three flags.
    for (final ScheduleEntryDTO entry : _entries) {
      for (final ScheduleTaskDTO task : entry.getTasks()) {
        if (task instanceof CleanUpLogsTaskDTO) {
          createCleanLog = false;
          break;
        } else if (task instanceof ReportingTaskDTO) {
          createReportingTask = false;
          break;
        } else if (task instanceof ServerUpdateTaskDTO) {
          createServerUpdateTask = false;
          break;
        }
      }
    }
    if (createCleanLog) {
      Logging.logInfo("Creating log cleaning schedule entry", LOGGER); //$NON-NLS-1$
      final ScheduleEntryDTO scheduleEntry = createScheduleEntry(-1, "Clean up logs");
      final IntervalExecutionScheduleDTO executionSchedule = new IntervalExecutionScheduleDTO();
      // Starts on Sunday 00:00:00 of the current calendar week and repeats every week; the first
      // time may already be in the past.
      final Calendar cal = Calendar.getInstance();
      cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      executionSchedule.setNextExecutionTime(cal.getTime());
      executionSchedule.setInterval(604800000L); // 1 Week
      scheduleEntry.setExecutionScheduleDTO(executionSchedule);
      final CleanUpLogsTaskDTO task = new CleanUpLogsTaskDTO("Clean up logs");
      task.setCleanUpLogs(true);
      task.setCleanUpScheduleLogs(true);
      task.setCleanUpExportLogs(true);
      task.setCleanUpWebAppLogs(true);
      task.setMaxLogAge(30);
      task.setMaxScheduleLogAge(30);
      task.setMaxExportLogAge(30);
      task.setMaxWebAppLogAge(30);
      task.setLogAction(CleanUpLogsTask.Action.MOVE);
      task.setScheduleLogAction(CleanUpLogsTask.Action.MOVE);
      task.setExportLogAction(CleanUpLogsTask.Action.MOVE);
      task.setWebAppLogAction(CleanUpLogsTask.Action.MOVE);
      scheduleEntry.getTasks().add(task);
      saveScheduleEntry(scheduleEntry);
    }
    if (createReportingTask) {
    Logging.logInfo("Creating default report compaction schedule entry", LOGGER); //$NON-NLS-1$
    final ScheduleEntryDTO scheduleEntry = createScheduleEntry(-1L, "Report compaction");
    final IntervalExecutionScheduleDTO executionSchedule = new IntervalExecutionScheduleDTO();
    final Calendar cal = Calendar.getInstance();
    // Picks a random weekly slot: weekday 1 to 7 and a time between 00:00:00 and 03:59:59; for
    // example nextInt(7) = 2 gives DAY_OF_WEEK 3, Tuesday.
    cal.set(Calendar.DAY_OF_WEEK, random.nextInt(7) + 1); // 1-7
    cal.set(Calendar.HOUR_OF_DAY, random.nextInt(4)); // 0-3
    cal.set(Calendar.MINUTE, random.nextInt(60)); // 0-59
    cal.set(Calendar.SECOND, random.nextInt(60)); // 0-59
    executionSchedule.setNextExecutionTime(cal.getTime());
    executionSchedule.setInterval(604800000L); // 1 Week
    scheduleEntry.setExecutionScheduleDTO(executionSchedule);
    final ReportingTaskDTO task = new ReportingTaskDTO("Report compaction");
    // Caps one compaction run at 7200000 ms.
    task.setMaxCompactionRuntime(7200000L); // 2 hours
    scheduleEntry.getTasks().add(task);
    saveScheduleEntry(scheduleEntry);
    }
    if (createServerUpdateTask) {
      Logging.logInfo("Creating default server update schedule entry", LOGGER); //$NON-NLS-1$
      final ScheduleEntryDTO scheduleEntry = createScheduleEntry(-1L, "Server update");
      final IntervalExecutionScheduleDTO executionSchedule = new IntervalExecutionScheduleDTO();
      final Calendar cal = Calendar.getInstance();
      cal.set(Calendar.DAY_OF_WEEK, random.nextInt(7) + 1); // 1-7
      cal.set(Calendar.HOUR_OF_DAY, random.nextInt(4)); // 0-3
      cal.set(Calendar.MINUTE, random.nextInt(60)); // 0-59
      cal.set(Calendar.SECOND, random.nextInt(60)); // 0-59
      executionSchedule.setNextExecutionTime(cal.getTime());
      executionSchedule.setInterval(604800000L); // 1 Week
      scheduleEntry.setExecutionScheduleDTO(executionSchedule);
      final ServerUpdateTaskDTO task = new ServerUpdateTaskDTO("Server update");
      // The update entry is created inactive unless pull updates are enabled, and addToSchedule
      // skips inactive entries.
      scheduleEntry.setActive(getManager(ServerManager.class).isPullUpdateEnabled());
      scheduleEntry.getTasks().add(task);
      saveScheduleEntry(scheduleEntry);   
    }
  }

  /**
   * Each new entry takes a fresh id from the IdManager, so it never matches an existing entry in
   * saveScheduleEntry.
   */
  private ScheduleEntryDTO createScheduleEntry(long projectId, String name) {
    final ScheduleEntryDTO scheduleEntry = new ScheduleEntryDTO(getNextId(), name);
    scheduleEntry.setProjectId(projectId);
    return scheduleEntry;
  }

  /**
   * Replaces any stored entry with the same id by a clone of the argument, makes the name unique
   * within its project, raises the version, audits and persists, then queues the next run; returns
   * the name that was stored.
   */
  @Override
  public String saveScheduleEntry(ScheduleEntryDTO entry) {
    String name;
    synchronized (_entries) {
      final HashSet<ScheduleEntryDTO> oldEntries = cloneScheduleEntryDTOs();
      // Removal without audit logging, because the full change is logged once below; it also
      // cancels queued runnables of the old version so the new schedule replaces them.
      final ScheduleEntryDTO old = _removeScheduleEntry(entry.getId(), false);
      final ScheduleEntryDTO clone = entry.clone();

      final List<String> names = new ArrayList<String>();
      for (ScheduleEntryDTO e : _entries) {
        if (e.getProjectId() == clone.getProjectId() && e.getId() != clone.getId()) {
          names.add(e.getName());
        }
      }

      name = clone.getName();
      // Tries the plain name first, then appends a counter; with "X" and "X (1)" already used in
      // the project, the loop ends at "X (2)".
      for (int i = 1; names.contains(name); name = clone.getName() + " (" + i + ')', i++) {
        // find an unused name
      }
      if (!name.equals(clone.getName())) {
        clone.setName(name);
        // The caller's object is renamed too, so the copy queued below carries the stored name.
        entry.setName(name);
      }

      if (old != null) {
        // The stored version counts from the previous stored one when it existed, otherwise from
        // the caller's version.
        clone.setVersion(old.getVersion() + 1);
      } else {
        clone.setVersion(entry.getVersion() + 1);
      }
      _entries.add(clone);
      logScheduleEntryChanges(entry.getProjectId(), oldEntries);
      oldEntries.clear();
    }
    _saveEntries.request();
    // Queued from a clone of the caller's entry after the lock is released; addToSchedule ignores
    // it when inactive or without a next execution time.
    addToSchedule(entry.clone());
    return name;
  }

  /**
   * Same replace-by-id pattern as saveScheduleEntry, without name uniqueness; when the task name
   * of an existing template changes, entries that use the template are renamed too.
   */
  @Override
  public void saveScheduleTaskTemplate(ScheduleTaskTemplateDTO taskTemplate) {
    synchronized (_taskTemplates) {
      final HashSet<ScheduleTaskTemplateDTO> oldTaskTemplates = cloneScheduleTaskTemplateDTOs();
      final ScheduleTaskTemplateDTO old = _removeScheduleTaskTemplate(taskTemplate.getId(), false);
      final ScheduleTaskTemplateDTO clone = taskTemplate.clone();
      if (old != null) {
        clone.setVersion(old.getVersion() + 1);
      } else {
        clone.setVersion(taskTemplate.getVersion() + 1);
      }
      _taskTemplates.add(clone);
      logTaskTemplateChanges(taskTemplate.getProjectId(), oldTaskTemplates);
      oldTaskTemplates.clear();

      if (old != null && !old.getTask().getName().equals(clone.getTask().getName())) {
        // Called while the _taskTemplates lock is held; updateScheduleTaskNames then takes the
        // _entries lock.
        updateScheduleTaskNames(clone);
      }
    }

    _saveTaskTemplates.request();
  }

  /**
   * Renames every task created from this template to the template's new task name, kept unique
   * within each entry, then saves each changed entry.
   */
  private void updateScheduleTaskNames(ScheduleTaskTemplateDTO taskTemplate) {
    final String newName = taskTemplate.getTask().getName();
    Set<ScheduleEntryDTO> changedEntries = new HashSet<ScheduleEntryDTO>();

    synchronized (_entries) {
      for (ScheduleEntryDTO entry : _entries) {
        // Names of the entry's other tasks; template tasks are added as they are renamed, so two
        // template tasks in one entry become "N" and "N (1)".
        Set<String> usedNames = new HashSet<String>();
        for (ScheduleTaskDTO task : entry.getTasks()) {
          if (task.getTemplateId() != taskTemplate.getId()) {
            usedNames.add(task.getName());
          }
        }

        for (ScheduleTaskDTO task : entry.getTasks()) {
          if (task.getTemplateId() == taskTemplate.getId()) {
            String name = newName;
            for (int i = 1; usedNames.contains(name); name = newName + " (" + i + ')', i++) {
              // find an unused name
            }
            // Changes the live task objects inside _entries; saveScheduleEntry below then stores a
            // clone with a raised version.
            task.setName(name);
            usedNames.add(name);

            changedEntries.add(entry);
          }
        }
      }
    }

    // Saved outside the _entries lock; each save cancels and re-queues the entry's pending run.
    for (ScheduleEntryDTO entry : changedEntries) {
      saveScheduleEntry(entry);
    }
  }

  /**
   * Creates and queues a timed runnable for the entry's next execution time; inactive entries,
   * entries that already have a waiting runnable and entries without a next time (manual only) are
   * skipped.
   */
  private void addToSchedule(ScheduleEntryDTO entry) {
    if (!entry.isActive()) {
      return;
    }
    if (isEntryQueued(entry.getId())) {
      return;
    }
    final Date nextExecutionTime = entry.getNextExecutionTime();
    if (nextExecutionTime != null) {
      // Each queued run gets its own execution id, used as the _schedule key, in the control and
      // in the log file name.
      final long id = getNextId();
      final ScheduleRunnable runnable = new ScheduleRunnable(entry, id, nextExecutionTime.getTime());
      Logging.logInfo(runnable.getName() + " - scheduled for " + StringUtil.getDateString(nextExecutionTime.getTime()), LOGGER); //$NON-NLS-1$
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("System millis: " + System.currentTimeMillis() + ", system nanos: " + System.nanoTime(), LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        Logging.logDebug(runnable.getName() + " scheduled @" + nextExecutionTime.getTime(), LOGGER); //$NON-NLS-1$
      }
      // The control's start time is the planned time; run() overwrites it with the real start.
      runnable.setControl(new ScheduleEntryControlDTO(id, entry, nextExecutionTime.getTime()));
      // The runnable also receives the planned time, so a timer that fires early makes run() sleep
      // until that time.
      runnable.setFuture(getExecutionManager().schedule(runnable, runnable.getName(), nextExecutionTime));
      List<ScheduleRunnable> runnables = _entryExecutionQueue.get(entry.getId());
      if (runnables == null) {
        runnables = new ArrayList<ScheduleRunnable>();
        _entryExecutionQueue.put(entry.getId(), runnables);
      }
      runnables.add(runnable);
      _schedule.put(runnable.getExecutionId(), runnable);
    }
  }

  /**
   * Cancels without interrupt and forgets every queued runnable of the entry that has not started;
   * ConcurrentHashMap allows removing from _schedule while iterating its entry set.
   */
  private void removeQueuedEntry(long entryId) {
    for (Map.Entry<Long, ScheduleRunnable> entry : _schedule.entrySet()) {
      final ScheduleRunnable runnable = entry.getValue();
      if (runnable.getEntry().getId() == entryId && !runnable.isRunning()) {
        if (!runnable._future.cancel(false)) {
          Logging.logWarning("cannot cancel '" + runnable.getEntry().getName() + '\'', LOGGER); //$NON-NLS-1$
        }
        List<ScheduleRunnable> runnables = _entryExecutionQueue.get(entryId);
        if (runnables != null) {
          runnables.remove(runnable);
        }
        _schedule.remove(entry.getKey());
      }
    }
  }

  /**
   * Public removal: removes with audit logging, releases the caller session's lock on the entry
   * (lock scope -1) and deletes the entry's working folder; returns false when no entry had the
   * id.
   */
  public boolean removeScheduleEntry(long id, long sessionId) {
    final ScheduleEntryDTO removedDTO = _removeScheduleEntry(id, true);
    if (removedDTO != null) {
      // getSchedulePath throws ScheduleEntryFailure when the entry's project no longer exists,
      // after the entry has already been removed.
      final File path = getSchedulePath(removedDTO);
      final LockManager lockManager = getHost().getManager(LockManager.class);
      lockManager.unlock(-1L, id, sessionId);
      if (path.exists()) {
        FileUtilities.deleteTree(path);
        if (path.exists()) {
          Logging.logError("Directory " + path.getAbsolutePath() + " should be purged, but is not!", LOGGER);
        }
      }
    }
    return removedDTO != null;
  }

  /**
   * Removes the first entry with the id under the lock; persistence and cancelling queued runs
   * happen after the lock is released.
   */
  private ScheduleEntryDTO _removeScheduleEntry(long id, boolean logChanges) {
    ScheduleEntryDTO removed = null;

    synchronized (_entries) {
      final HashSet<ScheduleEntryDTO> oldEntries = cloneScheduleEntryDTOs();
      for (Iterator<ScheduleEntryDTO> it = _entries.iterator(); it.hasNext();) {
        final ScheduleEntryDTO dto = it.next();
        if (dto.getId() == id) {
          it.remove();
          removed = dto;
          break;
        }
      }
      // Callers that log the change themselves pass false to avoid a second audit record.
      if (logChanges && removed != null) {
        logScheduleEntryChanges(removed.getProjectId(), oldEntries);
      }
      oldEntries.clear();
    }

    if (removed != null) {
      _saveEntries.request();
      removeQueuedEntry(removed.getId());
    }

    return removed;
  }

  /**
   * Like removeScheduleEntry but for templates; tasks in entries that came from the template keep
   * their template id.
   */
  public boolean removeScheduleTaskTemplate(long id, long sessionId) {
    final ScheduleTaskTemplateDTO removedDTO = _removeScheduleTaskTemplate(id, true);
    if (removedDTO != null) {
      final LockManager lockManager = getHost().getManager(LockManager.class);
      lockManager.unlock(-1L, id, sessionId);
    }
    return removedDTO != null;
  }

  private ScheduleTaskTemplateDTO _removeScheduleTaskTemplate(long id, boolean logChanges) {
    ScheduleTaskTemplateDTO removed = null;

    synchronized (_taskTemplates) {
      final HashSet<ScheduleTaskTemplateDTO> oldTaskTemplates = cloneScheduleTaskTemplateDTOs();
      for (Iterator<ScheduleTaskTemplateDTO> it = _taskTemplates.iterator(); it.hasNext();) {
        final ScheduleTaskTemplateDTO dto = it.next();
        if (dto.getId() == id) {
          it.remove();
          removed = dto;
          break;
        }
      }
      if (logChanges && removed != null) {
        logTaskTemplateChanges(removed.getProjectId(), oldTaskTemplates);
      }
      oldTaskTemplates.clear();
    }

    if (removed != null) {
      _saveTaskTemplates.request();
    }

    return removed;
  }

  /**
   * Returns clones of the project's entries; for a project id it also creates missing default
   * entries, which are appended to the returned list.
   */
  @Override
  public List<ScheduleEntryDTO> getScheduleForProject(long projectId) {
    final List<ScheduleEntryDTO> result = new ArrayList<ScheduleEntryDTO>();
    synchronized (_entries) {
      for (ScheduleEntryDTO entry : _entries) {
        if (entry.getProjectId() == projectId) {
          result.add(entry.clone());
        }
      }
      if (projectId != -1) {
        createStandardSchedule(projectId, result);
      } else {
        // For id -1 the server defaults are created and saved but not added to this result, so
        // they appear from the next call on.
        createServerStandardSchedule();
      }
    }
    return result;
  }

  /**
   * First entry of the project whose name equals the given name, or null; default entries are
   * created first through getScheduleForProject.
   */
  @Override
  public ScheduleEntryDTO getScheduleEntryForProject(long projectId, String name) {
    for (ScheduleEntryDTO dto : getScheduleForProject(projectId)) {
      if (name.equals(dto.getName())) {
        return dto;
      }
    }
    return null;
  }

  /**
   * Active entries whose next execution time is still in the future, followed by the entries of
   * DISALLOWED_WAIT starts that wait for a running execution.
   */
  public List<ScheduleEntryDTO> getQueuedEntries() {
    final List<ScheduleEntryDTO> allEntries = getSchedule(true);
    final ArrayList<ScheduleEntryDTO> result = new ArrayList<ScheduleEntryDTO>();
    for (ScheduleEntryDTO dto : allEntries) {
      final Date next = dto.getNextExecutionTime();
      if (next != null && dto.isActive() && next.getTime() > System.currentTimeMillis()) {
        result.add(dto);
      }
    }
    for (final Pair<Future<Object>, ScheduleEntryControlDTO> waiting : _waitingScheduleEntries.values()) {
      result.add(waiting.getValue().getScheduleEntry());
    }
    return result;
  }

  /**
   * True only when the entry has a runnable that is queued but not running, so a running execution
   * does not stop addToSchedule from queuing the next one.
   */
  private boolean isEntryQueued(long scheduleEntryId) {
    for (ScheduleRunnable scheduleRunnable : _schedule.values()) {
      final ScheduleEntryDTO dto = scheduleRunnable.getEntry();
      if (dto != null && dto.getId() == scheduleEntryId && !scheduleRunnable.isRunning()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Controls of executions whose thread is set, that is between the start of run() and its finally
   * block.
   */
  @Override
  public List<ScheduleEntryControlDTO> getRunningEntries() {
    final List<ScheduleEntryControlDTO> result = new ArrayList<ScheduleEntryControlDTO>();
    for (ScheduleRunnable entry : _schedule.values()) {
      if (entry.isRunning()) {
        result.add(entry._control);
      }
    }
    return result;
  }

  public List<ScheduleEntryControlDTO> getRunningEntries(long scheduleId) {
    final List<ScheduleEntryControlDTO> result = new ArrayList<ScheduleEntryControlDTO>();
    for (ScheduleRunnable entry : _schedule.values()) {
      if (entry.isRunning() && entry._control.getScheduleEntry().getId() == scheduleId) {
        result.add(entry._control);
      }
    }
    return result;
  }

  /**
   * The control is copied through the IdContext so imported ids match the target server, then the
   * history save is requested.
   */
  @Override
  public void importHistory(ScheduleEntryControlDTO entryControlDTO, IdContext idContext) {
    _history.add(ScheduleEntryControlDTO.importDTO(entryControlDTO, idContext));
    _saveHistory.request();
  }

  @Override
  public List<ScheduleEntryControlDTO> getHistory(long startTime, long endTime, int maxCount, long projectId, boolean includeProjectEntries) {
    return _history.getAll(startTime, endTime, maxCount, projectId, includeProjectEntries);
  }

  /**
   * The overloads without a user id pass 0; the ones with ids start the stored entry, the ones
   * with an entry start a clone of the given object.
   */
  @Override
  public ScheduleEntryControlDTO start(long id) throws ScheduleEntryRunningException {
    return _start(getScheduleEntry(id), 0L);
  }

  @Override
  public ScheduleEntryControlDTO start(ScheduleEntryDTO entry) throws ScheduleEntryRunningException {
    return _start(entry.clone(), 0L);
  }

  public ScheduleEntryControlDTO start(long id, long userId) throws ScheduleEntryRunningException {
    return _start(getScheduleEntry(id), userId);
  }

  public ScheduleEntryControlDTO start(ScheduleEntryDTO entry, long userId) throws ScheduleEntryRunningException {
    return _start(entry.clone(), userId);
  }

  /**
   * Runs only the executor's test method for one task on a temporary entry with id -1, capturing
   * log output while it runs into a string and counting fatal errors, errors and warnings.
   */
  public ScheduleTaskTestResult test(ScheduleTaskDTO task, long projectId) {
    StringWriter out = new StringWriter(4096);
    CountingFileLogger logger = new CountingFileLogger(out);
    // The listener is added before any work and removed in the finally block, so the counts cover
    // everything logged during the test.
    ServerLogging.addLogListener(logger);
    try {
      ProjectDTO projectDto = null;
      if (projectId != -1) {
        final ProjectManager projectManager = (ProjectManager) getHost().getManager("ProjectManager");
        projectDto = projectManager.getProject(projectId);
      }
      // Project-less tests pass a null project to get a server-wide dummy session.
      final Long session = ((SessionManager) getHost().getManager("SessionManager")).getDummySession(projectDto, getName());

      ScheduleEntryDTO entry = new ScheduleEntryDTO(-1L,"Test");
      entry.setProjectId(projectId);
      entry.getTasks().add(task);

      ScheduleContextImpl context = new ScheduleContextImpl(new ServerConnectionImpl(getHost(), session, true),
                                                            entry,
                                                            new HashMap<String, Object>(),
                                                            new HashMap<String, Object>(),
                                                            new Date(),
                                                            new AtomicReference<UserService>());
      // Task index 0 matches the single task added to the temporary entry; the logger is also
      // given to the task under the property "errorCounter".
      context.setTaksIndex(0);
      context.setProperty("errorCounter", logger);
      try {
        // The executor class is loaded by name and created with its no-argument constructor; any
        // failure is logged and reflected in the returned counts, not thrown.
        TaskExecutor executor = (TaskExecutor) Class.forName(task.getExecutorClassName()).newInstance();
        executor.test(context);
      }
      finally {
        context.getConnection().disconnect();
      }
    }
    catch (final Exception e) {
      Logging.logError("test task failed - " + e, e, LOGGER);
    }
    finally {
      Logging.logInfo("finished test schedule task '" + task.getName() + "' - " + logger.getFatal() + " fatal error(s), " + logger.getError() + " error(s), " + logger.getWarn() + " warning(s)", LOGGER);
      ServerLogging.removeLogListener(logger);
      logger.close();
    }
    return new ScheduleTaskTestResultImpl(out.toString(), logger.getFatal(), logger.getError(), logger.getWarn());
  }

  /**
   * Starts an entry now under a new execution id and returns its control at once; how it starts
   * depends on the entry's parallel execution mode.
   */
  private ScheduleEntryControlDTO _start(final ScheduleEntryDTO entry, final long userId) throws ScheduleEntryRunningException {
    final long myExecutionId = getNextId();
    final ScheduleRunnable runnable = new ScheduleRunnable(entry, myExecutionId);

    final ScheduleEntryControlDTO control = new ScheduleEntryControlDTO(myExecutionId, entry, System.currentTimeMillis());
    control.setUserId(userId);

    if (ScheduleEntry.ParallelExecutionMode.ALLOWED.ordinal() == entry.getParallelExecutionMode()) {
      executeEntry(entry, runnable, control);
    } else {
      // putIfAbsent claims the entry's slot atomically; null means this execution won it and runs
      // immediately.
      Long actualExecutionId = _runningScheduleEntries.putIfAbsent(entry.getId(), myExecutionId);
      if (actualExecutionId != null) {
        if (ScheduleEntry.ParallelExecutionMode.DISALLOWED.ordinal() == entry.getParallelExecutionMode()) {
          throw new ScheduleEntryRunningException("ScheduleEntry '" + entry.getName() + "' (id = " + entry.getId() + ") is already running, parallel execution is not allowed!", entry.getName());
        } else if (ScheduleEntry.ParallelExecutionMode.DISALLOWED_WAIT.ordinal() == entry.getParallelExecutionMode()) {
          Logging.logInfo("ScheduleEntry '" + entry.getName() + "' (id = " + entry.getId() + ") is already running! Execution will be started after completion of current run", LOGGER);
          // For DISALLOWED_WAIT the start is wrapped in a job that waits for the holding
          // execution, then tries to claim the slot again, repeating until it succeeds.
          Runnable futureRunnable = new Runnable() {
            @Override
            public void run() {
              Long currentExecutionId = actualExecutionId;
              try {
                do {
                  try {
                    // awaitTermination first waits on a queued waiting job with that id, then on
                    // the running execution itself; a cancelled holder only ends the wait.
                    awaitTermination(currentExecutionId);
                  } catch (final CancellationException e) {
                    // ok
                  }

                  currentExecutionId = _runningScheduleEntries.putIfAbsent(entry.getId(), myExecutionId);
                } while (currentExecutionId != null);

                // The slot is already held under this execution id, so checkForParallelExecution
                // in run() finds its own id and passes.
                executeEntry(entry, runnable, control);
              } finally {
                _waitingScheduleEntries.remove(Long.valueOf(myExecutionId));
              }
            }
          };
          FutureTask<Object> futureTask = new FutureTask<Object>(futureRunnable, null);
          // Registered before submission so awaitTermination and getQueuedEntries can see the
          // waiting start right away.
          _waitingScheduleEntries.put(myExecutionId, Pair.create(futureTask, control));
          getExecutionManager().execute(futureTask, runnable.getName() + " (queued)", getQueue(control));
        } else {
          throw new IllegalStateException("Unsupported execution mode " + entry.getParallelExecutionMode());
        }
      } else {
        executeEntry(entry, runnable, control);
      }
    }
    return control;
  }

  /**
   * Backup callbacks only toggle _paused; running and queued executions are not stopped.
   */
  @Override
  public void backupPrepare(long backupTimeout) {
    _paused = true;
  }

  @Override
  public void backupDone() {
    _paused = false;
  }

  public int getPriority() {
    return 0;
  }

  /**
   * Chooses the HIGH queue only while a backup is paused, for server-wide entries started by a
   * user id above -1 who is a server admin; everything else uses DEFAULT.
   */
  private ExecutionManager.Queue getQueue(final ScheduleEntryControlDTO control) {
    ExecutionManager.Queue queue = ExecutionManager.Queue.DEFAULT;
    if (_paused && !control.getScheduleEntry().isProjectSchedule() && control.getUserId() > -1) {
      final UserDTO user = getManager(UserManager.class).getUserByID(control.getUserId());
      if (user != null && user.isServerAdmin()) {
        queue = ExecutionManager.Queue.HIGH;
      }
    }
    return queue;
  }

  /**
   * Submits the runnable for immediate execution and registers it; putIfAbsentAndGet makes two
   * concurrent starts of one entry share one list.
   */
  private void executeEntry(final ScheduleEntryDTO entry, final ScheduleRunnable runnable, final ScheduleEntryControlDTO control) {
    final Long id = Long.valueOf(entry.getId());
    List<ScheduleRunnable> runnables = _entryExecutionQueue.get(id);
    if (runnables == null) {
      runnables = CollectionUtil.putIfAbsentAndGet(_entryExecutionQueue, id, new ArrayList<ScheduleRunnable>());
    }
    runnables.add(runnable);
    runnable.setControl(control);
    Future<?> future = getExecutionManager().execute(runnable, runnable.getName(), getQueue(control));
    // The plain Future is wrapped so the _future field has the same ScheduledFuture type as in
    // timed runs.
    runnable.setFuture(new ScheduledFutureWrapper(future));
    _schedule.put(runnable.getExecutionId(), runnable);
  }

  /**
   * Looks up the runnable by execution id and cancels it with interrupt; unknown ids are ignored.
   */
  @Override
  public void stopExecution(long entryId) {
    final ScheduleRunnable scheduled = _schedule.get(entryId);
    if (scheduled != null) {
      scheduled.cancel();
    }
  }
  
  /**
   * True when a runnable exists for the id and its future is due in under 10 ms, which covers
   * running and just-due executions.
   */
  @Override
  public boolean isScheduleEntryRunning(long entryId) {
    final ScheduleRunnable scheduled = _schedule.get(entryId);
    return scheduled != null && scheduled._future.getDelay(TimeUnit.MILLISECONDS) < 10L; 
  }

  /**
   * Waits only for executions due within 1 second: a negative timeout waits without limit,
   * otherwise up to the timeout; returns whether the future is done, and false at once for later
   * or unknown executions.
   */
  public boolean waitForScheduleEntry(long entryId, long timout) throws InterruptedException {
    final ScheduleRunnable scheduled = _schedule.get(entryId);
    if(scheduled == null) {
      return false;
    }
    final ScheduledFuture<?> future = scheduled._future;
    if (future.getDelay(TimeUnit.MILLISECONDS) < 1000L) {
      try {
        if (timout < 0L) {
          future.get();
        } else {
          future.get(timout, TimeUnit.MILLISECONDS);
        }
      } catch (ExecutionException | TimeoutException e) {
        // ok
      }
      return future.isDone();
    }
    return false;
  }

  /**
   * Unmodifiable list of clones of the project's templates; -1 selects server-wide templates.
   */
  @Override
  public List<ScheduleTaskTemplateDTO> getScheduleTaskTemplates(long projectId) {
    synchronized (_taskTemplates) {
      final List<ScheduleTaskTemplateDTO> result = new ArrayList<ScheduleTaskTemplateDTO>(_taskTemplates.size());
      for (ScheduleTaskTemplateDTO taskTemplate : _taskTemplates) {
        if (taskTemplate.getProjectId() == projectId) {
          result.add(taskTemplate.clone());
        }
      }
      return Collections.unmodifiableList(result);
    }
  }

  /**
   * Unmodifiable list of clones; with false only server-wide entries (project id -1) are returned.
   */
  @Override
  public List<ScheduleEntryDTO> getSchedule(boolean includeProjectEntries) {
    synchronized (_entries) {
      final List<ScheduleEntryDTO> result = new ArrayList<ScheduleEntryDTO>(_entries.size());
      for (ScheduleEntryDTO entry : _entries) {
        if (includeProjectEntries || entry.getProjectId() == -1) {
          result.add(entry.clone());
        }
      }
      return Collections.unmodifiableList(result);
    }
  }

  @Override
  public ScheduleEntryDTO getScheduleEntry(long entryID) {
    synchronized (_entries) {
      for (ScheduleEntryDTO entry : _entries) {
        if (entry.getId() == entryID) {
          return entry.clone();
        }
      }
    }
    return null;
  }

  @Override
  public ScheduleTaskTemplateDTO getScheduleTaskTemplate(long taskTemplateId) {
    synchronized (_taskTemplates) {
      for (ScheduleTaskTemplateDTO template : _taskTemplates) {
        if (template.getId() == taskTemplateId) {
          return template.clone();
        }
      }
    }
    return null;
  }

  /**
   * Entries that contain at least one task from the template; the list holds the live objects and
   * is built without the _entries lock.
   */
  public List<ScheduleEntryDTO> getUsages(long templateId) {
    final List<ScheduleEntryDTO> result = new ArrayList<ScheduleEntryDTO>();
    for (ScheduleEntryDTO entry : _entries) {
      for (ScheduleTaskDTO taskDTO : entry.getTasks()) {
        if (taskDTO.getTemplateId() == templateId) {
          result.add(entry);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Counts entries, not tasks: an entry with two tasks from the template adds 1.
   */
  public int getUsageCount(long templateId) {
    int usages = 0;
    for (ScheduleEntryDTO entry : _entries) {
      for (ScheduleTaskDTO taskDTO : entry.getTasks()) {
        if (taskDTO.getTemplateId() == templateId) {
          usages++;
          break;
        }
      }
    }
    return usages;
  }

  /**
   * NEW locks without checks; otherwise a deleted entry throws, a version mismatch throws for
   * CHANGED or else locks and returns the server copy for the client to reload, and a matching
   * version locks and returns null.
   */
  public ScheduleEntryDTO lockScheduleEntry(long entryId, long sessionId, int version, LockType lockType) throws LockedException {
    if (lockType != LockType.NEW) {
      final ScheduleEntryDTO scheduleEntry = getScheduleEntry(entryId);
      if (scheduleEntry == null) {
        throw new IllegalArgumentException("schedule entry (id = " + entryId + ") has been deleted");
      }
      if (scheduleEntry.getVersion() != version) {
        if (lockType == LockType.CHANGED) {
          throw new ConcurrentChangeException("schedule entry id=" + entryId + " was changed on the server");
        }
        _lockScheduleEntry(entryId, sessionId);
        return scheduleEntry;
      }
    }
    _lockScheduleEntry(entryId, sessionId);
    return null;
  }

  public void unlockScheduleEntry(long entryId, long sessionId) {
    final LockManager lockManager = getHost().getManager(LockManager.class);
    lockManager.unlock(-1L, entryId, sessionId);
  }

  private void _lockScheduleEntry(long entryId, long sessionId) throws LockedException {
    final LockManager lockManager = getHost().getManager(LockManager.class);
    lockManager.lock(-1L, entryId, LockManager.LockType.SCHEDULE_ENTRY, sessionId);
  }

  /**
   * Same version handshake as lockScheduleEntry, with the flag playing the role of CHANGED and no
   * NEW case, so a missing template always throws.
   */
  public ScheduleTaskTemplateDTO lockScheduleTaskTemplate(long templateId, long sessionId, int version, boolean changed) throws LockedException {
    final ScheduleTaskTemplateDTO scheduleTaskTemplate = getScheduleTaskTemplate(templateId);
    if (scheduleTaskTemplate == null) {
      throw new IllegalArgumentException("schedule task template (id = " + templateId + ") has been deleted");
    }
    if (scheduleTaskTemplate.getVersion() != version) {
      if (changed) {
        throw new ConcurrentChangeException("schedule task template id=" + templateId + " was changed on the server");
      }
      _lockScheduleTaskTemplate(templateId, sessionId);
      return scheduleTaskTemplate;
    }
    _lockScheduleTaskTemplate(templateId, sessionId);
    return null;
  }

  public void unlockScheduleTaskTemplate(long templateId, long sessionId) {
    final LockManager lockManager = getHost().getManager(LockManager.class);
    lockManager.unlock(-1L, templateId, sessionId);
  }

  private void _lockScheduleTaskTemplate(long templateId, long sessionId) throws LockedException {
    final LockManager lockManager = getHost().getManager(LockManager.class);
    lockManager.lock(-1L, templateId, LockManager.LockType.SCHEDULE_TASK_TEMPLATE, sessionId);
  }

  /**
   * Waits for a queued waiting start with this execution id if one exists, then for the execution
   * itself, and returns its control; an interrupt is turned into InterruptedError with the flag
   * restored.
   */
  public ScheduleEntryControlDTO awaitTermination(long executionId) {
    final Pair<Future<Object>, ScheduleEntryControlDTO> pair = _waitingScheduleEntries.get(executionId);
    if (pair != null) {
      try {
        pair.getKey().get();
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedError();
      } catch (final ExecutionException e) {
        // ok
      }
    }
    return getScheduleEntryControl(executionId, true);
  }

  public ScheduleEntryControlDTO getScheduleEntryControl(long executionId) {
    return getScheduleEntryControl(executionId, false);
  }

  /**
   * Executions no longer in _schedule are looked up in the history, which yields null for unknown
   * ids or ones dropped by the history size limit.
   */
  private ScheduleEntryControlDTO getScheduleEntryControl(long executionId, boolean awaitTermination) {
    final ScheduleRunnable scheduled = _schedule.get(executionId);
    if (scheduled == null) {
      return _history.get(executionId);
    } else {
      if (awaitTermination) {
        try {
          // While waiting, interrupts and task failures are swallowed; the control is returned in
          // whatever state it has.
          scheduled._future.get();
        } catch (final InterruptedException e) {
          // ok
        } catch (final ExecutionException e) {
          // ok
        }
      }
      return scheduled._control;
    }
  }

  @Override
  public ScheduleEntryStatistic getStatistic(long entryId) {
    return _statistic.getEntry(entryId);
  }

  /**
   * Pads the statistic with zero-time runs until its count is one below the imported count, then
   * records the imported last run, relying on each setLastExecutionTime call to raise the count by
   * one.
   */
  @Override
  public void importStatistic(long oldEntryId, Statistic.Entry entry, IdContext idContext) {
    final long newEntryId = idContext.getNewId(oldEntryId);
    while (getStatistic(newEntryId).getExecutionCount() < entry.getExecutionCount() - 1) {
      _statistic.setLastExecutionTime(newEntryId, 0L, 0L);
    }
    final long startTime = entry.getLastExecutionTime() != null ? entry.getLastExecutionTime().getTime() : 0L;
    _statistic.setLastExecutionTime(newEntryId, startTime, entry.getLastDuration());
    _saveStatistic.request();
  }

  /**
   * Resets one entry and writes the statistic file at once instead of waiting for the delay.
   */
  public void resetStatistic(long entryId) {
    _statistic.resetEntry(entryId);
    _saveStatistic.doNow();
  }

  /**
   * Opens the entry's store.bin for reading or returns null when it does not exist; the caller
   * must close the stream.
   */
  @Override
  public InputStream exportScheduleStorage(long entryId) {
    try {
      final File file = getStorageFile(entryId, false);
      if (!file.exists()) {
        return null;
      }
      return new FileInputStream(file);
    } catch (final FileNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Overwrites the entry's store.bin with the stream, creating folder and file first; both streams
   * are closed in every case.
   */
  @Override
  public void importScheduleStorage(long entryId, InputStream storageData, IdContext idContext) throws IOException {
    FileOutputStream fout = null;
    try {
      fout = new FileOutputStream(getStorageFile(entryId, true), false);
      IoUtil.copyStream(storageData, fout, true);
    } catch (final FileNotFoundException e) {
      throw new IllegalStateException(e);
    } finally {
      IoUtil.safeClose(fout, storageData);
    }
  }

  /**
   * Replaces the entry set with the file's content, dropping project entries whose project no
   * longer exists and marking the file to be written again.
   */
  private void loadEntryList() {
    final ProjectManager manager = getHost().getManager(ProjectManager.class);
    final AtomicBoolean saveEntries = new AtomicBoolean();
    synchronized (_entries) {
      final HashSet<ScheduleEntryDTO> oldEntries = cloneScheduleEntryDTOs();
      _entries.clear();
      final Set<Long> changedProjectIds = new HashSet<Long>();
      final String fileName = getSchedulerDir().getAbsolutePath() + File.separator + ENTRIES_FILENAME;
      try {
        final Collection<ScheduleEntryDTO> collection = loadXml(fileName, saveEntries);
        if (collection != null) {
          for (ScheduleEntryDTO dto : collection) {
            // Null items come from loadXml's error handler when a class is missing, and are
            // skipped.
            if (dto != null) {
              if (dto.isProjectSchedule() && manager.getProject(dto.getProjectId()) == null) {
                changedProjectIds.add(Long.valueOf(dto.getProjectId()));
                Logging.logError("delete schedule entry '" + dto.getName() + "' (id=" + dto.getId() + "): invalid project " + dto.getProjectId(), LOGGER);
                saveEntries.set(true);
              } else {
                _entries.add(dto);
              }
            }
          }
        }
      } catch (final Exception e) {
        Logging.logError("loading schedule entries '" + fileName + "' failed: " + e, e, LOGGER);
      }
      // An audit record is written only when entries were dropped or passwords must be re-saved.
      if (saveEntries.get()) {
        logScheduleEntryChanges(changedProjectIds, oldEntries);
      }
      oldEntries.clear();
    }
    if (saveEntries.get()) {
      _saveEntries.request();
    }
  }

  /**
   * Same loading rules as loadEntryList, applied to task templates.
   */
  private void loadTaskTemplateList() {
    final ProjectManager manager = getHost().getManager(ProjectManager.class);
    final AtomicBoolean saveTaskTemplates = new AtomicBoolean();
    synchronized (_taskTemplates) {
      final HashSet<ScheduleTaskTemplateDTO> oldTaskTemplates = cloneScheduleTaskTemplateDTOs();
      _taskTemplates.clear();
      final Set<Long> changedProjectIds = new HashSet<Long>();
      final String xmlFile = getSchedulerDir().getAbsolutePath() + File.separator + TASK_TEMPLATES_FILENAME;
      try {
        final Collection<ScheduleTaskTemplateDTO> collection = loadXml(xmlFile, saveTaskTemplates);
        if (collection != null) {
          for (ScheduleTaskTemplateDTO dto : collection) {
            if (dto != null) {
              if (dto.isProjectTaskTemplate() && manager.getProject(dto.getProjectId()) == null) {
                Logging.logError("delete schedule task template '" + dto.getTask().getName()
                                 + "' (id=" + dto.getId() + "): invalid project " + dto.getProjectId(), LOGGER);
                saveTaskTemplates.set(true);
                changedProjectIds.add(dto.getProjectId());
              } else {
                _taskTemplates.add(dto);
              }
            }
          }
        }
      }
      catch (final Exception e) {
        Logging.logError("loading task templates '" + xmlFile + "' failed: " + e, e, LOGGER);
      }
      if (saveTaskTemplates.get()) {
        logTaskTemplateChanges(changedProjectIds, oldTaskTemplates);
      }
      oldTaskTemplates.clear();
    }
    if (saveTaskTemplates.get()) {
      _saveTaskTemplates.request();
    }
  }

  /**
   * The storage file is <scheduler dir>/<entry id>/store.bin; with create true a missing folder
   * and empty file are made, and failures are raised as IOError.
   */
  private File getStorageFile(long entryId, boolean create) {
    final File file = new File(getSchedulerDir(), entryId + File.separator + "store.bin");
    if (!file.exists() && create) {
      try {
        final File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
          throw new IOError("Unable to create directory: " + dir);
        }
        if (!file.createNewFile()) {
          throw new IOError("Unable to create file: " + file);
        }
      } catch (final IOException e) {
        throw new IOError(e);
      }
    }
    return file;
  }

  /**
   * Creates a new bounded history, then fills it from the file without null items; a
   * RuntimeException while loading leaves the history empty.
   */
  private void loadHistory(int _maxHistorySize) {
    _history = new ScheduleHistory(_maxHistorySize);
    final String fileName = getSchedulerDir().getAbsolutePath() + File.separator + HISTORY_FILENAME;
    final AtomicBoolean saveHistory = new AtomicBoolean();
    try {
      final List<ScheduleEntryControlDTO> list = loadXml(fileName, saveHistory);
      if (list != null) {
        _history.setList(CollectionUtil.removeNulls(list));
      }
      if (saveHistory.get()) {
        _saveHistory.request();
      }
    } catch (final RuntimeException e) {
      Logging.logError("cannot load history from " + fileName + " - " + e, e, LOGGER);
    }
  }

  /**
   * Reads the file with the server class loader so module classes resolve; a missing class is
   * logged as fatal and the object is replaced by null so the rest still loads.
   */
  @SuppressWarnings("unchecked")
  private <T> T loadXml(final String filePath, final AtomicBoolean needToSave) {
    final ModuleManager moduleManager = getHost().getManager(ModuleManager.class);
    final MutableClassLoader serverClassLoader = moduleManager.getServerClassLoader();
    PasswordPropertyContext.init(getManager(ServerServerManager.class));
    try {
      return (T) XmlSerializer.load(filePath, true, serverClassLoader, new XmlSerializer.ErrorHandler() {
        public Object onError(ClassNotFoundException cause, Object owner) throws ClassNotFoundException {
          Logging.logFatal("failure when loading " + filePath + ", class '" + cause.getMessage() + "' not found, trying to skip...", LOGGER);
          return null;
        }
      });
    } finally {
      // Runs in finally so a password context that reports a needed re-save sets the flag even
      // when loading throws.
      if (PasswordPropertyContext.needToSave()) {
        needToSave.set(true);
      }
      PasswordPropertyContext.remove();
    }
  }

  /**
   * Password properties are handled through the same context setup as loading, and the context is
   * removed even when writing fails.
   */
  private void saveXml(final Object o, final String filename) throws IOException {
    PasswordPropertyContext.init(getManager(ServerServerManager.class));
    try {
      XmlSerializer.save(o, filename, true);
    } finally {
      PasswordPropertyContext.remove();
    }
  }

  private long getNextId() { return getHost().getManager(IdManager.class).getNextId(); }

  private ExecutionManager getExecutionManager() {
    return getHost().getManager(ExecutionManager.class);
  }

  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
  @IOBuffer(size = 786432) // 768 * 1024
  public InputStream getLogfile(ScheduleEntryControlDTO entryControl) throws FileNotFoundException {
    return new FileInputStream(getLogfile(entryControl.getScheduleEntry().getId(), entryControl.getExecutionId(), -1));
  }

  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
  @IOBuffer(size = 786432) // 768 * 1024
  public InputStream getLogfile(ScheduleEntryControlDTO entryControl, int resultIndex) throws FileNotFoundException {
    return new FileInputStream(getLogfile(entryControl.getScheduleEntry().getId(), entryControl.getExecutionId(), resultIndex));
  }

  public long getLogfileSize(ScheduleEntryControlDTO entryControl) {
    return getLogfile(entryControl.getScheduleEntry().getId(), entryControl.getExecutionId(), -1).length();
  }

  public long getLogfileSize(ScheduleEntryControlDTO entryControl, int resultIndex) {
    return getLogfile(entryControl.getScheduleEntry().getId(), entryControl.getExecutionId(), resultIndex).length();
  }

  @Override
  public String getLogfilePath(long scheduleEntryId, long scheduleEntryControlId) {
    return getLogfilePath(scheduleEntryId, scheduleEntryControlId, -1);
  }

  @Override
  public String getLogfilePath(long scheduleEntryId, long executionId, int resultIndex) {
    String logFileName = getHost().getBaseDir() + File.separator + "log" + File.separator + "schedule" + File.separator + "fs-schedule." + scheduleEntryId + '.' + executionId;
    if (resultIndex >= 0) {
      logFileName += "." + resultIndex;
    }
    logFileName += ".log";
    return logFileName;
  }

  /**
   * get the logfile for the execution
   *
   * @param scheduleEntryId
   *          schedule entry id
   * @param executionId
   *          execution id
   * @param resultIndex
   *          result index
   *
   * @return the logfile
   */
  private File getLogfile(long scheduleEntryId, long executionId, int resultIndex) {
    return new File(getLogfilePath(scheduleEntryId, executionId, resultIndex));
  }

  /**
   * get the content of the default mail text template as InputStream
   *
   * @return the content of the default mail text template
   *
   * @throws IOException error while reading the mail text template
   */
  public InputStream getDefaultMailText() throws IOException {
    return new FileInputStream(new File(getHost().getBaseDir(), SERVER_MAILTEXT_FILE));
  }

  /**
   * sets the InputStream as default mail text template
   *
   * @param inputStream InputStream with the text of the default mail text template
   *
   * @throws IOException error while writing the mail text template
   */
  public void setDefaultMailText(InputStream inputStream) throws IOException {
    FileWriter writer = null;
    BufferedReader reader = null;

    // Copies line by line and ends every line, including the last, with the platform line
    // separator; the reader closes the given stream.
    try {
      writer = new FileWriter(new File(getHost().getBaseDir(), SERVER_MAILTEXT_FILE));
      reader = new BufferedReader(new InputStreamReader(inputStream));
      String line;

      while ((line = reader.readLine()) != null) {
        writer.write(line);
        writer.write(System.lineSeparator());
      }
    } finally {
      if (writer != null) {
        writer.flush();
      }

      IoUtil.safeClose(writer);
      IoUtil.safeClose(reader);
    }
  }

  /**
   * Gives paths relative to the server base dir for remote execution, for example <base>/log/a.log
   * becomes log/a.log; a path outside the base dir throws.
   */
  Path getRelativePath(final Path path) {
    final Path basePath = getHost().getBaseDir().toPath();
    if (!path.startsWith(basePath)) {
      throw new IllegalStateException("path is not under server root dir: " + path + " - server root dir = " + basePath);
    }
    return basePath.relativize(path);
  }

  private void logScheduleEntryChanges(long projectId, Set<ScheduleEntryDTO> oldEntries) {
    final HashSet<Long> set = new HashSet<Long>();
    set.add(projectId);
    logScheduleEntryChanges(set, oldEntries);
  }

  /**
   * Logs only when audit logging for schedule entries is enabled, passing the before snapshot and
   * the live set so the logger can compare them.
   */
  private void logScheduleEntryChanges(Set<Long> projectIds, Set<ScheduleEntryDTO> oldEntries) {
    final ServerManager serverManager = getManager(ServerManager.class);
    if (AuditLogging.SCHEDULE_ENTRY.isLoggingEnabled(serverManager)) {
      try (AuditLogger<Object> logger = AuditLogging.SCHEDULE_ENTRY.logger()) {
        logger.setProjectInformation(getChangedProjectsString(projectIds));
        logger.log(oldEntries, _entries);
      }
    }
  }

  private void logTaskTemplateChanges(long projectId, Set<ScheduleTaskTemplateDTO> oldTaskTemplates) {
    final HashSet<Long> set = new HashSet<Long>();
    set.add(projectId);
    logTaskTemplateChanges(set, oldTaskTemplates);
  }

  private void logTaskTemplateChanges(Set<Long> projectIds, Set<ScheduleTaskTemplateDTO> oldTaskTemplates) {
    final ServerManager serverManager = getManager(ServerManager.class);
    if (AuditLogging.SCHEDULE_TASK_TEMPLATE.isLoggingEnabled(serverManager)) {
      try (AuditLogger<Object> logger = AuditLogging.SCHEDULE_TASK_TEMPLATE.logger()) {
        logger.setProjectInformation(getChangedProjectsString(projectIds));
        logger.log(oldTaskTemplates, _taskTemplates);
      }
    }
  }

  /**
   * Joins project descriptions with ", ", using "{ global }" for -1; for the set {-1, 7} the
   * result is "{ global }, " followed by project 7's info, with the trailing separator cut off.
   */
  private String getChangedProjectsString(Set<Long> projectIds) {
    if (projectIds.isEmpty()) {
      return "";
    }
    final ProjectManager projectManager = getHost().getManager(ProjectManager.class);
    final StringBuilder builder = new StringBuilder();
    for (Long projectId : projectIds) {
      if (projectId == -1) {
        builder.append("{ global }");
      } else {
        final ProjectDTO projectDTO = projectManager.getProject(projectId);
        if (projectDTO != null) {
          builder.append(ProjectDTOLogger.getProjectInformation(projectDTO.getName(), projectDTO.getID()));
        } else {
          builder.append(ProjectDTOLogger.getProjectInformation(null, projectId));
        }
      }
      builder.append(", ");
    }
    builder.setLength(builder.length() - 2);
    return builder.toString();
  }

  /**
   * Interrupts during the sleep are swallowed, so run()'s early-start loop keeps waiting until the
   * planned time.
   */
  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (final InterruptedException e) {
      // ignored
    }
  }

  /**
   * Deep snapshot used as the "before" state for audit logs; the lock is re-entered when the
   * caller already holds it.
   */
  private HashSet<ScheduleEntryDTO> cloneScheduleEntryDTOs() {
    final HashSet<ScheduleEntryDTO> result = new HashSet<ScheduleEntryDTO>();
    synchronized (_entries) {
      for (final ScheduleEntryDTO entry : _entries) {
        result.add(entry.clone());
      }
    }
    return result;
  }

  private HashSet<ScheduleTaskTemplateDTO> cloneScheduleTaskTemplateDTOs() {
    final HashSet<ScheduleTaskTemplateDTO> result = new HashSet<ScheduleTaskTemplateDTO>();
    synchronized (_taskTemplates) {
      for (final ScheduleTaskTemplateDTO entry : _taskTemplates) {
        result.add(entry.clone());
      }
    }
    return result;
  }

  /**
   * Only Boolean.TRUE counts; a missing or other attribute value means deactivate without touching
   * the entries.
   */
  private static boolean shouldDeactivateScheduleEntries(final ProjectEvent event) {
    return Boolean.TRUE.equals(event.getAttribute("DEACTIVATE_SCHEDULE_ENTRIES"));
  }

  /**
   * One execution of one schedule entry; used for timed runs from addToSchedule and for immediate
   * runs from executeEntry.
   */
  private class ScheduleRunnable implements Runnable {
    /**
     * Set in run() and cleared in its finally block; isRunning tests it, so a queued runnable
     * never counts as running.
     */
    private volatile Thread _thread;
    private volatile boolean _cancelled;
    private final ScheduleEntryDTO _entry;
    private final String _name;
    private final long _executionId;
    /**
     * Planned start in epoch milliseconds, or -1 for immediate starts, which skips the early-start
     * wait.
     */
    private final long _startTimeMillis;
    private CountingFileLogger _logger;
    private volatile ScheduledFuture<?> _future;
    private ScheduleEntryControlDTO _control;

    /**
     * Immediate runs use -1 as the planned start.
     */
    private ScheduleRunnable(ScheduleEntryDTO entry, long executionId) {
    	this(entry, executionId, -1);
    }

    private ScheduleRunnable(ScheduleEntryDTO entry, long executionId, long startTimeMillis) {
      _startTimeMillis = startTimeMillis;
      _entry = entry;
      _executionId = executionId;
      _cancelled = false;
      // Names of project entries also carry the project id, so log lines tell projects apart.
      long pid = _entry.getProjectId();
      if (pid == -1) {
        _name = "ScheduleEntry '" + _entry.getName() + "' (id=" + _entry.getId() + ')';
      } else {
        _name = "ScheduleEntry '" + _entry.getName() + "' (id=" + _entry.getId() + "), project " + pid;
      }
    }

    public long getExecutionId() {
      return _executionId;
    }
    public ScheduleEntryDTO getEntry() { return _entry; }

    public Future<?> getFuture() { return _future; }
    public void setFuture(ScheduledFuture<?> value) { _future = value; }

    public ScheduleEntryControlDTO getControl() { return _control; }
    public void setControl(ScheduleEntryControlDTO value) { _control = value; }

    /**
     * Marks the control ABORTED at once, even for an execution that has not started; if its run()
     * is still called, it throws IllegalStateException.
     */
    public void cancel() {
      Logging.logInfo("cancel " + getName(), LOGGER);
      _cancelled = true;
      _future.cancel(true);
      _control.setState(RunState.ABORTED);
    }

    public boolean isRunning() {
      return _thread != null;
    }

    public String getName() {
      return _name;
    }

    /**
     * Checks if the execution of this {@code ScheduleEntry} is allowed.
     * Will block execution if the current entry is configured to run after completion of a running entry
     * @throws ScheduleEntryRunningException when the entry is already being excuted and is not configured to run after completion
     */
    private void checkForParallelExecution() throws ScheduleEntryRunningException {
      // A stored id equal to this execution's id means _start already claimed the slot for it, so
      // the check passes; with mode ALLOWED a foreign holder is ignored.
      final Long entryId = _entry.getId();
      Long storedValue = _runningScheduleEntries.putIfAbsent(entryId, _executionId);
      if (storedValue != null && storedValue.longValue() != _executionId) {

        if (ScheduleEntry.ParallelExecutionMode.DISALLOWED.ordinal() == _entry.getParallelExecutionMode()) {
          throw new ScheduleEntryRunningException("ScheduleEntry '" + _entry.getName() + "' (id = " + entryId + ") is already running, parallel execution is not allowed!", _entry.getName());
        } else if (ScheduleEntry.ParallelExecutionMode.DISALLOWED_WAIT.ordinal() == _entry.getParallelExecutionMode()) {
          Logging.logInfo("schedule entry '" + getName() + "' (id = " + entryId + ") is already running! Execution will be started after completion of current run", LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
          // Waits in slices of up to 60 seconds on the holder, then tries to claim again; an
          // interrupt ends the wait with CancellationException, which run() reports as ABORTED.
          do {
            try {
              waitForScheduleEntry(storedValue, 60 * 1000L);
            } catch (final InterruptedException e) {
              throw new CancellationException("Cancelled: " + getName());
            }

            storedValue = _runningScheduleEntries.putIfAbsent(entryId, _executionId);
          } while (storedValue != null);
        }
      }
    }

    /**
     * Checks if the {@code ScheduleEntry} can be run in the current maintenance mode
     * @throws CancellationException if the {@code ScheduleEntry} lacks the permission to run in the current maintenance mode
     */
    private void checkForMaintenanceMode() {
      // check if maintenance mode is active and if this schedule is allowed
      final SessionManager sessionManager = getManager(SessionManager.class);
      // A non-null maintenance info means task creation is blocked for this project or server, and
      // the run is cancelled.
      final MaintenanceInfo maintenanceInfo = sessionManager.isTaskCreationInactive(_entry.getProjectId());
      if (maintenanceInfo != null) {
        throw new CancellationException("Cancelled: " + getName() + ", maintenance mode '" + maintenanceInfo.getName() + "' active");
      }
    }

    /**
     * Checks if the {@code Project} associated with this schedule is not deactivated
     * @throws CancellationException if the {@code Project} is deactivated
     */
    private void checkForDeactivatedProject() {
      // A missing project raises ScheduleEntryFailure, which run() does not catch, so it escapes
      // after the cleanup in finally.
      final long pid = _entry.getProjectId();
      if (pid != -1L) {
        final ProjectManager projectManager = getManager(ProjectManager.class);
        final ProjectDTO project = projectManager.getProject(pid);
        if (project == null) {
          throw new ScheduleEntryFailure("Project with id '" + _entry.getProjectId() + "' not found.");
        }
        if (!project.isActive()) {
          throw new CancellationException("Cancelled: " + getName() + ", project '" + project.getName() + "' is deactivated.");
        }
      }
    }

    /**
     * Waits until the planned time, marks the control RUNNING, attaches a per-execution log, runs
     * the checks and the tasks, then records results and queues the next run in nested finally
     * blocks.
     */
    @Override
    public void run() {
      if (_cancelled) {
        throw new IllegalStateException("Cancelled: " + getName());
      }
      if (_startTimeMillis != -1) {
        // wait if the task was started ahead of schedule

        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("System millis: " + System.currentTimeMillis() + ", system nanos: " + System.nanoTime(), LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        }
        long millis = System.currentTimeMillis();
        while (_startTimeMillis > millis) {
          final long sleepTime = _startTimeMillis - millis;
          Logging.logWarning("Schedule entry '" + getName() + "' (id = " + _entry.getId() + ") ahead of schedule, waiting " + sleepTime + "ms", LOGGER);
          // Sleeps at least 100 ms per round; for example 30 ms early leads to one 100 ms sleep
          // before the loop ends.
          sleep(sleepTime < 100 ? 100 : sleepTime);
          millis = System.currentTimeMillis();
        }
      }
      _control.setState(RunState.RUNNING);
      final long startTime = System.currentTimeMillis();
      _control.setStartTime(startTime);
      // Set after the state becomes RUNNING, so getRunningEntries only lists controls that are
      // already RUNNING.
      _thread = Thread.currentThread();
      if (_threadPriority != Thread.NORM_PRIORITY) {
        _thread.setPriority(_threadPriority);
      }
      final long pid = _entry.getProjectId();
      if (pid != -1) {
        // Log context values are set here and reset in finally, so log lines written by this
        // thread carry the entry and user.
        ServerLogging.setProjectInfo(pid);
      }
      ServerLogging.setInfo("seID", _entry.getId()); //$NON-NLS-1$
      if (_control.getUserId() > -1) {
        ServerLogging.setInfo("uID", _control.getUserId()); //$NON-NLS-1$
      }
      // Same name as getLogfilePath with no result index.
      _logger = new CountingFileLogger(new File(getHost().getBaseDir(), File.separator + "log" + File.separator + "schedule" + File.separator + "fs-schedule." + _entry.getId() + '.' + _executionId + ".log"));
      ServerLogging.addLogListener(_logger);

      try {
        // The checks run inside the try so a rejected run still releases its slot, records
        // statistics and history, and gets re-queued.
        checkForParallelExecution();
        checkForMaintenanceMode();
        checkForDeactivatedProject();
        doRun();
      }
      catch (final ScheduleEntryRunningException | CancellationException e) {
        Logging.logError(e.getMessage(), LOGGER);
        _control.setState(RunState.ABORTED);
        stateChanged();
      }
      finally {
        try {
          // The two-argument remove releases the slot only if this execution holds it, so a
          // rejected run cannot free another execution's claim.
          _runningScheduleEntries.remove(Long.valueOf(_entry.getId()), Long.valueOf(getExecutionId()));
          _thread = null;
          final long finishTime = System.currentTimeMillis();
          final long duration = finishTime - startTime;
          // After stopManager the statistic is null, and a late finishing run skips it.
          if (_statistic != null) {
            _statistic.setLastExecutionTime(_entry.getId(), startTime, duration);
            _saveStatistic.request();
          }
          if (Logging.isInfoEnabled(LOGGER)) {
            Logging.logInfo("finished schedule entry '" + _entry.getName() + "' (id=" + _entry.getId() + ") - " +
                         _logger.getFatal() + " fatal error(s), " + _logger.getError() + " error(s), " + _logger.getWarn() + " warning(s), " + "duration " + StringUtil.getDurationString(duration), LOGGER);
          }
          ServerLogging.resetProjectInfo();
          ServerLogging.setInfo("seID", null); //$NON-NLS-1$
          if (_control.getUserId() > -1) {
            ServerLogging.setInfo("uID", null); //$NON-NLS-1$
          }
          // The logger is closed before its counts are copied into the control that goes to
          // history.
          ServerLogging.removeLogListener(_logger);
          _logger.close();
          _control.setFinishTime(finishTime);
          _control.setFatalErrorCount(_logger.getFatal());
          _control.setErrorCount(_logger.getError());
          _control.setWarningCount(_logger.getWarn());
          _history.add(_control);

          if(TsFeatures.TS_198971.isEnabled()) { //add the current execution info to be transformed into the mbean one
            final ProjectDTO project = getManager(ProjectManager.class).getProject(_control.getScheduleEntry().getProjectId());
            // Keeps only the latest execution per entry id for the MBean; earlier values are
            // overwritten.
            _executionInfo.put(_control.getScheduleEntry().getId(), CompositeDataFactory.from(_control, project));   
          }

          _saveHistory.request();
        } finally {
          // Removed from _schedule before addToSchedule so isEntryQueued does not see this
          // finished runnable.
          _schedule.remove(Long.valueOf(_executionId));
          // The entry is read again so edits made during the run decide the next run; a deleted
          // entry is not queued again.
          final ScheduleEntryDTO scheduleEntry = getScheduleEntry(_entry.getId());
          if (scheduleEntry != null) {
            final List<ScheduleRunnable> runnables = _entryExecutionQueue.get(Long.valueOf(scheduleEntry.getId()));
            if (runnables != null) {
              runnables.remove(this);
            }
            addToSchedule(scheduleEntry);
          }
        }
      }
    }

    /**
     * Runs the entry's tasks in order with shared storage, properties, connection and user
     * service, joining them as each task's parallel flag requires, and sets the final state of the
     * control.
     */
    @SuppressWarnings({"ErrorNotRethrown", "UnnecessaryFullyQualifiedName", "ConstantConditions"})
    public void doRun() {
      final Thread thread = Thread.currentThread();
      final Date startTime = new Date();

      if (Logging.isInfoEnabled(LOGGER)) {
        final String logUserInfo;
        if (_control.getUserId() > -1) {
          final UserDTO userDto = getHost().getManager(UserManager.class).getUserByID(_control.getUserId());
          logUserInfo = "started by " + userDto.getLoginName() + " (" + userDto.getRealname() + ')';
        } else {
          logUserInfo = "scheduled start";
        }
        Logging.logInfo("starting schedule entry '" + _entry.getName() + "' (id=" + _entry.getId() + ") {" + logUserInfo + '}', LOGGER);
      }
      final ConcurrentMap<String, Object> storage = new ConcurrentHashMap<String, Object>();
      // The storage map is loaded from store.bin, shared by all tasks of the run and written back
      // after the run.
      loadStorage(storage);
      final ConcurrentMap<String, Object> properties = new ConcurrentHashMap<String, Object>();
      final String path = getSchedulePath(_entry).getAbsolutePath();
      Long session = createSession();

      final RestrictedTaskSecurityManager readOnlySM = new RestrictedTaskSecurityManager();
      // A closed connection makes isConnected throw CancelSchedule, so a task that checks the
      // connection ends the whole run as ABORTED.
      final ServerConnectionImpl connection = new ServerConnectionImpl(getHost(), session, true) {

        @Override
        public boolean isConnected() {
          if (!super.isConnected()) {
            throw new CancelSchedule("connection is closed");
          }
          return true;
        }

        @Override
        public void _disconnect() {
          // A disconnect while the run is still RUNNING is logged with a stack trace to show who
          // closed it.
          if (_control.getState() == RunState.RUNNING) {
            final Throwable trace = new Throwable("trace");
            Logging.logWarning("connection closed", trace, LOGGER);
          }
          super._disconnect();
        }
      };
      // The restricted security manager is set on the connection only with the feature switch, but
      // user services built by the factory below always receive it.
      if (TsFeatures.TS_201926.isEnabled()) {
        connection.setSecurityManager(readOnlySM);
      }
      connection.setUserServiceFactory(new UserServiceFactory() {
        @Override
        public UserServiceImpl createUserService(ServerConnection connection, Project project,
                                                 de.galbevo.firstspirit.access.SecurityManager securityManager, UserServiceImpl.CacheType storeElementCacheType) {
          return UserServiceImpl.builder(project, readOnlySM)
            .storeElementCacheType(storeElementCacheType)
            .connection(connection)
            .create();
        }
      });
      final Map<TaskCallable, Future<Object>> concurrentTasks = new HashMap<TaskCallable, Future<Object>>();
      // Every context and the connection are closed together in finally.
      final List<Closeable> resourcesToClose = new ArrayList<Closeable>();
      final AtomicReference<UserService> userService = new AtomicReference<UserService>();
      resourcesToClose.add(connection);

      try {
        final List<ScheduleTaskDTO> tasks = _entry.getTasks();
        int taskIndex = 0;
        final AtomicBoolean abortedOrErrors = new AtomicBoolean(false);
        final AtomicBoolean finishedWithErrors = new AtomicBoolean(false);
        // Example with tasks A and B marked parallel and C not: A and B are submitted one after
        // the other; at C both are joined, C is submitted and joined before the next task.
        while (taskIndex < tasks.size()) {
          final ScheduleTaskDTO task = tasks.get(taskIndex);
          if (task.isActive()) {
            if (!task.getExecuteParallel()) {
              joinTasks(concurrentTasks, abortedOrErrors, finishedWithErrors);
            }
            final String name = "task '" + task.getName() + "' - schedule entry '" + _entry.getName() + "' (id=" + _entry.getId() + ')';
            // After an ABORTED or ERROR task, later tasks run only if they are marked to execute
            // in fault.
            if (abortedOrErrors.get() && !task.getExecuteInFault()) {
              Logging.logInfo("state is ERROR - skipping " + name, LOGGER);

            } else {
              if (Logging.isInfoEnabled(LOGGER)) {
                Logging.logInfo("starting " + name, LOGGER);
              }
              final ScheduleContextImpl context = new ScheduleContextImpl(connection, _entry, storage, properties, startTime, userService);
              context.setProperty("#securityManager", readOnlySM);
              resourcesToClose.add(context);
              context.setPath(path);
              context.setTaksIndex(taskIndex);
              // Task configuration folder is the entry's folder name if set, otherwise its id,
              // under the scheduler directory.
              context.setConfigDir(new File(getSchedulerDir(), _entry.getFolderName().length() > 0 ? _entry.getFolderName() : Long.toString(_entry.getId())));
              // Each task writes into the control's result slot with the same index as the task.
              final TaskCallable callable = new TaskCallable(task, context, _executionId, _control.getTaskResult(taskIndex), _entry.getProjectId());
              concurrentTasks.put(callable, getExecutionManager().execute(callable, name, getQueue(_control)));
            }
          } else {
            if (Logging.isInfoEnabled(LOGGER)) {
              Logging.logInfo("skipping inactive task '" + task.getName() + "' - schedule entry '" + _entry.getName() + "' (id=" + _entry.getId() + ')', LOGGER);
            }
          }
          // Checked after every task so an interrupt from cancel stops the loop before the next
          // task is submitted.
          if (thread.isInterrupted()) {
            throw new CancelSchedule("interrupted");
          }
          if (!task.getExecuteParallel()) {
            joinTasks(concurrentTasks, abortedOrErrors, finishedWithErrors);
          }
          taskIndex++;
        }

        if (thread.isInterrupted()) {
          throw new CancelSchedule("interrupted");
        } else {
          joinTasks(concurrentTasks, abortedOrErrors, finishedWithErrors);
          // An ABORTED or ERROR task, or one that finished with errors, gives
          // FINISHED_WITH_ERRORS; only a clean run gives SUCCESS.
          if (abortedOrErrors.get() || finishedWithErrors.get()) {
            _control.setState(RunState.FINISHED_WITH_ERRORS);
          } else {
            _control.setState(RunState.SUCCESS);
          }
        }
      } catch (final CancelSchedule e) {
        _control.setState(RunState.ABORTED);
        if (Logging.isInfoEnabled(LOGGER)) {
          Logging.logInfo("cancelled - schedule entry '" + _entry.getName() + "' (id=" + _entry.getId() + ") " + e.getMessage(), LOGGER);
        }
        // Both failure paths cancel the tasks that are still outstanding before the control's
        // state is sent out.
        cancelTasks(concurrentTasks);
      } catch (final RuntimeException e) {
        _control.setState(RunState.ERROR);
        Logging.logError("failed - schedule entry '" + _entry.getName() + "' (id=" + _entry.getId() + ") - " + e, e, LOGGER);
        cancelTasks(concurrentTasks);
      } finally {
        // The interrupt status is read before the resources are closed and set again on the thread
        // afterwards.
        final boolean interrupted = SuspendableThread.interrupted();
        IoUtil.safeClose(resourcesToClose);
        stateChanged();
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
      // Skipped when an Error escapes the method, so that run's storage changes are not written.
      saveStorage(storage);
    }

    private void stateChanged() {
      getEventManager().fireEvent(
          new ScheduleEntryControlEventImpl(_control.getExecutionId(), _control.getState()));
    }

    private EventManager getEventManager() {
      return (EventManager) getHost().getManager(EventManager.class.getSimpleName());
    }

    /**
     * Waits for each submitted task and folds its result state into the two flags; the finally
     * block adds the task's counts to the entry's log counts whether or not it failed.
     */
    private void joinTasks(final Map<TaskCallable, Future<Object>> tasks, final AtomicBoolean abortedOrError, final AtomicBoolean finishedWithErrors) {
      final Iterator<Map.Entry<TaskCallable, Future<Object>>> it = tasks.entrySet().iterator();
      while (it.hasNext()) {
        final Map.Entry<TaskCallable, Future<Object>> entry = it.next();
        final TaskCallable task = entry.getKey();
        final Future<Object> future = entry.getValue();
        try {
          future.get();
          it.remove();
          final RunState state = task._taskResult.getState();
          abortedOrError.set(abortedOrError.get() || state == RunState.ABORTED || state == RunState.ERROR);
          finishedWithErrors.set(finishedWithErrors.get() || state == RunState.FINISHED_WITH_ERRORS);
        } catch (final InterruptedException e) {
          // An interrupt while waiting leaves the remaining futures in the map for cancelTasks.
          throw new CancelSchedule("interrupted");
        } catch (final ExecutionException e) {
          it.remove();
          task._taskResult.setState(RunState.ERROR);
          abortedOrError.set(true);
          final Throwable cause = e.getCause();
          Logging.logError("failure running task '" + task._task.getName() + "' from schedule entry '" + _entry.getName() + "' (id=" + _entry.getId() + ") - " + e, e, LOGGER);
          // A task cancelled the schedule: its result becomes ABORTED and the whole run ends
          // through doRun's CancelSchedule handler.
          if (cause instanceof CancelSchedule) {
            task._taskResult.setState(RunState.ABORTED);
            throw (CancelSchedule) cause;
          } else {
            _logger.incrementErrorCount(1);
            // ScheduleEntryFailure ends the run with state ERROR; other failures count as one
            // error and the loop goes on.
            if (cause instanceof ScheduleEntryFailure) {
              throw (ScheduleEntryFailure) cause;
            }
          }
        } finally {
          _logger.incrementFatalErrorCount(task._fatal);
          _logger.incrementErrorCount(task._error);
          _logger.incrementWarningCount(task._warn);
        }
      }
    }

    /**
     * Tasks that cannot be cancelled are already done and are dropped; the rest get up to 100 ms
     * each to stop and are then marked ABORTED whether or not they stopped.
     */
    private void cancelTasks(final Map<TaskCallable, Future<Object>> tasks) {
      final Iterator<Map.Entry<TaskCallable, Future<Object>>> it = tasks.entrySet().iterator();
      while (it.hasNext()) {
        final Map.Entry<TaskCallable, Future<Object>> entry = it.next();
        final TaskCallable task = entry.getKey();
        final Future<Object> future = entry.getValue();
        if (Logging.isInfoEnabled(LOGGER)) {
          Logging.logInfo("cancel task '" + task._task.getName() + "' from schedule entry '" + _entry.getName() + "' (id=" + _entry.getId() + ')', LOGGER);
        }
        if (!future.cancel(true)) {
          it.remove();
        }
      }

      for (final Map.Entry<TaskCallable, Future<Object>> entry : tasks.entrySet()) {
        try {
          entry.getValue().get(100, TimeUnit.MILLISECONDS);
        } catch (final CancellationException e) {
          // ok
        } catch (final ExecutionException e) {
          // ok
        } catch (final TimeoutException e) {
          // ok
        } catch (final InterruptedException e) {
          // The interrupt is restored and the loop continues, so every remaining task is still
          // marked ABORTED.
          Thread.currentThread().interrupt();
        }
        entry.getKey()._taskResult.setState(RunState.ABORTED);
      }
      tasks.clear();
    }

    /**
     * Reads the Java-serialized map from store.bin; read or class errors are logged and the map
     * stays as filled so far.
     */
    @SuppressWarnings("unchecked")
    private void loadStorage(Map<String, Object> map) {
      final File file = getStorageFile(_entry.getId(), false);
      if (!file.exists()) {
        return;
      }
      ObjectInputStream in = null;
      try {
        in = new ObjectInputStream(new FileInputStream(file));
        map.putAll((Map<String, Object>) in.readObject());
      } catch (final ClassNotFoundException e) {
        Logging.logError("unable to read '" + file + "' - " + e, LOGGER);
      } catch (final IOException e) {
        Logging.logError("unable to read '" + file + "' - " + e, LOGGER);
      } finally {
        IoUtil.safeClose(in);
      }
    }

    /**
     * create true ensures the folder exists; the file is then deleted, so an empty map leaves no
     * file and the next loadStorage starts empty.
     */
    private void saveStorage(Map<String, Object> map) {
      final File file = getStorageFile(_entry.getId(), true);
      file.delete();
      if (map.isEmpty()) {
        return;
      }
      file.getParentFile().mkdirs();
      ObjectOutputStream out = null;
      try {
        out = new ObjectOutputStream(new FileOutputStream(file));
        out.writeObject(map);
      } catch (final IOException e) {
        Logging.logError("unable to write '" + file + "' - " + e, LOGGER);
      } finally {
        IoUtil.safeClose(out);
      }
    }

    /**
     * Server-wide entries pass a null project to get a dummy session not bound to a project.
     */
    private Long createSession() {
      ProjectDTO projectDto = null;
      if (_entry.getProjectId() != -1) {
        final ProjectManager projectManager = (ProjectManager) getHost().getManager("ProjectManager");
        projectDto = projectManager.getProject(_entry.getProjectId());
      }
      final SessionManager sessionManager = (SessionManager) getHost().getManager("SessionManager");
      return sessionManager.getDummySession(projectDto, getName());
    }
  }

  /**
   * Working folder of an entry: the folder name or the id, under the project's staging path for
   * project entries or under the scheduler dir otherwise, always with a trailing separator.
   */
  private File getSchedulePath(final ScheduleEntryDTO entry) {
    final String folderName = (entry.getFolderName() != null && !entry.getFolderName().isEmpty())
                              ? entry.getFolderName()
                              : Long.toString(entry.getId());
    final String path;
    if (entry.isProjectSchedule()) {
      final ProjectDTO project = getHost().getManager(ProjectManager.class).getProject(entry.getProjectId());
      if (project == null) {
        throw new ScheduleEntryFailure("Project with id '" + entry.getProjectId() + "' not found.");
      }
      final WebServerManager webServerManager = getHost().getManager(WebServerManager.class);
      path = AccessImplUtil.getStagingPath(webServerManager, project) + File.separator + folderName + File.separator;
    } else {
      path = getSchedulerDir().getAbsolutePath() + File.separator + folderName + File.separator;
    }
    return new File(path);
  }

  /**
   * Runs one task of an execution, locally or on a cluster node; the counters are written by the
   * task thread and read by joinTasks after the future completes.
   */
  private class TaskCallable implements Callable<Object> {
    private final ScheduleTaskDTO _task;
    private final ScheduleContextImpl _context;
    private final TaskResultDTO _taskResult;
    private final long _projectId;
    private final String _logFileName;
    private int _fatal;
    private int _error;
    private int _warn;

    private TaskCallable(ScheduleTaskDTO task, ScheduleContextImpl context, long executionId, TaskResultDTO taskResult, long projectId) {
      _task = task;
      _context = context;
      // Each task logs to its own file, named with the task index as result index.
      _logFileName = getLogfilePath(_context._entryDTO.getId(), executionId, _context.getTaskIndex());
      _taskResult = taskResult;
      _projectId = projectId;
      if (_history != null) {
        // try to get the taskinfo from last execution, if existing
        final ScheduleEntryControlDTO last = _history.getLast(_context._entryDTO.getId());
        final String currentTaskName = _context.getTask() != null ? _context.getTask().getName() : null;
        if (last != null && currentTaskName != null) {
          final List<ScheduleTaskDTO> lastTasks = last.getScheduleEntry().getTasks();
          for (int i = 0; i < lastTasks.size(); i++) {
            if (lastTasks.get(i).getName().equals(currentTaskName)) {
              _taskResult.setTaskInfoBean(last.getTaskResult(i).getTaskInfoBean());
            }
          }
        }
      } else {
        final String name = task.getName() + "' - schedule entry '" + context._entryDTO.getName() + "' (id=" + context._entryDTO.getId() + ')';
        Logging.logWarning("Cannot restore history information of task " + name + '!', LOGGER);
      }
    }

    /**
     * Marks the result RUNNING, runs the task, and always calls finish so times, counts and final
     * state are stored even when an exception escapes.
     */
    @Override
    public Object call() throws Exception {
      _taskResult.setStartTime(System.currentTimeMillis());
      _taskResult.setState(RunState.RUNNING);
      final ScheduleEntryDTO scheduleEntryDTO = _context._entryDTO;
      try {
        // Remote execution needs the task flag and a licensed clustering feature; when the named
        // node or any node is missing, it falls back to local execution with a new task logger.
        if (_task.isExecuteOnClusterNode()
            && ((LicenseManager)getManager(LicenseManager.class)).isFeatureLicensed("clustering")) {

          try {
            Logging.logInfo ("executing task remote...", LOGGER);
            executeRemote(scheduleEntryDTO);
          }
          catch (final SlaveNotRegisteredException e) {
            final CountingFileLogger logger = createLogger();
            Logging.logWarning ("task could not be executed remote - specified slave node not available", LOGGER);
            executeLocal(scheduleEntryDTO, logger);
          }
          catch (final NoSlaveFoundException e) {
            final CountingFileLogger logger = createLogger();
            Logging.logWarning ("task could not be executed remote - no slave node available", LOGGER);
            executeLocal(scheduleEntryDTO, logger);
          }
        } else {
          executeLocal(scheduleEntryDTO);
        }
      }
      catch (final ServerShuttingDownException e) {
        // A server shutdown counts as one error and returns normally, so finish turns a still
        // RUNNING result into ERROR.
        _error++;
        Logging.logError("task execution interrupted, server is shutting down - '" + _task.getName() + "', schedule entry '" +
            scheduleEntryDTO.getName() + "' (id=" + scheduleEntryDTO.getId() + ", project id=" + scheduleEntryDTO.getProjectId() + ")", LOGGER);
        return null;
      }
      catch (final Exception e) {
        // Other failures count as fatal and are rethrown, so joinTasks receives them as an
        // ExecutionException.
        _fatal++;
        Logging.logFatal("failed to execute task '" + _task.getName() + "', schedule entry '" +
            scheduleEntryDTO.getName() + "' (id=" + scheduleEntryDTO.getId() + ", project id=" + scheduleEntryDTO.getProjectId() + ") - " + e, e, LOGGER);
        throw e;
      }
      finally {
        finish();
      }

      return null;
    }

    /**
     * Sends the task with paths relative to the server base dir, then copies counts, state,
     * comment, a changed start time, storage and media files from the remote result into this
     * side's context.
     */
    @SuppressWarnings({"ErrorNotRethrown", "OverlyBroadCatchBlock"})
    private void executeRemote(ScheduleEntryDTO scheduleEntryDTO) throws Exception {
      try {
        final RemoteExecutor.TaskExecutionParams params = new RemoteExecutor.TaskExecutionParams();
        params.setScheduleEntryDTO(scheduleEntryDTO);
        params.setTaskIndex(_context.getTaskIndex());
        final long startTime = _context.getStartTime().getTime();
        params.setStartTime(startTime);
        params.setOutputPath(getRelativePath(Paths.get(_context.getPath())).toString());
        params.setLogfileName(getRelativePath(Paths.get(_logFileName)).toString());
        params.setConfigDir(getRelativePath(_context.getConfigDir().toPath()).toString());
        params.setStorage(_context.getStorage());
        params.setClusterNodeName(_task.getClusterNodeName());
        // The context's access control database is closed before the remote call.
        _context.closeAccessControlDb();
        final RemoteExecutor.RemoteResult remoteResult =
            getManager(ClusterManager.class).executeRemote(params);
        _fatal = remoteResult.getFatalErrorCount();
        _error = remoteResult.getErrorCount();
        _warn = remoteResult.getWarningCount();
        _context.setComment(remoteResult.getComment());
        _taskResult.setState(remoteResult.getState());
        if (remoteResult.getStartTime() != startTime) {
          _context.setStartTime(new Date(remoteResult.getStartTime()));
        }
        _context.getStorage().putAll(remoteResult.getStorage());
        // An existing media file system is merged with the remote one; otherwise the remote one is
        // bound to the project's media store and stored as the context property.
        if (remoteResult.getMediaFileSystem() != null) {
          final MediaFileSystem mfs = (MediaFileSystem) _context.getProperty("#mediaFileSystem");
          if (mfs != null) {
            mfs.join(remoteResult.getMediaFileSystem());
          } else {
            remoteResult.getMediaFileSystem().setMediaStore((MediaStoreRoot) _context.getUserService().getStore(Store.Type.MEDIASTORE, _context.getProject().useRelease()));
            _context.setProperty("#mediaFileSystem", remoteResult.getMediaFileSystem());
          }
        }
      } catch (SlaveNotRegisteredException | NoSlaveFoundException e) { //NOSONAR
        // -> caught in call() to fall back to local execution
        throw e;
      } catch (final Exception e) {
        _fatal++;
        Logging.logFatal("failed to execute task '" + _task.getName() + "', schedule entry '" +
            scheduleEntryDTO.getName() + "' (id=" + scheduleEntryDTO.getId() + ", project id=" + scheduleEntryDTO.getProjectId() +
            ") on cluster node - " + e, e, LOGGER);
        throw e;
      }
    }

    /**
     * Opens the task's log file, gives it to the context and registers it so this task's log
     * output is counted.
     */
    private CountingFileLogger createLogger() {
      final CountingFileLogger logger = new CountingFileLogger(_logFileName);
      _context.setLogger(logger);
      _context.setTaskResultDTO(_taskResult);
      ServerLogging.addLogListener(logger);
      return logger;
    }

    private void executeLocal(ScheduleEntryDTO scheduleEntryDTO) throws Exception {
      executeLocal(scheduleEntryDTO, createLogger());
    }

    /**
     * Sets log context values, runs the executor created by class name and removes the values
     * again; shutdown and interrupted I/O are turned into CancelSchedule so the entry ends as
     * ABORTED.
     */
    @SuppressWarnings({"ErrorNotRethrown", "OverlyBroadCatchBlock", "UnnecessaryFullyQualifiedName"})
    private void executeLocal(ScheduleEntryDTO scheduleEntryDTO, CountingFileLogger logger) throws Exception {
      try {
        if (_projectId != -1) {
          ServerLogging.setProjectInfo(_projectId);
        }
        ServerLogging.setInfo("seID", scheduleEntryDTO.getId()); //$NON-NLS-1$

        if (scheduleEntryDTO.isProjectSchedule() && _context.getUserService() != null && _context.getUserService().getUser().getId() > -1) {
          ServerLogging.setInfo("uID", _context.getUserService().getUser().getId()); //$NON-NLS-1$
        }

        try {
          if (Logging.isInfoEnabled(LOGGER)) {
            Logging.logInfo("starting task '" + _task.getName() + "' - schedule entry '" + scheduleEntryDTO.getName() + "' (id=" + scheduleEntryDTO.getId() + ')', LOGGER);
          }
          final TaskExecutor executor = (TaskExecutor) Class.forName(_task.getExecutorClassName()).newInstance();
          executor.run(_context);
          if (Logging.isInfoEnabled(LOGGER)) {
            Logging.logInfo("finished task '" + _task.getName() + "' - schedule entry '" + scheduleEntryDTO.getName() + "' (id=" + scheduleEntryDTO.getId() + ')', LOGGER);
          }
        }
        catch (final CancelSchedule e) {
          Logging.logWarning("schedule entry '" + scheduleEntryDTO.getName() + "' (id=" + scheduleEntryDTO.getId() + ") cancelled - " + e.getMessage(), LOGGER);
          throw e;
        }
        catch (final InterruptedIOException | ServerShuttingDownException e) {
          Logging.logWarning("schedule entry '" + scheduleEntryDTO.getName() + "' (id=" + scheduleEntryDTO.getId() + ") cancelled - " + e.getMessage(), LOGGER);
          throw new CancelSchedule(e);
        }
        catch (final Exception e) {
          Logging.logFatal("error in task '" + _task.getName() + "' - schedule entry '" + scheduleEntryDTO.getName() + "' (id=" + scheduleEntryDTO.getId() + ") - " + e, e, LOGGER);
          // Exceptions and Errors mark the task ERROR before being rethrown.
          _taskResult.setState(RunState.ERROR);
          throw e;
        }
        catch (final Error e) {
          Logging.logFatal("error in task '" + _task.getName() + "' - schedule entry '" + scheduleEntryDTO.getName() + "' (id=" + scheduleEntryDTO.getId() + ") - " + e, e, LOGGER);
          _taskResult.setState(RunState.ERROR);
          throw e;
        }
      }
      finally {
        if (_projectId != -1) {
          ServerLogging.resetProjectInfo();
        }
        ServerLogging.setInfo("seID", null); //$NON-NLS-1$
        ServerLogging.setInfo("uID", null); //$NON-NLS-1$
        ServerLogging.removeLogListener(logger);
        logger.close();
        // The counts come from the task logger and replace any values set earlier in this
        // callable.
        _fatal = logger.getFatal();
        _error = logger.getError();
        _warn = logger.getWarn();
      }
    }

    /**
     * A result still RUNNING takes the context's state if the task set one, else ERROR when any
     * fatal error or error was counted, else SUCCESS; for example no context state and 2 errors
     * gives ERROR.
     */
    private void finish() {
      _taskResult.setFinishTime(System.currentTimeMillis());
      _taskResult.setFatalErrorCount(_fatal);
      _taskResult.setErrorCount(_error);
      _taskResult.setWarningCount(_warn);
      if (_taskResult.getState() == RunState.RUNNING) {
        RunState state = _context.getState();
        if (state == null) {
          if (_fatal > 0 || _error > 0) {
            state = RunState.ERROR;
          } else {
            state = RunState.SUCCESS;
          }
        }
        _taskResult.setState(state);
      }
      // A task ending in ERROR also marks the shared context failed unless it already is.
      if (_taskResult.getState() == RunState.ERROR && _context.getState() != RunState.ERROR) {
        _context.setStateToFailed();
      }
      _taskResult.setComment(_context.getComment());
    }
  }

  /**
   * An implementation of the JMX Bean for the ScheduleManager.
   */
  public class ScheduleManagerMBeanImpl implements ScheduleManagerMBean {

    /**
     * Copies the latest execution info per entry into an array; the map may change while copying.
     */
    @Override
    public CompositeData[] getScheduleInfo() {
      final ArrayList<CompositeData> infos = new ArrayList<CompositeData>(_executionInfo.values());
      return infos.toArray(new CompositeData[infos.size()]);
    }

  }

  /**
   * The JMXBean Interface of the {@link ScheduleManagerImpl}.
   */
  public static interface ScheduleManagerMBean {
    /**
     * The returned records follow CompositeDataFactory's type, one per entry that has finished
     * since start.
     */
    @ApiDoc(comment = "Get information about executed schedules", since = "5.2.801")
    public CompositeData [] getScheduleInfo();
  }

  /**
   * The factory instance to create the composite data.
   */
  private static class CompositeDataFactory {

    /**
     * Item names of the composite type; they are also the keys filled in by from().
     */
    private static final String PROJECT_NAME   = "Project Name";
    private static final String PROJECT_ID     = "Project ID";
    private static final String SCHEDULE_NAME  = "Schedule Name";
    private static final String SCHEDULE_RESULT= "Schedule Result";
    private static final String COUNT_FATAL_ERRORS = "Fatal";
    private static final String COUNT_ERRORS   = "Error";
    private static final String COUNT_WARNINGS = "Warn";
    private static final String DURATION       = "Duration";
    private static final String START_TIME     = "Start Time";

    private static final CompositeType COMPOSITE_TYPE;

    static {
      // Item names, descriptions and open types are matched by position; any mismatch throws
      // OpenDataException, which is turned into IllegalStateException at class load.
      CompositeType temp;
      try {
        temp = new CompositeType(
          "ScheduleInfoType",
          "Information about passed schedule entry",
          new String[] { PROJECT_NAME, PROJECT_ID, SCHEDULE_NAME, SCHEDULE_RESULT, COUNT_WARNINGS, COUNT_ERRORS, COUNT_FATAL_ERRORS, DURATION, START_TIME },
          new String[] { "Project Name (empty for server schedules)", "Project ID (0 for server schedules)", "Schedule Name", "Result of execution (SUCCESS, ERROR, FINISHED_WITH_ERRORS, ABORTED)", "Number of warnings during execution", "Number of errors during execution", "Number of fatal errors during execution", "Duration (milliseconds)", "Execution start time" },
          new OpenType[] { SimpleType.STRING, SimpleType.LONG, SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER, SimpleType.INTEGER, SimpleType.INTEGER, SimpleType.LONG, SimpleType.DATE }
          );
      } catch (final OpenDataException e) {
        throw new IllegalStateException(e);
      }
      COMPOSITE_TYPE = temp;
    }


    /**
     * Factory method to create a new Composite Data Object based on schedule entry control and project.
     *
     * @param control the control of the entry information.
     * @param project the project.
     *
     * @return the constructed composite data.
     */
    static CompositeData from(ScheduleEntryControlDTO control, ProjectDTO project) {
      // Builds one record from a finished control; a null project, as for server entries, gives
      // project id 0 and an empty project name.
      if (COMPOSITE_TYPE == null) {
        return null;
      }
      try {
        final Map<String,Object> _data = new TreeMap<String,Object>();
        if (null != project) {
          _data.put(PROJECT_ID, project.getID());
          _data.put(PROJECT_NAME, project.getName());
        } else {
          _data.put(PROJECT_ID, 0L);
          _data.put(PROJECT_NAME, "");
        }
        _data.put(SCHEDULE_NAME, control.getScheduleEntry().getName());
        _data.put(SCHEDULE_RESULT, control.getState().toString());
        _data.put(COUNT_FATAL_ERRORS, control.getFatalErrorCount());
        _data.put(COUNT_ERRORS, control.getErrorCount());
        _data.put(COUNT_WARNINGS, control.getWarningCount());
        // Duration is finish minus start in milliseconds, for example a start at 1000 and a finish
        // at 4500 gives 3500.
        _data.put(DURATION, control.getFinishTime() - control.getStartTime());
        _data.put(START_TIME, new Date(control.getStartTime()));
        return new CompositeDataSupport(COMPOSITE_TYPE, _data);
      } catch (final OpenDataException e) {
        // A record that does not match the type yields null, which is then stored in
        // _executionInfo.
        return null;
      }
    }
  }
}
