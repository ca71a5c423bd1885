/*
 * Describes the sort order of a search for one entity type: an ordered list of entries, each of
 * which wraps an attribute and a direction and converts into query Order objects. Entries can be
 * added at either end, removed, moved relative to another entry or cleared. Listeners can be
 * registered, and OrderPanel rebuilds itself whenever its listener fires.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.OrderInformation;
import de.galbevo.or.query.Order;
import de.galbevo.or.schema.EntityType;

import java.util.Collection;
import java.util.List;

/**
 * Model for order of a search.
 */
public interface OrderModel
{
	interface Entry
	{
		OrderModel getModel();

		String getDisplayName();
		
		String getAttribute();

		void setOrderInformation( OrderInformation orderInformation );

		boolean isAscending();

		void setAscending( boolean ascending );

		/**
		 * Converts this criterion into the query orders that the search applies.
		 */
		Collection<Order> toOrders();
	}

	EntityType getEntityType();

	List<Entry> getEntries();

	void prepend( OrderInformation orderInformation );

	void append( OrderInformation orderInformation );

	void remove( Entry entry );
	
	/**
	 * Moves source to a position relative to target; OrderPanel calls it when one entry is dropped
	 * onto another.
	 */
	void move( Entry source, Entry target );

	void clear();

	void addListener( SignalListener listener );

	void removeListener( SignalListener listener );
}
