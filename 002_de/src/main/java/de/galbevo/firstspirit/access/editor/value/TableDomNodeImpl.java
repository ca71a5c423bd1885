/*
 * Wraps a table DOM element nested inside another node and takes language, broker, owner and
 * release state from that parent. Its problem report checks that the format named in the style
 * attribute exists as a table format template in the template store.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;

class TableDomNodeImpl extends AbstractTableDomNode {

  private final static String STYLE_ATTRIBUTE = "style";

  /**
   * Required non-null by the constructor, because every context getter and getNextSibling delegate
   * to it.
   */
  private final AbstractDomNode _parent;


  TableDomNodeImpl(Element node, AbstractDomNode parent) {
    super(node);
    _parent = Objects.requireNonNull(parent);
  }

  @Override
  public Map<ValueState, ProblemReporter.Problem> reportProblems(final boolean release) {
    // Element.getAttribute returns an empty string for a missing attribute, so a table without a
    // style reports no problem.
    String style = ((Element) getNode()).getAttribute(STYLE_ATTRIBUTE);
    if (StringUtil.isEmpty(style)) {
      return Collections.emptyMap();
    }

    final SpecialistsBroker broker = getSpecialistsBroker();
    // The parent's release state picks the release or the current template store.
    final Store templateStore = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, isRelease());
    final IDProvider storeElement = templateStore.getStoreElement(style, TableFormatTemplate.UID_TYPE);
    if (storeElement != null) {
      return Collections.emptyMap();
    }

    // Only a style naming no table format template gives a problem: a single ERROR entry that
    // carries the style as its format context.
    final SimpleProblem problem = new SimpleProblem("fs-resource.fs.client.gadgets.swing.dom_FormatDoesNotExist");
    problem.putMessageContext("format", style);
    return Collections.<ValueState, ProblemReporter.Problem>singletonMap(ValueState.ERROR, problem);
  }

  @Override
  public DomNode getNextSibling() {
    // The sibling wrapper gets the same parent as this table.
    return DomNodes.create(getNode().getNextSibling(), _parent);
  }


  @Override
  public AbstractDomNode getParent() { return _parent; }

  @Override
  protected Language getLanguage() { return _parent.getLanguage(); }

  @Override
  protected SpecialistsBroker getSpecialistsBroker() { return _parent.getSpecialistsBroker(); }

  @Override
  protected IDProvider getOwner() { return _parent.getOwner(); }

  @Override
  protected boolean isRelease() { return _parent.isRelease(); }

}
