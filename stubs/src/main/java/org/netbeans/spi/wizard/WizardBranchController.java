// Stands in for the NetBeans wizard API (no registry serves it): a wizard whose fixed first steps
// are followed by another wizard, chosen from the settings when the user goes on from the last of
// those steps (getWizardForStep). Until chosen, the steps after them are undetermined.
package org.netbeans.spi.wizard;

import java.util.Map;

public abstract class WizardBranchController {

    private final StepsWizard _base;

    protected WizardBranchController(WizardPanelProvider base) {
        _base = new StepsWizard(base);
    }

    protected WizardBranchController(WizardPage onlyPage) {
        this(new WizardPage[]{onlyPage});
    }

    protected WizardBranchController(WizardPage[] basePages) {
        _base = new StepsWizard(null, basePages);
    }

    /** The wizard that follows the step with these settings, or null if none can be chosen yet. */
    protected abstract Wizard getWizardForStep(String step, Map settings);

    public final Wizard createWizard() {
        return new BranchingWizard(_base, this);
    }
}
