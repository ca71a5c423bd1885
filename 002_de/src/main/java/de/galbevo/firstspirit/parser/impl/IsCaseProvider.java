package de.galbevo.firstspirit.parser.impl;

/**
 * Interface for various classes to provide an own isCase implementation
 */
public interface IsCaseProvider
{
	/**
	 * Returns whether the given value matches this provider's case.
	 */
	boolean isCase( Object value);
}
