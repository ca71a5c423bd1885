package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.client.io.ManagerCallerProvider;

/**
 * Extended ManagerCallHandler that is capable of using a {@link de.galbevo.firstspirit.client.io.ManagerCallerProvider}.
 */
public interface ContextManagerCallHandler extends ManagerCallHandler {

  /**
   * Sets the {@link de.galbevo.firstspirit.client.io.ManagerCallerProvider} to be used.
   *
   * @param managerCallerProvider the manager caller provider
   */
  public void setManagerCallerProvider(ManagerCallerProvider managerCallerProvider);

}
