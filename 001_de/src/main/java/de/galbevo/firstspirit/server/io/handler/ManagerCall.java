/*
 * Handles a manager call message: it decodes a call signature and an argument array from the
 * buffer, maps the signature to a call id and a Method on the named manager, checks access,
 * invokes the method and returns the outcome together with the call id. Failures in these steps
 * are not thrown. They become the result object sent back with the call id. handle runs the static
 * helpers in a fixed order: getCompression, checkAccess, doCall, then updateSessionId, so a call
 * that is denied is never invoked.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.common.Authorize;
import de.galbevo.common.NotAuthorized;
import de.galbevo.common.ServerAdminOnly;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCallSignature;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;
import de.galbevo.firstspirit.server.io.NotAuthorizedException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Performs a manager call.
 */
public class ManagerCall implements MessageHandler {

  /**
   * Logging source passed with every warning and error this handler writes.
   */
  private static final Class<ManagerCall> CLASS = ManagerCall.class;

  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_MANAGER_CALL;
  }

  @Override
  public boolean needAuth() {
    return true;
  }

  @Override
  public boolean executeInline() {
    // False, so under the interface contract the call runs outside the socket read/write thread.
    return false;
  }

  @Override
  public int getResultObjectCount() {
    // Matches the two-element array that handle returns: the call result, then the call id.
    return 2;
  }

  @Override
  public CallResult handle(final ClientRequestHandler requestHandler, final FSMessageHeader header,
                           final FSMessageIds messageIds, final ByteBuffer readBuffer) {
    Object result;
    // callId and compression stay null if a failure happens before they are resolved, and the
    // reply is then built with those nulls.
    Integer callId = null;
    Byte compression = null;
    try {
      // <method signature>
      // <parameters>
      final Object[] objects = IOUtil.readObjects(requestHandler.getSocketServer().getClassLoader(), readBuffer, header
              .getCompression());
      // The payload must hold the signature at index 0 and the argument array at index 1; a
      // payload of any other shape fails with a runtime exception, which becomes the result.
      final ManagerCallSignature signature = (ManagerCallSignature) objects[0];
      final Object[] parameters = (Object[]) objects[1];

      // signature to id
      final Map.Entry<Integer, ManagerCallSignature> entry =
              requestHandler.getSocketServer().getCallId(signature);
      // The server maps the signature to a numeric id, which is sent back with the result; the
      // method is then looked up through the entry's signature, not the decoded one.
      callId = entry.getKey();

      final CMSManager manager = requestHandler.getManager(signature.getManagerName());
      final Method method;
      try {
        // A missing method is logged with the manager instance and its name, then rethrown so the
        // outer catch turns it into an AccessRuntimeException.
        method = entry.getValue().getMethod(manager.getClass());
      } catch (final NoSuchMethodException e) {
        Logging.logWarning("Failed retrieving method from manager '" + manager + "' loaded by name '"
                + signature.getManagerName() + '\'', CLASS);
        throw e;
      }
      // Compression is resolved before the access check, so the reply to a denied call still uses
      // the method's compression setting.
      compression = getCompression(method);

      // update the debug info
      requestHandler.setMessageDebugInfo(CLASS.getSimpleName() + "[manager=" + signature.getManagerName()
              + ",method=" + signature.getMethodName() + ",priority=" + signature.getPriority() + ",compression="
              + compression + ']');

      // check permissions
      checkAccess(requestHandler, messageIds, signature.getManagerName(), method);
      // checkAccess throws on denial before this line, so a denied method is never invoked.
      result = doCall(requestHandler, messageIds, manager, method, parameters);
      // The session id changes only when an @Authorize method returns a Long; any other result
      // leaves it as it was.
      updateSessionId(requestHandler, messageIds, method, result);

    } catch (final ClassNotFoundException ex) {
      // A class that is missing on the server while decoding is reported to the client as an
      // access error and is not logged.
      result = new AccessRuntimeException("ServerClassNotFoundException: " + ex.getMessage(), ex);
    } catch (final NoSuchMethodException ex) {
      result = new AccessRuntimeException(ex.getMessage(), ex);
    } catch (final IOException ex) {
      final String message = "Io error in receiving manager call - " + ex;
      Logging.logError(message, ex, CLASS);
      result = new IOError(message, ex);
      // Besides returning an IOError, the connection is marked to close once this reply has been
      // written.
      requestHandler.closeAfterWrite(message);
    } catch (RuntimeException ex) {
      // Runtime failures, such as the SecurityException from checkAccess, are sent back unchanged
      // as the result.
      result = ex;
    }
    // doCall returns a Throwable from the invocation as a plain value, so an OutOfMemoryError can
    // arrive here; it is logged and still returned to the client.
    if (result instanceof OutOfMemoryError) {
      Logging.logError("Out of memory caught!", (Throwable) result, CLASS);
    }
    return new CallResult(messageIds, compression, new Object[]{result, callId});
  }

  public static Byte getCompression(Method method) {
    Byte compression = null;
    final ServerCallCompression serverCallCompression = method.getAnnotation(ServerCallCompression.class);
    if (serverCallCompression != null) {
      switch (serverCallCompression.result()) {
        case NONE:
          compression = FSProtocol.COMPRESSION_NONE;
          break;
        case CONNECTION:
          compression = null;
          break;
        case DEFLATE:
          compression = FSProtocol.COMPRESSION_DEFLATE;
          break;
        case DEFLATE_BEST:
          compression = FSProtocol.COMPRESSION_DEFLATE_BEST;
          break;
        case DEFLATE_SPEED:
          compression = FSProtocol.COMPRESSION_DEFLATE_SPEED;
          break;
        default:
          break;
      }
    }
    return compression;
  }

  /**
   * Registers a fresh ServerCallContext, then invokes method on manager. It returns either the
   * method's return value or a Throwable that describes the failure, and does not throw for any
   * failure inside the invocation.
   */
  static Object doCall(final ClientRequestHandler requestHandler, final FSMessageIds messageIds, final CMSManager manager,
                       final Method method, final Object[] parameters) {
    Object result;
    final ServerCallContext context = new ServerCallContext(requestHandler, messageIds);
    CMSManager.Util.setCallContext(context);

    final Class<?>[] types = method.getParameterTypes();
    // Each parameter declared as CallContext or a subtype has its argument slot overwritten in
    // place with the server context, whatever the client sent there. Example: for run(String,
    // CallContext), index 1 is replaced.
    for (int i = 0; i < types.length; i++) {
      if (CallContext.class.isAssignableFrom(types[i])) {
        // set call context
        parameters[i] = context;
      }
    }

    final ManagerCallHandler handler = manager.getServerHandler();
    try {
      // When the manager has a server handler, the call is routed through it with the manager's
      // name; otherwise the method is invoked reflectively on the manager.
      if (handler != null) {
        result = handler.callManager(manager.getName(), method, parameters, null, context);
      } else {
        result = method.invoke(manager, parameters);
      }
    } catch (IllegalAccessException e) {
      result = new RuntimeException("IllegalAccessException for method: " + method, e);
    } catch (IllegalArgumentException e) {
      result = new RuntimeException("IllegalArgumentException for method: " + method, e);
    } catch (InvocationTargetException e) {
      // An exception thrown by the method itself is unwrapped and returned as it is.
      result = e.getTargetException();
    } catch (UndeclaredThrowableException e) {
      result = new RuntimeException(e.toString(), e);
    } catch (Throwable e) {
      // Any other Throwable, including an Error, is logged and returned as the result.
      Logging.logError("Unexpected error in manager call - " + e, e, CLASS);
      result = e;
    }
    return result;
  }

  /**
   * Updates the fs-session-id for a specified message id.
   */
  static void updateSessionId(final ClientRequestHandler requestHandler, final FSMessageIds messageIds, final Method method,
                              final Object result) {
    final Authorize authorize = method.getAnnotation(Authorize.class);
    // The new session id is the result itself, so a null result or one of another type is ignored.
    if (authorize != null && result instanceof Long) {
      // update session id
      requestHandler.setSessionId(messageIds, (Long) result);
    }
  }

  static void checkAccess(final ClientRequestHandler requestHandler, final FSMessageIds messageIds, final String managerName,
                          final Method method) {
    // An unauthorised channel may only call methods marked @NotAuthorized; the server-admin check
    // below still applies to every call, authorised or not.
    if (!requestHandler.isAuthorized(messageIds)) {
      final NotAuthorized notAuthorized = method.getAnnotation(NotAuthorized.class);
      if (notAuthorized == null) {
        // log
        Logging.logWarning(getAccessWarningMessage(requestHandler, messageIds, managerName, method,
                "Unauthorized call of method"), CLASS);
        // no access
        throw new NotAuthorizedException(messageIds.channel(), requestHandler.getSocketInfo(messageIds));
      }
    }
    final ServerAdminOnly serverAdminOnly = method.getAnnotation(ServerAdminOnly.class);
    if (serverAdminOnly != null) {
      if (!requestHandler.isServerAdmin(messageIds)) {
        // log
        Logging.logWarning(getAccessWarningMessage(requestHandler, messageIds, managerName, method,
                "User '" + requestHandler.getUserName(messageIds) + "' is not a server admin, method call denied"), CLASS);
        // no access
        throw new SecurityException("Access denied");
      }
    }
  }

  /**
   * Builds a one-line log text from the message, the manager and method name with simple parameter
   * type names, the channel and the socket. Example: message "Denied", manager "M" and method
   * run(String, long) on channel 5 give "Denied M.run(String, long) channel=5 socket=" followed by
   * the socket info.
   */
  private static String getAccessWarningMessage(final ClientRequestHandler requestHandler, final FSMessageIds messageIds,
                                                final String managerName, final Method method, final String message) {
    final StringBuilder sb = new StringBuilder(message);
    sb.append(' ');
    sb.append(managerName);
    sb.append('.');
    sb.append(method.getName());
    sb.append('(');
    final Class<?>[] parameterTypes = method.getParameterTypes();
    for (int i = 0; i < parameterTypes.length; i++) {
      sb.append(parameterTypes[i].getSimpleName());
      // The separator goes only between types, so there is no trailing comma, and a method without
      // arguments yields "()".
      if ((i + 1) < parameterTypes.length) {
        sb.append(", ");
      }
    }
    sb.append(')');
    sb.append(" channel=").append(messageIds.channel());
    sb.append(" socket=").append(requestHandler.getSocketInfo(messageIds));
    return sb.toString();
  }

}
