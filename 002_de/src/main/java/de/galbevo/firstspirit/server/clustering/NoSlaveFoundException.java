/*
 * Checked exception with no message, cause or data of its own.
 */
package de.galbevo.firstspirit.server.clustering;

public class NoSlaveFoundException extends Exception
{
  private static final long serialVersionUID = 0;
}
