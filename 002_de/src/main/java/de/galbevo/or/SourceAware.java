package de.galbevo.or;

import de.galbevo.or.schema.Entity;

/**
 * To Be implemented by filetypes for entities which uses a yet unknown filetype (beyond ENV) 
 * to decode/decompose this file into base64, textdata,...
 * 
 */
public interface SourceAware
{
	/**
	 * Lets the filetype split the raw source into the entity's fields.
	 */
	void setSource(final Entity e, final String source);
}
