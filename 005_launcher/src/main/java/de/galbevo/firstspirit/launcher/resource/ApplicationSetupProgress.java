package de.galbevo.firstspirit.launcher.resource;

import org.jetbrains.annotations.NotNull;

/**
 * The setup progress provides the possibility to react on changes in the
 * application context setup.
 */
public interface ApplicationSetupProgress {

    /**
     * This method is invoked when Java or the application jar
     * changes its state and the UI should react on it.
     *
     * @param factorTotal The current progress factor of the operation.
     * @param text        The current progress as a text message.
     */
    void onProgress(float factorTotal, @NotNull String text);

}
