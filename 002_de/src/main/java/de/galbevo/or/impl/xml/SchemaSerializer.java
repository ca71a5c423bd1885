package de.galbevo.or.impl.xml;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.or.CaseMode;
import de.galbevo.or.SchemaException;
import de.galbevo.or.XMLSchemaException;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Schema;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class to read and write schema information
 *
 * @see EntityTypeSerializer
 * @see PrimaryKeySerializer
 * @see ForeignKeySerializer
 * @see MetaDataSerializer
 */
public class SchemaSerializer extends BaseSerializer {

	/**
	 * Reserved schema name standing for an unnamed schema: read maps it to null and write uses it
	 * for a null or empty name.
	 */
	private static final String ROOT_SCHEMA = "root";

  private CaseMode _caseMode;

  /**
   * Returns the <code>Schema</code> instance that is parsed from the specified schema description file.
   *
   * @param schemaURL the url to the schema description file to load
   * @return the <code>Schema</code> instance that is parsed from the schema definition file
   * @throws MalformedURLException if the supplied <code>schemaURL</code> is illegal and the schema cannot be read
   * @throws SchemaException if an error occurs during parsing of the schema
   */
  public SchemaImpl read(final String schemaURL, final SerializerContext context) throws MalformedURLException,
                                                                                         SchemaException {
    return read(new URL(schemaURL), context);
  }

  /**
   * Returns the <code>Schema</code> instance that is parsed from the specified schema description file.
   *
   * @param url the url to the schema description file to load
   * @return the <code>Schema</code> instance that is parsed from the schema definition file
   * @throws SchemaException if an error occurs during parsing of the schema
   */
  public SchemaImpl read(final URL url, final SerializerContext context) throws SchemaException {
    final Document document = ParserFactory.getDocument(url);
    return read(document, context);
  }

  /**
   * Returns the <code>Schema</code> instance that is parsed from the specified <code>Document</code>.
   *
   * @param document the xml Document to parse
   * @return the <code>Schema</code> instance that is parsed from the description Document
   * @throws SchemaException if an error occurs during parsing of the schema
   */
  public SchemaImpl read(final Document document, final SerializerContext context) throws SchemaException {
    final Element root = document.getDocumentElement();
    // A document without any element tag is not an error; read returns null instead of a schema.
    if ((root == null) ||
        (root.getElementsByTagName(ELEMENT_TOKEN).getLength() == 0)) {
      trace("no schema specified");
      return null;
    }

    if (!root.getTagName().equals(SCHEMA_TOKEN)) {
      throw new XMLSchemaException("wrong tag: " + root.getTagName());
    }

    NodeList tables = root.getElementsByTagName(ELEMENT_TOKEN);
    // Only the first element tag describes the schema itself.
    final Element schemaElement = (Element)tables.item(0);

    String name = schemaElement.getAttribute(NAME_ATTR);
    if (ROOT_SCHEMA.equals(name)) {
      name = null;
    }

    final String xmlVersion = schemaElement.getAttribute(XML_VERSION_ATTR);
    final boolean isTemporal;
    String dbName;
    final boolean deprecated;
    // Only version 4.0 reads dbName and requires temporal="1"; any other version counts as
    // temporal unless the value is "0" and is marked deprecated.
    if (XML_VERSION_40.equals(xmlVersion)) {
      isTemporal = ONE.equals(schemaElement.getAttribute(TEMPORAL_ATTR));
      dbName = schemaElement.getAttribute(DB_NAME_ATTR); // will be empty for older versions
      deprecated = false;
    }
    else {
      isTemporal = !ZERO.equals(schemaElement.getAttribute(TEMPORAL_ATTR));
      dbName = null;
      deprecated = true;
    }

		// A database name in the context wins over the document; otherwise an absent or empty
		// dbName falls back to the schema name, which may be null for the root schema.
		if(context.getDBName() != null) {
			dbName = context.getDBName();
		}else if (dbName == null || dbName.isEmpty()) {
			// use name instead of overwrite-value or missing value
			dbName = name;
		}

    final SchemaImpl schema = new SchemaImpl(name, dbName, isTemporal, deprecated);

    tables = root.getElementsByTagName(COMPLEXTYPE_TOKEN);

    // Entity types are read before keys so the key readers can resolve them in the schema.
    final IEntityTypeSerializer entityTypeSerializer = createEntityTypeSerializer(xmlVersion);
    entityTypeSerializer.initContext(root, context);
    for (int j = 0; j < tables.getLength(); j++) {
      final Element tableElement = (Element)tables.item(j);
      entityTypeSerializer.read(tableElement, schema, context);
    }

    final IPrimaryKeySerializer primaryKeySerializer = createPrimaryKeySerializer(xmlVersion);
    tables = root.getElementsByTagName(KEY_TOKEN);
    for (int i = 0; i < tables.getLength(); i++) {
      final Element tableElement = (Element)tables.item(i);
      primaryKeySerializer.read(tableElement, schema, context);
    }

    final IForeignKeySerializer foreignKeySerializer = createForeignKeySerializer(xmlVersion);
    tables = root.getElementsByTagName(KEYREF_TOKEN);
    // A foreign key that fails to read is skipped and only logged at debug level, so one bad
    // reference does not fail the whole schema.
    for (int i = 0; i < tables.getLength(); i++) {
      final Element tableElement = (Element)tables.item(i);
      try {
        foreignKeySerializer.read(tableElement, schema, context);
      } catch (final SchemaException e) {
        if(isDebugEnabled()) {
          debug("ignoring node - " + XmlUtilities.getXML(tableElement) + " - " + e);
        }
      }
    }

    final MetaDataSerializer metaDataSerializer = createMetaDataSerializer(xmlVersion);
    tables = root.getElementsByTagName(META_VALUE_TAG_NAME);
    boolean legacyTagFound = false;
    for (int i = 0; i < tables.getLength(); ++i) {
      final Element tableElement = (Element)tables.item(i);
      // A meta entry named "version" marks a current schema; without one the schema is flagged as
      // legacy.
      if (tableElement.getAttribute(NAME_ATTR).equals(XML_VERSION_ATTR)) {
        // if "version" attribute exists, isLegacy is false
        legacyTagFound = true;
      }
      metaDataSerializer.read(tableElement, schema);
    }
    if (!legacyTagFound) {
      // legacy fs schema
      schema.setFsSchemaVersion(SchemaImpl.FS_SCHEMA_VERSION.LEGACY);
    }

    // overwrite case mode (if specified)
    if (_caseMode != null) {
      schema.setCaseMode(_caseMode);
    }

    return schema;
  }

  /**
   * Creates a XML <code>Document</code>, which contains the serialized schema information.
   *
   * @param schema the <code>Schema</code> to serialize
   * @return the <code>Document</code> which contains the serialized schema information
   * @throws SchemaException if an error occurs during serialization of the schema
   */
  public Document write(final Schema schema, final SerializerContext context) throws SchemaException {
    final Document document = ParserFactory.getDocumentBuilder().newDocument();
    Element root = document.createElementNS(SCHEMA_NAMESPACE_URI, SCHEMA_TOKEN);
    root.setAttribute(XMLNS_XS_ATTR, SCHEMA_NAMESPACE_URI);
    document.appendChild(root);

    root = document.createElementNS(SCHEMA_NAMESPACE_URI, ELEMENT_TOKEN);

    String schemaName = schema.getName();
    if (schemaName == null || schemaName.length() == 0) {
      schemaName = ROOT_SCHEMA;
    }
		final String dbName = schema.getDBName();
    // Writing always uses format 4.0, whatever version the schema was read from.
    final String xmlVersion = XML_VERSION_40;
    root.setAttribute(NAME_ATTR, schemaName);
		// An empty or null dbName is left out, which read turns back into the schema name.
		if(dbName != null && !dbName.isEmpty()) {
			root.setAttribute(DB_NAME_ATTR, dbName);
		}
    root.setAttribute(XML_VERSION_ATTR, XML_VERSION_40);
    root.setAttribute(TEMPORAL_ATTR, schema.isTemporal() ? ONE : ZERO);

    document.getDocumentElement().appendChild(root);

    final IEntityTypeSerializer entityTypeSerializer = createEntityTypeSerializer(xmlVersion);
    entityTypeSerializer.write(root, schema, context);

    final MetaDataSerializer metadataSerializer = createMetaDataSerializer(xmlVersion);
    metadataSerializer.write(root, schema);

    return document;
  }

  /**
   * Any version other than 4.0, including a missing one, selects the 3.x serializers.
   */
  protected IEntityTypeSerializer createEntityTypeSerializer(final String xmlVersion) {
    if(XML_VERSION_40.equals(xmlVersion)) {
      return new EntityTypeSerializer(createPrimaryKeySerializer(xmlVersion),
          createForeignKeySerializer(xmlVersion));
    } else {
      return new EntityTypeSerializer31();
    }
  }

  protected IPrimaryKeySerializer createPrimaryKeySerializer(final String xmlVersion) {
    if(XML_VERSION_40.equals(xmlVersion)) {
      return new PrimaryKeySerializer();
    } else {
      return new PrimaryKeySerializer31();
    }
  }

  public IForeignKeySerializer createForeignKeySerializer(final String xmlVersion) {
    if(XML_VERSION_40.equals(xmlVersion)) {
      return new ForeignKeySerializer(createPrimaryKeySerializer(xmlVersion));
    } else {
      return new ForeignKeySerializer31();
    }
  }

  protected MetaDataSerializer createMetaDataSerializer(final String xmlVersion) {
    if(XML_VERSION_40.equals(xmlVersion)) {
      return new MetaDataSerializer();
    } else {
      return new MetaDataSerializer();
    }
  }

  public void setCaseMode(final CaseMode caseMode) {
    _caseMode = caseMode;
  }

}
