// Stands in for the NetBeans wizard API (no registry serves it): makes the panels of a wizard's
// steps on demand; the panels write the settings map directly.
package org.netbeans.spi.wizard;

import java.util.Map;

import javax.swing.JComponent;

public abstract class WizardPanelProvider {

    private final String _title;
    private final String[] _steps;
    private final String[] _descriptions;

    protected WizardPanelProvider(String title, String singleStep, String singleDescription) {
        _title = title;
        _steps = new String[]{singleStep};
        _descriptions = new String[]{singleDescription};
    }

    /** Makes the panel of the step; called each time the step is shown. */
    protected abstract JComponent createPanel(WizardController controller, String id, Map settings);

    /** The wizard's result; the settings themselves unless overridden. */
    protected Object finish(Map settings) throws WizardException {
        return settings;
    }

    String getTitle() {
        return _title;
    }

    String[] getSteps() {
        return _steps.clone();
    }

    String[] getDescriptions() {
        return _descriptions.clone();
    }
}
