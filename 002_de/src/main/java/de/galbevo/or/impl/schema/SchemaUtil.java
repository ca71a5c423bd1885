package de.galbevo.or.impl.schema;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Table;

import java.util.Collection;

/** Schema utility. */
public class SchemaUtil {

  /** Restricts instantiation to subclasses. */
  protected SchemaUtil() {
    // Do nothing.
  }

  /**
   * Get entity type from a table.
   * This method is slow in processing!
   *
   * @param schema the database schema.
   * @param entry  the database table.
   * @return the according entity type or null if no entity type uses the specified table.
   */
  public static EntityTypeImpl getEntityTypeByTable(final SchemaImpl schema, final Table entry) {
    // Lookup is by table name only; a linear scan over all entity types.
    return getEntityTypeByTable(schema, entry.getName());
  }

  /**
   * Get entity type from a table.
   * This method is slow in processing!
   *
   * @param schema the database schema.
   * @param name   the database table name.
   * @return the according entity type or null if no entity type uses the specified table.
   */
  public static EntityTypeImpl getEntityTypeByTable(final SchemaImpl schema, final String name) {
    final Collection<EntityTypeImpl> entityTypes = schema.getEntityTypes();
    for (final EntityTypeImpl entityType : entityTypes) {
      final Table table = entityType.getTable();
      // Exact, case-sensitive comparison; entity types without a table are skipped.
      if (table != null && name.equals(table.getName())) {
        return entityType;
      }
    }
    return null;
  }

  /**
   * Get entity type from a primary key name.
   * This method is slow in processing!
   *
   * @param schema the database schema.
   * @param name   the database primary key name.
   * @return the according entity type or null if no according entity type could be found.
   */
  public static EntityTypeImpl getEntityTypeByPK(final SchemaImpl schema, final String name) {
    final Collection<EntityTypeImpl> entityTypes = schema.getEntityTypes();
    for (final EntityTypeImpl entityType : entityTypes) {
      final Table table = entityType.getTable();
      // Entity types whose table has no primary key are skipped.
      if (table != null &&
          table.getPrimaryKey() != null &&
          name.equals(table.getPrimaryKey().getName())) {
        return entityType;
      }
    }
    return null;
  }

  /**
   * Create an internal schema name from the project ID and the schema ID.
   *
   * @param projectId the project id.
   * @param schemaId  the schema id.
   * @return the internal schema name.
   */
  public static String createSchemaName(final long projectId, final long schemaId) {
    // Schema id comes before project id, e.g. project 7, schema 3 gives "p3_7".
    return "p" + String.valueOf(schemaId) + '_' + String.valueOf(projectId);
  }

  /**
   * Create an opposed attribute for an existing attribute.
   *
   * @param name the name of the attribute to create
   * @param attribute an existing attribute for which the opposed attribute is to be created
   */
  public static void createOpposedAttribute(final String name, final AbstractComposedAttribute attribute) {
    // create the opposed attribute
    final AbstractComposedAttribute opposedAttribute;
    if (attribute instanceof AggregateAttribute) {
      // The new attribute is created with the original's owner, though it is added below to the
      // target type.
      opposedAttribute = new AggregateAttribute(attribute.getOwner(), name);
    } else {
      opposedAttribute = new EntityAttribute(attribute.getOwner(), name);
    }

    // setup the opposed attribute
    opposedAttribute.setMainAttribute(false);

    // setup references between the attributes
    opposedAttribute.setOpposedAttribute(attribute);
    attribute.setOpposedAttribute(opposedAttribute);

    // add the opposed attribute to the target type
    ((EntityTypeImpl) attribute.getTargetType()).add(opposedAttribute);
  }


  /** Unify column name. */
  public static String unifyColumnName(final String columnName, final Table table) {
    // Same numbering as for foreign key names: "COL" becomes "COL0", "COL2" is tried as "COL2",
    // "COL3" and so on until free.
    if (table.contains(columnName)) {
      // extract base name
      final String baseName = getBaseName(columnName);
      int number = 0;
      if (baseName.length() != columnName.length()) {
        number = Integer.parseInt(columnName.substring(baseName.length()));
      }

      while (true) {
        final String newName = baseName + number;
        if (!table.contains(newName)) {
          return newName;
        }
        ++number;
      }
    }
    return columnName;
  }

  /** Unify column name if type is not allowed to be changed. */
  public static String unifyColumnName(final String columnName, final Table table, final String typeCodeString) {
    // Numbered names are tried until one is free or holds a column of the same XML type, so an
    // existing column of matching type may be reused.
    if (table.contains(columnName)) {
      // extract base name
      final String baseName = getBaseName(columnName);
      int number = 0;
      if (baseName.length() != columnName.length()) {
        number = Integer.parseInt(columnName.substring(baseName.length()));
      }

      while (true) {
        final String newName = baseName + number;
        try {
          // check the column type
          final Column column = table.getColumn(newName);
          final String columnTypeCode = Conversion.mapTypeCodeToXMLType(column.getTypeCode());
          if (columnTypeCode.equals(typeCodeString)) {
            return newName;
          }
        } catch (final SchemaException e) {
          // getColumn throws when the name is free, so that name is returned.
          return newName;
        }
        ++number;
      }
    }
    return columnName;
  }

  /**
   * Get base name of specified string with name and suffix.
   *
   * @param name a name with an optional suffix
   * @return the base name of the specified string without suffix
   */
  public static String getBaseName(final String name) {
    final int len = name.length();

    // Scans back from the end over ASCII digits; an empty string returns empty, and an all-digit
    // name gives "".
    int index = len - 1;
    while (index > -1) {
      final char c = name.charAt(index);
      if ((c < '0') || (c > '9')) {
        break;
      }
      --index;
    }
    ++index;
    if (index == len) {
      return name;
    }
    return name.substring(0, index);
  }
}
