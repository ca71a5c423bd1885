/*
 * Observable holder for one dataset's entity GIDs in a feature, together with the feature model
 * and release flag it was created for. The owning tree node pushes new GIDs through setEntityGids,
 * which replaces the stored set and notifies every registered listener with this object.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.client.gui.model.ModelListener;
import de.galbevo.firstspirit.feature.FeatureCreationModel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FeatureEntities {
    private final Content2 _content;
    private Collection<UUID> _entityGids;
    private final FeatureCreationModel _referencesModel;
    private final boolean _release;
    /**
     * Null when the object is built through the package constructor.
     */
    private final String _titleKey;
    /**
     * A hash set, so registering the same listener twice notifies it once per change.
     */
    private final Set<ModelListener<FeatureEntities>> _listener;

    FeatureEntities(final Collection<UUID> entityGids, final Content2 content2, final FeatureCreationModel referencesModel,
        final boolean release) {
        this(entityGids, content2, referencesModel, release, null);
    }

    private FeatureEntities(final Collection<UUID> entityGids, final Content2 content2, final FeatureCreationModel referencesModel,
        final boolean release, final String titleKey) {
        super();
        _content = content2;
        _referencesModel = referencesModel;
        _listener = new HashSet<>();
        _release = release;
        _titleKey = titleKey;
        setEntityGids(entityGids);
    }

    void setEntityGids(final Collection<UUID> entityGids) {
        // Copies into a new set, which collapses duplicate GIDs; null becomes an empty set.
        // Listeners are called after the swap, in no set order, and none exist yet when this runs
        // from the constructor.
        _entityGids = entityGids != null ? new HashSet<>(entityGids) : Collections.<UUID>emptySet();
        for (final ModelListener<FeatureEntities> modelListener : _listener) {
            modelListener.modelChanged(this);
        }
    }

    public Content2 getContent() {
        return _content;
    }

    public Collection<UUID> getEntityGids() {
        return _entityGids;
    }

    public FeatureCreationModel getReferencesModel() {
        return _referencesModel;
    }

    public boolean isRelease() {
        return _release;
    }

    public String getTitleKey() {
        return _titleKey;
    }

    public void registerListener(final ModelListener<FeatureEntities> modelListener) {
        _listener.add(modelListener);
    }
}
