/*
 * Mutable tree of tagged nodes, each holding string attributes, an ordered child list and optional
 * text content, used to model store element trees. Text content is stored by swapping the child
 * list for a list subclass that also holds a string, so getContent, setContent and the child
 * methods all check which list is in use. A node can be written as XML with attributes sorted by
 * name, or as a compact binary stream whose tag and attribute names go through a shared name
 * dictionary and whose values use a UTF-8-style encoding. serialize and deserialize must stay in
 * step, since the reader depends on the same zero-byte terminators and content marker the writer
 * emits.
 */
package de.galbevo.firstspirit.server.storemanagement.tree;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node for servertype store elements trees.
 */
public final class StoreNode {

	/**
	 * Serial version derived from the size of the name dictionary.
	 */
	public static final long SERIAL_VERSION = StoreUtil.NAMES.size() - 179;

	/**
	 * The tagname of this node.
	 */
	private final String _tag;

	/**
	 * The attribute collection of this node.
	 */
	private final Map<String, String> _attributes;

	/**
	 * The child nodes of this node.
	 */
	private List<StoreNode> _children;

	/**
	 * The containing parent node or null if not set.
	 */
	private StoreNode _parent;

	/**
	 * Sets the parent link only; the node is not added to the parent's child list, so addChild is
	 * still needed for that.
	 */
	public StoreNode(StoreNode parent, String tag, Map<String, String> attributes) {
		this(tag, attributes, null, true);
		this._parent = parent;
	}

	public StoreNode(String tag, Map<String, String> attributes) {
		this(tag, attributes, null, true);
	}

	/**
	 * With clone false the given map is adopted as is, which deserialize uses for a map it has
	 * just built; non-null content starts an empty ListPlusString, otherwise the shared immutable
	 * empty list is used until addChild replaces it.
	 */
	StoreNode(String tag, final Map<String, String> attributes,
	                 String content, final boolean clone) {
		this._tag = tag;
		if (clone) {
			this._attributes = new HashMap<String, String>(attributes);
		} else {
			this._attributes = attributes;
		}
		if (content != null) {
			this._children = new ListPlusString(content);
		} else {
			this._children = Collections.emptyList();
		}
	}

	/**
	 * Returns the tag name.
	 */
	public String getTag() {
		return this._tag;
	}

	/**
	 * Returns the parent node.
	 */
	public StoreNode getParent() {
		return _parent;
	}

	public void setParent(StoreNode parent) {
		this._parent = parent;
	}

	/**
	 * If present, returns the content (i.e. text child)
	 */
	public String getContent() {
		if (_children instanceof ListPlusString) {
			return ((ListPlusString) _children).getContent();
		} else {
			return null;
		}
	}

	public void setContent(String content) {
		if (_children instanceof ListPlusString) {
			((ListPlusString) _children).setContent(content);
		} else if (content != null) {
			// Without content yet, existing children are copied into a new ListPlusString that
			// carries the text; passing null here leaves a plain child list untouched.
			_children = new ListPlusString(_children, content);
		}
	}

	public void clearAttributes() {
		_attributes.clear();
	}

    public Collection<String> getAttributeNames() {
		return Collections.unmodifiableSet(_attributes.keySet());
    }

	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(_attributes);
	}

	public boolean hasAttribute(final String name) {
		return _attributes.containsKey(name);
	}

	public String getAttribute(final String name) {
		return _attributes.get(name);
	}

	public void setAttribute(final String name, final String value) {
		// A null value removes the attribute instead of storing null.
		if (value != null) {
			_attributes.put(name, value);
		}  else {
			_attributes.remove(name);
		}
	}

	public void removeAttribute(final String name) {
		_attributes.remove(name);
	}

	public int getChildCount() {
		return _children.size();
	}

	public List<StoreNode> getChilds() {
		// Read-only view, so children can only be changed through addChild, removeChild and
		// clearChilds, which keep parent links right.
		return Collections.unmodifiableList(_children);
	}

	/**
	 * Collects all descendants depth-first in pre-order, excluding this node: children A (with
	 * child A1) and B give [A, A1, B].
	 */
	public List<StoreNode> getAllChilds() {
		final int len = _children.size();
		if (len == 0) {
			return Collections.emptyList();
		}
		final List<StoreNode> result = new ArrayList<StoreNode>(len * 2);
		for (StoreNode child : _children) {
			addChildren(result, child);
		}
		return result;
	}

	private void addChildren(Collection<StoreNode> list, StoreNode node) {
		list.add(node);
		for (StoreNode child : node._children) {
			addChildren(list, child);
		}
	}

	/**
	 * Without content the shared empty list is put back so that addChild can detect it and
	 * allocate a new list; a ListPlusString is emptied in place so its content is kept.
	 */
	public void clearChilds() {
		// Children are detached first so none keeps pointing at this node after removal.
		for (StoreNode child : _children) {
			child.setParent(null);
		}
		if (_children instanceof ListPlusString) {
			_children.clear();
		} else {
			_children = Collections.emptyList();
		}
	}

	public StoreNode getChild(int index) {
		return _children.get(index);
	}

	public void addChild(StoreNode child) {
		// The parent is set even when the child is then left out below.
		child.setParent(this);
		if (child._attributes.size() == 1 && "RESOLUTION".equals(child.getTag())) {
			// RESOLUTION nodes with a single attribute are not kept as children
			return;
		}
		// Identity check against the shared empty list, which rejects add; it is replaced by a
		// real list on first use.
		if (_children == Collections.EMPTY_LIST) {
			this._children = new ArrayList<StoreNode>(6);
		}
		_children.add(child);
	}

	public void removeChild(StoreNode child) {
		child.setParent(null);
		_children.remove(child);
	}

	/**
	 * Returns true if this node has an ID attribute.
	 */
	public boolean hasId() {
		return hasAttribute("id");
	}

	/**
	 * Returns the id or -1 if no id is set or unparseable.
	 */
	public long getId() {
		// "42" gives 42; "abc" or a missing attribute gives -1.
		final String idAttr = getAttribute("id");
		if (idAttr != null) {
			try {
				return Long.parseLong(idAttr);
			} catch (NumberFormatException ignore) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns this node as XML string.
	 */
	public String toXml() {
		try {
			final StringBuilder buffer = new StringBuilder(128);
			toXml(buffer);
			return buffer.toString();
		} catch (IOException impossible) {
			// Appending to a StringBuilder does not throw IOException, so this path is not
			// expected to be reached.
			throw new IOError(impossible);
		}
	}

	public void toXml(final Appendable dest) throws IOException {
		dest.append('<');
		dest.append(_tag);
		writeAttributes(dest);
		final String content = getContent();
		// Nodes with neither children nor content are written self-closing, e.g. <NODE a="1"/>;
		// children are written before the text content.
		if (content == null && _children.isEmpty()) {
			dest.append("/>");
		} else {
			dest.append('>');
			for (StoreNode child : _children) {
				child.toXml(dest);
			}
			if (content != null) {
				XmlUtilities.normalizeText(content, dest);
			}
			dest.append("</");
			dest.append(_tag);
			dest.append('>');
		}
	}

	private void writeAttributes(final Appendable dest) throws IOException {
		if (_attributes.isEmpty()) {
			return;
		}
		final List<Map.Entry<String, String>> attributes = new ArrayList<Map.Entry<String, String>>(_attributes.entrySet());
		// Sorting by name makes the output independent of HashMap iteration order.
		Collections.sort(attributes, ATTRIBUTE_COMPARATOR);
		for (Map.Entry<String, String> entry : attributes) {
			final String name = entry.getKey();
			// The revision attribute is left out of XML output but is still written by serialize.
			if ("revision".equals(name)) {
				continue;
			}
			XmlUtilities.writeXmlAttribute(name, entry.getValue(), dest);
		}
	}

	/**
	 * Opens the element and never self-closes; pair it with toXmlEnd, which writes children,
	 * content and the closing tag.
	 */
	public void toXmlBegin(final Appendable dest) throws IOException {
		dest.append('<');
		dest.append(_tag);
		writeAttributes(dest);
		dest.append('>');
	}

	public void toXmlEnd(final Appendable dest) throws IOException {
		if (!_children.isEmpty()) {
			for (StoreNode child : _children) {
				child.toXml(dest);
			}
		}
		final String content = getContent();
		if (content != null) {
			XmlUtilities.normalizeText(content, dest);
		}
		dest.append("</");
		dest.append(_tag);
		dest.append('>');
	}

	/**
	 * Returns the whole subtree's XML representation.
	 */
	@Override
	public String toString() {
		return toXml();
	}

	public StoreNode deepCopy() {
		// Attributes are cloned and content copied; children are copied recursively through
		// addChild, and the copy has no parent.
		final StoreNode copy = new StoreNode(_tag, _attributes, getContent(), true);
		for (StoreNode child : _children) {
			copy.addChild(child.deepCopy());
		}
		return copy;
	}

	public final void serialize(final OutputStream stream) throws IOException {
        // Layout: tag name, then name/value pairs, then either the content marker with the text or
        // a 0 byte, then each child in turn, then a closing 0 byte.
        writeName(stream, _tag);
		for (Map.Entry<String, String> entry : _attributes.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Null keys or values are skipped, so they do not reach the stream.
			if (key == null || value == null) {
				continue;
			}
			writeName(stream, key);
			writeChars(stream, value);
		}
		final String content = getContent();
		// Empty content is not written, so a node with "" reads back with null content.
		if (content != null && content.length() > 0) {
			writeName(stream, CONTENT_FLAG);
			writeChars(stream, content);
		} else {
			// Ends the attribute list; when content is present the content marker ends it instead,
			// and no 0 follows.
			stream.write(0);
		}
		for (StoreNode child : _children) {
			child.serialize(stream);
		}
        // Ends the child list; deserialize stops reading children when readName returns null here.
        stream.write(0);
	}

    static StoreNode deserialize(final StoreNode parent, final InputStream stream) throws IOException, ClassNotFoundException {
        String tag = readName(stream);
        if (tag == null) {
            return null;
        }
		final Map<String, String> attributes = new HashMap<String, String>();
        String content = null;
		String key;
        while ((key = readName(stream)) != null) {
			String value = readChars(stream);
			// The content marker always comes after the last attribute, so reading it ends the
			// attribute loop.
			if (CONTENT_FLAG.equals(key)) {
				content = value;
				break;
			}
	        attributes.put(key, value);
        }
        final StoreNode result = new StoreNode(tag, attributes, content, false);
		StoreNode child;
		// Children are read recursively until the terminating byte yields a null tag.
		while ((child = deserialize(result, stream)) != null) {
			result.addChild(child);
		}
        return result;
    }

	public static StoreNode deserialize(final InputStream stream) throws IOException, ClassNotFoundException {
		return deserialize(null, stream);
	}

	private final static AttributeComparator ATTRIBUTE_COMPARATOR = new AttributeComparator();

	/**
	 * The leading space is not a legal XML name character, so this marker does not clash with real
	 * attribute names.
	 */
	private final static String CONTENT_FLAG = " c";

	private static final class AttributeComparator implements Comparator<Map.Entry<String, String>>, Serializable {
        private static final long serialVersionUID = 0L;
        @Override
		public int compare(final Map.Entry<String,String> a, final Map.Entry<String, String> b) {
			return a.getKey().compareTo(b.getKey());
		}
	}

	private static final class ListPlusString extends ArrayList<StoreNode> {

		private static final long serialVersionUID = -15664421075710704L;

		private String _content;

		public ListPlusString(final String content) {
			super();
			this._content = content;
		}

		public ListPlusString(final List<StoreNode> list, final String content) {
			super(list);
			this._content = content;
		}

		public String getContent() {
			return _content;
		}

		public void setContent(String s) {
			_content = s;
		}
	}

	//// Serialization stuff

    private static void writeName(final OutputStream stream, final String name) throws IOException {
        // Names in the dictionary take one byte holding their index; any other name is written as
        // the escape byte 255 followed by its characters.
        final int index = StoreUtil.CONSTANT_NAME_DICT.getIndex(name);
        if (index == -1) {
            stream.write(255);
            writeChars(stream, name);
        } else {
            stream.write(index);
        }
    }

    private static String readName(final InputStream stream) throws IOException {
        final int index = stream.read();
        if (index == 255) {
            return readChars(stream);
        } else {
            return StoreUtil.CONSTANT_NAME_DICT.getWord(index);
        }
    }

    private static void writeChars(final OutputStream stream, final String s) throws IOException {
        final int len = s.length();
        for (int i = 0; i < len; ++i) {
			final char c = s.charAt(i);
            // Each UTF-16 char is encoded on its own in one to three bytes, e.g. 'é' (0xE9)
            // becomes 0xC3 0xA9.
            if (c <= 0x007F) {
                stream.write(c & 0xFF);
            } else if (c > 0x07FF) {
                stream.write(0xE0 | ((c >> 12) & 0x0F));
                stream.write(0x80 | ((c >> 6) & 0x3F));
                stream.write(0x80 | ((c) & 0x3F));
            } else {
                stream.write(0xC0 | ((c >> 6) & 0x1F));
                stream.write(0x80 | ((c) & 0x3F));
            }
        }
        // The 0 byte terminates the string for readChars.
        stream.write(0);
    }

	private static String readChars(final InputStream stream) throws IOException {
		final StringBuilder sbuf = new StringBuilder();
		int b1, b2, b3;
		while ((b1 = stream.read()) != 0) {
			// The high nibble of the lead byte selects the form: 0-7 one byte, 12-13 two bytes, 14
			// three bytes; any other lead byte is rejected.
			switch (b1 >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// 0xxxxxxx
					sbuf.append((char) b1);
					break;
				case 12:
				case 13:
					// 110x xxxx   10xx xxxx
					b2 = stream.read();
					// Continuation bytes must match 10xxxxxx, e.g. 0xC3 then 0xA9 decodes to (0x03
					// << 6) | 0x29 = 0xE9.
					if ((b2 & 0xC0) != 0x80) {
						throw new IOException();
					}
					sbuf.append((char) (((b1 & 0x1F) << 6) | (b2 & 0x3F)));
					break;
				case 14:
					// 1110 xxxx  10xx xxxx  10xx xxxx
					b2 = stream.read();
					b3 = stream.read();
					if (((b2 & 0xC0) != 0x80) || ((b3 & 0xC0) != 0x80)) {
						throw new IOException();
					}
					sbuf.append((char) (((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F)));
					break;
				default:
					throw new IOException();
			}
		}
		return sbuf.toString();
	}

}
