/*
 * Shuts down a running server remotely: it reads host, port, mode, user and password from -D
 * system properties with fixed defaults, connects, asks the admin service to stop the server, then
 * polls until the connection drops. The process ends with status 0 on success and -1 on usage or
 * connection errors. A ShutdownServer instance serves only as the connection's exception handler,
 * which also ends the process with status 0.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.ExceptionHandler;
import de.galbevo.firstspirit.io.ServerConnection;

public class ShutdownServer implements ExceptionHandler
{
	// Connection setup
	private static final String DEFAULT_PORT = "4051";
	private static final String DEFAULT_HOST = "localhost";
	private static final String DEFAULT_MODE = "socket";
	private static final String DEFAULT_USER = "Admin";
	private static final String DEFAULT_PASSWORD = "Admin";

	private ShutdownServer() {}

	public static void main(String[] args)
	{
		// simple check for command line arguments
		if (args.length != 0)
		{
			System.out.println("usage: ShutdownServer");
			System.out.println("\t-Dhost=servername (default: localhost)");
			System.out.println("\t-Dport=port (default: 4051)");
			System.out.println("\t-Dmode=connection mode (default: socket)");
			System.out.println("\t-Duser=username (default: Admin)");
			System.out.println("\t-Dpassword=password (default: Admin)");
			System.exit(-1);
		}

		final String host = System.getProperty("host", DEFAULT_HOST);
		// A non-numeric port throws NumberFormatException here, outside the try block, so it is
		// not turned into exit code -1.
		final int port = Integer.parseInt(System.getProperty("port", DEFAULT_PORT));
		final int mode = parseMode(System.getProperty("mode", DEFAULT_MODE));
		final String user = System.getProperty("user", DEFAULT_USER);
		final String password = System.getProperty("password", DEFAULT_PASSWORD);

		// create connection
		final Connection connection = ConnectionManager.getConnection(host, port, mode, user, password);

		try
		{
			System.out.println("host=" + host + ", port=" + port + ", mode=" + mode);
			connection.connect();
			try
			{
				System.out.println("FirstSpirit server connected, shutting down...");
				System.out.flush();

				final AdminService adminService = (AdminService) connection.getService(AdminService.class);
				// The handler is set before stopServer, so a RuntimeException the connection hands
				// to it while the server goes down ends the process with status 0.
				connection.setExceptionHandler(new ShutdownServer());
				adminService.stopServer();
				// Polls every 400 ms and prints a dot per round until the connection reports it is
				// no longer connected.
				while (connection.isConnected())
				{
					Thread.sleep(400);
					System.out.println('.');
					System.out.flush();
					connection.removeTicket("dummy"); // call remotely to force disconnect before next iteration in case
													  // server has already shutdown
				}
				connection.disconnect();
			}
			catch (final IllegalStateException e) 
			{
				e.printStackTrace();
				System.exit(-1);
			}
			catch (Exception ignore)
			{
				// expected
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(-1);
		}

		System.exit(0);
	}

	@Override
	public void handleException(ServerConnection connection, RuntimeException e)
	{
		// exit normally (ignore exception from disconnect)
		System.exit(0);
	}

	/**
	 * Matches names case-insensitively, so "HTTP" gives 1 and "Socket" gives 3, while "ftp" throws
	 * IllegalArgumentException.
	 */
	private static int parseMode(String modeString)
	{
		final int mode;
		if ("socket".equalsIgnoreCase(modeString))
		{
			mode = 3; // socket mode
		}
		else if ("http".equalsIgnoreCase(modeString))
		{
			mode = 1; // http mode
		}
		else
		{
			throw new IllegalArgumentException("unknown connection mode: " + modeString);
		}
		return mode;
	}
}
