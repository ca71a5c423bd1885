package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.common.base.Logging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the discovery messages of a multicast group on one network interface and hands them to its
 * listeners; runs until {@link #stopListener()}.
 */
public class DiscoveryListener implements Runnable {
    private static final Class<?> LOGGER = DiscoveryListener.class;

    private final NetworkInterface _networkInterface;
    private final InetAddress _multicastGroup;
    private final MulticastSocket _socket;
    private final List<MessageListener> _listeners = new CopyOnWriteArrayList<>();
    /**
     * Written by stopListener on another thread and read by the receive loop.
     */
    private volatile boolean _stopped;

    public DiscoveryListener(final NetworkInterface networkInterface, final InetAddress multicastGroup) throws IOException {
        _networkInterface = networkInterface;
        _multicastGroup = multicastGroup;
        _socket = new MulticastSocket(DiscoveryUtil.DISCOVERY_PORT);
        _socket.setNetworkInterface(networkInterface);
        // Joins on the given interface only; stopListener leaves on the same one.
        _socket.joinGroup(new InetSocketAddress(multicastGroup, DiscoveryUtil.DISCOVERY_PORT), networkInterface);
    }

    public void addListener(final MessageListener listener) {
        _listeners.add(listener);
    }

    public MulticastSocket getSocket() {
        return _socket;
    }

    public InetAddress getMulticastGroup() {
        return _multicastGroup;
    }

    public NetworkInterface getNetworkInterface() {
        return _networkInterface;
    }

    public void stopListener() {
        // Set before the socket is closed, so the SocketException of the blocked receive counts as
        // a normal stop and is not logged as a warning.
        _stopped = true;
        try {
            _socket.leaveGroup(new InetSocketAddress(_multicastGroup, DiscoveryUtil.DISCOVERY_PORT), _networkInterface);
        } catch (IOException e) {
            Logging.logDebug("leaving multicast group failed - " + e, LOGGER);
        }
        _socket.close();
    }

    @Override
    public void run() {
        // One buffer serves all packets; the listeners run before the next receive overwrites it.
        final byte[] buffer = new byte[DiscoveryUtil.MAX_MESSAGE_SIZE];
        while (!_stopped) {
            // A fresh packet each round, because receive shrinks a packet's length to the datagram
            // it got.
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                _socket.receive(packet);
            } catch (SocketException e) {
                if (!_stopped) {
                    Logging.logWarning("discovery socket closed - " + e, LOGGER);
                }
                return;
            } catch (IOException e) {
                Logging.logDebug("receiving discovery message failed - " + e, LOGGER);
                continue;
            }
            final Message message = Message.create(packet);
            if (message != null) {
                for (final MessageListener listener : _listeners) {
                    // A failing listener stops neither the others nor the loop.
                    try {
                        listener.received(message);
                    } catch (RuntimeException e) {
                        Logging.logWarning("discovery message listener failed - " + e, e, LOGGER);
                    }
                }
            }
        }
    }
}
