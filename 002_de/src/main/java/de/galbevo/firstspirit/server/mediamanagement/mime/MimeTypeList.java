package de.galbevo.firstspirit.server.mediamanagement.mime;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of {@link MimeType}s.
 *
 * @see MimeTypeImpl
 */
public class MimeTypeList extends ArrayList<MimeType> {
	private static final long serialVersionUID = 0L;

	/**
	 * Transient, so a deserialized list has no stream.
	 */
	private transient InputStream _inputStream;

	@SuppressWarnings("SameParameterValue")
	MimeTypeList(final int initialCapacity) {
		super(initialCapacity);
	}

	MimeTypeList() {
		super();
	}

	@SuppressWarnings("SameParameterValue")
	MimeTypeList(final Collection<? extends MimeType> c) {
		super(c);
	}

	/**
	 * Copies the original results in a List of {@link MimeTypeImpl}s
	 *
	 * @param mimeTypes the list which should be copied
	 * @return a new list with the wrapped instances
	 */
	static MimeTypeList from(final Iterable<eu.medsea.mimeutil.MimeType> mimeTypes) {
		// Each library mime type is wrapped in a MimeTypeImpl in iteration order; an empty input
		// gives an empty list.
		final MimeTypeList result = new MimeTypeList();
		for (final eu.medsea.mimeutil.MimeType mimeType : mimeTypes) {
			result.add(new MimeTypeImpl(mimeType));
		}
		return result;
	}

	/**
	 * Stores the given {@link InputStream}.
	 *
	 * @param is the input stream to store.
	 */
	void setInputStream(final InputStream is) {
		_inputStream = is;
	}

	/**
	 * @return an empty mimetype list
	 */
	public static List<MimeType> empty() {
		// A fresh list on each call that callers may change, not a shared immutable one.
		return new MimeTypeList();
	}
}
