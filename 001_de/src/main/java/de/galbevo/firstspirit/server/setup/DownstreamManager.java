/*
 * Performs the final setup steps during server startup: it takes the setup state from
 * SetupManager, runs its downstream tasks, updates web apps and server modules, and clears the
 * forced web-app update flag. It then starts a DownstreamMonitor through ExecutionManager so
 * web-app deployment is watched in parallel, aborts startup if legacy repository backends remain,
 * optionally imports demo projects and removes setup files. The monitor is marked finished only
 * after every earlier step succeeds.
 */
package de.galbevo.firstspirit.server.setup;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.ServerWebServerManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.InstallUtil;
import de.galbevo.firstspirit.server.module.ServerModuleManager;
import de.galbevo.firstspirit.storage.LegacyBackendScanner;

import java.io.File;
import java.util.List;

/**
 * Class to manage "downstream" tasks of the setup phase
 */
public class DownstreamManager extends AbstractManager {
  private static final Class<?> LOGGER = DownstreamManager.class;

  @Override
  public String getName() {
    return getClass().getSimpleName();
  }

  @Override
  public Class<?> getManagerInterface() {
    return null;
  }

  @Override
  public void startManager() {
    super.startManager();

    final SetupManager setupManager = getManager(SetupManager.class);
    // A missing setup state stops startup immediately, before any task or update runs.
    final SetupManager.SetupState setupState = setupManager.takeSetupState();
    if (setupState == null) {
      throw new IllegalStateException("SetupState null!");
    }

    // Run downstream tasks
    final List<Runnable> tasks = setupState.getDownstreamTasks();
    for (final Runnable t : tasks) {
      t.run();
    }

    final ServerWebServerManager webServerManager = getManager(ServerWebServerManager.class);
    // The core and global custom web apps are updated here only when this feature is disabled.
    if(TsFeatures.TS_201109.isDisabled()) {
      webServerManager.updateCoreWebApps();
      webServerManager.updateGlobalCustomWebApps();
    }

    webServerManager.moveFsRootOnStartup();

    // batch update all server modules and their web apps at once
    final ServerModuleManager moduleManager = getManager(ServerModuleManager.class);
    moduleManager.batchUpdate(setupState.getUpdatedModules(),
        setupState.getUpdatedRootWebApps(),
        setupState.getUpdatedCoreModules());

    // Done with all web app updates, reset the forced update flag.
    final ServerManager serverManager = getManager(ServerManager.class);
    serverManager.setProperty("webserver.forceWebAppsUpdate", false);

    // Started before the legacy-backend check, so the monitor keeps polling even if the
    // AbortException below ends this method; in that case setDownstreamFinished is never called
    // and the monitor cannot reach the STARTED run level.
    final DownstreamMonitor monitor = new DownstreamMonitor(getHost());
    final ExecutionManager executionManager = getManager(ExecutionManager.class);
    executionManager.execute(monitor, DownstreamMonitor.class.getSimpleName());

    // The server is aborted if some project repositories are not upgraded to BDB version 7.
    if (LegacyBackendScanner.hasLegacyBackends(getHost())) {
      final String abortMessage = "Some project repositories are not migrated to BerkeleyDB version 7.";
      Logging.logFatal(abortMessage, LOGGER);
      throw new AbortException(abortMessage);
    }

    final String demoPropertyValue = System.getenv("FS5DEMO");
    final File demoFile = new File(getHost().getBaseDir(), "conf" + File.separator + "fs-demo.conf");

    // Imports demo projects only on first start, when FS5DEMO is unset or is anything other than
    // "false" in any letter case, and when the demo file exists and is non-empty. For example,
    // FS5DEMO="FALSE" skips the import. Import failures are logged and do not stop startup.
    if (setupState.isFirstStart() && (demoPropertyValue == null || !"false".equalsIgnoreCase(demoPropertyValue)) && demoFile.exists() && demoFile.length() > 0) {
      try {
        InstallUtil.setupDemoProjects(getHost());
      } catch (final Exception e) {
        Logging.logError("Import of Demo-Project failed: " + e, e, LOGGER);
      }
    }

    // The demo file is removed whether or not the import ran; if deletion fails it is scheduled
    // for removal at JVM exit.
    if (demoFile.exists() && !demoFile.delete()) {
      demoFile.deleteOnExit();
    }

    InstallUtil.deleteInitFile(getHost().getBaseDir());

    // Called last so that this flag is set only after every earlier step has completed without
    // throwing.
    monitor.setDownstreamFinished();
  }
}
