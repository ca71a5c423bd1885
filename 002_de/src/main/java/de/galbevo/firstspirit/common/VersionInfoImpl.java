/*
 * Holds a server's version numbers and derives text forms from them. The public constructor takes
 * major, minor and build from a BuildInfo, then parses the given version string with
 * fromServerVersionString to get quality and revision. That parse builds a second instance through
 * the package constructor, which rebuilds its own full version string with toServerVersionString.
 * Release is derived from the build number, and the release name from release and quality.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.firstspirit.agency.ServerInformationAgent;
import de.galbevo.firstspirit.manager.BuildInfo;

/**
 * Implementation of {@link ServerInformationAgent.VersionInfo}
 */
public final class VersionInfoImpl implements ServerInformationAgent.VersionInfo {

	private final int _major;
	private final int _minor;
	private final String _branch;
	/**
	 * Holds the whole build number. The release is this number divided by 100.
	 */
	private final int _build;
	private final String _revision;
	private final ServerInformationAgent.VersionInfo.Quality _qualityState;
	private final String _serverVersionString;
	private final int _release;
	private final String _releaseName;
	private final ServerInformationAgent.VersionInfo.Mode _mode;

	private static final Class<?> LOGGER = VersionInfoImpl.class;

	/**
	 * CTOR
	 *
	 * @param buildInfo
	 * @param serverVersionString
	 */
	public VersionInfoImpl(BuildInfo buildInfo, String serverVersionString) {
		_serverVersionString = serverVersionString;
		_major = buildInfo.getMajor();
		_minor = buildInfo.getMinor();
		// An empty branch from BuildInfo is stored as null, so callers see either null or a
		// non-empty name.
		_branch = buildInfo.getBranch() != null && buildInfo.getBranch().isEmpty() ? null : buildInfo.getBranch();
		_build = buildInfo.getBuild();
		_release = _getRelaseFromBuildNumber(_build);
		// The mode is read once, at construction, from the shared VersionManager flag.
		_mode = de.galbevo.common.VersionManager.isRisoMode() ? ServerInformationAgent.VersionInfo.Mode.ISOLATED : ServerInformationAgent.VersionInfo.Mode.LEGACY;

		// Only quality and revision are taken from the parsed string. Major, minor and build stay
		// as BuildInfo reports them. A malformed string makes the parse throw, and the exception
		// escapes this constructor.
		VersionInfoImpl versionInfo = fromServerVersionString(serverVersionString);
		_qualityState = versionInfo.getQuality();
		_revision = versionInfo.getRevision();

		_releaseName = computeReleaseName(_release, _qualityState);
	}

	/**
	 * Constructor
	 * @param major
	 * @param minor
	 * @param release
	 * @param build
	 * @param revision
	 * @param qualityState
	 */
	VersionInfoImpl(int major, int minor, int release, int build, String revision, ServerInformationAgent.VersionInfo.Quality qualityState) {
		_major = major;
		_minor = minor;
		_release = release;
		_build = build;
		_revision = revision;
		_qualityState = qualityState;
		// In parsed instances the branch is simply the quality name, for example "BETA".
		_branch = _qualityState.name();
		_mode = de.galbevo.common.VersionManager.isRisoMode() ? ServerInformationAgent.VersionInfo.Mode.ISOLATED : ServerInformationAgent.VersionInfo.Mode.LEGACY;
		// toServerVersionString reads major, minor, quality, build and revision through the
		// getters, so those fields must be assigned before this line.
		_serverVersionString = toServerVersionString(this);
		_releaseName = computeReleaseName(_release, _qualityState);
	}

	@Override
	public int getMajor() { return _major; }

	@Override
	public int getMinor() { return _minor; }

	@Override
	public int getBuild() { return _build; }

	String getRevision() { return _revision; }

	@Override
	public ServerInformationAgent.VersionInfo.Quality getQuality() { return _qualityState; }

	int getRelease() { return _release; }

	@Override
	public ServerInformationAgent.VersionInfo.Mode getMode() { return _mode; }

	@Override
	public String getBranch() { return _branch; }

	@Override
	public String getReleaseName() { return _releaseName; }

	@Override
	public String getFullVersionString() { return _serverVersionString; }

	@Override
	public String toString() { return getHumanReadableVersionString(); }

	/**
	 *
	 * @param branch Branch name
	 * @return {@link ServerInformationAgent.VersionInfo.Quality} of Version branch
	 */
	private static ServerInformationAgent.VersionInfo.Quality getQualityByBranch(String branch)
	{
		// An empty suffix, as in "5.2_.100", counts as STABLE. Any text other than STABLE or BETA,
		// in any letter case, is treated as DEV.
		if (branch.isEmpty() || "STABLE".equalsIgnoreCase(branch)) {
			return ServerInformationAgent.VersionInfo.Quality.STABLE;
		}

		if ("BETA".equalsIgnoreCase(branch)) {
			return ServerInformationAgent.VersionInfo.Quality.BETA;
		}

		return ServerInformationAgent.VersionInfo.Quality.DEV;
	}

	/**
	 * Get release number from build number
	 *
	 * @param build Build number
	 * @return Release number
	 */
	private static int _getRelaseFromBuildNumber(int build) {
		int release;
		// Example: build 190712 gives release 1907, while any build up to 99 gives release 0.
		if (build > 99) {
			release = build / 100;
		}
		else {
			release = 0;
		}
		return release;
	}

	/**
	 * Retrieve release year + month from release number
	 * @param release this server's release
	 * @param qualityState this server's quality / branch
	 * @return String containing year and month (e.g. 20xy-0z) or "n/a"
	 */
	private String computeReleaseName(int release, ServerInformationAgent.VersionInfo.Quality qualityState)
	{
		// map short release numbers 21 to 28 onto 1805 to 1812
		if (release > 20 && release < 29) {
			// Example: release 25 becomes 1809, which is later formatted as "2018-09".
			release += 1784;
		}


		if (release < 1805) {
			return "n/a";
		}
		// Example: release 1907 splits into year 19 and month 7, giving "2019-07".
		int year = release / 100;
		int month = release - year * 100;

		final StringBuilder builder = new StringBuilder();
		builder.append(20);
		builder.append(year);
		builder.append('-');
		if (month < 10) {
			builder.append(0);
		}
		builder.append(month);

		if (qualityState == ServerInformationAgent.VersionInfo.Quality.BETA) {
			builder.append(" (EAP)");
		}
		else if (qualityState == ServerInformationAgent.VersionInfo.Quality.DEV) {
			builder.append(" (DEV)");
		}
		return builder.toString();
	}

	/**
	 * Example: major 5, minor 2, release 1907, build 190712 and quality STABLE give "5.2
	 * R1907-190712 (STABLE)".
	 */
	public String getHumanReadableVersionString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(_major);
		sb.append('.').append(_minor);
		sb.append(' ').append('R').append(_release);
		sb.append('-').append(_build);
		sb.append(" (").append(getQuality()).append(')');
		return sb.toString();
	}

	/**
	 * Returns a string representation of the given {@link VersionInfoImpl}.
	 * @return a String containing the server version of this VersionInfo
	 */
	static String toServerVersionString(VersionInfoImpl info) {
		final StringBuilder sb = new StringBuilder();

		sb.append(info.getMajor());
		sb.append('.').append(info.getMinor());

		final ServerInformationAgent.VersionInfo.Quality quality = info.getQuality();
		// STABLE adds no suffix. Example: BETA with build 190712 and no revision gives
		// "5.2_BETA.190712".
		if (quality != null && quality != ServerInformationAgent.VersionInfo.Quality.STABLE) {
			sb.append('_').append(quality.name());
		}
		sb.append('.').append(info.getBuild());
		if (info.getRevision() != null) {
			sb.append('.').append(info.getRevision());
		}
		return sb.toString();
	}

	/**
	 * Creates a new {@link VersionInfoImpl} from the given version string.
	 * @param versionString the string to parse
	 * @return new {@link VersionInfoImpl}
	 */
	public static VersionInfoImpl fromServerVersionString(String versionString) {
		// Removes the " (I)" marker before splitting, so it cannot end up attached to the build or
		// the revision.
		if (versionString.endsWith(" (I)")) {
			versionString = versionString.replace(" (I)", "");
		}

		final String[] parts = versionString.split("\\.");
		final int major = Integer.parseInt(parts[0]);
		int minor;
		ServerInformationAgent.VersionInfo.Quality qualityState = ServerInformationAgent.VersionInfo.Quality.STABLE;
		final String minorPart = parts[1];
		final int qualityStart = minorPart.indexOf('_');
		// The quality suffix is read only when the underscore follows at least one character.
		// Example: "2_BETA" gives minor 2 and BETA.
		if (qualityStart > 0) {
			minor = Integer.parseInt(minorPart.substring(0, qualityStart));
			final String pathSpecifier = minorPart.substring(qualityStart + 1);
			qualityState = getQualityByBranch(pathSpecifier);
		}
		else {
			minor = Integer.parseInt(minorPart);
		}

		// A string with fewer than three dot-separated parts fails here with an index error.
		// Non-numeric parts fail with NumberFormatException.
		final int build = Integer.parseInt(parts[2]);
		final int release = _getRelaseFromBuildNumber(build);
		String revision = null;
		// Only the fourth part is kept as the revision. Any further parts are ignored.
		if (parts.length > 3) {
			revision = parts[3];
		}

		return new VersionInfoImpl(major, minor, release, build, revision, qualityState);
	}

}
