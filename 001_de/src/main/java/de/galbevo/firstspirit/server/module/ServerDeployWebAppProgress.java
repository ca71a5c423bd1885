package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.server.AbstractActionProgress;

/**
 * Progress of a web application deployment.
 */
public class ServerDeployWebAppProgress extends AbstractActionProgress {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a copy of the given progress.
	 * @param progress progress data
	 */
	public ServerDeployWebAppProgress(final ServerDeployWebAppProgress progress) {
		// Copies status, progress value and finished flag; progress must not be null.
		this(progress.getStatus(), progress.getProgress(), progress.isFinished());
	}

	public ServerDeployWebAppProgress(final String status, final int progress, final boolean isFinished) {
		super(status, progress, isFinished);
	}
}
