package de.galbevo.firstspirit.client.nio;

import de.galbevo.firstspirit.nio.FSMessage;

import java.io.Closeable;

/**
 * Handles the outgoing {@link FSMessage}s of an {@link FSMessageIO} implementation.
 */
public interface FSMessageIO extends Closeable {

    /**
     * Schedules {@link FSMessage} to be sent.
     *
     * @param message The message to be sent
     */
    void send(FSMessage message);

    /**
     * Adds a listener to be notified when a message is received.
     *
     * @param listener The listener to add
     */
    void addListener(FSMessageListener listener);

    /**
     * Removes a listener, so that it is no longer notified when a message is received.
     *
     * @param listener The listener to remove
     */
    void removeListener(FSMessageListener listener);

    /**
     * Changes the classloader of this handler, required to load the right instances of i.e. {@link FSMessage}.
     *
     * @param classloader The new classloader to use
     */
    void setClassLoader(ClassLoader classloader);

    /**
     * @return {@code true} if this {@link FSMessageIO} is open and ready to communicate,
     * {@code false} if it's closed.
     */
    boolean isOpen();
}
