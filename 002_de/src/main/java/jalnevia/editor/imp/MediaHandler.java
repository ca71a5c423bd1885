/*
 * Imports a media element. start resolves the reference in one of its attributes to a URL and
 * rewrites that attribute to its absolute form. end replaces the destination node with what the
 * import instance builds from the fetched content. The two steps share the current URL and MIME
 * type through fields.
 */
package jalnevia.editor.imp;

import jalnevia.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Element;

public class MediaHandler extends MappingHandler
{
   /**
    * A mediaref attribute in the description renames the source attribute, which defaults to src.
    */
   public MediaHandler(DocumentImportHandler imp, MappingHandler parent, Element desc)
   {
      super(imp, parent, desc);
      String value;
      if ((value = desc.getAttribute("mediaref")) != null && value.length() > 0)
         m_refAttr = value;
   }

   public ImportState start(Element src, ImportState state)
   {
      m_currentRef = null;
      String value;
      // Returning null when the attribute is empty or the URL can't be resolved leaves the element
      // unimported.
      if ((value = src.getAttribute(m_refAttr)) != null && value.length() > 0)
      {
         URL url = state.getInstance().getMediaURL(value);
         if (url == null)
            return null;
         // The suffix check is case-sensitive, so "photo.JPG" matches none of these types.
         if (value.endsWith(".jpg") || value.endsWith(".jpeg"))
            m_currentMimeType = "image/jpeg";
         else if (value.endsWith(".gif"))
            m_currentMimeType = "image/gif";
         else if (value.endsWith(".png"))
            m_currentMimeType = "image/png";
         m_currentRef = url;
         src.setAttribute(m_refAttr, url.toExternalForm());
         return super.start(src, state);
      }
      return null;
   }

   /**
    * Relies on start having set m_currentRef. A read failure is logged and sets the destination to
    * null before the inherited end runs.
    */
   public void end(ImportState state)
   {
      try
      {
         InputStream src = m_currentRef.openStream();
         state.setDest(state.getInstance().importMedia((Element)state.getDest(), m_currentMimeType, src));
      }
      catch (IOException e)
      {
         Log.error("import media", e);
         state.setDest(null);
      }
      super.end(state);
   }

   String m_currentMimeType;

   URL m_currentRef;

   String m_refAttr = "src";
}
