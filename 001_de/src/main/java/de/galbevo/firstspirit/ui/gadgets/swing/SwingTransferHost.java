package de.galbevo.firstspirit.ui.gadgets.swing;

import javax.swing.JComponent;

/**
 * Transfer host providing necessary infrastructure for gadgets.
 */
public interface SwingTransferHost {

    /**
     * Reports whether the host is currently locked.
     */
    boolean isLocked();

    /**
     * Returns the component providing transfer infrastructure and responsible for the transfer visualization.
     * @return the hosting component
     */
    JComponent getComponent();
}
