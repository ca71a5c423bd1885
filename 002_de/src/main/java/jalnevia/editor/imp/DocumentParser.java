/*
 * Turns a character stream into a DOM document, reporting progress and writing diagnostics to the
 * given stream; STUB returns null for every input.
 */
package jalnevia.editor.imp;

import java.io.OutputStream;
import java.io.Reader;

import org.w3c.dom.Document;

public interface DocumentParser
{
    DocumentParser STUB = new DocumentParser() {
            public Document parse(Reader data, ProgressHandler progress, 
                                  OutputStream err)
            { return null; }

        };

    Document parse(Reader data, ProgressHandler progress, OutputStream err);

}
