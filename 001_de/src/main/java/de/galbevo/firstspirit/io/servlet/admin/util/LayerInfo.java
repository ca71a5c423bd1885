/*
 * Holds a serializable copy of a database layer's name and parameters. getLayerInfos builds one
 * copy per layer and, for non-admin callers, leaves out the credential keys.
 */
package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.firstspirit.access.database.Layer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container class to allow a LayerInfo object to be serialized.
 */
public class LayerInfo implements Serializable {
  private static final long serialVersionUID = -1645276407435589403L;
  private String _name;
  private Map<String, String> _parameter;

  public LayerInfo(final String name) {
    this._name = name;
    this._parameter = new HashMap<String, String>();
  }

  public String getParameter(final String key) {
    return this._parameter.get(key);
  }

  public List<String> getParameterNames() {
    // Returns a fixed-size snapshot of the keys in HashMap order; it does not track later
    // setParameter calls, and adding to it throws UnsupportedOperationException.
    return Arrays.asList(this._parameter.keySet().toArray(new String[this._parameter.keySet().size()]));
  }

  public void setParameter(final String key, final String value) {
    this._parameter.put(key, value);
  }

  public String getName() {
    return _name;
  }

  public static List<LayerInfo> getLayerInfos(final List<Layer> layerList, final boolean isAdmin) {
    final List<LayerInfo> layerInfos = new ArrayList<LayerInfo>();

    // One LayerInfo is produced per layer, in input order; an empty input list gives an empty
    // result.
    for (final Layer layer : layerList) {
      final LayerInfo layerInfo = new LayerInfo(layer.getName());

      // add parameter to the containing map
      for (final String key : layer.getParameterNames()) {
        // omit jdbc.user and jdbc.password for non admin users
        if (!isAdmin && (key.equals("jdbc.PASSWORD") || key.equals("jdbc.USER"))) {
          continue;
        }
        layerInfo.setParameter(key, layer.getParameter(key));
      }
      layerInfos.add(layerInfo);
    }

    return layerInfos;
  }
}
