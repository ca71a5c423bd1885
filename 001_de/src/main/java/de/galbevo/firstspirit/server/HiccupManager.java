/*
 * Sets up HiccupMeter from ServerManager properties when the manager starts and stops it when the
 * manager stops. The hiccup.warningLogLimit property is given in seconds and converted to
 * milliseconds, so 5 becomes 5000.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.statistic.HiccupMeter;

import java.util.concurrent.TimeUnit;

/**
 * Starts a hiccup meter at server startup if configured.
 */
public class HiccupManager extends AbstractManager {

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
    final ServerManager serverManager = getManager(ServerManager.class);
    // The measuring thread starts only when hiccup.startThread is true; otherwise just the warning
    // limit is applied.
    if (serverManager.getBooleanProperty("hiccup.startThread")) {
      HiccupMeter.start(
          HiccupMeter.STARTUP_DELAY,
          TimeUnit.SECONDS.toMillis(serverManager.getLongProperty("hiccup.warningLogLimit"))
      );
    } else {
      HiccupMeter.setWarningLogLimit(TimeUnit.SECONDS.toMillis(serverManager.getLongProperty("hiccup.warningLogLimit")));
    }
    // The base class is told the manager started only after the meter has been set up.
    super.startManager();
  }

  @Override
  public void stopManager() {
    HiccupMeter.stop();
    // The meter is stopped before the base stop logic runs.
    super.stopManager();
  }

}
