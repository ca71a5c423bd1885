/*
 * Holds the parameters of a feature task: the task type, a UUID, a storage identifier, an
 * analyse-only flag and a missing-references strategy, each through a plain setter and getter. The
 * executor is named by a fully qualified class name string. Cloning delegates to the superclass
 * and narrows the result to this type.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.FeatureTask;
import de.galbevo.firstspirit.access.schedule.MissingRefsStrategy;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;

import java.util.UUID;

/**
 * A ScheduleTask that is executed by {@link de.galbevo.firstspirit.server.scheduler.FeatureTaskExecutor}
 * and encapsulates parameters at a {@link FeatureTask}
 */
@findbugs.SuppressWarnings("RI_REDUNDANT_INTERFACES")
public class FeatureTaskDTO extends ScheduleTaskDTO implements ScheduleTaskFactory.TaskDto, Cloneable {

	/**
	 * Fixed serialization id; changing it makes previously serialized instances of this class
	 * unreadable.
	 */
	private static final long serialVersionUID = -3L;

  @findbugs.SuppressWarnings("URF_UNREAD_FIELD")
	private static boolean SERIALIZE_SUPER_CLASS = true;
	private FeatureTask.FeatureTaskType _taskType;
	private UUID _gid;
	private FeatureStorageIdentifier _storageIdentifier;
	/**
	 * Stays false until setAnalyseOnly is called, because a boolean field defaults to false.
	 */
	private boolean _analyseOnly;
  private MissingRefsStrategy _missingRefsStrategy;


  /**
   * The no-argument constructor passes a null name to the superclass; the public constructor
   * stores the given name exactly as given.
   */
  FeatureTaskDTO() {
    super(null);
  }

  public FeatureTaskDTO(String name) {
    super(name, null);
  }

  @Override
  public String getExecutorClassName() {
    // The executor is given as a string, so the compiler does not check that this name matches the
    // executor class.
    return "de.galbevo.firstspirit.server.scheduler.FeatureTaskExecutor";
  }

  @Override
  public FeatureTaskDTO clone() {
    // Narrows the superclass clone result to this type so callers need no cast.
    return (FeatureTaskDTO) super.clone();
  }

	public void setTaskType(FeatureTask.FeatureTaskType taskType) {
		_taskType = taskType;
	}

	public FeatureTask.FeatureTaskType getTaskType() {
		return _taskType;
	}

  public void setGid(UUID gid) {
		_gid = gid;
	}

  public UUID getGid() {
		return _gid;
	}

	public void setStorage(FeatureStorageIdentifier storageIdentifier) {
		_storageIdentifier = storageIdentifier;
	}

	public FeatureStorageIdentifier getStorage() {
		return _storageIdentifier;
	}

	public void setAnalyseOnly(boolean analyseOnly) {
		this._analyseOnly = analyseOnly;
	}

  public boolean getAnalyseOnly() {
		return _analyseOnly;
	}

  public void setMissingRefsStrategy(MissingRefsStrategy strategy) {
    _missingRefsStrategy = strategy;
  }

  public MissingRefsStrategy getMissingRefsStrategy() {
    return _missingRefsStrategy;
  }

}
