/*
 * Shields an ID provider's child nodes and selected attributes from being overwritten by an import
 * update. beforeUpdate detaches every IDProvider child of both source and target and backs up
 * several target attributes in the import context, each keyed by a prefix plus the element id.
 * These are the version string, release revision, meta and UID, the permission attributes when
 * supported, and the start node id under a feature flag. afterUpdate must run later for the same
 * pair: it writes the backed-up values onto the target and re-attaches the detached children.
 */
package de.galbevo.firstspirit.service.ppool.handler;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.service.ppool.PPoolImportContext;
import de.galbevo.firstspirit.service.ppool.SubscriptionImpl;
import de.galbevo.firstspirit.service.ppool.util.PPoolImportUtil;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.List;

public class IdProviderImportHandler extends AbstractPPoolImportHandler {
	private static final String SOURCE_CHILDREN_ATTR_PREFIX = "SOURCE_CHILDREN_ATTR_";
	private static final String TARGET_CHILDREN_ATTR_PREFIX = "TARGET_CHILDREN_ATTR_";
	private static final String TARGET_VERSION_ATTR_PREFIX = "TARGET_VERSION_ATTR_";
	private static final String TARGET_UID_ATTR_PREFIX = "TARGET_UID_ATTR_";

	@Override
	public void beforeUpdate(final PPoolImportContext context,
							 final DefaultStoreElement sourceElement,
							 final DefaultStoreElement targetElement) {

		// remove child ID providers from source element
		final List<IDProvider> sourceChildren = sourceElement.getChildren(IDProvider.class).toList();
		// The list is a snapshot taken before any removal, so detaching children does not change
		// the collection being iterated.
		for (final IDProvider idChild : sourceChildren) {
			sourceElement.removeChild(idChild);
		}
		// Source children use the source id and their own prefix, so they cannot collide with the
		// target list even if both ids match.
		context.setAttribute(getKey(SOURCE_CHILDREN_ATTR_PREFIX, sourceElement), sourceChildren);

		// remove child ID providers from target element
		final List<IDProvider> targetChildren = targetElement.getChildren(IDProvider.class).toList();
		for (final IDProvider tChild : targetChildren) {
			targetElement.removeChild(tChild);
		}
		context.setAttribute(getKey(TARGET_CHILDREN_ATTR_PREFIX, targetElement), targetChildren);

		// Kept so the target's revision can be reset to its pre-update version in afterUpdate.
		context.setAttribute(getKey(TARGET_VERSION_ATTR_PREFIX, targetElement), targetElement.getVersionString());

		// backup the release revision
		final String currentReleaseRevision = getAttribute(targetElement, "releaseRevision");
		// Attribute names double as key prefixes, e.g. "releaseRevision" and id 7 give
		// "releaseRevision7".
		context.setAttribute(getKey("releaseRevision", targetElement), currentReleaseRevision);

		// remove permissions from element
		if (targetElement.isPermissionSupported()) {
			final String currentPermissionAttribute = getAttribute(targetElement, "perm");
			// The permission attributes are cleared before the update and written back from the
			// backup in afterUpdate.
			setAttribute(targetElement, "perm", null);
			context.setAttribute(getKey("perm", targetElement), currentPermissionAttribute);

			final String currentWorkflowPermissionAttribute = getAttribute(targetElement, "workflowPerm");
			setAttribute(targetElement, "workflowPerm", null);
			context.setAttribute(getKey("workflowPerm", targetElement), currentWorkflowPermissionAttribute);
		}

		// backup the meta attribute
		final String currentMeta = getAttribute(targetElement, "meta");

		// Meta is only backed up, not cleared; afterUpdate overwrites whatever the update wrote
		// with this value, null included.
		context.setAttribute(getKey("meta", targetElement), currentMeta);


		// save the existing UID of the targetElement if it exists
		if (targetElement.hasUid()) {
			final String oldUid = targetElement.getUid();
			context.setAttribute(getKey(TARGET_UID_ATTR_PREFIX, targetElement), oldUid);
		}

		if(TsFeatures.TS_204257.isEnabled()) {
			SubscriptionImpl subscription = context.getSubscription();
			// The start node id is backed up only for site store folders in a changeable
			// subscription; afterUpdate checks the same conditions before restoring it.
			if (subscription.isChangeable() && targetElement instanceof SiteStoreFolder) {
				// Backup startnode id change in writable subscription
				final String currentStartNode = getAttribute(targetElement, "startnodeid");
				context.setAttribute(getKey("startnodeid", targetElement), currentStartNode);
			}
		}

	}

	@Override
	public void afterUpdate(final PPoolImportContext context,
							final DefaultStoreElement sourceElement,
							final DefaultStoreElement targetElement) {

		// These lookups find the keys set in beforeUpdate only if isPermissionSupported gives the
		// same answer in both calls.
		if (targetElement.isPermissionSupported()) {
			// restore permissions
			final String oldPermissionAttribute = (String) context.removeAttribute(getKey("perm", targetElement));
			context.getLogger().logInfo(
					"restoring existing permission settings in "
							+ PPoolUtil.getNodeLogString(targetElement, true)
			);
			setAttribute(targetElement, "perm", oldPermissionAttribute);

			final String oldWorkflowPermissionAttribute = (String) context.removeAttribute(getKey("workflowPerm", targetElement));
			context.getLogger().logInfo(
					"restoring existing workflow permission settings in "
							+ PPoolUtil.getNodeLogString(targetElement, true)
			);
			setAttribute(targetElement, "workflowPerm", oldWorkflowPermissionAttribute);
		}



		// restore the meta data
		final String oldMetaAttribute = (String) context.removeAttribute(getKey("meta", targetElement));
		setAttribute(targetElement, "meta", oldMetaAttribute);



		final String oldUid = (String) context.removeAttribute(getKey(TARGET_UID_ATTR_PREFIX, targetElement));
		// The old UID is restored only if the element still has a UID after the update and one was
		// backed up.
		if (targetElement.hasUid() && oldUid != null) {
			targetElement.setUid(oldUid);
		}

		// The saved version is written back only if the updated element carries a revision
		// attribute; otherwise the revision is not touched.
		if (getAttribute(targetElement, "revision") != null) {
			final String version = (String) context.removeAttribute(getKey(TARGET_VERSION_ATTR_PREFIX, targetElement));
			setAttribute(targetElement, "revision", version);
		}


		final String releaseRevision = (String) context.removeAttribute(getKey("releaseRevision", targetElement));
		// A missing or empty backup leaves the release revision that the update produced.
		if (releaseRevision != null && !releaseRevision.isEmpty()) {
			setAttribute(targetElement, "releaseRevision", releaseRevision);
		}

		// Read once and used both for the start node restore and for choosing how children are
		// re-attached.
		boolean changeable = context.getSubscription().isChangeable();
		if(TsFeatures.TS_204257.isEnabled()) {
			if (changeable && targetElement instanceof SiteStoreFolder) {
				// restore startnode id changes in writable subscriptions
				final String startNode = (String) context.removeAttribute(getKey("startnodeid", targetElement));
				setAttribute(targetElement, "startnodeid", startNode);
			}
		}

		// re-attach original child nodes in original order
		final List<IDProvider> targetChildren = (List<IDProvider>) context.removeAttribute(getKey(TARGET_CHILDREN_ATTR_PREFIX, targetElement));
		// A null list, as when beforeUpdate did not run for this target, makes this loop throw a
		// NullPointerException.
		for (final IDProvider tChild : targetChildren) {
			if(changeable){
				// In a changeable subscription the saved children are appended in their pre-update
				// order; otherwise appendChildInOrder places each one using the context's
				// id-to-sibling mapping and the export zip file.
				targetElement.appendChild(tChild);
			} else {
				PPoolImportUtil.appendChildInOrder(tChild, targetElement, context.getId2SiblingMapping(), context.getZipExportFile());
			}
		}

		// re-attach source child nodes to export source node
		final List<IDProvider> sourceChildren = (List<IDProvider>) context.removeAttribute(getKey(SOURCE_CHILDREN_ATTR_PREFIX, sourceElement));
		// Gives the source element back the children detached in beforeUpdate.
		for (final IDProvider idChild : sourceChildren) {
			sourceElement.appendChild(idChild);
		}
	}

	private void setAttribute(final DefaultStoreElement element, final String attribute, final String value) {
		element.setAttributePublic(attribute, value);
	}

	private String getAttribute(final DefaultStoreElement targetElement, final String attribute) {
		return targetElement.getAttributePublic(attribute);
	}
}
