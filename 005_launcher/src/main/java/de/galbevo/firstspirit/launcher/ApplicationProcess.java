/*
 * Builds the client's JVM command line, runs it as a child process and tracks its handle. start
 * refuses to run while a process is alive. It assembles the java binary, the macOS dock name, heap
 * size, an optional policy and the launcher version property. Then come the jar as classpath, the
 * main class and the arguments, and the process starts with inherited I/O. stop and isAlive clear
 * the handle once the process has ended. All three are synchronized on the instance, so the watch
 * thread's polling cannot interleave with start or stop.
 */
package de.galbevo.firstspirit.launcher;

import com.install4j.api.Util;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.logging.Logging;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a process used to start/stop an {@link Application application}.
 *
 */
class ApplicationProcess {

    private static final Class<ApplicationProcess> LOGGER = ApplicationProcess.class;

    private final Configuration _configuration;
    private final Path _workingDirectory;
    /**
     * Null before start and again once the process is seen ended or stopped; guarded by the
     * instance lock.
     */
    private Process _process;

    ApplicationProcess(@NotNull final Configuration configuration, @NotNull final Path workingDirectory) {
        _configuration = configuration;
        _workingDirectory = workingDirectory;
    }

    @NotNull
    synchronized void start(@NotNull final LauncherContext context, @NotNull final Path javaBinary, @NotNull final Path jar, @Nullable final Path policy) throws IOException {
        // isAlive also clears a finished handle, so starting again after the client exited is
        // allowed.
        if (isAlive()) {
            throw new IllegalStateException("Application already started");
        }

        final List<String> command = new ArrayList<>();
        command.add(javaBinary.toString());

        if (Util.isMacOS()) {
            command.add("-Xdock:name=" + _configuration.getTitle());
        }

        // The heap value is appended directly, so a heap size of 512m yields -Xmx512m.
        command.add("-Xmx" + _configuration.getHeapSize());
        if (policy != null) {
            command.add("-Djava.security.policy=file:" + policy.toString());
        }

        // Passes the current launcher version to the client as system property
        command.add("-Dlauncher.version=" + context.getVersion());

        command.add("-classpath");

        // The single jar is the whole classpath.
        command.add(jar.toString());
        // JVM options must come before the main class; everything after it, including the
        // configured arguments, is passed to the client program.
        command.add(_configuration.getMainClass());
        command.addAll(_configuration.getArguments());

        Logging.info("Starting client '" + _configuration.getTitle() + "'...", LOGGER);

        final ProcessBuilder builder = new ProcessBuilder();
        builder.directory(_workingDirectory.toFile());
        builder.command(command);
        // The child writes to the launcher's own console, so no output pipes need to be drained.
        builder.inheritIO();
        // If launching fails, an IOException propagates and _process keeps its previous value.
        _process = builder.start();

        Logging.info("Client '" + _configuration.getTitle() + "' up and running!", LOGGER);
    }

    synchronized boolean stop(final boolean force) throws InterruptedException {
        // Returns false only when no handle is held; an already exited process still yields true.
        if (_process == null) {
            return false;
        }

        if (_process.isAlive()) {
            Logging.info("Shutting down '" + _configuration.getTitle() + "'...", LOGGER);
            if (force) {
                // A forced stop kills the process, while destroy asks it to terminate normally.
                _process.destroyForcibly();
            } else {
                _process.destroy();
            }
            // Waits for the exit while holding the lock, so concurrent isAlive calls block until
            // the process is gone.
            _process.waitFor();
            Logging.info("Shutdown for '" + _configuration.getTitle() + "' successful!", LOGGER);
        }

        _process = null;
        return true;
    }

    synchronized boolean isAlive() {
        if (_process == null) {
            return false;
        }

        if (_process.isAlive()) {
            return true;
        }
        // Clearing the dead handle lets start run again and lets later checks return early.
        _process = null;
        return false;
    }

}
