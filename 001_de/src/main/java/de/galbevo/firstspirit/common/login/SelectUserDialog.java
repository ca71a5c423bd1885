/*
 * Login panel that collects a user name and password, opens a ServerConnection through
 * ConnectionManager and hands it back from getResult. getResult shows the panel either in a modal
 * dialog over a given frame or, without an owner, in its own frame while a helper thread waits on
 * _modalWait until closeWindow clears _window. actionPerformed treats every source but the quit
 * button as a login attempt. Success stores _connection and closes the window, optionally after a
 * password change; failures show error dialogs and leave the window open for another try. After
 * the quit button _connection is null.
 */
package de.galbevo.firstspirit.common.login;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.ChangePasswordDialog;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class SelectUserDialog
    extends JPanel
    implements ActionListener
{
  public static final String NAME = SelectUserDialog.class.getName();

  public static final String GUI_TEST_IDENT_USERNAME = "username";
  public static final String GUI_TEST_IDENT_PASSWORD = "password";
  public static final String GUI_TEST_IDENT_LOGIN_BUTTON = NAME + "#LoginButton";

  private final JButton  exit;
  private final JButton  changePassword;
  private final FsTextField username;
  private final JPasswordField password;
  /**
   * Starts false, so the first rejected login only shakes the window; every later one also shows
   * an error dialog.
   */
  private boolean showLoginError;
  /**
   * Holds the given login name, then the trimmed typed name after each attempt; showWindow focuses
   * the password field when it is non-null.
   */
  protected String m_username;


  private final int _mode;
  private final String _host;
  private final int _port;
  private final String _servletZone;
  private final boolean _useProxy;
  private final String _proxy;
  /**
   * Window currently showing this panel; it is null before showWindow and after closeWindow, and
   * its clearing ends the wait in getResult.
   */
  private Window _window;
  /**
   * Parent for the password change dialog: the caller's frame or the frame built by showFrame; it
   * is cleared after a successful login.
   */
  private Frame _owner;
  private ServerConnection _connection;
  /**
   * Lock guarding _window and the wait/notify handshake between closeWindow and the thread started
   * in getResult.
   */
  private final Object _modalWait;
  private final String _loginModule;

  /**
   * Only stores the connection settings and builds the widgets; nothing connects until the user
   * triggers an action. A non-null loginName or passphrase prefills its field.
   */
  public SelectUserDialog( final int mode,
                           final String host,
                           final int port,
                           final String servletZone,
                           final boolean useProxy,
                           final String proxy,
                           final String loginModule,
                           final String loginName,
                           final String passphrase )
  {
    _loginModule = loginModule;
    showLoginError = false;
    _mode = mode;
    _host = host;
    _port = port;
    _servletZone = servletZone;
    _useProxy = useProxy;
    _proxy = proxy;
    _modalWait = new Object();
    m_username = loginName;
    this.setLayout( new BorderLayout() );

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();

    BgrdPanel inner = new BgrdPanel( gbl );
    add( inner, BorderLayout.CENTER );


    // INSERT COMPONENTS INTO INNER PANEL
    // =================================


    ResourceBundle rb = LookUp.getNotNull( ResourceBundle.class );
    // insert: username field and label
    JLabel userlab = new JLabel( rb.getString( "de.galbevo.firstspirit.client_UserNameMsg" ) );
    userlab.setBorder( new EmptyBorder( 0, 0, 0, 10 ) );
    JLabel passlab = new JLabel( rb.getString( "de.galbevo.firstspirit.client_PasswordMsg" ) );
    username = new FsTextField( 20 );
    username.setName( GUI_TEST_IDENT_USERNAME );
    if( loginName != null ) username.setText( loginName );
    // insert: password field
    password = new JPasswordField( 20 );
    password.setName( GUI_TEST_IDENT_PASSWORD );
    password.setOpaque( true );
    if( passphrase != null ) password.setText( passphrase );
    // Gives the password field the same preferred size as the user name field so both line up in
    // the grid.
    password.setPreferredSize( username.getPreferredSize() );

    // insert: picture
    JLabel piclab = new JLabel( IconLibrary.FSlogoConnection );
    piclab.setBorder( new EmptyBorder( 0, 10, 0, 20 ) );

    // insert and connect: buttons
    JButton start = new FsButton( rb.getString( "de.galbevo.firstspirit.client_DoLoginMsg" ) );
    GuiUtil.setGuiTestName( start, GUI_TEST_IDENT_LOGIN_BUTTON );
    exit = new FsButton( rb.getString( "global_Quit" ) );
    changePassword = new FsButton( rb.getString( "de.galbevo.firstspirit.client_PassChangeMsg" ) );

    // ACTIONS
    //========

    username.addActionListener( this );
    password.addActionListener( this );
    exit.addActionListener( this );
    start.addActionListener( this );
    changePassword.addActionListener( this );

    // LAYOUT
    //=======

    // setting non-opaqueness
    start.setOpaque( false );
    exit.setOpaque( false );
    changePassword.setOpaque( false );

    JPanel buttons = new JPanel(  );
    buttons.setLayout( new BoxLayout( buttons, BoxLayout.X_AXIS ) );
    buttons.add( start );
    buttons.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
    buttons.add( changePassword );
    buttons.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
    buttons.add( exit );
    buttons.setOpaque( false );

    // register vert. spacer
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 4;
    gbc.gridheight = 1;
    Component comp = Box.createRigidArea( new Dimension( 0, 7 ) );
    gbl.setConstraints( comp, gbc );
    inner.add( comp );

    // register usernamefield
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0.2;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints( userlab, gbc );
    inner.add( userlab );

    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTH;
    gbl.setConstraints( username, gbc );
    inner.add( username );

    // register picture
    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.gridheight = 2;
    gbc.weightx = 0.5;
    gbc.anchor = GridBagConstraints.CENTER;
    gbl.setConstraints( piclab, gbc );
    inner.add( piclab );

    //  register passwordfield
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0.2;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbl.setConstraints( passlab, gbc );
    inner.add( passlab );

    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTH;
    gbl.setConstraints( password, gbc );
    inner.add( password );

    // register spacer
    gbc.gridx = 0;
    // weightx is not reset here, so this spacer keeps the 1.0 set for the password field.
    gbc.gridy = 3;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.NORTH;
    Component rigid = Box.createRigidArea( new Dimension( 20, 20 ) );
    gbl.setConstraints( rigid, gbc );
    inner.add( rigid );

    // register button panel
    gbc.gridx = 0;
    gbc.gridy = 4;
    gbc.gridwidth = 3;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.SOUTH;
    gbl.setConstraints( buttons, gbc );
    inner.add( buttons );

    // register vertical spacer
    gbc.gridx = 0;
    gbc.gridy = 5;
    gbc.gridwidth = 4;
    gbc.gridheight = 1;
    Component comp2 = Box.createRigidArea( new Dimension( 0, 7 ) );
    gbl.setConstraints( comp2, gbc );
    inner.add( comp2 );
  }

  public ServerConnection getResult()
  {
    return getResult( null );
  }

  /**
   * A non-null owner uses a modal dialog, whose setVisible call blocks until the dialog is hidden,
   * so _connection can be read right after.
   */
  public ServerConnection getResult( final Frame owner )
  {
    if( owner != null )
    {
      showModalDialog( owner );
      return _connection;
    }

    showFrame();

    // Without an owner the frame does not block. This thread waits on _modalWait and loops until
    // closeWindow has set _window to null, and join holds the caller until then.
    final Thread t = new Thread( new Runnable()
    {
      public void run()
      {
        synchronized( _modalWait )
        {
          do
          {
            try
            {
              _modalWait.wait();
            }
            catch( InterruptedException e )
            {
              // An interrupt ends the wait early, and getResult then returns whatever _connection
              // holds.
              return;
            }
          } while( _window != null );
        }
      }

    } );

    t.start();

    try
    {
      t.join();
    }
    catch( InterruptedException e )
    {
    }

    return _connection;
  }

  private void showModalDialog( final Frame owner )
  {
    _owner = owner;
    JDialog jDialog = new SelfDisposingDialog( owner, getTitle(), true );
    jDialog.setName( NAME );
    jDialog.setDefaultCloseOperation( WindowConstants.HIDE_ON_CLOSE );
    jDialog.setContentPane( this );
    jDialog.setResizable( true );
    showWindow( jDialog );
  }

  private String getTitle()
  {
    String title = getResourceBundle().getString( "de.galbevo.firstspirit.client_LoginMsg" );
    // A non-empty login module is appended in parentheses, so module X gives the title followed by
    // " (X)".
    if ( _loginModule != null && !"".equals( _loginModule ) ) title +=  " (" + _loginModule + ')';
    return title;
  }

  private static ResourceBundle getResourceBundle()
  {
    return LookUp.getNotNull( ResourceBundle.class );
  }

  private void showFrame()
  {
    JFrame jFrame = new JFrame( getTitle() );
    jFrame.setIconImages( IconLibrary.getWindowIconImages() );
    _owner = jFrame;

    jFrame.setDefaultCloseOperation( WindowConstants.HIDE_ON_CLOSE );
    // Closing the frame through its title bar runs closeWindow, which wakes the waiting thread in
    // getResult; _connection keeps its current value.
    jFrame.addWindowListener( new WindowAdapter()
    {
      public void windowClosing( WindowEvent e )
      {
        closeWindow();
      }
    } );
    jFrame.setContentPane( this );
    showWindow( jFrame );
  }

  private void closeWindow()
  {
    // Runs under _modalWait so the waiting thread sees _window cleared; notifyAll is sent even
    // when no window is set.
    synchronized( _modalWait )
    {
      if( _window != null )
      {
        _window.setVisible( false );
        _window.dispose();
        _window = null;
      }
      _modalWait.notifyAll();
    }
  }

  private void showWindow( final Window window )
  {
    // _window is published under the lock before the window is shown, because a modal setVisible
    // below does not return until the dialog closes.
    synchronized( _modalWait )
    {
      _window = window;
    }

    window.pack();

    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    int width = this.getPreferredSize().width;
    int height = this.getPreferredSize().height;
    // Centers by this panel's preferred size rather than the packed window size: on a 1920x1080
    // screen a 400x200 panel lands at (760, 440).
    int loc_x = (int) ( d.getWidth() - width ) / 2;
    int loc_y = (int) ( d.getHeight() - height ) / 2;
    window.setLocation( loc_x, loc_y );

    if( m_username != null )
    {
      password.requestFocus();
    }
    else
    {
      username.requestFocus();
    }
    window.setVisible( true );
    window.toFront();

  }

  public String getUsername()
  {
    return getUser().getName();
  }

  public long getUserID()
  {
    return getUser().getId();
  }

    /**
     * Reads the user from _connection, so this method, getUsername and getUserID need a successful
     * login first; otherwise _connection is null.
     */
    public User getUser() {
        return _connection.getUser();
    }

    /**
     * The quit button clears _connection and closes the window. Enter in either field, the login
     * button and the password change button all attempt a login with the current inputs.
     */
    public void actionPerformed( ActionEvent ae )
  {
    if( ae.getSource() == exit )
    {
      _connection = null;
      closeWindow();
      return;
    }

    m_username = username.getText().trim();

    // Every error dialog wraps its text in this HTML header and a red paragraph.
    String errorMsgStart = "<html>" + getResourceBundle().getString( "de.galbevo.firstspirit.client_ErrorHTMLMsg" ) + "<p><font color=\"red\">";
    String errorMsgEnd = "</font></p></html>";
    try
    {
      final ServerConnection connection = (ServerConnection) ConnectionManager.getConnection(
        _host, _port, _mode, _servletZone, _loginModule,
        ConnectionManager.createLoginParams( m_username, new String( password.getPassword() ) ) );

      // The proxy is applied through ConnectionManager before connect so the connection attempt
      // uses it.
      if( _useProxy ) ConnectionManager.setProxy( ConnectionDialog.createProxy( _proxy ) );
      connection.connect();
      // _connection is assigned only after connect succeeds, so a failed attempt leaves the
      // previous value.
      _connection = connection;
      // The panel is hidden, then the password change dialog opens with the fresh connection's
      // AdminService and user before the login window closes.
      if( ae.getSource() == changePassword )
      {
        synchronized( _modalWait )
        {
          setVisible( false );
        }
        new ChangePasswordDialog( 	_owner,
																		_connection.getService( AdminService.class ),
		                                                                _connection.getUser()
																);
      }
      closeWindow();
      _owner = null;
    }
    catch( AuthenticationException ex )
    {
      // A failed login reacts only while the panel is visible: the window moves 10 pixels left and
      // right three times with 100 ms pauses, then returns to its start point.
      if( isVisible() )
      {
        Point p = _window.getLocation();
        try
        {
          for( int i = 0; i < 3; i++ )
          {
            _window.setLocation( (int) ( p.getX() - 10 ), (int) p.getY() );
            Thread.sleep( 100 );
            _window.setLocation( (int) ( p.getX() + 10 ), (int) p.getY() );
            Thread.sleep( 100 );
          }
          _window.setLocation( (int) p.getX(), (int) p.getY() );
        }
        catch( InterruptedException ie )
        {
        }
        if( showLoginError )
          CMSDialog.showErrorDialog( this,
                                     errorMsgStart +
                                       getResourceBundle().getString( "de.galbevo.firstspirit.client_LoginFaultMsg" ) +
                                       errorMsgEnd );
        showLoginError = true;
      }
    }
    catch( MaximumNumberOfSessionsExceededException ex )
    {
      if( isVisible() )
        CMSDialog.showErrorDialog( this,
                                   errorMsgStart +
                                     getResourceBundle().getString( "de.galbevo.firstspirit.client_MaxLoginMsg" ) +
                                     errorMsgEnd );
    }
    catch( IOException ex )
    {
      // IO errors are logged and their message is shown only while the panel is visible.
      Logging.logError( "unexpected io error - " + ex, ex, SelectUserDialog.class );
      if( isVisible() )
        CMSDialog.showErrorDialog( this,
                                   errorMsgStart +
                                     ex.getMessage() +
                                     errorMsgEnd );
    }
    catch( Exception ex )
    {
      // Unlike the other handlers, this one shows the error even when the panel is not visible.
      Logging.logError( "unexpected error - " + ex, ex, SelectUserDialog.class );
        String errorText = ex.toString();
        // A LocalizableError gets a localized message only if LookUp finds a GuiHost; otherwise
        // ex.toString() is shown.
        if ( ex instanceof LocalizableError )
        {
            // localize the error if possible
            GuiHost guiHost = LookUp.get( GuiHost.class );
            if ( guiHost != null )
                errorText = guiHost.getLocalizedMessage( (LocalizableError) ex );
        }
      CMSDialog.showErrorDialog( this,
                                 errorMsgStart +
                                   errorText +
                                 errorMsgEnd );
    }
  }

  /**
   * Returns the connection established by this dialog if any. Will return null if no login was done
   * successfully.
   *
   * @return The connection or null
   */
  public ServerConnection getConnection()
  {
    return _connection;
  }
}
