package de.galbevo.firstspirit.admin.database;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.database.Layer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Implements methods to read and write the DatabaseConfig file.
 */
public class Layers
{
  private List<Layer> _layers = null;

  /**
   * A null or unreadable config gives an empty layer list. Load errors are only logged.
   */
  public Layers(final String config)
  {
    final Properties properties = new Properties();

    if (config != null)
    {
      try
      {
        // The bytes use the platform default charset, while Properties.load reads them as
        // ISO-8859-1.
        properties.load(new ByteArrayInputStream(config.getBytes()));
      }
      catch (IOException e)
      {
        Logging.logError("Unable to load properties: " + e.getMessage(), e, Layers.class);
      }
    }

    _layers = new ArrayList<Layer>();

    final String databases = properties.getProperty("DATABASES");
    if (databases != null)
    {
      final StringTokenizer st = new StringTokenizer(databases, ",");
      while (st.hasMoreTokens())
      {
        // Each comma-separated name is trimmed. An empty name between commas still produces a
        // layer with an empty name.
        final String name = st.nextToken().trim();
        final LayerImpl layer = new LayerImpl(new LayerDTO(name, properties));
        _layers.add(layer);
      }
    }

    // sort layers
    Collections.sort(_layers);
  }


  /**
   * Returns the layer identified by the given name. Can be <code>null</code>.
   *
   * @param name the name of the requested layer
   *
   * @return the layer with the given name or <code>null</code>
   */
  public Layer getLayer(final String name)
  {
    for (Layer layer : _layers)
    {
      // A null name throws a NullPointerException.
      if (name.equals(layer.getName()))
      {
        return layer;
      }
    }
    return null;
  }


  /**
   * Returns a list of the database layers.
   *
   * @return a list with all database layers
   */
  public List<Layer> getLayers()
  {
    return _layers;
  }


  /**
   * Adds a new database layer to the list of existing layers.
   *
   * @param layer the new database layer
   */
  public void addLayer(final Layer layer)
  {
    _layers.add(layer);
  }


  /**
   * Updates a database layer.
   *
   * @param layer the new database layer
   */
  public void setLayer(final Layer layer)
  {
    // Layers match by name, so an existing layer keeps its place and only its parameters are
    // replaced.
    if (_layers.contains(layer))
    {
      // Both the stored layer and the argument must be LayerImpl, otherwise a ClassCastException
      // is thrown.
      final LayerImpl oldLayer = (LayerImpl) _layers.get(_layers.indexOf(layer));
      oldLayer.getDTO().updateValues(((LayerImpl) layer).getDTO());
    }
    else
    {
      _layers.add(layer);
    }
  }


  /**
   * Removes an existing database layer.
   *
   * @param layer the existing database layer
   */
  public void removeLayer(final Layer layer)
  {
    _layers.remove(layer);
  }


  @Override
  public String toString()
  {
    final StringBuffer result = new StringBuffer();
    // The first line carries a timestamp, so two outputs of the same layers differ in that line.
    result.append("# DatabaseConfig ").append(new Date()).append("\n\n");
    result.append("DATABASES=");
    String delim = "";
    for (final Iterator it = _layers.iterator(); it.hasNext(); )
    {
      final LayerImpl layer = (LayerImpl) it.next();
      result.append(delim).append(layer.getName());
      delim = ",";
    }
    result.append("\n");
    for (final Iterator it = _layers.iterator(); it.hasNext(); )
    {
      final LayerImpl layer = (LayerImpl) it.next();
      result.append("\n# ").append(layer.getName()).append("\n");
      for (final String param : layer.getParameterNames())
      {
        // Backslashes are doubled, because Properties.load reads them as escapes.
        result.append(layer.getName()).append('.').append(param).append('=');
        result.append(layer.getParameter(param).replace("\\", "\\\\")).append("\n");
      }
    }
    return result.toString();
  }
}
