/*
 * Exposes a project's preview viewport by wrapping a PreviewViewportDTO. Getters read the DTO
 * directly. Each setter checks CHANGE_PROJECT permission, takes the project's write lock, writes
 * the DTO and marks the project changed before releasing the lock. The template set is stored only
 * as an id and is resolved against the project's template sets on each read.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.client.io.PublicAccess;

import java.util.concurrent.locks.Lock;

/**
 * Implementation of {@link de.galbevo.firstspirit.access.project.PreviewViewport}.
 */
public class PreviewViewportImpl extends PublicAccess implements PreviewViewport {

	private final ProjectImpl _project;
	/**
	 * Not final because setDto can replace the backing DTO.
	 */
	private PreviewViewportDTO _dto;


	protected PreviewViewportImpl(final PreviewViewportDTO dto, final ProjectImpl project) {
		super(project.getConnection());
		_dto = dto;
		_project = project;
	}


	public PreviewViewportDTO getDTO() {
		return _dto;
	}


	public void setDto(final PreviewViewportDTO value) {
		assert value != null;
		_dto = value;
	}


	public ViewportIcon getIcon() {
		return _dto.getIcon();
	}


	public void setIcon(final ViewportIcon icon) {
		// This sequence is the same in every setter here: check permission, hold the write lock,
		// change the DTO, call setChanged, unlock in finally.
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
		final Lock lock = _project.writeLock();
		try {
			_dto.setIcon(icon);
			_project.setChanged();
		}
		finally {
			lock.unlock();
		}
	}


	public int getWidth() {
		return _dto.getWidth();
	}


	public void setWidth(final int width) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
		final Lock lock = _project.writeLock();
		try {
			_dto.setWidth(width);
			_project.setChanged();
		}
		finally {
			lock.unlock();
		}
	}


	public int getHeight() {
		return _dto.getHeight();
	}


	public void setHeight(final int height) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
		final Lock lock = _project.writeLock();
		try {
			_dto.setHeight(height);
			_project.setChanged();
		}
		finally {
			lock.unlock();
		}
	}


	public int getScaling() {
		return _dto.getScaling();
	}


	public void setScaling(final int scaling) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
		final Lock lock = _project.writeLock();
		try {
			_dto.setScaling(scaling);
			_project.setChanged();
		}
		finally {
			lock.unlock();
		}
	}


	/**
	 * The template set is found by a linear search over the project's template sets. For example,
	 * id 5 with sets 3 and 5 returns the second one. An id of 0, or an id that no set has any
	 * longer, returns null.
	 */
	public TemplateSet getTemplateSet() {
		final long templateSetId = _dto.getTemplateSetId();
		if (templateSetId != 0) {
			for (final TemplateSet templateSet : _project.getTemplateSets()) {
				if (templateSetId == templateSet.getId()) {
					return templateSet;
				}
			}
		}
		return null;
	}


	public void setTemplateSet(final TemplateSet templateSet) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
		final Lock lock = _project.writeLock();
		try {
			// A null argument clears the assignment by storing 0, which getTemplateSet reads back
			// as null.
			if (templateSet != null) {
				_dto.setTemplateSetId(templateSet.getId());
			}
			else {
				_dto.setTemplateSetId(0);
			}
			_project.setChanged();
		}
		finally {
			lock.unlock();
		}
	}

}
