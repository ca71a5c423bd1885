/*
 * Holds a snippet's thumbnail, header and extract expression strings and converts them to and from
 * XML: a snippet element with THUMB, HEADER and EXTRACT children, each holding its text in a CDATA
 * section. Because CDATA cannot contain "]]>", toXml encodes that sequence and from decodes it
 * again, so the strings round-trip. copy builds a separate holder from any Snippet.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.common.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Implementation for {@link Snippet}.
 */
public class SnippetImpl implements Snippet {

	static final String TAG_SNIPPET = "snippet";

	/**
	 * Enum holding the snippet tags.
	 */
	public enum Tag {
		THUMB,
		HEADER,
		EXTRACT
	}

	static final String TAG_THUMB = Tag.THUMB.name();
	static final String TAG_HEADER = Tag.HEADER.name();
	static final String TAG_EXTRACT = Tag.EXTRACT.name();

	/**
	 * Encoding of "]]>" used inside CDATA; the second constant is the same text as a regular
	 * expression, used by replaceAll when decoding.
	 */
	private static final String ENCODED_CDATA_END_SEQUENCE = "°]°]°>";
	private static final String ESCAPED_ENCODED_CDATA_END_SEQUENCE = "°\\]°\\]°>";

	private String _thumb;
	private String _header;
	private String _extract;

	@Override
	public void setThumbnail(final String thumbNailExpression) {
		_thumb = thumbNailExpression;
	}

	@Override
	public String getThumbnail() {
		return _thumb;
	}

	@Override
	public void setHeader(final String headerExpression) {
		_header = headerExpression;
	}

	@Override
	public String getHeader() {
		return _header;
	}

	@Override
	public void setExtract(final String extractExpression) {
		_extract = extractExpression;
	}

	@Override
	public String getExtract() {
		return _extract;
	}

	/**
	 * Parses a snippet from its XML representation.
	 */
	static SnippetImpl from(final String snippetXml) {
		// The root's first three child nodes must be THUMB, HEADER and EXTRACT in that order, with
		// tag names matched case-insensitively; any non-element node before or between them throws
		// IllegalStateException.
		final SnippetImpl snippet = new SnippetImpl();
		final Document doc = XmlUtilities.nparse(snippetXml);

		final Element root = doc.getDocumentElement();

		final Element thumb = ensureElement(TAG_THUMB, root.getFirstChild());
		snippet.setThumbnail(readData(thumb));

		final Element header = ensureElement(TAG_HEADER, thumb.getNextSibling());
		snippet.setHeader(readData(header));

		final Element extract = ensureElement(TAG_EXTRACT, header.getNextSibling());
		snippet.setExtract(readData(extract));

		return snippet;
	}

	/**
	 * Reads only the first child, which must be a text node; an empty element yields "", and the
	 * encoded sequence is turned back into "]]>".
	 */
	private static String readData(final Element element) {
		final Node section = element.getFirstChild();
		if (section == null) {
			return "";
		}
		if (section.getNodeType() != Node.TEXT_NODE) {
			throw new IllegalStateException("Invalid snippet definition! Expected data section, got:\n" +
					XmlUtilities.getXml(section));
		}
		return ((Text) section).getTextContent().replaceAll(ESCAPED_ENCODED_CDATA_END_SEQUENCE, "]]>");
	}

	private static Element ensureElement(final String tag, final Node child) {
		if (child.getNodeType() != Node.ELEMENT_NODE) {
			throw new IllegalStateException("Invalid snippet definition! Expected element, got:\n" +
					XmlUtilities.getXml(child));
		}
		final Element snippetPart = (Element) child;
		if (!tag.equalsIgnoreCase(snippetPart.getTagName())) {
			throw new IllegalStateException("Invalid snippet definition! Expected '" + tag + "' element, got:" +
					snippetPart.getTagName());
		}
		return snippetPart;
	}

	/**
	 * Serializes this snippet into its XML representation.
	 */
	String toXml() {
		final Document document = XmlUtilities.createDocument();
		final Element snippetElement = document.createElement(TAG_SNIPPET);
		snippetElement.appendChild(createElement(document, TAG_THUMB, _thumb));
		snippetElement.appendChild(createElement(document, TAG_HEADER, _header));
		snippetElement.appendChild(createElement(document, TAG_EXTRACT, _extract));
		return XmlUtilities.getXml(snippetElement);
	}

	/**
	 * Null or empty text produces an empty element, which from reads back as "" rather than null.
	 * Example: "a]]>b" is stored as "a°]°]°>b".
	 */
	private Element createElement(final Document document, final String name, final String text) {
		final Element header = document.createElement(name);
		if (!StringUtil.isEmpty(text)) {
			header.appendChild(document.createCDATASection(text.replaceAll("\\]\\]>", ENCODED_CDATA_END_SEQUENCE)));
		}
		return header;
	}

	public static SnippetImpl copy(final Snippet snippetToCopyFrom) {
		final SnippetImpl snippet = new SnippetImpl();
		snippet.setThumbnail(snippetToCopyFrom.getThumbnail());
		snippet.setHeader(snippetToCopyFrom.getHeader());
		snippet.setExtract(snippetToCopyFrom.getExtract());
		return snippet;
	}
}
