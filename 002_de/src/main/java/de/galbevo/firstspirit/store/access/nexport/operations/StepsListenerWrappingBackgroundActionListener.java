/*
 * Adapts a StepsListener to the BackgroundActionListener that ElementFileSystemSync reports to.
 * Each call is forwarded with the same arguments: start to onStart, state info to onStateChange,
 * progress to onProgressChange and finish to onStop.
 */
package de.galbevo.firstspirit.store.access.nexport.operations;

import de.galbevo.firstspirit.store.access.nexport.BackgroundActionListener;

class StepsListenerWrappingBackgroundActionListener implements BackgroundActionListener {
	private final StepsListener _stepListener;

	public StepsListenerWrappingBackgroundActionListener(StepsListener stepListener) {
		_stepListener = stepListener;
	}

	@Override
	public void actionStarted(String actionName) {
		_stepListener.onStart(actionName);
	}

	@Override
	public void setStateInfo(String actionName, String info) {
		_stepListener.onStateChange(actionName, info);
	}

	@Override
	public void setProgress(String actionName, int percent) {
		_stepListener.onProgressChange(actionName, percent);
	}

	@Override
	public void actionFinished(String actionName) {
		_stepListener.onStop(actionName);
	}
}
