/*
 * A package type covering content, media and template stores, whose dependency traversal follows
 * only template-store id references from page templates. After loading, if the inherited per-store
 * start node map is absent, it builds the map from three deprecated transient id sets before the
 * superclass's afterLoad runs.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class TemplatePackageImpl extends PackageImpl implements TemplatePackage {

    /**
     * One shared static set, returned directly by getValidStoreTypes.
     */
    static final EnumSet<Store.Type> VALID_STORE_TYPES = EnumSet.of(Store.Type.CONTENTSTORE, Store.Type.MEDIASTORE, Store.Type.TEMPLATESTORE);

    private static final long serialVersionUID = 1L;
    private static final boolean SERIALIZE_SUPER_CLASS = true;

    /**
     * Migrated by afterLoad as template-store start nodes; the two sets below go to the media and
     * content stores.
     */
    @Deprecated
    private transient HashSet<Long> _startNodes;

    @Deprecated
    private transient HashSet<Long> _mediaStartNodes;

    @Deprecated
    private transient HashSet<Long> _contentStartNodes;

    @SuppressWarnings("UnusedDeclaration")
    private TemplatePackageImpl() {

    }

    TemplatePackageImpl(final long id, final String name, final Project publisher) {
        super(id, name, publisher);
    }

    @Override
    public int getType() {
        return TemplatePackage.TEMPLATE_PACKAGE;
    }

    @Override
    public de.galbevo.firstspirit.access.packagepool.Package.Type getPackageType() {
        return de.galbevo.firstspirit.access.packagepool.Package.Type.TEMPLATE;
    }

    @Override
    public EnumSet<Store.Type> getValidStoreTypes() {
        return VALID_STORE_TYPES;
    }

    @Override
    boolean followDependencyReferences(IDProvider sourceNode) {
        // Only page templates have their references followed; any other source node is skipped.
        return sourceNode instanceof PageTemplate;
    }

    @Override
    boolean followDependencyReferenceType(ReferenceEntry ref, IDProvider sourceNode) {
        // A reference is followed only when all three hold: the source is a page template, the
        // type is a template-store reference, and the entry is an IdReferenceEntry.
        return sourceNode instanceof PageTemplate && ref.getType() == ReferenceEntry.TEMPLATE_STORE_REFERENCE && ref instanceof IdReferenceEntry;
    }

    @Override
    protected TemplatePackageImpl clone() {
        return (TemplatePackageImpl) super.clone();
    }

    @Override
    public void beforeSave() {
    }

    @Override
    public void afterLoad() {
        // migrate start node ids from the deprecated per-store sets
        if (_storeType2startNodeIds == null) {
            // Migration runs only when the map is null, so an existing map is never overwritten;
            // null legacy sets are skipped.
            _storeType2startNodeIds = new EnumMap<Store.Type, Set<Long>>(Store.Type.class);
            _afterLoadNodeIds(_startNodes, Store.Type.TEMPLATESTORE);
            _afterLoadNodeIds(_mediaStartNodes, Store.Type.MEDIASTORE);
            _afterLoadNodeIds(_contentStartNodes, Store.Type.CONTENTSTORE);
        }
        // Runs after migration, so the superclass sees the filled map.
        super.afterLoad();
    }

    private void _afterLoadNodeIds(HashSet<Long> startNodes, Store.Type storeType) {
        if (startNodes != null) {
            // The ids are copied into a new set before the old one is cleared, so the map entry
            // survives the clear; each migrated legacy set is left empty.
            Set<Long> ids = new HashSet<Long>(startNodes);
            _storeType2startNodeIds.put(storeType, ids);
            startNodes.clear();
        }
    }


}
