/*
 * Holds the settings of a project cleanup schedule task as serializable fields with plain getters
 * and setters. The defaults are partial cleanup, an age of 120, removal of deleted and old
 * elements, and a duration limit of 60 that is switched off. getExecutorClassName names the server
 * class that runs the task, and isProjectTask marks the task as bound to a project. The
 * package-private no-argument constructor is for serialization, while the public one takes the
 * task name.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;

public class ProjectCleanupTaskDTO extends ScheduleTaskDTO {

  /**
   * Default serial version UID.
   */
  private static final long serialVersionUID = 0L;

  /**
   * Partial cleanup is the only mode in which ProjectCleanupTaskExecutor reads the cleanup age.
   */
  private ProjectCleanupTask.Mode _mode = ProjectCleanupTask.Mode.PARTIAL_CLEANUP;
  /**
   * ProjectCleanupTaskExecutor multiplies a task's positive cleanup age by one day in seconds, so
   * 120 becomes 10,368,000.
   */
  private int _cleanupAge = 120;
  private boolean _removeDeletedElements = true;
  private boolean _removeOldElements = true;
  /**
   * This field backs getRemoveInternalFiles and setRemoveInternalFiles; no accessor uses the name
   * revisions.
   */
  private boolean _removeRevisions = false;
  private boolean _ignoreContentAndMedia = false;
  private boolean _ignoreTemplateStore = false;
  /**
   * This flag is off by default, so the duration of 60 has no effect until it is set.
   */
  private boolean _limitDuration = false;
  private int _maxDuration = 60;
  /**
   * Throttling is off by default and the throttle time is 0.
   */
  private boolean _throtteling;
  private long _throttleTime;

  /**
   * Constructor used for serialization.
   */
  ProjectCleanupTaskDTO() {
    super(null);
  }

  /**
   * Constructor used on client side.
   *
   * @param name the schedule task name.
   */
  public ProjectCleanupTaskDTO(final String name) {
    super(name, null);
  }

  public String getExecutorClassName() {
    // The executor class is named by a string rather than by a class reference.
    return "de.galbevo.firstspirit.server.scheduler.ProjectCleanupTaskExecutor";
  }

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
   * This is the getter for the template-store flag, even though its name has no get prefix.
   */
  public boolean ignoreTemplateStore() {
    return _ignoreTemplateStore;
  }

  public boolean getRemoveInternalFiles() {
    return _removeRevisions;
  }

  public void setRemoveInternalFiles(final boolean removeInternalFiles) {
    _removeRevisions = removeInternalFiles;
  }

  public int getMaxDuration() {
    return _maxDuration;
  }

  /**
   * ProjectCleanupTaskExecutor multiplies a task's positive max duration by 60000 ms, so the
   * default of 60 becomes 3,600,000.
   */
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
