/*
 * Shows a workflow facet value in the facet tree: the constructor parses the value as an element
 * ID, looks it up in the template store, and fixes the icon and display name from the found
 * element.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class WorkflowFacetValueTreeNode extends FacetValueTreeNode {
  private ImageIcon _icon;
  private final String _displayText;

  public WorkflowFacetValueTreeNode(SpecialistsBroker broker, String facetName, FacetValue facetValue) {
    super(broker, facetName, facetValue);
    final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
    final Store store = storeAgent.getStore(Store.Type.TEMPLATESTORE, false);
    // For example, a value of "17" looks up element 17; text that is not a number makes parseLong
    // throw.
    final long workflowId = Long.parseLong(facetValue.getValue());
    final IDProvider workflow = store.getStoreElement(workflowId);
    // When no element has that ID, the icon stays null and the text is empty, so getIcon returns
    // null and getText returns "".
    if (workflow != null) {
      _icon = StoreElementIcons.getIcon(workflow);
      _displayText = broker.requireSpecialist(UIAgent.TYPE).getDisplayName(workflow);
    } else {
      _displayText = "";
    }
  }

  @Override
  public Icon getIcon() {
    return _icon;
  }

  @Override
  public String getText() {
    return _displayText;
  }
}
