package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.MutableDataContainer;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.templatestore.PageTemplateImpl;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProviderImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * StoreElement for the project settings, whose content is defined by a
 * page template referenced in the project properties.
 */
public class ProjectPropertiesImpl extends DefaultStoreElement implements
		ProjectProperties, MutableDataContainer, SnippetSupport,
		ZipExportHook {
	private static final String NAME = "ProjectProperties";
	private static final String TEMPLATE_ATTRIBUTE = "pagetemplate";
	private static final String KEY_TEMPLATE_ID = "prop_tid";
	/**
	 * Sentinel for "no template": setTemplateId removes the attribute for it, and getReferences
	 * only records ids above it.
	 */
	private static final long UNKNOWN_TEMPLATE_ID = -1;

	/**
	 * Creates a new project properties element.
	 * 
	 * @param store
	 *            the containing store
	 * @param parent
	 *            the parent element
	 * @param attributes
	 *            the project properties element attributes
	 */
	ProjectPropertiesImpl(final Store store,
			final StoreElement parent, final Map<String,String> attributes) {
		super(store, (DefaultStoreElement) parent, attributes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTagName() {
		return "PROJECTSETTINGS";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void appendChild(final StoreElement child) {
		throw new UnsupportedOperationException("appendChild");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void appendChildBefore(final StoreElement child,
			final StoreElement before) {
		throw new UnsupportedOperationException("appendChildBefore");
	}

	@Override
	public Type getDataXmlStorageType() {
		return Types.DATA_XML;
	}

	/**
	 * Returns a Data instance representing the content of the project
	 * properties, or null if no template is defined.
	 * 
	 * @return the data set
	 */
	@Override
	public Data getData() {
	    // Without the template attribute there is no data structure, so null is returned rather
	    // than asking the helper.
	    return isTemplateDefined() ? DataProviderHelper.getData(this) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setData(final Data data) {
		DataProviderHelper.setData(this, data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void setDataXml(String dataXml) {
        DataProviderHelper.setDataXml(this, dataXml);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearCachedData() {
        DataProviderHelper.clearCachedData(this);
    }

    /**
     * Returns a FormData instance to access the data set content using a direct
     * model.
     * 
     * @return the data set direct model access
     */
	@Override
	public FormData getFormData() {
		final Data data = getData();
		// Callers always get a FormData; with no template defined they get the shared empty
		// instance instead of null.
		return data != null ? new DataWrappingFormData(data)
				: FormDataImpl.EMPTY_FORMDATA;
	}

	@Override
	public void setFormData(final FormData formData) {
		DataUtil.injectFormData(formData, this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
     * {@inheritDoc}
     */
    @Override
    protected void loadExternalAttributes() {
        DataProviderHelper.load(this);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut)
			throws IOException {
		// nothing to export
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void importData(final ZipExportFileEntry entry, final ZipFile zipFile)
			throws IOException {
		// nothing to import
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile)
			throws IOException {
		// nothing to do here
	}

    /**
     * Maps the referenced template id to its new id after an import.
     */
    public void adjustAttributes(final ImportIdMap idMap) throws IOException {
        // Settings without a template have nothing to map; a non-numeric attribute still throws
        // NumberFormatException.
        if (!isTemplateDefined()) {
            return;
        }
        final long oldTemplateId = Long.parseLong(getAttribute(TEMPLATE_ATTRIBUTE));
        // Ids absent from the map are left as they are, since the template was not part of the
        // import.
        if (idMap.containsOldProjectId(oldTemplateId)) {
            final long newId = idMap.getNewProjectId(oldTemplateId);
            setAttribute(TEMPLATE_ATTRIBUTE, Long.toString(newId));
        }
    }

    @Override
    protected void checkSave(final boolean recursive) {
        // Save checks run only when a template is defined; settings without a template are saved
        // without them.
        if (isTemplateDefined()) {
            super.checkSave(recursive);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveExternalAttributes(final Revision revision) throws IOException {
        super.saveExternalAttributes(revision);
        // The base attributes are saved first, then the data set in the same revision.
        DataProviderHelper.save(this, revision);
    }

    @Override
    public Set<ReferenceEntry> getReferences() {
        final Set<ReferenceEntry> result = super.getReferences();

        long templateId;
        try {
            // The resolved template's id is preferred; the raw attribute is only the fallback when
            // the template cannot be found.
            templateId = getTemplate().getTemplateId();
        } catch (ReferenceNotFoundException e) {
            final String attribute = getAttribute(TEMPLATE_ATTRIBUTE);
            // An empty or missing attribute becomes -1 so no reference is added; a dangling id
            // such as 42 is still reported.
            templateId = StringUtil.isEmpty(attribute) ? UNKNOWN_TEMPLATE_ID : Long.parseLong(attribute);
        }

        if (templateId > UNKNOWN_TEMPLATE_ID) {
            // The reference points into the template store of the same release state as this
            // element's store.
            result.add(new IdReferenceEntry(getUserService(), templateId, IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, getStore().isRelease()));
        }

        return result;
    }

    /**
     * Returns the template (bean structure) referenced in the project
     * properties by means of the page template id.
     * 
     * @return the referenced page template
     */
	@Override
    public PageTemplate getTemplate() {
		// try to retrieve template from cache
        final PageTemplateImpl pageTemplate = getCachedTemplate();
		// The cached id is looked up again in the template store, so a hit always reflects the
		// current store content.
		if (pageTemplate != null) {
			return pageTemplate;
		}

		// cache does not contain template
		final String tmplId = getAttribute(TEMPLATE_ATTRIBUTE);
		// A missing attribute means no template is set; callers such as getReferences catch this
		// exception.
		if (tmplId == null) {
			throw new ReferenceNotFoundException(
			        "No template defined for project properties", this, UNKNOWN_TEMPLATE_ID);
		}

		final long templateId = Long.parseLong(tmplId);
        final TemplateStoreRoot ts =
                (TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease());

		final PageTemplate template = (PageTemplate) ts
				.getTemplateById(templateId);
		// The stale cache entry is dropped before throwing so the next call does not try the
		// missing id again.
		if (template == null) {
			// remove cache entry if any
			getExternalAttributeMap().remove(KEY_TEMPLATE_ID);

			throw new ReferenceNotFoundException(
			        "project properties template with id '" + templateId + "' not found", this, templateId);
		}

		// keep template id in cache
		setCachedTemplate(template.getTemplateId());
		return template;
	}

	public long getTemplateId() {
		final String tmplId = getAttribute(TEMPLATE_ATTRIBUTE);
		// Returns -1 when unset, matching the value setTemplate uses for null.
		return tmplId == null ? UNKNOWN_TEMPLATE_ID : Long.parseLong(tmplId);
	}

	private PageTemplateImpl getCachedTemplate() {
	    // The cache holds only the id under a separate key, not the template object.
	    final Long id = (Long) getExternalAttributeMap().get(KEY_TEMPLATE_ID);
	    if (id == null) {
	    	return null;
	    }
	    
	    final TemplateStoreRoot ts =
                (TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease());
        return (PageTemplateImpl) ts.getTemplateById(id);
    }
	
	private void setCachedTemplate(final long templateId) {
        // Storing -1 would point the cache at a template that cannot exist, so the key is removed
        // instead.
        if (templateId != UNKNOWN_TEMPLATE_ID) {
            getExternalAttributeMap().put(KEY_TEMPLATE_ID, templateId, false);
        } else {
            getExternalAttributeMap().remove(KEY_TEMPLATE_ID);
        }
    }

	/**
     * Sets the template that defines the bean structure of the project
     * properties.
     *
     * @param template
     *            the page template, or null to remove it
     */
	@Override
	public void setTemplate(final PageTemplate template) {
	    // A null template is turned into -1, which clears both the attribute and the cache.
	    setTemplateId(template != null ? template.getTemplateId() : UNKNOWN_TEMPLATE_ID);
	}

    public void setTemplateId(final long templateId) {
	    // The access check runs before any change, so a denied caller leaves attribute and cache
	    // untouched.
	    checkAccess(Permission.CAN_CHANGE);
        if (templateId == UNKNOWN_TEMPLATE_ID) {
            removeAttribute(TEMPLATE_ATTRIBUTE);
        } else {
            setAttribute(TEMPLATE_ATTRIBUTE, Long.toString(templateId));
        }
        // The cache is updated together with the attribute so getTemplate never returns the
        // previous template.
        setCachedTemplate(templateId);
    }

    @Override
    public boolean isTemplateDefined() {
        return getAttribute(TEMPLATE_ATTRIBUTE) != null;
    }

    @Override
    protected SnippetProvider createSnippetProvider(BaseContext context) {
        // Throws ReferenceNotFoundException when no template is set or it cannot be found.
        return new SnippetProviderImpl(this, getTemplate(), context);
    }
}
