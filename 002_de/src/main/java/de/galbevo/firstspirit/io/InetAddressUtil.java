package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class InetAddressUtil {
    public static final Comparator<InetAddress> INET_ADDRESS_COMPARATOR = new InetAddressComparator();
    public static final Comparator<NetworkInterface> NETWORK_INTERFACE_COMPARATOR = new NetworkInterfaceComparator();

    public static final String DISABLE_IPv4_PROPERTY = "fs.disableIPv4";
    public static final String DISABLE_IPv6_PROPERTY = "java.net.preferIPv4Stack";
    public static final String PREFER_IPv6_PROPERTY = "fs.preferIPv6";

    private static final Class<?> LOGGER = InetAddressUtil.class;
    private static int IPv4_BASE_SCORE;
    private static int IPv6_BASE_SCORE;

    static {
        // a base score of 0 disables the address family, the higher score is preferred
        if (Boolean.parseBoolean(System.getProperty(DISABLE_IPv6_PROPERTY))) {
            Logging.logInfo("IPv6 disabled", LOGGER);
            IPv4_BASE_SCORE = 60;
            IPv6_BASE_SCORE = 0;
        } else if (Boolean.parseBoolean(System.getProperty(DISABLE_IPv4_PROPERTY))) {
            Logging.logInfo("IPv4 disabled", LOGGER);
            IPv4_BASE_SCORE = 0;
            IPv6_BASE_SCORE = 60;
        } else if (Boolean.parseBoolean(System.getProperty(PREFER_IPv6_PROPERTY))) {
            Logging.logInfo("IPv6 preferred", LOGGER);
            IPv4_BASE_SCORE = 40;
            IPv6_BASE_SCORE = 60;
        } else {
            Logging.logInfo("IPv4 preferred", LOGGER);
            IPv4_BASE_SCORE = 60;
            IPv6_BASE_SCORE = 40;
        }
    }

    /**
     * Creates an <code>InetSocketAddress</code> object based on the given hostname or ip address. If the address does not
     * point to a physical host, an exception is thrown.
     *
     * @param host the hostname or ip address
     * @param port the port number
     * @return an <code>InetSocketAddress</code> object
     * @throws java.net.UnknownHostException if the host string does not resolve to an address or if the address doesn't point to a physical host
     * @throws java.net.ConnectException     if the host could not be reached on that port
     */
    public static InetSocketAddress getInetSocketAddress(String host, int port) throws UnknownHostException, ConnectException {
        // The comparator orders by score, so the connection attempts below go to the preferred
        // address family first, e.g. with the default bases an IPv4 address (60) is tried before
        // an IPv6 one (40).
        SortedSet<InetAddress> addresses = new TreeSet<InetAddress>(INET_ADDRESS_COMPARATOR);
        Collections.addAll(addresses, InetAddress.getAllByName(host));

        if (!addresses.isEmpty()) {
            // Throws if every resolved address belongs to a disabled family, so the loop below
            // never runs on an empty set.
            cleanAddresses(host, addresses);

            for (InetAddress address : addresses) {
                InetSocketAddress socketAddress = new InetSocketAddress(address, port);
                if (testSocketConnection(socketAddress)) {
                    return socketAddress;
                }
            }

            // Reached only when every remaining address refused or failed the connection attempt.
            throw new ConnectException("Unable to connect to '" + host + "' on port " + port);
        } else {
            throw new UnknownHostException("Unknown host: " + host); // empty array
        }
    }

    /**
     * Creates an ordered set of <code>InetAddress</code> objects based on the given hostname or ip address. If the address does not
     * point to a physical host, an exception is thrown.
     *
     * @param host the hostname or ip address
     * @return a <code>SortedSet</code> of <code>InetAddress</code> objects, preferred addresses first
     * @throws java.net.UnknownHostException if the host string does not resolve to an address or if the address doesn't point to a physical host
     */
    public static SortedSet<InetAddress> getHostAddresses(String host) throws UnknownHostException {
        // Same ordering as getInetSocketAddress, so callers get preferred addresses first without
        // any connection test.
        SortedSet<InetAddress> addresses = new TreeSet<InetAddress>(INET_ADDRESS_COMPARATOR);
        Collections.addAll(addresses, InetAddress.getAllByName(host));

        if (!addresses.isEmpty()) {
            cleanAddresses(host, addresses);
            return addresses;
        } else {
            throw new UnknownHostException("Unknown host: " + host); // empty array
        }
    }

    /**
     * Tries to establish a socket connection to the given address.
     *
     * @param address an <code>InetSocketAddress</code> object
     * @return true if connection was successful, false if an exception of some kind occurred
     */
    public static boolean testSocketConnection(InetSocketAddress address) {
        Socket socket = null;
        try {
            socket = new Socket();
            // Reuse is set before connect because the option has no effect once the socket is
            // bound.
            socket.setReuseAddress(true);
            socket.connect(address);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (socket != null) {
                // The socket is only a probe and is always closed, even after a successful
                // connect.
                try {socket.close();} catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Returns a sorted set of usable multicast network interfaces.
     * <p/>
     * <p>Loopback or down network interfaces and interfaces without multicast support will be skipped. A network
     * interface with both IPv4 and IPv6 addresses will only appear once. The interfaces are ordered by their name.
     *
     * @param includeIPv4 whether IPv4 interfaces should be included
     * @param includeIPv6 whether IPv6 interfaces should be included
     * @return a sorted set of multicast network interfaces
     * @throws java.net.SocketException if an I/O error occurs
     */
    public static SortedSet<NetworkInterface> getMulticastInterfaces(boolean includeIPv4, boolean includeIPv6) throws SocketException {
        final SortedSet<NetworkInterface> result = new TreeSet<NetworkInterface>(NETWORK_INTERFACE_COMPARATOR);
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (!networkInterface.isLoopback() && networkInterface.isUp() && networkInterface.supportsMulticast()) {
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // A base score of 0 means the family is disabled by a system property, so its
                    // addresses never qualify an interface.
                    if (includeIPv4 && address instanceof Inet4Address && IPv4_BASE_SCORE > 0) {
                        // Adding the same interface twice is harmless because the set keeps one
                        // entry per interface name.
                        result.add(networkInterface);
                    }
                    if (includeIPv6 && address instanceof Inet6Address && IPv6_BASE_SCORE > 0) {
                        result.add(networkInterface);
                    }
                }
            }
        }
        return result;
    }

    // removes all incompatible addresses from the given collection
    // throws an UnknownHostException if all addresses have been removed
    static void cleanAddresses(String host, Collection<InetAddress> addresses) throws UnknownHostException {
        Iterator<InetAddress> iterator = addresses.iterator();
        while (iterator.hasNext()) {
            InetAddress address = iterator.next();
            // Both checks run on one element, but at most one family can have a base of 0, so
            // remove is never called twice for one address.
            if (IPv4_BASE_SCORE == 0 && address instanceof Inet4Address) iterator.remove();
            if (IPv6_BASE_SCORE == 0 && address instanceof Inet6Address) iterator.remove();
        }
        if (addresses.isEmpty()) {
            throw new UnknownHostException("No compatible address found for '" + host + '\'');
        }
    }

    // calculates the score of an address. higher values will prefer one address over the other
    static int getScore(final InetAddress address) {
        // Addresses that are neither IPv4 nor IPv6 get 20, below both enabled bases. Penalties add
        // up, e.g. an IPv4 loopback under default settings scores 60 - 3 = 57.
        int score;
        if (address instanceof Inet4Address) {
            score = IPv4_BASE_SCORE;
        } else if (address instanceof Inet6Address) {
            score = IPv6_BASE_SCORE;
        } else {
            score = 20;
        }

        // Penalties are small, so even a penalized address of an enabled family stays above the
        // other family's base of 40 when preferred at 60.
        if (address.isLinkLocalAddress()) {
            score -= 1;
        }

        if (address.isSiteLocalAddress()) {
            score -= 1;
        }

        if (address.isLoopbackAddress()) {
            score -= 3;
        }

        if (address.isMulticastAddress()) {
            score -= 4;
        }

        if (address.isAnyLocalAddress()) {
            score -= 5;
        }

        return score;
    }

    static class InetAddressComparator implements Comparator<InetAddress> {
        @Override
        public int compare(InetAddress address1, InetAddress address2) {
            // comparison of scores is not enough - if they have the same
            // score, another comparison must be done to avoid only adding
            // one of the addresses to the SortedSet variant, because
            // this comparator is also used for equality:
            final int score2 = InetAddressUtil.getScore(address2);
            final int score1 = InetAddressUtil.getScore(address1);

            if (score2 != score1) {
                // Subtraction cannot overflow because scores stay within a small range. Higher
                // scores sort first.
                return score2 - score1;
            }
            // Distinct addresses with equal hash codes still compare as equal, so the set keeps
            // only one of them.
            return Integer.compare(address2.hashCode(), address1.hashCode());
        }
    }

    static class NetworkInterfaceComparator implements Comparator<NetworkInterface> {
        @Override
        public int compare(NetworkInterface ni1, NetworkInterface ni2) {
            // Ordering and set membership rest on the interface name alone.
            return ni1.getName().compareTo(ni2.getName());
        }
    }
}
