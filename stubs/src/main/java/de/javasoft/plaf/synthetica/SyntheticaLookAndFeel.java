// Stands in for the Synthetica look and feel (commercial; no registry serves it): hands on to
// Swing's Metal look and feel; setLookAndFeel installs a look and feel by class name.
package de.javasoft.plaf.synthetica;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SyntheticaLookAndFeel extends MetalLookAndFeel {

    /** Installs the look and feel of the class; fails unchecked if it cannot be installed. */
    public static void setLookAndFeel(String className) {
        try {
            UIManager.setLookAndFeel(className);
        } catch (ReflectiveOperationException | UnsupportedLookAndFeelException e) {
            throw new IllegalArgumentException("Cannot install look and feel " + className + " - " + e, e);
        }
    }

    @Override
    public String getName() {
        return "Synthetica";
    }

    @Override
    public String getID() {
        return "Synthetica";
    }

    @Override
    public String getDescription() {
        return "Synthetica look and feel on Swing's Metal";
    }
}
