/*
 * Exposes a feature's name, release flag, project, gid and element counts by reading and writing a
 * shared FeatureParameters object, and keeps the Revision it was built with. The name and release
 * setters write straight into those parameters, so any other holder of the same object sees the
 * change. A creation model can be attached with setModel. markDeleted drops that model and makes
 * getFeatureParameter return null, while the public getters keep reading the held parameters.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.storage.Revision;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation of {@link FeatureDescriptor}
 */
public class FeatureDescriptorImpl implements FeatureDescriptor {

    /**
     * FeatureParameter
     */
    private FeatureParameters _featureParameter;

    /**
     * Revision instance
     */
    private final Revision _revision;

    /**
     * Model
     */
    private transient FeatureCreationModelImpl _model;

    /**
     * Flag: marks if feature was deleted.
     */
    private boolean _deleted;

    /**
     * Ctor.
     */
    FeatureDescriptorImpl(final FeatureParameters featureParameter, final Revision revision) {
        // The parameters object is kept by reference, so setFeatureName and setRelease also change
        // the object the caller passed in.
        _featureParameter = featureParameter;
        _revision = revision;
    }

    @Override
    public String getFeatureName() {
        return _featureParameter.getFeatureName();
    }

    @Override
    public void setFeatureName(final String featureName) {
        _featureParameter.setFeatureName(featureName);
    }

    @Override
    public Revision getRevision() {
        return _revision;
    }

    @Override
    public boolean isRelease() {
        return _featureParameter.isRelease();
    }

    public void setRelease(final boolean release) {
        _featureParameter.setRelease(release);
    }

    public long getProjectId() {
        return _featureParameter.getProjectId();
    }

    public UUID getGid() {
        return _featureParameter.getGid();
    }

    @Override
    public int getElementCount() {
        // Counts only the element identifiers held in the parameters; datasets are counted per
        // schema by getDatarecordsCount.
        return _featureParameter.getElementIdentifiers().size();
    }

    @Override
    public Map<String, Integer> getDatarecordsCount() {
        // Builds a new map from schema UID to the number of entity identifiers under that schema,
        // for example a schema key with three entity identifiers gives uid -> 3. If two schema
        // identifiers share a UID, the entry seen later in iteration order overwrites the earlier
        // count.
        final Map<String, Integer> schemaUid2EntityCount = new HashMap<String, Integer>();
        for (final Map.Entry<ElementIdentifier, Collection<EntityIdentifier>> schemaIdent2EntityIdent :
                _featureParameter.getEntityIdentifiers().entrySet()) {
            schemaUid2EntityCount.put(schemaIdent2EntityIdent.getKey().getUid(), schemaIdent2EntityIdent.getValue().size());
        }
        return schemaUid2EntityCount;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        // The project and revision shown here come from the parameters, not from the held Revision
        // object.
        buf.append("FeatureDescriptor[").append(getFeatureName()).append(", p=").append(_featureParameter.getProjectId()).
                append(", rev=").append(_featureParameter.getRevisionId()).
                append(", rel=").append(_featureParameter.isRelease()).
                append(']');
        return buf.toString();
    }

    /**
     * Setter for creation model.
     */
    public void setModel(final FeatureCreationModelImpl model) {
        _model = model;
    }

    /**
     * Gets the model.
     *
     * @return the model instance
     */
    FeatureCreationModelImpl getModel() {
        return _model;
    }

    /**
     * The internal parameters of this feature.
     *
     * @return the internal feature parameter instance, or null if this descriptor was marked as deleted
     */
    FeatureParameters getFeatureParameter() {
        // Callers in this package must handle null here once markDeleted has run.
        return _deleted ? null : _featureParameter;
    }

    /**
     * Mark this descriptor as deleted.
     */
    public void markDeleted() {
        // After this call getModel returns null and getFeatureParameter returns null.
        _model = null;
        _deleted = true;
    }

}
