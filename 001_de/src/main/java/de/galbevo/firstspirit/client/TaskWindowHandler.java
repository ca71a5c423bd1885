/*
 * Opens the task list window in response to OPEN_WINDOW action events, creating the window lazily
 * and reusing it while the project stays the same. The handler also listens to the project model:
 * when it changes, a visible window is hidden and disposed and the reference is dropped. The next
 * open then builds a new TaskWindow from the host. openWindow creates the event that triggers this
 * handler.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.control.ProjectHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class TaskWindowHandler implements ActionHandler, ModelChangeListener {

	public static final ActionEventType OPEN_WINDOW = new ActionEventType("openTaskWindow");

	public static ActionEvent openWindow() {
		return new DefaultActionEvent(OPEN_WINDOW);
	}

	private final GuiHost _host;

	/**
	 * Null until the first request, and set back to null on every project model change.
	 */
	private TaskWindow _taskWindow;

	public TaskWindowHandler(final GuiHost host) {
		_host = host;
	}

	/**
	 * synchronized guards the check-then-create, so overlapping callers get the same window.
	 */
	private synchronized TaskWindow getTaskWindow() {
		if (_taskWindow == null) {
			_taskWindow = new TaskWindow(_host);
		}
		return _taskWindow;
	}

	@Override
	@RunsInEDT
	public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
		final TaskWindow window = getTaskWindow();
		if (event.getType() == OPEN_WINDOW) {
			// A window that is already visible is only raised, while a hidden one is shown through
			// TaskWindow.setVisible, which centres it first.
			if (window.isVisible()) {
				window.toFront();
			} else {
				window.setVisible(true);
			}
		}
		// The work is finished synchronously, so a completed handle is returned.
		return Handle.done();
	}

	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Arrays.asList(OPEN_WINDOW);
	}

	@Override
	public Collection<ModelType> getModelTypes() {
		return Collections.singleton(ProjectHandler.PROJECT_MODEL_TYPE);
	}

	@Override
	public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
		// Runs only for project model events and only once a window exists; a hidden window is not
		// disposed here but is still dropped.
		if (event.getType() == ProjectHandler.PROJECT_MODEL_TYPE && _taskWindow != null) {
			if (_taskWindow.isVisible()) {
				_taskWindow.setVisible(false);
				_taskWindow.dispose();
			}
			_taskWindow = null;
		}
	}
}
