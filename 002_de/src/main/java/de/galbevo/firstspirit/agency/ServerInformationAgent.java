package de.galbevo.firstspirit.agency;

/**
 * Provides basic information about the FirstSpirit server.
 */
public interface ServerInformationAgent
{
    /**
     * Type information for {@link SpecialistsBroker#requestSpecialist(SpecialistType)}.
     */
    SpecialistType<ServerInformationAgent> TYPE = new SpecialistType<ServerInformationAgent>()
    {
    };

    /**
     * Returns the server name.
     *
     * @return Server name
     */
    String getServerName();

    /**
     * Returns the version of the server.
     *
     * @return Version info
     */
    VersionInfo getServerVersion();

    /**
     * Holds the parts of the server version. getFullVersionString returns the complete version
     * string as reported by the server.
     */
    interface VersionInfo
    {
        int getMajor();

        int getMinor();

        int getBuild();

        String getBranch();

        Quality getQuality();

        String getReleaseName();

        Mode getMode();

        String getFullVersionString();

        /**
         * Constants are declared as DEV, BETA, STABLE, so ordinal() and compareTo follow that
         * order. Reordering them changes comparisons.
         */
        enum Quality
        {
            DEV,
            BETA,
            STABLE
        }

        enum Mode
        {
            LEGACY,
            ISOLATED
        }
    }
}
