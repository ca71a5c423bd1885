/*
 * Builds mediastore elements. Folders and media are created and committed through the inherited
 * createAndCommit, given their tag name and an attribute map. File, picture and picture resolution
 * children are constructed directly and appended to their parent under privileged access, which is
 * returned in a finally block. A picture gets one resolution child per project resolution when it
 * is created, so callers can look up any resolution straight away.
 */
package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElementFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Internal class for creating instances of interfaces in 'mediastore'.
 * </p>
 * <p>
 * Internal use only! Subject to change or discontinuation.
 * </p>
 */
public class MediaStoreElementFactory extends StoreElementFactory {

	/**
	 * Only the name attribute is set. -1 and unifyIdentifier are passed through unchanged.
	 */
	static MediaFolderImpl createMediaFolder(final DefaultStoreElement parent, final String name,
	                                         final Map<Language, String> lang2DisplayName,
	                                         final boolean unifyIdentifier)
			throws LockException, ElementDeletedException {
		final Map<String, String> attributes = new HashMap<>();
		attributes.put("name", name);

		return (MediaFolderImpl) createAndCommit(attributes, parent, "MEDIANODE", -1, lang2DisplayName,
		                                         unifyIdentifier);
	}

	static MediaImpl createMedia(final DefaultStoreElement parent, final String name, final String filename,
	                             final int type, final boolean languageDependant,
	                             final Map<Language, String> lang2DisplayName,
	                             final boolean unifyNamesOnServer)
			throws LockException, ElementDeletedException {

		final Map<String, String> attributes = new HashMap<>();
		// The filename is cleaned with the same basename rule that MediaImpl.setFilename uses.
		attributes.put(MediaImpl.ATTRIBUTE_FILENAME, FilenameCleaner.makeBasename(filename));
		attributes.put("uniquedescription", name);
		// Any type other than Media.FILE is stored as "pic".
		attributes.put(MediaImpl.ATTRIBUTE_TYPE, type == Media.FILE ? "file" : "pic");
		// The attribute is written only when the medium is dependent, because its absence already
		// reads as independent.
		if (languageDependant) {
			attributes.put(MediaImpl.ATTRIBUTE_LANGUAGEDEPENDENT, "1");
		}

		return (MediaImpl) createAndCommit(attributes, parent, "MEDIUM", -1, lang2DisplayName, unifyNamesOnServer);
	}

	/*####################################################################################################################

	   INTERNAL MEDIUM CREATION

	####################################################################################################################*/

	static PictureImpl createPicture(final MediaImpl parent, final String description,
	                                 final Language language) {
		parent.requestPrivilegedAccess();
		try {
			final Store store = parent.getStore();
			Map<String, String> attributes = new HashMap<>();
			// Unlike createFile, the language is stored whenever one is given, whatever the
			// parent's language dependency.
			if (language != null) {
				attributes.put("language", language.getAbbreviation());
			}

			if (description != null) {
				attributes.put("description", description);
			}

			PictureImpl result = new PictureImpl(store, parent, attributes);

			final List<Resolution> resolutions = store.getProject().getResolutions();

			// Resolution children are added before the picture is appended to its parent.
			for (final Resolution resolution : resolutions) {
				createPictureResolution(result, resolution);
			}

			parent.appendChild(result);

			return result;
		} finally {
			parent.returnPrivilegedAccess();
		}
	}

	static FileImpl createFile(final MediaImpl parent, final String description, final Language language) {
		parent.requestPrivilegedAccess();
		try {
			Map<String, String> attributes = new HashMap<>();
			// The language is stored only when the parent is already dependent. This is why
			// makeLanguageDependent switches the flag before it creates files.
			if (parent.isLanguageDependent() && language != null) {
				attributes.put("language", language.getAbbreviation());
			}

			if (description != null) {
				attributes.put("description", description);
			}

			FileImpl result = new FileImpl(parent.getStore(), parent, attributes);

			parent.appendChild(result);

			return result;
		} finally {
			parent.returnPrivilegedAccess();
		}
	}

	static PictureResolutionImpl createPictureResolution(final PictureImpl parent,
	                                                     final Resolution resolution) {
		parent.requestPrivilegedAccess();
		try {
			// Each resolution child records only the uid of the resolution it belongs to.
			final PictureResolutionImpl pictureResolution = new PictureResolutionImpl(parent.getStore(), parent,
					Collections.singletonMap(
							"resolutionid", resolution.getUid()));

			parent.appendChild(pictureResolution);

			return pictureResolution;
		} finally {
			parent.returnPrivilegedAccess();
		}
	}

}//MediaStoreElementFactory
