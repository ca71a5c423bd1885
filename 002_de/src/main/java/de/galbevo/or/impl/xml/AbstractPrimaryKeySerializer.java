/*
 * Reads one primary-key element of an XML schema, flags the named columns as key columns and then
 * has the table update its primary key, setting auto-increment and the DB name on the result. An
 * "entity/attribute" selector xpath gives a single-column key; a bare name takes its columns from
 * the attribute child elements. Every SchemaException raised while reading is caught and logged at
 * debug level only, so a faulty key definition leaves that table without the update and the schema
 * read carries on.
 */
package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.XMLSchemaException;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Factory helper class for reading primary key information from the schema.
 */
abstract class AbstractPrimaryKeySerializer extends BaseSerializer implements IPrimaryKeySerializer
{
	protected abstract String getXMLName();
	protected abstract String getXMLDBName();
	protected abstract String getXMLAttribute();
	protected abstract EntityType getEntityType(final Schema schema, final String name);
	protected abstract boolean isDeprecated();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(final Element keyElement, final Schema schema, final SerializerContext context)
			throws SchemaException
	{
		Table table = null;

		try
		{
			final String dbName = keyElement.getAttribute(getXMLDBName());
			final String name = keyElement.getAttribute(getXMLName());

			// Deprecated keys are only skipped when the subclass enables deprecated handling.
			if (isDeprecated() && isDeprecated(name))
			{
				return;
			}

			boolean autoIncrement = getBoolean(keyElement, "autoIncrement", false);

	        // Deprecated definitions never auto-increment in a temporal schema.
	        if (isDeprecated() && schema.isTemporal())
	        {
	            autoIncrement = false;
	        }

			EntityType entityType;
			NodeList nodes = keyElement.getElementsByTagName("xs:selector");

			// Only the first selector is used; item(0) is null when there is none.
			final Element keySelectorElem = (Element) nodes.item(0);
			if (keySelectorElem == null)
			{
				throw new XMLSchemaException("key " + name + ": no selector defined");
			}

			final String xpath = keySelectorElem.getAttribute("xpath");

			if (isTraceEnabled())
			{
				trace("Key " + name + ", xpath = '" + xpath + '\'');
			}

			final int delim = xpath.indexOf('/');
			if (delim != -1)
			{
				entityType = getEntityType(schema, xpath.substring(0, delim));
				// getTable throws when neither an entity type nor a table has this name;
				// entityType may still be null, and getColumn then searches the table directly.
				table = getTable(schema, xpath.substring(0, delim));

				String attributeName = xpath.substring(delim + 1);
				if (isDeprecated() && entityType != null)
				{
					attributeName = context.getNewAttributeName(entityType.getName(), attributeName);
				}

				final Column column = getColumn(entityType, table, attributeName);
				column.setKey(true);

				if (isTraceEnabled())
				{
					trace("found key '" + name + "' on entity type '" + (entityType != null ? entityType.getName() : table.getName()) +
							"', attribute " + attributeName + ", autoincrement " + autoIncrement);
				}
			}
			else
			{
				entityType = getEntityType(schema, xpath);
				table = getTable(schema, xpath);

				nodes = keyElement.getElementsByTagName(getXMLAttribute());

				if (nodes.getLength() == 0)
				{
					throw new XMLSchemaException("key " + name + ": no attribute elements defined");
				}

				final List<Column> columns = new ArrayList<Column>(nodes.getLength());

				// A compound key cannot auto-increment. Example: two attribute elements with
				// autoIncrement="1" end with false.
				if (nodes.getLength() > 1 && autoIncrement)
				{
					autoIncrement = false;
				}

				for (int i = 0; i < nodes.getLength(); i++)
				{
					final Element keyAttElem = (Element) nodes.item(i);

					String attributeName = keyAttElem.getAttribute("xpath");
					if (isDeprecated() && entityType != null)
					{
						attributeName = context.getNewAttributeName(entityType.getName(), attributeName);
					}
					final Column myColumn = getColumn(entityType, table, attributeName);
					myColumn.setKey(true);

					columns.add(myColumn);
				}

				if (isTraceEnabled())
				{
					trace("found key '" + name + "' on entity type '" + (entityType != null ? entityType.getName() : table.getName()) +
							"', columns " + toString(columns) + ", autoincrement " + autoIncrement);
				}
			}

			// Runs after every column has been flagged. The key is then read back from the table,
			// so the flags below land on whatever updatePrimaryKey produced.
			table.updatePrimaryKey(name, entityType);

			final PrimaryKey primaryKey = table.getPrimaryKey();
			primaryKey.setAutoIncrement(autoIncrement);
			primaryKey.setDBName(dbName);
		}
		catch (SchemaException e)
		{
			debug(e.getMessage());
		}
	}
}
