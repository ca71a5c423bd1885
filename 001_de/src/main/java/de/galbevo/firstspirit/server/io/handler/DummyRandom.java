/*
 * Answers with a byte array of a client-chosen size filled with pseudo-random bytes. The body is a
 * byte array whose first four bytes, read through IOUtil.getInt, give the size; any further bytes
 * are ignored. Sizes above MAX_RESPONSE_SIZE are refused with an IllegalArgumentException returned
 * as the result.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

public class DummyRandom implements MessageHandler {
  public static final int MAX_RESPONSE_SIZE = 10485760;
  /**
   * Shared by every call on every instance; java.util.Random is thread-safe, though concurrent
   * callers contend on its seed.
   */
  private static final Random RANDOM = new Random();


  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_DUMMY_RANDOM;
  }


  @Override
  public boolean needAuth() {
    return false;
  }


  @Override
  public boolean executeInline() {
    return false;
  }


  @Override
  public int getResultObjectCount() {
    return 1;
  }


  @Override
  public CallResult handle(final ClientRequestHandler requestHandler,
                           final FSMessageHeader header,
                           final FSMessageIds messageIds,
                           final ByteBuffer readBuffer) {
    Object result;
    try {
      final byte clientData[] = (byte[]) IOUtil.readObject(requestHandler.getSocketServer().getClassLoader(),
                                                           readBuffer, header.getCompression());
      final int responseSize = IOUtil.getInt(clientData, 0);

      // Only the upper bound is checked; a negative size makes the allocation below throw
      // NegativeArraySizeException, which is returned as the result.
      if (responseSize > MAX_RESPONSE_SIZE)
        throw new IllegalArgumentException("Illegal response size: " + responseSize);

      // A size of 0 yields an empty array.
      final byte[] bytes = new byte[responseSize];
      RANDOM.nextBytes(bytes);

      result = bytes;
    } catch (ClassNotFoundException e) {
      result = new AccessRuntimeException("ServerClassNotFoundException: " + e.getMessage(), e);
    } catch (IOException e) {
      result = new AccessRuntimeException("ServerIOException: " + e.getMessage(), e);
    } catch (RuntimeException e) {
      result = e;
    }

    return new CallResult(messageIds, result);
  }

}
