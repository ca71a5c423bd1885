package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParameterSetImplTest {

  @Test
  public void textIsEscapedAndHtmlIsKept() {
    final ParameterSetImpl parameters = new ParameterSetImpl();
    parameters.addText("text", "a <b> & c");
    parameters.addHtml("html", "<b>bold</b>");
    // Text escapes <, > and &, while HTML is rendered unchanged.
    assertEquals("a &lt;b&gt; &amp; c", parameters.get("text").render(null));
    assertEquals("<b>bold</b>", parameters.get("html").render(null));
  }
}
