/*
 * Builds a tree of GOM element objects from an XML string by walking a pull parser's token stream
 * recursively. parseModule and parseGomElement create a root MetaElement and hand it to
 * parseElement. parseElement reads attributes and text through parseAttributes and setAttributes,
 * checks names against two per-thread maps, then descends with parseChilds. parseChilds passes
 * each child tag to parseTag, which sets a child attribute, tries the mixins of a polymorphic
 * element, or adds an entry to a GomList. Include-configuration tags are expanded by parsing their
 * own XML with a fresh parser into the current element; the name maps are cleared after each
 * top-level parse.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.IllegalValueArgumentException;
import de.galbevo.common.util.UnsupportedValue;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlParser;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.template.LocalizableParsingError;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsEmployer;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.text.Designator;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Parser for GUI-XML.
 * <p>
 * The parser detects duplicate names of form elements and of named elements
 * throughout the GUI-XML (name="xy" xml-attributes).
 */
public final class GomParser extends GomHandler {
	/**
	 * Per-thread map from form element name to the position of its first definition. parseElement
	 * fills it; parseGomElement empties it when a parse ends. Because it is a ThreadLocal, parses
	 * on different threads sharing this parser keep separate maps.
	 */
	private final ThreadLocalMap _formElements = new ThreadLocalMap();
	/**
	 * Per-thread map like _formElements, but for the non-null names of GomNameable elements; an
	 * element of both kinds is checked against both maps.
	 */
	private final ThreadLocalMap _namedElements = new ThreadLocalMap();
	private final SpecialistsBroker _specialistsBroker;
	/**
	 * Fixed in the constructor; when true, leftover attributes on non-polymorphic elements are
	 * only logged, while polymorphic elements still fail on them.
	 */
	private final boolean _quirksMode;

	/**
	 * Stays null unless withElementRegistry is called; verify then registers each element it
	 * accepts, together with its start position.
	 */
	private GomElementRegistry _elementRegistry;

	/**
	 * Creates a parser for the given user service.
	 */
	public GomParser(final UserService userService) {
		// Wraps the user service in a broker and uses the same setup as on(...).
		this(UserServiceDelegatingSpecialistsBroker.from(userService));
	}

	private GomParser(final SpecialistsBroker specialistsBroker) {
		_specialistsBroker = specialistsBroker;

		// Quirks mode needs both a LegacyAgent from the broker and a non-null revision on that
		// agent's user service; without an agent it stays off.
		final LegacyAgent legacyAgent = _specialistsBroker.requestSpecialist(LegacyAgent.TYPE);
		_quirksMode = legacyAgent != null && legacyAgent.getUserService().getRevision() != null;
	}

	/**
	 * Returns {@code true} if the parser runs in quirks mode - unsupported attributes are then only logged instead of failing.
	 *
	 * @return {@code true} if running in quirks mode
	 */
	boolean isInQuirksMode() {
		return _quirksMode;
	}

	/**
	 * Factory for callers that already hold a SpecialistsBroker instead of a UserService.
	 */
	public static GomParser on(final SpecialistsBroker specialistsBroker) {
		return new GomParser(specialistsBroker);
	}

	/**
	 * Adds an element registry to the parser, to which GOM elements will be added.
	 *
	 * @param elementRegistry element registry
	 * @return the parser for call chaining
	 */
	public GomParser withElementRegistry(final GomElementRegistry elementRegistry) {
		// Replaces any earlier registry; returning this allows chains such as
		// on(broker).withElementRegistry(registry).parseModule(xml).
		_elementRegistry = elementRegistry;
		return this;
	}

	/**
	 * Parses a module, optionally with strict checking of designators and table template references.
	 *
	 * @param guiXml The XML desciption of the module according to the GUI-XML grammar
	 * @param strict flag to determine strictness of parsing
	 * @return The parsed module
	 * @see GomParser#parseModule(String)
	 */
	public GomModule parseModule(final String guiXml, final boolean strict) throws ParsingError {
		// Strictness is switched on before parsing and reset to false in the finally block, so a
		// parse that throws does not leave strict checking on for later parses.
		Designator.setStrict(strict);
		TableTemplateReference.setStrict(strict);
		try {
			return parseModule(guiXml);
		} finally {
			Designator.setStrict(false);
			TableTemplateReference.setStrict(false);
		}
	}

	/**
	 * Parses a gui definition and returns a GomModule
	 *
	 * @param guiXml gui definition
	 * @return GomModule
	 * @throws ParsingError on parsing errors
	 */
	public GomModule parseModule(final String guiXml) throws ParsingError {
		// The explicit tag CMS_MODULE is used as the root name instead of the tag derived from the
		// class name in parseGomElement.
		final GomModule module = GomModule.with(_specialistsBroker);
		module.setGomElementTag("CMS_MODULE");
		parseGomElement(module, guiXml);
		return module;
	}

	/**
	 * Parses an inner xml-definition and modifies the corresponding gomElement
	 *
	 * @param element target gom element
	 * @param guiXml (inner) gui definition
	 * @throws ParsingError on parsing errors
	 */
	public void parseGomElement(final GomElement element, final String guiXml) throws ParsingError {
		try {
			final Class<? extends GomElement> clazz = element.getClass();
			// Without an explicit tag, the simple class name is upper-cased with the English
			// locale so the result does not depend on the default locale; for example, a class
			// named GomModule yields GOMMODULE.
			final String tag = element.getGomElementTag() == null ? clazz.getSimpleName().toUpperCase(Locale.ENGLISH) : element.getGomElementTag();
			// Only checked exceptions from run, here IOException, come back wrapped in
			// PrivilegedActionException; ParsingError and XmlParsingError can only be unchecked,
			// since run declares neither, so they pass out unwrapped.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws IOException {
					final MetaElement rootElement = MetaElement.createMetaElement(tag, element.getClass(), _specialistsBroker);
					parseElement(rootElement, element, createParser(guiXml));
					return null;
				}
			});
		} catch (final PrivilegedActionException e) {
			// An IOException from the pull parser reaches the caller as an IllegalStateException
			// around the original cause.
			throw new IllegalStateException(e.getCause());
		} catch (final XmlParsingError e) {
			// Keeps the message, position and cause of the low-level XML error; the offending
			// token, when known, becomes the detail.
			final ParsingError parsingError = new ParsingError(e.getMessage(), e.getLine(), e.getColumn(), e);
			if (e.getToken() != null) {
				parsingError.setDetail(e.getToken());
			}
			throw parsingError;
		} finally {
			// Runs on success and on failure, so the next parse on this thread starts with no
			// remembered names and no map stays attached to the thread.
			_formElements.remove();
			_namedElements.remove();
		}
	}

	private XmlPullParser createParser(final String guiXml) throws ParsingError {
		final XmlPullParser parser = XmlPullParser.create(guiXml, 1, 1);
		parser.setMixedContentMode(false);
		parser.readToken(); // start parsing
		return parser;
	}

	/**
	 * Verifies checkable elements and registers the element at the element registry, if any.
	 *
	 * @param element     the target element
	 * @param startLine   the starting line of the current element
	 * @param startColumn the starting column of the current element
	 * @throws ParsingError thrown on invalid definitions
	 */
	private void verify(final GomElement element, final int startLine, final int startColumn) {
		// Only GomCheckable elements are checked; any exception from their check becomes a
		// localized error at the element's start position. Registration below happens only after
		// the check passed.
		if (element instanceof GomCheckable) {
			try {
				((GomCheckable)element).verify();
			} catch (final Exception e) {
				// The tag and the original message are also stored as context entries so the error
				// can be localized.
				final LocalizableParsingError parsingError = new LocalizableParsingError("Invalid definition for tag '" + element.getGomElementTag() + "': " + e.getMessage(), startLine, startColumn, e);
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_InvalidDefinitionForTag");
                parsingError.putContext("tag", element.getGomElementTag());
                parsingError.putContext("cause", e.getMessage());
                throw parsingError;
			}
		}

		// Reads the field once, so the null check and the call use the same registry.
		final GomElementRegistry elementRegistry = _elementRegistry;
		if (elementRegistry != null) {
			elementRegistry.register(element, startLine, startColumn);
		}
	}

	/**
	 * Fills {@code element} with data parsed from {@code parser} using mappings defined in {@code metaElement}.
	 */
	private boolean parseElement(final MetaElement metaElement, final GomElement element, final XmlPullParser parser) throws IOException, ParsingError {
		// The start position is taken before any token is consumed; duplicate-name locations,
		// verify and the registry all use it.
		final int startLine = parser.getLine();
		final int startColumn = parser.getCol();

		// 1st token must be an opening tag
		if (parser.lastToken() != XmlParser.TOKEN_START_ELEMENT) {
			// Reached when, for example, the input starts with text or is empty, so the current
			// token is not an opening tag.
			final LocalizableParsingError parsingError = new LocalizableParsingError("Expected opening tag <" + metaElement.getName() + ">", startLine, startColumn);
			parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_ExpectedOpeningTag");
			parsingError.putContext("tag", metaElement.getName());
			throw parsingError;
		}

		// The broker is injected before attributes, text or children are set, so setters and the
		// later check can already use it.
		if (element instanceof SpecialistsEmployer) {
			((SpecialistsEmployer)element).setSpecialistsBroker(_specialistsBroker);
		}

		// we handle GomEmbeddedXml elements in a very special way ...
		if (element instanceof GomEmbeddedXml) {
			// Embedded XML is taken as one raw string: no attributes, text, children or duplicate
			// names are processed for it.
			try {
				final GomEmbeddedXml embeddedXml = (GomEmbeddedXml)element;
				// getXml reads the element's content from the shared parser as a string.
				final String xml = XmlPullParser.getXml(parser);
				embeddedXml.setEmbeddedXml(xml);
				verify(embeddedXml, startLine, startColumn);
				// Returning false tells the caller not to read a further token after this element.
				return false;
			} catch (final ParsingError e) {
                // Failures from reading the XML or from verify are rewrapped with the element's
                // tag and start position.
                final LocalizableParsingError parsingError = new LocalizableParsingError("Failed assigning embedded XML: " + String.valueOf(e.getMessage()) + "! In '" + element.getGomElementTag() + "'", startLine, startColumn, e);
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_FailedAssigningEmbeddedXml");
                parsingError.putContext("tag", element.getGomElementTag());
                parsingError.putContext("cause", e.getMessage());
                throw parsingError;
			}
		}

		// After this call the current token is the first one after the opening tag's attributes
		// and any text, which parseChilds then starts from.
		parseAttributes(metaElement, element, parser);

		// Form element names must be unique within the whole parse on this thread, including
		// elements read from included fragments, because the map is only cleared when
		// parseGomElement ends.
		if (element instanceof GomFormElement) {
			final Designator name = ((GomFormElement)element).getName();
			if (_formElements.get().containsKey(name)) {
				final Location location = _formElements.get().get(name);
				final String message = "Duplicate form element named '" + name + "'! Previously defined at (line " + location.line + ", column " + location.column + ").";
				final LocalizableParsingError parsingError = new LocalizableParsingError(message, startLine, startColumn);
				// The regex finds the name attribute in the source so the error can be
				// highlighted; a name such as a.b is quoted so its dot matches literally, giving a
				// match for name = "a.b" or name='a.b'.
				parsingError.setPattern("name *= *[\"'](" + Pattern.quote(name.toString()) + ")[\"']");
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomParser_DuplicateNamedFormElement");
                parsingError.putContext("name", name.toString());
                parsingError.putContext("line", Integer.toString(location.line));
                parsingError.putContext("column", Integer.toString(location.column));
                throw parsingError;
			}
			_formElements.get().put(name, new Location(startLine, startColumn));
		}

		// Elements without a name are skipped; a named element that is also a form element must be
		// unique in both maps.
		if (element instanceof GomNameable) {
			final Designator name = ((GomNameable)element).getName();
			if (name != null) {
				if (_namedElements.get().containsKey(name)) {
					final Location location = _namedElements.get().get(name);
					final String message = "Duplicate named element '" + name + "'! Previously defined at (line " + location.line + ", column " + location.column + ").";
					final LocalizableParsingError parsingError = new LocalizableParsingError(message, startLine, startColumn);
					parsingError.setPattern("name *= *[\"'](" + Pattern.quote(name.toString()) + ")[\"']");
                    parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomParser_DuplicateNamedElement");
                    parsingError.putContext("name", name.toString());
                    parsingError.putContext("line", Integer.toString(location.line));
                    parsingError.putContext("column", Integer.toString(location.column));
                    throw parsingError;
				}
				_namedElements.get().put(name, new Location(startLine, startColumn));
			}
		}

		// children get a transient include configuration only if the element itself has an include configuration
		final GomIncludeConfiguration childIncludeConfiguration = element.getIncludeConfiguration() == null ? null : getTransientIncludeConfiguration();
		// Children are parsed before verify, so the check sees the complete subtree and the
		// registry receives children before their parent.
		parseChilds(metaElement, element, childIncludeConfiguration, parser);
		verify(element, startLine, startColumn);

		// True means the caller must read one more token to step past this element's end tag.
		return true;
	}

	/**
	 * Reads the opening tag's attributes, assigns them to the element and its mixins, rejects
	 * leftovers, then assigns any leading text.
	 */
	private void parseAttributes(final MetaElement metaElement, final GomElement element, final XmlPullParser parser) throws ParsingError {
		// This position is used for errors from loading mixins, which have no single attribute to
		// point at.
		final int elementLine = parser.getLine();
		final int elementColumn = parser.getCol();

		// setting all supported attributes on this element
		final LinkedList<AttributeDef> attributes = new LinkedList<AttributeDef>();
		// The loop stops at the first token that is not an attribute; that token stays current for
		// the text check and for parseChilds.
		while (parser.readToken() == XmlParser.TOKEN_ATTRIBUTE) { // attribute tokens of the opening tag
			final AttributeDef attribute = new AttributeDef();
			attribute.name = parser.getAttributeName();
			attribute.value = parser.getAttributeValue();
			attribute.col = parser.getCol();
			attribute.line = parser.getLine();
			attribute.lastTagName = parser.getLastTagName();
			attributes.add(attribute);
		}
		// Attributes the element's meta description does not know stay in the list for the mixins
		// and for the error checks below.
		setAttributes(metaElement, element, attributes); // assigns all attributes, and removes them from 'attributes'

		// if we do have a polymorphic element, try to get mixins and set their attributes, too.
		if (element instanceof GomPolymorphic) {
			// Loading mixins can fail on an inclusion; its detail, error code and context are
			// copied into the parsing error.
			final List<GomElement> mixins;
			try {
				mixins = ((GomPolymorphic)element).getMixins();
			} catch (final ConfigurationException e) {
				final LocalizableParsingError parsingError = new LocalizableParsingError("Inclusion failed. " + e.getMessage(), elementLine, elementColumn);
				final String detail = e.getDetail();
				if (detail != null) {
					parsingError.setDetail(detail);
				}
				parsingError.setErrorCode(e.getErrorCode());
				final HashMap<String, String> context = e.getContext();
				if (context != null) {
					for (final Map.Entry<String, String> entry : context.entrySet()) {
						parsingError.putContext(entry.getKey(), entry.getValue());
					}
				}
				throw parsingError;
			}
			// Each mixin takes the parent's tag, so its meta description and messages use the same
			// tag. Mixins are tried in order, and one that accepts an attribute removes it, so
			// later mixins never see it.
			for (final GomElement mixin : mixins) {
				mixin.setGomElementTag(element.getGomElementTag());
				setAttributes(MetaElement.createMetaElement(mixin.getGomElementTag(), mixin.getClass(), _specialistsBroker), mixin, attributes);
			}

			// For polymorphic elements any leftover attribute fails, even in quirks mode. Only the
			// first leftover is reported, listing the names supported by the element and all its
			// mixins.
			if (!attributes.isEmpty()) {
				final AttributeDef attribute = attributes.getFirst();

				// collect all supported attributes to build an error message
				final Collection<String> attributeNames = getSupportedAttributeNames(metaElement);
				for (final GomElement mixin : mixins) {
					final MetaElement mixinMeta = MetaElement.createMetaElement(mixin.getGomElementTag(), mixin.getClass(), _specialistsBroker);
					attributeNames.addAll(getSupportedAttributeNames(mixinMeta));
				}
				final String supportedAttributes = Arrays.toString(attributeNames.toArray());

				final LocalizableParsingError parsingError = new LocalizableParsingError("Unsupported attribute '" + attribute.name + "' for tag '" + attribute.lastTagName + "' in its current configuration. Attribute should be one of " + supportedAttributes,
																						 attribute.line, attribute.col);
				parsingError.setDetail(attribute.name);
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomParser_UnsupportedAttributeForConfiguration");
                parsingError.putContext("attribute", attribute.name);
                parsingError.putContext("tag", attribute.lastTagName);
                parsingError.putContext("supported", supportedAttributes);
                throw parsingError;
			}
		} else if (!attributes.isEmpty()) {
			// Only the first unknown attribute is reported; an error stops the parse there.
			final AttributeDef attribute = attributes.getFirst(); // take first element in 'attributes'

			final String plainErrorMessage = "Unsupported attribute '" + attribute.name + "' for tag '" + attribute.lastTagName + "'.";

			// In quirks mode a warning is logged and the unknown attributes are dropped.
			if (!_quirksMode) {
				// collect all supported attributes to build an error message
				final String supportedAttributes = Arrays.toString(getSupportedAttributeNames(metaElement).toArray());

				final LocalizableParsingError parsingError = new LocalizableParsingError(plainErrorMessage + " Attribute should be one of " + supportedAttributes,
																						 attribute.line, attribute.col);
				parsingError.setDetail(attribute.name);
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomParser_UnsupportedAttribute");
                parsingError.putContext("attribute", attribute.name);
                parsingError.putContext("tag", attribute.lastTagName);
                parsingError.putContext("supported", supportedAttributes);
                throw parsingError;
			} else {
				Logging.logWarning(plainErrorMessage, GomParser.class);
			}
		}

		// set textual content, if present
		if (parser.lastToken() == XmlParser.TOKEN_TEXT || parser.lastToken() == XmlParser.TOKEN_CDATA) {
			// Text or CDATA directly after the opening tag goes into the element's single
			// textual-content attribute; an element without one rejects text.
			final MetaAttribute attribute = metaElement.getTextualContentAttribute();
			if (attribute == null) {
				final LocalizableParsingError parsingError = new LocalizableParsingError("Unsupported text node for tag '" + parser.getLastTagName() + "'", parser.getLine(), parser.getCol());
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomParser_UnsupportedTextNode");
                parsingError.putContext("tag", parser.getLastTagName());
                throw parsingError;
			} else {
				try {
					// Any Throwable from the setter, including errors, becomes a localized error
					// at the text position.
					attribute.setValue(element, parser.getTextValue());
				} catch (final Throwable t) {
					final LocalizableParsingError parsingError = new LocalizableParsingError("Error setting textual content: " + t.getMessage(), parser.getLine(), parser.getCol(), t);
                    parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_FailedSettingText");
                    parsingError.putContext("tag", parser.getLastTagName());
                    parsingError.putContext("cause", t.getMessage());
                    throw parsingError;
				}

				// Moves past the text so the current token is the next child tag or the end tag;
				// without text, the token read by the attribute loop is already the right one.
				parser.readToken(); // read only when needed!
			}
		}
	}

	/**
	 * Uses an explicit Iterator because removing from the list while looping over it otherwise
	 * throws ConcurrentModificationException.
	 */
	private void setAttributes(final MetaElement metaElement, final GomElement element, final LinkedList<AttributeDef> attributes) {
		attributeloop: for (Iterator<AttributeDef> iAttribute = attributes.iterator(); iAttribute.hasNext();) {
			final AttributeDef attribute = iAttribute.next();
			// Names without a matching meta attribute are left in the list for the caller.
			final MetaAttribute metaAttribute = metaElement.getAttribute(attribute.name);
			if (metaAttribute == null) {
				continue attributeloop;
			}
			try {
				// An attribute is removed only after its value was set; the first failing value
				// aborts the parse.
				metaAttribute.setValue(element, attribute.value);
				iAttribute.remove();
			} catch (final Throwable t) {
				final int column = attribute.col;
				final LocalizableParsingError parsingError = new LocalizableParsingError("Error setting attribute '" + attribute.name + "' for tag '" + attribute.lastTagName + "': " + t.getMessage(), attribute.line, column, t);
				// For a rejected value the regex points at the attribute in the source; for
				// example, attribute hidden with value maybe matches hidden = "maybe". Other
				// failures carry the raw value as detail.
				if (t instanceof IllegalValueArgumentException) {
					parsingError.setPattern(Pattern.quote(attribute.name) + " *= *[\"'](" + Pattern.quote(attribute.value) + ")[\"']");
				} else {
					parsingError.setDetail(attribute.value);
				}
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_FailedSettingAttribute");
                parsingError.putContext("attribute", attribute.name);
                parsingError.putContext("tag", attribute.lastTagName);
                parsingError.putContext("cause", t.getMessage());
                throw parsingError;
			}
		}
	}

	/**
	 * Loops until an end tag, which is left for the caller to consume. With a non-null include
	 * configuration, end of input also ends the loop, because an included fragment is read by its
	 * own parser; outside an include, reaching end of input is an error.
	 */
	private void parseChilds(final MetaElement metaElement, final GomElement element, GomIncludeConfiguration includeConfiguration, final XmlPullParser parser) throws ParsingError, IOException {
		while (parser.lastToken() != XmlParser.TOKEN_END_ELEMENT && !(parser.lastToken() == XmlParser.TOKEN_EOF && includeConfiguration != null)) {
			if (parser.lastToken() == XmlParser.TOKEN_START_ELEMENT) {
				final String tagName = parser.getTagName();

				// now test if we have some special tag that's rather a template inclusion macro than a gom element ...
				final MetaElement metaFragmentIncludeConfiguration = getIncludeConfiguration(tagName, _specialistsBroker);
				if (metaFragmentIncludeConfiguration != null) {
					final GomIncludeConfiguration fragmentIncludeConfiguration = (GomIncludeConfiguration)metaFragmentIncludeConfiguration.createInstance(tagName);

					final int line = parser.getLine();
					final int col = parser.getCol();

					// parse the definition of the include configuration itself
					final boolean parsable = parseElement(metaFragmentIncludeConfiguration, fragmentIncludeConfiguration, parser);
					verify(fragmentIncludeConfiguration, line, col);

					// The fragment's children are added to the current element with its meta
					// description. The fragment's configuration is passed on, and any failure is
					// reported at the outer parser's position.
					try {
						// now, read all children of the included template fragment, adding them to the current element.
						parseChilds(metaElement, element, fragmentIncludeConfiguration, createParser(fragmentIncludeConfiguration.getGuiXml()));
					} catch (final Throwable t) {
						final LocalizableParsingError parsingError = new LocalizableParsingError("Failed including element '" + tagName + "': " + t.getMessage(), parser.getLine(), parser.getCol(), t);
						parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_FailedIncludingElement");
						parsingError.putContext("tag", tagName);
						parsingError.putContext("cause", t.getMessage());
						throw parsingError;
					}

					// Steps past the include tag's end tag, unless it was read as embedded XML.
					if (parsable) {
						parser.readToken(); // read only when needed!
					}
				} else {
					// An ordinary child tag; the include configuration given to it is the one
					// passed into this call, or a fresh one after an earlier sibling.
					parseTag(tagName, includeConfiguration, metaElement, element, parser);

					if (includeConfiguration != null) {
						// each element including elements requires its own IncludeContext
						includeConfiguration = getTransientIncludeConfiguration();
					}
				}
			} else {
				// Any token other than a start tag here, such as stray text or end of input
				// outside an include, is reported as a missing closing tag, with the text as
				// detail.
				final LocalizableParsingError parsingError = new LocalizableParsingError("Expected closing tag </" + metaElement.getName() + "> - " + parser.getDebugText(), parser.getLine(), parser.getCol());
                parsingError.setDetail(parser.getTextValue());
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_ExpectedClosingTag");
                parsingError.putContext("tag", metaElement.getName());
                throw parsingError;
			}
		}
	}

	/**
	 * Parses a child tag of {@code element} and assigns the resulting element to it or adds it to its list.
	 */
	private void parseTag(final String tagName, final GomIncludeConfiguration configuration, final MetaElement metaElement, final GomElement element, final XmlPullParser parser) throws IOException {
		// A child tag is resolved in order: as a named child attribute of the element, then
		// through the mixins of a polymorphic element, then as an entry of a GomList.
		final MetaAttribute childAttribute = metaElement.getAttribute(tagName);
		final int line = parser.getLine();
		final int column = parser.getCol();

		if (childAttribute != null) { // has a registered child element
			// A matching attribute of a non-element type is rejected; the error names this element
			// as parent, so a polymorphic caller moves on to its next mixin.
			if (!childAttribute.isElement()) {
				final NoSuchChildParsingError parsingError = new NoSuchChildParsingError("Expected GomElement for tag <" + tagName + ">. Got '" + childAttribute.getType() + "' instead!", element, line, column);
				parsingError.setDetail(tagName);
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_ExpectedGomElementForTag");
                parsingError.putContext("tag", tagName);
                parsingError.putContext("type", childAttribute.getType().toString());
                throw parsingError;
			}
			final MetaElement childElement = childAttribute.asMetaElement(_specialistsBroker);

			final GomElement instance;
			// List children are fetched from the parent through the attribute instead of created,
			// so settings already on the list are kept; a null list is an error.
			if (childElement.isList()) {
				// list elements already exist, but may not be "empty" when reaching this part.
				// so, don't instantiate them here (loose of configuration), but rather obtain them from tag attribute.
				instance = childAttribute.getValue(element, tagName);
				if (instance == null) {
					throw new ParsingError("GomElement Implementation fault: " + metaElement.getType().getName() + "." + childAttribute._methodName + "() returned null!", line, column);
				}
			} else {
				// Other child elements are created fresh for every occurrence of the tag.
				instance = childElement.createInstance(tagName);
			}

			// Set before parsing, because parseElement gives the child's own children a transient
			// include configuration only when this one is non-null.
			instance.setIncludeConfiguration(configuration);

			final boolean parsable = parseElement(childElement, instance, parser);

			try {
				// The parent receives the child only after the child has been parsed and checked.
				childAttribute.setValue(element, instance);
			} catch (final Throwable t) {
				final LocalizableParsingError parsingError = new LocalizableParsingError("Error setting element '" + tagName + "': " + t.getMessage(), parser.getLine(), column, t);
				// For a rejected value the regex points at tag="value" in the source;
				// String.valueOf turns a null value into the text null.
				if (t instanceof UnsupportedValue) {
					parsingError.setPattern(Pattern.quote(tagName) + " *= *[\"'](" + Pattern.quote(String.valueOf(((UnsupportedValue)t).getUnsupportedValue())) + ")[\"']");
				} else {
					parsingError.setDetail(tagName);
				}
                parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_FailedSettingElement");
                parsingError.putContext("tag", tagName);
                parsingError.putContext("cause", t.getMessage());
                throw parsingError;
			}

			// Steps past the child's end tag, unless the child was read as embedded XML.
			if (parsable) {
				parser.readToken(); // read only when needed!
			}
		} else { // try if this is a list
			// try the mixins of polymorphic elements
			if (element instanceof GomPolymorphic) {
				// The first mixin that accepts the tag wins. An error whose parent is that mixin
				// only means it has no such child, so the search goes on; an error from deeper
				// inside is rethrown.
				final List<GomElement> mixins = ((GomPolymorphic)element).getMixins();
				for (final GomElement mixin : mixins) {
					mixin.setGomElementTag(element.getGomElementTag());
					final MetaElement mixinMeta = MetaElement.createMetaElement(mixin.getGomElementTag(), mixin.getClass(), _specialistsBroker);
					try {
						parseTag(tagName, configuration, mixinMeta, mixin, parser);
						return;
					} catch (final NoSuchChildParsingError e) {
						// just keep on searching in another mixin ...
						if (mixin != e.getParent()) {
							throw e;
						}
					}
				}
			}

			// Holds the lookup failure of a list entry so it can become the cause of the final
			// error.
			NoSuchElementException rootCause = null;
			// For lists, the meta description resolves the entry type from the tag; an unknown tag
			// ends in the unsupported-tag error below.
			if (element instanceof GomList) {
				try {
					final MetaElement childElement = metaElement.getElement(tagName, _specialistsBroker);

					// This error is not a NoSuchElementException, so it passes the catch below and
					// leaves the method directly.
					if (!childElement.isElement()) {
						final NoSuchChildParsingError parsingError = new NoSuchChildParsingError("Invalid type '" + childElement.getType() + "' for list entry '" + tagName + "'!", element, line, column);
						parsingError.setDetail(tagName);
                        parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_InvalidEntryType");
                        parsingError.putContext("tag", tagName);
                        parsingError.putContext("type", childElement.getType().toString());
                        throw parsingError;
					}

					final GomElement instance = childElement.createInstance(tagName);
					instance.setIncludeConfiguration(configuration);

					// The entry is added to the list only after it has been fully parsed and
					// checked.
					final boolean parsable = parseElement(childElement, instance, parser);

					((GomList<GomElement>)element).add(instance);

					if (parsable) {
						parser.readToken(); // read only when needed!
					}
					return;
				} catch (final NoSuchElementException e) {
					rootCause = e;
				}
			}

			// Reached when no child attribute, mixin or list entry matches. The element is named
			// as parent so a polymorphic caller can try its next mixin.
			final NoSuchChildParsingError parsingError = new NoSuchChildParsingError("Unsupported Tag '" + tagName + "'!", element, line, column);
			if (rootCause != null) {
				parsingError.initCause(rootCause);
			}
			parsingError.setDetail(tagName);
            parsingError.setErrorCode("fs-resource.fs.access.store.templatestore.gom_GomParser_UnsupportedTag");
            parsingError.putContext("tag", tagName);
            throw parsingError;
		}
	}

	/**
	 * Lists only plain attribute names, leaving out element children, the text attribute and
	 * accessClass. A new mutable list is returned, so callers can add mixin names to it.
	 */
	private Collection<String> getSupportedAttributeNames(final MetaElement metaElement) {
		final List<MetaAttribute> metaAttributeList = metaElement.getChilds();
		final MetaAttribute textAttribute = metaElement.getTextualContentAttribute();
		final Collection<String> result = new ArrayList<String>(metaAttributeList.size());

		for (final MetaAttribute attribute : metaAttributeList) {
			if (!attribute.isElement() && attribute != textAttribute) {
				if (!"accessClass".equals(attribute.getName())) {
					result.add(attribute.getName());
				}
			}
		}
		return result;
	}

	/**
	 * ThreadLocal map, used to track form elements and named elements and to detect duplicates.
	 *
	 */
	private static final class ThreadLocalMap extends ThreadLocal<Map<Designator, Location>> {
		/**
		 * initialValue gives each thread a new HashMap on its first get and again after remove.
		 */
		ThreadLocalMap() {
		}

		@Override
		protected Map<Designator, Location> initialValue() {
			return new HashMap<Designator, Location>();
		}
	}

	/**
	 * Bundle for a line and column information
	 *
	 */
	private static final class Location {
		/**
		 * Line and column are kept for reporting where a name was first defined.
		 */
		final int line;
		final int column;

		/**
		 * @param line Line information
		 * @param column Column information
		 */
		Location(final int line, final int column) {
			this.line = line;
			this.column = column;
		}
	}

	/**
	 * Keeps one attribute token with its position and tag name, so errors can still point at it
	 * after the parser has moved on.
	 */
	private static class AttributeDef {
		String name;
		String value;
		String lastTagName;
		int line;
		int col;
	}

}
