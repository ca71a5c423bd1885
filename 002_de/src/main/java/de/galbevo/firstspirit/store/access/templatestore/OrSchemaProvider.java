/*
 * Exposes a schema through a getter and setter, plus a user id.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.or.schema.Schema;

public interface OrSchemaProvider {

	Schema getOrSchema();

	void setOrSchema(final Schema schema);

	long getUserId();
}
