/*
 * Defines a named store of serializable variables that can be listed, read, written and removed.
 */
package de.galbevo.firstspirit.storage.cleanup;

import java.io.Serializable;
import java.util.Set;

public interface VariableStorage {

  public Set<String> getVariableNames();

  public Object getVariable(String name);

  public void setVariable(String name, Serializable value);

  public void removeVariable(String name);
}
