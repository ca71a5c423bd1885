package jalnevia.view;

import jalnevia.DOMParser;
import jalnevia.Log;
import jalnevia.Module;
import jalnevia.richtext.RichTextModule;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM Document Style sheet. Mostly descripes a document hieracrcy and 
 * appropriate views.
 */
public class StyleSheet extends DocumentStructure {
	
	public static String DEFAULT_PARAGRAPH_TAG = "p";

	/** 
	 * Build a tag name for lookup. If the style sheet is case sensitive this
	 * is tagName as pass, otherwise it is all lower case.
	 */
	protected String buildTag(String tagName) {
		if (tagName == null) {
			return null;
		} else if (m_ignoreCase) {
			// Lower-casing uses Locale.ENGLISH so the key does not change with the default locale;
			// with a Turkish locale "TITLE" would not map to "title".
			return tagName.toLowerCase(Locale.ENGLISH);
		} else {
			return tagName;
		}
	}
	/** 
	 * Build a lookup name from a tag name and a parent tag name.
	 */
	protected String buildName(String parentTag, String tagName) {
		// Names are "parent.tag", for example buildName("ul", "LI") gives "ul.li" when case is
		// ignored; an empty or null parent gives the bare tag.
		if (tagName == null) {
			return null;
		} else if (m_ignoreCase) {
			if (parentTag == null || parentTag.length() == 0) {
				return tagName.toLowerCase(Locale.ENGLISH);
			} else {
				return parentTag.toLowerCase(Locale.ENGLISH) + "." + 
					    tagName.toLowerCase(Locale.ENGLISH);
			}
		} else {
			if (parentTag == null || parentTag.length() == 0) {
				return tagName;
			} else {
				return parentTag + "." + tagName;
			}			
		}
	}

	/**
	 * Create a Default RichText style sheet.
	 */
	public StyleSheet() {
		super();
		// The cast selects init(NodeList); null builds only the built-in text, default and root
		// styles and then adds the rich-text module.
		init((NodeList)null);
	}
	/**
	 * Create a parse and run a style sheet from a DOM Document structure.
	 *
	 * @param doc DOM document 
	 */
	public StyleSheet(Node doc) {
		super();
		init(doc);
	}
	/**
	 * Create a style sheet from a style NodeList.
	 *
	 * @param styles Node list of style elements.
	 */
	public StyleSheet(NodeList styles) {
		super();
		init(styles);
	}
	/**
	 * Create a parse and run a style sheet directly from an xml file.
	 */
	public StyleSheet(File styleFile) {
		DOMParser parser = new DOMParser();
		Document doc = null;
		try {
			// A parse failure is logged and doc stays null, so init falls back to the built-in
			// styles instead of the constructor throwing.
			doc = parser.parse(new InputSource(new FileInputStream(styleFile)));
		} catch (Exception ex) {
			Log.error("Stylesheet: parse failed", ex);
		}
		init(doc);
	}
	/**
	 * Create a parse and run a style sheet directly from an xml file.
	 */
	public StyleSheet(String styleFilename) {
		this(new File(styleFilename));
	}


	/** 
	 * Returns the current StyleDesc for a DOM node.
	 */
	public StyleDesc getStyleDesc(Node n) {
		if (n == null) {
			return null;
		}
		String tagName;
		Node parent;
		// Attributes and text or CDATA share the "#TEXT" style; an attribute is looked up under
		// its owner element because an Attr has no parent node.
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
			tagName = ((Element)n).getTagName();
			parent = n.getParentNode();
			break;
			
		case Node.ATTRIBUTE_NODE:
			tagName = "#TEXT";
			parent = ((Attr)n).getOwnerElement();
			break;
			
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			tagName = "#TEXT";
			parent = n.getParentNode();
			break;

		default: 
			return null;
		}
		
		// parent style
		StyleDesc sd;
		if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
			sd = getStyleDesc((Element)parent, tagName);
		} else {
			sd = getStyleDesc(null, tagName);
			// Only a root node that has no style of its own gets the root style; a root whose tag
			// is mapped keeps that mapping.
			if (sd == m_defaultStyle && isRoot(n)) {
				sd = m_rootStyle;
			}
		}
		
		return sd;
	}

	/** 
	 * Get style descriptor for a tag.
	 */
	public StyleDesc getStyleDesc(String parentTag) {
		return (StyleDesc)m_styleMap.get(buildTag(parentTag));
	}
	/** 
	 * Get style descriptor for a node with a given named parent.
	 */
	public StyleDesc getStyleDesc(Element parentElement, String tag) {
		String parentTag = (parentElement == null) ? null : parentElement.getTagName();
		StyleDesc sd;
		String name = buildName(parentTag, tag);
		// Lookup order is "parent.tag", then the bare tag, then the text style for "#TEXT" or the
		// default style for anything else, so this never returns null.
		if ((sd = (StyleDesc)m_styleMap.get(name)) == null) {
			// if no specific parent found look for tag only
			if ((sd = (StyleDesc)m_styleMap.get(buildTag(tag))) == null) {
				if (tag.equals("#TEXT")) {
					return m_textStyle;
				} else {
					return m_defaultStyle;
				}
			}
		}
		return sd;
	}
	/**
	 * Returns a iterator of StyleDesc.
	 */
	public Iterator styles() {
		return m_styles.iterator();
	}
	/**
	 * Add StyleDesc to the map and initialize it with its style factory.
	 * 
	 * @param desc StyleDesc to add
	 */
	public void addStyleDesc(StyleDesc desc) {
		// A duplicate name is only warned about; the later desc replaces the earlier one in the
		// map, while both stay in the ordered lists.
		if (m_styleMap.containsKey(desc.getName())) {
			Log.warning("duplicate style desc for " + desc.getName());
		}
		
		m_names.add(desc.getName());
		m_styles.add(desc);
		m_styleMap.put(desc.getName(), desc);
		
		StyleFactory sf;
		// TBD check on where (and if) to init the desc
		if ((sf = getStyleFactory(desc)) != null) {
			sf.initializeStyle(desc);
		}
		// this is simply a default 
		if (desc.m_parent != null && !m_styleMap.keySet().contains(desc.getTagName())) {
			m_styleMap.put(desc.getTagName(), desc);
		}
		if (desc.m_attributeName != null) {
			m_attributeStyleMap.put(desc.m_attributeName, desc);
		}
	}
	/**
	 * Return a unique name for an neutral style instance of a
	 * element. This name is useful for grouping like DOM nodes
	 * into equivalent elements.
	 */
	public String getStyleName(Element e) {
		NamedNodeMap nm = e.getAttributes();
		String tagName = e.getTagName();
		// The result joins the tag and each style-bearing attribute name with "&", for example
		// "span&bold"; attribute order follows the NamedNodeMap.
		for (int i = 0; i < nm.getLength(); i++) {
			Attr attr = (Attr)nm.item(i);
			
			// collect attributes that impact style
			StyleDesc sd;
			if ((sd = getAttributeStyle(attr)) != null) {
				tagName = tagName + "&" + sd.getAttributeName();
			}
		}
		return tagName;
	}
	/** 
	 * Add Attribute sstyles value.
	 */
	public void addAttributeStyles(Style s, Element e) {
		NamedNodeMap nm = e.getAttributes();
		for (int i = 0; i < nm.getLength(); i++) {
			Attr attr = (Attr)nm.item(i);
			
			// collect attributes that impact style
			StyleDesc sd;
			if ((sd = getAttributeStyle(attr)) != null) {
				s.setAttrsFrom(sd);
			}
		}
	}

	public StyleDesc getAttributeStyle(Attr attr) {
		return (StyleDesc)m_attributeStyleMap.get(attr.getName());
	}

	/**
	 * This method must be called in order to initialize the style
	 * map. The node should be a Document or Element; and must 
	 * have nested style elements.
	 *
	 * @param doc A node.
	 */
	public void init(Node doc) {
		if (doc instanceof Document) {
			// Document elements
			init(((Document)doc).getElementsByTagName("style"));			
		} else if (doc instanceof Element) {
			init(((Element)doc).getElementsByTagName("style"));
		} else {
			init(((NodeList)null));
		}
	}
	/**
	 * This method must be called in order to initialize the style
	 * map from a list of style elements.
	 *
	 * @param styleNodes A node list of style elements.
	 */
	public void init(NodeList styleNodes) {
		// default members
		m_styleMap = new HashMap();
		m_attributeStyleMap = new HashMap();
		m_names = new ArrayList();
		m_styles = new ArrayList();
		m_textStyle = new StyleDesc(this, "#TEXT");
		m_defaultStyle = new StyleDesc(this, "#DEFAULT");
		m_rootStyle = new StyleDesc(this, "#ROOT");
		// The root style is given type 0 and content 1, so hasContent and isBlock lookups that
		// reach the root find it can hold content.
		m_rootStyle.m_type = TYPE_NONE; 
		m_rootStyle.m_content = TYPE_BLOCK;
		
		if (styleNodes != null) {
			// known tags, nesting and attributes
			for (int i = 0; styleNodes.item(i) != null; i++) {
				Element se = (Element)styleNodes.item(i);
				StyleDesc sd = new StyleDesc(this, se);
				
				// initialize attributes
				for (Node an = se.getFirstChild(); an != null; an = an.getNextSibling()) {
					if (an.getNodeType() == Node.ELEMENT_NODE) {
						Element ae = (Element)an;
						if (ae.getTagName().equalsIgnoreCase("attr")) {
							String aname;
							aname = ae.getAttribute("name");
							String avalue;
							avalue = ae.getAttribute("value");
							// An attr may give its value as a value attribute or, when that is
							// empty, as leading text content such as <attr name="x">v</attr>.
							if ((avalue == null || avalue.length() == 0) && ae.hasChildNodes() 
							    && ae.getFirstChild().getNodeType() == Node.TEXT_NODE) {
								avalue = ae.getFirstChild().getNodeValue();
							}
							sd.addAttr(aname, avalue);
						}
					}	
				}
				// add styledesc, note this uses the name if present
				addStyleDesc(sd);
			}
		}
		//  Add richtext modules
		addModule(new RichTextModule());
	}
	/** Factory method, given a style descriptor this creates a style. 
	 */
	public Style createStyle(ViewKit vk, Style parent, Element e) {
		StyleDesc sdesc = getStyleDesc(e);
		if (sdesc == null) {
			// A node type with no style, such as a comment, yields no new style and the parent
			// style is reused.
			return parent;
		}
		return getStyleFactory(sdesc).createStyle(vk, parent, sdesc);
	}

	/**
	 * Set the default paragraph tag used to cap text without a
	 * containing tag.  
	 */
	public void setDefaultParagraph(String value) {
		m_defaultParagraph = value;
	}
	/**
	 * Get the default paragraph tag use to cap text without a containing
	 * style.
	 */
	public String getDefaultParagraph() {
		return m_defaultParagraph;
	}
	
	// style implementattion
	
	/** 
	 * Returns the current default style. The default style serves as a
	 * default base style of unknown elements.
	 */
	public StyleDesc getDefaultStyleDesc() {
		return m_defaultStyle;
	}
	
	public boolean isInline(String parentTag) {
		StyleDesc sd;
		// Unlike buildTag, these tag checks throw on a null tag when case is ignored.
		if (m_ignoreCase) parentTag = parentTag.toLowerCase(Locale.ENGLISH);
		return (sd = (StyleDesc)m_styleMap.get(parentTag)) != null
		    && sd.isInline();
	}

	public boolean isBlock(Node n) {
		String tag = getTag(n);
		if (m_ignoreCase) tag = tag.toLowerCase(Locale.ENGLISH);
		StyleDesc sd;
		if ((sd = (StyleDesc)m_styleMap.get(tag)) != null) {
			return sd.isBlock();
		} else {
			return isRoot(n);
		}
	}
	
	public boolean isBlock(String parentTag) {
		StyleDesc sd;
		if (m_ignoreCase) parentTag = parentTag.toLowerCase(Locale.ENGLISH);
		return (sd = (StyleDesc)m_styleMap.get(parentTag)) != null
			&& sd.isBlock();
	}

	public boolean isParagraph(String parentTag) {
		StyleDesc sd;
		if (m_ignoreCase) parentTag = parentTag.toLowerCase(Locale.ENGLISH);
		return (sd = (StyleDesc)m_styleMap.get(parentTag)) != null
			&& sd.isParagraph();
	}
	/**
	 * Returns true if the an element can have an content.
	 */
	public boolean hasContent(Element e) {		
		String tag = e.getTagName();
		if (m_ignoreCase) tag = tag.toLowerCase(Locale.ENGLISH);
		StyleDesc sd;
		if ((sd = (StyleDesc)m_styleMap.get(tag)) != null) {
			return sd.m_content != TYPE_NONE;
		} else {
			return isRoot(e);
		}
	}
	/**
	 * Returns true if the element denoted by the assume Tag can have an content.
	 */
	public boolean hasContent(String parentTag) {
		if (m_ignoreCase) parentTag = parentTag.toLowerCase(Locale.ENGLISH);
		StyleDesc sd;
		return (sd = (StyleDesc)m_styleMap.get(parentTag)) != null
			&& sd.m_content != TYPE_NONE;		
	}
	
	/**
	 * Returns true if the tag is an element of the parent.
	 */
	public boolean contains(Element parent, String tagName) {
		if (parent == null) {
			return false;
		}
		StyleDesc sd = getStyleDesc(parent, tagName);
		if (sd == null) {
			return false;
		} else if (sd.m_parent != null) {
			// A parent rule names either a tag or "#ROOT", and is compared ignoring case whatever
			// m_ignoreCase says.
			String pTag = (isRoot(parent) ? "#ROOT" : parent.getTagName());
			return sd.m_parent.equalsIgnoreCase(pTag);
		} else {
			StyleDesc sde = getStyleDesc(parent);
			// With no style for the parent, only a root-level parent accepts the tag, and then
			// only if the tag is not inline.
			if (sde == null) {
				if (parent.getParentNode() != null
				    && parent.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
					return false;
				} else {
					return !sd.isInline();
				}
			} else {
				return sde.hasContent(sd);
			}
		}
	}
	public boolean ignoreSpaces(Element e) {
		StyleDesc sd = getStyleDesc(e);
		return sd == null || sd.isIgnoreSpaces();
	}
	public int getContentType(Element e) {
		StyleDesc sd = getStyleDesc(e);
		if (sd != null) {
			return sd.m_content;
		} else {
			return TYPE_NONE;
		}
	}
	
	public boolean nodeEmpty(Node n) {
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element)n;
			StyleDesc sd = getStyleDesc(e);
			// Content type 4 keeps its text in an attribute, named by the style's "textAttribute"
			// value or "text" by default, and is empty when that attribute is empty.
			if (sd != null && sd.m_content == TYPE_ATTRIBUTES) {
				String tn = sd.getAttrValue("textAttribute", "text");
				String textValue = e.getAttribute(tn);
				return textValue == null || textValue.length() == 0;
			}
		}
		// fall back to the default check
		return super.nodeEmpty(n);
	}
	// if we have to wrap then we'll look for a p.
	public String intermediateElement(Element parent, String tagName) {
		if (m_ignoreCase) tagName = tagName.toLowerCase(Locale.ENGLISH);
		StyleDesc sd;
		// A tag with an explicit parent is wrapped in that parent; an inline tag is wrapped in the
		// parent style's defaultParagraph or the sheet default; other tags need no wrapper.
		if ((sd = (StyleDesc)m_styleMap.get(tagName)) == null) {
			return null;
		} else if (sd.m_parent != null) {
			return sd.m_parent;
		} else if (sd.isInline()) {
			StyleDesc sdp;
			if ((sdp = getStyleDesc(parent)) != null) {
				AttrDesc attrDesc = sdp.getAttr("defaultParagraph");
				if (attrDesc != null) {
					return attrDesc.getValue();
				}
			}
			return getDefaultParagraph();
		}
		return null;
	}
	/**
	 * Returns true if this is main text of the element. This attribute
	 * is used to handle wrapping. If the attribute is the main text 
	 * attribute then it is either appended to or just filled otherwise 
	 * it is replaced.
	 */
	public boolean isTextAttribute(Attr attr) {
		String textAttr = getStyleAttr(attr.getOwnerElement(), "textAttribute", "text");
		return attr.getName().equals(textAttr);
	}
	/**
	 * Get paragraph tag of containing element or the
	 * parent if currently on a paragraph. Otherwise
	 * this is last non-inline element.
	 */
	public String getParagraphTag(Element e) {
		// if we are not in an implicit paragraph tag
		// then continue until we find one
		while (e != null && !isRoot(e) && !isBlock(e)) {
			if (isParagraph(e)) {
				return e.getTagName();
			} else {
				StyleDesc sd;
				if ((sd = getStyleDesc(e)) != null) {
					AttrDesc attrDesc = sd.getAttr("defaultParagraph");
					if (attrDesc != null) {
						return attrDesc.getValue();
					}
				}
			}
			e = (Element)e.getParentNode();
		}
		if (e == null) {
			return null;
		}
		StyleDesc sd;
		if ((sd = getStyleDesc(e)) != null) {
			// A block marked implicitParagraph needs no paragraph wrapper, so null is returned
			// even when a default paragraph exists.
			if (sd.getAttr("implicitParagraph") != null) {
				return null;
			}
			AttrDesc attrDesc = sd.getAttr("defaultParagraph");
			if (attrDesc != null) {
				return attrDesc.getValue();
			}
		}			
		return getDefaultParagraph();
	}
	public String getStyleAttr(Element e, String attrName, String def) {
		StyleDesc sd;
		AttrDesc attrDesc;
		if ((sd = getStyleDesc(e)) != null &&
		        (attrDesc = sd.getAttr(attrName)) != null) {
			return attrDesc.getValue();
		}
		return def;
	}
	/**
	 *  Register an style factory. Also initializes all mapped 
	 *  descriptions, so they have style references.
	 *  @see StyleFactory
	 */
	public void registerStyleFactory(String styleName, StyleFactory styleFactory) {
		m_styleFactorys.put(styleName, styleFactory);
		// Descs added before their factory was registered are bound and initialised here; those
		// added later pick the factory up in addStyleDesc.
		Iterator i = m_styleMap.values().iterator();
		while (i.hasNext()) {
			StyleDesc desc = (StyleDesc)i.next();
			if (desc.m_styleName.equals(styleName)) {
				desc.setStyleFactory(styleFactory);
				styleFactory.initializeStyle(desc);
			}
		}
	}
	public StyleFactory getStyleFactory(StyleDesc sdesc) {
		StyleFactory sf = (StyleFactory)m_styleFactorys.get(sdesc.m_styleName);
		if (sf != null) {
			return sf;
		} else {
			// Unregistered style names fall back to the base factory, so this never returns null.
			return m_baseStyleFactory;
		}
	}
	
	/**
	 * Add a module to the style description.
	 */
	public void addModule(Module m) {
		if (!m_modules.contains(m)) {
			m_modules.add(m);
			m.initializeStyles(this);
		}
	}
	public Iterator modules() {
		return m_modules.iterator();
	}
	public Iterator names() {
		return m_names.iterator();
	}

	/**
	 * Default text style.
	 */
	protected StyleDesc m_textStyle = null;
	/**
	 * Default style.
	 */
	protected StyleDesc m_defaultStyle = null;
	/**
	 * Root style.
	 */
	protected StyleDesc m_rootStyle = null;
	/**
	 * Style factories.
	 */
	Map m_styleFactorys = new HashMap();
	/**
	 * Base style factory.
	 */
	StyleFactory m_baseStyleFactory = new BaseStyleFactory();
	/**
	 * Base Views factory.
	 */
	ViewFactory m_baseViewFactory = new ViewFactory("default");
	/**
	 * Extentions.
	 */
	List m_modules = new ArrayList();
	/**
	 * Style Env list.
	 */
	protected Map m_styleMap;
	protected Map m_attributeStyleMap;
	/**
	 * Names style list.
	 */
	protected ArrayList m_names;
	/**
	 * Ordered style list.
	 */
	protected ArrayList m_styles;
	/**
	 * Default paragraph tagname.
	 */
	protected String m_defaultParagraph = DEFAULT_PARAGRAPH_TAG;
	/**
	 * True if the document is case insensitive.
	 */
	protected boolean m_ignoreCase = false;
}
