package de.galbevo.firstspirit.server.feature;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.feature.FeatureAnalyseResult;
import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.AbstractServerAction;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ServerActionConnection;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.store.access.feature.Feature;
import de.galbevo.firstspirit.store.access.feature.FeatureFactory;
import de.galbevo.firstspirit.store.access.feature.FeatureInstaller;
import de.galbevo.firstspirit.store.access.feature.FeatureZipExportFile;
import de.galbevo.firstspirit.store.access.feature.SchemaImportConfigurator;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/**
 * This class returns the conflicts of a feature file without executing an import.
 */
public class ServerFeatureAnalyser extends AbstractServerAction<FeatureProgressImpl, FeatureAnalyseResult>
    implements Callable<FeatureAnalyseResult>, SchemaImportConfigurator {

  /** The file that is being analysed. */
  private final File _file;

  /** The name of the action. */
  private final String _actionName;

  /** The current progress of this action. */
  private FeatureProgressImpl _progress;

  /** Temporary holder for Feature-instance. */
  private Feature _feature;

  /**
   * Constructs a new instance for the specified parameters and with the specified caller.
   *
   * @param host            the ManagerHost
   * @param projectId       the project ID
   * @param callerSessionId the session ID of the caller
   * @param featureFile     the feature update file
   * @param file            the file to analyse
   */
  public ServerFeatureAnalyser(ManagerHost host, long projectId, long callerSessionId, FeatureFile featureFile, File file) {
    // Fails fast in the constructor if the project is unknown, before any progress object exists.
    super(host, projectId, callerSessionId);
    ProjectDTO project = host.getManager(ProjectManager.class).getProject(projectId);
    if (project == null) {
      throw new IllegalArgumentException("Project with id " + projectId + " not found");
    }
    _actionName = "Check feature '" + featureFile.getFeatureName() + "' (" + project.getName() + " ID=" + project.getID() + ")";
    _file = file;
    // The progress is only ever replaced or mutated under the progress lock, because getProgress
    // swaps it from another thread.
    synchronized (getProgressSyncObject()) {
      _progress = new FeatureProgressImpl();
      _progress.setFeatureFile(featureFile);
    }
  }

  @Override protected String getServerLogPrefix() {
    return "";
  }

  /*
   * <i>Method from class:</i> <code>AbstractServerAction</code><br>
   * (non-Javadoc)
   */
  @Override protected FeatureProgressImpl getCurrentProgress() {
    return _progress;
  }

  /*
   * <i>Method from class:</i> <code>ServerAction</code><br>
   * (non-Javadoc)
   */
  @Override public String getActionName() {
    return _actionName;
  }

  /*
   * <i>Method from interface:</i> <code>ServerAction</code><br>
   * (non-Javadoc)
   */
  @Override public Callable<FeatureAnalyseResult> getCallable() {
    return this;
  }

  /*
   * <i>Method from class:</i> <code>ServerAction</code><br>
   * (non-Javadoc)
   */
  @Override public FeatureProgressImpl getProgress() {
    // Hands the current snapshot to the caller and continues working on a fresh copy, so the
    // returned object no longer changes under the caller.
    synchronized (getProgressSyncObject()) {
      updateProgress();
      FeatureProgressImpl result = _progress;
      _progress = new FeatureProgressImpl(_progress);
      return result;
    }
  }

  /**
   * Analysis only tests for conflicts, so no schema configuration is applied.
   */
  public void configure(final SchemaImpl schema) {
    // nothing to do / provide any configuration
  }


  /*
   * <i>Method from interface:</i> <code>Callable</code><br>
   * (non-Javadoc)
   */
  @Override public FeatureAnalyseResult call() throws Exception {
    ZipExportFile file = null;
    ServerActionConnection store = null;
    try {
      setStarted();
      final Session session = getSession();
      store = new ServerActionConnection(_projectId, _callerSessionId, session.getUser(), getManagerProvider(), session.getIP());
      store.connect();
      Project project = store.getProject();
      // An explicit exception with a clear message instead of a later, unexplained
      // NullPointerException.
      if (project == null) throw new NullPointerException("Expected not null Project!");
      log(LogLevel.INFO, "Analysing feature file '" + _file.getName() + '\'', true);
      file = new FeatureZipExportFile(project);
      // The ZipFile opened here is handed to the export file, which is closed in the finally
      // block.
      file.initEntries(new ZipFile(_file));

      final Feature feature = FeatureFactory.create(file, project);

      synchronized (getProgressSyncObject()) {
        // Published under the lock so updateProgress, running on a polling thread, sees either
        // null or the finished feature.
        _feature = feature;
      }

      final FeatureInstaller installer = new FeatureInstaller(feature, this);

      FeatureAnalyseResult conflicts = installer.test();

      log(LogLevel.INFO, "Analysing feature finished", true);

      synchronized (getProgressSyncObject()) {
        // The byte count is the size of the whole analysed file, set only after a successful test.
        _progress.setByteCount(_file.length());
      }

      return conflicts;
    } catch (Throwable e) {
      log(LogLevel.ERROR, e.toString(), true);
      log("Error analysing feature - " + e, e);
      if (e instanceof Exception) {
        throw (Exception) e;
      }
      throw new IllegalStateException("Error analysing feature - " + e, e);
    } finally {
      // Always marks the action and its progress as finished and releases the connection and file,
      // even on failure.
      setFinished();
      synchronized (getProgressSyncObject()) {
        _progress.setFinished(true);
      }
      if (store != null) {
        store.disconnect();
      }
      if (file != null) {
        file.close();
      }
    }
  }

  /**
   * Updates the progress information according to the current progress of the
   * analysis.
   */
  private void updateProgress() {
    synchronized (getProgressSyncObject()) {
      // Without a feature only a fixed 33 percent is reported; once the feature has been built,
      // progress jumps to 100 percent.
      if (_feature == null) {
        _progress.setElementCount(0);
        _progress.setEntityCount(0);
        _progress.setProgress(33);
      } else {
        _progress.setElementCount(_feature.getEntries().size());
        _progress.setEntityCount(_feature.getEntityEntries().size());
        _progress.setProgress(100);
      }
    }
  }
}
