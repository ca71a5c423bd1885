package de.galbevo.firstspirit.server.backup;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.backup.ServerBackupProgress;
import de.galbevo.firstspirit.common.TimeoutException;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.server.AbstractManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Drives the server backup and the single project backup mode: the managers register their backup
 * listeners at start; prepare and done are handed to them in the order of their priority (lowest
 * first). One server backup (or prepared backup mode) runs at a time, from prepare until done.
 */
public class BackupManagerImpl extends AbstractManager implements BackupManager {
    private static final Class<?> LOGGER = BackupManagerImpl.class;

    /**
     * Ascending, so the lowest priority gets prepare and done first. List.sort is stable, so equal
     * priorities keep their registration order.
     */
    private static final Comparator<PrioritizedListener> BY_PRIORITY = Comparator.comparingInt(PrioritizedListener::getPriority);

    /**
     * Copy-on-write lets listeners register or unregister while a prepare or done runs over a
     * sorted copy.
     */
    private final List<ServerBackupListener> _serverBackupListeners = new CopyOnWriteArrayList<ServerBackupListener>();
    private final List<ProjectBackupListener> _projectBackupListeners = new CopyOnWriteArrayList<ProjectBackupListener>();
    /** Held from serverBackupPrepare until serverBackupDone. */
    private final Semaphore _backupMode = new Semaphore(1);
    /**
     * True only between a successful prepare and the first matching done. It guards the single
     * release of the permit.
     */
    private volatile boolean _inBackupMode;
    /**
     * Keeps the last runner after it finishes, so its progress stays readable.
     */
    private volatile ServerBackupRunner _runner;

    public String getName() {
        return NAME;
    }

    public Class<?> getManagerInterface() {
        return BackupManager.class;
    }

    public void addServerBackupListener(final ServerBackupListener listener) {
        _serverBackupListeners.add(listener);
    }

    public void removeServerBackupListener(final ServerBackupListener listener) {
        _serverBackupListeners.remove(listener);
    }

    public void addProjectBackupListener(final ProjectBackupListener listener) {
        _projectBackupListeners.add(listener);
    }

    public void removeProjectBackupListener(final ProjectBackupListener listener) {
        _projectBackupListeners.remove(listener);
    }

    /**
     * Waits up to {@code blockIfBusy} ms for a running backup to end, then puts all server backup
     * listeners into backup mode; each ends it by itself after {@code maxBlockTime} ms (if > 0).
     */
    public void serverBackupPrepare(final long maxBlockTime, final long blockIfBusy) throws TimeoutException {
        try {
            // A negative wait counts as zero, so a busy backup fails at once.
            if (!_backupMode.tryAcquire(Math.max(0L, blockIfBusy), TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("server backup is already running");
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that the interrupted tryAcquire cleared.
            Thread.currentThread().interrupt();
            throw new TimeoutException("interrupted while waiting for the running server backup");
        }
        // Set only after the permit is held, so done never releases a permit it does not own.
        _inBackupMode = true;
        Logging.logInfo("server backup prepare (max block time " + maxBlockTime + " ms)", LOGGER);
        // A failing listener is logged and the others are still prepared. The backup mode stays
        // on.
        for (final ServerBackupListener listener : sorted(_serverBackupListeners)) {
            try {
                listener.backupPrepare(maxBlockTime);
            } catch (final RuntimeException e) {
                Logging.logError("server backup prepare failed for " + listener + " - " + e, e, LOGGER);
            }
        }
    }

    public void serverBackupDone() {
        // Checks and clears under one lock, so concurrent or repeated done calls release the
        // permit only once. A done without a prepare does nothing.
        synchronized (_backupMode) {
            if (!_inBackupMode) {
                return;
            }
            _inBackupMode = false;
        }
        Logging.logInfo("server backup done", LOGGER);
        try {
            for (final ServerBackupListener listener : sorted(_serverBackupListeners)) {
                try {
                    listener.backupDone();
                } catch (final RuntimeException e) {
                    Logging.logError("server backup done failed for " + listener + " - " + e, e, LOGGER);
                }
            }
        } finally {
            // In finally, so an Error from a listener cannot leave the permit held.
            _backupMode.release();
        }
    }

    public void startProjectBackupMode(final long agentId) {
        // No catch here: an exception from one listener ends the loop and reaches the caller, and
        // later listeners are not called.
        for (final ProjectBackupListener listener : sorted(_projectBackupListeners)) {
            listener.startBackup(agentId);
        }
    }

    public void endProjectBackupMode(final long agentId) {
        for (final ProjectBackupListener listener : sorted(_projectBackupListeners)) {
            listener.endBackup(agentId);
        }
    }

    /**
     * Prepares the server backup and copies the server root into BACKUP_PATH in a thread of its own;
     * the runner ends the backup mode when it is finished.
     */
    public void startServerBackup(final long maxBlockTime, final long blockIfBusy) throws TimeoutException {
        // Throws before any thread exists if another backup holds the permit.
        serverBackupPrepare(maxBlockTime, blockIfBusy);
        try {
            final ServerBackupRunner runner = new ServerBackupRunner(getHost(), this);
            // Set before start, so a progress query right after this call finds the runner.
            _runner = runner;
            final Thread thread = new Thread(runner, "ServerBackup");
            thread.setDaemon(true);
            thread.start();
        } catch (final RuntimeException e) {
            serverBackupDone();
            throw e;
        }
    }

    /** The progress of the last server backup started, or null if none was started. */
    public ServerBackupProgress getServerBackupProgress() {
        final ServerBackupRunner runner = _runner;
        return runner != null ? runner.getProgress() : null;
    }

    /**
     * Reads the "id,name" lines of backup/RestoreProjects.txt that a restored server backup brings
     * into the server root; null if there is no such file.
     */
    public List<Pair<Long, String>> getRestoreProjects() throws IOException {
        final File file = new File(new File(getHost().getBaseDir(), BACKUP_DIR), RESTORE_PROJECTS_FILE_NAME);
        if (!file.isFile()) {
            return null;
        }
        final List<Pair<Long, String>> result = new ArrayList<Pair<Long, String>>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final int comma = line.indexOf(',');
                // Lines without a comma or with an empty id are skipped. The name is everything
                // after the first comma, untrimmed: "12, Foo,Bar" gives 12 and " Foo,Bar". A
                // non-numeric id throws NumberFormatException.
                if (comma > 0) {
                    result.add(Pair.create(Long.valueOf(line.substring(0, comma).trim()), line.substring(comma + 1)));
                }
            }
        }
        return result;
    }

    /**
     * Sorts a copy; the registered lists keep their order.
     */
    private static <T extends PrioritizedListener> List<T> sorted(final List<T> listeners) {
        final List<T> result = new ArrayList<T>(listeners);
        result.sort(BY_PRIORITY);
        return result;
    }
}
