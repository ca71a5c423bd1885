package de.galbevo.common;

/**
 * This interface defines that a class is able to dispose internal data (a.k.a collect data) for performance enhancements.
 */
public interface Collectable {

	/**
	 * This determines if this instance is collected by the Garbage Collector.
	 */
	public boolean isCollected();

}
