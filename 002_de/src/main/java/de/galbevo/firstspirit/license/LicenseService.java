package de.galbevo.firstspirit.license;

import java.time.LocalDate;
import java.util.Optional;

/**
 * The LicenseService provides insight into license dependent information.
 */
public interface LicenseService {

    /**
     * Returns if the given module needs a specific license to operate and if it is a licensed one, thus we can assume that the current FirstSpirit
     * Server is correctly setup to operate with the given module.
     * @param moduleName the name of the module to check for.
     * @return if the given module is licensed to operate with this FirstSpirit Server.
     */
    boolean isModuleLicensed(final String moduleName);

    /**
     * Returns if the given feature is licensed for the current FirstSpirit Server.
     * @param feature the name of the feature that has to be checked.
     * @return if the given feature is licensed or not.
     */
    boolean isFeatureLicensed(final String feature);

    /**
     * If a license expiration date exists, this will return the date, otherwise an empty Optional.
     * @return the expiration date of the license for this FirstSpirit Server if existing.
     */
    Optional<LocalDate> getLicenseExpirationDate();

    /**
     * @return the amount of available content as a service slots for this server instance.
     */
    int getCaasSlots();
}
