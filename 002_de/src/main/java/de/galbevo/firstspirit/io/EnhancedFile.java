package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;

import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An enhanced file is one of the following:
 * <ul>
 *   <li>available as {@link File}</li>
 *   <li>available as {@link URI}</li>
 *   <li>available as {@link Media}</li>
 *   <li>available as {@link Image}</li>
 *   <li>generated on demand by a {@link FileGenerator}</li>
 * </ul>
 * <p>
 * Additionally it carries a map of string attributes (e.g. meta, displayname and comment attributes).
 */
public class EnhancedFile {

    public static final String ATTR_SEPARATOR = ":";
    public static final String ATTR_PREFIX_META = "meta";
    public static final String ATTR_PREFIX_MEDIA = "media";
    public static final String ATTR_TYPE_DISPLAYNAME = "displayname";
    public static final String ATTR_TYPE_SOLE_LANGUAGE = "*";
    public static final String ATTR_TYPE_COMMENT = "comment";

    private static final Class<EnhancedFile> LOGGER = EnhancedFile.class;

    private final Map<String, String> _attributes = new HashMap<>();
    private AttributesProvider _attributesProvider;

    private URI _uri;
    private File _file;
    private Image _image;
    private FileGenerator _fileGenerator;

    private boolean _loaded;
    private String _extension;
    private String _name;
    private Media _media;
    private Language _language;

    /**
     * Information provider method for additional attributes
     */
    public interface AttributesProvider {
        public Map<String, String> getAttributes();
    }

    /**
     * Use Builder pattern instead of direct construction.
     */
    private EnhancedFile() {

    }

    /**
     * Get the extension of this file. Unless overwritten via
     * {@link Builder#extension(String)}, it will be read from File after
     * using one of the "file" methods of the builder. E.g.
     * {@link Builder#file(String)} or {@link Builder#file(File)}.
     * <p>
     * If no extension is available "" is returned.
     */
    public String getExtension() {
        return _extension != null ? _extension : "";
    }

    /**
     * Get a more or less applicable name. Is always existing.
     */
    public String getName() {
        return _name;
    }

    /**
     * Get url for this enhanced file.
     */
    public URI getUrl() {
        return _uri;
    }

    /**
     * Get the file without progress information.
     *
     * @see #getFile(ProgressListener)
     */
    public File getFile() {
        return getFile(null);
    }

    /**
     * Get the file. First call to this method forces to load content into local
     * file (if created from uri or media), generates it via the file generator
     * or writes the buffered image into a temporary file. If argument listener
     * is null, no progress information will be advertised.
     * <p>
     * WARNING: This method may be blocking until load is finished and content
     * was written to file.
     * <p>
     * NULL: Returns null, if the content could not be made available as file.
     */
    public File getFile(final ProgressListener listener) {
        // The content is produced at most once. _loaded is set even when loading fails, so a
        // failed attempt is not retried and later calls return null.
        if (_file == null && !_loaded) {
            try {
                if (_fileGenerator != null) {
                    // A generator takes precedence over image, URI and media, and its result may
                    // be null.
                    _file = _fileGenerator.invoke(listener);
                } else if (_image instanceof BufferedImage) {
                    // Falls back to "jpg" when the extension is missing or is not a known picture
                    // extension, so the encoder always gets an image format.
                    String extension = "jpg";
                    if (_extension != null && ImageUtil.PICTURE_EXTENSIONS.contains(_extension.toLowerCase(Locale.ENGLISH))) {
                        extension = _extension;
                    }
                    final File tmpFile = FileUtilities.createTempFile("image." + extension);
                    final FileOutputStream out = new FileOutputStream(tmpFile);
                    try {
                        ImageUtil.saveImage((BufferedImage) _image, out, extension);
                    } finally {
                        FileUtilities.safeClose(out);
                    }
                    _file = tmpFile;
                } else if (_uri != null) {
                    try {
                        // The URI is normalized before conversion. A relative URI makes toURL
                        // throw IllegalArgumentException, which is caught below.
                        final URL url = _uri.normalize().toURL();
                        if ("file".equals(url.getProtocol())) {
                            // Local file URIs are used in place, so no temporary copy is made.
                            _file = new File(_uri);
                        } else {
                            final File tmpFile = FileUtilities.createTempFile(_name);
                            final FileOutputStream out = new FileOutputStream(tmpFile);
                            // Progress can only be reported with a known length, so the connection
                            // is opened explicitly to read the content length. That length is -1
                            // when the server does not send one.
                            if (listener != null) {
                                final URLConnection connection = url.openConnection();
                                final InputStream in = connection.getInputStream();
                                try {
                                    final int length = connection.getContentLength();
                                    final ProgressStream inprogress = new ProgressStream(in, length, listener);
                                    IoUtil.copyStream(inprogress, out, true);
                                } finally {
                                    IoUtil.safeClose(in);
                                }
                            } else {
                                // The copy is called with true here as well. out is not closed
                                // separately on this path, so the flag is presumably what closes
                                // it.
                                IoUtil.copyStream(url.openStream(), out, true);
                            }
                            _file = tmpFile;
                        }
                    } catch (final IOException e) {
                        if (Logging.isDebugEnabled(LOGGER)) {
                            Logging.logDebug(e.getMessage(), e, LOGGER);
                        } else {
                            Logging.logWarning(e.getMessage(), LOGGER);
                        }
                    } catch (final IllegalArgumentException e) {
                        Logging.logError("URI (" + _uri + ") is not absolute", e, LOGGER);
                    }
                } else if (_media != null) {
                    long length = 0;
                    InputStream inputStream = null;
                    // Picks the language the same way the builder does: none for language
                    // independent media, the master language when no language is given.
                    Language language = _language;
                    if (!_media.isLanguageDependent()) {
                        language = null;
                    } else if (language == null) {
                        language = _media.getProject().getMasterLanguage();
                    }
                    // type 1: picture media
                    if (_media.getType() == Media.PICTURE) {
                        final Picture picture = _media.getPicture(language);
                        if (picture != null) {
                            length = picture.getPictureMetaData(_media.getProject().getOriginalResolution()).getSize();
                            inputStream = picture.getInputStream(_media.getProject().getOriginalResolution());
                        }
                    } else {
                        // Non-picture media may lack a file for the language, as in the builder.
                        final de.galbevo.firstspirit.access.store.mediastore.File file = _media.getFile(language);
                        if (file != null) {
                            length = file.getSize();
                            inputStream = file.getInputStream();
                        }
                    }
                    if (inputStream != null) {
                        final File tmpFile = FileUtilities.createTempFile(_name);
                        final FileOutputStream out = new FileOutputStream(tmpFile);
                        if (listener != null) {
                            try {
                                final ProgressStream in = new ProgressStream(
                                        inputStream, length, listener);
                                IoUtil.copyStream(in, out, true);
                            } finally {
                                IoUtil.safeClose(inputStream);
                            }
                        } else {
                            IoUtil.copyStream(inputStream, out, true);
                        }
                        _file = tmpFile;
                    }
                }
            } catch (final IOException e) {
                Logging.logError("Temporary file creation failed: " + e.toString(), e, LOGGER);
            }
            _loaded = true;
        }
        return _file;
    }

    /**
     * Get the image. No color adaption will be made!
     */
    public Image getImage() {
        return _image;
    }

    /**
     * Get the media.
     */
    public Media getMedia() {
        return _media;
    }

    /**
     * Get the comment attribute value.
     */
    public String getCommentAttribute() {
        return getAttribute(getCommentAttributeKey());
    }

    /**
     * Check if any displayname attributes exist.
     * @return {@code true} if at least one displayname attribute exists.
     */
    public boolean hasDisplayNameAttributes() {
        for (final Map.Entry<String, String> entry : getAttributes().entrySet()) {
            // Matches keys such as "media:EN:displayname" or "media:*:displayname": two word
            // characters or the sole-language marker.
            if (entry.getKey().matches("media:(\\w{2}|\\*):displayname")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the displayname attribute value.
     *
     * @param language the display name language, {@code null}
     *   will return the language independent display name. If no display name
     *   exists for a given language, the language independent one is returned.
     */
    public String getDisplayNameAttribute(final Language language) {
        final String value = getAttribute(getDisplayNameAttributeKey(language));
        // Falls back to the language independent value only when a language was given and it has
        // no value. A null language just returns the independent value.
        return value == null && language != null ? getAttribute(getDisplayNameAttributeKey(null)) : value;
    }

    /**
     * Returns a map containing all set meta attributes.
     * <p>
     * A meta attribute is a custom defined field on the media, to even more describe it.
     *
     * @return a map containing all meta attributes (without prefix) and their values.
     */
    public Map<String, String> getMetaAttributes() {
        final Map<String, String> metaAttributes = new HashMap<String, String>();

        for (final Map.Entry<String, String> entry : getAttributes().entrySet()) {
            String name = entry.getKey();
            if (!name.startsWith(ATTR_PREFIX_META + ATTR_SEPARATOR)) {
                continue;
            }
            // cut off the special prefix
            name = name.substring(ATTR_PREFIX_META.length() + ATTR_SEPARATOR.length());
            metaAttributes.put(name, entry.getValue());
        }
        return Collections.unmodifiableMap(metaAttributes);
    }

    /**
     * Get all attributes.
     */
    public Map<String, String> getAttributes() {
        // The provider is queried lazily and only once, then dropped. Its values overwrite builder
        // attributes that have the same key.
        final AttributesProvider provider = _attributesProvider;
        if (provider != null) {
            final Map<String, String> attributes = provider.getAttributes();
            if (attributes != null) {
                _attributes.putAll(attributes);
            }
            _attributesProvider = null;
        }
        // Returns a snapshot copy, so later provider merges do not show through the returned map.
        return Collections.unmodifiableMap(new HashMap<String, String>(_attributes));
    }

    /**
     * Get attribute value.
     */
    public String getAttribute(final String name) {
        // Same one-time provider merge as in getAttributes, so whichever accessor is called first
        // triggers it.
        final AttributesProvider provider = _attributesProvider;
        if (provider != null) {
            final Map<String, String> attributes = provider.getAttributes();
            if (attributes != null) {
                _attributes.putAll(attributes);
            }
            _attributesProvider = null;
        }
        return _attributes.get(name);
    }

    /**
     * Check if this file has neither an image nor an extension.
     */
    public boolean isUnknown() {
        if (_image != null) {
            return false;
        }
        // The builder always stores a non-null extension, so only an empty extension counts as
        // unknown.
        if (_extension != null && _extension.length() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Check if this file is either a picture (extension!) or available as
     * buffered image.
     */
    public boolean isPicture() {
        // An image always counts as a picture. Other sources count only when their extension is a
        // known picture extension, compared case-insensitively.
        return _image != null || (_uri != null || _file != null || _fileGenerator != null) && _extension != null && ImageUtil.PICTURE_EXTENSIONS.contains(_extension.toLowerCase(
                Locale.ENGLISH));
    }

    /**
     * Like {@link #isPicture()}, but an extension the agent treats as a plain file doesn't count as a picture.
     */
    public boolean isPicture(final de.galbevo.firstspirit.agency.MediaConstraintsAgent agent) {
        return isPicture() && (_image != null || agent == null
                || !agent.getFileExtensions().contains(_extension.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * Read specified, opens file in read access, also loads the file.
     */
    public InputStream read() throws IOException {
        return read(null);
    }

    /**
     * Read specified, opens file in read access, also loads the file.
     */
    public InputStream read(final ProgressListener listener) throws IOException {
        // This may block while content is downloaded, generated or written.
        final File file = getFile(listener);
        if (file != null) {
            return new FileInputStream(file);
        }
        throw new IOException("File not available!");
    }

    /**
     * Ensure file is loaded. WARNING: This method may be blocking until load is
     * finished and content was written to file.
     */
    public void load(final ProgressListener listener) {
        getFile(listener);
    }

    /**
     * Get location of file. Null, if not available.<br>
     * NOTE: Returns absolute path of loaded (!) file, uri, image, file generator or media
     * reference name (in this order).
     */
    public String getLocation() {
        // Reports the loaded file first. The result can therefore change from URI or media to a
        // temp path after getFile has run.
        if (_file != null) {
            return _file.getAbsolutePath();
        } else if (_uri != null) {
            return _uri.toString();
        } else if (_image != null) {
            return _image.toString();
        } else if (_fileGenerator != null) {
            return _fileGenerator.toString();
        } else if (_media != null) {
            return _media.getReferenceName();
        }
        return null;
    }

    /**
     * Check, if content is already loaded.
     */
    public boolean isLoaded() {
        // Unlike _loaded, this is false after a failed load attempt.
        return _file != null;
    }

    /**
     * Create enhanced file from file.
     */
    public static EnhancedFile create(final File file) {
        return builder().file(file).create();
    }

    /**
     * Create enhanced file from URI.
     */
    public static EnhancedFile create(final URI uri) {
        return builder().uri(uri).create();
    }

    /**
     * Create enhanced file from media.
     */
    public static EnhancedFile create(final Media media) {
        return builder().media(media).create();
    }

    /**
     * Create builder for enhanced file.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return true if this EnhancedFile exists.
     */
    public boolean exists() {
        // Only a plain file is checked on disk. Every other source counts as existing without any
        // check.
        return (_file != null && _file.exists()) || _uri != null || _image != null || _fileGenerator != null || _media != null;
    }

    /**
     * @return true if this EnhancedFile is readable.
     */
    public boolean canRead() {
        // Returns true when no file is set, even if the content is not available yet.
        return _file == null || _file.canRead();
    }

    /**
     * @return true, if this EnhancedFile is a directory on the filesystem.
     */
    public boolean isDirectory() {
        return _file != null && _file.isDirectory();
    }

    /**
     * @return The length of this file, in bytes.
     */
    public long length() {
        // This forces a load, so it may block and download, and it returns 0 if loading fails.
        final File file = getFile();
        if (file != null) {
            return file.length();
        }
        return 0;
    }

    /**
     * @return An array of EnhancedFiles, possibly of length 0, that are contained in this EnhancedFile,
     *    or {@code null} if the underlying file could not be listed.
     */
    public EnhancedFile[] listFiles() {
        // Requires a file-backed instance. _file is dereferenced without a null check.
        final File[] files = _file.listFiles();
        if (files != null) {
            final EnhancedFile[] result = new EnhancedFile[files.length];
            for (int i = 0; i < files.length; i++) {
                result[i] = builder().file(files[i]).create();
            }
            return result;
        }
        return null;
    }

    /**
     * Get the attribute key which holds the meta-attribute value.
     *
     * @param editorName the editor name
     * @return the key in the attribute map
     */
    public static String getMetaAttributeKey(final String editorName) {
        return ATTR_PREFIX_META + ATTR_SEPARATOR + editorName;
    }

    /**
     * Get the attribute key which holds the displayname attribute for the given language.
     *
     * @param language the {@link Language}, {@code null} for the language independent key.
     * @return the key in the attribute map
     */
    public static String getDisplayNameAttributeKey(final Language language) {
        final String languageName = language != null ? language.getAbbreviation() : ATTR_TYPE_SOLE_LANGUAGE;
        return ATTR_PREFIX_MEDIA + ATTR_SEPARATOR + languageName + ATTR_SEPARATOR + ATTR_TYPE_DISPLAYNAME;
    }

    /**
     * Get the attribute key which holds the comment attribute.
     *
     * @return the key in the attribute map
     */
    public static String getCommentAttributeKey() {
        return ATTR_PREFIX_MEDIA + ATTR_SEPARATOR + ATTR_TYPE_COMMENT;
    }

    /**
     * Get the number of enhancedFiles inside the {@link Transferable}.
     *
     * @param transferable
     *            A {@link Transferable} containing {@code EnhancedFile}s.
     * @return The number enhancedFiles in the {@link Transferable}. Could be a
     *         list, or 1 element, or 0 elements, if transferable contained no
     *         enhancedFiles.
     */
    public static int getEnhancedFileCount(final Transferable transferable) {
        return getEnhancedFileList(transferable).size();
    }

    /**
     * Extracts all enhancedFiles.
     *
     * @param transferable
     *            A {@link Transferable} containing {@code EnhancedFile}s.
     * @return The list of {@link EnhancedFile}s, empty if something went wrong.
     * @see #getEnhancedFileCount(Transferable)
     */
    public static List<EnhancedFile> getEnhancedFileList(final Transferable transferable) {
        try {
            // The transfer data may be either a single EnhancedFile or a list. Any transfer
            // failure yields an empty list.
            if (transferable.isDataFlavorSupported(TransferAgentImpl.get().getExternalType().getDataFlavor())) {
                final Object transferData = transferable.getTransferData(
                        TransferAgentImpl.get().getExternalType().getDataFlavor());
                if (transferData instanceof List<?>) {
                    // This is an unchecked cast, so the list's elements are not verified to be
                    // EnhancedFile instances.
                    return (List<EnhancedFile>) transferData;
                } else {
                    final EnhancedFile file = (EnhancedFile) transferData;
                    return file != null ? Collections.singletonList(file) : Collections.<EnhancedFile>emptyList();
                }
            }
        } catch (UnsupportedFlavorException | IOException ignored) {}
        return Collections.emptyList();
    }

    /**
     * Extracts the enhancedFile.
     *
     * @param transferable
     *            A {@link Transferable} containing an {@code EnhancedFile}.
     * @return The {@link EnhancedFile} or {@code null} if something went wrong.
     * @see #getEnhancedFileCount(java.awt.datatransfer.Transferable)
     */
    public static EnhancedFile getEnhancedFile(final Transferable transferable) {
        try {
            if (!transferable.isDataFlavorSupported(TransferAgentImpl.get().getExternalType().getDataFlavor())) {
                return null;
            }
            // Throws ClassCastException instead of returning null if the data is a list.
            return (EnhancedFile) transferable.getTransferData(
                    TransferAgentImpl.get().getExternalType().getDataFlavor());
        } catch (final UnsupportedFlavorException e) {
            return null;
        } catch (final IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // The identity hash code tells apart instances that have the same location.
        return "EnhancedFile[location:" + getLocation() + "]@" + hashCode();
    }

    /**
     * Builder for new instances of EnhancedFile.
     */
    public static class Builder {

        private final Map<String, String> _attributes = new HashMap<String, String>();
        private AttributesProvider _attributesProvider;

        private URI _uri;
        private File _file;
        private Image _image;
        private FileGenerator _fileGenerator;

        private String _name;
        private String _extension;
        private Media _media;
        private Language _language;

        /**
         * Use create method instead of direct construction.
         */
        private Builder() {
        }

        /**
         * Manual set extension of this EnhancedFile.
         */
        public Builder extension(final String extension) {
            _extension = extension;
            return this;
        }

        /**
         * Manual set name of this EnhancedFile.
         */
        public Builder name(final String name) {
            _name = name;
            return this;
        }

        /**
         * Add an in memory image to EnhancedFile.
         */
        public Builder image(final Image image) {
            _image = image;
            if (image != null) {
                // An explicit extension set before image() wins. Call extension() first for it to
                // take effect.
                if (_extension == null) {
                    // Default used when neither MIME guessing nor the image type gives anything
                    // more specific.
                    _extension = "jpg";
                    // check if we have some more specific information about
                    // output type from BufferedImage type
                    if (image instanceof BufferedImage) {
                        final List<MimeType> mimeTypes = MimeUtilFacade.guessMimeTypes((BufferedImage) image);

                        final MimeType mimeType = getMimeType(mimeTypes, null);
                        if (mimeType != null) {
                             _extension = mimeType.getExtension();
                        } else {
                            final int type = ((BufferedImage) image).getType();
                            // Pixel types with an alpha channel get "png", so transparency
                            // survives saving.
                            if(type ==BufferedImage.TYPE_4BYTE_ABGR || type==BufferedImage.TYPE_4BYTE_ABGR_PRE|| type== BufferedImage.TYPE_INT_ARGB || type==BufferedImage.TYPE_INT_ARGB_PRE){
                                _extension = "png";
                            }else if(type==BufferedImage.TYPE_BYTE_INDEXED ||type ==BufferedImage.TYPE_BYTE_BINARY ||type ==BufferedImage.TYPE_USHORT_GRAY){
                                _extension = "gif";
                            }
                        }
                    }
                }
                // The name is derived from the chosen extension, for example "image.png".
                if (_name == null) {
                    _name = "image." + _extension;
                }
            }
            return this;
        }

        /**
         * Set the file via relative or absolute path.
         */
        public Builder file(final String filepath) {
            return file(new File(filepath));
        }

        /**
         * Set the file.
         */
        public Builder file(final File file) {
            _file = file;
            if (file != null) {
                // Prefers the extension of the best MIME match for the file content and name. It
                // falls back to the primary guessed type, and then to the name's own extension.
                if (_extension == null) {
                    final List<MimeType> mimeTypes = MimeUtilFacade.guessMimeTypes(file);

                    final String extensionFromUrl = FileUtilities.extractExtension(file.getName());

                    final MimeType bestMimeType = MimeUtilFacade.getBestMimeType(mimeTypes, extensionFromUrl);

                    final String bestMimeTypeExtension = bestMimeType == null ?
                            MimeUtilFacade.getPrimaryMimeType(mimeTypes).getExtension() : bestMimeType.getExtension();

                    _extension = bestMimeTypeExtension == null
                            ? MimeUtilFacade.getBestExtension(bestMimeType, extensionFromUrl)
                            : bestMimeTypeExtension;
                }
                if (_name == null) {
                    _name = file.getName();
                }
            }
            return this;
        }

        /**
         * Use a media as source. Specifically this method passes {@code null} as
         * language to builders
         * {@link #media(Media, de.galbevo.firstspirit.access.Language)} method.
         */
        public Builder media(final Media media) {
            return media(media, null);
        }

        /**
         * Use a media as source. This also automatically sets name, extension if
         * not manually set.
         */
        public Builder media(final Media media, Language language) {
            _media = media;
            // Cleared first, so a null media also resets any earlier language.
            _language = null;
            if (_media != null) {
                // Language normalization must match getFile, which repeats it at load time.
                if (!media.isLanguageDependent()) {
                    language = null;
                } else if (language == null) {
                    language = media.getProject().getMasterLanguage();
                }
                _language = language;
                if (_extension == null) {
                    // type 1: picture media
                    if (media.getType() == Media.PICTURE) {
                        try {
                            final Picture picture = media.getPicture(language);
                            if (picture != null) {
                                final MediaMetaData pictureMetaData = picture.getPictureMetaData(media.getProject().getOriginalResolution());
                                if (pictureMetaData != null) {
                                    _extension = pictureMetaData.getExtension();
                                }
                            }
                        } catch (final IOException e) {
                            Logging.logDebug("Could not determine extension for media=" + media.getUid(), e, LOGGER);
                        }
                    } else {
                        final de.galbevo.firstspirit.access.store.mediastore.File file = media.getFile(language);
                        if (file != null) {
                            _extension = file.getExtension();
                        }
                    }
                }
                if (_name == null) {
                    // Without a set name, the media UID is used instead of a file name.
                    _name = media.getUid();
                }
            }
            return this;
        }


        /**
         * Use file generator to create underlying file. File is created on demand.
         */
        public Builder fileGenerator(final FileGenerator fileGenerator) {
            _fileGenerator = fileGenerator;
            return this;
        }

        /**
         * Set the URI.
         */
        public Builder uri(final String urispec) throws URISyntaxException {
            // The declared URISyntaxException is never thrown. Bad syntax is logged and the
            // builder is returned unchanged.
            try {
                return uri(new URI(urispec));
            } catch (final URISyntaxException e) {
                Logging.logError("Wrong uri sytnax: " + e.toString(), LOGGER);
            }
            return this;
        }

        /**
         * Set the URI.
         */
        public Builder uri(final URI uri) {
            _uri = uri;
            if (uri != null) {
                final String path = uri.getPath();
                // Name and extension are derived only from a path containing '/'. Otherwise both
                // stay unset and create() falls back to "unknown" and "".
                if (path != null && path.lastIndexOf('/') != -1) {
                    if (_extension == null) {
                        try {
                            final List<MimeType> mimeTypes = MimeUtilFacade.guessMimeTypes(uri.toURL());

                            final String extensionFromUrl = FileUtilities.extractExtension(path.substring(path.lastIndexOf('/') + 1));

                            final MimeType bestMimeType = getMimeType(mimeTypes, extensionFromUrl);

                            final String bestMimeTypeExtension = bestMimeType == null ? MimeUtilFacade.getPrimaryMimeType(mimeTypes).getExtension() : bestMimeType.getExtension();

                            _extension = bestMimeTypeExtension == null
                                    ? MimeUtilFacade.getBestExtension(bestMimeType, extensionFromUrl)
                                    : bestMimeTypeExtension;

                        } catch (Exception e) {
                            Logging.logWarning("URI=" + uri, e, LOGGER);
                        }
                    }

                    if (_name == null) {
                        _name = path.substring(path.lastIndexOf('/') + 1);
                    }
                }
            }
            return this;
        }

        /**
         * Add an attribute.
         */
        public Builder attribute(final String name, final String value) {
            // Null values are skipped, so attribute() never removes an existing entry.
            if (value != null) {
                _attributes.put(name, value);
            }
            return this;
        }

        /**
         * Adds all attributes from given map.
         */
        public Builder attributes(final Map<String, String> attributes) {
            if (attributes != null) {
                _attributes.putAll(attributes);
            }
            return this;
        }

        /**
         * Set the additional attributes provider.
         */
        public Builder attributesProvider(final AttributesProvider attributesProvider) {
            _attributesProvider = attributesProvider;
            return this;
        }

        /**
         * Constructs the EnhancedFile.
         */
        public EnhancedFile create() {
            final EnhancedFile file = new EnhancedFile();
            file._attributes.putAll(_attributes);
            file._attributesProvider = _attributesProvider;
            // Defaults guarantee a non-null extension and name on every instance.
            file._extension = _extension != null ? _extension : "";
            file._name = _name != null ? _name : "unknown";
            file._image = _image;
            file._uri = _uri;
            file._file = _file;
            file._fileGenerator = _fileGenerator;
            file._media = _media;
            file._language = _language;
            return file;
        }

        private MimeType getMimeType(final List<MimeType> mimeTypes, final String extensionFromUrl) {
            return MimeUtilFacade.getBestMimeType(mimeTypes, extensionFromUrl,
                    _media != null && _media.getProject().isMediaStrictMimeCheckEnabled());
        }
    }

    public static interface FileGenerator {
        public File invoke(ProgressListener listener);
    }
}
