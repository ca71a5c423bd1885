package de.galbevo.or.impl;

import de.galbevo.or.schema.Identifier;

/**
 * Callback interface which receives feedback for each entity found during an export.
 */
public interface ExportDataListener
{
	/**
	 * Called for each found entity.
	 *
	 * @param	identifier	The identifier of the found entity
	 */
	boolean exportEntity(Identifier identifier);
}
