/*
 * Turns a Select query object into SQL clause strings (column list, FROM, WHERE, GROUP BY/ORDER
 * BY) plus the bind values for the WHERE clause's "?" placeholders. parse() must run first. It
 * resets the clause state and walks the constraint tree as a visitor, appending text to the WHERE
 * buffer and values to the value list. It then resolves order attributes to columns and finally
 * appends the temporal conditions. Dotted attribute paths go through getColumn, which builds join
 * chains and registers them in a composed join that appendFromClause later renders.
 * getColumnClause can set the GROUP BY buffer that getOrderClause reads, so call it before
 * getOrderClause; sub-selects use a nested builder whose FROM, WHERE and values are spliced into
 * the outer WHERE.
 */
package de.galbevo.or.impl.generic;

import de.galbevo.or.MissingParameterException;
import de.galbevo.or.ORException;
import de.galbevo.or.QueryException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.SessionHandler.FetchType;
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
 * {@link SelectBuilder} is a {@link ConstraintVisitor} implementation which converts
 * a {@link de.galbevo.or.query.Select} to different SQL clauses.
 */
public class SelectBuilder implements ConstraintVisitor {
	/**
	 * Each clause keyword carries a trailing space so column text can follow it directly.
	 */
	public static final String ORDER_BY = "ORDER BY ";
	public static final String GROUP_BY = "GROUP BY ";
	public static final String WHERE = "WHERE ";

	/**
	 * Prefix handed to OrUtil when rendering table and column names; empty for a top-level select,
	 * and each nested sub-select prepends one 'x' to its parent's prefix.
	 */
	private final String _subSelectPrefix;

	private final SchemaImpl _schema;
	private final Select _select;

	/**
	 * For the WHERE clause.
	 */
	private StringBuilder _whereClause;
	/**
	 * Bind values, kept in the same order as the '?' placeholders written into _whereClause.
	 */
	private List<Object> _values;

	/**
	 * For the SELECT clause.
	 */
	private final FetchType<?> _type;
	/**
	 * Assigned only in the ALL fetch case of getColumnClause; parse resets it to null.
	 */
	private Collection<Column> _columns;

	/**
	 * For the ORDER BY clause.
	 */
	private LinkedHashMap<String, Boolean> _orderColumns;

	/**
	 * For the FROM clause.
	 */
	private ComposedJoin _composedJoin;

	/**
	 * For the GROUP BY clause.
	 */
	private StringBuilder _groupByClause;


	/**
	 * The temporal constraints to restrict the result.
	 */
	private And _temporalConstraint;



	/**
	 * Defaults to fetching all columns with an empty prefix.
	 */
	public SelectBuilder(SchemaImpl schema, Select select) {
		this(schema, select, FetchType.ALL, "");
	}

	public SelectBuilder(SchemaImpl schema, Select select, FetchType<?> type) {
		this(schema, select, type, "");
	}

	private SelectBuilder(SchemaImpl schema, Select select, String prefix) {
		this(schema, select, FetchType.ALL, prefix);
	}

	/**
	 * Full constructor; the private prefix variant is used only to build nested sub-select
	 * builders.
	 */
	SelectBuilder(SchemaImpl schema, Select select, FetchType<?> type, String prefix) {
		_schema = schema;
		if(select == null) throw new NullPointerException();
		_select = select;
		_type = type;
		_subSelectPrefix = prefix;
	}


	public void parse() throws ORException {
		_columns = null;
		_orderColumns = new LinkedHashMap<>();
		_composedJoin = null;

		_whereClause = new StringBuilder(512);
		_values = new ArrayList<>();

		// The root type is checked here so that an unknown name fails before any clause text or
		// values are produced.
		EntityType entityType = _schema.getEntityType(_select.getEntityTypeName());
		if(entityType == null) {
			throw new ORException("invalid entity type name '" + _select.getEntityTypeName() + '\'');
		}

		Constraint constraint = _select.getConstraint();
		// A null constraint leaves the WHERE buffer empty; only the temporal step below can then
		// add text.
		if(constraint != null) constraint.accept(this);

		List<Order> orders = _select.getOrders();
		for(Order order : orders) {
			// Order attributes are resolved with constraint=false, so a path through a to-many
			// list or aggregate attribute returns null and that order entry is dropped, while
			// entity paths become right outer joins.
			Column column = getColumn(order.getAttribute(), "", entityType, null, false);
			if(column != null) {
				// Keyed by external column name; a repeated column keeps its first position but
				// takes the later direction.
				_orderColumns.put(column.getExtName(), order.isAscending());
			}
		}

		// Applied after the constraint, so the temporal condition text follows the constraint text
		// in the WHERE buffer.
		if(_temporalConstraint != null) {
			OrUtil.applyTemporalConstraint(_temporalConstraint, entityType.getTable(), _whereClause, _subSelectPrefix);
		}
	}

	public List<Object> getValues() {
		return _values;

	}

	public void setTemporalConstraint(And temporalConstraint) {
		_temporalConstraint = temporalConstraint;
	}


	public String getFromClause() {
		StringBuilder buffer = new StringBuilder(128);
		appendFromClause(buffer);
		return buffer.toString();
	}

	/**
	 * Without registered joins only the root table is written; once a join exists, the composed
	 * join renders the root table and all joins and also receives the temporal constraint.
	 */
	private void appendFromClause(StringBuilder buffer) {
		buffer.append("FROM ");
		Table table = getEntityType().getTable();
		if(_composedJoin == null) {
			OrUtil.append(table, _subSelectPrefix, buffer);
		}
		else {
			_composedJoin.appendSqlToBuffer(_schema, _subSelectPrefix, _temporalConstraint, buffer);
		}
	}


	public String getColumnClause() {
		StringBuilder columnClause = new StringBuilder(256);
		// Copied and sorted by name so key columns can be removed without touching _orderColumns;
		// the remaining names are appended after the selected columns.
		List<String> orderColumns = new ArrayList<>(_orderColumns.keySet());
		if(orderColumns.size() > 1) Collections.sort(orderColumns);

		EntityTypeImpl entityType = _schema.getEntityType(_select.getEntityTypeName());
		if(entityType == null) {
			throw new QueryException("invalid entity type name '" + _select.getEntityTypeName() + '\'');
		}

		if(FetchType.ALL.equals(_type)) {
			_columns = entityType.getTable().getColumns();
			for(Column column : _columns) {
				if(columnClause.length() > 0) columnClause.append(", ");
				append(column, columnClause);
			}
		}
		else if(FetchType.IDENTITY.equals(_type)) {
			// PK
			Iterator<Column> it = entityType.getTable().getPrimaryKey().getColumns().iterator();
			// Takes the first primary key column without a check; unlike the ALL case these names
			// are appended as external names without the prefix.
			columnClause.append(it.next().getExtName());
			while(it.hasNext()) {
				columnClause.append(", ");
				columnClause.append(it.next().getExtName());
			}

			Table table = entityType.getTable();
			// The column named by the schema's FSGID is added only when the table contains it.
			if(table.contains(_schema.getFSGID())){
				Column column = table.getColumn(_schema.getFSGID());
				columnClause.append(", ");
				columnClause.append(column.getExtName());
			}
		}
		else if(FetchType.KEYVALUE.equals(_type)) {
			// key(s)
			List<SimpleAttribute<?>> keyAttributes = entityType.getKey().getAttributes();

			if(keyAttributes.isEmpty()) throw new IllegalStateException(entityType.getName() + " has no key");
			else if(keyAttributes.size() == 1) {
				// With joins a root row can appear several times, so DISTINCT collapses duplicates
				// of the single key column.
				if(_composedJoin != null) columnClause.append("DISTINCT ");
				Column column = keyAttributes.get(0).getColumn();
				columnClause.append(column.getExtName());
				// Removed from the order list so the key column is not selected twice.
				orderColumns.remove(column.getExtName());
			}
			else {
				Iterator<SimpleAttribute<?>> it = keyAttributes.iterator();
				Column column;

				// Appends the key columns comma-separated; the loop breaks after the last one, so
				// no trailing comma is written.
				do {
					column = it.next().getColumn();
					columnClause.append(column.getExtName());
					orderColumns.remove(column.getExtName());

					if(it.hasNext()) {
						columnClause.append(", ");
					}
					else break;
				}
				while(true);

				// Stores a reference to the same builder, not a copy, so the order columns
				// appended below also become part of the GROUP BY list.
				_groupByClause = columnClause;
			}
		}
		else throw new IllegalStateException(_type.toString());

		// Example: key columns A and B with order columns B and C give "A, B, C", because B was
		// removed above.
		for(String column : orderColumns) {
			if(columnClause.length() > 0) columnClause.append(", ");
			columnClause.append(column);
		}

		return columnClause.toString();
	}

	public String getOrderClause() {
		// With no order columns, only the GROUP BY list is returned, if the column clause created
		// one.
		if(_orderColumns.isEmpty()) {
			if(_groupByClause != null) {
				return GROUP_BY + _groupByClause;
			}
			return "";
		}

		StringBuilder orderClause;

		if(_groupByClause != null) {
			// Capacity is an estimate: keyword, group list and about 32 characters per order
			// column.
			orderClause = new StringBuilder(10 + _groupByClause.length() + (_orderColumns.size() * 32));
			orderClause.append(GROUP_BY);
			orderClause.append(_groupByClause);
			orderClause.append(' ');
		}
		else {
			orderClause = new StringBuilder(_orderColumns.size() * 32);
		}

		orderClause.append(ORDER_BY);

		Iterator<Map.Entry<String, Boolean>> it = _orderColumns.entrySet().iterator();
		// The map is known to be non-empty here, so the first next() cannot fail.
		appendToOrderClause(orderClause, it.next());
		while(it.hasNext()) {
			orderClause.append(", ");
			appendToOrderClause(orderClause, it.next());
		}

		return orderClause.toString();
	}

	private void appendToOrderClause(StringBuilder orderClause, Map.Entry<String, Boolean> entry) {
		orderClause.append(entry.getKey());
		// The flag comes from Order.isAscending; false yields DESC.
		if(entry.getValue().equals(Boolean.TRUE)) {
			orderClause.append(" ASC");
		}
		else {
			orderClause.append(" DESC");
		}
	}

	public String getWhereClause() {
		// An empty buffer yields "", so the result can be concatenated without a check.
		if(_whereClause.length() > 0) return WHERE + _whereClause.toString();
		return "";
	}


	/**
	 * Composed constraints share _visit, which parenthesises a group only when it has two or more
	 * real children.
	 */
	public void visit(And constraint) throws ORException {
		_visit(constraint, "AND ");
	}

	public void visit(Or constraint) throws ORException {
		_visit(constraint, "OR ");
	}


	public void visit(Equal constraint) throws ORException {
		// The placeholder follows the operator directly, giving text such as "col=? ".
		_visit(constraint, "=");
	}

	public void visit(NotEqual constraint) throws ORException {
		_visit(constraint, "!=");
	}

	public void visit(GreaterThan constraint) throws ORException {
		_visit(constraint, ">");
	}

	public void visit(GreaterThanEqual constraint) throws ORException {
		_visit(constraint, ">=");
	}

	public void visit(LessThan constraint) throws ORException {
		_visit(constraint, "<");
	}

	public void visit(LessThanEqual constraint) throws ORException {
		_visit(constraint, "<=");
	}

	public void visit(Like constraint) throws ORException {
		// LIKE needs surrounding spaces, unlike the symbol operators, to stay apart from the
		// column and the placeholder.
		_visit(constraint, " LIKE ");
	}


	public void visit(IsNotNull constraint) throws ORException {
		// A dotted attribute path registers the inner joins it needs while the column is resolved.
		Column column = getColumn(constraint.getAttributeName(), getEntityType());

		append(column, _whereClause);
		_whereClause.append(" IS NOT NULL ");
	}

	public void visit(IsNull constraint) throws ORException {
		Column column = getColumn(constraint.getAttributeName(), getEntityType());

		append(column, _whereClause);
		_whereClause.append(" IS NULL ");
	}

	public void visit(ColumnEqual constraint) {
		// The attribute name is written as given, without resolving it against the entity type or
		// applying the prefix.
		_whereClause.append(constraint.getAttributeName());
		_whereClause.append("=? ");
		_values.add(constraint.getValue());
	}



	/**
	 * Adds an inner join between an aggregate attribute's target table and its relation table and
	 * writes nothing to the WHERE clause.
	 */
	public void visit(Join join) throws ORException {
		EntityType entityType = _schema.getEntityType(join.getEntityType());
		if(entityType == null) {
			throw new QueryException("invalid entity type name '" + join.getEntityType() + '\'');
		}

		AggregateAttribute attribute = (AggregateAttribute) entityType.getAttribute(join.getAttribute());
		if(attribute == null) {
			throw new QueryException("missing attribute '" + join.getAttribute() + '\'');
		}

		Table relationTable = attribute.getRelationTable();
		Table targetTable = attribute.getTargetType().getTable();
		// The true flag selects the foreign key towards the target, as in the aggregate
		// createJoin.
		ForeignKey foreignKey = relationTable.getForeignKeyToTable(attribute, true);
		InnerJoin innerJoin = new InnerJoin(targetTable.getName(), relationTable.getName());
			innerJoin.addColumns(foreignKey.getParentColumns(), foreignKey.getChildColumns());
		addTopLevelJoin(innerJoin);
	}

	public void visit(Sub constraint) throws ORException {
		visit(constraint, false);
	}
	public void visit(NotSub constraint) throws ORException {
		visit(constraint, true);
	}
	private void visit(Sub constraint, boolean not) throws ORException {
		// Each nesting level prepends 'x', so the prefix goes from "" to "x" to "xx", keeping
		// inner table names apart from outer ones.
		String prefix = 'x' + _subSelectPrefix;
		Select select = constraint.getSubSelect();
		SelectBuilder subSelectBuilder = new SelectBuilder(_schema, select, prefix);
		// Set before parse so the nested WHERE clause also receives the temporal conditions.
		subSelectBuilder.setTemporalConstraint(_temporalConstraint);
		subSelectBuilder.parse();

		EntityTypeImpl entityType = _schema.getEntityType(select.getEntityTypeName());
		if(entityType == null) {
			throw new QueryException("invalid entity type name '" + select.getEntityTypeName() + '\'');
		}

		Column column = getColumn(constraint.getAttributeName(), getEntityType());
		append(column, _whereClause);

		if(not) _whereClause.append(" NOT");
		_whereClause.append(" IN (SELECT ");

		SimpleAttribute<?> attribute = entityType.getSimpleAttribute(constraint.getSubAttributeName());
		if(attribute == null) {
			throw new QueryException("invalid attribute name '" + select.getEntityTypeName() + '.' + constraint.getSubAttributeName() + '\'');
		}
		// Rendered with the nested prefix so the selected column refers to the inner FROM clause.
		_whereClause.append(attribute.getColumn().getExtName(prefix));
		_whereClause.append(' ');

		// Only the nested FROM and WHERE clauses are used; the nested order columns are not
		// written.
		subSelectBuilder.appendFromClause(_whereClause);

		final String condition = subSelectBuilder.getWhereClause();
		if(!condition.isEmpty()) _whereClause.append(condition);
		_whereClause.append(") ");

		// Nested values are added right after the outer values collected so far, matching where
		// their placeholders were spliced in.
		_values.addAll(subSelectBuilder.getValues());
	}

	public void visit(In constraint) throws ORException {
		// The value must be Iterable; for example [1, 2, 3] gives "col IN (?,?,?) " with three
		// bind values, and an empty iterable writes no text and no values.
		Iterator<?> it = ((Iterable<?>) getConstraintValue(constraint)).iterator();
		if(it.hasNext()) {
			Column column = getColumn(constraint.getAttributeName(), getEntityType());

			append(column, _whereClause);
			_whereClause.append(" IN (?");

			_values.add(it.next());
			while(it.hasNext()) {
				_values.add(it.next());
				_whereClause.append(",?");
			}

			_whereClause.append(") ");
		}
	}

	private void _visit(final Compare constraint, String operation) throws ORException {
		String attributeName = constraint.getAttributeName();
		final EntityTypeImpl entityType = getEntityType();
		// The column is resolved, and any joins registered, before the null check, so a constraint
		// with a null value still adds its joins.
		Column column = getColumn(attributeName, entityType);
		final Object value = getConstraintValue(constraint);

		// A null value can come only from a literal, since a missing parameter throws; it writes
		// no text for this constraint.
		if(value != null) {
			append(column, _whereClause);
			_whereClause.append(operation);
			_whereClause.append("? ");

			if(constraint instanceof Like) {
				// LIKE values are bound as strings and padded with wildcards by getCompareValue.
				_values.add(getCompareValue(column.getTypeCode(), String.valueOf(value)));
			}
			else {
				// Other values are converted to the Java class mapped from the column type; XML
				// and JSON columns are bound as plain strings.
				Class<?> clazz = Conversion.mapTypeCodeToJavaClass(column.getTypeCode());
				if(clazz == XMLValue.class || clazz == JsonValue.class) {
					clazz = String.class;
				}
				_values.add(Conversion.convert(value, clazz, entityType.getName(), attributeName));
			}
		}
	}

	private Object getConstraintValue(Compare constraint) {
		Object value;

		Parameter parameter = constraint.getParameter();
		// A parameter takes precedence over a literal value; an unset parameter raises
		// MissingParameterException, while a null literal is returned as null.
		if(parameter != null) {
			value = _select.getParameterValue(parameter.getIdentifier());
			if(value == null) {
				throw new MissingParameterException(parameter.getIdentifier());
			}
		}
		else {
			value = constraint.getValue();
		}

		return value;
	}

	/**
	 * Looks up the root entity type on every call; an unknown name throws QueryException.
	 */
	private EntityTypeImpl getEntityType() {
		String entityTypeName = _select.getEntityTypeName();
		EntityTypeImpl entityType = _schema.getEntityType(entityTypeName);
		if(entityType == null) {
			throw new QueryException("invalid entity type name '" + entityTypeName + '\'');
		}
		return entityType;
	}

	private String getCompareValue(Column.TypeCode typeCode, String value) {
		// Trace: "abc" has no '%' or '?' and becomes "%abc%"; "ab%" is kept as given except for
		// XML columns, where it becomes "%ab%"; null or empty becomes "%".
		if(value != null && !value.isEmpty()) {
			if(value.indexOf('%') == -1 && value.indexOf('?') == -1) {
				return '%' + value + '%';
			}
			else {
				if(typeCode == Column.TypeCode.TYPE_XML) {
					if(value.charAt(0) != '%') {
						value = '%' + value;
					}
					// The length check keeps a lone "%" from gaining a second wildcard.
					if(value.length() > 1 && value.charAt(value.length() - 1) != '%') {
						value = value + '%';
					}
				}
				return value;
			}
		}
		else {
			return "%";
		}
	}

	private void _visit(ComposedConstraint constraint,
						String keyWord) throws ORException {
		Iterator<Constraint> iterator = constraint.getConstraints().iterator();

		Constraint first = null;
		Constraint sub = null;

		// Joins met before the first real child are visited at once; they only register FROM joins
		// and write no WHERE text.
		while(iterator.hasNext()) {
			Constraint element = iterator.next();
			if(element instanceof Join) {
				element.accept(this);
				continue;
			}
			if(element.isEmpty()) {
				continue;
			}
			first = element;
			break;
		}

		if(first == null) return;

		while(iterator.hasNext()) {
			Constraint element = iterator.next();
			if(element instanceof Join) {
				element.accept(this);
				continue;
			}
			if(element.isEmpty()) {
				continue;
			}
			sub = element;

			// The opening parenthesis and the first child are deferred until a second real child
			// exists, so a lone child is written without parentheses.
			if(first != null) {
				_whereClause.append('(');
				first.accept(this);
				first = null;
			}
			_whereClause.append(keyWord);
			sub.accept(this);
		}

		// Example with AND and children A, B: the text is "(" A "AND " B ") "; with only A it is
		// just A.
		if(first != null) {
			first.accept(this);
		}
		else {
			_whereClause.append(") ");
		}
	}


	private AbstractJoin createJoin(EntityAttribute attribute, boolean constraint, String alias) {
		AbstractJoin result;
		Table childTable;
		ForeignKey foreignKey = attribute.getForeignKey();

		Table targetTable = attribute.getTargetType().getTable();
		// When the start point owns the key (a main attribute, or one whose opposed attribute is a
		// list), the owner's table is the child table and the join is passed through mix();
		// otherwise the target table is the child.
		boolean startpointIsOwner = ((attribute.isMainAttribute()) || (attribute.getOpposedAttribute() instanceof ListAttribute));
		if(startpointIsOwner) {
			childTable = attribute.getOwner().getTable();
		}
		else {
			childTable = targetTable;
		}

		// Constraint paths use inner joins; order paths, where constraint is false, use right
		// outer joins.
		if(constraint) {
			result = createInnerJoin(childTable, foreignKey);
		}
		else {
			result = createRightOuterJoin(childTable, foreignKey);
		}
		if(startpointIsOwner) {
			result = result.mix();
		}
		// The alias comes from a '#' suffix in the path or from the chain's head join, and is
		// later appended to the cloned column's table alias.
		result.setRightTableAlias(alias);
		return result;
	}


	private AbstractJoin createJoin(EntityType source, ListAttribute attribute, String alias) {
		Table childTable;
		ForeignKey foreignKey = attribute.getForeignKey();
		childTable = attribute.getTargetType().getTable();

		AbstractJoin result = createInnerJoin(childTable, foreignKey);
		// mix() is applied only when the join's left table is not the source table.
		if(!result.getLeftTableName().equals(source.getTable().getName())) {
			result = result.mix();
		}
		result.setRightTableAlias(alias);
		return result;
	}

	/**
	 * Builds two linked inner joins through the relation table, source to relation and then
	 * relation to target, with the second attached as the first one's child; a failed direction
	 * check throws IllegalStateException.
	 */
	private AbstractJoin createJoin(EntityType source, AggregateAttribute attribute, String alias) {
		Table relationTable = attribute.getRelationTable();
		EntityType target = attribute.getTargetType();

		ForeignKey fkToTarget = relationTable.getForeignKeyToTable(attribute, true);
		ForeignKey fkToSource = relationTable.getForeignKeyToTable(attribute, false);

		AbstractJoin joinFromSource = createInnerJoin(relationTable, fkToSource);
		joinFromSource.setRightTableAlias(alias);
		if(!joinFromSource.getLeftTableName().equals(source.getTable().getName())) {
			throw new IllegalStateException(source + " - " + attribute);
		}

		AbstractJoin joinToTarget = createInnerJoin(relationTable, fkToTarget).mix();
		joinToTarget.setRightTableAlias(alias);
		if(!joinToTarget.getRightTableName().equals(target.getTable().getName())) {
			throw new IllegalStateException(source + " - " + attribute);
		}

		joinFromSource.setChild(joinToTarget);

		AbstractJoin returnValue = joinFromSource;
		// After the checks above, this condition holds only when the target and source tables
		// share a name; only the LEGACY schema version then passes the outer join through mix().
		switch(_schema.getFSSchemaVersion()) {
			case LEGACY:
				if(joinToTarget.getRightTableName().equals(joinFromSource.getLeftTableName())) {
					returnValue = joinFromSource.mix();
				}
				break;
			default:
				break;
		}

		return returnValue;
	}

	private Column getColumn(String attributeName, EntityType entityType) throws ORException {
		// Null names or types fail at once with a message; the to-many null return is not reached
		// here because this overload passes constraint=true.
		Objects.requireNonNull(attributeName, "Attribute name of entity type '" + entityType + "' is null!");
		Objects.requireNonNull(entityType, "Entity type of attribute '" + attributeName + "' is null!");

		return Objects.requireNonNull(getColumn(attributeName, "", entityType, null, true), "Column for '" + attributeName + '[' + entityType + "]' is null!");
	}

	private Column getColumn(String attributeName, String chain,
							 EntityType entityType, AbstractJoin join, boolean constraint) throws ORException {
		// Resolves one path segment per call; for "order.customer#2.name" it handles "order", then
		// "customer" with alias "2", and then looks up "name" on the final type.
		int index = attributeName.indexOf('.');

		if(index > -1) {
			String s = attributeName.substring(0, index);
			chain += '.' + s;

			String firstAttributeName;
			String rightSuffix;

			int idx = s.indexOf('#');
			if(idx > -1) {
				firstAttributeName = s.substring(0, idx);
				rightSuffix = s.substring(idx + 1, s.length());
				// An alias suffix starting with '_' is rejected.
				if(rightSuffix.startsWith("_")) {
					throw new IllegalArgumentException("invalid query format, attribute '" + attributeName + "' not supported (illegal character '_' at position " + idx + ')');
				}
			}
			else {
				firstAttributeName = s;
				// Without '#', the segment takes the alias of the chain's head join, or "" for the
				// first segment.
				rightSuffix = (join != null ? join.getRightTableAlias() : "");
			}

			final Attribute<?> firstAttribute = entityType.getAttribute(firstAttributeName);

			if(firstAttribute instanceof ComposedAttribute) {
				final AbstractJoin childJoin;
				if(firstAttribute instanceof EntityAttribute) {
					childJoin = createJoin((EntityAttribute) firstAttribute, constraint, rightSuffix);
				}
				else if(firstAttribute instanceof ListAttribute) {
					// For order paths a to-many list ends resolution with null, so that ordering
					// is dropped.
					if(!constraint && ((ListAttribute) firstAttribute).isToMany()) {
						return null;
					}
					childJoin = createJoin(entityType, (ListAttribute) firstAttribute, rightSuffix);
				}
				else if(firstAttribute instanceof AggregateAttribute) {
					if(!constraint && ((AggregateAttribute) firstAttribute).isToMany()) {
						return null;
					}
					childJoin = createJoin(entityType, (AggregateAttribute) firstAttribute, rightSuffix);
				}
				else {
					// Other composed attribute kinds add no join, but resolution still continues
					// on their target type.
					childJoin = null;
				}

				// The first join becomes the chain head; later ones are attached to the current
				// last child, so the chain follows the path order.
				if(join == null) {
					join = childJoin;
				}
				else if(childJoin != null) {
					getLastChild(join).setChild(childJoin);
				}

				return getColumn(attributeName.substring(index + 1), chain,
								 ((ComposedAttribute) firstAttribute).getTargetType(), join, constraint);
			}

			// A dotted segment that is absent or not composed is a schema error.
			throw new SchemaException("The entity type " + entityType.getName() + " doesn't have an attribute named " + attributeName);
		}
		else {
			Column column;

			Attribute<?> attribute = entityType.getAttribute(attributeName);
			if(attribute != null) {
				if(attribute instanceof SimpleAttribute) {
					SimpleAttribute<?> simpleAttribute = (SimpleAttribute<?>) attribute;
					column = simpleAttribute.getColumn();
				}
				else {
					throw new SchemaException("Attribute " + attributeName + " of entity type " + entityType.getName() + " isn't simple");
				}
			}
			else {
				// A name that is not an attribute falls back to a table column of that name.
				final Table table = entityType.getTable();
				column = table.getColumn(attributeName);
				if(column == null) {
					throw new SchemaException("Attribute " + attributeName + " not found in entity type " + entityType.getName());
				}
			}

			// Clone column, if a join is necessary
			if(join != null) {
				// The chain is registered only here, at the end of a successful path, so a path
				// that fails or returns null adds no join.
				addTopLevelJoin(join);
				AbstractJoin lastJoin = getLastChild(join);
				String aliasName = lastJoin.getRightTableAlias();

				// With an alias the column is cloned and the alias appended to its table alias, so
				// the schema's own column object keeps its alias.
				if(!aliasName.isEmpty()) {
					ColumnImpl clone = (ColumnImpl) column.clone();
					clone.setTableAlias(clone.getTableAlias() + aliasName);
					return clone;
				}
			}

			return column;
		}
	}


	/**
	 * Follows child links to the end of the chain.
	 */
	private AbstractJoin getLastChild(AbstractJoin join) {
		while(true) {
			AbstractJoin child = join.getChild();
			if(child == null) return join;
			else join = child;
		}
	}


	private InnerJoin createInnerJoin(Table childTable, ForeignKey foreignKey) throws ORException {
		// Built from the foreign key's parent table name and the given child table name, joined on
		// parent columns to child columns.
		InnerJoin join = new InnerJoin(foreignKey.getParentTable().getName(), childTable.getName());
		join.addColumns(foreignKey.getParentColumns(), foreignKey.getChildColumns());
		return join;
	}

	private AbstractJoin createRightOuterJoin(Table childTable, ForeignKey foreignKey) throws ORException {
		AbstractJoin join = new RightOuterJoin(foreignKey.getParentTable().getName(), childTable.getName());
		join.addColumns(foreignKey.getParentColumns(), foreignKey.getChildColumns());
		return join;
	}

	private void addTopLevelJoin(AbstractJoin join) throws QueryException {
		// Created lazily on the root table; its non-null state is what makes appendFromClause
		// render joins instead of the plain table.
		if(_composedJoin == null) {
			EntityType entityType = getEntityType();
			_composedJoin = new ComposedJoin(entityType.getTable().getName());
		}

		_composedJoin.addJoin(join);
	}

	private void append(Column column, StringBuilder buffer) {
		// Columns are rendered through OrUtil with this builder's sub-select prefix, so nested
		// builders produce prefixed names.
		OrUtil.append(buffer, column, _subSelectPrefix, "");
	}
}
