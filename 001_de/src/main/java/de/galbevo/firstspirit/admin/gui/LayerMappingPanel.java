/*
 * Shows a two-column table that maps each used layer, described by a Properties entry, to a target
 * layer chosen in a shared LayerComboBox. _mappings starts with every used-layer name mapped to a
 * "select layer" placeholder. The table model's setValueAt writes the chosen name into the map, or
 * null for the combo's create-new entry, and getValueAt reads it back. After each stored choice
 * the caller's OK button is enabled only if no placeholder remains. Rows whose properties mark
 * them read-only ("readOnly" = "1") or not syncable ("syncable" = "0") render grey and italic, and
 * their editor lists only non-DBA layers, sorted.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.LayerComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LayerMappingPanel extends JPanel {

    // Table
    private final JTable _table;
    /**
     * Keyed by used-layer name; the value is a target layer name, the placeholder, or null for
     * "create new". Used layers with the same name share one entry.
     */
    private final Map<String, String> _mappings;
    private final List<Properties> _usedLayers;
    /**
     * Null layers are skipped; if two layers share a name, the later one wins.
     */
    private final Map<String, Layer> _name2layer;
    private final LayerComboBox _comboBox;
    /**
     * Owned by the caller; this panel only toggles its enabled state.
     */
    private final JButton _btnOk;
    private final String _selectLayer;

    public LayerMappingPanel(List<Properties> usedLayers, List<Layer> allLayers, JButton btnOk) {
        super();
        _usedLayers = usedLayers;
        _name2layer = new HashMap<String, Layer>(allLayers.size());
        _btnOk = btnOk;
        _selectLayer = CMSResourceBundle.getString("fs-resource.fs.client.gui.SelectLayer");
        for(Layer layer : allLayers) {
            if(layer != null) {
                _name2layer.put(layer.getName(), layer);
            }
        }

        // Build data
        _mappings = new HashMap<String, String>();
        // Example: used layers "a" and "b" start as {a=placeholder, b=placeholder}. The
        // constructor does not call updateButtons, so the OK button keeps the caller's state until
        // the first stored choice.
        for (int i=0; i<usedLayers.size(); ++i)
        {
            String layerName = getUsedLayerName(i);
            _mappings.put(layerName, _selectLayer);
        }

        // Create table
        setOpaque(false);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        final LayerTableModel tableModel = new LayerTableModel();
        _table = new JTable(tableModel);
        _table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        _comboBox = new LayerComboBox(allLayers);

        final TableColumnModel columnModel = _table.getColumnModel();
        final TableColumn layerCol = columnModel.getColumn(0);
        layerCol.setCellRenderer(new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                           final boolean isSelected, final boolean hasFocus, final int row, final int column) {
                final Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                        row, column);
                final Color foreground;
                final int fontStyle;
                // Row numbers index _usedLayers directly, because the model's rows follow that
                // list's order.
                final Properties layerProperties = _usedLayers.get(row);
                // A missing property never matches, since equals on null is false, so such rows
                // render normally.
                if ("1".equals(layerProperties.get("readOnly")) ||
                        "0".equals(layerProperties.get("syncable"))) {
                    foreground = UIManager.getColor("textInactiveText");
                    fontStyle = Font.ITALIC;
                } else {
                    foreground = UIManager.getColor("textText");
                    // Style 0 is plain, so normal rows lose any italic left on the reused renderer
                    // component.
                    fontStyle = 0;
                }
                comp.setForeground(foreground);
                comp.setFont(comp.getFont().deriveFont(fontStyle));
                return comp;
            }
        });
        final TableColumn comboCol = columnModel.getColumn(1);
        // The row-aware editor is only installed when there are rows; with none, a plain editor on
        // the same combo box is used.
        if (!_usedLayers.isEmpty()) {
            comboCol.setCellEditor(new DefaultCellEditor(_comboBox) {
                @Override
                public Component getTableCellEditorComponent(final JTable table, final Object value,
                                                             final boolean isSelected, final int row, final int column) {
                    final Properties props = _usedLayers.get(row);
                    if ("1".equals(props.get("readOnly")) ||
                            "0".equals(props.get("syncable"))) {
                        // Because one combo box serves every row, each edit resets its model.
                        // Restricted rows get a sorted list of non-DBA layer names, and other rows
                        // get initModel's list back.
                        final List<String> layers = new ArrayList<String>(1);
                        final String oldName = props.getProperty("name");
                        for(Layer layer : allLayers) {
                            if(layer != null && !layer.isDbaLayer()) {
                                layers.add(layer.getName());
                            }
                        }
                        Collections.sort(layers);
                        _comboBox.setModel(new DefaultComboBoxModel(layers.toArray(new String[layers.size()])));
                        _comboBox.setSelectedItem(oldName);
                    } else {
                        _comboBox.initModel();
                    }
                    return super.getTableCellEditorComponent(table, value, isSelected, row, column);
                }
            });
        } else {
            // no used layers
            comboCol.setCellEditor(new DefaultCellEditor(_comboBox));
        }

        final JScrollPane scroll = new JScrollPane(_table);
        scroll.setOpaque(false);
        scroll.setBorder(BorderFactory.createEtchedBorder());
        add(scroll, BorderLayout.CENTER);
    }

    private void updateButtons() {
        // OK is enabled once every used layer has a real target or "create new".
        _btnOk.setEnabled(!hasSelectLayerItem());
    }

    /**
     * A null value, meaning "create new", does not count as the placeholder.
     */
    private boolean hasSelectLayerItem() {
        for(String name : _mappings.values()) {
            if(_selectLayer.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private String getUsedLayerName(int row) {
        Properties properties = _usedLayers.get(row);
        return properties.getProperty("name");
    }

    /**
     * Returns the map that the table edits, so later edits show up in it.
     */
    public Map<String, String> getLayerMappings() {
        return _mappings;
    }

    public void setEnabled(boolean enabled) {
        _table.setEnabled(enabled);
        if(!enabled) {
            _table.clearSelection();
            // Cancelling the column-1 editor discards any pending combo choice before the table is
            // greyed.
            _table.getColumnModel().getColumn(1).getCellEditor().cancelCellEditing();
            _table.setBackground(Color.lightGray);
        } else {
            _table.setBackground(Color.white);
        }
    }

    // Table model
    private class LayerTableModel extends AbstractTableModel
	{
		// Methods
		public int getRowCount( )
		{
			return _usedLayers.size();
		}
		
		public String getColumnName( int column )
		{
			switch ( column )
			{
				case 0 :
					return CMSResourceBundle.getString("de.galbevo.firstspirit.admin.layer_old");
				case 1 :
					return CMSResourceBundle.getString("de.galbevo.firstspirit.admin.layer_new");
				default :
					return "???";
			}
		}
		
		public int getColumnCount( )
		{
			return 2;
		}
		
		public Class getColumnClass( int c )
		{
			return String.class;            
		}
		
				
		public boolean isCellEditable(int row, int column)
		{
			// Only the target column can be edited; the used-layer names are fixed.
			return (column == 1);
		}
		
		public void setValueAt(Object value, int row, int column)
		{
			if (column == 1){
                final String name = (String) value;
                if(_comboBox.getCreateNewLayer().equals(name)) {
				    // "Create new" is stored as null, which getValueAt turns back into the
				    // create-new entry.
				    _mappings.put(getUsedLayerName(row), null);
                    updateButtons();
				// no such layer
                } else if(_name2layer.get(name) == null) {
                    // For an unknown name, the combo returns to the row's current value and the
                    // mapping is unchanged.
                    _comboBox.setSelectedItem(getValueAt(row, 1));
                } else {
                    // A used layer counts as standard if its properties contain "jdbc.SCHEMA"; a
                    // target counts as standard if it is not a DBA layer.
                    final boolean isStandardLayer = _usedLayers.get(row).get("jdbc.SCHEMA") != null;
                    final boolean originalIsStandardLayer = !_name2layer.get(name).isDbaLayer();
                    // Only a non-standard used layer mapped onto a standard target is refused, and
                    // the combo reverts. Every other pairing is stored.
                    if (originalIsStandardLayer && !isStandardLayer) {
                        _comboBox.setSelectedItem(getValueAt(row, 1));
                    } else {
                        _mappings.put(getUsedLayerName(row), name);
                        updateButtons();
                    }
                }
			}
			
			// AbstractTableModel.setValueAt does nothing, so the value lives only in _mappings.
			super.setValueAt(value, row, column);
		}
		
		public Object getValueAt( int row, int column )
		{
            final String layer = getUsedLayerName(row);
			switch ( column )
			{
				case 0 :
					return layer;
				case 1 :
                    // A null mapping shows as the combo's create-new entry.
                    if(_mappings.get(layer) == null) {
                        return _comboBox.getCreateNewLayer();
                    }
					return _mappings.get(layer);
				default :
					return "???";
			}
		}
	}
	
}
