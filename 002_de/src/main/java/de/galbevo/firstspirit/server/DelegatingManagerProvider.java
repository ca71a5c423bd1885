package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.common.TsFeatures;

/**
 * A special {@link ManagerProvider} implementation that uses a delegate {@link ManagerProvider}.
 */
public interface DelegatingManagerProvider extends ManagerProvider
{
  /**
   * Returns the delegate {@link ManagerProvider} which is used internally.<br>
   * If there is no delegate specified, the {@link #getManagerProvider()} must return {@code this}.
   */
  ManagerProvider getManagerProvider();



  public static class Util
  {
    /**
     * Traverses and resolves the delegation chain of specified {@link ManagerProvider} instance and
     * returns the root {@link ManagerProvider} instance.<br>
     * If an incorrect delegate implementation is detected, the returned instance may not be a root instance.
     *
     * @param managerProvider the {@link ManagerProvider} instance to start from.
     * @return the resolved root {@link ManagerProvider} instance.
     */
    public static ManagerProvider getRootManagerProvider(ManagerProvider managerProvider)
    {
      // With this feature disabled, the provider is returned as given and no chain is resolved.
      if (TsFeatures.TS_209170.isDisabled())
      {
        return managerProvider;
      }

      while (managerProvider instanceof DelegatingManagerProvider)
      {
        ManagerProvider parent = ((DelegatingManagerProvider)managerProvider).getManagerProvider();
        // check if the returned provider is the root one to avoid an implementation error
        if (parent == managerProvider)
        {
          break;
        }
        managerProvider = parent;
      }

      return managerProvider;
    }
  }
}
