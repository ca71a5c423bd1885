/*
 * Keeps a channel id and a manager caller per thread in two separate static ThreadLocals, which
 * are set and cleared independently of each other. getChannelId reads the thread's value and
 * otherwise falls back to the id given to the constructor. The static setters store a value only
 * when the slot is empty and return true in that case, so the caller knows it owns the value and
 * must clear it later with the matching remove method.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.ManagerCaller;

import java.util.Optional;

/**
 * (legacy) Gets the channel id from {@link ThreadLocal}.
 */
public class LegacyThreadLocalContextProvider implements ChannelIdProvider, ManagerCallerProvider {

    private static final Class<?> LOGGER = ThreadLocalContextProvider.class;

    private static final ThreadLocal<Long> THREAD_LOCAL_CHANNEL_ID = new ThreadLocal<>();
    private static final ThreadLocal<ManagerCaller> THREAD_LOCAL_MANAGER_CALLER = new ThreadLocal<>();

    private final long _channelId;

    public LegacyThreadLocalContextProvider(final long channelId) {
        _channelId = channelId;
    }

    @Override
    public long getChannelId() {
        final Long channelId = THREAD_LOCAL_CHANNEL_ID.get();
        if (channelId != null) {
            return channelId;
        }
        return _channelId; // fallback
    }

    @Override
    public Optional<ManagerCaller> getManagerCaller() {
        return Optional.ofNullable(THREAD_LOCAL_MANAGER_CALLER.get());
    }

    /**
     * Only the first set on a thread wins: setChannelId(5) returns true, then setChannelId(7)
     * keeps 5, logs a warning and returns false.
     */
    static boolean setChannelId(final long channelId) {
        final Long currentId = THREAD_LOCAL_CHANNEL_ID.get();
        if (currentId == null) {
            THREAD_LOCAL_CHANNEL_ID.set(channelId);
            return true;
        }

        // currentId is unboxed here, so the ids are compared by value and not by reference.
        if (channelId != currentId) {
            Logging.logWarning("Channel id mismatch: " + channelId + " != " + currentId + ", currentThread=" + Thread.currentThread(), LOGGER);
        }

        return false;
    }

    static boolean setManagerCaller(final ManagerCaller managerCaller) {
        final ManagerCaller currentCaller = THREAD_LOCAL_MANAGER_CALLER.get();
        if (currentCaller == null) {
            THREAD_LOCAL_MANAGER_CALLER.set(managerCaller);
            return true;
        }

        // Callers are compared by identity, so an equal but distinct caller object still logs a
        // warning.
        if (managerCaller != currentCaller) {
            Logging.logWarning("Manager caller mismatch: " + managerCaller + " != " + currentCaller + ", currentThread=" + Thread.currentThread(), LOGGER);
        }

        return false;
    }

    /**
     * After this, getChannelId falls back to the constructor id, and the next setChannelId on this
     * thread stores its value again.
     */
    static void removeChannelId() {
        THREAD_LOCAL_CHANNEL_ID.remove();
    }

    static void removeManagerCaller() {
        THREAD_LOCAL_MANAGER_CALLER.remove();
    }

    /**
     * Unlike getChannelId, this gives null when the thread has no id set.
     */
    static Long getThreadLocalChannelId() {
        return THREAD_LOCAL_CHANNEL_ID.get();
    }

    static ManagerCaller getThreadLocalManagerCaller() {
        return THREAD_LOCAL_MANAGER_CALLER.get();
    }
}
