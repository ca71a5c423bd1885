/*
 * Splits the XML form of a data object into one XML export file per language. createExportFiles
 * parses the XML. mapLanguageToNodeWrappers then walks the root's CMS_VALUE children and collects,
 * per LANG id, every LANG element marked as set. Finally toXml turns each language's list into a
 * FIELDS document with one FIELD per CMS_VALUE name. The per-language lists live in _languageMap,
 * which mapLanguageToNodeWrappers replaces on each call and the private helpers fill, so those
 * helpers only work after that call has set it.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSplitter {

  private static final String FIELDS_TAG = "FIELDS";

  public static final String FIELD_TAG = "FIELD";

  public static final String FALLBACK_LANGUAGE_MARKER = "@fallback";

  private static final String FILENAME_EXTENSION = ".xml";

  private static final String SOLE = EditorValue.SOLE_LANGUAGE.getAbbreviation();

  private static final String FALLBACK = EditorValue.FALLBACK_LANGUAGE.getAbbreviation();

  private final IDProvider _element;

  private final Data _data;

  /**
   * Rebuilt by every mapLanguageToNodeWrappers call; keys are LANG ids, and each list keeps the
   * CMS_VALUE order of the source document.
   */
  private Map<String, List<NodeWrapper>> _languageMap;

  private final String _filenamePrefix;

  /**
   * The element becomes the owner of every produced file, and the prefix is the base name that
   * buildExportFileName extends per language.
   */
  DataSplitter(final IDProvider element, final Data data, final String filenamePrefix) {
    _element = element;
    _data = data;
    _filenamePrefix = filenamePrefix;
  }

  List<? extends ExportFileInfo> createExportFiles() {
    // Without data there is nothing to split, so no file is produced, not even an empty FIELDS
    // document.
    if (!_data.hasData()) {
      return Collections.emptyList();
    }

    String dataXMl = _data.toXml();
    return createExportFiles(dataXMl);
  }

  List<? extends ExportFileInfo> createExportFiles(final String dataXMl) {
    final Document document = XmlUtilities.nparse(dataXMl);
    final Map<String, List<NodeWrapper>> languageMap = mapLanguageToNodeWrappers(document);

    // One file per language key; the files come out in HashMap iteration order, not in document
    // order.
    final List<ExportFileInfo> result = new ArrayList<ExportFileInfo>(languageMap.size());
    for (final Map.Entry<String, List<NodeWrapper>> entry : languageMap.entrySet()) {
      final String language = entry.getKey();
      final String fileName = buildExportFileName(_filenamePrefix, language);
      final List<NodeWrapper> nodeWrappers = entry.getValue();
      final String xml = toXml(nodeWrappers);
      result.add(new StaticExportFileInfo(_element, fileName, ExportUtil.toByteArray(xml, false), "text/xml"));
    }

    return result;
  }

  /**
   * Picks the name by language: the sole-language abbreviation gives baseName plus ".xml", the
   * fallback abbreviation inserts FALLBACK_LANGUAGE_MARKER, and any other code is added with a
   * dot, e.g. ("page", "en") gives "page.en.xml".
   */
  public static String buildExportFileName(final String baseName, final String language) {
    final String fileName;
    if (SOLE.equals(language)) {
      fileName = baseName + FILENAME_EXTENSION;
    } else if (FALLBACK.equals(language)) {
      fileName = baseName + FALLBACK_LANGUAGE_MARKER + FILENAME_EXTENSION;
    } else {
      fileName = baseName + '.' + language + FILENAME_EXTENSION;
    }
    return fileName;
  }

  Map<String, List<NodeWrapper>> mapLanguageToNodeWrappers(Document document) {
    _languageMap = new HashMap<String, List<NodeWrapper>>();
    // Only direct children of the root are scanned; advanceToElement skips text and other
    // non-element nodes between them.
    Element e = advanceToElement(document.getDocumentElement().getFirstChild());
    while (e != null) {
      if ("CMS_VALUE".equals(e.getTagName())) {
        final String name = e.getAttribute("name");
        // A CMS_VALUE without a name attribute is skipped, because its name is what labels the
        // FIELD in the output.
        if (!name.isEmpty()) {
          extractLanguageNodes(name, e);
        }
      }
      e = advanceToElement(e.getNextSibling());
    }

    return _languageMap;
  }

  private void extractLanguageNodes(String name, Element e) {
    Element languageNode = advanceToElement(e.getFirstChild());
    while (languageNode != null) {
      final String tagName = languageNode.getTagName();
      if ("LANG".equals(tagName)) {
        final String language = languageNode.getAttribute("id");
        // Only LANG elements with set="1" and a non-empty id count, e.g. a CMS_VALUE with LANG
        // id="EN" set="1" and LANG id="DE" set="0" adds an entry under "EN" only.
        final boolean isSet = "1".equals(languageNode.getAttribute("set"));
        if (isSet && !language.isEmpty()) {
          // add value
          final NodeWrapper nodeWrapper = new NodeWrapper(name, languageNode);
          final List<NodeWrapper> nodeWrappers = getNodeWrappers(language);
          nodeWrappers.add(nodeWrapper);
        }
      }
      languageNode = advanceToElement(languageNode.getNextSibling());
    }
  }

  /**
   * Builds the file text: a UTF-8 XML declaration, a FIELDS root, and per wrapper a FIELD whose
   * name attribute is the CMS_VALUE name and whose body is the serialized children of the LANG
   * element.
   */
  private static String toXml(final List<NodeWrapper> nodeWrappers) {
    final StringBuilder xml = new StringBuilder(128);
    xml.append("<?xml version='1.0' encoding='UTF-8'?>\n<").append(FIELDS_TAG).append(">\n");

    for (final NodeWrapper nodeWrapper : nodeWrappers) {
      xml.append("\t<").append(FIELD_TAG).append(" name='").append(nodeWrapper.getName()).append("'>");

      final NodeList nodeList = nodeWrapper.getContent();
      // NodeList.item returns null for an index past the end, and that is what ends this loop.
      for (int i = 0; ; i++) {
        final Node contentNode = nodeList.item(i);
        if (contentNode == null) {
          break;
        }

        xml.append(XmlUtilities.getXML(contentNode));
      }

      xml.append("</").append(FIELD_TAG).append(">\n");
    }

    xml.append("</").append(FIELDS_TAG).append(">");
    return xml.toString();
  }

  /**
   * Returns the list for a language, creating and registering an empty one on first use so callers
   * can add to it directly.
   */
  private List<NodeWrapper> getNodeWrappers(final String language) {
    List<NodeWrapper> nodeWrappers = _languageMap.get(language);
    if (nodeWrappers == null) {
      nodeWrappers = new ArrayList<NodeWrapper>();
      _languageMap.put(language, nodeWrappers);
    }
    return nodeWrappers;
  }

  /**
   * Returns node itself if it is an Element, otherwise the first following sibling that is one, or
   * null when the siblings run out.
   */
  private static Element advanceToElement(Node node) {
    while (node != null && !(node instanceof Element)) {
      node = node.getNextSibling();
    }
    return node == null ? null : (Element) node;
  }

  /**
   * Pairs a CMS_VALUE name with one of its LANG elements; getContent returns that element's live
   * child list.
   */
  static class NodeWrapper {

    private final String _name;
    private final Element _node;

    NodeWrapper(final String name, final Element node) {
      _name = name;
      _node = node;
    }

    String getName() {
      return _name;
    }

    Element getLanguageNode() {
      return _node;
    }

    NodeList getContent() {
      return _node.getChildNodes();
    }
  }

}
