package de.galbevo.firstspirit.feature;

import java.io.Serializable;
import java.util.Objects;

/**
 * This is an identifier a {@link FeatureStorage} provides.
 * The identifier also holds a type which can be used to identify
 * the implementation.
 */
public class FeatureStorageIdentifier implements Serializable, Comparable<FeatureStorageIdentifier> {
    /**
     * Changing this value breaks deserialization of identifiers serialized before.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Type stored in the FeatureStorage.
     */
    private String _type;

    /**
     * Description of the FeatureStorage for display purpose.
     */
    private String _description;

    /**
     * Serializable identifier of the FeatureStorage.
     */
    private String _identifier;

    /**
     * Required for serialization.
     */
    public FeatureStorageIdentifier() {

    }

    /**
     * Constructor for FeatureStorageIdentifier.
     *
     * @param identifier Serializable identifier of the FeatureStorage.
     * @param type       Type stored in the FeatureStorage.
     * @param displayName Description of the FeatureStorage for display purpose.
     */
    public FeatureStorageIdentifier(String identifier, String type, String displayName) {
        _type = type;
        _identifier = identifier;
        _description = displayName;
    }

    /**
     * Get type.
     *
     * @return the type
     */
    public String getType() {
        return _type;
    }

    /**
     * Get identifier.
     *
     * @return the Serializable identifier of the FeatureStorage.
     */
    public String getIdentifier() {
        return _identifier;
    }

    /**
     * Get description.
     * @return Description of the FeatureStorage for display purpose.
     */
    public String getDescription() {
        return _description;
    }

    @Override
    public int compareTo(final FeatureStorageIdentifier o) {
        // Ordering uses only the identifier, while equals also checks the type, so two identifiers
        // of different type can compare as 0 yet be unequal.
        return _identifier.compareTo(o._identifier);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof FeatureStorageIdentifier)) return false;

        final FeatureStorageIdentifier that = (FeatureStorageIdentifier) o;

        // _identifier must be non-null here; only _type is compared null-safely.
        if (!_identifier.equals(that._identifier)) return false;
        return Objects.equals(_type, that._type);
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException when _type is null, although equals and toString accept a
        // null type; the no-arg constructor leaves all fields null.
        int result = _type.hashCode();
        result = 31 * result + _identifier.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Example: identifier "a", description "Disk", type "file" gives "a (Disk, type=file)";
        // without a description and type it gives "a (type=UNKNOWN)".
        return  _identifier + " ("+((_description != null) ? (_description + ", ") : "")+ "type=" + ((_type != null) ? _type : "UNKNOWN")+")";
    }
}
