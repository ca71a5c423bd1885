/*
 * Polls web-app deployment in four consecutive phases: the root web app, then the core web apps,
 * then global web apps, then each project's non-global-scope web apps. Each finished phase sets a
 * flag. DownstreamManager sets a fifth flag from its own thread, and whichever call sets the last
 * one advances the run level to STARTED. A phase that times out or finds no web server for a
 * global web app ends run early, leaving the later flags false, so STARTED is never reached.
 */
package de.galbevo.firstspirit.server.setup;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.RunLevel;
import de.galbevo.firstspirit.server.RunLevelHolder;
import de.galbevo.firstspirit.server.ServerServerManager;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

public class DownstreamMonitor implements Runnable {
  /**
   * Limit for each individual wait, not for the whole run; every core set and every web app gets
   * its own 30-minute window, checked about every 3 seconds, roughly 600 polls.
   */
  private static final Duration MAX_JOIN_DURATION = Duration.ofMinutes(30);
  private static final long JOIN_CYCLE_NANOS = Duration.ofSeconds(3).toNanos();
  private static final Class<?> LOGGER = DownstreamMonitor.class;

  private final WebServerManager _webServerManager;
  private final WebAppManager _webAppManager;
  private final ProjectManager _projectManager;
  private final ServerServerManager _serverManager;

  /**
   * Volatile because the monitor thread sets most flags while DownstreamManager sets
   * _downstreamFinished from another thread, and advanceRunLevel reads all of them.
   */
  private volatile boolean _downstreamFinished;
  private volatile boolean _rootWebAppDeployed;
  private volatile boolean _coreWebAppsDeployed;
  private volatile boolean _globalWebAppsDeployed;
  private volatile boolean _projectWebAppsDeployed;

  public DownstreamMonitor(final ManagerProvider managerProvider) {
    _webServerManager = managerProvider.getManager(WebServerManager.class);
    _webAppManager = managerProvider.getManager(WebAppManager.class);
    _projectManager = managerProvider.getManager(ProjectManager.class);
    _serverManager = managerProvider.getManager(ServerServerManager.class);

    _downstreamFinished = false;
    _rootWebAppDeployed = false;
    _coreWebAppsDeployed = false;
    _globalWebAppsDeployed = false;
    _projectWebAppsDeployed = false;
  }

  public void setDownstreamFinished() {
    _downstreamFinished = true;

    advanceRunLevel();
  }

  /**
   * Advances the run level for the root web app immediately, independent of the other flags.
   */
  void setRootWebAppDeployed() {
    _rootWebAppDeployed = true;
    RunLevelHolder.advanceRunLevel(RunLevel.ROOT_WEBAPP_STARTED);

    advanceRunLevel();
  }

  void setCoreWebAppsDeployed() {
    _coreWebAppsDeployed = true;
    RunLevelHolder.advanceRunLevel(RunLevel.CORE_WEBAPPS_STARTED);

    advanceRunLevel();
  }

  void setGlobalWebAppsDeployed() {
    _globalWebAppsDeployed = true;

    advanceRunLevel();
  }

  void setProjectWebAppsDeployed() {
    _projectWebAppsDeployed = true;

    advanceRunLevel();
  }

  @Override
  public void run() {
    // The root web app is awaited alone first so ROOT_WEBAPP_STARTED can be signalled before the
    // wider core set is complete.
    if (!joinCoreWebapps(Collections.singleton(WebAppType.FS5ROOT))) {
      return;
    }

    setRootWebAppDeployed();

    if (!joinCoreWebapps(WebAppType.values())) {
      return;
    }

    setCoreWebAppsDeployed();

    final Collection<WebAppType> globalWebapps = _webAppManager.getGlobalWebApps(false);
    for (final WebAppType globalWebapp : globalWebapps) {
      if (!joinGlobalWebapp(globalWebapp)) {
        return;
      }
    }

    setGlobalWebAppsDeployed();

    final Collection<ProjectDTO> projects = _projectManager.getProjects();
    for (final ProjectDTO projectDTO : projects) {
      for (final WebEnvironment.WebScope webScope : WebEnvironment.WebScope.values()) {
        // GLOBAL scope webapps are handled by joinGlobalWebapp
        if (WebEnvironment.WebScope.GLOBAL != webScope && !joinProjectWebapp(projectDTO, webScope)) {
          return;
        }
      }
    }
    setProjectWebAppsDeployed();
  }

  private void advanceRunLevel() {
    if (_downstreamFinished && _rootWebAppDeployed && _coreWebAppsDeployed && _globalWebAppsDeployed && _projectWebAppsDeployed) {
      RunLevelHolder.advanceRunLevel(RunLevel.STARTED);
    }
  }

  /**
   * Works on a copy of the requested types and removes whatever the server reports as started on
   * each cycle, so each web app only needs to appear once; returns false after logging what is
   * still missing when the deadline passes.
   */
  private boolean joinCoreWebapps(final Collection<WebAppType> coreWebapps) {
    final Instant waitEnd = Instant.now().plus(MAX_JOIN_DURATION);
    final Set<WebAppType> missingWebapps = new HashSet<>(coreWebapps);
    do {
      missingWebapps.removeAll(_serverManager.getStartedWebApps());

      if (missingWebapps.isEmpty()) {
        return true;
      } else {
        // parkNanos may return early; the loop simply polls again and the deadline check still
        // bounds the wait.
        LockSupport.parkNanos(JOIN_CYCLE_NANOS);
      }
    } while (Instant.now().isBefore(waitEnd));

    Logging.logInfo("Timeout waiting for webapps: " + missingWebapps, LOGGER);

    return false;
  }

  private boolean joinProjectWebapp(final ProjectDTO projectDTO, final WebEnvironment.WebScope webScope) {
    final WebAppType webAppType = new WebAppType(projectDTO.getID(), webScope);
    final WebServerHandler webServerHandler = getWebServerHandler(webAppType);
    // project webapps without a configured web server are not waited for
    return webServerHandler == null || joinWebapp(webServerHandler, webAppType);
  }

  private boolean joinGlobalWebapp(final WebAppType webAppType) {
    final WebServerHandler webServerHandler = getWebServerHandler(webAppType);
    if (webServerHandler == null) {
      Logging.logInfo("No webserver found for webapp: " + webAppType, LOGGER);

      return false;
    }

    return joinWebapp(webServerHandler, webAppType);
  }

  private boolean joinWebapp(final WebServerHandler webServerHandler, final WebAppType webAppType) {
    // The context name and path are always those of FS5ROOT; only the id passed to isDeployed
    // varies with webAppType.
    final String contextName = _webServerManager.getWebAppContextName(WebAppType.FS5ROOT);
    final String contextPath = _webServerManager.getContextPath(WebAppType.FS5ROOT);
    final Instant waitEnd = Instant.now().plus(MAX_JOIN_DURATION);
    do {
      final boolean deployed = _webServerManager.isDeployed(webServerHandler,
          webAppType.getId(),
          contextName,
          contextPath);

      if (deployed) {
        return true;
      } else {
        LockSupport.parkNanos(JOIN_CYCLE_NANOS);
      }
    } while (Instant.now().isBefore(waitEnd));

    Logging.logInfo("Timeout waiting for webapp: " + webAppType, LOGGER);

    return false;
  }

  /**
   * Returns null when no web server is configured for the web app; callers decide whether that
   * counts as success or failure.
   */
  private WebServerHandler getWebServerHandler(final WebAppType webAppType) {
    final String configuredWebServer = _webServerManager.getConfiguredWebServer(webAppType);
    return null == configuredWebServer ? null : _webServerManager.getWebServerHandler(null, configuredWebServer);
  }
}
