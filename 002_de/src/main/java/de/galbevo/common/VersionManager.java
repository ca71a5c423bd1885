package de.galbevo.common;

import de.galbevo.common.crypto.Base64;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Properties;

/**
 * The {@code VersionManager} knows about the current version of software.
 * <p/>
 * Regarding the current versioning scheme
 * version consists of (major, minor, build, revision tuple) with the format
 * 'major.minor_branch.build.revision'.
 * <ul>
 * <li> the major version is represented by the constant VERSION_MAJOR.
 * <li> the minor number is represented by the constant VERSION_MINOR.
 * <li> the branch tag is specified by the constant VERSION_BRANCH.
 * <li> the build number is represented by the constant VERSION_BUILD.
 * <li> the revision number identifies the build in the source code
 * repository.
 * </ul>
 */
@SuppressWarnings("PublicField")
public class VersionManager {

    /**
     * The major version number.
     */
    @SuppressWarnings({"UtilityClass", "NonConstantFieldWithUpperCaseName", "MagicNumber"})
    private static final int VERSION_MAJOR = 5;

    /**
     * The minor version number.
     */
    @SuppressWarnings({"UtilityClass", "NonConstantFieldWithUpperCaseName", "MagicNumber"})
    private static final int VERSION_MINOR = 2;

    /**
     * The (optional) version branch.
     */
    @SuppressWarnings({"UtilityClass", "NonConstantFieldWithUpperCaseName"})
    private static final String VERSION_BRANCH = "";

    /**
     * The build number.
     */
    @SuppressWarnings({"UtilityClass", "NonConstantFieldWithUpperCaseName", "MagicNumber"})
    private static final int VERSION_BUILD = 210210;

    /**
     * The source code revision.
     */
    private static final String REVISION;

    private static final String BRANCH_INFO;
    private static final String VERSION_MINOR_WITH_BRANCH;
    private static final String VERSION_MAJOR_MINOR_BUILD;
    private static final String VERSION_MAJOR_MINOR_BUILD_REVISION;
    private static final String FULL_VERSION;

    private static char[] DEFAULT_APPLICATION_PASSWORD = new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D',
            'E', 'R'};

    private static final Properties GIT_PROPERTIES = new Properties();

    public static final String VERSION_INFO_PREFIX = "FSVersion=";
    static final String TS_BRANCH_PREFIX = "ts/";
    static final String GIT_BRANCH = "Git-Branch";
    static final String GIT_COMMIT = "Git-Commit";
    static final String GIT_COMMIT_DATE = "Git-CommitDate";
    private static final String DEV_VERSION_BRANCH = "";

    static {
        // Git.properties must be loaded before REVISION and BRANCH_INFO are derived below, because
        // getAttribute falls back to it. GIT_PROPERTIES is declared earlier, so it is already
        // initialized here.
        InputStream propertiesStream = null;
        try {
            propertiesStream = VersionManager.class.getResourceAsStream("Git.properties");
            if (propertiesStream != null) {
                // Without the resource, or on a read failure, the Git attributes come only from
                // system properties.
                GIT_PROPERTIES.load(propertiesStream);
            }
        } catch (final IOException | RuntimeException ignored) {
            // no Git information available
        } finally {
            IoUtil.safeClose(propertiesStream);
        }

        REVISION = readRevision();
        // A known Git branch, from a system property or Git.properties, replaces VERSION_BRANCH
        // with an empty branch.
        BRANCH_INFO = getGitBranch() != null ? "" : VERSION_BRANCH;
        VERSION_MINOR_WITH_BRANCH = Integer.toString(VERSION_MINOR) + (BRANCH_INFO.isEmpty() ? "" : '_' + BRANCH_INFO);
        // With an empty branch this gives "5.2.210210"; with branch "x" it would be
        // "5.2_x.210210".
        VERSION_MAJOR_MINOR_BUILD = VERSION_MAJOR + "." + VERSION_MINOR_WITH_BRANCH + '.' + VERSION_BUILD;
        // A non-empty revision is appended after a dot, e.g. "5.2.210210.abc1234".
        VERSION_MAJOR_MINOR_BUILD_REVISION = VERSION_MAJOR_MINOR_BUILD + (REVISION.isEmpty() ? "" : '.' + REVISION);
        FULL_VERSION = "FirstSpirit " + VERSION_MAJOR_MINOR_BUILD_REVISION;

        try {
            // The field text is Base64-decoded to a big integer, raised to publicExponent3 modulo
            // modulus3, and the bytes of the magnitude, read as ASCII, replace the array. This is
            // why the field is not final.
            final BigInteger c = new BigInteger(Base64.decode(new String(DEFAULT_APPLICATION_PASSWORD)));
            final BigInteger m = c.modPow(CryptoUtilities.publicExponent3, CryptoUtilities.modulus3);
            DEFAULT_APPLICATION_PASSWORD = new String(m.abs().toByteArray(), "ASCII").toCharArray();
        } catch (final UnsupportedEncodingException e) {
            // ASCII is a charset every Java platform must support, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the current version.
     *
     * @return the version.
     */
    public static String getVersion() {
        return VERSION_MAJOR_MINOR_BUILD;
    }

    /**
     * Returns the current version including the revision information.
     *
     * @return the version.
     */
    public static String getVersionWithRevision() {
        return VERSION_MAJOR_MINOR_BUILD_REVISION;
    }

    /**
     * Returns the current version including the revision information and a mark if running
     * in risoMode.
     *
     * @return the display version.
     */
    public static String getDisplayVersionWithRevision() {
        return VERSION_MAJOR_MINOR_BUILD_REVISION + getVersionSuffix();
    }

    public static String getFullVersion() {
        return FULL_VERSION;
    }

    /**
     * Returns the display about version.
     *
     * @return the Full Display version.
     */
    public static String getFullDisplayVersion() {
        return FULL_VERSION + getVersionSuffix();
    }

    /**
     * @return The optional suffix for riso mode.
     */
    static String getVersionSuffix() {
        // This is read on every call, unlike the version strings, which are fixed at class
        // initialization.
        return RISO_MODE ? " (I)" : "";
    }

    public static int getMajorVersion() {
        return VERSION_MAJOR;
    }

    public static int getMinorVersion() {
        return VERSION_MINOR;
    }

    public static int getBuildVersion() {
        return VERSION_BUILD;
    }

    /**
     * Calculates and returns the release tag
     * for this version in the format "R9" or "R10".
     *
     * @return the release tag.
     */
    public static String getReleaseTag() {
        return getReleaseTag(VERSION_BUILD);
    }

    /**
     * Integer division drops the last two digits, so 210210 gives "R2102". Builds below 100,
     * including negative ones, all give "R0".
     */
    static String getReleaseTag(final int build) {
        if (build < 100) {
            return "R0";
        } else {
            return 'R' + Integer.toString(build / 100);
        }
    }

    public static String getBranch() {
        return BRANCH_INFO;
    }

    public static String getMinorVersionAndBranch() {
        return VERSION_MINOR_WITH_BRANCH;
    }

    public static String getRevision() {
        return REVISION;
    }

    /**
     * This returns the same text as VERSION_INFO_PREFIX; change both together.
     */
    public static String getVersionInfoPrefix() {
        return "FSVersion=";
    }

    /**
     * @return the decoded default application password.
     */
    public static char[] getDefaultApplicationPassword() {
        return DEFAULT_APPLICATION_PASSWORD;
    }

    public static String getGitBranch() {
        return getGitAttribute("Git-Branch");
    }

    public static String getGitCommit() {
        return getGitAttribute("Git-Commit");
    }

    public static String getGitCommitDate() {
        return getGitAttribute("Git-CommitDate");
    }

    private static String getGitAttribute(final String name) {
        final String value = getAttribute(name);
        // An empty value counts as absent, so the Git getters return null rather than "".
        return value != null && !value.isEmpty() ? value : null;
    }

    private static String getAttribute(final String name) {
        // A system property wins over Git.properties even when it is empty. An empty property
        // therefore hides the file's value and yields null.
        final String value = System.getProperty(name);
        if (value != null) {
            return value;
        }
        return GIT_PROPERTIES.getProperty(name);
    }

    /*
     * determines the source code revision from the Git commit, the package implementation version
     * or the fs_dev_revision system property.
     */
    static String readRevision() {

        // prefer the abbreviated Git commit id
        final String gitCommit = getGitCommit();
        if (!StringUtil.isEmpty(gitCommit)) {
            // Commit ids longer than seven characters are cut to the first seven; shorter ones are
            // kept whole.
            if (gitCommit.length() > 7) {
                return gitCommit.substring(0, 7);
            } else {
                return gitCommit;
            }
        }

        // fall back to the implementation version of the package
        String revision = VersionManager.class.getPackage().getImplementationVersion();

        // fs_dev_revision is consulted only when the implementation version is null. An empty
        // implementation version falls through to "" without it.
        if (revision == null) {
            // then look for the fs_dev_revision property
            revision = System.getProperty("fs_dev_revision");
        }
        if (!StringUtil.isEmpty(revision)) {
            return revision;
        }

        // This never returns null; an empty revision leaves the trailing dot off the version
        // strings.
        return "";
    }

    /**
     * Prints the current version to the standard output.
     */
    public static void printVersionInfo() {
        System.out.println(VersionManager.getFullVersion());
        System.out.println("$Id$");
    }

    /**
     * Prints the current version to the standard output.
     *
     * @param args the arguments
     */
    public static void main(final String[] args) {
        printVersionInfo();
    }

    /**
     * Not final, so setRisoMode can change it after class initialization. The static block does
     * not read it.
     */
    @SuppressWarnings("FieldMayBeFinal")
    private static boolean RISO_MODE = false;
    // Getter/Setter methods for riso modfication
    public static boolean isRisoMode() {
        return VersionManager.RISO_MODE;
    }

    public static void setRisoMode(final boolean risoMode) {
        VersionManager.RISO_MODE = risoMode;
    }



}
