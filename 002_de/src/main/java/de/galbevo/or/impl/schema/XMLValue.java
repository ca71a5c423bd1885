/*
 * A serializable value that exposes clone publicly, which may throw CloneNotSupportedException.
 */
package de.galbevo.or.impl.schema;

import java.io.Serializable;

public interface XMLValue extends Serializable, Cloneable
{
  Object clone() throws CloneNotSupportedException;
}
