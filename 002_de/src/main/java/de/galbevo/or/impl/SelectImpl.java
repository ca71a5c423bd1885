/*
 * SelectImpl holds a query on one entity type: a constraint graph, named parameters with their
 * values, orders, fetch modes, a query time, a fetch size and a maximum result count. Setting the
 * constraint runs init, which walks the graph with InitParameterVisitor. The visitor registers
 * each Compare parameter and binds every reached Sub or NotSub sub-select to this select as its
 * root. From then on the parameter methods of a bound sub-select forward to the root, so one set
 * of values serves the whole tree. clone copies the graph and orders and re-runs init, and
 * applyLanguage changes such a clone rather than this instance.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.query.SelectSerializer;
import de.galbevo.or.query.AbstractConstraint;
import de.galbevo.or.query.ColumnEqual;
import de.galbevo.or.query.Compare;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.ConstraintVisitor;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.In;
import de.galbevo.or.query.IsNotNull;
import de.galbevo.or.query.IsNull;
import de.galbevo.or.query.NotSub;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.query.Sub;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the implementation of the Select-Interface
 */
public final class SelectImpl implements Select {
  private static final long serialVersionUID = 0;

  private final String _entityTypeName;

  /**
   * Holds -1, the same value as SessionHandler.TIME_UNKNOWN, after the one-argument constructor or
   * resetQueryTime; otherwise it holds whatever the caller passed.
   */
  private long _queryTime;

  private int _fetchSize;

  /**
   * This is the root-group (if it's set).
   */
  private Constraint _root;

  /**
   * Keyed by parameter identifier and filled by add(Parameter) and by init; while _rootSelect is
   * set, the parameter methods other than containsParameter read the root instead of this map.
   */
  private Map<String, Parameter> _nameToParameter;

  /**
   * Besides holding values, this map is the lock object that add and setParameter synchronize on.
   */
  private Map<String, Object> _parameterToValue;

  private List<FetchMode> _fetchModes;

  private List<Order> _orders;

  private boolean _deprecated;

  private int _maxResultCount;

  /**
   * Set once through initRootSelect, or by the enclosing select's InitParameterVisitor, which
   * assigns the field directly and skips the once-only check.
   */
  private Select _rootSelect;

  /**
   * Constructor with root-group (constraint-graph)
   *
   * @param entityTypeName
   * @param root
   */
  public SelectImpl(final String entityTypeName, final Constraint root) {
    this(entityTypeName);
    setConstraint(root);
  }

  /**
   * Constructor for easy creation of an empty query.
   *
   * @param entityTypeName Name of the entity type
   */
  public SelectImpl(final String entityTypeName) {
    this(entityTypeName, -1);
  }

  public SelectImpl(final String entityTypeName, final long queryTime) {
    _entityTypeName = entityTypeName;
    _nameToParameter = new HashMap<String, Parameter>();
    _parameterToValue = new HashMap<String, Object>();
    _queryTime = queryTime;
  }

  /**
   * @param rootSelect will be used to store the parameters
   * @throws IllegalStateException already set
   */
  public void initRootSelect(Select rootSelect) throws IllegalStateException {
    // A second call throws IllegalStateException even with the same select, and null is rejected
    // so delegation always has a target.
    if (_rootSelect != null) {
      throw new IllegalStateException();
    }
    if (rootSelect == null) {
      throw new NullPointerException();
    }
    _rootSelect = rootSelect;
  }

  public boolean isDeprecated() {
    return _deprecated;
  }

  public void setDeprecated(final boolean deprecated) {
    _deprecated = deprecated;
  }

  public String getEntityTypeName() {
    return _entityTypeName;
  }

  /**
   * Set the constraint graph.
   *
   * @param root the root constraint
   */
  public void setConstraint(final Constraint root) throws ORException {
    _root = root;

    init();
  }

  /**
   * Returns the constraint graph - may be null.
   *
   * @return the sql-constraint
   */
  public Constraint getConstraint() {
    return _root;
  }

  /**
   * @param identifier
   * @return null if there is no such parameter
   */
  public Parameter getParameter(final String identifier) throws ORException {
    if (_rootSelect != null) {
      return _rootSelect.getParameter(identifier);
    }

    Parameter parameter = _nameToParameter.get(identifier);
    // A miss with a graph present re-walks the graph before giving up, so a Compare parameter not
    // yet registered is still found; the result is null only if no Compare in the graph uses that
    // identifier.
    if (parameter == null && _root != null) {
      // re-init to be sure
      init();

      parameter = _nameToParameter.get(identifier);
    }
    return parameter;
  }

  public Collection<Parameter> getParameters() {
    if (_rootSelect != null) {
      return _rootSelect.getParameters();
    } else {
      return _nameToParameter.values();
    }
  }

  public void add(final Parameter parameter) {
    if (_rootSelect != null) {
      _rootSelect.add(parameter);
    } else {
      synchronized (_parameterToValue) {
        final String identifier = parameter.getIdentifier();
        // Duplicate identifiers are rejected here, unlike init, which silently replaces an entry
        // with the same identifier.
        if (_nameToParameter.containsKey(identifier)) {
          throw new IllegalArgumentException("parameter '" + identifier + "' already defined");
        }
        _nameToParameter.put(identifier, parameter);
      }
    }
  }

  public Object getParameterValue(final String identifier) {
    if (_rootSelect != null) {
      return _rootSelect.getParameterValue(identifier);
    } else {
      synchronized (_parameterToValue) {
        return _parameterToValue.get(identifier);
      }
    }
  }

  public void setParameter(final String identifier, final Object value) {
    if (_rootSelect != null) {
      _rootSelect.setParameter(identifier, value);
    } else {
      synchronized (_parameterToValue) {
        // This lookup may run init while the lock is held, which can rewrite _nameToParameter.
        final Parameter parameter = getParameter(identifier);
        if (parameter == null) {
          throw new IllegalArgumentException("unknown parameter '" + identifier + '\'');
        }
        // A null value, or any value of a parameter without a value class, is always accepted;
        // other values must be instances of the declared value class, e.g. an Integer for a Number
        // parameter.
        if (value != null && parameter.getValueClass() != null && !parameter.getValueClass().isAssignableFrom(value.getClass())) {
          throw new IllegalArgumentException("parameter value is not assignable from " +
                  value.getClass() + ", must be instance of " + parameter.getValueClass());
        }
        // A stored null cannot be told apart from an unset value by getParameterValue; both return
        // null.
        _parameterToValue.put(identifier, value);
      }
    }
  }

  public List<Order> getOrders() {
    if (_orders == null) {
      return Collections.emptyList();
    }
    // The returned view is read-only, but it still shows orders added to this select later.
    return Collections.unmodifiableList(_orders);
  }

  /**
   * @param attributeName not null
   * @return true if this Select is ordered by the given attribute
   */
  public boolean isOrdered(String attributeName) {
    if (_orders == null) {
      return false;
    }
    for (Order order : _orders) {
      // A null attributeName throws NullPointerException here, but only when at least one order
      // exists.
      if (attributeName.equals(order.getAttribute())) {
        return true;
      }
    }
    return false;
  }

  public void add(final Order order) {
    if (_orders == null) {
      _orders = new ArrayList<Order>(3);
    }
    _orders.add(order);
  }

  public void add(final FetchMode fetchMode) {
    if (_fetchModes == null) {
      _fetchModes = new ArrayList<FetchMode>();
    }
    // Duplicates are detected with equals, so adding an equal fetch mode twice keeps one entry.
    if (!_fetchModes.contains(fetchMode)) {
      _fetchModes.add(fetchMode);
    }
  }

  public List<FetchMode> getFetchModes() {
    if (_fetchModes == null) {
      return Collections.emptyList();
    } else {
      // Returns a fixed-size copy, so later calls to add(FetchMode) do not show up in a list
      // already handed out.
      return Arrays.asList(_fetchModes.toArray(new FetchMode[_fetchModes.size()]));
    }
  }

  public long getQueryTime() {
    return _queryTime;
  }

  public void setQueryTime(final long queryTime) {
    _queryTime = queryTime;
  }

  public void resetQueryTime() {
    _queryTime = -1;
  }

  public void setFetchSize(final int fetchSize) {
    _fetchSize = fetchSize;
  }

  public int getFetchSize() {
    return _fetchSize;
  }

  /**
   * Returns the xml-doc correspond to this ql (debug purposes).
   *
   * @return the xml-document
   */
  public String getXML() {
    final StringWriter result = new StringWriter();
    final SelectSerializer serializer = new SelectSerializer(new PrintWriter(result));
    serializer.write(this);

    return result.toString();
  }

  public void clearOrdering() {
    if (_orders != null) {
      // The list object is kept and only emptied, so isOrdered returns false afterwards.
      _orders.clear();
    }
  }

  /**
   * Returns whether the query contains a specified parameter.
   *
   * @param paramName Parameter name
   * @return true, if the query contains the specified parameter
   */
  public boolean containsParameter(final String paramName) {
    // Checks only the local map and never forwards to _rootSelect, unlike getParameter.
    return _nameToParameter.containsKey(paramName);
  }

  /**
   * @see Object#clone()
   */
  public SelectImpl clone() {
    try {
      // The field-by-field copy shares the entity type name and _rootSelect with this select; the
      // collections are replaced below.
      final SelectImpl ql = (SelectImpl) super.clone();

      if (_root != null) {
        ql._root = _root.clone();
      }

      // The parameter map starts empty and is rebuilt by init from the cloned graph, while the
      // values are copied as they stand.
      ql._nameToParameter = new HashMap<String, Parameter>();
      ql._parameterToValue = new HashMap<String, Object>(_parameterToValue);

      if (_orders != null) {
        ql._orders = new ArrayList<Order>(_orders.size());
        for (final Order order : _orders) {
          ql._orders.add(order.clone());
        }
      }

      if (_fetchModes != null) {
        ql._fetchModes = new ArrayList<FetchMode>(_fetchModes);
      }

      // Besides registering parameters, init re-points every sub-select reached in the cloned
      // graph at the clone.
      ql.init();

      return ql;
    } catch (CloneNotSupportedException e) {
      // The class implements Cloneable through Select, so this branch only rethrows unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * @return Debugging info
   */
  public String toString() {
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("Entity type: ");
    buffer.append(_entityTypeName);
    buffer.append(", query time: ");
    buffer.append(_queryTime);

    if (_root != null) {
      buffer.append(", Constraint: ");
      buffer.append(_root);
    }
    return buffer.toString();
  }

  private void init() throws ORException {
    if (_root == null) {
      // Only a missing graph clears the map; with a graph, the existing entries stay and the
      // visitor adds or replaces entries.
      _nameToParameter.clear();
    } else {
      final ConstraintVisitor visitor = new InitParameterVisitor();
      _root.accept(visitor);
    }
  }

  public int getMaxResultCount() {
    return _maxResultCount;
  }

  public void setMaxResultCount(final int maxResultCount) {
    _maxResultCount = maxResultCount;
  }

  //-- language filtering ----------------------------------------------------------


  public SelectImpl applyLanguage(String languageAbbreviation) {
    // Working on a clone leaves this select's constraints and orders unchanged for its other
    // callers.
    SelectImpl inst = this.clone();
    inst._applyLanguage(languageAbbreviation);
    return inst;
  }

  private void _applyLanguage(String languageAbbreviation) {
    // The language is pushed into every constraint kind the visitor handles and into each order.
    if (_root != null) {
      _root.accept(new ApplyLanguageVisitor(languageAbbreviation));
    }

    if (_orders != null) {
      for (Order o : _orders) {
        o.applyLanguage(languageAbbreviation);
      }
    }
  }

  // collects parameters and makes this select the root of all sub selects
  private class InitParameterVisitor extends ConstraintVisitor.Adaptor {

    protected void visitCompare(final Compare compare) {
      final Parameter parameter = compare.getParameter();
      if (parameter != null) {
        final String paramName = parameter.getIdentifier();
        if (_rootSelect != null) {
          // In a sub-select, re-storing the root's current value makes the root check the
          // identifier, so a parameter the root does not know raises IllegalArgumentException.
          _rootSelect.setParameter(paramName, _rootSelect.getParameterValue(paramName));
        } else {
          _nameToParameter.put(paramName, parameter);
        }
      }
    }

    /**
     * @see de.galbevo.or.query.ConstraintVisitor#visit(Sub)
     */
    public void visit(Sub sub) throws ORException {
      setRootSelect(sub);
      super.visit(sub);
    }

    /**
     * @see de.galbevo.or.query.ConstraintVisitor#visit(NotSub)
     */
    public void visit(NotSub notSub) throws ORException {
      setRootSelect(notSub);
      super.visit(notSub);
    }

    private void setRootSelect(Sub sub) {
      // A sub-select that is not a SelectImpl fails here with ClassCastException, and an existing
      // binding is overwritten without the check in initRootSelect.
      SelectImpl subSelectImpl = (SelectImpl) sub.getSubSelect();
      subSelectImpl._rootSelect = SelectImpl.this;
    }
  }

  /**
   * This visitor is static because it only changes the constraints it visits and never reads this
   * select's state.
   */
  private static class ApplyLanguageVisitor extends ConstraintVisitor.Adaptor {
    private final String _languageAbbreviation;

    ApplyLanguageVisitor(String languageAbbreviation) {
      _languageAbbreviation = languageAbbreviation;
    }

    /**
     * Filters NotNull constraints.
     */
    public void visit(final IsNotNull isNotNull) {
      _visit(isNotNull);
    }

    /**
     * Filters IsNull constraints.
     */
    public void visit(final IsNull isNull) {
      _visit(isNull);
    }

    /**
     * Filters ColumnEqual constraints.
     */
    public void visit(final ColumnEqual columnEqual) {
      _visit(columnEqual);
    }

    /**
     * Filters Compare constraints.
     */
    protected void visitCompare(final Compare compare) {
      _visit(compare);
    }

    /**
     * Filters In constraints.
     */
    public void visit(final In in) throws ORException {
      _visit(in);
    }

    private void _visit(final AbstractConstraint constraint) {
      // Every overridden visit method ends here, so each of these constraint kinds is changed in
      // place through its own applyLanguage.
      constraint.applyLanguage(_languageAbbreviation);
    }

  }// ApplyLanguageVisitor

}
