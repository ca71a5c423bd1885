/*
 * Tree node for a template facet value. The text defaults to the raw value. A value starting with
 * "#" is treated as a hit-type identifier and, if SearchUtil recognizes it, replaced by its
 * localized message at construction. Every node shows the template store root icon.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.search.SearchUtil;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

public class TemplatesFacetValueTreeNode extends FacetValueTreeNode
{

  private String _displayText;


  public TemplatesFacetValueTreeNode( final SpecialistsBroker broker, final String facetName, final FacetValue facetValue )
  {
    super( broker, facetName, facetValue );
    String value = facetValue.getValue();
    _displayText = value;
    if( value.startsWith( "#" ) )
    {
      // special value encountered
      SearchUtil.TemplateHitType hitType = SearchUtil.TemplateHitType.getByIdentifier( value );
      if( hitType != null )
      {
        LocalizationAgent localizationAgent = getBroker().requireSpecialist( LocalizationAgent.TYPE );
        _displayText = localizationAgent.getMessage( hitType.getI18n() );
      }
    }
  }


  @Override
  public Icon getIcon()
  {
    return getBroker().requireSpecialist( IconAgent.TYPE ).getSimpleIcon( TemplateStoreRoot.class );
  }


  @Override
  public String getText()
  {
    return _displayText;
  }


  @Override
  public boolean accept( final ResultEntryWrapper element )
  {
    Object data = element.getData( getFacetName() );
    String value = getFacetValue().getValue();
    // An entry matches when its data equals the value or its string form contains the value
    // anywhere, so value "abc" also accepts data "xabcy". Entries without data for this facet
    // never match.
    return data != null && ( data.equals( value ) || String.valueOf( data ).contains( value ) );
  }
}
