/*
 * Carries link data through the translation XML and back. Export appends a LINK element naming the
 * link template and type, puts a CDATA section inside it holding the Base64 of the data's UTF-8
 * XML, and then lets DataTranslationHandler add the translatable values. Import starts at
 * createLink, which resolves the template by UID and falls back to the part before the last dot.
 * It then creates a target-language link and passes it to importTranslation. That method takes one
 * of three paths: text/comment attributes, text/comment child elements, or decoding the embedded
 * data. Links whose type is not "genericLink" take the legacy branches, and every decoded import
 * ends by rewriting source-language references to the target language.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.OptionsEditorValue;
import de.galbevo.firstspirit.access.editor.TextEditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEntryProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIncludeConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIncludeOptions;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabeledValueEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomList;
import de.galbevo.firstspirit.access.store.templatestore.gom.IncludeType;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.client.access.editor.translation.handler.element.DataTranslationHandler;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Tool methods for link translation.
 */
public class LinkTranslationHelper {

    public static final String TAG_NAME = "LINK";
    public static final String LEGACY_TAG_NAME = "CMS_LINK";

    /**
     * Used only when exporting legacy links. With include set to true it accepts just the variable
     * names "text" and "comment", so DataTranslationHandler receives only those two.
     */
    private static final LinkVariableNameFilter LEGACY_FILTER = new LinkVariableNameFilter(true, "text", "comment");

    private LinkTranslationHelper() {
    }

    /**
     * Declares the LINK element under the given parent. It gets two NMTOKEN attributes,
     * linktemplate and type, and its content may mix character data with CMS_VALUE elements.
     */
    public static void extendDTD(final ElementType parentElementType) {
        final ElementType linkType = parentElementType.getElementType(TAG_NAME);

        linkType.addAttribute("linktemplate", Attribute.Type.NMTOKEN, true);
        linkType.addAttribute("type", Attribute.Type.NMTOKEN, true);

        linkType.allowContentElementTypes("#PCDATA", "CMS_VALUE");
    }

    /**
     * The LINK element is appended to the parent before the data is written, so the encoded
     * snapshot and the handler output end up inside it. Legacy handling is chosen from the link's
     * type name.
     */
    static void exportTranslatable(final Link link, final Element element,
                                   final ExportContext<TranslationExportConfiguration> context) {
        final Element linkNode = element.getOwnerDocument().createElement(TAG_NAME);

        linkNode.setAttribute("linktemplate", link.getTemplateName());
        linkNode.setAttribute("type", link.getTypeName());

        element.appendChild(linkNode);

        exportTranslatable(link.getData(), linkNode, context, isLegacy(link));
    }

    static void exportTranslatable(final Data data, final Element element,
                                   final ExportContext<TranslationExportConfiguration> context) {
        exportTranslatable(data, element, context, false);
    }

    /**
     * Writes a complete snapshot of the data first and then the translatable values. Inside the
     * element, the encoded payload therefore comes before anything the handler appends.
     */
    @SuppressWarnings("unchecked")
    private static void exportTranslatable(final Data data, final Element element,
                                           final ExportContext<TranslationExportConfiguration> context,
                                           final boolean legacy) {
        // The data XML is turned into UTF-8 bytes and then Base64, so its markup cannot clash with
        // the surrounding document. importTranslation undoes this with base64Decode and UTF-8.
        final String encoded = CryptoUtilities.base64Encode(data.toXml().getBytes(StandardCharsets.UTF_8));

        final CDATASection cdata = element.getOwnerDocument().createCDATASection(encoded);

        element.appendChild(cdata);

        // The handler gets the context returned by derive(false) rather than the caller's context.
        final ExportContext<TranslationExportConfiguration> langIndependentContext = context.derive(false);

        // Non-legacy links get no filter (null). Legacy links get LEGACY_FILTER.
        DataTranslationHandler.exportTranslatable(data, element, langIndependentContext, legacy ? LEGACY_FILTER : null);
    }

    /**
     * Picks exactly one import path. Attributes win: if either a text or a comment attribute
     * exists, text and comment child elements are ignored. The second path is chosen when
     * getElementsByTagName finds text or comment elements at any depth. If there are none of
     * either, the Base64 payload is decoded.
     */
    static void importTranslation(final Link link, final Element linkElement,
                                  final ImportContext<TranslationImportConfiguration> context) {
        if (linkElement.hasAttribute("text") || linkElement.hasAttribute("comment")) {
            // link text and comment given as attributes
            cleanUpLinkElement(linkElement, context);

            if (linkElement.hasAttribute("text")) {
                link.setText(linkElement.getAttribute("text"));
            }

            if (linkElement.hasAttribute("comment")) {
                link.setComment(linkElement.getAttribute("comment"));
            }
        } else if (linkElement.getElementsByTagName("text").getLength() > 0
            || linkElement.getElementsByTagName("comment").getLength() > 0) {
            // assimilate link attributes
            cleanUpLinkElement(linkElement, context);
            // Runs after the cleanup, so the renamed "section" attribute and the target-language
            // "language" value are the ones copied into the data.
            assimilateLinkAttributes(link, linkElement, context);

            List<Element> list;

            // Only the first matching element is used for the text, and likewise for the comment
            // below.
            list = TranslationHelper.getElementsByTagName(linkElement, "text", false);
            if (!list.isEmpty()) {
                link.setText(list.get(0).getTextContent());
            }

            list = TranslationHelper.getElementsByTagName(linkElement, "comment", false);
            if (!list.isEmpty()) {
                link.setComment(list.get(0).getTextContent());
            }
        } else {
            // The data is imported and then handed back with setData, so the link receives the
            // modified values.
            final Data data = link.getData();
            importTranslation(data, linkElement, context, isLegacy(link));
            link.setData(data);
        }
    }

    /**
     * Sets the (legacy) link attributes as Text values of the data object.
     */
    private static void assimilateLinkAttributes(Link link, Element linkElement, ImportContext<TranslationImportConfiguration> context) {
        // Copies each attribute of the element into the data value with the same name. A value is
        // set only for a text editor, and always with a null language. Unknown names and non-text
        // editors are logged at debug level and skipped. A rejected value is logged as an error
        // and the loop continues. The data is written back only if the element has at least one
        // attribute. Example: section="intro" sets the "section" text value to "intro".
        final NamedNodeMap attributes = linkElement.getAttributes();

        if (attributes.getLength() > 0) {
            final Data data = link.getData();

            for (int i = 0; i < attributes.getLength(); i++) {
                final Node attribute = attributes.item(i);
                final DataValue dataValue = data.get(attribute.getNodeName());
                if (dataValue != null) {
                    final EditorValue<?> editorValue = dataValue.getEditor();
                    if (editorValue instanceof TextEditorValue) {
                        try {
                            ((TextEditorValue) editorValue).set(null, attribute.getNodeValue());
                        } catch (InvalidValueException e) {
                            context.logError("Invalid value", e);
                        }
                    } else {
                        context.logDebug("Not a text editor value '" + attribute.getNodeName() + '\'');
                    }
                } else {
                    context.logDebug("Invalid attribute name '" + attribute.getNodeName() + '\'');
                }
            }
            link.setData(data);
        }
    }

    static void importTranslation(final Data data, final Element linkElement,
                                  final ImportContext<TranslationImportConfiguration> context) {
        importTranslation(data, linkElement, context, false);
    }

    /**
     * Works in a fixed order: extract and decode the payload, restore the data (legacy CMS_VALUE
     * parsing or DataBuilder), run the default DataTranslationHandler import, and then replace
     * source-language references.
     */
    @SuppressWarnings("unchecked")
    private static void importTranslation(final Data data, final Element linkElement,
                                          final ImportContext<TranslationImportConfiguration> context,
                                          final boolean legacy) {
        // get Base64 encoded Data
        String encryptedData = "";
        // Scans only direct children and takes the first text node whose trimmed content is not
        // empty. This skips the whitespace indentation that precedes child elements.
        for (Node childNode = linkElement.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
            // find the first Text node, which is not the indentation before the element node
            if (childNode.getNodeType() == Node.TEXT_NODE) {
                final Text text = (Text) childNode;
                final String content = text.getTextContent();
                if (!StringUtil.isEmpty(content.trim())) {
                    encryptedData = content;
                    break;
                }
            }
        }

        // Reverses the export encoding: Base64 decoding, then UTF-8 decoding.
        final String textualData = new String(CryptoUtilities.base64Decode(encryptedData), StandardCharsets.UTF_8);

        if (legacy) {
            // read in legacy mode - old value/index combination
            final Document doc = XmlUtilities.nparse(textualData);
            final Element templateContent = doc.getDocumentElement();
            for (Node child = templateContent.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE && "CMS_VALUE".equals(child.getNodeName()) && child.hasChildNodes()) {
                    String attrName = ((Element)child).getAttribute("name");
                    Node langNode = child.getFirstChild();
                    if (langNode != null && langNode.getNodeType() == Node.ELEMENT_NODE && "LANG".equals(langNode.getNodeName()) && langNode.hasChildNodes()) {
                        Node textNode = langNode.getFirstChild();
                        if (textNode.getNodeType() == Node.ELEMENT_NODE && "TEXT".equals(textNode.getNodeName()) && textNode.getTextContent() != null) {
                            String content = textNode.getTextContent();

                            // A reference with an unexpected prefix is logged as a warning and not
                            // imported. For example, mediaref "pageref:x" is skipped, while
                            // sitestoreref "pageref:x" is accepted.
                            if (isInvalidMediaRef(attrName, content) || isInvalidSiteStoreRef(attrName, content)) {
                                // skip importing invalid values
                                context.logWarning("Invalid value '" + content + "' for attribute '" + attrName + "', skipping import");
                                continue;
                            }

                            // Only an exact match of the source abbreviation is replaced: with
                            // source "de" and target "en", "de" becomes "en" and "fr" stays.
                            // section_id is stored under "section", and section_anchor and localId
                            // are dropped, matching cleanUpLinkElement.
                            if ("language".equals(attrName)) {
                                if (context.getSourceLanguage().getAbbreviation().equals(content)) {
                                    content = context.getTargetLanguage().getAbbreviation();
                                }
                            } else if ("section_id".equals(attrName)) {
                                attrName = "section";
                            } else if ("section_anchor".equals(attrName) || "localId".equals(attrName)) {
                                // ignored in legacy mode
                                continue;
                            }

                            setLegacyLinkAttribute(data, attrName, content, context);
                        }
                    }
                }
            }
        } else {
            // Builds a fresh Data from the decoded XML against this data's GOM provider, with
            // default, meta and release handling disabled. DataUtil.copy then moves the values
            // into the existing object for every language LanguageAgent reports, so the caller's
            // reference sees the result.
            final DataBuilder builder = new DataBuilder(context);
            builder.forDefault(false).forMeta(false).forRelease(false);
            builder.basedOn(data.getGomProvider());
            builder.from(textualData);
            DataUtil.copy(builder.toData(), data, data.getGomProvider(),
                context.requireSpecialist(LanguageAgent.TYPE).getLanguages());
        }

        // continue with default translation
        DataTranslationHandler.importTranslation(data, linkElement, context, true);

        doSourceLanguageReplacement(data, context);
    }

    /**
     * Replaces language options and "language" text values that refer to the source language
     * with the target language.
     */
    private static void doSourceLanguageReplacement(Data data, ImportContext<TranslationImportConfiguration> context) {
        for (DataValue dataValue : data) {
            final EditorValue<?> editorValue = dataValue.getEditor();
            GomFormElement form = editorValue.getForm();
            if (form instanceof GomEntryProvider) {
                // there is a selectable entry...
                GomEntryProvider gomEntryProvider = (GomEntryProvider) form;
                GomList<GomLabeledValueEntry> gomList = gomEntryProvider.getEntries();
                GomIncludeConfiguration configuration = gomList.getIncludeConfiguration();
                if (configuration instanceof GomIncludeOptions) {
                    GomIncludeOptions gomIncludeOptions = (GomIncludeOptions) configuration;
                    if (gomIncludeOptions.getType() == IncludeType.LANGUAGE) {
                        // of option type: LANGUAGE
                        if (editorValue.getValueType().isAssignableFrom(Option.class)) {
                            // editor is of assignable type
                            EditorValue<Option> optionEditorValue = (EditorValue<Option>) editorValue;
                            Option selectedOption = optionEditorValue.get(context.getSourceLanguage());
                            if (selectedOption != null && selectedOption.getValue().equals(context.getSourceLanguage())) {
                                OptionsEditorValue optionsEditorValue = (OptionsEditorValue) editorValue;
                                // The option is looked up in the option model for the target
                                // language, so the value set belongs to that language's option
                                // list.
                                OptionModel targetOptionModel = optionsEditorValue.getOptionModel(context.getTargetLanguage());
                                final Option option = TranslationHelper.findOption(targetOptionModel, context.getTargetLanguage());
                                try {
                                    optionEditorValue.set(context.getTargetLanguage(), option);
                                } catch (InvalidValueException e) {
                                    context.logError("Option '" + context.getTargetLanguage().getAbbreviation() + "' is no valid value", e);
                                }
                            }
                        }
                    }
                }
            } else if ("language".equals(dataValue.getName()) && editorValue instanceof TextEditorValue) {
                TextEditorValue textEditorValue = (TextEditorValue) editorValue;
                if (context.getSourceLanguage().getAbbreviation().equals(textEditorValue.get(context.getSourceLanguage()))) {
                    try {
                        textEditorValue.set(context.getTargetLanguage(), context.getTargetLanguage().getAbbreviation());
                    } catch (InvalidValueException e) {
                        context.logError('\'' + context.getTargetLanguage().getAbbreviation() + "' is no valid value", e);
                    }
                }
            }
        }
    }

    /**
     * Returns null after logging an error if no template is found. Otherwise it returns a link
     * created for the target language and already filled by importTranslation. The fallback drops
     * everything after the last dot: "teaser.v2" is tried, then "teaser". A UID without a dot gets
     * no second lookup.
     */
    static Link createLink(final Element linkElement, final ImportContext<TranslationImportConfiguration> context) {
        StoreAgent storeAgent = context.requireSpecialist(StoreAgent.TYPE);

        final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE, false);

        final String linkTemplateUid = linkElement.getAttribute("linktemplate");

        LinkTemplate linkTemplate = (LinkTemplate) templateStore.getStoreElement(linkTemplateUid, LinkTemplate.UID_TYPE);
        if (linkTemplate == null) {
            final int subNameIndex = linkTemplateUid.lastIndexOf('.');
            if (subNameIndex > -1) {
                final String subName = linkTemplateUid.substring(0, subNameIndex);
                linkTemplate = (LinkTemplate) templateStore.getStoreElement(subName, LinkTemplate.UID_TYPE);
            }

            if (linkTemplate == null) {
                context.logError("Failed to load link template '" + linkTemplateUid + "', skipping import");
                return null;
            }
        }

        final Link link = linkTemplate.createLink(context.getTargetLanguage());

        importTranslation(link, linkElement, context);

        return link;
    }

    /**
     * Changes the element in place, in this order. It removes section_anchor and localId. It
     * replaces a language attribute that equals the source abbreviation. It renames section_id to
     * section and keeps its value. Example with source "de" and target "en": language="de"
     * section_id="s1" becomes language="en" section="s1".
     */
    private static void cleanUpLinkElement(final Element linkElement,
                                           final ImportContext<TranslationImportConfiguration> context) {
        // remove attributes that are not imported
        linkElement.removeAttribute("section_anchor");
        linkElement.removeAttribute("localId");

        // if language is the source language, change it to the target
        if (linkElement.hasAttribute("language")) {
            if (context.getSourceLanguage().getAbbreviation().equals(linkElement.getAttribute("language"))) {
                linkElement.setAttribute("language", context.getTargetLanguage().getAbbreviation());
            }
        }

        // change section_id to section
        if (linkElement.hasAttribute("section_id")) {
            final String value = linkElement.getAttribute("section_id");
            linkElement.setAttribute("section", value);
            linkElement.removeAttribute("section_id");
        }
    }

    /**
     * Sets the value only when the data has a value with that name and its editor is a text
     * editor, using a null language. A missing value, a non-text editor and a rejected value are
     * each logged as errors, and the legacy import carries on.
     */
    private static void setLegacyLinkAttribute(final Data newData,
                                               final String attributeName,
                                               final String attributeValue,
                                               final ImportContext<TranslationImportConfiguration> context) {
        final DataValue dataValue = newData.get(attributeName);
        if (dataValue != null) {
            final EditorValue<?> editor = dataValue.getEditor();
            if (editor instanceof TextEditorValue) {
                try {
                    ((TextEditorValue)editor).set(null, attributeValue);
                } catch (InvalidValueException e) {
                    context.logError('\'' + attributeValue + "' is no valid value", e);
                }
            } else {
                context.logError("No editor value found for link attribute '" + attributeName + '\'');
            }
        } else {
            context.logError("No data value found for link attribute '" + attributeName + '\'');
        }
    }

    /**
     * A sitestoreref is valid when it is empty or starts with "media:", "pageref:" or
     * "pagefolder:". Any other attribute name is never reported as invalid here. Example:
     * "pagefolder:news" is valid, "foo:bar" is not.
     */
    private static boolean isInvalidSiteStoreRef(String attrName, String content) {
        return "sitestoreref".equals(attrName) && !StringUtil.isEmpty(content)
            && !content.startsWith("media:") && !content.startsWith("pageref:") && !content.startsWith("pagefolder:");
    }

    /**
     * A mediaref is valid only when it is empty or starts with "media:".
     */
    private static boolean isInvalidMediaRef(String attrName, String content) {
        return "mediaref".equals(attrName) && !StringUtil.isEmpty(content) && !content.startsWith("media:");
    }

    private static boolean isLegacy(Link link) {
        // Any type name other than exactly "genericLink" counts as legacy, and this choice selects
        // both the export filter and the import branch.
        return !"genericLink".equals(link.getTypeName());
    }

    // includes or excludes link variable names
    private static class LinkVariableNameFilter extends de.galbevo.common.TypedFilter<String> {

        private static final long serialVersionUID = -1;
        private final boolean _include;
        private final List<String> _variableNames;

        /**
         * include selects whitelist or blacklist behaviour over the given names. With include=true
         * and names "text", "comment", accept("text") is true and accept("url") is false; with
         * include=false the results are reversed.
         */
        public LinkVariableNameFilter(boolean include, String... names) {
            super(String.class);
            _include = include;
            _variableNames = Arrays.asList(names);
        }

        @Override
        public boolean accept(String element) {
            if (_include) {
                return _variableNames.contains(element);
            } else {
                return !_variableNames.contains(element);
            }
        }
    }
}
