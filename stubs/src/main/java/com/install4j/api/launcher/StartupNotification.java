// Stands in for the installer runtime (no registry serves it): hands files the platform opens
// with this application to the listener, through java.awt.Desktop where the platform delivers
// such events.
package com.install4j.api.launcher;

import java.awt.Desktop;
import java.io.File;

public class StartupNotification {

    public interface StartupListener {
        /** @param parameters the path of the file that was opened */
        void startupPerformed(String parameters);
    }

    public static void registerStartupListener(StartupListener listener) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
            Desktop.getDesktop().setOpenFileHandler(event -> {
                for (File file : event.getFiles()) {
                    listener.startupPerformed(file.getPath());
                }
            });
        }
    }
}
