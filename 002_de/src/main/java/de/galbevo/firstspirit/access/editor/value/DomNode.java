package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;

import java.util.Collection;

/**
 * Defines all general methods of a <a href="https://www.w3.org/TR/DOM-Level-2-Core/core.html#ID-1950641247" target="_top">DOM</a>
 * node. In addition, this interface provides methods to retrieve the <code>{@linkplain FormatTemplate FormatTemplate}</code>
 * of a node and to traverse the DOM tree.
 */
public interface DomNode
{

	/**
	 * Returns the list of children (may be empty).
	 *
	 * @return child nodes
	 */
	Iterable<DomNode> getChildren();

	/**
	 * Returns the list of children (may be empty).
	 *
	 * @param unwrap whether relevant children should be unwrapped
	 * @return child nodes
	 */
	Iterable<DomNode> getChildren(boolean unwrap);

	/**
	 * The type of this DOM node.
	 *
	 * @return Returns the type of this DOM node.
	 */
	DomNodeType getNodeType();

	/**
	 * Returns the next sibling of this node or null if this
	 * node does not have any next sibling.
	 *
	 * @return next sibling or null
	 */
	DomNode getNextSibling();

	/**
	 * Retrieves the first child.
	 *
	 * @return first child
	 */
	DomNode getFirstChild();

	/**
	 * Removes the given child node.
	 *
	 * @param child DomNode
	 */
	void removeChild(DomNode child);

	/**
	 * Replaces the given child node with the new node.
	 *
	 * @param newChild new DomNode
	 * @param oldChild childNode
	 * @return replaced DomNode or null
	 */
	DomNode replaceChild(DomNode newChild, String oldChild);

	/**
	 * Returns the parent node, if this node is part of an XML tree.
	 *
	 * @return parent of this node or null
	 */
	DomNode getParent();

	/**
	 * Returns the tag name of this node.
	 *
	 * @return tagName
	 */
	String getTagName();

	/**
	 * Returns true if the node has at least one child.
	 *
	 * @return has children
	 */
	boolean hasChildren();

	/**
	 * Indicates whether a node is a system template node.
	 *
	 * @return <code>true</code> if the node is a system template node,
	 *         otherwise false.
	 */
	boolean isSystemTemplate();

	/**
	 * Returns the format template for the current node
	 * or null if no format template is associated with the node.
	 *
	 * @return FormatTemplate or null
	 */
	FormatTemplate getFormatTemplate();

	/**
	 * Returns a list of references that are defined by the Dom node and
	 * possibly all of its children.
	 *
	 * @param includeChildren whether this method should include all references of all children nodes recursively
	 * @return a collection of references
	 */
	Collection<Reference> getReferences(boolean includeChildren);

}
