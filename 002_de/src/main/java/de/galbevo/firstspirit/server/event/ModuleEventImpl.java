/*
 * Module event carrying an operation, module name, version and the version it was updated from.
 * Equality covers all four values, while the hash uses only operation and module name, so events
 * that differ only in version share a hash code.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.util.Objects;

public class ModuleEventImpl extends EventImpl implements ModuleEvent {
  private static final long serialVersionUID = 2L;

  private final Operation _operation;
  private final String _module;
  private final String _version;
  private final String _updatedFrom;

  public ModuleEventImpl(final Operation operation, final String moduleName, final String version, final String updatedFrom) {
    super(EventType.MODULE);

    _operation = operation;
    _module = moduleName;
    _version = version;
    _updatedFrom = updatedFrom;
  }

  @Override
  public Operation getOperation() {
    return _operation;
  }

  @Override
  public String getModuleName() {
    return _module;
  }

  @Override
  public String getVersion() {
    return _version;
  }

  @Override
  public String getUpdatedFromVersion() {
    return _updatedFrom;
  }

  @Override
  public int hashCode() {
    // Operation and module name must be non-null here, while version and updatedFrom may be null
    // because they are not hashed.
    return _operation.hashCode() ^ _module.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    // Any ModuleEvent implementation can compare equal, since the values are read through the
    // interface getters.
    return obj instanceof ModuleEvent && equals((ModuleEvent) obj);
  }

  private boolean equals(final ModuleEvent event) {
    // Objects.equal is used so null versions compare equal to each other.
    return Objects.equal(_operation, event.getOperation())
        && Objects.equal(_module, event.getModuleName())
        && Objects.equal(_version, event.getVersion())
        && Objects.equal(_updatedFrom, event.getUpdatedFromVersion());
  }

  @Override
  public String toString() {
    return "ModuleEvent[" + _operation + ",module=" + _module + ",version=" + _version + ",updatedFrom=" + _updatedFrom + ']';
  }
}
