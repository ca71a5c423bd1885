/*
 * Writes a table's primary key as an xs:key element in the 4.0 schema XML, and answers the
 * overridden hooks with the 4.0 element and attribute names. The key element carries name, dbName
 * and an optional autoIncrement flag. A selector naming the entity type, or else the table, comes
 * first, then one xs:attribute child per key column whose xpath is the mapped attribute name, or
 * the column name if no attribute maps it.
 */
package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to read and write primarykey information of a table
 *
 * @see AbstractPrimaryKeySerializer
 */
public class PrimaryKeySerializer extends AbstractPrimaryKeySerializer {

	@Override
	protected String getXMLName() {
		return NAME_ATTR;
	}

	@Override
	protected String getXMLDBName() {
		// Name and database name come from separate attributes here, whereas
		// PrimaryKeySerializer31 reads both from "name".
		return DB_NAME_ATTR;
	}

	@Override
	protected String getXMLAttribute() {
		// Key columns are xs:attribute children in this format; PrimaryKeySerializer31 uses
		// xs:field instead.
		return ATTRIBUTE_TOKEN;
	}

	@Override
	protected EntityType getEntityType(final Schema schema, final String name) {
		// Looks the entity type up directly by its name; PrimaryKeySerializer31 resolves it from a
		// table name instead.
		return schema.getEntityType(name);
	}

	@Override
	protected boolean isDeprecated() {
		return false;
	}

	@Override
	public void write(final Element root, final EntityType entityType, final Table table) throws SchemaException {
		// A null table, or a table without a primary key, returns before any element is created,
		// so root stays unchanged.
		if (table != null) {
			final Document document = root.getOwnerDocument();
			final PrimaryKey key = table.getPrimaryKey();
			if (key == null) return;
			final Element xmlKey = document.createElementNS(SCHEMA_NAMESPACE_URI, KEY_TOKEN);
			xmlKey.setAttribute(NAME_ATTR, key.getName());
			xmlKey.setAttribute(DB_NAME_ATTR, key.getDBName());
			// The flag is only written when true and is omitted otherwise.
			if (key.isAutoIncrement()) {
				xmlKey.setAttribute(AUTOINCREMENT_ATTR, ONE);
			}

			root.appendChild(xmlKey);

			final Element xmlSelector = document.createElementNS(SCHEMA_NAMESPACE_URI, SELECTOR_TOKEN);
			if (entityType != null) {
				xmlSelector.setAttribute(XPATH_ATTR, entityType.getName());
			} else {
				xmlSelector.setAttribute(XPATH_ATTR, table.getName());
			}
			xmlKey.appendChild(xmlSelector);

			for (final Column col : key.getColumns()) {
				final Element xmlField = document.createElementNS(SCHEMA_NAMESPACE_URI, ATTRIBUTE_TOKEN);
				// try to find attribute name of column
				String attrName = null;
				if (entityType != null) {
					attrName = getAttributeNameOfColumn(entityType, col.getName());
				}
				if (attrName != null) {
					xmlField.setAttribute(XPATH_ATTR, attrName);
				} else {
					// fall back to table/column name
					xmlField.setAttribute(XPATH_ATTR, col.getName());
				}
				xmlKey.appendChild(xmlField);
			}
		}
	}

	/**
	 * Scans the attributes in order, and only a SimpleAttribute can match; the first whose column
	 * name equals columnName wins. Column "ID" mapped by attribute "id" gives "id", while an
	 * unmapped "ROW_VER" gives null, so write falls back to the column name. columnName must be
	 * non-null, since equals is called on it.
	 */
	public String getAttributeNameOfColumn(final EntityType type, final String columnName) {
		for (Attribute<?> attribute : type.getAttributes()) {
			if (attribute instanceof SimpleAttribute) {
				final Column column = ((SimpleAttribute<?>)attribute).getColumn();
				if (column != null && columnName.equals(column.getName())) {
					return attribute.getName();
				}
			}
		}
		return null;
	}

}
