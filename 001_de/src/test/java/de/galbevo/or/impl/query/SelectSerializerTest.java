package de.galbevo.or.impl.query;

import static org.junit.Assert.assertTrue;

import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.Parameter;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class SelectSerializerTest {

  @Test
  public void parameterWithoutDatatypeIsWritten() throws Exception {
    final SelectImpl select = new SelectImpl("News");
    select.add(new Parameter("p", null));
    final StringWriter out = new StringWriter();

    new SelectSerializer(new PrintWriter(out)).write(select);

    // A parameter with a null datatype must still be written, and its element closes right after
    // the parameter attribute.
    assertTrue(out.toString(), out.toString().contains("parameter=\"p\"/>"));
  }
}
