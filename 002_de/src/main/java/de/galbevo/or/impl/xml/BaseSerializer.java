package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.XMLSchemaException;
import de.galbevo.or.impl.ORLogging;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Factory helper class.  Supplies a variety of common methods to the
 * serializers of this package.
 */
class BaseSerializer extends ORLogging implements XMLConstants
{
	private static final String RELEASE_PREFIX1 = "REL_";
	private static final String RELEASE_PREFIX2 = "REL ";

	/**
	 * Matches names starting with "REL_" or "REL " in any case, e.g. "rel_order" counts.
	 */
	protected boolean isDeprecated(String name)
	{
		return name.toUpperCase(Locale.ENGLISH).startsWith(RELEASE_PREFIX1) ||
				name.toUpperCase(Locale.ENGLISH).startsWith(RELEASE_PREFIX2);
	}

	protected String toString(final List<Column> columns)
	{
		final StringBuffer buffer = new StringBuffer(256);

		for (final Column column : columns)
		{
			if (buffer.length() > 0)
			{
				buffer.append(", ");
			}

			buffer.append(column.getName());
		}

		return buffer.toString();
	}

	/**
	 * Reads "0" as false and "1" as true; a missing attribute or any other value, such as "true",
	 * yields defaultValue.
	 */
	protected boolean getBoolean(final Element element, final String name, final boolean defaultValue)
	{
		if (element.hasAttribute(name))
		{
			final String value = element.getAttribute(name);

			if ("0".equals(value))
			{
				return false;
			}
			else if ("1".equals(value))
			{
				return true;
			}
			else
			{
				return defaultValue;
			}
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Find the Column object of a name, possibly stored as an
	 * entity type's attribute.
	 *
	 * @param entityType The entity type, if this column is part of one.
	 * @param table     Table in which to search for this column's name.
	 * @param columnName      Name of the column with which to search.
	 * @return The Column object matching the supplied column name.
	 * @throws de.galbevo.or.SchemaException If no matching column is found.
	 */
	protected Column getColumn(final EntityType entityType, final Table table, final String columnName)
			throws SchemaException
	{
		Column result = null;

		// An entity attribute name is preferred; only when the entity type lacks it, or none is
		// given, is the name read as a column of the table.
		if (entityType != null && entityType.containsAttribute(columnName))
		{
			Attribute attr = entityType.getAttribute(columnName);

			if (attr == null)
			{
				throw new XMLSchemaException("The entity type " + entityType.getName() + " doesn't have the attribute " + columnName);
			}

			// A composed attribute of that name yields no column and so ends in the invalid-name
			// exception.
			if (attr instanceof SimpleAttribute)
			{
				result = ((SimpleAttribute) attr).getColumn();
			}
		}
		else
		{
			result = table.getColumn(columnName);
		}

		if (result == null)
		{
			throw new XMLSchemaException("invalid attribute name '" + columnName + "' " +
                                             (entityType != null ? entityType.getName() : table.getName()));
		}

		return result;
	}

	/**
	 * Find the Table object of a name, possibly stored as an
	 * entity type's name.
	 *
	 * @param storeName     Schema in which to search.
	 * @param entityTypeName    Name of the entity type by which the table will be found.  If no entity
	 *                          type was specified in the xpath, the table's name will be supplied instead.
	 * @return The Table object of a name, possibly stored as an entity type's name.
	 * @throws de.galbevo.or.SchemaException If a table with a matching name is not found.
	 */
	protected Table getTable(final Schema storeName, final String entityTypeName)
			throws SchemaException
	{
		Table table = null;
		EntityType entityType = storeName.getEntityType(entityTypeName);

		// An entity type name wins over a table with the same name.
		if (entityType != null)
		{
			table = entityType.getTable();
		}
		else
		{
			table = storeName.getTable(entityTypeName);
		}

		if (table == null)
		{
			throw new XMLSchemaException("invalid entity type name '" + entityTypeName + "' " + storeName.getName());
		}

		return table;
	}

	/**
	 * Create a new xs:element and its sub-attributes.
	 */
	protected void createElement(final Element root, final SimpleAttribute simpleAttribute, final Column column)
	{
		final Document doc = root.getOwnerDocument();
		final Element child = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:element");

		if (simpleAttribute != null)
		{
			child.setAttribute("name", simpleAttribute.getName());

			if (!simpleAttribute.isRequired())
			{
				child.setAttribute("nullable", "1");
			}

			final Class type = simpleAttribute.getType();
			if (type != null)
			{
				child.setAttribute("javaType", type.getName());
			}

			if (simpleAttribute.getSize() > 0)
			{
				child.setAttribute("length", String.valueOf(simpleAttribute.getSize()));
			}

			if (simpleAttribute.isReadOnly())
			{
				child.setAttribute("readonly", "1");
			}

			if (!simpleAttribute.isVisible())
			{
				child.setAttribute("hidden", "1");
			}
		}
		else
		{
			// Columns without a mapped attribute are written under their database name and marked
			// invisible.
			child.setAttribute("name", column.getName());

			if (!column.isRequired())
			{
				child.setAttribute("nullable", "1");
			}

			child.setAttribute("visible", "0");
			if (column.getSize() > 0)
			{
				child.setAttribute("length", String.valueOf(column.getSize()));
			}
		}

		if (column != null)
		{
			child.setAttribute("dbName", column.getName());

			// Unknown type codes are left out, so no "type" attribute appears.
			if (column.getTypeCode() != Column.TypeCode.TYPE_UNKNOWN)
			{
				child.setAttribute("type", Conversion.mapTypeCodeToXMLType(column.getTypeCode()));
			}
		}

		root.appendChild(child);
	}
}
