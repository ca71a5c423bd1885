/*
 * Base for master templates. On construction it registers itself by id with the template store
 * root. It reports the data module kind, reuses the template id as its project id under the
 * "templateid" attribute, and gathers one extension per template set.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class MasterTemplateImpl extends TemplateImpl implements MasterTemplate, ProjectIdProvider {

	MasterTemplateImpl(final Store store, final StoreElement parent,
			final Map<String, String> attributes) {
		super(store, parent, attributes);

		// Registration happens only when the store is a TemplateStoreRootImpl; under any other
		// store the template is not indexed by id.
		if (store instanceof TemplateStoreRootImpl) {
			((TemplateStoreRootImpl) store).setTemplateById(this);
		}
	}

	@Override
    public GomModule.Kind getKind() {
		return GomModule.Kind.DATA;
	}

	@Override
	public long getProjectId() {
		return getTemplateId();
	}

	@Override
	public String getProjectIdAttributeName() {
		return "templateid";
	}

    @Override
    public boolean hasPreviewPageRef() {
        // True if either attribute is present; the uid form or the plain form alone is enough.
        return this.getPreviewPageRefUidAttribute() != null || this.getPreviewPageRefAttribute() != null;
    }

    private String getPreviewPageRefAttribute() {
        return this.getAttribute("previewPageRef");
    }

    public String getPreviewPageRefUidAttribute() {
        return this.getAttribute("previewPageRefUid");
    }

    @Override
    public TemplateExtension[] getExtensions() {
        // Result order follows getTemplateSets, and whatever getTemplateExtension returns for each
        // set is added, so the array length always equals the number of sets.
        final List<TemplateExtension> result = new LinkedList<TemplateExtension>();

        for (final TemplateSet templateSet : this.getTemplateSets()) {
            result.add(this.getTemplateExtension(templateSet));
        }

        return result.toArray(new TemplateExtension[result.size()]);
    }
}
