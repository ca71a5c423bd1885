/*
 * Deploy target settings for file output that add one flag, on by default, for appending a date to
 * the directory name; clone returns its copy typed as FileTargetDTO.
 */
package de.galbevo.firstspirit.server.scheduler;

public class FileTargetDTO extends DeployTargetDTO {
	private static boolean SERIALIZE_SUPER_CLASS = true;

	private static final long serialVersionUID = 0L;

	private boolean _appendDateToDirectoryName = true;

	public FileTargetDTO() {
		super(null);
	}

	public boolean getAppendDateToDirectoryName() {
		return _appendDateToDirectoryName;
	}

	public void setAppendDateToDirectoryName(final boolean value) {
		_appendDateToDirectoryName = value;
	}

	@Override
	public FileTargetDTO clone() {
		return (FileTargetDTO) super.clone();
	}
}
