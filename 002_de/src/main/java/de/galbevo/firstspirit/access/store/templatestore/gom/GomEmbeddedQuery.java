package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.or.impl.query.SelectSaxHandler;
import de.galbevo.or.query.Select;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implementing the Element for the Embeedded Query
 * 
 */
@GomDoc(description = "Query embeddee.", since = "2.3")
public class GomEmbeddedQuery extends AbstractGomElement implements GomEmbeddedXml {
	private static final long serialVersionUID = 1L;

	public static final String TAG = "QUERY";

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	private Select _select;

	@Override
	public String getEmbeddedXml() {
		// Return XML code of object
		return _select == null ? null : _select.getXML();
	}

	@Override
	public void setEmbeddedXml(final String xml) throws ParsingError {
		// Parse XML into a select query
		try {
			// Throws a SAXException if the XML cannot be parsed into a select.
			_select = SelectSaxHandler.xml2Query(xml);
		} catch (final SAXParseException e) {
			// SAX parse errors keep their line and column; other SAX errors use -1 for unknown
			// position.
			throw new ParsingError(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
		} catch (final SAXException e) {
			throw new ParsingError(e.getMessage(), -1, -1, e);
		}
	}

	public Select selectStatement() {
		// Return a copy so the stored query stays unchanged
		return _select == null ? null : _select.clone();
	}

}
