/*
 * Provides a JDialog that disposes itself once it goes from visible to hidden. The constructors
 * forward to JDialog, and the Window-based ones turn a boolean modal flag into a modality type.
 * dialogInit, which JDialog's constructors call, sets dispose-on-close and registers keymap client
 * actions on the root pane. setVisible compares the old and new visibility and calls dispose,
 * which passes the real JDialog dispose to EventDispatchThreadHelper.invokeLater.
 */
package de.galbevo.common.gui;

import de.galbevo.common.LookUp;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Ein Dialog, der sich selbst disposed, sobald er nach dem Anzeigen
 * wieder unsichtbar gemacht wird.
 */
public class SelfDisposingDialog extends JDialog {
    protected static enum Type {;}

    public SelfDisposingDialog() {
        // The cast selects the Window/boolean constructor, giving a dialog with no owner that is
        // modeless.
        this((Window) null, false);
    }

    @Deprecated
    public SelfDisposingDialog(Frame parent, String title) {
        super(parent, title);
    }

    @Deprecated
    public SelfDisposingDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
    }

    @Deprecated
    public SelfDisposingDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
    }

    public SelfDisposingDialog(Window owner) {
        super(owner);
    }

    public SelfDisposingDialog(Window owner, boolean modal) {
        // true maps to Dialog.DEFAULT_MODALITY_TYPE and false to MODELESS; the title variants
        // below use the same mapping.
        super(owner, (modal ? Dialog.DEFAULT_MODALITY_TYPE : ModalityType.MODELESS));
    }

    public SelfDisposingDialog(Window owner, String title) {
        super(owner, title);
    }

    public SelfDisposingDialog(Window owner, String title, boolean modal) {
        super(owner, title, (modal ? Dialog.DEFAULT_MODALITY_TYPE : ModalityType.MODELESS));
    }

    public SelfDisposingDialog(Window owner, String title, boolean modal, GraphicsConfiguration graphicsConfiguration) {
        super(owner, title, (modal ? Dialog.DEFAULT_MODALITY_TYPE : ModalityType.MODELESS), graphicsConfiguration);
    }

    @Deprecated
    public SelfDisposingDialog(Dialog parent, String title) {
        super(parent, title);
    }

    @Deprecated
    public SelfDisposingDialog(Dialog parent, String title, boolean modal) {
        super(parent, title, modal);
    }

    @Deprecated
    public SelfDisposingDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
    }

    @Deprecated
    public static SelfDisposingDialog create(final Window parent) {
        return new SelfDisposingDialog(parent);
    }

    @Deprecated
    public static SelfDisposingDialog create(final Window parent, boolean modal) {
        return new SelfDisposingDialog(parent, modal);
    }

    @Deprecated
    public static SelfDisposingDialog create(final Window parent, boolean modal, final GraphicsConfiguration gc) {
        // The title is passed as an empty string, so this uses the four-argument Window
        // constructor.
        return new SelfDisposingDialog(parent, "", modal, gc);
    }

    /** {@inheritDoc} */
    @Override
    protected void dialogInit() {
        super.dialogInit();
        // Closing through the window decoration disposes the dialog instead of only hiding it.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        registerKeymapAction();
    }

    /**
     * Registriert die Client-Aktionen der Keymap am Root-Pane.
     */
    private void registerKeymapAction() {
        final KeymapAccessor ka = LookUp.get(KeymapAccessor.class);
        // Actions are registered only when LookUp returns an accessor; with null the dialog gets
        // no keymap client actions.
        if (ka != null) {
            ka.registerClientAction(getRootPane(), "MAXIMIZE_WINDOW");
            ka.registerClientAction(getRootPane(), "CLOSE_WINDOW");
            ka.registerClientAction(getRootPane(), "SHOW_CLIBBOARD_ACTION");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setVisible(final boolean b) {
        // Visibility is read before super.setVisible, so only a change from visible to hidden
        // disposes. For example, setVisible(false) on a dialog that was never shown does not
        // dispose it.
        final boolean isVisible = isVisible();

        super.setVisible(b);

        if (isVisible && !b) {
            dispose();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches JDialog's dispose rather than this override, so
                // the Runnable does not recurse.
                SelfDisposingDialog.super.dispose();
            }
        });
    }

}
