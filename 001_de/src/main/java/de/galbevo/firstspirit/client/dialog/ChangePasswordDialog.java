/*
 * A modal dialog lets the user type a new password twice and, when both entries match, stores it
 * on the given user through the admin service's user storage. The constructor builds the whole
 * window, lays it out, centers it and shows it. For LDAP users it shows an info message and
 * returns before any of that, so the caller gets back an empty, unshown dialog. The OK action
 * wraps the update in a privileged-access bracket, and Enter and Escape are routed to the OK and
 * Cancel buttons.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * ChangePasswordDialog
 */
public class ChangePasswordDialog extends SelfDisposingDialog {

  public ChangePasswordDialog(Frame owner, final AdminService adminService, final User user) {
    super(owner);

    final ExtendedResourceBundle resourceBundle = CMSResourceBundle.getResourceBundle();

    // LDAP users skip everything below, including setModal and setVisible, because the early
    // return leaves the constructor right after the info dialog.
    if(user.isLDAPUser()) {
      CMSDialog.showInfoDialog(this,
                               resourceBundle.getString("de.galbevo.firstspirit.client_InformationMsg" ),
                               resourceBundle.getString("de.galbevo.firstspirit.client_ChangePasswordNotPossibleForLDAP"));
      return;
    }

    setModal(true);
    setResizable(true);

    setTitle(resourceBundle.getString("de.galbevo.firstspirit.client_PassChangeMsg"));

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();

    BgrdPanel inner = new BgrdPanel(gbl);
    getContentPane().add(inner, BorderLayout.CENTER);

    JLabel passlab = new JLabel( resourceBundle.getString("de.galbevo.firstspirit.client_NewPasswordMsg") );
    passlab.setBorder( new EmptyBorder(0, 0, 0, 10) );
    JLabel passlab2 = new JLabel( resourceBundle.getString("de.galbevo.firstspirit.client_RepeatPasswordMsg") );
    passlab2.setBorder( new EmptyBorder(0, 0, 0, 10) );
    final JPasswordField password = new JPasswordField(20);
    final JPasswordField password2 = new JPasswordField(20);
    final JLabel piclab = new JLabel(IconLibrary.TabSpiritIcon);
    piclab.setBorder( new EmptyBorder(0, 10, 0, 20) );

    final JButton start = new FsButton(new AbstractAction(resourceBundle.getString( "global_OK" )) {
      public void actionPerformed(ActionEvent e) {
        // getPassword returns char arrays, so both are turned into Strings here to compare their
        // contents with equals.
        String pass1 = new String(password.getPassword());
        String pass2 = new String(password2.getPassword());

        // On a mismatch the dialog stays open, and focus goes back to the first field so the user
        // can retype.
        if( !pass1.equals( pass2 ) ) {
          CMSDialog.showErrorDialog(ChangePasswordDialog.this, resourceBundle.getString("de.galbevo.firstspirit.client_ValidatePasswordMsg"));

          password.requestFocus();
        } else {
          try {
            // The user is cast to PublicAccess. If the cast fails, the ClassCastException lands in
            // the catch below and is reported like any other failure.
            PublicAccess access = (PublicAccess) user;
            access.requestPrivilegedAccess();
            // The inner finally returns privileged access whether setLoginPassword or setUser
            // throws. Any exception then still reaches the outer catch.
            try {
              user.setLoginPassword(pass1);
              adminService.getUserStorage().setUser(user);
            } finally {
              access.returnPrivilegedAccess();
            }
    
            CMSDialog.showInfoDialog(ChangePasswordDialog.this,
                                     resourceBundle.getString("de.galbevo.firstspirit.client_ChangePasswordFinishedMsg"));
            // The dialog is hidden only after a successful save, so after an error it remains open
            // for another try.
            setVisible( false );
          } catch( final Exception ex ) {
            // Every failure is logged, then shown in an HTML error dialog whose red paragraph
            // contains the exception's text.
            Logging.logError( "Error changing user password - " + ex, ex, ChangePasswordDialog.class);
            CMSDialog.showErrorDialog(ChangePasswordDialog.this,
                                      "<html>" +
                                        resourceBundle.getString("de.galbevo.firstspirit.client_ChangePasswordErrorMsg") +
                                        "<br>" +
                                        resourceBundle.getString("de.galbevo.firstspirit.client_ErrorHTMLMsg") +
                                        "<p><font color=\"red\">" + ex + "</font></p></html>");
          }
        }
      }
    });

    final JButton exit = new FsButton(new AbstractAction(resourceBundle.getString( "global_Cancel" )) {
      public void actionPerformed(ActionEvent e) {
        setVisible( false );
      }
    });

    start.setOpaque(false);
    exit.setOpaque(false);

    final JPanel buttons = new JPanel();
    buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
    buttons.add(start);
    buttons.add(Box.createRigidArea(new Dimension(20, 0)));
    buttons.add(exit);
    buttons.setOpaque(false);

    // Grid plan: rows 0 and 5 are 7-pixel spacers spanning four columns. Rows 1 and 2 hold the
    // labels in column 0 and the fields in column 1, with the icon in column 2 spanning both rows.
    // Row 3 is a 20-pixel spacer, and row 4 holds the buttons across three columns.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 4;
    gbc.gridheight = 1;

    Component comp = Box.createRigidArea(new Dimension(0, 7));
    gbl.setConstraints(comp, gbc);
    inner.add(comp);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0.2;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints(passlab, gbc);
    inner.add( passlab );

    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    // The same constraints object is reused, so fill, anchor and weights carry over to later cells
    // unless reset. For example, piclab inherits HORIZONTAL fill and the NORTH anchor set here.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTH;
    gbl.setConstraints(password, gbc);
    inner.add( password );

    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 2;
    gbc.weightx = 0.5;
    gbl.setConstraints(piclab, gbc);
    inner.add(piclab);

    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0.2;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints(passlab2, gbc );
    inner.add( passlab2 );

    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTH;
    gbl.setConstraints(password2, gbc);
    inner.add(password2);
    gbc.gridx = 0;
    gbc.gridy = 3;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.NORTH;

    Component rigid = Box.createRigidArea(new Dimension(20, 20));
    gbl.setConstraints(rigid, gbc);
    inner.add( rigid );

    gbc.gridx = 0;
    gbc.gridy = 4;
    gbc.gridwidth = 3;
    gbc.gridheight = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.SOUTH;
    gbl.setConstraints(buttons, gbc);
    inner.add( buttons );

    gbc.gridx = 0;
    gbc.gridy = 5;
    gbc.gridwidth = 4;
    gbc.gridheight = 1;
    Component comp2 = Box.createRigidArea(new Dimension(0, 7));
    gbl.setConstraints(comp2, gbc);
    inner.add(comp2);

    pack();

    // The window is centered using its packed size. For example, a 1920x1080 screen and a 400x200
    // dialog give a location of (760, 440).
    Dimension orgDim = getPreferredSize();

    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((dim.width - orgDim.width) / 2, (dim.height - orgDim.height) / 2);

    // Enter presses Cancel when the Cancel button has focus and OK in every other case, so the key
    // follows the focused button.
    ActionListener startA = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (exit.hasFocus()) { exit.doClick(); }
        else { start.doClick(); }
      }
    };

    ActionListener exitA = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exit.doClick();
      }
    };

    // Using WHEN_IN_FOCUSED_WINDOW makes Enter and Escape work from any component, including the
    // password fields.
    getRootPane().registerKeyboardAction(startA, KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(exitA, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Because the dialog is modal, this call blocks the constructor until OK succeeds or Cancel
    // hides the window.
    setVisible( true );
  }

}
