package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;

import java.awt.Window;

/**
 * Used to provide different kind of schedule options for a server.
 * Each factory creates a {@link ScheduleWizard} that produces schedule entries.
 */
public interface ScheduleWizardFactory {

    /**
     * Returns the name of the wizard.
     * @return the state-independent name of this wizard.
     */
    String getDisplayName();

    /**
     * Returns the description of the wizard.
     * @return the description of this wizard.
     */
    String getDescription();

    /**
     * Returns true if this wizard could be used from within a selected
     * project.
     * @return whether this wizard displays a dialog if a project
     * is selected in the server tree.
     */
    boolean mayExecuteWithProject();

    /**
     * Returns true if this wizard could be used from without a selected
     * project.
     * @return whether this wizard displays a dialog if no project
     * is selected in the server tree.
     */
    boolean mayExecuteWithoutProject();

    /**
     * Returns whether this kind of entry is licensed.
     * @param host required context for the licensecheck, for example the selected
     * host or an arbitrary host if no server is selected.
     * @return whether this wizard is allowed to create a dialog.
     */
    boolean isLicensed(Host host);

    /**
     * Creates a dialog to create entries. Could block the ui until the
     * dialog is closed.
     * @param host the server which was used to start the dialog
     * @param owner the parent of the dialog
     * @param storage the storage to use for new entries
     * @return the wizard of this factory.
     */
    ScheduleWizard createDialog(final Host host, final Window owner, final ScheduleStorage storage);
}
