/*
 * Holds the editable state of a query wizard and turns it into a Select and back. The state is a
 * result entity type, attribute paths kept in the order they were added, a list of operator/value
 * rows per path, parameters grouped by value class, an and/or mode and optional order criteria.
 * buildFromQuery calls reset and then breaks an existing Select's filter into that state through
 * the parseFilter overloads. buildQuery rebuilds a fresh Select from it in doParse and stores it
 * with setQuery. Nearly every change is reported to Observable observers as a Change object. init,
 * called by the constructor, must run first.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.AbstractConstraint;
import de.galbevo.or.query.And;
import de.galbevo.or.query.Compare;
import de.galbevo.or.query.ComposedConstraint;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.GreaterThan;
import de.galbevo.or.query.GreaterThanEqual;
import de.galbevo.or.query.IsNotNull;
import de.galbevo.or.query.IsNull;
import de.galbevo.or.query.LessThan;
import de.galbevo.or.query.LessThanEqual;
import de.galbevo.or.query.Like;
import de.galbevo.or.query.NotEqual;
import de.galbevo.or.query.Or;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <b>QueryBuilder2</b> class just regards an unnamed
 * list of values (one value per row := {@link OperatorValueWrapper}).
 */
public class QueryBuilder2 extends Observable {

  // === members =====

  private Session _session;
  /**
   * Taken from the session in setSession; it is the source of every entity type this builder
   * accepts.
   */
  private Schema _schema;

  /**
   * Last Select parsed or built; null after reset, and also left null when buildFromQuery meets a
   * query without a filter.
   */
  private Select _query;
  private Constraint _filter;
  /**
   * True means the root constraint is an And whose children are one Or group per attribute; false
   * swaps the two.
   */
  private boolean _andMode;

  private boolean _enabled;

  private EntityType _entityType;

  /**
   * Maps each key from createAttributeKey to its path and rows; the map alone does not keep
   * insertion order.
   */
  private Map<Object, AttributeWrapper> _attributes;
  /**
   * Order in which attribute keys were added, which doParse follows when emitting sub-groups;
   * setAttributes replaces it together with the map.
   */
  private List<Object> _attributeSequence;

  /**
   * Parameters grouped by value class; read and written together with _paramIdentifiers.
   */
  private final Map<Class, List<Parameter>> _paramsByType = new Hashtable<Class, List<Parameter>>();
  /**
   * Identifiers already registered; used both to reject duplicate parameters and as the lock
   * guarding both parameter collections.
   */
  private final Set<String> _paramIdentifiers = new HashSet<String>();

  /**
   * Null unless buildFromQuery found order entries; doParse copies these into each built Select.
   */
  private List<Order> _orderCriterias;

  // === constructor =====

  public QueryBuilder2(Session session) {
      init(session);
  }

  /**
   * The session must be set before reset; setSession dereferences it, so a null session throws
   * NullPointerException.
   */
  protected void init(Session sess) {
      setSession(sess);
      reset();
  }

  /**
   * Removes all attributes and conditions and restores the default settings.
   */
  public void reset() {
      // A fresh map also gives a fresh, empty key sequence; these steps send RESULTTABLE_CHANGED
      // and MODE_CHANGED before the final EVERYTHING_CHANGED, while clearing the query and filter
      // sends nothing.
      setAttributes(new HashMap<Object, AttributeWrapper>());
      setEntityType(null);
      setFilter(null);
      setQuery(null);
      setAndMode(true);

      /*
       * Reset all parameters
       */
      synchronized (_paramIdentifiers) {
          _paramsByType.clear();
          _paramIdentifiers.clear();
      }

      _orderCriterias = null;

      notify(new Change());
  }

  public void setEnabled(boolean enabled) {
      _enabled = enabled;
      // Passes Boolean objects, so the LOCK_STATE constructor is chosen; enabling sends UNLOCKED,
      // which reads as isLocked() == false.
      notify(enabled ? new Change(Change.UNLOCKED) : new Change(Change.LOCKED));
  }

  public boolean isEnabled() {
      return _enabled;
  }

  public void setAndMode(boolean mode) {
      // Notifies even when the mode does not change.
      _andMode = mode;
      notify(new Change(mode));
  }

  public boolean isAndMode() {
      return _andMode;
  }

  protected void setSession(Session sess) {
      _session = sess;
      setSchema(_session.getSchema());
  }

  public Session getSession() {
      return _session;
  }

  protected void setSchema(Schema schem) {
      _schema = schem;
  }

  public Schema getSchema() {
      return _schema;
  }

  protected void setQuery(Select q) {
      _query = q;
      // Clearing to null is silent; only a non-null query sends QUERY_BUILT.
      if (q != null) {
          notify(new Change(q));
      }
  }

  public Select getQuery() {
      return _query;
  }

  protected void setFilter(Constraint filter) {
      _filter = filter;
  }

  protected Constraint getFilter() {
      return _filter;
  }

  public Iterator params(Class type) {
      // Read without the lock; an unknown type yields an empty iterator rather than null.
      final List<Parameter> params = _paramsByType.get(type);
      return params != null ? params.iterator() : Collections.EMPTY_LIST.iterator();
  }

  /**
   * A parameter whose identifier is already known, under any type, is silently dropped with no
   * event; the event below is sent while the lock is held, so observers run inside it.
   */
  public void addParam(Parameter param, Class type) {
      synchronized (_paramIdentifiers) {
          final String identifier = param.getIdentifier();
          if (_paramIdentifiers.contains(identifier)) {
              return;
          }

          List<Parameter> params = _paramsByType.get(type);
          if (params == null) {
              params = new ArrayList<Parameter>();
              _paramsByType.put(type, params);
          }
          params.add(param);
          _paramIdentifiers.add(identifier);

          notify(new Change(param, type));
      }
  }

  public boolean hasParams() {
      synchronized (_paramIdentifiers) {
          return _paramIdentifiers.size() > 0;
      }
  }

  /**
   * Returns a collection of possible result tables. Meanwhile it is possible to
   * specify the desired table by {@link #setEntityType(EntityType)}.
   */
  public Collection<? extends EntityType> getPossibleResultTables() {
      return getSchema().getEntityTypes();
  }

  /**
   * Sets a new entityType for the query. It only can be set between the list
   * of entityTypes which are delivered by {@link #getPossibleResultTables()}.
   * @param entityType the chosen result entityType
   */
  public void setEntityType(EntityType entityType) {
      // Null is always accepted; any other value must be one of the schema's entity types.
      // Changing the type leaves existing attributes and rows untouched.
      if (entityType != null && !getPossibleResultTables().contains(entityType)) {
          throw new IllegalArgumentException("Can't overwrite " +
                  "existing result-table, except with the value 'null'.");
      }

      /*
       * Set result table
       */
      _entityType = entityType;

      notify(new Change(entityType));
  }

  public EntityType getEntityType() {
      return _entityType;
  }

  public void addValue(Object key, OperatorValueWrapper value) {
      // The key must come from addAttribute; an unknown key makes the wrapper lookup return null
      // and this line throw NullPointerException.
      getAttributeWrapper(key).wrappers.add(value);

      notify(new Change(key, value, true));
  }

  public void removeValue(Object key, OperatorValueWrapper value) {
      // Rows are matched by equals; VALUE_REMOVED is sent even if no row matched.
      getAttributeWrapper(key).wrappers.remove(value);

      notify(new Change(key, value, false));
  }

  /**
   * Adds a new value-pair to the internal list. This new value-pair has
   * a new identifier which is constructed from the delivered attribute.
   * This method delivers the identifier of the new value-pair, therewith
   * the caller gets this key.
   * @param attribs string-array chain of the selected root-, sub-entity and attributes
   * @return String identifier of the new created value
   */
  public Object addAttribute(String[] attribs) {
      if (Logging.isDebugEnabled(getClass())) {
          Logging.logDebug("addAttribute: chain is "
                  + Arrays.asList(attribs), getClass());
      }

      // The same path added twice gets two separate entries, e.g. {"a","b"} gives "->a->b" and
      // then "->a->b_2".
      Object key = createAttributeKey(attribs);
      getAttributes().put(key, new AttributeWrapper(attribs));

      _attributeSequence.add(key);

      /*
       * Send event
       */
      notify(new Change(key, true));

      return key;
  }

  public String[] getAttribute(Object key) {
      return getAttributeWrapper(key).attributes;
  }

  public Attribute getAttributeColumn(Object key) {
      return getAttributeColumn(getAttribute(key));
  }

  public SimpleAttribute getAttributeColumn(String[] attributes) {
      // Walks the path from the result entity type: each element except the last must name a
      // ComposedAttribute, whose target type is searched for the next name; e.g. {"author","name"}
      // resolves "author" on the result type, then "name" on its target. A non-composed middle
      // element throws ClassCastException.
      if (attributes.length == 0) {
          return null;
      }
      EntityType entityType = getEntityType();
      if (entityType == null) {
          return null;
      }
      for (int i = 0; i < attributes.length - 1; i++) {
          entityType = ((ComposedAttribute) entityType.getAttribute(attributes[i])).getTargetType();
      }

      return (SimpleAttribute) entityType.getAttribute(attributes[attributes.length - 1]);
  }

  public boolean removeAttribute(Object key) {
      // The rows live inside the removed wrapper, so they go with it; the sequence and event are
      // touched only if the key existed.
      final boolean removed = _attributes.remove(key) != null;
      if (removed) {
        _attributeSequence.remove(key);
        notify(new Change(key, false));
      }
      return removed;
  }

  public Collection<Object> attributeKeys() {
    // Iterates in the map's own order, not the order of addition that doParse follows.
    return _attributes.keySet();
  }

  protected Object createAttributeKey(String[] attribs) {
      /*
       * Create key: ->attribute1->attribute2...
       */
      final StringBuffer buffy = new StringBuffer();
      // Each path element is prefixed with "->", e.g. {"author","name"} gives "->author->name".
      for (String attrib : attribs) {
        buffy.append("->").append(attrib);
      }
      final String tmpkey = buffy.toString();

      /*
       * Is the key already used?
       *
       * If yes, adding numbers until it is unique...
       */
      String key = tmpkey;
      Map<Object, AttributeWrapper> attributes = getAttributes();
      int i = 2;
      // Suffixes start at 2, so the first duplicate becomes "..._2", the next "..._3", and so on
      // until no existing key matches.
      while (attributes.containsKey(key)) {
          key = new StringBuffer(tmpkey).append('_').append(
            i).toString();
          i++;
      }

      return key;
  }

  // === access methods for attributes ===

  protected AttributeWrapper getAttributeWrapper(Object key) {
      return getAttributes().get(key);
  }

  protected Map<Object, AttributeWrapper> getAttributes() {
      return _attributes;
  }

  protected void setAttributes(Map<Object, AttributeWrapper> attributes) {
      // The sequence is seeded in the map's iteration order, so a map passed in with existing keys
      // loses any earlier order of addition.
      _attributes = attributes;

      _attributeSequence = new Vector<Object>();
      if (attributes != null) {
        // seed the sequence with the keys already present in the map
        for (final Object o : attributes.keySet()) {
          _attributeSequence.add(o);
        }
      }
  }

  /**
   * Builds an internal query from a select object.
   * @param query select object, which will be used to set up the query
   */
  public void buildFromQuery(Select query) throws Exception {
      if (Logging.isDebugEnabled(this.getClass())) {
          Logging.logDebug("buildFromQuery: query is\n"
                  + query.getXML(), this.getClass());
      }
      // All previous attributes, rows, parameters and orders are discarded first, and observers
      // receive reset's events.
      reset();

      /*
       * Set entity type
       */
      EntityType resTbl = getSchema().getEntityType(query.getEntityTypeName());
      // An entity type name not in the schema either yields null, which is accepted, or an object
      // that setEntityType rejects with IllegalArgumentException.
      setEntityType(resTbl);

      /*
       * Set parameter
       */
      Collection<Parameter> params = query.getParameters();
      for (Parameter param : params) {
          if (Logging.isDebugEnabled(this.getClass())) {
              Logging.logDebug(
                  "buildFromQuery: param found: "
                          + param.getIdentifier(), this.getClass());
          }
          Class type = param.getValueClass();
          try {
              // Each parameter is registered as a new Parameter with the same identifier and value
              // class; any exception is swallowed and that parameter is skipped.
              addParam(new Parameter(param.getIdentifier(), type), type);
          } catch (Exception e) {
              // Ignore
          }
      }

      // With no order entries the criteria stay null from reset, and built queries carry no order.
      if (query.getOrders().size() > 0) {
          final List<Order> orders = query.getOrders();

          _orderCriterias = new ArrayList<Order>(orders.size());
          for (Order order : orders) {
              _orderCriterias.add(order);
          }
      }

      /*
       * Scan filter
       */
      Constraint filter = query.getConstraint();
      // Returns before setQuery, so getQuery stays null even though the entity type and parameters
      // are already set.
      if (filter == null) {
          if (Logging.isWarnEnabled(this.getClass())) {
              Logging.logWarning("buildFromQuery: filter is null!", this.getClass());
          }
          return;
      } else if (filter instanceof And) {
          parseFilter((And) filter);
      } else if (filter instanceof Or) {
          parseFilter((Or) filter);
      } else if (filter instanceof AbstractConstraint) {
          parseFilter((AbstractConstraint) filter, null);
      } else {
          throw new Exception(CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.illegal_filter")
                  + ' ' + filter.getClass().getName());
      }

      // Stores the given query object itself and sends QUERY_BUILT.
      setQuery(query);
  }

  /**
   * Parses the given filter and takes over the conditions to
   * the internal data structures.
   */
  private void parseFilter(And and) throws Exception {
      // Each nested Or becomes one attribute: its first constraint creates the key and the rest
      // reuse it, so And(Or(a=1, a=2), b>3) gives "->a" with two rows and "->b" with one.
      setAndMode(true);

      final List<Constraint> constraints = and.getConstraints();
      for (Constraint constraint : constraints) {
          if (constraint instanceof Or) {
              final Or or = (Or) constraint;

              Object key = null;
              final List<Constraint> orConstraints = or.getConstraints();
              for (Constraint constraint2 : orConstraints) {
                // Children of a nested Or are cast straight to AbstractConstraint, and all share
                // the path of the first child.
                key = parseFilter((AbstractConstraint) constraint2, key);
              }
          } else if (constraint instanceof AbstractConstraint) {
            parseFilter((AbstractConstraint) constraint, null);
          } else if (constraint instanceof And) {
            parseFilter((And) constraint);
          } else {
              throw new Exception(
                  CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.illegal_filter")
                          + ' ' + constraint.getClass().getName());
          }
      }
  }

  /**
   * Parses the given filter and takes over the conditions to
   * the internal data structures.
   */
  private void parseFilter(Or or) throws Exception {
      // Mirror of the And case: each nested And becomes a single attribute with several rows, and
      // plain constraints each get their own attribute.
      setAndMode(false);

      final List<Constraint> constraints = or.getConstraints();
      for (Constraint constraint1 : constraints) {
          if (constraint1 instanceof And) {
              final And and = (And) constraint1;

              Object key = null;
              final List<Constraint> andConstraints = and.getConstraints();
              for (Constraint constraint2 : andConstraints) {
                key = parseFilter((AbstractConstraint) constraint2, key);
              }
          } else if (constraint1 instanceof AbstractConstraint) {
              parseFilter((AbstractConstraint) constraint1, null);
          } else if (constraint1 instanceof Or) {
              parseFilter((Or) constraint1);
          } else {
              throw new Exception(
                  CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.illegal_filter")
                          + ' ' + constraint1.getClass().getName());
          }
      }
  }

  private Object parseFilter(AbstractConstraint simple, Object key) {
      if (key == null) {
          /*
           * Create new attribute key
           */
          List<String> refs = new ArrayList<String>();
          // A dotted name is split into path elements and empty segments are dropped, so
          // "author..name" and "author.name" both give {"author","name"}.
          if (simple.getAttributeName().indexOf('.') > -1) {
              StringTokenizer path = new StringTokenizer(
                  simple.getAttributeName(), ".");
              while (path.hasMoreTokens()) {
                  String name = path.nextToken();
                  if (name.length() > 0) {
                      refs.add(name);
                  }
              }
          } else {
              refs.add(simple.getAttributeName());
          }

          // Only the first constraint of a group reaches this; later ones get the key passed back
          // from the previous call.
          key = addAttribute(refs.toArray(new String[refs.size()]));
      }

      final Attribute attribute = getAttributeColumn(key);
      // If the path cannot be resolved, for example with no entity type set, the attribute remains
      // without rows and the key is still returned so the group can continue.
      if (attribute == null) {
          Logging.logWarning("No attribute for the key '" + key
                  + "' is defined", getClass());
          return key;
      }

      /*
       * Set operator and value(s)
       */
      final Class type = attribute.getType();
      // The row is typed with the column's Java type, which is also the type under which
      // parameters are registered.
      final OperatorValueWrapper ovw = new OperatorValueWrapper(type);
      // Null checks carry no value; Like and all other comparisons store either a Parameter or a
      // literal value, never both.
      if (simple instanceof IsNotNull) {
          ovw.setOperatorType(Operator.NOT_NULL.getId());
      } else if (simple instanceof IsNull) {
          ovw.setOperatorType(Operator.IS_NULL.getId());
      } else if (simple instanceof Like) {
          ovw.setOperatorType(Operator.LIKE.getId());

          final Object value = ((Like) simple).getValue();
          if (value instanceof Parameter) {
              try {
                  addParam((Parameter) value, type);
              } catch (Exception e) {
                  // Ignore
              }
              ovw.setParam((Parameter) value);
          } else {
              ovw.setValue(((Like) simple).getValue());
          }
      } else if (simple instanceof AbstractConstraint) {
          // For every other constraint the operator comes from the constraint's own type, and its
          // value is read through Compare.
          ovw.setOperatorType(simple.getType());

          final Object value = ((Compare) simple).getValue();
          if (value instanceof Parameter) {
              try {
                  addParam((Parameter) value, type);
              } catch (Exception e) {
                  // Ignore
              }

              ovw.setParam((Parameter) value);
          } else {
              ovw.setValue(value);
          }
      }

      // Sends VALUE_ADDED; the returned key lets the caller attach the next constraint of the same
      // group.
      addValue(key, ovw);

      return key;
  }

  /**
   * Builds up a select-query from the values delivered by the
   * contained wrappers.
   */
  public void buildQuery() {
      // Without an entity type nothing is built and no event is sent.
      if (getEntityType() != null) {
        synchronized (_paramIdentifiers) {
          // Snapshots are taken so a failed build can restore the parameters; the collections are
          // then cleared so only parameters still used by some row survive a successful build.
          Map<Class, List<Parameter>> paramsByTypeBackup = new HashMap<Class, List<Parameter>>(_paramsByType);
          Set<String> paramIdentifiersBackup = new HashSet<String>(_paramIdentifiers);

          _paramsByType.clear();
          _paramIdentifiers.clear();

          try {
            doParse();
          } catch (RuntimeException e) {
            _paramsByType.clear();
            _paramsByType.putAll(paramsByTypeBackup);
            _paramIdentifiers.clear();
            _paramIdentifiers.addAll(paramIdentifiersBackup);

            // Only RuntimeException is caught, which is all doParse can throw; the restored sets
            // mean a failed build leaves parameters as they were.
            throw e;
          }
        }
      }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void clearChanged() {
    // Widens Observable's protected clearChanged to public so outside code can reset the changed
    // flag.
    super.clearChanged();
  }

  private void doParse() {
    // In and-mode, rows a=1, a=2 and b>3 give And(Or(a=1, a=2), Or(b>3)); an attribute with no
    // rows still adds an empty sub-group.
    final ComposedConstraint rootConstraint = isAndMode() ? new And() : new Or();
    final Select select = new SelectImpl(getEntityType().getName());

    for (final Object key : _attributeSequence ) {
      final ComposedConstraint subFilter = isAndMode() ? new Or() : new And();

      final AttributeWrapper wrapper = getAttributeWrapper(key);
      // Rebuilds the dotted name that parseFilter split, e.g. {"author","name"} gives
      // "author.name".
      final String attributeName = createName(wrapper.attributes);

      for (final OperatorValueWrapper ovw : wrapper.wrappers) {
          final Operator operator = ovw.getOperator();
          final Object value = ovw.getValue();
          final Class type = ovw.getValueType();
          final Parameter param = ovw.getParam();

          Object o = null;
          final Constraint.Type id = operator.getId();
          // A non-null value takes precedence over the parameter; unsupported operator ids only
          // log a warning and add no constraint for that row.
          switch (id) {
            case NOT_NULL:
              o = new IsNotNull(attributeName);
              break;
            case IS_NULL:
              o = new IsNull(attributeName);
              break;
            case PATTERN:
              o = (value != null) ? new Like(attributeName, value) : new Like(
                  attributeName, param);
              break;
            case EQUAL:
              o = (value != null) ? new Equal(attributeName, value) : new Equal(
                  attributeName, param);
              break;
            case NOT_EQUAL:
              o = (value != null) ? new NotEqual(attributeName, value) : new NotEqual(
                  attributeName, param);
              break;
            case BIGGER:
              o = (value != null) ? new GreaterThan(attributeName, value)
                  : new GreaterThan(attributeName, param);
              break;
            case BIGGER_OR_EQUAL:
              o = (value != null) ? new GreaterThanEqual(attributeName, value)
                  : new GreaterThanEqual(attributeName, param);
              break;
            case SMALLER:
              o = (value != null) ? new LessThan(attributeName, value)
                  : new LessThan(attributeName, param);
              break;
            case SMALLER_OR_EQUAL:
              o = (value != null) ? new LessThanEqual(attributeName, value)
                  : new LessThanEqual(attributeName, param);
              break;
            default:
              Logging.logWarning("The constraint with the id " + id
                    + " isn't supported", this.getClass());
          }

          if (o != null) {
              subFilter.add((Constraint) o);
          }

          if (Logging.isDebugEnabled(this.getClass())) {
              Logging.logDebug("buildQuery: wrapper=" + ovw, this.getClass());
          }

          // Re-registers the row's parameter under the row's value type, restoring the sets
          // cleared in buildQuery; duplicates are skipped, and new ones send PARAM_ADDED.
          if (param != null) {
              addParam(param, type);

              if (o instanceof Compare) {
                  ((Compare) o).setParameter(param);
              }
          }
      }

      rootConstraint.add(subFilter);
  }

  if (_orderCriterias != null) {
      for (final Order order : _orderCriterias) {
          // New Order objects are built from the stored criteria for each Select.
          select.add(new Order(order.getAttribute(), order.isAscending()));
      }
  }
  select.setConstraint(rootConstraint);

  // Sends QUERY_BUILT to observers with the newly built Select.
  setQuery(select);

  if (Logging.isDebugEnabled(this.getClass())) {
      Logging.logDebug("QueryBuilder#buildQuery: query is\n" + select.getXML(),
                getClass());
  }
}

  private String createName(String names[]) {
      // Null or empty gives "", one element is returned as is, and more are joined with dots.
      if ((names == null) || (names.length == 0)) {
          return "";
      }

      if (names.length == 1) {
          return names[0];
      }

      final StringBuilder buffer = new StringBuilder(48);
      for (final String name : names) {
          if (buffer.length() > 0) {
              buffer.append(".");
          }
          buffer.append(name);
      }
      return buffer.toString();
  }

  // === operations =====

  /**
   * Notifys all observers - own change as argument.
   */
  private void notify(Change change) {
      // Observable only notifies when its changed flag is set, and it clears the flag afterwards;
      // observers run synchronously on the calling thread.
      setChanged();
      notifyObservers(change);
  }

  // === subclass: AttributeWrapper =====

  /**
   * Inner helper class, which collects all stuff which belongs to a search attribute.
   */
  private static class AttributeWrapper {
      /**
       * Path from the result entity type to the column; AttributeWrapper keeps the passed array
       * itself.
       */
      final String[] attributes;
      /**
       * Operator/value rows in the order added; doParse turns each into one constraint of the
       * attribute's sub-group.
       */
      final Vector<OperatorValueWrapper> wrappers = new Vector<OperatorValueWrapper>();

      AttributeWrapper(String[] attribs) {
          attributes = attribs;
      }

  } // class AttributeWrapper

  // === subclass: Change =====

  public static class Change {
      /**
       * Passed as Boolean objects to select the LOCK_STATE constructor rather than the
       * MODE_CHANGED one.
       */
      public static final Boolean LOCKED = Boolean.TRUE;
      public static final Boolean UNLOCKED = Boolean.FALSE;

      public static final int EVERYTHING_CHANGED = 1;
      public static final int RESULTTABLE_CHANGED = 2;
      public static final int VALUE_ADDED = 6;
      public static final int VALUE_REMOVED = 7;
      public static final int QUERY_BUILT = 8;
      public static final int MODE_CHANGED = 9;
      public static final int LOCK_STATE = 10;
      public static final int PARAM_ADDED = 11;
      public static final int ATTRIBUTE_ADDED = 12;
      public static final int ATTRIBUTE_REMOVED = 13;

      /**
       * Each constructor sets the type and only its related fields; the others keep their
       * defaults.
       */
      private int _type;
      private EntityType _resultTable;
      private Object _key;
      private Object _value;
      private Select _query;
      private boolean _andMode;
      private boolean _locked;
      private Parameter _param;
      private Class _paramtype;

      public Change() {
          _type = EVERYTHING_CHANGED;
      }

      public Change(Select q) {
          _type = QUERY_BUILT;
          _query = q;
      }

      /**
       * A primitive boolean selects this constructor, while a Boolean object selects the
       * LOCK_STATE one, so callers must keep the two types apart.
       */
      public Change(boolean isAndMode) {
          _type = MODE_CHANGED;
          _andMode = isAndMode;
      }

      public Change(EntityType table) {
          _type = RESULTTABLE_CHANGED;
          _resultTable = table;
      }

      public Change(Object key, boolean added) {
          _type = added ? ATTRIBUTE_ADDED : ATTRIBUTE_REMOVED;
          _key = key;
      }

      public Change(Object key, Object value, boolean added) {
          _type = added ? VALUE_ADDED : VALUE_REMOVED;
          _key = key;
          _value = value;
      }

      public Change(Boolean locked) {
          _type = LOCK_STATE;
          _locked = locked;
      }

      public Change(Parameter param, Class paramtype) {
        _type = PARAM_ADDED;
        _param = param;
        _paramtype = paramtype;
      }

      public int getType() {
          return _type;
      }

      public EntityType getResultTable() {
          return _resultTable;
      }

      public Object getKey() {
          return _key;
      }

      public int getOperator() {
          return 0;
      }

      public Object getValue() {
          return _value;
      }

      public Select getQuery() {
          return _query;
      }

      public boolean isAndMode() {
          return _andMode;
      }

      public boolean isLocked() {
          return _locked;
      }

      public Parameter getParam() {
          return _param;
      }

      public Class getParamType() {
          return _paramtype;
      }

      @Override
      public String toString() {
          // Shows only the numeric event type, not the payload.
          return "QueryBuilder2$Change: " + getType();
      }
  } // class Change

} // class QueryBuilder2
