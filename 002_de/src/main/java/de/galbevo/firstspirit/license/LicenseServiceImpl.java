/*
 * Answers license questions by fetching the matching manager from the provider on every call and
 * passing the question straight to it. Only the expiration date is changed along the way: a Date
 * becomes a LocalDate, and a missing date becomes an empty Optional.
 */
package de.galbevo.firstspirit.license;

import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;

/**
 * Default implementation to obtain information about the FirstSpirit Server's license settings.
 */
public class LicenseServiceImpl implements LicenseService {

    private final ManagerProvider _managerProvider;

    public LicenseServiceImpl(final ManagerProvider managerProvider) {
        _managerProvider = managerProvider;
    }

    @Override
    public boolean isModuleLicensed(final String moduleName) {
        // The manager is looked up on each call, not kept in a field, so every query uses whatever
        // the provider returns at that moment.
        final ModuleManager moduleManager = _managerProvider.getManager(ModuleManager.class);
        return moduleManager.isModuleLicensed(moduleName);
    }

    @Override
    public boolean isFeatureLicensed(final String featureCode) {
        final LicenseManager licenseManager = _managerProvider.getManager(LicenseManager.class);
        return licenseManager.isFeatureLicensed(featureCode);
    }

    @Override
    public Optional<LocalDate> getLicenseExpirationDate() {
        final ServerManager serverManager = _managerProvider.getManager(ServerManager.class);
        final Date legacyExpirationDate = serverManager.getLicenseExpirationDate();
        final LocalDate expirationDate = toLocalDate(legacyExpirationDate);
        // toLocalDate returns null for a missing date, and ofNullable turns that null into
        // Optional.empty().
        return Optional.ofNullable(expirationDate);
    }

    @Override
    public int getCaasSlots() {
        final LicenseManager licenseManager = _managerProvider.getManager(LicenseManager.class);
        return licenseManager.getCaasSlots();
    }

    /**
     * Uses the JVM's default time zone, so the calendar day depends on where the server runs. For
     * example, 23:30 UTC on one day is the next day in a zone at UTC+2. A null input gives null.
     */
    LocalDate toLocalDate(final Date legacyExpirationDate) {
        return legacyExpirationDate != null
            ? Instant.ofEpochMilli(legacyExpirationDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate()
            : null;
    }
}
