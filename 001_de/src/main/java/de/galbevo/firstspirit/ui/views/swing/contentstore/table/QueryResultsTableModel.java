/*
 * Swing table model that shows an entity list as rows, with a leading row-number column and one
 * column per attribute of the entity type. load swaps in new data and rebuilds the columns only
 * when the entity type changes, firing a structure event in that case and a data event otherwise.
 * reset empties the model again. Columns supply cell values, headers, value classes and
 * sortability, and a sortable column can produce an OrderInformation from its header name. Until
 * load is called the model has no rows and no columns.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.or.EntityList;
import de.galbevo.or.impl.schema.JsonValue;
import de.galbevo.or.impl.schema.XMLValue;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class QueryResultsTableModel extends AbstractTableModel
{
	private final LocalizationAgent _localizationAgent;
	/**
	 * After a load, index 0 holds the row-number column and the rest follow the entity type's
	 * attribute order.
	 */
	private final List<Column> _columns;

	private EntityType _entityType;
	private EntityList _entityList;

	public QueryResultsTableModel(final LocalizationAgent localizationAgent)
	{
		_localizationAgent = localizationAgent;
		_columns = new ArrayList<Column>();
	}

	@Override
	public int getRowCount()
	{
		// With no list loaded there are zero rows, so the table asks for no cells before load.
		return _entityList != null ? _entityList.size() : 0;
	}

	@Override
	public int getColumnCount()
	{
		return _columns.size();
	}

	public Entity getEntityAt(int row)
	{
		return _entityList != null ? _entityList.get(row) : null;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex)
	{
		if (_entityList != null)
		{
			final Entity entity = _entityList.get(rowIndex);
			return _columns.get(columnIndex).getValue(entity);
		}
		else
		{
			return null;
		}
	}

	@Override
	public String getColumnName(final int column)
	{
		return _columns.get(column).getDisplayName();
	}

	@Override
	public Class<?> getColumnClass(final int column)
	{
		return _columns.get(column).getValueType();
	}

	public boolean isSortable(final int column)
	{
		return _columns.get(column).isSortable();
	}

	/**
	 * Returns null for columns that can't be sorted, including the row-number column. For
	 * attribute columns the header is the raw attribute name, so the order is built on that name.
	 */
	public OrderInformation getOrderInformation(final int colIndex, final boolean ascending)
	{
		final Column column = _columns.get(colIndex);
		if (column.isSortable())
		{
			return OrderInformation.on(column.getDisplayName(), ascending);
		}
		else
		{
			return null;
		}
	}

	/**
	 * The entity type must not be null, because equals is called on it. Reloading the same type
	 * keeps the columns and only signals new data, so the table keeps its column layout.
	 */
	public void load(final EntityType entityType, EntityList entityList)
	{
		_entityList = entityList;

		if (!entityType.equals(_entityType))
		{
			_entityType = entityType;

			_columns.clear();
			_columns.add(new IndexColumn());
			for (final Attribute<?> attribute : entityType.getAttributes())
			{
				final Column column = new AttributeColumn(attribute);
				_columns.add(column);
			}

			fireTableStructureChanged();
		}
		else
		{
			fireTableDataChanged();
		}
	}

	public void reset()
	{
		_entityType = null;
		_entityList = null;
		_columns.clear();
		fireTableStructureChanged();
	}

	private interface Column
	{
		Class<?> getValueType();

		Object getValue(final Entity entity);

		String getDisplayName();

		boolean isSortable();
	}

	private class IndexColumn implements Column
	{
		@Override
		public Class<?> getValueType()
		{
			return Long.class;
		}

		@Override
		public Object getValue(final Entity entity)
		{
			// The row number is the entity's position in the current list, or -1 when no list is
			// loaded.
			return _entityList != null ? _entityList.indexOf(entity) : -1;
		}

		@Override
		public String getDisplayName()
		{
			return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.contentstore.AbstractContentModel_ROW");
		}

		@Override
		public boolean isSortable()
		{
			return false;
		}
	}

	private static class AttributeColumn implements Column
	{
		private static final String DISPLAY_VALUE_LIST = "[..]";
		private static final String DISPLAY_VALUE_ENTITY = "...";

		private final Attribute<?> _attribute;

		AttributeColumn(final Attribute<?> attribute)
		{
			_attribute = attribute;
		}

		/**
		 * Returns the type of this column.
		 * 
		 * @return the type of this column. Never {@code null}.
		 */
		@Override
		public Class<?> getValueType()
		{
			final Class<?> type = _attribute.getType();
			// Lists and entities are shown as placeholder text, so their column class is String to
			// match what getValue returns.
			if (List.class.isAssignableFrom(type) || Entity.class.isAssignableFrom(type))
			{
				return String.class;
			}
			else
			{
				return type;
			}
		}

		@Override
		public Object getValue(final Entity entity)
		{
			final Class<?> type = _attribute.getType();
			if (List.class.isAssignableFrom(type))
			{
				return DISPLAY_VALUE_LIST;
			}
			else if (Entity.class.isAssignableFrom(type))
			{
				return DISPLAY_VALUE_ENTITY;
			}
			else
			{
				return entity.getValue(_attribute);
			}
		}

		@Override
		public String getDisplayName()
		{
			return _attribute.getName();
		}

		/**
		 * Only simple attributes can be sorted, and only if they hold neither XML nor JSON values.
		 */
		@Override
		public boolean isSortable()
		{
			return _attribute instanceof SimpleAttribute &&
					!XMLValue.class.isAssignableFrom(_attribute.getType()) &&
					!JsonValue.class.isAssignableFrom(_attribute.getType());
		}
	}
}
