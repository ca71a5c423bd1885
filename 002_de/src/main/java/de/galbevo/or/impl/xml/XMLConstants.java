package de.galbevo.or.impl.xml;

/**
 * This class wraps all XML constants, used in the XML schemas.
 *
 */
public interface XMLConstants {

  // URI for XML schema definitions
  final String SCHEMA_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";

  // XML namespace prefix
  final String XS_PREFIX = "xs:";

  /// XML tokens ///
  // attribute token
  final String ATTRIBUTE_TOKEN = XS_PREFIX + "attribute";
  // complexType token
  final String COMPLEXTYPE_TOKEN = XS_PREFIX + "complexType";
  // element token
  final String ELEMENT_TOKEN = XS_PREFIX + "element";
  // field token
  final String FIELD_TOKEN = XS_PREFIX + "field";
  // key token
  final String KEY_TOKEN = XS_PREFIX + "key";
  // keyref token
  final String KEYREF_TOKEN = XS_PREFIX + "keyref";
  // schema token
  final String SCHEMA_TOKEN = XS_PREFIX + "schema";
  // selector token
  final String SELECTOR_TOKEN = XS_PREFIX + "selector";
  // sequence token
  final String SEQUENCE_TOKEN = XS_PREFIX + "sequence";
  // metadata container tag
  final String META_VALUE_TAG_NAME = "meta";
  // attribute name
  final String ATTRIBUTE_ATTR = "attribute";
  // autoincrement mode
  final String AUTOINCREMENT_ATTR = "autoIncrement";
  // binary field (BLOB) content representation
  final String BINARY_ATTR = "base64";
  // cardinality of relation
  final String CARDINALITY_ATTR = "cardinality";
  // cascading delete (for references)
  final String CASCADINGDELETE_ATTR = "cascadingDelete";
  // database name (as in db)
  final String DB_NAME_ATTR = "dbName";
  // entity type of reference
  final String ENTITY_TYPE_ATTR = "entityType";
  // name of java representation
  final String JAVATYPE_ATTR = "javaType";
  // lazy loading flag
  final String LAZY_LOAD_ATTR = "lazy";
  // field length
  final String LENGTH_ATTR = "length";
  // name of entity (class name)
  final String NAME_ATTR = "name";
  // field nullable mode
  final String NULLABLE_ATTR = "nullable";
  // field readonly mode
  final String READONLY_ATTR = "readonly";
  // reference to other object
  final String REFER_ATTR = "refer";
  // source
  final String SOURCE_ATTR = "source";
  /**
   * Written as "tfield" in the XML.
   */
  final String TFIELD_ATTR = "tfield";
  // synchronization flag
  final String SYNCABLE_ATTR = "syncEnabled";
  // entity field name
  final String FIELD_ATTR = "field";
  // temporal mode
  final String TEMPORAL_ATTR = "temporal";
  // xml attribute for visibility-extension
  final String VISIBLE_ATTR = "visible";
  // xml attribute for hidden-extension
  final String HIDDEN_ATTR = "hidden";
  // namespace name for prefix "xs" attribute
  final String XMLNS_XS_ATTR = "xmlns:xs";
  // element generic type
  final String XMLTYPE_ATTR = "type";
  // xml version info
  final String XML_VERSION_ATTR = "version";
  // complex xpath expression
  final String XPATH_ATTR = "xpath";

  /// XML simple/multiple content items ///
  final String CARDINALITY_ONE_TO_ONE = "1:1";
  /**
   * Flag value for true, as used for autoIncrement and temporal.
   */
  final String ONE = "1";
  // xml version info (default version constant)
  final String XML_VERSION_40 = "4.0";
  /**
   * Flag value for false; for 3.x schemas only this value disables temporal mode.
   */
  final String ZERO = "0";
  // java representation of symbolic name
  final String SYM_NAME_ATTR = "symName";

  // Special table
  final String TRANSACTION_COUNTER = "transaction_counter";
}
