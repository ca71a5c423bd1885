/*
 * Carries a DOM element, plus a plain-text form of it, through AWT data transfer. Two flavors are
 * offered: the fragment flavor, served as a UTF-8 XML byte stream, and the string flavor. A
 * private clone of the fragment flavor is recognised by identity in getTransferData and returns
 * the element itself, with no serialization. getDocumentFragment always asks for that clone. When
 * the data comes back as a stream it parses it, and it finally imports the element into the
 * destination document.
 */
package jalnevia;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DOMTransferable implements Transferable, ClipboardOwner {

	Element m_fragment;
	String m_fragmentString;
	/**
	 * The clone equals fragmentFlavor under equals but is a different object, so the == test in
	 * getTransferData can tell local requests apart.
	 */
	private static DataFlavor localFragmentFlavor;
	public static DataFlavor fragmentFlavor = new DataFlavor(
		"application/x-document-fragment",
		"DOM DocumentFragment");
	public static DOMParser parser = new DOMParser();
	public static DOMGenerator generator = new DOMGenerator();

	// static initializers
	static {
		try {
			// If cloning fails, localFragmentFlavor stays null.
			localFragmentFlavor = (DataFlavor)fragmentFlavor.clone();
		} catch(CloneNotSupportedException e) {
			Log.error("failed to create fragment flavor", e);
		}
	}

	public DOMTransferable(Element fragment, String fragmentString) {
		m_fragment = fragment;
		m_fragmentString = fragmentString;
	}
		
	/**
	 * handles both local transferable and the normal case of fetching the structured
	 * text string flavor and parsing from this stream
	 */
	public static Node getDocumentFragment(Document dest, Transferable trans) {
		Object data;
		try {
			// Any failure, including an unsupported flavor, is logged and yields null.
			data = trans.getTransferData(localFragmentFlavor);
		} catch(Exception e) {
			Log.error("Fragment import failed", e);
			return null;
		}
		Element fragment = null;
		// An Element arrives straight from a DOMTransferable; anything else is treated as an
		// InputStream of XML whose root element is the fragment.
		if (data instanceof Element) {
			fragment = (Element)data;
		} else {
			try {
				InputStream is = (InputStream)data;
				Document doc = parser.parse(new InputSource(is));
				fragment = doc.getDocumentElement();
			} catch(IOException e) {
				Log.error("Fragment import failed", e);
				return null;
			} catch(Exception e) {
				Log.error("Fragment import failed", e);
				return null;
			}
		}
        // A fragment owned by another document is deep-copied into dest. The result is not
        // inserted anywhere; the caller must append it.
        if (fragment != null && fragment.getOwnerDocument() != dest) {
            return dest.importNode(fragment, true);
        }
        return fragment;
	}
	
	/*
	 * @see Transferable#getTransferDataFlavors()
	 */
	public static final DataFlavor[] flavors = new DataFlavor[] {
		fragmentFlavor,
		DataFlavor.stringFlavor
	};
	
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}
	
	/*
	 * @see Transferable#isDataFlavorSupported()
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Matching uses equals, so the local clone also counts as supported.
		for(int i = 0; i < flavors.length; i++) {
			if (flavor.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * @see Transferable#getTransferData()
	 */
	public Object  getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		// is this a local flavor: return the DOM directly
		if (flavor == localFragmentFlavor) {
			return m_fragment;
		}
		else if (flavor.equals(fragmentFlavor)) {
			// otherwise we build an XMLStream from the DOM
			if (m_fragment == null) {
				// A transferable built without an element cannot serve the fragment flavor.
				throw new UnsupportedFlavorException(flavor);
			}

			// A fresh document holds a deep copy as its root, so the serialized XML parses back to
			// this element as the document element.
			Document doc = parser.createDocument();

			doc.appendChild(doc.importNode(m_fragment, true));
			// convert from DOM to Stream
			ByteArrayOutputStream bytes = 
				new ByteArrayOutputStream();
			// The writer encodes UTF-8, which matches the encoding the generator declares.
			generator.generateXML(doc, new OutputStreamWriter(bytes, "UTF-8"));
			return new ByteArrayInputStream(bytes.toByteArray());
		} else if (flavor.equals(DataFlavor.stringFlavor)) {
			// Returns the string passed to the constructor, which may be null.
			return m_fragmentString;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
