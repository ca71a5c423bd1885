package de.galbevo.firstspirit.generate;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.UnsyncedBufferedWriter;
import de.galbevo.firstspirit.access.GenerationContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
Einfacher ContentProcessor, der die Ausgabe gepuffert im Encoding
des Generierungskontexts in den Ausgabestrom schreibt.
 */
public
class EmptyContentProcessor implements ContentProcessor
{
      // -- Attribut
      private Writer _writer;

      //--        --        Initialisieren aller Member-Attribute
      @Override
      public void init(final GenerationContext gc, final OutputStream out) throws IOException
      {
            // The writer uses the encoding of the generation context; init must run before
            // getWriter returns anything other than null.
            this._writer  = new UnsyncedBufferedWriter( new OutputStreamWriter( out, gc.getEncoding() ) );
      }

      //--        --        Liefert den eigentlichen Writer für die Seiten
      @Override
      public Writer getWriter() throws IOException
      {
            return this._writer;
      }


      //--        --        Schließt den Writer
      @Override
      public void finish() throws IOException
      {
            if ( this._writer != null )
            {
                  this._writer.close();
                  // Setting the writer to null makes repeated finish or cleanUp calls do nothing.
                  this._writer  = null;
            }
      }


      //--      --      Kein privilegierter Zugriff auf die Mediafiles nötig
      @Override
      public boolean needsPrivilegedAccessToMediafiles() {return false;}

      @Override
      public void cleanUp()
      {
            // Closes quietly, for the error path, where finish may not have run.
            IoUtil.saveClose( this._writer );
            this._writer = null;
      }

}
