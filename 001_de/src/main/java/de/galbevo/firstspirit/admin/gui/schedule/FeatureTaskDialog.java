package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.FeatureTask;
import de.galbevo.firstspirit.access.schedule.FeatureTask.FeatureTaskType;
import de.galbevo.firstspirit.access.schedule.MissingRefsStrategy;
import de.galbevo.firstspirit.admin.gui.schedule.feature.FeatureStorageIdentifierListCellRenderer;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import java.util.UUID;

/**
 * Editor of a {@link FeatureTask}: the feature storages offered are those of the host's project.
 */
public class FeatureTaskDialog extends AbstractScheduleTaskDialog<FeatureTask> {

  private static final long serialVersionUID = 1L;

  public FeatureTaskDialog(final Host host, final FeatureTask task) {
    super(host, task, "Feature");
    final FeatureManager featureManager = ((ManagerProvider) host.getConnection()).getManager(FeatureManager.class);
    addChoice("taskType", "Task type", FeatureTaskType.values(), task.getTaskType());
    // The host must have a project; only the storages of that project are offered.
    addChoice("storage", "Feature storage", featureManager.getFeatureStorages(host.getProject().getId()).toArray(), task.getStorage());
    // The storage choice shows identifiers through a renderer built on the connection's broker.
    _componentsByName.get("storage").setProperty("renderer", new FeatureStorageIdentifierListCellRenderer(host.getConnection().getBroker()));
    addEditor("gid", "Feature (gid)", TEXT, task.getGid());
    addEditor("analyseOnly", "Analyse only", CHECK_BOX, task.isAnalyseOnly());
    addChoice("missingRefsStrategy", "Missing references", MissingRefsStrategy.values(), task.getMissingRefsStrategy());
  }

  @Override
  protected void apply() {
    // An empty field clears the gid. Any other text must be in UUID.toString form, otherwise
    // UUID.fromString throws IllegalArgumentException.
    final String gid = getText("gid");
    // a malformed id is refused before anything is written
    final UUID uuid = gid.length() == 0 ? null : UUID.fromString(gid);
    _task.setTaskType((FeatureTaskType) getValue("taskType"));
    _task.setStorage((FeatureStorageIdentifier) getValue("storage"));
    _task.setGid(uuid);
    _task.setAnalyseOnly(isChecked("analyseOnly"));
    _task.setMissingRefsStrategy((MissingRefsStrategy) getValue("missingRefsStrategy"));
  }

  /**
   * Loaded by name from FeatureTaskFactory.
   */
  public static class FeatureTaskDialogFactory extends ScheduleTaskDialogFactory {
    public FeatureTaskDialogFactory(final FeatureTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new FeatureTaskDialog(host, (FeatureTask) getTask());
    }
  }
}
