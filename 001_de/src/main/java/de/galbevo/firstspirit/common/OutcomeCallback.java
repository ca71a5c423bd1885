/*
 * Callback that receives a single boolean result once an operation has finished.
 */
package de.galbevo.firstspirit.common;

public interface OutcomeCallback
{
  void onDone(final boolean result);
}
