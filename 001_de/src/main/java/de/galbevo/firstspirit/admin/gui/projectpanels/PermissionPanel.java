/*
 * Builds the project settings panel for password-protected media: a media folder chosen from the
 * media store, a base URL for secure access, a permission variable name and a default-allow
 * checkbox. initPanel lays out four GridBag rows, fills each control from the Project's stored
 * values and hands the panel to the base class through _component. The getters then read back
 * whatever the user left in the controls. The folder field can change only through its select and
 * clear buttons, and both buttons set the changed flag that callers can query. Every control is
 * created in initPanel, so the getters need it to have run first.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.AccessTreeInputDialog;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.store.gui.AggregatingStoreTreeModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel, das die Einstellungen der Passwort geschuetzten Medien hinzugefuegt.
 */
public class PermissionPanel extends PanelProvider
{
	/**
	 * Passed to Logging.logError as the logging category when reading the media store fails.
	 */
	private static final Class<PermissionPanel> LOGGER = PermissionPanel.class;


	// Project
	private final Project _project;

	// Gui
	private Window _parent;
	// Server
	private final GuiHost _host;
	
	private JPanel _panel;
	private FsTextField    secureMediaURL;
	/**
	 * Becomes true once the user picks or clears a folder. Loading the stored folder in initPanel
	 * leaves it false, so it reports only user edits.
	 */
	private boolean _secureMediaFolderChanged;
	/**
	 * Holds the selected IDProvider rather than text; getSecureMediaFolder turns it into a UID.
	 */
	private InvalidatableRenderableField _secureMediaFolder;
	private FsTextField permissionVariable;
	private JCheckBox defaultAllow;

	/**
	 * Konstruktor.
	 *
	 * @param parent   {@link java.awt.Window}
	 * @param host     {@link de.galbevo.firstspirit.access.GuiHost}
	 * @param project  {@link Project}
	 */
	public PermissionPanel( Window parent, GuiHost host, Project project )
	{
		_parent = parent;
		_host = host;
		_project = project;
	}

	@Override
	protected void initPanel()
	{
		_panel = new JPanel();
		_panel.setOpaque( false );

		// One GridBagConstraints object is reused for every cell, so each cell inherits all
		// settings from the cell before and overrides only what differs. Changing one assignment
		// can therefore shift every later cell.
		final GridBagLayout    gbl = new GridBagLayout();
		final GridBagConstraints gbc = new GridBagConstraints();
		int    row;

		_panel.setLayout( gbl );

		// Secure media folder
		row = 0;
		gbc.gridx      = 0;
		gbc.gridy      = row;
		gbc.weightx    = 1;
		gbc.weighty    = 1;
		gbc.gridwidth  = 1;
		gbc.gridheight = 1;
		gbc.anchor     = GridBagConstraints.NORTHWEST;
		gbc.insets     = new Insets( 1, 1, 1, 1 );
		gbc.fill       = GridBagConstraints.HORIZONTAL;

		final JLabel lbl = new JLabel( _host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_SecureMediaFolder" ) );

		gbl.setConstraints( lbl, gbc );
		_panel.add( lbl );

		gbc.gridx      = 1;
		// A weight of 100 against 1 for the label column gives the field column nearly all extra
		// horizontal space.
		gbc.weightx    = 100;
		gbc.gridy      = row;
		gbc.fill       = GridBagConstraints.HORIZONTAL;
		_secureMediaFolderChanged = false;
		_secureMediaFolder = new InvalidatableRenderableField(_host);
        // Read-only, so the folder changes only through the select and clear buttons, which keep
        // _secureMediaFolderChanged in step.
        _secureMediaFolder.setEditable(false);
		gbl.setConstraints( _secureMediaFolder, gbc );
		_panel.add( _secureMediaFolder, gbc );
		
		JButton mediaFolderBtn = new StoreHoverButton( Store.Type.GLOBALSTORE, IconLibrary.selectFile );
		mediaFolderBtn.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed (ActionEvent e)
			{
				try
				{
                    // The dialog's tree shows the media store root inside an aggregating model
                    // rooted at the project.
                    GuiProjectRoot projectRoot = new GuiProjectRoot( _host.getProject() );
					final AccessChildTreeModel rootModel = new AccessChildTreeModel( _host, _host.getMediaStoreRoot() );
					final AggregatingStoreTreeModel treeModel = new AggregatingStoreTreeModel( projectRoot, new ArrayList<>() );

					// The tree shows both folders and media so the user can browse contents, while
					// the selectionFilter below lets only a MediaFolder be chosen.
					rootModel.setFilter( StoreElementFilter.create(  Filter.Util.or(StoreElementFilter.create( MediaFolder.class ),StoreElementFilter.create( Media.class ) ) ) );

					treeModel.addModel( rootModel);

					final AccessTreeInputDialog accessTreeInputDialog =
							AccessTreeInputDialog.getBuilder()
									.masterWindow( _parent )
									.host( _host )
									.treeModel( treeModel  )
									.title( _host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_SecureMediaFolder" ) )
									.selectionFilter( StoreElementFilter.create( MediaFolder.class ) )
									.build();


					// Only the first result is used. Null or empty results leave the field and the
					// changed flag as they were.
					final GuiStoreElement[] results = accessTreeInputDialog.getResults();
					
					if ( ( results != null ) && ( results.length > 0 ) ) {
						
						_secureMediaFolder.setValue(results[0].getStoreElement());
						_secureMediaFolderChanged = true;
					}

				} catch ( Exception ex ) {
					// Any failure while building the tree or the dialog is only logged, and the
					// field keeps its previous value.
					Logging.logError( "Could not read media store!", ex, LOGGER );
				}
			}
		} );

		gbc.weightx = 1;
		// The buttons keep their preferred size in columns 2 and 3 of the folder row.
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 2;
		gbl.setConstraints( mediaFolderBtn, gbc );
		_panel.add( mediaFolderBtn, gbc );
		
		JButton mediaFolderClearBtn = new StoreHoverButton( Store.Type.GLOBALSTORE, IconLibrary.clearField);
		mediaFolderClearBtn.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// With the value set to null, getSecureMediaFolder then returns null, and the
				// folder counts as changed.
				_secureMediaFolder.setValue( null );
				_secureMediaFolderChanged = true;
				
			}} ) ;

		gbc.gridx = 3;
		gbl.setConstraints( mediaFolderClearBtn, gbc );
		_panel.add( mediaFolderClearBtn, gbc );

		row++;
		gbc.gridx      = 0;
		gbc.gridy      = row;
		gbc.weightx    = 1;
		// fill is reset to HORIZONTAL because the button cells set it to NONE; weighty 1 and
		// gridwidth 1 carry over from row 0.
		gbc.fill       = GridBagConstraints.HORIZONTAL;
		final JLabel lbl2 = new JLabel( _host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_SecureAccessURL" ) );

		gbl.setConstraints( lbl2, gbc );
		_panel.add( lbl2 );

		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.weightx = 100;

		secureMediaURL = new FsTextField( 30 );
		gbl.setConstraints( secureMediaURL, gbc );
		_panel.add( secureMediaURL );


		// Permission Variable
		row++;
		gbc.gridx      = 0;
		gbc.gridy      = row;
		gbc.weightx    = 1;
		gbc.weighty    = 1;
		final JLabel lbl4 = new JLabel( _host.getResourceBundle().getString( "de.galbevo.firstspirit.service.permission.PermissionVarTxt" ) );

		gbl.setConstraints( lbl4, gbc );
		_panel.add( lbl4 );

		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.weightx = 100;

		permissionVariable = new FsTextField( 30 );
		gbl.setConstraints( permissionVariable, gbc );
		_panel.add( permissionVariable );
		

		// The project stores the folder as a UID string. A null or empty UID leaves the field
		// empty.
		final String varSt = _project.getSecureMediaFolder();

		if( !StringUtil.isEmpty( varSt ) )
		{
			assert varSt != null;
			final IDProvider folder =_host.getMediaStoreRoot().getStoreElement( varSt, IDProvider.UidType.MEDIASTORE_FOLDER );
			
			// A UID that no longer resolves, or that resolves to a deleted folder, marks the field
			// invalid instead of showing a folder.
			if ((folder == null) || (folder.isDeleted())) { 
				_secureMediaFolder.beInvalid();
			} else {

				_secureMediaFolder.setValue(folder);
			}
		}

		final String urlSt = _project.getSecureAccessURL();
		// A null URL leaves the field empty; getSecureAccessURL maps empty text back to null, so
		// the round trip keeps "no value".
		if( urlSt != null )
		{
			secureMediaURL.setText( urlSt );
		}

		final String permSt = _project.getPermissionVariable();
		if( permSt != null )
		{
			permissionVariable.setText( permSt );
		}

		// Default Allow
		row++;
		gbc.gridx      = 0;
		gbc.gridy      = row;
		gbc.weightx    = 1;
		// Rows 0 to 2 have weighty 1 and this last row 100, so extra vertical space is split
		// 1:1:1:100 and the rows above stay close together at the top.
		gbc.weighty    = 100;
		// Spans the label and field columns; row 3 has no cells in columns 2 and 3.
		gbc.gridwidth  = 2;
		defaultAllow = new JCheckBox( _host.getResourceBundle().getString( "fs-resource.fs.service.permission_DefaultAllowTxt" ) );
		defaultAllow.setOpaque( false );

		gbl.setConstraints( defaultAllow, gbc );
		_panel.add( defaultAllow );
		defaultAllow.setSelected( _project.getSecureDefaultAllow() );

		// _component is the inherited field through which PanelProvider exposes the built panel.
		_component = _panel;
	}




	/**
	 * Liefert Wahrheitswert, ob sich secureMediaFolder veraendert hat.
	 *
	 * @return Wahrheitswert
	 */
	public boolean hasSecureMediaFolderChanged()
	{
		return _secureMediaFolderChanged;
	}

	/**
	 * Liefert die UID des {@link de.galbevo.firstspirit.access.store.mediastore.MediaFolder},
	 * in dem die passwortgeschuetzten Medien liegen.
	 *
	 * @return UID des Ordners oder null
	 */
	public String getSecureMediaFolder()
	{
	    // Returns null when nothing is selected or the field was cleared.
	    IDProvider folder = _secureMediaFolder.getValue();
	    if (folder != null) {
	        return folder.getUid();
	    }
	    return null;
	}

	/**
	 * Liefert eine ueber das Netzwerk erreichbare base-URL
	 * fuer passwortgeschuetzte Medien.
	 *
	 * @return URL oder null
	 */
	public String getSecureAccessURL()
	{
		// Empty text yields null so an untouched field stores no value. The text is not trimmed,
		// so a field holding only spaces is returned as it is.
		if (secureMediaURL.getText().length() > 0) {
			return secureMediaURL.getText();
		}
		return null;

	}

	/**
	 * Liefert den Namen der Berechtigungsvariable.
	 *
	 * @return Variablenname oder null
	 */
	public String getPermissionVariable()
	{
		// Same rule as getSecureAccessURL: empty text gives null, any other text is returned
		// untrimmed.
		if (permissionVariable.getText().length() > 0) {
			return permissionVariable.getText();
		}
		return null;
	}

	/**
	 * Liefert den Wahrheitswert fuer default Allow.
	 *
	 * @return Wahrheitswert
	 */
	public boolean getDefaultAllow()
	{
		return defaultAllow.isSelected();
	}


	public JPanel getPanel()
	{
		return _panel;
	}

}
