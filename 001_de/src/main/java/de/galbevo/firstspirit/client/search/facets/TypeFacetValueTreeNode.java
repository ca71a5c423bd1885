/*
 * Facet tree node that keeps all inherited behaviour except the icon, which is always null, so
 * type values render without one.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

public class TypeFacetValueTreeNode extends FacetValueTreeNode
{
  public TypeFacetValueTreeNode( final SpecialistsBroker broker, final String facetName, final FacetValue facetValue )
  {
    super( broker, facetName, facetValue );
  }


  @Override
  public Icon getIcon()
  {
    return null;
  }
}
