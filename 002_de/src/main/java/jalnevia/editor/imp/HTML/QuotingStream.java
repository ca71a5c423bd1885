/*
 * Presents a character Reader as an ASCII-only InputStream for byte-oriented HTML parsers. ASCII
 * characters pass through unchanged. Every other character or surrogate pair becomes a decimal
 * numeric character reference, handed out one byte per read from a small reversed buffer. An
 * optional ProgressHandler receives the character count now and then and can end the stream early.
 */
package jalnevia.editor.imp.HTML;

import jalnevia.editor.imp.ProgressHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;

public class QuotingStream extends InputStream
{
   public QuotingStream(Reader src, ProgressHandler p)
   {
      m_source = src;
      m_quoted = new char[16];
      m_qidx = 0;
      m_count = 0;
      m_progress = p;
      m_eof = false;
   }

   public QuotingStream(String src, ProgressHandler p)
   {
      this(new StringReader(src), p);
   }

   public QuotingStream(InputStream src, Charset cs, ProgressHandler p)
   {
      this(new InputStreamReader(src, cs), p);
   }

   public int read() throws IOException
   {
      int c;
      if (m_eof)
         return -1;
      // m_qidx counts the reference characters still to be emitted; a new source character is read
      // only when it is zero.
      if (m_qidx == 0)
      {
         do
         {
            // The counter advances only when a handler is set, and the check fires once every 1024
            // characters: at 1023 it becomes 1024 and progress is called with 1024. A false answer
            // makes this and all later reads return end of stream.
            if (m_progress != null && (m_count++ & 0x3ff) == 0x3ff)
            {
               if (!m_progress.progress(ProgressHandler.STAGE_PARSE, m_count))
               {
                  m_eof = true;
                  return -1;
               }
            }
            // A character read ahead while testing for a low surrogate is used here before
            // anything new is read from the source.
            if (m_next != -1)
            {
               c = m_next;
               m_next = -1;
            }
            else if ((c = m_source.read()) == -1)
               return -1;
            // ignore zero characters
            if (c == 0)
               continue;
            if (c <= 127)
               return c;
            // a surrogate pair becomes one reference to its code point
            if (Character.isHighSurrogate((char) c))
            {
               int d = m_source.read();
               // An unpaired high surrogate is quoted on its own, and the character after it is
               // kept for the next pass.
               if (d != -1 && Character.isLowSurrogate((char) d))
                  c = Character.toCodePoint((char) c, (char) d);
               else
                  m_next = d;
            }
            // non-ASCII characters become numeric character references,
            // stored back to front in m_quoted
            String s = Integer.toString(c);
            // E.g. 233 gives "233", m_qidx 6, buffer ";332#&"; reading backwards yields "&#233;".
            m_qidx = s.length() + 3;
            // Sixteen slots are enough, since the largest code point, 1114111, needs seven digits
            // plus three marker characters.
            int i = m_qidx;
            int j = 0;
            m_quoted[--i] = '&';
            m_quoted[--i] = '#';
            while (--i > 0)
               m_quoted[i] = s.charAt(j++);
            m_quoted[0] = ';';
            break;
         } while (true);
      }
      c = m_quoted[--m_qidx];
      return c;
   }

   Reader m_source;
   char m_quoted[];
   int m_qidx;
   int m_count;
   ProgressHandler m_progress;
   boolean m_eof;
   int m_next = -1;
}
