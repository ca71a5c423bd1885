package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ParameterSetImplTest {

  @Test
  public void textIsEscapedAndHtmlIsKept() {
    final ParameterSetImpl parameters = new ParameterSetImpl();
    parameters.addText("text", "a <b> & c");
    parameters.addHtml("html", "<b>bold</b>");
    assertEquals("a &lt;b&gt; &amp; c", parameters.get("text").render(null));
    assertEquals("<b>bold</b>", parameters.get("html").render(null));
  }

  @Test
  public void mediumThatIsNoPictureShowsItsNameEscaped() {
    final Media file = (Media) Proxy.newProxyInstance(Media.class.getClassLoader(), new Class<?>[] {Media.class},
        (proxy, method, args) -> method.getName().equals("getType") ? (Object) 0 : "<b>Terms</b> & more");
    final ParameterSetImpl parameters = new ParameterSetImpl();
    parameters.addMedium("file", file, null);
    assertEquals("<span style=\"text-decoration: underline;\">'Terms &amp; more'</span>", parameters.get("file").render(null));
  }
}
