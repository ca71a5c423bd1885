package jalnevia.view;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * The view used to represent an xml attribute node. Handy to allow for
 * immediate editing of the atributes using a similar interface as
 * used for text editing.
 */
public class AttributeView extends TextView
{
	public AttributeView (ContainerView parent, Element e, String name) {
		this (parent, getAttributeNode (e, name));
	}

	public AttributeView (ContainerView parent, Attr node) {
		super (parent, node, parent.getStyle ().showSpaces ());
	}
	
	/**
	 * Creates the attribute with an empty value when it is missing, so the view always has a node
	 * to edit; this changes the element as a side effect.
	 */
	private static Attr getAttributeNode (Element e, String name) {
		Attr attr = e.getAttributeNode (name);
		if (attr != null) {
			return attr;
		}
		e.setAttribute (name, "");
		return e.getAttributeNode (name);
	}
}
