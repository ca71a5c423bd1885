// Stands in for the NetBeans wizard API (no registry serves it): shows a wizard. The displayer
// used is the class named by the system property "WizardDisplayer.default".
package org.netbeans.api.wizard;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.Action;

import org.netbeans.spi.wizard.Wizard;

public abstract class WizardDisplayer {

    private static final String DEFAULT_PROPERTY = "WizardDisplayer.default";

    protected WizardDisplayer() {
    }

    /** Shows the wizard modally and returns its result, or null if it was cancelled. */
    public static Object showWizard(Wizard wizard) {
        return getDefault().show(wizard, null, null, null);
    }

    private static WizardDisplayer getDefault() {
        final String name = System.getProperty(DEFAULT_PROPERTY);
        if (name == null) {
            // Unset, this stub throws; the wizard library falls back to its own displayer.
            throw new IllegalStateException("No wizard displayer set in system property " + DEFAULT_PROPERTY);
        }
        try {
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return (WizardDisplayer) Class.forName(name, true, loader != null ? loader : WizardDisplayer.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create wizard displayer " + name + " - " + e, e);
        }
    }

    protected abstract Object show(Wizard wizard, Rectangle bounds, Action help, Map initialProperties);

    protected abstract void install(Container container, Object layoutConstraint, Wizard wizard,
                                    Action helpAction, Map initialProperties, WizardResultReceiver receiver);
}
