package de.galbevo.common.base.sysbean;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Base of sys bean operations: name, description and signature.
 */
abstract class AbstractOperation implements SysBean.Operation {

  private final String _name;
  private final String _description;
  private final Class<?> _returnType;
  private final Collection<Class<?>> _parameterTypes;

  AbstractOperation(final String name, final String description, final Class<?> returnType, final Class<?>... parameterTypes) {
    _name = name;
    _description = description;
    _returnType = returnType;
    // The list wraps the parameter types and cannot be changed through the getter.
    _parameterTypes = Collections.unmodifiableList(Arrays.asList(parameterTypes));
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getDescription() {
    return _description;
  }

  @Override
  public Class<?> getReturnType() {
    return _returnType;
  }

  @Override
  public Collection<Class<?>> getParameterTypes() {
    return _parameterTypes;
  }

  void checkParameterCount(final Object[] params) {
    // A null array counts as zero parameters, so calling invoke() with no arguments or with null
    // passes for a no-argument operation.
    final int count = params == null ? 0 : params.length;
    if (count != _parameterTypes.size()) {
      // With one declared type and no arguments the message reads "takes 1 parameter(s), got 0".
      throw new IllegalArgumentException("operation '" + _name + "' takes " + _parameterTypes.size() + " parameter(s), got " + count);
    }
  }
}
