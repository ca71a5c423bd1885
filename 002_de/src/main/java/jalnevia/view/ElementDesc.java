/*
 * Describes how one tag is laid out: its own rendering type (m_type), the kind of children it
 * accepts (m_content), its parent tag name, whether spaces are ignored, and attribute descriptors
 * kept by name. The predicate methods read these fields, and hasContent checks a child type
 * against m_content through DocumentStructure.containsType.
 */
package jalnevia.view;

import java.util.HashMap;
import java.util.Map;

public class ElementDesc {
    protected Map m_attrs;
    public int m_type;
    public int m_content;

    protected boolean m_ignoreSpaces;
    protected String m_tag;
    protected String m_parent;
    protected boolean m_explicitContent;

    public ElementDesc(String tag, String parent, int type, int content) {
	m_tag = tag;
	// A null or empty parent name leaves m_parent null.
	if (parent != null && parent.length() > 0)
	    m_parent = parent;
	// A negative type defaults to TYPE_INLINE, and a negative content defaults to TYPE_NONE, which
	// containsType never accepts.
	m_type = (type < 0 ? Constants.TYPE_INLINE : type);
	m_content = (content < 0 ? Constants.TYPE_NONE : content);
	m_attrs = new HashMap();
	m_explicitContent = false;
	m_ignoreSpaces = true;
    }

    public ElementDesc(String tag, String parent) {
	this(tag, parent, -1, -1);
    }


    public void setIgnoreSpaces(boolean value) {
	m_ignoreSpaces = value;
    }


    public boolean isIgnoreSpaces() {
	return m_ignoreSpaces;
    }


    public boolean isParagraph() {
	return (m_type == Constants.TYPE_PARAGRAPH);
    }


    /**
     * Judged by the content model, unlike isParagraph and isInline, which test m_type.
     */
    public boolean isBlock() {
	return (m_content == Constants.TYPE_BLOCK);
    }


    public boolean isInline() {
	return (m_type == Constants.TYPE_INLINE);
    }


    public int getType() {
	return m_type;
    }


    public void setType(int type) {
	m_type = type;
    }


    public int getContent() {
	return m_content;
    }


    public void setContent(int content) {
	m_content = content;
    }


    public boolean hasContent(StyleDesc sd) {
	return hasContent(sd.m_type);
    }


    /**
     * When explicit content is set, every type is refused. Otherwise, for example, content
     * TYPE_BLOCK accepts TYPE_BLOCK and TYPE_PARAGRAPH but not TYPE_INLINE.
     */
    public boolean hasContent(int type) {
	// if element is explicitContent return false
	if (m_explicitContent)
	    return false;
	return DocumentStructure.containsType(m_content, type);
    }


    public String getTagName() {
	return m_tag;
    }


    public String getParent() {
	return m_parent;
    }


    public boolean isExplicitContent() {
	return m_explicitContent;
    }


    public void setExplicitContent(boolean explicitContent) {
	m_explicitContent = explicitContent;
    }


    public AttrDesc getAttr(String name) {
	return (AttrDesc) m_attrs.get(name);
    }


    public String getAttrValue(String name) {
	AttrDesc a = (AttrDesc) m_attrs.get(name);
	if (a != null)
	    return a.getValue();
	return null;
    }


    /**
     * def is returned only when no descriptor has that name; a descriptor whose value is null
     * still yields null.
     */
    public String getAttrValue(String name, String def) {
	AttrDesc a = (AttrDesc) m_attrs.get(name);
	if (a != null)
	    return a.getValue();
	return def;
    }


    /**
     * A descriptor with a name already present replaces the earlier one.
     */
    public void addAttr(AttrDesc val) {
	m_attrs.put(val.getName(), val);
    }


    public void addAttr(String name, String value) {
	addAttr(new AttrDesc(name, value));
    }

}
