/*
 * A FileListener that also accepts a maximum count through setMaxCount.
 */
package de.galbevo.storage;

public interface MaxCountFileListener extends FileListener
{
	void setMaxCount(long maxCount);
}
