/*
 * Unchecked exception, thrown when the server has no package for an id; it keeps that id for
 * callers such as PackageVersionImpl.
 */
package de.galbevo.firstspirit.service.ppool;

public class PackageNotFoundException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;
    private final long _packageId;


    PackageNotFoundException(final long packageId, final String message) {
        super(message);
        _packageId = packageId;
    }

    public long getPackageId() {
        return _packageId;
    }
}
