package de.galbevo.firstspirit.store.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.database.EntityTypeNotFoundException;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.or.schema.EntityType;

/**
 *	Utility class for <code>Schema</code> related operations.
 */
public final class SchemaUtil
{

	/**
	 *  Iterates over all {@link TableTemplate}s of a schema
	 *  and returns the templates matching the
	 *  given entity type the most.
	 *
	 *  @param schema        the schema to consider
	 *  @param entityTypeName the name of the entity type
	 *  @return the most fitting table template for the given entity type name
	 */
	public static TableTemplate findTableTemplate(final Schema schema, final String entityTypeName) {
		// Stays null when no template's entity type matches the name or when the schema has no
		// table templates, so callers must handle a null result.
		TableTemplate hit = null;
		for(final TableTemplate template : schema.getChildren(TableTemplate.class)) {
			try {
				final EntityType entityType = template.getEntityType();
				if(entityTypeName.equals(entityType.getName())) {
					// take the table template with the most mappings
					if(hit == null || hit.getMappings().length < template.getMappings().length) {
						hit = template;
					}
				}
			}
			catch(final EntityTypeNotFoundException e) {
				Logging.logError(
						"The referenced entity type (database table) does not exist", e, SchemaUtil.class);
			}
		}

		return hit;
	}

	// prevent instantiation
	private SchemaUtil() {
		// Throwing here also blocks creation through reflection, not just through ordinary calls.
		throw new UnsupportedOperationException("No SchemaUtil for you!");
	}

}
