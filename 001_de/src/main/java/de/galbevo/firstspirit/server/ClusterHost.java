package de.galbevo.firstspirit.server;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.AppEnvironment;
import de.galbevo.common.bootstrap.ApplicationException;
import de.galbevo.firstspirit.client.io.ServerCaller;
import de.galbevo.firstspirit.common.FeatureSwitchUpdater;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.server.bootstrap.ClusterNodeApplication;
import de.galbevo.firstspirit.server.bootstrap.StandaloneEnvironment;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Main class of a server running as cluster node (slave mode): starts the {@link ClusterNodeApplication},
 * which connects to the master. Also holds the helpers the cluster node needs at start and when it leaves
 * the slave mode.
 */
public final class ClusterHost {

  /**
   * The class serves as the logger key for Logging.
   */
  private static final Class<ClusterHost> LOGGER = ClusterHost.class;

  /** pairs of (current, standalone) wrapper configuration file names */
  private static final String[][] WRAPPER_CONFS = {
      {"fs-wrapper.conf", "fs-wrapper.standalone.conf"},
      {"fs-wrapper.isolated.conf", "fs-wrapper.isolated.standalone.conf"}};

  private ClusterHost() {
  }

  public static void main(final String[] args) {
    // Created before the application, so the catch block can still exit the process if start
    // fails.
    final StandaloneEnvironment shutdown = new StandaloneEnvironment();
    final ClusterNodeApplication application = new ClusterNodeApplication();
    try {
      application.start(new AppEnvironment() {
        @Override
        public FactoryRegistry getFactoryRegistry() {
          return FactoryRegistry.create();
        }

        @Override
        public void shutdown(final int exitCode) {
          // Stops the application first, then exits the process with the given code.
          application.shutdown();
          shutdown.shutdown(exitCode);
        }

        /** the wrapper starts the node again on this exit code */
        @Override
        public void restart() {
          shutdown(ClusterNode.RESTART_EXIT_CODE);
        }
      });
    } catch (ApplicationException e) {
      Logging.logFatal("Cluster node start failed - " + e, e, LOGGER);
      // The failed start shows in the process exit code.
      shutdown.shutdown(AppEnvironment.ERROR);
    }
  }

  /**
   * Applies the feature switches configured for the node (properties named like feature switches with
   * the values true or false).
   */
  static void updateFeatureSwitches(final Properties properties) {
    final Map<String, Boolean> switches = new HashMap<>();
    for (final String name : properties.stringPropertyNames()) {
      // Only properties with a supported feature switch prefix count; other entries are ignored.
      if (TsFeatures.startsWithSupportedPrefix(name)) {
        // Lowercased with Locale.ENGLISH, so " TRUE " becomes "true" whatever the default locale.
        // Values such as "yes" or "1" leave the switch as it is.
        final String value = properties.getProperty(name).trim().toLowerCase(Locale.ENGLISH);
        if ("true".equals(value) || "false".equals(value)) {
          switches.put(name, Boolean.valueOf(value));
        }
      }
    }
    // Nothing is updated when no switch is set.
    if (!switches.isEmpty()) {
      FeatureSwitchUpdater.updateFromNames(switches);
    }
  }

  /**
   * Puts the wrapper configurations kept while in slave mode back in place, so the next start is a
   * standalone start.
   */
  static void restoreStandaloneWrapperConf(final Path confDir) {
    for (final String[] names : WRAPPER_CONFS) {
      final Path standalone = confDir.resolve(names[1]);
      // No standalone copy means this configuration was not swapped, and it is left untouched.
      if (Files.isRegularFile(standalone)) {
        try {
          // Overwrites the slave mode file of the same name. A failure is logged and the other
          // pair is still tried.
          Files.move(standalone, confDir.resolve(names[0]), StandardCopyOption.REPLACE_EXISTING);
          Logging.logInfo(names[0] + " restored from " + names[1], LOGGER);
        } catch (IOException e) {
          Logging.logError("Cannot restore " + names[0] + " - " + e, e, LOGGER);
        }
      }
    }
  }

  /**
   * Local face of a manager of the master: calls go to the remote manager proxy, failures come back
   * unwrapped.
   */
  public static final class RemoteManager implements InvocationHandler {

    private final Object _managerProxy;
    private final String _name;
    private final ServerCaller _caller;

    private RemoteManager(final Object managerProxy, final String name, final ServerCaller caller) {
      _managerProxy = managerProxy;
      _name = name;
      _caller = caller;
    }

    /**
     * The proxy is defined in the interface's class loader and implements only that interface.
     */
    public static Object create(final Class<?> managerInterface, final Object managerProxy, final String name, final ServerCaller caller) {
      return Proxy.newProxyInstance(managerInterface.getClassLoader(), new Class<?>[]{managerInterface},
          new RemoteManager(managerProxy, name, caller));
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      // Object methods are answered locally and never sent to the master.
      if (method.getDeclaringClass() == Object.class) {
        if ("toString".equals(method.getName())) {
          return "RemoteManager[" + _name + '@' + _caller + ']';
        }
        // equals and hashCode run on this handler.
        return method.invoke(this, args);
      }
      try {
        return method.invoke(_managerProxy, args);
      } catch (InvocationTargetException e) {
        // Rethrows what the remote call itself threw, so callers see its declared exceptions
        // instead of InvocationTargetException.
        throw e.getCause();
      }
    }
  }
}
