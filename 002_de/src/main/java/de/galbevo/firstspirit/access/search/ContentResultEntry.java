package de.galbevo.firstspirit.access.search;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.io.Serializable;
import java.util.Map;

/**
 *
 * The ContentResultEntry class is a subclass of {@link DefaultResultEntry}. It
 * can be used in result lists to identify search results in contentstores. Additional to
 * {@link DefaultResultEntry} it contains the entity id of the matching form data.
 */
public class ContentResultEntry extends DefaultResultEntry {

    private static final long serialVersionUID = 0L;

    private final long _entityId;

    /**
     * Creates a new ContentResultEntry in addition to the logic described in {@link DefaultResultEntry}.
     *
     * @param contentId  The id of the content element from the content store.
     * @param entityId   The id of the entity element related to the content.
     * @param score      The score for this result entry.
     * @param data       The search data related to this result entry.
     */
    public ContentResultEntry(final long contentId, final long entityId, final float score, final Map<String,Serializable> data) {

        // The store type is fixed to CONTENTSTORE, so super.toStoreElement resolves contentId in
        // the content store.
        super(Store.Type.CONTENTSTORE, contentId, score, data);
        this._entityId = entityId;

    }

    /**
     * Returns the internal entity id of the search result.
     *
     * @return a long containing the internal id of the entity.
     */
    public long getEntityId() {
        return _entityId;
    }

    /**
     * Returns the dataset of the entity with {@link #getEntityId()} in the referenced content element.
     * <p>
     * If the content element is readable and contains the entity, its dataset is returned. Otherwise the
     * entity is looked up with privileged access and the dataset is taken from the best matching content
     * for the project's master language.
     *
     * @param agent  The currently used {@link de.galbevo.firstspirit.agency.SpecialistsBroker}, used to resolve
     *               the content element.
     * @return The referenced dataset, or null if there is no dataset containing the entity id.
     */
    @Override
    public IDProvider toStoreElement(SpecialistsBroker agent) {
        // The cast assumes the id denotes a Content2. Any other element type fails here with a
        // ClassCastException.
        final Content2 content = (Content2) super.toStoreElement(agent);
        if (content != null) {
            // examine the permission for the content element
            if (!content.isPermissionSupported() || content.getPermission().canRead()) {
                // The first lookup uses the session of the content's own schema and runs only when
                // reading is allowed or permissions are not supported.
                final Entity entity = content.getSchema().getSession().find(content.getEntityType().getName(), _entityId);
                // If the entity is not found, control falls through to the privileged lookup below
                // instead of returning null.
                if (entity != null) {
                    return content.getDataset(entity);
                }
            }
            // get the entity using the template with privileged access
            if (content instanceof AbstractStoreElement) {
                // 2: privileged access level requested for the lookup
                ((AbstractStoreElement) content).requestPrivilegedAccess(Permission.CAN_READ);
                // The finally block returns the privileged access even when the lookup or
                // findBestContent throws.
                try {
                    final TableTemplate template = content.getTemplate();
                    final Entity entity = template.getSchema().getSession().find(content.getEntityType().getName(), _entityId);
                    if (entity == null) {
                        return null;
                    } else {
                        // The dataset may come from a different Content2 than the one with
                        // contentId. It is chosen by the master language, the template uid and the
                        // same store.
                        final Content2 bestContent = ContentUtil.findBestContent(entity,
                                template.getProject().getMasterLanguage(), // get the master language
                                template.getUid(), // get the template uid to find the datasets
                                content.getStore()); // get the contentstore to find the datasets
                        return (bestContent != null) ? bestContent.getDataset(entity) : null;
                    }
                } finally {
                    ((AbstractStoreElement) content).returnPrivilegedAccess(Permission.CAN_READ);
                }
            }
        }
        // Reached when the id resolves to nothing, or when the direct lookup failed and the
        // element is not an AbstractStoreElement.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The entity id is folded into the parent hash, so entries that differ only in entity id
        // usually land in different buckets.
        return HashCodeBuilder.hash(super.hashCode(), _entityId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Both sides must be ContentResultEntry instances with the same id, store type and entity
        // id. Score and data are ignored.
        return (o == this) || (o instanceof ContentResultEntry && super.equals(o) && _entityId == ((ContentResultEntry) o)._entityId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getClass().getName() + '@' + Integer.toHexString( System.identityHashCode(this) ) + '{' + _id + ',' + _storeType + ",e=" + _entityId + '}';
    }
}
