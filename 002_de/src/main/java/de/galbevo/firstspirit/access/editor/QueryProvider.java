package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.Query;

/**
 * This interface provides access to query information, like the query string itself and query parameters.
 *
 */
public interface QueryProvider {

  /**
   * Returns a QueryAccess object which can be used to execute the actual query which is associated with this object.
   *
   * @return Real query info object.
   */
  Query getQuery();

  /**
   * Modifies a query parameter.
   *
   * @param paramName Name of the parameter.
   * @param paramValue New value of the query parameter.
   * @return Former value of the query parameter.
   * @throws QueryProvider.NoSuchParameterException If no such query parameter can be found.
   */
  String changeParam(String paramName, String paramValue) throws NoSuchParameterException;

  /**
   * Returns a query parameter value.
   *
   * @param paramName Name of the parameter.
   * @return Value of the query parameter.
   * @throws QueryProvider.NoSuchParameterException If no such query parameter can be found.
   */
  String getParam(String paramName) throws NoSuchParameterException;

  /**
   * RuntimeException which indicates a problem with query parameters.
   */
  static class NoSuchParameterException extends RuntimeException {
    /**
     * The class is serializable through RuntimeException, and this version id stays fixed across
     * changes to the class.
     */
    private static final long serialVersionUID = 1L;
    private final String _name;

    /**
     * Creates an exception for an invalid parameter name.
     *
     * @param name name of the parameter
     */
    public NoSuchParameterException(String name) {
      // The parameter name is built into the message, so a null name is shown as "No such
      // parameter: null".
      super("No such parameter: " + name);
      // The name is kept separately so that callers can read it through getName without parsing
      // the message.
      _name = name;
    }

    /**
     * Returns the name of the parameter.
     *
     * @return Name of the parameter which caused this exception.
     */
    public String getName() {
      // This may return null if the exception was created with a null name.
      return _name;
    }
  }
}
