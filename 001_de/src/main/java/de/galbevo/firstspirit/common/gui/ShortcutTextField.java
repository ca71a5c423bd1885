package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.client.keymap.KeymapUtil;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * A text field that records a keyboard shortcut instead of text: a pressed key (with its
 * modifiers) becomes the shortcut, which is shown in its display form.
 */
public class ShortcutTextField extends FsTextField
{
  private static final long serialVersionUID = 0L;

  private KeyStroke _keyStroke;

  public ShortcutTextField()
  {
    super(false);
    // the keys are handled in processKeyEvent, including Tab
    enableEvents(AWTEvent.KEY_EVENT_MASK);
    // Otherwise Tab and Shift+Tab would move the focus instead of becoming a shortcut.
    setFocusTraversalKeysEnabled(false);
  }

  /**
   * Sets the shortcut shown in the field.
   *
   * @param keyStroke the shortcut, may be {@code null}
   */
  public void setKeyStroke(final KeyStroke keyStroke)
  {
    _keyStroke = keyStroke;
    // A null shortcut shows an empty field.
    setText(keyStroke != null ? KeymapUtil.getKeystrokeDisplayText(keyStroke) : "");
  }

  public KeyStroke getKeyStroke()
  {
    return _keyStroke;
  }

  /**
   * Takes a key event (e.g. forwarded from another component of the dialog): a pressed key
   * that is not a bare modifier becomes the shortcut.
   *
   * @param event the key event
   */
  public void updateKeyEvent(final KeyEvent event)
  {
    // Only KEY_PRESSED counts. A bare modifier is ignored, so holding Ctrl while going for Ctrl+S
    // does not record Ctrl alone.
    if (event.getID() == KeyEvent.KEY_PRESSED && !isModifierKey(event.getKeyCode())
        && event.getKeyCode() != KeyEvent.VK_UNDEFINED)
    {
      // For a KEY_PRESSED event this is the key code together with the modifiers held.
      setKeyStroke(KeyStroke.getKeyStrokeForEvent(event));
    }
  }

  /**
   * Marks the shortcut as valid or invalid (see {@link #markInvalid(boolean)}).
   *
   * @param valid whether the shortcut is valid
   */
  public void markValid(final boolean valid)
  {
    markInvalid(!valid);
  }

  @Override
  protected void processKeyEvent(final KeyEvent event)
  {
    // When not editable the event is still consumed, so the field stays unchanged.
    if (isEditable())
    {
      updateKeyEvent(event);
    }
    // the text must not be typed by hand
    event.consume();
  }

  /**
   * Shift, Ctrl, Alt, Meta and AltGr are never recorded as a shortcut on their own.
   */
  private static boolean isModifierKey(final int keyCode)
  {
    return keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT
        || keyCode == KeyEvent.VK_META || keyCode == KeyEvent.VK_ALT_GRAPH;
  }
}
