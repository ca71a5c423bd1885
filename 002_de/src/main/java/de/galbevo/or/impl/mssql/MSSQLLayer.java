/*
 * Layer for SQL Server in general. Apart from its id it matches the 2005 layer, and it also
 * creates MSSQL2005SchemaSynchronizer.
 */
package de.galbevo.or.impl.mssql;

import de.galbevo.or.SchemaSynchronizer;

/**
 * Layer fuer MS-SQL Server.
 */
public class MSSQLLayer extends AbstractMSSQLLayer
{
  @Override
  public String getId()
  {
    return "MSSQL Server"; //$NON-NLS-1$
  }

  /**
   * @see DatabaseLayer#createSchemaSynchronizer()
   */
  @Override
  public SchemaSynchronizer createSchemaSynchronizer()
  {
    return new MSSQL2005SchemaSynchronizer( getCatalog(), getParameters() );
  }
}
