package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.client.push.PushMessageListener;
import de.galbevo.firstspirit.server.io.CallContext;

/**
 * The PushMessageManager provides access to methods related to push messages.
 */
@PublicManager
public interface PushMessageManager {

    /**
     * The name of this manager.
     */
    String NAME = "PushMessageManager";

    /**
     * Register a PushMessageListener on a channel. It can then retrieve messages from the server.
     *
     * @param pushMessageListener the listener
     * @return channel id of the registered listener.
     */
    long register(PushMessageListener pushMessageListener);

    /**
     * Unregister a push message listener
     *
     * @param pushMessageListener A listener that needs to be unregistered.
     */
    void unregister(PushMessageListener pushMessageListener);

    /**
     * Returns true while push messages of the calling connection are not yet delivered; the call context is supplied by the server.
     */
    boolean hasOpenPushMessages(CallContext callContext);
}
