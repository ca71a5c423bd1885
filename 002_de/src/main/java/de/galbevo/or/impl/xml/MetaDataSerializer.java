package de.galbevo.or.impl.xml;

import de.galbevo.common.crypto.Base64;
import de.galbevo.common.util.StringComparator;
import de.galbevo.or.SchemaException;
import de.galbevo.or.XMLSchemaException;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Schema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads/writes meta data of schemas, entity types or table columns.
 */
public class MetaDataSerializer extends BaseSerializer {

  /**
   * Reads a schema meta data value. The name of the meta data is stored in the 'name' attribute of the 'meta' element.
   *
   * @param element root element
   * @param schema  associated schema
   * @throws SchemaException when reading fails
   */
  public void read(final Element element, final SchemaImpl schema) throws SchemaException {
    final String name = element.getAttribute("name");
    // Only the first child is read; it must be a text or CDATA node, and an element without one is
    // skipped.
    final Node child = element.getFirstChild();
    if(child != null && (child.getNodeType() == Node.TEXT_NODE ||
        child.getNodeType() == Node.CDATA_SECTION_NODE)) {
      final String value = child.getNodeValue();
      // base64="1" marks a Java serialized object written by createMetaDataNode; otherwise the
      // text is stored as a String.
      if("1".equals(element.getAttribute("base64"))) {
        try {
          // deserialize object from base64 string
          final ObjectInputStream is =
              new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value)));
          try {
            setMetaData(element, schema, name, (Serializable) is.readObject());
          } catch(Exception e) {
            error("cannot read meta data '" + name + "': " + e, e);
          }
        } catch(IOException e) {
          throw new XMLSchemaException(e);
        }
      } else {
        setMetaData(element, schema, name, value);
      }
    }
  }

  /**
   * Writes the meta data to the schema root element. If the value represents a String then its stored as is.
   * If the value represents an object it will use an object stream to store the value as base 64 encoded string.
   *
   * @param root   root element
   * @param schema associated schema
   * @throws SchemaException when writing fails
   */
  public void write(final Element root, final Schema schema) throws SchemaException {
    final Document document = root.getOwnerDocument();

    // Null values are skipped. Schema level entries keep the map's iteration order; only attribute
    // entries are sorted below.
    for(final Map.Entry<String, Serializable> entry : schema.getMetaData().entrySet()) {
      if(entry.getValue() != null) {
        createMetaDataNode(document, entry.getKey(), entry.getValue(), root);
      }
    }

    // write all attribute attributes as well
    final List<MetaData> metaDatas = new ArrayList<MetaData>();
    Iterator<Map.Entry<String, Map<String, Map<String, Serializable>>>> entityTypeIter =
        schema.getAttributesWithMetaData();
    while(entityTypeIter.hasNext()) {
      final Map.Entry<String, Map<String, Map<String, Serializable>>> entry =
          entityTypeIter.next();
      Iterator<Map.Entry<String, Map<String, Serializable>>> attributeIter =
          entry.getValue().entrySet().iterator();
      final String entityTypeName = entry.getKey();
      while(attributeIter.hasNext()) {
        final Map.Entry<String, Map<String, Serializable>> attributeEntry =
            attributeIter.next();
        Iterator<Map.Entry<String, Serializable>> metadataIter =
            attributeEntry.getValue().entrySet().iterator();
        final String attributeName = attributeEntry.getKey();
        while(metadataIter.hasNext()) {
          final Map.Entry<String, Serializable> metaEntry = metadataIter.next();
          metaDatas.add(new MetaData(entityTypeName, attributeName, metaEntry.getKey(), metaEntry.getValue()));
        }
      }
    }
    // Sorting by entity type, attribute and key keeps the written file identical no matter how the
    // maps iterate.
    Collections.sort(metaDatas);
    for(final MetaData metaData : metaDatas) {
      final Element metaDataNode = createMetaDataNode(
        document, metaData.getKey(), metaData.getValue(), root);
      // These two attributes let setMetaData route the entry back to its entity type and attribute
      // on read.
      metaDataNode.setAttribute("entityType", metaData.getEntityTypeName());
      metaDataNode.setAttribute("attribute", metaData.getAttributeName());
    }
  }

  /**
   * Sortable holder for attribute meta data.
   * Used to ensure that the generated xml files will always be identical, independently from the underlying collections
   * and maps.
   */
  static class MetaData implements Comparable<MetaData> {

    private static StringComparator COMPARATOR = new StringComparator();

    private String _entityTypeName;
    private String _attributeName;
    private String _key;
    private Serializable _value;

    /**
     * Creates a new MetaData instance for comparator use.
     *
     * @param entityTypeName name of entity type
     * @param attributeName  name of attribute
     * @param key            meta data key
     * @param value          meta data key value
     */
    MetaData(final String entityTypeName, final String attributeName, final String key, final Serializable value) {
      _entityTypeName = entityTypeName;
      _attributeName = attributeName;
      _key = key;
      _value = value;
    }

    /**
     * Compares this object with the specified object for order by entity type name,
     * attribute name and key.
     *
     * @param metaData the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    public int compareTo(final MetaData metaData) {
      // Order is entity type name first, then attribute name, then key; the value never takes
      // part.
      int rc = COMPARATOR.compare(_entityTypeName, metaData._entityTypeName);
      if(rc == 0) {
        rc = COMPARATOR.compare(_attributeName, metaData._attributeName);
        if(rc == 0) {
          rc = COMPARATOR.compare(_key, metaData._key);
        }
      }
      return rc;
    }

    /**
     * Gets the attribute name.
     *
     * @return the attribute name
     */
    public String getAttributeName() {
      return _attributeName;
    }

    /**
     * Gets the entity name.
     *
     * @return the entity name
     */
    public String getEntityTypeName() {
      return _entityTypeName;
    }

    /**
     * Gets the key value.
     *
     * @return the key value
     */
    public String getKey() {
      return _key;
    }

    /**
     * Gets the meta data value.
     *
     * @return the meta data value
     */
    public Serializable getValue() {
      return _value;
    }
  }

  /**
   * Creates a meta data node.
   *
   * @param document parent document
   * @param key      meta data key
   * @param value    meta data value
   * @param root     parent root element
   * @return new node
   */
  private Element createMetaDataNode(final Document document, final String key, final Serializable value, final Element root) {
    // Strings are stored as text; any other value is Java serialized and Base64 encoded with
    // base64="1", which read expects.
    final Element metaNode = document.createElement("meta");
    metaNode.setAttribute("name", key);
    if(value instanceof String) {
      metaNode.appendChild(document.createTextNode(value.toString()));
      root.appendChild(metaNode);
    } else {
      // serialize object
      try {
        // 4096 is only the initial buffer size; the stream grows as needed.
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
        final ObjectOutputStream oos = new ObjectOutputStream(bout);
        oos.writeObject(value);
        final String s = Base64.encode(bout.toByteArray(), true);
        final Node child = document.createTextNode(s);
        metaNode.setAttribute("base64", "1");
        metaNode.appendChild(child);
        root.appendChild(metaNode);
      } catch(IOException e) {
        // When serialization fails the node is passed to error and not appended to root.
        error("cannot save meta data value '" + key + '\'', e);
      }
    }
    return metaNode;
  }

  /**
   * Sets a meta data on the given schema. The target entity type and attribute are read from the
   * attributes "entityType" and "attribute" of the given element; without an entity type the meta data
   * is set on the schema itself.
   *
   * @param element root element
   * @param schema  associated schema
   * @param name    name of meta data entry
   * @param value   value of meta data entry
   * @throws SchemaException when error occurs
   */
  private void setMetaData(final Element element, final SchemaImpl schema, final String name, final Serializable value) throws SchemaException {
    final String entityTypeName = element.getAttribute("entityType");
    final String attributeName = element.getAttribute("attribute");
    // Without an entity type the entry belongs to the schema. With one, the entity type must exist
    // and contain the attribute, otherwise error is called and the value is dropped.
    if(entityTypeName != null && !entityTypeName.isEmpty()) {
      // meta data on entity type / table
      final EntityTypeImpl entityType = schema.getEntityType(entityTypeName);
      if(entityType != null) {
        if(entityType.containsAttribute(attributeName)) {
          schema.setMetaData(entityTypeName, attributeName, name, value);
        } else {
          error("Cannot set meta data '" + name + "' on entity type '" + entityTypeName + "' and attribute '" + attributeName + "', invalid attribute name");
        }
      } else {
        error("Cannot set meta data '" + name + "' on entity type '" + entityTypeName + "' and attribute '" + attributeName + "', invalid entity type name");
      }
    } else {
      // meta data on schema / database
      schema.setMetaData(name, value);
    }
  }
}
