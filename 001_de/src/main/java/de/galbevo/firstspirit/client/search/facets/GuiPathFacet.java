package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Special facet handling to be able to show a store elements path.
 * <p/>
 * Extends {@link AbstractGuiTreeFacet} because it supports displaying a hierarchy.
 */
public class GuiPathFacet extends AbstractGuiTreeFacet {

  /**
   * Shown for entries without path data, both in display names and in sorting.
   */
  private static final String STORE_ROOT_PATH = "/";

  /**
   * A comparator for the {@link ResultEntryWrapper ResultEntryWrapper} that compares the display paths of the facet data.
   */
  private static class GuiFacetComparator extends AbstractComparator<ResultEntryWrapper> {

    private static final long serialVersionUID = -1L;
    /**
     * The broker is transient and is not restored, so a deserialized comparator has no broker for
     * path resolution.
     */
    @findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
    private final transient SpecialistsBroker _broker;
    private final Facet _facet;

    /**
     * Create instance to compare the paths of the given facet.
     *
     * @param ascending the sort direction
     * @param broker    the broker used to resolve the path strings
     * @param facet     the facet whose data is compared
     */
    private GuiFacetComparator(final boolean ascending, final SpecialistsBroker broker, final Facet facet) {
      super(ascending);
      _broker = broker;
      _facet = facet;
    }

    @Override
    protected int doCompare(final ResultEntryWrapper o1, final ResultEntryWrapper o2) {
      // get objects from result
      final Object _oleft = o1.getData(_facet.getName());
      final String _oleftS = String.valueOf(_oleft);
      final Object _oright = o2.getData(_facet.getName());
      final String _orightS = String.valueOf(_oright);

      // resolve display paths, missing data counts as store root
      final String dataLeftS = _oleft != null ? FacetUtil.getPathString(_oleftS, _broker) : STORE_ROOT_PATH;
      final String dataRightS = _oright != null ? FacetUtil.getPathString(_orightS, _broker) : STORE_ROOT_PATH;

      // compare them
      return Collator.getInstance(Locale.getDefault()).compare(dataLeftS, dataRightS);
    }

    @Override
    public String toString() {
      return "GuiFacetComparator{" +
          "_broker=" + _broker +
          ", _facet=" + _facet +
          '}';
    }
  }

  private GuiFacetComparator _comparator;

  public GuiPathFacet(final Facet facet, final SpecialistsBroker broker) {
    super(facet, broker);
  }

  @Override
  public String getTitle() {
    return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_path");
  }

  @Override
  public boolean isDefault() {
    return true;
  }

  public String getDisplayName(final FacetValue _facetValue) {
    return FacetUtil.getPathString(_facetValue, getBroker());
  }

  @Override
  public String getDisplayName(final Object data) {
    if (data instanceof String) {
      String value = String.valueOf(data);
      return getDisplayName(value);
    } else if (data == null) {
      return STORE_ROOT_PATH;
    }
    return super.getDisplayName(data);
  }

  public String getDisplayName(final String value) {
    return FacetUtil.getPathString(value, getBroker());
  }

  @Override
  public Comparator<ResultEntryWrapper> getComparator(boolean ascending) {
    // The comparator is cached and made again when a different direction is requested.
    if (_comparator == null || _comparator.isAscending() != ascending) {
      _comparator = new GuiFacetComparator(ascending, _broker, _facet);
    }
    return _comparator;
  }
}
