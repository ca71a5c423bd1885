/*
 * Describes a revision's reference changes as sets of added and deleted references. Reference is a
 * marker without methods, and its sub-interfaces cover the kinds of target.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Set;
import java.util.UUID;

public interface ReferencesChangeDetail extends RevisionChangeDetail {

    Set<Reference> getAddedReferences();

    Set<Reference> getDeletedReferences();

    /**
     * Has no methods, so callers must check which sub-interface a reference implements before
     * reading anything from it.
     */
    interface Reference {}

    interface IdReference extends ReferencesChangeDetail.Reference {
        enum Kind {
            ELEMENT,
            TEMPLATE;
        }

        long getId();

        Kind getKind();
    }

    interface NameReference extends ReferencesChangeDetail.Reference {
        String getUid();

        IDProvider.UidType getUidType();
    }

    /**
     * ProjectReference and RemoteReference each wrap a further Reference, so references can nest.
     */
    interface ProjectReference extends ReferencesChangeDetail.Reference {
        long getProjectId();

        ReferencesChangeDetail.Reference getReference();
    }

    interface RemoteReference extends ReferencesChangeDetail.Reference {
        String getRemoteName();

        ReferencesChangeDetail.Reference getReference();
    }

    interface ExternalReference extends ReferencesChangeDetail.Reference {
        String getReference();

        String getCategory();
    }

    interface ContentReference extends ReferencesChangeDetail.Reference {
        String getSchemaUid();

        String getEntityTypeName();

        Object[] getKeyValues();

        UUID getGid();
    }
}
