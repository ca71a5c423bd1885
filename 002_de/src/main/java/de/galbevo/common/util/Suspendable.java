package de.galbevo.common.util;

/**
 * {@code Suspendable} allows for implementors to react to the suspension or resumption of the current thread. This
 * facility is used to signal to a currently running thread that it may be long lived or not be able to continue
 * processing at any given point. It is advisable for implementors to ensure forward progress of the application even
 * upon the occurrence of all defined suspension callbacks.
 */
public interface Suspendable {
  /**
   * Indicates that the current thread will not be able to do work for an unknown amount of time<br> Implementations
   * should do whatever is nessecary to ensure forward progress even if all suspend callbacks are invoked.
   */
  void onSuspend();

  /**
   * Indicates that the current thread is ready to resume working.<br> Implementations are free to restore changes made
   * in {@link #onSuspend}.
   */
  void onResume();

}
