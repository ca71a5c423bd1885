/*
 * Protects a target element's own state from being overwritten when it is updated from a source
 * element during an import. beforeUpdate detaches the ID-provider children of both source and
 * target and saves them in the import context under keys built by getKey from a prefix and the
 * element. Alongside the children it saves the target's version string, release revision, perm and
 * workflowPerm attributes, meta attribute and UID, and the start node for changeable subscriptions
 * on site-store folders. afterUpdate relies on beforeUpdate having run for the same pair: it
 * removes those entries again, writes the saved values back and reattaches the children.
 */
package de.galbevo.firstspirit.service.ppool.handler;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.service.ppool.PPoolImportContext;
import de.galbevo.firstspirit.service.ppool.SubscriptionImpl;
import de.galbevo.firstspirit.service.ppool.util.PPoolImportUtil;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.List;

public class IdProviderImportHandler extends AbstractPPoolImportHandler {

	/**
	 * Prefixes passed to getKey for the children, version and UID entries; the other entries use
	 * the attribute name itself as the prefix.
	 */
	private static final String SOURCE_CHILDREN_ATTR_PREFIX = "SOURCE_CHILDREN_ATTR_";
	private static final String TARGET_CHILDREN_ATTR_PREFIX = "TARGET_CHILDREN_ATTR_";
	private static final String TARGET_VERSION_ATTR_PREFIX = "TARGET_VERSION_ATTR_";
	private static final String TARGET_UID_ATTR_PREFIX = "TARGET_UID_ATTR_";

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void beforeUpdate(final PPoolImportContext context, final DefaultStoreElement sourceElement, final DefaultStoreElement targetElement) {
		{
			// The children are collected into a list first, and the loop walks that list while
			// removing each child from the element.
			final List<IDProvider> children = sourceElement.getChildren(IDProvider.class).toList();
			for (final IDProvider idChild : children)
				sourceElement.removeChild(idChild);

			// afterUpdate appends exactly these children back to the source, in list order.
			context.setAttribute(getKey(SOURCE_CHILDREN_ATTR_PREFIX, sourceElement), children);
		}

		{
			// afterUpdate reattaches these children either at the end or in sibling order,
			// depending on whether the subscription is changeable.
			final List<IDProvider> children = targetElement.getChildren(IDProvider.class).toList();
			for (final IDProvider tChild : children)
				targetElement.removeChild(tChild);

			context.setAttribute(getKey(TARGET_CHILDREN_ATTR_PREFIX, targetElement), children);
		}

		{
			// This version string is written back as the revision attribute in afterUpdate, but
			// only if the element has a revision attribute after the update.
			context.setAttribute(getKey(TARGET_VERSION_ATTR_PREFIX, targetElement), targetElement.getVersionString());

            // Stored even when null; afterUpdate restores it only when it is non-null and
            // non-empty.
            String currentReleaseRevision = getAttribute(targetElement, "releaseRevision");
            context.setAttribute(getKey("releaseRevision", targetElement), currentReleaseRevision);

			// While the update runs, the target carries no perm or workflowPerm attribute; the
			// previous values are put back in afterUpdate.
			if (targetElement.isPermissionSupported()) {
				final String currentPermissionAttribute = getAttribute(targetElement, "perm");
				setAttribute(targetElement, "perm", null);
				context.setAttribute(getKey("perm", targetElement), currentPermissionAttribute);

                final String currentWorkflowPermissionAttribute = getAttribute(targetElement, "workflowPerm");
                setAttribute(targetElement, "workflowPerm", null);
                context.setAttribute(getKey("workflowPerm", targetElement), currentWorkflowPermissionAttribute);
            }

            // Meta is saved but not cleared; afterUpdate writes the saved value back even when it
            // is null.
            final String currentMeta = getAttribute(targetElement, "meta");
            context.setAttribute(getKey("meta", targetElement), currentMeta);

            // A UID is saved only for elements that have one; afterUpdate resets it only if a
            // value was saved and the element still has a UID.
            if (targetElement.hasUid()) {
                String oldUid = targetElement.getUid();
                context.setAttribute(getKey(TARGET_UID_ATTR_PREFIX, targetElement), oldUid);
            }

			// The start node is captured under the same two conditions that afterUpdate checks
			// before restoring it.
			final SubscriptionImpl subscription = context.getSubscription();
			if (subscription.isChangeable()) {
				if (targetElement instanceof SiteStoreFolder) {
					final String currentStartNode = getAttribute(targetElement, "startnodeid");
					context.setAttribute(getKey("startnodeid", targetElement), currentStartNode);
				}
			}

		}
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void afterUpdate(final PPoolImportContext context, final DefaultStoreElement sourceElement, final DefaultStoreElement targetElement) {
		// The saved perm value is written back even when null, so a target that had no permissions
		// before ends with none.
		if (targetElement.isPermissionSupported()) {
			final String oldPermissionAttribute = (String) context.removeAttribute(getKey("perm", targetElement));
			context.getLogger().logInfo("restoring existing permission settings in " + PPoolUtil.getNodeLogString(targetElement, true));
			setAttribute(targetElement, "perm", oldPermissionAttribute);

            final String oldWorkflowPermissionAttribute = (String) context.removeAttribute(getKey("workflowPerm", targetElement));
            context.getLogger().logInfo("restoring existing workflow permission settings in " + PPoolUtil.getNodeLogString(targetElement, true));
            setAttribute(targetElement, "workflowPerm", oldWorkflowPermissionAttribute);
        }

        final String oldMetaAttribute = (String) context.removeAttribute(getKey("meta", targetElement));
        setAttribute(targetElement, "meta", oldMetaAttribute);

        // If no UID was saved, the UID set by the update is kept.
        final String oldUid = (String) context.removeAttribute(getKey(TARGET_UID_ATTR_PREFIX, targetElement));
        if (targetElement.hasUid() && oldUid != null) {
            targetElement.setUid(oldUid);
        }

        // The revision is overwritten with the saved version string only if the update left a
        // revision attribute; otherwise the saved version entry stays in the context.
        final String oldVersion = getAttribute(targetElement, "revision");
        if (oldVersion != null) {
            final String version = (String) context.removeAttribute(getKey(TARGET_VERSION_ATTR_PREFIX, targetElement));
            setAttribute(targetElement, "revision", version);
        }

        // A missing or empty saved release revision leaves whatever the update set.
        final String oldReleaseRevision = (String) context.removeAttribute(getKey("releaseRevision", targetElement));
        if(oldReleaseRevision != null && !oldReleaseRevision.isEmpty()) {
            setAttribute(targetElement, "releaseRevision", oldReleaseRevision);
        }

		final SubscriptionImpl subscription = context.getSubscription();
		final boolean changeable = subscription.isChangeable();

		if (changeable) {
			if (targetElement instanceof SiteStoreFolder) {
				final String oldStartNodeId = (String) context.removeAttribute(getKey("startnodeid", targetElement));
				setAttribute(targetElement, "startnodeid", oldStartNodeId);
			}
		}

		{ // process target children
			// The list comes from beforeUpdate; if no entry exists for this target, the removal
			// gives null and the loop fails. A changeable subscription appends the children in
			// saved order; otherwise appendChildInOrder places each one using the context's
			// sibling mapping and the zip export file.
			final List<IDProvider> children = (List<IDProvider>) context.removeAttribute(getKey(TARGET_CHILDREN_ATTR_PREFIX, targetElement));
			for (final IDProvider tChild : children) {
				if (changeable)
					targetElement.appendChild(tChild);
				else
					PPoolImportUtil.appendChildInOrder(tChild, targetElement, context.getId2SiblingMapping(), context.getZipExportFile());
			}
		}

		{ // process source children
			// The source gets its own children back after the target's children have been handled.
			final List<IDProvider> children = (List<IDProvider>) context.removeAttribute(getKey(SOURCE_CHILDREN_ATTR_PREFIX, sourceElement));
			for (final IDProvider idChild : children)
				sourceElement.appendChild(idChild);
		}
	}

	/**
	 * Both helpers delegate to the element's public attribute accessors, so a null value is passed
	 * straight through.
	 */
	private void setAttribute(final DefaultStoreElement element, final String attribute, final String value) {
		element.setAttributePublic(attribute, value);
	}

	private String getAttribute(final DefaultStoreElement targetElement, final String attribute) {
		return targetElement.getAttributePublic(attribute);
	}

}
