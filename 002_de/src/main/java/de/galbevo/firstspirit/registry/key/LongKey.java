/*
 * Key for Long values; the caller supplies only the name.
 */
package de.galbevo.firstspirit.registry.key;

public class LongKey extends AbstractKey<Long>
{
  private static final long serialVersionUID = 1L;

  public LongKey(String name)
  {
    super(name, Long.class);
  }
}
