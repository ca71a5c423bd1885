// Stands in for the installer runtime (no registry serves it): starts another application of the
// installation inside this JVM. ".install4j/applications.properties" in the installation folder
// maps each application id to its main class.
package com.install4j.api.launcher;

import java.awt.Window;
import java.io.IOException;

public class ApplicationLauncher {

    public enum WindowMode { FRAME }

    /** Told when the started application ends, or when it asks this one to shut down. */
    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }

    /** Runs the application's main method on a new thread; exited gets 0, or 1 if main threw. */
    public static void launchApplicationInProcess(String applicationId, String[] arguments, Callback callback,
                                                  WindowMode windowMode, Window parentWindow) throws IOException {
        final String mainClass = Variables.load("applications.properties").getProperty(String.valueOf(applicationId));
        if (mainClass == null) {
            throw new IOException("Unknown application id " + applicationId);
        }
        final Thread thread = new Thread(() -> {
            int exitValue = 0;
            try {
                Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) arguments);
            } catch (Throwable e) {
                exitValue = 1;
            }
            if (callback != null) {
                callback.exited(exitValue);
            }
        }, "application " + applicationId);
        thread.start();
    }
}
