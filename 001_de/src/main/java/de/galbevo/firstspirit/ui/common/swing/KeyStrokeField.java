package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.awt.AWTEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class creates a restricted textfield that is suited to handle
 * keystrokes (like Ctrl + A, Ctrl + F4, Shift + F4, F5)
 *
 */
public class KeyStrokeField extends FsTextField {

    /**
     * Copy-on-write lets listeners add or remove themselves while being notified, without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<SignalListener> _listeners;
    private KeyStroke _keyStroke;

    public KeyStrokeField() {
        super(false);

        _listeners = new CopyOnWriteArrayList<>();

        // Enabling key events makes processKeyEvent run even though key listeners are refused.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
        // With focus traversal keys disabled, Tab and Shift+Tab arrive as key events and can be
        // recorded instead of moving focus.
        setFocusTraversalKeysEnabled(false);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                selectAll();
            }
        });

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                selectAll();
            }
        });

        // Every document change, including those made by setKeyStroke, notifies the listeners.
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onDocumentChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onDocumentChange();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onDocumentChange();
            }
        });
    }

    /**
     * Sets the keystroke for this keystroke field.
     *
     * @param keyStroke The keystroke.
     */
    public void setKeyStroke(final KeyStroke keyStroke) {
        _keyStroke = keyStroke;

        // A null keystroke is passed to KeymapUtil as it is.
        setText(KeymapUtil.getKeystrokeDisplayText(keyStroke));
    }

    /**
     * Returns the recent set keystroke.
     *
     * @return The keystroke.
     */
    public KeyStroke getKeyStroke() {
        return _keyStroke;
    }

    /**
     * Adds a KeystrokeChangeListener to this KeystrokeField
     */
    public void addKeyStrokeChangeListener(final SignalListener listener) {
        // The same listener is registered only once.
        _listeners.addIfAbsent(listener);
    }

    /**
     * Removes a KeystrokeChangeListener from this KeystrokeField
     */
    public void removeKeyStrokeChangeListener(final SignalListener listener) {
        _listeners.remove(listener);
    }

    private void onDocumentChange() {
        for (final SignalListener listener : _listeners) {
            listener.onEvent();
        }
    }

    @Override
    public void addKeyListener(final KeyListener keyListener) {
        // Key listeners are refused so nothing else can react to the keys typed into this field.
        throw new UnsupportedOperationException("Component does not support key listening.");
    }

    /**
     * Handles key events: a key press with a valid key code sets the keystroke, all key events are consumed.
     */
    @Override
    protected void processKeyEvent(final KeyEvent event) {
        // In a non-editable field the event is left unconsumed and is not passed on to the text
        // field.
        if (!isEditable())
            return;

        if (event.getID() == KeyEvent.KEY_PRESSED) {
            final int keyCode = event.getKeyCode();
            if (isValidKeyCode(keyCode)) {
                // The keystroke includes the modifiers that were held, such as Ctrl or Shift.
                final KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
                setKeyStroke(keyStroke);
            }
        }

        // WE JUST WANT TO CONSUME THE EVENT, BECAUSE NO CHANGES ARE ALLOWED TO TYPE BY HAND.
        event.consume();
    }

    private boolean isValidKeyCode(final int keyCode) {
        // The 'a' to 'z' range is key codes 97 to 122, which in KeyEvent are the codes from
        // VK_NUMPAD1 to VK_F11. The Escape key is also accepted.
        return ((keyCode >= 'a') && (keyCode <= 'z')) ||
                ((keyCode >= KeyEvent.VK_A) && (keyCode <= KeyEvent.VK_Z)) || // A-Z
                ((keyCode >= KeyEvent.VK_0) && (keyCode <= KeyEvent.VK_9)) || // 0-9
                ((keyCode >= KeyEvent.VK_F1) && (keyCode <= KeyEvent.VK_F12)) ||
                (keyCode == KeyEvent.VK_ESCAPE);
    }

}
