/*
 * Runs a manager method that the client names by a numeric call id instead of by manager and
 * method name. The body holds the call id, a hash and the parameter array. The socket server maps
 * the id to a ManagerCallSignature, and a matching hash confirms that client and server share the
 * same signature table. The call then goes through ManagerCall's steps in order: compression
 * lookup, access check, invocation, then session id update.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.SyncError;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.io.ManagerCallSignature;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class CompactCall implements MessageHandler {
  private static final Class<CompactCall> CLASS = CompactCall.class;


  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_COMPACT_MANAGER_CALL;
  }


  @Override
  public boolean needAuth() {
    return true;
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
    // Stays null unless a signature resolves far enough for getCompression to run, so error
    // replies carry a null compression.
    Byte compression = null;
    try {
      // Expects at least three leading objects of the cast types; wrong types or fewer entries
      // raise ClassCastException or ArrayIndexOutOfBoundsException, caught as RuntimeException.
      final Object[] objects = IOUtil.readObjects(requestHandler.getSocketServer().getClassLoader(),
                                                  readBuffer, header.getCompression());
      final Integer callId = (Integer) objects[0];
      final Integer hash = (Integer) objects[1];
      final Object[] parameters = (Object[]) objects[2];

      final ManagerCallSignature signature = requestHandler.getSocketServer().getManagerCallSignature(callId);

      // An unknown id means the client's call table differs from the server's, so a SyncError is
      // returned as the result instead of running anything.
      if (signature == null) {
        result = new SyncError("Client out of sync error", new SecurityException("ManagerCall#" + callId + " not found"));
      } else {
        // Example: the client sends id 7 with hash 12345, but the server's signature for id 7 has
        // a different hashCode, so the call is refused with a SyncError that names the signature.
        if (signature.hashCode() != hash) {
          result = new SyncError("Client out of sync error", new SecurityException("Hash error for ManagerCall#" + callId + ": " + signature));
        } else {
          final CMSManager manager = requestHandler.getManager(signature.getManagerName());
          // Resolves the method against the concrete manager class; if none is found, the
          // NoSuchMethodException is returned as the result.
          final Method method = signature.getMethod(manager.getClass());
          compression = ManagerCall.getCompression(method);

          requestHandler.setMessageDebugInfo(CLASS.getSimpleName() + "[manager=" + signature.getManagerName()
                                             + ",method=" + signature.getMethodName()
                                             + ",priority=" + signature.getPriority()
                                             + ",compression=" + compression + ']');

          // Runs before doCall, so an exception thrown here skips both the invocation and the
          // session id update.
          ManagerCall.checkAccess(requestHandler, messageIds, signature.getManagerName(), method);
          result = ManagerCall.doCall(requestHandler, messageIds, manager, method, parameters);
          // Takes the call's result, so it has to follow doCall.
          ManagerCall.updateSessionId(requestHandler, messageIds, method, result);
        }
      }
    } catch (ClassNotFoundException e) {
      result = new AccessRuntimeException("ServerClassNotFoundException: " + e.getMessage(), e);
    } catch (NoSuchMethodException e) {
      result = e;
    } catch (IOException e) {
      // An IO error while reading the call is logged and returned as an IOError, and the
      // connection is closed once that reply is written; the other failures leave the connection
      // open.
      final String message = "Io error in receiving manager call - " + e;
      Logging.logError(message, e, CLASS);
      result = new IOError(message, e);
      requestHandler.closeAfterWrite(message);
    } catch (RuntimeException e) {
      result = e;
    }

    // An OutOfMemoryError held in result is logged before being returned like any other value.
    if (result instanceof OutOfMemoryError) {
      Logging.logError("Out of memory caught!", (Throwable) result, CLASS);
    }

    return new CallResult(messageIds, compression, result);
  }
}
