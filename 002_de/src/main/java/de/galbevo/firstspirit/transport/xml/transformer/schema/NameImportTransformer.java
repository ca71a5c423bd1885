/*
 * Restores name and dbName on imported table and column elements that carry vName and uuid. accept
 * classifies the element, stores whether it is a table or a column in two fields, and rejects a
 * missing or malformed uuid with an IllegalStateException. perform reads those fields, so it must
 * run right after accept on the same element. The database name is resolved through a chain of
 * sources. The id registry comes first, then the live schema's tables, entity types, attributes
 * and columns. The imported id mapping comes last, with vName as the final fallback.
 */
package de.galbevo.firstspirit.transport.xml.transformer.schema;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.SchemaColumnGidEntry;
import de.galbevo.firstspirit.common.SchemaTableGidEntry;
import de.galbevo.firstspirit.or.util.SchemaUtil;
import de.galbevo.firstspirit.transport.schema.GidToDBNameMapping;
import de.galbevo.firstspirit.transport.schema.Mapping;
import de.galbevo.firstspirit.transport.xml.transformer.XmlImportTransformer;
import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NameImportTransformer implements XmlImportTransformer
{
  private final Schema _schema;
  private final GidRegistry _gidRegistry;
  private final GidToDBNameMapping _gidToDBNameMapping;

  /**
   * Rewritten on every accept call; at most one of the two is true, and perform branches on the
   * result of the last accept.
   */
  private boolean _isTable;
  private boolean _isColumn;

  public NameImportTransformer(final Schema schema, final GidRegistry gidRegistry, final GidToDBNameMapping gidToDBNameMapping)
  {
    this._schema = schema;
    this._gidRegistry = gidRegistry;
    this._gidToDBNameMapping = gidToDBNameMapping;
  }

  @Override
  public boolean accept(final Element element)
  {
    // The table check runs first; a table match skips the column check entirely.
    _isTable = isTableElement(element);
    if (_isTable)
    {
      _isColumn = false;
    }
    else
    {
      _isColumn = isColumnElement(element);
    }

    if (!(_isTable || _isColumn))
    {
      return false;
    }

    final boolean hasAttribute = element.hasAttribute("uuid");
    // Once an element is a table or a column, a missing uuid aborts the import instead of simply
    // returning false.
    if (!hasAttribute)
    {
      Logging.logError("UUID attribute not found.", NameImportTransformer.class);
      throw new IllegalStateException("UUID attribute not found.");
    }

    final String attribute = element.getAttribute("uuid");
    try
    {
      // Parsed here only for validation; perform parses the value again.
      UUID.fromString(attribute);
    }
    catch (final IllegalArgumentException e)
    {
      Logging.logError(e.getMessage(), NameImportTransformer.class);
      throw new IllegalStateException("Invalid UUID '" + attribute + "'.", e);
    }
    return true;
  }

  /**
   * Delegates directly to the table mapping, keyed by the uuid string, with vName as the fallback.
   */
  String getMappedTableName(final Mapping mapping, final UUID uuid, final String fallback)
  {
    return mapping.getMappedName(uuid.toString(), fallback);
  }

  /**
   * Returns the fallback when the uuid has no entry in the column mapping, because stored column
   * names may be qualified by their table. Examples: "news.title" yields "title", "a.b.c" yields
   * "b.c", and "title" stays unchanged.
   */
  String getMappedColumnName(final Mapping mapping, final UUID uuid, final String fallback)
  {
    if (!mapping.contains(uuid.toString()))
    {
      return fallback;
    }
    String mappedName = mapping.getMappedName(uuid.toString(), fallback);
    // keep only the part after the first dot
    final int firstIndex = mappedName.indexOf('.');
    if (firstIndex != -1)
    {
      mappedName = mappedName.substring(firstIndex + 1);
    }
    return mappedName;
  }

  /**
   * Tried in order: the registry entry for the uuid, then the table of an entity type named vName,
   * then a table whose symbolic name is vName, then the imported table mapping.
   */
  private String getDBNameForTable(final UUID uuid, final String virtualName)
  {
    String dbName;
    final SchemaTableGidEntry gidRegistryTableGid = _gidRegistry.getSchemaTableGidEntry(uuid);
    if (gidRegistryTableGid != null)
    {
      dbName = gidRegistryTableGid.getTableName();
    }
    else
    {
      final Table tableBySymbolicName = getTableByPredicate(_schema,
        entityType -> virtualName.equals(entityType.getName()),
        table -> virtualName.equals(table.getSymbolicName()));

      if (tableBySymbolicName == null)
      {
        dbName = getMappedTableName(_gidToDBNameMapping.getTableMapping(), uuid, virtualName);
      }
      else
      {
        dbName = tableBySymbolicName.getName();
      }
    }
    return dbName;
  }

  /**
   * Tried in order: the registry entry for the uuid; the imported column mapping if the schema has
   * no table matching the parent's dbName; otherwise the table's entity type, found by name or
   * through SchemaImpl, and then an attribute named vName or a column lookup on the table.
   */
  private String getDBNameForColumn(final Element element, final UUID uuid, final String virtualName)
  {
    String dbName;
    final SchemaColumnGidEntry gidRegistryColumnGid = _gidRegistry.getSchemaColumnGidEntry(uuid);
    if (gidRegistryColumnGid != null)
    {
      dbName = gidRegistryColumnGid.getColumnName();
    }
    else
    {
      // The xs:complexType grandparent holds the table's dbName once its own perform has run; the
      // cast holds because isColumnElement checked that tag.
      final Element tableElement = (Element) element.getParentNode().getParentNode();
      final String tableName = tableElement.getAttribute("dbName");
      final Table table = _schema.getTable(tableName);
      if (table == null)
      {
        dbName = getMappedColumnName(_gidToDBNameMapping.getColumnMapping(), uuid, virtualName);
      }
      else
      {
        EntityType entityType = _schema.getEntityType(tableName);
        if (entityType == null)
        {
          try
          {
            // Requires _schema to be a SchemaImpl; any other implementation makes this cast throw
            // ClassCastException.
            entityType = ((SchemaImpl) _schema).getEntityTypeForTable(table);
          }
          catch (final SchemaException ignored)
          {
            // no entity type: the column is resolved from the table below
          }
        }
        // A missing javaType or type attribute reads as an empty string.
        final String xmlJavaType = element.getAttribute("javaType");
        final String xmlTypeAttribute = element.getAttribute("type");

        if (entityType == null)
        {
          dbName = getDBNameForColumn(table, uuid, virtualName, xmlTypeAttribute);
        }
        else
        {
          final Attribute<?> attribute = entityType.getAttribute(virtualName);
          if (attribute != null)
          {
            // Same name and same Java type keeps the attribute's existing name; a changed type
            // gets a new name derived by SchemaUtil.
            if (xmlJavaType.equals(attribute.getType().getName()))
            {
              if (attribute instanceof SimpleAttribute)
              {
                dbName = ((SimpleAttribute) attribute).getColumn().getName();
              }
              else
              {
                // Non-simple attributes have no single column, so the attribute name itself is
                // used.
                dbName = attribute.getName();
              }
            }
            else
            {
              dbName = SchemaUtil.unifyColumnName(virtualName, table);
            }
          }
          else
          {
            // Copies the attributes into a List so that getAttributeByPredicate can scan them.
            final List<Attribute<?>> attributes = entityType.getAttributes().stream().map(singleAttribute -> singleAttribute).collect(Collectors.toList());
  
            // A second lookup scans all attributes by name, this time comparing the Java type
            // ignoring case.
            final Attribute<?> attributeWithSameType = getAttributeByPredicate(attributes, testling -> virtualName.equals(testling.getName()) && xmlJavaType.equalsIgnoreCase(testling.getType().getName()));
            if(attributeWithSameType != null)
            {
              if (attributeWithSameType instanceof SimpleAttribute)
              {
                dbName = ((SimpleAttribute) attributeWithSameType).getColumn().getName();
              }
              else
              {
                dbName = attributeWithSameType.getName();
              }
            }
            else 
            {            
              // Nothing on the entity type matched, so resolution falls back to the column of that
              // name on its table.
              dbName = getDBNameForColumn(entityType.getTable(), uuid, virtualName, xmlTypeAttribute);
            }
          }
        }
      }
    }
    return dbName;
  }

  /**
   * Looks up the column by vName. If its type code converts to the imported xs type, the column's
   * real name is kept; otherwise SchemaUtil derives a new name for that type. A SchemaException
   * from the lookup sends resolution to the imported column mapping.
   */
  private String getDBNameForColumn(final Table table, final UUID uuid, final String virtualName, final String xmlType)
  {
    String dbName;
    try
    {
      final Column column = table.getColumn(virtualName);
      final String currentTypeCode = Conversion.mapTypeCodeToXMLType(column.getTypeCode());
      if (xmlType.equals(currentTypeCode))
      {
        dbName = column.getName();
      }
      else
      {
        dbName = SchemaUtil.unifyColumnName(virtualName, table, xmlType);
      }
    }
    catch (final SchemaException e)
    {
      dbName = getMappedColumnName(_gidToDBNameMapping.getColumnMapping(), uuid, virtualName);
    }
    return dbName;
  }

  @Override
  public void perform(final Element element)
  {
    // accept has already validated this uuid, so parsing it again here does not throw.
    final UUID uuid = UUID.fromString(element.getAttribute("uuid"));

    final String virtualName = element.getAttribute("vName");
    final String dbName;
    if (_isTable)
    {
      dbName = getDBNameForTable(uuid, virtualName);
    }
    else
    {
      dbName = getDBNameForColumn(element, uuid, virtualName);
    }

    // name takes the vName; removing vName afterwards keeps a later accept from matching this
    // element again.
    element.setAttribute("name", virtualName);
    element.setAttribute("dbName", dbName);
    element.removeAttribute("vName");
  }

  /**
   * Returns the table of the first non-null entity type that passes entityTypePredicate; only when
   * none passes are the schema's tables scanned with predicate.
   */
  private static Table getTableByPredicate(final Schema schema, final Predicate<EntityType> entityTypePredicate, final Predicate<Table> predicate)
  {
    Table table = null;
    final Collection<? extends EntityType> entityTypes = schema.getEntityTypes();
    for (final EntityType entityType : entityTypes)
    {
      if (entityType == null)
      {
        continue;
      }
      if (entityTypePredicate.test(entityType))
      {
        table = entityType.getTable();
        break;
      }
    }

    return table == null ? checkTables(predicate, schema.getTables()) : table;
  }

  /**
   * Returns the first non-null attribute that passes the predicate, or null.
   */
  private static Attribute<?> getAttributeByPredicate(final List<Attribute<?>> attributes, final Predicate<Attribute<?>> predicate)
  {
    Attribute<?> resultAttribute = null;
    for (final Attribute<?> attribute : attributes)
    {
      if (attribute == null)
      {
        continue;
      }
      if (predicate.test(attribute))
      {
        resultAttribute = attribute;
        break;
      }
    }
    return resultAttribute;
  }

  /**
   * Returns the first non-null table that passes the predicate, or null if none does.
   */
  private static Table checkTables(final Predicate<Table> predicate, final Collection<Table> tables)
  {
    for (final Table table : tables)
    {
      if (table == null)
      {
        continue;
      }
      if (predicate.test(table))
      {
        return table;
      }
    }
    return null;
  }

  /**
   * A table is an xs:complexType with vName directly under an xs:element; accept checks uuid
   * separately.
   */
  private static boolean isTableElement(final Element element)
  {
    final Node parentNode = element.getParentNode();
    if (!(parentNode instanceof Element))
    {
      return false;
    }
    final Element parentElement = (Element) parentNode;
    return "xs:element".equals(parentElement.getTagName()) &&
      "xs:complexType".equals(element.getTagName()) &&
      element.hasAttribute("vName");
  }

  /**
   * A column is an xs:element with vName directly under xs:sequence, which sits inside an
   * xs:complexType.
   */
  private static boolean isColumnElement(final Element element)
  {
    final Node sequenceNode = element.getParentNode();
    if (!(sequenceNode instanceof Element))
    {
      return false;
    }
    final Element sequenceElement = (Element) sequenceNode;
    if (!"xs:sequence".equals(sequenceElement.getTagName()))
    {
      return false;
    }
    final Node tableNode = sequenceElement.getParentNode();
    if (!(tableNode instanceof Element))
    {
      return false;
    }
    final Element tableElement = (Element) tableNode;
    if (!"xs:complexType".equals(tableElement.getTagName()))
    {
      return false;
    }
    return "xs:element".equals(element.getTagName()) && element.hasAttribute("vName");
  }
}
