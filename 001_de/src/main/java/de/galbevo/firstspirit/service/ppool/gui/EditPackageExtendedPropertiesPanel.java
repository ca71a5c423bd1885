/*
 * Builds a Swing panel for editing two per-package options, name space enhancement and overwrite
 * during import, and keeps the package in step with the user's edits. Each option gets a global
 * checkbox and a sortable table of per-type exceptions; the checkboxes, Add and Delete buttons,
 * and a table model listener all write straight through to the package held in _packageToEdit. Add
 * opens an ExtendedPropertiesDialog that lists only the item types not yet in the target table;
 * its OK action appends the checked rows and stores a per-class value opposite to the global flag.
 * The panel must be built with getExtendedPropertiesPanel before setPackageToEdit or setValues is
 * called, because those fill the checkboxes and sorters that the build creates.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.service.ppool.PackagePoolItemTypes;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Owns the components of both sections and the mutable state their listeners share. As a
 * DocumentListener it passes every text change on to the owning package dialog.
 */
public class EditPackageExtendedPropertiesPanel
        implements DocumentListener
{
    /**
     * Target of every write made by the listeners. It stays null until a package is passed in, so
     * toggling a checkbox or editing a table before then has no package to write to.
     */
    private de.galbevo.firstspirit.access.packagepool.Package _packageToEdit;

    private TableSorter _sorterNseTable;
    private TableSorter _sorterOverwriteTable;
    /**
     * Replaced by each ExtendedPropertiesDialog as it builds its table. The OK action and
     * CheckBoxHeaderListener always read it through this field, so they act on the dialog opened
     * most recently.
     */
    private TableSorter _sorterTypesTable;
    private JTable _nseJTable;
    private JTable _overwriteJTable;
    private FsButton _deleteNseType;
    private FsButton _deleteOverwriteType;
    /**
     * Rows last loaded for the name space table. While the panel is built it is still null, so
     * that table starts with null data, just as the overwrite table does explicitly.
     */
    private Object[][] _nseTableData;

    private JCheckBox _jcheckboxUseNseGlobal;
    private JCheckBox _jcheckboxUseOverwriteGlobal;

    private GuiHost _host;

    private EditPackagePropertiesDialog _packageDialog;

    private ExtendedPropertiesDialog _extendedPropertiesDialog;
    /**
     * Model row index written by both tables' selection listeners and both delete actions, with -1
     * for none; RowTableModelListener reads it to find the edited row.
     */
    private int _selectedRow = -1;
    private int _modelRow = -1;

    /**
     * Leaves the package unset; setPackageToEdit must supply it before the panel is used.
     */
    public EditPackageExtendedPropertiesPanel( EditPackagePropertiesDialog packageDialog, GuiHost host )
    {
        this(packageDialog,host,null);
    }


    public EditPackageExtendedPropertiesPanel( EditPackagePropertiesDialog packageDialog,
                                               GuiHost host,
                                               de.galbevo.firstspirit.access.packagepool.Package packageToEdit )
    {
        _host = host;
        _packageDialog = packageDialog;
        _packageToEdit = packageToEdit;
        _extendedPropertiesDialog = null;
    }

    /**
     * Stacks the two sections in a 3x5 TableLayout with an 8-pixel margin and a 10-pixel gap. Both
     * rows are FILL, so the sections share the height equally.
     */
    public JPanel getExtendedPropertiesPanel()
    {
        final double border = 8.0;
        final double rowsGap = 5;
        final double[][] size = {
                {border, TableLayout.FILL, border},
                {border, TableLayout.FILL, 10, TableLayout.FILL, border}};

        final LayoutManager tbl = new TableLayout( size );
        final JPanel panel = new JPanel();
        panel.setOpaque( false );
        panel.setLayout( tbl );

        panel.add( initNameSpaceEnhancementPanel(), "1, 1, 1, 1" );
        panel.add( initOverwriteDuringImportPanel(), "1, 3, 1, 3" );
        return panel;
    }

    /**
     * Lays out the name space section as a checkbox row, a caption row, a table row fixed at 110
     * pixels, and a right-aligned button row. The components it creates are kept in fields that
     * setValues and the listeners use later.
     */
    private Component initNameSpaceEnhancementPanel()
    {
        final double border = 2.0;
        final double rowsGap = 0.0;
        final double[][] size = {
                {border, TableLayout.FILL, border},
                {border, TableLayout.FILL, 5, TableLayout.PREFERRED, rowsGap, 110, rowsGap, TableLayout.PREFERRED, border}};
        final LayoutManager tbl = new TableLayout( size );

        final JComponent panel = new JPanel();
        panel.setOpaque( false );
        panel.setBorder( BorderFactory.createTitledBorder( _host.getResourceBundle()
                .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_NameSpaceEnhancementTitle" ) ) );
        panel.setLayout( tbl );

        _jcheckboxUseNseGlobal = new JCheckBox( _host.getResourceBundle()
                .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_ActivateGlobally_NameSpaceEnhancement" ) );
        _jcheckboxUseNseGlobal.setToolTipText( _host.getResourceBundle()
                .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_ActivateGlobally_NameSpaceToolTip" ) );
        // Writes straight to the package on every state change. A programmatic setSelected in
        // setValues therefore also reaches the package, with the same value.
        _jcheckboxUseNseGlobal.addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                final boolean selected = ( e.getStateChange() == ItemEvent.SELECTED );
                _packageToEdit.setUseNameSpaceEnhancement( selected );
            }
        } );
        panel.add( _jcheckboxUseNseGlobal, "1, 1, 1, 1" );

        Component tableTile = new  JLabel( _host.getResourceBundle()
                .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_TypeBasesSettings" ) );
        panel.add( tableTile, "1, 3, 1, 3" );

        final String[] columnNames = new String[] {
                _host.getResourceBundle()
                        .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_Store" ),
                _host.getResourceBundle()
                        .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_Type" ),
                _host.getResourceBundle()
                        .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_TypeIdentifier" ),
                _host.getResourceBundle()
                        .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_Activate" ) };

        _sorterNseTable = new TableSorter();
        // The JTable views the sorter, not the model, so selected rows are view indices and must
        // go through modelIndex before they are used on the model's data.
        _nseJTable = new JTable( _sorterNseTable );
        // Gives the sorter its model, then sizes the columns. The sizing reads columns 0 to 3, so
        // the model must have at least four columns.
        createTableModel( _nseJTable, setTableModel( columnNames, _nseTableData ), _sorterNseTable);
        _nseJTable.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));

        final JComponent nseScrollPane = new JScrollPane( _nseJTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        nseScrollPane.setOpaque( false );
        nseScrollPane.setBorder( BorderFactory.createEtchedBorder() );

        // Only a real selection is handled; a cleared selection (-1) leaves _modelRow and both
        // buttons as they are. Selecting here disables the overwrite table's Delete, so only one
        // Delete button is active at a time.
        _nseJTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int selectedRow = _nseJTable.getSelectedRow();
                if( selectedRow != -1 )
                {
                    _modelRow = _sorterNseTable.modelIndex( selectedRow );
                    _deleteOverwriteType.setEnabled( false );
                    _deleteNseType.setEnabled( true );
                }
            }
        } );

        // The listener is attached to the underlying model, not the sorter, so the source check in
        // RowTableModelListener compares against getTableModel().
        TableModel tableModel = _sorterNseTable.getTableModel();
        tableModel.addTableModelListener( new RowTableModelListener() );

        panel.add( nseScrollPane, "1, 5, 1, 5" );

        JPanel btnPanel = new JPanel();
        btnPanel.setLayout( new FlowLayout() );

		final AbstractButton addNseType = new FsButton(_host.getResourceBundle().getString( "global_add" ));
		addNseType.setFont(addNseType.getFont().deriveFont(Font.PLAIN, 10F));

        // Each click opens a new dialog bound to this table's sorter. The dialog is kept in
        // _extendedPropertiesDialog, while the overwrite section does not keep its dialog.
        final AbstractAction openExtPropNseListener = new AbstractAction()
        {
			private static final long serialVersionUID = 7090711295835325030L;

			public void actionPerformed(ActionEvent e)
            {
                _extendedPropertiesDialog = new ExtendedPropertiesDialog(_packageDialog,
                        _host,
                        _sorterNseTable );
            }
        };
        addNseType.addActionListener( openExtPropNseListener );

		_deleteNseType = new FsButton(_host.getResourceBundle().getString( "global_delete" ));
		_deleteNseType.setEnabled(false);
		_deleteNseType.setFont(_deleteNseType.getFont().deriveFont(Font.PLAIN, 10F));

        final AbstractAction deletePropNseListener = new AbstractAction()
        {
			private static final long serialVersionUID = 4814283977927405920L;

			// The row's class is read from the model data before removeRow. This order keeps
			// _modelRow pointing at the row being deleted; it is first removed as a key from the
			// package's name space map, then from the table.
			public void actionPerformed(ActionEvent e)
            {
                int selectedRow = _nseJTable.getSelectedRow();
                _selectedRow = selectedRow;
                if (selectedRow != -1)
                {
                    _modelRow = _sorterNseTable.modelIndex( selectedRow );
                    ExtPropertiesTableModel model = (ExtPropertiesTableModel) _sorterNseTable.getTableModel();
                    Object[][] data = model.getData();

                    getPackageToEdit().getAllNameSpaceEnhancements().remove( data[_modelRow][0] );
                    ((ExtPropertiesTableModel)_sorterNseTable.getTableModel()).removeRow( _modelRow);
                    _deleteNseType.setEnabled( false );
                }
            }
        };
		_deleteNseType.addActionListener(deletePropNseListener);

        btnPanel.add(addNseType);
        btnPanel.add(_deleteNseType);

        panel.add( btnPanel, "1, 7, 1, 7, RIGHT, TOP" );

        return panel;
    }

	/**
	 * Mirrors initNameSpaceEnhancementPanel with the overwrite setters and the overwrite sorter
	 * and table. The fixed table height and row layout are the same.
	 */
	public JPanel initOverwriteDuringImportPanel()
	{
		final double border = 2.0;
		final double rowsGap = 0.0;
		final double [][] size = {
            { border, TableLayout.FILL, border },
            { border, TableLayout.FILL, 5, TableLayout.PREFERRED, rowsGap, 110, rowsGap, TableLayout.PREFERRED, border } };
    	final LayoutManager tbl = new TableLayout( size );

		JPanel panel = new JPanel();
		panel.setOpaque( false );
        panel.setBorder( BorderFactory.createTitledBorder( _host.getResourceBundle()
                .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_ImportConflictSettings" ) ) );
    	panel.setLayout( tbl );

        _jcheckboxUseOverwriteGlobal = new JCheckBox(_host.getResourceBundle()
                .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_ActivateGlobally_Overwrite" ) );
        _jcheckboxUseOverwriteGlobal.setToolTipText( _host.getResourceBundle()
                .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_ActivateGlobally_OverwriteToolTip" ) );
        _jcheckboxUseOverwriteGlobal.addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                final boolean selected = ( e.getStateChange() == ItemEvent.SELECTED );
                _packageToEdit.setOverwriteDuringImport( selected );
            }
        } );
        panel.add( _jcheckboxUseOverwriteGlobal, "1, 1, 1, 1" );

        Component tableTile = new  JLabel( _host.getResourceBundle()
                .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_OverwriteTableTitle" ) );
        panel.add( tableTile, "1, 3, 1, 3" );

		final String[] columnNames = new String[] {
					_host.getResourceBundle().getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_Store" ),
					_host.getResourceBundle().getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_Type" ),
					_host.getResourceBundle().getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_TypeIdentifier" ),
					_host.getResourceBundle().getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_Activate" ) };

		_sorterOverwriteTable = new TableSorter();
		_overwriteJTable = new JTable( _sorterOverwriteTable );
        // The cast to Object[][] makes the null match the setTableModel signature. The table
        // starts empty until setValues loads real rows.
        createTableModel( _overwriteJTable, setTableModel( columnNames, (Object[][]) null ), _sorterOverwriteTable );
        _overwriteJTable.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));

        final JComponent nseScrollPane = new JScrollPane( _overwriteJTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        nseScrollPane.setOpaque( false );
        nseScrollPane.setBorder( BorderFactory.createEtchedBorder() );

        // Same enabling rule as the name space table, reversed: selecting here disables the name
        // space Delete and enables this one.
        _overwriteJTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int selectedRow = _overwriteJTable.getSelectedRow();
                if (selectedRow != -1)
                {
                    _modelRow = _sorterOverwriteTable.modelIndex( selectedRow );
                    _deleteNseType.setEnabled( false );
                    _deleteOverwriteType.setEnabled( true );
                }
            }
        } );

        TableModel tableModel = _sorterOverwriteTable.getTableModel();
        tableModel.addTableModelListener( new RowTableModelListener() );

		panel.add( nseScrollPane, "1, 5, 1, 5" );
		
		JPanel btnPanel = new JPanel();  
        btnPanel.setLayout( new FlowLayout() );
                    
		final AbstractButton addOverwriteType = new FsButton(_host.getResourceBundle().getString( "global_add" ));
		addOverwriteType.setFont(addOverwriteType.getFont().deriveFont(Font.PLAIN, 10F));

        final AbstractAction openExtPropOverwriteListener = new AbstractAction()
        {
			private static final long serialVersionUID = 2067181281792280717L;

			public void actionPerformed(ActionEvent e)
            {
                new ExtendedPropertiesDialog(_packageDialog,
                        _host,
                        _sorterOverwriteTable );
            }
        };
        addOverwriteType.addActionListener( openExtPropOverwriteListener );

		_deleteOverwriteType = new FsButton(_host.getResourceBundle().getString( "global_delete" ));
		_deleteOverwriteType.setEnabled(false);
		_deleteOverwriteType.setFont(_deleteOverwriteType.getFont().deriveFont(Font.PLAIN, 10F));

        final AbstractAction deletePropOverwriteListener = new AbstractAction()
        {
			private static final long serialVersionUID = 5933518889807102030L;

			// Same order as the name space delete: the class in column element 0 is removed from
			// the package's overwrite settings before the model row is removed.
			public void actionPerformed(ActionEvent e)
            {
                int selectedRow = _overwriteJTable.getSelectedRow();
                _selectedRow = selectedRow;
                if (selectedRow != -1)
                {
                    _modelRow = _sorterOverwriteTable.modelIndex( selectedRow );

                    ExtPropertiesTableModel model = (ExtPropertiesTableModel) _sorterOverwriteTable.getTableModel();
                    Object[][] data = model.getData();

                    getPackageToEdit().getAllOverwriteDuringImportSettings().remove(data[_modelRow][0]);
                    ((ExtPropertiesTableModel)_sorterOverwriteTable.getTableModel()).removeRow( _modelRow);
                    _deleteOverwriteType.setEnabled( false );
                }
            }
        };
        _deleteOverwriteType.addActionListener( deletePropOverwriteListener );

        btnPanel.add( addOverwriteType );
        btnPanel.add( _deleteOverwriteType );

        panel.add( btnPanel, "1, 7, 1, 7, RIGHT, TOP" );
        return panel;
	}

    /**
     * Static factory that pairs column names with row data; data may be null, as the initial
     * overwrite table shows.
     */
    public static ExtPropertiesTableModel setTableModel(String columnNames[], Object data[][])
    {
        ExtPropertiesTableModel model = new ExtPropertiesTableModel(columnNames);
        model.setData(data);
        return model;
    }

    public void createTableModel( JTable jTable, TableModel tableModel, TableSorter sorter)
    {
        createTableModel( jTable, tableModel, sorter, null);
    }

    /**
     * Sets up a table for sorting and sizing. Single selection keeps getSelectedRow well defined,
     * and header reordering is off, so the view column checked by RowTableModelListener stays at
     * index 3.
     */
    public void createTableModel( JTable jTable,
                                  TableModel tableModel,
                                  TableSorter sorter,
                                  TableHeaderCheckBox checkboxHeaderItem)
    {

        jTable.getTableHeader().setReorderingAllowed( false );
        jTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        sorter.setTableModel( tableModel );
        sorter.setTableHeader( jTable.getTableHeader() );
        sorter.setSortingStatus( 0, 1 );
        sorter.setColumnComparator( ImageIcon.class, TableSorter.COMPARABLE_COMAPRATOR );
        sorter.setColumnComparator( String.class, TableSorter.LEXICAL_COMPARATOR );
        sorter.setColumnComparator( Boolean.class, TableSorter.LEXICAL_COMPARATOR );

        // Columns 0, 1 and 3 are sized from their header text using the header font. For a header
        // 48 pixels wide, the minimum is 48 and the maximum and preferred widths are 68. Column 2
        // gets no limit, so it takes the remaining width.
        FontMetrics fm = jTable.getFontMetrics( jTable.getTableHeader().getFont() );
        TableColumn col0 = jTable.getColumnModel().getColumn( 0 );
        int stringWidth = fm.stringWidth( jTable.getTableHeader().getColumnModel().getColumn( 0 ).getHeaderValue().toString() );
        col0.setMinWidth( stringWidth );
        col0.setMaxWidth( stringWidth + 20 );
        col0.setPreferredWidth( stringWidth + 20 );

        TableColumn col1 = jTable.getColumnModel().getColumn( 1 );
        stringWidth = fm.stringWidth( jTable.getTableHeader().getColumnModel().getColumn( 1 ).getHeaderValue().toString() );
        col1.setMinWidth( stringWidth );
        col1.setMaxWidth( stringWidth + 20 );
        col1.setPreferredWidth( stringWidth + 20 );

        TableColumn col3 = jTable.getColumnModel().getColumn( 3 );
        stringWidth = fm.stringWidth( jTable.getTableHeader().getColumnModel().getColumn( 3 ).getHeaderValue().toString() );
        col3.setMinWidth( stringWidth );
        col3.setMaxWidth( stringWidth + 20 );
        col3.setPreferredWidth( stringWidth + 20 );

        // Only when a header checkbox is given is it installed as column 3's header renderer and
        // wired to CheckBoxHeaderListener. Every call in this panel passes null or uses the
        // three-argument overload.
        if( checkboxHeaderItem != null)
        {
            col3.setHeaderRenderer(checkboxHeaderItem);
            ItemListener checkboxHeaderItemListener = new CheckBoxHeaderListener();
            checkboxHeaderItem.addItemListener(checkboxHeaderItemListener);
        }
    }

    public void changedUpdate( DocumentEvent e )
    {
        _packageDialog.changedUpdate( e );
    }

    /**
     * Insert and remove events reach the package dialog as changedUpdate calls, so it sees one
     * kind of event for every text change.
     */
    public void insertUpdate( final DocumentEvent e )
    {
        changedUpdate( e );
    }

    public void removeUpdate( DocumentEvent e )
    {
        changedUpdate( e );
    }

    /**
     * Swaps the package and refreshes the whole display. It needs the built panel, since setValues
     * uses the checkboxes and sorters.
     */
    public void setPackageToEdit(de.galbevo.firstspirit.access.packagepool.Package toEdit)
    {
        _packageToEdit = toEdit;
        setValues();
    }

    public de.galbevo.firstspirit.access.packagepool.Package getPackageToEdit()
    {
        return _packageToEdit;
    }

    /**
     * Copies the package state into both checkboxes and both tables. Setting the checkboxes
     * triggers their item listeners, which write the same values back. setData fires a data
     * changed event, so an empty result also repaints a table that previously showed rows.
     */
    public void setValues()
    {
        _jcheckboxUseNseGlobal.setSelected( _packageToEdit.useNameSpaceEnhancement() );
        _jcheckboxUseOverwriteGlobal.setSelected( _packageToEdit.overwriteDuringImport() );

        _nseTableData = loadSettingFromPackage(_packageToEdit.getAllNameSpaceEnhancements());
        ((ExtPropertiesTableModel)_sorterNseTable.getTableModel()).setData( _nseTableData );
        // fireTableDataChanged is sent as a TableModelEvent of type UPDATE, so
        // RowTableModelListener receives it. It writes to the package only if _modelRow is set and
        // view column 3 is selected in that table.
        if( _nseTableData.length > 0)
        {
            ((AbstractTableModel)_sorterNseTable.getTableModel()).fireTableDataChanged();
        }

        Object[][] overwriteTableData = loadSettingFromPackage(_packageToEdit.getAllOverwriteDuringImportSettings());
        ((ExtPropertiesTableModel)_sorterOverwriteTable.getTableModel()).setData( overwriteTableData );
        if( overwriteTableData.length > 0)
        {
            ((AbstractTableModel)_sorterOverwriteTable.getTableModel()).fireTableDataChanged();
        }
    }

    /**
     * Turns a class-to-Boolean map into table rows of five elements: the class, store icon, type
     * icon, localized name, and the flag. A null map gives an empty array, and classes with no
     * matching PackagePoolItemTypes entry are dropped. Row order follows the map's iteration
     * order.
     */
    private static Object[][] loadSettingFromPackage(Map<Class<? extends PackagePoolItem>, Boolean> settingsMap)
    {
        if( settingsMap == null)
        {
            return new Object[0][];
        }
        List<Object[]> result = new ArrayList<Object[]>();
        for( Map.Entry<Class<? extends PackagePoolItem>, Boolean> entry : settingsMap.entrySet())
        {
            Object[] itemRessources = getItemRessourcesByClass(entry.getKey());
            if( itemRessources != null)
            {
                Object[] row = new Object[] {entry.getKey(),
                        itemRessources[0],
                        itemRessources[1],
                        itemRessources[2],
                        entry.getValue() };
                result.add( row );
            }
        }
        return result.toArray( new Object[result.size()][] );
    }

    /**
     * Searches PackagePoolItemTypes linearly and returns the first type whose class equals clazz
     * as a three-element array (store icon, icon, name from CMSResourceBundle), or null when none
     * matches.
     */
    private static Object[] getItemRessourcesByClass(Class<? extends PackagePoolItem> clazz)
    {
        Object[] data = new Object[3];
        PackagePoolItemTypes[] types = PackagePoolItemTypes.values();
        for (PackagePoolItemTypes type : types)
        {
            if( type.getClazz().equals( clazz ) )
            {
                data[ 0 ] = type.getStoreIcon();
                data[ 1 ] = type.getIcon();
                data[ 2 ] = CMSResourceBundle.getString( type.getRessourceKey() );
                return data;
            }
        }
        return null;
    }

    /**
     * Modal-style chooser that lists item types not yet in the parent table, each with a selection
     * checkbox. It is bound to one parent sorter, whose identity later decides which package
     * setting OK writes.
     */
    class ExtendedPropertiesDialog extends SelfDisposingDialog
    {
        private TableSorter _parentTableSorter;
        private final TableHeaderCheckBox _checkboxHeaderItem;

        /**
         * The whole dialog is built and shown inside the constructor, so creating it with new is
         * enough to display it; callers do not need to keep the reference.
         */
        ExtendedPropertiesDialog( Dialog packageDialog, GuiHost host, TableSorter parentTableSorter )
        {
            super( packageDialog );
            _host = host;
            _parentTableSorter = parentTableSorter;
            _checkboxHeaderItem = new TableHeaderCheckBox();
            initDialog();
        }

        private void initDialog()
        {
            setTitle(_host.getResourceBundle().getString("fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_ChooseElements"));
            // Width follows the package dialog, divided by 1.3, with a fixed height of 470. For
            // example, a 780-pixel dialog gives a 600 by 470 chooser.
            setSize((int)(_packageDialog.getWidth() / 1.3), 470);
            GuiUtil.centerWindow(this, _host.getMasterFrame());
			
			setContentPane( getSelectionPanel() );
    		
    		_checkboxHeaderItem.setSelected( false );
            setVisible(true);

        }

        /**
         * Puts the type table in the FILL row and the OK/Cancel buttons below it. Building the
         * table assigns the outer _sorterTypesTable, which the button actions read.
         */
        public JPanel getSelectionPanel()
        {
            final double border = 2.0;
            final double rowsGap = 0.0;

            final double [][] size = {
                { border, TableLayout.FILL, border },
                { border, TableLayout.FILL, 0, TableLayout.PREFERRED, border } };
            final LayoutManager tbl = new TableLayout( size );

            JPanel panel = new JPanel();
            panel.setOpaque( false );
            panel.setBorder( BorderFactory.createTitledBorder( _host.getResourceBundle()
                .getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_ChooseElements" ) ) );
            panel.setLayout( tbl );

            panel.add( getButtonPanel(), "1, 3, 1, 3, CENTER, CENTER" );


    		final String[] columnNames = new String[] {
    		                    _host.getResourceBundle().getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_Store" ),
    		                    _host.getResourceBundle().getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_Type" ),
    		                    _host.getResourceBundle().getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_TypeIdentifier" ),
    		                    _host.getResourceBundle().getString( "fs-resource.fs.client.gui.packagepool.PackageDialog.EditPackageExtendedDialog_Selection" ) };

    		final Object[][] data = getSelectableTypes();

            _sorterTypesTable = new TableSorter();
            final JTable typesJTable = new JTable( _sorterTypesTable );
            typesJTable.requestFocusInWindow();
            createTableModel( typesJTable, setTableModel( columnNames, data ), _sorterTypesTable, null );
            typesJTable.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));

            final JComponent typesScrollPane = new JScrollPane( typesJTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                               JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
            typesScrollPane.setOpaque( false );
            typesScrollPane.setBorder( BorderFactory.createEtchedBorder() );
            panel.add( typesScrollPane, "1, 1, 1, 1" );
            return panel;

        }

        /**
         * The result has one slot for each type not already present, so its length is the number
         * of types minus the number of chosen rows. With 10 types and 3 chosen, the array has 7
         * rows. A type counts as present when any converted row map contains its class as a value.
         * Rows use the same five-element layout as loadSettingFromPackage, with the flag false.
         */
        private Object[][] getSelectableTypes()
        {
            ExtPropertiesTableModel model = (ExtPropertiesTableModel)_parentTableSorter.getTableModel();
            Object[][] chosenTypes = model.getData();
            Map<Integer, HashMap<Integer, Object>> map = ExtPropertiesTableModel.convertToMap( chosenTypes );
            int mapSize = map.size();
            int numSelectable = 0;

            final int numberOfItems = PackagePoolItemTypes.values().length;

            // The size assumes each chosen row matches a distinct known type; the loop fills slots
            // in enum order up to numSelectable.
            Object[][] data = new Object[numberOfItems - mapSize][];

            for( int numItemTypes=0; numItemTypes < numberOfItems; numItemTypes++ )
            {
                boolean match = false;
                PackagePoolItemTypes type = PackagePoolItemTypes.values()[numItemTypes];
                for (Map.Entry<Integer, HashMap<Integer, Object>> entry : map.entrySet())
                {
                    if( entry.getValue().containsValue( type.getClazz()) )
                    {
                        match = true;
                    }
                }

                if( ! match )
                {
                    data[numSelectable] = new Object[] { type.getClazz(),
                                                         type.getStoreIcon(),
                                                         type.getIcon(),
                                                         EditPackageExtendedPropertiesPanel.this.getLocalizedNameFor(type),
                                                         Boolean.FALSE};
                    numSelectable++;
                }
            }

            return data;
        }


        /**
         * OK copies the checked rows into the parent table and the package; Cancel only hides the
         * dialog, and nothing is written.
         */
        public JPanel getButtonPanel()
        {
            JPanel panel = new JPanel();
            panel.setOpaque( false );
            panel.setLayout( new FlowLayout() );

			JButton okBtn = new FsButton(_host.getResourceBundle().getString("global_OK"));
			okBtn.setOpaque(false);
			okBtn.setEnabled( true );
			okBtn.setDefaultCapable(true);
			ActionListener okAction = new AbstractAction()
            {
				private static final long serialVersionUID = 6513505564606269323L;

				public void actionPerformed( ActionEvent e )
                {
                    // The keys of checkedRows are used as row indices into the chooser's model
                    // data.
                    ConcurrentMap<Integer, Object> checkedRows = 
                            ((ExtPropertiesTableModel)_sorterTypesTable.getTableModel()).getCheckedRows();

                    for (Map.Entry<Integer, Object> entry : checkedRows.entrySet())
                    {
                        // Reference comparison with the name space sorter decides the target; any
                        // other parent sorter is treated as the overwrite table.
                        if( _parentTableSorter == _sorterNseTable )
                        {
                            Object[] row = ((ExtPropertiesTableModel)_sorterTypesTable.getTableModel())
                                    .getData()[entry.getKey()];
                            // A new per-type entry starts opposite to the global flag, so adding a
                            // type records an exception to the global setting. With the global
                            // flag true, the row and the package both get false.
                            row[4] = !getPackageToEdit().useNameSpaceEnhancement();

                            ((ExtPropertiesTableModel)_parentTableSorter.getTableModel()).addRow(row);

                            Class clazz = (Class)row[0];
                            
							// The package gets the same inverted value that was put into row[4],
							// so the table and the package agree after adding.
							getPackageToEdit().setUseNameSpaceEnhancement( !getPackageToEdit().useNameSpaceEnhancement(), clazz);
                        }
                        else
                        {
                            Object[] row = ((ExtPropertiesTableModel)_sorterTypesTable.getTableModel())
                                    .getData()[entry.getKey()];
                            row[4] = !getPackageToEdit().overwriteDuringImport();

                            ((ExtPropertiesTableModel)_parentTableSorter.getTableModel()).addRow(row);

                            Class clazz = (Class)row[0];
                            
							getPackageToEdit().setOverwriteDuringImport( !getPackageToEdit().overwriteDuringImport(), clazz);                            
                        }
                    }
                    setVisible(false);
                }
            };
			okBtn.addActionListener(okAction);


			AbstractButton closeBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
			closeBtn.setOpaque(false);
            ActionListener cancelAction = new AbstractAction()
            {
				private static final long serialVersionUID = -2480458389670031631L;

				public void actionPerformed( ActionEvent e )
                {
                    setVisible( false );
                }
            };
            closeBtn.addActionListener( cancelAction );

            panel.add( okBtn );
            panel.add( closeBtn );
            return panel;
        }

        /**
         * Lets the dialog be pointed at another parent table. That changes both the source of
         * excluded types and which setting OK writes.
         */
        public void setParentTableSorter( TableSorter parentTableSorter )
        {
            _parentTableSorter = parentTableSorter;
        }
    }

    /**
     * If a type has no resource key, "--" is looked up in its place.
     */
    private String getLocalizedNameFor( PackagePoolItemTypes type )
    {
        String result = _host.getResourceBundle()
            .getString(type.getRessourceKey() != null ? type.getRessourceKey() : "--");
        return result;
    }

    /**
     * Turns edits to the Activate column into package updates. Inserts and deletes are skipped
     * because the Add and Delete paths already update the package themselves.
     */
    class RowTableModelListener implements TableModelListener
    {

        public void tableChanged( TableModelEvent evt )
        {
            if( (evt.getType() == TableModelEvent.INSERT) || (evt.getType() == TableModelEvent.DELETE) )
            {
                return;
            }

            if( evt.getType() == TableModelEvent.UPDATE )
            {
                // The event source is compared with each sorter's underlying model to find which
                // table changed. Events from any other model are ignored.
                if( evt.getSource() == _sorterOverwriteTable.getTableModel() )
                {
                    ExtPropertiesTableModel model = (ExtPropertiesTableModel) _sorterOverwriteTable.getTableModel();
                    Object[][] data = model.getData();

                    if( _modelRow > -1 )
                    {
                        // Requiring view column 3 to be selected limits the write to edits of the
                        // Activate column. Data refreshes from setValues write nothing unless that
                        // column happens to be selected.
                        if( _overwriteJTable.getSelectedColumn() == 3 )
                        {
                            Object[] row = data[ _modelRow ];
                            Class clazz = ( Class ) row[ 0 ];


                            // Converting through String means that a Boolean.TRUE or the string
                            // "true", in any case, gives true. Any other value, including null,
                            // gives false.
                            boolean overwrite = Boolean.valueOf( String.valueOf( row[ 4 ] ) );

                            getPackageToEdit().setOverwriteDuringImport( overwrite, clazz );
                            // After a checkbox edit the Delete button is disabled. The row must be
                            // selected again to enable it.
                            _deleteOverwriteType.setEnabled( false );
                        }
                    }
                }
                else if( evt.getSource() == _sorterNseTable.getTableModel() )
                {
                    ExtPropertiesTableModel model = (ExtPropertiesTableModel) _sorterNseTable.getTableModel();
                    Object[][] data = model.getData();

                    if( _modelRow > -1)
                    {
                        if (_nseJTable.getSelectedColumn() == 3)
                        {
                            Object[] row = data[_modelRow];
                            Class clazz = (Class) row[0];

                            boolean overwrite = Boolean.valueOf( String.valueOf( row[ 4 ] ) );

                            getPackageToEdit().setUseNameSpaceEnhancement( overwrite, clazz );
                            _deleteNseType.setEnabled( false );
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the selection header checkbox of the chooser table. Checking it selects rows that
     * are not yet checked; unchecking it clears the checked rows.
     */
    class CheckBoxHeaderListener implements ItemListener
    {
        public void itemStateChanged( ItemEvent e )
        {
           	final boolean state = ( e.getStateChange() == ItemEvent.SELECTED );
            TableHeaderCheckBox check = (TableHeaderCheckBox) e.getItem();
            // The column comes from the header checkbox itself, so the same listener works for
            // whatever column the checkbox is rendered in.
            final int column = check.getColumn();
            final ConcurrentMap<Integer, Object> checkedRows = ( (ExtPropertiesTableModel) _sorterTypesTable.getTableModel() )
                .getCheckedRows();
            // The cell updates are posted with invokeLater, so they run on the event dispatch
            // thread after the current item event has finished.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {

                    if( ! state)
                    {
                        for( Map.Entry<Integer, Object> entry : checkedRows.entrySet() )
                        {
                            _sorterTypesTable.getTableModel().setValueAt( state, entry.getKey(), column );
                        }
                    }
                    else
                    {
                        for( int i=0; i < _sorterTypesTable.getTableModel().getRowCount(); i++)
                        {
                            // Rows are skipped when their index appears as a value in checkedRows,
                            // so only unchecked rows are set to true.
                            if ( ! checkedRows.containsValue( i ) )
                            {
                                _sorterTypesTable.getTableModel().setValueAt( state, i, column );
                            }
                        }
                    }
                }
            } );
        }
    }
}
