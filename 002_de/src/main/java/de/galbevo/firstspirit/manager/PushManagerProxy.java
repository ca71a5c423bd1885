/*
 * Client-side push messaging: init wraps a RemoteManagerCaller in a JDK dynamic proxy for
 * ServerPushMessageManager, and register, unregister and hasOpenPushMessages forward to that
 * proxy. Each registered listener is held only weakly in a PushListenerReference keyed by its
 * channel id, kept in a concurrent set and paired with a ClientPushMessageHandler added to the
 * manager caller. Every register first sweeps out references whose listener was garbage collected.
 * close unregisters every remaining channel and nulls the caller and server proxy, so later calls
 * that reach them throw IllegalStateException.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.client.push.PushMessageListener;
import de.galbevo.firstspirit.io.ClientPushMessageHandler;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.io.MethodIndex;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Proxy implementation for the {@link PushMessageManager}.
 */
public class PushManagerProxy implements PushMessageManager, ManagerCallHandler, Closeable {

    /**
     * The logger instance used for this class.
     */
    private static final Class<?> LOGGER = PushManagerProxy.class;

    /**
     * Backed by a ConcurrentHashMap, so the loops in unregisterAndCleanUp and close can remove
     * entries through safeUnregister while iterating without a ConcurrentModificationException;
     * entries are equal by channel id.
     */
    private Set<PushListenerReference> _listenerReferences;

    private ManagerCaller _managerCaller;

    private ServerPushMessageManager _serverPushManager;

    @Override
    public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
        // The set is null until this runs, so init must precede every other call.
        this._listenerReferences = Collections.newSetFromMap(new ConcurrentHashMap<PushListenerReference, Boolean>());
        this._managerCaller = managerCaller;

        final DefaultClientHandler handler = new DefaultClientHandler();
        handler.init(managerProvider, this._managerCaller);

        final RemoteManagerCaller callHandler = new RemoteManagerCaller(this._managerCaller, NAME, handler);

        // Each method call on this proxy goes to callHandler, which was built with this manager's
        // NAME and the client handler set up above.
        this._serverPushManager = (ServerPushMessageManager) Proxy.newProxyInstance(this._managerCaller
                .getClassLoader(), new Class[]{ServerPushMessageManager.class}, callHandler);

        // Return "this" as our remote object.
        return this;
    }

    @Override
    public Object callManager(
            final String managerName, final Method method, final Object[] args, final ClassLoader classLoader,
            final CallContext context
    ) throws Throwable {
        // This proxy serves no incoming manager calls; any such call fails.
        throw new UnsupportedOperationException("callManager");
    }

    @Override
    public boolean hasOpenPushMessages(final CallContext callContext) {
        // The server supplies the call context of this connection in place of the null.
        return getPushManager().hasOpenPushMessages(null);
    }

    @Override
    public long register(final PushMessageListener listener) {
        // With null, the equals test never matches, so only references whose listener was garbage
        // collected are removed.
        unregisterAndCleanUp(null);

        // Only interfaces declared directly by the listener's own class are checked, not inherited
        // ones; the first that extends PushMessageListener is used and the method returns after
        // it. A class implementing Runnable and a sub-interface of PushMessageListener registers
        // under the sub-interface.
        for (final Class<?> clazz : listener.getClass().getInterfaces()) {
            if (PushMessageListener.class.isAssignableFrom(clazz)) {
                final ManagerCaller managerCaller = getManagerCaller();
                // The channel id from the caller identifies this listener on both sides and is the
                // value returned.
                final long channelId = managerCaller.getNextChannelId();

                // We need to register the correct methods up front.
                MethodIndex.addMethods(clazz);

                final String listenerInfo;
                // With trace logging the server receives the stack trace of this register call,
                // carried by an exception whose message is the listener's toString, so the
                // registering code can be found.
                if (Logging.isTraceEnabled(LOGGER)) {
                    listenerInfo = StringUtil.stackTraceToString(new Exception(listener.toString()));
                }
                else {
                    listenerInfo = listener.toString();
                }

                getPushManager().register(channelId, clazz.asSubclass(PushMessageListener.class), listenerInfo, null);

                // The reference is weak, so the caller must keep the listener reachable; once it
                // is collected, the next register or unregister drops its channel.
                final PushListenerReference reference = new PushListenerReference(this, channelId, listener);
                _listenerReferences.add(reference);

                // add client handler
                final ClientPushMessageHandler handler = new ClientPushMessageHandler(managerCaller, reference);
                managerCaller.addPushMessageHandler(handler);
                reference.setHandler(handler);
                return channelId;
            }
        }

        // Reached when no directly declared interface extends PushMessageListener.
        throw new IllegalArgumentException("No interface found " +
                "implementing PushMessageListener: " + listener);
    }

    @Override
    public void unregister(final PushMessageListener listener) {
        unregisterAndCleanUp(listener);
    }

    private void unregisterAndCleanUp(final PushMessageListener listener) {
        //cleanup old references

        for (final PushListenerReference reference : _listenerReferences) {
            final PushMessageListener referencedListener = reference.get();
            // The stored listener's equals decides the match, and every matching reference is
            // removed, not only the first.
            if (referencedListener == null // old reference (listener already garbage collected)
                    || referencedListener.equals(listener)) { // asked for removal of this listener
                safeUnregister(reference);
            }
        }

    }

    @Override
    public void close() {
        for (final PushListenerReference reference : _listenerReferences) {
            safeUnregister(reference);
        }
        // After this, getManagerCaller and getPushManager throw IllegalStateException.
        this._managerCaller = null;
        this._serverPushManager = null;
    }

    private void safeUnregister(final PushListenerReference reference) {
        // Removed locally before the server call, so the entry is gone even when the remote
        // unregister fails; that failure is only logged at debug level.
        _listenerReferences.remove(reference);
        final long channelId = reference.getChannelId();
        try {
            getPushManager().unregister(channelId, null);
        }
        catch (final Throwable t) {
            Logging.logDebug("Unable to unregister PushMessageListener " + channelId + " - " + t, t, LOGGER);
        }
    }

    private ManagerCaller getManagerCaller() {
        if (_managerCaller == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return _managerCaller;
    }

    private ServerPushMessageManager getPushManager() {
        if (_serverPushManager == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return _serverPushManager;
    }

    public static class PushListenerReference extends WeakReference<PushMessageListener> {

        private final PushManagerProxy _pushManagerProxy;

        private final long _channelId;

        private ClientPushMessageHandler _handler;

        PushListenerReference(final PushManagerProxy pushManagerProxy,
                              final long channelId, final PushMessageListener listener) {
            super(listener);
            this._pushManagerProxy = pushManagerProxy;
            this._channelId = channelId;
        }

        public long getChannelId() {
            return _channelId;
        }

        /**
         * @param handler The push message handler for this reference.
         */
        void setHandler(final ClientPushMessageHandler handler) {
            _handler = handler;
        }

        /**
         * @return the push message handler for this reference.
         */
        public ClientPushMessageHandler getHandler() {
            return _handler;
        }

        /**
         * Unregisters through the owning proxy, then drops the handler and clears the weak
         * reference so get returns null.
         */
        public void unregister() {
            _pushManagerProxy.safeUnregister(this);
            _handler = null;
            clear();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof PushListenerReference) {
                final PushListenerReference reference = (PushListenerReference) obj;
                // Only the channel id counts, so two references for the same channel are one set
                // entry whatever their listeners.
                return reference.getChannelId() == _channelId;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the high 32 bits into the low ones, as Long.hashCode does; for channel id 5
            // the result is 5.
            return (int) (_channelId ^ (_channelId >>> 32));
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName()
                    + "[channelId=" + _channelId + "]@" + Integer.toHexString(hashCode());
        }

    }
}
