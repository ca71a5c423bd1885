/*
 * Stores the settings of a project cleanup task with these defaults: partial cleanup mode, cleanup
 * age 120, deleted and old elements removed, internal files kept, nothing ignored, no duration
 * limit and no throttling. It reports itself as a project task and names its executor by a
 * class-name string.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;

/**
 * DTO used for persisting {@linkplain de.galbevo.firstspirit.access.schedule.ProjectCleanupTask}.
 */
public class ProjectCleanupTaskDTO extends ScheduleTaskDTO {
  private static final long serialVersionUID = 0L;

  private ProjectCleanupTask.Mode _mode = ProjectCleanupTask.Mode.PARTIAL_CLEANUP;
  private int _cleanupAge = 120;
  private boolean _removeDeletedElements = true;
  private boolean _removeOldElements = true;
	/**
	 * Backs the getRemoveInternalFiles and setRemoveInternalFiles accessors and has no accessor
	 * named after itself.
	 */
	private boolean _removeRevisions = false;
  private boolean _ignoreContentAndMedia = false;
	private boolean _ignoreTemplateStore = false;
  private boolean _limitDuration = false;
  /**
   * Minutes, going by the setter parameter name, while _limitDuration defaults to false.
   */
  private int _maxDuration = 60;

  /**
   * Throttling stays off and the throttle time stays zero until they are set.
   */
  private boolean _throtteling;
  private long _throttleTime;

  /**
   * Calls the superclass no-argument constructor instead of passing a task name.
   */
  ProjectCleanupTaskDTO() {
		//do nothing
	}

  public ProjectCleanupTaskDTO(final String name) {
    super(name);
  }

  @Override
  public String getExecutorClassName() {
    // The executor is resolved by this class name, so it must match the fully qualified name of
    // the cleanup executor.
    return "de.galbevo.firstspirit.server.scheduler.ProjectCleanupTaskExecutor";
  }

  @Override
  public boolean isProjectTask() {
    return true;
  }

  public int getCleanupAge() {
    return _cleanupAge;
  }

  public void setCleanupAge(final int cleanupAge) {
    _cleanupAge = cleanupAge;
  }

  public boolean getRemoveDeletedElements() {
    return _removeDeletedElements;
  }

  public void setRemoveDeletedElements(final boolean removeDeletedElements) {
    _removeDeletedElements = removeDeletedElements;
  }

  public boolean getRemoveOldElements() {
    return _removeOldElements;
  }

  public void setRemoveOldElements(final boolean removeOldElements) {
    _removeOldElements = removeOldElements;
  }

	public void setIgnoreTemplateStore(final boolean ignoreTemplateStore) {
		_ignoreTemplateStore = ignoreTemplateStore;
	}

	/**
	 * Unlike the other getters in this class, this accessor has no get prefix.
	 */
	public boolean ignoreTemplateStore() {
		return _ignoreTemplateStore;
	}

	/**
	 * @return true when internal files are deleted
	 */
	public boolean getRemoveInternalFiles() {
		// Returns _removeRevisions, so internal-file removal and this revision flag are one and
		// the same value.
		return _removeRevisions;
	}

	public void setRemoveInternalFiles(final boolean removeInternalFiles) {
		_removeRevisions = removeInternalFiles;
	}

  public int getMaxDuration() {
    return _maxDuration;
  }

  public void setMaxDuration(final int minutes) {
    _maxDuration = minutes;
  }

  public ProjectCleanupTask.Mode getMode() {
    return _mode;
  }

  public void setMode(final ProjectCleanupTask.Mode mode) {
    _mode = mode;
  }

  public boolean getIgnoreContentAndMedia() {
    return _ignoreContentAndMedia;
  }

  public void setIgnoreContentAndMedia(final boolean ignore) {
    _ignoreContentAndMedia = ignore;
  }

  public boolean getLimitDuration() {
    return _limitDuration;
  }

  public void setLimitDuration(final boolean limitDuration) {
    _limitDuration = limitDuration;
  }

  public boolean getUseThrotteling() {
    return _throtteling;
  }

  public void setUseThrotteling(final boolean throtteling) {
    _throtteling = throtteling;
  }

  public long getThrottleTime() {
    return _throttleTime;
  }

  public void setThrottleTime(final long throttleTime) {
    _throttleTime = throttleTime;
  }
}
