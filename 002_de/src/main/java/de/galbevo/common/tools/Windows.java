package de.galbevo.common.tools;

import de.galbevo.common.gui.GuiUtil;

import java.awt.Window;

/**
 * Diese Klasse stellt statische Methoden zur Arbeit mit {@link Window}-Objekten bereit.
 * 
 */ 
public final class Windows {
    private Windows() {
    }

    /**
     * Zentriert ein {@link Window}, dabei werden alle verfügbaren Monitore beachtet.
     * 
     * Besitzt ein {@link Window} kein übergeordnetes Element (Parent), wird das Fenster auf dem 
     * Bildschirm zentriert, auf dem sich das meiste des Fensters befindet (standardmäßig der Bildschirm
     * des primären Monitors). Anderenfalls wird das Fenster innerhalb der des übergeordneten Elements
     * zentriert.
     * 
     * @param window {@link Window} welches zentriert werden soll.
     */
    public static void centerWindow(final Window window) {
        // The null second argument leaves the choice of reference to GuiUtil, as the javadoc
        // describes.
        GuiUtil.centerWindow(window, null);
    }
}
