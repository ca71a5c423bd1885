/*
 * Server-side license manager. Its public static fields hold the licensed features, type, scope
 * and CaaS slots; isFeatureLicensed reads the boolean ones by name through reflection, and the
 * getters return the others. startServerLicenseCheck schedules checkServerLicenses on the
 * ExecutionManager, first after 5 s and then hourly, and stopManager cancels that task. The check
 * reports a SERVICE scope as illegal. For scopes other than CORPORATE it reports license-id
 * clashes with discovered local servers to LicenseValidatorLoader.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.LicenseManagerProxy;
import de.galbevo.firstspirit.manager.ServerInformation;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.licensemanagement.LicenseValidatorLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the {@link LicenseManager} interface.
 *
 */
public class LicenseManagerImpl extends AbstractManager implements LicenseManager
{
  private static final Class<?> LOGGER = LicenseManagerImpl.class;

  // Produce alarm every hour when this server has a license conflict with another server in this LAN
  private static final long LICENSE_CHECK_PERIOD = 1000 * 60 * 60;

  /**
   * These public static fields are what isFeatureLicensed looks up by name.
   */
  public static boolean demo = false;

  public static boolean remoteproject = true;

  public static boolean packagepool = false;

  public static boolean clustering = false;

  public static boolean officeImport = false;

  public static boolean access_api = false;

  public static LicenseType type = LicenseType.PRODUCTION;

  public static LicenseScope scope = LicenseScope.SINGLE;

  public static int caasSlots = -1; // inactive by default

  /**
   * Handle to the periodic license check; set by startServerLicenseCheck and cleared by
   * stopManager.
   */
  private ScheduledFuture<?> _licenseCheckFuture;

  @Override
  public void stopManager()
  {
    if (_licenseCheckFuture != null)
    {
      // true interrupts a check that is running at that moment.
      _licenseCheckFuture.cancel(true);
      _licenseCheckFuture = null;
    }

    super.stopManager();
  }

  @Override
  public String getName()
  {
    return "LicenseManager";
  }

  @Override
  public Class<?> getManagerInterface()
  {
    return LicenseManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler()
  {
    return LicenseManagerProxy.class;
  }

  @Override
  public void startServerLicenseCheck()
  {
    // The first run comes after 5000 ms, then one every LICENSE_CHECK_PERIOD = 3,600,000 ms.
    _licenseCheckFuture = getManager(ExecutionManager.class).scheduleAtFixedRate(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // A ServerShuttingDownException is swallowed so that runs during shutdown end quietly.
          checkServerLicenses();
        }
        catch (ServerShuttingDownException ignore)
        {
          // ignore
        }
      }
    }, "LicenseManager.checkServerLicenses", 5000l /* initial delay in ms */, LICENSE_CHECK_PERIOD);
  }

  @Override
  @NotAuthorized
  public boolean isFeatureLicensed(String featureName)
  {
    try
    {
      // getFields returns the public fields of this class and its superclasses; names match
      // ignoring case, so "Clustering" finds clustering but "AccessApi" does not find access_api.
      final Field[] fields = this.getClass().getFields();
      for (final Field field : fields)
      {
        if (field.getName().equalsIgnoreCase(featureName))
        {
          // A non-boolean field such as type makes getBoolean throw; the exception is printed and
          // false is returned, as it is for unknown names.
          return field.getBoolean(null);
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return false;
  }

  @Override
  public String getLicenseConf() throws IOException
  {
    final File licenseConfig = new File(CONFIG_PATH);
    // A missing config file yields an empty string, not an exception.
    if (licenseConfig.exists())
    {
      return FileUtilities.fileToString(licenseConfig, true);
    }

    return "";
  }

  @Override
  public void setLicenseConf(String fsLicenseConf) throws IOException
  {
    // A null argument leaves the file untouched; otherwise its whole content is replaced.
    if (fsLicenseConf != null)
    {
      final File licConfig = new File(CONFIG_PATH);
      FileUtilities.stringToFile(licConfig, fsLicenseConf);
    }
  }

  @Override
  @NotAuthorized
  public LicenseType getLicenseType()
  {
    return type;
  }

  public LicenseScope getLicenseScope()
  {
    return scope;
  }

  public int getCaasSlots()
  {
    return caasSlots;
  }

  private void checkServerLicenses()
  {
    // SERVICE scope is reported as illegal on every run; CORPORATE scope skips the clash check
    // entirely.
    if (LicenseScope.SERVICE == scope)
    {
      final StringBuilder cudgel = new StringBuilder("Illegal license scope: " + scope);

      LicenseValidatorLoader.invoke(cudgel);
    }
    else if (LicenseScope.CORPORATE != scope)
    {
      final String licenseId = CMSServer.licenseId;
      final long myStartTime = (Long) getManager(ServerManager.class).getServerInfo("java.lang:type=Runtime", "StartTime");
      final DiscoveryManager discoveryManager = getManager(DiscoveryManager.class);
      final ServerInformation ownServer = discoveryManager.getOwnServerInformation();
      // Servers whose timestamp is more than 10 s older than the last discovery query are ignored
      // as stale.
      final long lastQueryTime = discoveryManager.getLastQueryTime() - TimeUnit.SECONDS.toMillis(10);
      final StringBuilder conflictingLicenses = new StringBuilder();

      // Tracks the latest start time among this server and every clashing server.
      long maxStartTime = myStartTime;
      for (final ServerInformation info : discoveryManager.getServers())
      {
        if (!ignore(lastQueryTime, info) && licenseId.equals(info.getLicenseId()))
        {
          final String conflictInfo = new StringBuilder().append('#').append(licenseId).append(" is used by server ").append(info.getHostname()).append(':').append(info.getSocketPort()).append(", ").append(info.getUrl()).toString();
          final String ownInfo = new StringBuilder().append(ownServer.getHostname()).append(':').append(ownServer.getSocketPort()).append(", ").append(ownServer.getUrl()).toString();
          Logging.logError(new StringBuilder().append("License conflict! License ").append(conflictInfo).append(" (this server is ").append(ownInfo).append(')').toString(), LOGGER);

          if (conflictingLicenses.length() > 0)
          {
            conflictingLicenses.append("; ");
          }
          conflictingLicenses.append(conflictInfo);

          final String startTime = info.getStartTime();
          if (startTime != null)
          {
            // Clashing servers with no start time leave maxStartTime unchanged.
            maxStartTime = Math.max(maxStartTime, Long.parseLong(startTime));
          }
        }
      }

      // Only the most recently started server in a clash reports it: own start 2000 and other 1000
      // gives max 2000, so this server reports; if the other started at 3000, this one stays
      // silent. Equal start times make both report.
      if (conflictingLicenses.length() > 0 && maxStartTime == myStartTime)
      {
        conflictingLicenses.insert(0, "License conflict: ");

        LicenseValidatorLoader.invoke(new Long(licenseId));
        LicenseValidatorLoader.invoke(conflictingLicenses);
      }
    }
  }

  /**
   * True for entries missing URL, license id, hostname or a port, for non-local servers, and for
   * timestamps before timeLimit.
   */
  private static boolean ignore(final long timeLimit, final ServerInformation info)
  {
    return info.getUrl() == null ||
           info.getLicenseId() == null ||
           info.getHostname() == null ||
           info.getSocketPort() == null ||
           info.getHttpPort() == null ||
           !info.isLocal() ||
           info.getTimestamp() < timeLimit;
  }
}
