/*
 * Orders result entries by the text of the data each one holds under a single facet's name. The
 * texts are compared with a collator for the default locale, and the ascending flag is handed to
 * AbstractComparator.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;

import java.text.Collator;
import java.util.Locale;

/**
 * Compares result entries by the string value of a facet.
 */
class DefaultGuiFacetComparator extends AbstractComparator<ResultEntryWrapper>{
  private static final long serialVersionUID = -1;
  /**
   * Transient, so it is not serialized and is null in a deserialized copy.
   */
  private final transient SpecialistsBroker _broker;
  private final Facet _facet;

  //~--- constructors ---------------------------------------------------------

  DefaultGuiFacetComparator(final boolean ascending, final SpecialistsBroker broker, final Facet facet) {
    super(ascending);
    this._broker = broker;
    this._facet = facet;
  }

  //~--- get methods ----------------------------------------------------------

  /**
   * Returns the broker.
   *
   * @return the value.
   */
  public SpecialistsBroker getBroker() {
    return this._broker;
  }

  /**
   * Returns the facet.
   *
   * @return the value.
   */
  public Facet getFacet() {
    return this._facet;
  }

  //~--- methods --------------------------------------------------------------

  @Override
  protected int doCompare(final ResultEntryWrapper left, final ResultEntryWrapper right) {
    // String.valueOf turns missing (null) data into the text "null", which then sorts like any
    // other word, and it turns a String[] into the array's identity text rather than its elements.
    final String dataLeft = String.valueOf(left.getData(this._facet.getName()));
    final String dataRight = String.valueOf(right.getData(this._facet.getName()));
    // The collator is fetched on every comparison, so a change of the default locale takes effect
    // at once, and strings are ordered by locale rules rather than by raw char codes.
    final Collator collator = Collator.getInstance(Locale.getDefault());
    return collator.compare(dataLeft, dataRight);
  }

  @Override
  public String toString() {
    return "DefaultGuiFacetComparator{" +
        "_broker=" + _broker +
        ", _facet=" + _facet +
        '}';
  }
}
