/*
 * Embeds a Data object in a translation XML element and restores it on import. Export writes the
 * object's full XML as Base64 text in a CDATA section, then hands the translatable values to
 * DataTranslationHandler. Import reads that Base64 text back and rebuilds the data. For legacy
 * links it walks CMS_VALUE/LANG/TEXT entries, which are checked, renamed or dropped before being
 * written into text editors. Otherwise a DataBuilder parses the XML and its values are copied into
 * the target. After either path, the translated values are imported, and values still naming the
 * source language are switched to the target language.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.OptionsEditorValue;
import de.galbevo.firstspirit.access.editor.TextEditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEntryProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIncludeConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIncludeOptions;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabeledValueEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomList;
import de.galbevo.firstspirit.access.store.templatestore.gom.IncludeType;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.handler.element.DataTranslationHandler;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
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
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Translation helper for deeper integration of data of another scope.
 * If feature CORE-13028 is enabled, the encoded data is only written for language-independent export contexts.
 */
public class ChildFormDataTranslationHelper {

    /**
     * Because include is true, this filter accepts only the variable names "text" and "comment".
     * It is handed to DataTranslationHandler for legacy links; other links pass null instead.
     */
    private static final LinkVariableNameFilter LEGACY_FILTER =
            new LinkVariableNameFilter(true, "text", "comment");


    /**
     * The CDATA is appended before the handler runs, so the encoded payload comes ahead of
     * whatever the handler adds to the element.
     */
    public static void exportTranslatable(Data data, Element element, ExportContext<TranslationExportConfiguration> context, boolean isLegacyLink) {
        if (TsFeatures.CORE_13028.isDisabled() || !context.isLanguageDependent()) {
            // Base64 output cannot contain the sequence "]]>", so the encoded XML cannot end the
            // CDATA section early.
            String encoded = CryptoUtilities.base64Encode(data.toXml().getBytes(StandardCharsets.UTF_8));
            final CDATASection cdata = element.getOwnerDocument().createCDATASection(encoded);
            element.appendChild(cdata);
        }

        DataTranslationHandler.exportTranslatable(data, element, context, isLegacyLink ? LEGACY_FILTER : null);
    }

    /**
     * Restores the data from the embedded payload, then imports translated values and fixes
     * language references. The order matters: doSourceLanguageReplacement runs last so it sees the
     * values set by the earlier steps.
     */
    public static void importTranslation(final Data data, final Element linkElement,
                                         final ImportContext<TranslationImportConfiguration> context,
                                         final boolean isLegacyLink) {
        // Stays empty when the link element has no text child with non-blank content.
        String encryptedData = "";

        for (Node childNode = linkElement.getFirstChild(); childNode != null;
                childNode = childNode.getNextSibling()) {

            // In DOM, CDATASection is a kind of Text, so the CDATA written by exportTranslatable
            // is matched here. Whitespace-only nodes are skipped, and the first non-blank node
            // wins; its content is used untrimmed.
            if (childNode instanceof Text) {
                final Text text = (Text) childNode;
                final String content = text.getTextContent();
                if (!StringUtil.isEmpty(content.trim())) {
                    encryptedData = content;
                    break;
                }
            }
        }

        final String textualData = new String(CryptoUtilities.base64Decode(encryptedData), StandardCharsets.UTF_8);
        // When CORE_13028 is enabled, an empty payload skips restoring entirely.
        // Language-dependent exports with that flag write no CDATA, so this case is expected.
        if(isLegacyLink && (TsFeatures.CORE_13028.isDisabled() || !textualData.isEmpty())) {
            final Document doc = XmlUtilities.nparse(textualData);

            final Element templateContent = doc.getDocumentElement();
            Node child = templateContent.getFirstChild();
            while (child != null) {
                // Text and comment nodes between the CMS_VALUE elements are stepped over.
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    child = child.getNextSibling();
                    continue;
                }

                // Only the first child of CMS_VALUE and the first child of LANG are checked. A
                // LANG or TEXT element preceded by a whitespace node therefore does not match, and
                // that value is silently ignored.
                if ("CMS_VALUE".equals(child.getNodeName()) && child.hasChildNodes()) {
                    String attrName = ((Element) child).getAttribute("name");
                    final Node langNode = child.getFirstChild();
                    if (langNode != null && langNode.getNodeType() == Node.ELEMENT_NODE &&
                            "LANG".equals(langNode.getNodeName()) && langNode.hasChildNodes()) {
                        final Node textNode = langNode.getFirstChild();
                        if (textNode.getNodeType() == Node.ELEMENT_NODE &&
                                "TEXT".equals(textNode.getNodeName()) && textNode.getTextContent() != null) {
                            String content = textNode.getTextContent();
                            // Malformed references are logged as warnings, not errors, and the
                            // loop moves on to the next sibling without setting anything.
                            if (isInvalidMediaRef(attrName, content) || isInvalidSiteStoreRef(attrName, content)) {
                                context.logWarning("Invalid value '" + content + "' for attribute '"
                                        + attrName + "', skipping import");
                                child = child.getNextSibling();
                                continue;
                            }

                            // Example: with source "de" and target "en", a stored language of "de"
                            // becomes "en". Any other abbreviation is written unchanged.
                            if ("language".equals(attrName)) {
                                if (context.getSourceLanguage().getAbbreviation().equals(content)) {
                                    content = context.getTargetLanguage().getAbbreviation();
                                }
                            } else if ("section_id".equals(attrName)) {
                                // The old attribute name section_id is stored under the variable
                                // name "section".
                                attrName = "section";
                            } else if ("section_anchor".equals(attrName) ||
                                    "localId".equals(attrName)) {
                                // These two attributes are not carried over at all.
                                child = child.getNextSibling();
                                continue;
                            }

                            setLegacyLinkAttribute(data, attrName, content, context);
                        }
                    }
                }

                child = child.getNextSibling();
            }
        } else if(TsFeatures.CORE_13028.isDisabled() || !textualData.isEmpty()) {
            // The builder is based on the target's own GOM provider, so the parsed data has the
            // same structure as the target. DataUtil.copy then transfers every language known to
            // the LanguageAgent.
            final DataBuilder builder = new DataBuilder(context);
            builder.forDefault(false).forMeta(false).forRelease(false);
            builder.basedOn(data.getGomProvider());
            builder.from(textualData);
            DataUtil.copy(builder.toData(), data, data.getGomProvider(),
                    context.requireSpecialist(LanguageAgent.TYPE).getLanguages());
        }

        DataTranslationHandler.importTranslation(data, linkElement, context, true);
        doSourceLanguageReplacement(data, context);
    }

    /**
     * Walks every value of the data and redirects two kinds of reference from the source to the
     * target language. The first is a language-option selection whose chosen option is the source
     * language itself. The second is a text value named "language" holding the source language's
     * abbreviation.
     */
    private static void doSourceLanguageReplacement(Data data, ImportContext<TranslationImportConfiguration> context) {
        for (DataValue dataValue : data) {
            EditorValue<?> editorValue = dataValue.getEditor();
            GomFormElement form = editorValue.getForm();
            if (form instanceof GomEntryProvider) {
                GomEntryProvider gomEntryProvider = (GomEntryProvider) form;

                GomList<GomLabeledValueEntry> gomList = gomEntryProvider.getEntries();

                GomIncludeConfiguration configuration = gomList.getIncludeConfiguration();
                // Applies only to entry lists configured to include language options, and only
                // when the editor's value type accepts Option. That check is what makes the
                // unchecked cast below hold.
                if (configuration instanceof GomIncludeOptions &&
                        ((GomIncludeOptions) configuration).getType() == IncludeType.LANGUAGE &&
                        editorValue.getValueType().isAssignableFrom(Option.class)) {

                    @SuppressWarnings("unchecked") EditorValue<Option> optionEditorValue = (EditorValue<Option>) editorValue;
                    // The selection stored under the source language is read. It is changed only
                    // when its value is the source language object.
                    Option selectedOption = optionEditorValue.get(context.getSourceLanguage());
                    if (selectedOption != null && selectedOption.getValue().equals(context.getSourceLanguage())) {
                        OptionsEditorValue optionsEditorValue = (OptionsEditorValue) editorValue;

                        OptionModel targetOptionModel =
                                optionsEditorValue.getOptionModel(context.getTargetLanguage());

                        // The replacement option is taken from the target language's option model,
                        // so it belongs to the same editor's choices.
                        Option option = TranslationHelper.findOption(targetOptionModel, context.getTargetLanguage());

                        try {
                            optionEditorValue.set(context.getTargetLanguage(), option);
                        } catch (InvalidValueException e) {
                            // Errors are logged instead of rethrown, so the remaining data values
                            // are still processed.
                            context.logError("Option '" + context.getTargetLanguage().getAbbreviation() +
                                    "' is no valid value", e);
                        }
                    }
                }
            } else if ("language".equals(dataValue.getName()) && editorValue instanceof TextEditorValue) {
                TextEditorValue textEditorValue = (TextEditorValue) editorValue;
                // Example: with source "de" and target "en", a "language" text whose source entry
                // is "de" gets "en" under the target language. The source entry itself is left
                // unchanged.
                if (context.getSourceLanguage().getAbbreviation().equals(textEditorValue.get(context.getSourceLanguage()))) {
                    try {
                        textEditorValue.set(context.getTargetLanguage(), context.getTargetLanguage().getAbbreviation());
                    } catch (InvalidValueException e) {
                        context.logError("'" + context.getTargetLanguage().getAbbreviation() +
                                "' is no valid value", e);
                    }
                }
            }
        }
    }

    /**
     * Writes a legacy link attribute into the text editor of the value with the same name, using
     * null as the language. A missing value, a non-text editor or a rejected value is logged as an
     * error, and the import continues.
     */
    private static void setLegacyLinkAttribute(final Data newData, final String attributeName,
                                               final String attributeValue, final ImportContext<TranslationImportConfiguration> context) {
        final DataValue dataValue = newData.get(attributeName);
        if (dataValue != null) {
            final EditorValue<?> editor = dataValue.getEditor();
            if (editor instanceof TextEditorValue) {
                try {
                    ((TextEditorValue) editor).set(null, attributeValue);
                } catch (InvalidValueException e) {
                    context.logError("'" + attributeValue + "' is no valid value", e);
                }
            } else {
                context.logError("No editor value found for link attribute '" + attributeName + '\'');
            }
        } else {
            context.logError("No data value found for link attribute '" + attributeName + '\'');
        }
    }

    /**
     * Example: sitestoreref "pagefolder:a" is valid, "http:x" is invalid. An empty value always
     * passes, as does any attribute not named sitestoreref.
     */
    private static boolean isInvalidSiteStoreRef(final String attrName, final String content) {
        return "sitestoreref".equals(attrName)
                && !StringUtil.isEmpty(content)
                && !content.startsWith("media:")
                && !content.startsWith("pageref:")
                && !content.startsWith("pagefolder:");
    }

    /**
     * Example: mediaref "media:logo" is valid, "pageref:home" is invalid. Empty content is never
     * flagged.
     */
    private static boolean isInvalidMediaRef(final String attrName, final String content) {
        return "mediaref".equals(attrName)
                && !StringUtil.isEmpty(content)
                && !content.startsWith("media:");
    }

    /**
     * Accepts or rejects variable names by membership in a fixed list, which is set once in the
     * constructor.
     */
    private static class LinkVariableNameFilter extends TypedFilter<String> {
        private static final long serialVersionUID = -1L;

        private final boolean _include;
        private final List<String> _variableNames;

        public LinkVariableNameFilter(final boolean include, final String... names) {
            super(String.class);

            _include = include;
            _variableNames = Arrays.asList(names);
        }

        @Override
        public boolean accept(final String element) {
            // In include mode only listed names pass; in exclude mode every name except the listed
            // ones passes.
            if (_include) {
                return _variableNames.contains(element);
            }

            return !_variableNames.contains(element);
        }
    }
}
