package de.galbevo.firstspirit.access.store;

/**
 * Every object, which is able to return a {@link Previewable}, implements this
 * interface.
 */
public interface PreviewableProvider {

	/**
	 * Returns the Previewable of this object.
	 */
	Previewable getPreviewable();
	
}
