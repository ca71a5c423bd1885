package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * A discovery message decoded from a received datagram packet.
 */
public class Message {
    /**
     * The logger class of this class
     */
    private static final Class<?> LOGGER = Message.class;

    private final InetAddress _address;
    private final int _length;
    private final String _messageType;
    private final Object _object;
    private final long _timestamp;

    /**
     * Private Constructor for this class.
     *
     * @param packet incoming packet.
     * @throws ClassNotFoundException Unable to deserialize objects
     * @throws IOException            If the packet cannot be parsed correctly
     */
    private Message(DatagramPacket packet) throws ClassNotFoundException, IOException {
        _address = packet.getAddress();
        // This is the number of bytes received, not the size of the packet buffer.
        _length = packet.getLength();
        Pair<String,Object> result = DiscoveryUtil.getMessageObjects(packet);
        _messageType = result.getKey();
        _object = result.getValue();
        // Time of decoding on this host, not the sender's send time.
        _timestamp = System.currentTimeMillis();
        // Payloads from datagrams take the sender address from the packet and are marked local.
        // Servers learned through InfoServiceWorker are marked non-local.
        if(_object instanceof ServerInformation) {
            final ServerInformation server = (ServerInformation)_object;
            server.setInetAddress(packet.getAddress());
            // Set remote state and own url for future reference
            server.setLocal(true);
        }
    }

    /**
     * Creates a specific type of discovery message.
     * @param packet Packet to be decoded.
     * @return An instance of the message or null if an error occured.
     */
    public static Message create(final DatagramPacket packet) {
        try {
            return new Message(packet);
        } catch (ClassNotFoundException | IOException e) {
            // Only decoding errors are caught here, and runtime exceptions propagate. Callers must
            // handle a null result.
            if(Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("Error parsing message - " + e, e, LOGGER);
            }
            return null;
        }
    }

    /**
     * @return The source of the message send to the discovery service.
     */
    public InetAddress getRemoteAddress() {
        return _address;
    }

    /**
     * @return The length of the data received.
     */
    public int getLength() {
        return _length;
    }

    /**
     * @return The type of the message send to the discovery service.
     */
    public String getType() {
        return _messageType;
    }

    /**
     * @return The payload object.
     */
    public Object getObject() {
        return _object;
    }

    /**
     * @return The time the message was created.
     */
    public long getTimestamp() {
        return _timestamp;
    }
}
