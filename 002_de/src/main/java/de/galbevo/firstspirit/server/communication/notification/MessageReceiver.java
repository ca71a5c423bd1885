package de.galbevo.firstspirit.server.communication.notification;

import de.galbevo.firstspirit.client.push.PushMessageListener;

/**
 * Event listener which can be registered on the server to get notified
 * about the arrival of a message.
 *
 */
public interface MessageReceiver extends PushMessageListener
{
    /**
     * Called when a new message has arrived in an asynchronous way.
     *
     * @param msg the incoming message
     */
    public void received(Message msg);
}
