package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.StringUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.access.link.LinkImpl;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class representing a link element.
 */
@Deprecated
public class DomLink
{
	// ------------------------------------------------------------------
	// attributes
	// ------------------------------------------------------------------

	/**
	 * Root element.
	 */
	private Element _element;

	/**
	 * Element id.
	 */
	private final String _id;

	/**
	 * Link or null (if there is no broker or no template).
	 */
	private Link _link;

	// ------------------------------------------------------------------
	// constructors
	// ------------------------------------------------------------------

	/**
	 * Constructor.
	 * Creating an new empty DomLink object.
	 * The instance will contain an empty element.
	 */
	public DomLink()
	{
		// The String-first constructor is used so the call is not ambiguous; with all nulls it
		// creates an empty CMS_LINK element and no link.
		this((String) null, null, null, null);
	}


	/**
	 * Constructor. Creating a DomLink based on the given element (without a template).<br>
	 *
	 * @param element the corresponding DOM element
	 * @param id      the id
	 */
	public DomLink(final Element element, final String id)
	{
		this(element, id, null, null);
	}


	/**
	 * Constructor. Creating a DomLink based on the given element and link template.
	 *
	 * @param element  the corresponding DOM element
	 * @param id       the id
	 * @param userService the user service
	 * @param linkTemplate the link template
	 */
	public DomLink(final Element element, final String id, final UserService userService, final LinkTemplate linkTemplate)
	{
		// The user service is wrapped in a broker; a null template still leaves the link null in
		// the target constructor.
		this(id, element, UserServiceDelegatingSpecialistsBroker.from(userService), linkTemplate);
	}


	/**
	 * Constructor. Creating a DomLink based on the given element and link template.
	 *
	 * @param id       the id
	 * @param element  the corresponding DOM element
	 * @param specialistsBroker the specialist broker
	 * @param linkTemplate the link template
	 */
	public DomLink(final String id, final Element element, final SpecialistsBroker specialistsBroker,
	               final LinkTemplate linkTemplate)
	{
		_id = id;
		Element elementCopy;
		if (element == null)
		{
			Document doc = XmlUtilities.createDocument();
			elementCopy = doc.createElement("CMS_LINK");
		}
		else
		{
			// A deep copy, so later edits never change the caller's element.
			elementCopy = (Element) element.cloneNode(true);
		}
		// A Link is made only when both broker and template exist; otherwise the element copy is
		// kept as it is.
		if (specialistsBroker != null && linkTemplate != null)
		{
			// sets the element inside the link too
			_link = new LinkImpl(elementCopy, specialistsBroker, linkTemplate.getProject().getMasterLanguage(), false);
			_link.setTemplate(linkTemplate);
			// The link's node replaces the copy, so the element and the link stay the same node.
			_element = _link.getNode();
		}
		else
		{
			_element = elementCopy;
		}
	}

	// ------------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------------

	/**
	 * Returns the element id.
	 *
	 * @return the element id
	 */
	public String getId()
	{
		return _id;
	}


	/**
	 * Returns the root element.
	 *
	 * @return the root element
	 */
	public Element getElement()
	{
		return _element;
	}


	/**
	 * Tells if the element has no content.
	 *
	 * @return whether the element contains no attributes
	 */
	public boolean isEmpty()
	{
		// Only attributes count; child content does not affect emptiness.
		return !_element.hasAttributes();
	}


	/**
	 * Returns all the names and values of the attributes.<br>
	 * This is a HashMap with every key being an attribute name
	 * and each value being the corresponding attributes value.
	 *
	 * @return all attributes
	 */
	public Map<String, String> getAttributes()
	{
		Attr objAttribute;
		NamedNodeMap list;

		Map<String, String> attributes = new HashMap<String, String>();
		list = _element.getAttributes();
		for (int iAttr = 0; iAttr < list.getLength(); iAttr++)
		{
			objAttribute = (Attr) list.item(iAttr);
			attributes.put(objAttribute.getName(), objAttribute.getValue());
		}
		return attributes;
	}


	/**
	 * Gets the elements attribute value associated with the given name.
	 *
	 * @param name Name of the attribute
	 * @return attribute value
	 */
	public String getAttribute(final String name)
	{
		Attr objAttribute = _element.getAttributeNode(name);
		return objAttribute == null ? null : objAttribute.getValue();
	}


	/**
	 * Sets the elements attribute with the given name to the given value.
	 * An empty value removes the attribute.
	 *
	 * @param name  attribute name
	 * @param value new attribute value
	 */

	public void setAttribute(final String name, final String value)
	{
		if (StringUtil.isEmpty(value))
		{
			_element.removeAttribute(name);
		}
		else
		{
			_element.setAttribute(name, value);
		}
	}


	/**
	 * Removes all attributes and the first child from the element
	 * and drops the link.
	 */
	public void clear()
	{
		NamedNodeMap list;
		Node genericNode;

		list = _element.getAttributes();

		int iAttr = list.getLength();

		// Removes from the end, because removing from a live NamedNodeMap shifts later indexes.
		while (iAttr > 0)
		{
			_element.removeAttributeNode((Attr) list.item(--iAttr));
		}

		genericNode = _element.getFirstChild();

		// Only the first child is removed; any further children remain.
		if (genericNode != null)
		{
			_element.removeChild(genericNode);
		}

		_link = null;
	}

	/**
	 * Returns the text attribute of this element.
	 *
	 * @return (type) text of the link
	 */
	public String getText()
	{
		return getAttribute("text");
	}

	/**
	 * Sets the text attribute of this element.
	 *
	 * @param text new (type) text
	 */
	public void setText(final String text)
	{
		setAttribute("text", text);
	}

	/**
	 * Returns the comment attribute of this element.
	 *
	 * @return the comment
	 */
	public String getComment()
	{
		return getAttribute("comment");
	}

	/**
	 * Sets the comment attribute of this element.
	 *
	 * @param comment the comment
	 */
	public void setComment(final String comment)
	{
		setAttribute("comment", comment);
	}

	/**
	 * Returns the type attribute of this element.
	 *
	 * @return the type of the link
	 */
	public String getType()
	{
		return getAttribute("type");
	}

	/**
	 * Sets the element type attribute (see {@link #getType()}) to the given value.
	 *
	 * @param type type attribute of this link
	 */
	public void setType(final String type)
	{
		setAttribute("type", type);
	}

	/**
	 * Returns the global uid of the link template - null if it is no template link.
	 *
	 * @return <strong>null</strong> if it is no template link, otherwise the global template uid
	 */
	public String getTemplate()
	{
		return getAttribute("linktemplate");
	}


	/**
	 * Returns the link template uid (the template attribute up to the first '.').
	 *
	 * @return <code>null</code> if this link isn't based on a template,
	 *         otherwise the uid of this link template
	 */
	public String getTemplateUid()
	{
		String templateName = getTemplate();
		if (templateName != null && templateName.indexOf('.') > -1)
		{
			// For "abc.def" this yields "abc"; a name without a dot is returned unchanged.
			templateName = templateName.substring(0, templateName.indexOf('.'));
		}
		return templateName;
	}


	/**
	 * Sets the element link template attribute (see {@link #getTemplate()}) to the given value.
	 *
	 * @param name link template globalUid
	 */
	public void setTemplate(final String name)
	{
		setAttribute("linktemplate", name);
	}


	/**
	 * Returns the link structure (specialist) of this DomLink object or <code>null</code>,
	 * if there is none.
	 *
	 * @return link
	 */
	public Link getLink()
	{
		return _link;
	}


	/**
	 * Creates the link structure (specialist) based on the DomLink object.
	 *
	 * @param userService     the user service used for the link
	 * @param released    <code>true</code> if the given link is released,
	 *                    otherwise <code>false</code>
	 * @param linkTemplate the link template used for the link
	 * @param language the currently used language to create the link
	 * @return link
	 */
	public Link getLink(final UserService userService, final boolean released,
	                    final LinkTemplate linkTemplate, final Language language)
	{
		// Builds a fresh link on the current element every time and does not store it in _link.
		Link link = new LinkImpl(getElement(), userService, language, released);
		if (linkTemplate != null)
		{
			link.setTemplate(linkTemplate);
		}
		return link;
	}


	/**
	 * Sets the given link with the given data to represent this DomLink object.
	 *
	 * @param link internal form of the link (specialist)
	 * @param data the data for link data elements
	 */
	public void setData(final Link link, final Data data)
	{
		_link = link;
		_link.setData(data);
		// The element is replaced by the link's node, so earlier references to the old element
		// become detached from this DomLink.
		_element = _link.getNode();
	}
}
