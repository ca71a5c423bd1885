/*
 * Holds the settings of a feature task: task type, a gid, a storage identifier, an analyse-only
 * flag and a missing-references strategy. Each is set and read through plain accessors with no
 * checks. getExecutorClassName names FeatureTaskExecutor as the class that runs the task. clone
 * adds no copying of its own, leaving every field to the superclass clone.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.FeatureTask;
import de.galbevo.firstspirit.access.schedule.MissingRefsStrategy;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;

import java.util.UUID;

/**
 * The FirstSpirit-internal transfer object for {@linkplain FeatureTask}s.
 *
 */
@findbugs.SuppressWarnings("RI_REDUNDANT_INTERFACES")
public class FeatureTaskDTO extends ScheduleTaskDTO implements ScheduleTaskFactory.TaskDto, Cloneable {

	/**
	 * @serial
	 */
	private static final long serialVersionUID = -3L;

	@findbugs.SuppressWarnings("URF_UNREAD_FIELD")
	private static boolean SERIALIZE_SUPER_CLASS = true;

	/**
	 * Object fields stay null and _analyseOnly stays false until their setters are called; the
	 * getters return those defaults as is.
	 */
	private FeatureTask.FeatureTaskType _taskType;
	private UUID _gid;
	private FeatureStorageIdentifier _storageIdentifier;
	private boolean _analyseOnly;
	private MissingRefsStrategy _missingRefsStrategy;

	/**
	 * Package-private no-argument constructor that leaves every field at its default and passes no
	 * name to the superclass.
	 */
	FeatureTaskDTO() {}

	public FeatureTaskDTO(String name) {
		// The name is stored exactly as given.
		super(name);
	}

	@Override
	public String getExecutorClassName() {
		return "de.galbevo.firstspirit.server.scheduler.FeatureTaskExecutor";
	}

	@Override
	public FeatureTaskDTO clone() {
		// Only narrows the result type; no field of this class is copied separately here.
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
		_analyseOnly = analyseOnly;
	}

	public boolean getAnalyseOnly() {
		return _analyseOnly;
	}

	/**
	 * Any value, including null, is accepted and stored unchanged.
	 */
	public void setMissingRefsStrategy(MissingRefsStrategy strategy) {
		_missingRefsStrategy = strategy;
	}

	public MissingRefsStrategy getMissingRefsStrategy() {
		return _missingRefsStrategy;
	}
}
