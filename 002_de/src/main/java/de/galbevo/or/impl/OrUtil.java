package de.galbevo.or.impl;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;
import de.galbevo.or.CaseMode;
import de.galbevo.or.Layer;
import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.Session;
import de.galbevo.or.query.And;
import de.galbevo.or.query.Compare;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.GreaterThan;
import de.galbevo.or.query.GreaterThanEqual;
import de.galbevo.or.query.LessThan;
import de.galbevo.or.query.LessThanEqual;
import de.galbevo.or.query.Or;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Provides collection of common or mapper functions.
 */
public final class OrUtil {
  private static final Class<OrUtil> LOGGER = OrUtil.class;

  public static final int DEFAULT_COMMIT_BLOCKSIZE = 100;

  /**
   * Lookup table from legacy class names to their current names; names not listed pass through
   * unchanged.
   */
  private static final Map<String, String> OLD_TO_NEW_CLASS_NAME;

  static {
    OLD_TO_NEW_CLASS_NAME = new HashMap<String, String>();
    OLD_TO_NEW_CLASS_NAME.put("de.galbevo.ormapper.or.layer.DB2Layer", "de.galbevo.or.impl.db2.DB2Layer");
    OLD_TO_NEW_CLASS_NAME.put("de.galbevo.ormapper.or.layer.DerbyLayer", "de.galbevo.or.impl.derby.DerbyLayer");
    OLD_TO_NEW_CLASS_NAME.put("de.galbevo.ormapper.or.layer.MSSQLLayer", "de.galbevo.or.impl.mssql.MSSQL2000Layer");
    OLD_TO_NEW_CLASS_NAME.put("de.galbevo.ormapper.or.layer.MySQLLayer", "de.galbevo.or.impl.mysql.MySQLLayer");
    OLD_TO_NEW_CLASS_NAME.put("de.galbevo.ormapper.or.layer.OracleLayer", "de.galbevo.or.impl.oracle.OracleLayer");
    OLD_TO_NEW_CLASS_NAME.put("de.galbevo.ormapper.or.layer.PostgreSqlLayer", "de.galbevo.or.impl.postgres.PostgreSQLLayer");

    OLD_TO_NEW_CLASS_NAME.put("de.galbevo.ormapper.select.Now", "de.galbevo.common.Now");
    OLD_TO_NEW_CLASS_NAME.put("de.galbevo.ormapper.select.Today", "de.galbevo.common.Today");

    OLD_TO_NEW_CLASS_NAME.put("firstspirit.gui.client.explorer.editorcomponent.EditorWrapper", "de.galbevo.firstspirit.client.editorcomponent.EditorWrapper");
    OLD_TO_NEW_CLASS_NAME.put("firstspirit.gui.client.link.LinkEditorWrapper", "de.galbevo.firstspirit.client.gui.link.LinkEditorWrapper");

    // Primitive names map to their wrapper classes.
    OLD_TO_NEW_CLASS_NAME.put("int", "java.lang.Integer");
    OLD_TO_NEW_CLASS_NAME.put("long", "java.lang.Long");
  }

  private OrUtil() {}

  public static boolean isInfinity(Object value) {
    return INFINITY.equals(value);
  }

  /**
   * Maps old class names to new class names.
   *
   * @param oldClassName the old class name (or any other string)
   *
   * @return the new class name, if oldClassName was mapped to a new one - the original input string, else.
   */
  @Deprecated
  public static String mapOldClassName(String oldClassName) {
    // A null name is returned as null.
    if (oldClassName != null && OLD_TO_NEW_CLASS_NAME.containsKey(oldClassName)) {
      return OLD_TO_NEW_CLASS_NAME.get(oldClassName);
    }
    return oldClassName;
  }

  public static void applyTemporalConstraint(final And temporalConstraint, final Table table, final StringBuilder buffer, final String prefix) throws ORException {
    assert prefix != null;

    applyTemporalConstraint(temporalConstraint, table, buffer, prefix, "");
  }

  public static void applyTemporalConstraint(final And temporalConstraint, final Table table, final StringBuilder buffer, final String prefix, final String suffix) throws ORException {
    final List<Constraint> constrains = temporalConstraint.getConstraints();

    // Every constraint is joined with " AND ", including the first one when the buffer already
    // holds text, so callers can append onto an existing WHERE clause.
    for (Constraint constraint : constrains) {
      if (buffer.length() > 0) {
        buffer.append(" AND ");
      }

      processTemporalConstraint(constraint, table, buffer, prefix, suffix);
    }
  }

  private static void applyOrConstraint(final Or orConstraint, final Table table, final StringBuilder buffer, final String prefix, final String suffix) {
    // Parentheses are only needed when there is more than one alternative, keeping OR from binding
    // across the surrounding ANDs.
    if (orConstraint.size() > 1) {
      buffer.append('(');
    }

    boolean appended = false;
    for (Constraint child : orConstraint.getConstraints()) {

      if (appended) {
        // No leading space is needed because every comparison ends with a trailing space.
        buffer.append("OR ");
      }

      // Nested And children are expanded with the suffix dropped, as is the direct branch below.
      if (child instanceof And) {
        boolean firstAndChild = true;
        for (Constraint andChild : ((And)child).getConstraints()) {
          if (!firstAndChild) {
            buffer.append("AND ");
          }
          processTemporalConstraint(andChild, table, buffer, prefix, "");
          firstAndChild = false;
        }
      } else {
        processTemporalConstraint(child, table, buffer, prefix, "");
      }
      appended = true;
    }

    if (orConstraint.size() > 1) {
      buffer.append(')');
    }
  }

  private static void processTemporalConstraint(final Constraint constraint, final Table table, final StringBuilder buffer, final String prefix, final String suffix)
      throws ORException {
    // Only Compare and Or constraints produce SQL; other constraint kinds are skipped without
    // output.
    if (constraint instanceof Compare) {
      final Compare timeConstraint = (Compare)constraint;

      final Column column = table.getColumn(timeConstraint.getAttributeName());

      append(buffer, column, prefix, suffix);

      if (timeConstraint instanceof LessThanEqual) {
        buffer.append("<=");
      } else if (constraint instanceof GreaterThan) {
        buffer.append('>');
      } else if (constraint instanceof LessThan) {
        buffer.append('<');
      } else if (constraint instanceof GreaterThanEqual) {
        buffer.append(">=");
      } else if (constraint instanceof Equal) {
        buffer.append('=');
      }

      // The value is appended literally rather than bound as a parameter, e.g.
      // "FSVALIDTO>1700000000000 ".
      buffer.append(timeConstraint.getValue());
      buffer.append(' ');
    } else if (constraint instanceof Or) {
      applyOrConstraint((Or)constraint, table, buffer, prefix, suffix);
    }
  }

  public static void append(Table table, String tableAlias, StringBuilder buffer) {
    if (tableAlias != null) {
      buffer.append(table.getExtName(tableAlias));
    } else {
      buffer.append(table.getExtName());
    }

    buffer.append(' ');
  }

  public static void append(final StringBuilder buffer, final Column column, final String tableAlias, final String tablePostfix) {
    final String columnTableAlias = column.getTableAlias();
    // The qualifier is written as alias + column alias + postfix followed by a dot, and only when
    // at least one part is non-empty; none of the three may be null.
    if (columnTableAlias.length() > 0 || tableAlias.length() > 0 || tablePostfix.length() > 0) {
      buffer.append(tableAlias);
      buffer.append(columnTableAlias);
      buffer.append(tablePostfix);
      buffer.append('.');
    }
    buffer.append(column.getName());
  }

  public static Object stringToValue(final SimpleAttribute attribute, final String string) {
    // Binary columns are stored as Base64 text, whatever the attribute type.
    if (attribute.getColumn().getTypeCode() == Column.TypeCode.TYPE_BINARY) {
      return Base64.decode(string);
    }

    final Class valueClass = attribute.getType();
    if (valueClass != null) {
      if (valueClass.equals(Date.class)) {
        // Dates are stored as epoch milliseconds, the inverse of valueToString.
        return new Date(Long.parseLong(string));
      }
      if (valueClass.equals(Color.class)) {
        // Expects "#rrggbb": characters 1-2, 3-4 and 5-6 are hex, so "#0a10ff" gives red 10, green
        // 16, blue 255.
        final int r = Integer.parseInt(string.substring(1, 3), 16);
        final int g = Integer.parseInt(string.substring(3, 5), 16);
        final int b = Integer.parseInt(string.substring(5, 7), 16);
        return new Color(r, g, b);
      }
    }

    return string;
  }

  public static String valueToString(final Object value) {
    if (value == null) {
      return null;
    }

    if (value instanceof Date) {
      return Long.toString(((Date)value).getTime());
    }

    if (value instanceof Color) {
      final Color color = (Color)value;

      String r = Integer.toString(color.getRed(), 16);
      String g = Integer.toString(color.getGreen(), 16);
      String b = Integer.toString(color.getBlue(), 16);

      // Each component is padded to two hex digits so the result is always 7 characters and can be
      // read back by stringToValue.
      if (r.length() == 1) {
        r = '0' + r;
      }

      if (g.length() == 1) {
        g = '0' + g;
      }

      if (b.length() == 1) {
        b = '0' + b;
      }

      return '#' + r + g + b;
    }

    if (value instanceof byte[]) {
      return Base64.encode((byte[])value, false);
    }


    return value.toString();
  }

  public static List<Object> getKeyValues(final List<Column> columns, final List<Object> values) {
    final List<Object> keyValues = new ArrayList<Object>();
    // Iterates over values, so columns must be at least as long and aligned by index with the
    // values.
    for(int i = 0; i < values.size(); i++) {
      final Column column = columns.get(i);
      if(column.isKey()) {
        keyValues.add(values.get(i));
      }
    }
    return keyValues;
  }

  public static void cleanUpNames(final List<String> names) {
    for (int i = 0, len = names.size(); i < len; i++) {
      names.set(i, cleanUpName(names.get(i)));
    }
  }

  public static String cleanUpName(final String s) {
    // Keeps only ASCII letters, digits and underscore.
    return StringUtil.stripIllegalChars(s, "abcdefghijklmnopqrstuvwxyz_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
  }

  public static List<String> toCase(final List<String> names, final CaseMode caseMode) {
    final List<String> newNames = new ArrayList<String>(names.size());

    for (String name : names) {
      newNames.add(caseMode.convertCase(name));
    }
    return newNames;
  }

  public static List<Column> getColumns(final List<String> names, final EntityType type, final Table table) throws ORException {
    final List<Column> columns = new ArrayList<Column>(names.size());

    for (String name : names) {
      final Attribute attribute;
      if(type != null) {
        attribute = type.getAttribute(name);
      } else {
        attribute = null;
      }
      Column column = null;
      // Composed or unknown attributes have no single column, so the table is searched by name,
      // ignoring case.
      if(attribute == null || (attribute instanceof ComposedAttribute)) {
        for(Column col : table.getColumns()) {
          if(name.equalsIgnoreCase(col.getName())) {
            column = col;
            break;
          }
        }
        if(column == null) {
          throw new SchemaException("The table " + table.getName() + " doesn't have the column " + name);
        }
      } else {
        column = ((SimpleAttribute)attribute).getColumn();
      }
      columns.add(column);
    }
    return columns;
  }

  public static void setValueToNull(Layer layer, PreparedStatement statement, int valueIndex, Column column) throws SQLException {
    try {
      // The SQL type passed to setNull comes from the layer, since drivers differ in which type
      // they accept for nulls.
      statement.setNull(valueIndex, layer.getJdbcTypeCode(column));
    } catch (SQLException e) {
      Logging.logError("cannot set " + column.getName() + " (" + column.getTypeCode() + ") to null", e, LOGGER);
      // The error is logged with the column details and then rethrown unchanged.
      throw e;
    }
  }

  /**
   * Check if the entity with given id would pass given filter. This is the same filter that would be used to execute a query if we would load all entities
   * of filter`s type.
   *
   * @param session the {@link de.galbevo.or.Session}
   * @param filter  the filter
   * @param entityId the entity id
   *
   * @return <code>true</code> if entity passes the filter, otherwise <code>false</code>
   */
  public static boolean passes(Session session, Select filter, final long entityId) {
    if (entityId == -1L) {
      // silly id, we cannot pass
      return false;
    }

    // Works on a clone so the caller's filter is not changed by the added id condition.
    filter = filter.clone();

    // Only the first key attribute is used, so this assumes a single-column key.
    @SuppressWarnings("unchecked")
    final SimpleAttribute<?> attribute = (SimpleAttribute<?>)session.getSchema().getEntityType(filter.getEntityTypeName()).getKey().getAttributes().get(0);

    final Equal equalConstraint = new Equal(attribute.getName(), entityId);

    final Constraint rootConstraint = filter.getConstraint();

    // Added constraint narrows the query to the one entity; an existing And is extended in place,
    // which is safe because the filter was cloned.
    if (rootConstraint == null) {
      filter.setConstraint(equalConstraint);
    } else if (rootConstraint instanceof And) {
      ((And)rootConstraint).add(equalConstraint);
    } else {
      filter.setConstraint(new And(rootConstraint, equalConstraint));
    }

    // Runs a full query just to test membership; any row means the entity passes.
    return session.executeQuery(filter).size() > 0;
  }

  /**
   * Sets the gid to an {@link Entity}.
   *
   * @param entity the {@link Entity} for which to set the gid.
   * @param gid the new gid.
   */
  public static void setGid(final Entity entity, final UUID gid) {
    ((EntityImpl)entity).setGid(gid);
  }

  /**
   * Generates a legacy GID, i.e. a name based UUID-3.
   *
   * @param schemaUid the schema UID
   * @param entityFsId the entity's FSID
   *
   * @return the generated name based GID
   */
  @Deprecated
  public static UUID generateLegacyGid(final String schemaUid, final long entityFsId) {
    return generateLegacyGid(schemaUid, Long.toString(entityFsId));
  }

  /**
   * @return a new random GID
   */
  public static UUID generateGid() {
    return UUID.randomUUID();
  }

  /**
   * Generates a legacy GID, i.e. a name based UUID-3.
   *
   * @param schemaUid the schema UID
   * @param entityFsId the entity's FSID
   *
   * @return the generated name based GID
   */
  @Deprecated
  public static UUID generateLegacyGid(final String schemaUid, final String entityFsId) {
    try {
      // Name-based version 3 UUID over "schemaUid-fsId" in UTF-8, so the same inputs always give
      // the same GID.
      return UUID.nameUUIDFromBytes((schemaUid + '-' + entityFsId).getBytes(ENCODING));
    } catch (final UnsupportedEncodingException e) {
      // this encoding must be supported on any platform
      throw new IllegalStateException(e);
    }
  }

  private static final String ENCODING = "UTF-8";

  /**
   * The value that represents infinity in JDBC time stamp columns.
   *
   * @see #INFINITY
   */
  public static final long INFINITY_VALUE = Long.MAX_VALUE;

  /**
   * The value that represents infinity in JDBC time stamp columns. This is a convenience field for {@link #INFINITY_VALUE}.
   * Unlike {@link #INFINITY_VALUE} it is a boxed {@link Long}.
   */
  public static final Long INFINITY = Long.MAX_VALUE;

  /**
   * The value that represents infinity in JDBC time stamp columns. This is a convenience field for {@link #INFINITY}.toString().
   * It does not contain "infinity" but the decimal representation of the long value.
   */
  public static final String INFINITY_STRING = INFINITY.toString();

  public static final String ZERO_UUID = "00000000-0000-0000-0000-000000000000";

  public static enum GID_TYPE {
    INVALID,
    NAME_BASED,
    OLD_NAME_BASED,
    RANDOM
  }

  /**
   * Checks if a given UUID is invalid.
   *
   * @param gid
   *          the uuid
   * @return <code>true</code> if the given uuid is set to all zeroes (this state is used in the DB to indicate invalid uuids)
   */
  public static boolean isInvalidGid(final UUID gid) {
    // A null gid is not invalid here, while getGidType throws on null at the bit check.
    return gid != null && UUID.fromString(ZERO_UUID).equals(gid);
  }

  /**
   * Return the GID type.
   *
   * @param gid the gid to check
   * @return the gid type
   */
  public static GID_TYPE getGidType(final UUID gid) {
    // Order matters: the all-zero check must come first because it also has zero high bits.
    if (UUID.fromString(ZERO_UUID).equals(gid)) {
      return GID_TYPE.INVALID;
    }
    // Zero high bits mark the old name-based format before any version is checked.
    if (gid.getMostSignificantBits() == 0) {
      return GID_TYPE.OLD_NAME_BASED;
    }
    if (gid.version() == 3) {
      return GID_TYPE.NAME_BASED;
    }
    if (gid.version() == 4) {
      return GID_TYPE.RANDOM;
    }
    // UUIDs of any other version are rejected.
    throw new IllegalArgumentException("Unknown gid type: " + gid);
  }

}
