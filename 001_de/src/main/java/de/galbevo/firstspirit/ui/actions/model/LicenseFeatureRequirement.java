/*
 * Requirement that is met only when the context supplies a ServicesBroker whose LicenseService
 * reports the configured feature as licensed.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.ui.actions.ActionContext;

/**
 * <code>Requirement</code> implementation which checks if a specific license feature
 * is licensed.
 */
class LicenseFeatureRequirement implements Requirement {

    private final String _licenseFeature;

    LicenseFeatureRequirement(String licenseFeature) {
        _licenseFeature = licenseFeature;
    }

    @Override
    public boolean isMet(ActionContext context) {
        ServicesBroker servicesBroker = context.requestSpecialist(ServicesBroker.TYPE);
        // A context without a broker makes the requirement false instead of throwing.
        return servicesBroker != null && servicesBroker.getService(LicenseService.class).isFeatureLicensed(_licenseFeature);
    }

}
