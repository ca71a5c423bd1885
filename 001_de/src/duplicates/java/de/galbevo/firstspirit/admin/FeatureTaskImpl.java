/*
 * Exposes a feature schedule task as a view over its FeatureTaskDTO. The task type, gid, storage,
 * analyse-only flag and missing-references strategy are read from and written to the DTO returned
 * by getDto(). Three properties ignore the DTO and are fixed: the task never runs in parallel,
 * never runs in fault mode and always counts as a project task.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.FeatureTask;
import de.galbevo.firstspirit.access.schedule.MissingRefsStrategy;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.server.scheduler.FeatureTaskDTO;

import java.util.UUID;

/**
 * Implementation of the schedulers {@link FeatureTask}.
 */
public class FeatureTaskImpl extends ScheduleTaskImpl<FeatureTaskDTO> implements FeatureTask {

  public FeatureTaskImpl(final ScheduleEntryImpl scheduleEntry, final FeatureTaskDTO dto) {
    super(scheduleEntry, dto, null);
  }

  @Override
  public void setTaskType(final FeatureTaskType taskType) {
    getDto().setTaskType(taskType);
  }

  @Override
  public FeatureTaskType getTaskType() {
    return getDto().getTaskType();
  }

  /**
   * The UUID argument is named featureDescriptor but is stored as the task's gid.
   */
  @Override
  public void setGid(final UUID featureDescriptor) {
    getDto().setGid(featureDescriptor);
  }

  @Override
  public UUID getGid() {
    return getDto().getGid();
  }

  @Override
  public void setStorage(final FeatureStorageIdentifier storageIdentifier) {
    getDto().setStorage(storageIdentifier);
  }

  @Override
  public FeatureStorageIdentifier getStorage() {
    return getDto().getStorage();
  }

  @Override
  public void setAnalyseOnly(final boolean analyseOnly) {
    getDto().setAnalyseOnly(analyseOnly);
  }

  @Override
  public boolean isAnalyseOnly() {
    return getDto().getAnalyseOnly();
  }

  @Override
  public void setMissingRefsStrategy(final MissingRefsStrategy strategy) {
    getDto().setMissingRefsStrategy(strategy);
  }

  @Override
  public MissingRefsStrategy getMissingRefsStrategy() {
    // A DTO without a strategy yields MissingRefsStrategy.NONE, so callers never receive null from
    // this getter.
    final MissingRefsStrategy strategy = getDto().getMissingRefsStrategy();
    if (strategy == null) {
      return MissingRefsStrategy.NONE;
    }
    return strategy;
  }

  @Override
  public boolean getExecuteParallel() {
    // This value is constant regardless of the DTO, and there is no setter to change it.
    return false;
  }

  @Override
  public boolean getExecuteInFault() {
    return false;
  }

  @Override
  public boolean isProjectTask() {
    return true;
  }
}
