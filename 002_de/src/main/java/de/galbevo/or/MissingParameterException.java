package de.galbevo.or;

/**
 * This exception indicates that a query parameter is missing.
 * <p/>
 * This exception indicates that a QueryParameter was used in a QuerySet,
 * but could not be retrieved from the corresponding QueryParameters.
 */
public class MissingParameterException extends QueryException {
   private static final long serialVersionUID = 0L;
   private static final String ERROR_CODE = "fs-resource.exception.MissingParameterException";

   private final String _name;

   public MissingParameterException(String name) {
      // The parameter name doubles as the exception message.
      super(name);
      _name = name;
      setErrorCode(ERROR_CODE);
   }

   /**
    * Retrieves the faulty parameter's name.
    *
    * @return The name of the parameter for which there is no match in the provided QueryParameters
    */
   public String getParameter() {
      return _name;
   }

   /**
    * Always returns ERROR_CODE, so any later setErrorCode call does not change what this returns.
    */
   @Override
   public String getErrorCode() {
      return ERROR_CODE;
   }
}
