package de.galbevo.firstspirit.client.wizard.drop.flavors;

import java.io.Serializable;

/**
 * Base class for custom drag and drop transferables.
 *
 */
public abstract class CMSDropTransferable implements Serializable {
	/**
	 * Subclasses inherit Serializable; this fixed value keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 0L;
}
