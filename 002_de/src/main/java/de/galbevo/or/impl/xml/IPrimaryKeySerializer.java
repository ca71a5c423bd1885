package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import org.w3c.dom.Element;

/**
 * Interface for all serializers that serialize primary keys of a table.
 */
public interface IPrimaryKeySerializer {

  /**
   * Reads the primary keys.
   *
   * @param rootElement   the root XML element
   * @param schema        the schema
   * @param context       the serializer context
   * @throws SchemaException if an error occurs
   */
  void read(Element rootElement, Schema schema, SerializerContext context) throws SchemaException;

  /**
   * Writes the primary key for the given table.
   *
   * @param schemaElement   root element
   * @param entityType      entity type
   * @param table           database table
   * @throws SchemaException if an error occurs
   */
  void write(Element schemaElement, EntityType entityType, Table table) throws SchemaException;
}
