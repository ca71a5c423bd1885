package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export media data, (drag and drop binding).
 */
public class MediaDropTransferable extends CMSDropTransferable {
	/**
	 * Declares its own serialization version, separate from the one in the base class.
	 */
	private static final long serialVersionUID = 1L;
}
