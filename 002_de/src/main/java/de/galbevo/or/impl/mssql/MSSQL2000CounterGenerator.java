package de.galbevo.or.impl.mssql;

import de.galbevo.or.ConnectionManager;
import de.galbevo.or.impl.generic.GenericCounterGenerator;

/**
 * Generiert Unique-IDs.
 * <br/>
 * Spezialisierung fuer MS-SQL (Microsoft SQL-Server).
 *
 */
class MSSQL2000CounterGenerator extends GenericCounterGenerator
{

  /**
   * Konstruktor des MSSQL2000CounterGenerator.
   *
   * @param schemaName        Name des Schemas
   * @param lowerCaseCatalog  Legt fest, ob Namen in Lowercase behandelt werden sollen
   * @param connectionManager Verbindung zur Datenbank
   */
  public MSSQL2000CounterGenerator( String schemaName, boolean lowerCaseCatalog, ConnectionManager connectionManager )
  {
    // Adds nothing to the generic counter generator.
    super( schemaName, lowerCaseCatalog, connectionManager );
  }

}
