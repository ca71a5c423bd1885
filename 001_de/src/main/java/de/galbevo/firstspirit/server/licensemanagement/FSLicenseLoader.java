/*
 * Runs a license check at startup and then every minute on a background thread, publishing the
 * resulting license id and hash into static fields of CMSServer and ServerManagerImpl.
 * checkLicense builds the single loader instance on first use, runs one check synchronously,
 * optionally registers a license MBean, and schedules the same task for repeated runs.
 * FSLicenseHost adapts the manager host to the validator: it supplies host, port, license file
 * path and version, and it routes messages, mails, logging and shutdown requests back to the
 * server's managers.
 */
package de.galbevo.firstspirit.server.licensemanagement;

import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.MailManager;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManagerHost;
import de.galbevo.firstspirit.server.CMSServer;
import de.galbevo.firstspirit.server.LicenseMBean;
import de.galbevo.firstspirit.server.LicenseManagerImpl;
import de.galbevo.firstspirit.server.ServerManagerImpl;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Class to check if FirstSpirit is licensed in this environment.
 */
public class FSLicenseLoader extends LicenseValidatorLoader {

  /**
   * Milliseconds; used both as the initial delay and as the pause between recurring checks.
   */
  private static final long ONE_MINUTE = 60000L;
  private static final Class<CMSServer> LOGGER = CMSServer.class;
  private static final String JMX_NAME = "de.galbevo.firstspirit:type=License";

  /**
   * Created on the first getInstance call and reused afterwards, so the host passed on that first
   * call stays in effect for every later check.
   */
  private static FSLicenseLoader _instance;
  /**
   * Null until the first checkLicense call; checkLicense reads it to avoid scheduling a second
   * recurring task.
   */
  private static ScheduledFuture<?> _checkThread;
  /**
   * A single daemon thread runs the checks one after another and does not keep the JVM alive on
   * its own.
   */
  private static final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      final Thread t = new Thread(r);
      t.setDaemon(true);
      setThreadName(t);
      return t;
    }
  });

  private FSLicenseLoader(LicenseValidatorHost host) {
    super(host);
  }

  public static void checkLicense(final AbstractManagerHost host) {
    Runnable runner = new Runnable() {
      @Override
      public void run() {
        // The check runs before the id and hash are read, so both fields reflect the latest
        // result.
        getInstance(host).check();
        CMSServer.licenseId = getLicenseId();
        ServerManagerImpl.licenseHash = getLicenseHash();
      }
    };

    // The first check runs on the caller's thread, so license state is set before checkLicense
    // returns, and any exception reaches the caller instead of the executor.
    runner.run();

    if (TsFeatures.TS_198971.isEnabled()) {
      registerMBean(JMX_NAME, new LicenseMBean(getMappings()));
    }
    // Repeated calls do not stack tasks; a new one is scheduled only if none exists or the
    // previous one was cancelled.
    if (_checkThread == null || _checkThread.isCancelled()) {
      // Fixed delay: each check starts one minute after the previous one finished, so slow checks
      // never overlap.
      _checkThread = _executor.scheduleWithFixedDelay(runner, ONE_MINUTE, ONE_MINUTE, TimeUnit.MILLISECONDS);
    }
  }

  private static FSLicenseLoader getInstance(AbstractManagerHost host) {
    if (_instance == null) {
      _instance = new FSLicenseLoader(new FSLicenseHost(host));
    }
    return _instance;
  }

  private static void setThreadName(Thread t) {
    // The name is fixed when the thread is created, giving for example "LicenseValidator(#<id>,
    // user=<user>, type=<type in lower case>)".
    t.setName("LicenseValidator("
        + "#" + CMSServer.licenseId
        + ", user=" + CMSServer.user
        + ", type=" + LicenseManagerImpl.type.toString().toLowerCase(Locale.ENGLISH) + ')');
  }

  private static void registerMBean(String jmxName, Object beanInstance) {
    try {
      final ObjectName mBeanName = new ObjectName(jmxName);
      final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      // The isRegistered test and the InstanceAlreadyExistsException handler both leave an
      // existing bean in place, so a repeated call keeps the first bean.
      if (!mBeanServer.isRegistered(mBeanName)) {
        mBeanServer.registerMBean(beanInstance, mBeanName);
      }
    } catch (InstanceAlreadyExistsException e) {
      Logging.logWarning("MBean already registered: " + e.getMessage(), LOGGER);
    } catch (Exception e) {
      // Registration failures are only logged; the license check goes on without the MBean.
      Logging.logWarning("Couldn't register MBean!", e, LOGGER);
    }
  }

  /**
   * Host-connection between host/server the validator needs for its job.
   *
   * @see LicenseValidatorHost
   */
  public static final class FSLicenseHost implements LicenseValidatorHost {

    private final AbstractManagerHost _managerHost;

    public FSLicenseHost(AbstractManagerHost host) {
      _managerHost = host;
    }

    @Override
    public void exit(int exitCode, String message, Throwable t) {
      System.err.println(message);
      if (t != null) {
        t.printStackTrace(System.err);
      }
      _managerHost.exitServer(-1);
    }

    @Override
    public String getHost() {
      return _managerHost.getManager(ServerManager.class).getProperty(ServerManager.PROP_HOST);
    }

    @Override
    public int getPort() {
      return _managerHost.getManager(ServerManager.class).getIntProperty(ServerManager.PROP_SOCKET_PORT);
    }

    @Override
    public Path getLicensePath() {
      // Resolves to <baseDir>/conf/fs-license.conf.
      return _managerHost.getBaseDir().toPath().resolve("conf").resolve("fs-license.conf");
    }

    @Override
    public int getLicenseExpirationWarningDays() {
      return _managerHost.getManager(ServerManager.class).getIntProperty("LICENSE_EXPIRATION_WARNING_DAYS");
    }

    @Override
    public void postMessage(String msg) {
      _managerHost.getManager(MessageManager.class).postMessage(msg, "Admin");
    }

    @Override
    public void sendMail(String subject, String message) {
      final String recipient = _managerHost.getManager(ServerManager.class).getProperty("LICENSE_EXPIRATION_MAIL_ADDRESS");
      // No mail is sent when the configured recipient is empty or the literal "unknown".
      if (!recipient.isEmpty() && !"unknown".equals(recipient)) {
        _managerHost.getManager(MailManager.class).sendMail(recipient, subject, message);
      }
    }

    @Override
    public ClassLoader getClassLoader() {
      return FSLicenseLoader.class.getClassLoader();
    }

    @Override
    public int getMajorVersion() {
      return VersionManager.getMajorVersion();
    }

    @Override
    public void logInfo(String msg) {
      Logging.logInfo(msg, LOGGER);
    }

    @Override
    public void logWarning(String msg) {
      Logging.logWarning(msg, LOGGER);
    }

    @Override
    public void logError(String msg) {
      Logging.logError(msg, LOGGER);
    }
  }
}
