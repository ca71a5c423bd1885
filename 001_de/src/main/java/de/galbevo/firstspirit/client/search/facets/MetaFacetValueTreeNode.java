/*
 * Tree node for a facet value that tells whether metadata is defined. Only the value "1" counts as
 * defined and any other value as undefined. The text is one of two localized messages chosen by
 * that flag. No icon is shown.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

public class MetaFacetValueTreeNode extends FacetValueTreeNode
{
  private final boolean _metaDefined;

  public MetaFacetValueTreeNode( final SpecialistsBroker broker, final String facetName, final FacetValue facetValue )
  {
    super( broker, facetName, facetValue );
    _metaDefined = "1".equals( facetValue.getValue() );
  }

  @Override
  public Icon getIcon()
  {
    return null;
  }

  @Override
  public String getText()
  {
    LocalizationAgent localizationAgent = getBroker().requireSpecialist( LocalizationAgent.TYPE );
    return _metaDefined
        ? localizationAgent.getMessage( "global_MetaData" )
        : localizationAgent.getMessage( "fs-resource.fs.client.dialog.search.MetaDataFilterComponent_MetadataUndefined" );
  }
}
