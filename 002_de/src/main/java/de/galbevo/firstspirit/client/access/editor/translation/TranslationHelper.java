package de.galbevo.firstspirit.client.access.editor.translation;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers shared by the translation export/import handlers.
 */
public class TranslationHelper {

	private TranslationHelper() {
	}

	/**
	 * Returns the elements with the given tag name below the given node: only its direct children, or the
	 * whole subtree if <code>deep</code> is set.
	 */
	public static List<Element> getElementsByTagName(final Element node, final String tagName, final boolean deep) {
		final List<Element> result = new ArrayList<Element>();
		if (node == null) {
			return result;
		}
		if (deep) {
			// Collects all descendants in document order, without the node itself. Here "*"
			// matches every element, but the direct-children branch compares names literally.
			final NodeList list = node.getElementsByTagName(tagName);
			for (int i = 0; i < list.getLength(); i++) {
				result.add((Element) list.item(i));
			}
		} else {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Text, comment and other non-element children are skipped. The tag name must
				// match exactly, including any prefix.
				if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(((Element) child).getTagName())) {
					result.add((Element) child);
				}
			}
		}
		return result;
	}

	/**
	 * Describes a store element for the export/import log.
	 */
	public static String getLogString(final IDProvider element) {
		if (element == null) {
			return "null";
		}
		// Example: 'products' (SomeClass, id=42).
		return "'" + element.getUid() + "' (" + element.getClass().getSimpleName() + ", id=" + element.getId() + ")";
	}

	/**
	 * Returns the option of the model whose value is the given language, or <code>null</code>.
	 */
	public static Option findOption(final OptionModel model, final Language language) {
		if (model == null) {
			return null;
		}
		for (final Option option : model) {
			// equals is called on language, so a null language throws NullPointerException as soon
			// as a non-null option is reached.
			if (option != null && language.equals(option.getValue())) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Normalizes the line breaks of an imported text to <code>\n</code>.
	 */
	public static String cleanUpText(final String text) {
		if (text == null) {
			return null;
		}
		// "\r\n" must be replaced first, or each pair would become two line breaks. Example:
		// "a\r\nb\rc" becomes "a\nb\nc".
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}
}
