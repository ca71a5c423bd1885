package de.galbevo.firstspirit.admin;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.schedule.DeployTarget;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDTO;

/**
 * This class represents a deploy target.
 *
 *
 * @param <T> the type of the dto
 */
public abstract class AbstractDeployTarget<T extends DeployTargetDTO> extends ScheduleTaskImpl<T> implements DeployTarget {

    private final DeployTaskImpl _deployTask;

    protected AbstractDeployTarget(final DeployTask deployTask, final T dto) {
        // A null task is allowed here and yields a null schedule entry, but setPath and
        // checkChangePermission then dereference that entry, so such a target can only be read.
        super(deployTask == null ? null : ((DeployTaskImpl) deployTask).getScheduleEntry(), dto);
        _deployTask = (DeployTaskImpl) deployTask;
    }

    @Override
    public String getPath() {
        return getDto().getTargetDirectory();
    }

    @Override
    public void setPath(final String value) {
        final String trimmedValue = StringUtil.trim(value);
        // Trimming happens before the permission check, so a refused change still leaves the
        // stored path untouched.
        checkChangePermission();
        // Only a real change marks the entry as changed; setting the same trimmed path again is a
        // no-op.
        if (notEqual(getPath(), trimmedValue)) {
            getDto().setTargetDirectory(trimmedValue);
            getScheduleEntry().setChanged(_deployTask);
        }
    }

    @Override
    protected void checkChangePermission() {
        getScheduleEntry().checkChangePermission();
    }
    
    /**
     * Creates a {@link FileSystem} that fills the target of this deploy task when it is executed.
     */
    public abstract FileSystem<?> createFileSystem();

    /**
     * @return the URL for this deploy target
     */
    public String getTargetUrl() {
        // Targets without a URL keep this null; subclasses override it.
        return null;
    }

}
