// Stands in for the child process of the Java Service Wrapper (the served tanukisoft:wrapper 3.2.3
// lacks it): started with java.lang.ProcessBuilder from the command and a WrapperProcessConfig;
// a child that is not detached is ended when this JVM exits.
package org.tanukisoftware.wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class WrapperProcess {

    private final Process _process;

    public WrapperProcess(String[] command, WrapperProcessConfig config) throws IOException {
        final ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command));
        builder.environment().clear();
        builder.environment().putAll(config.getEnvironment());
        _process = builder.start();
        if (!config.isDetached()) {
            final Thread hook = new Thread(_process::destroy, "WrapperProcess end " + command[0]);
            Runtime.getRuntime().addShutdownHook(hook);
            _process.onExit().thenRun(() -> {
                try {
                    Runtime.getRuntime().removeShutdownHook(hook);
                } catch (IllegalStateException e) {
                    // shutting down already
                }
            });
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return _process.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return _process.getInputStream();
    }

    public InputStream getErrorStream() throws IOException {
        return _process.getErrorStream();
    }

    public int waitFor() throws InterruptedException {
        return _process.waitFor();
    }

    public int exitValue() {
        return _process.exitValue();
    }

    public void destroy() {
        _process.destroy();
    }
}
