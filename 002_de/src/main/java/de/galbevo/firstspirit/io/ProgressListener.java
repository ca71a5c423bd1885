package de.galbevo.firstspirit.io;

/**
 * Listener interface for progress reporting of huge input streams.
 *
 * @see ProgressStream
 */
public interface ProgressListener {
	/**
	 * Is called on each change of the progress.
	 *
	 * @param percent the new progress percentage.
	 */
	void progressChanged(final int percent);
}
