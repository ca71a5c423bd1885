package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A dialog which shows a panel with <i>Cancel</i>/<i>Apply</i> buttons.
 * <p/>
 * The dialog uses an {@link de.galbevo.common.gui.SelfDisposingDialog}.
 */
public class ConfirmCancelDialog {
    private final SpecialistsBroker _broker;
    private final Window _window;
    private JButton _confirm;
    /**
     * Stays false unless the confirm button closed the dialog; window closing or Cancel leave it
     * false.
     */
    private boolean _confirmed;
    private String _confirmText;
    /**
     * Also keeps the confirm button always enabled; see setApplyEnabled.
     */
    private boolean _confirmOnly;
    private boolean _enableApply;

    /**
     * Constructor.
     *
     * @param reference The reference {@link JComponent} used to resolve the owner {@link Window}.
     * @param broker    The specialists broker to obtain specialists.
     */
    public ConfirmCancelDialog(final JComponent reference, final SpecialistsBroker broker) {
        this(GuiUtil.getOwnerFrame(reference), broker);
    }

    /**
     * Constructor
     *
     * @param window The owner {@link Window}.
     * @param broker The specialists broker to obtain specialists.
     */
    public ConfirmCancelDialog(final Window window, final SpecialistsBroker broker) {
        _window = window;
        _broker = broker;

        // Apply starts enabled until setApplyEnabled(false) is called.
        _enableApply = true;
    }

    /**
     * Sets whether the <i>Cancel</i> button shall be hidden.
     *
     * @param confirmOnly {@code true} hides the <i>Cancel</i> button, {@code false} shows it.
     */
    public void setConfirmOnly(boolean confirmOnly) {
        // Read only in open, so it must be set before opening.
        _confirmOnly = confirmOnly;
    }

    /**
     * Opens the dialog and shows the {@link JPanel} given.
     *
     * @param title The title of the dialog.
     * @param panel The panel to show in the dialog.
     */
    public void open(final String title, final JPanel panel) {
        _confirmed = false;
        // Modal, so setVisible below blocks until the dialog is hidden, and isConfirmed can then
        // be read.
        final SelfDisposingDialog dialog = new SelfDisposingDialog(_window, title, true);

        dialog.getContentPane().add(panel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

        // Throws if the broker has no LocalizationAgent.
        final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

        final String confirmText;
        if (_confirmText == null) {
            confirmText = localizationAgent.getMessage("global_Apply");
        } else {
            confirmText = _confirmText;
        }

        // A new button is created on each open, so setApplyEnabled affects only the last opened
        // dialog.
        _confirm = new FsButton(confirmText);
        final ActionListener applyAction = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onConfirm(dialog);
            }
        };
        _confirm.addActionListener(applyAction);
        buttonPanel.add(_confirm);
        // Enter confirms from anywhere in the window; onConfirm still ignores it while the button
        // is disabled.
        panel.registerKeyboardAction(applyAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        if (!_confirmOnly) {
            final JButton cancel = new FsButton(localizationAgent.getMessage("global_Cancel"));
            final ActionListener cancelAction = new ActionListener() {
                public void actionPerformed(final ActionEvent event) {
                    onCancel(dialog);
                }
            };
            cancel.addActionListener(cancelAction);
            buttonPanel.add(cancel);
            // Escape cancels only when a Cancel button exists, so a confirm-only dialog ignores
            // Escape.
            panel.registerKeyboardAction(cancelAction,
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Applies any enable state set before open, now that the button exists.
        setApplyEnabled(_enableApply);

        dialog.validate();
        dialog.pack();

        GuiUtil.centerWindowOnScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Determines whether the <i>Apply</i> button is enabled.
     *
     * @param enable {@code true} enables the button, {@code false} disables the button.
     */
    public void setApplyEnabled(boolean enable) {
        _enableApply = enable;
        if (_confirm != null) {
            // In confirm-only mode the button stays enabled, since it is the only way to close the
            // dialog.
            _confirm.setEnabled(_confirmOnly || enable);
        }
    }

    /**
     * Sets the confirm text of the confirm button.
     *
     * @param confirmText The text to display.
     */
    public void setConfirmText(String confirmText) {
        _confirmText = confirmText;
    }

    /**
     * Called by the cancel button.
     *
     * @param dialog The own dialog.
     */
    private void onCancel(final SelfDisposingDialog dialog) {
        _confirmed = false;
        dialog.setVisible(false);
    }

    /**
     * Called by the confirm button.
     *
     * @param dialog The own dialog.
     */
    private void onConfirm(final SelfDisposingDialog dialog) {
        // Checked again because the Enter key action bypasses the disabled button.
        if (_confirm.isEnabled()) {
            _confirmed = true;
            dialog.setVisible(false);
        }
    }

    /**
     * Determines whether the dialog was closed as confirmed.
     *
     * @return {@code true} if the confirm button was used to close the dialog, {@code false} otherwise.
     */
    public boolean isConfirmed() {
        return _confirmed;
    }

    /**
     * Raises a "click" on the confirm button.
     */
    public void apply() {
        // Throws NullPointerException if called before open, because the button is created there.
        if (_confirm.isEnabled()) {
            _confirm.doClick();
        }
    }
}
