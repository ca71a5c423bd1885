/*
 * Divider component placed above tab content, restyled from a tab configuration.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import javax.swing.JComponent;

public interface TabDividerView {

    JComponent getComponent();

    void adjustStyle(TabConfiguration configuration);

}
