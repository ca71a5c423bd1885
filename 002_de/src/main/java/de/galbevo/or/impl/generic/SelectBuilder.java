package de.galbevo.or.impl.generic;

import de.galbevo.or.MissingParameterException;
import de.galbevo.or.ORException;
import de.galbevo.or.QueryException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.SessionHandler;
import de.galbevo.or.impl.query.AbstractJoin;
import de.galbevo.or.impl.query.ComposedJoin;
import de.galbevo.or.impl.query.InnerJoin;
import de.galbevo.or.impl.query.RightOuterJoin;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.JsonValue;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.schema.XMLValue;
import de.galbevo.or.query.And;
import de.galbevo.or.query.ColumnEqual;
import de.galbevo.or.query.Compare;
import de.galbevo.or.query.ComposedConstraint;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.ConstraintVisitor;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.GreaterThan;
import de.galbevo.or.query.GreaterThanEqual;
import de.galbevo.or.query.In;
import de.galbevo.or.query.IsNotNull;
import de.galbevo.or.query.IsNull;
import de.galbevo.or.query.Join;
import de.galbevo.or.query.LessThan;
import de.galbevo.or.query.LessThanEqual;
import de.galbevo.or.query.Like;
import de.galbevo.or.query.NotEqual;
import de.galbevo.or.query.NotSub;
import de.galbevo.or.query.Or;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.query.Sub;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Baut einen vollständigen Select-Befehl auf, der direkt verwendet werden kann, um Daten aus der Datenbank zu lesen.
 */
public class SelectBuilder implements ConstraintVisitor {

  /**
   * Wird in der Select-Anfrage der Order-Clause vorangestellt.
   */
  public static final String ORDER_BY = "ORDER BY ";

  /**
   * Wird in der Select-Anfrage der Group-Clause vorangestellt.
   */
  public static final String GROUP_BY = "GROUP BY ";

  /**
   * Wird in der Select-Anfrage der Where-Clause vorangestellt.
   */
  public static final String WHERE = "WHERE ";

  /**
   * Ein Alias, hinter dem ein Unterselect seine Tabellen erreichbar macht.
   */
  private final String _subSelectPrefix;

  /**
   * Die Schema-Informationen.
   */
  private final SchemaImpl _schema;

  /**
   * Der Select, für den das SQL Statement erzeugt wird.
   */
  private final Select _select;

  /**
   * Der Where-Bestandteil des erzeugten SQL-Statements.
   */
  private StringBuilder _whereClause;

  /**
   * Enthält die gefilterten Values.
   */
  private List<Object> _values;

  /**
   * Gibt an wie viele Spalten und Felder gelesen werden sollen.
   */
  private final SessionHandler.FetchType<?> _type;

  /**
   * Die Columns, auf die das select-Statement direkt wirkt.
   */
  private Collection<Column> _columns;

  /**
   * Liste der Spalten mittel denen das Select-Statement sortiert werden muss. Die Spalten liegen in Form des qualifizierten Namen vor. Dadurch können
   * die Spalten in die jeweiligen Projection-Anfragen mit einfachem Kopieren übertragen werden.
   */
  private LinkedHashMap<String, Boolean> _orderColumns;

  /**
   * Dieser Join enthält alle Information über ggf. benötigte Joins. Für einfache Selects ist das Attribut leer.
   */
  private ComposedJoin _composedJoin;

  /**
   * Schema-Spaltenname der Spalten mittels denen gruppiert werden muss.
   */
  private StringBuilder _groupByClause;

  /**
   * Wenn vorhanden, eine temporale Einschränkung.
   */
  private And _temporalConstraint;

  /**
   * Erzeugt einen neuen SelectBuilder für einen Select-Befehl (Zugriff auf {@link #getColumnClause()}).
   *
   * @param schema die verwendeten Schema(Meta)-Informationen
   * @param select der Select-Befehl, für den ein SQL-Statement erzeugt werden soll
   */
  public SelectBuilder(final SchemaImpl schema, final Select select) {
    // An empty prefix marks a top-level select. Subselects get a non-empty prefix.
    this(schema, select, SessionHandler.FetchType.ALL, "");
  }

  /**
   * Erzeugt einen neuen SelectBuilder.
   *
   * @param schema         die verwendeten Schema(Meta)-Informationen
   * @param select         der Select-Befehl, für den ein SQL-Statement erzeugt werden soll
   * @param transientQuery der Fetchtype
   */
  public SelectBuilder(final SchemaImpl schema, final Select select, final SessionHandler.FetchType<?> transientQuery) {
    this(schema, select, transientQuery, "");
  }

  /**
   * Erzeugt einen neuen SelectBuilder.
   *
   * @param schema        die verwendeten Schema(Meta)-Informationen
   * @param select        der Select-Befehl, für den ein SQL-Statement erzeugt werden soll
   * @param subSelectName ein Alias unter dem Tabellen / Spalten eines Unterselects erreicht werden können
   */
  private SelectBuilder(final SchemaImpl schema, final Select select, final String subSelectName) {
    this(schema, select, SessionHandler.FetchType.ALL, subSelectName);
  }

  /**
   * Erzeugt einen neuen SelectBuilder.
   *
   * @param schema         die verwendeten Schema(Meta)-Informationen
   * @param select         der Select-Befehl, für den ein SQL-Statement erzeugt werden soll
   * @param transientQuery der Fetchtype
   * @param subSelectName  ein Alias unter dem Tabellen / Spalten eines Unterselects erreicht werden können
   */
  SelectBuilder(final SchemaImpl schema, final Select select, final SessionHandler.FetchType<?> transientQuery,
                final String subSelectName) {
    _schema = schema;
    // A missing select fails at once rather than later during parse.
    if (select == null) {
      throw new NullPointerException();
    }
    _select = select;
    _type = transientQuery;
    _subSelectPrefix = subSelectName;
  }

  /**
   * Parst den Select-Befehl.
   * 
   * @throws ORException wenn der Select-Befehl unter Verwendung des gegebenen Schemas nicht interpretiert werden kann
   */
  public void parse() throws ORException {
    // Every run of parse resets columns, sort order, joins, WHERE text and values, so the other
    // getters depend on parse having run first.
    _columns = null;
    _orderColumns = new LinkedHashMap<>();
    _composedJoin = null;
    _whereClause = new StringBuilder(512);
    _values = new ArrayList<>();
    final EntityType entityType = _schema.getEntityType(_select.getEntityTypeName());
    if (entityType == null) {
      throw new ORException("invalid entity type name '" + _select.getEntityTypeName() + '\'');
    }
    final Constraint constraint = _select.getConstraint();
    if (constraint != null) {
      // The constraint is visited before the sort order, so WHERE joins are registered first. Sort
      // columns use constraint false, so to-many paths are skipped.
      constraint.accept(this);
    }

    // if sort order has been defined
    final List<Order> orders = _select.getOrders();
    for (final Order order : orders) {
      final Column column = getColumn(order.getAttribute(), "", entityType, null, false);
      if (column != null) {
        _orderColumns.put(column.getExtName(), order.isAscending());
      }
    }
    // The temporal condition is appended after the query's own constraint, qualified with this
    // builder's alias prefix.
    if (_temporalConstraint != null) {
      OrUtil.applyTemporalConstraint(_temporalConstraint, entityType.getTable(), _whereClause,
          _subSelectPrefix);
    }
  }

  /**
   * Liefert eine Liste aller Parameterwerte zurück, die die in der Abfrage vorkommenden Fragezeichen ersetzen.
   * Die Reihenfolge ist gleich der Reihenfolge, in der die Fragezeichen zu lesen sind.
   *
   * @return eine Liste aus Parameterwerten
   */
  public List<Object> getValues() {
    return _values;
  }

  /**
   * Setzt eine temporale Einschränkung für diesen Select.
   *
   * @param temporalConstraint die temporale Einschränkung
   */
  public void setTemporalConstraint(final And temporalConstraint) {
    _temporalConstraint = temporalConstraint;
  }

  /**
   * Gibt das erzeugte FROM ... (mit Joins) ohne führendes Leerzeichen zurück.
   *
   * @return der FROM clause (incl. Joins)
   */
  public String getFromClause() {
    final StringBuilder buffer = new StringBuilder(128);
    appendFromClause(buffer);
    return buffer.toString();
  }

  /**
   * Hängt den FROM clause (=ohne führende Leerzeichen, mit Joins) an den übergebenen Buffer
   * @param buffer der Buffer
   */
  private void appendFromClause(final StringBuilder buffer) {
    // Once any join exists, the FROM text comes from the composed join, which also receives the
    // temporal constraint.
    buffer.append("FROM ");
    final Table table = getEntityType().getTable();

    if (_composedJoin == null) {
      OrUtil.append(table, _subSelectPrefix, buffer);
    } else {
      _composedJoin.appendSqlToBuffer(_schema, _subSelectPrefix, _temporalConstraint, buffer);
    }
  }

  /**
   * Gibt den SELECT clause zurück.
   *
   * @return der SELECT clause
   */
  public String getColumnClause() {
    final StringBuilder columnClause = new StringBuilder(256);
    // The select list uses the order columns sorted by name, while ORDER BY keeps the insertion
    // order of _orderColumns.
    final List<String> orderColumns = new ArrayList<>(_orderColumns.keySet());
    if (orderColumns.size() > 1) {
      Collections.sort(orderColumns);
    }
    final EntityTypeImpl entityType = _schema.getEntityType(_select.getEntityTypeName());
    if (entityType == null) {
      throw new QueryException("invalid entity type name '" + _select.getEntityTypeName() + '\'');
    }
    if (SessionHandler.FetchType.ALL.equals(_type)) {
      // FetchType.ALL stores the selected columns in _columns.
      _columns = entityType.getTable().getColumns();
      for (final Column column : _columns) {
        if (columnClause.length() > 0) {
          columnClause.append(", ");
        }
        append(column, columnClause);
      }
    } else if (SessionHandler.FetchType.IDENTITY.equals(_type)) {
      // A primary key without columns makes next() throw NoSuchElementException.
      final Iterator<Column> it = entityType.getTable().getPrimaryKey().getColumns().iterator();
      columnClause.append((it.next()).getExtName());
      while (it.hasNext()) {
        columnClause.append(", ");
        columnClause.append(it.next().getExtName());
      }

      final Table table = entityType.getTable();
      // The FSGID column is added to the identity columns only when the table has it.
      if (table.contains(_schema.getFSGID())) {
        Column column;
        column = table.getColumn(_schema.getFSGID());
        columnClause.append(", ");// komma-trennung nicht vergessen
        columnClause.append(column.getExtName());
      }
    } else if (SessionHandler.FetchType.KEYVALUE.equals(_type)) {
      final List<SimpleAttribute<?>> keyAttributes = entityType.getKey().getAttributes();
      if (keyAttributes.isEmpty()) {
        throw new IllegalStateException(entityType.getName() + " has no key");
      }
      // With a single key column, DISTINCT is used once joins exist, because a join can return the
      // same key more than once.
      if (keyAttributes.size() == 1) {
        if (_composedJoin != null) {
          columnClause.append("DISTINCT ");
        }

        final Column column = keyAttributes.get(0).getColumn();
        columnClause.append(column.getExtName());
        // The key column is already selected, so it is dropped from the extra order columns.
        orderColumns.remove(column.getExtName());
      } else {
        final Iterator<SimpleAttribute<?>> it = keyAttributes.iterator();
        while (true) {
          final Column column = it.next().getColumn();
          columnClause.append(column.getExtName());
          orderColumns.remove(column.getExtName());
          if (!it.hasNext()) {
            break;
          }
          columnClause.append(", ");
        }
        // The GROUP BY clause is this same builder object, not a copy. The order columns appended
        // below therefore land in GROUP BY as well, so every sorted column is also grouped.
        // getOrderClause sees a group clause only after this method has run.
        _groupByClause = columnClause;
      }
    } else {
      throw new IllegalStateException(_type.toString());
    }

    // remember all columns interacting with the result
    for (final String column : orderColumns) {
      if (columnClause.length() > 0) {
        columnClause.append(", ");
      }
      columnClause.append(column);
    }
    return columnClause.toString();
  }

  /**
   * Gibt den ORDER BY clause zurück.
   *
   * @return der ORDER BY clause
   */
  public String getOrderClause() {
    // GROUP BY is still emitted when there is no sort order.
    if (_orderColumns.isEmpty()) {
      if (_groupByClause != null) {
        return GROUP_BY + _groupByClause;
      } else {
        return "";
      }
    } else {
      final StringBuilder orderClause;
      if (_groupByClause != null) {
        // Capacity is estimated at about 32 characters per order column.
        orderClause = new StringBuilder(GROUP_BY.length() + 1 + _groupByClause.length() + ORDER_BY.length() + _orderColumns.size() * 32);
        orderClause.append(GROUP_BY);
        orderClause.append(_groupByClause);
        orderClause.append(' ');
      } else {
        orderClause = new StringBuilder(_orderColumns.size() * 32);
      }
      orderClause.append(ORDER_BY);
      final Iterator<Map.Entry<String, Boolean>> it = _orderColumns.entrySet().iterator();
      // The else branch ensures at least one entry, so next() is safe here.
      appendToOrderClause(orderClause, it.next());
      while (it.hasNext()) {
        orderClause.append(", ");
        appendToOrderClause(orderClause, it.next());
      }
      return orderClause.toString();
    }
  }

  private void appendToOrderClause(final StringBuilder orderClause, final Map.Entry<String, Boolean> entry) {
    orderClause.append(entry.getKey());
    if (entry.getValue().equals(Boolean.TRUE)) {
      orderClause.append(" ASC");
    } else {
      orderClause.append(" DESC");
    }
  }

  /**
   * Gibt den WHERE clause zurück.
   *
   * @return der WHERE clause
   */
  public String getWhereClause() {
    // An empty condition gives "" so the caller can concatenate without checking.
    if (_whereClause.length() > 0) {
      return WHERE + _whereClause.toString();
    } else {
      return "";
    }
  }

  @Override
  public void visit(final And constraint) throws ORException {
    _visit(constraint, "AND ");
  }

  @Override
  public void visit(final Or constraint) throws ORException {
    _visit(constraint, "OR ");
  }

  @Override
  public void visit(final Equal constraint) throws ORException {
    _visit(constraint, "=");
  }

  @Override
  public void visit(final NotEqual constraint) throws ORException {
    _visit(constraint, "!=");
  }

  @Override
  public void visit(final GreaterThan constraint) throws ORException {
    _visit(constraint, ">");
  }

  @Override
  public void visit(final GreaterThanEqual constraint) throws ORException {
    _visit(constraint, ">=");
  }

  @Override
  public void visit(final LessThan constraint) throws ORException {
    _visit(constraint, "<");
  }

  @Override
  public void visit(final LessThanEqual constraint) throws ORException {
    _visit(constraint, "<=");
  }

  @Override
  public void visit(final Like constraint) throws ORException {
    // Only LIKE carries its own spaces. The other operators sit directly between the column and "?
    // ".
    _visit(constraint, " LIKE ");
  }

  @Override
  public void visit(final IsNotNull constraint) throws ORException {
    final Column column = getColumn(constraint.getAttributeName(), getEntityType());
    append(column, _whereClause);
    _whereClause.append(" IS NOT NULL ");
  }

  @Override
  public void visit(final IsNull constraint) throws ORException {
    final Column column = getColumn(constraint.getAttributeName(), getEntityType());
    append(column, _whereClause);
    _whereClause.append(" IS NULL ");
  }

  @Override
  public void visit(final ColumnEqual constraint) {
    // The attribute name is written as given. It is not resolved through the schema and gets no
    // alias prefix.
    _whereClause.append(constraint.getAttributeName());
    _whereClause.append("=? ");
    _values.add(constraint.getValue());
  }

  @Override
  public void visit(final Join join) throws ORException {
    final EntityType entityType = _schema.getEntityType(join.getEntityType());
    if (entityType == null) {
      throw new QueryException("invalid entity type name '" + join.getEntityType() + '\'');
    }
    // The attribute must be an AggregateAttribute, or the cast fails. The join links the target
    // table to the relation table and writes no WHERE text.
    final AggregateAttribute attribute = (AggregateAttribute) entityType.getAttribute(join.getAttribute());
    if (attribute == null) {
      throw new QueryException("missing attribute '" + join.getAttribute() + '\'');
    }

    final Table relationTable = attribute.getRelationTable();
    final Table targetTable = attribute.getTargetType().getTable();
    final ForeignKey foreignKey = relationTable.getForeignKeyToTable(attribute, true);

    final AbstractJoin newJoin = new InnerJoin(targetTable.getName(), relationTable.getName());
    newJoin.addColumns(foreignKey.getParentColumns(), foreignKey.getChildColumns());
    addTopLevelJoin(newJoin);
  }

  @Override
  public void visit(final Sub sub) throws ORException {
    visit(sub, false);
  }

  @Override
  public void visit(final NotSub sub) throws ORException {
    visit(sub, true);
  }

  private void visit(final Sub constraint, final boolean not) throws ORException {
    // Each nesting level adds one more 'x' to the alias: the top level uses "", its subselect "x",
    // a subselect within that "xx". Inner table aliases therefore never clash with outer ones.
    final String prefix = 'x' + _subSelectPrefix;
    final Select select = constraint.getSubSelect();
    final SelectBuilder subSelectBuilder = new SelectBuilder(_schema, select, prefix);
    // The subselect receives the same temporal constraint, which its parse then appends with the
    // subselect's alias.
    subSelectBuilder.setTemporalConstraint(_temporalConstraint);
    subSelectBuilder.parse();

    final EntityTypeImpl entityType = _schema.getEntityType(select.getEntityTypeName());
    if (entityType == null) {
      throw new QueryException("invalid entity type name '" + select.getEntityTypeName() + '\'');
    }
    final Column column = getColumn(constraint.getAttributeName(), getEntityType());

    append(column, _whereClause);
    if (not) {
      _whereClause.append(" NOT");
    }
    _whereClause.append(" IN (SELECT ");
    final SimpleAttribute<?> attribute = entityType.getSimpleAttribute(constraint.getSubAttributeName());
    if (attribute == null) {
      throw new QueryException("invalid attribute name '" + select.getEntityTypeName() + '.'
          + constraint.getSubAttributeName() + '\'');
    }
    _whereClause.append(attribute.getColumn().getExtName(prefix));
    _whereClause.append(' ');
    subSelectBuilder.appendFromClause(_whereClause);

    final String condition = subSelectBuilder.getWhereClause();
    if (!condition.isEmpty()) {
      _whereClause.append(condition);
    }
    _whereClause.append(") ");
    // The subselect's values are added only after its text is placed into this WHERE clause, so
    // their order matches the order of the question marks. Any sort order of the subselect is not
    // used.
    _values.addAll(subSelectBuilder.getValues());
  }

  @Override
  public void visit(final In constraint) throws ORException {
    // The value must be Iterable, or the cast fails. An empty collection writes nothing, so
    // nothing is filtered. Values a, b, c give "col IN (?,?,?) " and three entries in the values
    // list.
    final Iterator<?> it = ((Iterable<?>) getConstraintValue(constraint)).iterator();
    if (it.hasNext()) {
      final Column column = getColumn(constraint.getAttributeName(), getEntityType());
      append(column, _whereClause);
      _whereClause.append(" IN (");
      _whereClause.append("?");
      _values.add(it.next());

      while (it.hasNext()) {
        _values.add(it.next());
        _whereClause.append(",?");
      }
      _whereClause.append(") ");
    }
  }

  /**
   * Baut die Einschränkung auf. Wenn der Vergleichswert <em>null</em> ist, wird keine Einschränkung vorgenommen
   *
   * @param constraint ein Einschränkung
   * @param operation der Operator
   * @throws de.galbevo.or.ORException wenn ein Fehler auftritt
   */
  private void _visit(final Compare constraint, final String operation) throws ORException {
    final String attributeName = constraint.getAttributeName();
    final EntityTypeImpl entityType = getEntityType();
    // The column is looked up before the null check, so joins along the attribute path are
    // registered even when no condition is written.
    final Column column = getColumn(attributeName, entityType);

    final Object value = getConstraintValue(constraint);

    // A null value adds neither text nor a value, so the comparison puts no limit on the result.
    if (value != null) {
      append(column, _whereClause);
      _whereClause.append(operation);
      _whereClause.append("? ");
      if (constraint instanceof Like) {
        _values.add(getCompareValue(column.getTypeCode(), String.valueOf(value)));
      } else {
        // The value is converted to the Java type of the column. XML and JSON columns are bound as
        // String.
        final Class<?> clazz = Conversion.mapTypeCodeToJavaClass(column.getTypeCode());
        if (clazz == XMLValue.class || clazz == JsonValue.class) {
          _values.add(Conversion.convert(value, String.class, entityType.getName(), attributeName));
        } else {
          _values.add(Conversion.convert(value, clazz, entityType.getName(), attributeName));
        }
      }
    }
  }

  private Object getConstraintValue(final Compare constraint) {
    final Object value;
    final Parameter parameter = constraint.getParameter();
    if (parameter != null) {
      // A parameter takes precedence over a literal value. A missing or null parameter value is an
      // error, not an empty condition.
      value = _select.getParameterValue(parameter.getIdentifier());
      if (value == null) {
        throw new MissingParameterException(parameter.getIdentifier());
      }
    } else {
      value = constraint.getValue();
    }
    return value;
  }

  private EntityTypeImpl getEntityType() {
    final String entityTypeName = _select.getEntityTypeName();
    final EntityTypeImpl entityType = _schema.getEntityType(entityTypeName);
    if (entityType == null) {
      throw new QueryException("invalid entity type name '" + entityTypeName + '\'');
    }
    return entityType;
  }

  /**
   * Liefert das Vergleichsmuster für eine LIKE-Einschränkung.
   *
   * @param type der Typ der verglichenen Spalte
   * @param value der übergebene String zum Laden von Entities
   * @return Pattern
   */
  private String getCompareValue(final Column.TypeCode type, final String value) {
    // Empty input matches everything, and input without '%' or '?' becomes a substring match:
    // "abc" gives "%abc%". With wildcards, only XML columns get '%' added at each end: "a%" gives
    // "%a%". Other types keep the pattern as given.
    if (value == null || value.isEmpty()) {
      return "%";

    } else if (value.indexOf('%') == -1 && value.indexOf('?') == -1) {      // no jokers -> substring match
      return '%' + value + '%';

    } else if (type == Column.TypeCode.TYPE_XML) {
      String result = value;
      // bei XML-Werten das Muster an beiden Enden mit Jokerzeichen versehen
      if (result.charAt(0) != '%') {
        result = '%' + result;
      }
      // The length check stops a lone "%" from becoming "%%".
      if (result.length() > 1 && result.charAt(result.length() - 1) != '%') {
        result += '%';
      }
      return result;
    }

    return value;
  }

  /**
   * Baut eine zusammengesetzte Einschränkung auf.
   *
   * @param constraint ein Einschränkung
   * @param keyWord das Schlüsselwort zwischen den Einschränkungen
   * @throws ORException wenn ein Fehler auftritt
   */
  private void _visit(final ComposedConstraint constraint, final String keyWord) throws ORException {
    final Iterator<?> iterator = constraint.getConstraints().iterator();

    Constraint first = null;

    // find first non-empty Constraint
    while (iterator.hasNext()) {
      // A Join adds a join but no WHERE text, so it is processed wherever it appears and never
      // counts as the first constraint.
      final Constraint current = (Constraint) iterator.next();
      if (current instanceof Join) {
        current.accept(this);
        continue;
      }
      if (!current.isEmpty()) {
        first = current;
        break;
      }
    }

    // If every child is empty or a Join, no WHERE text is written at all.
    if (first == null)
       return;

    // relevant constraints appended to first
    while (iterator.hasNext()) {
      final Constraint current = (Constraint) iterator.next();
      if (current instanceof Join) {
        current.accept(this);
        continue;
      }

      if (!current.isEmpty()) {
        if (first != null) {
          // The bracket is opened only once a second non-empty constraint turns up. For three
          // constraints a, b, c with "AND " this gives "(a AND b AND c) "; a single constraint is
          // written with no bracket and no keyword.
          _whereClause.append('(');
          first.accept(this);
          first = null;
        }

        _whereClause.append(keyWord);
        current.accept(this);
      }
    }

    // only one relevant constraint: no braces needed
    if (first != null)
      first.accept(this);
    else
      _whereClause.append(") ");
  }


  /**
   * Erzeugt den artifizellen JOIN zwischen zwei Entities
   * @param attribute über welches Attribut werden start & targetentity erreicht
   * @return der konstruierte Join
   */
  private AbstractJoin createJoin(final EntityAttribute attribute, final boolean constraint, final String prefix) {
    final ForeignKey foreignKey = attribute.getForeignKey();
    final Table targetTable = attribute.getTargetType().getTable();

    // The foreign key lies in the start entity's table when this is the main attribute or the
    // opposite side is a list. The join is then built from the target side and reversed with
    // mix().
    final boolean startpointIsOwner = attribute.isMainAttribute() || attribute.getOpposedAttribute() instanceof ListAttribute;
    final Table childTable;
    if (startpointIsOwner) {
      childTable = attribute.getOwner().getTable();
    }
    else {
      childTable = targetTable;
    }

    AbstractJoin result;
    // A WHERE path uses an inner join. A sort path uses an outer join so that sorting does not
    // narrow the result the way an inner join would.
    if (constraint) {
      result = createInnerJoin(childTable, foreignKey);
    } else {
      result = createRightOuterJoin(childTable, foreignKey);
    }
    // if start is foreign key owner revert
    if (startpointIsOwner) {
      result = result.mix();
    }
    result.setRightTableAlias(prefix);
    return result;
  }

  /**
   * Erzeugt den artifizellen JOIN zwischen zwei Entities
   * @param source die Gegebene entitytpe
   * @param attribute über welches Attribut werden start & targetentity erreicht
   * @return der konstruierte Join
   */
  private AbstractJoin createJoin(final EntityType source, final ListAttribute attribute, final String prefix) {
    final ForeignKey foreignKey = attribute.getForeignKey();
    final Table childTable = attribute.getTargetType().getTable();

    AbstractJoin result = createInnerJoin(childTable, foreignKey);
    // The join is reversed when needed so that its left side is always the source table.
    if (!result.getLeftTableName().equals(source.getTable().getName())) {
      result = result.mix();
    }
    result.setRightTableAlias(prefix);
    return result;
  }

  /**
   * Erzeugt den artifizellen JOIN zwischen zwei Entities
   * @param source die Gegebene entitytpe
   * @param attribute über welches Attribut werden start & targetentity erreicht
   * @return der konstruierte Join
   */
  private AbstractJoin createJoin(final EntityType source, final AggregateAttribute attribute, final String prefix) {
    // A many-to-many path needs two joins through the relation table, source to relation and
    // relation to target, chained as parent and child. Both checks make sure the chain starts at
    // the source and ends at the target.
    final Table relationTable = attribute.getRelationTable();
    final EntityType target = attribute.getTargetType();
    final ForeignKey fkToTarget = relationTable.getForeignKeyToTable(attribute, true);
    final ForeignKey fkToSource = relationTable.getForeignKeyToTable(attribute, false);
    AbstractJoin joinFromSource = createInnerJoin(relationTable, fkToSource);
    joinFromSource.setRightTableAlias(prefix);

    if (!joinFromSource.getLeftTableName().equals(source.getTable().getName())) {
      throw new IllegalStateException(source + " - " + attribute);
    }

    AbstractJoin joinToTarget = createInnerJoin(relationTable, fkToTarget).mix();
    joinToTarget.setRightTableAlias(prefix);
    if (!joinToTarget.getRightTableName().equals(target.getTable().getName())) {
      throw new IllegalStateException(source + " - " + attribute);
    }

    joinFromSource.setChild(joinToTarget);
    AbstractJoin returnValue = joinFromSource;
    // Only for LEGACY schemas, the source join is reversed when the target table equals the source
    // table.
    switch (_schema.getFSSchemaVersion()) {
      case LEGACY : {
        if(joinToTarget.getRightTableName().equals(joinFromSource.getLeftTableName())) {
          returnValue = joinFromSource.mix();
        }
        break;
      }
      default:
        break;
    }

    return returnValue;
  }

  /**
   * Liefert die Column, die durch den qualifizierten Attrinutnamen bestimmt wird.
   *
   * @param attributeName der qualifizierte Attributname
   * @param entityType Enity in der der Attributname abgefragt wird.
   * @return die ausgewählte Column
   * @throws ORException wenn eine fundamentale Invariante verletzt wird
   */
  private Column getColumn(final String attributeName, final EntityType entityType) throws ORException {
    // Null is returned only for order lookups, which pass constraint false. Here constraint is
    // true, so a null result breaks an invariant and fails at once.
    return Objects.requireNonNull(getColumn(attributeName, "", entityType, null, true));
  }

  /**
   * Liefert die Column, die durch den qualifizierten Attrinutnamen bestimmt wird. Gleichzeitig werden die zur ATtributen gehoerenden JOINs zum Statment
   * hinzugefuegt.
   *
   * @param attributeName der qualifizierte Attributname
   * @param entityType Enity in der der Attributname abgefragt wird.
   * @param join der bereits gebaute Join
   * @param constraint order or where
   * @return die ausgewählte Column
   * @throws ORException wenn eine fundamentale Invariante verletzt wird
   */
  private Column getColumn(final String attributeName, String fullAttributeName, final EntityType entityType, AbstractJoin join, final boolean constraint)
                                                                                                                                                     throws ORException {
    Column column = null;
    // A path such as "a#2.b" is resolved one segment at a time, up to the first dot. "#2" sets the
    // alias suffix for the join of "a". Without '#', the alias of the previous join is kept.
    final int index = attributeName.indexOf('.');
    if (index > -1) {
      final String s = attributeName.substring(0, index);
      fullAttributeName += '.' + s;
      final String firstAttributeName;
      final int idx = s.indexOf('#');
      final String rightSuffix;

      if (idx > -1) {
        firstAttributeName = s.substring(0, idx);
        rightSuffix = s.substring(idx + 1, s.length());
        // A suffix starting with '_' is rejected.
        if (rightSuffix.startsWith("_")) {
          throw new IllegalArgumentException(
              "invalid query format, attribute '" + attributeName + "' not supported (illegal character '_' at position " + idx + ')');
        }
      } else {
        firstAttributeName = s;
        if (join != null) {
          rightSuffix = join.getRightTableAlias();
        } else {
          rightSuffix = "";
        }
      }
      final Attribute<?> firstAttribute = entityType.getAttribute(firstAttributeName);
      if (firstAttribute instanceof ComposedAttribute) {
        // join accumulates all joins necessary to reach the desired attribute_instance
        AbstractJoin childJoin = null;
        if (firstAttribute instanceof EntityAttribute) {
          childJoin = createJoin((EntityAttribute) firstAttribute, constraint, rightSuffix);
        } else if (firstAttribute instanceof ListAttribute) {
          // to-many relations cannot be used for ordering
          if (!constraint && ((ListAttribute) firstAttribute).isToMany()) {
            return null;
          }
          childJoin = createJoin(entityType, (ListAttribute) firstAttribute, rightSuffix);
        } else if (firstAttribute instanceof AggregateAttribute) {
          if (!constraint && ((AggregateAttribute) firstAttribute).isToMany()) {
            return null;
          }
          childJoin = createJoin(entityType, (AggregateAttribute) firstAttribute, rightSuffix);
        }
        if (join == null) {
          join = childJoin;
        } else if (childJoin != null) {
          // A later segment's join is chained after the deepest existing child, so the path a.b.c
          // gives the join chain a, then b.
          getLastChild(join).setChild(childJoin);
        }
        // step into composed entity
        return getColumn(attributeName.substring(index + 1), fullAttributeName,
            ((ComposedAttribute) firstAttribute).getTargetType(), join,
            constraint);
      } else {
        // Only composed attributes may come before a dot.
        throw new SchemaException(
            "The entity type " + entityType.getName() + " doesn't have an attribute named " + attributeName);
      }
    } else {
      Table table;
      final Attribute<?> attribute = entityType.getAttribute(attributeName);
      // If no attribute has this name, the name is tried as a column of the entity's table.
      if (attribute == null) {
        table = entityType.getTable();
        column = table.getColumn(attributeName);
        if (column == null) {
          throw new SchemaException("Attribute " + attributeName + " not found in entity type " + entityType.getName());
        }
      } else {
        if (!(attribute instanceof SimpleAttribute)) {
          throw new SchemaException(
              "Attribute " + attributeName + " of entity type " + entityType.getName() + " isn't simple");
        }
        column = ((SimpleAttribute<?>) attribute).getColumn();
      }
    }
    if (join != null) {
      addTopLevelJoin(join);
      final AbstractJoin lastJoin = getLastChild(join);
      final String aliasName = lastJoin.getRightTableAlias();
      if (aliasName.length() > 0) {
        // A clone is used so the alias suffix does not change the schema's shared Column object.
        // The suffix is appended to whatever table alias the clone already has.
        final ColumnImpl clone = (ColumnImpl) column.clone();
        clone.setTableAlias(clone.getTableAlias() + aliasName);
        return clone;
      }
    }
    return column;
  }

  /**
   * Follows child links to the end of the chain; a cyclic chain would never end.
   */
  private AbstractJoin getLastChild(AbstractJoin join) {
    do {
      final AbstractJoin child = join.getChild();
      if (child == null) {
        return join;
      } else {
        join = child;
      }
    } while (true);
  }

  private InnerJoin createInnerJoin(final Table childTable, final ForeignKey foreignKey) throws ORException {
    final InnerJoin join = new InnerJoin(foreignKey.getParentTable().getName(), childTable.getName());
    join.addColumns(foreignKey.getParentColumns(), foreignKey.getChildColumns());
    return join;
  }

  private AbstractJoin createRightOuterJoin(final Table childTable, final ForeignKey foreignKey) throws ORException {
    final AbstractJoin join = new RightOuterJoin(foreignKey.getParentTable().getName(), childTable.getName());
    join.addColumns(foreignKey.getParentColumns(), foreignKey.getChildColumns());
    return join;
  }

  /**
   * Fügt einen Join auf der oberen Ebene hinzu.
   * @param join der hinzuzufügende Join
   * @throws QueryException wenn der Entity-Typ des Selects ungültig ist
   */
  private void addTopLevelJoin(final AbstractJoin join) throws QueryException {
    // The composed join is created on first use, rooted at the select's main table.
    if (_composedJoin == null) {
      final EntityType entityType = getEntityType();
      _composedJoin = new ComposedJoin(entityType.getTable().getName());
    }
    _composedJoin.addJoin(join);
  }

  /**
   * Columns are qualified with the alias prefix of this builder.
   */
  private void append(final Column column, final StringBuilder buffer) {
    OrUtil.append(buffer, column, _subSelectPrefix, "");
  }
}
