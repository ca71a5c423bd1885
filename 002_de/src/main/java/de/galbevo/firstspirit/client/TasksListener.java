package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.Task;

import java.util.List;

/**
 * Client interface that receives events concerning the selection of tasks.
 */
public interface TasksListener {

	/**
	 * Informs about the current selection of tasks
	 * @param selectedTasks the currently selected tasks
	 */
	public void selectedTasksChanged(List<Task> selectedTasks);

	/**
	 * Informs UI to show a task, i.e. selects and moves a task into focus.
	 * @param task the task to show
	 */
	public void showTask(Task task);

}
