/*
 * Owns a private keymap created at construction and links keymap action ids to the Swing actions
 * that the given ActionManager holds. When a component registers an id, the matching Swing action
 * is bound to that component through its keymap support.
 */
package de.galbevo.firstspirit.client.keymap;

import de.galbevo.firstspirit.client.action.ActionManager;

import javax.swing.JComponent;

/**
 * Keymap manager that registers the swing actions of an ActionManager for keymap actions.
 * @exclude
 */
public class ActionManagerKeymapManager implements KeymapManager {
  private final ActionManager _actionManager;
  private final Keymap _keymap;

  public ActionManagerKeymapManager(final ActionManager actionManager) {
    _actionManager = actionManager;
    _keymap = new KeymapImpl();
  }

  @Override
  public Keymap getKeymap() {
    return _keymap;
  }

  @Override
  public void registerClientAction(final JComponent component, final String actionId) {
    final Action action = _keymap.getAction(actionId);
    // Does nothing when the keymap returns an action whose id is the empty string, or when the
    // ActionManager has no Swing action for the id.
    if (!action.isEmpty()) {
      final javax.swing.Action swingAction = _actionManager.getAction(actionId);
      if (swingAction != null) {
        final KeymapSupport keymapSupport = KeymapSupporter.support(component);
        keymapSupport.registerClientAction(actionId, swingAction);
      }
    }
  }
}
