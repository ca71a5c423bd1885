/*
 * Writes foreign keys in the current XML schema format; reading is inherited from
 * AbstractForeignKeySerializer through the name hooks "name", "dbName" and "xs:attribute". write
 * walks the attributes of one entity type. An FKAttribute that is the main attribute and has a
 * foreign key becomes an xs:keyref, and an AggregateAttribute becomes a relation table. A relation
 * table is written as an invisible complexType, its primary key and two keyrefs. The
 * SerializerContext is shared across calls and records written tables, so each table is emitted
 * once. The primary key element is delegated to the injected IPrimaryKeySerializer.
 */
package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.XMLSchemaException;
import de.galbevo.or.impl.schema.AbstractComposedAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.FKAttribute;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes the foreign key declarations of the XML schema definition.
 * <p>A relation table is written as an invisible <code>xs:complexType</code> with a
 * <code>name</code>, a <code>dbName</code> and an <code>xs:sequence</code> of its primary key columns,
 * followed by its primary key and one <code>xs:keyref</code> for each side of the relation.
 */
public class ForeignKeySerializer extends AbstractForeignKeySerializer {
  /**
   * Writes the primary key of each relation table; it is set once in the constructor.
   */
  private final IPrimaryKeySerializer _primaryKeySerializer;

  ForeignKeySerializer(final IPrimaryKeySerializer primaryKeySerializer) {
    _primaryKeySerializer = primaryKeySerializer;
  }

  protected EntityType getReferEntityType(final Schema schema, final String referName) {
    return schema.getEntityType(referName);
  }

  protected EntityType getEntityType(final Schema schema, final String name) {
    return schema.getEntityType(name);
  }

  protected EntityType getSourceEntityType(final Schema schema, final Element element, final SerializerContext context) {
    // The source entity type is read straight from the "source" attribute that writeForeignKey
    // sets on relation table keyrefs.
    return schema.getEntityType(element.getAttribute("source"));
  }

  protected String getXMLName() {
    return "name";
  }

  protected String getXMLDBName() {
    return "dbName";
  }

  protected String getXMLAttribute() {
    return "xs:attribute";
  }

  protected boolean isDeprecated() {
    return false;
  }

  public void write(final Element root, final EntityType entityType, final SerializerContext context) throws SchemaException {
    Collection<? extends Attribute<?>> attributes = entityType.getAttributes();
    for (Attribute attribute : attributes) {
      if (attribute instanceof FKAttribute) {
        // An FKAttribute that is not the main attribute writes nothing, and neither does a main
        // attribute without a foreign key.
        if (((FKAttribute)attribute).isMainAttribute()) {
          ForeignKey fk = ((FKAttribute)attribute).getForeignKey();
          if (fk != null) {
            Element keyref = createElement(root, entityType, (FKAttribute)attribute, fk);
            // The returned keyref is already appended to root; the cascadingDelete flag is added
            // afterwards, only for aggregation by value.
            if (((FKAttribute)attribute).isAggregateByValue()) {
              keyref.setAttribute("cascadingDelete", "1");
            }
          }
        }
      } else if (attribute instanceof AggregateAttribute) {
        createRelationTable(root, entityType, (AggregateAttribute)attribute, context);
      }
    }
  }

  private void createRelationTable(final Element root, final EntityType entityType, final AggregateAttribute attribute, final SerializerContext context) {
    Table table = attribute.getRelationTable();
    if (table == null)
      return;
    // A table that the context already holds, for example one written from another attribute, is
    // skipped entirely, so no duplicate complexType or keyrefs appear.
    if (context.isProcessed(table))
      return;

    Document document = root.getOwnerDocument();
    Element typeElement = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:complexType");
    typeElement.setAttribute("name", table.getName());
    typeElement.setAttribute("dbName", table.getName());
    // visible="0" marks the type as a relation table rather than an entity type, which matches the
    // visible test in EntityTypeSerializer31.initContext.
    typeElement.setAttribute("visible", "0");
    root.appendChild(typeElement);
    Element sequence = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:sequence");
    typeElement.appendChild(sequence);
    List<Column> pkColumns = table.getPrimaryKey().getColumns();
    for (Column column : pkColumns) {
      createElement(sequence, null, column);
    }
    // The entity type is passed as null because the relation table belongs to no entity type.
    _primaryKeySerializer.write(root, null, table);
    // The table is marked processed before its keyrefs are written.
    context.add(table);
    // write relation table to attribute
    ForeignKey fk = table.getForeignKeyToTable(attribute, true);
    writeForeignKey(root, fk, table, attribute.getOwner(), attribute.getTargetType(), attribute.getName(), attribute.isLazyLoad());
    // write relation table to opposed attribute
    fk = table.getForeignKeyToTable(attribute, false);
    AbstractComposedAttribute opposed = attribute.getOpposedAttribute();
    if (opposed != null) {
      writeForeignKey(root, fk, table, attribute.getTargetType(), attribute.getOwner(), opposed.getName(), opposed.isLazyLoad());
    } else {
      // With no opposed attribute there is no field name to write, and lazyLoad is true, so
      // neither tfield nor lazy is set.
      writeForeignKey(root, fk, table, attribute.getTargetType(), attribute.getOwner(), null, true);
    }
  }

  /**
   * The selector's xpath is the relation table name, and each child column of the foreign key
   * becomes an xs:attribute with the column name as its xpath. tfield is omitted when null, and
   * lazy="0" is written only for eager loading.
   */
  private void writeForeignKey(final Element root, final ForeignKey fk, final Table table, final EntityType source, final EntityType target, final String targetFieldName, final boolean lazyLoad) {
    Document document = root.getOwnerDocument();
    Element keyref = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:keyref");
    root.appendChild(keyref);
    if (targetFieldName != null)
      keyref.setAttribute("tfield", targetFieldName);
    if (!lazyLoad)
      keyref.setAttribute("lazy", "0");
    keyref.setAttribute("source", source.getName());
    keyref.setAttribute("refer", target.getName());
    keyref.setAttribute("name", fk.getName());
    keyref.setAttribute("dbName", fk.getDBName());
    List<Column> columns = fk.getChildColumns();
    Element selector = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:selector");
    selector.setAttribute("xpath", table.getName());
    keyref.appendChild(selector);
    for (Column column : columns) {
      Element field = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:attribute");
      field.setAttribute("xpath", column.getName());
      keyref.appendChild(field);
    }
  }

  /**
   * Builds one keyref for a foreign key. For an EntityAttribute the owner is the source and the
   * target is the referenced type. For example, attribute customer on Order targeting Customer
   * gives tfield="customer", refer="Customer" and selector xpath "Order". For other composed
   * attributes the roles swap: field is the attribute, refer is the owner, and the selector names
   * the target type.
   */
  private Element createElement(final Element root, final EntityType entityType, final ComposedAttribute attribute, final ForeignKey fk) throws SchemaException {
    Document document = root.getOwnerDocument();
    Element keyref = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:keyref");
    keyref.setAttribute("name", fk.getName());
    keyref.setAttribute("dbName", fk.getDBName());
    if (!attribute.isLazyLoad())
      keyref.setAttribute("lazy", "0");
    String referName = null;
    String sourceName = null;
    EntityType targetNode = attribute.getTargetType();
    String attributeName = attribute.getName();
    if (attribute instanceof EntityAttribute) {
      keyref.setAttribute("tfield", attributeName);
      if (attribute.getOpposedAttribute() != null) {
        keyref.setAttribute("field", attribute.getOpposedAttribute().getName());
        // cardinality="1:1" is written only when the opposed side is also to-one; otherwise no
        // cardinality attribute is set.
        if (attribute.getOpposedAttribute().isToOne()) {
          keyref.setAttribute("cardinality", "1:1");
        }
      }
      // A missing target type is rejected before its name is read.
      if (targetNode == null)
        throw new XMLSchemaException("The attribute " + attributeName + " doesn't have a target entity type or table");
      referName = targetNode.getName();
      sourceName = entityType.getName();
    } else {
      keyref.setAttribute("field", attributeName);
      if (attribute.getOpposedAttribute() != null) {
        keyref.setAttribute("tfield", attribute.getOpposedAttribute().getName());
      }
      referName = entityType.getName();
      sourceName = targetNode.getName();
    }
    // The keyref is only completed when a refer name is present; without one, the
    // XMLSchemaException below is thrown instead.
    if (referName != null) {
      keyref.setAttribute("refer", referName);
      Element selector = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:selector");
      selector.setAttribute("xpath", sourceName);
      keyref.appendChild(selector);
      List<Column> columns = fk.getChildColumns();
      for (Column column : columns) {
        Element field = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:attribute");
        field.setAttribute("xpath", column.getName());
        keyref.appendChild(field);
      }
      // The keyref is appended after its selector and fields are built, then returned so the
      // caller can add further attributes.
      root.appendChild(keyref);
      return keyref;
    }
    throw new XMLSchemaException("The target type of the attribute " + attributeName + " has no primary key");
  }
}
