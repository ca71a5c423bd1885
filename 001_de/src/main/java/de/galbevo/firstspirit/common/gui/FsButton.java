package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.MnemonicButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Standard button for use in the FirstSpirit client Ui.
 *
 */
public class FsButton extends MnemonicButton {

    public FsButton() {
        super();
    }

    public FsButton(final String text) {
        super(text);
        setName(text);
    }

    public FsButton(final Action a) {
        super(a);
        final Object name = a.getValue(Action.NAME);
        if (name instanceof String) {
            setName((String) name);
        }
    }

    public FsButton(final Icon icon) {
        super(icon);
    }

    public FsButton(final String text, final Icon icon) {
        super(text, icon);
        setName(text);
    }

    @Override
    public Dimension getMaximumSize() {
        // The button never grows beyond its preferred size in layouts.
        return super.getPreferredSize();
    }

    /**
     * We support middle mouse button to fire an action command consisting of the string "MiddleMouseButtonPressed".
     */
    public void installMiddleMouseClick() {
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (SwingUtilities.isMiddleMouseButton(e)) {
                    // Only the ALT bit of the click modifiers is kept on the synthetic event.
                    fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "MiddleMouseButtonPressed", System.currentTimeMillis(), e.getModifiers() & InputEvent.ALT_MASK));
                } else {
                    super.mouseClicked(e);
                }
                // The click is consumed whichever button was used.
                e.consume();
            }
        });
    }

    /**
     * Overwritten to allow firing actions for action commands consisting of the string "MiddleMouseButtonPressed".
     * All other actions are passed to super, except those with exactly the modifiers ALT and BUTTON1.
     */
    @Override
    protected void fireActionPerformed(final ActionEvent event) {
        if ("MiddleMouseButtonPressed".equals(event.getActionCommand())) {
            super.fireActionPerformed(event);
        } else if (event.getModifiers() != (InputEvent.ALT_MASK | InputEvent.BUTTON1_MASK)) {
            super.fireActionPerformed(event);
        }
    }
}
