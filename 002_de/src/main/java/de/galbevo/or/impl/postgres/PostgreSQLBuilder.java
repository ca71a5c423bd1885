/*
 * Adds PostgreSQL row limiting to the generic builder as a bound LIMIT value.
 */
package de.galbevo.or.impl.postgres;

import de.galbevo.or.impl.generic.GenericSQLBuilder;

import java.util.List;

/**
 * PostgreSQL specific SQL syntax builder.
 *
 */
public class PostgreSQLBuilder extends GenericSQLBuilder {
   /**
    * {@inheritDoc}
    */
   @Override
   public String applyLimit(final String sql, final int limit, final List<Object> values) {
      // The value goes last because its placeholder is appended at the end of the statement.
      values.add(limit);
      return sql + " LIMIT ?";
   }
}
