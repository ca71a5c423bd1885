/*
 * Exposes a ProjectCleanupTaskDTO through the ProjectCleanupTask interface. Getters read the DTO
 * held by the ScheduleTaskImpl base. Every setter first asks the owning schedule entry to assert
 * that it is editable. It then compares the new value with the DTO's current one and, only when
 * they differ, writes the DTO and calls notifyTaskChanged on the entry. So redundant sets produce
 * no notification, but they still fail when the entry is not editable.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;
import de.galbevo.firstspirit.server.scheduler.ProjectCleanupTaskDTO;

/**
 * Implementation of the {@link ProjectCleanupTask} interface.
 *
 */
public class ProjectCleanupTaskImpl extends ScheduleTaskImpl<ProjectCleanupTaskDTO> implements ProjectCleanupTask {

    /**
     * Creates a new ProjectCleanupTask interface for the specified entry and dto.
     *
     * @param scheduleEntry The corresponding schedule entry.
     * @param dto The corresponding DTO.
     */
    public ProjectCleanupTaskImpl(final ScheduleEntryImpl scheduleEntry, final ProjectCleanupTaskDTO dto) {
        super(scheduleEntry, dto, null);
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#getCleanupAge()
     */
    @Override public int getCleanupAge() {
        // Reads the DTO directly; no default or range is applied to the age.
        return getDto().getCleanupAge();
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#setCleanupAge(int)
     */
    @Override public void setCleanupAge(final int age) {
        // The editable check comes before the comparison, so even setting the current value again
        // throws when the entry may not be changed.
        getScheduleEntry().assertEditable();
        // The unchanged case skips both the write and the notification, so listeners on the entry
        // only hear of real changes.
        if (getDto().getCleanupAge() != age) {
            getDto().setCleanupAge(age);
            // The notification follows the write, so whatever the entry does on notification
            // already sees the new value in the DTO.
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#getRemoveOldElements()
     */
    @Override public boolean getRemoveOldElements() {
        return getDto().getRemoveOldElements();
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#setRemoveOldElements(boolean)
     */
    @Override public void setRemoveOldElements(final boolean removeOldElements) {
        getScheduleEntry().assertEditable();
        if (getDto().getRemoveOldElements() != removeOldElements) {
            getDto().setRemoveOldElements(removeOldElements);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#getRemoveDeletedElements()
     */
    @Override public boolean getRemoveDeletedElements() {
        return getDto().getRemoveDeletedElements();
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#setRemoveDeletedElements(boolean)
     */
    @Override public void setRemoveDeletedElements(final boolean removeDeletedElements) {
        getScheduleEntry().assertEditable();
        if (getDto().getRemoveDeletedElements() != removeDeletedElements) {
            getDto().setRemoveDeletedElements(removeDeletedElements);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#getIgnoreTemplateStore()
     */
    @Override public boolean getIgnoreTemplateStore() {
        // The DTO names this accessor ignoreTemplateStore without a get prefix; the interface
        // getter maps onto it.
        return getDto().ignoreTemplateStore();
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#setIgnoreTemplateStore(boolean)
     */
    @Override public void setIgnoreTemplateStore(final boolean ignoreTemplateStore) {
        getScheduleEntry().assertEditable();
        if (getDto().ignoreTemplateStore() != ignoreTemplateStore) {
            getDto().setIgnoreTemplateStore(ignoreTemplateStore);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#getRemoveInternalFiles()
     */
    @Override public boolean getRemoveInternalFiles() {
        return getDto().getRemoveInternalFiles();
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#setRemoveInternalFiles(boolean)
     */
    @Override public void setRemoveInternalFiles(final boolean removeInternalFiles) {
        getScheduleEntry().assertEditable();
        if (getDto().getRemoveInternalFiles() != removeInternalFiles) {
            getDto().setRemoveInternalFiles(removeInternalFiles);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#getMaxDuration()
     */
    @Override public int getMaxDuration() {
        return getDto().getMaxDuration();
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#setMaxDuaration(int)
     * @deprecated use {@link #setMaxDuration(int)} instead
     */
    @Override
    @Deprecated
    public void setMaxDuaration(final int maxDuaration) {
        // The misspelled deprecated name delegates to setMaxDuration, so both go through the same
        // editable check and change notification.
        this.setMaxDuration(maxDuaration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxDuration(final int maxDuration) {
        // The int values are compared with !=. For example, setting 30 while 30 is stored does
        // nothing after the editable check.
        getScheduleEntry().assertEditable();
        if (getDto().getMaxDuration() != maxDuration) {
            getDto().setMaxDuration(maxDuration);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#getMode()
     */
    @Override public Mode getMode() {
        return getDto().getMode();
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#setMode(de.galbevo.firstspirit.access.schedule.ProjectCleanupTask.Mode)
     */
    @Override public void setMode(final Mode mode) {
        getScheduleEntry().assertEditable();
        // Mode is an enum, so comparing by reference tells whether the mode really changes.
        // Setting null when a mode is stored counts as a change and is written.
        if (getDto().getMode() != mode) {
            getDto().setMode(mode);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#getIgnoreContentAndMedia()
     */
    @Override public boolean getIgnoreContentAndMedia() {
        return getDto().getIgnoreContentAndMedia();
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#setIgnoreContentAndMedia(boolean)
     */
    @Override public void setIgnoreContentAndMedia(final boolean ignoreContent) {
        getScheduleEntry().assertEditable();
        if (getDto().getIgnoreContentAndMedia() != ignoreContent) {
            getDto().setIgnoreContentAndMedia(ignoreContent);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#getLimitDuration()
     */
    @Override public boolean getLimitDuration() {
        return getDto().getLimitDuration();
    }

    /*
     * (non-Javadoc)
     * @see de.galbevo.firstspirit.access.schedule.ProjectCleanupTask#setLimitDuration(boolean)
     */
    @Override public void setLimitDuration(final boolean limitDuration) {
        getScheduleEntry().assertEditable();
        // The limit flag is stored separately from the max duration; setting one leaves the other
        // unchanged.
        if (getDto().getLimitDuration() != limitDuration) {
            getDto().setLimitDuration(limitDuration);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    @Override
    public boolean getUseThrottling() {
        // The interface spelling "Throttling" maps onto the DTO accessors spelled "Throtteling".
        return getDto().getUseThrotteling();
    }

    @Override
    public void setUseThrottling(final boolean throtteling) {
        getScheduleEntry().assertEditable();
        if (getDto().getUseThrotteling() != throtteling) {
            getDto().setUseThrotteling(throtteling);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }

    @Override
    public long getThrottleTime() {
        return getDto().getThrottleTime();
    }

    @Override
    public void setThrottleTime(final long throttleTime) {
        getScheduleEntry().assertEditable();
        // Compared as a long, with no range check, so any value that differs, including a negative
        // one, is stored and notified.
        if (getDto().getThrottleTime() != throttleTime) {
            getDto().setThrottleTime(throttleTime);
            getScheduleEntry().notifyTaskChanged(this);
        }
    }
}
