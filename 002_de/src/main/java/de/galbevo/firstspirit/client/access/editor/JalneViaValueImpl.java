/*
 * Stores rich text per language as DomElement values under the DOM key, each built with this
 * value's format template accessor, broker and owner. parseValue yields an empty element when
 * EMPTY has no text or is 1, and otherwise wraps the DOM element. formatValue writes the content
 * back as XML or as an empty DOM tag. The broker is pushed onto the element again in get, adopt
 * and toHtml so each use sees the current one. Plain-text views drop markup and replace CMS_LINK
 * elements by their link text; short content, search matching and the length property all rely on
 * this.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.JalneViaValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.DomElementImpl;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDom;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.link.LinkImpl;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;

import jalnevia.DomCharSequence;
import jalnevia.DomTreeIterator;
import jalnevia.editor.EditorEngine;
import jalnevia.view.StyleSheet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JalneViaValueImpl extends AbstractLinkConfigAccessor<DomElement> implements JalneViaValue, ModelReferencingType, FormValidatingType {
  private static final Class<JalneViaValueImpl> LOGGER = JalneViaValueImpl.class;

  public JalneViaValueImpl() {
    setKey("DOM");
  }

  @Override
  public boolean isEmpty(DomElement value) {
    // Both a null value and an element that reports itself empty count as empty.
    return value == null || value.isEmpty();
  }

  /**
   * Created on first use with the broker and form current at that moment, then reused for the life
   * of this value.
   */
  private FormatTemplateAccessor _formatTemplateAccessor;

  @Override
  public Class<DomElement> getValueType() {
    return DomElement.class;
  }

  @Override
  protected DomElement copy(final DomElement source, DomElement target) {
    if (source == null) {
      // A null source gives a fresh empty element rather than null, so copying never clears the
      // value.
      return getEmpty(null);
    }
    if (target == null) {
      target = getEmpty(null);
    }
    // The target object is kept and filled through adopt, so a non-null target is the same object
    // that is returned.
    target.adopt(source);
    return target;
  }

  @Override
  public DomElementImpl get(final Language language) {
    final DomElementImpl element = (DomElementImpl) super.get(language);
    if (element != null) {
      element.setBroker(getBroker()); // must ensure updated broker
    }

    return element;
  }

  @Override
  protected DomElement getEmpty(final Language language) {
    final DomElementImpl element = new DomElementImpl(language, null, getFormatTemplatesAccessor(), isRelease());
    element.setBroker(getBroker());
    element.setOwner(getOwner());
    return element;
  }

  @Override
  protected DomElement parseValue(final Language language, final HashMap<String, Element> attributes) {
    // An EMPTY entry with no text, or with text parsing to 1, means an empty value. For example,
    // "1" returns getEmpty, while "0" or "yes" falls through and the DOM entry is used.
    if (attributes.containsKey("EMPTY")) {
      final String empty = parseString(attributes.get("EMPTY"));

      if (empty == null) {
        return getEmpty(language);
      }

      try {
        if (Integer.parseInt(empty) == 1) {
          return getEmpty(language);
        }
      } catch (final NumberFormatException ignored) {
      }
    }

    // Otherwise the DOM entry becomes the content, with the same accessor, broker and owner as an
    // empty element.
    final DomElementImpl result = new DomElementImpl(language, attributes.get("DOM"), getFormatTemplatesAccessor(), isRelease());
    result.setBroker(getBroker());
    result.setOwner(getOwner());

    return result;
  }

  @Override
  protected String formatValue(final Language language) {
    final DomElement value = internalGet(language);

    if (value == null || value.isEmpty()) {
      // An empty value still writes a DOM tag, so the element is always present in the stored XML.
      return "<DOM/>";
    } else {
      return XmlUtilities.getXML(value.get(), false, false);
    }
  }

  @Override
  protected DomElement adopt(Language language, final DomElement value) throws IllegalArgumentException {
    if (value == null) {
      return null;
    }

    final DomElementImpl currentValue = (DomElementImpl) internalGet(language);
    if (currentValue != null) { // make sure broker is up-to-date and set
      currentValue.setBroker(getBroker());
    }

    if (value == currentValue) {
      return currentValue;
    }

    // A missing current value is replaced by a new empty element. The result is therefore always a
    // copy into a holder owned by this value, never the passed object itself.
    return copy(value, (currentValue == null ? getEmpty(language) : currentValue));
  }

  /**
   * Add support for conversion from String to DomElement.
   */
  @Override
  protected DomElement convertIfPossible(Language language, final Object value) throws IllegalArgumentException {
    if (value instanceof String) {
      // A String becomes the content of a new empty element carrying this value's broker and
      // owner; other types go to the superclass.
      final DomElement element = getEmpty(language);
      element.set((String) value);
      return element;
    }

    return super.convertIfPossible(language, value);
  }

  @Override
  public GomDom getForm() {
    return (GomDom) super.getForm();
  }

  private GomDom getFormNotNull() {
    final GomDom form = getForm();
    // Only an assertion guards this, so with assertions disabled a null form is returned.
    assert form != null;

    return form;
  }

  @Override
  public String toHtml(Language language) {
    // A missing value fails with NullPointerException rather than rendering as empty.
    final DomElement domElement = Objects.requireNonNull(get(language));
    ((DomElementImpl) domElement).setBroker(getBroker()); // make sure it's initialized with the latest available broker
    return domElement.toText(true);
  }

  @Override
  public String getShortContent() {
    return getShortContent(getMasterLanguage());
  }

  @Override
  public String getShortContent(final Language language) {
    try {
      // Link-aware plain text is trimmed and cut after 20 characters. A 25-character text returns
      // its first 20 characters plus "...", while 20 or fewer characters are returned whole.
      final String result = nodeToString(Objects.requireNonNull(get(language)).get(), getBroker(), language).trim();
      return result.length() <= 20 ? result : (result.substring(0, 20) + "...");
    } catch (final RuntimeException e) {
      Logging.logError("JalneViaValueImpl.getShortContent() - " + e, e, LOGGER);
      return "";
    }
  }

  private static String nodeToString(final org.w3c.dom.Node node, final SpecialistsBroker specialistsBroker, final Language language) {
    final StringBuilder sb = new StringBuilder();
    nodeToString(node, specialistsBroker, language, sb);
    return sb.toString();
  }

  private static void nodeToString(final org.w3c.dom.Node node, final SpecialistsBroker specialistsBroker, final Language language, final StringBuilder sb) {
    if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
      sb.append(node.getNodeValue());
      return;
    }

    if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
      final Element element = (Element) node;

      // A CMS_LINK adds only its link text, not its children. With a broker the text comes from
      // LinkImpl; otherwise it comes from the text attribute, and a link without that attribute
      // adds nothing.
      if ("CMS_LINK".equals(element.getTagName())) {
        final String text;

        if (specialistsBroker != null) {
          final Link link = new LinkImpl(element, specialistsBroker, language, false);
          text = link.getText();
        } else {
          if (!element.hasAttribute("text")) {
            return;
          }

          text = element.getAttribute("text");
        }

        sb.append(text);
      } else {
        // Other elements are walked depth-first, so text is gathered in document order. Nodes that
        // are neither text nor elements, such as comments, add nothing.
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          nodeToString(child, specialistsBroker, language, sb);
        }
      }
    }
  }

  private FormatTemplateAccessor getFormatTemplatesAccessor() {
    if (_formatTemplateAccessor == null) {
      _formatTemplateAccessor = new FormatTemplateAccessor(getBroker(), getForm(), isRelease());
    }

    return _formatTemplateAccessor;
  }

  @Override
  public List<FormatTemplate> getFormatTemplates() throws IOException {
    return getFormatTemplatesAccessor().getFormatTemplates();
  }

  @Override
  public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean isDraft) {
    final DomElementImpl domElement = (DomElementImpl) internalGet(language);

    if (domElement != null) {
      domElement.appendIndexData(indexer, language);
    }
  }

  @Override
  protected List<Reference> findReferences(DomElement element, Language language) {
    final Element root = element.get();

    // Without a root there are no nodes to walk, so only the superclass references are returned.
    if (root == null) {
      return super.findReferences(element, language);
    }

    final List<Reference> references = new ArrayList<Reference>(super.findReferences(element, language));
    // Each node from getChildren(true) adds its references for the current release flag, after
    // those found by the superclass.
    for (final DomNode node : element.getRoot().getChildren(true)) {
      references.addAll(node.getReferences(isRelease()));
    }

    return references;
  }

  @Override
  public Iterable<? extends Reference> collectModelReferences() {
    final GomDom form = getForm();
    // Without a form there are no format templates or link editors to read from.
    if (form == null) {
      return Collections.emptyList();
    }

    final LinkedList<Reference> references = new LinkedList<Reference>();
    references.addAll(getFormatTemplatesAccessor().collectModelReferences());
    // Template references of the form's link editors are resolved through the broker's StoreAgent.
    references.addAll(Links.collectTemplateReferences(form.linkEditors(), getBroker().requireSpecialist(StoreAgent.TYPE), isRelease()));

    return references;
  }

  @Override
  @Deprecated
  public Object getValue(final Language language) {
    return XmlUtilities.getXML(Objects.requireNonNull(get(language)).get(), false, false);
  }

  @Override
  public List<? extends Match> getMatches(final Language language, final Request request) {
    final List<DomMatch> matches = new ArrayList<DomMatch>();
    final DomElement element = internalGet(language);

    if (element != null) {
      // Exposes the element as a character sequence so regexes run over its text. A CMS_LINK's
      // children are skipped and its link text node, if any, is read in their place, so match
      // offsets follow the visible text.
      final DomCharSequence sequence = new DomCharSequence(element.get()) {
        @Override
        protected void handleNode(org.w3c.dom.Node n, DomTreeIterator it) {
          if ("CMS_LINK".equals(n.getNodeName())) {
            it.skipChildren();

            final LinkImpl link = new LinkImpl((Element) n, getBroker(), language, isRelease());
            final org.w3c.dom.Node textNode = link.getTextNode();
            if (textNode != null)
              super.handleNode(textNode, it);
          } else {
            super.handleNode(n, it);
          }
        }
      };

      for (final PatternClause clause : request.getClauses()) {
        if (clause.getVariable() == null || clause.getVariable().equals(getForm().name())) {
          final Pattern pattern = request.toPattern(clause);
          final Matcher matcher = pattern.matcher(sequence);
          // find locates substrings, and the loop below adds every later occurrence as well, so
          // one clause can yield several matches.
          final boolean match = matcher.find();

          if (match) {
            matches.add(DomMatch.from(clause, request.isCaseSensitive(), matcher));

            while (matcher.find()) {
              matches.add(DomMatch.from(clause, request.isCaseSensitive(), matcher));
            }
          } else if (request.getJunction() == Request.Junction.AND) {
            return Collections.emptyList();
          }
        }
      }
    }

    return matches;
  }

  public static class DomMatch extends Match {
    private static final long serialVersionUID = 8496964395563171345L;

    private final boolean _caseSensitive;

    public DomMatch(final PatternClause clause, final boolean caseSensitive, final int begin, final int end) {
      super(clause, begin, end);
      _caseSensitive = caseSensitive;
    }

    public static DomMatch from(final PatternClause clause, final boolean caseSensitive, final Matcher matcher) {
      // Offsets come from the last capturing group. A pattern without groups uses group 0, the
      // whole match; a pattern with one group uses only that group's span.
      return new DomMatch(clause, caseSensitive, matcher.start(matcher.groupCount()), matcher.end(matcher.groupCount()));
    }

    public boolean isCaseSensitive() {
      return _caseSensitive;
    }

    public PatternClause getClause() {
      // Returns the first of the clauses held by the Match base.
      return getClauses().iterator().next();
    }
  }

  @Override
  public List<Difference> contrastWith(Language language, Object other) throws IllegalArgumentException {
    final DomElementImpl element = get(language);
    assert element != null;

    final DomElement otherDomElement;
    if (other instanceof DomElement) {
      otherDomElement = (DomElement) other;
    } else {
      // A contrast that is not a DomElement, including null, is compared as a new empty element
      // with this value's broker and owner.
      otherDomElement = new DomElementImpl();
      ((DomElementImpl) otherDomElement).setBroker(getBroker());
      ((DomElementImpl) otherDomElement).setOwner(getOwner());
    }

    final Element reference = otherDomElement.get();
    final Element difference = element.diff(reference);

    // A null diff means no change. Otherwise the single entry carries the diff element together
    // with the reference, so both can be rendered.
    return Collections.singletonList(new Difference(new DomContrast(difference, reference), difference == null ? Modification.NONE : Modification.CHANGED));
  }

  @Override
  public void validateForm(FormValidator validator, Language language) {
    final DomElement element = internalGet(language);

    if (element != null) {
      // Only nodes that implement FormValidatingType take part, each validating itself against the
      // same validator.
      for (final DomNode node : element.getRoot().getChildren(true)) {
        if (node instanceof FormValidatingType) {
          ((FormValidatingType) node).validateForm(validator, language);
        }
      }
    }
  }

  /**
   * Engines are cached per language, created in getProperty and then reused by swapping in the new
   * document.
   */
  private HashMap<Language, EditorEngine> _engines;

  @Override
  protected Object getProperty(final DomElement domElement, final String name, final Language language) throws ValueValidationSupporting.UnsupportedPropertyException, ValueValidationSupporting.PropertiesNotSupportedException {
    if (GadgetProperty.LENGTH.hasName(name)) {
      // special treatment for gadget length: reuse one editor engine per language
      if (domElement == null) {
        // A null value has length 0.
        return 0;
      }

      if (_engines == null) {
        _engines = new HashMap<Language, EditorEngine>();
      }

      EditorEngine editorEngine = _engines.get(language);

      // The content is imported into a new document on each call, so the engine never works on the
      // stored element.
      final Document document = toDocument(domElement);
      if (editorEngine == null) {
        editorEngine = new EditorEngine(document, getStyleSheet());
        // The text limit is set only when the engine is first created for a language; later calls
        // keep that limit.
        editorEngine.setTextLimit(getFormNotNull().maxCharacters());
        _engines.put(language, editorEngine);
      } else {
        editorEngine.setDocument(document);
      }

      // The length is the count the engine reports from its text limits for the current document.
      return editorEngine.getTextLimits().getCount();
    }
    return super.getProperty(domElement, name, language);
  }

  private Document toDocument(final DomElement domElement) {
    final Element element = domElement.get();
    final Document doc = XmlUtilities.createDocument();
    // importNode makes a deep copy, because a node owned by another document cannot be appended
    // directly.
    final org.w3c.dom.Node aImported = doc.importNode(element, true);
    doc.appendChild(aImported);
    return doc;
  }

  private StyleSheet getStyleSheet() {
    try {
      // The style sheet comes from the format templates provider's XML. Any failure falls back to
      // a sheet built from an empty document, so the length check still gets a result.
      final Element se = XmlUtilities.nparse(getFormatTemplatesAccessor().getFormatTemplatesProvider().toXml()).getDocumentElement();
      return new StyleSheet(se);
    } catch (final Exception e) {
      return new StyleSheet(XmlUtilities.createDocument());
    }
  }
}
