package de.galbevo.firstspirit.client.keymap;

import de.galbevo.firstspirit.client.action.ActionManager;

import javax.swing.KeyStroke;

import org.junit.Test;

/** Binding shortcuts in a {@link KeymapImpl}. */
public class KeymapImplTest {

  @Test(expected = DuplicateShortcutException.class)
  public void shortcutOfAnotherGlobalActionIsAConflict() {
    final KeymapImpl keymap = new KeymapImpl();
    final KeyStroke keyStroke = KeyStroke.getKeyStroke("ctrl K");
    keymap.createAndBindAction("first", Object.class, keyStroke, ActionManager.ActionScope.GLOBAL.name());
    // Binding the same keystroke to a second global action must throw, not replace the first
    // binding.
    keymap.createAndBindAction("second", Object.class, keyStroke, ActionManager.ActionScope.GLOBAL.name());
  }
}
