package de.galbevo.firstspirit.client.datatransfer.ui;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Box;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Simple model adapter for drop zone table.
 *
 */
public class DropZoneModelAdapter extends AbstractTableModel implements TableCellRenderer
{
	/** The serial version UUID. */
	private static final long serialVersionUID = 0L;

	private static final Component EMPTY_HEADER_RENDERER = Box.createHorizontalGlue();

	private final List<IDProvider> _elements;
	private final JTable _table;

	protected DropZoneModelAdapter( final JTable table )
	{
		_table = table;
		// The list is synchronized because getValueAt and getElement may be called while the list
		// is changed. Iterating over it still needs outside locking.
		_elements = Collections.synchronizedList( new ArrayList<IDProvider>() );
		installListener();
	}

	private void installListener()
	{
		_table.addComponentListener( new ComponentAdapter()
		{
			@Override
			public void componentResized( final ComponentEvent e )
			{
				updateColumnsWidth();
			}
		} );
	}


	/**
	 * resize each table column (each row (element) is one column) with the
	 * width of DropZone.THUMBNAIL_WIDTH to have no free space between each thumbnail in the dropzone
	 */
	private void updateColumnsWidth()
	{
		// Every column is pinned to the thumbnail width and is not resizable, so a column index
		// times THUMBNAIL_WIDTH is its pixel x. getColumnForLocation relies on this.
		for ( int i = 0; i < _table.getColumnModel().getColumnCount(); i++ )
		{
			TableColumn column = _table.getColumnModel().getColumn( i );
			column.setResizable( false );
			column.setWidth( DropZone.THUMBNAIL_WIDTH );
			column.setPreferredWidth( DropZone.THUMBNAIL_WIDTH );
			column.setMinWidth( DropZone.THUMBNAIL_WIDTH );
			column.setMaxWidth( DropZone.THUMBNAIL_WIDTH );
			column.setHeaderRenderer( null );
		}
	}


	@Override
	public Class<?> getColumnClass( final int columnIndex )
	{
		return DropZoneThumbNailRenderer.class;
	}

	@Override
	public void setValueAt( final Object aValue, final int rowIndex, final int columnIndex )
	{
		// This inserts rather than replaces. The row index is ignored and the column index is the
		// insert position. A column is added for the new model index before the structure event
		// fires.
		_elements.add( columnIndex, (IDProvider) aValue );
		_table.getColumnModel().addColumn( new TableColumn( columnIndex ) );
		fireTableStructureChanged();
		// reset column widths
		updateColumnsWidth();
	}

	@Override
	public int getRowCount()
	{
		// simple one row components
		return 1;
	}

	@Override
	public int getColumnCount()
	{
		// The element count is the column count. The table has one row holding all elements side
		// by side.
		return _elements.isEmpty() ? 0 : _elements.size();
	}

	/**
	 * Removes elements.
	 *
	 * @param elements Elements to remove.
	 */
	public void remove( final Collection<IDProvider> elements )
	{
		for ( IDProvider element : elements )
		{
			remove( element );
		}
		fireTableDataChanged();
	}

	/**
	 * Removes an element.
	 * <p/>
	 * Notice: This method does not send an event to the listener.
	 *
	 * @param element Element to remove.
	 */
	public void remove( final IDProvider element )
	{
		if ( !_elements.contains( element ) )
		{
			return;
		}
		// The index is taken before removal because it locates the view column to drop and tells
		// which model indices must shift.
		int elementIndex = _elements.indexOf( element );
		_elements.remove( element );
		TableColumn column = _table.getColumnModel().getColumn( elementIndex );
		_table.getColumnModel().removeColumn( column );
		// actually bad state of columns model, so adjust each following column model index
		Enumeration<TableColumn> cols = _table.getColumnModel().getColumns();
		while ( cols.hasMoreElements() )
		{
			TableColumn c = cols.nextElement();
			// Columns at or past the removed index are moved down by one, so each view column
			// still points at its element. Without this the trailing columns would read past the
			// list end.
			if ( c.getModelIndex() >= elementIndex )
			{
				c.setModelIndex( c.getModelIndex() - 1 );
			}
		}
	}


	public void removeAll()
	{
		// The list is copied first because remove changes _elements while looping over it.
		remove( new ArrayList( _elements ) );
	}

	@Override
	public synchronized Object getValueAt( final int rowIndex, final int columnIndex )
	{
		return getElement( columnIndex );
	}

	public synchronized IDProvider getElement( final int colIndex )
	{
		return _elements.get( colIndex );
	}

	@Override
	public Component getTableCellRendererComponent(
			final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column )
	{
		return EMPTY_HEADER_RENDERER;
	}

	/**
	 * Gets the number of elements.
	 *
	 * @return Number of elements.
	 */
	public int size()
	{
		return getColumnCount();
	}

	/**
	 * Sets the selected elements.
	 *
	 * @param elements Elements.
	 */
	public void setSelectedElements( final List<IDProvider> elements )
	{
		removeAll();
		for ( int i = 0; i < elements.size(); i++ )
		{
			IDProvider element = elements.get( i );
			setValueAt( element, 0, i );
		}
	}

	/**
	 * Returns an immutable list of the elements.
	 *
	 * @return Selected elements.
	 */
	public List<IDProvider> getSelectedElements()
	{
		return Collections.unmodifiableList( _elements );
	}

	/**
	 * Checks if the given element is part of the selection.
	 *
	 * @param element Element.
	 *
	 * @return The check result.
	 */
	public boolean contains( final IDProvider element )
	{
		// With no duplicates, containsAll of a singleton is the same as a single contains.
		return containsAll( Collections.singleton( element ) );
	}

	/**
	 * Checks if the given elements are part of the selection.
	 *
	 * @param elements Elements.
	 *
	 * @return The check result.
	 */
	public boolean containsAll( final Collection<IDProvider> elements )
	{
		return _elements.containsAll( elements );
	}

	/**
	 * Gets the index of the given element.
	 *
	 * @param element Element.
	 *
	 * @return Index or -1 if no element is found.
	 */
	public int indexOf( final IDProvider element )
	{
		return _elements.indexOf( element );
	}
}
