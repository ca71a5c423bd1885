package de.galbevo.storage;

import de.galbevo.common.crypto.Base64;
import de.galbevo.storage.backend.StorageBackend;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Repository property keys. Handles and validates repository options.
 */
@SuppressWarnings("ClassWithTooManyFields")
public class RepositoryProperties {
    /**
     * Set of all registered storage backends.
     */
    private static final Set<Backend> BACKENDS = new HashSet<Backend>();

    /**
     * Set of all registered compressors.
     */
    private static final Set<Compressor> COMPRESSORS = new HashSet<Compressor>();

    /**
     * Marks the storage backend.
     */
    public static final Key<Backend> REPOSITORY_BACKEND =
            new Key<Backend>("backend", "Repository backend type", Backend.class, null, false, true);

    /**
     * Signals that repository data is compressed. Contains a compressor name.
     */
    public static final Key<Compressor> REPOSITORY_COMPRESSOR =
            new Key<Compressor>("compressor", "Repository compressor type", Compressor.class, null, false, true);

    /**
     * Backend version.
     */
    public static final Key<Integer> REPOSITORY_VERSION =
            new Key<Integer>("version", "Repository backend version", Integer.class, 1, true, false);

    /**
     * Date of the repository creation.
     */
    public static final Key<Date> REPOSITORY_CREATION_DATE =
            new Key<Date>("creationDate", "Repository creation date", Date.class, null, true, false);

    /**
     * Timestamp of the last successful open.
     */
    public static final Key<Date> REPOSITORY_LAST_OPENED =
            new Key<Date>("lastOpened", "Repository last opened date", Date.class, null, true, false);

    /**
     * Salt used for encryption password.
     */
    public static final Key<byte[]> REPOSITORY_SALT =
            new Key<byte[]>("salt", "Salt used for encryption passwords", byte[].class, null, true, false);

    /**
     * Signals that repository data is encrypted. Contains a (boolean) flag.
     */
    public static final Key<Boolean> REPOSITORY_ENCRYPTION =
            new Key<Boolean>("encryption", "Enable repository encryption", Boolean.class, Boolean.FALSE, false, true);

    /**
     * Contains the encryption algorithm name.
     */
    public static final Key<String> REPOSITORY_ENCRYPTION_ALGORITHM =
            new Key<String>("encryption.algorithm", "The symmetric encryption algorithm name, mode and padding",
                    String.class, "AES/CTR/NoPadding", false, true);

    /**
     * Contains the key size to use for the encryption algorithm.
     */
    public static final Key<Integer> REPOSITORY_ENCRYPTION_KEYSIZE =
            new Key<Integer>("encryption.keySize", "Keysize to use for the encryption algorithm", Integer.class, 128,
                    false, true);

    /**
     * All repository keys.
     */
    public static final Map<String, Key<?>> REPOSITORY_KEYS;

    static {
        // TreeMap keeps the keys sorted by name, so iterating REPOSITORY_KEYS yields them in
        // alphabetical order. The map is wrapped read-only because callers share it.
        final Map<String, Key<?>> keys = new TreeMap<String, Key<?>>();
        keys.put(REPOSITORY_BACKEND.getKey(), REPOSITORY_BACKEND);
        keys.put(REPOSITORY_COMPRESSOR.getKey(), REPOSITORY_COMPRESSOR);
        keys.put(REPOSITORY_VERSION.getKey(), REPOSITORY_VERSION);
        keys.put(REPOSITORY_CREATION_DATE.getKey(), REPOSITORY_CREATION_DATE);
        keys.put(REPOSITORY_LAST_OPENED.getKey(), REPOSITORY_LAST_OPENED);
        keys.put(REPOSITORY_SALT.getKey(), REPOSITORY_SALT);
        keys.put(REPOSITORY_ENCRYPTION.getKey(), REPOSITORY_ENCRYPTION);
        keys.put(REPOSITORY_ENCRYPTION_ALGORITHM.getKey(), REPOSITORY_ENCRYPTION_ALGORITHM);
        keys.put(REPOSITORY_ENCRYPTION_KEYSIZE.getKey(), REPOSITORY_ENCRYPTION_KEYSIZE);
        REPOSITORY_KEYS = Collections.unmodifiableMap(keys);
    }

    /**
     * Registers a storage backend.
     *
     * @param backend backend
     */
    public static void registerBackend(final Backend backend) {
        // Backend equality is based on the backend class alone. Registering a second Backend for
        // the same class is therefore ignored, and the first description and legacy flag stay.
        BACKENDS.add(backend);
    }

    /**
     * Registers a compressor.
     *
     * @param compressor compressor
     */
    public static void registerCompressor(final Compressor compressor) {
        // Compressor equality is based on the compressor class alone. A duplicate registration for
        // the same class leaves the earlier entry in place.
        COMPRESSORS.add(compressor);
    }

    /**
     * Unregisters all backends and compressors. This forces the registration methods to be called again.
     */
    public static void reset() {
        // After a reset, getPropertyValue throws for every stored backend or compressor name until
        // the registrations are made again.
        BACKENDS.clear();
        COMPRESSORS.clear();
    }

    /**
     * Gets the value of a specific property. Returns <code>null</code> if the key is not found in properties.
     *
     * @param key  the key
     * @param repository the repository
     * @param <T>        the value type
     *
     * @return the value or <code>null</code> if the key is not found in properties
     *
     * @throws IllegalArgumentException if the given key is unknown or the value is invalid
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPropertyValue(final Key<T> key, final Repository repository) {
        // Both a missing property and an empty string read as "not set", so an empty value can
        // never carry meaning for any type.
        final String value = repository.getProperty(key.getKey());
        if (value == null || value.isEmpty()) {
            return null;
        }

        // The type branches must stay aligned with setPropertyValue, because each one decodes
        // exactly the text the matching write branch produces.
        if (Backend.class.isAssignableFrom(key.getType())) {
            for (final Backend backend : BACKENDS) {
                // The stored text is the fully qualified class name, so renaming or moving a
                // backend class makes existing repositories unreadable until a backend under the
                // old name is registered.
                if (backend.getBackendClass().getName().equals(value)) {
                    return (T)backend;
                }
            }
            throw new IllegalArgumentException("Unknown backend type: " + value + " (" + key.getKey() + ')');
        } else if (Compressor.class.isAssignableFrom(key.getType())) {
            for (final Compressor compressor : COMPRESSORS) {
                if (compressor.getCompressorClass().getName().equals(value)) {
                    return (T)compressor;
                }
            }
            throw new IllegalArgumentException("Unknown compressor type: " + value + " (" + key.getKey() + ')');
        } else if (Integer.class.isAssignableFrom(key.getType())) {
            // A non-numeric value throws NumberFormatException, which is a subclass of
            // IllegalArgumentException and so matches the documented contract.
            return (T)new Integer(value);
        } else if (Long.class.isAssignableFrom(key.getType())) {
            return (T)new Long(value);
        } else if (Date.class.isAssignableFrom(key.getType())) {
            // Dates are stored as "<millis> <readable date>". Only the millisecond part is parsed;
            // the text after the first space is for humans only. A value without a space falls
            // through and yields null.
            final int i = value.indexOf(' ');
            if (i != -1) {
                return (T)new Date(Long.parseLong(value.substring(0, i)));
            }
        } else if (Boolean.class.isAssignableFrom(key.getType())) {
            // Reading accepts "1", "true" and "yes", ignoring case for the words. Any other text
            // reads as false. Writes always store "1" or "0".
            return (T)Boolean.valueOf("1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value));
        } else if (byte[].class.isAssignableFrom(key.getType())) {
            return (T)Base64.decode(value);
        } else if (String.class.isAssignableFrom(key.getType())) {
            return (T)value;
        } else {
            throw new IllegalArgumentException("Unknown value type: " + key.getType() + " (" + key.getKey() + ')');
        }

        // Reached only by a Date value that has no space in it.
        return null;
    }

    /**
     * Sets the value of a specific property. Stores the value in the backend properties of the repository.
     *
     * @param key   the key
     * @param value the value
     * @param repository the repository
     * @param <T>        the value type
     *
     * @throws IllegalArgumentException if the given key is unknown
     */
    public static <T> void setPropertyValue(final Key<T> key, final T value, final Repository repository) {
        setPropertyValue(key, value, repository.getBackendProperties());
    }

    /**
     * Sets the value of a specific property. Stores the value in the given properties map.
     *
     * @param key   the key
     * @param value the value
     * @param properties properties map
     *
     * @throws IllegalArgumentException if the given key is unknown
     */
    public static <T> void setPropertyValue(final Key<T> key, final T value, final Map<String, String> properties) {
        // Writing null deletes the entry, so a later read returns null rather than the key's
        // default value.
        if (value == null) {
            properties.remove(key.getKey());
        } else if (Backend.class.isAssignableFrom(key.getType())) {
            final Backend backend = (Backend)value;
            properties.put(key.getKey(), backend.getBackendClass().getName());
        } else if (Compressor.class.isAssignableFrom(key.getType())) {
            final Compressor compressor = (Compressor)value;
            properties.put(key.getKey(), compressor.getCompressorClass().getName());
        } else if (Integer.class.isAssignableFrom(key.getType())) {
            final Integer integer = (Integer)value;
            properties.put(key.getKey(), integer.toString());
        } else if (Long.class.isAssignableFrom(key.getType())) {
            final Long l = (Long)value;
            properties.put(key.getKey(), l.toString());
        } else if (Date.class.isAssignableFrom(key.getType())) {
            final Date date = (Date)value;
            // Example: 1000 ms since the epoch is written as "1000 " followed by Date.toString().
            // Only the number before the first space is read back.
            properties.put(key.getKey(), date.getTime() + " " + date.toString());
        } else if (Boolean.class.isAssignableFrom(key.getType())) {
            final Boolean b = (Boolean)value;
            properties.put(key.getKey(), b ? "1" : "0");
        } else if (byte[].class.isAssignableFrom(key.getType())) {
            final byte[] bytes = (byte[])value;
            // Encoded with the shared Base64 helper, which getPropertyValue uses to decode.
            properties.put(key.getKey(), Base64.encode(bytes, false));
        } else if (String.class.isAssignableFrom(key.getType())) {
            final String string = (String)value;
            properties.put(key.getKey(), string);
        } else {
            throw new IllegalArgumentException("Unknown value type: " + key.getType() + " (" + key.getKey() + ')');
        }
    }

    /**
     * Repository key.
     *
     * @param <T> value type
     */
    public static class Key<T> implements Comparable<Key<T>> {
        /**
         * Key used in the map.
         */
        private final String _key;

        /**
         * Description for error messages.
         */
        private final String _description;

        /**
         * Value type.
         */
        private final Class<T> _type;

        /**
         * Default value.
         */
        private final T _defaultValue;

        /**
         * Signals that the value is read-only, i.e. set by the backend.
         */
        private final boolean _readOnly;

        /**
         * Signals that a change of the value triggers a conversion.
         */
        private final boolean _triggerConversion;

        /**
         * Keys are constructed only inside this package, so the set in REPOSITORY_KEYS is fixed.
         * readOnly marks values set by the backend, and triggerConversion marks values whose
         * change requires converting the repository data.
         */
        Key(final String key, final String description, final Class<T> type, final T defaultValue, final boolean readOnly, final boolean triggerConversion) {
            _key = key;
            _type = type;
            _description = description;
            _defaultValue = defaultValue;
            _readOnly = readOnly;
            _triggerConversion = triggerConversion;
        }

        /**
         * Returns the key.
         *
         * @return the key
         */
        public String getKey() {
            return _key;
        }

        /**
         * Returns the description.
         *
         * @return the description
         */
        public String getDescription() {
            return _description;
        }

        /**
         * Returns the type.
         *
         * @return the type
         */
        public Class<T> getType() {
            return _type;
        }

        /**
         * Returns the default value.
         *
         * @return the default value
         */
        public T getDefaultValue() {
            return _defaultValue;
        }

        /**
         * Signals, whether the value is read-only, i.e. set by the backend.
         *
         * @return <code>true</code> if the value is read-only, <code>false</code> otherwise
         */
        public boolean isReadOnly() {
            return _readOnly;
        }

        /**
         * Signals whether a change of the value triggers a conversion.
         *
         * @return <code>true</code> if a change triggers a conversion
         */
        public boolean triggersConversion() {
            return _triggerConversion;
        }

        /**
         * Ordering uses only the key name, in line with the map keyed by getKey.
         */
        @Override
        public int compareTo(final Key<T> k) {
            return _key.compareTo(k.getKey());
        }
    }

    /**
     * Storage backend.
     */
    public static class Backend implements Serializable {
        /**
         * Serial Version UID.
         */
        @SuppressWarnings("UnusedDeclaration")
        private static final long serialVersionUID = 1L;

        /**
         * Storage backend class.
         */
        private final Class<? extends StorageBackend> _clazz;

        /**
         * Backend description.
         */
        private final String _description;

        /**
         * Signals this is a legacy backend.
         */
        private final boolean _legacy;

        /**
         * Creates a new Backend.
         *
         * @param clazz         repository backend class
         * @param description   repository description
         */
        public Backend(final Class<? extends StorageBackend> clazz, final String description) {
            this(clazz, description, false);
        }

        /**
         * Creates a new Backend.
         *
         * @param clazz         repository backend class
         * @param description   repository description
         * @param legacy        legacy repository
         */
        public Backend(final Class<? extends StorageBackend> clazz, final String description, final boolean legacy) {
            _clazz = clazz;
            _description = description;
            _legacy = legacy;
        }

        /**
         * Returns the backend class.
         *
         * @return repository backend class
         */
        public Class<? extends StorageBackend> getBackendClass() {
            return _clazz;
        }

        /**
         * Returns the backend description.
         *
         * @return repository description
         */
        public String getDescription() {
            return _description;
        }

        /**
         * Signals whether the backend is a legacy backend.
         *
         * @return <code>true</code> if the backend is a legacy backend
         */
        public boolean isLegacy() {
            return _legacy;
        }

        /**
         * hashCode and equals both depend only on the backend class, which lets the registry Set
         * and property lookups treat two instances for the same class as one backend.
         */
        @Override
        public int hashCode() {
            return _clazz.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            return (obj instanceof Backend) && _clazz.equals(((Backend)obj).getBackendClass());
        }

        @Override
        public String toString() {
            return _description;
        }
    }

    /**
     * Compressor.
     */
    public static class Compressor implements Serializable {
        /**
         * Serial Version UID.
         */
        @SuppressWarnings("UnusedDeclaration")
        private static final long serialVersionUID = 1L;

        /**
         * Compressor class.
         */
        private final Class<? extends de.galbevo.storage.backend.Compressor> _clazz;

        /**
         * Name or description.
         */
        private final String _description;

        /**
         * Signals this is a legacy compressor.
         */
        private final boolean _legacy;

        /**
         * Creates a new compressor.
         *
         * @param clazz         compressor class
         * @param description   name or description
         * @param legacy        legacy compressor
         */
        public Compressor(final Class<? extends de.galbevo.storage.backend.Compressor> clazz, final String description, final boolean legacy) {
            _clazz = clazz;
            _description = description;
            _legacy = legacy;
        }

        /**
         * Returns the compressor class.
         *
         * @return compressor class
         */
        public Class<? extends de.galbevo.storage.backend.Compressor> getCompressorClass() {
            return _clazz;
        }

        /**
         * Returns the compressor description.
         *
         * @return compressor description
         */
        public String getDescription() {
            return _description;
        }

        /**
         * Signals whether this is a legacy compressor.
         *
         * @return <code>true</code> if this is a legacy compressor
         */
        public boolean isLegacy() {
            return _legacy;
        }

        /**
         * Identity is the compressor class alone, as it is for Backend.
         */
        @Override
        public int hashCode() {
            return _clazz.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            return (obj instanceof Compressor) && _clazz.equals(((Compressor)obj).getCompressorClass());
        }

        @Override
        public String toString() {
            return _description;
        }
    }
}
