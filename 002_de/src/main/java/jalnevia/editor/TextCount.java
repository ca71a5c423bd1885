/*
 * Keeps a running character count of an editor's document and renders nodes to plain text using
 * the same rules. The count is computed once per document by textCount, then adjusted from the
 * engine's insert and delete events, so it stays right only while every change is reported.
 * getTextString and textCount agree node by node: textCount(n) equals the length getTextString
 * appends for n.
 */
package jalnevia.editor;

import jalnevia.view.Constants;
import jalnevia.view.DocumentStructure;
import jalnevia.view.EventListener;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TextCount implements EventListener 
{
    public TextCount(EditorEngine e)
    {
        m_engine = e;
        m_engine.addEventListener(this);
        m_ds = m_engine.getDocumentStructure();
        setDocument(m_engine.getDocument());
    }

    public void clear()
    {
        m_engine.removeEventListener(this);
        m_engine = null;
        m_ds = null;
        m_doc = null;
    }

    public void setDocument(Document doc)
    {
        // Setting the same document keeps the running count; a null document counts as 0.
        if(doc == m_doc)
            return;
        m_doc = doc;
        if(doc != null)
            m_count = textCount(m_doc.getDocumentElement());
        else
            m_count = 0;
    }

    public int getCount()
    {
        return m_count;
    }

    public void getTextString(Node n, StringBuffer buf)
    {
        if(n == null)
            return;
        switch(n.getNodeType())
        {
        case Node.ELEMENT_NODE:
            switch(m_ds.getContentType((Element)n))
            {
            // An element without content stands for one character, a newline for br and a space
            // otherwise, matching the 1 that textCount gives it.
            case Constants.TYPE_NONE:
                if(((Element)n).getTagName().equals("br"))
                    buf.append("\n");
                else
                    buf.append(" ");
                break;
            case Constants.TYPE_ATTRIBUTES:
                getTextString(((Element)n).getAttributeNode("text"), buf);
                break;
            default:
                Node c;
                for(c = n.getFirstChild(); c != null; c = c.getNextSibling())
                    getTextString(c, buf);
                // Paragraphs end with a newline, counted as the extra 1 in textCount.
                if (m_ds.isParagraph (n))
                    buf.append("\n");
            }
            break;
        case Node.ATTRIBUTE_NODE:
            if (m_ds.isTextAttribute ((Attr) n))
                buf.append(((Attr)n).getValue());
            break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            buf.append(((Text)n).getData());
            break;
        }
    }

    public int textCount(Node n)
    {
        int count = 0;
        if(n == null)
            return 0;
        switch(n.getNodeType())
        {
        case Node.ELEMENT_NODE:
            switch(m_ds.getContentType((Element)n))
            {
            case Constants.TYPE_NONE:
                count = 1;
                break;
            case Constants.TYPE_ATTRIBUTES:
                // Reads the element's text attribute, which counts only when the structure treats
                // it as a text attribute; a missing attribute gives null and so 0.
                count = textCount(((Element)n).getAttributeNode("text"));
                break;
            default:
                Node c;
                for(c = n.getFirstChild(); c != null; c = c.getNextSibling())
                    count += textCount(c);
                if (m_ds.isParagraph (n))
                    count++;
            }
            break;
        case Node.ATTRIBUTE_NODE:
            if (m_ds.isTextAttribute ((Attr) n))
                count = ((Attr)n).getValue().length();
            break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE: 
            count = ((Text)n).getLength();
            break;
        }

        return count;
    }

    @Override
    public void nodeNormalized(Node n)
    {
    }

    @Override
    public void nodeDeleted(Node n)
    {
        // Correct only if n still has its content when the event arrives.
        m_count -= textCount(n);
    }

    @Override
    public void nodeInserted(Node n)
    {
        m_count += textCount (n);
    }

    @Override
    public void textInserted(Node n, int off, int len)
    {
        // Adjusts by len directly, without inspecting n.
        m_count += len;
    }

    @Override
    public void textDeleted(Node n, int off, int len)
    {
        m_count -= len;
    }

    EditorEngine m_engine;
    Document m_doc;
    DocumentStructure m_ds;
    int m_count = 0;
}
