/*
 * Authenticates a channel by an application password on a direct connection and, on success,
 * authorizes that channel as the user with login name "Admin". handle first rejects connections
 * that are not direct. It then reads a char array from the message body and has UserManager
 * validate it together with the peer's address. Finally it binds the looked-up user to the channel
 * through ConnectionChannels. Every failure, including the exceptions handle throws itself,
 * becomes the single result object instead of propagating.
 */
package de.galbevo.firstspirit.server.io.handler;

import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.io.ClientRequestHandler;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AuthAppPassword implements MessageHandler {
  @Override
  public byte getMessageType() {
    return FSProtocol.MESSAGE_AUTH_APP_PASSWORD;
  }


  @Override
  public boolean needAuth() {
    return true;
  }


  @Override
  public boolean executeInline() {
    return true;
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
    // Holds either "OK" or the exception that explains why authorization did not happen; it
    // becomes the one result object.
    Object result;

    try {
      // Checked before the body is read, so a connection that is not direct gets a
      // SecurityException without the password ever being deserialized.
      if (!requestHandler.isDirectConnection()) {
        throw new SecurityException("Not a direct connection");
      }

      final UserManager userManager = requestHandler.getManager(UserManager.class);
      final char[] appPassword = (char[]) IOUtil.readObject(requestHandler.getSocketServer().getClassLoader(),
                                                            readBuffer, header.getCompression());


      // The socket's remote address is passed along, so validation can depend on where the request
      // comes from as well as on the password.
      if (!userManager.validateAppPassword(appPassword, requestHandler.getSocket().getInetAddress())) {
        throw new AuthenticationException("Authentication failed");
      }
      // password authentication against the local server -> authorize as admin
      final UserDTO user = userManager.getUserByLoginName("Admin");
      if (user != null) {
        // Authorizes only the channel this message arrived on, passing -1L and the socket along
        // with the user.
        requestHandler.getConnectionChannels()
            .authorize(messageIds.channel(), -1L, user, requestHandler.getSocket());
        result = "OK";
      } else {
        throw new IllegalStateException("Admin user not found");
      }

    } catch (ClassNotFoundException e) {
      result = new AccessRuntimeException("ServerClassNotFoundException: " + e.getMessage(), e);
    } catch (IOException e) {
      result = new AccessRuntimeException("ServerIOException: " + e.getMessage(), e);
    } catch (Exception e) {
      // Catches Exception, so the SecurityException, AuthenticationException and
      // IllegalStateException thrown above go back to the client as the result instead of escaping
      // handle.
      result = e;
    }

    return new CallResult(messageIds, result);
  }
}
