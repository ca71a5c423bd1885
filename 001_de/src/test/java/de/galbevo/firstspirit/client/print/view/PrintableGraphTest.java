package de.galbevo.firstspirit.client.print.view;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.jgraph.graph.DefaultGraphModel;
import org.junit.Test;

/** Printing a {@link PrintableGraph} page by page. */
public class PrintableGraphTest {

  @Test
  public void pageBeyondTheLastOfAFreshMappingDoesNotExist() throws Exception {
    final PrintableGraph graph = new PrintableGraph(new DefaultGraphModel());
    graph.setPreferredSize(new Dimension(100, 100));
    // Index 1 is the second page. A 100 by 100 graph fits on one default page, so no second page
    // exists, even before any page has been printed.
    assertEquals(Printable.NO_SUCH_PAGE, graph.print(null, new PageFormat(), 1));
  }
}
