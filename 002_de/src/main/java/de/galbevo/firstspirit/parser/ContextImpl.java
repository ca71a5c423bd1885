/*
 * Map-backed variable scope. The constructor keeps the given map itself, not a copy, and rewrites
 * its null values to the NULL sentinel, so _getValue can tell a variable set to null from an
 * absent one. Writes keep this rule by storing NULL for null. Removal and the name view work
 * directly on the same map.
 */
package de.galbevo.firstspirit.parser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContextImpl extends AbstractContext {

  private final Map<String, Object> _vars;
  private final String              _name;

  /**
   * create ContextImpl.
   *
   * @param vars Variablmap variable values
   * @param name Contextname
   */
  public ContextImpl(final Map<String, Object> vars, final String name) {
    super();
    this._name = name;
    this._vars = vars;
    // Changes the caller's map in place: {a=null, b=1} becomes {a=NULL, b=1}, so a then reads as
    // null rather than as Undefined.
    for (final Map.Entry<String, Object> entry : _vars.entrySet()) {
      if (entry.getValue() == null) {
        entry.setValue(NULL);
      }
    }
  }

  /**
   * create Context.
   *
   * @param name Contextname
   */
  public ContextImpl(final String name) {
    this(new HashMap<String, Object>(), name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return _name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object _getValue(final String variableName) {
    return this._vars.get(variableName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setVariableValue(final String variableName, final Object value) {
    _setVariableValue(variableName, value);
  }

  /**
   * @param variableName Variablenname
   * @param value        Variablenwert
   */
  protected final void _setVariableValue(final String variableName, final Object value) {
    // Null is stored as NULL, because a plain null would look unset and let lookups fall through
    // to the parent.
    this._vars.put(variableName, value == null ? NULL : value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object removeVariable(final String variableName) {
    // Returns the raw stored value, so a variable set to null comes back as the NULL sentinel, not
    // null.
    return _vars.remove(variableName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getVariableNames() {
    // Read-only view of the live key set; later changes to the scope show through it.
    return Collections.unmodifiableSet(_vars.keySet());
  }

}
