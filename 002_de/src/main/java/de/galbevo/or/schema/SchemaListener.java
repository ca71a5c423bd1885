/*
 * Callbacks receiving a SchemaEvent for an added or removed entity type.
 */
package de.galbevo.or.schema;

public interface SchemaListener
{
	public void entityTypeAdded(SchemaEvent e);
	
	public void entityTypeRemoved(SchemaEvent e);
}
