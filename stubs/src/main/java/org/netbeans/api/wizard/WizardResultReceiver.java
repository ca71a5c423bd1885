// Stands in for the NetBeans wizard API (no registry serves it): gets the outcome of a wizard shown
// in a container.
package org.netbeans.api.wizard;

import java.util.Map;

public interface WizardResultReceiver {

    /** The wizard finished with this result. */
    void finished(Object result);

    /** The wizard was cancelled; the settings as they were then. */
    void cancelled(Map settings);
}
