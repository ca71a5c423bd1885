/*
 * Keeps a store element's snippet definition, caching it as an external attribute on the owner and
 * persisting it as XML in the repository. get loads lazily: it returns the cached object, or else
 * reads the XML of the owner's revision, parses it (or starts empty), and caches it. set and touch
 * mark the attribute sticky, and save writes to the repository only while it is sticky. exportTo
 * and importFrom move the same XML through a zip entry named directory plus "/snippet.xml".
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractAttributesMaintainer;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

class SnippetDefinitionMaintainer extends AbstractAttributesMaintainer {

	private static final String EXTERNAL_ATTRIBUTE_SNIPPET_OBJECT = "snippetObject";
	private static final String EXPORT_FILE_XML = "/snippet.xml";

	private final Type _xmlType;

	public SnippetDefinitionMaintainer(final DefaultStoreElement owner, final Type xmlType) {
		super(owner);
		_xmlType = xmlType;
	}

	/**
	 * Returns "" when the owner has no revision, which get turns into a new empty SnippetImpl;
	 * read failures are wrapped in DataAccessException.
	 */
	private String loadDefinition() {
		String xml = "";
		RepositoryManager repositoryManager = getRepositoryManager();
		Revision revision = getOwner().getRevision();

		if (revision != null) {
			try {
				xml = repositoryManager.getNearestContentString(getProjectId(), revision.getId(), this._xmlType, getOwner().getLongID());
			} catch (IOException e) {
				throw new DataAccessException(e);
			}
		}
		return xml;
	}

	public SnippetImpl get() {
		return get(false);
	}

	public void touch() {
		get(true);
	}

	/**
	 * When sticky is true, the cached snippet is marked for writing by the next save.
	 */
	private SnippetImpl get(boolean sticky) {
		SnippetImpl snippet = (SnippetImpl) getExternalAttribute(EXTERNAL_ATTRIBUTE_SNIPPET_OBJECT, false);

		if (snippet == null) {
			String definition = loadDefinition();

			if (StringUtil.isEmpty(definition)) {
				snippet = new SnippetImpl();
			} else {
				snippet = SnippetImpl.from(definition);
			}

			// The owner's snippet provider is reset whenever a new snippet object is cached.
			getOwner().resetSnippetProvider();
			putExternalAttribute(EXTERNAL_ATTRIBUTE_SNIPPET_OBJECT, snippet, sticky);
		}
		else if (sticky) {
			putExternalAttribute(EXTERNAL_ATTRIBUTE_SNIPPET_OBJECT, snippet, true);
		}

		// Returns SnippetImpl.copy of the cached object rather than the cached instance itself.
		return SnippetImpl.copy(snippet);
	}

	public void set(Snippet snippet) {
		// CAN_CHANGE is checked before the cache is touched, so a denied call leaves the cached
		// snippet as it was.
		getOwner().checkAccess(Permission.CAN_CHANGE);
		getOwner().resetSnippetProvider();
		putExternalAttribute(EXTERNAL_ATTRIBUTE_SNIPPET_OBJECT, SnippetImpl.copy(snippet), true);
	}

	public void save(Revision revision) throws IOException {
		// A snippet only loaded through get stays non-sticky and is skipped here.
		if (isExternalAttributeSticky(EXTERNAL_ATTRIBUTE_SNIPPET_OBJECT)) {
			try {
				getOwner().setRevision(revision);
				SnippetImpl snippet = (SnippetImpl) getExternalAttribute(EXTERNAL_ATTRIBUTE_SNIPPET_OBJECT, true);
				File file = getRepositoryManager().getCreateFile(getProjectId(), revision.getId(), this._xmlType, getOwner().getLongID());
				// A null snippet is stored as "", which loadDefinition later reads back as an
				// empty snippet.
				getRepositoryManager().setContent(getProjectId(), file, snippet == null ? "" : snippet.toXml());
			} catch (IOException e) {
				// IOExceptions pass through unchanged; any other failure is wrapped in
				// AccessIOException with its message.
				throw e;
			} catch (Exception e) {
				throw new AccessIOException("Unable to save template rules: " + e.getMessage(), e);
			}
		}
	}

	public void exportTo(ZipOutputStream zipOut, String directory) throws IOException {
		SnippetImpl snippet = get();

		ZipEntry childEntry = new ZipEntry(directory + EXPORT_FILE_XML);
		zipOut.putNextEntry(childEntry);
		// Written as UTF-8 to match the charset importFrom reads with.
		zipOut.write(snippet.toXml().getBytes("UTF-8"));
		zipOut.closeEntry();
		zipOut.flush();
	}

	public void importFrom(ZipFile zipFile, String directory) throws IOException {
		ZipEntry childEntry = zipFile.getEntry(directory + EXPORT_FILE_XML);
		// With no entry the current definition is kept; otherwise the import goes through set, so
		// it needs CAN_CHANGE and marks the snippet for the next save.
		if (childEntry != null) {
			InputStream in = zipFile.getInputStream(childEntry);
			String xml = StringUtil.readString(in, "UTF-8");
			set(SnippetImpl.from(xml));
		}
	}
}
