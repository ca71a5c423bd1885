/*
 * Shows workflow-id facet values as the display names of the matching template-store workflows,
 * each with the workflow icon. Both the FacetValue path and the raw-data path parse the string as
 * a long and look it up. When no element is found, they fall back to the inherited naming. A value
 * that is not a decimal number makes the parse throw NumberFormatException.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

/**
 * A simple dropdown facet presenter
 */
public class GuiWorkflowFacet extends DefaultGuiListFacet
{

  /**
   * Creates a new dropdown facet for the normal Workflow.
   *
   * @param facet  Facet to be managed by this GuiFacet
   * @param broker SpecialistBroker
   */
  public GuiWorkflowFacet( final Facet facet, final SpecialistsBroker broker )
  {
    super( facet, broker );
  }

  @Override
  protected Icon getDisplayIcon( FacetValue facetValue )
  {
    return getBroker().requireSpecialist( IconAgent.TYPE ).getSimpleIcon( Workflow.class );
  }

  @Override
  protected String getDisplayName( FacetValue facetValue )
  {
    // ist es eine workflowId:
    long workflowId = Long.parseLong( facetValue.getValue() );
    Store store = getBroker().requireSpecialist( StoreAgent.TYPE ).getStore( Store.Type.TEMPLATESTORE, false );
    // The parsed id is looked up here, so a value of "1234" searches for element 1234. A null
    // result means no such element, and the inherited name is used instead.
    IDProvider workflow = store.getStoreElement( workflowId );
    if( workflow != null )
    {//es ist ein Workflow
      return getBroker().requireSpecialist( UIAgent.TYPE ).getDisplayName( workflow );
    }
    else
    {
      return super.getDisplayName( facetValue );
    }
  }

  public String getDisplayName( Long workflowId )
  {
    Store store = getBroker().requireSpecialist( StoreAgent.TYPE ).getStore( Store.Type.TEMPLATESTORE, false );
    IDProvider workflow = store.getStoreElement( workflowId );
    String result = null;
    if( workflow != null )
    {//es ist ein Workflow
       result = getBroker().requireSpecialist( UIAgent.TYPE ).getDisplayName( workflow );
    }
    // Falls back both when no element exists and when the UI agent returns null for it.
    return result != null ? result : super.getDisplayName( String.valueOf( workflowId ) );
  }

  @Override
  public String getDisplayName( final Object data )
  {
    if( data instanceof String )
    {// string values are workflow ids
      // Long.valueOf yields a Long, so the Long overload above is chosen, not this method. A
      // non-numeric string throws NumberFormatException.
      return getDisplayName( Long.valueOf( String.valueOf( data )));
    }
    // Non-string data, including null, goes straight to the inherited naming.
    return super.getDisplayName( data);
  }
}
