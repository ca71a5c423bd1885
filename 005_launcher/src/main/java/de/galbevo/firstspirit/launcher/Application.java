/*
 * Wraps one configured client launch and watches it until it ends. Each instance takes a
 * sequential id from a static counter and builds a DTO and a process wrapper from the same
 * configuration. start launches the process, fires ApplicationStartedEvent on the context, and
 * then starts a daemon thread. That thread polls the process every 100 ms and fires
 * ApplicationStoppedEvent once it is no longer alive. Ordering uses the id, and equality uses the
 * id together with the DTO.
 */
package de.galbevo.firstspirit.launcher;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.event.application.ApplicationStartedEvent;
import de.galbevo.firstspirit.launcher.event.application.ApplicationStoppedEvent;
import de.galbevo.firstspirit.launcher.logging.Logging;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a launched application.
 *
 */
public class Application implements Comparable<Application> {

    /**
     * Shared by all instances, so each Application created in this JVM gets a distinct, increasing
     * id.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    /**
     * Polling interval in milliseconds, so a closed client is noticed roughly 100 ms after it
     * exits at the latest.
     */
    private static final int WATCH_DELAY = 100;

    /**
     * incrementAndGet returns the new value, so the first application gets id 1, the second id 2,
     * and so on.
     */
    private final int _id = COUNTER.incrementAndGet();
    private final LauncherContext _context;
    private final Configuration _configuration;
    private final ApplicationDTO _applicationDTO;
    private final ApplicationProcess _process;

    public Application(@NotNull final LauncherContext context, @NotNull final Configuration configuration, final boolean isPrimaryApplication) {
        _context = context;
        _configuration = configuration;
        _applicationDTO = new ApplicationDTO(configuration, isPrimaryApplication);
        // The child process runs with the user home as its working directory.
        _process = new ApplicationProcess(configuration, context.getUserHome());
    }

    public int getId() {
        return _id;
    }

    @NotNull
    public LauncherContext getContext() {
        return _context;
    }

    @NotNull
    public Configuration getConfiguration() {
        return _configuration;
    }

    @NotNull
    public ApplicationDTO getApplicationDTO() {
        return _applicationDTO;
    }

    public void start(@NotNull final Path javaBinary, @NotNull final Path jar, @Nullable final Path policy) throws IOException {
        // If this throws, no started event is fired and no watch thread is created.
        _process.start(getContext(), javaBinary, jar, policy);
        getContext().fireEvent(new ApplicationStartedEvent(this));
        // The watcher starts only after the process exists; started earlier, it would see no
        // process and fire the stopped event at once.
        startWatchThread();
    }

    public boolean stop(final boolean force) throws InterruptedException {
        // Returns false when no process handle is held, otherwise true after the process has
        // ended.
        return _process.stop(force);
    }

    private void startWatchThread() {
        final Thread watchThread = new Thread(() -> {
            // The flag is local to the thread, so only the thread itself ends the loop: when the
            // process has died or an exception occurs.
            final AtomicBoolean running = new AtomicBoolean(true);
            while (running.get()) {
                try {
                    Thread.sleep(WATCH_DELAY);
                    if (!_process.isAlive()) {
                        Logging.info("Client '" + getConfiguration().getTitle() + "' closed!", Application.class);
                        running.set(false);
                        // Fired once per watch thread, from that background thread, right before
                        // the loop exits.
                        getContext().fireEvent(new ApplicationStoppedEvent(this));
                    }
                } catch (final Exception e) {
                    // Any exception, including an interrupt during sleep, stops watching without
                    // firing the stopped event.
                    Logging.warn(e.getMessage(), e, Application.class);
                    running.set(false);
                }
            }
        });
        // As a daemon, the watcher does not keep the JVM running after the launcher exits.
        watchThread.setDaemon(true);
        watchThread.start();
    }

    @Override
    public int compareTo(@NotNull final Application o) {
        // Orders by creation: ids 3 and 5 give -2, so the earlier-created application sorts first.
        return getId() - o.getId();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof Application) {
            final Application other = (Application) obj;
            // Each instance draws its own id, so two separately created applications differ here
            // even when their DTOs are equal.
            return Objects.equals(getId(), other.getId()) &&
                getApplicationDTO().equals(other.getApplicationDTO());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, keeping hash codes consistent with equality.
        return Objects.hash(getId(), getApplicationDTO().hashCode());
    }

}
