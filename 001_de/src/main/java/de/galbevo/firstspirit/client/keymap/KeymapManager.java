package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.gui.KeymapAccessor;

/**
 * Provides access to the active {@link Keymap keymap}.
 */
public interface KeymapManager extends KeymapAccessor {

    /**
     * The keymap currently in use.
     */
    Keymap getKeymap();
}
