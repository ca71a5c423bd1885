package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.event.ValueChangeNotifier;

import org.w3c.dom.Element;

/**
 * Provides access to the root element which is corresponding to the value.<br>
 * All kinds of changes are possible on this element as it would be done with the DOM directly.
 */
public interface DomElement extends ValueChangeNotifier
{
	/**
	 * Returns root node (DOM).
	 * @return Root node.
	 */
	@ApiDoc(comment = "Returns root node (DOM)", since = "4.2.15")
	DefaultDomNode getRoot();

	/**
	 * Returns the root element.
	 * <b>Attention:</b> Applications must take care about creating content compatible with
	 * the value specification.
	 * @return Root element (DOM).
	 */
	@ApiDoc(comment = "Returns root element.", since = "4.0.17")
	Element get();

	/**
	 * Test for empty content.
	 * @return Return true if this element has no content.
	 */

	@ApiDoc(comment = "Returns true if this element has no content.", since = "4.0.17")
	boolean isEmpty();

	/**
	 * Sets the root element. Applications must take care about creating content compatible with
	 * the value specification.
	 * @param root Root element
	 */
	@ApiDoc(comment = "Sets root element.", since = "4.0.17")
	void set(final Element root);

	/**
	 * Sets the root element. Applications must take care about creating content compatible with
	 * the value specification.
	 * @param xml String xml.
	 */
	@ApiDoc(comment = "Sets the given xml.", since = "4.0.17")
	void set(final String xml);

	/**
	 * Returns the text of this element.
	 * @param asHtml Return html if true
	 * @return Element text as html or text.
	 */
	@ApiDoc(comment = "Returns html (asHtml==true) or plain text (asHtml==false).", since = "4.0.17")
	String toText(final boolean asHtml);

	/**
	 * Sets the content to the given html.<br>
	 * <b>Attention:</b> Applications must take care about creating content compatible with
	 * the value specification.
	 * @param html Html text
	 */
	@ApiDoc(comment = "Sets the given html.", since = "4.0.17")
	void parseHtml(final String html);

	/**
	 * Adopts all values from the given element.
	 * @param element DomElement.
	 */
	@ApiDoc(comment = "Adopts all values from the given element.", since = "4.0.17")
	void adopt(final DomElement element);

	/**
	 * Computes a difference between this element and the given one.
	 *
	 * @param patch Element
	 * @return Difference Element (DOM).
	 * @since 4.0
	 */
	@ApiDoc(comment = "Compute a difference between this element and the given one.", since = "4.0")
	Element diff(final Element patch);

}
