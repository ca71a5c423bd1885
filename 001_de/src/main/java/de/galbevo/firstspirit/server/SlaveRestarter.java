/*
 * Restarts a slave under the Tanuki service wrapper. start() launches an update thread running
 * run(), which reads an optional fs-restart.conf (delay, host, socketPort) and deletes it, sleeps
 * the delay and deletes the slave update config. It may then poll the master's socket for up to
 * five minutes, and finally stops the wrapper with exit code 23 three seconds later. stop() sets
 * _isStopping and interrupts and joins that thread, so no delayed exit is scheduled. The instance
 * also hosts log appenders, pointing them at the log directory and muting its own console output
 * once an appender writes to the console.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.server.logging.FSAppender;
import de.galbevo.firstspirit.server.logging.FSAppenderHost;
import de.galbevo.firstspirit.server.logging.FSAppenderRegistry;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class SlaveRestarter implements Runnable, WrapperListener, FSAppenderHost
{
	private static final Class<?> LOGGER = SlaveRestarter.class;

	private static final String USER_DIR;
	
	/**
	 * Passed to WrapperManager.stop on every path where this class ends the VM itself.
	 */
	private static final int EXIT_CODE = 23;

	private static final long DEFAULT_DELAY = TimeUnit.MINUTES.toMillis(1);
	private static final long CHECK_CYCLE = TimeUnit.SECONDS.toMillis(5);
	/**
	 * With a 5 s cycle and a 5 min limit, waitForServer makes about 60 connection attempts before
	 * giving up.
	 */
	private static final long MAX_CHECK_TIME = TimeUnit.MINUTES.toMillis(5);
	/**
	 * Shared by all log methods: cleared for good once any appender logs to the console, and set
	 * back to true only when debug logging throws.
	 */
	private static boolean _consoleLogging = true;

	static
	{
		// Arbeitsverzeichnis ermitteln, falls "user.dir" nicht gesetzt ist
		String userDir = System.getProperty("user.dir");
		if (userDir == null)
		{
			// Resolving a relative file against the current directory and taking its parent yields
			// that directory, e.g. /opt/slave/dummy gives /opt/slave.
			userDir = new File(new File("dummy").getAbsolutePath()).getParent();
			if (userDir != null)
			{
				System.setProperty("user.dir", userDir);
			}
			else
			{
				logFatal("Cannot get current working directory!");
				WrapperManager.stop(EXIT_CODE);
			}
		}

		USER_DIR = userDir;
	}

	private static final String SERVER_DIR = "server";
	private static final String UPDATE_DIR = "update";
	private static final String UPDATE_SLAVE_CONF_FILE_NAME = "fs-update.slave.conf";
	private static final String RESTART_CONF_FILE_NAME = "fs-restart.conf";

	private final File _slaveRoot = new File(USER_DIR);
	/**
	 * Resolves to USER_DIR/server/update, where both fs-restart.conf and fs-update.slave.conf are
	 * looked for.
	 */
	private final File _slaveUpdateRoot = new File(_slaveRoot, SERVER_DIR + '/' + UPDATE_DIR);
	private final String _logDirName;

	private Thread _thread;
	private boolean _isStopping;

	/**
	 * Throws IllegalStateException if the update or log directory cannot be created. _logDirName
	 * is set before the instance is registered as appender host, so register() has the path when
	 * an appender arrives.
	 */
	private SlaveRestarter()
	{
		createDirectory(_slaveUpdateRoot);
		_isStopping = false;
		_logDirName = USER_DIR + '/' + "log" + '/';
		createDirectory(_logDirName);
		FSAppenderRegistry.setHost(this);

		logInfo("Slave root directory: " + USER_DIR);
	}

	@Override
	public void register(FSAppender appender)
	{
		// keine eigene Konsolenausgabe, sobald ein Appender auf die Konsole schreibt
		_consoleLogging &= !appender.isConsoleLogging();

		try
		{
			// On IOException the error is only logged and init is never called on this appender.
			FileFileSystem ffs = new FileFileSystem(_logDirName);
			appender.init(ffs.obtain(""));
		}
		catch (IOException e)
		{
			Logging.logError("Cannot access log dir at '" + _logDirName + '\'', LOGGER);
		}
	}

	// mit sleep() warten, dann kurz versuchen, sich mit dem Master zu verbinden,
	// und Wrapper mit Exit Code beenden
	@Override
	public void run()
	{
		logInfo("Restarting slave, waiting for master...");

		// Defaults: one minute of delay, and no host with port -1, which makes waitForServer
		// return at once.
		long delay = DEFAULT_DELAY;
		String host = null;
		int socketPort = -1;
		
		File restartConf = findRestartConf();

		if (restartConf != null)
		{
			final Properties properties = new Properties();
			FileInputStream fin = null;
			try
			{
				fin = new FileInputStream(restartConf);
				// If loading fails, whatever was read stays in properties, missing keys keep their
				// defaults, and the file is still deleted below.
				properties.load(fin);
			}
			catch (IOException e)
			{
				logError("Error loading fs-restart.conf - " + e, e);
			}
			finally
			{
				safeClose(fin);
			}

			if (properties.containsKey("delay"))
			{
				try
				{
					// The value is in milliseconds and negatives clamp to 0, e.g. "-500" gives 0
					// and " 90000 " gives 90 s.
					delay = Math.max(0L, Long.parseLong(properties.getProperty("delay").trim()));
				}
				catch (NumberFormatException e)
				{
					logWarning("Invalid delay in fs-restart.conf: " + properties.getProperty("delay"));
				}
			}			
			host = properties.getProperty("host");
			String socket = properties.getProperty("socketPort");
			if (socket != null)
			{
				// A non-numeric socketPort is ignored, so no wait for the master is made.
				try
				{
					socketPort = Integer.parseInt(socket);
				}
				catch (NumberFormatException e)
				{
					logWarning("Invalid socketPort in fs-restart.conf: " + socket);
				}
			}
			// Deleted after reading, so a later restart without a new file uses the defaults.
			safeDelete(restartConf);
		}
		else
		{
			logWarning("fs-restart.conf not found, slave restart in one minute");
		}

		// sleep swallows interruption, so a stop() during this wait only cuts it short and run()
		// goes on through the remaining steps.
		sleep(delay);

		// safeDelete truncates the file and schedules deletion at exit if it cannot be removed
		// now.
		safeDelete(new File(_slaveUpdateRoot, UPDATE_SLAVE_CONF_FILE_NAME));

		// Warten bis der Server wieder online ist
		waitForServer(host, socketPort);

		// VM verzögert mit Exit Code beenden, sofern nicht bereits gestoppt wird
		if (!_isStopping)
		{
			Runnable shutdownRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					sleep(TimeUnit.SECONDS.toMillis(3));
					logInfo("Stopping vm with exit code " + EXIT_CODE);
					WrapperManager.stop(EXIT_CODE);
				}
			};
	
			// The exit runs on its own thread after a 3 s pause, so run() can return before the
			// wrapper stop is requested.
			new Thread(shutdownRunnable, "SlaveRestarter.shutdown").start();
		}
	}
	
	/**
	 * The update directory takes precedence over the slave root; null means neither holds the
	 * file.
	 */
	private File findRestartConf()
	{
		File restartConf = new File(_slaveUpdateRoot, RESTART_CONF_FILE_NAME);
		if (restartConf.exists())
		{
			return restartConf;
		}
		
		restartConf = new File(_slaveRoot, RESTART_CONF_FILE_NAME);
		if (restartConf.exists())
		{
			return restartConf;
		}
		
		return null;
	}
	
	/**
	 * Any connection failure, including an unknown host, is swallowed and retried after
	 * CHECK_CYCLE. On timeout it returns silently and the restart goes ahead anyway.
	 */
	private void waitForServer(String host, int socketPort)
	{
		if (host == null || socketPort == -1)
		{
			return;
		}
		
		long time = System.currentTimeMillis();
		while (true)
		{
			try
			{
				Socket socket = new Socket(host, socketPort);
				socket.close();
				logInfo("Master server is back online");
				return;
			}
			catch (Throwable ignore)
			{
			}
			sleep(CHECK_CYCLE);
			
			if (System.currentTimeMillis() - time >= MAX_CHECK_TIME)
			{
				return;
			}
		}
	}

	/**
	 * Returning null tells the wrapper startup succeeded while the work continues on the update
	 * thread.
	 */
	public Integer start(String[] args)
	{
		_thread = new Thread(this, "SlaveRestarter.update");
		_thread.start();
		return null;
	}

	/**
	 * The flag is set before the interrupt, so run() skips scheduling the delayed exit. The exit
	 * code is returned unchanged.
	 */
	public int stop(int exitCode)
	{
		_isStopping = true;
		stopThread(_thread);
		return exitCode;
	}

	/**
	 * Every event stops the VM with EXIT_CODE, except a logoff while running as a service.
	 */
	public void controlEvent(int event)
	{
		// 202: Logoff-Event
		if (event != WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT || !WrapperManager.isLaunchedAsService())
		{
			WrapperManager.stop(EXIT_CODE);
		}
	}

	public static void main(String[] args)
	{
		WrapperManager.start(new SlaveRestarter(), args);
	}

	/**
	 * join has no timeout, and the interrupt ends only the sleep in progress, so stop() waits
	 * until run() has finished its remaining steps.
	 */
	private static void stopThread(Thread thread)
	{
		if (thread != null && thread.isAlive())
		{
			thread.interrupt();
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				logError("Shutdown interrupted - " + e, e);
			}
		}
	}

	private static void safeDelete(File file)
	{
		// If deletion fails, the file is truncated to zero length and deletion is retried at VM
		// exit.
		if (!file.delete())
		{
			FileOutputStream fout = null;
			try
			{
				// Versuch, die Datei auf die Größe 0 zu setzen
				fout = new FileOutputStream(file, false);
				fout.write(new byte[0]);
			}
			catch (IOException e)
			{
				logDebug("File '" + file + "' write error - " + e, e);
			}
			finally
			{
				safeClose(fout);

				// beim Beenden der VM nochmal versuchen, zu löschen
				file.deleteOnExit();
			}
		}
	}

	/**
	 * Any Throwable from close is logged at debug level only, so cleanup never throws.
	 */
	private static void safeClose(Closeable closable)
	{
		if (closable != null)
		{
			try
			{
				closable.close();
			}
			catch (Throwable e)
			{
				logDebug("Exception occured when closing " + closable + " - " + e, e);
			}
		}
	}

	/**
	 * Catching the InterruptedException clears the thread's interrupt status, so later sleeps run
	 * their full length.
	 */
	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ignore)
		{
		}
	}

	/**
	 * If the logging system fails, console logging is switched back on so later messages still
	 * reach stdout or stderr.
	 */
	private static void logDebug(String message, Throwable t)
	{
		try
		{
			if (Logging.isDebugEnabled(LOGGER))
			{
				Logging.logDebug(message, t, LOGGER);
			}
		}
		catch (Throwable t2)
		{
			_consoleLogging = true;
		}
	}

	/**
	 * Each log method writes to Logging, and also to the console while _consoleLogging is set, in
	 * the form "INFO  <date> (SlaveRestarter): message".
	 */
	private static void logInfo(String message)
	{
		Logging.logInfo(message, LOGGER);
		if (_consoleLogging)
		{
			System.out.println("INFO  " + StringUtil.getDateString() + " (SlaveRestarter): " + message);
		}
	}

	private static void logWarning(String message)
	{
		Logging.logWarning(message, LOGGER);
		if (_consoleLogging)
		{
			System.out.println("WARN  " + StringUtil.getDateString() + " (SlaveRestarter): " + message);
		}
	}

	private static void logError(String message, Throwable t)
	{
		Logging.logError(message, t, LOGGER);
		if (_consoleLogging)
		{
			System.err.println("ERROR " + StringUtil.getDateString() + " (SlaveRestarter): " + message);
			// t must not be null while console logging is on.
			t.printStackTrace(System.err);
		}
	}

	private static void logFatal(String message)
	{
		Logging.logFatal(message, LOGGER);
		if (_consoleLogging)
		{
			System.err.println("FATAL " + StringUtil.getDateString() + " (SlaveRestarter): " + message);
		}
	}
	
	private static void createDirectory(String name)
	{
		createDirectory(new File(name));
	}

	private static void createDirectory(File file)
	{
		// An existing path passes even if it is a plain file; otherwise mkdirs must succeed.
		if (file.exists() || file.mkdirs())
		{
			return;
		}

		throw new IllegalStateException("Unable to create directory: " + file.getPath());
	}
}
