/*
 * Base for MIME-type importers. A Factory builds a DataFlavor that delivers the data as a Reader,
 * tests transferables for it, and extracts that Reader. Handlers made by the factory use it to
 * turn a Transferable into the Reader that importData consumes.
 */
package jalnevia.editor.imp;

import jalnevia.Log;
import jalnevia.editor.Import;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class ImportHandler
{

    public static abstract class Factory
    {
        DataFlavor  m_defaultFlavor;
        String      m_mimeType;

        public Factory(String mimeType)
        {
            m_mimeType = mimeType;
            try {
                // If this throws, the flavor stays null, and from then on transferableSupported
                // returns false for every transferable.
                m_defaultFlavor = new DataFlavor(mimeType + "; class=java.io.Reader");
            } catch (ClassNotFoundException e) {
                Log.error("failed to initialize " + mimeType + "import");
            }
        }

        public abstract ImportHandler createHandler(Document desc);
        public String getMimeType()         { return m_mimeType; }

        public boolean transferableSupported(Transferable t)
        { 
            return (m_defaultFlavor != null)
                ? t.isDataFlavorSupported(m_defaultFlavor)
                : false;
        }

        public Reader getTransferData(Transferable t)
        {
            try {
                // Some transferables deliver a String for this flavor; it is wrapped in a
                // StringReader. Any failure is logged and yields null.
                Object obj = t.getTransferData(m_defaultFlavor);
                return (obj instanceof String) 
                    ? new StringReader((String) obj)
                    : (Reader) obj;
            } catch (Exception e) {
                Log.error("getTransferData", e);
                return null;
            }
        }
    }


    public ImportHandler(Factory f)
    {
        m_factory = f;
    }

    public abstract boolean importData(Import.Instance instance,
                                       Node to, Reader data, 
                                       ProgressHandler progress);

    public Reader getTransferReader(Transferable trans)
    {
        return m_factory.getTransferData(trans);
    }


    protected Factory  m_factory;
}
