/*
 * Key for Integer values; the caller supplies only the name.
 */
package de.galbevo.firstspirit.registry.key;

public class IntegerKey extends AbstractKey<Integer>
{
  private static final long serialVersionUID = 1L;

  public IntegerKey(String name)
  {
    super(name, Integer.class);
  }
}
