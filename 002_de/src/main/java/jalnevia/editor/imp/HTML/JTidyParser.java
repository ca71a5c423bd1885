/*
 * Adapts the optional JTidy library to the DocumentParser interface through reflection, so the
 * program runs without it. The Tidy class and its parseDOM(InputStream, OutputStream) method are
 * resolved once when the class loads. createParser then yields an instance only if both were
 * found, and parse feeds the input through QuotingStream.
 */
package jalnevia.editor.imp.HTML;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;

import jalnevia.Log;
import jalnevia.editor.imp.DocumentParser;
import jalnevia.editor.imp.ProgressHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Document;

class JTidyParser implements DocumentParser
{
   private static final String TIDY_CLASS_NAME = "org.w3c.tidy.Tidy";

   private static Class<?> TIDY_CLASS;
   private static Method PARSE_METHOD;

   /**
    * Any failure here leaves TIDY_CLASS null, which makes createParser return null instead of
    * throwing.
    */
   static
   {
      try
      {
         Class<?> tidy = FactoryRegistry.getFactory(GenericClassFactory.class).loadClass(TIDY_CLASS_NAME, JTidyParser.class.getClassLoader());
         Class<?>[] parseTypes = new Class[]
         {InputStream.class, OutputStream.class};
         PARSE_METHOD = tidy.getDeclaredMethod("parseDOM", parseTypes);
         Class<?>[] encodingTypes = new Class[]
         {String.class};
         try
         {
            tidy.getDeclaredMethod("setInputEncoding", encodingTypes);
         }
         catch (Exception e)
         {
         }
         TIDY_CLASS = tidy;
      }
      catch (Exception e)
      {
         Log.error("no JTidy class found");
      }
   }

   private JTidyParser(Object parser) throws Exception
   {
      m_instance = parser;
   }

   static DocumentParser createParser()
   {
      if (TIDY_CLASS != null && PARSE_METHOD != null)
      {
         try
         {
            return new JTidyParser(TIDY_CLASS.newInstance());
         }
         catch (Exception e)
         {
            Log.error("failed to create JTidy parser instance");
         }
      }
      return null;
   }

   /**
    * QuotingStream turns the Reader into an ASCII byte stream, with non-ASCII characters written
    * as numeric references, so Tidy needs no encoding setting; err is passed as parseDOM's second
    * argument. On an access or invocation failure the error is logged and null is returned. The
    * Reader is closed after the call either way.
    */
   public Document parse(Reader data, ProgressHandler progress, OutputStream err)
   {
      Document doc = null;
      try
      {
         Object[] params = new Object[]
         {(InputStream) new QuotingStream(data, progress), err};
         doc = (Document)PARSE_METHOD.invoke(m_instance, params);
      }
      catch (IllegalAccessException | InvocationTargetException e)
      {
         Log.error(e.getMessage());

      }
      try
      {
         data.close();
      }
      catch (IOException e)
      {
      }
      return doc;
   }

   private final Object m_instance;
}
