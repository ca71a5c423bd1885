/*
 * Builds a license report that maps each module name to the dependency entries its license
 * descriptor reads from the module's archive. Modules with no descriptor, no license or an empty
 * report are left out, so the map may be empty. Each archive is opened only for its own module.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleLicenseDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * License report for all modules on this server.
 */
final class LicenseReport {

    private LicenseReport() {
    }

    /**
     * An IOException while opening or reading any module archive aborts the whole report, not just
     * that module.
     */
    static Map<String, Collection<ModuleDependencyInfo>> create(final ServerModuleManager manager) throws IOException {
        final Map<String, Collection<ModuleDependencyInfo>> licenseReport = new HashMap<>();
        for (final String moduleName : manager.getModuleNames()) {
            final Collection<ModuleDependencyInfo> report = getLicensesForModule(manager, moduleName);
            if (!report.isEmpty()) {
                licenseReport.put(moduleName, report);
            }
        }
        return licenseReport;
    }

    private static Collection<ModuleDependencyInfo> getLicensesForModule(final ServerModuleManager manager, final String moduleName) throws IOException {
        final ModuleDescriptor md = manager.getModule(moduleName);
        if (md == null) {
            return Collections.emptyList();
        }
        final ModuleLicenseDescriptor ld = md.getLicense();
        if (ld == null) {
            return Collections.emptyList();
        }
        // The archive is closed as soon as getLicenseReport returns, whether or not it throws.
        try (final ZipFile file = manager.getModuleZip(moduleName)) {
            return ld.getLicenseReport(file);
        }
    }
}
