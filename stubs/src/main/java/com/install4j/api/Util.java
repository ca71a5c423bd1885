// Stands in for the installer runtime (no registry serves it): platform checks, logging and
// showing files, handed on to the JDK.
package com.install4j.api;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Util {

    private static final Logger LOGGER = Logger.getLogger("installer");

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOS() {
        return osName().startsWith("mac");
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    public static void logError(Object source, String message) {
        LOGGER.severe(source != null ? source + ": " + message : message);
    }

    public static void log(Throwable throwable) {
        LOGGER.log(Level.SEVERE, throwable.getMessage(), throwable);
    }

    /** Shows the file in the platform's file viewer, or opens its folder where that is all the platform offers. */
    public static void showPath(String path) {
        if (path == null || !Desktop.isDesktopSupported()) {
            LOGGER.info("Cannot show path " + path);
            return;
        }
        final File file = new File(path);
        final Desktop desktop = Desktop.getDesktop();
        try {
            if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                desktop.browseFileDirectory(file);
            } else if (desktop.isSupported(Desktop.Action.OPEN)) {
                desktop.open(file.isDirectory() ? file : file.getAbsoluteFile().getParentFile());
            } else {
                LOGGER.info("Cannot show path " + path);
            }
        } catch (IOException | RuntimeException e) {
            log(e);
        }
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }
}
