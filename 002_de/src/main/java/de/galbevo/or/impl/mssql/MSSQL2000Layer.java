/*
 * Layer for SQL Server 2000 on the shared SQL Server base. It creates MSSQL2000SchemaSynchronizer
 * and also overrides id generation to return MSSQL2000CounterGenerator.
 */
package de.galbevo.or.impl.mssql;

import de.galbevo.or.ConnectionManager;
import de.galbevo.or.CounterGenerator;
import de.galbevo.or.SchemaSynchronizer;

/**
 * Layer fuer MS-SQL Server 2000.
 */
public class MSSQL2000Layer extends AbstractMSSQLLayer
{
  @Override
  public String getId()
  {
    return "MSSQL Server 2000"; //$NON-NLS-1$
  }

  /**
   * @see DatabaseLayer#createSchemaSynchronizer()
   */
  @Override
  public SchemaSynchronizer createSchemaSynchronizer()
  {
    return new MSSQL2000SchemaSynchronizer( getCatalog(), getParameters() );
  }

  /**
   * @see DatabaseLayer#createIdGenerator(String, boolean, ConnectionManager)
   */
  @Override
  public CounterGenerator createIdGenerator( String schemaName, boolean lowerCaseCatalog, ConnectionManager connectionManager )
  {
    // The arguments pass through unchanged to the generator, which adds nothing to the generic
    // counter logic.
    return new MSSQL2000CounterGenerator( schemaName, lowerCaseCatalog, connectionManager );
  }
}
