package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.util.Locale;

/**
 * Accepts the servers of the same licensee: same license user or same license id.
 */
public class InfoServiceFilter implements Filter<ServerInformation> {
    private static final long serialVersionUID = 1L;

    private final String _licenseUser;
    private final String _licenseId;

    public InfoServiceFilter(final String licenseUser, final String licenseId) {
        _licenseUser = licenseUser;
        _licenseId = licenseId;
    }

    @Override
    public boolean accept(final ServerInformation server) {
        return accept(_licenseUser, _licenseId, server);
    }

    /**
     * A null server never matches. A non-empty license id that matches exactly is enough.
     * Otherwise the users are compared trimmed and lower-cased in the English locale, so " Acme "
     * matches "acme". Null or empty values given here never match on their own.
     */
    public static boolean accept(final String licenseUser, final String licenseId, final ServerInformation server) {
        if (server == null) {
            return false;
        }
        if (licenseId != null && !licenseId.isEmpty() && licenseId.equals(server.getLicenseId())) {
            return true;
        }
        return licenseUser != null && !licenseUser.isEmpty() && server.getUser() != null
               && licenseUser.trim().toLowerCase(Locale.ENGLISH).equals(server.getUser().trim().toLowerCase(Locale.ENGLISH));
    }
}
