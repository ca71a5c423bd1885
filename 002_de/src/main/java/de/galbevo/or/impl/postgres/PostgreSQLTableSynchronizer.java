/*
 * Maps abstract column types to PostgreSQL column types and default clauses, and decides whether
 * an existing database column already matches a declared one. Matching tries the generic check
 * first, then accepts PostgreSQL equivalences: text with varchar, and binary storage for UUID and
 * JSON. Strings up to 255 characters become VARCHAR; longer or unsized ones become TEXT.
 */
package de.galbevo.or.impl.postgres;

import de.galbevo.common.Now;
import de.galbevo.or.impl.generic.GenericTableSynchronizer;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.schema.Column;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Concrete PostgreSQL implementation of the {@link de.galbevo.or.impl.generic.GenericTableSynchronizer}.
 *
 */
class PostgreSQLTableSynchronizer extends GenericTableSynchronizer {
   /**
    * This is the largest size written as VARCHAR; getMaxStringLength returns the same value as a
    * literal.
    */
   private static final int MAX_VARCHAR_SIZE = 255;

   PostgreSQLTableSynchronizer(final String catalog, final Map<String, String> props,
                               final boolean useSchemaNameInIndexDefinition) {
      super(catalog, props, useSchemaNameInIndexDefinition);
   }

   @Override
   protected int getMaxStringLength() {
      return 255;
   }

   @Override
   protected boolean isSameTypeAndSize(final Column dbColumn, final Column column) {
      // A generic match always wins; the switch can only widen what counts as equal.
      if (super.isSameTypeAndSize(dbColumn, column)) {
         return true;
      }

      switch (column.getTypeCode()) {
         case TYPE_DECIMAL:
            // Any database decimal matches a declared decimal; sizes are not compared here.
            return dbColumn.getTypeCode() == Column.TypeCode.TYPE_DECIMAL;
         // text to varchar(n) and vice versa
         case TYPE_STRING:
         case TYPE_XML:
            return (dbColumn.getTypeCode() == Column.TypeCode.TYPE_STRING ||
                  dbColumn.getTypeCode() == Column.TypeCode.TYPE_XML);

         // binary to uuid,json and vice versa
         case TYPE_UUID:
         case TYPE_JSON:
            // Declared UUID and JSON columns are accepted over a database binary column.
            return (dbColumn.getTypeCode() == Column.TypeCode.TYPE_BINARY);

         default:
            return false;
      }
   }

   @Override
   public String mapAbstractType(final Column column) {
      switch (column.getTypeCode()) {
         case TYPE_DECIMAL:
            return "NUMERIC";

         case TYPE_STRING:
         case TYPE_XML:
            // An unsized string becomes TEXT, and the caller's column object is given that size.
            if (column.getSize() < 1) {
               column.setSize(1073741824);
               return "TEXT";
            }
            // For example, size 100 gives "VARCHAR (100)", 255 still gives VARCHAR, and 256 gives
            // TEXT.
            if (column.getSize() <= MAX_VARCHAR_SIZE) {
               return "VARCHAR (" + column.getSize() + ")";
            }
            return "TEXT";
         case TYPE_UUID:
            return "BYTEA";
         case TYPE_JSON:
            return "TEXT";
         case TYPE_DATE:
            return "TIMESTAMP";
         case TYPE_INTEGER:
            return "INT";
         case TYPE_BOOLEAN:
            return "BOOL";
         case TYPE_BINARY:
            return "BYTEA";
         case TYPE_LONG:
            return "BIGINT";

         default:
            // A type code without a case here throws rather than producing a column type.
            throw new IllegalArgumentException("mapAbstractType: " + column.getTypeCode());
      }
   }

   @Override
   protected String getDefaultValueClause(final Column column) {
      Column.TypeCode type = column.getTypeCode();
      Object defaultValue = column.getDefaultValue();

      switch (type) {
         case TYPE_DATE:
            // An explicit date is converted to a Timestamp and quoted; a null default or a Now
            // marker gives NOW().
            if (defaultValue != null && !(defaultValue instanceof Now)) {
               defaultValue = Conversion.convert(defaultValue, Timestamp.class, null, column.getName());
               return " DEFAULT '" + defaultValue + '\'';
            }
            return " DEFAULT NOW()";

         case TYPE_BOOLEAN:
            // Boolean columns always get a default clause; a null default becomes false.
            if (defaultValue == null) {
               defaultValue = Boolean.FALSE;
            } else {
               defaultValue = Conversion.convert(defaultValue, Boolean.class, null, column.getName());
            }
            // Any converted value other than Boolean.TRUE yields false.
            if (Boolean.TRUE.equals(defaultValue)) {
               return " DEFAULT true";
            } else {
               return " DEFAULT false";
            }

         default:
            // All other types use the generic default clause.
            return super.getDefaultValueClause(column);
      }

   }
}
