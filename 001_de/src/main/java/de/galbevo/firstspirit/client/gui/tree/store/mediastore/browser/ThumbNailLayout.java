package de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JViewport;

/**
 * Layout for m_MediaContainer
 * Calculates a 2 dimensional Grid from a Array of Components.
 */
public class ThumbNailLayout
    implements LayoutManager
{
	
    /**
     * Space between neighbouring thumbnails in both directions, in pixels.
     */
    public static final int INTERGAP = 5;

    /**
     * The constructor
     */
    public ThumbNailLayout()
    {
        // Space between the container edge and the outer thumbnails, in pixels.
        this._borderGap = 10; 
    }


    private final int _borderGap;

    /**
    * Get the size of the border gap.
    */
   public int getBorderGap()
   {
       return _borderGap;
   }


    public static final int SINGLE_MODE = 0;

    public static final int MULTI_MODE = 1;

    /** the Modus of the Layout(-Manager) */
    private int mode = MULTI_MODE;


    /** Container used by this layout for calculated size */
    protected Dimension containerSize = new Dimension(0,0);


   /**
    * @return the Mode of this Layout(-Manager).
    * Should be one out of {@link ThumbNailLayout#SINGLE_MODE} or {@link ThumbNailLayout#MULTI_MODE}.
    */
    public int getContainerMode()
    {
        return mode;
    }



   /**
    * @param value One out of ThumbnailLayout.SINGLE_MODE or .MULTI_MODE.
    */
   public void setContainerMode( final int value ){
       if( mode!= value ){
           mode = value;
       }
   }


   /**
    * This method is not affected, but has to exist
    */
   @Override
   public void addLayoutComponent(final String name, final Component comp)
   {
   }

   /**
    * This method is not affected, but has to exist
    */
   @Override
   public void removeLayoutComponent(final Component comp)
   {
   }

   /**
    * Calculates the layout of the component in a 2 dimensional grid
    * This method is affected
    *
    * the components in the container are added in this form:
    * - left to right
    * - then top to bottom
   * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
   */
   @Override
   public void layoutContainer(final Container parent)
     {
        // Reset first so an empty container reports a 0x0 preferred size.
        containerSize.width = 0;
        containerSize.height = 0;

        //get all Components
       final Component[] kids = parent.getComponents();
       
       // on empty list abort
        if ( kids.length == 0)
        { return; }
        
        int curX = getBorderGap();
        int curY = getBorderGap();


       // The container has to sit directly inside a JViewport; any other parent fails on this
       // cast.
       final JViewport vport = (JViewport)parent.getParent();

       if ( getContainerMode() == SINGLE_MODE )
       {
           /* this containers size will be equal to that of the viewport */
           containerSize.height = (int)vport.getSize().getHeight();
           containerSize.width = (int)vport.getSize().getWidth();

           // Single mode centres only the first component in the viewport; other components keep
           // their position.
           final Component child = kids[0];
           final double _height = child.getSize().getHeight();
           final int y = containerSize.height / 2 - (int)(_height/2.0);
           final int x = (int)vport.getSize().getWidth()/2 - (int)(child.getSize().getWidth()/2.0);
           child.setLocation( x , y );
       } else
       {
           // physical size
           final Dimension parentSize = vport.getExtentSize();
           // theoratical size
           final Dimension childSize = kids[0].getSize();

           // count of columns visible
           final int cols = ( parentSize.width - getBorderGap() ) / ( childSize.width + INTERGAP );
           containerSize.width = getBorderGap() + ( cols * ( childSize.width + INTERGAP ) );
           // if there is no space for a line
           if ( cols == 0 )
           {
               // The viewport is narrower than one thumbnail, so nothing is positioned and the
               // preferred height is zero.
               containerSize.height = 0;
               return;
           }
           // count of rows
           int rows = kids.length / cols;
           if ( kids.length % cols != 0 )
           {
               ++rows; // a partially filled last row
           }

           // don't use the remaining space for a new line
           containerSize.height = getBorderGap() + ( childSize.height + INTERGAP ) * rows
               - INTERGAP + getBorderGap();

           int curCol = 0;
           for ( Component child : kids )
           {
               // set position
               child.setLocation( curX, curY );

               // set position for next cycle:
               if ( ++curCol == cols )
               {
                   // next row?
                   curCol = 0;
                   curX = getBorderGap();
                   curY += childSize.height + INTERGAP;
               }
               else
               // next component to right
               { curX += childSize.width + INTERGAP; }
           }
       }

   }


    /**
     * this should return the a minimal layoutSize based on the
     * containers components, but we handle this by self or with
     * the calculated containerSize. This methods is not affected.
     */
    @Override
    public Dimension minimumLayoutSize(final Container parent)
    {
        return new Dimension(0,0);
    }



    /**
     * Returns the calculated containers size (invoked by container's parent)
     * This method is affected.
     */
    @Override
    public Dimension preferredLayoutSize(final Container parent)
    {
        //nothing to set
       return containerSize;
    }




}
