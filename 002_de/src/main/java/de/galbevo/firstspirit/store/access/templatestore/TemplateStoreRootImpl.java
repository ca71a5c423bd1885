package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreElement;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementCache;

import java.io.IOException;
import java.util.Map;

/**
 * TemplateStoreRoot implementation.
 */
public final class TemplateStoreRootImpl extends DefaultStoreRoot implements TemplateStoreRoot {

	/**
	 * Template id -> unique store element id.
	 */
	private final CachingFactory<Long, Long> _templateByIdCache = CachingFactory.create(new UnaryFunction<Long, Long>() {
		// Looks up the template by its "templateid" attribute and caches the store element id; a
		// hit that is not a Template counts as not found.
		@Override
		public Long invoke(final Long templateId) {
			final IDProvider storeElement = getStoreElement("templateid", String.valueOf(templateId));
			if (storeElement instanceof Template) {
				// The result is the store element id, not the template id; callers resolve the
				// element from it.
				return storeElement.getLongID();
			} else {
                // we're not returning null here
				throw new CacheCreationFailedException();
			}
		}
	}, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);

	/**
	 * Workflow id -> unique store element id.
	 */
	private final CachingFactory<Long, Long> _workflowByIdCache;

	/**
	 * Creates a new template store root instance.
	 *
	 * @param userService    The {@link de.galbevo.firstspirit.access.UserService user service} containing user and connection information.
	 * @param elementCache   The store element cache.
	 * @param attributes     The attributes assigned to this XML element.
	 * @param release        true for the release state of the store
	 */
	TemplateStoreRootImpl(final UserService userService, final StoreElementCache elementCache, final Map<String, String> attributes, final boolean release) {
		// The parent constructor has to run first, since the cache preload below uses the user
		// service's connection and project.
		super(userService, elementCache, attributes, release);
		final Connection connection = userService.getConnection();
		// Only a server-side connection can reach the store manager; otherwise every id is
		// resolved lazily on first lookup.
		if (connection instanceof ServerConnection) {
			try {
				// The manager returns two parallel arrays, with templateIds[i] mapped to
				// nodeIds[i]; for example ([7, 9], [120, 135]) seeds 7->120 and 9->135.
				final Pair<long[], long[]> mapping = ((ServerConnection)connection).getManager(StoreManager.class).getTemplateIdMapping(userService.getProject().getId());
				final long[] templateIds = mapping.getKey();
				final long[] nodeIds = mapping.getValue();
				// Iterates over templateIds only, so nodeIds must be at least as long as
				// templateIds.
				for (int i = 0; i < templateIds.length; i++) {
					_templateByIdCache.put(templateIds[i], nodeIds[i]);
				}
			} catch (final ManagerNotFoundException e) {
				// no store manager available: templates are resolved lazily by the cache
			}
		}
		// Built in the constructor, after the template preload; the workflow cache gets no preload
		// and always fills lazily.
		_workflowByIdCache = CachingFactory.create(new UnaryFunction<Long, Long>() {
			@Override
			public Long invoke(final Long workflowId) {
				final IDProvider storeElement = getStoreElement("workflowid", String.valueOf(workflowId));
				if (storeElement instanceof Workflow) {
					return storeElement.getLongID();
				} else {
                    // we're not returning null here
					throw new CacheCreationFailedException();
				}
			}
		}, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
	}

	@Override
	public Store.Type getType() {
		return Store.Type.TEMPLATESTORE;
	}

	@Override
	public String getUidAttribute() {
		return "uid";
	}

	@Override
	public IDProvider.UidType getUidType() {
		return IDProvider.UidType.TEMPLATESTORE;
	}

	@Override
	public void clearCachedAttributes() {
		// Only the workflow cache is cleared; template mappings, including preloaded ones, survive
		// a clear.
		_workflowByIdCache.clear();
		super.clearCachedAttributes();
	}

	@Override
	public Permission getPermission(final User user) {
		return super.getPermission(user);
	}

	/**
	 * Finds a template in the store.
	 *
	 * @param templateId The ID of the template you're looking for.
	 * @return The associated {@link de.galbevo.firstspirit.access.store.templatestore.MasterTemplate} instance, or null if the template was not found.
	 */
	@Override
	public MasterTemplate getTemplateById(final long templateId) {
		try {
			// A failed lookup is turned into null; with PREVENT_DUPLICATE_CREATION, concurrent
			// misses for one id share a single lookup.
			return (MasterTemplate) getStoreElement(_templateByIdCache.get(templateId));
		} catch (final CacheCreationFailedException e) {
			return null;
		}
	}

	/**
	 * @param templateId the id of the template
	 * @return node id for the template with the id <code>templateId</code>
	 */
	public long getNodeIdForTemplateId(final long templateId) {
        // Unlike getTemplateById, a missing template propagates CacheCreationFailedException to
        // the caller rather than returning null.
        return _templateByIdCache.get(templateId);
	}

	/**
	 * @param template template
	 */
    void setTemplateById(final MasterTemplate template) {
        // Records the mapping directly so a template can be found by id without a store search.
        _templateByIdCache.put(template.getTemplateId(), template.getId());
	}

	@Override
	public PageTemplates getPageTemplates() {
		// Each of these top-level folders is taken as the root's first child of that type; the
		// not-null variant is used for all of them except the schemes.
		return getFirstChildNotNull(PageTemplates.class);
	}

	@Override
	public SectionTemplates getSectionTemplates() {
		return getFirstChildNotNull(SectionTemplates.class);
	}

	@Override
	public FormatTemplates getFormatTemplates() {
		return getFirstChildNotNull(FormatTemplates.class);
	}

	@Override
	public Scripts getScripts() {
		return getFirstChildNotNull(Scripts.class);
	}

	@Override
	public LinkTemplates getLinkTemplates() {
		return getFirstChildNotNull(LinkTemplates.class);
	}

	@Override
	public Workflows getWorkflows() {
		return getFirstChildNotNull(Workflows.class);
	}

	@Override
	public Workflow getWorkflowById(final long workflowId) {
		try {
			// An unknown workflow id yields null instead of an exception, same as for templates.
			return (Workflow) getStoreElement(_workflowByIdCache.get(workflowId));
		} catch (final CacheCreationFailedException e) {
			return null;
		}
	}

	@Override
	public Workflow getWorkflowByName(final String uid) {
		try {
			// A uid that resolves to an element other than a Workflow yields null instead of a
			// ClassCastException.
			return (Workflow) getStore().getStoreElement(uid, Workflow.UID_TYPE);
		} catch (final ClassCastException e) {
			return null;
		}
	}

	@Override
	public Schemes getSchemes() {
		// Unlike the other folders, this uses getFirstChild, not getFirstChildNotNull.
		return getFirstChild(Schemes.class);
	}

	/**
	 * @param toInsert toInsert
	 * @return insertion root from template store root
	 * @throws IOException if the insertion root cannot be determined
	 */
	public IDProvider getInsertionRootFor(final TemplateStoreElement toInsert) throws IOException {
		// Release state comes from this root, so the subroot is looked up in the same state as the
		// store.
		final IDProvider root = toInsert.getSubRootInStore(getUserService(), isRelease());
		if (root == null) {
			throw new NullPointerException("getInsertionRootFor() == null for " + toInsert);
		}
		return root;
	}

	@Override
	protected void checkDeletePermission() throws SecurityException {
		// The root may never be deleted; this check throws for every caller.
		throw new SecurityException("not allowed to delete template store root");
	}

	/**
	 * Returns the outgoing references of this root; without meta data there are none.
	 *
	 * @param release          release flag passed to the super implementation.
	 * @param revision         revision passed to the super implementation.
	 * @param forceReleaseFlag flag passed to the super implementation.
	 * @return the entries with outgoing references
	 */
	@Override
	public final ReferenceEntry[] getOutgoingReferences(final boolean release, final Revision revision, final boolean forceReleaseFlag) {
		// Without meta data the root has no references of its own, so the shared empty array is
		// returned and the parent lookup is skipped.
		if (hasMeta()) {
			return super.getOutgoingReferences(release, revision, forceReleaseFlag);
		} else {
			return AbstractEntry.EMPTY_REFERENCES;
		}
	}

	/**
	 * Thrown by the cache value factories instead of returning null.
	 */
	private static final class CacheCreationFailedException extends RuntimeException {
	}
}
