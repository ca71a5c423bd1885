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

import java.util.List;
import java.util.UUID;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Editor of a {@link FeatureTask}: the feature storages offered are those of the host's project.
 */
public class FeatureTaskDialog extends AbstractScheduleTaskDialog<FeatureTask> {

  private final JComboBox<FeatureTaskType> _taskType;
  private final JComboBox<FeatureStorageIdentifier> _storage;
  private final JTextField _gid;
  private final JCheckBox _analyseOnly;
  private final JComboBox<MissingRefsStrategy> _missingRefsStrategy;

  public FeatureTaskDialog(final Host host, final FeatureTask task) {
    super(host, task, "Feature");
    final FeatureManager featureManager = ((ManagerProvider) host.getConnection()).getManager(FeatureManager.class);
    final List<FeatureStorageIdentifier> storages = featureManager.getFeatureStorages(host.getProject().getId());
    _taskType = addField("taskType", "Task type", comboBox(FeatureTaskType.values(), task.getTaskType()));
    _storage = addField("storage", "Feature storage", comboBox(storages.toArray(new FeatureStorageIdentifier[storages.size()]), task.getStorage()));
    _storage.setRenderer(new FeatureStorageIdentifierListCellRenderer(host.getConnection().getBroker()));
    _gid = addField("gid", "Feature (gid)", new JTextField(task.getGid() == null ? "" : task.getGid().toString()));
    _analyseOnly = addField("analyseOnly", "Analyse only", checkBox(task.isAnalyseOnly()));
    _missingRefsStrategy = addField("missingRefsStrategy", "Missing references", comboBox(MissingRefsStrategy.values(), task.getMissingRefsStrategy()));
  }

  @Override
  protected void apply() {
    final String gid = _gid.getText().trim();
    // a malformed id is refused before anything is written
    final UUID uuid = gid.length() == 0 ? null : UUID.fromString(gid);
    _task.setTaskType(selected(_taskType));
    _task.setStorage(selected(_storage));
    _task.setGid(uuid);
    _task.setAnalyseOnly(_analyseOnly.isSelected());
    _task.setMissingRefsStrategy(selected(_missingRefsStrategy));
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
