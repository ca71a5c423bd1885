/*
 * Base for template variable scopes that chain to a parent scope. Subclasses supply only the raw
 * lookup _getValue, where null means unset and the NULL sentinel means set to null.
 * getVariableValue walks up the parents until one holds the name, and getDefinedVariableValue
 * looks only at this scope; both return an Undefined marker when nothing is found.
 */
package de.galbevo.firstspirit.parser;

import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.parser.eval.Undefined;

public abstract class AbstractContext implements Context {

  /**
   * Sentinel for a variable explicitly set to null. It is a fresh empty array compared by
   * identity, and both getters turn it back into null.
   */
  public static final Object NULL = new int[0];

  private Context            _parent;

  /**
   * create AbstractContext.
   */
  protected AbstractContext() {}

  /**
   * {@inheritDoc}
   */
  @Override
  public final Context getParentContext() {
    return _parent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void setParentContext(final Context superContext) {
    this._parent = superContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Object getVariableValue(final String variableName) {
    final Object result = _getValue(variableName);
    if (result != null) {
      //check NULL
      if (result == NULL) {
        return null;
      }
      return result;
    }

    // At the root of the chain an unset name yields an Undefined object carrying the name, not
    // null.
    if (_parent == null) {
      return new Undefined(variableName);
    }

    return _parent.getVariableValue(variableName);
  }

  /**
   * @param variableName Variablenname
   * @return the variable value used by getValue
   */
  protected abstract Object _getValue(final String variableName);

  /**
   * {@inheritDoc}
   */
  @Override
  public final Object getDefinedVariableValue(final String variableName) {
    final Object result = _getValue(variableName);
    //check NULL
    if (result == NULL) {
      return null;
    }
    if (result == null) {
      //result is not defined
      return new Undefined(variableName);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object removeVariable(final String variableName) {
    // Scopes are read-only unless a subclass overrides this.
    throw new UnsupportedOperationException();
  }

}
