// Stands in for the NetBeans wizard API (no registry serves it): handed to the panels that a
// WizardPanelProvider creates; the wizard it belongs to.
package org.netbeans.spi.wizard;

public interface WizardController {
}
