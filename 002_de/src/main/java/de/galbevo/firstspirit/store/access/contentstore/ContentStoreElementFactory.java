package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElementFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds content store elements by passing an attribute map to the shared create-and-commit path.
 * This class is never instantiated.
 */
final class ContentStoreElementFactory extends StoreElementFactory {

	private ContentStoreElementFactory() {
	}

	/**
	 * Creates a new ContentFolderImpl.
	 *
	 * @param parent           the parent
	 * @param name             the name
	 * @param lang2DisplayName the display names per language
	 * @param unifyUidOnServer whether the server makes the uid unique
	 * @return the created folder.
	 */
	static ContentFolderImpl createContentFolder(final DefaultStoreElement parent, final String name, final Map<Language, String> lang2DisplayName,
	                                             final boolean unifyUidOnServer)
		throws LockException, ElementDeletedException {

		final HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("name", name);

		// A content folder is identified only by its name attribute.
		return (ContentFolderImpl) createAndCommit(attributes, parent, "CONTENTFOLDER", -1L, lang2DisplayName, unifyUidOnServer);
	}

	/**
	 * Create a new Content document.
	 *
	 * @param parent                      the parent
	 * @param template                    the TableTemplate of this Content
	 * @param name                        the name
	 * @param language2displayNameMapping the display names per language
	 * @param unifyUidOnServer            whether the server makes the uid unique
	 * @return the created Content.
	 */
	static Content2Impl createContent2(final DefaultStoreElement parent, final TableTemplate template, final String name,
	                                     final Map<Language, String> language2displayNameMapping, final boolean unifyUidOnServer)
		throws LockException, ElementDeletedException {

		final HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("name", name);
		// The table template is recorded by its numeric template id as a string, which ties the
		// content to that template.
		attributes.put("tabletemplate", String.valueOf(template.getTemplateId()));

		// The server resolves uid collisions for content when unifyUidOnServer is set.
		return (Content2Impl) createAndCommit(attributes, parent, "CONTENT2", -1L, language2displayNameMapping, unifyUidOnServer);
	}

}
