/*
 * Represents a media element, stored under the tag MEDIUM, that holds either file content or
 * picture content as child content elements. When the languagedependent attribute is "1" there is
 * one child per project language; otherwise there is a single child with no language. Plain
 * settings such as filename, type, parse flag and language dependency are read and written through
 * the inherited attribute map. Content lookup goes through a MediaContentExtractor when TS_202887
 * is enabled, or otherwise through a legacy path that creates missing children on demand via
 * MediaStoreElementFactory. Zip export and import both name their entries from this child layout,
 * using language abbreviations and resolution uids. Switching between dependent and independent
 * form copies the content into new children before the old ones are removed.
 */
package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.MediaSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Combines the store element behaviour with zip export and import hooks and snippet support for a
 * single medium.
 */
public class MediaImpl extends DefaultStoreElement implements Media, ZipExportHook, SnippetSupport {
	private static final Class<?> LOGGER = MediaImpl.class;

	// XML Attributes
	static final String ATTRIBUTE_FILENAME            = "filename";            // String
	/**
	 * isLanguageDependent treats only "1" as dependent, so an absent attribute reads as
	 * independent.
	 */
	static final String ATTRIBUTE_LANGUAGEDEPENDENT   = "languagedependent";   // String = "0" / "1"
	static final String ATTRIBUTE_TYPE                = "type";                // String = "file" / "pic"
	/**
	 * Only "1" counts as set; setParseFile(false) writes null instead of "0".
	 */
	static final String ATTRIBUTE_PARSE               = "substitute";          // String = "1" or unset

	/**
	 * This is assigned only when TS_202887 is enabled at construction. getMediaContent reads it
	 * only under that same flag.
	 */
	private MediaContentExtractor _mediaContent;
	// -1 = unknown, 0 = file, 1 = picture
	private int _type;

	/**
	 * Mirrors _type for the extractor. It is left null when the type attribute is missing.
	 */
	enum MediaType {
		FILE, PICTURE
	}

	/**
	 * Maps the type attribute to both the int code and the MediaType. A missing attribute leaves
	 * the type unknown (-1). Any value other than "file" or "pic" throws; for example, "image"
	 * gives the message "type=image".
	 */
	MediaImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
		super(store, (DefaultStoreElement) parent, attributes);
		final String type = attributes.get(ATTRIBUTE_TYPE);
		MediaType t;
		if (type == null) {
			_type = -1;
			t = null;
		} else if ("file".equals(type)) {
			_type = Media.FILE;
			t = MediaType.FILE;
		} else if ("pic".equals(type)) {
			_type = Media.PICTURE;
			t = MediaType.PICTURE;
		} else {
			throw new IllegalArgumentException("type=" + type);
		}

		if(TsFeatures.TS_202887.isEnabled()) {
			_mediaContent = new MediaContentExtractor(t);
		}
	}

	@Override
	public String getTagName() {
		return "MEDIUM";
	}

	/*####################################################################################################################

	   COMMON METHODS

	####################################################################################################################*/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return getUid();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUidAttribute() {
		return "uniquedescription";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDProvider.UidType getUidType() {
		return UID_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasUid() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDisplayNameAttribute() {
		return "uniquedescription";
	}

	/*####################################################################################################################

	   INTERFACE MEDIA

	####################################################################################################################*/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLanguageDependent() {
		// Any value other than "1", including null, returns false.
		return "1".equals(getAttribute(ATTRIBUTE_LANGUAGEDEPENDENT));
	}

	/**
	 * Flips the flag after checking CAN_CHANGE, so callers must test the current state first. Two
	 * calls restore the original value.
	 */
	private void switchLanguageDependency() {
		checkAccess(Permission.CAN_CHANGE);

		setAttribute(ATTRIBUTE_LANGUAGEDEPENDENT, isLanguageDependent() ? "0" : "1");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFilename() {
		return getAttribute(ATTRIBUTE_FILENAME);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFilename(final String value) {
		// The value is reduced by FilenameCleaner.makeBasename, so getFilename may return
		// something different from the argument.
		setAttribute(MediaImpl.ATTRIBUTE_FILENAME, FilenameCleaner.makeBasename(value));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getParseFile() {
		return "1".equals(getAttribute(ATTRIBUTE_PARSE));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setParseFile(final boolean value) {
		setAttribute(ATTRIBUTE_PARSE, value ? "1" : null);
	}

	@Override
	public int getType() {
		// An unknown type is resolved from the first child that is a File or a Picture, and the
		// result is cached in _type. If there is no such child, the type stays -1 and the scan
		// runs again on the next call.
		if (_type == -1) {
			for (final AbstractStoreElement child : getChildren(AbstractStoreElement.class)) {
				if (child instanceof File) {
					_type = Media.FILE;
					break;
				} else if (child instanceof Picture) {
					_type = Media.PICTURE;
					break;
				}
			}
		}
		return _type;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MediaContentImpl getMediaContent(Language language) {
		if(TsFeatures.TS_202887.isEnabled()) {
			// An empty result from the extractor is turned into null.
			return _mediaContent.execute(this, language).orElse(null);
		}
		return _getMediaContentLegacy(language);
	}

	/**
	 * Builds the content lazily. With no children it creates content for every project language
	 * (dependent) or a single unlanguaged child (independent) and returns the one asked for. With
	 * children present it matches by language, or trims an independent medium down to its first
	 * child.
	 */
	private MediaContentImpl _getMediaContentLegacy(Language language) {
		MediaContentImpl result = null;

		final List<MediaContentImpl> childs = getChildren(MediaContentImpl.class).toList();

		if (childs.isEmpty()) {
			// no child, create one
			if (isLanguageDependent()) {
				// Every project language gets a child, even though only the requested one is
				// returned. If language is not a project language, result stays null.
				for (final Language lang : getProject().getLanguages()) {
					MediaContentImpl current = null;
					if (_type == Media.FILE) {
						current = MediaStoreElementFactory.createFile(this, "", lang);
					} else if (_type == Media.PICTURE) {
						current = MediaStoreElementFactory.createPicture(this, "", lang);
					}
					if (lang.equals(language)) {
						result = current;
					}
				}

				return result;
			}

			if (_type == Media.FILE) {
				return MediaStoreElementFactory.createFile(this, "", null);
			}
			if (_type == Media.PICTURE) {
				return MediaStoreElementFactory.createPicture(this, "", null);
			}
		}

		if (isLanguageDependent()) {
			// The File and Picture branches match identically. The first child whose language
			// equals the argument wins.
			for (final MediaContentImpl child : childs) {
				if (child instanceof File) {
					if (language.equals(child.getLanguage())) {
						result = child;
						break;
					}
				} else if (child instanceof Picture) {
					if (language.equals(child.getLanguage())) {
						result = child;
						break;
					}
				}
			}

			// A missing child is created only for a project language. Any other language falls
			// through to InvalidLanguageException.
			if (result == null && getProject().getLanguages().contains(language)) {
				if (getType() == Media.FILE) {
					return MediaStoreElementFactory.createFile(this, "", language);
				}
				if (getType() == Media.PICTURE) {
					return MediaStoreElementFactory.createPicture(this, "", language);
				}
			}
		} else {
			// An independent medium keeps only its first child, and children from index 1 on are
			// removed. Privileged access is returned in finally even if a removal throws.
			if (childs.size() > 1) {
				requestPrivilegedAccess();
				try {
					for (int i=1;i<childs.size();i++) {
						removeChild(childs.get(i), false);
					}
				} finally {
					returnPrivilegedAccess();
				}
			}
			// The list is non-empty here, because the empty case returned earlier.
			result = childs.get(0);
		}

		if (result == null) {
			throw MediaImpl.InvalidLanguageException.from(language);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Picture getPicture(final Language language) {
		// A medium that is not a picture yields null rather than a failed cast.
		if (getType() == Media.PICTURE) {
			return (Picture) getMediaContent(language);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public File getFile(final Language language) {
		if (getType() == Media.FILE) {
			return (File) getMediaContent(language);
		}
		return null;
	}

	/*####################################################################################################################

	   INTERFACE ZIPEXPORTHOOK

	####################################################################################################################*/

	@Override
	public boolean isExportSupported() {
		return true;
	}

	@Override
	public void saveExternalAttributes(Revision revision) throws IOException {
		// Delegates to each PictureImpl child so that picture-specific attributes are saved for
		// the given revision.
		for (PictureImpl child : getChildren(PictureImpl.class, true)) {
			child.saveExternalAttributes(revision);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateSimpleChilds(final List<AbstractStoreElement> oldChilds,
	                                  final List<AbstractStoreElement> newChilds) {
		// Old content children are keyed by (type code, language attribute), with 1 for picture
		// and 0 for file. A new child with a matching key is merged into the old node, and the old
		// node keeps its place. Unmatched new children and non-content children pass through
		// unchanged. If old children share a key, the last one wins.
		final Map<Pair<Integer, String>, MediaContentImpl> oldContentChilds = new HashMap<>();
		for (final AbstractStoreElement oldChild : oldChilds) {
			final int type;
			final String lang;

			if (oldChild instanceof PictureImpl) {
				type = 1;
				lang = ((PictureImpl) oldChild).getLanguageAttribute();
			} else if (oldChild instanceof FileImpl) {
				type = 0;
				lang = ((FileImpl) oldChild).getLanguageAttribute();
			} else {
				continue;
			}
			oldContentChilds.put(Pair.create(type, lang), (MediaContentImpl)oldChild);
		}

		final List<AbstractStoreElement> updatedChilds = new ArrayList<>(newChilds.size());
		for (final AbstractStoreElement newChild : newChilds) {
			final int type;
			final String lang;

			if (newChild instanceof PictureImpl) {
				type = 1;
				lang = ((PictureImpl) newChild).getLanguageAttribute();
			} else if (newChild instanceof FileImpl) {
				type = 0;
				lang = ((FileImpl) newChild).getLanguageAttribute();
			} else {
				updatedChilds.add(newChild);
				continue;
			}

			final MediaContentImpl oldContentNode = oldContentChilds.get(Pair.create(type, lang));
			if (oldContentNode != null) {
				oldContentNode.updateNode((MediaContentImpl) newChild);
				updatedChilds.add(oldContentNode);
			} else {
				updatedChilds.add(newChild);
			}
		}

		super.updateSimpleChilds(oldChilds, updatedChilds);
	}

	/**
	 * Writes the files of this medium into the given zip output stream.
	 *
	 * @param entry   The current zip export entry
	 * @param zipOut  The zip output stream
	 */
	@Override
	public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) throws IOException {
		// Entry names follow the pattern datadir + "/file_" + language + "." + extension. For
		// example, language "de" with extension "pdf" gives ".../file_de.pdf". Independent files
		// become ".../file.pdf". Pictures become ".../picture_de_<resolution uid>.<ext>", and only
		// resolutions that have a picture revision are written.
		final String datadir = entry.getDataDirPrefix(this);

		if (getType() == Media.FILE) {
			if (isLanguageDependent()) {
				List<Language> langs = getProject().getLanguages();

				for (Language lang : langs) {
					File file = (File) (getMediaContent(lang));
					createZipEntry(datadir + "/file_" + lang.getAbbreviation() + '.' + file.getExtension(), file.getInputStream(), zipOut);
				}
			} else {
				File file = (File) (getMediaContent(null));
				createZipEntry(datadir + "/file." + file.getExtension(), file.getInputStream(), zipOut);
			}
		} else if (getType() == Media.PICTURE) {
			List<Resolution> resolutions = getProject().getResolutions();

			if (isLanguageDependent()) {
				List<Language> langs = getProject().getLanguages();

				for (Language lang : langs) {
					Picture picture = (Picture) (getMediaContent(lang));

					for (Resolution res : resolutions) {
						PictureResolution picRes = picture.getPictureResolution(res);
						if (picRes.getPictureRevision() != null) {
							createZipEntry(datadir + "/picture_" + lang.getAbbreviation() + '_' + res.getUid() + '.' + picRes.getExtension(),
									picture.getInputStream(res), zipOut);
						}
					}
				}
			} else {
				Picture picture = (Picture) (getMediaContent(null));

				for (Resolution res : resolutions) {
					PictureResolution picRes = picture.getPictureResolution(res);
					if (picRes.getPictureRevision() != null) {
						createZipEntry(datadir + "/picture_" + res.getUid() + '.' + picRes.getExtension(), picture.getInputStream(res), zipOut);
					}
				}
			}
		}

	}

	private void createZipEntry(String entryName, InputStream in, ZipOutputStream zipOut) throws IOException {
		// A null stream writes no entry. Otherwise the input is closed in finally, even when
		// writing fails.
		if (in != null) {
			try {
				ZipEntry zEntry = new ZipEntry(entryName);

				zipOut.putNextEntry(zEntry);

				IoUtil.copyStream(in, zipOut, false);

				// The entry is closed before the next putNextEntry call can start another entry.
				zipOut.closeEntry();
				zipOut.flush();
			} finally {
				in.close();
			}
		}
	}

	/**
	 * This method is called, when importing a medium from a zip file.
	 *
	 * @param entry     the current zip export entry
	 * @param zipFile   the zip file
	 */
	@Override
	public void importData(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
		// Reads the entry names that exportData writes, built from each child's language attribute
		// and current extension. Missing entries are skipped, and the existing content stays in
		// place.
		final String datadir = entry.getDataDirPrefix(this);

		if (getType() == Media.FILE) {
			if (isLanguageDependent()) {
				for (FileImpl file : getChildren(FileImpl.class, true)) {
					String langAttr = file.getLanguageAttribute();
					ZipEntry zEntry = zipFile.getEntry(datadir + "/file_" + langAttr + '.' + file.getExtension());

					if (zEntry != null) {
						// The entry is fully buffered before it is handed to setFile.
						FileBufferedOutputStream content = readStream(zipFile.getInputStream(zEntry));

						file.setFile(content);
					}
				}
			} else {
				FileImpl file = (FileImpl) (getMediaContent(null));
				ZipEntry zEntry = zipFile.getEntry(datadir + "/file." + file.getExtension());

				if (zEntry != null) {
					FileBufferedOutputStream content = readStream(zipFile.getInputStream(zEntry));

					file.setFile(content);
				}
			}
		} else if (getType() == Media.PICTURE) {
			List<Resolution> resolutions = getProject().getResolutions();

			if (isLanguageDependent()) {
				for (PictureImpl picture : getChildren(PictureImpl.class, true)) {
					String langAttr = picture.getLanguageAttribute();

					for (Resolution res : resolutions) {
						PictureResolution picRes = picture.getPictureResolution(res);
						// Resolutions with no PictureResolution or no extension are skipped,
						// because the entry name needs the extension.
						if (picRes != null && picRes.getExtension() != null) {
							ZipEntry zEntry = zipFile.getEntry(datadir + "/picture_" + langAttr + '_' + res.getUid() + '.' + picRes.getExtension());

							if (zEntry != null) {
								FileBufferedOutputStream content = readStream(zipFile.getInputStream(zEntry));

								picture.setPicture(res, content);
							}
						}
					}
				}
			} else {
				PictureImpl picture = (PictureImpl) (getMediaContent(null));

				for (Resolution res : resolutions) {
					PictureResolution picRes = picture.getPictureResolution(res);
					if (picRes != null && picRes.getExtension() != null) {
						ZipEntry zEntry = zipFile.getEntry(datadir + "/picture_" + res.getUid() + '.' + picRes.getExtension());

						if (zEntry != null) {
							FileBufferedOutputStream content = readStream(zipFile.getInputStream(zEntry));

							picture.setPicture(res, content);
						}
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterImport(ZipExportFileEntry exportFileEntry, ZipFile zip) throws IOException {

	}


	/*####################################################################################################################

	   MISC

	####################################################################################################################*/

	@Override
	protected void _addToPackageChangeUid(final de.galbevo.firstspirit.access.packagepool.Package pck, final Revision revision,
	                                      final AtomicLong lastRevisionTouch,
	                                      final long touchInterval, final Set<Long> revisionsToTouch,
	                                      final Map<Store.Type, Set<Long>> lockedNodes)
			throws LockException, ElementDeletedException {
		// because later the uid will change, find all incoming references
		// and lock them ahead
		final DefaultStoreElement.ReferenceMap references = findIncomingReferences();
		// The incoming references were locked before the uid change. On failure they are unlocked
		// before rethrowing; on success they are rewritten to the new uid.
		try {
			super._addToPackageChangeUid(pck, revision, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
		} catch (final ElementDeletedException | LockException e) {
			references.unlockNodes();
			throw e;
		}
		references.changeReferences();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getReferenceName() {
		// The reference name is the MEDIA prefix followed by the uid.
		return ReferenceType.MEDIA.prefix() + getUid();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void makeLanguageIndependent(final Language toKeep) {
		// Existing content children are collected before the copy is added, so that only the old
		// ones are removed afterwards. The content to keep is read while the medium is still
		// dependent. The flag is then switched, so the copy is created without a language. Any
		// exception is logged and not rethrown.
		if (!isLanguageDependent()) {
			return;
		}

		try {
			List<StoreElement> oldChildren = getChildren(new StoreElementFilter() {
				private static final long serialVersionUID = 0L;

				@Override
				public boolean accept(StoreElement element) {
					if (element instanceof File || element instanceof Picture) {
						return true;
					}
					return false;
				}
			}, false).toList();

			if (getType() == Media.PICTURE) {
				Picture picture = getPicture(toKeep);

				switchLanguageDependency();
				_createPicture(picture, null);
			} else if (getType() == Media.FILE) {
				File file = getFile(toKeep);

				switchLanguageDependency();
				_createFile(file, null);
			}

			for (StoreElement oldChild : oldChildren) {
				removeChild(oldChild);
			}
		}
		catch (Exception e) {
			Logging.logError("error making media language independent - " + e, e, LOGGER);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void makeLanguageDependent(final Language... languages) {
		if (isLanguageDependent()) {
			return;
		}

		// The flag is switched first, because createFile stores a language only when the parent is
		// already dependent. Requested languages receive a copy of the old content, other project
		// languages get empty content, and arguments that are not project languages are ignored.
		switchLanguageDependency();
		final List<Language> languageList = Arrays.asList(languages);

		try {
			if (getType() == Media.PICTURE) {
				// Taken before any new children are added, so this is the single old child that is
				// removed at the end.
				Picture oldPicture = getChildren(Picture.class).getFirst();

				for (Language language : getProject().getLanguages()) {
					if (languageList.contains(language)) {
						_createPicture(oldPicture, language);
					} else {
						MediaStoreElementFactory.createPicture(this, "", language);
					}
				}

				removeChild(oldPicture);
			} else if (getType() == Media.FILE) {
				File oldFile = getChildren(File.class).getFirst();

				for (Language language : getProject().getLanguages()) {
					if (languageList.contains(language)) {
						_createFile(oldFile, language);
					} else {
						MediaStoreElementFactory.createFile(this, "", language);
					}
				}

				removeChild(oldFile);
			}
		}
		catch (IOException e) {
			Logging.logError("error making media language dependent - " + e, e, LOGGER);
		}
	}

	/**
	 * Copies the stream, size, extension, encoding and description. If the old file has no stream,
	 * no new child is created. The stream is closed in finally.
	 */
	private void _createFile(final File oldFile, final Language language) throws IOException {
		InputStream in = oldFile.getInputStream();
		try {
			if (in != null) {
				FileImpl file = MediaStoreElementFactory.createFile(this, oldFile.getDescription(), language);
				file.setFile(oldFile.getSize(), in, oldFile.getExtension());
				file.setEncoding(oldFile.getEncoding());
			}
		}
		finally {
			IoUtil.saveClose(in);
		}
	}

	/**
	 * The new picture is created first, with empty resolutions from the factory. Only resolutions
	 * whose size is not -1 and whose metadata reports a positive size are copied in.
	 */
	private void _createPicture(final Picture oldPicture, final Language language) throws IOException {
		PictureImpl newPicture = MediaStoreElementFactory.createPicture(this, oldPicture.getDescription(), language);

		for (Resolution resolution : getProject().getResolutions()) {
			final long size = oldPicture.getPictureResolution(resolution).getSize();
			if (size != -1) {
				MediaMetaData metaData = oldPicture.getPictureMetaData(resolution);
				if (metaData != null && metaData.getSize() > 0) {
					InputStream in = oldPicture.getInputStream(resolution);
					if (in != null) {
						newPicture.setPicture(resolution, metaData.getSize(), in, metaData.getExtension());
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ReferenceEntry[] getOutgoingReferences(final boolean release, final Revision revision,
	                                                    final boolean forceReleaseFlag) {
		// References are collected only when the medium has metadata or the parse flag is set.
		// Otherwise the shared empty array is returned.
		if (!(hasMeta() || getParseFile())) {
			return AbstractEntry.EMPTY_REFERENCES;
		}

		return super.getOutgoingReferences(release, revision, forceReleaseFlag);
	}

	/**
	 * Copies the whole input into a FileBufferedOutputStream and closes it before returning it,
	 * ready to be passed to setFile.
	 */
	private static FileBufferedOutputStream readStream(InputStream in) throws IOException {
		FileBufferedOutputStream out = new FileBufferedOutputStream();

		out.write(in);
		out.close();

		return out;
	}


	@Override
	public String getStoredUrl(Language language, Resolution resolution) {
		// Uses the first URLProperties child of the global store. requireNonNull throws a
		// NullPointerException if that lookup yields null.
		URLProperties urlProperties = Objects.requireNonNull(getUserService().getStore(Store.Type.GLOBALSTORE, false, false).getChildren(URLProperties.class).getFirst());
		return urlProperties.getStoredUrl(this, language, resolution);
	}

	/**
	 * Extends IllegalArgumentException, so callers that catch that type also catch this one.
	 */
	public static class InvalidLanguageException extends IllegalArgumentException {

		private static final long serialVersionUID = 4507307831148366659L;

		private InvalidLanguageException(final String exceptionMessage) {
			super(exceptionMessage);
		}

		/**
		 * A null language gives a fixed message. Otherwise the abbreviation is appended, for
		 * example "invalid language en".
		 */
		static InvalidLanguageException from(final Language language) {
			final String exceptionMessage;
			if (language == null) {
				exceptionMessage = "invalid language, language is null";
			} else {
				exceptionMessage = "invalid language " + language.getAbbreviation();
			}
			return new InvalidLanguageException(exceptionMessage);
		}

	}

	@Override
	protected SnippetProvider createSnippetProvider(BaseContext context) {
		// Builds a new snippet provider for each call, bound to this medium and the given context.
		return new MediaSnippetProvider(this, context);
	}

}
