package jalnevia.editor.imp.HTML;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

public class QuotingStreamTest {

   @Test
   public void aCharacterOutsideTheBasicPlaneBecomesOneReference() throws Exception {
      final InputStream in = new QuotingStream("a\uD83D\uDE00b", null);
      final StringBuilder quoted = new StringBuilder();
      int c;
      while ((c = in.read()) != -1)
         quoted.append((char) c);
      // The surrogate pair for U+1F600 must become the single reference &#128512;, not one
      // reference per surrogate.
      assertEquals("a&#128512;b", quoted.toString());
   }
}
