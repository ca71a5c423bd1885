/*
 * Lazily tracks one element's children as a sparse array of NodeInfo entries. The array covers a
 * window of child indexes that starts at m_start and can grow in either direction. Callers mark
 * ranges, fetch single children or copy ranges into a collection. Entries are created on demand by
 * walking siblings from the nearest known node. It also derives a code from hashes of the tag and
 * attributes, cached after first use.
 */
package jalnevia.diff;

import jalnevia.view.Util;

import java.util.Collection;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ElementInfo extends NodeInfo {
	/**
	 * Each mask keeps 8 bits (255). The tag hash lands at bit 20 and each attribute hash at bit
	 * 12, both added to the base code.
	 */
	static final int CODE_TAG_BITS = 8;
	static final int CODE_TAG_MASK = (1 << CODE_TAG_BITS) - 1;
	static final int CODE_TAG_SHIFT = 20;
	static final int CODE_ATTR_BITS = 8;
	static final int CODE_ATTR_SHIFT = 12;
	static final int CODE_ATTR_MASK = (1 << CODE_ATTR_BITS) - 1;
	
	NodeInfo[] m_sub = null;
	int m_start = 0;
	int m_weight;
	int m_code;
	
	public ElementInfo(ElementInfo parent, Element e, int index) {
		super(parent, e, index);
	}
	
	public ElementInfo(Element e) { this(null, e, 0); }
	
	public final Element getElement() { return (Element)getNode(); }
	
	/**
	 * Converts an absolute child index to an array slot, growing the array so that count slots
	 * from idx fit. Example: for a window starting at 5 with 3 slots, a call with idx 2 and count
	 * 1 makes idx -3. A new 6-slot array then holds the old entries in slots 3 to 5, m_start
	 * becomes 2, and slot 0 is returned.
	 */
	protected int getIndex(int idx, int count) {
		if (m_sub == null) {
			m_start = idx;
			m_sub = new NodeInfo[count];
			return 0;
		}
		idx -= m_start;
		if (idx < 0) {
			NodeInfo[] sub = new NodeInfo[Math.max(m_sub.length - idx, count)];
			System.arraycopy(m_sub, 0, sub, -idx, m_sub.length);
			m_sub = sub;
			m_start = idx + m_start;
			idx = 0;
		}
		else if (count + idx > m_sub.length) {
			NodeInfo[] sub = new NodeInfo[count + idx];
			System.arraycopy(m_sub, 0, sub, 0, m_sub.length);
			m_sub = sub;
		}
		return idx;
	}
	
	public int initialize(int start, Node n, Node e) {
		int count = Util.countNodes(n, e);
		start = getIndex(start, count);
		if (m_sub[start] == null) { m_sub[start] = createNodeInfo(n, m_start + start); }
		return count;
	}
	
	public NodeInfo getNodeInfo(int idx) { return getNodeInfoInternal(getIndex(idx, 1)); }
	
	protected NodeInfo getNodeInfoInternal(int idx) {
		if (m_sub[idx] != null) { return m_sub[idx]; } //already created
		if (idx > 0 && m_sub[idx-1] != null) { //starting position is already known
			return m_sub[idx] = createNodeInfo(m_sub[idx-1].getNode().getNextSibling(), idx + m_start);
		}
		Node n; //find starting position
		int count;
		// Walks forward idx siblings from slot 0's node, or walks from the first child by the
		// absolute index. Walking past the last child gives null, and the entry built here is not
		// stored in m_sub.
		if (m_sub[0] != null) { count = idx; n = m_sub[0].getNode(); }
		else { n = getElement().getFirstChild(); count = idx + m_start; }
		for (;count-- > 0 && n != null; n = n.getNextSibling()) { }
		return createNodeInfo(n, idx + m_start);
	}
	
	protected NodeInfo createNodeInfo(Node n, int idx) {
		if (n == null) { return null; }
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE: return new ElementInfo(this, (Element)n, idx);
		case Node.TEXT_NODE: case Node.CDATA_SECTION_NODE: return new TextInfo(this, (Text)n, idx);
		default: return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void addNodes(int start, int count, Collection c) {
		start = getIndex(start, count);
		NodeInfo ni;
		while(count-- > 0 && (ni = getNodeInfoInternal(start++)) != null) {
			c.add(ni);
		}
	}
	
	protected int addTagCode(int code, String tag) { return code + ((tag.hashCode() & CODE_TAG_MASK) << CODE_TAG_SHIFT); }
	
	protected int addAttrCode(int code, String attr, String value) { 
		return code + ( ((attr.hashCode() + value.hashCode()) & CODE_ATTR_MASK) << CODE_ATTR_SHIFT);
	}

	public int getCode() {
		if (m_code == 0) {
			m_code = getCode(getElement());
		}
		return m_code;
	}
	
	private int getCode(Element e) {
		int code = addTagCode(super.getCode(),e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr)attrs.item(i);
			code = addAttrCode(code, a.getName(), a.getValue());
		}
		return code;
	}

	
	
	public int getWeight() { return m_weight; }
	

}
