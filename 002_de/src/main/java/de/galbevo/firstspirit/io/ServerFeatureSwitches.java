package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.common.FeatureSwitchUpdater;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Initializes the local feature switches from the connected server.
 * Only switches of the server that provided them first are applied.
 */
public enum ServerFeatureSwitches
{
  /**
   * No constants: the enum only serves as a non-instantiable holder for static state.
   */
  ;

  private static final AtomicReference<String> FEATURE_SWITCH_SOURCE = new AtomicReference<>();

  /**
   * Reads current featureSwitches from ServerManager and updates FeatureSwitches with their values,
   * unless they were already taken from a different server.
   *
   * @param context ManagerProvider context
   */
  public static void updateFeatureSwitches(final ManagerProvider context)
  {
    final ServerManager serverManager = context.getManager(ServerManager.class);

    final String source = serverManager.getProperty(ServerManager.PROP_URL);
    final String previous = FEATURE_SWITCH_SOURCE.get();
    // The first server to deliver switches wins; later calls from another URL are ignored for the
    // lifetime of the class. A null URL matches any later source because null is stored again.
    if(previous == null || previous.equals(source))
    {
      // get and set are separate steps, so two concurrent first calls from different servers can
      // both apply their switches.
      FEATURE_SWITCH_SOURCE.set(source);
      FeatureSwitchUpdater.updateFromNames(serverManager.getFeatureSwitches());
    }
  }

}
