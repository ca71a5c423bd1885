package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.registry.key.BooleanKey;
import de.galbevo.firstspirit.registry.key.CharacterKey;
import de.galbevo.firstspirit.registry.key.CompositeKey;
import de.galbevo.firstspirit.registry.key.DoubleKey;
import de.galbevo.firstspirit.registry.key.FloatKey;
import de.galbevo.firstspirit.registry.key.IntegerKey;
import de.galbevo.firstspirit.registry.key.LongKey;
import de.galbevo.firstspirit.registry.key.StringKey;
import de.galbevo.firstspirit.registry.key.UUIDKey;

import java.io.IOException;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Common utilities and constants for the Registry implementation.
 *
 */
public class RegistryUtil {
  /**
   * String lookup DB name.
   */
  public static final String BERKELEY_STRING_LOOKUP_DB_NAME = "berkeleyRegistry#stringLookupDb";

  /**
   * String lookup DB index name.
   */
  public static final String BERKELEY_STRING_LOOKUP_DB_INDEX_NAME = "berkeleyRegistry#stringLookupDbIndex";

  /**
   * MBean registration key.
   */
  public static final String BERKELEY_REGISTER_MBEAN = "MBean.register";

  /**
   * Standard path separator.
   */
  public static final char PATH_SEPARATOR = '/';

  /**
   * Internal index separator.
   */
  public static final char INDEX_SEPARATOR = '#';

  /**
   * Boolean key type marker.
   */
  public static final char BOOLEAN_MARKER = 'B';

  /**
   * Character key type marker.
   */
  public static final char CHARACTER_MARKER = 'C';

  /**
   * Double key type marker.
   */
  public static final char DOUBLE_MARKER = 'D';

  /**
   * Float key type marker.
   */
  public static final char FLOAT_MARKER = 'F';

  /**
   * Integer key type marker.
   */
  public static final char INTEGER_MARKER = 'I';

  /**
   * Long key type marker.
   */
  public static final char LONG_MARKER = 'L';

  /**
   * Null value marker.
   */
  public static final char NULL_MARKER = 'N';

  /**
   * String key type marker.
   */
  public static final char STRING_MARKER = 'S';

  /**
   * UUID key type marker.
   */
  public static final char UUID_MARKER = 'U';

  /**
   * Marker for composite values.
   */
  public static final char COMPOSITE_VALUE_MARKER = 'V';

  /**
   * Holds the characters banned from names. '/' separates namespace and name, and '#' is used in
   * internal names such as the string lookup databases.
   */
  private static final String RESERVED_CHARS;

  private static final SortedSet<String> RESERVED_NAMES;

  static {
    final StringBuilder reservedChars = new StringBuilder();
    reservedChars.append(PATH_SEPARATOR);
    reservedChars.append(INDEX_SEPARATOR);
    RESERVED_CHARS = reservedChars.toString();

    final SortedSet<String> reservedNames = new TreeSet<String>();
    // These are the internal secondary key names and the string lookup database names. User
    // databases may not take these names.
    reservedNames.add("_creationTime");
    reservedNames.add("_lastChanged");
    reservedNames.add("_createdBy");
    reservedNames.add("_changedBy");
    reservedNames.add(BERKELEY_STRING_LOOKUP_DB_NAME);
    reservedNames.add(BERKELEY_STRING_LOOKUP_DB_INDEX_NAME);
    RESERVED_NAMES = Collections.unmodifiableSortedSet(reservedNames);
  }

  static void checkName(final String name) {
    if (RESERVED_NAMES.contains(name)) {
      throw new IllegalArgumentException("Reserved name: " + name);
    } else {
      for (int i = 0; i < name.length(); i++) {
        final char c = name.charAt(i);
        // Any character above 127, i.e. outside ASCII, is rejected, along with the reserved
        // separators.
        if (c > 127 || RegistryUtil.RESERVED_CHARS.indexOf(c) != -1) {
          throw new IllegalArgumentException("Name contains illegal char: " + name);
        }
      }
    }
  }

  /**
   * This performs no name check itself; checkName must run first where names come from callers.
   */
  static public String getDbName(final String namespace, final String name) {
    final StringBuilder sb = new StringBuilder();
    if (namespace != null) {
      sb.append(namespace);
      sb.append(PATH_SEPARATOR);
    }
    sb.append(name);
    return sb.toString();
  }

  /**
   * Retrieve a record ID.
   *
   * @return the record ID
   */
  public static long getId(final ValueMap<?> values) {
    return values.getId();
  }

  /**
   * Set a new record ID.
   */
  public static void setId(final ValueMap<?> values, final long id) {
    values.setId(id);
  }

  /**
   * Create a new value map with the specified properties.
   *
   * @param primaryKey primary key of the value map
   * @param id ID of the value map
   * @return a new value map instance
   */
  public static <T> ValueMap<T> createValueMap(Key<T> primaryKey, long id) {
      return new ValueMap<T>(primaryKey, id);
  }

  public static <T> Object unsafePut(ValueMap<T> valueMap, String key, Object value) {
    return ((ValueMap) valueMap).unsafePut(key, value);
  }

  /**
   * Update blob values.
   */
  static public void saveChangedBlobs(final ValueMap<?> valueMap) throws RegistryException {
    valueMap.saveChangedBlobs();
  }

  /**
   * Remove blob values.
   */
  public static void deleteAllBlobs(final ValueMap<?> valueMap) throws RegistryException {
    valueMap.deleteAllBlobs();
  }

  public static RegistryException wrapIOException(final IOException ioException) {
    return new RegistryException("IO error - " + ioException, ioException);
  }

  /**
   * Abort errors are swallowed so that cleanup does not hide the original failure. A null
   * transaction is ignored.
   */
  static void safeAbort(final Registry registry, final Transaction transaction) {
    if (transaction != null) {
      try {
        registry.abortTransaction(transaction);
      } catch (final RegistryException ignore) {
      }
    }
  }

  /**
   * Convert a group of types to an internal string representation.
   *
   * @param types the types to convert
   * @return the string representation
   * @throws IllegalArgumentException if an unsupported type has been specified
   */
  static public String typesToString(final Class<?>... types) {
    // The result holds one marker per type in argument order. For example, (String, Long) gives
    // "SL". An empty argument list gives an empty string.
    final StringBuilder sb = new StringBuilder(types.length);
    for (Class<?> type : types) {
      if (Boolean.class == type) {
        sb.append(BOOLEAN_MARKER);
      } else if (Character.class == type) {
        sb.append(CHARACTER_MARKER);
      } else if (Double.class == type) {
        sb.append(DOUBLE_MARKER);
      } else if (Float.class == type) {
        sb.append(FLOAT_MARKER);
      } else if (Integer.class == type) {
        sb.append(INTEGER_MARKER);
      } else if (Long.class == type) {
        sb.append(LONG_MARKER);
      } else if (String.class == type) {
        sb.append(STRING_MARKER);
      } else if (UUID.class == type) {
        sb.append(UUID_MARKER);
      } else {
        throw new IllegalArgumentException("Unsupported key type: " + type.getSimpleName());
      }
    }
    return sb.toString();
  }

  /**
   * Parse a s string representation and build the corresponding key.
   *
   * @param name the key name
   * @param string the string representation
   * @return a new key instance
   * @throws NullPointerException if {@code string} is {@code null}
   * @throws IllegalArgumentException if an unsupported type has been found
   */
  static public Key<?> stringToKey(final String name, final String string) {
    // A single marker gives a simple key. Two or more give a CompositeKey with the types in marker
    // order, so "SL" means String then Long. The output of typesToString round-trips back through
    // this method.
    if (string.length() == 1) {
      char c = string.charAt(0);
      switch (c) {
        case BOOLEAN_MARKER:
          return new BooleanKey(name);
        case CHARACTER_MARKER:
          return new CharacterKey(name);
        case DOUBLE_MARKER:
          return new DoubleKey(name);
        case FLOAT_MARKER:
          return new FloatKey(name);
        case INTEGER_MARKER:
          return new IntegerKey(name);
        case LONG_MARKER:
          return new LongKey(name);
        case STRING_MARKER:
          return new StringKey(name);
        case UUID_MARKER:
          return new UUIDKey(name);
        // 'N' and 'V' are valid markers elsewhere but are rejected here as key types.
        default:
          throw new IllegalArgumentException("Unsupported key type: " + c);
      }
    } else if (string.length() > 1) {
      Class<?>[] types = new Class[string.length()];
      for (int i = 0; i < string.length(); i++) {
        char c = string.charAt(i);
        switch (c) {
          case BOOLEAN_MARKER:
            types[i] = Boolean.class;
            break;
          case CHARACTER_MARKER:
            types[i] = Character.class;
            break;
          case DOUBLE_MARKER:
            types[i] = Double.class;
            break;
          case FLOAT_MARKER:
            types[i] = Float.class;
            break;
          case INTEGER_MARKER:
            types[i] = Integer.class;
            break;
          case LONG_MARKER:
            types[i] = Long.class;
            break;
          case STRING_MARKER:
            types[i] = String.class;
            break;
          case UUID_MARKER:
            types[i] = UUID.class;
            break;
          default:
            throw new IllegalArgumentException("Unsupported key type: " + c);
        }
      }
      return new CompositeKey(name, types);
    } else {
      // An empty string is rejected rather than producing a key with no types.
      throw new IllegalArgumentException("Unknown key types: " + string);
    }
  }
}
