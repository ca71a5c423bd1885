package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.mediastore.PictureResolutionImpl;
import de.galbevo.firstspirit.store.access.nexport.CRLFFileHandle;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Importer for Media and Picture objects.
 */
public class MediaImporter extends AbstractImporter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void targetImport(ImportContext context, ImportElement element) throws IOException {
		// Targets that are not Media are left untouched.
		final IDProvider target = element.getTargetElement();

		if (target instanceof Media) {
			final Media media = (Media) target;
			// type 1: picture
			if (media.getType() == Media.PICTURE) {
				if (media.isLanguageDependent()) {
					for (final Language language : context.getProject().getLanguages()) {
						// Each project language gets its own picture. A language with no picture
						// yields null, which importPictures skips.
						importPictures(context, element, media.getFilename(), media.getPicture(language));
					}
				}
				else {
					// A null language leaves the language part out of the file name prefix.
					importPictures(context, element, media.getFilename(), media.getPicture(null));
				}
			}
			// type 0: file
			else if (media.getType() == Media.FILE) {
				if (media.isLanguageDependent()) {
					for (final Language language : context.getProject().getLanguages()) {
						importFile(context, element, media.getFilename(), media.getFile(language));
					}
				}
				else {
					importFile(context, element, media.getFilename(), media.getFile(null));
				}
			}
		}
	}

	/**
	 * Sets pictures from the import to a <code>Picture</code>
	 *
	 * @param context  current import context
	 * @param element  current import element
	 * @param fileName name of this media
	 * @param picture  picture object to insert to
	 * @throws IOException in case of IO Error
	 */
	private void importPictures(final ImportContext context, final ImportElement element, final String fileName, final Picture picture)
			throws IOException {
		if (picture != null) {
			final Language language = picture.getLanguage();
			for (final Resolution resolution : context.getProject().getResolutions()) {
				// For example, media "logo", resolution uid "thumb" and language "EN" give the
				// prefix "Picture_logo_thumb_EN.".
				final Pair<InputStream, FileHandle> importFile = getMediaStream(context, element, getFileNamePrefix("Picture", fileName, resolution, language));

				// The revision is cleared for every project resolution, even one the import has no
				// file for. Such a resolution ends up without picture data.
				final PictureResolutionImpl picRes = (PictureResolutionImpl) picture.getPictureResolution(resolution);
				// delete the old values
				picRes.setPictureRevision(null);
				// import the new/updated version
				if (importFile != null) {
					picture.setPicture(resolution, importFile.getValue().getSize(), importFile.getKey(), getExtension(importFile.getValue().getName()));
				}
			}
			// An existing preview is kept when the import holds none; importFile clears it
			// instead.
			final Pair<byte[], FileHandle> preview = getMediaBytes(context, element, getFileNamePrefix("Preview", fileName, null, language));
			if (preview != null) {
				picture.setPreviewImage(preview.getKey());
			}
		}
	}

	/**
	 * Sets files from the import to a <code>File</code> object
	 *
	 * @param context  current import context
	 * @param element  current import element
	 * @param fileName name of this media
	 * @param file     file object to insert to
	 * @throws IOException in case of IO Error
	 */
	private void importFile(final ImportContext context, final ImportElement element, final String fileName, final File file) throws IOException {
		if (file != null) {
			final Language language = file.getLanguage();

			final Pair<InputStream, FileHandle> importFile = getMediaStream(context, element, getFileNamePrefix("File", fileName, null, language));

			if (importFile != null) {
				FileHandle handle = importFile.getValue();
				// Size and extension come from the handle inside a CRLFFileHandle, not from the
				// wrapper. The stream still comes from importFile.getKey().
				if (handle instanceof CRLFFileHandle) {
					handle = ((CRLFFileHandle) handle).getOriginalFileHandle();
				}
				file.setFile(handle.getSize(), importFile.getKey(), getExtension(handle.getName()));
			}
			final Pair<byte[], FileHandle> preview = getMediaBytes(context, element, getFileNamePrefix("Preview", fileName, null, language));
			if (preview != null) {
				file.setPreviewImage(preview.getKey());
			}
			else {
				// No preview in the import removes any existing one.
				file.setPreviewImage(null);
			}
		}
	}

	/**
	 * Gets a prefix to a media file
	 *
	 * @param prefix     prefix
	 * @param fileName   name of the media
	 * @param resolution resolution of the media
	 * @param language   language of the media
	 * @return file prefix
	 */
	private static String getFileNamePrefix(final String prefix, final String fileName, final Resolution resolution, final Language language) {
		// The trailing '.' ends the prefix. "Picture_logo." matches "Picture_logo.png" but not
		// "Picture_logo_thumb.png" or "Picture_logo2.png". An empty name, a null resolution and a
		// null language are each left out.
		final StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		if (!StringUtil.isEmpty(fileName)) {
			sb.append('_').append(fileName);
		}
		if (resolution != null) {
			sb.append('_').append(resolution.getUid());
		}
		if (language != null) {
			sb.append('_').append(language.getAbbreviation());
		}
		sb.append('.');
		return sb.toString();
	}

	/**
	 * Gets a byte array to a media
	 *
	 * @param context context
	 * @param element current import element
	 * @param prefix  prefix of the media
	 * @return pair of media byte array and its file handle
	 * @throws IOException in case of IO error
	 */
	private static Pair<byte[], FileHandle> getMediaBytes(final ImportContext context, final ImportElement element, final String prefix) throws IOException {
		// The first file in element.getFiles() order that starts with the prefix wins. Null means
		// no file matched.
		for (final FileHandle fileHandle : element.getFiles()) {
			if (fileHandle.getName().startsWith(prefix)) {
				return Pair.create(ExportUtil.getByteArrayFileContent(context, element, false, fileHandle.getName(), false), fileHandle);
			}
		}
		return null;
	}

	/**
	 * Gets an inputstream of a media
	 *
	 * @param context context
	 * @param element current import element
	 * @param prefix  media prefix
	 * @return pair of media stream and its file handle
	 * @throws IOException in case of IO error
	 */
	private static Pair<InputStream, FileHandle> getMediaStream(final ImportContext context, final ImportElement element, final String prefix) throws IOException {
		for (final FileHandle fileHandle : element.getFiles()) {
			if (fileHandle.getName().startsWith(prefix)) {
				return Pair.create(ExportUtil.getStreamFileContent(context, element, false, fileHandle.getName(), false), fileHandle);
			}
		}
		return null;
	}

	/**
	 * Gets an extension of a file
	 *
	 * @param fileName name of the file
	 * @return extension
	 */
	private static String getExtension(final String fileName) {
		// Only the part after the last dot is returned, so "a.b.png" gives "png". A name with no
		// dot gives "".
		final int dotIndex = fileName.lastIndexOf('.');
		return (dotIndex != -1) ? fileName.substring(dotIndex + 1) : "";
	}
}
