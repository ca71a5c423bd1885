/*
 * Completes the challenge handshake: the client sends a list of MACs, and the server compares them
 * with the MACs CryptoUtilities derives from the stored challenge for its trusted certificates. A
 * match marks the connection as certificate-authorized and returns the matching index and the
 * connection id. A missing challenge, no match or a read failure puts an exception in the first
 * slot instead. The first two of those cases also close the connection after the reply is written.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class AuthResponse implements MessageHandler {
  private static final Class<?> LOGGER = AuthResponse.class;


  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_AUTH_RESPONSE;
  }


  @Override
  public boolean needAuth() {
    return false;
  }


  @Override
  public boolean executeInline() {
    return true;
  }


  @Override
  public int getResultObjectCount() {
    return 2;
  }


  @Override
  public CallResult handle(final ClientRequestHandler requestHandler,
                           final FSMessageHeader header,
                           final FSMessageIds messageIds,
                           final ByteBuffer readBuffer) {
    // Two slots, matching getResultObjectCount; on any failure only slot 0 is set and slot 1 stays
    // null.
    final Object[] result = new Object[2];

    try {
      if (requestHandler.hasAuthChallenge()) {
        // Unchecked cast; a body of another type raises ClassCastException, which is caught below
        // as a RuntimeException.
        final List<byte[]> macs = (List<byte[]>) IOUtil.readObject(requestHandler.getSocketServer().getClassLoader(),
                                                                   readBuffer, header.getCompression());
        final List<byte[]> trustedMacs = CryptoUtilities.getTrustedCertMacs(requestHandler.getAuthChallenge());

        final int trustedIndex = canTrust(trustedMacs, macs);
        if (trustedIndex != -1) {
          // The index refers to the client's own list, telling the client which of its MACs was
          // accepted.
          result[0] = trustedIndex;
          result[1] = requestHandler.getConnectionId();
          requestHandler.setCertAuthorized(true);
          Logging.logDebug("Client socket authorized: " + requestHandler, LOGGER);
        } else {
          result[0] = new SecurityException("Not trusted");
          // The reply carrying the SecurityException is still sent before the connection is
          // closed.
          requestHandler.closeAfterWrite("Not trusted");
        }
      } else {
        result[0] = new IllegalStateException("No auth challenge");
        requestHandler.closeAfterWrite("No auth challenge");
      }
    } catch (ClassNotFoundException e) {
      result[0] = new AccessRuntimeException("ServerClassNotFoundException: " + e.getMessage(), e);
    } catch (IOException e) {
      result[0] = new AccessRuntimeException("ServerIOException: " + e.getMessage(), e);
    } catch (RuntimeException e) {
      result[0] = e;
    }

    // result is already an Object[], so the varargs constructor stores it as the result array
    // itself rather than wrapping it.
    return new CallResult(messageIds, result);
  }


  /**
   * Scans the client's MACs in order and returns the index of the first one whose content equals
   * any trusted MAC, or -1. For client MACs [a, b, c] where the trusted list holds c and b, it
   * returns 1; an empty client list returns -1.
   */
  private static int canTrust(List<byte[]> trustedMacs, List<byte[]> macs) {
    for (int i = 0; i < macs.size(); i++) {
      for (final byte[] bytes : trustedMacs) {
        if (Arrays.equals(macs.get(i), bytes)) {
          return i;
        }
      }
    }

    return -1;
  }

}
