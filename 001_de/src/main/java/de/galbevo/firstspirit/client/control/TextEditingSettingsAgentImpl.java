/*
 * Holds the line-number setting for the text editor and notifies registered listeners whenever it
 * is set. Listeners are held weakly, so any listener without other strong references can be
 * dropped.
 */
package de.galbevo.firstspirit.client.control;

import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Implementation of the {@link TextEditingSettingsAgent}.
 *
 */
public class TextEditingSettingsAgentImpl implements TextEditingSettingsAgent {
  /**
   * Only the keys matter, and each value is null. The WeakHashMap lets listeners be
   * garbage-collected without an explicit remove method.
   */
  private final WeakHashMap<TextEditingSettingsAgent.Listener, Object> _listeners = new WeakHashMap<TextEditingSettingsAgent.Listener, Object>();
  /**
   * Line numbers are shown until the setting is changed.
   */
  private boolean _showLineNumbers = true;

  @Override
  public boolean getShowLineNumbers() {
    return _showLineNumbers;
  }

  @Override
  public void setShowLineNumbers(boolean showLineNumbers) {
    _showLineNumbers = showLineNumbers;
    // Notifies every listener synchronously on the caller's thread, even when the new value equals
    // the old one.
    notifyShowLineNumbersChanged();
  }

  @Override
  public void addListener(final Listener listener) {
    _listeners.put(listener, null);
    // The first callback is queued on the Swing event thread, so a new listener picks up the
    // current setting after registration.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        listener.onShowLineNumbersChanged();
      }
    });
  }

  private void notifyShowLineNumbersChanged() {
    for (final Listener listener : _listeners.keySet()) {
      listener.onShowLineNumbersChanged();
    }
  }
}
