/*
 * Exposes a project cleanup task's options over a ProjectCleanupTaskDTO. Each setter follows the
 * same order: checkChangePermission on the schedule entry, a comparison with the current DTO
 * value, and only on a difference a DTO write followed by setChanged(this). This means a denied
 * permission stops the call before anything is written, and setting an equal value marks nothing
 * as changed.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;
import de.galbevo.firstspirit.server.scheduler.ProjectCleanupTaskDTO;

public class ProjectCleanupTaskImpl extends ScheduleTaskImpl<ProjectCleanupTaskDTO> implements ProjectCleanupTask {
  public ProjectCleanupTaskImpl(final ScheduleEntryImpl scheduleEntry, final ProjectCleanupTaskDTO dto) {
    super(scheduleEntry, dto);
  }

  @Override
  public int getCleanupAge() {
    // The value is read unchanged from the DTO, with no default substituted.
    return getDto().getCleanupAge();
  }

  @Override
  public void setCleanupAge(final int age) {
    getScheduleEntry().checkChangePermission();
    // Ints are compared by value. Setting, for example, 30 when 30 is already stored skips both
    // the write and the setChanged call.
    if (getDto().getCleanupAge() != age) {
      getDto().setCleanupAge(age);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public boolean getRemoveOldElements() {
    return getDto().getRemoveOldElements();
  }

  @Override
  public void setRemoveOldElements(final boolean removeOldElements) {
    getScheduleEntry().checkChangePermission();
    if (getDto().getRemoveOldElements() != removeOldElements) {
      getDto().setRemoveOldElements(removeOldElements);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public boolean getRemoveDeletedElements() {
    return getDto().getRemoveDeletedElements();
  }

  @Override
  public void setRemoveDeletedElements(final boolean removeDeletedElements) {
    getScheduleEntry().checkChangePermission();
    if (getDto().getRemoveDeletedElements() != removeDeletedElements) {
      getDto().setRemoveDeletedElements(removeDeletedElements);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public boolean getIgnoreTemplateStore() {
    // Reads the DTO's ignoreTemplateStore accessor, which has no "get" prefix, unlike most of the
    // DTO getters used here.
    return getDto().ignoreTemplateStore();
  }

  @Override
  public void setIgnoreTemplateStore(final boolean ignore) {
    getScheduleEntry().checkChangePermission();
    if (getDto().ignoreTemplateStore() != ignore) {
      getDto().setIgnoreTemplateStore(ignore);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public boolean getRemoveInternalFiles() {
    return getDto().getRemoveInternalFiles();
  }

  @Override
  public void setRemoveInternalFiles(final boolean removeInternalFiles) {
    getScheduleEntry().checkChangePermission();
    if (getDto().getRemoveInternalFiles() != removeInternalFiles) {
      getDto().setRemoveInternalFiles(removeInternalFiles);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public int getMaxDuration() {
    return getDto().getMaxDuration();
  }

  /**
   * @deprecated use {@link #setMaxDuration(int)}
   * @see #setMaxDuration(int)
   */
  @Deprecated
  public void setMaxDuaration(final int minutes) {
    // Delegates to setMaxDuration, so the permission check and change tracking apply to this older
    // spelling as well.
    setMaxDuration(minutes);
  }

  @Override
  public void setMaxDuration(final int minutes) {
    getScheduleEntry().checkChangePermission();
    // The value is stored as a plain int count of minutes, with no range check. Whether it takes
    // effect is not decided here; this class stores the limitDuration flag separately.
    if (getDto().getMaxDuration() != minutes) {
      getDto().setMaxDuration(minutes);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public ProjectCleanupTask.Mode getMode() {
    return getDto().getMode();
  }

  @Override
  public void setMode(final ProjectCleanupTask.Mode mode) {
    getScheduleEntry().checkChangePermission();
    // Enum constants are compared by identity, which is exact for enums. If both the stored mode
    // and the argument are null, nothing is written.
    if (getDto().getMode() != mode) {
      getDto().setMode(mode);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public boolean getIgnoreContentAndMedia() {
    return getDto().getIgnoreContentAndMedia();
  }

  @Override
  public void setIgnoreContentAndMedia(final boolean ignore) {
    getScheduleEntry().checkChangePermission();
    if (getDto().getIgnoreContentAndMedia() != ignore) {
      getDto().setIgnoreContentAndMedia(ignore);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public boolean getLimitDuration() {
    return getDto().getLimitDuration();
  }

  @Override
  public void setLimitDuration(final boolean limitDuration) {
    getScheduleEntry().checkChangePermission();
    if (getDto().getLimitDuration() != limitDuration) {
      getDto().setLimitDuration(limitDuration);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public boolean getUseThrottling() {
    // The DTO accessors keep the spelling getUseThrotteling/setUseThrotteling, while this class
    // exposes getUseThrottling.
    return getDto().getUseThrotteling();
  }

  @Override
  public void setUseThrottling(final boolean throtteling) {
    getScheduleEntry().checkChangePermission();
    if (getDto().getUseThrotteling() != throtteling) {
      getDto().setUseThrotteling(throtteling);
      getScheduleEntry().setChanged(this);
    }
  }

  @Override
  public long getThrottleTime() {
    return getDto().getThrottleTime();
  }

  @Override
  public void setThrottleTime(final long throttleTime) {
    getScheduleEntry().checkChangePermission();
    // The long values are compared directly. Setting a different value writes it and marks the
    // task changed, whether or not throttling is enabled.
    if (getDto().getThrottleTime() != throttleTime) {
      getDto().setThrottleTime(throttleTime);
      getScheduleEntry().setChanged(this);
    }
  }

}
