package de.galbevo.firstspirit.generate;

/**
 * Thrown, when a page contains link to invalid (deleted) media references.
 */
public class BrokenMediaRefException extends RuntimeException
{
	/**
	 * Unchecked, so it can pass through rendering code that declares no checked exceptions.
	 */
	public BrokenMediaRefException(final String msg)
	{
		super(msg);
	}
}
