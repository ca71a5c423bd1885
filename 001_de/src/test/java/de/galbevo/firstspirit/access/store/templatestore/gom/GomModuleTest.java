package de.galbevo.firstspirit.access.store.templatestore.gom;

import static org.junit.Assert.assertSame;

import de.galbevo.firstspirit.common.text.Designator;

import org.junit.Test;

/** A form element added under a taken name replaces the old one and stays findable. */
public class GomModuleTest {

  @Test
  public void addedElementReplacesSameNamedOne() {
    final GomModule module = GomModule.with(null, text("title"));
    final GomText replacement = text("title");
    // Adding under the taken name "title" replaces the first element; the lookup must return the
    // new instance, not the old one.
    module.add(replacement);

    assertSame(replacement, module.findEditor("title"));
  }

  private static GomText text(final String name) {
    final GomText text = new GomText();
    text.setName(Designator.valueOf(name));
    return text;
  }
}
