/*
 * Supplies the PostgreSQL settings of the generic layer: its identifier, driver class, JDBC
 * subprotocol, default local URL and case handling. It also creates the PostgreSQL schema
 * synchronizer and SQL builder, and overrides one JDBC type mapping.
 */
package de.galbevo.or.impl.postgres;

import de.galbevo.or.CaseMode;
import de.galbevo.or.SQLBuilder;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.generic.GenericLayer;
import de.galbevo.or.schema.Column;

import java.sql.Types;

/**
 * <code>PostgreSqlLayer</code> extends {@link de.galbevo.or.impl.generic.GenericLayer} and constitutes the
 * layer implementation for PostgreSQL.
 * <p/>
 * Columns of type <code>Column.TypeCode.TYPE_BOOLEAN</code> are mapped to jdbc primitive <code>BIT</code>.
 *
 */

public class PostgreSQLLayer extends GenericLayer {
   private static final String DEF_DRIVER = "org.postgresql.Driver";
   private static final String DEF_SUB_PROTOCOL = "postgresql";

   /**
    * The ID of this <code>PostgreSQLLayer</code>.
    */
   @Override
   public String getId() {
      return "PostgreSQL";
   }

   @Override
   public SchemaSynchronizer createSchemaSynchronizer() {
      // Passes the layer's catalog and parameters, so the synchronizer uses the same settings as
      // the layer.
      return new PostgreSQLSchemaSynchronizer(getCatalog(), getParameters());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public CaseMode getCaseMode() {
      // Identifiers are lower case and case is ignored when comparing; database names keep mixed
      // case.
      return CaseMode.LOWER_CASE_IGNORED_FOR_COMPARE;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public CaseMode getCaseModeForDbName() {
      return CaseMode.MIXED_CASE;
   }

   @Override
   protected String getDefaultDriver() {
      return DEF_DRIVER;
   }

   @Override
   protected String getDefaultURL(final String name) {
      // Appends the database name to a URL on the local host with no port.
      return "jdbc:postgresql://localhost/" + name;
   }

   @Override
   protected String getSubprotocol() {
      return DEF_SUB_PROTOCOL;
   }

   @Override
   public int getJdbcTypeCode(final Column column) {
      // Boolean columns bind as BIT; every other type code uses the generic mapping.
      if (Column.TypeCode.TYPE_BOOLEAN.equals(column.getTypeCode())) {
         return Types.BIT;
      }
      return super.getJdbcTypeCode(column);
   }

   @Override
   protected SQLBuilder createSQLBuilder() {
      // Supplies the builder that adds the PostgreSQL LIMIT syntax.
      return new PostgreSQLBuilder();
   }
}
