/*
 * Adds mark-driven borders around a gadget's component and, when one is given, around its label.
 * For each mark, install wraps the component's current border in a compound border whose outer
 * part is a MutableMatteBorder plus an empty spacer. It sets the first visibility from the
 * Markable's current marks, then registers a listener that toggles visibility and repaints. A
 * border is hidden by nulling its matte colour rather than removing it, so its insets stay the
 * same and the layout does not move when a mark changes. A gadget without a Markable aspect gets
 * no borders.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.Markable;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

class MarkBorders
{
  /**
   * The class holds only static methods, so creating an instance throws.
   */
  private MarkBorders()
  {
    throw ( new IllegalStateException( "Not passing any border here!" ) );
  }

  public static void install( final SwingGadget swingGadget )
  {
    install( swingGadget, null );
  }

  /**
   * Each border wraps the one set before it, so the border added last ends up outermost.
   */
  public static void install( final SwingGadget swingGadget, final JComponent labelComponent )
  {
    final Markable markable = swingGadget.getAspect( Markable.TYPE );
    if( markable == null )
    {
      return;
    }

    if( labelComponent != null )
    {
      // handle focus
      final int thickness = Mark.FOCUS.getBorderThickness();
      // The label border has no right edge and the gadget border below has no left edge, so
      // together they draw one frame around the label and the gadget.
      final MutableMatteBorder labelFocusBorder = new MutableMatteBorder( thickness, thickness, thickness, 0, Mark.FOCUS.getBorderColor() );
      labelFocusBorder.setVisible( markable.hasMark( Mark.FOCUS ) );
      labelComponent.setBorder( BorderFactory.createCompoundBorder(
          BorderFactory.createCompoundBorder( labelFocusBorder, BorderFactory.createEmptyBorder( 1, 1, 1, 0 ) ),
          labelComponent.getBorder()
      ) );
      final MutableMatteBorder gadgetFocusBorder = new MutableMatteBorder( thickness, 0, thickness, thickness, Mark.FOCUS.getBorderColor() );
      gadgetFocusBorder.setVisible( markable.hasMark( Mark.FOCUS ) );
      // The gadget's focus border is added later on the event thread, while the label borders are
      // set right away.
      EventDispatchThreadHelper.invokeLater( new Runnable()
      {
        @Override
        public void run()
        {
          swingGadget.getComponent().setBorder( BorderFactory.createCompoundBorder(
              BorderFactory.createCompoundBorder( gadgetFocusBorder, BorderFactory.createEmptyBorder( 1, 0, 1, 1 ) ),
              swingGadget.getComponent().getBorder()
          ) );
        }
      } );

      // handle match
      final MutableMatteBorder labelMatchBorder = new MutableMatteBorder( 0, 3, 0, 0, Mark.MATCH.getBorderColor() );
      labelMatchBorder.setVisible( markable.hasMark( Mark.MATCH ) );
      labelComponent.setBorder( BorderFactory.createCompoundBorder(
          BorderFactory.createCompoundBorder( labelMatchBorder, BorderFactory.createEmptyBorder( 0, 1, 0, 0 ) ),
          labelComponent.getBorder()
      ) );

      // handle value state
      final MutableMatteBorder labelValueStateBorder = new MutableMatteBorder( 0, 5, 0, 0, null );
      // If both value-state marks are set, INVALID_VALUE decides the first colour.
      final Mark modificationMark = getMostImportantValueStateMark( markable );
      if( modificationMark != null )
      {
        labelValueStateBorder.setColor( modificationMark.getBorderColor() );
      }
      labelValueStateBorder.setVisible( modificationMark != null );
      // Added last, this strip is the outermost layer and sits at the far left of the label.
      labelComponent.setBorder( BorderFactory.createCompoundBorder(
          BorderFactory.createCompoundBorder( labelValueStateBorder, BorderFactory.createEmptyBorder( 0, 3, 0, 0 ) ),
          labelComponent.getBorder()
      ) );

      // observe and adapt
      markable.registerMarkChangeListener( new Markable.MarkListener()
      {
        @Override
        public void markChanged( final Mark mark, final boolean on )
        {
          if( mark == Mark.FOCUS )
          {
            labelFocusBorder.setVisible( on );
            labelComponent.repaint();
            gadgetFocusBorder.setVisible( on );
            swingGadget.getComponent().repaint();
          }
          else if( mark == Mark.MATCH )
          {
            labelMatchBorder.setVisible( on );
            labelComponent.repaint();
          }
          else if( ( mark == Mark.INVALID_VALUE ) || ( mark == Mark.INVALID_VALUE_WARNING ) )
          {
            // Colour and visibility follow whichever of the two value-state marks changed most
            // recently.
            labelValueStateBorder.setColor( mark.getBorderColor() );
            labelValueStateBorder.setVisible( on );
            labelComponent.repaint();
          }
        }
      } );
    }
    else
    {
      // handle focus
      final int thickness = Mark.FOCUS.getBorderThickness();
      // Without a label, the focus frame closes on all four sides of the gadget.
      final MutableMatteBorder gadgetFocusBorder = new MutableMatteBorder( thickness, thickness, thickness, thickness, Mark.FOCUS.getBorderColor() );
      gadgetFocusBorder.setVisible( markable.hasMark( Mark.FOCUS ) );
      swingGadget.getComponent().setBorder( BorderFactory.createCompoundBorder(
          BorderFactory.createCompoundBorder( gadgetFocusBorder, BorderFactory.createEmptyBorder( 1, 1, 1, 1 ) ),
          swingGadget.getComponent().getBorder()
      ) );

      // handle match
      final MutableMatteBorder gadgetMatchBorder = new MutableMatteBorder( 0, Mark.MATCH.getBorderThickness(), 0, 0, Mark.MATCH.getBorderColor() );
      gadgetMatchBorder.setVisible( markable.hasMark( Mark.MATCH ) );
      // The match strip wraps the focus border, so it sits outside it on the left.
      swingGadget.getComponent().setBorder( BorderFactory.createCompoundBorder(
          BorderFactory.createCompoundBorder( gadgetMatchBorder, BorderFactory.createEmptyBorder( 0, 1, 0, 0 ) ),
          swingGadget.getComponent().getBorder()
      ) );

      // observe and adapt
      markable.registerMarkChangeListener( new Markable.MarkListener()
      {
        @Override
        public void markChanged( final Mark mark, final boolean on )
        {
          if( mark == Mark.FOCUS )
          {
            gadgetFocusBorder.setVisible( on );
            swingGadget.getComponent().repaint();
          }
          else if( mark == Mark.MATCH )
          {
            gadgetMatchBorder.setVisible( on );
            swingGadget.getComponent().repaint();
          }
        }
      } );
    }
  }

  /**
   * Checks the marks in priority order and returns the first one set. If both are set the result
   * is INVALID_VALUE, and if neither is set it is null.
   */
  private static Mark getMostImportantValueStateMark( final Markable markable )
  {
    final List<Mark> stateMarks = Arrays.asList( Mark.INVALID_VALUE, Mark.INVALID_VALUE_WARNING );
    for( Mark mark : stateMarks )
    {
      if( markable.hasMark( mark ) )
      {
        return mark;
      }
    }
    return null;
  }

  /**
   * `color` is MatteBorder's protected paint colour, and _color remembers it while the border is
   * hidden.
   */
  private static class MutableMatteBorder extends MatteBorder
  {
    private Color _color;

    MutableMatteBorder( final int top, final int left, final int bottom, final int right, final Color matteColor )
    {
      super( top, left, bottom, right, matteColor );
      this._color = matteColor;
    }

    /**
     * Writing `color` as well makes a hidden border show again until setVisible(false) is called.
     */
    void setColor( final Color color )
    {
      this._color = color;
      this.color = color;
    }

    /**
     * Hiding saves the current colour first. A second hide keeps the saved value, because `color`
     * is already null by then.
     */
    void setVisible( final boolean visible )
    {
      if( !visible )
      {
        // keep the color of a border that is already hidden
        if( color != null )
        {
          this._color = color;
        }
        this.color = null;
      }
      else
      {
        this.color = this._color;
      }
    }
  }
}
