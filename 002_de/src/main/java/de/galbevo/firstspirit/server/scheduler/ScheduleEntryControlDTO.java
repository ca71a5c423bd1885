package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;
import de.galbevo.firstspirit.server.export.IdContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Transfer object for a single schedule entry.
 */
public class ScheduleEntryControlDTO implements Cloneable, Serializable, XMLSerializerHook
{
	private static final long serialVersionUID = 0L;

	private long _executionId;
	private long _startTime;
	/**
	 * Null only for the no-argument constructor, which is used for loading; afterLoad then copes
	 * with a null entry.
	 */
	private final ScheduleEntryDTO _entry;
	private long _finishTime;
	private RunState _state;
	private int _fatalErrorCount;
	private int _errorCount;
	private int _warningCount;
	private long _userId;
	private List<TaskResultDTO> _taskResults;

	/**
	 * Creates a new DTO for an entry that is about to be started.
	 * This create empty result entries for every task.
	 */
	ScheduleEntryControlDTO(final long executionId, final ScheduleEntryDTO entry, final long startTime)
	{
		_executionId = executionId;
		_startTime = startTime;
		// -1 marks an execution that has not finished yet.
		_finishTime = -1;
		_entry = entry;
		_state = RunState.NOT_STARTED;

		// create empty results
		final int len = _entry.getTasks().size();
		final ArrayList<TaskResultDTO> dtos = new ArrayList<TaskResultDTO>(len);
		for (int i = 0; i < len; i++)
		{
			dtos.add(new TaskResultDTO());
		}
		_taskResults = dtos;
	}

	/**
	 * Used for loading, so the task result list is created only in afterLoad.
	 */
	public ScheduleEntryControlDTO()
	{
		_entry = null;
		_startTime = 0l;
		_userId = -1l;
	}

	/**
	 * Returns the executionId.
	 */
	public long getExecutionId()
	{
		return _executionId;
	}

	/**
	 * Returns the startTime.
	 */
	public long getStartTime()
	{
		return _startTime;
	}

	void setStartTime(final long value)
	{
		_startTime = value;
	}

	/**
	 * Returns the finishTime.
	 */
	public long getFinishTime()
	{
		return _finishTime;
	}

	void setFinishTime(final long value)
	{
		_finishTime = value;
	}

	/**
	 * Returns the schedule entry
	 */
	public ScheduleEntryDTO getScheduleEntry()
	{
		return _entry;
	}

	/**
	 * Returns the runstate
	 */
	public RunState getState()
	{
		return _state;
	}

	void setState(final RunState value)
	{
		_state = value;
	}

	/**
	 * Returns the number of fatal errors that occurred.
	 */
	public int getFatalErrorCount()
	{
		return _fatalErrorCount;
	}

	void setFatalErrorCount(final int value)
	{
		_fatalErrorCount = value;
	}

	/**
	 * Returns the number of errors that occurred.
	 */
	public int getErrorCount()
	{
		return _errorCount;
	}

	void setErrorCount(final int value)
	{
		_errorCount = value;
	}

	/**
	 * Returns the number of warnings that occurred.
	 */
	public int getWarningCount()
	{
		return _warningCount;
	}

	void setWarningCount(final int value)
	{
		_warningCount = value;
	}

	/**
	 * Returns the result for the task at the given index.
	 */
	public TaskResultDTO getTaskResult(final int index)
	{
		// The bound is the task count of the entry, not the size of the result list, so both must
		// stay in step.
		final int len = _entry.getTasks().size();
		if (index < 0 || index >= len)
		{
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}
		return _taskResults.get(index);
	}

	@Override
	public ScheduleEntryControlDTO clone()
	{
		try
		{
			// The copy is shallow: the entry and the result list are shared with the source.
			return (ScheduleEntryControlDTO) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new UnsupportedOperationException("clone", e);
		}
	}

	public long getUserId() {
		return _userId;
	}

	public void setUserId(final long userId) {
		_userId = userId;
	}

	/**
	 * Imports the schedule control dto by overriding all the known internal ids by an unique ones.
	 * @param toImportDTO scheduled control dto you want to import
	 * @param idContext idContext containing the new ids
	 * @return a copy of the dto with new ids
	 */
	public static ScheduleEntryControlDTO importDTO(final ScheduleEntryControlDTO toImportDTO, final IdContext idContext) {
		// Because the clone is shallow, the entry and task ids below are also rewritten in the
		// source DTO.
		final ScheduleEntryControlDTO newDTO = toImportDTO.clone();

		newDTO._executionId = idContext.getNewId(newDTO.getExecutionId());

		final ScheduleEntryDTO entry = newDTO._entry;
		entry.setProjectId(idContext.getNewId(entry.getProjectId()));

		for (final ScheduleTaskDTO taskDTO : entry.getTasks())
		{
			// Template ids of 0 or below mean no template and are not remapped.
			if (taskDTO.getTemplateId() > 0)  {
				taskDTO.setTemplateId(idContext.getNewId(taskDTO.getTemplateId()));
			}
		}

		return newDTO;
	}

	/////////////////////////////
	// XMLSerializerHook
	/////////////////////////////
	@Override
	public void beforeSave()
	{

	}

	@Override
	public void afterLoad()
	{
		final List<ScheduleTaskDTO> tasks = (_entry != null) ? _entry.getTasks() : null;
		final int len = (tasks != null) ? tasks.size() : 0;

		// After loading, results are padded up to the task count. Extra results are kept, and a
		// null entry yields an empty list.
		if (_taskResults == null)
		{
			_taskResults = new ArrayList<TaskResultDTO>(len);
		}

		while (_taskResults.size() < len)
		{
			_taskResults.add(new TaskResultDTO());
		}
	}
}
