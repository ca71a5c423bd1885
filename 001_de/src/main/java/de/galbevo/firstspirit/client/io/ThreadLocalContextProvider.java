/*
 * Keeps one per-thread context that pairs a channel id with a manager caller in a single
 * ThreadLocal, so the two are always set and cleared together. getChannelId reads the context;
 * without one it falls back to the constructor id and logs a warning with a stack trace unless
 * that id is 1. getManagerCaller wraps the context's caller and gives an empty Optional when no
 * context is set. setChannelIdContext stores a context only when none exists and returns true in
 * that case, telling the caller it must later call removeChannelIdContext.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.ManagerCaller;

import java.util.Optional;

/**
 * Gets the channel id and manager caller from {@link ThreadLocal}.
 */
public class ThreadLocalContextProvider implements ChannelIdProvider, ManagerCallerProvider {

    private static final Class<?> LOGGER = ThreadLocalContextProvider.class;

    private static final ThreadLocal<ChannelIdContext> THREAD_LOCAL_CHANNEL_ID_CONTEXT = new ThreadLocal<>();

    private final long _channelId;

    public ThreadLocalContextProvider(final long channelId) {
        _channelId = channelId;
    }

    @Override
    public long getChannelId() {
        final ChannelIdContext context = THREAD_LOCAL_CHANNEL_ID_CONTEXT.get();
        if (context != null) {
            return context.channelId();
        }

        if (_channelId != 1) { // no warning for channel id 1
            // The Exception is never thrown; it only puts the calling stack into the log so the
            // caller that lacks a context can be found.
            Logging.logWarning("Using fallback channel id: " + _channelId + ", currentThread=" + Thread.currentThread(), new Exception("Stack trace"), LOGGER);
        }
        return _channelId; // fallback
    }

    @Override
    public Optional<ManagerCaller> getManagerCaller() {
        final ChannelIdContext context = THREAD_LOCAL_CHANNEL_ID_CONTEXT.get();
        if (context != null) {
            // Optional.of throws NullPointerException if the context was stored with a null
            // caller.
            return Optional.of(context.managerCaller());
        }
        return Optional.empty();
    }

    /**
     * Example: set(3, a) returns true; set(3, a) again returns false with no warning; set(4, a)
     * returns false, logs a warning and leaves 3 in place.
     */
    static boolean setChannelIdContext(final long channelId, final ManagerCaller managerCaller) {
        final ChannelIdContext context = THREAD_LOCAL_CHANNEL_ID_CONTEXT.get();
        if (context == null) {
            THREAD_LOCAL_CHANNEL_ID_CONTEXT.set(new ChannelIdContext(channelId, managerCaller));
            return true;
        }

        // The caller is compared by identity, so a distinct but equal caller still counts as a
        // mismatch.
        if (channelId != context.channelId() || managerCaller != context.managerCaller()) {
            Logging.logWarning("Channel id context mismatch: " +
                    "[" + channelId + ", " + managerCaller + "] != [" + context.channelId() + ", " + context.managerCaller() + "], " +
                    "currentThread=" + Thread.currentThread(), new Exception("Stack trace"), LOGGER);
        }

        return false;
    }

    static void removeChannelIdContext() {
        THREAD_LOCAL_CHANNEL_ID_CONTEXT.remove();
    }

    /**
     * This returns null when no context is set, so callers must check for it.
     */
    static ChannelIdContext getChannelIdContext() {
        return THREAD_LOCAL_CHANNEL_ID_CONTEXT.get();
    }

    /**
     * This is an immutable pair, so a thread's context can only be replaced by removing it and
     * then setting a new one.
     */
    static class ChannelIdContext {

        private final long _channelId;
        private final ManagerCaller _managerCaller;

        ChannelIdContext(final long channelId, final ManagerCaller managerCaller) {
            _channelId = channelId;
            _managerCaller = managerCaller;
        }

        public long channelId() {
            return _channelId;
        }

        public ManagerCaller managerCaller() {
            return _managerCaller;
        }
    }
}
