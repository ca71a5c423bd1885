package de.galbevo.or.impl.generic;

import de.galbevo.or.impl.ORLogging;

/**
 * Base class for synchronizers.
 *
 *
 */
class BaseSynchronizer extends ORLogging implements Synchronizer {

	/**
	 * Identifier validator.
	 */
	private IdentifierValidator _validator;


	/* ---------------------------------------------------------------------------------------------------------
	 * set the identifier validation service
   * --------------------------------------------------------------------------------------------------------- */
  public void setIdentifierValidator(final IdentifierValidator validator)
  { _validator = validator; }


	/* ---------------------------------------------------------------------------------------------------------
	 * get the identifier validation service, a generic one is created lazily if none was set
   * --------------------------------------------------------------------------------------------------------- */
  @Override
  public IdentifierValidator getIdentifierValidator()
  {
    // The validator is created on first use and kept, so every later call sees the same instance;
    // the check is not synchronized.
    if (_validator == null) {
      _validator = new GenericIdentifierValidator();
    }
    return _validator;
  }


	protected String getQualifiedName(final String schema, final String objectName)
	{
		// A null schema yields the bare object name with no dot, so unqualified names stay valid
		// SQL.
		if (schema == null) {
			return objectName;
		}
		return getSchemaName(schema) + '.' + objectName;

	}


	/**
	 * Hook for subclasses to map the schema name before it is used in qualified names and metadata
	 * lookups; the default returns it unchanged.
	 */
	protected String getSchemaName(final String schema)
	{
		return schema;
	}
}
