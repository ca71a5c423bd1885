package de.galbevo.firstspirit.store.access.templatestore;

/**
 * Interface for store elements that are direct sub root
 * elements of the {@link de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot} store.
 */
public interface SubRoot
{
	/** 
	 * @return the restore position
	 */
	int getPosition();
}
