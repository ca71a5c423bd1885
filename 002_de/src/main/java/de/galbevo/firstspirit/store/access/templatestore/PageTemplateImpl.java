/*
 * Page template that manages its bodies and the Allowed children, which map bodies to permitted
 * master templates. createAllowed reuses an existing Allowed for the same template or creates a
 * new one. isTemplateAllowed and getAllowedTemplates read those children under privileged access.
 * A page with no non-empty allowed definitions permits everything. save prunes body names that no
 * longer exist and drops Allowed entries left empty, then runs the normal save.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.Allowed;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageTemplateImpl extends MasterTemplateImpl implements PageTemplate {

	private static final Class<PageTemplateImpl> LOGGER = PageTemplateImpl.class;

	PageTemplateImpl(final Store store, final StoreElement parent,
							final Map<String, String> attributes) {
		super(store, parent, attributes);
	}

	@Override
	public TemplateBody createTemplateBody(final String name) {
		// Change permission is checked before the factory creates the body.
		checkAccess(Permission.CAN_CHANGE);
		return TemplateStoreElementFactory.createTemplateBody(this, name);
	}

	@Override
	public Allowed createAllowed(final String bodyName,
															 final Template template) {
		// The template type is checked before the body lookup, so a non-master template fails even
		// when the body name is also wrong.
		if (!(template instanceof MasterTemplate)) {
			throw new IllegalArgumentException("allowed creation only allowed for MasterTemplates");
		}

		final TemplateBody templateBody = this.getBody(bodyName);
		if (templateBody != null) {
			return createAllowed(templateBody, (MasterTemplate) template);
		} else {
			throw new IllegalArgumentException("no template body found with name '" + bodyName + '\'');
		}
	}

	@Override
	public Allowed createAllowed(final TemplateBody body,
															 final MasterTemplate template) {

		// An existing Allowed for the same template receives the extra body instead of a second
		// entry being created through this method.
		for (Allowed allowed : this.getChildren(Allowed.class)) {
			if (template.equals(allowed.getTemplate())) {
				allowed.addAllowedBody(body);
				return allowed;
			}
		}

		return TemplateStoreElementFactory.createAllowed(this, template, body);
	}

	public boolean isTemplateAllowed(final String bodyName,
																	 final MasterTemplate template) {
		// An unknown body name is logged and answered with false rather than an exception.
		final TemplateBody body = this.getBody(bodyName);
		if (body != null) {
			return isTemplateAllowed(body, template);
		} else {
			Logging.logError("no body found with name '" + bodyName + "' in pagetemplate "
                    + AccessImplUtil.getElementLogString(this), LOGGER);
			return false;
		}
	}

	@Override
	public boolean isTemplateAllowed(final TemplateBody templateBody,
			final MasterTemplate template) {

		boolean allowedDefinitionsFound = false;

		// Paired with returnPrivilegedAccess in the finally block, so the early return inside the
		// loop still gives the access back.
		requestPrivilegedAccess();

		try {
			for (final AllowedImpl allowed : this.getChildren(AllowedImpl.class)) {
				final MasterTemplate allowedTemplate = allowed.getTemplate();
				// Entries whose template is missing or deleted are skipped entirely, including
				// when deciding whether any definitions exist.
				if (allowedTemplate != null && !allowedTemplate.isDeleted()) {
					final List<TemplateBody> allowedBodies = allowed.getAllowedBodies();
					// Only entries with at least one body count as definitions; bodies are then
					// matched by name, not by identity.
					allowedDefinitionsFound = allowedDefinitionsFound || !allowedBodies.isEmpty();
					for (final TemplateBody allowedBody : allowedBodies) {
						if (allowedBody.getName().equals(templateBody.getName()) && template.equals(allowedTemplate)) {
							// A match returns the template's visibility, so a matching but
							// invisible template is reported as not allowed.
							return allowedTemplate.getPermission().canSee();
						}
					}
				}
			}

            // allowed definitions exist, but none matches the template
			if (allowedDefinitionsFound) {
				return false;
			}
		} finally {
			returnPrivilegedAccess();
		}

		// Reached only when no definitions exist, for example when every Allowed entry points to a
		// deleted template; then every template is allowed.
		return true;
	}

	@Override
	public List<MasterTemplate> getAllowedTemplates(
		final TemplateBody templateBody) {

		final List<MasterTemplate> result = new LinkedList<MasterTemplate>();

		requestPrivilegedAccess();

		try {
			boolean allowedDefinitionsFound = false;
			for (final AllowedImpl allowed : this.getChildren(AllowedImpl.class)) {
				final MasterTemplate allowedTemplate = allowed.getTemplate();
				if (allowedTemplate != null && !allowedTemplate.isDeleted()) {
					final List<TemplateBody> allowedBodies = allowed.getAllowedBodies();
					allowedDefinitionsFound = allowedDefinitionsFound || !allowedBodies.isEmpty();
					for (final TemplateBody allowedBody : allowedBodies) {
						// Visibility is checked as part of the match, and break stops after the
						// first matching body, so each Allowed entry adds its template at most
						// once.
						if (allowedBody.getName().equals(templateBody.getName()) && allowedTemplate.getPermission().canSee()) {
							result.add(allowedTemplate);
							break;
						}
					}
				}
			}

			// Once any definition exists the list is returned even if empty; the fallback below
			// runs only when there are no definitions.
			if (allowedDefinitionsFound) {
				return result;
			}
		} finally {
			returnPrivilegedAccess();
		}

		// The fallback lists every visible section template, followed by every visible table
		// template, taken from the store's two template containers.
		if (result.isEmpty()) {
			for (final SectionTemplate template : ((TemplateStoreRoot) getStore()).getSectionTemplates().getChildren(new TypedFilter<SectionTemplate>(SectionTemplate.class) {
				@Override
                public boolean accept(SectionTemplate element) {
					return element.getPermission().canSee();
				}
			}, true)) {
				result.add(template);
			}

			for (final TableTemplate template : ((TemplateStoreRoot) getStore()).getSchemes().getChildren(new TypedFilter<TableTemplate>(TableTemplate.class) {
				@Override
                public boolean accept(TableTemplate element) {
					return element.getPermission().canSee();
				}
			}, true)) {
				result.add(template);
			}
		}

		return result;
	}

	@Override
	public TemplateBody getBody(final String bodyName) {
		// Linear search by exact name: the first body with that name wins, and null means none was
		// found.
		for (final TemplateBodyImpl templateBody : getBodies()) {
			if (templateBody.getName().equals(bodyName)) {
				return templateBody;
			}
		}

		return null;
	}

	@Override
	public void save(final String comment, final boolean saveChilds,
			final boolean checkRules) {

		// Current body names are collected first so that each Allowed entry can be trimmed against
		// them.
		final Set<String> bodyNames = new HashSet<String>();
		for (final TemplateBody body : this.getBodies()) {
			bodyNames.add(body.getName());
		}

		final Set<Allowed> empty = new HashSet<Allowed>();

		for (final AllowedImpl allowed : this.getChildren(AllowedImpl.class)) {
			final List<String> names = new ArrayList<String>(allowed.getBodyNames());
			// retainAll returns true only when something was removed, so setBodyNames is called
			// only for entries that changed.
			if (names.retainAll(bodyNames)) {
				allowed.setBodyNames(names);
			}
			// Emptiness is read after trimming. Empty entries are gathered and removed after the
			// loop rather than while iterating the children.
			if (allowed.getAllowedBodies().isEmpty()) {
				empty.add(allowed);
			}
		}

		for (final Allowed allowed : empty) {
			removeChild(allowed);
		}

		// Pruning runs before the superclass save, so the saved children already reflect it.
		super.save(comment, saveChilds, checkRules);
	}

    @Override
    public SnippetPreviewable.SnippetDataProvider getSnippetDataProvider(Language language) {
        // Without a preview page reference there is no snippet data provider; otherwise the
        // referenced page is wrapped.
        final PageRef pageRef = this.getPreviewPageRef();
        return pageRef == null ? null : DataProviderWrappingSnippetDataProvider.on(pageRef.getPage());
    }
}
