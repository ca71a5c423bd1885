package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.FacetValue;

/**
 * Custom facet value node.
 */
public class CustomFacetValueTreeNodeImpl extends DefaultFacetValueTreeNode {

/**
 * Constructor.
 * @param broker CMS spec broker
 * @param facetName name of the custom facet
 * @param facetValue value of the custom facet
 */
public CustomFacetValueTreeNodeImpl(SpecialistsBroker broker, String facetName, FacetValue facetValue) {
  super(broker, facetName, facetValue);
}

/**
 * Returns true if the wrapped element's data value of the property is identical to this value.
 *
 * @param element the wrapped element
 * @return true if the wrapped element's data value of the property is identical to this value.
 */
@Override
public boolean accept(ResultEntryWrapper element) {
  // A missing property matches only the facet value "<empty>", so entries without data can be
  // filtered under that value.
  Object data = element.getData(getFacetName());
  if (data != null) {
    return data.equals(getFacetValue().getValue());
  } else {
    return "<empty>".equals(getFacetValue().getValue());
  }
}

}
