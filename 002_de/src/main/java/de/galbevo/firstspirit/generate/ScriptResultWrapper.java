package de.galbevo.firstspirit.generate;

/**
 * Wrapper to transparently return results from scripts in Groovy blocks.
 */
public final class ScriptResultWrapper
{
  private Object _value;

  public Object getValue()
  {
    return _value;
  }

  public void setValue(final Object value)
  {
    _value = value;
  }
}
