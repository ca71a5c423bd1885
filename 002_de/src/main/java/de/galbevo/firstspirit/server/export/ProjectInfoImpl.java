/*
 * Holds descriptive project data as a serializable bean: used layers, module components, a
 * three-part version, server schedule task templates, a snapshot flag and dependent backups.
 * Values are filled through protected setters and read through the ProjectInfo getters. Setters
 * store the given lists by reference and getters return those same references. Every field except
 * the task templates stays null until it is set.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This ProjectInfo implementation contains basic information about the project.
 */

public class ProjectInfoImpl implements ProjectInfo, Serializable {

    private static final long serialVersionUID = 4421422759560539490L;

    /**
     * One Properties entry per layer; null until setUsedLayers is called.
     */
    private List<Properties> _usedLayers;
    private List<String> _usedModuleComponents;
    private String _major;
    private String _minor;
    private String _build;
    private List<ScheduleTaskTemplateDTO> _serverTaskTemplates;
    private boolean _snapshot;
    private List<String> _dependentBackups;

    @Override
    public List<Properties> getUsedLayers() {
        return _usedLayers;
    }

    protected void setUsedLayers(final List<Properties> usedLayers) {
        this._usedLayers = usedLayers;
    }

    @Override
    public List<String> getUsedModuleComponents() {
        return _usedModuleComponents;
    }

    protected void setUsedModuleComponents(final List<String> usedModuleComponents) {
        this._usedModuleComponents = usedModuleComponents;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ProjectInfo#getMajorVersion()
     */
    @Override
    public String getMajorVersion() {
        return _major;
    }

    /**
     * sets the project versions major
     *
     * @param major
     */
    protected void setMajorVersion(final String major) {
        this._major = major;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ProjectInfo#getMinorVersion()
     */
    @Override
    public String getMinorVersion() {
        return _minor;
    }

    /**
     * Sets the project versions minor
     *
     * @param minor
     */
    protected void setMinorVersion(final String minor) {
        this._minor = minor;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ProjectInfo#getBuildVersion()
     */
    @Override
    public String getBuildVersion() {
        return _build;
    }

    /**
     * sets the project versions build
     *
     * @param build
     */
    protected void setBuildVersion(final String build) {
        this._build = build;
    }

    /**
     * @see de.galbevo.firstspirit.access.export.ProjectInfo#getServerScheduleTaskTemplates()
     */
    @Override
    public List<ScheduleTaskTemplateDTO> getServerScheduleTaskTemplates() {
        // Lazily creates and keeps an empty list, so this getter never returns null, and items
        // added to the returned list stay in this object.
        if(_serverTaskTemplates == null)  {
            _serverTaskTemplates = new ArrayList<>();
        }
        return _serverTaskTemplates;
    }

    /**
     * sets the project tasks serverTaskTemplates
     *
     * @param serverTaskTemplates serverTaskTemplates
     */
    protected void setServerScheduleTaskTemplates(final List<ScheduleTaskTemplateDTO> serverTaskTemplates) {
        // Null is accepted here; the next get call then replaces it with a new empty list.
        this._serverTaskTemplates = serverTaskTemplates;
    }

    @Override
    public boolean isSnapshot() {
        return _snapshot;
    }

    protected void setSnapshot(final boolean snapshot) {
        this._snapshot = snapshot;
    }

    @Override
    public List<String> getDependentBackups() {
        return _dependentBackups;
    }

    protected void setDependentBackups(final List<String> dependentBackups) {
        _dependentBackups = dependentBackups;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Begins with the class name and hex hash code, as Object.toString does, then appends
        // selected fields.
        final StringBuilder result = new StringBuilder(getClass().getName() + "@" + Integer.toHexString(hashCode()));
        result.append("\n\tusedLayers: ").append(_usedLayers);
        // Module components appear under the label usedWebapps.
        result.append("\n\tusedWebapps: ").append(_usedModuleComponents);
        // Example: major 5, minor 2 and build 17 give version 5.2.17; unset parts print as null,
        // so an empty instance shows null.null.null. Templates, the snapshot flag and dependent
        // backups are left out.
        result.append("\n\tversion: ").append(_major).append(".").append(_minor).append(".").append(_build);
        return result.toString();
    }
}
