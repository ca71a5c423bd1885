/*
 * Holds a rich-text value as a "DOM" root element and converts it between that stored markup and
 * an editable HTML form. set(...) imports the children of a given element into a private document,
 * skipping a lone empty block, and then notifies change listeners. toText renders the stored
 * markup as HTML or as plain text, turning each CMS_LINK into an anchor whose fresh random
 * data-link-id keys a DomLink in _links. parseHtml reverses this with a hand-written tag scanner
 * that resolves anchors through the same map, so the HTML it accepts should come from toText on
 * the same instance. List, table and cell attributes that the HTML form carries in data-*
 * attributes are packed and unpacked on the way, partly URL-encoded, and DeferredDomElement
 * postpones the import until the value is first read.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.event.SimpleValueChangeNotifier;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.JalneViaValue;
import de.galbevo.firstspirit.access.editor.FormatTemplateAccess;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.agency.FormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.ListConfigProperty;
import de.galbevo.firstspirit.client.access.link.LinkFactory;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import jalnevia.compare.CompareElementsHandler;
import jalnevia.compare.ElementComparator;
import jalnevia.diff.Diff;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DomElementImpl implements DomElement {
	/**
	 * Matches one whole opening tag: "<", a word-character name (group 1), optional attributes
	 * after whitespace, and an optional "/" before ">". Closing tags such as "</p>" never match
	 * because "/" is not a word character.
	 */
	private static final Pattern TAG = Pattern.compile("<(\\w+)(?:\\s[^>]*)?/?>");

	/**
	 * Matches only self-closing tags such as "<br/>", which lets isTagEmpty skip the search for a
	 * closing tag.
	 */
	private static final Pattern TAG_EMPTY = Pattern.compile("<(\\w+)(\\s[^>]*)?/>");

	private final Language _language;
	private final FormatTemplateAccess _formatTemplateAccess;
	private Element _element;
	/**
	 * Created lazily; it owns _element and every node that set imports, so the stored value never
	 * shares nodes with the caller's document.
	 */
	private Document _valueOwner;
	private SimpleValueChangeNotifier _notifier;
	/**
	 * Null means not resolved yet; getDefaultBlock fills it on first use.
	 */
	private String _defaultBlock;
	private final boolean _release;
	/**
	 * Keys are the UUIDs written as data-link-id by toText(boolean); replaceHtml looks anchors up
	 * here, and toText adds one entry for each CMS_LINK it renders.
	 */
	private Map<UUID, DomLink> _links;
	/**
	 * When null, links are rendered without a link template, without a Link built from the node
	 * and without validation.
	 */
	private SpecialistsBroker _broker;
	private IDProvider _owner;

	public DomElementImpl() {
		this(null, null, null, false);
	}
	
	/**
	 * set(node) is called from the constructor, so a subclass override of set takes effect here;
	 * DeferredDomElement depends on that to merely store the element. A null language falls back
	 * to SOLE_LANGUAGE.
	 */
	public DomElementImpl(final Language language, final Element node, final FormatTemplateAccess formatTemplateAccess,	final boolean release) {
		_language = language != null ? language : JalneViaValue.SOLE_LANGUAGE;
		_formatTemplateAccess = formatTemplateAccess;
		_links = new HashMap<UUID, DomLink>();
		_release = release;
    set(node);
	}
	
	/**
	 * Returns a copy of this dom element with the same language, format templates, broker and owner.
	 */
	public DomElementImpl shallowCopy() {
		// The constructor imports the children of get() into the copy's own document, so later
		// edits to either value leave the other unchanged. _links is not carried over; the copy
		// starts with an empty link map.
		final DomElementImpl n = new DomElementImpl(_language, get(), _formatTemplateAccess, _release);
		n.setBroker(_broker);
		n.setOwner(_owner);
		return n;
	}

  public static DomElementImpl fromXml(final String xml) {
		// No language, format templates or broker are set, so the default block resolves to "p"
		// and links render without templates.
		final DomElementImpl n = new DomElementImpl();
		// A string that cannot be parsed surfaces here as an IllegalArgumentException thrown by
		// set(String).
		n.set(xml);
		return n;
	}

	public boolean isRelease() {
		return _release;
	}

	public static DomElementImpl createDeferred(final Element element, final FormatTemplateAccess formatTemplateAccess) {
		// The element is not imported until the returned value's get() is first called.
		return new DeferredDomElement(element, formatTemplateAccess);
	}
	
	private String getDefaultBlock() {
		// The result is cached, so format templates are read at most once per resolution; an
		// IOException while reading them is ignored and the fallback applies.
		if (_defaultBlock == null) {
			if (_formatTemplateAccess != null) {
				try {
					for (FormatTemplate formatTemplate : _formatTemplateAccess.getFormatTemplates()) {
						// The first format template whose view is "flow" supplies the block tag;
						// later matches are ignored because of the break.
						if ("flow".equals(formatTemplate.getView())) {
							_defaultBlock = formatTemplate.getFormatTag();
							break;
						}
					}
				} catch (IOException ex) {
					// do nothing
				}					
			}
			if (_defaultBlock == null) {
				_defaultBlock = "p";
			}
		}
		return _defaultBlock;
	}
	
	/**
	 * Passing null makes the next getDefaultBlock call look the block up again.
	 */
	public void setDefaultBlock(String defaultBlock) {
		_defaultBlock = defaultBlock;
	}


	public void setUserService(final UserService userService) {
		// The assert only runs when assertions are enabled; otherwise a null service reaches
		// from().
		assert userService != null : "provided user-service is null";
		_broker = UserServiceDelegatingSpecialistsBroker.from(userService);
	}
	
	public void setBroker(final SpecialistsBroker broker) {
		_broker = broker;
	}
	
	public void setOwner(final IDProvider owner) {
		_owner = owner;
	}
	
	protected Document getValueOwner() {
		if (_valueOwner == null) {
			_valueOwner = XmlUtilities.createDocument();
		}
		return _valueOwner;
	}

	@Override
	public Element get() {
		return _element;
	}

	/**
	 * True only if the root has no child nodes and no link is registered; because rendering
	 * registers links, a value whose text has been rendered with links stays non-empty by this
	 * test.
	 */
	@Override
	public boolean isEmpty() {
		// if the node has any links, it is never empty
		return isEmpty(_element) && _links.isEmpty();
	}
	
	/**
	 * A node holding only whitespace text counts as non-empty here; blank content is handled by
	 * computeLonelyChild instead.
	 */
	protected boolean isEmpty(Element node) {
		return node == null || !node.hasChildNodes();
	}

	/**
	 * Each call creates a new root in the value's document, so an empty input replaces _element
	 * instead of clearing it.
	 */
	private Element getEmpty() {
		return getValueOwner().createElement("DOM");
	}
	
	@Override
	public void set(Element element) {
		// Passing the element already held is a no-op and fires no notification.
		if(_element == null || _element != element) {
			
			// Listeners are notified even if the value was already empty.
			if (isEmpty(element)) {
				this._element = getEmpty();
				notifyListeners();
			} else {
				if (_element == null) {
					this._element = getEmpty();
				} else {
					// Clearing the existing root in place keeps the same Element object that
					// earlier callers of get() may hold.
					Node n = _element.getFirstChild();
					while (n != null) {
						_element.removeChild(n);
						n = _element.getFirstChild();
					}
				}
				
				// a single otherwise empty block is not copied
				Node lonelyChild = computeLonelyChild(element);
				
				// Each child is deep-imported into the value's own document. Example: for input
				// "<DOM><p><br/></p></DOM>" the p is the lonely child, nothing is imported and the
				// stored value is empty.
				Node n = element.getFirstChild();
				while (n != null) {
					if (n != lonelyChild) {
						_element.appendChild(getValueOwner().importNode(n, true));
					}
					n = n.getNextSibling();
				} 
				notifyListeners();
			}
		}
	}
	
	/**
	 * Returns the single child to skip when the element's content is just one empty block, or
	 * null. Used by set and by DeferredDomElement.isEmpty.
	 */
	Node computeLonelyChild(Element element) {
		int elementSum = 0;
		Node lonelyChild = null;
		Node n = element.getFirstChild();
		while (n != null) {					
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				elementSum++;
				if (lonelyChild == null) {
					lonelyChild = n;
				}
			} else if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0) {
				// Non-blank text counts toward elementSum but can never become the lonely child,
				// so "text<p/>" gives a sum of 2 and null.
				elementSum++;
			}
			n = n.getNextSibling();
		}
		// Exactly one significant node, and that node is an element.
		if (elementSum == 1 && lonelyChild != null) {
			// an empty only child counts only if it is the default block
			boolean brFound = false;
			Node childChild = lonelyChild.getFirstChild();
			// A childless only child is skipped only if its name equals the default block ignoring
			// case: with "p" as default, "<p/>" is skipped but "<h1/>" is kept.
			if (childChild == null) {
				if (!getDefaultBlock().equalsIgnoreCase(lonelyChild.getNodeName())) {
					lonelyChild = null;
				}
			} else {
				n = childChild;
				// With children, the name is not checked: the child is skipped if it holds only
				// blank text and at most one br. "<h1><br/></h1>" is skipped; "<p><br/><br/></p>"
				// and "<p>x</p>" are kept.
				while (n != null && lonelyChild != null) {
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						if (!brFound && "br".equalsIgnoreCase(n.getNodeName()) ) {
							// only a single admitted <br/> is appropriate
							brFound = true;
						} else {
							lonelyChild = null;
						}
					} else if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0) {
						lonelyChild = null;
					}
					n = n.getNextSibling();
				}
			}
		} else {
			lonelyChild = null;
		}
		return lonelyChild;
	}
	
	@Override
	public void set(String stringValue) {
		// The DUMMY wrapper lets a fragment with several top-level nodes or bare text parse as one
		// document; set then imports the wrapper's children. A null string throws a
		// NullPointerException at trim().
		final String dummy = "<" + "DUMMY>" + stringValue.trim() + "</DUMMY>";
		Element element;
		try {
			element = XmlUtilities.parseHtml(dummy).getDocumentElement();
		} catch (XmlParsingError e) {
			throw new IllegalArgumentException("Could not parse as DOM: " + e.getMessage(), e);
		}
		set(element);
	}
	
	@Override
	public String toText(final boolean asXml) {
		// Rendering with the live _links map gives every CMS_LINK a fresh id registered on this
		// instance, which parseHtml later resolves.
		return toText(get(), true, asXml, _links);
	}
	
	/**
	 * Parses the given html, without HTML remarks, and sets it as value.
	 * @param html The html string to parse
	 */
	@Override
	public void parseHtml(String html) {
		// Both the entity and the U+00A0 character become a plain space before parsing.
		html = StringUtil.replaceInString(html, "&nbsp;", " ");
		// replace non-breaking spaces
		html = html.replace((char) 160, (char) 32);
		// The lazy match with DOTALL removes each comment separately, even across lines.
		html = Pattern.compile("<!--.*?-->", Pattern.DOTALL).matcher(html).replaceAll("");

		try {
			// The parse result is discarded; this call only turns malformed input into an
			// IllegalArgumentException before the scanner runs. replaceHtml is then called with
			// removeText true, which drops text outside top-level tags, and set(String) parses its
			// output.
			XmlUtilities.parseHtml("<" + "DUMMY>" + html + "</DUMMY>");
			set(replaceHtml(html, true));
		} catch (XmlParsingError e) {
			throw new IllegalArgumentException("Given html string is not valid: " + e.getMessage(), e);
		} 
	}

	public DomLink getLink(final String id) {
		// Throws IllegalArgumentException for an id that is not a UUID; returns null for an
		// unknown one.
		return _links.get(UUID.fromString(id));
	}

	public DomLink setLink(String id, DomLink link) {
		// ensure unique id
		UUID key = null;
		// An empty or non-UUID id is replaced by a random UUID, so every stored link has a valid
		// key.
		if (!StringUtil.isEmpty(id)) {
			try { key = UUID.fromString(id); } catch (IllegalArgumentException e) { /* fall through */ }
		}
		if (key == null) {
			key = UUID.randomUUID();
			id = key.toString();
		}
		// The DomLink is recreated around the same element so its id always matches the map key.
		if (!id.equals(link.getId())) {
			link = new DomLink(link.getElement(), id);
		}
		// An existing link under the same key is replaced, and listeners are notified.
		_links.put(key, link);
		notifyListeners();
		return link;
	}

	@Override
	public void adopt(DomElement fremd) {
		// The value must be a DomElementImpl, or the cast below throws ClassCastException. set
		// notifies listeners before the broker, default block and links are copied.
		if (this != fremd) {
			set(fremd.get());
			DomElementImpl f = (DomElementImpl)fremd;
			// An existing broker is kept; the default block is copied even if null, which makes
			// this instance resolve it again from its own format templates.
			if (_broker == null) {
				setBroker(f._broker);
			}
			_defaultBlock = f._defaultBlock;
			// Links are replaced, not merged.
			_links.clear();
			_links.putAll(f._links);
		}
	}

	public void mergeLinks(DomElement fremd) {
		if (fremd != null && this != fremd) {
			// Entries with the same UUID are overwritten by those of fremd.
			_links.putAll(((DomElementImpl)fremd)._links);
		}
	}

	@Override
	public Element diff(Element original) {
		Diff diffTool = new Diff();
		// Returns null when compare reports true; otherwise it returns the root of the inline
		// markup generated into a new document.
		if (diffTool.compare(get(), original)) {
			return null;
		}
		return diffTool.generateInlineMarkup(XmlUtilities.createDocument()).getDocumentElement();
	}


	public void appendIndexData(ValueIndexer ib, Language language) {
		// A separate map keeps the ids created while rendering out of _links.
		Map<UUID, DomLink> links = new HashMap<UUID, DomLink>();
		// Renders as plain text, so markup becomes spaces and links contribute their text.
		String value = toText(get(), true, false, links);
		if (!StringUtil.isEmpty(value)) {
			ib.append("value", value.trim());
		}

		// now add link data
		for (DomLink dlink : links.values()) {
			Link link = dlink.getLink();
			// Links without a Link object add no form data to the index.
			if (link != null) {
				ib.appendFormData(link.getFormData(), language, false);
			}
		}
  }

	/**
	 * Returns this dom as plain text or html, depending on the <code>asXml</code> argument.
	 *
	 * @param rootNode The root node of the DOM document.
	 * @param blockOnly true if the children of rootNode are on block level.
	 * @param asXml Whether to create a plain string or xml.
	 * @param links The links of the DomElement.
	 * @return The html representation of the <code>rootNode</code>.
	 */
	protected final String toText(Node rootNode, boolean blockOnly, boolean asXml, Map<UUID, DomLink> links) {
		// An empty root at block level renders as the empty default block in XML mode, such as
		// "<p></p>", and as "" in text mode. Nested calls pass blockOnly false, so a childless
		// inner element renders as "".
		if (rootNode == null || (!rootNode.hasChildNodes() && blockOnly)) {
			return asXml ? "<" + getDefaultBlock() + "></" + getDefaultBlock() + ">" : "";
		}
		final StringBuilder value = new StringBuilder();

		Node n = rootNode.getFirstChild();
		while (n != null) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				final Element e = (Element)n;
				final String elementName = n.getNodeName();
				// CMS_LINK is turned into an anchor at any depth, before the block-level check.
				if ("CMS_LINK".equals(elementName)) {
					value.append(getHtmlLink(e, asXml, links));
				} else if ("br".equals(elementName)) {
					// In text mode every element boundary becomes a space, so words from adjacent
					// elements do not run together.
					if (asXml) {
						value.append("<br/>");
					} else {
						value.append(' ');
					}
				} else if (blockOnly) {					
					if (asXml) {
						value.append('<');
						value.append(elementName);
						value.append('>');
					} else {
						value.append(' ');
					}
					value.append(toText(n, false, asXml, links));
					if (asXml) {
						value.append("</");
						value.append(elementName);
						value.append('>');
					} else {
						value.append(' ');
					}
				} else if ("ul".equals(elementName)) {
					if (asXml) {
						// All ul attributes are packed by ListConfigProperty into
						// data-list-attributes; a "style" attribute is also shown as
						// list-style-type. replaceHtml removes that style and unpacks the data
						// attribute.
						value.append("<ul data-list-attributes=\"");
						Map<String, String> data = new HashMap<String, String>();
						final NamedNodeMap namedNodeMap = n.getAttributes();
						for(int x = 0; x < namedNodeMap.getLength(); x++){
							final Node item = namedNodeMap.item(x);
							data.put(item.getNodeName(), item.getNodeValue());
						}
						value.append(ListConfigProperty.formatAttributes(data));
						value.append('"');
						if (data.containsKey("style")) {
							value.append(" style=\"list-style-type:");
							value.append(ListConfigProperty.getListStyleType(data.get("style")));
							value.append(";\"");
						}
						value.append('>');
					} else {
						value.append(' ');
					}
					value.append(toText(n, false, asXml, links));
					if (asXml) {
						value.append("</ul>");
					} else {
						value.append(' ');
					}
				} else if ("li".equals(elementName)) {
					if (asXml) {
						value.append("<li>");
					} else {
						value.append(' ');
					}
					value.append(toText(n, false, asXml, links));
					if (asXml) {
						value.append("</li>");
					} else {
						value.append(' ');
					}
				} else if ("table".equals(elementName)) {
					if (asXml) {
						// The table's style attribute is escaped into data-table-formattemplate,
						// which replaceHtml turns back into style.
						value.append("<table data-table-formattemplate=\"");
						value.append(normalizeHtml(e.getAttribute("style")));
						value.append("\">");
					} else {
						value.append(' ');
					}
					value.append(toText(n, false, asXml, links));
					if (asXml) {
						value.append("</table>");
					} else {
						value.append(' ');
					}
				} else if ("tr".equals(elementName)) {
					if (asXml) {
						value.append("<tr>");
					} else {
						value.append(' ');
					}
					value.append(toText(n, false, asXml, links));
					if (asXml) {
						value.append("</tr>");
					} else {
						value.append(' ');
					}
				} else if ("td".equals(elementName)) {
					if (asXml) {
						value.append("<td data-table-cell-attributes=\"");
						// colspan and rowspan are left out of the packed attributes and written as
						// plain attributes, together with align, color and bgcolor.
						value.append(serializeAttributes(e, Arrays.asList("colspan", "rowspan")));
						value.append('"');
						value.append(renderAttribute(e, "colspan"));
						value.append(renderAttribute(e, "rowspan"));
						value.append(renderAttribute(e, "align"));
						value.append(renderAttribute(e, "color"));
						value.append(renderAttribute(e, "bgcolor"));
						value.append('>');
					} else {
						value.append(' ');
					}
					value.append(toText(n, false, asXml, links));
					if (asXml) {
						value.append("</td>");
					} else {
						value.append(' ');
					}
				} else {
					// Any other nested element keeps only its name; its attributes are dropped.
					if (asXml) {
						value.append('<');
						value.append(elementName);
						value.append('>');
					} else {
						value.append(' ');
					}
					value.append(toText(n, false, asXml, links));
					if (asXml) {
						value.append("</");
						value.append(elementName);
						value.append('>');
					} else {
						value.append(' ');
					}
				}
			} else if (n.getNodeType() == Node.TEXT_NODE) {
				if (asXml) {
					// Text is escaped in XML mode and left raw in text mode.
					value.append(normalizeHtml(n.getNodeValue()));
				} else {
					value.append(n.getNodeValue());
				}
			}

			n = n.getNextSibling();
		}

		return value.toString();
	}
	
	/**
	 * Registers a new DomLink for the CMS_LINK element in linkMap and returns its anchor markup,
	 * or its text padded with spaces.
	 */
	private String getHtmlLink(final Element link, final boolean asXml, final Map<UUID, DomLink> linkMap) {
		StringBuilder value = new StringBuilder();

		// A fresh id is created on each render, so the same link gets a different data-link-id
		// each time.
		final UUID uuid = UUID.randomUUID();
		DomLink dlink;
		if (_broker != null) {
			Store store = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
			// Only the part before the first dot names the link template: "a.b" gives "a". A
			// missing attribute yields "" under DOM rules.
			String linkTemplateUid = link.getAttribute("linktemplate");
			int pos = linkTemplateUid.indexOf('.');
			if (pos > -1) {
				linkTemplateUid = linkTemplateUid.substring(0, linkTemplateUid.indexOf('.'));
			}
			LinkTemplate linkTemplate = (LinkTemplate)store.getStoreElement(linkTemplateUid, LinkTemplate.UID_TYPE);
			dlink = new DomLink(uuid.toString(), link, _broker, linkTemplate);
		} else {
			// Without a broker the DomLink simply wraps the element under the new id.
			dlink = new DomLink(link, uuid.toString());
		}
		linkMap.put(uuid, dlink);

		
		Link fsLink = dlink.getLink();	
		if (fsLink == null) {
			// Without a Link from the DomLink, one is built from the node when a broker is
			// available.
			if (_broker != null) {
				fsLink = LinkFactory.fromNode(link, _broker, _language, _release);				
			}
		}
		
		if (asXml) {
			String invalidAttribute = "";
			// ERROR takes precedence over WARN; without a link, a broker or either state, no
			// data-link-invalid attribute is written.
			if (fsLink != null && _broker != null) {
				final Map<ValueState, FormValidationReport> vsResultValidationStateMap =
					Links.validate(fsLink, ContainerType.CMS_INPUT_DOM, _language, null, _broker);
				if (vsResultValidationStateMap.containsKey(ValueState.ERROR)) {
					invalidAttribute = " data-link-invalid=\"" + ValueState.ERROR + '"';
				} else if (vsResultValidationStateMap.containsKey(ValueState.WARN)) {
					invalidAttribute = " data-link-invalid=\"" + ValueState.WARN + '"';
				}
			}
			value.append("<a href=\"#\"");
			if (fsLink != null) {
				value.append(" data-link-template=\"");
				value.append(normalizeHtml(String.valueOf(fsLink.getTemplateName())));
				value.append('"');
			}
			value.append(" data-link-id=\"");
			value.append(uuid);
			value.append('"');
			value.append(invalidAttribute);
			value.append('>');
		} else {
			value.append(' ');
		}

		String text;
		// The text comes from the Link, then from the element's "text" attribute, then falls back
		// to an empty string.
		if (fsLink != null) {
			text = fsLink.getText();
		} else if (link.hasAttribute("text")) {
			text = link.getAttribute("text");
		} else {
			text = "";
		}

		if (text.length() == 0) {
			// The placeholder gives an empty link visible content; replaceHtml turns an anchor
			// whose content is exactly this placeholder back into an empty text.
			value.append("FIRSTSPIRIT_LINK");
		} else {
			value.append(asXml ? normalizeHtml(text) : text);
		}

		if (asXml) {
			value.append("</a>");
		} else {
			value.append(' ');
		}
		
		return value.toString();
	}
	
	/**
	 * Escapes &lt;, &gt;, &amp; and &quot; for use as HTML text; apostrophes are not encoded.
	 * @param s The string to normalize.
	 * @return <code>s</code>, normalized for HTML values.
	 */
	private String normalizeHtml(String s) {
		final int length = s.length();
		// The initial capacity is an estimate that leaves room for expansions; the writer grows as
		// needed.
		final StringWriter writer = new StringWriter((int) (length * 1.33f));

		char c1;
		for (int i = 0; i < length; i++) {
			c1 = s.charAt(i);
    	switch (c1) {
	    	case '<':
	    		writer.write("&lt;");
	    		break;
	    	case '>':
	    		writer.write("&gt;");
	    		break;
	    	case '&':
	    		writer.write("&amp;");
	    		break;
	    	case '"':
	    		writer.write("&quot;");
	    		break;
	    	default:
	    		writer.write(c1);
    	}
		}
		return writer.toString();
	}

	private static String replaceHtmlEntities(String value) {
		// replaceAll takes a regex, but these patterns contain no metacharacters, so each matches
		// literally.
		value = value.replaceAll("&gt;", ">");
		value = value.replaceAll("&lt;", "<");
		value = value.replaceAll("&quot;", "\"");
		// "&amp;" is decoded last, so "&amp;lt;" yields "&lt;" instead of "<".
		value = value.replaceAll("&amp;", "&");
		return value;
	}

	/**
	 * Parses the given html into FirstSPIRIT tags.
	 * @param html The html string to convert.
	 * @param removeText <code>true</code>, if text outside of tags should be dropped.
	 * @return The markup containing Firstspirit tags.
	 */
	private String replaceHtml(final String html, final boolean removeText) {
		// Each '<' reached must start an opening tag, or getTagName throws; matched closing tags
		// are consumed by jumping past them. Example: "<p>Hi</p>" gives tag p, closing end 8 and
		// content "Hi", and emits "<p>Hi</p>" with the format template's spelling of p.
		final StringBuilder value = new StringBuilder();

		for (int i = 0; i < html.length(); i++) {
			char c = html.charAt(i);
			if (c == '<') {
				final int openingTagStart = i;
				final int openingTagEnd = getTagEnd(html, openingTagStart, '>');

				final String tagName = getTagName(html, i, openingTagEnd);
				final Map<String, String> attributes = getTagAttributes(html, openingTagStart, openingTagEnd);

				// Self-closing tags skip the search; getClosingTagEnd returns -1 when no matching
				// closing tag exists.
				int closingTagEnd = isTagEmpty(html, openingTagStart, openingTagEnd) ? -1 : getClosingTagEnd(html, i, tagName);
				String content;
				if (closingTagEnd == -1) {
					// closing tag not found -> ignore closing tag, but set content empty
					content = "";
					// Scanning resumes right after the opening tag, so what followed it is
					// processed at this level.
					closingTagEnd = openingTagEnd;
				} else {
					// closing tag found -> skip it for now, but keep it in mind
					content = getTagContent(html, openingTagStart, closingTagEnd, '<', '>');
				}

				if ("a".equalsIgnoreCase(tagName)) {
					// get the link with that id and set cms_link-attributes, if this is a link
					final String linkIdValue = attributes.remove("data-link-id");
					// An anchor without a known id is dropped together with its content; a
					// data-link-id that is not a UUID throws IllegalArgumentException.
					final DomLink dlink = linkIdValue != null ? _links.get(UUID.fromString(linkIdValue)) : null;
					if (dlink != null) {
						if ("FIRSTSPIRIT_LINK".equals(content)) {
							// no content was set, so we ignore "FIRSTSPIRIT_LINK"
							content = "";
						}
						final Link link = dlink.getLink();
						if (link == null) {
							// no link object, so write the stored CMS_LINK attributes
							attributes.clear();
							attributes.putAll(dlink.getAttributes());
							if (content.contains("<CMS_LINK")) {
								// nested links not allowed in dom
								value.append(content);
							} else {
								// Entities in the content are decoded for the text attribute, and
								// decodeValues false keeps the stored values from being
								// URL-decoded.
								attributes.put("text", replaceHtmlEntities(content));
								value.append('<').append("CMS_LINK").append(attributesToString(attributes, false)).append("/>");								
							}
						} else {
							// With a Link object, its text is updated and its node is serialized
							// in place of the anchor.
							link.setText(replaceHtmlEntities(content));
							value.append(XmlUtilities.getXML(link.getNode(), false, false));
						}
					}
				} else if ("ul".equalsIgnoreCase(tagName)) {
					// The display-only style is dropped and the packed list attributes are
					// restored as real attributes.
					attributes.remove("style");
					attributes.putAll(ListConfigProperty.parseAttributes(attributes.remove("data-list-attributes")));
					value.append("<ul").append(attributesToString(attributes)).append('>');
					value.append(content);
					value.append("</ul>");
				} else if ("td".equalsIgnoreCase(tagName)) {
					attributes.remove("style");
					// Packed cell attributes are added on top of the plain ones; entries with the
					// same name are overwritten by the packed value.
					attributes.putAll(deserializeAttributes(attributes.remove("data-table-cell-attributes")));
					value.append("<td").append(attributesToString(attributes)).append('>');
					value.append(content);
					value.append("</td>");
				} else if ("br".equalsIgnoreCase(tagName) 
						|| "li".equalsIgnoreCase(tagName)
						|| "table".equalsIgnoreCase(tagName)
						|| "tr".equalsIgnoreCase(tagName)) {
					if ("table".equalsIgnoreCase(tagName)) {
						// The format template travels back as the table's style attribute; if it
						// is missing, an error is logged and no style is written.
						final String style = attributes.remove("data-table-formattemplate");
						if (style != null) {
							attributes.put("style", style);
						} else {
							Logging.logError("Attribute 'data-table-formattemplate' not set!", DomElementImpl.class);
						}
					}
					value.append('<').append(tagName).append(attributesToString(attributes)).append('>');
					value.append(content);
					value.append("</").append(tagName).append('>');
				} else {
					// else we just add the tagname to the html and content
					final String formatTag = determineFormatTag(tagName);
					value.append('<').append(formatTag).append(attributesToString(attributes)).append('>');
					// A paragraph holding exactly the entity "&nbsp;" is written empty.
					if ("p".equalsIgnoreCase(tagName) && "&nbsp;".equals(content)) {
						content = "";
					}
					value.append(content);
					value.append("</").append(formatTag).append('>');
				}

				// i now points at the last '>' of the element, and the loop's i++ steps past it.
				i = closingTagEnd;
			} else if (!removeText) {
				value.append(c);
			}
		}

		return value.toString();
	}

	private int getTagEnd(final String html, final int tagStart, char tagEnd) {
		// Returns the first '>' at or after the tag start, or -1 if there is none.
		return html.indexOf(tagEnd, tagStart);
	}

	private String determineFormatTag(String tagName) {
		try {
			if (_formatTemplateAccess != null) {
				// Reading format templates may throw IOException, which is ignored; the tag name
				// is then returned unchanged.
				for (final FormatTemplate formatTemplate : _formatTemplateAccess.getFormatTemplates()) {
					final String formatTag = formatTemplate.getFormatTag(); 
					if (formatTag.equalsIgnoreCase(tagName)) {
						tagName = formatTag;
						break;
					}
				}
			}
		} catch (IOException e) {
			// do nothing
		}			
		
		return tagName;
	}

	private String getTagName(final String html, final int tagStart, final int tagEnd) {
		// The substring includes the closing '>' so TAG can match the whole tag.
		final String tagString = html.substring(tagStart, tagEnd + 1);
		final Matcher matcher = TAG.matcher(tagString);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		throw new IllegalArgumentException("Given string '" + tagString + "' is not a valid starting tag!");
	}

	private boolean isTagEmpty(final String html, final int tagStart, final int tagEnd) {
		final String tagString = html.substring(tagStart, tagEnd + 1);
		final Matcher matcher = TAG_EMPTY.matcher(tagString);
		return matcher.matches();
	}

	private Map<String, String> getTagAttributes(final String html, final int tagStart, final int tagEnd) {
		final HashMap<String, String> attributes = new HashMap<String, String>();

		// The text between '<' and '>' is tokenized; the first token is the tag name, has no '=',
		// and is skipped. Example: 'a href="#" data-link-id="x"' gives href "#" and data-link-id
		// "x".
		final String attributeString = html.substring(tagStart + 1, tagEnd);
		final List<String> attributeTokens = tokenizeAttributeString(attributeString);
		for (final String attributeToken : attributeTokens) {
			final int i = attributeToken.indexOf('=');
			if (i != -1) {
				final String key = attributeToken.substring(0, i);
				String value = attributeToken.substring(i + 1);
				// Quoted values lose their first and last characters; unquoted values are kept as
				// written.
				if (value.startsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				attributes.put(key, value);
			}
		}

		return attributes;
	}

	private int getClosingTagEnd(final String html, final int index, final String tagName) {
		// tagName comes from TAG group 1 and holds only word characters, so it adds no regex
		// metacharacters. The inner-start pattern needs whitespace or '>' after the name, so
		// searching for b does not match "<br>".
		final Matcher endMatcher = Pattern.compile("</" + tagName + '>').matcher(html);
		final Matcher innerStartMatcher = Pattern.compile('<' + tagName + "(\\s[^>]*)?>").matcher(html);

		// jump to first match, loop for others, if innerStart < end
		int pos = index;
		// Example "<b>x<b>y</b>z</b>": the first "</b>" is at 8, but an inner "<b>" starts at 4,
		// so the recursion from 5 returns 11. The search continues from 11, finds "</b>" at 13
		// with no earlier inner start, and returns 16.
		while (endMatcher.find(pos)) {

			// find other start elements
			if (innerStartMatcher.find(pos + 1) && innerStartMatcher.start() < endMatcher.start()) {
				// the tag is nested, jump to inner closing tag
				pos = getClosingTagEnd(html, innerStartMatcher.start() + 1, tagName);
				continue;
			}

			// The result is the index of the closing tag's '>'.
			return endMatcher.end() - 1;
		}
		return -1;
	}

	private String getTagContent(final String html, final int openingTagStart, final int closingTagEnd, final char nestedTagStart, final char nestedTagEnd) {
		// Content starts after the first '>' of the opening tag; the loop below walks back from
		// the closing '>' to the '<' of the closing tag.
		final int contentStart = html.indexOf(nestedTagEnd, openingTagStart) + 1;
		int contentEnd = closingTagEnd;
		while (true) {
			char c = html.charAt(contentEnd);
			if (c == nestedTagStart) {
				break;
			}
			contentEnd--;
		}
		// Content is converted recursively with its text kept.
		return replaceHtml(html.substring(contentStart, contentEnd), false);
	}

	private List<String> tokenizeAttributeString(final String attributeString) {
		final List<String> result = new ArrayList<String>();
		boolean escaped = false;
		int startIndex = -1;
		// Splits on whitespace outside double quotes, so 'title="a b"' stays one token; quoted
		// sections are skipped without checking for whitespace.
		for (int i = 0; i < attributeString.length(); i++) {
			final char c = attributeString.charAt(i);
			if (escaped) {
				if (c == '"') {
					escaped = false;
				}
				continue;
			}
			if (c == '"') {
				escaped = true;
			} else if (Character.isWhitespace(c)) {
				if (startIndex != -1) {
					final String token = attributeString.substring(startIndex, i).trim();
					if (token.length() > 0) {
						result.add(token);
					}
					startIndex = -1;
				}
			} else if (startIndex == -1) {
				startIndex = i;
			}
		}
		
		// The last token is added here because no whitespace follows it.
		if (startIndex != -1) {
			final String token = attributeString.substring(startIndex, attributeString.length()).trim();
			if (token.length() > 0) {
				result.add(token);
			}
		}
		
		return result;
	}

	private String attributesToString(final Map<String, String> attributes) {
		return attributesToString(attributes, true);
	}
		
	/**
	 * Builds ' key="value"' pairs in map iteration order. With decodeValues true each value is
	 * URL-decoded first, so '+' becomes a space; a value that cannot be decoded is logged and kept
	 * as it was.
	 */
	private String attributesToString(final Map<String, String> attributes, final boolean decodeValues) {
		final StringBuilder result = new StringBuilder();
		for (final Iterator<Entry<String, String>> iterator = attributes.entrySet().iterator(); iterator.hasNext();) {
			final Entry<String, String> entry = iterator.next();
			try {
				result.append(' ');
				result.append(entry.getKey());
				result.append("=\"");
				String value = entry.getValue();
				if (decodeValues) {
					try {
						value = URLDecoder.decode(value, "UTF-8");
					} catch (final IllegalArgumentException e) {
						Logging.logError("string '" + value + "' is not url encoded: " + e, e, DomElementImpl.class);
					} 
				}
				// Common entities are unescaped before normalizeAttribute, so values that are
				// already escaped are not escaped twice by that step.
				value = StringUtil.replaceInString(value, "&amp;", "&");
				value = StringUtil.replaceInString(value, "&quot;", "\"");
				value = StringUtil.replaceInString(value, "&lt;", "<");
				value = StringUtil.replaceInString(value, "&gt;", ">");
				value = StringUtil.replaceInString(value, "&#39;", "'");
				result.append(XmlUtilities.normalizeAttribute(value));
				result.append('"');
			} catch (UnsupportedEncodingException e) {
				// unreachable
				throw new IllegalStateException(e);
			}
		}
		return result.toString();
	}
	
	/**
	 * Returns ' name="value"' for a present attribute, or "" when it is absent.
	 */
	public static String renderAttribute(final Element element, final String attributeName) {
		if (element.hasAttribute(attributeName)) {
			final StringBuilder sb = new StringBuilder();
			sb.append(' ');
			sb.append(attributeName);
			sb.append("=\"");
			sb.append(XmlUtilities.normalizeAttribute(element.getAttribute(attributeName)));
			sb.append('"');
			return sb.toString();
		}
		return "";
	}
	
	public static String serializeAttributes(final Element element, List<String> excludes) {
		final Map<String, String> attributes = new HashMap<String, String>();
		final NamedNodeMap namedNodeMap = element.getAttributes();
		for (int i = 0; i < namedNodeMap.getLength(); i++) {
			final Attr node = (Attr) namedNodeMap.item(i);
			final String name = node.getName();
			// A null excludes list keeps every attribute.
			if (excludes == null || !excludes.contains(name)) {
				attributes.put(name, node.getValue());
			}
		}
		return serializeAttributes(attributes);
	}
	
	/**
	 * Creates a url-string from the given map of attributes.
	 * @param attributes Attributes map containing the attributes to serialize.
	 * @return A serialized string representation of the attributes.
	 */
	public static String serializeAttributes(final Map<String, String> attributes) {
		// Keys and values are URL-encoded, joined as k=v pairs with '&', and the whole string is
		// encoded again. Example: class "a b" gives "class=a+b" and then "class%3Da%2Bb".
		try {
			final StringBuilder result = new StringBuilder();
			for (final Iterator<Entry<String, String>> iter = attributes.entrySet().iterator(); iter.hasNext();) {
				final Entry<String, String> entry = iter.next();
				if (result.length() > 0) {
					result.append('&');
				}
				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				result.append('=');
				result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			return URLEncoder.encode(result.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	/**
	 * Creates a map of attributes from the given url-string.
	 * @param value The serialized attributes.
	 * @return The de-serialized attributes.
	 */
	public static Map<String, String> deserializeAttributes(String value) {
		// The first decode restores the k=v&k=v form while each name and value stays encoded, so
		// '&' or '=' inside them cannot break the splits. Example: "class%3Da%2Bb" gives
		// "class=a+b", then class "a b".
		final Map<String, String> result = new HashMap<String, String>();
		try {
			if (!StringUtil.isEmpty(value)) {
				value = URLDecoder.decode(value, "UTF-8");
				final String[] attributes = value.split("&");
				for (int attributeNo = 0; attributeNo < attributes.length; attributeNo++) {
					final String attribute = attributes[attributeNo];
					// Pieces that are empty or start with '=' are skipped; a name without a value
					// maps to "".
					if (!StringUtil.isEmpty(attribute) && attribute.indexOf('=') > 0) {
						final String[] nameVal = attribute.split("=");
						final String name = URLDecoder.decode(nameVal[0], "UTF-8");
						final String val = nameVal.length > 1 ? URLDecoder.decode(nameVal[1], "UTF-8") : "";
						result.put(name, val);
					}
				}
			}
		} catch (final UnsupportedEncodingException e) {
			// nothing to do
		}
		return result;
	}
	
	@Override
	public boolean equals(final Object other) {
		// Two values are equal when both roots are null, or when ElementComparator reports their
		// roots equal; links are not compared as map entries.
		if (this == other) {
			return true;
		}
		
		if (!(other instanceof DomElement)) {
			return false;
		}
		
		DomElement that = (DomElement) other;
		
		Element thisElement = this.get();
		Element thatElement = that.get();
		
		if (thisElement == null) {
			return thatElement == null;
		}
		
		if (thatElement == null) {
			return false;
		}
		
		ElementComparator elementComparator = new ElementComparator();
		
		// links of different types are compared by their data
		elementComparator.registerHandler("CMS_LINK", new LinkComparisonHandler());
		
		// The comparison delegates CMS_LINK elements to LinkComparisonHandler.
		return elementComparator.compare(thisElement, thatElement);
	}
	/**
	 * Per instance and per thread; ThreadLocalBoolean makes the initial value FALSE.
	 */
	private ThreadLocal<Boolean> isNotifying = new ThreadLocalBoolean();
	
	private SimpleValueChangeNotifier getNotifier() {
		if (_notifier == null) {
			// Created on first use, with this value as the source of events.
			_notifier = new SimpleValueChangeNotifier(this);
		}
		return _notifier;
	}

	@Override
	public void addChangeListener(final ValueChangeListener changeListener) {
		getNotifier().addChangeListener(changeListener);
	}
	
	@Override
	public void removeChangeListener(final ValueChangeListener changeListener) {
		getNotifier().removeChangeListener(changeListener);
	}
	
	protected void notifyListeners() {
		// Blocks nested notification on the same thread, so a listener that changes this value
		// during a callback triggers no second round.
		if (!isNotifying.get()) {
			isNotifying.set(true);
			getNotifier().notifyListeners(null, null, this);
			// remove() restores the initial FALSE for the next change.
			isNotifying.remove();
		}
	}

	@Override
	public DefaultDomNode getRoot() {
		// get() is used, so a deferred value is imported before the node tree is built.
		return DomNodes.getRoot(get(), _language, _owner, _broker, isRelease());
	}


	private static final class ThreadLocalBoolean extends ThreadLocal<Boolean> {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	}

	/**
	 * Compares two CMS_LINK elements with different type attributes by the data of Links built
	 * with this instance's broker, language and release flag.
	 */
	private class LinkComparisonHandler implements CompareElementsHandler {
		@Override
		public CompareElementsHandler.Difference compare(Element e1, Element e2) {
			final String e1Type = e1.getAttribute("type");
			final String e2Type = e2.getAttribute("type");

			// Equal types, including two missing ones read as "", yield UNKNOWN.
			if (e1Type.equals(e2Type)) {
				return Difference.UNKNOWN;
			} else {
				final Link l1 = LinkFactory.fromNode(e1, _broker, _language, _release);
				final Link l2 = LinkFactory.fromNode(e2, _broker, _language, _release);
				if (l1.getData().equals(l2.getData())) {
					return Difference.EQUAL;
				} else {
					return Difference.DIFFERENT;
				}
			}
		}
	}
	
	/**
	 * Stores the element given at construction and imports it with the normal set only when get()
	 * is first called.
	 */
	static class DeferredDomElement extends DomElementImpl {

		/**
		 * _real flips to true once; _element hides the superclass field and holds the element that
		 * has not been imported yet.
		 */
		boolean _real;
		Element _element;
		
		DeferredDomElement(final Element element, final FormatTemplateAccess formatTemplateAccess) {
			// The superclass constructor's set call dispatches to the override below, which only
			// stores the element.
			super(null, element, formatTemplateAccess, false /* irrelevant */);
		}
		
		void getReal() {
			if (!_real) {
				// The flag is set before super.set so the override routes later calls to the
				// superclass.
				_real = true;
				super.set(_element);
			}
		}

		@Override
		public Element get() {
			getReal();
			return super.get();
		}
		
		@Override
		public void set(final Element element) {
			// Before import a new element just replaces the stored one, and no listeners are
			// notified.
			if (_real) {
				super.set(element);
			} else {
				_element = element;
			}
		}
		
		@Override
		public String toText(final boolean asXml) {
			// Before materialization, reads the stored element, so rendering does not force materialization.
			if (_real) {
				return super.toText(asXml);
			}
			// The stored element is rendered with the inherited link map.
			return toText(_element, true, asXml, super._links);
		}
		
		@Override
		public boolean isEmpty() {
			if (_real) {
				return super.isEmpty();
			}
			
			// check the deferred element without materializing it
			Node loner = super.computeLonelyChild(_element);
			// A stored element holding only a lone empty block counts as empty; otherwise the
			// result is whether it has child nodes, and registered links are not consulted.
			return loner != null ? true : super.isEmpty(_element);
		}
	}

}
