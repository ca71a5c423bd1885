/*
 * Keeps variables in an in-memory HashMap as a VariableStorage; setting an existing name replaces
 * its value, and getVariableNames returns the map's live key set.
 */
package de.galbevo.firstspirit.storage.cleanup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapVariableStorage implements VariableStorage {
  private Map<String, Serializable> _map = new HashMap<String, Serializable>();

  public Set<String> getVariableNames() {
    return _map.keySet();
  }

  public Object getVariable(String name) {
    return _map.get(name);
  }

  public void setVariable(String name, Serializable value) {
    _map.put(name, value);
  }

  public void removeVariable(String name) {
    _map.remove(name);
  }
}
