package de.galbevo.firstspirit.server.export.io;

import de.galbevo.firstspirit.io.FixedLengthInputStream;

import java.io.InputStream;

/**
 * Wraps a given InputStream with known length and can only be read once.
 */
public class FixedLengthStreamContent implements StreamContent {

	private final long _length;
	private final InputStream _inputStream;

	/**
	 * Creates a new StreamContent.<br>
	 * The given input stream can be created only once but the stream can be consumed when writing the export.
	 *
	 * @param length length
	 * @param inputStream input stream
	 */
	public FixedLengthStreamContent(long length, InputStream inputStream) {
		_length = length;
		_inputStream = inputStream;
	}

	/**
	 * Creates a new StreamContent.<br>
	 * The given input stream can be created only once but the stream can be consumed when writing the export.
	 *
	 * @param inputStream input stream
	 */
	public FixedLengthStreamContent(FixedLengthInputStream inputStream) {
		// The length is taken from the stream when this object is built.
		_length = inputStream.getLength();
		_inputStream = inputStream;
	}

	@Override
	public long getLength() {
		return _length;
	}

	@Override
	public InputStream getInputStream() {
		// Always returns the same stream object, so the content can be consumed only once.
		return _inputStream;
	}
}
