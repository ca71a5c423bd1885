/*
 * Wraps a scheduler task DTO for editing and keeps two DTOs: the task's own (original) DTO and the
 * effective one. The effective DTO is the linked template's task DTO when the task refers to a
 * template by a positive id. Name, activity, parallel, cluster-node, fault and template-id
 * settings always read and write the original DTO. Description, project flag and remote type go
 * through the effective DTO, which is also what subclasses reach through getDto(). Every setter
 * here checks permission first, changes the DTO only when the value differs, and then reports the
 * change to the owning entry.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.RemoteTaskType;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTestResult;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;

import java.util.Collections;
import java.util.List;

public abstract class ScheduleTaskImpl<T extends ScheduleTaskDTO> implements ScheduleTask {
	private final static Class<?> LOGGER = ScheduleTaskImpl.class; 

	/**
	 * The task's own DTO; it holds the template id and the settings that stay per task even when a
	 * template is linked.
	 */
	private T _orgDto;
	/**
	 * The effective DTO: the template task's DTO when a template was found, otherwise the same
	 * object as _orgDto.
	 */
	private T _dto;
	private ScheduleEntryImpl _entry;
	private boolean _isReference;
	/**
	 * Cached template wrapper, filled lazily by getTemplate() and cleared when setTemplate()
	 * changes the link.
	 */
	private ScheduleTaskTemplateImpl _taskTemplate;

	protected ScheduleTaskImpl(ScheduleEntryImpl entry, T dto) {
		_orgDto = dto;
		// The entry must be set before the template lookup below, since getTemplateDto reaches the
		// schedule manager through getScheduleEntry().
		_entry = entry; // is a dummy entry for tasks contained in templates

		if (dto.getTemplateId() > 0) {
			T templateDto = getTemplateDto(dto.getTemplateId());
			if (templateDto != null) {
				_dto = templateDto;
			} else {
				// A missing template does not fail construction; the task falls back to its own
				// DTO and so behaves as an unlinked task.
				Logging.logWarning("schedule task template with id " + dto.getTemplateId() + " not found", LOGGER);
				_dto = dto;
			}
		} else {
			_dto = dto;
		}
	}

	@SuppressWarnings("unchecked")
	private T getTemplateDto(long templateId) {
		AdminImpl adminService = getScheduleEntry().getAdminService();
		final ScheduleManager manager = adminService.getManagerProvider().getManager(ScheduleManager.class);
		final ScheduleTaskTemplateDTO scheduleTaskTemplateDTO = manager.getScheduleTaskTemplate(templateId);
		if (scheduleTaskTemplateDTO != null) {
			// Unchecked cast: the template's task DTO is assumed to be of the same DTO class as
			// this task.
			return (T) scheduleTaskTemplateDTO.getTask();
		}
		return null;
	}

	protected T getDto() {
		return _dto;
	}
	
	final T getOriginalDto() {
		return _orgDto;
	}

	@Override
	public ScheduleEntryImpl getScheduleEntry() {
		// _entry may be null; fall back to a dummy entry
		if (_entry == null) {
			// The dummy entry has id -1 and no admin service; it is created once and then kept.
			_entry = new ScheduleEntryImpl(new ScheduleEntryDTO(-1, "dummy"), null);	
		}
		
		return _entry; 
	}
	
	protected final void setChanged() {
		_entry.setChanged(this);
	}

	@Override
	public final ScheduleTaskTestResult test() {		
		List<String> checkedParams = checkParams();
		
		if (!checkedParams.isEmpty()) {
			// Lists one problem per line after a header, with capacity sized at about 100
			// characters per problem. Two problems give 0 fatal, 2 errors and 0 warnings, so
			// wasSuccessful() is false and the entry test never runs.
			StringBuilder builder = new StringBuilder(checkedParams.size() * 100);
			builder.append("Params are not ok:");
			
			for (String s : checkedParams) {
				builder.append('\n').append(s);
			}
			
			return new ScheduleTaskTestResultImpl(
				builder.toString(), 
				0, 
				checkedParams.size(), 
				0
			);
		}
		
		// The effective DTO is handed to the entry's test only when no parameter problems were
		// found.
		return _entry.test(getDto());
	}
	
	@Override
	public String getName() {
		// The name is read from and written to the original DTO, never the template DTO.
		return getOriginalDto().getName();
	}
	
	@Override
	public void setName(String value) {
		checkChangePermission();
		
		if (notEqual(value, getName())) {
			getOriginalDto().setName(value);
			setChanged();
		}
	}
	
	@Override
	public String getDescription() {
		return getDto().getDescription();
	}
	
	@Override
	public void setDescription(String value) {
		checkChangePermission();
		
		if (notEqual(getDescription(), value)) {
			getDto().setDescription(value);
			setChanged();
		}
	}
	
	@Override
	public boolean isProjectTask() {
		return getDto().isProjectTask();
	}
	
	@Override
	public List<String> checkParams() {
		return Collections.emptyList();
	}
	
	@Override
	public boolean getExecuteParallel() {
		return getOriginalDto().getExecuteParallel();
	}
	
	@Override
	public void setExecuteParallel(boolean value) {
		checkChangePermission();
		
		if (value != getExecuteParallel()) {
			getOriginalDto().setExecuteParallel(value);
			setChanged();
		}
	}
	
	@Override
	public boolean isActive() {
		return getOriginalDto().isActive();
	}
	
	@Override
	public void setActive(boolean value) {
		checkChangePermission();
		
		if (value != isActive()) {
			getOriginalDto().setActive(value);
			setChanged();
		}
	}

	public boolean isChangeable() {
		// Changes are possible only for a non-reference task whose entry is locked.
		return !_isReference && _entry.isLocked();
	}
	
	protected void checkChangePermission() {
		// A reference task is rejected before the entry's own permission check runs.
		if (_isReference) {
			throw new SecurityException("is reference");
		}
		_entry.checkChangePermission();
	}
	
	boolean isReference() {
		return _isReference;
	}

	void setReference(boolean value) {
		_isReference = value;
	}
	
	@Override
	public ScheduleTaskTemplate getTemplate() {
		if (_taskTemplate == null && hasTemplate()) {
			AdminImpl adminService = getScheduleEntry().getAdminService();
			final ScheduleManager manager = adminService.getManagerProvider().getManager(ScheduleManager.class);
			final ScheduleTaskTemplateDTO templateDTO = manager.getScheduleTaskTemplate(getOriginalDto().getTemplateId());
			if (templateDTO != null) {
				_taskTemplate = new ScheduleTaskTemplateImpl(templateDTO, adminService);
			}
		}
		return _taskTemplate;
	}
	
	@Override
	public void setTemplate(ScheduleTaskTemplate template) {
		checkChangePermission();
		
		// Removing a template is refused when the current template forbids copying, because its
		// values would otherwise be copied into the task. The current template is loaded through
		// getTemplate() for the check.
		if (template == null && getTemplate() != null && !_taskTemplate.isCopyAllowed()) {
			throw new SecurityException("copy not allowed for current template");
		}
		
		// A null template maps to id -1, which hasTemplate() treats as no template because only
		// positive ids count.
		long templateId = template != null ? template.getId() : -1; 

		// Setting the current template id again changes nothing and does not mark the entry
		// changed.
		if (templateId != getOriginalDto().getTemplateId()) {
			T templateDto = null;
			if (templateId > 0) {
				templateDto = getTemplateDto(templateId);
				if (templateDto == null) {
					Logging.logWarning("schedule task template with id " + templateId + " not found", LOGGER);
				}
			}
			// Falls back to the original DTO when unlinking or when the new template is not found.
			// The cached wrapper is cleared so that getTemplate() reloads for the new id.
			_dto = templateDto != null ? templateDto : getOriginalDto();
			_taskTemplate = null;
			getOriginalDto().setTemplateId(templateId);
			setChanged();
		}
	}
	
	@Override
	public boolean hasTemplate() {
		return getOriginalDto().getTemplateId() > 0;
	}
		
	@Override
	public boolean isExecuteOnClusterNode() {
		return getOriginalDto().isExecuteOnClusterNode();
	}

	@Override
	public void setExecuteOnClusterNode(boolean value) {
		checkChangePermission();
		
		if (value != isExecuteOnClusterNode()) {
			getOriginalDto().setExecuteOnClusterNode(value);
			setChanged();
		}
	}

	@Override
	public String getClusterNodeName() {
		return getOriginalDto().getClusterNodeName();
	}
	
	@Override
	public void setClusterNodeName(String value) {
		checkChangePermission();
		
		if (notEqual(value, getClusterNodeName())) {
			getOriginalDto().setClusterNodeName(value);
			setChanged();
		}
	}
	
	@Override
	public RemoteTaskType getRemoteTaskType() {
		return _dto.getRemoteTaskType();
	}
	
	@Override
	public boolean getExecuteInFault() {
		return getOriginalDto().getExecuteInFault();
	}

	@Override
	public void setExecuteInFault(boolean value) {
		checkChangePermission();

		if (value != getExecuteInFault()) {
			getOriginalDto().setExecuteInFault(value);
			setChanged();
		}
	}

	protected static <T> boolean notEqual(T a, T b) {
		// Null-safe inequality: two nulls count as equal, while null against "x" counts as not
		// equal.
		return a == null ? b != null : !a.equals(b);
	}

	@Override
	public int hashCode() {
		// Derived from the effective DTO, matching equals(), so two instances of the same class
		// over equal effective DTOs hash alike.
		return _dto.hashCode() ^ 0xd55955ee;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o != null && o.getClass() == getClass() && _dto.equals(((ScheduleTaskImpl<?>) o)._dto);
	}
}
