package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * A file handle targeting a certain store element
 */
public interface StoreElementFileHandle extends FileHandle
{
	/**
	 * Links this handle to the store element it stands for.
	 */
	public void setStoreElement(IDProvider element);
	public IDProvider getStoreElement();
}
