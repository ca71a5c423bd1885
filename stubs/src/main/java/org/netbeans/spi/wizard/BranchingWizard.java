// Stands in for the NetBeans wizard API (no registry serves it): the wizard a
// WizardBranchController makes; the base steps, then the steps of the wizard chosen for the last
// base step.
package org.netbeans.spi.wizard;

import java.util.Arrays;
import java.util.Map;

import javax.swing.JComponent;

class BranchingWizard extends Wizard {

    private final StepsWizard _base;
    private final WizardBranchController _controller;
    private final WizardObserver _forward = new WizardObserver() {
        public void stepsChanged(Wizard wizard) {
            fireStepsChanged();
        }

        public void navigabilityChanged(Wizard wizard) {
            fireNavigabilityChanged();
        }

        public void selectionChanged(Wizard wizard) {
            fireSelectionChanged();
        }
    };
    private Wizard _branch;
    private boolean _inBranch;
    private Map _settings;
    private JComponent _component;

    BranchingWizard(StepsWizard base, WizardBranchController controller) {
        super(base.getTitle());
        _base = base;
        _controller = controller;
        _base.addWizardObserver(_forward);
    }

    private Wizard current() {
        return _inBranch ? _branch : _base;
    }

    @Override
    public String[] getAllSteps() {
        final String[] base = _base.getAllSteps();
        final String[] rest = _branch != null ? _branch.getAllSteps() : new String[]{UNDETERMINED_STEP};
        final String[] all = Arrays.copyOf(base, base.length + rest.length);
        System.arraycopy(rest, 0, all, base.length, rest.length);
        return all;
    }

    @Override
    public String getCurrentStep() {
        return current().getCurrentStep();
    }

    @Override
    public String getNextStep() {
        if (_inBranch || !_base.isLastStep()) {
            return current().getNextStep();
        }
        setBranch(_settings == null ? null : _controller.getWizardForStep(_base.getCurrentStep(), _settings));
        return _branch != null ? _branch.getAllSteps()[0] : null;
    }

    @Override
    public String getPreviousStep() {
        if (_inBranch) {
            final String previous = _branch.getPreviousStep();
            return previous != null ? previous : _base.getCurrentStep();
        }
        return _base.getPreviousStep();
    }

    @Override
    public JComponent navigatingTo(String id, Map settings) {
        _settings = settings;
        if (id == null && _component != null) {
            return _component;
        }
        if (id == null || _base.contains(id)) {
            _inBranch = false;
            _component = _base.navigatingTo(id, settings);
            if (_base.isLastStep()) {
                // the branch is chosen anew on going on from here
                setBranch(null);
            }
        } else {
            if (_branch == null) {
                throw new IllegalArgumentException("No step " + id);
            }
            _inBranch = true;
            _component = _branch.navigatingTo(id, settings);
        }
        return _component;
    }

    private void setBranch(Wizard branch) {
        if (branch == _branch) {
            return;
        }
        if (_branch != null) {
            _branch.removeWizardObserver(_forward);
        }
        _branch = branch;
        if (_branch != null) {
            _branch.addWizardObserver(_forward);
        }
        fireStepsChanged();
    }

    @Override
    public String getStepDescription(String id) {
        if (_base.contains(id)) {
            return _base.getStepDescription(id);
        }
        return _branch != null ? _branch.getStepDescription(id) : null;
    }

    @Override
    public int getForwardNavigationMode() {
        return _inBranch ? _branch.getForwardNavigationMode() : MODE_CAN_CONTINUE;
    }

    @Override
    public Object finish(Map settings) throws WizardException {
        return current().finish(settings);
    }

    @Override
    public void cancel(Map settings) {
        current().cancel(settings);
    }
}
