package de.galbevo.firstspirit.client.ui.register;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Inserting a card shares the weight among the open cards and the new one; closed cards keep none. */
public class JRegisterTest {

  @Test
  public void insertLeavesAClosedCardWithoutWeight() throws Exception {
    final AtomicReference<Float> weight = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      final JRegister register = new JRegister();
      final RegisterCardContext first = register.add(card("first"));
      register.add(card("second"));
      first.close();
      register.insert(card("third"), -1);
      weight.set(register.getWeight((RegisterCardComponent) register.getComponent(0)));
    });
    assertEquals(0f, weight.get(), 0f);
  }

  private static RegisterCardConfiguration card(final String text) {
    return new RegisterCardConfiguration() {
      @Override public JComponent getCardHeaderComponent() {
        return null;
      }

      @Override public Icon getIcon(boolean selected) {
        return null;
      }

      @Override public String getText() {
        return text;
      }

      @Override public JComponent getComponent() {
        return new JPanel();
      }
    };
  }
}
