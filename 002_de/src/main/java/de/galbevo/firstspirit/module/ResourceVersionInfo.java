/*
 * Holds an immutable record of one module resource: its module name, optional resource name,
 * required file and optional version, built directly or from a resource descriptor. Sorting orders
 * entries by version (reversed), then by resource, then by module name. Equality and hashing use
 * only module name, file and version.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;

import java.io.Serializable;
import java.util.Objects;

/**
 * Resource version information for {@link AbstractDescriptor.ResourceDescriptor}.
 */
public class ResourceVersionInfo implements Comparable<ResourceVersionInfo>, Serializable {
  private static final long serialVersionUID = 1l;

  private final String _moduleName;
  /**
   * The resource name and version may be null; only the module name and the file are checked.
   */
  private final String _resourceName, _resourceFile, _version;

  /**
   * The descriptor must be non-null, since its getters are called before any check.
   */
  public ResourceVersionInfo(final String moduleName, final AbstractDescriptor.ResourceDescriptor resource) {
    this(moduleName, resource.getName(), resource.getResource(), resource.getVersion());
  }

  public ResourceVersionInfo(final String moduleName,
                             final String resourceName, final String resourceFile, final String version) {
    _moduleName = Objects.requireNonNull(moduleName, "Module name is null!");

    _resourceName = resourceName;
    _resourceFile = Objects.requireNonNull(resourceFile, "Resource file is null!");

    _version = version;
  }

  /*
   * Getter
   */

  public String getModuleName() {
    return _moduleName;
  }

  public String getResourceName() {
    return _resourceName;
  }

  public String getResourceFile() {
    return _resourceFile;
  }

  public String getVersion() {
    return _version;
  }

  /*
   * Object methods
   */

  @Override
  public int compareTo(ResourceVersionInfo rvi) {
    int i;

    // Compare version (inverse!)
    i = -AbstractDescriptor.compareVersion(_version, rvi.getVersion());
    if (i != 0) return i;

    // Compare resource
    i = compareResource(rvi);
    if (i != 0) return i;

    // Compare module name
    return _moduleName.compareTo(rvi.getModuleName());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof ResourceVersionInfo)) return false;

    ResourceVersionInfo rvi = (ResourceVersionInfo) obj;

    // The resource name is left out here, and hashCode uses the same three fields, so equal
    // objects share a hash.
    return _moduleName.equals(rvi.getModuleName()) &&
        _resourceFile.equals(rvi.getResourceFile()) &&
        Objects.equals(_version, rvi.getVersion());
  }

  @Override
  public int hashCode() {
    return Objects.hash(_moduleName, _resourceFile, _version);
  }

  @Override
  public String toString() {
    return "ResourceVersionInfo{" +
        "module=" + _moduleName +
        ", resource=" + _resourceName +
        ", file=" + _resourceFile +
        ", version=" + _version +
        '}';
  }

  /*
   * Private methods
   */

  private int compareResource(ResourceVersionInfo rvi) {
    // Names are compared only when both are present; if either is null, the two entries are
    // ordered by file.
    if (_resourceName != null && rvi.getResourceName() != null) {
      return _resourceName.compareTo(rvi.getResourceName());
    }
    return _resourceFile.compareTo(rvi.getResourceFile());
  }
}
