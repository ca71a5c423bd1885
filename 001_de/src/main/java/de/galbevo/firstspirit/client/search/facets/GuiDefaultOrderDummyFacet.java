/*
 * A placeholder facet standing for "no sort order": its facet and title are the same localized
 * message. It has a null component and a null comparator, and its clear and update methods do
 * nothing, so callers must handle those nulls.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.CustomFacet;

import java.util.Comparator;

import javax.swing.JComponent;

@SuppressWarnings("UnusedDeclaration")
public class GuiDefaultOrderDummyFacet extends AbstractGuiFacet {
  public GuiDefaultOrderDummyFacet(SpecialistsBroker broker) {
    super(new CustomFacet(broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.search.SearchPanel_NoSortOrder")), broker);
  }

  @Override
  public String getTitle() {
    return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.search.SearchPanel_NoSortOrder");
  }

  @Override
  public void clearSelection() {
    // do nothing
  }

  @Override
  public JComponent getComponent() {
    // There is no filter component for this entry; callers get null.
    return null;
  }

  @Override
  public void updateFrom(GuiFacets.GuiFacet newGuiFacet) {
    // do nothing
  }

  @Override
  public Comparator<ResultEntryWrapper> getComparator(boolean ascending) {
    // A null comparator leaves results in their default order.
    return null;
  }

  @Override
  public String toString() {
    // Lists and combo boxes that render items through toString show the localized title.
    return getTitle();
  }

  @Override
  public boolean isDefault() {
    return true;
  }
}
