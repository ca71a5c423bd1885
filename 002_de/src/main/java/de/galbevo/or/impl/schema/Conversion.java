package de.galbevo.or.impl.schema;

import de.galbevo.common.util.Dates;
import de.galbevo.or.ORException;
import de.galbevo.or.TypeViolation;
import de.galbevo.or.ValueViolationException;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.SimpleAttribute;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The class {@code Conversion} takes care of converting values
 * to meaningful different types. Also it converts attribute data types to their
 * correct java class and vice versa
 *
 */
public final class Conversion {

  /**
   * Chunk size for each read from a stream or reader. It does not limit the total size.
   */
  private static final int BUFFER_SIZE = 2048;

  /**
   * the java class name of {@code long.class}
   */
  public static final String LONG = "long";

  /**
   * the java class name of {@code double.class}
   */
  public static final String DOUBLE = "double";

  /**
   * the java class name of {@code int.class}
   */
  public static final String INT = "int";

  /**
   * the java class name of empty byte array
   */
  public static final String BYTE_ARRAY = "byte[]";

  /**
   * the java class name of {@code Object.class}
   */
  public static final String OBJECT = Object.class.getName();

  /**
   * the java class name of a Date
   */
  public static final String DATE = Date.class.getName();

  /**
   * the java class name of a Time
   */
  public static final String TIME = Time.class.getName();

  /**
   * the java class name of a DateTime
   */
  public static final String DATE_TIME = java.util.Date.class.getName();

  /**
   * the java class name of a String
   */
  public static final String STRING = String.class.getName();

  /**
   * the java class name of {@code boolean.class}
   */
  public static final String BOOLEAN = "boolean";

  /**
   * the sql type id of the non standard sql char type ROWID
   */
  public static final int ROWID = -8; // Types.ROWID

  /**
   * the sql type id of the non standard sql char type NCHAR
   */
  public static final int NCHAR = -15; // Types.NCHAR

  /**
   * the sql type id of the non standard sql char type NVARCHAR
   */
  public static final int NVARCHAR = -9; // Types.NVARCHAR

  /**
   * the sql type id of the non standard sql char type LONGNVARCHAR
   */
  public static final int LONGNVARCHAR = -16; // Types.LONGNVARCHAR

  /**
   * the sql type id of the non standard sql char type NCLOB
   */
  public static final int NCLOB = 2011; // Types.NCLOB

  /**
   * the sql type id of the non standard sql type SQLXML
   */
  public static final int SQLXML = 2009; // Types.SQLXML



  // XML typecode map
  public static final Map<String, Column.TypeCode> XML_TO_TYPECODE;
  static {
    Map<String, Column.TypeCode> temp = new HashMap<String, Column.TypeCode>();
    temp.put("UNKNOWN", Column.TypeCode.TYPE_UNKNOWN);
    temp.put("xs:integer", Column.TypeCode.TYPE_INTEGER);
    temp.put("xs:boolean", Column.TypeCode.TYPE_BOOLEAN);
    temp.put("xs:string", Column.TypeCode.TYPE_STRING);
    temp.put("xs:date", Column.TypeCode.TYPE_DATE);
    temp.put("xs:decimal", Column.TypeCode.TYPE_DECIMAL);
    temp.put("xml", Column.TypeCode.TYPE_XML);
    temp.put("binary", Column.TypeCode.TYPE_BINARY);
    temp.put("xs:long", Column.TypeCode.TYPE_LONG);
    temp.put("xs:uuid", Column.TypeCode.TYPE_UUID);
    temp.put("xs:json", Column.TypeCode.TYPE_JSON);
    XML_TO_TYPECODE = Collections.unmodifiableMap(temp);
  }

  /**
   * Lists neither "UNKNOWN" nor "xs:long", although XML_TO_TYPECODE accepts both.
   */
  public static final List<String> XML_DATATYPES;
  static {
    List<String> list = new ArrayList<String>();
    list.add("xs:integer");
    list.add("xs:boolean");
    list.add("xs:string");
    list.add("xs:date");
    list.add("xs:decimal");
    list.add("xml");
    list.add("binary");
    list.add("xs:uuid");
    list.add("xs:json");

    XML_DATATYPES = Collections.unmodifiableList(list);

  }

  /**
   * Private constructor
   */
  private Conversion() {
    // private because everything is static in this class
  }

  /**
   * Maps a TypeCode to the corresponding XML-type ({@code Column.TypeCode.TYPE_INTEGER} to xs:integer)
   *
   * @param code the TypeCode
   *
   * @return corresponding XML-type
   */
  public static String mapTypeCodeToXMLType(Column.TypeCode code) {
    // The strings returned must match the keys of XML_TO_TYPECODE, or mapXMLToTypeCode cannot map
    // them back. A null code throws NullPointerException.
    switch (code) {
      case TYPE_INTEGER:
        return "xs:integer";
      case TYPE_BOOLEAN:
        return "xs:boolean";
      case TYPE_STRING:
        return "xs:string";
      case TYPE_DATE:
        return "xs:date";
      case TYPE_DECIMAL:
        return "xs:decimal";
      case TYPE_XML:
        return "xml";
      case TYPE_BINARY:
        return "binary";
      case TYPE_LONG:
        return "xs:long";
      case TYPE_UUID:
        return "xs:uuid";
      case TYPE_JSON:
        return "xs:json";

    }

    return "UNKNOWN";
  }

  /**
   * Maps a TypeCode to the corresponding SQL-type ({@code Column.TypeCode.TYPE_STRING} to Types.VARCHAR)
   *
   * @param code the TypeCode
   *
   * @return corresponding SQL-type
   */
  public static int mapTypeCodeToSQLType(Column.TypeCode code) {
    // UUIDs are stored as the 16 bytes from uuid2bytes. XML shares VARCHAR with plain strings.
    switch (code) {
      case TYPE_INTEGER:
        return Types.INTEGER;
      case TYPE_BOOLEAN:
        return Types.BOOLEAN;
      case TYPE_STRING:
        return Types.VARCHAR;
      case TYPE_DATE:
        return Types.TIMESTAMP;
      case TYPE_DECIMAL:
        return Types.DECIMAL;
      case TYPE_XML:
        return Types.VARCHAR;
      case TYPE_BINARY:
        return Types.BLOB;
      case TYPE_LONG:
        return Types.BIGINT;
      case TYPE_UUID:
        return Types.BINARY;
      case TYPE_JSON:
        return Types.CLOB;
    }
    return Types.OTHER;
  }

  /**
   * Maps an XML type to the corresponding TypeCode ("xs:integer" to Column.TypeCode.TYPE_INTEGER)
   *
   * @param xmlType the datatype from XML
   *
   * @return the corresponding TypeCode
   */
  public static Column.TypeCode mapXMLToTypeCode(String xmlType) {
    // An unlisted type falls back to TYPE_UNKNOWN. So does null, since HashMap allows null
    // lookups.
    if (XML_TO_TYPECODE.containsKey(xmlType)) {
      return XML_TO_TYPECODE.get(xmlType);
    }
    return Column.TypeCode.TYPE_UNKNOWN;
  }

  /**
   * Maps an XML type to the corresponding Java class ("xs:integer" to Integer.class)
   *
   * @param xmlType the datatype from XML
   *
   * @return the corresponding Java class
   */
  @SuppressWarnings("unchecked")
  public static Class mapXMLToJavaClass(String xmlType) {
    // Unlisted types give Object.class. For listed ones mapTypeCodeToJavaClass decides, and it
    // throws for any code it has no case for.
    if (XML_TO_TYPECODE.containsKey(xmlType)) {
      return mapTypeCodeToJavaClass(XML_TO_TYPECODE.get(xmlType));
    }
    return Object.class;
  }

  /**
   * Maps an SQL-dataType to the corresponding datatype of the corresponding entity-model
   *
   * @param type the SQL-datatype
   * @param size it's length/precision
   *
   * @return corresponding datatype of the entity-model.
   */

  public static Column.TypeCode mapSQLTypeToTypeCode(int type, int size) {
    // With an empty type name the VARCHAR check never matches, so unlisted codes give
    // TYPE_UNKNOWN.
    return mapSQLTypeToTypeCode(type, size, "");
  }

  /**
   * Maps an SQL-dataType to the corresponding datatype of the corresponding entity-model
   *
   * @param type the SQL-datatype
   * @param size it's length/precision
   * @param typeName possible String-representation of type
   *
   * @return corresponding datatype of the entity-model.
   */
  public static Column.TypeCode mapSQLTypeToTypeCode(int type, int size, String typeName) {

    // This does not reverse mapTypeCodeToSQLType. BINARY comes back as TYPE_BINARY rather than
    // TYPE_UUID, and CLOB as TYPE_STRING rather than TYPE_JSON.
    switch (type) {
      case Types.LONGNVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.CLOB:
      case Types.SQLXML:
      case Types.NCLOB:
        return Column.TypeCode.TYPE_STRING;

      case Types.BIT:
        return Column.TypeCode.TYPE_BOOLEAN;

      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        return Column.TypeCode.TYPE_INTEGER;

      case Types.BIGINT:
        return Column.TypeCode.TYPE_LONG;

      case Types.BINARY:
      case Types.BLOB:
        return Column.TypeCode.TYPE_BINARY;

      case Types.NUMERIC:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        return Column.TypeCode.TYPE_DECIMAL;

      // decimals are mapped by their precision
      case Types.DECIMAL:
        // Nine decimal digits always fit in an int (999,999,999 < 2,147,483,647), but ten may not.
        // So precision 9 gives TYPE_INTEGER and 10 gives TYPE_LONG.
        if (size > 9) {
          return Column.TypeCode.TYPE_LONG;
        }
        return Column.TypeCode.TYPE_INTEGER;

      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        return Column.TypeCode.TYPE_DATE;

      default:
        // Catches types reported under a code not listed above whose name still contains VARCHAR.
        // typeName must be non-null whenever this branch is reached.
        if (typeName.toUpperCase(Locale.ENGLISH).contains("VARCHAR")) {
          return Column.TypeCode.TYPE_STRING;
        }

    }
    return Column.TypeCode.TYPE_UNKNOWN;
  }

  /**
   * Maps a TypeCode to the corresponding java class
   *
   * @param typeCode the TypeCode
   *
   * @return the java class
   */
  public static Class<?> mapTypeCodeToJavaClass(final Column.TypeCode typeCode) throws IllegalArgumentException {
    switch (typeCode) {
      case TYPE_INTEGER:
        return Integer.class;
      case TYPE_BOOLEAN:
        return Boolean.class;
      case TYPE_STRING:
        return String.class;
      case TYPE_DATE:
        return java.util.Date.class;
      case TYPE_DECIMAL:
        return Double.class;
      case TYPE_XML:
        return XMLValue.class;
      case TYPE_BINARY:
        return byte[].class;
      case TYPE_LONG:
        return Long.class;
      case TYPE_UUID:
        return UUID.class;
      case TYPE_JSON:
        return JsonValue.class;
    }
    throw new IllegalArgumentException("Can't map the type code " + typeCode);
  }

  /**
   * Maps a java class to {@link Column.TypeCode}
   *
   * @param clazz the java class
   *
   * @return the corresponding TypeCode
   */
  public static Column.TypeCode mapJavaClassToTypeCode(final Class clazz) throws IllegalArgumentException {
    // Only wrapper classes match, so int.class and other primitives reach the exception. A null
    // clazz throws NullPointerException.
    if (clazz.equals(String.class))
      return Column.TypeCode.TYPE_STRING;
    if (clazz.equals(Integer.class))
      return Column.TypeCode.TYPE_INTEGER;
    if (clazz.equals(Boolean.class))
      return Column.TypeCode.TYPE_BOOLEAN;
    if (clazz.equals(UUID.class))
      return Column.TypeCode.TYPE_UUID;
    if (clazz.equals(Double.class))
      return Column.TypeCode.TYPE_DECIMAL;
    // Uses isAssignableFrom, so java.sql.Date, Time and Timestamp also map to TYPE_DATE.
    if (java.util.Date.class.isAssignableFrom(clazz))
      return Column.TypeCode.TYPE_DATE;
    if (clazz.equals(byte[].class))
      return Column.TypeCode.TYPE_BINARY;
    if (clazz.equals(Long.class) )
      return Column.TypeCode.TYPE_LONG;
    if (clazz.equals(Object.class) )
      return Column.TypeCode.TYPE_UNKNOWN;
    if(XMLValue.class.isAssignableFrom(clazz))
      return Column.TypeCode.TYPE_XML;

    if (JsonValue.class.isAssignableFrom(clazz))
      return Column.TypeCode.TYPE_JSON;

    // Colours are stored as their packed RGB int, matching mapValueToDB.
    if (Color.class.isAssignableFrom(clazz))
      return Column.TypeCode.TYPE_INTEGER;

    throw new IllegalArgumentException("Can't map class " + clazz.getName());
  }

  /**
   * Maps a Java value to a database capable type
   */
  public static Object mapValueToDB(final Object value) {
    if (value == null) {
      return null;
    }
    // Any Date subclass is stored as a Timestamp with the same milliseconds, so the time of day is
    // kept.
    if (value instanceof java.util.Date) {
      return new Timestamp(((java.util.Date) value).getTime());
    } else if (value instanceof XMLValue || value instanceof JsonValue) {
      return value.toString();
    } else if (value instanceof Color) {
      // getRGB puts alpha in the top byte, so opaque colours become negative ints. Example: opaque
      // red 0xFFFF0000 is -65536.
      return ((Color) value).getRGB();
    } else if (value instanceof UUID) {
      return uuid2bytes((UUID) value);
    }
    return value;
  }

  /**
   * Writes the least significant 64 bits first, then the most significant, each with its low byte
   * first. Example: least bits 0x0102030405060708 give result[0]=0x08 through result[7]=0x01.
   * bytes2UUID reads this layout back, so the two must change together.
   */
  public static byte[] uuid2bytes(UUID uuid) {
    byte[] result = new byte[16];

    long bits = uuid.getLeastSignificantBits();
    for(int i = 0; i < 16; i++) {
      result[i] = (byte) (bits & 0xFF);
      // After the eighth byte the low half is used up, so the high half is loaded instead of
      // shifting again.
      if(i == 7)  {
        bits = uuid.getMostSignificantBits();
      } else
        bits >>= 8;
    }
    return result;
  }

  /**
   * wasNull is only meaningful after the getter has run. Primitive getters return 0 or false for
   * SQL NULL, and this turns that into null.
   */
  public static Object mapColumnObjectFromDB(final Column.TypeCode typeCode, ResultSet rs, String colName) throws SQLException {
    Object result = _mapColumnObjectFromDB(mapTypeCodeToJavaClass(typeCode), rs, colName);
    if(rs.wasNull()) return null;
    return result;
  }

  public static Object mapColumnObjectFromDB(final Class targetClass, ResultSet rs, String colName) throws SQLException {
    Object result = _mapColumnObjectFromDB(targetClass, rs, colName);
    if(rs.wasNull()) return null;
    return result;
  }

  /**
   * Returns null for null input. Returns the value itself when clazz is null or already accepts
   * the value's class. Otherwise it converts according to the target type.
   */
  public static Object convert(Object value, final Class<?> clazz, final String entityTypeName, final String attributeName) throws ValueViolationException {
    if (value == null) {
      return null;
    }
    final Class<?> valueClass = value.getClass();

    if ((clazz != null) && !clazz.isAssignableFrom(valueClass)) {
      // numbers are created from the string form of the value via their String constructor
      if (Number.class.isAssignableFrom(clazz) && ((value instanceof String) || (value instanceof StringBuffer) || (value instanceof Number))) {
        final Object o = value;
        // The constructor lookup runs privileged so that it works under a security manager.
        // Example: "42" or Long 42 become Integer 42 through the String constructor. Double 1.5
        // into Integer fails and raises TypeViolation.
        return AccessController.doPrivileged((PrivilegedAction<Object>) new PrivilegedAction<Object>() {
          @Override
          public Object run() {
            try {
              Constructor constructor = clazz.getDeclaredConstructor(String.class);
              return constructor.newInstance(convertToString(o));
            }
            catch (Exception e) {
              throw new TypeViolation(attributeName, entityTypeName, clazz, o.getClass(), e);
            }
          }
        });
      }

      //java.awt.Color
      if (Color.class == clazz) {
        // A number is taken as packed RGB. Anything else goes through Color.decode, e.g. "#FF0000"
        // or "0xFF0000".
        if (value instanceof Number) {
          return new Color(((Number) value).intValue());
        }
        return Color.decode(value.toString());
      }
      //Boolean
      if (clazz == Boolean.class) {
        // Only "true" in any case, or "1", gives TRUE. Every other text, such as "yes" or "",
        // gives FALSE.
        return ((!"TRUE".equalsIgnoreCase(value.toString())) && (!"1".equals(value.toString()))) ? Boolean.FALSE : Boolean.TRUE;
      }
      //java.sql.Date
      else if (clazz == Date.class && value.getClass() == java.util.Date.class) {
        return value;
      }
      //java.sql.Date
      else if (clazz == Date.class && java.util.Date.class.isAssignableFrom(valueClass)) {
        return new Date(((java.util.Date) value).getTime());
      }
      //java.sql.Timestamp
      else if (clazz == Timestamp.class && java.util.Date.class.isAssignableFrom(valueClass)) {
        // Copies the milliseconds, so the time of day is kept.
        return new Timestamp(((java.util.Date) value).getTime());
      }
      //java.util.Date
      else if (java.util.Date.class == clazz && Long.class == value.getClass()) {
        return new java.util.Date(Dates.convertGmtToLocal((Long) value));
      }
      //Long
      else if (Long.class == clazz && java.util.Date.class.isAssignableFrom(valueClass)) {
        return Dates.convertLocalToGmt(((java.util.Date) value).getTime());
      }
      //java.util.Date
      else if (java.util.Date.class == clazz) {
        try {
          // Text is read as epoch milliseconds, e.g. "0" becomes the epoch. Non-numeric text
          // raises TypeViolation.
          return new java.util.Date(Long.parseLong(value.toString()));
        }
        catch (NumberFormatException e) {
          throw new TypeViolation(attributeName, entityTypeName, clazz, value.getClass());
        }
      }

      try {
        if (byte[].class == clazz) { //byte[]
          return toByteArray(value);
        }
        else if (UUID.class == clazz) { //UUID
          // Strings must be in the canonical hyphenated form. Other values must yield the 16-byte
          // layout of uuid2bytes.
          if(value instanceof String)
            return UUID.fromString((String)value);
          return bytes2UUID(toByteArray(value));
        }
        // XML and JSON values are created from the string content of clobs and readers
        else if (XMLValue.class.isAssignableFrom(clazz) || JsonValue.class.isAssignableFrom(clazz)) {
          // The value is replaced by its text and falls through to the fallback below, so these
          // classes need a String constructor.
          value = convertToString(value);
        }
      }
      catch (SQLException e) {
        throw new ORException(e);
      }

      // otherwise...
      final Object o = value;
      // Fallback for any target with a String constructor callable from here, fed with toString().
      // Any failure is reported as TypeViolation.
      return AccessController.doPrivileged((PrivilegedAction<Object>) new PrivilegedAction<Object>() {
        @Override
        public Object run() {
          try {
            Constructor constructor = clazz.getDeclaredConstructor(String.class);
            return constructor.newInstance(o.toString());
          }
          catch (Exception e) {
            throw new TypeViolation(attributeName, entityTypeName, clazz, valueClass);
          }
        }
      });

    }
    else {
      return value;
    }
  }

  /**
   * Inverse of uuid2bytes. Bytes 8 to 15 hold the most significant half and bytes 0 to 7 the
   * least. An array shorter than 16 bytes throws ArrayIndexOutOfBoundsException.
   */
  static UUID bytes2UUID(byte[] bytes) {
    return new UUID(bytesToLong(bytes, 8), bytesToLong(bytes, 0));
  }

  /**
   * Little-endian, so bytes[offset] is the lowest byte. The 0xFFL mask stops sign extension: byte
   * 0x80 adds 128 rather than a negative long.
   */
  private static long bytesToLong(byte[] bytes, int offset) {
    return (bytes[offset + 7] & 0xFFL) << 56 |
      (bytes[offset + 6] & 0xFFL) << 48 |
      (bytes[offset + 5] & 0xFFL) << 40 |
      (bytes[offset + 4] & 0xFFL) << 32 |
      (bytes[offset + 3] & 0xFFL) << 24 |
      (bytes[offset + 2] & 0xFFL) << 16 |
      (bytes[offset + 1] & 0xFFL) << 8 |
      bytes[offset] & 0xFFL;
  }

  /**
   * Only ByteArrayInputStream and Blob are read. Any other value must already be a byte[], or the
   * cast throws ClassCastException.
   */
  private static byte[] toByteArray(Object value) throws SQLException {
    if (value instanceof ByteArrayInputStream) {
      return readBytes((InputStream) value);
    } else if (value instanceof Blob) {
      return readBytes(((Blob) value).getBinaryStream());
    } else {
      return (byte[]) value;
    }
  }

  /**
   * Clob and Reader contents are read in full. Every other value uses toString().
   */
  private static Object convertToString(Object value) throws SQLException {
    if (value instanceof Clob) {
      return readString(((Clob) value).getCharacterStream());
    } else if (value instanceof Reader) {
      return readString((Reader) value);
    } else {
      return value.toString();
    }
  }

  /**
   * No entity type is known here, so null is passed for it.
   */
  public static Object convert(final String name, final Class<?> clazz, final Object value) {
    return convert(value, clazz, null, name);
  }

  public static Object convert(SimpleAttribute attribute, final Object value) throws ValueViolationException {
    return convert(value,
            attribute.getType(),
            attribute.getOwner().getName(),
            attribute.getName());
  }

  private static Object _mapColumnObjectFromDB(final Class targetClass,
                                               ResultSet rs,
                                               String colName)
    throws SQLException
  {
    // Primitive targets are widened so that int.class and Integer.class take the same branch.
    Class nonPrimitiveTargetClass = targetClass.isPrimitive()
                                      ? PrimitiveClassMapper.getNonPrimitiveClass(targetClass)
                                      : targetClass;

    // use "const time" for Class compare, instead of isAssignableFrom
    if (nonPrimitiveTargetClass == String.class) {
      return rs.getString(colName);
    }
    if (nonPrimitiveTargetClass == Boolean.class) {
      return rs.getBoolean(colName);
    }
    if (nonPrimitiveTargetClass == Character.class) {
      String s = rs.getString(colName);
      return s == null ? null : s.charAt(0);
    }
    if (nonPrimitiveTargetClass == Byte.class) {
      return rs.getByte(colName);
    }
    if (nonPrimitiveTargetClass == Short.class) {
      return rs.getShort(colName);
    }
    if (nonPrimitiveTargetClass == Integer.class) {
      return rs.getInt(colName);
    }
    if (nonPrimitiveTargetClass == Long.class) {
      return rs.getLong(colName);
    }
    if (nonPrimitiveTargetClass == Float.class) {
      return rs.getFloat(colName);
    }
    if (nonPrimitiveTargetClass == Double.class) {
      return rs.getDouble(colName);
    }
    if (nonPrimitiveTargetClass == Date.class) {
      return rs.getDate(colName);
    }
    // Timestamp is a java.util.Date subclass, so it also serves java.util.Date targets and keeps
    // the time part.
    if (nonPrimitiveTargetClass == Timestamp.class || nonPrimitiveTargetClass == java.util.Date.class) {
      return rs.getTimestamp(colName);
    }
    if (nonPrimitiveTargetClass == Object.class) {
      return rs.getObject(colName);
    }

    // The identity checks above miss subclasses and other types, so these fall through to convert.
    // colName is passed as the attribute name, with no entity type.
    return convert(rs.getObject(colName), nonPrimitiveTargetClass, null, colName);
  }

  /**
   * Reads to the end of the stream and always closes it, even on failure. A failing close is
   * ignored.
   */
  private static byte[] readBytes(InputStream inputStream) throws ORException {
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();

      int len;
      while ((len = inputStream.read(buffer)) != -1) {
        outStream.write(buffer, 0, len);
      }
      return outStream.toByteArray();
    } catch (IOException e) {
      throw new ORException(e);
    } finally {
      try {
        inputStream.close();
      } catch (IOException ignored) {
      } // Ignore
    }
  }

  /**
   * Same contract as readBytes, for characters: the reader is always closed and close errors are
   * ignored.
   */
  private static String readString(Reader reader) throws ORException {
    try {
      char[] buffer = new char[BUFFER_SIZE];
      StringWriter writer = new StringWriter();

      int len;
      while ((len = reader.read(buffer)) != -1) {
        writer.write(buffer, 0, len);
      }
      return writer.toString();
    } catch (IOException e) {
      throw new ORException(e);
    } finally {
      try {
        reader.close();
      } catch (IOException ignored) {
      } // Ignore
    }
  }

}
