package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;

/**
 * Extends a DOM node with the methods for appending child nodes. This
 * replaces the appendChild(Node) function of the DOM node.
 */
public interface DefaultDomNode extends DomNode
{
	/**
	 * Append the given format template.
	 *
	 * @param formatTemplate FormatTemplate
	 * @return the new DOM node
	 */
	DomNode appendChild(FormatTemplate formatTemplate);

	/**
	 * Append a link to the document.
	 *
	 * @param link Link
	 * @return LinkDomNode
	 */
	LinkDomNode appendChild(Link link);

	/**
	 * Append a table template to the document.
	 *
	 * @param tableTemplate TableFormatTemplate
	 * @return new TableDomNode
	 */
	TableDomNode appendChild(TableFormatTemplate tableTemplate);

	/**
	 * Append plain text to this document.
	 *
	 * @param text Text to append
	 * @return new TextNode
	 */
	TextDomNode appendChild(String text);
}
