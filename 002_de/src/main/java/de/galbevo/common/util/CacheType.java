package de.galbevo.common.util;

/**
 * Selects how a cache built by the cache factory holds its values.
 */
public enum CacheType
{
	/**
	 * Values are held by a hard reference.
	 */
	HARD,

	/**
	 * Values are held by a weak reference.
	 */
	WEAK,

	/**
	 * Values are held by a soft reference.
	 */
	SOFT,

	/**
	 * Turns the cache off.
	 */
	BYPASS,
}
