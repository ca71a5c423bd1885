/*
 * Lists, in alphabetical order, the result-set column labels of JDBC DatabaseMetaData queries such
 * as getColumns. Each constant name matches the label exactly, so TABLE_SCHEM keeps that spelling.
 */
package de.galbevo.or.impl.generic;

/**
 * Columns of {@link java.sql.DatabaseMetaData} results.
 *
 */
public enum DatabaseMetaDataColumn
{
    BUFFER_LENGTH,
    CHAR_OCTET_LENGTH,
    COLUMN_DEF,
    COLUMN_NAME,
    COLUMN_SIZE,
    DATA_TYPE,
    DECIMAL_DIGITS,
    IS_AUTOINCREMENT,
    IS_GENERATEDCOLUMN,
    IS_NULLABLE,
    NULLABLE,
    NUM_PREC_RADIX,
    ORDINAL_POSITION,
    REMARKS,
    SCOPE_CATALOG,
    SCOPE_SCHEMA,
    SCOPE_TABLE,
    SOURCE_DATA_TYPE,
    SQL_DATA_TYPE,
    SQL_DATETIME_SUB,
    TABLE_CAT,
    TABLE_NAME,
    TABLE_SCHEM,
    TYPE_NAME;
}
