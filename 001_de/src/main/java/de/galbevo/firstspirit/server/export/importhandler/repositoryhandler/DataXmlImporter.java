/*
 * Rewrites DATA_XML repository entries during an import, and replaces the XML of entries that hold
 * a schema definition with that of a schema built for the target. importId must run before
 * importData for the same entry, because it stores the old id in a field that importData uses to
 * look up context attributes. These are a prepared schema under importSchemas, or else a database
 * name under schemaDBNames and layer properties under schemaLayers. Without a prepared schema, the
 * XML is parsed, older schema versions get their class names mapped, and the serializer reads the
 * schema. The schema is then adapted to the target layer's JDBC layer class and written back as
 * XML.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.or.util.SchemaUtil;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.or.Layer;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;
import de.galbevo.or.schema.Schema;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataXmlImporter implements RepositoryFileImporter {


  private static final Class<?> LOGGER = DataXmlImporter.class;

  /**
   * Old id of the entry last passed to importId, so one instance holds the state of only one entry
   * at a time.
   */
  private long _oldId;

  @Override
  public boolean accept(Type type) {
    return type.equals(Types.DATA_XML);
  }

  @Override
  public long importId(ImportContext context, long oldId, Type oldType) throws IOException {
    _oldId = oldId;
    return context.getNewId(oldId);
  }

  @Override
  public Type importType(ImportContext context, long oldId, Type oldType) throws IOException {
    return oldType;
  }

  @Override
  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException {

    if (data.getLength() == 0) {
      return data;
    }

    // Read all data into a string
    String xml = ExportUtil.readInputStream(data.getInputStream(), "UTF-8");
    // Any text containing xs:schema is treated as a schema definition. All other XML is returned
    // with its content as read.
    if (xml.contains("xs:schema")) {
      // Data Type Definition
      Schema schema = null;
      @SuppressWarnings("unchecked") final Map<Long, Schema> importSchemas = (Map<Long, Schema>) context.getAttribute("importSchemas");
      if (importSchemas != null) {
        schema = importSchemas.get(_oldId);
        if (schema != null) {
          // A schema prepared in the context takes precedence, and parsing is skipped entirely.
          xml = schema.toXML();
        }
      }

      if (schema == null) {
        try {
          final Document document = XmlUtilities.parse(xml);

          // Documents whose version is not 4.0 get their class names mapped before the serializer
          // reads them.
          boolean isSchemaAndDeprecated = isSchemaAndDeprecated(document);
          if (isSchemaAndDeprecated) {
            SchemaUtil.mapClassNames(document.getDocumentElement());
          }

          @SuppressWarnings("unchecked") final Map<Long, String> schemaDBNames = (Map<Long, String>) context.getAttribute("schemaDBNames");
          @SuppressWarnings("unchecked") final Map<Long, Properties> schemaLayers = (Map<Long, Properties>) context.getAttribute("schemaLayers");
          final SerializerContext serializerContext;
          // Without a database-name map, the serializer context is built without a name. With a
          // map but no entry for this id, the looked-up null is passed to the constructor.
          if (schemaDBNames == null) {
            serializerContext = new SerializerContext();
          } else {
            serializerContext = new SerializerContext(schemaDBNames.get(_oldId));
          }

          schema = new SchemaSerializer().read(document, serializerContext);

          if (schemaLayers != null) {
            final Properties layerProperties = schemaLayers.get(_oldId);
            if (layerProperties != null) {
              // The old layer name is translated through the importer's layer mapping, and the
              // target layer's parameters are read from the ContentManager. The jdbc.layerclass
              // parameter names the class instantiated below; without it, the schema is kept as
              // read.
              final String oldLayer = layerProperties.getProperty("name");
              final String newLayer = context.getImporter().getLayerMapping().get(oldLayer);
              final ContentManager contentManager = (ContentManager) context.getManager("ContentManager");
              final Map<String, String> parameters = contentManager.getLayer(newLayer).getParameters(false);
              final String className = parameters.get("jdbc.layerclass");
              if (className != null) {
                // Reflective instantiation needs an accessible no-argument constructor, and its
                // checked failures are caught below and logged.
                final Layer layer = (Layer) Class.forName(className).newInstance();
                ((SchemaImpl) schema).updateDBTables(layer, null, false);

                // Inform the schema about case mode of the current square jdbc layer, so it can initialize
                // internal appSchema and dbSchemas correctly.
                ((SchemaImpl) schema).setCaseMode(layer.getCaseMode());
              }
            }
          }

          xml = schema.toXML();
        } catch (final SAXException e) {
          // On any of these failures, the error is logged together with the XML and the text read
          // earlier is returned, because xml is overwritten only after toXML succeeds.
          context.log("Parse error\n" + xml, e, true); //$NON-NLS-1$
        } catch (final DOMException e) {
          context.log("Parse error\n" + xml, e, true); //$NON-NLS-1$
        } catch (final ClassNotFoundException e) {
          context.log("Parse error\n" + xml, e, true); //$NON-NLS-1$
        } catch (final IllegalAccessException e) {
          context.log("Parse error\n" + xml, e, true); //$NON-NLS-1$
        } catch (final InstantiationException e) {
          context.log("Parse error\n" + xml, e, true); //$NON-NLS-1$
        } catch (final RuntimeException e) {
          context.log("Parse error\n" + xml, e, true); //$NON-NLS-1$
        }
      }
    }

    return new ByteArrayStreamContent(xml);
  }

  /*
    check the version attribute of the xs:element for the version of the schemas.

    STUDIO:
    <?xml version="1.0" encoding="utf-8"?>
    <xs:schema ...>
      <xs:element name="schema" type="schema" version="4.0" svnrevision="$Rev$"/>

    ROOT
    <?xml version="1.0"?>
    <xs:schema ...>
      <xs:element name="schema" type="schema" svnrevision="$Rev$" version="4.0"/>

    ROOT INCONSISTENTS
    <?xml version="1.0"?>
    <xs:schema ...>
      <xs:element name="schema" type="schema" svnrevision="1167" reference="true" id="de.galbevo.firstspirit.accessibility:accessibility" base-dir="..."/>

 */
  private boolean isSchemaAndDeprecated(Document document) {
    // Returns true only for an xs:schema root whose first xs:element lacks version 4.0. A missing
    // version attribute yields an empty string under DOM rules and so also counts as deprecated. A
    // document without any xs:element is not deprecated.
    Element root = document.getDocumentElement();

    if (root.getTagName()
            .equals("xs:schema") && root.getElementsByTagName("xs:element")
            .getLength() > 0) {
      NodeList nodeList = root.getElementsByTagName("xs:element");
      Element schemaElement = (Element) nodeList.item(0);
      String xmlVersion = schemaElement.getAttribute("version");

      if (!"4.0".equals(xmlVersion)) {
        return true;
      }
    }

    return false;
  }
}
