/*
 * Hands out stores by asking the user service, and uses the non-release version when no release
 * flag is given.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;

public class StoreAgentImpl implements StoreAgent
{
  private final UserService _userService;

  /**
   * Constructor
   *
   * @param userService the user service
   */
  public StoreAgentImpl(UserService userService)
  {
    _userService = userService;
  }

  @Override
  public Store getStore(Store.Type type)
  {
    // Passing false selects the non-release store, so this call equals getStore(type, false).
    return _userService.getStore(type, false);
  }

  @Override
  public Store getStore(Store.Type type, boolean release)
  {
    return _userService.getStore(type, release);
  }
}
