package de.galbevo.firstspirit.server.export;

import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Serializable POJO implementation of {@code ProjectInfo}
 */
public class ProjectInfoImpl implements ProjectInfo, Serializable {
    private static final long serialVersionUID = 4421422759560539490L;

    private List<Properties> _usedLayers;

    private List<String> _usedModuleComponents;

    private String _major;

    private String _minor;

    private String _build;

    private List<ScheduleTaskTemplateDTO> _serverTaskTemplates;

    private boolean _snapshot;

    private List<String> _dependentBackups;

    /**
     * Creates a new ProjectInfo instance.
     */
    public ProjectInfoImpl() {
    }

    /**
     * Returns the layer(s), used by the project.
     * Each layer information is stored in a Properties instance.
     *
     * @return the layer(s), used by the project.
     */
    public List<Properties> getUsedLayers() {
        // Returns the stored list itself, not a copy; null until setUsedLayers has been called.
        return _usedLayers;
    }

    /**
     * Sets the layer(s), used by the project.
     *
     * @param usedLayers the new layers
     */
    protected void setUsedLayers(List<Properties> usedLayers) {
        // The caller's list is kept by reference, so later changes to it show through this
        // instance.
        _usedLayers = usedLayers;
    }

    /**
     * Returns the module components, used by the project.
     *
     * @return the module components used by the project.
     */
    public List<String> getUsedModuleComponents() {
        return _usedModuleComponents;
    }

    /**
     * Sets the module components used by the project.
     *
     * @param usedModuleComponents the new module components
     */
    protected void setUsedModuleComponents(List<String> usedModuleComponents) {
        _usedModuleComponents = usedModuleComponents;
    }

    public String getMajorVersion() {
        return _major;
    }

    protected void setMajorVersion(String major) {
        _major = major;
    }

    public String getMinorVersion() {
        return _minor;
    }

    protected void setMinorVersion(String minor) {
        _minor = minor;
    }

    public String getBuildVersion() {
        return _build;
    }

    protected void setBuildVersion(String build) {
        _build = build;
    }

    /**
     * Unlike the other list getters, this one never returns null: a missing list is replaced by an
     * empty one that is stored, so items added to the result stay in this instance.
     */
    public List<ScheduleTaskTemplateDTO> getServerScheduleTaskTemplates() {
        if (_serverTaskTemplates == null) {
            _serverTaskTemplates = new ArrayList<ScheduleTaskTemplateDTO>();
        }
        return _serverTaskTemplates;
    }

    protected void setServerScheduleTaskTemplates(final List<ScheduleTaskTemplateDTO> serverTaskTemplates) {
        _serverTaskTemplates = serverTaskTemplates;
    }

    public boolean isSnapshot() {
        return _snapshot;
    }

    protected void setSnapshot(final boolean snapshot) {
        _snapshot = snapshot;
    }

    /**
     * May be null if setDependentBackups was never called.
     */
    public List<String> getDependentBackups() {
        return _dependentBackups;
    }

    protected void setDependentBackups(final List<String> dependentBackups) {
        _dependentBackups = dependentBackups;
    }
    
    @Override
    public String toString() {
        // Uses the identity hash code because hashCode is not overridden here.
        final StringBuilder result = new StringBuilder(this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()));
        result.append("\n\tusedLayers: ").append(_usedLayers);
        // The module component list is printed under the label usedWebapps.
        result.append("\n\tusedWebapps: ").append(_usedModuleComponents);
        // Missing version parts print as "null", for example "null.null.null" on a fresh instance.
        result.append("\n\tversion: ").append(_major).append(".").append(_minor).append(".").append(_build);
        return result.toString();
    }
}
