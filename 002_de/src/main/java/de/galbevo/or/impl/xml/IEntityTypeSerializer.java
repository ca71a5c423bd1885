package de.galbevo.or.impl.xml;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Schema;

import org.w3c.dom.Element;

/**
 * Interface for all serializers that serialize entity types.
 */
public interface IEntityTypeSerializer {

  /**
   * Inits the serializer context.
   *
   * @param element the root XML element
   * @param context the serializer context
   */
  void initContext(Element element, SerializerContext context);

  /**
   * Reads the entity types.
   *
   * @param rootElement   the root XML element
   * @param schema        the schema
   * @param context       the serializer context
   * @throws SchemaException if an error occurs
   */
  void read(Element rootElement, SchemaImpl schema, SerializerContext context) throws SchemaException;

  /**
   * Writes the entity types into the given schema root element.
   *
   * @param schemaElement   root element
   * @param schema          schema to write
   * @param context         the serializer context
   * @throws SchemaException if an error occurs
   */
  void write(Element schemaElement, Schema schema, SerializerContext context) throws SchemaException;
}
