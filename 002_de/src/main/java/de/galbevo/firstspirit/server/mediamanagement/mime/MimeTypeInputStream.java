package de.galbevo.firstspirit.server.mediamanagement.mime;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Stream implementation which wraps another stream and adds mime type detection on top.
 *
 * @see MimeUtilFacade
 * @see MimeTypeList
 */
public class MimeTypeInputStream extends BufferedInputStream {
	/**
	 * Null until the first guess; kept afterwards, so later calls reuse the first result.
	 */
	private MimeTypeList _mimeTypeList;

	/**
	 * Creates a <code>BufferedInputStream</code> and saves its argument, the input stream <code>in</code>, for later
	 * use. An internal buffer array is created and stored in <code>buf</code>.
	 *
	 * @param in the underlying input stream.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public MimeTypeInputStream(final InputStream in) {
		super(in);
	}

	/**
	 * Guesses the mime types of this input stream and keeps the result for later lookups.
	 *
	 * @return the guessed mime types.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public final MimeTypeList guessMimeTypes() {
		// Passes this stream to the facade, which may read from it.
		_mimeTypeList = MimeUtilFacade.guessMimeTypes(this);
		return _mimeTypeList;
	}

	/**
	 * Guess the best mime type of the mime types of this input stream.
	 *
	 * @return the found mime type.
	 */
	public MimeType getBestMimeType(final String guessedExtension, final boolean strict) {
		// Guesses once, lazily; a later call with a different extension reuses the cached list.
		if (_mimeTypeList == null) {
			guessMimeTypes();
		}

		return MimeUtilFacade.getBestMimeType(_mimeTypeList, guessedExtension, strict);
	}

	public MimeType getBestMimeType(final String guessedExtension) {
		if (_mimeTypeList == null) {
			guessMimeTypes();
		}
		// Same as the strict overload with strict set to false.
		return MimeUtilFacade.getBestMimeType(_mimeTypeList, guessedExtension, false);
	}

	@Override
	public String toString() {

		return "MimeTypeInputStream{" +
		       "_mimeTypeList=" + _mimeTypeList +
		       '}';
	}
}
