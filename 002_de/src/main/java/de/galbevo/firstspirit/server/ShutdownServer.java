package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.ExceptionHandler;
import de.galbevo.firstspirit.io.ServerConnection;

/**
 * Command line tool to gracefully stopping a FirstSpirit server on a host by connecting using the remote API.
 * <br/>
 * usage: <code>java -cp [classpath] de.galbevo.firstspirit.server.ShutdownServer</code>
 * <br/>
 * To specify the servers URL use the system properties <em>host</em> (default: <em>localhost</em>),
 * <em>port</em> (default: <em>4051</em>) and <em>mode</em> (default: <em>socket</em>).
 * To use a custom Admin password specify it in the system property <em>password</em> (default: <em>Admin</em>)
 */
public class ShutdownServer implements ExceptionHandler {

  private static final String DEFAULT_PORT = "4051";
  private static final String DEFAULT_HOST = "localhost";
  private static final String DEFAULT_MODE = "socket";
  private static final String DEFAULT_USER = "Admin";
  private static final String DEFAULT_PASSWORD = "Admin";

  private ShutdownServer() { }

  public static void main(String[] args) {
    if(args.length == 0) {
      String host = System.getProperty("host",DEFAULT_HOST);
      // A non-numeric port property throws NumberFormatException, which is not caught and ends the
      // tool.
      int port = Integer.parseInt(System.getProperty("port",DEFAULT_PORT));
      int mode = parseMode(System.getProperty("mode",DEFAULT_MODE));

      String user = System.getProperty("user",DEFAULT_USER);
      String password = System.getProperty("password",DEFAULT_PASSWORD);

      // Any argument at all selects the usage branch; settings come only from system properties.
      Connection connection = ConnectionManager.getConnection(host, port, mode, user, password);
      try {
        System.out.println("host=" + host +", port=" + port + ", mode=" + mode);
        connection.connect();
        try {
          //noinspection UseOfSystemOutOrSystemErr
          System.out.println("FirstSpirit server connected, shutting down...");
          System.out.flush();

          AdminService adminService = connection.getService(AdminService.class);
          // Installed before stopServer so that the failing calls once the server is gone end the
          // tool with status 0.
          connection.setExceptionHandler(new ShutdownServer());

          adminService.stopServer();

          // Polls every 400 ms; the dummy removeTicket call forces a round trip so a lost
          // connection shows up as an exception.
          while (connection.isConnected()){
            // we have to actively create a new remote call to cause an exception if the connection is gone
            Thread.sleep(400L);
            //noinspection UseOfSystemOutOrSystemErr
            System.out.println('.');
            System.out.flush();
            connection.removeTicket("dummy");
          }
          connection.disconnect();
        }
        catch (IllegalStateException e) {
          // handle exception that the connection to the server is lost
          e.printStackTrace();
          System.exit(-1);
        }
        catch (Exception e) {
          // let some go...
        }
      }
      catch (Exception e) {
        // the connection couldn't be established
        e.printStackTrace();
        System.exit(-1);
      }
    }
    else {
      System.out.println("usage: ShutdownServer");
      System.out.println("\t-Dhost=servername (default: " + DEFAULT_HOST + ")");
      System.out.println("\t-Dport=port (default: " + DEFAULT_PORT + ")");
      System.out.println("\t-Dmode=connection mode (default: " + DEFAULT_MODE + ")");
      System.out.println("\t-Duser=username (default: " + DEFAULT_USER + ")");
      System.out.println("\t-Dpassword=password (default: " + DEFAULT_PASSWORD + ")");
      System.exit(-1);
    }

    // workaround: end tool for case something wrong happened
    System.exit(0);
  }

  /**
   * ExceptionHandler to commit termination
   * @param connection current connection
   * @param error occured exception
   */
  @Override
  public void handleException(final ServerConnection connection, final RuntimeException error) {
    // lets go, that's ok
    // workaround: end tool
    System.exit(0);
  }

  /**
   * Convert connection mode name to its numeric connection mode.
   *
   * @param modeName the connection mode name, 'socket' or 'http'
   * @return the numeric connection mode
   * @throws IllegalArgumentException if <em>modeName</em> is not understood
   */
  private static int parseMode(final String modeName) {
    // Case-insensitive; the numbers are the connection mode codes that
    // ConnectionManager.getConnection takes.
    if ("socket".equalsIgnoreCase(modeName)) {
      return 3;
    }
    else if ("http".equalsIgnoreCase(modeName)) {
      return 1;
    }
    else {
      throw new IllegalArgumentException("unknown connection mode: " + modeName);
    }
  }
}
