package de.galbevo.firstspirit.common.gui;

import java.awt.Color;

/**
 * Common interface for UI-related resources.
 */
public interface FsUiResources {

    /**
     * Return the color associated with the specified key.
     *
     * @param key the color key
     *
     * @return the color associated with the key
     */
    Color getColor(String key);
}
