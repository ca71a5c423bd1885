/*
 * Key for Float values; the caller supplies only the name.
 */
package de.galbevo.firstspirit.registry.key;

public class FloatKey extends AbstractKey<Float>
{
  private static final long serialVersionUID = 1L;

  public FloatKey(String name)
  {
    super(name, Float.class);
  }
}
