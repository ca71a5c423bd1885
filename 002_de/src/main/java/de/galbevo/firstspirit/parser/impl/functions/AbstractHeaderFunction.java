/*
 * Base for CMS_FUNCTION header elements. The parser sets the source position, result variable
 * name, optional context name and parameters. Printing the element stores a computed value in the
 * template context instead of writing output: print calls addToContext, which asks the subclass
 * for getContextObject and stores the result under the result variable name. The base rejects
 * every parameter directive, so subclasses override the setters they accept. Static helpers
 * evaluate parameter expressions to strings, ints and booleans, and log and fall back to a default
 * on null or unusable values.
 */
package de.galbevo.firstspirit.parser.impl.functions;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.HeaderFunction;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.AbstractTemplateElement;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.Identifier;
import de.galbevo.firstspirit.store.access.templatestore.TemplateUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for CMS_FUNCTION header functions that store their result in a context.
 */
public abstract class AbstractHeaderFunction
  extends AbstractTemplateElement
  implements HeaderFunction, Printable
{

  public boolean isEmpty()
  {
    return false;
  }

  public String getInfo()
  {
    return "header function '" + getFunctionName() + "', resultname = '"
            + getResultVariableName() + "'";
  }

  /**
   * Gathers the references of every child into a new set through TemplateUtil, so a function
   * without children yields an empty set.
   */
  public Set<ReferenceEntry> getReferences(
          UserService user, boolean release, boolean createOnlyForGivenReleaseFlag)
  {
    final Set<ReferenceEntry> result = new HashSet<ReferenceEntry>();
    for (int i = 0, n = getChildCount(); i < n; i++)
    {
      TemplateUtil.addReferences(
              user, getChildAt(i), result, release, createOnlyForGivenReleaseFlag);
    }
    return result;
  }

  public void checkSyntax() throws ParsingError
  {
    // Everything fine
  }

  public boolean isAnonymous()
  {
    return (false);
  }

  /**
   * Records the position that later parse errors and log entries report.
   */
  public final void init(
          final int sourceLine,
          final int sourceColumn)
  {
    _sourceLine = sourceLine;
    _sourceColumn = sourceColumn;
  }

  public String getResultVariableName()
  {
    return _resultVariableName;
  }

  public final void setResultVariableName(String value)
  {
    _resultVariableName = value;
  }

  public final int getSourceLine()
  {
    return _sourceLine;
  }

  public final int getSourceColumn()
  {
    return _sourceColumn;
  }

  public final void setContextName(String value)
  {
    _context = value;
  }

  public final String getContextName()
  {
    return _context;
  }

  /*
   * Called by the parser in order to read PARAM directives
   */
  public void setParameter(
          String parameterName,
          TemplateElement value,
          int line,
          int col) throws ParsingError
  {
    // The base accepts no parameter. A Constant value is reported as a CMS_PARAM directive and
    // anything else as CMS_VALUE_PARAM, both at the directive's own position.
    if (value instanceof Constant)
    {
      throw new ParsingError("unsupported CMS_PARAM parameter '" + parameterName + "'", line, col);
    }
    else
    {
      throw new ParsingError("unsupported CMS_VALUE_PARAM parameter '" + parameterName + "'", line, col);
    }
  }

  /**
   * Returns null for every name, matching the base setter, which stores nothing.
   */
  public TemplateElement getParameter(String parameterName)
  {
    return null;
  }

  /*
   * Called by the parser in order to read PARAM directives
   */
  public void setArrayParameter(
          String parameterName,
          List<Printable> value,
          int line,
          int col) throws ParsingError
  {
    // Every array parameter is refused unless a subclass overrides this method.
    throw new ParsingError("unsupported CMS_ARRAY_PARAM parameter '" + parameterName + "'", line, col);
  }

  public List<Printable> getArrayParameter(String parameterName)
  {
    return null;
  }

  /*
   * Called by the parser in order to read PARAM directives
   */
  public void setNodeParameter(
          String parameterName,
          String value,
          int line,
          int col) throws ParsingError
  {
    // Every node parameter is refused unless a subclass overrides this method.
    throw new ParsingError("unsupported CMS_NODE_PARAM parameter '" + parameterName + "'", line, col);
  }

  public String getNodeParameter(String parameterName)
  {
    return null;
  }

  /**
   * Writes the element back as markup. For example, name f, result r and context c print a tab,
   * then <CMS_FUNCTION name='f' resultname = 'r' context='c'>, the subclass parameters and the
   * closing tag. A null context omits the attribute, while an empty one prints context=''.
   */
  public void printSource(PrintWriter out)
  {
    out.print("\t<CMS_FUNCTION name='");
    out.print(getFunctionName());
    out.print("' resultname = '");
    out.print(getResultVariableName());
    if (getContextName() != null)
    {
      out.print("' context='");
      out.print(getContextName());
    }
    out.print("'>\n");
    printParams(out);
    out.print("\t</CMS_FUNCTION>\n");
  }

  protected void printParams(PrintWriter out)
  {
    // no parameters by default
  }

  /**
   * Adds the value to the context.
   */
  protected final void addToContext(Evaluator ev)
  {
    // A failure in getContextObject is logged with the element's position and leaves the variable
    // unset.
    Object value;
    try
    {
      value = getContextObject(ev);
    }
    catch (Exception e)
    {
      ev.logError(getSourceLine(), getSourceColumn(), e.getMessage(), e);
      return;
    }

    String contextName = getContextName();
    Context scope = ev.getContext();
    // A null or empty context name stores the value in the current context.
    if ((contextName != null) && (contextName.length() > 0))
    {
      Context parent = scope;
      // Walks from the current context toward the root and stops at the nearest context with this
      // name. For example, with the chain inner, page, root and context name page, the value lands
      // in page.
      while ((parent != null) && (!contextName.equals(parent.getName())))
      {
        parent = parent.getParentContext();
      }
      // An unknown name is logged, and the value falls back to the current context.
      if (parent == null)
      {
        ev.logError(getSourceLine(), getSourceColumn(),
                "invalid context name '" + contextName + "'");
        parent = ev.getContext();
      }
      scope = parent;
    }

    scope.setVariableValue(getResultVariableName(), value);
  }

  /**
   * Provides the object that shall be appended to the context.
   *
   * @see #addToContext(de.galbevo.firstspirit.access.template.Evaluator)
   */
  protected abstract Object getContextObject(Evaluator ev) throws Exception;

  /**
   * A subclass that does not override eval gets its value only through print and getContextObject;
   * calling eval on it fails.
   */
  public Object eval(Evaluator ev) throws Exception
  {
    throw new IllegalStateException(getClass().getName() + " should override eval() or getContextObject()");
  }

  /**
   * Writes nothing; printing this element only stores its value.
   */
  public void print(Evaluator ev) throws IOException
  {
    addToContext(ev);
  }

  /**
   * Evaluates the element to a string; identifiers are resolved as variables of the evaluator.
   */
  public static String eval(TemplateElement value,
                                    Evaluator ev) throws IOException
  {
    // A null element gives null. A Constant gives its value's string form without consulting the
    // evaluator.
    if (value == null)
    {
      return null;
    }
    if (value instanceof Constant)
    {
      return ((Constant) value).getValue().toString();
    }
    Object target = value;
    // Identifiers are looked up as variables, and an unset variable gives null. Other elements are
    // converted as they are.
    if (value instanceof Identifier)
    {
      Object variableValue = ev.getVariableValue(((Identifier) value).getIdentifierName());
      if (variableValue == null)
      {
        return null;
      }
      target = variableValue;
    }
    try
    {
      // The toString attribute is fetched through the evaluator and cast to String.
      return(String) ev.getAttribute(target, "toString");
    }
    catch(IOException e)
    {
      throw e;
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      // Other checked exceptions are wrapped, because the method declares only IOException.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public static String evalToString(
          String param,
          Expression expression,
          Evaluator ev,
          String defaultValue) throws Exception
  {
    // A missing expression silently yields the default. A null value logs a warning and a
    // non-String value logs an error, and both return the default.
    if (expression == null)
    {
      return defaultValue;
    }
    Object value = expression.eval(ev);
    if (value == null)
    {
      ev.logWarning("value of parameter '" + param + "' evaluates to null: " + expression);
      return defaultValue;
    }
    else
    {
      if (value instanceof String)
      {
        return ((String) value);
      }
      else
      {
        ev.logError("value of parameter '" + param + "' must be of type java.lang.String, is of type " + value.getClass().getName() + ": " + expression);
        return defaultValue;
      }
    }
  }

  /**
   * Numbers are cut with intValue, so a Double 3.7 gives 3. Strings are parsed as decimal
   * integers: "42" gives 42, while " 42" or "4.2" log an error and yield the default.
   */
  public static int evalToInt(
          String param,
          Expression expression,
          Evaluator ev,
          int defaultValue) throws Exception
  {
    if (expression == null)
    {
      return defaultValue;
    }
    Object value = expression.eval(ev);
    if (value == null)
    {
      ev.logWarning("value of parameter '" + param + "' evaluates to null: " + expression);
      return defaultValue;
    }
    else
    {
      if (value instanceof Number)
      {
        return ((Number) value).intValue();
      }
      else
      {
        if (value instanceof String)
        {
          try
          {
            return (new Integer((String) value)).intValue();
          }
          catch (NumberFormatException e)
          {
            ev.logError("value of parameter '" + param + "' must is no valid number: '" + expression + "'");
            return defaultValue;
          }
        }
        else
        {
          ev.logError("value of parameter '" + param + "' must be of type java.lang.Number, is of type " + value.getClass().getName() + ": " + expression);
          return defaultValue;
        }
      }
    }
  }

  /**
   * Only the exact string "1" is true, so "true" or "yes" give false without a log entry. Boolean
   * values pass through, and other types log an error and yield the default.
   */
  public static boolean evalToBoolean(
          String param,
          Expression expression,
          Evaluator ev,
          boolean defaultValue) throws Exception
  {
    if (expression == null)
    {
      return defaultValue;
    }
    Object value = expression.eval(ev);
    if (value == null)
    {
      ev.logWarning("value of parameter '" + param + "' evaluates to null: " + expression);
      return defaultValue;
    }
    else
    {
      if (value instanceof String)
      {
        return ("1".equals(value));
      }
      else
      {
        if (value instanceof Boolean)
        {
          return ((Boolean) value).booleanValue();
        }
        else
        {
          ev.logError("value of parameter '" + param + "' must be of type java.lang.Boolean, is of type " + value.getClass().getName() + ": " + expression);
          return defaultValue;
        }
      }
    }
  }

  /**
   * Valid indexes run from 0 to getChildCount() - 1, and the exception message carries the
   * rejected index.
   */
  protected void checkChildIndex(int index) throws IndexOutOfBoundsException
  {
    if ((index < 0) || (index >= getChildCount()))
    {
      throw new IndexOutOfBoundsException(Integer.toString(index));
    }
  }

  /**
   * Filled by the parser through init and the setters. A null or empty _context means the value
   * goes to the current context.
   */
  private String _resultVariableName;
  private String _context;
  private int _sourceLine;
  private int _sourceColumn;

}
