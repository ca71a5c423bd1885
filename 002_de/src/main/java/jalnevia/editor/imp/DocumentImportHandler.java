/*
 * Parses the input into a DOM document with the factory's parser, then walks that document with a
 * chain of ImportState cursors. The walk starts from a root MappingHandler built from the
 * description element. createElementHandler picks the handler class from each description's
 * "handler" attribute. MappingHandlers register themselves by id here so that later descriptions
 * can name them with "inherit".
 */
package jalnevia.editor.imp;

import jalnevia.editor.Import;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentImportHandler
    extends ImportHandler
{
    public static abstract class DocumentImportFactory
        extends Factory
    {
        /**
         * Created on the first getParser call and then reused by every handler made from this
         * factory.
         */
        protected DocumentParser m_parser = null;

        public DocumentImportFactory(String mimeType)
        {
            super(mimeType);
        }

        protected abstract DocumentParser createParser();

        public DocumentParser getParser()
        {
            if (m_parser == null)
                m_parser = createParser();
            return m_parser;
        }
    }


    public DocumentImportHandler(DocumentImportFactory f, Element desc)
    {
        super(f);
        
        m_rootHandler = createRootMapping(desc);
    }

    protected Document parseData(Reader data, ProgressHandler progress)
    {
        // parser error output is discarded
        OutputStream os = new OutputStream() {
                public void write(int b) throws IOException {}
            };
        
        return ((DocumentImportFactory)m_factory)
            .getParser().parse(data, progress, os);
    }


    public final boolean importData(Import.Instance instance, Node to, 
                                    Reader data, ProgressHandler progress)
    {
        Document doc;
        ImportState s;
        int c = 0;

        // A progress callback that returns false aborts the import, and importData then returns
        // false.
        if (progress != null && !progress.progress("parse", 0))
            return false;

        // A null document, such as the one DocumentParser.STUB always returns, ends the import as
        // a failure before anything is written.
        if ((doc = parseData(data, progress)) == null) 
            return false;
            
        if (progress != null && !progress.progress("import", 0))
            return false;

        // The root state has no parent, and it starts on the document element itself, so the root
        // mapping's element map decides how that element is handled.
        s = new ImportState(to, doc.getDocumentElement(), m_rootHandler, 
                            instance);
        // next() returns the state to continue with; the root state's leave() returns null once
        // everything is consumed, which ends the loop.
        while (s != null) {
            s = s.next();

            // The test uses c before the increment, so progress is reported each 128 steps: when c
            // was 127 it becomes 128 and progress("import", 128) is called, then again at 256.
            if (((c++) & 127) == 127
                && progress != null 
                && !progress.progress("import", c))
            {
                return false;
            }
        }

        return true;
    }

    protected MappingHandler createRootMapping(Element map)
    {
        return new MappingHandler(this, null, map);
    }

    protected TextHandler createTextHandler(Element desc, TextHandler prev)
    {
        return new TextHandler(desc, prev);
    }


    protected ElementHandler createElementHandler(MappingHandler parent, 
                                                  Element desc)
    {
        String value;

        value = desc.getAttribute("handler");

        // Null or empty "handler" and any unknown value, including "strip", produce a
        // MappingHandler, which reads "strip" itself.
        if (value == null || value.length() <= 0) {
            return new MappingHandler(this, parent, desc);                

        } else if (value.equalsIgnoreCase("skip")) {
            return ElementHandler.SKIP;

        } else if (value.equalsIgnoreCase("default")) {
            // Returning null leaves this tag unmapped in the new map, so lookups continue into
            // parent maps and then "*".
            return null;

        } else if (value.equalsIgnoreCase("media")) {
            return new MediaHandler(this, parent, desc);

        } else if (value.equalsIgnoreCase("object")) {
            return new ObjectHandler(this, parent, desc);

        } else if (value.equalsIgnoreCase("find")) {
            return new FindHandler(this, desc);

        } else {
            return new MappingHandler(this, parent, desc);
        }
    }

    protected AttributeHandler createAttributeHandler(ElementHandler parent, 
                                                      Element desc)
    {
        return new MappingAttributeHandler(desc);
    }

    protected ElementMap createElementMap(ElementMap parent, Element desc)
    {
        return new ElementMap(parent, desc);
    }

    protected AttributeMap creatAttributeMap(AttributeMap parent, Element map)
    {
        return new AttributeMap(this, parent, map);
    }



    public MappingHandler getMapping(String id)
    {
        return (MappingHandler) m_idMap.get(id);
    }

    public void setMapping(String id, MappingHandler h)
    {
        m_idMap.put(id, h);
    }


    /**
     * Filled while mappings are constructed in document order, so an "inherit" id resolves only if
     * its mapping was built earlier.
     */
    protected Map  m_idMap = new HashMap();

    protected MappingHandler   m_rootHandler;
}
