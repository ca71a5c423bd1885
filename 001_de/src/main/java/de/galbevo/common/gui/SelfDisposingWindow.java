package de.galbevo.common.gui;

import de.galbevo.common.LookUp;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JWindow;
import javax.swing.WindowConstants;

/**
 * Ein Window, das sich selbst disposed, sobald es unsichtbar gemacht wird.
 */
public class SelfDisposingWindow extends JWindow implements WindowConstants {

    /** Enthält die Default-CloseOperation. */
    private int _defaultCloseOperation;

    /**
     * ctor.
     */
    public SelfDisposingWindow() {
        this((Frame) null);
    }

    /**
     * ctor.
     * @param parent {@link Frame} an den dieses {@link Window} gebunden wird.
     */
    public SelfDisposingWindow(final Frame parent) {
        super(parent);
    }

    /**
     * ctor.
     * @param gc {@link GraphicsConfiguration}.
     */
    public SelfDisposingWindow(final GraphicsConfiguration gc) {
        super(gc);
    }

    /**
     * ctor.
     * @param parent {@link Window} an den dieses {@link Window} gebunden wird.
     */
    public SelfDisposingWindow(final Window parent) {
        super(parent);
    }

    /**
     * ctor.
     * @param parent {@link Window} an den dieses {@link Window} gebunden wird.
     * @param gc {@link GraphicsConfiguration}.
     */
    public SelfDisposingWindow(final Window parent, final GraphicsConfiguration gc) {
        super(parent, gc);
    }

    /**
     * Erzeugt einen neuen {@link SelfDisposingWindow}.
     */
    public static SelfDisposingWindow create(final Window parent) {
        return new SelfDisposingWindow(parent);
    }

    /**
     * Erzeugt einen neuen {@link SelfDisposingWindow}.
     */
    public static SelfDisposingWindow create(final Window parent, final GraphicsConfiguration gc) {
        return new SelfDisposingWindow(parent, gc);
    }

    /** {@inheritDoc} */
    @Override
    protected void windowInit() {
        super.windowInit();
        // This stores the value in this class's own field; the window will not act on it unless
        // code reads the field.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        registerKeymapAction();
    }

    /**
     * Setzt die Default-CloseOperation.
     * @param op eine von DO_NOTHING_ON_CLOSE, HIDE_ON_CLOSE oder DISPOSE_ON_CLOSE.
     */
    public void setDefaultCloseOperation(final int op) {
        // Anything other than the three allowed constants is refused before the field or its
        // listeners change.
        if (op != DO_NOTHING_ON_CLOSE && op != HIDE_ON_CLOSE && op != DISPOSE_ON_CLOSE) {
            throw new IllegalArgumentException("defaultCloseOperation must be one of: DO_NOTHING_ON_CLOSE, HIDE_ON_CLOSE, or DISPOSE_ON_CLOSE");
        }

        final int oldValue = _defaultCloseOperation;
        this._defaultCloseOperation = op;
        // Listeners get the old and new value, and no event fires when both are equal.
        firePropertyChange("defaultCloseOperation", oldValue, op);
    }

    /**
     * Liefert die Default-CloseOperation.
     */
    public int getDefaultCloseOperation() {
        return _defaultCloseOperation;
    }

    /**
     * Registriert die Client-Aktionen der Keymap am Root-Pane.
     */
    private void registerKeymapAction() {
        final KeymapAccessor ka = LookUp.get(KeymapAccessor.class);
        if (ka != null) {
            ka.registerClientAction(getRootPane(), "MAXIMIZE_WINDOW");
            ka.registerClientAction(getRootPane(), "CLOSE_WINDOW");
            ka.registerClientAction(getRootPane(), "SHOW_CLIBBOARD_ACTION");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setVisible(final boolean b) {
        // Unlike the dialog, every setVisible(false) disposes the window, even when it was never
        // shown.
        super.setVisible(b);
        if (!b) {
            dispose();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // The real dispose is posted to the event thread, so the window is still valid right after
        // this call.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
            	SelfDisposingWindow.super.dispose();
            }
        });
    }

}
