/*
 * Key for Double values; the caller supplies only the name.
 */
package de.galbevo.firstspirit.registry.key;

public class DoubleKey extends AbstractKey<Double>
{
  private static final long serialVersionUID = 1L;

  public DoubleKey(String name)
  {
    super(name, Double.class);
  }
}
