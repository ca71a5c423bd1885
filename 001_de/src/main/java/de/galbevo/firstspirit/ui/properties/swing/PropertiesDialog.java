/*
 * Shows a PropertiesModel in a PropertiesCardView inside a modal dialog. When editable it offers
 * Apply and Cancel; Apply hides the dialog, saves the view's edits and records the commit. When
 * read-only a single OK button just closes it. Callers call open, which blocks until the dialog is
 * hidden, and then read isCommitted.
 */
package de.galbevo.firstspirit.ui.properties.swing;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.swing.card.PropertiesCardView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class PropertiesDialog {

  private final Window _owner;
  private final SpecialistsBroker _broker;
  private final boolean _editable;
  /**
   * Created once with the model already set, and reused by every call to open.
   */
  private final PropertiesCardView _propertiesCardView;

  private final String _title;
  /**
   * Set only by Apply and never reset, so it stays true over later opens.
   */
  private boolean _committed;

  /**
   * @param owner Parent window of this dialog
   * @param model Properties model to display.
   * @param broker SpecialistsBroker
   * @param emptyViewText A text for the empty view if the model has no properties. May be 'null'.
   * @param editable True, if changes should be editable and saved, false if not.
   */
  public PropertiesDialog(Window owner, PropertiesModel model, SpecialistsBroker broker, String emptyViewText, boolean editable) {
    _owner = owner;
    _broker = broker;
    _editable = editable;
    // The title is read once here; later title changes in the model do not reach the dialog.
    _title = model.getTitle();
    _propertiesCardView = new PropertiesCardView(broker, emptyViewText);
    _propertiesCardView.setModel(model);
  }

  public void open() {
    final SelfDisposingDialog dialog = new SelfDisposingDialog(_owner, _title, true);
    dialog.getContentPane().add(_propertiesCardView.getComponent(), BorderLayout.CENTER);
    // The editable flag is pushed to the view on each open, before the buttons are built.
    _propertiesCardView.setEditable(_editable);
    final JPanel buttonPanel = new JPanel();
    buttonPanel.setOpaque(false);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    // The flag decides both the view's editability and which buttons are offered.
    if (_editable) {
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
    } else {
      // OK goes through onCancel, so a read-only dialog never saves and never marks a commit.
      final FsButton ok = new FsButton(localizationAgent.getMessage("global_OK"));
      ok.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onCancel(dialog);
        }
      });
      buttonPanel.add(ok);
    }
    dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    dialog.validate();
    dialog.pack();
    GuiUtil.centerWindowOnScreen(dialog);
    dialog.setVisible(true);
  }

  private void onCommit(SelfDisposingDialog dialog) {
    dialog.setVisible(false);
    // The view is saved only after the dialog is hidden; if save throws, the commit flag stays
    // false.
    _propertiesCardView.save();
    _committed = true;
  }

  private void onCancel(SelfDisposingDialog dialog) {
    dialog.setVisible(false);
  }

  /**
   * Tells whether Apply was ever pressed on this instance.
   */
  public boolean isCommitted() {
    return _committed;
  }
}
