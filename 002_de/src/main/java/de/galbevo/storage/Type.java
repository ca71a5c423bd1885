package de.galbevo.storage;

import de.galbevo.common.crypto.Base64;
import de.galbevo.common.function.UnaryFunction;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Immutable data type used as part of the key.
 */
@SuppressWarnings({"MagicNumber", "ConstantDeclaredInInterface"})
public final class Type implements Serializable, Comparable<Type> {

    /**
     * SerialVersionUID for Type class.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Caching empty long array.
     */
    private static final long[] EMPTY_LONG_ARRAY = new long[0];

    /**
     * Cached types without extensions (type codes 0-255). Must be initialized before the type constants below.
     */
    private static final Type[] TYPE_CACHE = new Type[256];

    // CHECKSTYLE:OFF - Magic Number States
    public static final Type REVISION_TYPE = createType(1);
    // Every constant here comes from createType(int) with a code in 0-255, so each one is the
    // shared cached instance for its code.
    public static final Type REVISION_META_TYPE = createType(4);
    public static final Type TAG_TYPE = createType(2);
    public static final Type TAG_COUNTER = createType(3);
    public static final Type REVISION_TAGS = createType(5);
    public static final Type WORKFLOW_TASK_COUNTER = createType(6);
    // CHECKSTYLE:ON

    /**
     * Function for debug output of types, which may optionally resolve type names on the fly.
     */
    private static UnaryFunction<String, Type> DEBUG_TO_STRING;

    /**
     * Main type code.
     */
    private final int _type;

    /**
     * Type extension / sub type. Either one or more longs (8 bytes each) or an UTF-8 encoded string.
     */
    private final byte[] _extensions;

    /**
     * Private constructor for type objects.
     *
     * @param type       original type
     * @param extensions optional type extensions, may be a subtype or context specific/sensitive information eg wcid
     */
    private Type(final int type, final byte[] extensions) {
        _type = type;
        _extensions = extensions;
    }

    /**
     * Returns original type pid.
     *
     * @return the original type
     */
    public int getType() {
        return _type;
    }

    /**
     * Returns type without extension.
     *
     * @return basetype
     */
    public Type getBaseType() {
        // A zero-length extension array is not null, so this branch returns a new base type, not
        // this.
        if (_extensions == null) {
            return this;
        }
        return createType(_type);
    }

    /**
     * Returns {@code true} is extensions are available.
     *
     * @return {@code true}, if extensions available
     */
    public boolean hasExtensions() {
        return (_extensions != null) && (_extensions.length != 0);
    }

    /**
     * Return excluded (not used in type pramater) context extension information from the key, if member for this
     * information are enabled in the key, and this information is available.
     */
    public long[] getExtensions() {
        if (_extensions != null) {
            // Extensions must be a whole number of longs. Without assertions, a 12-byte extension
            // yields one long and its last 4 bytes are dropped.
            assert _extensions.length % 8 == 0;
            int offset = 0;
            final long[] result = new long[_extensions.length / 8];
            for (int i = 0; i < result.length; i++) {
                result[i] = StorageUtil.bytesToLong(_extensions, offset);
                offset += 8;
            }
            return result;
        }
        return EMPTY_LONG_ARRAY;
    }

    /**
     * Return excluded (not used in type pramater) context extension information from the key, if member for this
     * information are enabled in the key, and this information is available.
     */
    public String getStringExtension() {
        try {
            // Null means no extension. Long extensions are decoded as UTF-8 like any other bytes.
            if (_extensions == null) {
                return null;
            }
            return new String(_extensions, "UTF-8");
        } catch(final UnsupportedEncodingException e) {
            throw new IllegalStateException("Unsupported encoding - ", e);
        }
    }

    /**
     * Return the byte array of the extension information.
     *
     * @return byte array if extension or null
     */
    public byte[] getByteArrayExtension() {
        return _extensions;
    }

    /**
     * Returns the length for storing this structure.
     */
    public int getLength() {
        // 4 bytes of type code plus the raw extension bytes. For example, two long extensions give
        // 4 + 16 = 20.
        if (!hasExtensions()) {
            return 4;
        }
        assert _extensions != null;
        return 4 + _extensions.length;
    }

    /**
     * Get the length of extension information in this file descriptor.
     */
    public int getExtensionLength() {
        return _extensions != null ? _extensions.length : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Bytes are added as signed values. A null and an empty extension both hash to the bare
        // type code.
        if (hasExtensions()) {
            int hash = _type;
            assert _extensions != null;
            for(final byte ext: _extensions) {
                hash = 31 * hash + ext;
            }
            return hash;
        }
        return _type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // Only exact Type instances compare equal.
        return obj == this || obj != null && obj.getClass() == Type.class && equals((Type) obj);
    }

    /**
     * Compares this type with another type.
     */
    private boolean equals(final Type t) {
        if (_type != t._type) {
            return false;
        }
        // A null extension equals only a null extension. A zero-length array is a different type,
        // although hasExtensions is false for both.
        if (_extensions == null) {
            return (t._extensions == null);
        }
        final int len = _extensions.length;
        if (t._extensions == null || len != t._extensions.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (_extensions[i] != t._extensions[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final Type t) {
        // Order is type code, then no extension before any extension, then shorter before longer,
        // then byte by byte as signed values.
        if (_type != t.getType()) {
            return _type - t.getType();
        }
        if (_extensions == null) {
            return t._extensions != null ? -1 : 0;
        }
        if (t._extensions == null) {
            return 1;
        }
        if (_extensions.length < t._extensions.length) {
            return -1;
        }
        if (_extensions.length > t._extensions.length) {
            return 1;
        }
        if (hasExtensions()) {
            for (int i = 0; i < _extensions.length; i++) {
                final long my = _extensions[i];
                final long his = t._extensions[i];
                if (my < his) {
                    return -1;
                }
                if (my > his) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * A helper method to write this type into an byte array.
     */
    public void toByteArray(final byte[] bytes, int offset) {
        // The caller must provide getLength() bytes from offset: the 4-byte type code, then the
        // extension bytes as stored.
        if (hasExtensions()) {
            assert _extensions != null;
            StorageUtil.intToBytes(bytes, offset, _type);
            offset += 4;
            System.arraycopy(_extensions, 0, bytes, offset, _extensions.length);
        } else {
            StorageUtil.intToBytes(bytes, offset, _type);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if (hasExtensions()) {
            assert _extensions != null;
            final StringBuilder result = new StringBuilder();
            result.append(_type);
            // Extensions of 8 or 16 bytes print as one or two decimal longs, e.g. "7_42_43". Any
            // other length prints as "7_S_" plus Base64, which createType(String) reads back.
            if (_extensions.length != 8 && _extensions.length != 16) {
                result.append("_S_");
                result.append(Base64.encode(_extensions, false));
            } else {
                final long[] extensions = getExtensions();
                for(final long ext: extensions) {
                    result.append('_');
                    result.append(ext);
                }
            }
            return result.toString();
        }
        return Integer.toString(_type);
    }

    /**
     * Create one type.
     *
     * @param type original type
     * @return FileType for the aspect
     */
    public static Type createType(final int type) {
        // Codes 0-255 always return one shared instance. Other codes get a new instance on every
        // call, so compare types with equals.
        if ((type >= 0) && (type < TYPE_CACHE.length)) {
            Type result = TYPE_CACHE[type];
            if (result == null) {
                result = new Type(type, null);
                TYPE_CACHE[type] = result;
            }
            return result;
        }
        return new Type(type, null);
    }

    /**
     * Create one type with one long extension.
     *
     * @param type      original type
     * @param extension a long extension
     * @return FileType for the aspect
     */
    public static Type createType(final Type type, final long extension) {
        return createType(type.getType(), extension);
    }

    /**
     * Create one type with one long extension.
     *
     * @param type      original type
     * @param extension a long extension
     * @return FileType for the aspect
     */
    public static Type createType(final int type, final long extension) {
        // One long becomes an 8-byte extension.
        return new Type(type, StorageUtil.longToBytes(extension));
    }

    /**
     * Create one type with an array containing additional type informations.
     *
     * @param type       original type
     * @param extensions type extensions
     * @return FileType for the aspect
     */
    public static Type createType(final int type, final byte[] extensions) {
        return new Type(type, extensions);
    }

    /**
     * Create one type with one or more long extensions. IMPORTANT: if you pass no extensions, nothing will be applied.
     *
     * @param type       original type
     * @param extensions a long extensions
     * @return FileType for the aspect
     */
    public static Type createType(final Type type, final long... extensions) {
        final byte[] bytes;
        // With no longs the extension stays null, so the result equals the base type. The int
        // overload below instead stores a zero-length array, which is not equal to the base type.
        if (extensions.length > 0) {
            bytes = new byte[extensions.length * 8];
            int offset = 0;
            for(final long ext: extensions) {
                StorageUtil.longToBytes(bytes, offset, ext);
                offset += 8;
            }
        } else {
            bytes = null;
        }
        return new Type(type.getType(), bytes);
    }

    /**
     * Create one type with one or more long extensions.
     *
     * @param type       original type
     * @param extensions a long extensions
     * @return FileType for the aspect
     */
    public static Type createType(final int type, final long... extensions) {
        final byte[] bytes = new byte[extensions.length * 8];
        int offset = 0;
        for(final long ext: extensions) {
            StorageUtil.longToBytes(bytes, offset, ext);
            offset += 8;
        }
        return new Type(type, bytes);
    }

    /**
     * Create one type with an array containing additional type informations.
     *
     * @param type       original type
     * @param extensions type extensions
     * @return FileType for the aspect
     */
    public static Type createType(final Type type, final byte[] extensions) {
        return new Type(type.getType(), extensions);
    }

    /**
     * Create one type with an array containing additional type informations.
     *
     * @param bytes byte array to read the type information - 4 bytes type code followed by the extensions
     * @return new FileType
     */
    public static Type createType(final byte[] bytes) {
        // Reverses toByteArray. Exactly 4 bytes gives the cached base type; longer input has its
        // extension bytes copied out.
        final int typeCode = StorageUtil.bytesToInt(bytes, 0);
        if (bytes.length == 4) {
            return createType(typeCode);
        }
        final byte[] extensions = new byte[bytes.length - 4];
        System.arraycopy(bytes, 4, extensions, 0, extensions.length);
        return new Type(typeCode, extensions);
    }

    /**
     * Create one type with an array containing additional type informations.
     *
     * @param bytes  byte array to read type information from
     * @param offset offset to start reading from
     * @param length length of bytes to read
     * @return new FileType
     */
    public static Type createType(final byte[] bytes, final int offset, final int length) {
        final int typeCode = StorageUtil.bytesToInt(bytes, offset);
        // A length of 4 means no extension. The length must be at least 4.
        if (length == 4) {
            return createType(typeCode);
        }
        final byte[] extensions = new byte[length - 4];
        System.arraycopy(bytes, offset + 4, extensions, 0, length - 4);
        return new Type(typeCode, extensions);
    }

    /**
     * This method creates a new type from a string.
     */
    public static Type createType(final String string) {
        // Accepted forms are "7", "7_42_43" (longs) and "7_S_<base64>". Only the single token
        // after "S" is decoded.
        if (string.indexOf('_') != -1) {
            final StringTokenizer st = new StringTokenizer(string, "_");
            final int type = Integer.parseInt(st.nextToken());
            final String token = st.nextToken();
            final byte[] extensions;
            if ("S".equals(token)) {
                extensions = Base64.decode(st.nextToken());
            } else {
                // Counts the remaining tokens plus the one already taken. For example, "7_42_43"
                // yields two longs, 16 bytes.
                final long[] longs = new long[st.countTokens() + 1];
                longs[0] = Long.parseLong(token);
                for (int i = 1; i < longs.length; i++) {
                    longs[i] = Long.parseLong(st.nextToken());
                }
                extensions = new byte[longs.length * 8];
                int offset = 0;
                for(final long l: longs) {
                    StorageUtil.longToBytes(extensions, offset, l);
                    offset += 8;
                }
            }
            return new Type(type, extensions);
        }
        // Parsed without the cache, so codes 0-255 get a new instance here too.
        return new Type(Integer.parseInt(string), null);
    }

    /**
     * Creates a new type from an existing base type, but new extensions.
     *
     * @param baseType base type
     * @param key      new extensions for base type
     * @return new type with same base type but new extensions
     */
    public static Type createType(final Type baseType, final String key) {
        try {
            // The extension is the UTF-8 bytes of the key, which getStringExtension decodes back.
            return new Type(baseType._type, key.getBytes("UTF-8"));
        } catch(final UnsupportedEncodingException e) {
            throw new IllegalStateException("Unsupported encoding: UTF-8", e);
        }
    }

    /**
     * Provides the debug output of a type, which may resolve the type name on the fly.
     *
     * @return debug name of a type
     */
    public String toDebugString() {
        // One static function serves every type. Until it is set, plain toString output is used.
        if (DEBUG_TO_STRING == null) {
            return this.toString();
        }
        return DEBUG_TO_STRING.invoke(this);
    }

    /**
     * Sets the function providing debug output for a type, name resolution on the fly eg.
     *
     * @param function function
     */
    public static void setDebugToStringFunction(final UnaryFunction<String, Type> function) {
        DEBUG_TO_STRING = function;
    }
}
