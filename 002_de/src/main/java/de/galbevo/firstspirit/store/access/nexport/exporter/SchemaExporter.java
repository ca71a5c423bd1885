package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.StringUtil;
import de.galbevo.common.xml.DomWriter;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.store.access.nexport.ElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;

import java.io.IOError;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exporter für die Elemente vom Typ {@link Schema}.
 *
 * &lt;p&gt;Erstellt werden diese Dateien:&lt;/p&gt;
 * &lt;ul&gt;
 * &lt;li&gt;Das Schema selbst als XML-Datei. Bei Schemas, die
 * {@link Schema#isSyncable() synchronisierbar} sind, werden die
 * entsprechenen Stellen innerhalb des XML-Codes, welche für
 * Synchronisation relevant sind, entfernt (z.&#8288;B. Attribut
 * "dbName").&lt;/li&gt;
 * &lt;li&gt;Der Bildschirmlayout des Schemas, falls ein solches für dieses
 * Schema vorhanden ist. Auch hier liegt das Bildschirmlayout als XML-Datei
 * vor. &lt;/li&gt;&lt;/ul&gt;
 */
public class SchemaExporter implements ElementExporter {
  /** Dateiname für Schema-Datei. */
  public static final String SCHEMA_FILE_NAME = "Schema.xml";
  /** Dateiname für Layout-Datei. */
  public static final String LAYOUT_FILE_NAME = "Layout.xml";

  @Override
  public List<? extends ExportFileInfo> exportFiles(ExportContext context, IDProvider element) {
    if (element instanceof Schema) {
      Schema schema = (Schema) element;
      List<StaticExportFileInfo> files = new ArrayList<StaticExportFileInfo>(2);

      // Schema
      final String schemaXml = getSchemaXml(schema);
      files.add(new StaticExportFileInfo(schema, SCHEMA_FILE_NAME, ExportUtil.toByteArray(schemaXml, true), ExportUtil.getXmlMimeType()));

      // Layout
      final String layoutXml = getLayoutXml(schema);
      if (layoutXml != null) {
        files.add(new StaticExportFileInfo(schema, LAYOUT_FILE_NAME, ExportUtil.toByteArray(layoutXml, true), ExportUtil.getXmlMimeType()));
      }

      return files;
    }

    return Collections.emptyList();
  }

  /**
   * Serialisiert das Schema als XML. Bei synchronisierbaren Schemas werden
   * die Annotationen entfernt, welche für Mappings benötigt werden:
   *  * //xs:element/@dbName
   *  * /@dbName
   *  * //xs:element/@name
   * Außerdem wird das Layout-Metadatum entfernt.
   *
   * @param element Element, dessen Daten gespeichert werden sollen.
   * @return XML-Definition des Elements.
   */
  private static String getSchemaXml(Schema element) {
    // Order matters: attributes and the layout meta are stripped before whitespace is consumed and
    // the XML is written.
    Element xml = new SchemaSerializer().write(element.getOrSchema(), new SerializerContext()).getDocumentElement();
    transformRootNode(element, xml);
    XmlUtilities.consumeWhiteSpaces(xml);
    return DomWriter.getXml(xml, false, true, "UTF-8");
  }

  /**
   * Returns null for a missing or empty layout, which makes the caller skip Layout.xml. A parse
   * failure is rethrown as IOError.
   */
  private static String getLayoutXml(final Schema schema) {
    try {
      final String layout = schema.getLayout();
      if (StringUtil.isEmpty(layout)) {
        return null;
      } else {
        Element xml = XmlUtilities.nparse(layout).getDocumentElement();
        XmlUtilities.consumeWhiteSpaces(xml);
        return DomWriter.getXml(xml, false, true, "UTF-8");
      }
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  /**
   * Only the first child node is examined, and only when it is an xs:element; if whitespace text
   * comes first, nothing is removed. The layout meta is removed even for schemas that are not
   * syncable.
   */
  static void transformRootNode(Schema element, Element xml) {
    NodeList childNodes = xml.getChildNodes();
    if(childNodes.getLength() >0){
      Node child = childNodes.item(0);
      if (child instanceof Element) {
        Element elementNode = (Element) child;
        if ("xs:element".equals(child.getNodeName())) {
          if(element.isSyncable()) {
            xml.removeAttribute("dbName");
            elementNode.removeAttribute("dbName");
            elementNode.removeAttribute("name");
          }
          removeLayout(elementNode);
        }
      }
    }
  }

  /**
   * Removing a child shifts the live NodeList, so the node after a removed one is not checked; a
   * second layout meta directly following one that was removed would stay.
   */
  private static void removeLayout(Element schemaElement) {
    final NodeList children = schemaElement.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      final Node node = children.item(i);
      if (node instanceof Element) {
        final Element child = (Element) node;
        if ("meta".equals(child.getTagName()) && "layout".equals(getAttribute(child, "name"))) {
          schemaElement.removeChild(child);
        }
      }
    }
  }

  /**
   * Returns null rather than the empty string DOM gives for an absent attribute, so a missing name
   * is distinguishable from an empty one.
   */
  public static String getAttribute(Element element, String attrName) {
    if (element.hasAttribute(attrName)) {
      return element.getAttribute(attrName);
    }
    return null;
  }
}
