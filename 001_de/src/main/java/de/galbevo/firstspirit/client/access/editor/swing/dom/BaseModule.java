/*
 * Registers a "marked" style with the jalnevia style sheet, with the module itself as the factory,
 * so that elements using that style are drawn by a MarkedInlineView. The editor and
 * style-description hooks do nothing here.
 */
package de.galbevo.firstspirit.client.access.editor.swing.dom;

import jalnevia.Module;
import jalnevia.editor.EditorEngine;
import jalnevia.view.ContainerView;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleFactory;
import jalnevia.view.StyleSheet;
import jalnevia.view.View;
import jalnevia.view.ViewKit;

import org.w3c.dom.Element;

public class BaseModule implements Module, StyleFactory {
  public static final String MARKED_STYLE_NAME = "marked";

  public void initializeStyles(StyleSheet styleSheet) {
    styleSheet.registerStyleFactory(MARKED_STYLE_NAME, this);
  }

  public void initializeEditor(EditorEngine engine) {
    // NO-OP
  }

  public Style createStyle(ViewKit viewKit, Style pstyle, StyleDesc sdesc) {
    return new MarkedStyle(pstyle, viewKit, sdesc);
  }

  public void initializeStyle(StyleDesc styleDesc) {
    // NO-OP
  }

  public static class MarkedStyle extends Style {
    public MarkedStyle(Style parent, ViewKit viewKit, StyleDesc sdesc) {
      super(parent, viewKit, sdesc);
    }

    @Override
    public View createView(ContainerView pv, Element e) {
      // A new MarkedInlineView is built for each element, bound to this style.
      return new MarkedInlineView(pv, e, this);
    }
  }
}
