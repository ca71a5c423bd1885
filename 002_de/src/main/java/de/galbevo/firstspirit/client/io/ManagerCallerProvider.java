package de.galbevo.firstspirit.client.io;

import de.galbevo.firstspirit.io.ManagerCaller;

import java.util.Optional;

/**
 * Provides the manager caller to use for the current thread, if one is set.
 */
public interface ManagerCallerProvider {

  /**
   * Empty, never null, when no manager caller is set for the current thread.
   */
  Optional<ManagerCaller> getManagerCaller();
}
