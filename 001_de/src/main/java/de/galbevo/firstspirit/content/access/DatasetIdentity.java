package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueReferencesJournal;
import de.galbevo.or.Session;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.schema.Entity;

/**
 * Internal interface identifying a dataset.
 */
interface DatasetIdentity {

	/**
	 * @return identifier for this {@code Dataset}
	 */
	String getIdentifier();

	/**
	 * @return the {@link Entity} represented by this {@code DatasetIdentity} or {@code null} if the entity could not be found
	 */
	Entity find( final Session session );

	/**
	 * Builds a query constraint that selects this dataset within the given schema.
	 */
	Constraint toConstraint( final Schema schema );

	/**
	 * Records the references this identity holds in the journal, resolved against the schema.
	 */
	void reportValueReference( final ValueReferencesJournal journal, final Schema schema );
}
