// Stands in for the NetBeans wizard API (no registry serves it): the wizard of a fixed sequence of
// steps, those of some WizardPages or of a WizardPanelProvider. Next goes to the following step,
// Finish is offered on the last one.
package org.netbeans.spi.wizard;

import java.util.Arrays;
import java.util.Map;

import javax.swing.JComponent;

class StepsWizard extends Wizard implements WizardController {

    private final String[] _steps;
    private final String[] _descriptions;
    private final WizardPage[] _pages;
    private final WizardPanelProvider _provider;
    private int _current;
    private JComponent _component;

    StepsWizard(String title, WizardPage[] pages) {
        super(title);
        _pages = pages.clone();
        _provider = null;
        _steps = new String[pages.length];
        _descriptions = new String[pages.length];
        for (int i = 0; i < pages.length; i++) {
            _steps[i] = pages[i].getId();
            _descriptions[i] = pages[i].getDescription();
        }
    }

    StepsWizard(WizardPanelProvider provider) {
        super(provider.getTitle());
        _pages = null;
        _provider = provider;
        _steps = provider.getSteps();
        _descriptions = provider.getDescriptions();
    }

    boolean contains(String id) {
        return indexOf(id) >= 0;
    }

    boolean isLastStep() {
        return _current == _steps.length - 1;
    }

    private int indexOf(String id) {
        return Arrays.asList(_steps).indexOf(id);
    }

    @Override
    public String[] getAllSteps() {
        return _steps.clone();
    }

    @Override
    public String getCurrentStep() {
        return _steps[_current];
    }

    @Override
    public String getNextStep() {
        return _current + 1 < _steps.length ? _steps[_current + 1] : null;
    }

    @Override
    public String getPreviousStep() {
        return _current > 0 ? _steps[_current - 1] : null;
    }

    @Override
    public JComponent navigatingTo(String id, Map settings) {
        if (id == null && _component != null) {
            return _component;
        }
        final int index = id == null ? 0 : indexOf(id);
        if (index < 0) {
            throw new IllegalArgumentException("No step " + id + " in " + Arrays.toString(_steps));
        }
        _current = index;
        if (_pages != null) {
            final WizardPage page = _pages[index];
            page.attach(this, settings);
            page.renderingPage();
            _component = page;
        } else {
            _component = _provider.createPanel(this, id == null ? _steps[0] : id, settings);
        }
        fireSelectionChanged();
        return _component;
    }

    @Override
    public String getStepDescription(String id) {
        final int index = indexOf(id);
        return index >= 0 ? _descriptions[index] : null;
    }

    @Override
    public int getForwardNavigationMode() {
        return isLastStep() ? MODE_CAN_FINISH : MODE_CAN_CONTINUE;
    }

    @Override
    public Object finish(Map settings) throws WizardException {
        return _provider != null ? _provider.finish(settings) : settings;
    }

    void dataChanged() {
        fireNavigabilityChanged();
    }
}
