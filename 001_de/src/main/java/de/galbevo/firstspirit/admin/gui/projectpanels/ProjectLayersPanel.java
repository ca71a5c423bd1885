/*
 * Shows every layer known to the content manager in a sortable table. In it, an administrator
 * marks which layers a project may use and, for those layers, whether each is read-only or
 * excluded from schema sync. initPanel creates the inner LayerTableModel, which copies the
 * project's three layer lists into sets, wraps it in a TableSorter and places the table in a
 * scroll pane. Cell edits change only these sets, and the public getters return copies of them as
 * lists. _model is created in initPanel, so the getters depend on initPanel having run.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Panel, das die Layereinstellungen eine Projekts hinzugefuegt.
 */
public class ProjectLayersPanel extends PanelProvider
{
    // Project
    private final ManagerProvider _provider;
    /**
     * Read only when LayerTableModel is constructed, to fill its three sets.
     */
    private final Project _project;

    private JPanel _projectLayersPanel = null;
    /**
     * Null until initPanel runs.
     */
    private LayerTableModel _model = null;

    /**
     * Konstruktor.
     *
     * @param provider {@link ManagerProvider}
     * @param project  {@link Project}
     */
    public ProjectLayersPanel( ManagerProvider provider, Project project )
    {
        _provider = provider;
        _project = project;
    }

    @Override
    protected void initPanel()
    {
        _projectLayersPanel = new JPanel();
        _projectLayersPanel.setLayout( new BorderLayout() );
        _projectLayersPanel.setOpaque( false );

        _model = new LayerTableModel();
        // TableSorter sits between the table and the model. Sorting by column header is linked
        // below through setTableHeader.
        final TableSorter sorter = new TableSorter( _model );
        final JTable layerTbl = new JTable( sorter );
        final ListSelectionModel selModel = new DefaultListSelectionModel();
        selModel.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        layerTbl.setSelectionModel( selModel );
        // Boolean columns are drawn with the shared renderer from Renderer.
        layerTbl.setDefaultRenderer( Boolean.class, Renderer.getDefaultRenderer( Boolean.class ) );
        sorter.setTableHeader( layerTbl.getTableHeader() );

        final JScrollPane sp = new JScrollPane( layerTbl );
        sp.getViewport().setOpaque( false );
        _projectLayersPanel.add( sp, BorderLayout.CENTER );

        _component = _projectLayersPanel;
    }

    public JPanel getPanel()
    {
        return _projectLayersPanel;
    }

    /**
     * Holds the edit state as one row per layer name from the content manager. Column 0 shows the
     * name, and columns 1 to 3 show whether that name is in the allowed, read-only or
     * no-schema-sync set.
     */
    private class LayerTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Fixed at construction, so the row count never changes while the model lives.
         */
        private String[] _layerNames = null;

        private Set<String> _allowedLayers = null;
        private Set<String> _readOnlyLayers = null;
        private Set<String> _noSchemaSyncLayers = null;

        private final transient ExtendedResourceBundle _resourceBundle;

        LayerTableModel()
        {
            super();
            // A null result becomes an empty array, which gives a table with zero rows.
            _layerNames = getContentManager().getLayerNames();
            if( _layerNames == null )
            {
                _layerNames = new String[]{};
            }
            // Copies into hash sets, so edits change only these sets and duplicate names in the
            // project lists collapse into one.
            _allowedLayers = new HashSet<String>( _project.getLayers() );
            _readOnlyLayers = new HashSet<String>( _project.getReadOnlyLayers() );
            _noSchemaSyncLayers = new HashSet<String>( _project.getNoSchemaSyncLayers() );
            _resourceBundle = LookUp.getNotNull( ExtendedResourceBundle.class );
        }

        public int getRowCount()
        {
            return _layerNames.length;
        }

        @Override
        public String getColumnName( final int col )
        {
            switch( col )
            {
                case 0:
                    return _resourceBundle.getString( "de.galbevo.firstspirit.admin.prjdb.db_name" );
                case 1:
                    return _resourceBundle.getString( "de.galbevo.firstspirit.admin.prjdb.db_selected" );
                case 2:
                    return _resourceBundle.getString( "de.galbevo.firstspirit.admin.prjdb.db_readOnly" );
                case 3:
                    return _resourceBundle.getString( "de.galbevo.firstspirit.admin.prjdb.db_noschemasync" );
                default:
                    // Unknown columns get a placeholder; getColumnCount limits the table to
                    // columns 0 to 3.
                    return "???";
            }
        }

        public int getColumnCount()
        {
            return 4;
        }

        @Override
        public Class<?> getColumnClass( final int index )
        {
            // Declaring Boolean for columns 1 to 3 makes JTable show and edit them as checkboxes.
            return index == 0 ? String.class : Boolean.class;
        }

        @Override
        public boolean isCellEditable( final int rowIndex, final int columnIndex )
        {
            final String name = _layerNames[rowIndex];
            if( columnIndex == 1 ) // selection
            {
                return true;
            }
            else if( columnIndex == 2 || columnIndex == 3 ) // readOnly or noSchemaSync
            {
                // Read-only and no-schema-sync can be edited only for a layer that is selected for
                // the project.
                return _allowedLayers.contains( name );
            }
            else
            {
                return false;
            }
        }

        @Override
        public void setValueAt( final Object aValue, final int rowIndex, final int columnIndex )
        {
            if( columnIndex == 1 ) // selection
            {
                // aValue must be a Boolean, as the checkbox editor delivers for these columns.
                if( (Boolean) aValue )
                {
                    _allowedLayers.add( _layerNames[rowIndex] );
                }
                else
                {
                    // Deselecting a layer also clears its read-only and no-schema-sync marks, so
                    // edits keep both sets inside the allowed set.
                    _allowedLayers.remove( _layerNames[rowIndex] );
                    _readOnlyLayers.remove( _layerNames[rowIndex] );
                    _noSchemaSyncLayers.remove( _layerNames[rowIndex] );
                }
            }
            else if( columnIndex == 2 ) // readOnly
            {
                if( (Boolean) aValue )
                {
                    _readOnlyLayers.add( _layerNames[rowIndex] );
                }
                else
                {
                    _readOnlyLayers.remove( _layerNames[rowIndex] );
                }
            }
            else if( columnIndex == 3 ) // noSchemaSync
            {
                if( (Boolean) aValue )
                {
                    _noSchemaSyncLayers.add( _layerNames[rowIndex] );
                }
                else
                {
                    _noSchemaSyncLayers.remove( _layerNames[rowIndex] );
                }
            }
            // Refreshes every row, not just the edited cell, so after column 1 is toggled the
            // dependent columns 2 and 3 are redrawn as well.
            fireTableDataChanged();
        }

        public Object getValueAt( final int row, final int column )
        {
            final String name = _layerNames[row];
            switch( column )
            {
                case 0:
                    return name;
                case 1:
                    // Autoboxed to Boolean, matching getColumnClass for this column.
                    return _allowedLayers.contains( name );
                case 2:
                    return _readOnlyLayers.contains( name );
                case 3:
                    return _noSchemaSyncLayers.contains( name );
                default:
                    return "???";
            }
        }

        /**
         * Return the live sets; the outer getters copy them before handing them out.
         */
        public Set<String> getAllowedLayers()
        {
            return _allowedLayers;
        }

        public Set<String> getReadOnlyLayers()
        {
            return _readOnlyLayers;
        }

        public Set<String> getNoSchemaSyncLayers()
        {
            return _noSchemaSyncLayers;
        }
    }

    /**
     * Liefert alle erlaubten Layer.
     *
     * @return erlaubte Layer
     */
    public List<String> getAllowedLayers()
    {
        // Copies in HashSet iteration order, so the list order is unspecified.
        return new ArrayList<String>( _model.getAllowedLayers() );
    }

    /**
     * Liefert alle Read-Only Layer.
     *
     * @return Read-Only Layer
     */
    public List<String> getReadOnlyLayers()
    {
        // Copied the same way as getAllowedLayers.
        return new ArrayList<>( _model.getReadOnlyLayers() );
    }

    /**
     * Liefert alle NoSchemaSync Layer.
     *
     * @return NoSchemaSync Layer
     */
    public List<String> getNoSchemaSyncLayers()
    {
        return new ArrayList<String>( _model.getNoSchemaSyncLayers() );
    }

    private ContentManager getContentManager()
    {
        // Looks up the manager by name each time and casts it; only LayerTableModel's constructor
        // calls this.
        return (ContentManager) _provider.getManager( "ContentManager" );
    }


}
