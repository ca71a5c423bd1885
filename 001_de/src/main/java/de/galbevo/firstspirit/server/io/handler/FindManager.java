/*
 * Looks up a server manager by the name the client sends and returns what its getManagerInterface
 * gives, as the single result. A name with no manager yields a ManagerNotFoundException. Read
 * failures are wrapped in AccessRuntimeException. Every outcome is returned to the client rather
 * than thrown.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FindManager implements MessageHandler {
  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_FIND_MANAGER;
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
    try {
      // The body must be one String; any other type raises ClassCastException, which is returned
      // through the RuntimeException branch.
      final String managerName = (String) IOUtil.readObject(requestHandler.getSocketServer().getClassLoader(),
                                                            readBuffer, header.getCompression());
      // Set before the lookup, so the debug info names the requested manager even if the lookup
      // fails.
      requestHandler.setMessageDebugInfo(getClass().getSimpleName() + "[manager=" + managerName + ']');
      final CMSManager manager = requestHandler.getManager(managerName);

      if (manager == null) {
        // handle declares no checked exceptions, so this exception is unchecked; it lands in the
        // RuntimeException branch below and becomes the result.
        throw new ManagerNotFoundException(managerName);
      }

      result = manager.getManagerInterface();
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
