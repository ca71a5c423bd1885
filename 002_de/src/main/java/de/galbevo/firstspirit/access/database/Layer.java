package de.galbevo.firstspirit.access.database;

import java.util.List;
import java.util.Map;

/**
 * A layer contains information about the schema and the connection parameters for a data source.
 */
public interface Layer extends Comparable<Layer>
{

  /**
   * Constants with the recognized parameters
   */
  public static final String[] JDBC_PARAMETERS = {
      "jdbc.layerclass",
      "jdbc.DRIVER",
      "jdbc.SCHEMA",
      "jdbc.URL",
      "jdbc.USER",
      "jdbc.PASSWORD",
      "jdbc.POOLMIN",
      "jdbc.POOLMAX",
      "jdbc.POOLCYCLE",
      "jdbc.POOLTIMEOUT",
      "jdbc.CHECKSTATEMENT",
      "jdbc.CONNECTIONTIMEOUT",
      "jdbc.CONNECTIONRETRY",
      "jdbc.CONNECTIONRETRYCYCLE",
      "jdbc.JNDI",
      "jdbc.MAXSTRINGLENGTH",
      "jdbc.CATALOG"
  };

  /**
   * Returns the name of this layer.
   *
   * @return the name
   */
  String getName();

  /**
   * Returns an <b>unmodifyable</b> list of parameter names.
   *
   * @return the parameter names
   */
  List<String> getParameterNames();

  /**
   * Returns the value of the given parameter.
   *
   * @param parameterName the name of the parameter
   * @return the value
   */
  String getParameter(String parameterName);

  /**
   * Sets a parameter.
   *
   * @param parameterName  the name of the parameter to set
   * @param parameterValue the new value of the parameter
   */
  void setParameter(String parameterName, String parameterValue);

  /**
   * Removes all parameters except factoryclass
   */
  void clear();

  /**
   * Removes a parameter.
   *
   * @param parameterName the name of the parameter to remove
   */
  void removeParameter(String parameterName);

  /**
   * Returns an <b>unmodifyable</b> Map of parameter key-value pairs
   *
   * @return the parameters
   */
  Map<String, String> getParameters();

  /**
   * Get the underlying {@code de.galbevo.or.Layer} with the given class name.
   *
   * @param className the class name of the layer
   * @return the internal {@code de.galbevo.or.Layer}
   */
  de.galbevo.or.Layer getLayerByClassName(final String className);
  /**
   * Get the underlying {@code de.galbevo.or.Layer} with the given identifier.
   *
   * @param layerId the identifier of the layer
   * @return the internal {@code de.galbevo.or.Layer}
   */
  de.galbevo.or.Layer getLayerById(final String layerId);

  /**
   * Returns the identifiers that getLayerById accepts; the element type is Object, so callers must
   * convert each to a String themselves.
   */
  Object[] getLayerIds();

  /**
   * Get the identifier of the schema of this {@link Layer}
   *
   * @return the id
   */
  String getSchema();

  /**
   * Indicates whether this is the layer, used for write access
   *
   * @return {@code true} if this is the dba layer
   */
  boolean isDbaLayer();

}
