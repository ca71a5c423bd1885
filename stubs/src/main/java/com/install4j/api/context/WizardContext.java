// Stands in for the installer runtime (no registry serves it): the wizard around the screens,
// provided by the installer host.
package com.install4j.api.context;

public interface WizardContext {
    void setControlButtonVisible(ControlButtonType buttonType, boolean visible);
}
