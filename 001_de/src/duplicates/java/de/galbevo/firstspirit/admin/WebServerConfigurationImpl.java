/*
 * Exposes one web server configuration of a schedule entry by reading and writing a DTO it was
 * built with. Each setter first calls fs_access_012 on the entry, then compares the new value with
 * the current one. Only when they differ does it write the DTO and call fs_access_009, so setting
 * an equal value changes nothing. The start node is kept in the DTO as a numeric id and resolved
 * through the entry's project when read.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.schedule.WebServerConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.scheduler.WebServerConfigurationDTO;

public class WebServerConfigurationImpl implements WebServerConfiguration {
	private ScheduleEntryImpl _entry;
	private final WebServerConfigurationDTO _dto;

	WebServerConfigurationImpl(final ScheduleEntryImpl entry, final WebServerConfigurationDTO dto) {
		_entry = entry;
		_dto = dto;
	}

	@Override
	public String getPath() {
		return getDto().getPath();
	}

	@Override
	public void setPath(final String value) {
		getScheduleEntry().fs_access_012();
		final String oldValue = getPath();
		// Null-aware comparison: null replaced by null counts as unchanged, and null replaced by a
		// string (or the reverse) counts as a change.
		if ((oldValue == null) ? (value != null) : !oldValue.equals(value)) {
			getDto().setPath(value);
			getScheduleEntry().fs_access_009();
		}
	}

	@Override
	public String getDirectory1() {
		return getDto().getDirectory1();
	}

	@Override
	public void setDirectory1(final String value) {
		getScheduleEntry().fs_access_012();
		// The value must not be null here, because equals is called on it and a null value throws
		// NullPointerException.
		if (!value.equals(getDirectory1())) {
			getDto().setDirectory1(value);
			getScheduleEntry().fs_access_009();
		}
	}

	@Override
	public String getDirectory2() {
		return getDto().getDirectory2();
	}

	@Override
	public void setDirectory2(final String value) {
		getScheduleEntry().fs_access_012();
		if (!value.equals(getDirectory2())) {
			getDto().setDirectory2(value);
			getScheduleEntry().fs_access_009();
		}
	}

	@Override
	public boolean getUseProjectStartpage() {
		return getDto().getUseProjectStartpage();
	}

	@Override
	public void setUseProjectStartpage(final boolean value) {
		getScheduleEntry().fs_access_012();
		if (value != getUseProjectStartpage()) {
			getDto().setUseProjectStartpage(value);
			getScheduleEntry().fs_access_009();
		}
	}

	@Override
	public IDProvider getStartNode() {
		final ProjectImpl project = getScheduleEntry().getProject();
		if (project == null) {
			// Without a project there is no user service through which to resolve the stored id.
			throw new IllegalStateException();
		}
		final UserService userService = project.getUserService();
		// Resolves the stored id in the site store obtained with the flag false.
		return userService.getStore(Store.Type.SITESTORE, false).getStoreElement(getDto().getStartNodeId());
	}

	@Override
	public void setStartNode(final IDProvider node) {
		getScheduleEntry().fs_access_012();
		// A null node is stored as -1, so calling setStartNode(null) when the id is already -1
		// leaves everything untouched.
		final long id = (node != null) ? node.getId() : -1;
		if (id != getDto().getStartNodeId()) {
			getDto().setStartNodeId(id);
			getScheduleEntry().fs_access_009();
		}
	}

	@Override
	public boolean getUseCustomAccessFile() {
		return getDto().getUseCustomAccessFile();
	}

	@Override
	public void setUseCustomAccessFile(final boolean value) {
		getScheduleEntry().fs_access_012();
		if (value != getUseCustomAccessFile()) {
			getDto().setUseCustomAccessFile(value);
			getScheduleEntry().fs_access_009();
		}
	}

	@Override
	public String getAccessFileContent() {
		return getDto().getAccessFileContent();
	}

	@Override
	public void setAccessFileContent(final String value) {
		getScheduleEntry().fs_access_012();
		final String oldValue = getAccessFileContent();
		if ((oldValue == null) ? (value != null) : !oldValue.equals(value)) {
			getDto().setAccessFileContent(value);
			getScheduleEntry().fs_access_009();
		}
	}

    @Override
	public Type getType() {
        // The DTO holds the enum ordinal, so a stored 1 maps to the second Type constant. An int
        // outside the constants' range throws ArrayIndexOutOfBoundsException.
        return Type.values()[getDto().getType()];
    }

    @Override
    public void setType(Type type) {
        getScheduleEntry().fs_access_012();
        if (type != getType()) {
            // Storing the ordinal means reordering the Type constants changes what already stored
            // values mean.
            getDto().setType(type.ordinal());
            getScheduleEntry().fs_access_009();
        }
    }

	final WebServerConfigurationDTO getDto() {
		return _dto;
	}

	final ScheduleEntryImpl getScheduleEntry() {
		return _entry;
	}
}
