/*
 * Horizontal row for one selected facet. An indent, a collapse icon and the facet title with a
 * colon fill the first two slots, and one facet component may follow in the third. Adding replaces
 * any existing third component. Removing hides the panel once only icon and title remain.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.server.search.Facet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

class SelectedFacetsPanel extends JPanel
{
  private final GuiFacets.GuiFacetValue _guiFacetValue;


  SelectedFacetsPanel( GuiFacets.GuiFacetValue guiFacetValue )
  {
    _guiFacetValue = guiFacetValue;

    setBorder( BorderFactory.createEmptyBorder( 0, 28, 0, 0 ) );
    setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
    add( new JLabel( IconLibrary.toggleCollapse_blackberry ) );

    JLabel label = new JLabel( guiFacetValue.getGuiFacet().getTitle() + ':' );
    label.setForeground( UIManager.getColor( "textInactiveText" ) );
    label.setAlignmentX( LEFT_ALIGNMENT );
    label.setFont( label.getFont().deriveFont( label.getFont().getSize() - 1f ) );
    add( label );
  }


  void addFacetComponent( JComponent component )
  {
    // Three children means a facet component already sits at index 2. It is swapped out so at most
    // one is shown.
    if( getComponentCount() == 3 )
    {
      remove( 2 );
    }
    add( component );

    if( !isVisible() )
    {
      setVisible( true );
    }

    revalidate();
    repaint();
  }


  void removeFacetComponent( JComponent component )
  {
    remove( component );

    // With only icon and title left, there is no selection to show.
    if( getComponentCount() == 2 )
    {
      setVisible( false );
    }

    revalidate();
    repaint();
  }


  GuiFacets.GuiFacetValue getGuiFacetValue()
  {
    return _guiFacetValue;
  }


  Facet getFacet()
  {
    return _guiFacetValue.getFacet();
  }
}
