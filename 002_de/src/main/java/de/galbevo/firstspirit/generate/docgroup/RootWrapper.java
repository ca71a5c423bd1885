/*
 * Turns a document group into the root of a wrapper tree and prints it as one document. The root
 * has no parent and sits at depth 0, and its children come from the group's links rather than from
 * a folder. print opens a document-group context and stores the root as both group and node
 * variable. It then prints the optional prefix template, each child recursively and the optional
 * suffix template, and closes the context even on error.
 */
package de.galbevo.firstspirit.generate.docgroup;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.DocLink;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Wrapper class for root (DocumentGroup) stuff
 */
public class RootWrapper extends FolderWrapper {

	private final DocumentGroup _documentGroup;


	public RootWrapper(final DocumentGroup node) {
		// With no parent to copy from, the page-first flag stays false.
		super(null, null, 0, 0, 0);
		_documentGroup = node;
	}


	/**
	 * The root has no parent to ask, so the lookup that each descendant makes up its parent chain
	 * ends here.
	 */
	public DocumentGroup getDocumentGroup() {
		return _documentGroup;
	}

	public boolean isRoot() {
		return true;
	}

	/**
	 * Left empty so a first-level child's chapter is just its index plus one, for example "2"
	 * rather than "x.2".
	 */
	public void getChapter(final StringBuffer buffer) {
	}

	public void getSection(final StringBuffer buffer) {
	}

	public String getComment(final Language language) {
		return "";
	}

	public String getLabel(final Language language) {
		return getDocumentGroup().getDisplayName(language);
	}

	public void print(final AbstractGenerationContext genContext) throws IOException {
		final Evaluator evaluator = genContext.getEvaluator();
		evaluator.pushContext(AbstractGenerationContext.CONTEXT_DOCUMENT_GROUP, _documentGroup);
		try {
			evaluator.getContext().setVariableValue(DOCGROUP_VARIABLE, this);
			evaluator.getContext().setVariableValue(NODE_VARIABLE, this);
			// print prefix
			if (_documentGroup.getPrefixTemplate() != null) {
				final Template template = _documentGroup.getPrefixTemplate();
				final TemplateDocument templateDocument = template.getTemplateDocument(genContext.getTemplateSet());
				templateDocument.setInfo("Template '" + template.getName() + "' (id=" + template.getId() + ')');
				templateDocument.setSourceObject(template);
				evaluator.print(templateDocument);
			}

			// render tree
			genContext.setVariableValue("DEPTH", getDepth());
			for (final ElementWrapper wrapper : getChilds()) {
				wrapper.print(genContext);
			}

			// print suffix
			if (_documentGroup.getSuffixTemplate() != null) {
				final Template template = _documentGroup.getSuffixTemplate();
				final TemplateDocument templateDocument = template.getTemplateDocument(genContext.getTemplateSet());
				templateDocument.setInfo("Template '" + template.getName() + "' (id=" + template.getId() + ')');
				templateDocument.setSourceObject(template);
				evaluator.print(templateDocument);
			}

		} finally {
			evaluator.popContext();
		}
	}

	/**
	 * Children keep link order and the page-first flag is ignored. A link whose target is neither
	 * a page reference nor a folder is skipped. Links to page, folder, folder give indexes 0, 1, 2
	 * and folder indexes 0, 1.
	 */
	protected ArrayList<ElementWrapper> constructChildList() {
		final Store store = _documentGroup.getStore();
		final ArrayList<ElementWrapper> childList = new ArrayList<>();

		int folderIndex = 0;
		for (final DocLink docLink : _documentGroup.getChildren(DocLink.class)) {
			final StoreElement node = docLink.getTarget(store);
			if (node instanceof PageRef) {
				childList.add(new PageRefWrapper(this, (PageRef) node, 1, childList.size()));
			} else if (node instanceof PageRefFolder) {
				childList.add(new FolderWrapper(this, (PageRefFolder) node, 1, childList.size(), folderIndex++));
			}
		}

		return childList;
	}

}
