/*
 * Creates and persists new global-store elements: folders, pages and sections. Each is described
 * by an attribute map and a tag name and is built through the inherited createAndCommit. Folders
 * and sections take a single createAndCommit call, and a section then gets its default data. A
 * page takes a longer path: it is created through the eight-argument overload and given default
 * data and GCA_BODY children, then commitRevision runs on the parent, the page is refreshed and
 * afterInsert is called. The tags used here are the ones GlobalStoreHandler maps to GCAFolderImpl,
 * GCAPageImpl and GCASectionImpl, which the results are cast to.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.store.access.pagestore.PageStoreElementFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating new elements of type 'globalstore'.
 */
class GCAElementFactory extends PageStoreElementFactory {

	static GCAFolderImpl createGCAFolder(final GCAFolderImpl parent,
	                                     final String uidSuggestion,
	                                     final boolean unifyUid,
	                                     final Map<Language, String> lang2DisplayName)
			throws LockException, ElementDeletedException {
		final Map<String, String> attributes = new HashMap<>();
		// The folder's uid suggestion is stored under the name attribute, which
		// GCAFolderImpl.getName reads back.
		attributes.put("name", uidSuggestion);

		return (GCAFolderImpl) createAndCommit(attributes, parent, "GLOBALCONTENTNODE", -1, lang2DisplayName, unifyUid);
	}

	static GCAPageImpl createGCAPage(final GCAFolderImpl parent,
	                                 final String name,
	                                 final PageTemplate template,
	                                 final boolean unifyUid,
	                                 final Map<Language, String> lang2DisplayName)
			throws IOException, LockException, ElementDeletedException {
		final Map<String, String> attributes = new HashMap<>();
		attributes.put("name", name);
		// The page refers to its template by numeric id, stored as a decimal string; for example,
		// template id 42 becomes pagetemplate=42.
		attributes.put("pagetemplate", Long.toString(template.getTemplateId()));

		// The order of the following steps matters. Default data and bodies are created against
		// the page's revision before commitRevision, so the commit contains them. forceRefresh
		// runs only after that commit.
		final GCAPageImpl result = (GCAPageImpl) createAndCommit(null, attributes, parent, "GCA_PAGE", -1, lang2DisplayName, unifyUid, false);

		// Store default data
		createDefaultData(result);

		// Create child nodes (GCA_BODY)
		createDefaultBodies(result.getRevision(), result);

		// Now ready for commit.
		commitRevision(result, parent);

		// Force refresh
		result.forceRefresh();

		// afterInsert comes last, so it sees a page that is already committed and refreshed, with
		// its default data and bodies.
		afterInsert(result);

		return result;
	}

	static GCASectionImpl createGCASection(final GCABodyImpl parent, final String name, final SectionTemplate template, final Map<Language, String> lang2DisplayName, final long nextSiblingId)
			throws LockException, ElementDeletedException {
		final Map<String, String> attributes = new HashMap<>();
		attributes.put("name", name);
		attributes.put("sectiontemplate", Long.toString(template.getTemplateId()));

		// A section is placed in the body according to nextSiblingId and always passes false for
		// uid unification. Its default data is written only after createAndCommit returns.
		final GCASectionImpl section = (GCASectionImpl) createAndCommit(attributes, parent, "GCA_SECTION", nextSiblingId, lang2DisplayName, false);

		createDefaultData(section); // Store default data

		return section;
	}

}
