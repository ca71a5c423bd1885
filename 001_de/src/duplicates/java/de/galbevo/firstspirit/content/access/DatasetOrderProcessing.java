/*
 * Keeps a user-defined order of entities as a list of text items holding their GID strings.
 * onAfterStore adds each entity's GID to the order array, and onBeforeLoad reads those strings
 * back with their positions. It then sorts the given entities through a TreeMap keyed by GID with
 * OrderComparator, which compares entities by those positions.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.OrderProcessing;
import de.galbevo.firstspirit.store.access.contentstore.metadata.Array;
import de.galbevo.firstspirit.store.access.contentstore.metadata.Text;
import de.galbevo.or.schema.Entity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

class DatasetOrderProcessing implements OrderProcessing {

	@Override
	public List<Entity> onBeforeLoad( List<Entity> value, Array<?> order ) {
		Map<String, Integer> orderedKeys = collectKeys( order );
		// Entities without a GID are dropped; two entities whose keys compare equal leave only the
		// later one.
		Map<String, Entity> candidateDatasets = new TreeMap<String, Entity>( new OrderComparator( orderedKeys ) );
		for( Entity entity : value ) {
			final UUID gid = entity.getGid();
			if( gid != null ) {
				candidateDatasets.put( gid.toString(), entity );
			}
		}
		return new LinkedList<Entity>( candidateDatasets.values() );
	}

	private Map<String, Integer> collectKeys( Array<?> order ) {
		Map<String, Integer> orderedKeys = new HashMap<String, Integer>();
		int index = 0;
		// Only Text items count, and the index advances only for them, so other items leave no
		// gap; a repeated identifier keeps its later index.
		for( Object item : order ) {
			if( item instanceof Text ) {
				final String identifier = ( (Text) item ).get();
				orderedKeys.put( identifier, index++ );
			}
		}
		return orderedKeys;
	}

	@Override
	public void onAfterStore( List<Entity> value, Array<?> order ) {
		// GIDs are added in list order, and entities without a GID are skipped.
		for( Entity entity : value ) {
			final UUID gid = entity.getGid();
			if( gid != null ) {
				order.addText( gid.toString() );
			}
		}
	}

	static class OrderComparator implements Comparator<String> {
		private final Map<String, Integer> _orderedKeys;

		OrderComparator( final Map<String, Integer> orderedKeys ) {
			_orderedKeys = orderedKeys;
		}

		@Override
		public int compare( final String dataset1, final String dataset2 ) {
			// Unknown keys are not ordered by position: if dataset2 is unknown the result is -1,
			// else if dataset1 is unknown it is 1, else positions compare, so indices 0 and 2 give
			// a negative result.
			final Integer index2 = _orderedKeys.get( dataset2 );
			if( index2 == null ) {
				return -1;
			}
			final Integer index1 = _orderedKeys.get( dataset1 );
			if( index1 == null ) {
				return 1;
			}
			return index1.compareTo( index2 );
		}
	}
}
