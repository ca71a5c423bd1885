/*
 * Describes a named cache whose size and weight can be read and set, plus its preferred size and
 * miss count.
 */
package de.galbevo.storage;

public interface Cache
{
	public String getName();
	
	String getSharedCacheKey();

	public void setSize(long size);

	public long getSize();

	public double getWeight();

	public void setWeight(double weight);

	public long getPreferredSize();

	public long getMissCount();
}
