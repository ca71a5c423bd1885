/*
 * Turns each Media element into export file descriptions and claims those files back by their name
 * prefixes. A language-dependent medium is processed once per project language; any other medium
 * is processed once with a null language. A picture gives one StreamFileInfo per project
 * resolution that has a revision. A file gives one StreamFileInfo for its content. Either kind can
 * add a manually set preview image. Name, MIME type, size, CRC and last-modified time are fixed
 * when the info is created, while the content stream is only opened when export() is called.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.mediastore.PreviewImageProvider;
import de.galbevo.firstspirit.store.access.nexport.DelegatingElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>Exportiert alle Dateien eines Mediums. Das sind je nach Typ die Bilder in allen Auflösungen
 * des Projekts bzw. die Datei, jeweils pro Sprache bei sprachabhängigen Medien.</p>
 * <p>Zusätzlich wird ein manuell gesetztes Vorschaubild exportiert, sofern das Bild bzw. die Datei
 * ein {@link PreviewImageProvider} ist.</p>
 */
public class MediaExporter implements DelegatingElementExporter {

    /**
     * Medien vom Typ "Bild" werden mit diesem Prefix gespeichert.
     */
    public static final String PICTURE_NAME_PREFIX = "Picture";

    /**
     * Medien, die vom Typ "Datei" sind, werden mit diesem Prefix exportiert.
     */
    public static final String FILE_NAME_PREFIX = "File";

    /**
     * Manuell gesetzte Vorschaubilder werden mit diesem Prefix exportiert.
     */
    public static final String PREVIEW_NAME_PREFIX = "Preview";

    @Override
    public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {
        if (element instanceof Media) {
            final Media media = (Media) element;
            final List<ExportFileInfo> files = new ArrayList<>();
            // Each project language appends its own entries into the shared list. With two
            // languages, every picture resolution and preview appears twice, told apart by the
            // language suffix in the name.
            if (media.isLanguageDependent()) {
                List<Language> languages = context.getProject().getLanguages();
                for (Language language : languages) {
                    addMediaFiles(context, files, media, language);
                }
            } else {
                // A null language means the built names carry no language suffix.
                addMediaFiles(context, files, media, null);
            }
            return files;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean isExporterFrom(final ExportContext context, final IDProvider element, final FileInfo fileInfo) {
        if (element instanceof Media) {
            final String name = fileInfo.getName();
            // Every prefix must be followed by '.' or '_', which matches the names built below.
            // This keeps names such as "Pictures.xml" or "Filelist" from being claimed just
            // because they share the first letters.
            return name.startsWith(PICTURE_NAME_PREFIX + '.') ||
                name.startsWith(PICTURE_NAME_PREFIX + '_') ||
                name.startsWith(FILE_NAME_PREFIX + '.') ||
                name.startsWith(FILE_NAME_PREFIX + '_') ||
                name.startsWith(PREVIEW_NAME_PREFIX + '.') ||
                name.startsWith(PREVIEW_NAME_PREFIX + '_');
        }
        return false;
    }

    private void addMediaFiles(final ExportContext context, final List<ExportFileInfo> files, final Media media, final Language language) {
        // Media of any type other than PICTURE or FILE add no files at all.
        if (media.getType() == Media.PICTURE) { // Bild
            final Picture picture = media.getPicture(language);
            if (picture != null) {
                // Every project resolution is tried. A resolution whose picture revision is null
                // is skipped, so pictures missing some resolutions export only the ones present.
                final List<Resolution> resolutions = context.getProject().getResolutions();
                for (final Resolution resolution : resolutions) {
                    final Revision revision = picture.getPictureResolution(resolution).getPictureRevision();
                    if (revision != null) {
                        addPictureInfos(files, media, revision, resolution, language);
                    }
                }
                // The preview is added after all resolution files, and only when the picture
                // object also implements PreviewImageProvider.
                if (picture instanceof PreviewImageProvider) {
                    addPreviewImageFile(context, files, media, (PreviewImageProvider) picture, language);
                }
            }
        } else if (media.getType() == Media.FILE) { // Datei
            final File file = media.getFile(language);
            if (file != null) {
                final Revision revision = file.getFileRevision();
                // A file without a revision gets no content entry but can still contribute a
                // preview below.
                if (revision != null) {
                    addFileInfos(files, media, revision, language);
                }
                if (file instanceof PreviewImageProvider) {
                    addPreviewImageFile(context, files, media, (PreviewImageProvider) file, language);
                }
            }
        }
    }

    private void addPreviewImageFile(final ExportContext context, final List<ExportFileInfo> files, final Media media, final PreviewImageProvider pip, final Language language) {
        // Only manually set previews are exported, and a null byte array is skipped as well.
        if (pip.hasManualPreviewImage()) {
            try {
                final byte[] previewImage = pip.getPreviewImage();
                if (previewImage != null) {
                    // For example, media filename "logo" and language abbreviation "DE" give the
                    // prefix "Preview_logo_DE".
                    final String previewFilenamePrefix = getPreviewFilenamePrefix(media.getFilename(), language);
                    final FileInfo sourceFileInfo = PreviewImageExporter.getSourceFileInfo(context.getCurrentTreeNode(), previewFilenamePrefix);
                    final String fileName;
                    final String mimeType;
                    // When getSourceFileInfo returns a file info for the current tree node and
                    // this prefix, its name and MIME type are taken over as they are. Otherwise
                    // both are derived from the image bytes, for example "Preview_logo." plus the
                    // guessed extension.
                    if (sourceFileInfo != null) {
                        fileName = sourceFileInfo.getName();
                        mimeType = sourceFileInfo.getMimeType();
                    } else {
                        fileName = previewFilenamePrefix + '.' + ExportUtil.guessExtension(previewImage);
                        mimeType = ExportUtil.guessMimeType(previewImage);
                    }
                    final StaticExportFileInfo fileInfo = new StaticExportFileInfo(media, fileName, previewImage, mimeType);
                    files.add(fileInfo);
                }
            } catch (final IOException e) {
                // A failure reading the preview bytes surfaces as the unchecked IOError.
                throw new IOError(e);
            }
        }
    }

    private void addPictureInfos(final List<ExportFileInfo> files, final Media element, final Revision revision, final Resolution resolution, final Language language) {
        // The picture is fetched again for the language. A null picture adds nothing, even though
        // the caller already found a revision for it.
        final Picture pic = element.getPicture(language);
        if (pic != null) {
            final PictureResolution pictureResolution = pic.getPictureResolution(resolution);
            // For example, filename "logo", extension "jpg", resolution uid "ORIGINAL" and
            // language "EN" give "Picture_logo_ORIGINAL_EN.jpg".
            final String filename = getPictureFilename(element.getFilename(), pictureResolution.getExtension(), resolution, language);
            // The media's own MIME type takes precedence, and guessing from the file name happens
            // only when it is null.
            final String mimeType = getMimeType(pictureResolution.getMimeType(), filename);
            files.add(new StreamFileInfo(element, filename, mimeType, pictureResolution.getSize(), pictureResolution.getCrc(), revision) {
                @Override
                public InputStream export() {
                    try {
                        // A new stream is opened on each export() call. A null stream is replaced
                        // by an empty one, so callers never receive null.
                        final InputStream content = pic.getInputStream(resolution);
                        if (content != null) {
                            return content;
                        }
                        return new ByteArrayInputStream(ExportUtil.EMPTY_BYTE_ARRAY);
                    } catch (final IOException e) {
                        throw new IOError(e);
                    }
                }
            });
        }
    }

    private void addFileInfos(final List<ExportFileInfo> files, final Media element, final Revision revision, final Language language) {
        final File file = element.getFile(language);
        // Files of size zero or less are skipped entirely, so an empty file yields no content
        // entry, although its preview can still be added.
        if (file != null && file.getSize() > 0) {
            // For example, filename "doc", extension "pdf" and language "DE" give
            // "File_doc_DE.pdf".
            final String filename = getFileFilename(element.getFilename(), file.getExtension(), language);
            final String mimeType = getMimeType(file.getMimeType(), filename);
            files.add(new StreamFileInfo(element, filename, mimeType, file.getSize(), file.getCrc(), revision) {
                @Override
                public InputStream export() {
                    try {
                        final InputStream content = file.getInputStream();
                        if (content != null) {
                            return content;
                        }
                        return new ByteArrayInputStream(ExportUtil.EMPTY_BYTE_ARRAY);
                    } catch (final IOException e) {
                        throw new IOError(e);
                    }
                }
            });
        }
    }

    /**
     * Both file kinds use this same rule: an existing media MIME type is used in string form, and
     * only otherwise is the type guessed from the built file name.
     */
    private String getMimeType(final MimeType mediaMimeType, final String filename) {
        final String mimeType;
        if (mediaMimeType != null) {
            mimeType = mediaMimeType.toString();
        } else {
            mimeType = ExportUtil.guessMimeType(filename);
        }
        return mimeType;
    }

    /**
     * Parts are appended in a fixed order: prefix, optional "_filename", optional "_language" and
     * then the extension, with "bin" when none is set. With all parts empty the result is
     * "File.bin", which is why "File." is also a claimed prefix.
     */
    private static String getFileFilename(String filename, final String extension, final Language language) {
        final StringBuilder sb = new StringBuilder();
        sb.append(FILE_NAME_PREFIX);
        if (!StringUtil.isEmpty(filename)) {
            sb.append('_');
            sb.append(filename);
        }
        if (language != null) {
            sb.append('_');
            sb.append(language.getAbbreviation());
        }
        if (!StringUtil.isEmpty(extension)) {
            sb.append('.').append(extension);
        } else {
            sb.append('.').append("bin");
        }
        return sb.toString();
    }

    /**
     * Follows the same scheme as the other builders but leaves out the extension, which the caller
     * adds, either guessed or taken from an existing file.
     */
    private static String getPreviewFilenamePrefix(String filename, final Language language) {
        final StringBuilder sb = new StringBuilder();
        sb.append(PREVIEW_NAME_PREFIX);
        if (!StringUtil.isEmpty(filename)) {
            sb.append('_');
            sb.append(filename);
        }
        if (language != null) {
            sb.append('_');
            sb.append(language.getAbbreviation());
        }
        return sb.toString();
    }

    private static String getPictureFilename(String filename, final String extension, final Resolution resolution, final Language language) {
        final StringBuilder sb = new StringBuilder();
        sb.append(PICTURE_NAME_PREFIX);
        if (!StringUtil.isEmpty(filename)) {
            sb.append('_');
            sb.append(filename);
        }
        // The resolution uid is always appended, so picture names always continue with '_' after
        // the prefix. Without it, resolutions of one language would collide.
        sb.append('_').append(resolution.getUid());
        if (language != null) {
            sb.append('_');
            sb.append(language.getAbbreviation());
        }
        if (!StringUtil.isEmpty(extension)) {
            sb.append('.').append(extension);
        } else {
            sb.append('.').append("bin");
        }
        return sb.toString();
    }

    /**
     * Holds a snapshot of a media file's metadata. Subclasses supply only export() to open the
     * content. hasCrc always answers true, because size and CRC come from the media itself.
     */
    private static abstract class StreamFileInfo extends AbstractFileInfo<Media> {

        private final String _name;
        private final String _mimeType;
        private final long _size;
        private final long _crc;
        private final long _lastModified;

        StreamFileInfo(final Media element, final String name, final String mimeType, final long size, final long crc, final Revision revision) {
            super(element, false);
            this._name = name;
            this._mimeType = mimeType;
            this._size = size;
            this._crc = crc;
            // The time is read once from the revision here, so later changes are not reflected in
            // getLastModified.
            this._lastModified = revision.getCommitOrCreationTime();
        }

        @Override
        String calculateMimeType() {
            return this._mimeType;
        }

        @Override
        public String getName() {
            return this._name;
        }

        @Override
        public long getSize() {
            return this._size;
        }

        @Override
        public boolean hasCrc() {
            return true;
        }

        @Override
        public long getCrc() {
            return this._crc;
        }

        @Override
        public long getLastModified() {
            return this._lastModified;
        }
    }
}
