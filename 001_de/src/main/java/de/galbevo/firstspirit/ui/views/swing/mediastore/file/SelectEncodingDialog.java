/*
 * Modal dialog that lists the supported charset names. When includeBinary is set, a localized "no
 * encoding" entry is placed first. The constructor preselects either that entry or the system
 * encoding. The caller shows the dialog, then checks isConfirmed and reads getSelectedEncoding,
 * which maps the "no encoding" entry to an empty string. setSelectedEncoding does the reverse
 * mapping from null or empty.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.file;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.EncodingUtil;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog to select a charset encoding.
 */
public class SelectEncodingDialog extends SelfDisposingDialog
{
  private final LocalizationAgent _localizationAgent;
  private final JList _list;
  /**
   * Set only by OkAction, so it stays false when the dialog is closed with Cancel, Escape or the
   * window frame.
   */
  private boolean _confirmed;

  public SelectEncodingDialog(final Window owner, final SpecialistsBroker broker, final boolean includeBinary)
  {
    super(owner, true);
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

    setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ChooseEncoding"));

    final ViewPanel panel = GridBag.panel(broker);

    panel.add(new JLabel(_localizationAgent.getMessage("fs.client.dialog_Encoding")), GridBag.forRemainingCells().getConstraints());

    final ListModel model = createListModel(includeBinary);
    _list = new JList(model);
    panel.add(new WheelingScrollPane(_list), GridBag.forRemainingCells().vertical(1.0).fillBoth().getConstraints());

    final JPanel buttons = new JPanel();
    final OkAction okAction = new OkAction();
    final CancelAction cancelAction = new CancelAction();
    buttons.add(new JButton(okAction));
    buttons.add(new JButton(cancelAction));
    panel.add(buttons, GridBag.forRemainingCells().horizontal(0.0).fillNone().anchorToFirstLineEnd().getConstraints());

    add(panel);

    // register keystrokes
    panel.registerKeyboardAction(okAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    panel.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    _list.addListSelectionListener(new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        // Ignores intermediate events while the selection is still adjusting. OK is enabled only
        // while a row is selected, that is, while the index is not -1.
        if(!e.getValueIsAdjusting())
        {
          okAction.setEnabled(_list.getSelectedIndex() != -1);
        }
      }
    });

    // The listener is already registered at this point, so this preselection also enables OK
    // before the dialog is shown.
    if(includeBinary)
    {
      setSelectedEncoding(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UseNoEncoding"));
    }
    else
    {
      setSelectedEncoding(EncodingUtil.getSystemEncoding());
    }

    pack();

    // double the packed width
    setSize(getWidth() * 2, getHeight());
  }

  public boolean isConfirmed()
  {
    return _confirmed;
  }

  public String getSelectedEncoding()
  {
    // The cast holds because the model only ever contains Strings. With no selection this is null,
    // the equals test fails, and null is returned.
    final String encoding = (String)_list.getSelectedValue();
    // The list stores the localized label itself, so it is compared by text and turned into the
    // empty string.
    if(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UseNoEncoding").equals(encoding)) 
    {
      return "";
    }
    return encoding;
  }

  public void setSelectedEncoding(final String selectedEncoding)
  {
    // Null and empty both mean "no encoding" and select the localized entry; scrolling to the
    // selected row is requested.
    if(selectedEncoding == null || selectedEncoding.isEmpty()) 
    {
      _list.setSelectedValue(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UseNoEncoding"), true);
    }
    else
    {
      _list.setSelectedValue(selectedEncoding, true);
    }
  }

  private ListModel createListModel(boolean includeBinary)
  {
    final DefaultListModel model = new DefaultListModel();
    // The "no encoding" entry is added before the charsets, so it appears as the first row.
    if(includeBinary) 
    {
      model.addElement(_localizationAgent.getMessage("de.galbevo.firstspirit.client_UseNoEncoding"));
    }
    for(final String encoding : EncodingUtil.getSupportedEncodings())
    {
      model.addElement(encoding);
    }
    return model;
  }

  private class OkAction extends AbstractAction
  {
    OkAction()
    {
      super(_localizationAgent.getMessage("global_OK"));
      // Starts disabled; the selection listener enables it once a row is chosen.
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Set before dispose, so isConfirmed already returns true when the modal show call returns.
      _confirmed = true;
      setVisible(false);
      dispose();
    }
  }

  private class CancelAction extends AbstractAction
  {
    CancelAction()
    {
      super(_localizationAgent.getMessage("global_Cancel"));
    }

    public void actionPerformed(ActionEvent e)
    {
      setVisible(false);
      dispose();
    }
  }  
}
