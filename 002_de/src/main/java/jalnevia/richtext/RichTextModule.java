/*
 * Registers the rich-text editor under one name and attaches it to the style descriptors of the b,
 * i and u tags. initializeStyles gives each such descriptor an editor attribute only if it has
 * none, and for inline descriptors wraps the existing style and view factories. The inline view
 * factory checks m_flatInline: while true, the default, it builds a plain ElementView; otherwise
 * it delegates to the wrapped factory. initializeEditor registers the RichTextEditor under the
 * same name the styles carry.
 */
package jalnevia.richtext;

import jalnevia.Module;
import jalnevia.editor.EditorEngine;
import jalnevia.richtext.editor.RichTextEditor;
import jalnevia.view.Constants;
import jalnevia.view.ContainerView;
import jalnevia.view.ElementView;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleFactory;
import jalnevia.view.StyleSheet;
import jalnevia.view.View;
import jalnevia.view.ViewFactory;
import jalnevia.view.ViewKit;

import org.w3c.dom.Element;

/**
 * RichTextModule
 * Register styles and editor for rich-text editing
 */
public class RichTextModule implements Module {

   public static final String RICHTEXT_EDITORNAME = "richtext";

   static String[] RICH_TEXT_TAGS = { "b", "i", "u" };

   /**
    * When true, inline views for these tags skip any earlier view factory and are plain
    * ElementViews.
    */
   protected boolean m_flatInline = true;

   /**
    * View factory for inline elements
    */
   class InlineViewFactory extends ViewFactory implements Constants {
      private ViewFactory m_base;

      public InlineViewFactory(String name, ViewFactory base) {
         super(name, 3, 3);
         m_base = base;
      }

      public View createView(ContainerView parentView, Element e, Style s) {
         // An ElementView is also built when no base factory existed, even with flattening off.
         if (!m_flatInline && m_base != null) {
            return m_base.createView(parentView, e, s);
         }
         return new ElementView(parentView, e, s);
      }
   }

   /**
    * Style factory for inline elements
    */
   class InlineStyleFactory implements StyleFactory {

      StyleFactory m_base;

      public InlineStyleFactory(StyleFactory base) {
         m_base = base;
      }

      public Style createStyle(ViewKit v, Style pstyle, StyleDesc sdesc) {
         // The previous style factory keeps control when present; a default Style is made only
         // without one.
         if (m_base != null) {
            return m_base.createStyle(v, pstyle, sdesc);
         }
         return new Style(pstyle, v, sdesc);
      }

      public void initializeStyle(StyleDesc d) {
      }
   }

   /**
    * Initializes editor styles
    * 
    * @param styleSheet
    */
   public void initializeStyles(StyleSheet styleSheet) {
      StyleDesc sd;
      for (int i = 0; i < RICH_TEXT_TAGS.length; i++) {
         if ((sd = styleSheet.getStyleDesc(RICH_TEXT_TAGS[i])) != null) {
            // Descriptors that already name an editor are left as they are, factories included.
            if (sd.getAttr("editor") == null) {
               sd.addAttr("editor", RICHTEXT_EDITORNAME);
               if (sd.isInlineStyle()) {
                  sd.setStyleFactory(new InlineStyleFactory(sd
                        .getStyleFacory()));
                  sd
                        .setViewFactory(new InlineViewFactory(sd.getStyleName(),
                              sd.getViewFactory()));
               }
            }
         }
      }
   }

   /**
    * Initializes editor
    * 
    * @param editor
    */
   public void initializeEditor(EditorEngine editor) {
      // This name matches the editor attribute set on the styles above.
      editor.registerEditor(RICHTEXT_EDITORNAME, new RichTextEditor(editor));
   }

}
