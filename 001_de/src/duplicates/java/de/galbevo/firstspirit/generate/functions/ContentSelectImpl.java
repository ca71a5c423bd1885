/*
 * Turns a header function's parameters into a query, a constant schema name and named expressions,
 * and at generation time yields a result list that runs the query only when first read.
 * setNodeParameter parses the 'query' XML into a Select. setParameter records the schema name and
 * the expressions for query parameters, and checkSyntax checks that all of them are present.
 * getContextObject looks up the schema in the template store, then clones and time-adjusts the
 * Select and wraps it in a SelectResultList. That list evaluates the expressions, binds them and
 * executes the query. Every list created by this instance reads the same _params map.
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
 * Header function that runs a query (node parameter <code>query</code>) against the schema named by
 * the parameter <code>schema</code>. All other parameters are expressions bound to the named
 * parameters of the query; every query parameter must be set.
 */
public class ContentSelectImpl extends AbstractHeaderFunction {

    public static final String NAME = "contentSelect";

    /**
     * Parsed query shared by all evaluations; getContextObject works on a clone of it instead of
     * changing this field.
     */
    private Select _select;

    /**
     * Expressions by parameter name; _paramNames keeps their insertion order, which getChildAt
     * uses to give each child a stable index.
     */
    private Map<String, Expression> _params = new HashMap<String, Expression>();
    private List<String> _paramNames = new ArrayList<String>();

    private String _schema;

    @Override
    public String getFunctionName() {
        // The returned name is the NAME constant.
        return NAME;
    }

    /**
     * Child 0 is the schema name and each bound parameter follows it, so two parameters give a
     * count of 3.
     */
    public int getChildCount() {
        return _paramNames.size() + 1;
    }

    public TemplateElement getChildAt(int index) {
        fs_access_065(index);
        if (index == 0) {
            // The schema is exposed as a constant with no source position (-1, -1).
            return new ConstantImpl(_schema, -1, -1);
        }
        // Skip the schema slot, so index 2 maps to the second recorded parameter name.
        --index;
        return _params.get(_paramNames.get(index));
    }

    @Override
    protected Object getContextObject(Evaluator evaluator) throws Exception {
        AbstractGenerationContext gc = (AbstractGenerationContext) evaluator;
        // The release flag picks the store, so release and non-release generation may resolve the
        // schema differently.
        TemplateStoreRoot storeRoot = (TemplateStoreRoot) gc.getUserService().getStore(Store.Type.TEMPLATESTORE, gc.isRelease());
        Schema schema = storeRoot.getSchemes().getSchemaByName(_schema);
        // An unknown schema name is logged and yields null instead of an exception.
        if(schema == null){
            evaluator.logError("invalid schema name specified: '" + _schema + "'");
            return null;
        }
        // Cloning keeps the time adjustment, and the parameter binding done later in
        // SelectResultList, off the shared _select.
        final Select select = _select.clone();
        ContentMultiPageParams.adjustTime(select, gc.getStartTime());
        // Nothing is queried yet; the query runs on the first size or get call.
        return new SelectResultList(schema, select, gc);
    }

    /**
     * Checks the query first, then the schema, then that each parameter declared in the query has
     * an expression; extra expressions are accepted here and skipped when the query runs.
     */
    public void checkSyntax() {
        if(_select == null){
            throw new ParsingError("node param 'query' missing", getSourceLine(), getSourceColumn());
        }
        if(_schema == null){
            throw new ParsingError("param 'schema' missing", getSourceLine(), getSourceColumn());
        }
        for (Parameter parameter : _select.getParameters()) {
            if (_params.get(parameter.getIdentifier()) == null) {
                throw new ParsingError("parameter '" + parameter.getIdentifier() + "' is not set", getSourceLine(), getSourceColumn());
            }
        }
    }

    public void setParameter(final String parameterName, final TemplateElement value, final int line, final int col) {
        // 'schema' must be a Constant and may be set again, the last value winning, while other
        // names are rejected as duplicates.
        if ("schema".equals(parameterName)) {
            if (!(value instanceof Constant)) {
                throw new ParsingError("parameter 'schema' must be set with CMS_PARAM", line, col);
            }
            _schema = (String) ((Constant) value).getValue();
            return;
        }
        if (!(value instanceof Expression)) {
            throw new ParsingError("parameter type not allowed for '" + parameterName + "'", line, col);
        }
        // Rejecting a repeated name keeps _params and _paramNames in step.
        if (_params.containsKey(parameterName)) {
            throw new ParsingError("duplicate parameter '" + parameterName + "'", line, col);
        }
        _paramNames.add(parameterName);
        _params.put(parameterName, (Expression) value);
    }

    public String getSchema() {
        return _schema;
    }

    @Override
    public void setNodeParameter(final String parameterName, final String value, final int line, final int col) throws ParsingError {
        if ("query".equals(parameterName)) {
            try {
                setQuery(value);
            } catch (SAXParseException e) {
                throw new ParsingError(e.getMessage(), line + e.getLineNumber() - 1, (e.getLineNumber() == 1 ? e.getColumnNumber() + col : e.getColumnNumber()), e);
            } catch (SAXException e) {
                // Report the wrapped cause when the SAX exception carries one.
                if (e.getException() != null) {
                    throw new ParsingError(e.getMessage(), line, col, e.getException());
                }
                throw new ParsingError(e.getMessage(), line, col, e);
            } catch (Exception e) {
                throw new ParsingError(e.getMessage(), line, col, e);
            }
        } else {
            super.setNodeParameter(parameterName, value, line, col);
        }
    }

    public void setQuery(final String xml) throws SAXException, ParserConfigurationException, IOException {
        // Replaces any previously parsed query.
        _select = SelectSaxHandler.xml2Query(xml, null);
    }

    public String getQuery() {
        if (_select == null) {
            return null;
        }
        return _select.getXML();
    }

    /**
     * Returns the references of the super class plus references to the used schema.
     */
    @Override
    public Set<ReferenceEntry> getReferences(UserService userService, boolean release, boolean createOnlyForGivenReleaseFlag) {
        Set<ReferenceEntry> result = super.getReferences(userService, release, createOnlyForGivenReleaseFlag);
        // The schema reference is added only for a nonempty name; in non-release mode, unless
        // restricted to the given flag, the release-side reference is added as well.
        if (!StringUtil.isEmpty(_schema)) {
            result.add(ReferenceFactory.createReferenceEntry(userService, Schema.UID_TYPE, _schema, null, release));
            if (!createOnlyForGivenReleaseFlag && !release) {
                result.add(ReferenceFactory.createReferenceEntry(userService, Schema.UID_TYPE, _schema, null, true));
            }
        }
        return result;
    }

    /**
     * List whose content is fetched on first access and cached in _result until reset.
     */
    public class SelectResultList extends AbstractList<Entity> {

        private Schema _schema;
        private List<Entity> _result;
        private final Select _select;
        final AbstractGenerationContext _gc;

        private SelectResultList(final Schema schema, final Select select, final AbstractGenerationContext evaluator) {
            _schema = schema;
            _select = select;
            _gc = evaluator;
        }

        public Schema getSchema() {
            return _schema;
        }

        public Select getSelect() {
            return _select;
        }

        public Entity get(final int index) {
            // The first read triggers init; later reads use the cached list.
            if (_result == null) {
                _result = init();
            }
            return _result.get(index);
        }

        public int size() {
            if (_result == null) {
                _result = init();
            }
            return _result.size();
        }

        private List<Entity> init() {
            try {
                // Every recorded expression is visited, but only names the query declares are
                // evaluated and bound.
                for (Map.Entry<String, Expression> entry : _params.entrySet()) {
                    final String paramName = entry.getKey();
                    Parameter parameter = _select.getParameter(paramName);
                    if (parameter != null) {
                        Object value = entry.getValue().eval(_gc);
                        // A null value aborts the whole query.
                        if (value == null) {
                            throw new RuntimeException("select parameter '" + paramName + "' is null - " + entry.getValue());
                        }
                        // String parameters use the context's string conversion; other types go
                        // through Invoker.coerce, and its failures are rethrown with the parameter
                        // name.
                        if (parameter.getValueClass() == String.class)
                            _select.setParameter(paramName, _gc.toString(value));
                        else {
                            try {
                                _select.setParameter(paramName, Invoker.coerce(value, parameter.getValueClass()));
                            } catch (RuntimeException e) {
                                throw new RuntimeException("cannot set select parameter '" + paramName + " - " + e.getMessage());
                            }
                        }
                    }
                }
                // Runs the query for the current language abbreviation against the session that
                // matches the release flag.
                return _schema.getSession(_gc.isRelease()).executeQuery(_select.applyLanguage(_gc.getLanguage().getAbbreviation()));

            } catch (RuntimeException e) {
                // On failure the cache holds an empty list, so later size and get calls return
                // empty results instead of rerunning the query; the exception still reaches this
                // first caller.
                _result = Collections.<Entity>emptyList();
                throw e;
            } catch (Exception e) {
                _result = Collections.<Entity>emptyList();
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag before the checked exception is wrapped.
                    Thread.currentThread().interrupt();
                }
                throw new RuntimeException(e);
            }
        }

        /**
         * Clearing the cache makes the next access re-evaluate the parameters and rerun the query;
         * returns this for chaining.
         */
        public List<Entity> reset() {
            _result = null;
            return this;
        }

    }

}
