package de.galbevo.firstspirit.server.scheduler;

/**
 * This class binds together the necessary information required to
 * execute a server update.
 */
public class ServerUpdateTaskDTO extends ScheduleTaskDTO implements ScheduleTaskFactory.TaskDto {
	private static final long serialVersionUID = -1;
	private static boolean SERIALIZE_SUPER_CLASS = true;

	private boolean _updateModules;
	private boolean _notifyOnly;
	private boolean _updateRelease;

	/**
	 * Constructor for XML deserialization.
	 * SHOULD NEVER BE USED BY DEVELOPERS.
	 */
	ServerUpdateTaskDTO() {
	}

	/**
	 * Creates new ServerUpdateTaskDTO.
	 * @param name the name of the task
	 */
	public ServerUpdateTaskDTO(final String name) {
		// A new task starts as notify-only with release updates enabled and module updates
		// disabled.
		super(name);
		_updateModules = false;
		_notifyOnly = true;
		_updateRelease = true;
	}

	@Override
	public String getExecutorClassName() {
		return "de.galbevo.firstspirit.server.scheduler.update.ServerUpdateTaskExecutor";
	}

	/**
	 * All fields are primitives, so the superclass copy is already complete.
	 */
	@Override
	public ServerUpdateTaskDTO clone() {
		return (ServerUpdateTaskDTO) super.clone();
	}

	/**
	 * Returns whether the modules should be updated.
	 *
	 * @return {@code true} to update the modules
	 */
	public boolean getUpdateModules() {
		return _updateModules;
	}

	/**
	 * Sets whether the modules should be updated.
	 *
	 * @param updateModules {@code true} to update the modules
	 */
	public void setUpdateModules(final boolean updateModules) {
		_updateModules = updateModules;
	}

	/**
	 * Only notify the user about the updates, do not download anything.
	 *
	 * @return {@code true} to only notify the user about the updates
	 */
	public boolean getNotifyOnly() {
		return _notifyOnly;
	}

	/**
	 * Only notify the user about the updates, do not download anything.
	 *
	 * @param notifyOnly {@code true} to only notify the user about the updates
	 */
	public void setNotifyOnly(final boolean notifyOnly) {
		_notifyOnly = notifyOnly;
	}

	/**
	 * Update the FirstSpirit server release to the latest version.
	 *
	 * @return {@code true} to update the FirstSpirit server
	 */
	public boolean getUpdateRelease() {
		return _updateRelease;
	}

	/**
	 * Update the FirstSpirit server release to the latest version.
	 *
	 * @param updateRelease {@code true} to update the FirstSpirit server
	 */
	public void setUpdateRelease(final boolean updateRelease) {
		_updateRelease = updateRelease;
	}
}
