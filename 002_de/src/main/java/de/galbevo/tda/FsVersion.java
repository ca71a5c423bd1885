/*
 * Parses a version string of the form major.minor[word chars].build[.revision] into its parts and
 * leaves every part null when the text does not match. toString always returns the original text.
 */
package de.galbevo.tda;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FsVersion {

	public static final Pattern PATTERN_UNGROUPED = Pattern.compile("(?:\\d+)\\.(?:\\d+)\\w*\\.(?:\\d+)(?:\\.(?:\\w+))?");
	/**
	 * Same regex with every non-capturing group made capturing, so groups 1 to 3 hold major, minor
	 * and build, group 4 holds the dot plus the revision, and group 5 holds the revision alone;
	 * e.g. 5.2b.1234.rc1 gives 5, 2, 1234 and rc1.
	 */
	public static final Pattern PATTERN = Pattern.compile(PATTERN_UNGROUPED.pattern().replace("(?:", "("));

	private final String _fsVersion;

	private Integer _major;
	private Integer _minor;
	private Integer _build;
	private String _revision;

	private FsVersion(String fsVersion) {
		_fsVersion = fsVersion;
		Matcher matcher = PATTERN.matcher(fsVersion);
		if (matcher.matches()) {
			MatchResult matchResult = matcher.toMatchResult();
			_major = toInteger(matchResult.group(1));
			_minor = toInteger(matchResult.group(2));
			_build = toInteger(matchResult.group(3));
			_revision = matchResult.group(5);
			if (_revision != null && _revision.isEmpty()) {
				_revision = null;
			}
		}
	}

	public Integer getMajor() {
		return _major;
	}

	public Integer getMinor() {
		return _minor;
	}

	public Integer getBuild() {
		return _build;
	}

	public String getRevision() {
		return _revision;
	}

	@Override
	public String toString() {
		return _fsVersion;
	}

	public static FsVersion fromString(String fsVersion) {
		return new FsVersion(fsVersion);
	}

	/**
	 * Gives null for text that is not a valid int, such as digits too large for int.
	 */
	private static Integer toInteger(String string) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
		}
		return null;
	}
}
