package de.galbevo.firstspirit.common;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Class to filter file names by postfix.
 */

public class PostfixFilenameFilter implements FilenameFilter {
	private final String _postfix;
	private final boolean _ignoreCase;

	/**
	 * Instanziates a new filter instance, filtering case sensitive.
	 */
	public PostfixFilenameFilter(final String postfix) {
		this(postfix, false);
	}

	/**
	 * Instanziates a new filter instance.
	 */
	public PostfixFilenameFilter(final String postfix, final boolean ignoreCase) {
		_ignoreCase = ignoreCase;

		if(_ignoreCase) {
			// The postfix is lowered once here so that accept only has to lower the file name. A
			// null postfix throws NullPointerException.
			_postfix = postfix.toLowerCase(Locale.ENGLISH);
		} else {
			_postfix = postfix;
		}
	}

	@Override
	public boolean accept(final File dir, final String name) {
		if(name == null) {
			return false;
		}

		if(_ignoreCase) {
			// Both sides use the English locale, so "A.XML" matches the postfix ".xml".
			return name.toLowerCase(Locale.ENGLISH).endsWith(_postfix);
		}

		return name.endsWith(_postfix);
	}
}
