package de.galbevo.firstspirit.registry.backend.bdb;

import de.galbevo.common.io.ByteArrayDataInput;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.ClassLoaderObjectInputStream;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryUtil;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.CompositeValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;

/**
 * Encodes and decodes data.
 *
 */
public class BerkeleyBindingUtil {

  private static final String ENCODING = "UTF-8";

  /**
   * Version 0 magic bytes.
   */
  static final byte[] V0_MAGIC_BYTES = { (byte) 0xac, (byte) 0xed }; // java serialized object

  /**
   * Newer magic bytes.
   */
  static final byte[] MAGIC_BYTES = { 70, 83 }; // FS

  /**
   * Current version.
   */
  static final byte VERSION = 1;

  /**
   * Extracts the values from a byte array.
   *
   * @param registry backend instance
   * @param primaryKey primary key
   * @param id value ID
   * @param bytes byte array
   * @param <T> primary key type
   * @return value map contained in the byte array
   * @throws RegistryException in case of database problems
   */
  static <T> ValueMap<T> loadValueMap(final BerkeleyRegistry registry, final Key<T> primaryKey, final long id, final byte[] bytes) throws RegistryException {
    final int version = getValueVersion(bytes);
    if (version == 0) {
      return loadValueMapV0(registry, primaryKey, id, bytes);
    } else if (version == 1) {
      return loadValueMapV1(registry, primaryKey, id, bytes);
    } else {
      throw new IllegalStateException("Unknown version: " + version);
    }
  }

  /**
   * Exports values to a byte array.
   *
   * @param registry backend instance
   * @param values value map to serialize
   * @return serialized byte array
   * @throws RegistryException in case of problems during serialization
   */
  static byte[] saveValueMap(final BerkeleyRegistry registry, final ValueMap<?> values) throws RegistryException {
    return saveValueMapV1(registry, values);
  }

  /**
   * Returns the used data version.
   * Supports version 0 and version 1.
   *
   * @param bytes byte array
   * @return version number (0 or 1)
   */
  static byte getValueVersion(final byte[] bytes) {
    if (bytes.length < 2) {
      throw new IllegalStateException("No Magic bytes: " + bytes.length);
    }
    // The V1 layout is the two magic bytes, one version byte, then the object stream; a 2-byte
    // array that matches MAGIC_BYTES fails here with ArrayIndexOutOfBoundsException, because only
    // the length 2 was checked.
    if (bytes[0] == MAGIC_BYTES[0] && bytes[1] == MAGIC_BYTES[1]) {
      return bytes[2];
    } else if (bytes[0] == V0_MAGIC_BYTES[0] && bytes[1] == V0_MAGIC_BYTES[1]) {
      return 0;
    } else {
      throw new IllegalStateException("Unknown version: " + bytes[0] + ' ' + bytes[1]);
    }
  }

  static <T> ValueMap<T> loadValueMapV0(final BerkeleyRegistry registry, final Key<T> primaryKey, final long id, final byte[] bytes) throws RegistryException {
    try {
      final ObjectInputStream oin = new ClassLoaderObjectInputStream(registry.getClassLoader(), new ByteArrayInputStream(bytes));
      final ValueMap<T> result = RegistryUtil.createValueMap(primaryKey, id);
      final int size = oin.readInt();
      for (int i = 0; i < size; ++i) {
        // Field names are stored as registry-wide int IDs, not strings, so the registry's ID table
        // must still map every ID written by lookupId.
        final String name = registry.lookupString(oin.readInt());
        final Object value = oin.readObject();
        RegistryUtil.unsafePut(result, name, value);
      }
      return result;
    } catch (final IOException e) {
      throw new RegistryException("Error reading value map - " + e, e);
    } catch (final ClassNotFoundException e) {
      throw new RegistryException("Error reading value map - " + e, e);
    }
  }

  static byte[] saveValueMapV0(final BerkeleyRegistry registry, final ValueMap<?> values) throws RegistryException {
    try {
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream oout = null;
      try {
        oout = new ObjectOutputStream(bout);
        oout.writeInt(values.size());
        for (final Map.Entry<String, Object> entry : values.entrySet()) {
          oout.writeInt(registry.lookupId(entry.getKey()));
          oout.writeObject(entry.getValue());
        }
      } finally {
        // Closing flushes the buffered object data into bout before toByteArray reads it.
        IoUtil.safeClose(oout);
      }
      return bout.toByteArray();
    } catch (final IOException e) {
      throw new RegistryException("Error writing value map - " + e, e);
    }
  }

  static <T> ValueMap<T> loadValueMapV1(final BerkeleyRegistry registry, final Key<T> primaryKey, final long id, final byte[] bytes) throws RegistryException {
    try {
      final ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
      // Skips the 2 magic bytes and the version byte (3 bytes) so that the ObjectInputStream sees
      // its own stream header first.
      bin.skip(MAGIC_BYTES.length + 1);
      final ObjectInputStream oin = new ClassLoaderObjectInputStream(registry.getClassLoader(), bin);
      final ValueMap<T> result = RegistryUtil.createValueMap(primaryKey, id);
      final int size = oin.readInt();
      for (int i = 0; i < size; ++i) {
        final String name = registry.lookupString(oin.readInt());
        final Object value = readValue(oin);
        RegistryUtil.unsafePut(result, name, value);
      }
      return result;
    } catch (final IOException e) {
      throw new RegistryException("Error reading value map - " + e, e);
    } catch (final ClassNotFoundException e) {
      throw new RegistryException("Error reading value map - " + e, e);
    }
  }

  static byte[] saveValueMapV1(final BerkeleyRegistry registry, final ValueMap<?> values) throws RegistryException {
    try {
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // The magic and version go into bout before the ObjectOutputStream exists, so they come
      // ahead of its stream header and getValueVersion can read them raw.
      bout.write(MAGIC_BYTES);
      bout.write(VERSION);
      ObjectOutputStream oout = null;
      try {
        oout = new ObjectOutputStream(bout);
        oout.writeInt(values.size());
        for (final Map.Entry<String, Object> entry : values.entrySet()) {
          oout.writeInt(registry.lookupId(entry.getKey()));
          writeValue(oout, entry.getValue());
        }
      } finally {
        // Closing flushes the ObjectOutputStream's buffer into bout; toByteArray must run only
        // after this or the tail of the record would be lost.
        IoUtil.safeClose(oout);
      }
      return bout.toByteArray();
    } catch (final IOException e) {
      throw new RegistryException("Error writing value map - " + e, e);
    }
  }

  /**
   * Converts a key object to a byte array.
   *
   * @param key key definition
   * @param value key value
   * @return byte array containing the serialized key value
   * @throws IllegalArgumentException if the specified key type is not supported
   */
  static byte[] keyToBytes(final Key<?> key, final Object value) {
    // Each key type encodes to a fixed-width big-endian form, and bytesToKey must decode the same
    // type in the same order.
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    final DataOutputStream dout = new DataOutputStream(bout);
    try {
      final Class<?> type = key.getType();
      if (Boolean.class == type) {
        dout.writeBoolean((Boolean) value);
      } else if (Character.class == type) {
        dout.writeChar((Character) value);
      } else if (CompositeValue.class == type) {
        writeCompositeValue(dout, (CompositeValue) value);
      } else if (Double.class == type) {
        dout.writeDouble((Double) value);
      } else if (Float.class == type) {
        dout.writeFloat((Float) value);
      } else if (Integer.class == type) {
        dout.writeInt((Integer) value);
      } else if (Long.class == type) {
        dout.writeLong((Long) value);
      } else if (String.class == type) {
        // writeUTF prefixes a 2-byte length, so strings whose modified UTF-8 form exceeds 65535
        // bytes throw UTFDataFormatException, rethrown below as IllegalStateException.
        dout.writeUTF((String) value);
      } else if (UUID.class == type) {
        writeUUID(dout, (UUID) value);
      } else {
        throw new IllegalArgumentException("Unsupported key type: " + type.getSimpleName());
      }
    } catch (final IOException e) {
      // Writing to an in-memory stream only fails on encoder limits such as the writeUTF length
      // above.
      throw new IllegalStateException(e); // should never happen
    } finally {
      IoUtil.safeClose(dout);
    }
    return bout.toByteArray();
  }

  /**
   * Converts a byte array to a key object.
   *
   * @param key key definition
   * @param bytes byte array containing a serialized key value
   * @param <T> key type
   * @return key object
   * @throws IllegalArgumentException if the specified key type is not supported
   */
  @SuppressWarnings("unchecked")
  static <T> T bytesToKey(final Key<T> key, final byte[] bytes) {
    final DataInput din = new ByteArrayDataInput(bytes);
    try {
      final Object result;
      final Class<?> type = key.getType();
      if (Boolean.class == type) {
        result = din.readBoolean();
      } else if (Character.class == type) {
        result = din.readChar();
      } else if (CompositeValue.class == type) {
        result = readCompositeValue(din);
      } else if (Double.class == type) {
        result = din.readDouble();
      } else if (Float.class == type) {
        result = din.readFloat();
      } else if (Integer.class == type) {
        result = din.readInt();
      } else if (Long.class == type) {
        result = din.readLong();
      } else if (String.class == type) {
        result = din.readUTF();
      } else if (UUID.class == type) {
        result = readUUID(din);
      } else {
        throw new IllegalArgumentException("Unsupported key type: " + type.getSimpleName());
      }

      return (T) result;

    } catch (final IOException e) {
      throw new IllegalStateException(e); // should never happen
    }
  }

  /**
   * Creates a database name (index DB) for a secondary key.
   *
   * @param keyParam secondary key definition
   * @return name of the index database of the specified key
   */
  static String getKeyDbName(final BerkeleyKeyDbParam keyParam) {
    final StringBuilder sb = new StringBuilder(keyParam.getDbName());
    // '#' separates the owning database name from the key name, so a database name must not itself
    // contain '#', or getDbName and getKeyName would split it at the wrong place.
    sb.append('#');
    sb.append(keyParam.getKey().getName());
    return sb.toString();
  }

  /**
   * Indicates whether a database name describes a db with secondary-keys, or not.
   *
   * @param name database name
   * @return {@code true} if it describes a db with secondary keys, {@code false} else
   */
  static boolean isKeyDb(final String name) {
    return name.indexOf('#') != -1;
  }

  /**
   * Extracts the DB name that contains the secondary-key index in its
   * name.
   *
   * @param name db name containing a secondary key
   * @return real db name
   */
  static String getDbName(final String name) {
    final int i = name.indexOf('#');
    if (i != -1) {
      return name.substring(0, i);
    } else {
      return name;
    }
  }

  /**
   * Obtains the secondary key name from a db name of the index db.
   *
   * @param name db name of the index db of a secondary key
   * @return name of the key
   */
  static String getKeyName(final String name) {
    final int i = name.indexOf('#');
    if (i != -1) {
      return name.substring(i + 1);
    } else {
      throw new IllegalArgumentException("Not a key database name: " + name);
    }
  }

  /**
   * Converts a byte array (8 bytes) to a long value.
   *
   * @param bytes bytes containing a long value
   * @return long value
   */
  static long bytesToLong(final byte[] bytes) {
    // Big-endian: byte 0 is the top byte. Bytes 5 to 7 are shifted as ints, which is exact because
    // each is masked to 0..255 and stays below 2^24. Example: {0,0,0,0,0,0,1,2} gives 258.
    return (((long)bytes[0] << 56) + ((long)(bytes[1] & 255) << 48) + ((long)(bytes[2] & 255) << 40) + ((long)(bytes[3] & 255) << 32) + ((long)(bytes[4] & 255) << 24) + ((bytes[5] & 255) << 16) + ((bytes[6] & 255) <<  8) + ((bytes[7] & 255) <<  0));
  }

  /**
   * Converts a long value to a byte array.
   *
   * @param value long value
   * @return byte array containing the long value
   */
  static byte[] longToBytes(final long value) {
    // Big-endian layout, the inverse of bytesToLong; 258 gives {0,0,0,0,0,0,1,2}.
    final byte[] bytes = new byte[8];
    bytes[0] = (byte) (value >>> 56);
    bytes[1] = (byte) (value >>> 48);
    bytes[2] = (byte) (value >>> 40);
    bytes[3] = (byte) (value >>> 32);
    bytes[4] = (byte) (value >>> 24);
    bytes[5] = (byte) (value >>> 16);
    bytes[6] = (byte) (value >>>  8);
    bytes[7] = (byte) (value >>>  0);
    return bytes;
  }

  private static CompositeValue readCompositeValue(final DataInput din) throws IOException {
    // Read as a signed short to mirror writeShort in writeCompositeValue.
    final int count = din.readShort();
    final Object[] objects = new Object[count];
    for (int i = 0; i < objects.length; ++i) {
      final char type = din.readChar();
      if ('B' == type) {
        objects[i] = din.readBoolean();
      } else if ('C' == type) {
        objects[i] = din.readChar();
      } else if ('F' == type) {
        objects[i] = din.readFloat();
      } else if ('D' == type) {
        objects[i] = din.readDouble();
      } else if ('I' == type) {
        objects[i] = din.readInt();
      } else if ('L' == type) {
        objects[i] = din.readLong();
      } else if ('S' == type) {
        objects[i] = din.readUTF();
      } else if ('U' == type) {
        objects[i] = readUUID(din);
      } else {
        throw new IllegalArgumentException("Unsupported type: " + type);
      }
    }
    return new CompositeValue(objects);
  }

  /**
   * Unlike writeValue, every part must be one of the listed non-null types; a null part throws
   * NullPointerException on getClass().
   */
  private static void writeCompositeValue(final DataOutput dout, final CompositeValue value) throws IOException {
    dout.writeShort(value.getCount());
    for (int i = 0; i < value.getCount(); ++i) {
      final Class<?> type = value.getValue(i).getClass();
      final Object v = value.getValue(i);
      if (Boolean.class == type) {
        dout.writeChar('B');
        dout.writeBoolean((Boolean) v);
      } else if (Character.class == type) {
        dout.writeChar('C');
        dout.writeChar((Character) v);
      } else if (Float.class == type) {
        dout.writeChar('F');
        dout.writeFloat((Float) v);
      } else if (Double.class == type) {
        dout.writeChar('D');
        dout.writeDouble((Double) v);
      } else if (Integer.class == type) {
        dout.writeChar('I');
        dout.writeInt((Integer) v);
      } else if (Long.class == type) {
        dout.writeChar('L');
        dout.writeLong((Long) v);
      } else if (String.class == type) {
        dout.writeChar('S');
        dout.writeUTF((String) v);
      } else if (UUID.class == type) {
        dout.writeChar('U');
        writeUUID(dout, (UUID) v);
      } else {
        throw new IllegalArgumentException("Unsupported key type: " + type.getSimpleName());
      }
    }
  }

  static int bytesToInt(final byte[] bytes)
  {
    // Big-endian inverse of intToBytes; {0,0,1,2} gives 258. The array must hold at least 4 bytes.
    return ((bytes[0] & 255) << 24) + ((bytes[1] & 255) << 16) + ((bytes[2] & 255) <<  8) + ((bytes[3] & 255) <<  0);
  }

  static byte[] intToBytes(final int value)
  {
    final byte[] bytes = new byte[4];
    bytes[0] = (byte) (value >>> 24);
    bytes[1] = (byte) (value >>> 16);
    bytes[2] = (byte) (value >>>  8);
    bytes[3] = (byte) (value >>>  0);
    return bytes;
  }

  /**
   * Turns a byte array into a string.
   *
   * @param bytes UTF-8 encoded bytes
   * @return decoded string
   */
  static String bytesToString(final byte[] bytes) {
    try {
      return new String(bytes, ENCODING);
    } catch (final UnsupportedEncodingException e) {
      // never happens: UTF-8 is always supported
      throw new IllegalStateException("Illegal encoding: " + ENCODING, e);
    }
  }

  /**
   * Turns a string into a byte array.
   *
   * @param value string value
   * @return byte array containing the string's content
   */
  static byte[] stringToBytes(final String value) {
    try {
      return value.getBytes(ENCODING);
    } catch (final UnsupportedEncodingException e) {
      // never happens: UTF-8 is always supported
      throw new IllegalStateException("Illegal encoding: " + ENCODING, e);
    }
  }

  static UUID readUUID(final DataInput din) throws IOException {
    final long msb = din.readLong();
    final long lsb = din.readLong();
    return new UUID(msb, lsb);
  }

  static void writeUUID(final DataOutput dout, final UUID value) throws IOException {
    dout.writeLong(value.getMostSignificantBits());
    dout.writeLong(value.getLeastSignificantBits());
  }

  /**
   * The one-char tag chosen by writeValue picks the decoder; tags must stay in step with
   * writeValue or older records become unreadable.
   */
  static Object readValue(final ObjectInput oin) throws IOException, ClassNotFoundException {
    final char type = oin.readChar();
    if (type == 'B') {
      return oin.readBoolean();
    } else if (type == 'C') {
      return oin.readChar();
    } else if (type == 'D') {
      return oin.readDouble();
    } else if (type == 'F') {
      return oin.readFloat();
    } else if (type == 'I') {
      return oin.readInt();
    } else if (type == 'L') {
      return oin.readLong();
    } else if (type == 'N') {
      return null;
    } else if (type == 'S') {
      return oin.readUTF();
    } else if (type == 'U') {
      return readUUID(oin);
    } else if (type == 'V') {
      // Count is a signed short, so a composite written with more than 32767 parts reads back as a
      // negative count and fails at array creation.
      final int count = oin.readShort();
      final Object[] values = new Object[count];
      for (int i = 0; i < values.length; ++i) {
        values[i] = readValue(oin);
      }
      return new CompositeValue(values);
    } else if (type == 'O') {
      // Types without a tag of their own go through Java serialization and need
      // registry.getClassLoader() to resolve on read.
      return oin.readObject();
    } else {
      throw new IllegalArgumentException("Unsupported type: " + type);
    }
  }

  static void writeValue(final ObjectOutput oout, final Object value) throws IOException {
    if (value instanceof Boolean) {
      oout.writeChar('B');
      oout.writeBoolean((Boolean) value);
    } else if (value instanceof Character) {
      oout.writeChar('C');
      oout.writeChar((Character) value);
    } else if (value instanceof Double) {
      oout.writeChar('D');
      oout.writeDouble((Double) value);
    } else if (value instanceof Float) {
      oout.writeChar('F');
      oout.writeFloat((Float) value);
    } else if (value instanceof Integer) {
      oout.writeChar('I');
      oout.writeInt((Integer) value);
    } else if (value instanceof Long) {
      oout.writeChar('L');
      oout.writeLong((Long) value);
    } else if (value == null) {
      oout.writeChar('N');
    } else if (value instanceof String) {
      oout.writeChar('S');
      oout.writeUTF((String) value);
    } else if (value instanceof UUID) {
      oout.writeChar('U');
      writeUUID(oout, (UUID) value);
    } else if (value instanceof CompositeValue) {
      oout.writeChar('V');
      final CompositeValue cv = (CompositeValue) value;
      oout.writeShort(cv.getValues().length);
      for (final Object v : cv.getValues()) {
        writeValue(oout, v);
      }
    } else {
      oout.writeChar('O');
      oout.writeObject(value);
    }
  }

}
