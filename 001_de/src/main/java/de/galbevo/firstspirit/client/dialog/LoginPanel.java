/*
 * Builds a username/password form inside a TableLayout panel and checks the entries through a
 * caller-supplied LoginService. The panel can be embedded through getComponent, or shown in an
 * undecorated dialog by calling asDialog after construction, which adds a quit button. Button
 * clicks and Enter/Escape key presses all end in authenticate or in cancelling, and these set the
 * _success and _canceled flags that callers read through isAuthenticated and isCanceled. A failed
 * attempt colours both fields red and shakes the dialog. A successful attempt colours them green
 * and hides it.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.gui.statusbar.plugins.IoMonitorPlugin;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * A panel for user login, which can also be shown as a dialog.
 */
public class LoginPanel implements ActionListener, KeyListener {

  /**
   * Both colours are applied to the username and password fields together: red by
   * doLoginFailedShake, green by authenticate on success.
   */
  private static final Color ERROR_COLOR = new Color(0xFF, 0xd1, 0xd1); // light red
  private static final Color SUCCESS_COLOR = new Color(0xdd, 0xfe, 0xdd); // light green

  /**
   * Created only in asDialog, so while the panel is embedded no quit button exists and the exit
   * branch in actionPerformed can never match.
   */
  private JButton _exit;

  private final FsTextField _username;
  private final JPasswordField _password;
  private final LoginService _loginService;
  private ResourceBundle _resourceBundle;
  private FsButton _loginButton;
  private final JLabel _logolabel;

  private final JPanel _mainPanel;
  /**
   * Stays null unless asDialog ran. setVisible and _setLocation then do nothing, so an embedded
   * panel is never hidden or shaken.
   */
  private SelfDisposingDialog _dialog;

  private JPanel _buttonsPanel;
  /**
   * Set by the event handlers. _success is rewritten on every attempt, so it reflects only the
   * most recent authentication result.
   */
  private boolean _success;
  private boolean _canceled;


  /**
   * Shows this panel in an undecorated modal dialog with an additional quit button.
   */
  public void asDialog(final String title) {
    // Depends on _buttonsPanel, _loginButton and _mainPanel built by the constructor, so it must
    // only be called on a constructed instance. It wraps the existing _mainPanel rather than
    // building a new form.
    _dialog = new SelfDisposingDialog(GuiUtil.getActiveFrame(), true);
    _dialog.setSize(450, 160);
    _dialog.setResizable(true);
    _dialog.setUndecorated(true);
    _dialog.setLayout(new BorderLayout());
    _exit = new FsButton(getResourceBundle().getString("global_Quit"));
    _exit.addActionListener(this);
    _exit.addKeyListener(this);
    _exit.setOpaque(false);
    _buttonsPanel.add(_exit);
    // Replaces the constructor's test-connection label, so the same button reads as a login action
    // when shown as a dialog.
    _loginButton.setText(getResourceBundle().getString("de.galbevo.firstspirit.client_DoLoginMsg"));
    _buttonsPanel.add(_exit);
    _buttonsPanel.revalidate();
    // Overrides the border title that the constructor set, using the caller's title instead.
    _mainPanel.setBorder(BorderFactory.createTitledBorder(title));
    final JComponent basePanel = new JPanel(new BorderLayout());
    basePanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.LIGHT_GRAY, Color.GRAY),
                    new EmptyBorder(20, 20, 20, 20)
    ));
    basePanel.add(_mainPanel, BorderLayout.CENTER);
    _dialog.add(basePanel, BorderLayout.CENTER);
    GuiUtil.centerWindow(_dialog, GuiUtil.getActiveFrame());
    _dialog.setVisible(true);
  }

  /**
   * Creates a new instance of this panel.
   */
  public LoginPanel(final LoginService loginService, final Icon icon) {
    _loginService = loginService;

    // The layout has seven columns and seven rows indexed 0 to 6. Content sits at the odd indices
    // 1, 3 and 5; the even indices are 4-pixel borders or gaps, except row 4, which leaves 10
    // pixels above the buttons.
    final double border = 4;
    final double colsGap = 4;
    final double rowsGap = 4;
    final double[][] size = {
            // Columns
            {border, TableLayoutConstants.PREFERRED, colsGap, TableLayoutConstants.PREFERRED, colsGap, TableLayoutConstants.PREFERRED, border},
            // Rows
            {border, TableLayoutConstants.PREFERRED, rowsGap, TableLayoutConstants.PREFERRED, 10, TableLayoutConstants.PREFERRED, border}
    };

    // init/prepare layout
    final TableLayout tbl = new TableLayout(size);

    _mainPanel = new JPanel(tbl);
    _mainPanel.setBorder(BorderFactory.createTitledBorder(getResourceBundle().getString("fs-resource.fs.admin.gui.ClientApplicationPanel.GoogleDocs_API_user")));

    // build layout
    JComponent userlabel = new JLabel(getResourceBundle().getString("de.galbevo.firstspirit.client_UserNameMsg"));
    // The 10-pixel right padding separates the username label from its field; the password label
    // shares the same column width.
    userlabel.setBorder(new EmptyBorder(0, 0, 0, 10));
    final Component passlabel = new JLabel(getResourceBundle().getString("de.galbevo.firstspirit.client_PasswordMsg"));

    _username = new FsTextField(15);
    _username.setName("username");
    _username.addActionListener(this);
    _username.addKeyListener(this);

    _password = new JPasswordField(15);
    _password.setName("password");
    _password.setOpaque(true);
    // Copies the username field's preferred size so both fields in column 3 render with the same
    // width.
    _password.setPreferredSize(_username.getPreferredSize());
    _password.addActionListener(this);
    _password.addKeyListener(this);

    _logolabel = new JLabel(icon);
    _logolabel.setBorder(new EmptyBorder(0, 10, 0, 20));

    // Each constraint string gives start column, start row, end column, end row. The logo spans
    // rows 1 to 3, so it stands beside both input rows.
    _mainPanel.add(userlabel, "1, 1, 1, 1");
    _mainPanel.add(_username, "3, 1, 3, 1");
    _mainPanel.add(passlabel, "1, 3, 1, 3");
    _mainPanel.add(_password, "3, 3, 3, 3");
    _mainPanel.add(_logolabel, "5, 1, 5, 3");

    _loginButton = new FsButton(getResourceBundle().getString("de.galbevo.firstspirit.admin.prjdb.db_testconnect"));
    _loginButton.addActionListener(this);
    _loginButton.addKeyListener(this);
    _loginButton.setOpaque(false);

    _buttonsPanel = new JPanel();
    _buttonsPanel.setLayout(new BoxLayout(_buttonsPanel, BoxLayout.X_AXIS));
    _buttonsPanel.add(_loginButton);
    _buttonsPanel.add(Box.createRigidArea(new java.awt.Dimension(10, 0)));
    _buttonsPanel.setOpaque(false);

    // Puts the buttons in column 3, under the input fields.
    _mainPanel.add(_buttonsPanel, "3, 5, 3, 5");

    // focus login name
    _username.requestFocusInWindow();
  }

  public void setEnabled(boolean enabled) {
    _loginButton.setEnabled(enabled);
    _password.setEnabled(enabled);
    _username.setEnabled(enabled);
  }

  public void setPassword(final String password) {
    _password.setText(password);
  }

  public void setUsername(final String username) {
    _username.setText(username);
  }

  public String getUsername() {
    return _username.getText();
  }

  public char[] getPassword() {
    return _password.getPassword();
  }

  public JPanel getComponent() {
    return _mainPanel;
  }

  /**
   * Loads the bundle lazily on first use, which lets the constructor call it while building
   * labels.
   */
  private ResourceBundle getResourceBundle() {
    if (_resourceBundle == null) {
      _resourceBundle = LookUp.getNotNull(ResourceBundle.class);
    }
    return _resourceBundle;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final Object source = e.getSource();

    // Action events from the two text fields match neither branch and are ignored; Enter in them
    // reaches authenticate through keyPressed instead.
    if (source == _exit) {
      // pass an empty login to the login service before canceling
      try {
        // Notifies the service of the cancel with a null username and an empty password array. Any
        // exception is swallowed so that cancelling always completes.
        _loginService.authenticate(null, "".toCharArray(), this);
      } catch (Exception ignored) {
      }
      _canceled = true;
      setVisible(false);
    } else if (source == _loginButton) {
      authenticate();
    }
  }

  /**
   * Replaces the logo with the given component.
   */
  public void setPanel(final JComponent component) {
    // Reuses the logo's cell, columns 5 and rows 1 to 3, so the new component takes the logo's
    // place next to the fields.
    _mainPanel.remove(_logolabel);
    _mainPanel.add(component, "5, 1, 5, 3");
    // validate for changes appear
    getComponent().validate();
    getComponent().repaint();
  }

  public void setVisible(final boolean aFlag) {
    if (_dialog != null) {
      _dialog.setVisible(aFlag);
    }
  }

  /**
   * Does nothing when no LoginService was given. Otherwise a false result or a thrown exception
   * both lead to the failure shake, and only a true result sets _success and hides the dialog.
   */
  private void authenticate() {
    try {
      if (_loginService != null) {
        // Only the username is trimmed; the password characters are passed exactly as typed.
        boolean auth = _loginService.authenticate(_username.getText().trim(), _password.getPassword(), this);
        if (!auth) {
          doLoginFailedShake();
        } else {
          _success = true;
          _password.setBackground(SUCCESS_COLOR);
          _username.setBackground(SUCCESS_COLOR);
          setVisible(false);
        }
      }
    } catch (final Exception e) {
      doLoginFailedShake();
      // The log message joins two resource strings with no separator, and the exception is
      // attached for the stack trace.
      Logging.logError(getResourceBundle().getString("de.galbevo.firstspirit.client_ErrorHTMLMsg") + getResourceBundle().getString("de.galbevo.firstspirit.client_LoginFaultMsg"), e, LoginPanel.class);
    }

  }

  /**
   * Clears _success before anything else, so a failure after an earlier success reads as not
   * authenticated.
   */
  private void doLoginFailedShake() {
    _success = false;
    // Colours and shake apply only while the main panel's visible flag is set.
    if (getComponent().isVisible()) {
      _password.setBackground(ERROR_COLOR);
      _username.setBackground(ERROR_COLOR);

      // show a shaking window
      Point p = getComponent().getLocation();
      // When a dialog exists, its screen position replaces the panel's, since only the dialog is
      // moved by _setLocation.
      if (_dialog != null) {
        p = _dialog.getLocation();
      }
      try {
        // shake left and right
        for (int i = 0; i < 3; i++) {
          _setLocation((int) (p.getX() - 10), (int) p.getY());
          Thread.sleep(100);
          _setLocation((int) (p.getX() + 10), (int) p.getY());
          Thread.sleep(100);
        }
        _setLocation((int) p.getX(), (int) p.getY());
      } catch (final InterruptedException ignored) {
      }
    }

  }

  public boolean isAuthenticated() {
    return _success;
  }

  public boolean isCanceled() {
    return _canceled;
  }

  private void _setLocation(final int x, final int y) {
    if (_dialog != null) {
      _dialog.setLocation(x, y);
    }
  }

  @Override
  public void keyReleased(final KeyEvent e) {
  }

  @Override
  public void keyPressed(final KeyEvent e) {
    // The username field, the password field, the login button and the quit button all register
    // this listener, so Enter authenticates even while the quit button has focus.
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      authenticate();
    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      _canceled = true;
      setVisible(false);
    }
  }

  @Override
  public void keyTyped(final KeyEvent e) {
  }


  private static class PopupOnClickAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      final Component dialog = IoMonitorPlugin.getExtensionsDialog();
      if (dialog != null) {
        dialog.setVisible(true);
      }
    }

  }


  /**
   * Checks the credentials entered in a login panel.
   */
  public interface LoginService {

    /**
     * Authenticates a user.
     *
     * @param username The name of the user.
     * @param password The password of the user.
     * @param source   The originating source of this call.
     * @return True, if authentification was successful, else false.
     * @throws Exception if the authentication fails with an error.
     */
    boolean authenticate(final String username, final char[] password, LoginPanel source) throws Exception;
  }

}
