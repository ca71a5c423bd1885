package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Callback that receives an {@link IDProvider} and a name before it is shown.
 * If the callback throws an {@link IllegalStateException} the showing is interrupted.
 */
public interface ShowingListener {

  /**
   * Is called before the given store node is shown.<br/>
   * Throwing an {@link IllegalStateException} interrupts the showing process.
   *
   * @param idp  the id provider
   * @param name the name
   * @throws IllegalStateException to interrupt the showing
   */
  void onShowing(final IDProvider idp, final String name) throws IllegalStateException;
}
