/*
 * Reads the XML header of a template with a pull parser and records each CMS_VALUE and
 * CMS_FUNCTION it finds into the CmsHeaderImpl given at construction. parse loops over the
 * children of the CMS_HEADER root and hands each element to a dedicated method. These methods
 * share one parser cursor, and each must leave it past the element it consumed so the calling loop
 * can switch on what follows. Text in ATTR values, CDATA parameters and array elements is parsed
 * again as a template with the shared FunctionFactory, while CMS_VALUE_PARAM values are parsed as
 * expressions. Validation failures and XML errors both surface as ParsingError with a line and
 * column, and a successful parse clears the cursor, so an instance parses once.
 */
package de.galbevo.firstspirit.parser.impl.functions;

import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.firstspirit.access.template.EmptyTemplateDocument;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.HeaderFunction;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.ConstantImpl;
import de.galbevo.firstspirit.parser.impl.Parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parser für den XML Headerbereich eines Templates.
 */
public class HeaderParser {
	/**
	 * Codes compared with the results of readToken and lastToken; text and CDATA tokens are
	 * treated alike everywhere in this class.
	 */
	private static final int TOKEN_START_ELEMENT = 0;
	private static final int TOKEN_END_ELEMENT = 1;
	private static final int TOKEN_ATTRIBUTE = 2;
	private static final int TOKEN_TEXT = 3;
	private static final int TOKEN_CDATA = 5;
	private static final int TOKEN_EOF = 4;

	/**
	 * Shared cursor for every parse method; set to null after a successful parse so that a second
	 * call fails with IllegalStateException.
	 */
	private XmlPullParser _xpp;
	private final CmsHeaderImpl _cmsHeader;
	private final FunctionFactory _factory;

	public HeaderParser(final CmsHeaderImpl header, final FunctionFactory factory, final String source, final int line, final int column) {
		this(header, factory, XmlPullParser.create(source, line, column));
	}

	public HeaderParser(final CmsHeaderImpl header, final FunctionFactory factory, final Reader in, final int line, final int column) throws IOException {
		this(header, factory, new XmlPullParser(in, line, column));
	}

	private HeaderParser(final CmsHeaderImpl header, final FunctionFactory factory, final XmlPullParser xpp) {
		_cmsHeader = header;
		_factory = factory;
		_xpp = xpp;

		_xpp.setMixedContentMode(false);
	}

	/**
	 * Expects a CMS_HEADER start tag, any number of CMS_VALUE, CMS_FUNCTION or CMS_BODY children,
	 * the header's end tag and then end of input; anything else raises ParsingError.
	 */
	public void parse() throws IOException {
		if (_xpp == null) {
			throw new IllegalStateException();
		}

		if (_xpp.readToken() == TOKEN_START_ELEMENT && "CMS_HEADER".equals(_xpp.getTagName())) {

			try {
				// Each branch consumes a whole child element, so the next readToken yields the
				// following sibling or the header's closing tag.
				for (; ;) {
					switch (_xpp.readToken()) {
						case TOKEN_START_ELEMENT:
							if ("CMS_VALUE".equals(_xpp.getTagName())) {
								parseCmsValue();
							} else if ("CMS_FUNCTION".equals(_xpp.getTagName())) {
								parseCmsFunction();
							} else if ("CMS_BODY".equals(_xpp.getTagName())) {
								// CMS_BODY content is skipped without being parsed or recorded.
								_xpp.skipElement();
							} else {
								throw new ParsingError("unrecognized tag '" + _xpp.getTagName() + "'", _xpp.getLine(), _xpp.getCol());
							}
							break;
						case TOKEN_END_ELEMENT:
							// The closing tag must be the last token, so content after
							// </CMS_HEADER> is rejected; only this path clears _xpp.
							if (_xpp.readToken() == TOKEN_EOF) {
								_xpp = null;
								return;
							}
							throw new ParsingError("??", _xpp.getLine(), _xpp.getCol());
						default:
							throw new ParsingError("??", _xpp.getLine(), _xpp.getCol());
					}
				}
			} catch (XmlParsingError e) {
				// XML-level errors are rethrown as ParsingError, keeping message, position and
				// cause.
				throw new ParsingError(e.getMessage(), e.getLine(), e.getColumn(), e);
			}
		} else {
			throw new ParsingError("Expected 'CMS_HEADER' element", _xpp.getLine(), _xpp.getCol());
		}
	}

	/**
	 * The name attribute must be the element's first attribute and a valid identifier. ATTR
	 * children are stored under language "*", LANG children under their id; the value reaches the
	 * header only at its closing tag, so a value that fails part way is never added.
	 */
	private void parseCmsValue() throws IOException {
		final HeaderValueImpl headerValue = new HeaderValueImpl(_xpp.getLine(), _xpp.getCol());
		headerValue.setVariableName(readAttribute("name"));
		// Validates the attribute value just read by readAttribute, since checkIdentifier inspects
		// the current attribute.
		checkIdentifier();

		for (; ;) {
			switch (_xpp.readToken()) {
				case TOKEN_START_ELEMENT:
					if ("ATTR".equals(_xpp.getTagName())) {
						parceCmsValue_langValue(headerValue, "*");
					} else {
						checkTagName("LANG");
						final String lang = readAttribute("id");
						parseCmsValue_lang(headerValue, lang);
					}
					break;
				case TOKEN_END_ELEMENT:
					_cmsHeader.add(headerValue);
					return;
				default:
					throw new ParsingError("exptected closing of 'CMS_VALUE' element", _xpp.getLine(), _xpp.getCol());
			}
		}
	}

	/**
	 * Collects the ATTR children of one LANG element; any token other than an ATTR start tag or
	 * the LANG end tag is an error.
	 */
	private void parseCmsValue_lang(final HeaderValueImpl headerValue, final String lang) throws IOException {
		for (; ;) {
			switch (_xpp.readToken()) {
				case TOKEN_START_ELEMENT:
					checkTagName("ATTR");
					parceCmsValue_langValue(headerValue, lang);
					break;
				case TOKEN_END_ELEMENT:
					return;
				default:
					throw new ParsingError("exptected closing of 'LANG' element", _xpp.getLine(), _xpp.getCol());
			}
		}
	}

	/**
	 * Reads the ATTR name, then accepts either an immediate end tag, which stores nothing, or one
	 * text or CDATA node that is parsed as a template and stored under lang and name, followed by
	 * a mandatory end tag.
	 */
	private void parceCmsValue_langValue(final HeaderValueImpl headerValue, final String lang) throws IOException {
		final String attribute = readAttribute("name");

		switch (_xpp.readToken()) {
			case TOKEN_END_ELEMENT:
				break;
			case TOKEN_TEXT:
			case TOKEN_CDATA:
				final String source = _xpp.getTextValue();
				final TemplateDocument document;
				// Empty text maps to the shared EmptyTemplateDocument instead of being parsed.
				if (source.length() == 0) {
					document = EmptyTemplateDocument.INSTANCE;
				} else {
					document = Parser.parseTemplate(new StringReader(source), _factory, _xpp.getLine(), _xpp.getCol());
				}
				headerValue.setValue(lang, attribute, document);
				// A nested element, extra attribute or second text node after the value each
				// raises its own message here.
				readEndElement();
				break;
			default:
				throw new ParsingError("exptected closing of 'ATTR' element", _xpp.getLine(), _xpp.getCol());
		}
	}

	/**
	 * The start position is captured before the attributes are read, so missing-attribute and
	 * unknown-function errors point at the element itself.
	 */
	private void parseCmsFunction() throws IOException {
		final int line = _xpp.getLine();
		final int col = _xpp.getCol();
		String resultname = null;
		String name = null;
		String context = null;

		// The loop stops at the first non-attribute token, which the child loop below inspects
		// through lastToken rather than reading a new one.
		while (_xpp.readToken() == TOKEN_ATTRIBUTE) {
			final String attribute = _xpp.getAttributeName();
			if (attribute.length() < 3) {
				throw new ParsingError("unsupported attribute '" + attribute + "'", _xpp.getLine(), _xpp.getCol());
			}

			// The third character separates the four supported names: name gives 'm', resultname
			// 's', cachestrategy 'c', context 'n'; the equals check then rejects other names with
			// the same letter, such as "same".
			switch (attribute.charAt(2)) {
				case 'm':
					if ("name".equals(attribute)) {
						checkIdentifier();
						name = _xpp.getAttributeValue();
						break;
					}
					throw new ParsingError("unsupported attribute '" + attribute + "'", _xpp.getLine(), _xpp.getCol());
				case 's':
					if ("resultname".equals(attribute)) {
						checkIdentifier();
						resultname = _xpp.getAttributeValue();
						break;
					}
					throw new ParsingError("unsupported attribute '" + attribute + "'", _xpp.getLine(), _xpp.getCol());
				case 'c':
					if ("cachestrategy".equals(attribute)) {
						// accepted, but ignored
						break;
					}
					throw new ParsingError("unsupported attribute '" + attribute + "'", _xpp.getLine(), _xpp.getCol());
				case 'n':
					if ("context".equals(attribute)) {
						context = _xpp.getAttributeValue();
						break;
					}
					throw new ParsingError("unsupported attribute '" + attribute + "'", _xpp.getLine(), _xpp.getCol());
				default:
					throw new ParsingError("unsupported attribute '" + attribute + "'", _xpp.getLine(), _xpp.getCol());
			}
		}

		// context is optional and may stay null; name and resultname are required.
		if (name == null) {
			throw new ParsingError("missing attribute 'name'", line, col);
		}
		if (resultname == null) {
			throw new ParsingError("missing attribute 'resultname'", line, col);
		}

		// The factory decides which function names exist; a null result means the name is unknown.
		final HeaderFunction function = _factory.createHeaderFunction(name);
		if (function == null) {
			throw new ParsingError("unkown function name '" + name + "'", line, col);
		}
		function.init(line, col);
		function.setResultVariableName(resultname);
		function.setContextName(context);

		// The loop switches on lastToken without advancing, so each parameter branch must move the
		// cursor past its element before breaking.
		for (; ; ) {
			switch (_xpp.lastToken()) {
				case TOKEN_START_ELEMENT:
					if ("CMS_PARAM".equals(_xpp.getTagName())) {
						parseParam(function, false);
					} else if ("CMS_VALUE_PARAM".equals(_xpp.getTagName())) {
						parseParam(function, true);
					} else if ("CMS_CDATA_PARAM".equals(_xpp.getTagName())) {
						parseTextParam(function);
					} else if ("CMS_ARRAY_PARAM".equals(_xpp.getTagName())) {
						parseArrayParam(function);
					} else if ("CMS_NODE_PARAM".equals(_xpp.getTagName())) {
						parseNodeParam(function);
					} else {
						// Any other child tag becomes a node parameter named after the lower-cased
						// tag.
						parseNamedNodeParam(function);
					}
					break;
				case TOKEN_CDATA:
				case TOKEN_TEXT:
					throw new ParsingError("text node not allowed", _xpp.getLine(), _xpp.getCol());
				case TOKEN_END_ELEMENT:
					assert "CMS_FUNCTION".equals(_xpp.getTagName()) :
							"CMS_FUNCTION not closed. Expected </CMS_FUNCTION> but was </" + _xpp.getTagName()
									+ "> in line=" + _xpp.getLine() + ", col=" + _xpp.getCol();
					// checkSyntax runs only after all parameters are set; the function is added
					// only if it passes.
					function.checkSyntax();
					_cmsHeader.add(function);
					return;
				default:
					throw new ParsingError("??", _xpp.getLine(), _xpp.getCol());
			}
		}
	}

	/**
	 * Reads name and value in any order, a repeated attribute overwriting the earlier one. For
	 * CMS_PARAM the value is kept as a constant string; for CMS_VALUE_PARAM it is parsed as an
	 * expression, and an empty expression is rejected.
	 */
	private void parseParam(final HeaderFunction function, final boolean valueParam) throws IOException {
		String name = null;
		Expression value = null;
		final int line = _xpp.getLine();
		final int col = _xpp.getCol();

		while (_xpp.readToken() == TOKEN_ATTRIBUTE) {
			if ("name".equals(_xpp.getAttributeName())) {
				name = _xpp.getAttributeValue();
			} else if ("value".equals(_xpp.getAttributeName())) {
				if (valueParam) {
					if (_xpp.getAttributeValue().length() == 0) {
						throw new ParsingError("missing expression for value param", _xpp.getLine(), _xpp.getCol() + 7);
					}
					value = Parser.parseExpression(new StringReader(_xpp.getAttributeValue()), _xpp.getLine(), _xpp.getCol() + 7);
				} else {
					value = new ConstantImpl(_xpp.getAttributeValue(), _xpp.getLine(), _xpp.getCol() + 7);
				}
			} else {
				throw new ParsingError("unsupported attribute '" + _xpp.getAttributeName() + "'", _xpp.getLine(), _xpp.getCol());
			}
		}

		if (name == null) {
			throw new ParsingError("missing attribute 'name'", line, col);
		}
		if (value == null) {
			throw new ParsingError("missing attribute 'value'", line, col);
		}

		// The parameter is set before the child check below, using the position reached after the
		// attributes.
		function.setParameter(name, value, _xpp.getLine(), _xpp.getCol());

		if (_xpp.lastToken() != TOKEN_END_ELEMENT) {
			throw new ParsingError("no child nodes allowed", _xpp.getLine(), _xpp.getCol());
		}
		// Moves past the end tag so the caller's loop sees the next sibling.
		_xpp.readToken();
	}

	/**
	 * Only the first attribute is examined and it must be name; a second attribute fails at the
	 * closing check below. The optional text or CDATA body is parsed as a template and set as the
	 * parameter, so an element without text sets nothing.
	 */
	private void parseTextParam(final HeaderFunction function) throws IOException {
		final int line = _xpp.getLine();
		final int col = _xpp.getCol();

		if (_xpp.readToken() == TOKEN_ATTRIBUTE) {
			if (!"name".equals(_xpp.getAttributeName())) {
				throw new ParsingError("invalid attribute'" + _xpp.getAttributeName() + "'", line, col);
			}
		} else {
			throw new ParsingError("missing attribute 'name'", line, col);
		}

		final String name = _xpp.getAttributeValue();
		_xpp.readToken();

		if (_xpp.lastToken() == TOKEN_TEXT || _xpp.lastToken() == TOKEN_CDATA) {
			final TemplateElement value = Parser.parseTemplate(new StringReader(_xpp.getTextValue()), _factory, _xpp.getLine(), _xpp.getCol());
			function.setParameter(name, value, _xpp.getLine(), _xpp.getCol());
			_xpp.readToken();
		}

		if (_xpp.lastToken() != TOKEN_END_ELEMENT) {
			throw new ParsingError("exptected closing of 'CMS_CDATA_PARAM' element", _xpp.getLine(), _xpp.getCol());
		}
		// Moves past the end tag so the caller's loop sees the next sibling.
		_xpp.readToken();
	}

	/**
	 * size is accepted and ignored; the list length comes only from the indexes actually used.
	 */
	private void parseArrayParam(final HeaderFunction function) throws IOException {
		final int line = _xpp.getLine();
		final int col = _xpp.getCol();
		String name = null;

		while (_xpp.readToken() == TOKEN_ATTRIBUTE) {
			if ("name".equals(_xpp.getAttributeName())) {
				name = _xpp.getAttributeValue();
			} else if ("size".equals(_xpp.getAttributeName())) {
				//don't care
			} else {
				throw new ParsingError("unsupported attribute '" + _xpp.getAttributeName() + "'", _xpp.getLine(), _xpp.getCol());
			}
		}

		if (name == null) {
			throw new ParsingError("missing attribute 'name'", line, col);
		}

		// After the attribute loop the cursor is on the first CMS_ARRAY_ELEMENT start tag or on
		// the array's end tag, which is where parseArrayElements begins.
		final List<Printable> list = new ArrayList<Printable>();
		parseArrayElements(list);

		function.setArrayParameter(name, list, _xpp.getLine(), _xpp.getCol());
		// Moves past the array's closing tag, on which parseArrayElements stopped.
		_xpp.readToken();
	}

	/**
	 * An element without index goes to the end of the list, index "n" places it at n, and "a..b"
	 * puts the same parsed template in every slot from a to b; gaps are padded with null. Example:
	 * on an empty list, index "2" gives [null, null, T], and a following element without index
	 * lands in slot 3.
	 */
	private void parseArrayElements(final List<Printable> list) throws IOException {
		while (_xpp.lastToken() == TOKEN_START_ELEMENT) {
			checkTagName("CMS_ARRAY_ELEMENT");

			int startIndex, endIndex;
			if (_xpp.readToken() == TOKEN_ATTRIBUTE) {
				// index is the only attribute read; getAttribute rejects any other name.
				final String s = getAttribute("index");
				if (s.contains("..")) {
					// The start is taken up to the first dot and the end after the last dot, so
					// "3..5" yields 3 and 5.
					startIndex = getIndex(s.substring(0, s.indexOf('.')), list);
					endIndex = getIndex(s.substring(s.lastIndexOf('.') + 1, s.length()), list);
					if (startIndex > endIndex) {
						throw new ParsingError("attribute 'index' invalid: " + s, _xpp.getLine(), _xpp.getCol());
					}
				} else {
					startIndex = getIndex(s, list);
					endIndex = startIndex;
				}
				_xpp.readToken();
			} else {
				startIndex = list.size();
				endIndex = startIndex;
			}

			// Without text nothing is stored and the list is not extended.
			if (_xpp.lastToken() == TOKEN_TEXT || _xpp.lastToken() == TOKEN_CDATA) {
				// Pads with null so set can reach endIndex; "3..5" on a list of size 2 grows it to
				// size 6.
				while (endIndex >= list.size()) {
					list.add(null);
				}
				final Printable element = Parser.parseTemplate(new StringReader(_xpp.getTextValue()), _factory, _xpp.getLine(), _xpp.getCol());

				for (int i = startIndex; i <= endIndex; ++i) {
					list.set(i, element);
				}

				_xpp.readToken();
			}

			if (_xpp.lastToken() != TOKEN_END_ELEMENT) {
				throw new ParsingError("exptected closing of 'CMS_CDATA_PARAM' element", _xpp.getLine(), _xpp.getCol());
			}

			_xpp.readToken();
		}
	}

	/**
	 * Parses s as a decimal int, rejecting negative values and slots that already hold a non-null
	 * element; a slot past the end or holding null is free. Example: with [A, null], "1" and "7"
	 * pass, "0" is a duplicate and "x" is not a number.
	 */
	private int getIndex(final String s, final List<Printable> list) {
		try {
			final int startIndex = Integer.parseInt(s);
			if (startIndex >= 0) {
				if (startIndex >= list.size() || list.get(startIndex) == null) {
					return startIndex;
				}
			} else {
				throw new ParsingError("attribute 'index' must be positive", _xpp.getLine(), _xpp.getCol());
			}
			throw new ParsingError("duplicate index", _xpp.getLine(), _xpp.getCol());
		} catch (final NumberFormatException e) {
			throw new ParsingError("attribute 'index' must be a number: " + s, _xpp.getLine(), _xpp.getCol());
		}
	}

	private void parseNodeParam(final HeaderFunction function) throws IOException {
		// The name must be the element's first attribute; the element's XML is then captured as a
		// string and passed to the function.
		final String name = readAttribute("name");
		final int line = _xpp.getLine();
		final int col = _xpp.getCol();
		final String xml = XmlPullParser.getXml(_xpp);
		function.setNodeParameter(name, xml, line, col - 16);
	}

	private void parseNamedNodeParam(final HeaderFunction function) throws IOException {
		final int line = _xpp.getLine();
		final int col = _xpp.getCol();
		// The English locale keeps the lower-cased parameter name independent of the default
		// locale.
		final String name = _xpp.getTagName().toLowerCase(Locale.ENGLISH);
		final String xml = XmlPullParser.getXml(_xpp);
		function.setNodeParameter(name, xml, line, col - 16);
	}

	/**
	 * Compares the current tag name exactly and case-sensitively without advancing.
	 */
	private void checkTagName(final String exptectedTagName) {
		if (!exptectedTagName.equals(_xpp.getTagName())) {
			throw new ParsingError("exptected '" + exptectedTagName + "' element", _xpp.getLine(), _xpp.getCol());
		}
	}

	/**
	 * Advances one token and accepts only an end tag; the error text names the kind of token found
	 * instead.
	 */
	private void readEndElement() throws IOException {
		if (_xpp.readToken() != TOKEN_END_ELEMENT) {
			switch (_xpp.lastToken()) {
				case TOKEN_START_ELEMENT:
					throw new ParsingError("no child elements allowed", _xpp.getLine(), _xpp.getCol());
				case TOKEN_ATTRIBUTE:
					throw new ParsingError("invalid attribute '" + _xpp.getAttributeName() + "'", _xpp.getLine(), _xpp.getCol());
				case TOKEN_TEXT:
				case TOKEN_CDATA:
					throw new ParsingError("no text content allowed for element '" + _xpp.getLastTagName() + "'", _xpp.getLine(), _xpp.getCol());
				default:
					throw new ParsingError("??", _xpp.getLine(), _xpp.getCol());
			}
		}
	}

	/**
	 * Advances one token, which must be an attribute named attributeName, so the wanted attribute
	 * has to come first on its element.
	 */
	private String readAttribute(final String attributeName) throws IOException {
		if (_xpp.readToken() != TOKEN_ATTRIBUTE) {
			throw new ParsingError("missing attribute '" + attributeName + "' for element '" + _xpp.getLastTagName() + "'", _xpp.getLine(), _xpp.getCol());
		}

		return getAttribute(attributeName);
	}

	/**
	 * Checks the current token without advancing.
	 */
	private String getAttribute(final String attributeName) {
		if (!attributeName.equals(_xpp.getAttributeName())) {
			throw new ParsingError("invalid attribute '" + _xpp.getAttributeName() + "' for element '" + _xpp.getLastTagName() + "'", _xpp.getLine(), _xpp.getCol());
		}

		return _xpp.getAttributeValue();
	}

	/**
	 * Accepts the current attribute value only if it starts with an ASCII letter or underscore and
	 * continues with ASCII letters, digits or underscores: "_a1" passes, while "1a", "a-b" and an
	 * empty value fail. The reported column is offset from the attribute's column by the length of
	 * the attribute name.
	 */
	private void checkIdentifier() {
		final String identifier = _xpp.getAttributeValue();
		char c;

		if (identifier.length() == 0) {
			throw new ParsingError("invalid identifier", _xpp.getLine(), _xpp.getCol() + _xpp.getAttributeName().length() + 2);
		}

		c = identifier.charAt(0);
		if (c != '_' && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
			throw new ParsingError("invalid identifier '" + identifier + "'", _xpp.getLine(), _xpp.getCol() + _xpp.getAttributeName().length() + 2);
		}

		final int len = identifier.length();
		for (int i = 1; i < len; ++i) {
			c = identifier.charAt(i);
			if (c != '_' && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
				throw new ParsingError("invalid identifier '" + identifier + "'", _xpp.getLine(), _xpp.getCol() + _xpp.getAttributeName().length() + i);
			}

		}
	}
}
