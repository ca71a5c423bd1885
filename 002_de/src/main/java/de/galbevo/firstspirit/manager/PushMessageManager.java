package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.client.push.PushMessageListener;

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
}
