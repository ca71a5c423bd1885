/*
 * Wraps a LayerDTO behind the public Layer interface. Name and parameter calls go straight to the
 * DTO, and the empty-string schema rule is added here. A static table maps each built-in database
 * layer id to its implementation class. testLayerParameters and getLayerById use that table to
 * instantiate layers, and getLayerIds lists its keys. When an id is not in the table,
 * testLayerParameters falls back to a class name given in the configuration. equals, hashCode and
 * compareTo use the name and schema, not the other parameters.
 */
package de.galbevo.firstspirit.admin.database;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.or.ConnectionConfiguration;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.db2.DB2Layer;
import de.galbevo.or.impl.derby.DerbyLayer;
import de.galbevo.or.impl.mssql.MSSQL2000Layer;
import de.galbevo.or.impl.mssql.MSSQL2005Layer;
import de.galbevo.or.impl.mssql.MSSQLLayer;
import de.galbevo.or.impl.mysql.MySQLLayer;
import de.galbevo.or.impl.oracle.OracleLayer;
import de.galbevo.or.impl.postgres.PostgreSQLLayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A database layer backed by a {@link LayerDTO}.
 */
public class LayerImpl implements Layer
{
  private static final Class<LayerImpl> LOGGER = LayerImpl.class;

  public static final String DEFAULT_CHECK_STATEMENT_TABLE = "CHECK_TABLE";
  public static final String DEFAULT_CHECK_STATEMENT_PREFIX = "SELECT * FROM ";
  public static final String CHECKSTATEMENT_KEY = "jdbc.CHECKSTATEMENT";

  /**
   * Maps a layer id to its class. The table is built once and is read-only afterwards.
   */
  private static final Map<String, Class<?>> LAYER_ID_TO_CLASS;

  private LayerDTO _dto;


  static
  {
    Map<String, Class<?>> temp = new HashMap<>();

    // The empty id is a key mapped to null, so getLayerIds includes "" while lookups for it find
    // no class.
    temp.put("", null);
    // Each built-in layer is created once here just to read its id. Its constructor therefore runs
    // during class initialisation, and a failure there makes LayerImpl itself unusable.
    temp.put(new DB2Layer().getId(), DB2Layer.class);
    temp.put(new DerbyLayer().getId(), DerbyLayer.class);
    temp.put(new MSSQL2000Layer().getId(), MSSQL2000Layer.class);
    temp.put(new MSSQL2005Layer().getId(), MSSQL2005Layer.class);
    temp.put(new MSSQLLayer().getId(), MSSQLLayer.class);
    temp.put(new MySQLLayer().getId(), MySQLLayer.class);
    temp.put(new OracleLayer().getId(), OracleLayer.class);
    temp.put(new PostgreSQLLayer().getId(), PostgreSQLLayer.class);

    LAYER_ID_TO_CLASS = Collections.unmodifiableMap(temp);
  }

  public LayerImpl(final LayerDTO dto)
  {
    _dto = dto;
  }

  @Override
  public String getName()
  {
    return _dto.getName();
  }

  @Override
  public String getSchema()
  {
    final String schema = _dto.getParameter("jdbc.SCHEMA");
    // Null and empty are both reported as "no schema", so isDbaLayer is true for either.
    if (schema == null || schema.length() == 0)
    {
      return null;
    }
    return schema;
  }

  @Override
  public boolean isDbaLayer()
  {
    return getSchema() == null;
  }

  @Override
  public Map<String, String> getParameters()
  {
    return _dto.getParameters(false);
  }

  @Override
  public List<String> getParameterNames()
  {
    return _dto.getParameterNames();
  }

  @Override
  public String getParameter(final String name)
  {
    return _dto.getParameter(name);
  }

  @Override
  public void setParameter(final String name, final String value)
  {
    _dto.setParameter(name, value);
  }

  @Override
  public void clear()
  {
    _dto.clearParameter();
  }

  @Override
  public void removeParameter(final String name)
  {
    _dto.removeParameter(name);
  }


  /**
   * Sets the default properties for a database layer. Will clear the parameters before the operation
   *
   */
  public void loadDefaultParameters()
  {
    clear();
    // The defaults come from MySQLLayer whatever database this layer targets, and are keyed by
    // this layer's name. setParameters clears again, so the clear above does not change the
    // result.
    _dto.setParameters(new MySQLLayer().getDefaultParameters(_dto.getName()));
  }


  /**
   * Tests the parameters of the given connection configuration with its database layer.
   *
   * @param classLoader is the classloader for creating the connection
   * @param config is the connection configuration to test
   *
   * @return the result of the layer test, or an error message if the layer could not be created
   */
  public static String testLayerParameters(final ClassLoader classLoader, final ConnectionConfiguration config)
  {
    final String layer = config.getLayer();
    if (layer == null)
    {
      return "No layer was defined!";
    }

    // This finds no class both for an unknown id and for the empty id, which maps to null. In
    // either case the configured class name is tried next.
    Class<?> clazz = LAYER_ID_TO_CLASS.get(layer);
    if (clazz == null)
    {
      final String className = config.getGenericProperties().get("jdbc.layerclass");
      if (className == null)
      {
        return "The layer '" + layer + "' isn't defined";
      }
      try
      {
        // The class is loaded through the given loader and initialised, so layer classes outside
        // this class's loader can be tested.
        clazz = Objects.classForName(className, true, classLoader);
      }
      catch (ClassNotFoundException e)
      {
        final String message = "Class '" + e.getMessage() + "' not found!";
        Logging.logInfo("parameter test for " + config + " not successful: " + message, e, LOGGER);
        return message;
      }
    }

    try
    {
      final de.galbevo.or.Layer dbLayer = (de.galbevo.or.Layer) clazz.newInstance();
      // The test result string is passed back as returned. A failed test is reported as text, not
      // thrown.
      return dbLayer.testLayerParameters(config, classLoader);
    }
    catch (Throwable e)
    {
      Logging.logInfo("parameter test for " + config + " not successful: " + e.getMessage(), e, LOGGER);
      return e.getMessage();
    }
  }


// overrides

  @Override
  public int hashCode()
  {
    return _dto.hashCode();
  }


  @Override
  public boolean equals(final Object o)
  {
    // A LayerImpl also counts as equal to a bare LayerDTO with the same name, so lists holding
    // wrappers can be searched by DTO.
    if (o instanceof LayerDTO)
    {
      return _dto.equals(o);
    }
    return o instanceof LayerImpl && _dto.equals(((LayerImpl) o)._dto);
  }


  public LayerDTO getDTO()
  {
    return _dto;
  }


  @Override
  public int compareTo(Layer o)
  {
    // The argument must be a LayerImpl, or this throws ClassCastException. It orders by schema
    // first, and by name when the schemas compare equal.
    LayerImpl other = (LayerImpl) o;
    final String schema1 = getSchema();
    final String schema2 = other.getSchema();
    int rc = AbstractComparator.<String>asc().compare(schema1, schema2);
    if (rc == 0)
    {
      return AbstractComparator.<String>asc().compare(getName(), other.getName());
    }
    return rc;
  }


  @Override
  public de.galbevo.or.Layer getLayerByClassName(String className)
  {
    if (className != null && className.length() > 0)
    {
      // Old class names are mapped before loading. Loading uses this class's own loader, unlike
      // testLayerParameters, and any failure is logged and yields null.
      className = OrUtil.mapOldClassName(className);
      try
      {
        return (de.galbevo.or.Layer) Class.forName(className).newInstance();
      }
      catch (Exception e)
      {
        Logging.logError("getLayerByClassName(" + className + "): " + e.getMessage(), getClass());
      }
    }
    return null;
  }


  @Override
  public de.galbevo.or.Layer getLayerById(final String id)
  {
    // Returns null for a null id, an unknown id, the empty id, or a class that cannot be
    // instantiated. Callers must handle null in all four cases.
    if (id != null)
    {
      final Class<?> clazz = LAYER_ID_TO_CLASS.get(id);
      if (clazz != null)
      {
        try
        {
          return (de.galbevo.or.Layer) clazz.newInstance();
        }
        catch (Exception e)
        {
          Logging.logError("getLayerById(" + id + "): " + e.getMessage(), getClass());
          return null;
        }
      }
    }
    return null;
  }


  @Override
  public Object[] getLayerIds()
  {
    // The array is built from the table's keys and includes the empty id.
    return LAYER_ID_TO_CLASS.keySet().toArray();
  }


  @Override
  public String toString()
  {
    return "Layer[" + _dto + ']';
  }
}
