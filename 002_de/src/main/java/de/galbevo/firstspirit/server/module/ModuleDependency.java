/*
 * Serializable value describing a hard dependency on a module and component within a project, with
 * an optional version and extra info. The no-arg constructor leaves every field at its default,
 * and the shorter constructors pass null for whatever they omit. Equality compares project id,
 * module name, component name and info but not version, so dependencies differing only in version
 * are equal. hashCode uses a subset of those fields, which keeps it consistent with equals.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.util.Objects;

import java.io.Serializable;

/**
 * Serializable information object for a module's 'hard' (in contrast to 'soft') dependency.
 *
 */
public class ModuleDependency implements Serializable {
    private static final long serialVersionUID = 1;
    private String _moduleName;
    private String _componentName;
    private long _projectId;
    private Serializable _info;
    private String _version;

    public ModuleDependency() {
        // default constructor
    }

    public ModuleDependency(String moduleName, String componentName, long projectId) {
        this(moduleName, componentName, projectId, null, null);
    }

    public ModuleDependency(String moduleName, String componentName, long projectId, String version) {
        this(moduleName, componentName, projectId, version, null);
    }

    public ModuleDependency(String moduleName, String componentName, long projectId, String version, Serializable info) {
        _moduleName = moduleName;
        _componentName = componentName;
        _projectId = projectId;
        _version = version;
        _info = info;
    }

    public String getModuleName() {
        return _moduleName;
    }

    public String getComponentName() {
        return _componentName;
    }

    public long getProjectId() {
        return _projectId;
    }

    public String getVersion() {
        return _version;
    }

    public Object getInfo() {
        return _info;
    }

    @Override
    public int hashCode() {
        // Because + binds tighter than ^, this is (972198 + moduleName hash) XOR 31 *
        // (componentName hash XOR 31 * (int) projectId); the cast keeps only the low 32 bits of
        // the project id.
        return 972198 + _moduleName.hashCode() ^ 31 * (_componentName.hashCode() ^ 31 * (int) _projectId);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ModuleDependency && equals((ModuleDependency) o);
    }

    private boolean equals(ModuleDependency o) {
        return _projectId == o._projectId
            && _moduleName.equals(o._moduleName)
            && _componentName.equals(o._componentName)
            && Objects.equal(_info, o._info);
    }

    @Override
    public String toString() {
        return super.toString() + '{' + _moduleName + '@' + _componentName + ",pid=" + _projectId + ",v=" + _version + ",i=" + _info + '}';
    }

}
