/*
 * Reads entity types from the OR 3.1 XML schema format. It supplies the element and attribute
 * names that the base class reads, and it maps old class names before loading them. initContext
 * fills the SerializerContext in three passes: invisible xs:complexType elements are registered as
 * relation tables, xs:keyref elements that select one of those tables record their "refer" value,
 * and xs:key elements with a single field record a primary key column. The keyref pass calls
 * containsRelationTable, so it only finds tables that the complexType pass has already registered.
 * Writing is not supported.
 */
package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.schema.Schema;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the entity types from the XML schema definition of the OR
 * version 3.1.
 */
@Deprecated
public class EntityTypeSerializer31 extends AbstractEntityTypeSerializer {

  /**
   * Names starting with "transaction_counter" are excluded here; all other names fall through to
   * the base class rules.
   */
  protected boolean isDeprecated(final String name) {
    // do not read the internal OR tables as entity type
    if (name.startsWith("transaction_counter"))
      return true;
    return super.isDeprecated(name);
  }

  protected String getXMLEntityTypeName() {
    return "symName";
  }

  protected String getXMLTableName() {
    return "name";
  }

  protected String getXMLAttributeName() {
    return "field";
  }

  protected String getXMLColumnName() {
    return "name";
  }

  protected Class getClassForName(final String className) throws ClassNotFoundException {
    // An old class name is first passed through OrUtil.mapOldClassName, so a name written in the
    // 3.1 format can still resolve; ClassNotFoundException propagates to the caller.
    return Class.forName(OrUtil.mapOldClassName(className));
  }

  protected boolean isDeprecated() {
    return true;
  }

  /**
   * init the serializer context
   */
  public void initContext(final Element element, final SerializerContext context) {
    NodeList nodes = element.getElementsByTagName("xs:complexType");
    for (int i = 0; i < nodes.getLength(); ++i) {
      Element node = (Element)nodes.item(i);
      // true is passed as the default, so only a complexType explicitly marked invisible is
      // treated as a relation table.
      boolean visible = getBoolean(node, "visible", true);
      String name = node.getAttribute(getXMLEntityTypeName());
      if (!isDeprecated(name) && !visible) {
        String dbName = node.getAttribute(getXMLTableName());
        String symName = node.getAttribute(getXMLEntityTypeName());
        context.addRelationTable(symName, dbName);
      }
    }
    // This pass must follow the complexType loop, because initReferencedPK ignores any table that
    // is not yet registered as a relation table.
    nodes = element.getElementsByTagName("xs:keyref");
    for (int i = 0; i < nodes.getLength(); ++i) {
      Element node = (Element)nodes.item(i);
      initReferencedPK(node, context);
    }
    // Primary key columns are recorded for every key, not only for relation tables.
    nodes = element.getElementsByTagName("xs:key");
    for (int i = 0; i < nodes.getLength(); ++i) {
      Element node = (Element)nodes.item(i);
      initPKColumn(node, context);
    }
  }

  public void write(final Element root, final Schema schema, final SerializerContext context) throws SchemaException {
    throw new UnsupportedOperationException("EntityTypeSerializer31.write");
  }

  private void initReferencedPK(final Element element, final SerializerContext context) {
    String tableName = getTableName(element);
    if (context.containsRelationTable(tableName)) {
      context.addReferencedPK(tableName, element.getAttribute("refer"));
    }
  }

  private void initPKColumn(final Element element, final SerializerContext context) {
    String tableName = getTableName(element);
    NodeList columns = element.getElementsByTagName("xs:field");
    // A key with zero or several xs:field children records no column, so composite keys leave the
    // context unchanged.
    if (columns.getLength() != 1)
      return;
    String columnName = ((Element)columns.item(0)).getAttribute("xpath");
    context.addPKColumn(tableName, columnName);
  }

  /**
   * The selector's xpath holds the symbolic table name, for example "TTRELATIONTABLE". Zero or
   * several selectors raise a SchemaException.
   */
  private String getTableName(final Element element) throws SchemaException {
    NodeList nodes = element.getElementsByTagName("xs:selector");
    if (nodes.getLength() != 1)
      throw new SchemaException("The element '" + element.getAttribute("name") + "' has no or more than one xs:selector");
    return ((Element)nodes.item(0)).getAttribute("xpath");
  }
}
