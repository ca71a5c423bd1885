/*
 * Wraps one execution record of a schedule entry (a ScheduleEntryControlDTO) and exposes it as a
 * ScheduleEntryControl. Reads go to the DTO currently held. Stop, wait and refresh are handed to
 * ScheduleStorageImpl, which may swap in a newer DTO through setDto. The schedule entry is built
 * lazily as a detached instance and dropped after awaitTermination, so it is rebuilt from the
 * updated DTO. The inner state and task-result views read the outer DTO on every call, so they
 * follow a replaced DTO, but the list of task results is built only once.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryState;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryControlDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.TaskResultDTO;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ScheduleEntryControlImpl implements ScheduleEntryControl {

	/**
	 * Not final because the storage replaces it on refresh and after awaitTermination, and every
	 * getter reads it anew.
	 */
	private ScheduleEntryControlDTO _controlDto;
	private final ScheduleStorageImpl _storage;
	private ScheduleEntryImpl _entry;
	private ScheduleEntryStateImpl _scheduleEntryState;

	/**
	 * Package-private; the storage creates a new instance for each DTO it lists, so instances are
	 * not shared or cached.
	 */
	ScheduleEntryControlImpl(final ScheduleEntryControlDTO dto, final ScheduleStorageImpl storage) {
		setDto(dto);
		_storage = storage;
	}

	void setDto(final ScheduleEntryControlDTO dto) {
		_controlDto = dto;
	}


	@Override
	public long getId() {
		return _controlDto.getExecutionId();
	}

	@Override
	public User getUser() {
		return _storage.getUserById(_controlDto.getUserId());
	}

	@Override
	public Date getStartTime() {
		return new Date(_controlDto.getStartTime());
	}


	@Override
	public Date getFinishTime() {
		// A finish time of zero or less means the run has not finished and is reported as null;
		// for example 0 gives null, not the epoch.
		if (_controlDto.getFinishTime() > 0) {
			return new Date(_controlDto.getFinishTime());
		}
		return null;
	}

	@Override
	public ScheduleEntryImpl getScheduleEntry() {
		// Created once from the DTO's entry as a detached instance: not cached by the storage, and
		// the storage rejects refresh on it.
		if (_entry == null) {
			_entry = _storage.createDetachedInstance(_controlDto.getScheduleEntry());
		}
		return _entry;
	}

	@Override
	public boolean isRunning() {
		return _controlDto.getState() == RunState.RUNNING;
	}

	@Override
	public void stopExecution() {
		_storage.stopExecution(this);
	}

	@Override
	public void awaitTermination() {
		// Only waits while running or not yet started, so a finished run returns at once. After
		// the wait the storage may have set a new DTO, so clearing _entry makes the next
		// getScheduleEntry rebuild it from that DTO.
		if (isRunning() || _controlDto.getState() == RunState.NOT_STARTED) {
			_storage.awaitTermination(this);
			_entry = null;
		}
	}

	@Override
	public ScheduleEntryState getState() {
		// One state view per control, created on first use; it reads _controlDto on each call, so
		// it tracks later DTO replacements.
		if (_scheduleEntryState == null) {
			_scheduleEntryState = new ScheduleEntryStateImpl();
		}
		return _scheduleEntryState;
	}

	@Override
	public void refresh() {
		_storage.refresh(this);
	}

	public int getFatalErrorCount() {
		return _controlDto.getFatalErrorCount();
	}

	public int getErrorCount() {
		return _controlDto.getErrorCount();
	}

	public int getWarningCount() {
		return _controlDto.getWarningCount();
	}

	public String getRunState() {
		// Text of the DTO's RunState value.
		return _controlDto.getState().toString();
	}


	private class ScheduleEntryStateImpl implements ScheduleEntryState {
		private List<TaskResult> _taskResults;

		@Override
		public long getId() {
			return _controlDto.getExecutionId();
		}

		@Override
		public Date getStartTime() {
			return new Date(_controlDto.getStartTime());
		}

		@Override
		public Date getFinishTime() {
			// Unlike the outer getFinishTime, zero is converted too, giving a Date at the epoch.
			return new Date(_controlDto.getFinishTime());
		}

		@Override
		public List<TaskResult> getTaskResults() {
			// Built once, with one result per task DTO in task order. Index i ties each result to
			// _controlDto.getTaskResult(i) and to the storage's per-task logfile index. A later
			// refresh does not rebuild this list.
			if (_taskResults == null) {
				final ScheduleEntryImpl scheduleEntry = getScheduleEntry();
				final List<ScheduleTaskDTO> taskDTOs = _controlDto.getScheduleEntry().getTasks();
				final int len = taskDTOs.size();
				final ArrayList<TaskResult> list = new ArrayList<>(len);
				for (int i = 0; i < len; i++) {
					final ScheduleTaskDTO taskDTO = taskDTOs.get(i);
					ScheduleTask task;
					try {
						task = scheduleEntry.createTask(taskDTO);
					} catch (IllegalArgumentException e) {
						Logging.logError(e.toString(), e, ScheduleEntryControlImpl.class);
						task = new ScheduleTaskImpl<ScheduleTaskDTO>(scheduleEntry, taskDTO) {};
					}
					list.add(new TaskResultImpl(task, i));
				}
				// Callers get a read-only view; add or remove throws
				// UnsupportedOperationException.
				_taskResults = Collections.unmodifiableList(list);
			}

			return _taskResults;
		}

		@Override
		public RunState getState() {
			return _controlDto.getState();
		}

		@Override
		public InputStream getLogfile() throws FileNotFoundException {
			return _storage.getLogfile(_controlDto);
		}

		@Override
		public long getLogfileSize() throws FileNotFoundException {
			return _storage.getLogfileSize(_controlDto);
		}
	}


	private class TaskResultImpl implements TaskResult {
		private final ScheduleTask _task;
		private final int _index;


		TaskResultImpl(final ScheduleTask task, final int index) {
			_task = task;
			_index = index;
		}

		/**
		 * Looked up on every call instead of being kept, so results show the latest DTO after the
		 * outer control is refreshed.
		 */
		private TaskResultDTO getDto() {
			return _controlDto.getTaskResult(_index);
		}

		@Override
		public boolean isFinished() {
			// A finish time of exactly zero means the task has not finished.
			return getDto().getFinishTime() != 0;
		}

		@Override
		public Date getStartTime() {
			// Zero means not started and becomes null instead of an epoch Date.
			if (getDto().getStartTime() == 0) {
				return null;
			}
			return new Date(getDto().getStartTime());
		}

		@Override
		public Date getFinishTime() {
			if (getDto().getFinishTime() == 0) {
				return null;
			}
			return new Date(getDto().getFinishTime());
		}

		@Override
		public String getComment() {
			return getDto().getComment();
		}

		@Override
		public RunState getState() {
			return getDto().getState();
		}

		@Override
		public int getFatalErrorCount() {
			return getDto().getFatalErrorCount();
		}

		@Override
		public int getErrorCount() {
			return getDto().getErrorCount();
		}

		@Override
		public int getWarningCount() {
			return getDto().getWarningCount();
		}

		@Override
		public InputStream getLogfile() throws FileNotFoundException {
			// The index selects this task's log within the execution.
			return _storage.getLogfile(_controlDto, _index);
		}

		@Override
		public long getLogfileSize() throws FileNotFoundException {
			return _storage.getLogfileSize(_controlDto, _index);
		}

		@Override
		public ScheduleTask getTask() {
			return _task;
		}

		@Override
		public Serializable getTaskInfoBean() {
			return getDto().getTaskInfoBean();
		}

		@Override
		public void setTaskInfoBean(final Serializable taskInfoBean) {
			// Writes into the task result of the DTO now held by the outer control; no storage
			// call is made here.
			getDto().setTaskInfoBean(taskInfoBean);
		}
	}
}
