// Stands in for the NetBeans wizard API (no registry serves it): told when a wizard's steps,
// navigability or current step change.
package org.netbeans.spi.wizard;

public interface WizardObserver {

    void stepsChanged(Wizard wizard);

    void navigabilityChanged(Wizard wizard);

    void selectionChanged(Wizard wizard);
}
