package de.galbevo.firstspirit.generate.docgroup;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * wrapper class for PageRef stuff
 */
public class PageRefWrapper extends ElementWrapper {

	private final PageRef _pageRef;

	PageRefWrapper(final FolderWrapper parent, final PageRef pageRef, final int depth, final int index) {
		super(parent, depth, index);
		_pageRef = pageRef;
	}


	/**
	 * get wrapped store element (the PageRef)
	 */
	public StoreElement getNode() {
		return _pageRef;
	}

	/**
	 * Am i a folder? No
	 */
	public boolean isFolder() {
		return false;
	}

	/**
	 * Am i a page reference? Yes
	 */
	public boolean isPageRef() {
		return true;
	}

	/**
	 * get child wrappers (always an empty list)
	 */
	public List getChilds() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * get comment for page (always empty)
	 */
	public String getComment(final Language language) {
		return "";
	}

	/**
	 * get label for pageref, (returns site map label of page if available, filename otherwise)
	 */
	public String getLabel(final Language language) {
		// Falls back to the file name when the site map label is null or empty.
		final String label = _pageRef.getPageLangSpec(language).getSiteMapLabel();
		if (label == null || label.length() == 0) {
			return _pageRef.getFilename();
		}
		return label;
	}


	/**
	 * is this the pageref with the passed uid
	 */
	public boolean contains(final String ref) {
		// A null ref gives false, because equals(null) is false.
		return _pageRef.getUid().equals(ref);
	}

	
	public void print(final AbstractGenerationContext genContext) throws IOException {
		final Evaluator evaluator = genContext.getEvaluator();
		// Matched by popContext in finally.
		evaluator.pushContext(AbstractGenerationContext.CONTEXT_PAGEREF, _pageRef);
		try {
			// register node variable
			evaluator.setVariableValue(NODE_VARIABLE, this);

			// get multipage stuff
			final MultiPageParams mpParams = _pageRef.getMultiPageParams(genContext.getLanguage(), genContext.getTemplateSet());
			genContext.setMultiPageParams(mpParams);
			// One pass per page of a multi-page page reference. With a count of 0, nothing is
			// printed, not even PREFIX and SUFFIX.
			final int pageCount = genContext.getPageCount();

			// get page and set into generation context
			final Page page = _pageRef.getPage();
			for (int pageIdx = 0; pageIdx < pageCount; pageIdx++) {
				// push singlepage params
				genContext.setPageParams(mpParams.getPageParams(pageIdx));

				// render PREFIX (but with actual page params!)
				renderPrefix(evaluator);

				// set redered page and add to generation context
				genContext.setPage(page);
				genContext.addDataToContext(page);

				// get template and render template document
				final String docGroupSuffix = getDocumentGroup().getTemplateExtension();
				Template template = page.getTemplate();
				// With an extension, the template uid plus the extension is looked up, e.g. "std"
				// plus "_pdf" gives "std_pdf". If none exists, the page's own template is used.
				if (docGroupSuffix != null && docGroupSuffix.length() > 0) {
					final TemplateStoreRoot templateStoreRoot = (TemplateStoreRoot) genContext.getUserService().getStore(Store.Type.TEMPLATESTORE, false);
					template = templateStoreRoot.getPageTemplates().getTemplate(template.getUid() + docGroupSuffix);
					if (template == null) {
						template = page.getTemplate();
					}
				}
				evaluator.print(template.getTemplateDocument(genContext.getTemplateSet()));

				// render SUFFIX (see above...)
				renderSuffix(evaluator);
			}

		} finally {
			// set page into null
			genContext.setPage(null);

			// finally pop context
			evaluator.popContext();
		}
	}

}
