/*
 * Abstract base for deploy target data that adds a target directory. getExecutorClassName always
 * throws, and clone only narrows the superclass copy to this type.
 */
package de.galbevo.firstspirit.server.scheduler;

/**
 * An abstract transfer object for different deployment targets.
 *
 */
public abstract class DeployTargetDTO extends ScheduleTaskDTO {

	private static final long serialVersionUID = 0L;

	private static final boolean SERIALIZE_SUPER_CLASS = false;

	private String _targetDirectory;

	protected DeployTargetDTO() {
		super();
	}

	DeployTargetDTO(String name) {
		super(name);
	}

	@Override
	public final String getExecutorClassName() {
		// Declared final, so no subclass can name an executor; any call throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public DeployTargetDTO clone() {
		return (DeployTargetDTO) super.clone();
	}

	public String getTargetDirectory() {
		return _targetDirectory;
	}

	public void setTargetDirectory(String value) {
		_targetDirectory = value;
	}
}
