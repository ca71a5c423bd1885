package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect marking picture applications that provide an enhanced editor.
 */
public interface EnhancedEditor {
    /**
     * Marker aspect with no methods; its presence alone signals an enhanced editor.
     */
    AspectType<EnhancedEditor> TYPE = new AspectType<EnhancedEditor>() {
    };
}
