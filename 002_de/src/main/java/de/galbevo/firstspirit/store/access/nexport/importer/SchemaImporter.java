/*
 * Imports schema elements in two phases. In sourceInit, a schema found in both source and target
 * records a layer mapping. In targetImport, the mapped layer is applied, checked against the
 * server's layers, and then Schema.xml and Layout.xml are loaded into the target schema.
 * Schema.xml is handled in one of two forms, chosen by the element's export version. Legacy
 * exports get a dbname attribute spliced into the text, while current ones have their attributes
 * rewritten on a DOM tree before import.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.xml.DomWriter;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.LayerMapper;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.or.schema.Schema;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports a schema.
 *
 */
public class SchemaImporter extends AbstractImporter {

  /**
   * Attribute name used by older exports. transformAttributes replaces it with dbName and name.
   */
  @Deprecated
  private static final String EXPORT_NAME_ATTRIBUTE = "xname";

  /**
   * Constructor.
   */
  public SchemaImporter() {
  }

  @Override
  public void sourceInit(final ImportContext context, final ImportElement importElement) throws IOException {
    final IDProvider sourceElement = importElement.getSourceElement();
    // Non-schema elements and imports without a layer mapper record nothing.
    if (sourceElement instanceof SchemaImpl) {
      final LayerMapper layerMapper = context.getImportParameters().getLayerMapper();
      if (layerMapper != null) {
        final SchemaImpl sourceSchema = (SchemaImpl)sourceElement;
        final SchemaImpl targetSchema = (SchemaImpl)context.getLocalElement(importElement.getEntryReference());
        if (targetSchema != null) {
          // When a local schema already matches, the source schema is mapped to it. Otherwise only
          // the mapper's getMappedLayer is called for the source schema.
          layerMapper.setMappedLayer(sourceSchema, targetSchema);
        } else {
          layerMapper.getMappedLayer(sourceSchema);
        }
      }
    }
  }

  @Override
  public void targetImport(final ImportContext context, final ImportElement importElement) throws IOException {
    final IDProvider targetElement = importElement.getTargetElement();
    if (targetElement instanceof SchemaImpl) {
      final SchemaImpl schema = (SchemaImpl)targetElement;
      String mappedLayer;
      final LayerMapper layerMapper = context.getImportParameters().getLayerMapper();
      if (layerMapper != null) {
        mappedLayer = layerMapper.getMappedLayer(schema);
        // A null mapping leaves the schema's current layer in place.
        if (mappedLayer != null) {
          schema.setLayer(mappedLayer);
        }
      }
      mappedLayer = schema.getLayer();
      // A null or empty layer skips the server check. A non-empty layer name the server does not
      // know aborts the import before any schema XML is applied.
      if (mappedLayer != null && !mappedLayer.isEmpty()) {
        final ContentManager contentManager = context.getConnection().getManager(ContentManager.class);
        final LayerDTO layer = contentManager.getLayer(mappedLayer);
        if (layer == null) {
          throw new IllegalStateException("Layer '" + mappedLayer + "' doesn't exist on server.");
        }
      }
      // Called whether or not a layer was set or mapped.
      schema.createCheckDefaultLayer();
      final String schemaXml = ExportUtil.getStringFileContent(context, importElement, false, "Schema.xml");
      if (schemaXml != null) {
        final String version = importElement.getInfoProperty("ExportVersion");
        // The ExportVersion info property chooses between the legacy text splice and the DOM-based
        // rewrite.
        if (ExportUtil.isLegacyExportVersion(version)) {
          legacySchemaImport(importElement, schema, schemaXml);
        } else {
          schemaImport(schema, schemaXml);
        }
      }
      final String layoutXml = ExportUtil.getStringFileContent(context, importElement, false, "Layout.xml");
      if (layoutXml != null) {
        schema.setLayout(layoutXml);
      }
    }
  }

  /**
   * Inserts a dbname attribute into the first "<xs:element " tag only. The offset i + 11 cuts just
   * before that tag's trailing space. For example, with dbName "db", the text <xs:element
   * name="a"> becomes <xs:element dbname="db" name="a">. Without the tag or the dbName property,
   * the text is imported unchanged.
   */
  private static void legacySchemaImport(final ImportElement importElement, final SchemaImpl schema, final String schemaXml) throws IOException {
    int i;
    String content = schemaXml;
    if ((i = content.indexOf("<xs:element ")) != -1) {
      final String dbName = importElement.getInfoProperty("dbName");
      if (dbName != null) {
        content = content.substring(0, i + 11) + " dbname=\"" + dbName + '"' + content.substring(i + 11);
      }
    }
    schema.importOrSchema(content);
  }

  private static void schemaImport(final SchemaImpl schema, final String schemaXml) throws IOException {
    final Schema orSchema = schema.getOrSchema();
    // The tree is rewritten in place, stripped of whitespace nodes, and serialized back to a UTF-8
    // string before import.
    final Element root = XmlUtilities.nparse(schemaXml).getDocumentElement();
    transformAttributes(root, orSchema);
    XmlUtilities.consumeWhiteSpaces(root);
    schema.importOrSchema(DomWriter.getXml(root, true, true, "UTF-8"));
  }

  /**
   * Works recursively over every element. An xname attribute is renamed to both dbName and name,
   * so xname="col1" becomes dbName="col1" name="col1". An xs:element with a version but no name
   * gets the schema's DB name and name. Every other element without dbName gets an empty one.
   */
  static void transformAttributes(final Element element, final Schema orSchema) {
    String exportName;
    if (element.hasAttribute(EXPORT_NAME_ATTRIBUTE)) { // convert the legacy export name attribute
      exportName = element.getAttribute(EXPORT_NAME_ATTRIBUTE);
      element.setAttribute("dbName", exportName);
      element.setAttribute("name", exportName);
      element.removeAttribute(EXPORT_NAME_ATTRIBUTE);
    }
    if ("xs:element".equals(element.getTagName()) && element.hasAttribute("version")) { // element
      if (!element.hasAttribute("name")) {
        element.setAttribute("dbName", orSchema.getDBName());
        element.setAttribute("name", orSchema.getName());
      }
    } else {
      if (!element.hasAttribute("dbName")) {
        element.setAttribute("dbName", "");
      }
    }
    if (element.hasChildNodes()) {
      final NodeList nodeList = element.getChildNodes();
      // The length is read once. Changing attributes does not alter the child list.
      for (int i = 0, length = nodeList.getLength(); i < length; i++) {
        final Node node = nodeList.item(i);
        if (node instanceof Element) {
          transformAttributes((Element)node, orSchema);
        }
      }
    }
  }

}
