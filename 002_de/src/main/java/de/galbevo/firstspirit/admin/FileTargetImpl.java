/*
 * Deploy target that writes into a local directory, stored as a FileTargetDTO. createFileSystem
 * loads FileFileSystemFactory by class name, instantiates it reflectively and hands it this
 * target. The target's path and append-date flag then decide the directory.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.util.Factory;
import de.galbevo.firstspirit.access.schedule.DeployTarget;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.FileTarget;
import de.galbevo.firstspirit.access.schedule.WebServerConfiguration;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.server.scheduler.FileTargetDTO;

import java.util.Collections;
import java.util.List;

public class FileTargetImpl extends AbstractDeployTarget<FileTargetDTO> implements FileTarget {

    private static final String FILE_SYSTEM_CLASS_NAME = "de.galbevo.firstspirit.admin.FileFileSystemFactory";
	
	public FileTargetImpl(final DeployTaskImpl deployTask, final FileTargetDTO dto) {
		super(deployTask, dto);
	}

	@Override
	public DeployTask.Target getTargetType() {
		return DeployTask.Target.File;
	}
	
	@Override
	public FileSystem<?> createFileSystem() {
		// Any failure, from class loading to an exception thrown by the factory, is rethrown as
		// IllegalStateException with the cause kept.
		try {
			@SuppressWarnings("unchecked")
            final Factory<FileSystem, DeployTarget> factory = (Factory<FileSystem, DeployTarget>) Class.forName(FILE_SYSTEM_CLASS_NAME).newInstance();
			return factory.create(this);
		} catch (final Exception e) {
			throw new IllegalStateException("cannot create file system layer", e);
		}		
	}

	@Override
	public List<String> checkParams() {
		// Only a null path is rejected here, reported as a single message. An empty string passes
		// on to the inherited checks.
		if (getPath() == null) {
			return Collections.singletonList("File Target: 'path' is null");
		}
		return super.checkParams();
	}

	@Override
	public boolean getAppendDateToDirectoryName() {
		return getDto().getAppendDateToDirectoryName();
	}
	
	@Override
	public void setAppendDateToDirectoryName(final boolean value) {
		getScheduleEntry().checkChangePermission();
		// Permission is checked even when the value is unchanged; the entry is marked changed only
		// when the flag actually flips.
		if (notEqual(getAppendDateToDirectoryName(), value)) {
			getDto().setAppendDateToDirectoryName(value);
			getScheduleEntry().setChanged(this);
		}
	}

	@Override
	public WebServerConfiguration getWebServerConfiguration() {
		// not implemented
		return null;
	}

	@Override
	public WebServerConfiguration createWebServerConfiguration(WebServerConfiguration.Type type) {
		// not implemented
		throw new UnsupportedOperationException();
	}
}
