package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Multicast discovery of servers in the local network: a message is the message type (UTF) followed by
 * an optional serialized object (a {@link ServerInformation}).
 */
public final class DiscoveryUtil {
    private static final Class<?> LOGGER = DiscoveryUtil.class;

    /** port of the discovery messages */
    public static final int DISCOVERY_PORT = 4588;

    public static final String SERVER_QUERY = "ServerQuery";
    public static final String SERVER_INFO = "ServerInfo";

    /**
     * 65535 bytes caps both the receive buffer and the size of a sent message.
     */
    static final int MAX_MESSAGE_SIZE = 0xFFFF;

    /**
     * Read once when the class loads; later property changes have no effect.
     */
    private static final String IPV4_GROUP = System.getProperty("discovery.group.ipv4", "239.255.46.53");
    private static final String IPV6_GROUP = System.getProperty("discovery.group.ipv6", "ff15::4653");

    /** only server information and the types it consists of may be read from the network */
    private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter(
            "de.galbevo.firstspirit.manager.*;java.lang.*;java.util.*;java.net.*;maxdepth=20;!*");

    private DiscoveryUtil() {
    }

    public static List<NetworkInterface> getIPv4NetworkInterfaces() {
        return getNetworkInterfaces(Inet4Address.class);
    }

    public static List<NetworkInterface> getIPv6NetworkInterfaces() {
        return getNetworkInterfaces(Inet6Address.class);
    }

    /** interfaces that are up, support multicast and have an address of the given family */
    private static List<NetworkInterface> getNetworkInterfaces(final Class<? extends InetAddress> family) {
        final List<NetworkInterface> result = new ArrayList<>();
        try {
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && networkInterface.supportsMulticast()) {
                    // The break adds an interface once, even when it has several addresses of the
                    // family.
                    for (final InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                        if (family.isInstance(address.getAddress())) {
                            result.add(networkInterface);
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the interfaces found so far are returned, possibly none.
            Logging.logWarning("Cannot list network interfaces - " + e, LOGGER);
        }
        return result;
    }

    public static InetAddress getIPv4MulticastGroup() throws UnknownHostException {
        // A host name set through the property is resolved here; a failure reaches the caller as
        // UnknownHostException.
        return InetAddress.getByName(IPV4_GROUP);
    }

    public static InetAddress getIPv6MulticastGroup() throws UnknownHostException {
        return InetAddress.getByName(IPV6_GROUP);
    }

    public static void sendServerQuery(final MulticastSocket socket, final InetAddress group) {
        send(socket, group, SERVER_QUERY, null);
    }

    public static void sendServerInfo(final MulticastSocket socket, final InetAddress group, final ServerInformation info) {
        send(socket, group, SERVER_INFO, info);
    }

    private static void send(final MulticastSocket socket, final InetAddress group, final String type, final Object object) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                // Wire format: the writeUTF length prefix and text, a boolean, then the
                // serialization stream. "ServerQuery" alone gives 2 + 11 + 1 = 14 bytes.
                out.writeUTF(type);
                out.writeBoolean(object != null);
                if (object != null) {
                    final ObjectOutputStream objectOut = new ObjectOutputStream(out);
                    objectOut.writeObject(object);
                    // The flush pushes the object stream's buffered data into out; closing out
                    // then completes bytes before toByteArray.
                    objectOut.flush();
                }
            }
            final byte[] data = bytes.toByteArray();
            // Checked after encoding. This and any send error are only logged, never thrown to the
            // caller.
            if (data.length > MAX_MESSAGE_SIZE) {
                throw new IOException("message too large: " + data.length + " bytes");
            }
            socket.send(new DatagramPacket(data, data.length, group, DISCOVERY_PORT));
        } catch (IOException e) {
            Logging.logWarning("Cannot send discovery message '" + type + "' - " + e, LOGGER);
        }
    }

    /**
     * @return message type and object (null if the message has none)
     */
    public static Pair<String, Object> getMessageObjects(final DatagramPacket packet) throws ClassNotFoundException, IOException {
        // Offset and length bound the read to this datagram, not the whole reused buffer.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
        final String type = in.readUTF();
        Object object = null;
        // Mirrors the flag written by send.
        if (in.readBoolean()) {
            final ObjectInputStream objectIn = new ObjectInputStream(in);
            // Must be set before the first readObject; a class outside the filter fails with
            // InvalidClassException.
            objectIn.setObjectInputFilter(MESSAGE_FILTER);
            object = objectIn.readObject();
        }
        return Pair.create(type, object);
    }
}
