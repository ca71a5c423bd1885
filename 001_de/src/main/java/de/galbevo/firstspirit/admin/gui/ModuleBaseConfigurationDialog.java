/*
 * Shows a small modal dialog with one checkbox that sets whether a module, identified by the
 * selected descriptor's name, is trusted by the server's ModuleManager. The class is not itself a
 * window: it builds a SelfDisposingDialog whose owner depends on the parent's type, and it acts as
 * that dialog's action and window listener. The checkbox starts from isModuleTrusted at
 * construction time; OK or Enter writes the checkbox state with setModuleTrusted, while Cancel or
 * Escape only hide the dialog. Closing the window disposes it and returns focus to the parent.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class ModuleBaseConfigurationDialog implements ActionListener, WindowListener {

  private GuiHost _guiHost;

  private JButton _okBtn;
  private JButton _cancelBtn;

  private JCheckBox _grantAllChkb;

  private AbstractDescriptor _selection;

  private final Window _parent;

  private final SelfDisposingDialog _delegateDialog;

  /**
   * A parent that is neither a Dialog nor a Frame, including null, gives a dialog with no owner;
   * the (Frame) null cast selects the Frame constructor overload.
   */
  public ModuleBaseConfigurationDialog(Window parent, GuiHost guiHost, String title, AbstractDescriptor selection) throws HeadlessException {
    super();
    _guiHost = guiHost;
    _selection = selection;
    _parent = parent;
    if (parent instanceof Dialog) {
      _delegateDialog = new SelfDisposingDialog((Dialog) parent, title);
    } else if (parent instanceof Frame) {
      _delegateDialog = new SelfDisposingDialog((Frame) parent, title);
    } else {
      _delegateDialog = new SelfDisposingDialog((Frame) null, title);
    }
    // Builds the whole UI now, so the server is asked for the module's trust state when the object
    // is created, not when it is shown.
    initGui();
  }

  /**
   * Requires the host's connection to be a ServerConnection; any other type makes the cast throw
   * ClassCastException.
   */
  private <T> T getManager(final java.lang.Class<T> mgrIntf) {
    return ((ServerConnection) _guiHost.getConnection()).getManager(mgrIntf);
  }

  public void initGui() {
    // Main Panel
    final JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    _delegateDialog.getContentPane().add(mainPanel);

    // Center panel
    mainPanel.add(initCenterPanel(), BorderLayout.CENTER);

    // Button Panel
    _okBtn = new FsButton(_guiHost.getResourceBundle().getString("global_OK"));
    _okBtn.setOpaque(false);
    _okBtn.setEnabled(true);
    _okBtn.addActionListener(this);
    _okBtn.setDefaultCapable(true);
    _cancelBtn = new FsButton(_guiHost.getResourceBundle().getString("global_Cancel"));
    _cancelBtn.setOpaque(false);
    _cancelBtn.addActionListener(this);
    // With WHEN_IN_FOCUSED_WINDOW, Enter anywhere in the dialog fires this listener with _okBtn as
    // source, so it saves just like clicking OK.
    _okBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    _cancelBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    final JPanel btnPanel = new JPanel();
    btnPanel.setOpaque(false);
    btnPanel.add(_okBtn);
    btnPanel.add(_cancelBtn);
    mainPanel.add(btnPanel, BorderLayout.SOUTH);

    _delegateDialog.addWindowListener(this);

    // The root pane is a separate event source for Escape; actionPerformed handles it by hiding
    // the dialog without saving.
    _delegateDialog.getRootPane().registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    _delegateDialog.setModal(true);
    _delegateDialog.setAlwaysOnTop(true);
    _delegateDialog.setResizable(true);

    // calculate preferredSize
    _delegateDialog.pack();
    // Caps the packed size at 400 by 150; for example a packed size of 520x120 becomes 400x120,
    // while smaller sizes stay as they are.
    final Dimension preferredSize = _delegateDialog.getPreferredSize();
    if (preferredSize.width > 400) {
      preferredSize.width = 400;
    }
    if (preferredSize.height > 150) {
      preferredSize.height = 150;
    }

    _delegateDialog.setSize(preferredSize);

    GuiUtil.centerWindowOnScreen(_delegateDialog);
  }

  public JPanel initCenterPanel() {
    double border = 8.0;
    // Sets up a three-by-three grid with 8-pixel border rows and columns around one preferred-size
    // cell, where the checkbox goes at "1, 1".
    double[][] size = {{border, TableLayout.PREFERRED, border},
        {border, TableLayout.PREFERRED, border}};

    TableLayout tbl = new TableLayout(size);
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(tbl);
    panel.setBorder(BorderFactory.createTitledBorder(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleBaseConfigurationPanel_GrantPermissions")));

    String selectionName = _selection.getName();
    boolean trusted = getManager(ModuleManager.class).isModuleTrusted(selectionName);

    _grantAllChkb = new JCheckBox(_guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleBaseConfigurationPanel_AllPermissions"));
    _grantAllChkb.setSelected(trusted);
    _grantAllChkb.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
      }
    });

    panel.add(_grantAllChkb, "1, 1, 1, 1");

    return panel;
  }

  public void setVisible(boolean visible) {
    _delegateDialog.setVisible(visible);
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Only the OK source writes the trust flag; the other sources just hide the dialog, leaving
    // the server state unchanged.
    if (source.equals(_okBtn)) {
      String selectionName = _selection.getName();
      getManager(ModuleManager.class).setModuleTrusted(selectionName, _grantAllChkb.isSelected());

      _delegateDialog.setVisible(false);
    } else if (source.equals(_cancelBtn)) {
      _delegateDialog.setVisible(false);
    } else if (source.equals(_delegateDialog.getRootPane())) {
      _delegateDialog.setVisible(false);
    }
  }

  public void windowOpened(WindowEvent e) {
  }

  /**
   * Runs only when the window is closed through the window itself, not when a button hides it;
   * after disposing, it brings the parent to the front and removes this listener from the dialog.
   */
  public void windowClosing(WindowEvent e) {
    _delegateDialog.dispose();
    if (_parent != null) {
      _parent.toFront();
      _parent.requestFocusInWindow();
    }
    _delegateDialog.removeWindowListener(ModuleBaseConfigurationDialog.this);
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }
}
