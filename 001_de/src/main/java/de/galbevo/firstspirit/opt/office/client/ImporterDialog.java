package de.galbevo.firstspirit.opt.office.client;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Lets the user choose the transformation rule set of an office import. The rule sets are listed
 * by name; the description of the selected one is shown below the list. A modal dialog is shown
 * by the constructor, so the choice can be read right after.
 */
class ImporterDialog extends JDialog
{
  private static final long serialVersionUID = 1L;

  private final JList<String> _list;
  /**
   * Starts true, so closing the window other than by OK or a double-click counts as cancelled.
   */
  private boolean _canceled = true;

  /**
   * @param owner the owner window
   * @param broker the broker, for the texts
   * @param modal whether the dialog blocks until the user has chosen
   * @param cancelable whether the dialog offers to cancel the import
   * @param rulesets the names of the rule sets with their descriptions
   */
  ImporterDialog(final Frame owner, final SpecialistsBroker broker, final boolean modal, final boolean cancelable, final Map<String, String> rulesets)
  {
    super(owner, broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_Import"), modal);
    final List<String> names = new ArrayList<String>(rulesets.keySet());
    // Case-insensitive, so "apple" comes before "Banana"; by character code it would come after.
    Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
    _list = new JList<String>(names.toArray(new String[names.size()]));
    _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    if (!names.isEmpty())
    {
      // Preselecting the first entry lets OK confirm without a click. With no rule sets nothing is
      // selected and getSelection returns null.
      _list.setSelectedIndex(0);
    }
    // A single space keeps the label's height when there is no description.
    final JLabel description = new JLabel(" ");
    _list.addListSelectionListener(e -> {
      final String value = _list.getSelectedValue() != null ? rulesets.get(_list.getSelectedValue()) : null;
      description.setText(value == null || value.isEmpty() ? " " : value);
    });
    _list.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(final MouseEvent e)
      {
        // Double-click confirms only when an entry is selected.
        if (e.getClickCount() == 2 && _list.getSelectedValue() != null)
        {
          close(false);
        }
      }
    });

    final JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
    ok.addActionListener(e -> close(false));
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    if (cancelable)
    {
      final JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
      cancel.addActionListener(e -> close(true));
      buttons.add(cancel);
    }
    // Without a cancel button the window frame cannot close the dialog either, so the user has to
    // confirm a choice.
    setDefaultCloseOperation(cancelable ? WindowConstants.DISPOSE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);

    final JPanel content = new JPanel(new BorderLayout(5, 5));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(new JScrollPane(_list), BorderLayout.CENTER);
    final JPanel south = new JPanel(new BorderLayout());
    south.add(description, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);
    content.add(south, BorderLayout.SOUTH);
    setContentPane(content);
    getRootPane().setDefaultButton(ok);
    setSize(360, 300);
    setLocationRelativeTo(owner);
    // Blocks here when modal, so the choice can be read right after construction. A non-modal
    // dialog returns at once with _canceled still true.
    setVisible(true);
  }

  private void close(final boolean canceled)
  {
    _canceled = canceled;
    dispose();
  }

  /**
   * @return whether the dialog was closed without a choice
   */
  boolean isSelectionCanceled()
  {
    return _canceled;
  }

  /**
   * @return the name of the chosen rule set, {@code null} if the choice was cancelled
   */
  String getSelection()
  {
    // Also null when OK was pressed on an empty list.
    return _canceled ? null : _list.getSelectedValue();
  }
}
