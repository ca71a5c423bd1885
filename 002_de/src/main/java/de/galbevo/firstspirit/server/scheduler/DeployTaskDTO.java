/*
 * Holds a deploy task's type and target DTO, names DeployTaskExecutor as the class that runs it,
 * and gives each clone its own copy of the target.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.DeployTask;

/**
 * A transfer object for {@linkplain DeployTask}s.
 *
 */
public class DeployTaskDTO extends ScheduleTaskDTO {

	private static final long serialVersionUID = 0L;
	private static final boolean SERIALIZE_SUPER_CLASS = true;

	private int _type;
	private DeployTargetDTO _target;

	DeployTaskDTO() {
		super();
	}

	public DeployTaskDTO(String name) {
		super(name);
	}

	public DeployTask.Type getType() {
		// The type is stored as an ordinal and mapped back through values(). An unset field (0)
		// reads as the first constant, and reordering DeployTask.Type changes what stored values
		// mean.
		return DeployTask.Type.values()[_type];
	}

	public void setType(DeployTask.Type t) {
		_type = t.ordinal();
	}

	public DeployTargetDTO getTarget() {
		return _target;
	}

	public <T extends DeployTargetDTO> void setTarget(T target) {
		_target = target;
	}

	@Override
	public String getExecutorClassName() {
		return "de.galbevo.firstspirit.server.scheduler.DeployTaskExecutor";
	}

	@Override
	public DeployTaskDTO clone() {
		DeployTaskDTO clone = (DeployTaskDTO) super.clone();
		if (_target != null) {
			// The target is cloned rather than shared, so editing the copy's target leaves the
			// original's target unchanged; a null target stays null.
			clone._target = _target.clone();
		}
		return clone;
	}
}
