/*
 * Checked exception carrying the server's current package, which lockPackage uses to overwrite the
 * outdated client-side wrapper.
 */
package de.galbevo.firstspirit.service.ppool;

public class PackageVersionMismatchException extends Exception {
    private static final long serialVersionUID = 1L;
    private final PackageImpl _package; // wrapped package to be update()d


    PackageVersionMismatchException(final PackageImpl currentPackage) {
        _package = currentPackage;
    }

    PackageImpl getCurrentPackage() {
        return _package;
    }
}
