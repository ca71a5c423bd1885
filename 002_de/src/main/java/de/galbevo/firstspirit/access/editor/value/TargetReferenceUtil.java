package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;

/**
 * Utility methods for resolving {@link TargetReference TargetReferences}.
 */
public class TargetReferenceUtil {

    /**
     * Resolves a reference to a store element.
     *
     * @param targetReference      the reference to resolve
     * @param release              whether the element should be loaded from the release state
     * @param specialistsBroker    the broker for retrieving agents specific to the current user context
     * @return the referenced store element, or null, if it cannot be resolved
     */
    public static IDProvider resolveElement(TargetReference targetReference, boolean release, SpecialistsBroker specialistsBroker) {
        // first, try to get the target with its reference ID
        IDProvider target = targetReference.get();
        // The refresh happens before the broker check, so a cached target is refreshed even when
        // null is returned below.
        if (target != null) {
            target.refresh();
        }

        // Without a broker nothing can be loaded, so even an already cached target is not
        // returned.
        if (specialistsBroker == null) {
            return null;
        }

        final String targetUid = targetReference.getUid();
        final IDProvider.UidType targetUidType = targetReference.getUidType();
        // A reference lacking either UID or UID type cannot be loaded and yields null.
        if (targetUid == null || targetUidType == null) {
            return null;
        } else if (target == null) {
            // the target was not loaded before, so load it now from its UID
            // but first, remove it from the "unavailable" list!
            final Store store = specialistsBroker.requireSpecialist(StoreAgent.TYPE)
                .getStore(targetUidType.getStoreType(), release);
            // Only a DefaultStoreRoot keeps the unavailable mark; clearing it first lets the
            // following load retry a UID that earlier failed.
            if (store instanceof DefaultStoreRoot) {
                ((DefaultStoreRoot) store).unmarkUnavailable(targetUid, targetUidType);
            }
        }

        // The element is always reloaded by UID, even when the reference already held it, so the
        // result reflects the requested release state.
        return specialistsBroker.requireSpecialist(StoreElementAgent.TYPE)
            .loadStoreElement(targetUid, targetUidType, release);
    }

    /**
     * Resolves a reference to a {@link Section}.
     *
     * @param targetReference    the reference to resolve
     * @return the referenced section, or null, if it cannot be resolved
     */
    public static Section<?> resolveSection(TargetReference targetReference) {
        // The stored target may be a page, a section of a page, or a page reference; each is
        // reduced to its page.
        IDProvider page = targetReference.get();
        if (page == null) {
            // the target store element was not found
            return null;
        } else if (page instanceof Page) {
            // ok, it's already a page
        } else if (page instanceof Section) {
            // the target page was not directly resolved, but the section was
            page = page.getParent().getParent();
        } else if (page instanceof PageRef) {
            // A page reference may have no page, which the null check below catches.
            page = ((PageRef) page).getPage();
        } else {
            // invalid target type
            return null;
        }

        if (page == null) {
            // the page was not found, so the section also won't be
            return null;
        }

        final String targetSectionName = targetReference.getSectionName();
        final Section<?> section = targetReference.loadSection((Page) page, targetSectionName);
        // When the section cannot be loaded by name from the page, the section held by the
        // reference is the fallback.
        return section == null ? targetReference.getSection() : section;
    }
}
