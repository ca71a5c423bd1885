package de.galbevo.firstspirit.client.gui.util.specialsign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.KeyStroke;

/**
 * Model to keep track of defined key-strokes.
 */
class StrokesModel {
  /**
   * A map between registered key strokes and their related special sign.
   */
  private final Map<KeyStroke, SpecialSignStroke> _strokes = new HashMap<KeyStroke, SpecialSignStroke>();

  /**
   * All listeners.
   */
  private final Set<Listener> _listeners = new HashSet<Listener>();

  /**
   * Listener for stroke management.
   */
  public interface Listener {
    /**
     * Called when a stroke was successfully registered.
     *
     * @param specialSignStroke the stroke
     */
    void registered(SpecialSignStroke specialSignStroke);

    /**
     * Called when a stroke was successfully unregistered.
     *
     * @param specialSignStroke the stroke
     */
    void unregistered(SpecialSignStroke specialSignStroke);
  }

  /**
   * Register a key stroke to access a special sign. KeyStrokes are unique so to assign a keystroke to another value, a previous one has to
   * be unregistered.
   *
   * @param keyStroke the stroke
   * @param character the special sign
   * @return the stroke
   */
  public SpecialSignStroke register(final KeyStroke keyStroke, final Character character) {
    // The font is always null here. The character is unboxed and widened to an int code.
    final SpecialSignStroke stroke = new SpecialSignStroke(null, character,
            keyStroke);
    // An existing entry for the same key stroke is replaced silently, and listeners get no
    // unregistered call for the replaced stroke.
    _strokes.put(keyStroke, stroke);
    for (final Listener listener : _listeners) {
      listener.registered(stroke);
    }
    return stroke;
  }

  /**
   * Unregister a key stroke.
   *
   * @param specialSignStroke the stroke
   */
  public void unregister(final SpecialSignStroke specialSignStroke) {
    // Lookup is by key stroke only, so unregistering a stroke that was replaced also removes the
    // newer entry.
    if (_strokes.containsKey(specialSignStroke.getKeyStroke())) {
      _strokes.remove(specialSignStroke.getKeyStroke());

      for (final Listener listener : _listeners) {
        // Listeners are told only when something was actually removed, which makes repeated
        // unregister calls harmless.
        listener.unregistered(specialSignStroke);
      }
    }
  }

  /**
   * Check if a keystroke is already registered.
   *
   * @param keyStroke the keystroke
   * @return <code>true</code> if it is already registered
   */
  public boolean isRegistered(final KeyStroke keyStroke) {
    return _strokes.containsKey(keyStroke);
  }

  /**
   * Fetch all strokes currently registered in this model.
   *
   * @return all key strokes
   */
  public List<SpecialSignStroke> get() {
    // This returns a copy, so callers can change the list without affecting the model.
    return new ArrayList<SpecialSignStroke>(_strokes.values());
  }

  /**
   * Register a listener for change in model.
   *
   * @param listener the listener
   */
  public void registerListener(final Listener listener) {
    _listeners.add(listener);
  }
}
