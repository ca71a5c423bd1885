/*
 * Reads foreign keys from the OR 3.1 XML schema format, where keyrefs name tables and primary keys
 * instead of entity types. The referenced type is resolved through its primary key name, and other
 * names are resolved through table names. For a relation table keyref, the source type is derived
 * from the two referenced primary keys that EntityTypeSerializer31.initContext records in the
 * SerializerContext, so that step must run before reading. The element names are symName, name and
 * xs:field. Writing is not supported.
 */
package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.XMLSchemaException;
import de.galbevo.or.impl.schema.ForeignKeyImpl;
import de.galbevo.or.impl.schema.IdentifierUtil;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.schema.SchemaUtil;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the foreign keys from the XML schema definition of the OR version 3.1.
 * <p>The following xml structure of a relation table declaration:
 * <pre>
 *    &lt;xs:complexType symName="TTRELATIONTABLE" name="T_RELATION_TABLE" visible="0"&gt;
 *      &lt;xs:sequence&gt;
 *        &lt;xs:element type="xs:integer" name="ID"/&gt;
 *      &lt;/xs:sequence&gt;
 *    &lt;/xs:complexType&gt;
 *
 *    &lt;xs:key symName="key_T_FILE" name="T_RELATION_TABLE"&gt;
 *      &lt;xs:selector xpath="TTRELATIONTABLE"/&gt;
 *      &lt;xs:field xpath="ID"/&gt;
 *    &lt;/xs:key&gt;
 * </pre>
 */
public class ForeignKeySerializer31 extends AbstractForeignKeySerializer {

  protected EntityType getReferEntityType(final Schema schema, final String referName) {
    // In 3.1, "refer" names a primary key, so the entity type is looked up by its key.
    return SchemaUtil.getEntityTypeByPK((SchemaImpl)schema, referName);
  }

  protected EntityType getEntityType(final Schema schema, final String name) {
    // The lookup is by table name, because 3.1 refers to tables rather than entity types.
    return SchemaUtil.getEntityTypeByTable((SchemaImpl)schema, name);
  }

  protected EntityType getSourceEntityType(final Schema schema, final Element element, final SerializerContext context) {
    // get referenced primary keys of the relation table
    NodeList nodes = element.getElementsByTagName("xs:selector");
    // Only the first selector is read; its xpath is the relation table's symbolic name.
    Element selector = (Element)nodes.item(0);
    String tableName = selector.getAttribute("xpath");
    List<String> refPKeys = context.getReferencedPKs(tableName);
    if (refPKeys == null) {
      throw new XMLSchemaException("The schema '" + schema.getName() + "' has no keyref for the relation table '" + tableName + "'");
    }
    // A relation table needs exactly one keyref per side, so any count other than two is rejected.
    if (refPKeys.size() != 2) {
      throw new XMLSchemaException("The schema '" + schema.getName() + "' defines " + refPKeys.size()
          + " keyref for the relation table '" + tableName + "'");
    }
    String referPKey = element.getAttribute("refer");
    String opposedReferPKey;
    // The source is the opposite side of the pair. For example, with recorded keys [key_A, key_B]
    // and refer="key_A", opposedReferPKey becomes key_B. A refer value that is not in the list is
    // an error.
    if (refPKeys.indexOf(referPKey) == 0) {
      opposedReferPKey = refPKeys.get(1);
    } else if (refPKeys.indexOf(referPKey) == 1) {
      opposedReferPKey = refPKeys.get(0);
    } else {
      throw new XMLSchemaException("The schema '" + schema.getName() + "' has no keyref with the referenced primary key '"
          + referPKey + "' keyref for the relation table '" + tableName + "'");
    }
    return SchemaUtil.getEntityTypeByPK((SchemaImpl)schema, opposedReferPKey);
  }

  protected String getXMLName() {
    return "symName";
  }

  protected String getXMLDBName() {
    return "name";
  }

  protected String getXMLAttribute() {
    return "xs:field";
  }

  protected boolean isDeprecated() {
    return true;
  }

  @Override
  protected ComposedAttribute createListAttribute(final EntityType entityType, String attributeName, final String opposedName, final EntityType targetType, final ForeignKeyImpl foreignKey, final boolean cascadingDelete) throws SchemaException {
    // An empty or absent attribute name is replaced by one generated from the target type name
    // with the ONE2MANY relation, before the base class creates the attribute.
    if (attributeName == null || attributeName.length() == 0) {
      attributeName = IdentifierUtil.createAttributeName(targetType.getName(), ComposedAttribute.Relation.ONE2MANY);
    }
    return super.createListAttribute(entityType, attributeName, opposedName, targetType, foreignKey, cascadingDelete);
  }

  public void write(final Element root, final EntityType entityType, final SerializerContext context) throws SchemaException {
    // This serializer only reads the 3.1 format; any write call throws.
    throw new UnsupportedOperationException("ForeignKeySerializer31.write");
  }
}
