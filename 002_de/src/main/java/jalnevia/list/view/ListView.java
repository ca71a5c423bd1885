package jalnevia.list.view;

import jalnevia.view.BlockView;
import jalnevia.view.ContainerView;
import jalnevia.view.ImageView;
import jalnevia.view.Style;
import jalnevia.view.View;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ListView
 * Renders list and its items
 * 
 * Attributes:
 * style - type of rendering (none, decimal, image)
 * start - number of first list item, if type is decimal  
 */
public class ListView extends BlockView {

   /**
    * This value is public and static, so changing it affects every list.
    */
   public static int HEADER_MARGIN = 8; // horizontal padding between header and item

   /**
    * Constructor
    */
   public ListView(ContainerView parent, Element e, Style s) {
      super(parent, e, s);
      _listStyle = s;
      init();
   }

   /**
    * Invalidates layouts in the view hierarchy
    * @param e - source element, whose view subtree 
    * is need to revalidate
    * @param flags - bit mask of possible flags, indicating 
    * invalidation state
    */
   public void invalidate(Node e, int flags) {
      if (e == getElement()) {
         // The start, type and image are reset only when the list's own element changed, not when
         // a descendant changed.
         init();
      } 
      super.invalidate(e, flags);
   }

   /**
    * Initialization 
    */
   private void init() {
      _start = 1;
      String s = getElement().getAttribute("start");
      if (s.length() > 0) {
         try {
            _start = Integer.parseInt(s);
         } catch (NumberFormatException ex) {
            // A start value that is not a number is reported and ignored, so numbering begins at
            // 1.
            System.err.println(ex);
         }
      }
      _listType = getListType();
      img = null;
      // This resets the offset to its minimum so that it can shrink again after the headers are
      // recomputed.
      m_offset = 10;
   }

   /**
    * @return type of list
    */
   private int getListType() {
      String itemHeaderStyle = getElement().getAttribute("style");
      if (itemHeaderStyle.length() > 0) {
         // Unlike "start", a bad "style" value is not caught; the NumberFormatException reaches
         // the caller. With no attribute, the type is 1, an image header.
         return Integer.parseInt(itemHeaderStyle);
      }
      return 1;
   }

   /**
    * @return style of list
    */
   public Style getListStyle() {
      return _listStyle;
   }

   /**
    * Performs:
    * 1. Setups header 2. Calculates offset of list item
    */
   protected void revalidate() {
      // The superclass runs first so that children exist before their headers are set. The offset
      // then grows to the widest header plus the margin.
      super.revalidate();
      View cur = firstChild();
      int index = getStart();
      while (cur != null) {
         // Only ListItemView children are numbered; other children are skipped and do not use up
         // an index.
         if (cur instanceof ListItemView) {
         	 ((ListItemView)cur).setListItemHeader(index, _listType, _listStyle);
            int headerWidth = ((ListItemView) cur).getHeaderWidth();
            if (headerWidth + HEADER_MARGIN > m_offset) {
               m_offset = headerWidth + HEADER_MARGIN;
            }
            index++;
         }
         cur = cur.getNext();
      }
   }

   /**
    * Adds a view to the list
    * @param v - view to add
    */
   public void addView(View v) {
      super.addView(v);
      if (v instanceof ListItemView) {
         // The first item resets the count to the start value, and each later item adds 1. The
         // count depends on the order in which items are added.
         if (v.getPrev() == null) {
            _count = _start;
         } else {
            _count++;
         }
      }
   }

   /**
    * Sets max header width, if that width is less
    * than current header width
    * @param width to set
    */
   public void setHeaderWidth(int width) {
      // The offset only ever grows here. Growth invalidates layout on axis 1, so the items are
      // laid out again with the wider slot.
      if (width + HEADER_MARGIN > m_offset) {
         m_offset = width + HEADER_MARGIN;
         invalidateLayout(LAYOUT_X);
      }
   }

   /**
    * @return image pointer
    */
   public View getImage() {
      // The image view is created lazily and shared by every item. init() clears it so that it is
      // rebuilt after the attributes change.
      if (img == null) {
         img = createImageView();
      }
      return img;
   }

   /**
    * Creates image view 
    */
   protected ImageView createImageView() {
      return new ImageView(this, getElement(), _listStyle) {

         public void setSize(int width, int height) {
            super.setSize(width, height);
            ((ListView) getParent()).setHeaderWidth(width);
         }
      };
   }

   
   /**
    * @return number of current list item
    */
   public int getCount() { 
      return _count;
   }

   /**
    * @return start number of ordered list
    */
   public int getStart() {
      return _start;
   }

   /**
    * @return offset for rendering across x axis
    */
   public int getListOffset() {
      return m_offset;
   }

   private View img;

   private int m_offset = 10; // horizontal offset of list item

   private int _listType;

   private int _count; // current number of list item (for ordered list)

   private int _start; // start number (for ordered list)

   private Style _listStyle; // style of list   
}
