package de.galbevo.firstspirit.client.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** A stripped label shortens only what it paints; its preferred size stays that of the whole text. */
public class StrippedLabelTest {

  @Test
  public void preferredSizeStaysThatOfTheWholeTextAfterALayoutPass() throws Exception {
    final String text = "Media store / pictures / holidays";
    final AtomicReference<Integer> needed = new AtomicReference<>();
    final AtomicReference<Dimension> preferred = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      final StrippedLabel label = new StrippedLabel(text);
      needed.set(label.getFontMetrics(label.getFont()).stringWidth(text));
      // the first pass lays the label out while it has no visible width yet
      label.getPreferredSize();
      preferred.set(label.getPreferredSize());
    });
    assertTrue(preferred.get() + " for " + needed.get(), preferred.get().width >= needed.get());
  }
}
