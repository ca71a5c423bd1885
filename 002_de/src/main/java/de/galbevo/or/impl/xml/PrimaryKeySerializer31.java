/*
 * Supplies the primary key hooks for the older 3.x schema format and marks that format deprecated.
 * The key name and database name both come from the "name" attribute, and key columns are xs:field
 * elements. The entity type is resolved from a table name through SchemaUtil. Writing is refused.
 */
package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.schema.SchemaUtil;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import org.w3c.dom.Element;

/**
 * Class to read and write primarykey information of a table
 *
 * @see AbstractPrimaryKeySerializer
 */
public class PrimaryKeySerializer31 extends AbstractPrimaryKeySerializer {

	@Override
	protected String getXMLName() {
		return NAME_ATTR;
	}

	@Override
	protected String getXMLDBName() {
		return NAME_ATTR;
	}

	@Override
	protected String getXMLAttribute() {
		return FIELD_TOKEN;
	}

	@Override
	protected EntityType getEntityType(final Schema schema, final String name) {
		// The cast requires a SchemaImpl; any other Schema implementation throws
		// ClassCastException.
		return SchemaUtil.getEntityTypeByTable((SchemaImpl)schema, name);
	}

	@Override
	protected boolean isDeprecated() {
		return true;
	}

  /**
   * Always throws, so only PrimaryKeySerializer can produce key XML.
   */
  @Override
  public void write(final Element root, final EntityType entityType, final Table table) throws SchemaException {
    // Write not available for 3.x schemes
    throw new UnsupportedOperationException("PrimaryKeySerializer31.write");
  }
}
