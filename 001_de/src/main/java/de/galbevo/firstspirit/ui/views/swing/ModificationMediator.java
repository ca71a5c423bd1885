/*
 * Reports a host's modified flag through the Modifiable interface and forwards change notices to
 * listeners. isModified always asks the host, and each notice from a modification source re-reads
 * the host's flag and signals listeners only on the first notice or when the flag changes. The
 * listeners live in a copy-on-write list, so adding or removing one during notification does not
 * disturb the loop.
 */
package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;

import java.util.concurrent.CopyOnWriteArrayList;

public class ModificationMediator implements Modifiable, MultiSourceModificationListener {

  public interface Host {
    boolean isModified();
  }

  private final Host _host;
  private final CopyOnWriteArrayList<SignalListener> _signalListeners;
  /**
   * Null until the first notice, which makes the first onModification always signal.
   */
  private Boolean _modified;

  public ModificationMediator(final Host host) {
    _host = host;
    _signalListeners = new CopyOnWriteArrayList<SignalListener>();
  }

  public boolean isModified() {
    return _host.isModified();
  }

  public void addModificationListener(final SignalListener listener) {
    // addIfAbsent skips a listener that is already registered, so each listener is signalled once
    // per event.
    _signalListeners.addIfAbsent(listener);
  }

  public void removeModificationListener(final SignalListener listener) {
    _signalListeners.remove(listener);
  }

  public void onModification(final MultiSourceModificationAware source) {
    final boolean modified = isModified();
    // For example, with _modified null the first call signals; a later call with the host still
    // true compares true with true and stays silent.
    final boolean modificationStatusHasChanged = _modified == null || _modified != modified;
    if (modificationStatusHasChanged) {
      onModification(modified);
    }
  }

  /**
   * Called directly, this records the state and always signals, with no check for a change.
   */
  public void onModification(final boolean modified) {
    _modified = modified;
    for (SignalListener signalListener : _signalListeners) {
      signalListener.onEvent();
    }
  }

}
