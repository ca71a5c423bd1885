/*
 * Resolves preview base URLs and maps a preview URL back to the element it shows, all through the
 * user service given at construction. The URL methods delegate to AccessImplUtil.
 * getPreviewElement parses the URL into a PreviewPathModel and rejects it if it belongs to another
 * project. It then switches to a revision-specific user service when a positive revision is
 * encoded, and picks the store by path type. For site pages that carry an entity id, it returns
 * that entity's dataset instead of the page reference.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

/**
 * {@link PreviewAgent} implementation.
 * @see ProjectAgent
 */
public class PreviewAgentImpl implements PreviewAgent {

	/**
	 * Backref to UserService.
	 */
	private final UserService _userService;

	/**
	 * Creates a new PreviewAgentImpl instance
	 * @param userService backref to UserService
	 */
	public PreviewAgentImpl(final UserService userService) {
		_userService = userService;
	}


	@Override
	public String getPreviewBaseUrl(final boolean fullQualified) {
		// The one-argument form always passes forWebEdit as false.
		return getPreviewBaseUrl(fullQualified, false);
	}


	@Override
	public String getPreviewBaseUrl(final boolean fullQualified, final boolean forWebEdit) {
		return AccessImplUtil.getPreviewBaseUrl(_userService, fullQualified, forWebEdit);
	}


	@Override
	public String appendLoginTicket(final String url) {
		return AccessImplUtil.appendLoginTicket(_userService.getConnection(), url);
	}


	@Override
	public IDProvider getPreviewElement(final String previewURL) {
		final PreviewPathModel previewPathModel = PreviewPathModel.from(previewURL);
		// A URL that PreviewPathModel cannot parse yields null rather than an exception.
		if (previewPathModel == null) {
			return null;
		}

		UserService userService = _userService;
		final Project project = userService.getProject();
		// Only URLs that encode the current project's id are resolved; a URL from any other
		// project gives null.
		if (project.getId() != previewPathModel.getProjectId()) {
			return null;
		}

		long rev = previewPathModel.getRevisionId();
		// Revision 0 or below keeps the current user service; a positive value such as 42 switches
		// every lookup below to project.getUserService(42), so elements are read as of that
		// revision.
		if (rev > 0) {
			userService = project.getUserService(rev);
		}

		// The same release flag selects the store and, for datasets, the schema session, so both
		// are read from the same state.
		boolean forRelease = previewPathModel.isForRelease();

		switch (previewPathModel.getType()) {
			case FILE:
			// FILE and MEDIA paths are both looked up in the media store.
			case MEDIA: {
				final Store mediastore = userService.getStore(Store.Type.MEDIASTORE, forRelease);
				return mediastore.getStoreElement(previewPathModel.getNodeId());
			}
			case SITE: {
				final Store pagestore = userService.getStore(Store.Type.SITESTORE, forRelease);
				final IDProvider pageref = pagestore.getStoreElement(previewPathModel.getNodeId());
				final long entityId = previewPathModel.getEntityId();
				// An entity id of -1 means the URL points at the page reference itself.
				if (entityId != -1) {
					if (pageref instanceof PageRef) {
						Content2Params content2Params = ((PageRef) pageref).getContent2Params();
						if (content2Params != null) {
							TableTemplate tableTemplate = content2Params.getTableTemplate();
							// load entity
							EntityType entityType = tableTemplate.getEntityType();
							// The release flag is passed again so the entity comes from the same
							// state as the page reference.
							Session session = tableTemplate.getSchema().getSession(forRelease);
							Entity entity = session.find(entityType.getName(), entityId);
							if (entity != null) {
								return tableTemplate.getDataset(entity);
							}
						}
					}
					// If an entity id is present but no dataset could be built, null is returned
					// instead of the page reference.
					return null;
				}
				return pageref;
			}
			case PAGE: {
				final Store pagestore = userService.getStore(Store.Type.PAGESTORE, forRelease);
				return pagestore.getStoreElement(previewPathModel.getNodeId());
			}
			// Any other path type is not resolved.
			default: return null;
		}
	}

}
