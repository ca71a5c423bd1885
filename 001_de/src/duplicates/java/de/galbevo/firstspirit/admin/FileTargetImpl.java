/*
 * Describes a deploy target that writes to a file system and keeps its settings in a
 * FileTargetDTO. createFileSystem loads a factory class by name at run time and hands it this
 * target to build the file-system layer. checkParams rejects a missing path before it runs the
 * inherited checks. Web-server configuration is not supported: the getter returns null and the
 * creator throws.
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

/**
 * Implementation of the schedulers {@link FileTarget}.
 */
public class FileTargetImpl extends AbstractDeployTarget<FileTargetDTO> implements FileTarget {

  private static final String FILE_SYSTEM_CLASS_NAME = "de.galbevo.firstspirit.admin.FileFileSystemFactory";

  public FileTargetImpl(final DeployTaskImpl deployTask, final FileTargetDTO dto) {
    super(deployTask, dto, null);
  }


  @Override
  public DeployTask.Target getTargetType() {
    return DeployTask.Target.File;
  }

  @Override
  public FileSystem<?> createFileSystem() {
    try {
      // Class.newInstance needs a public no-argument constructor. A missing class, a failed
      // instantiation, a factory of the wrong type or an exception from create is each rethrown as
      // IllegalStateException.
      @SuppressWarnings("unchecked")
      final Factory<FileSystem, DeployTarget> instance =
          (Factory<FileSystem, DeployTarget>) Class.forName(FILE_SYSTEM_CLASS_NAME).newInstance();
      return instance.create(this);
    } catch (final Exception e) {
      throw new IllegalStateException("cannot create file system layer", e);
    }
  }

  @Override
  public List<String> checkParams() {
    // A null path returns only this one message, and the superclass checks are skipped until a
    // path is set.
    if (getPath() == null) {
      return Collections.singletonList("File Target: 'path' is null");
    }

    return super.checkParams();
  }

    @Override
    public boolean getAppendDateToDirectoryName() {
        return getDto().getAppendDateToDirectoryName();
    }

    public void setAppendDateToDirectoryName(final boolean value) {
        getScheduleEntry().beginChange();
        // endChange(this) runs only when the new value differs from the current one.
        if (isValueChanged(getAppendDateToDirectoryName(), value)) {
            getDto().setAppendDateToDirectoryName(value);
            getScheduleEntry().endChange(this);
        }
    }

    public WebServerConfiguration getWebServerConfiguration() {
        return null;
    }

    public WebServerConfiguration createWebServerConfiguration(final WebServerConfiguration.Type type) {
        throw new UnsupportedOperationException();
    }
}
