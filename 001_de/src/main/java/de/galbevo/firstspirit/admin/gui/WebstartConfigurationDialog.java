/*
 * Wraps a WebstartConfigurationPanel in a dialog with an OK button and shows it as soon as it is
 * constructed. Pressing OK copies the panel's configuration into _config and hides the dialog.
 * Closing the window copies it too, so both ways of leaving keep the edited values.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Dialog for configuration of the webstart client.
 *
 */

public class WebstartConfigurationDialog
extends SelfDisposingDialog
{
  /**
   * Starts as the passed configuration and is replaced by the panel's result on OK or on close.
   */
  private WebstartConfigurationImpl _config;

  public WebstartConfigurationDialog(final Window parent, final WebstartConfigurationImpl configuration)
  {
    super(parent, true);

    _config = configuration;

    initGui(parent);
  }

  private void initGui(Window parent) {
    final WebstartConfigurationPanel configPanel = new WebstartConfigurationPanel(_config);
    this.setTitle(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationDialog_Title"));
    this.addWindowListener(new WindowAdapter(){
      @Override
      public void windowClosing(final WindowEvent e)
      {
        _config = configPanel.getConfiguration();
      }
    });
    setContentPane(new BgrdPanel());
    getContentPane().setLayout(new BorderLayout());
    // JDialog.add forwards to the content pane, so the panel lands in the BgrdPanel set above.
    add(configPanel, BorderLayout.CENTER);

    final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    btnPanel.setOpaque(false);

    final JButton btnOk = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_OK"));
    btnOk.setOpaque(false);
    btnOk.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        _config = configPanel.getConfiguration();
        setVisible(false);
      }
    });
    btnPanel.add(btnOk);

    add(btnPanel, BorderLayout.SOUTH);

    pack();
    GuiUtil.centerWindow(this, parent);
    // Shown last, after pack and centering, so the dialog appears at its final size and position.
    setVisible(true);
  }

}
