/*
 * Swing table model that shows a list of entities. Its leading additional columns come first (by
 * default one Integer column holding the row index), followed by one column per attribute of the
 * entity type, sorted by name. Column indexes past the additional ones are shifted down to
 * attribute indexes. getValueAt returns the entity itself for any column index at or beyond the
 * column count. Subclasses change the leading columns by overriding the getAdditional… hooks and
 * needRowObjectForIndex.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.store.LabelRenderer;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractContentModel extends AbstractTableModel {
	public static final Object NOT_QUERIED = LabelRenderer.UNKNOWN;
	
	private static final String DISPLAY_VALUE_LIST = "[..]";
	private static final String DISPLAY_VALUE_ENTITY = "...";
	
	private final EntityType _entityType;
    private List<Entity> _data;
    /**
     * Column classes for the attribute columns only, parallel to _attributeNames; the additional
     * columns are typed by getAdditionalColumnClass.
     */
    private Class[] _columnClasses;
    private final List<String> _attributeNames;
    private final String _displayedNameForROW;
    
    //--------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------
    
    public AbstractContentModel(final List<Entity> data, final EntityType entityType) {
        _data = data;
        _entityType = entityType;
        Collection<String> attributes = entityType.getAttributeNames();
	    _displayedNameForROW = CMSResourceBundle.getString("fs-resource.fs.client.gui.tree.store.contentstore.AbstractContentModel_ROW");
	
		_attributeNames = new ArrayList<String>(attributes.size());
		// Fills _attributeNames in place and returns the matching classes, so both lists share the
		// same sorted order.
		_columnClasses = initDisplayedAttributes(_attributeNames);
		refresh();
    }
	
	public final EntityType getEntityType() {
		return this._entityType;
	}
	
    //--------------------------------------------------------------------------
    // attributes
    //--------------------------------------------------------------------------
    public void setData(final List<Entity> data) {
        _data = data;
        refresh();
    }
    
    //--------------------------------------------------------------------------
    // table model
    //--------------------------------------------------------------------------
	
	@Override
	public int getRowCount() {
	    return _data.size();
	}
	
	@Override
	public Class<?> getColumnClass(final int columnIndex) {
	    if (columnIndex < getAdditionalColumnCount()) {
		    return getAdditionalColumnClass(columnIndex);
	    }
		return _columnClasses[columnIndex - getAdditionalColumnCount()];
	}
	
	/**
	 * Lists and entities are shown as short placeholders instead of their contents; any other
	 * value passes through unchanged.
	 */
	protected static Object mapObject(final Object o) {
		if (o instanceof List) {
			return DISPLAY_VALUE_LIST;
		}
		else if (o instanceof Entity) {
			return DISPLAY_VALUE_ENTITY;
		}
		else {
			return o;
		}
	}
	
	/**
	 * Tells listeners that all rows may have changed, so the row count and every cell are read
	 * again.
	 */
	public void refresh() {
		fireTableDataChanged();
	}
	
	@Override
	public final Object getValueAt(final int rowIndex, final int columnIndex) {
		// Leading columns that need no entity are answered from the row index alone, without
		// reading _data.
		if (columnIndex < getAdditionalColumnCount() && !needRowObjectForIndex(columnIndex)) {
			return getAdditionalValue(rowIndex, columnIndex);
		}
		
		final Entity entity = _data.get(rowIndex);
		// Any column index at or beyond the column count yields the whole entity, for callers that
		// need the row object rather than a cell.
		if (columnIndex >= getColumnCount()) {
			return entity;
		}
		
		// Maps attribute columns to attribute indexes: with one additional column, table column 3
		// maps to attribute index 2.
		if (columnIndex >= 0 && columnIndex >= getAdditionalColumnCount()) {
			return getValue(entity, columnIndex - getAdditionalColumnCount());
		}
		else {
			return getAdditionalValue(entity, columnIndex);
		}
	}
	
	@Override
	public final int getColumnCount() {
		return getAdditionalColumnCount() + getObjectColumnCount();
	}
	
	@Override
    public final String getColumnName(final int columnIndex) {
	    if (columnIndex < getAdditionalColumnCount()) {
		    return getAdditionalColumnName(columnIndex);
	    }
		
		return getDisplayName(columnIndex - getAdditionalColumnCount());
    }
	
	public int getAdditionalColumnCount() {
		return 1;
	}
	
	protected String getAdditionalColumnName(int columnIndex) {
		return _displayedNameForROW;
	}
	
	protected Class getAdditionalColumnClass(int columnIndex) {
		return Integer.class;
	}
	
	protected Object getAdditionalValue(final int rowIndex, final int columnIndex) {
		return rowIndex;
	}
	
	protected Object getAdditionalValue(final Entity entity, final int columnIndex) {
		return null;
	}
	
	/**
	 * Columns below 1 are answered without the entity; additional columns from 1 on go through
	 * getAdditionalValue(Entity, int).
	 */
	protected boolean needRowObjectForIndex(final int columnIndex) {
		if (columnIndex < 1) {
			return false;
		}
		return true;
	}
	
	protected void setColumnClasses(Class[] columnClasses ) {
		_columnClasses = columnClasses;
	}
	
	protected int getObjectColumnCount() {
		return _attributeNames.size();
	}
	
	protected String getAttributeName( int index ) {
		return _attributeNames.get( index );
	}
	
	protected Object getValue(final Object o, final int columnIndex) {
		final Entity entity = (Entity) o;
		if (o == null) {
			return null;
		}

		return mapObject(entity.getValue(_attributeNames.get(columnIndex)));
	}
	
	protected String getDisplayName(final int i ) {
		return getAttributeName(i);
	}
	
	protected Class[] initDisplayedAttributes(List<String> columnNames) {
		final EntityType entityType = getEntityType();
		
		// collect and sort the names
		for (String name : entityType.getAttributeNames()) {
			columnNames.add(name);
		}
		// Sorting fixes the attribute column order regardless of the order in which the entity
		// type reports its names.
		Collections.sort(columnNames);
		
		final Class[] classes = new Class[columnNames.size()];
		for (int i = 0; i < columnNames.size(); i++) {
			final Attribute attribute = entityType.getAttribute(columnNames.get(i));
			// Names without an Attribute object fall back to String columns.
			if (attribute == null) {
				classes[i] = String.class;
			} else {
				classes[i] = attribute.getType();
			}
		}
		
		return classes;
	}
}
