/*
 * Modal dialog for creating a user or editing an existing one, returning the entered account data
 * to the caller. A constructor seeds `_fieldValues` with initial values, and the caller may add
 * more through `setFieldValue` or `setExternalAdminGroupsDefined` before calling `getResult`.
 * `getResult` builds the components from those values, shows the dialog and blocks until OK or
 * Cancel hides it. While it is open, document, item and key listeners re-run `inputOk` to enable
 * or disable OK. On OK, every shown field is copied into `_input`, which the getters read. For an
 * existing user, a read-only tree of the user's external groups and project groups is shown below
 * the fields.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.CustomTreeTable;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

/**
 * Dialog zum Editieren von Benutzern und erstellen von neuen Benutzern
 * Das Dialog hat als Parameter den aktuellen <code>GuiHost</code> und einen <code>String</code> Titel
 * Optional benötigt es ein <code>User</code> Objekt, aus dem es alle Userinformationen nimmt.
 * Ohne User wird ein neuer Benutzer erstellt.
 * Dialog enthält Eingabefelder mit den Informationen zum Nutzer, diese können direkt im Dialog verändert werden.
 * Das Ergebnis ist true ( OK ) oder false ( Cancel ).
 * Korrekt eingegebene Daten können nach dem Schließen über die Getter abgefragt werden.
 */
@SuppressWarnings( "restriction" )
public class EditUserDialog
                                  extends SelfDisposingDialog
{
  /**
   * Only `GeneralActionListener` sets this to true, after validation passes; `CancelListener` sets
   * it to false, and it stays false if the dialog is closed any other way.
   */
  public boolean isOk()
  {
    return _ok;
  }

  public void setOk( final boolean ok )
  {
    _ok = ok;
  }

  /**
   * Enum für die Eingabefelder des Edit Dialogs
   * Entweder ein Text oder Passwort Feld, ein CheckBox Feld
   */
  public enum Field
  {
    NAME,
    PASSWORD,
    EMAIL,
    PHONE,
    REALNAME,
    INITIALS,
    EXTERNALUSER,
    EXTERNALSECTION,
    ACTIVE,
    SERVER_ADMIN
  }

  /**
   * Null for a new user; the edit constructor sets it. Name protection, the superadmin check in
   * `inputOk` and the group tree all depend on it.
   */
  private User _user = null;

  private              GuiHost                   _host;
  private              JTextField                _inputName;
  private              JPasswordField            _inputPassword;
  private              JCheckBox                 _inputActive;
  private              JCheckBox                 _serverAdminCb;
  private              JCheckBox                 _inputExternalUser;
  /**
   * Shared by the OK button and every text field, so pressing Enter in a field confirms the dialog
   * just as clicking OK does.
   */
  private              GeneralActionListener     _actionListener;
  /**
   * Reused for every row; `addComponent` changes gridwidth, anchor and weightx before each label
   * or input, so rows stack in call order.
   */
  private              GridBagConstraints        _gbc;
  private              GridBagLayout             _gbl;
  private              JPanel                    _container;
  /**
   * Shared by all text-field documents so that any edit re-evaluates `inputOk` and updates the OK
   * button.
   */
  private              DocumentListener          _documentListener;
  private              EscapeListener            _escapeListener;
  /**
   * Decides whether the external-user checkbox and the external-section field are created at all;
   * the edit constructor always passes true.
   */
  private              boolean                   _showExternalFields;
  /**
   * Read only in `updateServerAdminCbEnabledState`. Set it before `getResult`, since that method
   * first runs while the components are built.
   */
  private              boolean                   _externalAdminGroupsDefined;
  /**
   * Initial values, keyed by field, read once in `createComponents` to fill the inputs; text
   * fields expect `String` and checkboxes `Boolean`.
   */
  private              Map<Field, Object>        _fieldValues       = new EnumMap<Field, Object>( Field.class );
  /**
   * Registry of the text inputs actually created. `GeneralActionListener` uses it, together with
   * `_checkboxFields`, to know which fields to collect.
   */
  private              Map<Field, JTextField>    _textFields        = new EnumMap<Field, JTextField>( Field.class );
  private              Map<Field, JCheckBox>     _checkboxFields    = new EnumMap<Field, JCheckBox>( Field.class );
  /**
   * Becomes true once `inputOk` sees a password other than the "*" placeholder and is never reset,
   * so it stays true even if the user restores "*".
   */
  private              boolean                   passChanged        = false;
  private              FsButton                  _btnOk;
  private              FsButton                  _btnCancel;
  private              boolean                   _ok;

  /**
   * Confirmed values, filled only when OK passes validation; fields that were never shown get no
   * entry, so `getInput` returns "" for them.
   */
  private Map<Field, Object> _input = new EnumMap<Field, Object>( Field.class );

  /**
   * Erstelle ein Dialog zur Neuanlage von Benutzern
   *
   * @param parent          der aktuelle GuiHost (Referenz, z.B. um GUI Ressourcen zu holen)
   * @param title           der Dialogtitel
   * @param showExternalFields Entscheidung ob die Felder für LDAP-Benutzer angezeigt werden
   */
  public EditUserDialog( final GuiHost parent, final String title, final boolean showExternalFields )
  {
    // Only stores the values; no component exists until `getResult` calls `createComponents`.
    super( parent.getMasterFrame(), title );
    _host = parent;
    _showExternalFields = showExternalFields;

    // Defaults for a new user: active is selected, server admin is not, and the external section
    // is empty. NAME, PASSWORD and the other text values stay absent, so their fields start empty.
    setFieldValue( Field.EXTERNALSECTION, "" );
    setFieldValue( Field.ACTIVE, true );
    setFieldValue( Field.SERVER_ADMIN, false );
  }

  /**
   * Erstelle ein Dialog zum verändern von Benutzern
   *
   * @param parent der aktuelle GuiHost (Referenz, z.B. um GUI Ressourcen zu holen)
   * @param user   der Nutzer, dessen Daten enthalten sein sollen
   */
  public EditUserDialog( final GuiHost parent, final User user )
  {
    // The title is built from a resource text plus the user id, for example "... (ID=42)", and
    // external fields are always shown when editing.
    this( parent,
          parent.getResourceBundle().getString( "fs.admin.EditUserDialog_EditUserMsg" ) + " (ID=" + user.getId() + ')',
          true );
    _user = user;

    setFieldValue( Field.NAME, user.getLoginName() );
    // A one-character "*" placeholder instead of the stored password. `inputOk` treats any other
    // text as a changed password.
    setFieldValue( Field.PASSWORD, "*" );

    // Null real name and initials become "" so the text fields start blank.
    if ( user.getRealname() != null )
    {
      setFieldValue( Field.REALNAME, user.getRealname() );
    }
    else
    {
      setFieldValue( Field.REALNAME, "" );
    }
    if ( user.getAbbreviation() != null )
    {
      setFieldValue( Field.INITIALS, user.getAbbreviation() );
    }
    else
    {
      setFieldValue( Field.INITIALS, "" );
    }

    setFieldValue( Field.EMAIL, user.getEMail() );
    setFieldValue( Field.PHONE, user.getPhoneNumber() );
    setFieldValue( Field.ACTIVE, user.isActive() );
    setFieldValue( Field.EXTERNALUSER, user.isLDAPUser() );
    setFieldValue( Field.SERVER_ADMIN, user.isAdmin() );
    // Without an LDAP section, the "" default set by the delegated constructor remains.
    if ( user.getLDAPSection() != null )
    {
      setFieldValue( Field.EXTERNALSECTION, user.getLDAPSection() );
    }
  }

  /**
   * Builds the whole UI from `_fieldValues`. The OK button starts disabled, and `getResult`
   * enables it after this method returns if `inputOk` passes. Rows are added top to bottom in the
   * order of the `addComponent` calls.
   */
  protected void createComponents()
  {
    setContentPane( new BgrdPanel() );
    final Container contentPane = getContentPane();
    contentPane.setLayout( new BorderLayout() );

    final JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    buttons.setOpaque( false );

    _btnOk = new FsButton( _host.getResourceBundle().getString( "global_OK" ) );
    _btnCancel = new FsButton( _host.getResourceBundle().getString( "global_Cancel" ) );
    buttons.add( _btnOk );
    buttons.add( _btnCancel );

    _actionListener = new GeneralActionListener();
    _documentListener = new DocumentListener();
    _escapeListener = new EscapeListener();
    final ItemListener itemListener = new ItemListener();
    final CancelListener cancelListener = new CancelListener();

    _btnOk.addActionListener( _actionListener );
    _btnOk.setEnabled( false );
    _btnOk.addKeyListener( _escapeListener );
    _btnCancel.addActionListener( cancelListener );
    _btnCancel.addKeyListener( _escapeListener );

    contentPane.add( java.awt.BorderLayout.SOUTH, buttons );

    _container = new JPanel();
    _container.setOpaque( false );
    _gbl = new GridBagLayout();
    _container.setLayout( _gbl );
    _container.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
    _gbc = new GridBagConstraints();
    _gbc.fill = GridBagConstraints.HORIZONTAL;
    // `Field` has ten constants, so gridheight is 10 with the external rows and 8 without them.
    // Two fewer rows are added when `_showExternalFields` is false.
    _gbc.gridheight = _showExternalFields ? Field.values().length : Field.values().length - 2;


    _inputName = new FsTextField( 30 );
    _textFields.put( Field.NAME, _inputName );
    _inputName.setText( (String) _fieldValues.get( Field.NAME ) );
    addComponent( "de.galbevo.firstspirit.admin_LoginMsg", _inputName );
    // The login name of a user called "Admin", compared without regard to case, cannot be changed
    // here.
    if ( _user != null && "Admin".equalsIgnoreCase( _user.getLoginName() ) )
    {
      _inputName.setEnabled( false );
    }

    // Registered in `_textFields` as a `JTextField`, but `GeneralActionListener` detects the
    // `JPasswordField` subclass and keeps its text untrimmed.
    _inputPassword = new JPasswordField( 46 );
    _textFields.put( Field.PASSWORD, _inputPassword );
    _inputPassword.setText( (String) _fieldValues.get( Field.PASSWORD ) );
    addComponent( "de.galbevo.firstspirit.client_PasswordMsg", _inputPassword );

    final FsTextField inputRealname = new FsTextField( 30 );
    _textFields.put( Field.REALNAME, inputRealname );
    inputRealname.setText( (String) _fieldValues.get( Field.REALNAME ) );
    addComponent( "fs.admin_NameMsg", inputRealname );

    final FsTextField inputInitials = new FsTextField( 30 );
    _textFields.put( Field.INITIALS, inputInitials );
    inputInitials.setText( (String) _fieldValues.get( Field.INITIALS ) );
    addComponent( "de.galbevo.firstspirit.admin_InitialsMsg", inputInitials );

    final FsTextField inputEmail = new FsTextField( 30 );
    _textFields.put( Field.EMAIL, inputEmail );
    inputEmail.setText( (String) _fieldValues.get( Field.EMAIL ) );
    addComponent( "fs.admin.EditUserDialog_EMailMsg", inputEmail );

    final FsTextField inputPhone = new FsTextField( 30 );
    _textFields.put( Field.PHONE, inputPhone );
    inputPhone.setText( (String) _fieldValues.get( Field.PHONE ) );
    addComponent( "fs.admin.EditUserDialog_PhoneMsg", inputPhone );

    _inputActive = new JCheckBox();
    _checkboxFields.put( Field.ACTIVE, _inputActive );
    _inputActive.setOpaque( false );
    _inputActive.addItemListener( itemListener );
    // The constructors always put ACTIVE and SERVER_ADMIN, so these checks matter only if a caller
    // removes nothing. Without a key, the checkbox stays unselected.
    if ( _fieldValues.containsKey( Field.ACTIVE ) )
    {
      _inputActive.setSelected( (Boolean) _fieldValues.get( Field.ACTIVE ) );
    }
    addComponent( "fs-resource.fs.common.gui.UserIsActiveLbl", _inputActive );

    _serverAdminCb = new JCheckBox();
    _checkboxFields.put( Field.SERVER_ADMIN, _serverAdminCb );
    _serverAdminCb.setOpaque( false );
    _serverAdminCb.addItemListener( itemListener );
    if ( _fieldValues.containsKey( Field.SERVER_ADMIN ) )
    {
      _serverAdminCb.setSelected( (Boolean) _fieldValues.get( Field.SERVER_ADMIN ) );
    }
    addComponent( "fs-resource.fs.admin.gui.ServerAdmin_Lbl", _serverAdminCb );

    if ( _showExternalFields )
    {
      // Selecting or clearing this checkbox fires both the item listener, which revalidates, and
      // the action listener below, which asks for confirmation.
      _inputExternalUser = new JCheckBox();
      _checkboxFields.put( Field.EXTERNALUSER, _inputExternalUser );
      _inputExternalUser.setOpaque( false );

      _inputExternalUser.addItemListener( itemListener );
      _inputExternalUser.addActionListener( new java.awt.event.ActionListener()
      {
        public void actionPerformed( final java.awt.event.ActionEvent e )
        {
          // The action fires after the selection has toggled, so `isExt` is the new state. It
          // picks the internal-to-external or external-to-internal warning text.
          final boolean isExt = isExternalUser();
          final String title, msg;
          if ( isExt )
          {
            title = _host.getResourceBundle().getString( "global_Attention" );
            msg = _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.EditUserDialog_int2extMessage" );
          }
          else
          {
            title = _host.getResourceBundle().getString( "global_Hint" );
            msg = _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.EditUserDialog_ext2intMessage" );
          }
          // -4: result code of the OK button
          if ( CMSDialog.showOkCancelDialog( EditUserDialog.this, title, msg ) != CMSDialog.OK )
          {
            // Declining restores the previous state, for example back to unchecked if the user had
            // just checked it. This programmatic change fires the item listener again but not this
            // action listener.
            _inputExternalUser.setSelected( !isExt );
          }
          // Runs after the possible revert, so the server-admin checkbox reflects the final
          // external state.
          updateServerAdminCbEnabledState();
        }
      } );
      if ( _fieldValues.containsKey( Field.EXTERNALUSER ) )
      {
        _inputExternalUser.setSelected( (Boolean) _fieldValues.get( Field.EXTERNALUSER ) );
      }
      addComponent( "de.galbevo.firstspirit.admin_ExternalUser", _inputExternalUser );

      final FsTextField inputExternalSection = new FsTextField( 30 );
      _textFields.put( Field.EXTERNALSECTION, inputExternalSection );
      // Display only: the section cannot be edited, but its text is still registered and copied
      // into `_input` on OK.
      inputExternalSection.setEnabled( false );
      inputExternalSection.setText( (String) _fieldValues.get( Field.EXTERNALSECTION ) );
      addComponent( "de.galbevo.firstspirit.admin_ExternalSection", inputExternalSection );
    }

    // add components to panel
    contentPane.add( java.awt.BorderLayout.NORTH, _container );

    // this is only for an existing user
    if (_user != null) {
      // Building this root queries the user's groups and, with a connection, every project, so the
      // tree is filled eagerly before the dialog is shown.
      final GroupListTreeNode root = new GroupListTreeNode("");
      final GroupsTreeTableModel groupsTreeTableModel = new GroupsTreeTableModel(root);
      final CustomTreeTable treeTable = new CustomTreeTable( groupsTreeTableModel );
      // The root carries only an empty string; hiding it makes the external-groups and projects
      // captions appear as top-level rows.
      treeTable.setRootVisible( false );
      treeTable.setSortable( false );
      treeTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      treeTable.setColumnWidth( 1, 250, 0.5 );
      final JScrollPane scrollPane = new JScrollPane( treeTable );
      // Fixes the preferred height of the group tree at 200 pixels.
      scrollPane.setPreferredSize( new Dimension( scrollPane.getWidth(), 200 ) );
      JViewport jViewport = new JViewport();
      scrollPane.setRowHeader( jViewport );
      contentPane.add( BorderLayout.CENTER, scrollPane );
      // Called only here, for an existing user, where `_inputExternalUser` always exists because
      // the edit constructor forces external fields on.
      updateServerAdminCbEnabledState();
    }

    // Modal, so `setVisible(true)` in `getResult` blocks until a listener hides the dialog.
    setModal( true );
  }

  private class EscapeListener
      extends KeyAdapter
  {
    /**
     * Attached to the buttons and every input, so Escape cancels from anywhere, but only while
     * Cancel is enabled. Other keys go to the dialog's own key processing.
     */
    public void keyReleased( final KeyEvent ke )
    {
      if ( ke.getID() == KeyEvent.KEY_RELEASED && ke.getKeyCode() == KeyEvent.VK_ESCAPE &&
           _btnCancel.isEnabled() )
      {
        _btnCancel.doClick();
      }
      else
      {
        processKeyEvent( ke );
      }
    }
  }

  /**
   * Fügt ein Label mit der Bezeichnung des Eingabefeldes und das Eingabefeld dem Dialog hinzu
   *
   * @param labelResourceBundleKey der Key aus dem ResourceBundle für den Namen des Eingabefeldes
   * @param component     die JComponente (Eingabefeld / CheckBox ) welche als nächstes hinzugefügt wird
   */
  protected void addComponent( final String labelResourceBundleKey, final JComponent component )
  {
    // The label text is looked up with the given key, and a trailing space is added for spacing
    // before the input.
    final JLabel jl = new JLabel( _host.getResourceBundle().getString( labelResourceBundleKey ) + " " );
    jl.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );

    // Label cell: one column wide, right-aligned, 30 percent of extra width. The input cell then
    // takes the rest of the row (REMAINDER) with 70 percent, which ends the row.
    _gbc.gridwidth = 1;
    _gbc.anchor = GridBagConstraints.NORTHEAST;
    _gbc.weightx = 0.3;
    _gbl.setConstraints( jl, _gbc );
    _container.add( jl );

    // Only text fields get the document and Enter listeners. Checkboxes are wired to the item
    // listener by their callers.
    if ( component instanceof JTextField )
    {
      ( (JTextField) component ).getDocument().addDocumentListener( _documentListener );
      ( (JTextField) component ).addActionListener( _actionListener );
    }
    component.addKeyListener( _escapeListener );
    _gbc.gridwidth = GridBagConstraints.REMAINDER;
    _gbc.anchor = GridBagConstraints.NORTHWEST;
    _gbc.weightx = 0.7;
    _gbl.setConstraints( component, _gbc );
    _container.add( component );
  }

  /**
   * Merkt sich den Inhalt zu einem Feld
   *
   * @param field Enum des Eingabefeldes
   * @param str   Inhalt für das Eingabefeld
   */
  public void setFieldValue( final Field field, final String str )
  {
    _fieldValues.put( field, str );
  }

  /**
   * Merkt sich den Inhalt zu einem Feld
   *
   * @param field    Enum des CheckBox Feldes
   * @param selected Ausgewählt oder nicht
   */
  public void setFieldValue( final Field field, final boolean selected )
  {
    // Stores the canonical `Boolean` constants, which `createComponents` unboxes when it sets the
    // checkboxes.
    if ( selected )
    {
      _fieldValues.put( field, Boolean.TRUE );
    }
    else
    {
      _fieldValues.put( field, Boolean.FALSE );
    }
  }

  /**
   * Prüft ob Name und Passwort nicht leer sind und der Name "Admin" nur vom Superadmin verwendet wird.
   * Merkt sich außerdem, ob das Passwort verändert wurde.
   *
   * @return true wenn die Eingaben gültig sind
   */
  protected boolean inputOk()
  {
    // The name "Admin", compared without regard to case, is accepted only when editing a user
    // whose DTO reports superadmin. A new user can never take it: with `_user` null this returns
    // false before the password is checked.
    final String name = _inputName.getText();
    final boolean isSuperAdminName = "Admin".equalsIgnoreCase( name );
    if ( isSuperAdminName )
    {
      if ( _user == null || !( (UserImpl) _user ).getDTO().isSuperAdmin() )
      {
        return false;
      }
    }

    // Also records password changes as a side effect, because this runs on every keystroke. For a
    // new user the empty password already counts as changed, while OK stays disabled until both
    // fields are non-empty.
    final String pw = new String( _inputPassword.getPassword() );
    if ( !"*".equals( pw ) ) passChanged = true;
    // Name and password are checked untrimmed here, so a name of only spaces passes even though
    // `GeneralActionListener` later stores it trimmed to "".
    return !( pw.isEmpty() || name.isEmpty() );
  }

  /**
   * Aktiviert bzw. deaktiviert die Serveradmin-Checkbox.
   */
  protected void updateServerAdminCbEnabledState()
  {
    // Disabled for a user whose login is exactly "Admin", compared case-sensitively, or for an
    // external user while external admin groups are defined. Otherwise it is enabled.
    boolean enabled = true;
    if ( _user != null && "Admin".equals( _user.getLoginName() ) )
    {
      enabled = false;
    }
    // Reads `_inputExternalUser` directly, so this must only run when external fields were
    // created.
    if ( _inputExternalUser.isSelected() && _externalAdminGroupsDefined )
    {
      enabled = false;
    }
    _serverAdminCb.setEnabled( enabled );
  }

  /**
   * Gibt die Eingaben zum gefragten Feld zurück
   *
   * @param key Enum des Eingabefeldes
   * @return der Text des Eingabefeldes
   */
  public String getInput( final Field key )
  {
    // Checkbox values come back as "true" or "false". Fields never shown, or any field before OK,
    // come back as "".
    final Object result = _input.get( key );
    if ( result != null )
    {
      return result.toString();
    }
    return "";
  }

  /**
   * Ermittelt das Ergebnis des Dialoges
   *
   * @return <code>true</code>, wenn die Eingaben übernommen werden sollen
   */
  public boolean getResult()
  {
    // Components are created here rather than in the constructor, so `setFieldValue` calls made
    // before this point are reflected. The live-checkbox getters return false until this has run.
    createComponents();
    pack();
    GuiUtil.centerWindow( this, getOwner() );
    // Validates the preloaded values once, so editing a user with a name and the "*" password can
    // be confirmed straight away.
    _btnOk.setEnabled( inputOk() );
    // Blocks until OK or Cancel hides the modal dialog; `_ok` then holds the outcome.
    setVisible( true );

    return _ok;
  }

  public boolean passwordChanged()
  {
    return passChanged;
  }

  private class GeneralActionListener
      implements ActionListener
  {
    /**
     * Revalidates because Enter in a text field triggers this even while OK is disabled. Invalid
     * input is ignored and the dialog stays open.
     */
    public void actionPerformed( final ActionEvent e )
    {
      if ( inputOk() )
      {
        // Walks every `Field` in enum order. Fields with neither a text field nor a checkbox, such
        // as the external ones when hidden, are skipped.
        for ( final Field field : Field.values() )
        {
          if ( _textFields.containsKey( field ) )
          {
            final JTextField textField = _textFields.get( field );
            if ( textField instanceof JPasswordField )
            {
              _input.put( field, textField.getText() );
            }
            else
            {
              // Non-password text is trimmed, so "  Bob " is stored as "Bob". Passwords keep
              // surrounding spaces.
              _input.put( field, textField.getText().trim() );
            }
          }
          else if ( _checkboxFields.containsKey( field ) )
          {
            final JCheckBox checkbox = _checkboxFields.get( field );
            if ( checkbox.isSelected() )
            {
              _input.put( field, Boolean.TRUE );
            }
            else
            {
              _input.put( field, Boolean.FALSE );
            }
          }
        }
        _ok = true;
        // Hiding the modal dialog returns control to `getResult`.
        setVisible( false );
      }
    }
  }

  private class CancelListener
      implements ActionListener
  {
    public void actionPerformed( final ActionEvent e )
    {
      _ok = false;
      setVisible( false );
    }
  }

  private class DocumentListener
      implements javax.swing.event.DocumentListener
  {
    public void insertUpdate( final DocumentEvent e )
    {
      // Every document change routes here; the other two callbacks pass null because the event is
      // not used.
      _btnOk.setEnabled( inputOk() );
    }

    public void removeUpdate( final DocumentEvent de )
    {
      insertUpdate( null );
    }

    public void changedUpdate( final DocumentEvent de )
    {
      insertUpdate( null );
    }
  }

  private class ItemListener
      implements java.awt.event.ItemListener
  {
    public void itemStateChanged( final ItemEvent e )
    {
      // Checkbox toggles reuse the same validation, although `inputOk` only inspects name and
      // password.
      _documentListener.insertUpdate( null );
    }
  }

  public String getUserName()
  {
    return getInput( Field.NAME );
  }

  public String getEMail()
  {
    return getInput( Field.EMAIL );
  }

  public String getPassword()
  {
    return getInput( Field.PASSWORD );
  }

  public String getPhone()
  {
    return getInput( Field.PHONE );
  }

  public String getInitials()
  {
    return getInput( Field.INITIALS );
  }

  public String getRealname()
  {
    return getInput( Field.REALNAME );
  }

  /**
   * Reads the live checkbox, not `_input`, and is false when external fields are hidden or not yet
   * built.
   */
  public boolean isExternalUser()
  {
    return _inputExternalUser != null && _inputExternalUser.isSelected();
  }

  /**
   * Model für Projekte, Gruppen und externe gruppen.
   */
  class GroupsTreeTableModel
      extends DefaultTreeTableModel
  {
    GroupsTreeTableModel( final GroupListTreeNode treeNode )
    {
      super( treeNode );
    }

    /**
     * The tree is view-only: no cell can be edited.
     */
    public boolean isCellEditable( final Object node, final int column )
    {
      return false;
    }

    public int getColumnCount()
    {
      return 2;
    }

    /**
     * Column 0 holds names and column 1 the external marker. Any other index gets an empty header.
     */
    public String getColumnName( final int column )
    {
      if ( column == 0 )
      {
        return _host.getResourceBundle().getString( "global_Name" );
      }
      else if ( column == 1 )
      {
        return _host.getResourceBundle().getString( "global_External" );
      }

      return "";
    }

    /**
     * Liefert die ojekte für die Gruppen und Projekte in der Baumansicht.
     */
    public Object getValueAt( final Object node, final int column )
    {
      // Cells are chosen by the node's user object: groups, external group DTOs, projects and
      // caption strings. Anything else, and column 1 for projects or captions, shows "".
      final DefaultMutableTreeTableNode mutableTreeTableNode = (DefaultMutableTreeTableNode) node;
      final Object userObject = mutableTreeTableNode.getUserObject();
      if ( userObject instanceof Group )
      {
        // internal group / group
        final Group group = (Group) userObject;
        if ( column == 0 )
        {
          return group.getName();
        }
        // Internal groups show an empty second column; external ones show the localized "External"
        // text.
        return group.isExternal() ? _host.getResourceBundle().getString( "global_External" ) : "";
      }
      else if ( userObject instanceof ExternalGroupDTO )
      {
        // external group
        final ExternalGroupDTO dto = (ExternalGroupDTO) userObject;
        if ( column == 0 )
        {
          return dto.getName();
        }
        // For example, the localized "External" text followed by " (cn-editors)" when the external
        // name is "cn-editors".
        return _host.getResourceBundle().getString( "global_External" ) + " (" + dto.getExternalName() + ")";
      }
      else if ( userObject instanceof Project )
      {
        // project
        final Project project = (Project) userObject;
        if ( column == 0 )
        {
          // A project with three group children shows as "Name (3)".
          return project.getName() + " (" + mutableTreeTableNode.getChildCount() + ")";
        }
      }
      else if ( userObject instanceof String )
      {
        // captions
        if ( column == 0 )
        {
          return userObject;
        }
      }
      return "";
    }
  }

  /**
   * Wurzelknoten mit den externen Gruppen des Benutzers und den Projekten, in denen er Mitglied ist.
   */
  class GroupListTreeNode
      extends DefaultMutableTreeTableNode
  {
    /**
     * Requires `_user` to be set, because it casts it to `UserImpl`. It is therefore only
     * constructed for an existing user.
     */
    GroupListTreeNode( final Object object )
    {
      super( object );

      // external groups
      final DefaultMutableTreeTableNode externalWrapper = new DefaultMutableTreeTableNode( _host
          .getResourceBundle().getString(
              "fs-resource.fs.admin.gui.EditUserDialog_GroupsExternal" ) );
      final List<ExternalGroupDTO> externalGroupDTOList = ( (UserImpl) _user ).getGroups();

      for ( final ExternalGroupDTO externalGroup : externalGroupDTOList )
      {
        externalWrapper.add( new DefaultMutableTreeTableNode( externalGroup ) );
      }
      // The count is appended before the placeholder below, so an empty list shows as "... (0)"
      // with one placeholder child.
      externalWrapper.setUserObject( externalWrapper.getUserObject() + " (" + externalWrapper.getChildCount() + ")" );
      if ( externalWrapper.getChildCount() == 0 )
      {
        externalWrapper.add( new DefaultMutableTreeTableNode(
            _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.EditUserDialog_GroupsExternalEmpty" ) ) );
      }
      add( externalWrapper );

      // projects
      final Connection connection = _host.getConnection();
      // Without a connection, the projects caption is left out and only the external groups
      // appear.
      if ( connection != null )
      {
        final AdminService adminService =
            connection.getService( AdminService.class );
        // All projects are fetched, and each is filtered for membership of this user.
        final Project[] projects = adminService.getProjectStorage().getProjects( true );
        final DefaultMutableTreeTableNode projectWrapper = new DefaultMutableTreeTableNode( _host
            .getResourceBundle().getString(
                "fs-resource.fs.admin.gui.EditUserDialog_MemberOfProjects" ) );
        for ( final Project project : projects )
        {
          // A project is listed only if the user is a member and holds at least one group there.
          // `ProjectTreeNode` then queries those groups again to build its children.
          if ( ( (ProjectImpl) project ).isMember( _user, false ) )
          {
            final List<Group> groups = project.getGroups( _user );
            if ( !groups.isEmpty() )
            {
              projectWrapper.add( new ProjectTreeNode( project ) );
            }
          }
        }
        // As with external groups, the count of projects found is taken before the "empty"
        // placeholder child is added.
        projectWrapper.setUserObject( projectWrapper.getUserObject() + " (" + projectWrapper.getChildCount() + ")" );
        if ( projectWrapper.getChildCount() == 0 )
        {
          projectWrapper.add( new DefaultMutableTreeTableNode(
              _host.getResourceBundle().getString( "fs-resource.fs.admin.gui.EditUserDialog_MemberOfProjectsEmpty" ) ) );
        }
        add( projectWrapper );
      }
    }
  }

  /**
   * Projekt als Elternknoten. Haengt alle Gruppen des aktuellen Benutzers dran.
   */
  class ProjectTreeNode
      extends DefaultMutableTreeTableNode
  {
    /**
     * Adds one leaf per group the user has in this project. The child count shown in column 0
     * comes from these leaves.
     */
    ProjectTreeNode( final Project project )
    {
      super( project );
      // add groups to project
      final List<Group> groups = project.getGroups( _user );
      for ( Group group : groups )
      {
        add( new DefaultMutableTreeTableNode( group ) );
      }
    }
  }

  /**
   * Reads the live checkbox, not `_input`, so after `getResult` it reflects the last state even
   * when the dialog was cancelled.
   */
  public boolean isUserActive()
  {
    return _inputActive != null && _inputActive.isSelected();
  }

  public boolean isServerAdmin()
  {
    return _serverAdminCb != null && _serverAdminCb.isSelected();
  }

  /**
   * Must be called before `getResult` to affect the server-admin checkbox's initial state; later
   * calls take effect only at the next external-user toggle.
   */
  public void setExternalAdminGroupsDefined( boolean defined )
  {
    _externalAdminGroupsDefined = defined;
  }
}
