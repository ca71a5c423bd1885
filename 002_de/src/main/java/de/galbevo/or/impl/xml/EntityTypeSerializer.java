package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.AttributeComparator;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.EntityTypeComparator;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Factory helper class.  Supplies all of the properties for parsing attribute information from the schema.
 */
public class EntityTypeSerializer extends AbstractEntityTypeSerializer
{
	private final IPrimaryKeySerializer _primaryKeySerializer;
	private final IForeignKeySerializer _foreignKeySerializer;

	/**
	 * Constructor for the serializer.
	 *
	 * @param primaryKeySerializer Serializer for reading/writing the primary key constraints during
	 *                             schema reading and writing.
	 * @param foreignKeySerializer Serializer for reading/writing the foreign key constraints during
	 *                             schema reading and writing.
	 */
	EntityTypeSerializer(final IPrimaryKeySerializer primaryKeySerializer,
	                     final IForeignKeySerializer foreignKeySerializer)
	{
		_primaryKeySerializer = primaryKeySerializer;
		_foreignKeySerializer = foreignKeySerializer;
	}

	@Override
	protected String getXMLEntityTypeName()
	{
		return "name";
	}

	@Override
	protected String getXMLTableName()
	{
		return "dbName";
	}

	@Override
	protected String getXMLAttributeName()
	{
		return "name";
	}

	@Override
	protected String getXMLColumnName()
	{
		return "dbName";
	}

	@Override
	protected Class getClassForName(final String className) throws ClassNotFoundException
	{
		return Class.forName(className);
	}

	@Override
	protected boolean isDeprecated()
	{
		return false;
	}

	@Override
	public void initContext(final Element root, final SerializerContext context)
	{
	}

	@Override
	public void write(final Element root, final Schema schema, final SerializerContext context)
			throws SchemaException
	{
		final List<EntityType> entityTypes = new ArrayList<EntityType>(schema.getEntityTypes());
		final List<Table> tables = new ArrayList<Table>(schema.getTables());

		Collections.sort(entityTypes, new EntityTypeComparator());

		for (final EntityType entityType : entityTypes)
		{
			final Table table = entityType.getTable();
			createElement(root, entityType, table, context);

			// Marks the entity's table so the second loop does not write it again as a bare table.
			context.add(table);
		}

		// Tables without an entity type are written afterward in schema order, unsorted.
		for (final Table table : tables)
		{
			if (!context.isProcessed(table))
			{
				createElement(root, null, table, context);
			}
		}
	}

	/**
	 * Create a new xs:complexType out of either an entity type or table (some tables
	 * have no mapped entity type).
	 *
	 * @param root        Parent element.
	 * @param entityType  Entity type object, if coming from an entity type.
	 * @param table       Table object or the entity type or discovered table.
	 * @param context     Serialization context.
	 * @throws SchemaException If a table/attribute schema is missing.
	 */
	private void createElement(final Element root,
	                           final EntityType entityType,
	                           final Table table,
	                           final SerializerContext context)
			throws SchemaException
	{
		final Document document = root.getOwnerDocument();
		final Element child = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:complexType");
		if (entityType != null)
		{
			child.setAttribute("name", entityType.getName());
		}
		else
		{
			child.setAttribute("name", table.getSymbolicName());
			child.setAttribute("visible", "0");
		}

		List<Column> columns;

		if (table != null)
		{
			child.setAttribute("dbName", table.getName());

			if (table.isReadOnly())
			{
				child.setAttribute("readonly", "1");
			}

			columns = table.getColumns();
		}
		else
		{
			columns = Collections.emptyList();
		}

		root.appendChild(child);

		final Element seq = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:sequence");
		child.appendChild(seq);

		if (entityType != null)
		{
			final List<Attribute> attributes = new ArrayList<Attribute>(entityType.getAttributes());

			Collections.sort(attributes, new AttributeComparator());

			for (final Attribute attribute : attributes)
			{
				if (attribute instanceof SimpleAttribute)
				{
					final Column column = ((SimpleAttribute) attribute).getColumn();
					createElement(seq, (SimpleAttribute) attribute, column);
					// Removing mapped columns leaves only unmapped ones for the loop below; this
					// mutates the list table.getColumns() returns.
					columns.remove(column);
				}
			}
		}

		for (final Column column : columns)
		{
			createElement(seq, null, column);
		}

		// Key elements are appended to root after the complexType, not inside it; foreign keys are
		// written only for entity types.
		_primaryKeySerializer.write(root, entityType, table);

		if (entityType != null)
		{
			_foreignKeySerializer.write(root, entityType, context);
		}
	}
}
