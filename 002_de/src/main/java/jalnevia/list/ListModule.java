/*
 * Connects list support to the style sheet and the editor engine. The "list" and "litem" style
 * names are produced by this module, and a ListEditor is registered under the editor name "list".
 * Each style description is given that editor unless it already names one. It is then passed to
 * the view factory for its style name, which builds ListView or ListItemView objects through
 * overridable hooks.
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

public class ListModule implements Module,StyleFactory {

  public void initializeStyles(StyleSheet s) {
    s.registerStyleFactory(LIST_SNAME,this);
    s.registerStyleFactory(LIST_ITEM_SNAME,this);
  }

  public void initializeEditor(EditorEngine e) {
    e.registerEditor(LIST_EDITORNAME,
		     new ListEditor(e));
  }

  public Style createStyle(ViewKit k,
			   Style parent,
			   StyleDesc desc) {
    return new ListStyle(parent,k,desc);
  }

  public void initializeStyle(StyleDesc d) {
    // An editor already set in the description is kept.
    if(d.getAttr("editor")==null)
      d.addAttr("editor",LIST_EDITORNAME);

    String sname = d.getStyleName();
    // Only the first factory whose handles() accepts the name sets up the style; unmatched names
    // get nothing more than the editor attribute.
    for(int i=0;i<m_listViewFactorys.length;i++) {
      if(m_listViewFactorys[i].handles(sname)) {
	m_listViewFactorys[i].initializeStyle(d);
	return;
      }
    }
  }

  protected final ViewFactory[] m_listViewFactorys = {
    new ViewFactory(LIST_SNAME,3,1) {
	public View createView(ContainerView parent,
			       Element e,
			       Style s) {
	  return createListView(parent,e,s);
	}
	public void initializeStyle(StyleDesc d) {
	  super.initializeStyle(d);
	  // List styles declare their content explicitly; item styles keep the default setup.
	  d.setExplicitContent(true);
	}
    },
    new ViewFactory(LIST_ITEM_SNAME,
		    2,
		    2) {
	public View createView(ContainerView parent,
			       Element e,
			       Style s) {
	  return createListItemView(parent,e,s);
	}
    }
  };

  /**
   * Subclasses can override this and the item hook to supply their own view classes.
   */
  protected ListView createListView(ContainerView parent,
                                   Element e,
				   Style s) {
    return new ListView(parent,e,s);
  }

  protected ListItemView createListItemView(ContainerView parent,
                                   Element e,
				   Style s) {
    return new ListItemView(parent,e,s);
  }

  /**
   * The editor name and the list style name hold the same text but are looked up in different
   * registries.
   */
  public static final String LIST_EDITORNAME = "list";
  public static final String LIST_SNAME      = "list";
  public static final String LIST_ITEM_SNAME = "litem";
}
