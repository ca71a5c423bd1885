/*
 * Supplies the Swing JComponent through which an implementer is displayed.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import javax.swing.JComponent;

public interface SwingComponentProvider {

  JComponent getComponent();
}
