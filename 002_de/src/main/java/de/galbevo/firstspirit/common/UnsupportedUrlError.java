package de.galbevo.firstspirit.common;

import de.galbevo.common.UncheckedException;

/**
 * {@link UnsupportedUrlError} is thrown if FirstSpirit was not able to parse / understand the given <i>FirstSpirit URL</i>.
 * <p/>
 * {@link UrlCreator} is able to create <i>SystemFile URLs</i>, <i>Media URLs</i> or <i>Preview URLs</i>.
 *
 * @see UrlCreator
 */
public class UnsupportedUrlError extends UncheckedException {
	private static final long serialVersionUID = 1L;

	private final String _url;

	public UnsupportedUrlError(String url) {
		super("Unsupported url " + url);
		// The same error code is used for every unsupported URL, and the URL is also put into the
		// context for message details.
		setErrorCode("fs-resource.fs.client.gui.tree.store.mediastore.UnsupportedMediaURL");
		getContext().put("url", url);
		_url = url;
	}

	public UnsupportedUrlError(String message, Throwable cause) {
		// The message is passed as the url, so getUrl and the context return the message text
		// here.
		this(message);
		initCause(cause);
	}

	/**
	 * Returns the wrong {@code url} as part of the error.
	 * @return url used to create this error
	 */
	public String getUrl() {
		return _url;
	}
}
