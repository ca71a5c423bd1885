// Stands in for the NetBeans wizard API (no registry serves it): a sequence of steps, each shown as
// a component, that fills a settings map and gives a result at finish. Made by
// WizardPage.createWizard, WizardPanelProvider.createWizard and WizardBranchController.createWizard.
package org.netbeans.spi.wizard;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

public abstract class Wizard {

    /** Stands in the list of steps for the steps not yet known (a branch not yet decided). */
    public static final String UNDETERMINED_STEP = "_#UndeterminedStep";

    /** Forward navigation modes: only Next, only Finish, both. */
    public static final int MODE_CAN_CONTINUE = 1;
    public static final int MODE_CAN_FINISH = 2;
    public static final int MODE_CAN_CONTINUE_OR_FINISH = 3;

    private final String _title;
    private final List<WizardObserver> _observers = new CopyOnWriteArrayList<>();

    Wizard(String title) {
        _title = title;
    }

    public String getTitle() {
        return _title;
    }

    public void addWizardObserver(WizardObserver observer) {
        _observers.add(observer);
    }

    public void removeWizardObserver(WizardObserver observer) {
        _observers.remove(observer);
    }

    /** The ids of all steps known now; UNDETERMINED_STEP ends it while a branch is open. */
    public abstract String[] getAllSteps();

    public abstract String getCurrentStep();

    /** The step after the current one, or null if there is none (yet). */
    public abstract String getNextStep();

    /** The step before the current one, or null on the first. */
    public abstract String getPreviousStep();

    /** Makes the step current and returns its component; a null id keeps the current step. */
    public abstract JComponent navigatingTo(String id, Map settings);

    public abstract String getStepDescription(String id);

    public String getLongDescription(String id) {
        return null;
    }

    public abstract int getForwardNavigationMode();

    public boolean isBusy() {
        return false;
    }

    /** Why the wizard cannot go on now, or null. */
    public String getProblem() {
        // Always null in this stub; in the wizard library the problem comes from the current step.
        return null;
    }

    public abstract Object finish(Map settings) throws WizardException;

    public void cancel(Map settings) {
    }

    void fireStepsChanged() {
        for (WizardObserver observer : _observers) {
            observer.stepsChanged(this);
        }
    }

    void fireNavigabilityChanged() {
        for (WizardObserver observer : _observers) {
            observer.navigabilityChanged(this);
        }
    }

    void fireSelectionChanged() {
        for (WizardObserver observer : _observers) {
            observer.selectionChanged(this);
        }
    }
}
