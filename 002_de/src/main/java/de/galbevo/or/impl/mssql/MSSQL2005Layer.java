/*
 * Layer for SQL Server 2005. On top of the shared SQL Server base it adds only its id and
 * MSSQL2005SchemaSynchronizer.
 */
package de.galbevo.or.impl.mssql;

import de.galbevo.or.SchemaSynchronizer;

/**
 * Layer fuer MS-SQL Server 2005.
 */
public class MSSQL2005Layer extends AbstractMSSQLLayer
{
  @Override
  public String getId()
  {
    return "MSSQL Server 2005"; //$NON-NLS-1$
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
