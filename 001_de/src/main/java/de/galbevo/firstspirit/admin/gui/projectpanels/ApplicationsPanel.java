/*
 * Shows a project's installed components as a sortable, single-selection Swing table, with buttons
 * to add, remove, configure and update them. Subclasses implement initPanel, and the inner pane's
 * abstract hooks do the actual install, uninstall and update work and supply extra columns,
 * buttons and a top panel. ApplicationListPane.init builds the layout, wraps a copy of the handler
 * list in a TableListModel and places that behind a TableSorter. actionPerformed then dispatches
 * each button click. After every change to the handler list, refreshTableModel rebuilds the model
 * and fireConfigChangedEvent notifies listeners. init must run before any button or selection
 * event, because the table, sorter and buttons are created there.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.DeployablePanel;
import de.galbevo.firstspirit.admin.gui.ModuleConfigurationDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.ListInputDialog;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.Configuration;
import de.galbevo.firstspirit.module.ProjectEnvironment;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.Descriptor;
import de.galbevo.firstspirit.server.module.ResourceConflictException;
import de.galbevo.firstspirit.ui.operations.JavaClientRequestConfigurator;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Contains a panel to show installed applications and executes operations on them.
 *
 * @param <H> The type of the applications handler supported by this panel.
 * @param <D> The type of the applications descriptor supported by this panel.
 * @param <E> The type of the modules environment supported by this panel.
 *
 */
public abstract class ApplicationsPanel <
		H extends ComponentHandler< D, E >, 
		D extends ComponentDescriptor, 
		E extends ProjectEnvironment >
		extends DeployablePanel
		implements ActionListener, ItemListener
{
	/**
	 * The parent window.
	 */
	protected final Window _parent;

	/**
	 * Project whose components this panel shows; it is set once in the constructor.
	 */
	protected Project _project;
	
	/**
	 * Source of the operation and localization specialists that displayExceptionDialog uses to
	 * report configuration errors.
	 */
	private final SpecialistsBroker _broker;

	/**
	 * Creates a new panel for viewing the applications of a project.
	 *
	 * @param parent     parent component (for message boxes etc.)
	 * @param guiContext the {@link GuiHost} to use.
	 * @param broker     the {@link SpecialistsBroker} to use.
	 * @param project    the project.
	 * @param connection the {@link ServerConnection} to use.
	 */
	ApplicationsPanel( Window parent, GuiHost guiContext, SpecialistsBroker broker, Project project, ServerConnection connection )
	{
		super( guiContext, connection );
		// Used as the owner window for the list, update and configuration dialogs opened by the
		// inner pane.
		_parent = parent;
		_broker = broker;
		_project = project;
	}

	/**
	 * Initialize the panel.
	 */
	@Override
	protected abstract void initPanel();

	/**
	 * Returns the broker handed to the constructor, so subclasses and inner classes can reach
	 * further specialists.
	 */
	public SpecialistsBroker getBroker()
	{
		return _broker;
	}

	/**
	 * This class contains the web application list panel and an add/remove/edit/update button pane.
	 */
	protected abstract class ApplicationListPane extends JPanel implements ActionListener
	{
		/**
		 * Package-visible so enabled state can be changed outside init: SelectionListener enables
		 * them per selection, and remove or update disables them again.
		 */
		JButton _removeButton;
		JButton _editButton;
		JButton _updateButton;
		protected TableListModel _tableModel;
		/**
		 * Live list of installed handlers that add, remove and update change; the table shows a
		 * copy of it, so refreshTableModel must follow every change.
		 */
		List<H> _apps;
		/**
		 * Set to true after a successful add, remove or update and to false after a refused add,
		 * just before fireConfigChangedEvent is called.
		 */
		boolean _configChanged;

		private JButton _addButton;
		private JTable _table;
		/**
		 * When false, the table is replaced by an empty panel and the add button stays disabled.
		 */
		private final boolean _configurable;
		private TableSorter _tableSorter;

		ApplicationListPane( List<H> webApplications, boolean configurable )
		{
			// Keeps the caller's list itself, so changes made here are visible to the caller.
			this._apps = webApplications;
			this._configurable = configurable;
		}

		public boolean isConfigurable()
		{
			return _configurable;
		}

		public void init()
		{
			// Grid row where the next component goes; it is advanced after the optional top panel
			// and after the table.
			int rowCount = 0;

			final double f = TableLayout.FILL;
			final double p = TableLayout.PREFERRED;

			final double columnSize[] = {f};
			// One filling column; rows are the table (fills) and the button bar (preferred
			// height).
			final double rowSize[] = {f, p};

			final TableLayout tableLayout = new TableLayout( columnSize, rowSize );

			setOpaque( false );
			setLayout( tableLayout );

			final JPanel configSettingsPanel = getAdditionalTopPanel();
			// With a top panel the layout becomes three rows, pushing the table to "0, 1" and the
			// buttons to "0, 2"; without one they sit at "0, 0" and "0, 1".
			if( configSettingsPanel != null )
			{
				tableLayout.setRow( new double[] { p, f, p } );
				add( configSettingsPanel, "0, " + rowCount );
				rowCount++;
			}

			_tableModel = new TableListModel( _apps );
			_tableSorter = new TableSorter( _tableModel );
			// Sorts the version column with compareVersion on the string values, so versions are
			// not ordered as plain text; initial sort is by name, ascending.
			_tableSorter.setColumnComparator( 1, ( o1, o2 ) -> AbstractDescriptor.compareVersion( String.valueOf( o1 ), String.valueOf( o2 ) ) );
			_tableSorter.setSortingStatus( 0, TableSorter.ASCENDING );
			_table = new JTable( _tableSorter )
			{
				// Colours a row red when its descriptor is unknown or its installed version
				// compares as newer (result 1) than the descriptor version; every other row has
				// its normal or selection colour set again, because Swing renderers reuse one
				// component for many cells.
				@Override
				public Component prepareRenderer( TableCellRenderer tableCellRenderer, int row, int col )
				{
					final Component renderComponent = super.prepareRenderer( tableCellRenderer, row, col );
					// Row is a view index here; getApp asks the table for column -1, which
					// TableListModel answers with the handler itself.
					final H app = getApp( row );
					if( app != null )
					{
						final D descriptor = app.getDescriptor();
						if( descriptor.isUnknown() || AbstractDescriptor.compareVersion( app.getEnvironment().getInstalledVersion(), descriptor.getVersion() ) == 1 )
						{
							renderComponent.setForeground( Color.RED );
						}
						else
						{
							renderComponent.setForeground( getSelectedRow() == row ? getSelectionForeground() : getForeground() );
						}
					}
					else
					{
						renderComponent.setForeground( getSelectedRow() == row ? getSelectionForeground() : getForeground() );
					}
					return renderComponent;
				}
			};
			_tableSorter.setTableHeader( _table.getTableHeader() );
			final ListSelectionModel selModel = new DefaultListSelectionModel();
			// Single selection, so getSelectedApp always refers to at most one handler.
			selModel.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			final SelectionListener selectionListener = new SelectionListener();
			selModel.addListSelectionListener( selectionListener );
			_table.setSelectionModel( selModel );

			final ListMouseListener mouseListener = new ListMouseListener();
			_table.addMouseListener( mouseListener );
			// A non-configurable pane shows an empty panel in place of the table.
			final JScrollPane listScrollPane = new JScrollPane( _configurable ? _table : new JPanel() );
			final JViewport jViewport = new JViewport();
			listScrollPane.setRowHeader( jViewport );
			add( listScrollPane, "0, " + rowCount );
			rowCount++;
			final JPanel buttonPanel = new JPanel( true );
			buttonPanel.setOpaque( false );
			buttonPanel.setLayout( new FlowLayout( FlowLayout.LEFT ) );

			// Only add can be enabled at start; delete, configure and update wait for a selection.
			_addButton = new FsButton( _guiHost.getResourceBundle().getString( "global_add" ) );
			_addButton.setOpaque( false );
			_addButton.setEnabled( _configurable );
			_addButton.addActionListener( this );
			buttonPanel.add( _addButton );

			_removeButton = new FsButton( _guiHost.getResourceBundle().getString( "global_delete" ) );
			_removeButton.setOpaque( false );
			_removeButton.setEnabled( false );
			_removeButton.addActionListener( this );
			buttonPanel.add( _removeButton );

			_editButton = new FsButton( _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Configure" ) );
			_editButton.setOpaque( false );
			_editButton.setEnabled( false );
			_editButton.addActionListener( this );
			buttonPanel.add( _editButton );

			_updateButton = new FsButton( _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.webApplications_Update" ) );
			_updateButton.setOpaque( false );
			_updateButton.setEnabled( false );
			_updateButton.addActionListener( this );
			buttonPanel.add( _updateButton );

			final JButton[] additionalButtons = getAdditionalWebAppRelatedButtons();
			// The subclass must return a non-null array; its buttons follow the four standard
			// ones.
			for( JButton btn : additionalButtons )
			{
				buttonPanel.add( btn );
			}

			add( buttonPanel, "0, " + rowCount );
		}

		@Override
		public void actionPerformed( final ActionEvent e )
		{
			// Dispatches on which of the four standard buttons fired; other sources are ignored.
			final Object source = e.getSource();

			if( source.equals( _addButton ) )
			{
				final List<D> list = getDescriptorList();
				if( !list.isEmpty() )
				{
					// Sorts the subclass's list in place by display name, ignoring case, before
					// offering it for selection.
					list.sort( ( o1, o2 ) -> o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() ) );
					final ListInputDialog dialog = new ListInputDialog( _parent, list, getDescriptorListTitle(), _guiHost.getResourceBundle().getString( "global_add" ), false );
					final Object resultObj = dialog.getResultValue();
					// A null result means the dialog was closed without a choice, so nothing
					// changes.
					if( resultObj == null )
					{
						return;
					}
					final D resultApp = (D) resultObj;
					// check if the project already has this application.
					final String displayName = resultApp.getModuleName() + '.' + resultApp.getDisplayName();
					// Duplicates are matched by component name and module name only, so another
					// version of an installed component is also refused.
					if( !containsApp( resultApp ) )
					{
						final H app;
						try
						{
							app = installApp( resultApp );
						}
						catch( ResourceConflictException r )
						{
							// On a resource conflict the list stays as it was; the flag is cleared
							// and listeners are still notified.
							CMSDialog.showErrorDialog( _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.ApplicationsPanel_MessageInstallResourceConflict", new String[] { displayName, r.getMessage() } ) );
							_configChanged = false;
							fireConfigChangedEvent();
							return;
						}
						// When installApp returns null, the list, the flag and the listeners are
						// all left untouched.
						if( app != null )
						{
							_apps.add( app );
							refreshTableModel();

							_configChanged = true;

							fireConfigChangedEvent();
						}
					}
					else
					{
						CMSDialog.showErrorDialog( _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.ApplicationsPanel_MessageAlreadyInstalled", displayName ) );
						_configChanged = false;
						fireConfigChangedEvent();
					}
				}
				else
				{
					CMSDialog.showInfoDialog( _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.webApplications_MessageNoAppFound" ) );
				}
			}
			else if( source.equals( _removeButton ) )
			{
				final H selection = getSelectedApp();
				if( selection != null )
				{
					final String yesNoMessage = _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.webApplications_MessageUninstallYesNo", selection.getDescriptor().getDisplayName() );
					final int result = CMSDialog.showYesNoCancelDialog( _guiHost.getResourceBundle().getString( "global_Remove" ), yesNoMessage );

					if( result == CMSDialog.YES )
					{
						// Runs only after a Yes answer. The handler leaves the list before
						// uninstallApp is called, and then the buttons are disabled because no row
						// stays selected.
						_apps.remove( selection );
						uninstallApp( selection );
						refreshTableModel();
						_removeButton.setEnabled( false );
						_updateButton.setEnabled( false );
						_editButton.setEnabled( false );

						_configChanged = true;

						fireConfigChangedEvent();
						fireSelectionChanged( null );
					}
				}
			}
			else if( source.equals( _editButton ) )
			{
				openConfigurationDialog();
			}
			else if( source.equals( _updateButton ) )
			{
				final H selection = getSelectedApp();
				if( selection != null )
				{
					// ask for confirmation unless the installed version is older than the component version
					if( !checkAppVersion( selection ) )
					{
						final int result = CMSDialog.showYesNoCancelDialog( _parent, _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.webApplications_Update" ), _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.ModuleConfigurationPanel_ComponentVersionIgnoreMsg" ) );
						if( result != CMSDialog.YES )
						{
							return;
						}
					}

					// The model holds a copy of _apps in the same order as of the last refresh, so
					// this index is valid in _apps. Example: for [A, B, C], updating B removes it
					// at index 1 and inserts B' there, giving [A, B', C].
					final int selectedIndex = _tableModel.indexOf( selection ); // Make sure to add the updated component at the same position
					_apps.remove( selection );
					// Taken before updateApp so the error messages can still name the component.
					final ComponentDescriptor descriptor = selection.getDescriptor();
					try
					{
						final H newApp = updateApp( selection );
						if( newApp != null )
						{
							_apps.add( selectedIndex, newApp );
							refreshTableModel();

							_updateButton.setEnabled( false );
							_removeButton.setEnabled( false );

							_configChanged = true;

							fireConfigChangedEvent();
						}
					}
					catch( IOException ex )
					{
						// A wrapped ResourceConflictException gets its own message with the
						// conflict detail; any other IOException gets the generic update-failure
						// message.
						if( ex.getCause() instanceof ResourceConflictException )
						{
							CMSDialog.showErrorDialog( _parent, _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.ApplicationsPanel_MessageUpdateResourceConflict", new String[] { descriptor.getModuleName() + '.' + descriptor.getDisplayName(), ex.getCause().getMessage() } ), ( ex.getCause() ) );
						}
						else
						{
							CMSDialog.showErrorDialog( _parent, _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.webApplications_MessageUpdateFailure", descriptor.getModuleName() + '.' + descriptor.getDisplayName() ), ex );
						}
					}
				}
			}
		}

		private H getSelectedApp()
		{
			// getSelectedRow gives -1 with no selection, which getApp turns into null.
			return getApp( _table.getSelectedRow() );
		}

		private H getApp( int row )
		{
			// Checks the view row against the table's row count and returns null for anything
			// outside.
			if( row > -1 && row < _table.getRowCount() )
			{
				return (H) _table.getValueAt( row, -1 );
			}
			return null;
		}

		private void refreshTableModel()
		{
			// Builds a fresh snapshot of _apps and hands it to the sorter, so the table reflects
			// the latest additions and removals.
			_tableModel = new TableListModel( _apps );
			_tableSorter.setTableModel( _tableModel );
		}

		private boolean containsApp( D descriptor )
		{
			for( H app : _apps )
			{
				final D ad = app.getDescriptor();
				// Both the component name and the module name must match.
				if( descriptor.getName().equals( ad.getName() ) && descriptor.getModuleName().equals( ad.getModuleName() ) )
				{
					return true;
				}
			}

			return false;
		}

		public abstract JButton[] getAdditionalWebAppRelatedButtons();

		/**
		 * May return null to leave the list unchanged; throws ResourceConflictException to report
		 * a conflict to the user.
		 */
		public abstract H installApp( final D resultApp ) throws ResourceConflictException;

		public abstract void fireConfigChangedEvent();

		public abstract void fireSelectionChanged( H app );

		public abstract List<D> getDescriptorList();

		public abstract String getDescriptorListTitle();

		public abstract void uninstallApp( final H selection );

		/**
		 * Result replaces the selection at its old index; an IOException whose cause is a
		 * ResourceConflictException gets the conflict message.
		 */
		public abstract H updateApp( final H selection ) throws IOException;

		boolean checkAppVersion( final H app )
		{
			// compareVersion gives 1 when the installed version is newer and 0 when the two are
			// equal; any other result makes this true.
			final int compareResult = AbstractDescriptor.compareVersion( app.getEnvironment().getInstalledVersion(), app.getDescriptor().getVersion() );
			return compareResult != 1 && compareResult != 0;
		}

		void openConfigurationDialog()
		{
			try
			{
				// Needs a selected, configurable component. The Configuration is initialised with
				// module name, component name and the handler's environment before the dialog
				// opens, and any Throwable is logged and shown with its stack trace.
				final H application = getSelectedApp();
				if( application != null )
				{
					final D descriptor = application.getDescriptor();
					if( getManager( ModuleManager.class ).isConfigurable( descriptor.getModuleName(), descriptor.getName(), true ) )
					{
						final Configuration<E> configuration = (Configuration<E>) ModuleManager.Util.getConfiguration( getManager( ModuleManager.class ), descriptor.getModuleName(), descriptor.getName() );
						if( configuration != null )
						{
							configuration.init( descriptor.getModuleName(), descriptor.getName(), application.getEnvironment() );
							openConfigurationDialog( descriptor, configuration );
						}
					}
				}
			}
			catch( final Throwable t )
			{
				Logging.logError( t.getMessage(), t, getClass() );
				displayExceptionDialog( t );
			}
		}

		private void displayExceptionDialog( final Throwable t )
		{
			// Builds an error request with an OK choice, attaches the stack trace component and
			// shows the throwable's message as its text.
			final RequestOperation requestOperation = Objects.requireNonNull( _broker.requireSpecialist( OperationAgent.TYPE ).getOperation( RequestOperation.TYPE ) );
			final LocalizationAgent localizationAgent = _broker.requireSpecialist( LocalizationAgent.TYPE );
			localizationAgent.getMessage( "global_showDetails" );
			requestOperation.addOk();
			requestOperation.setKind( RequestOperation.Kind.ERROR );
			requestOperation.getConfigurator( JavaClientRequestConfigurator.class ).setAdditionalComponent(
					getExceptionComponent( t )
			);
			requestOperation.perform( t.getMessage() );
		}

		private JComponent getExceptionComponent( final Throwable t )
		{
			// Full stack trace in a read-only text area inside a 500 x 200 scroll pane.
			JTextArea textArea = new JTextArea( ExceptionUtils.getStackTrace( t ) );
			JScrollPane scrollPane = new JScrollPane( textArea );
			scrollPane.setPreferredSize( new Dimension( 500, 200 ) );

			textArea.setEditable( false );
			return scrollPane;
		}

		void openConfigurationDialog( Descriptor descriptor, Configuration<E> configuration )
		{
			// Opens the module configuration dialog for the given descriptor, titled with the same
			// "Configure" text as the edit button.
			final ModuleConfigurationDialog dialog = new ModuleConfigurationDialog(
					_parent, _guiHost, configuration,
					_guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.ModuleConfigurationPanel_Configure" ), descriptor );
			dialog.setVisible( true );
		}

		/**
		 * Returning null keeps the two-row layout without a top panel.
		 */
		public abstract JPanel getAdditionalTopPanel();
		/**
		 * Asked again each time a TableListModel is built; these names follow the two built-in
		 * columns.
		 */
		protected abstract String[] getAdditionalColNames();
		/**
		 * Gives the cell value for an additional column, identified by its column name.
		 */
		protected abstract Object getValueAt( H app, String colName );

		protected class SelectionListener implements ListSelectionListener
		{
			@Override
			public void valueChanged( final ListSelectionEvent listSelectionEvent )
			{
				final H app = getSelectedApp();
				if( app != null )
				{
					final D descriptor = app.getDescriptor();
					// System components cannot be removed or updated, unknown ones cannot be
					// configured or updated, and configure also needs ModuleManager to report the
					// component as configurable. A cleared selection passes no handler and leaves
					// the buttons as they are.
					final boolean isSystem = descriptor instanceof AbstractDescriptor && AbstractDescriptor.class.cast( descriptor ).isSystem();
					_removeButton.setEnabled( !isSystem );
					fireSelectionChanged( app );
					_editButton.setEnabled( !descriptor.isUnknown() && getManager( ModuleManager.class ).isConfigurable( descriptor.getModuleName(), descriptor.getName(), true ) );
					_updateButton.setEnabled( !descriptor.isUnknown() && !isSystem );
				}
			}
		}

		protected class ListMouseListener implements MouseListener
		{
			@Override
			public void mouseEntered( MouseEvent mouseEvent )
			{

			}

			@Override
			public void mouseExited( MouseEvent mouseEvent )
			{

			}

			@Override
			public void mousePressed( MouseEvent mouseEvent )
			{

			}

			@Override
			public void mouseReleased( MouseEvent mouseEvent )
			{

			}

			@Override
			public void mouseClicked( MouseEvent mouseEvent )
			{
				// A double-click opens the configuration under the same conditions that enable the
				// edit button.
				if( mouseEvent.getClickCount() == 2 )
				{
					final H app = getSelectedApp();
					if( app != null )
					{
						final D des = app.getDescriptor();
						if( !des.isUnknown() && getManager( ModuleManager.class ).isConfigurable( des.getModuleName(), des.getName(), true ) )
						{
							openConfigurationDialog();
						}
					}
				}
			}
		}

		/**
		 * Two built-in columns (name, version) followed by the subclass columns; column -1 is a
		 * private channel that returns the handler itself.
		 */
		protected class TableListModel extends AbstractTableModel
		{
			private static final long serialVersionUID = -8575941141980460425L;
			private final String[] _colNames = new String[] { _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.webApplications_Name" ), _guiHost.getResourceBundle().getString( "fs-resource.fs.admin.gui.projectpanels.webApplications_Version" ) };
			private final String[] _additionalColNames;
			private final List<H> _applications;

			TableListModel( final List<H> applications )
			{
				_additionalColNames = getAdditionalColNames();
				// Copies the list so later changes to _apps reach the table only through
				// refreshTableModel.
				_applications = new ArrayList<>( applications );
			}

			@Override
			public int getColumnCount()
			{
				return _colNames.length + _additionalColNames.length;
			}

			@Override
			public int getRowCount()
			{
				return _applications.size();
			}

			@Override
			public String getColumnName( int i )
			{
				// Indexes past the built-in columns map onto the additional names. Example: with
				// two built-in columns and ["Status"], column 2 reads index 0.
				if( i < _colNames.length )
				{
					return _colNames[i];
				}
				else
				{
					return _additionalColNames[i - _colNames.length];
				}
			}

			public int indexOf( final H app )
			{
				return _applications.indexOf( app );
			}

			public H getValue( int row )
			{
				if( row > -1 && row < _applications.size() )
				{
					return _applications.get( row );
				}
				return null;
			}

			@Override
			public Object getValueAt( final int row, final int column )
			{
				// Row is a model index and is not range-checked here, unlike in getValue.
				final H app = _applications.get( row );

				if( column == -1 )
				{
					return app;
				}

				final D descriptor = app.getDescriptor();

				if( column == 0 )
				{
					return descriptor.getDisplayName();
				}

				// Column 1 shows the descriptor's version for unknown components and the
				// environment's installed version otherwise.
				if( column < _colNames.length )
				{
					if( descriptor.isUnknown() )
					{
						return descriptor.getVersion();
					}
					else
					{
						final E env = app.getEnvironment();
						return env.getInstalledVersion();
					}
				}

				// Calls the pane's getValueAt, which this method's own name would otherwise hide.
				return ApplicationListPane.this.getValueAt( app, _additionalColNames[column - _colNames.length] );
			}

			@Override
			public boolean isCellEditable( final int row, final int column )
			{
				// All cells are read-only; changes go through the buttons only.
				return false;
			}
		}
	}
}
