/*
 * Base class for header functions whose parameters are found by reflection: an Invoker, built once
 * per concrete class and shared through a static cache, maps bean names to public getters and
 * setters, split into TemplateElement, List and String parameters. The set*Parameter calls route a
 * parameter name to the matching setter, and the element and list setters reset the cached
 * children. getChildCount and getChildAt build the children lazily from the element and list
 * getters, ordered by source position. printParams writes the set parameters back as CMS_ tags.
 * The getters and printParams return null or print nothing until some call has created the
 * invoker.
 */
package de.galbevo.firstspirit.parser.impl.functions;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.TemplateDocumentImpl;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class GenericHeaderFunction extends AbstractHeaderFunction {
  /**
   * Shared by all instances; WeakHashMap is not thread-safe, so getInvoker synchronizes on the map
   * for every access.
   */
  private static final Map<Class, Invoker> _cache = new WeakHashMap<Class, Invoker>();
  /**
   * Stays null until the first getInvoker call; the getters and printParams test it instead of
   * calling getInvoker.
   */
  private Invoker _invoker;
  /**
   * Cleared by setParameter and setArrayParameter so the next read sees the new values; node
   * parameters are Strings and never appear among the children.
   */
  private List<TemplateElement> _children;

  protected GenericHeaderFunction() {
  }

  private Invoker getInvoker() {
    // The field is read without a lock, so two threads may both reach the cache, but the
    // synchronized block hands them the same Invoker for a class.
    if (_invoker == null) {
      final Class clazz = getClass();
      Invoker invoker;
      synchronized (_cache) {
        invoker = _cache.get(clazz);
        if (invoker == null) {
          invoker = new Invoker(clazz);
          _cache.put(clazz, invoker);
        }
      }
      _invoker = invoker;
    }
    return _invoker;
  }

  protected void printParams(final PrintWriter out) {
    if (_invoker != null) {
      _invoker.printParams(this, out);
    }
  }

  public int getChildCount() {
    return getChildren().size();
  }

  public TemplateElement getChildAt(final int index) {
    return getChildren().get(index);
  }

  /**
   * Synchronized like the element and list setters, so a rebuild cannot interleave with the reset
   * of _children.
   */
  private synchronized List<TemplateElement> getChildren() {
    if (_children == null) {
      _children = getInvoker().getChildren(this);
    }
    return _children;
  }

  public synchronized void setParameter(final String parameterName, final TemplateElement value, final int line, final int col) throws ParsingError {
    getInvoker().setParameter(this, parameterName, value, line, col);
    _children = null;
  }

  /**
   * Returns null both for an unknown name and before any call has created the invoker.
   */
  public TemplateElement getParameter(final String parameterName) {
    if (_invoker != null) {
      return _invoker.getParameter(this, parameterName);
    }
    return null;
  }

  public synchronized void setArrayParameter(final String parameterName, final List<Printable> value, final int line, final int col) throws ParsingError {
    getInvoker().setArrayParameter(this, parameterName, value, line, col);
    _children = null;
  }

  public List<Printable> getArrayParameter(final String parameterName) {
    if (_invoker != null) {
      return _invoker.getArrayParameter(this, parameterName);
    }
    return null;
  }

  @Override
  public void setNodeParameter(final String parameterName, final String value, final int line, final int col) throws ParsingError {
    getInvoker().setNodeParameter(this, parameterName, value, line, col);
  }

  public String getNodeParameter(final String parameterName) {
    if (_invoker != null) {
      return _invoker.getNodeParameter(this, parameterName);
    }
    return null;
  }

  /**
   * Reflective access to the parameter getters and setters of a function class, keyed by bean name.
   */
  private static class Invoker {
    private Map<String, Method> _setters;
    private Map<String, Method> _getters;
    private Map<String, Method> _settersArray;
    private Map<String, Method> _gettersArray;
    private Map<String, Method> _settersNode;
    private Map<String, Method> _gettersNode;

    /**
     * getMethods yields public methods, inherited ones included. A getter needs no parameters, and
     * a setter needs exactly one; the return or parameter type is checked against TemplateElement,
     * then List, then String, and the first match picks the map. Other types are ignored.
     * getFunctionName is excluded so that it is not read as a node parameter.
     */
    public Invoker(final Class clazz) {
      for (final Method method : clazz.getMethods()) {
        if (method.getName().startsWith("get") && !"getFunctionName".equals(method.getName())) {
          final Class<?>[] params = method.getParameterTypes();
          if (params.length == 0) {
            if (TemplateElement.class.isAssignableFrom(method.getReturnType())) {
              _getters = add(_getters, method);
            } else if (List.class.isAssignableFrom(method.getReturnType())) {
              _gettersArray = add(_gettersArray, method);
            } else if (String.class.isAssignableFrom(method.getReturnType())) {
              _gettersNode = add(_gettersNode, method);
            }
          }
        } else if (method.getName().startsWith("set")) {
          final Class<?>[] params = method.getParameterTypes();
          if (params.length == 1) {
            if (TemplateElement.class.isAssignableFrom(params[0])) {
              _setters = add(_setters, method);
            } else if (List.class.isAssignableFrom(params[0])) {
              _settersArray = add(_settersArray, method);
            } else if (String.class.isAssignableFrom(params[0])) {
              _settersNode = add(_settersNode, method);
            }
          }
        }
      }
      // A map stays null when no method of its kind exists; an empty map makes later lookups
      // return null instead of failing.
      _setters = emptyIfNull(_setters);
      _getters = emptyIfNull(_getters);
      _settersArray = emptyIfNull(_settersArray);
      _gettersArray = emptyIfNull(_gettersArray);
      _settersNode = emptyIfNull(_settersNode);
      _gettersNode = emptyIfNull(_gettersNode);
    }

    /**
     * Names are printed in sorted order. A TemplateDocument value becomes CMS_CDATA_PARAM, a
     * Constant becomes CMS_PARAM with its raw value, and other elements become CMS_VALUE_PARAM
     * with their source. For example, a Constant "x" under the name "foo" prints a tab-indented
     * CMS_PARAM tag with name 'foo' and value 'x'.
     */
    private void printParams(final GenericHeaderFunction instance, final PrintWriter out) {
      for (final String name : sorted(_getters.keySet())) {
        final TemplateElement value = getParameter(instance, name);
        if (value != null) {
          out.print("\t\t<CMS_");
          if (value instanceof TemplateDocument) {
            out.print("CDATA_PARAM name='");
            out.print(name);
            out.print("'><![CDATA[");
            value.printSource(out);
            out.print("]]></CMS_CDATA_PARAM>");
          } else {
            if (!(value instanceof Constant)) {
              out.print("VALUE_");
            }
            out.print("PARAM name='");
            out.print(name);
            out.print("' value='");
            if (value instanceof Constant) {
              out.print(((Constant) value).getValue());
            } else {
              value.printSource(out);
            }
            out.print("'/>");
          }
          out.print('\n');
        }
      }
      for (final String name : sorted(_gettersArray.keySet())) {
        final List<Printable> list = getArrayParameter(instance, name);
        // Null or empty lists are skipped entirely; a null element still prints an empty
        // CMS_ARRAY_ELEMENT.
        if (list != null && list.size() != 0) {
          out.print("\t\t<CMS_ARRAY_PARAM name='");
          out.print(name);
          out.print("'>\n");
          for (final Printable element : list) {
            out.print("\t\t\t<CMS_ARRAY_ELEMENT><![CDATA[");
            if (element != null) {
              element.printSource(out);
            }
            out.print("]]></CMS_ARRAY_ELEMENT>\n");
          }
          out.print("\t\t</CMS_ARRAY_PARAM>\n");
        }
      }
      for (final String name : sorted(_gettersNode.keySet())) {
        final String xml = getNodeParameter(instance, name);
        // Null or empty XML strings produce no tag.
        if (xml != null && xml.length() != 0) {
          out.print("\t\t<CMS_NODE_PARAM name='");
          out.print(name);
          out.print("'>\n");
          out.print(xml);
          out.print("\n\t\t</CMS_NODE_PARAM>\n");
        }
      }
    }

    /**
     * The HashMap key order is unspecified, so sorting keeps the printed output the same from run
     * to run.
     */
    private String[] sorted(final Set<String> strings) {
      final String[] array = strings.toArray(new String[strings.size()]);
      Arrays.sort(array);
      return array;
    }

    /**
     * Each element getter adds its non-null value. A list getter adds its single element, or wraps
     * two or more elements in one TemplateDocumentImpl. The result is ordered by line, then
     * column, so children at (3,5), (2,9) and (3,1) come back as (2,9), (3,1), (3,5).
     */
    private synchronized List<TemplateElement> getChildren(final GenericHeaderFunction instance) {
      // Each getter contributes at most one child, so this capacity is the largest possible size.
      final ArrayList<TemplateElement> children = new ArrayList<TemplateElement>(_getters.size() + _gettersArray.size());
      try {
        for (final Method m : _getters.values()) {
          final TemplateElement templateElement = (TemplateElement) m.invoke(instance);
          if (templateElement != null) {
            children.add(templateElement);
          }
        }
        for (final Method m : _gettersArray.values()) {
          final List<TemplateElement> list = (List<TemplateElement>) m.invoke(instance);
          if (list != null && !list.isEmpty()) {
            if (list.size() == 1) {
              final TemplateElement first = list.get(0);
              if (first != null) {
                children.add(first);
              }
            } else {
              // several elements are combined into one document
              TemplateDocumentImpl doc = null;
              // Null elements are skipped; the document takes the position of the first non-null
              // element, so an all-null list adds nothing.
              for (final TemplateElement element : list) {
                if (element != null) {
                  if (doc == null) {
                    doc = new TemplateDocumentImpl(element.getSourceLine(), element.getSourceColumn(), true);
                  }
                  doc.addPrintable(element);
                }
              }
              if (doc != null) {
                ((ArrayList) children).add(doc);
              }
            }
          }
        }
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch (InvocationTargetException e) {
        Objects.rethrowTargetException(e);
      }
      Collections.sort(children, new Comparator<TemplateElement>() {
        @Override
        public int compare(final TemplateElement a, final TemplateElement b) {
          int compare = compareInts(a.getSourceLine(), b.getSourceLine());
          if (compare == 0) {
            compare = compareInts(a.getSourceColumn(), b.getSourceColumn());
          }
          return compare;
        }
      });
      return children;
    }

    public static int compareInts(final int x, final int y) {
      // An explicit comparison is used instead of x - y, which can overflow when the values lie
      // far apart with opposite signs.
      return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    private Map<String, Method> emptyIfNull(final Map<String, Method> map) {
      if (map != null) {
        return map;
      } else {
        return Collections.emptyMap();
      }
    }

    private String getBeanName(final String name) {
      // Drops the three-letter prefix and lowercases only the next character: "setFooBar" gives
      // "fooBar", and "setURL" gives "uRL".
      return Character.toLowerCase(name.charAt(3)) + name.substring(4);
    }

    private Map<String, Method> add(Map<String, Method> map, final Method method) {
      if (map == null) {
        map = new HashMap<String, Method>();
      }
      // A second method with the same bean name in the same map replaces the first, and getMethods
      // returns methods in no fixed order.
      map.put(getBeanName(method.getName()), method);
      return map;
    }

    /**
     * An unknown name finds no setter, and set reports it as a ParsingError at the given position.
     */
    public void setParameter(final GenericHeaderFunction instance, final String parameterName, final TemplateElement value,
                             final int line, final int col) throws ParsingError {
      set(instance, parameterName, _setters.get(parameterName), value, line, col);
    }

    public TemplateElement getParameter(final GenericHeaderFunction instance, final String parameterName) {
      return (TemplateElement) get(instance, _getters.get(parameterName));
    }

    public void setArrayParameter(final GenericHeaderFunction instance, final String parameterName, final List<Printable> value,
                                  final int line, final int col) throws ParsingError {
      set(instance, parameterName, _settersArray.get(parameterName), value, line, col);
    }

    public List<Printable> getArrayParameter(final GenericHeaderFunction instance, final String parameterName) {
      return (List<Printable>) get(instance, _gettersArray.get(parameterName));
    }

    public void setNodeParameter(final GenericHeaderFunction instance, final String parameterName, final String value, final int line, final int col) throws ParsingError {
      set(instance, parameterName, _settersNode.get(parameterName), value, line, col);
    }

    public String getNodeParameter(final GenericHeaderFunction instance, final String parameterName) {
      return (String) get(instance, _gettersNode.get(parameterName));
    }

    /**
     * ParsingError is thrown here without a throws clause. A ParsingError from the setter passes
     * through unchanged; any other setter exception is wrapped with the line and column.
     */
    private void set(final GenericHeaderFunction instance, final String name, final Method method, final Object value, final int line, final int col) {
      if (method == null) {
        // This throw lies outside the try, so the RuntimeException handler below never sees it.
        throw new ParsingError("unsupported parameter '" + name + "'", line, col);
      }
      try {
        method.invoke(instance, value);
      } catch (final IllegalAccessException e) {
        throw new IllegalStateException("parameter '" + name + "' of " + instance.getFunctionName() + " at " + line + ", " + col, e);
      } catch (final InvocationTargetException e) {
        final Throwable targetException = e.getTargetException();
        if (targetException instanceof ParsingError) {
          throw (ParsingError) targetException;
        } else {
          throw new ParsingError(targetException.getMessage(), line, col, targetException);
        }
      } catch (RuntimeException e) {
        Logging.logError(e + " - parameter '" + name + "' at " + line + "," + col + " / method: " + method + " / value: " + value + " / " + value.getClass(), GenericHeaderFunction.class);
        throw new ParsingError("parameter '" + name + "' of " + instance.getFunctionName() + " at " + line + ", " + col, line, col, e);
      }
    }

    private Object get(final GenericHeaderFunction instance, final Method method) {
      // An unknown name reads as null rather than as an error.
      if (method == null) {
        return null;
      }
      try {
        return method.invoke(instance);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch (InvocationTargetException e) {
        return Objects.rethrowTargetException(e);
      }
    }
  }
}
