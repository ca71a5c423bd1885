package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

/**
 * A simple dropdown facet presenter for the workflow lock.
 * The values are shown as:
 *    - 1: element without workflow lock
 *    - 0: element with workflow lock
 *    - -: element not in workflow
 */
public class GuiWorkflowLockFacet extends DefaultGuiListFacet
{

  /**
   * Creates a new dropdown facet for the workflowlock-Workflow.
   *
   * @param facet  Facet to be managed by this GuiFacet
   * @param broker SpecialistBroker
   */
  public GuiWorkflowLockFacet( final Facet facet, final SpecialistsBroker broker )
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
    // Looks up the label for "1", "0" or "-"; any other value, or a missing message, falls back to
    // the inherited name.
    String value = facetValue.getValue();
    String result = getDisplayName( value );
    return result != null ? result : super.getDisplayName( facetValue );
  }

  private String getDisplayName( String value )
  {
    String result = null;
    if( "1".equals( value ) )
    {
      result = getBroker().requireSpecialist( LocalizationAgent.TYPE ).getMessage( "fs-resource.fs.client.gui.search.facets.GuiFacet_WorkflowLock_ElementWithoutWorkflowLock" );
    }
    // The checks are independent ifs, but at most one value can match.
    if( "0".equals( value ) )
    {
      result = getBroker().requireSpecialist( LocalizationAgent.TYPE ).getMessage( "fs-resource.fs.client.gui.search.facets.GuiFacet_WorkflowLock_ElementWithWorkflowLock" );
    }
    if( "-".equals( value ) )
    {
      result = getBroker().requireSpecialist( LocalizationAgent.TYPE ).getMessage( "fs-resource.fs.client.gui.search.facets.GuiFacet_WorkflowLock_ElementNotInWorkflow" );
    }
    return result != null ? result : super.getDisplayName( value );
  }

  @Override
  public String getDisplayName( final Object data )
  {
    if( data instanceof String )
    {
      return getDisplayName( String.valueOf( data ) );
    }
    return super.getDisplayName( data );
  }
}
