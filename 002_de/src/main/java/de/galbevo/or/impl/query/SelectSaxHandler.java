/*
 * Parses the XML query format into a Select tree through SAX-style callbacks. startElement creates
 * objects and pushes them; endElement pops them and hooks them into their parent. Two stacks hold
 * the open state: one of Select objects for nested QUERY elements, and one of constraints still
 * waiting for their children. The outermost QUERY becomes the result. Constraint tags are resolved
 * through a shared static map from tag name to SaxConstraintFactory, and the static xml2Query
 * methods create a fresh handler for each parse.
 */
package de.galbevo.or.impl.query;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlParserCallback;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.or.Session;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.ComposedConstraint;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.query.Sub;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.SAXException;

public class SelectSaxHandler extends XmlParserCallback.Adapter implements XMLConstants {
  /**
   * Shared by every handler instance and filled by the static block below. Keys are element names
   * exactly as they appear in the XML.
   */
  static final Map<String, SaxConstraintFactory> CONSTRAINT_FACTORIES = new HashMap<String, SaxConstraintFactory>();

  private static final Class<?> LOGGER = SelectSaxHandler.class;

  static {
    registerSaxConstraintFactory(AND_TOKEN, new SaxConstraintFactory.AndFactory());
    registerSaxConstraintFactory(OR_TOKEN, new SaxConstraintFactory.OrFactory());
    registerSaxConstraintFactory(NOT_NULL_TOKEN, new SaxConstraintFactory.NotNullFactory());
    // ISNULL and IS_NULL both build IsNull, and PATTERN and LIKE both use the like factory,
    // matching the deprecated ISNULL and PATTERN constants.
    registerSaxConstraintFactory("ISNULL", new SaxConstraintFactory.IsNullFactory());
    registerSaxConstraintFactory(NULL_TOKEN, new SaxConstraintFactory.IsNullFactory());

    registerSaxConstraintFactory(LIKE_TOKEN, new SaxCompareFactory.LikeFactory());
    registerSaxConstraintFactory("PATTERN", new SaxCompareFactory.LikeFactory());

    registerSaxConstraintFactory(EQUAL_TOKEN, new SaxCompareFactory.EqualFactory());
    registerSaxConstraintFactory(NEQ_TOKEN, new SaxCompareFactory.NotEqualFactory());
    registerSaxConstraintFactory(GT_TOKEN, new SaxCompareFactory.GreaterThanFactory());
    registerSaxConstraintFactory(GTE_TOKEN, new SaxCompareFactory.GreaterThanEqualFactory());
    registerSaxConstraintFactory(LT_TOKEN, new SaxCompareFactory.LessThanFactory());
    registerSaxConstraintFactory(LTE_TOKEN, new SaxCompareFactory.LessThanEqualFactory());

    registerSaxConstraintFactory(SUBSELECT_TOKEN, new SaxConstraintFactory.SubselectFactory());
    registerSaxConstraintFactory(NOTSUBSELECT_TOKEN, new SaxConstraintFactory.NotSubselectFactory());

    registerSaxConstraintFactory(IN_TOKEN, new SaxCompareFactory.InFactory());
  }

  /**
   * A second factory for a tag is refused with IllegalArgumentException rather than replacing the
   * first, so tags registered in the static block cannot be overridden.
   */
  public static void registerSaxConstraintFactory(String tag, SaxConstraintFactory factory) {
    if (CONSTRAINT_FACTORIES.containsKey(tag)) {
      throw new IllegalArgumentException("factory for tag '" + tag
        + "' already registerd [" + CONSTRAINT_FACTORIES.get(tag).getClass()
        + "]");
    }
    CONSTRAINT_FACTORIES.put(tag, factory);
  }

  /**
   * Set whenever a QUERY opens while no other QUERY is open, so it holds the outermost select.
   */
  private Select _root;
  private final Stack<Select> _selects;
  /**
   * Constraints whose start tag has been seen but not yet their end tag; the bottom one becomes
   * the constraint of the select.
   */
  private final Stack<Constraint> _constraints;
  /**
   * Optional; when null, entity types are not checked and plain SelectImpl objects are created.
   */
  private final Session _session;

  public SelectSaxHandler() {
    this(null);
  }

  public SelectSaxHandler(Session session) {
    _session = session;
    _selects = new Stack<Select>();
    _constraints = new Stack<Constraint>();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement(String qName, Map<String, String> atts) {
    // Null only before the first QUERY. Tags that use it then fail with a NullPointerException,
    // which the catch below turns into an XmlParsingError.
    Select select = _selects.isEmpty() ? null : _selects.peek();

    try {
      String entityTypeName;

      if (SELECT_TOKEN.equals(qName)) {
        // A non-empty table attribute marks the old format, which names the entity type by table
        // instead of entityType.
        boolean deprecated = isDeprecated(atts);
        if (deprecated) {
          entityTypeName = atts.get(TABLE_TOKEN);
        } else {
          entityTypeName = atts.get(ENTITY_TYPE_TOKEN);
        }
  
        // with a session the entity type is validated against its schema
        if (_session != null) {
          if (_session.getSchema().getEntityType(entityTypeName) == null) {
            throw new XmlParsingError("The schema " + _session.getSchema().getName()
              + " doesn't contain the entity type " + entityTypeName);
          }
  
          select = _session.createSelect(entityTypeName);
        } else {
          select = new SelectImpl(entityTypeName);
        }
  
        _selects.push(select);
  
        String limit = atts.get(LIMIT_TOKEN);
        if (limit != null) {
          select.setMaxResultCount(Integer.parseInt(limit));
        }
  
        // A stack size of 1 means this is the outermost QUERY. Otherwise it sits inside a
        // SUBSELECT or NOT_SUBSELECT element, whose Sub constraint is on top of the constraint
        // stack. Any other parent makes the cast fail, and the parse ends with an XmlParsingError.
        if (_selects.size() == 1) {
          _root = select;
        } else {
          if (select instanceof SelectImpl) {
            ((SelectImpl) select).initRootSelect(_root);
          }
          ((Sub) _constraints.peek()).setSubSelect(select);
        }
        // Child tags of this QUERY read this flag to choose between column naming and attribute
        // naming.
        select.setDeprecated(deprecated);
      } else if (FILTER_PARAMETER_TOKEN.equals(qName)) {
        String parameterName = atts.get(PARAM_TOKEN);
        if (parameterName == null) {
          throw new XmlParsingError("FILTERPARAM: missing attribute '" + PARAM_TOKEN +"'");
        }

        try {
          String className = atts.get(DATATYPE_TOKEN);
          className = OrUtil.mapOldClassName(className);
          // without a type name the class stays null and the value is set unconverted
          Class<?> clazz = className != null ? Class.forName(className) : null;
          // The parameter is declared on the current select. Its value is then converted to the
          // declared class; a missing value attribute stores null.
          select.add(new Parameter(parameterName, clazz));

          Object value = convert(clazz, atts.get(VALUE_TOKEN));
          select.setParameter(parameterName, value);

        } catch (ClassNotFoundException e) {
          throw new XmlParsingError("FILTERPARAM parameter='" + parameterName
            + "': unkown class '" + atts.get(DATATYPE_TOKEN) + "'", e);
        }
      } else if (ORDER_TOKEN.equals(qName)) {
        Logging.logInfo("ignoring token ORDER", LOGGER);
      } else if (ORDER_CRITERIA_TOKEN.equals(qName)) {
        // With a descending attribute, only the value "0" gives ascending order. Without it, only
        // ascending="0" gives descending order, so when both attributes are absent the order is
        // ascending.
        String descendingToken = atts.get(DESCENDING_TOKEN);
        boolean ascending;
        if (descendingToken != null) {
          ascending = "0".equals(atts.get(DESCENDING_TOKEN));
        } else {
          String token = atts.get("ascending");
          ascending = !"0".equals(token);
        }

        // Old-format selects take the column attribute as it is. Newer ones skip a criterion
        // without an attribute and log a warning.
        if (select.isDeprecated()) {
          select.add(new Order(atts.get(COLUMN_TOKEN), ascending));
        } else {
          String s = atts.get(ATTRIBUTE_TOKEN);
          if (s == null || s.length() == 0) {
            Logging.logWarning("ignoring token ORDERCRITERIA with missing attribute attribute", LOGGER);
          } else {
            select.add(new Order(s, ascending));
          }
        }
      } else if (FETCH_MODE_TOKEN.equals(qName)) {
        String value = atts.get(LAZY_LOAD_TOKEN);
        // Only lazy="1" turns lazy loading on; "0", any other value or a missing attribute gives
        // false.
        if ("1".equals(value)) {
          select.add(new FetchMode(atts.get(ATTRIBUTE_TOKEN), true));
        } else {
          select.add(new FetchMode(atts.get(ATTRIBUTE_TOKEN), false));
        }
      } else if (!select.isDeprecated() || !(TABLEALIAS_TOKEN.equals(qName) || JOIN_TOKEN.equals(qName))) { // ignore deprecated now
        // At top level only one constraint is accepted: a second sibling finds the select's
        // constraint already set. Several conditions must therefore be wrapped in AND or OR.
        if (_constraints.isEmpty() && select.getConstraint() != null) {
          throw new XmlParsingError("only one constraint allowed in QUERY (tag '" + AND_TOKEN + "' or tag '" + OR_TOKEN + "' missing)");
        }
        SaxConstraintFactory factory = CONSTRAINT_FACTORIES.get(qName);
        if (factory == null) {
          throw new XmlParsingError("no factory found for tag '" + qName + "'");
        }
        Constraint constraint = factory.create(atts, select);
        // Pushed without a link to its parent; endElement attaches it once its children are
        // complete.
        _constraints.push(constraint);
      }
    } catch (RuntimeException e) {
      // wrap every runtime failure in an XmlParsingError
      throw new XmlParsingError(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement(String qName) {
    try {
      // Popping the select leaves any enclosing Sub on the constraint stack, and the Sub's own end
      // tag attaches it to the outer select or constraint.
      if (SELECT_TOKEN.equals(qName)) {
        _selects.pop();
      } else if (FILTER_PARAMETER_TOKEN.equals(qName) || ORDER_TOKEN.equals(qName) || ORDER_CRITERIA_TOKEN.equals(qName) || FETCH_MODE_TOKEN.equals(qName) ||
        getLastSelect().isDeprecated() && (TABLEALIAS_TOKEN.equals(qName) || JOIN_TOKEN.equals(qName)) // ignore deprecated tokens
      ) {
        // Nothing to do, attributes processed in startElement()
      } else {
        // Trace for QUERY containing AND(EQ, IS_NULL): EQ and IS_NULL are each popped and added to
        // the And still on the stack. Closing AND empties the stack, so the And becomes the
        // constraint of the current select.
        Constraint constraint = _constraints.pop();

        if (_constraints.isEmpty()) {
          getLastSelect().setConstraint(constraint);
        } else {
          Constraint lastConstraint = _constraints.peek();
          // Inside a nested QUERY the stack is never empty, because the enclosing Sub is still on
          // it. The top constraint of the sub-select is therefore set through that Sub.
          if (lastConstraint instanceof ComposedConstraint) {
            ((ComposedConstraint) lastConstraint).add(constraint);
          } else if (lastConstraint instanceof Sub) {
            ((Sub) lastConstraint).getSubSelect().setConstraint(constraint);
          } else {
            // Can't happen
            throw new XmlParsingError("unexpected constraint on stack: " + lastConstraint.getClass());
          }
        }
      }
    } catch (RuntimeException e) {
      // wrap every runtime failure in an XmlParsingError
      throw new XmlParsingError(e);
    }
  }

  /**
   * Throws EmptyStackException when no QUERY is open; the callers' catch blocks wrap it.
   */
  private Select getLastSelect() {
    return _selects.peek();
  }

  /**
   * Null until a QUERY element has been opened.
   */
  public Select getSelect() {
    return _root;
  }

  /**
   * Only the String-and-Session overload parses; the Reader overloads first read the whole input
   * into a string.
   */
  public static Select xml2Query(String queryString) throws SAXException {
    try {
      return xml2Query(new StringReader(queryString));
    } catch (IOException e) {
      throw new IllegalStateException(e); // string readers won't throw anything
    }
  }

  public static Select xml2Query(Reader reader) throws SAXException, IOException {
    return xml2Query(reader, null);
  }

  /**
   * An XmlParsingError that reaches this point, including wrapped runtime failures from the
   * callbacks, is rethrown as a SAXException.
   */
  public static Select xml2Query(String queryString, Session session)
      throws SAXException {
    try {
      SelectSaxHandler handler = new SelectSaxHandler(session);
      XmlUtilities.parse(queryString, handler);
      return handler.getSelect();      
    } catch (XmlParsingError e) {
      throw new SAXException(e);
    }
  }

  public static Select xml2Query(Reader reader, Session session) throws SAXException, IOException {
    return xml2Query(StringUtil.readString(reader), session);
  }

  /**
   * Returns the string unchanged when the class name is null or empty, or the value is null. An
   * unknown class name raises XmlParsingError.
   */
  public static Object convert(String className, String value) {
    if (className == null || className.length() == 0 || value == null) {
      return value;
    }
    try {
      Class<?> clazz = Class.forName(className);
      return convert(clazz, value);
    } catch (ClassNotFoundException e) {
      throw new XmlParsingError(e);
    }
  }

  /**
   * Checked on the QUERY element only; the result is stored on the select through setDeprecated.
   */
  private boolean isDeprecated(Map<String, String> attrs) {
    String table = attrs.get(TABLE_TOKEN);
    return table != null && table.length() > 0;
  }

  /**
   * Converts the given String to an Object of type clazz.
   *
   * @param clazz The new Object's type.
   * @param value The String value of the new Object.
   * @return The new Object.
   */
  private static Object convert(Class<?> clazz, String value) {
    // Without a class the raw string is kept, and a null value stays null.
    if (clazz == null || value == null) {
      return value;
    }

    try {
      return Objects.fromString(clazz, value);
    } catch (Error e) {
      throw e;
    } catch (Exception e) {
      // wrap every checked or runtime failure in an XmlParsingError
      throw new XmlParsingError(e);
    }
  }
}
