package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.ScheduleEntry;

import java.util.Collection;

/**
 * A wizard to create new entries. Created by a {@link ScheduleWizardFactory}.
 */
public interface ScheduleWizard {

    /**
     * Returns the list with the created entries.
     * @return a list with the created entries from the dialog or
     * an empty list.
     */
    Collection<ScheduleEntry> getResult();
}
