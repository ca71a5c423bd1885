/*
 * Reads one entity-type element of an XML schema into a TableImpl and, for visible types, an
 * entity type bound to it, then adds the table to the schema. Subclasses supply the XML attribute
 * names, class loading and whether the format is deprecated. Each xs:element below it becomes a
 * column, and visible or system attributes also become simple attributes tied to that column. In
 * the deprecated format, hidden columns are renamed and the old-to-new names are recorded in the
 * SerializerContext.
 */
package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.XMLSchemaException;
import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.schema.TableImpl;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.SimpleAttribute;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

abstract class AbstractEntityTypeSerializer extends BaseSerializer implements IEntityTypeSerializer
{
  protected abstract String getXMLEntityTypeName();

  protected abstract String getXMLTableName();    

  protected abstract String getXMLAttributeName();

  protected abstract String getXMLColumnName();

  protected abstract Class getClassForName(String className) throws ClassNotFoundException;

  /**
   * True for the old format, in which read renames hidden columns and records mappings.
   */
  protected abstract boolean isDeprecated();

  /**
   * Returns false if the name contains a hyphen.
   */
  @Deprecated
  private boolean isDBNameValid(String attributeName)
  {
    for(int i = 0; i < attributeName.length(); i++)
    {
      if(attributeName.charAt(i) == '-')
      {
        return false;
      }
    }
    return true;
  }   

  /**
   * These fixed names become attributes even when hidden, and read always marks them invisible.
   */
  private boolean isSystemAttribute(String name)
  {
    return "edited by".equals(name) ||
           "change_counter".equals(name) ||
           "release date".equals(name)   ||
           "release state".equals(name)  ||
           "released by".equals(name)    ||
           "changed by".equals(name)     ||
           "wf id".equals(name)          ||
           "wf col".equals(name) ||
           "fs_id".equals(name);
  }   

  public void read(Element element, SchemaImpl schema, SerializerContext context) throws SchemaException
  {
    final String name = element.getAttribute(getXMLEntityTypeName());
    // An element whose "visible" flag is false yields a relation table with no entity type.
    final boolean isEntity = getBoolean(element, "visible", true);
    /*
     * Check for an attribute containing the name of the table.
     * If that is not given, the name of the entity type is also
     * the name of the table.
     */
    String tableName;
    // An absent or empty table attribute falls back to the entity type name.
    if(element.hasAttribute(getXMLTableName()))
    {
      tableName = element.getAttribute(getXMLTableName());
      if(tableName.length() == 0)
        tableName = name;
    }
    else tableName = name;
      
    if((name == null || name.length() == 0) && tableName == null)
    {
      throw new XMLSchemaException("name and database name are null or empty");
    }


    // Names reported deprecated are skipped entirely, and no table is added.
    if(isDeprecated(name) || isDeprecated(tableName))
    {
      return;
    }

    if(isTraceEnabled())
    {
      trace("found entity type: " + name + " DB table: " + tableName);
    }

    // Only the exact value "1" makes the table read-only.
    final boolean readonly = "1".equals(element.getAttribute("readonly"));
    final TableImpl table = new TableImpl(tableName, readonly);
	  final EntityTypeImpl entityType;
	  if(isEntity)
	  {
      entityType = schema.createEntityType(name, false);
      entityType.setTable(table);
    }
    else
    {
      table.setSymbolicName(name);
      table.setRelation(true);
      entityType = null;
    }
    
    // Matches every descendant named "xs:element", not only direct children.
    final NodeList nodeList = element.getElementsByTagName("xs:element");

    for(int i = 0; i < nodeList.getLength(); i++)
    {
      final Element attributeElement = (Element) nodeList.item(i);
      final boolean nullable = getBoolean(attributeElement, "nullable", false);

      final String javaClassName = attributeElement.getAttribute("javaType");
      final String len = attributeElement.getAttribute("length");

      // A missing, empty or unparsable length gives 0.
      int iLen = 0;
      if(len != null && len.length() > 0)
      {
        try
        {
          iLen = Integer.parseInt(len);
        }
        catch(Exception exp)
        {
          iLen = 0;
        }
      }

      final String xmlType = attributeElement.getAttribute("type");

      // A length of 65536 on an "xml" type is lowered to 65535.
      if(iLen == 65536 && xmlType.equals("xml"))
		  {
	 		  iLen = 65535;			
		  }

      String dbName = attributeElement.getAttribute(getXMLColumnName());

      final boolean isVisible = getBoolean(attributeElement, "visible", true);
      String attributeName = attributeElement.getAttribute(getXMLAttributeName());
		  final Column.TypeCode typeCode;
      // In a temporal schema, hidden columns and "fs_id" are always read as TYPE_LONG, whatever
      // type is declared.
      if(schema.isTemporal() && (!isVisible || "fs_id".equals(attributeName)))
      {
        typeCode = Column.TypeCode.TYPE_LONG;
      }
		  else
		  {   
		    typeCode = Conversion.mapXMLToTypeCode(xmlType);            
      }
      
      // Columns of unknown type are left out of both the table and the entity type, with only a
      // warning.
      if(typeCode == Column.TypeCode.TYPE_UNKNOWN)
      {
        warning("ignoring attribute " + (entityType != null ? entityType.getName() : name) + '.' + attributeName + " - unsupported type '" + javaClassName + '\'');
      }    
      else
      {
        // A hidden column matching the primary key column becomes "fs_id" on both sides. For other
        // non-system columns, a hyphen-free attribute name replaces the column name; otherwise the
        // column name replaces the attribute name, so "my-attr" on "C1" becomes "C1". Nothing
        // changes when the context knows no key column.
        if(isDeprecated() && !isVisible)
        {
          if(entityType != null)
          {
            final String pkColumnName = context.getPKColumn(tableName);

            if(pkColumnName != null)
            {
              if(pkColumnName.equals(dbName))
              {
                context.addMapping(name, attributeName, "fs_id");
                context.addMapping(name, dbName, "fs_id");
                attributeName = "fs_id";
                dbName = "fs_id";
              }
              else if(!isSystemAttribute(attributeName))
              {
                if(isDBNameValid(attributeName))
                {
                  context.addMapping(name, dbName, attributeName);
                  dbName = attributeName;
                }
                else
                {
                  context.addMapping(name, attributeName, dbName);
                  attributeName = dbName;
                }
              }
            }
          }    
		      else
		      {
            context.addMapping(name, attributeName, dbName);
          }    
        }    
      
        // The fourth argument is the negation of the nullable flag.
        final ColumnImpl column = new ColumnImpl(dbName, iLen, typeCode, !nullable);

        // A column name already present, ignoring case, makes add throw and aborts the whole read.
        table.add(column);

        if(entityType != null && (isVisible || isSystemAttribute(attributeName)))
        {
          try
          {
            final Class<?> clazz;
            // An explicit javaType is loaded by the subclass; otherwise the class comes from the
            // type code, and a ClassNotFoundException is rethrown as XMLSchemaException.
            if(javaClassName != null && javaClassName.length() > 0)
            {
              clazz = getClassForName(javaClassName);
            }
            else
            {
              clazz = Conversion.mapTypeCodeToJavaClass(typeCode);
            }
            final SimpleAttribute<?> attribute = entityType.createSimpleAttribute(attributeName, clazz);

            // System attributes are always invisible; others are visible unless the element's
            // "hidden" flag is set.
            if(isSystemAttribute(attributeName))
            {
              attribute.setVisible(false);
            }
            else
            {
              attribute.setVisible(!getBoolean(attributeElement, "hidden", false));
            }

            final String readOnly = attributeElement.getAttribute("readonly");
            if("1".equals(readOnly))
            {
              attribute.setReadOnly(true);
            }

            attribute.setColumn(column);
          }
          catch(ClassNotFoundException exp)
          {
            throw new XMLSchemaException(exp);            
          }    
        }     
      }
    }
    // Added only after all columns are read; relation tables are added as well.
    schema.add(table);
  }
}
