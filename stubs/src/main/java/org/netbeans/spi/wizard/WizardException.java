// Stands in for the NetBeans wizard API (no registry serves it): thrown when a wizard cannot finish.
package org.netbeans.spi.wizard;

public class WizardException extends Exception {

    public WizardException(String message) {
        super(message);
    }

    public WizardException(String message, Throwable cause) {
        super(message, cause);
    }
}
