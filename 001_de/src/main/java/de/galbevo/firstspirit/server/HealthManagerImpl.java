/*
 * Keeps the list of available server builds and tells whether a given version is outdated.
 * checkForUpdate fetches the list from the ServerManager, reusing it for 15 minutes once it
 * exists. When the health.checkAutomatically property is true, an hourly check is scheduled on the
 * ExecutionManager. startManager sets this up, and setCheckAutomatically re-evaluates it after
 * storing the new value. init must run first, since every other method reaches managers through
 * the host it stores.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.BuildInfo;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.HealthManager;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.util.Date;
import java.util.SortedSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HealthManagerImpl implements CMSManager, HealthManager {

  private static final Class<HealthManagerImpl> LOGGER = HealthManagerImpl.class;
  /**
   * Hourly checks, with the first run coming one full interval after scheduling.
   */
  private static final long CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(60);
  private static final long CHECK_MIN_INTERVAL = TimeUnit.MINUTES.toMillis(15);

  private ManagerHost _host;
  private SortedSet<BuildInfo> _updates;
  /**
   * Zero means no check has been attempted yet.
   */
  private long _lastUpdate;
  private ScheduledFuture<?> _future;
  private boolean _started;

  @Override
  public String getName() {
    return "HealthManager";
  }

  @Override
  public void init(ManagerHost host) {
    _host = host;
  }

  @Override
  public void startManager() {
    initScheduledUpdateCheck();
    _started = true;
  }

  @Override
  public void stopManager() {
    _started = false;
  }

  @Override
  public boolean isStarted() {
    return _started;
  }

  @Override
  public Class<?> getManagerInterface() {
    return HealthManager.class;
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return null;
  }

  @Override
  public ManagerCallHandler getServerHandler() {
    return null;
  }

  @Override
  public void setCheckAutomatically(boolean auto) {
    _host.getManager(ServerManager.class)
        .setProperty("health.checkAutomatically", auto);
    initScheduledUpdateCheck();
  }

  @Override
  public boolean isCheckAutomatically() {
    return _host.getManager(ServerManager.class)
        .getBooleanProperty("health.checkAutomatically", false);
  }

  @Override
  public Date getLastUpdateTime() {
    if (_lastUpdate > 0) {
      return new Date(_lastUpdate);
    }
    return null;
  }


  @Override
  public void checkForUpdate() {
    final long now = System.currentTimeMillis();
    // If the last attempt was at 10:00, calls before 10:15 keep the current list. _lastUpdate is
    // set before fetching, so a failed fetch also waits out the interval, but while no list exists
    // each call retries.
    if (_updates == null || _lastUpdate + CHECK_MIN_INTERVAL < now) {
      try {
        _lastUpdate = now;
        _updates = _host.getManager(ServerManager.class).getUpdateBuilds();
      } catch (IOException e) {
        Logging.logError("Checking for updates failed: " + e, e, LOGGER);
      }
    }
  }

  @Override
  public UpdateState getUpdateState(String version) {
    // UNKNOWN is returned before any successful check, for a null version, and, below, for a
    // version string that fromVersionString cannot parse.
    if (_updates == null || version == null) {
      return UpdateState.UNKNOWN;
    }
    final BuildInfo current = BuildInfo.fromVersionString(version);
    if (current != null) {
      for (BuildInfo build : _updates) {
        // Only builds in RELEASE state count, and the first qualifying build ends the search.
        if (current.compareTo(build) < -1 && build.getState() == BuildInfo.State.RELEASE) {
          return UpdateState.UPDATE_AVAILABLE;
        }
      }
      return UpdateState.UP_TO_DATE;
    }
    return UpdateState.UNKNOWN;
  }


  private void initScheduledUpdateCheck() {
    if (isCheckAutomatically()) {
      // This guard keeps repeated calls while enabled from scheduling a second periodic task.
      if (_future == null) {
        final ExecutionManager executionManager = _host.getManager(ExecutionManager.class);
        _future = executionManager.scheduleAtFixedRate(new UpdateChecker(),
            "HealthManager:UpdateChecker",
            CHECK_INTERVAL,
            CHECK_INTERVAL);
      }
    } else if (_future != null) {
      // cancel(false) lets a check that is already running finish.
      _future.cancel(false);
      _future = null;
    }
  }


  private class UpdateChecker implements Runnable {

    @Override
    public void run() {
      checkForUpdate();
    }
  }
}
