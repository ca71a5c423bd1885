/*
 * Specializes the DOM wrapper for table elements, whose children are row elements and whose style
 * attribute holds the UID of a table format template. Text children are disallowed, so the first
 * child found is an element, wrapped as a row. Of the mutators, only appending a format template
 * with tag "tr" is allowed; the other appendChild variants throw. References are extended, and
 * problem reports replaced, to cover the table format named by the style attribute.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractTableDomNode extends AbstractDomNode implements TableDomNode, ProblemReporter {

  private static final String STYLE_ATTRIBUTE = "style";

  protected AbstractTableDomNode(final Node node) {
    super(node);
  }

  @Override
  public DomNodeType getNodeType() {
    return DomNodeType.TABLE;
  }

  @Override
  protected boolean getTextChildrenAllowed() {
    // Leading whitespace text between the table and its first row is skipped; see
    // getFirstChildNode.
    return false;
  }

  @Override
  public Collection<Reference> getReferences(final boolean includeRemote) {
    final Element tableElement = (Element) getNode();
    final String style = tableElement.getAttribute(STYLE_ATTRIBUTE);

    // Element.getAttribute yields an empty string when the attribute is absent, so this check
    // sends tables without style to the base references only. With style "t1" the result holds the
    // base reference to the "table" format plus a second one to table format "t1", its element
    // looked up in the template store and null when missing.
    if (style == null || style.isEmpty()) {
      return super.getReferences(includeRemote);
    }

    final List<Reference> refs = new LinkedList<>(super.getReferences(includeRemote));
    final StoreElementReference ref = new StoreElementReference(style, getLanguage(), "internalLink");
    ref.setReferencedUidType(IDProvider.UidType.TEMPLATESTORE_TABLEFORMATTEMPLATE);
    final SpecialistsBroker specialistsBroker = getSpecialistsBroker();
    final Store templateStore = specialistsBroker.requireSpecialist(StoreAgent.TYPE)
        .getStore(Store.Type.TEMPLATESTORE);
    ref.setStoreElement(templateStore.getStoreElement(style, IDProvider.UidType.TEMPLATESTORE_TABLEFORMATTEMPLATE));
    refs.add(ref);
    return refs;
  }

  @Override
  public TableRowDomNodeImpl getFirstChild() {
    // The cast holds because text children are disallowed, so the node found is an element or
    // null.
    final Element firstElementChild = (Element) getFirstChildNode();

    if (firstElementChild == null) {
      return null;
    }

    return new TableRowDomNodeImpl(firstElementChild, this);
  }

  @Override
  public TableFormatTemplate getTableFormatTemplate() {
    final String style = ((Element) getNode()).getAttribute(STYLE_ATTRIBUTE);

    if (StringUtil.isEmpty(style)) {
      return null;
    }

    SpecialistsBroker specialistsBroker = getSpecialistsBroker();
    // The isRelease flag chooses which variant of the template store is searched.
    Store templateStore = specialistsBroker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, isRelease());

    return (TableFormatTemplate) templateStore.getStoreElement(style, TableFormatTemplate.UID_TYPE);
  }

  @Override
  public DomNode appendChild(FormatTemplate formatTemplate) {
    // Only formats with tag "tr" are accepted, and the base method then appends a new tr element;
    // any other format throws UnsupportedOperationException.
    if ("tr".equals(formatTemplate.getFormatTag())) {
      return super.appendChild(formatTemplate);
    }
    else {
      throw new UnsupportedOperationException("Insert of a child that does not represent a table row is not allowed");
    }
  }

  @Override
  public LinkDomNode appendChild(Link link) {
    throw new UnsupportedOperationException("Insert of a link directly into the table is not allowed");
  }

  @Override
  public TableDomNode appendChild(TableFormatTemplate tableFormat) {
    throw new UnsupportedOperationException("Insert of a table into another table is not allowed");
  }

  @Override
  public TextDomNode appendChild(String text) {
    throw new UnsupportedOperationException("Insert of text content directly into the table is not allowed");
  }

  protected TableRowDomNodeImpl createRowNode(final Element node) {
    return new TableRowDomNodeImpl(node, this);
  }

  @Override
  public Map<ValueState, Problem> reportProblems(final boolean resolveRemote) {
    final String style = ((Element) getNode()).getAttribute(STYLE_ATTRIBUTE);

    if (StringUtil.isEmpty(style)) {
      return Collections.emptyMap();
    }

    SpecialistsBroker specialistsBroker = getSpecialistsBroker();
    final Store templateStore = specialistsBroker.requireSpecialist(StoreAgent.TYPE)
            .getStore(Store.Type.TEMPLATESTORE, isRelease());
    final IDProvider tableFormat = templateStore.getStoreElement(style, TableFormatTemplate.UID_TYPE);

    if (tableFormat != null) {
      return Collections.emptyMap();
    }

    final SimpleProblem problem = new SimpleProblem("fs-resource.fs.client.gadgets.swing.dom_FormatDoesNotExist");
    problem.putMessageContext("format", style);
    return Collections.<ValueState, Problem>singletonMap(ValueState.ERROR, problem);
  }
}
