/*
 * Provides one shared dialog that previews an icon under a title, with a close button. getInstance
 * creates the dialog lazily, showImage fills the static label and packs the dialog to the icon,
 * and closeDialog hides it and drops the icon. kill disposes the dialog and clears both statics,
 * so the next getInstance builds a new one.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class WizardPreviewDlg extends SelfDisposingDialog {
  static WizardPreviewDlg _instance;

  /**
   * Assigned by each construction and cleared by kill.
   */
  static JLabel imageLabel;

  protected WizardPreviewDlg() {
    // The owner is whichever frame is active when the dialog is first created.
    super(GuiUtil.getActiveFrame());
    getContentPane().setLayout(new BorderLayout());

    BgrdPanel imgP = new BgrdPanel(new BorderLayout());

    JPanel btnP = new JPanel(true);
    btnP.setLayout(new FlowLayout(FlowLayout.RIGHT));
    btnP.setOpaque(false);

    JButton closeBtn = new FsButton(LookUp.get(ResourceBundle.class).getString("global_Close"));
    closeBtn.setOpaque(false);
    closeBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeDialog();
      }
    });

    btnP.add(closeBtn);

    imgP.add(BorderLayout.CENTER, imageLabel = new JLabel());
    imageLabel.setHorizontalAlignment(SwingConstants.CENTER);

    imgP.add(BorderLayout.SOUTH, btnP);

    getContentPane().add(BorderLayout.CENTER, imgP);
  }


  public static WizardPreviewDlg getInstance() {
    if (_instance == null) {
      _instance = new WizardPreviewDlg();
    }
    return _instance;
  }


  public void showImage(Icon icon, String title) {
    setTitle(title);
    // The label is sized to the icon before pack so the packed dialog fits the image.
    imageLabel.setSize(icon.getIconWidth(), icon.getIconHeight());
    imageLabel.setIcon(icon);

    pack();

    setVisible(true);
  }

  public void closeDialog() {
    setVisible(false);
    // Drops the reference to the image while the dialog instance is kept for reuse.
    imageLabel.setIcon(null);
  }

  public static void kill() {
    if (_instance != null) {
      _instance.closeDialog();
      _instance.dispose();

      imageLabel = null;
      _instance = null;
    }
  }

}
