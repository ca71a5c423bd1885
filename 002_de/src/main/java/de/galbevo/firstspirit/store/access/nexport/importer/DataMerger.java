package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.StringUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.exporter.DataSplitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Merges the content values from the language dependent
 * data files into one data XML. It also handles
 * fallback languages.
 */
class DataMerger {

    private static final String SOLE = EditorValue.SOLE_LANGUAGE.getAbbreviation();
    private static final String FALLBACK = EditorValue.FALLBACK_LANGUAGE.getAbbreviation();

    private final ImportContext _context;
    private final ImportElement _importElement;
    private final IDProvider _targetElement;
    /**
     * Rebuilt at the start of every build call, so one merger can be reused for several builds but
     * not concurrently. The TreeMap sorts CMS_VALUE entries by editor name, which keeps the output
     * stable.
     */
    private Map<String, List<Element>> _editor2nodes;

    DataMerger(final ImportContext context, final ImportElement importElement) {
        _context = context;
        _importElement = importElement;
        _targetElement = importElement.getTargetElement();
    }

    /**
     * Builds the merged data XML from fallback XML and actual data XML.
     * If both do not contain any content an empty string is returned.
     *
     * @param fieldSet current target FieldSet
     */
    String buildDataXml(final IDProvider fieldSet) throws IOException {
        return buildDataXml(fieldSet, "data");
    }

    /**
     * Builds the merged data XML from fallback XML and actual data XML.
     * If both do not contain any content an empty string is returned.
     */
    String buildDataXml() throws IOException {
        return buildDataXml(_targetElement, "data");
    }

    /**
     * Builds the fallback data XML file.
     * If no content is to be imported an empty string is returned.
     */
    String buildFallbackXml() throws IOException {
        return buildDataXml(_targetElement, "GomDefaults", "fallback");
    }

    /**
     * For each language, the prefixes are tried in order and the first existing file wins. Order
     * of collection: project languages, then SOLE, then FALLBACK; LANG entries come out in this
     * order.
     */
    private String buildDataXml(final IDProvider targetElement, final String... prefixes) throws IOException {
        _editor2nodes = new TreeMap<>();
        collectLanguageValues(targetElement, prefixes);
        collectLanguageValues(FALLBACK, prefixes);
        return buildDataXmlFromMap();
    }

    String buildMetaXml() throws IOException {
        _editor2nodes = new TreeMap<>();
        // Meta data is read only for SOLE, not per project language.
        collectLanguageValues(SOLE, "meta");
        return buildDataXmlFromMap();
    }

    private void collectLanguageValues(final IDProvider targetElement, final String... prefixes) throws IOException {
        // Languages come from the given element's project, which may differ from the target
        // element.
        final List<Language> languages = targetElement.getProject().getLanguages();
        for (Language language : languages) {
            collectLanguageValues(language.getAbbreviation(), prefixes);
        }
        collectLanguageValues(SOLE, prefixes);
    }

    private void collectLanguageValues(final String lang, final String... prefixes) throws IOException {
        // get file content and append FIELD elements to append list
        String xml = null;
        for (String prefix : prefixes) {
            xml = ExportUtil.getStringFileContent(_context, _importElement, false, DataSplitter.buildExportFileName(prefix, lang));
            if (xml != null) {
                break;
            }
        }
        // Treats a missing file and an empty file alike; requireNonNull cannot fail after this
        // check.
        if (!StringUtil.isEmpty(xml)) {
            final Document document = XmlUtilities.nparse(Objects.requireNonNull(xml));
            for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                // Only direct FIELD children of the root element are used.
                if (node instanceof Element && "FIELD".equals(node.getNodeName())) {
                    final Element field = (Element) node;
                    // add temporary lang attribute
                    field.setAttribute("lang", lang);
                    // get name of field
                    final String editorName = field.getAttribute("name");
                    // find/create element list of same named field in map
                    getElementsForEditor(editorName).add(field);
                }
            }
        }
    }

    /**
     * Several languages add to one list per editor name, which becomes one CMS_VALUE with several
     * LANG entries.
     */
    private List<Element> getElementsForEditor(final String editorName) {
        List<Element> result = _editor2nodes.get(editorName);
        if (result == null) {
            result = new ArrayList<>();
            _editor2nodes.put(editorName, result);
        }
        return result;
    }

    private String buildDataXmlFromMap() {
        // quickreturn within edge cases
        if (_editor2nodes.isEmpty()) {
            // Empty string rather than null, so callers that check only for null still overwrite
            // the data.
            return "";
        }

        final StringBuilder xml = new StringBuilder(128);
        xml.append("<TEMPLATECONTENT>");

        for (Map.Entry<String, List<Element>> entry : _editor2nodes.entrySet()) {
            final String editorName = entry.getKey();
            xml.append("<CMS_VALUE name='").append(editorName).append("'>");

            for (Element field : entry.getValue()) {
                // Reads back the temporary lang attribute. The output has the form <CMS_VALUE
                // name='x'><LANG id='..' set='1'>inner field XML</LANG></CMS_VALUE>.
                xml.append("<LANG id='").append(field.getAttribute("lang")).append("' set='1'>");
                // field node content is converted to xml
                for (Node child = field.getFirstChild(); child != null; child = child.getNextSibling()) {
                    // Only the children are copied; the FIELD wrapper and its lang and name
                    // attributes are not part of the output.
                    xml.append(XmlUtilities.getXML(child));
                }
                xml.append("</LANG>");
            }

            xml.append("</CMS_VALUE>");
        }

        xml.append("</TEMPLATECONTENT>");
        return xml.toString();
    }

}
