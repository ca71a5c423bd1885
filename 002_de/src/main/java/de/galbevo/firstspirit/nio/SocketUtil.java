package de.galbevo.firstspirit.nio;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.client.nio.FSHttpClient;
import de.galbevo.firstspirit.client.nio.HttpDhArc4ServerChannel;
import de.galbevo.firstspirit.client.nio.HttpFsServerChannel;
import de.galbevo.firstspirit.client.nio.HttpSSLServerChannel;
import de.galbevo.firstspirit.client.nio.ServerChannel;
import de.galbevo.firstspirit.common.TimeoutException;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.io.InetAddressUtil;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

/**
 * Methods for bootstrapping a client-server
 * socket communication using the java.nio
 * package.
 */
public class SocketUtil {

  /**
   * Opens a non-blocking socket on the given host and port, waiting until it is connected.
   *
   * @param host the host
   * @param port the port
   * @return the SocketChannel
   * @throws IOException if the channels socket couldn't be opened properly
   */
  public static SocketChannel openSocket(final String host, final int port) throws IOException {
    SocketChannel channel = null;
    Socket socket = null;
    try {
      channel = SocketChannel.open();
      // Non-blocking mode lets connect return before the handshake completes, so the loop below
      // can enforce its own timeout.
      channel.configureBlocking(false);
      socket = channel.socket();
      setupSocket(socket);

      // A false return means the connection is still pending; finishConnect is then polled until
      // it completes or the timeout elapses.
      if (!channel.connect(InetAddressUtil.getInetSocketAddress(host, port))) {
        final long time = System.nanoTime();
        while (!channel.finishConnect()) {
          final long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - time);
          // The pause grows with the elapsed time, so early polls stay cheap and later ones back
          // off.
          IOUtil.sleepOrYield(elapsed);
          // The check follows the sleep, so the total wait can exceed IO_TIMEOUT by one sleep
          // interval.
          if (elapsed > IOUtil.IO_TIMEOUT) {
            throw new TimeoutException("Timeout connecting socket channel (" + elapsed + "ms)");
          }
        }
      }

      return channel;
    } catch (final IOException | RuntimeException e) {
      // On any failure both socket and channel are closed, so the caller never receives a
      // half-opened channel.
      IoUtil.safeClose(socket, channel);
      throw e;
    }
  }

  /**
   * Sets address reuse and the timeout on the given socket.
   *
   * @param socket the socket to set up
   * @throws SocketException could be thrown by the socket option calls
   */
  public static void setupSocket(final Socket socket) throws SocketException {
    socket.setReuseAddress(true);
    // The cast assumes IO_TIMEOUT fits in an int of milliseconds; a larger value would wrap.
    socket.setSoTimeout((int) IOUtil.IO_TIMEOUT);
  }

  /**
   * Returns a fitting new server channel for the chosen encryption.
   *
   * @param client The {@link FSHttpClient} to be used.
   * @param encryption the encryption (0 = none, 1 = SSL, 2 = DH/ARC4)
   * @return appropriate server channel for the encryption
   */
  public static ServerChannel getServerChannel(FSHttpClient client, byte encryption) {
    switch (encryption) {
      case FSProtocol.ENCRYPTION_NONE:
        return new HttpFsServerChannel(client);
      case FSProtocol.ENCRYPTION_TLS:
        return new HttpSSLServerChannel(IOUtil.getClientSSLEngine(client), client);
      case FSProtocol.ENCRYPTION_DH_ARC4:
        return new HttpDhArc4ServerChannel(client);
    }
    // Reached for any code outside 0 to 2; the switch has no default branch.
    throw new IllegalArgumentException("Unknown encryption: " + encryption);
  }

  /** Cancels interest in the selection keys events and closes this selection key if valid. */
  public static void safeClose(final SelectionKey sk) {
    if (sk != null && sk.isValid()) {
      try {
        // Interest is cleared before cancelling so the selector stops reporting events for this
        // key right away.
        sk.interestOps(0);
        sk.cancel();
      } catch (final Throwable ignored) {
        // ignored
      }
    }
  }

  /** Closes the given selector. */
  public static void safeClose(final Selector sel) {
    if (sel != null) {
      try {
        sel.close();
      } catch (final Throwable ignored) {
        // ignored
      }
    }
  }

  /** Closes the given socket. */
  public static void safeClose(final Socket soc) {
    if (soc != null) {
      try {
        soc.close();
      } catch (final Throwable ignored) {
        // ignored
      }
    }
  }

  /** Closes the given communication objects (ignoring all exceptions during the close operations). */
  public static void closeSocket(final ChannelIO channelIO, final Socket socket, final boolean force) {
    IoUtil.safeClose(channelIO);
    if (socket != null) {
      if (force) {
        try {
          // Linger on with zero timeout makes close reset the connection instead of flushing
          // pending data.
          socket.setSoLinger(true, 0);
        } catch (final Throwable ignored) {
          // ignored
        }
      } else {
        try {
          if (!socket.isOutputShutdown()) {
            // A graceful close sends FIN first so the peer sees end of stream; the guard avoids
            // shutting down output twice.
            socket.shutdownOutput();
          }
        } catch (final Throwable ignored) {
          // ignored
        }
      }
    }
    // The socket is closed in both modes, after the linger or shutdown step has taken effect.
    safeClose(socket);
  }
}
