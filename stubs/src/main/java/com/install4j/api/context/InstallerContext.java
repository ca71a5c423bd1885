// Stands in for the installer runtime (no registry serves it): what the installer host offers to
// its scripts.
package com.install4j.api.context;

import java.io.File;

public interface InstallerContext {
    WizardContext getWizardContext();

    /** Moves the given number of screens ahead. */
    void goForward(int screenCount, boolean checkCondition, boolean executeActions);

    /** The variable's value, or null if it is not set. */
    Object getVariable(String name);

    /** The variable as a boolean; false if it is not set. */
    boolean getBooleanVariable(String name);

    File getInstallationDirectory();

    boolean isUnattended();

    boolean isConsole();

    ProgressInterface getProgressInterface();
}
