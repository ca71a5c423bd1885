/*
 * Server-side manager that reads and writes the server configuration file conf/fs-server.conf
 * under the host base directory. It also reports the local host name and address and serves memory
 * statistics. The Jetty methods delegate to the host's JettyManager. A missing JettyManager
 * produces only a warning; any other failure is wrapped in a CMSException. The manager lookups are
 * resolved lazily through getHost and cached in fields on first use.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.FileBackup;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.CMSClientServerInterface;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.jetty.JettyManager;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public final class CMSClientServerInterfaceImpl extends AbstractManager implements CMSClientServerInterface
{
  /**
   * Class used as the logging category for every log call here.
   */
  private static final Class<?> LOGGER = CMSClientServerInterfaceImpl.class;

  private SessionManager _sessionManager;
  private ServerStatisticLogger _serverStatisticLogger;
  private ServerManager _serverManager;

  @Override
  public String getName()
  {
    return "CMSClientServerInterface";
  }

  @Override
  public Class getManagerInterface()
  {
    return CMSClientServerInterface.class;
  }

  private SessionManager getSessionManager()
  {
    // Lookup happens on first use rather than at construction, and the result is kept for later
    // calls.
    if (_sessionManager == null) {
      _sessionManager = getHost().getManager(SessionManager.class);
    }
    return _sessionManager;
  }

  private ServerStatisticLogger getServerStatisticLogger()
  {
    if (_serverStatisticLogger == null) {
      _serverStatisticLogger = getHost().getManager(ServerStatisticLogger.class);
    }
    return _serverStatisticLogger;
  }

  private ServerManager getServerManager()
  {
    if (_serverManager == null) {
      _serverManager = getHost().getManager(ServerManager.class);
    }
    return _serverManager;
  }

  @Override
  public void setCMSIni(String ini)
      throws CMSException
  {
    // Same path as getCMSIni, so a value written here is what the next read returns.
    File file = new File(getHost().getBaseDir(), "conf" + File.separator + "fs-server.conf");

    // A backup copy is made before the file is overwritten. The FileWriter truncates the old
    // contents, so a failed write would otherwise leave nothing to recover.
    FileBackup.createBackupFile(file.getAbsolutePath());

    Logging.logInfo("Writing " + file.getName() + "!", LOGGER);
    try
    {
      BufferedWriter fw = new BufferedWriter(new FileWriter(file));
      try
      {
        fw.write(ini, 0, ini.length());
        fw.flush();
      } finally
      {
        // Closing in finally releases the file handle even when write or flush throws.
        fw.close();
      }
    } catch(IOException e)
    {
      Logging.logError("Error writing " + file.getName() + "!", e, LOGGER);
      // The IOException is logged and then rethrown as the declared CMSException with the original
      // as cause.
      throw new CMSException("Error writing " + file.getName() + "!", e);
    }
  }

  @Override
  public String getServerHostname()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    } catch(UnknownHostException ex)
    {
      // If the local host cannot be resolved, a fixed fallback name is returned instead of an
      // error.
      return "localhost";
    }
  }

  @Override
  public String getServerAddress()
  {
    try
    {
      return InetAddress.getLocalHost().getHostAddress();
    } catch(UnknownHostException ex)
    {
      return "127.0.0.1";
    }
  }

  @Override
  public Boolean isAlive()
  {
    // Always TRUE. Answering this call at all shows the server is reachable.
    return Boolean.TRUE;
  }

  @Override
  public String getCMSIni()
  {
    File file = new File(getHost().getBaseDir(), "conf" + File.separator + "fs-server.conf");

    String contents = FileUtilities.fileToString(file);

    return contents;
  }

  /**
   * returns the memory statistic recorded from 'start' (lower bound) to 'stop' (upper bound).
   */
  public long[] getMemoryStatistic(long start, long stop)
      throws IOException
  {
    // Delegates to the statistic logger, found lazily; start and stop bound the recorded range.
    return getServerStatisticLogger().getMemoryStatistic(start, stop);
  }

  @Override
  public void restartJetty()
      throws CMSException
  {
    try {
      getHost().getManager(JettyManager.class).restartService();
    } catch(ManagerNotFoundException e) {
      // A server without an embedded Jetty is not an error: the restart is skipped with a warning.
      Logging.logWarning("no internal jetty found!", LOGGER);
    } catch(Exception e) {
      throw new CMSException("Error restarting jetty: " + e.getMessage(), e);
    }
  }

  @Override
  public String[] getJettyContexts(boolean running)
      throws CMSException
  {
    try {
      final List<String> contexts = getHost().getManager(JettyManager.class).getContexts(running);
      // Copies the context list into an array sized to match. When no Jetty manager exists, an
      // empty array is returned rather than null.
      return contexts.toArray(new String[contexts.size()]);
    } catch(ManagerNotFoundException e) {
      Logging.logWarning("no internal jetty found!", LOGGER);
      return new String[0];
    } catch(Exception e) {
      throw new CMSException("Error getting contexts: " + e.getMessage(), e);
    }
  }

  @Override
  public void restartJettyContext(String contextPath)
      throws CMSException
  {
    try {
      getHost().getManager(JettyManager.class).restartContext(contextPath);
    } catch(ManagerNotFoundException e) {
      Logging.logWarning("no internal jetty found!", LOGGER);
    } catch(Exception e) {
      throw new CMSException("Error restarting context: " + e.getMessage(), e);
    }
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return DefaultClientHandler.class;
  }

  @Override
  protected ManagerCallHandler _getServerHandler() {
    // Creates a new server handler bound to this manager on each call.
    return new DefaultServerHandler(getHost(), this);
  }
}
