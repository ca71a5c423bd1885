package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

/**
 * Instances of this class can be used when a facet has to be used to calculate counters
 * for the search result display.
 */
@SuppressWarnings("WeakerAccess")
public class FilesizeFacet extends Facet {

	/**
	 * All file sizes are grouped to fixed interval like ">1GB".
	 */
	public enum FilesizeRange {
		EMPTY(0L, "empty"),
		KB(1000L, "0-1KB"),
		/**
		 * Each limit is an inclusive upper bound in bytes, in powers of 1000; KB100 is 100000.
		 */
		KB100(KB.getMaxSize() * 100, "1-100KB"),
		MB(1000000L, "100KB-1MB"),
		MB10(MB.getMaxSize() * 10, "1-10MB"),
		MB100(MB10.getMaxSize() * 10, "10-100MB"),
		GB(MB100.getMaxSize() * 10, "100MB-1GB"),
		GBP(Long.MAX_VALUE, ">1GB");

		private final static FilesizeRange[] VALUES = values();

		private final long _maxSize;
		private final String _name;

		/**
		 * Relies on the constants being in ascending order of limit. A negative size gives EMPTY.
		 */
		public static FilesizeRange bestFit(final long size) {
			for (final FilesizeRange fileSizeLimit : VALUES) {
				if (size <= fileSizeLimit._maxSize) {
					return fileSizeLimit;
				}
			}

			return GBP;
		}

		FilesizeRange(final long maxSize, final String name) {
			_maxSize = maxSize;
			_name = name;
		}

		public boolean isInRange(final long size) {
			return size <= _maxSize && size >= getMinSize();
		}

		public long getMaxSize() {
			return _maxSize;
		}

		public long getMinSize() {
			final int ordinal = ordinal();
			// The lower bound is the previous limit plus one, so KB covers 1 to 1000.
			return ordinal == 0 ? 0 : VALUES[ordinal - 1].getMaxSize() + 1;
		}

		public String getDisplayText() {
			return _name;
		}
	}

	private static final long serialVersionUID = 2271105006358763859L;

	/**
	 * Single instance of this facet type that is used to determine the type of the facet, if e.g. the name
	 * is not known or can vary.
	 *
	 * @see SearchResult#getFacet(String)
	 */
	static final FilesizeFacet PROTOTYPE = new FilesizeFacet("");

	/**
	 * Initializes a new facet instance with the specified name. The name must be unique.
	 *
	 * @param name the name for this facet.
	 */
	public FilesizeFacet(final String name) {
		super(name);
	}

	/**
	 * The index value of the specified size, i.e. the name of the best fitting range.
	 *
	 * @param size the file size.
	 * @return The index value of the specified size.
	 */
	public static String getIndexValue(final long size) {
		final FilesizeRange rangeInformation = FilesizeRange.bestFit(size);
		return rangeInformation.name();
	}

	@Override
	public String toFacetValue(final String value) {
		// Only values starting with a digit are parsed; others, such as names already converted,
		// pass unchanged. A value too long for a long throws NumberFormatException.
		if (value.length() > 0 && Character.isDigit(value.charAt(0))) {
			final long size = Long.parseLong(value);
			final FilesizeRange r = FilesizeRange.bestFit(size);
			// toString is the constant name such as "MB10", not the display text.
			return r.toString();
		}
		return value;
	}

	@Override
	Facet createInstance(String name, SearchSettings settings) {
		return new FilesizeFacet(name);
	}
}
