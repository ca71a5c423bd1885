package jalnevia.list.view;

import jalnevia.view.ContainerView;
import jalnevia.view.FlowView;
import jalnevia.view.LayeredPainter;
import jalnevia.view.Position;
import jalnevia.view.Style;
import jalnevia.view.View;

import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Element;

/**
 * ListItemView
 * Renders a list item with header
 */
public class ListItemView extends FlowView {

   /**
    * Constructor 
    */
   public ListItemView(ContainerView parent, Element e, Style style) {
      super(parent, e, style);
   }

   /**
    * @return true if layout is from left to right
    */
   public boolean isL2R() {
      // Any non-negative text direction counts as left to right; only a negative value selects
      // right to left.
      return getStyle().getTextDirection() >= 0;
   }

   /**
    * Paints item view with header
    */
   public void paint(LayeredPainter painter, Shape a) {

      // Works on a copy of the bounds: the header slot is cut out of r, and r is then restored to
      // the body area before the superclass paints.
      Rectangle r = a.getBounds();
      m_style.removeMargin(r);

      // The header slot is always offset wide; the body keeps the remaining width w. Example:
      // width 200 and offset 18 give a header of 18 and a body of 182.
      int offset = getListOffset();
      int w = r.width - offset;
      int x = r.x;
      // Right to left puts the header at the right edge and leaves the body at the original x.
      // Left to right puts the header at the original x and shifts the body right by offset.
      if (!isL2R()) {
         r.x += w;
         r.width = offset;
      } else {
         x += offset;
         r.width = offset;
      }
      // An image header takes priority over text. img is only set by a type 1 header, and _chars
      // only by the decimal branch.
      if (img != null) {
         ((ListView) getParent()).getImage().paint(painter, r);
      } else if (_chars != null) {
         getListStyle().drawText(painter, _chars, 0, _chars.length, r,
               (isL2R() ? 0 : 1), _headerWidth);
      }
      r.x = x;
      r.width = w;
      // The margin is added back because the superclass paint is given the outer box again, now
      // narrowed to the body.
      m_style.addMargin(r);

      super.paint(painter, r);
   }

   /**
    * @return offset of list inside list
    */
   public int getListOffset() {
      if (getParent() instanceof ListView) {
         return ((ListView) getParent()).getListOffset();
      }
      return 0;
   }

   /**
    * @return style of list item
    */
   public Style getListStyle() {
      if (getParent() instanceof ListView) {
         return ((ListView) getParent()).getListStyle();
      }
      return getStyle();
   }

   /**
    * Converts tree position into area
    * 
    * @param pos -
    *           tree position
    */
   public Rectangle modelToView(Position pos) {
      int offset = getListOffset();
      Rectangle r = super.modelToView(pos);
      // Only left to right needs the shift, because only there does the header sit before the body
      // on the x axis.
      if (isL2R()) {
         r.x += offset;
      }
      return r;
   }

   /**
    * Converts screen coordinates to tree position
    * 
    * @param x,
    *           y - screen coordinates
    */
   public Position viewToModel(int x, int y) {
      if (isL2R()) {
         x -= getListOffset();
      }
      return super.viewToModel(x, y);
   }

   /**
    * Returns minimum allowed span of the view along with indicated axis
    * 
    * @param axis
    */
   public int minimumSpan(int axis) {
      // On axes 1 and 3 the item is never shorter than its header. Axis 0 grows by the list offset
      // that the header slot takes.
      if (axis == 1 || axis == 3) {
         return Math.max(_headerHeight, super.minimumSpan(axis));
      } else if (axis == 0) {
         return super.minimumSpan(axis) + getListOffset();
      }
      return super.minimumSpan(axis);
   }

   /**
    * Returns the span of the view along with indicated axis
    * 
    * @param axis,
    *           span -
    */
   public int getSpan(int axis, int span) {
      if (axis == 1 || axis == 3) {
         return Math.max(_headerHeight, super.getSpan(axis, span));
      } else if (axis == 0) {
         int offset = getListOffset();
         // -1 asks for the natural span, so the offset is just added to it.
         if (span == -1) {
            return super.getSpan(axis, -1) + offset;
         }
         // The body gets the given span minus the header slot, clamped at 0. Example: span 100 and
         // offset 18 lay out the body at 82 and report 100.
         return super.getSpan(0, Math.max(0, span - offset)) + offset;
      }
      return super.getSpan(axis, span);
   }

   /**
    * @return header width of item
    */
   public int getHeaderWidth() {
      return _headerWidth;
   }

   /**
    * @return index of item
    */
   public int getIndex() {
      return _index;
   }

   /**
    * Sets list item header
    * 
    * @param index -
    *           index of item
    * @param listType -
    *           list type (1=image, 7=none, otherwise decimal)
    * @param style -
    *           style of list
    */
   public void setListItemHeader(int index, int listType, Style style) {
      // Both img and _chars are cleared, so only the header chosen below is drawn.
      img = null;
      _chars = null;
      _index = index;
      // The type is taken mod 8, so 9 acts as 1 and 15 acts as 7. A negative type leaves a
      // negative remainder and falls to the decimal branch.
      switch (listType % 8) {
      case 1:
         img = ((ListView) getParent()).getImage();
         // The image header is padded by twice the item's left margin, and its height by 4.
         _headerWidth = img.getSpan(0, 0)
               + 2 * m_style.m_marginLeft;
         _headerHeight = img.getSpan(1, 0) + 4;
         break;
      case 7:
         _headerWidth = 0;
         _headerHeight = 0;
         break;
      default:
         // The width is measured on the parent's count, so every item gets the same header
         // width; the item shows its own index.
         int count = ((ListView) getParent()).getCount();
         final char[] countChars = Integer.toString(count).toCharArray();
         // 4 pixels of padding are added to the text width.
         _headerWidth = style.getTextWidth(countChars, 0, countChars.length) + 4;
         _headerHeight = style.getTextSpan(1);
         _chars = Integer.toString(index).toCharArray();
         ((ListView) getParent()).setHeaderWidth(_headerWidth);
         break;
      }
   }

   /**
    * Sets size of header
    * 
    * @param w,
    *           h - header size
    */
   public void setHeaderSize(int w, int h) {
      _headerWidth = w;
      _headerHeight = h;
   }

   public int _index; // index of item in list

   public int _headerWidth; // width of render item with header

   public int _headerHeight; // height of render item with header

   public View img; // image

   public char[] _chars; // char array for decimal rendering
}
