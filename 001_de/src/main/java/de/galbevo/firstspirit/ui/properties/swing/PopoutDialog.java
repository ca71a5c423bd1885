/*
 * Shows a given pane in a modal dialog with localized Apply and Cancel buttons. Each call to open
 * builds a new dialog around the same pane. Either button hides the dialog and then calls the
 * matching method of the optional callback.
 */
package de.galbevo.firstspirit.ui.properties.swing;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.ui.common.ActionCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Modal popout dialog showing a given pane together with apply and cancel buttons.
 */
public class PopoutDialog {

  private final Component _reference;
  private final String _title;
  private final JComponent _pane;
  private final SpecialistsBroker _broker;
  /**
   * May stay null; then the buttons only hide the dialog.
   */
  private ActionCallback _callback;

  public PopoutDialog(Component reference, String title, JComponent pane, SpecialistsBroker broker) {
    _reference = reference;
    _title = title;
    _pane = pane;
    _broker = broker;
  }

  public void setActionCallback(ActionCallback callback) {
    _callback = callback;
  }

  public void open() {
    // The owner is the window containing the reference component, and true makes the dialog modal.
    final SelfDisposingDialog dialog = new SelfDisposingDialog(GuiUtil.getWindow(_reference), _title, true);
    dialog.getContentPane().add(_pane, BorderLayout.CENTER);
    final JPanel buttonPanel = new JPanel();
    buttonPanel.setOpaque(false);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

    // The localization specialist is looked up on each open, not in the constructor.
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    final JButton save = new FsButton(localizationAgent.getMessage("global_Apply"));
    save.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        onCommit(dialog);
      }
    });
    buttonPanel.add(save);
    final JButton cancel = new FsButton(localizationAgent.getMessage("global_Cancel"));
    cancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent event) {
        onCancel(dialog);
      }
    });
    buttonPanel.add(cancel);
    dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    dialog.validate();
    dialog.pack();
    GuiUtil.centerWindowOnScreen(dialog);
    // The dialog is modal, so this call blocks until a button hides it.
    dialog.setVisible(true);
  }

  /**
   * The dialog is hidden before the callback runs, so the callback sees it closed.
   */
  private void onCancel(SelfDisposingDialog dialog) {
    dialog.setVisible(false);
    if (_callback != null) {
      _callback.onCancel();
    }
  }

  /**
   * Same order as onCancel: hide first, then notify the callback.
   */
  private void onCommit(SelfDisposingDialog dialog) {
    dialog.setVisible(false);
    if (_callback != null) {
      _callback.onCommit();
    }
  }
}
