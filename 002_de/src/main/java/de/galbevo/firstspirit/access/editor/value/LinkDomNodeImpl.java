/*
 * Wraps a DOM element that holds a link and gives it the link node type. Each access parses the
 * element into a Link through LinkFactory, and setLink writes a Link back by replacing the
 * element's attributes and children with copies of the link's own node. References, form
 * validation and problem reports all go through that parsed Link, using a container type taken
 * from the topmost ancestor node. Parsing, copying and validation are synchronized on this node,
 * so a concurrent setLink cannot interleave with a read of the same element.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.agency.FormValidationReport;
import de.galbevo.firstspirit.client.access.link.LinkFactory;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * @exclude
 */
class LinkDomNodeImpl extends DomNodeImpl implements LinkDomNode, FormValidatingType, ProblemReporter {

  LinkDomNodeImpl(final org.w3c.dom.Element node, final AbstractDomNode parent) {
    super(node, parent);
  }

  @Override
  public DomNodeType getNodeType() {
    return DomNodeType.LINK;
  }

  @Override
  public Collection<Reference> getReferences(final boolean release) {
    // The inherited references are copied into a new list, so adding the link's references below
    // leaves the superclass result unchanged.
    final Collection<Reference> result = new LinkedList<Reference>(super.getReferences(release));
    final Link link = getLink(release);
    // When the factory yields no link, only the inherited references are returned.
    if (link != null) {
      result.addAll(link.findReferences(getLanguage()));
    }
    return result;
  }

  public Link getLink() {
    // Uses this node's own release flag to choose between release and current state.
    return getLink(isRelease());
  }

  private synchronized Link getLink(final boolean release) {
    // Parsing is delegated to LinkFactory with this node's broker and language, so every caller
    // sees the element's current content.
    return LinkFactory.fromNode((Element) getNode(), getSpecialistsBroker(), getLanguage(), release);
  }

  public synchronized void setLink(final Link link) {
    // A null link is rejected before the element is touched, so the existing content is never half
    // cleared.
    if (link == null) {
      throw new NullPointerException();
    }
    final Element element = (Element) getNode();
    // The element itself stays in place in the tree; only its content is swapped for that of the
    // link's node.
    adopt(element, link.getNode());
  }

  public synchronized void validateForm(final FormValidator validator, final Language language) {
    final Link link = getLink();
    try {
      // Form data is obtained before validating; if the link has no form this throws, and the node
      // is reported as broken instead of validated.
      final FormData data = Links.getFormDataEnsuringForm(link);
      final LinkTemplate template = link.getTemplate();
      // Validation runs for the single given language only.
      validator.validate(data, getContainerType(), template, Collections.singletonList(language));
      // The validated, possibly changed form data is written back into the link object.
      link.setFormData(data);
    } catch (final Links.MissingFormException e) {
      Logging.logDebug(e.getMessage(), LinkDomNodeImpl.class);
      validator.reportBroken();
    }
  }

  private void clearAttributes(final Element e) {
    final NamedNodeMap attributeMap = e.getAttributes();
    // the map is live, so walk it backwards while removing
    for (int i = attributeMap.getLength() - 1; i >= 0; i--) {
      final Node attr = attributeMap.item(i);
      if (attr != null) {
        e.removeAttribute(attr.getNodeName());
      }
    }
  }

  /**
   * Old children and attributes are removed first, so nothing from the previous link survives next
   * to the new content.
   */
  private synchronized void adopt(final Element to, final Element from) {
    clearChildern(to);
    clearAttributes(to);
    final NamedNodeMap attributeMap = from.getAttributes();
    int i = 0;
    while (true) {
      // Attributes are read by index until item returns null past the end, so every attribute of
      // the source is copied.
      final Node attr = attributeMap.item(i);
      if (attr == null) {
        break;
      }
      to.setAttribute(attr.getNodeName(), attr.getNodeValue());
      i++;
    }
    final Document doc = to.getOwnerDocument();
    Node next;
    for (Node child = from.getFirstChild(); child != null; child = next) {
      next = child.getNextSibling();
      // Each child is deep-cloned, so the source link node is left intact. The clone is then
      // adopted into the target's document, because appending a node owned by another document
      // would fail.
      to.appendChild(doc.adoptNode(child.cloneNode(true)));
    }
  }

  private void clearChildern(final Element e) {
    Node next;
    for (Node child = e.getFirstChild(); child != null; child = next) {
      // The next sibling is taken before removal, since a removed child no longer points to its
      // former sibling.
      next = child.getNextSibling();
      e.removeChild(child);
    }
  }

  /**
   * Link nodes always report themselves as a system template.
   */
  @Override
  public boolean isSystemTemplate() {
    return true;
  }

  @Override
  public boolean hasChildren() {
    // The link's XML content is not exposed as child DomNodes, so this node always reports itself
    // as a leaf.
    return false;
  }

  @Override
  public DomNode getFirstChild() {
    return null;
  }

  @Override
  public synchronized Map<ValueState, Problem> reportProblems(final boolean release) {
    final Link link = getLink(release);
    final LinkTemplate template = link.getTemplate();
    if (template == null) {
      final SimpleProblem problem = new SimpleProblem("fs-resource.fs.client.gadgets.swing.dom_LinkTemplateDoesNotExist");
      problem.putMessageContext("template", link.getTemplateName());
      return Collections.singletonMap(ValueState.ERROR, problem);
    }
    final Map<ValueState, FormValidationReport> validate = Links.validate(link, getContainerType(), getLanguage(), getOwner(), getSpecialistsBroker());
    final Map<ValueState, Problem> problems = new EnumMap<ValueState, Problem>(ValueState.class);
    for (final Map.Entry<ValueState, FormValidationReport> entry : validate.entrySet()) {
      final ValueState state = entry.getKey();
      final SimpleProblem problem = new SimpleProblem(Links.getValidationMessageCode(state));
      problems.put(state, problem);
    }
    return problems;
  }

  /**
   * Climbs to the ancestor whose parent is null, that is the root. For example, a link in a cell
   * under a Table root gives CMS_INPUT_DOMTABLE, and a node with no parent gives CMS_INPUT_DOM.
   */
  private ContainerType getContainerType() {
    DomNode parent;
    for (parent = getParent(); parent != null; parent = parent.getParent()) {
      if (parent.getParent() == null) {
        break;
      }
    }

    return parent instanceof Table ? ContainerType.CMS_INPUT_DOMTABLE : ContainerType.CMS_INPUT_DOM;
  }
}
