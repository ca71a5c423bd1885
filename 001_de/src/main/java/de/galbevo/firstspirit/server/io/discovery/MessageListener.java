package de.galbevo.firstspirit.server.io.discovery;

/**
 * Listener on discovery service messages send by remote FS5 servers.
 * The corresponding event handlers are called when the discovery services receives a message.
 */
public interface MessageListener {
    /**
     * Called when a message is received.
     *
     * @param message Message received
     */
    void received(final Message message);
}
