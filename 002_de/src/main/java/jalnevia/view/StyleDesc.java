/*
 * Describes one element style in a style sheet: its tag, parent, view style name and the factories
 * that build its styles and views. The factories start as the sheet's base factories and can be
 * replaced. A description can also be read from an element's attributes. createView delegates to
 * the current view factory.
 */
package jalnevia.view;

import org.w3c.dom.Element;

public class StyleDesc extends ElementDesc implements Constants
{
	static final String  DEFAULT_SNAME  = "default";

	public String                m_styleName;
	public String                m_name;
	public String                m_attributeName;

	public ViewFactory           m_viewFactory;
	public StyleFactory          m_styleFactory;
	Element            m_element;

	public    StyleDesc(StyleSheet styles, 
		    String tag, String parent, String styleName, 
		    int type, int content)
	{
		super(tag, parent, type, content);
		// A null style name becomes "default".
		m_styleName    = (styleName == null) ? DEFAULT_SNAME : styleName;
		m_viewFactory  = styles.m_baseViewFactory;
		m_styleFactory = styles.m_baseStyleFactory;
		// Reads m_parent and m_tag, which are available after the super constructor has run.
		m_name         = styles.buildName(m_parent, m_tag);
	}
	public    StyleDesc(StyleSheet styles, String tag)
	{
		this(styles, tag, null, null, -1, -1);
	}
	public    StyleDesc(StyleSheet styles, Element se)
	{
		// "view" is read only when present, so a missing attribute yields the default style name;
		// type and content go through DocumentStructure.getType with -1 as the fallback.
		this(styles, 
			se.getAttribute("tag"),
			se.getAttribute("parent"),
			se.hasAttribute("view") ? se.getAttribute("view") : null, 
			DocumentStructure.getType(se.getAttribute("type"), -1),
			DocumentStructure.getType(se.getAttribute("content"), -1));
		if(se.hasAttribute("cdata"))
			setIgnoreSpaces(!se.getAttribute("cdata").equals("1"));
		if(se.hasAttribute("attr"))
			setAttributeName(se.getAttribute("attr"));
		m_element = se;
	}
    
	public void    addAttr(AttrDesc val)
	{
		// font-style values accumulate instead of replacing each other
		if(val.getName().equals("font-style"))
		{
			AttrDesc oldVal = getAttr(val.getName());
			if(oldVal != null)
				val.setValue(oldVal.getValue()+","+val.getValue());
		}
		super.addAttr(val);
	}
	public void    setStyleFactory(StyleFactory s)
	{
		m_styleFactory = s;
	}
	public StyleFactory    getStyleFacory()
	{
		return m_styleFactory;
	}
	public void              setViewFactory(ViewFactory v)
	{
		m_viewFactory = v;
	}
	public ViewFactory getViewFactory()
	{
		return m_viewFactory;
	}
	public View              createView(ContainerView parent, Element e, Style s)
	{
		// Uses whichever factory is current, so setViewFactory affects only views created
		// afterwards.
		return m_viewFactory.createView(parent, e, s);
	}
	public String          getStyleName()
	{
		return m_styleName;
	}
	public Element       getElement()
	{
		return m_element;
	}
	public String          getName()
	{
		return m_name;
	}
	public String getAttributeName()
	{
		return m_attributeName;
	}
	public void setAttributeName(String an)
	{
		m_attributeName = an;
	} 
	public String toString()
	{
		if(m_tag != null)
			return m_tag;
		return "unknown"; 
	}
	public final boolean isParagraphStyle()
	{
		return isParagraph();
	}
	public final boolean isInlineStyle()
	{
		return isInline();
	}
	public final boolean isBlockStyle()
	{
		return isBlock();
	}
}
