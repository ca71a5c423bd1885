/*
 * Accepts file names that begin with a given prefix; when case is ignored, both the stored prefix
 * and each tested name are lowercased with the English locale before comparing.
 */
package de.galbevo.firstspirit.common;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Class to filter file names by prefix.
 */
public class PrefixFilenameFilter implements FilenameFilter {
	private final String _prefix;
	private final boolean _ignoreCase;

	public PrefixFilenameFilter(final String prefix) {
		this(prefix, false);
	}

	public PrefixFilenameFilter(final String prefix, final boolean ignoreCase) {
		_ignoreCase = ignoreCase;

		if(_ignoreCase) {
			// Lowercasing the prefix once here means accept only has to lowercase the incoming
			// name.
			_prefix = prefix.toLowerCase(Locale.ENGLISH);
		} else {
			_prefix = prefix;
		}
	}

	@Override
	public boolean accept(File dir, String name) {
		if(name == null) {
			return false;
		}

		if(_ignoreCase) {
			return name.toLowerCase(Locale.ENGLISH).startsWith(_prefix);
		}

		return name.startsWith(_prefix);
	}
}
