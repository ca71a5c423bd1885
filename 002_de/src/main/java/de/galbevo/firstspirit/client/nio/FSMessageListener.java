package de.galbevo.firstspirit.client.nio;

import de.galbevo.firstspirit.nio.FSMessage;
import de.galbevo.firstspirit.server.io.FSMessageIds;

/**
 * An {@code FSMessageListener} is notified when a message is received.
 */
public interface FSMessageListener {

    /**
     * Notifies the listener when a message was received.
     *
     * @param message The received message
     * @return {@code true} if this listener has handled the message, {@code false} to keep it for the rest of the listeners
     */
    boolean handleMessage(FSMessage message);

    /**
     * Notifies the listener when an error occurred on sending or receiving a message.
     *
     * @param ids   The IDs of the message, may be {@code null} on protocol errors
     * @param error The error that occurred
     * @return {@code true} if this listener has handled the error, {@code false} to keep it for the rest of the listeners
     */
    boolean handleError(FSMessageIds ids, Throwable error);

    /**
     * Notifies the listeners that the {@link FSMessageIO} is closed.
     *
     * @param cause The error which caused it or {@code null} if it was closed without errors
     */
    void handleClosed(Throwable cause);
}
