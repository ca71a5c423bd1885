/*
 * Reads one foreign-key element of an XML schema and registers the resulting key on its relation
 * table, building the entity attributes that express the relationship along the way. read resolves
 * the referenced entity type, then reads the single xs:selector xpath. An "entity/attribute" xpath
 * gives one column. A bare entity or table name gives one column per attribute child element. The
 * columns are passed to createFK, which builds the ForeignKeyImpl, chooses its attribute name,
 * creates one-to-one, one-to-many or many-to-many attributes from the cardinality and the
 * tfield/field attributes, and pairs the key columns with the referenced primary key. Many-to-many
 * sides are matched through the SerializerContext keyed by relation table, so the second element
 * read for a join table links to the first. Subclasses supply the XML attribute names, the entity
 * type lookups and the deprecated switch.
 */
package de.galbevo.or.impl.xml;

import de.galbevo.common.base.Logging;
import de.galbevo.or.SchemaException;
import de.galbevo.or.XMLSchemaException;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.FKAttribute;
import de.galbevo.or.impl.schema.ForeignKeyImpl;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Factory helper class for reading the foreign key information from the schema.
 */
abstract class AbstractForeignKeySerializer extends BaseSerializer implements IForeignKeySerializer
{
	protected abstract EntityType getReferEntityType(Schema schema, String name);
	protected abstract EntityType getEntityType(Schema schema, String name);
	protected abstract EntityType getSourceEntityType(Schema schema, Element element, SerializerContext context);
	protected abstract String getXMLName();
	protected abstract String getXMLDBName();
	protected abstract String getXMLAttribute();
	/**
	 * When true, names starting with "REL_" or "REL " in any case are skipped, and attribute names
	 * of a known entity type are remapped through the context before lookup.
	 */
	protected abstract boolean isDeprecated();

	/**
	 * Creates a ONE2MANY attribute on entityType pointing at targetType. createFK calls it on the
	 * referenced (parent) type, so the list sits on the parent side. The two instanceof checks are
	 * independent: the key goes on the opposed attribute of a ListAttribute and on the result
	 * itself if it is an FKAttribute, and neither is set for other attribute classes.
	 */
	protected ComposedAttribute createListAttribute(final EntityType entityType,
	                                                final String attributeName,
	                                                final String opposedName,
	                                                final EntityType targetType,
	                                                final ForeignKeyImpl foreignKey,
	                                                final boolean aggregateByValue)
			throws SchemaException
	{
		final ComposedAttribute result = entityType.createComposedAttribute(attributeName, targetType, ComposedAttribute.Relation.ONE2MANY, opposedName);
		result.setAggregateByValue(aggregateByValue);

		if (result instanceof ListAttribute)
		{
			final ListAttribute listAttribute = (ListAttribute) result;

			if (listAttribute.getOpposedAttribute() != null)
			{
				listAttribute.getOpposedAttribute().setForeignKey(foreignKey);
			}
		}
		if (result instanceof FKAttribute)
		{
			((FKAttribute) result).setForeignKey(foreignKey);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(final Element foreignKeyElement, final Schema schema, final SerializerContext context)
			throws SchemaException
	{
		final String referName = foreignKeyElement.getAttribute("refer");

		// Skipped when either the key's own name or its refer value is deprecated; only applies
		// when the subclass enables deprecated handling.
		if (isDeprecated() && (isDeprecated(foreignKeyElement.getAttribute(getXMLName())) || isDeprecated(referName)))
		{
			return;
		}

		final EntityType referEntityType = getReferEntityType(schema, referName);
		// An unknown referenced type is logged and ignored rather than failing the schema read.
		if (referEntityType == null)
		{
			Logging.logInfo("skipping foreign key definition for unknown entity type '" + referName + '\'',
			                AbstractForeignKeySerializer.class);
			return;
		}

		final String name = foreignKeyElement.getAttribute(getXMLName());
		NodeList nodes = foreignKeyElement.getElementsByTagName("xs:selector");

		// Exactly one selector is required; zero or several both fail.
		if (nodes.getLength() != 1)
		{
			throw new XMLSchemaException("schema failure: " + foreignKeyElement.getTagName() + " '" + name + "' has no or more than one selector");
		}

		final Element selector = (Element) nodes.item(0);
		final String xpath = selector.getAttribute("xpath");
		// Example: "Order/customerId" gives delim 5, entity name "Order" and attribute
		// "customerId" as a single column; "Order" gives -1 and takes its columns from the
		// attribute child elements.
		final int delim = xpath.indexOf('/');

		EntityType entityType = null;
		Table relationTable;
		final ForeignKeyImpl foreignKey;
		if (delim > -1)
		{
			final String entityTypeName = xpath.substring(0, delim);

			// This branch uses the schema lookup directly, not the getEntityType hook, and falls
			// back to a table of the same name.
			entityType = schema.getEntityType(entityTypeName);
			if (entityType != null)
			{
				relationTable = entityType.getTable();
			}
			else
			{
				relationTable = schema.getTable(entityTypeName);
			}

			String attributeName = xpath.substring(delim + 1);
			if (isDeprecated() && entityType != null)
			{
				attributeName = context.getNewAttributeName(entityType.getName(), attributeName);
			}
			final Column childColumn = getColumn(entityType, relationTable, attributeName);
			// A single-element list, so createFK's size check passes only against a one-column
			// primary key in a non-temporal schema.
			final List<Column> columns = new ArrayList<Column>(3);
			columns.add(childColumn);
			foreignKey = createFK(schema, referEntityType, entityType, relationTable, columns,
			                      foreignKeyElement, context);
		}
		else
		{
			// Unlike the slash branch, an unresolved table here ends the read silently.
			entityType = getEntityType(schema, xpath);

			if (entityType != null)
			{
				relationTable = entityType.getTable();
			}
			else
			{
				relationTable = schema.getTable(xpath);
			}
			if (relationTable == null)
			{
				return;
			}

			nodes = foreignKeyElement.getElementsByTagName(getXMLAttribute());

			final int length = nodes.getLength();

			if (length == 0)
			{
				throw new XMLSchemaException("schema failure: " + foreignKeyElement.getTagName() + " '" + name + "' has no attribute");
			}

			final List<Column> columns = new ArrayList<Column>(nodes.getLength());
			// Document order of the attribute elements becomes column order, which createFK pairs
			// by index with the primary key columns.
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element keyAttElem = (Element) nodes.item(i);
				String attributeName = keyAttElem.getAttribute("xpath");
				if (isDeprecated() && entityType != null)
				{
					attributeName = context.getNewAttributeName(entityType.getName(), attributeName);
				}

				final Column column = getColumn(entityType, relationTable, attributeName);
				columns.add(column);
			}
			foreignKey = createFK(schema, referEntityType, entityType, relationTable, columns,
			                      foreignKeyElement, context);
		}

		// Added only after createFK returns, so createFK's fallback naming sees only the keys read
		// earlier for this table, not this one.
		relationTable.add(foreignKey);
	}

	/**
	 * entityType is null when the selector named a plain table; in the non-1:1 case it is then
	 * replaced by the subclass's source entity type, which turns the relation into many-to-many.
	 */
	private ForeignKeyImpl createFK(final Schema schema,
	                                final EntityType referEntityType,
	                                EntityType entityType,
	                                final Table relationTable,
	                                final List<Column> columns,
	                                final Element foreignKeyElement,
	                                final SerializerContext context)
			throws SchemaException
	{
		final String name = foreignKeyElement.getAttribute(getXMLName());
		final String dbName = foreignKeyElement.getAttribute(getXMLDBName());

		if (isTraceEnabled())
		{
			trace("FK Name: " + name + ", db name: " + dbName);
		}

		final Table referTable = referEntityType.getTable();
		final PrimaryKey primaryKey = referTable.getPrimaryKey();
		if (primaryKey == null)
		{
			final String nameForMsg = entityType != null ? entityType.getTable().getName() : "???";
			throw new XMLSchemaException("The primary key of referenced table '" + referTable.getName() +
					"' from foreign key '" + nameForMsg + '.' + name + "' is not defined");
		}
		final List<Column> primaryKeyColumns = primaryKey.getColumns();
		if (primaryKeyColumns == null)
		{
			final String nameForMsg = entityType != null ? entityType.getTable().getName() : "???";
			throw new XMLSchemaException("The primary key of referenced table '" + referTable.getName() +
					"' from foreign key '" + nameForMsg + '.' + name + "' is not defined");
		}

		// Reduces to "temporal, or equal column counts". Example: a non-temporal schema with a
		// two-column primary key and one foreign-key column throws here.
		if (!(schema.isTemporal() || (!schema.isTemporal() && primaryKeyColumns.size() == columns.size())))
		{
			final int size = primaryKeyColumns.size();
			throw new XMLSchemaException("The size (" + size + ") of the columns in the primary key " +
					primaryKey.getName() + " is not equals to the size (" + columns.size() +
					") of the defined columns in the foreign key " + name);
		}

		boolean cascadingDelete;
		String tFieldName;
		String fieldName;

		// hasAttribute separates an absent tfield or field (null) from one given with an empty
		// value.
		if (foreignKeyElement.hasAttribute("tfield"))
		{
			tFieldName = foreignKeyElement.getAttribute("tfield");
		}
		else
		{
			tFieldName = null;
		}

		if (foreignKeyElement.hasAttribute("field"))
		{
			fieldName = foreignKeyElement.getAttribute("field");
		}
		else
		{
			fieldName = null;
		}

		if (isTraceEnabled())
		{
			final String nameForMsg = entityType != null ? entityType.getTable().getName() : "???";
			trace("found foreign key '" + name + "' defined on the entity type '" + nameForMsg + "', " +
					"column '" + toString(columns) + "', tfield '" + tFieldName + "', field '" + fieldName + '\'');
		}

		// Any cardinality other than exactly "1:1", including a missing one, is treated as many.
		final boolean oneToOne = "1:1".equals(foreignKeyElement.getAttribute("cardinality"));

		final ForeignKeyImpl foreignKey = new ForeignKeyImpl(name, dbName, oneToOne);

		// Naming order: tfield as given; else "<-" plus field (field "orders" gives "<-orders");
		// else "<-" plus the attribute name of the first key already on the relation table; with
		// none, the name stays unset.
		if (tFieldName != null)
		{
			foreignKey.setAttributeName(tFieldName);
		}
		else if (fieldName != null)
		{
			foreignKey.setAttributeName("<-" + fieldName);
		}
		else
		{
			final Iterator<ForeignKey> it = relationTable.getForeignKeys().iterator();
			if (it.hasNext())
			{
				final ForeignKey fk = it.next();
				foreignKey.setAttributeName("<-" + fk.getAttributeName());
			}
		}

		foreignKey.setParentTable(referTable);
		// getBoolean accepts only "0" and "1"; other values fall back to the defaults, false for
		// cascadingDelete and true for lazy.
		cascadingDelete = getBoolean(foreignKeyElement, "cascadingDelete", false);
		final boolean lazyLoad = getBoolean(foreignKeyElement, "lazy", true);

		// A one-to-one relation produces an attribute only when tfield is given; it is placed on
		// the child type, with field as the opposed name.
		if (oneToOne)
		{
			// create entity attribute
			if (tFieldName != null)
			{
				createEntityAttribute(entityType, tFieldName, referEntityType, foreignKey, fieldName, cascadingDelete);
			}
		}
		else
		{
			boolean oneToMany = entityType != null;

			if (!oneToMany)
			{
				entityType = getSourceEntityType(schema, foreignKeyElement, context);
			}

			if (tFieldName != null)
			{
				if (oneToMany)
				{
					// cascadingDelete is passed as aggregateByValue of the list attribute on the
					// parent type.
					createListAttribute(referEntityType, fieldName, tFieldName, entityType, foreignKey, cascadingDelete);
				}
				else
				{
					// Only this many-to-many path builds no list and attaches no foreign key to
					// the attribute; it records the relation table instead.
					final ComposedAttribute attr = createAggregateAttribute(entityType, tFieldName, fieldName,
					                                                        referEntityType, relationTable);

					// update opposedAttribute
					updateOpposedAttribute(context, relationTable, (AggregateAttribute) attr);
				}
			}
			else if (fieldName != null)
			{
				// Without tfield the list has no opposed name, and the lazy flag is applied only
				// in this case.
				final ComposedAttribute attr = createListAttribute(referEntityType, fieldName, tFieldName, entityType, foreignKey, cascadingDelete);
				attr.setLazyLoad(lazyLoad);
			}
		}

		// A temporal key maps only the referenced type's "fs_id" column to the first key column;
		// any further columns are not paired.
		if (schema.isTemporal())
		{
			final SimpleAttribute simpleAttribute = (SimpleAttribute) referEntityType.getAttribute("fs_id");

			if (simpleAttribute == null)
			{
				throw new XMLSchemaException("The referenced entity type '" + referEntityType.getName() + "' has no id attribute");
			}

			foreignKey.add(simpleAttribute.getColumn(), columns.get(0));
		}
		else
		{
			// Index pairing relies on the equal sizes enforced above for non-temporal schemas.
			for (int i = 0; i < primaryKeyColumns.size(); i++)
			{
				foreignKey.add(primaryKeyColumns.get(i), columns.get(i));
			}
		}

		return foreignKey;
	}

	private ComposedAttribute createEntityAttribute(final EntityType entityType,
	                                                final String attributeName,
	                                                final EntityType targetType,
	                                                final ForeignKeyImpl foreignKey,
	                                                final String opposedName,
	                                                final boolean aggregateByValue)
			throws SchemaException
	{
		// The key is set on both the new ONE2ONE attribute and, if present, its opposed attribute,
		// so both directions resolve through the same key.
		final EntityAttribute attr = (EntityAttribute) entityType.createComposedAttribute(attributeName, targetType,
		                                                                                 ComposedAttribute.Relation.ONE2ONE,
		                                                                                 opposedName);
		attr.setForeignKey(foreignKey);
		attr.setAggregateByValue(aggregateByValue);

		if (attr.getOpposedAttribute() != null)
		{
			attr.getOpposedAttribute().setForeignKey(foreignKey);
		}

		return attr;
	}

	private ComposedAttribute createAggregateAttribute(final EntityType entityType,
	                                                   final String attributeName,
	                                                   final String opposedName,
	                                                   final EntityType targetType,
	                                                   final Table relationTable)
			throws SchemaException
	{
		final AggregateAttribute attr = (AggregateAttribute) entityType.createComposedAttribute(attributeName, targetType,
		                                                                                       ComposedAttribute.Relation.MANY2MANY, opposedName);
		attr.setRelationTable(relationTable);

		return attr;
	}

	/**
	 * Pairs the two sides of a join table. The first call parks the attribute under relationTable;
	 * the second removes it and links both attributes to each other. A third element for the same
	 * table would be parked again.
	 */
	private void updateOpposedAttribute(final SerializerContext context, final Table relationTable, final AggregateAttribute attr)
	{
		// update opposedAttribute
		final AggregateAttribute opposedAttribute = context.removeAttribute(relationTable);

		if (opposedAttribute != null)
		{
			opposedAttribute.setOpposedAttribute(attr);
			attr.setOpposedAttribute(opposedAttribute);
		}
		else
		{
			context.add(relationTable, attr);
		}
	}
}
