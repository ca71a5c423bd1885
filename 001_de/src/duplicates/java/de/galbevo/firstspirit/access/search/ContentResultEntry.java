/*
 * Represents a content-store search hit that carries both the id of a content node and the
 * database id of one entity, and resolves to that entity's dataset. toStoreElement first resolves
 * the node through the base class. If the content is readable, it looks up the entity in the
 * content's own session. Otherwise, or if no entity is found there, it looks the entity up again
 * under privileged access and picks the best matching content for it. Equality and hashing extend
 * the base id and store-type comparison with the entity id.
 */
package de.galbevo.firstspirit.access.search;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;

import java.io.Serializable;
import java.util.Map;

public class ContentResultEntry extends DefaultResultEntry {
    private static final long serialVersionUID = 0;
    private final long _entityId;

    /**
     * The node id becomes the base entry's id, and the store type is always CONTENTSTORE, so the
     * base lookup searches the content store.
     */
    public ContentResultEntry(final long contentNodeId, final long entityId, final float score, final Map<String, Serializable> data) {
        super(Store.Type.CONTENTSTORE, contentNodeId, score, data);
        _entityId = entityId;
    }

    /**
     * Returns the database id of the entity this entry points to.
     *
     * @return the id of the referenced entity.
     */
    public long getEntityId() {
        return _entityId;
    }

    @Override
    public IDProvider toStoreElement(final SpecialistsBroker specialistsBroker) {
        // The cast assumes the content store returns a Content2 for this node id; if it returns
        // null, the method skips both lookups and returns null.
        final Content2 content = (Content2) super.toStoreElement(specialistsBroker);
        if(content != null) {
            // make sure we do not request privileged access or create the dataset if we cannot read the content element
            if (!content.isPermissionSupported() || content.getPermission().canRead()) {
                final Session session = content.getSchema().getSession();
                if (TsFeatures.CORE_12284.isEnabled()) {
                    session.refresh();
                }
                // A missing entity here does not end the method; control falls through to the
                // privileged lookup below.
                final Entity entity = session.find(content.getEntityType().getName(), _entityId);
                if(entity != null) {
                    return content.getDataset(entity);
                }
            }

            // from here request privileged access
            if(content instanceof AbstractStoreElement) {
                ((AbstractStoreElement) content).requestPrivilegedAccess(2);
                // The try/finally pairs the request above with returnPrivilegedAccess(2), so the
                // privilege is handed back on every exit, including the early null return and any
                // exception.
                try {
                    final TableTemplate parent = content.getTemplate();
                    final Session session = parent.getSchema().getSession();
                    if (TsFeatures.CORE_12284.isEnabled()) {
                        session.refresh();
                    }
                    final Entity entity = session.find(content.getEntityType().getName(), _entityId);
                    if (entity==null) {
                        return null;
                    }
                    // The best content is chosen from the entity, the template project's master
                    // language, the template UID and the content's store; if none is found, the
                    // result is null.
                    final Content2 bestContent = ContentUtil.findBestContent(entity, parent.getProject().getMasterLanguage(), parent.getUid(), content.getStore());
                    return bestContent!=null ? bestContent.getDataset(entity) : null;
                } finally {
                    ((AbstractStoreElement) content).returnPrivilegedAccess(2);
                }
            }
        }

        return null;
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.hash(super.hashCode(), _entityId);
    }

    @Override
    public boolean equals(final Object o) {
        // Two entries are equal only if both are ContentResultEntry instances, the base id and
        // store type match, and the entity ids match.
        return o == this || o instanceof ContentResultEntry && super.equals(o) && _entityId == ((ContentResultEntry) o)._entityId;
    }

    @Override
    public String toString() {
        return getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + '{' + _id + ',' + _storeType + ",e=" + _entityId + '}';
    }
}
