package de.galbevo.firstspirit.client.nio;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.nio.FSMessage;
import de.galbevo.firstspirit.nio.IOContext;
import de.galbevo.firstspirit.server.io.FSMessageIds;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles the outgoing {@link FSMessage}s of an {@link FSMessageIO} implementation.
 *
 * @see FSHttpClient
 */
public abstract class AbstractFSMessageIO implements FSMessageIO, IOContext {

    /**
     * Class used as the logging category for every log call in this class.
     */
    private static final Class<?> LOGGER = AbstractFSMessageIO.class;

    /**
     * The buffer limit in bytes.
     */
    public static final long BUFFER_LIMIT = 5L * 1024L * 1024L;

    private final Set<FSMessageListener> _listeners;
    private final String _host;
    private final int _port;
    private final byte _encryption;
    private final byte _compression;
    private final Map<String, String> _properties;

    private ClassLoader _classLoader;
    private volatile boolean _open;
    private ExecutorService _executor;

    /**
     * Constructs a new instance.
     *
     * @param classLoader The classloader to load received message bodies with.
     * @param host        The hostname/IP of the FS server this instance will connect to
     * @param port        The port of the FS server this instance will connect to
     * @param encryption  The encryption type for message bodies
     * @param compression The compression type for message bodies
     * @param properties  Properties needed to initialize the connection
     */
    public AbstractFSMessageIO(final ClassLoader classLoader, final String host, final int port, final byte encryption, final byte compression, final Map<String, String> properties) {
        _classLoader = classLoader;
        // Uses a concurrent set, so listeners can be added or removed while dispatch threads
        // iterate over it.
        _listeners = Collections.newSetFromMap(new ConcurrentHashMap<FSMessageListener, Boolean>());
        _host = host;
        _port = port;
        _encryption = encryption;
        _compression = compression;
        _properties = properties;
    }

    /**
     * Prepares incoming {@link FSMessage}s to be received.
     *
     * @throws IOException If the connection could not be opened
     * @see #close(Throwable)
     */
    public void open() throws IOException {
        if (!_open) {
            // The executor is rebuilt only if it is missing or shut down, so reopening after close
            // gives a fresh pool.
            if (_executor == null || _executor.isShutdown()) {
                final ThreadFactory factory = ConfigurableThreadFactory.create(getClass().getSimpleName() + "IO", true, null, true);
                // A SynchronousQueue buffers nothing and the pool has no real thread limit, so
                // every task gets a thread at once. Tasks can therefore run out of order. Idle
                // threads, core ones included, end after 30 seconds.
                final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), factory);
                executor.allowCoreThreadTimeOut(true);
                _executor = executor;
            }

            _open = true;
        }
    }

    /**
     * Unregisters {@link FSMessageListener listeners} and rejects incoming {@link FSMessage}s.
     *
     * @see #open()
     */
    @Override
    public void close() {
        close(null);
    }

    /**
     * Internally used, to close the connection and provide a cause to the {@link FSMessageListener listeners}.
     *
     * @param cause The cause to provide to the {@link FSMessageListener listeners}, may be {@code null}
     */
    public void close(final Throwable cause) {
        if (_open) {
            if (Logging.isDebugEnabled(LOGGER)) {
                if (cause != null) {
                    Logging.logDebug("Closing " + getClass().getSimpleName() + ' ' + _host + ':' + _port + " - " + cause, cause, LOGGER);
                } else {
                    Logging.logDebug("Closing " + getClass().getSimpleName() + ' ' + _host + ':' + _port, LOGGER);
                }
            }

            // Cleared before the executor is shut down, so a rejection that happens during the
            // close is swallowed by _execute instead of thrown.
            _open = false;

            shutdown();

            _executor.shutdown();

            try {
                // Waits at most 1.5 seconds. Tasks still running after that keep going while the
                // listeners below are notified. An interrupt ends the wait early and is not passed
                // on.
                _executor.awaitTermination(1500, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException ignore) {
            }

            _executor = null;

            for (final FSMessageListener listener : _listeners) {
                listener.handleClosed(cause);
            }

            // Listeners are told about the close once and then dropped; to receive messages after
            // reopening they must register again.
            _listeners.clear();
        }
    }

    /**
     * @see de.galbevo.firstspirit.client.nio.FSMessageIO#addListener(de.galbevo.firstspirit.client.nio.FSMessageListener)
     */
    @Override
    public void addListener(final FSMessageListener listener) {
        _listeners.add(listener);
    }

    /**
     * @see de.galbevo.firstspirit.client.nio.FSMessageIO#removeListener(de.galbevo.firstspirit.client.nio.FSMessageListener)
     */
    @Override
    public void removeListener(final FSMessageListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Internally used, called when the IO should be cleaned up.
     */
    public abstract void shutdown();

    /**
     * Internally used, called when the IO receives a message.
     * The message is not completely loaded yet.
     */
    public void received(final FSMessage message) {
        _execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The body is loaded on the pool thread, not on the receiving thread. If
                    // loading fails, the failure goes through error, so listeners get it through
                    // handleError.
                    message.initBody(getClassLoader());
                } catch (final Throwable throwable) {
                    error(message.getIds(), throwable);
                    return; // the body could not be loaded
                }

                for (final FSMessageListener listener : _listeners) {
                    // Listeners are asked in turn, and the first one that returns true stops the
                    // dispatch. The set has no defined order.
                    if (listener.handleMessage(message)) {
                        return;
                    }
                }

                Logging.logWarning("Unhandled FS message: " + message, LOGGER);
            }
        });
    }

    /**
     * Internally used, called when the IO receives a response or a protocol (de-serialization) error.
     */
    public void error(final FSMessageIds ids, final Throwable throwable) {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Error received for " + ids + " - " + throwable, throwable, LOGGER);
        }

        _execute(new Runnable() {

            @Override
            public void run() {
                for (final FSMessageListener listener : _listeners) {
                    if (listener.handleError(ids, throwable)) {
                        return;
                    }
                }

                // A null ids value marks a protocol error; if no listener handles it, it is
                // dropped without a warning.
                if (ids != null) {
                    Logging.logWarning("Unhandled FS message: " + ids + ' ' + throwable, LOGGER);
                }
            }
        });
    }

    /**
     * Retrieves the classloader used by this instance.
     */
    @Override
    public ClassLoader getClassLoader() {
        return _classLoader;
    }

    @Override
    public void setClassLoader(final ClassLoader classLoader) {
        _classLoader = classLoader;
    }

    @Override
    public String getHost() {
        return _host;
    }

    @Override
    public int getPort() {
        return _port;
    }

    public byte getEncryption() {
        return _encryption;
    }

    private void _execute(final Runnable runnable) {
        try {
            // This fails with a NullPointerException if the instance was never opened or is
            // already closed, because _executor is null then.
            _executor.execute(runnable);
        } catch (final RuntimeException e) {
            if (_open) { // ignore if this thread handled a close
                throw e;
            }
        }
    }

    @Override
    public void execute(final Runnable runnable, final String name, final byte priority) {
        execute(runnable);
    }

    /**
     * Executes a runnable in the incoming thread executor of this I/O instance.
     *
     * @param runnable The runnable to execute
     */
    public void execute(final Runnable runnable) {
        // The executor is read into a local before the _open check, so a close running at the same
        // time cannot null it out between the check and the call.
        final ExecutorService executor = _executor;
        if (!_open) {
            throw new IllegalStateException(getClass().getSimpleName() + " is closed");
        }
        try {
            executor.execute(runnable);
        } catch (final RejectedExecutionException ignore) {
            throw new IllegalStateException(getClass().getSimpleName() + " is closed");
        }
    }

    public byte getCompression() {
        return _compression;
    }

    @Override
    public boolean isOpen() {
        return _open;
    }

    @Override
    public String getProperty(final String key) {
        // Falls back to system properties only when the key is absent from the map; a key mapped
        // to null still returns null.
        if (_properties.containsKey(key)) {
            return _properties.get(key);
        }
        return System.getProperty(key);
    }
}
