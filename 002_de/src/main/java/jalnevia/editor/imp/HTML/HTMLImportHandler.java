/*
 * Imports HTML into the editor by extending the generic document import with class-aware element
 * lookup and CSS style filtering. HTMLFactory supplies a JTidy-backed parser when that library
 * loads, and builds the handler from a mapping description. While the mapping is read, each style
 * element becomes a filter in m_styleFilterMap. Later, an attribute declared with handler="style"
 * splits an inline style value into properties and passes each one to the filter found for the
 * element's tag and property.
 */
package jalnevia.editor.imp.HTML;

import jalnevia.editor.imp.AttributeHandler;
import jalnevia.editor.imp.DocumentImportHandler;
import jalnevia.editor.imp.DocumentParser;
import jalnevia.editor.imp.ElementHandler;
import jalnevia.editor.imp.ElementMap;
import jalnevia.editor.imp.ImportHandler;
import jalnevia.editor.imp.ImportState;
import jalnevia.editor.imp.MappingAttributeHandler;
import jalnevia.editor.imp.MappingHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTMLImportHandler extends DocumentImportHandler
{
   public static class HTMLFactory extends DocumentImportFactory
   {
      public HTMLFactory()
      {
         super("text/html");
      }

      public ImportHandler createHandler(Document desc)
      {
         return new HTMLImportHandler(this, desc.getDocumentElement());
      }

      /**
       * Falls back to DocumentParser.STUB when JTidyParser.createParser returns null, which
       * happens if the Tidy class or its parseDOM method could not be found or instantiated.
       */
      protected DocumentParser createParser()
      {
         DocumentParser parser;
         if ((parser = JTidyParser.createParser()) != null)
            return parser;
         return DocumentParser.STUB;
      }
   }

   public class HTMLMappingHandler extends MappingHandler
   {
      public HTMLMappingHandler(MappingHandler parent, Element desc)
      {
         super(HTMLImportHandler.this, parent, desc);
      }

      /**
       * Style elements of the mapping description register style filters instead of going through
       * the generic mapping handling.
       */
      protected void handleMappingElement(DocumentImportHandler imp, Element e, String tag)
      {
         if (tag.equals("style"))
            addStyleFilter(e);
         else
            super.handleMappingElement(imp, e, tag);
      }
   }

   public class HTMLElementMap extends ElementMap
   {
      public HTMLElementMap(ElementMap parent, Element desc)
      {
         super(parent, desc);
      }

      /**
       * Tries the most specific lowercased key first: for <P class="Note"> it tries "p:note", then
       * "*:note", and only then the generic lookup. An element without a class goes straight to
       * the generic lookup.
       */
      public ElementHandler getElementHandler(Element e, ImportState state)
      {
         String cl = e.getAttribute("class");
         if (cl != null && cl.length() > 0)
         {
            ElementHandler eh;
            String name = (e.getTagName() + ':' + cl).toLowerCase(Locale.ENGLISH);
            if ((eh = getElementHandler(name, true)) != null)
               return eh;
            name = ("*:" + cl).toLowerCase(Locale.ENGLISH);
            if ((eh = getElementHandler(name, true)) != null)
               return eh;
         }
         return super.getElementHandler(e, state);
      }

      /**
       * A description with a class is registered under tag + ':' + class, the key
       * getElementHandler builds, so a description with tag "*" applies to that class on any
       * element.
       */
      public void addElementHandler(Element desc, ElementHandler e)
      {
         String cl = desc.getAttribute("class");
         if (cl != null && cl.length() > 0)
         {
            String tag = desc.getAttribute("tag");
            String name = (tag + ':' + cl).toLowerCase(Locale.ENGLISH);
            addElementHandler(name, e);
         }
         else
            super.addElementHandler(desc, e);
      }
   }

   public class StyleAttributeHandler implements AttributeHandler
   {
      /**
       * The source attribute name defaults to "style" when the description gives none.
       */
      StyleAttributeHandler(HTMLImportHandler h, Element desc)
      {
         m_name = desc.getAttribute("name");
         if (m_name == null || m_name.length() == 0)
            m_name = "style";
      }

      public String getSrcName()
      {
         return m_name;
      }

      public boolean hasDefault()
      {
         return false;
      }

      /**
       * Splits on ';', trims each declaration and cuts it at the first ':'. The property name is
       * lowercased, but the value keeps any spaces after the colon and is null when there is no
       * colon. For "Color: red;font-weight:bold" the filters receive ("color", " red") and
       * ("font-weight", "bold"); properties without a filter are dropped.
       */
      public void importValue(Element e, String value)
      {
         StringTokenizer tok = new StringTokenizer(value, ";");
         while (tok.hasMoreTokens())
         {
            String st = tok.nextToken().trim();
            String sv = null;
            int cp = st.indexOf(':');
            if (cp >= 0)
            {
               sv = st.substring(cp + 1);
               st = st.substring(0, cp);
            }
            st = st.toLowerCase(Locale.ENGLISH);
            AttributeHandler f;
            if ((f = getStyleFilter(e, st)) != null)
               f.importValue(e, sv);
         }
      }

      String m_name;
   }

   /**
    * The filter map is recreated for each root mapping and must exist before handleMappingElement
    * calls addStyleFilter.
    */
   protected MappingHandler createRootMapping(Element map)
   {
      m_styleFilterMap = new HashMap();
      return new HTMLMappingHandler(null, map);
   }

   protected ElementMap createElementMap(ElementMap parent, Element desc)
   {
      return new HTMLElementMap(parent, desc);
   }

   protected AttributeHandler createAttributeHandler(ElementHandler parent, Element desc)
   {
      String handler = desc.getAttribute("handler");
      if (handler != null && handler.equals("style"))
         return new StyleAttributeHandler(this, desc);
      return super.createAttributeHandler(parent, desc);
   }

   public HTMLImportHandler(HTMLFactory f, Element map)
   {
      super(f, map);
   }

   private String buildStyleName(String tagName, String name)
   {
      return tagName.toLowerCase(Locale.ENGLISH) + ':' + name;
   }

   public void addStyleFilter(String name, AttributeHandler value)
   {
      m_styleFilterMap.put(name, value);
   }

   /**
    * Tag-specific filters are keyed as the lowercased tag + ':' + name, the form getStyleFilter
    * tries first.
    */
   public void addStyleFilter(String tagName, String name, AttributeHandler value)
   {
      m_styleFilterMap.put(buildStyleName(tagName, name), value);
   }

   /**
    * A style description without a name is ignored; a named one applies to that property on every
    * tag.
    */
   public void addStyleFilter(Element desc)
   {
      String name = desc.getAttribute("name");
      if (name == null || name.length() == 0)
         return;
      addStyleFilter(name, new MappingAttributeHandler(desc));
   }

   /**
    * Both parts are lowercased, so on a TD element a "td:width" filter wins over a plain "width"
    * filter.
    */
   public AttributeHandler getStyleFilter(Element e, String name)
   {
      String sn = name.toLowerCase(Locale.ENGLISH);
      String tn = e.getTagName().toLowerCase(Locale.ENGLISH);
      AttributeHandler f = (AttributeHandler)m_styleFilterMap.get(buildStyleName(tn, sn));
      if (f != null)
         return f;
      return (AttributeHandler)m_styleFilterMap.get(sn);
   }

   public static HTMLFactory FACTORY = new HTMLFactory();

   protected Map m_styleFilterMap;

   protected boolean m_fragStart;

   protected boolean m_fragEnd;
}
