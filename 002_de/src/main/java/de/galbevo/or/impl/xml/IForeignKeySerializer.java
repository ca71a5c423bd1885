package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;

import org.w3c.dom.Element;

/**
 * Interface for all serializers  that serialize foreign key declarations.
 */
public interface IForeignKeySerializer {

  /**
   * Reads a foreign key.
   *
   * @param rootElement   the root XML element
   * @param schema        the schema
   * @param context       the serializer context
   * @throws SchemaException if an error occurs
   */
  void read(Element rootElement, Schema schema, SerializerContext context) throws SchemaException;

  /**
   * Writes a foreign key for the given entity type.
   *
   * @param schemaElement   root element
   * @param entityType      entity type
   * @param context         the serializer context
   * @throws SchemaException if an error occurs
   */
  void write(Element schemaElement, EntityType entityType, SerializerContext context) throws SchemaException;
}
