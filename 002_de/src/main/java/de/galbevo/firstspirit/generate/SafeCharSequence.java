package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.parser.eval.Enhancer;
import de.galbevo.firstspirit.parser.eval.Invoker;

import java.util.Collections;
import java.util.List;

/**
 * A secure string representation wrapper for character data (pcdata).
 * A field is guaranteed to be secure, if all the XPath evaluated
 * nodes are wrapped and converted only once. A second conversion
 * (e.g. when calling {@code $field.evalGom()}) is suppressed.<br/>
 * The purpose of this class is to prevent unintended double conversions.
 */
public final class SafeCharSequence implements CharSequence
{
  private final CharSequence _delegate;
  private final String _componentName;

  SafeCharSequence(final Designator componentName, final CharSequence delegate)
  {
    _componentName = componentName.toString();
    _delegate = delegate;
  }

  @Override
  public int length()
  {
    return _delegate.length();
  }

  @Override
  public char charAt(final int index)
  {
    return _delegate.charAt(index);
  }

  @Override
  public String toString()
  {
    return _delegate.toString();
  }

  @Override
  public CharSequence subSequence(final int start, final int end)
  {
    return _delegate.subSequence(start, end);
  }

  @Override
  public int hashCode()
  {
    // The XOR keeps the hash different from that of the plain string. Equality is only ever true
    // against another SafeCharSequence, so this stays consistent with equals.
    return _delegate.hashCode() ^ 0xCA40C824;
  }

  @Override
  public boolean equals(final Object obj)
  {
    return obj instanceof SafeCharSequence && toString().equals(obj.toString());
  }

  public static class SafeCharSequenceEnhancer implements Enhancer
  {
    @Override
    public Class<?> getEnhancedClass()
    {
      return SafeCharSequence.class;
    }

    @Override
    public Object invokeMethod(final String name, final Class clazz, final Object object, final List argList, final Evaluator evaluator) throws Exception
    {
      // Only the argument-less convert and convert2 calls are suppressed. Every other method runs
      // against the plain string.
      if (argList.isEmpty())
      {
        switch (name)
        {
          case "convert":
          case "convert2":
          {
            final SafeCharSequence charSequence = (SafeCharSequence) object;
            evaluator.logWarning("supressing duplicate conversion of field '" + charSequence._componentName + "' " + evaluator.getStack());
            return object;
          }
        }
      }

      return Invoker.evalMethod(name, object.toString(), argList, evaluator);
    }

    @Override
    public Object resolveAttribute(final String name, final Class clazz, final Object object, final Evaluator evaluator) throws Exception
    {
      // Attribute access such as $field.convert is routed through invokeMethod with no arguments,
      // so it is suppressed in the same way.
      return invokeMethod(name, clazz, object, Collections.emptyList(), evaluator);
    }
  }
}
