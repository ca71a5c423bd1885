package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.store.access.contentstore.Content2Impl;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.util.Objects;

/**
 * Provides utility methods to find the node of an {@link EditorIdentifier} in a project.
 */
public class FocusUtil {

	private FocusUtil() {
		// private constructor
	}

	/**
	 * Retrieves the corresponding node as {@link IDProvider} of the given {@link EditorIdentifier} by using {@link SpecialistsBroker}.
	 *
	 * @param broker the {@link SpecialistsBroker} to request the {@link StoreAgent} specialist
	 * @param focus the focus
	 *
	 * @return the {@link IDProvider} or {@code null} if it does not exist
	 */
	public static IDProvider retrieveNode(final SpecialistsBroker broker, final EditorIdentifier focus) {
		// A node is only looked up when the focus resolves; a found sub node (dataset) takes
		// precedence, otherwise the focus node itself is returned.
		final IDProvider focusNode = resolveFocusNode(broker, focus);

		if (focusNode != null) {
			final IDProvider subNode = resolveSubNode(focusNode, focus);
			return subNode != null ? subNode : focusNode;
		}

		return null;
	}

	/**
	 * Resolves the given {@link EditorIdentifier}'s corresponding node as {@link IDProvider} by using {@link SpecialistsBroker}.
	 * The subnode search based on template, format and language must be evaluated by other methods and is not included.
	 *
	 * @param broker the {@link SpecialistsBroker} to request the {@link StoreAgent} specialist
	 * @param focus the focus
	 *
	 * @return the resolved {@link IDProvider} or {@code null} if the node cannot be found
	 */
	public static IDProvider resolveFocusNode(final SpecialistsBroker broker, final EditorIdentifier focus) {
		final IDProvider node;

		if (focus == null) {
			return null;
		}

		final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
		final Boolean isRelease = EditorIdentifier.Attachments.RELEASE.get(focus);
		final String view = EditorIdentifier.Attachments.VIEW.get(focus);

		// A view together with an entity id means a dataset: the view names a content store
		// element by uid, not by element id.
		if (view != null && focus.getEntityId() != -1) {
			// has to be a contentstore element with corresponding view
			final Store store = storeAgent.getStore(Store.Type.CONTENTSTORE, false);
			node = store.getStoreElement(view, Content2.UID_TYPE);
		} else {
			final Store.Type storeType = focus.getStoreType();

			if (storeType != null) {
				// resolve the proper store according to the release attachment
				final Store store = storeAgent.getStore(storeType, !Store.Type.CONTENTSTORE.equals(storeType) && isRelease);
				// A focus without a store type cannot be resolved and yields null.
				node = store.getStoreElement(focus.getElementId());
			} else {
				node = null;
			}
		}

		return node;
	}

	/**
	 * Retrieves the corresponding node as {@link IDProvider} of the given {@link EditorIdentifier} by using {@link UserService}.
	 *
	 * @param userService the {@link UserService} to request the {@link Store}s
	 * @param focus the focus
	 *
	 * @return the {@link IDProvider} or {@code null} if it does not exist
	 */
	public static IDProvider retrieveNode(final UserService userService, final EditorIdentifier focus) {
		final IDProvider focusNode = resolveFocusNode(userService, focus);

		if (focusNode != null) {
			final IDProvider subNode = resolveSubNode(focusNode, focus);
			return subNode != null ? subNode : focusNode;
		}

		return null;
	}

	/**
	 * Returns the focus node as {@link IDProvider} of the {@link EditorIdentifier} by using {@link UserService}.
	 * The subnode search based on template, format and language must be evaluated by other methods and is not included.
	 *
	 * @param userService the {@link UserService}
	 * @param focus the focus
	 *
	 * @return the focus node as {@link IDProvider} or {@code null} if it does not exist
	 */
	public static IDProvider resolveFocusNode(final UserService userService, final EditorIdentifier focus) {
		final IDProvider node;

		// A null user service fails fast, while a null focus only yields null.
		Objects.requireNonNull(userService, "Expected not null UserService.");

		if (focus == null) {
			return null;
		}

		final Boolean isRelease = EditorIdentifier.Attachments.RELEASE.get(focus);
		final String view = EditorIdentifier.Attachments.VIEW.get(focus);

		if (view != null && focus.getEntityId() != -1) {
			final Store store = userService.getStore(Store.Type.CONTENTSTORE, false);
			node = store.getStoreElement(view, Content2.UID_TYPE);
		} else {
			final Store.Type storeType = focus.getStoreType();

			if (storeType != null) {
				// Same rule as the broker variant: the content store ignores the release flag, and
				// a missing flag on other stores fails on unboxing.
				final Store store = userService.getStore(storeType, (!Store.Type.CONTENTSTORE.equals(storeType)) && isRelease);
				node = store.getStoreElement(focus.getElementId());
			} else {
				node = null;
			}
		}

		return node;
	}

	/**
	 * Resolves the subnode based on template, format and language. The other parts of an {@link EditorIdentifier} must
	 * be processed by other methods and are not included.
	 *
	 * @param node the node
	 * @param focus the focus from which format and template shall be taken
	 *
	 * @return The resolved subnode or null if the node cannot be retrieved
	 *
	 * @see #resolveFocusNode(SpecialistsBroker, EditorIdentifier)
	 */
	public static IDProvider resolveSubNode(final IDProvider node, final EditorIdentifier focus) {
		if (focus == null) {
			return null;
		}

		// An entity id of -1 or less marks a focus without a dataset, so no sub node is searched.
		final Long entityId = focus.getEntityId();
		if (entityId > -1) {
			final IDProvider subNode;

			final UserService userService = node.getStore().getUserService();
			final Long template = EditorIdentifier.Attachments.TEMPLATE.get(focus);
			final Boolean isRelease = EditorIdentifier.Attachments.RELEASE.get(focus);
			// The template attachment may select the dataset provider, so the same node can yield
			// different providers per template.
			final DatasetProvider datasetProvider = ContentUtil.determineDatasetProvider(userService, node, template, isRelease);

			if (datasetProvider != null) {
				// Privileged access is only needed when permissions are supported and the user
				// cannot read the provider.
				if (datasetProvider instanceof Content2Impl && ((Content2) datasetProvider).isPermissionSupported()
						&& !((Content2) datasetProvider).getPermission().canRead()) {
					// the dataset provider is not readable for the user, so read it with privileged access
					final Content2Impl content2 = (Content2Impl) datasetProvider;
					// The same level passed here must be returned in the finally block, so every
					// early return below still releases it.
					content2.requestPrivilegedAccess(Permission.CAN_READ);

					try {
						final TableTemplate tableTemplate = content2.getTemplate();

						final Entity entity = tableTemplate.getSchema().getSession(isRelease).find(
								content2.getEntityType().getName(), entityId);

						if (entity == null) {
							return null;
						}

						final Language language = userService.getProject().getLanguage(
								EditorIdentifier.Attachments.LANGUAGE_ABBREVIATION.get(focus));

						if (language == null) {
							return null;
						}

						// The best matching content store for the entity's language and table
						// template supplies the dataset, which may differ from the unreadable
						// provider.
						final Content2 betterContent2 = ContentUtil.findBestContent(entity, language,
								tableTemplate.getUid(), content2.getStore());
						subNode = betterContent2 != null ? betterContent2.getDataset(entity) : null;
					} finally {
						content2.returnPrivilegedAccess(Permission.CAN_READ);
					}
				} else {
					// direct lookup via the dataset provider
					final Entity entity = datasetProvider.getSchema().getSession(isRelease).find(
							datasetProvider.getEntityType().getName(), entityId);

					if (entity != null) {
						subNode = datasetProvider.getDataset(entity);
					} else {
						subNode = null;
					}
				}

				return subNode;
			}
		}

		return null;
	}

	/**
	 * Determines the preview's node for the given {@link IDProvider}.
	 *
	 * @param node the node
	 *
	 * @return The parent of a {@link Body} for a {@link Body} or its {@link Section}, or the node itself in all other cases
	 */
	public static IDProvider determinePreviewNode(final IDProvider node) {
		// A section is lifted to its body and a body to its page, so a section ends two levels up.
		IDProvider previewNode = node;

		// in case of template preview from body use page
		if (previewNode instanceof Section) {
			previewNode = previewNode.getParent();
		}

		if (previewNode instanceof Body) {
			previewNode = previewNode.getParent();
		}

		// Falls back to the given node when a parent is missing, so only a null input yields null.
		if (previewNode == null) {
			previewNode = node;
		}

		return previewNode;
	}
}
