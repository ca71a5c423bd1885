package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Permission;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Extracts the {@link MediaContentImpl} child of a media for a language.
 */
class MediaContentExtractor {

	private final MediaImpl.MediaType _mediaType;
	private static final Class<?> LOGGER = MediaContentExtractor.class;

	/**
	 * Create an instance for the given media content type.
	 * @param mediaContentType for retrieving the right {@link MediaContentImpl} elements
	 */
	MediaContentExtractor(final MediaImpl.MediaType mediaContentType) {
		_mediaType = mediaContentType;
	}

	/**
	 * Content extraction for given parent and language
	 * @param parent the parent containing the desired child
	 * @param language the language for which we are looking for
	 * @return the matching child, if any
	 * @throws de.galbevo.firstspirit.store.access.mediastore.MediaImpl.InvalidLanguageException if the media is language dependent and language is <code>null</code>
	 */
	Optional<MediaContentImpl> execute(MediaImpl parent, Language language) {
		// A language-dependent media needs a language to pick a child; a language-independent one
		// ignores the given language.
		if (parent.isLanguageDependent() && language == null) {
			throw MediaImpl.InvalidLanguageException.from(null);
		}

		final List<MediaContentImpl> children = parent.<MediaContentImpl>getChildren(MediaContentImpl.class).toList();

		if (parent.isLanguageDependent()) {
			return executeForLanguageDependantMedia(language, parent, children);
		} else {
			return executeForLanguageIndependantMedia(language, parent, children);
		}
	}

	private Optional<MediaContentImpl> executeForLanguageDependantMedia(final Language language, final MediaImpl parent, final List<MediaContentImpl> children) {
		if (children.isEmpty()) {
			// all children are dropped - therefore no language dependant child can be derived
			// a new child containing correct language is returned without storing it
			final List<MediaContentImpl> allChildren = createChildrenForAllProjectLanguages(parent);
			// The created children are not stored, so a language outside the project yields an
			// empty result instead of an exception.
			return allChildren.stream()
				.filter(child -> Objects.equals(child.getLanguage(), language))
				.findFirst();
		} else {
			// Supplier, lazily executed in orElseGet token, in case child is missing for language, a new one is created and returned
			final Supplier<MediaContentImpl> missingChildNodeCreator = () -> {
				// A missing child is only created for project languages; any other language throws
				// InvalidLanguageException.
				if (parent.getProject().getLanguages().contains(language)) {
					return createMediaContent(parent, language);
				} else {
					throw (MediaImpl.InvalidLanguageException.from(language));
				}
			};

			return Optional.of(children.stream()
				.filter(child -> Objects.equals(child.getLanguage(), language))
				.findFirst()
				.orElseGet(missingChildNodeCreator));
		}
	}

	private Optional<MediaContentImpl> executeForLanguageIndependantMedia(final Language language, final MediaImpl parent, final List<MediaContentImpl> children) {
		if (children.isEmpty()) {
			// The newly created content is returned whether or not it is stored.
			return Optional.of(createMediaContent(parent, null));
		} else {
			removeAllChildrenExceptFirst(parent, children);
			return Optional.ofNullable(children.get(0));
		}
	}

	private void removeAllChildrenExceptFirst(MediaImpl parent, List<MediaContentImpl> children) {
		if (children.size() > 1) {
			Logging.logDebug("Invalid state detected, language independent media has " + children.size() + " children. Removing all children except the first.", LOGGER);
		}

		// first child is valid, let's delete all others
		parent.requestPrivilegedAccess(Permission.CAN_EVERYTHING);
		try { // remove double children
			// Index 0 is kept; duplicates are removed one by one, and children itself is not
			// changed, so get(0) stays valid.
			for (int i = 1; i < children.size(); i++) {
				parent.removeChild(children.get(i), false);
			}
		} finally {
			parent.returnPrivilegedAccess(Permission.CAN_EVERYTHING);
		}
	}

	private List<MediaContentImpl> createChildrenForAllProjectLanguages(final MediaImpl parent) {
		return parent.getProject().getLanguages().stream()
				.map(lang -> createMediaContent(parent, lang))
				.collect(Collectors.toList());
	}

	private MediaContentImpl createMediaContent(final MediaImpl parent, final Language language) {
		// Only FILE and PICTURE have content elements; any other type is an error.
		if (this._mediaType == MediaImpl.MediaType.FILE) {
			return MediaStoreElementFactory.createFile(parent, "", language);
		} else if (this._mediaType == MediaImpl.MediaType.PICTURE) {
			return MediaStoreElementFactory.createPicture(parent, "", language);
		} else {
			throw new IllegalStateException("invalid media type, type is '" + this._mediaType + "'");
		}
	}

}
