/*
 * Imports plain text into a DOM node, one element per line, and supplies the "text/plain" import
 * handler factory. importData checks that the target node belongs to the engine's document. It
 * then chooses the per-line element tag and lets doImport build the nodes. When the tag is "br" or
 * cannot hold content, text goes next to the line element in the target node; otherwise each
 * line's text goes inside its own element.
 */
package jalnevia.editor.imp.text;

import jalnevia.Log;
import jalnevia.editor.EditorEngine;
import jalnevia.editor.Import;
import jalnevia.editor.imp.ImportHandler;
import jalnevia.editor.imp.ProgressHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TextImportHandler extends ImportHandler {

  public TextImportHandler(Factory factory,boolean createParagraphs) {
    super(factory);
    m_createParagraphs = createParagraphs;
  }

  /**
   * Reads one character at a time. A newline creates a ptag element and then appends the buffered
   * text, so "ab\ncd" with moveInside gives two elements holding "ab" and "cd". Without moveInside
   * it gives br, "ab", br, "cd" in the target. Text with no newline at all goes straight into the
   * target as one text node. An empty line still creates an element and an empty text node.
   */
  public boolean doImport(String ptag,Node to,Reader data,boolean moveInside,ProgressHandler progress) throws IOException {
    Document doc = to.getOwnerDocument();
    StringBuffer buf = new StringBuffer();
    
    int pcount = 0;
    int count = 0;

    Node tn = to;
    
    int ch;
    do {
      switch(ch=data.read()) {
      case -1 :
	if(buf.length()==0) return true;
	// remaining text is flushed like a line end
      case '\n' :
	// At end of input a new element is made only if earlier lines already made one.
	if(ch != -1||pcount>0) {
	  Node n = doc.createElement(ptag);
	  to.appendChild(n);
	  if(moveInside) tn = n;
	  pcount++;
	}
	tn.appendChild(doc.createTextNode(buf.toString()));
	buf.setLength(0);
	break;
      default :
	buf.append((char)ch);
      }
      // Reports progress on every 1024th read; count is 1024 on the first report. A false answer
      // stops the import, and the nodes built so far stay in the document.
      if(progress!=null&&((count++)&1023)==1023) {
	if(!progress.progress("parse",count)) return false;
      }
    } while(ch!=-1);

    return true;
  }

  public boolean importData(Import.Instance imp,Node to,
			    Reader data,ProgressHandler p) {
    EditorEngine engine = imp.getEngine();
    // Nodes from another document are refused.
    if(to.getOwnerDocument()!=engine.getDocument())
      return false;

    String ptag;
    if(m_createParagraphs)
      ptag = engine.getDocumentStructure().getDefaultParagraph();
    else
      ptag = "br";

    // Decides whether each line's text is placed inside its tag element or beside it.
    boolean moveInside
      = engine.getDocumentStructure().hasContent(ptag);

    try {
      return doImport(ptag,to,data,moveInside,p);
    } catch(IOException ex) {
      Log.error("import Text",ex);
      return false;
    }
  }

  /**
   * Always creates handlers that make paragraphs, not br line breaks.
   */
  public static ImportHandler.Factory FACTORY = new ImportHandler.Factory("text/plain") {
      public ImportHandler createHandler(Document desc) {
	return new TextImportHandler(this,true);
      }

      // Also accepts transfers that only offer a Java string.
      public boolean transferableSupported(Transferable t) {
	return (super.transferableSupported(t) ||
		t.isDataFlavorSupported(DataFlavor.stringFlavor));
      }

      public Reader getTransferData(Transferable t) {
	try {
	  // The string flavor is tried first. If reading it throws either exception, the superclass
	  // reader is used instead.
	  if(t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
	    Object o = t.getTransferData(DataFlavor.stringFlavor);
	    return o instanceof StringReader
	      ? (StringReader)o
	      : new StringReader((String)o);
	  }
	} catch (IOException ex) {
	} catch (UnsupportedFlavorException fex) {
	}
	return super.getTransferData(t);
      }
    };

  boolean m_createParagraphs = true;

}
