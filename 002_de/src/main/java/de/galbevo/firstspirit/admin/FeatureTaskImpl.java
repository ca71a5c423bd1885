/*
 * Exposes a feature task's type, feature id, storage, analyse-only flag and missing-references
 * strategy as a thin view over its FeatureTaskDTO, which ScheduleTaskImpl holds. Setters write
 * straight into the DTO with no permission check and no change notice to the schedule entry.
 * Fault-mode execution is reported as off, and the task is always reported as project-bound.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.FeatureTask;
import de.galbevo.firstspirit.access.schedule.MissingRefsStrategy;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.server.scheduler.FeatureTaskDTO;

import java.util.UUID;

/**
 * Wrapping class of a FeatureTaskDTO.
 */
public class FeatureTaskImpl extends ScheduleTaskImpl<FeatureTaskDTO> implements FeatureTask {

  /**
   * Constructor wraps DTO.
   *
   * @param entry entry
   * @param dto   feature task data transfer object
   */
  public FeatureTaskImpl(final ScheduleEntryImpl entry, final FeatureTaskDTO dto) {
    super(entry, dto);
  }

  @Override
  public void setTaskType(FeatureTaskType featureTaskType) {
    getDto().setTaskType(featureTaskType);
  }

  @Override
  public FeatureTaskType getTaskType() {
    return getDto().getTaskType();
  }

  /**
   * The UUID is stored as the feature's gid with no null check.
   */
  @Override
  public void setGid(UUID featureDescriptor) {
    getDto().setGid(featureDescriptor);
  }

  @Override
  public UUID getGid() {
    return getDto().getGid();
  }

  @Override
  public void setStorage(FeatureStorageIdentifier storageIdentifier) {
    getDto().setStorage(storageIdentifier);
  }

  @Override
  public FeatureStorageIdentifier getStorage() {
    return getDto().getStorage();
  }

  @Override
  public boolean getExecuteParallel() {
    // never gets parallel
    return false;
  }

  @Override
  public void setAnalyseOnly(boolean analyseOnly) {
    getDto().setAnalyseOnly(analyseOnly);
  }

  @Override
  public boolean isAnalyseOnly() {
    return getDto().getAnalyseOnly();
  }

  @Override
  public void setMissingRefsStrategy(MissingRefsStrategy strategy) {
    getDto().setMissingRefsStrategy(strategy);

  }

  @Override
  public MissingRefsStrategy getMissingRefsStrategy() {
    MissingRefsStrategy missingRefsStrategy = getDto().getMissingRefsStrategy();

    // A null strategy in the DTO is reported as NONE, so callers of this getter never get null.
    return missingRefsStrategy == null ? MissingRefsStrategy.NONE : missingRefsStrategy;
  }

  /**
   * This task does not run in fault mode
   */
  @Override
  public boolean getExecuteInFault() {
    return false;
  }

  @Override
  public boolean isProjectTask() {
    // Constant true, whatever the DTO holds.
    return true;
  }
}
