package de.galbevo.firstspirit.server.feature;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.feature.FeatureFile;

/**
 * Feature file implementation class.
 */
public class FeatureFileImpl implements FeatureFile {
    /**
     * serial UUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * filename
     */
    private final String _name;

    /**
     * creation time
     */
    private final long _time;

    /**
     * file length
     */
    private long _length;

    /**
     * cache hash code value
     **/
    private transient int _hash = 0;

    /**
     * Creates a file instance for the feature.
     *
     * @param featureName feature file name
     * @param length      feature file length
     * @param time        feature file creation time
     */
    public FeatureFileImpl(final String featureName,
                      final long length,
                      final long time) {
        _name = featureName;
        _length = length;
        _time = time;
    }

    @Override
    public String getFeatureName() {
        return _name;
    }

    @Override
    public long getLength() {
        return _length;
    }

    /**
     * Setter for the file length.
     *
     * @param length length
     */
    protected void setLength(final long length) {
        _length = length;
    }

    @Override
    public long getCreationTime() {
        return _time;
    }

    @Override
    public int hashCode() {
        // The hash is computed once and kept; 0 marks "not yet computed", which is also the value
        // of the transient field in a deserialized instance.
        if (_hash == 0) {
            HashCodeBuilder hcb = new HashCodeBuilder();
            hcb.append(_name);
            hcb.append(_time);
            hcb.append(_length);
            _hash = hcb.toHashCode();
        }
        return _hash;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equal only when name, creation time and length all match; any FeatureFile that is not a
        // FeatureFileImpl is never equal.
        if (obj instanceof FeatureFileImpl) {
            FeatureFileImpl ff = (FeatureFileImpl) obj;
            return ff.getFeatureName().equals(_name)
                    && ff.getCreationTime() == _time
                    && ff.getLength() == _length;
        }
        return false;
    }
}
