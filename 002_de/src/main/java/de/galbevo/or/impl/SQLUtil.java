/*
 * Static helpers for JDBC: closing or rolling back connections, statements and result sets while
 * swallowing any SQLException. Others check whether a database lists a given schema or catalog
 * name, or format a result set row or an SQLException chain as text. Each close helper accepts
 * null and then does nothing, so they fit finally blocks where the resource may never have been
 * opened.
 */
package de.galbevo.or.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/** {@link SQLException} utilities. */
public class SQLUtil {
    //---------------------------------------------------------------------------

    /** Private default constructor. */
    private SQLUtil() {
        // nothing to do
    }

    //---------------------------------------------------------------------------

    /** Silent close a {@link Connection}. */
    public static void finallyClose(final Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    public static void finallyClose(final Connection conn, final boolean rollback) {
        if (conn != null) {
            try {
                // The rollback runs only when requested and its failure is ignored; the finally
                // block closes the connection in either case.
                if (rollback)
                    conn.rollback();
            } catch (SQLException e) {
            } finally {
                finallyClose(conn);
            }
        }
    }

    //---------------------------------------------------------------------------

    /** Silent close a {@link Statement}. */
    public static void finallyClose(final Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    //---------------------------------------------------------------------------

    /** Silent close a {@link ResultSet}. */
    public static void finallyClose(final ResultSet rs) {
        if (rs != null) {
            try {
                // The owning statement is closed first, and by JDBC rules that also closes this
                // result set, so the second close is then a no-op. getStatement may return null,
                // which the statement helper skips.
                finallyClose(rs.getStatement());
            } catch (SQLException e) {
                // ignore
            }
            try {
                rs.close();
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    //---------------------------------------------------------------------------

    /** Silent rollback a {@link Connection}. */
    public static void finallyRollback(final Connection conn) {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    //---------------------------------------------------------------------------

    public static String toString(final SQLException se) {
        // Starts with room for 512 characters and appends the whole chain of next exceptions.
        final StringBuilder buffer = new StringBuilder(512);
        toString(se, buffer);
        return buffer.toString();
    }

   //---------------------------------------------------------------------------

    public static boolean containsSchema(final DatabaseMetaData meta, final String schema) throws SQLException {
        ResultSet rs = null;
        try {
            rs = meta.getSchemas();
            while (rs.next()) {
                // Column 1 of getSchemas is the schema name. The match is exact and
                // case-sensitive, and schema must not be null because equals is called on it. An
                // empty list returns false.
                final String s = rs.getString(1);
                if (schema.equals(s))
                    return true;
            }
            return false;
        } finally {
            // The close in finally also runs on the early return from inside the loop.
            finallyClose(rs);
        }
    }

    //---------------------------------------------------------------------------

    public static boolean containsCatalog(final DatabaseMetaData meta, final String schema)
            throws SQLException {
        ResultSet rs = null;
        try {
            rs = meta.getCatalogs();
            while (rs.next()) {
                // Same search over catalog names: despite the parameter name, the value is matched
                // against column 1 of getCatalogs.
                final String s = rs.getString(1);
                if (schema.equals(s))
                    return true;
            }
            return false;
        } finally {
            finallyClose(rs);
        }
    }

    //---------------------------------------------------------------------------
    // protected methods
    //---------------------------------------------------------------------------

    /**
     * Returns all columns of the current row, CLOB/BLOB values replaced by a
     * placeholder. If the table has columns (name,Alex), (age,27) this would
     * return "name: Alex, age: 27"
     */
    protected static String printData(final ResultSet rs) throws SQLException {
        final StringBuffer buffer = new StringBuffer(1024);
        final ResultSetMetaData meta = rs.getMetaData();
        final int count = meta.getColumnCount();
        // JDBC column indexes start at 1. Values are then fetched by column name, so when names
        // repeat, the value of the first matching column is printed.
        for (int i = 1; i <= count; i++) {
            if (i > 1)
                buffer.append(", ");
            final String name = meta.getColumnName(i);
            buffer.append(name).append(": ");
            final int columnType = meta.getColumnType(i);
            // Large object columns print a fixed placeholder instead of their content.
            if ((Types.CLOB != columnType) && (Types.BLOB != columnType)) {
                buffer.append(rs.getObject(name));
            } else {
                buffer.append("CLOB/BLOB");
            }
        }
        return buffer.toString();
    }

    //---------------------------------------------------------------------------

    protected static void toString(final SQLException se, final StringBuilder buffer) {
        buffer.append("error code: ");
        buffer.append(se.getErrorCode());
        buffer.append(", message: ");
        buffer.append(se.getMessage());
        // Each chained exception is appended on a new line after "Nested exception ", e.g. "error
        // code: 1, message: a\nNested exception error code: 2, message: b". The recursion depth
        // grows with the length of the chain.
        final SQLException next = se.getNextException();
        if (next != null) {
            buffer.append("\nNested exception ");
            toString(next, buffer);
        }
    }

}
