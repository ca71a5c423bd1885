/*
 * Shows an editing form for one app password: its active flag, description, list of allowed
 * addresses and an optional newly generated random password. The constructor fills a four-row
 * table from the given object. A card panel switches between a generate button and a read-only
 * field that shows the new password. getResult shows the dialog and reads the fields once
 * setVisible(true) has returned. Only when OK was pressed does it write the fields back into the
 * same object. getPassword must be called after getResult; the generated characters are kept in
 * this dialog and are never set on the object.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.crypto.PasswordUtil;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.server.usermanagement.AppPassword;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This dialog allows the user to edit an AppPassword.
 */
public class EditAppPasswordDialog extends SelfDisposingDialog implements ActionListener {

    // --------------------------------------------------------------------------------------------------------------
    // Fields.
    // --------------------------------------------------------------------------------------------------------------

    private final LocalizationAgent _loc;
    /**
     * The caller's object is changed in place and returned by getResult, so the caller sees the
     * edits only after OK.
     */
    private final AppPassword _appPassword;

    private final JCheckBox _activeCb;
    private final JTextField _descriptionTf;
    private final JTextArea _addressesTa;
    private final JTextField _passwordTf;
    private final JButton _okBtn;
    private final JButton _cancelBtn;
    private final JButton _passwordBtn;
    private final JPanel _passwordPanel;
    private final CardLayout _passwordLayout;
    /**
     * Set only by the OK button; it gates both getResult and getPassword, so a cancelled dialog
     * yields null from each.
     */
    private boolean _ok;
    /**
     * Stays null until generateRandomPassword runs; it holds the 16 characters without the spaces
     * used for display.
     */
    private char[] _password;

    // --------------------------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------------------------

    public EditAppPasswordDialog(final Window owner, final LocalizationAgent loc, final AppPassword appPassword, final boolean createNewPassword, final Boolean defaultPasswordEnabled) {
        super(owner, true);

        _loc = loc;
        _appPassword = appPassword;

        setTitle(_loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_EditTitle"));
        setContentPane(new BgrdPanel());

        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();

        final double p = TableLayout.PREFERRED;
        final double f = TableLayout.FILL;
        // Two columns (labels, then a field column that fills) and four rows: active, description,
        // addresses, password; the third row takes the spare height and rows two and three span
        // both columns.
        final TableLayout tl = new TableLayout(new double[]{p, f}, new double[]{p, p, f, p});
        tl.setHGap(10);
        tl.setVGap(8);

        final JPanel center = new JPanel(tl);
        center.setOpaque(false);


        final boolean isDefault = _appPassword.isDefault();

        {
            final JLabel activeLbl = new JLabel(_loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_Active"));
            _activeCb = new JCheckBox();
            // For a default password with a supplied flag, the box shows that flag and is locked,
            // but getResult still writes its state back; for example, FALSE leaves it unchecked
            // and OK calls setActive(false). A null flag falls back to the object's own active
            // state.
            if (isDefault && defaultPasswordEnabled != null) {
                _activeCb.setSelected(defaultPasswordEnabled);
                _activeCb.setEnabled(false);
            } else {
                _activeCb.setSelected(_appPassword.isActive());
            }
            center.add(activeLbl, cb.at(0, 0));
            center.add(_activeCb, cb.at(1, 0));
        }

        {
            final JLabel descLbl = new JLabel(_loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_Description"));
            _descriptionTf = new JTextField(15);
            _descriptionTf.setText(_appPassword.getDescription());
            center.add(descLbl, cb.at(0, 1));
            center.add(_descriptionTf, cb.at(1, 1));
        }

        {
            _addressesTa = new JTextArea(3, 20);
            // Shown joined with ", " here; getResult parses the text back and accepts commas,
            // semicolons and whitespace as separators.
            _addressesTa.setText(StringUtil.implode(_appPassword.getAllowedAddresses(), ", "));
            final WheelingScrollPane scrollPane = new WheelingScrollPane(_addressesTa);
            scrollPane.setBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createTitledBorder(_loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_IPAddresses")),
                            scrollPane.getBorder()));
            center.add(scrollPane, cb.at(0, 2, 1, 2));
        }

        {
            // The card names "button" and "password" must match the strings passed to show in the
            // constructor and in generateRandomPassword.
            _passwordLayout = new CardLayout();
            _passwordPanel = new JPanel(_passwordLayout);
            _passwordPanel.setBorder(BorderFactory.createTitledBorder(_loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_Password")));
            _passwordPanel.setOpaque(false);
            {
                final JPanel passBtnPanel = new JPanel(new BorderLayout());
                passBtnPanel.setOpaque(false);
                {
                    _passwordBtn = new FsButton(_loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_RandomPassTitle"));
                    _passwordBtn.addActionListener(this);
                    // A default password cannot get a new random password through this button.
                    _passwordBtn.setEnabled(!isDefault);
                    final JPanel btnPanel = new JPanel(new FlowLayout());
                    btnPanel.setOpaque(false);
                    btnPanel.add(_passwordBtn);
                    final JLabel passLbl2 = new JLabel(_loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_PasswordCopyReminder1"));
                    passBtnPanel.add(btnPanel, BorderLayout.CENTER);
                    passBtnPanel.add(passLbl2, BorderLayout.SOUTH);
                }
                final JPanel passLblPanel = new JPanel(new BorderLayout());
                passLblPanel.setOpaque(false);
                {
                    _passwordTf = new JTextField(20);
                    // Read-only, so the user can select and copy the password but cannot alter
                    // what getPassword returns.
                    _passwordTf.setEditable(false);
                    _passwordTf.setOpaque(false);
                    _passwordTf.setHorizontalAlignment(JTextField.CENTER);
                    final Font font = _passwordTf.getFont().deriveFont(Font.BOLD);
                    // The bold font is enlarged by 2 points so the grouped password stands out.
                    _passwordTf.setFont(font.deriveFont(font.getSize2D() + 2.0f));
                    _passwordTf.setBorder(BorderFactory.createEmptyBorder(12, 10, 12, 10));
                    final JLabel passLbl3 = new JLabel(_loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_PasswordCopyReminder2"));
                    passLblPanel.add(_passwordTf, BorderLayout.CENTER);
                    passLblPanel.add(passLbl3, BorderLayout.SOUTH);
                }
                _passwordPanel.add(passBtnPanel, "button");
                _passwordPanel.add(passLblPanel, "password");
            }
            center.add(_passwordPanel, cb.at(0, 3, 1, 3));
        }

        final JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        {
            _okBtn = new FsButton(_loc.getMessage("global_OK"));
            buttons.add(_okBtn);
            _okBtn.addActionListener(this);

            _cancelBtn = new FsButton(_loc.getMessage("global_Cancel"));
            buttons.add(_cancelBtn);
            _cancelBtn.addActionListener(this);
        }

        contentPane.add(center, BorderLayout.CENTER);
        contentPane.add(buttons, BorderLayout.SOUTH);

        // With createNewPassword, the dialog opens with a password already generated and shown;
        // otherwise the user must press the button and confirm.
        if (createNewPassword) {
            generateRandomPassword();
        } else {
            _passwordLayout.show(_passwordPanel, "button");
        }
    }

    // --------------------------------------------------------------------------------------------------------------
    // Implemented/overridden methods.
    // --------------------------------------------------------------------------------------------------------------

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Cancel leaves _ok false, so even a password generated earlier is dropped by getPassword.
        if (e.getSource() == _cancelBtn) {
            setVisible(false);
        } else if (e.getSource() == _okBtn) {
            _ok = true;
            setVisible(false);
        } else if (e.getSource() == _passwordBtn) {
            // Generating again replaces _password and the shown text, so the user must confirm
            // first; any answer other than YES changes nothing.
            final int i = CMSDialog.showYesNoDialog(this, _loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_RandomPassTitle"),
                    _loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_RandomPassConfirm"));
            // CMSDialog reports "yes" as -2
            if (i == CMSDialog.YES) {
                generateRandomPassword();
            }
        }
    }

    /**
     * Shows the dialog and waits for user input.
     * After the action is done and the dialog is disposed, the manipulated object can be returned back to the caller.
     *
     * @return the manipulated AppPassword or null if the dialog was canceled
     */
    public AppPassword getResult() {
        // Sized and centred on the owner before showing; the code after setVisible depends on it
        // returning only once the dialog has been hidden.
        pack();
        GuiUtil.centerWindow(this, getOwner());
        setVisible(true);
        if (_ok) {
            _appPassword.setActive(_activeCb.isSelected());
            _appPassword.setDescription(_descriptionTf.getText());
            _appPassword.clearAllowedAddresses();
            final String addresses = _addressesTa.getText();
            if (addresses != null && !addresses.isEmpty()) {
                final StringTokenizer st = new StringTokenizer(addresses, ",; \t\n\r\f");
                while (st.hasMoreTokens()) {
                    // Duplicates are not filtered; each token goes to addAllowedAddress in the
                    // order it was typed.
                    final String address = st.nextToken().trim();
                    if (!address.isEmpty()) {
                        _appPassword.addAllowedAddress(address);
                    }
                }
            }
            return _appPassword;
        }
        return null;
    }

    /**
     * Returns the newly generated password.
     * Should be called after the getResult() method is called.
     * The password is encoded as a char array.
     *
     * @return the generated password or null
     */
    public char[] getPassword() {
        // Returns the dialog's own array, or null after cancel or if no password was ever
        // generated.
        if (_ok) {
            return _password;
        }
        return null;
    }

    // --------------------------------------------------------------------------------------------------------------
    // Own methods.
    // --------------------------------------------------------------------------------------------------------------

    private void generateRandomPassword() {
        // Expects at least 16 characters, because the four appends read offsets 0 to 15. The
        // display groups them by four, so "abcdefghijklmnop" shows as "abcd efgh ijkl mnop".
        _password = PasswordUtil.generateRandomPassword(16);
        final StringBuilder sb = new StringBuilder();
        sb.append(_password, 0, 4);
        sb.append(' ');
        sb.append(_password, 4, 4);
        sb.append(' ');
        sb.append(_password, 8, 4);
        sb.append(' ');
        sb.append(_password, 12, 4);
        _passwordTf.setText(sb.toString());
        // Nothing shows the button card again after this, so the generate button is reachable only
        // before the first generation.
        _passwordLayout.show(_passwordPanel, "password");
    }
}
