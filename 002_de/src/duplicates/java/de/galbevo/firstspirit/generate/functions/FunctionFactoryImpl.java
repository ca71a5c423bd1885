/*
 * Maps names used in templates to the classes of header functions and inline functions, and
 * creates a new instance on each lookup. Built-in names are registered by static blocks into two
 * shared maps, and registerHeaderFunction and registerInlineFunction can add or replace entries.
 * Each factory copies both maps when it is constructed, so later registrations reach only
 * factories created afterwards.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.template.HeaderFunction;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.parser.impl.functions.FunctionFactory;

import java.util.HashMap;
import java.util.Map;

public class FunctionFactoryImpl implements FunctionFactory
{
  private static final Map<String, Class<? extends HeaderFunction>> HEADER_CLASSES = new HashMap<String, Class<? extends HeaderFunction>>();
  /**
   * Each map is declared before its static block, and Java runs static initializers in textual
   * order, so the registrations find an initialized map.
   */
  static
  {
    registerHeaderFunction("contentSelect", ContentSelectImpl.class);
    registerHeaderFunction("Navigation", NavigationFunctionImpl.class);
    registerHeaderFunction("Font", FontFunction.class);
    registerHeaderFunction("PageGroup", PageGroupFunctionImpl.class);
    registerHeaderFunction("MenuGroup", MenuGroupFunctionImpl.class);
    registerHeaderFunction("Table", TableFunctionImpl.class);
    registerHeaderFunction("define", DefineFunctionImpl.class);
  }


  private static final Map<String, Class<? extends Method>> INLINE_CLASSES = new HashMap<String, Class<? extends Method>>();
  static
  {
    registerInlineFunction("font", FontMethod.class);
    registerInlineFunction("ref", RefFunction.class);
    registerInlineFunction("eval", MethodEval.class);
    registerInlineFunction("fsbutton", FsButtonFunction.class);
  }


  private final Map<String, Class<? extends HeaderFunction>> _name2headerClass;
  private final Map<String, Class<? extends Method>> _name2inlineClass;


  public static void registerHeaderFunction(final String functionName, final Class<? extends HeaderFunction> clazz)
  {
    // Rejects a class of the wrong type passed through an unchecked or raw call; registering an
    // existing name replaces the earlier class.
    if (!HeaderFunction.class.isAssignableFrom(clazz))
    {
      throw new IllegalArgumentException();
    }
    // Registration and the copy in the constructor lock the same map, so a copy never sees a
    // half-finished put.
    synchronized (HEADER_CLASSES)
    {
      HEADER_CLASSES.put(functionName, clazz);
    }
  }


  public static void registerInlineFunction(final String functionName, final Class<? extends Method> clazz)
  {
    if (!Method.class.isAssignableFrom(clazz))
    {
      throw new IllegalArgumentException();
    }
    synchronized (INLINE_CLASSES)
    {
      INLINE_CLASSES.put(functionName, clazz);
    }
  }

  public static FunctionFactory createFunctionFactory()
  {
    return new FunctionFactoryImpl();
  }

  public FunctionFactoryImpl()
  {
    synchronized (HEADER_CLASSES)
    {
      _name2headerClass = new HashMap<String, Class<? extends HeaderFunction>>(HEADER_CLASSES);
    }
    synchronized (INLINE_CLASSES)
    {
      _name2inlineClass = new HashMap<String, Class<? extends Method>>(INLINE_CLASSES);
    }
  }


  @Override
  public final HeaderFunction createHeaderFunction(final String functionName)
  {
    // An unknown name returns null instead of throwing. A known one is instantiated through its
    // no-argument constructor, and any failure is logged and rethrown as IllegalStateException.
    final Class<? extends HeaderFunction> clazz = _name2headerClass.get(functionName);
    if (clazz == null)
    {
      return null;
    }
    try
    {
      return clazz.newInstance();
    }
    catch (Exception e)
    {
      Logging.logError("createHeaderFunction(" + functionName + ") - " + e, e, FunctionFactoryImpl.class);
      throw new IllegalStateException("createHeaderFunction(" + functionName + ") - " + e, e);
    }
  }

  @Override
  public final Method createFunction(final String functionName)
  {
    // Same lookup as createHeaderFunction, against the inline map.
    final Class<? extends Method> clazz = _name2inlineClass.get(functionName);
    if (clazz == null)
    {
      return null;
    }
    try
    {
      return clazz.newInstance();
    }
    catch (Exception e)
    {
      Logging.logError("createFunction(" + functionName + ") - " + e, e, FunctionFactoryImpl.class);
      throw new IllegalStateException("createFunction(" + functionName + ") - " + e, e);
    }
  }

}
