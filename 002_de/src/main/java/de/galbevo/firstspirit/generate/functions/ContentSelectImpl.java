/*
 * Runs an object-relational query that a template declares, inside page generation. At parse time
 * the "query" node text is parsed from XML into a Select, a schema name is taken from a constant
 * parameter, and every other named parameter is kept as an unevaluated expression. At evaluation,
 * getContextObject finds the schema in the template store for the context's release flag. It then
 * hands a per-evaluation clone of the Select to a SelectResultList. That list runs nothing until
 * its first size or get call, when it evaluates and coerces the parameter expressions, sets them
 * on the clone and executes the query in the language of the context.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceFactory;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.parser.eval.Invoker;
import de.galbevo.firstspirit.parser.impl.ConstantImpl;
import de.galbevo.firstspirit.parser.impl.functions.AbstractHeaderFunction;
import de.galbevo.or.impl.query.SelectSaxHandler;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Template language function for selecting OR-Mapped FirstSpirit contents within the generation context.
 */
public class ContentSelectImpl extends AbstractHeaderFunction
{
  public static final String NAME = "contentSelect";

  private Select _select;
  /**
   * Expressions keyed by parameter name, used for lookup and to reject duplicates; the schema
   * parameter is never stored here.
   */
  private Map<String, Expression> _params = new HashMap<String, Expression>();
  /**
   * Keeps the insertion order of the parameter names so that child indexes stay stable; it always
   * holds the same names as _params.
   */
  private List<String> _paramNames = new ArrayList<String>();

  private String _schema;

  public String getFunctionName()
  {
    return NAME;
  }

  public int getChildCount()
  {
    // Example: with parameters "a" and "b" the count is 3, with index 0 for the schema and 1 and 2
    // for the expressions.
    return _paramNames.size() + 1; /* +1 for the schema constant */
  }

  public TemplateElement getChildAt(int index)
  {
    checkChildIndex(index);
    if (index == 0)
    {
      return new ConstantImpl(_schema, -1, -1);
    }
    // After the shift, child index 1 maps to _paramNames.get(0), the first parameter that was set.
    index--; /* skip the schema constant */
    return _params.get(_paramNames.get(index));
  }

  protected Object getContextObject(final Evaluator evaluator) throws Exception
  {
    final AbstractGenerationContext gc = (AbstractGenerationContext)evaluator;

    // The release flag of the context decides which state of the template store, and so which
    // schemas, are visible.
    final TemplateStoreRoot root = (TemplateStoreRoot)gc.getUserService().getStore(Store.Type.TEMPLATESTORE, gc.isRelease());
    final Schema schema = root.getSchemes().getSchemaByName(_schema);

    if (schema == null)
    {
      evaluator.logError("invalid schema name specified: '" + _schema + "'");
      // A null context object is returned after logging, and no query runs.
      return null;
    }
    else
    {
      // Cloning keeps the parsed _select free of the time adjustment here and of the parameter
      // values that SelectResultList.init sets, so each evaluation starts from the parsed query.
      final Select select = _select.clone();
      ContentMultiPageParams.adjustTime(select, gc.getStartTime());

      return new SelectResultList(schema, select, gc);
    }
  }


  @Override
  public void checkSyntax()
  {
    // The checks run in a fixed order (query, then schema, then parameters), so only the first
    // problem found is reported.
    if (_select == null)
    {
      throw new ParsingError("node param 'query' missing", getSourceLine(), getSourceColumn());
    }
    else if (_schema == null)
    {
      throw new ParsingError("param 'schema' missing", getSourceLine(), getSourceColumn());
    }
    else
    {
      // Every parameter declared in the query needs a matching expression; extra expressions that
      // the query does not declare pass this check and are skipped later in init.
      for (final Parameter parameter : _select.getParameters())
      {
        if (_params.get(parameter.getIdentifier()) == null)
        {
          throw new ParsingError("parameter '" + parameter.getIdentifier() + "' is not set", getSourceLine(), getSourceColumn());
        }
      }
    }
  }

  @Override
  public void setParameter(String parameterName, TemplateElement value, int line, int col)
  {
    // A repeated schema parameter overwrites the earlier value instead of being rejected, and it
    // never becomes a child expression.
    if ("schema".equals(parameterName))
    {
      if (!(value instanceof Constant))
      {
        throw new ParsingError("parameter 'schema' must be set with CMS_PARAM", line, col);
      }
      else
      {
        _schema = (String)((Constant)value).getValue();
      }
      return;
    }

    if (!(value instanceof Expression))
    {
      throw new ParsingError("parameter type not allowed for '" + parameterName + "'", line, col);
    }
    // Duplicates are rejected before both collections are updated, which keeps _params and
    // _paramNames in step.
    if (_params.containsKey(parameterName))
    {
      throw new ParsingError("duplicate parameter '" + parameterName + "'", line, col);
    }
    _paramNames.add(parameterName);
    _params.put(parameterName, (Expression)value);
  }

  public String getSchema()
  {
    return _schema;
  }

  public void setNodeParameter(String paramName, String text, int line, int column) throws ParsingError
  {
    if ("query".equals(paramName))
    {
      try
      {
        setQuery(text);
      }
      catch (SAXParseException e)
      {
        throw new ParsingError(e.getMessage(), line + e.getLineNumber() - 1, e.getLineNumber() == 1 ? e.getColumnNumber() + column : e.getColumnNumber(), e);
      }
      catch (SAXException e)
      {
        // When the SAX exception wraps another exception, the wrapped one becomes the cause of the
        // ParsingError.
        if (e.getException() != null)
        {
          throw new ParsingError(e.getMessage(), line, column, e.getException());
        }
        else
        {
          throw new ParsingError(e.getMessage(), line, column, e);
        }
      }
      catch (Exception e)
      {
        throw new ParsingError(e.getMessage(), line, column, e);
      }
    }
    else
    {
      // Node parameters other than "query" are left to the superclass.
      super.setNodeParameter(paramName, text, line, column);
    }
  }

  public void setQuery(String query) throws SAXException, ParserConfigurationException, IOException
  {
    _select = SelectSaxHandler.xml2Query(query, null);
  }

  public String getQuery()
  {
    if (_select == null)
    {
      return null;
    }
    else
    {
      // Returns the query serialized back to XML from the parsed Select, not the original node
      // text.
      return _select.getXML();
    }
  }

  public Set<ReferenceEntry> getReferences(UserService userService, boolean release, boolean createOnlyForGivenReleaseFlag)
  {
    Set<ReferenceEntry> result = super.getReferences(userService, release, createOnlyForGivenReleaseFlag);

    // Without a schema name no schema reference is added.
    if (!StringUtil.isEmpty(_schema))
    {
      result.add(ReferenceFactory.createReferenceEntry(userService, Schema.UID_TYPE, _schema, null, release));
      // When references are not limited to the given flag, a non-release lookup also records the
      // release-state schema reference.
      if (!createOnlyForGivenReleaseFlag && !release) result.add(ReferenceFactory.createReferenceEntry(userService, Schema.UID_TYPE, _schema, null, true));
    }
    return result;
  }

  /**
   * Lazy result list: the query runs on the first size or get call and the result is cached until
   * reset.
   */
  public class SelectResultList extends AbstractList<Entity>
  {

    private Schema _schema;
    /**
     * A null value means the query has not run yet; after a failure it holds an empty list.
     */
    private List<Entity> _result;
    private final Select _select;
    final AbstractGenerationContext _gc;

    private SelectResultList(final Schema schema, final Select select, final AbstractGenerationContext evaluator)
    {
      _schema = schema;
      _select = select;
      _gc = evaluator;
    }

    public Schema getSchema()
    {
      return _schema;
    }

    public Select getSelect()
    {
      return _select;
    }

    @Override
    public Entity get(final int index)
    {
      if (_result == null)
      {
        _result = init();
      }
      return _result.get(index);
    }

    @Override
    public int size()
    {
      if (_result == null)
      {
        _result = init();
      }
      return _result.size();
    }

    private List<Entity> init()
    {
      try
      {
        // Parameter expressions are evaluated only when the result is first needed, so they see
        // the evaluator's state at that moment and not at creation time.
        for (final Map.Entry<String, Expression> entry : _params.entrySet())
        {
          final String paramName = entry.getKey();
          final Parameter parameter = _select.getParameter(paramName);
          // Expressions for names that the query does not declare are ignored.
          if (parameter != null)
          {
            final Object value = entry.getValue().eval(_gc);
            if (value == null)
            {
              throw new RuntimeException("select parameter '" + paramName + "' is null - " + entry.getValue());
            }
            else if (parameter.getValueClass() == String.class)
            {
              // String-typed parameters are converted with the context's own toString rather than
              // coerced.
              _select.setParameter(paramName, _gc.toString(value));
            }
            else
            {
              try {
                // Other types go through Invoker.coerce to the parameter's value class; a failed
                // coercion is rethrown with the parameter name.
                _select.setParameter(paramName, Invoker.coerce(value, parameter.getValueClass()));
              } catch (RuntimeException e)
              {
                throw new RuntimeException("cannot set select parameter '" + paramName + " - " + e.getMessage());
              }
            }
          }
        }
        // The session matches the context's release flag, and the language abbreviation of the
        // context is applied to the query before it runs.
        return _schema.getSession(_gc.isRelease()).executeQuery(_select.applyLanguage(_gc.getLanguage().getAbbreviation()));
      }
      catch (final RuntimeException e)
      {
        // Caching an empty list before rethrowing means later size or get calls see an empty list
        // instead of running the query again.
        _result = Collections.emptyList();
        throw e;
      }
      catch (final Exception e)
      {
        _result = Collections.emptyList();
        // Restores the thread's interrupt flag before the exception is wrapped, so callers further
        // up can still see the interruption.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        throw new RuntimeException(e);
      }
    }

    /**
     * Clears the cache so that the next access evaluates the parameters again and runs the query
     * again; returns this list so calls can be chained.
     */
    public List<Entity> reset()
    {
      _result = null;
      return this;
    }
  }
}
