/*
 * Wraps a fixed OR schema given at construction and returns it; setting a schema or asking for a
 * user id throws UnsupportedOperationException.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.or.schema.Schema;

public class ReadOnlyOrSchemaProvider implements OrSchemaProvider {
	private final Schema _schema;

	public ReadOnlyOrSchemaProvider(final Schema schema) {
		_schema = schema;
	}

	@Override
	public Schema getOrSchema() {
		return _schema;
	}

	@Override
	public void setOrSchema(Schema value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getUserId() {
		throw new UnsupportedOperationException();
	}
}
