/*
 * Shows the conversion tables held by the template manager in a single-selection list sorted by
 * name, and lets the user add, edit and delete them. Add reads a chosen file into a string, asks
 * for a name while passing the existing names to the input dialog, and stores a new table. Edit
 * opens the table text in a modal EditTableDialog that only reports OK for text it could build
 * replacers from. Delete asks for confirmation first. Every change goes to the template manager
 * fetched through the provider, and add and delete then call updateList to reload _tables and the
 * list rows together.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.dialog.RestrictedTextInputDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ExtendedTextComponent;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.templatemanagement.ConversionTableImpl;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ConversionTablePanel
		extends PanelProvider
		implements ActionListener, MouseListener {

	/**
	 * The class object is the logging context passed to Logging.logError by every logged error in
	 * this panel.
	 */
	private static final Class<ConversionTablePanel> LOGGER = ConversionTablePanel.class;

	private JButton add;
	private JButton edit;
	private JButton delete;
	private JList   tableList;
	/**
	 * Entry i is the table shown at row i of tableList; updateList replaces both together, and the
	 * edit and delete branches rely on this to map a selected row to its table.
	 */
	private List<ConversionTableImpl> _tables = new ArrayList<ConversionTableImpl>();
	private ManagerProvider _provider;
	private GuiHost         _host;
	private Dialog _parent;

	public ConversionTablePanel(Dialog parent, GuiHost host, ManagerProvider provider) {
		_parent = parent;
		_host = host;
		_provider = provider;
	}

	@Override
	protected void initPanel() {
		_component = new JPanel();
		_component.setOpaque( false );

		GridBagLayout       gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		_component.setLayout( new BorderLayout() );

		// Table list
		//------------------------------------------------------------------------------
		JPanel panel = new JPanel( gbl );
		panel.setOpaque( false );

		this.tableList = new JList();
		this.tableList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// With SINGLE_SELECTION an index of -1 means no row is selected, so edit and delete are
		// usable only while one row is selected.
		this.tableList.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged( ListSelectionEvent e ) {
				edit.setEnabled( tableList.getSelectedIndex() != -1 );
				delete.setEnabled( tableList.getSelectedIndex() != -1 );
			}
		} );
		tableList.addMouseListener( this );
		JScrollPane scrollPane = new JScrollPane( tableList );
		scrollPane.setOpaque( false );
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets( 2, 2, 2, 2 );
		// The list takes all extra space in both directions, while the button row below gets
		// weightx 0 and fill NONE and keeps its natural size.
		gbc.weightx = 100;
		gbc.weighty = 100;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints( scrollPane, gbc );
		panel.add( scrollPane );

		JPanel buttons = new JPanel();
		buttons.setOpaque( false );
		add = new FsButton( this._host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_ConversionAddButton" ) );
		add.setOpaque( false );
		add.addActionListener( this );
		buttons.add( add );
		edit = new FsButton( this._host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_ConversionEditButton" ) );
		edit.setEnabled( false );
		edit.setOpaque( false );
		edit.addActionListener( this );
		buttons.add( edit );
		delete = new FsButton( this._host.getResourceBundle().getString( "de.galbevo.firstspirit.admin_ConversionDeleteButton" ) );
		delete.setEnabled( false );
		delete.setOpaque( false );
		delete.addActionListener( this );
		buttons.add( delete );
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints( buttons, gbc );
		panel.add( buttons );


		// Runs after the buttons exist because the selection listener enables edit and delete,
		// which would otherwise still be null.
		updateList();
		_component.add( panel, BorderLayout.CENTER );
	}

	public void actionPerformed( ActionEvent ae ) {
		if (ae.getSource() == this.add) {
			// add dialog

			// calculate a list of existing names in order to validate a new one
			Set<String> names = new HashSet<String>( _tables.size() );
			for (ConversionTable table : _tables) {
				names.add( table.getName() );
			}

			//--------------------------------------------------------------------------
			// let user choose a file
			JFileChooser fc = CMSFileChooser.create();
			int i = fc.showOpenDialog( this._parent );
			if (i == JFileChooser.APPROVE_OPTION) {
				try {
					File   file  = fc.getSelectedFile();
					// The whole file is read before the name is asked; a read failure, like a
					// failure creating or storing the table, ends in the catch below and is only
					// logged.
					String table = FileUtilities.fileToString( file );

					// let user input name
					RestrictedTextInputDialog dialog   = new RestrictedTextInputDialog( this._parent, 30, this._host.getResourceBundle().getString( "de.galbevo.firstspirit.client.views.TemplateView.PageProperties.name" ), this._host.getResourceBundle().getString( "de.galbevo.firstspirit.client.views.TemplateView.PageProperties.name" ), names );
					// A null result means no name was given, and nothing is stored.
					String          conversionName = dialog.getResult( true );
					if (conversionName != null) {
						ConversionTableImpl ct     = new ConversionTableImpl( conversionName, table );
						this.getTemplateManager().setConversionTable( ct );
						// Reloads from the manager so the new table shows at its sorted position.
						updateList();
					}
				}
				catch (Exception ex) {
					Logging.logError( "Error creating conversion table", ex, LOGGER );
				}
			}
		}
		else if (ae.getSource() == this.edit) {
			if (tableList.getSelectedIndex() >= 0) {
				ConversionTableImpl ct = _tables.get( tableList.getSelectedIndex() );
				// dialog
				EditTableDialog etd = new EditTableDialog( this._parent, ct.getTable() );
				// The dialog is modal, so setVisible blocks until OK or Cancel hides it; if
				// storing fails, the loop shows the same dialog again with the user's text so they
				// can retry or cancel.
				while (true) {
					etd.setVisible( true );
					if (!etd.isOK()) {
						return;
					}
					else {
						try {
							// The table object taken from _tables is changed in place before it is
							// handed to the manager.
							ct.setTable( etd.getTable() );
							this.getTemplateManager().setConversionTable( ct );
							return;
						}
						catch (Exception ex) {
							Logging.logError( "Error editing conversion table", ex, LOGGER );
						}
					}
				}
			}
		}
		else if (ae.getSource() == this.delete) {
			try {
				if (tableList.getSelectedIndex() >= 0) {
					ConversionTable ct  = _tables.get( tableList.getSelectedIndex() );
					// The confirmation text comes from a resource pattern with the table name as
					// its only argument.
					int             ans = CMSDialog.showOkCancelDialog( this._parent, this._host.getResourceBundle().getString( "global_Erase" ) + " !", CMSResourceBundle.getString( "de.galbevo.firstspirit.admin_commitConversionDeleteMsg", new String[]
							{ct.getName()} ) );
					// -4: confirmed with OK
					if (ans == CMSDialog.OK) {
						this.getTemplateManager().deleteConversionTable( ct.getName() );
						updateList();
					}
				}
			}
			catch (Exception e) {
				Logging.logError( "Error deleting conversion table", e, LOGGER );
			}
		}
	}

	private void updateList() {

		try {
			// If loading fails, the previous _tables stays and is displayed again.
			_tables = this.getTemplateManager().getConversionTables();
			Collections.sort( _tables, new Comparator<ConversionTable>() {
				public int compare( ConversionTable o1, ConversionTable o2 ) {
					return o1.getName().compareTo( o2.getName() );
				}
			} );
		}
		catch (Exception ex) {
			Logging.logError( "Error retrieving conversion tables", ex, LOGGER );
		}

		// The selection is read first because setListData installs a new model, which clears the
		// selection and so disables edit and delete through the listener.
		int sel = tableList.getSelectedIndex();
		String[] names = new String[_tables.size()];
		for (int i = 0; i < names.length; i++) {
			ConversionTable ct   = _tables.get( i );
			String          name = ct.getName();
			// Rows are filled by index so row i matches _tables.get(i); an empty name is shown as
			// a single space.
			names[i] = StringUtil.isEmpty( name ) ? " " : name;
		}
		tableList.setListData( names );

		// The selection is restored by position, not by table: after a table that sorts earlier is
		// added, the same index shows a neighbouring name, and an index past the new end is
		// ignored by JList.
		if (sel >= 0) {
			tableList.setSelectedIndex( sel );
		}
	}

	/**
	 * Modal editor for a table's text; isOK is true only after OK built both character replacers
	 * from the text without an AccessRuntimeException, and getTable returns the current text.
	 */
	public static class EditTableDialog extends SelfDisposingDialog implements ActionListener {

		private JButton         ok;
		private JButton         cancel;
		private FsTextArea convTable;

		private boolean m_ok = false;

		public EditTableDialog( Window owner, String table ) {
			super( owner );

			setModal( true );
			setResizable( true );

			ExtendedResourceBundle rb = LookUp.get( ExtendedResourceBundle.class );
			assert rb != null;
			setTitle( rb.getString( "de.galbevo.firstspirit.admin_editConversionDialog" ) );

			BgrdPanel backPanel = new BgrdPanel();
			backPanel.setLayout( new BorderLayout() );
			setContentPane( backPanel );

			convTable = new FsTextArea(false);
			convTable.setText( table );
			new ExtendedTextComponent( convTable );
			JScrollPane sp = new JScrollPane( convTable );

			JPanel buttonPanel = new JPanel();
			buttonPanel.setOpaque( false );
			ok = new FsButton( rb.getString( "global_OK" ) );
			ok.setOpaque( false );
			ok.addActionListener( this );
			buttonPanel.add( ok );
			cancel = new FsButton( rb.getString( "global_Cancel" ) );
			cancel.setOpaque( false );
			cancel.addActionListener( this );
			buttonPanel.add( cancel );

			this.getContentPane().add( sp, BorderLayout.CENTER );
			this.getContentPane().add( buttonPanel, BorderLayout.SOUTH );

			Dimension orgDim = new Dimension( 400, 400 );
			setSize( orgDim );

			de.galbevo.firstspirit.client.gui.util.GuiUtil.centerWindow( this, null );
		}

		public boolean isOK() {
			return m_ok;
		}

		public String getTable() {
			return convTable.getText();
		}

		public void actionPerformed( ActionEvent ae ) {
			if (ae.getSource() == ok) {
				try {
					ConversionTableImpl table = new ConversionTableImpl( "UIDConversion", getTable() );
					// Requesting the replacer for both false and true checks the text in both
					// modes; the fixed name only serves to construct this throwaway table.
					table.getCharacterReplacer( false );
					table.getCharacterReplacer( true );
					m_ok = true;
					setVisible( false );
				}
				catch (AccessRuntimeException e) {
					ExtendedResourceBundle rb = LookUp.get( ExtendedResourceBundle.class );
					CMSDialog.showErrorDialog( rb.getString( "fs-resource.fs.admin.ConversionTablePanel_ParseError" ) + "\n\n" + e.getMessage() );
				}
			}
			else if (ae.getSource() == cancel) {
				m_ok = false;
				setVisible( false );
			}
		}
	}

	/*
		mouse listener
	 */
	public void mouseClicked( MouseEvent e ) {
		// A double click on a row acts like pressing Edit; the edit branch of actionPerformed
		// still checks that a row is selected.
		if (e.getClickCount() == 2 && e.getSource() == this.tableList) {
			edit.doClick();
		}
	}


	public void mousePressed( MouseEvent e ) {
	}


	public void mouseReleased( MouseEvent e ) {
	}


	public void mouseEntered( MouseEvent e ) {
	}


	public void mouseExited( MouseEvent e ) {
	}

	/**
	 * Looks the manager up by name and casts it on every call; each add, edit, delete and reload
	 * goes through here.
	 */
	protected TemplateManager getTemplateManager() {
		return (TemplateManager) _provider.getManager( "TemplateManager" );
	}

}
