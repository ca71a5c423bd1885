/*
 * Adds list support to the editor. It registers this object as the style factory for the list and
 * list-item style names, registers a ListEditor under the editor name "list", and builds a
 * ListStyle for each style. Its two view factories route view creation through the overridable
 * createListView and createListItemView hooks. initializeStyle hands each style description to the
 * factory that handles its name.
 */
package jalnevia.list;

import jalnevia.Module;
import jalnevia.editor.EditorEngine;
import jalnevia.list.editor.ListEditor;
import jalnevia.list.view.ListItemView;
import jalnevia.list.view.ListStyle;
import jalnevia.list.view.ListView;
import jalnevia.view.ContainerView;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleFactory;
import jalnevia.view.StyleSheet;
import jalnevia.view.View;
import jalnevia.view.ViewFactory;
import jalnevia.view.ViewKit;

import org.w3c.dom.Element;

public class ListModule implements Module, StyleFactory {
  public static final String LIST_EDITORNAME = "list";
  public static final String LIST_SNAME = "list";
  public static final String LIST_ITEM_SNAME = "litem";
  
  /**
   * Searched in order by initializeStyle; the list entry also marks its styles as having explicit
   * content.
   */
  protected final ViewFactory[] m_listViewFactorys = {
    new ViewFactory(LIST_SNAME, 3, 1) {
      
      public View createView(ContainerView parent, Element element, Style style) {
        return createListView(parent, element, style);
      }
      
      public void initializeStyle(StyleDesc d) {
        super.initializeStyle(d);
        d.setExplicitContent(true);
      }
    },

    new ViewFactory(LIST_ITEM_SNAME, 2, 2) {
      public View createView(ContainerView parent, Element element, Style style) {
        return createListItemView(parent, element, style);
      }        
    }
  };
  
  public void initializeStyles(StyleSheet sheet) {
    sheet.registerStyleFactory(LIST_SNAME, this);
    sheet.registerStyleFactory(LIST_ITEM_SNAME, this);
  }
  
  public void initializeEditor(EditorEngine engine) {
    engine.registerEditor(LIST_EDITORNAME, new ListEditor(engine));
  }
  
  public Style createStyle(ViewKit viewKit, Style pstyle, StyleDesc sdesc) {
    return new ListStyle(pstyle, viewKit, sdesc);
  }
  
  /**
   * Only sets the editor attribute when the description has none, so an explicit editor wins. If
   * no factory handles the style name, the description keeps only that default.
   */
  public void initializeStyle(StyleDesc d) {
    /* Set editor as default */
    if(d.getAttr("editor") == null)
      d.addAttr("editor", LIST_EDITORNAME);
    
    String sname = d.getStyleName();  
    for(int i=0; i<m_listViewFactorys.length; i++)
      if(m_listViewFactorys[i].handles(sname)) {
        m_listViewFactorys[i].initializeStyle(d);
        return;
      }
  }
  
  /**
   * Called by the list view factory; a subclass can override this method, and createListItemView,
   * to supply other view classes.
   */
  protected ListView createListView(ContainerView parent, Element element, Style style) {
    return new ListView(parent, element, style);
  }
  
  protected ListItemView createListItemView(ContainerView parent, Element element, Style style) {
    return new ListItemView(parent, element, style);
  }
}
