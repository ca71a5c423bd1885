package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.Language;

import org.w3c.dom.Element;

/**
 * Used when creating the root node of a value.
 */
public interface DomNodeRootFactory
{

	/**
	 * Returns the root to operate on.
	 *
	 * @param root root node
	 * @param language language
	 * @param working working version
	 * @return root node
	 */
	DefaultDomNode getRoot(final Element root, final Language language, final boolean working);
}
