/*
 * Fans one view-construction signal out to many listeners, later on the Swing event thread.
 */
package de.galbevo.firstspirit.ui.views.swing;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

public class ViewListenerMediator implements ViewListener {

  private CopyOnWriteArrayList<ViewListener> _listeners;

  public ViewListenerMediator() {
    _listeners = new CopyOnWriteArrayList<ViewListener>();
  }

  public void add(final ViewListener listener) {
    // Adding a listener that is already registered does nothing.
    _listeners.addIfAbsent(listener);
  }

  public void remove(final ViewListener listener) {
    _listeners.remove(listener);
  }

  @Override
  public void onViewConstruction() {
    // Listeners run asynchronously on the event thread and see the list as it is when the task
    // runs.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        for (ViewListener listener : _listeners) {
          listener.onViewConstruction();
        }
      }
    });
  }
}
