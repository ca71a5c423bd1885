/*
 * Decides how non-element source nodes (text, CDATA and comments) are copied into the destination
 * tree. The description's action attribute can drop text or route it to the current handler's
 * default element handler. Comments are dropped unless m_skipComments is cleared, and importNode
 * dispatches by node type.
 */
package jalnevia.editor.imp;

import jalnevia.view.Util;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TextHandler
{
   /**
    * "ignore" sets m_skipText and "default" sets m_wrapText; other values and a null description
    * keep the defaults.
    */
   public TextHandler(Element desc, TextHandler prev)
   {
      String value;
      if (desc != null)
      {
         if ((value = desc.getAttribute("action")) != null && value.length() > 0)
         {
            if (value.equals("ignore"))
               m_skipText = true;
            if (value.equals("default"))
               m_wrapText = true;
         }
      }
   }

   public ImportState importComment(Comment c, Node to)
   {
      if (!m_skipComments)
         to.appendChild(to.getOwnerDocument().createComment(c.getData()));
      return null;
   }

   public ImportState importText(ImportState s, Text t, Node to)
   {
      // In wrap mode, whitespace-only text is dropped. Other text starts the default element
      // handler with a null source element and returns its state, so it is not appended here.
      // Without a default handler the text falls through to the plain copy.
      if (m_wrapText)
      {
         if (Util.isWhitespace(t.getData()))
            return null;
         ElementHandler dh;
         if ((dh = s.m_handler.getDefaultHandler(s)) != null)
            return dh.start(null, s);
      }
      if (!m_skipText)
      {
         // Consecutive text is merged into the previous text node, so the header check applies
         // only to text that starts a new node.
         Node prev = to.getLastChild();
         if (prev != null && prev.getNodeType() == Node.TEXT_NODE)
         {
            ((Text)prev).appendData(t.getData());
         }
         else
         {
            String data = t.getData();
            if (!isHtmlMetaInformation(data))
               to.appendChild(to.getOwnerDocument().createTextNode(data));
         }
      }
      return null;
   }

   /**
    * Matches a header listing Version, StartHTML, EndHTML, StartFragment and EndFragment values,
    * so it is not copied as document text.
    */
   private boolean isHtmlMetaInformation(String data)
   {
      return data.matches("Version:.* StartHTML:.* EndHTML:.* StartFragment:.* EndFragment:.*");
   }

   public ImportState importCDATASection(CDATASection t, Node to)
   {
      if (!m_skipText)
         to.appendChild(to.getOwnerDocument().createCDATASection(t.getData()));
      return null;
   }

   /**
    * Nodes of any other type are ignored and yield no new state.
    */
   public ImportState importNode(ImportState s, Node n, Node to)
   {
      switch (n.getNodeType())
      {
         case Node.COMMENT_NODE:
            return importComment((Comment)n, to);
         case Node.TEXT_NODE:
            return importText(s, (Text)n, to);
         case Node.CDATA_SECTION_NODE:
            return importCDATASection((CDATASection)n, to);
      }
      return null;
   }

   boolean m_skipElements = false;
   boolean m_skipComments = true;
   boolean m_skipText = false;
   boolean m_wrapText = false;
}
