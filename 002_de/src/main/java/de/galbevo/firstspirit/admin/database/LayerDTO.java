/*
 * Holds one database layer as a name plus a map of string parameters. It is read from and written
 * back to flat properties in which each key carries the prefix "name.". The parameter setters drop
 * entries instead of storing empty markers. equals and hashCode use the name only, while ordering
 * puts layers without a schema first, then sorts by schema and then by name.
 */
package de.galbevo.firstspirit.admin.database;

import de.galbevo.common.base.Logging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A database layer DTO.
 */
public final class LayerDTO implements Comparable<LayerDTO>, Serializable
{
  private static final long serialVersionUID = 0;

  private final String _name;
  private final Map<String, String> _params;

  public LayerDTO(final String name)
  {
    _name = name;
    _params = new HashMap<>();
  }

  public LayerDTO(final String name, final Properties config)
  {
    _name = name;
    _params = new HashMap<>();

    for (Map.Entry<Object, Object> entry : config.entrySet())
    {
      final String paramName = (String) entry.getKey();
      // Only keys with this layer's name followed by a dot are taken, and the prefix is stripped.
      // For layer "db1", "db1.jdbc.URL" becomes "jdbc.URL", and "db10.x" is skipped. Keys and
      // values are cast to String, so a non-String entry throws ClassCastException.
      if (paramName.startsWith(_name + '.'))
      {
        setParameter(paramName.substring(_name.length() + 1), (String) entry.getValue());
      }
    }
  }

  public String getName()
  {
    return _name;
  }

  /**
   * Returns a sorted list of all parameter names.
   *
   * @return a list of all parameter names
   */
  public List<String> getParameterNames()
  {
    ArrayList<String> result = new ArrayList<>(_params.keySet());
    Collections.sort(result);
    return result;
  }

  /**
   * Returns the specified parameter from the list of all database properties.
   *
   * @param name the name of the parameter
   *
   * @return the parameter value specified using the provided name
   */
  public String getParameter(final String name)
  {
    return _params.get(name);
  }


  public void setParameter(final String name, final String value)
  {
    // Both null and the literal string "null" remove the parameter instead of storing it. The
    // string case also logs a warning with a stack trace, to show who passed it.
    if (value == null)
    {
      removeParameter(name);
    }
    else if ("null".equals(value)) {
      Logging.logWarning("parameter '" + name + "' is \"null\" -> removing parameter",new Exception("debug"),LayerDTO.class);
      removeParameter(name);
    }
    else
    {
      _params.put(name, value);
    }
  }


  public void setParameters(final Map<String, String> props)
  {
    // This replaces the parameters rather than merging them: existing parameters are cleared
    // first, then each entry goes through setParameter's null rules.
    clearParameter();
    for (Map.Entry<String, String> entry : props.entrySet())
    {
      setParameter(entry.getKey(), entry.getValue());
    }
  }


  public void clearParameter()
  {
    _params.clear();
  }


  public void removeParameter(final String name)
  {
    _params.remove(name);
  }


  public Map<String, String> getParameters(final boolean withPrefix)
  {
    Map<String, String> result = new HashMap<>();
    if (withPrefix)
    {
      for (Map.Entry<String, String> entry : _params.entrySet())
      {
        // Puts the "name." prefix back, which makes this the inverse of the Properties
        // constructor. Either way the caller gets a new map, so editing it does not change this
        // DTO.
        result.put(_name + '.' + entry.getKey(), entry.getValue());
      }
    }
    else
    {
      result.putAll(_params);
    }
    return result;
  }


  @Override
  public int hashCode()
  {
    // Identity is the layer name alone, so two DTOs with different parameters but the same name
    // are equal, and collection lookups match on name.
    return _name.hashCode();
  }


  @Override
  public boolean equals(final Object o)
  {
    return o instanceof LayerDTO && _name.equals(((LayerDTO)o)._name);
  }


  @Override
  public String toString()
  {
    return "LayerDTO[" + _name + ':' + _params + ']';
  }


  public LayerDTO copy()
  {
    final LayerDTO layer = new LayerDTO(_name);
    layer.updateValues(this);
    return layer;
  }


  public boolean isDba()
  {
    // This checks only whether the key is present. A schema set to the empty string therefore is
    // not DBA here, even though getSchema treats it as absent.
    return getParameter("jdbc.SCHEMA") == null;
  }

  @Override
  public int compareTo(LayerDTO o)
  {
    String schema1 = getSchema();
    String schema2 = o.getSchema();
    // Null schemas sort first. For example, schema null against "A" gives -1, and two schemaless
    // layers fall back to name order.
    if (schema1 == null && schema2 == null)
    {
      return this._name.compareTo(o._name);
    }
    if (schema1 == null)
    {
      return -1;
    }
    if (schema2 == null)
    {
      return 1;
    }
    if (schema1.equals(schema2))
    {
      return this._name.compareTo(o._name);
    }
    else
    {
      return schema1.compareTo(schema2);
    }
  }


  public void updateValues(final LayerDTO layer)
  {
    // Replaces the parameters with the other layer's and keeps this layer's name. Layers.setLayer
    // relies on this to update a layer in place.
    _params.clear();
    _params.putAll(layer._params);
  }


  private String getSchema()
  {
    final String value = _params.get("jdbc.SCHEMA");
    // An empty schema is treated the same as no schema when ordering.
    if (value != null && value.length() == 0)
    {
      return null;
    }
    return value;
  }
}
