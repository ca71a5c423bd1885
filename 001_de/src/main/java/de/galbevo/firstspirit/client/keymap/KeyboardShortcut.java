package de.galbevo.firstspirit.client.keymap;

import java.awt.AWTKeyStroke;
import java.awt.event.KeyEvent;

/**
 * This class represents keyStroke information, which are needed to create and handle a keyStroke inside FirstSpirit.
 */
public class KeyboardShortcut extends ShortcutImpl {

    private final AWTKeyStroke _keystroke;

    /**
     * Creates a new empty keyStroke info object.
     */
    public KeyboardShortcut() {
        // Key code 0 yields a null keystroke, so this shortcut reports itself empty.
        this(0, 0, 0);
    }

    /**
     * Creates keyStroke out of given values.
     *
     * @param keyCode       keyCode
     * @param modifiers     modifier
     * @param keyEventType  see {@link java.awt.AWTKeyStroke#getKeyEventType()}
     */
    public KeyboardShortcut(final int keyCode, final int modifiers, final int keyEventType) {
        _keycode = keyCode;
        // The stored modifiers go through mapOldModifiers, but the keystroke below is built from
        // the raw value passed in.
        _modifiers = mapOldModifiers(modifiers);
        _keyEventType = keyEventType;
        // A key code of 0 means no keystroke. Any event type other than KEY_RELEASED is built as a
        // pressed stroke, so KEY_TYPED becomes pressed as well.
        _keystroke = (keyCode == 0) ? null : AWTKeyStroke.getAWTKeyStroke(keyCode, modifiers, (keyEventType == KeyEvent.KEY_RELEASED));
    }

    /**
     * Creates keyStrokeInfo out of given swing keystroke.
     *
     * @param keystroke swing keystroke
     */
    public KeyboardShortcut(final AWTKeyStroke keystroke) {
        _keystroke = keystroke;
        _modifiers = (keystroke == null) ? 0 : mapOldModifiers(keystroke.getModifiers());
        _keycode = (keystroke == null) ? 0 : keystroke.getKeyCode();
        // A null keystroke is recorded as KEY_RELEASED with key code 0, so isEmpty still holds.
        _keyEventType = (keystroke == null) ? KeyEvent.KEY_RELEASED : keystroke.getKeyEventType();
    }

    public AWTKeyStroke getKeystroke() {
        return _keystroke;
    }

    @Override
    public boolean isKeyboardShortcut() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Empty means the key code is zero or negative, which includes both no-argument and
        // null-keystroke construction.
        return _keycode < 1;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("KeyboardShortcut");
        sb.append("{_modifiers=").append(_modifiers);
        sb.append(", _keyEventType=").append(KeymapUtil.getKeyEventTypeString(_keyEventType));
        sb.append(", _keycode=").append(_keycode);
        sb.append('}');
        sb.append(" - ").append(KeymapUtil.getKeystrokeText(getKeystroke()));
        return sb.toString();
    }
}
