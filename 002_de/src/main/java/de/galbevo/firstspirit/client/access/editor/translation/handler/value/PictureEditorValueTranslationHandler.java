/*
 * Translates only the alt text of picture values. Export writes an alt element taken from the
 * source-language medium. Import reads alt, or otherwise the comment element inside the first
 * CMS_PICTURE, and sets it on the target medium. adoptUntranslatable copies the image and its
 * layout from source to target when the target has no image yet.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.editor.PictureEditorValue;
import de.galbevo.firstspirit.access.editor.value.GraphicalMedium;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Translates the alternative text of {@link de.galbevo.firstspirit.access.editor.PictureEditorValue}s.
 */
public class PictureEditorValueTranslationHandler implements EditorValueTranslationHandler<PictureEditorValue> {

    private static final String ALT = "alt";
    private static final String LEGACY_ALT = "comment";

    @Override
    public void extendDTD(final ElementType parentElementType) {
        // The parent element may appear at most once, and its alt child holds character data only.
        parentElementType.setQuantifier(ElementType.Quantifier.AT_MOST_ONCE);
        final ElementType altType = parentElementType.getElementType(ALT);
        altType.allowContentElementTypes("#PCDATA");
    }

    @Override
    public boolean hasToBeExported(PictureEditorValue editorValue, ExportContext<TranslationExportConfiguration> context) {
        // Only language-dependent values that are set in the source language are exported.
        return editorValue.isLanguageDependent() && editorValue.isSet(context.getSourceLanguage());
    }

    @Override
    public void exportTranslatable(PictureEditorValue editorValue, Element node, ExportContext<TranslationExportConfiguration> context) {
        // Reads the source-language medium, or SOLE_LANGUAGE for a language-independent value. No
        // alt element is written when StringUtil.isEmpty reports the text as empty.
        GraphicalMedium medium = editorValue.get(editorValue.isLanguageDependent() ? context.getSourceLanguage() : PictureEditorValue.SOLE_LANGUAGE);
        String altText = medium.getAltText();
        if (!StringUtil.isEmpty(altText)) {
            final Element alt = node.getOwnerDocument().createElement(ALT);
            alt.setTextContent(altText);
            node.appendChild(alt);
        }
    }

    @Override
    public void adoptUntranslatable(PictureEditorValue editorValue, ImportContext<TranslationImportConfiguration> context) {
        // Equal media need no work. The copy happens only when the target has no medium, so an
        // existing target picture is never replaced. The alt text is left to importTranslation.
        GraphicalMedium source = editorValue.get(context.getSourceLanguage());
        GraphicalMedium target = editorValue.get(context.getTargetLanguage());

        if (Objects.equal(source, target)) {
            return;
        }

        if (target.getMedium() == null) {
            target.setMedium(source.getMedium());
            target.setWidth(source.getWidth());
            target.setHeight(source.getHeight());
            target.setBorderWidth(source.getBorderWidth());
            target.setHorizontalSpace(source.getHorizontalSpace());
            target.setVerticalSpace(source.getVerticalSpace());
        }
    }

    @Override
    public void importTranslation(PictureEditorValue editorValue, Element node, ImportContext<TranslationImportConfiguration> context) {
        // The CMS_PICTURE fallback is tried only when no alt element exists, and only the first
        // CMS_PICTURE is searched.
        List<Element> list = TranslationHelper.getElementsByTagName(node, ALT, false);

        if (list.isEmpty()) {
            List<Element> cmsPictureElements = TranslationHelper.getElementsByTagName(node, "CMS_PICTURE", false);
            if (!cmsPictureElements.isEmpty()) {
                // legacy mode
                list = TranslationHelper.getElementsByTagName(cmsPictureElements.get(0), LEGACY_ALT, false);
            }
        }

        // Exactly one match is required; zero or several leave the alt text as it was. The text is
        // set directly on the returned medium, with no later set call.
        if (list.size() == 1) {
            Element alt = list.get(0);
            GraphicalMedium medium = editorValue.get(editorValue.isLanguageDependent() ? context.getTargetLanguage() : PictureEditorValue.SOLE_LANGUAGE);
            medium.setAltText(alt.getTextContent());
        }
    }
}
