/*
 * Translates a DOM-tree value by handing the tree walk to DomNodeTranslationHelper in both
 * directions. Export writes the source-language tree under the given node. Import takes the
 * target-language tree, clears its root, rebuilds the children from the imported XML and sets the
 * value again for the target language.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.editor.JalneViaValue;
import de.galbevo.firstspirit.access.editor.value.DefaultDomNode;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler to translate {@link JalneViaValue}s.
 */
public class JalneViaValueTranslationHandler implements EditorValueTranslationHandler<JalneViaValue> {

	@Override
	public void extendDTD(ElementType parentType) {
		DomNodeTranslationHelper.extendDTD(parentType);
	}

	@Override
	public boolean hasToBeExported(final JalneViaValue editorValue, final ExportContext<TranslationExportConfiguration> context) {
		// Language-independent values are never exported, even when set.
		return editorValue.isLanguageDependent() && editorValue.isSet(context.getSourceLanguage());
	}

	@Override
	public void exportTranslatable(final JalneViaValue editorValue, final Element node, final ExportContext<TranslationExportConfiguration> context) {
		final DomElement domElement = editorValue.get(editorValue.isLanguageDependent() ? context.getSourceLanguage() : JalneViaValue.SOLE_LANGUAGE);
		// A null tree exports nothing.
		if (domElement != null) {
			DomNodeTranslationHelper.exportTranslatable(domElement.getRoot(), node, context);
		}
	}

	@Override
	public void adoptUntranslatable(final JalneViaValue editorValue, final ImportContext<TranslationImportConfiguration> context) {
		// nothing to do here, we are only setting values
	}

	@Override
	public void importTranslation(final JalneViaValue editorValue, final Element node, final ImportContext<TranslationImportConfiguration> context) {
		// Import edits the tree already stored for the target language, so that language must hold
		// a value beforehand; otherwise an error is logged and nothing changes.
		final DomElement domElement = editorValue.get(context.getTargetLanguage());
		if (domElement == null) {
			context.logError("JalneViaValue not set");
			return;
		}

		final DefaultDomNode root = domElement.getRoot();
		final Element importRoot;

		// skip a wrapping DOM element
		if ((node.getFirstChild() != null) && (node.getFirstChild().getNodeType() == Node.ELEMENT_NODE) && "DOM".equals(((Element)node.getFirstChild()).getAttribute("name"))) {
			importRoot = (Element)node.getFirstChild();
		} else {
			importRoot = node;
		}

		// remove all existing child nodes
		for (final DomNode oldChildNode : root.getChildren(false)) {
			root.removeChild(oldChildNode);
		}

		// import tree
		for (Node child = importRoot.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Every XML child, text nodes included, is passed to the helper together with the
			// cleared root.
			DomNodeTranslationHelper.importTranslation(root, child, context);
		}

		// set value
		try {
			// The modified tree is set again for the target language; a rejected value is logged,
			// not rethrown.
			editorValue.set(context.getTargetLanguage(), domElement);
		} catch (final InvalidValueException e) {
			context.logError("Invalid value", e);
		}
	}
}
