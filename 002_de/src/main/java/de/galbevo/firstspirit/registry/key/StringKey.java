/*
 * Key for String values; the caller supplies only the name.
 */
package de.galbevo.firstspirit.registry.key;

public class StringKey extends AbstractKey<String>
{
  private static final long serialVersionUID = 1L;

  public StringKey(String name)
  {
    super(name, String.class);
  }
}
