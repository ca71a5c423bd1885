/*
 * Carries section list values through translation. Export writes one SECTION element per entry,
 * with the section name as an attribute and the entry text as content. Import builds a new list
 * from SECTION elements and from older SELECTED elements and stores it in one set call for the
 * target language. Nothing is adopted from the source language.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.editor.SectionListValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.SectionListEntry;
import de.galbevo.firstspirit.client.access.editor.SectionListEntryImpl;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Handles import and export of {@link de.galbevo.firstspirit.access.editor.SectionListValue}s.
 */
public class SectionListEditorValueTranslationHandler implements EditorValueTranslationHandler<SectionListValue> {

    private static final String TAG_NAME = "SECTION";
    private static final String LEGACY_TAG_NAME = "SELECTED";

    @Override
    public void extendDTD(final ElementType parentElementType) {
        final ElementType sectionType = parentElementType.getElementType(TAG_NAME);
        // Each SECTION must occur at least once, holds character data and carries a CDATA name
        // attribute.
        sectionType.setQuantifier(ElementType.Quantifier.AT_LEAST_ONCE);
        sectionType.allowContentElementTypes("#PCDATA");
        sectionType.addAttribute("name", Attribute.Type.CDATA, true);
    }

    @Override
    public boolean hasToBeExported(SectionListValue editorValue, ExportContext<TranslationExportConfiguration> context) {
        // Only language-dependent values that are set in the source language are exported.
        return editorValue.isLanguageDependent() && editorValue.isSet(context.getSourceLanguage());
    }

    @Override
    public void exportTranslatable(SectionListValue editorValue, Element node, ExportContext<TranslationExportConfiguration> context) {
        // The value is cast through a raw List. A null list writes nothing, and entries keep their
        // order.
        List<SectionListEntry> entries = (List) editorValue.get(editorValue.isLanguageDependent() ? context.getSourceLanguage() : SectionListValue.SOLE_LANGUAGE);
        if (entries != null) {
            for (SectionListEntry entry : entries) {
                Element section = node.getOwnerDocument().createElement(TAG_NAME);
                section.setAttribute("name", entry.getSectionName());
                section.setTextContent(entry.getText());
                node.appendChild(section);
            }
        }
    }

    @Override
    public void adoptUntranslatable(SectionListValue editorValue, ImportContext<TranslationImportConfiguration> context) {
        // nothing to adopt
    }

    @Override
    public void importTranslation(SectionListValue editorValue, Element node, ImportContext<TranslationImportConfiguration> context) {
        // The list is built only from the document. The value is then set to exactly this list, so
        // SECTION entries come first and SELECTED entries follow, each group in document order.
        List<SectionListEntry> entries = new ArrayList<SectionListEntry>();

        List<Element> sections = TranslationHelper.getElementsByTagName(node, TAG_NAME, false);
        for (Element section : sections) {
            final SectionListEntryImpl entry =  new SectionListEntryImpl(section.getAttribute("name"), section.getTextContent());
            entries.add(entry);
        }

        // read older values
        sections = TranslationHelper.getElementsByTagName(node, LEGACY_TAG_NAME, false);
        for (Element section : sections) {
            // The label comes from a single text child. With none or several, the label is empty:
            // a SELECTED element with name="intro" and no text child gives the entry ("intro",
            // "").
            final List<Element> textNodes = TranslationHelper.getElementsByTagName(section, "text", false);
            final String label;
            if (textNodes.size() == 1) {
                label = textNodes.get(0).getTextContent();
            } else {
                // old translation
                label = "";
            }
            final SectionListEntryImpl entry =  new SectionListEntryImpl(section.getAttribute("name"), label);
            entries.add(entry);
        }

        try {
            // A rejected list is logged as an error and the exception is not rethrown.
            editorValue.set(editorValue.isLanguageDependent() ? context.getTargetLanguage() : SectionListValue.SOLE_LANGUAGE, entries);
        } catch (InvalidValueException e) {
            context.logError("Invalid value", e);
        }
    }
}
