/*
 * Key for Boolean values; the caller supplies only the name.
 */
package de.galbevo.firstspirit.registry.key;

public class BooleanKey extends AbstractKey<Boolean>
{
  private static final long serialVersionUID = 1L;

  public BooleanKey(String name)
  {
    super(name, Boolean.class);
  }
}
