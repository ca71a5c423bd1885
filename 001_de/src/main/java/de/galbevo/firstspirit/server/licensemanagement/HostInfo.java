package de.galbevo.firstspirit.server.licensemanagement;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

public class HostInfo {

  public static void main(final String[] args) {
    try {
      // TreeSet sorts and removes duplicates, so an address seen on several interfaces is printed
      // once, in stable order.
      final Set<String> ips = new TreeSet<String>();
      final Set<String> names = new TreeSet<String>();
      for (Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces(); ni.hasMoreElements(); ) {
        final NetworkInterface nif = ni.nextElement();
        // Skips whole loopback interfaces; the per-address test below also drops loopback,
        // multicast and wildcard addresses on other interfaces.
        if (nif.isLoopback()) {
          continue;
        }
        for (Enumeration<InetAddress> ia = nif.getInetAddresses(); ia.hasMoreElements(); ) {
          final InetAddress inetAddress = ia.nextElement();
          if (!inetAddress.isLoopbackAddress() && !inetAddress.isMulticastAddress() && !inetAddress.isAnyLocalAddress()) {
            addHostAddresses(ips, inetAddress);
            addHostNames(names, inetAddress);
          }
        }
      }
      System.out.println("\nHost name:  " + names);
      System.out.println("IP address: " + ips);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds the host address without the IP scope part (if required).
   *
   * @param addresses the set to add the host address to
   * @param address   the host address to add
   */
  private static void addHostAddresses(final Collection<String> addresses, final InetAddress address) {
    final String ip = address.getHostAddress();
    // IPv6 link-local addresses carry a scope suffix, e.g. "fe80::1%eth0" becomes "fe80::1".
    final int cut = ip.indexOf('%');
    if (cut != -1) {
      addresses.add(ip.substring(0, cut));
    } else {
      addresses.add(ip);
    }
  }

  /**
   * Adds the host names to the given collection if the given InetAddress has one defined. Consider
   * that these calls may be TIME-CONSUMING since they may perform reverse DNS lookups!
   *
   * @param hostNames the set to add the host names to
   * @param address   the source address with optional host name(s) to add
   */
  private static void addHostNames(final Collection<String> hostNames, final InetAddress address) {
    final String ip = address.getHostAddress();
    final String hostName = address.getHostName();
    // getHostName returns the literal IP when no name resolves, so equality means no name was
    // found.
    if (!ip.equals(hostName)) {
      hostNames.add(hostName);
    }
    // The canonical name can differ from getHostName, so both are collected; this may trigger
    // another reverse lookup.
    final String canonicalHostName = address.getCanonicalHostName();
    if (!ip.equals(canonicalHostName)) {
      hostNames.add(canonicalHostName);
    }
  }

}
