package jalnevia.list.view;

import jalnevia.view.ContainerView;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.View;
import jalnevia.view.ViewKit;

import org.w3c.dom.Element;

/**
 * List style
 */

public class ListStyle extends Style {

   /**
    * Constructor 
    */
   public ListStyle(Style parent, ViewKit viewKit, StyleDesc sdesc) {
      super(parent, viewKit, sdesc);
   } 

   /**
    * Delegates text style inheritance to the parent style
    * 
    * @param child - style inheriting text attributes
    */
   public void inheritTextStyle(Style child) {

      // This passes straight through to the parent style, so list styles add no text attributes of
      // their own. With no parent, nothing is inherited.
      if (m_parent != null) {
         m_parent.inheritTextStyle(child);
      }
   }

   /**
    * Creates view for element
    * 
    * @param parentView - parent view
    * @param e - source element
    */
   public View createView(ContainerView parentView, Element e) {
      // Only view names "list" and "litem" produce a view. Any other name returns null.
      if (m_vname.equals("list")) {
         return createListView(parentView, e);
      } else if (m_vname.equals("litem")) {
         return createItemView(parentView, e);
      }
      return null;
   }  

   /**
    * Creates item list view
    * 
    * @param parentView - parent view
    * @param e - source element
    */
   protected View createItemView(ContainerView parentView, Element e) {
      return new ListItemView(parentView, e, this);
   }   

   /**
    * Creates list view
    * 
    * @param parentView - parent view
    * @param e - source element
    */
   protected View createListView(ContainerView parentView, Element e) {
      return new ListView(parentView, e, this);
   }
}
